package com.fenravan.iv.world.farming;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Pure terrain predicates for farm plot substrates and furrow rendering. */
public final class FarmPlotValidator {
    private FarmPlotValidator() {}

    /** Returns whether this planned substrate may be tilled to vanilla farmland. */
    public static boolean isTillablePlannedSubstrate(BlockState substrate) {
        return substrate.is(Blocks.DIRT)
                || substrate.is(Blocks.GRASS_BLOCK)
                || substrate.is(Blocks.FARMLAND);
    }

    /** Returns true only for vanilla farmland; subclasses and other farmland blocks fail closed. */
    public static boolean isVanillaFarmland(BlockState substrate) {
        return substrate.is(Blocks.FARMLAND);
    }

    /** Returns true when a crop furrow has truthful vanilla-farmland evidence. */
    public static boolean shouldRenderFurrow(BlockGetter level, FarmPlot plot, BlockPos substratePos) {
        return plot.isCropFurrow(substratePos) && isVanillaFarmland(level.getBlockState(substratePos));
    }

    /** Validates the full planned crop-furrow domain with tillability semantics. */
    public static FarmPlotValidation validatePlannedSubstrates(BlockGetter level, FarmPlot plot) {
        return validateCropFurrows(level, plot, false);
    }

    /** Validates every planned crop furrow against the strict render predicate. */
    public static FarmPlotValidation validateVanillaFarmland(BlockGetter level, FarmPlot plot) {
        return validateCropFurrows(level, plot, true);
    }

    /**
     * Stops at the first failing furrow in x-then-z order; inspected counts furrows checked up to
     * and including the failure. A null plot fails with zero inspected and no position.
     */
    private static FarmPlotValidation validateCropFurrows(
            BlockGetter level, FarmPlot plot, boolean requireFarmland) {
        if (plot == null) {
            return FarmPlotValidation.invalid(FarmPlotValidation.Reason.INVALID_PLOT, 0L, null);
        }
        long inspected = 0L;
        // Bounds are inclusive on both corners and only the plot's single y layer is scanned.
        for (int x = plot.minCorner().getX(); x <= plot.maxCorner().getX(); x++) {
            for (int z = plot.minCorner().getZ(); z <= plot.maxCorner().getZ(); z++) {
                BlockPos pos = new BlockPos(x, plot.y(), z);
                if (!plot.isCropFurrow(pos)) {
                    continue;
                }
                inspected++;
                BlockState state = level.getBlockState(pos);
                boolean valid = requireFarmland ? isVanillaFarmland(state) : isTillablePlannedSubstrate(state);
                if (!valid) {
                    FarmPlotValidation.Reason reason = requireFarmland
                            ? FarmPlotValidation.Reason.NON_VANILLA_FARMLAND
                            : FarmPlotValidation.Reason.NOT_TILLABLE;
                    return FarmPlotValidation.invalid(reason, inspected, pos);
                }
            }
        }
        return FarmPlotValidation.valid(inspected);
    }
}
