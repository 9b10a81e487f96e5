package com.fenravan.iv.pathfinding.terrain;

import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/**
 * Handles fluid obstacles (water/lava) encountered during worker pathfinding.
 */
public final class FluidObstacleHandler
{
    /**
     * Also the fallback scan width when the caller passes a non-positive maxWidth, and a cap on
     * flood-fill visits in measureFluidSize.
     */
    private static final int MAX_SCAN_BLOCKS = 60;      // Max blocks to scan for width
    /**
     * Strictly below this width counts as narrow enough to walk through, so a width of exactly 5
     * is not a bypass.
     */
    private static final int BYPASS_MAX_WIDTH = 5;      // <5 blocks = bypass
    /**
     * Inclusive upper bound for bridging; with the bypass bound this gives bridge widths 5 to 15.
     */
    private static final int BRIDGE_MAX_WIDTH = 15;     // 5-15 blocks = bridge (if have blocks)
    /**
     * Only a fluid edge within this many blocks toward the target is found; farther fluid makes
     * analyzeFluid return null.
     */
    private static final int MAX_DIRECTIONAL_SCAN = 30; // Max blocks to scan in direction from entity

    private FluidObstacleHandler() {}

    public enum FluidAction
    {
        /** Fluid < 5 blocks wide — path through */
        BYPASS,
        /** Fluid 5-15 blocks, worker has blocks — auto-bridge */
        BRIDGE,
        /** Fluid > 15 blocks, or lava — reroute path */
        REROUTE
    }

    /**
     * Immutable result of analyzeFluid; width and sourceCount come from separate scans and are
     * bounded by their own limits.
     */
    public static class FluidAnalysis
    {
        public final boolean isWater;
        public final boolean isLava;
        public final int width;           // Approximate width in blocks
        /**
         * Counts only source blocks reached by a horizontal flood fill, so flowing fluid adds
         * nothing here.
         */
        public final int sourceCount;     // Number of source blocks
        public final BlockPos fluidStart; // Known fluid position
        public final Direction fluidDirection; // Direction toward fluid

        public FluidAnalysis(boolean isWater, boolean isLava, int width,
                            int sourceCount, BlockPos fluidStart, Direction fluidDirection)
        {
            this.isWater = isWater;
            this.isLava = isLava;
            this.width = width;
            this.sourceCount = sourceCount;
            this.fluidStart = fluidStart;
            this.fluidDirection = fluidDirection;
        }
    }

    /**
     * Analyze fluid obstacle between current entity position and target.
     * Scans in the direction toward the target to find fluid.
     *
     * @param level The level
     * @param entityPos Current entity block position
     * @param targetPos The target position the worker is trying to reach
     * @param maxWidth Maximum width to scan for the fluid body
     * @return Analysis of the fluid obstacle, or null if no fluid nearby
     */
    public static FluidAnalysis analyzeFluid(Level level, BlockPos entityPos, BlockPos targetPos, int maxWidth)
    {
        // An unloaded entity position or any null argument means "no obstacle"; callers must
        // handle null.
        if (level == null || entityPos == null || targetPos == null || !level.isLoaded(entityPos))
        {
            return null;
        }

        // Limit scan width
        if (maxWidth <= 0)
        {
            maxWidth = MAX_SCAN_BLOCKS;
        }

        // Find direction toward target
        Direction primaryDir = getDirectionTowards(entityPos, targetPos);

        // Scan in that direction to find where fluid is
        BlockPos fluidStart = null;
        boolean isWater = false;
        boolean isLava = false;

        BlockPos scanPos = entityPos;
        // Steps one block per iteration, starting one block past the entity, so fluid at the
        // entity's own position is never reported.
        for (int i = 0; i < MAX_DIRECTIONAL_SCAN; i++)
        {
            scanPos = scanPos.relative(primaryDir);

            // Check this position and 1 level up/down for fluid
            BlockPos checkPos = findFluidAtOrNear(level, scanPos);

            if (checkPos != null)
            {
                // The fluid state is read at the matched position, which may be one block above or
                // below the scan line.
                FluidState fluid = level.getFluidState(checkPos);
                fluidStart = checkPos;
                isWater = fluid.is(FluidTags.WATER);
                isLava = fluid.is(FluidTags.LAVA);
                break;
            }
        }

        if (fluidStart == null)
        {
            // No fluid found in that direction
            return null;
        }

        // Measure width along the direction toward the target
        int width = measureWidthInDirection(level, fluidStart, primaryDir, maxWidth);

        // Flood-fill visits are capped by the smaller of the caller width and 60, e.g. maxWidth 15
        // visits at most 15 positions, so sourceCount understates large bodies.
        int sourceCount = measureFluidSize(level, fluidStart, Math.min(maxWidth, MAX_SCAN_BLOCKS));

        return new FluidAnalysis(isWater, isLava, width, sourceCount, fluidStart, primaryDir);
    }

