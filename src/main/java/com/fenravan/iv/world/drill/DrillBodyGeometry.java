package com.fenravan.iv.world.drill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Geometry contract of the drill body: pose preparation, sweep sampling and
 * collision queries, all backed by {@link DrillPhysicsHull}.
 */
public final class DrillBodyGeometry {
    public static final double LENGTH = 14.05D;
    public static final double WIDTH = 5.02D;
    public static final double HEIGHT = 4.22D;
    public static final double CENTERED_LENGTH = 15.4D;
    public static final double CENTERED_WIDTH = 5.6D;
    public static final double TOP_HEIGHT = 4.28D;

    /**
     * Largest number of block cells a single pose's bounds may span when
     * collecting cells; larger poses contribute no cells.
     */
    public static final int MAX_BROADPHASE_BLOCK_CANDIDATES = 2048;

    /**
     * Most samples one sweep may use. Motions that need more, with samples
     * spaced by {@link #MAX_SWEEP_SAMPLE_TRAVEL}, are rejected.
     */
    public static final int MAX_SWEEP_SAMPLES = 16;

    /** Largest displacement of a body tip between consecutive sweep samples. */
    public static final double MAX_SWEEP_SAMPLE_TRAVEL = 0.0625D;

    /** Tolerance that keeps cells merely touching the pose bounds out of the scan. */
    private static final double EPSILON = 1.0e-7D;

    private DrillBodyGeometry() {
    }

    /** Immutable body placement in the world coordinate space. */
    public record Pose(double x, double y, double z, float yaw) {
    }

    /** World block cell. */
    public record Cell(int x, int y, int z) {
    }

    /** Axis-aligned box in world coordinates. */
    public record Box(double minX, double minY, double minZ, double maxX,
            double maxY, double maxZ) {
    }

    /**
     * Pose with precomputed body axes and world bounds. Instances can be reused
     * through the prepare methods and are not value objects.
     */
    public static final class PreparedPose {
        double x;
        double y;
        double z;
        float yaw;
        final DrillPhysicsHull.Axes axes = new DrillPhysicsHull.Axes();
        double minX;
        double minY;
        double minZ;
        double maxX;
        double maxY;
        double maxZ;
        boolean valid;

        private PreparedPose(Pose pose) {
            reset(pose.x, pose.y, pose.z, pose.yaw);
        }

        private PreparedPose() {
            valid = false;
        }

        private void reset(double x, double y, double z, float yaw) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            DrillPhysicsHull.prepareAxes(axes, yaw);
            // Bounds are computed after the axes, because preparing the world bounds reads the
            // axes of this pose.
            DrillPhysicsHull.prepareWorldBounds(this);
            valid = true;
        }

        private void invalidate() {
            valid = false;
        }

