/*
 * Fixes a leveling target frame from an origin, a horizontal direction and a forward offset. A
 * degenerate input yields an all-NaN footprint, and isValid checks that every component is finite
 * and that the direction has unit length.
 */
package com.fenravan.iv.world.leveling;

/**
 * Immutable leveling target: a center point, a normalized horizontal forward direction and a
 * target height. Retries reuse this exact coordinate frame.
 */
public record LevelingFootprint(
    double centerX,
    double centerY,
    double centerZ,
    double forwardX,
    double forwardZ,
    double targetHeight
) {
    private static final double NORMAL_EPSILON = 1.0E-6D;

    public static LevelingFootprint capture(
        double originX,
        double originY,
        double originZ,
        double forwardX,
        double forwardZ,
        double targetHeight,
        double forwardOffset
    ) {
        // A zero, near-zero or non-finite direction cannot be normalized, so the result is the
        // invalid footprint.
        double length = Math.hypot(forwardX, forwardZ);
        if (!Double.isFinite(length) || length <= NORMAL_EPSILON) {
            return invalid();
        }
        // For example, direction (3, 4) has length 5 and normalizes to (0.6, 0.8). With an offset
        // of 2, the center moves 1.2 along X and 1.6 along Z from the origin.
        double normalizedX = forwardX / length;
        double normalizedZ = forwardZ / length;
        return new LevelingFootprint(
            originX + normalizedX * forwardOffset,
            originY,
            originZ + normalizedZ * forwardOffset,
            normalizedX,
            normalizedZ,
            targetHeight
        );
    }

    /**
     * NaN fails Double.isFinite, so isValid always rejects this value.
     */
    public static LevelingFootprint invalid() {
        return new LevelingFootprint(
            Double.NaN,
            Double.NaN,
            Double.NaN,
            Double.NaN,
            Double.NaN,
            Double.NaN
        );
    }

    public boolean isValid() {
        if (!Double.isFinite(centerX)
            || !Double.isFinite(centerY)
            || !Double.isFinite(centerZ)
            || !Double.isFinite(forwardX)
            || !Double.isFinite(forwardZ)
            || !Double.isFinite(targetHeight)) {
            return false;
        }
        double lengthSquared = forwardX * forwardX + forwardZ * forwardZ;
        // The squared length is compared against 1 within the same epsilon used as the minimum
        // length in capture.
        return Math.abs(lengthSquared - 1.0D) <= NORMAL_EPSILON;
    }
}
