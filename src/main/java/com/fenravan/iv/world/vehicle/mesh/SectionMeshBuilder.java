/*
 * Collects triangles, each tagged with a long owner, and axis-aligned solid boxes into growable
 * flat arrays, and build copies them into a TriangleMesh. Triangles are stored as nine doubles
 * (corners A, B, C) at offset index*9, and solids as six doubles (min then max) at index*6.
 * addFullCubes turns an occupancy grid of at most 16 cells per axis into greedy-merged face
 * rectangles, which addFace splits into two triangles each, and addMergedSolids turns it into
 * merged solid boxes. addBox and append write to the same arrays, so these calls can be mixed in
 * any order before build.
 */
package com.fenravan.iv.world.vehicle.mesh;

import java.util.Arrays;
import java.util.Objects;

/** Incremental assembly of triangle meshes and their solid boxes. */
public final class SectionMeshBuilder {

    /**
     * Caps both the triangle count and, in addSolid, the solid-box count; at nine doubles per
     * triangle the coordinate array tops out at nine million entries.
     */
    private static final int MAX_TRIANGLES = 1_000_000;

    /**
     * Holds nine doubles per triangle and starts with room for 32 triangles; it grows together
     * with owners, whose length is the triangle capacity.
     */
    private double[] xyz = new double[32 * 9];
    private long[] owners = new long[32];
    /**
     * Holds six doubles per solid box, min x, y, z then max x, y, z, with room for 16 boxes before
     * the first growth.
     */
    private double[] solids = new double[16 * 6];
    private int triangleCount;
    private int solidCount;

    /**
     * Checks the length and calls TriangleMesh.validateTriangle before reserving space, so if
     * either check throws, nothing is written.
     */
    public SectionMeshBuilder addTriangle(double[] triangle, long owner) {
        Objects.requireNonNull(triangle, "triangle");
        if (triangle.length != 9) {
            throw new IllegalArgumentException("Expected nine coordinates");
        }
        TriangleMesh.validateTriangle(triangle, 0);
        ensureTriangles(1);
        System.arraycopy(triangle, 0, xyz, triangleCount * 9, 9);
        owners[triangleCount++] = owner;
        return this;
    }

    /**
     * Writes the corners straight into the slot after the last triangle and validates them in
     * place; triangleCount advances only after validation, so a failed check leaves a stale slot
     * that the next add overwrites.
     */
    public SectionMeshBuilder addTriangle(double ax, double ay, double az,
            double bx, double by, double bz,
            double cx, double cy, double cz,
            long owner) {
        ensureTriangles(1);
        int p = triangleCount * 9;
        xyz[p] = ax; xyz[p + 1] = ay; xyz[p + 2] = az;
        xyz[p + 3] = bx; xyz[p + 4] = by; xyz[p + 5] = bz;
        xyz[p + 6] = cx; xyz[p + 7] = cy; xyz[p + 8] = cz;
        TriangleMesh.validateTriangle(xyz, p);
        owners[triangleCount++] = owner;
        return this;
    }

