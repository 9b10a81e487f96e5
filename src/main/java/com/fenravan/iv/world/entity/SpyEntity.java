package com.fenravan.iv.world.entity;

import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.SpySystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.registry.SpyRegistry;
import com.fenravan.iv.registry.WorkerRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spy entity that can infiltrate enemy cities and gather intelligence.
 * Features:
 * - Can phase through doors (canPassDoors = true)
 * - Temporary invisibility system
 * - Intelligence gathering (chests, soldiers, buildings)
 */
public class SpyEntity extends PathfinderMob {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpyEntity.class);

    // Synced data accessors
    private static final EntityDataAccessor<String> SPY_NAME =
        SynchedEntityData.defineId(SpyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> ON_MISSION =
        SynchedEntityData.defineId(SpyEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
        SynchedEntityData.defineId(SpyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> STEALTH_ACTIVE =
        SynchedEntityData.defineId(SpyEntity.class, EntityDataSerializers.BOOLEAN);

    // Mission state
    private UUID missionId;
    private UUID homeCityId;
    private UUID targetCityId;
    private UUID ownerPlayerId;
    private BlockPos homePos;
    private BlockPos targetCityCenter;

    private MissionPhase currentPhase = MissionPhase.IDLE;

    // Spy Registry tracking
    private boolean registeredInRegistry = false;
    private ChunkPos lastRegisteredChunk = null;

    // Exploration tracking
    private final Set<BlockPos> exploredChunks = new HashSet<>();
    private AABB targetCityBounds;
    private int explorationProgress = 0; // 0-100%
    private int requiredExploration = 100; // 100% = complete

    // Intelligence gathering
    private final Map<BlockPos, java.util.List<String>> discoveredChests = new HashMap<>();
    private final Map<BlockPos, String> discoveredSoldiers = new HashMap<>();
    private final Map<BlockPos, String> discoveredBuildings = new HashMap<>();
    private final Set<BlockPos> scannedPositions = new HashSet<>();
    private int scanCooldown = 0;
    private static final int SCAN_RADIUS = 16; // Blocks
    private static final int SCAN_INTERVAL = 40; // Ticks (2 seconds)

    // Stealth system - controlled by spy entity, not player/creeper AI
    private int invisibilityDuration = 0; // Ticks remaining
    private int visibilityDuration = 0; // Ticks remaining when visible
    private int stealthCooldown = 0; // Cooldown after being spotted
    private static final int INVISIBILITY_TIME = 600; // 30 seconds in ticks
    private static final int VISIBILITY_TIME = 60; // 3 seconds (very quick)
    private static final int STEALTH_COOLDOWN = 100; // 5 seconds cooldown
    private static final double DETECTION_RANGE = 6.0; // Blocks - very close detection

    // Dynamic city detection
    private boolean dynamicCityDetection = false;

    // Map collection - records terrain/resources when passing through chunks
    private final Map<Long, Integer> collectedMapData = new HashMap<>(); // chunk hash -> resource color
    private int mapCollectCooldown = 0;
    private static final int MAP_COLLECT_INTERVAL = 40; // every 2 seconds
    // Longer interval while traveling and returning
    private static final int MAP_COLLECT_INTERVAL_TRAVEL = 60; // 3 seconds while traveling

    public enum MissionPhase {
        IDLE,           // At home, waiting
        TRAVELING,      // Moving to target city
        EXPLORING,      // Inside enemy city, scanning
        RETURNING,      // Returning home
        COMPLETED,      // Mission complete, ready for despawn
        FAILED          // Death or capture
    }

    public SpyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // NOTE: Entity is NOT registered in SpyRegistry here!
        // Registration happens in tick() on the server.
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPY_NAME, "");
        builder.define(ON_MISSION, false);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(STEALTH_ACTIVE, false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 16.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.ARMOR, 2.0D); // Light armor
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation navigation = new GroundPathNavigation(this, level);
        navigation.setCanOpenDoors(true);
        navigation.setCanPassDoors(true); // Spies can phase through doors
        navigation.setCanFloat(true);
        navigation.setMaxVisitedNodesMultiplier(4.0F);
        return navigation;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this)); // Swimming
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));

        // No combat goals - spies avoid combat
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    @Override
    public boolean requiresCustomPersistence() {
        // Spies shouldn't auto-despawn
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawn due to distance
        return false;
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide) {
            return;
        }

        // Register in registry on the first server tick, not during construction
        if (!registeredInRegistry) {
            SpyRegistry.getInstance().register(this);
            registeredInRegistry = true;
            lastRegisteredChunk = new ChunkPos(blockPosition());
        } else {
            // Periodically update chunk position in registry (every second)
            if (this.tickCount % 20 == 0) {
                ChunkPos currentChunk = new ChunkPos(blockPosition());
                if (lastRegisteredChunk != null && !lastRegisteredChunk.equals(currentChunk)) {
                    SpyRegistry.getInstance().updateChunkPosition(this, lastRegisteredChunk, currentChunk);
                    lastRegisteredChunk = currentChunk;
                }
            }
        }

        // DEBUG: Log on first tick and every 200 ticks (~10s)
        if (this.tickCount == 1 || this.tickCount % 200 == 0) {
            LOGGER.warn("[SPY-DEBUG] Entity tick #{} — phase={}, target={}, home={}, pos=[{},{},{}]",
                this.tickCount, currentPhase, targetCityCenter, homePos,
                (int)this.getX(), (int)this.getY(), (int)this.getZ());
        }

        // Self-cleanup: despawn completed spies after brief delay
        if (completedDespawnTimer > 0) {
            completedDespawnTimer--;
            if (completedDespawnTimer <= 0) {
                LOGGER.warn("[SPY-DEBUG] Spy '{}' despawning after completed mission", getSpyName());
                this.discard();
                return; // Stop processing dead entity
            }
        }

        // Update mission phase behavior
        switch (currentPhase) {
            case TRAVELING:
                handleTraveling();
                break;
            case EXPLORING:
                handleExploring();
                break;
            case RETURNING:
                handleReturning();
                break;
            default:
                break;
        }

        // INVISIBILITY during traveling and exploring
        if ((currentPhase == MissionPhase.TRAVELING || currentPhase == MissionPhase.EXPLORING) &&
            this.tickCount > 200 && !this.isStealthActive()) {
            this.getEntityData().set(STEALTH_ACTIVE, true);
        }

        // Enemy detection while visible
        if (this.isVisible() && currentPhase != MissionPhase.IDLE) {
            // Check every second
            if (this.tickCount % 20 == 0) {
                checkForEnemyDetection();
            }
        }

        // Update spy position in SpySystem every second
        if ((currentPhase == MissionPhase.TRAVELING || currentPhase == MissionPhase.EXPLORING || currentPhase == MissionPhase.RETURNING)
            && this.tickCount % 20 == 0) {

            if (this.level() instanceof ServerLevel serverLevel && homeCityId != null) {
                SpySystem.updateSpyPosition(this.getUUID(), homeCityId, getX(), getZ(), currentPhase.ordinal());
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Unregister from Spy Registry when removed
        if (!this.level().isClientSide && registeredInRegistry) {
            SpyRegistry.getInstance().unregister(this);
            registeredInRegistry = false;
        }

        // Call super to actually remove the entity
        super.remove(reason);
    }

    /**
     * Starts a mission to the target city.
     */
    public void startMission(UUID missionId, UUID homeCityId, UUID targetCityId,
                            UUID ownerPlayerId, BlockPos homePos, BlockPos targetPos, AABB cityBounds) {
        this.missionId = missionId;
        this.homeCityId = homeCityId;
        this.targetCityId = targetCityId;
        this.ownerPlayerId = ownerPlayerId;
        this.entityData.set(OWNER_UUID, Optional.ofNullable(ownerPlayerId));
        this.homePos = homePos;
        this.targetCityCenter = targetPos;
        this.targetCityBounds = cityBounds;
        this.currentPhase = MissionPhase.TRAVELING;
        this.exploredChunks.clear();
        this.explorationProgress = 0;
        this.collectedMapData.clear();
        this.mapCollectCooldown = 0;

        // Mark as on mission
        this.entityData.set(ON_MISSION, true);

        // DEBUG: Log mission start
        LOGGER.warn("[SPY-DEBUG] Spy {} startMission() called — target={}, city={}, homePos={}, phase={}",
            getSpyName(), targetPos, targetCityId, homePos, currentPhase);
    }

    /**
     * Gets the owner player UUID.
     */
    public UUID getOwnerPlayerId() {
        return ownerPlayerId;
    }

    /**
     * Gets the synced owner UUID (available on client).
     */
    public UUID getSyncedOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    /**
     * Gets if the spy is currently stealthed.
     */
    public boolean isStealthActive() {
        return this.entityData.get(STEALTH_ACTIVE);
    }

    /**
     * Recalls spy back to home.
     */
    public void recallToHome() {
        if (currentPhase == MissionPhase.TRAVELING || currentPhase == MissionPhase.EXPLORING) {
            this.currentPhase = MissionPhase.RETURNING;
            LOGGER.info("Spy {} recalled, returning home to {}", getSpyName(), homePos);
        }
    }

    // --- STUCK DETECTION FIELDS ---
    private BlockPos lastTravelPos = null;
    private int stuckTicks = 0;
    private static final int STUCK_THRESHOLD = 100; // 5 seconds
    private static final double WAYPOINT_DISTANCE = 32.0; // Distance per dynamic waypoint

    private void handleTraveling() {
        if (targetCityCenter == null) {
            LOGGER.warn("[SPY-DEBUG] handleTraveling(): targetCityCenter is NULL — failing mission");
            failMission("No target city");
            return;
        }

        // DEBUG: Periodic movement diagnostics (every 5s)
        if (this.tickCount % 100 == 0) {
            double dist = Math.sqrt(Math.pow(targetCityCenter.getX() - this.getX(), 2)
                + Math.pow(targetCityCenter.getZ() - this.getZ(), 2));
            LOGGER.warn("[SPY-DEBUG] Spy '{}' traveling — pos=[{}, {}, {}], target={}, dist={}, navDone={}",
                getSpyName(), (int)this.getX(), (int)this.getY(), (int)this.getZ(),
                targetCityCenter, (int)dist, this.getNavigation().isDone());
        }

        // COLLECT MAP DATA while traveling (use longer interval during travel)
        if (mapCollectCooldown <= 0) {
            collectMapData();
            mapCollectCooldown = MAP_COLLECT_INTERVAL_TRAVEL; // Use 3s interval during travel
        } else {
            mapCollectCooldown--;
        }

        // --- ARRIVAL CHECK (always runs first) ---
        // Check horizontal distance (X/Z only)
        double arrivalDx = targetCityCenter.getX() - this.getX();
        double arrivalDz = targetCityCenter.getZ() - this.getZ();
        double arrivalDist2D = Math.sqrt(arrivalDx * arrivalDx + arrivalDz * arrivalDz);
        // Arrival uses horizontal distance only, so a target buried underground or high on a hill
        // still counts once the spy is within 16 blocks in X/Z.
        if (arrivalDist2D < 16.0) {
            // Spy arrived at target - begin exploration
            if (dynamicCityDetection && this.level() instanceof ServerLevel serverLevel) {
                detectCityAtTarget(serverLevel);
            }

            this.currentPhase = MissionPhase.EXPLORING;
            LOGGER.info("Spy {} arrived at target (city: {}), beginning exploration", getSpyName(), targetCityId);
            return;
        }

        // --- STUCK DETECTION ---
        if (lastTravelPos != null && this.blockPosition().closerThan(lastTravelPos, 2.0)) {
            stuckTicks++;
            // After more than STUCK_THRESHOLD (100) consecutive stuck ticks the spy jumps up to 16
            // blocks straight toward the target, landing on the surface heightmap.
            if (stuckTicks > STUCK_THRESHOLD) {
                // Spy is stuck — teleport toward target
                double dx = targetCityCenter.getX() - this.getX();
                double dz = targetCityCenter.getZ() - this.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Guards the division by dist; at zero distance there is no direction to step in,
                // and the counter is still reset below.
                if (dist > 0) {
                    // Clamping to dist keeps the jump from overshooting, for example 10 blocks
                    // away gives a 10-block step.
                    double step = Math.min(16.0, dist);
                    double nx = this.getX() + (dx / dist) * step;
                    double nz = this.getZ() + (dz / dist) * step;
                    // The surface height at the new column is used so the teleport never puts the
                    // spy inside terrain; leaves are ignored so it can land under tree canopies.
                    int ny = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)nx, (int)nz);
                    this.teleportTo(nx, ny, nz);
                    LOGGER.debug("Spy {} stuck, teleporting to [{}, {}, {}]", getSpyName(), (int)nx, ny, (int)nz);
                }
                stuckTicks = 0;
                lastTravelPos = this.blockPosition();
                // Returning here skips waypoint selection for this tick, letting navigation replan
                // from the new spot next tick.
                return;
            }
        } else {
            stuckTicks = 0;
            lastTravelPos = this.blockPosition();
        }

        // --- DYNAMIC WAYPOINTS ---
        // If navigation is idle, set next waypoint toward target (max WAYPOINT_DISTANCE per step)
        if (this.getNavigation().isDone()) {
            // The +0.5 aims at the block centre; example: target X 100 gives 100.5.
            double dx = targetCityCenter.getX() + 0.5 - this.getX();
            double dz = targetCityCenter.getZ() + 0.5 - this.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            double wpX, wpZ;
            int wpY;
            // Long trips are split into 32-block hops because one long path request may fail or be
            // expensive; example: 100 blocks due east gives a waypoint 32 blocks east at surface
            // height.
            if (dist > WAYPOINT_DISTANCE) {
                wpX = this.getX() + (dx / dist) * WAYPOINT_DISTANCE;
                wpZ = this.getZ() + (dz / dist) * WAYPOINT_DISTANCE;
                wpY = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)wpX, (int)wpZ);
            } else {
                wpX = targetCityCenter.getX() + 0.5;
                wpZ = targetCityCenter.getZ() + 0.5;
                // The final hop uses the stored target Y rather than the heightmap.
                wpY = targetCityCenter.getY();
            }
            NavigationCommandRouter.moveToDynamic(this, wpX, wpY, wpZ, 1.0); // 1.0× speed
        }
    }

    /**
     * Sets the dynamic city detection flag.
     * @param enabled If true, detect the city at target upon arrival
     */
    public void setDynamicCityDetection(boolean enabled) {
        this.dynamicCityDetection = enabled;
    }

    /**
     * Detects which city is at the current position and updates target bounds.
     */
    private void detectCityAtTarget(ServerLevel serverLevel) {
        // Get the chunk at current position
        ChunkPos targetChunk = new ChunkPos(this.blockPosition());

        // Find city that owns this chunk
        UUID chunkOwner = com.fenravan.iv.economy.ChunkOwnership.getChunkOwner(targetChunk);
        if (chunkOwner != null) {
            // Find city for this owner
            var cityManager = com.fenravan.iv.city.CityDataManager.getInstance(serverLevel);
            var cities = cityManager.getCitiesByOwner(chunkOwner);

            // The first city of that owner with a town hall wins; an owner with several cities may
            // not get the one nearest the spy.
            for (var city : cities) {
                BlockPos townHall = city.getTownHallPos();
                if (townHall != null) {
                    // Update target city bounds with 80 block radius (160x160 area)
                    this.targetCityId = city.getCityId();
                    this.targetCityCenter = townHall;
                    // The box spans 80 blocks each way horizontally (160 x 160) and from 16 below
                    // to 48 above the town hall.
                    this.targetCityBounds = new AABB(
                        townHall.getX() - 80, townHall.getY() - 16, townHall.getZ() - 80,
                        townHall.getX() + 80, townHall.getY() + 48, townHall.getZ() + 80
                    );

                    // Require full exploration of the detected city
                    this.requiredExploration = 100;

                    LOGGER.info("Spy {} detected city '{}' at target! Expanding exploration to cover entire city",
                        getSpyName(), city.getCityName());
                    break;
                }
            }
        }

        // Reset flag
        this.dynamicCityDetection = false;
    }

    private void handleExploring() {
        if (targetCityBounds == null) {
            failMission("No city bounds");
            return;
        }

        // STEP 1: Chunk tracking (always)
        BlockPos currentChunk = new BlockPos(
            (this.blockPosition().getX() >> 4) << 4,
            0,
            (this.blockPosition().getZ() >> 4) << 4
        );

        // Each newly entered chunk key adds 10%, so ten distinct chunks finish exploration. Y is
        // fixed at 0 in the key, so changing height in the same column is not a new chunk.
        if (!exploredChunks.contains(currentChunk)) {
            exploredChunks.add(currentChunk);
            explorationProgress = Math.min(100, explorationProgress + 10); // Each chunk = 10%
            LOGGER.debug("Spy {} explored chunk at {}, progress: {}%", getSpyName(), currentChunk, explorationProgress);
        }

        // STEP 2: Intelligence gathering (ONLY if player is within 256 blocks)
        if (this.scanCooldown <= 0) {
            boolean playerNearby = false;
            for (Player p : this.level().players()) {
                // 65536 is 256 squared, so this compares squared distances without a square root.
                if (p.distanceToSqr(this) < 65536) { // 256*256
                    playerNearby = true;
                    break;
                }
            }

            // scanCooldown is always reset to SCAN_INTERVAL and only counts down to 0 here, so it
            // never drops below -200; scans happen only with a player within 256 blocks.
            if (playerNearby || this.scanCooldown < -200) {
                scanForIntelligence();
                collectMapData();
            }
            this.scanCooldown = SCAN_INTERVAL;
        } else {
            this.scanCooldown--;
        }

        // Check if exploration complete
        if (explorationProgress >= requiredExploration) {
            currentPhase = MissionPhase.RETURNING;
            LOGGER.info("Spy {} completed exploration with {} chests, {} soldiers, {} buildings discovered",
                getSpyName(), discoveredChests.size(), discoveredSoldiers.size(), discoveredBuildings.size());
            return;
        }

        // Continue exploration - move to a random point in the city
        BlockPos nextTarget = findUnexploredArea();
        // A new random destination is sent only when the previous path is done; otherwise the
        // random pick is discarded.
        if (nextTarget != null && this.getNavigation().isDone()) {
            NavigationCommandRouter.moveToExact(this, nextTarget, 0.8D);
        }
    }

    /**
     * Scans surrounding area for intelligence.
     */
    private void scanForIntelligence() {
        // The block scan is a 33 x 9 x 33 cube (about 9800 positions) on the first pass;
        // scannedPositions makes later passes skip what was already checked, but the set keeps
        // growing for the spy's life.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        BlockPos center = this.blockPosition();

        // 1. Block entities within SCAN_RADIUS horizontally and 4 blocks vertically,
        // each position only once
        int blockRadius = SCAN_RADIUS; // 16

        for (int x = -blockRadius; x <= blockRadius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -blockRadius; z <= blockRadius; z++) {
                    BlockPos checkPos = center.offset(x, y, z);

                    // Positions are marked scanned whether or not they hold a block entity, so a
                    // chest placed later at an already-scanned spot is never seen.
                    if (scannedPositions.contains(checkPos)) continue;
                    scannedPositions.add(checkPos);

                    net.minecraft.world.level.block.entity.BlockEntity blockEntity =
                        serverLevel.getBlockEntity(checkPos);

                    if (blockEntity != null) {
                        scanBlockEntity(checkPos, blockEntity);
                    }
                }
            }
        }

        // 2. Entities from the registries instead of level entity lookups

        double scanRadiusSq = 256.0; // 16*16 radius

        // Scan Soldiers from Registry
        var nearbySoldiers = SoldierRegistry.getInstance().getSoldiersInChunkRadius(serverLevel, new ChunkPos(center), 1) // 3x3 chunks
            .stream()
            .filter(s -> s.blockPosition().distSqr(center) <= scanRadiusSq)
            .toList();

        // Soldiers are keyed by their block position, so one soldier seen at two places is counted
        // twice and two soldiers on the same block count once.
        for (BaseSoldierEntity soldier : nearbySoldiers) {
            BlockPos soldierPos = soldier.blockPosition();
            if (!discoveredSoldiers.containsKey(soldierPos)) {
                // Example: a class named ArcherSoldierEntity is recorded as "ArcherSoldier".
                String type = soldier.getClass().getSimpleName().replace("Entity", "");
                discoveredSoldiers.put(soldierPos, type);
                LOGGER.debug("Spy {} discovered soldier: {} at {}", getSpyName(), type, soldierPos);
            }
        }

        // Citizens (Workers) from Registry; the result is not recorded
        WorkerRegistry.getInstance().getWorkersInChunkRadius(serverLevel, new ChunkPos(center), 1)
            .stream()
            .filter(w -> w instanceof CitizenEntity && w.blockPosition().distSqr(center) <= scanRadiusSq)
            .toList();
    }

    /**
     * Scans a block entity for intelligence.
     */
    private void scanBlockEntity(BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        // Scan chests
        if (blockEntity instanceof ChestBlockEntity chest) {
            java.util.List<String> contents = scanChestContents(chest);
            if (!contents.isEmpty()) {
                // Only non-empty chests are recorded; a chest rescanned later would overwrite the
                // entry for that position.
                discoveredChests.put(pos, contents);
                LOGGER.debug("Spy {} discovered chest at {} with {} item types",
                    getSpyName(), pos, contents.size());
            }
        }
        // Scan barrels/storage
        else if (blockEntity instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity barrel) {
            java.util.List<String> contents = scanBarrelContents(barrel);
            if (!contents.isEmpty()) {
                discoveredChests.put(pos, contents);
            }
        }

        // Scan buildings by type
        String buildingType = identifyBuildingType(blockEntity);
        if (buildingType != null) {
            discoveredBuildings.put(pos, buildingType);
            LOGGER.debug("Spy {} discovered building: {} at {}", getSpyName(), buildingType, pos);
        }
    }

    /**
     * Scans chest contents.
     */
    private java.util.List<String> scanChestContents(ChestBlockEntity chest) {
        java.util.List<String> contents = new java.util.ArrayList<>();

        for (int i = 0; i < chest.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = chest.getItem(i);
            if (!stack.isEmpty()) {
                // Example entry: "12x Oak Planks". Identical stacks in different slots produce
                // separate entries.
                String itemDesc = stack.getCount() + "x " + stack.getHoverName().getString();
                contents.add(itemDesc);
            }
        }

        return contents;
    }

    /**
     * Scans barrel contents.
     */
    private java.util.List<String> scanBarrelContents(net.minecraft.world.level.block.entity.BarrelBlockEntity barrel) {
        java.util.List<String> contents = new java.util.ArrayList<>();

        for (int i = 0; i < barrel.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = barrel.getItem(i);
            if (!stack.isEmpty()) {
                String itemDesc = stack.getCount() + "x " + stack.getHoverName().getString();
                contents.add(itemDesc);
            }
        }

        return contents;
    }

    /**
     * Identifies the type of building based on block entity.
     */
    private String identifyBuildingType(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        // Matching is by substring of the simple class name in fixed order; the first match wins,
        // so a name containing both "Farm" and "Warehouse" maps to "Farm".
        String className = blockEntity.getClass().getSimpleName();

        if (className.contains("TownHall")) return "TownHall";
        if (className.contains("VillagersHome")) return "Home";
        if (className.contains("Barrack")) return "Barracks";
        if (className.contains("Farm")) return "Farm";
        if (className.contains("Mine")) return "Mine";
        if (className.contains("Sawmill")) return "Sawmill";
        if (className.contains("Warehouse")) return "Warehouse";
        if (className.contains("Fridge")) return "Fridge";
        if (className.contains("SpyCenter")) return "SpyCenter";

        return null;
    }

    // --- RETURN STUCK DETECTION FIELDS ---
    private BlockPos lastReturnPos = null;
    private int returnStuckTicks = 0;

    private void handleReturning() {
        if (homePos == null) {
            failMission("No home position");
            return;
        }

        // COLLECT MAP DATA while returning (use longer interval for performance)
        if (mapCollectCooldown <= 0) {
            collectMapData();
            mapCollectCooldown = MAP_COLLECT_INTERVAL_TRAVEL; // Use 3s interval during travel
        } else {
            mapCollectCooldown--;
        }

        // --- ARRIVAL CHECK (always runs first) ---
        // Horizontal distance only (X/Z)
        double homeDx = homePos.getX() - this.getX();
        double homeDz = homePos.getZ() - this.getZ();
        double homeDist2D = Math.sqrt(homeDx * homeDx + homeDz * homeDz);
        // Home arrival uses an 8-block horizontal radius, tighter than the 16-block target radius.
        if (homeDist2D < 8.0) {
            completeMission();
            return;
        }

        // --- STUCK DETECTION ---
        if (lastReturnPos != null && this.blockPosition().closerThan(lastReturnPos, 2.0)) {
            returnStuckTicks++;
            // Same stuck rule as travel: over 100 ticks within 2 blocks triggers a jump of up to
            // 16 blocks toward home.
            if (returnStuckTicks > STUCK_THRESHOLD) {
                // Teleport toward home
                double dx = homePos.getX() - this.getX();
                double dz = homePos.getZ() - this.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > 0) {
                    double step = Math.min(16.0, dist);
                    double nx = this.getX() + (dx / dist) * step;
                    double nz = this.getZ() + (dz / dist) * step;
                    int ny = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)nx, (int)nz);
                    this.teleportTo(nx, ny, nz);
                    LOGGER.debug("Spy {} stuck returning, teleporting to [{}, {}, {}]", getSpyName(), (int)nx, ny, (int)nz);
                }
                returnStuckTicks = 0;
                lastReturnPos = this.blockPosition();
                return;
            }
        } else {
            returnStuckTicks = 0;
            lastReturnPos = this.blockPosition();
        }

        // --- DYNAMIC WAYPOINTS ---
        if (this.getNavigation().isDone()) {
            double dx = homePos.getX() + 0.5 - this.getX();
            double dz = homePos.getZ() + 0.5 - this.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            double wpX, wpZ;
            int wpY;
            if (dist > WAYPOINT_DISTANCE) {
                wpX = this.getX() + (dx / dist) * WAYPOINT_DISTANCE;
                wpZ = this.getZ() + (dz / dist) * WAYPOINT_DISTANCE;
                wpY = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)wpX, (int)wpZ);
            } else {
                wpX = homePos.getX() + 0.5;
                wpZ = homePos.getZ() + 0.5;
                wpY = homePos.getY();
            }
            NavigationCommandRouter.moveToDynamic(this, wpX, wpY, wpZ, 1.0);
        }
    }

    /**
     * Picks a random point within the target city bounds.
     */
    private BlockPos findUnexploredArea() {
        if (targetCityBounds == null) return null;

        // Pick a random point within city bounds at ground level
        int x = (int) (targetCityBounds.minX + random.nextDouble() * (targetCityBounds.maxX - targetCityBounds.minX));
        int z = (int) (targetCityBounds.minZ + random.nextDouble() * (targetCityBounds.maxZ - targetCityBounds.minZ));

        // Find ground level
        int y = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

        return new BlockPos(x, y, z);
    }

    /**
     * Handles stealth system - spy entity controls visibility, not player/creeper.
     */
    private void handleStealth() {
        // If on cooldown, don't activate stealth
        if (stealthCooldown > 0) {
            stealthCooldown--;
            return;
        }

        // Update invisibility timer
        if (invisibilityDuration > 0) {
            invisibilityDuration--;
            applyInvisibility();

            // Switch to visible when timer expires
            if (invisibilityDuration <= 0) {
                // Invisibility is followed by a VISIBILITY_TIME (60 tick) visible window, then a
                // new cycle with STEALTH_COOLDOWN added before counting resumes.
                visibilityDuration = VISIBILITY_TIME;
                removeInvisibility();
            }
        } else if (visibilityDuration > 0) {
            visibilityDuration--;
            // Just stay visible while counting down

            // Start new invisibility cycle
            if (visibilityDuration <= 0) {
                invisibilityDuration = INVISIBILITY_TIME;
                stealthCooldown = STEALTH_COOLDOWN; // Add cooldown for next time
            }
        } else {
            // Start invisibility if not already started
            invisibilityDuration = INVISIBILITY_TIME;
        }
    }

    private void applyInvisibility() {
        if (!this.hasEffect(MobEffects.INVISIBILITY)) {
            // A 100-tick effect re-applied only when missing; since the timer ticks every call,
            // this refreshes it roughly every 100 ticks while invisible. Particles and icon are
            // hidden by the false flags.
            this.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0, false, false));
        }
    }

    private void removeInvisibility() {
        this.removeEffect(MobEffects.INVISIBILITY);
    }

    /**
     * Checks if spy is currently visible (stealth inactive).
     */
    private boolean isVisible() {
        // Visibility depends only on the synced STEALTH_ACTIVE flag, not on the invisibility
        // potion effect.
        return !this.entityData.get(STEALTH_ACTIVE);
    }

    /**
     * Checks if spy can be detected by enemy soldiers and handles detection.
     */
    private void checkForEnemyDetection() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        // Squared range, 6 x 6 = 36, compared with distanceToSqr to avoid a square root.
        double detectionRangeSq = DETECTION_RANGE * DETECTION_RANGE;

        // Use SoldierRegistry for performance
        var nearbySoldiers = SoldierRegistry.getInstance()
            .getSoldiersInChunkRadius(serverLevel, new ChunkPos(this.blockPosition()), 1)
            .stream()
            .filter(s -> s.distanceToSqr(this) <= detectionRangeSq)
            .toList();

        for (BaseSoldierEntity soldier : nearbySoldiers) {
            // Check if this soldier is from an enemy city
            if (isEnemySoldier(soldier)) {
                // Detection only sets the soldier's target; the spy keeps its phase and is not
                // failed here.
                soldier.setTarget(this);
                LOGGER.info("Spy {} detected by enemy soldier!", getSpyName());
            }
        }
    }

    /**
     * Checks if a soldier entity is an enemy soldier (from a rival city).
     * A soldier is an enemy if:
     * 1. We are on a mission (EXPLORING phase - we're already in the target city)
     * 2. The soldier's owner owns the target city we're scanning
     */
    private boolean isEnemySoldier(BaseSoldierEntity soldier) {
        try {
            // Spy is only detectable while exploring the target city
            if (this.currentPhase != MissionPhase.EXPLORING) {
                return false; // Not exploring yet, so soldier can't detect us
            }

            // Get the soldier's owner information
            if (this.level() instanceof ServerLevel serverLevel) {
                UUID soldierOwner = soldier.ownerUUID;
                if (soldierOwner == null) {
                    LOGGER.debug("[Spy] Soldier {} has no owner", soldier.getUUID());
                    return false;
                }

                var cityManager = CityDataManager.getInstance(serverLevel);
                var citiesOwnedByEntity = cityManager.getCitiesByOwner(soldierOwner);

                // Check if any city owned by this soldier's owner is the spy's target
                for (var city : citiesOwnedByEntity) {
                    if (city.getCityId().equals(this.targetCityId)) {
                        LOGGER.info("[Spy] Detected enemy soldier {} from city {}", soldier.getUUID(), this.targetCityId);
                        return true; // Enemy soldier detected!
                    }
                }

                return false; // Soldier's city is not our target
            }

            LOGGER.debug("[Spy] Soldier detection: Not on server level");
            return false;
        } catch (Exception e) {
            LOGGER.warn("[Spy] Error checking if soldier is enemy: {}", e.getMessage());
            // Fail-safe: assume soldiers are enemies if we're exploring
            return this.currentPhase == MissionPhase.EXPLORING;
        }
    }

    /**
     * Completes the mission successfully.
     */
    private void completeMission() {
        this.currentPhase = MissionPhase.COMPLETED;
        this.entityData.set(ON_MISSION, false);

        LOGGER.info("Spy {} completed mission {} with intelligence: {} chests, {} soldiers, {} buildings, {} map chunks",
            getSpyName(), missionId,
            discoveredChests.size(),
            discoveredSoldiers.size(),
            discoveredBuildings.size(),
            collectedMapData.size());

        // Notify SpySystem with full intelligence
        if (this.level() instanceof ServerLevel serverLevel) {
            // SpySystem receives the live maps and sets, not copies.
            SpySystem.completeMissionWithIntelligence(
                serverLevel,
                missionId,
                homeCityId,
                targetCityId,
                exploredChunks,
                discoveredChests,
                discoveredSoldiers,
                discoveredBuildings
            );
            // Remove spy position from SpySystem
            SpySystem.removeSpyPosition(this.getUUID());
            // Place collected map data in the SpyCenter chest
            if (!collectedMapData.isEmpty()) {
                // Skipped when no map data was gathered, so no empty map item is created.
                placeSpyMapInChest(serverLevel);
            }
        }

        // Disable stealth
        this.getEntityData().set(STEALTH_ACTIVE, false);
        removeInvisibility();

        setInvisible(false);

        // Mark for despawn after brief delay
        completedDespawnTimer = 100; // 5 seconds
        LOGGER.warn("[SPY-DEBUG] Mission COMPLETE — spy '{}' will despawn in 5 seconds", getSpyName());
    }

    private int completedDespawnTimer = -1;

    /**
     * Creates a spy map item from collected data and places it in the SpyCenter chest.
     */
    private void placeSpyMapInChest(ServerLevel serverLevel) {
        // Look up target city name
        String targetCityName = "Unknown";
        try {
            var cityManager = com.fenravan.iv.city.CityDataManager.getInstance(serverLevel);
            if (targetCityId != null) {
                var city = cityManager.getCity(targetCityId);
                if (city != null) {
                    targetCityName = city.getCityName();
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[SPY] Could not resolve target city name: {}", e.getMessage());
        }

        net.minecraft.world.item.ItemStack mapItem =
                com.fenravan.iv.world.item.SpyMapItem.createFilledMap(collectedMapData, targetCityName);

        if (homePos == null) {
            LOGGER.warn("[SPY] homePos is null, cannot place map in chest. Dropping item.");
            this.spawnAtLocation(mapItem);
            return;
        }

        // Try to place in SpyCenter chests near home position
        BlockPos chest1Pos = homePos.offset(-4, 0, 5);
        BlockPos chest2Pos = homePos.offset(-4, 1, 5);

        if (tryInsertIntoChest(serverLevel, chest1Pos, mapItem)) {
            LOGGER.info("[SPY] Map-Item in SpyCenter-Truhe 1 abgelegt ({} Chunks)", collectedMapData.size());
            return;
        }
        // The same stack object is reused for the second chest only because the first insert did
        // not take it.
        if (tryInsertIntoChest(serverLevel, chest2Pos, mapItem)) {
            LOGGER.info("[SPY] Map-Item in SpyCenter-Truhe 2 abgelegt ({} Chunks)", collectedMapData.size());
            return;
        }

        // No chest available — drop as item entity near spy
        LOGGER.warn("[SPY] Keine freie Truhe gefunden, droppe Map-Item");
        this.spawnAtLocation(mapItem);
    }

    /**
     * Tries to insert an item into a chest at the given position.
     * Returns true if the item was successfully placed.
     */
    private boolean tryInsertIntoChest(ServerLevel level, BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            for (int i = 0; i < chest.getContainerSize(); i++) {
                // Only a fully empty slot is used; the map never merges with an existing stack,
                // and a chest with no empty slot is skipped.
                if (chest.getItem(i).isEmpty()) {
                    chest.setItem(i, stack);
                    chest.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects terrain/resource map data at the spy's current position.
     */
    private void collectMapData() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        com.fenravan.iv.diplomacy.SpyMapCollector.collectMapDataAround(
            serverLevel,
            this.blockPosition(),
            this.collectedMapData
        );
    }

    /**
     * Fails the mission.
     */
    private void failMission(String reason) {
        this.currentPhase = MissionPhase.FAILED;
        this.entityData.set(ON_MISSION, false);

        LOGGER.warn("[SPY-DEBUG] MISSION FAILED: Spy '{}' mission {} — reason: {}",
            getSpyName(), missionId, reason);

        if (this.level() instanceof ServerLevel serverLevel) {
            SpySystem.failMission(serverLevel, missionId, homeCityId, reason);
            // Remove spy position from SpySystem
            SpySystem.removeSpyPosition(this.getUUID());
        }

        // Remove stealth effects
        removeInvisibility();
    }

    @Override
    public void die(DamageSource source) {
        // Deaths while traveling, exploring or returning fail the mission.
        if (this.currentPhase == MissionPhase.EXPLORING || this.currentPhase == MissionPhase.TRAVELING
            || this.currentPhase == MissionPhase.RETURNING) {
            failMission("Spy killed by " + source.getMsgId());
        }
        super.die(source);
    }

    // Getters
    public String getSpyName() {
        String name = this.entityData.get(SPY_NAME);
        if (name == null || name.isEmpty()) {
            // The fallback name uses the runtime entity id and is stored in synced data, so later
            // calls return the same name until the entity is reloaded.
            name = "Agent-" + this.getId();
            setSpyName(name);
        }
        return name;
    }

    public void setSpyName(String name) {
        this.entityData.set(SPY_NAME, name);
    }

    public boolean isOnMission() {
        return this.entityData.get(ON_MISSION);
    }

    public MissionPhase getCurrentPhase() {
        return currentPhase;
    }

    public int getExplorationProgress() {
        return explorationProgress;
    }

    public UUID getMissionId() {
        return missionId;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("SpyName", getSpyName());
        // The city bounds are worked out again from the target centre on load, so a reloaded spy
        // can continue its mission; exploredChunks and the discovered maps are not written.
        tag.putString("CurrentPhase", currentPhase.name());
        tag.putInt("ExplorationProgress", explorationProgress);
        tag.putInt("InvisibilityDuration", invisibilityDuration);
        tag.putInt("VisibilityDuration", visibilityDuration);
        tag.putInt("StealthCooldown", stealthCooldown);
        tag.putBoolean("DynamicCityDetection", dynamicCityDetection);
        tag.putBoolean("StealthActive", this.entityData.get(STEALTH_ACTIVE));

        if (missionId != null) tag.putUUID("MissionId", missionId);
        if (homeCityId != null) tag.putUUID("HomeCityId", homeCityId);
        if (targetCityId != null) tag.putUUID("TargetCityId", targetCityId);
        if (ownerPlayerId != null) tag.putUUID("OwnerPlayerId", ownerPlayerId);
        if (homePos != null) tag.putLong("HomePos", homePos.asLong());
        if (targetCityCenter != null) tag.putLong("TargetCityCenter", targetCityCenter.asLong());

        // Serialize collected map data
        if (!collectedMapData.isEmpty()) {
            // Keys and colours go in two parallel arrays filled in the same iteration order, so
            // index i in each belongs to the same entry.
            int size = collectedMapData.size();
            long[] keys = new long[size];
            int[] colors = new int[size];
            int idx = 0;
            for (Map.Entry<Long, Integer> entry : collectedMapData.entrySet()) {
                keys[idx] = entry.getKey();
                colors[idx] = entry.getValue();
                idx++;
            }
            tag.putLongArray("MapDataKeys", keys);
            tag.putIntArray("MapDataColors", colors);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SpyName")) setSpyName(tag.getString("SpyName"));
        // valueOf throws on an unknown name, so a renamed or removed enum constant breaks loading.
        if (tag.contains("CurrentPhase")) currentPhase = MissionPhase.valueOf(tag.getString("CurrentPhase"));
        explorationProgress = tag.getInt("ExplorationProgress");
        invisibilityDuration = tag.getInt("InvisibilityDuration");
        visibilityDuration = tag.getInt("VisibilityDuration");
        stealthCooldown = tag.getInt("StealthCooldown");
        dynamicCityDetection = tag.getBoolean("DynamicCityDetection");
        if (tag.contains("StealthActive")) {
            this.entityData.set(STEALTH_ACTIVE, tag.getBoolean("StealthActive"));
        }
        if (tag.hasUUID("MissionId")) missionId = tag.getUUID("MissionId");
        if (tag.hasUUID("HomeCityId")) homeCityId = tag.getUUID("HomeCityId");
        if (tag.hasUUID("TargetCityId")) targetCityId = tag.getUUID("TargetCityId");
        if (tag.hasUUID("OwnerPlayerId")) {
            ownerPlayerId = tag.getUUID("OwnerPlayerId");
            this.entityData.set(OWNER_UUID, Optional.ofNullable(ownerPlayerId));
        }
        if (tag.contains("HomePos")) homePos = BlockPos.of(tag.getLong("HomePos"));
        if (tag.contains("TargetCityCenter")) targetCityCenter = BlockPos.of(tag.getLong("TargetCityCenter"));

        // Deserialize collected map data
        collectedMapData.clear();
        if (tag.contains("MapDataKeys") && tag.contains("MapDataColors")) {
            long[] keys = tag.getLongArray("MapDataKeys");
            int[] colors = tag.getIntArray("MapDataColors");
            // Using the shorter length keeps a mismatched pair of arrays from overflowing; extra
            // entries are ignored.
            int len = Math.min(keys.length, colors.length);
            for (int i = 0; i < len; i++) {
                collectedMapData.put(keys[i], colors[i]);
            }
        }

        // As at mission start: 80 blocks each way around a target city's town hall, 24 around a
        // plain target position, from 16 below to 48 above.
        if (targetCityCenter != null) {
            int r = targetCityId != null ? 80 : 24;
            targetCityBounds = new AABB(
                targetCityCenter.getX() - r, targetCityCenter.getY() - 16, targetCityCenter.getZ() - r,
                targetCityCenter.getX() + r, targetCityCenter.getY() + 48, targetCityCenter.getZ() + r);
        }

        // ON_MISSION is recomputed from the phase instead of being saved, so FAILED and
        // in-progress phases both load as on mission.
        this.entityData.set(ON_MISSION, currentPhase != MissionPhase.IDLE && currentPhase != MissionPhase.COMPLETED);
    }
}
