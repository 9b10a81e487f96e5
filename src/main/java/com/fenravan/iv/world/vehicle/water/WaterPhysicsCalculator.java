package com.fenravan.iv.world.vehicle.water;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Water-specific physics calculations for vehicles.
 * Handles buoyancy, submersion ratios, water drag, and depth effects.
 */
public class WaterPhysicsCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaterPhysicsCalculator.class);

    // Physics constants
    private static final double WATER_DENSITY = 1000.0;  // kg/m³
    private static final double GRAVITY = 9.81;          // m/s²
    /**
     * Scales buoyancy to 98% of the displaced weight before the 3x-weight cap is applied.
     */
    private static final double BUOYANCY_MULTIPLIER = 0.98;  // Prevents jitter at surface

    private static final double DRAG_COEFFICIENT = 0.47;  // Drag coefficient for water
    private static final double LAVA_DRAG_MULTIPLIER = 2.5;  // Lava is ~2.5x thicker than water
    private static final double AIR_DENSITY = 1.225;  // kg/m³

    // Submersion configuration
    private static final double MIN_SUBMERSION = 0.0;  // Not in water
    private static final double MAX_SUBMERSION = 1.0;  // Fully submerged

    /**
     * Calculate the submersion ratio (0.0 to 1.0) of a vehicle.
     * Uses center point submersion check for performance.
     *
     * @param blockGetter The block accessor (level)
     * @param vehicleBottomPos Y-coordinate of vehicle bottom
     * @param vehicleTopPos Y-coordinate of vehicle top
     * @param centerX Center X position
     * @param centerZ Center Z position
     * @return Submersion ratio (0-1)
     */
    public static double calculateSubmersionRatio(BlockGetter blockGetter,
                                                   double vehicleBottomPos,
                                                   double vehicleTopPos,
                                                   double centerX,
                                                   double centerZ) {

        // Sanity check positions
        if (vehicleTopPos < vehicleBottomPos) {
            // Inverted bounds give 0 instead of a negative ratio.
            return 0.0;
        }

        double vehicleHeight = vehicleTopPos - vehicleBottomPos;
        // Equal top and bottom would divide by zero below.
        if (vehicleHeight <= 0) {
            return 0.0;
        }

        // Sample center point for submersion depth
        int centerBlockX = (int) Math.floor(centerX);
        int centerBlockZ = (int) Math.floor(centerZ);

        // Count water blocks from bottom to top
        double submergedHeight = 0.0;
        // Each liquid block counts as a full block, even when the vehicle only partly overlaps it.
        // Example: bottom 64.5, top 66 samples y 64 and 65. Two blocks divided by height 1.5 gives
        // 1.33, clamped to 1. Lava and cauldrons count too.
        for (int y = (int) Math.floor(vehicleBottomPos); y < (int) Math.ceil(vehicleTopPos); y++) {
            BlockPos pos = new BlockPos(centerBlockX, y, centerBlockZ);
            BlockState state = blockGetter.getBlockState(pos);

            if (isWaterBlock(state)) {
                submergedHeight += 1.0;
            }
        }

        // Ratio of submerged height to total height
        double ratio = submergedHeight / vehicleHeight;
        return Math.max(0.0, Math.min(1.0, ratio));
    }

    /**
     * Calculate buoyant force based on submersion.
     * Buoyancy = Weight of displaced water = ρ * g * V_submerged
     *
     * @param submersionRatio How much of the vehicle is submerged (0-1)
     * @param vehicleVolume Volume of the vehicle in cubic blocks
     * @param vehicleMass Total mass of the vehicle in kg
     * @return Buoyant force vector (applied upward)
     */
    public static Vec3 calculateBuoyantForce(double submersionRatio,
                                             double vehicleVolume,
                                             double vehicleMass) {

        // Also covers negative ratios, so no downward force is ever returned.
        if (submersionRatio <= 0.0) {
            return Vec3.ZERO;
        }

        // W_displaced = ρ_water * V_submerged * g
        double displacedWaterWeight = WATER_DENSITY * vehicleVolume * GRAVITY * submersionRatio;

        // Apply buoyancy multiplier to prevent jitter at surface
        displacedWaterWeight *= BUOYANCY_MULTIPLIER;

        // Limit maximum buoyant force
        double maxBuoyancy = vehicleMass * GRAVITY * 3.0;  // 3x weight max
        // Example: volume 1 fully submerged gives 1000 × 9.81 × 0.98 ≈ 9614. Mass 100 caps this at
        // 100 × 9.81 × 3 ≈ 2943.
        double buoyantForce = Math.min(displacedWaterWeight, maxBuoyancy);

        // Apply upward force
        return new Vec3(0, buoyantForce, 0);
    }

    /**
     * Calculate water drag force opposing motion.
     * Drag Force = 0.5 * Cd * A * ρ * v²
     *
     * Simplified for performance: Uses linear drag for better game feel.
     *
     * @param velocity Current velocity vector
     * @param submersionRatio How submerged the vehicle is
     * @param waterType WATER or LAVA (affects viscosity)
     * @return Drag force vector (opposes motion)
     */
    public static Vec3 calculateWaterDrag(Vec3 velocity, double submersionRatio, WaterType waterType) {

        // The speed cutoff also avoids normalizing a near-zero vector.
        if (submersionRatio <= 0.0 || velocity.length() < 0.01) {
            return Vec3.ZERO;
        }

        // Lava is much thicker than water
        double dragMultiplier = DRAG_COEFFICIENT * submersionRatio;
        if (waterType == WaterType.LAVA) {
            dragMultiplier *= LAVA_DRAG_MULTIPLIER;
        }

        // Linear drag model (simpler than quadratic, more predictable)
        double dragMagnitude = velocity.length() * dragMultiplier;

        // Drag opposes motion
        Vec3 dragDirection = velocity.normalize().scale(-dragMagnitude * 0.05);
        // Magnitude is speed × 0.47 × submersion × 0.05. Speed 1 fully submerged gives 0.0235 in
        // water and 0.05875 in lava.
        return dragDirection;
    }

    /**
     * Get the depth of a position below the water surface.
     * Scans downward from 10 blocks above the position to find the first water block.
     *
     * @param blockGetter The block accessor
     * @param centerX X position
     * @param centerY Y position (typically vehicle center)
     * @param centerZ Z position
     * @return Depth below the water surface (at least 0), or -1 if no water was found
     */
    public static double calculateWaterDepth(BlockGetter blockGetter,
                                             double centerX,
                                             double centerY,
                                             double centerZ) {

        // The scan starts 10 blocks above and goes down, then follows the first liquid found up to
        // its top block, which is not necessarily the liquid at the vehicle.
        int startY = (int) Math.ceil(centerY) + 10;  // Start 10 blocks above
        int blockX = (int) Math.floor(centerX);
        int blockZ = (int) Math.floor(centerZ);

        // Scan downward to find water surface
        for (int y = startY; y >= -64; y--) {  // -64 is min Minecraft height
            BlockPos pos = new BlockPos(blockX, y, blockZ);
            BlockState state = blockGetter.getBlockState(pos);

            if (isWaterBlock(state)) {
                // Follow the liquid column up to its top block
                while (isWaterBlock(blockGetter.getBlockState(new BlockPos(blockX, y + 1, blockZ)))) {
                    y++;
                }
                // Found water surface; return depth from vehicle position
                double waterSurface = y;
                // Example: surface at y 62 with centerY 60 gives depth 2. A vehicle above the
                // surface gets a negative value, clamped to 0.
                double depth = waterSurface - centerY;
                return Math.max(0.0, depth);
            }
        }

        // -1 is distinct from a real depth, which is never below 0.
        return -1.0;  // Not in water
    }

    /**
     * Calculate stability factor for boat tipping.
     * Wider boats are less stable.
     *
     * @param vehicleWidth Width of the vehicle in blocks
     * @param submersionRatio How submerged it is
     * @return Stability value (0-1, where 1 = very stable)
     */
    public static double calculateStability(double vehicleWidth, double submersionRatio) {

        if (submersionRatio <= 0.0) {
            return 1.0;  // Not in water, ignore stability
        }

        // Stability decreases with width
        // Narrow boats (<= 5 blocks) are fully stable
        // Wide boats (> 10 blocks) are unstable
        double stabilityRating = 1.0;

        // These thresholds and ratings (0.3/0.6/0.8, with a 0.3 submersion factor) are separate
        // from BoatPhysics.calculateStability. Example: width 8 fully submerged gives 0.6 × 0.7 =
        // 0.42.
        if (vehicleWidth > 10.0) {
            stabilityRating = 0.3;  // Unstable
        } else if (vehicleWidth > 7.0) {
            stabilityRating = 0.6;  // Moderately stable
        } else if (vehicleWidth > 5.0) {
            stabilityRating = 0.8;  // Mostly stable
        }

        // Higher submersion reduces stability
        stabilityRating *= (1.0 - (submersionRatio * 0.3));

        return Math.max(0.0, Math.min(1.0, stabilityRating));
    }

    /**
     * Check if the block at a position is water or lava.
     *
     * @param blockGetter The block accessor
     * @param pos Position to check
     * @return true if water or lava, false otherwise
     */
    public static boolean isInWater(BlockGetter blockGetter, BlockPos pos) {
        BlockState state = blockGetter.getBlockState(pos);
        return isWaterBlock(state);
    }

    /**
     * Get the type of water at a position (water, lava, or none).
     *
     * @param blockGetter The block accessor
     * @param pos Position to check
     * @return WaterType enum
     */
    public static WaterType getWaterType(BlockGetter blockGetter, BlockPos pos) {
        BlockState state = blockGetter.getBlockState(pos);

        // Cauldrons holding water classify as WATER, the same as source or flowing water.
        if (state.is(Blocks.WATER) || state.is(Blocks.WATER_CAULDRON)) {
            return WaterType.WATER;
        }

        if (state.is(Blocks.LAVA) || state.is(Blocks.LAVA_CAULDRON)) {
            return WaterType.LAVA;
        }

        return WaterType.NONE;
    }

    /**
     * Internal helper to check if a block state is water-like.
     */
    private static boolean isWaterBlock(BlockState state) {
        // Lava and both cauldron kinds count as liquid for submersion and depth scans.
        return state.is(Blocks.WATER) ||
               state.is(Blocks.LAVA) ||
               state.is(Blocks.WATER_CAULDRON) ||
               state.is(Blocks.LAVA_CAULDRON);
    }

    /**
     * Enum for different water types.
     */
    public enum WaterType {
        WATER,
        LAVA,
        NONE
    }
}
