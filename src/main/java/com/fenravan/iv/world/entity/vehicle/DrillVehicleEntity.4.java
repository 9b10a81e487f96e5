package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.drill.DrillDriveGovernor;
import com.fenravan.iv.world.drill.DrillTerrainMotionPolicy;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DrillVehicleEntity extends LandVehicleEntity {
    private enum SurfaceNetMoveMode { NORMAL, TRACK_STEP, EGRESS }
    private enum SurfaceRouteDiagnosticPass { PRECOMMIT, HARD_RESOLVED, POST_COMMIT }
    private enum BodyEntityBlock { CLEAR, CRUSHABLE, HARD }
    private enum BlockedTerrainPhase { CONTACT_GATE, ENVELOPE }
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

    public enum PendingSweepRecheck { CLEAR, BLOCKED, UNSAFE }

    public record PendingBodyPose(
            DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to, List<BlockingContact> contacts) {
        public PendingBodyPose {
            if (from == null || to == null || contacts == null) {
                throw new IllegalArgumentException("invalid pending body pose");
            }
            contacts = List.copyOf(contacts);
        }
    }

    private record CandidateSweepContacts(
            boolean valid, boolean collided, List<BlockingContact> contacts) {
        private CandidateSweepContacts {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }
        private static CandidateSweepContacts invalid() {
            return new CandidateSweepContacts(false, false, List.of());
        }
        private static CandidateSweepContacts clear() {
            return new CandidateSweepContacts(true, false, List.of());
        }
    }

    private record BodyTerrainSweep(
            boolean valid, boolean fromCollided, boolean collided, List<BlockingContact> contacts) {
        private BodyTerrainSweep {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }
        private static BodyTerrainSweep invalid() {
            return new BodyTerrainSweep(false, false, false, List.of());
        }
        private CandidateSweepContacts asCandidateContacts() {
            if (!valid) return CandidateSweepContacts.invalid();
            return collided
                    ? new CandidateSweepContacts(true, true, contacts)
                    : CandidateSweepContacts.clear();
        }
    }

    private record ApprovedBodyDepenetration(
            DrillBodyGeometry.Pose from, BodyBlockContacts contacts) { }

    private boolean drillPowerAvailableThisTick;
    private @Nullable PendingBodyPose pendingBodyPose;
    private @Nullable SurfaceNetMoveTransaction surfaceNetMoveTransaction;
    private @Nullable ApprovedBodyDepenetration approvedBodyDepenetration;
    private boolean depenetrationCommittedThisMove;
    private boolean forwardTerrainWorkAuthorizedThisTick;
    // Forward target pose approved before the move; consumed when the move is committed.
    private @Nullable DrillBodyGeometry.Pose forwardPosePreapprovedThisMove;
    private boolean groundedSupportHorizontalCommitThisMove;
    private int terrainFrontierCursor;
    private boolean blockedTerrainLeaseActive;
    private BlockedTerrainPhase blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE;
    private int blockedContactFrontierCursor;
    private int blockedEnvelopeFrontierCursor;
    private double terrainFrontierCleanupY;
    private DriveDiagnostic driveDiagnostic = DriveDiagnostic.IDLE;
    private DriveStopDetail driveStopDetail = DriveStopDetail.NONE;
    private boolean lastTerrainSweepUsedExactTier;

    @Override protected boolean approveCommittedLandPose(Vec3 previousPosition, float previousYaw) {
        // Only the server judges committed poses; the client always accepts its own position.
        if (!(level() instanceof ServerLevel serverLevel)) return true;
        // Each per-move approval slot is read once and cleared before anything can return, so a
        // rejected or skipped move never leaves a stale transaction, depenetration or preapproved
        // pose for the next commit.
        SurfaceNetMoveTransaction exactMove = surfaceNetMoveTransaction;
        surfaceNetMoveTransaction = null;
        ApprovedBodyDepenetration approved = approvedBodyDepenetration;
        approvedBodyDepenetration = null;
        DrillBodyGeometry.Pose forwardPreapproved = forwardPosePreapprovedThisMove;
        forwardPosePreapprovedThisMove = null;

        DrillBodyGeometry.Pose actual = bodyPose(position(), getYRot());
        DrillBodyGeometry.Pose previous = bodyPose(previousPosition, previousYaw);
        // Capture the retained frontier cleanup before the move is judged.
        boolean retainedFrontierCleanup = retainTerrainFrontierCleanupAt(previous);
        // A surface-net move that fails its post-commit re-proof rolls back the whole move and
        // drops all excavation state, whatever else was approved.
        if (exactMove != null
                && !approveCommittedSurfaceNetMove(serverLevel, exactMove, previous, actual)) {
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            driveDiagnostic = DriveDiagnostic.POST_MOVE_ROLLBACK;
            driveStopDetail = DriveStopDetail.EXACT_MOVE_REPROOF;
            return false;
        }
        // An approved depenetration is only honoured when the move started exactly at the approved
        // pose and actually changed it; any other outcome rolls back.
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
            // Travel under 1.0E-7 counts as no vertical change. Otherwise the body may rise any
            // amount but may sink at most 0.1, and only when it ended on ground or hit something
            // vertically; e.g. a drop of 0.05 onto ground is kept, a drop of 0.2 is not.
            boolean supportedVerticalResolution = Math.abs(verticalTravel) < 1.0E-7D
                    || verticalTravel >= -0.1
                            && (verticalCollision || onGround());
            if (supportedVerticalResolution) {
                // Only a real height change restarts the frontier scan, since the cleanup rows are
                // tied to the recorded height.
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

        if (sameCommittedPose(actual, previous)) {
            // A move that did not change the committed pose is accepted, but forward work
            // continues only if a blocked pending pose is still valid from here.
            forwardTerrainWorkAuthorizedThisTick = hasValidBlockedForwardPending(previous);
            return true;
        }
        // Any real pose change invalidates frontier progress and the blocked lease, which were
        // tied to the old pose.
        terrainFrontierCursor = 0;
        clearBlockedTerrainLease();
        clearTerrainFrontierCleanup();

        boolean entitySweepClear = classifyBodyEntitySweep(serverLevel, previous, actual, null, false)
                != BodyEntityBlock.HARD;
        if (entitySweepClear && isBodyPoseCollisionFree(serverLevel, previous, actual)) {
            pendingBodyPose = null;
            Vec3 axis = getDrillForwardVector();
            // Terrain work after a clear move needs a preapproved forward pose as well as forward
            // travel along the drill axis.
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
        // The horizontal-only fallback is allowed only when it lands exactly on the pose
        // preapproved before the move, so it never commits an unproven target.
        boolean samePreapprovedHorizontalTarget = forwardPreapproved != null
                && sameCommittedPose(horizontal, forwardPreapproved);
        // The entity and terrain sweeps run only when the target matches; otherwise the sweep is
        // treated as invalid without querying the world.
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
            // Marks that the committed height differs from what the movement step produced.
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
        if (DrillTerrainMotionPolicy.preservesBlockedForwardPendingAfterSupportRollback(
                hasForwardDrillIntent(), validBlockedForwardPending, entitySweepClear,
                verticalCollision, onGround(), actual.x() - previous.x(),
                actual.y() - previous.y(), actual.z() - previous.z(),
                Mth.wrapDegrees(actual.yaw() - previous.yaw()),
                0.1)) {
            // The pending pose and lease are kept so excavation can continue, yet the move itself
            // is still rejected.
            forwardTerrainWorkAuthorizedThisTick = true;
            driveDiagnostic = DriveDiagnostic.EXCAVATION_PENDING;
            return false;
        }

        pendingBodyPose = null;
        forwardTerrainWorkAuthorizedThisTick = false;
        clearBlockedTerrainLease();
        driveDiagnostic = DriveDiagnostic.POST_MOVE_ROLLBACK;
        // Stop detail priority: an entity block wins, then a grounded vertical collision, else
        // terrain.
        driveStopDetail = !entitySweepClear ? DriveStopDetail.ENTITY_REPROOF
                : verticalCollision && onGround() ? DriveStopDetail.SUPPORT_CONFLICT
                : DriveStopDetail.TERRAIN_REPROOF;
        return false;
    }

    private boolean approveCommittedSurfaceNetMove(
            ServerLevel level, SurfaceNetMoveTransaction transaction,
            DrillBodyGeometry.Pose previous, DrillBodyGeometry.Pose actual) {
        Vec3 resolved = transaction.resolvedMovement;
        // Any mismatch between the transaction and what was committed (start pose, yaw within
        // 0.0001 degrees, movement delta, or a newer collision snapshot generation) rejects the
        // move before the route is re-proven.
        if (transaction.failed || transaction.guardOpen || !transaction.hardQueryCompleted
                || resolved == null
                || !sameCommittedPose(previous, transaction.from)
                || Math.abs(Mth.wrapDegrees(actual.yaw() - transaction.targetYaw))
                        > 0.0001F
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
        boolean requestedPoseChange = Math.abs(transaction.requestedMovement.x) > 1.0E-7D
                || Math.abs(transaction.requestedMovement.z) > 1.0E-7D
                || Math.abs(Mth.wrapDegrees(transaction.targetYaw - previous.yaw()))
                        > 0.0001F;
        // A requested translation or turn that left the pose unchanged is treated as a failed
        // move, not a success.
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
        return validateSpawnBody(level, null);
    }

    public boolean validateSpawnBody(ServerLevel level, @Nullable Entity placingEntity) {
        DrillBodyGeometry.Pose pose = bodyPose(position(), getYRot());
        // The pose is swept against itself, which tests only the static body at spawn; entities
        // are then checked, ignoring the placing entity.
        if (!isBodyPoseCollisionFree(level, pose, pose)) return false;
        return isBodyEntityCollisionFree(level, pose, placingEntity);
    }

    public @Nullable PendingBodyPose getPendingBodyPose() {
        return pendingBodyPose;
    }

    public boolean usesBlockedTerrainEnvelope(PendingBodyPose pending) {
        // Any lost precondition (intent, steering, power, operator or pose drift) drops the whole
        // excavation state, not just the envelope flag.
        if (pending == null || !pendingMatchesBlockedTerrainLease(pending) || !hasForwardDrillIntent()
                || left || right || !isDrillEnabled() || !drillPowerAvailableThisTick
                || !hasAuthorizedDrillOperator() || !blockedTerrainLeaseMatchesCurrentPose()) {
            clearPendingExcavationPose();
            return false;
        }
        return blockedTerrainPhase == BlockedTerrainPhase.ENVELOPE;
    }

    public void beginBlockedTerrainEnvelope(PendingBodyPose previousPending) {
        PendingBodyPose refreshed = pendingBodyPose;
        // Both the pose held when work began and the current one must still match the lease; a
        // refresh between them would otherwise carry stale contacts into the envelope.
        if (!pendingMatchesBlockedTerrainLease(previousPending)
                || !pendingMatchesBlockedTerrainLease(refreshed)
                || !hasForwardTerrainWorkAuthorization()) {
            clearPendingExcavationPose();
            return;
        }
        // The contact scan restarts each time the envelope is entered.
        blockedContactFrontierCursor = 0;
        // Keep the envelope cursor when the envelope phase is already active.
        if (blockedTerrainPhase != BlockedTerrainPhase.ENVELOPE) blockedEnvelopeFrontierCursor = 0;
        blockedTerrainPhase = BlockedTerrainPhase.ENVELOPE;
    }

    public void finishBlockedTerrainEnvelope(PendingBodyPose previousPending) {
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
        // An empty or negative frontier size has no valid offset; return 0 without touching the
        // lease.
        if (size <= 0) return 0;
        if (!pendingMatchesBlockedTerrainLease(pending)) {
            clearPendingExcavationPose();
            return 0;
        }
        int cursor = envelope ? blockedEnvelopeFrontierCursor : blockedContactFrontierCursor;
        // floorMod keeps the result in 0..size-1 even if the cursor is negative or was set against
        // a larger frontier.
        return Math.floorMod(cursor, size);
    }

    public boolean advanceBlockedTerrainFrontier(
            PendingBodyPose pending, boolean envelope, int visited, int size) {
        boolean currentEnvelope = blockedTerrainPhase == BlockedTerrainPhase.ENVELOPE;
        if (size <= 0) return false;
        // Cursors belong to one phase only; a call for the other phase neither moves a cursor nor
        // reports completion.
        if (!pendingMatchesBlockedTerrainLease(pending)) {
            clearPendingExcavationPose();
            return false;
        }
        if (envelope != currentEnvelope) {
            return false;
        }
        // The stored cursor is reduced modulo the current size, so a frontier that shrank since
        // the last tick still yields a start inside 0..size-1.
        int start = blockedTerrainFrontierOffset(pending, envelope, size);
        boolean complete = DrillDriveGovernor.frontierCycleComplete(
                start, visited, size);
        int next = DrillDriveGovernor.nextFrontierCursor(
                start, visited, size);
        if (envelope) blockedEnvelopeFrontierCursor = next;
        else blockedContactFrontierCursor = next;
        return complete;
    }

    public PendingSweepRecheck recheckPendingExcavationSweep() {
        if (!(level() instanceof ServerLevel serverLevel)) return PendingSweepRecheck.UNSAFE;
        PendingBodyPose pending = pendingBodyPose;
        DrillBodyGeometry.Pose current = bodyPose(position(), getYRot());
        // The pending pose must start where the body is now; a drifted body aborts rather than
        // rechecking a sweep from elsewhere.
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
        if (!refreshed.collided()) {
            // A path that is now clear ends the excavation normally: pending state and the lease
            // are dropped, but frontier cleanup is kept.
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            return PendingSweepRecheck.CLEAR;
        }
        // A collision with no reported contacts gives nothing to excavate, so it is treated as
        // unsafe.
        if (refreshed.contacts().isEmpty()) {
            clearPendingExcavationPose();
            driveDiagnostic = DriveDiagnostic.HULL_BLOCKED;
            return PendingSweepRecheck.UNSAFE;
        }
        // The pending pose is rebuilt with the fresh contacts so later work targets blocks that
        // still exist.
        pendingBodyPose = new PendingBodyPose(
                pending.from(), pending.to(), refreshed.contacts());
        return PendingSweepRecheck.BLOCKED;
    }

    public boolean hasForwardDrillIntent() { return forward && !backward; }

    public boolean hasForwardTerrainWorkAuthorization() {
        // With an active blocked lease, terrain work also requires no steering and that both pose
        // and pending still match the lease.
        return !level().isClientSide
                && hasForwardDrillIntent()
                && (!blockedTerrainLeaseActive
                        || (!left && !right && blockedTerrainLeaseMatchesCurrentPose()
                                && pendingMatchesBlockedTerrainLease(pendingBodyPose)))
                && forwardTerrainWorkAuthorizedThisTick;
    }

    public boolean isRetreatIntent() { return backward && !forward; }

    public void clearPendingExcavationPose() {
        // On the client this does nothing; excavation state is owned by the server.
        if (!level().isClientSide) {
            pendingBodyPose = null;
            forwardTerrainWorkAuthorizedThisTick = false;
            clearBlockedTerrainLease();
            clearTerrainFrontierCleanup();
        }
    }

}
