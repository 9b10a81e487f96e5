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

public class DrillVehicleEntity extends LandVehicleEntity {
    private static final Logger DRILL_LOGGER = LoggerFactory.getLogger(DrillVehicleEntity.class);
    private static final AtomicInteger LIVE_COLLISION_DRILLS = new AtomicInteger();
    private static final AtomicLong EXACT_COLLISION_REVISION = new AtomicLong();

    public static final int STATE_IDLE = 0;
    public static final int STATE_SPINNING_UP = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_SPINNING_DOWN = 3;

    public static final float VEHICLE_LENGTH = 15.4F;
    public static final float VEHICLE_WIDTH = 5.6F;
    public static final float VEHICLE_HEIGHT = 4.28F;
    private static final float CENTER_COLLIDER_WIDTH = 2.35F;
    private static final float TRACK_STEP_HEIGHT = 1.0F;
    private static final double TRACK_SUPPORT_PROBE = 0.1;
    private static final double COLLISION_EPSILON = 1e-07;
    private static final int TELEMETRY_STABLE_TICKS = 4;
    /**
     * 1200 ticks is one minute at the standard 20 ticks per second.
     */
    private static final int TELEMETRY_REPEAT_TICKS = 1200;
    private static final int RECENT_INTERIOR_CLEAR_SLOTS = 16;
    private static final int RECENT_INTERIOR_CLEAR_TICKS = 1200;
    private static final int MAX_BODY_BLOCK_CONTACTS = 512;
    private static final int MAX_BODY_HULL_CELLS = 768;
    private static final int MAX_BODY_SHAPE_BOX_INSPECTIONS = 8192;
    private static final int MAX_SURFACENET_COLLISION_PROBES = 102;
    private static final int MAX_SURFACENET_SPATIAL_BINS = 4096;
    private static final int MAX_SURFACENET_BIN_REFERENCES = 131072;
    private static final int MAX_SURFACENET_PROXY_CELLS = 4096;
    /**
     * Per-tick cap is three times the per-sweep cap: 65536 × 3 = 196608 axis tests.
     */
    private static final int MAX_SURFACENET_AXIS_TESTS_PER_TICK = 196608;
    private static final int MAX_SURFACENET_AXIS_TESTS_PER_SWEEP = 65536;
    private static final int SURFACENET_STATIC_TRIANGLE_AXIS_COST = 64;
    private static final int SURFACENET_MUTATION_AXIS_COST_PER_BLOCK = 512;
    private static final int SURFACENET_SHAPE_MIN_NEIGHBOR_OFFSET = -1;
    private static final int SURFACENET_SHAPE_MAX_NEIGHBOR_OFFSET = 3;
    private static final int MAX_TRACK_STEP_VERTICAL_SAMPLES = 16;
    private static final int MAX_REVERSE_DEPENETRATION_SAMPLES = 16;
    private static final float DEPENETRATION_YAW_EPSILON = 0.0001F;
    private static final float MAX_DRILL_RPM = 72.0F;
    private static final float RPM_ACCELERATION = 2.4F;
    private static final float RPM_DECELERATION = 3.2F;
    /**
     * At full MAX_DRILL_RPM of 72 the head turns 72 × 0.3 = 21.6 degrees per tick.
     */
    private static final float DEGREES_PER_TICK_PER_RPM = 0.3F;
    private static final double DRIVER_SEAT_X = 3.35;
    private static final double DRIVER_SEAT_Y = 1.58;
    private static final double DRIVER_SEAT_Z = -0.4;
    private static final double DRILL_HEAD_X = -7.2;
    private static final double DRILL_HEAD_Y = 2.18;
    private static final int CARGO_SLOTS = 54;
    private static final int MAX_BODY_ENTITY_INSPECTIONS = 96;
    private static final int MAX_BODY_PART_INSPECTIONS = 256;
    private static final int MAX_BODY_ENTITY_HULL_TESTS = 5984;
    private static final int MAX_CRUSHABLE_BODY_ENTITIES = 16;
    private static final float CRUSH_DAMAGE = 8.0F;
    private static final int CRUSH_INTERVAL_TICKS = 5;
    /**
     * Seven hit parts along the length, spaced 2.2 apart from -6.6 to 6.6, times two lateral
     * columns at ±1.15, give fourteen part boxes in this grid.
     */
    private static final double[] HIT_PART_LONGITUDINAL = {-6.6, -4.4, -2.2, 0.0, 2.2, 4.4, 6.6};
    private static final double[] HIT_PART_LATERAL = {-1.15, 1.15};
    private static final double HIT_PART_MIN_Y = 0.1;
    private static final float HIT_PART_WIDTH = 2.6F;
    private static final float HIT_PART_HEIGHT = 4.55F;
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
    private static final ThreadLocal<DrillBodyGeometry.PreparedPose> BODY_BLOCK_POSE =
            ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedPose);
    private static final ThreadLocal<DrillBodyGeometry.PreparedPose> BODY_SUPPORT_POSE =
            ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedPose);
    private static final ThreadLocal<DrillBodyGeometry.PreparedSweepBounds> BODY_SWEEP_BOUNDS =
            ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedSweepBounds);
    private static final ThreadLocal<BodyEntitySweepScratch> BODY_ENTITY_SWEEP =
            ThreadLocal.withInitial(BodyEntitySweepScratch::new);
    private static final ThreadLocal<SurfaceNetBodySweepScratch> SURFACENET_BODY_SWEEP =
            ThreadLocal.withInitial(SurfaceNetBodySweepScratch::new);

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

    private float visualDrillAngle;
    private float visualDrillAngleO;
    private float lastSyncedDrillAngle;
    private boolean visualDrillAngleInitialized;
    private final SimpleContainer drillCargo = new SimpleContainer(CARGO_SLOTS);
    private int drillCargoMutationDepth;
    private boolean drillCargoSummaryDirty;
    @Nullable private transient Object clientCargoHeapCache;
    @Nullable private UUID assignedMinerUuid;
    private boolean drillPowerAvailableThisTick;
    private int openCargoScreenCount;
    private final DrillVehiclePart[] drillParts = createDrillParts();
    private boolean countedForExactCollision;
    @Nullable private PendingBodyPose pendingBodyPose;
    @Nullable private SurfaceNetMoveTransaction surfaceNetMoveTransaction;
    @Nullable private transient ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;
    /**
     * Long.MIN_VALUE marks that no budget tick or crush has happened yet, so the first real game
     * tick always differs from it.
     */
    private long surfaceNetCollisionBudgetTick = Long.MIN_VALUE;
    private long lastCrushTick = Long.MIN_VALUE;
    private int surfaceNetCollisionAxisTests;
    @Nullable private ApprovedBodyDepenetration approvedBodyDepenetration;
    private boolean depenetrationCommittedThisMove;
    private boolean forwardTerrainWorkAuthorizedThisTick;
    @Nullable private DrillBodyGeometry.Pose forwardPosePreapprovedThisMove;
    private boolean groundedSupportHorizontalCommitThisMove;
    private double approvedTrackStepHeight;
    private boolean approvedRigidBodySupport;
    private boolean trackStepCommittedThisMove;
    private int terrainFrontierCursor;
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
    private boolean terrainFrontierCleanupPending;
    private double terrainFrontierCleanupX;
    private double terrainFrontierCleanupY;
    private double terrainFrontierCleanupZ;
    private float terrainFrontierCleanupYaw;
    /**
     * Two parallel ring buffers of RECENT_INTERIOR_CLEAR_SLOTS entries; the cursor wraps over them
     * and the count caps at the slot total.
     */
    private final long[] recentInteriorClearKeys = new long[RECENT_INTERIOR_CLEAR_SLOTS];
    private final long[] recentInteriorClearTimes = new long[RECENT_INTERIOR_CLEAR_SLOTS];
    private int recentInteriorClearCount;
    private int recentInteriorClearCursor;
    private DrillDriveGovernor.Mode terrainGovernorMode = DrillDriveGovernor.Mode.OPEN;
    private DriveDiagnostic driveDiagnostic = DriveDiagnostic.IDLE;
    private DriveStopDetail driveStopDetail = DriveStopDetail.NONE;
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
    /**
     * Starts at Long.MIN_VALUE so the first stable diagnostic is never held back by the repeat
     * interval.
     */
    private long telemetryLastPublished = Long.MIN_VALUE;

    public DrillVehicleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.maxHealth = 600.0F;
        this.bulletDamageMultiplier = 0.08F;
        this.explosiveDamageMultiplier = 0.55F;
        this.initVehicleHealth();
        this.drillCargo.addListener(ignored -> onDrillCargoChanged());
        // Reserve consecutive entity ids for the drill parts after this entity's own id.
        this.setId(ENTITY_COUNTER.getAndAdd(this.drillParts.length + 1) + 1);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // The flag keeps a repeated add from counting this drill twice in the live total; each
        // real add or remove bumps the revision so cached collision state keyed on it can notice
        // the change.
        if (!countedForExactCollision) {
            countedForExactCollision = true;
            LIVE_COLLISION_DRILLS.incrementAndGet();
            EXACT_COLLISION_REVISION.incrementAndGet();
        }
    }

    @Override
    public void onRemovedFromLevel() {
        // Only a drill that was counted is uncounted, pairing each decrement with the increment in
        // onAddedToLevel.
        if (countedForExactCollision) {
            countedForExactCollision = false;
            // The live count is clamped at zero, so an unbalanced remove cannot drive it negative
            // and leave anyExactCollisionDrillsPresent reporting a stale answer.
            LIVE_COLLISION_DRILLS.updateAndGet(value -> Math.max(0, value - 1));
            EXACT_COLLISION_REVISION.incrementAndGet();
        }
        super.onRemovedFromLevel();
    }

    public static boolean anyExactCollisionDrillsPresent() {
        return LIVE_COLLISION_DRILLS.get() > 0;
    }

    public static long exactCollisionRevision() {
        return EXACT_COLLISION_REVISION.get();
    }

    @Override
    public boolean canBeCollidedWith() {
        return JointVehicleCollisionProvider.shouldRetainDrillProxy(this)
                && super.canBeCollidedWith();
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Living entities are only collided with while the collision provider keeps the drill
        // proxy for that pair; other entities fall through to the base rule.
        if (other instanceof LivingEntity
                && !JointVehicleCollisionProvider.shouldRetainDrillProxy(this, other)) {
            return false;
        }
        return super.canCollideWith(other);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DRILL_ENABLED, false);
        builder.define(DATA_DRILL_RPM, 0.0F);
        builder.define(DATA_DRILL_LOAD, 0.0F);
        builder.define(DATA_DRILL_STATE, 0);
        builder.define(DATA_DRILL_ANGLE, 0.0F);
        builder.define(DATA_CARGO_FILL, 0);
        // Cargo material slots default to gravel's registry id so a client with no cargo summary
        // yet still reads a valid block id.
        builder.define(DATA_CARGO_MATERIAL_0, BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL));
        builder.define(DATA_CARGO_MATERIAL_1, BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL));
        builder.define(DATA_CARGO_MATERIAL_2, BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL));
        builder.define(DATA_CARGO_SHARES, 0);
        builder.define(DATA_CARGO_REVISION, 0);
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[]{CENTER_COLLIDER_WIDTH, CENTER_COLLIDER_WIDTH, VEHICLE_HEIGHT};
    }

    @Override
    protected float getSpawnedVehicleDimensionsYawOffset() {
        return 90.0F;
    }

    @Override
    protected double getBaseSpeed() {
        return 0.20D;
    }

    @Override
    protected double getTurnSpeed() {
        // While a frontier cleanup is pending, a straight-ahead intent freezes turning; any other
        // intent abandons the cleanup and falls back to the governor's turn rate.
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
        // Same cleanup rule as getTurnSpeed: straight-forward intent holds speed at zero until
        // cleanup finishes, otherwise the cleanup is dropped.
        if (terrainFrontierCleanupPending) {
            if (hasStraightForwardCleanupIntent()) {
                return 0.0D;
            }
            clearTerrainFrontierCleanup();
        }
        // The speed limit comes from the governor mode, current drill load and whether the driver
        // is retreating.
        return DrillDriveGovernor.requestedSpeedLimit(
                terrainGovernorMode,
                getDrillLoad(),
                isRetreatIntent());
    }

    @Override
    protected double getAcceleration() {
        return DrillDriveGovernor.acceleration(terrainGovernorMode, isRetreatIntent());
    }

    @Override
    protected double getCoastingFriction() {
        return 0.84D;
    }

    @Override
    public float maxUpStep() {
        return TRACK_STEP_HEIGHT;
    }

    @Override
    protected boolean usesYawOnlySteering() {
        return true;
    }

    @Override
    protected Vec3 getPassengerSeatPosition(Entity passenger) {
        return vehicleLocalToWorld(DRIVER_SEAT_X, DRIVER_SEAT_Y, DRIVER_SEAT_Z);
    }

    /**
     * Riders not aboard this vehicle are ignored; seated riders are placed at the driver seat
     * offset transformed by the vehicle's pose.
     */
    public void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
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
        // A diagnostic trace is opened only on the server; it is published on the instance for the
        // duration of the tick and cleared in the finally block, so nothing called outside this
        // tick sees a closed trace.
        ObjanimSurfaceDiagnosticBridge.Trace opened = level().isClientSide
                ? null
                : ObjanimSurfaceDiagnosticBridge.begin("iv.drill.tick", diagnosticTrackedPlayer());
        surfaceDiagnosticTrace = opened;
        try {
            // Server drive diagnostics and the entity blocker are reset before super.tick so each
            // tick reports only what that tick's movement decided.
            if (!level().isClientSide) {
                driveDiagnostic = DriveDiagnostic.IDLE;
                driveStopDetail = DriveStopDetail.NONE;
                lastBodyEntityBlocker = null;
            }
            super.tick();
            // Parts are positioned after super.tick has moved the body, so they follow this tick's
            // pose rather than the previous one.
            positionDrillParts();
            if (level().isClientSide) {
                tickClientDrillInterpolation();
            } else {
                // Order matters: drill state first, then excavation, then the governor uses the
                // excavation result, and telemetry is published last from the settled values.
                tickAuthoritativeDrillState();
                DrillTerrainWorkService.Result terrainResult = tickControlledExcavation();
                applyTerrainGovernor(terrainResult);
                if (opened != null) {
                    // The message is built in a supplier, so the string concatenation is only paid
                    // for when the trace consumes the event.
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
                publishDiagnosticIfStable(terrainResult);
            }
        } finally {
            surfaceDiagnosticTrace = null;
            if (opened != null) {
                opened.close();
            }
        }
    }

    /**
     * A deferred move carrying the pose it starts from, the pose it targets and the terrain
     * contacts that still block it.
     */
    public record PendingBodyPose(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            List<BlockingContact> contacts
    ) {
        /**
         * Null poses or a null contact list are rejected at construction, and the contacts are
         * stored as an unmodifiable copy, so later changes to the caller's list do not reach this
         * record.
         */
        public PendingBodyPose {
            if (from == null || to == null || contacts == null) {
                throw new IllegalArgumentException("invalid pending body pose");
            }
            contacts = List.copyOf(contacts);
        }
    }

    private record ApprovedBodyDepenetration(
            DrillBodyGeometry.Pose from,
            BodyBlockContacts contacts
    ) {
    }

    private enum TrackStepDecision {
        APPROVED,
        BLOCKED,
        UNSAFE
    }

    private enum SurfaceNetMoveMode {
        NORMAL,
        TRACK_STEP,
        EGRESS
    }

    private enum SurfaceRouteDiagnosticPass {
        PRECOMMIT,
        HARD_RESOLVED,
        POST_COMMIT
    }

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

    private enum BodySweepGate {
        CLEAR,
        WORLD_BORDER,
        CHUNK_UNLOADED,
        INVALID_SWEEP
    }

    private enum BodyEntityBlock {
        CLEAR,
        CRUSHABLE,
        HARD
    }

    private enum BlockedTerrainPhase {
        CONTACT_GATE,
        ENVELOPE
    }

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
}