    /**
     * Decide what action to take based on fluid analysis.
     * Considers available inventory for bridging decisions.
     */
    public static FluidAction decideAction(FluidAnalysis analysis, BaseWorkerEntity worker)
    {
        // Lava is always dangerous — reroute
        if (analysis.isLava)
        {
            // Lava is checked before width, so even a one-block lava gap never yields BYPASS.
            return FluidAction.REROUTE;
        }

        // Water-specific logic
        if (analysis.width < BYPASS_MAX_WIDTH)
        {
            // Narrow water — just walk through (will get wet)
            return FluidAction.BYPASS;
        }
        else if (analysis.width <= BRIDGE_MAX_WIDTH)
        {
            // Medium width — check if we can bridge
            int placeableBlocks = countPlaceableBlocks(worker);
            // One block per fluid column: a width of 8 needs at least 8 solid blocks across all
            // slots.
            if (placeableBlocks >= analysis.width)
            {
                return FluidAction.BRIDGE;
            }
            // Not enough blocks, reroute
            return FluidAction.REROUTE;
        }
        else
        {
            // Too wide for bridging
            return FluidAction.REROUTE;
        }
    }

    /**
     * Count placeable blocks in worker inventory.
     */
    public static int countPlaceableBlocks(BaseWorkerEntity worker)
    {
        // A null inventory counts as zero blocks, so decideAction then chooses REROUTE for medium
        // water.
        var inv = worker.getInventory();
        if (inv == null)
        {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
        {
            var stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi)
            {
                // Check if it's a solid block (placeable as platform)
                if (bi.getBlock().defaultBlockState().isSolid())
                {
                    // Sums whole stacks, so the total can include blocks spread over several
                    // slots.
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    /**
     * Find and remove a block item from worker inventory for bridging.
     *
     * @return The block stack to place, or ItemStack.EMPTY
     */
    public static ItemStack findAndRemovePlaceableBlock(BaseWorkerEntity worker)
    {
        var inv = worker.getInventory();
        if (inv == null)
        {
            return ItemStack.EMPTY;
        }

        // Uses the first qualifying slot in slot order, matching the solidity test in
        // countPlaceableBlocks so the count and the removal agree.
        for (int i = 0; i < inv.getContainerSize(); i++)
        {
            var stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi)
            {
                if (bi.getBlock().defaultBlockState().isSolid())
                {
                    // Takes one item from the stack held in the slot; an emptied slot is reset to
                    // ItemStack.EMPTY explicitly.
                    var removed = stack.split(1);
                    if (stack.isEmpty())
                    {
                        inv.setItem(i, ItemStack.EMPTY);
                    }
                    return removed;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /** Get primary direction from 'from' towards 'to' (horizontal only). */
    private static Direction getDirectionTowards(BlockPos from, BlockPos to)
    {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();

        // Ties go to the X axis, and dx == 0 with dz == 0 gives EAST, so a target at the same
        // column still yields a direction.
        if (Math.abs(dx) >= Math.abs(dz))
        {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        else
        {
            return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /** Find fluid at pos, one level below, or one level above. */
    private static BlockPos findFluidAtOrNear(Level level, BlockPos pos)
    {
        // The same level is checked first, then below, then above, so fluid under the walking line
        // wins over fluid overhead.
        if (hasFluid(level, pos))
        {
            return pos;
        }
        if (hasFluid(level, pos.below()))
        {
            return pos.below();
        }
        if (hasFluid(level, pos.above()))
        {
            return pos.above();
        }
        return null;
    }

    /** Check if position has fluid. */
    private static boolean hasFluid(Level level, BlockPos pos)
    {
        // Unloaded positions count as dry, which ends width and direction scans at chunk borders.
        if (pos == null || !level.isLoaded(pos))
        {
            return false;
        }

        FluidState fluid = level.getFluidState(pos);
        return !fluid.isEmpty();
    }

    /**
     * Measure width of fluid body in a specific direction from a start position.
     * Scans forward until neither the position nor the one below has fluid.
     */
    private static int measureWidthInDirection(Level level, BlockPos start,
                                               Direction dir, int maxBlocks)
    {
        int width = 0;
        BlockPos pos = start;

        for (int i = 0; i < maxBlocks; i++)
        {
            // Check if this position or below has fluid
            if (hasFluid(level, pos) || hasFluid(level, pos.below()))
            {
                width++;
                pos = pos.relative(dir);
            }
            else
            {
                break; // No more fluid
            }
        }

        // At minimum, width is 1 if we found the fluid
        return Math.max(1, width);
    }

    /**
     * Measure approximate size of fluid body via flood fill.
     * Returns count of source blocks.
     */
    private static int measureFluidSize(Level level, BlockPos start, int maxBlocks)
    {
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();

        queue.add(start);
        visited.add(start.asLong());

        int sourceCount = 0;

        // The cap counts visited entries, including non-fluid neighbours recorded but never
        // queued, so it limits work rather than fluid found.
        while (!queue.isEmpty() && visited.size() < maxBlocks)
        {
            BlockPos pos = queue.poll();
            if (!level.isLoaded(pos))
            {
                continue;
            }

            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty())
            {
                continue;
            }

            // Count sources
            if (fluid.isSource())
            {
                sourceCount++;
            }

            // Check neighbors
            for (Direction dir : Direction.Plane.HORIZONTAL)
            {
                BlockPos neighbor = pos.relative(dir);
                long neighborLong = neighbor.asLong();

                if (!visited.contains(neighborLong))
                {
                    visited.add(neighborLong);
                    if (level.isLoaded(neighbor) && !level.getFluidState(neighbor).isEmpty())
                    {
                        queue.add(neighbor);
                    }
                }
            }
        }

        return sourceCount;
    }
}
