/*
 * Limits a vehicle's proposed move against world block collision boxes and against other loaded
 * vehicles. When it cannot decide, it holds the vehicle at its previous pose. resolve prepares
 * cached geometry, freezes nearby vehicle sections into nearbyBodies and gathers block boxes per
 * section into worldObstacles. It then sweeps the translation one axis at a time through clip, and
 * finally checks the rotation in small steps through rotationClear. The scratch buffer, proxy
 * arrays, counter and both caches are instance fields reused by every call, so concurrent resolve
 * calls on one instance would share them. Each hold or clip stores a HoldReason that
 * getLastHoldReason reports.
 */
package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sweeps vehicle geometry through the vanilla collision shapes overlapping the motion envelope.
 */
public final class VehicleWorldCollision {
    /**
     * Cause of the last hold or clip in the most recent resolve call; resolve resets it to NONE,
     * and recordReason overwrites it, including when a move is only shortened by
     * CONSERVATIVE_BODY_PAIR.
     */
    public enum HoldReason {
        NONE,
        COLD_GEOMETRY,
        UNLOADED_CHUNK,
        WORK_BUDGET,
        CONSERVATIVE_BODY_PAIR,
        ROTATION_CLEARANCE
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleWorldCollision.class);
    /**
     * 1 << 20 is 1,048,576 block cells; allowQuery refuses any padded query box larger than this.
     */
    private static final int MAX_QUERY_CELLS = 1 << 20;
    /**
     * 262,144 proxy sweeps allowed per own-section/target pair, since clipBodies resets the
     * counter for each target; the scratch buffer is sized with the same number.
     */
    private static final int MAX_BODY_PROXY_TESTS = 1 << 18;
    private final TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(MAX_BODY_PROXY_TESTS);
    private final List<BodyTarget> nearbyBodies = new ArrayList<>();
    /**
     * Block boxes keyed by section key, filled once per resolve by collectWorldObstacles; clip and
     * rotationClear read only this list, so the world is fixed for the whole call.
     */
    private final Map<Long, List<AABB>> worldObstacles = new HashMap<>();
    private final double[] proxyBox = new double[6];
    private final double[] triangle = new double[9];
    private int bodyProxyTests;
    private HoldReason lastHoldReason = HoldReason.NONE;
    /**
     * Long.MIN_VALUE marks that no diagnostic has been logged yet.
     */
    private long lastDiagnosticTick = Long.MIN_VALUE;

    public HoldReason getLastHoldReason() {
        return lastHoldReason;
    }

    /**
     * Returns false after hold has reset proposed to the previous pose; returns true when proposed
     * now holds the accepted, possibly shortened position and possibly reverted rotation. proposed
     * is changed in place.
     */
    public boolean resolve(
        ServerLevel level,
        VehicleChunkManager manager,
        VehicleTransform previous,
        VehicleTransform proposed
    ) {
        lastHoldReason = HoldReason.NONE;
        // A null snapshot means this vehicle's geometry is not ready, so nothing can be tested.
        VehicleGeometryCache.Snapshot geometry = VehicleGeometryCache.prepare(level, manager);
        if (geometry == null) {
            recordReason(level, HoldReason.COLD_GEOMETRY);
            hold(previous, proposed);
            return false;
        }

        // A squared length under 1e-24 is a move under 1e-12 blocks; |dot| near 1 counts q and -q
        // as the same rotation. In that case it returns true without touching proposed.
        Vector3d desired = proposed.getPosition().sub(previous.getPosition());
        if (desired.lengthSquared() < 1.0e-24
            && Math.abs(previous.getRotation().dot(proposed.getRotation())) >= 1.0 - 1.0e-12) {
            return true;
        }
        // Shared per-call state must be cleared before the new bodies and obstacles are gathered.
        scratch.reset();
        bodyProxyTests = 0;
        nearbyBodies.clear();
        worldObstacles.clear();
        if (!freezeNearbyBodies(level, manager, geometry, previous, proposed)) {
            hold(previous, proposed);
            return false;
        }
        if (!collectWorldObstacles(level, geometry, previous, proposed)) {
            hold(previous, proposed);
            return false;
        }

        // accepted starts at the previous pose and only its position advances, axis by axis.
        VehicleTransform accepted = previous.snapshot();
        Vector3d velocity = proposed.getVelocity();
        // Each axis is swept from the position reached after the earlier axes, so a blocked axis
        // does not stop the others. For example, a desired move of (0.5, -0.2, 0) onto a floor
        // loses the Y part but still applies the full 0.5 on X.
        for (int axis : new int[] {1, 0, 2}) { // Y first, then horizontal axes.
            double amount = desired.get(axis);
            if (Math.abs(amount) < 1.0e-12) continue;

            Vector3d motion = new Vector3d().setComponent(axis, amount);
            // NaN means a work budget ran out, and the whole move is then held.
            double fraction = clip(level, geometry, accepted, motion);
            if (!Double.isFinite(fraction)) {
                hold(previous, proposed);
                return false;
            }
            // Velocity is zeroed only on axes that were cut short.
            if (fraction < 1.0) velocity.setComponent(axis, 0.0);
            // fma adds fraction times motion; the max guards against a negative fraction.
            accepted.setPosition(accepted.getPosition().fma(Math.max(0.0, fraction), motion));
        }

        proposed.setPosition(accepted.getPosition());
        proposed.setVelocity(velocity);
        // Rotation is tested only after translation, at the new position. On failure only the
        // rotation is reverted and angular velocity cleared; translation is kept and the call
        // still returns true. The NONE check keeps any reason already recorded during this call.
        if (Math.abs(previous.getRotation().dot(proposed.getRotation())) < 1.0 - 1.0e-12) {
            accepted.setRotation(proposed.getRotation());
            if (!rotationClear(level, geometry, previous, accepted)) {
                if (lastHoldReason == HoldReason.NONE) recordReason(level, HoldReason.ROTATION_CLEARANCE);
                proposed.setRotation(previous.getRotation());
                proposed.setAngularVelocity(new Vector3d());
            }
        }
        return true;
    }

