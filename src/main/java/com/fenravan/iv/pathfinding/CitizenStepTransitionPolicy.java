package com.fenravan.iv.pathfinding;

final class CitizenStepTransitionPolicy {
    private CitizenStepTransitionPolicy() {
    }

    // Level and downward steps are always allowed; upward steps only along a single axis.
    static boolean permits(int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        // Widening to long keeps the differences from overflowing at extreme coordinates.
        long dx = Math.abs((long) toX - fromX);
        long dz = Math.abs((long) toZ - fromZ);
        long dy = (long) toY - fromY;
        // A step from (0,0,0) to (1,1,1) is refused; (1,1,0) and (1,0,1) are allowed.
        return dy <= 0L || dx == 0L || dz == 0L;
    }
}
