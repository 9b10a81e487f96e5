/*
 * Turns a RaidCompletePacket into a single chat line on the client, filled from the packet's raid
 * name and counts.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.network.RaidCompletePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles RaidCompletePacket on the client.
 * Displays a gold chat message when a raid completes.
 */
public class RaidCompleteC2SHandler {

    public static void handle(RaidCompletePacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Skipped when no level is loaded, so a packet that arrives outside a world adds
            // nothing to chat.
            if (mc.level != null) {
                // %s takes the raid name, and the three %d take the soldier, looted item and
                // refugee counts, in that order.
                String message = String.format(
                    "§6[RAID COMPLETE] %s§6 - %d soldiers, %d items looted, %d refugees spawned!",
                    payload.raidName(),
                    payload.soldierCount(),
                    payload.itemsLooted(),
                    payload.refugeesSpawned()
                );
                Minecraft.getInstance().gui.getChat().addMessage(
                    Component.literal(message)
                );
            }
        });
    }
}
