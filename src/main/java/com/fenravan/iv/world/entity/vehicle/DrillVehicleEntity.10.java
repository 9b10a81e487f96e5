package com.fenravan.iv.world.entity.vehicle;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.drill.DrillDriveGovernor;
import com.fenravan.iv.world.drill.DrillTerrainWorkService;
import com.fenravan.iv.world.entity.MinerEntity;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrillVehicleEntity extends LandVehicleEntity {
    private static final Logger DRILL_LOGGER = LoggerFactory.getLogger(DrillVehicleEntity.class);

    private enum SurfaceNetMoveMode {
        NORMAL, TRACK_STEP, EGRESS
    }

    private enum DriveDiagnostic {
        IDLE, CLEAR, WORLD_BORDER, CHUNK_UNLOADED, INVALID_SWEEP, POWDER_SNOW, ENTITY_BLOCKED, CURRENT_OVERLAP,
        HULL_BLOCKED, TRACK_STEP, TRACK_STEP_UNSAFE, EXCAVATION_PENDING, REVERSE_EGRESS, POST_MOVE_ROLLBACK
    }

    private boolean drillPowerAvailableThisTick;
    @Nullable
    private PendingBodyPose pendingBodyPose;
    private boolean terrainFrontierCleanupPending;
    private DrillDriveGovernor.Mode terrainGovernorMode = DrillDriveGovernor.Mode.OPEN;
    private DriveDiagnostic driveDiagnostic = DriveDiagnostic.IDLE;
    private DriveStopDetail driveStopDetail = DriveStopDetail.NONE;
    @Nullable
    private String lastBodyEntityBlocker;
    @Nullable
    private String observedEntityBlocker;
    @Nullable
    private String publishedEntityBlocker;
    @Nullable
    private DriveDiagnostic observedDriveDiagnostic;
    @Nullable
    private DriveStopDetail observedStopDetail;
    @Nullable
    private DrillDriveGovernor.Mode observedGovernorMode;
    @Nullable
    private DrillTerrainWorkService.Status observedTerrainStatus;
    @Nullable
    private DrillTerrainWorkService.StopReason observedTerrainReason;
    @Nullable
    private DriveDiagnostic publishedDriveDiagnostic;
    @Nullable
    private DriveStopDetail publishedStopDetail;
    @Nullable
    private DrillDriveGovernor.Mode publishedGovernorMode;
    @Nullable
    private DrillTerrainWorkService.Status publishedTerrainStatus;
    @Nullable
    private DrillTerrainWorkService.StopReason publishedTerrainReason;
    private long telemetryObservedSince;
    private long telemetryLastPublished = Long.MIN_VALUE;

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
            // The 8192-box cap is shared across calls: callers pass in the running inspected
            // count, so a scan that starts at or past the cap is exhausted before any box is seen.
            exhausted = inspected >= 8192;
            score = 0.0;
            this.ignoreCollisionAtOrBelowY = ignoreCollisionAtOrBelowY;
        }

        private void accept(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            if (exhausted || (stopOnFirst && hit)) {
                return;
            }
            // Counting happens before the geometry test, so boxes below the ignore height or
            // outside the pose still use up the budget. Once the cap is crossed, exhausted stays
            // set until the next begin.
            if (++inspected > 8192) {
                exhausted = true;
                return;
            }
            double worldMinX = blockX + minX;
            double worldMinY = blockY + minY;
            double worldMinZ = blockZ + minZ;
            double worldMaxX = blockX + maxX;
            double worldMaxY = blockY + maxY;
            double worldMaxZ = blockZ + maxZ;
            // Boxes whose top is at or below this height are skipped. The default of negative
            // infinity ignores nothing; a finite value lets the floor under the body be excluded.
            if (worldMaxY <= ignoreCollisionAtOrBelowY) {
                return;
            }
            if (!DrillBodyGeometry.intersects(prepared, worldMinX, worldMinY, worldMinZ, worldMaxX, worldMaxY,
                    worldMaxZ)) {
                return;
            }
            hit = true;
            // In stop-on-first mode only the hit flag matters, so the penetration score is summed
            // only when scanning for every box.
            if (!stopOnFirst) {
                score += DrillBodyGeometry.penetrationScore(prepared, worldMinX, worldMinY, worldMinZ, worldMaxX,
                        worldMaxY, worldMaxZ);
            }
        }
    }

    public enum PendingSweepRecheck {
        CLEAR, BLOCKED, UNSAFE
    }

    public record BlockingContact(BlockPos blockPos, Vec3 hitPoint, Vec3 outwardNormal, boolean exactSurfaceNet,
            long snapshotGeneration, long triangleWitness) {
        public BlockingContact(BlockPos blockPos, Vec3 hitPoint, Vec3 outwardNormal) {
            this(blockPos, hitPoint, outwardNormal, false, 0L, 0L);
        }

        /**
         * The contact must have finite coordinates and a non-degenerate normal with squared length
         * of at least 1e-12. An exact surface-net contact needs a positive snapshot generation. A
         * non-exact contact must carry zero for both generation and triangle witness. The normal
         * is stored normalised and the position is stored as an immutable copy.
         */
        public BlockingContact {
            if (!(blockPos != null && hitPoint != null && outwardNormal != null && Double.isFinite(hitPoint.x)
                    && Double.isFinite(hitPoint.y) && Double.isFinite(hitPoint.z) && Double.isFinite(outwardNormal.x)
                    && Double.isFinite(outwardNormal.y) && Double.isFinite(outwardNormal.z)
                    && !(outwardNormal.lengthSqr() < 1e-12) && (!exactSurfaceNet || snapshotGeneration > 0L)
                    && (exactSurfaceNet || snapshotGeneration == 0L && triangleWitness == 0L))) {
                throw new IllegalArgumentException("invalid blocking contact");
            }
            blockPos = blockPos.immutable();
            outwardNormal = outwardNormal.normalize();
        }
    }

    public record PendingBodyPose(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to,
            List<BlockingContact> contacts) {
        public PendingBodyPose {
            if (from == null || to == null || contacts == null) {
                throw new IllegalArgumentException("invalid pending body pose");
            }
            // The contact list is copied, so later changes to the caller's list do not reach the
            // pose.
            contacts = List.copyOf(contacts);
        }
    }

    private record CandidateSweepContacts(boolean valid, boolean collided, List<BlockingContact> contacts) {
        private CandidateSweepContacts {
            // A null contact list becomes an empty list, so callers never have to test for null.
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }

        private static CandidateSweepContacts invalid() {
            return new CandidateSweepContacts(false, false, List.of());
        }

        private static CandidateSweepContacts clear() {
            return new CandidateSweepContacts(true, false, List.of());
        }
    }

    private record ExactSurfaceSweep(boolean valid, boolean fromCollided, boolean collided, double hitTime,
            List<BlockingContact> contacts) {
        private ExactSurfaceSweep {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }

        private static ExactSurfaceSweep invalid() {
            return new ExactSurfaceSweep(false, false, false, Double.POSITIVE_INFINITY, List.of());
        }
    }

    private record BodyTerrainSweep(boolean valid, boolean fromCollided, boolean collided,
            List<BlockingContact> contacts) {
        private BodyTerrainSweep {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }

        private static BodyTerrainSweep invalid() {
            return new BodyTerrainSweep(false, false, false, List.of());
        }

        /**
         * A valid sweep without a collision maps to the shared clear result and drops any contacts
         * it carried.
         */
        private CandidateSweepContacts asCandidateContacts() {
            if (!valid) {
                return CandidateSweepContacts.invalid();
            }
            return collided ? new CandidateSweepContacts(true, true, contacts) : CandidateSweepContacts.clear();
        }
    }

    private record ApprovedBodyDepenetration(DrillBodyGeometry.Pose from, BodyBlockContacts contacts) {}

    private record BodyBlockContacts(boolean valid, Map<Long, Double> ordinaryScores, Map<Long, Double> exactScores,
            long exactGeneration) {
        private boolean isEmpty() {
            return ordinaryScores.isEmpty() && exactScores.isEmpty();
        }

        private static BodyBlockContacts invalid() {
            return new BodyBlockContacts(false, Map.of(), Map.of(), 0L);
        }
    }

    private static final class SurfaceNetMoveTransaction {
        private final SurfaceNetBodySweepScratch scratch;
        private final DrillBodyGeometry.Pose from;
        private final float targetYaw;
        private final Vec3 requestedMovement;
        private final double ignoreAtOrBelowY;
        private final long generation;
        private final SurfaceNetMoveMode mode;
        @Nullable
        private final BodyBlockContacts initialContacts;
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
        drillPowerAvailableThisTick = false;
        // Opening the cargo screen switches the cutter off; an AI-driven drill also loses its
        // target and input. The operator check follows, so an unauthorised rider cannot keep the
        // cutter on.
        if (isDrillEnabled() && hasOpenCargoScreen()) {
            setDrillEnabled(false);
            if (isAiControlled()) {
                setTargetPos(null);
                setInput(false, false, false, false, false, false);
            }
        }
        if (isDrillEnabled() && !hasAuthorizedDrillOperator()) {
            setDrillEnabled(false);
        }
        // A non-simple vehicle takes its power from the parent fuel logic and always counts as
        // powered this tick.
        if (!isSimpleVehicle) {
            super.consumeSimpleFuel();
            drillPowerAvailableThisTick = true;
            return;
        }
        boolean cutterWasEnabled = isDrillEnabled();
        // Fuel is burned only while moving or cutting. When neither applies, the tick has no drill
        // power, but no fuel is spent either.
        boolean needsPower = this.isMoving() || cutterWasEnabled;
        if (!needsPower) {
            return;
        }
        // Fuel is taken from the inventory only when the internal store is empty. If that fails,
        // the cutter shuts off and riding players get an action-bar message; the message is sent
        // only if the cutter was on.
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
        // Each powered tick costs exactly one unit of simple fuel.
        setSimpleFuelAmount(this.simpleFuel - 1);
        drillPowerAvailableThisTick = true;
    }

    private boolean hasAuthorizedDrillOperator() {
        UUID owner = getOwnerUUID();
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof ServerPlayer player) {
                // When there is no owner, any player riding directly counts as an operator. A
                // player who fails the check is not tested as a miner.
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
        if (!(level() instanceof ServerLevel serverLevel) || !isDrillEnabled()) {
            setDrillLoad(0.0F);
            return null;
        }

        @Nullable
        ServerPlayer playerController = null;
        @Nullable
        MinerEntity aiController = null;
        // A riding player always wins over a miner, so the loop stops at the first player found. A
        // miner does not stop it, so the last assigned miner found becomes the AI controller.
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
        // An AI controller without both work-area corners does no terrain work, and the load
        // resets to zero.
        if (aiController != null
                && aiController.getDrillWorkAreaMin() != null
                && aiController.getDrillWorkAreaMax() != null) {
            return DrillTerrainWorkService.tickAiControlled(serverLevel, this, aiController,
                    aiController.getDrillWorkAreaMin(), aiController.getDrillWorkAreaMax());
        }
        setDrillLoad(0.0F);
        return null;
    }

    private void applyTerrainGovernor(@Nullable DrillTerrainWorkService.Result result) {
        // With no cutter or no forward intent, the governor opens and any pending frontier cleanup
        // is dropped.
        if (!isDrillEnabled() || !hasForwardDrillIntent()) {
            clearTerrainFrontierCleanup();
            terrainGovernorMode = DrillDriveGovernor.Mode.OPEN;
            return;
        }
        // A pending frontier cleanup holds the vehicle while terrain work can still progress;
        // any other result drops the cleanup.
        if (terrainFrontierCleanupPending) {
            // A result counts as retryable when it is not blocked and either made progress, was
            // throttled, or stopped for a deferral reason. While the result is retryable,
            // horizontal motion is zeroed and vertical motion is kept.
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
        // Drive diagnostics are checked before the terrain result, so a hard stop such as a world
        // border or rollback blocks even when cutting is going well.
        if (driveDiagnosticBlocksForwardMotion(driveDiagnostic)) {
            terrainGovernorMode = DrillDriveGovernor.Mode.BLOCKED;
            return;
        }
        // A null result here means the cutter is enabled but no terrain work ran, for example when
        // no controller qualified. This is treated as blocked, not open.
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
        // Deferral reasons are checked before the status switch, so a deferred PROGRESS result
        // yields DEFERRED or OPEN rather than CUTTING.
        if (isDeferredTerrainReason(result.reason())) {
            terrainGovernorMode = speculativeReamerPass
                    ? DrillDriveGovernor.Mode.OPEN
                    : DrillDriveGovernor.Mode.DEFERRED;
            return;
        }
        terrainGovernorMode = switch (result.status()) {
            case PROGRESS -> DrillDriveGovernor.Mode.CUTTING;
            case THROTTLED -> speculativeReamerPass
                    ? DrillDriveGovernor.Mode.OPEN
                    : DrillDriveGovernor.Mode.DEFERRED;
            case BLOCKED, INVALID_CONTEXT -> DrillDriveGovernor.Mode.BLOCKED;
            case DISABLED, SPINNING_UP, NO_TARGET -> DrillDriveGovernor.Mode.OPEN;
        };
    }

    /**
     * IDLE, CLEAR, TRACK_STEP, EXCAVATION_PENDING and REVERSE_EGRESS are the diagnostics that do
     * not block forward motion.
     */
    private static boolean driveDiagnosticBlocksForwardMotion(DriveDiagnostic diagnostic) {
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

    /**
     * These reasons name budget or timing limits, not obstacles. Terrain work that stops for one
     * of them may resume on a later tick.
     */
    private static boolean isDeferredTerrainReason(DrillTerrainWorkService.StopReason reason) {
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
        // Blocker names are compared with Objects.equals because they are nullable strings; every
        // other field is an enum or null and is compared by identity.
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
        // Telemetry is debounced: an observation must stay unchanged for at least 4 game ticks
        // before it can be logged. Any change in the observed tuple restarts this window, so a
        // flickering state never logs.
        if (now - telemetryObservedSince < 4L) {
            return;
        }
        boolean publicationChanged = driveDiagnostic != publishedDriveDiagnostic
                || driveStopDetail != publishedStopDetail
                || !Objects.equals(lastBodyEntityBlocker, publishedEntityBlocker)
                || terrainGovernorMode != publishedGovernorMode
                || terrainStatus != publishedTerrainStatus
                || terrainReason != publishedTerrainReason;
        // Moving with an IDLE diagnostic counts as noteworthy, so a vehicle that has input but
        // never reported a drive outcome still gets logged.
        boolean stalledUnderInput = isMoving() && driveDiagnostic == DriveDiagnostic.IDLE;
        boolean noteworthy = (driveDiagnostic != DriveDiagnostic.IDLE && driveDiagnostic != DriveDiagnostic.CLEAR)
                || stalledUnderInput
                || terrainGovernorMode != DrillDriveGovernor.Mode.OPEN
                || (terrainReason != null && terrainReason != DrillTerrainWorkService.StopReason.NONE);
        // A state that is still noteworthy but unchanged is logged again every 1200 game ticks at
        // most. The Long.MIN_VALUE sentinel makes the first noteworthy publication due right away,
        // instead of computing now minus MIN_VALUE, which would overflow.
        boolean repeatDue = noteworthy
                && (telemetryLastPublished == Long.MIN_VALUE || now - telemetryLastPublished >= 1_200L);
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

}