        public Pose pose() {
            if (!valid) {
                throw new IllegalStateException("unprepared drill pose");
            }
            // A fresh Pose is returned, so changing the returned record cannot touch this prepared
            // state.
            return new Pose(x, y, z, yaw);
        }

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float yaw() { return yaw; }
        public double minX() { return minX; }
        public double minY() { return minY; }
        public double minZ() { return minZ; }
        public double maxX() { return maxX; }
        public double maxY() { return maxY; }
        public double maxZ() { return maxZ; }
    }

    /**
     * Reusable world-space bounds enclosing a sweep, with a nested sample pose
     * used while building them. Not a value object.
     */
    public static final class PreparedSweepBounds {
        private final PreparedPose samplePose = new PreparedPose();
        double minX;
        double minY;
        double minZ;
        double maxX;
        double maxY;
        double maxZ;
        boolean valid = false;

        private PreparedSweepBounds() {
        }

        private void invalidate() {
            valid = false;
            samplePose.invalidate();
        }

        public double minX() { return minX; }
        public double minY() { return minY; }
        public double minZ() { return minZ; }
        public double maxX() { return maxX; }
        public double maxY() { return maxY; }
        public double maxZ() { return maxZ; }
    }

    /** Reusable living-entity solver scratch; not a retained value object. */
    public static final class LivingCollisionScratch {
        private final DrillPhysicsHull.LivingSweepScratch physics =
                new DrillPhysicsHull.LivingSweepScratch();
        double minX;
        double minY;
        double minZ;
        double maxX;
        double maxY;
        double maxZ;
        double correctedX;
        double correctedY;
        double correctedZ;
        boolean valid;
        boolean collided;
        boolean depenetrated;
        boolean verticalCollision;
        boolean horizontalCollision;

        private LivingCollisionScratch() {
        }

        private void reset(double minX, double minY, double minZ,
                double maxX, double maxY, double maxZ) {
            physics.reset();
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            correctedX = 0.0D;
            correctedY = 0.0D;
            correctedZ = 0.0D;
            valid = false;
            collided = false;
            depenetrated = false;
            verticalCollision = false;
            horizontalCollision = false;
        }

        public double correctedX() { return correctedX; }
        public double correctedY() { return correctedY; }
        public double correctedZ() { return correctedZ; }
        public boolean valid() { return valid; }
        public boolean collided() { return collided; }
        public boolean depenetrated() { return depenetrated; }
        public boolean verticalCollision() { return verticalCollision; }
        public boolean horizontalCollision() { return horizontalCollision; }
        public int axisTests() { return physics.axisTests; }
    }

    /**
     * Reusable triangle-query scratch. Callers must copy the scalar component and
     * contact fields before the next query and must not retain or mutate the object.
     */
    public static final class SurfaceTriangleScratch {
        private final DrillPhysicsHull.SurfaceTriangleScratch physics =
                new DrillPhysicsHull.SurfaceTriangleScratch();
        int componentMask;
        double cutterHitX;
        double cutterHitY;
        double cutterHitZ;
        boolean valid;

        private SurfaceTriangleScratch() {
        }

        public boolean hit() { return componentMask != 0; }
        public boolean cutterHit() {
            int cutterMask = physics.cutterMask;
            // Using this cutter mask requires a valid query. A stale component mask from a failed
            // query cannot report a cutter hit.
            return valid && (componentMask & cutterMask) != 0;
        }
        public double cutterHitX() { return cutterHitX; }
        public double cutterHitY() { return cutterHitY; }
        public double cutterHitZ() { return cutterHitZ; }
        public boolean valid() { return valid; }
        public int componentMask() { return componentMask; }
    }

    /**
     * Reusable swept triangle query scratch. Callers must copy scalar fields
     * before reuse and must not retain or mutate the object.
     */
    public static final class SurfaceTriangleSweepScratch {
        private final DrillPhysicsHull.SurfaceTriangleSweepScratch physics =
                new DrillPhysicsHull.SurfaceTriangleSweepScratch();
        int componentMask;
        double cutterHitX;
        double cutterHitY;
        double cutterHitZ;
        double hitTime;
        boolean valid;

        private SurfaceTriangleSweepScratch() {
        }

        public boolean hit() { return componentMask != 0; }
        public boolean cutterHit() { return valid && physics.cutterHit; }
        public int componentMask() { return componentMask; }
        public double cutterHitX() { return cutterHitX; }
        public double cutterHitY() { return cutterHitY; }
        public double cutterHitZ() { return cutterHitZ; }
        public double hitTime() { return hitTime; }
        public int axisTests() { return physics.axisTests; }
        public boolean valid() { return valid; }
    }

    public static PreparedPose prepare(Pose pose) {
        return valid(pose) ? new PreparedPose(pose) : null;
    }

    /** Allocates one slot to refill with {@link #prepareInto}. */
    public static PreparedPose newReusablePreparedPose() {
        return new PreparedPose();
    }

    /** Allocates one reusable sweep-bounds slot. */
    public static PreparedSweepBounds newReusablePreparedSweepBounds() {
        return new PreparedSweepBounds();
    }

    /** Allocates one reusable living-entity collision solver scratch slot. */
    public static LivingCollisionScratch newReusableLivingCollisionScratch() {
        return new LivingCollisionScratch();
    }

    /** Allocates one reusable triangle scratch slot. */
    public static SurfaceTriangleScratch newReusableSurfaceTriangleScratch() {
        return new SurfaceTriangleScratch();
    }

    /** Allocates one reusable triangle sweep scratch slot. */
    public static SurfaceTriangleSweepScratch newReusableSurfaceTriangleSweepScratch() {
        return new SurfaceTriangleSweepScratch();
    }

    /**
     * Fills a reusable prepared pose with the same rotation, center, and world AABB
     * produced by {@link #prepare}. Explicitly clears the handle on invalid input.
     */
    public static boolean prepareInto(PreparedPose target, Pose pose) {
        // On bad input a non-null target is invalidated rather than left holding its previous
        // pose, so pose() on it then throws.
        if (target == null || !valid(pose)) {
            if (target != null) target.invalidate();
            return false;
        }
        target.reset(pose.x, pose.y, pose.z, pose.yaw);
        return true;
    }

    /**
     * Prepares world-frame coordinates without allocating a transient {@link Pose}.
     */
    public static boolean prepareInto(PreparedPose target, double x, double y,
            double z, float yaw) {
        if (target == null || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || !Float.isFinite(yaw)) {
            if (target != null) target.invalidate();
            return false;
        }
        target.reset(x, y, z, yaw);
        return true;
    }

    public static PreparedPose translatedY(PreparedPose prepared, double deltaY) {
        // A null result here means the input was unprepared or deltaY was not finite. A valid
        // source always yields a prepared copy.
        if (prepared == null || !prepared.valid || !Double.isFinite(deltaY)) {
            return null;
        }
        PreparedPose translated = new PreparedPose();
        prepareTranslatedYInto(translated, prepared, deltaY);
        return translated;
    }

    /**
     * Translates a validated prepared pose without changing its body axes.
     */
    public static boolean prepareTranslatedYInto(PreparedPose target,
            PreparedPose source, double deltaY) {
        if (target == null || source == null || !source.valid
                || !Double.isFinite(deltaY)) {
            if (target != null) target.invalidate();
            return false;
        }
        // The copy reuses the source axes and shifts the cached bounds instead of calling reset.
        // This is only sound because a Y translation leaves yaw, and so the X/Z bounds, unchanged.
        target.x = source.x;
        target.y = source.y + deltaY;
        target.z = source.z;
        target.yaw = source.yaw;
        target.axes.copyFrom(source.axes);
        target.minX = source.minX;
        target.minY = source.minY + deltaY;
        target.minZ = source.minZ;
        target.maxX = source.maxX;
        target.maxY = source.maxY + deltaY;
        target.maxZ = source.maxZ;
        target.valid = true;
        return true;
    }

    /**
     * Number of sweep samples needed so no body tip moves more than
     * {@link #MAX_SWEEP_SAMPLE_TRAVEL} between samples. Tip travel is the
     * translation plus the yaw change times the largest turn radius of the hull.
     *
     * @return sample count, or -1 when a pose is invalid or the motion needs more
     *         than {@link #MAX_SWEEP_SAMPLES} samples
     */
    public static int sweepSampleCount(Pose from, Pose to) {
        if (!valid(from) || !valid(to)) return -1;
        // The yaw change is wrapped into [-180, 180), so a turn from 350 to 10 degrees counts as
        // +20 degrees, not -340.
        float deltaYaw = wrapDegrees(to.yaw - from.yaw);
        double translation = Math.sqrt(square(to.x - from.x)
                + square(to.y - from.y) + square(to.z - from.z));
        // This radius is the distance from the body origin to the farthest corner of the hull's
        // longitudinal/lateral extents, so it bounds how far any tip point moves per radian of
        // yaw.
        double turnRadius = Math.hypot(
                Math.max(Math.abs(minLongitudinal()), Math.abs(maxLongitudinal())),
                Math.max(Math.abs(minLateral()), Math.abs(maxLateral())));
        // Tip travel adds translation and the arc length of the yaw change. For example, 0.5 of
        // translation plus a 5 degree turn at radius 8 gives about 0.5 + 0.698 = 1.198. At 0.0625
        // per sample that needs 20 samples, which is over 16, so the result is -1.
        double tipTravel = translation
                + Math.toRadians(Math.abs(deltaYaw)) * turnRadius;
        if (!Double.isFinite(tipTravel)) {
            return -1;
        }
        // A motion with zero tip travel still gets one sample, so the callers' inclusive loops
        // visit both the start and the end pose.
        int samples = Math.max(1, (int) Math.ceil(tipTravel / MAX_SWEEP_SAMPLE_TRAVEL));
        return samples <= MAX_SWEEP_SAMPLES ? samples : -1;
    }

    /** Interpolates a pose at one inclusive sample index of a sweep. */
    public static PreparedPose prepareSweepSample(Pose from, Pose to,
            int sample, int totalSamples) {
        PreparedPose prepared = new PreparedPose();
        return prepareSweepSampleInto(prepared, from, to, sample, totalSamples)
                ? prepared : null;
    }

    /**
     * Interpolates a pose at one inclusive sample index of a sweep directly
     * into a reusable prepared pose.
     */
    public static boolean prepareSweepSampleInto(PreparedPose target, Pose from,
            Pose to, int sample, int totalSamples) {
        if (target == null || !valid(from) || !valid(to) || totalSamples <= 0
                || sample < 0 || sample > totalSamples) {
            if (target != null) target.invalidate();
            return false;
        }
        float deltaYaw = wrapDegrees(to.yaw - from.yaw);
        // The sample index is inclusive. A sample equal to totalSamples gives an amount of exactly
        // 1.0, which lands on the end pose.
        double amount = (double) sample / totalSamples;
        target.reset(lerp(from.x, to.x, amount), lerp(from.y, to.y, amount),
                lerp(from.z, to.z, amount), from.yaw + deltaYaw * (float) amount);
        return true;
    }

    /**
     * Rectangular AABB enclosing the body at any yaw along a straight move,
     * built from the hull's maximum horizontal radius and vertical extents.
     */
    public static boolean prepareContinuousSweepBoundsInto(
            PreparedSweepBounds target, Pose from, Pose to) {
        if (target == null || !valid(from) || !valid(to)) {
            if (target != null) target.invalidate();
            return false;
        }
        // Using the maximum horizontal radius on X and Z makes the box cover every yaw, so it is
        // independent of the sample count and never fails for a long motion.
        double radius = DrillPhysicsHull.maximumHorizontalRadius();
        target.minX = Math.min(from.x, to.x) - radius;
        target.minY = Math.min(from.y, to.y) + minVertical();
        target.minZ = Math.min(from.z, to.z) - radius;
        target.maxX = Math.max(from.x, to.x) + radius;
        target.maxY = Math.max(from.y, to.y) + maxVertical();
        target.maxZ = Math.max(from.z, to.z) + radius;
        // These checks reject bounds that overflow to infinity and hulls whose vertical extents
        // are empty or reversed.
        target.valid = Double.isFinite(target.minX) && Double.isFinite(target.minY) && Double.isFinite(target.minZ)
                && Double.isFinite(target.maxX) && Double.isFinite(target.maxY) && Double.isFinite(target.maxZ)
                && target.minX < target.maxX && target.minY < target.maxY && target.minZ < target.maxZ;
        return target.valid;
    }
    public static int triangleCount() { return DrillPhysicsHull.triangleCount(); }
    public static int bvhNodeCount() { return DrillPhysicsHull.nodeCount(); }

    /** Number of components in the hull. */
    public static int componentCount() { return DrillPhysicsHull.componentCount(); }

    /** Number of cutter components in the hull. */
    public static int cutterComponentCount() {
        return DrillPhysicsHull.cutterComponentCount();
    }

    /** Maximum depth of the hull BVH. */
    public static int maxBvhDepth() { return DrillPhysicsHull.maxBvhDepth(); }

    /** Worst-case leaf triangles considered by a single broad-phase query. */
    public static int maximumTriangleCandidates() {
        return DrillPhysicsHull.maximumTriangleCandidates();
    }

    /** Local hull extents along each body axis. */
    public static double minLongitudinal() { return DrillPhysicsHull.minLongitudinal(); }
    public static double maxLongitudinal() { return DrillPhysicsHull.maxLongitudinal(); }
    public static double minVertical() { return DrillPhysicsHull.minVertical(); }
    public static double maxVertical() { return DrillPhysicsHull.maxVertical(); }
    public static double minLateral() { return DrillPhysicsHull.minLateral(); }
    public static double maxLateral() { return DrillPhysicsHull.maxLateral(); }

    /** Whether a point in the body's local frame lies inside the hull. */
    public static boolean containsLocal(double longitudinal, double vertical,
            double lateral) {
        return DrillPhysicsHull.containsLocal(longitudinal, vertical, lateral);
    }

    /** Exact hull interference with a box; false for a null box. */
    public static boolean intersects(Pose pose, Box terrain) {
        if (terrain == null) return false;
        return DrillPhysicsHull.intersects(pose, terrain.minX, terrain.minY, terrain.minZ,
                terrain.maxX, terrain.maxY, terrain.maxZ);
    }

    public static boolean intersects(PreparedPose pose, Box terrain) {
        return pose != null && terrain != null && DrillPhysicsHull.intersects(pose, terrain.minX,
                terrain.minY, terrain.minZ, terrain.maxX, terrain.maxY, terrain.maxZ);
    }

    /** Triangle-exact interference with one axis-aligned box. */
    public static boolean intersects(Pose pose, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        return DrillPhysicsHull.intersects(pose, minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static boolean intersects(PreparedPose pose, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        return DrillPhysicsHull.intersects(pose, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Interference of the cutter components alone with one axis-aligned box. */
    public static boolean intersectsCutter(PreparedPose pose, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ) {
        return DrillPhysicsHull.intersectsCutter(pose, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Exact triangle query against the prepared hull; the cutter hit is
     * converted from body-local to world coordinates.
     */
    public static boolean intersectSurfaceTriangleInto(SurfaceTriangleScratch output,
            PreparedPose pose, double ax, double ay, double az, double bx, double by,
            double bz, double cx, double cy, double cz) {
        if (output == null) return false;
        output.componentMask = 0;
        output.cutterHitX = 0.0D;
        output.cutterHitY = 0.0D;
        output.cutterHitZ = 0.0D;
        output.valid = DrillPhysicsHull.intersectSurfaceTriangleInto(
                output.physics, pose, ax, ay, az, bx, by, bz, cx, cy, cz);
        // On failure the mask and hit fields stay at the zero values written above, so hit()
        // reports false.
        if (!output.valid) return false;
        output.componentMask = output.physics.componentMask;
        // The hull reports the cutter hit in body-local u (forward), w (lateral) and
        // world-relative y. This rotates u and w by the pose axes and then adds the pose origin. Y
        // needs no rotation because yaw turns only around the vertical axis.
        output.cutterHitX = pose.x + pose.axes.forwardX * output.physics.cutterHitU
                + pose.axes.lateralX * output.physics.cutterHitW;
        output.cutterHitY = pose.y + output.physics.cutterHitY;
        output.cutterHitZ = pose.z + pose.axes.forwardZ * output.physics.cutterHitU
                + pose.axes.lateralZ * output.physics.cutterHitW;
        return true;
    }

    public static double surfaceTrianglePenetrationScore(PreparedPose pose,
            int componentMask, double planeX, double planeY, double planeZ,
            double normalX, double normalY, double normalZ) {
        return DrillPhysicsHull.surfaceTrianglePenetrationScore(pose, componentMask,
                planeX, planeY, planeZ, normalX, normalY, normalZ);
    }

    /**
     * Continuous triangle query between two poses, limited by an axis-test
     * budget.
     */
    public static boolean sweepSurfaceTriangleInto(SurfaceTriangleSweepScratch output,
            Pose from, Pose to, double ax, double ay, double az, double bx, double by,
            double bz, double cx, double cy, double cz, int axisTestBudget) {
        if (output == null) return false;
        output.componentMask = 0;
        output.cutterHitX = 0.0D;
        output.cutterHitY = 0.0D;
        output.cutterHitZ = 0.0D;
        // NaN marks "no hit time" until a valid sweep result is copied in.
        output.hitTime = Double.NaN;
        output.valid = DrillPhysicsHull.sweepSurfaceTriangleInto(output.physics, from, to,
                ax, ay, az, bx, by, bz, cx, cy, cz, axisTestBudget);
        if (!output.valid) return false;
        output.componentMask = output.physics.componentMask;
        output.cutterHitX = output.physics.cutterHitX;
        output.cutterHitY = output.physics.cutterHitY;
        output.cutterHitZ = output.physics.cutterHitZ;
        output.hitTime = output.physics.hitTime;
        return true;
    }

    /** Writes interior world points of each hull component into output from offset. */
    public static int writeComponentInteriorWorldPoints(PreparedPose pose,
            double[] output, int offset) {
        return DrillPhysicsHull.writeComponentInteriorWorldPoints(pose,
                output, offset);
    }

    /**
     * Moves a living AABB against the hull: an initial overlap is depenetrated
     * first, then movement is clipped on Y and afterwards on the larger
     * horizontal axis before the smaller one.
     */
    public static boolean resolveLivingAabbMovementInto(LivingCollisionScratch output,
            PreparedPose pose, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double deltaX,
            double deltaY, double deltaZ) {
        if (output == null) return false;
        // The scratch is reset before validation, so even on an early false return it holds the
        // input box with zero correction and no collision flags from an earlier query.
        output.reset(minX, minY, minZ, maxX, maxY, maxZ);
        if (pose == null || !pose.valid || !validLivingBox(minX, minY, minZ, maxX, maxY, maxZ)
                || !finiteLivingMovement(deltaX, deltaY, deltaZ)) {
            return false;
        }

        // Depenetration runs only when the box already overlaps the hull. The axis clipping below
        // then starts from the pushed-out box rather than the original one.
        if (intersects(pose, minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!DrillPhysicsHull.depenetrateLivingAabb(pose, minX, minY, minZ,
                    maxX, maxY, maxZ, output.physics)) {
                return false;
            }
            output.correctedX = output.physics.depenetrationX;
            output.correctedY = output.physics.depenetrationY;
            output.correctedZ = output.physics.depenetrationZ;
            output.minX += output.correctedX;
            output.minY += output.correctedY;
            output.minZ += output.correctedZ;
            output.maxX += output.correctedX;
            output.maxY += output.correctedY;
            output.maxZ += output.correctedZ;
            output.depenetrated = true;
            output.collided = true;
            // Only the depenetration axes that actually moved set the vertical or horizontal
            // collision flags.
            output.verticalCollision = output.correctedY != 0.0D;
            output.horizontalCollision = output.correctedX != 0.0D
                    || output.correctedZ != 0.0D;
        }

        // Y is always clipped first. After that the horizontal axis with the larger magnitude is
        // clipped before the smaller one, and equal magnitudes take X first. Each step starts from
        // the box moved by the step before.
        if (!clipLivingAxis(output, pose, 1, deltaY)) return false;
        if (Math.abs(deltaX) < Math.abs(deltaZ)) {
            if (!clipLivingAxis(output, pose, 2, deltaZ)
                    || !clipLivingAxis(output, pose, 0, deltaX)) {
                return false;
            }
        } else if (!clipLivingAxis(output, pose, 0, deltaX)
                || !clipLivingAxis(output, pose, 2, deltaZ)) {
            return false;
        }
        // Validity is decided from the physics invalid flag accumulated over every clipping step,
        // not just the last one.
        output.valid = !output.physics.invalid;
        return output.valid;
    }

    /**
     * Returns the accepted fraction, clamped to [0, 1], of a straight
     * world-aligned AABB movement against the hull, or NaN on invalid input.
     */
    public static double clipLivingAabbTranslation(LivingCollisionScratch output,
            PreparedPose pose, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double deltaX,
            double deltaY, double deltaZ) {
        if (output == null) return Double.NaN;
        output.reset(minX, minY, minZ, maxX, maxY, maxZ);
        if (pose == null || !pose.valid || !validLivingBox(minX, minY, minZ, maxX, maxY, maxZ)
                || !finiteLivingMovement(deltaX, deltaY, deltaZ)) {
            return Double.NaN;
        }
        double fraction = DrillPhysicsHull.clipLivingAabbTranslation(pose,
                minX, minY, minZ, maxX, maxY, maxZ, deltaX, deltaY, deltaZ,
                output.physics);
        output.valid = Double.isFinite(fraction) && !output.physics.invalid;
        // The fraction is clamped into [0, 1], so a solver result slightly outside that range
        // never moves the box backward or beyond the requested delta.
        return output.valid ? Math.max(0.0D, Math.min(1.0D, fraction)) : Double.NaN;
    }

    /**
     * Pushes an already overlapping living AABB out of the hull and records the
     * correction; no movement is applied.
     */
    public static boolean depenetrateLivingAabbInto(LivingCollisionScratch output,
            PreparedPose pose, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        if (output == null) return false;
        output.reset(minX, minY, minZ, maxX, maxY, maxZ);
        if (pose == null || !pose.valid || !validLivingBox(minX, minY, minZ, maxX, maxY, maxZ)
                || !DrillPhysicsHull.depenetrateLivingAabb(pose, minX, minY, minZ,
                maxX, maxY, maxZ, output.physics)) {
            return false;
        }
        output.correctedX = output.physics.depenetrationX;
        output.correctedY = output.physics.depenetrationY;
        output.correctedZ = output.physics.depenetrationZ;
        // Unlike the movement resolver, a zero correction here leaves depenetrated and collided
        // false even when the solver succeeded.
        output.depenetrated = output.correctedX != 0.0D
                || output.correctedY != 0.0D || output.correctedZ != 0.0D;
        output.collided = output.depenetrated;
        output.verticalCollision = output.correctedY != 0.0D;
        output.horizontalCollision = output.correctedX != 0.0D || output.correctedZ != 0.0D;
        output.valid = !output.physics.invalid;
        return output.valid;
    }

    /** Axis-test budget for living-entity collision queries. */
    public static int maximumLivingCollisionAxisTests() {
        // This fixed budget is separate from maximumLivingAxisTestsRequired(), which reports the
        // hull's actual worst case.
        return 12_288;
    }

    /** Most axis tests a living-entity collision query can require. */
    public static int maximumLivingAxisTestsRequired() {
        return DrillPhysicsHull.maximumLivingAxisTestsRequired();
    }

    /** Largest depenetration distance for living entities. */
    public static double maximumLivingDepenetration() {
        return 2.0D;
    }

    private static boolean clipLivingAxis(LivingCollisionScratch output,
            PreparedPose pose, int axis, double delta) {
        // A zero delta skips the solver call, so it adds no axis tests and cannot set the invalid
        // flag.
        if (delta == 0.0D) return true;
        double deltaX = axis == 0 ? delta : 0.0D;
        double deltaY = axis == 1 ? delta : 0.0D;
        double deltaZ = axis == 2 ? delta : 0.0D;
        double fraction = DrillPhysicsHull.clipLivingAabbTranslation(pose,
                output.minX, output.minY, output.minZ, output.maxX, output.maxY,
                output.maxZ, deltaX, deltaY, deltaZ, output.physics);
        if (!Double.isFinite(fraction)) return false;
        // The clamp keeps the accepted distance between zero and the requested delta. Any fraction
        // below 1 counts as a collision on that axis.
        fraction = Math.max(0.0D, Math.min(1.0D, fraction));
        double accepted = delta * fraction;
        if (fraction < 1.0D) {
            output.collided = true;
            if (axis == 1) output.verticalCollision = true;
            else output.horizontalCollision = true;
        }
        if (axis == 0) {
            output.correctedX += accepted;
            output.minX += accepted;
            output.maxX += accepted;
        } else if (axis == 1) {
            output.correctedY += accepted;
            output.minY += accepted;
            output.maxY += accepted;
        } else {
            output.correctedZ += accepted;
            output.minZ += accepted;
            output.maxZ += accepted;
        }
        // The step fails if the solver has flagged the shared scratch invalid, even when it
        // returned a finite fraction.
        return !output.physics.invalid;
    }

    private static boolean validLivingBox(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        // The finiteness helper is reused for the corners. Boxes with zero or negative thickness
        // on any axis are rejected.
        return finiteLivingMovement(minX, minY, minZ) && finiteLivingMovement(maxX, maxY, maxZ)
                && minX < maxX && minY < maxY && minZ < maxZ;
    }

    private static boolean finiteLivingMovement(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /** Hull-to-hull interference between two drill poses. */
    public static boolean intersects(Pose first, Pose second) {
        return DrillPhysicsHull.intersects(first, second);
    }

    public static boolean intersects(PreparedPose first, PreparedPose second) {
        return DrillPhysicsHull.intersects(first, second);
    }

    /** Penetration score of the hull against one axis-aligned box. */
    public static double penetrationScore(Pose pose, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ) {
        return DrillPhysicsHull.penetrationScore(pose, minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static double penetrationScore(PreparedPose pose, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ) {
        return DrillPhysicsHull.penetrationScore(pose, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Whether a lateral/vertical rectangle intersects the hull's projected cross section. */
    public static boolean projectedCrossSectionIntersects(double minLateral,
            double minVertical, double maxLateral, double maxVertical) {
        return DrillPhysicsHull.projectedCrossSectionIntersects(minLateral, minVertical, maxLateral, maxVertical);
    }

    /** True when the rectangle lies entirely inside the projected cross section. */
    public static boolean projectedCrossSectionContains(double minLateral,
            double minVertical, double maxLateral, double maxVertical) {
        return DrillPhysicsHull.projectedCrossSectionContains(minLateral, minVertical, maxLateral, maxVertical);
    }

    /** Distance by which a lateral/vertical point lies outside the projected cross section. */
    public static double projectedCrossSectionOutsideDistance(double lateral,
            double vertical) {
        return DrillPhysicsHull.projectedCrossSectionOutsideDistance(lateral, vertical);
    }

    /** Number of broad-phase triangle candidates for a box query; 0 for a null box. */
    public static int candidateTriangleCount(Pose pose, Box terrain) {
        if (terrain == null) return 0;
        return DrillPhysicsHull.candidateTriangleCount(pose, terrain.minX, terrain.minY,
                terrain.minZ, terrain.maxX, terrain.maxY, terrain.maxZ);
    }

    public static int candidateTriangleCount(PreparedPose pose, Box terrain) {
        if (pose == null || terrain == null) return 0;
        return DrillPhysicsHull.candidateTriangleCount(pose, terrain.minX, terrain.minY,
                terrain.minZ, terrain.maxX, terrain.maxY, terrain.maxZ);
    }

    /** World-space bounds of a prepared pose. */
    public static Box bounds(PreparedPose pose) {
        return pose == null ? null : DrillPhysicsHull.worldBounds(pose);
    }

    /**
     * Collects up to {@code maximumCells} world cells intersected by the body at
     * any sampled pose of a sweep, sorted top-down, then by x and z.
     */
    public static List<Cell> sweptBodyCells(Pose from, Pose to, int maximumCells) {
        // A non-positive cell limit returns an empty list before any sampling work is done.
        if (!valid(from) || !valid(to) || maximumCells <= 0) return List.of();
        int samples = sweepSampleCount(from, to);
        // Motions that need more than MAX_SWEEP_SAMPLES samples yield no cells.
        if (samples < 0) return List.of();

        Set<Long> seen = new HashSet<>();
        List<Cell> cells = new ArrayList<>();
        // The loop includes both sample 0 and sample == samples, so the start and end poses are
        // always covered and there are samples + 1 poses.
        for (int sample = 0; sample <= samples; ++sample) {
            PreparedPose prepared = prepareSweepSample(from, to, sample, samples);
            appendPoseCells(prepared, seen, cells, maximumCells);
            // The sample loop stops as soon as the limit is reached, so when truncation happens
            // the cells kept are the ones seen earliest along the sweep, before sorting.
            if (cells.size() >= maximumCells) break;
        }
        // Rows with higher y come first. Within a row, cells run in ascending x and then ascending
        // z.
        cells.sort(Comparator.comparingInt(Cell::y).reversed()
                .thenComparingInt(Cell::x).thenComparingInt(Cell::z));
        // The returned list is unmodifiable.
        return List.copyOf(cells);
    }

    /**
     * Box enclosing the body at every sampled pose of a move, grown by padding;
     * null when the move cannot be sampled.
     */
    public static Box broadphase(Pose from, Pose to, double padding) {
        PreparedSweepBounds prepared = new PreparedSweepBounds();
        return prepareSweepBoundsInto(prepared, from, to, padding)
                ? new Box(prepared.minX, prepared.minY, prepared.minZ,
                prepared.maxX, prepared.maxY, prepared.maxZ) : null;
    }

    /**
     * Builds that sweep envelope into reusable scratch, using its single
     * reusable sample pose to unite every sampled body bound.
     */
    public static boolean prepareSweepBoundsInto(PreparedSweepBounds target,
            Pose from, Pose to, double padding) {
        if (target == null || !valid(from) || !valid(to)
                || !Double.isFinite(padding) || padding < 0.0D) {
            if (target != null) target.invalidate();
            return false;
        }
        int samples = sweepSampleCount(from, to);
        if (samples < 0) {
            target.invalidate();
            return false;
        }
        // The bounds start at opposite infinities so that the first sample always replaces them.
        // The loop always runs at least twice, so these starting values are never returned.
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int sample = 0; sample <= samples; ++sample) {
            // Every sample reuses the one nested pose. If any sample fails, both the bounds and
            // that pose are invalidated, so no partially united box is left as valid.
            if (!prepareSweepSampleInto(target.samplePose, from, to, sample, samples)) {
                target.invalidate();
                return false;
            }
            minX = Math.min(minX, target.samplePose.minX);
            minY = Math.min(minY, target.samplePose.minY);
            minZ = Math.min(minZ, target.samplePose.minZ);
            maxX = Math.max(maxX, target.samplePose.maxX);
            maxY = Math.max(maxY, target.samplePose.maxY);
            maxZ = Math.max(maxZ, target.samplePose.maxZ);
        }
        // A negative padding is rejected earlier, so these bounds only grow.
        target.minX = minX - padding;
        target.minY = minY - padding;
        target.minZ = minZ - padding;
        target.maxX = maxX + padding;
        target.maxY = maxY + padding;
        target.maxZ = maxZ + padding;
        target.valid = true;
        return true;
    }

    private static void appendPoseCells(PreparedPose pose, Set<Long> seen,
            List<Cell> cells, int maximumCells) {
        if (pose == null) return;
        Box bounds = DrillPhysicsHull.worldBounds(pose);
        if (bounds == null) return;
        // Adding EPSILON before floor keeps a bound lying within EPSILON below an integer face
        // from pulling in the cell beneath. A min of 4.99999999 gives cell 5, while 4.9 gives cell
        // 4.
        int minX = (int) Math.floor(bounds.minX + EPSILON);
        // Subtracting EPSILON before ceil and then 1 makes a max of exactly 12.0 give cell 11, so
        // a cell that only touches the bound face is never scanned. A max of 12.3 gives cell 12.
        int maxX = (int) Math.ceil(bounds.maxX - EPSILON) - 1;
        int minY = (int) Math.floor(bounds.minY + EPSILON);
        int maxY = (int) Math.ceil(bounds.maxY - EPSILON) - 1;
        int minZ = (int) Math.floor(bounds.minZ + EPSILON);
        int maxZ = (int) Math.ceil(bounds.maxZ - EPSILON) - 1;
        // The product is formed in long, so wide bounds cannot overflow int before the comparison.
        // A 16 x 5 x 16 span is 1280 cells and is scanned, while 16 x 5 x 32 is 2560 and is
        // skipped.
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        // Oversized poses are skipped entirely rather than scanned partially, so they add no cells
        // and no error is reported.
        if (volume > MAX_BROADPHASE_BLOCK_CANDIDATES) return;
        // The y-outer loop order matches the top-down, then x, then z order used by the final
        // sort. Every loop also stops as soon as the list reaches maximumCells.
        for (int y = minY; y <= maxY && cells.size() < maximumCells; ++y)
            for (int x = minX; x <= maxX && cells.size() < maximumCells; ++x)
                for (int z = minZ; z <= maxZ && cells.size() < maximumCells; ++z) {
                    if (intersects(pose, x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)) {
                        long key = packedCellKey(x, y, z);
                        // The seen set holds packed keys, so a cell found at several sweep samples
                        // is added only once.
                        if (seen.add(key)) {
                            cells.add(new Cell(x, y, z));
                        }
                    }
                }
    }

    private static boolean valid(Pose pose) {
        return pose != null && Double.isFinite(pose.x) && Double.isFinite(pose.y)
                && Double.isFinite(pose.z) && Float.isFinite(pose.yaw);
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double square(double value) {
        return value * value;
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        // The Java % operator keeps the sign of the dividend, so the result starts in (-360, 360)
        // and is then folded into [-180, 180). For example, 190 becomes -170 and -200 becomes 160.
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Packs a cell into one long: 26 bits of x, 26 bits of z, 12 bits of y. */
    private static long packedCellKey(int x, int y, int z) {
        // Bits 38-63 hold x, 12-37 hold z and 0-11 hold y, so distinct cells collide only when
        // their x or z differ by a multiple of 2^26 or their y by a multiple of 4096. The x field
        // fills the top bits, so the sign of the long follows bit 25 of x. Cell (-1, 5, 2) packs
        // to 0x03FF_FFFF << 38 | 2 << 12 | 5.
        return ((long) (x & 0x03FF_FFFF) << 38)
                | ((long) (z & 0x03FF_FFFF) << 12)
                | ((long) y & 0xFFFL);
    }
}
