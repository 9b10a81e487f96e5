/*
 * Holds fixed tuning constants for vehicle controls and two stateless helpers: one maps a vehicle
 * type name to an InputScheme of sensitivities and allowed inputs, the other clamps an axis value
 * to the range -1 to 1.
 */
package com.fenravan.iv.world.vehicle.input;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration constants and utilities for vehicle input handling.
 * Contains tunable parameters for different vehicle types and input scenarios.
 */
public class VehicleInputConfig {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleInputConfig.class);
    
    public static final float THROTTLE_SENSITIVITY = 1.0f;
    public static final float STEERING_SENSITIVITY = 1.0f;
    
    public static final float VERTICAL_SENSITIVITY = 0.8f;
    
    public static final float SPRINT_THROTTLE_MULTIPLIER = 1.5f;
    public static final float SPRINT_STEERING_MULTIPLIER = 0.8f;
    
    public static final float PRECISION_THROTTLE_MULTIPLIER = 0.5f;
    public static final float PRECISION_STEERING_MULTIPLIER = 0.5f;
    
    public static final boolean REVERSE_GEAR_ENABLED = true;
    public static final float HANDBRAKE_EFFECT = 0.95f;
    
    public static final int STEERING_RESPONSE_TIME = 3;
    public static final float MAX_STEERING_ANGLE = 45.0f;
    
    public static final boolean DEBUG_LOGGING = false;
    public static final boolean LOG_INPUT_CHANGES = false;
    public static final boolean LOG_MODIFIER_ACTIVATION = true;
    
    /** Get input configuration for a specific vehicle type. */
    public static InputScheme getSchemeForVehicleType(String vehicleType) {
        // Matching ignores case, so "plane" and "PLANE" both give throttle 1.2, steering 0.7,
        // vertical input allowed and no reverse gear; unknown names fall back to the same scheme
        // as CAR, and a null type throws NullPointerException.
        return switch (vehicleType.toUpperCase()) {
            case "CAR" -> new InputScheme(1.0f, 1.0f, false, true);
            case "TRUCK" -> new InputScheme(0.8f, 0.9f, false, true);
            case "PLANE" -> new InputScheme(1.2f, 0.7f, true, false);
            case "SUBMARINE" -> new InputScheme(1.0f, 0.8f, true, true);
            case "BOAT" -> new InputScheme(1.1f, 0.95f, true, false);
            default -> new InputScheme(1.0f, 1.0f, false, true);
        };
    }
    
    /** Input configuration scheme for different vehicle types. */
    public record InputScheme(
        float throttleSensitivity,
        float steeringSensitivity,
        boolean allowVerticalInput,
        boolean allowReverseGear
    ) {}
    
    /** Validate input value is within acceptable range. */
    public static float validateInputValue(float value) {
        // Clamps to -1 to 1: 1.7 becomes 1.0, -3 becomes -1.0 and 0.4 is unchanged; a NaN input
        // comes back as NaN, because Math.min and Math.max pass it through.
        return Math.max(-1.0f, Math.min(1.0f, value));
    }
    
    /** Print debug configuration information. */
    public static void printDebugInfo() {
    }
}
