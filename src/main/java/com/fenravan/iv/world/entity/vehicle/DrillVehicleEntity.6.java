package com.fenravan.iv.world.entity.vehicle;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DrillVehicleEntity extends LandVehicleEntity {
    private static final ThreadLocal<BodyShapeScanScratch> BODY_SHAPE_SCAN =
            ThreadLocal.withInitial(BodyShapeScanScratch::new);
    private static final ThreadLocal<SurfaceNetBodySweepScratch> SURFACENET_BODY_SWEEP =
            ThreadLocal.withInitial(SurfaceNetBodySweepScratch::new);

    @Nullable private transient ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;
    private boolean lastTerrainSweepUsedExactTier;

    private record CandidateSweepContacts(
            boolean valid,
            boolean collided,
            List<BlockingContact> contacts
    ) {
        /**
         * The constructor copies the list so the record cannot change after it is built, and a
         * null list becomes empty.
         */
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

    private record ExactSurfaceSweep(
            boolean valid,
            boolean fromCollided,
            boolean collided,
            double hitTime,
            List<BlockingContact> contacts
    ) {
        private ExactSurfaceSweep {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }

        private static ExactSurfaceSweep invalid() {
            return new ExactSurfaceSweep(false, false, false, Double.POSITIVE_INFINITY, List.of());
        }
    }

    private record BodyTerrainSweep(
            boolean valid,
            boolean fromCollided,
            boolean collided,
            List<BlockingContact> contacts
    ) {
        private BodyTerrainSweep {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }

        private static BodyTerrainSweep invalid() {
            return new BodyTerrainSweep(false, false, false, List.of());
        }

        /**
         * An invalid sweep stays invalid. A clear sweep gives no contacts even when collided is
         * false, and startedEmbedded is not carried across.
         */
        private CandidateSweepContacts asCandidateContacts() {
            if (!valid) {
                return CandidateSweepContacts.invalid();
            }
            return collided
                    ? new CandidateSweepContacts(true, true, contacts)
                    : CandidateSweepContacts.clear();
        }
    }

    private record BodyBlockContacts(
            boolean valid,
            Map<Long, Double> ordinaryScores,
            Map<Long, Double> exactScores,
            long exactGeneration
    ) {
        private boolean isEmpty() {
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
        if (!isBodySweepLoadedAndInsideBorder(level, pose, pose) || bodyTouchesPowderSnow(level, pose)) {
            return BodyBlockContacts.invalid();
        }
        DrillBodyGeometry.PreparedPose preparedPose = DrillBodyGeometry.prepare(pose);
        if (preparedPose == null) {
            return BodyBlockContacts.invalid();
        }
        // Shrinking the bounds by 1e-7 before flooring leaves out a cell that the body only
        // touches on its face; for example, maxX = 5.0 gives floor(4.9999999) = 4, not 5.
        final double eps = 1.0E-7D;
        int minX = Mth.floor(preparedPose.minX() + eps);
        int maxX = Mth.floor(preparedPose.maxX() - eps);
        int minY = Mth.floor(preparedPose.minY() + eps);
        int maxY = Mth.floor(preparedPose.maxY() - eps);
        int minZ = Mth.floor(preparedPose.minZ() + eps);
        int maxZ = Mth.floor(preparedPose.maxZ() - eps);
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
                    if (isOrdinaryTrackableSnow(level, cursor, state)
                            || exact != null && exact.isProxyCell(cursor.asLong())) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, cursor, context);
                    if (shape.isEmpty()
                            || !DrillBodyGeometry.intersects(preparedPose, x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)) {
                        continue;
                    }
                    // Only cells with a non-empty collision shape that intersect the body's hull
                    // are counted; past 768 such cells the pose is rejected rather than partly
                    // scored.
                    if (++hullCells > 768) {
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
                    shape.forAllBoxes(shapeScan.consumer);
                    // The inspected-box count carries over between cells, so the scratch's budget
                    // covers every ordinary box in the whole pose.
                    ordinaryShapeBoxesInspected = shapeScan.inspected;
                    if (shapeScan.exhausted) {
                        return BodyBlockContacts.invalid();
                    }
                    if (!(shapeScan.score > 0.0D)) {
                        continue;
                    }
                    // Any positive score is raised to at least 2e-10, so a tiny true overlap still
                    // counts as a contact once merged.
                    double score = Math.max(shapeScan.score, 2.0E-10D);
                    ordinaryScores.merge(BlockPos.asLong(x, y, z), score, Double::sum);
                    // The ordinary map is capped at 512 keys; the exact pass below enforces the
                    // same cap on the combined size of both maps.
                    if (ordinaryScores.size() > 512) {
                        return BodyBlockContacts.invalid();
                    }
                }
            }
        }
        long exactGeneration = 0L;
        if (exact != null) {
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
                        // Each body component owns one bit, indexed by its probe's offset within
                        // the pose; this assumes probesPerPose stays at most 32, because the shift
                        // is an int shift.
                        probeInsideWitnessMask |= 1 << (probe - start);
                    }
                }
            }
            int exactInsideWitnessMask = 0;
            DrillBodyGeometry.SurfaceTriangleScratch triangle = exact.staticTriangle;
            for (int i = 0; i < exact.candidateCount; i++) {
                if (!chargeSurfaceNetAxisTests(level, 64)) {
                    return BodyBlockContacts.invalid();
                }
                int triangleIndex = exact.candidateTriangles[i];
                // Each triangle takes 12 doubles: three vertices at offsets 0 to 8, and the
                // outward normal at offsets 9 to 11.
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
                // Hits with a penetration score of 1e-10 or less, or NaN, add nothing and are not
                // keyed.
                if (!(exactScore > 1.0E-10D)) {
                    continue;
                }
                long witness = exact.triangleWitnesses[triangleIndex];
                // A zero witness counts as a broken entry, because witnesses are the map keys.
                if (witness == 0L) {
                    return BodyBlockContacts.invalid();
                }
                exactScores.merge(witness, exactScore, Double::sum);
                if (ordinaryScores.size() + exactScores.size() > 512) {
                    return BodyBlockContacts.invalid();
                }
            }
            // Every body component with an inside probe must also be hit by some exact triangle.
            if ((probeInsideWitnessMask & ~exactInsideWitnessMask) != 0) {
                return BodyBlockContacts.invalid();
            }
            exactGeneration = exact.snapshot.generation();
            // The generation is checked again after the triangle loop, so scores gathered while
            // the snapshot changed are never returned with a stale generation.
            if (!ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level, exactGeneration)) {
                return BodyBlockContacts.invalid();
            }
        }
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
        return inspectBodyTerrainSweep(level, from, to, "pose_preflight");
    }

    private BodyTerrainSweep inspectBodyTerrainSweep(
            ServerLevel level,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            String phase
    ) {
        if (!isBodySweepLoadedAndInsideBorder(level, from, to)) {
            return BodyTerrainSweep.invalid();
        }
        SurfaceNetBodySweepScratch scratch = SURFACENET_BODY_SWEEP.get();
        long snapshotStart = surfaceDiagnosticTrace == null ? 0L : System.nanoTime();
        boolean prepared = scratch.prepare(level, from, to);
        emitSurfaceSnapshotDiagnostic(phase, scratch, prepared, snapshotStart);
        // The flag is cleared before any early return, so it is true only after the exact tier
        // produces a valid result on a snapshot that is still current.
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
            // The snapshot generation is checked again after the strict scan, because the scan can
            // run long enough for the terrain snapshot to be replaced.
            if (strict.valid()
                    && ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(
                    level,
                    scratch.snapshot.generation())) {
                lastTerrainSweepUsedExactTier = true;
                return strict;
            }
        }
        // The scratch prepared above is reused, so the fallback scan does not rebuild the pose
        // samples.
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
        boolean startedEmbedded = false;
        double dx = to.x() - from.x();
        double dz = to.z() - from.z();
        double earliestHitTime = Double.POSITIVE_INFINITY;
        List<BlockingContact> ordinary = List.of();
        for (int p = 0; p < scratch.poseCount; p++) {
            DrillBodyGeometry.PreparedPose pose = scratch.prepared[p];
            CandidateSweepContacts candidate;
            // Contact with powder snow counts as a collision with no contacts rather than an
            // invalid result.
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
            // A hit at pose 0 marks the sweep as starting embedded but does not stop it; the scan
            // keeps looking for a later entering hit.
            if (p == 0) {
                startedEmbedded = true;
                continue;
            }
            // The sample index is mapped onto [0, 1]; with 5 poses, a hit at p = 2 gives 2 / 4 =
            // 0.5. Using max(1, ...) avoids dividing by zero when there is a single pose.
            earliestHitTime = (double) p / Math.max(1, scratch.poseCount - 1);
            ordinary = candidate.contacts();
            break;
        }

        if (exact) {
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
            // The exact event wins ties within 1e-7, so its SurfaceNet contacts replace ordinary
            // contacts found at the same time.
            if (winding.collided() && winding.hitTime() <= earliestHitTime + 1.0E-7D) {
                return new BodyTerrainSweep(
                        true,
                        startedEmbedded,
                        true,
                        winding.contacts()
                );
            }
        }

        // An infinite earliest time means no ordinary hit after pose 0, so a sweep that only
        // started embedded reports collided as false.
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
        // The starting axis-test count is recorded so the diagnostic can report what this sweep
        // alone used.
        int axisStart = exact.axisTests;
        boolean startedEmbedded = false;
        boolean collided = false;
        double earliestHitTime = Double.POSITIVE_INFINITY;
        for (int p = 0; p < exact.poseCount; p++) {
            int start = p * exact.probesPerPose;
            int end = start + exact.probesPerPose;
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
                    // Probe containment gives the time of a sample; the swept-triangle hits below
                    // can only move the event earlier.
                    double time = (double) p / Math.max(1, exact.poseCount - 1);
                    earliestHitTime = Math.min(earliestHitTime, time);
                    if (p == 0) {
                        startedEmbedded = true;
                    }
                }
            }
        }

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
            if (Double.isFinite(ignoredProxyTopWorldY) && Math.max(
                    exact.triangleData[base + 1],
                    Math.max(exact.triangleData[base + 4], exact.triangleData[base + 7])
            ) <= ignoredProxyTopWorldY) {
                continue;
            }
            // Each triangle sweep is limited by the smaller of two budgets: 65536 axis tests per
            // prepared scratch, and what is left of the per-tick allowance.
            int indexedAxisBudget = 65536 - exact.axisTests;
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
                // On failure at least one test is still charged, so a sweep that keeps failing
                // still uses up the tick budget.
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
            // Hit times may fall outside [0, 1] by up to 1e-7 for rounding; anything further out,
            // or not finite, invalidates the sweep.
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
            if (hitTime <= 1.0E-7D) {
                startedEmbedded = true;
            }
            // A strictly earlier event, by more than the tolerance, drops the contacts gathered so
            // far; hits within 1e-7 of the current event are added to it.
            if (hitTime + 1.0E-7D < eventHitTime) {
                eventHitTime = hitTime;
                eventContacts = null;
                eventWitnesses = null;
            }
            // A hit that does not reach the cutter can still set the event time, but it
            // contributes no contact.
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
            // Under v6 snapshots, contacts are deduplicated by triangle witness and a zero key is
            // rejected; otherwise they are deduplicated by source cell and the key is 0.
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
            // A sweep with more than 512 distinct contacts at one event is treated as invalid
            // rather than truncated.
            if (eventContacts.size() > 512) {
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
        // Probe containment alone can set collided while leaving the contact list empty.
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
}
