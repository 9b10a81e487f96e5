/*
 * Decides whether a viewer receives a vehicle's data. It reports whether a full snapshot is needed
 * for the last delivered revision, how far tracking reaches for a vehicle of a given size, and
 * whether tracking should start, continue or stop.
 */
package com.fenravan.iv.world.vehicle;

final class VehicleTrackingPolicy {
    static final double BASE_TRACKING_DISTANCE = 256.0;
    static final double TRACKING_HYSTERESIS = 32.0;

    enum Decision {
        IGNORE,
        ENTER,
        KEEP,
        LEAVE
    }

    private VehicleTrackingPolicy() {}

    /**
     * With current revision 10, a delivered revision of 9 or 10 avoids a full snapshot, while
     * null, 8 or 11 requires one.
     */
    static boolean needsFullSnapshot(Long deliveredRevision, long currentRevision) {
        return deliveredRevision == null
                || deliveredRevision < currentRevision - 1L
                || deliveredRevision > currentRevision;
    }

    static double trackingDistance(double width, double height, double depth) {
        if (!Double.isFinite(width) || !Double.isFinite(height) || !Double.isFinite(depth)) {
            return BASE_TRACKING_DISTANCE;
        }

        // Half the box diagonal extends the base range; sizes 6, 8 and 0 give a diagonal of 10 and
        // a distance of 261.
        double diagonal = Math.hypot(
                Math.max(0.0, width),
                Math.hypot(Math.max(0.0, height), Math.max(0.0, depth))
        );
        return BASE_TRACKING_DISTANCE + diagonal * 0.5;
    }

    static Decision decide(
            boolean tracked,
            boolean requiredDriver,
            double distanceSquared,
            double enterDistance
    ) {
        // A required driver is always tracked, whatever the distance.
        if (requiredDriver) {
            return tracked ? Decision.KEEP : Decision.ENTER;
        }

        if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0 ||
                !Double.isFinite(enterDistance) || enterDistance < 0.0) {
            return tracked ? Decision.LEAVE : Decision.IGNORE;
        }

        // Tracked vehicles get a radius 32 blocks wider; with enterDistance 256, tracking starts
        // within 256 and ends beyond 288.
        double radius = tracked ? enterDistance + TRACKING_HYSTERESIS : enterDistance;
        boolean inside = distanceSquared <= radius * radius;
        if (inside) {
            return tracked ? Decision.KEEP : Decision.ENTER;
        }
        return tracked ? Decision.LEAVE : Decision.IGNORE;
    }
}
