/*
 * Spreads per-entity periodic work over ticks by navigation distance tier and sleep state. Each
 * method maps the tier to an interval, or to a fixed true or false, and asks staggeredCheck
 * whether this entity's turn falls on the current tick, so farther entities do the work less often
 * and entities with different ids run on different ticks.
 */
package com.fenravan.iv.performance;

import com.fenravan.iv.pathfinding.NavigationLOD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityTickThrottler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityTickThrottler.class);

    private EntityTickThrottler() {}

    /**
     * Returns the interval itself on the entity's turn and 0 otherwise, so the average per tick
     * stays 1: at MEDIUM, 4.0 once every 4 ticks averages 1.0 a tick. Sleeping overrides the tier
     * with the 20-tick rate.
     */
    public static float getNeedsTickMultiplier(NavigationLOD.LODTier tier, boolean sleeping, int tickCount, int entityId) {
        if (sleeping) {
            return staggeredCheck(tickCount, entityId, 20) ? 20.0F : 0.0F;
        }
        return switch (tier) {
            case NEAR -> 1.0F;
            case MEDIUM -> staggeredCheck(tickCount, entityId, 4) ? 4.0F : 0.0F;
            case FAR -> staggeredCheck(tickCount, entityId, 10) ? 10.0F : 0.0F;
            case VERY_FAR -> staggeredCheck(tickCount, entityId, 20) ? 20.0F : 0.0F;
        };
    }

    public static boolean shouldSyncEntityData(NavigationLOD.LODTier tier, boolean sleeping, int tickCount, int entityId) {
        if (sleeping) return false;
        return switch (tier) {
            case NEAR -> staggeredCheck(tickCount, entityId, 5);
            case MEDIUM -> staggeredCheck(tickCount, entityId, 20);
            case FAR -> staggeredCheck(tickCount, entityId, 40);
            case VERY_FAR -> staggeredCheck(tickCount, entityId, 100);
        };
    }

    public static boolean shouldTickSickness(NavigationLOD.LODTier tier, boolean sleeping, int tickCount, int entityId) {
        if (sleeping) return false;
        return switch (tier) {
            case NEAR -> true;
            case MEDIUM -> staggeredCheck(tickCount, entityId, 5);
            case FAR -> staggeredCheck(tickCount, entityId, 20);
            case VERY_FAR -> staggeredCheck(tickCount, entityId, 40);
        };
    }

    /**
     * VERY_FAR entities never scan blocks, and even NEAR ones scan only every 20 ticks.
     */
    public static boolean canDoBlockScan(NavigationLOD.LODTier tier, boolean sleeping, int tickCount, int entityId) {
        if (sleeping) return false;
        return switch (tier) {
            case NEAR -> staggeredCheck(tickCount, entityId, 20);
            case MEDIUM -> staggeredCheck(tickCount, entityId, 40);
            case FAR -> staggeredCheck(tickCount, entityId, 100);
            case VERY_FAR -> false;
        };
    }

    /**
     * Sleeping entities still update state every 40 ticks instead of stopping, unlike the sync,
     * sickness, scan and speed checks, which return false while sleeping.
     */
    public static boolean shouldTickStateManager(NavigationLOD.LODTier tier, boolean sleeping, int tickCount, int entityId) {
        if (sleeping) return staggeredCheck(tickCount, entityId, 40);
        return switch (tier) {
            case NEAR -> true;
            case MEDIUM -> staggeredCheck(tickCount, entityId, 4);
            case FAR -> staggeredCheck(tickCount, entityId, 10);
            case VERY_FAR -> staggeredCheck(tickCount, entityId, 20);
        };
    }

    public static boolean shouldUpdateSpeedModifier(NavigationLOD.LODTier tier, boolean sleeping, int tickCount, int entityId) {
        if (sleeping) return false;
        return switch (tier) {
            case NEAR -> staggeredCheck(tickCount, entityId, 10);
            case MEDIUM -> staggeredCheck(tickCount, entityId, 20);
            case FAR -> staggeredCheck(tickCount, entityId, 40);
            case VERY_FAR -> staggeredCheck(tickCount, entityId, 100);
        };
    }

    /**
     * For a sleeping entity this is true on 19 of every 20 ticks and false on its staggered turn;
     * for an awake entity it is always false.
     */
    public static boolean shouldSkipSleepingEntity(boolean sleeping, int tickCount, int entityId) {
        if (!sleeping) return false;
        return !staggeredCheck(tickCount, entityId, 20);
    }

    /**
     * The tier argument does not affect the result: every entity is checked every 20 ticks at its
     * own offset.
     */
    public static boolean shouldCheckNightReset(NavigationLOD.LODTier tier, int tickCount, int entityId) {
        return staggeredCheck(tickCount, entityId, 20);
    }

    /**
     * Adding the id shifts each entity's phase: with interval 20, id 7 is due at ticks 13, 33 and
     * 53, while id 8 is due at 12, 32 and 52.
     */
    private static boolean staggeredCheck(int tickCount, int entityId, int interval) {
        return (tickCount + entityId) % interval == 0;
    }
}
