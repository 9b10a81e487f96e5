package com.fenravan.iv.registry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side registry for tracking all animal entities across dimensions.
 * Provides spatial indexing via chunk-based lookup tables.
 *
 * Singleton with per-dimension tracking.
 */
public class AnimalRegistry {
    /**
     * Every index below is keyed first by dimension, so lookups in one level never see animals
     * from another.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AnimalRegistry.class);
    private static AnimalRegistry instance;

    // Primary index: Animal UUID → Animal entity (per dimension for isolation)
    private final Map<ResourceKey<Level>, Map<UUID, WeakReference<Animal>>> animalsByDimension = new ConcurrentHashMap<>();

    // Spatial index: ChunkPos → Set of animal UUIDs in that chunk
    private final Map<ResourceKey<Level>, Map<Long, Set<UUID>>> animalsByChunk = new ConcurrentHashMap<>();

    // Type index: Animal class name → Set of animal UUIDs of that type
    private final Map<ResourceKey<Level>, Map<String, Set<UUID>>> animalsByType = new ConcurrentHashMap<>();

    private AnimalRegistry() {
    }

    public static AnimalRegistry getInstance() {
        // Lazy creation without locking; two threads arriving here together could each build a
        // separate registry.
        if (instance == null) {
            instance = new AnimalRegistry();
        }
        return instance;
    }

    /**
     * Register an animal entity. Server-side only.
     */
    public void register(Animal animal) {
        // Client-side copies of entities are never indexed, so every index holds server entities
        // only.
        if (animal.level().isClientSide()) {
            return;
        }

        ResourceKey<Level> dim = animal.level().dimension();
        UUID uuid = animal.getUUID();

        // Primary index
        animalsByDimension.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .put(uuid, new WeakReference<>(animal));

        // Spatial index
        ChunkPos chunk = new ChunkPos(animal.blockPosition());
        // The chunk is taken from the position at registration time; it goes stale if the animal
        // later moves without updateChunkPosition.
        long chunkKey = chunk.toLong();
        animalsByChunk.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
            .add(uuid);

        // Type index
        String typeName = animal.getClass().getSimpleName();
        animalsByType.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(typeName, k -> ConcurrentHashMap.newKeySet())
            .add(uuid);
    }

    /**
     * Unregister an animal entity from all indices. Server-side only.
     */
    public void unregister(Animal animal) {
        if (animal.level().isClientSide()) {
            return;
        }

        ResourceKey<Level> dim = animal.level().dimension();
        UUID uuid = animal.getUUID();

        // Remove from primary index
        Map<UUID, WeakReference<Animal>> dimAnimals = animalsByDimension.get(dim);
        if (dimAnimals != null) {
            dimAnimals.remove(uuid);
        }

        // Remove from spatial index
        ChunkPos chunk = new ChunkPos(animal.blockPosition());
        long chunkKey = chunk.toLong();
        Map<Long, Set<UUID>> dimChunks = animalsByChunk.get(dim);
        if (dimChunks != null) {
            Set<UUID> chunkAnimals = dimChunks.get(chunkKey);
            if (chunkAnimals != null) {
                chunkAnimals.remove(uuid);
            }
        }

        // Remove from type index
        String typeName = animal.getClass().getSimpleName();
        Map<String, Set<UUID>> dimTypes = animalsByType.get(dim);
        if (dimTypes != null) {
            Set<UUID> typeAnimals = dimTypes.get(typeName);
            if (typeAnimals != null) {
                typeAnimals.remove(uuid);
            }
        }
    }

    /**
     * Update spatial index when animal moves to a different chunk.
     */
    public void updateChunkPosition(Animal animal, ChunkPos oldChunk, ChunkPos newChunk) {
        if (animal.level().isClientSide()) {
            return;
        }

        // Same chunk means both indices are already correct, so nothing is touched.
        if (oldChunk.equals(newChunk)) {
            return; // No chunk change
        }

        ResourceKey<Level> dim = animal.level().dimension();
        UUID uuid = animal.getUUID();

        Map<Long, Set<UUID>> dimChunks = animalsByChunk.get(dim);
        // A dimension with no chunk map has never had a registration; the move is ignored rather
        // than creating entries here.
        if (dimChunks == null) {
            return;
        }

        // Remove from old chunk
        Set<UUID> oldChunkAnimals = dimChunks.get(oldChunk.toLong());
        if (oldChunkAnimals != null) {
            oldChunkAnimals.remove(uuid);
        }

        // Add to new chunk
        dimChunks.computeIfAbsent(newChunk.toLong(), k -> ConcurrentHashMap.newKeySet())
            .add(uuid);
    }

