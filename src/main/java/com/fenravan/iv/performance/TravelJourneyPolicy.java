package com.fenravan.iv.performance;

/**
 * Pure (Minecraft-free) timing policy for travel limits.
 *
 * <p>All units are caller-supplied: ticks and nanoseconds. Each limit is checked against both
 * a tick threshold and a wall-clock threshold.
 */
public final class TravelJourneyPolicy {

    /** ~5 minutes at 20 TPS. */
    public static final long MAX_TRAVEL_TICKS = 6000L;
    /** Matches {@link #MAX_TRAVEL_TICKS} in wall-clock time. */
    public static final long MAX_TRAVEL_NANOS = 300L * 1_000_000_000L;
    /** ~5 seconds at 20 TPS. */
    public static final long IDLE_RELEASE_TICKS = 100L;
    /** Matches {@link #IDLE_RELEASE_TICKS} in wall-clock time. */
    public static final long IDLE_RELEASE_NANOS = 5L * 1_000_000_000L;
    /**
     * Minimum time a lessee must hold its lease before it may be handed to another requester.
     */
    public static final long MIN_LEASE_HOLD_NANOS = 20L * 1_000_000_000L;

    private TravelJourneyPolicy() {}

    /**
     * Dual-threshold predicate: true once the elapsed time has reached at least {@code tickLimit}
     * AND {@code nanosLimit}.
     */
    public static boolean expired(
            long elapsedTicks, long tickLimit, long elapsedNanos, long nanosLimit) {
        // Both thresholds must pass, so a lag spike that slows ticks cannot expire early on ticks
        // alone, and fast ticks cannot expire early on wall-clock time alone.
        return elapsedTicks >= tickLimit && elapsedNanos >= nanosLimit;
    }

    /**
     * @return true when a travel journey has reached the maximum travel limits.
     */
    public static boolean journeyExhausted(long elapsedTicks, long elapsedNanos) {
        return expired(elapsedTicks, MAX_TRAVEL_TICKS, elapsedNanos, MAX_TRAVEL_NANOS);
    }

    /**
     * @return true when the idle release limits have been reached.
     */
    public static boolean leaseIdle(long elapsedTicks, long elapsedNanos) {
        return expired(elapsedTicks, IDLE_RELEASE_TICKS, elapsedNanos, IDLE_RELEASE_NANOS);
    }

    /**
     * True once a lessee has held its grant at least {@link #MIN_LEASE_HOLD_NANOS}.
     */
    public static boolean mayHandOver(long heldNanos) {
        // The check uses wall-clock time only, with no tick threshold, unlike the other limits.
        return heldNanos >= MIN_LEASE_HOLD_NANOS;
    }
}
