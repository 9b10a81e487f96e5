/*
 * Applies a mine sync packet on the client thread, but only to an open mine screen whose position
 * equals the packet's mine position; otherwise the packet is dropped.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.screen.MineScreen;
import com.fenravan.iv.net.s2c.mine.MineSyncS2C;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class MineSyncS2CHandler {

    public static void handlePacket(MineSyncS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Client only: update the mine screen if it shows this mine
            if (Minecraft.getInstance().screen instanceof MineScreen screen
                    && screen.getMenuPos().equals(packet.minePos())) {
                screen.updateFromSync(packet);
            }
        });
    }
}
