/*
 * Ranks gather candidates so that a lower score wins.
 */
package com.fenravan.iv.citizen;

public final class GatherSelectionPolicy {

    public static final double ORE_DETOUR_BLOCKS = 8.0;

    public static final double FILLER_DETOUR_BLOCKS = 16.0;

    private GatherSelectionPolicy() {}

    /**
     * Takes a squared distance and adds 0, 8 or 16 by tier, so tier 2 at 2 blocks scores 10 and
     * beats tier 1 at 30; tier MAX_VALUE scores worst.
     */
    public static double score(int tier, double distSq) {
        if (tier == Integer.MAX_VALUE) return Double.MAX_VALUE;
        return Math.sqrt(distSq) + tierDetour(tier);
    }

    public static double tierDetour(int tier) {
        if (tier <= 1) return 0.0;
        return tier == 2 ? ORE_DETOUR_BLOCKS : FILLER_DETOUR_BLOCKS;
    }
}
