/*
 * Applies a raid progress update from the server on the client thread, doing nothing when no local
 * player exists. The looted-resources value goes to the war status overlay unchanged as the
 * progress. A PLANNING phase also registers the raid on the overlay, and each known phase name is
 * then logged at info level, or at warn for FAILED.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.client.hud.WarStatusOverlay;
import com.fenravan.iv.net.s2c.war.RaidProgressS2C;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for RaidProgressS2C packet.
 * Updates the war status overlay with raid progress and logs phase changes.
 */
public class RaidProgressS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaidProgressS2CHandler.class);

    public static void handlePacket(RaidProgressS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null) {
                return;
            }

            LOGGER.debug("Raid Progress: UUID={}, Phase={}, Soldiers={}/{}, Resources={:.1%}",
                msg.raidId(),
                msg.phase(),
                msg.completedSoldiers(),
                msg.totalSoldiers(),
                msg.resourcesLooted());

            // Update War Status Overlay
            float progress = msg.resourcesLooted();
            // Unlike the conquest handler, no scaling is applied here: resourcesLooted is passed
            // through as the progress value exactly as received.
            WarStatusOverlay.updateWarStatus(
                msg.raidId(),
                msg.phase(),
                progress,
                msg.statusMessage()
            );

            // Handle raid phases
            if (msg.phase().equals("PLANNING")) {
                // This runs after updateWarStatus. PLANNING is checked again in the switch below,
                // but there only for logging.
                WarStatusOverlay.addWar(msg.raidId(), "PLANNING", "Planning raid");
            }

            // Log different phases
            switch (msg.phase()) {
                case "PLANNING" -> {
                    LOGGER.info("Raid planning started: {}", msg.statusMessage());
                }
                // Phases not named in any case produce no log line and no other effect.
                case "INFILTRATING", "LOOTING", "ESCAPING" -> {
                    LOGGER.info("Raid in progress: {} - {}", msg.phase(), msg.statusMessage());
                }
                case "COMPLETED" -> {
                    LOGGER.info("Raid completed successfully: {}", msg.statusMessage());
                }
                case "FAILED" -> {
                    LOGGER.warn("Raid failed: {}", msg.statusMessage());
                }
            }
        });
    }
}
