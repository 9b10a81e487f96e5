/*
 * Buffers up to eight server snapshots stamped with an injected monotonic nanosecond clock and
 * renders 100 ms behind the current time. It interpolates between the two samples around that
 * render time, or extrapolates from the newest sample using its velocities for at most 100 ms. The
 * buffer is filled by initialize or onServerSync. onTickStart and each sync clear the cached frame
 * pose, and sample reuses the cached pose while the partial tick stays the same.
 */
package com.fenravan.iv.client.vehicle;

import java.util.ArrayDeque;
import java.util.function.LongSupplier;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Pure client-side buffered snapshot interpolator. */
public final class VehicleInterpolationManager {
    /**
     * The render delay lets the render time usually fall between two received snapshots rather
     * than past the newest one.
     */
    public static final long INTERPOLATION_DELAY_NANOS = 100_000_000L;
    public static final long MAX_PREDICTION_NANOS = 100_000_000L;
    /**
     * The oldest samples are dropped beyond this count.
     */
    private static final int MAX_SAMPLES = 8;

    private record Sample(long time, Vector3d position, Quaterniond rotation,
                          Vector3d velocity, Vector3d angularVelocity) {}

    public record Pose(Vector3d position, Quaterniond rotation) {
        /**
         * Vectors are copied both on construction and on every accessor, so callers that change
         * returned values never alter a cached frame pose.
         */
        public Pose {
            position = new Vector3d(position);
            rotation = new Quaterniond(rotation);
        }
        public Vector3d position() { return new Vector3d(position); }
        public Quaterniond rotation() { return new Quaterniond(rotation); }
    }

    private final LongSupplier clock;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private Pose framePose;
    private float framePartial = Float.NaN;

    public VehicleInterpolationManager() { this(System::nanoTime); }
    /**
     * The clock must be monotonic and in nanoseconds; the delay, prediction and recency constants
     * all assume that unit.
     */
    public VehicleInterpolationManager(final LongSupplier monotonicClock) { clock = monotonicClock; }

    /**
     * Seeds one sample with zero velocities; non-finite input leaves the buffer empty, so sampling
     * yields the origin with an identity rotation.
     */
    public void initialize(final Vector3d position, final Quaterniond rotation) {
        reset();
        if (!finite(position, rotation)) return;
        samples.add(new Sample(clock.getAsLong(), new Vector3d(position),
                new Quaterniond(rotation).normalize(), new Vector3d(), new Vector3d()));
    }

    /**
     * Clearing the cache forces a fresh clock read even if the next frame repeats the same partial
     * tick.
     */
    public void onTickStart() { framePose = null; }

    public void onServerSync(final Vector3d position, final Vector3d velocity,
                             final Quaterniond rotation, final Vector3d angularVelocity) {
        if (!finite(position, rotation) || velocity == null || !velocity.isFinite()
                || angularVelocity == null || !angularVelocity.isFinite()) return;
        long time = clock.getAsLong();
        final Sample last = samples.peekLast();
        // A jump of more than 64 blocks clears the history so the pose snaps instead of sliding
        // across a teleport.
        if (last != null && last.position.distanceSquared(position) > 64.0 * 64.0) samples.clear();
        // Keeps stamps strictly increasing so the interpolation divisor is never zero; two syncs
        // with the same clock reading get t and t+1.
        if (!samples.isEmpty() && time <= samples.peekLast().time) time = samples.peekLast().time + 1L;
        samples.addLast(new Sample(time, new Vector3d(position),
                new Quaterniond(rotation).normalize(), new Vector3d(velocity),
                new Vector3d(angularVelocity)));
        while (samples.size() > MAX_SAMPLES) samples.removeFirst();
        framePose = null;
    }

    /** Caches the pose for the given partial tick until the next tick start or server sync. */
    public Pose sample(final float partialTick) {
        // Comparing bit patterns makes a NaN partial match itself, while 0.0 and -0.0 count as
        // different.
        if (framePose == null || Float.floatToIntBits(framePartial) != Float.floatToIntBits(partialTick)) {
            framePartial = partialTick;
            // The partial tick only keys the cache; the pose itself comes from the clock.
            framePose = sampleAt(clock.getAsLong());
        }
        return framePose;
    }

    public Pose sampleAt(final long nowNanos) {
        if (samples.isEmpty()) return new Pose(new Vector3d(), new Quaterniond());
        final long renderTime = nowNanos - INTERPOLATION_DELAY_NANOS;
        Sample before = samples.getFirst();
        // A render time before the oldest sample holds the oldest pose.
        if (renderTime <= before.time) return new Pose(before.position, before.rotation);
        for (Sample after : samples) {
            if (after == before) continue;
            if (renderTime <= after.time) {
                // Samples at 1000 ms and 1050 ms with a render time of 1020 ms give alpha 0.4.
                final double alpha = (double) (renderTime - before.time) / (after.time - before.time);
                return new Pose(new Vector3d(before.position).lerp(after.position, alpha),
                        new Quaterniond(before.rotation).slerp(after.rotation, alpha).normalize());
            }
            before = after;
        }
        // A render time 30 ms past the newest sample predicts 0.03 s ahead; 500 ms past is clamped
        // to 0.1 s.
        final double seconds = Math.min(MAX_PREDICTION_NANOS,
                Math.max(0L, renderTime - before.time)) / 1_000_000_000D;
        Vector3d position = new Vector3d(before.position).fma(seconds, before.velocity);
        Quaterniond rotation = new Quaterniond(before.rotation);
        final double rate = before.angularVelocity.length();
        if (rate > 1.0e-9) {
            final Vector3d axis = new Vector3d(before.angularVelocity).div(rate);
            // Rotates by rate times seconds about the unit angular velocity axis, left-multiplied
            // onto the stored rotation.
            rotation = new Quaterniond().rotationAxis(rate * seconds, axis.x, axis.y, axis.z)
                    .mul(rotation).normalize();
        }
        return new Pose(position, rotation);
    }

    /**
     * Rejects null input, non-finite components and near-zero quaternions, which normalize could
     * not turn into a usable rotation.
     */
    private static boolean finite(final Vector3d position, final Quaterniond rotation) {
        return position != null && position.isFinite() && rotation != null
                && Double.isFinite(rotation.x) && Double.isFinite(rotation.y)
                && Double.isFinite(rotation.z) && Double.isFinite(rotation.w)
                && Double.isFinite(rotation.lengthSquared()) && rotation.lengthSquared() > 1.0e-12D;
    }

    public Vector3d getInterpolatedPosition(final float partialTick) { return sample(partialTick).position(); }
    public Quaterniond getInterpolatedRotation(final float partialTick) { return sample(partialTick).rotation(); }
    public Vector3d getVelocity() { return samples.isEmpty() ? new Vector3d() : new Vector3d(samples.getLast().velocity); }
    public Vector3d getAngularVelocity() { return samples.isEmpty() ? new Vector3d() : new Vector3d(samples.getLast().angularVelocity); }
    /**
     * This is the oldest buffered position, not the previous tick's position.
     */
    public Vector3d getPrevPosition() { return samples.isEmpty() ? new Vector3d() : new Vector3d(samples.getFirst().position); }
    public Vector3d getTargetPosition() { return samples.isEmpty() ? new Vector3d() : new Vector3d(samples.getLast().position); }
    /**
     * Measured against the newest stamp, which may have been bumped by one nanosecond, with a 250
     * ms window.
     */
    public boolean isRecentlySynced() { return !samples.isEmpty() && clock.getAsLong() - samples.getLast().time < 250_000_000L; }
    public void reset() { samples.clear(); framePose = null; framePartial = Float.NaN; }
}
