package com.fenravan.iv.event;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Valkyrien Skies Collision Compatibility Handler
 *
 * Collision work itself is done by Valkyrien Skies; this handler only
 * monitors the overworld's vehicles and logs statistics.
 */
public class VSCollisionCompatibilityHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VSCollisionCompatibilityHandler.class);

    /**
     * Server tick event for collision monitoring and statistics
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        // Early bypass: skip all processing if no vehicles are loaded
        if (!VehicleRegistry.anyVehiclesExist()) {
            return;
        }

        // This is just for logging statistics and verifying the system works
        var vehicleRegistry = VehicleRegistry.getInstance();
        // The registry may not exist yet even when vehicles were reported, so a null instance just
        // skips this tick.
        if (vehicleRegistry == null) return;

        // Only the overworld is inspected; vehicles in other dimensions are never counted here.
        var serverWorld = vehicleRegistry.getServerWorld(event.getServer().overworld().dimension());
        if (serverWorld != null) {
            logVehicleStats(serverWorld);
        }
    }

    /**
     * Log vehicle stats for health monitoring
     */
    private static void logVehicleStats(ServerVehicleWorld serverWorld) {
        var vehicles = serverWorld.getAllVehicles();
        int vehicleCount = vehicles.size();

        // An existing but empty overworld vehicle list logs nothing.
        if (vehicleCount > 0) {
            LOGGER.debug("VS Collision: {} vehicles monitored", vehicleCount);
        }
    }
}
