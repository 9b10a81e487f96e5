/*
 * Stores a client-chosen strike point on a SCUD launcher. It first applies the same checks as the
 * launch command: the entity must be a ScudLauncherEntity in the sender's level and within 20
 * blocks. The three coordinates are written one axis at a time, and only after that is the target
 * marked as set.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.ScudTargetSetC2S;
import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScudTargetSetC2SHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(ScudTargetSetC2SHandler.class);

   public static void handlePacket(ScudTargetSetC2S packet, IPayloadContext context) {
      context.enqueueWork(
         () -> {
            try {
               ServerPlayer player = (ServerPlayer)context.player();
               if (player == null) {
                  return;
               }

               Entity entity = player.level().getEntity(packet.entityId());
               if (!(entity instanceof ScudLauncherEntity launcher)) {
                  LOGGER.warn("Player {} sent ScudTargetSet for non-launcher entity {}", player.getName().getString(), packet.entityId());
                  return;
               }

               if (player.distanceTo(launcher) > 20.0F) {
                  LOGGER.warn("Player {} too far from SCUD launcher {} ({}m)", player.getName().getString(), packet.entityId(), player.distanceTo(launcher));
                  return;
               }

               // NaN or infinite values on any axis reject the whole packet before anything is
               // written, so the previous target stays intact instead of being partly overwritten.
               // For example, (100, NaN, 50) is refused outright.
               if (!Double.isFinite(packet.targetX()) || !Double.isFinite(packet.targetY()) || !Double.isFinite(packet.targetZ())) {
                  LOGGER.warn("Player {} sent invalid SCUD target for launcher {}", player.getName().getString(), packet.entityId());
                  return;
               }

               launcher.setTargetX(packet.targetX());
               launcher.setTargetY(packet.targetY());
               launcher.setTargetZ(packet.targetZ());
               // The flag is raised last, after all three axes are stored, so code on this thread
               // never sees it set with a half-written target.
               launcher.setTargetSet(true);
            } catch (Exception e) {
               LOGGER.error("Error handling ScudTargetSetC2S: {}", e.getMessage());
            }
         }
      );
   }
}
