package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.registry.HomeRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.TownHallMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the town hall: it gathers the buildings that lie inside its chunk radius and in
 * contiguous chunks held by its owner, keeps bed and population statistics for them, tracks the
 * citizen and soldier UUIDs it has admitted, and registers itself in the global TownHallRegistry.
 */
public class TownHallBlockEntity extends AbstractCoordinatorBlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(TownHallBlockEntity.class);

    private int upgradeLevel = 1;
    private String townName = "New Town";
    private java.util.UUID cityId = null;

    private final java.util.Set<BlockPos> registeredHomes = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredBarracks = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredWarehouses = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredLumberjackHuts = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredMines = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredFarms = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredRanchers = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredBuildersHuts = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredFridges = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredSawmills = new java.util.HashSet<>();
    private final java.util.Set<BlockPos> registeredWindmills = new java.util.HashSet<>();

    private int totalBeds = 0;
    private int occupiedBeds = 0;
    private int totalCitizens = 0;
    private int totalSoldiers = 0;
    private int freeBeds = 0;
    private int totalWorkstations = 0;

    private int scanTimer = 0;
    private static final int SCAN_INTERVAL = 20;

    // Track spawned entities for memory leak prevention
    private final java.util.Set<UUID> trackedCitizens = new java.util.HashSet<>();
    private final java.util.Set<UUID> trackedSoldiers = new java.util.HashSet<>();
    private long lastEntityValidationTime = 0;

    // Dirty flag for deferred entity registry persistence
    private boolean entityRegistryDirty = false;
    private int dirtyFlushTimer = 0;
    private static final int DIRTY_FLUSH_INTERVAL = 100; // 5 seconds at 20 TPS

    // Town Hall is stored globally in TownHallRegistry, not per-chunk
    private boolean registeredWithEconomyRegistry = false;

    // Linked building coordinates
    private final java.util.List<net.minecraft.core.BlockPos> linkedPrisons = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.core.BlockPos> linkedCourts = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.core.BlockPos> linkedPolice = new java.util.ArrayList<>();

    public TownHallBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOWN_HALL.get(), pos, state);
    }

    /**
     * Returns the cityId for this town hall, creating a new city if needed.
     */
    public UUID getCityId() {
        // Runs only on the server. Before a new city is created, a city already recorded at this
        // position is reused, so reloading the block entity does not produce a second city for the
        // same hall.
        if (cityId == null && level instanceof ServerLevel sl) {
            // Check for an existing city registered at this position.
            CityDataManager cityMgr = CityDataManager.getInstance(sl);
            cityId = cityMgr.getCityIdAt(worldPosition);
            if (cityId == null) {
                // No existing city at this position; create one owned by the chunk owner.
                UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(worldPosition));
                // While the chunk has no owner, no city is created and null is returned.
                // serverTick calls this only once, so a chunk that is claimed later gets its city
                // on the next outside call to getCityId.
                if (owner == null) return null;
                cityId = UUID.randomUUID();
                cityMgr.createCity(cityId, owner, townName, worldPosition);
                setChanged();
            }
        }
        // This runs on every call, not only when the city is first created, so ChunkOwnership is
        // handed the cityId again on each call after a load.
        if (cityId != null && level != null && !level.isClientSide) {
            // Ensure ChunkOwnership has the cityId for fast lookups
            ChunkOwnership.setCityId(new ChunkPos(worldPosition), cityId);
        }
        return cityId;
    }

    /**
     * Ensures this Town Hall is registered with the centralized economy registry.
     * Called lazily from serverTick.
     */
    private void ensureRegisteredWithEconomyRegistry(ServerLevel level) {
        // When the hall is already registered but has no owner, the owner is filled in. An
        // existing owner is never overwritten.
        if (!registeredWithEconomyRegistry) {
            TownHallRegistry registry = TownHallRegistry.get(level);

            // Get the chunk owner
            java.util.UUID owner = ChunkOwnership.getChunkOwner(new net.minecraft.world.level.ChunkPos(worldPosition));
            // When this returns early, registeredWithEconomyRegistry stays false, and serverTick
            // retries this registration on a later tick.
            if (owner == null) return; // Wait for chunk to be claimed

            // Register this Town Hall with the global registry (only registers if not already present)
            if (!registry.isRegistered(worldPosition)) {
                registry.registerTownHall(worldPosition, owner);
            } else {
                // Already registered, but verify owner is set
                if (registry.getOwner(worldPosition) == null) {
                    registry.setOwner(worldPosition, owner);
                }
            }

            registeredWithEconomyRegistry = true;
        }
    }

    /**
     * Maps registered set fields to IDs for the base class save/load.
     */
    @Override
    protected java.util.Map<String, java.util.Set<BlockPos>> getRegisteredSets() {
        // The map keys are the NBT names the base class saves and loads under. Renaming a key
        // makes the matching set load empty from saves written under the old name.
        java.util.Map<String, java.util.Set<BlockPos>> sets = new java.util.HashMap<>();
        sets.put("registeredHomes", registeredHomes);
        sets.put("registeredBarracks", registeredBarracks);
        sets.put("registeredWarehouses", registeredWarehouses);
        sets.put("registeredLumberjackHuts", registeredLumberjackHuts);
        sets.put("registeredMines", registeredMines);
        sets.put("registeredFarms", registeredFarms);
        sets.put("registeredRanchers", registeredRanchers);
        sets.put("registeredBuildersHuts", registeredBuildersHuts);
        sets.put("registeredFridges", registeredFridges);
        sets.put("registeredSawmills", registeredSawmills);
        sets.put("registeredWindmills", registeredWindmills);
        return sets;
    }

    // Flag to track if cityId has been initialized (lazy initialization)
    private boolean cityIdInitialized = false;
    private boolean economyRegistered = false;

    /**
     * The order of steps per tick: one-time city and registry setup, then the deferred
     * entity-registry save, then the periodic scan. The scan itself runs in the order scan,
     * statistics, tracked-entity validation.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TownHallBlockEntity be) {
        if (level.isClientSide)
            return;

        // Lazy cityId initialization
        if (!be.cityIdInitialized) {
            // The one-time flag is set even when getCityId returned null because the chunk was
            // unclaimed.
            be.getCityId(); // This will create/assign cityId if needed
            be.cityIdInitialized = true;
        }

        // Register with economy registry
        if (!be.economyRegistered) {
            be.ensureRegisteredWithEconomyRegistry((ServerLevel) level);
            be.economyRegistered = be.registeredWithEconomyRegistry;
        }

        // Deferred dirty flag persistence for entity registry changes
        if (be.entityRegistryDirty) {
            be.dirtyFlushTimer++;
            if (be.dirtyFlushTimer >= DIRTY_FLUSH_INTERVAL) {
                be.dirtyFlushTimer = 0;
                be.entityRegistryDirty = false;
                be.setChanged();
            }
        }

        // Periodic scanning for registered buildings
        be.scanTimer++;
        // The interval is read on every tick, so an upgrade takes effect at once. If the interval
        // drops below a scanTimer that has already grown, the scan fires on the next tick.
        int scanInterval = be.getScanIntervalForLevel();
        if (be.scanTimer >= scanInterval) {
            be.scanTimer = 0;
            be.scanForBuildings((ServerLevel) level);
            be.calculateStatistics((ServerLevel) level);
            // Inside this call the full dead-entity sweep happens only when at least 200 game
            // ticks have passed since the previous sweep.
            be.validateTrackedEntities((ServerLevel) level); // Clean up dead entities
            be.setChanged();
        }
    }

    /** Force an immediate building scan on the next tick. */
    public void triggerRescan() {
        // Setting the timer to the interval makes serverTick's increment push it past the
        // threshold on the next tick.
        this.scanTimer = getScanIntervalForLevel();
    }

    /**
     * Get scan interval based on town hall level.
     * Higher levels scan less frequently to save CPU.
     */
    private int getScanIntervalForLevel() {
        // Levels outside 1..5 use the 60-tick interval. At 20 TPS, 60 ticks is 3 s, 200 ticks is
        // 10 s and 400 ticks is 20 s.
        return switch (upgradeLevel) {
            case 1, 2 -> 60;   // 3 seconds for early game needing responsiveness
            case 3, 4 -> 200;  // 10 seconds for mid-level
            case 5 -> 400;     // 20 seconds for late-game optimization
            default -> 60;
        };
    }

    /**
     * Scan for all registered buildings within chunk radius.
     * Uses BuildingRegistry to avoid expensive chunk scanning.
     * Only counts buildings in chunks owned by the same owner.
     */
    private void scanForBuildings(ServerLevel level) {
        // Clear existing data
        registeredHomes.clear();
        // All sets are cleared before the rebuild, so buildings that were removed or fell out of
        // range vanish. Readers between the clear and the refill in this same call would see empty
        // sets.
        registeredBarracks.clear();
        registeredWarehouses.clear();
        registeredLumberjackHuts.clear();
        registeredMines.clear();
        registeredFarms.clear();
        registeredRanchers.clear();
        registeredBuildersHuts.clear();
        registeredFridges.clear();
        registeredSawmills.clear();
        registeredWindmills.clear();

        // Get chunk radius for this town hall level
        int chunkRadius = getChunkRadiusForLevel(upgradeLevel);
        ChunkPos townHallChunk = new ChunkPos(worldPosition);

        // Get the Town Hall's owner
        java.util.UUID townHallOwner = ChunkOwnership.getChunkOwner(townHallChunk);

        // Query BuildingRegistry instead of scanning chunks
        BuildingRegistry buildingRegistry = BuildingRegistry.getInstance();
        // Position sets come from BuildingRegistry rather than from reading chunks, so buildings
        // in unloaded chunks can still be registered here.
        Map<BuildingRegistry.BuildingType, Set<BlockPos>> allBuildings =
            buildingRegistry.getAllBuildingsInRadius(level.dimension(), townHallChunk, chunkRadius);

        // Process each building type and filter by chunk ownership
        for (Map.Entry<BuildingRegistry.BuildingType, Set<BlockPos>> entry : allBuildings.entrySet()) {
            BuildingRegistry.BuildingType type = entry.getKey();
            for (BlockPos bePos : entry.getValue()) {
                // Check if this entity is in a chunk owned by the same owner as the Town Hall
                ChunkPos beChunk = new ChunkPos(bePos);
                java.util.UUID checkChunkOwner = ChunkOwnership.getChunkOwner(beChunk);

                // ONLY count buildings if:
                // 1. Both Town Hall and entity's chunk are owned by the SAME non-null owner, OR
                // 2. BOTH are unclaimed
                boolean shouldCount = false;
                // A claimed hall counts only buildings on chunks with the same owner. An unclaimed
                // hall counts only buildings on unclaimed chunks.
                if (townHallOwner != null && townHallOwner.equals(checkChunkOwner)) {
                    // Town Hall is claimed AND entity chunk has SAME owner
                    shouldCount = true;
                } else if (townHallOwner == null && checkChunkOwner == null) {
                    // NEITHER is claimed
                    shouldCount = true;
                }
                // ALL OTHER CASES FAIL:
                // - Town Hall claimed + entity chunk DIFFERENT owner = FAIL
                // - Town Hall claimed + entity chunk NULL = FAIL
                // - Town Hall NULL + entity chunk HAS owner = FAIL

                // ALSO: Check if entity's chunk is connected to Town Hall chunk via contiguous owned chunks
                if (shouldCount && townHallOwner != null) {
                    // The contiguity check runs only for claimed halls. An unclaimed hall accepts
                    // any unclaimed chunk in the radius, connected or not.
                    shouldCount = isChunkConnectedToTownHall(townHallChunk, beChunk, townHallOwner);
                }

                if (!shouldCount) continue;

                // Add to appropriate collection based on building type
                switch (type) {
                    case HOME -> registeredHomes.add(bePos);
                    case BARRACKS -> registeredBarracks.add(bePos);
                    case WAREHOUSE -> registeredWarehouses.add(bePos);
                    case LUMBERJACK_HUT -> registeredLumberjackHuts.add(bePos);
                    case MINE -> registeredMines.add(bePos);
                    case FARM -> registeredFarms.add(bePos);
                    case RANCHER -> registeredRanchers.add(bePos);
                    case BUILDERS_HUT -> registeredBuildersHuts.add(bePos);
                    case FRIDGE -> registeredFridges.add(bePos);
                    case SAWMILL -> registeredSawmills.add(bePos);
                    case WINDMILL -> registeredWindmills.add(bePos);
                }
            }
        }

        // Count all workstations
        totalWorkstations = registeredWarehouses.size() + registeredLumberjackHuts.size() +
                           registeredMines.size() + registeredFarms.size() + registeredRanchers.size() +
                           registeredBuildersHuts.size() + registeredFridges.size() +
                           registeredSawmills.size() + registeredWindmills.size();

        // Auto-set this Town Hall as the parent for nearby homes
        HomeRegistry homeRegistry = HomeRegistry.getInstance();
        for (BlockPos homePos : registeredHomes) {
            // This runs for every home on every scan, which reasserts this hall as the parent.
            // When two halls both count a home, the one that scans last wins.
            homeRegistry.setTownHall(level, homePos, worldPosition);
        }
    }

    /**
     * Calculate resource statistics from all registered buildings.
     */
    private void calculateStatistics(ServerLevel level) {
        // totalCitizens is reset here but never recounted in this method. It is restored right
        // after by validateTrackedEntities, which fills it from the tracked set.
        totalBeds = 0;
        occupiedBeds = 0;
        totalCitizens = 0;
        totalSoldiers = 0;

        // Buildings in unloaded chunks are skipped so they are neither counted nor force-loaded.
        for (BlockPos homePos : registeredHomes) {
            if (!level.hasChunkAt(homePos)) {
                continue;
            }
            var be = level.getBlockEntity(homePos);
            if (be instanceof VillagersHomeBlockEntity home) {
                // A home with upgrade level 0 or lower is counted at 4 beds.
                int capacity = home.getUpgradeLevel() > 0
                        ? VillagersHomeBlockEntity.getCapacityForLevel(home.getUpgradeLevel())
                        : 4;
                int free = home.freeBeds();
                // For example, capacity 4 with 1 free bed gives 3 occupied.
                int occupied = capacity - free;
                totalBeds += capacity;
                occupiedBeds += occupied;
            }
        }

        for (BlockPos barracksPos : registeredBarracks) {
            if (!level.hasChunkAt(barracksPos)) {
                continue;
            }
            var be = level.getBlockEntity(barracksPos);
            if (be instanceof BarracksBlockEntity barracks) {
                int capacity = barracks.capacity();
                int occupied = barracks.getSoldierIds().size();
                totalBeds += capacity;
                occupiedBeds += occupied;
                // totalSoldiers holds the barracks occupancy only until validateTrackedEntities
                // replaces it with the size of the tracked soldier set.
                totalSoldiers += occupied;
            }
        }

        // This can go negative if any occupancy reported by a home or barracks exceeds its
        // capacity.
        freeBeds = totalBeds - occupiedBeds;
    }

    /**
     * Validate tracked entities and remove dead ones to prevent memory leaks.
     * The full check runs at most once every 200 game ticks; otherwise only counts are updated.
     */
    private void validateTrackedEntities(ServerLevel level) {
        // Only validate every 200 ticks (10 seconds)
        if (level.getGameTime() - lastEntityValidationTime < 200) {
            // Update counts from tracked sets (already validated)
            updateEntityCounts();
            return;
        }
        lastEntityValidationTime = level.getGameTime();

        // Check all tracked citizens and remove dead ones
        trackedCitizens.removeIf(uuid -> {
            var entity = level.getEntity(uuid);
            return entity == null || entity.isRemoved();
        });

        // Check all tracked soldiers and remove dead ones
        trackedSoldiers.removeIf(uuid -> {
            var entity = level.getEntity(uuid);
            return entity == null || entity.isRemoved();
        });

        updateEntityCounts();
    }

    private void updateEntityCounts() {
        totalCitizens = trackedCitizens.size();
        totalSoldiers = trackedSoldiers.size();
    }

    /**
     * Register a spawned citizen. Call when spawning new citizens.
     * @return true if registered, false if at capacity
     */
    public boolean registerCitizen(java.util.UUID citizenId) {
        // Registering an ID that is already tracked succeeds even when the hall is at capacity, so
        // callers can retry safely.
        if (trackedCitizens.contains(citizenId)) {
            return true; // Already tracked
        }

        // The limit is read at call time, so a lower configured value does not evict anyone
        // already tracked. It only refuses newcomers.
        if (trackedCitizens.size() >= getMaxCitizens()) {
            return false; // At capacity
        }

        trackedCitizens.add(citizenId);
        entityRegistryDirty = true; // Mark dirty for deferred persist
        updateEntityCounts();
        return true;
    }

    /**
     * Unregister a citizen when they die or despawn permanently.
     * Uses dirty flag instead of immediate setChanged()
     */
    public void unregisterCitizen(java.util.UUID citizenId) {
        if (trackedCitizens.remove(citizenId)) {
            entityRegistryDirty = true; // Mark dirty for deferred persist
            updateEntityCounts();
        }
    }

    /**
     * Register a spawned soldier. Call when building soldier troops.
     * @return true if registered, false if at capacity
     */
    public boolean registerSoldier(java.util.UUID soldierId) {
        if (trackedSoldiers.contains(soldierId)) {
            return true; // Already tracked
        }

        if (trackedSoldiers.size() >= getMaxSoldiers()) {
            return false; // At capacity
        }

        trackedSoldiers.add(soldierId);
        entityRegistryDirty = true; // Mark dirty for deferred persist
        updateEntityCounts();
        return true;
    }

    /**
     * Unregister a soldier when they die or are discharged.
     * Uses dirty flag instead of immediate setChanged()
     */
    public void unregisterSoldier(java.util.UUID soldierId) {
        if (trackedSoldiers.remove(soldierId)) {
            entityRegistryDirty = true; // Mark dirty for deferred persist
            updateEntityCounts();
        }
    }

    /**
     * Check if a citizen is in this Town Hall's registry.
     */
    public boolean hasCitizen(java.util.UUID citizenId) {
        return trackedCitizens.contains(citizenId);
    }

    /**
     * Check if a soldier is in this Town Hall's registry.
     */
    public boolean hasSoldier(java.util.UUID soldierId) {
        return trackedSoldiers.contains(soldierId);
    }

    /**
     * Get all tracked citizen IDs.
     */
    public java.util.Set<java.util.UUID> getTrackedCitizenIds() {
        // Returns a copy, so callers can modify it without touching the tracked set.
        return new java.util.HashSet<>(trackedCitizens);
    }

    /**
     * Get all tracked soldier IDs.
     */
    public java.util.Set<java.util.UUID> getTrackedSoldierIds() {
        return new java.util.HashSet<>(trackedSoldiers);
    }

    /**
     * Get the cost to upgrade from the current level to the next.
     * Pulled from BuildingCostConfig as a flat cost for all tiers.
     */
    private long getUpgradeCost(int currentLevel) {
        // currentLevel is ignored, so every tier costs the same configured amount.
        return BuildingCostConfig.getTownHallCost();
    }

    /**
     * Get chunk radius based on town hall level, with config overrides.
     */
    private int getChunkRadiusForLevel(int level) {
        // Gracefully fall back to hardcoded values if ModConfigSpec isn't loaded yet
        try {
            // Only levels 1..5 index the config array at level - 1. Any other value goes straight
            // to the hardcoded fallback.
            if (level >= 1 && level <= 5 && IVConfig.CHUNK_RADIUS_BY_LEVEL != null) {
                net.neoforged.neoforge.common.ModConfigSpec.IntValue configValue = IVConfig.CHUNK_RADIUS_BY_LEVEL[level - 1];
                if (configValue != null) {
                    try {
                        return configValue.get();
                    } catch (IllegalStateException e) {
                        // Config not loaded yet, fall through to defaults
                    }
                }
            }
        } catch (Exception e) {
            // Config error, fall through to defaults
        }

        // Fallback: hardcoded default chunk radius per level (1-5)
        return switch (level) {
            // The side of the square is 2 * radius + 1. For example, radius 4 gives 9x9 chunks.
            case 1 -> 4;  // 9x9 chunks
            case 2 -> 6;  // 13x13 chunks
            case 3 -> 8;  // 17x17 chunks
            case 4 -> 10; // 21x21 chunks
            case 5 -> 16; // 33x33 chunks
            default -> 4;
        };
    }

    /**
     * Check if target chunk is connected to Town Hall chunk via contiguous owned chunks.
     * Uses BFS flood fill to find all reachable chunks from the Town Hall's chunk.
     */
    private boolean isChunkConnectedToTownHall(ChunkPos townHallChunk, ChunkPos targetChunk, java.util.UUID owner) {
        // If same chunk, it's connected
        if (townHallChunk.equals(targetChunk)) return true;

        // Get all chunks owned by this player
        java.util.Set<ChunkPos> ownedChunks = ChunkOwnership.getOwnedChunks(owner);

        // BFS to find all reachable chunks from town hall chunk
        java.util.Set<ChunkPos> visited = new java.util.HashSet<>();
        java.util.Queue<ChunkPos> queue = new java.util.LinkedList<>();
        // The start chunk is seeded even if it is missing from ownedChunks. The caller has already
        // confirmed that its owner matches.
        queue.add(townHallChunk);
        visited.add(townHallChunk);

        while (!queue.isEmpty()) {
            ChunkPos current = queue.poll();

            // Found the target chunk!
            if (current.equals(targetChunk)) return true;

            // Check all 4 cardinal neighbors
            ChunkPos[] neighbors = {
                new ChunkPos(current.x + 1, current.z),
                new ChunkPos(current.x - 1, current.z),
                new ChunkPos(current.x, current.z + 1),
                new ChunkPos(current.x, current.z - 1)
            };

            for (ChunkPos neighbor : neighbors) {
                // Only visit if neighbor is owned by the Town Hall owner and not yet visited
                if (!visited.contains(neighbor) && ownedChunks.contains(neighbor)) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }

        // Target chunk not reachable from town hall chunk
        return false;
    }

    // ==================== Town Hall Discovery Methods ====================

    /**
     * Find the nearest Town Hall within a given radius.
     * Iterates over all town halls in the global TownHallRegistry.
     *
     * @param level Server level
     * @param entityPos Position to search from
     * @param maxRadius Maximum search radius in chunks
     * @return Nearest Town Hall, or null if none found
     */
    public static TownHallBlockEntity findNearestTownHall(ServerLevel level, BlockPos entityPos, int maxRadius) {
        // maxRadius is in chunks and is turned into blocks as radius * 16. The comparison is done
        // on squared distances. Halls in unloaded chunks and positions that no longer hold a town
        // hall are skipped.
        TownHallRegistry registry = TownHallRegistry.get(level);
        java.util.Set<BlockPos> thPositions = registry.getAllTownHalls();

        TownHallBlockEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        double maxDist = maxRadius * 16.0;
        double maxDistSq = maxDist * maxDist;

        for (BlockPos thPos : thPositions) {
            double distSq = entityPos.distSqr(thPos);

            // The distance is checked before hasChunkAt, so loading and lookup are attempted only
            // for candidates that are already closer.
            if (distSq <= maxDistSq && distSq < nearestDistSq) {
                if (level.hasChunkAt(thPos)) {
                    BlockEntity be = level.getBlockEntity(thPos);
                    if (be instanceof TownHallBlockEntity townHall) {
                        nearestDistSq = distSq;
                        nearest = townHall;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Find the nearest Town Hall within default radius (32 chunks).
     */
    public static TownHallBlockEntity findNearestTownHall(ServerLevel level, BlockPos entityPos) {
        return findNearestTownHall(level, entityPos, 32);
    }

    /**
     * Force an immediate rescan of all nearby Town Halls.
     * Called when a new building is placed to ensure Town Halls immediately detect it.
     *
     * @param level Server level
     * @param buildingPos Position of the newly placed building
     */
    public static void notifyBuildingPlaced(ServerLevel level, BlockPos buildingPos) {
        TownHallRegistry registry = TownHallRegistry.get(level);
        java.util.Set<BlockPos> thPositions = registry.getAllTownHalls();

        for (BlockPos thPos : thPositions) {
            // Check if this Town Hall is within reasonable range (32 chunks)
            if (buildingPos.closerThan(thPos, 32 * 16.0)) {
                if (level.hasChunkAt(thPos)) {
                    BlockEntity be = level.getBlockEntity(thPos);
                    if (be instanceof TownHallBlockEntity townHall) {
                        // Trigger immediate scan for this Town Hall
                        townHall.triggerRescan();
                        LOGGER.info("🏠 Town Hall at {} notified of new building at {}", thPos, buildingPos);
                    }
                }
            }
        }
    }

    // ==================== Getters & Setters ====================

    /**
     * Get maximum citizens based on town hall level with config override.
     * Gracefully falls back to hardcoded values if ModConfigSpec isn't loaded yet
     */
    public int getMaxCitizens() {
        // Try to read from config, but fallback gracefully if not loaded
        try {
            // Levels outside 1..5, an absent config, or an unloaded config all use the fallback
            // table below.
            if (upgradeLevel >= 1 && upgradeLevel <= 5 && IVConfig.CITIZEN_LIMIT_BY_LEVEL != null) {
                net.neoforged.neoforge.common.ModConfigSpec.IntValue configValue = IVConfig.CITIZEN_LIMIT_BY_LEVEL[upgradeLevel - 1];
                if (configValue != null) {
                    try {
                        return configValue.get();
                    } catch (IllegalStateException e) {
                        // Config not loaded yet, fall through to defaults
                    }
                }
            }
        } catch (Exception e) {
            // Config error, fall through to defaults
        }

        // Fallback: hardcoded default citizen limit per tier (1-5)
        return switch (upgradeLevel) {
            case 1 -> 20;
            case 2 -> 40;
            case 3 -> 60;
            case 4 -> 80;
            case 5 -> 100;
            default -> 20;
        };
    }

    /**
     * Get maximum soldiers based on town hall level with config override.
     * Gracefully falls back to hardcoded values if ModConfigSpec isn't loaded yet
     */
    public int getMaxSoldiers() {
        // Try to read from config, but fallback gracefully if not loaded
        try {
            if (upgradeLevel >= 1 && upgradeLevel <= 5 && IVConfig.SOLDIER_LIMIT_BY_LEVEL != null) {
                net.neoforged.neoforge.common.ModConfigSpec.IntValue configValue = IVConfig.SOLDIER_LIMIT_BY_LEVEL[upgradeLevel - 1];
                if (configValue != null) {
                    try {
                        return configValue.get();
                    } catch (IllegalStateException e) {
                        // Config not loaded yet, fall through to defaults
                    }
                }
            }
        } catch (Exception e) {
            // Config error, fall through to defaults
        }

        // Fallback: hardcoded default soldier limit per tier (1-5)
        return switch (upgradeLevel) {
            case 1 -> 10;
            case 2 -> 20;
            case 3 -> 30;
            case 4 -> 40;
            case 5 -> 50;
            default -> 10;
        };
    }

    public void setUpgradeLevel(int newLevel) {
        // Values outside 1..5 are ignored without any effect. A valid change rescans right away
        // instead of waiting for the next tick.
        if (newLevel >= 1 && newLevel <= 5) {
            this.upgradeLevel = newLevel;
            this.setChanged();
            if (this.level instanceof ServerLevel sl) {
                scanForBuildings(sl);
                calculateStatistics(sl);
            }
        }
    }

    public boolean canAddCitizen() {
        // totalCitizens mirrors the tracked set size, so this agrees with the capacity check in
        // registerCitizen.
        return totalCitizens < getMaxCitizens();
    }

    public boolean canAddSoldier() {
        return totalSoldiers < getMaxSoldiers();
    }

    // ==================== Linked Building Management ====================

    public int getUpgradeLevel() { return upgradeLevel; }
    public String getTownName() { return townName; }

    /** Register a Prison building position with this Town Hall. */
    public void registerPrison(net.minecraft.core.BlockPos pos) {
        // This is a linear contains on a List, which keeps each position at most once.
        if (!linkedPrisons.contains(pos)) {
            linkedPrisons.add(pos);
            setChanged();
        }
    }

    /** Register a Court building position with this Town Hall. */
    public void registerCourt(net.minecraft.core.BlockPos pos) {
        if (!linkedCourts.contains(pos)) {
            linkedCourts.add(pos);
            setChanged();
        }
    }

    /** Register a Police building position with this Town Hall. */
    public void registerPolice(net.minecraft.core.BlockPos pos) {
        if (!linkedPolice.contains(pos)) {
            linkedPolice.add(pos);
            setChanged();
        }
    }

    /** Remove a building from all linked building lists. */
    public void unregisterBuilding(net.minecraft.core.BlockPos pos) {
        linkedPrisons.remove(pos);
        linkedCourts.remove(pos);
        linkedPolice.remove(pos);
        // setChanged is called even when the position was not in any list.
        setChanged();
    }

    /** Returns an unmodifiable view of registered Prison positions. */
    public java.util.List<net.minecraft.core.BlockPos> getLinkedPrisons() { return java.util.Collections.unmodifiableList(linkedPrisons); }

    /** Returns an unmodifiable view of registered Court positions. */
    public java.util.List<net.minecraft.core.BlockPos> getLinkedCourts() { return java.util.Collections.unmodifiableList(linkedCourts); }

    /** Returns an unmodifiable view of registered Police positions. */
    public java.util.List<net.minecraft.core.BlockPos> getLinkedPolice() { return java.util.Collections.unmodifiableList(linkedPolice); }

    // Getters for GUI
    public int getRegisteredHomesCount() { return registeredHomes.size(); }
    public int getRegisteredBarracksCount() { return registeredBarracks.size(); }
    public int getTotalWorkstationsCount() { return totalWorkstations; }

    // Individual workstation counts
    public int getWarehousesCount() { return registeredWarehouses.size(); }
    public int getLumberjackHutsCount() { return registeredLumberjackHuts.size(); }
    public int getMinesCount() { return registeredMines.size(); }
    public int getFarmsCount() { return registeredFarms.size(); }
    public int getRanchersCount() { return registeredRanchers.size(); }
    public int getBuildersHutsCount() { return registeredBuildersHuts.size(); }
    public int getFridgesCount() { return registeredFridges.size(); }
    public int getSawmillsCount() { return registeredSawmills.size(); }
    public int getWindmillsCount() { return registeredWindmills.size(); }

    // Getters for building collections
    public Set<BlockPos> getRegisteredHomes() { return new HashSet<>(registeredHomes); }
    public Set<BlockPos> getRegisteredBarracks() { return new HashSet<>(registeredBarracks); }
    public Set<BlockPos> getRegisteredWarehouses() { return new HashSet<>(registeredWarehouses); }
    public Set<BlockPos> getRegisteredLumberjackHuts() { return new HashSet<>(registeredLumberjackHuts); }
    public Set<BlockPos> getRegisteredMines() { return new HashSet<>(registeredMines); }
    public Set<BlockPos> getRegisteredFarms() { return new HashSet<>(registeredFarms); }
    public Set<BlockPos> getRegisteredRanchers() { return new HashSet<>(registeredRanchers); }
    public Set<BlockPos> getRegisteredBuildersHuts() { return new HashSet<>(registeredBuildersHuts); }
    public Set<BlockPos> getRegisteredFridges() { return new HashSet<>(registeredFridges); }
    public Set<BlockPos> getRegisteredSawmills() { return new HashSet<>(registeredSawmills); }
    public Set<BlockPos> getRegisteredWindmills() { return new HashSet<>(registeredWindmills); }

    public int getTotalBeds() { return totalBeds; }
    public int getOccupiedBeds() { return occupiedBeds; }
    public int getFreeBeds() { return freeBeds; }
    public int getTotalCitizens() { return totalCitizens; }
    public int getTotalSoldiers() { return totalSoldiers; }
    public int getChunkRadius() { return getChunkRadiusForLevel(upgradeLevel); }

    /**
     * Get the cost to reach the next upgrade level.
     * @return cost, or 0 if at max level
     */
    public int getNextUpgradeCost() {
        // At level 5 or above this returns 0, which stands for "no further upgrade".
        if (upgradeLevel >= 5) return 0; // Max level
        // The long cost is narrowed to int. A configured cost above Integer.MAX_VALUE wraps
        // around.
        return (int) getUpgradeCost(upgradeLevel);
    }

    /**
     * Get detailed information about all registered homes and barracks.
     * Returns formatted strings like "Home Name | Lvl 1 | 2/4"
     */
    public java.util.List<String> getHomeDetails() {
        java.util.List<String> details = new ArrayList<>();

        if (this.level instanceof ServerLevel sl) {
            for (BlockPos homePos : registeredHomes) {
                if (!sl.hasChunkAt(homePos)) {
                    continue;
                }
                var be = sl.getBlockEntity(homePos);
                if (be instanceof VillagersHomeBlockEntity home) {
                    String name = home.getStructureName().isEmpty() ? "Home" : home.getStructureName();
                    int level = home.getUpgradeLevel();
                    // Unlike calculateStatistics, there is no fallback of 4 here for homes at
                    // level 0 or lower.
                    int capacity = VillagersHomeBlockEntity.getCapacityForLevel(level);
                    int free = home.freeBeds();
                    int occupied = capacity - free;

                    details.add(name + " | Lvl " + level + " | " + occupied + "/" + capacity);
                }
            }

            // Barracks are listed alongside homes.
            for (BlockPos barracksPos : registeredBarracks) {
                if (!sl.hasChunkAt(barracksPos)) {
                    continue;
                }
                var be = sl.getBlockEntity(barracksPos);
                if (be instanceof BarracksBlockEntity barracks) {
                    String name = barracks.getStructureName().isEmpty() ? "Barracks" : barracks.getStructureName();
                    int level = barracks.level();
                    int capacity = barracks.capacity();
                    int occupied = barracks.getSoldierIds().size();

                    details.add(name + " | Lvl " + level + " | " + occupied + "/" + capacity);
                }
            }
        }

        return details;
    }

    /**
     * Get detailed information about all registered workstations.
     * Returns formatted coordinate strings like "Warehouse @ 100, 64, 200"
     */
    public java.util.List<String> getWorkstationDetails() {
        java.util.List<String> details = new ArrayList<>();

        for (BlockPos pos : registeredWarehouses) {
            details.add("Warehouse @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredLumberjackHuts) {
            details.add("Lumberjack Hut @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredMines) {
            details.add("Mine @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredFarms) {
            details.add("Farm @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredRanchers) {
            details.add("Rancher @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredBuildersHuts) {
            details.add("Builder's Hut @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredFridges) {
            details.add("Fridge @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredSawmills) {
            details.add("Sawmill @ " + formatPos(pos));
        }
        for (BlockPos pos : registeredWindmills) {
            details.add("Windmill @ " + formatPos(pos));
        }

        return details;
    }

    private String formatPos(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    public void setTownName(String name) {
        this.townName = name;
        this.setChanged();
    }


    /**
     * Find the appropriate Town Hall for a home block position.
     * Searches loaded Town Halls near the home for one that has claimed this home.
     */
    public static TownHallBlockEntity findTownHallForHome(ServerLevel level, BlockPos homePos) {
        return searchChunksForTownHall(level, homePos, true);
    }

    /**
     * Find the appropriate Town Hall for a barracks block position.
     */
    public static TownHallBlockEntity findTownHallForBarracks(ServerLevel level, BlockPos barracksPos) {
        return searchChunksForTownHall(level, barracksPos, false);
    }

    /**
     * Search registered, loaded Town Halls within 256 blocks of the given position
     * for one claiming it.
     */
    private static TownHallBlockEntity searchChunksForTownHall(ServerLevel level, BlockPos buildingPos, boolean isHome) {
        TownHallRegistry registry = TownHallRegistry.get(level);
        // Homes and barracks are matched against the sets filled by the last scan, so a building
        // placed after that scan is not found until the next one.
        if (registry == null) {
            return null;
        }

        // Search for a Town Hall within 256 blocks (16 chunks) that has claimed this building
        for (BlockPos townHallPos : registry.getAllTownHalls()) {
            double distSq = townHallPos.distSqr(buildingPos);

            // Only check Town Halls within reasonable range
            if (distSq <= 65536) { // ~256 blocks / 16 chunks
                // isLoaded is checked first so that getBlockEntity does not pull in a distant
                // chunk.
                if (level.isLoaded(townHallPos)) {
                    var be = level.getBlockEntity(townHallPos);
                    if (be instanceof TownHallBlockEntity townHall) {
                        // Check if this Town Hall has claimed the building
                        if (isHome && townHall.registeredHomes.contains(buildingPos)) {
                            return townHall;
                        }
                        if (!isHome && townHall.registeredBarracks.contains(buildingPos)) {
                            return townHall;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("upgradeLevel", upgradeLevel);
        tag.putString("townName", townName);
        // cityId is written only when it is set. loadCustomData leaves the field as it is when the
        // tag has no cityId.
        if (cityId != null) tag.putUUID("cityId", cityId);

        // Save statistics
        tag.putInt("totalBeds", totalBeds);
        tag.putInt("occupiedBeds", occupiedBeds);
        tag.putInt("totalCitizens", totalCitizens);
        tag.putInt("totalSoldiers", totalSoldiers);
        tag.putInt("freeBeds", freeBeds);
        tag.putInt("totalWorkstations", totalWorkstations);

        // Persist tracked entity IDs so tracking survives chunk unloads
        net.minecraft.nbt.ListTag citizenList = new net.minecraft.nbt.ListTag();
        for (java.util.UUID id : trackedCitizens) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            citizenList.add(idTag);
        }
        tag.put("trackedCitizens", citizenList);

        net.minecraft.nbt.ListTag soldierList = new net.minecraft.nbt.ListTag();
        for (java.util.UUID id : trackedSoldiers) {
            CompoundTag idTag = new CompoundTag();
            idTag.putUUID("id", id);
            soldierList.add(idTag);
        }
        tag.put("trackedSoldiers", soldierList);

        // Persist linked building coordinates
        net.minecraft.nbt.ListTag prisonsTag = new net.minecraft.nbt.ListTag();
        for (net.minecraft.core.BlockPos p : linkedPrisons) {
            // A position is packed into one long with asLong and restored with BlockPos.of.
            CompoundTag t = new CompoundTag(); t.putLong("pos", p.asLong()); prisonsTag.add(t);
        }
        tag.put("linkedPrisons", prisonsTag);

        net.minecraft.nbt.ListTag courtsTag = new net.minecraft.nbt.ListTag();
        for (net.minecraft.core.BlockPos p : linkedCourts) {
            CompoundTag t = new CompoundTag(); t.putLong("pos", p.asLong()); courtsTag.add(t);
        }
        tag.put("linkedCourts", courtsTag);

        net.minecraft.nbt.ListTag policeTag = new net.minecraft.nbt.ListTag();
        for (net.minecraft.core.BlockPos p : linkedPolice) {
            CompoundTag t = new CompoundTag(); t.putLong("pos", p.asLong()); policeTag.add(t);
        }
        tag.put("linkedPolice", policeTag);

        // NOTE: Registered building sets are saved centrally by the base class
        // via getRegisteredSets(). No per-set code needed here.
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("upgradeLevel")) {
            // If the tag has no upgradeLevel, the current value is kept, which defaults to 1. A
            // saved value outside 1..5 is accepted as it stands.
            upgradeLevel = tag.getInt("upgradeLevel");
        }
        // townName always falls back to the default if missing
        townName = tag.contains("townName") ? tag.getString("townName") : "New Town";
        if (tag.hasUUID("cityId")) cityId = tag.getUUID("cityId");

        // Load statistics
        totalBeds = tag.getInt("totalBeds");
        occupiedBeds = tag.getInt("occupiedBeds");
        totalCitizens = tag.getInt("totalCitizens");
        totalSoldiers = tag.getInt("totalSoldiers");
        freeBeds = tag.getInt("freeBeds");
        totalWorkstations = tag.getInt("totalWorkstations");

        // Restore tracked entity IDs so settlement mechanics survive chunk reloads
        trackedCitizens.clear();
        // 9 is the NBT list type and 10 is the compound type. A tag stored under this key with
        // another type is ignored.
        if (tag.contains("trackedCitizens", 9)) {
            net.minecraft.nbt.ListTag citizenList = tag.getList("trackedCitizens", 10);
            for (int i = 0; i < citizenList.size(); i++) {
                CompoundTag idTag = citizenList.getCompound(i);
                if (idTag.hasUUID("id")) trackedCitizens.add(idTag.getUUID("id"));
            }
        }
        trackedSoldiers.clear();
        if (tag.contains("trackedSoldiers", 9)) {
            net.minecraft.nbt.ListTag soldierList = tag.getList("trackedSoldiers", 10);
            for (int i = 0; i < soldierList.size(); i++) {
                CompoundTag idTag = soldierList.getCompound(i);
                if (idTag.hasUUID("id")) trackedSoldiers.add(idTag.getUUID("id"));
            }
        }

        // Restore linked building coordinates
        linkedPrisons.clear();
        if (tag.contains("linkedPrisons", 9)) {
            net.minecraft.nbt.ListTag list = tag.getList("linkedPrisons", 10);
            for (int i = 0; i < list.size(); i++)
                linkedPrisons.add(net.minecraft.core.BlockPos.of(list.getCompound(i).getLong("pos")));
        }
        linkedCourts.clear();
        if (tag.contains("linkedCourts", 9)) {
            net.minecraft.nbt.ListTag list = tag.getList("linkedCourts", 10);
            for (int i = 0; i < list.size(); i++)
                linkedCourts.add(net.minecraft.core.BlockPos.of(list.getCompound(i).getLong("pos")));
        }
        linkedPolice.clear();
        if (tag.contains("linkedPolice", 9)) {
            net.minecraft.nbt.ListTag list = tag.getList("linkedPolice", 10);
            for (int i = 0; i < list.size(); i++)
                linkedPolice.add(net.minecraft.core.BlockPos.of(list.getCompound(i).getLong("pos")));
        }

        // NOTE: Registered building sets are loaded centrally by the base class
        // via getRegisteredSets(). No per-set code needed here.

        // Building scans happen lazily in serverTick(), not here.
    }

    // ==================== MenuProvider Implementation ====================

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.town_hall", townName);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets only the position, so it looks this block entity up on its own side.
        return new TownHallMenu(id, inv, this.worldPosition);
    }

    private boolean chunkUnloading = false;

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloading = true;
    }

    @Override
    public void setRemoved() {
        // Unregister from global Town Hall registry
        if (this.level instanceof ServerLevel serverLevel && !chunkUnloading) {
            // This runs when the hall is removed, but not on a chunk unload, so the global
            // registry entry stays while the chunk is unloaded. A reloaded hall is a new object
            // that starts with registeredWithEconomyRegistry false.
            TownHallRegistry registry = TownHallRegistry.get(serverLevel);
            registry.unregisterTownHall(worldPosition);
        }

        super.setRemoved();
    }
}
