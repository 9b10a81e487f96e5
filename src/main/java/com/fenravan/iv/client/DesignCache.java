package com.fenravan.iv.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LRU cache for design content.
 * Thread-safe implementation guarded by a read-write lock.
 * 
 * Features:
 * - LRU eviction policy with a fixed size limit
 * - Thread-safe access
 * - Cache statistics for monitoring
 */
public class DesignCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignCache.class);
    /**
     * Once a put makes the size 51, the least recently accessed entry is evicted.
     */
    private static final int MAX_CACHE_SIZE = 50; // Maximum number of cached designs
    
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private final LinkedHashMap<String, CachedDesign> cache;
    /**
     * These are plain longs, so they are only read or written while holding a lock.
     */
    private long hitCount = 0;
    private long missCount = 0;
    
    /**
     * Represents a cached design with its content and metadata
     */
    private static class CachedDesign {
        final String data;
        final long timestamp;
        
        CachedDesign(String data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }
    
    public DesignCache() {
        // LinkedHashMap with access order for LRU behavior
        this.cache = new LinkedHashMap<String, CachedDesign>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CachedDesign> eldest) {
                // This runs after each put. Returning true drops exactly one eldest entry, so the
                // size never exceeds MAX_CACHE_SIZE.
                return size() > MAX_CACHE_SIZE;
            }
        };
    }
    
    /**
     * Gets design data from cache
     * @param designName The design name (cache key)
     * @return Optional containing the design data if found in cache
     */
    public Optional<String> get(String designName) {
        // An access-ordered get reorders the map and updates counters, so it needs the write lock
        cacheLock.writeLock().lock();
        try {
            // A null key behaves like any other key, because LinkedHashMap accepts one null key.
            CachedDesign cached = cache.get(designName);
            if (cached != null) {
                hitCount++;
                LOGGER.debug("Cache hit for design: {} (hits: {}, misses: {})", 
                    designName, hitCount, missCount);
                return Optional.of(cached.data);
            } else {
                missCount++;
                return Optional.empty();
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Stores design data in cache
     * @param designName The design name (cache key)
     * @param designData The design data to cache
     */
    public void put(String designName, String designData) {
        cacheLock.writeLock().lock();
        try {
            // A put on an existing key replaces its data and timestamp and counts as an access for
            // LRU order.
            cache.put(designName, new CachedDesign(designData, System.currentTimeMillis()));
            LOGGER.debug("Cached design: {} (cache size: {})", designName, cache.size());
        } finally {
            cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Invalidates a specific design (removes from cache)
     * @param designName The design name to invalidate
     */
    public void invalidate(String designName) {
        cacheLock.writeLock().lock();
        try {
            cache.remove(designName);
            LOGGER.debug("Invalidated cache for design: {}", designName);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Clears the entire cache
     */
    public void clear() {
        cacheLock.writeLock().lock();
        try {
            cache.clear();
            // The counters reset along with the entries, so the hit rate afterwards reflects only
            // new traffic.
            hitCount = 0;
            missCount = 0;
            LOGGER.info("Cache cleared");
        } finally {
            cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Gets cache statistics
     * @return Cache statistics including hit rate
     */
    public CacheStats getStats() {
        // A read lock is enough here because nothing is mutated. It can still run concurrently
        // only with other getStats calls, since get takes the write lock.
        cacheLock.readLock().lock();
        try {
            long total = hitCount + missCount;
            // The result is a percentage from 0 to 100. For example, 3 hits and 1 miss give 75.0.
            // With no lookups it gives 0.0 instead of dividing by zero.
            double hitRate = total > 0 ? (100.0 * hitCount / total) : 0.0;
            return new CacheStats(hitCount, missCount, cache.size(), hitRate);
        } finally {
            cacheLock.readLock().unlock();
        }
    }
    
    /**
     * Cache statistics
     */
    public static class CacheStats {
        public final long hits;
        public final long misses;
        public final int size;
        public final double hitRate;
        
        public CacheStats(long hits, long misses, int size, double hitRate) {
            this.hits = hits;
            this.misses = misses;
            this.size = size;
            this.hitRate = hitRate;
        }
        
        @Override
        public String toString() {
            return String.format("CacheStats{hits=%d, misses=%d, size=%d, hitRate=%.1f%%}", 
                hits, misses, size, hitRate);
        }
    }
}
