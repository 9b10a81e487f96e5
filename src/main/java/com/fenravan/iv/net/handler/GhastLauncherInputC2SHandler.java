/*
 * Forwards a player's launch or abort input to a ghast launcher entity on the server thread. The
 * named entity must be a launcher within 20 blocks of the sender. Otherwise the input is logged as
 * a warning with the player's name and dropped.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.GhastLauncherInputC2S;
import com.fenravan.iv.world.entity.vehicle.GhastLauncherEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GhastLauncherInputC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(GhastLauncherInputC2SHandler.class);

    public static void handlePacket(GhastLauncherInputC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            try {
                // Any exception from here on is caught below and logged with its message only,
                // without a stack trace.
                ServerPlayer player = (ServerPlayer) ctx.player();
                if (player == null) return;

                Entity entity = player.level().getEntity(pkt.entityId());
                if (!(entity instanceof GhastLauncherEntity launcher)) {
                    LOGGER.warn("Player {} sent GhastLauncherInput for non-launcher entity {}", 
                        player.getName().getString(), pkt.entityId());
                    return;
                }

                // Verify player is nearby
                if (player.distanceTo(launcher) > 20.0) {
                    LOGGER.warn("Player {} too far from GHAST launcher {} ({}m)", 
                        player.getName().getString(), pkt.entityId(), player.distanceTo(launcher));
                    return;
                }

                // beginLaunch is checked first, so a packet with both flags set starts a launch;
                // with neither set, nothing happens.
                if (pkt.beginLaunch()) {
                    launcher.beginLaunchSequence();
                } else if (pkt.abortLaunch()) {
                    launcher.abortLaunch();
                }

            } catch (Exception e) {
                LOGGER.error("Error handling GhastLauncherInputC2S: {}", e.getMessage());
            }
        });
    }
}
