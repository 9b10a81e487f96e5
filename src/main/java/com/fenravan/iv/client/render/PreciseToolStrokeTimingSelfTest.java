/*
 * Standalone main that checks the stroke timing. It checks that the impact tick is the progress
 * midpoint and that contact peaks at exactly 1 on tick 9, above ticks 8 and 10. It also checks
 * that contact is zero at the start, at the end, and well past it. It throws an AssertionError
 * with the failing message on the first broken check, and prints a confirmation line otherwise.
 */
package com.fenravan.iv.client.render;

public final class PreciseToolStrokeTimingSelfTest {
    private PreciseToolStrokeTimingSelfTest() {
    }

    public static void main(String[] args) {
        require(close(PreciseToolStrokeTiming.progress(PreciseToolStrokeTiming.IMPACT_TICK), 0.5F),
                "server impact is not the visual midpoint");

        float peak = PreciseToolStrokeTiming.contact(9.0F);
        require(close(peak, 1.0F), "visual contact does not peak at tick 9");
        require(peak > PreciseToolStrokeTiming.contact(8.0F)
                        && peak > PreciseToolStrokeTiming.contact(10.0F),
                "tick 9 is not the unique integer-frame peak");

        // Tick 36 clamps to progress 1, so a zero here shows the stroke holds its end state
        // instead of repeating.
        require(close(PreciseToolStrokeTiming.contact(0.0F), 0.0F)
                        && close(PreciseToolStrokeTiming.contact(18.0F), 0.0F)
                        && close(PreciseToolStrokeTiming.contact(36.0F), 0.0F),
                "precise stroke looped after its terminal frame");

        System.out.println("PreciseToolStrokeTimingSelfTest OK");
    }

    private static boolean close(float first, float second) {
        // Float tolerance of 1e-6 absorbs rounding in the divisions and smoothstep.
        return Math.abs(first - second) < 1.0e-6F;
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
