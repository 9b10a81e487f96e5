package com.fenravan.iv.pathfinding;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tick-bound fair replan queue.
 *
 * Requesters are served in FIFO order: only the oldest waiter is told it is first.
 * A waiter keeps its place in line for as long as it keeps requesting; a waiter that
 * has not requested for {@link #EXPIRE_AFTER_TICKS} ticks is dropped.
 *
 * Capacity is bounded ({@link #MAX_WAITERS}); requesters that are not yet in line
 * are refused while the queue is full.
 *
 * NOT thread-safe on its own.
 */
final class FairReplanQueue {

    /** Bound on retained waiters. */
    private static final int MAX_WAITERS = 256;

    /** Ticks after which a waiter that stopped requesting is dropped. */
    private static final int EXPIRE_AFTER_TICKS = 40;

    private final Map<UUID, Long> waiters = new LinkedHashMap<>();
    private long tick = 0L;

    /**
     * Advance one tick. Expired waiters are dropped so subsequent requests
     * from them start a fresh queue position rather than resuming a stale one.
     */
    void nextTick() {
        // Expiry is measured from the last request: a waiter last seen at tick 10 is dropped at
        // tick 50.
        tick++;
        waiters.entrySet().removeIf(e -> tick - e.getValue() >= EXPIRE_AFTER_TICKS);
    }

    /**
     * Offer {@code requester} a replan slot, in FIFO order.
     *
     * @return true iff {@code requester} is the oldest waiter. false otherwise
     *         (caller retries later).
     */
    boolean isFirst(UUID requester) {
        if (requester == null) return false;
        // If the queue is full and this requester isn't already in line, refuse
        // outright rather than grow unbounded.
        if (!waiters.containsKey(requester) && waiters.size() >= MAX_WAITERS) {
            return false;
        }
        // LinkedHashMap keeps insertion order: re-putting an existing key keeps its
        // place and only refreshes the time of its last request.
        waiters.put(requester, tick);
        // The map is non-empty here because requester was just put, so next() cannot fail.
        UUID oldest = waiters.keySet().iterator().next();
        return oldest.equals(requester);
    }

    /** Mark {@code requester} served/abandoned so it starts fresh next time. */
    void remove(UUID requester) {
        waiters.remove(requester);
    }

    /** Drop all waiters. */
    void clear() {
        waiters.clear();
    }
}
