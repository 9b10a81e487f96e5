/*
 * Turns byte-scale cargo fill and share values into coarse levels, then into render scales for a
 * cargo heap. quantizeFill and quantizeShare fold 0–255 into levels 0–15, and the scale methods
 * take those levels and cube-root them, so a level of zero always yields zero size.
 */
package com.fenravan.iv.world.drill;

public final class DrillCargoHeapVisualPolicy {
    public static final int FILL_LEVELS = 16;
    public static final int SHARE_LEVELS = 16;
    public static final float MIN_VISIBLE_HEIGHT = 0.10F;
    public static final float MAX_VISIBLE_HEIGHT = 0.92F;

    private DrillCargoHeapVisualPolicy() {}

    public static int quantizeFill(final int byteFill) {
        final int bounded = Math.max(0, Math.min(255, byteFill));
        if (bounded == 0) {
            return 0;
        }
        // Any nonzero input lands in 1..15. Input 1 gives (15-1)/255 = 0, so level 1, and 255
        // gives 3824/255 = 14, so level 15. The minus one keeps an exact multiple such as 17
        // (254/255 = 0) on the lower level.
        return 1 + (bounded * (FILL_LEVELS - 1) - 1) / 255;
    }

    public static int quantizeShare(final int byteShare) {
        final int bounded = Math.max(0, Math.min(255, byteShare));
        if (bounded == 0) {
            return 0;
        }
        return 1 + (bounded * (SHARE_LEVELS - 1) - 1) / 255;
    }

    public static float heapLinearScale(final int fillLevel) {
        final int bounded = Math.max(0, Math.min(FILL_LEVELS - 1, fillLevel));
        if (bounded == 0) {
            return 0.0F;
        }
        final float amount = bounded / (float) (FILL_LEVELS - 1);
        // The cube root makes the scale track a volume: level 15 gives 1.0 and level 1 gives about
        // 0.405.
        return (float) Math.cbrt(amount);
    }

    public static float heapHeight(final int fillLevel) {
        final float scale = heapLinearScale(fillLevel);
        // Level 1 already gives 0.92 × 0.405 ≈ 0.37, so the 0.10 floor binds only on very small
        // scales.
        return scale == 0.0F ? 0.0F : Math.max(MIN_VISIBLE_HEIGHT, MAX_VISIBLE_HEIGHT * scale);
    }

    public static float materialLinearScale(
        final int fillLevel,
        final int quantizedShare,
        final int totalQuantizedShare
    ) {
        final int boundedFill = Math.max(0, Math.min(FILL_LEVELS - 1, fillLevel));
        final int boundedShare = Math.max(0, quantizedShare);
        if (boundedFill == 0 || boundedShare == 0 || totalQuantizedShare <= 0) {
            return 0.0F;
        }
        final double amount = boundedFill / (double) (FILL_LEVELS - 1);
        final double share = Math.min(
            1.0D,
            boundedShare / (double) totalQuantizedShare
        );
        // The fill fraction is weighted by this material's share of the quantized total, capped at
        // 1. Fill 15 with share 5 of 15 gives cbrt(1/3) ≈ 0.69.
        return (float) Math.cbrt(amount * share);
    }
}
