package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutSyncS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LumberjackHutSyncS2CHandler {
    
    /**
     * This runs on the client. The packet is ignored unless a LumberjackHutScreen is open.
     */
    public static void handlePacket(LumberjackHutSyncS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Client only
            Minecraft mc = Minecraft.getInstance();
            Screen currentScreen = mc.screen;
            
            // Check if the currently open screen is the LumberjackHutScreen
            if (currentScreen instanceof com.fenravan.iv.client.screen.LumberjackHutScreen screen) {
                // Ensure the update is for the screen that is currently open
                if (screen.getMenuPos().equals(packet.hutPos())) {
                    // This is reached only when the position matches the open screen, so a late
                    // reply for a different hut is dropped. The lists are replaced, not appended
                    // to. The work area corners in the packet are not applied here.
                    screen.lumberjacks.clear();
                    screen.lumberjacks.addAll(packet.lumberjacks());
                    
                    screen.treeCounts.clear();
                    screen.treeCounts.putAll(packet.treeCounts());
                }
            }
        });
    }
}
