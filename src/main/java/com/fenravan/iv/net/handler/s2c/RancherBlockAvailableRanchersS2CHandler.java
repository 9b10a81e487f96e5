/*
 * Handles the server's list of ranchers free to hire for a ranch on the client game thread. When
 * no names arrive, a red chat notice is the only result. Otherwise a worker-selection screen
 * replaces the current one and remembers it as parent, and a chosen name is sent to the server as
 * a hire request.
 */
package com.fenravan.iv.net.handler.s2c;

import com.fenravan.iv.client.screen.WorkerSelectionScreen;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockHireC2S;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockAvailableRanchersS2C;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles {@link RancherBlockAvailableRanchersS2C} packets on the client by opening
 * the rancher worker-selection screen.
 */
public class RancherBlockAvailableRanchersS2CHandler {

    public static void handle(RancherBlockAvailableRanchersS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

            if (packet.rancherNames().isEmpty()) {
                mc.gui.getChat().addMessage(Component.literal("§cNo available ranchers found!"));
            } else {
                // The parent passed in is whatever screen was open when the packet was handled,
                // and the hire callback sends this packet's ranch position with the chosen name.
                mc.setScreen(new WorkerSelectionScreen(
                        mc.screen,
                        packet.ranchPos(),
                        "rancher",
                        packet.rancherNames(),
                        (ranchPos, rancherName) -> PacketDistributor.sendToServer(
                                new RancherBlockHireC2S(packet.ranchPos(), rancherName))
                ));
            }
        });
    }
}
