package com.fenravan.iv.pathfinding;

import java.util.UUID;

/**
 * Shares the pathfinding work of all navigators over the server ticks. Searches draw from a
 * per-tick budget (combat may use all of it, urgent most, normal work three quarters); full replans
 * are served one navigator at a time in FIFO order and stop once the tick's replan time is spent.
 * Used from the server thread only.
 */
public final class PathfindingBudgetManager {
    private static final PathfindingBudgetManager INSTANCE = new PathfindingBudgetManager();

    private static final int SEARCH_BUDGET_PER_TICK = 64;
    private static final int MAX_REPLANS_PER_TICK = 4;
    private static final long REPLAN_NANOS_PER_TICK = 2_000_000L;

    public enum Priority {
        COMBAT(1.0), URGENT(0.9), NORMAL(0.75);

        private final double share;

        Priority(double share) {
            this.share = share;
        }
    }

    private final FairReplanQueue replanQueue = new FairReplanQueue();
    private int searchesThisTick;
    private int replansThisTick;
    private long replanNanosThisTick;

    private PathfindingBudgetManager() {}

    public static PathfindingBudgetManager getInstance() {
        return INSTANCE;
    }

    /** Takes one search step from this tick's budget; false when the priority's share is used up. */
    public boolean tryAcquire(Priority priority) {
        // The priorities share one counter: NORMAL stops at 48 searches (64 × 0.75), URGENT at 58
        // (64 × 0.9), COMBAT at 64. Once normal work has used 48, only urgent and combat searches
        // continue.
        if (searchesThisTick >= SEARCH_BUDGET_PER_TICK * priority.share) return false;
        searchesThisTick++;
        return true;
    }

    /** Grants a full replan to the longest-waiting navigator while this tick has replan time left. */
    public boolean tryAcquireReplan(UUID navigator) {
        // Only the head of the queue may replan. The time limit is checked before the replan, so
        // the last granted one can run past 2 ms.
        if (!replanQueue.isFirst(navigator)
                || replansThisTick >= MAX_REPLANS_PER_TICK || replanNanosThisTick >= REPLAN_NANOS_PER_TICK) {
            return false;
        }
        // A granted navigator leaves the queue.
        replanQueue.remove(navigator);
        replansThisTick++;
        return true;
    }

    public void recordReplanTime(long nanos) {
        // Negative durations are ignored.
        replanNanosThisTick += Math.max(0L, nanos);
    }

    /** Takes the navigator out of the replan line. */
    public void cancelReplan(UUID navigator) {
        replanQueue.remove(navigator);
    }

    /** Called once per server tick. */
    public void resetBudget() {
        searchesThisTick = 0;
        replansThisTick = 0;
        replanNanosThisTick = 0L;
        replanQueue.nextTick();
    }

    /** Called when the server stops. */
    public void clear() {
        replanQueue.clear();
        // The queue is cleared before the counters are reset.
        resetBudget();
    }
}
