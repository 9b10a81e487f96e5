package com.fenravan.iv.citizen;

/**
 * Tracks distance actually made in one rental approach leg.
 */
final class RentalTravelProgress {
    /**
     * Ticks since the last counted improvement after which the leg counts as stalled.
     */
    static final long STALL_TICKS = 100L;
    /**
     * Hard cap on one leg's length, counted from begin regardless of progress.
     */
    static final long MAX_LEG_TICKS = 1200L;

    /**
     * Long.MIN_VALUE marks no leg, so matches fails until begin is called.
     */
    private long goal = Long.MIN_VALUE;
    private long leg = Long.MIN_VALUE;
    private long started;
    private long progressed;
    private long observed = Long.MIN_VALUE;
    private double best = Double.POSITIVE_INFINITY;

    boolean matches(final long goalKey, final long legKey) {
        return goal == goalKey && leg == legKey;
    }

    void begin(
            final long goalKey, final long legKey, final long gameTime,
            final double distSq) {
        goal = goalKey;
        leg = legKey;
        progressed = gameTime;
        started = gameTime;
        observed = Long.MIN_VALUE;
        best = valid(distSq) ? Math.sqrt(distSq) : Double.POSITIVE_INFINITY;
    }

    /** True when the leg has run too long or stopped measurably closing remaining distance. */
    boolean stalled(final long gameTime, final double distSq) {
        // Invalid distances and time running backwards report a stall at once rather than
        // corrupting the progress marks.
        if (!valid(distSq) || gameTime < started
                || observed != Long.MIN_VALUE && gameTime < observed) {
            return true;
        }
        // A stuck traveller may ask for the same tick many times, but it is not
        // new evidence that pathing progressed.
        if (gameTime == observed) {
            return gameTime - progressed >= STALL_TICKS
                    || gameTime - started >= MAX_LEG_TICKS;
        }
        observed = gameTime;
        final double distance = Math.sqrt(distSq);
        // Only a gain of more than 0.15 blocks counts, so jitter around a fixed spot cannot keep
        // the leg alive; at best 5.0, 4.9 is ignored and 4.8 resets the timer.
        if (distance < best - 0.15d) {
            best = distance;
            progressed = gameTime;
        }
        return gameTime - progressed >= STALL_TICKS
                || gameTime - started >= MAX_LEG_TICKS;
    }

    /**
     * Leaves started and progressed as they are; matches fails afterwards, so begin must run
     * before stalled is meaningful again.
     */
    void reset() {
        goal = Long.MIN_VALUE;
        leg = Long.MIN_VALUE;
        observed = Long.MIN_VALUE;
        best = Double.POSITIVE_INFINITY;
    }

    private static boolean valid(final double distSq) {
        return Double.isFinite(distSq) && distSq >= 0d;
    }
}
