/*
 * Rate-limits repeated attempts on the same goal and obstacle pair using a backoff delay per pair.
 * canAttempt allows an attempt when there is no record, when the tick went backwards, or when the
 * stored delay has passed. recordAttempt drops entries older than 200 ticks, doubles the delay and
 * keeps only the 16 most recently recorded pairs.
 */
package com.fenravan.iv.pathfinding;

import java.util.LinkedHashMap;
import java.util.Map;

/** Backoff for repeated attempts on the same goal/obstacle pair; a different pair is allowed immediately. */
final class NavigationRetryGate {
    private static final int MAX_ENTRIES = 16;
    private static final int FORGET_AFTER_TICKS = 200;
    private final Map<Key, Attempt> attempts = new LinkedHashMap<>();

    boolean canAttempt(long goal, long obstacle, long tick) {
        Attempt previous = attempts.get(new Key(goal, obstacle));
        return previous == null
                || tick < previous.tick
                || tick - previous.tick >= previous.delay;
    }

    void recordAttempt(long goal, long obstacle, long tick) {
        attempts.entrySet().removeIf(entry -> tick < entry.getValue().tick
                || tick - entry.getValue().tick >= FORGET_AFTER_TICKS);
        Key key = new Key(goal, obstacle);
        Attempt previous = attempts.remove(key);
        // Delays grow 20, 40, 80, then stay at 100. Removing before putting moves the key to the
        // end of the insertion order, so eviction always drops the oldest recorded pair.
        int delay = previous == null ? 20 : Math.min(100, previous.delay * 2);
        attempts.put(key, new Attempt(tick, delay));
        while (attempts.size() > MAX_ENTRIES) {
            attempts.remove(attempts.keySet().iterator().next());
        }
    }

    private record Key(long goal, long obstacle) {}
    private record Attempt(long tick, int delay) {}
}
