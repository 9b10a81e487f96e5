package com.fenravan.iv.world.entity.vehicle;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DrillVehicleEntity extends LandVehicleEntity {

    /**
     * Reason a body sweep cannot be evaluated; only CLEAR lets terrain checks go ahead.
     */
    private enum BodySweepGate {
        CLEAR, WORLD_BORDER, CHUNK_UNLOADED, INVALID_SWEEP
    }

    /**
     * CRUSHABLE sits between the two outcomes: egress accepts it, while the sweep collision-free
     * check only accepts CLEAR.
     */
    private enum BodyEntityBlock {
        CLEAR, CRUSHABLE, HARD
    }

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

    private transient @Nullable ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;

    /**
     * Long.MIN_VALUE never equals a game tick, so the first budget call always resets the counter.
     */
    private long surfaceNetCollisionBudgetTick = Long.MIN_VALUE;
    private int surfaceNetCollisionAxisTests;

    /**
     * Contacts are copied into an immutable list, with null treated as empty, so callers cannot
     * alter a result after it is built.
     */
    private record CandidateSweepContacts(boolean valid, boolean collided, List<BlockingContact> contacts) {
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

    private record ExactSurfaceSweep(boolean valid, boolean fromCollided, boolean collided,
                                     double hitTime, List<BlockingContact> contacts) {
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
         * An invalid terrain sweep stays invalid, and a clear one drops any contacts it carried.
         */
        private CandidateSweepContacts asCandidateContacts() {
            if (!valid) return CandidateSweepContacts.invalid();
            return collided ? new CandidateSweepContacts(true, true, contacts)
                    : CandidateSweepContacts.clear();
        }
    }

    private ExactSurfaceSweep finishExactSurfaceSweepDiagnostic(String phase, String reason,
                                                                ExactSurfaceSweep result,
                                                                SurfaceNetBodySweepScratch exact,
                                                                DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to,
                                                                long startedNanos, int axisStart) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = surfaceDiagnosticTrace;
        if (trace == null) return result;
        // A start time of zero means the phase was not timed and is reported as zero elapsed; the
        // clamp keeps a backwards clock reading from going negative.
        long elapsed = startedNanos == 0L ? 0L : Math.max(0L, System.nanoTime() - startedNanos);
        // Axis tests are read as the difference from the count taken when the sweep started,
        // clamped at zero.
        int axisUsed = Math.max(0, exact.axisTests - axisStart);
        trace.timedEvent("iv.drill.ccd", phase, elapsed, () -> "entity=" + getId()
                + ";tick=" + level().getGameTime() + ";reason=" + reason
                + ";valid=" + result.valid() + ";fromCollided=" + result.fromCollided()
                + ";collided=" + result.collided() + ";hitTime=" + result.hitTime()
                + ";contacts=" + result.contacts().size() + ";generation=" + exact.snapshot.generation()
                + ";candidates=" + exact.candidateCount + ";axisTests=" + axisUsed
                + ";from=" + from.x() + "," + from.y() + "," + from.z() + "," + from.yaw()
                + ";to=" + to.x() + "," + to.y() + "," + to.z() + "," + to.yaw());
        // Only the first contact is written out in detail, and only for a valid sweep that
        // actually collided with recorded contacts.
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
        resetSurfaceNetBudget(level);
        // Per-tick cap of 196_608 axis tests, shared by movement sweeps and mutation claims; never
        // negative once the tick's usage has grown past the cap.
        return Math.max(0, 196_608 - surfaceNetCollisionAxisTests);
    }

    // Reserves a fixed axis-test allotment per target block from the same per-tick budget used by movement.
    public int claimSurfaceNetMutationBlockBudget(ServerLevel level, int requestedBlocks) {
        if (level == null || level != level() || requestedBlocks <= 0) {
            return 0;
        }
        // Each block costs a flat 512 axis tests, so a fresh tick allows at most 196_608 / 512 =
        // 384 blocks; the grant is cut to what remains and is all or nothing after that.
        int allowed = Math.min(requestedBlocks, remainingSurfaceNetAxisTests(level) / 512);
        return allowed > 0 && chargeSurfaceNetAxisTests(level, allowed * 512)
                ? allowed
                : 0;
    }

    private boolean chargeSurfaceNetAxisTests(ServerLevel level, int used) {
        resetSurfaceNetBudget(level);
        // Rejects negative charges and anything that would push the tick's total past the cap; a
        // rejected charge leaves the counter unchanged.
        if (used < 0 || used > 196_608 - surfaceNetCollisionAxisTests) {
            return false;
        }
        surfaceNetCollisionAxisTests += used;
        return true;
    }

    private void resetSurfaceNetBudget(ServerLevel level) {
        long tick = level.getGameTime();
        // The counter resets lazily on the first budget call in a new game tick, so no per-tick
        // hook is needed.
        if (surfaceNetCollisionBudgetTick == tick) {
            return;
        }
        surfaceNetCollisionBudgetTick = tick;
        surfaceNetCollisionAxisTests = 0;
    }

    private CandidateSweepContacts inspectStaticCutterOverlapContacts(ServerLevel level,
                                                                      DrillBodyGeometry.Pose from) {
        // Tests the body at rest, with from as both ends, so the border and chunk gate covers just
        // that pose.
        if (!isBodySweepLoadedAndInsideBorder(level, from, from)) {
            return CandidateSweepContacts.invalid();
        }
        DrillBodyGeometry.PreparedPose prepared = DrillBodyGeometry.prepare(from);
        if (prepared == null) return CandidateSweepContacts.invalid();
        Vec3 axis = getDrillForwardVector();
        // A forward vector that is non-finite or near zero length gives no direction to test entry
        // against.
        if (!isFinite(axis) || axis.lengthSqr() < 1.0e-12) return CandidateSweepContacts.invalid();
        return inspectPreparedEnteringBodyContacts(level, prepared, axis.x, axis.z, null, 0, null);
    }

    private CandidateSweepContacts inspectPreparedEnteringBodyContacts(
            ServerLevel level, DrillBodyGeometry.PreparedPose prepared, double movementX, double movementZ,
            @Nullable SurfaceNetBodySweepScratch exact, int poseIndex,
            @Nullable DrillBodyGeometry.PreparedPose previousPrepared) {
        if (prepared == null) return CandidateSweepContacts.invalid();
        // The 1e-7 nudges keep a bound lying exactly on a block face from pulling in the
        // neighbouring block; for example maxX = 5.0 gives block 4, not 5.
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
                    // Proxy cells belong to the surface-net scratch and are skipped here so that
                    // terrain is not counted twice.
                    if (exact != null && exact.isProxyCell(pos.asLong())) continue;
                    if (isOrdinaryTrackableSnow(level, pos, state)) continue;
                    VoxelShape localShape = state.getCollisionShape(level, pos, context);
                    if (localShape.isEmpty()
                            || !DrillBodyGeometry.intersects(prepared, x, y, z, x + 1.0, y + 1.0, z + 1.0)) {
                        continue;
                    }
                    // More than 768 intersecting non-empty cells makes the whole scan invalid
                    // rather than giving a partial answer.
                    if (++hullCells > 768) return CandidateSweepContacts.invalid();
                    shapeScan.begin(prepared, x, y, z, inspectedShapeBoxes, movementX, movementZ);
                    localShape.forAllBoxes(shapeScan.consumer);
                    inspectedShapeBoxes = shapeScan.inspected;
                    // The box budget ran out partway through a shape, so the result is unknown and
                    // is reported as invalid.
                    if (shapeScan.exhausted) {
                        return CandidateSweepContacts.invalid();
                    }
                    if (!shapeScan.physicalHit) {
                        continue;
                    }
                    // A physical hit counts as a collision even when it gives no excavation
                    // contact.
                    collided = true;
                    BlockingContact contact = shapeScan.excavationContact;
                    long packed = BlockPos.asLong(x, y, z);
                    if (contact != null) {
                        if (unique == null) unique = new HashSet<>();
                        // At most one contact per block position, and more than 512 distinct
                        // contacts makes the scan invalid.
                        if (unique.add(packed)) {
                            if (contacts == null) contacts = new ArrayList<>();
                            contacts.add(contact);
                            if (contacts.size() > 512) {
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
        if (previous == null || current == null || currentPoint == null || outwardNormal == null) {
            return false;
        }
        // Splits the point's offset from the current pose into forward (u), lateral (w) and height
        // parts; yaw in degrees turns into forward (-sin, cos) and lateral (cos, sin).
        double dx = currentPoint.x - current.x();
        double dz = currentPoint.z - current.z();
        double yaw = Math.toRadians(current.yaw());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double lateralX = Math.cos(yaw);
        double lateralZ = Math.sin(yaw);
        double localU = dx * forwardX + dz * forwardZ;
        double localW = dx * lateralX + dz * lateralZ;
        double localY = currentPoint.y - current.y();

        double previousYaw = Math.toRadians(previous.yaw());
        double previousForwardX = -Math.sin(previousYaw);
        double previousForwardZ = Math.cos(previousYaw);
        double previousLateralX = Math.cos(previousYaw);
        double previousLateralZ = Math.sin(previousYaw);
        // Puts the same body-local point back in the previous pose, so the difference is the
        // point's motion, including any from rotation.
        double previousX = previous.x() + previousForwardX * localU + previousLateralX * localW;
        double previousY = previous.y() + localY;
        double previousZ = previous.z() + previousForwardZ * localU + previousLateralZ * localW;
        double velocityX = currentPoint.x - previousX;
        double velocityY = currentPoint.y - previousY;
        double velocityZ = currentPoint.z - previousZ;
        double speedSquared = velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ;
        // A point that hardly moved, or a non-finite motion, is never treated as entering.
        if (!Double.isFinite(speedSquared) || speedSquared <= 1.0e-16) {
            return false;
        }
        // Entering means moving into the surface against the outward normal by more than a small
        // tolerance; sliding along it does not count.
        return velocityX * outwardNormal.x + velocityY * outwardNormal.y + velocityZ * outwardNormal.z
                < -1.0e-7;
    }

    private boolean isBodyPoseCollisionFree(ServerLevel level, DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to) {
        BodyTerrainSweep sweep = inspectBodyTerrainSweep(level, from, to);
        if (!sweep.valid()) return false;
        // Free only when the sweep is valid and neither the start pose nor the motion hits
        // anything.
        return !sweep.fromCollided() && !sweep.collided();
    }

    private boolean isBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.Pose pose) {
        BodyTerrainSweep sweep = inspectBodyTerrainSweep(level, pose, pose);
        // Sweeping a pose to itself checks only that pose; the collided flag is ignored.
        return sweep.valid() && !sweep.fromCollided();
    }

    private boolean isPreparedBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.PreparedPose prepared) {
        return isPreparedBodyEndpointCollisionFree(level, prepared, Double.NEGATIVE_INFINITY);
    }

    private boolean isPreparedBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.PreparedPose prepared,
                                                        double ignoreCollisionAtOrBelowY) {
        return isPreparedBodyEndpointCollisionFree(level, prepared, ignoreCollisionAtOrBelowY, null);
    }

    private boolean isPreparedBodyEndpointCollisionFree(ServerLevel level, DrillBodyGeometry.PreparedPose prepared,
                                                        double ignoreCollisionAtOrBelowY,
                                                        @Nullable SurfaceNetBodySweepScratch exact) {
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
                    if (++hullCells > 768) return false;
                    shapeScan.begin(prepared, x, y, z, inspectedShapeBoxes, true, ignoreCollisionAtOrBelowY);
                    localShape.forAllBoxes(shapeScan.consumer);
                    inspectedShapeBoxes = shapeScan.inspected;
                    // Running out of budget counts as blocked, the same as a real hit.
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
        return bodySweepGate(level, from, to) == BodySweepGate.CLEAR;
    }

    private static BodySweepGate bodySweepGate(ServerLevel level, DrillBodyGeometry.Pose from,
                                               DrillBodyGeometry.Pose to) {
        DrillBodyGeometry.PreparedSweepBounds broadphase = BODY_SWEEP_BOUNDS.get();
        // Zero padding keeps the border test on the body's physical swept bounds.
        if (!DrillBodyGeometry.prepareSweepBoundsInto(broadphase, from, to, 0.0)) {
            return BodySweepGate.INVALID_SWEEP;
        }
        AABB physicalAabb = new AABB(broadphase.minX(), broadphase.minY(), broadphase.minZ(), broadphase.maxX(),
                broadphase.maxY(), broadphase.maxZ());
        if (!level.getWorldBorder().isWithinBounds(physicalAabb)) {
            return BodySweepGate.WORLD_BORDER;
        }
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
                // getChunkNow never loads a chunk, so one missing chunk in the padded range stops
                // the sweep and nothing is generated along the way.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return BodySweepGate.CHUNK_UNLOADED;
                }
            }
        }
        return BodySweepGate.CLEAR;
    }

    private static boolean isOrdinaryTrackableSnow(ServerLevel level, BlockPos pos, BlockState state) {
        // Only snow classified as ordinary is skipped; snow shaped like a ramp still takes part in
        // collision.
        return state.is(Blocks.SNOW) && ObjanimSurfaceNetCollisionBridge.classifySnowRamp(level, pos, state)
                == ObjanimSurfaceNetCollisionBridge.SnowRampClassification.ORDINARY_SNOW;
    }

    private boolean bodyTouchesPowderSnow(ServerLevel level, DrillBodyGeometry.Pose pose) {
        DrillBodyGeometry.PreparedPose prepared = BODY_BLOCK_POSE.get();
        // If the pose cannot be prepared the body is treated as touching powder snow.
        return !DrillBodyGeometry.prepareInto(prepared, pose) || bodyTouchesPowderSnow(level, prepared);
    }

    // Checks the body lowered slightly; failures to prepare or bound the scan count as touching.
    private boolean bodyTouchesPowderSnow(ServerLevel level, DrillBodyGeometry.PreparedPose prepared) {
        DrillBodyGeometry.PreparedPose lowered = BODY_SUPPORT_POSE.get();
        // Lowered by 0.1 so that powder snow just under the body counts as touching.
        if (!DrillBodyGeometry.prepareTranslatedYInto(lowered, prepared, -0.1)) return true;
        if (lowered == null) return true;
        int minX = Mth.floor(lowered.minX() + 1.0e-7);
        int maxX = Mth.floor(lowered.maxX() - 1.0e-7);
        int minY = Mth.floor(lowered.minY() + 1.0e-7);
        int maxY = Mth.floor(lowered.maxY() - 1.0e-7);
        int minZ = Mth.floor(lowered.minZ() + 1.0e-7);
        int maxZ = Mth.floor(lowered.maxZ() - 1.0e-7);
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
        // Widened to long before multiplying so that large spans cannot overflow int.
        long candidates = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        return candidates > 0L && candidates <= 2048L;
    }

    private boolean isBodyEntityCollisionFree(ServerLevel level, DrillBodyGeometry.Pose pose, @Nullable Entity ignored) {
        return isBodyEntitySweepCollisionFree(level, pose, pose, ignored);
    }

    private boolean isBodyEntityEgressAllowed(ServerLevel level, DrillBodyGeometry.Pose pose) {
        // Egress is refused only for HARD blockers, so crushable entities do not hold the body in
        // place.
        return classifyBodyEntitySweep(level, pose, pose, null, false) != BodyEntityBlock.HARD;
    }

    private boolean isBodyEntitySweepCollisionFree(ServerLevel level, DrillBodyGeometry.Pose from,
                                                   DrillBodyGeometry.Pose to, @Nullable Entity ignored) {
        return classifyBodyEntitySweep(level, from, to, ignored, false) == BodyEntityBlock.CLEAR;
    }
}
