/*
 * Logs each loaded vehicle of one server level's vehicle world at debug level, without changing
 * any vehicle state. dispatchLevelTick takes a ServerLevel, finds that dimension's
 * ServerVehicleWorld through the VehicleRegistry singleton and walks its vehicles. It returns
 * early when no vehicles exist, the registry is null or the dimension has no vehicle world.
 * Exceptions are caught and logged, so none leave the method.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehiclePhysicTickEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehiclePhysicTickEventHandler.class);

    /**
     * The static check comes first, so a tick with no vehicles anywhere skips the registry and
     * world lookups.
     */
    public static void dispatchLevelTick(ServerLevel serverLevel) {
        // Early bypass: skip all processing if no vehicles are loaded
        if (!VehicleRegistry.anyVehiclesExist()) {
            return;
        }

        try {
            final var registry = VehicleRegistry.getInstance();
            if (registry == null) return;

            // The lookup is keyed by dimension, so each level sees only its own vehicles; a
            // dimension without a vehicle world gives null and the method returns.
            final ServerVehicleWorld serverWorld = registry.getServerWorld(serverLevel.dimension());
            if (serverWorld == null) return;

            // Monitoring only: logs each loaded vehicle, no physics intervention
            for (VehicleObjectServer vehicle : serverWorld.getAllVehicles()) {
                // Vehicles whose data is missing or not marked loaded are skipped, which also
                // keeps getName from running on null data below.
                if (vehicle == null || vehicle.getData() == null || !vehicle.getData().isLoaded()) {
                    continue;
                }

                try {
                    try {
                        LOGGER.debug("Vehicle {} collision check ready (physics pending)",
                            vehicle.getData().getName());
                    } catch (NullPointerException e) {
                        LOGGER.debug("\ud83d\udd34 Null pointer: Physics engine not ready for collision system: {}",
                            e.getMessage());
                    } catch (Exception e) {
                        LOGGER.debug("\ud83d\udd34 Physics engine not ready for collision system: {}",
                            e.getMessage());
                    }
                } catch (NullPointerException e) {
                    LOGGER.error("\ud83d\udd34 Null pointer handling vehicle block collisions for vehicle: {}",
                        vehicle.getData() != null ? vehicle.getData().getName() : "UNKNOWN", e);
                } catch (Exception e) {
                    LOGGER.error("\ud83d\udd34 Unexpected error handling vehicle block collisions for vehicle: {}",
                        vehicle.getData() != null ? vehicle.getData().getName() : "UNKNOWN", e);
                }
            }
        } catch (NullPointerException e) {
            // Only the exception message is logged here, with no stack trace, unlike the general
            // case below.
            LOGGER.error("\ud83d\udd34 Null pointer in VehiclePhysicTickEventHandler: {}", e.getMessage());
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Unexpected error in VehiclePhysicTickEventHandler: {}", e.getMessage(), e);
        }
    }
}
