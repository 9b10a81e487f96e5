/*
 * Holds stateless static predicates that combine caller-computed flags with per-tick deltas and
 * return a boolean. Every numeric input is checked, and any non-finite value makes the result
 * false. Forward advance is measured by projecting the horizontal delta onto the normalized
 * forward vector and requiring more than ADVANCE_EPSILON (1e-7).
 */
package com.fenravan.iv.world.drill;

/**
 * Pure predicates deciding when drill motion authorizes terrain work or
 * grounded support commits.
 */
public final class DrillTerrainMotionPolicy {
    /** Minimum movement along an axis that counts as a real change. */
    private static final double ADVANCE_EPSILON = 1.0e-7D;

    private DrillTerrainMotionPolicy() {
    }

    /**
     * Forward intent is required. A pending valid blocked-forward state authorizes work without
     * looking at the motion; otherwise the horizontal delta must advance along forward by more
     * than 1e-7. For example, forward (0, 2) with delta (0, 0.5) gives longitudinal 0.5 and
     * returns true, while delta (0.5, 0) gives 0 and returns false.
     */
    public static boolean authorizesTerrainWork(
            boolean forwardIntent,
            boolean validBlockedForwardPending,
            double deltaX,
            double deltaZ,
            double forwardX,
            double forwardZ) {
        if (!forwardIntent) {
            return false;
        }
        if (validBlockedForwardPending) {
            return true;
        }
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
                || !Double.isFinite(forwardX) || !Double.isFinite(forwardZ)) {
            return false;
        }
        double lengthSquared = forwardX * forwardX + forwardZ * forwardZ;
        // A forward vector with squared length below 1e-12 has no usable direction.
        if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0e-12D) {
            return false;
        }
        double longitudinal = (deltaX * forwardX + deltaZ * forwardZ) / Math.sqrt(lengthSquared);
        return Double.isFinite(longitudinal) && longitudinal > ADVANCE_EPSILON;
    }

    /**
     * True only when the motion is a pure downward support settle: no horizontal
     * or yaw change, and a descent no larger than the support probe height.
     */
    public static boolean preservesBlockedForwardPendingAfterSupportRollback(
            boolean forwardIntent,
            boolean validBlockedForwardPending,
            boolean entitySweepClear,
            boolean verticalCollision,
            boolean onGround,
            double deltaX,
            double deltaY,
            double deltaZ,
            double yawDelta,
            double maximumSupportProbe) {
        if (!forwardIntent
                || !validBlockedForwardPending
                || !entitySweepClear
                || !verticalCollision
                || !onGround
                || !Double.isFinite(deltaX)
                || !Double.isFinite(deltaY)
                || !Double.isFinite(deltaZ)
                || !Double.isFinite(yawDelta)
                || !Double.isFinite(maximumSupportProbe)
                || maximumSupportProbe <= 0.0D) {
            return false;
        }
        // The descent is positive for downward motion. For example, with a probe of 0.5, deltaY =
        // -0.3 passes, while -0.6 and 0 both fail.
        double descent = -deltaY;
        return Math.abs(deltaX) <= ADVANCE_EPSILON
                && Math.abs(deltaZ) <= ADVANCE_EPSILON
                && Math.abs(yawDelta) <= ADVANCE_EPSILON
                && descent > ADVANCE_EPSILON
                && descent <= maximumSupportProbe + ADVANCE_EPSILON;
    }


    /**
     * Permits a grounded horizontal commit only for a clear, non-rotating,
     * downward-settling motion that advances straight along the forward axis.
     */
    public static boolean permitsGroundedSupportHorizontalCommit(
            boolean forwardIntent,
            boolean samePreapprovedHorizontalTarget,
            boolean horizontalTerrainSweepClear,
            boolean horizontalEntitySweepClear,
            boolean horizontalCollision,
            boolean verticalCollision,
            boolean onGround,
            double deltaX,
            double deltaY,
            double deltaZ,
            double yawDelta,
            double forwardX,
            double forwardZ,
            double maximumSupportProbe) {
        // Beyond the flags, the vertical delta must be strictly downward by more than 1e-7 and no
        // deeper than the probe plus 1e-7, with no yaw change.
        if (!forwardIntent
                || !samePreapprovedHorizontalTarget
                || !horizontalTerrainSweepClear
                || !horizontalEntitySweepClear
                || horizontalCollision
                || !verticalCollision
                || !onGround
                || !Double.isFinite(deltaX)
                || !Double.isFinite(deltaY)
                || !Double.isFinite(deltaZ)
                || !Double.isFinite(yawDelta)
                || !Double.isFinite(forwardX)
                || !Double.isFinite(forwardZ)
                || !Double.isFinite(maximumSupportProbe)
                || maximumSupportProbe <= 0.0D
                || Math.abs(yawDelta) > ADVANCE_EPSILON
                || deltaY >= -ADVANCE_EPSILON
                || deltaY < -maximumSupportProbe - ADVANCE_EPSILON) {
            return false;
        }

        double forwardLengthSquared = forwardX * forwardX + forwardZ * forwardZ;
        if (!Double.isFinite(forwardLengthSquared) || forwardLengthSquared < 1.0e-12D) {
            return false;
        }
        double inverseForwardLength = 1.0D / Math.sqrt(forwardLengthSquared);
        double normalizedForwardX = forwardX * inverseForwardLength;
        double normalizedForwardZ = forwardZ * inverseForwardLength;
        double longitudinal = deltaX * normalizedForwardX + deltaZ * normalizedForwardZ;
        // lateral is the delta's component along the perpendicular (-fz, fx). For example, with
        // forward (0, 1), delta (0, 0.2) gives longitudinal 0.2 and lateral 0, which passes, while
        // delta (0.01, 0.2) gives lateral -0.01, which fails.
        double lateral = deltaX * -normalizedForwardZ + deltaZ * normalizedForwardX;
        return Double.isFinite(longitudinal)
                && Double.isFinite(lateral)
                && longitudinal > ADVANCE_EPSILON
                && Math.abs(lateral) <= ADVANCE_EPSILON;
    }
}
