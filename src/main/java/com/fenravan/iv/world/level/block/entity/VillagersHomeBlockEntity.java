package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.citizen.blueprint.VillagersHomeBlueprint;
import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v33.ScheduledEconomyFlowsV33;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.pathfinding.EntryPointRegistry;
import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.FridgeRegistry;
import com.fenravan.iv.registry.HomeRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.server.ChairReservationManager;
import com.fenravan.iv.util.EntityNameGenerator;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.inventory.VillagersHomeMenu;
import com.fenravan.iv.world.item.StructurePlacerItem;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.DiningTable4Block;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.KitchenTableBlock;
import com.fenravan.iv.world.level.block.PlaceSettingBlock;
import com.fenravan.iv.world.level.block.RecordCabinetBlock;
import com.fenravan.iv.world.level.block.ShowerBlock;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.SittableDecorationBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;
import com.fenravan.iv.world.level.home.HomeLayout;
import com.fenravan.iv.world.level.home.HomeReservationManager;
import com.fenravan.iv.world.level.home.HomeSpotType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VillagersHomeBlockEntity extends AbstractHousingBlockEntity implements VillagersHomeBlockEntityCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagersHomeBlockEntity.class);
    private static final long GRACE_PERIOD_MS = 300_000L; // 5 minutes for missing entities

    private long lastResetDay = -1;

    /**
     * Resets daily states for all residents once per night.
     */
    public void resetDailyStates(long dayTime, long fullDayTime) {
        // Day index from total world time; a reset fires at most once per day index, the first
        // time the time of day reaches night start. Example: fullDayTime 50_500 gives day 2, and a
        // dayTime of 13_000 or more on that day triggers the reset once.
        long currentDay = fullDayTime / 24000L;
        long nightStart = 13000L;
        
        // Reset only once per night transition
        if (dayTime >= nightStart && currentDay != lastResetDay) {
            LOGGER.info("[HOME-RESET] Resetting daily states for home at {} (Day={})", getBlockPos(), currentDay);
            
            // Clear all occupancy to start fresh for the night.
            for (DiningSpot spot : diningSpots) {
                spot.vacate();
            }
            
            for (BathroomFixture bf : showers) {
                bf.vacate();
            }
            for (BathroomFixture bf : toilets) {
                bf.vacate();
            }
            for (BathroomFixture bf : sinks) {
                bf.vacate();
            }
            
            // getHomeReservations() also drops reservations older than the timeout before clearAll
            // runs; the result is the same empty manager.
            getHomeReservations().clearAll();
            
            // Reset the daily needs of all citizens living here
            if (level instanceof ServerLevel serverLevel) {
                // Only loaded entities are reached; residents in unloaded chunks keep yesterday's
                // needs until a later reset finds them.
                for (UUID uuid : occupants) {
                    Entity ent = serverLevel.getEntity(uuid);
                    if (ent instanceof BaseWorkerEntity worker) {
                        CitizenNeeds needs = worker.getCitizenNeeds();
                        if (needs != null) {
                            needs.resetDailyNeeds();
                        }
                    }
                }
            }

            // Clear any bathroom locks in the ResourceQueueManager for this home
            ResourceQueueManager.clearBathroomLocksForHome(worldPosition);
            
            // Release all chair reservations for this home
            for (UUID uuid : occupants) {
                ChairReservationManager.release(uuid);
            }
            for (UUID uuid : workerUuids) {
                ChairReservationManager.release(uuid);
            }
            
            // Set only after all clears so a partial run cannot mark the day as done.
            lastResetDay = currentDay;
            setChanged();
        }
    }

    /**
     * Holds real citizen UUIDs and placeholder UUIDs (most significant bits zero) that stand for
     * reserved beds; its size is what capacity checks compare against capacityBeds. It is not
     * written to NBT.
     */
    private final Set<UUID> occupants = new HashSet<>(); // includes free beds via placeholders
    
    /**
     * Workers are counted separately from occupants, so they do not take up capacityBeds slots in
     * freeOneBed or assignFreeBed.
     */
    private final Set<UUID> workerUuids = new HashSet<>(); // Registered workers living here
    private final Map<UUID, CitizenInfo> citizenData = new HashMap<>(); // UUID -> Name, Job data
    
    
    /**
     * Values are wall-clock milliseconds from System.currentTimeMillis, not game ticks; not saved,
     * so the grace period restarts after a reload.
     */
    private final Map<UUID, Long> entityLastSeen = new HashMap<>(); // Track when entity was last seen alive
    
    // Bed tracking: separate from occupancy, tracks actual bed positions
    private final List<BlockPos> bedPositions = new ArrayList<>(); // List of bed block positions scanned from structure
    /**
     * Several UUIDs can map to the same position only if callers bypass isBedAssigned; lookups for
     * a free bed use containsValue on this map.
     */
    public final Map<UUID, BlockPos> assignedBeds = new HashMap<>(); // Citizen UUID -> bed position assigned
    
    // Dining spot tracking for shared dining and Place Settings
    public static class DiningSpot {
        public final BlockPos chairPos;
        public final BlockPos tablePos;
        public final BlockPos placeSettingPos;
        public UUID occupantUUID = null;
        
        public DiningSpot(BlockPos chair, BlockPos table, BlockPos placeSetting) {
            this.chairPos = chair;
            this.tablePos = table;
            this.placeSettingPos = placeSetting;
        }
        
        public boolean isOccupied() { return occupantUUID != null; }
        /**
         * Returns false without changing the holder if already taken, so the first caller wins.
         */
        public boolean occupy(UUID citizen) {
            if (occupantUUID != null) return false;
            occupantUUID = citizen;
            return true;
        }
        public void vacate() { occupantUUID = null; }
    }
    
    private final List<DiningSpot> diningSpots = new ArrayList<>();
    private final List<BlockPos> livingRoomWaitingSpots = new ArrayList<>();
    
    // Enhanced bathroom tracking
    public static class BathroomFixture {
        public final BlockPos pos;
        public final String type; // "shower", "toilet", "sink"
        public UUID occupantUUID = null;
        public long occupiedSince = 0L;
        
        public BathroomFixture(BlockPos pos, String type) {
            this.pos = pos;
            this.type = type;
        }
        
        public boolean isOccupied() { return occupantUUID != null; }
        public boolean occupy(UUID citizen, long currentTick) {
            if (occupantUUID != null) return false;
            occupantUUID = citizen;
            occupiedSince = currentTick;
            return true;
        }
        public void vacate() { 
            occupantUUID = null; 
            occupiedSince = 0L;
        }
        
        /**
         * Frees a fixture held for more than 1200 ticks. Example: occupied at tick 5_000, still
         * held at 6_200, freed at 6_201.
         */
        public boolean checkTimeout(long currentTick) {
            if (occupantUUID != null && (currentTick - occupiedSince) > 1200L) {
                vacate();
                return true; // Was reset
            }
            return false;
        }
    }
    
    private final List<BathroomFixture> showers = new ArrayList<>();
    private final List<BathroomFixture> toilets = new ArrayList<>();
    private final List<BathroomFixture> sinks = new ArrayList<>();
    private final List<BlockPos> jukeboxPositions = new ArrayList<>();   // List of jukebox positions (was single)
    private final List<BlockPos> recordCabinetPositions = new ArrayList<>(); // List of cabinet positions (was single)
    private final List<BlockPos> windowSpots = new ArrayList<>();
    private final List<BlockPos> fridgePositions = new ArrayList<>();
    private final List<BlockPos> bedroomDoorSpots = new ArrayList<>();
    private final List<BlockPos> bathroomDoorSpots = new ArrayList<>();
    private final List<BlockPos> kitchenDoorSpots = new ArrayList<>();
    
    // Unified Occupancy and Navigation
    private HomeLayout homeLayout = null;
    private boolean homeLayoutDirty = true; 
    private final HomeReservationManager homeReservations = new HomeReservationManager();

    private int nextPlaceholderIndex = 1; // for generating unique placeholder ids
    private int nextCitizenNumber = 1; // for generating sequential citizen names
    /**
     * Example: level 3 gives 4 + 2 * 2 = 8 beds. A bed scan can lower it to the number of beds
     * actually found.
     */
    private int capacityBeds = 4; // derived from level: 4 + (level - 1) * 2
    
    private String structureName = ""; // Name for the structure (e.g., "Große Scheune")
    private int upgradeLevel = 1; // Structure upgrade level (1-5)
    
    // Deferred scan system: runs the expensive block scans some ticks after they are scheduled,
    // one phase per tick.
    private int deferredScanTicks = -1; // -1 = no scan pending, >=0 = countdown
    private boolean needsDiningScan = false;
    private boolean needsBathroomScan = false;
    private boolean needsFridgeScan = false;
    private boolean needsMusicScan = false;
    private boolean needsBedRescan = false; // Track if we need to rescan bed positions
    
    // Structure anchor position (calculated from marker block)
    private BlockPos structureAnchor = null;
    
    // Only cleared by the deprecated deferred bed reassignment
    private List<UUID> pendingBedReassignmentOrder = null;

    private final Map<UUID, UUID> rentedBeds = new HashMap<>(); // BedUUID -> PlayerUUID
    private UUID ownerUUID = null; // Owner of this home block
    private long lastRentPaymentDay = -1; // Track last day rent was paid
    /**
     * Charged per entry in rentedBeds; three rented beds make 150 per day.
     */
    private static final long RENT_PER_BED_PER_DAY = 50L; // 50 V per rented bed per day (paid by player)

    public static long getRentPerBedPerDay() { return RENT_PER_BED_PER_DAY; }
    
    // Track if this home has been registered in the registry
    private boolean registeredInHomeRegistry = false;
    /**
     * Reservations older than this many game ticks are dropped on each getHomeReservations call.
     */
    private static final long HOME_RESERVATION_TIMEOUT_TICKS = 600L;

    public VillagersHomeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VILLAGERS_HOME.get(), pos, state);
    }
    
    /**
     * Centralized accessor for the home layout, rebuilding it only if dirty.
     */
    public HomeLayout getHomeLayout() {
        // The layout is a snapshot; every scan that changes fixture lists must call
        // markHomeLayoutDirty or callers keep getting the old lists.
        if (homeLayout == null || homeLayoutDirty) {
            rebuildHomeLayoutFromCurrentData();
        }
        return homeLayout;
    }

    private void markHomeLayoutDirty() {
        this.homeLayoutDirty = true;
    }

    private void rebuildHomeLayoutFromCurrentData() {
        BlockPos anchor = getStructureAnchor();
        // Door spot lists other than bedroom doors are not copied into the layout.
        HomeLayout l = new HomeLayout(anchor, upgradeLevel);
        
        l.beds.addAll(bedPositions);
        l.diningSpots.addAll(diningSpots);
        for (BathroomFixture b : showers) l.showers.add(b.pos);
        for (BathroomFixture b : toilets) l.toilets.add(b.pos);
        for (BathroomFixture b : sinks) l.sinks.add(b.pos);
        l.fridges.addAll(fridgePositions);
        l.bedroomDoors.addAll(bedroomDoorSpots);
        l.windows.addAll(windowSpots);
        l.livingWaitingSpots.addAll(livingRoomWaitingSpots);
        l.jukeboxes.addAll(jukeboxPositions);
        l.recordCabinets.addAll(recordCabinetPositions);
        
        this.homeLayout = l;
        this.homeLayoutDirty = false;
    }

    /**
     * Each call on the server prunes expired reservations first, so a cached manager reference can
     * hold stale entries until the next call.
     */
    public HomeReservationManager getHomeReservations() {
        if (level != null && !level.isClientSide()) {
            homeReservations.cleanup(level.getGameTime(), HOME_RESERVATION_TIMEOUT_TICKS);
        }
        return homeReservations;
    }

    public void releaseUnifiedReservation(UUID occupant) {
        if (occupant == null) return;
        getHomeReservations().release(occupant);
    }

    /**
     * Performs a night safety teleport.
     * Residents (Citizens & Workers) that are awake, healthy and far from home at night
     * are teleported back to their bed (or above the home block).
     */
    public void performNightSafetyTeleport(ServerLevel serverLevel) {
        // Merged into one set so a UUID in both occupants and workerUuids is teleported only once.
        Set<UUID> allResidents = new HashSet<>(occupants);
        allResidents.addAll(workerUuids);
        
        for (UUID uuid : allResidents) {
            // Placeholders stand for free beds and have no entity.
            if (isPlaceholder(uuid)) continue;
            Entity ent = serverLevel.getEntity(uuid);
            if (ent instanceof BaseWorkerEntity worker && worker.isAlive()) {
                if (worker.isSleepingIV() || worker.isLyingSick()) continue;
                
                BlockPos homePos = getBlockPos();
                double distSq = worker.blockPosition().distSqr(homePos);
                
                // If more than 32 blocks away at night, hard teleport them back to home
                if (distSq > 1024) {
                    BlockPos target = assignedBeds.get(uuid);
                    if (target == null) target = homePos.above();
                    
                    LOGGER.warn("[NIGHT-SAFETY] Resident {} ({}) is far from home ({}m), performing emergency teleport to {}", 
                        worker.getId(), worker.getWorkerName(), Math.sqrt(distSq), target.toShortString());
                    
                    // Example: bed at (10, 64, 20) gives the target (10.5, 64.5625, 20.5), the
                    // middle of the block at bed-top height.
                    worker.teleportTo(target.getX() + 0.5, target.getY() + 0.5625, target.getZ() + 0.5);
                    // Both navigation paths are stopped so the entity does not walk back to its
                    // old target after the teleport.
                    worker.stopSmartNavigation();
                    worker.getNavigation().stop();
                    
                    // Reset state manager to GOING_HOME
                    if (worker.getStateManager() != null) {
                        worker.getStateManager().setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
                    }
                }
            }
        }
    }

    /**
     * Reserves the first free window spot on this floor for the occupant.
     */
    public BlockPos reserveWindowSpotForFloor(UUID occupant, int floor) {
        if (occupant == null) return null;
        // Without a level, 0 is used as the time; reservations made then expire at once on the
        // next cleanup that has a level.
        long now = (level != null) ? level.getGameTime() : 0L;
        // The list is rebuilt per call; the first spot the manager accepts is taken, so order
        // follows scan order.
        for (BlockPos pos : getWindowSpotsForFloor(floor)) {
            if (getHomeReservations().reserve(occupant, HomeSpotType.WINDOW, pos, now)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Reserves the first free waiting spot on this floor for the occupant.
     */
    public BlockPos reserveWaitingSpotForFloor(UUID occupant, int floor) {
        if (occupant == null) return null;
        long now = (level != null) ? level.getGameTime() : 0L;
        for (BlockPos pos : getLivingRoomWaitingSpotsForFloor(floor)) {
            if (getHomeReservations().reserve(occupant, HomeSpotType.WAITING_SPOT, pos, now)) {
                return pos;
            }
        }
        return null;
    }
    
    /**
     * Updates the HomeRegistry with current data from this home block entity.
     * Called when setChanged() is triggered and the level is available.
     */
    private void updateHomeRegistry() {
        // The registry is kept only on the server; the client copy of this entity never touches
        // it.
        if (level == null || level.isClientSide()) return;
        
        if (level instanceof ServerLevel serverLevel) {
            HomeRegistry registry = HomeRegistry.getInstance();
            // Runs on every setChanged, so any mutating call also rewrites the registry entry.
            registry.update(serverLevel, worldPosition, ownerUUID, getRentedBedCount(), capacityBeds);
            
            // Store only real occupants (no placeholders) in the registry
            Set<UUID> realOccupants = new HashSet<>();
            // Placeholders are dropped so the registry only lists UUIDs of real entities.
            for (UUID uuid : occupants) {
                if (!isPlaceholder(uuid)) {
                    realOccupants.add(uuid);
                }
            }
            registry.setOccupants(serverLevel, worldPosition, realOccupants);
            // Remembered so setRemoved only unregisters homes that were actually registered.
            registeredInHomeRegistry = true;
        }
    }
    
    @Override
    public void setChanged() {
        super.setChanged();
        updateHomeRegistry();
    }
    
    @Override
    public void setRemoved() {
        // Unregister from registry when block entity is removed
        if (level != null && !level.isClientSide() && registeredInHomeRegistry) {
            if (level instanceof ServerLevel serverLevel) {
                HomeRegistry.getInstance().unregister(serverLevel, worldPosition);
            }
        }
        
        super.setRemoved();
    }
    
    /**
     * Called when the block entity is loaded into the world.
     * Registers the home and schedules fixture scans for fixture lists that are still empty.
     */
    @Override
    public void setLevel(Level newLevel) {
        super.setLevel(newLevel);
        
        if (newLevel != null && !newLevel.isClientSide()) {

            // Register in HomeRegistry
            updateHomeRegistry();
            
            // Schedule deferred scans for fixture lists that were not loaded from NBT
            needsDiningScan = diningSpots.isEmpty() && upgradeLevel > 0;
            // Each scan is scheduled only when its lists are all empty after NBT load; a home with
            // some saved fixtures keeps them without rescanning.
            needsBathroomScan = showers.isEmpty() && toilets.isEmpty() && sinks.isEmpty() && upgradeLevel > 0;
            needsFridgeScan = fridgePositions.isEmpty() && upgradeLevel > 0;
            // Requires all three of jukeboxes, cabinets and window spots to be empty; any saved
            // entry skips the music scan.
            needsMusicScan = (jukeboxPositions.isEmpty() && recordCabinetPositions.isEmpty() && windowSpots.isEmpty()) && upgradeLevel > 0;
            
            if (needsDiningScan || needsBathroomScan || needsFridgeScan || needsMusicScan) {
                LOGGER.info("Scheduling deferred fixture scan for home at {} (dining={}, bathroom={}, fridge={}, music={})",
                    worldPosition, needsDiningScan, needsBathroomScan, needsFridgeScan, needsMusicScan);
                // The countdown is ticked by processDeferredScan, so 20 calls of it pass before
                // the first phase runs.
                deferredScanTicks = 20; // Wait ~1 second for world to stabilize
            }
        }
    }
    
    // ===== abstract hook implementations =====
    
    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        // Only occupants are exposed; workers are not part of the capacity sets used by the base
        // class.
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("occupants", occupants);
        return sets;
    }
    
    @Override
    protected int getCapacity() {
        return capacityBeds;
    }
    
    // ===== getters / queries =====
    
    public int getCapacityBeds() {
        return capacityBeds;
    }
    
    public int getTotalResidents() {
        // A UUID in both sets is counted twice.
        return occupants.size() + workerUuids.size();
    }
    
    /**
     * Validates and cleans up dead/missing entities from the home registry.
     * Loaded but dead entities are removed at once; missing ones only after a grace period.
     */
    public void validateAndCleanupDeadEntities() {
        // This is the only pass that removes residents whose entity cannot be found;
        // cleanupStaleAssignments keeps them.
        if (level == null || level.isClientSide) return;
        
        if (level instanceof ServerLevel serverLevel) {
            long currentTime = System.currentTimeMillis();
            boolean changed = false;
            
            // Check occupants (placeholder UUIDs will be skipped)
            Iterator<UUID> occupantIter = occupants.iterator();
            while (occupantIter.hasNext()) {
                UUID uuid = occupantIter.next();
                // Placeholders never have an entity and must not be removed here.
                if (isPlaceholder(uuid)) continue;
                
                Entity entity = serverLevel.getEntity(uuid);
                if (entity != null && entity.isAlive()) {
                    // Entity is alive, update lastSeen
                    entityLastSeen.put(uuid, currentTime);
                    continue;
                }
                // A loaded but dead entity is removed right away, with its bed, data and held
                // fixtures.
                if (entity != null && !entity.isAlive()) {
                    occupantIter.remove();
                    citizenData.remove(uuid);
                    assignedBeds.remove(uuid);
                    entityLastSeen.remove(uuid);
                    releaseAllOccupancy(uuid);
                    changed = true;
                    LOGGER.info("Removed dead citizen {} from home", uuid);
                    continue;
                }
                // Entity not found: remove only after the grace period
                long lastSeen = entityLastSeen.getOrDefault(uuid, currentTime);
                // Removal needs both: five minutes without a sighting and no entry in the level's
                // entity lookup.
                if (currentTime - lastSeen > GRACE_PERIOD_MS && serverLevel.getEntities().get(uuid) == null) {
                    occupantIter.remove();
                    citizenData.remove(uuid);
                    assignedBeds.remove(uuid);
                    entityLastSeen.remove(uuid);
                    releaseAllOccupancy(uuid);
                    changed = true;
                    LOGGER.info("Removed missing citizen {} from home (despawned)", uuid);
                }
            }
            
            // Check workers
            Iterator<UUID> workerIter = workerUuids.iterator();
            while (workerIter.hasNext()) {
                UUID uuid = workerIter.next();
                
                Entity entity = serverLevel.getEntity(uuid);
                if (entity != null && entity.isAlive()) {
                    // Entity is alive, update lastSeen
                    entityLastSeen.put(uuid, currentTime);
                    continue;
                }
                if (entity != null && !entity.isAlive()) {
                    workerIter.remove();
                    citizenData.remove(uuid);
                    assignedBeds.remove(uuid);
                    entityLastSeen.remove(uuid);
                    releaseAllOccupancy(uuid);
                    changed = true;
                    LOGGER.info("Removed dead worker {} from home", uuid);
                    continue;
                }
                // Entity not found: remove only after the grace period
                long lastSeen = entityLastSeen.getOrDefault(uuid, currentTime);
                if (currentTime - lastSeen > GRACE_PERIOD_MS && serverLevel.getEntities().get(uuid) == null) {
                    workerIter.remove();
                    citizenData.remove(uuid);
                    assignedBeds.remove(uuid);
                    entityLastSeen.remove(uuid);
                    releaseAllOccupancy(uuid);
                    changed = true;
                    LOGGER.info("Removed missing worker {} from home (despawned)", uuid);
                }
            }
            
            if (changed) {
                setChanged();
            }
        }
    }

    
    private static UUID makePlaceholder(int index) {
        // Bits 0 in the high half mark a placeholder; the index is masked to keep the low half
        // non-negative. Index 0 would give an all-zero UUID, which isPlaceholder rejects, so
        // indices start at 1.
        return new UUID(0L, index & 0x7FFF_FFFF_FFFF_FFFFL);
    }
    
    private static boolean isPlaceholder(UUID u) {
        // The all-zero UUID is not treated as a placeholder.
        return u != null && u.getMostSignificantBits() == 0L && u.getLeastSignificantBits() != 0L;
    }
    
    /**
     * Reserves one bed with a placeholder occupant if capacity allows.
     */
    public boolean freeOneBed() {
        // Placeholders count against capacity just like real citizens.
        if (occupants.size() < capacityBeds) {
            // nextPlaceholderIndex is saved to NBT so new placeholders after reload do not repeat
            // earlier IDs.
            occupants.add(makePlaceholder(nextPlaceholderIndex++));
            setChanged();
            return true;
        }
        return false;
    }
    
    /**
     * Assigns a free bed (directly if capacity allows, otherwise by replacing a placeholder).
     * Removes an old assignment from another home in the registry first.
     */
    public boolean assignFreeBed(UUID citizenUUID) {
        if (citizenUUID == null) return false;
        // Already housed here; no registry change and no setChanged.
        if (occupants.contains(citizenUUID)) return true;

        // Remove from other homes first (switching homes)
        if (level != null && !level.isClientSide
                && (occupants.size() < capacityBeds || occupants.stream().anyMatch(VillagersHomeBlockEntity::isPlaceholder))) {
            // Runs only when this home has room or a placeholder, so a full home leaves the
            // citizen in the old home.
            removeOldBedAssignment(citizenUUID, level, this.worldPosition);
        }

        // Free capacity left: add directly
        if (occupants.size() < capacityBeds) {
            occupants.add(citizenUUID);
            setChanged();
            return true;
        }
        
        // If full, swap with a placeholder
        Optional<UUID> placeholder = occupants.stream().filter(VillagersHomeBlockEntity::isPlaceholder).findFirst();
        if (placeholder.isPresent()) {
            occupants.remove(placeholder.get());
            occupants.add(citizenUUID);
            setChanged();
            return true;
        }
        
        return false;
    }
    
    private static void removeOldBedAssignment(UUID citizenUUID, Level level, BlockPos currentHomePos) {
        if (level instanceof ServerLevel serverLevel) {
            BlockPos oldHomePos = HomeRegistry.getInstance().findHomeForCitizen(serverLevel, citizenUUID);
            if (oldHomePos != null && !oldHomePos.equals(currentHomePos)) {
                // The old home's block entity is edited only if its chunk is loaded; the registry
                // entry is removed either way below.
                if (serverLevel.hasChunkAt(oldHomePos)) {
                    BlockEntity be = serverLevel.getBlockEntity(oldHomePos);
                    if (be instanceof VillagersHomeBlockEntity otherHome) {
                        otherHome.removeBed(citizenUUID);
                    }
                }
                HomeRegistry.getInstance().removeOccupant(serverLevel, oldHomePos, citizenUUID);
            }
        }
    }
    
    /**
     * Checks if this home has a bed assigned to the given citizen.
     */
    public boolean hasBedFor(UUID citizenUUID) {
        return occupants.contains(citizenUUID);
    }
    
    /**
     * Removes a bed assignment (releases the bed).
     * @param citizenUUID The UUID of the citizen to remove
     * @return true if the bed was successfully removed
     */
    public boolean removeBed(UUID citizenUUID) {
        // Only citizens are removed here; a worker UUID stays in workerUuids.
        if (citizenUUID != null && occupants.remove(citizenUUID)) {
            citizenData.remove(citizenUUID);
            assignedBeds.remove(citizenUUID);
            setChanged();
            return true;
        }
        return false;
    }
    
    // ===== Worker registration (for bed assignments separate from citizens) =====
    
    /**
     * Registers a worker UUID with its name and job in this home.
     * Does not assign a bed; see assignBedToWorker.
     */
    public void registerWorker(UUID workerUUID, String workerName, String workerType) {
        if (workerUUID == null) return;
        if (workerUuids.contains(workerUUID)) return;
        
        // Rescans beds and door spots on every new registration, which is a block scan per call.
        scanBedsAndAnchors();
        
        workerUuids.add(workerUUID);
        CitizenInfo info = new CitizenInfo(workerUUID, workerName);
        info.setJob(workerType);
        citizenData.put(workerUUID, info);
        
        setChanged();
    }
    
    /**
     * Assigns a bed position to a worker UUID.
     */
    public BlockPos assignBedToWorker(UUID workerUuid) {
        if (workerUuid == null) return null;
        // Returns the current bed unchanged, so a repeated call never moves a worker.
        BlockPos existingBed = assignedBeds.get(workerUuid);
        if (existingBed != null) return existingBed;
        
        // Ensure we are up to date with bed positions
        scanBedsAndAnchors();
        
        // First unassigned bed in scan order, or null if every bed is assigned.
        BlockPos bestBed = findAvailableBed();
        
        if (bestBed != null) {
            assignedBeds.put(workerUuid, bestBed);
            setChanged();
            LOGGER.info("Assigned bed {} to worker UUID {}", bestBed, workerUuid);
        }
        
        return bestBed;
    }
    
    /**
     * Unregisters a worker UUID and clears its bed assignment.
     */
    public void unregisterWorker(UUID workerUUID) {
        if (workerUUID == null) return;
        
        if (workerUuids.remove(workerUUID)) {
            citizenData.remove(workerUUID);
            assignedBeds.remove(workerUUID); // Clear bed assignment
            setChanged();
        }
    }

    /**
     * Transfers an existing citizen bed reservation to a worker conversion.
     * This prevents temporary over-capacity (citizen + worker counted at the same time).
     *
     * @return assigned bed position for the worker (may be null if none found)
     */
    public BlockPos transferCitizenBedToWorker(UUID oldCitizenUuid, UUID newWorkerUuid, String workerName, String workerType) {
        // Order matters: the citizen's bed is read before its entries are removed, then handed to
        // the worker, so the home never lists both for the same bed.
        if (oldCitizenUuid == null || newWorkerUuid == null) return null;

        BlockPos transferredBed = assignedBeds.get(oldCitizenUuid);
        CitizenInfo oldInfo = citizenData.get(oldCitizenUuid);

        // Remove old citizen registration first.
        occupants.remove(oldCitizenUuid);
        assignedBeds.remove(oldCitizenUuid);
        citizenData.remove(oldCitizenUuid);

        // Register new worker UUID.
        if (!workerUuids.contains(newWorkerUuid)) {
            workerUuids.add(newWorkerUuid);
        }

        CitizenInfo newInfo = new CitizenInfo(newWorkerUuid, workerName);
        newInfo.setJob(workerType);
        if (oldInfo != null && oldInfo.getWorkplace() != null) {
            // Workplace is carried over from the citizen; job and name come from the arguments.
            newInfo.setWorkplace(oldInfo.getWorkplace());
        }
        citizenData.put(newWorkerUuid, newInfo);

        // Reuse exact bed if citizen had one; otherwise find any free bed.
        if (transferredBed == null) {
            // Only scanned when the citizen had no bed, to avoid a scan in the common case.
            scanBedsAndAnchors();
            transferredBed = findAvailableBed();
        }
        if (transferredBed != null) {
            assignedBeds.put(newWorkerUuid, transferredBed);
        }

        setChanged();
        return transferredBed;
    }
    
    /**
     * Checks if this home has a worker with the given UUID.
     */
    public boolean hasWorker(UUID workerUUID) {
        return workerUuids.contains(workerUUID);
    }
    
    /**
     * Gets the list of all worker UUIDs registered in this home.
     */
    public Set<UUID> getWorkerUuids() {
        return new HashSet<>(workerUuids);
    }
    
    /**
     * Updates a resident's name.
     * @param uuid Resident UUID
     * @param name New name
     */
    public void updateCitizenName(UUID uuid, String name) {
        CitizenInfo info = citizenData.get(uuid);
        if (info != null) {
            info.setName(name);
            setChanged();
        }
    }
    
    /**
     * Updates a resident's job and workplace.
     * @param uuid Resident UUID
     * @param job New job
     * @param workplace Assigned workplace position
     */
    public void updateCitizenJob(UUID uuid, String job, BlockPos workplace) {
        CitizenInfo info = citizenData.get(uuid);
        if (info != null) {
            info.setJob(job);
            info.setWorkplace(workplace);
            setChanged();
        }
    }
    
    /**
     * Gets citizen info for a given UUID.
     * @param uuid The UUID to look up
     * @return CitizenInfo or null if not found
     */
    public CitizenInfo getCitizenInfo(UUID uuid) {
        return citizenData.get(uuid);
    }
    
    /**
     * Gets all citizen info records.
     * @return Map of UUID to CitizenInfo
     */
    public Map<UUID, CitizenInfo> getAllCitizenData() {
        return new HashMap<>(citizenData);
    }
    
    public int freeBeds() {
        // Clamped at 0 because occupants can exceed capacity after capacity is lowered by a scan.
        return Math.max(0, capacityBeds - occupants.size());
    }
    
    public String getStructureName() {
        return structureName;
    }
    
    public void setStructureName(String name) {
        this.structureName = name != null ? name : "";
        setChanged();
    }
    
    public int getUpgradeLevel() {
        return upgradeLevel;
    }
    
    public void setUpgradeLevel(int newLevel) {
        // Level is clamped to 1..5 and capacity follows from it; example: 7 becomes 5 with 12
        // beds.
        this.upgradeLevel = Math.max(1, Math.min(5, newLevel));
        this.capacityBeds = getCapacityForLevel(this.upgradeLevel);
        setChanged();
    }
    
    public void triggerInitialScan() {
        // Schedule a deferred scan for everything
        needsBedRescan = true;
        needsDiningScan = true;
        needsBathroomScan = true;
        needsFridgeScan = true;
        needsMusicScan = true;
        deferredScanTicks = 20;
        setChanged();
        LOGGER.info("🏠 INITIAL SCAN TRIGGERED for home at {}. All fixture scans scheduled.", worldPosition);
    }

    /**
     * Call this after an upgrade to force a full rescan of all home fixtures.
     */
    public void triggerFullRescanAfterUpgrade() {
        // Reposition beds first
        scanBedsAndAnchors();
        // Schedule deferred scans for other fixtures
        needsDiningScan = true;
        needsBathroomScan = true;
        needsFridgeScan = true;
        needsMusicScan = true;
        deferredScanTicks = 20;
        setChanged();
    }

    public void setCapacityBeds(int cap) {
        // Negative input is treated as 0.
        this.capacityBeds = Math.max(0, cap);
        // Trim occupants down to capacity
        while (occupants.size() > capacityBeds) {
            // remove placeholders first
            Optional<UUID> ph = occupants.stream().filter(VillagersHomeBlockEntity::isPlaceholder).findFirst();
            if (ph.isPresent()) {
                occupants.remove(ph.get());
            } else {
                // If only real citizens, remove any one
                UUID any = occupants.stream().findFirst().orElse(null);
                if (any != null) occupants.remove(any);
            }
        }
        setChanged();
    }
    
    // ===== persistence =====
    
    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider reg) {
        // capacityBeds is written but loadCustomData recomputes it from upgradeLevel.
        tag.putInt("capacityBeds", capacityBeds);
        tag.putInt("nextPlaceholderIndex", nextPlaceholderIndex);
        tag.putInt("nextCitizenNumber", nextCitizenNumber);
        tag.putString("structureName", structureName);
        tag.putInt("upgradeLevel", upgradeLevel);
        
        tag.putLong("lastRentPaymentDay", lastRentPaymentDay);
        
        // Save citizen name/job data
        ListTag citizensList = new ListTag();
        for (CitizenInfo ci : citizenData.values()) {
            citizensList.add(ci.save());
        }
        tag.put("citizenData", citizensList);
        
        // NOTE: occupants list is NOT saved
        
        // Save bed positions
        ListTag bedsList = new ListTag();
        for (BlockPos bedPos : bedPositions) {
            CompoundTag bedTag = new CompoundTag();
            bedTag.putLong("pos", bedPos.asLong());
            bedsList.add(bedTag);
        }
        tag.put("bedPositions", bedsList);
        
        // Save bed assignments
        ListTag assignedBedsList = new ListTag();
        for (Map.Entry<UUID, BlockPos> e : assignedBeds.entrySet()) {
            CompoundTag assignTag = new CompoundTag();
            assignTag.putUUID("citizen", e.getKey());
            assignTag.putLong("bed", e.getValue().asLong());
            assignedBedsList.add(assignTag);
        }
        tag.put("assignedBeds", assignedBedsList);
        
        // Save owner and rentals  
        if (ownerUUID != null) tag.putUUID("ownerUUID", ownerUUID);
        ListTag rentedBedsList = new ListTag();
        for (Map.Entry<UUID, UUID> entry : rentedBeds.entrySet()) {
            CompoundTag rTag = new CompoundTag();
            rTag.putUUID("bedUUID", entry.getKey());
            rTag.putUUID("playerUUID", entry.getValue());
            rentedBedsList.add(rTag);
        }
        tag.put("rentedBeds", rentedBedsList);
        
        // Save registered Workers
        ListTag workersList = new ListTag();
        for (UUID workerUUID : workerUuids) {
            CompoundTag workerTag = new CompoundTag();
            workerTag.putUUID("uuid", workerUUID);
            workersList.add(workerTag);
        }
        tag.put("workerUuids", workersList);
        
        // Save dining spots
        ListTag diningList = new ListTag();
        for (DiningSpot spot : diningSpots) {
            CompoundTag spotTag = new CompoundTag();
            spotTag.putLong("chair", spot.chairPos.asLong());
            spotTag.putLong("table", spot.tablePos.asLong());
            spotTag.putLong("placeSetting", spot.placeSettingPos.asLong());
            // Occupant is saved for dining spots but not for bathroom fixtures on load, so a
            // dining seat may still look taken after reload.
            if (spot.occupantUUID != null) {
                spotTag.putUUID("occupant", spot.occupantUUID);
            }
            diningList.add(spotTag);
        }
        tag.put("diningSpots", diningList);
        
        // Save waiting spots
        ListTag waitingList = new ListTag();
        for (BlockPos pos : livingRoomWaitingSpots) {
            CompoundTag spotTag = new CompoundTag();
            spotTag.putLong("pos", pos.asLong());
            waitingList.add(spotTag);
        }
        tag.put("livingRoomWaitingSpots", waitingList);
        
        // Save bathroom fixtures
        saveBathroomFixtures(tag, "showers", showers);
        saveBathroomFixtures(tag, "toilets", toilets);
        saveBathroomFixtures(tag, "sinks", sinks);
        
        // Save fridge positions
        ListTag fridgeList = new ListTag();
        for (BlockPos pos : fridgePositions) {
            CompoundTag fridgeTag = new CompoundTag();
            fridgeTag.putLong("pos", pos.asLong());
            fridgeList.add(fridgeTag);
        }
        tag.put("fridgePositions", fridgeList);

        // Save bedroom door spots
        ListTag bedroomDoorList = new ListTag();
        for (BlockPos pos : bedroomDoorSpots) {
            CompoundTag doorTag = new CompoundTag();
            doorTag.putLong("pos", pos.asLong());
            bedroomDoorList.add(doorTag);
        }
        tag.put("bedroomDoorSpots", bedroomDoorList);

        // Save bathroom door spots
        ListTag bathroomDoorList = new ListTag();
        for (BlockPos pos : bathroomDoorSpots) {
            CompoundTag doorTag = new CompoundTag();
            doorTag.putLong("pos", pos.asLong());
            bathroomDoorList.add(doorTag);
        }
        tag.put("bathroomDoorSpots", bathroomDoorList);

        // Save kitchen door spots
        ListTag kitchenDoorList = new ListTag();
        for (BlockPos pos : kitchenDoorSpots) {
            CompoundTag doorTag = new CompoundTag();
            doorTag.putLong("pos", pos.asLong());
            kitchenDoorList.add(doorTag);
        }
        tag.put("kitchenDoorSpots", kitchenDoorList);

        // Save multiple jukeboxes
        ListTag jbList = new ListTag();
        for (BlockPos pos : jukeboxPositions) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", pos.asLong());
            jbList.add(t);
        }
        tag.put("jukeboxPositions", jbList);

        // Save multiple record cabinets
        ListTag cabList = new ListTag();
        for (BlockPos pos : recordCabinetPositions) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", pos.asLong());
            cabList.add(t);
        }
        tag.put("recordCabinetPositions", cabList);

        // Save window spots
        ListTag windowList = new ListTag();
        for (BlockPos pos : windowSpots) {
            CompoundTag windowTag = new CompoundTag();
            windowTag.putLong("pos", pos.asLong());
            windowList.add(windowTag);
        }
        tag.put("windowSpots", windowList);
    }
    
    private void saveBathroomFixtures(CompoundTag tag, String key, List<BathroomFixture> fixtures) {
        ListTag list = new ListTag();
        for (BathroomFixture f : fixtures) {
            CompoundTag fTag = new CompoundTag();
            fTag.putLong("pos", f.pos.asLong());
            fTag.putString("type", f.type);
            if (f.occupantUUID != null) {
                fTag.putUUID("occupant", f.occupantUUID);
                // Occupant is written here but loadBathroomFixtures never reads it back.
                fTag.putLong("occupiedSince", f.occupiedSince);
            }
            list.add(fTag);
        }
        tag.put(key, list);
    }
    
    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider reg) {
        // Load upgrade level FIRST; capacity is derived from the level, not the saved value
        this.upgradeLevel = tag.contains("upgradeLevel") ? tag.getInt("upgradeLevel") : 1;
        // Capacity is taken from the level here; a later bed scan may lower it to the beds found.
        this.capacityBeds = getCapacityForLevel(this.upgradeLevel);
        
        this.nextPlaceholderIndex = tag.contains("nextPlaceholderIndex") ? tag.getInt("nextPlaceholderIndex") : 1;
        this.nextCitizenNumber = tag.contains("nextCitizenNumber") ? tag.getInt("nextCitizenNumber") : 1;
        this.structureName = tag.contains("structureName") ? tag.getString("structureName") : "";
        
        this.lastRentPaymentDay = tag.contains("lastRentPaymentDay") ? tag.getLong("lastRentPaymentDay") : -1L;
        
        // When the key is absent, ownerUUID keeps its current value instead of being reset to
        // null.
        if (tag.hasUUID("ownerUUID")) {
            this.ownerUUID = tag.getUUID("ownerUUID");
        }
        this.rentedBeds.clear();
        if (tag.contains("rentedBeds", Tag.TAG_LIST)) {
            ListTag rList = tag.getList("rentedBeds", Tag.TAG_COMPOUND);
            for (int i = 0; i < rList.size(); i++) {
                CompoundTag rTag = rList.getCompound(i);
                if (rTag.hasUUID("bedUUID") && rTag.hasUUID("playerUUID")) {
                    this.rentedBeds.put(rTag.getUUID("bedUUID"), rTag.getUUID("playerUUID"));
                }
            }
        }
        
        // Load citizen data (includes name, job, etc.)
        citizenData.clear();
        if (tag.contains("citizenData", Tag.TAG_LIST)) {
            ListTag citizensList = tag.getList("citizenData", Tag.TAG_COMPOUND);
            for (int i = 0; i < citizensList.size(); i++) {
                CitizenInfo ci = CitizenInfo.load(citizensList.getCompound(i));
                // CitizenInfo.load must yield a UUID; a duplicate UUID replaces the earlier entry.
                citizenData.put(ci.getUuid(), ci);
            }
        }
        
        // NOTE: occupants are not loaded from NBT
        
        // Load bed positions
        bedPositions.clear();
        if (tag.contains("bedPositions", Tag.TAG_LIST)) {
            ListTag bedsList = tag.getList("bedPositions", Tag.TAG_COMPOUND);
            for (int i = 0; i < bedsList.size(); i++) {
                CompoundTag bedTag = bedsList.getCompound(i);
                bedPositions.add(BlockPos.of(bedTag.getLong("pos")));
            }
        }
        
        // Load bed assignments
        assignedBeds.clear();
        if (tag.contains("assignedBeds", Tag.TAG_LIST)) {
            ListTag assignedBedsList = tag.getList("assignedBeds", Tag.TAG_COMPOUND);
            for (int i = 0; i < assignedBedsList.size(); i++) {
                CompoundTag assignTag = assignedBedsList.getCompound(i);
                if (assignTag.hasUUID("citizen")) {
                    UUID citizen = assignTag.getUUID("citizen");
                    // A missing "bed" key reads as 0L, which decodes to a real position.
                    BlockPos bedPos = BlockPos.of(assignTag.getLong("bed"));
                    assignedBeds.put(citizen, bedPos);
                }
            }
        }
        
        // Load registered Workers
        workerUuids.clear();
        if (tag.contains("workerUuids", Tag.TAG_LIST)) {
            ListTag workersList = tag.getList("workerUuids", Tag.TAG_COMPOUND);
            for (int i = 0; i < workersList.size(); i++) {
                CompoundTag workerTag = workersList.getCompound(i);
                if (workerTag.hasUUID("uuid")) {
                    workerUuids.add(workerTag.getUUID("uuid"));
                }
            }
        }
        
        // Load dining spots
        diningSpots.clear();
        if (tag.contains("diningSpots", Tag.TAG_LIST)) {
            ListTag diningList = tag.getList("diningSpots", Tag.TAG_COMPOUND);
            for (int i = 0; i < diningList.size(); i++) {
                CompoundTag spotTag = diningList.getCompound(i);
                BlockPos chair = BlockPos.of(spotTag.getLong("chair"));
                BlockPos table = BlockPos.of(spotTag.getLong("table"));
                BlockPos placeSetting = BlockPos.of(spotTag.getLong("placeSetting"));
                DiningSpot spot = new DiningSpot(chair, table, placeSetting);
                if (spotTag.hasUUID("occupant")) {
                    spot.occupantUUID = spotTag.getUUID("occupant");
                }
                diningSpots.add(spot);
            }
            LOGGER.info("Loaded {} dining spots from NBT for home at {}", diningSpots.size(), worldPosition);
        }
        
        // Load waiting spots
        livingRoomWaitingSpots.clear();
        if (tag.contains("livingRoomWaitingSpots", Tag.TAG_LIST)) {
            ListTag waitingList = tag.getList("livingRoomWaitingSpots", Tag.TAG_COMPOUND);
            for (int i = 0; i < waitingList.size(); i++) {
                CompoundTag spotTag = waitingList.getCompound(i);
                livingRoomWaitingSpots.add(BlockPos.of(spotTag.getLong("pos")));
            }
            LOGGER.info("Loaded {} waiting spots from NBT for home at {}", livingRoomWaitingSpots.size(), worldPosition);
        }
        
        // Load bathroom fixtures
        loadBathroomFixtures(tag, "showers", showers);
        loadBathroomFixtures(tag, "toilets", toilets);
        loadBathroomFixtures(tag, "sinks", sinks);
        
        if (!showers.isEmpty() || !toilets.isEmpty() || !sinks.isEmpty()) {
            LOGGER.info("Loaded bathroom fixtures from NBT for home at {}: {} showers, {} toilets, {} sinks",
                worldPosition, showers.size(), toilets.size(), sinks.size());
        }
        
        // Load fridge positions
        fridgePositions.clear();
        if (tag.contains("fridgePositions", Tag.TAG_LIST)) {
            ListTag fridgeList = tag.getList("fridgePositions", Tag.TAG_COMPOUND);
            for (int i = 0; i < fridgeList.size(); i++) {
                CompoundTag fridgeTag = fridgeList.getCompound(i);
                fridgePositions.add(BlockPos.of(fridgeTag.getLong("pos")));
            }
            LOGGER.info("Loaded {} fridge positions from NBT for home at {}", fridgePositions.size(), worldPosition);
        }

        // Load bedroom door spots
        bedroomDoorSpots.clear();
        if (tag.contains("bedroomDoorSpots", Tag.TAG_LIST)) {
            ListTag bedroomDoorList = tag.getList("bedroomDoorSpots", Tag.TAG_COMPOUND);
            for (int i = 0; i < bedroomDoorList.size(); i++) {
                CompoundTag doorTag = bedroomDoorList.getCompound(i);
                bedroomDoorSpots.add(BlockPos.of(doorTag.getLong("pos")));
            }
            LOGGER.debug("Loaded {} bedroom door spots from NBT for home at {}", bedroomDoorSpots.size(), worldPosition);
        }

        // Load bathroom door spots
        bathroomDoorSpots.clear();
        if (tag.contains("bathroomDoorSpots", Tag.TAG_LIST)) {
            ListTag bathroomDoorList = tag.getList("bathroomDoorSpots", Tag.TAG_COMPOUND);
            for (int i = 0; i < bathroomDoorList.size(); i++) {
                CompoundTag doorTag = bathroomDoorList.getCompound(i);
                bathroomDoorSpots.add(BlockPos.of(doorTag.getLong("pos")));
            }
            LOGGER.debug("Loaded {} bathroom door spots from NBT for home at {}", bathroomDoorSpots.size(), worldPosition);
        }

        // Load kitchen door spots
        kitchenDoorSpots.clear();
        if (tag.contains("kitchenDoorSpots", Tag.TAG_LIST)) {
            ListTag kitchenDoorList = tag.getList("kitchenDoorSpots", Tag.TAG_COMPOUND);
            for (int i = 0; i < kitchenDoorList.size(); i++) {
                CompoundTag doorTag = kitchenDoorList.getCompound(i);
                kitchenDoorSpots.add(BlockPos.of(doorTag.getLong("pos")));
            }
            LOGGER.debug("Loaded {} kitchen door spots from NBT for home at {}", kitchenDoorSpots.size(), worldPosition);
        }

        // Load jukebox positions (list format)
        jukeboxPositions.clear();
        // Both lists are cleared together before either list or legacy key is read.
        recordCabinetPositions.clear();
        
        if (tag.contains("jukeboxPositions", Tag.TAG_LIST)) {
            ListTag jbList = tag.getList("jukeboxPositions", Tag.TAG_COMPOUND);
            for (int i = 0; i < jbList.size(); i++) {
                jukeboxPositions.add(BlockPos.of(jbList.getCompound(i).getLong("pos")));
            }
            LOGGER.debug("Loaded {} jukebox positions from NBT for home at {}", jukeboxPositions.size(), worldPosition);
        } else if (tag.contains("jukeboxPos")) {
            // Migrate old single-value format
            jukeboxPositions.add(BlockPos.of(tag.getLong("jukeboxPos")));
            LOGGER.debug("Loaded legacy jukebox position from NBT for home at {}", worldPosition);
        }

        // Load record cabinet positions (list format)
        if (tag.contains("recordCabinetPositions", Tag.TAG_LIST)) {
            ListTag cbList = tag.getList("recordCabinetPositions", Tag.TAG_COMPOUND);
            for (int i = 0; i < cbList.size(); i++) {
                recordCabinetPositions.add(BlockPos.of(cbList.getCompound(i).getLong("pos")));
            }
            LOGGER.debug("Loaded {} record cabinet positions from NBT for home at {}", recordCabinetPositions.size(), worldPosition);
        } else if (tag.contains("recordCabinetPos")) {
            // Migrate old single-value format
            recordCabinetPositions.add(BlockPos.of(tag.getLong("recordCabinetPos")));
            LOGGER.debug("Loaded legacy record cabinet position from NBT for home at {}", worldPosition);
        }

        // Load window spots
        windowSpots.clear();
        if (tag.contains("windowSpots", Tag.TAG_LIST)) {
            ListTag windowList = tag.getList("windowSpots", Tag.TAG_COMPOUND);
            for (int i = 0; i < windowList.size(); i++) {
                CompoundTag windowTag = windowList.getCompound(i);
                windowSpots.add(BlockPos.of(windowTag.getLong("pos")));
            }
            LOGGER.debug("Loaded {} window spots from NBT for home at {}", windowSpots.size(), worldPosition);
        }
    }
    
    private void loadBathroomFixtures(CompoundTag tag, String key, List<BathroomFixture> fixtures) {
        fixtures.clear();
        if (tag.contains(key, Tag.TAG_LIST)) {
            ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag fTag = list.getCompound(i);
                BlockPos pos = BlockPos.of(fTag.getLong("pos"));
                String type = fTag.getString("type");
                BathroomFixture f = new BathroomFixture(pos, type);
                f.occupantUUID = null; // Occupancy is not restored on load
                f.occupiedSince = 0;
                fixtures.add(f);
            }
        }
    }
    
    // ===== legacy hooks (optional) =====
    
    public void assignCitizen(CitizenEntity citizen) {
        if (citizen == null) return;
        // assignFreeBed already calls setChanged on success; this call repeats it.
        if (assignFreeBed(citizen.getUUID())) {
            setChanged();
        }
    }
    
    public void buyVillager(ServerPlayer sp, BlockPos buildingPos) {
        ServerLevel serverLevel = sp.level() instanceof ServerLevel ? (ServerLevel) sp.level() : null;
        if (serverLevel == null) {
            MessageUtil.sendError(sp, "Error: Server level not available");
            return;
        }
        
        // 1. Check Ownership
        if (ownerUUID == null) {
            // Adopt this player as owner if none exists
            setOwnerUUID(sp.getUUID());
        }
        // After adopting an owner above, a player who was not the owner fails here only if a
        // different owner was already set.
        if (!ownerUUID.equals(sp.getUUID())) {
            MessageUtil.sendError(sp, "Nur der Besitzer kann Citizens spawnen!");
            return;
        }
        
        // 2. Refresh registries (safety)
        scanBedsAndAnchors();
        // Clean-up runs after the bed scan so stale assignments do not count against the free bed
        // check below.
        validateAndCleanupDeadEntities();

        // 3. Find available beds (Bed Slots)
        Logger LOGGER = LoggerFactory.getLogger(this.getClass());

        LOGGER.info("🏠 BUY VILLAGER DEBUG (ReferencePos={}):", buildingPos);

        // Count occupied beds
        int occupiedBeds = assignedBeds.size(); 

        if (occupiedBeds >= capacityBeds) {
            MessageUtil.sendNoFreeSlots(sp, "Betten", occupiedBeds, capacityBeds);
            return;
        }
        
        // 4. Find nearest available bed relative to the reference position
        BlockPos bedSpawnPos = findAvailableBedClosestTo(buildingPos);
        
        // findAvailableBedClosestTo only fails when no bed is unassigned, so this fallback finds
        // nothing more in that case.
        if (bedSpawnPos == null) {
            // Fallback: find any free bed
            bedSpawnPos = findBedSpawnLocation(serverLevel);
        }
        
        if (bedSpawnPos == null) {
            MessageUtil.sendError(sp, "Kein freies Bett gefunden!");
            return;
        }
        
        // 5. Create and spawn CitizenEntity
        CitizenEntity citizen = ModEntities.CITIZEN.get().create(serverLevel);
        if (citizen != null) {
            
            // 0.1 above the bed block so the entity is not placed inside it.
            citizen.moveTo(bedSpawnPos.getX() + 0.5, bedSpawnPos.getY() + 0.1, bedSpawnPos.getZ() + 0.5, 0.0F, 0.0F);
            
            // Name comes from the entity's numeric ID, which is assigned before the entity is
            // added to the level.
            String generatedName = EntityNameGenerator.generateName(citizen.getId());
            citizen.setWorkerName(generatedName);
            citizen.setOwnerUUID(sp.getUUID());
            citizen.setHome(getBlockPos());
            
            // Register bed assignment
            assignedBeds.put(citizen.getUUID(), bedSpawnPos);
            // Bed and home are also stored on the entity so it can find them without this block
            // entity.
            citizen.getPersistentData().putLong("iv_assigned_bed", bedSpawnPos.asLong());
            citizen.getPersistentData().putLong("iv_home_anchor", getBlockPos().asLong());
            
            // The bed assignment is recorded before the entity joins the level, so no other caller
            // can take the same bed in between.
            serverLevel.addFreshEntity(citizen);
            
            if (!occupants.contains(citizen.getUUID())) {
                occupants.add(citizen.getUUID());
            }
            setChanged();
            
            // Check day time - if night, start sleeping immediately
            long dayTime = serverLevel.getDayTime() % 24000L;
            // Night window 13000 to 22999 of the day, matching the night start used by the daily
            // reset.
            if (dayTime >= 13000L && dayTime < 23000L) {
                citizen.setIsSleepingIV(true);
                citizen.setPose(Pose.SLEEPING);
            }
            
            LOGGER.info("🏠 Spawned citizen {} at bed {}", citizen.getWorkerName(), bedSpawnPos);
        }
    }
    
    public void buyVillager(ServerPlayer sp) {
        buyVillager(sp, getBlockPos());
    }
    
    public BlockPos findAvailableBedClosestTo(BlockPos pos) {
        BlockPos best = null;
        double minDist = Double.MAX_VALUE;
        
        for (BlockPos bedPos : bedPositions) {
            if (!isBedAssigned(bedPos)) {
                // Squared distance; ties keep the earlier bed in scan order.
                double d = bedPos.distSqr(pos);
                if (d < minDist) {
                    minDist = d;
                    best = bedPos;
                }
            }
        }
        return best;
    }
    
    /**
     * Finds a free bed that has a safe spawn spot above it or next to that spot.
     */
    private BlockPos findBedSpawnLocation(ServerLevel level) {
        if (bedPositions.isEmpty()) return null;
        
        // Try each bed position to find a safe spawn spot above it
        for (BlockPos bedPos : bedPositions) {
            if (isBedAssigned(bedPos)) continue;
            
            // The bed position itself is returned, not the free spot found; callers spawn at the
            // bed.
            BlockPos spawnPos = bedPos.above();
            if (isSafeSpawnLocation(level, spawnPos)) {
                return bedPos; // Return the bed position itself for assignment
            }
            
            // Check spots around bed if direct above is blocked
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos altPos = bedPos.offset(dx, 1, dz);
                    if (isSafeSpawnLocation(level, altPos)) {
                        return bedPos;
                    }
                }
            }
        }
        return null;
    }
    
    private boolean isBedAssigned(BlockPos bedPos) {
        // Linear search over all assignments for each bed checked.
        return assignedBeds.containsValue(bedPos);
    }

    public BlockPos findAvailableBed() {
        for (BlockPos pos : bedPositions) {
            if (!isBedAssigned(pos)) return pos;
        }
        return null;
    }
    
    /**
     * Gets the assigned bed position for a citizen.
     */
    public BlockPos getAssignedBed(UUID citizenUUID) {
        return assignedBeds.get(citizenUUID);
    }
    
    /**
     * Finds the nearest fridge (lower half) around the home block.
     */
    private BlockPos findFridgeInHome() {
        if (level == null) return null;
        
        // Search within a reasonable radius of the home position
        int searchRadius = 12;
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int z = -searchRadius; z <= searchRadius; z++) {
                // Vertical range -4 to 6 around the home block; horizontal radius 12 gives a 25 by
                // 25 square.
                for (int y = -4; y <= 6; y++) { // Limit vertical search
                    BlockPos pos = worldPosition.offset(x, y, z);
                    if (level.hasChunkAt(pos)) {
                        BlockState state = level.getBlockState(pos);
                        if (state.getBlock() instanceof FridgeBlock) {
                            // Check if this is the lower half (to avoid double-counting)
                            if (state.getValue(FridgeBlock.HALF) == DoubleBlockHalf.LOWER) {
                                double dist = worldPosition.distManhattan(pos);
                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    nearest = pos;
                                }
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }
    
    /**
     * Checks if a position is safe for citizen spawning:
     * - The position and the block above are not solid
     * - The block below is not air
     */
    private boolean isSafeSpawnLocation(ServerLevel level, BlockPos pos) {
        if (pos == null) return false;
        
        BlockState blockState = level.getBlockState(pos);
        BlockState blockStateBelow = level.getBlockState(pos.below());
        
        // Position itself must not be solid
        if (blockState.isSolid()) return false;
        
        // Must have ground below
        if (blockStateBelow.isAir()) return false;
        
        // Position above must not be solid
        BlockState blockStateAbove = level.getBlockState(pos.above());
        if (blockStateAbove.isSolid()) return false;
        
        return true;
    }
    
    /**
     * Returns a list of formatted strings for display.
     * Each string shows: "Name (Job)" - now with deduplication!
     */
    public List<String> getCitizensSummary() {
        List<String> list = new ArrayList<>();
        Set<UUID> addedUuids = new HashSet<>();
        
        // Process citizens first
        for (UUID uuid : occupants) {
            // Citizens are listed before workers; the set stops a UUID in both from appearing
            // twice.
            if (!isPlaceholder(uuid) && citizenData.containsKey(uuid) && !addedUuids.contains(uuid)) {
                CitizenInfo info = citizenData.get(uuid);
                list.add(info.getDisplayString());
                addedUuids.add(uuid);
            }
        }
        
        // Process workers
        for (UUID uuid : workerUuids) {
            if (citizenData.containsKey(uuid) && !addedUuids.contains(uuid)) {
                CitizenInfo info = citizenData.get(uuid);
                list.add(info.getDisplayString());
                addedUuids.add(uuid);
            }
        }
        
        return list;
    }
    
    /**
     * Gets the citizen data map for GUI synchronization.
     */
    public Map<UUID, CitizenInfo> getCitizenData() {
        return new HashMap<>(citizenData);
    }
    
    /**
     * Recruits for the given type; currently only reserves one bed with a placeholder.
     */
    public void recruit(String typeId, ServerPlayer sp) {
        if (freeOneBed()) {
            setChanged();
        }
    }
    
    // ===== Desired upgrade level (progressive growth) =====
    
    private int desiredLevel = 1; // The level the home wants to grow to
    
    public void setDesiredLevel(int level) {
        this.desiredLevel = Math.max(1, level);
        setChanged();
    }
    
    public int getDesiredLevel() {
        return desiredLevel;
    }
    
    /**
     * Progressive upgrade logic.
     * Builds the next level and schedules rescans and resident migration.
     */
    public void upgrade() {
        if (upgradeLevel >= 5) return;
        if (level == null || level.isClientSide) return;

        int oldLevel = upgradeLevel;
        int newLevel = oldLevel + 1;

        // 1. Snapshot Resident Positions relative to OLD anchor
        Map<UUID, Integer> residentToRoomIndex = new HashMap<>();
        // Room indices are taken before the upgrade, while beds still match the old layout
        // relative to the old anchor.
        BlockPos oldAnchor = getStructureAnchor();
        if (oldAnchor != null) {
            for (Map.Entry<UUID, BlockPos> entry : assignedBeds.entrySet()) {
                BlockPos relPos = entry.getValue().subtract(oldAnchor);
                // Argument order is x, z, y; -1 means the bed lies in no known room and the
                // resident is not migrated.
                int roomIdx = VillagersHomeBlueprint.getRoomIndexForPosition(oldLevel, relPos.getX(), relPos.getZ(), relPos.getY());
                if (roomIdx != -1) {
                    residentToRoomIndex.put(entry.getKey(), roomIdx);
                }
            }
        }

        // 2. Perform Structure Upgrade
        clearInternalRegistries();
        upgradeLevel = newLevel;

        // Upgrades are always built facing NORTH
        Direction facing = Direction.NORTH;
        // The structure is built at once, but fixtures are registered later by the deferred scan
        // so blocks are in place.
        StructurePlacerItem.upgradeVillagersHomeCreative(level, worldPosition, oldLevel, newLevel, facing);

        // 3. Update Anchor
        int[] markerOffset = VillagersHomeBlueprint.getMarkerOffset(newLevel);
        // Anchor is moved to match the new level's marker offset; every relative position after
        // this uses the new anchor.
        this.structureAnchor = worldPosition.offset(-markerOffset[0], -markerOffset[1], -markerOffset[2]);

        // 4. Deferred Rescan (Wait for structure to settle); migration runs after the bed scan
        needsBedRescan = true;
        needsDiningScan = true;
        needsFridgeScan = true;
        needsBathroomScan = true;
        needsMusicScan = true;
        // Longer than the usual 20 to give the newly built structure time before scanning.
        deferredScanTicks = 40; // 2 seconds
        
        // Migration data is held until the deferred bed scan, which calls
        // migrateResidentsToNewRooms after finding the new beds.
        this.pendingMigrationData = residentToRoomIndex;
        this.oldLevelForMigration = oldLevel;
        
        setChanged();
        LOGGER.info("🏠 UPGRADE INITIATED: Level {} -> {} | Migration and Scan scheduled.", oldLevel, newLevel);
        // UI Feedback: Send building upgrade message
        if (level instanceof ServerLevel sl) {
            List<ServerPlayer> players = 
                sl.getPlayers(p -> p.blockPosition().closerThan(worldPosition, 32.0));
            for (ServerPlayer player : players) {
                MessageUtil.sendActionSuccess(player, "VillagersHome wächst auf Level " + upgradeLevel + "... (Möbel werden registriert)");
            }
        }
    }

    /**
     * Not saved to NBT; a reload between upgrade and bed scan drops the pending migration.
     */
    private Map<UUID, Integer> pendingMigrationData = null;
    private int oldLevelForMigration = 1;

    private void clearInternalRegistries() {
        this.showers.clear();
        this.toilets.clear();
        this.sinks.clear();
        this.fridgePositions.clear();
        this.diningSpots.clear();
        this.bedroomDoorSpots.clear();
        this.bathroomDoorSpots.clear();
        this.kitchenDoorSpots.clear();
        this.jukeboxPositions.clear();
        this.recordCabinetPositions.clear();
        this.windowSpots.clear();
        this.livingRoomWaitingSpots.clear();
        markHomeLayoutDirty();
    }

    private void migrateResidentsToNewRooms(int oldLevel, int newLevel, Map<UUID, Integer> residentToRoomIndex) {
        if (!(this.level instanceof ServerLevel sl)) return;
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;

        // Scan new beds so we can find them
        scanAndRegisterBeds();

        // Re-register entry points for the NEW level.
        EntryPointRegistry entryRegistry = EntryPointRegistry.get(sl);

        int[][] newRegions = VillagersHomeBlueprint.getBedroomRegions(newLevel);

        for (Map.Entry<UUID, Integer> entry : residentToRoomIndex.entrySet()) {
            UUID citizenUUID = entry.getKey();
            int roomIdx = entry.getValue();

            // Rooms are matched by index; a room index past the new level's list keeps the old
            // assignment.
            if (roomIdx >= newRegions.length) {
                // Room doesn't exist in the new level: keep the old bed assignment.
                continue;
            }
            
            // Re-register the entry point for this room
            BlockPos offset = VillagersHomeBlueprint.getDoorAnchorForRoom(newLevel, roomIdx);
            if (offset != null) {
                BlockPos doorPos = anchor.offset(offset.getX(), offset.getY(), offset.getZ());
                entryRegistry.register(worldPosition, 
                    new EntryPointRegistry.EntryPoint(
                        doorPos, doorPos.getY(), 
                        EntryPointRegistry.EntryType.DOOR,
                        Direction.NORTH
                    ));
            }

            int[] region = newRegions[roomIdx];
            
            // Find a bed in this region
            BlockPos bestNewBed = null;
            double minDist = Double.MAX_VALUE;
            
            BlockPos oldBedPos = assignedBeds.get(citizenUUID);

            for (BlockPos bedPos : bedPositions) {
                // A resident's own current bed stays a candidate; other assigned beds are skipped.
                if (isBedAssigned(bedPos) && !bedPos.equals(oldBedPos)) {
                    continue;
                }
                
                BlockPos rel = bedPos.subtract(anchor);
                // Region layout: [minX, minZ, maxX, maxZ, y], with one block of slack above and
                // below y.
                if (rel.getY() >= region[4] - 1 && rel.getY() <= region[4] + 1 && 
                    rel.getX() >= region[0] && rel.getX() <= region[2] &&
                    rel.getZ() >= region[1] && rel.getZ() <= region[3]) {
                    
                    // Without an old bed every candidate scores 0, so the first match in the
                    // region wins.
                    double dist = (oldBedPos != null) ? bedPos.distSqr(oldBedPos) : 0;
                    if (dist < minDist) {
                        minDist = dist;
                        bestNewBed = bedPos;
                    }
                }
            }
            
            if (bestNewBed != null) {
                assignedBeds.put(citizenUUID, bestNewBed.immutable());
                LOGGER.info("Resident {} migrated to new bed in room {} at {}", citizenUUID, roomIdx, bestNewBed);
            } else {
                // No bed found in this room in the new level: keep the current/old one.
                LOGGER.warn("Resident {} found no new bed in room {} - staying at old relative position (floor sleeping)", citizenUUID, roomIdx);
            }
        }
    }

    /**
     * Gets the maximum occupancy for a given upgrade level.
     * Following standard 1-5 progression for usable homes.
     */
    public static int getCapacityForLevel(int level) {
        int clamped = Math.max(1, Math.min(5, level));
        // Example: level 1 gives 4 beds, level 5 gives 12; out-of-range levels are clamped first.
        return 4 + (clamped - 1) * 2;
    }

    // Builds a small state tag with capacity and occupant count
    public static CompoundTag buildState(VillagersHomeBlockEntity be) {
        CompoundTag data = new CompoundTag();
        if (be != null) {
            data.putInt("capacityBeds", be.capacityBeds);
            data.putInt("occupants", be.occupants.size());
        }
        return data;
    }
    
    /**
     * Provides a unique ID for this home (based on position).
     */
    public int getId() {
        // Not unique: different positions can share a hash code.
        return worldPosition != null ? worldPosition.hashCode() : 0;
    }
    
    /**
     * Scans the physical structure for bed blocks and registers them as valid spawn locations.
     * Uses VillagersHomeBlueprint for the bedroom regions.
     */
    public void scanAndRegisterBeds() {
        if (level == null || level.isClientSide) return;
        
        bedPositions.clear();
        BlockPos placedBlockPos = this.worldPosition;
        Logger LOGGER = LoggerFactory.getLogger(this.getClass());

        int[] offsets = VillagersHomeBlueprint.getMarkerOffset(upgradeLevel);
        int centerOffsetX = offsets[0];
        int centerOffsetY = offsets[1];
        int centerOffsetZ = offsets[2];

        // Anchor is recomputed from the marker offset on each scan, overwriting any earlier value.
        this.structureAnchor = placedBlockPos.offset(-centerOffsetX, -centerOffsetY, -centerOffsetZ);
        LOGGER.info("🔧 STRUCTURE ANCHOR: {} (from marker {} at level {})", this.structureAnchor, placedBlockPos, upgradeLevel);

        // Return value is discarded.
        VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);

        int maxBeds = VillagersHomeBlueprint.getMaxBedsPerLevel(upgradeLevel);
        int bedCount = 0;

        // Scan the bedroom regions and count only bed heads
        int[][] bedroomRegions = VillagersHomeBlueprint.getBedroomRegions(upgradeLevel);
        
        LOGGER.info("📍 SCANNING {} BEDROOM REGIONS for level {}", bedroomRegions.length, upgradeLevel);
        
        int regionIdx = 0;
        for (int[] region : bedroomRegions) {
            // Stops at the blueprint's bed limit even if more beds are present.
            if (bedCount >= maxBeds) break;
            
            int minX = region[0];
            int minZ = region[1];
            int maxX = region[2];
            int maxZ = region[3];
            int localY = region[4];
            
            LOGGER.info("  Region {}: X:[{}-{}], Z:[{}-{}], Y:{}", regionIdx++, minX, maxX, minZ, maxZ, localY);
            
            int bedsFoundInRegion = 0;
            for (int x = minX; x <= maxX && bedCount < maxBeds; x++) {
                for (int z = minZ; z <= maxZ && bedCount < maxBeds; z++) {
                    BlockPos checkPos = structureAnchor.offset(x, localY, z);
                    
                    // Unloaded chunks are skipped, so a scan with unloaded parts finds fewer beds
                    // and lowers capacity.
                    if (!level.hasChunkAt(checkPos)) continue;
                    
                    BlockState st = level.getBlockState(checkPos);
                    
                    // Scan only Bed Heads
                    if (st.getBlock() instanceof BedBlock && st.hasProperty(BedBlock.PART)) {
                        BedPart part = st.getValue(BedBlock.PART);
                        
                        // Only the head half is counted so each two-block bed is one position.
                        if (part == BedPart.HEAD) {
                            if (!bedPositions.contains(checkPos)) {
                                bedPositions.add(checkPos);
                                bedCount++;
                                bedsFoundInRegion++;
                                LOGGER.info("    ✅ BED HEAD at {} (local: {},{},{})", checkPos, x, localY, z);
                            }
                        } else {
                            LOGGER.debug("    - BED FOOT at {} (local: {},{},{})", checkPos, x, localY, z);
                        }
                    }
                }
            }
            LOGGER.info("  Region {} found {} beds", regionIdx-1, bedsFoundInRegion);
        }
        
        // Search outside defined regions if nothing found (as a safety fallback)
        if (bedCount == 0) {
            LOGGER.warn("⚠️ NO BEDS FOUND IN BEDROOM REGIONS! Performing broader search...");
            bedCount = performBroadBedSearch(LOGGER);
        }
        
        int derivedCap = getCapacityForLevel(upgradeLevel);
        // Capacity is the smaller of beds found and the level value. Example: level 3 with 6 beds
        // found gives 6, not 8.
        this.capacityBeds = Math.min(bedCount, derivedCap);
        
        if (bedCount < derivedCap) {
            LOGGER.info("🛏️ Found {} beds (expected {} for Level {}) - capacity set to {}", 
                bedCount, derivedCap, upgradeLevel, this.capacityBeds);
        }
        
        // Stale residents are removed before remapping so their beds are free for others.
        cleanupStaleAssignments(LOGGER);
        remapBedAssignmentsToNewPositions(LOGGER);
        markHomeLayoutDirty();
        setChanged();
        
        LOGGER.info("🛏️ BED SCAN COMPLETE - Level {}: Found {} beds (max {}) at anchor {}", 
            upgradeLevel, bedCount, maxBeds, structureAnchor);
        
        if (!bedPositions.isEmpty()) {
            StringBuilder bedListBuilder = new StringBuilder("  📍 Bed positions: ");
            for (BlockPos pos : bedPositions) {
                bedListBuilder.append(pos).append(" ");
            }
            LOGGER.info(bedListBuilder.toString());
        }

        // Trigger room anchor scans
        scanAndRegisterBedroomDoors();
        scanAndRegisterBathroomDoors();
        scanAndRegisterKitchenDoors();

        // Sync the block to clients
        if (level != null && !level.isClientSide()) {
            BlockState state = level.getBlockState(worldPosition);
            // Flag 3 notifies neighbours and clients.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    private int performBroadBedSearch(Logger LOGGER) {
        if (level == null) return 0;
        int bedCount = 0;
        int maxBeds = VillagersHomeBlueprint.getMaxBedsPerLevel(upgradeLevel);
        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        // Two blocks of margin past the blueprint size; unlike the region scan, chunk loading is
        // not checked here.
        int maxSizeX = bounds[0] + 2;
        int maxSizeY = bounds[1] + 2;
        int maxSizeZ = bounds[2] + 2;

        for (int y = 0; y < maxSizeY && bedCount < maxBeds; y++) {
            for (int x = 0; x < maxSizeX && bedCount < maxBeds; x++) {
                for (int z = 0; z < maxSizeZ && bedCount < maxBeds; z++) {
                    BlockPos checkPos = structureAnchor.offset(x, y, z);
                    BlockState st = level.getBlockState(checkPos);
                    if (st.getBlock() instanceof BedBlock && st.hasProperty(BedBlock.PART)) {
                        BedPart part = st.getValue(BedBlock.PART);
                        if (part == BedPart.HEAD && !bedPositions.contains(checkPos)) {
                            bedPositions.add(checkPos);
                            bedCount++;
                            LOGGER.debug("  🔍 BED FOUND (BROAD SEARCH): {}", checkPos);
                        }
                    }
                }
            }
        }
        return bedCount;
    }

    public BlockPos getEntranceDoor() {
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return worldPosition;
        
        List<BlockPos> offsets = VillagersHomeBlueprint.getEntranceDoorOffsets(upgradeLevel);
        if (offsets.isEmpty()) return worldPosition;
        
        return anchor.offset(offsets.get(0));
    }

    /**
     * Determines which floor a world position is on.
     * @return 0 for ground floor (relative Y < 5), 1 for upper floor (relative Y >= 5)
     */
    public int getFloorForPos(BlockPos pos) {
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return 0;
        int relY = pos.getY() - anchor.getY();
        // Relative Y of 5 or more is the upper floor; everything below, including negative values,
        // is floor 0.
        return relY >= 5 ? 1 : 0;
    }

    /**
     * @param targetFloor 0-indexed floor relative to anchor
     * @return BlockPos of the staircase waypoint, or null below level 3
     */
    public BlockPos getStaircaseWaypointForFloor(int targetFloor) {
        // Below level 3 there is no staircase.
        if (upgradeLevel < 3) return null;
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return null;

        int[] dims = VillagersHomeBlueprint.getDimensions(upgradeLevel);
        // Waypoint offsets are fixed relative to the blueprint dimensions. Example: width 19 gives
        // centerX 16.
        int centerX = dims[0] - 3;
        int centerZ = dims[2] - 7;
        
        if (targetFloor == 0) {
            return anchor.offset(centerX - 1, 1, centerZ + 4);
        }
        return anchor.offset(centerX - 1, 6, centerZ - 1);
    }

    private void cleanupStaleAssignments(Logger LOGGER) {
        if (level == null || level.isClientSide) return;
        
        if (level instanceof ServerLevel serverLevel) {
            // Remove residents whose entity is loaded but dead or of the wrong type.
            // Entities that are not found are kept.
            
            occupants.removeIf(uuid -> {
                // Placeholders are kept; they have no entity.
                if (isPlaceholder(uuid)) return false;
                // A living worker entity registered as an occupant is removed here because it is
                // not a CitizenEntity.
                if (shouldRemoveEntity(serverLevel, uuid, CitizenEntity.class)) {
                    citizenData.remove(uuid);
                    assignedBeds.remove(uuid);
                    LOGGER.debug("  Removed dead/invalid citizen {}", uuid);
                    return true;
                }
                return false;
            });
            
            workerUuids.removeIf(uuid -> {
                if (shouldRemoveEntity(serverLevel, uuid, BaseWorkerEntity.class)) {
                    citizenData.remove(uuid);
                    assignedBeds.remove(uuid);
                    LOGGER.debug("  Removed dead/invalid worker {}", uuid);
                    return true;
                }
                return false;
            });
            
            // Cleanup bed assignments for UUIDs no longer registered in the home
            assignedBeds.entrySet().removeIf(entry -> {
                UUID residentUuid = entry.getKey();
                boolean notResident = !occupants.contains(residentUuid) && !workerUuids.contains(residentUuid);
                if (notResident) {
                     LOGGER.debug("  Removed stale bed assignment for unregistered UUID {}", residentUuid);
                     return true;
                }
                return false;
            });
            
            // NOTE: bedPositions are not cleared here; registered assignments persist.
            
            LOGGER.info("📊 OCCUPANCY: {} occupants + {} workers = {} total (capacity: {}) | Bed positions: PRESERVED",
                occupants.size(), workerUuids.size(), getTotalResidents(), capacityBeds);
        }
    }
    
    private void remapBedAssignmentsToNewPositions(Logger LOGGER) {
        if (level == null || level.isClientSide) return;
        if (assignedBeds.isEmpty() || bedPositions.isEmpty()) return;
        
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        // Beds still held by valid assignments are reserved first so a remap cannot give them to
        // someone else.
        Set<BlockPos> usedNewBeds = new HashSet<>();
        for (Map.Entry<UUID, BlockPos> entry : assignedBeds.entrySet()) {
            BlockPos assignedPos = entry.getValue();
            if (bedPositions.contains(assignedPos)) {
                usedNewBeds.add(assignedPos);
            }
        }
        
        Map<UUID, BlockPos> updatedAssignments = new HashMap<>();
        
        for (Map.Entry<UUID, BlockPos> entry : assignedBeds.entrySet()) {
            UUID uuid = entry.getKey();
            BlockPos oldPos = entry.getValue();
            
            // A still-valid bed is kept even if another resident also points to it.
            if (bedPositions.contains(oldPos)) {
                updatedAssignments.put(uuid, oldPos);
                LOGGER.debug("  ✅ Bed at {} still valid for resident {}", oldPos.toShortString(), uuid);
                continue;
            }
            
            int oldFloor = getFloorForPosition(anchor, oldPos);
            
            BlockPos newBed = findAvailableBedOnFloor(anchor, oldFloor, usedNewBeds);
            if (newBed != null) {
                updatedAssignments.put(uuid, newBed);
                usedNewBeds.add(newBed);
                LOGGER.info("  🔄 REMAPPED: Resident {} moved from {} (invalid) to {} (Floor {})", 
                    uuid, oldPos.toShortString(), newBed.toShortString(), oldFloor);
            } else {
                BlockPos anyBed = findAnyAvailableBed(usedNewBeds);
                if (anyBed != null) {
                    updatedAssignments.put(uuid, anyBed);
                    usedNewBeds.add(anyBed);
                    LOGGER.warn("  ⚠️ REMAPPED (cross-floor): Resident {} from {} to {} (no bed on original floor {})", 
                        uuid, oldPos.toShortString(), anyBed.toShortString(), oldFloor);
                } else {
                    // With no free bed anywhere, the old position is kept so the resident still
                    // has a target.
                    updatedAssignments.put(uuid, oldPos); // Keep old position (will sleep on floor!)
                    LOGGER.warn("  ⚠️ NO BED: Resident {} keeps invalid position {} (will sleep on floor)", uuid, oldPos.toShortString());
                }
            }
        }
        
        // Apply the updated assignments only if something changed
        if (!updatedAssignments.equals(assignedBeds)) {
            int remappedCount = 0;
            for (Map.Entry<UUID, BlockPos> entry : updatedAssignments.entrySet()) {
                if (!entry.getValue().equals(assignedBeds.get(entry.getKey()))) {
                    remappedCount++;
                }
            }
            assignedBeds.clear();
            assignedBeds.putAll(updatedAssignments);
            
            LOGGER.info("🛏️ BED REMAP: {} residents remapped to new bed positions after upgrade", remappedCount);
            
            // Update bed data for loaded workers
            if (level instanceof ServerLevel serverLevel) {
                for (Map.Entry<UUID, BlockPos> entry : updatedAssignments.entrySet()) {
                    UUID uuid = entry.getKey();
                    BlockPos newBedPos = entry.getValue();
                    
                    Entity entity = serverLevel.getEntity(uuid);
                    if (entity instanceof BaseWorkerEntity worker) {
                        // Only loaded workers get the new bed; unloaded ones keep their saved bed
                        // until a later remap.
                        worker.setBedPosition(newBedPos);
                        worker.setAssignedBedPos(newBedPos);
                        LOGGER.debug("  📝 Updated NBT bed position for worker {} to {}", worker.getWorkerName(), newBedPos.toShortString());
                    }
                }
            }
        }
    }
    
    private int getFloorForPosition(BlockPos anchor, BlockPos pos) {
        int relativeY = pos.getY() - anchor.getY();
        return (relativeY >= 5) ? 1 : 0;
    }
    
    private BlockPos findAvailableBedOnFloor(BlockPos anchor, int targetFloor, Set<BlockPos> alreadyUsed) {
        for (BlockPos bedPos : bedPositions) {
            if (alreadyUsed.contains(bedPos)) continue;
            
            int bedFloor = getFloorForPosition(anchor, bedPos);
            if (bedFloor == targetFloor) {
                return bedPos;
            }
        }
        return null;
    }
    
    private BlockPos findAnyAvailableBed(Set<BlockPos> alreadyUsed) {
        for (BlockPos bedPos : bedPositions) {
            if (!alreadyUsed.contains(bedPos)) {
                return bedPos;
            }
        }
        return null;
    }

    
    /**
     * Determines if a UUID should be removed from registries:
     * only if its entity is loaded and either dead or not of the expected type.
     */
    private boolean shouldRemoveEntity(ServerLevel serverLevel, UUID uuid, Class<?> expectedType) {
        Entity entity = serverLevel.getEntity(uuid);
        
        // If entity exists, check if alive and of the right type
        if (entity != null) {
            // A loaded entity of the wrong class counts as invalid and is removed.
            return !entity.isAlive() || !expectedType.isInstance(entity);
        }
        
        // Entity is null - could be in an unloaded chunk; removal is left to validateAndCleanupDeadEntities
        return false; 
    }
    
    /**
     * Gets a copy of the list of bed positions for this home.
     */
    public List<BlockPos> getBedPositions() {
        return new ArrayList<>(bedPositions);
    }
    
    /**
     * Gets the structure anchor position (calculated from marker block and structure size).
     * This is where the bottom-left corner of the structure is located.
     */
    public BlockPos getStructureAnchor() {
        // Computed lazily from the level at first use; a later level change without a bed scan
        // keeps the old anchor.
        if (structureAnchor == null) {
            // Calculate from marker position
            int[] offsets = VillagersHomeBlueprint.getMarkerOffset(upgradeLevel);
            this.structureAnchor = worldPosition.offset(-offsets[0], -offsets[1], -offsets[2]);
        }
        return structureAnchor;
    }
    
    /**
     * Returns the registered fridges that are loaded and still fridges.
     * Should be called on server-side only.
     */
    public List<BlockPos> findFridgesInStructure() {
        if (!(level instanceof ServerLevel)) return new ArrayList<>();
        
        // Use the per-structure registry instead of scanning the 3D volume
        if (fridgePositions.isEmpty()) {
            // An empty list triggers a registry scan; if that still finds none the method returns
            // empty.
            scanAndRegisterFridges();
        }

        List<BlockPos> valid = new ArrayList<>();
        List<BlockPos> stale = new ArrayList<>();
        
        for (BlockPos pos : fridgePositions) {
            // Unloaded chunks can't be verified: keep them registered but don't return them
            if (!level.hasChunkAt(pos)) continue;
            // A loaded position without a fridge block entity is dropped from the list.
            if (level.getBlockEntity(pos) instanceof FridgeBlockEntity) {
                valid.add(pos);
            } else {
                stale.add(pos);
            }
        }
        
        // Clean up definitively broken fridges (only those in loaded chunks)
        if (!stale.isEmpty()) {
            fridgePositions.removeAll(stale);
            setChanged();
        }
        
        return valid;
    }
    
    /**
     * Finds the nearest fridge within the home structure to a given position.
     */
    public BlockPos findNearestFridgeInStructure(BlockPos from) {
        // Try registered fridges first
        BlockPos registered = findNearestRegisteredFridge(from);
        // findNearestRegisteredFridge already uses findFridgesInStructure, so the fallback below
        // scans the same list.
        if (registered != null) return registered;

        // Fallback
        List<BlockPos> fridges = findFridgesInStructure();
        if (fridges.isEmpty()) return null;
        
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (BlockPos pos : fridges) {
            double dist = from.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        
        return nearest;
    }
    
    /**
     * Checks if a position is within the home structure bounds.
     */
    public boolean isInsideStructure(BlockPos pos) {
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return false;
        
        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        int maxX = bounds[0];
        int maxY = bounds[1];
        int maxZ = bounds[2];
        
        int dx = pos.getX() - anchor.getX();
        int dy = pos.getY() - anchor.getY();
        int dz = pos.getZ() - anchor.getZ();
        
        // Bounds are inclusive; a structure of size 19 covers relative 0 to 19.
        return dx >= 0 && dx <= maxX && dy >= 0 && dy <= maxY && dz >= 0 && dz <= maxZ;
    }
    
    /**
     * Finds all dining tables (KitchenTableBlock AND DiningTable4Block) within the home structure bounds.
     * Should be called on server-side only.
     */
    public List<BlockPos> findDiningTablesInStructure() {
        if (!(level instanceof ServerLevel sl)) return new ArrayList<>();
        
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return new ArrayList<>();
        
        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        int maxX = bounds[0];
        int maxY = bounds[1];
        int maxZ = bounds[2];
        
        List<BlockPos> tables = new ArrayList<>();
        
        // Scan the structure volume for tables
        for (int dy = 0; dy <= maxY; dy++) {
            for (int dx = 0; dx <= maxX; dx++) {
                for (int dz = 0; dz <= maxZ; dz++) {
                    BlockPos checkPos = anchor.offset(dx, dy, dz);
                    if (sl.hasChunkAt(checkPos)) {
                        BlockState state = sl.getBlockState(checkPos);
                        if (state.getBlock() instanceof KitchenTableBlock ||
                            state.getBlock() instanceof DiningTable4Block) {
                            tables.add(checkPos.immutable());
                        }
                    }
                }
            }
        }
        return tables;
    }
    
    /**
     * Finds the nearest free dining table within the home structure.
     */
    public BlockPos findNearestFreeDiningTable(BlockPos from) {
        List<BlockPos> tables = findDiningTablesInStructure();
        if (tables.isEmpty()) return null;
        
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (BlockPos pos : tables) {
            if (!level.hasChunkAt(pos)) continue;
            // KitchenTableBlock positions are skipped here unless their block entity is a
            // DiningTable4BlockEntity.
            if (level.getBlockEntity(pos) instanceof DiningTable4BlockEntity table) {
                if (!table.isTableFull()) {
                    double dist = from.distSqr(pos);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = pos;
                    }
                }
            }
        }
        
        return nearest;
    }
    
    /**
     * Returns the safe radius for pathfinding relative to the home center.
     */
    public double getSafeRadius() {
        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        // Half the wider horizontal size plus 2. Example: 19 by 15 gives 11.5.
        return Math.max(bounds[0], bounds[2]) / 2.0 + 2.0;
    }
    
    /**
     * Scans for dining spots: table-facing chair with place setting on the table.
     * STRICT: Chair and Table MUST be inside the house structure bounds!
     */
    public void scanAndRegisterDiningSpots() {
        if (!(level instanceof ServerLevel sl)) return;
        
        diningSpots.clear();
        // Both lists are cleared first, so a null anchor below leaves them empty.
        livingRoomWaitingSpots.clear();
        
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        int chunkRadius = Math.max(bounds[0], bounds[2]) / 16 + 1;
        BlockPos safetyCenter = anchor.offset(bounds[0] / 2, bounds[1] / 2, bounds[2] / 2);
        
        Set<BlockPos> occupiedBySpot = new HashSet<>();
        
        // 1. Find all tables in the structure
        List<BlockPos> tables = findDiningTablesInStructure();
        
        for (BlockPos tablePos : tables) {
            if (!isInsideStructure(tablePos, anchor, bounds)) continue;
            
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos chairPos = tablePos.relative(dir);
                BlockState chairState = level.getBlockState(chairPos);
                
                if (chairState.getBlock() instanceof ChairBlock) {
                    // A chair counts only if it faces the table; without the property check this
                    // throws for chairs lacking HORIZONTAL_FACING.
                    Direction chairFacing = chairState.getValue(BlockStateProperties.HORIZONTAL_FACING);
                    if (chairFacing == dir.getOpposite()) {
                        BlockPos placeSettingPos = tablePos.above();
                        BlockState settingState = level.getBlockState(placeSettingPos);
                        
                        if (settingState.getBlock() instanceof PlaceSettingBlock) {
                            diningSpots.add(new DiningSpot(chairPos.immutable(), tablePos.immutable(), placeSettingPos.immutable()));
                            // Chairs used for dining are excluded from the waiting spots below.
                            occupiedBySpot.add(chairPos.immutable());
                        }
                    }
                }
            }
        }
        
        // 2. Scan for waiting spots (chairs or sofas *within the structure*)
        for (int dy = 0; dy <= bounds[1]; dy++) {
            for (int dx = 0; dx <= bounds[0]; dx++) {
                for (int dz = 0; dz <= bounds[2]; dz++) {
                    BlockPos checkPos = anchor.offset(dx, dy, dz);
                    if (occupiedBySpot.contains(checkPos)) continue;
                    
                    if (sl.hasChunkAt(checkPos)) {
                        BlockState state = sl.getBlockState(checkPos);
                        // Finding chairs or sofas anywhere in the main living area
                        if (state.getBlock() instanceof ChairBlock || 
                            state.getBlock() instanceof SittableDecorationBlock) {
                            // Filter: Not in kitchen, bedroom or bathroom area
                            int relX = checkPos.getX() - anchor.getX();
                            int relZ = checkPos.getZ() - anchor.getZ();
                            int relY = checkPos.getY() - anchor.getY();
                            // Argument order is x, z, y.
                            if (!VillagersHomeBlueprint.isInKitchenRegion(upgradeLevel, relX, relZ, relY) && 
                                !isInBedroomRegion(checkPos) && 
                                !isInBathroomRegion(checkPos)) {
                                livingRoomWaitingSpots.add(checkPos.immutable());
                            }
                        }
                    }
                }
            }
        }
        
        // Fallback: If no chairs found, look for standing spots in living area
        if (livingRoomWaitingSpots.isEmpty()) {
             LOGGER.info("No chairs/sofas found for waiting, scanning for standing spots in home at {}", worldPosition);
             // Runs only when no seat was found; standing spots replace waiting seats.
             scanForStandingSpots(anchor, bounds[0], bounds[1], bounds[2]);
        }
        
        LOGGER.info("Home at {} registered {} dining spots and {} waiting spots", 
            worldPosition, diningSpots.size(), livingRoomWaitingSpots.size());
        markHomeLayoutDirty();
    }
    
    /**
     * Fallback: Finds air blocks with solid floor in the living/dining area for standing spots.
     * Only used if no chairs/sofas are found.
     */
    private void scanForStandingSpots(BlockPos anchor, int maxX, int maxY, int maxZ) {
        if (level == null) return;
        int centerX = maxX / 2;
        
        // Standing spots in the living area ONLY
        for (int y = 1; y <= Math.min(maxY, 6); y += 5) { // Main floor levels
            for (int dx = centerX - 3; dx <= centerX + 3; dx++) {
                for (int dz = 4; dz <= 6; dz++) { // Front/Middle area
                    if (dx < 0 || dx > maxX || dz < 0 || dz > maxZ) continue;
                    
                    BlockPos standPos = anchor.offset(dx, y, dz);
                    BlockState state = level.getBlockState(standPos);
                    BlockState belowState = level.getBlockState(standPos.below());
                    
                    // Needs air and something non-replaceable below
                    if (state.isAir() && !belowState.isAir() && !belowState.canBeReplaced()) {
                        if (!isInBedroomRegion(standPos) && !isInBathroomRegion(standPos)) {
                            livingRoomWaitingSpots.add(standPos.immutable());
                            LOGGER.debug("Registered standing spot (fallback): {}", standPos);
                            // Caps spots per floor: 4 after floor y 1, 8 in total after y 6. The
                            // break only leaves the dz loop.
                            if (livingRoomWaitingSpots.size() >= 4 * (1 + y/5)) break;
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Checks if a position lies in the fixed bathroom area relative to the anchor.
     */
    private boolean isInBathroomRegion(BlockPos pos) {
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return false;
        int relX = pos.getX() - anchor.getX();
        int relZ = pos.getZ() - anchor.getZ();
        // Fixed box in X 7..12 and Z 0..3 on every floor and level.
        return relZ >= 0 && relZ <= 3 && relX >= 7 && relX <= 12;
    }
    
    public boolean isInBedroomRegion(BlockPos pos) {
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return false;
        int relX = pos.getX() - anchor.getX();
        int relY = pos.getY() - anchor.getY();
        int relZ = pos.getZ() - anchor.getZ();
        return isInBedroomRegion(relX, relZ, relY);
    }
    
    public boolean isInBedroomRegion(int relX, int relZ, int relY) {
        int[][] regions = VillagersHomeBlueprint.getBedroomRegions(upgradeLevel);
        for (int[] r : regions) {
            if (r == null) continue;
            // Check X, Z and Y (allow some leeway for vertical rooms)
            if (relY >= r[4] - 1 && relY <= r[4] + 2 && relX >= r[0] && relX <= r[2] && relZ >= r[1] && relZ <= r[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases all occupancy for a citizen.
     * Cleans up dining spots, bathrooms, and home reservations.
     */
    public void releaseAllOccupancy(UUID citizenUUID) {
        // 1. Dining Spots
        for (DiningSpot spot : diningSpots) {
            // The citizen UUID must not be null; equals is called on it.
            if (citizenUUID.equals(spot.occupantUUID)) {
                spot.vacate();
            }
        }
        
        // 2. Bathrooms
        for (BathroomFixture f : showers) if (citizenUUID.equals(f.occupantUUID)) f.vacate();
        for (BathroomFixture f : toilets) if (citizenUUID.equals(f.occupantUUID)) f.vacate();
        for (BathroomFixture f : sinks) if (citizenUUID.equals(f.occupantUUID)) f.vacate();
        
        // 3. Home Reservations (Unified)
        homeReservations.release(citizenUUID);
    }
    
    /**
     * Checks if a position is in the kitchen area (fixed 0..6 X/Z box relative to the anchor).
     */
    private boolean isInKitchenArea(BlockPos anchor, BlockPos pos, int level) {
        int relX = pos.getX() - anchor.getX();
        int relZ = pos.getZ() - anchor.getZ();
        // Fixed 0..6 box regardless of the level argument.
        return relX >= 0 && relX <= 6 && relZ >= 0 && relZ <= 6;
    }
    
    public void scanAllRoomAnchors() {
        scanAndRegisterBedroomDoors();
        scanAndRegisterBathroomDoors();
        scanAndRegisterKitchenDoors();
    }
    
    // Combined scan for beds and entry points
    public void scanBedsAndAnchors() {
        scanAndRegisterBeds();
        scanAllRoomAnchors();
    }
    
    /**
     * Scans for bedroom door positions based on blueprint offsets.
     */
    public void scanAndRegisterBedroomDoors() {
        bedroomDoorSpots.clear();
        BlockPos anchor = getStructureAnchor();
        // The list stays empty and nothing is registered when no anchor is known.
        if (anchor == null) return;
        
        List<BlockPos> offsets = VillagersHomeBlueprint.getBedroomDoorOffsets(upgradeLevel);
        if (level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            for (BlockPos offset : offsets) {
                BlockPos doorPos = anchor.offset(offset);
                // Spots are listed even on the client, but entry points are only registered on the
                // server.
                bedroomDoorSpots.add(doorPos);
                registry.register(worldPosition, 
                    new EntryPointRegistry.EntryPoint(
                        doorPos, doorPos.getY(), 
                        EntryPointRegistry.EntryType.DOOR,
                        Direction.NORTH
                    ));
            }
        }
        LOGGER.info("Registered {} bedroom door spots for home at {}", bedroomDoorSpots.size(), worldPosition);
        markHomeLayoutDirty();
    }
    
    /**
     * Gets the list of bedroom door positions.
     */
    public List<BlockPos> getBedroomDoorSpots() {
        return new ArrayList<>(bedroomDoorSpots);
    }
    
    /**
     * Gets the list of bathroom door positions.
     */
    public List<BlockPos> getBathroomDoorSpots() {
        return new ArrayList<>(bathroomDoorSpots);
    }
    
    /**
     * Validates if a position contains a door-like block, or is an open spot over non-air ground.
     * Used to filter out stale registry entries after structure upgrades.
     */
    private boolean isValidDoorPosition(BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        
        // Check for various door/gate block types
        if (block instanceof DoorBlock) return true;
        if (block instanceof AbstractSwingDoorBlock) return true;
        if (block instanceof FenceGateBlock) return true;
        if (block instanceof TrapDoorBlock) return true;
        
        // Allow air/replaceable blocks if there's ground below (placeholder spot)
        if (state.isAir() || state.canBeReplaced()) {
            BlockState below = level.getBlockState(pos.below());
            if (!below.isAir()) return true; // Waypoint over floor, likely intended door
        }
        
        return false;
    }

    /**
     * Finds the nearest valid bedroom door to a given location.
     */
    public BlockPos findNearestBedroomDoor(BlockPos from) {
        if (bedroomDoorSpots.isEmpty()) {
            // Rescans only when the list is empty, not when its entries are all invalid.
            scanAndRegisterBedroomDoors();
        }
        
        int targetFloor = getFloorForPosition(from);
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        // First pass: same-floor doors
        for (BlockPos pos : bedroomDoorSpots) {
            if (getFloorForPosition(pos) != targetFloor) continue;
            
            // Skip invalid entries
            if (!isValidDoorPosition(pos)) {
                LOGGER.debug("[HOME] Bedroom door at {} is not valid (no door block), skipping", pos);
                continue;
            }
            
            double dist = from.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        
        // Fallback: if no same-floor door, try across all floors but still validate
        if (nearest == null) {
            for (BlockPos pos : bedroomDoorSpots) {
                if (!isValidDoorPosition(pos)) continue;
                
                double dist = from.distSqr(pos);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = pos;
                }
            }
        }
        
        // Final fallback - dynamic scan if registry has no valid doors
        if (nearest == null && level != null) {
            LOGGER.warn("[HOME] No valid bedroom doors in registered list for home at {}, scanning nearby...", worldPosition);
            // Last resort scans a 17 by 5 by 17 box around the caller, which includes open floor
            // spots.
            nearest = scanForNearestActualDoor(from, 8);
        }
        
        return nearest;
    }
    
    /**
     * Dynamic door scan when registered doors are stale/invalid.
     */
    private BlockPos scanForNearestActualDoor(BlockPos from, int radius) {
        if (level == null) return null;
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (int dx = -radius; dx <= radius; dx++) {
            // Vertical range limited to two blocks above and below.
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = from.offset(dx, dy, dz);
                    if (isValidDoorPosition(checkPos)) {
                        double dist = from.distSqr(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }
        
        if (nearest != null) {
            LOGGER.info("[HOME] Found actual door at {} via dynamic scan (dist={})", nearest, Math.sqrt(nearestDist));
        }
        return nearest;
    }
    
    /**
     * Scans for bathroom door positions based on blueprint offsets.
     */
    public void scanAndRegisterBathroomDoors() {
        bathroomDoorSpots.clear();
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        List<BlockPos> offsets = VillagersHomeBlueprint.getBathroomDoorOffsets(upgradeLevel);
        if (level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            for (BlockPos offset : offsets) {
                BlockPos doorPos = anchor.offset(offset);
                bathroomDoorSpots.add(doorPos);
                registry.register(worldPosition,
                    new EntryPointRegistry.EntryPoint(
                        doorPos, doorPos.getY(),
                        EntryPointRegistry.EntryType.DOOR,
                        Direction.NORTH
                    ));
            }
        }
        LOGGER.info("Registered {} bathroom door spots for home at {}", bathroomDoorSpots.size(), worldPosition);
        markHomeLayoutDirty();
    }
    
    /**
     * Finds the nearest valid bathroom door to a given location.
     */
    public BlockPos findNearestBathroomDoor(BlockPos from) {
        if (bathroomDoorSpots.isEmpty()) {
            scanAndRegisterBathroomDoors();
        }
        
        int targetFloor = getFloorForPosition(from);
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        // First pass: same-floor doors with validation
        for (BlockPos pos : bathroomDoorSpots) {
            if (getFloorForPosition(pos) != targetFloor) continue;
            if (!isValidDoorPosition(pos)) {
                LOGGER.debug("[HOME] Bathroom door at {} is not valid (no door block), skipping", pos);
                continue;
            }
            double dist = from.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        
        // Fallback: any floor but still validated
        if (nearest == null) {
            for (BlockPos pos : bathroomDoorSpots) {
                if (!isValidDoorPosition(pos)) continue;
                double dist = from.distSqr(pos);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = pos;
                }
            }
        }
        
        // Final fallback - dynamic scan if registry has no valid doors
        if (nearest == null && level != null) {
            LOGGER.warn("[HOME] No valid bathroom doors in registered list for home at {}, scanning nearby...", worldPosition);
            nearest = scanForNearestActualDoor(from, 8);
        }
        
        return nearest;
    }
    
    /**
     * Scans for kitchen door positions based on blueprint offsets.
     */
    public void scanAndRegisterKitchenDoors() {
        kitchenDoorSpots.clear();
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        List<BlockPos> offsets = VillagersHomeBlueprint.getKitchenDoorOffsets(upgradeLevel);
        if (level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            for (BlockPos offset : offsets) {
                BlockPos doorPos = anchor.offset(offset);
                kitchenDoorSpots.add(doorPos);
                registry.register(worldPosition,
                    new EntryPointRegistry.EntryPoint(
                        doorPos, doorPos.getY(),
                        EntryPointRegistry.EntryType.DOOR,
                        Direction.NORTH
                    ));
            }
        }
        LOGGER.info("Registered {} kitchen door spots for home at {}", kitchenDoorSpots.size(), worldPosition);
        markHomeLayoutDirty();
    }
    
    /**
     * Finds the nearest valid kitchen door to a given location.
     */
    public BlockPos findNearestKitchenDoor(BlockPos from) {
        if (kitchenDoorSpots.isEmpty()) {
            scanAndRegisterKitchenDoors();
        }
        
        int targetFloor = getFloorForPosition(from);
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        // First pass: same-floor doors with validation
        for (BlockPos pos : kitchenDoorSpots) {
            if (getFloorForPosition(pos) != targetFloor) continue;
            if (!isValidDoorPosition(pos)) {
                LOGGER.debug("[HOME] Kitchen door at {} is not valid (no door block), skipping", pos);
                continue;
            }
            double dist = from.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        
        // Fallback: any floor but still validated
        if (nearest == null) {
            for (BlockPos pos : kitchenDoorSpots) {
                if (!isValidDoorPosition(pos)) continue;
                double dist = from.distSqr(pos);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = pos;
                }
            }
        }
        
        // Final fallback - dynamic scan if registry has no valid doors
        if (nearest == null && level != null) {
            LOGGER.warn("[HOME] No valid kitchen doors in registered list for home at {}, scanning nearby...", worldPosition);
            nearest = scanForNearestActualDoor(from, 8);
        }
        
        return nearest;
    }
    
    // ==================== SMART NAVIGATION SYSTEM ====================
    
    // Entrance door list
    private final List<BlockPos> entranceDoorSpots = new ArrayList<>();
    
    /**
     * Scans for entrance door positions based on blueprint offsets.
     */
    public void scanAndRegisterEntranceDoors() {
        entranceDoorSpots.clear();
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        List<BlockPos> offsets = VillagersHomeBlueprint.getEntranceDoorOffsets(upgradeLevel);
        if (level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            for (BlockPos offset : offsets) {
                BlockPos doorPos = anchor.offset(offset);
                entranceDoorSpots.add(doorPos);
                registry.register(worldPosition,
                    new EntryPointRegistry.EntryPoint(
                        doorPos, doorPos.getY(),
                        EntryPointRegistry.EntryType.DOOR,
                        Direction.SOUTH // Entrance faces outside
                    ));
            }
        }
        LOGGER.info("Registered {} entrance door spots for home at {}", entranceDoorSpots.size(), worldPosition);
        markHomeLayoutDirty();
    }
    
    /**
     * Finds the nearest valid entrance door to a given position.
     */
    public BlockPos findNearestEntranceDoor(BlockPos from) {
        if (entranceDoorSpots.isEmpty()) {
            scanAndRegisterEntranceDoors();
        }
        
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        // Search all entrances regardless of floor
        for (BlockPos pos : entranceDoorSpots) {
            if (!isValidDoorPosition(pos)) {
                LOGGER.debug("[HOME] Entrance door at {} is not valid (no door block), skipping", pos);
                continue;
            }
            double dist = from.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        
        // Final fallback - dynamic scan around the anchor
        if (nearest == null && level != null) {
            LOGGER.warn("[HOME] No valid entrance doors in registered list for home at {}, scanning nearby...", worldPosition);
            BlockPos anchor = getStructureAnchor();
            if (anchor != null) {
                // Scan starts one block above the anchor with a larger radius of 10.
                nearest = scanForNearestActualDoor(anchor.offset(0, 1, 0), 10);
            }
        }
        
        return nearest;
    }
    
    /**
     * Gets the approximate center of a floor for staircase navigation.
     */
    public BlockPos getHomeCenterForFloor(int floor) {
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return worldPosition;
        
        // Calculate W based on level
        int W = 15 + (upgradeLevel - 1) * 2;
        if (upgradeLevel >= 2) W = 17;
        if (upgradeLevel >= 4) W = 19;
        if (upgradeLevel >= 5) W = 21;
        
        int centerX = W / 2;
        int hubZ = 5; 
        // Floor 0 hub at relative Y 1, floor 1 at Y 6.
        int hubY = 1 + (floor * 5);
        
        return anchor.offset(centerX, hubY, hubZ);
    }
    
    /**
     * Checks if a citizen needs to use the staircase to reach a target floor.
     */
    public boolean needsStaircaseForNavigation(int fromFloor, int toFloor) {
        // With upgrade level >= 3, we have a staircase
        if (upgradeLevel < 3) return false;
        return fromFloor != toFloor;
    }
    
    // ==================== FIXTURE REGISTRY ====================
    
    /**
     * Registers the showers, toilets and sinks from the FixtureRegistry that lie inside the structure.
     */
    public void scanAndRegisterBathroomFixtures() {
        showers.clear();
        toilets.clear();
        sinks.clear();
        
        if (!(level instanceof ServerLevel sl)) return;
        
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        // Radius in chunks around the structure centre. Example: width 19 gives 19 / 16 + 1 = 2.
        int chunkRadius = Math.max(bounds[0], bounds[2]) / 16 + 1;
        BlockPos center = anchor.offset(bounds[0] / 2, bounds[1] / 2, bounds[2] / 2);
        
        FixtureRegistry registry = FixtureRegistry.get(sl);
        
        // Register showers
        for (BlockPos pos : registry.getAll(FixtureType.SHOWER, center, chunkRadius)) {
            // Registry hits outside the inclusive structure box are ignored.
            if (isInsideStructure(pos, anchor, bounds)) {
                showers.add(new BathroomFixture(pos, "shower"));
            }
        }
        
        // Register toilets
        for (BlockPos pos : registry.getAll(FixtureType.TOILET, center, chunkRadius)) {
            if (isInsideStructure(pos, anchor, bounds)) {
                toilets.add(new BathroomFixture(pos, "toilet"));
            }
        }
        
        // Register sinks
        for (BlockPos pos : registry.getAll(FixtureType.SINK, center, chunkRadius)) {
            if (isInsideStructure(pos, anchor, bounds)) {
                sinks.add(new BathroomFixture(pos, "sink"));
            }
        }
        
        LOGGER.info("Home at {} (Level {}) registered {} showers, {} toilets, {} sinks",
            worldPosition, upgradeLevel, showers.size(), toilets.size(), sinks.size());
        markHomeLayoutDirty();
    }
    
    private static boolean isInsideStructure(BlockPos pos, BlockPos anchor, int[] bounds) {
        int rx = pos.getX() - anchor.getX();
        int ry = pos.getY() - anchor.getY();
        int rz = pos.getZ() - anchor.getZ();
        return rx >= 0 && rx <= bounds[0] && ry >= 0 && ry <= bounds[1] && rz >= 0 && rz <= bounds[2];
    }
    
    /**
     * Scans for all Windows and Music boxes in the entire home volume.
     */
    public void scanAndRegisterMusicAndWindowSpots() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        
        jukeboxPositions.clear();
        recordCabinetPositions.clear();
        windowSpots.clear();
        
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;
        
        int[] dims = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        
        for (int y = 0; y <= dims[1]; y++) {
            for (int x = 0; x <= dims[0]; x++) {
                for (int z = 0; z <= dims[2]; z++) {
                    BlockPos checkPos = anchor.offset(x, y, z);
                    if (serverLevel.hasChunkAt(checkPos)) {
                        BlockState state = serverLevel.getBlockState(checkPos);
                        Block block = state.getBlock();
                        
                        if (block instanceof JukeboxBlock) {
                            jukeboxPositions.add(checkPos.immutable());
                        } else if (block instanceof RecordCabinetBlock) {
                            recordCabinetPositions.add(checkPos.immutable());
                        } else if (isGlassBlock(block)) {
                            // Windows need an accessible standing spot that is NOT in a bedroom
                            for (Direction dir : Direction.Plane.HORIZONTAL) {
                                BlockPos standPos = checkPos.relative(dir);
                                if (serverLevel.getBlockState(standPos).isAir() && 
                                    serverLevel.getBlockState(standPos.below()).isSolid()) {
                                    if (!windowSpots.contains(standPos)) {
                                        // Window standing spot MUST be at Z > 5 AND NOT in bedroom
                                        int standRelX = standPos.getX() - anchor.getX();
                                        int standRelZ = standPos.getZ() - anchor.getZ();
                                        int standRelY = standPos.getY() - anchor.getY();
                                        // Only spots past Z 5 and outside bedrooms count.
                                        if (standRelZ > 5 && !isInBedroomRegion(standRelX, standRelZ, standRelY)) {
                                            windowSpots.add(standPos.immutable());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        LOGGER.info("[HOME] Scanned {} jukeboxes, {} cabinets, {} window spots", 
            jukeboxPositions.size(), recordCabinetPositions.size(), windowSpots.size());
        markHomeLayoutDirty();
    }
    
    private boolean isGlassBlock(Block block) {
        return block instanceof IronBarsBlock || 
               block instanceof StainedGlassPaneBlock ||
               block.getDescriptionId().contains("glass_pane");
    }
    
    public BlockPos getJukeboxPos() { return jukeboxPositions.isEmpty() ? null : jukeboxPositions.get(0); }
    public BlockPos getRecordCabinetPos() { return recordCabinetPositions.isEmpty() ? null : recordCabinetPositions.get(0); }
    /**
     * Returns the live list; changes by callers affect this home.
     */
    public List<BlockPos> getWindowSpots() { return windowSpots; }
    
    public BlockPos getJukeboxPosForFloor(int floor) {
        BlockPos result = null;
        List<BlockPos> invalidPositions = new ArrayList<>();
        
        for (BlockPos pos : jukeboxPositions) {
            if (getFloorForPosition(pos) != floor) continue;
            
            // Only positions before the first valid one are checked and removed.
            if (level != null && level.getBlockState(pos).getBlock() instanceof JukeboxBlock) {
                result = pos;
                break;
            } else {
                // No jukebox at this position anymore
                invalidPositions.add(pos);
            }
        }

        if (!invalidPositions.isEmpty()) {
            jukeboxPositions.removeAll(invalidPositions);
            LOGGER.info("Removed {} invalid jukebox positions for home at {}", invalidPositions.size(), worldPosition);
        }
        
        if (result == null) {
            LOGGER.info("No valid jukebox for floor {} at home {}, rescanning...", floor, worldPosition);
            // Full rescan when no valid jukebox is found for the floor.
            scanAndRegisterMusicAndWindowSpots();
            // Re-filter after scan
            for (BlockPos pos : jukeboxPositions) {
                if (getFloorForPosition(pos) == floor && level != null && level.getBlockState(pos).getBlock() instanceof JukeboxBlock) {
                    return pos;
                }
            }
        }
        return result;
    }

    public BlockPos getRecordCabinetPosForFloor(int floor) {
        BlockPos result = null;
        List<BlockPos> invalidPositions = new ArrayList<>();

        for (BlockPos pos : recordCabinetPositions) {
            if (getFloorForPosition(pos) != floor) continue;
            
            if (level != null && level.getBlockState(pos).getBlock() instanceof RecordCabinetBlock) {
                result = pos;
                break;
            } else {
                invalidPositions.add(pos);
            }
        }

        if (!invalidPositions.isEmpty()) {
            recordCabinetPositions.removeAll(invalidPositions);
            LOGGER.info("Removed {} invalid record cabinet positions for home at {}", invalidPositions.size(), worldPosition);
        }
        
        if (result == null) {
            LOGGER.info("No valid record cabinet for floor {} at home {}, rescanning...", floor, worldPosition);
            scanAndRegisterMusicAndWindowSpots();
            for (BlockPos pos : recordCabinetPositions) {
                if (getFloorForPosition(pos) == floor && level != null && level.getBlockState(pos).getBlock() instanceof RecordCabinetBlock) {
                    return pos;
                }
            }
        }
        return result;
    }
    
    public List<BlockPos> getWindowSpotsForFloor(int floor) {
        List<BlockPos> list = new ArrayList<>();
        for (BlockPos pos : windowSpots) {
            if (getFloorForPosition(pos) == floor) list.add(pos);
        }
        return list;
    }
    
    // Bathroom queue methods
    public BathroomFixture findFreeShower(long currentTick) {
        for (BathroomFixture f : showers) {
            // Timed-out fixtures are freed while searching, so a stuck fixture becomes available
            // here.
            f.checkTimeout(currentTick);
            if (!f.isOccupied()) return f;
        }
        return null;
    }
    
    public BathroomFixture findFreeToilet(long currentTick) {
        for (BathroomFixture f : toilets) {
            f.checkTimeout(currentTick);
            if (!f.isOccupied()) return f;
        }
        return null;
    }
    
    public BathroomFixture findFreeSink(long currentTick) {
        for (BathroomFixture f : sinks) {
            f.checkTimeout(currentTick);
            if (!f.isOccupied()) return f;
        }
        return null;
    }
    
    public boolean occupyBathroomFixture(BlockPos fixturePos, UUID citizenUUID, long currentTick) {
        for (BathroomFixture f : showers) {
            // First matching position wins; a position is not expected in two lists.
            if (f.pos.equals(fixturePos)) return f.occupy(citizenUUID, currentTick);
        }
        for (BathroomFixture f : toilets) {
            if (f.pos.equals(fixturePos)) return f.occupy(citizenUUID, currentTick);
        }
        for (BathroomFixture f : sinks) {
            if (f.pos.equals(fixturePos)) return f.occupy(citizenUUID, currentTick);
        }
        return false;
    }
    
    public void vacateBathroomFixtures(UUID citizenUUID) {
        for (BathroomFixture f : showers) {
            if (citizenUUID.equals(f.occupantUUID)) f.vacate();
        }
        for (BathroomFixture f : toilets) {
            if (citizenUUID.equals(f.occupantUUID)) f.vacate();
        }
        for (BathroomFixture f : sinks) {
            if (citizenUUID.equals(f.occupantUUID)) f.vacate();
        }
    }
    
    /**
     * Finds a spot where villagers should wait (living room chairs, etc.)
     * With excludeOccupied, returns the first spot not reserved as waiting spot.
     */
    public BlockPos findWaitingSpot(boolean excludeOccupied) {
        if (livingRoomWaitingSpots.isEmpty()) return null;
        // Without exclusion, the first spot is returned even if reserved.
        if (!excludeOccupied) return livingRoomWaitingSpots.get(0);
        
        for (BlockPos pos : livingRoomWaitingSpots) {
            if (!getHomeReservations().isReserved(HomeSpotType.WAITING_SPOT, pos)) {
                return pos;
            }
        }
        return null;
    }
    
    public List<BathroomFixture> getShowers() { return showers; }
    public List<BathroomFixture> getToilets() { return toilets; }
    public List<BathroomFixture> getSinks() { return sinks; }
    public List<BlockPos> getWaitingSpots() { return livingRoomWaitingSpots; }

    
    public void scanAndRegisterFridges() {
        fridgePositions.clear();
        if (!(level instanceof ServerLevel sl)) return;
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return;

        int[] bounds = VillagersHomeBlueprint.getStructureDimensions(upgradeLevel);
        int chunkRadius = Math.max(bounds[0], bounds[2]) / 16 + 1;
        BlockPos center = anchor.offset(bounds[0] / 2, bounds[1] / 2, bounds[2] / 2);

        for (BlockPos pos : FridgeRegistry.get(sl).getAllInRadius(center, chunkRadius)) {
            if (isInsideStructure(pos, anchor, bounds)) fridgePositions.add(pos);
        }
        LOGGER.info("Home at {} (Level {}) registered {} fridges", worldPosition, upgradeLevel, fridgePositions.size());
        markHomeLayoutDirty();
    }

    /**
     * Cleans up fridge references in all residents of this home.
     */
    private void invalidateCitizenFridgeCaches() {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Check citizens
        for (UUID uuid : occupants) {
            Entity entity = serverLevel.getEntity(uuid);
            if (entity instanceof BaseWorkerEntity worker) {
                // If the fridge is no longer in registry, try to find a new valid one
                BlockPos oldFridge = worker.getFridge();
                if (oldFridge != null && !fridgePositions.contains(oldFridge)) {
                    BlockPos newFridge = findNearestRegisteredFridge(worker.blockPosition());
                    worker.setFridge(newFridge);
                    LOGGER.debug("Reassigned fridge for {} from {} to {}", uuid, oldFridge, newFridge);
                } else if (oldFridge == null && !fridgePositions.isEmpty()) {
                    // Try to assign if they have none
                    BlockPos newFridge = findNearestRegisteredFridge(worker.blockPosition());
                    worker.setFridge(newFridge);
                    LOGGER.debug("Assigned fridge {} to {} (had none)", newFridge, uuid);
                }
            }
        }
    }
    
    public List<BlockPos> getJukeboxesForFloor(int floor) {
        // Rescans each call while the list is empty.
        if (jukeboxPositions.isEmpty()) scanAndRegisterMusicAndWindowSpots();
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : jukeboxPositions) if (getFloorForPosition(pos) == floor) result.add(pos);
        return result;
    }

    public List<BlockPos> getRecordCabinetsForFloor(int floor) {
        if (recordCabinetPositions.isEmpty()) scanAndRegisterMusicAndWindowSpots();
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : recordCabinetPositions) if (getFloorForPosition(pos) == floor) result.add(pos);
        return result;
    }

    /**
     * Proactively registers a structural feature when it is placed in the world.
     * This ensures the home is immediately "aware" of its contents without needing a scan.
     */
    public void registerFeatureFromBuilder(BlockPos pos, BlockState state) {
        if (pos == null || state == null) return;
        
        Block block = state.getBlock();

        // --- Bed Handling ---
        if (block instanceof BedBlock) {
            if (state.hasProperty(BedBlock.PART) && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                if (!bedPositions.contains(pos)) {
                    bedPositions.add(pos.immutable());
                    // Capacity grows with each bed up to the level limit.
                    capacityBeds = Math.min(bedPositions.size(), getCapacityForLevel(this.upgradeLevel));
                    LOGGER.debug("[HOME] Proactively registered bed at {}", pos);
                }
            }
            // Returns without setChanged, so bed and bathroom registrations here are not saved
            // until another change marks the entity.
            return;
        }

        // --- Bathroom Fixtures ---
        if (block instanceof ShowerBlock) {
            if (!containsFixture(showers, pos)) {
                showers.add(new BathroomFixture(pos.immutable(), "shower"));
                LOGGER.debug("[HOME] Proactively registered shower at {}", pos);
            }
            return;
        }

        if (block instanceof ToiletBlock) {
            if (!containsFixture(toilets, pos)) {
                toilets.add(new BathroomFixture(pos.immutable(), "toilet"));
                LOGGER.debug("[HOME] Proactively registered toilet at {}", pos);
            }
            return;
        }

        if (block instanceof SinkBlock) {
            if (!containsFixture(sinks, pos)) {
                sinks.add(new BathroomFixture(pos.immutable(), "sink"));
                LOGGER.debug("[HOME] Proactively registered sink at {}", pos);
            }
            return;
        }

        // --- Fridges ---
        if (block instanceof FridgeBlock) {
            if (state.getValue(FridgeBlock.HALF) == DoubleBlockHalf.LOWER) {
                if (!fridgePositions.contains(pos)) {
                    fridgePositions.add(pos.immutable());
                    LOGGER.debug("[HOME] Proactively registered fridge at {} on floor {}", pos, getFloorForPosition(pos));
                }
            }
            return;
        }

        // --- Dining Fixtures (Chairs/Tables) ---
        if (block instanceof ChairBlock) {
            needsDiningScan = true;
            // Keeps a longer pending countdown; never shortens it.
            deferredScanTicks = Math.max(deferredScanTicks, 20);
            LOGGER.debug("[HOME] Chair detected at {}, scheduling localized dining scan", pos);
        }

        // --- Music Fixtures ---
        if (block instanceof JukeboxBlock) {
            if (!jukeboxPositions.contains(pos)) {
                jukeboxPositions.add(pos.immutable());
                LOGGER.debug("[HOME] Proactively registered jukebox at {} on floor {}", pos, getFloorForPosition(pos));
            }
        } else if (block instanceof RecordCabinetBlock) {
            if (!recordCabinetPositions.contains(pos)) {
                recordCabinetPositions.add(pos.immutable());
            }
        }

        setChanged();
    }

    private boolean containsFixture(List<BathroomFixture> list, BlockPos pos) {
        for (BathroomFixture f : list) {
            if (f.pos.equals(pos)) return true;
        }
        return false;
    }

    /**
     * Counts down the deferred scan timer; when it reaches zero, runs one pending scan phase
     * and schedules the next phase for the following tick.
     */
    public void processDeferredScan() {
        if (deferredScanTicks < 0) return;

        // Countdown: the phase runs on the call that brings the value to 0.
        deferredScanTicks--;

        if (deferredScanTicks == 0) {
            // No scan on the client; the schedule is cancelled.
            if (level == null || level.isClientSide()) { 
                deferredScanTicks = -1; 
                return; 
            }
            
            // Granular scan phases spread across ticks
            if (needsBedRescan) {
                scanAndRegisterBeds();
                needsBedRescan = false;
                
                // After re-scanning beds, perform migration if data exists
                if (pendingMigrationData != null) {
                    // Migration must follow the bed scan so new beds are known.
                    migrateResidentsToNewRooms(oldLevelForMigration, upgradeLevel, pendingMigrationData);
                    pendingMigrationData = null;
                }
                // Setting 1 makes the next call decrement to 0 and run the next phase.
                deferredScanTicks = 1; 
                setChanged();
                return;
            }
            if (needsDiningScan) {
                scanAndRegisterDiningSpots();
                needsDiningScan = false;
                deferredScanTicks = 1;
                setChanged();
                return;
            }
            if (needsBathroomScan) {
                scanAndRegisterBathroomFixtures();
                needsBathroomScan = false;
                deferredScanTicks = 1;
                setChanged();
                return;
            }
            if (needsFridgeScan) {
                scanAndRegisterFridges();
                needsFridgeScan = false;
                
                // Clear fridge references of residents as fridges may have moved
                if (level instanceof ServerLevel sl) {
                    for (UUID uuid : occupants) {
                        Entity entity = sl.getEntity(uuid);
                        if (entity instanceof BaseWorkerEntity worker) {
                            // Fridges are cleared so residents look them up again against the new
                            // list.
                            worker.setFridge(null);
                        }
                    }
                }
                
                deferredScanTicks = 1;
                setChanged();
                return;
            }
            if (needsMusicScan) {
                scanAndRegisterMusicAndWindowSpots();
                needsMusicScan = false;
                
                // Runs after the cabinet scan so newly registered cabinets are filled.
                VillagersHomeBlueprint.populateRecordCabinets(level, worldPosition, 15);
                deferredScanTicks = 1;
                setChanged();
                return;
            }
            
            // Done!
            deferredScanTicks = -1;
            markHomeLayoutDirty();
            setChanged();
            LOGGER.info("🏠 MULTI-TICK DEFERRED UPDATE COMPLETE for home at {}. Level: {}, Beds: {}",
                worldPosition, upgradeLevel, capacityBeds);
        }
    }
    
    /**
     * Disabled: bed positions are kept once assigned; this only clears the pending order.
     */
    @Deprecated
    private void processDeferredBedReassignment() {
        LOGGER.warn("🛏️ processDeferredBedReassignment() called but bed positions are PERMANENT - ignoring");
        // The pending order is discarded without reassigning any beds.
        pendingBedReassignmentOrder = null; // Clear the call without executing
    }

    public List<BlockPos> getRegisteredFridges() {
        // Live list, not a copy.
        return fridgePositions;
    }

    public BlockPos findNearestRegisteredFridge(BlockPos from) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        // Uses findFridgesInStructure, which validates loaded fridges and drops stale ones
        for (BlockPos pos : findFridgesInStructure()) {
            double dist = from.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = pos;
            }
        }
        return nearest;
    }

    // Dining spot methods
    public DiningSpot findFreeDiningSpot() {
        for (DiningSpot spot : diningSpots) {
            if (!spot.isOccupied()) return spot;
        }
        return null;
    }
    
    public DiningSpot occupyDiningSpot(UUID citizenUUID) {
        DiningSpot spot = findFreeDiningSpot();
        // Single-threaded check then claim; occupy fails only if the spot was taken in between.
        if (spot != null && spot.occupy(citizenUUID)) {
            return spot;
        }
        return null;
    }
    
    public void vacateDiningSpot(UUID citizenUUID) {
        for (DiningSpot spot : diningSpots) {
            if (citizenUUID.equals(spot.occupantUUID)) {
                spot.vacate();
                LOGGER.debug("Citizen {} vacated dining spot at chair {}", citizenUUID, spot.chairPos);
                return;
            }
        }
    }
    
    /**
     * Gets the dining spot occupied by a specific citizen, if any.
     */
    public DiningSpot getOccupiedDiningSpot(UUID citizenUUID) {
        for (DiningSpot spot : diningSpots) {
            if (citizenUUID.equals(spot.occupantUUID)) {
                return spot;
            }
        }
        return null;
    }
    
    public int getFreeDiningSpotsCount() {
        int count = 0;
        for (DiningSpot spot : diningSpots) {
            if (!spot.isOccupied()) count++;
        }
        return count;
    }
    
    public List<DiningSpot> getDiningSpots() {
        return diningSpots;
    }
    
    /**
     * Finds a free waiting spot in the living room that isn't in the excluded list.
     */
    public BlockPos findFreeWaitingSpot(Set<BlockPos> excludePositions) {
        for (BlockPos spot : livingRoomWaitingSpots) {
            if (!excludePositions.contains(spot)) return spot;
        }
        return null; // All waiting spots taken
    }
    
    /**
     * Gets all living room waiting spots.
     */
    public List<BlockPos> getLivingRoomWaitingSpots() {
        return livingRoomWaitingSpots;
    }
    
    /**
     * Gets the floor level for a given position relative to this home.
     * @return 0 for ground floor (Y < 5), 1 for second floor (Y >= 5)
     */
    public int getFloorForPosition(BlockPos pos) {
        if (pos == null) return 0;
        
        BlockPos anchor = getStructureAnchor();
        if (anchor == null) return 0;
        
        int relativeY = pos.getY() - anchor.getY();
        // First floor objects are 1-4, objects on cabinet layer are 5+
        return relativeY >= 5 ? 1 : 0;
    }
    
    // ==================== STOCKWERK UNTERSTÜTZUNG ====================
    
    /**
     * Returns all showers on a specific floor.
     * Triggers a rescan if no showers are registered.
     */
    public List<BathroomFixture> getShowersForFloor(int floor) {
        if (showers.isEmpty()) {
            LOGGER.info("No showers registered for home at {}, triggering rescan", worldPosition);
            scanAndRegisterBathroomFixtures();
        }
        
        List<BathroomFixture> result = new ArrayList<>();
        for (BathroomFixture b : showers) {
            if (getFloorForPosition(b.pos) == floor) {
                result.add(b);
            }
        }
        return result;
    }
    
    /**
     * Returns all toilets on a specific floor.
     */
    public List<BathroomFixture> getToiletsForFloor(int floor) {
        if (toilets.isEmpty()) {
            LOGGER.info("No toilets registered, rescanning for home at {}", worldPosition);
            scanAndRegisterBathroomFixtures();
        }
        
        List<BathroomFixture> result = new ArrayList<>();
        for (BathroomFixture b : toilets) {
            if (getFloorForPosition(b.pos) == floor) {
                result.add(b);
            }
        }
        return result;
    }
    
    /**
     * Returns all sinks on a specific floor.
     */
    public List<BathroomFixture> getSinksForFloor(int floor) {
        if (sinks.isEmpty()) {
            LOGGER.info("No sinks registered, rescanning for home at {}", worldPosition);
            scanAndRegisterBathroomFixtures();
        }
        
        List<BathroomFixture> result = new ArrayList<>();
        for (BathroomFixture b : sinks) {
            if (getFloorForPosition(b.pos) == floor) {
                result.add(b);
            }
        }
        return result;
    }
    
    /**
     * Returns all waiting spots on a specific floor.
     */
    public List<BlockPos> getLivingRoomWaitingSpotsForFloor(int floor) {
        if (livingRoomWaitingSpots.isEmpty()) {
            LOGGER.info("No waiting spots registered, rescanning for home at {}", worldPosition);
            scanAndRegisterDiningSpots();
        }
        
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : livingRoomWaitingSpots) {
            if (getFloorForPosition(pos) == floor) {
                result.add(pos);
            }
        }
        return result;
    }
    
    /**
     * Returns all dining spots on a specific floor.
     */
    public List<DiningSpot> getDiningSpotsForFloor(int floor) {
        if (diningSpots.isEmpty()) {
            LOGGER.info("No dining spots registered, rescanning for home at {}", worldPosition);
            scanAndRegisterDiningSpots();
        }
        
        List<DiningSpot> result = new ArrayList<>();
        for (DiningSpot spot : diningSpots) {
            if (getFloorForPosition(spot.chairPos) == floor) {
                result.add(spot);
            }
        }
        return result;
    }
    
    /**
     * Occupies a free dining spot, preferring the given floor.
     */
    public DiningSpot occupyDiningSpotOnFloor(UUID citizenUUID, int floor) {
        // First try to find a spot on the requested floor
        for (DiningSpot spot : diningSpots) {
            // Spots on the requested floor are tried first; any free spot elsewhere is used after.
            if (getFloorForPosition(spot.chairPos) == floor && !spot.isOccupied()) {
                if (spot.occupy(citizenUUID)) {
                    return spot;
                }
            }
        }
        // Fallback to any free spot
        return occupyDiningSpot(citizenUUID);
    }
    
    // ===== Rental System =====
    
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; setChanged(); }
    
    /**
     * Attempts to rent a bed to a player.
     */
    public boolean rentBed(UUID playerUUID) {
        // Refresh beds and anchors first
        scanBedsAndAnchors();
        
        if (getFreeBedCount() <= 0) {
            return false;
        }
        
        // A new random bed ID per rental; it is not tied to a bed position.
        UUID bedUUID = UUID.randomUUID();
        rentedBeds.put(bedUUID, playerUUID);
        // The placeholder makes a rented bed count against capacity; it fails silently when full.
        freeOneBed(); // Add a placeholder to occupants list so capacity logic catches it
        setChanged();
        return true;
    }
    
    public int getRentedBedCount() {
        return rentedBeds.size();
    }
    
    public Map<UUID, UUID> getRentedBeds() {
        return new HashMap<>(rentedBeds);
    }
    
    /**
     * Processes daily rent payments from rented beds, at most once per in-game day.
     */
    public void processDailyRentPayments() {
        if (level == null || level.isClientSide || ownerUUID == null) return;
        long currentDay = level.getDayTime() / 24000L;
        // Stored day must be earlier; day numbers come from getDayTime / 24000.
        if (currentDay <= lastRentPaymentDay) return; // Already paid today
        
        // Marked paid before collecting, so failed payments are not retried the same day.
        lastRentPaymentDay = currentDay;
        int rentedBedCount = rentedBeds.size();
        if (rentedBedCount == 0) return;
        
        // Total is computed but not used.
        long totalRent = (long) rentedBedCount * RENT_PER_BED_PER_DAY;
        
        for (Map.Entry<UUID, UUID> entry : rentedBeds.entrySet()) {
            UUID renterUUID = entry.getValue();
            long rentAmount = RENT_PER_BED_PER_DAY;
            if (collectDailyBedRent(renterUUID, ownerUUID, rentAmount, currentDay)) {
                LOGGER.info("Rent collected: {} V from {} to owner {}", rentAmount, renterUUID, ownerUUID);
            } else {
                LOGGER.warn("Rent collection failed: Player {} lacks {} V", renterUUID, rentAmount);
            }
        }
        setChanged();
    }

    private boolean collectDailyBedRent(UUID renterUUID, UUID ownerUUID, long amount, long currentDay) {
        if (OnlineModeManager.isOnlineEconomyEnabled()) {
            // The ID holds home, day and renter, so each renter pays one lease per home per day.
            String leaseId = "home_bed:" + getBlockPos().asLong() + ":" + currentDay + ":" + renterUUID;
            return ScheduledEconomyFlowsV33.leasePayment(renterUUID, ownerUUID, amount, leaseId);
        }

        // Owner is credited only when the renter's removal succeeds.
        if (OnlineSafeCurrencyV39.removeBalance(renterUUID, amount, "HOME_BED_RENT_DAILY")) {
            OnlineSafeCurrencyV39.addBalance(ownerUUID, amount, "HOME_BED_RENT_DAILY");
            return true;
        }
        return false;
    }

    // ===== GUI Implementation (MenuProvider) =====
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.villagers_home");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        // Runs the dead-entity cleanup each time a player opens the menu.
        validateAndCleanupDeadEntities(); // Clean up dead/missing residents when the GUI opens
        return new VillagersHomeMenu(id, inv, getBlockPos());
    }
}
