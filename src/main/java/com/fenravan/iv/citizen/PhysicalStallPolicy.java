/*
 * Decides from still-time samples when a client stall should be reported and when a physical
 * recovery should be tried. Long.MIN_VALUE in any timestamp means "never happened". Reports need
 * both a tick count and a wall-clock span. Recovery needs driving, at least two reports, and a
 * 30-second gap since the last recovery.
 */
package com.fenravan.iv.citizen;

import java.util.concurrent.TimeUnit;

/** Pure physical-recovery decisions for client stall samples. */
final class PhysicalStallPolicy {
    /**
     * This is a squared distance, so the anchor radius is 2.
     */
    static final double ANCHOR_RADIUS_SQUARED = 4.0D;
    static final int STALL_TICKS = 200;
    static final long STALL_NANOS = TimeUnit.SECONDS.toNanos(10L);
    static final long REPORT_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10L);
    static final int REPORTS_BEFORE_RECOVERY = 2;

    private PhysicalStallPolicy() {
    }

    /**
     * NaN or infinite distances count as having left the anchor.
     */
    static boolean staysAtAnchor(double distanceSquared) {
        return Double.isFinite(distanceSquared) && distanceSquared <= ANCHOR_RADIUS_SQUARED;
    }

    static boolean shouldReport(int stillTicks,
                                long stillSinceNanos,
                                long nowNanos,
                                long lastReportNanos) {
        // Both conditions must hold: 200 still ticks and 10 seconds of elapsed time. For example,
        // 250 ticks over 12 seconds with the last report 11 seconds ago gives true.
        if (stillTicks < STALL_TICKS) return false;
        if (stillSinceNanos == Long.MIN_VALUE
                || nowNanos - stillSinceNanos < STALL_NANOS) return false;
        return lastReportNanos == Long.MIN_VALUE
                || nowNanos - lastReportNanos >= REPORT_INTERVAL_NANOS;
    }

    static long stillSeconds(long stillSinceNanos, long nowNanos) {
        // Returns zero for an unknown start or a clock that reads earlier than the start.
        // Otherwise the result is truncated, so 2.9 seconds gives 2.
        if (stillSinceNanos == Long.MIN_VALUE || nowNanos < stillSinceNanos) return 0L;
        return (nowNanos - stillSinceNanos) / 1_000_000_000L;
    }

    static final long RECOVERY_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30L);

    static boolean shouldRecover(boolean driving,
                                 int reports,
                                 long lastRecoveryNanos,
                                 long nowNanos) {
        // Recovery is refused when not driving or when fewer than two reports have been made. The
        // first recovery has no time gap to wait for.
        if (!driving || reports < REPORTS_BEFORE_RECOVERY) return false;
        return lastRecoveryNanos == Long.MIN_VALUE
                || nowNanos - lastRecoveryNanos >= RECOVERY_INTERVAL_NANOS;
    }
}
