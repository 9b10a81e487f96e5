package com.fenravan.iv.event;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.water.BoatPhysics;
import com.fenravan.iv.world.vehicle.water.SubmarinePhysics;
import com.fenravan.iv.world.vehicle.water.WaterPhysicsCalculator;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles water physics for all vehicles during gameplay.
 *
 * Computes, per engine type, submersion, water depth and type, buoyancy,
 * submarine pressure damage and boat stability, and logs the results.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class VehicleWaterInteractionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleWaterInteractionHandler.class);

    private static long tickCounter = 0;
    private static final long WATER_PHYSICS_TICK_INTERVAL = 3; // Process every 3 ticks for performance

    /**
     * Server tick event: process water physics for loaded vehicles.
     * Runs every 3 ticks (~6.67 times per second at 20 TPS).
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Counts every server tick, across all levels; the modulo checks below depend on this
        // shared counter.
        tickCounter++;

        // Process water physics every 3 ticks for performance
        if (tickCounter % WATER_PHYSICS_TICK_INTERVAL != 0) {
            return;
        }

        try {
            // Get all server levels and process their vehicles
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Uses getOrCreateServerWorld, so visiting a level with no vehicles may still
                // create an empty world entry for it.
                ServerVehicleWorld vehicleWorld = VehicleRegistry.getInstance().getOrCreateServerWorld(level);

                // Iterate through all loaded vehicles
                for (VehicleObjectServer vehicle : vehicleWorld.getLoadedVehicles()) {
                    if (vehicle == null || vehicle.getData() == null) {
                        continue;
                    }

                    applyWaterPhysicsToVehicle(vehicle, level);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error processing water physics", e);
        }
    }

    /**
     * Process water physics for a single vehicle.
     * Detects water around the vehicle and dispatches by engine type.
     *
     * @param vehicle The vehicle to process
     * @param level The server level
     */
    private static void applyWaterPhysicsToVehicle(VehicleObjectServer vehicle, ServerLevel level) {
        try {
            VehicleData vehicleData = vehicle.getData();
            VehicleTransform transform = vehicleData.getTransform();
            EngineType engineType = vehicleData.getEngineType();

            // Vehicle center from transform
            double centerX = transform.getPosition().x;
            double centerY = transform.getPosition().y;
            double centerZ = transform.getPosition().z;

            // Estimate vehicle dimensions
            double vehicleVolume = vehicleData.getMass() / 1000.0; // m^3 (rough estimate from mass)
            double vehicleHeight = 3.0; // Assume standard height
            double vehicleWidth = 2.0; // Assume standard width

            // Calculate submersion ratio: how much of the vehicle is underwater
            double submersionRatio = WaterPhysicsCalculator.calculateSubmersionRatio(
                level,
                centerY - vehicleHeight / 2.0,
                centerY + vehicleHeight / 2.0,
                centerX,
                centerZ
            );

            // Early exit if not in water
            if (submersionRatio <= 0.0) {
                return;
            }

            // Get water type and depth
            WaterPhysicsCalculator.WaterType waterType = WaterPhysicsCalculator.getWaterType(
                level,
                new BlockPos((int)centerX, (int)centerY, (int)centerZ)
            );
            double waterDepth = WaterPhysicsCalculator.calculateWaterDepth(level, centerX, centerY, centerZ);

            // Apply engine-specific physics
            if (engineType == EngineType.SUBMARINE) {
                applySubmarinePhysics(vehicle, submersionRatio, waterDepth, level);
            } else if (engineType == EngineType.SHIP) {
                applyBoatPhysics(vehicle, submersionRatio, vehicleWidth, level);
            } else {
                applyGenericWaterPhysics(vehicle, submersionRatio, waterType);
            }

            // Log physics application occasionally
            if (tickCounter % 20 == 0) {
                LOGGER.trace("\ud83d\udca7 Vehicle {} in water: submersion={:.1f}%, depth={:.1f}b, type={}",
                    vehicleData.getName(), submersionRatio * 100, waterDepth, waterType.name());
            }

        } catch (Exception e) {
            LOGGER.error("Error applying water physics to vehicle", e);
        }
    }

    /**
     * Apply SUBMARINE-specific water physics.
     * - Warns if not fully submerged
     * - Computes pressure-based damage at depth
     * - Computes the depth energy multiplier
     */
    private static void applySubmarinePhysics(VehicleObjectServer vehicle, double submersionRatio, double waterDepth, ServerLevel level) {
        try {
            // Warn if the submarine is not fully submerged
            if (submersionRatio < 1.0) {
                // Example: a submersion ratio of 0.75 reports 25.0 percent exposure.
                double exposurePercent = (1.0 - submersionRatio) * 100.0;
                LOGGER.warn("\u26a0\ufe0f Submarine {} exposed: {:.1f}% (should be fully submerged)",
                    vehicle.getData().getName(), exposurePercent);
            }

            // Check for pressure damage at depth
            double pressureDamage = SubmarinePhysics.calculatePressureDamage(waterDepth);
            // Damage at or below zero is not logged.
            if (pressureDamage > 0) {
                LOGGER.warn("\ud83d\udd34 Submarine {} experiencing pressure damage: {:.1f}% at depth {:.1f}m",
                    vehicle.getData().getName(), pressureDamage * 100, waterDepth);
            }

            // Compute energy multiplier based on depth
            double depthEnergyMult = SubmarinePhysics.calculateDepthEnergyMultiplier(waterDepth);
            LOGGER.trace("\ud83c\udf0a Submarine depth energy multiplier: {:.2f}x (depth: {:.1f}m)",
                depthEnergyMult, waterDepth);

        } catch (Exception e) {
            // The catch still calls getData().getName(), so a failure there would propagate out to
            // the caller's catch.
            LOGGER.warn("Error applying submarine physics to {}", vehicle.getData().getName(), e);
        }
    }

    /**
     * Apply BOAT-specific water physics.
     * - Calculates stability
     */
    private static void applyBoatPhysics(VehicleObjectServer vehicle, double submersionRatio, double vehicleWidth, ServerLevel level) {
        try {
            // Calculate boat stability
            double stability = BoatPhysics.calculateStability(vehicleWidth, submersionRatio);

            // Same 60-tick cadence as the caller because tickCounter only reaches here on
            // multiples of 3.
            if (tickCounter % 20 == 0) {
                LOGGER.trace("\ud83d\udea4 Boat {} stability: {:.1f}% (submersion: {:.1f}%)",
                    vehicle.getData().getName(), stability * 100, submersionRatio * 100);
            }

        } catch (Exception e) {
            LOGGER.warn("Error applying boat physics to {}", vehicle.getData().getName(), e);
        }
    }

    /**
     * Apply GENERIC water physics for all other engine types.
     * - Calculates buoyancy forces
     */
    private static void applyGenericWaterPhysics(VehicleObjectServer vehicle, double submersionRatio, WaterPhysicsCalculator.WaterType waterType) {
        try {
            // Calculate buoyancy force
            double vehicleVolume = vehicle.getData().getMass() / 1000.0; // Rough estimate from mass
            Vec3 buoyantForce = WaterPhysicsCalculator.calculateBuoyantForce(
                submersionRatio,
                vehicleVolume,
                vehicle.getData().getMass()
            );

            // Logged on every processed tick, unlike the water type line below which is throttled
            // to every 60 ticks.
            LOGGER.trace("\ud83d\udca7 Vehicle {} buoyant force: {:.2f} N (mass: {:.1f}t)",
                vehicle.getData().getName(), buoyantForce, vehicle.getData().getMass() / 1000.0);

            // Log water type and submersion for visibility
            if (tickCounter % 20 == 0) {
                LOGGER.trace("\ud83d\udca8 Vehicle {} in {} (submersion: {:.1f}%)",
                    vehicle.getData().getName(), waterType, submersionRatio * 100);
            }

        } catch (Exception e) {
            LOGGER.warn("Error applying generic water physics to {}", vehicle.getData().getName(), e);
        }
    }
}
