/*
 * Copies the counts and worker list of a ranch sync packet into the open RancherBlockScreen on the
 * client thread, but only when that screen shows the same block position; otherwise the packet is
 * dropped, so a reply arriving after the screen was closed or switched has no effect.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.screen.RancherBlockScreen;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockSyncS2C;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles S2C packet to sync rancher block state to the client GUI.
 */
public class RancherBlockSyncS2CHandler {

    public static void handlePacket(RancherBlockSyncS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Update the screen if it's open
            Minecraft mc = Minecraft.getInstance();
            Screen currentScreen = mc.screen;
            
            if (currentScreen instanceof RancherBlockScreen screen) {
                if (screen.getMenuPos().equals(packet.rancherPos())) {
                    // Update counts
                    screen.cowCount = packet.cowCount();
                    screen.sheepCount = packet.sheepCount();
                    screen.pigCount = packet.pigCount();
                    screen.chickenCount = packet.chickenCount();
                    
                    // Update rancher list
                    screen.ranchers = new ArrayList<>();
                    for (RancherBlockSyncS2C.RancherInfo info : packet.ranchers()) {
                        screen.ranchers.add(new RancherBlockScreen.RancherData(info.name(), info.isActive()));
                    }
                }
            }
        });
    }
}
