/*
 * Removes a vehicle from the client once the server reports it despawned, on the client thread. It
 * first checks for a client level, a non-null vehicle id and a vehicle registry, and logs a
 * warning and stops if any is missing. Then it cancels any in-progress snapshot chunk assembly for
 * that id, unregisters the vehicle from the current level, and drops its collision polygon cache.
 * Exceptions are caught and logged so a bad packet does not propagate out of the queued task.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.s2c.VehicleDespawnS2C;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.collision.VehicleCollisionSystem;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for VehicleDespawnS2C.
 * Unregisters vehicle from client world.
 */
public class VehicleDespawnS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleDespawnS2CHandler.class);

    public static void handle(final VehicleDespawnS2C pkt, final IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                final Minecraft mc = Minecraft.getInstance();
                if (mc == null || mc.level == null) {
                    LOGGER.warn("Received VehicleDespawnS2C but client has no level context");
                    return;
                }

                final UUID vehicleId = pkt.getVehicleId();
                if (vehicleId == null) {
                    LOGGER.warn("Received VehicleDespawnS2C with null vehicleId");
                    return;
                }

                // The level captured here is the one the vehicle is unregistered from, so removal
                // targets whatever world the client is in when the task runs.
                final ClientLevel level = mc.level;

                // Unregister from client world
                final VehicleRegistry registry = VehicleRegistry.getInstance();
                // The cancel, unregister and cache steps run only when a registry exists, in that
                // order: assembly is cancelled before the vehicle is unregistered, and the
                // collision cache is cleared last.
                if (registry == null) {
                    LOGGER.warn("VehicleRegistry is null on client during despawn");
                    return;
                }

                // Cancel any in-progress chunk assembly
                VehicleSnapshotChunkS2CHandler.cancel(vehicleId);

                // Unregister and cleanup
                registry.unregisterClientVehicle(level, vehicleId);

                // Invalidate collision cache
                VehicleCollisionSystem.invalidatePolygonCache(vehicleId);

                LOGGER.info("✅ Vehicle {} despawned on client", vehicleId);

            } catch (Exception e) {
                // Passing the exception as the final argument makes the logger include its stack
                // trace alongside the message.
                LOGGER.error("Error handling VehicleDespawnS2C: {}", e.getMessage(), e);
            }
        });
    }
}