    public SectionMeshBuilder addBox(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            long owner) {
        TriangleMesh.Box b = new TriangleMesh.Box(minX, minY, minZ, maxX, maxY, maxZ);
        // A box with zero extent on any axis adds neither faces nor a solid; for example, min and
        // max x both 2.0 return at once.
        if (minX == maxX || minY == maxY || minZ == maxZ) {
            return this;
        }
        // Reserves all twelve triangles (six faces of two each) up front, so capacity is checked
        // once for the whole box.
        ensureTriangles(12);
        // Each call passes the plane, then the u and v ranges, where u and v are the next two axes
        // in x→y→z→x order; for axis 1 (y) the ranges are z then x, which matches addFace's corner
        // mapping.
        addFace(0, false, minX, minY, minZ, maxY, maxZ, owner);
        addFace(0, true, maxX, minY, minZ, maxY, maxZ, owner);
        addFace(1, false, minY, minZ, minX, maxZ, maxX, owner);
        addFace(1, true, maxY, minZ, minX, maxZ, maxX, owner);
        addFace(2, false, minZ, minX, minY, maxX, maxY, owner);
        addFace(2, true, maxZ, minX, minY, maxX, maxY, owner);
        addSolid(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
        return this;
    }

    public SectionMeshBuilder append(TriangleMesh mesh) {
        Objects.requireNonNull(mesh, "mesh");
        // Reserves room for the whole incoming mesh at once, so each addTriangle call below
        // already finds space, although each one still validates its corners.
        ensureTriangles(mesh.triangleCount());
        double[] triangle = new double[9];
        for (int t = 0; t < mesh.triangleCount(); t++) {
            mesh.triangle(t, triangle);
            addTriangle(triangle, mesh.owner(t));
        }
        double[] box = new double[6];
        // Solid boxes are copied as they are; they are not merged with boxes already in the
        // builder.
        for (int box_index = 0; box_index < mesh.solidBoxCount(); box_index++) {
            mesh.solidBox(box_index, box);
            addSolid(box[0], box[1], box[2], box[3], box[4], box[5]);
        }
        return this;
    }

    /**
     * Emits every exterior face of a cube section. Adjacent coplanar exposed faces of the same owner are merged into
     * rectangles before triangulation, so large flat surfaces do not produce two triangles per cell.
     */
    public SectionMeshBuilder addFullCubes(int originX, int originY, int originZ,
            int sizeX, int sizeY, int sizeZ,
            boolean[] occupied,
            long[] cellOwners) {
        return addFullCubes(originX, originY, originZ, sizeX, sizeY, sizeZ, occupied, cellOwners, null);
    }

    /**
     * Emits faces that are both exposed by {@code occupied} and allowed by {@code faceMasks}. Faces between two
     * occupied cells are always suppressed; a null {@code faceMasks} allows every face.
     */
    public SectionMeshBuilder addFullCubes(int originX, int originY, int originZ,
            int sizeX, int sizeY, int sizeZ,
            boolean[] occupied,
            long[] cellOwners,
            byte[] faceMasks) {
        Objects.requireNonNull(occupied, "occupied");
        Objects.requireNonNull(cellOwners, "cellOwners");
        // Each axis is limited to 1..16, so the volume is at most 4096, and every array must match
        // it exactly.
        if (sizeX < 1 || sizeX > 16 || sizeY < 1 || sizeY > 16 || sizeZ < 1 || sizeZ > 16) {
            throw new IllegalArgumentException("Section dimensions must be between 1 and 16");
        }
        int volume = sizeX * sizeY * sizeZ;
        if (occupied.length != volume || cellOwners.length != volume
                || (faceMasks != null && faceMasks.length != volume)) {
            throw new IllegalArgumentException("Section arrays have wrong length");
        }
        // Indexed arrays let one loop handle all three axes: axis is the face normal, and u and v
        // are the in-plane axes in cyclic order, so axis 2 (z) gives u = x and v = y.
        int[] dimensions = new int[] {sizeX, sizeY, sizeZ};
        int[] origin = new int[] {originX, originY, originZ};
        int[] coord = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            int uSize = dimensions[u];
            int vSize = dimensions[v];
            boolean[] exposed = new boolean[uSize * vSize];
            int[] faceIndices = new int[uSize * vSize];
            for (int side = 0; side < 2; side++) {
                int direction = side == 0 ? -1 : 1;
                // Face-mask bits are numbered axis*2+side, so bits 0..5 are -X, +X, -Y, +Y, -Z,
                // +Z; for example, the +Y face needs 1 << 3 = 8.
                int requiredFaceBit = 1 << (axis * 2 + side);
                // exposed and faceIndices form one uSize×vSize grid, which is cleared and refilled
                // for every slice and side.
                for (int slice = 0; slice < dimensions[axis]; slice++) {
                    Arrays.fill(exposed, false);
                    coord[axis] = slice;
                    for (int j = 0; j < vSize; j++) {
                        coord[v] = j;
                        for (int i = 0; i < uSize; i++) {
                            coord[u] = i;
                            int cube = index(coord[0], coord[1], coord[2], sizeX, sizeY);
                            if (!occupied[cube]
                                    || (faceMasks != null && (faceMasks[cube] & requiredFaceBit) == 0)) {
                                continue;
                            }
                            // A neighbour outside the section counts as empty, so faces on the
                            // section boundary are always emitted unless the mask excludes them.
                            int neighbor = slice + direction;
                            if (neighbor >= 0 && neighbor < dimensions[axis]) {
                                // coord[axis] points at the neighbour only for this lookup and is
                                // restored before the next cell reads it.
                                coord[axis] = neighbor;
                                boolean neighborOccupied = occupied[index(coord[0], coord[1], coord[2], sizeX, sizeY)];
                                coord[axis] = slice;
                                if (neighborOccupied) {
                                    continue;
                                }
                            }
                            exposed[i + uSize * j] = true;
                            // Records which cell produced the face so its owner can be looked up
                            // during merging.
                            faceIndices[i + uSize * j] = cube;
                        }
                    }
                    for (int j = 0; j < vSize; j++) {
                        for (int i = 0; i < uSize; i++) {
                            if (!exposed[i + uSize * j]) {
                                continue;
                            }
                            // Greedy merge: first widen along u, then grow along v for as long as
                            // the whole row width stays exposed with the same owner.
                            long faceOwner = cellOwners[faceIndices[i + uSize * j]];
                            int width = 1;
                            while (i + width < uSize && exposed[i + width + uSize * j]
                                    && cellOwners[faceIndices[i + width + uSize * j]] == faceOwner) {
                                width++;
                            }
                            // For example, a 3×2 patch of exposed cells with one owner gives width
                            // 3 and then height 2, so it is emitted as one rectangle of two
                            // triangles instead of twelve.
                            int height = 1;
                            expand: while (j + height < vSize) {
                                for (int di = 0; di < width; di++) {
                                    if (!exposed[i + di + uSize * (j + height)]
                                            || cellOwners[faceIndices[i + di + uSize * (j + height)]] != faceOwner) {
                                        break expand;
                                    }
                                }
                                height++;
                            }
                            // A negative face lies on the cell's low plane and a positive face on
                            // its high plane; with origin 16 and slice 3 that is 19 for side 0 and
                            // 20 for side 1.
                            double plane = origin[axis] + slice + (side == 1 ? 1.0 : 0.0);
                            addFace(axis, side == 1, plane,
                                    origin[u] + i, origin[v] + j,
                                    origin[u] + i + width, origin[v] + j + height,
                                    cellOwners[faceIndices[i + uSize * j]]);
                            // Clearing the covered cells stops later iterations from emitting them
                            // again.
                            for (int dj = 0; dj < height; dj++) {
                                Arrays.fill(exposed, i + uSize * (j + dj),
                                        i + width + uSize * (j + dj), false);
                            }
                            // Skips the rest of the merged run; the for-loop's own increment then
                            // moves past it.
                            i += width - 1;
                        }
                    }
                }
            }
        }
        // Solid boxes ignore faceMasks and cellOwners and depend only on occupancy.
        addMergedSolids(originX, originY, originZ, sizeX, sizeY, sizeZ, occupied);
        return this;
    }

