package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimSculptDebrisCollisionBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.drill.DrillTerrainContactPolicy;
import java.util.Arrays;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.entity.PartEntity;

public class DrillVehicleEntity extends LandVehicleEntity {

    /**
     * Records why the last surface snapshot preparation stopped, or READY when it finished.
     */
    private enum SurfaceSnapshotDiagnostic {
        RESET, INVALID_SAMPLE_COUNT, CONTINUOUS_BOUNDS, POSE_PROBES, INVALID_PROBE_COUNT,
        API_UNAVAILABLE, SNAPSHOT_INVALID, SNAPSHOT_DEFERRED_UNLOADED, SNAPSHOT_OVERFLOW,
        SNAPSHOT_STALE, PROBE_MISMATCH, TRIANGLE_RANGE, SPATIAL_DIMENSIONS,
        SPATIAL_TRIANGLE_BOUNDS, SPATIAL_REFERENCE_CAP, PROXY_UNKNOWN, PROXY_CAP, READY
    }

    /**
     * Outcome of a body-versus-entity sweep: CLEAR proceeds, CRUSHABLE proceeds after crushing the
     * recorded entities, HARD blocks the move.
     */
    private enum BodyEntityBlock { CLEAR, CRUSHABLE, HARD }

    /** Offsets along the drill's forward axis of the hit part pairs. */
    private static final double[] HIT_PART_LONGITUDINAL = {
        -6.6D, -4.4D, -2.2D, 0.0D, 2.2D, 4.4D, 6.6D
    };

    /**
     * Hit parts sit 1.15 blocks either side of the centre line, giving 7 by 2 = 14 hit parts.
     */
    private static final double[] HIT_PART_LATERAL = {-1.15D, 1.15D};

    /**
     * The two fuel access parts come after the 14 hit parts in drillParts, so the part order must
     * match positionDrillParts.
     */
    private static final double[] FUEL_ACCESS_LONGITUDINAL = {-5.05D, -3.9D};

    private final DrillVehiclePart[] drillParts = createDrillParts();

    private static final class SurfaceNetBodySweepScratch {
        private static final int ENTRY_FLOATS = 12;
        private static final int BIN_GRID_MAX_DIMENSION = 32;
        private static final int BIN_GRID_MAX_CELLS = 4096;
        private static final int BIN_REFERENCE_CAPACITY = 131072;

        private final DrillBodyGeometry.PreparedSweepBounds continuousBounds =
                DrillBodyGeometry.newReusablePreparedSweepBounds();
        private final DrillBodyGeometry.PreparedSweepBounds intervalBounds =
                DrillBodyGeometry.newReusablePreparedSweepBounds();
        private final double[] triangleData = new double[196608];
        private final int[] binCounts = new int[BIN_GRID_MAX_CELLS];
        private final int[] binOffsets = new int[BIN_GRID_MAX_CELLS + 1];
        private final int[] binCursors = new int[BIN_GRID_MAX_CELLS];
        private final int[] binTriangleRefs = new int[BIN_REFERENCE_CAPACITY];
        private final int[] triangleStamps = new int[16384];
        private final int[] candidateTriangles = new int[16384];
        private final long[] proxyCells = new long[4096];

        private ObjanimSurfaceNetDrillCollisionBridge.Snapshot snapshot =
                ObjanimSurfaceNetDrillCollisionBridge.Snapshot.invalid();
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
        private int spatialReferences;
        private SurfaceSnapshotDiagnostic diagnostic = SurfaceSnapshotDiagnostic.RESET;

