package com.fenravan.iv.pathfinding;

/** Small immutable description of a climb along a ladder spanning minY..maxY. */
record LadderRouteSegment(int entryY, int targetY, int direction) {
    static LadderRouteSegment select(int fromY, int goalY, int minY, int maxY) {
        // Null means no climb: an empty ladder span or no height change.
        if (minY > maxY || goalY == fromY) return null;
        int dir = Integer.compare(goalY, fromY);
        int entry = Math.max(minY, Math.min(maxY, fromY));
        // The climber must already be on the span or one block off it, and not on the far side
        // opposite the travel direction.
        if (Math.abs((long) entry - fromY) > 1 || (long) dir * (entry - fromY) < 0) return null;
        // Upward travel may end one block above the top rung to step off the ladder.
        int target = dir > 0 ? Math.min(goalY, maxY + 1) : Math.max(goalY, minY);
        // No climb is needed if the target is not beyond fromY in the travel direction.
        if ((long) dir * (target - fromY) <= 0) return null;
        return new LadderRouteSegment(entry, target, dir);
    }

    /**
     * True once y has passed targetY in the travel direction.
     */
    boolean reversesAt(int y) { return (long) direction * (y - targetY) < 0; }

    /** Climb time budget: 200 ticks plus 10 per block, clamped to 400..100000. */
    static int existingClimbTicks(int fromY, int targetY) {
        // Example: a 30-block climb gives 200 + 300 = 500 ticks; short climbs floor at 400.
        return (int) Math.max(20L * 20L, Math.min(100_000L, 200L + 10L * Math.abs((long) targetY - fromY)));
    }
}
