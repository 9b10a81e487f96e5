package com.fenravan.iv.world.vehicle.mesh;

import java.util.function.Consumer;

/**
 * Everything the collision code knows about one vehicle's shape.
 *
 * <p>Two meshes are kept. The ray mesh holds every described zone, so clicks
 * and picking reach them. The solid mesh holds the physical skin only and is
 * what sweeps collide with.</p>
 */
public final class VehicleHull {
    /** Upper bound for one geometric ray query's exact triangle tests. */
    private static final int QUERY_BUDGET = 4_096;

    private final TriangleMesh rayMesh;
    private final TriangleMesh solidMesh;
    private final TriangleMesh.Box bounds;

    private VehicleHull(TriangleMesh rayMesh, TriangleMesh solidMesh) {
        this.rayMesh = rayMesh;
        this.solidMesh = solidMesh;
        // Bounds come from the ray mesh, so zones that stick out of the body widen the footprint
        // and raise topY.
        this.bounds = rayMesh.bounds();
    }

    /** Builds the two hulls from one geometry description. */
    public static VehicleHull of(Consumer<ShapeSink> describe) {
        // The description runs twice: once into a sink that keeps zones, once into one that drops
        // them, so it must emit the same geometry on both passes.
        TriangleShapeSink all = new TriangleShapeSink(true);
        describe.accept(all);
        TriangleShapeSink physical = new TriangleShapeSink(false);
        describe.accept(physical);
        return new VehicleHull(all.build(), physical.build());
    }

    /** The complete picking mesh, zones included. */
    public TriangleMesh mesh() {
        return rayMesh;
    }

    /** The physical skin, without zones. */
    public TriangleMesh solidMesh() {
        return solidMesh;
    }

    public TriangleMesh.Box bounds() {
        return bounds;
    }

    public int triangleCount() {
        return rayMesh.triangleCount();
    }

    /** Triangle count of the physical skin. */
    public int solidTriangleCount() {
        return solidMesh.triangleCount();
    }

    /** Half length along the shape's own X axis. */
    public double halfLengthX() {
        // The larger absolute side is used, so an off-centre shape gets a symmetric half extent:
        // minX -2, maxX 5 gives 5.
        return Math.max(Math.abs(bounds.minX()), Math.abs(bounds.maxX()));
    }

    /** Half width along the shape's own Z axis. */
    public double halfWidthZ() {
        return Math.max(Math.abs(bounds.minZ()), Math.abs(bounds.maxZ()));
    }

    /** The body's top in shape coordinates. */
    public double topY() {
        return bounds.maxY();
    }

    /**
     * Horizontal reach of the body's own footprint once turned by
     * {@code yawDegrees}, as {@code {x, z}} world half extents.
     */
    public double[] worldHalfExtents(float yawDegrees) {
        double theta = HullVehicle.headingRadians(yawDegrees);
        double alongX = Math.abs(Math.cos(theta)); 
        double alongZ = Math.abs(Math.sin(theta));
        double length = halfLengthX();
        double width = halfWidthZ();
        // Footprint of a rotated rectangle: at 90 degrees cos is 0 and sin is 1, so length 8 and
        // width 2 give {8, 2}; at 45 degrees each extent is (8+2)*0.707, about 7.07.
        return new double[]{length * alongX + width * alongZ, length * alongZ + width * alongX};
    }

    /**
     * Section index of the nearest hit, {@code -1} for no hit. Two segment
     * endpoints in shape coordinates.
     */
    public int raycastSection(double sx, double sy, double sz, double ex, double ey, double ez) {
        TriangleMesh.Hit hit = raycast(sx, sy, sz, ex, ey, ez);
        // The hit owner is narrowed to an int section index.
        return hit == null ? -1 : (int) hit.owner();
    }

    /**
     * Nearest hit of a segment in shape coordinates, for entity clicks.
     *
     * <p>Each call uses its own fresh scratch.</p>
     */
    public TriangleMesh.Hit raycast(double sx, double sy, double sz, double ex, double ey, double ez) {
        // A new scratch per call lets concurrent clicks share nothing, and caps the exact triangle
        // tests at QUERY_BUDGET.
        return rayMesh.raycast(sx, sy, sz, ex, ey, ez, new TriangleMesh.Scratch(QUERY_BUDGET));
    }

    /**
     * Sweeps an oriented box through the physical skin. Returns the mesh's own
     * {@code indeterminate} verdict instead of converting it to a miss.
     */
    public TriangleMesh.Sweep sweep(double cx, double cy, double cz, double hx, double hy, double hz, double[] axes, double dx, double dy, double dz,
            TriangleMesh.Scratch scratch) {
        // The caller's scratch is passed straight through, so its counters accumulate across calls
        // unless the caller resets it.
        return solidMesh.sweepBox(cx, cy, cz, hx, hy, hz, axes, dx, dy, dz, scratch);
    }
}
