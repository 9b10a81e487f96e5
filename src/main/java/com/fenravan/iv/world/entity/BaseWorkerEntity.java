/*
 * Runs the shared server behaviour of every worker villager and syncs to clients the state needed
 * to draw it: needs, daily state, sleep in an assigned bed, sickness, navigation, inventory and
 * tool-swing poses. Each value lives in one of two places. Synched entity data is what clients
 * read for rendering. The entity's persistent-data tag holds the iv_ keys, mirrored by caches that
 * are filled on first read. tick() is the hub: on the server it registers the worker, refreshes
 * its LOD tier and may hibernate early, then runs time-skip recovery, needs decay, delayed state
 * changes, the evening go-home switch, sickness, sleep handling and the navigation pipeline in
 * that order. Goals added in registerGoals and the VillagerStateManager read and change the same
 * daily state, and the save/load pair carries name, inventory, needs, state, route cache and
 * payroll across reloads.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.needs.BreakfastGoal;
import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.citizen.needs.FoodBreakGoal;
import com.fenravan.iv.citizen.needs.MorningHygieneGoal;
import com.fenravan.iv.citizen.needs.ToiletBreakGoal;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.pathfinding.AlternativeWaypointFinder;
import com.fenravan.iv.pathfinding.CitizenGroundPathNavigation;
import com.fenravan.iv.pathfinding.HostileTargetCache;
import com.fenravan.iv.pathfinding.LadderClimbingSystem;
import com.fenravan.iv.pathfinding.NavigationContext;
import com.fenravan.iv.pathfinding.NavigationLOD;
import com.fenravan.iv.pathfinding.NavigationObstacleClearer;
import com.fenravan.iv.pathfinding.SmartNavigatingMob;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.VanillaCollisionActionHandler;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.pathfinding.terrain.BridgeCapableMob;
import com.fenravan.iv.performance.EntityHibernationSystem;
import com.fenravan.iv.performance.EntityTickThrottler;
import com.fenravan.iv.registry.HomeRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.util.EntityNameGenerator;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.entity.goal.FleeToHomeGoal;
import com.fenravan.iv.world.entity.goal.PrisonCellRoutineGoal;
import com.fenravan.iv.world.entity.goal.ReturnToWorkGoal;
import com.fenravan.iv.world.entity.goal.StealFromChestGoal;
import com.fenravan.iv.world.entity.goal.VisitPharmacyGoal;
import com.fenravan.iv.world.entity.goal.WorkReturnHomeGoal;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BASE WORKER ENTITY
 * 
 * Shared base class for the mod's worker villagers.
 * 
 * Systems integrated:
 * - Hunger/Thirst needs with critical health
 * - Work speed penalty
 * - Sitting/Consuming animations
 * - Home management
 * - Naming & UI
 * - State management (sick, fleeing, etc)
 * - Arm animation state for sync
 * - Performance optimizations (LOD, hibernation)
 * - Smart navigation system
 * - Entity collision resolution
 * - Ladder climbing system
 */
