/*
 * Decides whether a terrain-work attempt blocks the drill, and builds a contact point with a unit
 * normal where a world box enters the drill's front cutter band. enteringCutterContact projects
 * the box onto the forward axis derived from yaw. It rejects boxes outside the longitudinal band
 * [4.65, 7.7] or with a top no higher than the floor clearance. It then tilts the reversed
 * horizontal movement direction by the box's vertical offset from the cutter center and pins the
 * hit point to a face of the box. Any non-finite or degenerate input yields null rather than an
 * exception.
 */
package com.fenravan.iv.world.drill;

public final class DrillTerrainContactPolicy {
    /**
     * The longitudinal limits are distances measured along the forward axis from the pose.
     */
    static final double CUTTER_MIN_LONGITUDINAL = 4.65D;
    static final double CUTTER_MAX_LONGITUDINAL = 7.7D;
    static final double CUTTER_CENTER_VERTICAL = 2.18D;
    static final double CUTTER_RADIUS = 2.1D;
    static final double CUTTER_FLOOR_CLEARANCE = 0.08D;
    private static final double EPSILON = 1.0e-7D;

    private DrillTerrainContactPolicy() {
    }

    public enum WorkSource {
        FRONT_REAMER,
        BLOCKING_CONTACT
    }

    public enum AttemptOutcome {
        MISS,
        NO_CHANGE,
        NOT_APPLICABLE,
        PRE_TARGET_FAILURE,
        DEFERRED,
        ACCEPTED_TARGET_FAILURE
    }

    /**
     * A null source or outcome, PRE_TARGET_FAILURE and DEFERRED never block, and
     * ACCEPTED_TARGET_FAILURE always blocks. The remaining outcomes (MISS, NO_CHANGE and
     * NOT_APPLICABLE) block only for BLOCKING_CONTACT.
     */
    public static boolean blocks(WorkSource source, AttemptOutcome outcome) {
        if (source == null || outcome == null
                || outcome == AttemptOutcome.PRE_TARGET_FAILURE
                || outcome == AttemptOutcome.DEFERRED) {
            return false;
        }
        if (outcome == AttemptOutcome.ACCEPTED_TARGET_FAILURE) {
            return true;
        }
        return source == WorkSource.BLOCKING_CONTACT;
    }

    public record ContactRay(double hitX, double hitY, double hitZ,
                             double normalX, double normalY, double normalZ) {
        /**
         * Besides finite values, the squared normal length must lie within 1e-6 of 1, so only unit
         * normals pass.
         */
        public boolean valid() {
            double length = normalX * normalX + normalY * normalY + normalZ * normalZ;
            return finite(hitX, hitY, hitZ)
                    && finite(normalX, normalY, normalZ)
                    && length > 1.0e-12D
                    && Math.abs(length - 1.0D) < 1.0e-6D;
        }
    }

