/*
 * Forwards a rider's six directional key states to a VehicleEntity on the server thread. The
 * entity is looked up by the id in the packet in the player's own level. Input is applied only
 * when the sender is currently riding exactly that entity. Unknown ids and non-vehicle entities
 * are dropped silently, while a riding mismatch logs a warning.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.VehicleEntityInputC2S;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for vehicle entity input packets.
 */
public class VehicleEntityInputC2SHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleEntityInputC2SHandler.class);

    public static void handlePacket(final VehicleEntityInputC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // If the sender is not a ServerPlayer this cast throws ClassCastException, which
                // the catch below logs.
                final ServerPlayer player = (ServerPlayer) context.player();
                if (player == null) return;

                // Find vehicle
                final Entity entity = player.level().getEntity(packet.entityId());
                // Any entity other than a VehicleEntity, including a missing one, ends handling
                // without a log.
                if (!(entity instanceof VehicleEntity vehicle)) {
                    return;
                }

                // Verify player is riding the vehicle
                if (player.getVehicle() != vehicle) {
                    LOGGER.warn("Player {} tried to control vehicle {} without riding it", 
                        player.getName().getString(), packet.entityId());
                    return;
                }

                // Apply input
                vehicle.setInput(packet.forward(), packet.backward(), packet.left(), packet.right(), 
                    packet.up(), packet.down());
            } catch (Exception e) {
                // Only the exception message is logged, without a stack trace.
                LOGGER.error("Error handling VehicleEntityInputC2S: {}", e.getMessage());
            }
        });
    }
}
