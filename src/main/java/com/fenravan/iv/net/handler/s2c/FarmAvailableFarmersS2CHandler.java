/*
 * Reacts on the client game thread to the server's list of farmers free to hire for a farm. An
 * empty list only posts a red chat notice. Otherwise a selection screen opens, keeping the current
 * screen as its parent, and the chosen name goes back to the server as a hire request for that
 * farm.
 */
package com.fenravan.iv.net.handler.s2c;

import com.fenravan.iv.client.screen.WorkerSelectionScreen;
import com.fenravan.iv.net.c2s.farm.FarmHireC2S;
import com.fenravan.iv.net.s2c.farm.FarmAvailableFarmersS2C;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles {@link FarmAvailableFarmersS2C} packets on the client by opening the worker
 * selection screen.
 */
public class FarmAvailableFarmersS2CHandler {

    public static void handle(FarmAvailableFarmersS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

            if (packet.farmerNames().isEmpty()) {
                mc.gui.getChat().addMessage(Component.literal("§cNo available farmers found!"));
            } else {
                // The callback ignores its own position argument and builds the hire packet from
                // the received packet's farm position paired with the picked name.
                mc.setScreen(new WorkerSelectionScreen(
                        mc.screen,
                        packet.farmPos(),
                        "farmer",
                        packet.farmerNames(),
                        (farmPos, farmerName) -> PacketDistributor.sendToServer(
                                new FarmHireC2S(packet.farmPos(), farmerName))
                ));
            }
        });
    }
}
