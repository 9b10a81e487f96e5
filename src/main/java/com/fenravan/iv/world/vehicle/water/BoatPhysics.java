package com.fenravan.iv.world.vehicle.water;

import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Water-based vehicle physics.
 *
 * Handles:
 * - Floating mechanics (height above water)
 * - Stability based on size
 * - Wave simulation (subtle bobbing)
 * - Tipping mechanics for large vehicles
 * - Water current effects
 */
public class BoatPhysics {

    private static final Logger LOGGER = LoggerFactory.getLogger(BoatPhysics.class);

    // Floating configuration
    private static final double FLOAT_HEIGHT_MIN = 2.0;      // Minimum blocks above water
    private static final double FLOAT_HEIGHT_MAX = 3.0;      // Maximum blocks above water

    // Stability thresholds
    private static final double STABILITY_THRESHOLD = 5.0;   // Width (blocks) before instability

    private static final double STABILITY_CRITICAL = 10.0;   // Width (blocks) for critical tipping risk

    // Wave simulation
    private static final double WAVE_AMPLITUDE = 0.75;       // Max bobbing height (blocks)
    private static final double WAVE_FREQUENCY = 0.05;       // Wave speed per tick
    /**
     * A full sine cycle takes 20 calls to applyWaveForce, since 2π / 0.31416 = 20.
     */
    private static final double WAVE_PHASE_INCREMENT = 0.3141592653589793; // Phase step per wave update

    // Water currents
    private static final double CURRENT_SPEED = 0.05;        // Current force (blocks/tick)

    // Tipping mechanics
    private static final double TIP_FORCE_THRESHOLD = 0.3;   // Min tipping risk to cause tip
    private static final double TIP_DAMAGE = 0.1;            // Health loss per hard tip (0-1)

    // Wave simulation state (global)
    private static double wavePhase = 0.0;

    /**
     * Calculate floating height (how many blocks above water surface the vehicle sits).
     *
     * @param stability Boat stability (0-1, where 1 = very stable)
     * @return Height above water in blocks (1.25-2.75)
     */
    public static double calculateFloatingHeight(double stability) {
        // A stability below 0.3 comes from calculateStability only for widths over 10. Width 8 at
        // full submersion gives 0.4 × 0.8 = 0.32 and stays on the fixed branch.
        if (stability < 0.3) {
            // Unstable - bobs with the wave
            double wobble = Math.sin(wavePhase) * WAVE_AMPLITUDE;
            // This reads wavePhase without advancing it, so the wobble only changes after
            // applyWaveForce runs. The range is 2.0 ± 0.75, that is 1.25 to 2.75.
            return FLOAT_HEIGHT_MIN + wobble;
        } else {
            // Stable - fixed height halfway between min and max
            return (FLOAT_HEIGHT_MIN + FLOAT_HEIGHT_MAX) / 2.0;
        }
    }

    /**
     * Calculate boat stability based on size and submersion.
     *
     * Wider boats are less stable.
     * Higher submersion lowers stability.
     *
     * @param vehicleWidth Vehicle width in blocks
     * @param submersion Submersion ratio (0-1)
     * @return Stability value (0-1, where 1 = very stable)
     */
    public static double calculateStability(double vehicleWidth, double submersion) {
        // Not in water = fully stable
        if (submersion <= 0.0) {
            return 1.0;
        }

        // Width-based stability (larger boats less stable)
        double stabilityRating = 1.0;
        // Checks run from widest down, so each width takes exactly one rating. Width 10 itself
        // gets 0.4, because the test is a strict >.
        if (vehicleWidth > STABILITY_CRITICAL) {
            stabilityRating = 0.1;  // Very unstable
        } else if (vehicleWidth > 7.0) {
            stabilityRating = 0.4;  // Unstable
        } else if (vehicleWidth > STABILITY_THRESHOLD) {
            stabilityRating = 0.7;  // Moderately stable
        }

        // Higher submersion reduces stability
        stabilityRating *= (1.0 - (submersion * 0.2));

        // For submersion in 0-1 the product already stays within 0.08-1.0. The clamp only matters
        // for submersion outside that range, e.g. 6 gives a negative value that becomes 0.
        return Math.max(0.0, Math.min(1.0, stabilityRating));
    }

