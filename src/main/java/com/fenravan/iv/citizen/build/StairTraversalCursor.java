package com.fenravan.iv.citizen.build;

import java.util.Arrays;

/**
 * Guard for sequential stair-feet traversal. It owns only the last requested
 * index, visited feet, best distances and timers. Geometry and permissions are
 * validated by the caller before it asks for the next command.
 */
public final class StairTraversalCursor {
    /** Tick-boundary stall limits. */
    public static final long NO_PROGRESS_TICKS = 200;
    public static final long MAX_TRAVERSAL_TICKS = 2400;

    private final double[] bestDistances;
    private final boolean[] visited;
    private int requested = -1;
    private long started = Long.MIN_VALUE;
    private long lastProgress = Long.MIN_VALUE;

    public StairTraversalCursor(int size) {
        // Accepts up to 17 feet, more than MAX_FEET, so any valid route fits.
        if (size < 1 || size > 17) {
            throw new IllegalArgumentException("Invalid stair route length: " + size);
        }
        bestDistances = new double[size];
        visited = new boolean[size];
        reset();
    }

    public void reset() {
        requested = -1;
        lastProgress = Long.MIN_VALUE;
        started = Long.MIN_VALUE;
        Arrays.fill(bestDistances, Double.POSITIVE_INFINITY);
        Arrays.fill(visited, false);
    }

    /**
     * Select the immediate command for current cell {@code occupied}, stepping
     * toward {@code goal}, or the {@code seed} entry. Airborne movement keeps
     * the previous target instead of rescheduling.
     */
    public int next(int occupied, int goal, int seed, boolean grounded, long now) {
        checkIndex(goal);
        checkIndex(seed);
        begin(now);
        // While airborne the last target is kept. Rescheduling mid-jump would aim at the wrong
        // foot.
        if (!grounded && requested >= 0) return requested;
        if (grounded && occupied >= 0) {
            checkIndex(occupied);
            if (!visited[occupied]) {
                visited[occupied] = true;
                lastProgress = now;
            }
            // Moves one index toward the goal, in either direction.
            requested = occupied == goal ? goal : occupied + Integer.signum(goal - occupied);
        } else if (requested < 0) {
            requested = seed;
        }
        return requested;
    }

    /** Record only a meaningful decrease toward the requested landing. */
    public void observeDistance(int index, double distance, long now) {
        checkIndex(index);
        begin(now);
        if (!Double.isFinite(distance) || distance < 0.0) return;
        // Improvements under 0.025 do not count, so jitter cannot keep a stalled route alive.
        if (distance < bestDistances[index] - 0.025) {
            bestDistances[index] = distance;
            lastProgress = now;
        }
    }

    /** Record one committed world mutation as cursor progress. */
    public void mutationCommitted(long now) {
        begin(now);
        lastProgress = now;
    }

    public boolean expired(long now) {
        return started != Long.MIN_VALUE
                && (now < started
                || now - lastProgress >= NO_PROGRESS_TICKS
                || now - started >= MAX_TRAVERSAL_TICKS);
    }

    public int requestedIndex() { return requested; }

    private void begin(long now) {
        if (started == Long.MIN_VALUE) {
            started = now;
            lastProgress = now;
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= bestDistances.length) {
            throw new IndexOutOfBoundsException(index);
        }
    }
}
