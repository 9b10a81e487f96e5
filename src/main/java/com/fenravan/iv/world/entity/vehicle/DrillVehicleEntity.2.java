package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.drill.DrillTerrainWorkService;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DrillVehicleEntity extends LandVehicleEntity {
    private static final ThreadLocal<DrillBodyGeometry.PreparedPose> BODY_BLOCK_POSE;
    private static final ThreadLocal<SurfaceNetBodySweepScratch> SURFACENET_BODY_SWEEP;
    private boolean drillPowerAvailableThisTick;
    @Nullable
    private PendingBodyPose pendingBodyPose;
    @Nullable
    private SurfaceNetMoveTransaction surfaceNetMoveTransaction;
    @Nullable
    private transient ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;
    @Nullable
    private ApprovedBodyDepenetration approvedBodyDepenetration;
    private boolean depenetrationCommittedThisMove;
    private boolean forwardTerrainWorkAuthorizedThisTick;
    @Nullable
    private DrillBodyGeometry.Pose forwardPosePreapprovedThisMove;
    private boolean groundedSupportHorizontalCommitThisMove;
    private double approvedTrackStepHeight;
    private boolean approvedRigidBodySupport;
    private boolean trackStepCommittedThisMove;
    private boolean blockedTerrainLeaseActive;
    private DriveDiagnostic driveDiagnostic = DriveDiagnostic.IDLE;
    private DriveStopDetail driveStopDetail = DriveStopDetail.NONE;
    private boolean lastTerrainSweepUsedExactTier;

    // Prefers a riding player, then the owner, then the vehicle itself.
    private UUID diagnosticTrackedPlayer() {
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof ServerPlayer player && player.getVehicle() == this) {
                return player.getUUID();
            }
        }
        UUID owner = getOwnerUUID();
        return owner == null ? getUUID() : owner;
    }

    @Nullable
    public ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace() {
        return surfaceDiagnosticTrace;
    }

    private void emitSurfaceSnapshotDiagnostic(String phase, SurfaceNetBodySweepScratch scratch, boolean prepared, long startedNanos) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = surfaceDiagnosticTrace;
        if (trace == null) {
            return;
        }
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
        // Client-side levels approve every pose; all collision and terrain checks run only on the
        // server.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return true;
        }
        DrillBodyGeometry.Pose from = bodyPose(position(), getYRot());
        DrillBodyGeometry.Pose to = bodyPose(candidatePosition, candidateYaw);
        UUID leaseOwner = getOwnerUUID();
        // A lease survives only while a pending excavation exists and mayRetainBlockedTerrainLease
        // accepts the same owner and pose pair; otherwise it is dropped before any per-move state
        // is reset.
        if (blockedTerrainLeaseActive && pendingBodyPose == null
            || !mayRetainBlockedTerrainLease(from, to, leaseOwner)) {
            clearBlockedTerrainLease();
        }
        // Frontier cleanup is kept only when the vehicle is standing still at the same pose; any
        // real motion discards it.
        boolean retainedFrontierCleanup = retainTerrainFrontierCleanupAt(from);
        if (!nearlySamePose(from, to)) {
            clearTerrainFrontierCleanup();
            retainedFrontierCleanup = false;
        }
        // Every per-move approval flag is reset here so nothing approved on an earlier tick leaks
        // into this move; each branch below sets only what it approves.
        pendingBodyPose = null;
        approvedBodyDepenetration = null;
        depenetrationCommittedThisMove = false;
        forwardTerrainWorkAuthorizedThisTick = false;
        forwardPosePreapprovedThisMove = null;
        groundedSupportHorizontalCommitThisMove = false;
        approvedTrackStepHeight = 0.0D;
        approvedRigidBodySupport = false;
        trackStepCommittedThisMove = false;
        // A stationary request is always approved. Support and forward terrain work are granted
        // only while frontier cleanup is still pending at this pose.
        if (nearlySamePose(from, to)) {
            approvedRigidBodySupport = retainedFrontierCleanup
                && hasRigidBodyBlockSupport(serverLevel, from);
            forwardTerrainWorkAuthorizedThisTick = retainedFrontierCleanup;
            driveDiagnostic = retainedFrontierCleanup ? DriveDiagnostic.EXCAVATION_PENDING : DriveDiagnostic.IDLE;
            return true;
        }
        // Checks run from cheapest and most absolute to most specific: border and loaded chunks,
        // powder snow, hard entities, then terrain. The first failure sets the diagnostic and
        // stops.
        DrillVehicleEntity.BodySweepGate bodyGate = bodySweepGate(serverLevel, from, to);
        if (bodyGate != DrillVehicleEntity.BodySweepGate.CLEAR) {
            // CLEAR cannot reach this switch but is listed so the switch covers every constant.
            DriveDiagnostic diagnostic = switch (bodyGate) {
                case CLEAR -> DriveDiagnostic.CLEAR;
                case WORLD_BORDER -> DriveDiagnostic.WORLD_BORDER;
                case CHUNK_UNLOADED -> DriveDiagnostic.CHUNK_UNLOADED;
                case INVALID_SWEEP -> DriveDiagnostic.INVALID_SWEEP;
            };
            driveDiagnostic = diagnostic;
            return false;
        }
        if (bodyTouchesPowderSnow(serverLevel, to)) {
            driveDiagnostic = DriveDiagnostic.POWDER_SNOW;
            return false;
        }
        if (classifyBodyEntitySweep(serverLevel, from, to, null, true) == DrillVehicleEntity.BodyEntityBlock.HARD) {
            driveDiagnostic = DriveDiagnostic.ENTITY_BLOCKED;
            return false;
        }
        DrillVehicleEntity.BodyTerrainSweep terrainSweep = inspectBodyTerrainSweep(serverLevel, from, to);
        if (!terrainSweep.valid()) {
            driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
            return false;
        }
        // The body already overlaps terrain at its current pose. Reverse egress is tried first;
        // otherwise only a powered, forward-only, authorized drill may cut free.
        if (terrainSweep.fromCollided()) {
            clearBlockedTerrainLease();
            if (approveStrictReverseDepenetration(serverLevel, from, to)) {
                driveDiagnostic = DriveDiagnostic.REVERSE_EGRESS;
                return true;
            }
            // Steering left or right withholds drilling, so excavation is authorized only for a
            // straight forward advance.
            boolean admittedToCutFree = isForwardAdvance(from, to)
                && hasForwardDrillIntent()
                && !left
                && !right
                && isDrillEnabled()
                && drillPowerAvailableThisTick
                && hasAuthorizedDrillOperator();
            DrillVehicleEntity.CandidateSweepContacts overlapContacts = admittedToCutFree
                ? inspectStaticCutterOverlapContacts(serverLevel, from)
                : DrillVehicleEntity.CandidateSweepContacts.invalid();
            boolean mayCutFreeFromOverlap = admittedToCutFree
                && overlapContacts.valid()
                && !overlapContacts.contacts().isEmpty();
            if (mayCutFreeFromOverlap) {
                retainOrBeginBlockedTerrainLease(from, to, leaseOwner);
                pendingBodyPose = new DrillVehicleEntity.PendingBodyPose(from, to, overlapContacts.contacts());
                forwardTerrainWorkAuthorizedThisTick = true;
                driveDiagnostic = DriveDiagnostic.EXCAVATION_PENDING;
                // Returns false on purpose: the body stays put this tick while terrain work on the
                // recorded contacts is carried out.
                return false;
            }
            driveDiagnostic = DriveDiagnostic.CURRENT_OVERLAP;
            // Records whether the overlap came from the exact surface tier or the proxy tier, so
            // the two kinds of stop can be told apart.
            driveStopDetail = lastTerrainSweepUsedExactTier
                ? DriveStopDetail.EXACT_TIER_OVERLAP
                : DriveStopDetail.PROXY_TIER_OVERLAP;
            return false;
        }
        if (!terrainSweep.collided()) {
            clearBlockedTerrainLease();
            approvedRigidBodySupport = hasRigidBodyBlockSupport(serverLevel, to);
            // Only a forward move with drill intent is preapproved, so later forward terrain work
            // is tied to this exact target pose.
            forwardPosePreapprovedThisMove = isForwardAdvance(from, to) && hasForwardDrillIntent() ? to : null;
            driveDiagnostic = DriveDiagnostic.CLEAR;
            return true;
        }
        // The candidate pose is entered into terrain. Excavation needs the same powered,
        // straight-ahead, authorized conditions as cutting free from an overlap, plus at least one
        // contact.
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
        // Fallback when drilling is not allowed: try climbing a one-block step. BLOCKED falls
        // through to HULL_BLOCKED and releases the lease, while UNSAFE keeps it.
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
        // Neither excavation nor a step applies, so the lease is released and the hull is reported
        // blocked.
        clearBlockedTerrainLease();
        driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
        return false;
    }

    /**
     * Approves a step only if the pose raised by exactly one block is loaded, inside the border,
     * free of powder snow and entities, and reachable by a clear vertical sweep. On success
     * approvedTrackStepHeight is set to 1.0.
     */
    private DrillVehicleEntity.TrackStepDecision evaluateTrackStep(ServerLevel level, Vec3 candidatePosition, float candidateYaw) {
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
        approvedTrackStepHeight = 1.0D;
        return DrillVehicleEntity.TrackStepDecision.APPROVED;
    }

    private boolean isTrackStepVerticalSweepClear(ServerLevel level, DrillBodyGeometry.Pose base, DrillBodyGeometry.Pose raised) {
        int samples = DrillBodyGeometry.sweepSampleCount(base, raised);
        // The sample count must lie between 1 and 16, which bounds the work per check and rejects
        // degenerate or oversized sweeps.
        if (samples < 1 || samples > 16 || !isBodySweepLoadedAndInsideBorder(level, base, raised)
            || !isBodyEntitySweepCollisionFree(level, base, raised, null)) {
            return false;
        }
        // Terrain at or below one block above the base, plus 1e-7 of tolerance, is the step being
        // climbed and is not counted as a blocking hit. With base y 64.0 the limit is 65.0000001.
        double permittedRiseTop = base.y() + 1.0D + 1.0E-7D;
        DrillBodyGeometry.PreparedPose prepared = BODY_BLOCK_POSE.get();
        SurfaceNetBodySweepScratch exact = SURFACENET_BODY_SWEEP.get();
        long snapshotStarted = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        boolean snapshotPrepared = exact.prepare(level, base, raised);
        emitSurfaceSnapshotDiagnostic("track_step", exact, snapshotPrepared, snapshotStarted);
        // The exact surface path is used only when the snapshot was prepared, is exact-ready, and
        // its generation is still current. Otherwise the sampled block checks decide alone.
        boolean exactReady = snapshotPrepared
            && exact.exactReady
            && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level, exact.snapshot.generation());
        // Inclusive bound: with samples = 4 the poses checked are 0/4 through 4/4, so both
        // endpoints are tested.
        for (int sample = 0; sample <= samples; ++sample) {
            if (!DrillBodyGeometry.prepareSweepSampleInto(prepared, base, raised, sample, samples)
                || bodyTouchesPowderSnow(level, prepared)
                || !isPreparedBodyEndpointCollisionFree(level, prepared, permittedRiseTop, exactReady ? exact : null)) {
                return false;
            }
        }
        if (!exactReady) {
            return true;
        }
        DrillVehicleEntity.ExactSurfaceSweep surface = inspectExactSurfaceNetSweep(
            level, base, raised, exact, permittedRiseTop, "track_step"
        );
        // The generation is checked again after the sweep, because the snapshot may have gone
        // stale while it was being inspected.
        return surface.valid() && !surface.fromCollided() && !surface.collided()
            && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level, exact.snapshot.generation());
    }

    /**
     * Support means the body collides 0.1 below its pose in a way the terrain service accepts as
     * rigid support. The entity box must not hit blocks there, since that would be an overlap
     * rather than resting support.
     */
    private boolean hasRigidBodyBlockSupport(ServerLevel level, DrillBodyGeometry.Pose pose) {
        DrillBodyGeometry.Pose lowered = new DrillBodyGeometry.Pose(
            pose.x(), pose.y() - 0.1D, pose.z(), pose.yaw()
        );
        if (!isBodySweepLoadedAndInsideBorder(level, pose, lowered)) {
            return false;
        }
        if (bodyTouchesPowderSnow(level, lowered)) {
            return false;
        }
        // The entity's own bounding box is moved horizontally to the pose and lowered by 0.1.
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
        // During depenetration, vertical motion is removed and any step or support approval is
        // dropped, so egress stays horizontal.
        if (approvedBodyDepenetration != null) {
            approvedTrackStepHeight = 0.0D;
            approvedRigidBodySupport = false;
            trackStepCommittedThisMove = false;
            return movement.y == 0.0D ? movement : new Vec3(movement.x, 0.0D, movement.z);
        }
        double stepHeight = approvedTrackStepHeight;
        approvedTrackStepHeight = 0.0D;
        boolean supported = approvedRigidBodySupport;
        approvedRigidBodySupport = false;
        // Marks the step for prepareLandMoveCollision, which then picks TRACK_STEP mode.
        trackStepCommittedThisMove = stepHeight > 0.0D;
        double vertical = LandVehicleDriveMath.resolveTrackedVerticalMovement(
            movement.y, stepHeight, supported
        );
        return vertical == movement.y
            ? movement
            : new Vec3(movement.x, vertical, movement.z);
    }

    @Override
    protected ObjanimSurfaceDiagnosticBridge.Trace landCollisionDiagnosticTrace() {
        return surfaceDiagnosticTrace;
    }

    @Override
    protected void prepareLandMoveCollision(Vec3 previousPosition, float previousYaw, Vec3 requestedMovement, float candidateYaw) {
        surfaceNetMoveTransaction = null;
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Non-finite inputs would produce meaningless poses, so they are rejected before any
        // geometry work.
        if (!isFinite(previousPosition)
            || !isFinite(requestedMovement)
            || !Float.isFinite(previousYaw)
            || !Float.isFinite(candidateYaw)) {
            return;
        }
        DrillBodyGeometry.Pose from = bodyPose(previousPosition, previousYaw);
        // The result is discarded; only the validation done while building the pose is wanted.
        bodyPose(previousPosition.add(requestedMovement), candidateYaw);
        DrillVehicleEntity.SurfaceNetMoveMode mode = approvedBodyDepenetration != null
            ? DrillVehicleEntity.SurfaceNetMoveMode.EGRESS
            : trackStepCommittedThisMove
                ? DrillVehicleEntity.SurfaceNetMoveMode.TRACK_STEP
                : DrillVehicleEntity.SurfaceNetMoveMode.NORMAL;
        SurfaceNetBodySweepScratch scratch = SURFACENET_BODY_SWEEP.get();
        long snapshotStarted = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        boolean prepared = mode == DrillVehicleEntity.SurfaceNetMoveMode.EGRESS
            ? scratch.prepareEgressRoute(serverLevel, from, requestedMovement, candidateYaw)
            : scratch.prepareTransaction(serverLevel, from, requestedMovement, candidateYaw);
        if (surfaceDiagnosticTrace != null) {
            emitSurfaceSnapshotDiagnostic("move_transaction_" + mode.name().toLowerCase(Locale.ROOT), scratch, prepared, snapshotStarted);
        }
        // Version 6 exact data is required here, which is stricter than the track-step check.
        if (!prepared || !scratch.exactReady || !scratch.exactV6
            || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(serverLevel, scratch.snapshot.generation())) {
            return;
        }
        // Only a track step ignores low terrain, up to one block above the start plus 1e-7. NaN
        // turns the allowance off for the other modes.
        double ignoredLowSupport = mode == DrillVehicleEntity.SurfaceNetMoveMode.TRACK_STEP
            ? from.y() + 1.0D + 1.0E-7D
            : Double.NaN;
        DrillVehicleEntity.BodyBlockContacts initialContacts = null;
        if (mode == DrillVehicleEntity.SurfaceNetMoveMode.EGRESS) {
            // Egress needs the body to be in contact at sample 0, and the prepared route must
            // strictly reduce those contacts, or no transaction is recorded.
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
        // The snapshot generation is captured so a later reproof can detect terrain changes since
        // this precommit.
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
     * BLOCKED is never returned by the evaluateTrackStep shown here; approveLandPose treats it
     * like any non-APPROVED, non-UNSAFE result.
     */
    private enum TrackStepDecision {
        APPROVED,
        BLOCKED,
        UNSAFE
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

    private enum SurfaceNetMoveMode {
        NORMAL,
        TRACK_STEP,
        EGRESS
    }

    public record PendingBodyPose(
        DrillBodyGeometry.Pose from,
        DrillBodyGeometry.Pose to,
        List<BlockingContact> contacts
    ) {
        /**
         * Null parts are rejected, and contacts are copied into an immutable list so later changes
         * to the caller's list cannot affect it.
         */
        public PendingBodyPose(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to, List<BlockingContact> contacts) {
            if (from == null || to == null || contacts == null) {
                throw new IllegalArgumentException("invalid pending body pose");
            }
            contacts = List.copyOf(contacts);
            this.from = from;
            this.to = to;
            this.contacts = contacts;
        }

    }

    static {
        // Scratch objects are reused per thread to avoid allocating on every sweep. Each thread
        // gets its own, so levels ticking on different threads do not share state.
        BODY_BLOCK_POSE = ThreadLocal.withInitial(DrillBodyGeometry::newReusablePreparedPose);
        SURFACENET_BODY_SWEEP = ThreadLocal.withInitial(SurfaceNetBodySweepScratch::new);
    }

    /**
     * hitTime is presumably the sweep fraction at first contact; invalid() uses +infinity for "no
     * hit". A null contacts list becomes empty.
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

        /**
         * An invalid sweep stays invalid, and a valid sweep with no collision maps to clear() with
         * no contacts.
         */
        private DrillVehicleEntity.CandidateSweepContacts asCandidateContacts() {
            if (!this.valid) {
                return DrillVehicleEntity.CandidateSweepContacts.invalid();
            }
            return this.collided
                ? new DrillVehicleEntity.CandidateSweepContacts(true, true, this.contacts)
                : DrillVehicleEntity.CandidateSweepContacts.clear();
        }

    }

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

}
