package com.fenravan.iv.world.vehicle.render;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VehicleLODManager - Level of Detail (LOD) system for vehicle rendering
 *
 * Features:
 * - Distance-based LOD calculation
 * - Mesh caching per vehicle with LRU eviction
 * - Block culling based on LOD level
 * - Configurable via LODConfigLoader
 */
public class VehicleLODManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleLODManager.class);

    // Configuration
    private boolean lodEnabled = true;
    private float lodTransitionSmoothing = 0.1f;
    private int maxCachedMeshes = 50;

    // LOD mesh cache: Vehicle UUID -> Cached mesh data
    private static class LODMeshCache {
        LODLevel currentLevel;
        long lastCalculation;
        Map<BlockPos, BlockState> cachedBlocks;

        LODMeshCache(LODLevel level) {
            this.currentLevel = level;
            this.lastCalculation = System.currentTimeMillis();
            this.cachedBlocks = new HashMap<>();
        }
    }

    /**
     * The access-ordered LinkedHashMap (third argument true) turns get into a recency update.
     * removeEldestEntry then drops the least recently used vehicle once size exceeds
     * maxCachedMeshes, which is read on each insert.
     */
    private final Map<UUID, LODMeshCache> meshCache = new LinkedHashMap<UUID, LODMeshCache>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > maxCachedMeshes; // LRU eviction
        }
    };

    // Statistics for debugging
    private long lastStatsUpdate = 0;
    private int blocksSkippedThisFrame = 0;
    private int cacheHits = 0;
    private int cacheMisses = 0;
    private LODConfigLoader configLoader;

    // Default constructor using singleton
    public VehicleLODManager() {
        this(null);
    }

    // Constructor with custom config loader
    public VehicleLODManager(LODConfigLoader customConfigLoader) {
        // If custom loader provided, use it; otherwise use singleton
        if (customConfigLoader != null) {
            this.configLoader = customConfigLoader;
        } else {
            // Use the singleton LODConfigLoader to get configuration
            this.configLoader = LODConfigLoader.getInstance();
        }

        // Load configuration from the config loader
        loadConfigurationFromLoader();

        if (configLoader.isDebugEnabled()) {
            LOGGER.info("\ud83d\udd27 VehicleLODManager initialized with configuration: {}", configLoader);
            configLoader.printConfig();
        }
    }

    /**
     * Load configuration values from LODConfigLoader
     */
    private void loadConfigurationFromLoader() {
        this.lodEnabled = configLoader.isLODEnabled();
        this.lodTransitionSmoothing = configLoader.getTransitionSmoothing();
        this.maxCachedMeshes = configLoader.getMaxCachedMeshes();

        if (configLoader.isDebugEnabled()) {
            LOGGER.info("\u2705 LOD Configuration loaded: enabled={}, maxCache={}, smoothing={}",
                lodEnabled, maxCachedMeshes, lodTransitionSmoothing);
        }
    }

    /**
     * Calculate LOD level based on distance from camera to vehicle center
     * @param cameraPos Camera position
     * @param vehiclePos Vehicle world position
     * @return LOD level based on distance
     */
    public LODLevel calculateLODLevel(Vector3d cameraPos, Vector3d vehiclePos) {
        // A disabled LOD system, or a missing position, always yields HIGH.
        if (!lodEnabled || cameraPos == null || vehiclePos == null) {
            return LODLevel.HIGH; // Full detail when disabled or invalid positions
        }

        double distance = cameraPos.distance(vehiclePos);
        return LODLevel.fromDistance(distance);
    }

    /**
     * Get culled blocks based on LOD level
     * HIGH: All blocks
     *
     * @param allBlocks All blocks in vehicle
     * @param lodLevel Current LOD level
     * @param vehicleId Vehicle ID for caching
     * @return Filtered blocks for rendering
     */
    public Map<BlockPos, BlockState> getCulledBlocks(Map<BlockPos, BlockState> allBlocks,
                                                     LODLevel lodLevel,
                                                     UUID vehicleId) {
        // HIGH returns the caller's own map, not a copy, and does not touch the cache or the
        // counters.
        if (lodLevel == LODLevel.HIGH || !lodEnabled) {
            return allBlocks; // HIGH = no culling
        }

        // Check cache
        LODMeshCache cache = meshCache.get(vehicleId);
        // A cached result is reused only when it is at the same level and under a second old. It
        // is keyed by vehicle only, so block changes within that second are not seen.
        if (cache != null && cache.currentLevel == lodLevel && isCacheValid(cache)) {
            cacheHits++;
            return cache.cachedBlocks;
        }

        cacheMisses++;

        // Calculate culled blocks
        Map<BlockPos, BlockState> culledBlocks = performBlockCulling(allBlocks, lodLevel);

        // Cache result
        if (cache == null) {
            cache = new LODMeshCache(lodLevel);
            meshCache.put(vehicleId, cache);
        } else {
            cache.currentLevel = lodLevel;
            cache.lastCalculation = System.currentTimeMillis();
        }
        cache.cachedBlocks = culledBlocks;

        // Update statistics
        blocksSkippedThisFrame += allBlocks.size() - culledBlocks.size();

        return culledBlocks;
    }

    /**
     * Get LOD statistics for monitoring
     *
     * @return LOD statistics snapshot
     */
    public LODStatistics getStatistics() {
        return new LODStatistics(
            lodEnabled,
            meshCache.size(),
            cacheHits,
            cacheMisses,
            blocksSkippedThisFrame
        );
    }

    /**
     * Clear cache and hit/miss counters
     */
    public void clearCache() {
        meshCache.clear();
        cacheHits = 0;
        cacheMisses = 0;
        LOGGER.info("\ud83e\uddf9 LOD mesh cache cleared");
    }

    /**
     * Enable or disable LOD system
     */
    public void setLODEnabled(boolean enabled) {
        this.lodEnabled = enabled;
        if (enabled) {
            LOGGER.info("\u2705 LOD system enabled");
        } else {
            LOGGER.info("\u274c LOD system disabled (rendering at HIGH detail)");
        }
    }

    /**
     * Set smoothing factor for LOD transitions (0.0 to 1.0)
     */
    public void setTransitionSmoothing(float factor) {
        // Clamps the value to [0, 1]; for example, 1.7 becomes 1.
        this.lodTransitionSmoothing = Math.max(0, Math.min(1, factor));
    }

    /**
     * Set maximum cached meshes
     */
    public void setMaxCachedMeshes(int max) {
        // The floor is 10, but the constructor takes the configured value without that floor.
        this.maxCachedMeshes = Math.max(10, max);
    }

    /**
     * Get cache size
     */
    public int getCacheSize() {
        return meshCache.size();
    }

    public boolean isLODEnabled() {
        return lodEnabled;
    }

    // ===== PRIVATE HELPER METHODS =====

    /**
     * Perform the actual block culling
     */
    private Map<BlockPos, BlockState> performBlockCulling(final Map<BlockPos, BlockState> allBlocks,
                                                          final LODLevel lodLevel) {
        int targetCount = lodLevel.getBlockCount(allBlocks.size());

        // When the target is not below the block count, a copy of all blocks is returned, so the
        // cache never aliases the input.
        if (allBlocks.size() <= targetCount) {
            return new HashMap<>(allBlocks); // No culling needed
        }

        final int finalTargetCount = targetCount;

        // Keep the highest-priority blocks up to the target count
        return cullingStrategy(allBlocks, lodLevel, finalTargetCount);
    }

    /**
     * Block culling strategy:
     * sort blocks by priority (structural first) and keep the top targetCount
     */
    private Map<BlockPos, BlockState> cullingStrategy(final Map<BlockPos, BlockState> allBlocks,
                                                      final LODLevel lodLevel,
                                                      final int targetCount) {
        Map<BlockPos, BlockState> result = new HashMap<>();

        // Sort blocks by priority, highest first
        List<Map.Entry<BlockPos, BlockState>> sortedBlocks = allBlocks.entrySet().stream()
            .sorted((a, b) -> {
                // Prioritize solid, structural blocks
                int priorityA = getBlockPriority(a.getValue());
                int priorityB = getBlockPriority(b.getValue());
                // Priorities are compared in reverse to sort high to low. The sort is stable, but
                // the order within a priority follows HashMap iteration, so which equal-priority
                // blocks survive is arbitrary.
                return Integer.compare(priorityB, priorityA);
            })
            .collect(Collectors.toList());

        // Take top priority blocks
        int blocksPerLevel = targetCount;

        for (int i = 0; i < Math.min(blocksPerLevel, sortedBlocks.size()); i++) {
            Map.Entry<BlockPos, BlockState> entry = sortedBlocks.get(i);
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Get render priority for a block state (higher = more important)
     */
    private int getBlockPriority(final BlockState block) {
        // The lowercased display name is matched, not a registry id. Config lists are checked
        // first, and the substring rules below apply only when no list matches.
        String blockName = block.getBlock().getName().getString().toLowerCase();

        // Check config loader for block categories
        if (configLoader != null) {
            if (configLoader.getStructuralBlocks().contains(blockName)) {
                return 3;
            } else if (configLoader.getSolidBlocks().contains(blockName)) {
                return 2;
            } else if (configLoader.getDecorativeBlocks().contains(blockName)) {
                return 1;
            }
        }

        // Fallback to default logic
        if (blockName.contains("stone") || blockName.contains("wood") ||
            blockName.contains("iron") || blockName.contains("brick") ||
            blockName.contains("concrete") || blockName.contains("obsidian") ||
            blockName.contains("log")) {
            return 3; // Highest priority - structural/solid blocks
        } else if (blockName.contains("terracotta") || blockName.contains("wool") ||
                   blockName.contains("glass") || blockName.contains("metal") ||
                   blockName.contains("dirt") || blockName.contains("sand")) {
            return 2; // Medium priority - decorative but important
        } else if (blockName.contains("flower") || blockName.contains("candle") ||
                   blockName.contains("carpet") || blockName.contains("slab") ||
                   blockName.contains("stair")) {
            return 1; // Lower priority - decorative non-structural
        }
        return 0; // Lowest priority - unknown
    }
    /**
     * Entries older than 1000 ms count as stale and are recomputed on the next request.
     */
    private boolean isCacheValid(LODMeshCache cache) {
        // Cache valid for 1 second
        return System.currentTimeMillis() - cache.lastCalculation < 1000;
    }

    /**
     * Get config loader
     */
    public LODConfigLoader getConfigLoader() {
        return configLoader;
    }

    /**
     * LOD statistics snapshot
     */
    public static class LODStatistics {
        public final boolean enabled;
        public final int cacheSize;
        public final int cacheHits;
        public final int cacheMisses;
        public final int blocksSkipped;

        public LODStatistics(boolean enabled, int cacheSize, int hits, int misses, int skipped) {
            this.enabled = enabled;
            this.cacheSize = cacheSize;
            this.cacheHits = hits;
            this.cacheMisses = misses;
            this.blocksSkipped = skipped;
        }

        public float getCacheHitRate() {
            int total = cacheHits + cacheMisses;
            // Returns a percentage. For example, 3 hits and 1 miss give 75.0, and no lookups give
            // 0.
            return total == 0 ? 0 : (float) cacheHits / total * 100;
        }

        public int getBlocksSkipped() {
            return blocksSkipped;
        }

        @Override
        public String toString() {
            return String.format("LODStatistics{enabled=%s, cacheSize=%d, hitRate=%.1f%%, skipped=%d}",
                enabled, cacheSize, getCacheHitRate(), blocksSkipped);
        }
    }
}
