/*
 * Wraps a geometry snapshot and a pose so that world-frame boxes, sweeps and rays can be answered
 * against shape-frame meshes. Each query converts its inputs into the shape frame with the pose,
 * then asks every section's mesh and keeps the nearest result. Sweeps use each section's mesh(),
 * while rays use its picking() mesh. Only hit normals are converted back to world space. The
 * static helpers go the other way, turning a shape-frame box into a world AABB by transforming its
 * corners.
 */
package com.fenravan.iv.world.vehicle.mesh;

import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Immutable binding between shape data and a snapshot of one transform.
 * Every query enters and leaves the shape frame here.
 */
public final class VehicleMeshInstance {
    private final VehicleGeometryCache.Snapshot geometry;
    private final VehicleTransform pose;
    /**
     * World X, Y and Z unit axes expressed in the shape frame, stored as three xyz triples (0-2 X,
     * 3-5 Y, 6-8 Z), so a world-aligned AABB can be swept as an oriented box in the shape frame.
     */
    private final double[] worldAxesInLocal = new double[9];

    public VehicleMeshInstance(VehicleGeometryCache.Snapshot geometry, VehicleTransform pose) {
        this.geometry = Objects.requireNonNull(geometry, "geometry");
        this.pose = Objects.requireNonNull(pose, "pose").snapshot();
        // Computed once from the stored pose, so every sweep() reuses these axes instead of
        // rotating them per call.
        for (int axis = 0; axis < 3; axis++) {
            Vector3d world = new Vector3d(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
            world = this.pose.transformWorldToShip(world);
            worldAxesInLocal[axis * 3] = world.x;
            worldAxesInLocal[axis * 3 + 1] = world.y;
            worldAxesInLocal[axis * 3 + 2] = world.z;
        }
    }

    public VehicleGeometryCache.Snapshot geometry() {
        return geometry;
    }

    public VehicleTransform pose() {
        return pose.snapshot();
    }

    public TriangleMesh.Sweep sweep(AABB movingBox, double worldDx, double worldDy, double worldDz, TriangleMesh.Scratch scratch) {
        // The box centre is moved as a point with the position transform, while the motion is a
        // direction and uses transformWorldToShip. The half sizes stay unchanged because the
        // rotation is carried by the axes.
        Vector3d center = pose.transformPositionWorldToShip(new Vector3d(
                (movingBox.minX + movingBox.maxX) * 0.5,
                (movingBox.minY + movingBox.maxY) * 0.5,
                (movingBox.minZ + movingBox.maxZ) * 0.5));
        Vector3d motion = pose.transformWorldToShip(new Vector3d(worldDx, worldDy, worldDz));
        return sweepLocalBox(center, movingBox.getXsize() * 0.5, movingBox.getYsize() * 0.5,
                movingBox.getZsize() * 0.5, worldAxesInLocal, motion, scratch);
    }

    public TriangleMesh.Sweep sweepOrientedBox(Vector3d worldCenter, double halfX, double halfY, double halfZ,
            double[] worldAxesXyz, Vector3d worldDelta, TriangleMesh.Scratch scratch) {
        // The array must hold three axis vectors of three components each; each triple is rotated
        // into the shape frame separately.
        if (worldAxesXyz.length != 9) {
            throw new IllegalArgumentException("Expected three xyz axes");
        }
        double[] localAxes = new double[9];
        for (int axis = 0; axis < 9; axis += 3) {
            Vector3d local = pose.transformWorldToShip(new Vector3d(
                    worldAxesXyz[axis], worldAxesXyz[axis + 1], worldAxesXyz[axis + 2]));
            localAxes[axis] = local.x;
            localAxes[axis + 1] = local.y;
            localAxes[axis + 2] = local.z;
        }
        return sweepLocalBox(pose.transformPositionWorldToShip(worldCenter), halfX, halfY, halfZ,
                localAxes, pose.transformWorldToShip(worldDelta), scratch);
    }

    private TriangleMesh.Sweep sweepLocalBox(Vector3d center, double halfX, double halfY, double halfZ,
            double[] worldAxesInLocal, Vector3d motion, TriangleMesh.Scratch scratch) {
        // Keeps the smallest hit fraction over all sections. For example, section fractions of 0.6
        // and then 0.3 leave 0.3 as the result.
        TriangleMesh.Sweep best = TriangleMesh.Sweep.MISS;
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            TriangleMesh.Sweep candidate = section.mesh().sweepBox(center.x, center.y, center.z,
                    halfX, halfY, halfZ, worldAxesInLocal, motion.x, motion.y, motion.z, scratch);
            // An indeterminate verdict from any section is returned unchanged and at once, so the
            // caller never mistakes it for a miss or for a nearer hit.
            if (candidate.indeterminate()) {
                return candidate;
            }
            if (candidate.hit() && (!best.hit() || candidate.fraction() < best.fraction())) {
                best = candidate;
            }
            // A fraction of 0 means the box already touches geometry at the start, so no later
            // section can report an earlier hit.
            if (best.hit() && best.fraction() == 0.0) {
                break;
            }
        }
        if (!best.hit()) {
            return best;
        }
        // The hit normal is converted back to world space, and the result is rebuilt with
        // indeterminate set to false.
        Vector3d worldNormal = pose.transformShipToWorld(new Vector3d(best.nx(), best.ny(), best.nz()));
        return new TriangleMesh.Sweep(true, false, best.fraction(),
                worldNormal.x, worldNormal.y, worldNormal.z);
    }