    /**
     * Builds a single unmasked section in a fresh builder.
     */
    public static TriangleMesh buildFullCubes(int originX, int originY, int originZ,
            int sizeX, int sizeY, int sizeZ,
            boolean[] occupied,
            long[] owners) {
        return new SectionMeshBuilder()
                .addFullCubes(originX, originY, originZ, sizeX, sizeY, sizeZ, occupied, owners)
                .build();
    }

    /**
     * Returns the shared TriangleMesh.EMPTY when nothing was added; otherwise it trims each array
     * to its used length with copies, so later additions to this builder do not reach the returned
     * mesh.
     */
    public TriangleMesh build() {
        if (triangleCount == 0 && solidCount == 0) {
            return TriangleMesh.EMPTY;
        }
        return new TriangleMesh(
                Arrays.copyOf(xyz, triangleCount * 9),
                Arrays.copyOf(owners, triangleCount),
                Arrays.copyOf(solids, solidCount * 6));
    }

    /**
     * The corners are a=(u0,v0), b=(u1,v0), c=(u1,v1) and d=(u0,v1); the positive side uses a,b,c
     * and a,c,d, which run counter-clockwise in (u,v), so their normal points along +axis because
     * u, v and axis are in cyclic order, and the negative side reverses each triangle.
     */
    private void addFace(int axis, boolean positive, double plane,
            double u0, double v0, double u1, double v1,
            long owner) {
        double ax = axis == 0 ? plane : axis == 1 ? v0 : u0;
        double ay = axis == 0 ? u0 : axis == 1 ? plane : v0;
        double az = axis == 0 ? v0 : axis == 1 ? u0 : plane;
        double bx = axis == 0 ? plane : axis == 1 ? v0 : u1;
        double by = axis == 0 ? u1 : axis == 1 ? plane : v0;
        double bz = axis == 0 ? v0 : axis == 1 ? u1 : plane;
        double cx = axis == 0 ? plane : axis == 1 ? v1 : u1;
        double cy = axis == 0 ? u1 : axis == 1 ? plane : v1;
        double cz = axis == 0 ? v1 : axis == 1 ? u1 : plane;
        double dx = axis == 0 ? plane : axis == 1 ? v1 : u0;
        double dy = axis == 0 ? u0 : axis == 1 ? plane : v1;
        double dz = axis == 0 ? v1 : axis == 1 ? u0 : plane;
        if (positive) {
            addTriangle(ax, ay, az, bx, by, bz, cx, cy, cz, owner);
            addTriangle(ax, ay, az, cx, cy, cz, dx, dy, dz, owner);
        } else {
            addTriangle(ax, ay, az, cx, cy, cz, bx, by, bz, owner);
            addTriangle(ax, ay, az, dx, dy, dz, cx, cy, cz, owner);
        }
    }

