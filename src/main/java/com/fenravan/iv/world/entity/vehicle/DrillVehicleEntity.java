package com.fenravan.iv.world.entity.vehicle;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.drill.DrillDriveGovernor;
import com.fenravan.iv.world.drill.DrillTerrainWorkService;
import com.fenravan.iv.world.vehicle.collision.JointVehicleCollisionProvider;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import java.util.Locale;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import com.fenravan.iv.world.drill.DrillTerrainMotionPolicy;
import net.minecraft.util.Mth;
import com.fenravan.iv.world.drill.DrillDepenetrationPolicy;
import java.util.Map;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetCollisionBridge;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import com.fenravan.iv.compat.objanim.ObjanimSculptDebrisCollisionBridge;
import com.fenravan.iv.world.drill.DrillTerrainContactPolicy;
import java.util.Arrays;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.entity.PartEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import java.util.Objects;
import net.minecraft.network.chat.Component;
import com.fenravan.iv.compat.objanim.ObjanimFragmentMassBridge;
import com.fenravan.iv.net.handler.OpenVehicleInventoryC2SHandler;
import com.fenravan.iv.world.drill.DrillCargoSummaryPolicy;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Multipart land vehicle. The inherited entity box is only a narrow centre column; the full hull
 * is described by DrillBodyGeometry poses and checked by the sweeps below, while sixteen
 * DrillVehiclePart children take hits and fuel interactions. State is per entity except for the
 * static counters and the thread-local scratch objects, which every drill ticking on the same
 * thread shares.
 */
public class DrillVehicleEntity extends LandVehicleEntity {
    private static final Logger DRILL_LOGGER = LoggerFactory.getLogger(DrillVehicleEntity.class);
    /**
     * Number of drills currently added to a level, across all instances. The
     * countedForExactCollision flag keeps each instance from being counted twice, and removal
     * clamps the count at zero, so an unmatched removal cannot make it negative.
     */
    private static final AtomicInteger LIVE_COLLISION_DRILLS = new AtomicInteger();
    /**
     * Incremented on each add and each removal of a drill and never reset, so a caller that cached
     * exactCollisionRevision() can tell that the set of live drills changed since it last looked.
     */
    private static final AtomicLong EXACT_COLLISION_REVISION = new AtomicLong();

    /**
     * Public drill state codes. Their values 0 to 3 match the private DrillState codes OFF,
     * SPINNING_UP, ACTIVE and COOLING, which tickAuthoritativeDrillState writes into
     * DATA_DRILL_STATE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SPINNING_UP = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_SPINNING_DOWN = 3;

    /**
     * The hull length and height also size the entity query. classifyBodyEntitySweep inflates the
     * swept body box by the length on each horizontal side and by the height vertically before it
     * asks the level for entities.
     */
    public static final float VEHICLE_LENGTH = 15.4F;
    public static final float VEHICLE_WIDTH = 5.6F;
    public static final float VEHICLE_HEIGHT = 4.28F;
    /**
     * Width of the square centre column returned by getSpawnedVehicleDimensions. Ordinary entity
     * collision sees only this column; the 15.4-long hull is handled by the DrillBodyGeometry
     * checks.
     */
    private static final float CENTER_COLLIDER_WIDTH = 2.35F;
    /**
     * Returned by maxUpStep; evaluateTrackStep raises the candidate by the same single block and
     * approves no higher step.
     */
    private static final float TRACK_STEP_HEIGHT = 1.0F;
    private static final double TRACK_SUPPORT_PROBE = 0.1;
    private static final double COLLISION_EPSILON = 1e-07;
    /**
     * publishDiagnosticIfStable waits for four unchanged ticks before it logs, and repeats a
     * still-noteworthy state every 1200 ticks.
     */
    private static final int TELEMETRY_STABLE_TICKS = 4;
    private static final int TELEMETRY_REPEAT_TICKS = 1200;
    /**
     * Size of the ring buffer of recently cleared interior blocks; once 16 keys are stored, each
     * new key overwrites the oldest slot.
     */
    private static final int RECENT_INTERIOR_CLEAR_SLOTS = 16;
    private static final int RECENT_INTERIOR_CLEAR_TICKS = 1200;
    /**
     * Caps for one pose scan. More than 512 scored contacts, or more than 768 touching hull cells,
     * makes the scan invalid. The box cap counts collision-shape boxes across all cells of one
     * scan, not per cell, because the running count is passed from cell to cell.
     */
    private static final int MAX_BODY_BLOCK_CONTACTS = 512;
    private static final int MAX_BODY_HULL_CELLS = 768;
    private static final int MAX_BODY_SHAPE_BOX_INSPECTIONS = 8192;
    /**
     * Probe capacity for one snapshot across all of its poses; probeXYZ holds three coordinates
     * per probe, so its 306 entries correspond to these 102 probes.
     */
    private static final int MAX_SURFACENET_COLLISION_PROBES = 102;
    /**
     * Spatial index limits: the bin grid may hold at most 4096 cells and 131072 triangle-to-bin
     * references, and at most 4096 SurfaceNet proxy cells may be whitelisted.
     */
    private static final int MAX_SURFACENET_SPATIAL_BINS = 4096;
    private static final int MAX_SURFACENET_BIN_REFERENCES = 131072;
    private static final int MAX_SURFACENET_PROXY_CELLS = 4096;
    /**
     * Axis-test budgets. The per-tick budget is shared by all exact work of this entity in one
     * game tick, mutation claims included. The per-sweep budget is counted inside the scratch and
     * starts again whenever the scratch is prepared.
     */
    private static final int MAX_SURFACENET_AXIS_TESTS_PER_TICK = 196608;
    private static final int MAX_SURFACENET_AXIS_TESTS_PER_SWEEP = 65536;
    /**
     * Fixed costs: 64 tests per candidate triangle in the static overlap scan, and 512 per block
     * reserved by claimSurfaceNetMutationBlockBudget. With an untouched tick budget that allows
     * 196608 / 512 = 384 blocks.
     */
    private static final int SURFACENET_STATIC_TRIANGLE_AXIS_COST = 64;
    private static final int SURFACENET_MUTATION_AXIS_COST_PER_BLOCK = 512;
    private static final int SURFACENET_SHAPE_MIN_NEIGHBOR_OFFSET = -1;
    private static final int SURFACENET_SHAPE_MAX_NEIGHBOR_OFFSET = 3;
    /**
     * Sample caps: a track step that needs more than 16 vertical samples, or a reverse egress that
     * needs more than 16 steps of 0.01 blocks, is refused outright instead of being checked more
     * coarsely.
     */
    private static final int MAX_TRACK_STEP_VERTICAL_SAMPLES = 16;
    private static final int MAX_REVERSE_DEPENETRATION_SAMPLES = 16;
    /**
     * Yaw tolerance in degrees for treating two headings as equal in the egress and post-commit
     * checks. The comparison is made after Mth.wrapDegrees, so headings on either side of the
     * 180/-180 seam compare correctly.
     */
    private static final float DEPENETRATION_YAW_EPSILON = 0.0001F;
    /**
     * Cutter spin model: rpm climbs by 2.4 or falls by 3.2 per tick toward its target, and the
     * synced angle advances by rpm × 0.3 degrees each tick. At the full 72 rpm the cutter turns
     * 21.6 degrees per tick.
     */
    private static final float MAX_DRILL_RPM = 72.0F;
    private static final float RPM_ACCELERATION = 2.4F;
    private static final float RPM_DECELERATION = 3.2F;
    private static final float DEGREES_PER_TICK_PER_RPM = 0.3F;
    /**
     * Vehicle-local offsets passed to vehicleLocalToWorld: one for the driver seat and, with a
     * zero third component, one for the drill head.
     */
    private static final double DRIVER_SEAT_X = 3.35;
    private static final double DRIVER_SEAT_Y = 1.58;
    private static final double DRIVER_SEAT_Z = -0.4;
    private static final double DRILL_HEAD_X = -7.2;
    private static final double DRILL_HEAD_Y = 2.18;
    /**
     * 54 cargo slots; rebuildDrillCargoSummary derives the full-capacity mass from this size.
     */
    private static final int CARGO_SLOTS = 54;
    /**
     * Entity sweep limits. BodyEntitySweepScratch keeps its own copies of these numbers, and 5984
     * equals its 17 checkpoints × (96 entities + 256 parts).
     */
    private static final int MAX_BODY_ENTITY_INSPECTIONS = 96;
    private static final int MAX_BODY_PART_INSPECTIONS = 256;
    private static final int MAX_BODY_ENTITY_HULL_TESTS = 5984;
    /**
     * At most 16 crushable entities are collected per sweep, and any further crushable hit is
     * treated as a hard blocker. Crushing deals 8 damage at most once every 5 ticks.
     */
    private static final int MAX_CRUSHABLE_BODY_ENTITIES = 16;
    private static final float CRUSH_DAMAGE = 8.0F;
    private static final int CRUSH_INTERVAL_TICKS = 5;
    /**
     * Body hit parts sit at 7 longitudinal offsets on each of 2 sides, which gives 14 parts.
     * createDrillParts and positionDrillParts must walk these arrays in the same nested order so
     * that each part keeps its slot.
     */
    private static final double[] HIT_PART_LONGITUDINAL = {-6.6, -4.4, -2.2, 0.0, 2.2, 4.4, 6.6};
    private static final double[] HIT_PART_LATERAL = {-1.15, 1.15};
    private static final double HIT_PART_MIN_Y = 0.1;
    private static final float HIT_PART_WIDTH = 2.6F;
    private static final float HIT_PART_HEIGHT = 4.55F;
    /**
     * Two fuel access parts at these longitudinal offsets on one side of the hull. A body-part
     * click that lands within 0.05 of their boxes is routed to them.
     */
    private static final double[] FUEL_ACCESS_LONGITUDINAL = {-5.05, -3.9};
    private static final double FUEL_ACCESS_LATERAL = 2.05;
    private static final double FUEL_ACCESS_MIN_Y = 1.45;
    private static final float FUEL_ACCESS_WIDTH = 1.55F;
    private static final float FUEL_ACCESS_HEIGHT = 1.82F;
    private static final double FUEL_ACCESS_HIT_EPSILON = 0.05;

