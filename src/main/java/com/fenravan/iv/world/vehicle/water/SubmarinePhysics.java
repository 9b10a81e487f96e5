package com.fenravan.iv.world.vehicle.water;

import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submarine-specific physics mechanics.
 *
 * Handles:
 * - Deep pressure damage
 * - Ballast tank effects
 * - Oxygen consumption
 * - Depth-based energy effects
 */
public class SubmarinePhysics {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmarinePhysics.class);

    // Depth to crush damage starts
    private static final double CRUSH_DEPTH_START = 32.0;     // Start taking damage 32+ blocks deep
    /**
     * Damage ramps linearly across the 32 blocks from 32 to 64. Example: depth 48 gives 0.5.
     */
    private static final double CRUSH_DEPTH_MAX = 64.0;       // Full crush damage at this depth

    // Consumption scaling with depth
    private static final double DEPTH_ENERGY_MULTIPLIER = 0.5;    // 50% oxygen consumption increase at max depth

    // Ballast effects
    private static final double BALLAST_EFFECT_STRENGTH = 0.02;   // How much ballast affects vertical movement

    // Ballast change rate
    private static final double BALLAST_CHANGE_RATE = 0.01;       // How fast ballast changes per input tick

    // Max depths
    private static final double MAX_DEPTH = 64.0;                 // Absolute max crush depth

    // Oxygen system
    private static final int OXYGEN_MAX = 300;
    private static final int OXYGEN_DRAIN_RATE = 1;               // Base oxygen consumed per tick

    /**
     * Calculate pressure damage based on depth.
     *
     * Used when submarine is too deep.
     *
     * @param depth Blocks below water surface
     * @return Damage ratio (0.0 to 1.0)
     */
    public static double calculatePressureDamage(double depth) {
        // At exactly 32 the linear formula yields 0, so the boundary is continuous.
        if (depth < CRUSH_DEPTH_START) {
            return 0.0;  // No damage above safe depth
        }

        // Linear damage scaling between start and max crush depth
        double damageRatio = (depth - CRUSH_DEPTH_START) / (CRUSH_DEPTH_MAX - CRUSH_DEPTH_START);

        // Cap at 100% damage at max crush depth
        return Math.max(0, Math.min(1.0, damageRatio));
    }

    /**
     * Check if submarine is at crush depth.
     *
     * @param depth Current depth
     * @return true if at crush depth
     */
    public static boolean isAtCrushDepth(double depth) {
        // Inclusive, so at exactly 64 calculatePressureDamage already returns 1.0.
        return depth >= CRUSH_DEPTH_MAX;
    }

    /**
     * Calculate ballast effect on vertical movement.
     *
     * @param ballastLevel Ballast tank fill (0-1)
     * @param submersion Current submersion ratio
     * @return Vertical force from ballast (positive above half fill, negative below)
     */
    public static double applyBallastEffect(double ballastLevel, double submersion) {
        if (submersion <= 0.0) {
            return 0.0;  // No ballast effect out of water
        }

        // Ballast effect: 0.5 (neutral) = no effect

        double ballastForce = (ballastLevel * 2.0 - 1.0);  // Map 0-1 to -1 to +1
        // Example: ballast 1.0 at submersion 0.5 gives (1) × 0.02 × 0.5 = 0.01 upward. Ballast 0.0
        // gives -0.01.
        ballastForce *= BALLAST_EFFECT_STRENGTH;
        ballastForce *= submersion;  // Effect increases with submersion

        return ballastForce;
    }

    /**
     * Calculate oxygen consumption rate based on depth and activity.
     *
     * @param depth Current depth
     * @param throttle Engine throttle (0-1)
     * @return Oxygen consumed per tick
     */
    public static int calculateOxygenConsumption(double depth, float throttle) {
        // Base consumption
        int baseConsumption = OXYGEN_DRAIN_RATE;

        // Depth multiplier (deeper = more O2 consumption)
        double depthFactor = 1.0 + (depth / MAX_DEPTH) * DEPTH_ENERGY_MULTIPLIER;

        // Throttle multiplier (harder pushes use more oxygen)
        double throttleFactor = 1.0 + Math.abs(throttle) * 0.5;

        // The int cast truncates. Depth 64 at full throttle gives 1 × 1.5 × 1.5 = 2.25, which
        // becomes 2. The floor of 1 keeps drain from reaching zero. Depth is not clamped, so depth
        // 128 gives a factor of 2.0. Negative throttle counts by magnitude.
        return Math.max(1, (int)(baseConsumption * depthFactor * throttleFactor));
    }

    /**
     * Apply depth-based mechanics to submarine.
     *
     * Enforces pressure limits and effects.
     *
     * @param vehicle The submarine vehicle
     * @param depth Current depth below water
     * @param verticalInput Player vertical input (-1 to +1)
     */
    public static void applyDivingMechanics(VehicleObjectServer vehicle,
                                           double depth,
                                           float verticalInput) {
        VehicleData data = vehicle.getData();

        // Apply pressure damage if too deep
        double pressureDamage = calculatePressureDamage(depth);
        if (pressureDamage > 0) {
            // This runs first, so at depth 64 or more damage is applied twice: once here at ratio
            // 1.0 and again below.
            applyPressureDamage(vehicle, pressureDamage);
        }

        // Check for crush depth
        if (isAtCrushDepth(depth)) {
            LOGGER.warn("⚠️ Submarine {} is at CRUSH DEPTH! Taking critical damage!",
                    data.getName());
            // Reached only when depth >= 64, where the earlier call has also just reported 1.0.
            applyPressureDamage(vehicle, 1.0);  // Full damage
        }
    }

    /**
     * Apply pressure damage to submarine (currently only logged).
     *
     * @param vehicle The submarine
     * @param pressureDamage Damage amount (0-1)
     */
    private static void applyPressureDamage(VehicleObjectServer vehicle, double pressureDamage) {
        // Any exception from getData or getName is logged, not thrown, so diving mechanics never
        // abort the caller.
        try {
            // A ratio above 0.5 means depth beyond 48 blocks.
            if (pressureDamage > 0.5) {
                LOGGER.warn("Submarine {} taking CRITICAL pressure damage: {}%",
                        vehicle.getData().getName(),
                        String.format("%.1f", pressureDamage * 100));
            } else {
                LOGGER.debug("Submarine {} pressure damage: {}%",
                        vehicle.getData().getName(),
                        String.format("%.1f", pressureDamage * 100));
            }
        } catch (Exception e) {
            LOGGER.error("Error applying pressure damage", e);
        }
    }

    /**
     * Calculate energy draw multiplier based on depth.
     *
     * Deeper diving requires more energy to maintain speed.
     *
     * @param depth Current depth
     * @return Energy multiplier (1.0 at surface, 2.0 at max depth)
     */
    public static double calculateDepthEnergyMultiplier(double depth) {
        // Linear scaling from surface to max depth
        double depthRatio = Math.max(0, Math.min(depth, MAX_DEPTH)) / MAX_DEPTH;

        // Energy cost increases from 1.0x to 2.0x at max depth
        return 1.0 + depthRatio;
    }

    /**
     * Simulate ballast tank filling/emptying.
     *
     * @param verticalInput Vertical player input (-1 to +1)
     * @param currentBallastLevel Current ballast (0-1)
     * @return New ballast level (0-1)
     */
    public static double updateBallastLevel(float verticalInput, double currentBallastLevel) {
        // Positive input fills ballast, negative input empties it
        double newBallastLevel = currentBallastLevel + (verticalInput * BALLAST_CHANGE_RATE);

        // Clamp to valid range
        return Math.max(0.0, Math.min(1.0, newBallastLevel));
    }

    /**
     * Get maximum safe depth for submarines.
     *
     * @return Maximum depth before crushing
     */
    public static double getMaxDepth() {
        // Equals CRUSH_DEPTH_MAX, so at this depth isAtCrushDepth is already true.
        return MAX_DEPTH;
    }

    /**
     * Get minimum depth where pressure damage begins.
     *
     * @return Depth in blocks
     */
    public static double getCrushDepthStart() {
        return CRUSH_DEPTH_START;
    }

    /**
     * Get maximum crush depth.
     *
     * @return Depth in blocks
     */
    public static double getCrushDepthMax() {
        return CRUSH_DEPTH_MAX;
    }
}
