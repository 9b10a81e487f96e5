/*
 * Shows the client which miners can be hired for a mine, working on the game thread after the
 * packet arrives. With no names, only a red chat message appears. Otherwise the selection screen
 * opens with the current screen as parent, and choosing a name sends a hire request for that mine
 * to the server.
 */
package com.fenravan.iv.net.handler.s2c;

import com.fenravan.iv.client.screen.WorkerSelectionScreen;
import com.fenravan.iv.net.c2s.mine.MineHireC2S;
import com.fenravan.iv.net.s2c.mine.MineAvailableMinersS2C;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles {@link MineAvailableMinersS2C} packets on the client by opening the miner
 * worker-selection screen.
 */
public class MineAvailableMinersS2CHandler {

    public static void handle(MineAvailableMinersS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

            // An empty list never opens the screen, so the screen is only built when there is at
            // least one name to pick.
            if (packet.minerNames().isEmpty()) {
                mc.gui.getChat().addMessage(Component.literal("§cNo available miners found!"));
            } else {
                mc.setScreen(new WorkerSelectionScreen(
                        mc.screen,
                        packet.minePos(),
                        "miner",
                        packet.minerNames(),
                        (minePos, minerName) -> PacketDistributor.sendToServer(
                                new MineHireC2S(packet.minePos(), minerName))
                ));
            }
        });
    }
}
