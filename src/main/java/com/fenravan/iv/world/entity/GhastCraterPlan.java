package com.fenravan.iv.world.entity;

/**
 * Geometry of a ghast crater job: a cursor walks the bounding cube of the crater sphere, one cell
 * per step, from the top layer down (so loose blocks above are cleared before their support),
 * then along z, then along x.
 */
final class GhastCraterPlan {
    /** Same bounds as the ghast explosion radius setting. */
    static final int MIN_RADIUS = 5;
    static final int MAX_RADIUS = 50;

    private GhastCraterPlan() {}

    static int clampRadius(int radius) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
    }

    /**
     * Radius 5 gives 11³ = 1331 cells, and radius 50 gives 101³ = 1030301, well within int.
     */
    static int totalCursorCount(int radius) {
        int side = 2 * radius + 1;
        return side * side * side;
    }

    /**
     * The cursor's lowest digit is y, so y changes fastest. Cursor 0 is the top layer, +radius.
     */
    static int offsetY(int cursor, int radius) {
        return radius - cursor % (2 * radius + 1);
    }

    static int offsetZ(int cursor, int radius) {
        int side = 2 * radius + 1;
        return (cursor / side) % side - radius;
    }

    static int offsetX(int cursor, int radius) {
        int side = 2 * radius + 1;
        return cursor / (side * side) - radius;
    }

    /** Chunk radius around the centre's chunk that covers every column of the crater. */
    static int requiredChunkRadius(int centerX, int centerZ, int radius) {
        // The shift by 4 floors into chunk coordinates, also for negatives. Centre x 20 with
        // radius 5 spans chunks 0 to 1, so the reach is 1.
        int reachX = Math.max((centerX >> 4) - ((centerX - radius) >> 4), ((centerX + radius) >> 4) - (centerX >> 4));
        int reachZ = Math.max((centerZ >> 4) - ((centerZ - radius) >> 4), ((centerZ + radius) >> 4) - (centerZ >> 4));
        return Math.max(reachX, reachZ);
    }
}
