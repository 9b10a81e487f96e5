package com.fenravan.iv.performance;

import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.MarketplaceBlockEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BuildingRegistry - indexed building lookup system.
 * 
 * <p>Maintains a spatial index of building positions by type and chunk
 * for efficient villager-to-building lookups.</p>
 * 
 * <p><b>Thread Safety:</b></p>
 * <ul>
 *   <li>Indexes are backed by ConcurrentHashMap</li>
 *   <li>Registration, unregistration and clearing are synchronized</li>
 * </ul>
 * 
 * <p><b>Performance:</b></p>
 * <ul>
 *   <li>Registration: O(1)</li>
 *   <li>Unregistration: O(1)</li>
 *   <li>Lookup by type and radius: visits every chunk in the radius</li>
 * </ul>
 */
@SuppressWarnings("null")
public class BuildingRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingRegistry.class);
    
    /** Singleton instance */
    private static final BuildingRegistry INSTANCE = new BuildingRegistry();
    
    public static BuildingRegistry getInstance() {
        return INSTANCE;
    }
    
    // ========== Data Structures ==========
    
    /** Building types for categorization */
    public enum BuildingType {
        HOME,           // Villager houses
        BARRACKS,       // Military buildings
        WAREHOUSE,      // Storage/logistics
        LUMBERJACK_HUT, // Wood gathering zones
        MINE,           // Stone gathering zones
        FARM,           // Food farming
        RANCHER,        // Animal herding
        BUILDERS_HUT,   // Construction
        FRIDGE,         // Food storage
        SAWMILL,        // Wood processing
        WINDMILL,       // Grain processing
        MARKETPLACE,    // Trading
        RESEARCH_CENTER // Technology
    }
    
    /**
     * Index: Dimension -> BuildingType -> Set<BlockPos>
     */
    private final Map<ResourceKey<Level>, Map<BuildingType, Set<BlockPos>>> buildings = new ConcurrentHashMap<>();
    
    /**
     * Spatial index: Dimension -> Chunk -> Building entries
     */
    private final Map<ResourceKey<Level>, Map<Long, Set<BuildingEntry>>> chunkIndex = new ConcurrentHashMap<>();
    
    /**
     * Monotonic revision sequence for cache busting.
     */
    private final AtomicLong revisionSequence = new AtomicLong();
    
    /**
     * Per-dimension revision numbers.
     */
    private final Map<ResourceKey<Level>, Long> dimensionRevisions = new ConcurrentHashMap<>();
    
    /**
     * Entry in the spatial index
     */
    private record BuildingEntry(BuildingType type, BlockPos pos) {
        /**
         * Equality and hashing cover exactly type and position, the fields unregister rebuilds to
         * find an entry.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof BuildingEntry that) {
                return type == that.type && pos.equals(that.pos);
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return 31 * type.hashCode() + pos.hashCode();
        }
    }
    
    // ========== Registration ==========
    
    /**
     * Register a building at the given position.
     * 
     * @param dimension The dimension key
     * @param type The building type
     * @param pos The building block position
     */
    // Synchronized to prevent races with concurrent register/unregister calls.
    public synchronized void register(ResourceKey<Level> dimension, BuildingType type, BlockPos pos) {
        if (dimension == null || type == null || pos == null) return;
        
        BlockPos immutablePos = pos.immutable();
        
        // Both indexes always get the same immutable position, so unregister's equality-based
        // removal matches what was stored even when the caller passes a mutable BlockPos.
        boolean buildingAdded = buildings.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>())
                 .computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet())
                 .add(immutablePos);
        
        // Block-to-chunk conversion uses an arithmetic shift, so negative coordinates round toward
        // negative infinity: x = -1 lands in chunk -1, not chunk 0 as division would give.
        long chunkLong = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        boolean chunkEntryAdded = chunkIndex.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>())
                     .computeIfAbsent(chunkLong, k -> ConcurrentHashMap.newKeySet())
                     .add(new BuildingEntry(type, immutablePos));
        
        // Re-registering the same type and position adds nothing to either set, so the revision
        // stays put and caches keyed on it remain valid.
        if (buildingAdded || chunkEntryAdded) {
            markChanged(dimension);
        }
    }
    
    public void registerAll(ResourceKey<Level> dimension, Iterable<? extends BlockEntity> blockEntities) {
        if (dimension == null || blockEntities == null) {
            return;
        }

        for (BlockEntity blockEntity : blockEntities) {
            BuildingType type = getTypeFor(blockEntity);
            if (type != null) {
                register(dimension, type, blockEntity.getBlockPos());
            }
        }
    }

    /**
     * Unregister a building (when demolished).
     * 
     * @param dimension The dimension key
     * @param type The building type
     * @param pos The building block position
     */
    // Synchronized to prevent races with concurrent register/unregister calls.
    public synchronized void unregister(ResourceKey<Level> dimension, BuildingType type, BlockPos pos) {
        if (dimension == null || type == null || pos == null) return;
        
        boolean changed = false;
        
        // Remove from building index
        Map<BuildingType, Set<BlockPos>> dimMap = buildings.get(dimension);
        if (dimMap != null) {
            Set<BlockPos> positions = dimMap.get(type);
            if (positions != null) {
                // Removal compares by value, so the caller's position may be mutable; the stored
                // copy is immutable.
                changed |= positions.remove(pos);
                // Empty sets and maps are pruned so a dimension with no buildings leaves no
                // entries behind, matching what a fresh registry would hold.
                if (positions.isEmpty()) {
                    dimMap.remove(type);
                }
            }
            if (dimMap.isEmpty()) {
                buildings.remove(dimension);
            }
        }
        
        // Remove from spatial index
        long chunkLong = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        Map<Long, Set<BuildingEntry>> dimChunkMap = chunkIndex.get(dimension);
        if (dimChunkMap != null) {
            Set<BuildingEntry> entries = dimChunkMap.get(chunkLong);
            if (entries != null) {
                changed |= entries.remove(new BuildingEntry(type, pos));
                if (entries.isEmpty()) {
                    dimChunkMap.remove(chunkLong);
                }
            }
            if (dimChunkMap.isEmpty()) {
                chunkIndex.remove(dimension);
            }
        }
        
        // Only a real removal bumps the revision; unregistering something never registered is a
        // no-op.
        if (changed) {
            markChanged(dimension);
        }
    }
    
    // ========== Revision Tracking ==========
    
    public long getRevision(ResourceKey<Level> dimension) {
        // A dimension with no recorded change, or one just cleared, reports 0; since the counter
        // starts at 0 and is incremented before use, every real change reports at least 1.
        return dimensionRevisions.getOrDefault(dimension, 0L);
    }
    
    private void markChanged(ResourceKey<Level> dimension) {
        // Revisions come from one global counter rather than a per-dimension count, so a dimension
        // that is cleared and refilled never repeats a revision a cache saw earlier.
        long newRevision = revisionSequence.incrementAndGet();
        dimensionRevisions.put(dimension, newRevision);
    }
    
    // ========== Queries ==========
    
    /**
     * Get all buildings of a specific type within chunk radius of a position.
     * 
     * @param dimension The dimension key
     * @param center Center chunk position
     * @param chunkRadius Radius in chunks
     * @param type The building type to find
     * @return Set of building positions
     */
    public Set<BlockPos> getBuildingsInRadius(ResourceKey<Level> dimension, ChunkPos center, 
                                               int chunkRadius, BuildingType type) {
        // The result is a new set owned by the caller; changing it does not touch the index.
        Set<BlockPos> result = new HashSet<>();
        
        Map<Long, Set<BuildingEntry>> dimChunkMap = chunkIndex.get(dimension);
        if (dimChunkMap == null) return result;
        
        // Scans a square of (2r+1)^2 chunks, so radius 2 checks 25 chunks; cost grows with the
        // radius whether or not buildings exist. A negative radius scans nothing.
        for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
            for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
                long chunkLong = ChunkPos.asLong(center.x + cx, center.z + cz);
                Set<BuildingEntry> entries = dimChunkMap.get(chunkLong);
                if (entries != null) {
                    // Entry sets are concurrent, so iterating while another thread registers is
                    // allowed and may or may not see the new entry.
                    for (BuildingEntry entry : entries) {
                        if (entry.type == type) {
                            result.add(entry.pos);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Get all buildings in radius of any type.
     */
    public Map<BuildingType, Set<BlockPos>> getAllBuildingsInRadius(ResourceKey<Level> dimension,
                                                                     ChunkPos center, int chunkRadius) {
        Map<BuildingType, Set<BlockPos>> result = new EnumMap<>(BuildingType.class);
        
        Map<Long, Set<BuildingEntry>> dimChunkMap = chunkIndex.get(dimension);
        if (dimChunkMap == null) return result;
        
        for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
            for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
                long chunkLong = ChunkPos.asLong(center.x + cx, center.z + cz);
                Set<BuildingEntry> entries = dimChunkMap.get(chunkLong);
                if (entries != null) {
                    for (BuildingEntry entry : entries) {
                        // Types with no building in range get no key, so callers should treat a
                        // missing key as empty.
                        result.computeIfAbsent(entry.type, k -> new HashSet<>()).add(entry.pos);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Clear all registrations for a dimension.
     */
    // Synchronized to prevent races with concurrent register/unregister calls.
    public synchronized void clearDimension(ResourceKey<Level> dimension) {
        // The revision is removed rather than bumped, so getRevision drops back to 0 for this
        // dimension.
        if (dimension == null) return;
        buildings.remove(dimension);
        chunkIndex.remove(dimension);
        dimensionRevisions.remove(dimension);
    }
    
    /**
     * Clear all registrations.
     */
    // Synchronized to prevent races with concurrent register/unregister calls.
    public synchronized void clearAll() {
        buildings.clear();
        chunkIndex.clear();
        dimensionRevisions.clear();
    }
    
    // ========== Block Entity Mapping ==========
    
    /**
     * Get the BuildingType for a BlockEntity class.
     * Uses instanceof checks against the Intelligent Villagers block entity classes.
     */
    public static BuildingType getTypeFor(BlockEntity be) {
        // The first matching check wins, so a block entity that is an instance of more than one
        // listed class gets the earlier type. Null or unlisted block entities yield null, which
        // callers treat as not a building.
        if (be instanceof VillagersHomeBlockEntity) return BuildingType.HOME;
        if (be instanceof BarracksBlockEntity) return BuildingType.BARRACKS;
        if (be instanceof WarehouseBlockEntity) return BuildingType.WAREHOUSE;
        if (be instanceof LumberjackHutBlockEntity) return BuildingType.LUMBERJACK_HUT;
        if (be instanceof MineBlockEntity) return BuildingType.MINE;
        if (be instanceof FarmBlockEntity) return BuildingType.FARM;
        if (be instanceof RancherBlockEntity) return BuildingType.RANCHER;
        if (be instanceof BuildersHutBlockEntity) return BuildingType.BUILDERS_HUT;
        if (be instanceof FridgeBlockEntity) return BuildingType.FRIDGE;
        if (be instanceof SawmillBlockEntity) return BuildingType.SAWMILL;
        if (be instanceof WindmillBlockEntity) return BuildingType.WINDMILL;
        if (be instanceof MarketplaceBlockEntity) return BuildingType.MARKETPLACE;
        if (be instanceof ResearchCenterBlockEntity) return BuildingType.RESEARCH_CENTER;
        return null;
    }
}