    public static ContactRay enteringCutterContact(
            double poseX,
            double poseY,
            double poseZ,
            float yawDegrees,
            double movementX,
            double movementZ,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (!finite(poseX, poseY, poseZ)
                || !Float.isFinite(yawDegrees)
                || !finite(movementX, 0.0D, movementZ)
                || !validBox(minX, minY, minZ, maxX, maxY, maxZ)) {
            return null;
        }
        double movementLength = Math.hypot(movementX, movementZ);
        // Horizontal movement of 1e-7 or less gives no usable backward direction, so the result is
        // null.
        if (movementLength <= EPSILON || !Double.isFinite(movementLength)) {
            return null;
        }

        double yaw = Math.toRadians(yawDegrees);
        // The forward vector is (-sin yaw, cos yaw): yaw 0 faces +z and yaw 90 faces -x.
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double centerX = 0.5D * (minX + maxX);
        double centerZ = 0.5D * (minZ + maxZ);
        // centerU is the box center's distance along the forward axis, and half is the box's
        // half-extent projected onto that axis. For example, with yaw 0, the pose at the origin
        // and a box spanning x 0..1 and z 5..6, centerU = 5.5 and half = 0.5, so the span 5..6
        // overlaps the band.
        double centerU = (centerX - poseX) * forwardX + (centerZ - poseZ) * forwardZ;
        double half = Math.abs(forwardX) * (maxX - minX) * 0.5D
                + Math.abs(forwardZ) * (maxZ - minZ) * 0.5D;
        // A box that only touches a band end within EPSILON counts as outside, and a box whose top
        // is at or below poseY + 0.08 is ignored.
        if (centerU + half <= CUTTER_MIN_LONGITUDINAL + EPSILON
                || centerU - half >= CUTTER_MAX_LONGITUDINAL - EPSILON
                || maxY <= poseY + CUTTER_FLOOR_CLEARANCE + EPSILON) {
            return null;
        }

        double backwardX = -movementX / movementLength;
        double backwardZ = -movementZ / movementLength;
        double contactY = clamp(
                poseY + CUTTER_CENTER_VERTICAL,
                insetMinimum(minY, maxY),
                insetMaximum(minY, maxY)
        );
        // For example, a box spanning poseY to poseY + 1 gives contactY ≈ poseY + 1, so radialY ≈
        // 1.18 / 2.1 ≈ 0.562, a positive, upward-tilting value.
        double radialY = clamp(
                (poseY + CUTTER_CENTER_VERTICAL - contactY) / CUTTER_RADIUS,
                -1.0D,
                1.0D
        );
        // The backward part already has unit length, so dividing (backward, radialY) by sqrt(1 +
        // radialY²) yields a unit normal; with radialY 0.562 the divisor is about 1.147.
        double normalLength = Math.sqrt(1.0D + radialY * radialY);
        double normalX = backwardX / normalLength;
        double normalY = radialY / normalLength;
        double normalZ = backwardZ / normalLength;
        // The reference point is the box center's forward projection, clamped into the cutter band
        // and then clamped into the box's inset x and z ranges.
        double contactU = clamp(centerU, CUTTER_MIN_LONGITUDINAL, CUTTER_MAX_LONGITUDINAL);
        double referenceX = poseX + forwardX * contactU;
        double referenceZ = poseZ + forwardZ * contactU;
        double hitX = clamp(referenceX, insetMinimum(minX, maxX), insetMaximum(minX, maxX));
        double hitZ = clamp(referenceZ, insetMinimum(minZ, maxZ), insetMaximum(minZ, maxZ));
        // The hit point is moved onto the box face along whichever horizontal axis dominates the
        // normal; for example, a normal pointing toward -x uses minX.
        if (Math.abs(normalX) >= Math.abs(normalZ)) {
            hitX = normalX < 0.0D ? minX : maxX;
        } else {
            hitZ = normalZ < 0.0D ? minZ : maxZ;
        }

        ContactRay ray = new ContactRay(hitX, contactY, hitZ, normalX, normalY, normalZ);
        // If rounding leaves the normal outside the unit tolerance, the method returns null.
        return ray.valid() ? ray : null;
    }

    private static double insetMinimum(double minimum, double maximum) {
        // Spans of 4e-7 or less collapse to the midpoint, so the inset minimum never exceeds the
        // inset maximum.
        return maximum - minimum > 4.0e-7D ? minimum + 1.0e-7D : (minimum + maximum) * 0.5D;
    }

    private static double insetMaximum(double minimum, double maximum) {
        return maximum - minimum > 4.0e-7D ? maximum - 1.0e-7D : (minimum + maximum) * 0.5D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // An inverted range returns its midpoint rather than favoring either end.
        if (minimum > maximum) {
            return (minimum + maximum) * 0.5D;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean validBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return finite(minX, minY, minZ)
                && finite(maxX, maxY, maxZ)
                && minX < maxX
                && minY < maxY
                && minZ < maxZ;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x)
                && Double.isFinite(y)
                && Double.isFinite(z);
    }
}
