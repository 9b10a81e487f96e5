/*
 * Turns one input packet into actions on an Ender Pearl cannon entity: turret aim, firing and
 * hatch toggling. The handler runs on the main thread through enqueueWork. It resolves the entity
 * id in the player's level and acts only if the player is currently riding that cannon. Any
 * exception thrown inside the queued task is caught and logged, so it does not leave the task.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.EnderPearlCannonInputC2S;
import com.fenravan.iv.world.entity.vehicle.EnderPearlCannonEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for EnderPearlCannon input from the player
 * This bridges client input to entity state
 */
public class EnderPearlCannonInputC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnderPearlCannonInputC2SHandler.class);
    
    public static void handlePacket(EnderPearlCannonInputC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // This is an unchecked cast. A non-ServerPlayer would raise ClassCastException,
                // which the catch below logs.
                ServerPlayer player = (ServerPlayer) context.player();
                if (player == null) return;
                
                // Get the cannon entity
                Entity entity = player.level().getEntity(packet.entityId());
                // An unknown id or a different entity type ends handling silently, with no log
                // entry.
                if (!(entity instanceof EnderPearlCannonEntity enderPearlCannon)) {
                    return;
                }
                
                // Verify player is riding the cannon
                if (player.getVehicle() != enderPearlCannon) {
                    // This is logged at warn level with the player's name and the entity id, and
                    // the packet is ignored.
                    LOGGER.warn("Player {} tried to control the Ender Pearl Cannon {} without riding it", 
                        player.getName().getString(), packet.entityId());
                    return;
                }
                
                // Update the turret aim
                enderPearlCannon.aimTurret(packet.turretTargetYaw(), packet.gunTargetPitch());
                
                // Handle fire command
                if (packet.fire()) {
                    // Aim is applied on every accepted packet before this, so a fire in the same
                    // packet follows the aim update. Fire and hatch run only when their flags are
                    // set.
                    enderPearlCannon.fire();
                }
                
                // Handle hatch toggle
                if (packet.toggleHatch()) {
                    enderPearlCannon.toggleHatch();
                }
                
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace.
                LOGGER.error("Error handling EnderPearlCannonInputC2S: {}", e.getMessage());
            }
        });
    }
}
