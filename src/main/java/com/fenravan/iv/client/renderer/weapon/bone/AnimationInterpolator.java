package com.fenravan.iv.client.renderer.weapon.bone;

/**
 * Interpolates between keyframes using linear or Catmull-Rom spline interpolation.
 * Zero-allocation: results are written to a reusable thread-local float[3].
 */
public final class AnimationInterpolator {

    private AnimationInterpolator() {}

    /** Reusable result arrays per thread to avoid allocation in hot path. */
    private static final ThreadLocal<float[]> RESULT = ThreadLocal.withInitial(() -> new float[3]);

    /**
     * Interpolate keyframe array at the given time.
     *
     * @param keys        sorted keyframe array (null or empty yields zeros)
     * @param time        current animation time in seconds
     * @param catmullRom  if true, use Catmull-Rom interpolation
     * @return float[3] result (thread-local, do not store reference)
     */
    public static float[] interpolate(Keyframe[] keys, float time, boolean catmullRom) {
        // Every call returns the same array on a thread, so callers must copy the values before
        // calling again.
        float[] result = RESULT.get();

        if (keys == null || keys.length == 0) {
            result[0] = result[1] = result[2] = 0f;
            return result;
        }

        // Single keyframe or before first
        if (keys.length == 1 || time <= keys[0].time()) {
            result[0] = keys[0].x();
            result[1] = keys[0].y();
            result[2] = keys[0].z();
            return result;
        }

        // After last keyframe
        if (time >= keys[keys.length - 1].time()) {
            var last = keys[keys.length - 1];
            result[0] = last.x();
            result[1] = last.y();
            result[2] = last.z();
            return result;
        }

        // Binary search for the segment: keys[lo] <= time < keys[hi]
        int lo = 0, hi = keys.length - 2;
        while (lo < hi) {
            // Rounding mid upward stops the loop when hi equals lo+1, since lo = mid always moves
            // lo forward.
            int mid = (lo + hi + 1) >>> 1;
            if (keys[mid].time() <= time) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }

        Keyframe k0 = keys[lo];
        Keyframe k1 = keys[lo + 1];
        // Two keys with the same time give a zero duration and a NaN or infinite t.
        float segDuration = k1.time() - k0.time();
        float t = (time - k0.time()) / segDuration;

        // With only 2 keys the linear path is used even if Catmull-Rom was asked for.
        if (catmullRom && keys.length >= 3) {
            // Catmull-Rom needs 4 control points: k[lo-1], k[lo], k[lo+1], k[lo+2]
            Keyframe km1 = (lo > 0) ? keys[lo - 1] : k0;
            Keyframe k2 = (lo + 2 < keys.length) ? keys[lo + 2] : k1;
            result[0] = catmullRom(km1.x(), k0.x(), k1.x(), k2.x(), t);
            result[1] = catmullRom(km1.y(), k0.y(), k1.y(), k2.y(), t);
            result[2] = catmullRom(km1.z(), k0.z(), k1.z(), k2.z(), t);
        } else {
            // Linear
            result[0] = lerp(k0.x(), k1.x(), t);
            result[1] = lerp(k0.y(), k1.y(), t);
            result[2] = lerp(k0.z(), k1.z(), t);
        }

        return result;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Catmull-Rom cubic interpolation.
     * p0, p3 are control points; p1, p2 are the segment endpoints.
     * t in [0,1] maps to the segment between p1 and p2.
     */
    public static float catmullRom(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        // At t=0 it gives p1 and at t=1 it gives p2, so the curve passes through both endpoints.
        return 0.5f * (
                (2f * p1) +
                (-p0 + p2) * t +
                (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2 +
                (-p0 + 3f * p1 - 3f * p2 + p3) * t3
        );
    }
}
