/*
 * Runs a player-hired helper mob that follows its owner, works through a build and mining state
 * machine, and turns back into a vanilla villager once its rental days run out. Each server tick
 * samples the nearest-player distance into a navigation LOD tier, ticks RentalCitizenBuildManager,
 * and then ticks managed navigation; the tier decides how often pathing work runs. A custom move
 * control stands down whenever the build manager owns direct movement, and it counts move commands
 * so callers can detect new ones. Synced entity data carries name, job, days, follow flag and
 * tool-animation state to clients, while NBT persists those together with inventory, ladder and
 * build-manager state. A Town Hall recovery snapshot is captured while alive and is only committed
 * or saved once the entity is dead, bound to its owner and dimension.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.citizen.RentalTownHallRecoveryStore;
import com.fenravan.iv.citizen.blueprint.BuildPlanner;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.pathfinding.CitizenGroundPathNavigation;
import com.fenravan.iv.pathfinding.ConstructionWorkStand;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.NavigationContext;
import com.fenravan.iv.pathfinding.NavigationLOD;
import com.fenravan.iv.pathfinding.NavigationObstacleClearer;
import com.fenravan.iv.pathfinding.RentalFollowWaterEscape;
import com.fenravan.iv.pathfinding.SmartNavigatingMob;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.VanillaCollisionActionHandler;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.pathfinding.terrain.BridgeCapableMob;
import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.performance.WorkerTravelChunkLoader;
import com.fenravan.iv.util.EntityNameGenerator;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rental Citizen - Temporary hired helper from villages
 * Can follow player and perform village jobs
 * After hire period expires, transforms back to villager
 */
public class RentalCitizenEntity extends PathfinderMob implements MenuProvider, WorkToolAnimator, SmartNavigatingMob, BridgeCapableMob {

