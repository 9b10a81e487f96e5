package com.fenravan.iv.pathfinding;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Remembers recent failed path searches, so a search to the same target from (almost) the same
 * start is not repeated at once: a failure counts for starts within 2 blocks, for 100 ticks.
 */
final class NearbyNavigationFailures {
    private static final int RADIUS = 2;
    private static final long TTL_TICKS = 100L;
    private static final int MAX_ENTRIES = 64;

    private record Failure(int x, int y, int z, long target, boolean mode, long tick) {
    }

    private final Deque<Failure> failures = new ArrayDeque<>();

    boolean contains(int x, int y, int z, long target, boolean mode, long now) {
        // Entries expire after 100 ticks; for example a failure at tick 1000 blocks searches until
        // tick 1099. Entries stamped after now are dropped too.
        failures.removeIf(f -> now - f.tick() >= TTL_TICKS || now < f.tick());
        for (Failure f : failures) {
            // Match on target and mode, with a start inside a 5×5×5 cube around the failed start.
            if (f.target() == target && f.mode() == mode && Math.abs(f.x() - x) <= RADIUS
                    && Math.abs(f.y() - y) <= RADIUS && Math.abs(f.z() - z) <= RADIUS) {
                return true;
            }
        }
        return false;
    }

    void remember(int x, int y, int z, long target, boolean mode, long now) {
        // At 64 entries the oldest is evicted; expired entries are only pruned in contains.
        if (failures.size() >= MAX_ENTRIES) failures.removeFirst();
        failures.addLast(new Failure(x, y, z, target, mode, now));
    }

    void clear() {
        failures.clear();
    }
}
