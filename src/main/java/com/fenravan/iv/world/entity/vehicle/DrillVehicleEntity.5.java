package com.fenravan.iv.world.entity.vehicle;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.drill.DrillDepenetrationPolicy;
import com.fenravan.iv.world.drill.DrillDriveGovernor;
import com.fenravan.iv.world.drill.DrillTerrainMotionPolicy;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class DrillVehicleEntity extends LandVehicleEntity {
    private static final ThreadLocal<SurfaceNetBodySweepScratch> SURFACENET_BODY_SWEEP =
            ThreadLocal.withInitial(SurfaceNetBodySweepScratch::new);

    private boolean drillPowerAvailableThisTick;
    @Nullable
    private PendingBodyPose pendingBodyPose;
    private transient @Nullable ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;

    @Nullable
    private ApprovedBodyDepenetration approvedBodyDepenetration;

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
    private java.util.UUID blockedTerrainLeaseOwner;
    private BlockedTerrainPhase blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE;
    private int blockedContactFrontierCursor;
    private int blockedEnvelopeFrontierCursor;

    private boolean terrainFrontierCleanupPending;
    private double terrainFrontierCleanupX;
    private double terrainFrontierCleanupY;
    private double terrainFrontierCleanupZ;
    private float terrainFrontierCleanupYaw;

    /**
     * A new lease is recorded only when the from/to poses or the driver differ; a matching lease
     * keeps its phase and both frontier cursors, so work resumes where it stopped.
     */
    private void retainOrBeginBlockedTerrainLease(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to, java.util.UUID driverId) {
        // A missing pose cannot be matched later, so the lease is dropped rather than left
        // half-filled.
        if (from == null || to == null) {
            clearBlockedTerrainLease();
            return;
        }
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
        // Any turn input, a missing drill power tick or a lost operator ends the right to keep the
        // lease, even when the poses still match.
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
        return blockedTerrainLeaseActive
                && pending != null
                && blockedTerrainLeaseMatches(pending.from(), pending.to(), getOwnerUUID())
                && isForwardAdvance(pending.from(), pending.to());
    }

    private boolean blockedTerrainLeaseMatchesCurrentPose() {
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
        // A null driver matches only a lease stored with a null owner.
        return driverId == null
                ? blockedTerrainLeaseOwner == null
                : driverId.equals(blockedTerrainLeaseOwner);
    }

    /**
     * Compares raw bit patterns, not values, so the lease survives only while the pose is
     * reproduced exactly; 0.0 and -0.0 count as different, and a NaN matches only a NaN with the
     * same bits.
     */
    private static boolean sameLeasePoseBits(DrillBodyGeometry.Pose pose, double x, double y, double z, float yaw) {
        return pose != null
                && Double.doubleToRawLongBits(pose.x()) == Double.doubleToRawLongBits(x)
                && Double.doubleToRawLongBits(pose.y()) == Double.doubleToRawLongBits(y)
                && Double.doubleToRawLongBits(pose.z()) == Double.doubleToRawLongBits(z)
                && Float.floatToRawIntBits(pose.yaw()) == Float.floatToRawIntBits(yaw);
    }

    private void clearBlockedTerrainLease() {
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
        PendingBodyPose pending = pendingBodyPose;
        if (pending == null) {
            clearBlockedTerrainLease();
            return false;
        }
        // The pending pose must match the lease, start from the body's current committed pose,
        // still carry blocking contacts and still point forward; otherwise the pending excavation
        // is thrown away.
        if (!pendingMatchesBlockedTerrainLease(pending)
                || !blockedTerrainLeaseMatchesCurrentPose()
                || !sameCommittedPose(current, pending.from())
                || pending.contacts().isEmpty()
                || !isForwardAdvance(pending.from(), pending.to())) {
            clearPendingExcavationPose();
            return false;
        }
        Vec3 forward = getDrillForwardVector();
        // Zero travel with the existing-contact flag set is passed here, so the check rests on
        // forward intent and facing rather than on movement this tick.
        return DrillTerrainMotionPolicy.authorizesTerrainWork(hasForwardDrillIntent(), true,
            0D, 0D, forward.x, forward.z);
    }

    /**
     * Returns 0 for an empty or negative size; floorMod keeps the offset in [0, size) even if the
     * cursor went negative.
     */
    public int terrainFrontierOffset(int size) {
        return size <= 0 ? 0 : Math.floorMod(terrainFrontierCursor, size);
    }

    /**
     * Returns whether this visit finished a full cycle over the frontier; the cursor moves on from
     * the wrapped start, not from its raw value.
     */
    public boolean advanceTerrainFrontier(int visited, int size) {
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
        // Cleanup state is kept only on the server.
        if (level().isClientSide) {
            return;
        }
        if (ordinaryMotionEnded
                && restartCompletedScan
                && isDrillEnabled()
                && hasStraightForwardCleanupIntent()
                && drillPowerAvailableThisTick
                && hasAuthorizedDrillOperator()) {
            DrillBodyGeometry.Pose pose = bodyPose(position(), getYRot());
            // A restart of an incomplete scan, or a horizontal move since the last pending
            // cleanup, starts the frontier scan over from cursor 0.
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
        // A height change alone keeps the cleanup pending but restarts the scan and records the
        // new height.
        if (Math.abs(current.y() - terrainFrontierCleanupY) >= 1.0E-7D) {
            terrainFrontierCursor = 0;
            terrainFrontierCleanupY = current.y();
        }
        return true;
    }

    private boolean sameTerrainFrontierCleanupHorizontalPose(DrillBodyGeometry.Pose current) {
        return Math.abs(current.x() - terrainFrontierCleanupX) < 1.0E-6D
                && Math.abs(current.z() - terrainFrontierCleanupZ) < 1.0E-6D
                && Math.abs(Mth.wrapDegrees(current.yaw() - terrainFrontierCleanupYaw)) < 1.0E-4F;
    }

    private void clearTerrainFrontierCleanup() {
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
        // Only a straight backward move with a retreat request qualifies; powder snow or entity
        // overlap at the start pose rules it out before any sampling.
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
        // The exact surface snapshot is used only when it was prepared, is the expected version
        // and is still current; otherwise contacts fall back to the ordinary check with index -1.
        boolean exactReady = prepared && exact.exactReady && exact.exactV6
                && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                level, exact.snapshot.generation());
        BodyBlockContacts current = inspectBodyBlockContacts(
                level, from, exactReady ? exact : null, exactReady ? 0 : -1);
        if (!current.valid()
                || current.isEmpty()
                || !strictlyReducesAcrossBodySweep(
                level, from, to, current, exactReady ? exact : null)) {
            return false;
        }
        // Approval replaces any pending forward excavation and the blocked lease, so the reverse
        // move is not mixed with a forward one.
        approvedBodyDepenetration = new ApprovedBodyDepenetration(from, current);
        pendingBodyPose = null;
        clearBlockedTerrainLease();
        return true;
    }

    /**
     * Rechecks against the pose actually reached, using the contacts stored at approval; no exact
     * snapshot is passed, since the prepared one may no longer line up with this pose.
     */
    private boolean approveCommittedReverseDepenetration(
            ServerLevel level,
            ApprovedBodyDepenetration approved,
            DrillBodyGeometry.Pose actual) {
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
        // A prepared exact snapshot holds the start pose plus one pose per sample, so its count
        // must be samples + 1 or its indices would not line up with the sweep.
        if (samples < 1 || exact != null && exact.poseCount != samples + 1) {
            return false;
        }
        BodyBlockContacts previous = fromContacts;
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
            // The first sample may reach zero contacts; once the body is clear, any later sample
            // that touches a block again rejects the whole sweep.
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
        // Worked example: 0.034 blocks of travel gives ceil(3.4) = 4 samples; a zero-length move
        // still gets one sample, and anything past 0.16 blocks returns -1.
        int samples = Math.max(1, (int) Math.ceil(translation / 0.01D));
        return samples <= 16 ? samples : -1;
    }

    private boolean strictlyReducesPreparedEgressRoute(
            ServerLevel level, SurfaceNetBodySweepScratch exact, BodyBlockContacts fromContacts) {
        // Needs a current exact snapshot with at least the start and one further pose, and
        // starting contacts taken from that same generation.
        if (exact == null || !exact.exactReady || !exact.exactV6
                || exact.poseCount < 2
                || fromContacts == null
                || !fromContacts.valid()
                || fromContacts.isEmpty()
                || fromContacts.exactGeneration() != exact.snapshot.generation()) {
            return false;
        }
        BodyBlockContacts previous = fromContacts;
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
        // The snapshot is checked again at the end, because it may have gone stale while the poses
        // were walked.
        return ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                level, exact.snapshot.generation());
    }

    // Every remaining contact must already exist and not grow, and the total score must drop.
    private static boolean strictlyReducesContacts(BodyBlockContacts from, BodyBlockContacts to) {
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
        double fromTotal = fromOrdinary + fromExact;
        return Double.isFinite(fromTotal)
                && Double.isFinite(toTotal)
                && toTotal < fromTotal - 1.0E-10D;
    }

    private static double contactScoreTotal(Map<Long, Double> scores) {
        // A NaN total makes every later comparison false, so a null map or any non-positive,
        // non-finite or null entry rejects the whole comparison.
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
        // Any turn or height change beyond the small tolerances disqualifies the move as straight
        // reverse.
        if (Math.abs(Mth.wrapDegrees(to.yaw() - from.yaw())) > 0.0001F || Math.abs(to.y() - from.y()) > 1.0E-7D) {
            return false;
        }
        Vec3 forward = getDrillForwardVector();
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        // This is the cross product with the forward vector, the sideways part of the move; it
        // must be close to zero.
        double lateral = dx * forward.z - dz * forward.x;
        return Math.abs(lateral) <= 1.0E-7D
                && DrillDepenetrationPolicy.isReverseTranslation(dx, dz, forward.x, forward.z);
    }

    private boolean isForwardAdvance(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to) {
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
        return new DrillBodyGeometry.Pose(
                from.x() + (to.x() - from.x()) * progress,
                from.y() + (to.y() - from.y()) * progress,
                from.z() + (to.z() - from.z()) * progress,
                from.yaw() + Mth.wrapDegrees(to.yaw() - from.yaw()) * (float) progress);
    }

    private BodyBlockContacts inspectBodyBlockContacts(ServerLevel level, DrillBodyGeometry.Pose pose) {
        SurfaceNetBodySweepScratch exact = SURFACENET_BODY_SWEEP.get();
        long started = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        // Preparing from the pose to itself gives a single-pose snapshot, read at index 0.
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
        return inspectBodyBlockContacts(level, pose, exact, -1);
    }

    public record PendingBodyPose(
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            List<BlockingContact> contacts) {
        public PendingBodyPose {
            if (from == null || to == null || contacts == null) {
                throw new IllegalArgumentException("invalid pending body pose");
            }
            // The copy keeps later changes to the caller's list from reaching the stored contacts.
            contacts = List.copyOf(contacts);
        }
    }

    private record ApprovedBodyDepenetration(
            DrillBodyGeometry.Pose from,
            BodyBlockContacts contacts) {
    }

    private enum BlockedTerrainPhase {
        CONTACT_GATE,
        ENVELOPE
    }

    private record BodyBlockContacts(
            boolean valid,
            Map<Long, Double> ordinaryScores,
            Map<Long, Double> exactScores,
            long exactGeneration) {
        private boolean isEmpty() {
            return ordinaryScores.isEmpty() && exactScores.isEmpty();
        }

        private static BodyBlockContacts invalid() {
            return new BodyBlockContacts(false, Map.of(), Map.of(), 0L);
        }
    }

}