        private static final Logger LOGGER =
            LoggerFactory.getLogger(RentalCitizenEntity.class);
    /**
     * Remaining rental days; tick() lowers it by one per 24000 counted ticks, and a value of 0 at
     * a check makes the citizen revert to a villager.
     */
    private static final EntityDataAccessor<Integer> RENTAL_DAYS_LEFT =
        SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.INT);
    /**
     * Defaults to true; FollowOwnerGoal refuses to run while this is false.
     */
    private static final EntityDataAccessor<Boolean> IS_FOLLOWING =
        SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.BOOLEAN);

    // Citizen name and job tracking
    private static final EntityDataAccessor<String> RENTAL_CITIZEN_NAME =
        SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.STRING);
    /**
     * Free-text job; defaultToolKindForJob matches substrings of it to choose a swing tool when
     * the main hand gives none.
     */
    private static final EntityDataAccessor<String> RENTAL_CITIZEN_JOB =
        SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.STRING);

    /**
     * Set true by triggerWorkSwing and cleared by tick() after WORK_TOOL_ANIM_TIMEOUT ticks pass
     * without another swing.
     */
    private static final EntityDataAccessor<Boolean> DATA_WORKING_TOOL =
            SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Read and written through the BridgeCapableMob accessors; this class only stores the flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_BRIDGE_CROSSBOW_CHARGING =
            SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Holds a ToolKind ordinal rather than the enum, so reordering ToolKind changes how synced
     * values are read; reset to NONE when the animation times out.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_TOOL_KIND =
            SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.INT);

    /**
     * Bumped only when a swing starts a new animation (tool was idle or the kind changed), which
     * lets clients tell a fresh animation from a continued one.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_ANIMATION_SEQUENCE =
            SynchedEntityData.defineId(RentalCitizenEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side countdown, refilled to WORK_TOOL_ANIM_TIMEOUT on every swing.
     */
    private int workToolAnimTicks = 0;
    private static final int WORK_TOOL_ANIM_TIMEOUT = 20;

    /**
     * Null means no owner: following, owner interaction and Town Hall recovery all require it to
     * be set.
     */
    private UUID ownerUUID;
    /**
     * Compound with Owner, Dimension and Snapshot keys; only ever filled by capture or by loading
     * a dead entity's save.
     */
    private CompoundTag pendingTownHallRecovery;
    /**
     * Set only after a successful commit gate; cleanupInterruptedTownHallAccess does nothing
     * unless it is true.
     */
    private boolean confirmedTownHallDeathAccessCleanup;
    private UUID allianceId;
    /**
     * Counts server ticks toward the next day step and is saved, so partial progress survives
     * reloads; it is entity ticks, not world time of day.
     */
    private int ticksSinceLastDayCheck = 0;
    private static final int TICKS_PER_DAY = 24000;
    /**
     * Stored as an immutable copy and later used as the returning villager's walk target.
     */
    private BlockPos villagePos = null; // Store village center for transformation

    // Auto-Building System
    private BuildPlanner buildPlanner;
    /**
     * 27 slots; the listener attached by setupInventoryListener forwards every change to the build
     * manager.
     */
    private SimpleContainer inventory;
    private WorkerLadderHelper ladderHelper;

    /**
     * Created lazily by getNavigationContext; tickManagedNavigation reads the field directly and
     * treats null as nothing to tick.
     */
    private NavigationContext navigationContext;

    // Smart Navigation Manager for failed pathfinding handling
    private SmartNavigationManager smartNav;

    // LOD System: Cache navigation tier for performance (sampled per tick)
    private NavigationLOD.LODTier cachedNavigationTier = NavigationLOD.LODTier.NEAR;
    /**
     * Squared distance to the nearest player, Double.MAX_VALUE when there is none; refreshed only
     * on sampled ticks.
     */
    private double cachedDistanceToPlayerSq = 0.0;

    // Water escape behavior
    private RentalFollowWaterEscape waterEscape;

    /**
     * The ladder helper receives getInventory as a supplier, so it always reaches the current
     * container even if getInventory has to recreate it.
     */
    public RentalCitizenEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Initialize inventory (27 slots)
        this.inventory = new SimpleContainer(27);
        this.ladderHelper = new WorkerLadderHelper(this, this::getInventory);
        // Replacing the vanilla move control is what makes the command revision and waiting
        // queries below meaningful; with any other control they return Long.MIN_VALUE and false.
        this.moveControl = new RentalMoveControl();
        setupInventoryListener();
    }

    /**
     * Move control that yields completely while the build manager drives the body, and suppresses
     * vanilla auto-jumping during local mine-floor steps.
     */
    private final class RentalMoveControl extends MoveControl {
        /**
         * Incremented on every setWantedPosition and strafe call; callers compare two readings to
         * learn whether a new move command arrived between them.
         */
        private long commandRevision;

        private RentalMoveControl() {
            super(RentalCitizenEntity.this);
        }

        @Override
        public void setWantedPosition(double x, double y, double z, double speed) {
            this.commandRevision++;
            super.setWantedPosition(x, y, z, speed);
        }

        @Override
        public void strafe(float forward, float right) {
            this.commandRevision++;
            super.strafe(forward, right);
        }

        private boolean isWaiting() {
            return this.operation == Operation.WAIT;
        }

        @Override
        public void tick() {
            // When the build manager owns direct movement, the control parks in WAIT with zero
            // speed and zeroed inputs so vanilla steering cannot fight it; the jump control is
            // still ticked and jumping then cleared, so a queued jump is consumed instead of
            // firing later.
            RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(RentalCitizenEntity.this);
            if (buildManager != null && buildManager.ownsDirectMovement()) {
                if (smartNav != null) {
                    smartNav.invalidateDirectMoveIntent();
                }
                this.operation = Operation.WAIT;
                RentalCitizenEntity.this.setSpeed(0.0F);
                RentalCitizenEntity.this.setXxa(0.0F);
                RentalCitizenEntity.this.setYya(0.0F);
                RentalCitizenEntity.this.setZza(0.0F);
                RentalCitizenEntity.this.getJumpControl().tick();
                RentalCitizenEntity.this.setJumping(false);
                return;
            }

            // Read before super.tick so the decision matches the step in progress; afterwards a
            // JUMPING operation is turned into WAIT and jumping cancelled, keeping vanilla step-up
            // jumps out of mine-floor movement.
            boolean minePathOwned = smartNav != null && smartNav.isExecutingLocalMineFloorStep();
            super.tick();
            if (minePathOwned) {
                if (this.operation == Operation.JUMPING) {
                    this.operation = Operation.WAIT;
                }
                RentalCitizenEntity.this.getJumpControl().tick();
                RentalCitizenEntity.this.setJumping(false);
            }
        }
    }

    /**
     * Long.MIN_VALUE signals that the move control is not the managed one.
     */
    public long getManagedMoveCommandRevision() {
        return this.moveControl instanceof RentalMoveControl rentalMoveControl
                ? rentalMoveControl.commandRevision
                : Long.MIN_VALUE;
    }

    public boolean isManagedMoveControlWaiting() {
        return this.moveControl instanceof RentalMoveControl rentalMoveControl && rentalMoveControl.isWaiting();
    }

    public WorkerLadderHelper getLadderHelper() {
        return this.ladderHelper;
    }

    /**
     * Created on first use; FollowOwnerGoal calls this every check, so it is never null after the
     * goal first runs.
     */
    public RentalFollowWaterEscape getWaterEscape() {
        if (waterEscape == null) {
            waterEscape = new RentalFollowWaterEscape();
        }
        return waterEscape;
    }

    public NavigationContext getNavigationContext() {
        if (navigationContext == null) {
            navigationContext = new NavigationContext(this);
        }
        return navigationContext;
    }

    /**
     * Get or create SmartNavigationManager for this entity.
     * Implements SmartNavigatingMob interface for shared goals.
     */
    @Override
    public SmartNavigationManager getSmartNavigation() {
        // Cached from the navigation context on first call; until then the field stays null and
        // hasActiveSmartNavigation, stopSmartNavigation and tickManagedNavigation treat the
        // citizen as not navigating.
        if (smartNav == null) {
            smartNav = getNavigationContext().getSmartNav();
        }
        return smartNav;
    }

    /**
     * Check if entity has SmartNavigationManager active.
     * Implements SmartNavigatingMob interface.
     */
    @Override
    public boolean hasActiveSmartNavigation() {
        // Reads the field without creating the manager, so a plain query never allocates
        // navigation state.
        return smartNav != null && smartNav.isNavigating();
    }

    public void stopSmartNavigation() {
        if (smartNav != null) {
            smartNav.reset();
        }
    }

    public void stopManagedNavigation() {
        NavigationCommandRouter.stop(this);
    }

    /**
     * Smart navigation with stuck detection and automatic fallback.
     * Use this for all long-distance navigation to handle MC's pathfinding limits.
     *
     * @param target Target position
     * @param speed Movement speed
     * @return true if navigation started successfully
     */
    public boolean smartNavigateTo(BlockPos target, double speed) {
        if (target == null) return false;
        SmartNavigationManager nav = getSmartNavigation();
        // Repeated calls for the same target while navigating return true without restarting, so
        // callers can reissue the order every tick without resetting progress.
        if (target.equals(nav.getCurrentTarget()) && nav.isNavigating()) {
            return true;
        }
        return nav.navigateTo(target, speed);
    }

    public boolean smartNavigateConstructionStand(ConstructionWorkStand.Stand stand,
                                                  double speed,
                                                  java.util.function.BooleanSupplier taskCurrent,
                                                  java.util.function.Predicate<BlockPos> modificationPermitted) {
        return getSmartNavigation().navigateConstructionStand(stand, speed, taskCurrent, modificationPermitted);
    }

    public boolean smartNavigateConstructionWorkStand(ConstructionWorkStand.Stand stand,
                                                      double speed,
                                                      java.util.function.BooleanSupplier taskCurrent,
                                                      java.util.function.Predicate<BlockPos> modificationPermitted,
                                                      java.util.function.BooleanSupplier continuousArrivalAllowed) {
        return getSmartNavigation().navigateConstructionWorkStand(stand, speed, taskCurrent, modificationPermitted,
                continuousArrivalAllowed);
    }

    public boolean smartNavigateTo(double x, double y, double z, double speed) {
        // BlockPos.containing floors each coordinate, e.g. (10.7, 64.0, -3.2) becomes (10, 64,
        // -4).
        return smartNavigateTo(BlockPos.containing(x, y, z), speed);
    }

    public boolean smartNavigateMineWorkStep(BlockPos target, double speed) {
        RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(this);
        // A mine step is accepted only in MINING_DEEP with no pending order change, no
        // build-manager-owned movement and no ladder climb; getNavigationContext here may create
        // the context.
        if (target == null
                || buildManager == null
                || buildManager.getState() != RentalCitizenBuildManager.BuildState.MINING_DEEP
                || buildManager.hasPendingOrderChange()
                || buildManager.ownsDirectMovement()
                || getNavigationContext().isClimbingLadder()) {
            return false;
        }
        return getSmartNavigation().navigateLocalMineWorkStep(target, speed);
    }

    public boolean hasReachedMineWorkStep(BlockPos target) {
        return getSmartNavigation().hasReachedLocalMineWorkStep(target);
    }

    /**
     * Smart navigation to entity target with stuck detection.
     */
    public boolean smartNavigateTo(net.minecraft.world.entity.Entity target, double speed) {
        if (target == null || !target.isAlive()) return false;

        // Clears any block-target smart navigation first so an older route does not override the
        // entity-follow order sent through the router.
        if (hasActiveSmartNavigation()) {
            stopSmartNavigation();
        }

        return NavigationCommandRouter.moveToEntity(this, target, speed);
    }

    public boolean isBuildWorkflowBusy() {
        // Always false on the client, where no build manager is consulted.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return false;
        }
        RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(this);
        if (buildManager == null) {
            return false;
        }
        RentalCitizenBuildManager.BuildState state = buildManager.getState();
        // Every state other than IDLE and COMPLETED counts as busy, including waiting states that
        // tickManagedNavigation treats differently.
        return state != RentalCitizenBuildManager.BuildState.IDLE
                && state != RentalCitizenBuildManager.BuildState.COMPLETED;
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    /**
     * Setup inventory listener to trigger reevaluation when items are added
     */
    private void setupInventoryListener() {
        if (inventory != null) {
            // Each call adds another listener, so it is only called when a new container has just
            // been created; client-side changes are ignored.
            inventory.addListener(container -> {
                // Only run on server side
                if (level() instanceof net.minecraft.server.level.ServerLevel) {
                    RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(this);
                    if (buildManager != null) {
                        buildManager.onInventoryChanged();
                    }
                }
            });
        }
    }

    @Override
    public SimpleContainer getInventory() {
        if (inventory == null) {
            inventory = new SimpleContainer(27); // Safety fallback
            setupInventoryListener();
        }
        return inventory;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 20 health, 0.3 movement speed and a 64-block follow range on top of the default mob
        // attributes.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 64.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: 0 days, following on, empty name (filled lazily by getRentalCitizenName), job
        // "Citizen".
        builder.define(RENTAL_DAYS_LEFT, 0);
        builder.define(IS_FOLLOWING, true);
        builder.define(RENTAL_CITIZEN_NAME, "");
        builder.define(RENTAL_CITIZEN_JOB, "Citizen");
        builder.define(DATA_WORKING_TOOL, false);
        builder.define(DATA_BRIDGE_CROSSBOW_CHARGING, false);
        builder.define(DATA_WORK_TOOL_KIND, WorkToolAnimator.ToolKind.NONE.ordinal());
        builder.define(DATA_WORK_ANIMATION_SEQUENCE, 0);
    }

    /**
     * Get the citizen's persistent name (synced to client).
     * Falls back to ID-based name if not set.
     */
    public String getRentalCitizenName() {
        // This getter has side effects: an empty name is replaced by an ID-based one and written
        // back to synced data, and on the server a stored name is also applied as the visible
        // custom name if none is set yet.
        String name = entityData.get(RENTAL_CITIZEN_NAME);
        if (name == null || name.isEmpty()) {
            // Generate fallback name from entity ID (client-safe)
            name = EntityNameGenerator.generateName(this.getId());
            // Update synced data for consistency
            setRentalCitizenName(name);
        } else {
            // Ensure custom name is set (for display) - server-side only
            if (!this.level().isClientSide && this.getCustomName() == null) {
                this.setCustomName(net.minecraft.network.chat.Component.literal(name));
                this.setCustomNameVisible(true);
            }
        }
        return name;
    }

    /**
     * Set the citizen's persistent name (synced to client)
     */
    public void setRentalCitizenName(String name) {
        // A null or empty name is stored as given but leaves the current custom name untouched.
        entityData.set(RENTAL_CITIZEN_NAME, name);
        // Also set custom name for display when hovering
        if (name != null && !name.isEmpty()) {
            this.setCustomName(net.minecraft.network.chat.Component.literal(name));
            this.setCustomNameVisible(true);
        }
    }

    @Override
    public boolean isWorkingTool() {
        return entityData.get(DATA_WORKING_TOOL);
    }

    @Override
    public WorkToolAnimator.ToolKind getToolKind() {
        // WorkToolAnimator combines the working flag, the synced ordinal and the main-hand item
        // into the kind to render.
        return WorkToolAnimator.resolveSyncedToolKind(
                entityData.get(DATA_WORKING_TOOL),
                entityData.get(DATA_WORK_TOOL_KIND),
                this.getMainHandItem());
    }

    @Override
    public int getWorkAnimationSequence() {
        return entityData.get(DATA_WORK_ANIMATION_SEQUENCE);
    }

    public void triggerWorkSwing() {
        // The main-hand item decides first; only an unrecognised item falls back to the job-based
        // guess.
        ToolKind kind = WorkToolAnimator.detectToolKind(this.getMainHandItem());
        if (kind == ToolKind.NONE) {
            kind = defaultToolKindForJob();
        }
        triggerWorkSwing(kind);
    }

    public void triggerWorkSwing(ToolKind kind) {
        this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        workToolAnimTicks = WORK_TOOL_ANIM_TIMEOUT;
        // A null kind is animated as HAND.
        ToolKind safeKind = kind == null ? ToolKind.HAND : kind;
        // Example: the flag is false and the sequence is 4, so a swing makes it 5; a second
        // pickaxe swing within 20 ticks keeps 5, while switching to an axe makes it 6.
        boolean sequenceChanged = !entityData.get(DATA_WORKING_TOOL)
                || entityData.get(DATA_WORK_TOOL_KIND) != safeKind.ordinal();
        entityData.set(DATA_WORK_TOOL_KIND, safeKind.ordinal());
        if (sequenceChanged) {
            entityData.set(DATA_WORK_ANIMATION_SEQUENCE, entityData.get(DATA_WORK_ANIMATION_SEQUENCE) + 1);
        }
        entityData.set(DATA_WORKING_TOOL, true);
    }

    private ToolKind defaultToolKindForJob() {
        // Checks run in order and the first match wins, e.g. "Bauer" lowercases to "bauer", which
        // also contains "bau", but the farm check comes first so the result is HOE; "Baumeister"
        // reaches the "bau" check and gets HAMMER.
        String job = getRentalCitizenJob();
        if (job == null) {
            return ToolKind.HAND;
        }
        String lower = job.toLowerCase(Locale.ROOT);
        if (lower.contains("miner") || lower.contains("berg")) {
            return ToolKind.PICKAXE;
        }
        if (lower.contains("lumber") || lower.contains("holz")) {
            return ToolKind.AXE;
        }
        if (lower.contains("farm") || lower.contains("bauer")) {
            return ToolKind.HOE;
        }
        if (lower.contains("build") || lower.contains("bau")) {
            return ToolKind.HAMMER;
        }
        if (lower.contains("tailor") || lower.contains("schneider")) {
            return ToolKind.SHEARS;
        }
        return ToolKind.HAND;
    }

    /**
     * Get the job assigned to this citizen
     */
    public String getRentalCitizenJob() {
        return entityData.get(RENTAL_CITIZEN_JOB);
    }

    /**
     * Set the job for this citizen (inherited from villager profession)
     */
    public void setRentalCitizenJob(String job) {
        // Null or blank input falls back to "Citizen", and the registry always receives the value
        // actually stored.
        if (job == null || job.isBlank()) {
            entityData.set(RENTAL_CITIZEN_JOB, "Citizen");
        } else {
            entityData.set(RENTAL_CITIZEN_JOB, job);
        }

        // Update registry metadata so clients can retrieve the job from the registry
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            registry.setJob(getId(), getRentalCitizenJob());
        }
    }

    /**
     * Set alliance ID (used when alliance system is implemented)
     */
    public void setAllianceId(UUID allianceId) {
        // The registry is updated even when the alliance is cleared to null.
        this.allianceId = allianceId;

        // Keep registry in sync so tooltips can render alliance markers
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            registry.setAlliance(getId(), allianceId);
        }
    }

    /**
     * Get alliance ID
     */
    public UUID getAllianceId() {
        return allianceId;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation that may open and pass doors and may float in water.
        CitizenGroundPathNavigation nav =
            new CitizenGroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority: door handling 0, floating 1, following 2 (starts beyond 10
        // blocks, stops within 2; the final flag is ignored by the goal), then looking at players
        // and idly looking around.
        this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new FollowOwnerGoal(this, 1.0D, 10.0F, 2.0F, false));
        this.goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    public void setOwner(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public boolean isBridgeCrossbowCharging() {
        return entityData.get(DATA_BRIDGE_CROSSBOW_CHARGING);
    }

    @Override
    public void setBridgeCrossbowCharging(boolean charging) {
        entityData.set(DATA_BRIDGE_CROSSBOW_CHARGING, charging);
    }

    public void setRentalDays(int days) {
        this.entityData.set(RENTAL_DAYS_LEFT, days);
    }

    public int getRentalDaysLeft() {
        return this.entityData.get(RENTAL_DAYS_LEFT);
    }

    public void setFollowing(boolean following) {
        this.entityData.set(IS_FOLLOWING, following);
    }

    public boolean isFollowing() {
        return this.entityData.get(IS_FOLLOWING);
    }

    public void setVillagePos(BlockPos pos) {
        // Stored immutable so later changes to a mutable position passed in cannot move the saved
        // village centre.
        this.villagePos = pos != null ? pos.immutable() : null;
    }

    public BlockPos getVillagePos() {
        return villagePos;
    }

    private boolean applyCollisionResolutionAction(long currentTick) {
        // Returns whether the vanilla collision handler has a resolution action running this tick.
        return VanillaCollisionActionHandler.applyCurrent(this, currentTick, 0.8D, 0.65D, 1.0D);
    }

    private void updateNavigationTier() {
        // Refreshes on tick 0, tick 1 and every tick where tickCount % 40 == 11, e.g. 11, 51 and
        // 91, so the nearest-player search runs about once every 40 ticks.
        if (tickCount % 40 != 11 && tickCount > 1) {
            return;
        }
        // A negative distance means the nearest player is searched for without a range limit.
        Player nearestPlayer = level().getNearestPlayer(this, -1.0D);
        cachedDistanceToPlayerSq = nearestPlayer != null ? nearestPlayer.distanceToSqr(this) : Double.MAX_VALUE;
        cachedNavigationTier = NavigationLOD.getTier(cachedDistanceToPlayerSq);
    }

    private void tickManagedNavigation() {
        // Server-only dispatcher that decides each tick who may move the citizen: the build
        // manager, a ladder climb, a collision action, or LOD-scheduled smart navigation.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return;
        }

        RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(this);
        // A missing manager counts as IDLE; the unfinished flag excludes IDLE, COMPLETED and any
        // state whose name starts with AWAITING, and it lets pathfinding start regardless of the
        // LOD tier.
        String buildState = buildManager != null ? buildManager.getState().name() : "IDLE";
        boolean unfinishedBuildFlow = !"IDLE".equals(buildState)
                && !"COMPLETED".equals(buildState)
                && !buildState.startsWith("AWAITING");

        // Build-manager-owned movement wins outright: construction movement and direct-move intent
        // are dropped and any route is stopped, and nothing else ticks.
        if (buildManager != null && buildManager.ownsDirectMovement()) {
            if (smartNav != null) {
                smartNav.cancelConstructionMovement();
            }
            if (smartNav != null) {
                smartNav.invalidateDirectMoveIntent();
            }
            if (hasActiveSmartNavigation() || getNavigation().isInProgress()) {
                stopManagedNavigation();
            }
            return;
        }

        // During a ladder climb only the navigation context ticks, so smart navigation cannot
        // redirect the citizen off the ladder.
        boolean ladderNavigationOwned = navigationContext != null && navigationContext.isClimbingLadder();
        if (ladderNavigationOwned) {
            if (smartNav != null) {
                smartNav.cancelConstructionMovement();
                smartNav.invalidateDirectMoveIntent();
            }
            navigationContext.tick();
            return;
        }

        long now = serverLevel.getGameTime();
        // Collision actions are tried only while smart navigation is idle, and this happens before
        // the null check so they run even when no navigation objects exist yet.
        boolean collisionActionActive = !hasActiveSmartNavigation() && applyCollisionResolutionAction(now);
        if (navigationContext == null && smartNav == null) {
            return;
        }
        if (smartNav != null) {
            // Pathfinding is allowed during an unfinished build flow or when the LOD tier permits
            // new searches.
            smartNav.setPathfindingAllowed(unfinishedBuildFlow
                    || NavigationLOD.canStartPathfinding(cachedNavigationTier));
            if (collisionActionActive) {
                smartNav.invalidateDirectMoveIntent();
            }
        }

        // A full navigation tick happens when a collision action is active or the LOD schedule
        // picks this tick; otherwise a reduced chain runs.
        if (collisionActionActive || NavigationLOD.shouldTickNavigation(cachedNavigationTier, tickCount, getId())) {
            if (navigationContext != null) {
                navigationContext.tick();
            }
            if (smartNav != null && smartNav.isNavigating()) {
                smartNav.tick();
            }
        } else {
            // On skipped ticks the order is: construction work execution first, then the MEDIUM
            // tier repeats the last direct-move intent, then local mine work (reached only when
            // the tier is not MEDIUM), and otherwise the intent is invalidated so stale movement
            // does not carry over.
            if (smartNav != null && smartNav.tickConstructionWorkExecution()) {
                // Construction movement uses event-driven position state. LOD determines
                // how often that state is processed; it must not freeze an active task.
            } else if (cachedNavigationTier == NavigationLOD.LODTier.MEDIUM) {
                if (smartNav != null) {
                    smartNav.repeatDirectMoveIntentForSkippedTick();
                }
            } else if (smartNav != null && smartNav.tickLocalMineWorkExecution()) {
                // A short, root-owned mining-room route must keep receiving local direct
                // movement even when the outer navigation LOD skips a non-emergency tick.
            } else if (smartNav != null) {
                smartNav.invalidateDirectMoveIntent();
            }
        }
    }

    @Override
    public void tick() {
        // LOD: Update cached distance and tier on server side (sampled, not every tick)
        if (!level().isClientSide) {
            // The tier and travel chunk loading are updated before super.tick, so AI run inside
            // super.tick sees this tick's values.
            updateNavigationTier();
            WorkerTravelChunkLoader.tickRental(this);
        }

        super.tick();

        if (!level().isClientSide) {
            // After 20 ticks without a new swing, the working flag and tool kind both reset to
            // idle.
            if (workToolAnimTicks > 0) {
                workToolAnimTicks--;
                if (workToolAnimTicks == 0 && entityData.get(DATA_WORKING_TOOL)) {
                    entityData.set(DATA_WORKING_TOOL, false);
                    entityData.set(DATA_WORK_TOOL_KIND, WorkToolAnimator.ToolKind.NONE.ordinal());
                }
            }

            // Ensure name IDs are registered on first tick
            if (tickCount == 1) {
                // tickCount is not saved, so this runs once for each loaded instance, after
                // reloads as well as first spawn.
                ensureRentalNameRegistered();
            }

            ticksSinceLastDayCheck++;

            if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(this);
                if (buildManager != null) {
                    RentalCitizenBuildManager.BuildState state = buildManager.getState();
                    // The build manager ticks every tick while its state machine is active or an
                    // order change is pending, and only on LOD-scheduled ticks when idle or
                    // completed.
                    boolean activeStateMachine = state != RentalCitizenBuildManager.BuildState.IDLE
                            && state != RentalCitizenBuildManager.BuildState.COMPLETED;
                    if (activeStateMachine || buildManager.hasPendingOrderChange()
                            || NavigationLOD.shouldTickNavigation(cachedNavigationTier, tickCount, getId())) {
                        buildManager.tick();
                    }
                }
            }

            tickManagedNavigation();
            // The obstacle clearer only serves plain vanilla paths, so it is skipped whenever
            // smart navigation is running.
            if (!hasActiveSmartNavigation()
                    && (getNavigation().isInProgress() || NavigationObstacleClearer.isClearing(this))) {
                NavigationObstacleClearer.tick(this, null);
            }

            // Check if rental has expired (once per day)
            if (ticksSinceLastDayCheck >= TICKS_PER_DAY) {
                ticksSinceLastDayCheck = 0;
                int daysLeft = getRentalDaysLeft();

                if (daysLeft > 0) {
                    setRentalDays(daysLeft - 1);

                    // Notify owner
                    if (ownerUUID != null) {
                        Player owner = level().getPlayerByUUID(ownerUUID);
                        if (owner != null) {
                            owner.displayClientMessage(
                                net.minecraft.network.chat.Component.literal("§eLeih-Citizen: Noch " + (daysLeft - 1) + " Tage übrig"),
                                false
                            );
                        }
                    }
                } else {
                    // Rental expired - notify and transform back
                    if (ownerUUID != null) {
                        Player owner = level().getPlayerByUUID(ownerUUID);
                        if (owner != null) {
                            owner.displayClientMessage(
                                net.minecraft.network.chat.Component.literal("§cLeih-Citizen: Mietzeit abgelaufen! Kehrt ins Dorf zurück."),
                                false
                            );
                        }
                    }

                    // Transformation also unregisters and discards this entity, so nothing further
                    // in this tick should rely on it.
                    transformBackToVillager();
                }
            }
        }
    }

    /**
     * Ensure rental citizen has a registered name ID on first spawn.
     * Re-hydrates entity data when chunks reload and persists past restarts.
     */
    private void ensureRentalNameRegistered() {
        // A stored name is reused and re-registered, which restores registry entries after
        // reloads; otherwise a name is generated and registered, and if the registry is missing or
        // rejects it, an ID-based name is used instead.
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        String existingName = entityData.get(RENTAL_CITIZEN_NAME);

        // Reuse stored name when it already exists (e.g., after chunk reload)
        if (existingName != null && !existingName.isBlank()) {
            setRentalCitizenName(existingName);
            if (registry != null) {
                registry.registerCitizen(this.getId(), existingName);
                registerRentalMetadata(registry);
            }
            return;
        }

        if (registry != null) {
            // Seeded from the UUID's high bits, so the same entity always produces the same
            // candidate names.
            Random random = new Random(this.getUUID().getMostSignificantBits());
            String generatedName = registry.generateUniqueName(random, 10);
            if (registry.registerCitizen(this.getId(), generatedName)) {
                setRentalCitizenName(generatedName);
                registerRentalMetadata(registry);

                LOGGER.info("Rental citizen {} spawned with registered name: '{}' (Job: {} | Alliance: {})",
                        this.getId(),
                        generatedName,
                        this.getRentalCitizenJob(),
                        this.allianceId != null ? this.allianceId : "none");
                return;
            }

            LOGGER.error("Failed to register generated name '{}' for rental citizen {}",
                    generatedName, this.getId());
        } else {
            LOGGER.warn("CitizenNameRegistry is null - rental citizen name registration failed");
        }

        // Fallback to deterministic ID-based name if registry unavailable
        setRentalCitizenName(EntityNameGenerator.generateName(this.getId()));
    }

    /**
     * Push job and alliance metadata to the registry so tooltip systems get a consistent snapshot.
     */
    private void registerRentalMetadata(CitizenNameRegistry registry) {
        // The job is always pushed, while the alliance is only pushed when set.
        registry.setJob(this.getId(), this.getRentalCitizenJob());
        if (this.allianceId != null) {
            registry.setAlliance(this.getId(), this.allianceId);
        }
    }

    @Override
    public net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        // Only server-side main-hand use is handled: the owner gets the menu, with the entity ID
        // written to the buffer, plus a recovery offer; anyone else, including every player when
        // ownerUUID is null, gets a message and FAIL; client and off-hand calls PASS.
        if (!level().isClientSide && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            if (ownerUUID != null && player.getUUID().equals(ownerUUID)) {
                if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                    // Open GUI with entity ID
                    com.fenravan.iv.compat.CompatUtil.openScreen(
                        sp,
                        this,
                        buf -> buf.writeVarInt(this.getId())
                    );
                    // Offer Town Hall recovery to the owner
                    if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
                        RentalCitizenBuildManager.getOrCreate(this, sl).offerTownHallRecovery(sp);
                    }
                }
                return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
            } else {
                player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§cDieser Leih-Citizen gehört einem anderen Spieler!"),
                    false
                );
                return net.minecraft.world.InteractionResult.FAIL;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Any terrain bridge builds this entity is running are aborted before its state is
        // written.
        TerrainBridgeBuilder.abortActorBuilds(this);
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        // Writes the pending recovery only for a dead entity and clears it for a living one.
        savePendingTownHallRecovery(tag);
        tag.putInt("RentalDaysLeft", getRentalDaysLeft());
        tag.putInt("TicksSinceLastDayCheck", ticksSinceLastDayCheck);
        tag.putBoolean("IsFollowing", isFollowing());
        // Save rental citizen metadata
        tag.putString("RentalCitizenName", getRentalCitizenName());
        tag.putString("RentalCitizenJob", getRentalCitizenJob());
        if (allianceId != null) {
            tag.putUUID("AllianceId", allianceId);
        }
        if (villagePos != null) {
            tag.putInt("VillagePosX", villagePos.getX());
            tag.putInt("VillagePosY", villagePos.getY());
            tag.putInt("VillagePosZ", villagePos.getZ());
        }

        // Save inventory
        if (inventory != null) {
            // Only non-empty stacks are written, each tagged with its slot index.
            net.minecraft.nbt.ListTag inventoryTag = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty()) {
                    net.minecraft.nbt.CompoundTag itemTag = new net.minecraft.nbt.CompoundTag();
                    itemTag.putInt("Slot", i);
                    inventoryTag.add(stack.save(registryAccess(), itemTag));
                }
            }
            tag.put("Inventory", inventoryTag);
        }

        if (ladderHelper != null) {
            ladderHelper.saveToNbt(tag);
        }

        // Save build manager state
        RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.get(this);
        if (buildManager != null) {
            net.minecraft.nbt.CompoundTag buildTag = new net.minecraft.nbt.CompoundTag();
            buildManager.saveToNBT(buildTag);
            tag.put("BuildManager", buildTag);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Runs after super so health is already loaded for the dead-or-alive test in
        // loadPendingTownHallRecovery, and after ownerUUID is read, which that binding check
        // compares against.
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        }
        loadPendingTownHallRecovery(tag);
        // Missing keys read as 0 or false, so a tag without IsFollowing turns following off
        // despite the true default.
        setRentalDays(tag.getInt("RentalDaysLeft"));
        ticksSinceLastDayCheck = tag.getInt("TicksSinceLastDayCheck");
        setFollowing(tag.getBoolean("IsFollowing"));
        // Load rental citizen metadata
        if (tag.contains("RentalCitizenName")) {
            // The setter also applies the name as the visible custom name.
            setRentalCitizenName(tag.getString("RentalCitizenName"));
        }
        if (tag.contains("RentalCitizenJob")) {
            // The setter also pushes the job to the name registry.
            setRentalCitizenJob(tag.getString("RentalCitizenJob"));
        }
        if (tag.hasUUID("AllianceId")) {
            allianceId = tag.getUUID("AllianceId");
        }
        if (tag.contains("VillagePosX")) {
            villagePos = new BlockPos(
                tag.getInt("VillagePosX"),
                tag.getInt("VillagePosY"),
                tag.getInt("VillagePosZ")
            );
        }

        // Load inventory
        if (tag.contains("Inventory")) {
            // Tag type 10 keeps only compound entries from the list.
            net.minecraft.nbt.ListTag inventoryTag = tag.getList("Inventory", 10); // 10 = CompoundTag type
            // Slots absent from the list are not cleared, entries outside 0..26 are skipped, and
            // unparsable stacks become empty.
            if (inventory == null) {
                inventory = new SimpleContainer(27);
                setupInventoryListener();
            }
            for (int i = 0; i < inventoryTag.size(); i++) {
                net.minecraft.nbt.CompoundTag itemTag = inventoryTag.getCompound(i);
                int slot = itemTag.getInt("Slot");
                if (slot >= 0 && slot < inventory.getContainerSize()) {
                    inventory.setItem(slot, net.minecraft.world.item.ItemStack.parse(registryAccess(), itemTag).orElse(net.minecraft.world.item.ItemStack.EMPTY));
                }
            }
        }

        if (ladderHelper == null) {
            ladderHelper = new WorkerLadderHelper(this, this::getInventory);
        }
        // Ladder state is always loaded, recreating the helper first if it is missing.
        ladderHelper.loadFromNbt(tag);

        // Load build manager state
        if (tag.contains("BuildManager") && level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            RentalCitizenBuildManager buildManager = RentalCitizenBuildManager.getOrCreate(this, serverLevel);
            buildManager.loadFromNBT(tag.getCompound("BuildManager"));
        }
    }

    /**
     * Clears any earlier snapshot and the cleanup flag first, so a failed capture leaves nothing
     * pending; capture requires the server thread and an owner.
     */
    public void capturePendingTownHallRecovery(CompoundTag snapshot) {
        pendingTownHallRecovery = null;
        confirmedTownHallDeathAccessCleanup = false;
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || ownerUUID == null) {
            return;
        }
        CompoundTag copy = RentalTownHallRecoveryStore.copySnapshot(snapshot);
        if (copy == null) {
            return;
        }
        CompoundTag pending = new CompoundTag();
        // Binding to owner and dimension lets later commit and load steps discard a snapshot
        // recorded under a different owner or dimension.
        pending.putUUID("Owner", ownerUUID);
        pending.putString("Dimension", level().dimension().location().toString());
        pending.put("Snapshot", copy);
        pendingTownHallRecovery = pending;
    }

    /**
     * Commits only for a KILLED removal of a dead entity on the server thread; the pending field
     * is cleared even when binding fails, so a snapshot can be committed at most once.
     */
    public boolean commitPendingTownHallRecovery() {
        if (getRemovalReason() != net.minecraft.world.entity.Entity.RemovalReason.KILLED
                || !isDeadOrDying()
                || !(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()) {
            return false;
        }

        CompoundTag pending = copyBoundPendingTownHallRecovery(pendingTownHallRecovery);
        pendingTownHallRecovery = null;
        if (pending == null) {
            return false;
        }

        // Set before the store call, so scaffolding cleanup still runs even if the store does not
        // retain the snapshot.
        confirmedTownHallDeathAccessCleanup = true;
        boolean retained = RentalTownHallRecoveryStore.get(serverLevel).recordInterrupted(
                serverLevel,
                ownerUUID,
                getUUID(),
                pending.getCompound("Snapshot"));
        if (!retained) {
            LOGGER.warn("Could not retain interrupted Town Hall for rental citizen {}", getUUID());
        }
        return retained;
    }

    /**
     * Returns a fresh copy rebound to the current owner and dimension, or null when either no
     * longer matches or the snapshot cannot be copied.
     */
    private CompoundTag copyBoundPendingTownHallRecovery(CompoundTag input) {
        if (input == null
                || ownerUUID == null
                || !input.hasUUID("Owner")
                || !ownerUUID.equals(input.getUUID("Owner"))
                || !level().dimension().location().toString().equals(input.getString("Dimension"))) {
            return null;
        }

        CompoundTag copy = RentalTownHallRecoveryStore.copySnapshot(input.getCompound("Snapshot"));
        if (copy == null) {
            return null;
        }
        CompoundTag pending = new CompoundTag();
        pending.putUUID("Owner", ownerUUID);
        pending.putString("Dimension", level().dimension().location().toString());
        pending.put("Snapshot", copy);
        return pending;
    }

    private void savePendingTownHallRecovery(CompoundTag tag) {
        // The key is removed first so a reused tag never keeps an older snapshot.
        tag.remove("PendingTownHallRecovery");
        if (!isDeadOrDying()) {
            pendingTownHallRecovery = null;
            return;
        }

        CompoundTag pending = copyBoundPendingTownHallRecovery(pendingTownHallRecovery);
        if (pending != null) {
            tag.put("PendingTownHallRecovery", pending);
        }
    }

    private void loadPendingTownHallRecovery(CompoundTag tag) {
        // Only a dead entity's save restores a pending snapshot, and it must still pass the owner
        // and dimension check.
        pendingTownHallRecovery = null;
        if (!isDeadOrDying()) {
            return;
        }

        pendingTownHallRecovery = copyBoundPendingTownHallRecovery(tag.getCompound("PendingTownHallRecovery"));
    }

    @Override
    public Component getDisplayName() {
        // Custom display name with remaining rental days
        String name = getRentalCitizenName();

        // A registry full name is preferred unless it is null, empty or "Unknown"; either way the
        // remaining days are appended, e.g. 3 days gives "(3 Tage)".
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            String fullName = registry.getFullDisplayName(this.getId());
            if (fullName != null && !fullName.isEmpty() && !fullName.equals("Unknown")) {
                return Component.literal(fullName + " (" + getRentalDaysLeft() + " Tage)");
            }
        }

        return Component.literal(name + " (" + getRentalDaysLeft() + " Tage)");
    }

    /**
     * Unregister from name registry when entity is removed
     */
    public void cleanupOnRemoval() {
        // Server-only teardown: scaffolding cleanup for a committed death, registry and chat
        // cleanup, ending the owner's chat session, and removing the build manager.
        if (!level().isClientSide) {
            cleanupInterruptedTownHallAccess();
            CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
            if (registry != null) {
                registry.unregisterCitizen(this.getId());
            }

            com.fenravan.iv.citizen.ChatSessionManager chatManager =
                com.fenravan.iv.citizen.ChatSessionManager.getInstance();
            if (chatManager != null) {
                chatManager.clearCitizenSessions(this.getId());
            }

            if (ownerUUID != null) {
                com.fenravan.iv.event.RentalCitizenChatHandler.endChatSession(ownerUUID, this.getUUID());
            }

            com.fenravan.iv.citizen.RentalCitizenBuildManager.remove(this);

            LOGGER.info("Rental citizen {} was removed and unregistered", this.getId());
        }
    }

    private void cleanupInterruptedTownHallAccess() {
        // Scaffolding is removed only after a confirmed commit, while dead, on the server thread,
        // with an owner and a ladder helper.
        if (!confirmedTownHallDeathAccessCleanup
                || !isDeadOrDying()
                || !(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || ownerUUID == null
                || ladderHelper == null) {
            return;
        }

        UUID owner = ownerUUID;
        // Each position is removed only if it is loaded, mob griefing is on, its chunk is unowned
        // or owned by the same owner, and the lease manager lets that owner modify blocks there.
        ladderHelper.removeScaffoldingOnlySafe(pos -> {
            if (pos == null
                    || !serverLevel.isLoaded(pos)
                    || !serverLevel.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                return false;
            }
            ChunkPos chunk = new ChunkPos(pos);
            UUID chunkOwner = ChunkOwnership.getChunkOwner(chunk);
            return (chunkOwner == null || chunkOwner.equals(owner))
                    && ChunkLeaseManager.canModifyBlocks(chunk.toLong(), owner);
        });
    }

    /**
     * Transform back to villager when rental expires
     * Spawns a new Villager entity at the rental's location
     */
    private void transformBackToVillager() {
        // Cleanup runs before the villager is created, so the rental is unregistered even when
        // villager creation fails and the entity is simply discarded.
        if (level().isClientSide) return;

        // Clean up before transformation
        cleanupOnRemoval();

        // Create new villager at this position
        net.minecraft.world.entity.npc.Villager villager =
            net.minecraft.world.entity.EntityType.VILLAGER.create(level());

        if (villager == null) {
            LOGGER.error("Failed to create Villager entity for transformation");
            discard();
            return;
        }

        // Copy position and rotation
        villager.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());

        // Copy health
        villager.setHealth(this.getHealth());

        // Spawn villager
        level().addFreshEntity(villager);

        // If village position is set, make villager walk back (via Villager AI)
        if (villagePos != null) {
            // The walk target uses speed 0.5 and an arrival distance of 1 block.
            villager.getBrain().setMemory(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                new net.minecraft.world.entity.ai.memory.WalkTarget(villagePos, 0.5F, 1)
            );
            LOGGER.info("Villager returning to village at {}", villagePos);
        }

        LOGGER.info("Rental citizen {} transformed back to Villager", this.getId());

        // Discard this rental entity
        discard();
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(
            int id,
            net.minecraft.world.entity.player.Inventory inv,
            Player player) {
        // The menu receives the entity ID rather than the entity itself.
        return new com.fenravan.iv.world.inventory.RentalCitizenMenu(id, inv, this.getId());
    }

    // ===== Persistence =====

    @Override
    public boolean requiresCustomPersistence() {
        // Persist in all states (travel, mining, etc.).
        return true;
    }

    /**
     * Distance to players never despawns this mob.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawn - rental citizens are persistent workers
        return false;
    }

    // ===== Building System =====

    public BuildPlanner getBuildPlanner() {
        // Created lazily and only on a server level, so this returns null on the client.
        if (buildPlanner == null && level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            buildPlanner = new BuildPlanner(this, serverLevel);
        }
        return buildPlanner;
    }

    /**
     * Follow the owner player (like pet behavior)
     */
    private static class FollowOwnerGoal extends Goal {
        /**
         * Goal that holds MOVE and LOOK while walking toward the owner or running water escape;
         * the constructor's canFly argument is ignored.
         */
        private final RentalCitizenEntity citizen;
        private final double speedModifier;
        private final float stopDistance;
        private final float startDistance;
        private Player owner;

        public FollowOwnerGoal(RentalCitizenEntity citizen, double speedModifier, float startDistance, float stopDistance, boolean canFly) {
            this.citizen = citizen;
            this.speedModifier = speedModifier;
            this.startDistance = startDistance;
            this.stopDistance = stopDistance;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Starts only for an eligible owner who is at least startDistance away, unless water
            // escape is needed; e.g. with startDistance 10 the threshold is 100, so an owner 8
            // blocks away (64) does not start following.
            if (citizen.getOwnerUUID() == null) {
                return false;
            }

            // Try to find owner player
            Player candidate = citizen.level().getPlayerByUUID(citizen.getOwnerUUID());
            if (!isOwnerEligible(candidate)) {
                return false;
            }

            // Swimming activates below startDistance, so Follow cannot
            // permanently occupy the navigation slot of an actively rising miner.
            if (!citizen.getWaterEscape().isNeeded(citizen)
                    && citizen.distanceToSqr(candidate) < this.startDistance * this.startDistance) {
                return false;
            }

            this.owner = candidate;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Water escape keeps the goal alive; otherwise it ends within stopDistance (2 blocks,
            // squared 4) or when vanilla navigation reports done.
            if (!isOwnerEligible(this.owner)) {
                return false;
            }

            if (citizen.getWaterEscape().isNeeded(citizen)) {
                return true;
            }

            if (citizen.distanceToSqr(this.owner) <= this.stopDistance * this.stopDistance) {
                return false;
            }

            return !citizen.getNavigation().isDone();
        }

        private boolean isOwnerEligible(Player candidate) {
            // Also fails when the citizen itself is busy (not following, build work, smart
            // navigation, riding, ladder), so a busy citizen's goal idles; getNavigationContext
            // here may create the context.
            if (candidate == null
                    || !candidate.isAlive()
                    || candidate.isSpectator()
                    || candidate.level() != citizen.level()
                    || !candidate.getUUID().equals(citizen.getOwnerUUID())
                    || !citizen.isFollowing()
                    || citizen.isBuildWorkflowBusy()
                    || citizen.hasActiveSmartNavigation()
                    || citizen.isPassenger()
                    || citizen.getNavigationContext().isClimbingLadder()) {
                return false;
            }

            com.fenravan.iv.citizen.RentalCitizenBuildManager buildManager =
                com.fenravan.iv.citizen.RentalCitizenBuildManager.get(citizen);
            return buildManager == null
                    || (!buildManager.hasPendingOrderChange() && !buildManager.ownsDirectMovement());
        }

        @Override
        public void start() {
            // Water escape takes priority over normal following
            if (owner != null) {
                // Water escape gets the first chance; only if it does not act is a follow route
                // issued.
                if (!citizen.getWaterEscape().tick(citizen, owner, speedModifier)) {
                    citizen.smartNavigateTo(owner, speedModifier);
                }
            }
        }

        @Override
        public void stop() {
            // Routed navigation is stopped only when no build workflow or smart navigation is
            // active, so ending the goal does not cancel movement it does not own.
            citizen.getWaterEscape().cancel(citizen);
            if (!citizen.isBuildWorkflowBusy() && !citizen.hasActiveSmartNavigation()) {
                NavigationCommandRouter.stop(citizen);
            }
            this.owner = null;
        }

        @Override
        public void tick() {
            // Returns silently for an ineligible owner and leaves ending the goal to
            // canContinueToUse.
            if (!isOwnerEligible(this.owner)) {
                return;
            }

            citizen.getLookControl().setLookAt(this.owner, 10.0F, citizen.getMaxHeadXRot());

            if (citizen.getWaterEscape().tick(citizen, owner, speedModifier)) {
                return;
            }

            // Reissued every tick beyond stopDistance; the entity form of smartNavigateTo stops
            // smart navigation and sends the order through the router each time.
            if (citizen.distanceToSqr(this.owner) > this.stopDistance * this.stopDistance) {
                citizen.smartNavigateTo(this.owner, this.speedModifier);
            }
        }
    }
}
