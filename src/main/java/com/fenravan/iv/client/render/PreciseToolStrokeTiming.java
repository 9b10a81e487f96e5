/*
 * Maps a stroke's elapsed ticks to 0..1 progress and to a contact weight that rises smoothly to 1
 * at the midpoint tick.
 */
package com.fenravan.iv.client.render;

public final class PreciseToolStrokeTiming {
    public static final float DURATION_TICKS = 18.0F;
    public static final float IMPACT_TICK = DURATION_TICKS * 0.5F;

    private static final float CONTACT_HALF_WIDTH = 0.12F;

    private PreciseToolStrokeTiming() {
    }

    public static float progress(float localTicks) {
        // NaN or infinite input yields progress 0 instead of propagating.
        if (!Float.isFinite(localTicks)) {
            return 0.0F;
        }
        return clamp(localTicks / DURATION_TICKS);
    }

    public static float contact(float localTicks) {
        // Contact is nonzero only within 0.12 of the midpoint, ticks about 6.84 to 11.16; at tick
        // 8 progress is 0.444, distance 0.463, and smoothstep(0.537) gives about 0.555.
        float distance = Math.abs(progress(localTicks) - 0.5F) / CONTACT_HALF_WIDTH;
        return smoothstep(1.0F - clamp(distance));
    }

    private static float smoothstep(float value) {
        float t = clamp(value);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
