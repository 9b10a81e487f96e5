package com.fenravan.iv.pathfinding;

final class BoundedNavigationProjection {
    private BoundedNavigationProjection() {
    }

    record Point(int x, int y, int z) {
    }

    /**
     * Returns the target itself when it lies within range; otherwise a whole-block point along the
     * same line.
     */
    static Point project(int x, int y, int z, int targetX, int targetY, int targetZ, int range) {
        // With range 1 the shortened length would be zero, leaving no room for rounding.
        if (range < 2) {
            throw new IllegalArgumentException("range must leave room for block rounding");
        }

        double dx = (double) targetX - x;
        double dy = (double) targetY - y;
        double dz = (double) targetZ - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= range) {
            return new Point(targetX, targetY, targetZ);
        }

        // Scale to one block short of the range so rounding to whole blocks
        // cannot push the point beyond it.
        double scale = (range - 1.0D) / distance;
        return new Point(
                (int) Math.round(x + dx * scale),
                (int) Math.round(y + dy * scale),
                (int) Math.round(z + dz * scale));
    }
}
