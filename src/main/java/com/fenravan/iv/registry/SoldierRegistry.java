package com.fenravan.iv.registry;

import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for tracking soldier entities with efficient lookups.
 * Maintains indices:
 * - By dimension
 * - By chunk location
 * - By owner
 * - By name
 */
public class SoldierRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierRegistry.class);
    private static SoldierRegistry instance;

    // Main storage by dimension (using weak references to prevent memory leaks)
    private final Map<ResourceKey<Level>, Map<UUID, WeakReference<BaseSoldierEntity>>> soldiersByDimension = new ConcurrentHashMap<>();

    // Chunk-based spatial index for fast spatial queries
    private final Map<ResourceKey<Level>, Map<Long, Set<UUID>>> soldiersByChunk = new ConcurrentHashMap<>();

    // Owner-based index
    private final Map<ResourceKey<Level>, Map<UUID, Set<UUID>>> soldiersByOwner = new ConcurrentHashMap<>();
    
    // Name-based index
    // Maps soldier name (String) to soldier UUID for fast lookups
    private final Map<ResourceKey<Level>, Map<String, UUID>> soldiersByName = new ConcurrentHashMap<>();

    private SoldierRegistry() {}

    /**
     * Lazy creation with no synchronization, so the first calls must happen on one thread or two
     * instances may be built and their contents split.
     */
    public static SoldierRegistry getInstance() {
        if (instance == null) {
            instance = new SoldierRegistry();
        }
        return instance;
    }

    /**
     * Register a soldier entity in the registry
     */
    public void register(BaseSoldierEntity soldier) {
        // Only the server side is indexed; client copies of the entity return here, so every index
        // holds server entities alone.
        if (soldier.level().isClientSide()) {
            return;
        }

        // Every index is keyed by dimension first, so a soldier that changes dimension stays under
        // the old key until it is unregistered from there.
        ResourceKey<Level> dim = soldier.level().dimension();
        UUID uuid = soldier.getUUID();

        // Add to main storage
        soldiersByDimension.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .put(uuid, new WeakReference<>(soldier));

        // Add to chunk spatial index
        ChunkPos chunk = new ChunkPos(soldier.blockPosition());
        // The chunk key is taken from the current block position; unregister recomputes it the
        // same way, so a soldier that moved without updateChunkPosition leaves a stale UUID in its
        // old chunk set.
        long chunkKey = chunk.toLong();
        soldiersByChunk.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
            .add(uuid);

        // Add to owner index
        UUID ownerUUID = soldier.getOwnerUUID();
        // A soldier with no owner is left out of the owner index, so owner queries never return
        // it.
        if (ownerUUID != null) {
            soldiersByOwner.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(ownerUUID, k -> ConcurrentHashMap.newKeySet())
                .add(uuid);
        }

        // Add to name index
        String name = soldier.getName().getString();
        // Names map to a single UUID, so a second soldier with the same name in this dimension
        // replaces the first in the name lookup.
        if (name != null && !name.isEmpty()) {
            soldiersByName.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .put(name, uuid);
        }
    }

    /**
     * Unregister a soldier entity from the registry
     */
    public void unregister(BaseSoldierEntity soldier) {
        if (soldier.level().isClientSide()) {
            return;
        }

        ResourceKey<Level> dim = soldier.level().dimension();
        UUID uuid = soldier.getUUID();

        // Remove from main storage
        Map<UUID, WeakReference<BaseSoldierEntity>> dimSoldiers = soldiersByDimension.get(dim);
        if (dimSoldiers != null) {
            // Removal only drops UUIDs from the sets; empty chunk and owner sets stay until
            // cleanup() runs.
            dimSoldiers.remove(uuid);
        }

        // Remove from chunk spatial index
        ChunkPos chunk = new ChunkPos(soldier.blockPosition());
        long chunkKey = chunk.toLong();
        Map<Long, Set<UUID>> dimChunks = soldiersByChunk.get(dim);
        if (dimChunks != null) {
            Set<UUID> chunkSoldiers = dimChunks.get(chunkKey);
            if (chunkSoldiers != null) {
                chunkSoldiers.remove(uuid);
            }
        }

        // Remove from owner index
        UUID ownerUUID = soldier.getOwnerUUID();
        if (ownerUUID != null) {
            Map<UUID, Set<UUID>> dimOwners = soldiersByOwner.get(dim);
            if (dimOwners != null) {
                Set<UUID> ownerSoldiers = dimOwners.get(ownerUUID);
                if (ownerSoldiers != null) {
                    ownerSoldiers.remove(uuid);
                }
            }
        }

        // Remove from name index
        String name = soldier.getName().getString();
        if (name != null && !name.isEmpty()) {
            Map<String, UUID> dimNames = soldiersByName.get(dim);
            if (dimNames != null) {
                // Two-argument remove deletes the entry only while it still points at this UUID,
                // so a same-named soldier that took the name over keeps its entry.
                dimNames.remove(name, uuid);
            }
        }
    }

    /**
     * Update chunk location when soldier moves
     */
    public void updateChunkPosition(BaseSoldierEntity soldier, ChunkPos oldChunk, ChunkPos newChunk) {
        if (soldier.level().isClientSide()) {
            return;
        }

        // Skipping equal chunks avoids needless set churn and a redundant collision-system
        // notification on every move within a chunk.
        if (oldChunk.equals(newChunk)) {
            return; // No change
        }

        ResourceKey<Level> dim = soldier.level().dimension();
        UUID uuid = soldier.getUUID();

        Map<Long, Set<UUID>> dimChunks = soldiersByChunk.get(dim);
        // Nothing has been registered in this dimension yet, so there is no index to move between
        // and the collision system is not told either.
        if (dimChunks == null) {
            return;
        }

        // Remove from old chunk
        Set<UUID> oldChunkSoldiers = dimChunks.get(oldChunk.toLong());
        if (oldChunkSoldiers != null) {
            oldChunkSoldiers.remove(uuid);
        }

        // Add to new chunk
        dimChunks.computeIfAbsent(newChunk.toLong(), k -> ConcurrentHashMap.newKeySet())
            .add(uuid);

        // Notify collision system to update its chunk index
        if (soldier.level() instanceof ServerLevel sl) {
            // The collision system keeps its own chunk index, and it is told only after this
            // registry's index already holds the new chunk.
            EntityCollisionSystem.getInstance().onEntityChunkChanged(soldier, oldChunk, newChunk, sl);
        }
    }

    /**
     * Get all soldiers in a dimension (with cleanup of dead references)
     */
    public List<BaseSoldierEntity> getAllSoldiers(ServerLevel level) {
        List<BaseSoldierEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<BaseSoldierEntity>> dimSoldiers = soldiersByDimension.get(level.dimension());
        if (dimSoldiers == null) {
            return result;
        }

        // Remove dead references during iteration
        var iter = dimSoldiers.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            BaseSoldierEntity soldier = entry.getValue().get();
            // Entries whose entity was collected or removed from the world are dropped here, so
            // this call also prunes the dimension map as it reads.
            if (soldier != null && !soldier.isRemoved()) {
                result.add(soldier);
            } else {
                iter.remove();
            }
        }

        return result;
    }
    
    /**
     * Get soldier by name in a dimension
     * Uses the name index for fast lookup.
     * 
     * @param level The server level to search in
     * @param name The soldier name to search for (case-sensitive)
     * @return The soldier entity if found, null otherwise
     */
    public BaseSoldierEntity getSoldierByName(ServerLevel level, String name) {
        Map<String, UUID> dimNames = soldiersByName.get(level.dimension());
        if (dimNames == null) {
            return null;
        }
        
        // A UUID found here can still resolve to null if that soldier has since died; getSoldier
        // then reports not found.
        UUID soldierUUID = dimNames.get(name);
        if (soldierUUID == null) {
            return null;
        }
        
        // Get the soldier from the main registry
        return getSoldier(level, soldierUUID);
    }

    /**
     * Get soldier by UUID in a dimension
     * Uses the efficient UUID map for O(1) lookup.
     */
    public BaseSoldierEntity getSoldier(ServerLevel level, UUID uuid) {
        Map<UUID, WeakReference<BaseSoldierEntity>> dimSoldiers = soldiersByDimension.get(level.dimension());
        if (dimSoldiers == null) {
            return null;
        }

        WeakReference<BaseSoldierEntity> ref = dimSoldiers.get(uuid);
        if (ref == null) {
            return null;
        }

        BaseSoldierEntity soldier = ref.get();
        // A stale reference is dropped on lookup, so repeated misses on the same UUID stay cheap.
        if (soldier == null || soldier.isRemoved()) {
            dimSoldiers.remove(uuid);
            return null;
        }

        return soldier;
    }

    /**
     * Get all soldiers owned by a player
     * Uses the owner index for efficient lookup.
     */
    public List<BaseSoldierEntity> getSoldiersByOwner(ServerLevel level, UUID ownerUUID) {
        List<BaseSoldierEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<BaseSoldierEntity>> dimSoldiers = soldiersByDimension.get(level.dimension());
        Map<UUID, Set<UUID>> dimOwners = soldiersByOwner.get(level.dimension());

        if (dimSoldiers == null || dimOwners == null) {
            return result;
        }

        Set<UUID> ownerSoldierIds = dimOwners.get(ownerUUID);
        if (ownerSoldierIds == null) {
            return result;
        }

        // Resolve UUIDs to entities
        for (UUID uuid : new ArrayList<>(ownerSoldierIds)) {  // Copy to allow removal during iteration
            WeakReference<BaseSoldierEntity> ref = dimSoldiers.get(uuid);
            if (ref != null) {
                BaseSoldierEntity soldier = ref.get();
                if (soldier != null && !soldier.isRemoved()) {
                    result.add(soldier);
                } else {
                    ownerSoldierIds.remove(uuid);  // Clean up dead reference
                }
            }
        }

        return result;
    }

    /**
     * Get soldiers owned by a player within a radius of a position
     */
    public List<BaseSoldierEntity> getSoldiersByOwnerInRadius(ServerLevel level, UUID ownerUUID, BlockPos center, double radius) {
        List<BaseSoldierEntity> allOwnerSoldiers = getSoldiersByOwner(level, ownerUUID);
        List<BaseSoldierEntity> result = new ArrayList<>();

        // Compared squared to avoid a square root; a radius of 10 gives 100, and distSqr measures
        // between block positions, so the check is against whole-block centres.
        double radiusSq = radius * radius;

        for (BaseSoldierEntity soldier : allOwnerSoldiers) {
            if (soldier.blockPosition().distSqr(center) <= radiusSq) {
                result.add(soldier);
            }
        }

        return result;
    }

    /**
     * Get all soldiers in chunks within a radius of a chunk
     */
    public List<BaseSoldierEntity> getSoldiersInChunkRadius(ServerLevel level, ChunkPos center, int chunkRadius) {
        List<BaseSoldierEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<BaseSoldierEntity>> dimSoldiers = soldiersByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = soldiersByChunk.get(level.dimension());

        if (dimSoldiers == null || dimChunks == null) {
            return result;
        }

        // Iterate over all chunks within radius
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkSoldierIds = dimChunks.get(chunkKey);

                if (chunkSoldierIds != null) {
                    // Dead entries are skipped here but not removed from the chunk set, unlike
                    // getSoldiersByOwner.
                    for (UUID uuid : chunkSoldierIds) {
                        WeakReference<BaseSoldierEntity> ref = dimSoldiers.get(uuid);
                        if (ref != null) {
                            BaseSoldierEntity soldier = ref.get();
                            if (soldier != null && !soldier.isRemoved()) {
                                result.add(soldier);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clean up dead references and empty chunk and owner buckets
     */
    public void cleanup() {
        // Clean up dimension maps
        for (var dimSoldiers : soldiersByDimension.values()) {
            // Only dead or removed soldiers are dropped here; their UUIDs remain in chunk and
            // owner sets unless those sets become empty through other removals.
            dimSoldiers.entrySet().removeIf(entry -> {
                BaseSoldierEntity soldier = entry.getValue().get();
                return soldier == null || soldier.isRemoved();
            });
        }

        // Clean up empty chunk sets
        for (var dimChunks : soldiersByChunk.values()) {
            // Removes only empty buckets; a set still holding dead UUIDs is kept.
            dimChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

        // Clean up empty owner sets
        for (var dimOwners : soldiersByOwner.values()) {
            dimOwners.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
    }

    /**
     * Clear all registration for all dimensions
     */
    public void clear() {
        soldiersByDimension.clear();
        soldiersByChunk.clear();
        soldiersByOwner.clear();
        soldiersByName.clear();
        // The name index is cleared too, though cleanup() never prunes it.
        LOGGER.info("SoldierRegistry cleared");
    }

    /**
     * Log statistics for debugging
     */
    public void logStats() {
        int totalSoldiers = 0;
        for (var dimSoldiers : soldiersByDimension.values()) {
            totalSoldiers += dimSoldiers.size();
        }

        LOGGER.info("SoldierRegistry: {} soldiers tracked across {} dimensions",
            totalSoldiers, soldiersByDimension.size());
    }
}
