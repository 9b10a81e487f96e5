package com.fenravan.iv.world.farming;

import net.minecraft.core.BlockPos;

/** Complete validation result for farm plot crop furrows. */
public record FarmPlotValidation(
        boolean valid,
        FarmPlotValidation.Reason reason,
        long inspectedCells,
        BlockPos firstFailure
) {
    public enum Reason {
        VALID,
        INVALID_PLOT,
        NON_VANILLA_FARMLAND,
        NOT_TILLABLE
    }

    /** Creates a validation result and stores the failure position immutably. */
    public FarmPlotValidation {
        // Reason is required; a null failure position is allowed for valid results and
        // invalid-plot results.
        if (reason == null) {
            throw new IllegalArgumentException("reason");
        }
        // Stored as an immutable copy so later changes to a mutable position do not change the
        // result.
        firstFailure = firstFailure == null ? null : firstFailure.immutable();
    }

    /** Creates the canonical successful validation result. */
    public static FarmPlotValidation valid(long inspectedCells) {
        return new FarmPlotValidation(true, Reason.VALID, inspectedCells, null);
    }

    /** Creates an invalid validation result with its first failing cell. */
    public static FarmPlotValidation invalid(Reason reason, long inspectedCells, BlockPos firstFailure) {
        return new FarmPlotValidation(false, reason, inspectedCells, firstFailure);
    }
}
