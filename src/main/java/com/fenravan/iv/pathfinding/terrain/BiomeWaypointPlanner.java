package com.fenravan.iv.pathfinding.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans waypoints around fluid biomes using chunk-level classification data.
 * Uses ChunkTerrainCache to find passable routes around large water/lava bodies.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>Scan from entity toward target at chunk granularity</li>
 *   <li>When fluid biome encountered, determine perpendicular direction</li>
 *   <li>Scan left and right from fluid body for first passable chunk</li>
 *   <li>Generate waypoint at that chunk center, continue past fluid to target</li>
 * </ol>
 */
public final class BiomeWaypointPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(BiomeWaypointPlanner.class);

    /** Maximum number of chunks to scan in each direction */
    private static final int MAX_SCAN_CHUNKS = 20;

    /** Safety margin: one extra chunk past the fluid to ensure clearance */
    private static final int SAFETY_MARGIN_CHUNKS = 1;

    /** Maximum chunk lookups per plan */
    private static final int MAX_CHUNK_LOOKUPS = 50;

    private BiomeWaypointPlanner() {}

    /**
     * Plan waypoints to route around a fluid biome obstacle.
     *
     * @param level The server level (for biome access)
     * @param entityPos Entity's current position
     * @param targetPos Target position
     * @return List of waypoint BlockPos, or null if no fluid detected or no valid route
     */
    public static List<BlockPos> planAroundFluid(ServerLevel level, BlockPos entityPos, BlockPos targetPos) {
        ResourceKey<Level> dim = level.dimension();
        ChunkPos entityChunk = new ChunkPos(entityPos);
        ChunkPos targetChunk = new ChunkPos(targetPos);

        // Direction along the dominant axis of the entity-to-target vector (diagonal only when both offsets are equal)
        int deltaX = targetChunk.x - entityChunk.x;
        int deltaZ = targetChunk.z - entityChunk.z;
        int travelDx = Math.abs(deltaX) >= Math.abs(deltaZ) ? Integer.signum(deltaX) : 0;
        int travelDz = Math.abs(deltaZ) >= Math.abs(deltaX) ? Integer.signum(deltaZ) : 0;

        // Perpendicular directions for scanning around fluid
        int[] perpLeft = getPerpendicular(travelDx, travelDz, true);
        int[] perpRight = getPerpendicular(travelDx, travelDz, false);

        // Scan from entity toward target for fluid chunk
        ChunkPos fluidChunk = findFluidChunkInDirection(dim, entityChunk, travelDx, travelDz, 5);
        if (fluidChunk == null) {
            LOGGER.debug("BiomeWaypointPlanner: No fluid biome found in travel direction");
            return null;
        }

        // Scan left and right for passable chunk
        ChunkPos leftPassable = scanForPassableChunk(dim, fluidChunk, perpLeft[0], perpLeft[1], MAX_SCAN_CHUNKS);
        // Manhattan distance in chunks; MAX_VALUE marks a side with no passable chunk found so the
        // other side always wins the comparison.
        int leftDist = leftPassable != null
                ? Math.abs(leftPassable.x - fluidChunk.x) + Math.abs(leftPassable.z - fluidChunk.z) : Integer.MAX_VALUE;

        ChunkPos rightPassable = scanForPassableChunk(dim, fluidChunk, perpRight[0], perpRight[1], MAX_SCAN_CHUNKS);
        int rightDist = rightPassable != null
                ? Math.abs(rightPassable.x - fluidChunk.x) + Math.abs(rightPassable.z - fluidChunk.z) : Integer.MAX_VALUE;

        if (leftDist == Integer.MAX_VALUE && rightDist == Integer.MAX_VALUE) {
            LOGGER.debug("BiomeWaypointPlanner: No passable chunk found on either side");
            return null;
        }

        // Pick the closer side
        ChunkPos sideChunk = (leftDist <= rightDist) ? leftPassable : rightPassable;

        // Build waypoints: go around the fluid
        List<BlockPos> waypoints = new ArrayList<>();

        // Waypoint 1: Side of the fluid body
        BlockPos sideWaypoint = chunkCenterPos(sideChunk, level.getSeaLevel());
        waypoints.add(sideWaypoint);

        // Waypoint 2: Past the fluid body, continuing toward target
        ChunkPos behindFluid = scanPastFluid(dim, sideChunk, travelDx, travelDz, MAX_SCAN_CHUNKS);
        if (behindFluid != null) {
            waypoints.add(chunkCenterPos(behindFluid, level.getSeaLevel()));

            // Optional: waypoint towards target if behind-fluid isn't close to target
            ChunkPos backOnTrack = findChunkTowardsTarget(dim, behindFluid, targetChunk, MAX_SCAN_CHUNKS);
            // Skipped when no step toward the target was passable, because findChunkTowardsTarget
            // then returns its start chunk.
            if (backOnTrack != null && !backOnTrack.equals(behindFluid)) {
                waypoints.add(chunkCenterPos(backOnTrack, level.getSeaLevel()));
            }
        }

        // Final waypoint: the target itself
        waypoints.add(targetPos);

        LOGGER.debug("BiomeWaypointPlanner: Planned {} waypoints around fluid biome",
                waypoints.size());
        return waypoints;
    }

    /**
     * Scan from a fluid chunk in perpendicular direction until finding a passable chunk.
     * Returns a chunk with safety margin (one extra chunk past the edge of fluid).
     */
    private static ChunkPos scanForPassableChunk(
            ResourceKey<Level> dim, ChunkPos start, int dx, int dz, int maxSteps) {
        ChunkTerrainCache cache = ChunkTerrainCache.getInstance();

        for (int i = 1; i <= maxSteps; i++) {
            ChunkPos check = new ChunkPos(start.x + dx * i, start.z + dz * i);
            // Reads only cached classifications; an unanalysed chunk reports UNKNOWN, which counts
            // as passable.
            if (cache.isPassable(dim, check)) {
                // Add safety margin: one more chunk past the passable one
                ChunkPos safe = new ChunkPos(check.x + dx * SAFETY_MARGIN_CHUNKS,
                        check.z + dz * SAFETY_MARGIN_CHUNKS);
                // The returned chunk is one step beyond the first passable one and is not itself
                // checked for passability.
                return safe;
            }
        }
        return null;
    }

    /**
     * Scan past a fluid body in the travel direction.
     * Finds the first passable chunk after encountering fluid.
     */
    private static ChunkPos scanPastFluid(ResourceKey<Level> dim, ChunkPos start, int dx, int dz, int maxSteps) {
        ChunkTerrainCache cache = ChunkTerrainCache.getInstance();
        boolean wasInFluid = false;

        for (int i = 1; i <= maxSteps; i++) {
            ChunkPos check = new ChunkPos(start.x + dx * i, start.z + dz * i);
            boolean passable = cache.isPassable(dim, check);

            if (!passable) {
                wasInFluid = true;
            } else if (wasInFluid) {
                // We were in fluid and now found passable terrain
                return check;
            }

            // If we started at a passable chunk and walk progressively,
            // just return a few chunks ahead
            if (i > 3 && !wasInFluid && passable) {
                return check;
            }
        }
        return null;
    }

    /**
     * Find a chunk between 'from' and 'target' that is close to the target.
     */
    private static ChunkPos findChunkTowardsTarget(
            ResourceKey<Level> dim, ChunkPos from, ChunkPos target, int maxSteps) {
        ChunkTerrainCache cache = ChunkTerrainCache.getInstance();

        int dx = Integer.signum(target.x - from.x);
        int dz = Integer.signum(target.z - from.z);
        ChunkPos best = from;

        for (int i = 1; i <= maxSteps; i++) {
            ChunkPos check = new ChunkPos(from.x + dx * i, from.z + dz * i);
            // Stops at the first impassable chunk, so the result is the furthest reachable chunk
            // on the straight line, or from itself.
            if (!cache.isPassable(dim, check)) break;
            best = check;

            // Close enough to target — stop
            if (Math.abs(check.x - target.x) <= 2 && Math.abs(check.z - target.z) <= 2) {
                break;
            }
        }

        return best;
    }

    /**
     * Find the first fluid chunk in a given direction from start.
     */
    private static ChunkPos findFluidChunkInDirection(
            ResourceKey<Level> dim, ChunkPos start, int dx, int dz, int maxSteps) {
        ChunkTerrainCache cache = ChunkTerrainCache.getInstance();

        for (int i = 0; i <= maxSteps; i++) {
            ChunkPos check = new ChunkPos(start.x + dx * i, start.z + dz * i);
            if (!cache.isPassable(dim, check)) {
                return check;
            }
        }
        return null;
    }

    /**
     * Get perpendicular direction to (dx, dz).
     * Returns {leftDx, leftDz} or {rightDx, rightDz}.
     */
    private static int[] getPerpendicular(int dx, int dz, boolean left) {
        // For the most common axis-aligned travel (dx or dz is 0):
        if (Math.abs(dx) >= Math.abs(dz)) {
            // Mainly moving along X, scan perpendicular is Z
            return left ? new int[]{0, -1} : new int[]{0, 1};
        } else {
            // Mainly moving along Z, scan perpendicular is X
            return left ? new int[]{1, 0} : new int[]{-1, 0};
        }
    }

    /**
     * Convert a ChunkPos to a BlockPos at the chunk center and sea level.
     */
    private static BlockPos chunkCenterPos(ChunkPos chunk, int yLevel) {
        // Y is the sea level passed in, not the terrain height at that column.
        return new BlockPos(chunk.getMiddleBlockX(), yLevel, chunk.getMiddleBlockZ());
    }
}
