package com.fenravan.iv.world.vehicle.damage;

import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.collision.BlockCollisionHelper;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System for handling vehicle damage when blocks collide with the world.
 * Removes blocks from vehicles when collisions exceed their hardness threshold.
 */
public class VehicleDamageSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleDamageSystem.class);

    // Base vehicle health in terms of blocks (each block = 10 health points)
    private static final float HEALTH_PER_BLOCK = 10.0f;

    /**
     * Handles collisions between vehicle blocks and world blocks.
     * If the collision impact is high enough, the vehicle block will be removed.
     *
     * @param vehicle The vehicle that was collided with
     * @param vehicleBlockPos The position of the vehicle block that collided
     * @param vehicleBlockState The state of the vehicle block
     * @param collidedWorldBlock The world block that was hit
     * @param vehicleVelocity The velocity of the vehicle at collision time
     * @param level The level where the collision occurred
     */
    public static void handleCollisionDamage(
        VehicleObjectServer vehicle,
        BlockPos vehicleBlockPos,
        BlockState vehicleBlockState,
        BlockState collidedWorldBlock,
        Vec3 vehicleVelocity,
        Level level
    ) {
        VehicleData data = vehicle.getData();
        if (data == null || !data.isLoaded()) {
            return;
        }

        // Calculate collision severity based on the world block
        float collisionSeverity = BlockCollisionHelper.calculateCollisionSeverity(collidedWorldBlock);

        // Only an exact zero severity short-circuits; any positive value goes on to the force and
        // hardness checks.
        if (collisionSeverity == 0.0f) {
            // Air or passable block - no damage
            return;
        }

        // Calculate impact force from velocity
        double velocity = vehicleVelocity.length();
        float impactForce = BlockCollisionHelper.calculateImpactForce(velocity);

        // Apply collision severity multiplier
        float damageForce = impactForce * collisionSeverity;

        // Get the hardness of the vehicle block
        float vehicleBlockHardness = BlockCollisionHelper.getBlockHardness(vehicleBlockState);

        // Check if block should be destroyed
        boolean blockDestroyed = BlockCollisionHelper.shouldBlockBeDestroyed(vehicleBlockHardness, damageForce);

        BlockCollisionHelper.debugLogCollision(
            vehicleBlockState,
            collidedWorldBlock,
            damageForce,
            blockDestroyed
        );

        if (blockDestroyed) {
            removeBlockFromVehicle(vehicle, vehicleBlockPos, level);

            // Check for chain destruction if impact is severe enough
            if (damageForce > 0.8f) {
                destroyAdjacentBlocks(vehicle, vehicleBlockPos, level, damageForce);
            }
        }
    }

    /**
     * Removes a block from the vehicle chunk, syncs to clients, and drops items.
     */
    private static void removeBlockFromVehicle(VehicleObjectServer vehicle, BlockPos blockPos, Level level) {
        VehicleData data = vehicle.getData();
        VehicleChunkManager chunkManager = data.getChunkManager();

        if (chunkManager == null) {
            LOGGER.warn("ChunkManager is null, cannot remove block at {}", blockPos);
            return;
        }

        // Removing an absent position is a no-op, which keeps repeated or overlapping chain hits
        // from dropping items twice.
        if (!chunkManager.containsBlock(blockPos)) {
            return;
        }

        // Get block state before removing for item drop
        var allStates = chunkManager.getAllBlockStates();
        // Read before removal because the state is gone afterwards and is needed for the log name
        // and item drop.
        BlockState blockState = allStates.getOrDefault(blockPos, Blocks.AIR.defaultBlockState());

        LOGGER.info("\ud83d\udca5 Vehicle Block Destroyed: {} at {}", blockState.getBlock().getName().getString(), blockPos);

        // Remove the block
        chunkManager.removeBlock(blockPos);

        // Drop block items
        dropBlockItems(blockState, blockPos, level);

        // Sync changes to clients
        try {
            // On a non-server level the block is still removed and dropped, but no sync is sent.
            if (level instanceof ServerLevel serverLevel) {
                try {
                    // Create sync packet
                    var syncPacket = new VehicleSyncS2C(
                        data.getId(),
                        vehicle.getWorldPosition(),
                        vehicle.getRotation(),
                        vehicle.getVelocity(),
                        new Vector3d(0, 0, 0)
                    );

                    // Send to all players in the server
                    var playerList = serverLevel.getServer().getPlayerList().getPlayers();
                    for (var player : playerList) {
                        PacketDistributor.sendToPlayer(player, syncPacket);
                    }

                    LOGGER.debug("\u2705 Vehicle structure synced to {} clients after damage", playerList.size());
                } catch (Exception syncException) {
                    LOGGER.debug("Sync packet unavailable, damage tracked server-side: {}", syncException.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error during damage sync: {}", e.getMessage());
        }
    }

    /**
     * Destroys adjacent blocks when a strong impact occurs.
     * Creates a chain reaction effect for high-force collisions.
     */
    private static void destroyAdjacentBlocks(VehicleObjectServer vehicle, BlockPos centerPos, Level level, float damageForce) {
        VehicleData data = vehicle.getData();
        VehicleChunkManager chunkManager = data.getChunkManager();

        if (chunkManager == null) {
            return;
        }

        // Destroy blocks in a radius based on damage force
        int radius = Math.max(1, (int) (damageForce * 2.0f));

        LOGGER.info("\ud83d\udca5 EXPLOSION DAMAGE: {} adjacent blocks around {} (radius={})",
            radius * 6, centerPos, radius);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue; // Skip center
                    }

                    BlockPos adjacentPos = centerPos.offset(dx, dy, dz);
                    if (chunkManager.containsBlock(adjacentPos)) {
                        // The full state map is refetched for every candidate, so its cost repeats
                        // across the whole cube.
                        var allStates = chunkManager.getAllBlockStates();
                        BlockState adjacentBlock = allStates.get(adjacentPos);

                        if (adjacentBlock != null && !adjacentBlock.isAir()) {
                            float hardness = BlockCollisionHelper.getBlockHardness(adjacentBlock);
                            // Chance falls by 0.01 per hardness point from 0.5, reaching zero at
                            // hardness 50; a hardness-2 block has a 0.48 chance.
                            float destroyChance = Math.max(0.0f, 0.5f - (hardness / 100.0f));

                            if (Math.random() < destroyChance) {
                                // Removals are not recursive here: neighbours never trigger
                                // further chain destruction.
                                removeBlockFromVehicle(vehicle, adjacentPos, level);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the health of a vehicle in health points.
     * Based on the number of blocks remaining.
     *
     * @param vehicle The vehicle to check
     * @return Health points (10 per block)
     */
    public static float calculateVehicleHealth(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        // Health assumes a fixed 10 points per block regardless of block type, so 100 blocks give
        // 1000.
        int blockCount = data.getBlockCount();

        // Each block represents 10 health points
        // So a 100-block vehicle has 1000 health
        return blockCount * HEALTH_PER_BLOCK;
    }

    /**
     * Gets the current structural integrity of a vehicle.
     * Based on the current block count relative to the total.
     *
     * @param vehicle The vehicle to check
     * @return Integrity as a ratio (0.0 to 1.0, where 1.0 = 100% intact)
     */
    public static float calculateStructuralIntegrity(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        int currentBlocks = data.getBlockCount();

        // Get chunk manager for total blocks
        int totalBlocks = 0;
        try {
            var chunkManager = data.getChunkManager();
            if (chunkManager != null) {
                totalBlocks = chunkManager.getTotalBlocks();
            }

            // If totalBlocks is 0 or not tracked, use current block count
            // (assumes no blocks have been destroyed yet, so current = original)
            if (totalBlocks == 0) {
                totalBlocks = currentBlocks;
                if (currentBlocks > 0) {
                    LOGGER.debug("\u26a0\ufe0f Using current block count as fallback for structural integrity calculation");
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error retrieving total blocks for structural integrity: {}", e.getMessage());
            totalBlocks = currentBlocks; // Fallback to current count
        }

        // If vehicle has no blocks at all (destroyed), integrity is 0%
        if (totalBlocks == 0) {
            // Guards the division when both counts are zero, reporting a destroyed vehicle as 0
            // integrity instead of NaN.
            return 0.0f;
        }

        // Calculate integrity as ratio of current to total blocks
        float integrity = (float) currentBlocks / totalBlocks;

        // Each call logs at these thresholds, so frequent polling of a damaged vehicle repeats the
        // warning.
        if (integrity < 0.25f) {
            LOGGER.warn("\ud83d\udea8 Vehicle {} has critical structural damage: {}%", data.getName(),
                String.format("%.1f", integrity * 100.0f));
        } else if (integrity < 0.5f) {
            LOGGER.info("\u26a0\ufe0f Vehicle {} has moderate damage: {}%", data.getName(),
                String.format("%.1f", integrity * 100.0f));
        }

        return integrity;
    }

    /**
     * Checks if a vehicle has been destroyed (all blocks removed).
     *
     * @param vehicle The vehicle to check
     * @return True if the vehicle should be considered destroyed
     */
    public static boolean isVehicleDestroyed(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        return data.getBlockCount() == 0;
    }

    /**
     * Drops items from destroyed vehicle blocks.
     * Converts vehicle block items to world items.
     */
    private static void dropBlockItems(BlockState blockState, BlockPos pos, Level level) {
        Block block = blockState.getBlock();

        // Only these block types drop items
        if (block == Blocks.OAK_PLANKS || block == Blocks.OAK_LOG || block == Blocks.STONE) {
            ItemStack drop = new ItemStack(block.asItem());

            try {
                // Create random drop position around the block
                double dropX = pos.getX() + 0.5 + (Math.random() - 0.5) * 0.3;
                double dropY = pos.getY() + 0.5;
                double dropZ = pos.getZ() + 0.5 + (Math.random() - 0.5) * 0.3;

                // Create item entity and spawn it
                ItemEntity itemEntity = new ItemEntity(level, dropX, dropY, dropZ, drop);
                // A small upward push lifts the item clear of the spot where the block was.
                itemEntity.setDeltaMovement(0.0, 0.1, 0.0);
                level.addFreshEntity(itemEntity);

                LOGGER.debug("\ud83c\udf81 Block item dropped: {} at position ({}, {}, {})",
                    block.getName().getString(), pos.getX(), pos.getY(), pos.getZ());
            } catch (Exception e) {
                LOGGER.warn("Failed to drop item for block {}: {}", block.getName().getString(), e.getMessage());
            }
        }
    }

    /**
     * Reports current vehicle status.
     *
     * @param vehicle The vehicle to report on
     */
    public static void logVehicleStatus(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        float health = calculateVehicleHealth(vehicle);
        float integrity = calculateStructuralIntegrity(vehicle);
        int blockCount = data.getBlockCount();

        LOGGER.info("\ud83d\ude97 VEHICLE STATUS: {} | Blocks: {} | Health: {} | Integrity: {}",
            data.getName(), blockCount, String.format("%.1f", health),
            String.format("%.1f%%", integrity * 100.0f));
    }
}
