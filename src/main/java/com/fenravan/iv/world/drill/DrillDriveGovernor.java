/*
 * Maps a drill's drive state to motion limits and tracks progress through a circular frontier
 * list. Mode picks the speed cap, acceleration and turn rate, and a retreat intent overrides the
 * mode for speed and acceleration. The frontier methods wrap a cursor modulo the list size and
 * report when a pass has reached the end of the list.
 */
package com.fenravan.iv.world.drill;

public final class DrillDriveGovernor {
    public enum Mode { OPEN, CUTTING, DEFERRED, BLOCKED }

    public static final double OPEN_ROAD_SPEED = 0.20D;
    public static final double REVERSE_REQUEST_LIMIT = 0.24D;
    public static final double CUTTING_MAX_SPEED = 0.105D;
    public static final double CUTTING_MIN_SPEED = 0.065D;
    public static final double DEFERRED_CRAWL_SPEED = 0.045D;
    public static final double BLOCKED_RETRY_SPEED = 0.030D;
    public static final double OPEN_ACCELERATION = 0.015D;
    public static final double BORING_ACCELERATION = 0.012D;
    public static final double RETREAT_ACCELERATION = 0.018D;
    public static final double COASTING_FRICTION = 0.84D;

    private DrillDriveGovernor() {}

    public static double requestedSpeedLimit(
        final Mode mode, final float load, final boolean retreatIntent
    ) {
        if (retreatIntent) {
            return REVERSE_REQUEST_LIMIT;
        }
        // A null mode falls back to BLOCKED_RETRY_SPEED, the lowest non-retreat cap.
        final Mode safeMode = mode == null ? Mode.BLOCKED : mode;
        return switch (safeMode) {
            case OPEN -> OPEN_ROAD_SPEED;
            case CUTTING -> cuttingSpeed(load);
            case DEFERRED -> DEFERRED_CRAWL_SPEED;
            case BLOCKED -> BLOCKED_RETRY_SPEED;
        };
    }

    public static double acceleration(final Mode mode, final boolean retreatIntent) {
        if (retreatIntent) {
            return RETREAT_ACCELERATION;
        }
        // Every mode other than OPEN, including null, uses the slower boring acceleration.
        return mode == Mode.OPEN ? OPEN_ACCELERATION : BORING_ACCELERATION;
    }

    public static double turnRate(
        final double currentSpeed, final Mode mode
    ) {
        final double normalized = Math.min(
            1.0D,
            Math.abs(Double.isFinite(currentSpeed) ? currentSpeed : 0.0D)
                / OPEN_ROAD_SPEED
        );
        // Speed is normalized against OPEN_ROAD_SPEED and capped at 1, so the rate falls linearly
        // from 1.05 at rest to 0.75 at 0.20 or faster. A non-finite speed counts as rest.
        final double openRate = 1.05D - 0.30D * normalized;
        // Non-OPEN modes are capped at 0.82. At speed 0.10 the open rate is 0.90, so a cutting
        // drill gets 0.82.
        return mode == Mode.OPEN ? openRate : Math.min(openRate, 0.82D);
    }

    public static boolean isBoringGoverned(final Mode mode) {
        // Null counts as not governed here, unlike requestedSpeedLimit, which treats null as
        // BLOCKED.
        return mode != null && mode != Mode.OPEN;
    }

    public static boolean frontierCycleComplete(
        final int cursor, final int visited, final int size
    ) {
        if (size <= 0 || visited <= 0) {
            return false;
        }
        final int start = Math.floorMod(cursor, size);
        final int boundedVisited = Math.min(visited, size);
        // Returns true once the visited run reaches the end of the list from the wrapped start.
        // Example with size 10 and cursor 7: 3 visited gives 10 ≥ 10, which is true; 2 visited
        // gives 9, which is false.
        return boundedVisited >= size || (start + boundedVisited) >= size;
    }

    public static int nextFrontierCursor(
        final int cursor, final int visited, final int size
    ) {
        if (size <= 0) {
            return 0;
        }
        final int start = Math.floorMod(cursor, size);
        if (visited <= 0) {
            return start;
        }
        // Visits past size are clamped, so the cursor moves at most one lap. Cursor 7, visited 5
        // and size 10 give 12 mod 10 = 2.
        return Math.floorMod(start + Math.min(visited, size), size);
    }

    /**
     * A terminal cell that was claimed but committed nothing before a transient
     * stop is not counted as serviced.
     */
    public static int servicedFrontierCells(
        final int visited,
        final boolean terminalClaimed,
        final int committedBeforeCell,
        final int committedAfterCell,
        final boolean transientStop
    ) {
        // Negative counts are treated as zero, and the subtraction below is also floored at zero.
        final int bounded = Math.max(0, visited);
        return transientStop
            && terminalClaimed
            && committedAfterCell == committedBeforeCell
            ? Math.max(0, bounded - 1)
            : bounded;
    }

    /**
     * Frontier cleanup may be retained only while forward alone is held, power
     * and authorization remain, and the horizontal pose is unchanged.
     */
    public static boolean mayRetainFrontierCleanup(
        final boolean forward,
        final boolean backward,
        final boolean left,
        final boolean right,
        final boolean powered,
        final boolean authorized,
        final boolean sameHorizontalPose
    ) {
        return forward
            && !backward
            && !left
            && !right
            && powered
            && authorized
            && sameHorizontalPose;
    }

    private static double cuttingSpeed(final float load) {
        // A non-finite load counts as full load, which gives the slowest cutting speed. Load 0.5
        // gives 0.105 - 0.04 × 0.5 = 0.085.
        final double boundedLoad = Float.isFinite(load) ? Math.max(0.0D, Math.min(1.0D, load)) : 1.0D;
        return CUTTING_MAX_SPEED
            - (CUTTING_MAX_SPEED - CUTTING_MIN_SPEED) * boundedLoad;
    }
}
