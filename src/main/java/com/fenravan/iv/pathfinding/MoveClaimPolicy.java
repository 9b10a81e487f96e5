package com.fenravan.iv.pathfinding;

import java.util.concurrent.TimeUnit;

/**
 * Holds the thresholds and decisions used by MoveClaimLog.
 */
public final class MoveClaimPolicy {

    private MoveClaimPolicy() {
    }

    /**
     * Two claims contradict only when they come from different gates and disagree on the allowed bit.
     */
    public static boolean contradicts(String gateA, boolean allowedA, String gateB, boolean allowedB) {
        // A null gate never contradicts anything.
        if (gateA == null || gateB == null) return false;
        if (gateA.equals(gateB)) return false;
        return allowedA != allowedB;
    }

    /**
     * Reports only once both the tick interval and the time interval have passed.
     */
    public static boolean shouldReport(long ticksSinceLast, long tickInterval,
                                       long nanosSinceLast, long nanosInterval) {
        return ticksSinceLast >= tickInterval && nanosSinceLast >= nanosInterval;
    }

    public static boolean shouldReport(long ticksSinceLast, long nanosSinceLast) {
        return shouldReport(ticksSinceLast, REPORT_INTERVAL_TICKS,
                nanosSinceLast, REPORT_INTERVAL_NANOS);
    }

    /**
     * A standing claim stays alive for {@link #STANDING_CLAIM_NANOS}. Expired
     * standing claims are dropped at the top of {@code claim()} every call.
     */
    public static boolean standingClaimHolds(long ageNanos) {
        // For example, an age of 30,000,000,000 ns is exactly STANDING_CLAIM_NANOS, so the claim
        // no longer holds.
        return ageNanos >= 0 && ageNanos < STANDING_CLAIM_NANOS;
    }

    /**
     * The cap on tracked targets per map.
     */
    public static boolean atCapacity(int trackedTargets) {
        // With a cap of 32, the 33rd distinct target evicts the oldest one first.
        return trackedTargets >= MAX_TRACKED_TARGETS;
    }

    /**
     * The resolution order: {@code granted} won, {@code denied} turned the move away.
     */
    public static boolean firstIsTheGrant(boolean firstAllowed) {
        // The argument is the allowed bit of the earlier claim.
        return firstAllowed;
    }

    public static final long STANDING_CLAIM_NANOS = TimeUnit.SECONDS.toNanos(30);
    public static final int MAX_TRACKED_TARGETS = 32;

    public static final int REPORT_INTERVAL_TICKS = 100;
    public static final long REPORT_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
}
