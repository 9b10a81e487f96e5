/*
 * Builds an immutable collision mesh of triangles and axis-aligned solid boxes, indexed by a flat
 * bounding-volume tree held in parallel arrays. It answers segment raycasts, oriented-box sweeps
 * and overlaps, and bounding-box triangle visits. The constructor clones and validates the input,
 * fills `order` with triangle indices and complemented box indices, and then splits ranges at the
 * median centroid along the widest axis. This writes nodes in depth-first order, each with an
 * escape index. Every query walks nodes from 0, using `node++` to descend and `nodeEscape` to skip
 * a subtree, and charges each node and primitive test to a shared Scratch. Narrow-phase helpers
 * return a boolean and leave their fraction and normal in the Scratch, which the caller reads
 * immediately.
 */
package com.fenravan.iv.world.vehicle.mesh;

import java.util.Arrays;
import java.util.Objects;

/// Immutable triangle soup with a linear BVH.
///
/// Triangles are stored as three `x,y,z` vertices. The ordered tree stores
/// escape pointers, so queries walk the node array in a single loop without
/// child pointers or recursion. Callers reuse [Scratch] for traversal buffers
/// and budgets. Fractions are `[0,1]` over the supplied displacement.
public final class TriangleMesh {
    /**
     * Ranges of at most four primitives become leaves, and larger ranges are split in two.
     */
    private static final int LEAF_SIZE = 4;
    /**
     * Caps triangles plus solid boxes, which keeps the node arrays, at up to twelve doubles per
     * primitive, well inside int range.
     */
    private static final int MAX_PRIMITIVES = 1_000_000;
    /**
     * A penetration at or below this counts as touching rather than overlapping, in both the
     * triangle sweep and the solid-box test.
     */
    private static final double CONTACT_EPSILON = 1.0e-9;
    /**
     * Candidate separating axes, and cross products of unit edges, shorter than this count as
     * degenerate.
     */
    private static final double AXIS_EPSILON = 1.0e-12;

    /**
     * Has no nodes, so raycast returns null, sweeps return MISS, and visitTriangles returns true
     * without visiting anything, unless the Scratch is already exhausted.
     */
    public static final TriangleMesh EMPTY = new TriangleMesh(new double[0], new long[0]);

    /**
     * Closed bounds: the constructor rejects non-finite or inverted values but allows zero
     * thickness on any axis.
     */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Box {
            requireFinite(minX, minY, minZ, maxX, maxY, maxZ);
            if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("Inverted bounds");
        }

