package com.fenravan.iv.pathfinding.terrain;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FluidState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logic: caches chunk-level terrain classification.
 * Server-authority. Thread-safe via ConcurrentHashMap.
 *
 * <p>Provides {@code Traversability} enum for each 16x16 chunk:
 * {@code PASSABLE}, {@code SWAMP}, {@code MOUNTAIN}, {@code BEACH},
 * {@code WATER_BODY}, {@code LAVA_REGION}, {@code UNKNOWN}.
 *
 * <p>Used by {@link BiomeWaypointPlanner} for routing around fluid bodies
 * and by terrain cost models for coarse-grained pathfinding.
 */
public class ChunkTerrainCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkTerrainCache.class);

    private static final ChunkTerrainCache INSTANCE = new ChunkTerrainCache();

    // Max cache size per dimension
    private static final int MAX_CACHE_SIZE = 2000;

    /**
     * Costs are relative chunk weights; UNKNOWN costs more than passable ground but is still
     * passable for isPassable.
     */
    public enum Traversability {
        PASSABLE(1.0),
        SWAMP(2.5),
        MOUNTAIN(3.0),
        BEACH(1.5),
        WATER_BODY(100.0),
        LAVA_REGION(1000.0),
        UNKNOWN(5.0);  // Default before first analysis

        private final double cost;

        Traversability(double cost) {
            this.cost = cost;
        }

        public double getCost() {
            return cost;
        }
    }

    // dimension → chunkPos (long-encoded) → traversability
    private final Map<ResourceKey<Level>, Map<Long, Traversability>> cacheByDimension =
            new ConcurrentHashMap<>();

    private ChunkTerrainCache() {
    }

    public static ChunkTerrainCache getInstance() {
        return INSTANCE;
    }

    /**
     * Classify a chunk and cache the result.
     * Samples 16 blocks across the chunk, checks biomes and fluid presence.
     */
    public Traversability classify(ServerLevel level, ChunkPos chunkPos) {
        ResourceKey<Level> dim = level.dimension();
        long key = chunkPos.toLong();

        // Check cache first
        Map<Long, Traversability> dimCache = cacheByDimension.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
        Traversability cached = dimCache.get(key);
        if (cached != null) return cached;

        // Compute classification
        Traversability result = computeTraversability(level, chunkPos);

        // Cache with eviction if too large
        if (dimCache.size() >= MAX_CACHE_SIZE) {
            // Simple eviction: remove first 10%
            Iterator<Map.Entry<Long, Traversability>> it = dimCache.entrySet().iterator();
            int toRemove = MAX_CACHE_SIZE / 10;
            while (it.hasNext() && toRemove-- > 0) {
                it.next();
                it.remove();
            }
        }
        dimCache.put(key, result);

        return result;
    }

    /**
     * Get traversability for a chunk. Returns {@code UNKNOWN} if not analyzed.
     */
    public Traversability getTraversability(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        // Never computes a classification, so results depend on earlier calls to classify for this
        // dimension.
        Map<Long, Traversability> dimCache = cacheByDimension.get(dimension);
        if (dimCache == null) return Traversability.UNKNOWN;
        return dimCache.getOrDefault(chunkPos.toLong(), Traversability.UNKNOWN);
    }

    /**
     * Get traversability for a chunk. Computes and caches on-demand if not cached.
     */
    public Traversability getTraversability(ServerLevel level, ChunkPos chunkPos) {
        ResourceKey<Level> dim = level.dimension();
        Map<Long, Traversability> dimCache = cacheByDimension.get(dim);

        if (dimCache != null) {
            Traversability cached = dimCache.get(chunkPos.toLong());
            if (cached != null) return cached;
        }

        return classify(level, chunkPos);
    }

    /**
     * Get cost for a chunk.
     */
    public double getTraversalCost(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        return getTraversability(dimension, chunkPos).getCost();
    }

    /**
     * Check if a chunk is passable (not water body or lava).
     */
    public boolean isPassable(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        Traversability t = getTraversability(dimension, chunkPos);
        // UNKNOWN counts as passable, so unanalysed chunks never block a route.
        return t != Traversability.WATER_BODY && t != Traversability.LAVA_REGION;
    }

    /**
     * Invalidate a single chunk (e.g., when blocks changed).
     */
    public void invalidate(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        Map<Long, Traversability> dimCache = cacheByDimension.get(dimension);
        if (dimCache != null) {
            dimCache.remove(chunkPos.toLong());
        }
    }

    /**
     * Clear all caches (e.g., on dimension unload or config reload).
     */
    public void clear() {
        cacheByDimension.clear();
        LOGGER.info("ChunkTerrainCache cleared");
    }

    /**
     * Clear cache for a specific dimension.
     */
    public void clearDimension(ResourceKey<Level> dimension) {
        cacheByDimension.remove(dimension);
    }

    private Traversability computeTraversability(ServerLevel level, ChunkPos chunkPos) {
        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();
        int seaLevel = level.getSeaLevel();

        int waterCount = 0;
        int lavaCount = 0;
        int swampCount = 0;
        int mountainCount = 0;
        int beachCount = 0;
        int totalSamples = 0;

        // Sample 16 points (4x4 grid) at sea level
        for (int dx = 0; dx < 16; dx += 4) {
            for (int dz = 0; dz < 16; dz += 4) {
                BlockPos samplePos = new BlockPos(startX + dx, seaLevel, startZ + dz);
                Holder<Biome> biome = level.getBiome(samplePos);
                totalSamples++;

                if (BiomeTerrainIntegration.isWaterBiome(biome)) {
                    waterCount++;
                } else if (BiomeTerrainIntegration.isNetherBiome(biome)) {
                    // Check for lava in Nether biomes
                    FluidState fluid = level.getFluidState(samplePos);
                    if (fluid.is(FluidTags.LAVA)) {
                        lavaCount++;
                    }
                    // Also check at y = 31 (lava lakes)
                    FluidState fluidBelow = level.getFluidState(samplePos.below(seaLevel - 31));
                    if (!fluid.is(FluidTags.LAVA) && fluidBelow.is(FluidTags.LAVA)) {
                        lavaCount++;
                    }
                } else if (BiomeTerrainIntegration.isSwampBiome(biome)) {
                    swampCount++;
                } else if (BiomeTerrainIntegration.isMountainBiome(biome)) {
                    mountainCount++;
                } else if (BiomeTerrainIntegration.isBeachBiome(biome)) {
                    beachCount++;
                }
            }
        }

        // Majority wins — more than half the samples must match
        int halfSamples = totalSamples / 2;

        // Lava is tested first and wins over every other majority.
        if (lavaCount > halfSamples) return Traversability.LAVA_REGION;
        if (waterCount > halfSamples) return Traversability.WATER_BODY;
        if (swampCount > halfSamples) return Traversability.SWAMP;
        if (mountainCount > halfSamples) return Traversability.MOUNTAIN;
        if (beachCount > halfSamples) return Traversability.BEACH;

        // If less than half but still significant
        if (waterCount > totalSamples / 4) return Traversability.SWAMP; // Partial water = swamp cost

        return Traversability.PASSABLE;
    }

    /**
     * Log cache statistics for diagnostics.
     */
    public void logStats() {
        int totalChunks = 0;
        for (var entry : cacheByDimension.entrySet()) {
            int dimSize = entry.getValue().size();
            totalChunks += dimSize;
            LOGGER.info("ChunkTerrainCache [{}]: {} chunks cached", entry.getKey().location(), dimSize);
        }
        LOGGER.info("ChunkTerrainCache total: {} chunks across {} dimensions",
                totalChunks, cacheByDimension.size());
    }
}