    /**
     * Get all animals in a radius around a chunk.
     * Returns only valid, non-removed animals.
     *
     * @param level Server level
     * @param center Center chunk position
     * @param chunkRadius Radius in chunks (e.g., 5 = 11x11 chunk area = ~176 blocks)
     */
    public List<Animal> getAnimalsInChunkRadius(ServerLevel level, ChunkPos center, int chunkRadius) {
        List<Animal> result = new ArrayList<>();

        Map<UUID, WeakReference<Animal>> dimAnimals = animalsByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = animalsByChunk.get(level.dimension());

        if (dimAnimals == null || dimChunks == null) {
            return result;
        }

        // Iterate chunks in radius
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkAnimalIds = dimChunks.get(chunkKey);

                if (chunkAnimalIds != null) {
                    for (UUID uuid : chunkAnimalIds) {
                        WeakReference<Animal> ref = dimAnimals.get(uuid);
                        if (ref != null) {
                            Animal animal = ref.get();
                            // Dead, removed or collected animals are skipped but left in the
                            // indices; only cleanupAndUpdateChunks or getAnimal purge them.
                            if (animal != null && !animal.isRemoved() && animal.isAlive()) {
                                result.add(animal);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get all animals of a specific type in the entire dimension.
     *
     * @param level Server level
     * @param type Animal class type (e.g., Cow.class, Sheep.class)
     * @return List of animals matching the type
     */
    @SuppressWarnings("unchecked")
    public <T extends Animal> List<T> getAnimalsByType(ServerLevel level, Class<T> type) {
        List<T> result = new ArrayList<>();

        Map<UUID, WeakReference<Animal>> dimAnimals = animalsByDimension.get(level.dimension());
        Map<String, Set<UUID>> dimTypes = animalsByType.get(level.dimension());

        if (dimAnimals == null || dimTypes == null) {
            return result;
        }

        String typeName = type.getSimpleName();
        Set<UUID> typeAnimalIds = dimTypes.get(typeName);

        if (typeAnimalIds == null) {
            return result;
        }

        // Retrieve all animals of this type
        for (UUID uuid : typeAnimalIds) {
            WeakReference<Animal> ref = dimAnimals.get(uuid);
            if (ref != null) {
                Animal animal = ref.get();
                // isInstance guards against a different class sharing the same simple name in the
                // type index.
                if (animal != null && !animal.isRemoved() && animal.isAlive() && type.isInstance(animal)) {
                    result.add((T) animal);
                }
            }
        }

        return result;
    }

    /**
     * Get animals matching a specific type in a chunk radius.
     * More efficient than getting all animals and filtering.
     *
     * @param level Server level
     * @param type Animal class type (e.g., Cow.class, Sheep.class)
     * @param center Center chunk position
     * @param chunkRadius Radius in chunks
     * @return List of animals matching the type in the radius
     */
    @SuppressWarnings("unchecked")
    public <T extends Animal> List<T> getAnimalsByTypeInChunkRadius(
            ServerLevel level, Class<T> type, ChunkPos center, int chunkRadius) {

        List<T> result = new ArrayList<>();

        Map<UUID, WeakReference<Animal>> dimAnimals = animalsByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = animalsByChunk.get(level.dimension());
        Map<String, Set<UUID>> dimTypes = animalsByType.get(level.dimension());

        if (dimAnimals == null || dimChunks == null || dimTypes == null) {
            return result;
        }

        String typeName = type.getSimpleName();
        Set<UUID> typeAnimalIds = dimTypes.get(typeName);

        if (typeAnimalIds == null) {
            return result;
        }

        // Iterate chunks in radius
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkAnimalIds = dimChunks.get(chunkKey);

                if (chunkAnimalIds != null) {
                    for (UUID uuid : chunkAnimalIds) {
                        // Only include if it's in our type set
                        if (typeAnimalIds.contains(uuid)) {
                            WeakReference<Animal> ref = dimAnimals.get(uuid);
                            if (ref != null) {
                                Animal animal = ref.get();
                                if (animal != null && !animal.isRemoved() && animal.isAlive() && type.isInstance(animal)) {
                                    result.add((T) animal);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get animal count by type in region (for diagnostics/debugging).
     */
    public Map<String, Integer> getAnimalCountByType(ServerLevel level, ChunkPos center, int chunkRadius) {
        Map<String, Integer> counts = new HashMap<>();

        Map<UUID, WeakReference<Animal>> dimAnimals = animalsByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = animalsByChunk.get(level.dimension());

        if (dimAnimals == null || dimChunks == null) {
            return counts;
        }

        // Count by type in chunk radius
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkAnimalIds = dimChunks.get(chunkKey);

                if (chunkAnimalIds != null) {
                    for (UUID uuid : chunkAnimalIds) {
                        WeakReference<Animal> ref = dimAnimals.get(uuid);
                        if (ref != null) {
                            Animal animal = ref.get();
                            // Counts use each animal's live class name, not the type index, so
                            // they reflect the entity as it is now.
                            if (animal != null && !animal.isRemoved() && animal.isAlive()) {
                                String typeName = animal.getClass().getSimpleName();
                                counts.merge(typeName, 1, Integer::sum);
                            }
                        }
                    }
                }
            }
        }

        return counts;
    }

    /**
     * Get animal by UUID.
     */
    public Animal getAnimal(ServerLevel level, UUID uuid) {
        Map<UUID, WeakReference<Animal>> dimAnimals = animalsByDimension.get(level.dimension());
        if (dimAnimals == null) {
            return null;
        }

        WeakReference<Animal> ref = dimAnimals.get(uuid);
        if (ref == null) {
            return null;
        }

        Animal animal = ref.get();
        // Unlike the radius queries, this prunes the primary index on a miss, but leaves the UUID
        // in the chunk and type sets.
        if (animal == null || animal.isRemoved()) {
            dimAnimals.remove(uuid);
            return null;
        }

        return animal;
    }

    /**
     * Cleanup stale references and sync chunk positions.
     * Scans all animals and updates their chunk index if it has drifted from
     * the primary index (e.g. entity moved without triggering updateChunkPosition).
     */
    public void cleanupAndUpdateChunks() {
        for (var dimEntry : animalsByDimension.entrySet()) {
            ResourceKey<Level> dim = dimEntry.getKey();
            Map<UUID, WeakReference<Animal>> dimAnimals = dimEntry.getValue();
            Map<Long, Set<UUID>> dimChunks = animalsByChunk.get(dim);

            Iterator<Map.Entry<UUID, WeakReference<Animal>>> iter = dimAnimals.entrySet().iterator();
            while (iter.hasNext()) {
                var entry = iter.next();
                UUID uuid = entry.getKey();
                Animal animal = entry.getValue().get();

                // Anything dead, removed or collected is purged from all three indices; the chunk
                // and type sets are scanned in full because the old chunk or type is not known
                // here.
                if (animal == null || animal.isRemoved() || !animal.isAlive()) {
                    // Remove stale entry from all indices
                    iter.remove();
                    if (dimChunks != null) {
                        for (var chunkSet : dimChunks.values()) {
                            chunkSet.remove(uuid);
                        }
                    }
                    Map<String, Set<UUID>> dimTypes = animalsByType.get(dim);
                    if (dimTypes != null) {
                        for (var typeSet : dimTypes.values()) {
                            typeSet.remove(uuid);
                        }
                    }
                } else if (dimChunks != null) {
                    // Check if chunk index is out of sync — move if so
                    long currentChunkKey = new ChunkPos(animal.blockPosition()).toLong();
                    Set<UUID> currentChunkSet = dimChunks.get(currentChunkKey);
                    // Resyncs an animal whose chunk set does not hold its UUID, removing it from
                    // every chunk first so it ends up in exactly one.
                    if (currentChunkSet == null || !currentChunkSet.contains(uuid)) {
                        // Remove from wherever it was and re-add to correct chunk
                        for (var chunkSet : dimChunks.values()) {
                            chunkSet.remove(uuid);
                        }
                        dimChunks.computeIfAbsent(currentChunkKey, k -> ConcurrentHashMap.newKeySet())
                            .add(uuid);
                    }
                }
            }
        }

        // Clean empty chunk entries
        for (Map<Long, Set<UUID>> dimChunks : animalsByChunk.values()) {
            dimChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }

        // Clean empty type entries
        for (Map<String, Set<UUID>> dimTypes : animalsByType.values()) {
            dimTypes.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
    }

    /**
     * Clear all tracked animals.
     */
    public void clear() {
        animalsByDimension.clear();
        animalsByChunk.clear();
        animalsByType.clear();
        LOGGER.info("AnimalRegistry cleared");
    }

    /**
     * Log diagnostic info about registry state.
     */
    public void logStats() {
        int totalAnimals = 0;
        for (Map<UUID, WeakReference<Animal>> dimAnimals : animalsByDimension.values()) {
            totalAnimals += dimAnimals.size();
        }

        StringBuilder typeStats = new StringBuilder();
        for (var dimEntry : animalsByType.entrySet()) {
            for (var typeEntry : dimEntry.getValue().entrySet()) {
                // Type counts from all dimensions go into one list, so the same type name can
                // appear once per dimension.
                if (typeStats.length() > 0) typeStats.append(", ");
                typeStats.append(typeEntry.getKey()).append("=").append(typeEntry.getValue().size());
            }
        }
        String typeInfo = typeStats.toString();

        LOGGER.info("AnimalRegistry: {} animals tracked across {} dimensions [{}]",
            totalAnimals, animalsByDimension.size(), typeInfo);
    }
}
