/*
 * Plans a chain of waypoints across open ground, each standing on the heightmap surface with sky
 * above it. planSurfaceAnchors walks the straight start-to-goal line in roughly 16-block steps and
 * snaps each sample with snapToSafeSurface. When the snap fails or the height jumps, it falls back
 * to the ring search in findBestNear. It keeps a waypoint only once isBoundedLoadedLeg accepts the
 * leg from the previous one. isSurfaceEndpoint gates the ends, and isStandable is the shared
 * feet-and-head test; positions in chunks not already loaded are turned down rather than read.
 */
package com.fenravan.iv.pathfinding.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Conservative surface-only grid anchors for long worker routes.
 */
public final class SurfaceAnchorPlanner
{
    /** Per-leg planning granularity for long surface routes. */
    private static final int ANCHOR_SPACING_BLOCKS = 16;

    /** Maximum horizontal length of one anchor leg. */
    private static final int MAX_ANCHOR_LEG_BLOCKS = 32;

    /** Upper bound on anchors planned per call. */
    private static final int MAX_ANCHORS_PER_PLAN = 64;

    /**
     * Largest height change between consecutive anchors accepted without a local retry, and the
     * score at which findBestNear stops widening its rings.
     */
    private static final int MAX_SAFE_Y_DELTA = 4;
    /**
     * Number of square rings findBestNear walks; ring r holds 8r columns, so at most 288 are
     * snapped.
     */
    private static final int LOCAL_SEARCH_RADIUS = 8;

    private SurfaceAnchorPlanner()
    {
    }

    public static boolean isSurfaceTravel(ServerLevel level, BlockPos start, BlockPos goal)
    {
        return isSurfaceEndpoint(level, start) && isSurfaceEndpoint(level, goal);
    }

    private static boolean isSurfaceEndpoint(ServerLevel level, BlockPos pos)
    {
        if (pos == null || !isChunkLoaded(level, pos))
        {
            return false;
        }

        if (level.isOutsideBuildHeight(pos))
        {
            return false;
        }

        // The position must sit within one block of its column's MOTION_BLOCKING_NO_LEAVES
        // surface, so a roof or overhang above it makes it fail here.
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos);
        if (Math.abs(surface.getY() - pos.getY()) > 1)
        {
            return false;
        }

        // A ladder or trapdoor in the block below, at or above the position disqualifies it.
        for (int dy = -1; dy <= 1; dy++)
        {
            BlockPos check = pos.offset(0, dy, 0);
            if (level.isOutsideBuildHeight(check))
            {
                return false;
            }

            BlockState state = level.getBlockState(check);
            if (state.getBlock() instanceof LadderBlock || state.getBlock() instanceof TrapDoorBlock)
            {
                return false;
            }
        }

