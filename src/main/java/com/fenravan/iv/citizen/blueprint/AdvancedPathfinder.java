package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Advanced pathfinding with caching and validation
 */
public abstract class AdvancedPathfinder {

    private static final int MAX_CACHE_ENTRIES = 500;
    private static final long CACHE_ENTRY_TTL = 300_000;  // 5 minutes TTL

    protected final Level world;

    // ✅ Use ConcurrentHashMap for thread safety
    public final Map<String, CacheEntry> cache;
    protected long lastTickTime;

    public AdvancedPathfinder(Level world) {
        this.world = world;
        this.cache = new ConcurrentHashMap<>();
        this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Cache entry wraps a value with timestamp for TTL
     */
    public static class CacheEntry {
        public final Object value;
        /**
         * Wall-clock milliseconds at construction. Both the TTL and the age threshold in
         * cleanupCache compare against this value.
         */
        public final long timestamp;

        public CacheEntry(Object value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Get the world this pathfinder is operating in
     */
    public Level getWorld() {
        return world;
    }

    /**
     * Tick-based cache management
     */
    public void tick() {
        lastTickTime = System.currentTimeMillis();

        // Periodic cache cleanup
        cleanupCache();
    }

    /**
     * ✅ Optimized: Only cleanup when cache is more than half full
     */
    private int cleanupCounter = 0;
    private static final int CLEANUP_INTERVAL = 100;  // Check every 100 ticks

    /**
     * Must be called from tick() to advance the counter. Callers that never tick never expire or
     * trim anything.
     */
    private void cleanupCache() {
        cleanupCounter++;
        if (cleanupCounter < CLEANUP_INTERVAL) {
            return;  // Skip cleanup most ticks
        }
        cleanupCounter = 0;

        long now = System.currentTimeMillis();
        // Cleanup runs only on every 100th tick, and then only once the cache holds more than 250
        // entries. A cache of 250 or fewer keeps expired entries until it grows past that mark.
        int currentSize = cache.size();

        // Only cleanup if cache is more than half full
        if (currentSize <= MAX_CACHE_ENTRIES / 2) {
            return;
        }

        // Phase 1: Remove expired entries
        cache.entrySet().removeIf(e -> now - e.getValue().timestamp > CACHE_ENTRY_TTL);

        // Phase 2: If still over capacity, trim down towards 75% by removing older entries
        if (cache.size() > MAX_CACHE_ENTRIES) {
            // This trims toward 75% of the limit. With 600 entries left after expiry, toRemove =
            // 600 - 375 = 225.
            int toRemove = cache.size() - (MAX_CACHE_ENTRIES * 3 / 4);
            // Only entries older than 150 seconds may go in this pass. If too few are that old,
            // the cache stays above the limit until a later cleanup.
            long threshold = now - (CACHE_ENTRY_TTL / 2);  // Only remove older half of TTL

            Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
            int removed = 0;
            // ConcurrentHashMap iteration order is not insertion order, so the entries removed are
            // whichever old ones come first, not the oldest ones.
            while (iterator.hasNext() && removed < toRemove) {
                Map.Entry<String, CacheEntry> entry = iterator.next();
                if (entry.getValue().timestamp < threshold) {
                    iterator.remove();
                    removed++;
                }
            }
        }
    }

    /**
     * Clear the whole cache
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Get current cache size (for monitoring)
     */
    public int getCacheSize() {
        return cache.size();
    }

    /**
     * Whether the cache is over its size limit
     */
    @Deprecated
    public boolean shouldClearCache() {
        // Compares against the full limit of 500, while cleanupCache starts working at 250.
        return cache.size() > MAX_CACHE_ENTRIES;
    }

    /**
     * Find path between two points (to be implemented by subclasses)
     */
    public List<BlockPos> findPath(BlockPos start, BlockPos goal) {
        return new ArrayList<>();
    }

    /**
     * Find path with max distance limit
     */
    public List<BlockPos> findPath(BlockPos start, BlockPos goal, int maxDistance) {
        // Ignores maxDistance unless a subclass overrides this overload.
        return findPath(start, goal);
    }

    /**
     * Get terrain difficulty for navigation
     */
    public double getTerrainDifficulty(BlockPos start, BlockPos goal) {
        return 1.0;
    }
}
