/*
 * Decides whether a soil block counts as watered. It checks, in turn, the irrigation graph,
 * NeoForge farmland water tickets, the block's own moisture, rain above it, and any water fluid in
 * a 9 by 9 area at soil height or one block up. hasWaterCoverage runs these checks for one
 * position. capture precomputes only the vanilla-water part for a rectangle, so CoverageSnapshot
 * can answer many positions from one scan while repeating the other checks live. The hydrate
 * methods forward temporary hydration requests to IrrigationGraphManager. Every check needs a
 * ServerLevel and treats positions in unloaded chunks as dry.
 */
package com.fenravan.iv.world.irrigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.FarmlandWaterManager;

public final class IrrigationHydrationPolicy {
    /**
     * Half-width of the square searched for vanilla water; 4 gives a 9 by 9 column footprint
     * centred on the soil.
     */
    private static final int VANILLA_WATER_RADIUS = 4;
    /**
     * Largest rectangle area that capture precomputes; larger areas get no table, and every query
     * on them falls back to the full per-position check.
     */
    private static final int MAX_CAPTURE_CELLS = 4096;

    private IrrigationHydrationPolicy() {
    }

    /**
     * Same as hasWaterCoverage, but the block must also be farmland; non-server levels, null
     * positions and unloaded chunks give false.
     */
    public static boolean isHydrated(LevelReader level, BlockPos farmlandPos) {
        if (!(level instanceof ServerLevel serverLevel) || farmlandPos == null || !serverLevel.hasChunkAt(farmlandPos)) {
            return false;
        }

        BlockState farmland = serverLevel.getBlockState(farmlandPos);
        if (!farmland.is(Blocks.FARMLAND)) {
            return false;
        }

        return hasWaterCoverage(serverLevel, farmlandPos);
    }

    public static boolean hasWaterCoverage(LevelReader level, BlockPos soilPos) {
        if (!(level instanceof ServerLevel serverLevel) || soilPos == null || !serverLevel.hasChunkAt(soilPos)) {
            return false;
        }

        // The checks return on the first true, so the block scan in hasNearbyVanillaWater runs
        // only when none of the earlier sources apply.
        if (IrrigationGraphManager.isHydrated(serverLevel, soilPos)) {
            return true;
        }
        if (FarmlandWaterManager.hasBlockWaterTicket(serverLevel, soilPos)) {
            return true;
        }

        BlockState soil = serverLevel.getBlockState(soilPos);
        // Only blocks carrying the farmland moisture property can pass here; other soils need one
        // of the remaining sources.
        if (soil.hasProperty(FarmBlock.MOISTURE) && soil.getValue(FarmBlock.MOISTURE) > 0) {
            return true;
        }
        // Rain is tested at the space above the soil, not at the soil block itself.
        if (serverLevel.isRainingAt(soilPos.above())) {
            return true;
        }

        return hasNearbyVanillaWater(serverLevel, soilPos);
    }