    /**
     * Calculate tipping risk based on velocity and stability.
     *
     * High speed + low stability = high tip risk
     *
     * @param velocity Current velocity
     * @param stability Boat stability
     * @return Tipping risk (0-1, where 1 = guaranteed to tip)
     */
    public static double calculateTippingRisk(Vec3 velocity, double stability) {
        // Higher speed increases tipping risk
        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);

        // Risk increases with speed and decreases with stability
        double tippingRisk = horizontalSpeed * (1.0 - stability);

        // Example: horizontal speed 0.5 with stability 0.4 gives risk 0.3. That does not pass the
        // strict > 0.3 test in simulateTipping. A fully stable boat (1.0) always has zero risk.
        return Math.max(0.0, Math.min(1.0, tippingRisk));
    }

    /**
     * Apply wave simulation force.
     *
     * Adds subtle bobbing motion and advances the wave phase.
     *
     * @param floatingHeight Current height above water
     * @return Wave force to apply (upward/downward)
     */
    public static Vec3 applyWaveForce(double floatingHeight) {
        // Update wave phase
        wavePhase += WAVE_PHASE_INCREMENT;

        // Calculate wave force
        double waveForce = Math.sin(wavePhase) * WAVE_AMPLITUDE * 0.1;

        // Wave force is purely vertical (bobbing in water)
        return new Vec3(0, waveForce, 0);
    }

    /**
     * Simulate water current effect.
     *
     * @param submersion Submersion ratio
     * @return Current force vector
     */
    public static Vec3 followWaterCurrent(double submersion) {
        if (submersion <= 0.1) {
            return Vec3.ZERO;  // No current when barely in water
        }

        // Simple constant current along +Z
        return new Vec3(0, 0, CURRENT_SPEED * submersion);
    }

    /**
     * Handle tipping mechanics when vehicle capsizes.
     *
     * @param vehicle The vehicle that might tip
     * @param velocity Current velocity
     * @param stability Vehicle stability
     * @return true if vehicle is tipped over
     */
    public static boolean simulateTipping(VehicleObjectServer vehicle,
                                         Vec3 velocity,
                                         double stability) {
        double tippingRisk = calculateTippingRisk(velocity, stability);

        // Strict comparison, so a risk of exactly 0.3 does not count as tipping.
        if (tippingRisk > TIP_FORCE_THRESHOLD) {
            // Tipping here only logs and returns true. No rotation, passenger or health change is
            // made in this method.
            LOGGER.warn("⚠️ Boat {} is tipping! Risk: {}%",
                    vehicle.getData().getName(),
                    String.format("%.1f", tippingRisk * 100));

            LOGGER.debug("Tipping event recorded: rotation, passengers, damage");
            return true;
        }

        return false;
    }

    /**
     * Calculate the Y-position the vehicle should float at.
     *
     * @param waterSurfaceY Y-coordinate of water surface
     * @param vehicleWidth Vehicle width
     * @param stability Vehicle stability
     * @return Recommended Y-position for vehicle
     */
    public static double calculateFloatingPosition(double waterSurfaceY,
                                                   double vehicleWidth,
                                                   double stability) {
        // The result depends only on stability and the shared wave phase.
        double floatingHeight = calculateFloatingHeight(stability);
        return waterSurfaceY + floatingHeight;
    }

    /**
     * Reset wave simulation.
     */
    public static void resetWavePhase() {
        // wavePhase is one static value for all boats, so this resets bobbing for every caller at
        // once.
        wavePhase = 0.0;
    }

    /**
     * Get current wave phase.
     */
    public static double getWavePhase() {
        return wavePhase;
    }
}
