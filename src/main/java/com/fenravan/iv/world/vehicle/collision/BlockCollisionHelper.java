/*
 * Assigns blocks a rough hardness figure and makes collision decisions from it.
 * estimateBlockHardness matches keywords in the lowercased block name, and the severity, damage,
 * category and hardness methods each call it and compare the result with the threshold constants.
 * checkVoxelShapeCollision tests whether two blocks' shape bounds overlap once placed at their
 * positions. calculateImpactForce turns a velocity into a 0..1 force, which shouldBlockBeDestroyed
 * scales and compares with a hardness. No mutable state is shared, so calls need no particular
 * order.
 */
package com.fenravan.iv.world.vehicle.collision;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockCollisionHelper {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockCollisionHelper.class);
    
    /**
     * These act as inclusive upper bounds of each band, so a hardness of exactly 3.0 is still
     * NORMAL rather than HARD.
     */
    private static final float SOFTNESS_THRESHOLD = 0.5f;
    private static final float NORMAL_THRESHOLD = 3.0f;
    private static final float HARD_THRESHOLD = 15.0f;
    private static final float ULTRA_HARD_THRESHOLD = 50.0f;

    public static boolean checkVoxelShapeCollision(BlockPos vehicleBlockPos, BlockState vehicleBlockState,
                                                    BlockPos worldBlockPos, BlockState worldBlockState,
                                                    Level level) {
        if (worldBlockState.isAir() || vehicleBlockState.isAir()) {
            return false;
        }

        VoxelShape vehicleShape = vehicleBlockState.getShape(level, vehicleBlockPos);
        VoxelShape worldShape = worldBlockState.getShape(level, worldBlockPos);

        if (vehicleShape.isEmpty() || worldShape.isEmpty()) {
            return false;
        }

        // bounds() merges a multi-box shape into one enclosing box, so a partial block such as a
        // stair is tested as its full box.
        AABB vehicleAABB = vehicleShape.bounds();
        AABB worldAABB = worldShape.bounds();

        // Shape bounds are relative to the block's corner, so both boxes are offset by their block
        // coordinates into a common world frame before intersecting.
        AABB vehicleWorldAABB = vehicleAABB.move(
            vehicleBlockPos.getX(),
            vehicleBlockPos.getY(),
            vehicleBlockPos.getZ()
        );

        AABB worldWorldAABB = worldAABB.move(
            worldBlockPos.getX(),
            worldBlockPos.getY(),
            worldBlockPos.getZ()
        );

       return vehicleWorldAABB.intersects(worldWorldAABB);
    }

    public static float calculateCollisionSeverity(BlockState blockState) {
        float hardness = estimateBlockHardness(blockState);
        
        if (blockState.isAir()) {
            return 0.0f;
        }

        if (hardness < 0) {
            return 1.0f;
        }

        // The estimator's values map to severity like this: 0.5 (leaves) gives 0.0, 1.0 or 3.0
        // gives 0.33, 15.0 (iron) gives 0.66, and 30.0 or 50.0 gives 1.0.
        if (hardness <= SOFTNESS_THRESHOLD) {
            return 0.0f;
        } else if (hardness <= NORMAL_THRESHOLD) {
            return 0.33f;
        } else if (hardness <= HARD_THRESHOLD) {
            return 0.66f;
        } else {
            return 1.0f;
        }
    }

    public static boolean canBlockCauseCollisionDamage(BlockState blockState) {
        float hardness = estimateBlockHardness(blockState);

        if (blockState.isAir() || hardness < 0) {
            return false;
        }

        // The comparison is strict, so 0.5-hardness blocks (leaves, snow, wool) cause no damage,
        // while the 1.0 default does.
        return hardness > SOFTNESS_THRESHOLD;
    }

    public static String getHardnessCategory(BlockState blockState) {
        float hardness = estimateBlockHardness(blockState);

        if (hardness < 0) {
            return "INDESTRUCTIBLE";
        } else if (hardness == 0) {
            return "INSTANT";
        } else if (hardness <= SOFTNESS_THRESHOLD) {
            return "SOFT";
        } else if (hardness <= NORMAL_THRESHOLD) {
            return "NORMAL";
        } else if (hardness <= HARD_THRESHOLD) {
            return "HARD";
        } else {
            return "ULTRA_HARD";
        }
    }

    public static boolean shouldBlockBeDestroyed(float vehicleBlockHardness, float collisionForce) {
        // With force in 0..1 from calculateImpactForce, the equivalent hardness is at most 60. For
        // example, a force of 0.5 gives 30, which beats iron's 15 but not obsidian's 50.
        float equivalentHardness = collisionForce * 60.0f;
        return equivalentHardness > vehicleBlockHardness;
    }

    public static float getBlockHardness(BlockState blockState) {
        try {
            float hardness = estimateBlockHardness(blockState);
            // Negative values are clamped to 0. On any exception it logs and returns 1.0, the same
            // value as the unmatched-name default.
            return Math.max(0, hardness);
        } catch (Exception e) {
            LOGGER.warn("Error calculating block hardness for {}: {}", 
                blockState, e.getMessage());
            return 1.0f;
        }
    }

    // Rough hardness guess based on keywords in the block's display name
    private static float estimateBlockHardness(BlockState blockState) {
        if (blockState.isAir()) {
            return 0.0f;
        }

        Block block = blockState.getBlock();
        String blockName = block.getName().getString().toLowerCase();
        
        // The first matching keyword wins, so a name containing both "iron" and "stone" gets 15.0
        // because iron is checked before stone.
        if (blockName.contains("bedrock") || blockName.contains("obsidian")) {
            return 50.0f;
        }
        if (blockName.contains("diamond") || blockName.contains("end_stone")) {
            return 30.0f;
        }
        if (blockName.contains("iron") || blockName.contains("gold") || 
            blockName.contains("emerald")) {
            return 15.0f;
        }
        if (blockName.contains("stone") || blockName.contains("brick") || 
            blockName.contains("terracotta")) {
            return 3.0f;
        }
        if (blockName.contains("leaves") || blockName.contains("snow") || 
            blockName.contains("wool")) {
            return 0.5f;
        }
        
        // Names that match no keyword get 1.0, which falls in NORMAL, gives severity 0.33 and
        // counts as able to cause damage.
        return 1.0f;
    }

    public static float calculateImpactForce(double velocity) {
        double maxVelocity = 60.0;
        // Velocity is scaled against 60: a velocity of 30 gives 0.5, and a velocity of 90 is
        // capped at 1.0.
        double normalizedVelocity = Math.min(velocity / maxVelocity, 1.0);
        return (float) normalizedVelocity;
    }

    public static void debugLogCollision(BlockState vehicleBlock, BlockState worldBlock,
                                         float impactForce, boolean blockDestroyed) {
        // The force is formatted to two decimals, and the message is emitted only when debug
        // logging is enabled.
        LOGGER.debug(
            "🔴 COLLISION: Vehicle[{}] hit World[{}] | Impact Force: {} | Destroyed: {}",
            vehicleBlock.getBlock().getName().getString(),
            worldBlock.getBlock().getName().getString(),
            String.format("%.2f", impactForce),
            blockDestroyed
        );
    }
}
