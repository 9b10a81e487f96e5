/*
 * Checks whether two corner positions describe an acceptable farm plot. Both corners must be
 * present and share one Y level. The selection must be exactly 5 blocks wide on one horizontal
 * axis and 3 to 32 blocks long on the other. The outcome is a Result that carries validity, the
 * first failing reason, the row axis and the row length.
 */
package com.fenravan.iv.client.farming;

import com.fenravan.iv.world.farming.FarmAxis;

import net.minecraft.core.BlockPos;

public final class FarmPlotSelectionPolicy {
    private FarmPlotSelectionPolicy() {
    }

    public static Result validate(BlockPos first, BlockPos second) {
        if (first == null || second == null) {
            return Result.invalid(Reason.MISSING_CORNER);
        }
        if (first.getY() != second.getY()) {
            return Result.invalid(Reason.NOT_PLANAR);
        }

        // Spans are inclusive block counts, so corners at 0 and 2 give 3. The subtraction runs in
        // long so extreme coordinates cannot overflow, and the result is clamped to
        // Integer.MAX_VALUE, which always fails the size check.
        int xSpan = safeSpan(first.getX(), second.getX());
        int zSpan = safeSpan(first.getZ(), second.getZ());
        boolean xRows = zSpan == 5 && xSpan >= 3 && xSpan <= 32;
        boolean zRows = xSpan == 5 && zSpan >= 3 && zSpan <= 32;
        if (!xRows && !zRows) {
            return Result.invalid(Reason.INVALID_SIZE);
        }

        // When both axes qualify, as in a 5 by 5 selection, X wins: corners (9,3,9) and (5,3,5)
        // give axis X with length 5.
        FarmAxis axis = xRows ? FarmAxis.X : FarmAxis.Z;
        return new Result(true, Reason.OK, axis, axis == FarmAxis.X ? xSpan : zSpan);
    }

    private static int safeSpan(int first, int second) {
        long span = Math.abs((long) first - (long) second) + 1L;
        return span > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) span;
    }

    public enum Reason {
        OK, MISSING_CORNER, NOT_PLANAR, INVALID_SIZE
    }

    public record Result(boolean valid, Reason reason, FarmAxis axis, int length) {
        private static Result invalid(Reason reason) {
            return new Result(false, reason, null, 0);
        }
    }
}
