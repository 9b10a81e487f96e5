/*
 * Picks a nearby block a mob can stand on as a detour when its current path needs one, and can
 * redirect the mob's navigation there. reroute takes the target of the active path, asks find for
 * the best waypoint around the mob, and then either heads for that block's centre or asks the
 * navigation to recompute the path. find scores candidates in a box around the mob, and the
 * private helpers decide whether a cell can be stood in, holds a door, and is reachable in a
 * straight line.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

public final class AlternativeWaypointFinder {
    /**
     * The search box spans 17 × 7 × 17 = 2023 positions around the mob, its own included.
     */
    private static final int HORIZONTAL_RADIUS = 8;
    private static final int VERTICAL_RADIUS = 3;

    private AlternativeWaypointFinder() {
    }

    public static void reroute(PathfinderMob mob, double speed) {
        if (mob == null) {
            return;
        }

        PathNavigation navigation = mob.getNavigation();
        Path path = navigation.getPath();
        if (path == null || path.getTarget() == null) {
            return;
        }

        BlockPos alternative = find(mob, path.getTarget());
        if (alternative != null) {
            // Adding 0.5 aims at the centre of the chosen block rather than its corner.
            navigation.moveTo(alternative.getX() + 0.5D, alternative.getY() + 0.5D, alternative.getZ() + 0.5D, speed);
        } else {
            navigation.recomputePath();
        }
    }

    @Nullable
    public static BlockPos find(PathfinderMob mob, BlockPos target) {
        if (mob == null || target == null) {
            return null;
        }

        Level level = mob.level();
        BlockPos current = mob.blockPosition();
        if (!level.isLoaded(current)) {
            return null;
        }

        double bestScore = Double.MAX_VALUE;
        BlockPos best = null;

        for (int dx = -HORIZONTAL_RADIUS; dx <= HORIZONTAL_RADIUS; dx++) {
            for (int dy = -VERTICAL_RADIUS; dy <= VERTICAL_RADIUS; dy++) {
                for (int dz = -HORIZONTAL_RADIUS; dz <= HORIZONTAL_RADIUS; dz++) {
                    BlockPos candidate = current.offset(dx, dy, dz);
                    if (candidate.equals(current) || !isValidWaypoint(level, candidate)) {
                        continue;
                    }

                    double distanceFromCurrent = candidate.distSqr(current);
                    // A squared distance below 4 means closer than two blocks: offset (1,1,1)
                    // gives 3 and is skipped, while (2,0,0) gives 4 and is kept.
                    if (distanceFromCurrent < 4.0D) {
                        continue;
                    }

                    // Lower is better, with closeness to the target dominating and a small pull
                    // toward nearby cells; a cell 4 blocks from the mob and 6 from the target
                    // scores 36 + 16 × 0.3 = 40.8, or 20.8 if it holds a door.
                    double score = candidate.distSqr(target) + distanceFromCurrent * 0.3D;
                    if (isDoorPosition(level, candidate)) {
                        score -= 20.0D;
                    }

                    // The ray check runs only for candidates that would beat the current best,
                    // which keeps the costlier test off most cells; the strict comparison keeps
                    // the first-found cell on ties.
                    if (score < bestScore && hasLineOfSight(level, current, candidate)) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }

        return best;
    }

    private static boolean isValidWaypoint(Level level, BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) {
            return false;
        }

        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState below = level.getBlockState(pos.below());
        // A cell is standable on a block with a sturdy top face or on a ladder, and both it and
        // the cell above must be passable.
        boolean standable = below.isFaceSturdy(level, pos.below(), Direction.UP)
                || below.getBlock() instanceof LadderBlock;

        return standable && isPassable(level, pos, feet) && isPassable(level, pos.above(), head);
    }

    private static boolean isDoorPosition(Level level, BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) {
            return false;
        }
        return isDoor(level.getBlockState(pos)) || isDoor(level.getBlockState(pos.above()));
    }

    private static boolean isPassable(Level level, BlockPos pos, BlockState state) {
        return state.isAir()
                || DoorTraversalPolicy.isPassableDoorCell(level, pos, state)
                || state.canBeReplaced();
    }

    private static boolean isDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof AbstractSwingDoorBlock
                || state.getBlock() instanceof FenceGateBlock;
    }

    /**
     * Steps along the longest axis in whole blocks and tests only cells strictly between the
     * endpoints. Integer division truncates, so from (0,0,0) to (3,1,0) it checks (1,0,0) and
     * (2,0,0). Any unloaded cell, or a blocked cell or blocked cell above, fails the ray.
     */
    private static boolean hasLineOfSight(Level level, BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
        if (steps == 0) {
            return true;
        }

        for (int i = 1; i < steps; i++) {
            BlockPos check = new BlockPos(
                    from.getX() + (dx * i / steps),
                    from.getY() + (dy * i / steps),
                    from.getZ() + (dz * i / steps));
            if (!level.isLoaded(check)) {
                return false;
            }
            if (!isPassable(level, check, level.getBlockState(check))
                    || !isPassable(level, check.above(), level.getBlockState(check.above()))) {
                return false;
            }
        }
        return true;
    }
}