    /**
     * Returns the free fraction of motion in [0,1]: the minimum over every section's cached block
     * boxes and nearby bodies. It returns NaN on a budget overrun. Each obstacle is swept by
     * -motion against the fixed mesh, which is the same relative motion. Subtracting 1e-6 leaves a
     * gap, so a hit at 0.5 gives 0.499999.
     */
    private double clip(ServerLevel level, VehicleGeometryCache.Snapshot geometry, VehicleTransform pose, Vector3d motion) {
        double fraction = 1.0;
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            // Sections with neither triangles nor solid boxes have nothing to collide and are
            // skipped.
            if (section.mesh().triangleCount() == 0 && section.mesh().solidBoxCount() == 0) continue;
            scratch.reset();
            AABB bounds = VehicleMeshInstance.transformBounds(section.mesh().bounds(), pose);
            AABB query = bounds.expandTowards(motion.x, motion.y, motion.z).inflate(1.0e-6);
            // A single-section snapshot makes the sweep test only this section's mesh against its
            // own obstacle list.
            VehicleMeshInstance instance = new VehicleMeshInstance(new VehicleGeometryCache.Snapshot(
                geometry.revision(), List.of(section)), pose);
            for (AABB obstacle : worldObstacles.getOrDefault(section.key(), List.of())) {
                if (!obstacle.intersects(query)) continue;
                AABB inset = insetObstacle(obstacle);
                if (inset == null) continue;
                TriangleMesh.Sweep hit = instance.sweep(inset, -motion.x, -motion.y, -motion.z, scratch);
                if (hit.indeterminate()) {
                    recordReason(level, HoldReason.WORK_BUDGET);
                    return Double.NaN;
                }
                if (hit.hit()) fraction = Math.min(fraction, Math.max(0.0, hit.fraction() - 1.0e-6));
            }
        }
        // Bodies are swept with no rotation padding and full vertical extents.
        double bodyFraction = clipBodies(geometry, pose, motion, 0.0, false);
        if (!Double.isFinite(bodyFraction)) recordReason(level, HoldReason.WORK_BUDGET);
        else if (bodyFraction < 1.0) recordReason(level, HoldReason.CONSERVATIVE_BODY_PAIR);
        return Double.isFinite(bodyFraction) ? Math.min(fraction, bodyFraction) : Double.NaN;
    }

    /**
     * Splits the rotation into steps of at most 2 degrees, with angle = 2 acos|dot|, so 10 degrees
     * gives 5 steps. More than 16 steps (over 32 degrees) fails at once without a reason, and the
     * caller then records ROTATION_CLEARANCE. Each step tests a static overlap at the step's start
     * pose against obstacles grown by the chord a corner sweeps in that step.
     */
    private boolean rotationClear(ServerLevel level, VehicleGeometryCache.Snapshot geometry,
                                  VehicleTransform previous, VehicleTransform target) {
        double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(previous.getRotation().dot(target.getRotation()))));
        int steps = Math.max(1, (int) Math.ceil(angle / Math.toRadians(2.0)));
        if (steps > 16) return false;
        VehicleTransform start = previous.snapshot();
        // The steps run at the post-translation position, starting from the previous rotation.
        start.setPosition(target.getPosition());
        for (int step = 1; step <= steps; step++) {
            VehicleTransform end = start.snapshot();
            end.setRotation(previous.getRotation().slerp(target.getRotation(), (double) step / steps));
            for (VehicleGeometryCache.Section section : geometry.sections()) {
                TriangleMesh.Box box = section.mesh().bounds();
                if (section.mesh().triangleCount() == 0 && section.mesh().solidBoxCount() == 0) continue;
                AABB a = VehicleMeshInstance.transformBounds(box, start);
                AABB b = VehicleMeshInstance.transformBounds(box, end);
                double radius = cornerRadius(box, start);
                // Chord length 2 r sin(step angle / 2); for r = 5 and a 2-degree step, pad is
                // about 0.1745.
                double pad = 2.0 * radius * Math.sin(angle / steps / 2.0);
                AABB query = a.minmax(b).inflate(pad + 1.0e-6);
                scratch.reset();
                VehicleMeshInstance instance = new VehicleMeshInstance(new VehicleGeometryCache.Snapshot(
                    geometry.revision(), List.of(section)), start);
                // yawOnly holds when the relative rotation has only a Y Euler component and the
                // vehicle's up vector is vertical. Corners then move only horizontally, so
                // obstacles and proxies skip vertical padding.
                Vector3d axis = previous.getRotation().conjugate().mul(target.getRotation()).getEulerAnglesXYZ(new Vector3d());
                boolean yawOnly = Math.abs(axis.x) + Math.abs(axis.z) < 1.0e-9
                    && Math.abs(start.getUpVector().y) > 1.0 - 1.0e-9;
                for (AABB obstacle : worldObstacles.getOrDefault(section.key(), List.of())) {
                    if (!obstacle.intersects(query)) continue;
                    // Grow the obstacle by the distance a corner can travel during this rotation step.
                    AABB inset = insetObstacle(obstacle.inflate(pad, yawOnly ? 0.0 : pad, pad));
                    if (inset == null) continue;
                    // A static overlap at the start pose against the padded obstacle stands in for
                    // the sweep to the step's end.
                    TriangleMesh.Sweep overlap = instance.overlaps(inset, scratch);
                    if (overlap.indeterminate()) {
                        recordReason(level, HoldReason.WORK_BUDGET);
                        return false;
                    }
                    if (overlap.hit()) return false;
                }
                // With zero motion and the rotation pad, any contact with a body gives a value
                // below 1, which rejects the rotation.
                double bodyClearance = clipBodies(new VehicleGeometryCache.Snapshot(
                    geometry.revision(), List.of(section)), start, new Vector3d(), pad, yawOnly);
                if (!Double.isFinite(bodyClearance)) {
                    recordReason(level, HoldReason.WORK_BUDGET);
                    return false;
                }
                if (bodyClearance < 1.0) {
                    recordReason(level, HoldReason.CONSERVATIVE_BODY_PAIR);
                    return false;
                }
            }
            // The slerped end pose becomes the next start; the last step ends at the target
            // rotation.
            start = end;
        }
        return true;
    }

    /**
     * For each section it queries blocks over a box covering the previous bounds swept by the full
     * motion and the proposed bounds. The box is inflated by 2 r sin(angle/2) for the whole
     * rotation, and later sweeps read obstacles only from this list. Returns false if any query is
     * refused.
     */
    private boolean collectWorldObstacles(
        ServerLevel level,
        VehicleGeometryCache.Snapshot geometry,
        VehicleTransform previous,
        VehicleTransform proposed
    ) {
        Vector3d motion = proposed.getPosition().sub(previous.getPosition());
        double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(previous.getRotation().dot(proposed.getRotation()))));
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            if (section.mesh().triangleCount() == 0 && section.mesh().solidBoxCount() == 0) continue;
            double pad = 2.0 * cornerRadius(section.mesh().bounds(), previous) * Math.sin(angle / 2.0);
            AABB query = VehicleMeshInstance.transformBounds(section.mesh().bounds(), previous)
                .expandTowards(motion.x, motion.y, motion.z)
                .minmax(VehicleMeshInstance.transformBounds(section.mesh().bounds(), proposed))
                .inflate(pad + 1.0e-6);
            // One refused section aborts the whole move.
            if (!allowQuery(level, query)) return false;
            Set<AABB> boxes = new LinkedHashSet<>();
            // The LinkedHashSet drops duplicate boxes returned by different shapes while keeping
            // their order.
            for (VoxelShape shape : level.getBlockCollisions(null, query)) boxes.addAll(shape.toAabbs());
            worldObstacles.put(section.key(), List.copyOf(boxes));
        }
        return true;
    }

    /**
     * Rounds the box outward to block cells with a one-cell margin and a 1e-7 tolerance. For
     * example, minX 3.2 and maxX 4.8 give lowX 2 and highX 5, which is 4 cells. The range check
     * runs before the int casts so they cannot overflow.
     */
    private boolean allowQuery(ServerLevel level, AABB box) {
        double lowX = Math.floor(box.minX - 1.0e-7) - 1.0;
        double highX = Math.floor(box.maxX + 1.0e-7) + 1.0;
        double lowY = Math.floor(box.minY - 1.0e-7) - 1.0;
        double highY = Math.floor(box.maxY + 1.0e-7) + 1.0;
        double lowZ = Math.floor(box.minZ - 1.0e-7) - 1.0;
        double highZ = Math.floor(box.maxZ + 1.0e-7) + 1.0;
        if (Math.min(lowX, Math.min(lowY, lowZ)) < Integer.MIN_VALUE + 1
            || Math.max(highX, Math.max(highY, highZ)) > Integer.MAX_VALUE - 1) {
            recordReason(level, HoldReason.WORK_BUDGET);
            return false;
        }
        // The product is taken in double so it cannot overflow: 101 per side (1,030,301 cells)
        // passes and 102 per side (1,061,208 cells) fails.
        double cells = (highX - lowX + 1.0) * (highY - lowY + 1.0) * (highZ - lowZ + 1.0);
        if (!Double.isFinite(cells) || cells > MAX_QUERY_CELLS) {
            recordReason(level, HoldReason.WORK_BUDGET);
            return false;
        }
        // The arithmetic shift floors negatives too, so -1 >> 4 is chunk -1. Only X/Z chunk
        // columns are checked.
        int minX = (int) lowX >> 4;
        int maxX = (int) highX >> 4;
        int minZ = (int) lowZ >> 4;
        int maxZ = (int) highZ >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) {
                    recordReason(level, HoldReason.UNLOADED_CHUNK);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Distance from the pose center to the farthest box corner, using on each axis the larger
     * distance to either face. A box of 0..4, 0..2, 0..4 around (2,1,2) gives hypot(2,1,2) = 3.
     */
    static double cornerRadius(TriangleMesh.Box box, VehicleTransform pose) {
        Vector3dc center = pose.getCenterCoord();
        double x = Math.max(Math.abs(box.minX() - center.x()), Math.abs(box.maxX() - center.x()));
        double y = Math.max(Math.abs(box.minY() - center.y()), Math.abs(box.maxY() - center.y()));
        double z = Math.max(Math.abs(box.minZ() - center.z()), Math.abs(box.maxZ() - center.z()));
        return Math.hypot(Math.hypot(x, y), z);
    }

    /** Shrinks the obstacle slightly so exact face contact is not treated as overlap; null for flat boxes. */
    private static AABB insetObstacle(AABB obstacle) {
        // The inset is at most a quarter of the thinnest side, so a side of 2e-7 deflates by 5e-8
        // and never inverts.
        double smallest = Math.min(obstacle.getXsize(), Math.min(obstacle.getYsize(), obstacle.getZsize()));
        if (smallest <= 0.0) return null;
        return obstacle.deflate(Math.min(1.0e-7, smallest * 0.25));
    }

    /**
     * Snapshots the poses and sections of other loaded vehicles whose bounds meet the region this
     * vehicle covers from previous to proposed pose, padded for rotation. Later sweeps therefore
     * test fixed targets. It returns true with no bodies when there is no server world or no
     * nonempty mesh. It returns false, a hold, when a nearby vehicle lacks a transform or ready
     * geometry.
     */
    private boolean freezeNearbyBodies(ServerLevel level, VehicleChunkManager ownManager,
                                       VehicleGeometryCache.Snapshot geometry,
                                       VehicleTransform previous, VehicleTransform proposed) {
        ServerVehicleWorld world = VehicleRegistry.getInstance().getServerWorld(level.dimension());
        if (world == null) return true;
        AABB query = meshBounds(geometry, previous);
        AABB end = meshBounds(geometry, proposed);
        if (query == null || end == null) return true;
        double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(previous.getRotation().dot(proposed.getRotation()))));
        // One pad, from the largest section radius, covers the whole vehicle.
        double radius = 0.0;
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            radius = Math.max(radius, cornerRadius(section.mesh().bounds(), previous));
        }
        query = query.minmax(end).inflate(2.0 * radius * Math.sin(angle / 2.0) + 1.0e-6);
        for (VehicleObjectServer vehicle : VehicleBodyBroadphase.query(level, query)) {
            VehicleData data = vehicle.getData();
            if (data == null || !data.isLoaded()
                || data.getChunkManager() == ownManager || data.getChunkManager() == null) continue;
            if (data.getTransform() == null) {
                recordReason(level, HoldReason.COLD_GEOMETRY);
                return false;
            }
            VehicleTransform pose = data.getTransform().snapshot();
            // The cheaper discovery bounds are checked before preparing the other vehicle's
            // geometry.
            if (!VehicleMeshInstance.discoveryBounds(data.getChunkManager(), pose).intersects(query)) continue;
            VehicleGeometryCache.Snapshot target = VehicleGeometryCache.prepare(level, data.getChunkManager());
            if (target == null) {
                recordReason(level, HoldReason.COLD_GEOMETRY);
                return false;
            }
            for (VehicleGeometryCache.Section section : target.sections()) {
                if (section.mesh().triangleCount() == 0 && section.mesh().solidBoxCount() == 0) continue;
                AABB bounds = VehicleMeshInstance.transformBounds(section.mesh().bounds(), pose);
                if (!bounds.inflate(1.0e-6).intersects(query)) continue;
                nearbyBodies.add(new BodyTarget(new VehicleMeshInstance(new VehicleGeometryCache.Snapshot(
                    target.revision(), List.of(section)), pose), bounds));
            }
        }
        return true;
    }

    /**
     * Returns the minimum free fraction over every own-proxy/target pair, 0 as soon as any pair is
     * fully blocked, or NaN on a budget overrun. axes holds the ship's unit axes in world space,
     * three values per axis, and orients every proxy box.
     */
    private double clipBodies(VehicleGeometryCache.Snapshot geometry, VehicleTransform pose, Vector3d motion,
                              double rotationPad, boolean yawOnly) {
        if (nearbyBodies.isEmpty()) return 1.0;
        double fraction = 1.0;
        double[] axes = new double[9];
        for (int axis = 0; axis < 3; axis++) {
            Vector3d vector = pose.transformShipToWorld(new Vector3d(
                axis == 0 ? 1.0 : 0.0, axis == 1 ? 1.0 : 0.0, axis == 2 ? 1.0 : 0.0));
            axes[axis * 3] = vector.x;
            axes[axis * 3 + 1] = vector.y;
            axes[axis * 3 + 2] = vector.z;
        }
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            TriangleMesh mesh = section.mesh();
            if (mesh.triangleCount() == 0 && mesh.solidBoxCount() == 0) continue;
            AABB swept = VehicleMeshInstance.transformBounds(mesh.bounds(), pose)
                .expandTowards(motion.x, motion.y, motion.z)
                .inflate(rotationPad + 1.0e-6);
            for (BodyTarget target : nearbyBodies) {
                if (!target.bounds.intersects(swept)) continue;
                // Solid boxes and triangle bounds are swept as conservative oriented box proxies.
                bodyProxyTests = 0;
                scratch.reset();
                for (int box = 0; box < mesh.solidBoxCount(); box++) {
                    mesh.solidBox(box, proxyBox);
                    double hit = sweepBodyProxy(target, pose, axes, motion, rotationPad, yawOnly);
                    if (!Double.isFinite(hit)) return Double.NaN;
                    fraction = Math.min(fraction, hit);
                    if (fraction == 0.0) return 0.0;
                }

                for (int index = 0; index < mesh.triangleCount(); index++) {
                    mesh.triangle(index, triangle);
                    for (int axis = 0; axis < 3; axis++) {
                        // Each triangle (three xyz vertices) is replaced by its ship-space
                        // bounding box. The proxy covers the triangle, so a body may stop short
                        // but not pass through.
                        proxyBox[axis] = Math.min(triangle[axis], Math.min(triangle[axis + 3], triangle[axis + 6]));
                        proxyBox[axis + 3] = Math.max(triangle[axis], Math.max(triangle[axis + 3], triangle[axis + 6]));
                    }
                    double hit = sweepBodyProxy(target, pose, axes, motion, rotationPad, yawOnly);
                    if (!Double.isFinite(hit)) return Double.NaN;
                    fraction = Math.min(fraction, hit);
                    if (fraction == 0.0) return 0.0;
                }
            }
        }
        return fraction;
    }

    /**
     * Moves the proxy center to world space and uses half extents of at least 1e-10, so flat
     * triangle boxes keep thickness. Rotation padding is added on every local axis except Y when
     * yawOnly. A hit returns its fraction minus 1e-6, and no hit returns 1.
     */
    private double sweepBodyProxy(BodyTarget target, VehicleTransform pose, double[] axes,
                                  Vector3d motion, double pad, boolean yawOnly) {
        // Post-increment: the call after MAX_BODY_PROXY_TESTS tests returns NaN.
        if (bodyProxyTests++ >= MAX_BODY_PROXY_TESTS) return Double.NaN;
        Vector3d center = pose.transformPositionShipToWorld(new Vector3d(
            (proxyBox[0] + proxyBox[3]) * 0.5,
            (proxyBox[1] + proxyBox[4]) * 0.5,
            (proxyBox[2] + proxyBox[5]) * 0.5));
        double hx = Math.max(1.0e-10, (proxyBox[3] - proxyBox[0]) * 0.5) + pad;
        double hy = Math.max(1.0e-10, (proxyBox[4] - proxyBox[1]) * 0.5) + (yawOnly ? 0.0 : pad);
        double hz = Math.max(1.0e-10, (proxyBox[5] - proxyBox[2]) * 0.5) + pad;
        TriangleMesh.Sweep hit = target.instance.sweepOrientedBox(
            center, hx, hy, hz, axes, motion, scratch);
        if (hit.indeterminate()) return Double.NaN;
        return hit.hit() ? Math.max(0.0, hit.fraction() - 1.0e-6) : 1.0;
    }

    /**
     * Union of all nonempty sections' world bounds, or null when every section is empty.
     */
    private static AABB meshBounds(VehicleGeometryCache.Snapshot geometry, VehicleTransform pose) {
        AABB result = null;
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            if (section.mesh().triangleCount() == 0 && section.mesh().solidBoxCount() == 0) continue;
            AABB box = VehicleMeshInstance.transformBounds(section.mesh().bounds(), pose);
            result = result == null ? box : result.minmax(box);
        }
        return result;
    }

    private record BodyTarget(VehicleMeshInstance instance, AABB bounds) {}

    /**
     * Always stores the reason, but logs at debug level at most once per 100 game ticks, or again
     * at once if game time goes backwards. A log at tick 1000 allows the next log at 1100.
     */
    private void recordReason(ServerLevel level, HoldReason reason) {
        lastHoldReason = reason;
        long tick = level.getGameTime();
        if (lastDiagnosticTick == Long.MIN_VALUE || tick < lastDiagnosticTick
            || tick - lastDiagnosticTick >= 100) {
            lastDiagnosticTick = tick;
            LOGGER.debug("Vehicle motion held/clipped in {}: {}",
                level.dimension().location(), reason);
        }
    }

    /**
     * Restores the previous position and rotation and sets the remaining two state vectors to
     * zero.
     */
    private static void hold(VehicleTransform previous, VehicleTransform proposed) {
        proposed.setState(previous.getPosition(), previous.getRotation(), new Vector3d(), new Vector3d());
    }
}
