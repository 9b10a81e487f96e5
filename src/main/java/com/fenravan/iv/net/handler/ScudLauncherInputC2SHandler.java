/*
 * Handles a client's SCUD launcher command on the game thread. The entity id is resolved in the
 * sender's level, and the sender must be within 20 blocks of that launcher. The packet's flags
 * then either start or abort the launch sequence. Unlike the artillery handler, the player does
 * not need to be riding the vehicle, only standing close to it.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.ScudLauncherInputC2S;
import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScudLauncherInputC2SHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(ScudLauncherInputC2SHandler.class);

   public static void handlePacket(ScudLauncherInputC2S packet, IPayloadContext context) {
      context.enqueueWork(
         () -> {
            try {
               ServerPlayer player = (ServerPlayer)context.player();
               if (player == null) {
                  return;
               }

               Entity entity = player.level().getEntity(packet.entityId());
               // A null result from getEntity also fails this pattern test, so unknown ids are
               // logged with the same warning as entities of the wrong type.
               if (!(entity instanceof ScudLauncherEntity launcher)) {
                  LOGGER.warn("Player {} sent ScudLauncherInput for non-launcher entity {}", player.getName().getString(), packet.entityId());
                  return;
               }

               // This is a straight-line distance between the two entities. The test is strictly
               // greater-than, so a player at exactly 20.0 is still accepted.
               if (player.distanceTo(launcher) > 20.0F) {
                  LOGGER.warn("Player {} too far from SCUD launcher {} ({}m)", player.getName().getString(), packet.entityId(), player.distanceTo(launcher));
                  return;
               }

               // Begin takes priority: when both flags are set, only beginLaunchSequence runs, and
               // when neither is set the packet has no effect.
               if (packet.beginLaunch()) {
                  launcher.beginLaunchSequence();
               } else if (packet.abortLaunch()) {
                  launcher.abortLaunch();
               }
            } catch (Exception e) {
               LOGGER.error("Error handling ScudLauncherInputC2S: {}", e.getMessage());
            }
         }
      );
   }
}
