/*
 * Turns the server's list of lumberjacks free to hire for a hut into client UI on the game thread.
 * An empty list yields only a red chat line. Otherwise a worker-selection screen opens with the
 * prior screen as its parent, and the picked name goes back to the server as a hire request for
 * the hut.
 */
package com.fenravan.iv.net.handler.s2c;

import com.fenravan.iv.client.screen.WorkerSelectionScreen;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHutHireC2S;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutAvailableLumberjacksS2C;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles {@link LumberjackHutAvailableLumberjacksS2C} packets on the client by
 * opening the lumberjack worker-selection screen.
 */
public class LumberjackHutAvailableLumberjacksS2CHandler {

    public static void handle(LumberjackHutAvailableLumberjacksS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

            if (packet.lumberjackNames().isEmpty()) {
                mc.gui.getChat().addMessage(Component.literal("§cNo available lumberjacks found!"));
            } else {
                // The hut position sent back comes from the received packet, not from the
                // callback's first argument, so the request always targets the hut this list was
                // sent for.
                mc.setScreen(new WorkerSelectionScreen(
                        mc.screen,
                        packet.hutPos(),
                        "lumberjack",
                        packet.lumberjackNames(),
                        (hutPos, workerName) -> PacketDistributor.sendToServer(
                                new LumberjackHutHireC2S(packet.hutPos(), workerName))
                ));
            }
        });
    }
}
