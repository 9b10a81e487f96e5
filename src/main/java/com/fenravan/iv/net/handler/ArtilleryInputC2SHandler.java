/*
 * Applies a client's artillery controls on the server. The work is queued onto the game thread,
 * and the packet's entity id is looked up in the sender's level. The handler acts only when that
 * entity is an ArtilleryEntity the sender is currently riding. Aim is applied on every accepted
 * packet, and firing and hatch toggling happen only when their flags are set.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.ArtilleryInputC2S;
import com.fenravan.iv.world.entity.vehicle.ArtilleryEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for ArtilleryInputC2S packet.
 */
public class ArtilleryInputC2SHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(ArtilleryInputC2SHandler.class);

   public static void handlePacket(ArtilleryInputC2S packet, IPayloadContext context) {
      context.enqueueWork(
         () -> {
            try {
               ServerPlayer player = (ServerPlayer)context.player();
               if (player == null) {
                  return;
               }

               Entity entity = player.level().getEntity(packet.entityId());
               if (!(entity instanceof ArtilleryEntity artillery)) {
                  return;
               }

               // This compares the actual object with the rider's vehicle, so a player standing
               // beside the gun without mounting it is refused and logged.
               if (player.getVehicle() != artillery) {
                  LOGGER.warn("Player {} tried to control artillery {} without riding it", player.getName().getString(), packet.entityId());
                  return;
               }

               // Aim runs first and unconditionally, so any fire or hatch request in the same
               // packet is applied after the new angles have been passed in.
               artillery.aimTurret(packet.turretTargetYaw(), packet.gunTargetPitch());
               if (packet.fire()) {
                  artillery.fire();
               }

               if (packet.toggleHatch()) {
                  artillery.toggleHatch();
               }
            } catch (Exception e) {
               // Only the message is logged, without a stack trace, and no exception leaves the
               // queued task.
               LOGGER.error("Error handling ArtilleryInputC2S: {}", e.getMessage());
            }
         }
      );
   }
}