        /** Buckets the snapshot triangles into a block grid spanning the continuous sweep bounds. */
        private boolean prepareSpatialIndex() {
            // The epsilon widens bounds outward before flooring so a coordinate lying exactly on a
            // block face still lands in both neighbouring bins.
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
            binSizeX = worldMaxX - binMinX + 1;
            binSizeY = worldMaxY - binMinY + 1;
            binSizeZ = worldMaxZ - binMinZ + 1;
            final long volume = (long) binSizeX * binSizeY * binSizeZ;
            // Each axis is capped at 32 and the whole grid at 4096 cells, the size of binCounts
            // and binCursors; the long product keeps the volume check from overflowing.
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
            // Only the first binVolume counts are cleared; entries past it belong to an earlier,
            // larger grid and are never read for this one.
            binVolume = (int) volume;
            Arrays.fill(binCounts, 0, binVolume, 0);

            int references = 0;
            for (int triangle = 0;
                    triangle < snapshot.triangleCount();
                    triangle++) {
                // Each triangle takes ENTRY_FLOATS (12) doubles; the first nine are its three
                // vertices as x,y,z triples, so triangleData's 196608 doubles hold 16384
                // triangles, matching triangleStamps and candidateTriangles.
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
                // Clamping maps any out-of-grid coordinate to an edge bin, so an inverted range
                // here only comes from non-finite vertex data such as NaN.
                if (minX > maxX || minY > maxY || minZ > maxZ) {
                    diagnostic =
                            SurfaceSnapshotDiagnostic.SPATIAL_TRIANGLE_BOUNDS;
                    return false;
                }
                for (int y = minY; y <= maxY; y++) {
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            final int bin = binIndex(x, y, z);
                            // References are counted before the write so the total can never
                            // exceed binTriangleRefs' length; a triangle spanning many bins adds
                            // one reference per bin it touches.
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
            // Prefix sum turns counts into a CSR layout: bin b owns binTriangleRefs[binOffsets[b],
            // binOffsets[b+1]). With counts {2,0,3} the offsets are {0,2,2,5}; binOffsets has one
            // extra slot for the closing end.
            binOffsets[0] = 0;
            for (int bin = 0; bin < binVolume; bin++) {
                binOffsets[bin + 1] = binOffsets[bin] + binCounts[bin];
                binCursors[bin] = binOffsets[bin];
            }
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
                            // Second pass fills each bin's slice from its start offset; it
                            // recomputes the exact clamped ranges of the counting pass, so both
                            // loops must change together or a bin's slice overruns into the next.
                            binTriangleRefs[binCursors[bin]++] = triangle;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Collects every block in the bin grid that the bridge classifies as a surface-net proxy;
         * any UNKNOWN cell or more than 4096 proxies fails the whole preparation.
         */
        private boolean prepareProxyWhitelist(ServerLevel level) {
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
            // Sorting lets isProxyCell use binary search over the packed BlockPos longs.
            Arrays.sort(proxyCells, 0, proxyCount);
            return true;
        }

        private boolean isProxyCell(long packed) {
            return Arrays.binarySearch(
                    proxyCells, 0, proxyCount, packed) >= 0;
        }

        /**
         * Gathers each distinct triangle in the bins overlapped by the sweep from one pose to the
         * next; returns false if the interval bounds cannot be prepared or the 16384-entry
         * candidate buffer fills.
         */
        private boolean collectCandidates(
                DrillBodyGeometry.Pose from,
                DrillBodyGeometry.Pose to) {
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
            // After about four billion queries the stamp wraps to zero, which every cleared slot
            // already holds, so all stamps are reset and counting restarts at 1.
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

        /**
         * Converts a world block coordinate to a bin-local one, pulling anything outside the grid
         * onto its nearest edge cell.
         */
        private int clampBinX(int worldX) {
            return Mth.clamp(worldX - binMinX, 0, binSizeX - 1);
        }

        private int clampBinY(int worldY) {
            return Mth.clamp(worldY - binMinY, 0, binSizeY - 1);
        }

        private int clampBinZ(int worldZ) {
            return Mth.clamp(worldZ - binMinZ, 0, binSizeZ - 1);
        }

        /**
         * Layout is y-major, then x, then z, with z contiguous; callers must pass bin-local
         * coordinates already clamped into the grid.
         */
        private int binIndex(int x, int y, int z) {
            return (y * binSizeX + x) * binSizeZ + z;
        }
    }

    /** Places the hit parts along both sides of the hull and the fuel access parts on one side. */
    private void positionDrillParts() {
        // Field initialisers may not have run yet when the superclass constructor triggers
        // positioning or id changes, so drillParts can still be null.
        if (drillParts == null) {
            return;
        }
        int index = 0;
        // Forward is (-sin yaw, cos yaw), Minecraft's facing convention; at yaw 0 forward is +Z
        // and lateral is +X.
        final double yaw = Math.toRadians(getYRot());
        final double sin = Math.sin(yaw);
        final double cos = Math.cos(yaw);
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
                        baseY + 0.1D,
                        baseZ + forwardZ * longitudinal + lateralZ * lateral);
            }
        }
        for (double longitudinal : FUEL_ACCESS_LONGITUDINAL) {
            drillParts[index++].setPos(
                    baseX + forwardX * longitudinal + lateralX * 2.05D,
                    baseY + 1.45D,
                    baseZ + forwardZ * longitudinal + lateralZ * 2.05D);
        }
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (drillParts == null) {
            return;
        }
        // Parts take the ids directly after the vehicle's own.
        for (int index = 0; index < drillParts.length; index++) {
            // With vehicle id 40, the 16 parts take ids 41 to 56; part lookups rely on these
            // consecutive ids.
            drillParts[index].setId(id + index + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return drillParts;
    }

    /**
     * Reused state for sweeping the drill body against nearby entities; hard limits on
     * checkpoints, entities, parts and hull tests bound the work, and going over any of them
     * yields HARD.
     */
    private static final class BodyEntitySweepScratch {
        private static final int MAX_CHECKPOINTS = 17;
        private static final int MAX_CRUSHABLE = 16;
        private static final int MAX_ENTITIES = 96;
        private static final int MAX_PARTS = 256;
        /**
         * 17 checkpoints times (96 + 256) inspected bodies gives a budget of 5984 hull tests for
         * one sweep.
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
            // Clearing first drops references kept from the previous sweep so the entities can be
            // collected and stale crush targets are never reused.
            clear();
            final int sampleCount =
                    DrillBodyGeometry.sweepSampleCount(from, to);
            if (sampleCount < 0) {
                exhausted = true;
                return null;
            }
            // When both poses are the same committed pose only one checkpoint is prepared, from
            // the start pose, instead of the full sample series.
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
            // Samples run inclusively from 0 to sampleCount, so sampleCount must be at most 16 to
            // fit the 17 prepared slots.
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
            // The broad box is the union of every checkpoint's bounds; intersectsBox rejects
            // anything outside it before doing per-checkpoint hull tests.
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
            // The entity budget is counted before any filtering, so ignored or non-candidate
            // entities also use it up.
            if (drill == null || ++entityInspections > MAX_ENTITIES) {
                exhausted = true;
                return AbortableIterationConsumer.Continuation.ABORT;
            }
            final boolean candidate =
                    entity.isPickable()
                            || entity.canBeCollidedWith()
                            || entity instanceof VehicleEntity
                            || entity.isMultipartEntity()
                            || ObjanimSculptDebrisCollisionBridge
                                    .isSculptDebris(entity);
            // Skips the drill itself, the entity passed in to ignore, its own passengers and
            // spectators.
            if (entity == ignored
                    || entity.is(drill)
                    || entity.getVehicle() == drill
                    || entity.isSpectator()
                    || !candidate) {
                return AbortableIterationConsumer.Continuation.CONTINUE;
            }

            boolean hit;
            // Another drill is tested hull against hull using its current position and yaw rather
            // than its bounding box.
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
            // A hull test may have run out of budget without a hit; in that case iteration stops
            // and the outcome becomes HARD.
            if (exhausted) {
                return AbortableIterationConsumer.Continuation.ABORT;
            }
            // Parts are only checked when the main body missed; the drill's own parts are skipped.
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
            // A hit on anything not crushable, or once 16 crushables are already recorded, counts
            // as a hard block and ends the search.
            if (hit && !recordBlocker(entity)) {
                hardBlocked = true;
                hardBlocker = entity;
                return AbortableIterationConsumer.Continuation.ABORT;
            }
            return AbortableIterationConsumer.Continuation.CONTINUE;
        }

        private boolean recordBlocker(Entity entity) {
            if (isCrushableBodyEntity(entity)
                    && crushableCount < MAX_CRUSHABLE) {
                crushable[crushableCount++] = (LivingEntity) entity;
                return true;
            }
            return false;
        }

        private boolean intersectsDrill(
                DrillBodyGeometry.PreparedPose other) {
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
            if (++hullTests <= MAX_HULL_TESTS) {
                return true;
            }
            exhausted = true;
            return false;
        }

        private BodyEntityBlock outcome() {
            // Running out of any budget is treated as blocked, so an incomplete search never
            // reports CLEAR.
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
            // Only filled slots are nulled, which is enough because slots past crushableCount are
            // never written.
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
            // The inspected count carries on from earlier blocks so the 8192-segment cap holds for
            // the whole query, not per block.
            this.inspected = inspected;
            this.movementX = movementX;
            this.movementZ = movementZ;
            physicalHit = false;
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
            // Shape boxes are block-local, so the block position is added to put them in world
            // space.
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
            // Only the first cutter contact is kept; later boxes can still set physicalHit but do
            // not replace it.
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
}