        /**
         * Inclusive comparisons, so boxes that only share a face or an edge still intersect.
         */
        public boolean intersects(Box other) {
            Objects.requireNonNull(other, "other");
            return minX <= other.maxX && maxX >= other.minX
                    && minY <= other.maxY && maxY >= other.minY
                    && minZ <= other.maxZ && maxZ >= other.minZ;
        }
    }

    /// Raycast result. `triangle` identifies the source triangle; `owner` is
    /// the identity supplied for it at construction. Normals point against the
    /// ray direction.
    public record Hit(double fraction, long owner, int triangle,
                      double x, double y, double z, double nx, double ny, double nz) {}

    /// OBB sweep or containment result. Swept normals are world-space and point
    /// opposite the displacement. Containment normals point toward the box's
    /// nearest surface along the least-penetration axis.
    public record Sweep(boolean hit, boolean indeterminate,
                        double fraction, double nx, double ny, double nz) {
        /**
         * Fraction 1.0 means the whole displacement can be taken.
         */
        public static final Sweep MISS = new Sweep(false, false, 1.0, 0.0, 0.0, 0.0);
        /**
         * Returned when the budget runs out mid-query; `hit` is true and the fraction is 0, so a
         * caller that reads only those fields does not advance.
         */
        public static final Sweep INDETERMINATE =
                new Sweep(true, true, 0.0, 0.0, 0.0, 0.0);
    }

    /// Stateless visitor with primitive coordinates, avoiding callback-object
    /// allocation in collision substeps.
    @FunctionalInterface
    public interface TriangleConsumer {
        /**
         * Receives the public triangle index, its owner and its three vertices, in construction
         * order.
         */
        void accept(int triangle, long owner,
                    double ax, double ay, double az,
                    double bx, double by, double bz,
                    double cx, double cy, double cz);
    }

    /// Reusable fixed-size traversal storage and budget meter. The budgets
    /// survive individual queries until [#reset] and make long query batches finite.
    public static final class Scratch {
        /**
         * With zero, every primitive claim fails, so the first primitive a query reaches makes the
         * Scratch exhausted.
         */
        private final int maxTriangleTests;
        private final long maxNodeVisits;
        /**
         * The current triangle's vertices in the box's local frame, written by sweepTriangle.
         */
        private final double[] localVertices = new double[9];
        /**
         * Thirteen candidate separating axes of three doubles each: three box axes, the triangle
         * normal and nine edge cross products.
         */
        private final double[] satAxes = new double[39];
        /**
         * Aliased as `q` by sweepBox and visitTriangles for the whole walk, so a nested query on
         * the same Scratch, for example from a TriangleConsumer, would overwrite it mid-traversal.
         */
        private final double[] queryBounds = new double[6];
        private int triangleTests;
        private long nodeVisits;
        private long queryCount;
        private boolean exhausted;
        /**
         * Output slots for the narrow-phase helpers; they are valid only right after a helper
         * returns true.
         */
        private double fraction;
        private double nx;
        private double ny;
        private double nz;

        /// The node-visit budget is derived from the primitive-test budget.
        public Scratch(int maxTriangleTests) {
            if (maxTriangleTests < 0) throw new IllegalArgumentException("Negative query budget");
            this.maxTriangleTests = maxTriangleTests;
            // For example, a budget of 100 triangle tests allows 64 + 1600 = 1664 node visits, and
            // a budget of 0 still allows 64.
            maxNodeVisits = 64L + 16L * maxTriangleTests;
        }

        /**
         * Clears the counters and the exhausted flag; the budgets and buffers stay the same.
         */
        public void reset() { triangleTests = 0; nodeVisits = 0; queryCount = 0; exhausted = false; }
        public int triangleTests() { return triangleTests; }
        /**
         * Counts the same tests as triangleTests(), including solid boxes that sweepBox charges.
         */
        public int primitiveTests() { return triangleTests; }
        public long nodeVisits() { return nodeVisits; }
        public long queryCount() { return queryCount; }
        public boolean exhausted() { return exhausted; }

        /**
         * Exhaustion is sticky: once either budget is spent, every later claim of either kind
         * fails until reset.
         */
        private boolean claimPrimitive() {
            if (exhausted || triangleTests >= maxTriangleTests) {
                exhausted = true;
                return false;
            }
            triangleTests++;
            return true;
        }

        private boolean claimNode() {
            if (exhausted || nodeVisits >= maxNodeVisits) {
                exhausted = true;
                return false;
            }
            nodeVisits++;
            return true;
        }
    }

    /**
     * Nine doubles per triangle, indexed by the public triangle number.
     */
    private final double[] xyz;
    private final long[] owners;
    private final double[] solidBoxes; // {minX,minY,minZ,maxX,maxY,maxZ}
    /**
     * Permutation of primitives that buildNode reorders so that each node covers a contiguous
     * range; entries of 0 or more are triangles, and negative entries are complemented solid-box
     * indices.
     */
    private final int[] order;
    /**
     * Sized for 2n nodes, because a binary tree whose leaves each hold at least one primitive has
     * at most 2n − 1 nodes.
     */
    private final double[] nodeBounds; // six doubles per node
    /**
     * Set only for leaves; interior nodes keep a size of 0, so the entry loops in the queries do
     * nothing there.
     */
    private final int[] nodeStart;
    private final int[] nodeSize;
    /**
     * Index of the first node after this node's subtree; for the last subtree it equals nodeCount,
     * which ends the walk.
     */
    private final int[] nodeEscape;
    private final int nodeCount;
    private final Box bounds;

    public TriangleMesh(double[] xyz, long[] owners) { this(xyz, owners, new double[0]); }

    /**
     * Triangles and solid boxes are checked and stored separately but share one tree, so every
     * query walks both kinds.
     */
    public TriangleMesh(double[] xyz, long[] owners, double[] solidBoxes) {
        Objects.requireNonNull(xyz, "xyz");
        Objects.requireNonNull(owners, "owners");
        Objects.requireNonNull(solidBoxes, "solidBoxes");
        // For example, two triangles need an xyz of length 18 and an owners array of length 2;
        // solid boxes need a multiple of six doubles.
        if (xyz.length % 9 != 0 || owners.length != xyz.length / 9 || solidBoxes.length % 6 != 0) {
            throw new IllegalArgumentException("Invalid primitive array lengths");
        }
        int primitiveCount = owners.length + solidBoxes.length / 6;
        if (primitiveCount > MAX_PRIMITIVES) throw new IllegalArgumentException("Mesh is too large");
        // Validation runs on the clones, so a caller changing its arrays afterwards cannot affect
        // the checked data or the tree.
        this.xyz = xyz.clone();
        this.owners = owners.clone();
        this.solidBoxes = solidBoxes.clone();
        for (int t = 0; t < this.xyz.length; t += 9) validateTriangle(this.xyz, t);
        for (int b = 0; b < this.solidBoxes.length; b += 6) {
            for (int component = 0; component < 6; component++)
                requireFinite(this.solidBoxes[b + component]);
            // Unlike Box, a solid box must be strictly thicker than zero on every axis.
            for (int axis = 0; axis < 3; axis++)
                if (this.solidBoxes[b + axis] >= this.solidBoxes[b + axis + 3])
                    throw new IllegalArgumentException("Solid box must have positive volume");
        }

        // Triangles are stored as their index, solid boxes as the complement of theirs.
        order = new int[primitiveCount];
        for (int i = 0; i < owners.length; i++) order[i] = i;
        // Box 0 is stored as −1 and box 1 as −2, so the sign alone tells the two kinds apart.
        for (int i = 0; i < solidBoxes.length / 6; i++) order[owners.length + i] = ~i;
        nodeBounds = new double[primitiveCount * 12];
        nodeStart = new int[primitiveCount * 2];
        nodeSize = new int[primitiveCount * 2];
        nodeEscape = new int[primitiveCount * 2];
        // buildNode returns the next free node index, which after the root's subtree equals the
        // total node count.
        nodeCount = primitiveCount == 0 ? 0 : buildNode(0, 0, primitiveCount);
        // An empty mesh reports a zero-size box at the origin.
        bounds = nodeCount == 0 ? new Box(0, 0, 0, 0, 0, 0) : new Box(nodeBounds[0], nodeBounds[1],
                nodeBounds[2], nodeBounds[3], nodeBounds[4], nodeBounds[5]);
    }

    public Box bounds() { return bounds; }
    public int triangleCount() { return owners.length; }
    public int solidBoxCount() { return solidBoxes.length / 6; }

    public long owner(int triangle) {
        Objects.checkIndex(triangle, triangleCount());
        return owners[triangle];
    }

    /// Writes `{ax,ay,az,bx,by,bz,cx,cy,cz}` for a public triangle index.
    public void triangle(int triangle, double[] out9) {
        // The index is the construction order, not a position in `order`; out9 must already exist,
        // and extra slots are left untouched.
        Objects.checkIndex(triangle, triangleCount());
        if (out9.length < 9) throw new IllegalArgumentException("Output needs nine coordinates");
        System.arraycopy(xyz, triangle * 9, out9, 0, 9);
    }

    /// Writes `{minX,minY,minZ,maxX,maxY,maxZ}` for a solid box.
    public void solidBox(int box, double[] out6) {
        // Boxes are numbered in the order of their six-double groups at construction.
        Objects.checkIndex(box, solidBoxCount());
        if (out6.length < 6) throw new IllegalArgumentException("Output needs six coordinates");
        System.arraycopy(solidBoxes, box * 6, out6, 0, 6);
    }

    /**
     * Casts the segment from start to end and returns the nearest triangle hit, with its fraction
     * in [0,1] of that segment. Null covers a miss, a zero-length segment, an empty mesh and an
     * exhausted budget, so callers check scratch.exhausted() to tell them apart. Solid boxes are
     * skipped and cost no budget.
     */
    public Hit raycast(double sx, double sy, double sz,
                       double ex, double ey, double ez, Scratch scratch) {
        requireFinite(sx, sy, sz, ex, ey, ez);
        Objects.requireNonNull(scratch, "scratch");
        // Counted even when the query returns at once.
        scratch.queryCount++;
        if (scratch.exhausted) return null;
        double dx = ex - sx, dy = ey - sy, dz = ez - sz;
        // Finite endpoints can still overflow: sx = −1e308 and ex = 1e308 give an infinite dx,
        // which throws here.
        requireFinite(dx, dy, dz);
        requireFinite(length(dx, dy, dz));
        if (nodeCount == 0 || (dx == 0 && dy == 0 && dz == 0)) return null;

        int best = -1;
        // Starting the best at 1 limits the search to the segment; each closer hit then shrinks it
        // further, so that node boxes lying beyond the current best are pruned.
        double bestFraction = 1;
        double bestX = 0, bestY = 0, bestZ = 0;
        for (int node = 0; node < nodeCount;) {
            if (!scratch.claimNode()) return null;
            if (!rayIntersectsNode(node, sx, sy, sz, dx, dy, dz, bestFraction)) {
                // Skips this node's whole subtree, because its escape index points past all of its
                // descendants.
                node = nodeEscape[node];
                continue;
            }
            int end = nodeStart[node] + nodeSize[node];
            for (int entry = nodeStart[node]; entry < end; entry++) {
                int triangle = order[entry];
                if (triangle < 0) continue;
                if (!scratch.claimPrimitive()) return null;
                if (!rayTriangle(triangle, sx, sy, sz, dx, dy, dz, bestFraction, scratch)) continue;
                // Nearest fraction wins; public triangle ID breaks exact ties.
                if (best < 0 || scratch.fraction < bestFraction
                        || (scratch.fraction == bestFraction && triangle < best)) {
                    best = triangle;
                    bestFraction = scratch.fraction;
                    bestX = scratch.nx; bestY = scratch.ny; bestZ = scratch.nz;
                }
            }
            // Moves into the first child of an interior node, or to the next sibling or ancestor
            // subtree after a leaf.
            node++;
        }
        if (best < 0) return null;
        return new Hit(bestFraction, owners[best], best, sx + bestFraction * dx,
                sy + bestFraction * dy, sz + bestFraction * dz, bestX, bestY, bestZ);
    }

    /// Sweeps/tests an oriented box. `axes` is three contiguous orthonormal
    /// local axes; `x=dot(worldDelta,axes[0:3])`, so local-to-world is
    /// `world = axes[0]*x + axes[3]*y + axes[6]*z`.
    public Sweep sweepBox(double cx, double cy, double cz,
                          double hx, double hy, double hz,
                          double[] axes, double dx, double dy, double dz,
                          Scratch scratch) {
        // Throws on bad input before any budget is charged or any query is counted.
        validateObb(cx, cy, cz, hx, hy, hz, axes, dx, dy, dz);
        Objects.requireNonNull(scratch, "scratch");
        scratch.queryCount++;
        if (scratch.exhausted) return Sweep.INDETERMINATE;
        if (nodeCount == 0) return Sweep.MISS;
        // World half extent of the oriented box on x; for identity axes this is hx, and for a 45°
        // turn about z it is 0.707·hx + 0.707·hy.
        double rx = hx * Math.abs(axes[0]) + hy * Math.abs(axes[3]) + hz * Math.abs(axes[6]);
        double ry = hx * Math.abs(axes[1]) + hy * Math.abs(axes[4]) + hz * Math.abs(axes[7]);
        double rz = hx * Math.abs(axes[2]) + hy * Math.abs(axes[5]) + hz * Math.abs(axes[8]);
        double[] q = scratch.queryBounds;
        // World bounds of the box over the whole sweep, used to cull nodes; for a zero
        // displacement they are just the box's own bounds.
        q[0] = Math.min(cx, cx + dx) - rx; q[1] = Math.min(cy, cy + dy) - ry;
        q[2] = Math.min(cz, cz + dz) - rz; q[3] = Math.max(cx, cx + dx) + rx;
        q[4] = Math.max(cy, cy + dy) + ry; q[5] = Math.max(cz, cz + dz) + rz;
        for (double value : q) requireFinite(value);

        // The displacement in box-local coordinates, which sweepTriangle treats as the motion over
        // fraction 0 to 1.
        double ldx = dot(dx, dy, dz, axes, 0), ldy = dot(dx, dy, dz, axes, 3),
                ldz = dot(dx, dy, dz, axes, 6);
        boolean hit = false; double fraction = 1, nearestX = 0, nearestY = 0, nearestZ = 0;
        for (int node = 0; node < nodeCount;) {
            if (!scratch.claimNode()) return Sweep.INDETERMINATE;
            if (!intersectsNode(node, q)) { node = nodeEscape[node]; continue; }
            int end = nodeStart[node] + nodeSize[node];
            for (int entry = nodeStart[node]; entry < end; entry++) {
                int primitive = order[entry];
                // Charged before checking the kind, so unlike in the other queries, solid boxes
                // use up the primitive budget here.
                if (!scratch.claimPrimitive()) return Sweep.INDETERMINATE;
                if (primitive < 0) {
                    // Solid boxes are tested only at the start position, with the world-aligned
                    // extents rx, ry, rz standing in for the oriented box; a hit ends the query
                    // with fraction 0.
                    if (containsCenter(~primitive, cx, cy, cz, rx, ry, rz, scratch))
                        return new Sweep(true, false, 0, scratch.nx, scratch.ny, scratch.nz);
                } else if (sweepTriangle(primitive, cx, cy, cz, hx, hy, hz,
                        axes, ldx, ldy, ldz, fraction, scratch)) {
                    // sweepTriangle accepts an entry equal to the current fraction, so among equal
                    // fractions the triangle visited last in tree order supplies the normal.
                    hit = true; fraction = scratch.fraction;
                    // Maps the local normal to world space through the axis rows, the inverse of
                    // the dot products used on the way in.
                    nearestX = axes[0] * scratch.nx + axes[3] * scratch.ny + axes[6] * scratch.nz;
                    nearestY = axes[1] * scratch.nx + axes[4] * scratch.ny + axes[7] * scratch.nz;
                    nearestZ = axes[2] * scratch.nx + axes[5] * scratch.ny + axes[8] * scratch.nz;
                    // Nothing can come before zero, so the walk stops at the first overlap found.
                    if (fraction == 0.0) return new Sweep(true, false, 0,
                            nearestX, nearestY, nearestZ);
                }
            }
            node++;
        }
        return hit ? new Sweep(true, false, fraction, nearestX, nearestY, nearestZ) : Sweep.MISS;
    }

    public Sweep overlapsBox(double cx, double cy, double cz,
                             double hx, double hy, double hz,
                             double[] axes, Scratch scratch) {
        // With no motion, every overlapping triangle enters at fraction 0, so this returns the
        // first overlapping primitive in tree order along with its least-penetration normal.
        return sweepBox(cx, cy, cz, hx, hy, hz, axes, 0, 0, 0, scratch);
    }

    /// Visits triangles whose bounding boxes overlap the query. Overlap is
    /// not contact determination.
    public boolean visitTriangles(Box query, TriangleConsumer consumer, Scratch scratch) {
        // Returns true if the walk finished and false if the budget ran out, which may happen
        // after some triangles have already been visited.
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        Objects.requireNonNull(scratch, "scratch");
        scratch.queryCount++;
        if (scratch.exhausted) return false;
        double[] q = scratch.queryBounds;
        q[0] = query.minX; q[1] = query.minY; q[2] = query.minZ;
        q[3] = query.maxX; q[4] = query.maxY; q[5] = query.maxZ;
        for (int node = 0; node < nodeCount;) {
            if (!scratch.claimNode()) return false;
            if (!intersectsNode(node, q)) { node = nodeEscape[node]; continue; }
            int end = nodeStart[node] + nodeSize[node];
            for (int entry = nodeStart[node]; entry < end; entry++) {
                int triangle = order[entry];
                // Solid boxes and triangles whose own bounds miss the query are skipped before
                // charging, so only triangles that are actually visited cost a test.
                if (triangle < 0 || !primitiveIntersects(triangle, q)) continue;
                if (!scratch.claimPrimitive()) return false;
                int p = triangle * 9;
                consumer.accept(triangle, owners[triangle],
                        xyz[p], xyz[p + 1], xyz[p + 2],
                        xyz[p + 3], xyz[p + 4], xyz[p + 5],
                        xyz[p + 6], xyz[p + 7], xyz[p + 8]);
            }
            node++;
        }
        return true;
    }

    /**
     * Returns true when the box, moving by the local displacement, meets the triangle at a
     * fraction no later than currentBest, and leaves the entry fraction and local normal in the
     * Scratch.
     */
    private boolean sweepTriangle(int triangle,
                                  double cx, double cy, double cz, double hx, double hy, double hz,
                                  double[] m, double dx, double dy, double dz,
                                  double currentBest, Scratch s) {
        // Each vertex, taken relative to the box center and projected onto the three axes, puts
        // the box at the origin with unit local axes.
        double[] v = s.localVertices;
        int p = triangle * 9;
        for (int i = 0; i < 9; i += 3) {
            double wx = xyz[p + i] - cx, wy = xyz[p + i + 1] - cy, wz = xyz[p + i + 2] - cz;
            v[i] = dot(wx, wy, wz, m, 0); v[i + 1] = dot(wx, wy, wz, m, 3);
            v[i + 2] = dot(wx, wy, wz, m, 6);
        }
        // Directed SAT for box versus triangle over a rigid displacement, in box
        // space: the three box axes, the triangle normal, and each triangle edge
        // crossed with X/Y/Z.
        double[] a = s.satAxes;
        // Cleared on each call because only some slots are written below, and the zero slots of
        // the edge cross products are relied on.
        Arrays.fill(a, 0.0);
        // Slots 0–8 hold the local X, Y and Z axes as unit vectors.
        a[0] = 1; a[4] = 1; a[8] = 1;
        // Both edges have non-zero length because the constructor checked every triangle.
        double e0x = v[3] - v[0], e0y = v[4] - v[1], e0z = v[5] - v[2];
        double e1x = v[6] - v[0], e1y = v[7] - v[1], e1z = v[8] - v[2];
        double e0l = length(e0x, e0y, e0z), e1l = length(e1x, e1y, e1z);
        e0x /= e0l; e0y /= e0l; e0z /= e0l; e1x /= e1l; e1y /= e1l; e1z /= e1l;
        a[9] = e0y * e1z - e0z * e1y; a[10] = e0z * e1x - e0x * e1z;
        a[11] = e0x * e1y - e0y * e1x;
        // For edge i, slots 12+9i hold edge × X = (0, ez, −ey), edge × Y = (−ez, 0, ex) and edge ×
        // Z = (ey, −ex, 0); the sign of an axis makes no difference to the test.
        for (int i = 0; i < 3; i++) {
            int from = i * 3, to = ((i + 1) % 3) * 3;
            double ex = v[to] - v[from], ey = v[to + 1] - v[from + 1], ez = v[to + 2] - v[from + 2];
            double len = length(ex, ey, ez); ex /= len; ey /= len; ez /= len;
            int o = 12 + i * 9;
            a[o + 1] = ez; a[o + 2] = -ey; a[o + 3] = -ez;
            a[o + 5] = ex; a[o + 6] = ey; a[o + 7] = -ex;
        }

        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        double nx = 0, ny = 0, nz = 0;
        double contactDepth = Double.POSITIVE_INFINITY;
        double contactX = 0, contactY = 0, contactZ = 0;
        // On each axis, the box at time t covers [−r + vel·t, r + vel·t] and the triangle covers
        // [tMin, tMax]; the hit interval is the intersection of the per-axis overlap times.
        for (int i = 0; i < a.length; i += 3) {
            double ax = a[i], ay = a[i + 1], az = a[i + 2];
            double alen = length(ax, ay, az);
            if (alen <= AXIS_EPSILON) continue; // Parallel cross product/degenerate edge.
            ax /= alen; ay /= alen; az /= alen;
            double t0 = v[0] * ax + v[1] * ay + v[2] * az;
            double t1 = v[3] * ax + v[4] * ay + v[5] * az;
            double t2 = v[6] * ax + v[7] * ay + v[8] * az;
            double tMin = Math.min(t0, Math.min(t1, t2));
            double tMax = Math.max(t0, Math.max(t1, t2));
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az);
            double vel = dx * ax + dy * ay + dz * az;
            double negativePenetration = r - tMin;
            double positivePenetration = tMax + r;
            // Separated or merely touching on this axis without moving closer: no hit.
            if ((negativePenetration <= CONTACT_EPSILON && vel <= 0.0)
                    || (positivePenetration <= CONTACT_EPSILON && vel >= 0.0))
                return false;

            // Keep the least-penetration axis for the initial-overlap normal.
            double penetration = Math.min(negativePenetration, positivePenetration);
            // A negative penetration on the smaller side means the triangle sits beyond +r, so the
            // normal is −axis, pushing the box away; on an exact tie it opposes motion.
            if (penetration < contactDepth) {
                contactDepth = penetration;
                double sign = negativePenetration < positivePenetration ? -1 : 1;
                if (negativePenetration == positivePenetration && vel > 0) sign = -1;
                contactX = sign * ax; contactY = sign * ay; contactZ = sign * az;
            }

            // An axis along which the box does not move either separates it for the whole sweep or
            // never does, so it adds nothing to the time interval.
            if (Math.abs(vel) <= AXIS_EPSILON) {
                if (negativePenetration <= CONTACT_EPSILON
                        || positivePenetration <= CONTACT_EPSILON) return false;
                continue; // Overlapping and non-rejecting on this candidate.
            }
            // For example, with r = 1, tMin = 3, tMax = 4 and vel = 4, contact runs from (3−1)/4 =
            // 0.5 to (4+1)/4 = 1.25.
            double t1Axis = (tMin - r) / vel, t2Axis = (tMax + r) / vel;
            if (t1Axis > t2Axis) { double t = t1Axis; t1Axis = t2Axis; t2Axis = t; }
            if (t1Axis > enter) {
                enter = t1Axis;
                // The entry normal opposes the motion on the axis that was entered last.
                double sign = vel > 0 ? -1 : 1;
                nx = sign * ax; ny = sign * ay; nz = sign * az;
            }
            exit = Math.min(exit, t2Axis);
            // Rejects an empty interval, contact that ended before the start, or an entry later
            // than the current best hit.
            if (enter >= exit || exit <= 0.0 || enter > currentBest) return false;
        }
        if (exit <= 0.0 || enter > currentBest || enter >= exit) return false;
        // Overlap at the start stops advancement and reports correction data.
        s.fraction = Math.max(0.0, enter);
        // A negative entry means the shapes already overlap at the start, so the normal comes from
        // the least-penetration axis.
        if (enter < 0.0) {
            s.nx = contactX; s.ny = contactY; s.nz = contactZ;
        } else {
            s.nx = nx; s.ny = ny; s.nz = nz;
        }
        return true;
    }

    /**
     * Tests the query box as a point against the solid box grown by hx, hy and hz on each side.
     */
    private boolean containsCenter(int solid, double cx, double cy, double cz,
                                   double hx, double hy, double hz, Scratch s) {
        int p = solid * 6;
        // For example, a solid x range of [0,2] with hx = 0.5 accepts cx in [−0.5, 2.5]; the next
        // check then drops the two end values as mere touching.
        if (cx < solidBoxes[p] - hx || cy < solidBoxes[p + 1] - hy || cz < solidBoxes[p + 2] - hz
                || cx > solidBoxes[p + 3] + hx || cy > solidBoxes[p + 4] + hy
                || cz > solidBoxes[p + 5] + hz) return false;
        // Reject when the center's slack to a face plus the box support on that axis is within contact tolerance.
        if (Math.min(cx - solidBoxes[p], solidBoxes[p + 3] - cx) + hx <= CONTACT_EPSILON
                || Math.min(cy - solidBoxes[p + 1], solidBoxes[p + 4] - cy) + hy <= CONTACT_EPSILON
                || Math.min(cz - solidBoxes[p + 2], solidBoxes[p + 5] - cz) + hz <= CONTACT_EPSILON) return false;
        // Choose the closest face of the solid box as a deterministic correction normal.
        double bestDistance = Double.POSITIVE_INFINITY;
        // When the center lies outside on an axis, that axis has a negative distance and wins, so
        // the normal points outward through the face the center is beyond.
        s.nx = 0; s.ny = 0; s.nz = 0;
        for (int axis = 0; axis < 3; axis++) {
            double center = axis == 0 ? cx : axis == 1 ? cy : cz;
            double lower = center - solidBoxes[p + axis];
            double upper = solidBoxes[p + axis + 3] - center;
            double distance = Math.min(lower, upper);
            if (distance < bestDistance) {
                bestDistance = distance;
                // Ties keep the lower axis, because the comparison is strict; on that axis, equal
                // distances give +1.
                double sign = lower < upper ? -1.0 : 1.0;
                s.nx = axis == 0 ? sign : 0.0;
                s.ny = axis == 1 ? sign : 0.0;
                s.nz = axis == 2 ? sign : 0.0;
            }
        }
        return true;
    }

    /**
     * Möller–Trumbore test of the segment against one triangle; on a hit it leaves the fraction
     * and a unit normal facing against the ray in the Scratch.
     */
    private boolean rayTriangle(int triangle, double sx, double sy, double sz,
                                double dx, double dy, double dz, double currentBest,
                                Scratch s) {
        int p = triangle * 9;
        double e1x = xyz[p + 3] - xyz[p], e1y = xyz[p + 4] - xyz[p + 1], e1z = xyz[p + 5] - xyz[p + 2];
        double e2x = xyz[p + 6] - xyz[p], e2y = xyz[p + 7] - xyz[p + 1], e2z = xyz[p + 8] - xyz[p + 2];
        double e1Length = length(e1x, e1y, e1z), e2Length = length(e2x, e2y, e2z);
        double length = length(dx, dy, dz);
        // Normalizing edges and direction keeps tiny coordinates from underflowing;
        // the lengths are divided back out of the barycentrics and the fraction.
        e1x /= e1Length; e1y /= e1Length; e1z /= e1Length;
        e2x /= e2Length; e2y /= e2Length; e2z /= e2Length;
        dx /= length; dy /= length; dz /= length;
        double px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
        double normalLength = length(nx, ny, nz);
        // With unit edges and direction, det equals −sin θ times the normal's length, so this
        // rejects rays nearly parallel to the plane whatever the triangle's size.
        if (Math.abs(det) <= 1.0e-14 * normalLength) return false; // Degenerate or parallel ray.
        double tx = sx - xyz[p], ty = sy - xyz[p + 1], tz = sz - xyz[p + 2];
        double u = tx * px + ty * py + tz * pz;
        // Dividing by the edge length turns the value, measured along the unit edge, into a
        // barycentric weight.
        u /= det; u /= e1Length;
        // The small tolerance keeps hits that land exactly on an edge or a vertex.
        if (u < -1.0e-12 || u > 1.0 + 1.0e-12) return false;
        double qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        double v = dx * qx + dy * qy + dz * qz;
        v /= det; v /= e2Length;
        if (v < -1.0e-12 || u + v > 1.0 + 1.0e-12) return false;
        // This is the distance along the unit direction; dividing by the segment length turns it
        // into a fraction.
        double fraction = (e2x * qx + e2y * qy + e2z * qz) / det / length;
        // A start point lying on the triangle gives fraction 0 and counts; hits behind the start
        // do not.
        if (fraction < 0.0 || fraction > currentBest) return false;
        // Flips the normal whenever it faces along the ray.
        double sign = nx * dx + ny * dy + nz * dz > 0 ? -1 : 1;
        s.fraction = fraction;
        s.nx = sign * nx / normalLength; s.ny = sign * ny / normalLength; s.nz = sign * nz / normalLength;
        return true;
    }

    /**
     * Slab test clipped to [0, best]; for example, with sx = 0, dx = 10 and x bounds [2,3], the x
     * slab covers fractions 0.2 to 0.3.
     */
    private boolean rayIntersectsNode(int node, double sx, double sy, double sz,
                                      double dx, double dy, double dz, double best) {
        int b = node * 6;
        double enter = 0, exit = best;
        for (int axis = 0; axis < 3; axis++) {
            double origin = axis == 0 ? sx : axis == 1 ? sy : sz;
            double direction = axis == 0 ? dx : axis == 1 ? dy : dz;
            // On an axis with no motion, the node is hit only if the origin already lies within
            // that slab.
            if (direction == 0.0) {
                if (origin < nodeBounds[b + axis] || origin > nodeBounds[b + axis + 3]) return false;
                continue;
            }
            double t1 = (nodeBounds[b + axis] - origin) / direction;
            double t2 = (nodeBounds[b + axis + 3] - origin) / direction;
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            enter = Math.max(enter, t1); exit = Math.min(exit, t2);
            if (enter > exit) return false;
        }
        return true;
    }

    /**
     * Inclusive test, so a query that only touches a node still visits it.
     */
    private boolean intersectsNode(int node, double[] q) {
        int b = node * 6;
        return nodeBounds[b] <= q[3] && nodeBounds[b + 3] >= q[0]
                && nodeBounds[b + 1] <= q[4] && nodeBounds[b + 4] >= q[1]
                && nodeBounds[b + 2] <= q[5] && nodeBounds[b + 5] >= q[2];
    }

    /**
     * Per-primitive bounds filter used by visitTriangles before it calls the consumer.
     */
    private boolean primitiveIntersects(int primitive, double[] q) {
        for (int a = 0; a < 3; a++) {
            if (primitiveMin(primitive, a) > q[a + 3] || primitiveMax(primitive, a) < q[a]) return false;
        }
        return true;
    }

    /**
     * Writes the subtree for order[start, start+count) in preorder, so the left child is node + 1
     * and the right child starts at the index the left subtree returns. For example, five
     * primitives give a root, a two-primitive leaf at 1 and a three-primitive leaf at 2, with
     * nodeCount 3.
     */
    private int buildNode(int node, int start, int count) {
        int b = node * 6;
        Arrays.fill(nodeBounds, b, b + 3, Double.POSITIVE_INFINITY);
        Arrays.fill(nodeBounds, b + 3, b + 6, Double.NEGATIVE_INFINITY);
        for (int i = start; i < start + count; i++) {
            for (int a = 0; a < 3; a++) {
                nodeBounds[b + a] = Math.min(nodeBounds[b + a], primitiveMin(order[i], a));
                nodeBounds[b + a + 3] = Math.max(nodeBounds[b + a + 3], primitiveMax(order[i], a));
            }
        }
        int next = node + 1;
        if (count <= LEAF_SIZE) {
            nodeStart[node] = start; nodeSize[node] = count;
        } else {
            // Picks the widest bounds axis; ties keep the lower axis.
            int axis = 0;
            for (int candidate = 1; candidate < 3; candidate++)
                if (nodeBounds[b + candidate + 3] - nodeBounds[b + candidate]
                        > nodeBounds[b + axis + 3] - nodeBounds[b + axis]) axis = candidate;
            int leftCount = count / 2;
            // Leaves the lower leftCount centroids on this axis in the left half, so each child
            // covers a contiguous range.
            selectMedian(start, start + count - 1, start + leftCount, axis);
            next = buildNode(next, start, leftCount);
            next = buildNode(next, start + leftCount, count - leftCount);
        }
        // A leaf escapes to node + 1, and an interior node escapes past its whole subtree.
        nodeEscape[node] = next;
        return next;
    }

    /**
     * Partitions order[lo, hi] so that the entry at target has no larger centroid before it and no
     * smaller one after it.
     */
    private void selectMedian(int lo, int hi, int target, int axis) {
        // Quickselect with a depth limit; falls back to heap sort when exhausted.
        int limit = 2 * (32 - Integer.numberOfLeadingZeros(hi - lo + 1));
        while (lo < hi) {
            if (limit-- == 0) { heapSort(lo, hi, axis); return; }
            double pivot = centroid(order[lo + (hi - lo) / 2], axis);
            int left = lo, right = hi;
            while (left <= right) {
                while (centroid(order[left], axis) < pivot) left++;
                while (centroid(order[right], axis) > pivot) right--;
                if (left <= right) {
                    int t = order[left]; order[left++] = order[right]; order[right--] = t;
                }
            }
            // Entries between right and left equal the pivot, so a target in that gap is already
            // in place.
            if (target <= right) hi = right;
            else if (target < left) return;
            else lo = left;
        }
    }

    /**
     * Fully sorts the range by ascending centroid, which also meets the selection's requirement.
     */
    private void heapSort(int lo, int hi, int axis) {
        int size = hi - lo + 1;
        for (int i = size / 2 - 1; i >= 0; i--) siftDown(lo, i, size, axis);
        for (int i = size - 1; i > 0; i--) {
            int t = order[lo]; order[lo] = order[lo + i]; order[lo + i] = t;
            siftDown(lo, 0, i, axis);
        }
    }

    /**
     * Max-heap sift over positions relative to lo, keyed by centroid.
     */
    private void siftDown(int lo, int root, int size, int axis) {
        while (root * 2 + 1 < size) {
            int child = root * 2 + 1;
            if (child + 1 < size && centroid(order[lo + child], axis)
                    < centroid(order[lo + child + 1], axis)) child++;
            if (centroid(order[lo + root], axis) >= centroid(order[lo + child], axis)) return;
            int t = order[lo + root]; order[lo + root] = order[lo + child]; order[lo + child] = t;
            root = child;
        }
    }

    /**
     * Halving each term before adding avoids overflow when both bounds are near ±1e308.
     */
    private double centroid(int primitive, int axis) {
        return 0.5 * primitiveMin(primitive, axis) + 0.5 * primitiveMax(primitive, axis);
    }

    /**
     * Solid boxes read their stored minimum; triangles take the smallest of their three vertices,
     * which sit nine doubles apart and three apart per vertex.
     */
    private double primitiveMin(int primitive, int axis) {
        if (primitive < 0) return solidBoxes[~primitive * 6 + axis];
        int p = primitive * 9 + axis;
        return Math.min(xyz[p], Math.min(xyz[p + 3], xyz[p + 6]));
    }

    private double primitiveMax(int primitive, int axis) {
        if (primitive < 0) return solidBoxes[~primitive * 6 + axis + 3];
        int p = primitive * 9 + axis;
        return Math.max(xyz[p], Math.max(xyz[p + 3], xyz[p + 6]));
    }

    /**
     * Throws when the coordinates are not finite, when an edge length overflows or is zero, or
     * when the two edges from the first vertex are collinear.
     */
    static void validateTriangle(double[] vertices, int p) {
        for (int i = 0; i < 9; i++) requireFinite(vertices[p + i]);
        // Edges must have finite, non-zero length; they are normalized before the
        // cross product so tiny but valid triangles are not rejected.
        double ax = vertices[p + 3] - vertices[p], ay = vertices[p + 4] - vertices[p + 1],
                az = vertices[p + 5] - vertices[p + 2];
        double bx = vertices[p + 6] - vertices[p], by = vertices[p + 7] - vertices[p + 1],
                bz = vertices[p + 8] - vertices[p + 2];
        double myLength = length(ax, ay, az), theirLength = length(bx, by, bz);
        // Finite vertices at ±1e308 can still give an infinite edge length, which is rejected
        // here.
        if (!Double.isFinite(myLength) || !Double.isFinite(theirLength)
                || myLength == 0 || theirLength == 0)
            throw new IllegalArgumentException("Degenerate or unrepresentable triangle");
        ax /= myLength; ay /= myLength; az /= myLength;
        bx /= theirLength; by /= theirLength; bz /= theirLength;
        double crossX = ay * bz - az * by, crossY = az * bx - ax * bz, crossZ = ax * by - ay * bx;
        // The cross product of unit edges has the length sin θ, so this rejects angles of about
        // 1e-12 radians or less.
        if (length(crossX, crossY, crossZ) <= AXIS_EPSILON)
            throw new IllegalArgumentException("Degenerate triangle");
    }

    /**
     * The displacement may be zero, but half extents must be strictly positive, and the axes must
     * be orthonormal within a 1e-6 tolerance on squared length and on dot products.
     */
    private static void validateObb(double cx, double cy, double cz,
                                    double hx, double hy, double hz,
                                    double[] axes, double dx, double dy, double dz) {
        requireFinite(cx, cy, cz, hx, hy, hz, dx, dy, dz);
        if (hx <= 0 || hy <= 0 || hz <= 0)
            throw new IllegalArgumentException("OBB half extents must be positive");
        Objects.requireNonNull(axes, "axes");
        if (axes.length != 9) throw new IllegalArgumentException("Expected three xyz axes");
        for (double value : axes) requireFinite(value);
        for (int a = 0; a < 9; a += 3) {
            if (Math.abs(dot(axes[a], axes[a + 1], axes[a + 2], axes, a) - 1.0) > 1.0e-6)
                throw new IllegalArgumentException("OBB axes must be normalized");
            for (int b = a + 3; b < 9; b += 3)
                if (Math.abs(dot(axes[a], axes[a + 1], axes[a + 2], axes, b)) > 1.0e-6)
                    throw new IllegalArgumentException("OBB axes must be perpendicular");
        }
    }

    /**
     * Dots (x, y, z) with the three doubles of m starting at offset a.
     */
    private static double dot(double x, double y, double z, double[] m, int a) {
        return x * m[a] + y * m[a + 1] + z * m[a + 2];
    }

    /**
     * Nested hypot avoids the overflow and underflow that squaring can cause; components of 1e200
     * still give about 1.7e200.
     */
    private static double length(double x, double y, double z) {
        return Math.hypot(Math.hypot(x, y), z);
    }

    /**
     * Throws IllegalArgumentException for the first NaN or infinite value.
     */
    private static void requireFinite(double... values) {
        for (double value : values) requireFinite(value);
    }

    private static void requireFinite(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Coordinates must be finite");
    }
}