    /** Overlap test as a zero-length sweep. */
    public TriangleMesh.Sweep overlaps(AABB movingBox, TriangleMesh.Scratch scratch) {
        return sweep(movingBox, 0, 0, 0, scratch);
    }

    public TriangleMesh.Hit raycast(Vec3 worldStart, Vec3 worldEnd, TriangleMesh.Scratch scratch) {
        Vector3d localStart = pose.transformPositionWorldToShip(new Vector3d(worldStart.x, worldStart.y, worldStart.z));
        Vector3d localEnd = pose.transformPositionWorldToShip(new Vector3d(worldEnd.x, worldEnd.y, worldEnd.z));
        TriangleMesh.Hit best = null;
        for (VehicleGeometryCache.Section section : geometry.sections()) {
            TriangleMesh.Hit candidate = section.picking().raycast(localStart.x, localStart.y, localStart.z,
                    localEnd.x, localEnd.y, localEnd.z, scratch);
            // One scratch is shared by all sections, so its budget covers the whole query. Once it
            // runs out, null is returned, which looks the same as a miss.
            if (scratch.exhausted()) {
                return null;
            }
            // Hits are compared by fraction along the same local segment, so the lowest fraction
            // is the nearest hit in world space as well.
            if (candidate != null && (best == null || candidate.fraction() < best.fraction())) {
                best = candidate;
            }
        }
        return best;
    }

    /** Conservative world AABB for a shape-frame box under the pose. */
    public static AABB transformBounds(TriangleMesh.Box box, VehicleTransform pose) {
        // The bounds start at opposite infinities, so the first corner sets both the minimum and
        // the maximum.
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        // Bits 1, 2 and 4 of mask choose max over min for X, Y and Z, giving all eight corners.
        // For example, mask 5 is (maxX, minY, maxZ). The box around the transformed corners
        // encloses the turned box.
        for (int mask = 0; mask < 8; mask++) {
            Vector3d world = pose.transformPositionShipToWorld(new Vector3d(
                    (mask & 1) == 0 ? box.minX() : box.maxX(),
                    (mask & 2) == 0 ? box.minY() : box.maxY(),
                    (mask & 4) == 0 ? box.minZ() : box.maxZ()));
            minX = Math.min(minX, world.x);
            minY = Math.min(minY, world.y);
            minZ = Math.min(minZ, world.z);
            maxX = Math.max(maxX, world.x);
            maxY = Math.max(maxY, world.y);
            maxZ = Math.max(maxZ, world.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * World AABB for neighbour discovery: the chunk manager's block range,
     * widened by a fixed margin, under the given pose.
     */
    public static AABB discoveryBounds(VehicleChunkManager chunks, VehicleTransform pose) {
        BlockPos min = chunks.getMinWorldPos();
        BlockPos max = chunks.getMaxWorldPos();
        // The margin is 65 below the minimum block position and 66 above the maximum one.
        return transformBounds(new TriangleMesh.Box(min.getX() - 65, min.getY() - 65, min.getZ() - 65,
                max.getX() + 66, max.getY() + 66, max.getZ() + 66), pose);
    }
}
