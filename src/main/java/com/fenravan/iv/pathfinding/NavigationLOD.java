package com.fenravan.iv.pathfinding;

/**
 * Navigation level-of-detail system.
 *
 * Scales how often navigation is ticked based on distance to the nearest player.
 *
 * LOD Tiers:
 *   NEAR (0-48 blocks): every tick, pathfinding allowed
 *   MEDIUM (48-128 blocks): every 5 ticks, pathfinding allowed
 *   FAR (128-256 blocks): every 20 ticks, no new pathfinding
 *   VERY_FAR (256+ blocks): every 100 ticks, no new pathfinding
 *
 * Uses squared distances (avoids sqrt).
 */
public final class NavigationLOD {

    /** LOD tier thresholds (squared distances) */
    private static final double NEAR_THRESHOLD_SQ = 48.0 * 48.0;     // 2304
    private static final double MEDIUM_THRESHOLD_SQ = 128.0 * 128.0;  // 16384
    private static final double FAR_THRESHOLD_SQ = 256.0 * 256.0;     // 65536

    /**
     * Each tier's interval is the number of ticks between navigation updates; it must stay at
     * least 1 because it is used as a modulo divisor.
     */
    public enum LODTier {
        NEAR(1),
        MEDIUM(5),
        FAR(20),
        VERY_FAR(100);

        /** Navigation tick interval for this tier */
        public final int tickInterval;

        LODTier(int tickInterval) {
            this.tickInterval = tickInterval;
        }
    }

    private NavigationLOD() {}

    /**
     * Determines the LOD tier for an entity based on distance to the nearest player.
     *
     * @param distSqToNearestPlayer - squared distance to closest player
     * @return LOD tier
     */
    public static LODTier getTier(double distSqToNearestPlayer) {
        // Bounds are inclusive: exactly 48 blocks (2304) is still NEAR, and exactly 256 blocks
        // (65536) is still FAR.
        if (distSqToNearestPlayer <= NEAR_THRESHOLD_SQ) {
            return LODTier.NEAR;
        } else if (distSqToNearestPlayer <= MEDIUM_THRESHOLD_SQ) {
            return LODTier.MEDIUM;
        } else if (distSqToNearestPlayer <= FAR_THRESHOLD_SQ) {
            return LODTier.FAR;
        } else {
            return LODTier.VERY_FAR;
        }
    }

    /**
     * Determines if navigation should be processed this tick based on LOD.
     * Skips navigation updates on non-interval ticks to save performance.
     *
     * @param tier         the entity's LOD tier
     * @param tickCount    current tick counter
     * @param entityId     entity ID (for staggering)
     * @return true if full navigation tick should proceed
     */
    public static boolean shouldTickNavigation(LODTier tier, int tickCount, int entityId) {
        // NEAR has interval 1, so every tick would pass the modulo anyway; the early return just
        // skips the arithmetic.
        if (tier == LODTier.NEAR) return true;

        // Staggers entities by id so that out-of-range mobs in one tier don't all tick on the same
        // frame; e.g. with interval 5, ids 3 and 4 fire on different ticks. A negative sum gives a
        // negative remainder, so such entities only fire when the sum is an exact multiple.
        int offset = (tickCount + entityId) % tier.tickInterval;
        return offset == 0;
    }

    /**
     * Determines if pathfinding may be started for this tier.
     * Only NEAR and MEDIUM tiers start pathfinding.
     *
     * @param tier the entity's LOD tier
     * @return true if pathfinding is allowed
     */
    public static boolean canStartPathfinding(LODTier tier) {
        // FAR and VERY_FAR entities may keep following an existing path but never start a new one.
        return tier == LODTier.NEAR || tier == LODTier.MEDIUM;
    }
}
