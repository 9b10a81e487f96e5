package com.fenravan.iv.client.optimization;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;

import java.util.concurrent.TimeUnit;

import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering cache for block visibility and block properties.
 */
public class RenderingCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenderingCache.class);
    /**
     * Eager singleton; both caches exist from class load. The hit and miss counters are plain
     * longs with no synchronization.
     */
    private static final RenderingCache INSTANCE = new RenderingCache();

    // Block state caching
    private final Cache<BlockState, Boolean> blockVisibilityCache;

    // Block property caching
    private final Cache<String, CachedBlockProperties> blockPropertiesCache;

    // Statistics
    private long cacheHits = 0;
    /**
     * Hits and misses from both caches are added to the same pair of counters, so logStatistics
     * reports one mixed rate.
     */
    private long cacheMisses = 0;

    private RenderingCache() {
        // Cache visibility - 30 second TTL, 1000 max entries
        this.blockVisibilityCache = CacheBuilder.newBuilder()
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .maximumSize(1000)
                .weakKeys()
                .recordStats()
                .build();

        // Cache properties - 30 second TTL, 500 max entries
        this.blockPropertiesCache = CacheBuilder.newBuilder()
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .maximumSize(500)
                .recordStats()
                .build();

        // The numbers in this message are written out by hand and must be edited whenever the
        // builder settings change.
        LOGGER.info("RenderingCache initialized with optimized settings (1000/500 entries, 30s TTL)");
    }

    /**
     * Get singleton instance.
     */
    public static RenderingCache getInstance() {
        return INSTANCE;
    }

    /**
     * Check if a block is visible (not air).
     * Results are cached for performance.
     * @param state The BlockState to check
     * @return true if visible
     */
    public boolean isBlockVisible(BlockState state) {
        // A check-then-put sequence, not atomic: two concurrent misses both compute and both count
        // a miss. Caching is harmless here because the result depends only on the state.
        Boolean cached = blockVisibilityCache.getIfPresent(state);
        if (cached != null) {
            cacheHits++;
            return cached;
        }

        cacheMisses++;
        boolean visible = !state.isAir();
        blockVisibilityCache.put(state, visible);
        return visible;
    }

    /**
     * Get cached block properties.
     * @param state The BlockState
     * @return CachedBlockProperties containing various state properties
     */
    public CachedBlockProperties getBlockProperties(BlockState state) {
        String key = state.toString();
        CachedBlockProperties cached = blockPropertiesCache.getIfPresent(key);
        if (cached != null) {
            cacheHits++;
            return cached;
        }

        cacheMisses++;
        CachedBlockProperties props = new CachedBlockProperties(state);
        blockPropertiesCache.put(key, props);
        return props;
    }

    /**
     * Clear all caches.
     */
    public void clearAll() {
        blockVisibilityCache.invalidateAll();
        blockPropertiesCache.invalidateAll();
        // invalidateAll does not reset the hit and miss counters or Guava's recorded stats; they
        // keep building up.
        LOGGER.debug("RenderingCache cleared. Hits: {}, Misses: {}", cacheHits, cacheMisses);
    }

    /**
     * Get cache statistics for monitoring.
     */
    public String getCacheStats() {
        CacheStats visStats = blockVisibilityCache.stats();
        CacheStats propStats = blockPropertiesCache.stats();

        // Uses Guava's own stats, which track each cache separately, unlike the shared counters
        // reported by logStatistics.
        return String.format(
            "RenderingCache Stats:\n" +
            "  Visibility Cache: %d entries, %.2f%% hit rate\n" +
            "  Properties Cache: %d entries, %.2f%% hit rate",
            blockVisibilityCache.size(),
            visStats.hitRate() * 100,
            blockPropertiesCache.size(),
            propStats.hitRate() * 100
        );
    }

    /**
     * Log cache statistics to LOGGER.
     */
    public void logStatistics() {
        long total = cacheHits + cacheMisses;
        if (total > 0) {
            float hitRate = (100.0f * cacheHits) / total;
            // The format suffix in braces is not applied by SLF4J, so the message shows a literal
            // placeholder.
            LOGGER.info("RenderingCache Stats - Hit Rate: {:.1f}% ({}/{})",
                hitRate, cacheHits, total);
        }
    }

    /**
     * Cached block properties for fast access.
     */
    public static class CachedBlockProperties {
        public final boolean solid;
        public final boolean opaque;
        public final float destroyTime;

        /**
         * Only isAir is consulted: solid and opaque always hold the same value, and destroyTime is
         * always 0.6.
         */
        public CachedBlockProperties(BlockState state) {
            this.solid = !state.isAir();
            this.opaque = !state.isAir();
            this.destroyTime = 0.6f; // Simplified fixed value
        }
    }
}
