package com.fenravan.iv.world.refugee;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safely spawns refugee entities in the world.
 *
 * Handles:
 * - Finding safe spawn locations (solid ground, not lava or water, two blocks of air above)
 * - Entity setup (visible custom name, refugee tag)
 * - Logging for debugging
 */
public class RefugeeSpawner {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeSpawner.class);

    /** Radius (in blocks) around the origin to spawn refugees */
    private static final int SEARCH_RADIUS = 32;

    /** Maximum drop (in blocks) below the origin for the preferred ground search */
    private static final int MAX_HEIGHT_DIFF = 5;

    /** Number of random positions to try before giving up */
    private static final int SPAWN_ATTEMPTS = 10;

    /**
     * Spawns a refugee entity near the given position.
     *
     * @param level Server world level
     * @param entityType The entity type to spawn
     * @param spawnOrigin Origin position
     * @param entityName Display name for the refugee
     * @return Optional containing the spawned entity, or empty if spawn failed
     */
    public static Optional<Mob> spawnRefugee(
        ServerLevel level,
        EntityType<? extends Mob> entityType,
        Vec3 spawnOrigin,
        String entityName
    ) {
        // Try multiple times to find a safe spawn location
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            // Pick a random location within search radius
            double offsetX = (Math.random() - 0.5) * (SEARCH_RADIUS * 2);
            double offsetZ = (Math.random() - 0.5) * (SEARCH_RADIUS * 2);

            // The origin Y is kept as is; the vertical search starts here and only goes downward.
            BlockPos testPos = BlockPos.containing(
                spawnOrigin.x + offsetX,
                spawnOrigin.y,
                spawnOrigin.z + offsetZ
            );

            // Check if location is safe
            Optional<BlockPos> safePos = findSafeSpawnPosition(level, testPos);

            if (safePos.isPresent()) {
                try {
                    // Create entity
                    Mob entity = (Mob) entityType.create(level);
                    if (entity == null) {
                        continue; // Try again at a different location
                    }

                    // Set position
                    BlockPos pos = safePos.get();
                    // Centers the mob on the block and places its feet on top of the ground block.
                    entity.moveTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 0, 0);

                    // Set custom name
                    entity.setCustomName(Component.literal(entityName));
                    entity.setCustomNameVisible(true);

                    // Tag the entity as a refugee
                    entity.getPersistentData().putBoolean("IsRefugee", true);

                    // Add to world
                    level.addFreshEntityWithPassengers(entity);

                    LOGGER.info("✓ Spawned refugee {} at {}", entityName, pos);
                    return Optional.of(entity);

                } catch (Exception e) {
                    LOGGER.warn("✗ Failed to spawn refugee entity: {}", e.getMessage());
                }
            }
        }

        LOGGER.warn("✗ Could not find safe spawn location for refugee {} after {} attempts",
            entityName, SPAWN_ATTEMPTS);
        return Optional.empty();
    }

    /**
     * Finds a safe spawn position near the given location.
     * Checks for:
     * - Solid ground below
     * - Air space for body
     * - Not in lava/water
     *
     * @param level World level
     * @param center Center position to search around
     * @return Optional containing safe position, or empty if none found
     */
    private static Optional<BlockPos> findSafeSpawnPosition(ServerLevel level, BlockPos center) {
        int centerY = center.getY();

        // Check positions from top to bottom (prefer higher ground)
        for (int y = centerY; y >= centerY - MAX_HEIGHT_DIFF; y--) {
            BlockPos groundPos = new BlockPos(center.getX(), y, center.getZ());
            BlockPos abovePos = groundPos.above();

            // Check if ground is solid
            if (!isGroundBlock(level, groundPos)) {
                continue;
            }

            // Check if space above is empty
            if (!level.isEmptyBlock(abovePos) || !level.isEmptyBlock(abovePos.above())) {
                continue;
            }

            // Safe spawn position found
            return Optional.of(groundPos);
        }

        // Nothing in the preferred range; search further down to 20 blocks below the center
        for (int y = centerY - MAX_HEIGHT_DIFF - 1; y >= centerY - 20; y--) {
            BlockPos groundPos = new BlockPos(center.getX(), y, center.getZ());
            BlockPos abovePos = groundPos.above();

            if (isGroundBlock(level, groundPos) &&
                level.isEmptyBlock(abovePos) &&
                level.isEmptyBlock(abovePos.above())) {
                return Optional.of(groundPos);
            }
        }

        return Optional.empty();
    }

    /**
     * Checks if a block is solid ground suitable for spawning.
     *
     * @param level World level
     * @param pos Position to check
     * @return true if block is safe ground, false otherwise
     */
    private static boolean isGroundBlock(ServerLevel level, BlockPos pos) {
        BlockState blockState = level.getBlockState(pos);

        // Must be solid
        if (!blockState.isSolid()) {
            return false;
        }

        // Not lava
        if (blockState.is(Blocks.LAVA)) {
            return false;
        }

        // Not water
        if (blockState.is(Blocks.WATER)) {
            return false;
        }

        return true;
    }
}
