package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DrillVehicleEntity extends LandVehicleEntity {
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
    private enum BodyEntityBlock {
        CLEAR,
        CRUSHABLE,
        HARD
    }

    private static final double[] HIT_PART_LONGITUDINAL = new double[] {
        -6.60D, -4.40D, -2.20D, 0.0D, 2.20D, 4.40D, 6.60D
    };
    private static final double[] HIT_PART_LATERAL = new double[] {
        -1.15D, 1.15D
    };
    private static final double[] FUEL_ACCESS_LONGITUDINAL = new double[] {
        -5.05D, -3.90D
    };
    private static final ThreadLocal<BodyEntitySweepScratch> BODY_ENTITY_SWEEP =
        ThreadLocal.withInitial(BodyEntitySweepScratch::new);
    private long lastCrushTick = Long.MIN_VALUE;
    @Nullable
    private String lastBodyEntityBlocker;

    private BodyEntityBlock classifyBodyEntitySweep(
        ServerLevel serverLevel,
        DrillBodyGeometry.Pose from,
        DrillBodyGeometry.Pose to,
        @Nullable Entity ownPassenger,
        boolean performCrush
    ) {
        BodyEntitySweepScratch sweep = BODY_ENTITY_SWEEP.get();
        // A null box means the sweep could not be sampled. In that case the sweep is treated as a
        // hard block and is never crushed.
        AABB aabb = sweep.begin(this, ownPassenger, from, to);
        if (aabb == null) {
            lastBodyEntityBlocker = "UNSAMPLED_SWEEP";
            sweep.clear();
            return BodyEntityBlock.HARD;
        }
        // The query box is padded by 15.4 horizontally and 4.28 vertically, so the consumer sees
        // entities whose own box may reach into the swept body. The exact hit test is left to the
        // consumer.
        AABB entityQueryAabb = aabb.inflate(
            15.4F,
            4.28F,
            15.4F
        );
        serverLevel.getEntities().get(EntityTypeTest.forClass(Entity.class), entityQueryAabb, sweep.consumer);
        BodyEntityBlock result = sweep.outcome();
        if (result == BodyEntityBlock.HARD) {
            lastBodyEntityBlocker = describeBodyEntityBlocker(sweep);
        }
        if (result == BodyEntityBlock.CRUSHABLE && performCrush) {
            crushBlockingLivingEntities(serverLevel, sweep);
        }
        // The scratch object is shared per thread, so it is cleared on every exit path; otherwise
        // entity references from this sweep would carry over into the next one.
        sweep.clear();
        return result;
    }

    private static String describeBodyEntityBlocker(BodyEntitySweepScratch sweep) {
        Entity blocker = sweep.hardBlocker;
        if (blocker == null) {
            return sweep.exhausted ? "INSPECTION_BUDGET" : "UNKNOWN";
        }
        // With at least 16 crushables recorded, a hard result is reported as CRUSHABLE_OVERFLOW,
        // even though a hard blocker entity was found.
        if (sweep.crushableCount >= 16) {
            return "CRUSHABLE_OVERFLOW";
        }
        return BuiltInRegistries.ENTITY_TYPE.getKey(blocker.getType()) + "#" + blocker.getId();
    }

    private static boolean isCrushableBodyEntity(Entity entity) {
        // Vehicles are never crushed, whether they are this mod's vehicle type or vanilla's.
        if (entity instanceof VehicleEntity || entity instanceof net.minecraft.world.entity.vehicle.VehicleEntity) {
            return false;
        }
        if (entity instanceof LivingEntity livingEntity && !(livingEntity instanceof Player)) {
            // A mob that carries a player anywhere in its passenger stack is not crushable, so a
            // player can never be damaged through their mount.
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
        // Crushing runs at most once every 5 game ticks; hits on the in-between ticks are skipped.
        // Long.MIN_VALUE marks that no crush has happened yet.
        if (this.lastCrushTick != Long.MIN_VALUE && gameTime - this.lastCrushTick < 5L) {
            return;
        }
        this.lastCrushTick = gameTime;
        ServerPlayer operator = null;
        for (Entity passenger : this.getPassengers()) {
            // The damage is credited to a player only if that player is seated directly in this
            // vehicle; otherwise a generic source is used.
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
            if (target != null && target.isAlive()) {
                target.hurt(source, 8.0F);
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
        // Y is left out on purpose, unlike in sameCommittedPose, so poses that differ only in
        // height count as nearly the same.
        return Math.abs(first.x() - second.x()) < 1.0e-6D &&
            Math.abs(first.z() - second.z()) < 1.0e-6D &&
            Math.abs(Mth.wrapDegrees(first.yaw() - second.yaw())) < 1.0e-4F;
    }

    private static boolean sameCommittedPose(DrillBodyGeometry.Pose first, DrillBodyGeometry.Pose second) {
        return Math.abs(first.x() - second.x()) < 1.0e-6D &&
            Math.abs(first.y() - second.y()) < 1.0e-6D &&
            Math.abs(first.z() - second.z()) < 1.0e-6D &&
            Math.abs(Mth.wrapDegrees(first.yaw() - second.yaw())) < 1.0e-4F;
    }

    private DrillVehiclePart[] createDrillParts() {
        DrillVehiclePart[] result = new DrillVehiclePart[
            HIT_PART_LONGITUDINAL.length * HIT_PART_LATERAL.length + FUEL_ACCESS_LONGITUDINAL.length
        ];
        int index = 0;
        // Only the number of offsets is used here: 7 × 2 body parts plus 2 fuel-access parts gives
        // 16 parts.
        for (double ignoredLongitudinal : HIT_PART_LONGITUDINAL) {
            for (double ignoredLateral : HIT_PART_LATERAL) {
                result[index++] = new DrillVehiclePart(
                    this,
                    DrillVehiclePart.Role.BODY,
                    2.6F,
                    4.55F
                );
            }
        }
        for (double ignoredLongitudinal : FUEL_ACCESS_LONGITUDINAL) {
            result[index++] = new DrillVehiclePart(
                this,
                DrillVehiclePart.Role.FUEL_ACCESS,
                1.55F,
                1.82F
            );
        }
        return result;
    }

    private static final class SurfaceNetBodySweepScratch {
        /**
         * 17 slots hold the start pose plus at most 16 interpolated samples.
         */
        private final DrillBodyGeometry.PreparedPose[] prepared = new DrillBodyGeometry.PreparedPose[17];
        private final DrillBodyGeometry.PreparedSweepBounds continuousBounds =
            DrillBodyGeometry.newReusablePreparedSweepBounds();
        private final DrillBodyGeometry.PreparedSweepBounds intervalBounds =
            DrillBodyGeometry.newReusablePreparedSweepBounds();
        private final double[] probeXYZ = new double[306];
        private final float[] probeDensity = new float[102];
        private final double[] triangleData = new double[196608];
        private final long[] sourceCells = new long[16384];
        private final long[] triangleWitnesses = new long[16384];
        private final DrillBodyGeometry.SurfaceTriangleSweepScratch triangleSweep =
            DrillBodyGeometry.newReusableSurfaceTriangleSweepScratch();
        private final DrillBodyGeometry.SurfaceTriangleScratch staticTriangle =
            DrillBodyGeometry.newReusableSurfaceTriangleScratch();
        private final int[] binCounts = new int[4096];
        /**
         * It has one more slot than binCounts so that prefix-sum offsets can include the end of
         * the last bin.
         */
        private final int[] binOffsets = new int[4097];
        private final int[] binCursors = new int[4096];
        private final int[] binTriangleRefs = new int[131072];
        private final int[] triangleStamps = new int[16384];
        private final int[] candidateTriangles = new int[16384];
        private final long[] proxyCells = new long[4096];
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
            int sampleCount = DrillBodyGeometry.sweepSampleCount(from, to);
            if (sampleCount < 0) {
                this.reset();
                this.diagnostic = SurfaceSnapshotDiagnostic.INVALID_SAMPLE_COUNT;
                return false;
            }
            // A pose that has not moved is probed only once. Its x, y, z must match within 1e-6
            // and its yaw within 1e-4 degrees.
            boolean exactlyStationary = sameCommittedPose(from, to);
            return prepareLinearSamples(serverLevel, from, to, exactlyStationary ? 0 : sampleCount);
        }

        private boolean prepareDepenetration(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            int sampleCount
        ) {
            // Together with the start pose, up to 16 samples give 17 poses, which is the capacity
            // of prepared.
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
            // The loop includes both ends, so sampleCount + 1 poses are probed, from `from` to
            // `to`.
            for (int index = 0; index <= sampleCount; index++) {
                DrillBodyGeometry.Pose pose = sampleCount == 0
                    ? from
                    : interpolatePose(from, to, index / (double) Math.max(1, sampleCount));
                if (!this.appendProbePose(pose)) {
                    this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                    return false;
                }
            }
            return this.publishSnapshot(serverLevel);
        }

        private boolean prepareTransaction(
            ServerLevel serverLevel,
            DrillBodyGeometry.Pose from,
            Vec3 worldMovement,
            float targetYaw
        ) {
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
            // The larger horizontal component is applied first. Example: for a movement of (0.2,
            // 0, 0.9), z moves 0.9 before x moves 0.2.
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
            // The last leg is only probed here. The path must also end on the destination computed
            // from the whole movement; if it does not, the route is refused.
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
            DrillBodyGeometry.Pose destination = new DrillBodyGeometry.Pose(
                from.x() + worldMovement.x,
                from.y() + worldMovement.y,
                from.z() + worldMovement.z,
                routeYaw
            );
            if (!DrillBodyGeometry.prepareContinuousSweepBoundsInto(this.intervalBounds, from, destination)) {
                return false;
            }
            // The route's bounds may go at most 1e-7 past the requested box. Because the box was
            // already widened by 1e-7, this gives a total slack of 2e-7 around the original sweep.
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
            // An egress route only slides sideways: any vertical movement, or any yaw change above
            // 1e-4 degrees, makes it fail.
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
            // This failure is recorded as CONTINUOUS_BOUNDS, not as POSE_PROBES.
            if (!this.appendProbePose(from)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.CONTINUOUS_BOUNDS;
                return false;
            }
            DrillBodyGeometry.Pose cursor = from;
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
            // A leg of zero length adds no poses but still counts as success.
            if (distance <= 1.0e-7D) {
                return true;
            }
            double step = 0.01D;
            // Legs are sampled every 0.01 blocks. Example: a 0.05 leg needs 5 samples. The whole
            // route shares the 17 prepared slots, so an egress longer than about 0.16 blocks in
            // total is refused.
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
            if (this.poseCount >= this.prepared.length) {
                this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                return false;
            }
            DrillBodyGeometry.PreparedPose target = this.prepared[this.poseCount];
            if (!DrillBodyGeometry.prepareInto(target, pose)) {
                this.diagnostic = SurfaceSnapshotDiagnostic.POSE_PROBES;
                return false;
            }
            // Probes are packed pose after pose, and probeXYZ holds three doubles for each probe.
            // Before the first pose is written probesPerPose is 0, and Math.max keeps the offset
            // at 0. Example: with 6 probes per pose, pose 2 starts at probe 12, which is double
            // 36.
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
            this.probesPerPose = writtenProbes;
            this.poseCount++;
            return true;
        }

        private boolean publishSnapshot(ServerLevel serverLevel) {
            int totalProbeCount = this.poseCount * this.probesPerPose;
            // totalProbeCount is computed from these same two fields, so only the poseCount check
            // can fail here; a snapshot needs at least one probed pose.
            if (this.poseCount <= 0 || totalProbeCount != this.poseCount * this.probesPerPose) {
                this.diagnostic = SurfaceSnapshotDiagnostic.INVALID_PROBE_COUNT;
                return false;
            }
            // A missing surface-net API is not treated as a failure: the method returns true with
            // exactReady left false, so callers get a prepared sweep without exact surface data.
            if (!ObjanimSurfaceNetDrillCollisionBridge.isAvailable()) {
                this.diagnostic = SurfaceSnapshotDiagnostic.API_UNAVAILABLE;
                return true;
            }
            // The request box is the continuous sweep bounds widened by 1e-7 on every side.
            // containsContinuousRoute later checks other routes against this same box, with one
            // more 1e-7 of slack.
            this.requestMinX = this.continuousBounds.minX() - 1.0e-7D;
            this.requestMinY = this.continuousBounds.minY() - 1.0e-7D;
            this.requestMinZ = this.continuousBounds.minZ() - 1.0e-7D;
            this.requestMaxX = this.continuousBounds.maxX() + 1.0e-7D;
            this.requestMaxY = this.continuousBounds.maxY() + 1.0e-7D;
            this.requestMaxZ = this.continuousBounds.maxZ() + 1.0e-7D;
            // Version 6 and later also fill triangleWitnesses; older versions use the call without
            // it.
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
            // Every snapshot problem after this point also returns true; only the diagnostic
            // records why exactReady stayed false. A false return is kept for errors in preparing
            // the poses themselves.
            if (!this.snapshot.ready()) {
                this.diagnostic = switch (this.snapshot.status()) {
                    case 2 -> SurfaceSnapshotDiagnostic.SNAPSHOT_DEFERRED_UNLOADED;
                    case 3 -> SurfaceSnapshotDiagnostic.SNAPSHOT_OVERFLOW;
                    case 4 -> SurfaceSnapshotDiagnostic.SNAPSHOT_STALE;
                    default -> SurfaceSnapshotDiagnostic.SNAPSHOT_INVALID;
                };
                return true;
            }
            if (this.snapshot.probeCount() != totalProbeCount) {
                this.diagnostic = SurfaceSnapshotDiagnostic.PROBE_MISMATCH;
                return true;
            }
            // 16384 matches the size of sourceCells, triangleWitnesses, triangleStamps and
            // candidateTriangles, so a larger count could not be indexed.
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

    }
}
