/*
 * Keeps server-side indexes of worker entities so they can be found by UUID, by chunk or by
 * concrete class within each dimension. Each of the three maps is keyed first by dimension: one
 * maps UUIDs to weak references, the others map a chunk key or a simple class name to sets of
 * UUIDs. register adds a worker to all three, unregister takes it out again, and
 * updateChunkPosition moves it between chunk sets and then tells EntityCollisionSystem. Queries
 * read UUIDs from a set and resolve them through the weak-reference map, skipping entries whose
 * entity was collected or removed. The three mutating methods return without effect for
 * client-side levels.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Zentrale Registry für alle Heimarbeiter-Entitäten
 */
public class WorkerRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerRegistry.class);

    /**
     * Created lazily by getInstance and shared by every caller that goes through it.
     */
    private static WorkerRegistry instance;

    // Worker-Lookup per UUID (mit WeakRef für automatic cleanup)
    private final Map<ResourceKey<Level>, Map<UUID, WeakReference<BaseWorkerEntity>>> workersByDimension;

    // Worker-Lookup per Chunk
    private final Map<ResourceKey<Level>, Map<Long, Set<UUID>>> workersByChunk;

    // Worker-Lookup per Typ
    private final Map<ResourceKey<Level>, Map<String, Set<UUID>>> workersByType;

    /**
     * Private, so instances come only from getInstance; each index starts empty and gains an inner
     * map for a dimension on the first registration there.
     */
    private WorkerRegistry() {
        this.workersByDimension = new ConcurrentHashMap<>();
        this.workersByChunk = new ConcurrentHashMap<>();
        this.workersByType = new ConcurrentHashMap<>();
    }

    /**
     * Singleton-Instance holen
     */
    public static WorkerRegistry getInstance() {
        // The first call creates the registry; later calls return that same object.
        if (instance == null) {
            instance = new WorkerRegistry();
        }
        return instance;
    }

    /**
     * Registriert einen Worker
     */
    public void register(BaseWorkerEntity worker) {
        // SERVER-ONLY: Worker-Registry ist Server-seitig
        if (worker.level().isClientSide()) {
            // Client-side workers never enter the indexes, so only server-level entities can be
            // returned by the queries.
            return;
        }

        // The dimension key selects the inner maps, so the same UUID in two dimensions is tracked
        // separately.
        ResourceKey<Level> dim = worker.level().dimension();
        UUID uuid = worker.getUUID();

        // Registriere in Dimension-Map
        workersByDimension
            .computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .put(uuid, new WeakReference<>(worker));

        // Registriere in Chunk-Map
        ChunkPos chunk = new ChunkPos(worker.blockPosition());
        // ChunkPos.toLong packs x and z into one long, the same encoding ChunkPos.asLong produces
        // in getWorkersInChunkRadius, so keys written here match keys looked up there.
        long chunkKey = chunk.toLong();
        workersByChunk
            .computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
            .add(uuid);

        // Registriere in Type-Map
        String typeName = worker.getClass().getSimpleName();
        // The key is the concrete class's simple name, so a worker is listed only under its own
        // class and not under its superclasses; registering the same UUID again replaces the weak
        // reference, and adding to the sets is then a no-op.
        workersByType
            .computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(typeName, k -> ConcurrentHashMap.newKeySet())
            .add(uuid);

    }

    /**
     * Deregistriert einen Worker
     */
    public void unregister(BaseWorkerEntity worker) {
        // SERVER-ONLY: Worker-Registry ist Server-seitig
        if (worker.level().isClientSide()) {
            return;
        }

        ResourceKey<Level> dim = worker.level().dimension();
        UUID uuid = worker.getUUID();

        // Entferne aus Dimension-Map
        Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers = workersByDimension.get(dim);
        if (dimWorkers != null) {
            // Removing the UUID from this map is enough to hide the worker from every query, since
            // all of them resolve UUIDs through it.
            dimWorkers.remove(uuid);
        }

        // Entferne aus Chunk-Map
        ChunkPos chunk = new ChunkPos(worker.blockPosition());
        // The chunk comes from the worker's block position at call time, and the UUID is removed
        // from the set for that chunk.
        long chunkKey = chunk.toLong();
        Map<Long, Set<UUID>> dimChunks = workersByChunk.get(dim);
        if (dimChunks != null) {
            Set<UUID> chunkWorkers = dimChunks.get(chunkKey);
            if (chunkWorkers != null) {
                // Sets left empty stay in the map until cleanup removes them.
                chunkWorkers.remove(uuid);
            }
        }

        // Entferne aus Type-Map
        String typeName = worker.getClass().getSimpleName();
        Map<String, Set<UUID>> dimTypes = workersByType.get(dim);
        if (dimTypes != null) {
            Set<UUID> typeWorkers = dimTypes.get(typeName);
            if (typeWorkers != null) {
                typeWorkers.remove(uuid);
            }
        }

    }

    /**
     * Aktualisiert Chunk-Position eines Workers
     * WICHTIG: Muss aufgerufen werden wenn Worker Chunk wechselt!
     */
    public void updateChunkPosition(BaseWorkerEntity worker, ChunkPos oldChunk, ChunkPos newChunk) {
        // SERVER-ONLY: Worker-Registry ist Server-seitig
        if (worker.level().isClientSide()) {
            return;
        }

        // Nur wenn sich der Chunk wirklich geändert hat
        if (oldChunk.equals(newChunk)) {
            // Same chunk: neither the chunk index nor the collision system is touched.
            return;
        }

        ResourceKey<Level> dim = worker.level().dimension();
        UUID uuid = worker.getUUID();

        Map<Long, Set<UUID>> dimChunks = workersByChunk.get(dim);
        if (dimChunks == null) {
            // With no chunk map for this dimension the worker is not added to the new chunk and no
            // notification is sent.
            return;
        }

        // Entferne aus ALTEM Chunk
        Set<UUID> oldChunkWorkers = dimChunks.get(oldChunk.toLong());
        if (oldChunkWorkers != null) {
            oldChunkWorkers.remove(uuid);
        }

        // Füge zu NEUEM Chunk hinzu
        dimChunks.computeIfAbsent(newChunk.toLong(), k -> ConcurrentHashMap.newKeySet())
                 .add(uuid);

        // Benachrichtige CollisionSystem über Chunk-Wechsel
        if (worker.level() instanceof ServerLevel serverLevel) {
            // Runs only after the UUID has been moved to the new chunk set, and only when the
            // level is a ServerLevel.
            EntityCollisionSystem.getInstance().onEntityChunkChanged(worker, oldChunk, newChunk, serverLevel);
        }
    }

    /**
     * Holt alle Worker einer Dimension
     */
    public List<BaseWorkerEntity> getAllWorkers(ServerLevel level) {
        // A fresh list each call, so callers can modify it without affecting the registry.
        List<BaseWorkerEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers = workersByDimension.get(level.dimension());
        if (dimWorkers == null) {
            return result;
        }

        Iterator<Map.Entry<UUID, WeakReference<BaseWorkerEntity>>> iter = dimWorkers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, WeakReference<BaseWorkerEntity>> entry = iter.next();
            // WeakReference.get returns null once the entity has been garbage-collected.
            BaseWorkerEntity worker = entry.getValue().get();

            if (worker != null && !worker.isRemoved()) {
                result.add(worker);
            } else {
                // Removing through the iterator deletes the entry from the dimension map; the
                // chunk and type sets are not changed here.
                iter.remove();  // Cleanup stale ref
            }
        }

        return result;
    }

    /**
     * Holt Worker in Chunk-Radius
     */
    public List<BaseWorkerEntity> getWorkersInChunkRadius(ServerLevel level, ChunkPos center, int chunkRadius) {
        List<BaseWorkerEntity> result = new ArrayList<>();

        Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers = workersByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = workersByChunk.get(level.dimension());

        if (dimWorkers == null || dimChunks == null) {
            return result;
        }

        // Iteriere über alle Chunks im Radius
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkWorkerIds = dimChunks.get(chunkKey);

                if (chunkWorkerIds != null) {
                    for (UUID uuid : chunkWorkerIds) {
                        // A UUID with no reference in the dimension map is skipped, and unlike
                        // getAllWorkers this method removes no stale entries.
                        WeakReference<BaseWorkerEntity> ref = dimWorkers.get(uuid);
                        if (ref != null) {
                            BaseWorkerEntity worker = ref.get();
                            if (worker != null && !worker.isRemoved()) {
                                result.add(worker);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Holt Worker nach Typ
     */
    public <T extends BaseWorkerEntity> List<T> getWorkersByType(ServerLevel level, Class<T> type) {
        List<T> result = new ArrayList<>();

        Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers = workersByDimension.get(level.dimension());
        Map<String, Set<UUID>> dimTypes = workersByType.get(level.dimension());

        if (dimWorkers == null || dimTypes == null) {
            return result;
        }

        // Looks up by simple name, the same key register writes; the isInstance check below keeps
        // only objects actually assignable to the requested class.
        String typeName = type.getSimpleName();
        Set<UUID> typeWorkerIds = dimTypes.get(typeName);

        if (typeWorkerIds == null) {
            return result;
        }

        for (UUID uuid : typeWorkerIds) {
            WeakReference<BaseWorkerEntity> ref = dimWorkers.get(uuid);
            if (ref != null) {
                BaseWorkerEntity worker = ref.get();
                if (worker != null && !worker.isRemoved() && type.isInstance(worker)) {
                    result.add(type.cast(worker));
                }
            }
        }

        return result;
    }

    /**
     * Holt Worker nach UUID
     */
    public BaseWorkerEntity getWorker(ServerLevel level, UUID uuid) {
        Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers = workersByDimension.get(level.dimension());
        if (dimWorkers == null) {
            return null;
        }

        WeakReference<BaseWorkerEntity> ref = dimWorkers.get(uuid);
        if (ref == null) {
            return null;
        }

        BaseWorkerEntity worker = ref.get();
        if (worker != null && !worker.isRemoved()) {
            return worker;
        }

        // Entferne stale reference
        dimWorkers.remove(uuid);
        return null;
    }

    /**
     * Cleanup: Entfernt verwaiste WeakRefs
     */
    public void cleanup() {
        // First drops dead or removed references, then chunk and type sets that are already empty;
        // a set with any UUID in it stays.
        for (Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers : workersByDimension.values()) {
            dimWorkers.entrySet().removeIf(entry -> {
                BaseWorkerEntity worker = entry.getValue().get();
                return worker == null || worker.isRemoved();
            });
        }

        // Cleanup leere Chunk-Maps
        for (Map<Long, Set<UUID>> dimChunks : workersByChunk.values()) {
            dimChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

        // Cleanup leere Type-Maps
        for (Map<String, Set<UUID>> dimTypes : workersByType.values()) {
            dimTypes.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

    }

    /**
     * Debug: Clear all
     */
    public void clear() {
        // Empties every index for all dimensions; the singleton itself stays and later
        // registrations fill it again.
        workersByDimension.clear();
        workersByChunk.clear();
        workersByType.clear();
        LOGGER.info("WorkerRegistry cleared");
    }

    /**
     * Debug: Statistiken
     */
    public void logStats() {
        int totalWorkers = 0;
        for (Map<UUID, WeakReference<BaseWorkerEntity>> dimWorkers : workersByDimension.values()) {
            // Counts raw entries without checking liveness, so references to collected or removed
            // workers are included until they are pruned.
            totalWorkers += dimWorkers.size();
        }

        LOGGER.info("WorkerRegistry: {} workers tracked across {} dimensions",
            totalWorkers, workersByDimension.size());
    }
}
