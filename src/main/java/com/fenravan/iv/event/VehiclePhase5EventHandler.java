package com.fenravan.iv.event;

import com.fenravan.iv.world.vehicle.manager.VehicleManagerPhase5;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phase 5 vehicle event handler.
 *
 * Creates the VehicleManagerPhase5 and hands it to ServerTickEventHandler.
 */
public class VehiclePhase5EventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehiclePhase5EventHandler.class);

    // Direct reference to Phase 5 vehicle manager
    private static VehicleManagerPhase5 vehicleManager;

    /**
     * Initialize the Phase 5 vehicle manager
     */
    public static void initialize() {
        // A second call keeps the existing manager, so the tick handler is never handed a
        // replacement.
        if (vehicleManager != null) {
            LOGGER.warn("VehicleManagerPhase5 already initialized!");
            return;
        }

        vehicleManager = new VehicleManagerPhase5();
        // Must run right after construction so the tick handler and this class share the same
        // instance.
        ServerTickEventHandler.setVehicleManager(vehicleManager);

        LOGGER.info("Initialized VehicleManagerPhase5 for Phase 5 Player-on-Vehicle System");
    }

    /**
     * Get the current vehicle manager instance
     * Initializes it first if not yet initialized
     */
    public static VehicleManagerPhase5 getVehicleManager() {
        if (vehicleManager == null) {
            LOGGER.warn("VehicleManagerPhase5 not yet initialized!");
            // Lazy creation means this getter never returns null, but it also registers the
            // manager with the tick handler as a side effect.
            initialize();
        }
        return vehicleManager;
    }

    /**
     * Cleanup resources on shutdown
     */
    public static void cleanup() {
        if (vehicleManager != null) {
            vehicleManager.cleanup();
            // Cleared so a later initialize or getVehicleManager builds a fresh manager.
            vehicleManager = null;
            LOGGER.info("Cleaned up VehicleManagerPhase5");
        }
    }
}
