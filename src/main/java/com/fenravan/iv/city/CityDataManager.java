package com.fenravan.iv.city;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for city data persistence and lifecycle.
 * Coordinates CitySavedData, DiplomacyManager and ChunkOwnership.
 * 
 * Instanced per ServerLevel (one per dimension).
 */
public class CityDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CityDataManager.class);
    // Dimension key -> CityDataManager
    private static final Map<String, CityDataManager> INSTANCES = new ConcurrentHashMap<>();
    
    // --- Instance fields ---
    private final Map<UUID, City> cities = new ConcurrentHashMap<>();
    private final Map<UUID, List<UUID>> citiesByOwner = new ConcurrentHashMap<>();
    private final Map<BlockPos, UUID> cityByTownHallPos = new ConcurrentHashMap<>();

    private final ServerLevel serverLevel;
    private final String levelKey;
    
    // Reference to CitySavedData for auto-marking dirty
    private CitySavedData savedDataWrapper;

    /**
     * One manager per dimension, keyed by the dimension id string and created on first use
     * or when a different ServerLevel instance is passed for that dimension.
     * Instances are never removed from the static map.
     */
    public static CityDataManager getInstance(ServerLevel level) {
        String key = level.dimension().location().toString();
        return INSTANCES.compute(key, (k, existing) ->
            existing != null && existing.serverLevel == level ? existing : new CityDataManager(level));
    }

    private CityDataManager(ServerLevel level) {
        this.serverLevel = level;
        this.levelKey = level.dimension().location().toString();
    }
    
    /**
     * Sets the CitySavedData that is marked dirty when the manager is modified.
     */
    public void setSavedDataWrapper(CitySavedData wrapper) {
        this.savedDataWrapper = wrapper;
    }
    
    /**
     * Auto-mark saved data dirty when city state changes.
     */
    public void markDirty() {
        if (savedDataWrapper != null) {
            savedDataWrapper.setDirty();
        }
    }

    // === City Lookups ===

    @Nullable
    public City getCity(UUID cityId) {
        return cities.get(cityId);
    }

    public Collection<City> getAllCities() {
        return cities.values();
    }

    public List<City> getCitiesByOwner(UUID ownerId) {
        List<UUID> cityIds = citiesByOwner.get(ownerId);
        if (cityIds == null || cityIds.isEmpty()) return Collections.emptyList();
        
        List<City> result = new ArrayList<>(cityIds.size());
        for (UUID cityId : cityIds) {
            City city = getCity(cityId);
            if (city != null) result.add(city);
        }
        return result;
    }

    @Nullable
    public City getCityAt(BlockPos pos) {
        // Direct lookup by town hall position
        UUID cityId = cityByTownHallPos.get(pos);
        return cityId != null ? cities.get(cityId) : null;
    }

    @Nullable
    public UUID getCityIdAt(BlockPos pos) {
        City city = getCityAt(pos);
        return city != null ? city.getCityId() : null;
    }

    // === City Registration & Lifecycle ===

    /**
     * Create and register a new city.
     */
    public City createCity(UUID cityId, UUID ownerId, String cityName, BlockPos townHallPos) {
        City city = new City(cityId, ownerId, cityName, townHallPos, serverLevel);
        registerCity(city);
        return city;
    }

    /**
     * Register a city in all indices and mark dirty.
     */
    private void registerCity(City city) {
        cities.put(city.getCityId(), city);
        // Stored as an immutable copy so a mutable position handed in later cannot change the map
        // key.
        cityByTownHallPos.put(city.getTownHallPos().immutable(), city.getCityId());
        // The per-owner lists are plain ArrayLists inside a concurrent map, so changes to a single
        // list are not synchronized.
        citiesByOwner.computeIfAbsent(city.getOwnerId(), k -> new ArrayList<>()).add(city.getCityId());
        
        // Sync owner and name with the diplomacy system
        DiplomacyManager.setPlayerCity(city.getOwnerId(), city.getCityId());
        DiplomacyManager.setCityName(city.getCityId(), city.getCityName());
        PopulationImmigrationSystem.initializeCityMigration(city.getCityId());
        CityPopulationSystem.getInstance().getOrCreatePopulation(city.getCityId());
        
        markDirty();
    }

    /**
     * Unregister a city from all indices and mark dirty.
     */
    public void removeCity(UUID cityId) {
        City city = cities.remove(cityId);
        if (city != null) {
            // Uses the town hall position as the key, which matches because the immutable copy
            // stored in registerCity compares equal to it.
            cityByTownHallPos.remove(city.getTownHallPos());
            
            List<UUID> ownerCities = citiesByOwner.get(city.getOwnerId());
            if (ownerCities != null) ownerCities.remove(cityId);
            
            markDirty();
        }
    }

    /**
     * Transfer a city to a new owner.
     */
    public void transferCityOwnership(UUID cityId, UUID newOwnerId) {
        // Unknown ids are ignored. The old owner's entry stays in the map even when its list
        // becomes empty.
        City city = getCity(cityId);
        if (city == null) return;
        
        UUID oldOwnerId = city.getOwnerId();
        List<UUID> oldList = citiesByOwner.get(oldOwnerId);
        if (oldList != null) oldList.remove(cityId);
        
        citiesByOwner.computeIfAbsent(newOwnerId, k -> new ArrayList<>()).add(cityId);
        city.setOwnerId(newOwnerId);
        DiplomacyManager.setPlayerCity(newOwnerId, cityId);
        
        markDirty();
    }

    // === Chunk Ownership Integration ===

    /**
     * Recalculate city clusters after chunk claims/unclaims.
     * Groups contiguous claimed chunks into cities.
     */
    public void recalculateCityClusters(UUID ownerId) {
        if (serverLevel == null) return;
        
        Set<ChunkPos> ownedChunks = ChunkOwnership.getOwnedChunks(ownerId);
        // With no claimed chunks left, every city of this owner is dropped.
        if (ownedChunks.isEmpty()) {
            // No chunks -> remove all cities for this owner
            getCitiesByOwner(ownerId).forEach(c -> removeCity(c.getCityId()));
            return;
        }
        
        // Find contiguous clusters using flood-fill
        List<Set<ChunkPos>> clusters = new ArrayList<>();
        Set<ChunkPos> unvisited = new HashSet<>(ownedChunks);
        
        while (!unvisited.isEmpty()) {
            // Each loop pulls an unvisited chunk as the seed of a new cluster and grows it by
            // breadth-first search. Chunks leave unvisited as soon as they are queued, so none is
            // visited twice and none lands in two clusters.
            ChunkPos start = unvisited.iterator().next();
            unvisited.remove(start);
            
            Set<ChunkPos> cluster = new HashSet<>();
            Queue<ChunkPos> queue = new LinkedList<>();
            queue.add(start);
            cluster.add(start);
            
            while (!queue.isEmpty()) {
                ChunkPos current = queue.poll();
                
                // Check 4-adjacent neighbors
                ChunkPos[] neighbors = {
                    new ChunkPos(current.x + 1, current.z),
                    new ChunkPos(current.x - 1, current.z),
                    new ChunkPos(current.x, current.z + 1),
                    new ChunkPos(current.x, current.z - 1)
                };
                
                for (ChunkPos n : neighbors) {
                    if (unvisited.contains(n)) {
                        unvisited.remove(n);
                        cluster.add(n);
                        queue.add(n);
                    }
                }
            }
            
            clusters.add(cluster);
        }
        
        // Create/update cities for each cluster
        List<City> existingCities = new ArrayList<>(getCitiesByOwner(ownerId));
        for (Set<ChunkPos> cluster : clusters) {
            // Find matching city by town hall in cluster
            City matchingCity = existingCities.stream()
                .filter(c -> cluster.contains(new ChunkPos(c.getTownHallPos())))
                .findFirst()
                .orElse(null);
            
            if (matchingCity == null) {
                // New city cluster
                UUID cityId = UUID.randomUUID();
                // A new cluster gets a random id and its town hall at y = 64 in the middle of an
                // arbitrary chunk of the cluster, since HashSet iteration order is unspecified.
                createCity(cityId, ownerId, "New City", cluster.iterator().next().getMiddleBlockPosition(64));
            } else {
                existingCities.remove(matchingCity);
            }
        }
        
        // Remove orphaned cities
        for (City orphaned : existingCities) {
            removeCity(orphaned.getCityId());
        }
        
        markDirty();
    }

    // === NBT Serialization ===

    /**
     * Serialize all cities to NBT for persistence.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag citiesList = new ListTag();
        
        for (City city : cities.values()) {
            citiesList.add(city.serializeNBT());
        }
        
        tag.put("Cities", citiesList);
        return tag;
    }

    /**
     * Deserialize all cities from NBT on load.
     */
    public void fromNBT(CompoundTag tag) {
        // All indices are cleared before loading, so this replaces the current state rather than
        // merging into it.
        cities.clear();
        citiesByOwner.clear();
        cityByTownHallPos.clear();
        
        // Tag type 9 is a list and 10 is a compound. A missing or differently typed "Cities" key
        // leaves the manager empty.
        if (tag.contains("Cities", 9)) {  // 9 = list type
            ListTag citiesList = tag.getList("Cities", 10);  // 10 = compound type
            for (int i = 0; i < citiesList.size(); i++) {
                CompoundTag cityTag = citiesList.getCompound(i);
                
                UUID cityId = cityTag.getUUID("CityId");
                UUID ownerId = cityTag.getUUID("OwnerId");
                String cityName = cityTag.getString("CityName");
                
                int[] pos = cityTag.getIntArray("TownHallPos");
                // Entries without a three-element town hall position are skipped silently.
                // registerCity also marks the saved data dirty again during load.
                if (pos.length == 3) {
                    BlockPos townHallPos = new BlockPos(pos[0], pos[1], pos[2]);
                    City city = new City(cityId, ownerId, cityName, townHallPos, serverLevel);
                    city.deserializeNBT(cityTag);
                    registerCity(city);
                }
            }
        }
    }
}
