/*
 * Does plain arithmetic on doubles with no world access, so it accepts any position. It returns
 * false for an airborne builder or any NaN or infinite coordinate before computing a distance.
 */
package com.fenravan.iv.pathfinding;

/**
 * Construction arrival requires the builder to be on the ground, horizontally
 * within {@link #HORIZONTAL_TOLERANCE} of the target and vertically within
 * {@link #VERTICAL_TOLERANCE}.
 */
public final class ConstructionArrivalPolicy {
    public static final double HORIZONTAL_TOLERANCE = 0.25D;
    public static final double VERTICAL_TOLERANCE = 1.0D / 16.0D;

    private ConstructionArrivalPolicy() {
    }

    public static boolean reached(
            double x,
            double y,
            double z,
            boolean onGround,
            double targetX,
            double targetY,
            double targetZ) {
        if (!onGround
                || !Double.isFinite(x)
                || !Double.isFinite(y)
                || !Double.isFinite(z)
                || !Double.isFinite(targetX)
                || !Double.isFinite(targetY)
                || !Double.isFinite(targetZ)) {
            return false;
        }

        double horizontalX = x - targetX;
        double horizontalZ = z - targetZ;
        // Comparing squared horizontal distance avoids a square root, and the boundary counts as
        // arrived: offsets 0.2 and 0.15 give 0.04 + 0.0225 = 0.0625, exactly 0.25².
        return horizontalX * horizontalX + horizontalZ * horizontalZ
                <= HORIZONTAL_TOLERANCE * HORIZONTAL_TOLERANCE
                && Math.abs(y - targetY) <= VERTICAL_TOLERANCE;
    }
}
