package com.fenravan.iv.citizen;

/**
 * Pure decision helpers for the tree bootstrap and trunk cutting: whether
 * enough wood is available, which trunk index to cut next, and whether a
 * support block is placeable from the feet.
 *
 * <p>Pure: no Minecraft types, no level access — everything is integers and
 * predicates.
 */
public final class TreeBootstrapPolicy {

    /** Logs needed for the bootstrap (1 log = 4 planks). */
    public static final int TOOL_BOOTSTRAP_LOGS = 2;
    /** Planks one log is worth. */
    public static final int PLANKS_PER_LOG = 4;
    /** How far above the feet a support block may be placed. */
    public static final int SUPPORT_FILL_REACH_ABOVE_FEET = 1;
    /** Number of stand attempts. */
    public static final int STAND_RETRIES = 8;

    private TreeBootstrapPolicy() {}

    /** Total wood in plank terms. */
    public static int plankValue(int logs, int planks) {
        // Negative counts are treated as zero; e.g. 1 log and 3 planks are worth 7 planks.
        return Math.max(0, logs) * PLANKS_PER_LOG + Math.max(0, planks);
    }

    /** True when the wood is worth less than two logs in planks. */
    public static boolean needsMoreBootstrapWood(int logs, int planks) {
        // The threshold is 8 planks, so 1 log and 4 planks is enough but 1 log and 3 planks is
        // not.
        return plankValue(logs, planks) < TOOL_BOOTSTRAP_LOGS * PLANKS_PER_LOG;
    }

    /**
     * Next trunk index to cut during the bootstrap — the lowest standing
     * log — or {@code -1} when {@code trunkSize} is non-positive or
     * {@code lowestStanding} is outside {@code [0, trunkSize)}.
     */
    public static int nextBootstrapCutIndex(int trunkSize, int lowestStanding) {
        if (trunkSize <= 0) return -1;
        // An index outside the trunk yields -1 rather than being clamped, so callers must check
        // for it before cutting.
        return (lowestStanding < 0 || lowestStanding >= trunkSize) ? -1 : lowestStanding;
    }

    /** True when index A is cut before index B (lower index first). */
    public static boolean cutsBeforeInBootstrap(int indexA, int indexB) {
        return indexA < indexB;
    }

    /** True when the support floor is within one block above or below the feet. */
    public static boolean supportIsPlaceableFromFeet(int supportFloorY, int feetY) {
        // Both bounds are inclusive: feetY 64 accepts support floors at 63, 64 and 65.
        return supportFloorY >= feetY - 1 && supportFloorY <= feetY + 1;
    }

    /** True when cutting above the lowest standing log would leave the crown floating. */
    public static boolean leavesFloatingCrown(int cutIndex, int lowestStandingIndex) {
        // Cutting exactly at the lowest standing index does not count as floating; only higher
        // indices do.
        return cutIndex > lowestStandingIndex;
    }
}
