/*
 * Maps a leveling API status code to a drive mode, and each mode to a speed cap, without keeping
 * any state. Callers pass the bridge result to forResult, then read the chosen mode through
 * speedLimit and stopsImmediately. The speed tiers fall from OPEN through WORKING to DEFERRED, and
 * every other mode gets zero.
 */
package com.fenravan.iv.world.earthmoving;

/** Pure value-based drive policy. */
public final class EarthmovingDriveGovernor {
    public static final double OPEN_SPEED = 0.16D;
    public static final double WORKING_SPEED = 0.045D;
    public static final double DEFERRED_CRAWL_SPEED = 0.012D;

    private EarthmovingDriveGovernor() {}

    public enum Mode { OPEN, WORKING, DEFERRED, BLOCKED, UNPOWERED, UNAVAILABLE }

    /** API status codes: 1 clear, 2 progress, 3 blocked; 4 and 6 defer; anything else blocks. */
    public static Mode forResult(int apiStatus, boolean changed, boolean partial) {
        if (apiStatus == 1) return Mode.OPEN;
        // Status 2 without a change falls through to BLOCKED, as does 3 without partial. For
        // example, forResult(2, false, false) returns BLOCKED.
        if (apiStatus == 2 && changed) return Mode.WORKING;
        if (apiStatus == 3 && partial) return Mode.BLOCKED;
        if (apiStatus == 4 || apiStatus == 6) return Mode.DEFERRED;
        return Mode.BLOCKED;
    }

    public static double speedLimit(Mode mode) {
        return switch (mode) {
            case OPEN -> OPEN_SPEED;
            case WORKING -> WORKING_SPEED;
            case DEFERRED -> DEFERRED_CRAWL_SPEED;
            case BLOCKED, UNPOWERED, UNAVAILABLE -> 0.0D;
        };
    }

    /**
     * True for exactly the three modes whose speedLimit is 0.
     */
    public static boolean stopsImmediately(Mode mode) {
        return mode == Mode.BLOCKED || mode == Mode.UNPOWERED || mode == Mode.UNAVAILABLE;
    }
}