        return isStandable(level, pos);
    }

    /**
     * Returns surface anchors toward the goal, ending with the goal itself when the
     * whole route could be planned through loaded chunks. The start is excluded.
     *
     * Null means "do not force surface grid planning" so A* can handle complex shelters/caves.
     */
    public static List<BlockPos> planSurfaceAnchors(ServerLevel level, BlockPos start, BlockPos goal)
    {
        if (start == null || goal == null)
        {
            return null;
        }
        if (!isSurfaceEndpoint(level, start))
        {
            return null;
        }
        // An unloaded goal is still allowed because it cannot be inspected; it simply never gets
        // appended as the final anchor unless its chunk is loaded by the end.
        if (isChunkLoaded(level, goal) && !isSurfaceEndpoint(level, goal))
        {
            return null;
        }

        double dx = goal.getX() - (double) start.getX();
        double dz = goal.getZ() - (double) start.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Routes shorter than 24 blocks (1.5 spacings) get no anchors.
        if (dist < ANCHOR_SPACING_BLOCKS * 1.5)
        {
            return null;
        }

        // Plan only a bounded prefix of very long routes.
        int totalSteps = Math.max(2, (int) Math.ceil(dist / ANCHOR_SPACING_BLOCKS));
        // Example: a 100-block route gives totalSteps = ceil(100/16) = 7 and samples at t = 1/7 to
        // 6/7, about every 14.3 blocks; a 2000-block route has 125 steps, is cut to 65 (64
        // samples) and is flagged incomplete, so the goal is not appended.
        int planningSteps = Math.min(totalSteps, MAX_ANCHORS_PER_PLAN + 1);
        List<BlockPos> anchors = new ArrayList<>(Math.min(totalSteps, MAX_ANCHORS_PER_PLAN) + 1);
        // Snapping the start makes the first height comparison use its surface Y; if that fails
        // the raw start is kept.
        BlockPos prev = snapToSafeSurface(level, start, start.getY());
        if (prev == null)
        {
            prev = start;
        }
        boolean routeIncomplete = planningSteps < totalSteps;

        for (int i = 1; i < planningSteps; i++)
        {
            // t divides by totalSteps, not planningSteps, so a truncated route keeps its spacing
            // and just stops early.
            double t = i / (double) totalSteps;
            int sx = (int) Math.round(start.getX() + dx * t);
            int sz = (int) Math.round(start.getZ() + dz * t);

            BlockPos sampleXZ = new BlockPos(sx, 0, sz);
            if (!isChunkLoaded(level, sampleXZ))
            {
                routeIncomplete = true;
                break;
            }
            BlockPos snapped = snapToSafeSurface(level, sampleXZ, prev.getY());
            if (snapped == null)
            {
                snapped = findBestNear(level, sampleXZ, prev.getY());
                if (snapped == null)
                {
                    routeIncomplete = true;
                    break;
                }
            }

            // If the jump is too big, try locally again
            if (Math.abs(snapped.getY() - prev.getY()) > MAX_SAFE_Y_DELTA)
            {
                // The ring search prefers the column whose surface is nearest the previous
                // anchor's Y; its result replaces the snap even if it still exceeds the limit, and
                // the snap stays only when nothing nearby is standable.
                BlockPos better = findBestNear(level, sampleXZ, prev.getY());
                if (better != null)
                {
                    snapped = better;
                }
            }
            // Samples within 6 blocks (16 × 0.375, measured in 3D) of the previous anchor add
            // nothing and are skipped without ending the route.
            if (prev.closerThan(snapped, ANCHOR_SPACING_BLOCKS * 0.375))
            {
                continue;
            }
            // A failed leg ends planning; anchors gathered so far are still returned, but the goal
            // is not appended.
            if (!isBoundedLoadedLeg(level, prev, snapped))
            {
                routeIncomplete = true;
                break;
            }

            anchors.add(snapped);
            prev = snapped;
        }

        if (!routeIncomplete && isChunkLoaded(level, goal) && isBoundedLoadedLeg(level, prev, goal))
        {
            anchors.add(goal);
        }
        return anchors.isEmpty() ? null : anchors;
    }

    /**
     * Rejects legs longer than 32 blocks on either horizontal axis, then steps one block at a time
     * and checks each chunk the line enters. Example: x 0 to 20 at fixed z does two lookups,
     * chunks 0 and 1, because a chunk is looked up only when it differs from the previous
     * sample's.
     */
    private static boolean isBoundedLoadedLeg(ServerLevel level, BlockPos from, BlockPos to)
    {
        long dx = (long) to.getX() - from.getX();
        long dz = (long) to.getZ() - from.getZ();
        long distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance > MAX_ANCHOR_LEG_BLOCKS)
        {
            return false;
        }
        int samples = Math.max(1, (int) distance);
        int previousChunkX = Integer.MIN_VALUE;
        int previousChunkZ = Integer.MIN_VALUE;
        for (int i = 0; i <= samples; i++)
        {
            double t = i / (double) samples;
            int chunkX = (int) Math.round(from.getX() + dx * t) >> 4;
            int chunkZ = (int) Math.round(from.getZ() + dz * t) >> 4;
            if (chunkX != previousChunkX || chunkZ != previousChunkZ)
            {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
                {
                    return false;
                }
                previousChunkX = chunkX;
                previousChunkZ = chunkZ;
            }
        }
        return true;
    }

    /**
     * Walks square rings of growing radius around the column, skipping the centre, for the snapped
     * surface whose Y is nearest preferredY. It returns once a finished ring holds a result within
     * MAX_SAFE_Y_DELTA, else the best of all rings, or null if none snapped; ties keep the first
     * found.
     */
    private static BlockPos findBestNear(ServerLevel level, BlockPos centerXZ, int preferredY)
    {
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;

        int cx = centerXZ.getX();
        int cz = centerXZ.getZ();

        // Search a small ring to avoid expensive scans
        for (int r = 1; r <= LOCAL_SEARCH_RADIUS; r++)
        {
            for (int dx = -r; dx <= r; dx++)
            {
                BlockPos p1 = snapToSafeSurface(level, new BlockPos(cx + dx, 0, cz + r), preferredY);
                BlockPos p2 = snapToSafeSurface(level, new BlockPos(cx + dx, 0, cz - r), preferredY);
                int s1 = score(p1, preferredY);
                if (s1 < bestScore)
                {
                    bestScore = s1;
                    best = p1;
                }
                int s2 = score(p2, preferredY);
                if (s2 < bestScore)
                {
                    bestScore = s2;
                    best = p2;
                }
            }
            for (int dz = -r + 1; dz <= r - 1; dz++)
            {
                BlockPos p1 = snapToSafeSurface(level, new BlockPos(cx + r, 0, cz + dz), preferredY);
                BlockPos p2 = snapToSafeSurface(level, new BlockPos(cx - r, 0, cz + dz), preferredY);
                int s1 = score(p1, preferredY);
                if (s1 < bestScore)
                {
                    bestScore = s1;
                    best = p1;
                }
                int s2 = score(p2, preferredY);
                if (s2 < bestScore)
                {
                    bestScore = s2;
                    best = p2;
                }
            }

            if (best != null && bestScore <= MAX_SAFE_Y_DELTA)
            {
                return best;
            }
        }

        return best; // may be null
    }

    private static int score(BlockPos pos, int preferredY)
    {
        if (pos == null)
        {
            return Integer.MAX_VALUE;
        }
        return Math.abs(pos.getY() - preferredY);
    }

    /**
     * Returns the column's heightmap surface if a worker can stand there with open sky above its
     * head, else null; the Y of xz is ignored.
     */
    private static BlockPos snapToSafeSurface(ServerLevel level, BlockPos xz, int preferredY)
    {
        if (!isChunkLoaded(level, xz))
        {
            return null;
        }

        BlockPos surface = level.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            xz
        );
        if (surface == null)
        {
            return null;
        }

        BlockPos feet = surface;

        if (!isStandable(level, feet))
        {
            return null;
        }
        if (!level.canSeeSky(feet.above()))
        {
            return null;
        }

        return feet;
    }

    /**
     * getChunkNow reports only chunks already loaded, so this check never loads one.
     */
    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos)
    {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Feet and head blocks must hold no fluid and no collision shape, and the floor must pass
     * isSolidRender; the build-height check keeps the below and above reads inside the world.
     */
    private static boolean isStandable(ServerLevel level, BlockPos feet)
    {
        if (level.isOutsideBuildHeight(feet.below()) || level.isOutsideBuildHeight(feet.above()))
        {
            return false;
        }
        if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty())
        {
            return false;
        }

        if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty())
        {
            return false;
        }
        if (!level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty())
        {
            return false;
        }

        BlockPos below = feet.below();
        return level.getBlockState(below).isSolidRender(level, below);
    }
}
