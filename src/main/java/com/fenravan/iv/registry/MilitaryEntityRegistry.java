/*
 * Keeps a server-side index of entities in two parallel maps per dimension: one maps each UUID to
 * a weak reference, the other maps a packed chunk coordinate to the UUIDs in that chunk. register
 * and unregister update both maps, updateChunkPosition moves a UUID between chunk sets, and
 * getEntitiesInChunkRadius walks the chunk map and then resolves each UUID through the reference
 * map. cleanup drops collected or removed entities from both maps and prunes emptied chunk sets,
 * and clear wipes everything. All of this state lives in one lazily created shared instance.
 */
package com.fenravan.iv.registry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks registered entities per dimension and chunk for fast lookup by chunk.
 * Entities are held through WeakReferences; {@link #cleanup()} drops stale ones.
 */
public class MilitaryEntityRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(MilitaryEntityRegistry.class);

    /**
     * Created on the first getInstance call and kept from then on; clear empties its maps but does
     * not replace it.
     */
    private static MilitaryEntityRegistry instance;

    /** Dimension -> (UUID -> WeakRef<Entity>) */
    private final Map<ResourceKey<Level>, Map<UUID, WeakReference<Entity>>> entitiesByDimension = new ConcurrentHashMap<>();

    /** Dimension -> (packed chunk position -> set of entity UUIDs in that chunk) */
    private final Map<ResourceKey<Level>, Map<Long, Set<UUID>>> entitiesByChunk = new ConcurrentHashMap<>();

    private MilitaryEntityRegistry() {}

    /**
     * Lazily creates the single instance, so every caller shares the same two maps.
     */
    public static MilitaryEntityRegistry getInstance() {
        if (instance == null) {
            instance = new MilitaryEntityRegistry();
        }
        return instance;
    }

    /**
     * Client-side entities are skipped, so only server levels are indexed. Registering again
     * replaces the weak reference and re-adds the UUID to its current chunk set, which keeps a
     * single copy because it is a set.
     */
    public void register(Entity entity) {
        if (entity.level().isClientSide()) return;

        ResourceKey<Level> dim = entity.level().dimension();
        UUID uuid = entity.getUUID();

        entitiesByDimension.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .put(uuid, new WeakReference<>(entity));

        // The chunk comes from the block position, so block x 35 maps to chunk x 2 and block x -1
        // maps to chunk x -1; toLong packs x and z into one long key.
        ChunkPos chunk = new ChunkPos(entity.blockPosition());
        long chunkKey = chunk.toLong();
        entitiesByChunk.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
                .add(uuid);
    }

    /**
     * Finds the chunk set from the entity's current position, so it relies on updateChunkPosition
     * having kept the index in step with movement; chunk sets emptied here remain until cleanup
     * prunes them.
     */
    public void unregister(Entity entity) {
        if (entity.level().isClientSide()) return;

        ResourceKey<Level> dim = entity.level().dimension();
        UUID uuid = entity.getUUID();

        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(dim);
        if (dimEntities != null) {
            dimEntities.remove(uuid);
        }

        ChunkPos chunk = new ChunkPos(entity.blockPosition());
        long chunkKey = chunk.toLong();
        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(dim);
        if (dimChunks != null) {
            Set<UUID> chunkEntities = dimChunks.get(chunkKey);
            if (chunkEntities != null) {
                chunkEntities.remove(uuid);
            }
        }
    }

    /**
     * Only the chunk map changes here; the UUID-to-reference map is left alone, so lookups find
     * the entity only if it was registered first.
     */
    public void updateChunkPosition(Entity entity, ChunkPos oldChunk, ChunkPos newChunk) {
        if (entity.level().isClientSide()) return;
        // The same chunk means there is nothing to move.
        if (oldChunk.equals(newChunk)) return;

        ResourceKey<Level> dim = entity.level().dimension();
        UUID uuid = entity.getUUID();

        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(dim);
        // If this dimension never had a registration, it has no chunk map, and the move is dropped
        // rather than creating one.
        if (dimChunks == null) return;

        // Remove from old chunk
        Set<UUID> oldChunkEntities = dimChunks.get(oldChunk.toLong());
        if (oldChunkEntities != null) {
            oldChunkEntities.remove(uuid);
        }

        // Add to new chunk
        dimChunks.computeIfAbsent(newChunk.toLong(), k -> ConcurrentHashMap.newKeySet())
                .add(uuid);
    }

    /**
     * Get all live entities within chunkRadius chunks of the center.
     */
    public List<Entity> getEntitiesInChunkRadius(ServerLevel level, ChunkPos center, int chunkRadius) {
        // A fresh list is built on each call; it is returned empty when the dimension has nothing
        // indexed.
        List<Entity> result = new ArrayList<>();
        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(level.dimension());

        if (dimEntities == null || dimChunks == null) return result;

        // Scans a square of (2r+1)² chunks: radius 2 around (0,0) visits x and z from -2 to 2,
        // which is 25 chunks. Radius 0 visits only the center, and a negative radius visits none.
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkEntityIds = dimChunks.get(chunkKey);
                if (chunkEntityIds == null) continue;

                // A UUID with no reference entry, with a collected reference, or whose entity is
                // removed or not alive is skipped here but left in the maps; cleanup later drops
                // the collected and removed ones.
                for (UUID uuid : chunkEntityIds) {
                    WeakReference<Entity> ref = dimEntities.get(uuid);
                    if (ref == null) continue;
                    Entity entity = ref.get();
                    if (entity != null && !entity.isRemoved() && entity.isAlive()) {
                        result.add(entity);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clean up dead or removed entity references and prune empty chunk sets.
     */
    public void cleanup() {
        // The concurrent map's key set iterates without throwing on concurrent changes, so a
        // dimension added during the pass may or may not be visited.
        for (ResourceKey<Level> dim : entitiesByDimension.keySet()) {
            Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(dim);
            Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(dim);
            if (dimEntities == null) continue;

            // Allocated only when a stale entry turns up, so a pass with nothing stale allocates
            // no set.
            Set<UUID> deadUuids = null;
            Iterator<Map.Entry<UUID, WeakReference<Entity>>> it = dimEntities.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, WeakReference<Entity>> entry = it.next();
                Entity entity = entry.getValue().get();
                // Only collected or removed entities are dropped; an entity that is dead but not
                // yet removed stays indexed.
                if (entity == null || entity.isRemoved()) {
                    it.remove();
                    if (deadUuids == null) deadUuids = new HashSet<>();
                    deadUuids.add(entry.getKey());
                }
            }

            // Batch-remove dead UUIDs from the chunk sets
            if (deadUuids != null && dimChunks != null) {
                // Every chunk set in the dimension is scanned, because the reference map does not
                // record which chunk a dead entity was last in.
                for (Set<UUID> chunkSet : dimChunks.values()) {
                    chunkSet.removeAll(deadUuids);
                }
            }
        }

        // Prune empty chunk sets
        for (Map<Long, Set<UUID>> dimChunks : entitiesByChunk.values()) {
            // Runs over all dimensions after the removals, so it also prunes sets that unregister
            // or updateChunkPosition emptied earlier.
            dimChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
    }

    /**
     * Drops every dimension's maps; the shared instance stays usable and refills through register.
     */
    public void clear() {
        entitiesByDimension.clear();
        entitiesByChunk.clear();
        LOGGER.info("MilitaryEntityRegistry cleared");
    }
}
