/*
 * Tracks server-side spy entities for each dimension in three concurrent maps: a main store from
 * UUID to a weak reference, a chunk index from packed chunk key to UUID set, and an owner index
 * from owner id to UUID set. register adds a spy to all three maps, unregister removes it using
 * its current position and owner, and updateChunkPosition moves its UUID between chunk sets as it
 * crosses chunk borders. Owner and chunk queries first collect UUIDs from an index and then
 * resolve them against the main store, skipping entities that are gone or flagged removed. Calls
 * made with a client-side level are ignored, and one shared instance is created lazily by
 * getInstance.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.world.entity.SpyEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for tracking spy entities with efficient lookups.
 * Maintains indices:
 * - By dimension
 * - By chunk location
 * - By owner
 */
public class SpyRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpyRegistry.class);
    private static SpyRegistry instance;

    // Main storage by dimension (using weak references to prevent memory leaks)
    private final Map<ResourceKey<Level>, Map<UUID, WeakReference<SpyEntity>>> spiesByDimension = new ConcurrentHashMap<>();

    // Chunk-based spatial index for fast spatial queries
    private final Map<ResourceKey<Level>, Map<Long, Set<UUID>>> spiesByChunk = new ConcurrentHashMap<>();

    // Owner-based index
    private final Map<ResourceKey<Level>, Map<UUID, Set<UUID>>> spiesByOwner = new ConcurrentHashMap<>();

    private SpyRegistry() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor makes this the only way to get a registry.
     */
    public static SpyRegistry getInstance() {
        if (instance == null) {
            instance = new SpyRegistry();
        }
        return instance;
    }

    /**
     * Register a spy entity in the registry
     */
    public void register(SpyEntity spy) {
        // Client-side spies return early, so the maps only ever hold spies from server levels.
        if (spy.level().isClientSide()) {
            return;
        }

        ResourceKey<Level> dim = spy.level().dimension();
        UUID uuid = spy.getUUID();

        // Add to main storage
        spiesByDimension.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .put(uuid, new WeakReference<>(spy));

        // Add to chunk spatial index
        ChunkPos chunk = new ChunkPos(spy.blockPosition());
        // ChunkPos.toLong packs the chunk x and z into one long, and every chunk lookup in this
        // class uses that same key.
        long chunkKey = chunk.toLong();
        spiesByChunk.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
            .add(uuid);

        // Add to owner index
        UUID ownerUUID = spy.getOwnerPlayerId();
        // A spy with no owner id still goes into the main store and the chunk index, but no owner
        // query will return it.
        if (ownerUUID != null) {
            spiesByOwner.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(ownerUUID, k -> ConcurrentHashMap.newKeySet())
                .add(uuid);
        }
    }

    /**
     * Unregister a spy entity from the registry
     */
    public void unregister(SpyEntity spy) {
        if (spy.level().isClientSide()) {
            return;
        }

        ResourceKey<Level> dim = spy.level().dimension();
        UUID uuid = spy.getUUID();

        // Remove from main storage
        Map<UUID, WeakReference<SpyEntity>> dimSpies = spiesByDimension.get(dim);
        if (dimSpies != null) {
            dimSpies.remove(uuid);
        }

        // Remove from chunk spatial index
        ChunkPos chunk = new ChunkPos(spy.blockPosition());
        // The chunk is worked out again from the spy's current block position, so the UUID is only
        // found here if updateChunkPosition has kept the index in step with the spy's movement.
        long chunkKey = chunk.toLong();
        Map<Long, Set<UUID>> dimChunks = spiesByChunk.get(dim);
        if (dimChunks != null) {
            Set<UUID> chunkSpies = dimChunks.get(chunkKey);
            if (chunkSpies != null) {
                chunkSpies.remove(uuid);
            }
        }

        // Remove from owner index
        UUID ownerUUID = spy.getOwnerPlayerId();
        if (ownerUUID != null) {
            Map<UUID, Set<UUID>> dimOwners = spiesByOwner.get(dim);
            if (dimOwners != null) {
                Set<UUID> ownerSpies = dimOwners.get(ownerUUID);
                if (ownerSpies != null) {
                    ownerSpies.remove(uuid);
                }
            }
        }
    }

    /**
     * Update chunk location when spy moves
     */
    public void updateChunkPosition(SpyEntity spy, ChunkPos oldChunk, ChunkPos newChunk) {
        if (spy.level().isClientSide()) {
            return;
        }

        // Movement inside one chunk needs no index change, and returning here avoids removing the
        // UUID and then adding it back under the same key.
        if (oldChunk.equals(newChunk)) {
            return; // No change
        }

        ResourceKey<Level> dim = spy.level().dimension();
        UUID uuid = spy.getUUID();

        Map<Long, Set<UUID>> dimChunks = spiesByChunk.get(dim);
        // With no chunk map for this dimension, nothing was ever registered here, so the move is
        // not recorded.
        if (dimChunks == null) {
            return;
        }

        // Remove from old chunk
        Set<UUID> oldChunkSpies = dimChunks.get(oldChunk.toLong());
        if (oldChunkSpies != null) {
            oldChunkSpies.remove(uuid);
        }

        // Add to new chunk
        dimChunks.computeIfAbsent(newChunk.toLong(), k -> ConcurrentHashMap.newKeySet())
            .add(uuid);
    }

    /**
     * Get spy by UUID in a dimension
     */
    public SpyEntity getSpy(ServerLevel level, UUID uuid) {
        Map<UUID, WeakReference<SpyEntity>> dimSpies = spiesByDimension.get(level.dimension());
        if (dimSpies == null) {
            return null;
        }

        WeakReference<SpyEntity> ref = dimSpies.get(uuid);
        if (ref == null) {
            return null;
        }

        SpyEntity spy = ref.get();
        // A cleared weak reference or an entity flagged as removed both count as absent; the entry
        // is dropped so that later lookups do not resolve it again.
        if (spy == null || spy.isRemoved()) {
            dimSpies.remove(uuid);
            return null;
        }

        return spy;
    }

    /**
     * Get all spies owned by a player
     */
    public List<SpyEntity> getSpiesByOwner(ServerLevel level, UUID ownerUUID) {
        List<SpyEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<SpyEntity>> dimSpies = spiesByDimension.get(level.dimension());
        Map<UUID, Set<UUID>> dimOwners = spiesByOwner.get(level.dimension());

        if (dimSpies == null || dimOwners == null) {
            return result;
        }

        Set<UUID> ownerSpyIds = dimOwners.get(ownerUUID);
        if (ownerSpyIds == null) {
            return result;
        }

        // Resolve UUIDs to entities
        for (UUID uuid : new ArrayList<>(ownerSpyIds)) {
            // The loop walks a copy of the owner set, so dead ids can be removed from the live set
            // during the loop. Ids that have no entry in the main store are skipped and stay in
            // the set.
            WeakReference<SpyEntity> ref = dimSpies.get(uuid);
            if (ref != null) {
                SpyEntity spy = ref.get();
                if (spy != null && !spy.isRemoved()) {
                    result.add(spy);
                } else {
                    ownerSpyIds.remove(uuid);
                }
            }
        }

        return result;
    }

    /**
     * Get all spies in a dimension
     */
    public List<SpyEntity> getAllSpies(ServerLevel level) {
        List<SpyEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<SpyEntity>> dimSpies = spiesByDimension.get(level.dimension());
        if (dimSpies == null) {
            return result;
        }

        // The iterator's own remove prunes dead entries from the concurrent map while it is being
        // walked, so each call also cleans the main store for this dimension.
        var iter = dimSpies.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            SpyEntity spy = entry.getValue().get();
            if (spy != null && !spy.isRemoved()) {
                result.add(spy);
            } else {
                iter.remove();
            }
        }

        return result;
    }

    /**
     * Get spies in chunks within radius of a chunk
     */
    public List<SpyEntity> getSpiesInChunkRadius(ServerLevel level, ChunkPos center, int radius) {
        List<SpyEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<SpyEntity>> dimSpies = spiesByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = spiesByChunk.get(level.dimension());

        if (dimSpies == null || dimChunks == null) {
            return result;
        }

        // Scans a square of (2*radius+1)^2 chunks centred on center: radius 1 checks 9 chunks,
        // radius 0 checks only the centre, and a negative radius checks none.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos check = new ChunkPos(center.x + dx, center.z + dz);
                Set<UUID> chunkSpyIds = dimChunks.get(check.toLong());
                if (chunkSpyIds != null) {
                    // A copy of the chunk set is iterated so that dead ids can be removed from the
                    // live set inside the loop.
                    for (UUID uuid : new ArrayList<>(chunkSpyIds)) {
                        WeakReference<SpyEntity> ref = dimSpies.get(uuid);
                        if (ref != null) {
                            SpyEntity spy = ref.get();
                            if (spy != null && !spy.isRemoved()) {
                                result.add(spy);
                            } else {
                                chunkSpyIds.remove(uuid);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Count active spies for an owner in a dimension
     */
    public int getActiveSpyCount(ServerLevel level, UUID ownerUUID) {
        // The count is taken from the resolved owner list, so dead or removed spies are pruned and
        // not counted.
        return getSpiesByOwner(level, ownerUUID).size();
    }

    /**
     * Clear all registrations
     */
    public void clear() {
        // Every dimension's maps are emptied, so a spy can only be found again after it is
        // registered again.
        spiesByDimension.clear();
        spiesByChunk.clear();
        spiesByOwner.clear();
    }
}
