/*
 * Replaces the client's stored completed-research list with the list carried in the packet.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.data.ClientResearchData;
import com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ResearchSyncS2CHandler {
    public static void handle(ResearchSyncS2C packet, IPayloadContext ctx) {
        // The update is queued through enqueueWork instead of being applied directly.
        ctx.enqueueWork(() -> ClientResearchData.setCompletedResearch(packet.completedResearch()));
    }
}
