/*
 * Decides whether a body position has arrived at a waypoint. It must lie within 0.35 horizontally
 * of the waypoint block's centre and within 0.6 of its feet height.
 */
package com.fenravan.iv.pathfinding;

final class WaypointArrivalPolicy {
    private static final double HORIZONTAL_TOLERANCE = 0.35D;
    private static final double VERTICAL_TOLERANCE = 0.6D;

    private WaypointArrivalPolicy() {
    }

    static boolean hasReached(
            double bodyX, double bodyY, double bodyZ,
            int waypointX, double waypointFeetY, int waypointZ) {
        // Any non-finite coordinate, such as NaN or infinity, counts as not arrived.
        if (Double.isFinite(bodyX) == false
                || Double.isFinite(bodyY) == false
                || Double.isFinite(bodyZ) == false
                || Double.isFinite(waypointFeetY) == false) {
            return false;
        }
        // Example: waypoint x 10 has its centre at 10.5. A body at x 10.7 with dz 0.2 gives
        // hypot(0.2, 0.2) ≈ 0.28, which counts as reached.
        double dx = bodyX - (waypointX + 0.5D);
        double dz = bodyZ - (waypointZ + 0.5D);
        return Math.hypot(dx, dz) <= HORIZONTAL_TOLERANCE
                && Math.abs(bodyY - waypointFeetY) <= VERTICAL_TOLERANCE;
    }
}