public abstract class BaseWorkerEntity extends PathfinderMob implements WorkToolAnimator, SmartNavigatingMob, BridgeCapableMob {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseWorkerEntity.class);
    
    // ====== SYNCED DATA ACCESSORS ======
    
    private static final EntityDataAccessor<String> WORKER_NAME =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.STRING);
    
    /**
     * Integer work state synced to clients through get/setWorkState. Nothing in this class
     * interprets its values; it is protected so subclasses can read and write the accessor
     * directly.
     */
    protected static final EntityDataAccessor<Integer> WORK_STATE =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);
    
    // Hunger & Thirst (0-100)
    private static final EntityDataAccessor<Float> DATA_HUNGER =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Thirst shares the 0–100 scale of hunger. The server copies the live CitizenNeeds value into
     * these accessors on throttled ticks, and getCitizenNeeds copies them back into the client's
     * local CitizenNeeds.
     */
    private static final EntityDataAccessor<Float> DATA_THIRST =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Unlike hunger and thirst, hygiene is written from CitizenNeeds.getHygienePercentage rather
     * than from the raw getter.
     */
    private static final EntityDataAccessor<Float> DATA_HYGIENE =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);
    
    // Sitting state
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    
    // Sleeping at Home
    private static final EntityDataAccessor<Boolean> DATA_SLEEPING_IV =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    
    // Lying Sick state - collapsed/fallen due to serious disease (severe/fatal)
    private static final EntityDataAccessor<Boolean> DATA_LYING_SICK =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    
    // Sleeping Bed Position (synced for client render offset)
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_BED_POS =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    
    // Consuming item (for animation + render)
    private static final EntityDataAccessor<ItemStack> DATA_CONSUMING_ITEM =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.ITEM_STACK);
    
    /**
     * Countdown for the consuming animation. tick() decrements it once per server tick and clears
     * the item when it reaches zero. isConsuming needs both a non-empty item and a positive count.
     */
    private static final EntityDataAccessor<Integer> DATA_CONSUMING_TICKS =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);
    
    /**
     * Written by rideTick at most once per RIDING_CART_CHECK_INTERVAL. tick() also forces it false
     * whenever the worker is not a passenger, because rideTick does not run then.
     */
    private static final EntityDataAccessor<Boolean> DATA_RIDING_CART =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    
    // ============================================================
    // ARM ANIMATION SYNC (for client-side pose visualization)
    // ============================================================
    
    /**
     * Arm animation states for network sync.
     * Used to control the arm pose on clients.
     */
    public enum ArmAnimationState {
        /**
         * Constants travel as ordinals in DATA_ARM_ANIMATION, so their order is part of the sync
         * format. getArmAnimation maps any out-of-range ordinal back to IDLE.
         */
        IDLE,
        REACHING_DOWN,
        HOLDING_FOOD,
        BRINGING_TO_MOUTH,
        REACHING_SIDE,
        HOLDING_GLASS,
        DRINKING,
        PUTTING_DOWN,
        SHOWERING,  // Dusche: Arm zur Brause strecken
        WASHING_HANDS  // Hände waschen: Arme vor dem Körper
    }
    
    // Arm animation state (synced to clients)
    private static final EntityDataAccessor<Integer> DATA_ARM_ANIMATION =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);
    
    // Arm animation progress (0.0 to 1.0)
    private static final EntityDataAccessor<Float> DATA_ARM_ANIMATION_PROGRESS =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);

    /**
     * True while a tool swing is playing. tick() clears it, together with the tool kind and the
     * precise-hit flag, when workToolAnimTicks counts down to zero.
     */
    private static final EntityDataAccessor<Boolean> DATA_WORKING_TOOL =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Exposed through the BridgeCapableMob getter and setter. Nothing else in this class reads or
     * writes it.
     */
    private static final EntityDataAccessor<Boolean> DATA_BRIDGE_CROSSBOW_CHARGING =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ordinal of WorkToolAnimator.ToolKind. It is reset to NONE whenever the working flag is
     * cleared, so a stale kind never outlives the swing.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_TOOL_KIND =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);

    /**
     * Counter bumped each time a swing pose must restart. A client can tell a new swing from a
     * continuing one by a change in this number even when every other tool field is unchanged.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_ANIMATION_SEQUENCE =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by triggerPreciseToolSwing, which also fills the three offset accessors below. A
     * normal work swing resets it to false.
     */
    private static final EntityDataAccessor<Boolean> DATA_PRECISE_WORK_HIT =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The hit offsets are relative to the worker's position at swing time and are clamped to ±8
     * blocks per axis before being stored.
     */
    private static final EntityDataAccessor<Float> DATA_WORK_HIT_DX =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_WORK_HIT_DY =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_WORK_HIT_DZ =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.FLOAT);
    
    // Glass in hand state
    private static final EntityDataAccessor<Boolean> DATA_GLASS_IN_HAND =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    
    // Item placed on table for render (food/glass)
    private static final EntityDataAccessor<ItemStack> DATA_TABLE_FOOD_ITEM =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.ITEM_STACK);
    
    // Drink color for glass rendering
    private static final EntityDataAccessor<Integer> DATA_TABLE_DRINK_COLOR =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);
    
    // Glass fill level (0 to 4)
    private static final EntityDataAccessor<Integer> DATA_TABLE_GLASS_FILL =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.INT);
    
    /**
     * Set to 10 by a normal swing and 18 by a precise swing, and saved in NBT. This class does not
     * count it down.
     */
    protected int workAnimTicks = 0;
    /**
     * Server-side countdown in ticks. Each swing sets it to WORK_TOOL_ANIM_TIMEOUT, and when it
     * reaches zero the synced tool flags are cleared.
     */
    protected int workToolAnimTicks = 0;
    private static final int WORK_TOOL_ANIM_TIMEOUT = 20;
    /**
     * Fixed at 27 slots by the constructor. Every change fires the listener that marks the
     * inventory count cache dirty.
     */
    protected SimpleContainer inventory;
    /**
     * Server-side sleep flag, always set together with DATA_SLEEPING_IV in setIsSleepingIV.
     * isSleeping() reads the synced copy instead, which is what the client sees.
     */
    protected boolean isSleepingIV = false;
    protected long sleepStartTick = 0L;
    private static final long MIN_SLEEP_DURATION = 100L;
    
    /** Time after morning start when waking up is still legitimate (end-of-night catch-up) */
    protected static final long EXTENDED_MORNING_END = 3000L;
    
    /**
     * Day-time boundary inside a 24000-tick day. Here night means 13000 ≤ t < 23000, and the
     * morning window is t ≥ 23000 or t ≤ EXTENDED_MORNING_END.
     */
    protected static final long DAWN_START = 23000L;
    /**
     * While this is set, getNeedsDecayMultiplier returns 3 instead of 1. tickFleeingAtNight clears
     * it once FLEE_AT_NIGHT_TIMEOUT ticks have passed since the last start call.
     */
    protected boolean fleeingAtNight = false;
    protected long fleeingAtNightStartTick = 0L;
    private static final long FLEE_AT_NIGHT_TIMEOUT = 400L;
    
    /**
     * Fallback need values, read only when citizenNeeds is null, and clamped to 0–100 by the
     * getters.
     */
    protected int needFood = 100;
    protected int needDrink = 100;
    protected int needHygiene = 100;
    
    /**
     * Guards the one-time WorkerRegistry registration in tick(). remove() checks it before
     * unregistering.
     */
    private boolean registeredInWorkerRegistry = false;
    private ChunkPos lastTrackedChunk = null;
    /**
     * Payroll flags saved and loaded with the entity. This class only stores them.
     */
    private boolean paidForToday = false;
    private long lastPayDay = -1L;
    /**
     * Refreshed every 40 ticks in tick(). Until the first refresh the distance is treated as
     * unlimited.
     */
    private double cachedDistSqToPlayer = Double.MAX_VALUE;
    /**
     * Starts at NEAR, so a freshly spawned or loaded worker gets full-rate ticking until the first
     * distance measurement.
     */
    private NavigationLOD.LODTier cachedLODTier = NavigationLOD.LODTier.NEAR;
    
    /**
     * Last values sent in WorkerSyncS2C, so a packet only goes out when one of them changes.
     * Durability -1 stands for an empty main hand.
     */
    private boolean lastSyncedPaused = false;
    private int lastSyncedWorkRadius = 0;
    private int lastSyncedDurability = -1;
    
    /**
     * Reference position for the legacy stuck check. It only moves when the worker has travelled
     * at least 0.2 blocks or after a reroute.
     */
    private Vec3 lastStuckCheckPos = null;
    private int stuckTicks = 0;
    private int pathRetryCount = 0;
    /**
     * Forty consecutive checks with less than 0.2 blocks of movement count as stuck. After
     * MAX_PATH_RETRIES reroutes the path is dropped.
     */
    private static final int STUCK_THRESHOLD = 40;
    private static final int MAX_PATH_RETRIES = 5;
    
    /**
     * Created lazily by getNavigationContext. The smart navigation manager is taken from it on
     * first use.
     */
    private NavigationContext navigationContext = null;
    private SmartNavigationManager smartNav = null;
    
    /**
     * Counts consecutive ticks with no-gravity set and no recognised reason. It is reset to 0 as
     * soon as a reason exists or gravity is back.
     */
    private int noGravityOrphanTicks = 0;
    private static final int NO_GRAVITY_SAFETY_THRESHOLD = 40;
    
    protected com.fenravan.iv.citizen.needs.CitizenNeeds citizenNeeds = null;
    protected VillagerStateManager stateManager = null;
    
    /**
     * References to the break goals, so that a day change can reset their daily attempt counters.
     * The reset is skipped while they are null.
     */
    private ToiletBreakGoal toiletBreakGoal = null;
    private FoodBreakGoal foodBreakGoal = null;
    
    /**
     * Target state waiting to be applied. tick() decrements pendingStateChangeTicks once per
     * server tick and applies the state when the count reaches zero, which staggers wake-ups
     * across workers.
     */
    protected VillagerStateManager.VillagerDailyState pendingStateChange = null;
    protected int pendingStateChangeTicks = 0;
    
    /**
     * Mount memory kept across a needs break; previousVehicleId uses -1 for none.
     */
    private boolean wasMountedBeforeNeeds = false;
    private int previousVehicleId = -1;
    /**
     * Tick of the last cart check in rideTick, used to run it at most once per
     * RIDING_CART_CHECK_INTERVAL ticks.
     */
    private int lastRidingCartCheckTick = 0;
    private static final int RIDING_CART_CHECK_INTERVAL = 20;
    
    /**
     * In-memory copy of the iv_assigned_bed tag. getAssignedBedPos falls back to the tag when this
     * is null.
     */
    private BlockPos assignedBedPos = null;
    /**
     * Counts only on every 10th tick inside trySleepTick's night branch. Passing
     * MAX_SLEEP_STUCK_TICKS (300) therefore takes about 3010 game ticks of failing to reach the
     * bed or home.
     */
    private int sleepNavigationStuckTicks = 0;
    private static final int MAX_SLEEP_STUCK_TICKS = 300;
    
    /**
     * Lazy mirrors of persistent-data keys. Null or -1 means not read yet. An absent home, anchor
     * or fridge stays null, so the tag is read again on every call.
     */
    private BlockPos cachedHome = null;
    private BlockPos cachedAnchor = null;
    private BlockPos cachedFridge = null;
    private int cachedWorkRadius = -1;
    private Boolean cachedPaused = null;
    /**
     * Per-entity cache for hostile lookups, queried with the current tickCount in
     * findNearestHostile.
     */
    private final HostileTargetCache hostileTargetCache = new HostileTargetCache();
    
    /**
     * Protected so subclasses can use it directly; in this class only isHandsUp and setHandsUp
     * touch it.
     */
    protected static final EntityDataAccessor<Boolean> DATA_HANDS_UP =
        SynchedEntityData.defineId(BaseWorkerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Subclasses must pass an entity type and level. Needs, state manager and inventory are
     * created here, before any tick runs.
     */
    protected BaseWorkerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // 27 slots; the serializer and insertIntoInventory both rely on getContainerSize rather
        // than this literal.
        this.inventory = new SimpleContainer(27);
        
        this.citizenNeeds = new com.fenravan.iv.citizen.needs.CitizenNeeds();
        this.stateManager = new VillagerStateManager(this);
        
        // Any container change marks the cached item counts stale. They are then rebuilt on the
        // next cached-count query instead of on every change.
        this.inventory.addListener(container -> markInventoryDirty());
    }

    // ====== STATE MANAGER & MOUNT STATE ======

    public VillagerStateManager getStateManager() {
        // Created on demand so callers never get null, even if the field was cleared.
        if (stateManager == null) {
            stateManager = new VillagerStateManager(this);
        }
        return stateManager;
    }

    /**
     * Captures whether the worker rides something before a needs break, and that vehicle's entity
     * id, so the caller can remount it afterwards.
     */
    public void rememberMountState() {
        this.wasMountedBeforeNeeds = this.isPassenger();
        if (this.wasMountedBeforeNeeds && this.getVehicle() != null) {
            this.previousVehicleId = this.getVehicle().getId();
        } else {
            this.previousVehicleId = -1;
        }
    }

    /**
     * Remount is only suggested when the worker was mounted and a vehicle id was captured.
     * clearMountState resets both.
     */
    public boolean shouldRemountAfterNeeds() {
        return this.wasMountedBeforeNeeds && this.previousVehicleId != -1;
    }

    public int getPreviousVehicleId() {
        return this.previousVehicleId;
    }

    public void clearMountState() {
        this.wasMountedBeforeNeeds = false;
        this.previousVehicleId = -1;
    }

    /**
     * Needs win over work when any of these holds: the state manager is in a break state, either
     * hospital or transport flag is set, or any disease has a severity ordinal at or above
     * MODERATE. For example, a single MILD disease alone returns false.
     */
    public boolean shouldYieldForNeeds() {
        if (stateManager != null && stateManager.isInBreakState()) return true;
        if (this.getPersistentData().getBoolean("iv_in_hospital")) return true;
        if (this.getPersistentData().getBoolean("iv_being_transported")) return true;
        List<com.fenravan.iv.disease.DiseaseInstance> diseases = DiseaseManager.getDiseases(this.getUUID());
        for (var d : diseases) {
            if (d.getDisease().getSeverity().ordinal() >= Disease.Severity.MODERATE.ordinal())
                return true;
        }
        return false;
    }

    // ====== NEEDS SYSTEM INTEGRATION ======

    public boolean isActive() {
        return true;
    }

    public com.fenravan.iv.citizen.needs.CitizenNeeds getCitizenNeeds() {
        // On the client the local CitizenNeeds is overwritten from the synced values on every
        // call, so client code sees the server's last synced numbers. On the server the live
        // object is returned untouched.
        if (citizenNeeds == null) {
            citizenNeeds = new com.fenravan.iv.citizen.needs.CitizenNeeds();
        }
        if (this.level().isClientSide) {
            citizenNeeds.setHunger(this.entityData.get(DATA_HUNGER));
            citizenNeeds.setThirst(this.entityData.get(DATA_THIRST));
            citizenNeeds.setHygiene(this.entityData.get(DATA_HYGIENE));
        }
        return citizenNeeds;
    }

    // ====== NAVIGATION CONTEXT ======

    public NavigationContext getNavigationContext() {
        // Lazily created. Its tick runs from tick() only when no direct work movement is active.
        if (navigationContext == null) {
            navigationContext = new NavigationContext(this);
        }
        return navigationContext;
    }

    // ====== SMART NAVIGATION SYSTEM ======

    /**
     * Gets the Smart Navigation Manager.
     */
    @Override
    public SmartNavigationManager getSmartNavigation() {
        // Every call pushes the current home and anchor into the manager before returning it. The
        // cached getters keep this cheap, and each navigateTo* wrapper below therefore always
        // plans with up-to-date endpoints.
        if (smartNav == null) {
            smartNav = getNavigationContext().getSmartNav();
        }
        BlockPos currentHome = getHome();
        if (currentHome != null) {
            smartNav.setHomePosition(currentHome);
        }
        BlockPos currentAnchor = getAnchor();
        if (currentAnchor != null) {
            smartNav.setWorkplacePosition(currentAnchor);
        }
        return smartNav;
    }

    /**
     * The wrappers each return whatever the manager reports, which tells the caller whether
     * navigation started.
     */
    public boolean smartNavigateTo(BlockPos target) {
        return getSmartNavigation().navigateTo(target);
    }

    public boolean smartNavigateToWorkplace(BlockPos workplacePos) {
        return getSmartNavigation().navigateToWorkplace(workplacePos);
    }

    public boolean smartNavigateToHome(BlockPos homePos) {
        return getSmartNavigation().navigateToHome(homePos);
    }

    /**
     * The assigned bed may be null when none is stored; the manager receives it as is, alongside
     * the home position.
     */
    public boolean smartNavigateToBed(BlockPos homePos) {
        BlockPos bedPos = getAssignedBedPos();
        return getSmartNavigation().navigateToBed(bedPos, homePos);
    }

    public boolean smartNavigateToRoom(BlockPos buildingCenter, SmartNavigationManager.RoomType roomType) {
        return getSmartNavigation().navigateToRoom(buildingCenter, roomType);
    }

    public boolean smartNavigateToStorage(BlockPos storagePos) {
        return getSmartNavigation().navigateToStorage(storagePos);
    }

    public boolean smartNavigateToToilet(BlockPos toiletPos, boolean isWorkplace) {
        return getSmartNavigation().navigateToToilet(toiletPos, isWorkplace);
    }

    public boolean smartNavigateToShower(BlockPos showerPos) {
        return getSmartNavigation().navigateToShower(showerPos);
    }

    public boolean smartNavigateToWorkArea(BlockPos workAreaPos) {
        return getSmartNavigation().navigateToWorkArea(workAreaPos);
    }

    public boolean smartNavigateToFridge(BlockPos fridgePos) {
        return getSmartNavigation().navigateToFridge(fridgePos);
    }

    /**
     * Returns false when no manager exists or it is idle; otherwise it returns the manager's own
     * tick result.
     */
    public boolean tickSmartNavigation() {
        if (smartNav != null && smartNav.isNavigating()) {
            return smartNav.tick();
        }
        return false;
    }

    @Override
    public boolean hasActiveSmartNavigation() {
        return smartNav != null && smartNav.isNavigating();
    }

    /**
     * True only while the navigation context reports an active ladder climb. tick() and
     * handleStuckDetection use it to keep other movement code out of the way.
     */
    public boolean hasActiveLadderNavigation() {
        return this.navigationContext != null && this.navigationContext.isClimbingLadder();
    }

    /**
     * Clears the stuck counters first, then resets navigation. It does nothing if the manager was
     * never created.
     */
    public void stopSmartNavigation() {
        if (smartNav != null) {
            smartNav.resetStuckCounters();
            smartNav.reset();
        }
    }

    // ====== INVENTORY & SUPPLIES UTILITY ======
    
    @Override
    public SimpleContainer getInventory() {
        return inventory;
    }
    
    /**
     * Counts items, not stacks. For example, slots holding 5 and 3 food items give 8.
     */
    protected int countFoodInInventory() {
        if (inventory == null) return 0;
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (com.fenravan.iv.citizen.needs.CitizenNeeds.isFood(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * Same scan as countFoodInInventory, using CitizenNeeds.isWater as the test.
     */
    protected int countWaterInInventory() {
        if (inventory == null) return 0;
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (com.fenravan.iv.citizen.needs.CitizenNeeds.isWater(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    // ====== SYNCED DATA ======
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every accessor declared above gets its starting value here, and none may be read or
        // written before it is defined. Needs start full at 100, the tool kind at NONE's ordinal,
        // and item accessors at ItemStack.EMPTY.
        super.defineSynchedData(builder);
        builder.define(WORKER_NAME, "");
        builder.define(WORK_STATE, 0);
        builder.define(DATA_HUNGER, 100f);
        builder.define(DATA_THIRST, 100f);
        builder.define(DATA_HYGIENE, 100f);
        builder.define(DATA_SITTING, false);
        builder.define(DATA_SLEEPING_IV, false);
        builder.define(DATA_LYING_SICK, false);
        builder.define(DATA_BED_POS, Optional.empty());
        builder.define(DATA_CONSUMING_ITEM, ItemStack.EMPTY);
        builder.define(DATA_CONSUMING_TICKS, 0);
        builder.define(DATA_RIDING_CART, false);
        builder.define(DATA_ARM_ANIMATION, 0);
        builder.define(DATA_ARM_ANIMATION_PROGRESS, 0f);
        builder.define(DATA_WORKING_TOOL, false);
        builder.define(DATA_BRIDGE_CROSSBOW_CHARGING, false);
        builder.define(DATA_WORK_TOOL_KIND, WorkToolAnimator.ToolKind.NONE.ordinal());
        builder.define(DATA_WORK_ANIMATION_SEQUENCE, 0);
        builder.define(DATA_PRECISE_WORK_HIT, false);
        builder.define(DATA_WORK_HIT_DX, 0f);
        builder.define(DATA_WORK_HIT_DY, 0f);
        builder.define(DATA_WORK_HIT_DZ, 0f);
        builder.define(DATA_GLASS_IN_HAND, false);
        builder.define(DATA_TABLE_FOOD_ITEM, ItemStack.EMPTY);
        builder.define(DATA_TABLE_DRINK_COLOR, 0);
        builder.define(DATA_TABLE_GLASS_FILL, 0);
        builder.define(DATA_HANDS_UP, false);
    }

    // ====== COLLISION / PUSHING ======

    @Override
    public boolean isPushable() {
        // Any living, non-spectator worker can be pushed; canCollideWith and push below still
        // exclude other workers.
        return isAlive() && !this.isSpectator();
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Two workers never treat each other as solid, so groups of workers do not block one
        // another. Other entities keep the usual collidable and not-same-vehicle rule.
        if (other instanceof BaseWorkerEntity) return false;
        return other.canBeCollidedWith() && !this.isPassengerOfSameVehicle(other);
    }

    @Override
    public void push(Entity other) {
        // Pushes from this worker to another worker are dropped; all other entities are pushed
        // normally.
        if (other instanceof BaseWorkerEntity) return;
        super.push(other);
    }

    public boolean isHandsUp() {
        return this.entityData.get(DATA_HANDS_UP);
    }

    public void setHandsUp(boolean handsUp) {
        this.entityData.set(DATA_HANDS_UP, handsUp);
    }
    
    /**
     * The stack is copied, so later changes to the caller's stack do not alter the synced item.
     * ticks starts the countdown that tick() runs.
     */
    public void setConsumingItem(ItemStack stack, int ticks) {
        this.entityData.set(DATA_CONSUMING_ITEM, stack.copy());
        this.entityData.set(DATA_CONSUMING_TICKS, ticks);
    }
    
    public void clearConsumingItem() {
        this.entityData.set(DATA_CONSUMING_ITEM, ItemStack.EMPTY);
        this.entityData.set(DATA_CONSUMING_TICKS, 0);
    }
    
    public ItemStack getConsumingItem() {
        return this.entityData.get(DATA_CONSUMING_ITEM);
    }
    
    public int getConsumingTicks() {
        return this.entityData.get(DATA_CONSUMING_TICKS);
    }
    
    /**
     * Both conditions are needed: clearing either the item or the countdown ends consumption.
     */
    public boolean isConsuming() {
        return !this.entityData.get(DATA_CONSUMING_ITEM).isEmpty() && 
               this.entityData.get(DATA_CONSUMING_TICKS) > 0;
    }
    
    public boolean isSitting() {
        return this.entityData.get(DATA_SITTING);
    }
    
    public void setSitting(boolean sitting) {
        this.entityData.set(DATA_SITTING, sitting);
    }
    
    // ====== ARM ANIMATION SYNC ======
    
    public ArmAnimationState getArmAnimation() {
        // Decodes the synced ordinal. An ordinal outside the enum, for example 12, falls back to
        // IDLE instead of throwing.
        int ordinal = this.entityData.get(DATA_ARM_ANIMATION);
        ArmAnimationState[] values = ArmAnimationState.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return ArmAnimationState.IDLE;
    }
    
    public void setArmAnimation(ArmAnimationState state) {
        this.entityData.set(DATA_ARM_ANIMATION, state.ordinal());
    }
    
    public float getArmAnimationProgress() {
        return this.entityData.get(DATA_ARM_ANIMATION_PROGRESS);
    }
    
    public void setArmAnimationProgress(float progress) {
        // Progress is clamped to 0–1 before syncing, so 1.3 is stored as 1.0 and -0.2 as 0.
        this.entityData.set(DATA_ARM_ANIMATION_PROGRESS, Math.max(0f, Math.min(1f, progress)));
    }

    @Override
    public boolean isWorkingTool() {
        return this.entityData.get(DATA_WORKING_TOOL);
    }

    @Override
    public boolean isBridgeCrossbowCharging() {
        return this.entityData.get(DATA_BRIDGE_CROSSBOW_CHARGING);
    }

    @Override
    public void setBridgeCrossbowCharging(boolean charging) {
        this.entityData.set(DATA_BRIDGE_CROSSBOW_CHARGING, charging);
    }

    /**
     * Turning the flag off also resets the kind to NONE. Turning it on leaves the kind as it was.
     */
    public void setWorkingTool(boolean working) {
        this.entityData.set(DATA_WORKING_TOOL, working);
        if (!working) {
            this.entityData.set(DATA_WORK_TOOL_KIND, WorkToolAnimator.ToolKind.NONE.ordinal());
        }
    }

    @Override
    public WorkToolAnimator.ToolKind getToolKind() {
        // The final kind comes from WorkToolAnimator, combining the working flag, the synced kind
        // ordinal and the item in the main hand.
        return WorkToolAnimator.resolveSyncedToolKind(
            this.entityData.get(DATA_WORKING_TOOL),
            this.entityData.get(DATA_WORK_TOOL_KIND),
            this.getMainHandItem()
        );
    }

    @Override
    public int getWorkAnimationSequence() {
        return this.entityData.get(DATA_WORK_ANIMATION_SEQUENCE);
    }

    /**
     * Used by triggerWorkSwing when the held item maps to NONE; subclasses can override it.
     */
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.HAND;
    }
    
    // ====== GLASS IN HAND ======
    
    public boolean isGlassInHand() {
        return this.entityData.get(DATA_GLASS_IN_HAND);
    }
    
    public void setGlassInHand(boolean held) {
        this.entityData.set(DATA_GLASS_IN_HAND, held);
    }

    // ====== TABLE ITEMS (for render) ======

    public ItemStack getTableFoodItem() {
        return this.entityData.get(DATA_TABLE_FOOD_ITEM);
    }

    public void setTableFoodItem(ItemStack item) {
        // Null becomes an empty stack, and any other stack is copied before syncing.
        this.entityData.set(DATA_TABLE_FOOD_ITEM, item == null ? ItemStack.EMPTY : item.copy());
    }

    public int getTableDrinkColor() {
        return this.entityData.get(DATA_TABLE_DRINK_COLOR);
    }

    public void setTableDrinkColor(int color) {
        this.entityData.set(DATA_TABLE_DRINK_COLOR, color);
    }

    public int getTableGlassFill() {
        return this.entityData.get(DATA_TABLE_GLASS_FILL);
    }

    public void setTableGlassFill(int fill) {
        // Fill is clamped to 0–4, so 7 is stored as 4 and -1 as 0.
        this.entityData.set(DATA_TABLE_GLASS_FILL, Math.max(0, Math.min(4, fill)));
    }
    
    public boolean isRidingCart() {
        return this.entityData.get(DATA_RIDING_CART);
    }

    @Override
    public void rideTick() {
        // The cart check is throttled. For example, with the last check at tick 30, tick 45
        // returns early (15 < 20) and tick 50 runs it.
        super.rideTick();
        
        if (this.tickCount - this.lastRidingCartCheckTick < RIDING_CART_CHECK_INTERVAL) {
            return;
        }
        this.lastRidingCartCheckTick = this.tickCount;
        
        // Counts as on a cart when the vehicle is a cart, or when the vehicle itself rides a cart.
        boolean onCart = this.getVehicle() instanceof CartEntity ||
                (this.getVehicle() != null && this.getVehicle().getVehicle() instanceof CartEntity);
        
        // A worker on a horse also counts as on a cart when a cart within 5 blocks reports that
        // exact horse as attached.
        if (!onCart && this.getVehicle() instanceof Horse horse) {
            for (CartEntity cart : this.level().getEntitiesOfClass(CartEntity.class,
                    this.getBoundingBox().inflate(5.0))) {
                if (cart.getAttachedHorse() == horse) {
                    onCart = true;
                    break;
                }
            }
        }
        
        this.entityData.set(DATA_RIDING_CART, onCart);
    }

    // ====== NAVIGATION ======
    
    @Override
    protected PathNavigation createNavigation(Level level) {
        // All path requests from the vanilla navigation go through the mod's ground navigation
        // class.
        return new CitizenGroundPathNavigation(this, level);
    }

    // ====== GOALS ======
    
    @Override
    protected void registerGoals() {
        // In the goal selector a lower number means higher priority. Floating always wins; prison,
        // flee and return-home outrank the morning, food, toilet and pharmacy needs, which in turn
        // outrank returning to work and stealing.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // Prison cell routine - before FleeToHomeGoal so it takes priority
        this.goalSelector.addGoal(1, new PrisonCellRoutineGoal(this));
        this.goalSelector.addGoal(2, new FleeToHomeGoal(this));
        // WorkReturnHome is ranked ahead of the needs and activity goals below
        this.goalSelector.addGoal(3, new WorkReturnHomeGoal(this));
        this.goalSelector.addGoal(4, new MorningHygieneGoal(this));
        this.goalSelector.addGoal(5, new BreakfastGoal(this));
        // Kept in a field so a day change in tick() can reset its daily attempts.
        this.foodBreakGoal = new FoodBreakGoal(this);
        this.goalSelector.addGoal(6, this.foodBreakGoal);
        this.toiletBreakGoal = new ToiletBreakGoal(this);
        this.goalSelector.addGoal(7, this.toiletBreakGoal);
        // Shares priority 5 with BreakfastGoal, so neither can interrupt the other once running.
        this.goalSelector.addGoal(5, new VisitPharmacyGoal(this));
        this.goalSelector.addGoal(8, new ReturnToWorkGoal(this));
        this.goalSelector.addGoal(10, new StealFromChestGoal(this));
    }
    
    public boolean shouldReturnHomeAtNight() {
        return true;
    }

    // ====== PERSISTENCE ======
    
    public boolean requiresCustomPersistence() {
        return true;
    }

    /**
     * Workers are never despawned for being far from players.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    // ====== WORK STATE ======
    
    public int getWorkState() {
        return this.entityData.get(WORK_STATE);
    }
    
    public void setWorkState(int state) {
        this.entityData.set(WORK_STATE, state);
    }
    
    public int getWorkAnimTicks() {
        return workAnimTicks;
    }
    
    /**
     * Plain setter; the value is saved under WorkAnimTicks.
     */
    public void setWorkAnimTicks(int ticks) {
        this.workAnimTicks = ticks;
    }

    // ====== SLEEP MANAGEMENT ======
    
    /**
     * Direct entityData access for sleeping state.
     */
    public boolean isSleeping() {
        // Replaces the vanilla sleep check with the synced flag, so server and client agree.
        // Vanilla code that asks whether the entity sleeps gets the mod's state.
        return this.entityData.get(DATA_SLEEPING_IV);
    }

    /**
     * Holds the bed head position set by sleepInBed and is emptied when sleep ends. The vanilla
     * sleeping-position readers see this value.
     */
    public java.util.Optional<BlockPos> getSleepingPos() {
        return this.entityData.get(DATA_BED_POS);
    }
    
    public boolean isSleepingIV() {
        return isSleepingIV;
    }
    
    /**
     * Keeps the field and the synced flag in step. Starting sleep sets the pose, records the start
     * game time and moves the state manager to SLEEPING. The bed position is not set here;
     * sleepInBed writes it before calling.
     */
    public void setIsSleepingIV(boolean sleeping) {
        this.isSleepingIV = sleeping;
        this.entityData.set(DATA_SLEEPING_IV, sleeping);
        
        if (sleeping) {
            this.setPose(Pose.SLEEPING);
            this.sleepStartTick = this.level() != null ? this.level().getGameTime() : 0L;
            if (stateManager != null) {
                stateManager.setState(VillagerStateManager.VillagerDailyState.SLEEPING);
            }
        } else {
            // Ending sleep clears the synced bed head, so tick() stops snapping the worker back
            // onto the bed.
            this.entityData.set(DATA_BED_POS, java.util.Optional.empty());
            this.setPose(Pose.STANDING);
        }
    }
    
    /**
     * Check if villager is lying sick (collapsed due to serious disease)
     * This is different from isSleeping() - lying sick means they can't work
     * but they're still "awake" for interaction purposes
     */
    public boolean isLyingSick() {
        return this.entityData.get(DATA_LYING_SICK);
    }
    
    /**
     * Set lying sick state
     * When lying sick, villager collapses and can't work until recovered
     */
    public void setLyingSick(boolean lyingSick) {
        // The pose only changes when the worker is not asleep, so a sleeping worker keeps lying
        // down even when lying sick is cleared.
        this.entityData.set(DATA_LYING_SICK, lyingSick);
        if (lyingSick && !this.isSleepingIV) {
            // Collapsed - use sleeping pose but don't sleep
            this.setPose(Pose.SLEEPING);
            this.getNavigation().stop(); // Can't move when collapsed
        } else if (!lyingSick && !this.isSleepingIV) {
            // Recovered - stand up
            this.setPose(Pose.STANDING);
        }
    }
    
    /**
     * Get the worst disease severity from this villager's diseases
     * Returns null if no diseases
     */
    public Disease.Severity getWorstDiseaseSeverity() {
        // Picks the highest Severity ordinal among all current diseases; null means healthy.
        List<com.fenravan.iv.disease.DiseaseInstance> diseases = 
            DiseaseManager.getDiseases(this.getUUID());
        if (diseases.isEmpty()) return null;
        
        Disease.Severity worst = null;
        for (var instance : diseases) {
            Disease.Severity severity = instance.getDisease().getSeverity();
            if (worst == null || severity.ordinal() > worst.ordinal()) {
                worst = severity;
            }
        }
        return worst;
    }

    public boolean isSick() {
        // Asks DiseaseManager by UUID; disease data is not stored on the entity itself.
        return DiseaseManager.hasDisease(this.getUUID());
    }

    public List<com.fenravan.iv.disease.DiseaseInstance> getDiseases() {
        return DiseaseManager.getDiseases(this.getUUID());
    }
    
    /**
     * Check if villager is still in the morning routine after waking up
     * (WAKING_UP, MORNING_HYGIENE or BREAKFAST state)
     */
    public boolean hasJustWokeUp() {
        // True for any of the three morning states. Without a state manager it is always false.
        if (stateManager == null) return false;
        VillagerStateManager.VillagerDailyState state = stateManager.getState();
        return state == VillagerStateManager.VillagerDailyState.WAKING_UP ||
               state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE ||
               state == VillagerStateManager.VillagerDailyState.BREAKFAST;
    }
    
    /**
     * Clear the just-woke-up flag after they've had breakfast
     */
    public void clearJustWokeUp() {
        // Moves to GOING_TO_WORK only from a morning state; any other state is left as it is.
        if (stateManager != null) {
            // Transition from morning state to post-breakfast state
            VillagerStateManager.VillagerDailyState state = stateManager.getState();
            if (state == VillagerStateManager.VillagerDailyState.WAKING_UP ||
                state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE ||
                state == VillagerStateManager.VillagerDailyState.BREAKFAST) {
                stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
            }
        }
    }
    
    /**
     * Sets the state to GOING_TO_WORK
     */
    public void setJustWokeUp() {
        // Sets GOING_TO_WORK without checking the current state, unlike clearJustWokeUp.
        if (stateManager != null) {
            stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
        }
    }
    
    /**
     * The first call sets the flag and wakes a sleeping worker. A repeat call while already
     * fleeing only restarts the FLEE_AT_NIGHT_TIMEOUT timer.
     */
    public void startFleeingAtNight() {
        if (!fleeingAtNight) {
            fleeingAtNight = true;
            fleeingAtNightStartTick = this.level() != null ? this.level().getGameTime() : 0L;
            LOGGER.info("Worker {} started fleeing at night!", this.getId());
            if (isSleepingIV) {
                setIsSleepingIV(false);
            }
        } else {
            fleeingAtNightStartTick = this.level() != null ? this.level().getGameTime() : 0L;
        }
    }
    
    /**
     * Clears the flag and the timer; calling it when not fleeing has no effect.
     */
    public void stopFleeingAtNight() {
        if (fleeingAtNight) {
            fleeingAtNight = false;
            fleeingAtNightStartTick = 0L;
            LOGGER.debug("Worker {} stopped fleeing at night, returning to sleep", this.getId());
        }
    }
    
    public boolean isFleeingAtNight() {
        return fleeingAtNight;
    }
    
    /**
     * Tick fleeing at night behavior. Called from tick().
     * Checks if timeout has been reached and transitions back to normal.
     */
    protected void tickFleeingAtNight() {
        // Trace: fleeing started at game time 1000. At 1401 the elapsed 401 exceeds 400. With
        // dayTime 14000 it is night, so fleeing just stops. At dayTime 1000 the state becomes
        // MORNING_HYGIENE; at 6000 it becomes WORKING.
        if (!fleeingAtNight) return;
        if (this.level() == null) return;
        
        long currentTick = this.level().getGameTime();
        
        // Check timeout
        if (currentTick - fleeingAtNightStartTick > FLEE_AT_NIGHT_TIMEOUT) {
            // Timeout reached - check if it's still night
            long dayTime = this.level().getDayTime() % 24000;
            // Same night window as the other day-time checks: 13000 ≤ t < 23000.
            boolean isNight = dayTime >= 13000 && dayTime < DAWN_START;
            
            if (isNight) {
                // Still night after timeout - give up and return to sleep
                stopFleeingAtNight();
            } else {
                // It's daytime now - stop fleeing and transition to appropriate state
                stopFleeingAtNight();
                if (stateManager != null) {
                    boolean isMorning = dayTime <= EXTENDED_MORNING_END || dayTime >= DAWN_START;
                    // Night is already handled above, so in this branch GOING_HOME is only chosen
                    // for dayTime 12500–12999.
                    boolean isGoingHome = dayTime >= 12500 && dayTime < DAWN_START;
                    if (isMorning) {
                        stateManager.setState(VillagerStateManager.VillagerDailyState.MORNING_HYGIENE);
                    } else if (isGoingHome) {
                        stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
                    } else {
                        stateManager.setState(VillagerStateManager.VillagerDailyState.WORKING);
                    }
                }
            }
        }
    }
    
    /**
     * Get needs decay multiplier - fleeing villagers have increased decay
     */
    public float getNeedsDecayMultiplier() {
        // Fleeing triples needs decay. The factor is multiplied with the LOD throttle multiplier
        // in tick().
        return fleeingAtNight ? 3.0f : 1.0f;
    }

    // ====== NAME MANAGEMENT ======
    
    public String getWorkerName() {
        // When no name is stored yet, one is generated from the entity id, stored in synced data
        // and pushed to the vanilla custom name and the home's roster. On the server an existing
        // name is also re-applied to the vanilla name while that one is missing.
        String name = this.entityData.get(WORKER_NAME);
        if (name == null || name.isEmpty()) {
            name = EntityNameGenerator.generateName(getId());
            this.entityData.set(WORKER_NAME, name);
            this.syncVanillaWorkerName(name);
            this.syncWorkerNameWithHome();
        } else if (!this.level().isClientSide && super.getCustomName() == null) {
            this.syncVanillaWorkerName(name);
        }
        return name;
    }
    
    public void setWorkerName(String name) {
        this.entityData.set(WORKER_NAME, name);
        this.syncVanillaWorkerName(name);
        this.syncWorkerNameWithHome();
    }

    /**
     * Uses the super getters and setters on purpose. The overridden getCustomName calls
     * getWorkerName, which calls this method, so going through the overrides here would loop.
     */
    private void syncVanillaWorkerName(String name) {
        if (name == null || name.isEmpty()) {
            super.setCustomName(null);
            super.setCustomNameVisible(false);
            return;
        }

        Component currentName = super.getCustomName();
        // Writes the vanilla name only when the text differs, avoiding a redundant update on every
        // call.
        if (currentName == null || !name.equals(currentName.getString())) {
            super.setCustomName(Component.literal(name));
        }
        super.setCustomNameVisible(true);
    }

    @Override
    public boolean hasCustomName() {
        // Derived from getWorkerName, which generates and stores a name on first use when none
        // exists.
        String name = getWorkerName();
        return name != null && !name.isEmpty();
    }

    @Override
    public Component getCustomName() {
        String name = getWorkerName();
        return (name == null || name.isEmpty()) ? null : Component.literal(name);
    }

    @Override
    public boolean shouldShowName() {
        // The name tag is always shown, not only when looked at.
        return true;
    }

    protected void syncWorkerNameWithHome() {
        // Server-only. The home must be set and its chunk loaded so that reading the block entity
        // does not load chunks.
        if (this.level() == null || this.level().isClientSide) return;
        
        BlockPos homePos = getHome();
        if (homePos == null || !this.level().hasChunkAt(homePos)) return;
        
        BlockEntity be = this.level().getBlockEntity(homePos);
        if (be instanceof VillagersHomeBlockEntity home) {
            home.updateCitizenName(this.getUUID(), getWorkerName());
        }
    }

    // ====== INTERACTION ======
    
    @Override
    public InteractionResult mobInteract(Player p, InteractionHand hand) {
        // Only a main-hand click on a worker subclass that is also a MenuProvider opens a screen.
        // The server writes the entity id into the open buffer so the client menu can find the
        // worker. An off-hand click falls through to the vanilla handling.
        if (hand == InteractionHand.MAIN_HAND && this instanceof net.minecraft.world.MenuProvider menuProvider) {
            if (!this.level().isClientSide && p instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.fenravan.iv.compat.CompatUtil.openScreen(sp, menuProvider, buf -> buf.writeVarInt(this.getId()));
            }
            // Success on both sides, so the client plays the hand swing while the server opens the
            // screen.
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return super.mobInteract(p, hand);
    }

    // ====== HOME & ANCHOR MANAGEMENT ======
    
    public BlockPos getHome() {
        // A missing tag reads as 0, which is treated as no home.
        if (cachedHome != null) return cachedHome;
        var t = this.getPersistentData();
        long v = t.getLong("iv_home");
        cachedHome = (v == 0) ? null : BlockPos.of(v);
        return cachedHome;
    }
    
    /**
     * Setting a home updates cache, tag, the manager's home and base Y (when the manager exists)
     * and requests route pre-calculation. Clearing it only drops the cache and tag.
     */
    public void setHome(BlockPos pos) {
        cachedHome = pos;
        var t = this.getPersistentData();
        if (pos == null) {
            t.remove("iv_home");
        } else {
            t.putLong("iv_home", pos.asLong());
            if (smartNav != null) {
                smartNav.setHomePosition(pos);
                smartNav.setBaseYLevel(pos.getY());
            }
            scheduleRoutePreCalculation();
        }
    }
    
    /**
     * The tag value is not copied into assignedBedPos here, so it is decoded on every call until
     * setAssignedBedPos runs.
     */
    public BlockPos getAssignedBedPos() {
        if (assignedBedPos != null) return assignedBedPos;
        var t = this.getPersistentData();
        long v = t.getLong("iv_assigned_bed");
        return (v == 0) ? null : BlockPos.of(v);
    }
    
    public void setAssignedBedPos(BlockPos pos) {
        assignedBedPos = pos;
        var t = this.getPersistentData();
        if (pos == null) {
            t.remove("iv_assigned_bed");
        } else {
            t.putLong("iv_assigned_bed", pos.asLong());
        }
    }

    /**
     * Returns 0 whenever the home is missing, unloaded or not a home block. Trace without a bed:
     * anchor Y 64 and worker Y 70 give relY 6 ≥ 5, so floor 1; worker Y 68 gives 4, so floor 0.
     */
    public int getFloorIndex() {
        BlockPos homePos = getHome();
        if (homePos == null) return 0;
        Level lvl = this.level();
        if (lvl == null || !lvl.hasChunkAt(homePos)) return 0;
        BlockEntity be = lvl.getBlockEntity(homePos);
        if (!(be instanceof VillagersHomeBlockEntity home)) return 0;

        // Prefer the floor that holds the assigned bed
        BlockPos bed = getAssignedBedPos();
        if (bed != null) return home.getFloorForPosition(bed);
        // Without a bed, 5 or more blocks above the structure anchor counts as the upper floor
        BlockPos anchor = home.getStructureAnchor();
        if (anchor != null) {
            int relY = this.blockPosition().getY() - anchor.getY();
            return relY >= 5 ? 1 : 0;
        }
        return home.getFloorForPosition(this.blockPosition());
    }

    /**
     * Pre-calculation needs both endpoints and an existing manager. A home or anchor set before
     * the manager exists skips it.
     */
    private void scheduleRoutePreCalculation() {
        if (this.level().isClientSide) return;
        BlockPos home = getHome();
        BlockPos work = getAnchor();
        if (home != null && work != null && smartNav != null) {
            smartNav.preCalculateRoutineRoutes(home, work);
        }
    }

    /**
     * Same lazy tag mirror as getHome, under iv_fridge.
     */
    public BlockPos getFridge() {
        if (cachedFridge != null) return cachedFridge;
        var t = this.getPersistentData();
        long v = t.getLong("iv_fridge");
        cachedFridge = (v == 0) ? null : BlockPos.of(v);
        return cachedFridge;
    }
    
    public void setFridge(BlockPos pos) {
        cachedFridge = pos;
        var t = this.getPersistentData();
        if (pos == null) {
            t.remove("iv_fridge");
        } else {
            t.putLong("iv_fridge", pos.asLong());
        }
    }

    // ====== WORK CONTROL ======
    
    public boolean isPaused() {
        // Read from the tag once and then served from the cache; setPaused keeps both in step.
        if (cachedPaused != null) return cachedPaused;
        var t = this.getPersistentData();
        cachedPaused = t.getBoolean("iv_paused");
        return cachedPaused;
    }
    
    public void setPaused(boolean paused) {
        // The old value is read before the cache is overwritten so the unpause transition below
        // can be detected.
        boolean wasPaused = isPaused();
        cachedPaused = paused;
        this.getPersistentData().putBoolean("iv_paused", paused);
        
        // Unpausing a worker that is in GOING_HOME or SLEEPING sends it to GOING_TO_WORK, but only
        // when DayNightDetector says it is not home or sleep time.
        if (wasPaused && !paused && stateManager != null) {
            VillagerStateManager.VillagerDailyState currentState = stateManager.getState();
            if ((currentState == VillagerStateManager.VillagerDailyState.GOING_HOME ||
                currentState == VillagerStateManager.VillagerDailyState.SLEEPING) &&
                this.level() instanceof ServerLevel serverLevel) {
                
                if (!com.fenravan.iv.util.DayNightDetector.shouldBeHomeOrSleeping(serverLevel)) {
                    stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
                }
            }
        }
    }
    
    public int getWorkRadius() {
        // Once read, the radius stays cached even if the tag changes elsewhere.
        if (cachedWorkRadius >= 0) return cachedWorkRadius;
        var t = this.getPersistentData();
        int v = t.getInt("iv_work_radius");
        // A missing, zero or negative stored radius becomes 10; a stored 25 stays 25.
        cachedWorkRadius = (v > 0) ? v : 10;
        return cachedWorkRadius;
    }
    
    public void setWorkRadius(int r) {
        cachedWorkRadius = r;
        this.getPersistentData().putInt("iv_work_radius", r);
    }
    
    public BlockPos getAnchor() {
        if (cachedAnchor != null) return cachedAnchor;
        var t = this.getPersistentData();
        long v = t.getLong("iv_anchor");
        cachedAnchor = (v == 0L) ? null : BlockPos.of(v);
        return cachedAnchor;
    }
    
    public BlockPos getWorkSiteAnchor() {
        return getAnchor();
    }
    
    /**
     * Set the anchor (work site).
     * Also updates the SmartNavigationManager's workplace position for pathfinding cache.
     */
    public void setAnchor(BlockPos pos) {
        // Same pattern as setHome: clearing only drops cache and tag, while setting also updates
        // the manager's workplace and requests route pre-calculation.
        cachedAnchor = pos;
        var t = this.getPersistentData();
        if (pos == null) {
            t.remove("iv_anchor");
        } else {
            t.putLong("iv_anchor", pos.asLong());
            if (smartNav != null) {
                smartNav.setWorkplacePosition(pos);
            }
            scheduleRoutePreCalculation();
        }
    }

    // ====== NEED MANAGEMENT ======
    
    public int getNeedFood() {
        // The float from CitizenNeeds is cast to int, which drops the fraction (57.9 gives 57).
        // Only the fallback field is clamped.
        if (citizenNeeds != null) {
            return (int) citizenNeeds.getHunger();
        }
        return Math.max(0, Math.min(100, needFood));
    }
    
    public int getNeedDrink() {
        if (citizenNeeds != null) {
            return (int) citizenNeeds.getThirst();
        }
        return Math.max(0, Math.min(100, needDrink));
    }
    
    public int getNeedHygiene() {
        if (citizenNeeds != null) {
            return (int) citizenNeeds.getHygiene();
        }
        return Math.max(0, Math.min(100, needHygiene));
    }
    
    /**
     * The fallback field is clamped to 0–100; CitizenNeeds receives the argument as given.
     */
    public void setNeedHygiene(int value) {
        needHygiene = Math.max(0, Math.min(100, value));
        if (citizenNeeds != null) {
            citizenNeeds.setHygiene(value);
        }
    }

    /**
     * Used by handleStuckDetection so that the stuck logic does not reroute while a break goal is
     * moving the worker.
     */
    protected boolean shouldYieldToNeedsGoals() {
        if (stateManager == null) return false;
        return stateManager.isInBreakState();
    }

    // ====== TICK METHOD ======
    
    @Override
    public void tick() {
        // rideTick stops running once the worker dismounts, so the cart flag is cleared here
        // instead.
        if (!this.level().isClientSide() && !this.isPassenger() && this.entityData.get(DATA_RIDING_CART)) {
            this.entityData.set(DATA_RIDING_CART, false);
        }
        // Tool pose timeout: a swing sets 20, and 20 ticks later all three tool accessors are
        // cleared unless another swing has restarted the count.
        if (!this.level().isClientSide() && workToolAnimTicks > 0) {
            workToolAnimTicks--;
            if (workToolAnimTicks == 0 && this.entityData.get(DATA_WORKING_TOOL)) {
                this.entityData.set(DATA_WORKING_TOOL, false);
                this.entityData.set(DATA_WORK_TOOL_KIND, WorkToolAnimator.ToolKind.NONE.ordinal());
                this.entityData.set(DATA_PRECISE_WORK_HIT, false);
            }
        }

        // ====== WORKER REGISTRY & LOD TICK (before hibernation check) ======
        if (!this.level().isClientSide()) {
            // The first server tick registers the worker and remembers its chunk. After that the
            // chunk is compared every 20 ticks and the registry is moved when it changed.
            if (!registeredInWorkerRegistry) {
                WorkerRegistry.getInstance().register(this);
                registeredInWorkerRegistry = true;
                lastTrackedChunk = new ChunkPos(this.blockPosition());
            } else if (this.tickCount % 20 == 0) {
                ChunkPos currentChunk = new ChunkPos(this.blockPosition());
                if (lastTrackedChunk != null && !currentChunk.equals(lastTrackedChunk)) {
                    WorkerRegistry.getInstance().updateChunkPosition(this, lastTrackedChunk, currentChunk);
                    lastTrackedChunk = currentChunk;
                }
            }
            
            // The distance to the nearest player is refreshed only on ticks 7, 47, 87 and so on. A
            // negative range means any distance; with no player at all the distance is MAX_VALUE.
            if (this.tickCount % 40 == 7) {
                Player worldPlayer = this.level().getNearestPlayer(this, -1);
                cachedDistSqToPlayer = worldPlayer != null ?
                        worldPlayer.distanceToSqr(this) : Double.MAX_VALUE;
                cachedLODTier = NavigationLOD.getTier(cachedDistSqToPlayer);
            }
            
            // A hibernating worker returns before super.tick(), so it gets no AI, movement or
            // anything below. Needs still decay on selected ticks, at the hibernation multiplier.
            if (EntityHibernationSystem.shouldHibernate(this, cachedLODTier)) {
                EntityHibernationSystem.performHibernateTick(this);
                
                if (citizenNeeds != null && EntityHibernationSystem.shouldDecayNeeds(this.tickCount, this.getId())) {
                    citizenNeeds.tick(false, EntityHibernationSystem.getHibernationNeedsMultiplier());
                }
                return;
            }
        }
        // Movement is frozen before super.tick() so the vanilla movement step cannot move a
        // sleeping worker out of bed this tick.
        boolean sleeping = isSleeping();
        if (sleeping) {
            if (this.getPose() != Pose.SLEEPING) {
                this.setPose(Pose.SLEEPING);
            }
            this.getNavigation().stop();
            this.setDeltaMovement(0, 0, 0);
            this.setSpeed(0);
        }
        
        // Runs vanilla entity logic, including goal selection and movement.
        super.tick();
        
        // At night, and on ticks the throttler picks, all queue, bathroom and chair reservations
        // held by this worker are released. The persistent flag stops a repeat release while it
        // stays set.
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel serverLevel) {
            if (this.isNight() && EntityTickThrottler.shouldCheckNightReset(cachedLODTier, this.tickCount, this.getId())) {
                if (!this.getPersistentData().getBoolean("iv_night_reset_done")) {
                    com.fenravan.iv.logic.ResourceQueueManager.releaseAll(this.getUUID());
                    com.fenravan.iv.logic.ResourceQueueManager.releaseBathroomAll(this.getUUID());
                    com.fenravan.iv.server.ChairReservationManager.release(this.getUUID());
                    this.getPersistentData().putBoolean("iv_night_reset_done", true);
                    LOGGER.info("Worker {}: Night reset of resources performed.", this.getId());
                }
            } else {
                // Whenever the night check is not taken, the flag is cleared so the next checked
                // night tick can release again.
                if (this.getPersistentData().getBoolean("iv_night_reset_done")) {
                    this.getPersistentData().putBoolean("iv_night_reset_done", false);
                }
            }
        }
        
        // The sleep flag is read again because goals running inside super.tick() may have changed
        // it.
        sleeping = isSleeping();
        if (sleeping) {
            if (this.getPose() != Pose.SLEEPING) {
                this.setPose(Pose.SLEEPING);
            }
            this.getNavigation().stop();
            this.setDeltaMovement(0, 0, 0);
            this.setSpeed(0);
            
            java.util.Optional<BlockPos> sleepPosOpt = getSleepingPos();
            if (sleepPosOpt.isPresent()) {
                BlockPos headPos = sleepPosOpt.get();
                double targetX = headPos.getX() + 0.5;
                double targetY = headPos.getY() + 0.5625;
                double targetZ = headPos.getZ() + 0.5;
                
                // A sleeper drifting more than 0.1 blocks on X or Z is snapped back to the head
                // block. For a head at (10, 64, -5) that means (10.5, 64.5625, -4.5).
                if (Math.abs(this.getX() - targetX) > 0.1 || Math.abs(this.getZ() - targetZ) > 0.1) {
                    this.setPos(targetX, targetY, targetZ);
                }
            }
        } else {
            if (this.getPose() == Pose.SLEEPING) {
                this.setPose(Pose.STANDING);
            }
        }
        
        // Sitting freezes movement and turns gravity off so the seated pose does not sink.
        if (this.isSitting() && !sleeping) {
            this.setDeltaMovement(0, 0, 0);
            this.getNavigation().stop();
            if (this.getPose() != Pose.SITTING) {
                this.setPose(Pose.SITTING);
            }
            this.setNoGravity(true);
        } else if (!sleeping) {
            // Outside sitting and sleeping, a leftover no-gravity flag is cleared at once unless
            // the worker rides something or the subclass reports it as legitimate.
            if (this.isNoGravity() && !this.isPassenger() && !isNoGravityLegitimateForWorker()) {
                this.setNoGravity(false);
            }
            if (this.getPose() == Pose.SITTING) {
                this.setPose(Pose.STANDING);
            }
        }
        
        if (!this.level().isClientSide) {
            // Server-side countdown: 3, 2, 1, then at 0 the consuming item is cleared too.
            int consumingTicks = getConsumingTicks();
            if (consumingTicks > 0) {
                this.entityData.set(DATA_CONSUMING_TICKS, consumingTicks - 1);
                if (consumingTicks - 1 <= 0) {
                    clearConsumingItem();
                }
            }
        }

        // Every 20 ticks the paused flag, radius and held-item durability are compared with the
        // last sent values, and a WorkerSyncS2C goes to tracking players only when one changed.
        // The state label is always "idle".
        if (!this.level().isClientSide && this.tickCount % 20 == 0) {
            boolean paused = isPaused();
            int radius = getWorkRadius();
            String stateLabel = "idle";
            int dur = -1;
            
            net.minecraft.world.item.ItemStack mainHandStack = this.getMainHandItem();
            if (!mainHandStack.isEmpty()) {
                // Remaining durability is max damage minus damage taken. For example, a tool with
                // max 250 and 10 damage reports 240.
                dur = mainHandStack.getMaxDamage() - mainHandStack.getDamageValue();
            }
            
            if (paused != lastSyncedPaused ||
                radius != lastSyncedWorkRadius ||
                dur != lastSyncedDurability) {
                
                com.fenravan.iv.net.s2c.WorkerSyncS2C pkt = new com.fenravan.iv.net.s2c.WorkerSyncS2C(
                    this.getId(), paused, radius, stateLabel, dur
                );
                PacketDistributor.sendToPlayersTrackingEntity(this, pkt);
                
                lastSyncedPaused = paused;
                lastSyncedWorkRadius = radius;
                lastSyncedDurability = dur;
            }
        }

        // Home registration runs on tick 1 and then on ticks 700, 1300 and every 600 after that.
        if (!this.level().isClientSide && (this.tickCount == 1 || this.tickCount % 600 == 100)) {
            registerWithHome();
            // Only on the first tick after spawn or load, and only at night while not sleeping, is
            // the worker moved beside its bed, or near home when it has none.
            if (this.tickCount == 1 && this.level() instanceof ServerLevel serverLevel1) {
                if (com.fenravan.iv.util.DayNightDetector.isNight(serverLevel1) && !isSleepingIV) {
                    BlockPos bedPos = getValidAssignedBedFootPos();
                    BlockPos homePos = getHome();
                    BlockPos targetPos = (bedPos != null) ? bedPos : homePos;
                    if (targetPos != null) {
                        // Never teleport straight onto the bed or into blocks; land on a
                        // collision-safe spot beside the bed or near home instead.
                        BlockPos safeTarget = (bedPos != null)
                            ? findStandUpPos(bedPos)
                            : findSafeWorkerTeleportNear(targetPos, 4);
                        if (safeTarget == null) {
                            LOGGER.warn("Worker {} SERVER-RESTART teleport skipped: no safe landing near {}",
                                this.getId(), targetPos.toShortString());
                        } else {
                            this.teleportTo(
                                safeTarget.getX() + 0.5,
                                safeTarget.getY(),
                                safeTarget.getZ() + 0.5
                            );
                            LOGGER.info("Worker {} SERVER-RESTART teleported safely near {} during night",
                                this.getId(), targetPos.toShortString());
                            this.stopSmartNavigation();
                            this.getNavigation().stop();
                            this.sleepNavigationStuckTicks = 0;
                            if (this.stateManager != null) {
                                this.stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
                            }
                            // Only try to sleep if there is an assigned bed
                            if (bedPos != null) {
                                trySleepInAssignedBedIfPossible();
                            }
                        }
                    }
                }
            }
        }

        // Throttle decisions all come from the current LOD tier, the sleep state and a per-entity
        // phase, so workers far from players decay needs, sync and tick state less often.
        boolean isSleepingForThrottle = this.isSleeping();
        float needsMultiplier = EntityTickThrottler.getNeedsTickMultiplier(cachedLODTier, isSleepingForThrottle, this.tickCount, this.getId());
        boolean shouldSyncData = EntityTickThrottler.shouldSyncEntityData(cachedLODTier, isSleepingForThrottle, this.tickCount, this.getId());
        boolean shouldTickState = EntityTickThrottler.shouldTickStateManager(cachedLODTier, isSleepingForThrottle, this.tickCount, this.getId());
        boolean shouldTickSick = EntityTickThrottler.shouldTickSickness(cachedLODTier, isSleepingForThrottle, this.tickCount, this.getId());

        if (!this.level().isClientSide && this.citizenNeeds != null) {
            long gameTime = this.level().getGameTime();
            long dayTime = this.level().getDayTime() % 24000;
            // When CitizenNeeds reports a time jump, the state is re-derived from the new time of
            // day. Examples: 12700 gives GOING_HOME, 1500 gives MORNING_HYGIENE, 23500 gives
            // MORNING_HYGIENE (morning window, not night), and 6000 gives WORKING.
            if (this.citizenNeeds.checkAndHandleTimeSkip(gameTime, dayTime)) {
                boolean isExtendedMorning = (dayTime <= EXTENDED_MORNING_END || dayTime >= DAWN_START);
                boolean isGoingHomeTime = (dayTime >= 12500 && dayTime < 13000);
                boolean isNightTime = (dayTime >= 13000 && dayTime < DAWN_START);
                
                VillagerStateManager.VillagerDailyState targetState;
                if (isNightTime || isGoingHomeTime) {
                    targetState = VillagerStateManager.VillagerDailyState.GOING_HOME;
                } else if (isExtendedMorning) {
                    targetState = VillagerStateManager.VillagerDailyState.MORNING_HYGIENE;
                } else {
                    targetState = VillagerStateManager.VillagerDailyState.WORKING;
                }
                
                // A skip that lands outside home time wakes a sleeper. The stored bed foot is read
                // before wakeUp clears it, so the occupied flag can still be reset afterwards.
                if (this.isSleepingIV && targetState != VillagerStateManager.VillagerDailyState.GOING_HOME) {
                    BlockPos bedPos = getBedPosition();
                    wakeUp();
                    if (bedPos != null) {
                        BlockState bedState = this.level().getBlockState(bedPos);
                        if (bedState.getBlock() instanceof BedBlock) {
                            try {
                                if (bedState.getValue(BedBlock.OCCUPIED)) {
                                    this.level().setBlock(bedPos, bedState.setValue(BedBlock.OCCUPIED, false), 3);
                                }
                            } catch (Exception e) {
                                /* ignore */
                            }
                        }
                    }
                    LOGGER.info("Worker {} woke up from time skip (dayTime={}, target={})", this.getId(), dayTime, targetState);
                }
                
                if (this.stateManager != null) {
                    VillagerStateManager.VillagerDailyState currentState = this.stateManager.getState();
                    
                    // Switching to GOING_HOME drops any pending delayed change and stops both
                    // navigators, so the worker does not keep walking to an old target. A worker
                    // already going home or asleep is left alone.
                    if (targetState == VillagerStateManager.VillagerDailyState.GOING_HOME) {
                        if (currentState != VillagerStateManager.VillagerDailyState.GOING_HOME && 
                            currentState != VillagerStateManager.VillagerDailyState.SLEEPING) {
                            
                            this.pendingStateChange = null;
                            this.pendingStateChangeTicks = 0;
                            this.getNavigation().stop();
                            this.stopSmartNavigation();
                            this.setDeltaMovement(0, 0, 0);
                            
                            this.stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
                            LOGGER.info("Worker {} time skip to {} (dayTime={}), {} -> GOING_HOME (Navigation Stopped)", this.getId(),
                                isNightTime ? "night" : "going-home", dayTime, currentState);
                        }
                    } else if (targetState == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE) {
                        // A morning skip resets daily needs flags and the shared breakfast and
                        // music state. Workers already waking up or in hygiene are not reset
                        // again.
                        boolean shouldReset = (currentState != VillagerStateManager.VillagerDailyState.MORNING_HYGIENE &&
                                             currentState != VillagerStateManager.VillagerDailyState.WAKING_UP);
                        
                        if (shouldReset) {
                            this.getNavigation().stop();
                            this.stopSmartNavigation();
                            this.setDeltaMovement(0, 0, 0);
                            this.citizenNeeds.resetDailyFlags();
                            BreakfastGoal.clearFloorSync();
                            MorningHygieneGoal.clearMusicState();
                            this.pendingStateChange = null;
                            this.pendingStateChangeTicks = 0;
                            
                            // Staggered morning: entity id 37 gives (37 % 10) × 5 = 35 ticks in
                            // WAKING_UP before MORNING_HYGIENE. An id ending in 0 switches at
                            // once.
                            int staggerDelay = (this.getId() % 10) * 5;
                            if (staggerDelay > 0) {
                                this.stateManager.setState(VillagerStateManager.VillagerDailyState.WAKING_UP);
                                this.pendingStateChange = targetState;
                                this.pendingStateChangeTicks = staggerDelay;
                                LOGGER.info("Worker {} time skip to morning (dayTime={}), {} -> WAKING_UP (then MORNING_HYGIENE in {} ticks, navigation stopped)", 
                                    this.getId(), dayTime, currentState, staggerDelay);
                            } else {
                                this.stateManager.setState(targetState);
                                LOGGER.info("Worker {} time skip to morning (dayTime={}), {} -> MORNING_HYGIENE (full reset, navigation stopped)", 
                                    this.getId(), dayTime, currentState);
                            }
                        } else {
                            LOGGER.debug("Worker {} time skip to morning (dayTime={}) but already in {}, not resetting", 
                                this.getId(), dayTime, currentState);
                        }
                    } else {
                        // A skip into work time only changes workers that are asleep, idle or
                        // heading home; any other activity continues.
                        boolean shouldReset = (currentState == VillagerStateManager.VillagerDailyState.SLEEPING ||
                                             currentState == VillagerStateManager.VillagerDailyState.IDLE ||
                                             currentState == VillagerStateManager.VillagerDailyState.GOING_HOME);
                        
                        if (shouldReset) {
                            this.stateManager.setState(targetState);
                            LOGGER.info("Worker {} time skip (dayTime={}), {} -> {}", 
                                this.getId(), dayTime, currentState, targetState);
                        } else {
                            LOGGER.debug("Worker {} time skip (dayTime={}) but already in {}, not resetting", 
                                this.getId(), dayTime, currentState);
                        }
                    }
                }
            }
            
            // Tick fleeing at night behavior
            tickFleeingAtNight();
            
            // A zero multiplier means the throttler skipped needs this tick. Needs count as
            // working when not paused, not asleep, not night and not in the morning routine; the
            // decay factor is the flee factor times the throttle factor.
            if (needsMultiplier > 0.0f) {
                boolean isInMorningRoutine = this.stateManager != null && this.stateManager.isInMorningRoutine();
                boolean isWorking = !this.isPaused() && !this.isSleepingIV && !this.isNight() && !isInMorningRoutine;
                this.citizenNeeds.tick(isWorking, getNeedsDecayMultiplier() * needsMultiplier);
                // A change in the tracked day resets the food and toilet goals' daily attempt
                // counters, when those references are set.
                long prevDay = this.citizenNeeds.getLastDayChecked();
                this.citizenNeeds.updateDayTracking(this.level().getDayTime());
                if (this.citizenNeeds.getLastDayChecked() != prevDay) {
                    if (this.toiletBreakGoal != null) {
                        this.toiletBreakGoal.resetDailyToiletAttempts();
                    }
                    if (this.foodBreakGoal != null) {
                        this.foodBreakGoal.resetDailyFoodAttempts();
                    }
                }
            }
            
            // Hygiene is synced as a percentage, while hunger and thirst are synced as raw values.
            if (shouldSyncData) {
                this.entityData.set(DATA_HUNGER, this.citizenNeeds.getHunger());
                this.entityData.set(DATA_THIRST, this.citizenNeeds.getThirst());
                this.entityData.set(DATA_HYGIENE, this.citizenNeeds.getHygienePercentage());
            }
            
            // The speed debuff is rebuilt only on throttled ticks; between them the last transient
            // modifier stays.
            if (EntityTickThrottler.shouldUpdateSpeedModifier(cachedLODTier, isSleepingForThrottle, this.tickCount, this.getId())) {
                applyNeedsSpeedModifier();
            }
            
            // Every 40 ticks in a critical needs state, the worker takes starvation damage of the
            // amount CitizenNeeds computes, when that amount is positive.
            if (this.tickCount % 40 == 0 && this.citizenNeeds.isCritical()) {
                float hpLoss = this.citizenNeeds.getCriticalHealthLoss();
                if (hpLoss > 0) {
                    this.hurt(this.damageSources().starve(), hpLoss);
                }
            }
            
            // The delayed state counts down every server tick, independent of the state-manager
            // throttle.
            if (this.pendingStateChange != null && this.stateManager != null) {
                pendingStateChangeTicks--;
                if (pendingStateChangeTicks <= 0) {
                    this.stateManager.setState(this.pendingStateChange);
                    LOGGER.info("Worker {} applying delayed state change -> {}", this.getId(), this.pendingStateChange);
                    this.pendingStateChange = null;
                    this.pendingStateChangeTicks = 0;
                }
            }
            
            // On the first ticks after load the state manager gets onWorldLoad. Any worker still
            // in WAKING_UP is then moved on to MORNING_HYGIENE.
            if (this.stateManager != null && shouldTickState) {
                if (this.tickCount <= 1) {
                    this.stateManager.onWorldLoad();
                }
                if (this.stateManager.getState() == VillagerStateManager.VillagerDailyState.WAKING_UP) {
                    this.stateManager.setState(VillagerStateManager.VillagerDailyState.MORNING_HYGIENE);
                }
                
                this.stateManager.checkTimeout();
                
                long dayTime2pre = this.level().getDayTime() % 24000;
                // Sleep safety net for workers stuck in GOING_HOME during night.
                boolean isSleepTime = (dayTime2pre >= 13000 && dayTime2pre < DAWN_START);
                if (isSleepTime && this.stateManager.getState() == VillagerStateManager.VillagerDailyState.GOING_HOME) {
                    long sleepTimeTicks = dayTime2pre - 13000;
                    // It takes effect more than 1000 ticks into the night, that is after dayTime
                    // 14000.
                    if (sleepTimeTicks > 1000) {
                        BlockPos bedPos = getValidAssignedBedFootPos();
                        // Farther than 4 blocks from a valid bed foot, the worker is teleported to
                        // a stand-up spot beside the bed and tries to sleep. Closer, it only tries
                        // to sleep.
                        if (bedPos != null && !this.blockPosition().closerThan(bedPos, 4.0)) {
                            BlockPos safeTarget = findStandUpPos(bedPos);
                            if (safeTarget == null) {
                                if (this.tickCount % 200 == 0) {
                                    LOGGER.warn("[SAFETY] Worker {} found no safe landing beside bed {}", this.getId(), bedPos);
                                }
                            } else {
                                this.teleportTo(
                                    safeTarget.getX() + 0.5,
                                    safeTarget.getY(),
                                    safeTarget.getZ() + 0.5
                                );
                                this.stopSmartNavigation();
                                this.getNavigation().stop();
                                LOGGER.warn("[SAFETY] Worker {} ({}) teleported safely beside bed {} after {}t into sleep time",
                                    this.getId(), this.getWorkerName(), bedPos, sleepTimeTicks);
                                if (this.trySleepInAssignedBedIfPossible()) {
                                    this.stateManager.setState(VillagerStateManager.VillagerDailyState.SLEEPING);
                                }
                            }
                        } else if (bedPos != null) {
                            if (this.trySleepInAssignedBedIfPossible()) {
                                this.stateManager.setState(VillagerStateManager.VillagerDailyState.SLEEPING);
                            }
                        }
                    }
                }
                
                // Evening departure for working workers. A distant home moves the leave time
                // earlier: over 100 blocks gives 11000, over 64 gives 11500, over 32 gives 12000,
                // otherwise 12500. A worker 70 blocks away therefore leaves at 11500.
                long dayTime2 = this.level().getDayTime() % 24000;
                if (this.stateManager.getState() == VillagerStateManager.VillagerDailyState.WORKING && dayTime2 < DAWN_START) {
                    BlockPos home = getHome();
                    long goHomeTime = 12500;
                    if (home != null) {
                        double distToHome = Math.sqrt(this.blockPosition().distSqr(home));
                        if (distToHome > 100) {
                            goHomeTime = 11000;
                        } else if (distToHome > 64) {
                            goHomeTime = 11500;
                        } else if (distToHome > 32) {
                            goHomeTime = 12000;
                        }
                    }
                    
                    // A worker whose needs are critical is not sent home by this timer.
                    if (dayTime2 >= goHomeTime && !this.citizenNeeds.isCritical()) {
                        if (home != null && goHomeTime < 12500) {
                            LOGGER.debug("[HOME] Worker {} ({}) leaving early (dist={}, time={})", 
                                this.getId(), this.getWorkerName(), (int)Math.sqrt(this.blockPosition().distSqr(home)), goHomeTime);
                        }
                        this.stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
                    }
                }
            }
        }

        // Sickness may be throttled. Sleep and flee handling run every tick, but both return early
        // on the client.
        if (shouldTickSick) {
            tickSickness();
        }
        trySleepTick();
        tryFleeTick();
        
        // The movement pipeline is server-only and skipped while the worker sleeps or lies sick.
        if (!isSleepingIV && !isLyingSick()) {
            if (!this.level().isClientSide) {
                // Two kinds of direct movement take over from pathfinding: a miner climbing its
                // shaft, and any subclass that reports active direct work movement. Both stop
                // vanilla navigation. Only the subclass case also stops smart navigation, and not
                // during a ladder climb.
                boolean minerShaftClimbing = this instanceof MinerEntity miner && miner.isInShaftClimbing();
                boolean subclassDirectWorkMovement = isDirectWorkMovementActive();
                boolean directWorkMovement = minerShaftClimbing || subclassDirectWorkMovement;
                if (directWorkMovement) {
                    if (this.getNavigation().isInProgress()) {
                        this.getNavigation().stop();
                    }
                    // Subclass direct work movement takes over from smart navigation,
                    // unless a ladder climb is in progress.
                    if (subclassDirectWorkMovement
                            && this.hasActiveSmartNavigation()
                            && !this.hasActiveLadderNavigation()) {
                        this.stopSmartNavigation();
                    }
                }
                // The navigation context ticks first so the ladder check below sees its current
                // climb state.
                if (this.navigationContext != null && !directWorkMovement) {
                    this.navigationContext.tick();
                }
                boolean contextLadderMovement = !directWorkMovement && this.hasActiveLadderNavigation();
                
                // Smart navigation ticks only when no direct or ladder movement is active and the
                // LOD tier allows it this tick. The tier also decides whether new pathfinding may
                // start.
                if (!directWorkMovement
                        && !contextLadderMovement
                        && NavigationLOD.shouldTickNavigation(cachedLODTier, this.tickCount, this.getId())) {
                    if (smartNav != null) {
                        smartNav.setPathfindingAllowed(NavigationLOD.canStartPathfinding(cachedLODTier));
                    }
                    this.tickSmartNavigation();
                }
                // Vanilla collision actions only get control when smart navigation is idle. The
                // obstacle clearer then runs for an active vanilla path or an unfinished clearing,
                // and the legacy stuck check runs last.
                if (!directWorkMovement && !contextLadderMovement) {
                    boolean vanillaCollisionOwned = false;
                    if (!this.hasActiveSmartNavigation()) {
                        // Vanilla collision actions only apply when smart navigation
                        // is not actively moving the worker.
                        vanillaCollisionOwned = VanillaCollisionActionHandler.applyCurrent(
                                this, this.level().getGameTime(), 0.8, 0.65, 1.0);
                    }
                    if (!vanillaCollisionOwned
                            && !this.hasActiveSmartNavigation()
                            && (this.getNavigation().isInProgress()
                            || NavigationObstacleClearer.isClearing(this))) {
                        NavigationObstacleClearer.tick(this, null);
                    }
                    handleStuckDetection();
                }
                
                // No-gravity is legitimate while sitting, during a ladder climb, or when the
                // subclass reports it.
                if (this.isNoGravity()) {
                    boolean legitimateNoGravity = false;
                    
                    if (this.isSitting()) {
                        legitimateNoGravity = true;
                    }
                    
                    if (this.navigationContext != null && this.navigationContext.isClimbingLadder()) {
                        legitimateNoGravity = true;
                    }
                    
                    if (isNoGravityLegitimateForWorker()) {
                        legitimateNoGravity = true;
                    }
                    
                    if (legitimateNoGravity) {
                        noGravityOrphanTicks = 0;
                    } else {
                        noGravityOrphanTicks++;
                        // Without any of those reasons for more than 40 consecutive ticks, gravity
                        // is restored. Motion and fall distance are reset too, so the drop does
                        // not cause fall damage from the time spent floating.
                        if (noGravityOrphanTicks > NO_GRAVITY_SAFETY_THRESHOLD) {
                            LOGGER.warn("{} NoGravity safety reset after {} orphan ticks", 
                                this.getName().getString(), noGravityOrphanTicks);
                            this.setNoGravity(false);
                            this.setDeltaMovement(0, 0, 0);
                            this.fallDistance = 0;
                            noGravityOrphanTicks = 0;
                        }
                    }
                } else {
                    noGravityOrphanTicks = 0;
                }
            }
        }
    }

    // ====== NO GRAVITY LEGITIMACY ======

    protected boolean isNoGravityLegitimateForWorker() {
        // Subclasses override this to keep no-gravity during their own movement; the default never
        // does.
        return false;
    }

    /**
     * Subclass hook for movement driven directly by work code; while it returns true, pathfinding
     * stops as described in tick().
     */
    protected boolean isDirectWorkMovementActive() {
        return false;
    }

    // ====== SICKNESS TICK & EFFECTS ======
    
    protected void tickSickness() {
        // Only the server decides lying sick. SEVERE or FATAL makes an awake worker collapse; a
        // lower worst severity or no disease lets it stand again.
        if (!this.level().isClientSide) {
            Disease.Severity worst = getWorstDiseaseSeverity();
            if (worst != null) {
                boolean shouldLie = (worst == Disease.Severity.SEVERE || worst == Disease.Severity.FATAL);
                
                if (shouldLie && !isSleepingIV) {
                    if (!isLyingSick()) {
                        setLyingSick(true);
                        LOGGER.debug("Worker {} collapsed due to {} illness", this.getId(), worst.getGermanName());
                    }
                    this.getNavigation().stop();
                    this.setDeltaMovement(0, this.getDeltaMovement().y, 0);
                } else if (!shouldLie && isLyingSick()) {
                    setLyingSick(false);
                    LOGGER.debug("Worker {} recovered enough to stand", this.getId());
                }
            } else {
                if (isLyingSick()) {
                    setLyingSick(false);
                }
            }
        }
        
        // Sickness particles are requested every 10 ticks. spawnSicknessParticles only emits them
        // on a server level.
        if (isSick() && this.tickCount % 10 == 0) {
            spawnSicknessParticles();
        }
        
        // The lying pose and the freeze are re-applied each time this runs, so other code cannot
        // walk a collapsed worker away. Vertical motion is kept so it can still fall.
        if (isLyingSick() && !isSleepingIV) {
            if (this.getPose() != Pose.SLEEPING) {
                this.setPose(Pose.SLEEPING);
            }
            this.getNavigation().stop();
            this.setDeltaMovement(0, this.getDeltaMovement().y, 0);
        }
    }
    
    @Override
    public void remove(RemovalReason reason) {
        // Cleanup runs only for removals that destroy the entity, such as death or discard, not
        // for chunk unloads. Reservations, registry entries, the home's roster entry and any
        // temporary blocks are released.
        if (!this.level().isClientSide() && reason.shouldDestroy()) {
            com.fenravan.iv.logic.ResourceQueueManager.releaseAll(this.getUUID());
            com.fenravan.iv.logic.ResourceQueueManager.releaseBathroomAll(this.getUUID());
            com.fenravan.iv.server.ChairReservationManager.release(this.getUUID());
            
            if (registeredInWorkerRegistry) {
                WorkerRegistry.getInstance().unregister(this);
                registeredInWorkerRegistry = false;
            }
            if (this.level() instanceof ServerLevel serverLevel) {
                BlockPos homePos = getHome();
                if (homePos != null) {
                    // The home registry entry is removed even when the home chunk is unloaded;
                    // only the block entity update needs the loaded chunk.
                    HomeRegistry.getInstance().removeOccupant(serverLevel, homePos, this.getUUID());
                    if (serverLevel.hasChunkAt(homePos)) {
                        BlockEntity be = serverLevel.getBlockEntity(homePos);
                        if (be instanceof VillagersHomeBlockEntity home) {
                            home.unregisterWorker(this.getUUID());
                        }
                    }
                }
            }
            // Clean up any temporary blocks this worker still owns
            this.getLadderHelper().removeAllTemporaryBlocks();
            
        }
        // Vanilla removal always runs last, after the cleanup.
        super.remove(reason);
    }

    /**
     * The worst severity sets the particle kind and count: MILD 1, MODERATE 2 and SEVERE 3 sneeze
     * particles, FATAL 4 witch particles.
     */
    protected void spawnSicknessParticles() {
        if (this.level() == null) return;
        
        Disease.Severity severity = getWorstDiseaseSeverity();
        if (severity == null) return;
        
        net.minecraft.core.particles.ParticleOptions particle;
        int particleCount;
        
        switch (severity) {
            case MILD:
                particle = net.minecraft.core.particles.ParticleTypes.SNEEZE;
                particleCount = 1;
                break;
            case MODERATE:
                particle = net.minecraft.core.particles.ParticleTypes.SNEEZE;
                particleCount = 2;
                break;
            case SEVERE:
                particle = net.minecraft.core.particles.ParticleTypes.SNEEZE;
                particleCount = 3;
                break;
            case FATAL:
                particle = net.minecraft.core.particles.ParticleTypes.WITCH;
                particleCount = 4;
                break;
            default:
                return;
        }
        
        double x = this.getX();
        double y = this.getY() + this.getBbHeight() + 0.3;
        double z = this.getZ();
        
        if (this.level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                // Each particle is offset up to ±0.25 blocks horizontally and 0 to 0.3 blocks
                // upward from a point 0.3 blocks above the head.
                double offsetX = (this.random.nextDouble() - 0.5) * 0.5;
                double offsetY = this.random.nextDouble() * 0.3;
                double offsetZ = (this.random.nextDouble() - 0.5) * 0.5;
                serverLevel.sendParticles(particle,
                        x + offsetX, y + offsetY, z + offsetZ,
                        1, 0, 0, 0, 0.01);
            }
        }
    }

    // ====== STUCK DETECTION ======
    
    protected void handleStuckDetection() {
        // The legacy stuck check only watches vanilla paths. It resets itself when there is no
        // path, when smart navigation, a ladder climb, the obstacle clearer or collision
        // resolution is in charge, and during breaks or sleep.
        PathNavigation nav = this.getNavigation();
        if (nav.isDone() || nav.getPath() == null) {
            resetLegacyStuckDetection();
            return;
        }
        if (hasActiveSmartNavigation()
                || hasActiveLadderNavigation()
                || NavigationObstacleClearer.isClearing(this)
                || EntityCollisionSystem.getInstance().isEntityInCollisionResolution(this.getId())) {
            resetLegacyStuckDetection();
            return;
        }
        if (shouldYieldToNeedsGoals() || isSleepingIV()) {
            resetLegacyStuckDetection();
            return;
        }

        Vec3 currentPos = this.position();
        // The first call only records a reference point.
        if (lastStuckCheckPos == null) {
            lastStuckCheckPos = currentPos;
            stuckTicks = 0;
            return;
        }

        double distSqFromLast = currentPos.distanceToSqr(lastStuckCheckPos);
        // Moving less than 0.2 blocks (squared distance below 0.04) counts as stuck. A larger move
        // resets the counters and the reference point.
        if (distSqFromLast < 0.2 * 0.2) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
            pathRetryCount = 0;
            lastStuckCheckPos = currentPos;
        }

        // Run once per tick, this reroutes after 40 stuck ticks, up to 5 times. If the sixth
        // 40-tick window also passes without progress, that is 240 ticks in all, the path is
        // dropped.
        if (stuckTicks >= STUCK_THRESHOLD) {
            if (pathRetryCount < MAX_PATH_RETRIES) {
                tryFindAlternativeRoute();
                pathRetryCount++;
                stuckTicks = 0;
                lastStuckCheckPos = currentPos;
            } else {
                nav.stop();
                resetLegacyStuckDetection();
            }
        }
    }

    private void resetLegacyStuckDetection() {
        stuckTicks = 0;
        pathRetryCount = 0;
        lastStuckCheckPos = null;
    }

    /**
     * Subclasses can replace the rerouting; the default asks AlternativeWaypointFinder with factor
     * 1.0.
     */
    protected void tryFindAlternativeRoute() {
        AlternativeWaypointFinder.reroute(this, 1.0);
    }

    // ====== STATE HELPERS ======
    
    protected boolean isNight() {
        // On the client this is always false, because DayNightDetector needs a server level.
        if (this.level() == null) return false;
        if (this.level() instanceof ServerLevel serverLevel) {
            return DayNightDetector.isNight(serverLevel);
        }
        return false;
    }
    
    /**
     * Server-only, like isNight. It also drives shouldStopWorking.
     */
    protected boolean shouldBeHeadingHome() {
        if (this.level() == null) return false;
        if (this.level() instanceof ServerLevel serverLevel) {
            return DayNightDetector.shouldBeHomeOrSleeping(serverLevel);
        }
        return false;
    }
    
    public boolean shouldStopWorking() {
        return shouldBeHeadingHome();
    }
    
    /**
     * Finds the nearest hostile within the radius using the cached target lookup.
     */
    protected LivingEntity findNearestHostile(double radius) {
        // Lookups go through the per-entity cache, keyed on the current tickCount.
        return hostileTargetCache.findNearest(this, radius, this.tickCount);
    }
    
    // ====== SLEEP TICK ======
    
    protected void trySleepTick() {
        // Three cases are handled in order: a sleeper during day wakes up, an awake worker at
        // night is steered to bed, and an awake worker at home time during day without a home
        // looks for one.
        if (this.level().isClientSide) return;
        
        if (isSleepingIV && !isNight()) {
            wakeUp();
            if (stateManager != null) {
                long dt = this.level().getDayTime() % 24000;
                boolean isMorning = (dt <= EXTENDED_MORNING_END || dt >= DAWN_START);
                if (isMorning) {
                    if (this.citizenNeeds != null) this.citizenNeeds.resetDailyFlags();
                    com.fenravan.iv.citizen.needs.BreakfastGoal.clearFloorSync();
                    com.fenravan.iv.citizen.needs.MorningHygieneGoal.clearMusicState();
                    // Staggered dawn wake-up: entity id 23 gives (23 % 10) × 4 = 12 ticks in
                    // WAKING_UP before MORNING_HYGIENE.
                    int stagger = (this.getId() % 10) * 4;
                    if (stagger > 0) {
                        stateManager.setState(VillagerStateManager.VillagerDailyState.WAKING_UP);
                        pendingStateChange = VillagerStateManager.VillagerDailyState.MORNING_HYGIENE;
                        pendingStateChangeTicks = stagger;
                        LOGGER.debug("Worker {} dawn wake-up, WAKING_UP (then MORNING_HYGIENE in {} ticks)",
                                this.getId(), stagger);
                    } else {
                        stateManager.setState(VillagerStateManager.VillagerDailyState.MORNING_HYGIENE);
                    }
                } else {
                    stateManager.setState(VillagerStateManager.VillagerDailyState.WORKING);
                }
            }
            return;
        }
        
        // At night any state other than GOING_HOME or SLEEPING is cut off: navigation stops and
        // the state becomes GOING_HOME.
        if (!isSleepingIV && isNight()) {
            if (stateManager != null) {
                VillagerStateManager.VillagerDailyState current = stateManager.getState();
                if (current != VillagerStateManager.VillagerDailyState.GOING_HOME &&
                    current != VillagerStateManager.VillagerDailyState.SLEEPING) {
                    this.getNavigation().stop();
                    this.stopSmartNavigation();
                    this.setDeltaMovement(0, 0, 0);
                    stateManager.setState(VillagerStateManager.VillagerDailyState.GOING_HOME);
                    LOGGER.info("Worker {} night started, stopping current navigation and switching to GOING_HOME.", this.getId());
                }
            }
            
            // The bed, teleport and navigation work below runs on every 10th tick only.
            if (this.tickCount % 10 != 0) return;
            
            // Sleeping works from up to 4 blocks away, so a worker already near its bed goes
            // straight to sleep.
            if (trySleepInAssignedBedIfPossible()) {
                if (stateManager != null) {
                    stateManager.setState(VillagerStateManager.VillagerDailyState.SLEEPING);
                }
                return;
            }
            
            // The bed foot is the target when valid; otherwise the home position is used.
            BlockPos home = getHome();
            BlockPos bed = getValidAssignedBedFootPos();
            BlockPos targetPos = (bed != null) ? bed : home;
            if (targetPos != null && !this.blockPosition().closerThan(targetPos, 4)) {
                // The stuck counter goes up once per 10-tick pass while the worker is 4 or more
                // blocks from the target. Past 300 passes the worker is teleported beside the bed,
                // or near home when it has none, and the counter starts again. Before that, home
                // navigation is re-requested on every 40th tick.
                if (bed == null && sleepNavigationStuckTicks > MAX_SLEEP_STUCK_TICKS) {
                    sleepNavigationStuckTicks = 0;
                    return;
                }
                sleepNavigationStuckTicks++;
                if (sleepNavigationStuckTicks > MAX_SLEEP_STUCK_TICKS) {
                    BlockPos safeTarget = (bed != null)
                        ? findStandUpPos(bed)
                        : findSafeWorkerTeleportNear(targetPos, 4);
                    if (safeTarget != null) {
                        this.teleportTo(
                            safeTarget.getX() + 0.5,
                            safeTarget.getY(),
                            safeTarget.getZ() + 0.5
                        );
                        LOGGER.warn("Worker {} EMERGENCY TELEPORT safely near {} after {} stuck ticks",
                            this.getId(), targetPos.toShortString(), sleepNavigationStuckTicks);
                    } else {
                        LOGGER.warn("Worker {} emergency teleport skipped: no safe landing near {}",
                            this.getId(), targetPos.toShortString());
                    }
                    sleepNavigationStuckTicks = 0;
                    if (safeTarget != null && bed != null) {
                        trySleepInAssignedBedIfPossible();
                    }
                } else {
                    if (this.tickCount % 40 == 0) {
                        this.smartNavigateToHome(targetPos);
                    }
                }
            } else {
                sleepNavigationStuckTicks = 0;
            }
            return;
        }
        
        // During day the stuck counter is cleared so a new night starts from zero.
        if (!isNight()) {
            sleepNavigationStuckTicks = 0;
        }
        
        // At home time before night, a worker with no home searches 24 blocks for one every 40
        // ticks. A found home is also stored as iv_home_anchor, which isInHomeArea reads.
        if (!isSleepingIV && shouldBeHeadingHome() && !isNight()) {
            BlockPos home = getHome();
            if (home == null && tickCount % 40 == 0) {
                BlockPos found = findNearestVillagersHome(24);
                if (found != null) {
                    setHome(found);
                    this.getPersistentData().putLong("iv_home_anchor", found.asLong());
                }
            }
        }
    }
    
    /**
     * Scans a box of ±radius horizontally and -2 to +4 vertically around center, skipping unloaded
     * chunks. It returns the unoccupied bed part closest to the worker, not to center. A radius of
     * 3 checks 7 × 7 × 7 = 343 positions.
     */
    public BlockPos findNearbyBed(BlockPos center, int radius) {
        if (center == null || level() == null) return null;
        
        BlockPos closestBed = null;
        double closestDist = Double.MAX_VALUE;
        
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 4; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level().hasChunkAt(checkPos)) continue;
                    
                    BlockState state = level().getBlockState(checkPos);
                    if (state.getBlock() instanceof BedBlock) {
                        if (!state.getValue(BedBlock.OCCUPIED)) {
                            double dist = checkPos.distSqr(this.blockPosition());
                            if (dist < closestDist) {
                                closestDist = dist;
                                closestBed = checkPos.immutable();
                            }
                        }
                    }
                }
            }
        }
        
        return closestBed;
    }
    
    /**
     * Returns the foot half for a bed head, and the input unchanged for a foot, a non-bed block,
     * an unloaded chunk or a null input.
     */
    private BlockPos resolveBedFootPos(BlockPos bedPos) {
        if (bedPos == null || level() == null) return bedPos;
        if (!level().hasChunkAt(bedPos)) return bedPos;
        BlockState state = level().getBlockState(bedPos);
        if (!(state.getBlock() instanceof BedBlock)) return bedPos;
        try {
            BedPart part = state.getValue(BedBlock.PART);
            Direction facing = state.getValue(BedBlock.FACING);
            // The head lies one block along FACING from the foot, so stepping opposite to FACING
            // from the head reaches the foot.
            if (part != BedPart.HEAD) return bedPos;
            return bedPos.relative(facing.getOpposite());
        } catch (Exception ignored) {
            return bedPos;
        }
    }
    
    /**
     * Both halves must be in loaded chunks. Each half's flag is set on its own, and a failure on
     * one half does not stop the other.
     */
    private void setBedOccupiedBoth(BlockPos footPos, boolean occupied) {
        if (footPos == null || level() == null) return;
        if (!level().hasChunkAt(footPos)) return;
        BlockState footState = level().getBlockState(footPos);
        if (!(footState.getBlock() instanceof BedBlock)) return;
        
        Direction facing;
        try {
            facing = footState.getValue(BedBlock.FACING);
        } catch (Exception e) {
            return;
        }
        BlockPos headPos = footPos.relative(facing);
        if (!level().hasChunkAt(headPos)) return;
        
        try {
            if (footState.hasProperty(BedBlock.OCCUPIED)) {
                level().setBlock(footPos, footState.setValue(BedBlock.OCCUPIED, occupied), Block.UPDATE_ALL);
            }
        } catch (Exception ignored) {}
        
        BlockState headState = level().getBlockState(headPos);
        if (headState.getBlock() instanceof BedBlock) {
            try {
                if (headState.hasProperty(BedBlock.OCCUPIED)) {
                    level().setBlock(headPos, headState.setValue(BedBlock.OCCUPIED, occupied), Block.UPDATE_ALL);
                }
            } catch (Exception ignored) {}
        }
    }
    
    /**
     * Checks that both halves of the assigned bed still exist. A missing bed clears the
     * assignment. An unloaded chunk returns null without clearing, so the bed counts as
     * unavailable only for this call.
     */
    public BlockPos getValidAssignedBedFootPos() {
        if (level() == null) return null;
        BlockPos assigned = getAssignedBedPos();
        if (assigned == null) return null;
        
        BlockPos foot = resolveBedFootPos(assigned);
        if (!level().hasChunkAt(foot)) {
            LOGGER.debug("Worker {} bed validation skipped - chunk not loaded at {}", 
                this.getId(), foot);
            return null;
        }
        
        BlockState state = level().getBlockState(foot);
        if (!(state.getBlock() instanceof BedBlock)) {
            LOGGER.info("Worker {} assigned bed at {} was destroyed (block is {}), clearing assignment", 
                this.getId(), foot, state.getBlock().getClass().getSimpleName());
            setAssignedBedPos(null);
            return null;
        }
        
        try {
            Direction facing = state.getValue(BedBlock.FACING);
            BlockPos head = foot.relative(facing);
            if (!level().hasChunkAt(head)) {
                LOGGER.debug("Worker {} bed head validation skipped - chunk not loaded at {}", 
                    this.getId(), head);
                return null;
            }
            
            BlockState headState = level().getBlockState(head);
            if (!(headState.getBlock() instanceof BedBlock)) {
                LOGGER.info("Worker {} assigned bed head at {} was destroyed, clearing assignment", 
                    this.getId(), head);
                setAssignedBedPos(null);
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        
        return foot;
    }
    
    /**
     * Returns true at once when already asleep. Otherwise the worker needs a valid, unoccupied bed
     * and must be within 4 blocks (squared distance below 16) of the foot, the head, or the block
     * behind the foot.
     */
    public boolean trySleepInAssignedBedIfPossible() {
        if (level() == null || level().isClientSide) return false;
        if (isSleepingIV) return true;
        
        BlockPos foot = getValidAssignedBedFootPos();
        if (foot == null) return false;
        
        BlockState state = level().getBlockState(foot);
        if (!(state.getBlock() instanceof BedBlock)) return false;
        
        try {
            if (state.getValue(BedBlock.OCCUPIED)) return false;
        } catch (Exception ignored) {}
        
        if (!this.blockPosition().closerThan(foot, 4.0)) {
            try {
                Direction facing = state.getValue(BedBlock.FACING);
                BlockPos head = foot.relative(facing);
                BlockPos stand = foot.relative(facing.getOpposite());
                if (!this.blockPosition().closerThan(head, 4.0) &&
                    !this.blockPosition().closerThan(stand, 4.0)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        
        // The result reflects whether sleepInBed actually switched the worker to sleeping.
        setBedPosition(foot);
        sleepInBed(foot);
        return isSleepingIV;
    }
    
    /**
     * Candidates lie around both halves: beyond the foot end first, then the clockwise side, the
     * counter-clockwise side and the head end. The first one that passes
     * isSafeWorkerStandingPosition wins. Null means no collision-safe spot next to the bed.
     */
    private BlockPos findStandUpPos(BlockPos footPos) {
        if (footPos == null || level() == null) return null;
        if (!level().hasChunkAt(footPos)) return null;
        BlockState bedState = level().getBlockState(footPos);
        if (!(bedState.getBlock() instanceof BedBlock)) return null;
        Direction facing;
        try {
            facing = bedState.getValue(BedBlock.FACING);
        } catch (Exception e) {
            return null;
        }
        BlockPos headPos = footPos.relative(facing);
        BlockPos[] candidates = {
            footPos.relative(facing.getOpposite()),
            headPos.relative(facing.getOpposite()),
            footPos.relative(facing.getClockWise()),
            headPos.relative(facing.getClockWise()),
            footPos.relative(facing.getCounterClockWise()),
            headPos.relative(facing.getCounterClockWise()),
            footPos.relative(facing),
            headPos.relative(facing)
        };
        for (BlockPos p : candidates) {
            if (isSafeWorkerStandingPosition(p)) return p;
        }
        return null;
    }

    /**
     * The target itself is tried first. Otherwise the whole box is searched and the candidate with
     * the smallest squared distance to the target is kept.
     */
    private BlockPos findSafeWorkerTeleportNear(BlockPos target, int radius) {
        if (target == null || level() == null) return null;
        if (isSafeWorkerStandingPosition(target)) return target;

        // The radius is clamped to 1–8. A radius of 4 searches 9 × 9 × 7 = 567 positions, 3 above
        // and below included.
        int boundedRadius = Math.max(1, Math.min(radius, 8));
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -boundedRadius; dx <= boundedRadius; dx++) {
            for (int dz = -boundedRadius; dz <= boundedRadius; dz++) {
                // Also search up to 3 blocks above and below the target
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos candidate = target.offset(dx, dy, dz);
                    if (!isSafeWorkerStandingPosition(candidate)) continue;
                    double distance = candidate.distSqr(target);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    /**
     * A spot is safe when its chunk is loaded, the block below has a sturdy top face, and the feet
     * and head blocks have no collision and no fluid.
     */
    private boolean isSafeWorkerStandingPosition(BlockPos pos) {
        if (pos == null || level() == null || !level().hasChunkAt(pos)) return false;
        BlockPos head = pos.above();
        BlockPos ground = pos.below();
        BlockState feetState = level().getBlockState(pos);
        BlockState headState = level().getBlockState(head);
        BlockState groundState = level().getBlockState(ground);
        if (!groundState.isFaceSturdy(level(), ground, Direction.UP)) return false;
        if (!feetState.getCollisionShape(level(), pos).isEmpty()) return false;
        if (!headState.getCollisionShape(level(), head).isEmpty()) return false;
        if (!feetState.getFluidState().isEmpty() || !headState.getFluidState().isEmpty()) return false;

        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;
        // The worker's real bounding box, moved to the block center, must also be inside the world
        // border and collide with nothing, so taller or wider hitboxes are checked correctly.
        AABB landingBox = this.getBoundingBox().move(x - this.getX(), y - this.getY(), z - this.getZ());
        return level().getWorldBorder().isWithinBounds(landingBox)
                && level().noCollision(this, landingBox);
    }
    
    /**
     * Returns the first bed found in scan order within ±1 vertically, resolved to its foot, rather
     * than the nearest one.
     */
    private BlockPos findBedNearPosition(BlockPos center, int radius) {
        if (center == null || level() == null) return null;
        
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level().hasChunkAt(checkPos)) continue;
                    
                    BlockState state = level().getBlockState(checkPos);
                    if (state.getBlock() instanceof BedBlock) {
                        return resolveBedFootPos(checkPos);
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns without effect on the client, when already asleep, for an unloaded chunk or for an
     * occupied bed. When the block is no longer a bed, the stored bed position is cleared.
     */
    protected void sleepInBed(BlockPos bedPos) {
        if (level() == null || level().isClientSide) return;
        
        if (isSleepingIV) return;
        
        BlockPos footPos = resolveBedFootPos(bedPos);
        if (footPos == null || !level().hasChunkAt(footPos)) return;
        
        BlockState footState = level().getBlockState(footPos);
        if (!(footState.getBlock() instanceof BedBlock)) {
            setBedPosition(null);
            return;
        }
        
        try {
            if (footState.getValue(BedBlock.OCCUPIED)) return;
        } catch (Exception ignored) {}
        
        setBedPosition(footPos);
        setBedOccupiedBoth(footPos, true);
        
        // The worker faces opposite to the bed's FACING, the direction from head back toward the
        // foot.
        Direction facing = footState.getValue(BedBlock.FACING);
        float bedYaw = facing.getOpposite().toYRot();
        
        BlockPos headPos = footPos.relative(facing);
        // The worker is placed on the head block at 9/16 of a block up, the same offset tick()
        // snaps sleepers back to.
        this.setPos(headPos.getX() + 0.5, headPos.getY() + 0.5625, headPos.getZ() + 0.5);
        
        this.setYRot(bedYaw);
        this.setYHeadRot(bedYaw);
        this.setYBodyRot(bedYaw);
        
        // The synced head position lets clients offset the render, and tick() uses it to keep the
        // worker in place.
        this.entityData.set(DATA_BED_POS, Optional.of(headPos));
        this.setIsSleepingIV(true);
        this.getNavigation().stop();
        this.stopSmartNavigation();
        this.setDeltaMovement(0, 0, 0);
    }
    
    /**
     * The foot position in iv_bed_pos is written while sleeping and cleared by wakeUp. It is
     * separate from the assigned bed.
     */
    public BlockPos getBedPosition() {
        long bedL = this.getPersistentData().getLong("iv_bed_pos");
        return (bedL == 0) ? null : BlockPos.of(bedL);
    }
    
    public void setBedPosition(BlockPos pos) {
        if (pos != null) {
            this.getPersistentData().putLong("iv_bed_pos", pos.asLong());
        } else {
            this.getPersistentData().remove("iv_bed_pos");
        }
    }

    /**
     * Vanilla stopSleeping only runs when the mod's synced flag is off, so vanilla wake-up paths
     * cannot end the mod's sleep.
     */
    @Override
    public void stopSleeping() {
        if (!this.isSleeping()) {
            super.stopSleeping();
        }
    }

    /**
     * The client only clears the flag. The server clears the occupied flags and stands the worker
     * up next to a bed, or else on safe ground, then resets bed and navigation state.
     */
    public void wakeUp() {
    if (this.level() == null || this.level().isClientSide) {
        this.setIsSleepingIV(false); 
        return;
    }
    
    this.setIsSleepingIV(false);
    
    long dayTime = this.level().getDayTime() % 24000;
    LOGGER.debug("Worker {} woke up physically (dayTime={})", this.getId(), dayTime);
    
    boolean teleported = false;
    
    // The bed slept in comes first. The assigned bed, resolved to its foot, is the fallback.
    BlockPos bedFoot = getBedPosition();
    if (bedFoot == null) {
        bedFoot = getAssignedBedPos();
        if (bedFoot != null) {
            bedFoot = resolveBedFootPos(bedFoot);
            LOGGER.debug("Worker {} wakeUp using assigned bed {} (stored bed was null)",
                this.getId(), bedFoot);
        }
    }
    
    if (bedFoot != null) {
        setBedOccupiedBoth(bedFoot, false);
        BlockPos stand = findStandUpPos(bedFoot);
        if (stand != null) {
            this.setPos(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
            teleported = true;
            LOGGER.debug("Worker {} teleported to stand position {} (from bed {})",
                this.getId(), stand, bedFoot);
        }
    }
    
    // Without a stand-up spot it tries any bed within 2 blocks, then a safe spot within 3 blocks,
    // then a straight downward scan.
    if (!teleported) {
        BlockPos currentPos = this.blockPosition();
        BlockPos nearbyBed = findBedNearPosition(currentPos, 2);
        if (nearbyBed != null) {
            BlockPos stand = findStandUpPos(nearbyBed);
            if (stand != null) {
                this.setPos(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
                teleported = true;
                LOGGER.info("Worker {} found nearby bed {} and teleported to stand position {}",
                    this.getId(), nearbyBed, stand);
                setBedOccupiedBoth(nearbyBed, false);
            }
        }
        
        if (!teleported) {
            BlockPos safeGround = findSafeWorkerTeleportNear(currentPos, 3);
            // The downward scan stops above the world minimum and at most 32 blocks down. At Y 70
            // with a minimum of -64 it checks Y 70 down to 39.
            int minSearchY = Math.max(this.level().getMinBuildHeight(), currentPos.getY() - 32);
            for (int y = currentPos.getY(); safeGround == null && y > minSearchY; y--) {
                BlockPos candidate = new BlockPos(currentPos.getX(), y, currentPos.getZ());
                if (isSafeWorkerStandingPosition(candidate)) safeGround = candidate;
            }
            if (safeGround != null) {
                this.setPos(safeGround.getX() + 0.5, safeGround.getY(), safeGround.getZ() + 0.5);
                LOGGER.warn("Worker {} woke up without a bed and moved to safe ground at {}",
                    this.getId(), safeGround);
            } else {
                LOGGER.warn("Worker {} woke up but no collision-safe ground was available",
                    this.getId());
            }
        }
    }
    
    // The stored bed is cleared even when no safe spot was found, so the next sleep starts fresh.
    this.setBedPosition(null);
    this.stopSmartNavigation();
    this.getNavigation().stop();
    this.sleepNavigationStuckTicks = 0;
}
    
    /**
     * Within 12 blocks (squared distance below 144) of iv_home_anchor counts as the home area. A
     * missing anchor means outside.
     */
    protected boolean isInHomeArea() {
        long homeL = this.getPersistentData().getLong("iv_home_anchor");
        if (homeL == 0) return false;
        BlockPos home = BlockPos.of(homeL);
        return this.blockPosition().closerThan(home, 12.0);
    }

    /**
     * Empty hook called from tick() on both sides; subclasses fill in flee behaviour.
     */
    protected void tryFleeTick() {
    }

    // ====== HOME FINDING ======
    
    protected BlockPos findNearestVillagersHome(int radius) {
        // Server-only lookup through HomeRegistry; the client gets null.
        if (this.level() == null) return null;
        if (this.level() instanceof ServerLevel serverLevel) {
            return HomeRegistry.getInstance().findNearestHome(serverLevel, this.blockPosition(), radius);
        }
        return null;
    }
    
    /**
     * The search radius is max(16, work radius + 8), so a work radius of 10 gives 18. A registered
     * home found within it becomes the anchor first.
     */
    public void assignNearestAnchor() {
        if (this.level() == null) return;
        
        int searchRadius = Math.max(16, getWorkRadius() + 8);
        
        if (this.level() instanceof ServerLevel serverLevel) {
            BlockPos homeResult = HomeRegistry.getInstance().findNearestHome(serverLevel, this.blockPosition(), searchRadius);
            if (homeResult != null) {
                setAnchor(homeResult);
                return;
            }
        }
        
        BlockPos center = this.blockPosition();
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;
        // The fallback block scan is capped at 16 horizontally and ±2 vertically. That is up to 33
        // × 5 × 33 = 5445 block entity checks, and the nearest warehouse becomes the anchor.
        int range = Math.min(searchRadius, 16);
        
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    if (!this.level().hasChunkAt(candidate)) continue;
                    
                    BlockEntity be = this.level().getBlockEntity(candidate);
                    if (be instanceof WarehouseBlockEntity) {
                        double distSq = candidate.distSqr(center);
                        if (distSq < bestDistSq) {
                            bestDistSq = distSq;
                            best = candidate.immutable();
                        }
                    }
                }
            }
        }
        
        if (best != null) {
            setAnchor(best);
        }
    }
    
    // ====== RESOURCE HELPER METHODS ======

    protected boolean isDrinkItem(ItemStack stack) {
        // Hook for the drink test, used by hasSuppliesInInventory and the cached drink count.
        return CitizenNeeds.isWater(stack);
    }

    /**
     * Asks the home block entity for the fridge nearest the worker; null when the home is missing,
     * unloaded or not a home block.
     */
    private BlockPos findFridgeInHome() {
        BlockPos homePos = getHome();
        if (homePos == null || !level().hasChunkAt(homePos)) return null;
        
        BlockEntity be = level().getBlockEntity(homePos);
        if (!(be instanceof VillagersHomeBlockEntity home)) return null;
        
        return home.findNearestFridgeInStructure(this.blockPosition());
    }

    /**
     * Adds an item stack to the worker inventory.
     *
     * @return the remainder that could not be inserted (empty when everything fit)
     */
    public ItemStack insertIntoInventory(ItemStack stack) {
        // Null or empty input yields EMPTY. When the inventory is missing, the whole stack is
        // returned as the remainder.
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        if (this.inventory == null) {
            IntelligentVillagers.LOGGER.warn("insertIntoInventory: missing inventory for {} x{}",
                stack.getItem(), stack.getCount());
            return stack.copy();
        }

        // Works on a copy, so the caller's stack is never changed.
        ItemStack remaining = stack.copy();
        boolean changed = false;
        // Merge into existing compatible stacks first, then fill empty slots
        for (int i = 0; i < this.inventory.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack existing = this.inventory.getItem(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, remaining)) {
                // Example: inserting 40 items where a matching stack holds 50 with a limit of 64
                // merges 14 there. The remaining 26 go to the first empty slot in the second pass.
                int stackLimit = Math.min(this.inventory.getMaxStackSize(), existing.getMaxStackSize());
                int space = Math.max(0, stackLimit - existing.getCount());
                if (space <= 0) continue;
                int moved = Math.min(space, remaining.getCount());
                existing.grow(moved);
                remaining.shrink(moved);
                changed = true;
            }
        }
        for (int i = 0; i < this.inventory.getContainerSize() && !remaining.isEmpty(); i++) {
            if (!this.inventory.getItem(i).isEmpty()) continue;
            int stackLimit = Math.min(this.inventory.getMaxStackSize(), remaining.getMaxStackSize());
            int moved = Math.min(stackLimit, remaining.getCount());
            ItemStack placed = remaining.copy();
            placed.setCount(moved);
            this.inventory.setItem(i, placed);
            remaining.shrink(moved);
            changed = true;
        }
        // setChanged is called once after all moves, which fires the listener that marks the
        // inventory cache dirty.
        if (changed) this.inventory.setChanged();
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }

    /**
     * Inserts the stack into the inventory and drops any leftover into the world
     * when the 27-slot inventory is full.
     */
    public void addToInventory(ItemStack stack) {
        // Whatever does not fit is dropped at the worker's position, on the server only.
        ItemStack remainder = insertIntoInventory(stack);
        if (remainder.isEmpty()) return;

        IntelligentVillagers.LOGGER.warn(
            "addToInventory: inventory full, returning {} x{} to the world",
            remainder.getItem(), remainder.getCount());
        if (this.level() != null && !this.level().isClientSide) {
            this.spawnAtLocation(remainder.copy());
        }
    }

    /**
     * Each stack is tested as food and as drink independently, so a stack matching both counts
     * toward both totals.
     */
    public boolean hasSuppliesInInventory(int minFood, int minWater) {
        if (inventory == null) return false;
        int foodCount = 0;
        int waterCount = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            
            if (com.fenravan.iv.citizen.needs.CitizenNeeds.isFood(stack)) {
                foodCount += stack.getCount();
            }
            if (isDrinkItem(stack)) {
                waterCount += stack.getCount();
            }
        }
        return foodCount >= minFood && waterCount >= minWater;
    }

    // ====== SPEED MODIFIER ======
    
    private static final ResourceLocation NEEDS_SPEED_MODIFIER_ID = 
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "needs_speed_debuff");
    
    /**
     * The previous debuff is always removed first, so at most one needs modifier is present at a
     * time.
     */
    private void applyNeedsSpeedModifier() {
        if (citizenNeeds == null) return;
        AttributeInstance speedAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr == null) return;
        speedAttr.removeModifier(NEEDS_SPEED_MODIFIER_ID);
        float multiplier = citizenNeeds.getMovementMultiplier();
        if (multiplier < 1.0f) {
            // Example: a movement multiplier of 0.7 gives -0.3 of base speed under
            // ADD_MULTIPLIED_BASE, which lowers base speed to 70% before other modifiers. A
            // multiplier of 1 or more adds nothing.
            double modifierValue = multiplier - 1.0;
            AttributeModifier modifier = new AttributeModifier(
                NEEDS_SPEED_MODIFIER_ID, 
                modifierValue, 
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            );
            // Transient modifiers are not saved with the entity; the next throttled update
            // rebuilds this one after a load.
            speedAttr.addTransientModifier(modifier);
        }
    }
    
    // ====== NBT SERIALIZATION ======

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Abort any bridge builds this worker is running before saving
        com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder.abortActorBuilds(this);
        // Vanilla entity data is written first, then this class's extra keys.
        super.addAdditionalSaveData(tag);
        
        // Reading the name can generate and store one, so a worker is never saved without a name.
        String nm = getWorkerName();
        tag.putString("WorkerName", nm);
        
        // Only non-empty slots are written, each tagged with its slot index.
        ListTag inventoryTag = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                inventoryTag.add(stack.save(this.registryAccess(), itemTag));
            }
        }
        tag.put("Inventory", inventoryTag);
        
        tag.putInt("WorkAnimTicks", workAnimTicks);
        tag.putBoolean("IsSleepingIV", isSleepingIV);
        
        if (citizenNeeds != null) {
            CompoundTag needsTag = new CompoundTag();
            citizenNeeds.save(needsTag);
            tag.put("CitizenNeeds", needsTag);
        }
        
        if (stateManager != null) {
            CompoundTag stateTag = new CompoundTag();
            stateManager.save(stateTag);
            tag.put("StateManager", stateTag);
        }
        
        // The route cache is only saved when the manager exists. On load it is restored through
        // getSmartNavigation, which creates one.
        if (smartNav != null) {
            CompoundTag routeCacheTag = new CompoundTag();
            smartNav.getRouteCache().save(routeCacheTag);
            tag.put("RouteCache", routeCacheTag);
        }
        
        tag.putBoolean("PaidForToday", paidForToday);
        tag.putLong("LastPayDay", lastPayDay);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Every key is optional, so older or partial saves load with the defaults for missing
        // parts.
        super.readAdditionalSaveData(tag);
        
        if (tag.contains("WorkerName")) {
            // setWorkerName also updates the vanilla name and the home roster when the home chunk
            // is loaded.
            setWorkerName(tag.getString("WorkerName"));
        }
        
        if (tag.contains("Inventory")) {
            // List type 10 is the compound tag type, so only compound entries are returned.
            ListTag inventoryTag = tag.getList("Inventory", 10);
            for (int i = 0; i < inventoryTag.size(); i++) {
                CompoundTag itemTag = inventoryTag.getCompound(i);
                // The mask turns the signed slot byte into 0–255. The bounds check drops entries
                // at index 27 or above.
                int slot = itemTag.getByte("Slot") & 255;
                if (slot >= 0 && slot < inventory.getContainerSize()) {
                    inventory.setItem(slot, ItemStack.parse(this.registryAccess(), itemTag).orElse(ItemStack.EMPTY));
                }
            }
        }
        
        if (tag.contains("WorkAnimTicks")) {
            workAnimTicks = tag.getInt("WorkAnimTicks");
        }
        
        if (tag.contains("IsSleepingIV")) {
            boolean wasSleeping = tag.getBoolean("IsSleepingIV");
            // Only a saved sleeping state is restored. The synced flag is set too, and the bed
            // head is taken from the saved position, which sleepInBed placed on the head block.
            if (wasSleeping) {
                this.isSleepingIV = wasSleeping;
                this.entityData.set(DATA_SLEEPING_IV, true);
                this.entityData.set(DATA_BED_POS, Optional.of(this.blockPosition()));
                this.setPose(Pose.SLEEPING);
            }
        }
        
        // Needs and state are loaded into the existing objects when present, or into new ones when
        // null.
        if (tag.contains("CitizenNeeds")) {
            if (citizenNeeds == null) {
                citizenNeeds = new com.fenravan.iv.citizen.needs.CitizenNeeds();
            }
            citizenNeeds.load(tag.getCompound("CitizenNeeds"));
        }
        
        if (tag.contains("StateManager")) {
            if (stateManager == null) {
                stateManager = new VillagerStateManager(this);
            }
            stateManager.load(tag.getCompound("StateManager"));
        }
        
        if (tag.contains("RouteCache")) {
            getSmartNavigation().getRouteCache().load(tag.getCompound("RouteCache"));
        }
        
        if (tag.contains("PaidForToday")) {
            paidForToday = tag.getBoolean("PaidForToday");
        }
        if (tag.contains("LastPayDay")) {
            lastPayDay = tag.getLong("LastPayDay");
        }
    }

    // ====== PAYROLL ======
    
    public boolean isPaidForToday() { return paidForToday; }
    /**
     * Plain payroll accessors; the values are saved with the entity.
     */
    public void setPaidForToday(boolean paid) { this.paidForToday = paid; }
    public long getLastPayDay() { return lastPayDay; }
    public void setLastPayDay(long day) { this.lastPayDay = day; }

    // ====== REGISTRATION WITH HOME ======
    
    protected void registerWithHome() {
        // Server-only, and only when the home chunk is loaded. An unknown worker is registered; a
        // known one gets its name refreshed.
        if (this.level() == null || this.level().isClientSide) return;
        
        BlockPos homePos = getHome();
        if (homePos == null || !this.level().hasChunkAt(homePos)) return;
        
        BlockEntity be = this.level().getBlockEntity(homePos);
        if (be instanceof VillagersHomeBlockEntity home) {
            if (!home.hasWorker(this.getUUID())) {
                // The type is the class's simple name with "Entity" removed, for example
                // MinerEntity becomes Miner.
                String workerType = this.getClass().getSimpleName().replace("Entity", "");
                home.registerWorker(this.getUUID(), getWorkerName(), workerType);
            } else {
                home.updateCitizenName(this.getUUID(), getWorkerName());
            }
            
            // Load assigned bed from home if we don't have one
            if (getAssignedBedPos() == null) {
                // A bed assigned by the home is adopted only when this worker has no bed yet.
                BlockPos bedPos = home.getAssignedBed(this.getUUID());
                if (bedPos != null) {
                    setAssignedBedPos(bedPos);
                    LOGGER.debug("Worker {} loaded rental-assigned bed at {}", this.getId(), bedPos);
                }
            }
        }
    }

    /**
     * Same derivation as the type sent in registerWithHome.
     */
    public String getWorkerType() {
        return this.getClass().getSimpleName().replace("Entity", "");
    }
    
    // ====== MISSING ITEM REPORTING WITH TTS ======
    
    private long lastMissingItemReportTick = 0;
    /**
     * At least 400 game ticks between two reports from the same worker.
     */
    private static final long MISSING_ITEM_REPORT_COOLDOWN = 400;
    
    /**
     * Server-only. After the cooldown it needs an owner UUID in persistent data and that owner
     * online; it then sends a chat line and speech.
     */
    protected void reportMissingItemWithTTS(String itemName) {
        if (this.level() == null || this.level().isClientSide) return;
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        
        long currentTick = this.level().getGameTime();
        // The cooldown timestamp is updated before the owner checks, so a report without an online
        // owner still starts the cooldown.
        if (currentTick - lastMissingItemReportTick < MISSING_ITEM_REPORT_COOLDOWN) {
            return;
        }
        lastMissingItemReportTick = currentTick;
        
        UUID ownerUUID = null;
        if (this.getPersistentData().hasUUID("OwnerUUID")) {
            ownerUUID = this.getPersistentData().getUUID("OwnerUUID");
        }
        if (ownerUUID == null) return;
        
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
        if (player == null) return;
        
        String playerName = player.getName().getString();
        String workerName = getWorkerName();
        String language = com.fenravan.iv.tts.CitizenSpeechSystem.getLanguageFromVoice();
        
        String ttsMessage = buildMissingItemTTSMessage(playerName, itemName, language);
        // The chat line uses legacy section-sign colour codes around the worker name and item
        // name.
        String chatMessage = "§e[" + workerName + "] §cBrauche: §f" + itemName;
        player.displayClientMessage(Component.literal(chatMessage), false);
        
        com.fenravan.iv.tts.CitizenSpeechSystem.speak(this, workerName, ttsMessage, null, player);
    }
    
    /**
     * Strips count markers such as "(2/8)" and joins list items with " und ". "Oak Log (2/8)"
     * becomes "Oak Log", and "Stone, Sand" becomes "Stone und Sand". The language code then picks
     * the sentence, with German as the default for any unlisted code.
     */
    private String buildMissingItemTTSMessage(String playerName, String itemName, String language) {
        String cleanItemName = itemName.replaceAll("\\([0-9]+/[0-9]+\\)", "").trim();
        cleanItemName = cleanItemName.replace(", ", " und ");
        
        return switch (language) {
            case "en" -> playerName + ", please bring me " + cleanItemName + ", so I can continue my work.";
            case "fr" -> playerName + ", s'il vous plaît apportez-moi " + cleanItemName + ", pour que je puisse continuer mon travail.";
            case "es" -> playerName + ", por favor tráeme " + cleanItemName + ", para que pueda continuar mi trabajo.";
            case "hr" -> playerName + ", molim te donesi mi " + cleanItemName + ", da mogu nastaviti s radom.";
            default -> playerName + ", bitte bringe mir " + cleanItemName + ", damit ich meine Arbeit fortsetzen kann.";
        };
    }
    
    @Override
    public UUID getOwnerUUID() {
        // The owner is stored as a UUID in persistent data; null means none.
        if (this.getPersistentData().hasUUID("OwnerUUID")) {
            return this.getPersistentData().getUUID("OwnerUUID");
        }
        return null;
    }
    
    /**
     * Passing null removes the owner key.
     */
    public void setOwnerUUID(UUID uuid) {
        if (uuid != null) {
            this.getPersistentData().putUUID("OwnerUUID", uuid);
        } else {
            this.getPersistentData().remove("OwnerUUID");
        }
    }

    // ====== LADDER CLIMBING SYSTEM INTEGRATION ======

    private WorkerLadderHelper ladderHelper = null;

    /**
     * Starts dirty so the first query builds the cache.
     */
    private boolean inventoryCacheDirty = true;
    private int cachedLadders = 0;
    private int cachedFood = 0;
    private int cachedDrink = 0;
    private boolean hasCachedAxe = false;
    private boolean hasCachedPickaxe = false;

    /**
     * Called by the inventory listener on every container change.
     */
    public void markInventoryDirty() {
        this.inventoryCacheDirty = true;
    }

    /**
     * Total count per item type across all slots, rebuilt with the other cached values.
     */
    private final java.util.Map<net.minecraft.world.item.Item, Integer> itemCounts = new java.util.HashMap<>();

    /**
     * One full pass rebuilds all cached values. itemCounts includes every item, while each stack
     * adds to at most one category, checked in the order ladder, food, drink, axe, pickaxe. An
     * item that is both food and drink counts only as food here.
     */
    private void syncInventoryIfNeeded() {
        if (!inventoryCacheDirty) return;

        SimpleContainer inv = getInventory();
        this.cachedLadders = 0;
        this.cachedFood = 0;
        this.cachedDrink = 0;
        this.hasCachedAxe = false;
        this.hasCachedPickaxe = false;
        this.itemCounts.clear();

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;

            net.minecraft.world.item.Item item = stack.getItem();
            itemCounts.put(item, itemCounts.getOrDefault(item, 0) + stack.getCount());

            if (stack.is(net.minecraft.world.item.Items.LADDER)) {
                this.cachedLadders += stack.getCount();
            } else if (com.fenravan.iv.citizen.needs.CitizenNeeds.isFood(stack)) {
                this.cachedFood += stack.getCount();
            } else if (isDrinkItem(stack)) {
                this.cachedDrink += stack.getCount();
            } else if (stack.is(net.minecraft.tags.ItemTags.AXES)) {
                this.hasCachedAxe = true;
            } else if (stack.getItem() instanceof net.minecraft.world.item.PickaxeItem) {
                this.hasCachedPickaxe = true;
            }
        }

        this.inventoryCacheDirty = false;
    }

    /**
     * Every cached getter first rebuilds the cache when it is dirty, so results always match the
     * current inventory.
     */
    public int getCachedItemCount(net.minecraft.world.item.Item item) {
        syncInventoryIfNeeded();
        return itemCounts.getOrDefault(item, 0);
    }

    public int getCachedLadders() {
        syncInventoryIfNeeded();
        return cachedLadders;
    }

    public int getCachedFood() {
        syncInventoryIfNeeded();
        return cachedFood;
    }

    public int getCachedDrink() {
        syncInventoryIfNeeded();
        return cachedDrink;
    }

    /**
     * An axe held in the main hand also counts, since taking it into the hand removes it from the
     * inventory.
     */
    public boolean hasAxe() {
        syncInventoryIfNeeded();
        // An axe taken into the hand for work has left the inventory but is still had.
        return hasCachedAxe || getMainHandItem().is(net.minecraft.tags.ItemTags.AXES);
    }

    public boolean hasPickaxe() {
        syncInventoryIfNeeded();
        return hasCachedPickaxe;
    }

    /**
     * Created on first use with a supplier that always returns this worker's inventory.
     */
    public WorkerLadderHelper getLadderHelper() {
        if (ladderHelper == null) {
            ladderHelper = new WorkerLadderHelper(this, this::getInventory);
        }
        return ladderHelper;
    }

    private LadderClimbingSystem.LadderPlacementCallback cachedLadderCallback = null;

    /**
     * Built once and reused for every ladder request.
     */
    public LadderClimbingSystem.LadderPlacementCallback getDefaultLadderCallback() {
        if (cachedLadderCallback == null) {
            cachedLadderCallback = createLadderCallback();
        }
        return cachedLadderCallback;
    }

    /**
     * Adapts the ladder climbing system to the worker's ladder helper. Ladder placement target
     * search goes to findLadderPlacementForTarget.
     */
    protected LadderClimbingSystem.LadderPlacementCallback createLadderCallback() {
        return new LadderClimbingSystem.LadderPlacementCallback() {
            @Override
            public boolean placeLadder(BlockPos pos, Direction facing) {
                // The facing argument is not passed on; only the position reaches the helper.
                return getLadderHelper().placeLadderAt(pos);
            }

            @Override
            public boolean removeLadder(BlockPos pos) {
                return getLadderHelper().removeLadderAt(pos);
            }

            @Override
            public boolean hasLaddersInInventory() {
                return getLadderHelper().countLaddersInInventory() > 0;
            }

            @Override
            public boolean consumeLadder() {
                return getLadderHelper().consumeLadder();
            }

            @Override
            public void returnLadder() {
                getLadderHelper().addLadderToInventory();
            }

            @Override
            public BlockPos findNextLadderPosition(BlockPos currentPos, BlockPos targetPos) {
                return findLadderPlacementForTarget(currentPos, targetPos);
            }
        };
    }

    /**
     * Default has no placement strategy and returns null; subclasses override it.
     */
    protected BlockPos findLadderPlacementForTarget(BlockPos currentPos, BlockPos targetPos) {
        return null;
    }

    /**
     * The held item decides the tool kind. When it maps to NONE, the subclass default is used.
     */
    public void triggerWorkSwing() {
        WorkToolAnimator.ToolKind kind = WorkToolAnimator.detectToolKind(this.getMainHandItem());
        if (kind == WorkToolAnimator.ToolKind.NONE) {
            kind = getDefaultWorkToolKind();
        }
        triggerWorkSwing(kind);
    }

    /**
     * A null kind becomes HAND. Each swing restarts the 20-tick pose timeout and clears any
     * precise-hit flag.
     */
    public void triggerWorkSwing(WorkToolAnimator.ToolKind kind) {
        this.swing(InteractionHand.MAIN_HAND);
        this.workAnimTicks = 10;
        this.workToolAnimTicks = WORK_TOOL_ANIM_TIMEOUT;
        WorkToolAnimator.ToolKind safeKind = kind == null ? WorkToolAnimator.ToolKind.HAND : kind;
        // The animation sequence only increases when no swing was active or the kind changes.
        // Repeated axe swings keep one pose running, while switching to a pickaxe restarts it.
        boolean restartPose = !this.entityData.get(DATA_WORKING_TOOL)
                || this.entityData.get(DATA_WORK_TOOL_KIND).intValue() != safeKind.ordinal();
        this.entityData.set(DATA_WORK_TOOL_KIND, safeKind.ordinal());
        this.entityData.set(DATA_PRECISE_WORK_HIT, false);
        if (restartPose) {
            this.entityData.set(DATA_WORK_ANIMATION_SEQUENCE,
                    this.entityData.get(DATA_WORK_ANIMATION_SEQUENCE) + 1);
        }
        this.entityData.set(DATA_WORKING_TOOL, true);
    }

    public void triggerPreciseAxeSwing(double hitX, double hitY, double hitZ) {
        triggerPreciseToolSwing(WorkToolAnimator.ToolKind.AXE, hitX, hitY, hitZ);
    }

    public void triggerPreciseToolSwing(WorkToolAnimator.ToolKind kind, double hitX, double hitY, double hitZ) {
        // Non-finite hit coordinates are ignored entirely, so a NaN never reaches the synced
        // offsets.
        if (!Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)) {
            return;
        }
        this.swing(InteractionHand.MAIN_HAND);
        this.workAnimTicks = 18;
        this.workToolAnimTicks = WORK_TOOL_ANIM_TIMEOUT;
        this.entityData.set(DATA_WORK_TOOL_KIND,
                (kind == null ? WorkToolAnimator.ToolKind.HAND : kind).ordinal());
        // Offsets are clamped per axis. A hit 12 blocks east is stored as dx 8.0.
        this.entityData.set(DATA_WORK_HIT_DX, (float) net.minecraft.util.Mth.clamp(hitX - this.getX(), -8.0, 8.0));
        this.entityData.set(DATA_WORK_HIT_DY, (float) net.minecraft.util.Mth.clamp(hitY - this.getY(), -8.0, 8.0));
        this.entityData.set(DATA_WORK_HIT_DZ, (float) net.minecraft.util.Mth.clamp(hitZ - this.getZ(), -8.0, 8.0));
        this.entityData.set(DATA_PRECISE_WORK_HIT, true);
        // A precise swing always restarts the pose, unlike triggerWorkSwing.
        this.entityData.set(DATA_WORK_ANIMATION_SEQUENCE,
                this.entityData.get(DATA_WORK_ANIMATION_SEQUENCE) + 1);
        this.entityData.set(DATA_WORKING_TOOL, true);
    }

    public boolean hasPreciseWorkHit() {
        return this.entityData.get(DATA_PRECISE_WORK_HIT);
    }

    public float getPreciseWorkHitDx() {
        return this.entityData.get(DATA_WORK_HIT_DX);
    }

    public float getPreciseWorkHitDy() {
        return this.entityData.get(DATA_WORK_HIT_DY);
    }

    public float getPreciseWorkHitDz() {
        return this.entityData.get(DATA_WORK_HIT_DZ);
    }

    /**
     * A copy of the tool goes into the main hand only when the hand is empty or holds something
     * different; the swing runs either way.
     */
    public void doToolWork(ItemStack tool) {
        if (tool != null && !tool.isEmpty()) {
            ItemStack current = this.getMainHandItem();
            // Comparing item and components avoids replacing an identical held tool on every work
            // step.
            if (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, tool)) {
                this.setItemInHand(InteractionHand.MAIN_HAND, tool.copy());
            }
        }
        triggerWorkSwing();
    }

    /**
     * Ends the tool pose at once, without waiting for the countdown in tick().
     */
    public void clearWorkTool() {
        this.entityData.set(DATA_WORKING_TOOL, false);
        this.entityData.set(DATA_WORK_TOOL_KIND, WorkToolAnimator.ToolKind.NONE.ordinal());
        this.entityData.set(DATA_PRECISE_WORK_HIT, false);
        this.workToolAnimTicks = 0;
    }

    @Override
    public void die(DamageSource cause) {
        if (!this.level().isClientSide) {
            getLadderHelper().removeAllTemporaryBlocks();
            clearBedOccupiedOnDeath();
        }
        super.die(cause);
    }

    /**
     * The assigned position is treated as the foot; the head is one block along FACING. Any
     * exception is swallowed, so a broken bed cannot stop death handling.
     */
    private void clearBedOccupiedOnDeath() {
        try {
            BlockPos bedPos = getAssignedBedPos();
            if (bedPos != null && this.level().isLoaded(bedPos)) {
                BlockState bedState = this.level().getBlockState(bedPos);
                if (bedState.getBlock() instanceof BedBlock) {
                    if (bedState.getValue(BedBlock.OCCUPIED)) {
                        // Flag 2 sends the change to clients, unlike the UPDATE_ALL used by
                        // setBedOccupiedBoth.
                        this.level().setBlock(bedPos, bedState.setValue(BedBlock.OCCUPIED, false), 2);
                    }
                    Direction headDir = bedState.getValue(BedBlock.FACING);
                    BlockPos headPos = bedPos.relative(headDir);
                    BlockState headState = this.level().getBlockState(headPos);
                    if (headState.getBlock() instanceof BedBlock && headState.getValue(BedBlock.OCCUPIED)) {
                        this.level().setBlock(headPos, headState.setValue(BedBlock.OCCUPIED, false), 2);
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
