package com.fenravan.iv.client.renderer.weapon.bone;

/**
 * A single time-stamped value in an animation keyframe list.
 */
public record Keyframe(float time, float x, float y, float z) {

    /**
     * The time unit is not fixed here and must match the duration of the clip that uses the
     * keyframe.
     */
    public static Keyframe of(float time, float x, float y, float z) {
        return new Keyframe(time, x, y, z);
    }

    /** Keyframe with all components zero. */
    public static Keyframe zero(float time) { return new Keyframe(time, 0, 0, 0); }

    /** Identity scale keyframe (all components one). */
    public static Keyframe scale1(float time) { return new Keyframe(time, 1, 1, 1); }
}
