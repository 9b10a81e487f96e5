/*
 * Controls walks toward mine exit targets keyed by a long. A walk is rejected when its distance
 * stops shrinking or it runs too long, and a rejected key is barred for 200 ticks. A pause blocks
 * every attempt by game ticks and, when given, by a monotonic nanosecond clock. Each call passes
 * the current game time, and a game time that goes backwards resets all state. Two static checks
 * decide when a shaft ascent is owned and when the feet may be raised.
 */
package com.fenravan.iv.citizen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class RentalMineExitControl {
    static final long WALK_STALL_TICKS = 160L;
    static final long WALK_TOTAL_TICKS = 1200L;
    static final long REJECT_TICKS = 200L;
    static final int MAX_RISE_BLOCKS = 16;
    /**
     * Maps each key to the tick at which its rejection lapses; insertion order lets the oldest
     * entry be evicted once there are more than 64.
     */
    private final Map<Long, Long> rejected = new LinkedHashMap<>();
    private Long walkTarget;
    private long startedAt;
    private long progressedAt;
    /**
     * Long.MIN_VALUE means no tick seen yet, and for retryAt and retryAtNanos it means no pause is
     * set.
     */
    private long lastTick = Long.MIN_VALUE;
    private double bestDistance;
    private long retryAt = Long.MIN_VALUE;
    private long retryAtNanos = Long.MIN_VALUE;
    private static final long PAUSE_NANOS = TimeUnit.SECONDS.toNanos(5L);

    boolean isWalking() { return walkTarget != null; }
    Long walkTarget() { return walkTarget; }

    private void clock(long gameTime) {
        if (lastTick != Long.MIN_VALUE && gameTime < lastTick) reset();
        lastTick = gameTime;
    }

    boolean isPaused(long gameTime) { return isPaused(gameTime, Long.MIN_VALUE); }

    boolean isPaused(long gameTime, long monotonicNanos) {
        clock(gameTime);
        if (gameTime < retryAt) return true;
        // The nanosecond pause applies only when both a deadline and a current reading exist; the
        // pause holds while either limit has not passed.
        return retryAtNanos != Long.MIN_VALUE && monotonicNanos != Long.MIN_VALUE
                && monotonicNanos < retryAtNanos;
    }

    boolean mayTry(long key, long gameTime) {
        clock(gameTime);
        // Expired rejections are pruned on every check.
        rejected.entrySet().removeIf(entry -> gameTime >= entry.getValue());
        return gameTime >= retryAt && !rejected.containsKey(key);
    }

    boolean requestWalk(long key, long gameTime, double distanceSquared) {
        if (!mayTry(key, gameTime) || !Double.isFinite(distanceSquared) || distanceSquared < 0.0D) return false;
        double distance = Math.sqrt(distanceSquared);
        // Switching to a new key restarts both the stall timer and the total timer.
        if (walkTarget == null || walkTarget != key) {
            walkTarget = key;
            progressedAt = gameTime;
            startedAt = gameTime;
            bestDistance = distance;
            return true;
        }
        // Progress counts only when the distance drops more than 0.15 below the best so far; for
        // example, a best of 10.0 needs a distance under 9.85.
        if (distance < bestDistance - 0.15D) {
            bestDistance = distance;
            progressedAt = gameTime;
        }
        // 160 ticks without progress, or 1,200 ticks in all, rejects the key and ends the walk.
        if (gameTime - progressedAt >= WALK_STALL_TICKS
                || gameTime - startedAt >= WALK_TOTAL_TICKS) {
            reject(key, gameTime);
            return false;
        }
        return true;
    }

    void reject(long key, long gameTime) {
        clock(gameTime); rejected.put(key, gameTime + REJECT_TICKS);
        while (rejected.size() > 64) rejected.remove(rejected.keySet().iterator().next());
        clearWalk();
    }

    void clearWalk() { walkTarget = null; }
    void pause(long gameTime) { pause(gameTime, Long.MIN_VALUE); }

    void pause(long gameTime, long monotonicNanos) {
        clock(gameTime);
        clearWalk();
        // mayTry checks only this 100-tick limit, while isPaused also checks the 5-second
        // monotonic deadline.
        retryAt = gameTime + 100L;
        retryAtNanos = monotonicNanos == Long.MIN_VALUE
                ? Long.MIN_VALUE
                : monotonicNanos + PAUSE_NANOS;
    }
    void reset() { walkTarget = null; rejected.clear(); retryAt = Long.MIN_VALUE; retryAtNanos = Long.MIN_VALUE; lastTick = Long.MIN_VALUE; }

    static boolean ownsShaftAscent(boolean staircaseRisePending, boolean pathAdvancePending,
            boolean trackedMatchingRung, boolean restrictedTemporaryEntrySafety) {
        return !staircaseRisePending && !pathAdvancePending && trackedMatchingRung
                && restrictedTemporaryEntrySafety;
    }

    /**
     * Integer.MIN_VALUE means no floor was found, and the long additions keep a footY near the int
     * limit from wrapping.
     */
    static boolean mayRaise(int footY, int nearestColumnFloor,
            int blocksUsed, int worldHeight) {
        return nearestColumnFloor != Integer.MIN_VALUE
                // The target floor must be at least one block above the feet.
                && footY + 1L <= nearestColumnFloor
                // The protected foot column has three occupiable cells. Legs,
                // head, and the local ceiling/exit aperture must all be inside
                // the selected world before a mutation is attempted.
                && footY + 2L < worldHeight
                && blocksUsed >= 0 && blocksUsed < MAX_RISE_BLOCKS;
    }
}
