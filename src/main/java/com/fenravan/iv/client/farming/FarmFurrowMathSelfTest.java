/*
 * Runs three groups of regression checks on FarmFurrowMath in a fixed order and prints an OK line
 * only when all pass. Any failure throws AssertionError from require or expectClose, which stops
 * main before the print.
 */
package com.fenravan.iv.client.farming;

/** Standalone dependency-free regression checks. */
public final class FarmFurrowMathSelfTest {
    private FarmFurrowMathSelfTest() {
    }

    public static void main(String[] args) {
        fallbackAndClampAreVisible();
        profileIsSymmetricAndCropCentered();
        surfaceEdgesBlendWithoutMovingTheCropCentre();
        System.out.println("FarmFurrowMathSelfTest: OK");
    }

    /**
     * blendedBaseTop(1.0F, -inf, -0.5) picks the negative sample 1.0, which clamps to 0.9525 at
     * full weight and so lies above 0.9375. At cross 0 or 0.5 the positive sample -inf falls back
     * to 0.9375, so both of those cases stay vanilla.
     */
    private static void surfaceEdgesBlendWithoutMovingTheCropCentre() {
        double vanilla = FarmFurrowMath.VANILLA_FARMLAND_TOP;
        expectClose(vanilla, FarmFurrowMath.blendedBaseTop(1.0F, Float.NEGATIVE_INFINITY, 0.0D),
                "SurfaceNet must not move the crop centre");
        require(FarmFurrowMath.blendedBaseTop(1.0F, Float.NEGATIVE_INFINITY, -0.5D) > vanilla,
                "negative SurfaceNet edge must blend into its shoulder");
        expectClose(vanilla, FarmFurrowMath.blendedBaseTop(1.0F, Float.NEGATIVE_INFINITY, 0.5D),
                "unowned positive edge remains vanilla");
    }

    private static void fallbackAndClampAreVisible() {
        expectClose(FarmFurrowMath.VANILLA_FARMLAND_TOP, FarmFurrowMath.visibleBaseTop(Float.NaN), "NaN fallback");
        expectClose(FarmFurrowMath.VANILLA_FARMLAND_TOP,
                FarmFurrowMath.visibleBaseTop(Float.NEGATIVE_INFINITY), "ownership fallback");
        // The low sample 0.5 clamps up to 0.9375 and 1.5 clamps down to 0.9375 + 0.015 = 0.9525.
        expectClose(FarmFurrowMath.VANILLA_FARMLAND_TOP, FarmFurrowMath.visibleBaseTop(0.5F), "hidden low sample clamp");
        expectClose(FarmFurrowMath.VANILLA_FARMLAND_TOP + FarmFurrowMath.MAX_SURFACE_RAISE,
                FarmFurrowMath.visibleBaseTop(1.5F), "high sample clamp");
    }

    /**
     * For base 0.9375 the centre is 0.9375 + 1/512 = 0.939453125 and the edge adds the full 3/64
     * shoulder, giving 0.986328125. A base of 100.9375 is capped at 1 - 1/512.
     */
    private static void profileIsSymmetricAndCropCentered() {
        double baseTop = 0.9375D;
        double center = FarmFurrowMath.surfaceY(baseTop, 0.0D);
        expectClose(center, FarmFurrowMath.cropAnchorY(baseTop), "crop anchor");
        require(FarmFurrowMath.surfaceY(baseTop, 0.5D) > center, "furrow shoulders must be above crop trough");
        require(FarmFurrowMath.surfaceY(baseTop, 0.5D) < 1.0D, "furrow shoulders must remain below a full block");
        require(FarmFurrowMath.surfaceY(baseTop + 100.0D, 0.5D) < 1.0D,
                "even hostile height samples must remain below a full block");
        // Samples 101 offsets from 0 to 0.5 in steps of 0.005 and compares each with its mirror.
        for (int i = 0; i <= 100; i++) {
            double x = i / 200.0D;
            expectClose(FarmFurrowMath.surfaceY(baseTop, x), FarmFurrowMath.surfaceY(baseTop, -x), "symmetry " + i);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    private static void expectClose(double expected, double actual, String label) {
        // The tolerance of 1e-9 absorbs floating-point rounding between mirrored or recomputed
        // values.
        if (Math.abs(expected - actual) > 1.0e-9D) {
            throw new AssertionError(label + ": expected " + expected + ", got " + actual);
        }
    }
}
