package com.fenravan.iv.citizen;

final class TravelStepPolicy {
    /** Largest single travel step. */
    static final int MAX_STEP = 48;
    /** Smallest step; lower bound after repeated failures. */
    static final int MIN_STEP = 8;
    /** Amount the step ceiling shrinks per consecutive failure. */
    static final int STEP_GRANULARITY = MIN_STEP;
    /** Failed rounds after which travel to a site is given up. */
    static final int SITE_TRAVEL_GIVE_UP_ROUNDS = 6;

    private TravelStepPolicy() {}

    static int stepCeiling(int consecutiveFailures) {
        // Zero or negative failure counts give the full step.
        if (consecutiveFailures <= 0) return MAX_STEP;
        // Computed in long so a huge failure count cannot overflow; e.g. 3 failures give 48 - 24 =
        // 24, and 5 or more clamp to 8.
        long reduced = (long) MAX_STEP - ((long) consecutiveFailures * MIN_STEP);
        return (int) Math.max(MIN_STEP, reduced);
    }

    static boolean stepCeilingExhausted(int consecutiveFailures) {
        // True from five consecutive failures on, since 48 - 5 * 8 reaches the floor of 8.
        return stepCeiling(consecutiveFailures) <= MIN_STEP;
    }

    /** True once at least six rounds have failed. */
    static boolean shouldGiveUpOnSite(int failedRounds) {
        return failedRounds >= SITE_TRAVEL_GIVE_UP_ROUNDS;
    }
}