    // Per-thread reusable scratch state for collision scans and sweeps.
    private static final ThreadLocal<BodyShapeScanScratch> BODY_SHAPE_SCAN =
            ThreadLocal.withInitial(BodyShapeScanScratch::new);
    private static final ThreadLocal<EnteringContactShapeScratch> ENTERING_CONTACT_SHAPE_SCAN =
            ThreadLocal.withInitial(EnteringContactShapeScratch::new);
    /**
     * BODY_BLOCK_POSE is refilled by bodyTouchesPowderSnow(Pose) and by the track-step sampler,
     * and BODY_SUPPORT_POSE holds the powder-snow probe lowered by 0.1. A caller has to finish
     * reading one of these before it calls anything that refills the same instance.
     */
    private static final ThreadLocal<DrillBodyGeometry.PreparedPose> BODY_BLOCK_POSE =
            ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedPose);
    private static final ThreadLocal<DrillBodyGeometry.PreparedPose> BODY_SUPPORT_POSE =
            ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedPose);
    private static final ThreadLocal<DrillBodyGeometry.PreparedSweepBounds> BODY_SWEEP_BOUNDS =
            ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedSweepBounds);
    /**
     * Entity sweep scratch; classifyBodyEntitySweep clears it before it returns, so no entity
     * references stay in the thread-local between calls.
     */
    private static final ThreadLocal<BodyEntitySweepScratch> BODY_ENTITY_SWEEP =
            ThreadLocal.withInitial(BodyEntitySweepScratch::new);
    /**
     * One exact-sweep scratch per thread. Each prepare call resets and refills it, and a
     * SurfaceNetMoveTransaction keeps a reference to this same instance, so the transaction's
     * later proofs read whatever was last prepared into it.
     */
    private static final ThreadLocal<SurfaceNetBodySweepScratch> SURFACENET_BODY_SWEEP =
            ThreadLocal.withInitial(SurfaceNetBodySweepScratch::new);

    /**
     * Synced to clients: the enabled flag, rpm, load clamped to 0..1, the DrillState code and the
     * cutter angle in wrapped degrees.
     */
    private static final EntityDataAccessor<Boolean> DATA_DRILL_ENABLED =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_DRILL_RPM =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DRILL_LOAD =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_DRILL_STATE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_DRILL_ANGLE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Cargo summary for rendering, written by rebuildDrillCargoSummary: fill, up to three block
     * registry ids with gravel as the default, packed shares, and a revision that grows on each
     * rebuild so clients can tell the summary changed.
     */
    private static final EntityDataAccessor<Integer> DATA_CARGO_FILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_MATERIAL_0 =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_MATERIAL_1 =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_MATERIAL_2 =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_SHARES =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_REVISION =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);

    /**
     * Client-only smoothed cutter angle. The current and previous values are interpolated by
     * getDrillAngle, and lastSyncedDrillAngle lets the client notice when a new server angle has
     * arrived.
     */
    private float visualDrillAngle;
    private float visualDrillAngleO;
    private float lastSyncedDrillAngle;
    private boolean visualDrillAngleInitialized;
    /**
     * Its listener, registered in the constructor, rebuilds the synced cargo summary on each
     * change unless a mutation batch is open.
     */
    private final SimpleContainer drillCargo = new SimpleContainer(CARGO_SLOTS);
    /**
     * Nesting depth of beginDrillCargoMutation and endDrillCargoMutation. While the depth is above
     * zero, changes only mark the summary dirty, and the rebuild runs once when the depth returns
     * to zero.
     */
    private int drillCargoMutationDepth;
    private boolean drillCargoSummaryDirty;
    /**
     * Opaque per-entity cache owned by client rendering code; it is set only on the client and
     * dropped when the entity is removed.
     */
    @Nullable private transient Object clientCargoHeapCache;
    @Nullable private UUID assignedMinerUuid;
    /**
     * Set by consumeSimpleFuel each tick, either when fuel was paid or when the vehicle is not a
     * simple vehicle. Cutting, lease retention and frontier cleanup all require it.
     */
    private boolean drillPowerAvailableThisTick;
    /**
     * Number of open cargo screens, counted on the server. While it is above zero,
     * consumeSimpleFuel switches the drill off.
     */
    private int openCargoScreenCount;
    /**
     * Created by a field initializer, so the array exists before the constructor body reserves
     * entity ids and calls setId.
     */
    private final DrillVehiclePart[] drillParts = createDrillParts();
    /**
     * Keeps the static live-drill counter from being changed more than once per add or per removal
     * of this instance.
     */
    private boolean countedForExactCollision;
    /**
     * Forward move that was refused because the cutter must first clear the terrain in its way. It
     * holds the from and to poses and the contacts to excavate, and it is honoured only while it
     * still matches the blocked terrain lease.
     */
    @Nullable private PendingBodyPose pendingBodyPose;
    /**
     * Exact SurfaceNet move. prepareLandMoveCollision creates it, the proxy guard and the hard
     * re-proof advance it, and approveCommittedLandPose consumes and clears it.
     */
    @Nullable private SurfaceNetMoveTransaction surfaceNetMoveTransaction;
    /**
     * Diagnostic trace for the current server tick. It is non-null only inside tick(), so
     * diagnostics requested at any other time are skipped.
     */
    @Nullable private transient ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;
    /**
     * The game tick the axis-test budget belongs to. Long.MIN_VALUE means no tick has been seen
     * yet, and resetSurfaceNetBudget zeroes the used count whenever the tick changes.
     */
    private long surfaceNetCollisionBudgetTick = Long.MIN_VALUE;
    /**
     * Last tick in which a crush was applied; Long.MIN_VALUE lets the first crush through at once.
     */
    private long lastCrushTick = Long.MIN_VALUE;
    private int surfaceNetCollisionAxisTests;
    /**
     * Reverse egress approved by approveLandPose. adjustApprovedLandMovement uses it to drop
     * vertical motion, and approveCommittedLandPose consumes it to re-prove the committed pose.
     */
    @Nullable private ApprovedBodyDepenetration approvedBodyDepenetration;
    /**
     * Set when an approved egress commits; adjustCommittedLandVelocity reads and clears it
     * together with the track-step and grounded-horizontal flags.
     */
    private boolean depenetrationCommittedThisMove;
    /**
     * Whether the terrain service may cut forward in this tick. The pose approval hooks set it,
     * and callers read it through hasForwardTerrainWorkAuthorization.
     */
    private boolean forwardTerrainWorkAuthorizedThisTick;
    /**
     * Forward destination approved before the move; approveCommittedLandPose needs it to authorise
     * terrain work or a grounded horizontal commit afterwards.
     */
    @Nullable private DrillBodyGeometry.Pose forwardPosePreapprovedThisMove;
    private boolean groundedSupportHorizontalCommitThisMove;
    /**
     * Step height and support approved for this move; adjustApprovedLandMovement consumes both
     * once.
     */
    private double approvedTrackStepHeight;
    private boolean approvedRigidBodySupport;
    private boolean trackStepCommittedThisMove;
    /**
     * Rotating start index into the terrain service's ordinary frontier list. It is kept between
     * ticks so each tick continues where the last one stopped, and it is reset when the body moves
     * or the cleanup restarts.
     */
    private int terrainFrontierCursor;
    /**
     * Blocked terrain lease: the exact from and to pose bits and the owner of a refused forward
     * move, plus which phase of blocked cutting is running and the cursor of each phase. Matching
     * compares raw bits, so any change to either pose or to the driver invalidates the lease.
     */
    private boolean blockedTerrainLeaseActive;
    private double blockedTerrainLeaseFromX;
    private double blockedTerrainLeaseFromY;
    private double blockedTerrainLeaseFromZ;
    private float blockedTerrainLeaseFromYaw;
    private double blockedTerrainLeaseToX;
    private double blockedTerrainLeaseToY;
    private double blockedTerrainLeaseToZ;
    private float blockedTerrainLeaseToYaw;
    @Nullable private UUID blockedTerrainLeaseOwner;
    private BlockedTerrainPhase blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE;
    private int blockedContactFrontierCursor;
    private int blockedEnvelopeFrontierCursor;
    /**
     * Pending frontier cleanup at a stored pose. While it is pending and the driver holds straight
     * forward, the speed and turn limits are forced to zero.
     */
    private boolean terrainFrontierCleanupPending;
    private double terrainFrontierCleanupX;
    private double terrainFrontierCleanupY;
    private double terrainFrontierCleanupZ;
    private float terrainFrontierCleanupYaw;
    /**
     * Ring buffer of recently cleared interior blocks, with the game tick each one was recorded;
     * see recordPersistentInteriorClear.
     */
    private final long[] recentInteriorClearKeys = new long[RECENT_INTERIOR_CLEAR_SLOTS];
    private final long[] recentInteriorClearTimes = new long[RECENT_INTERIOR_CLEAR_SLOTS];
    private int recentInteriorClearCount;
    private int recentInteriorClearCursor;
    /**
     * Governor mode computed from the latest terrain result; the speed, turn and acceleration
     * getters read it.
     */
    private DrillDriveGovernor.Mode terrainGovernorMode = DrillDriveGovernor.Mode.OPEN;
    /**
     * Why the last move was or was not allowed. It is reset to IDLE and NONE at the start of each
     * server tick and reported in diagnostics and telemetry.
     */
    private DriveDiagnostic driveDiagnostic = DriveDiagnostic.IDLE;
    private DriveStopDetail driveStopDetail = DriveStopDetail.NONE;
    /**
     * Telemetry debouncing: the observed fields track the latest values and when they began, and
     * the published fields hold what was last logged.
     */
    @Nullable private String lastBodyEntityBlocker;
    @Nullable private String observedEntityBlocker;
    @Nullable private String publishedEntityBlocker;
    private boolean lastTerrainSweepUsedExactTier;
    @Nullable private DriveDiagnostic observedDriveDiagnostic;
    @Nullable private DriveStopDetail observedStopDetail;
    @Nullable private DrillDriveGovernor.Mode observedGovernorMode;
    @Nullable private DrillTerrainWorkService.Status observedTerrainStatus;
    @Nullable private DrillTerrainWorkService.StopReason observedTerrainReason;
    @Nullable private DriveDiagnostic publishedDriveDiagnostic;
    @Nullable private DriveStopDetail publishedStopDetail;
    @Nullable private DrillDriveGovernor.Mode publishedGovernorMode;
    @Nullable private DrillTerrainWorkService.Status publishedTerrainStatus;
    @Nullable private DrillTerrainWorkService.StopReason publishedTerrainReason;
    private long telemetryObservedSince;
    private long telemetryLastPublished = Long.MIN_VALUE;

    public DrillVehicleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.maxHealth = 600.0F;
        this.bulletDamageMultiplier = 0.08F;
        this.explosiveDamageMultiplier = 0.55F;
        this.initVehicleHealth();
        // The listener ignores which container changed and sends every change into the cargo
        // summary path.
        this.drillCargo.addListener(ignored -> onDrillCargoChanged());
        // Reserve consecutive entity ids for the drill parts after this entity's own id.
        this.setId(ENTITY_COUNTER.getAndAdd(this.drillParts.length + 1) + 1);
    }

    @Override
    public void onAddedToLevel() {
        // Counts the drill once per add. The flag stops a repeated add from counting twice, and
        // the revision bump lets callers that cached a collision decision notice the change.
        super.onAddedToLevel();
        if (!countedForExactCollision) {
            countedForExactCollision = true;
            LIVE_COLLISION_DRILLS.incrementAndGet();
            EXACT_COLLISION_REVISION.incrementAndGet();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        // The count is undone before the superclass removal runs, and the flag stops a removal
        // without a matching add from decrementing it.
        if (countedForExactCollision) {
            countedForExactCollision = false;
            LIVE_COLLISION_DRILLS.updateAndGet(value -> Math.max(0, value - 1));
            EXACT_COLLISION_REVISION.incrementAndGet();
        }
        super.onRemovedFromLevel();
    }

    public static boolean anyExactCollisionDrillsPresent() {
        // True while any drill is added to any level in this runtime, since the counter is static.
        return LIVE_COLLISION_DRILLS.get() > 0;
    }

    public static long exactCollisionRevision() {
        return EXACT_COLLISION_REVISION.get();
    }

    @Override
    public boolean canBeCollidedWith() {
        // The collision provider decides first whether the centre proxy box stays collidable; when
        // it says no, the superclass is not asked.
        return JointVehicleCollisionProvider.shouldRetainDrillProxy(this)
                && super.canBeCollidedWith();
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Living entities collide with this drill only when the provider keeps the proxy for that
        // specific entity; other entities fall through to the superclass rule.
        if (other instanceof LivingEntity
                && !JointVehicleCollisionProvider.shouldRetainDrillProxy(this, other)) {
            return false;
        }
        return super.canCollideWith(other);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: cutter off, zero rpm, load and angle, and an empty cargo summary with gravel
        // as the placeholder material for all three visual slots.
        builder.define(DATA_DRILL_ENABLED, false);
        builder.define(DATA_DRILL_RPM, 0.0F);
        builder.define(DATA_DRILL_LOAD, 0.0F);
        builder.define(DATA_DRILL_STATE, 0);
        builder.define(DATA_DRILL_ANGLE, 0.0F);
        builder.define(DATA_CARGO_FILL, 0);
        builder.define(DATA_CARGO_MATERIAL_0, BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL));
        builder.define(DATA_CARGO_MATERIAL_1, BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL));
        builder.define(DATA_CARGO_MATERIAL_2, BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL));
        builder.define(DATA_CARGO_SHARES, 0);
        builder.define(DATA_CARGO_REVISION, 0);
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        // Only the centre column is reported as the spawn size; the surrounding hull is checked
        // separately through DrillBodyGeometry poses.
        return new float[]{CENTER_COLLIDER_WIDTH, CENTER_COLLIDER_WIDTH, VEHICLE_HEIGHT};
    }

    @Override
    protected float getSpawnedVehicleDimensionsYawOffset() {
        // Fixed 90-degree offset handed to the superclass together with the dimensions above.
        return 90.0F;
    }

    @Override
    protected double getBaseSpeed() {
        return 0.20D;
    }

    @Override
    protected double getTurnSpeed() {
        // While a frontier cleanup is pending and the driver still holds straight forward, turning
        // is locked at zero so the pose the cleanup is bound to stays put. Any other input drops
        // the cleanup, and the governor's turn rate for the current speed and mode applies.
        if (terrainFrontierCleanupPending) {
            if (hasStraightForwardCleanupIntent()) {
                return 0.0D;
            }
            clearTerrainFrontierCleanup();
        }
        return DrillDriveGovernor.turnRate(currentSpeed, terrainGovernorMode);
    }

    @Override
    protected double getLandSpeedLimit() {
        // The same cleanup rule applies to speed. Otherwise the limit comes from the governor,
        // given its mode, the current drill load and whether the driver is only pulling back.
        if (terrainFrontierCleanupPending) {
            if (hasStraightForwardCleanupIntent()) {
                return 0.0D;
            }
            clearTerrainFrontierCleanup();
        }
        return DrillDriveGovernor.requestedSpeedLimit(
                terrainGovernorMode,
                getDrillLoad(),
                isRetreatIntent());
    }

    @Override
    protected double getAcceleration() {
        // Acceleration depends only on governor mode and retreat intent.
        return DrillDriveGovernor.acceleration(terrainGovernorMode, isRetreatIntent());
    }

    @Override
    protected double getCoastingFriction() {
        // Speed multiplier the superclass applies when coasting.
        return 0.84D;
    }

    @Override
    public float maxUpStep() {
        return TRACK_STEP_HEIGHT;
    }

    @Override
    protected boolean usesYawOnlySteering() {
        // Steering changes yaw only.
        return true;
    }

    @Override
    protected Vec3 getPassengerSeatPosition(Entity passenger) {
        // Every passenger is given the same fixed vehicle-local seat point.
        return vehicleLocalToWorld(DRIVER_SEAT_X, DRIVER_SEAT_Y, DRIVER_SEAT_Z);
    }

    public void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        // Riders not attached to this vehicle are left alone.
        if (!hasPassenger(passenger)) {
            return;
        }

        Vec3 seat = getPassengerSeatPosition(passenger);
        moveFunction.accept(passenger, seat.x, seat.y, seat.z);
    }

    @Override
    public double getMountedYOffset() {
        return DRIVER_SEAT_Y;
    }

    @Override
    public void tick() {
        // The trace is opened on the server only, keyed to the riding player, the owner or the
        // vehicle itself. A null trace disables all diagnostic output below at no cost.
        ObjanimSurfaceDiagnosticBridge.Trace opened = level().isClientSide
                ? null
                : ObjanimSurfaceDiagnosticBridge.begin("iv.drill.tick", diagnosticTrackedPlayer());
        surfaceDiagnosticTrace = opened;
        try {
            if (!level().isClientSide) {
                // Per-tick drive diagnostics are cleared before the move, so values from the
                // previous tick cannot leak into this tick's report.
                driveDiagnostic = DriveDiagnostic.IDLE;
                driveStopDetail = DriveStopDetail.NONE;
                lastBodyEntityBlocker = null;
            }
            super.tick();
            // Parts are repositioned after the inherited tick so they follow this tick's final
            // position and yaw.
            positionDrillParts();
            if (level().isClientSide) {
                tickClientDrillInterpolation();
            } else {
                // Server order matters here. Cutter state and the power check run first, then
                // excavation, then the governor, which reads both the drive diagnostic left by
                // this tick's move and the excavation result.
                tickAuthoritativeDrillState();
                DrillTerrainWorkService.Result terrainResult = tickControlledExcavation();
                applyTerrainGovernor(terrainResult);
                // The payload is a supplier, so the string is built only if the trace invokes it.
                if (opened != null) {
                    opened.event(
                            "iv.drill",
                            "decision",
                            () -> "entity=" + getId()
                                    + ";tick=" + level().getGameTime()
                                    + ";drive=" + driveDiagnostic
                                    + ";detail=" + driveStopDetail
                                    + ";governor=" + terrainGovernorMode
                                    + ";terrain=" + (terrainResult == null ? "NONE" : terrainResult.status())
                                    + ";reason=" + (terrainResult == null ? "NONE" : terrainResult.reason())
                                    + ";pending=" + (pendingBodyPose == null
                                    ? 0 : pendingBodyPose.contacts().size())
                                    + ";speed=" + currentSpeed
                                    + ";load=" + getDrillLoad());
                }
                // Publishes telemetry after the governor has run, so the log line shows this
                // tick's final mode.
                publishDiagnosticIfStable(terrainResult);
            }
        } finally {
            // The field is cleared and the trace closed even if the tick throws, so nothing
            // outside tick() sees an open trace.
            surfaceDiagnosticTrace = null;
            if (opened != null) {
                opened.close();
            }
        }
    }

    /**
     * Immutable record of a refused forward move. Null parts are rejected, and the contact list is
     * copied, so later changes to the caller's list do not reach it.
     */
    public record PendingBodyPose(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            List<BlockingContact> contacts
    ) {
        public PendingBodyPose {
            if (from == null || to == null || contacts == null) {
                throw new IllegalArgumentException("invalid pending body pose");
            }
            contacts = List.copyOf(contacts);
        }
    }

    /**
     * Reverse egress approved before the move: the start pose and the block contacts measured
     * there, which the committed pose must strictly reduce.
     */
    private record ApprovedBodyDepenetration(
            DrillBodyGeometry.Pose from,
            BodyBlockContacts contacts
    ) {
    }

    /**
     * Outcome of evaluateTrackStep, which tries to raise the body by one block.
     */
    private enum TrackStepDecision {
        APPROVED,
        BLOCKED,
        UNSAFE
    }

    /**
     * How prepareLandMoveCollision sets up the exact move: as a normal route, as a track step that
     * ignores terrain up to one block above the start, or as a reverse egress whose existing
     * contacts must shrink.
     */
    private enum SurfaceNetMoveMode {
        NORMAL,
        TRACK_STEP,
        EGRESS
    }

    /**
     * Which proof stage a route sweep belongs to; it is used only to label diagnostic phases.
     */
    private enum SurfaceRouteDiagnosticPass {
        PRECOMMIT,
        HARD_RESOLVED,
        POST_COMMIT
    }

    /**
     * Last stage SurfaceNetBodySweepScratch reached while preparing a snapshot. READY means the
     * exact tier may be used; each other value names where preparation stopped.
     */
    private enum SurfaceSnapshotDiagnostic {
        RESET,
        INVALID_SAMPLE_COUNT,
        CONTINUOUS_BOUNDS,
        POSE_PROBES,
        INVALID_PROBE_COUNT,
        API_UNAVAILABLE,
        SNAPSHOT_INVALID,
        SNAPSHOT_DEFERRED_UNLOADED,
        SNAPSHOT_OVERFLOW,
        SNAPSHOT_STALE,
        PROBE_MISMATCH,
        TRIANGLE_RANGE,
        SPATIAL_DIMENSIONS,
        SPATIAL_TRIANGLE_BOUNDS,
        SPATIAL_REFERENCE_CAP,
        PROXY_UNKNOWN,
        PROXY_CAP,
        READY
    }

    /**
     * Pre-check on the swept body: world border, loaded chunks, or a sweep that DrillBodyGeometry
     * could not bound.
     */
    private enum BodySweepGate {
        CLEAR,
        WORLD_BORDER,
        CHUNK_UNLOADED,
        INVALID_SWEEP
    }

    /**
     * Entity sweep verdict. CRUSHABLE means only crushable living entities are in the way, and
     * each caller decides whether that passes; HARD always refuses the move.
     */
    private enum BodyEntityBlock {
        CLEAR,
        CRUSHABLE,
        HARD
    }

    /**
     * Phase of blocked cutting. beginBlockedTerrainEnvelope enters ENVELOPE and
     * finishBlockedTerrainEnvelope returns to CONTACT_GATE; each phase has its own frontier
     * cursor.
     */
    private enum BlockedTerrainPhase {
        CONTACT_GATE,
        ENVELOPE
    }

    /**
     * Drive outcome reported in diagnostics; driveDiagnosticBlocksForwardMotion maps several of
     * these values to the BLOCKED governor mode.
     */
    private enum DriveDiagnostic {
        IDLE,
        CLEAR,
        WORLD_BORDER,
        CHUNK_UNLOADED,
        INVALID_SWEEP,
        POWDER_SNOW,
        ENTITY_BLOCKED,
        CURRENT_OVERLAP,
        HULL_BLOCKED,
        TRACK_STEP,
        TRACK_STEP_UNSAFE,
        EXCAVATION_PENDING,
        REVERSE_EGRESS,
        POST_MOVE_ROLLBACK
    }

    /**
     * Extra detail for POST_MOVE_ROLLBACK and CURRENT_OVERLAP: which re-proof failed, or whether
     * the overlap was found by the exact SurfaceNet tier or by the ordinary proxy scan.
     */
    private enum DriveStopDetail {
        NONE,
        EXACT_MOVE_REPROOF,
        EGRESS_REPROOF,
        TERRAIN_REPROOF,
        ENTITY_REPROOF,
        SUPPORT_CONFLICT,
        PROXY_TIER_OVERLAP,
        EXACT_TIER_OVERLAP
    }

    // Prefers a riding player, then the owner, then the vehicle itself.
    private UUID diagnosticTrackedPlayer() {
        for (Entity passenger : getPassengers()) {
            // Only a server player that is actually riding this vehicle counts.
            if (passenger instanceof ServerPlayer player && player.getVehicle() == this) {
                return player.getUUID();
            }
        }
        UUID owner = getOwnerUUID();
        return owner == null ? getUUID() : owner;
    }

    @Nullable
    public ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace() {
        // Exposed so collaborating code can add events to the current tick's trace; it is null
        // outside tick() and on the client.
        return surfaceDiagnosticTrace;
    }

    private void emitSurfaceSnapshotDiagnostic(String phase, SurfaceNetBodySweepScratch scratch, boolean prepared, long startedNanos) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = surfaceDiagnosticTrace;
        if (trace == null) {
            return;
        }
        // Callers pass 0 as the start time when no trace is open, which gives an elapsed time of
        // 0; the clamp guards against a negative nanoTime difference.
        long elapsed = startedNanos == 0L ? 0L : Math.max(0L, System.nanoTime() - startedNanos);
        trace.timedEvent("iv.drill.snapshot", phase, elapsed, () -> "entity=" + getId()
                + ";tick=" + level().getGameTime()
                + ";prepared=" + prepared
                + ";stage=" + scratch.diagnostic
                + ";api=" + ObjanimSurfaceNetDrillCollisionBridge.availability()
                + ";v6=" + scratch.exactV6
                + ";ready=" + scratch.exactReady
                + ";status=" + scratch.snapshot.status()
                + ";generation=" + scratch.snapshot.generation()
                + ";triangles=" + scratch.snapshot.triangleCount()
                + ";probes=" + scratch.snapshot.probeCount()
                + ";poses=" + scratch.poseCount
                + ";bins=" + scratch.binVolume
                + ";references=" + scratch.spatialReferences
                + ";proxies=" + scratch.proxyCount
                + ";envelope=" + scratch.requestMinX + "," + scratch.requestMinY + "," + scratch.requestMinZ
                + "->" + scratch.requestMaxX + "," + scratch.requestMaxY + "," + scratch.requestMaxZ);
    }

    @Override
    protected boolean approveLandPose(Vec3 candidatePosition, float candidateYaw) {
        // Candidates on the client are accepted without checks; only the server judges moves.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return true;
        }
        // The move is judged as a body sweep from the current pose to the candidate pose. The
        // return value allows or refuses the move, and driveDiagnostic records why.
        DrillBodyGeometry.Pose from = bodyPose(position(), getYRot());
        DrillBodyGeometry.Pose to = bodyPose(candidatePosition, candidateYaw);
        UUID leaseOwner = getOwnerUUID();
        // This parses as (lease active with no pending pose) or (lease cannot be retained). A
        // lease that lost its pending pose, or whose poses, owner, input, power or operator
        // changed, is dropped before anything else is checked.
        if (blockedTerrainLeaseActive && pendingBodyPose == null
            || !mayRetainBlockedTerrainLease(from, to, leaseOwner)) {
            clearBlockedTerrainLease();
        }
        // A pending frontier cleanup survives only while the candidate keeps the same horizontal
        // position and yaw; any horizontal or yaw change ends it.
        boolean retainedFrontierCleanup = retainTerrainFrontierCleanupAt(from);
        if (!nearlySamePose(from, to)) {
            clearTerrainFrontierCleanup();
            retainedFrontierCleanup = false;
        }
        // Per-move approval state is reset so nothing from a previous move leaks into this one;
        // each branch below sets only what it approves.
        pendingBodyPose = null;
        approvedBodyDepenetration = null;
        depenetrationCommittedThisMove = false;
        forwardTerrainWorkAuthorizedThisTick = false;
        forwardPosePreapprovedThisMove = null;
        groundedSupportHorizontalCommitThisMove = false;
        approvedTrackStepHeight = 0.0D;
        approvedRigidBodySupport = false;
        trackStepCommittedThisMove = false;
        // No horizontal or yaw change is always allowed. With a retained frontier cleanup, terrain
        // work is authorised and support is checked at the current pose, so the cleanup can
        // continue in place.
        if (nearlySamePose(from, to)) {
            approvedRigidBodySupport = retainedFrontierCleanup
                && hasRigidBodyBlockSupport(serverLevel, from);
            forwardTerrainWorkAuthorizedThisTick = retainedFrontierCleanup;
            driveDiagnostic = retainedFrontierCleanup ? DriveDiagnostic.EXCAVATION_PENDING : DriveDiagnostic.IDLE;
            return true;
        }
        // The border, loaded-chunk and sweep-bounds gate comes first, and each failure is reported
        // as the matching drive diagnostic.
        DrillVehicleEntity.BodySweepGate bodyGate = bodySweepGate(serverLevel, from, to);
        if (bodyGate != DrillVehicleEntity.BodySweepGate.CLEAR) {
            DriveDiagnostic diagnostic = switch (bodyGate) {
                case CLEAR -> DriveDiagnostic.CLEAR;
                case WORLD_BORDER -> DriveDiagnostic.WORLD_BORDER;
                case CHUNK_UNLOADED -> DriveDiagnostic.CHUNK_UNLOADED;
                case INVALID_SWEEP -> DriveDiagnostic.INVALID_SWEEP;
            };
            driveDiagnostic = diagnostic;
            return false;
        }
        // Only the destination pose is tested for powder snow at this point.
        if (bodyTouchesPowderSnow(serverLevel, to)) {
            driveDiagnostic = DriveDiagnostic.POWDER_SNOW;
            return false;
        }
        // Entities are checked with crushing enabled. Crushable mobs in the sweep are damaged and
        // do not block, while a hard blocker refuses the move.
        if (classifyBodyEntitySweep(serverLevel, from, to, null, true) == DrillVehicleEntity.BodyEntityBlock.HARD) {
            driveDiagnostic = DriveDiagnostic.ENTITY_BLOCKED;
            return false;
        }
        // Terrain sweep of the whole body. An invalid result means a scan cap was exceeded or the
        // sweep could not be prepared, and it is reported as a blocked hull.
        DrillVehicleEntity.BodyTerrainSweep terrainSweep = inspectBodyTerrainSweep(serverLevel, from, to);
        if (!terrainSweep.valid()) {
            driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
            return false;
        }
        // The body already overlaps terrain at its current pose. There are two ways out: a strict
        // reverse egress that shrinks the overlap, or cutting free forward when driver input,
        // power and operator allow.
        if (terrainSweep.fromCollided()) {
            clearBlockedTerrainLease();
            if (approveStrictReverseDepenetration(serverLevel, from, to)) {
                driveDiagnostic = DriveDiagnostic.REVERSE_EGRESS;
                return true;
            }
            // Cutting free requires a forward move along the drill axis, forward-only input with
            // no turning, an enabled and powered drill, and an authorised operator.
            boolean admittedToCutFree = isForwardAdvance(from, to)
                && hasForwardDrillIntent()
                && !left
                && !right
                && isDrillEnabled()
                && drillPowerAvailableThisTick
                && hasAuthorizedDrillOperator();
            // Contacts are gathered statically at the current pose, with the drill's forward axis
            // standing in for the direction of motion.
            DrillVehicleEntity.CandidateSweepContacts overlapContacts = admittedToCutFree
                ? inspectStaticCutterOverlapContacts(serverLevel, from)
                : DrillVehicleEntity.CandidateSweepContacts.invalid();
            boolean mayCutFreeFromOverlap = admittedToCutFree
                && overlapContacts.valid()
                && !overlapContacts.contacts().isEmpty();
            // The move is refused but recorded as a pending excavation under a lease, so the
            // terrain service can cut those contacts and a later move can succeed.
            if (mayCutFreeFromOverlap) {
                retainOrBeginBlockedTerrainLease(from, to, leaseOwner);
                pendingBodyPose = new DrillVehicleEntity.PendingBodyPose(from, to, overlapContacts.contacts());
                forwardTerrainWorkAuthorizedThisTick = true;
                driveDiagnostic = DriveDiagnostic.EXCAVATION_PENDING;
                return false;
            }
            // Embedded with no way out; the stop detail records which tier found the overlap.
            driveDiagnostic = DriveDiagnostic.CURRENT_OVERLAP;
            driveStopDetail = lastTerrainSweepUsedExactTier
                ? DriveStopDetail.EXACT_TIER_OVERLAP
                : DriveStopDetail.PROXY_TIER_OVERLAP;
            return false;
        }
        // A clean sweep is allowed. A forward move with forward intent remembers its destination
        // so the committed pose can later authorise terrain work.
        if (!terrainSweep.collided()) {
            clearBlockedTerrainLease();
            approvedRigidBodySupport = hasRigidBodyBlockSupport(serverLevel, to);
            forwardPosePreapprovedThisMove = isForwardAdvance(from, to) && hasForwardDrillIntent() ? to : null;
            driveDiagnostic = DriveDiagnostic.CLEAR;
            return true;
        }
        // The sweep enters terrain after the start. The entering contacts may become a pending
        // excavation under the same conditions as cutting free.
        DrillVehicleEntity.CandidateSweepContacts enteringContacts = terrainSweep.asCandidateContacts();
        boolean mayExcavateContact = enteringContacts.valid()
            && enteringContacts.collided()
            && !enteringContacts.contacts().isEmpty()
            && isForwardAdvance(from, to)
            && hasForwardDrillIntent()
            && !left
            && !right
            && isDrillEnabled()
            && drillPowerAvailableThisTick
            && hasAuthorizedDrillOperator();
        if (mayExcavateContact) {
            retainOrBeginBlockedTerrainLease(from, to, leaseOwner);
            pendingBodyPose = new DrillVehicleEntity.PendingBodyPose(from, to, enteringContacts.contacts());
            forwardTerrainWorkAuthorizedThisTick = true;
            driveDiagnostic = DriveDiagnostic.EXCAVATION_PENDING;
            return false;
        }
        // Not excavating, so a one-block climb is tried. Approval keeps the step height for
        // adjustApprovedLandMovement; UNSAFE gets its own diagnostic.
        DrillVehicleEntity.TrackStepDecision stepDecision = evaluateTrackStep(serverLevel, candidatePosition, candidateYaw);
        if (stepDecision == DrillVehicleEntity.TrackStepDecision.APPROVED) {
            clearBlockedTerrainLease();
            forwardPosePreapprovedThisMove = isForwardAdvance(from, to) && hasForwardDrillIntent() ? to : null;
            driveDiagnostic = DriveDiagnostic.TRACK_STEP;
            return true;
        }
        if (stepDecision == DrillVehicleEntity.TrackStepDecision.UNSAFE) {
            driveDiagnostic = DriveDiagnostic.TRACK_STEP_UNSAFE;
            return false;
        }
        clearBlockedTerrainLease();
        driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
        return false;
    }

    private DrillVehicleEntity.TrackStepDecision evaluateTrackStep(ServerLevel level, Vec3 candidatePosition, float candidateYaw) {
        // The candidate is lifted by exactly one block. The raised pose must be loaded, inside the
        // border, and free of powder snow and entities, and the vertical sweep from the unraised
        // pose to the raised one must be clear.
        DrillBodyGeometry.Pose base = bodyPose(candidatePosition, candidateYaw);
        Vec3 raisedPosition = candidatePosition.add(0.0D, 1.0D, 0.0D);
        DrillBodyGeometry.Pose raised = bodyPose(raisedPosition, candidateYaw);
        if (!isBodySweepLoadedAndInsideBorder(level, raised, raised)) {
            return DrillVehicleEntity.TrackStepDecision.UNSAFE;
        }
        if (bodyTouchesPowderSnow(level, raised)) {
            return DrillVehicleEntity.TrackStepDecision.UNSAFE;
        }
        if (!isBodyEntityCollisionFree(level, raised, null)) {
            return DrillVehicleEntity.TrackStepDecision.UNSAFE;
        }
        if (!isTrackStepVerticalSweepClear(level, base, raised)) {
            return DrillVehicleEntity.TrackStepDecision.UNSAFE;
        }
        // Stored for adjustApprovedLandMovement, which consumes it once.
        approvedTrackStepHeight = 1.0D;
        return DrillVehicleEntity.TrackStepDecision.APPROVED;
    }

    private boolean isTrackStepVerticalSweepClear(ServerLevel level, DrillBodyGeometry.Pose base, DrillBodyGeometry.Pose raised) {
        // The vertical rise may be sampled at most 16 times; a sweep that needs more samples, or
        // none, is rejected before any block scan.
        int samples = DrillBodyGeometry.sweepSampleCount(base, raised);
        if (samples < 1 || samples > MAX_TRACK_STEP_VERTICAL_SAMPLES || !isBodySweepLoadedAndInsideBorder(level, base, raised)
            || !isBodyEntitySweepCollisionFree(level, base, raised, null)) {
            return false;
        }
        // Boxes whose top is at or below one block above the base are ignored, so the block being
        // climbed does not block its own step. Example: base y 64.0 gives 65.0000001, so a full
        // block in layer 64 (top 65) is ignored, while a block in layer 65 still blocks.
        double permittedRiseTop = base.y() + 1.0D + 1.0E-7D;
        DrillBodyGeometry.PreparedPose prepared = BODY_BLOCK_POSE.get();
        SurfaceNetBodySweepScratch exact = SURFACENET_BODY_SWEEP.get();
        long snapshotStarted = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        // The exact snapshot is prepared for the same base-to-raised sweep. When it is ready, the
        // ordinary endpoint scans skip its proxy cells, because the exact sweep below covers them.
        boolean snapshotPrepared = exact.prepare(level, base, raised);
        emitSurfaceSnapshotDiagnostic("track_step", exact, snapshotPrepared, snapshotStarted);
        boolean exactReady = snapshotPrepared
            && exact.exactReady
            && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level, exact.snapshot.generation());
        // Samples run from 0 to samples inclusive, so both ends of the rise are checked.
        for (int sample = 0; sample <= samples; ++sample) {
            if (!DrillBodyGeometry.prepareSweepSampleInto(prepared, base, raised, sample, samples)
                || bodyTouchesPowderSnow(level, prepared)
                || !isPreparedBodyEndpointCollisionFree(level, prepared, permittedRiseTop, exactReady ? exact : null)) {
                return false;
            }
        }
        // Without a ready exact snapshot, the ordinary per-sample checks are the whole proof.
        if (!exactReady) {
            return true;
        }
        // The exact sweep uses the same ignore height and must find neither a start overlap nor a
        // hit, and the snapshot must still be current afterwards.
        DrillVehicleEntity.ExactSurfaceSweep surface = inspectExactSurfaceNetSweep(
            level, base, raised, exact, permittedRiseTop, "track_step"
        );
        return surface.valid() && !surface.fromCollided() && !surface.collided()
            && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level, exact.snapshot.generation());
    }

    private boolean hasRigidBodyBlockSupport(ServerLevel level, DrillBodyGeometry.Pose pose) {
        // Support is probed with the pose lowered by 0.1 blocks. That pose must be loaded, inside
        // the border and free of powder snow, the centre box moved there must not hit blocks, and
        // DrillTerrainWorkService.isSafeRigidBodySupportSweep judges the terrain sweep down to it.
        DrillBodyGeometry.Pose lowered = new DrillBodyGeometry.Pose(
            pose.x(), pose.y() - 0.1D, pose.z(), pose.yaw()
        );
        if (!isBodySweepLoadedAndInsideBorder(level, pose, lowered)) {
            return false;
        }
        if (bodyTouchesPowderSnow(level, lowered)) {
            return false;
        }
        // The centre box is shifted horizontally to the pose and lowered by 0.1 from the entity's
        // current height, not from the pose's own height.
        AABB loweredCenter = getBoundingBox().move(
            pose.x() - getX(),
            -0.1D,
            pose.z() - getZ()
        );
        if (!level.noBlockCollision(this, loweredCenter)) {
            return false;
        }
        DrillVehicleEntity.BodyTerrainSweep supportSweep =
            inspectBodyTerrainSweep(level, pose, lowered, "rigid_support");
        return DrillTerrainWorkService.isSafeRigidBodySupportSweep(
            supportSweep.valid(), supportSweep.fromCollided(), supportSweep.collided()
        );
    }

    @Override
    protected Vec3 adjustApprovedLandMovement(Vec3 movement) {
        // During an approved egress the move is horizontal only, and no step or support is
        // applied.
        if (approvedBodyDepenetration != null) {
            approvedTrackStepHeight = 0.0D;
            approvedRigidBodySupport = false;
            trackStepCommittedThisMove = false;
            return movement.y == 0.0D ? movement : new Vec3(movement.x, 0.0D, movement.z);
        }
        // The approved step height and support are read and cleared so they apply to exactly one
        // move. A positive step height marks this move as a track step, both for
        // prepareLandMoveCollision and for the velocity adjustment after commit.
        double stepHeight = approvedTrackStepHeight;
        approvedTrackStepHeight = 0.0D;
        boolean supported = approvedRigidBodySupport;
        approvedRigidBodySupport = false;
        trackStepCommittedThisMove = stepHeight > 0.0D;
        double vertical = LandVehicleDriveMath.resolveTrackedVerticalMovement(
            movement.y, stepHeight, supported
        );
        // The original vector is returned when the vertical component is unchanged.
        return vertical == movement.y
            ? movement
            : new Vec3(movement.x, vertical, movement.z);
    }

    @Override
    protected ObjanimSurfaceDiagnosticBridge.Trace landCollisionDiagnosticTrace() {
        // Lets the superclass emit land collision diagnostics into this tick's trace.
        return surfaceDiagnosticTrace;
    }

    @Override
    protected void prepareLandMoveCollision(Vec3 previousPosition, float previousYaw, Vec3 requestedMovement, float candidateYaw) {
        // Any earlier transaction is dropped first. If preparation stops early there is then no
        // transaction, and approveCommittedLandPose skips the exact re-proof.
        surfaceNetMoveTransaction = null;
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Non-finite inputs leave no transaction.
        if (!isFinite(previousPosition)
            || !isFinite(requestedMovement)
            || !Float.isFinite(previousYaw)
            || !Float.isFinite(candidateYaw)) {
            return;
        }
        DrillBodyGeometry.Pose from = bodyPose(previousPosition, previousYaw);
        bodyPose(previousPosition.add(requestedMovement), candidateYaw);
        // The mode follows what was approved for this move: an approved egress wins, then a
        // committed track step. trackStepCommittedThisMove is only set once
        // adjustApprovedLandMovement has run for the move.
        DrillVehicleEntity.SurfaceNetMoveMode mode = approvedBodyDepenetration != null
            ? DrillVehicleEntity.SurfaceNetMoveMode.EGRESS
            : trackStepCommittedThisMove
                ? DrillVehicleEntity.SurfaceNetMoveMode.TRACK_STEP
                : DrillVehicleEntity.SurfaceNetMoveMode.NORMAL;
        SurfaceNetBodySweepScratch scratch = SURFACENET_BODY_SWEEP.get();
        long snapshotStarted = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        // Egress prepares a horizontal route sampled every 0.01 blocks; the other modes prepare
        // the start, turn, lift and two horizontal probe poses of prepareTransaction.
        boolean prepared = mode == DrillVehicleEntity.SurfaceNetMoveMode.EGRESS
            ? scratch.prepareEgressRoute(serverLevel, from, requestedMovement, candidateYaw)
            : scratch.prepareTransaction(serverLevel, from, requestedMovement, candidateYaw);
        if (surfaceDiagnosticTrace != null) {
            emitSurfaceSnapshotDiagnostic("move_transaction_" + mode.name().toLowerCase(Locale.ROOT), scratch, prepared, snapshotStarted);
        }
        // A transaction is created only with a ready v6 snapshot that is still current; older APIs
        // and stale snapshots leave the move to the ordinary checks.
        if (!prepared || !scratch.exactReady || !scratch.exactV6
            || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(serverLevel, scratch.snapshot.generation())) {
            return;
        }
        // For a track step, terrain at or below one block above the start is ignored, matching the
        // step check; NaN disables the ignore height.
        double ignoredLowSupport = mode == DrillVehicleEntity.SurfaceNetMoveMode.TRACK_STEP
            ? from.y() + 1.0D + 1.0E-7D
            : Double.NaN;
        DrillVehicleEntity.BodyBlockContacts initialContacts = null;
        // Egress needs existing contacts at the start and a prepared route along which they
        // strictly shrink. The other modes must prove every route leg clear before the transaction
        // exists.
        if (mode == DrillVehicleEntity.SurfaceNetMoveMode.EGRESS) {
            initialContacts = inspectBodyBlockContacts(serverLevel, from, scratch, 0);
            if (!initialContacts.valid() || initialContacts.isEmpty()
                || !strictlyReducesPreparedEgressRoute(serverLevel, scratch, initialContacts)) {
                return;
            }
        } else if (!proveExactSurfaceRouteClear(
            serverLevel,
            scratch,
            from,
            requestedMovement,
            candidateYaw,
            ignoredLowSupport,
            DrillVehicleEntity.SurfaceRouteDiagnosticPass.PRECOMMIT
        )) {
            return;
        }
        // The transaction records the scratch, start pose, target yaw, requested movement, ignore
        // height, snapshot generation, mode and starting contacts, so the later re-proofs test
        // exactly this move.
        surfaceNetMoveTransaction = new SurfaceNetMoveTransaction(
            scratch,
            from,
            candidateYaw,
            requestedMovement,
            ignoredLowSupport,
            scratch.snapshot.generation(),
            mode,
            initialContacts
        );
    }

    /**
     * Result of an exact SurfaceNet sweep. hitTime is the fraction 0..1 of the sweep at the
     * earliest event, or positive infinity when nothing collided; contacts are the ones found at
     * that event, copied and never null.
     */
    private record ExactSurfaceSweep(boolean valid, boolean fromCollided, boolean collided, double hitTime,
                                     List<DrillVehicleEntity.BlockingContact> contacts) {
        private ExactSurfaceSweep(boolean valid, boolean fromCollided, boolean collided, double hitTime,
                List<DrillVehicleEntity.BlockingContact> contacts) {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
            this.valid = valid;
            this.fromCollided = fromCollided;
            this.collided = collided;
            this.hitTime = hitTime;
            this.contacts = contacts;
        }

        private static DrillVehicleEntity.ExactSurfaceSweep invalid() {
            return new DrillVehicleEntity.ExactSurfaceSweep(
                false, false, false, Double.POSITIVE_INFINITY, List.of()
            );
        }

    }

    /**
     * Result of a terrain body sweep. fromCollided means the start pose already overlaps terrain,
     * collided means a hit was found along the sweep, and contacts are the entering contacts at
     * the first hit.
     */
    private record BodyTerrainSweep(boolean valid, boolean fromCollided, boolean collided,
                                    List<DrillVehicleEntity.BlockingContact> contacts) {
        private BodyTerrainSweep(boolean valid, boolean fromCollided, boolean collided,
                List<DrillVehicleEntity.BlockingContact> contacts) {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
            this.valid = valid;
            this.fromCollided = fromCollided;
            this.collided = collided;
            this.contacts = contacts;
        }

        private static DrillVehicleEntity.BodyTerrainSweep invalid() {
            return new DrillVehicleEntity.BodyTerrainSweep(false, false, false, List.of());
        }

        private DrillVehicleEntity.CandidateSweepContacts asCandidateContacts() {
            // Converts the sweep to candidate contacts: invalid stays invalid, a collision keeps
            // its contacts, and anything else is clear. The start-overlap flag is not carried
            // over.
            if (!this.valid) {
                return DrillVehicleEntity.CandidateSweepContacts.invalid();
            }
            return this.collided
                ? new DrillVehicleEntity.CandidateSweepContacts(true, true, this.contacts)
                : DrillVehicleEntity.CandidateSweepContacts.clear();
        }

    }

    /**
     * Contacts gathered from one pose or one sweep. Valid with collided false means clear; invalid
     * means the scan gave up.
     */
    private record CandidateSweepContacts(boolean valid, boolean collided,
                                          List<DrillVehicleEntity.BlockingContact> contacts) {
        private CandidateSweepContacts(boolean valid, boolean collided,
                List<DrillVehicleEntity.BlockingContact> contacts) {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
            this.valid = valid;
            this.collided = collided;
            this.contacts = contacts;
        }

        private static DrillVehicleEntity.CandidateSweepContacts invalid() {
            return new DrillVehicleEntity.CandidateSweepContacts(false, false, List.of());
        }

        private static DrillVehicleEntity.CandidateSweepContacts clear() {
            return new DrillVehicleEntity.CandidateSweepContacts(true, false, List.of());
        }

    }

    /** Opens the collision proxy suppression guard for the prepared move. A stale
     *  snapshot fails closed. The caller owns the returned guard and must always
     *  close it through {@link #finishSurfaceNetMoveProxySuppression}. */
    @Nullable
    public ObjanimSurfaceNetDrillCollisionBridge.ProxySuppression beginSurfaceNetMoveProxySuppression(Vec3 movement) {
        // Every precondition must hold before a guard opens: server side, a transaction that has
        // not failed and has no open guard, the same movement it was prepared for, and a current
        // snapshot generation.
        SurfaceNetMoveTransaction transaction = surfaceNetMoveTransaction;
        if (!(this.level() instanceof ServerLevel level)
                || transaction == null
                || transaction.guardOpen
                || transaction.failed
                || !sameMovement(transaction.requestedMovement, movement)
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level,
                transaction.generation)) {
            emitSurfaceMoveDiagnostic("guard_begin", transaction, movement, null, false, "PRECONDITION");
            return null;
        }
        SurfaceNetBodySweepScratch scratch = transaction.scratch;
        // The suppression covers exactly the padded envelope the snapshot was copied for.
        ObjanimSurfaceNetDrillCollisionBridge.ProxySuppression guard =
                ObjanimSurfaceNetDrillCollisionBridge.beginMachineCollisionProxySuppression(level, this,
                        transaction.generation, scratch.requestMinX, scratch.requestMinY, scratch.requestMinZ,
                        scratch.requestMaxX, scratch.requestMaxY, scratch.requestMaxZ);
        // guardOpen is set only when a guard was granted. It blocks a second begin and makes
        // approveSurfaceNetResolvedMove refuse until finishSurfaceNetMoveProxySuppression has run.
        if (guard != null) {
            transaction.guardOpen = true;
        }
        emitSurfaceMoveDiagnostic("guard_begin", transaction, movement, null, guard != null,
                guard == null ? "OBJ_REFUSED" : "ARMED");
        return guard;
    }

    /** Independently re-proves the movement returned by collision resolution
     *  against the exact surface sweep. */
    public boolean approveSurfaceNetResolvedMove(Vec3 requested, Vec3 resolved) {
        SurfaceNetMoveTransaction transaction = surfaceNetMoveTransaction;
        // Runs after the guard was finished with a completed hard query. The resolved movement
        // must not exceed the request on any axis, must stay inside the snapshot envelope, and
        // must pass the exact route proof.
        if (!(this.level() instanceof ServerLevel level)
                || transaction == null
                || transaction.guardOpen
                || !transaction.hardQueryCompleted
                || transaction.failed
                || !sameMovement(transaction.requestedMovement, requested)
                || !isFinite(resolved)
                || !nonExpansiveMovement(requested, resolved)
                || !transaction.scratch.containsContinuousRoute(transaction.from, resolved, transaction.targetYaw)
                // The exact sweep must certify the resolved displacement itself,
                // with the snapshot still current before and after the proof.
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level,
                transaction.generation)
                || !approveSurfaceNetResolvedRoute(level, transaction, resolved,
                        SurfaceRouteDiagnosticPass.HARD_RESOLVED)
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level,
                transaction.generation)) {
            // Failure marks the transaction as failed, so the post-commit check in
            // approveCommittedLandPose rolls the move back.
            if (transaction != null) {
                transaction.failed = true;
            }
            emitSurfaceMoveDiagnostic("hard_reproof", transaction, requested, resolved, false,
                    "PRECONDITION_OR_EXACT_REPROOF");
            return false;
        }
        // Stored so the post-commit check can compare the body's actual displacement with what was
        // approved here.
        transaction.resolvedMovement = resolved;
        emitSurfaceMoveDiagnostic("hard_reproof", transaction, requested, resolved, true, "APPROVED");
        return true;
    }

    private boolean approveSurfaceNetResolvedRoute(ServerLevel level,
                                                   SurfaceNetMoveTransaction transaction,
                                                   Vec3 resolved,
                                                   SurfaceRouteDiagnosticPass diagnosticPass) {
        // An egress transaction needs the resolved movement to equal the request, and a straight
        // reverse translation that strictly reduces the initial contacts.
        if (transaction.mode == SurfaceNetMoveMode.EGRESS) {
            // Egress admits only exactly the prepared route, never a clamped subset.
            if (!sameMovement(transaction.requestedMovement, resolved)
                    || transaction.initialContacts == null) {
                return false;
            }
            DrillBodyGeometry.Pose to = new DrillBodyGeometry.Pose(
                    transaction.from.x() + resolved.x,
                    transaction.from.y() + resolved.y,
                    transaction.from.z() + resolved.z,
                    transaction.targetYaw);
            return isStraightReverseTranslation(transaction.from, to)
                    && strictlyReducesPreparedEgressRoute(level, transaction.scratch, transaction.initialContacts);
        }
        // The other modes re-prove the resolved vector leg by leg, with the transaction's yaw and
        // ignore height.
        return proveExactSurfaceRouteClear(level, transaction.scratch, transaction.from, resolved,
                transaction.targetYaw, transaction.ignoreAtOrBelowY, diagnosticPass);
    }

    /** Closes the guard; an incomplete hard query marks the transaction failed. */
    public void finishSurfaceNetMoveProxySuppression(boolean hardQueryCompleted) {
        SurfaceNetMoveTransaction transaction = surfaceNetMoveTransaction;
        if (transaction == null) {
            return;
        }
        // The guard is marked closed before the outcome is recorded; an incomplete hard query
        // fails the transaction for the rest of the move.
        transaction.guardOpen = false;
        transaction.hardQueryCompleted = hardQueryCompleted;
        if (!hardQueryCompleted) {
            transaction.failed = true;
        }
        emitSurfaceMoveDiagnostic("guard_finish", transaction, transaction.requestedMovement,
                transaction.resolvedMovement, hardQueryCompleted,
                hardQueryCompleted ? "CLOSED" : "FAILED");
    }

    private void emitSurfaceMoveDiagnostic(String operation,
                                           @Nullable SurfaceNetMoveTransaction transaction,
                                           @Nullable Vec3 requested, @Nullable Vec3 resolved,
                                           boolean accepted, String reason) {
        // Read once, so the null check and the call below use the same trace.
        ObjanimSurfaceDiagnosticBridge.Trace traceSnapshot = this.surfaceDiagnosticTrace;
        if (traceSnapshot == null) {
            return;
        }
        traceSnapshot.event("iv.drill.proxy_tx", operation, () -> "entity=" + getId()
                + ";tick=" + level().getGameTime()
                + ";accepted=" + accepted
                + ";reason=" + reason
                + ";mode=" + (transaction == null ? "NONE" : transaction.mode)
                + ";generation=" + (transaction == null ? 0L : transaction.generation)
                + ";guardOpen=" + (transaction != null && transaction.guardOpen)
                + ";hardComplete=" + (transaction != null && transaction.hardQueryCompleted)
                + ";failed=" + (transaction != null && transaction.failed)
                + ";requested=" + diagnosticVector(requested)
                + ";resolved=" + diagnosticVector(resolved));
    }

    private static String diagnosticVector(@Nullable Vec3 vector) {
        // Null vectors print as null; all others print as x,y,z.
        return vector == null ? "null" : vector.x + "," + vector.y + "," + vector.z;
    }

    /** Proves the route as rotate, lift, then the two horizontal legs, each leg
     *  checked by an exact surface sweep. */
    private boolean proveExactSurfaceRouteClear(ServerLevel level,
                                                SurfaceNetBodySweepScratch scratch,
                                                DrillBodyGeometry.Pose from,
                                                Vec3 requested,
                                                float targetYaw,
                                                double ignoredExitY,
                                                SurfaceRouteDiagnosticPass diagnosticPass) {
        DrillBodyGeometry.Pose current = from;
        // Leg one turns in place to the target yaw before any translation.
        DrillBodyGeometry.Pose rotate = new DrillBodyGeometry.Pose(
                current.x(), current.y(), current.z(), targetYaw);
        if (!surfaceRouteLegClear(level, scratch, current, rotate, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 0))) {
            return false;
        }
        current = rotate;
        // Leg two applies the whole vertical component at the new yaw.
        DrillBodyGeometry.Pose lift = new DrillBodyGeometry.Pose(
                current.x(), current.y() + requested.y, current.z(), targetYaw);
        if (!surfaceRouteLegClear(level, scratch, current, lift, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 1))) {
            return false;
        }
        current = lift;
        // The larger horizontal component is swept first.
        boolean zBeforeX = Math.abs(requested.x) < Math.abs(requested.z);
        // Ties go to x first. This order matches the probe poses placed by prepareTransaction.
        if (zBeforeX) {
            DrillBodyGeometry.Pose shiftedZ = new DrillBodyGeometry.Pose(
                    current.x(), current.y(), current.z() + requested.z, targetYaw);
            if (!surfaceRouteLegClear(level, scratch, current, shiftedZ, ignoredExitY,
                    routeDiagnosticPhase(diagnosticPass, 3))) {
                return false;
            }
            current = shiftedZ;
            DrillBodyGeometry.Pose shiftedX = new DrillBodyGeometry.Pose(
                    current.x() + requested.x, current.y(), current.z(), targetYaw);
            return surfaceRouteLegClear(level, scratch, current, shiftedX, ignoredExitY,
                    routeDiagnosticPhase(diagnosticPass, 2));
        }
        DrillBodyGeometry.Pose shiftedX = new DrillBodyGeometry.Pose(
                current.x() + requested.x, current.y(), current.z(), targetYaw);
        if (!surfaceRouteLegClear(level, scratch, current, shiftedX, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 2))) {
            return false;
        }
        current = shiftedX;
        DrillBodyGeometry.Pose shiftedZ = new DrillBodyGeometry.Pose(
                current.x(), current.y(), current.z() + requested.z, targetYaw);
        return surfaceRouteLegClear(level, scratch, current, shiftedZ, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 3));
    }

    private boolean surfaceRouteLegClear(ServerLevel level,
                                         SurfaceNetBodySweepScratch scratch,
                                         DrillBodyGeometry.Pose from,
                                         DrillBodyGeometry.Pose to,
                                         double ignoredExitY,
                                         String diagnosticPhase) {
        // A zero-length leg needs no sweep.
        if (sameCommittedPose(from, to)) {
            return true;
        }
        ExactSurfaceSweep exact = inspectExactSurfaceNetSweep(level, from, to, scratch,
                ignoredExitY, diagnosticPhase);
        return exact.valid()
                && !exact.fromCollided()
                && !exact.collided();
    }

    private static String routeDiagnosticPhase(SurfaceRouteDiagnosticPass pass, int leg) {
        // Leg 0 is the turn, 1 the vertical lift, 2 the x shift and 3 the z shift. Callers pass
        // the index of the axis, not the order in which the legs ran.
        return switch (pass) {
            case PRECOMMIT -> switch (leg) {
                case 0 -> "precommit.rotate";
                case 1 -> "precommit.y";
                case 2 -> "precommit.x";
                default -> "precommit.z";
            };
            case HARD_RESOLVED -> switch (leg) {
                case 0 -> "hard_resolved.rotate";
                case 1 -> "hard_resolved.y";
                case 2 -> "hard_resolved.x";
                default -> "hard_resolved.z";
            };
            case POST_COMMIT -> switch (leg) {
                case 0 -> "post_commit.rotate";
                case 1 -> "post_commit.y";
                case 2 -> "post_commit.x";
                default -> "post_commit.z";
            };
        };
    }

    private static boolean sameMovement(Vec3 first, Vec3 second) {
        // Equal within 1e-7 per axis; a non-finite component on either side makes the vectors
        // unequal.
        return isFinite(first)
                && isFinite(second)
                && Math.abs(first.x - second.x) <= 1.0E-7D
                && Math.abs(first.y - second.y) <= 1.0E-7D
                && Math.abs(first.z - second.z) <= 1.0E-7D;
    }

    private static boolean nonExpansiveMovement(Vec3 requested, Vec3 resolved) {
        // Each axis of the resolved movement must keep the requested direction and must not exceed
        // the requested size.
        return axisNonExpansive(requested.x, resolved.x)
                && axisNonExpansive(requested.y, resolved.y)
                && axisNonExpansive(requested.z, resolved.z);
    }

    private static boolean axisNonExpansive(double requested, double resolved) {
        if (!Double.isFinite(requested) || !Double.isFinite(resolved)) {
            return false;
        }
        // Example: a request of 0.3 allows a resolved value from 0 to 0.3, while 0.35 or -0.1
        // fails. A request within 1e-7 of zero allows only a resolved value within 1e-7 of zero.
        if (requested > 1.0E-7D) return resolved >= -1.0E-7D && resolved <= requested + 1.0E-7D;
        if (requested < -1.0E-7D) return resolved <= 1.0E-7D && resolved >= requested - 1.0E-7D;
        return Math.abs(resolved) <= 1.0E-7D;
    }

    // Consumes this move's commit flags; after a track step, depenetration or
    // grounded-support commit the vertical velocity is cleared.
    @Override
    protected Vec3 adjustCommittedLandVelocity(Vec3 velocity) {
        // Each flag is read and cleared, so it affects this commit only.
        boolean trackStep = trackStepCommittedThisMove;
        trackStepCommittedThisMove = false;
        boolean depenetration = depenetrationCommittedThisMove;
        depenetrationCommittedThisMove = false;
        boolean supportHorizontal = groundedSupportHorizontalCommitThisMove;
        groundedSupportHorizontalCommitThisMove = false;
        double cleared = LandVehicleDriveMath.clearCommittedStepVelocity(
                velocity.y, trackStep || depenetration || supportHorizontal);
        return cleared == velocity.y ? velocity : new Vec3(velocity.x, cleared, velocity.z);
    }

    /**
     * Outcome of recheckPendingExcavationSweep: CLEAR when the path is now free, BLOCKED with
     * refreshed contacts, and UNSAFE when the pending excavation was abandoned.
     */
    public enum PendingSweepRecheck { CLEAR, BLOCKED, UNSAFE }

    @Override protected boolean approveCommittedLandPose(Vec3 previousPosition, float previousYaw) {
        // The client accepts any committed pose.
        if (!(level() instanceof ServerLevel serverLevel)) return true;
        // Per-move approval state is taken and cleared first, so none of it can apply to a later
        // move, even when this method returns early.
        SurfaceNetMoveTransaction exactMove = surfaceNetMoveTransaction;
        surfaceNetMoveTransaction = null;
        ApprovedBodyDepenetration approved = approvedBodyDepenetration;
        approvedBodyDepenetration = null;
        DrillBodyGeometry.Pose forwardPreapproved = forwardPosePreapprovedThisMove;
        forwardPosePreapprovedThisMove = null;

        // actual is where the move ended; previous is the pose before the move.
        DrillBodyGeometry.Pose actual = bodyPose(position(), getYRot());
        DrillBodyGeometry.Pose previous = bodyPose(previousPosition, previousYaw);
        // Capture the retained frontier cleanup before the move is judged.
        boolean retainedFrontierCleanup = retainTerrainFrontierCleanupAt(previous);
        // An exact transaction must survive its post-commit re-proof. Otherwise the move is rolled
        // back and all pending excavation state is dropped.
        if (exactMove != null
                && !approveCommittedSurfaceNetMove(serverLevel, exactMove, previous, actual)) {
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            driveDiagnostic = DriveDiagnostic.POST_MOVE_ROLLBACK;
            driveStopDetail = DriveStopDetail.EXACT_MOVE_REPROOF;
            return false;
        }
        // An approved egress either commits as a verified reverse move, which sets the flag that
        // clears vertical velocity, or it is rolled back with an egress re-proof detail.
        if (approved != null) {
            boolean exactEgress = exactMove != null
                    && exactMove.mode == SurfaceNetMoveMode.EGRESS;
            boolean committedEgress = exactEgress
                    // Egress must be a straight reverse translation clear of powder snow and entities.
                    ? sameCommittedPose(previous, approved.from())
                            && !sameCommittedPose(actual, previous)
                            && isStraightReverseTranslation(previous, actual)
                            && !bodyTouchesPowderSnow(serverLevel, previous)
                            && !bodyTouchesPowderSnow(serverLevel, actual)
                            && isBodyEntityEgressAllowed(serverLevel, previous)
                            && isBodyEntityEgressAllowed(serverLevel, actual)
                    // Otherwise the body must have left the approved pose and pass the reverse re-proof.
                    : sameCommittedPose(previous, approved.from())
                            && !sameCommittedPose(actual, previous)
                            && approveCommittedReverseDepenetration(serverLevel, approved, actual);
            if (committedEgress) {
                depenetrationCommittedThisMove = true;
                pendingBodyPose = null;
                forwardTerrainWorkAuthorizedThisTick = false;
                clearBlockedTerrainLease();
                return true;
            }
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            driveDiagnostic = DriveDiagnostic.POST_MOVE_ROLLBACK;
            driveStopDetail = DriveStopDetail.EGRESS_REPROOF;
            return false;
        }

        // The body did not move horizontally: keep the frontier cleanup while the vertical
        // resolution is supported, restarting it at the new height.
        if (retainedFrontierCleanup && nearlySamePose(actual, previous)) {
            double verticalTravel = actual.y() - previous.y();
            // Vertical resolution counts as supported when the height did not change, or when the
            // body ended no more than 0.1 below its old height while colliding vertically or
            // standing on the ground. Example: a drop of 0.05 on the ground is kept; a drop of 0.2
            // ends the cleanup.
            boolean supportedVerticalResolution = Math.abs(verticalTravel) < 1.0E-7D
                    || verticalTravel >= -0.1
                            && (verticalCollision || onGround());
            if (supportedVerticalResolution) {
                // A height change restarts the frontier scan at the new height.
                if (Math.abs(verticalTravel) >= 1.0E-7D) {
                    terrainFrontierCursor = 0;
                    terrainFrontierCleanupY = actual.y();
                }
                pendingBodyPose = null;
                forwardTerrainWorkAuthorizedThisTick = true;
                driveDiagnostic = DriveDiagnostic.EXCAVATION_PENDING;
                return true;
            }
            clearTerrainFrontierCleanup();
        }

        // No movement at all is accepted, and terrain work is allowed only while a valid blocked
        // forward pending pose remains.
        if (sameCommittedPose(actual, previous)) {
            forwardTerrainWorkAuthorizedThisTick = hasValidBlockedForwardPending(previous);
            return true;
        }
        // The body moved, so the frontier progress, the lease and any cleanup no longer match and
        // are reset.
        terrainFrontierCursor = 0;
        clearBlockedTerrainLease();
        clearTerrainFrontierCleanup();

        // The post-move entity check runs without crushing; crushable entities still pass.
        boolean entitySweepClear = classifyBodyEntitySweep(serverLevel, previous, actual, null, false)
                != BodyEntityBlock.HARD;
        if (entitySweepClear && isBodyPoseCollisionFree(serverLevel, previous, actual)) {
            pendingBodyPose = null;
            Vec3 axis = getDrillForwardVector();
            // Terrain work after a clear move needs a forward target approved before the move, and
            // a displacement the motion policy accepts along the drill's forward axis.
            forwardTerrainWorkAuthorizedThisTick = forwardPreapproved != null
                    && DrillTerrainMotionPolicy.authorizesTerrainWork(
                            hasForwardDrillIntent(), false,
                            actual.x() - previous.x(),
                            actual.z() - previous.z(), axis.x, axis.z);
            return true;
        }

        // Re-prove the move at the previous height as a horizontal-only commit.
        DrillBodyGeometry.Pose horizontal = new DrillBodyGeometry.Pose(
                actual.x(), previous.y(), actual.z(), actual.yaw());
        // The horizontal-only commit is considered only when it lands exactly on the forward
        // target that was approved before the move.
        boolean samePreapprovedHorizontalTarget = forwardPreapproved != null
                && sameCommittedPose(horizontal, forwardPreapproved);
        boolean horizontalEntitySweepClear = samePreapprovedHorizontalTarget
                && classifyBodyEntitySweep(serverLevel, previous, horizontal, null, false)
                        != BodyEntityBlock.HARD;
        BodyTerrainSweep horizontalTerrain = horizontalEntitySweepClear
                ? inspectBodyTerrainSweep(
                        serverLevel, previous, horizontal, "support_horizontal_reproof")
                : BodyTerrainSweep.invalid();
        boolean horizontalTerrainSweepClear = horizontalTerrain.valid()
                && !horizontalTerrain.fromCollided()
                && !horizontalTerrain.collided();
        Vec3 axis = getDrillForwardVector();
        // The motion policy weighs intent, the horizontal proofs, the collision flags, the
        // displacement and the yaw change, with a 0.1 tolerance.
        if (DrillTerrainMotionPolicy.permitsGroundedSupportHorizontalCommit(
                hasForwardDrillIntent(), samePreapprovedHorizontalTarget,
                horizontalTerrainSweepClear, horizontalEntitySweepClear,
                horizontalCollision, verticalCollision, onGround(),
                actual.x() - previous.x(), actual.y() - previous.y(),
                actual.z() - previous.z(),
                Mth.wrapDegrees(actual.yaw() - previous.yaw()), axis.x, axis.z,
                0.1)) {
            // Set the position directly so the proven previous height is kept.
            setPos(actual.x(), previous.y(), actual.z());
            // Marks the commit so adjustCommittedLandVelocity zeroes vertical velocity.
            groundedSupportHorizontalCommitThisMove = true;
            pendingBodyPose = null;
            clearBlockedTerrainLease();
            forwardTerrainWorkAuthorizedThisTick = DrillTerrainMotionPolicy.authorizesTerrainWork(
                    true, false, actual.x() - previous.x(),
                    actual.z() - previous.z(), axis.x, axis.z);
            driveDiagnostic = DriveDiagnostic.CLEAR;
            driveStopDetail = DriveStopDetail.NONE;
            return true;
        }

        // Roll back the move but keep a valid blocked forward pending pose for excavation.
        boolean validBlockedForwardPending = hasValidBlockedForwardPending(previous);
        // The move is refused, but a still-valid blocked forward pending pose is kept so
        // excavation can continue on the next tick.
        if (DrillTerrainMotionPolicy.preservesBlockedForwardPendingAfterSupportRollback(
                hasForwardDrillIntent(), validBlockedForwardPending, entitySweepClear,
                verticalCollision, onGround(), actual.x() - previous.x(),
                actual.y() - previous.y(), actual.z() - previous.z(),
                Mth.wrapDegrees(actual.yaw() - previous.yaw()),
                0.1)) {
            forwardTerrainWorkAuthorizedThisTick = true;
            driveDiagnostic = DriveDiagnostic.EXCAVATION_PENDING;
            return false;
        }

        pendingBodyPose = null;
        forwardTerrainWorkAuthorizedThisTick = false;
        clearBlockedTerrainLease();
        driveDiagnostic = DriveDiagnostic.POST_MOVE_ROLLBACK;
        // The stop detail names the first failing proof: the entity sweep, then a ground support
        // conflict, otherwise the terrain sweep.
        driveStopDetail = !entitySweepClear ? DriveStopDetail.ENTITY_REPROOF
                : verticalCollision && onGround() ? DriveStopDetail.SUPPORT_CONFLICT
                : DriveStopDetail.TERRAIN_REPROOF;
        return false;
    }

    private boolean approveCommittedSurfaceNetMove(
            ServerLevel level, SurfaceNetMoveTransaction transaction,
            DrillBodyGeometry.Pose previous, DrillBodyGeometry.Pose actual) {
        Vec3 resolved = transaction.resolvedMovement;
        // The committed move must match the transaction exactly: not failed, guard closed, hard
        // query complete, start pose unchanged, target yaw reached within the epsilon,
        // displacement equal to the approved resolved movement within 1e-7, and snapshot
        // generation unchanged.
        if (transaction.failed || transaction.guardOpen || !transaction.hardQueryCompleted
                || resolved == null
                || !sameCommittedPose(previous, transaction.from)
                || Math.abs(Mth.wrapDegrees(actual.yaw() - transaction.targetYaw))
                        > DEPENETRATION_YAW_EPSILON
                || !sameMovement(resolved, new Vec3(
                        actual.x() - previous.x(),
                        actual.y() - previous.y(),
                        actual.z() - previous.z()))
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                        level, transaction.generation)) {
            emitSurfaceMoveDiagnostic("post_commit_reproof", transaction,
                    transaction.requestedMovement, resolved, false, "PRECONDITION");
            return false;
        }
        // A request that asked to translate horizontally or to turn, but left the body where it
        // was, is rejected, so a stalled move cannot commit on the strength of the transaction.
        boolean requestedPoseChange = Math.abs(transaction.requestedMovement.x) > 1.0E-7D
                || Math.abs(transaction.requestedMovement.z) > 1.0E-7D
                || Math.abs(Mth.wrapDegrees(transaction.targetYaw - previous.yaw()))
                        > DEPENETRATION_YAW_EPSILON;
        if (requestedPoseChange && sameCommittedPose(previous, actual)) {
            emitSurfaceMoveDiagnostic("post_commit_reproof", transaction,
                    transaction.requestedMovement, resolved, false, "NO_ADVANCE");
            return false;
        }
        // Re-prove the resolved route after commit, then confirm the snapshot is still current.
        boolean approved = approveSurfaceNetResolvedRoute(
                level, transaction, resolved, SurfaceRouteDiagnosticPass.POST_COMMIT)
                && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                        level, transaction.generation);
        emitSurfaceMoveDiagnostic("post_commit_reproof", transaction,
                transaction.requestedMovement, resolved, approved,
                approved ? "APPROVED" : "EXACT_OR_GENERATION");
        return approved;
    }

    public boolean validateSpawnBody(ServerLevel level) {
        // Spawn check with no entity to ignore.
        return validateSpawnBody(level, null);
    }

    public boolean validateSpawnBody(ServerLevel level, @Nullable Entity placingEntity) {
        // A spawn is valid when the body at its current pose overlaps no terrain and no entity
        // except the placer. Crushable mobs also block here, because only CLEAR passes.
        DrillBodyGeometry.Pose pose = bodyPose(position(), getYRot());
        if (!isBodyPoseCollisionFree(level, pose, pose)) return false;
        return isBodyEntityCollisionFree(level, pose, placingEntity);
    }

    public @Nullable PendingBodyPose getPendingBodyPose() {
        // Null when no forward move is waiting on excavation.
        return pendingBodyPose;
    }

    public boolean usesBlockedTerrainEnvelope(PendingBodyPose pending) {
        // Losing the lease, forward-only input, power, the operator or the current-pose match
        // abandons the pending excavation as a side effect. Otherwise the result is simply whether
        // the ENVELOPE phase is active.
        if (pending == null || !pendingMatchesBlockedTerrainLease(pending) || !hasForwardDrillIntent()
                || left || right || !isDrillEnabled() || !drillPowerAvailableThisTick
                || !hasAuthorizedDrillOperator() || !blockedTerrainLeaseMatchesCurrentPose()) {
            clearPendingExcavationPose();
            return false;
        }
        return blockedTerrainPhase == BlockedTerrainPhase.ENVELOPE;
    }

    public void beginBlockedTerrainEnvelope(PendingBodyPose previousPending) {
        // Both the pending pose the caller started with and the current one must still match the
        // lease, and forward terrain work must be authorised. The contact cursor restarts for the
        // new phase.
        PendingBodyPose refreshed = pendingBodyPose;
        if (!pendingMatchesBlockedTerrainLease(previousPending)
                || !pendingMatchesBlockedTerrainLease(refreshed)
                || !hasForwardTerrainWorkAuthorization()) {
            clearPendingExcavationPose();
            return;
        }
        blockedContactFrontierCursor = 0;
        // Keep the envelope cursor when the envelope phase is already active.
        if (blockedTerrainPhase != BlockedTerrainPhase.ENVELOPE) blockedEnvelopeFrontierCursor = 0;
        blockedTerrainPhase = BlockedTerrainPhase.ENVELOPE;
    }

    public void finishBlockedTerrainEnvelope(PendingBodyPose previousPending) {
        // Returns to the contact phase when the pending pose is unchanged; a mismatch abandons the
        // excavation instead.
        PendingBodyPose refreshed = pendingBodyPose;
        if (!pendingMatchesBlockedTerrainLease(previousPending)
                || !pendingMatchesBlockedTerrainLease(refreshed)) {
            clearPendingExcavationPose();
            return;
        }
        blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE;
        // The next envelope phase starts from zero.
        blockedEnvelopeFrontierCursor = 0;
    }

    public int blockedTerrainFrontierOffset(
            PendingBodyPose pending, boolean envelope, int size) {
        // An empty frontier has offset 0 and touches no state.
        if (size <= 0) return 0;
        if (!pendingMatchesBlockedTerrainLease(pending)) {
            clearPendingExcavationPose();
            return 0;
        }
        // floorMod keeps the offset in 0..size-1 even if the cursor was left over from a larger
        // list; for example, cursor 13 with size 5 gives 3.
        int cursor = envelope ? blockedEnvelopeFrontierCursor : blockedContactFrontierCursor;
        return Math.floorMod(cursor, size);
    }

    public boolean advanceBlockedTerrainFrontier(
            PendingBodyPose pending, boolean envelope, int visited, int size) {
        // The phase is read before validation. Advancing a phase that is not active changes
        // nothing and reports the cycle as incomplete.
        boolean currentEnvelope = blockedTerrainPhase == BlockedTerrainPhase.ENVELOPE;
        if (size <= 0) return false;
        if (!pendingMatchesBlockedTerrainLease(pending)) {
            clearPendingExcavationPose();
            return false;
        }
        if (envelope != currentEnvelope) {
            return false;
        }
        int start = blockedTerrainFrontierOffset(pending, envelope, size);
        // Completion and the next cursor come from the governor's frontier arithmetic on the start
        // offset, the visited count and the list size.
        boolean complete = DrillDriveGovernor.frontierCycleComplete(
                start, visited, size);
        int next = DrillDriveGovernor.nextFrontierCursor(
                start, visited, size);
        if (envelope) blockedEnvelopeFrontierCursor = next;
        else blockedContactFrontierCursor = next;
        return complete;
    }

    public PendingSweepRecheck recheckPendingExcavationSweep() {
        // Re-runs the pending move's sweep after terrain changed. The pending pose must still
        // match the lease and the current pose. A start overlap, a hard entity or an invalid scan
        // then abandons it, a clear sweep releases it, and any remaining contacts replace the
        // recorded ones.
        if (!(level() instanceof ServerLevel serverLevel)) return PendingSweepRecheck.UNSAFE;
        PendingBodyPose pending = pendingBodyPose;
        DrillBodyGeometry.Pose current = bodyPose(position(), getYRot());
        if (!pendingMatchesBlockedTerrainLease(pending)
                || !blockedTerrainLeaseMatchesCurrentPose()
                || !sameCommittedPose(current, pending.from())) {
            clearPendingExcavationPose();
            return PendingSweepRecheck.UNSAFE;
        }

        BodyTerrainSweep terrainSweep = inspectBodyTerrainSweep(
                serverLevel, pending.from(), pending.to(), "mutation_recheck");
        if (!terrainSweep.valid()) {
            clearPendingExcavationPose();
            driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
            return PendingSweepRecheck.UNSAFE;
        }
        if (terrainSweep.fromCollided()) {
            clearPendingExcavationPose();
            driveDiagnostic = DriveDiagnostic.CURRENT_OVERLAP;
            driveStopDetail = lastTerrainSweepUsedExactTier
                    ? DriveStopDetail.EXACT_TIER_OVERLAP
                    : DriveStopDetail.PROXY_TIER_OVERLAP;
            return PendingSweepRecheck.UNSAFE;
        }
        // A hard entity in the sweep aborts the pending excavation.
        if (classifyBodyEntitySweep(serverLevel, pending.from(), pending.to(), null, false)
                == BodyEntityBlock.HARD) {
            clearPendingExcavationPose();
            driveDiagnostic = DriveDiagnostic.ENTITY_BLOCKED;
            return PendingSweepRecheck.UNSAFE;
        }
        CandidateSweepContacts refreshed = terrainSweep.asCandidateContacts();
        if (!refreshed.valid()) {
            clearPendingExcavationPose();
            driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
            return PendingSweepRecheck.UNSAFE;
        }
        // The path is clear, so the pending pose and the lease are released, and terrain work
        // authorisation is withdrawn until the next move approves it again.
        if (!refreshed.collided()) {
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            return PendingSweepRecheck.CLEAR;
        }
        // A collision without any excavation contacts cannot be cut through, so the pending
        // excavation is abandoned.
        if (refreshed.contacts().isEmpty()) {
            clearPendingExcavationPose();
            driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
            return PendingSweepRecheck.UNSAFE;
        }
        // Same poses with fresh contacts; the lease still matches because only the contacts
        // changed.
        pendingBodyPose = new PendingBodyPose(
                pending.from(), pending.to(), refreshed.contacts());
        return PendingSweepRecheck.BLOCKED;
    }

    /**
     * Forward without backward; left and right are checked separately wherever straight motion
     * matters.
     */
    public boolean hasForwardDrillIntent() { return forward && !backward; }

    public boolean hasForwardTerrainWorkAuthorization() {
        // Server side, forward intent and this tick's authorisation are required. When a lease is
        // active, straight input, an unchanged pose and a matching pending pose are also required.
        return !level().isClientSide
                && hasForwardDrillIntent()
                && (!blockedTerrainLeaseActive
                        || (!left && !right && blockedTerrainLeaseMatchesCurrentPose()
                                && pendingMatchesBlockedTerrainLease(pendingBodyPose)))
                && forwardTerrainWorkAuthorizedThisTick;
    }

    public boolean isRetreatIntent() { return backward && !forward; }

    public void clearPendingExcavationPose() {
        // Clears the pending pose, the authorisation, the lease and the frontier cleanup together;
        // the client keeps none of this state.
        if (!level().isClientSide) {
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            clearTerrainFrontierCleanup();
        }
    }

    private void retainOrBeginBlockedTerrainLease(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to, java.util.UUID driverId) {
        // A null pose cannot hold a lease.
        if (from == null || to == null) {
            clearBlockedTerrainLease();
            return;
        }
        // A different move or driver starts a new lease, with the contact phase and both cursors
        // at zero. The same move keeps its phase and cursors, so cutting progress carries over
        // between ticks.
        if (!blockedTerrainLeaseMatches(from, to, driverId)) {
            blockedTerrainLeaseFromX = from.x();
            blockedTerrainLeaseFromY = from.y();
            blockedTerrainLeaseFromZ = from.z();
            blockedTerrainLeaseFromYaw = from.yaw();
            blockedTerrainLeaseToX = to.x();
            blockedTerrainLeaseToY = to.y();
            blockedTerrainLeaseToZ = to.z();
            blockedTerrainLeaseToYaw = to.yaw();
            blockedTerrainLeaseOwner = driverId;
            blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE;
            blockedContactFrontierCursor = 0;
            blockedEnvelopeFrontierCursor = 0;
        }
        blockedTerrainLeaseActive = true;
    }

    private boolean mayRetainBlockedTerrainLease(
            DrillBodyGeometry.Pose current,
            DrillBodyGeometry.Pose destination,
            java.util.UUID driverId) {
        // A lease is kept only for the identical move and owner, with forward-only input, an
        // enabled and powered drill, and an authorised operator.
        return blockedTerrainLeaseActive
                && blockedTerrainLeaseMatches(current, destination, driverId)
                && hasForwardDrillIntent()
                && !left
                && !right
                && isDrillEnabled()
                && drillPowerAvailableThisTick
                && hasAuthorizedDrillOperator();
    }

    private boolean pendingMatchesBlockedTerrainLease(PendingBodyPose pending) {
        // A pending pose is matched against the lease using the owner UUID, and it must still be a
        // forward advance along the drill axis.
        return blockedTerrainLeaseActive
                && pending != null
                && blockedTerrainLeaseMatches(pending.from(), pending.to(), getOwnerUUID())
                && isForwardAdvance(pending.from(), pending.to());
    }

    private boolean blockedTerrainLeaseMatchesCurrentPose() {
        // The entity's present pose must equal the lease's start pose bit for bit.
        return blockedTerrainLeaseActive
                && sameLeasePoseBits(
                bodyPose(position(), getYRot()),
                blockedTerrainLeaseFromX,
                blockedTerrainLeaseFromY,
                blockedTerrainLeaseFromZ,
                blockedTerrainLeaseFromYaw)
                && blockedTerrainLeaseOwnerMatches(getOwnerUUID());
    }

    private boolean blockedTerrainLeaseMatches(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            java.util.UUID driverId) {
        return blockedTerrainLeaseActive
                && sameLeasePoseBits(
                from,
                blockedTerrainLeaseFromX,
                blockedTerrainLeaseFromY,
                blockedTerrainLeaseFromZ,
                blockedTerrainLeaseFromYaw)
                && sameLeasePoseBits(
                to,
                blockedTerrainLeaseToX,
                blockedTerrainLeaseToY,
                blockedTerrainLeaseToZ,
                blockedTerrainLeaseToYaw)
                && blockedTerrainLeaseOwnerMatches(driverId);
    }

    private boolean blockedTerrainLeaseOwnerMatches(@Nullable java.util.UUID driverId) {
        // A null driver matches only a lease that has no owner.
        return driverId == null
                ? blockedTerrainLeaseOwner == null
                : driverId.equals(blockedTerrainLeaseOwner);
    }

    private static boolean sameLeasePoseBits(DrillBodyGeometry.Pose pose, double x, double y, double z, float yaw) {
        // Compares bits, not values within a tolerance: 0.0 and -0.0 differ, and a NaN matches
        // only its own bit pattern. Poses have to come from the same stored values to match.
        return pose != null
                && Double.doubleToRawLongBits(pose.x()) == Double.doubleToRawLongBits(x)
                && Double.doubleToRawLongBits(pose.y()) == Double.doubleToRawLongBits(y)
                && Double.doubleToRawLongBits(pose.z()) == Double.doubleToRawLongBits(z)
                && Float.floatToRawIntBits(pose.yaw()) == Float.floatToRawIntBits(yaw);
    }

    private void clearBlockedTerrainLease() {
        // Zeros every lease field, so nothing survives into a later lease.
        blockedTerrainLeaseActive = false;
        blockedTerrainLeaseFromX = 0.0D;
        blockedTerrainLeaseFromY = 0.0D;
        blockedTerrainLeaseFromZ = 0.0D;
        blockedTerrainLeaseFromYaw = 0.0F;
        blockedTerrainLeaseToX = 0.0D;
        blockedTerrainLeaseToY = 0.0D;
        blockedTerrainLeaseToZ = 0.0D;
        blockedTerrainLeaseToYaw = 0.0F;
        blockedTerrainLeaseOwner = null;
        blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE;
        blockedContactFrontierCursor = 0;
        blockedEnvelopeFrontierCursor = 0;
    }

    private boolean hasValidBlockedForwardPending(DrillBodyGeometry.Pose current) {
        // No pending pose also means no lease.
        PendingBodyPose pending = pendingBodyPose;
        if (pending == null) {
            clearBlockedTerrainLease();
            return false;
        }
        // Any mismatch abandons the whole excavation, not just the lease.
        if (!pendingMatchesBlockedTerrainLease(pending)
                || !blockedTerrainLeaseMatchesCurrentPose()
                || !sameCommittedPose(current, pending.from())
                || pending.contacts().isEmpty()
                || !isForwardAdvance(pending.from(), pending.to())) {
            clearPendingExcavationPose();
            return false;
        }
        Vec3 forward = getDrillForwardVector();
        // Asks the motion policy with zero displacement and the pending flag set, along the
        // current forward axis.
        return DrillTerrainMotionPolicy.authorizesTerrainWork(hasForwardDrillIntent(), true,
            0D, 0D, forward.x, forward.z);
    }

    public int terrainFrontierOffset(int size) {
        // An empty list gives 0; floorMod keeps the result in range.
        return size <= 0 ? 0 : Math.floorMod(terrainFrontierCursor, size);
    }

    public boolean advanceTerrainFrontier(int visited, int size) {
        // Same cursor arithmetic as the blocked frontier, applied to the ordinary frontier cursor.
        int start = terrainFrontierOffset(size);
        boolean cycleComplete = DrillDriveGovernor.frontierCycleComplete(start, visited, size);
        terrainFrontierCursor = DrillDriveGovernor.nextFrontierCursor(start, visited, size);
        return cycleComplete;
    }

    /**
     * Keeps the frontier cleanup pending at the current pose while straight forward drilling is
     * enabled, powered and authorized. The cursor rewinds when a restart is requested or when the
     * horizontal pose moved since the last pending cleanup; otherwise the cleanup state is cleared.
     */
    public void updateTerrainFrontierCleanup(
            boolean ordinaryMotionEnded,
            boolean restartCompletedScan,
            boolean advanceIncompleteScan) {
        // Client calls are ignored.
        if (level().isClientSide) {
            return;
        }
        if (ordinaryMotionEnded
                && restartCompletedScan
                && isDrillEnabled()
                && hasStraightForwardCleanupIntent()
                && drillPowerAvailableThisTick
                && hasAuthorizedDrillOperator()) {
            // The stored pose, including its height, is refreshed on every successful call.
            DrillBodyGeometry.Pose pose = bodyPose(position(), getYRot());
            if (advanceIncompleteScan
                    || (terrainFrontierCleanupPending && !sameTerrainFrontierCleanupHorizontalPose(pose))) {
                terrainFrontierCursor = 0;
            }
            terrainFrontierCleanupPending = true;
            terrainFrontierCleanupX = pose.x();
            terrainFrontierCleanupY = pose.y();
            terrainFrontierCleanupZ = pose.z();
            terrainFrontierCleanupYaw = pose.yaw();
            return;
        }
        clearTerrainFrontierCleanup();
    }

    private boolean retainTerrainFrontierCleanupAt(DrillBodyGeometry.Pose current) {
        // The cleanup survives only while the drill is enabled and the governor allows it for the
        // current input, power, operator and horizontal pose match.
        if (!terrainFrontierCleanupPending
                || !isDrillEnabled()
                || !DrillDriveGovernor.mayRetainFrontierCleanup(
                forward,
                backward,
                left,
                right,
                drillPowerAvailableThisTick,
                hasAuthorizedDrillOperator(),
                sameTerrainFrontierCleanupHorizontalPose(current))) {
            clearTerrainFrontierCleanup();
            return false;
        }
        // A height change restarts the scan at the new height without ending the cleanup.
        if (Math.abs(current.y() - terrainFrontierCleanupY) >= 1.0E-7D) {
            terrainFrontierCursor = 0;
            terrainFrontierCleanupY = current.y();
        }
        return true;
    }

    private boolean sameTerrainFrontierCleanupHorizontalPose(DrillBodyGeometry.Pose current) {
        // Horizontal match within 1e-6 blocks and 1e-4 degrees; height is not compared here.
        return Math.abs(current.x() - terrainFrontierCleanupX) < 1.0E-6D
                && Math.abs(current.z() - terrainFrontierCleanupZ) < 1.0E-6D
                && Math.abs(Mth.wrapDegrees(current.yaw() - terrainFrontierCleanupYaw)) < 1.0E-4F;
    }

    private void clearTerrainFrontierCleanup() {
        // Ending the cleanup also rewinds the ordinary frontier cursor.
        terrainFrontierCleanupPending = false;
        terrainFrontierCursor = 0;
    }

    private boolean hasStraightForwardCleanupIntent() {
        return hasForwardDrillIntent() && !left && !right;
    }

    private boolean approveStrictReverseDepenetration(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to) {
        // Egress requires backward-only input, a straight reverse translation, no powder snow at
        // the start, and no hard entity there.
        if (!isRetreatIntent()
                || !isStraightReverseTranslation(from, to)
                || bodyTouchesPowderSnow(level, from)
                || !isBodyEntityEgressAllowed(level, from)) {
            return false;
        }
        int samples = reverseDepenetrationSampleCount(from, to);
        if (samples < 1) {
            return false;
        }
        SurfaceNetBodySweepScratch exact = SURFACENET_BODY_SWEEP.get();
        long started = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        boolean prepared = exact.prepareDepenetration(level, from, to, samples);
        emitSurfaceSnapshotDiagnostic("reverse_egress", exact, prepared, started);
        // The exact tier is used only with a ready, current v6 snapshot. Otherwise contacts are
        // ordinary block overlaps, and passing -1 skips the probe checks.
        boolean exactReady = prepared && exact.exactReady && exact.exactV6
                && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                level, exact.snapshot.generation());
        BodyBlockContacts current = inspectBodyBlockContacts(
                level, from, exactReady ? exact : null, exactReady ? 0 : -1);
        // The start must overlap something, and that overlap must strictly shrink at every sample
        // up to the destination.
        if (!current.valid()
                || current.isEmpty()
                || !strictlyReducesAcrossBodySweep(
                level, from, to, current, exactReady ? exact : null)) {
            return false;
        }
        // Approval stores the measured contacts; the committed pose is later checked against them.
        approvedBodyDepenetration = new ApprovedBodyDepenetration(from, current);
        pendingBodyPose = null;
        clearBlockedTerrainLease();
        return true;
    }

    private boolean approveCommittedReverseDepenetration(
            ServerLevel level,
            ApprovedBodyDepenetration approved,
            DrillBodyGeometry.Pose actual) {
        // Re-checks the committed pose against the contacts stored at approval, using the ordinary
        // block scan only.
        DrillBodyGeometry.Pose from = approved.from();
        return isStraightReverseTranslation(from, actual)
                && !bodyTouchesPowderSnow(level, from)
                && !bodyTouchesPowderSnow(level, actual)
                && isBodyEntityEgressAllowed(level, from)
                && isBodyEntityEgressAllowed(level, actual)
                && strictlyReducesAcrossBodySweep(level, from, actual, approved.contacts(), null);
    }

    private boolean strictlyReducesAcrossBodySweep(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            BodyBlockContacts fromContacts,
            @Nullable SurfaceNetBodySweepScratch exact) {
        if (!fromContacts.valid()
                || fromContacts.isEmpty()
                || !isBodySweepLoadedAndInsideBorder(level, from, to)) {
            return false;
        }
        int samples = reverseDepenetrationSampleCount(from, to);
        // When exact data is used, its prepared pose count must be samples + 1, so that sample i
        // reads probe pose i.
        if (samples < 1 || exact != null && exact.poseCount != samples + 1) {
            return false;
        }
        BodyBlockContacts previous = fromContacts;
        // From sample 1 on, each pose's contacts must be a strict reduction of the previous pose's
        // contacts; once they are empty, they must stay empty.
        for (int sample = 1; sample <= samples; sample++) {
            double progress = sample / (double) samples;
            DrillBodyGeometry.Pose pose = interpolatePose(from, to, progress);
            if (bodyTouchesPowderSnow(level, pose) || !isBodyEntityEgressAllowed(level, pose)) {
                return false;
            }
            BodyBlockContacts current = inspectBodyBlockContacts(
                    level, pose, exact, exact == null ? -1 : sample);
            if (!current.valid()) {
                return false;
            }
            if (previous.isEmpty() ? !current.isEmpty() : !strictlyReducesContacts(previous, current)) {
                return false;
            }
            previous = current;
        }
        return true;
    }

    // One sample per started 0.01 blocks of horizontal travel; more than 16 samples is rejected.
    private static int reverseDepenetrationSampleCount(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to) {
        double translation = Math.hypot(to.x() - from.x(), to.z() - from.z());
        if (!Double.isFinite(translation)) return -1;
        // Example: 0.034 blocks of travel gives ceil(3.4) = 4 samples; travel much past 0.16 needs
        // more than 16 and returns -1. Zero travel still gives 1 sample.
        int samples = Math.max(1, (int) Math.ceil(translation / 0.01D));
        return samples <= MAX_REVERSE_DEPENETRATION_SAMPLES ? samples : -1;
    }

    private boolean strictlyReducesPreparedEgressRoute(
            ServerLevel level, SurfaceNetBodySweepScratch exact, BodyBlockContacts fromContacts) {
        // Needs a ready v6 snapshot with a start pose and at least one more, and starting contacts
        // taken from the same snapshot generation.
        if (exact == null || !exact.exactReady || !exact.exactV6
                || exact.poseCount < 2
                || fromContacts == null
                || !fromContacts.valid()
                || fromContacts.isEmpty()
                || fromContacts.exactGeneration() != exact.snapshot.generation()) {
            return false;
        }
        BodyBlockContacts previous = fromContacts;
        // Walks the prepared poses after the start. Each must be free of powder snow and hard
        // entities, and must shrink the contacts.
        for (int index = 1; index < exact.poseCount; index++) {
            DrillBodyGeometry.PreparedPose prepared = exact.prepared[index];
            DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(
                    prepared.x(), prepared.y(), prepared.z(), prepared.yaw());
            if (bodyTouchesPowderSnow(level, pose)
                    || !isBodyEntityEgressAllowed(level, pose)) {
                return false;
            }
            BodyBlockContacts current = inspectBodyBlockContacts(level, pose, exact, index);
            if (!current.valid()
                    || (previous.isEmpty()
                    ? !current.isEmpty()
                    : !strictlyReducesContacts(previous, current))) {
                return false;
            }
            previous = current;
        }
        // The snapshot must still be current after the whole route was checked.
        return ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                level, exact.snapshot.generation());
    }

    // Every remaining contact must already exist and not grow, and the total score must drop.
    private static boolean strictlyReducesContacts(BodyBlockContacts from, BodyBlockContacts to) {
        // Both sides must be valid, the start must be non-empty, and both must come from the same
        // snapshot generation.
        if (from == null
                || to == null
                || !from.valid()
                || !to.valid()
                || from.isEmpty()
                || from.exactGeneration() != to.exactGeneration()) {
            return false;
        }
        double fromOrdinary = contactScoreTotal(from.ordinaryScores());
        double fromExact = contactScoreTotal(from.exactScores());
        double toTotal = 0D;
        // Each remaining ordinary contact, and each remaining exact contact, must already be
        // present in the previous set with a score no larger (within 1e-10); any new contact
        // fails.
        for (Map.Entry<Long, Double> entry : to.ordinaryScores().entrySet()) {
            Double previous = from.ordinaryScores().get(entry.getKey());
            if (previous == null
                    || entry.getValue() == null
                    || !Double.isFinite(entry.getValue())
                    || entry.getValue() <= 0D
                    || entry.getValue() > previous + 1.0E-10D) {
                return false;
            }
            toTotal += entry.getValue();
        }
        for (Map.Entry<Long, Double> entry : to.exactScores().entrySet()) {
            Double previous = from.exactScores().get(entry.getKey());
            if (previous == null
                    || entry.getValue() == null
                    || !Double.isFinite(entry.getValue())
                    || entry.getValue() <= 0D
                    || entry.getValue() > previous + 1.0E-10D) {
                return false;
            }
            toTotal += entry.getValue();
        }
        // The total must also fall by more than 1e-10. Example: previous {A: 0.5, B: 0.2} totals
        // 0.7. Next {A: 0.4} totals 0.4 and passes, while {A: 0.5, B: 0.2} or {A: 0.4, C: 0.1}
        // fails.
        double fromTotal = fromOrdinary + fromExact;
        return Double.isFinite(fromTotal)
                && Double.isFinite(toTotal)
                && toTotal < fromTotal - 1.0E-10D;
    }

    private static double contactScoreTotal(Map<Long, Double> scores) {
        // Null maps, null entries, and non-positive or non-finite scores produce NaN, which fails
        // the finite checks in strictlyReducesContacts.
        if (scores == null) return Double.NaN;
        double total = 0D;
        for (Map.Entry<Long, Double> entry : scores.entrySet()) {
            if (entry.getKey() == null
                    || entry.getValue() == null
                    || !Double.isFinite(entry.getValue())
                    || entry.getValue() <= 0D) {
                return Double.NaN;
            }
            total += entry.getValue();
            if (!Double.isFinite(total)) return Double.NaN;
        }
        return total;
    }

    private boolean isStraightReverseTranslation(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to) {
        // Yaw and height must be unchanged within tolerance.
        if (Math.abs(Mth.wrapDegrees(to.yaw() - from.yaw())) > DEPENETRATION_YAW_EPSILON || Math.abs(to.y() - from.y()) > 1.0E-7D) {
            return false;
        }
        Vec3 forward = getDrillForwardVector();
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        // lateral is the cross product of the displacement with the forward axis. Zero means the
        // move lies along the drill's axis, and the depenetration policy decides whether it points
        // backwards.
        double lateral = dx * forward.z - dz * forward.x;
        return Math.abs(lateral) <= 1.0E-7D
                && DrillDepenetrationPolicy.isReverseTranslation(dx, dz, forward.x, forward.z);
    }

    private boolean isForwardAdvance(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to) {
        // A forward advance is a displacement for which the motion policy would authorise terrain
        // work, given forward intent and no pending pose.
        Vec3 forward = getDrillForwardVector();
        return DrillTerrainMotionPolicy.authorizesTerrainWork(
            true,
            false,
            to.x() - from.x(),
            to.z() - from.z(),
            forward.x,
            forward.z);
    }

    private static DrillBodyGeometry.Pose interpolatePose(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            double progress) {
        // Yaw is interpolated along the shorter arc. From 170 to -170 the wrapped difference is
        // 20, so the halfway point is 180.
        return new DrillBodyGeometry.Pose(
                from.x() + (to.x() - from.x()) * progress,
                from.y() + (to.y() - from.y()) * progress,
                from.z() + (to.z() - from.z()) * progress,
                from.yaw() + Mth.wrapDegrees(to.yaw() - from.yaw()) * (float) progress);
    }

    private BodyBlockContacts inspectBodyBlockContacts(ServerLevel level, DrillBodyGeometry.Pose pose) {
        // Prepares a stationary snapshot at the pose and uses the exact tier only when it is
        // ready, v6 and current, reading probe pose 0.
        SurfaceNetBodySweepScratch exact = SURFACENET_BODY_SWEEP.get();
        long started = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        boolean prepared = exact.prepare(level, pose, pose);
        emitSurfaceSnapshotDiagnostic("body_contacts", exact, prepared, started);
        boolean exactReady = prepared
                && exact.exactReady
                && exact.exactV6
                && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                level, exact.snapshot.generation());
        return inspectBodyBlockContacts(level, pose, exactReady ? exact : null, 0);
    }

    private BodyBlockContacts inspectBodyBlockContacts(ServerLevel level, DrillBodyGeometry.Pose pose,
            @Nullable SurfaceNetBodySweepScratch exact) {
        // Scans with the given exact scratch, or with none, and skips the probe checks.
        return inspectBodyBlockContacts(level, pose, exact, -1);
    }

    private record BodyBlockContacts(
            boolean valid,
            Map<Long, Double> ordinaryScores,
            Map<Long, Double> exactScores,
            long exactGeneration) {
        private boolean isEmpty() {
            // Empty means no overlap of either kind.
            return ordinaryScores.isEmpty() && exactScores.isEmpty();
        }

        private static BodyBlockContacts invalid() {
            return new BodyBlockContacts(false, Map.of(), Map.of(), 0L);
        }
    }

    /**
     * Collects the overlap scores of one complete drill pose: ordinary collision shapes keyed by
     * block position, then exact SurfaceNet triangle scores keyed by witness.
     */
    private BodyBlockContacts inspectBodyBlockContacts(
            ServerLevel level,
            DrillBodyGeometry.Pose pose,
            @Nullable SurfaceNetBodySweepScratch exact,
            int probePoseIndex
    ) {
        // Unloaded, out-of-border and powder-snow poses, and poses DrillBodyGeometry cannot
        // prepare, are invalid rather than empty.
        if (!isBodySweepLoadedAndInsideBorder(level, pose, pose) || bodyTouchesPowderSnow(level, pose)) {
            return BodyBlockContacts.invalid();
        }
        DrillBodyGeometry.PreparedPose preparedPose = DrillBodyGeometry.prepare(pose);
        if (preparedPose == null) {
            return BodyBlockContacts.invalid();
        }
        // The epsilon stops a face lying exactly on a block boundary from pulling in the next
        // block: minX 10.0 gives 10, and maxX 20.0 gives 19.
        final double eps = 1.0E-7D;
        int minX = Mth.floor(preparedPose.minX() + eps);
        int maxX = Mth.floor(preparedPose.maxX() - eps);
        int minY = Mth.floor(preparedPose.minY() + eps);
        int maxY = Mth.floor(preparedPose.maxY() - eps);
        int minZ = Mth.floor(preparedPose.minZ() + eps);
        int maxZ = Mth.floor(preparedPose.maxZ() - eps);
        // An empty or oversized cell range is invalid.
        if (!boundedBodyCandidateRange(minX, minY, minZ, maxX, maxY, maxZ)) {
            return BodyBlockContacts.invalid();
        }
        Map<Long, Double> ordinaryScores = new HashMap<>();
        Map<Long, Double> exactScores = new HashMap<>();
        CollisionContext context = CollisionContext.of(this);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BodyShapeScanScratch shapeScan = BODY_SHAPE_SCAN.get();
        int hullCells = 0;
        int ordinaryShapeBoxesInspected = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    // Ordinary thin snow, and cells whitelisted as SurfaceNet proxies, are
                    // skipped; proxy terrain is measured by the exact triangles further down.
                    if (isOrdinaryTrackableSnow(level, cursor, state)
                            || exact != null && exact.isProxyCell(cursor.asLong())) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, cursor, context);
                    if (shape.isEmpty()
                            || !DrillBodyGeometry.intersects(preparedPose, x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)) {
                        continue;
                    }
                    // Only cells whose shape is non-empty and touches the body count toward the
                    // 768-cell cap.
                    if (++hullCells > MAX_BODY_HULL_CELLS) {
                        return BodyBlockContacts.invalid();
                    }
                    shapeScan.begin(
                            preparedPose,
                            x,
                            y,
                            z,
                            ordinaryShapeBoxesInspected,
                            false
                    );
                    // The shape scan adds up a penetration score over the block's boxes, and the
                    // running box count carries over from cell to cell.
                    shape.forAllBoxes(shapeScan.consumer);
                    ordinaryShapeBoxesInspected = shapeScan.inspected;
                    if (shapeScan.exhausted) {
                        return BodyBlockContacts.invalid();
                    }
                    if (!(shapeScan.score > 0.0D)) {
                        continue;
                    }
                    // Positive scores are floored at 2e-10, so every touching block stays above
                    // the 1e-10 tolerance used when scores are compared.
                    double score = Math.max(shapeScan.score, 2.0E-10D);
                    ordinaryScores.merge(BlockPos.asLong(x, y, z), score, Double::sum);
                    if (ordinaryScores.size() > MAX_BODY_BLOCK_CONTACTS) {
                        return BodyBlockContacts.invalid();
                    }
                }
            }
        }
        long exactGeneration = 0L;
        if (exact != null) {
            // The readiness checks are repeated because the caller may have passed a scratch that
            // was prepared earlier.
            if (!exact.exactReady
                    || !exact.exactV6
                    || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                    level,
                    exact.snapshot.generation()
            )) {
                return BodyBlockContacts.invalid();
            }
            if (!exact.collectCandidates(pose, pose)) {
                return BodyBlockContacts.invalid();
            }
            int probeInsideWitnessMask = 0;
            // With a probe pose index, the interior probes of that pose are read. Any unknown
            // density makes the scan invalid, and each inside probe sets the bit for its position
            // within the pose.
            if (probePoseIndex >= 0) {
                int start = probePoseIndex * exact.probesPerPose;
                int end = start + exact.probesPerPose;
                if (start < 0 || end > exact.snapshot.probeCount()) {
                    return BodyBlockContacts.invalid();
                }
                for (int probe = start; probe < end; probe++) {
                    ObjanimSurfaceNetDrillCollisionBridge.DensityClassification density =
                            ObjanimSurfaceNetDrillCollisionBridge.classifyDensity(exact.probeDensity[probe]);
                    if (density == ObjanimSurfaceNetDrillCollisionBridge.DensityClassification.UNKNOWN) {
                        return BodyBlockContacts.invalid();
                    }
                    if (density == ObjanimSurfaceNetDrillCollisionBridge.DensityClassification.INSIDE) {
                        probeInsideWitnessMask |= 1 << (probe - start);
                    }
                }
            }
            int exactInsideWitnessMask = 0;
            DrillBodyGeometry.SurfaceTriangleScratch triangle = exact.staticTriangle;
            for (int i = 0; i < exact.candidateCount; i++) {
                // Each candidate triangle costs a fixed 64 axis tests from the per-tick budget;
                // running out makes the scan invalid.
                if (!chargeSurfaceNetAxisTests(level, SURFACENET_STATIC_TRIANGLE_AXIS_COST)) {
                    return BodyBlockContacts.invalid();
                }
                int triangleIndex = exact.candidateTriangles[i];
                // Each triangle is 12 doubles: three vertices at offsets 0..8, then the outward
                // normal at 9..11.
                int t = triangleIndex * 12;
                if (!DrillBodyGeometry.intersectSurfaceTriangleInto(
                        triangle,
                        preparedPose,
                        exact.triangleData[t],
                        exact.triangleData[t + 1],
                        exact.triangleData[t + 2],
                        exact.triangleData[t + 3],
                        exact.triangleData[t + 4],
                        exact.triangleData[t + 5],
                        exact.triangleData[t + 6],
                        exact.triangleData[t + 7],
                        exact.triangleData[t + 8]
                )) {
                    return BodyBlockContacts.invalid();
                }
                if (!triangle.hit()) {
                    continue;
                }
                // Collects which body components any hit triangle touched, for the probe
                // cross-check below.
                exactInsideWitnessMask |= triangle.componentMask();
                double exactScore = DrillBodyGeometry.surfaceTrianglePenetrationScore(
                        preparedPose,
                        triangle.componentMask(),
                        exact.triangleData[t],
                        exact.triangleData[t + 1],
                        exact.triangleData[t + 2],
                        exact.triangleData[t + 9],
                        exact.triangleData[t + 10],
                        exact.triangleData[t + 11]
                );
                if (!(exactScore > 1.0E-10D)) {
                    continue;
                }
                long witness = exact.triangleWitnesses[triangleIndex];
                // A zero witness cannot key a contact, so it makes the scan invalid.
                if (witness == 0L) {
                    return BodyBlockContacts.invalid();
                }
                exactScores.merge(witness, exactScore, Double::sum);
                if (ordinaryScores.size() + exactScores.size() > MAX_BODY_BLOCK_CONTACTS) {
                    return BodyBlockContacts.invalid();
                }
            }
            // Every body component with an inside probe must also be hit by some exact triangle.
            if ((probeInsideWitnessMask & ~exactInsideWitnessMask) != 0) {
                return BodyBlockContacts.invalid();
            }
            exactGeneration = exact.snapshot.generation();
            // The snapshot must still be current after the triangle work.
            if (!ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level, exactGeneration)) {
                return BodyBlockContacts.invalid();
            }
        }
        // Immutable copies, so stored contacts cannot change later.
        return new BodyBlockContacts(
                true,
                Map.copyOf(ordinaryScores),
                Map.copyOf(exactScores),
                exactGeneration
        );
    }

    /**
     * Sweeps the drill body from one pose to another against the terrain.
     */
    private BodyTerrainSweep inspectBodyTerrainSweep(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to
    ) {
        // Default phase label used in diagnostics.
        return inspectBodyTerrainSweep(level, from, to, "pose_preflight");
    }

    private BodyTerrainSweep inspectBodyTerrainSweep(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            String phase
    ) {
        // The whole sweep must be loaded and inside the border.
        if (!isBodySweepLoadedAndInsideBorder(level, from, to)) {
            return BodyTerrainSweep.invalid();
        }
        SurfaceNetBodySweepScratch scratch = SURFACENET_BODY_SWEEP.get();
        long snapshotStart = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        boolean prepared = scratch.prepare(level, from, to);
        emitSurfaceSnapshotDiagnostic(phase, scratch, prepared, snapshotStart);
        // Reset before either tier runs, so a failure leaves it false.
        lastTerrainSweepUsedExactTier = false;
        if (!prepared) {
            return BodyTerrainSweep.invalid();
        }
        if (scratch.exactReady
                && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                level,
                scratch.snapshot.generation()
        )) {
            // Try the exact SurfaceNet tier first; fall back to the ordinary scan if it fails
            // or the snapshot went stale meanwhile.
            BodyTerrainSweep strict = scanPreparedBodyTerrainSweep(
                    level,
                    from,
                    to,
                    scratch,
                    true,
                    phase
            );
            if (strict.valid()
                    && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                    level,
                    scratch.snapshot.generation())) {
                lastTerrainSweepUsedExactTier = true;
                return strict;
            }
        }
        // Ordinary fallback: proxy cells are not skipped, and no exact winding sweep runs.
        return scanPreparedBodyTerrainSweep(
                level,
                from,
                to,
                scratch,
                false,
                phase
        );
    }

    private BodyTerrainSweep scanPreparedBodyTerrainSweep(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            SurfaceNetBodySweepScratch scratch,
            boolean exact,
            String phase
    ) {
        // Walks the prepared poses in order. A hit at pose 0 only marks the start as embedded, and
        // the first hit after that ends the walk, with hit time p / (poseCount - 1). Example: with
        // 5 poses and the first later hit at pose 2, the hit time is 0.5.
        boolean startedEmbedded = false;
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        double earliestHitTime = Double.POSITIVE_INFINITY;
        List<BlockingContact> ordinary = List.of();
        for (int p = 0; p < scratch.poseCount; p++) {
            DrillBodyGeometry.PreparedPose pose = scratch.prepared[p];
            CandidateSweepContacts candidate;
            // Powder snow at a pose counts as a collision with no excavation contacts.
            if (bodyTouchesPowderSnow(level, pose)) {
                candidate = new CandidateSweepContacts(true, true, List.of());
            } else {
                candidate = inspectPreparedEnteringBodyContacts(
                        level,
                        pose,
                        dx,
                        dz,
                        exact ? scratch : null,
                        p,
                        p == 0 ? null : scratch.prepared[p - 1]
                );
            }
            if (!candidate.valid()) {
                return BodyTerrainSweep.invalid();
            }
            if (!candidate.collided()) {
                continue;
            }
            if (p == 0) {
                startedEmbedded = true;
                continue;
            }
            earliestHitTime = (double) p / Math.max(1, scratch.poseCount - 1);
            ordinary = candidate.contacts();
            break;
        }

        if (exact) {
            // The exact winding sweep covers the whole sweep. If it hits no later than the
            // ordinary hit (within 1e-7), its contacts are returned instead.
            ExactSurfaceSweep winding = inspectExactSurfaceNetSweep(
                    level,
                    from,
                    to,
                    scratch,
                    Double.NaN,
                    phase
            );
            if (!winding.valid()) {
                return BodyTerrainSweep.invalid();
            }
            startedEmbedded |= winding.fromCollided();
            if (winding.collided() && winding.hitTime() <= earliestHitTime + 1.0E-7D) {
                return new BodyTerrainSweep(
                        true,
                        startedEmbedded,
                        true,
                        winding.contacts()
                );
            }
        }

        // Otherwise the result is the ordinary hit, or a clear sweep that may still have started
        // embedded.
        if (Double.isFinite(earliestHitTime)) {
            return new BodyTerrainSweep(true, startedEmbedded, true, ordinary);
        }
        return new BodyTerrainSweep(true, startedEmbedded, false, List.of());
    }

    /**
     * Finds the earliest exact SurfaceNet event along the sweep, from probe containment and
     * from swept triangle hits, and collects the contacts at that event.
     */
    private ExactSurfaceSweep inspectExactSurfaceNetSweep(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            SurfaceNetBodySweepScratch exact,
            double ignoredProxyTopWorldY,
            String phase
    ) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = surfaceDiagnosticTrace;
        long sweepStart = trace == null ? 0L : System.nanoTime();
        int axisStart = exact.axisTests;
        boolean startedEmbedded = false;
        boolean collided = false;
        double earliestHitTime = Double.POSITIVE_INFINITY;
        // Probe containment comes first. An inside probe at pose p is a collision at time p /
        // (poseCount - 1), unless an ignore height is set and the probe lies at or below it.
        for (int p = 0; p < exact.poseCount; p++) {
            int start = p * exact.probesPerPose;
            int end = start + exact.probesPerPose;
            // The probe slice of each pose must lie within the snapshot's probe count.
            if (start < 0 || end > exact.snapshot.probeCount()) {
                return finishExactSurfaceSweepDiagnostic(
                        phase,
                        "PROBE_RANGE",
                        ExactSurfaceSweep.invalid(),
                        exact,
                        from,
                        to,
                        sweepStart,
                        axisStart
                );
            }
            for (int i = start; i < end; i++) {
                ObjanimSurfaceNetDrillCollisionBridge.DensityClassification density =
                        ObjanimSurfaceNetDrillCollisionBridge.classifyDensity(exact.probeDensity[i]);
                if (density == ObjanimSurfaceNetDrillCollisionBridge.DensityClassification.UNKNOWN) {
                    return finishExactSurfaceSweepDiagnostic(
                            phase,
                            "DENSITY_UNKNOWN",
                            ExactSurfaceSweep.invalid(),
                            exact,
                            from,
                            to,
                            sweepStart,
                            axisStart
                    );
                }
                if (density == ObjanimSurfaceNetDrillCollisionBridge.DensityClassification.INSIDE) {
                    // Probes at or below the ignore height do not count as containment.
                    if (Double.isFinite(ignoredProxyTopWorldY)
                            && exact.probeXYZ[i * 3 + 1] <= ignoredProxyTopWorldY) {
                        continue;
                    }
                    collided = true;
                    double time = (double) p / Math.max(1, exact.poseCount - 1);
                    earliestHitTime = Math.min(earliestHitTime, time);
                    if (p == 0) {
                        startedEmbedded = true;
                    }
                }
            }
        }

        // Candidate triangles come from the bins that overlap the continuous bounds of the whole
        // sweep.
        if (!exact.collectCandidates(from, to)) {
            return finishExactSurfaceSweepDiagnostic(
                    phase,
                    "CANDIDATE_INDEX",
                    ExactSurfaceSweep.invalid(),
                    exact,
                    from,
                    to,
                    sweepStart,
                    axisStart
            );
        }
        // Only contacts at the earliest event are kept.
        double eventHitTime = earliestHitTime;
        List<BlockingContact> eventContacts = null;
        Set<Long> eventWitnesses = null;
        for (int i = 0; i < exact.candidateCount; i++) {
            int source = exact.candidateTriangles[i];
            int base = source * 12;
            // Triangles lying wholly at or below the ignore height are skipped without spending
            // budget.
            if (Double.isFinite(ignoredProxyTopWorldY) && Math.max(
                    exact.triangleData[base + 1],
                    Math.max(exact.triangleData[base + 4], exact.triangleData[base + 7])
            ) <= ignoredProxyTopWorldY) {
                continue;
            }
            // The triangle sweep gets the smaller of the scratch's remaining per-sweep budget and
            // this tick's remaining budget.
            int indexedAxisBudget = MAX_SURFACENET_AXIS_TESTS_PER_SWEEP - exact.axisTests;
            int tickAxisBudget = remainingSurfaceNetAxisTests(level);
            int sweepAxisBudget = Math.min(indexedAxisBudget, tickAxisBudget);
            if (sweepAxisBudget <= 0 || !DrillBodyGeometry.sweepSurfaceTriangleInto(
                    exact.triangleSweep,
                    from,
                    to,
                    exact.triangleData[base],
                    exact.triangleData[base + 1],
                    exact.triangleData[base + 2],
                    exact.triangleData[base + 3],
                    exact.triangleData[base + 4],
                    exact.triangleData[base + 5],
                    exact.triangleData[base + 6],
                    exact.triangleData[base + 7],
                    exact.triangleData[base + 8],
                    sweepAxisBudget
                    )) {
                // Tests spent by a failed sweep are still charged to the tick, at least one of
                // them.
                chargeSurfaceNetAxisTests(level, Math.max(1, exact.triangleSweep.axisTests()));
                return finishExactSurfaceSweepDiagnostic(
                        phase,
                        "CCD_BUDGET",
                        ExactSurfaceSweep.invalid(),
                        exact,
                        from,
                        to,
                        sweepStart,
                        axisStart
                );
            }
            // Each triangle costs at least one test, recorded both for the sweep and for the tick.
            int axisTests = Math.max(1, exact.triangleSweep.axisTests());
            exact.axisTests += axisTests;
            if (!chargeSurfaceNetAxisTests(level, axisTests)) {
                return finishExactSurfaceSweepDiagnostic(
                        phase,
                        "TICK_BUDGET",
                        ExactSurfaceSweep.invalid(),
                        exact,
                        from,
                        to,
                        sweepStart,
                        axisStart
                );
            }
            if (!exact.triangleSweep.hit()) {
                continue;
            }
            double hitTime = exact.triangleSweep.hitTime();
            // Hit times must lie in 0..1, within a small tolerance.
            if (!Double.isFinite(hitTime)
                    || hitTime < -1.0E-7D
                    || hitTime > 1.0000001D) {
                return finishExactSurfaceSweepDiagnostic(
                        phase,
                        "HIT_TIME",
                        ExactSurfaceSweep.invalid(),
                        exact,
                        from,
                        to,
                        sweepStart,
                        axisStart
                );
            }
            // A hit at the very start marks the sweep as starting embedded.
            if (hitTime <= 1.0E-7D) {
                startedEmbedded = true;
            }
            // A clearly earlier hit starts a new event and discards contacts gathered for the
            // later one.
            if (hitTime + 1.0E-7D < eventHitTime) {
                eventHitTime = hitTime;
                eventContacts = null;
                eventWitnesses = null;
            }
            // Only cutter hits at the event time become contacts; other hits still set the event
            // time.
            if (hitTime > eventHitTime + 1.0E-7D
                    || !exact.triangleSweep.cutterHit()) {
                continue;
            }
            Vec3 witness = new Vec3(
                    exact.triangleSweep.cutterHitX(),
                    exact.triangleSweep.cutterHitY(),
                    exact.triangleSweep.cutterHitZ()
            );
            Vec3 outward = new Vec3(
                    exact.triangleData[base + 9],
                    exact.triangleData[base + 10],
                    exact.triangleData[base + 11]
            );
            long packedCell = exact.sourceCells[source];
            // A v6 snapshot keys contacts by witness and requires it to be non-zero; an older
            // snapshot keys them by source cell with a zero witness.
            long witnessKey = exact.exactV6 ? exact.triangleWitnesses[source] : 0L;
            if (!isFinite(witness)
                    || !isFinite(outward)
                    || outward.lengthSqr() < 1.0E-12D
                    || (exact.exactV6 && witnessKey == 0L)) {
                return finishExactSurfaceSweepDiagnostic(
                        phase,
                        "WITNESS",
                        ExactSurfaceSweep.invalid(),
                        exact,
                        from,
                        to,
                        sweepStart,
                        axisStart
                );
            }
            if (eventWitnesses == null) {
                eventWitnesses = new HashSet<>();
            }
            // Contacts are deduplicated by witness or by cell.
            if (!eventWitnesses.add(exact.exactV6 ? witnessKey : packedCell)) {
                continue;
            }
            if (eventContacts == null) {
                eventContacts = new ArrayList<>();
            }
            eventContacts.add(new BlockingContact(
                    BlockPos.of(packedCell),
                    witness,
                    outward,
                    true,
                    exact.snapshot.generation(),
                    witnessKey
            ));
            // More than 512 contacts at one event makes the sweep invalid.
            if (eventContacts.size() > MAX_BODY_BLOCK_CONTACTS) {
                return finishExactSurfaceSweepDiagnostic(
                        phase,
                        "CONTACT_CAP",
                        ExactSurfaceSweep.invalid(),
                        exact,
                        from,
                        to,
                        sweepStart,
                        axisStart
                );
            }
        }
        // Probe containment without any triangle hit still counts as a collision, at the probe
        // time, but it carries no contacts.
        collided = collided || Double.isFinite(eventHitTime);

        ExactSurfaceSweep result = new ExactSurfaceSweep(
                true,
                startedEmbedded,
                collided,
                collided ? eventHitTime : Double.POSITIVE_INFINITY,
                eventContacts == null ? List.of() : List.copyOf(eventContacts)
        );
        return finishExactSurfaceSweepDiagnostic(
                phase,
                "OK",
                result,
                exact,
                from,
                to,
                sweepStart,
                axisStart
        );
    }

    private ExactSurfaceSweep finishExactSurfaceSweepDiagnostic(String phase, String reason,
                                                                ExactSurfaceSweep result,
                                                                SurfaceNetBodySweepScratch exact,
                                                                DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to,
                                                                long startedNanos, int axisStart) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = surfaceDiagnosticTrace;
        // Without a trace the result passes through unchanged.
        if (trace == null) return result;
        long elapsed = startedNanos == 0L ? 0L : Math.max(0L, System.nanoTime() - startedNanos);
        int axisUsed = Math.max(0, exact.axisTests - axisStart);
        trace.timedEvent("iv.drill.ccd", phase, elapsed, () -> "entity=" + getId()
                + ";tick=" + level().getGameTime() + ";reason=" + reason
                + ";valid=" + result.valid() + ";fromCollided=" + result.fromCollided()
                + ";collided=" + result.collided() + ";hitTime=" + result.hitTime()
                + ";contacts=" + result.contacts().size() + ";generation=" + exact.snapshot.generation()
                + ";candidates=" + exact.candidateCount + ";axisTests=" + axisUsed
                + ";from=" + from.x() + "," + from.y() + "," + from.z() + "," + from.yaw()
                + ";to=" + to.x() + "," + to.y() + "," + to.z() + "," + to.yaw());
        // The first contact is logged as a separate event for inspection.
        if (result.valid() && result.collided() && !result.contacts().isEmpty()) {
            BlockingContact contact = result.contacts().get(0);
            trace.event("iv.drill.contact", phase, () -> "entity=" + getId()
                    + ";tick=" + level().getGameTime() + ";count=" + result.contacts().size()
                    + ";sourceCell=" + contact.blockPos().asLong()
                    + ";generation=" + contact.snapshotGeneration()
                    + ";witness=" + contact.triangleWitness()
                    + ";hit=" + contact.hitPoint().x + "," + contact.hitPoint().y + "," + contact.hitPoint().z
                    + ";normal=" + contact.outwardNormal().x + "," + contact.outwardNormal().y + ","
                    + contact.outwardNormal().z);
        }
        return result;
    }

    private int remainingSurfaceNetAxisTests(ServerLevel level) {
        // Tests left in this tick; the budget resets on the first call in a new tick.
        resetSurfaceNetBudget(level);
        return Math.max(0, MAX_SURFACENET_AXIS_TESTS_PER_TICK - surfaceNetCollisionAxisTests);
    }

    // Reserves a fixed axis-test allotment per target block from the same per-tick budget used by movement.
    public int claimSurfaceNetMutationBlockBudget(ServerLevel level, int requestedBlocks) {
        // Only this entity's own level, and only positive requests.
        if (level == null || level != level() || requestedBlocks <= 0) {
            return 0;
        }
        // Whole blocks only. Example: with 10000 tests left, 10000 / 512 = 19 blocks are granted
        // and 9728 tests charged; with fewer than 512 left, the result is 0.
        int allowed = Math.min(requestedBlocks, remainingSurfaceNetAxisTests(level) / SURFACENET_MUTATION_AXIS_COST_PER_BLOCK);
        return allowed > 0 && chargeSurfaceNetAxisTests(level, allowed * SURFACENET_MUTATION_AXIS_COST_PER_BLOCK)
                ? allowed
                : 0;
    }

    private boolean chargeSurfaceNetAxisTests(ServerLevel level, int used) {
        resetSurfaceNetBudget(level);
        // Negative or over-budget charges are refused without charging anything.
        if (used < 0 || used > MAX_SURFACENET_AXIS_TESTS_PER_TICK - surfaceNetCollisionAxisTests) {
            return false;
        }
        surfaceNetCollisionAxisTests += used;
        return true;
    }

    private void resetSurfaceNetBudget(ServerLevel level) {
        long tick = level.getGameTime();
        // The used count resets the first time it is touched in a new game tick.
        if (surfaceNetCollisionBudgetTick == tick) {
            return;
        }
        surfaceNetCollisionBudgetTick = tick;
        surfaceNetCollisionAxisTests = 0;
    }

    private CandidateSweepContacts inspectStaticCutterOverlapContacts(ServerLevel level,
                                                                      DrillBodyGeometry.Pose from) {
        // Static overlap contacts at the current pose, used when the body is already embedded.
        if (!isBodySweepLoadedAndInsideBorder(level, from, from)) {
            return CandidateSweepContacts.invalid();
        }
        DrillBodyGeometry.PreparedPose prepared = DrillBodyGeometry.prepare(from);
        if (prepared == null) return CandidateSweepContacts.invalid();
        Vec3 axis = getDrillForwardVector();
        // A degenerate forward axis gives no direction of motion, so the scan is refused.
        if (!isFinite(axis) || axis.lengthSqr() < 1.0e-12) return CandidateSweepContacts.invalid();
        return inspectPreparedEnteringBodyContacts(level, prepared, axis.x, axis.z, null, 0, null);
    }

    private CandidateSweepContacts inspectPreparedEnteringBodyContacts(
            ServerLevel level, DrillBodyGeometry.PreparedPose prepared, double movementX, double movementZ,
            @Nullable SurfaceNetBodySweepScratch exact, int poseIndex,
            @Nullable DrillBodyGeometry.PreparedPose previousPrepared) {
        if (prepared == null) return CandidateSweepContacts.invalid();
        // The cell range is shrunk by 1e-7, so faces lying on block boundaries do not add cells.
        int minX = Mth.floor(prepared.minX() + 1.0e-7);
        int maxX = Mth.floor(prepared.maxX() - 1.0e-7);
        int minY = Mth.floor(prepared.minY() + 1.0e-7);
        int maxY = Mth.floor(prepared.maxY() - 1.0e-7);
        int minZ = Mth.floor(prepared.minZ() + 1.0e-7);
        int maxZ = Mth.floor(prepared.maxZ() - 1.0e-7);
        if (!boundedBodyCandidateRange(minX, minY, minZ, maxX, maxY, maxZ))
            return CandidateSweepContacts.invalid();

        CollisionContext context = CollisionContext.of(this);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        EnteringContactShapeScratch shapeScan = ENTERING_CONTACT_SHAPE_SCAN.get();
        List<BlockingContact> contacts = null;
        Set<Long> unique = null;
        int inspectedShapeBoxes = 0;
        int hullCells = 0;
        boolean collided = false;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Proxy cells are skipped only when an exact scratch is passed.
                    if (exact != null && exact.isProxyCell(pos.asLong())) continue;
                    if (isOrdinaryTrackableSnow(level, pos, state)) continue;
                    VoxelShape localShape = state.getCollisionShape(level, pos, context);
                    if (localShape.isEmpty()
                            || !DrillBodyGeometry.intersects(prepared, x, y, z, x + 1.0, y + 1.0, z + 1.0)) {
                        continue;
                    }
                    if (++hullCells > MAX_BODY_HULL_CELLS) return CandidateSweepContacts.invalid();
                    shapeScan.begin(prepared, x, y, z, inspectedShapeBoxes, movementX, movementZ);
                    localShape.forAllBoxes(shapeScan.consumer);
                    inspectedShapeBoxes = shapeScan.inspected;
                    if (shapeScan.exhausted) {
                        return CandidateSweepContacts.invalid();
                    }
                    // Body contact anywhere marks a collision. Only blocks where the cutter
                    // produced an entering contact become excavation contacts, at most one per
                    // block.
                    if (!shapeScan.physicalHit) {
                        continue;
                    }
                    collided = true;
                    BlockingContact contact = shapeScan.excavationContact;
                    long packed = BlockPos.asLong(x, y, z);
                    if (contact != null) {
                        if (unique == null) unique = new HashSet<>();
                        if (unique.add(packed)) {
                            if (contacts == null) contacts = new ArrayList<>();
                            contacts.add(contact);
                            if (contacts.size() > MAX_BODY_BLOCK_CONTACTS) {
                                return CandidateSweepContacts.invalid();
                            }
                        }
                    }
                }
            }
        }
        return new CandidateSweepContacts(true, collided,
                contacts == null ? List.of() : List.copyOf(contacts));
    }

    // Maps the contact point back into the previous pose's frame and checks that it moves against the normal.
    private static boolean isEnteringSurfaceContact(DrillBodyGeometry.PreparedPose previous,
                                                    DrillBodyGeometry.PreparedPose current,
                                                    Vec3 currentPoint, Vec3 outwardNormal) {
        // Null inputs are not entering contacts.
        if (previous == null || current == null || currentPoint == null || outwardNormal == null) {
            return false;
        }
        double dx = currentPoint.x - current.x();
        double dz = currentPoint.z - current.z();
        double yaw = Math.toRadians(current.yaw());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double lateralX = Math.cos(yaw);
        double lateralZ = Math.sin(yaw);
        // Expresses the point in the current pose's frame: u along the forward axis, w along the
        // lateral axis, and y as height above the pose.
        double localU = dx * forwardX + dz * forwardZ;
        double localW = dx * lateralX + dz * lateralZ;
        double localY = currentPoint.y - current.y();

        double previousYaw = Math.toRadians(previous.yaw());
        double previousForwardX = -Math.sin(previousYaw);
        double previousForwardZ = Math.cos(previousYaw);
        double previousLateralX = Math.cos(previousYaw);
        double previousLateralZ = Math.sin(previousYaw);
        // The same local point placed in the previous pose gives where that body point was one
        // sample earlier; the difference is its motion.
        double previousX = previous.x() + previousForwardX * localU + previousLateralX * localW;
        double previousY = previous.y() + localY;
        double previousZ = previous.z() + previousForwardZ * localU + previousLateralZ * localW;
        double velocityX = currentPoint.x - previousX;
        double velocityY = currentPoint.y - previousY;
        double velocityZ = currentPoint.z - previousZ;
        double speedSquared = velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ;
        // A point that did not move cannot be entering.
        if (!Double.isFinite(speedSquared) || speedSquared <= 1.0e-16) {
            return false;
        }
        // Entering means moving against the outward normal by more than 1e-7.
        return velocityX * outwardNormal.x + velocityY * outwardNormal.y + velocityZ * outwardNormal.z
                < -1.0e-7;
    }

    private boolean isBodyPoseCollisionFree(ServerLevel level, DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to) {
        // Free only when the sweep is valid and shows neither a start overlap nor a hit along the
        // way.
        BodyTerrainSweep sweep = inspectBodyTerrainSweep(level, from, to);
        if (!sweep.valid()) return false;
        return !sweep.fromCollided() && !sweep.collided();
    }

    private boolean isBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.Pose pose) {
        // Stationary sweep: valid and not embedded.
        BodyTerrainSweep sweep = inspectBodyTerrainSweep(level, pose, pose);
        return sweep.valid() && !sweep.fromCollided();
    }

    private boolean isPreparedBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.PreparedPose prepared) {
        // Scans with no ignore height.
        return isPreparedBodyEndpointCollisionFree(level, prepared, Double.NEGATIVE_INFINITY);
    }

    private boolean isPreparedBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.PreparedPose prepared,
                                                        double ignoreCollisionAtOrBelowY) {
        return isPreparedBodyEndpointCollisionFree(level, prepared, ignoreCollisionAtOrBelowY, null);
    }

    private boolean isPreparedBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.PreparedPose prepared,
                                                        double ignoreCollisionAtOrBelowY,
                                                        @Nullable SurfaceNetBodySweepScratch exact) {
        // Stops at the first touching box. A hit, a cap overrun or an empty range all count as not
        // free.
        if (prepared == null) return false;
        int minX = Mth.floor(prepared.minX() + 1.0e-7);
        int maxX = Mth.floor(prepared.maxX() - 1.0e-7);
        int minY = Mth.floor(prepared.minY() + 1.0e-7);
        int maxY = Mth.floor(prepared.maxY() - 1.0e-7);
        int minZ = Mth.floor(prepared.minZ() + 1.0e-7);
        int maxZ = Mth.floor(prepared.maxZ() - 1.0e-7);
        if (!boundedBodyCandidateRange(minX, minY, minZ, maxX, maxY, maxZ)) return false;

        CollisionContext context = CollisionContext.of(this);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BodyShapeScanScratch shapeScan = BODY_SHAPE_SCAN.get();
        int inspectedShapeBoxes = 0;
        int hullCells = 0;
        for (int y = minY; y <= maxY; y++) {
            // Whole block layers at or below the ignore height cannot block this endpoint.
            if (y + 1.0 <= ignoreCollisionAtOrBelowY) continue;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (isOrdinaryTrackableSnow(level, pos, state)) continue;
                    if (exact != null && exact.isProxyCell(pos.asLong())) continue;
                    VoxelShape localShape = state.getCollisionShape(level, pos, context);
                    if (localShape.isEmpty()
                            || !DrillBodyGeometry.intersects(prepared, x, y, z, x + 1.0, y + 1.0, z + 1.0)) {
                        continue;
                    }
                    if (++hullCells > MAX_BODY_HULL_CELLS) return false;
                    // stopOnFirst is set, so the scan ends at the first box that touches the body
                    // above the ignore height.
                    shapeScan.begin(prepared, x, y, z, inspectedShapeBoxes, true, ignoreCollisionAtOrBelowY);
                    localShape.forAllBoxes(shapeScan.consumer);
                    inspectedShapeBoxes = shapeScan.inspected;
                    if (shapeScan.exhausted || shapeScan.hit) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean isBodySweepLoadedAndInsideBorder(ServerLevel level, DrillBodyGeometry.Pose from,
                                                            DrillBodyGeometry.Pose to) {
        // True only when the gate is CLEAR.
        return bodySweepGate(level, from, to) == BodySweepGate.CLEAR;
    }

    private static BodySweepGate bodySweepGate(ServerLevel level, DrillBodyGeometry.Pose from,
                                               DrillBodyGeometry.Pose to) {
        // Bounds of the whole sweep without padding, tested against the world border.
        DrillBodyGeometry.PreparedSweepBounds broadphase = BODY_SWEEP_BOUNDS.get();
        if (!DrillBodyGeometry.prepareSweepBoundsInto(broadphase, from, to, 0.0)) {
            return BodySweepGate.INVALID_SWEEP;
        }
        AABB physicalAabb = new AABB(broadphase.minX(), broadphase.minY(), broadphase.minZ(), broadphase.maxX(),
                broadphase.maxY(), broadphase.maxZ());
        if (!level.getWorldBorder().isWithinBounds(physicalAabb)) {
            return BodySweepGate.WORLD_BORDER;
        }
        // The chunk range pads one block below and three blocks above the body's block range.
        // Example: body x 30.2..45.8 gives blocks 30..45 and chunks 29 >> 4 = 1 to 48 >> 4 = 3;
        // the shift floors negative values, so block -1 maps to chunk -1.
        int firstBodyX = Mth.floor(broadphase.minX() + 1.0e-7);
        int lastBodyX = Mth.floor(broadphase.maxX() - 1.0e-7);
        int firstBodyZ = Mth.floor(broadphase.minZ() + 1.0e-7);
        int lastBodyZ = Mth.floor(broadphase.maxZ() - 1.0e-7);
        // Chunk range padded by a few blocks around the swept body.
        int minChunkX = firstBodyX - 1 >> 4;
        int maxChunkX = lastBodyX + 3 >> 4;
        int minChunkZ = firstBodyZ - 1 >> 4;
        int maxChunkZ = lastBodyZ + 3 >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // getChunkNow returns only chunks that are already loaded, so one unloaded chunk
                // in range stops the move.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return BodySweepGate.CHUNK_UNLOADED;
                }
            }
        }
        return BodySweepGate.CLEAR;
    }

    private static boolean isOrdinaryTrackableSnow(ServerLevel level, BlockPos pos, BlockState state) {
        // Plain snow layers that the SurfaceNet bridge classifies as ordinary are ignored by the
        // hull scans.
        return state.is(Blocks.SNOW) && ObjanimSurfaceNetCollisionBridge.classifySnowRamp(level, pos, state)
                == ObjanimSurfaceNetCollisionBridge.SnowRampClassification.ORDINARY_SNOW;
    }

    private boolean bodyTouchesPowderSnow(ServerLevel level, DrillBodyGeometry.Pose pose) {
        // A pose that cannot be prepared counts as touching powder snow.
        DrillBodyGeometry.PreparedPose prepared = BODY_BLOCK_POSE.get();
        return !DrillBodyGeometry.prepareInto(prepared, pose) || bodyTouchesPowderSnow(level, prepared);
    }

    // Checks the body lowered slightly; failures to prepare or bound the scan count as touching.
    private boolean bodyTouchesPowderSnow(ServerLevel level, DrillBodyGeometry.PreparedPose prepared) {
        DrillBodyGeometry.PreparedPose lowered = BODY_SUPPORT_POSE.get();
        // The body is probed 0.1 blocks lower, so powder snow directly beneath it counts.
        if (!DrillBodyGeometry.prepareTranslatedYInto(lowered, prepared, -0.1)) return true;
        if (lowered == null) return true;
        int minX = Mth.floor(lowered.minX() + 1.0e-7);
        int maxX = Mth.floor(lowered.maxX() - 1.0e-7);
        int minY = Mth.floor(lowered.minY() + 1.0e-7);
        int maxY = Mth.floor(lowered.maxY() - 1.0e-7);
        int minZ = Mth.floor(lowered.minZ() + 1.0e-7);
        int maxZ = Mth.floor(lowered.maxZ() - 1.0e-7);
        // An oversized range is treated as touching.
        if (!boundedBodyCandidateRange(minX, minY, minZ, maxX, maxY, maxZ)) return true;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    if (level.getBlockState(pos).is(Blocks.POWDER_SNOW)
                            && DrillBodyGeometry.intersects(lowered, x, y, z, x + 1.0, y + 1.0, z + 1.0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Rejects empty ranges and ranges with more than 2048 candidate blocks.
    private static boolean boundedBodyCandidateRange(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return false;
        }
        // Example: 12 × 4 × 40 = 1920 cells passes, while 16 × 5 × 30 = 2400 is refused. The long
        // product avoids int overflow.
        long candidates = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        return candidates > 0L && candidates <= 2048L;
    }

    private boolean isBodyEntityCollisionFree(ServerLevel level, DrillBodyGeometry.Pose pose, @Nullable Entity ignored) {
        // Stationary entity check; only CLEAR passes.
        return isBodyEntitySweepCollisionFree(level, pose, pose, ignored);
    }

    private boolean isBodyEntityEgressAllowed(ServerLevel level, DrillBodyGeometry.Pose pose) {
        // Egress tolerates crushable entities but not hard ones, and it does not crush.
        return classifyBodyEntitySweep(level, pose, pose, null, false) != BodyEntityBlock.HARD;
    }

    private boolean isBodyEntitySweepCollisionFree(ServerLevel level, DrillBodyGeometry.Pose from,
                                                   DrillBodyGeometry.Pose to, @Nullable Entity ignored) {
        // Strict check: only CLEAR passes, so crushable mobs also block.
        return classifyBodyEntitySweep(level, from, to, ignored, false) == BodyEntityBlock.CLEAR;
    }

    private BodyEntityBlock classifyBodyEntitySweep(
        ServerLevel serverLevel,
        DrillBodyGeometry.Pose from,
        DrillBodyGeometry.Pose to,
        @Nullable Entity ownPassenger,
        boolean performCrush
    ) {
        BodyEntitySweepScratch sweep = BODY_ENTITY_SWEEP.get();
        // A sweep that cannot be sampled is a hard block with its own blocker label.
        AABB aabb = sweep.begin(this, ownPassenger, from, to);
        if (aabb == null) {
            lastBodyEntityBlocker = "UNSAMPLED_SWEEP";
            sweep.clear();
            return BodyEntityBlock.HARD;
        }
        // Every entity the query returns is still tested by the scratch's consumer against the
        // exact broad box and the hull checkpoints.
        AABB entityQueryAabb = aabb.inflate(
            VEHICLE_LENGTH,
            VEHICLE_HEIGHT,
            VEHICLE_LENGTH
        );
        // The consumer aborts the iteration on a hard blocker or an exhausted budget.
        serverLevel.getEntities().get(EntityTypeTest.forClass(Entity.class), entityQueryAabb, sweep.consumer);
        BodyEntityBlock result = sweep.outcome();
        if (result == BodyEntityBlock.HARD) {
            lastBodyEntityBlocker = describeBodyEntityBlocker(sweep);
        }
        // Crushing happens only when the caller asks for it.
        if (result == BodyEntityBlock.CRUSHABLE && performCrush) {
            crushBlockingLivingEntities(serverLevel, sweep);
        }
        // Cleared on every path after the query, so the scratch keeps no entity references.
        sweep.clear();
        return result;
    }

    private static String describeBodyEntityBlocker(BodyEntitySweepScratch sweep) {
        Entity blocker = sweep.hardBlocker;
        if (blocker == null) {
            // No blocker entity means a budget or sampling failure.
            return sweep.exhausted ? "INSPECTION_BUDGET" : "UNKNOWN";
        }
        // A crushable entity that became hard because the crush list was full.
        if (sweep.crushableCount >= MAX_CRUSHABLE_BODY_ENTITIES) {
            return "CRUSHABLE_OVERFLOW";
        }
        return BuiltInRegistries.ENTITY_TYPE.getKey(blocker.getType()) + "#" + blocker.getId();
    }

    private static boolean isCrushableBodyEntity(Entity entity) {
        // Vehicles of either kind are not crushable.
        if (entity instanceof VehicleEntity || entity instanceof net.minecraft.world.entity.vehicle.VehicleEntity) {
            return false;
        }
        // Living non-players are crushable unless a player rides somewhere in their passenger
        // chain.
        if (entity instanceof LivingEntity livingEntity && !(livingEntity instanceof Player)) {
            for (Entity passenger : livingEntity.getIndirectPassengers()) {
                if (passenger instanceof Player) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void crushBlockingLivingEntities(ServerLevel serverLevel, BodyEntitySweepScratch sweep) {
        long gameTime = serverLevel.getGameTime();
        // At most one crush every 5 ticks per drill.
        if (this.lastCrushTick != Long.MIN_VALUE && gameTime - this.lastCrushTick < CRUSH_INTERVAL_TICKS) {
            return;
        }
        this.lastCrushTick = gameTime;
        ServerPlayer operator = null;
        // Damage is attributed to the riding player when there is one.
        for (Entity passenger : this.getPassengers()) {
            if (passenger instanceof ServerPlayer player && player.getVehicle() == this) {
                operator = player;
                break;
            }
        }
        DamageSource source =
            operator == null
                ? this.damageSources().generic()
                : this.damageSources().source(DamageTypes.GENERIC, this, operator);
        for (int index = 0; index < sweep.crushableCount; index++) {
            LivingEntity target = sweep.crushable[index];
            // Dead entries, and entries cleared to null, are skipped.
            if (target != null && target.isAlive()) {
                target.hurt(source, CRUSH_DAMAGE);
            }
        }
    }

    private static boolean intersectsBodyGeometry(AABB aabb, DrillBodyGeometry.PreparedPose preparedPose) {
        return aabb != null &&
            DrillBodyGeometry.intersects(
                preparedPose,
                aabb.minX,
                aabb.minY,
                aabb.minZ,
                aabb.maxX,
                aabb.maxY,
                aabb.maxZ
            );
    }

    private static DrillBodyGeometry.Pose bodyPose(Vec3 position, float yaw) {
        return new DrillBodyGeometry.Pose(position.x, position.y, position.z, yaw);
    }

    private static boolean isFinite(@Nullable Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static boolean nearlySamePose(DrillBodyGeometry.Pose first, DrillBodyGeometry.Pose second) {
        // Compares horizontal position and yaw only; height is ignored.
        return Math.abs(first.x() - second.x()) < 1.0e-6D &&
            Math.abs(first.z() - second.z()) < 1.0e-6D &&
            Math.abs(Mth.wrapDegrees(first.yaw() - second.yaw())) < 1.0e-4F;
    }

    private static boolean sameCommittedPose(DrillBodyGeometry.Pose first, DrillBodyGeometry.Pose second) {
        // Full pose equality within 1e-6 blocks and 1e-4 degrees.
        return Math.abs(first.x() - second.x()) < 1.0e-6D &&
            Math.abs(first.y() - second.y()) < 1.0e-6D &&
            Math.abs(first.z() - second.z()) < 1.0e-6D &&
            Math.abs(Mth.wrapDegrees(first.yaw() - second.yaw())) < 1.0e-4F;
    }

    private DrillVehiclePart[] createDrillParts() {
        // 7 × 2 + 2 = 16 parts: body parts first, then the fuel access parts. positionDrillParts
        // assigns positions in this same order.
        DrillVehiclePart[] result = new DrillVehiclePart[
            HIT_PART_LONGITUDINAL.length * HIT_PART_LATERAL.length + FUEL_ACCESS_LONGITUDINAL.length
        ];
        int index = 0;
        for (double ignoredLongitudinal : HIT_PART_LONGITUDINAL) {
            for (double ignoredLateral : HIT_PART_LATERAL) {
                result[index++] = new DrillVehiclePart(
                    this,
                    DrillVehiclePart.Role.BODY,
                    HIT_PART_WIDTH,
                    HIT_PART_HEIGHT
                );
            }
        }
        for (double ignoredLongitudinal : FUEL_ACCESS_LONGITUDINAL) {
            result[index++] = new DrillVehiclePart(
                this,
                DrillVehiclePart.Role.FUEL_ACCESS,
                FUEL_ACCESS_WIDTH,
                FUEL_ACCESS_HEIGHT
            );
        }
        return result;
    }

    /**
     * Exact SurfaceNet sweep state reused per thread. A prepare method resets it and records one
     * probe pose per sample. publishSnapshot then copies the triangles and probe densities for the
     * padded sweep envelope, builds a triangle bin index, and builds a sorted whitelist of proxy
     * cells; exactReady is true only when all of these steps succeeded.
     */
    private static final class SurfaceNetBodySweepScratch {
        /**
         * 17 slots hold 16 samples plus the start pose.
         */
        private final DrillBodyGeometry.PreparedPose[] prepared = new DrillBodyGeometry.PreparedPose[17];
        private final DrillBodyGeometry.PreparedSweepBounds continuousBounds =
            DrillBodyGeometry.newReusablePreparedSweepBounds();
        private final DrillBodyGeometry.PreparedSweepBounds intervalBounds =
            DrillBodyGeometry.newReusablePreparedSweepBounds();
        /**
         * Three coordinates for each of the 102 probes.
         */
        private final double[] probeXYZ = new double[306];
        private final float[] probeDensity = new float[MAX_SURFACENET_COLLISION_PROBES];
        /**
         * 16384 triangles × 12 doubles; sourceCells and triangleWitnesses hold one entry per
         * triangle.
         */
        private final double[] triangleData = new double[196608];
        private final long[] sourceCells = new long[16384];
        private final long[] triangleWitnesses = new long[16384];
        private final DrillBodyGeometry.SurfaceTriangleSweepScratch triangleSweep =
            DrillBodyGeometry.newReusableSurfaceTriangleSweepScratch();
        private final DrillBodyGeometry.SurfaceTriangleScratch staticTriangle =
            DrillBodyGeometry.newReusableSurfaceTriangleScratch();
        /**
         * Counting-sort index: per-bin counts, prefix offsets with one extra slot for the end,
         * write cursors, and the flat list of triangle references.
         */
        private final int[] binCounts = new int[MAX_SURFACENET_SPATIAL_BINS];
        private final int[] binOffsets = new int[4097];
        private final int[] binCursors = new int[MAX_SURFACENET_SPATIAL_BINS];
        private final int[] binTriangleRefs = new int[MAX_SURFACENET_BIN_REFERENCES];
        /**
         * Query stamps mark triangles already collected in the current collectCandidates call.
         */
        private final int[] triangleStamps = new int[16384];
        private final int[] candidateTriangles = new int[16384];
        /**
         * Sorted packed positions of proxy cells, searched with a binary search.
         */
        private final long[] proxyCells = new long[MAX_SURFACENET_PROXY_CELLS];
        private ObjanimSurfaceNetDrillCollisionBridge.Snapshot snapshot =
            ObjanimSurfaceNetDrillCollisionBridge.Snapshot.invalid();
        private int poseCount;
        private int probesPerPose;
        private int binMinX;
        private int binMinY;
        private int binMinZ;
        private int binSizeX;
        private int binSizeY;
        private int binSizeZ;
        private int binVolume;
        private int queryStamp;
        private int candidateCount;
        private int proxyCount;
        private int axisTests;
        private int spatialReferences;
        private double requestMinX;
        private double requestMinY;
        private double requestMinZ;
        private double requestMaxX;
        private double requestMaxY;
        private double requestMaxZ;
        private boolean exactV6;
        private boolean exactReady;
        private SurfaceSnapshotDiagnostic diagnostic = SurfaceSnapshotDiagnostic.RESET;

        private SurfaceNetBodySweepScratch() {
            for (int index = 0; index < this.prepared.length; index++) {
                this.prepared[index] = DrillBodyGeometry.newReusablePreparedPose();
            }
        }

        private boolean prepare(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to
        ) {
            // An exactly stationary request is prepared as a single pose.
            int sampleCount = DrillBodyGeometry.sweepSampleCount(from, to);
            if (sampleCount < 0) {
                this.reset();
                this.diagnostic = SurfaceSnapshotDiagnostic.INVALID_SAMPLE_COUNT;
                return false;
            }
            boolean exactlyStationary = sameCommittedPose(from, to);
            return prepareLinearSamples(serverLevel, from, to, exactlyStationary ? 0 : sampleCount);
        }

        private boolean prepareDepenetration(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            int sampleCount
        ) {
            // Depenetration is limited to 16 samples, which is 17 poses, the capacity of prepared.
            if (sampleCount < 1 || sampleCount > 16) {
                this.reset();
                this.diagnostic = SurfaceSnapshotDiagnostic.INVALID_SAMPLE_COUNT;
                return false;
            }
            return prepareLinearSamples(serverLevel, from, to, sampleCount);
        }

        private boolean prepareLinearSamples(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            int sampleCount
        ) {
            this.reset();
            if (!DrillBodyGeometry.prepareContinuousSweepBoundsInto(this.continuousBounds, from, to)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.CONTINUOUS_BOUNDS;
                return false;
            }
            // Samples 0..sampleCount inclusive, evenly spaced; a sampleCount of 0 gives just the
            // start pose.
            for (int index = 0; index <= sampleCount; index++) {
                DrillBodyGeometry.Pose pose = sampleCount == 0
                    ? from
                    : interpolatePose(from, to, index / (double) Math.max(1, sampleCount));
                if (!this.appendProbePose(pose)) {
                    this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                    return false;
                }
            }
            // Returns publishSnapshot's result, which can be true even when the exact tier is not
            // ready.
            return this.publishSnapshot(serverLevel);
        }

        private boolean prepareTransaction(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            Vec3 worldMovement,
            float targetYaw
        ) {
            // The envelope is the continuous bounds of the whole move, from start to destination.
            this.reset();
            DrillBodyGeometry.Pose destination = new DrillBodyGeometry.Pose(
                from.x() + worldMovement.x,
                from.y() + worldMovement.y,
                from.z() + worldMovement.z,
                targetYaw
            );
            if (!DrillBodyGeometry.prepareContinuousSweepBoundsInto(this.continuousBounds, from, destination)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.CONTINUOUS_BOUNDS;
                return false;
            }
            // Probe the start, the turn, the vertical step, then the larger horizontal axis before the smaller one.
            DrillBodyGeometry.Pose cursor = from;
            if (!this.appendProbePose(cursor)) {
                return false;
            }
            cursor = new DrillBodyGeometry.Pose(cursor.x(), cursor.y(), cursor.z(), targetYaw);
            if (!this.appendProbePose(cursor)) {
                return false;
            }
            cursor = new DrillBodyGeometry.Pose(cursor.x(), cursor.y() + worldMovement.y, cursor.z(), targetYaw);
            if (!this.appendProbePose(cursor)) {
                return false;
            }
            if (Math.abs(worldMovement.x) < Math.abs(worldMovement.z)) {
                cursor = new DrillBodyGeometry.Pose(
                    cursor.x(),
                    cursor.y(),
                    cursor.z() + worldMovement.z,
                    targetYaw
                );
                if (!this.appendProbePose(cursor)) {
                    return false;
                }
                cursor = new DrillBodyGeometry.Pose(cursor.x() + worldMovement.x, cursor.y(), cursor.z(), targetYaw);
            } else {
                cursor = new DrillBodyGeometry.Pose(cursor.x() + worldMovement.x, cursor.y(), cursor.z(), targetYaw);
                if (!this.appendProbePose(cursor)) {
                    return false;
                }
                cursor = new DrillBodyGeometry.Pose(cursor.x(), cursor.y(), cursor.z() + worldMovement.z, targetYaw);
            }
            // The final probe pose must land on the destination; floating-point drift beyond 1e-6
            // fails the preparation.
            if (!this.appendProbePose(cursor) || !sameCommittedPose(cursor, destination)) {
                return false;
            }
            return this.publishSnapshot(serverLevel);
        }

        private boolean containsContinuousRoute(
            DrillBodyGeometry.Pose from,
            Vec3 worldMovement,
            float routeYaw
        ) {
            // True when the bounds of the given route stay inside the envelope the snapshot was
            // requested for, within 1e-7.
            DrillBodyGeometry.Pose destination = new DrillBodyGeometry.Pose(
                from.x() + worldMovement.x,
                from.y() + worldMovement.y,
                from.z() + worldMovement.z,
                routeYaw
            );
            if (!DrillBodyGeometry.prepareContinuousSweepBoundsInto(this.intervalBounds, from, destination)) {
                return false;
            }
            double tolerance = 1.0e-7D;
            return this.intervalBounds.minX() >= this.requestMinX - tolerance
                && this.intervalBounds.minY() >= this.requestMinY - tolerance
                && this.intervalBounds.minZ() >= this.requestMinZ - tolerance
                && this.intervalBounds.maxX() <= this.requestMaxX + tolerance
                && this.intervalBounds.maxY() <= this.requestMaxY + tolerance
                && this.intervalBounds.maxZ() <= this.requestMaxZ + tolerance;
        }

        private boolean prepareEgressRoute(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            Vec3 horizontalMovement,
            float targetYaw
        ) {
            this.reset();
            // Egress must be purely horizontal, with no change of yaw.
            if (Math.abs(horizontalMovement.y) > 1.0e-7D
                || Math.abs(Mth.wrapDegrees(targetYaw - from.yaw())) > 1.0e-4F) {
                return false;
            }
            DrillBodyGeometry.Pose destination = new DrillBodyGeometry.Pose(
                from.x() + horizontalMovement.x,
                from.y(),
                from.z() + horizontalMovement.z,
                targetYaw
            );
            if (!DrillBodyGeometry.prepareContinuousSweepBoundsInto(this.continuousBounds, from, destination)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.CONTINUOUS_BOUNDS;
                return false;
            }
            if (!this.appendProbePose(from)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.CONTINUOUS_BOUNDS;
                return false;
            }
            DrillBodyGeometry.Pose cursor = from;
            // The legs follow the same larger-axis-first rule as prepareTransaction, each sampled
            // in steps of 0.01.
            if (Math.abs(horizontalMovement.x) < Math.abs(horizontalMovement.z)) {
                DrillBodyGeometry.Pose next = new DrillBodyGeometry.Pose(
                    cursor.x(),
                    cursor.y(),
                    cursor.z() + horizontalMovement.z,
                    targetYaw
                );
                if (!this.appendEgressLeg(cursor, next)) {
                    return false;
                }
                cursor = next;
                next = new DrillBodyGeometry.Pose(cursor.x() + horizontalMovement.x, cursor.y(), cursor.z(), targetYaw);
                if (!this.appendEgressLeg(cursor, next)) {
                    return false;
                }
                cursor = next;
            } else {
                DrillBodyGeometry.Pose next = new DrillBodyGeometry.Pose(
                    cursor.x() + horizontalMovement.x,
                    cursor.y(),
                    cursor.z(),
                    targetYaw
                );
                if (!this.appendEgressLeg(cursor, next)) {
                    return false;
                }
                cursor = next;
                next = new DrillBodyGeometry.Pose(cursor.x(), cursor.y(), cursor.z() + horizontalMovement.z, targetYaw);
                if (!this.appendEgressLeg(cursor, next)) {
                    return false;
                }
                cursor = next;
            }
            // The route must reach the destination before the snapshot is published.
            return sameCommittedPose(cursor, destination)
                && this.publishSnapshot(serverLevel);
        }

        private boolean appendEgressLeg(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to) {
            double distance = Math.sqrt(
                (to.x() - from.x()) * (to.x() - from.x())
                    + (to.y() - from.y()) * (to.y() - from.y())
                    + (to.z() - from.z()) * (to.z() - from.z())
            );
            if (!Double.isFinite(distance)) {
                return false;
            }
            // A zero-length leg adds nothing.
            if (distance <= 1.0e-7D) {
                return true;
            }
            double step = 0.01D;
            // Example: a 0.05 leg adds 5 poses; the total, including the start pose, must fit in
            // 17 slots.
            int sampleCount = Math.max(1, (int) Math.ceil(distance / step));
            if (this.poseCount + sampleCount > this.prepared.length) {
                return false;
            }
            for (int index = 1; index <= sampleCount; index++) {
                DrillBodyGeometry.Pose pose = interpolatePose(from, to, index / (double)sampleCount);
                if (!this.appendProbePose(pose)) {
                    return false;
                }
            }
            return true;
        }

        private void reset() {
            // Clears the counters, the envelope and readiness, and drops the snapshot. The arrays
            // keep their contents and are overwritten by the next preparation.
            this.poseCount = 0;
            this.probesPerPose = 0;
            this.candidateCount = 0;
            this.proxyCount = 0;
            this.axisTests = 0;
            this.spatialReferences = 0;
            this.binVolume = 0;
            this.requestMinX = Double.NaN;
            this.requestMinY = Double.NaN;
            this.requestMinZ = Double.NaN;
            this.requestMaxX = Double.NaN;
            this.requestMaxY = Double.NaN;
            this.requestMaxZ = Double.NaN;
            this.exactV6 = false;
            this.exactReady = false;
            this.diagnostic = SurfaceSnapshotDiagnostic.RESET;
            this.snapshot = ObjanimSurfaceNetDrillCollisionBridge.Snapshot.invalid();
        }

        private boolean appendProbePose(DrillBodyGeometry.Pose pose) {
            // Each pose fills the next slot and writes its interior probes directly after those of
            // the previous pose.
            if (this.poseCount >= this.prepared.length) {
                this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                return false;
            }
            DrillBodyGeometry.PreparedPose target = this.prepared[this.poseCount];
            if (!DrillBodyGeometry.prepareInto(target, pose)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                return false;
            }
            int probeOffset = this.poseCount * Math.max(1, this.probesPerPose);
            int writtenProbes = DrillBodyGeometry.writeComponentInteriorWorldPoints(
                target,
                this.probeXYZ,
                probeOffset * 3
            );
            // Every pose must contribute the same non-zero number of probes.
            if (writtenProbes <= 0
                || probeOffset + writtenProbes > this.probeDensity.length
                || this.probesPerPose != 0 && this.probesPerPose != writtenProbes
            ) {
                this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                return false;
            }
            // The first pose fixes probesPerPose, and later poses must match it.
            this.probesPerPose = writtenProbes;
            this.poseCount++;
            return true;
        }

        private boolean publishSnapshot(ServerLevel serverLevel) {
            // Returns false only when no probe pose was recorded. Other failures return true with
            // exactReady false, which leaves callers with the ordinary scan.
            int totalProbeCount = this.poseCount * this.probesPerPose;
            if (this.poseCount <= 0 || totalProbeCount != this.poseCount * this.probesPerPose) {
                this.diagnostic = SurfaceSnapshotDiagnostic.INVALID_PROBE_COUNT;
                return false;
            }
            // Without the API the exact tier is unavailable, but preparation still succeeds.
            if (!ObjanimSurfaceNetDrillCollisionBridge.isAvailable()) {
                this.diagnostic = SurfaceSnapshotDiagnostic.API_UNAVAILABLE;
                return true;
            }
            // The requested envelope is the continuous bounds padded by 1e-7;
            // beginSurfaceNetMoveProxySuppression and containsContinuousRoute both use it.
            this.requestMinX = this.continuousBounds.minX() - 1.0e-7D;
            this.requestMinY = this.continuousBounds.minY() - 1.0e-7D;
            this.requestMinZ = this.continuousBounds.minZ() - 1.0e-7D;
            this.requestMaxX = this.continuousBounds.maxX() + 1.0e-7D;
            this.requestMaxY = this.continuousBounds.maxY() + 1.0e-7D;
            this.requestMaxZ = this.continuousBounds.maxZ() + 1.0e-7D;
            // API version 6 or later also fills triangle witnesses.
            this.exactV6 = ObjanimSurfaceNetDrillCollisionBridge.detectedMachineApiVersion() >= 6;
            this.snapshot = this.exactV6
                ? ObjanimSurfaceNetDrillCollisionBridge.copyCollisionSnapshotV6(
                    serverLevel,
                    this.requestMinX,
                    this.requestMinY,
                    this.requestMinZ,
                    this.requestMaxX,
                    this.requestMaxY,
                    this.requestMaxZ,
                    this.probeXYZ,
                    totalProbeCount,
                    this.probeDensity,
                    this.triangleData,
                    this.sourceCells,
                    this.triangleWitnesses
                )
                : ObjanimSurfaceNetDrillCollisionBridge.copyCollisionSnapshot(
                    serverLevel,
                    this.requestMinX,
                    this.requestMinY,
                    this.requestMinZ,
                    this.requestMaxX,
                    this.requestMaxY,
                    this.requestMaxZ,
                    this.probeXYZ,
                    totalProbeCount,
                    this.probeDensity,
                    this.triangleData,
                    this.sourceCells
                );
            if (!this.snapshot.ready()) {
                // Status codes reported by the bridge map onto diagnostics; any other code is
                // SNAPSHOT_INVALID.
                this.diagnostic = switch (this.snapshot.status()) {
                    case 2 -> SurfaceSnapshotDiagnostic.SNAPSHOT_DEFERRED_UNLOADED;
                    case 3 -> SurfaceSnapshotDiagnostic.SNAPSHOT_OVERFLOW;
                    case 4 -> SurfaceSnapshotDiagnostic.SNAPSHOT_STALE;
                    default -> SurfaceSnapshotDiagnostic.SNAPSHOT_INVALID;
                };
                return true;
            }
            // The probe count, the triangle count range, the spatial index and the proxy whitelist
            // must all pass before exactReady is set.
            if (this.snapshot.probeCount() != totalProbeCount) {
                this.diagnostic = SurfaceSnapshotDiagnostic.PROBE_MISMATCH;
                return true;
            }
            if (this.snapshot.triangleCount() < 0 || this.snapshot.triangleCount() > 16384) {
                this.diagnostic = SurfaceSnapshotDiagnostic.TRIANGLE_RANGE;
                return true;
            }
            if (!this.prepareSpatialIndex()) {
                return true;
            }
            if (this.prepareProxyWhitelist(serverLevel)) {
                this.exactReady = true;
                this.diagnostic = SurfaceSnapshotDiagnostic.READY;
            }
            return true;
        }
        /**
         * 12 doubles per triangle; the grid has at most 32 cells per axis and 4096 in total;
         * 131072 bin references.
         */
        private static final int ENTRY_FLOATS = 12;
        private static final int BIN_GRID_MAX_DIMENSION = 32;
        private static final int BIN_GRID_MAX_CELLS = 4096;
        private static final int BIN_REFERENCE_CAPACITY = 131072;

        /** Buckets the snapshot triangles into a block grid spanning the continuous sweep bounds. */
        private boolean prepareSpatialIndex() {
            final double epsilon = 0.0000001D;
            binMinX = Mth.floor(continuousBounds.minX() - epsilon);
            binMinY = Mth.floor(continuousBounds.minY() - epsilon);
            binMinZ = Mth.floor(continuousBounds.minZ() - epsilon);
            final int worldMaxX = Mth.floor(continuousBounds.maxX()
                    + epsilon);
            final int worldMaxY = Mth.floor(continuousBounds.maxY()
                    + epsilon);
            final int worldMaxZ = Mth.floor(continuousBounds.maxZ()
                    + epsilon);
            // Example: bounds x 100.2..115.8 give bins 100..115, a size of 16. A size above 32 on
            // any axis, or above 4096 in total, fails.
            binSizeX = worldMaxX - binMinX + 1;
            binSizeY = worldMaxY - binMinY + 1;
            binSizeZ = worldMaxZ - binMinZ + 1;
            final long volume = (long) binSizeX * binSizeY * binSizeZ;
            if (binSizeX <= 0
                    || binSizeX > BIN_GRID_MAX_DIMENSION
                    || binSizeY <= 0
                    || binSizeY > BIN_GRID_MAX_DIMENSION
                    || binSizeZ <= 0
                    || binSizeZ > BIN_GRID_MAX_DIMENSION
                    || volume <= 0L
                    || volume > BIN_GRID_MAX_CELLS) {
                diagnostic = SurfaceSnapshotDiagnostic.SPATIAL_DIMENSIONS;
                return false;
            }
            binVolume = (int) volume;
            // Only the used part of binCounts is zeroed.
            Arrays.fill(binCounts, 0, binVolume, 0);

            int references = 0;
            // First pass: counts bin references over each triangle's clamped block range.
            for (int triangle = 0;
                    triangle < snapshot.triangleCount();
                    triangle++) {
                final int base = triangle * ENTRY_FLOATS;
                final int minX = clampBinX(Mth.floor(Math.min(
                        triangleData[base],
                        Math.min(
                                triangleData[base + 3],
                                triangleData[base + 6])) - epsilon));
                final int minY = clampBinY(Mth.floor(Math.min(
                        triangleData[base + 1],
                        Math.min(
                                triangleData[base + 4],
                                triangleData[base + 7])) - epsilon));
                final int minZ = clampBinZ(Mth.floor(Math.min(
                        triangleData[base + 2],
                        Math.min(
                                triangleData[base + 5],
                                triangleData[base + 8])) - epsilon));
                final int maxX = clampBinX(Mth.floor(Math.max(
                        triangleData[base],
                        Math.max(
                                triangleData[base + 3],
                                triangleData[base + 6])) + epsilon));
                final int maxY = clampBinY(Mth.floor(Math.max(
                        triangleData[base + 1],
                        Math.max(
                                triangleData[base + 4],
                                triangleData[base + 7])) + epsilon));
                final int maxZ = clampBinZ(Mth.floor(Math.max(
                        triangleData[base + 2],
                        Math.max(
                                triangleData[base + 5],
                                triangleData[base + 8])) + epsilon));
                // An inverted range fails the index.
                if (minX > maxX || minY > maxY || minZ > maxZ) {
                    diagnostic =
                            SurfaceSnapshotDiagnostic.SPATIAL_TRIANGLE_BOUNDS;
                    return false;
                }
                for (int y = minY; y <= maxY; y++) {
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            final int bin = binIndex(x, y, z);
                            references++;
                            if (references > BIN_REFERENCE_CAPACITY
                                    || binCounts[bin] == Integer.MAX_VALUE) {
                                diagnostic =
                                        SurfaceSnapshotDiagnostic.SPATIAL_REFERENCE_CAP;
                                return false;
                            }
                            binCounts[bin]++;
                        }
                    }
                }
            }
            spatialReferences = references;
            // Prefix sums turn the counts into start offsets, and each cursor starts at its bin's
            // offset.
            binOffsets[0] = 0;
            for (int bin = 0; bin < binVolume; bin++) {
                binOffsets[bin + 1] = binOffsets[bin] + binCounts[bin];
                binCursors[bin] = binOffsets[bin];
            }
            // Second pass: repeats the same ranges and writes the triangle indices into their
            // bins.
            for (int triangle = 0;
                    triangle < snapshot.triangleCount();
                    triangle++) {
                final int base = triangle * ENTRY_FLOATS;
                final int minX = clampBinX(Mth.floor(Math.min(
                        triangleData[base],
                        Math.min(
                                triangleData[base + 3],
                                triangleData[base + 6])) - epsilon));
                final int minY = clampBinY(Mth.floor(Math.min(
                        triangleData[base + 1],
                        Math.min(
                                triangleData[base + 4],
                                triangleData[base + 7])) - epsilon));
                final int minZ = clampBinZ(Mth.floor(Math.min(
                        triangleData[base + 2],
                        Math.min(
                                triangleData[base + 5],
                                triangleData[base + 8])) - epsilon));
                final int maxX = clampBinX(Mth.floor(Math.max(
                        triangleData[base],
                        Math.max(
                                triangleData[base + 3],
                                triangleData[base + 6])) + epsilon));
                final int maxY = clampBinY(Mth.floor(Math.max(
                        triangleData[base + 1],
                        Math.max(
                                triangleData[base + 4],
                                triangleData[base + 7])) + epsilon));
                final int maxZ = clampBinZ(Mth.floor(Math.max(
                        triangleData[base + 2],
                        Math.max(
                                triangleData[base + 5],
                                triangleData[base + 8])) + epsilon));
                for (int y = minY; y <= maxY; y++) {
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            final int bin = binIndex(x, y, z);
                            binTriangleRefs[binCursors[bin]++] = triangle;
                        }
                    }
                }
            }
            return true;
        }

        private boolean prepareProxyWhitelist(ServerLevel level) {
            // Scans every block of the bin grid; a single UNKNOWN classification fails the whole
            // whitelist.
            proxyCount = 0;
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = binMinY; y < binMinY + binSizeY; y++) {
                for (int x = binMinX; x < binMinX + binSizeX; x++) {
                    for (int z = binMinZ; z < binMinZ + binSizeZ; z++) {
                        pos.set(x, y, z);
                        final BlockState state = level.getBlockState(pos);
                        final ObjanimSurfaceNetDrillCollisionBridge
                                .ProxyClassification proxy =
                                ObjanimSurfaceNetDrillCollisionBridge
                                        .classifyCollisionProxy(
                                                level, pos, state);
                        if (proxy == ObjanimSurfaceNetDrillCollisionBridge
                                .ProxyClassification.UNKNOWN) {
                            diagnostic =
                                    SurfaceSnapshotDiagnostic.PROXY_UNKNOWN;
                            return false;
                        }
                        if (proxy == ObjanimSurfaceNetDrillCollisionBridge
                                .ProxyClassification.SURFACENET_PROXY) {
                            if (proxyCount >= proxyCells.length) {
                                diagnostic =
                                        SurfaceSnapshotDiagnostic.PROXY_CAP;
                                return false;
                            }
                            proxyCells[proxyCount++] = pos.asLong();
                        }
                    }
                }
            }
            // Sorted so that isProxyCell can use a binary search.
            Arrays.sort(proxyCells, 0, proxyCount);
            return true;
        }

        private boolean isProxyCell(long packed) {
            return Arrays.binarySearch(
                    proxyCells, 0, proxyCount, packed) >= 0;
        }

        private boolean collectCandidates(
                DrillBodyGeometry.Pose from,
                DrillBodyGeometry.Pose to) {
            // Collects, once each, every triangle whose bins overlap the given sweep's bounds,
            // clamped to the grid.
            candidateCount = 0;
            if (!DrillBodyGeometry.prepareContinuousSweepBoundsInto(
                    intervalBounds, from, to)) {
                return false;
            }
            final double epsilon = 0.0000001D;
            final int minX = clampBinX(Mth.floor(
                    intervalBounds.minX() - epsilon));
            final int minY = clampBinY(Mth.floor(
                    intervalBounds.minY() - epsilon));
            final int minZ = clampBinZ(Mth.floor(
                    intervalBounds.minZ() - epsilon));
            final int maxX = clampBinX(Mth.floor(
                    intervalBounds.maxX() + epsilon));
            final int maxY = clampBinY(Mth.floor(
                    intervalBounds.maxY() + epsilon));
            final int maxZ = clampBinZ(Mth.floor(
                    intervalBounds.maxZ() + epsilon));
            // Stamps deduplicate triangles shared by several bins; reset them on wrap-around.
            queryStamp++;
            // When the int stamp wraps to 0, all stamps are cleared, so old stamps cannot match.
            if (queryStamp == 0) {
                Arrays.fill(triangleStamps, 0);
                queryStamp = 1;
            }
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        final int bin = binIndex(x, y, z);
                        for (int offset = binOffsets[bin];
                                offset < binOffsets[bin + 1];
                                offset++) {
                            final int triangle = binTriangleRefs[offset];
                            if (triangleStamps[triangle] == queryStamp) {
                                continue;
                            }
                            triangleStamps[triangle] = queryStamp;
                            // More distinct candidates than the array can hold fail the query.
                            if (candidateCount
                                    >= candidateTriangles.length) {
                                return false;
                            }
                            candidateTriangles[candidateCount++] = triangle;
                        }
                    }
                }
            }
            return true;
        }

        private int clampBinX(int worldX) {
            // Clamps a world block coordinate into the grid.
            return Mth.clamp(worldX - binMinX, 0, binSizeX - 1);
        }

        private int clampBinY(int worldY) {
            return Mth.clamp(worldY - binMinY, 0, binSizeY - 1);
        }

        private int clampBinZ(int worldZ) {
            return Mth.clamp(worldZ - binMinZ, 0, binSizeZ - 1);
        }

        private int binIndex(int x, int y, int z) {
            // Bins are ordered by y, then x, then z; binOffsets[bin + 1] marks where a bin ends.
            return (y * binSizeX + x) * binSizeZ + z;
        }

    }

    /** Places the hit parts along both sides of the hull and the fuel access parts on one side. */
    private void positionDrillParts() {
        // Guards against calls made before the field is assigned.
        if (drillParts == null) {
            return;
        }
        int index = 0;
        final double yaw = Math.toRadians(getYRot());
        final double sin = Math.sin(yaw);
        final double cos = Math.cos(yaw);
        // Forward is (-sin yaw, 0, cos yaw) and lateral is (cos yaw, 0, sin yaw). Example: at yaw
        // 0, a part at longitudinal 2.2 and lateral 1.15 sits at x + 1.15, z + 2.2.
        final double forwardX = -sin;
        final double forwardZ = cos;
        final double lateralX = cos;
        final double lateralZ = sin;
        final double baseX = getX();
        final double baseY = getY();
        final double baseZ = getZ();
        for (double longitudinal : HIT_PART_LONGITUDINAL) {
            for (double lateral : HIT_PART_LATERAL) {
                drillParts[index++].setPos(
                        baseX + forwardX * longitudinal + lateralX * lateral,
                        baseY + HIT_PART_MIN_Y,
                        baseZ + forwardZ * longitudinal + lateralZ * lateral);
            }
        }
        for (double longitudinal : FUEL_ACCESS_LONGITUDINAL) {
            drillParts[index++].setPos(
                    baseX + forwardX * longitudinal + lateralX * FUEL_ACCESS_LATERAL,
                    baseY + FUEL_ACCESS_MIN_Y,
                    baseZ + forwardZ * longitudinal + lateralZ * FUEL_ACCESS_LATERAL);
        }
    }

    @Override
    public void setId(int id) {
        // Parts are renumbered whenever the vehicle's id changes; drillParts may be null if setId
        // runs before the field initializer.
        super.setId(id);
        if (drillParts == null) {
            return;
        }
        // Parts take the ids directly after the vehicle's own.
        for (int index = 0; index < drillParts.length; index++) {
            drillParts[index].setId(id + index + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        // Turns on part-based hit handling.
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns the live array, not a copy.
        return drillParts;
    }

    private static final class BodyEntitySweepScratch {
        private static final int MAX_CHECKPOINTS = 17;
        private static final int MAX_CRUSHABLE = 16;
        private static final int MAX_ENTITIES = 96;
        private static final int MAX_PARTS = 256;
        /**
         * 17 × (96 + 256) = 5984 hull tests.
         */
        private static final int MAX_HULL_TESTS =
                MAX_CHECKPOINTS * (MAX_ENTITIES + MAX_PARTS);

        private final DrillBodyGeometry.PreparedPose[] prepared =
                new DrillBodyGeometry.PreparedPose[MAX_CHECKPOINTS];
        private final DrillBodyGeometry.PreparedPose otherPrepared =
                DrillBodyGeometry.newReusablePreparedPose();
        private final AbortableIterationConsumer<Entity> consumer =
                this::accept;
        private final LivingEntity[] crushable =
                new LivingEntity[MAX_CRUSHABLE];

        @Nullable
        private DrillVehicleEntity owner;
        @Nullable
        private Entity ignored;
        @Nullable
        private AABB broadAabb;
        @Nullable
        private Entity hardBlocker;
        private int preparedCount;
        private int entityInspections;
        private int partInspections;
        private int hullTests;
        private int crushableCount;
        private boolean hardBlocked;
        private boolean exhausted;

        private BodyEntitySweepScratch() {
            for (int i = 0; i < prepared.length; i++) {
                prepared[i] = DrillBodyGeometry.newReusablePreparedPose();
            }
        }

        @Nullable
        private AABB begin(
                DrillVehicleEntity drill,
                @Nullable Entity ignoredEntity,
                DrillBodyGeometry.Pose from,
                DrillBodyGeometry.Pose to) {
            // Reset first, so state from a previous sweep does not leak into this one.
            clear();
            final int sampleCount =
                    DrillBodyGeometry.sweepSampleCount(from, to);
            if (sampleCount < 0) {
                exhausted = true;
                return null;
            }
            // A stationary request uses one checkpoint at the start pose; a moving one uses
            // sampleCount + 1 sweep samples.
            final boolean realFixedPoseRequest =
                    sameCommittedPose(from, to);
            final int lastSample =
                    realFixedPoseRequest ? 0 : sampleCount;
            owner = drill;
            ignored = ignoredEntity;
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (int i = 0; i <= lastSample; i++) {
                final DrillBodyGeometry.PreparedPose checkpoint =
                        prepared[preparedCount];
                final boolean valid =
                        realFixedPoseRequest
                                ? DrillBodyGeometry.prepareInto(
                                        checkpoint, from)
                                : DrillBodyGeometry.prepareSweepSampleInto(
                                        checkpoint, from, to, i, sampleCount);
                if (!valid) {
                    exhausted = true;
                    return null;
                }
                preparedCount++;
                minX = Math.min(minX, checkpoint.minX());
                minY = Math.min(minY, checkpoint.minY());
                minZ = Math.min(minZ, checkpoint.minZ());
                maxX = Math.max(maxX, checkpoint.maxX());
                maxY = Math.max(maxY, checkpoint.maxY());
                maxZ = Math.max(maxZ, checkpoint.maxZ());
            }
            // The broad box is the union of the bounds of all checkpoints.
            broadAabb = new AABB(
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ);
            return broadAabb;
        }

        private AbortableIterationConsumer.Continuation accept(Entity entity) {
            final DrillVehicleEntity drill = owner;
            // More than 96 entities exhausts the budget and aborts the iteration.
            if (drill == null || ++entityInspections > MAX_ENTITIES) {
                exhausted = true;
                return AbortableIterationConsumer.Continuation.ABORT;
            }
            // Only pickable, collidable, vehicle, multipart or sculpt-debris entities are tested.
            final boolean candidate =
                    entity.isPickable()
                            || entity.canBeCollidedWith()
                            || entity instanceof VehicleEntity
                            || entity.isMultipartEntity()
                            || ObjanimSculptDebrisCollisionBridge
                                    .isSculptDebris(entity);
            // The ignored entity, this drill, its own passengers and spectators are skipped.
            if (entity == ignored
                    || entity.is(drill)
                    || entity.getVehicle() == drill
                    || entity.isSpectator()
                    || !candidate) {
                return AbortableIterationConsumer.Continuation.CONTINUE;
            }

            boolean hit;
            // Another drill is tested hull against hull at each checkpoint; any other entity is
            // tested by its bounding box.
            if (entity instanceof DrillVehicleEntity otherDrill) {
                if (!DrillBodyGeometry.prepareInto(
                        otherPrepared,
                        otherDrill.getX(),
                        otherDrill.getY(),
                        otherDrill.getZ(),
                        otherDrill.getYRot())) {
                    exhausted = true;
                    return AbortableIterationConsumer.Continuation.ABORT;
                }
                hit = intersectsDrill(otherPrepared);
            } else {
                hit = intersectsBox(entity.getBoundingBox());
            }
            if (exhausted) {
                return AbortableIterationConsumer.Continuation.ABORT;
            }
            // If the main body missed, each part of a multipart entity is tested, except parts
            // that belong to this drill.
            if (!hit && entity.isMultipartEntity()) {
                final PartEntity<?>[] parts = entity.getParts();
                if (parts != null) {
                    for (PartEntity<?> part : parts) {
                        if (++partInspections > MAX_PARTS) {
                            exhausted = true;
                            return AbortableIterationConsumer.Continuation.ABORT;
                        }
                        if (part.is(drill)) {
                            continue;
                        }
                        if (intersectsBox(part.getBoundingBox())) {
                            hit = true;
                            break;
                        }
                        else if (exhausted) {
                            return AbortableIterationConsumer.Continuation.ABORT;
                        }
                    }
                }
            }
            // A hit that cannot be recorded as crushable becomes the hard blocker and stops the
            // iteration.
            if (hit && !recordBlocker(entity)) {
                hardBlocked = true;
                hardBlocker = entity;
                return AbortableIterationConsumer.Continuation.ABORT;
            }
            return AbortableIterationConsumer.Continuation.CONTINUE;
        }

        private boolean recordBlocker(Entity entity) {
            // Records up to 16 crushable entities; a further one is refused and becomes a hard
            // block.
            if (isCrushableBodyEntity(entity)
                    && crushableCount < MAX_CRUSHABLE) {
                crushable[crushableCount++] = (LivingEntity) entity;
                return true;
            }
            return false;
        }

        private boolean intersectsDrill(
                DrillBodyGeometry.PreparedPose other) {
            // One hull test per checkpoint, each counted against the hull budget.
            for (int i = 0; i < preparedCount; i++) {
                if (!reserveHullTest()) {
                    return false;
                }
                if (DrillBodyGeometry.intersects(
                        prepared[i],
                        other)) {
                    return true;
                }
            }
            return false;
        }

        private boolean intersectsBox(AABB candidate) {
            final AABB broad = broadAabb;
            // A cheap broad-box rejection runs before the per-checkpoint hull tests.
            if (candidate == null
                    || broad == null
                    || !candidate.intersects(broad)) {
                return false;
            }
            for (int i = 0; i < preparedCount; i++) {
                if (!reserveHullTest()) {
                    return false;
                }
                if (intersectsBodyGeometry(
                        candidate, prepared[i])) {
                    return true;
                }
            }
            return false;
        }

        private boolean reserveHullTest() {
            // Going past 5984 tests marks the sweep exhausted, which the outcome treats as HARD.
            if (++hullTests <= MAX_HULL_TESTS) {
                return true;
            }
            exhausted = true;
            return false;
        }

        private BodyEntityBlock outcome() {
            // A hard block or an exhausted budget gives HARD; otherwise any crushable hit gives
            // CRUSHABLE.
            if (hardBlocked || exhausted) {
                return BodyEntityBlock.HARD;
            }
            return crushableCount > 0
                    ? BodyEntityBlock.CRUSHABLE
                    : BodyEntityBlock.CLEAR;
        }

        private void clear() {
            owner = null;
            ignored = null;
            broadAabb = null;
            hardBlocker = null;
            preparedCount = 0;
            entityInspections = 0;
            partInspections = 0;
            hullTests = 0;
            // Releases references to the collected crush candidates.
            for (int i = 0; i < crushableCount; i++) {
                crushable[i] = null;
            }
            crushableCount = 0;
            hardBlocked = false;
            exhausted = false;
        }
    }

    /** Reused block-shape callback state. */
    private static final class EnteringContactShapeScratch {
        /**
         * The box budget is shared across all cells of one scan through the inspected count passed
         * to begin.
         */
        private static final int MAX_SHAPE_SEGMENTS = 8192;

        private final Shapes.DoubleLineConsumer consumer = this::accept;
        private DrillBodyGeometry.PreparedPose prepared;
        private int blockX;
        private int blockY;
        private int blockZ;
        private int inspected;
        private double movementX;
        private double movementZ;
        private boolean physicalHit;
        private boolean exhausted;
        @Nullable
        private BlockingContact excavationContact;

        private void begin(
                DrillBodyGeometry.PreparedPose prepared,
                int blockX,
                int blockY,
                int blockZ,
                int inspected,
                double movementX,
                double movementZ) {
            this.prepared = prepared;
            this.blockX = blockX;
            this.blockY = blockY;
            this.blockZ = blockZ;
            this.inspected = inspected;
            this.movementX = movementX;
            this.movementZ = movementZ;
            physicalHit = false;
            // Starts exhausted when the carried count has already reached the cap.
            exhausted = inspected >= MAX_SHAPE_SEGMENTS;
            excavationContact = null;
        }

        private void accept(
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ) {
            if (exhausted) {
                return;
            }
            if (++inspected > MAX_SHAPE_SEGMENTS) {
                exhausted = true;
                return;
            }
            // Shape boxes are block-local, so they are offset by the block position.
            final double worldMinX = blockX + minX;
            final double worldMinY = blockY + minY;
            final double worldMinZ = blockZ + minZ;
            final double worldMaxX = blockX + maxX;
            final double worldMaxY = blockY + maxY;
            final double worldMaxZ = blockZ + maxZ;
            if (!DrillBodyGeometry.intersects(
                    prepared,
                    worldMinX,
                    worldMinY,
                    worldMinZ,
                    worldMaxX,
                    worldMaxY,
                    worldMaxZ)) {
                return;
            }
            physicalHit = true;
            if (excavationContact != null) {
                return;
            }
            /*
             * Any body hit counts as physical; only boxes reached by the
             * cutter produce an excavation contact.
             */
            if (!DrillBodyGeometry.intersectsCutter(
                    prepared, worldMinX, worldMinY, worldMinZ, worldMaxX,
                    worldMaxY, worldMaxZ)) {
                return;
            }
            // The entering contact is computed from the pose, the direction of motion and the box;
            // an invalid ray leaves no contact.
            final DrillTerrainContactPolicy.ContactRay ray =
                    DrillTerrainContactPolicy.enteringCutterContact(
                            prepared.x(), prepared.y(), prepared.z(),
                            prepared.yaw(), movementX, movementZ, worldMinX,
                            worldMinY, worldMinZ, worldMaxX, worldMaxY,
                            worldMaxZ);
            if (ray != null && ray.valid()) {
                excavationContact = new BlockingContact(
                        new BlockPos(blockX, blockY, blockZ),
                        new Vec3(
                                ray.hitX(), ray.hitY(), ray.hitZ()),
                        new Vec3(
                                ray.normalX(),
                                ray.normalY(),
                                ray.normalZ()));
            }
        }
    }

    // Collects block collision boxes against a prepared body pose, capped at 8192 inspected boxes.
    private static final class BodyShapeScanScratch {
        private final Shapes.DoubleLineConsumer consumer = this::accept;
        private DrillBodyGeometry.PreparedPose prepared;
        private int blockX;
        private int blockY;
        private int blockZ;
        private int inspected;
        private boolean stopOnFirst;
        private boolean hit;
        private boolean exhausted;
        private double score;
        private double ignoreCollisionAtOrBelowY;

        private void begin(DrillBodyGeometry.PreparedPose prepared, int blockX, int blockY, int blockZ, int inspected,
                boolean stopOnFirst) {
            begin(prepared, blockX, blockY, blockZ, inspected, stopOnFirst, Double.NEGATIVE_INFINITY);
        }

        private void begin(DrillBodyGeometry.PreparedPose prepared, int blockX, int blockY, int blockZ, int inspected,
                boolean stopOnFirst, double ignoreCollisionAtOrBelowY) {
            this.prepared = prepared;
            this.blockX = blockX;
            this.blockY = blockY;
            this.blockZ = blockZ;
            this.inspected = inspected;
            this.stopOnFirst = stopOnFirst;
            hit = false;
            // Starts exhausted when the carried count has already reached the cap.
            exhausted = inspected >= MAX_BODY_SHAPE_BOX_INSPECTIONS;
            score = 0.0;
            this.ignoreCollisionAtOrBelowY = ignoreCollisionAtOrBelowY;
        }

        private void accept(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            // In stop-on-first mode the scan stops after the first hit; in scoring mode every box
            // is scored.
            if (exhausted || (stopOnFirst && hit)) {
                return;
            }
            if (++inspected > MAX_BODY_SHAPE_BOX_INSPECTIONS) {
                exhausted = true;
                return;
            }
            double worldMinX = blockX + minX;
            double worldMinY = blockY + minY;
            double worldMinZ = blockZ + minZ;
            double worldMaxX = blockX + maxX;
            double worldMaxY = blockY + maxY;
            double worldMaxZ = blockZ + maxZ;
            // Boxes whose top is at or below the ignore height do not count.
            if (worldMaxY <= ignoreCollisionAtOrBelowY) {
                return;
            }
            if (!DrillBodyGeometry.intersects(prepared, worldMinX, worldMinY, worldMinZ, worldMaxX, worldMaxY,
                    worldMaxZ)) {
                return;
            }
            hit = true;
            if (!stopOnFirst) {
                // Scoring mode adds up the penetration of each touching box.
                score += DrillBodyGeometry.penetrationScore(prepared, worldMinX, worldMinY, worldMinZ, worldMaxX,
                        worldMaxY, worldMaxZ);
            }
        }
    }

    public record BlockingContact(BlockPos blockPos, Vec3 hitPoint, Vec3 outwardNormal, boolean exactSurfaceNet,
            long snapshotGeneration, long triangleWitness) {
        public BlockingContact(BlockPos blockPos, Vec3 hitPoint, Vec3 outwardNormal) {
            // Ordinary contact: not exact, with zero generation and zero witness.
            this(blockPos, hitPoint, outwardNormal, false, 0L, 0L);
        }

        public BlockingContact {
            // A finite point and a non-zero normal are required. Exact contacts need a positive
            // generation; ordinary contacts must have zero generation and zero witness.
            if (!(blockPos != null && hitPoint != null && outwardNormal != null && Double.isFinite(hitPoint.x)
                    && Double.isFinite(hitPoint.y) && Double.isFinite(hitPoint.z) && Double.isFinite(outwardNormal.x)
                    && Double.isFinite(outwardNormal.y) && Double.isFinite(outwardNormal.z)
                    && !(outwardNormal.lengthSqr() < 1e-12) && (!exactSurfaceNet || snapshotGeneration > 0L)
                    && (exactSurfaceNet || snapshotGeneration == 0L && triangleWitness == 0L))) {
                throw new IllegalArgumentException("invalid blocking contact");
            }
            // Stored as an immutable position and a unit normal.
            blockPos = blockPos.immutable();
            outwardNormal = outwardNormal.normalize();
        }
    }

    private static final class SurfaceNetMoveTransaction {
        /**
         * Fixed description of the move being proved.
         */
        private final SurfaceNetBodySweepScratch scratch;
        private final DrillBodyGeometry.Pose from;
        private final float targetYaw;
        private final Vec3 requestedMovement;
        private final double ignoreAtOrBelowY;
        private final long generation;
        private final SurfaceNetMoveMode mode;
        @Nullable
        private final BodyBlockContacts initialContacts;
        /**
         * Progress flags: guard open, hard query completed, and failed, which stays set for the
         * rest of this transaction.
         */
        private boolean guardOpen;
        private boolean hardQueryCompleted;
        private boolean failed;
        @Nullable
        private Vec3 resolvedMovement;

        private SurfaceNetMoveTransaction(SurfaceNetBodySweepScratch scratch, DrillBodyGeometry.Pose from,
                float targetYaw, Vec3 requestedMovement, double ignoreAtOrBelowY, long generation,
                SurfaceNetMoveMode mode, @Nullable BodyBlockContacts initialContacts) {
            this.scratch = scratch;
            this.from = from;
            this.targetYaw = targetYaw;
            this.requestedMovement = requestedMovement;
            this.ignoreAtOrBelowY = ignoreAtOrBelowY;
            this.generation = generation;
            this.mode = mode;
            this.initialContacts = initialContacts;
        }
    }

    @Override
    protected void consumeSimpleFuel() {
        // Power is withdrawn first. It is granted only after fuel is paid below, or at once for
        // vehicles that are not simple.
        drillPowerAvailableThisTick = false;
        // An open cargo screen switches the drill off and halts an AI driver.
        if (isDrillEnabled() && hasOpenCargoScreen()) {
            setDrillEnabled(false);
            if (isAiControlled()) {
                setTargetPos(null);
                setInput(false, false, false, false, false, false);
            }
        }
        // Without an authorised operator the drill is switched off.
        if (isDrillEnabled() && !hasAuthorizedDrillOperator()) {
            setDrillEnabled(false);
        }
        if (!isSimpleVehicle) {
            super.consumeSimpleFuel();
            drillPowerAvailableThisTick = true;
            return;
        }
        // A simple vehicle pays one fuel unit per tick while it is moving or while the cutter is
        // on.
        boolean cutterWasEnabled = isDrillEnabled();
        boolean needsPower = this.isMoving() || cutterWasEnabled;
        if (!needsPower) {
            return;
        }
        // When the tank is empty and tryConsumeFuelFromInventory fails, the cutter stops, riding
        // players get a message, an AI driver is halted, and power stays off.
        if (this.simpleFuel <= 0 && !tryConsumeFuelFromInventory()) {
            if (cutterWasEnabled) {
                setDrillEnabled(false);
                for (Entity passenger : this.getPassengers()) {
                    if (passenger instanceof ServerPlayer player) {
                        player.displayClientMessage(
                                Component.translatable("message.intelligentvillagers.vehicle.out_of_fuel"), true);
                    }
                }
            }
            if (isAiControlled()) {
                setTargetPos(null);
                setInput(false, false, false, false, false, false);
            }
            return;
        }
        setSimpleFuelAmount(this.simpleFuel - 1);
        drillPowerAvailableThisTick = true;
    }

    private boolean hasAuthorizedDrillOperator() {
        // A riding server player is authorised when there is no owner or the player is the owner;
        // a riding miner is authorised only when it is the assigned miner.
        UUID owner = getOwnerUUID();
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                if (player.getVehicle() == this && (owner == null || owner.equals(player.getUUID()))) {
                    return true;
                }
                continue;
            }
            if (passenger instanceof MinerEntity miner
                    && miner.getVehicle() == this && isAssignedTo(miner.getUUID())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private DrillTerrainWorkService.Result tickControlledExcavation() {
        // No excavation on the client or while the drill is off; load drops to zero.
        if (!(level() instanceof ServerLevel serverLevel) || !isDrillEnabled()) {
            setDrillLoad(0.0F);
            return null;
        }

        @Nullable
        ServerPlayer playerController = null;
        @Nullable
        MinerEntity aiController = null;
        // A riding player takes precedence over the assigned miner, and the loop stops at the
        // first riding player.
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof ServerPlayer player && player.getVehicle() == this) {
                playerController = player;
                break;
            }
            if (passenger instanceof MinerEntity miner
                    && miner.getVehicle() == this && isAssignedTo(miner.getUUID())) {
                aiController = miner;
            }
        }
        if (playerController != null) {
            return DrillTerrainWorkService.tickPlayerControlled(serverLevel, this, playerController);
        }
        // An AI controller needs both corners of its work area.
        if (aiController != null
                && aiController.getDrillWorkAreaMin() != null
                && aiController.getDrillWorkAreaMax() != null) {
            return DrillTerrainWorkService.tickAiControlled(serverLevel, this, aiController,
                    aiController.getDrillWorkAreaMin(), aiController.getDrillWorkAreaMax());
        }
        // With no controller, load drops to zero and no result is returned.
        setDrillLoad(0.0F);
        return null;
    }

    private void applyTerrainGovernor(@Nullable DrillTerrainWorkService.Result result) {
        // Without forward drilling the governor opens and any cleanup ends.
        if (!isDrillEnabled() || !hasForwardDrillIntent()) {
            clearTerrainFrontierCleanup();
            terrainGovernorMode = DrillDriveGovernor.Mode.OPEN;
            return;
        }
        // A pending frontier cleanup holds the vehicle while terrain work can still progress;
        // any other result drops the cleanup.
        if (terrainFrontierCleanupPending) {
            // Progress, throttling or a deferred reason can be retried, so the vehicle is held
            // still with only its vertical motion kept.
            boolean retryableResult = result != null
                    && !result.blocked()
                    && (result.status() == DrillTerrainWorkService.Status.PROGRESS
                            || result.status() == DrillTerrainWorkService.Status.THROTTLED
                            || isDeferredTerrainReason(result.reason()));
            if (retryableResult) {
                currentSpeed = 0.0D;
                Vec3 motion = getDeltaMovement();
                setDeltaMovement(0.0D, motion.y, 0.0D);
                terrainGovernorMode = DrillDriveGovernor.Mode.DEFERRED;
                return;
            }
            clearTerrainFrontierCleanup();
        }
        // A blocking drive diagnostic from this tick's move, or a missing or blocked result, makes
        // the governor BLOCKED.
        if (driveDiagnosticBlocksForwardMotion(driveDiagnostic)) {
            terrainGovernorMode = DrillDriveGovernor.Mode.BLOCKED;
            return;
        }
        if (result == null) {
            terrainGovernorMode = DrillDriveGovernor.Mode.BLOCKED;
            return;
        }
        if (result.blocked()) {
            terrainGovernorMode = DrillDriveGovernor.Mode.BLOCKED;
            return;
        }
        // A speculative reamer pass with no tracked body overlap and no commits
        // is allowed to continue while it searches for work.
        boolean speculativeReamerPass = pendingBodyPose == null && result.committedBlocks() <= 0;
        // Deferred work puts the governor in DEFERRED, except during a speculative pass with
        // nothing pending or committed, which stays OPEN.
        if (isDeferredTerrainReason(result.reason())) {
            terrainGovernorMode = speculativeReamerPass
                    ? DrillDriveGovernor.Mode.OPEN
                    : DrillDriveGovernor.Mode.DEFERRED;
            return;
        }
        // Remaining statuses: progress cuts, throttling defers unless the pass is speculative,
        // blocked or invalid context blocks, and the idle states leave the governor open.
        terrainGovernorMode = switch (result.status()) {
            case PROGRESS -> DrillDriveGovernor.Mode.CUTTING;
            case THROTTLED -> speculativeReamerPass
                    ? DrillDriveGovernor.Mode.OPEN
                    : DrillDriveGovernor.Mode.DEFERRED;
            case BLOCKED, INVALID_CONTEXT -> DrillDriveGovernor.Mode.BLOCKED;
            case DISABLED, SPINNING_UP, NO_TARGET -> DrillDriveGovernor.Mode.OPEN;
        };
    }

    private static boolean driveDiagnosticBlocksForwardMotion(DriveDiagnostic diagnostic) {
        // Diagnostics of refused moves; IDLE, CLEAR, TRACK_STEP, EXCAVATION_PENDING and
        // REVERSE_EGRESS are not among them.
        return diagnostic == DriveDiagnostic.WORLD_BORDER
                || diagnostic == DriveDiagnostic.CHUNK_UNLOADED
                || diagnostic == DriveDiagnostic.INVALID_SWEEP
                || diagnostic == DriveDiagnostic.POWDER_SNOW
                || diagnostic == DriveDiagnostic.ENTITY_BLOCKED
                || diagnostic == DriveDiagnostic.CURRENT_OVERLAP
                || diagnostic == DriveDiagnostic.HULL_BLOCKED
                || diagnostic == DriveDiagnostic.TRACK_STEP_UNSAFE
                || diagnostic == DriveDiagnostic.POST_MOVE_ROLLBACK;
    }

    private static boolean isDeferredTerrainReason(DrillTerrainWorkService.StopReason reason) {
        // Reasons meaning the terrain service stopped for a budget or a deferral rather than an
        // actual block.
        return reason == DrillTerrainWorkService.StopReason.SURFACENET_DEFERRED
                || reason == DrillTerrainWorkService.StopReason.CONTACT_TARGET_DEFERRED
                || reason == DrillTerrainWorkService.StopReason.PROBE_BUDGET
                || reason == DrillTerrainWorkService.StopReason.LOCAL_COMMIT_BUDGET
                || reason == DrillTerrainWorkService.StopReason.GLOBAL_COMMIT_BUDGET
                || reason == DrillTerrainWorkService.StopReason.ELAPSED_GUARD;
    }

    private void publishDiagnosticIfStable(@Nullable DrillTerrainWorkService.Result result) {
        DrillTerrainWorkService.Status terrainStatus = result == null ? null : result.status();
        DrillTerrainWorkService.StopReason terrainReason = result == null ? null : result.reason();
        long now = level().getGameTime();
        // First stage: any change restarts the stability clock, and nothing is logged.
        boolean observationChanged = driveDiagnostic != observedDriveDiagnostic
                || driveStopDetail != observedStopDetail
                || !Objects.equals(lastBodyEntityBlocker, observedEntityBlocker)
                || terrainGovernorMode != observedGovernorMode
                || terrainStatus != observedTerrainStatus
                || terrainReason != observedTerrainReason;
        if (observationChanged) {
            observedDriveDiagnostic = driveDiagnostic;
            observedStopDetail = driveStopDetail;
            observedEntityBlocker = lastBodyEntityBlocker;
            observedGovernorMode = terrainGovernorMode;
            observedTerrainStatus = terrainStatus;
            observedTerrainReason = terrainReason;
            telemetryObservedSince = now;
            return;
        }
        // The observation must stay unchanged for 4 ticks before it is compared with what was last
        // published.
        if (now - telemetryObservedSince < 4L) {
            return;
        }
        boolean publicationChanged = driveDiagnostic != publishedDriveDiagnostic
                || driveStopDetail != publishedStopDetail
                || !Objects.equals(lastBodyEntityBlocker, publishedEntityBlocker)
                || terrainGovernorMode != publishedGovernorMode
                || terrainStatus != publishedTerrainStatus
                || terrainReason != publishedTerrainReason;
        boolean stalledUnderInput = isMoving() && driveDiagnostic == DriveDiagnostic.IDLE;
        // A noteworthy state is logged again every 1200 ticks even if unchanged; a change is
        // logged once it has been stable.
        boolean noteworthy = (driveDiagnostic != DriveDiagnostic.IDLE && driveDiagnostic != DriveDiagnostic.CLEAR)
                || stalledUnderInput
                || terrainGovernorMode != DrillDriveGovernor.Mode.OPEN
                || (terrainReason != null && terrainReason != DrillTerrainWorkService.StopReason.NONE);
        boolean repeatDue = noteworthy
                && (telemetryLastPublished == Long.MIN_VALUE || now - telemetryLastPublished >= TELEMETRY_REPEAT_TICKS);
        if (!publicationChanged && !repeatDue) {
            return;
        }
        publishedDriveDiagnostic = driveDiagnostic;
        publishedStopDetail = driveStopDetail;
        publishedEntityBlocker = lastBodyEntityBlocker;
        publishedGovernorMode = terrainGovernorMode;
        publishedTerrainStatus = terrainStatus;
        publishedTerrainReason = terrainReason;
        telemetryLastPublished = now;
        // One log line with position, input, drive outcome, blocker, terrain status and reason,
        // governor, speed, speed cap, load, commits and probes.
        DRILL_LOGGER.info(
                "[IV_DRILL] id={} pos=({}, {}, {}) input={} drive={} detail={} b"
                        + "locker={} terrain={} reason={} governor={} speed={} cap={}"
                        + " load={} commits={} probes={}",
                getId(), Mth.floor(getX()), Mth.floor(getY()),
                Mth.floor(getZ()), isMoving(), driveDiagnostic, driveStopDetail,
                lastBodyEntityBlocker == null ? "NONE" : lastBodyEntityBlocker,
                terrainStatus == null ? "NONE" : terrainStatus,
                terrainReason == null ? "NONE" : terrainReason,
                terrainGovernorMode, currentSpeed, getLandSpeedLimit(),
                getDrillLoad(), result == null ? 0 : result.committedBlocks(),
                result == null ? 0 : result.probes());
    }
    /**
     * 20 × 60 = 1200 ticks of memory for interior clears.
     */
    private static final long INTERIOR_CLEAR_MEMORY_TICKS = 20 * 60;

    // ----------------------------------------------------------------
    // Drill state tick
    // ----------------------------------------------------------------

    private void tickAuthoritativeDrillState() {
        // The cutter is forced off when no power was granted this tick.
        if (isDrillEnabled() && !drillPowerAvailableThisTick) {
            setDrillEnabled(false);
        }

        float load = getDrillLoad();
        // Target rpm falls with load: load 0 gives 72, load 1 gives 72 × 0.55 = 39.6. Rpm
        // approaches the target by 2.4 per tick while enabled, or falls by 3.2 per tick otherwise.
        float targetRpm = isDrillEnabled() ? MAX_DRILL_RPM * (1.0F - 0.45F * load) : 0.0F;
        float rpm = approach(getDrillRpm(), targetRpm, isDrillEnabled() ? RPM_ACCELERATION : RPM_DECELERATION);
        // Residual rpm below 0.01 snaps to zero, so the state can settle at OFF.
        if (rpm < 0.01F) {
            rpm = 0.0F;
        }
        entityData.set(DATA_DRILL_RPM, rpm);

        // The angle advances by rpm × 0.3 degrees and is wrapped to -180..180.
        float angle = Mth.wrapDegrees(getSyncedDrillAngle() + rpm * DEGREES_PER_TICK_PER_RPM);
        entityData.set(DATA_DRILL_ANGLE, angle);

        // Disabled gives COOLING while the cutter still spins, else OFF. Enabled gives SPINNING_UP
        // until rpm is within 0.5 of the target, then ACTIVE.
        if (!isDrillEnabled()) {
            entityData.set(DATA_DRILL_STATE, rpm > 0.0F ? DrillState.COOLING : DrillState.OFF);
        } else if (rpm + 0.5F < targetRpm) {
            entityData.set(DATA_DRILL_STATE, DrillState.SPINNING_UP);
        } else {
            entityData.set(DATA_DRILL_STATE, DrillState.ACTIVE);
        }
    }

    private void tickClientDrillInterpolation() {
        float syncedAngle = getSyncedDrillAngle();
        // The first client tick snaps all visual angles to the synced value.
        if (!visualDrillAngleInitialized) {
            visualDrillAngle = syncedAngle;
            visualDrillAngleO = syncedAngle;
            lastSyncedDrillAngle = syncedAngle;
            visualDrillAngleInitialized = true;
            return;
        }

        visualDrillAngleO = visualDrillAngle;

        // When a new synced angle arrives, the visual angle closes 35% of the gap to it instead of
        // jumping.
        if (Math.abs(Mth.wrapDegrees(syncedAngle - lastSyncedDrillAngle)) > 0.001F) {
            float error = Mth.wrapDegrees(syncedAngle - visualDrillAngle);
            visualDrillAngle = Mth.wrapDegrees(visualDrillAngle + error * 0.35F);
            lastSyncedDrillAngle = syncedAngle;
        }

        // Between updates the visual angle keeps spinning at the synced rpm.
        visualDrillAngle = Mth.wrapDegrees(visualDrillAngle + getDrillRpm() * DEGREES_PER_TICK_PER_RPM);
    }

    private static float approach(float current, float target, float step) {
        // Moves toward the target by at most step, without overshooting.
        if (current < target) {
            return Math.min(current + step, target);
        }
        return Math.max(current - step, target);
    }

    // ----------------------------------------------------------------
    // Drill public API
    // ----------------------------------------------------------------

    public boolean isDrillEnabled() {
        return entityData.get(DATA_DRILL_ENABLED);
    }

    public void setDrillEnabled(boolean enabled) {
        // Switching the drill off also drops the lease, any frontier cleanup and the frontier
        // cursor.
        entityData.set(DATA_DRILL_ENABLED, enabled);
        if (!enabled) {
            clearBlockedTerrainLease();
            clearTerrainFrontierCleanup();
            terrainFrontierCursor = 0;
        }
    }

    public float getDrillRpm() {
        return entityData.get(DATA_DRILL_RPM);
    }

    public float getDrillLoad() {
        return entityData.get(DATA_DRILL_LOAD);
    }

    public void setDrillLoad(float load) {
        // Load is clamped to 0..1.
        entityData.set(DATA_DRILL_LOAD, Mth.clamp(load, 0.0F, 1.0F));
    }

    public int getDrillState() {
        return entityData.get(DATA_DRILL_STATE);
    }

    public SimpleContainer getDrillCargo() {
        return drillCargo;
    }

    public void recordPersistentInteriorClear(long packedBlockPos) {
        if (level().isClientSide) {
            return;
        }
        long now = level().getGameTime();
        // A key that is already stored only gets its time refreshed. Otherwise it takes the cursor
        // slot, which overwrites the oldest entry once all 16 slots are used.
        for (int i = 0; i < recentInteriorClearCount; i++) {
            if (recentInteriorClearKeys[i] == packedBlockPos) {
                recentInteriorClearTimes[i] = now;
                return;
            }
        }
        int slot = recentInteriorClearCursor;
        recentInteriorClearKeys[slot] = packedBlockPos;
        recentInteriorClearTimes[slot] = now;
        recentInteriorClearCursor = (slot + 1) % recentInteriorClearKeys.length;
        if (recentInteriorClearCount < recentInteriorClearKeys.length) {
            recentInteriorClearCount++;
        }
    }

    public boolean wasRecentlyPersistentInteriorClear(long packedBlockPos) {
        if (level().isClientSide) {
            return false;
        }
        long now = level().getGameTime();
        for (int i = 0; i < recentInteriorClearCount; i++) {
            if (recentInteriorClearKeys[i] == packedBlockPos) {
                long age = now - recentInteriorClearTimes[i];
                // Recent means recorded within the last 1200 ticks; a stored time later than now
                // is not recent.
                return age >= 0L && age <= INTERIOR_CLEAR_MEMORY_TICKS;
            }
        }
        return false;
    }

    public void beginDrillCargoMutation() {
        // The depth saturates at Integer.MAX_VALUE; client calls are ignored.
        if (level().isClientSide || drillCargoMutationDepth >= Integer.MAX_VALUE) {
            return;
        }
        drillCargoMutationDepth++;
    }

    public void endDrillCargoMutation() {
        if (level().isClientSide || drillCargoMutationDepth <= 0) {
            return;
        }
        drillCargoMutationDepth--;
        // The outermost end rebuilds the summary once if anything changed during the batch.
        if (drillCargoMutationDepth == 0 && drillCargoSummaryDirty) {
            rebuildDrillCargoSummary();
        }
    }

    private void onDrillCargoChanged() {
        if (level().isClientSide) {
            return;
        }
        // Inside a batch, only the dirty flag is set.
        drillCargoSummaryDirty = true;
        if (drillCargoMutationDepth == 0) {
            rebuildDrillCargoSummary();
        }
    }

    private void rebuildDrillCargoSummary() {
        // The dirty flag is cleared first. Material ids and mass units are then measured per slot:
        // canonical fragments by their own mass, other stacks by their count times the units per
        // block.
        drillCargoSummaryDirty = false;
        int fallbackId = BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL);
        int[] materialIds = new int[drillCargo.getContainerSize()];
        long[] exactMassUnits = new long[drillCargo.getContainerSize()];
        int unitsPerBlock = ObjanimFragmentMassBridge.massUnitsPerBlock();
        for (int slot = 0; slot < drillCargo.getContainerSize(); slot++) {
            ItemStack stack = drillCargo.getItem(slot);
            if (!stack.isEmpty()) {
                ObjanimFragmentMassBridge.Measurement fragment =
                        ObjanimFragmentMassBridge.measureCanonicalFragment(stack);
                if (fragment != null) {
                    materialIds[slot] = BuiltInRegistries.BLOCK.getId(fragment.sourceBlock());
                    exactMassUnits[slot] = fragment.massUnits();
                } else {
                    // Items that are not blocks are shown as gravel.
                    materialIds[slot] = stack.getItem() instanceof BlockItem blockItem
                            ? BuiltInRegistries.BLOCK.getId(blockItem.getBlock())
                            : fallbackId;
                    exactMassUnits[slot] = DrillCargoSummaryPolicy.saturatedMultiply(
                            Math.max(0, stack.getCount()),
                            unitsPerBlock);
                }
            }
        }
        // Capacity is slots × max stack size × fragment mass, using saturating multiplication.
        long capacityMass = DrillCargoSummaryPolicy.saturatedMultiply(
                DrillCargoSummaryPolicy.saturatedMultiply(
                        drillCargo.getContainerSize(),
                        Math.max(1, drillCargo.getMaxStackSize())),
                ObjanimFragmentMassBridge.fragmentMassUnits());
        DrillCargoSummaryPolicy.Summary summary =
                DrillCargoSummaryPolicy.summarize(
                        materialIds, exactMassUnits, fallbackId, capacityMass);
        entityData.set(DATA_CARGO_FILL, summary.fill());
        entityData.set(DATA_CARGO_MATERIAL_0, summary.material0());
        entityData.set(DATA_CARGO_MATERIAL_1, summary.material1());
        entityData.set(DATA_CARGO_MATERIAL_2, summary.material2());
        entityData.set(DATA_CARGO_SHARES, summary.packedShares());
        // The revision grows with each rebuild so clients can detect a new summary.
        entityData.set(DATA_CARGO_REVISION, entityData.get(DATA_CARGO_REVISION) + 1);
    }

    public int getCargoVisualFill() {
        return entityData.get(DATA_CARGO_FILL);
    }

    public int getCargoVisualMaterial0() {
        return entityData.get(DATA_CARGO_MATERIAL_0);
    }

    public int getCargoVisualMaterial1() {
        return entityData.get(DATA_CARGO_MATERIAL_1);
    }

    public int getCargoVisualMaterial2() {
        return entityData.get(DATA_CARGO_MATERIAL_2);
    }

    public int getCargoVisualShares() {
        return entityData.get(DATA_CARGO_SHARES);
    }

    public int getCargoVisualRevision() {
        return entityData.get(DATA_CARGO_REVISION);
    }

    @Nullable
    public Object getClientCargoHeapCache() {
        return clientCargoHeapCache;
    }

    public void setClientCargoHeapCache(@Nullable Object cache) {
        // Ignored on the server.
        if (level().isClientSide) {
            clientCargoHeapCache = cache;
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The client cache is dropped before removal.
        clientCargoHeapCache = null;
        super.remove(reason);
    }

    // ----------------------------------------------------------------
    // Miner assignment
    // ----------------------------------------------------------------

    @Nullable
    public UUID getAssignedMinerUuid() {
        return assignedMinerUuid;
    }

    public boolean isAssignedTo(UUID minerUuid) {
        return minerUuid != null && minerUuid.equals(assignedMinerUuid);
    }

    public boolean assignMiner(UUID minerUuid) {
        // Assignment succeeds when no miner is assigned, or when the same miner is assigned again.
        if (level().isClientSide || minerUuid == null) {
            return false;
        }
        if (assignedMinerUuid == null || assignedMinerUuid.equals(minerUuid)) {
            assignedMinerUuid = minerUuid;
            return true;
        }
        return false;
    }

    public boolean replaceMinerAssignment(UUID minerUuid) {
        if (level().isClientSide || minerUuid == null) {
            return false;
        }
        // The passenger list is copied first because stopRiding changes it. Every riding miner is
        // dismounted, then the drill halts and switches off.
        for (Entity passenger : List.copyOf(getPassengers())) {
            if (passenger instanceof MinerEntity) {
                passenger.stopRiding();
            }
        }
        assignedMinerUuid = minerUuid;
        setTargetPos(null);
        setInput(false, false, false, false, false, false);
        setDrillEnabled(false);
        return true;
    }

    public boolean clearMinerAssignment(UUID expectedMinerUuid) {
        if (level().isClientSide || expectedMinerUuid == null) {
            return false;
        }
        // Only the currently assigned miner can be cleared, and the drill halts only when no
        // player is driving.
        if (!expectedMinerUuid.equals(assignedMinerUuid)) {
            return false;
        }
        assignedMinerUuid = null;
        if (!hasPlayerController()) {
            setTargetPos(null);
            setInput(false, false, false, false, false, false);
            setDrillEnabled(false);
        }
        return true;
    }

    public boolean hasPlayerController() {
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof ServerPlayer player && player.getVehicle() == this) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOpenCargoScreen() {
        // Counted on the server only.
        return !level().isClientSide && openCargoScreenCount > 0;
    }

    public void onCargoScreenOpened() {
        if (!level().isClientSide && openCargoScreenCount < Integer.MAX_VALUE) {
            openCargoScreenCount++;
        }
    }

    public void onCargoScreenClosed() {
        if (!level().isClientSide && openCargoScreenCount > 0) {
            openCargoScreenCount--;
        }
    }

    // ----------------------------------------------------------------
    // Fuel access
    // ----------------------------------------------------------------

    InteractionResult interactDrillPartAt(DrillVehiclePart sourcePart, Vec3 worldHit, Player player, InteractionHand hand) {
        // A click on a fuel part opens it. A click on a body part still opens a fuel part if the
        // hit point lies within 0.05 of one.
        if (sourcePart.isFuelAccess()) {
            return interactFuelAccess(sourcePart, player, hand);
        }
        DrillVehiclePart fuelPart = fuelAccessPartAt(worldHit);
        if (fuelPart != null) {
            return interactFuelAccess(fuelPart, player, hand);
        }
        return InteractionResult.PASS;
    }

    @Nullable
    private DrillVehiclePart fuelAccessPartAt(Vec3 worldHit) {
        for (DrillVehiclePart part : drillParts) {
            if (part.isFuelAccess() && part.getBoundingBox().inflate(FUEL_ACCESS_HIT_EPSILON).contains(worldHit)) {
                return part;
            }
        }
        return null;
    }

    InteractionResult interactFuelAccess(DrillVehiclePart part, Player player, InteractionHand hand) {
        // Main hand only; the client reports success and leaves the decision to the server.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // OPENED shows a tank-access message, NOT_OWNER shows a red notice, and any other
            // outcome fails.
            OpenVehicleInventoryC2SHandler.OpenResult result =
                    OpenVehicleInventoryC2SHandler.tryOpenInventory(serverPlayer, this, part);
            if (result == OpenVehicleInventoryC2SHandler.OpenResult.OPENED) {
                serverPlayer.displayClientMessage(
                        Component.translatable("message.iv.drill_vehicle.tank_access"),
                        true);
                return InteractionResult.CONSUME;
            }
            if (result == OpenVehicleInventoryC2SHandler.OpenResult.NOT_OWNER) {
                serverPlayer.displayClientMessage(
                        Component.translatable("vehicle.intelligentvillagers.not_owner")
                                .withStyle(ChatFormatting.RED),
                        true);
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // When the owner interacts while a miner is assigned, that miner is dismounted if riding,
        // and the drill halts before the normal interaction runs.
        if (!level().isClientSide && assignedMinerUuid != null) {
            UUID owner = getOwnerUUID();
            if (owner != null && owner.equals(player.getUUID())) {
                for (Entity passenger : List.copyOf(getPassengers())) {
                    if (passenger instanceof MinerEntity && assignedMinerUuid.equals(passenger.getUUID())) {
                        passenger.stopRiding();
                    }
                }
                setTargetPos(null);
                setInput(false, false, false, false, false, false);
                setDrillEnabled(false);
            }
        }
        return super.interact(player, hand);
    }

    @Override
    public void removePassenger(Entity passenger) {
        // Checked before removal, because removal changes the passenger list.
        boolean wasPlayerDriver = passenger instanceof Player && getPassengers().contains(passenger);
        super.removePassenger(passenger);
        // Losing a player driver stops all input, the drill, horizontal motion, the lease and the
        // frontier state.
        if (wasPlayerDriver && !level().isClientSide) {
            setInput(false, false, false, false, false, false);
            setTargetPos(null);
            setDrillEnabled(false);
            currentSpeed = 0.0D;
            Vec3 delta = getDeltaMovement();
            setDeltaMovement(0.0D, delta.y, 0.0D);
            clearBlockedTerrainLease();
            clearTerrainFrontierCleanup();
            terrainFrontierCursor = 0;
        }
    }

    // ----------------------------------------------------------------
    // Animation queries
    // ----------------------------------------------------------------

    public Vec3 getDrillHeadWorldPosition() {
        return vehicleLocalToWorld(DRILL_HEAD_X, DRILL_HEAD_Y, 0.0D);
    }

    public Vec3 getDrillForwardVector() {
        // Yaw 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0).
        double yaw = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    public float getDrillAngle(float partialTick) {
        // The client interpolates between the previous and current visual angle along the shorter
        // arc; the server returns the synced angle.
        if (level().isClientSide && visualDrillAngleInitialized) {
            return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), visualDrillAngleO, visualDrillAngle);
        }
        return getSyncedDrillAngle();
    }

    private float getSyncedDrillAngle() {
        return entityData.get(DATA_DRILL_ANGLE);
    }

    // ----------------------------------------------------------------
    // NBT persistence
    // ----------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the drill state, the assigned miner if there is one, and each non-empty cargo slot
        // with its slot index.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("DrillEnabled", isDrillEnabled());
        tag.putFloat("DrillRpm", getDrillRpm());
        tag.putFloat("DrillLoad", getDrillLoad());
        tag.putInt("DrillState", getDrillState());
        tag.putFloat("DrillAngle", getSyncedDrillAngle());
        if (assignedMinerUuid != null) {
            tag.putUUID("AssignedMiner", assignedMinerUuid);
        }

        ListTag cargo = new ListTag();
        for (int slot = 0; slot < drillCargo.getContainerSize(); slot++) {
            ItemStack stack = drillCargo.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.putInt("Slot", slot);
                cargo.add(stack.save(level().registryAccess(), slotTag));
            }
        }
        tag.put("DrillCargo", cargo);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each value is loaded only when present, clamped to its valid range.
        if (tag.contains("DrillEnabled")) {
            entityData.set(DATA_DRILL_ENABLED, tag.getBoolean("DrillEnabled"));
        }
        if (tag.contains("DrillRpm")) {
            entityData.set(DATA_DRILL_RPM, Mth.clamp(tag.getFloat("DrillRpm"), 0.0F, MAX_DRILL_RPM));
        }
        if (tag.contains("DrillLoad")) {
            setDrillLoad(tag.getFloat("DrillLoad"));
        }
        if (tag.contains("DrillState")) {
            entityData.set(DATA_DRILL_STATE, Mth.clamp(tag.getInt("DrillState"), DrillState.OFF, DrillState.COOLING));
        }
        if (tag.contains("DrillAngle")) {
            entityData.set(DATA_DRILL_ANGLE, Mth.wrapDegrees(tag.getFloat("DrillAngle")));
        }
        assignedMinerUuid = tag.hasUUID("AssignedMiner") ? tag.getUUID("AssignedMiner") : null;
        // Loading runs as one cargo batch, so the summary is rebuilt once.
        beginDrillCargoMutation();
        try {
            drillCargo.clearContent();
            if (tag.contains("DrillCargo")) {
                ListTag cargo = tag.getList("DrillCargo", 10);
                for (int i = 0; i < cargo.size(); i++) {
                    CompoundTag slotTag = cargo.getCompound(i);
                    int slot = slotTag.getInt("Slot");
                    // Slots outside the container are skipped, and unparsable stacks load as
                    // empty.
                    if (slot >= 0 && slot < drillCargo.getContainerSize()) {
                        ItemStack stack = ItemStack.parse(level().registryAccess(), slotTag)
                                .orElse(ItemStack.EMPTY);
                        drillCargo.setItem(slot, stack);
                    }
                }
            }
        } finally {
            endDrillCargoMutation();
        }
        // The client seeds its visual angle afresh on its next tick.
        visualDrillAngleInitialized = false;
    }

    /**
     * Integer drill state codes written to DATA_DRILL_STATE.
     */
    private static final class DrillState {
        static final int OFF = 0;
        static final int SPINNING_UP = 1;
        static final int ACTIVE = 2;
        static final int COOLING = 3;

        private DrillState() {
        }
    }
}
