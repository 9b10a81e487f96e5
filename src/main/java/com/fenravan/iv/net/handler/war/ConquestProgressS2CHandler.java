/*
 * Applies a conquest progress update from the server on the client thread, skipping it when no
 * local player exists. It logs the figures, feeds a progress value to the war status overlay, and
 * forwards the raw numbers to the conquest screen when that screen is the one open. It then reacts
 * to the phase name. Only the PREPARING phase changes further state, registering the war on the
 * overlay, while the end phases only log.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.client.hud.WarStatusOverlay;
import com.fenravan.iv.client.screen.ConquestScreen;
import com.fenravan.iv.net.s2c.war.ConquestProgressS2C;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for ConquestProgressS2C packet.
 * Updates the war status overlay and an open conquest screen with conquest progress.
 */
public class ConquestProgressS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConquestProgressS2CHandler.class);

    public static void handlePacket(ConquestProgressS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null) {
                return;
            }

            LOGGER.debug("Conquest Progress: UUID={}, Phase={}, Casualties={}, Remaining={}",
                msg.conquestUUID(),
                msg.phase(),
                msg.casualties(),
                msg.remainingSoldiers());

            // Update War Status Overlay
            float progress = msg.casualties() / 50.0f; // Casualties scaled against 50
            // The overlay gets casualties divided by 50, so 25 casualties become 0.5 and 50 become
            // 1.0, while the screen below receives the unscaled counts.
            WarStatusOverlay.updateWarStatus(
                msg.conquestUUID(),
                msg.phase(),
                progress,
                msg.statusMessage()
            );

            // Update ConquestScreen if it's open
            net.minecraft.client.gui.screens.Screen currentScreen = mc.screen;
            if (currentScreen instanceof ConquestScreen) {
                ConquestScreen conquestScreen = (ConquestScreen) currentScreen;
                conquestScreen.updateConquestProgress(
                    msg.conquestUUID(),
                    msg.phase(),
                    msg.casualties(),
                    msg.remainingSoldiers(),
                    msg.statusMessage()
                );

                LOGGER.debug("ConquestScreen updated with progress data");
            }

            // Handle different phases
            switch (msg.phase()) {
                // addWar runs after updateWarStatus, so for PREPARING the overlay is both updated
                // and given an entry. Phase names not listed in any case take no further action.
                case "PREPARING" -> {
                    WarStatusOverlay.addWar(msg.conquestUUID(), "PREPARING", "Preparing conquest");
                }
                case "COMPLETED", "VICTORY" -> {
                    LOGGER.info("Conquest completed: {}", msg.statusMessage());
                }
                case "FAILED", "DEFEAT" -> {
                    LOGGER.warn("Conquest failed: {}", msg.statusMessage());
                }
            }
        });
    }
}
