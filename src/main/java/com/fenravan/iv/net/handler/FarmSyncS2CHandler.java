package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.s2c.farm.FarmSyncS2C;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C handler for farm sync data
 * Applies the synced farmer and crop data to the open farm screen
 */
public class FarmSyncS2CHandler {
    /**
     * Client side. Touches the open screen, so it runs on the client thread through enqueueWork.
     */
    public static void handlePacket(FarmSyncS2C pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Client-side code
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen screen = mc.screen;

            if (screen instanceof com.fenravan.iv.client.screen.FarmScreen farmScreen) {
                // Check if this is the correct farm
                if (farmScreen.getMenuPos().equals(pkt.farmPos())) {
                    // Update farm screen with synced data
                    farmScreen.farmers.clear();
                    farmScreen.farmers.addAll(pkt.farmers());
                    farmScreen.cropCounts.clear();
                    farmScreen.cropCounts.putAll(pkt.cropCounts());
                    farmScreen.area1 = pkt.area1();
                    farmScreen.area2 = pkt.area2();
                }
            }
        });
    }
}