    /**
     * Scans 81 columns at soil level and one block up, up to 162 fluid lookups, and stops at the
     * first water found; positions in unloaded chunks are skipped as dry.
     */
    private static boolean hasNearbyVanillaWater(ServerLevel serverLevel, BlockPos soilPos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -VANILLA_WATER_RADIUS; dx <= VANILLA_WATER_RADIUS; dx++) {
            for (int dz = -VANILLA_WATER_RADIUS; dz <= VANILLA_WATER_RADIUS; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    cursor.set(soilPos.getX() + dx, soilPos.getY() + dy, soilPos.getZ() + dz);
                    if (serverLevel.hasChunkAt(cursor) && serverLevel.getFluidState(cursor).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a snapshot for the rectangle spanned by two corners, at the lower of their Y levels.
     * Instead of scanning around each cell, it visits every column of the rectangle widened by the
     * radius and, wherever water is found, marks all cells within the radius. This gives each cell
     * the same answer hasNearbyVanillaWater would. Example: corners (0,64,0) and (9,70,3) give a
     * 10 by 4 table at y 64, and water at (12,64,2) marks x 8..9, z 0..3.
     */
    public static CoverageSnapshot capture(ServerLevel level, BlockPos first, BlockPos second) {
        if (level == null || first == null || second == null) {
            // A null argument yields an empty range (max below min) and no table; with a null
            // level, every query on the snapshot returns false.
            return new CoverageSnapshot(level, 0, -1, 0, -1, 0, null);
        }
        int minX = Math.min(first.getX(), second.getX());
        int maxX = Math.max(first.getX(), second.getX());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxZ = Math.max(first.getZ(), second.getZ());
        int y = Math.min(first.getY(), second.getY());
        // Long arithmetic keeps the size from overflowing for far-apart corners before the cell
        // cap is checked.
        long widthLong = (long) maxX - minX + 1L;
        long depthLong = (long) maxZ - minZ + 1L;
        if (widthLong <= 0L || depthLong <= 0L || widthLong * depthLong > MAX_CAPTURE_CELLS) {
            return new CoverageSnapshot(level, minX, maxX, minZ, maxZ, y, null);
        }
        int width = (int) widthLong;
        boolean[] vanillaCoverage = new boolean[(int) (widthLong * depthLong)];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int sourceX = minX - VANILLA_WATER_RADIUS; sourceX <= maxX + VANILLA_WATER_RADIUS; sourceX++) {
            for (int sourceZ = minZ - VANILLA_WATER_RADIUS; sourceZ <= maxZ + VANILLA_WATER_RADIUS; sourceZ++) {
                boolean water = false;
                // Stops at the first water in the column, since one hit is enough to mark its
                // neighbours.
                for (int dy = 0; dy <= 1 && !water; dy++) {
                    cursor.set(sourceX, y + dy, sourceZ);
                    water = level.hasChunkAt(cursor)
                            && level.getFluidState(cursor).is(FluidTags.WATER);
                }
                if (!water) {
                    continue;
                }
                // Clamps this source's 9 by 9 reach to the rectangle, so only cells inside the
                // table are written.
                int fromX = Math.max(minX, sourceX - VANILLA_WATER_RADIUS);
                int toX = Math.min(maxX, sourceX + VANILLA_WATER_RADIUS);
                int fromZ = Math.max(minZ, sourceZ - VANILLA_WATER_RADIUS);
                int toZ = Math.min(maxZ, sourceZ + VANILLA_WATER_RADIUS);
                for (int x = fromX; x <= toX; x++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        // Row-major by Z: cell (x,z) sits at (z-minZ)*width + (x-minX); in the
                        // 10-wide example, (9,64,3) is index 39.
                        vanillaCoverage[(z - minZ) * width + (x - minX)] = true;
                    }
                }
            }
        }
        return new CoverageSnapshot(level, minX, maxX, minZ, maxZ, y, vanillaCoverage);
    }

    /**
     * Holds the vanilla-water table for one Y level. Its water results are fixed at capture time,
     * while the graph, ticket, moisture and rain checks still read the live level.
     */
    public static final class CoverageSnapshot {
        private final ServerLevel level;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final int y;
        private final boolean[] vanillaCoverage;

        private CoverageSnapshot(
                ServerLevel level,
                int minX,
                int maxX,
                int minZ,
                int maxZ,
                int y,
                boolean[] vanillaCoverage) {
            this.level = level;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.y = y;
            this.vanillaCoverage = vanillaCoverage;
        }

        public boolean hasWaterCoverage(BlockPos soilPos) {
            if (level == null || soilPos == null || !level.hasChunkAt(soilPos)) {
                return false;
            }
            // Positions off the captured layer or outside the rectangle, and snapshots built
            // without a table, get the full uncached check.
            if (soilPos.getY() != y
                    || soilPos.getX() < minX
                    || soilPos.getX() > maxX
                    || soilPos.getZ() < minZ
                    || soilPos.getZ() > maxZ
                    || vanillaCoverage == null) {
                return IrrigationHydrationPolicy.hasWaterCoverage(level, soilPos);
            }

            // Runs the checks in the same order as the static hasWaterCoverage, with the table
            // lookup replacing the final block scan.
            if (IrrigationGraphManager.isHydrated(level, soilPos)) {
                return true;
            }
            if (FarmlandWaterManager.hasBlockWaterTicket(level, soilPos)) {
                return true;
            }
            BlockState soil = level.getBlockState(soilPos);
            if (soil.hasProperty(FarmBlock.MOISTURE) && soil.getValue(FarmBlock.MOISTURE) > 0) {
                return true;
            }
            if (level.isRainingAt(soilPos.above())) {
                return true;
            }
            int width = maxX - minX + 1;
            return vanillaCoverage[(soilPos.getZ() - minZ) * width + soilPos.getX() - minX];
        }
    }

    /**
     * Returns false for null inputs without calling the graph manager; otherwise the manager
     * decides whether the request is accepted.
     */
    public static boolean hydrateOnce(ServerLevel level, BlockPos farmlandPos, int durationTicks) {
        return level != null
                && farmlandPos != null
                && IrrigationGraphManager.requestTransientHydration(level, farmlandPos, durationTicks);
    }

    public static int hydrateBatch(
            ServerLevel level,
            List<BlockPos> farmlandPositions,
            int durationTicks,
            int maxClaims) {
        // Null or empty input counts as zero accepted claims; duration and maxClaims are passed
        // through unchanged.
        return level == null
                || farmlandPositions == null
                || farmlandPositions.isEmpty()
                ? 0
                : IrrigationGraphManager.requestTransientHydrationBatch(
                        level,
                        farmlandPositions,
                        durationTicks,
                        maxClaims);
    }
}
