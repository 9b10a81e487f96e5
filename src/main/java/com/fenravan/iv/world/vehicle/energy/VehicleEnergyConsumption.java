/*
 * Computes per-call energy consumption for a vehicle from its controls, slope and water
 * submersion, and manages the stored energy it draws from. Consumption sums an idle base plus
 * throttle, brake, uphill and water costs only while the engine is on, then scales the total by
 * the input modifier and the engine type's efficiency and truncates to an int. The slope input
 * comes from vertical velocity. The remaining static helpers read or write the vehicle's stored
 * kinetic energy against a maximum of 10000: deducting only when enough is stored, testing
 * thresholds, reporting a percentage and refilling.
 */
package com.fenravan.iv.world.vehicle.energy;

import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.input.InputModifier;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleEnergyConsumption {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleEnergyConsumption.class);

    private static final float BASE_ENERGY_IDLE = 1.0F;
    private static final float BASE_ENERGY_PER_THROTTLE = 5.0F;
    private static final float BASE_ENERGY_PER_BRAKE = 3.0F;
    private static final float BASE_ENERGY_UPHILL = 10.0F;
    private static final float SPRINT_ENERGY_MULTIPLIER = 1.5F;
    private static final float PRECISION_ENERGY_MULTIPLIER = 0.7F;
    private static final float REVERSE_ENERGY_MULTIPLIER = 1.2F;
    private static final float CAR_EFFICIENCY = 1.0F;
    private static final float TRUCK_EFFICIENCY = 0.8F;
    private static final float PLANE_EFFICIENCY = 1.2F;
    private static final float SUBMARINE_EFFICIENCY = 0.9F;
    private static final float BOAT_EFFICIENCY = 0.95F;
    private static final int MAX_STORED_ENERGY = 10000;
    private static final int EMPTY_ENERGY = 0;
    private static final int CRITICAL_ENERGY_THRESHOLD = 500;

    public static int calculateEnergyConsumption(
        VehicleData vehicleData,
        InputModifier modifier,
        float uphillFactor) {
            // Same as the four-argument form with no water submersion.
            return calculateEnergyConsumption(vehicleData, modifier, uphillFactor, 0.0f);
    }

    public static int calculateEnergyConsumption(
        VehicleData vehicleData,
        InputModifier modifier,
        float uphillFactor,
        float waterSubmersion
    ) {
        float throttle = vehicleData.getThrottle();
        boolean brake = vehicleData.isBrake();
        boolean engineRunning = vehicleData.isEngineOn();

        // With the engine off nothing below adds to this, so the multipliers keep it at 0.
        float consumption = 0.0F;

        if (engineRunning) {
            consumption = BASE_ENERGY_IDLE;
            // Absolute throttle, so reverse throttle costs the same as forward. Example: engine
            // on, throttle 0.5, no brake, slope or water gives 1 + 0.5 * 5 = 3.5; SPRINT makes
            // 5.25, CAR efficiency 1.0 keeps it, and the int cast returns 5.
            consumption += Math.abs(throttle) * BASE_ENERGY_PER_THROTTLE;

            if (brake) {
                consumption += BASE_ENERGY_PER_BRAKE;
            }

            // Factors at or below 0.1 add nothing; a factor of 0.5 adds 10 * 0.5 = 5.
            if (uphillFactor > 0.1f) {
                consumption += BASE_ENERGY_UPHILL * uphillFactor;
            }

            // Water adds 10 per unit of submersion, so 0.5 submersion adds 5 * 0.5 * 2 = 5.
            if (waterSubmersion > 0.1f) {
                // Wasserwiderstand
                float waterResistanceCost = BASE_ENERGY_PER_THROTTLE * waterSubmersion * 2.0f;
                consumption += waterResistanceCost;
                
                // Submarine pressure penalty: Tieftauch kostet mehr Energie
                if ("SUBMARINE".equals(vehicleData.getEngineType().toString())) {
                    // Depth is taken as submersion times 64, so the penalty works out to 1 +
                    // submersion: 0.5 submersion gives an estimated 32 blocks and multiplies
                    // everything accumulated so far, idle and throttle included, by 1.5.
                    float estimatedDepth = 0.0f;
                    try {
                        // Schätze Tiefe basierend auf Submersion
                        estimatedDepth = waterSubmersion * 64.0f;
                        float depthPenalty = 1.0f + (estimatedDepth / 64.0f); // +100% pro 64 blocks
                        consumption *= depthPenalty;
                        
                        LOGGER.debug("🌊 Submarine depth penalty: {}x (estimated depth: {}m)", 
                                   String.format("%.2f", depthPenalty), String.format("%.1f", estimatedDepth));
                    } catch (Exception e) {
                        LOGGER.warn("Error calculating depth penalty: {}", e.getMessage());
                    }
                }
            }
        }

        consumption *= getModifierEnergyMultiplier(modifier);
        // Engine type is matched by its string form; any name other than the five listed gets 1.0.
        consumption *= getVehicleEfficiency(vehicleData.getEngineType().toString());

        // The cast truncates toward zero, so any total below 1 consumes nothing.
        return (int) consumption;
    }



    private static float getModifierEnergyMultiplier(InputModifier modifier) {
        return switch (modifier) {
            case NONE -> 1.0f;
            case SPRINT -> SPRINT_ENERGY_MULTIPLIER;
            case PRECISION -> PRECISION_ENERGY_MULTIPLIER;
            case REVERSE -> REVERSE_ENERGY_MULTIPLIER;
        };
    }

    private static float getVehicleEfficiency(String vehicleType) {
        return switch (vehicleType) {
            case "CAR" -> CAR_EFFICIENCY;
            case "TRUCK" -> TRUCK_EFFICIENCY;
            case "PLANE" -> PLANE_EFFICIENCY;
            case "SUBMARINE" -> SUBMARINE_EFFICIENCY;
            case "BOAT" -> BOAT_EFFICIENCY;
            default -> 1.0f;
        };
    }

    /**
     * Returns vertical speed divided by 20, clamped to 1, and 0 when nearly stationary (length
     * below 0.01) or moving level or downward. Example: velocity y = 5 gives 0.25; y = 1 gives
     * 0.05, which calculateEnergyConsumption ignores because it is under its 0.1 threshold.
     */
    public static float calculateUphillFactor(Vector3d velocity, Vector3d acceleration) {
        if (velocity.length() < 0.01) {
            return 0.0f;
        }

        float verticalComponent = (float) velocity.y;

        if (verticalComponent <= 0) {
            return 0.0f;
        }

        float maxUphill = 20.0f;
        return Math.min(verticalComponent / maxUphill, 1.0f);
    }

    /**
     * All-or-nothing: when less than the amount is stored nothing is deducted and false is
     * returned; an amount equal to the stored value succeeds and leaves 0.
     */
    public static boolean tryConsumeEnergy(VehicleData vehicleData, int amount) {
        int currentEnergy = vehicleData.getEngineStoredKineticEnergy();

        if (currentEnergy < amount) {
            return false;
        }

        vehicleData.setEngineStoredKineticEnergy(currentEnergy - amount);

        // Warns after each successful deduction that leaves less than 500; for example 600 minus
        // 150 leaves 450 and logs.
        if (currentEnergy - amount < CRITICAL_ENERGY_THRESHOLD) {
            LOGGER.warn("⚡ Vehicle {} running LOW on energy! ({}/{})",
                vehicleData.getName(),
                currentEnergy - amount,
                MAX_STORED_ENERGY
            );
        }

        return true;
    }

    public static boolean hasEnoughEnergy(VehicleData vehicleData, int requiredAmount) {
        return vehicleData.getEngineStoredKineticEnergy() >= requiredAmount;
    }

    public static boolean isEnergyEmpty(VehicleData vehicleData) {
        return vehicleData.getEngineStoredKineticEnergy() <= EMPTY_ENERGY;
    }

    public static float getEnergyPercentage(VehicleData vehicleData) {
        int current = vehicleData.getEngineStoredKineticEnergy();
        // Float division keeps fractions, so 2500 stored gives 25.0; the result is not clamped, so
        // stored values above 10000 exceed 100.
        return (current / (float) MAX_STORED_ENERGY) * 100.0f;
    }

    public static void refuelVehicle(VehicleData vehicleData) {
        vehicleData.setEngineStoredKineticEnergy(MAX_STORED_ENERGY);
        LOGGER.info("⚡ Vehicle {} refueled to maximum", vehicleData.getName());
    }

    /**
     * Logs the consumption computed without water submersion; it reads the stored energy but does
     * not deduct it.
     */
    public static void logEnergyStatus(VehicleData vehicleData, InputModifier modifier, float uphillFactor) {
        int consumption = calculateEnergyConsumption(vehicleData, modifier, uphillFactor);
        float percentage = getEnergyPercentage(vehicleData);

        LOGGER.debug("⚡ ENERGY: {} | Current: {}/{} ({}%) | Consumption: {}/tick | Modifier: {} | Uphill: {}",
            vehicleData.getName(),
            vehicleData.getEngineStoredKineticEnergy(),
            MAX_STORED_ENERGY,
            String.format("%.1f", percentage),
            consumption,
            modifier.getDisplayName(),
            String.format("%.1f", uphillFactor)
        );
    }
}