    /**
     * Greedy box packing in x-fastest order: it grows a run along x, then adds rows along y while
     * the whole width is free, then layers along z while the whole width×height rectangle is free,
     * marks those cells used and emits one box, so a full 16×16×16 section becomes a single box.
     */
    private void addMergedSolids(int originX, int originY, int originZ,
            int sizeX, int sizeY, int sizeZ,
            boolean[] occupied) {
        boolean[] used = new boolean[occupied.length];
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    if (!available(x, y, z, sizeX, sizeY, occupied, used)) {
                        continue;
                    }

                    int width = 1;
                    while (x + width < sizeX && available(x + width, y, z, sizeX, sizeY, occupied, used)) {
                        width++;
                    }

                    int height = 1;
                    expand: while (y + height < sizeY) {
                        for (int i = 0; i < width; i++) {
                            if (!available(x + i, y + height, z, sizeX, sizeY, occupied, used)) {
                                break expand;
                            }
                        }
                        height++;
                    }

                    int depth = 1;
                    grow: while (z + depth < sizeZ) {
                        for (int dy = 0; dy < height; dy++) {
                            for (int dx = 0; dx < width; dx++) {
                                if (!available(x + dx, y + dy, z + depth, sizeX, sizeY, occupied, used)) {
                                    break grow;
                                }
                            }
                        }
                        depth++;
                    }

                    for (int dz = 0; dz < depth; dz++) {
                        for (int dy = 0; dy < height; dy++) {
                            int start = index(x, y + dy, z + dz, sizeX, sizeY);
                            Arrays.fill(used, start, start + width, true);
                        }
                    }
                    addSolid(originX + x, originY + y, originZ + z,
                            originX + x + width, originY + y + height, originZ + z + depth);
                }
            }
        }
    }

    /**
     * A cell can start or extend a box only if it is occupied and not yet claimed by an earlier
     * box.
     */
    private static boolean available(int x, int y, int z, int sizeX, int sizeY, boolean[] occupied, boolean[] used) {
        int index = index(x, y, z, sizeX, sizeY);
        return occupied[index] && !used[index];
    }

    /**
     * x varies fastest, then y, then z; for example, (1,2,3) in a 4×5 layer is 1 + 4*(2 + 5*3) =
     * 69.
     */
    private static int index(int x, int y, int z, int sizeX, int sizeY) {
        return x + sizeX * (y + sizeY * z);
    }

    /**
     * Grows by doubling, or by at least enough to fit one more box, and is capped at MAX_TRIANGLES
     * boxes.
     */
    private void addSolid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (solidCount >= MAX_TRIANGLES) {
            throw new IllegalStateException("Too many solid boxes");
        }
        if ((solidCount + 1) * 6 > solids.length) {
            solids = Arrays.copyOf(solids, Math.min(MAX_TRIANGLES * 6,
                    Math.max((solidCount + 1) * 6, solids.length * 2)));
        }
        int p = solidCount++ * 6;
        solids[p] = minX;
        solids[p + 1] = minY;
        solids[p + 2] = minZ;
        solids[p + 3] = maxX;
        solids[p + 4] = maxY;
        solids[p + 5] = maxZ;
    }

    private void ensureTriangles(int additional) {
        // Compares additional with the remaining room instead of adding the two, so the check
        // cannot overflow int; negative requests are rejected too.
        if (additional < 0 || additional > MAX_TRIANGLES - triangleCount) {
            throw new IllegalStateException("Too many triangles");
        }
        int required = triangleCount + additional;
        if (required <= owners.length) {
            return;
        }
        // Doubles the capacity, or jumps straight to what is required, capped at MAX_TRIANGLES;
        // for example, 32 full slots with 12 more needed become 64, and xyz is resized to keep
        // nine slots for each owner entry.
        int capacity = Math.min(MAX_TRIANGLES, Math.max(required, owners.length * 2));
        owners = Arrays.copyOf(owners, capacity);
        xyz = Arrays.copyOf(xyz, capacity * 9);
    }
}
