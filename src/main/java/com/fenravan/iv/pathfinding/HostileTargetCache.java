package com.fenravan.iv.pathfinding;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Per-mob hostile target cache — refresh-interval based.
 *
 * <p>The nearest hostile is looked up at most once per
 * {@code REFRESH_INTERVAL_TICKS} ticks; in between, the cached
 * LivingEntity ref is served as long as it is alive and not removed.
 *
 * <p>Not thread-safe — each instance belongs to one mob.
 */
public final class HostileTargetCache {

    /** Refresh interval in ticks — 0.5s. */
    private static final int REFRESH_INTERVAL_TICKS = 10;

    @Nullable
    private LivingEntity cachedTarget;
    private int cachedTick = Integer.MIN_VALUE;

    /**
     * Return the nearest hostile to {@code source}, using the
     * cache if it was refreshed within the last {@code REFRESH_INTERVAL_TICKS}
     * and the cached target is still alive. Otherwise scan via the shared registry.
     *
     * @param source the mob asking the question
     * @param radius search radius in blocks
     * @param currentTick current server tick, used for refresh gating
     */
    @Nullable
    public LivingEntity findNearest(PathfinderMob source, double radius, int currentTick) {
        if (source == null) return null;

        // Validate cached target is still alive + removed-safe. Stale refs
        // must not be read even if we're inside the refresh window.
        if (cachedTarget != null && (!cachedTarget.isAlive() || cachedTarget.isRemoved())) {
            cachedTarget = null;
            cachedTick = Integer.MIN_VALUE;
        }

        // If we refreshed THIS tick, return immediately — cheap path for
        // the same mob running multiple AI goals in the same tick.
        if (currentTick == cachedTick) {
            return cachedTarget;
        }

        // Still within refresh window? Serve cache.
        if (cachedTick != Integer.MIN_VALUE
            && (currentTick - cachedTick) < REFRESH_INTERVAL_TICKS) {
            return cachedTarget;
        }

        // Refresh.
        cachedTarget = RegistryHostileFinder.findNearest(source, radius);
        cachedTick = currentTick;
        return cachedTarget;
    }

    /** Force-clear the cache. */
    public void clear() {
        cachedTarget = null;
        cachedTick = Integer.MIN_VALUE;
    }
}
