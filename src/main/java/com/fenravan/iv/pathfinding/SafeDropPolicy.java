package com.fenravan.iv.pathfinding;

/**
 * Decides whether a vertical drop is survivable for pathfinding, combining
 * the maximum drop height with the fall-tube, edge and water-landing rules.
 *
 * <p>All checks here are pure functions of the drop's Y delta and a few
 * boolean inputs; the caller is responsible for gathering those
 * inputs from the level.
 */
public final class SafeDropPolicy {

    private SafeDropPolicy() {}

    /** Maximum unmitigated drop height, in blocks. */
    public static final int MAX_DROP = 3;

    /** Drop height from which a water landing counts as safe even without support below. */
    public static final int WATER_LANDING_FROM = 2;

    /** True if moving from {@code fromY} down to {@code toY} is a vertical drop at all. */
    public static boolean isDrop(int fromY, int toY) {
        // Only a downward move counts as a drop. Level moves and climbs are not drops.
        return fromY - toY > 0;
    }

    /** Drop height in blocks; 0 when not actually dropping. */
    public static int dropHeight(int fromY, int toY) {
        return Math.max(0, fromY - toY);
    }

    /** True if {@code dropHeight} is within {@link #MAX_DROP}. */
    public static boolean withinDropLimit(int fromY, int toY) {
        return dropHeight(fromY, toY) <= MAX_DROP;
    }

    /**
     * Full safe-drop check for a single vertical step.
     *
     * @param fromY            origin Y
     * @param toY              landing Y
     * @param ladderInvolved   a ladder is involved in the drop
     * @param fallTubeClear    the column the mob falls through is clear
     * @param edgeCellClear    the edge cell of the drop is clear
     * @param landsInWater     the landing cell is water
     * @param landingSupported the landing cell is supported from below
     * @return true if this drop is safe (or not a drop at all)
     */
    public static boolean isSafeDrop(int fromY, int toY,
                                     boolean ladderInvolved,
                                     boolean fallTubeClear,
                                     boolean edgeCellClear,
                                     boolean landsInWater,
                                     boolean landingSupported) {
        // Anything that is not a drop passes straight away, before any other check.
        if (!isDrop(fromY, toY)) {
            return true;
        }
        if (ladderInvolved) {
            return false;
        }
        if (!withinDropLimit(fromY, toY)) {
            return false;
        }
        if (!fallTubeClear || !edgeCellClear) {
            return false;
        }
        if (landsInWater) {
            // Water lets a drop of 2 or 3 blocks pass without support below. A 1-block drop into
            // water still needs support. Any drop over MAX_DROP was already refused above, even
            // onto water.
            return dropHeight(fromY, toY) >= WATER_LANDING_FROM || landingSupported;
        }
        return landingSupported;
    }
}
