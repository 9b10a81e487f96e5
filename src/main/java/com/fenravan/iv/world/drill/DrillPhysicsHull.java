/*
 * Answers collision and contact queries for a fixed drill-shaped hull made of six convex pieces.
 * The hull is built once at class load in a local frame where u runs forward, y up and w lateral,
 * and is placed in the world by a position and yaw. World boxes are tested through a bounding
 * volume hierarchy over hull triangles plus point containment, while living-box sweeps,
 * depenetration, penetration scores and hull-against-hull checks use separating-axis projections
 * of each piece. World triangles are clipped against the pieces' face planes, and triangle sweeps
 * either solve exact contact windows when yaw is constant or step forward by a separation bound
 * when it turns. Callers supply prepared poses (position, axes, valid flag, world bounds) and
 * reusable scratch objects that receive results, budget counters and an invalid flag; only the
 * last two pieces, the cutter, yield cutter hit points.
 */
package com.fenravan.iv.world.drill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members over one frozen HullData table; nothing here creates an instance, and
 * all per-call mutable state lives in the nested scratch classes that callers pass in.
 */
final class DrillPhysicsHull {
    /**
     * Geometric tolerance in hull units. Boxes are shrunk by it and component bounds padded by it,
     * and separation tests treat an overlap no larger than it (scaled by axis length) as touching
     * rather than intersecting.
     */
    static final double EPSILON = 1.0e-7;
    /**
     * A BVH range of this many triangles or fewer becomes a leaf. For the 200 triangles built
     * here, the median splits end in leaves of three or four.
     */
    static final int LEAF_TRIANGLES = 4;
    /**
     * Limit on livingSweepAxis calls counted on one LivingSweepScratch. Once it is passed, the
     * scratch is marked invalid and the sweep or depenetration gives up.
     */
    static final int MAX_LIVING_COLLISION_AXIS_TESTS = 12_288;
    /**
     * Largest push depenetrateLivingAabb will apply along one axis; a longer escape distance is
     * treated as having no solution.
     */
    static final double MAX_LIVING_DEPENETRATION = 2.0;
    /**
     * Extra distance added past the end of a blocked run so the pushed box ends just clear of the
     * hull. It is also the widest gap between two component windows that still counts as one
     * continuous blockage.
     */
    private static final double LIVING_CONTACT_CLEARANCE = 1.0e-5;
    /**
     * Squared-length cutoff (a length of 1.0e-10) at or below which a normal, cross product or
     * clip denominator is treated as degenerate.
     */
    private static final double AXIS_EPSILON_SQUARED = 1.0e-20;
    /**
     * Built once during class initialization from buildHull; no code here writes to its arrays
     * afterwards, and every query reads them directly.
     */
    private static final HullData DATA = buildHull();
    /**
     * Cap on conservative-advancement steps per turning sweep; using them all without a decision
     * returns the undecided status.
     */
    private static final int MAX_SURFACE_CONSERVATIVE_ADVANCES = 128;
    /**
     * Distance held back on each advance so a step never lands exactly on contact. A separation at
     * or below it ends the sweep as undecided.
     */
    private static final double SURFACE_ADVANCEMENT_SKIN = 2.0e-7;
    /**
     * Yaw change in degrees at or below which a sweep is solved as pure translation.
     */
    private static final double SURFACE_FIXED_YAW_EPSILON = 1.0e-8;
    /**
     * Axis-test units charged for each exact clip test inside a sweep, because clipping does not
     * count its own work against the budget.
     */
    private static final int SURFACE_STATIC_CLIP_BUDGET = 64;

    private DrillPhysicsHull() {
    }

    static int triangleCount() {
        return DATA.triangleCount;
    }

    static int nodeCount() {
        return DATA.nodeCount;
    }

    static int componentCount() {
        return DATA.componentCount;
    }

    /**
     * Reports 2 when the cone directly follows the shield. freeze throws for any other layout, so
     * once DATA exists this always returns 2.
     */
    static int cutterComponentCount() {
        return DATA.cutterConeComponent == DATA.cutterShieldComponent + 1 ? 2 : 0;
    }

    /**
     * Depth counts the root as 1. The 200 triangles here split 100, 50, 25, 12 or 13, 6 or 7, and
     * finally 3 or 4, so this returns 7.
     */
    static int maxBvhDepth() {
        return DATA.maxDepth;
    }

    /**
     * Each triangle index appears in exactly one leaf range of triangleOrder, so
     * candidateTriangleCount can never report more than this total.
     */
    static int maximumTriangleCandidates() {
        return DATA.triangleCount;
    }

    /**
     * Counts livingSweepAxis calls for one pass over all components: one per face, three for the
     * box's world axes and three per unique edge, with nine passes allowed for. An eight-sided
     * extrusion here has 28 faces and 42 edges (157 calls) and a twelve-sided frustum has 44 faces
     * and 66 edges (245 calls). One pass is therefore 1118 calls and nine passes are 10,062, below
     * MAX_LIVING_COLLISION_AXIS_TESTS.
     */
    static int maximumLivingAxisTestsRequired() {
        int staticAxes = 0;
        for (int component = 0; component < DATA.componentCount; component++) {
            staticAxes += DATA.componentTriangleCount[component]
                    + 3
                    + DATA.componentEdgeCount[component] * 3;
        }
        return staticAxes * 9;
    }

    /**
     * Whole-hull local bounds, taken in freeze as the extremes of the per-component bounds. The y
     * values are offsets from the pose height; u and w lie along the forward and lateral axes.
     */
    static double minLongitudinal() {
        return DATA.minU;
    }

    static double maxLongitudinal() {
        return DATA.maxU;
    }

    static double minVertical() {
        return DATA.minY;
    }

    static double maxVertical() {
        return DATA.maxY;
    }

    static double minLateral() {
        return DATA.minW;
    }

    static double maxLateral() {
        return DATA.maxW;
    }

    /**
     * Largest horizontal distance from the pose origin to any vertex: about 7.70 here, set by the
     * cone's narrow end at u = 7.70. conservativeAdvanceSurface multiplies it by the turn angle to
     * bound how far a vertex can travel under yaw.
     */
    static double maximumHorizontalRadius() {
        double maximum = 0.0;
        for (int component = 0; component < DATA.componentCount; component++) {
            maximum = Math.max(maximum, componentHorizontalRadius(component));
        }
        return maximum;
    }

    /**
     * Writes each component's interior point, the average of its vertices, in world coordinates as
     * consecutive x, y, z triples starting at offset. Returns the number of points written, or -1
     * without writing anything.
     */
    static int writeComponentInteriorWorldPoints(
            DrillBodyGeometry.PreparedPose prepared,
            double[] output,
            int offset
    ) {
        // Needs three doubles per component from offset. With six components and an offset of 4,
        // the array must hold at least 22 values.
        if (prepared == null
                || !prepared.valid
                || output == null
                || offset < 0
                || output.length - offset < DATA.componentCount * 3) {
            return -1;
        }
        Axes axes = prepared.axes;
        for (int component = 0; component < DATA.componentCount; component++) {
            int target = offset + component * 3;
            double u = DATA.componentInteriorU[component];
            double y = DATA.componentInteriorY[component];
            double w = DATA.componentInteriorW[component];
            // Local to world: only u and w rotate by yaw through the forward and lateral axes,
            // while y is added directly to the pose height.
            output[target] = prepared.x + axes.forwardX * u + axes.lateralX * w;
            output[target + 1] = prepared.y + y;
            output[target + 2] = prepared.z + axes.forwardZ * u + axes.lateralZ * w;
        }
        return DATA.componentCount;
    }

    /**
     * Clips one world triangle against every component at a prepared pose and records in scratch
     * which components it enters with non-zero area. It also records a local cutter point when a
     * cutter piece is entered. Returns true when the test ran (hit or miss, read from
     * componentMask) and false on bad input or a clip failure.
     */
    static boolean intersectSurfaceTriangleInto(
            SurfaceTriangleScratch scratch,
            DrillBodyGeometry.PreparedPose prepared,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz
    ) {
        // Without a scratch there is nowhere to report, so the call fails before touching
        // anything.
        if (scratch == null) {
            return false;
        }
        // Resetting before validation means a rejected call still leaves componentMask at 0 and
        // the cutter mask rebuilt from DATA.
        scratch.reset();
        if (prepared == null
                || !prepared.valid
                || !finite(ax, ay, az)
                || !finite(bx, by, bz)
                || !finite(cx, cy, cz)) {
            scratch.invalid = true;
            return false;
        }

        Axes axes = prepared.axes;
        // World to local is the transpose of the yaw rotation. Dotting the horizontal offset with
        // the forward axis gives u and with the lateral axis gives w; y only loses the pose
        // height.
        double adx = ax - prepared.x;
        double adz = az - prepared.z;
        double bdx = bx - prepared.x;
        double bdz = bz - prepared.z;
        double cdx = cx - prepared.x;
        double cdz = cz - prepared.z;
        double au = adx * axes.forwardX + adz * axes.forwardZ;
        double ayLocal = ay - prepared.y;
        double aw = adx * axes.lateralX + adz * axes.lateralZ;
        double bu = bdx * axes.forwardX + bdz * axes.forwardZ;
        double byLocal = by - prepared.y;
        double bw = bdx * axes.lateralX + bdz * axes.lateralZ;
        double cu = cdx * axes.forwardX + cdz * axes.forwardZ;
        double cyLocal = cy - prepared.y;
        double cw = cdx * axes.lateralX + cdz * axes.lateralZ;

        for (int component = 0; component < DATA.componentCount; component++) {
            // Cheap rejection skips a component when the triangle's local bounds miss the
            // component's bounds by more than EPSILON on any axis, avoiding a clip against all of
            // its faces.
            if (Math.max(au, Math.max(bu, cu)) < DATA.componentMinU[component] - EPSILON
                    || Math.min(au, Math.min(bu, cu)) > DATA.componentMaxU[component] + EPSILON
                    || Math.max(ayLocal, Math.max(byLocal, cyLocal)) < DATA.componentMinY[component] - EPSILON
                    || Math.min(ayLocal, Math.min(byLocal, cyLocal)) > DATA.componentMaxY[component] + EPSILON
                    || Math.max(aw, Math.max(bw, cw)) < DATA.componentMinW[component] - EPSILON
                    || Math.min(aw, Math.min(bw, cw)) > DATA.componentMaxW[component] + EPSILON) {
                continue;
            }
            // Clipping leaves the surviving polygon in scratch.first and returns its vertex count.
            // A clip failure sets scratch.invalid and aborts the whole query instead of skipping
            // the component.
            int count = clipTriangleToComponent(scratch, component, au, ayLocal, aw, bu, byLocal, bw, cu, cyLocal, cw);
            if (scratch.invalid) {
                return false;
            }
            // Fewer than three vertices, or a polygon whose fan triangles all have near-zero cross
            // products, means the triangle only grazes the component within tolerance, and that is
            // not counted.
            if (count < 3 || !surfacePolygonHasArea(scratch.first, count)) {
                continue;
            }
            // Bits follow component index, so bit 0 is the first extrusion; the six pieces here
            // use the low six bits.
            scratch.componentMask |= 1 << component;
            // The cutter point is kept only for the first cutter component hit. Components are
            // scanned in index order and the shield precedes the cone, so when both are hit the
            // shield's point stays and the cone's is ignored.
            if ((scratch.cutterMask & (1 << component)) != 0
                    && (scratch.componentMask & scratch.cutterMask) == (1 << component)) {
                // The cutter point is the plain average of the clipped polygon's vertices, not its
                // area centroid. It stays in local u, y, w until staticSurfaceHit converts it to
                // world coordinates.
                double sumU = 0.0;
                double sumY = 0.0;
                double sumW = 0.0;
                for (int index = 0; index < count; index++) {
                    int base = index * 3;
                    sumU += scratch.first[base];
                    sumY += scratch.first[base + 1];
                    sumW += scratch.first[base + 2];
                }
                scratch.cutterHitU = sumU / count;
                scratch.cutterHitY = sumY / count;
                scratch.cutterHitW = sumW / count;
            }
        }
        return true;
    }

    /**
     * Sweeps the hull from pose from (time 0) to pose to (time 1) against a fixed world triangle
     * and reports first contact in scratch: componentMask, hitTime, and the cutter point when a
     * cutter piece is hit. Returns true when the sweep was decided, hit or miss, and false on
     * invalid input, a degenerate triangle, an exhausted budget or an undecided search. A miss is
     * a true return with componentMask 0 and hitTime NaN.
     */
    static boolean sweepSurfaceTriangleInto(
            SurfaceTriangleSweepScratch scratch,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz,
            int maxAxisTests
    ) {
        if (scratch == null) {
            return false;
        }
        // A non-positive budget marks the scratch invalid here. Every path then fails its first
        // budget check, so the call returns false.
        scratch.reset(maxAxisTests);
        if (!validPose(from)
                || !validPose(to)
                || !finite(ax, ay, az)
                || !finite(bx, by, bz)
                || !finite(cx, cy, cz)) {
            scratch.invalid = true;
            return false;
        }

        // A triangle whose edge cross product has a squared length at or below 1.0e-20 has no
        // usable plane and is rejected.
        double abX = bx - ax;
        double abY = by - ay;
        double abZ = bz - az;
        double acX = cx - ax;
        double acY = cy - ay;
        double acZ = cz - az;
        double nx = abY * acZ - abZ * acY;
        double ny = abZ * acX - abX * acZ;
        double nz = abX * acY - abY * acX;
        if (nx * nx + ny * ny + nz * nz <= AXIS_EPSILON_SQUARED) {
            scratch.invalid = true;
            return false;
        }

        // The wrapped difference takes the short way round, so yaws of 179 and -179 differ by 2
        // degrees, not 358. Only a near-zero change takes the exact translation path.
        float deltaYaw = wrapYaw(to.yaw() - from.yaw());
        int status;
        if (Math.abs(deltaYaw) <= SURFACE_FIXED_YAW_EPSILON) {
            status = witnessFixedYawSweep(
                    scratch,
                    from.x(),
                    from.y(),
                    from.z(),
                    from.yaw(),
                    to.x(),
                    to.y(),
                    to.z(),
                    to.yaw(),
                    0.0,
                    1.0,
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    cx,
                    cy,
                    cz);
        } else {
            status = conservativeAdvanceSurface(
                    scratch,
                    from,
                    to,
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    cx,
                    cy,
                    cz);
        }
        // Status 0 is a miss, 1 a hit recorded in scratch, and 2 undecided or failed. Only status
        // 2 is folded into invalid, so the return value separates decided sweeps from undecided
        // ones.
        scratch.invalid |= status == 2;
        return !scratch.invalid;
    }

    /**
     * Conservative advancement for sweeps that turn. At each time it runs the exact clip test; if
     * there is no contact, it steps forward by the separation lower bound divided by the fastest
     * any hull point can move, so a step cannot jump past first contact. Returns 0, 1 or 2 with
     * the same meanings as in sweepSurfaceTriangleInto.
     */
    private static int conservativeAdvanceSurface(
            SurfaceTriangleSweepScratch scratch,
            DrillBodyGeometry.Pose from,
            DrillBodyGeometry.Pose to,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz
    ) {
        double moveX = to.x() - from.x();
        double moveY = to.y() - from.y();
        double moveZ = to.z() - from.z();
        float deltaYaw = wrapYaw(to.yaw() - from.yaw());
        // Speed bound per unit of sweep time: the translation length plus the farthest vertex
        // radius times the turn in radians. For a 1.0 move and a 10 degree turn with the radius of
        // about 7.70 here, it is 1 + 7.70 × 0.1745 ≈ 2.344.
        double speedBound = Math.sqrt(moveX * moveX + moveY * moveY + moveZ * moveZ)
                + maximumHorizontalRadius() * Math.toRadians(Math.abs(deltaYaw));
        // A non-finite or non-positive bound cannot size a step, so the sweep reports status 2.
        if (!Double.isFinite(speedBound) || speedBound <= 0.0) {
            return 2;
        }

        double time = 0.0;
        for (int advance = 0; advance < MAX_SURFACE_CONSERVATIVE_ADVANCES; advance++) {
            double x = from.x() + moveX * time;
            double y = from.y() + moveY * time;
            double z = from.z() + moveZ * time;
            // Yaw is interpolated linearly in degrees along the wrapped delta, matching the angle
            // used in the speed bound.
            float yaw = from.yaw() + deltaYaw * (float) time;
            // The exact clipped-polygon test decides contact; the separation bound is consulted
            // only after it reports no hit.
            if (staticSurfaceHit(scratch, x, y, z, yaw, time, ax, ay, az, bx, by, bz, cx, cy, cz)) {
                return 1;
            }
            if (scratch.invalid) {
                return 2;
            }
            double gap = surfaceSeparationLowerBound(scratch, x, y, z, yaw, ax, ay, az, bx, by, bz, cx, cy, cz);
            // A separation at or below the skin means the pieces are touching or nearly so without
            // the clip finding area. No safe step exists, so the sweep is undecided.
            if (!Double.isFinite(gap) || gap <= SURFACE_ADVANCEMENT_SKIN) {
                return 2;
            }
            // Worked step: with a gap of 0.5 and the 2.344 bound above, delta ≈ (0.5 − 0.0000002)
            // / 2.344 ≈ 0.2133 of the sweep.
            double delta = (gap - SURFACE_ADVANCEMENT_SKIN) / speedBound;
            if (!Double.isFinite(delta) || !(delta > 0.0)) {
                return 2;
            }
            double next = time + delta;
            // Catches a step so small that adding it leaves time unchanged in floating point,
            // which would otherwise spin until the step cap.
            if (!(next > time)) {
                return 2;
            }
            // Once the next step would pass the end, contact can only happen at the final pose, so
            // one exact test at time 1.0 decides hit, miss or failure.
            if (next >= 1.0) {
                return staticSurfaceHit(
                        scratch,
                        to.x(),
                        to.y(),
                        to.z(),
                        to.yaw(),
                        1.0,
                        ax,
                        ay,
                        az,
                        bx,
                        by,
                        bz,
                        cx,
                        cy,
                        cz)
                        ? 1
                        : (scratch.invalid ? 2 : 0);
            }
            time = next;
        }
        // Using all advances without reaching the end or a hit counts as undecided.
        return 2;
    }

    /**
     * Returns a distance that the triangle is at least away from the nearest component at one
     * pose. Returns NaN when the pose cannot be prepared, the budget runs out, or some component
     * shows no separating axis.
     */
    private static double surfaceSeparationLowerBound(
            SurfaceTriangleSweepScratch scratch,
            double x,
            double y,
            double z,
            float yaw,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz
    ) {
        // Reuses scratch.pose, which staticSurfaceHit also overwrites; each re-prepares it before
        // reading, so their call order does not matter.
        if (!DrillBodyGeometry.prepareInto(scratch.pose, x, y, z, yaw)) {
            return Double.NaN;
        }
        Axes axes = scratch.pose.axes;
        double adx = ax - x;
        double adz = az - z;
        double bdx = bx - x;
        double bdz = bz - z;
        double cdx = cx - x;
        double cdz = cz - z;
        double au = adx * axes.forwardX + adz * axes.forwardZ;
        double ayLocal = ay - y;
        double aw = adx * axes.lateralX + adz * axes.lateralZ;
        double bu = bdx * axes.forwardX + bdz * axes.forwardZ;
        double byLocal = by - y;
        double bw = bdx * axes.lateralX + bdz * axes.lateralZ;
        double cu = cdx * axes.forwardX + cdz * axes.forwardZ;
        double cyLocal = cy - y;
        double cw = cdx * axes.lateralX + cdz * axes.lateralZ;

        double nearest = Double.POSITIVE_INFINITY;
        for (int component = 0; component < DATA.componentCount; component++) {
            double gap = componentSurfaceSeparation(
                    scratch,
                    component,
                    au,
                    ayLocal,
                    aw,
                    bu,
                    byLocal,
                    bw,
                    cu,
                    cyLocal,
                    cw);
            // A component with zero gap on every tested axis gives no lower bound;
            // conservativeAdvanceSurface turns this NaN into status 2.
            if (!Double.isFinite(gap) || gap <= 0.0) {
                return Double.NaN;
            }
            nearest = Math.min(nearest, gap);
        }
        return nearest;
    }

    /**
     * Separating-axis lower bound for one component: the largest normalized gap across its face
     * normals, the triangle's normal, and each hull edge crossed with each triangle edge. For
     * convex shapes, the gap on any axis never exceeds their true distance, so the maximum is
     * still a safe lower bound; 0 means no tested axis separates.
     */
    private static double componentSurfaceSeparation(
            SurfaceTriangleSweepScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw
    ) {
        // Duplicate-axis detection applies only within one component, since the same direction
        // gives a different gap against another piece. axisTests is not reset and keeps counting
        // across the whole sweep.
        scratch.uniqueAxisCount = 0;
        double greatestGap = 0.0;
        int triangleStart = DATA.componentTriangleStart[component];
        int triangleEnd = triangleStart + DATA.componentTriangleCount[component];
        for (int triangle = triangleStart; triangle < triangleEnd; triangle++) {
            int plane = triangle * 4;
            greatestGap = Math.max(greatestGap, surfaceAxisSeparation(
                    scratch,
                    component,
                    au,
                    ay,
                    aw,
                    bu,
                    by,
                    bw,
                    cu,
                    cy,
                    cw,
                    DATA.trianglePlanes[plane],
                    DATA.trianglePlanes[plane + 1],
                    DATA.trianglePlanes[plane + 2]));
            if (scratch.invalid) {
                return Double.NaN;
            }
        }

        // Triangle normal from the two edges at vertex a. Its length does not matter because
        // surfaceAxisSeparation divides by it.
        double abU = bu - au;
        double abY = by - ay;
        double abW = bw - aw;
        double acU = cu - au;
        double acY = cy - ay;
        double acW = cw - aw;
        greatestGap = Math.max(greatestGap, surfaceAxisSeparation(
                scratch,
                component,
                au,
                ay,
                aw,
                bu,
                by,
                bw,
                cu,
                cy,
                cw,
                abY * acW - abW * acY,
                abW * acU - abU * acW,
                abU * acY - abY * acU));

        // Three cross products per unique hull edge, one with each triangle edge; the third
        // triangle edge is c minus b.
        int edgeStart = DATA.componentEdgeStart[component];
        int edgeEnd = edgeStart + DATA.componentEdgeCount[component];
        for (int edge = edgeStart; edge < edgeEnd; edge++) {
            int va = DATA.edgeVertices[edge * 2] * 3;
            int vb = DATA.edgeVertices[edge * 2 + 1] * 3;
            double eu = DATA.vertices[vb] - DATA.vertices[va];
            double ey = DATA.vertices[vb + 1] - DATA.vertices[va + 1];
            double ew = DATA.vertices[vb + 2] - DATA.vertices[va + 2];
            greatestGap = Math.max(greatestGap, surfaceCrossSeparation(
                    scratch, component, au, ay, aw, bu, by, bw, cu, cy, cw,
                    eu, ey, ew, abU, abY, abW));
            greatestGap = Math.max(greatestGap, surfaceCrossSeparation(
                    scratch, component, au, ay, aw, bu, by, bw, cu, cy, cw,
                    eu, ey, ew, acU, acY, acW));
            greatestGap = Math.max(greatestGap, surfaceCrossSeparation(
                    scratch, component, au, ay, aw, bu, by, bw, cu, cy, cw,
                    eu, ey, ew, cu - bu, cy - by, cw - bw));
            if (scratch.invalid) {
                return Double.NaN;
            }
        }
        return greatestGap;
    }

    /**
     * Crosses a hull edge with a triangle edge and scores the result. A parallel pair gives a
     * near-zero axis, which scores 0.
     */
    private static double surfaceCrossSeparation(
            SurfaceTriangleSweepScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw,
            double firstU,
            double firstY,
            double firstW,
            double secondU,
            double secondY,
            double secondW
    ) {
        return surfaceAxisSeparation(
                scratch,
                component,
                au,
                ay,
                aw,
                bu,
                by,
                bw,
                cu,
                cy,
                cw,
                firstY * secondW - firstW * secondY,
                firstW * secondU - firstU * secondW,
                firstU * secondY - firstY * secondU);
    }

    /**
     * Gap between the component and the triangle projected on one local axis, divided by the axis
     * length so it is a distance. Degenerate or already-seen axes give 0 without using budget; a
     * new axis is stored and counted against maxAxisTests.
     */
    private static double surfaceAxisSeparation(
            SurfaceTriangleSweepScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw,
            double axisU,
            double axisY,
            double axisW
    ) {
        double lengthSquared = axisU * axisU + axisY * axisY + axisW * axisW;
        if (lengthSquared <= AXIS_EPSILON_SQUARED) {
            return 0.0;
        }
        // Skip axes parallel to one already tested for this component.
        for (int index = 0; index < scratch.uniqueAxisCount; index++) {
            int base = index * 3;
            double otherU = scratch.uniqueAxes[base];
            double otherY = scratch.uniqueAxes[base + 1];
            double otherW = scratch.uniqueAxes[base + 2];
            double crossU = axisY * otherW - axisW * otherY;
            double crossY = axisW * otherU - axisU * otherW;
            double crossW = axisU * otherY - axisY * otherU;
            double otherLength = otherU * otherU + otherY * otherY + otherW * otherW;
            // Parallel test: |a × b|² ≤ 1.0e-18·|a|²·|b|² means the sine of the angle between them
            // is at most 1.0e-9, so an axis or its reverse counts as already tested.
            if (crossU * crossU + crossY * crossY + crossW * crossW
                    <= 1.0e-18 * lengthSquared * otherLength) {
                return 0.0;
            }
        }
        // Running out of axis storage or budget marks the scratch invalid and returns NaN, which
        // the callers turn into status 2.
        if (scratch.uniqueAxisCount >= SurfaceTriangleSweepScratch.MAX_UNIQUE_AXES
                || ++scratch.axisTests > scratch.maxAxisTests) {
            scratch.invalid = true;
            return Double.NaN;
        }

        int stored = scratch.uniqueAxisCount++ * 3;
        scratch.uniqueAxes[stored] = axisU;
        scratch.uniqueAxes[stored + 1] = axisY;
        scratch.uniqueAxes[stored + 2] = axisW;
        double componentMin = Double.POSITIVE_INFINITY;
        double componentMax = Double.NEGATIVE_INFINITY;
        int vertexStart = DATA.componentVertexStart[component];
        int vertexEnd = vertexStart + DATA.componentVertexCount[component];
        for (int vertex = vertexStart; vertex < vertexEnd; vertex++) {
            int base = vertex * 3;
            double projection = DATA.vertices[base] * axisU
                    + DATA.vertices[base + 1] * axisY
                    + DATA.vertices[base + 2] * axisW;
            componentMin = Math.min(componentMin, projection);
            componentMax = Math.max(componentMax, projection);
        }
        double triangleA = au * axisU + ay * axisY + aw * axisW;
        double triangleB = bu * axisU + by * axisY + bw * axisW;
        double triangleC = cu * axisU + cy * axisY + cw * axisW;
        double triangleMin = Math.min(triangleA, Math.min(triangleB, triangleC));
        double triangleMax = Math.max(triangleA, Math.max(triangleB, triangleC));
        // Worked case: a component projecting to [0, 2] and a triangle to [2.5, 3] on a unit axis
        // give raw = max(0.5, −3) = 0.5. Doubling the axis doubles both intervals, making raw 1.0,
        // and dividing by length 2 gives 0.5 again. Overlap makes raw negative and the result 0.
        double raw = Math.max(triangleMin - componentMax, componentMin - triangleMax);
        return Math.max(0.0, raw / Math.sqrt(lengthSquared));
    }

    /**
     * Exact-window sweep for constant yaw: the hull only translates, so in its starting frame each
     * axis gives a linear window of overlap times, and their intersection is one component's
     * contact window. The earliest window is then confirmed by up to three exact clip tests inside
     * it, because the window test and the clip test apply their tolerances differently. Returns 0,
     * 1 or 2 as in sweepSurfaceTriangleInto.
     */
    private static int witnessFixedYawSweep(
            SurfaceTriangleSweepScratch scratch,
            double fromX,
            double fromY,
            double fromZ,
            float fromYaw,
            double toX,
            double toY,
            double toZ,
            float toYaw,
            double globalStart,
            double globalEnd,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz
    ) {
        // The local axes stay fixed for the whole sweep, so the triangle is expressed once in the
        // starting frame and the hull's motion becomes a single local vector.
        if (!DrillBodyGeometry.prepareInto(scratch.pose, fromX, fromY, fromZ, fromYaw)) {
            return 2;
        }
        Axes axes = scratch.pose.axes;
        double adx = ax - fromX;
        double adz = az - fromZ;
        double bdx = bx - fromX;
        double bdz = bz - fromZ;
        double cdx = cx - fromX;
        double cdz = cz - fromZ;
        double au = adx * axes.forwardX + adz * axes.forwardZ;
        double ayLocal = ay - fromY;
        double aw = adx * axes.lateralX + adz * axes.lateralZ;
        double bu = bdx * axes.forwardX + bdz * axes.forwardZ;
        double byLocal = by - fromY;
        double bw = bdx * axes.lateralX + bdz * axes.lateralZ;
        double cu = cdx * axes.forwardX + cdz * axes.forwardZ;
        double cyLocal = cy - fromY;
        double cw = cdx * axes.lateralX + cdz * axes.lateralZ;
        // Hull motion in the starting frame. Along any local axis, the hull's projection shifts by
        // this vector's projection times the sweep time.
        double moveX = toX - fromX;
        double moveZ = toZ - fromZ;
        double moveU = moveX * axes.forwardX + moveZ * axes.forwardZ;
        double moveY = toY - fromY;
        double moveW = moveX * axes.lateralX + moveZ * axes.lateralZ;

        // earliestExit starts as NaN so the check below fails when no component reports a window.
        double earliestEnter = Double.POSITIVE_INFINITY;
        double earliestExit = Double.NaN;
        for (int component = 0; component < DATA.componentCount; component++) {
            int interval = componentSurfaceSweepInterval(
                    scratch,
                    component,
                    au,
                    ayLocal,
                    aw,
                    bu,
                    byLocal,
                    bw,
                    cu,
                    cyLocal,
                    cw,
                    moveU,
                    moveY,
                    moveW,
                    0.0);
            if (interval == 2) {
                return 2;
            }
            // Keeps the component whose window opens first, together with that component's own
            // exit, both clamped to [0, 1].
            if (interval == 1 && scratch.enter < earliestEnter) {
                earliestEnter = Math.max(0.0, scratch.enter);
                earliestExit = Math.min(1.0, scratch.exit);
            }
        }
        // No window, or one that closes at or before it opens after clamping, means no contact
        // during the sweep.
        if (!Double.isFinite(earliestEnter) || !(earliestEnter < earliestExit)) {
            return 0;
        }

        // Witnesses sit an eighth of the window in from each end, plus one at the middle. For a
        // window of 0.2 to 0.6 the inset is 0.05 and the witnesses are 0.25, 0.4 and 0.55. The
        // 1.0e-9 floor and the min/max clamps keep all three inside very short windows.
        double inset = Math.max(1.0e-9, (earliestExit - earliestEnter) * 0.125);
        for (int witness = 0; witness < 3; witness++) {
            double amount = witness == 0
                    ? Math.min(earliestExit, earliestEnter + inset)
                    : witness == 1
                            ? (earliestEnter + earliestExit) * 0.5
                            : Math.max(earliestEnter, earliestExit - inset);
            // Maps the local fraction onto the caller's time range; with the 0 to 1 range passed
            // here, global equals amount.
            double global = globalStart + (globalEnd - globalStart) * amount;
            if (staticSurfaceHit(
                    scratch,
                    fromX + (toX - fromX) * amount,
                    fromY + (toY - fromY) * amount,
                    fromZ + (toZ - fromZ) * amount,
                    fromYaw + wrapYaw(toYaw - fromYaw) * (float) amount,
                    global,
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    cx,
                    cy,
                    cz)) {
                // The reported time is the window's opening, not the witness time that
                // staticSurfaceHit just stored, so it does not depend on which witness confirmed
                // the hit.
                scratch.hitTime = globalStart + (globalEnd - globalStart) * earliestEnter;
                return 1;
            }
            if (scratch.invalid) {
                return 2;
            }
        }
        // If no witness confirms, the window and the clip test disagree, and the sweep is reported
        // undecided rather than as a miss.
        return 2;
    }

    /**
     * Narrows scratch.enter and scratch.exit, starting from [0, 1], by each axis's overlap window
     * for one component. Returns 1 when a window remains that opens before 1 and closes after 0, 0
     * when some axis separates for the whole sweep, and 2 on budget failure. inflation widens the
     * component's projection on every axis; witnessFixedYawSweep passes 0.0.
     */
    private static int componentSurfaceSweepInterval(
            SurfaceTriangleSweepScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw,
            double moveU,
            double moveY,
            double moveW,
            double inflation
    ) {
        scratch.enter = 0.0;
        scratch.exit = 1.0;
        // The unique-axis list restarts per component, as in componentSurfaceSeparation.
        scratch.uniqueAxisCount = 0;
        int triangleStart = DATA.componentTriangleStart[component];
        int triangleEnd = triangleStart + DATA.componentTriangleCount[component];
        for (int triangle = triangleStart; triangle < triangleEnd; triangle++) {
            int plane = triangle * 4;
            if (!surfaceSweepUniqueAxis(
                    scratch,
                    component,
                    au,
                    ay,
                    aw,
                    bu,
                    by,
                    bw,
                    cu,
                    cy,
                    cw,
                    moveU,
                    moveY,
                    moveW,
                    inflation,
                    DATA.trianglePlanes[plane],
                    DATA.trianglePlanes[plane + 1],
                    DATA.trianglePlanes[plane + 2])) {
                // A false from the axis test means either a separating axis, giving 0, or a budget
                // failure flagged on the scratch, giving 2.
                return scratch.invalid ? 2 : 0;
            }
        }
        double abU = bu - au;
        double abY = by - ay;
        double abW = bw - aw;
        double acU = cu - au;
        double acY = cy - ay;
        double acW = cw - aw;
        if (!surfaceSweepUniqueAxis(
                scratch,
                component,
                au,
                ay,
                aw,
                bu,
                by,
                bw,
                cu,
                cy,
                cw,
                moveU,
                moveY,
                moveW,
                inflation,
                abY * acW - abW * acY,
                abW * acU - abU * acW,
                abU * acY - abY * acU)) {
            return scratch.invalid ? 2 : 0;
        }

        int edgeStart = DATA.componentEdgeStart[component];
        int edgeEnd = edgeStart + DATA.componentEdgeCount[component];
        for (int edge = edgeStart; edge < edgeEnd; edge++) {
            int va = DATA.edgeVertices[edge * 2] * 3;
            int vb = DATA.edgeVertices[edge * 2 + 1] * 3;
            double eu = DATA.vertices[vb] - DATA.vertices[va];
            double ey = DATA.vertices[vb + 1] - DATA.vertices[va + 1];
            double ew = DATA.vertices[vb + 2] - DATA.vertices[va + 2];
            if (!surfaceSweepCrossAxis(
                    scratch, component, au, ay, aw, bu, by, bw, cu, cy, cw,
                    moveU, moveY, moveW, inflation, eu, ey, ew, abU, abY, abW)
                    || !surfaceSweepCrossAxis(
                            scratch, component, au, ay, aw, bu, by, bw, cu, cy, cw,
                            moveU, moveY, moveW, inflation, eu, ey, ew, acU, acY, acW)
                    || !surfaceSweepCrossAxis(
                            scratch, component, au, ay, aw, bu, by, bw, cu, cy, cw,
                            moveU, moveY, moveW, inflation, eu, ey, ew,
                            cu - bu, cy - by, cw - bw)) {
                return scratch.invalid ? 2 : 0;
            }
        }
        return scratch.enter < scratch.exit && scratch.exit > 0.0 && scratch.enter < 1.0 ? 1 : 0;
    }

    /**
     * Same edge cross product as surfaceCrossSeparation, but feeding the window test instead of
     * the gap.
     */
    private static boolean surfaceSweepCrossAxis(
            SurfaceTriangleSweepScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw,
            double moveU,
            double moveY,
            double moveW,
            double inflation,
            double firstU,
            double firstY,
            double firstW,
            double secondU,
            double secondY,
            double secondW
    ) {
        return surfaceSweepUniqueAxis(
                scratch,
                component,
                au,
                ay,
                aw,
                bu,
                by,
                bw,
                cu,
                cy,
                cw,
                moveU,
                moveY,
                moveW,
                inflation,
                firstY * secondW - firstW * secondY,
                firstW * secondU - firstU * secondW,
                firstU * secondY - firstY * secondU);
    }

    /**
     * Applies one axis to the sweep window. Returns true while the window stays open or when the
     * axis is degenerate or already tested, and false when the window closes or the budget fails.
     */
    private static boolean surfaceSweepUniqueAxis(
            SurfaceTriangleSweepScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw,
            double moveU,
            double moveY,
            double moveW,
            double inflation,
            double axisU,
            double axisY,
            double axisW
    ) {
        double lengthSquared = axisU * axisU + axisY * axisY + axisW * axisW;
        if (lengthSquared <= AXIS_EPSILON_SQUARED) {
            return true;
        }
        // Skip axes parallel to one already tested for this component.
        for (int index = 0; index < scratch.uniqueAxisCount; index++) {
            int base = index * 3;
            double otherU = scratch.uniqueAxes[base];
            double otherY = scratch.uniqueAxes[base + 1];
            double otherW = scratch.uniqueAxes[base + 2];
            double crossU = axisY * otherW - axisW * otherY;
            double crossY = axisW * otherU - axisU * otherW;
            double crossW = axisU * otherY - axisY * otherU;
            double otherLength = otherU * otherU + otherY * otherY + otherW * otherW;
            if (crossU * crossU + crossY * crossY + crossW * crossW
                    <= 1.0e-18 * lengthSquared * otherLength) {
                return true;
            }
        }
        if (scratch.uniqueAxisCount >= SurfaceTriangleSweepScratch.MAX_UNIQUE_AXES
                || ++scratch.axisTests > scratch.maxAxisTests) {
            scratch.invalid = true;
            return false;
        }

        int stored = scratch.uniqueAxisCount++ * 3;
        scratch.uniqueAxes[stored] = axisU;
        scratch.uniqueAxes[stored + 1] = axisY;
        scratch.uniqueAxes[stored + 2] = axisW;
        double componentMin = Double.POSITIVE_INFINITY;
        double componentMax = Double.NEGATIVE_INFINITY;
        int vertexStart = DATA.componentVertexStart[component];
        int vertexEnd = vertexStart + DATA.componentVertexCount[component];
        for (int vertex = vertexStart; vertex < vertexEnd; vertex++) {
            int base = vertex * 3;
            double projection = DATA.vertices[base] * axisU
                    + DATA.vertices[base + 1] * axisY
                    + DATA.vertices[base + 2] * axisW;
            componentMin = Math.min(componentMin, projection);
            componentMax = Math.max(componentMax, projection);
        }
        double triangleA = au * axisU + ay * axisY + aw * axisW;
        double triangleB = bu * axisU + by * axisY + bw * axisW;
        double triangleC = cu * axisU + cy * axisY + cw * axisW;
        double triangleMin = Math.min(triangleA, Math.min(triangleB, triangleC));
        double triangleMax = Math.max(triangleA, Math.max(triangleB, triangleC));
        double axisLength = Math.sqrt(lengthSquared);
        // Inflation is scaled by axis length so it pads the interval by that many distance units
        // even on unnormalized axes.
        componentMin -= inflation * axisLength;
        componentMax += inflation * axisLength;
        // Shrinking the component interval by EPSILON per unit length means faces that only touch
        // do not count as overlapping.
        double lowerComponent = componentMin + EPSILON * axisLength;
        double upperComponent = componentMax - EPSILON * axisLength;
        // If padding and shrinking leave no interval, this axis allows no overlap at any time.
        if (!(lowerComponent < upperComponent)) {
            return false;
        }
        double velocity = moveU * axisU + moveY * axisY + moveW * axisW;
        // The hull's projection at time t is [lower + v·t, upper + v·t]. It overlaps the
        // triangle's [triangleMin, triangleMax] while low < v·t < high.
        double low = triangleMin - upperComponent;
        double high = triangleMax - lowerComponent;
        double velocityEpsilon = EPSILON * axisLength;
        // Motion along this axis is negligible, so overlap is all or nothing: the window is
        // unchanged if the intervals already overlap and closes otherwise.
        if (Math.abs(velocity) <= velocityEpsilon) {
            return low < 0.0 && high > 0.0;
        }
        // Worked case: low = −1, high = 0.5 and v = −2 give first = 0.5 and second = −0.25. This
        // axis therefore allows t in (−0.25, 0.5), and enter and exit tighten to at most that
        // range.
        double first = low / velocity;
        double second = high / velocity;
        scratch.enter = Math.max(scratch.enter, Math.min(first, second));
        scratch.exit = Math.min(scratch.exit, Math.max(first, second));
        return scratch.enter < scratch.exit;
    }

    /**
     * Exact contact test at one pose. It charges SURFACE_STATIC_CLIP_BUDGET units, prepares
     * scratch.pose and clips the triangle against every component. On a hit it overwrites
     * componentMask and hitTime, and sets the world cutter point when a cutter piece is among
     * those hit; it returns false on a miss or failure, with failure flagged on the scratch.
     */
    private static boolean staticSurfaceHit(
            SurfaceTriangleSweepScratch scratch,
            double x,
            double y,
            double z,
            float yaw,
            double time,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz
    ) {
        // The budget is checked before charging, so a clip that would push axisTests past
        // maxAxisTests is refused. With a budget of 100, a second clip after one (64 used) fails
        // because 64 > 36.
        if (scratch.axisTests > scratch.maxAxisTests - SURFACE_STATIC_CLIP_BUDGET) {
            scratch.invalid = true;
            return false;
        }
        scratch.axisTests += SURFACE_STATIC_CLIP_BUDGET;
        if (!DrillBodyGeometry.prepareInto(scratch.pose, x, y, z, yaw)
                || !intersectSurfaceTriangleInto(scratch.surface, scratch.pose, ax, ay, az, bx, by, bz, cx, cy, cz)) {
            scratch.invalid = true;
            return false;
        }
        if (scratch.surface.componentMask == 0) {
            return false;
        }
        scratch.componentMask = scratch.surface.componentMask;
        scratch.hitTime = time;
        // cutterHit is set true here and cleared only by reset, so a later miss does not clear it.
        if ((scratch.surface.componentMask & scratch.surface.cutterMask) != 0) {
            scratch.cutterHit = true;
            // Converts the local cutter point to world coordinates with the same forward and
            // lateral mapping used for hull vertices.
            scratch.cutterHitX = x
                    + scratch.pose.axes.forwardX * scratch.surface.cutterHitU
                    + scratch.pose.axes.lateralX * scratch.surface.cutterHitW;
            scratch.cutterHitY = y + scratch.surface.cutterHitY;
            scratch.cutterHitZ = z
                    + scratch.pose.axes.forwardZ * scratch.surface.cutterHitU
                    + scratch.pose.axes.lateralZ * scratch.surface.cutterHitW;
        }
        return true;
    }

    /**
     * Measures horizontal distance only. Rotation is about the vertical axis through the pose
     * origin, so y never changes how far a vertex travels when yaw changes.
     */
    private static double componentHorizontalRadius(int component) {
        double radiusSquared = 0.0;
        int start = DATA.componentVertexStart[component];
        int end = start + DATA.componentVertexCount[component];
        for (int vertex = start; vertex < end; vertex++) {
            int base = vertex * 3;
            radiusSquared = Math.max(radiusSquared,
                    DATA.vertices[base] * DATA.vertices[base]
                            + DATA.vertices[base + 2] * DATA.vertices[base + 2]);
        }
        return Math.sqrt(radiusSquared);
    }

    private static boolean validPose(DrillBodyGeometry.Pose pose) {
        return pose != null && finite(pose.x(), pose.y(), pose.z()) && Float.isFinite(pose.yaw());
    }

    /**
     * Maps degrees into [-180, 180): 350 becomes -10, -190 becomes 170, and 540 becomes 180 and
     * then -180. Callers check finiteness before reaching here.
     */
    private static float wrapYaw(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * Fans triangles out from vertex 0 and reports area as soon as one has a squared cross product
     * above 1.0e-20, so a polygon of nearly collinear points counts as having no area.
     */
    private static boolean surfacePolygonHasArea(double[] vertices, int count) {
        double au = vertices[0];
        double ay = vertices[1];
        double aw = vertices[2];
        for (int index = 1; index + 1 < count; index++) {
            int b = index * 3;
            int c = (index + 1) * 3;
            double abU = vertices[b] - au;
            double abY = vertices[b + 1] - ay;
            double abW = vertices[b + 2] - aw;
            double acU = vertices[c] - au;
            double acY = vertices[c + 1] - ay;
            double acW = vertices[c + 2] - aw;
            double crossU = abY * acW - abW * acY;
            double crossY = abW * acU - abU * acW;
            double crossW = abU * acY - abY * acU;
            if (crossU * crossU + crossY * crossY + crossW * crossW > AXIS_EPSILON_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clips the local triangle by each outward face plane of the component in turn, keeping the
     * inner side, which yields its intersection with the component shrunk by EPSILON. Alternates
     * between the two scratch buffers and returns the final vertex count with the vertices in
     * scratch.first. Returns 0 with invalid set when a crossing cannot be computed or the polygon
     * outgrows MAX_POLYGON_VERTICES.
     */
    private static int clipTriangleToComponent(
            SurfaceTriangleScratch scratch,
            int component,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw,
            double cu,
            double cy,
            double cw
    ) {
        double[] input = scratch.first;
        double[] output = scratch.second;
        input[0] = au;
        input[1] = ay;
        input[2] = aw;
        input[3] = bu;
        input[4] = by;
        input[5] = bw;
        input[6] = cu;
        input[7] = cy;
        input[8] = cw;
        int count = 3;

        int start = DATA.componentTriangleStart[component];
        int end = start + DATA.componentTriangleCount[component];
        // Stops early once the polygon is empty, which means the triangle lies outside this
        // component.
        for (int triangle = start; triangle < end && count > 0; triangle++) {
            int plane = triangle * 4;
            double nx = DATA.trianglePlanes[plane];
            double ny = DATA.trianglePlanes[plane + 1];
            double nw = DATA.trianglePlanes[plane + 2];
            // limit is the plane offset minus EPSILON, so the kept region is the component shrunk
            // by EPSILON and a triangle lying flat on a face is clipped away.
            double limit = DATA.trianglePlanes[plane + 3] - EPSILON;
            int outputCount = 0;
            // Starting with the last vertex as the previous one makes the closing edge back to the
            // first vertex part of the loop.
            int previous = (count - 1) * 3;
            double pu = input[previous];
            double py = input[previous + 1];
            double pw = input[previous + 2];
            double previousDistance = limit - (nx * pu + ny * py + nw * pw);
            boolean previousInside = previousDistance >= 0.0;
            for (int vertex = 0; vertex < count; vertex++) {
                int current = vertex * 3;
                double vu = input[current];
                double vy = input[current + 1];
                double vw = input[current + 2];
                double currentDistance = limit - (nx * vu + ny * vy + nw * vw);
                boolean currentInside = currentDistance >= 0.0;
                // An edge whose ends lie on opposite sides of the plane contributes its crossing
                // point.
                if (currentInside != previousInside) {
                    double denominator = previousDistance - currentDistance;
                    // A near-zero distance difference or a full output buffer marks the query
                    // invalid instead of writing a point.
                    if (Math.abs(denominator) <= AXIS_EPSILON_SQUARED
                            || outputCount >= SurfaceTriangleScratch.MAX_POLYGON_VERTICES) {
                        scratch.invalid = true;
                        return 0;
                    }
                    // amount is where the signed distance reaches zero along previous→current. A
                    // previous distance of 0.3 and a current one of −0.1 give 0.3 / 0.4 = 0.75,
                    // three quarters of the way along.
                    double amount = previousDistance / denominator;
                    int target = outputCount++ * 3;
                    output[target] = pu + (vu - pu) * amount;
                    output[target + 1] = py + (vy - py) * amount;
                    output[target + 2] = pw + (vw - pw) * amount;
                }
                if (currentInside) {
                    if (outputCount >= SurfaceTriangleScratch.MAX_POLYGON_VERTICES) {
                        scratch.invalid = true;
                        return 0;
                    }
                    int target = outputCount++ * 3;
                    output[target] = vu;
                    output[target + 1] = vy;
                    output[target + 2] = vw;
                }
                pu = vu;
                py = vy;
                pw = vw;
                previousDistance = currentDistance;
                previousInside = currentInside;
            }
            double[] swap = input;
            input = output;
            output = swap;
            count = outputCount;
        }
        // After an odd number of clip passes the result lives in scratch.second, so it is copied
        // back to scratch.first, which callers read.
        if (input != scratch.first && count > 0) {
            System.arraycopy(input, 0, scratch.first, 0, count * 3);
        }
        return count;
    }

    /**
     * Point-in-hull test in local coordinates: the point is inside when it lies within any
     * component, each padded by EPSILON.
     */
    static boolean containsLocal(double u, double y, double w) {
        if (!finite(u, y, w)) {
            return false;
        }
        for (int component = 0; component < DATA.componentCount; component++) {
            if (containsComponent(component, u, y, w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience overload; the prepared overload returns false for a null or invalid prepared
     * pose.
     */
    static boolean intersects(
            DrillBodyGeometry.Pose pose,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        return intersects(DrillBodyGeometry.prepare(pose), minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * World-box test. The BVH search looks for a hull triangle crossing the box; if none does, the
     * box is either wholly inside the hull or apart from it, which the centre and corner
     * containment tests below tell apart.
     */
    static boolean intersects(
            DrillBodyGeometry.PreparedPose prepared,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (prepared == null
                || !prepared.valid
                || !validBox(minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        Axes axes = prepared.axes;
        // Shrinking the box by EPSILON per side means face contact is not intersection. A box no
        // thicker than 2·EPSILON on some axis collapses and is rejected.
        minX += EPSILON;
        minY += EPSILON;
        minZ += EPSILON;
        maxX -= EPSILON;
        maxY -= EPSILON;
        maxZ -= EPSILON;
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) {
            return false;
        }
        if (!nodeWorldBoundsOverlap(0, prepared, axes, minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        if (intersectsNode(0, prepared, axes, minX, minY, minZ, maxX, maxY, maxZ)) {
            return true;
        }
        // With no triangle crossing the box, a box wholly inside the hull is caught by its centre
        // being inside.
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        if (containsWorldPoint(prepared, axes, centerX, centerY, centerZ)) {
            return true;
        }
        // The eight corners are tried as well, each with the same padded component test.
        for (int ix = 0; ix < 2; ix++) {
            double x = ix == 0 ? minX : maxX;
            for (int iy = 0; iy < 2; iy++) {
                double y = iy == 0 ? minY : maxY;
                for (int iz = 0; iz < 2; iz++) {
                    double z = iz == 0 ? minZ : maxZ;
                    if (containsWorldPoint(prepared, axes, x, y, z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the box penetrates the shield or the cone by more than EPSILON, as measured by
     * componentBoxPenetration; the other components are ignored.
     */
    static boolean intersectsCutter(
            DrillBodyGeometry.PreparedPose prepared,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (prepared == null
                || !prepared.valid
                || !validBox(minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        minX += EPSILON;
        minY += EPSILON;
        minZ += EPSILON;
        maxX -= EPSILON;
        maxY -= EPSILON;
        maxZ -= EPSILON;
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) {
            return false;
        }
        Axes axes = prepared.axes;
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        double dx = centerX - prepared.x;
        double dz = centerZ - prepared.z;
        double centerU = dx * axes.forwardX + dz * axes.forwardZ;
        double centerLocalY = centerY - prepared.y;
        double centerW = dx * axes.lateralX + dz * axes.lateralZ;
        // Half sizes stay on world axes because the box is axis-aligned in the world.
        // componentBoxAxisOverlap converts each local axis to world coordinates to size the box on
        // it.
        double halfX = (maxX - minX) * 0.5;
        double halfY = (maxY - minY) * 0.5;
        double halfZ = (maxZ - minZ) * 0.5;
        return componentBoxPenetration(
                DATA.cutterShieldComponent, axes, centerU, centerLocalY, centerW, halfX, halfY, halfZ)
                > EPSILON
                || componentBoxPenetration(
                        DATA.cutterConeComponent, axes, centerU, centerLocalY, centerW, halfX, halfY, halfZ)
                        > EPSILON;
    }

    /**
     * Returns the fraction of the movement, in [0, 1], that the world box can travel before
     * touching any component. It returns 1 when unobstructed or not moving, 0 when already
     * intersecting, and NaN with scratch.invalid set on bad input or budget overrun. The scratch
     * is not reset here, so axisTests keeps adding up over calls until the caller resets it.
     */
    static double clipLivingAabbTranslation(
            DrillBodyGeometry.PreparedPose prepared,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            double movementX,
            double movementY,
            double movementZ,
            LivingSweepScratch scratch
    ) {
        if (scratch == null
                || prepared == null
                || !prepared.valid
                || !validBox(minX, minY, minZ, maxX, maxY, maxZ)
                || !finite(movementX, movementY, movementZ)) {
            if (scratch != null) {
                scratch.invalid = true;
            }
            return Double.NaN;
        }
        if (movementX == 0.0 && movementY == 0.0 && movementZ == 0.0) {
            return 1.0;
        }
        // A box that already intersects cannot move at all.
        if (intersects(prepared, minX, minY, minZ, maxX, maxY, maxZ)) {
            return 0.0;
        }

        Axes axes = prepared.axes;
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        double relativeX = centerX - prepared.x;
        double relativeZ = centerZ - prepared.z;
        double centerU = relativeX * axes.forwardX + relativeZ * axes.forwardZ;
        double centerLocalY = centerY - prepared.y;
        double centerW = relativeX * axes.lateralX + relativeZ * axes.lateralZ;
        double halfX = (maxX - minX) * 0.5;
        double halfY = (maxY - minY) * 0.5;
        double halfZ = (maxZ - minZ) * 0.5;
        // Movement in local axes; the vertical part needs no rotation and is used unchanged.
        double movementU = movementX * axes.forwardX + movementZ * axes.forwardZ;
        double movementW = movementX * axes.lateralX + movementZ * axes.lateralZ;

        // earliest starts at the full move and only shrinks.
        double earliest = 1.0;
        for (int component = 0; component < DATA.componentCount; component++) {
            if (!componentLivingSweepInterval(
                    component,
                    axes,
                    centerU,
                    centerLocalY,
                    centerW,
                    halfX,
                    halfY,
                    halfZ,
                    movementU,
                    movementY,
                    movementW,
                    scratch)) {
                if (scratch.invalid) {
                    return Double.NaN;
                }
                continue;
            }
            // Skips windows that closed at or before the start, open no earlier than the current
            // best, or open beyond this move.
            if (scratch.exit <= 0.0 || scratch.enter >= earliest || scratch.enter >= 1.0) {
                continue;
            }
            // A window that opened before the start but is still open is clamped to 0, which
            // blocks the move entirely.
            earliest = Math.max(0.0, scratch.enter);
        }
        return earliest;
    }

    /**
     * Finds the shortest push along one of six world axis directions that moves an intersecting
     * box clear of the hull and stores it in depenetrationX/Y/Z. Returns true when the pushed box
     * no longer intersects; a box that was not intersecting gets a zero push and true. False means
     * invalid input, budget overrun, no push within MAX_LIVING_DEPENETRATION, or a push that still
     * intersects.
     */
    static boolean depenetrateLivingAabb(
            DrillBodyGeometry.PreparedPose prepared,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            LivingSweepScratch scratch
    ) {
        if (scratch == null
                || prepared == null
                || !prepared.valid
                || !validBox(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (scratch != null) {
                scratch.invalid = true;
            }
            return false;
        }
        // The push is cleared before any search, so a valid call never leaves a previous push in
        // place.
        scratch.depenetrationX = 0.0;
        scratch.depenetrationY = 0.0;
        scratch.depenetrationZ = 0.0;
        if (!intersects(prepared, minX, minY, minZ, maxX, maxY, maxZ)) {
            return true;
        }

        Axes axes = prepared.axes;
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        double relativeX = centerX - prepared.x;
        double relativeZ = centerZ - prepared.z;
        double centerU = relativeX * axes.forwardX + relativeZ * axes.forwardZ;
        double centerLocalY = centerY - prepared.y;
        double centerW = relativeX * axes.lateralX + relativeZ * axes.lateralZ;
        double halfX = (maxX - minX) * 0.5;
        double halfY = (maxY - minY) * 0.5;
        double halfZ = (maxZ - minZ) * 0.5;

        double bestDistance = Double.POSITIVE_INFINITY;
        int bestDirection = -1;
        // Directions run +Y, +Z, +X, −X, −Z, −Y. With unit movement the window times are
        // distances, and ties keep the earlier direction, so upward wins an exact tie.
        for (int direction = 0; direction < 6; direction++) {
            double movementX = direction == 2 ? 1.0 : direction == 3 ? -1.0 : 0.0;
            double movementY = direction == 0 ? 1.0 : direction == 5 ? -1.0 : 0.0;
            double movementZ = direction == 1 ? 1.0 : direction == 4 ? -1.0 : 0.0;
            double movementU = movementX * axes.forwardX + movementZ * axes.forwardZ;
            double movementW = movementX * axes.lateralX + movementZ * axes.lateralZ;
            // Collects one window per component along this direction; the scratch arrays hold six,
            // one for each component built here.
            int intervalCount = 0;
            for (int component = 0; component < DATA.componentCount; component++) {
                if (!componentLivingSweepInterval(
                        component,
                        axes,
                        centerU,
                        centerLocalY,
                        centerW,
                        halfX,
                        halfY,
                        halfZ,
                        movementU,
                        movementY,
                        movementW,
                        scratch)) {
                    if (scratch.invalid) {
                        return false;
                    }
                    continue;
                }
                // Windows ending at or before 0 lie behind the box and cannot block the push.
                if (scratch.exit <= 0.0) {
                    continue;
                }
                scratch.intervalStart[intervalCount] = scratch.enter;
                scratch.intervalEnd[intervalCount] = scratch.exit;
                intervalCount++;
            }
            sortLivingIntervals(scratch, intervalCount);
            double unionEnd = Double.NEGATIVE_INFINITY;
            boolean containsStart = false;
            for (int index = 0; index < intervalCount; index++) {
                double start = scratch.intervalStart[index];
                double end = scratch.intervalEnd[index];
                // After the exit filter, every window that starts at or before 0 contains 0. The
                // first such window in sorted order begins the blocked run.
                if (!containsStart) {
                    if (start <= 0.0 && end > 0.0) {
                        containsStart = true;
                        unionEnd = end;
                    }
                    continue;
                }
                // A window starting more than LIVING_CONTACT_CLEARANCE past the run's end leaves a
                // gap the box can rest in, so the run stops there; closer windows are merged.
                // Example: [−0.3, 0.4] then [0.400005, 0.9] merge to end at 0.9, while [0.5, 0.9]
                // leaves the run ending at 0.4.
                if (start > unionEnd + LIVING_CONTACT_CLEARANCE) {
                    break;
                }
                unionEnd = Math.max(unionEnd, end);
            }
            if (containsStart && Double.isFinite(unionEnd)) {
                // Worked case: a run ending at 0.4 needs a push of 0.4 + 0.00001 = 0.40001 in this
                // direction.
                double distance = unionEnd + LIVING_CONTACT_CLEARANCE;
                // A candidate must be positive, within MAX_LIVING_DEPENETRATION, and better than
                // the current best by more than EPSILON.
                if (distance > 0.0
                        && distance <= MAX_LIVING_DEPENETRATION
                        && distance + EPSILON < bestDistance) {
                    bestDistance = distance;
                    bestDirection = direction;
                }
            }
        }
        if (scratch.invalid || bestDirection < 0) {
            return false;
        }
        scratch.depenetrationX = bestDirection == 2 ? bestDistance : bestDirection == 3 ? -bestDistance : 0.0;
        scratch.depenetrationY = bestDirection == 0 ? bestDistance : bestDirection == 5 ? -bestDistance : 0.0;
        scratch.depenetrationZ = bestDirection == 1 ? bestDistance : bestDirection == 4 ? -bestDistance : 0.0;
        // The result is re-checked with the same intersects test that detected the overlap, so
        // true means the pushed box passes it.
        return !intersects(
                prepared,
                minX + scratch.depenetrationX,
                minY + scratch.depenetrationY,
                minZ + scratch.depenetrationZ,
                maxX + scratch.depenetrationX,
                maxY + scratch.depenetrationY,
                maxZ + scratch.depenetrationZ);
    }

    /**
     * Insertion sort by start time that carries the end times along; the count is at most the
     * component count, so it stays cheap and allocation-free.
     */
    private static void sortLivingIntervals(LivingSweepScratch scratch, int count) {
        for (int index = 1; index < count; index++) {
            double start = scratch.intervalStart[index];
            double end = scratch.intervalEnd[index];
            int insert = index - 1;
            while (insert >= 0 && scratch.intervalStart[insert] > start) {
                scratch.intervalStart[insert + 1] = scratch.intervalStart[insert];
                scratch.intervalEnd[insert + 1] = scratch.intervalEnd[insert];
                insert--;
            }
            scratch.intervalStart[insert + 1] = start;
            scratch.intervalEnd[insert + 1] = end;
        }
    }

    /**
     * Intersects the time windows from every separating axis of one component against the moving
     * box. Times are in units of the movement vector and unbounded, so enter can be negative and
     * exit beyond 1. Returns true while a window remains, and false for separation or, with
     * scratch.invalid set, budget failure.
     */
    private static boolean componentLivingSweepInterval(
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ,
            double movementU,
            double movementY,
            double movementW,
            LivingSweepScratch scratch
    ) {
        scratch.enter = Double.NEGATIVE_INFINITY;
        scratch.exit = Double.POSITIVE_INFINITY;
        int triangleStart = DATA.componentTriangleStart[component];
        int triangleEnd = triangleStart + DATA.componentTriangleCount[component];
        for (int triangle = triangleStart; triangle < triangleEnd; triangle++) {
            int plane = triangle * 4;
            if (!livingSweepAxis(
                    component,
                    poseAxes,
                    centerU,
                    centerY,
                    centerW,
                    halfX,
                    halfY,
                    halfZ,
                    movementU,
                    movementY,
                    movementW,
                    DATA.trianglePlanes[plane],
                    DATA.trianglePlanes[plane + 1],
                    DATA.trianglePlanes[plane + 2],
                    scratch)) {
                return false;
            }
        }
        // The box's world axes written in local (u, y, w): world X is (forwardX, 0, lateralX),
        // world Y is (0, 1, 0), and world Z is (forwardZ, 0, lateralZ).
        if (!livingSweepAxis(component, poseAxes, centerU, centerY, centerW,
                halfX, halfY, halfZ, movementU, movementY, movementW,
                poseAxes.forwardX, 0.0, poseAxes.lateralX, scratch)
                || !livingSweepAxis(component, poseAxes, centerU, centerY, centerW,
                        halfX, halfY, halfZ, movementU, movementY, movementW,
                        0.0, 1.0, 0.0, scratch)
                || !livingSweepAxis(component, poseAxes, centerU, centerY, centerW,
                        halfX, halfY, halfZ, movementU, movementY, movementW,
                        poseAxes.forwardZ, 0.0, poseAxes.lateralZ, scratch)) {
            return false;
        }

        // Each hull edge crossed with each box axis covers edge-against-edge contact.
        int edgeStart = DATA.componentEdgeStart[component];
        int edgeEnd = edgeStart + DATA.componentEdgeCount[component];
        for (int edge = edgeStart; edge < edgeEnd; edge++) {
            int a = DATA.edgeVertices[edge * 2] * 3;
            int b = DATA.edgeVertices[edge * 2 + 1] * 3;
            double edgeU = DATA.vertices[b] - DATA.vertices[a];
            double edgeY = DATA.vertices[b + 1] - DATA.vertices[a + 1];
            double edgeW = DATA.vertices[b + 2] - DATA.vertices[a + 2];
            if (!livingSweepCrossAxis(
                            component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                            movementU, movementY, movementW,
                            edgeU, edgeY, edgeW, poseAxes.forwardX, 0.0, poseAxes.lateralX, scratch)
                    || !livingSweepCrossAxis(
                            component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                            movementU, movementY, movementW,
                            edgeU, edgeY, edgeW, 0.0, 1.0, 0.0, scratch)
                    || !livingSweepCrossAxis(
                            component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                            movementU, movementY, movementW,
                            edgeU, edgeY, edgeW, poseAxes.forwardZ, 0.0, poseAxes.lateralZ, scratch)) {
                return false;
            }
        }
        return scratch.enter < scratch.exit;
    }

    /**
     * A parallel edge and box axis give a near-zero cross product, which is skipped here without
     * using budget.
     */
    private static boolean livingSweepCrossAxis(
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ,
            double movementU,
            double movementY,
            double movementW,
            double firstU,
            double firstY,
            double firstW,
            double secondU,
            double secondY,
            double secondW,
            LivingSweepScratch scratch
    ) {
        double axisU = firstY * secondW - firstW * secondY;
        double axisY = firstW * secondU - firstU * secondW;
        double axisW = firstU * secondY - firstY * secondU;
        if (axisU * axisU + axisY * axisY + axisW * axisW <= AXIS_EPSILON_SQUARED) {
            return true;
        }
        return livingSweepAxis(component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                movementU, movementY, movementW, axisU, axisY, axisW, scratch);
    }

    /**
     * Projects the component onto the axis and the box as centre ± radius, then narrows the window
     * of times during which the box centre lies strictly inside the component interval widened by
     * the box radius and narrowed by EPSILON.
     */
    private static boolean livingSweepAxis(
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ,
            double movementU,
            double movementY,
            double movementW,
            double axisU,
            double axisY,
            double axisW,
            LivingSweepScratch scratch
    ) {
        // Counted before the degenerate-axis check, so every call uses one unit of
        // MAX_LIVING_COLLISION_AXIS_TESTS.
        if (++scratch.axisTests > MAX_LIVING_COLLISION_AXIS_TESTS) {
            scratch.invalid = true;
            return false;
        }
        double lengthSquared = axisU * axisU + axisY * axisY + axisW * axisW;
        if (lengthSquared <= AXIS_EPSILON_SQUARED) {
            return true;
        }

        double componentMinimum = Double.POSITIVE_INFINITY;
        double componentMaximum = Double.NEGATIVE_INFINITY;
        int vertexStart = DATA.componentVertexStart[component];
        int vertexEnd = vertexStart + DATA.componentVertexCount[component];
        for (int vertex = vertexStart; vertex < vertexEnd; vertex++) {
            int base = vertex * 3;
            double projection = DATA.vertices[base] * axisU
                    + DATA.vertices[base + 1] * axisY
                    + DATA.vertices[base + 2] * axisW;
            componentMinimum = Math.min(componentMinimum, projection);
            componentMaximum = Math.max(componentMaximum, projection);
        }

        double boxCenter = centerU * axisU + centerY * axisY + centerW * axisW;
        // World X and Z parts of the local axis are needed because the box is axis-aligned in
        // world space: its radius on the axis is each half size times the absolute world
        // component.
        double localWorldX = axisU * poseAxes.forwardX + axisW * poseAxes.lateralX;
        double localWorldZ = axisU * poseAxes.forwardZ + axisW * poseAxes.lateralZ;
        double boxRadius = halfX * Math.abs(localWorldX)
                + halfY * Math.abs(axisY)
                + halfZ * Math.abs(localWorldZ);
        double margin = EPSILON * Math.sqrt(lengthSquared);
        // Overlap holds while the box centre lies between componentMinimum − boxRadius and
        // componentMaximum + boxRadius, each moved inward by the margin so touching is not
        // overlap.
        double lowerCenter = componentMinimum - boxRadius + margin;
        double upperCenter = componentMaximum + boxRadius - margin;
        double velocity = movementU * axisU + movementY * axisY + movementW * axisW;
        if (Math.abs(velocity) <= EPSILON * Math.sqrt(lengthSquared)) {
            return boxCenter > lowerCenter && boxCenter < upperCenter;
        }
        // Worked case on a unit axis: a component at [0, 2], box radius 0.5, centre −3 and
        // velocity 1 give first = 2.5 and second = 5.5. Contact would start after 2.5 movements,
        // beyond one move, so clipLivingAabbTranslation ignores it.
        double first = (lowerCenter - boxCenter) / velocity;
        double second = (upperCenter - boxCenter) / velocity;
        double enter = Math.min(first, second);
        double exit = Math.max(first, second);
        scratch.enter = Math.max(scratch.enter, enter);
        scratch.exit = Math.min(scratch.exit, exit);
        return scratch.enter < scratch.exit;
    }

    static double penetrationScore(
            DrillBodyGeometry.Pose pose,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        return penetrationScore(DrillBodyGeometry.prepare(pose), minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Scores how deeply a world box sits in the hull: 0 when it does not intersect, otherwise the
     * sum over components of the cubed separating-axis depth. Cubing favours one deep overlap:
     * depths of 0.1 and 0.2 give 0.001 + 0.008 = 0.009, while a single depth of 0.3 gives 0.027.
     */
    static double penetrationScore(
            DrillBodyGeometry.PreparedPose prepared,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (prepared == null
                || !intersects(prepared, minX, minY, minZ, maxX, maxY, maxZ)) {
            return 0.0;
        }
        if (!prepared.valid) {
            return 0.0;
        }
        Axes axes = prepared.axes;
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        double dx = centerX - prepared.x;
        double dz = centerZ - prepared.z;
        double centerU = dx * axes.forwardX + dz * axes.forwardZ;
        double centerLocalY = centerY - prepared.y;
        double centerW = dx * axes.lateralX + dz * axes.lateralZ;
        // Half sizes are reduced by EPSILON, matching the box shrink in intersects, and kept
        // non-negative.
        double halfX = Math.max(0.0, (maxX - minX) * 0.5 - EPSILON);
        double halfY = Math.max(0.0, (maxY - minY) * 0.5 - EPSILON);
        double halfZ = Math.max(0.0, (maxZ - minZ) * 0.5 - EPSILON);
        double score = 0.0;
        for (int component = 0; component < DATA.componentCount; component++) {
            double depth = componentBoxPenetration(
                    component,
                    axes,
                    centerU,
                    centerLocalY,
                    centerW,
                    halfX,
                    halfY,
                    halfZ);
            if (depth > EPSILON && Double.isFinite(depth)) {
                score += depth * depth * depth;
            }
        }
        // A box that intersects but shows no depth above EPSILON on any component still scores
        // 2.0e-7, so every intersecting box scores above zero.
        return score > 0.0 && Double.isFinite(score) ? score : 2.0e-7;
    }

    /**
     * Scores how far the selected components reach behind a world plane given by a point and a
     * normal. For each component, the deepest vertex on the negative side of the normal gives a
     * depth, and the cubed depths are summed. Returns 0 for invalid input, an empty mask, a
     * degenerate normal, or nothing behind the plane.
     */
    static double surfaceTrianglePenetrationScore(
            DrillBodyGeometry.PreparedPose prepared,
            int componentMask,
            double planeX,
            double planeY,
            double planeZ,
            double normalX,
            double normalY,
            double normalZ
    ) {
        if (prepared == null
                || !prepared.valid
                || componentMask == 0
                || !finite(planeX, planeY, planeZ)
                || !finite(normalX, normalY, normalZ)) {
            return 0.0;
        }
        double normalLengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        if (!(normalLengthSquared > AXIS_EPSILON_SQUARED) || !Double.isFinite(normalLengthSquared)) {
            return 0.0;
        }

        // The normal is normalized so distances come out in world units whatever length the caller
        // passed.
        double inverseNormalLength = 1.0 / Math.sqrt(normalLengthSquared);
        normalX *= inverseNormalLength;
        normalY *= inverseNormalLength;
        normalZ *= inverseNormalLength;
        Axes axes = prepared.axes;
        // Dotting the world normal with the forward and lateral axes lets each vertex's distance
        // be computed directly from its local coordinates.
        double localNormalU = normalX * axes.forwardX + normalZ * axes.forwardZ;
        double localNormalW = normalX * axes.lateralX + normalZ * axes.lateralZ;
        // Signed distance of the pose origin from the plane; each vertex then adds u·(forward·n) +
        // y·ny + w·(lateral·n).
        double originDistance = (prepared.x - planeX) * normalX
                + (prepared.y - planeY) * normalY
                + (prepared.z - planeZ) * normalZ;

        double score = 0.0;
        for (int component = 0; component < DATA.componentCount; component++) {
            // componentMask selects components by bit index, the same layout that
            // intersectSurfaceTriangleInto writes.
            if ((componentMask & (1 << component)) == 0) {
                continue;
            }
            double minimumDistance = Double.POSITIVE_INFINITY;
            int start = DATA.componentVertexStart[component];
            int end = start + DATA.componentVertexCount[component];
            for (int vertex = start; vertex < end; vertex++) {
                int base = vertex * 3;
                double distance = originDistance
                        + DATA.vertices[base] * localNormalU
                        + DATA.vertices[base + 1] * normalY
                        + DATA.vertices[base + 2] * localNormalW;
                minimumDistance = Math.min(minimumDistance, distance);
            }
            // Worked case: a deepest vertex 0.3 behind the plane gives a depth of 0.3 − 0.0000001
            // and adds about 0.027.
            double depth = Math.max(0.0, -minimumDistance - EPSILON);
            if (depth > 0.0) {
                score += depth * depth * depth;
            }
        }
        return score > 0.0 && Double.isFinite(score) ? score : 0.0;
    }

    static boolean intersects(DrillBodyGeometry.Pose first, DrillBodyGeometry.Pose second) {
        return intersects(DrillBodyGeometry.prepare(first), DrillBodyGeometry.prepare(second));
    }

    /**
     * Tests two drill hulls against each other. It rejects at once when their whole world bounds
     * do not strictly overlap, then looks for any component pair whose bounds overlap and that no
     * separating axis splits. Both prepared poses must already hold their world bounds.
     */
    static boolean intersects(
            DrillBodyGeometry.PreparedPose firstPrepared,
            DrillBodyGeometry.PreparedPose secondPrepared
    ) {
        if (firstPrepared == null
                || secondPrepared == null
                || !firstPrepared.valid
                || !secondPrepared.valid) {
            return false;
        }
        if (!strictPreparedBoundsOverlap(firstPrepared, secondPrepared)) {
            return false;
        }
        Axes firstAxes = firstPrepared.axes;
        Axes secondAxes = secondPrepared.axes;
        // Every ordered pair is tried, including a component against its own counterpart on the
        // other hull: 36 pairs for six components.
        for (int a = 0; a < DATA.componentCount; a++) {
            for (int b = 0; b < DATA.componentCount; b++) {
                if (componentBoundsOverlap(a, firstPrepared, firstAxes, b, secondPrepared, secondAxes)
                        && componentsIntersect(a, firstPrepared, firstAxes, b, secondPrepared, secondAxes)) {
                    return true;
                }
            }
        }
        return false;
    }

    static DrillBodyGeometry.Box worldBounds(DrillBodyGeometry.Pose pose) {
        return worldBounds(DrillBodyGeometry.prepare(pose));
    }

    /**
     * Copies the world bounds that prepareWorldBounds stored on the prepared pose; returns null
     * for a null or invalid pose.
     */
    static DrillBodyGeometry.Box worldBounds(DrillBodyGeometry.PreparedPose prepared) {
        if (prepared == null || !prepared.valid) {
            return null;
        }
        return new DrillBodyGeometry.Box(
                prepared.minX,
                prepared.minY,
                prepared.minZ,
                prepared.maxX,
                prepared.maxY,
                prepared.maxZ);
    }

    /**
     * Writes the world-space box around the whole rotated hull into the pose, and needs pose.axes
     * already set; validity is not checked. The local box centre is rotated, its half sizes are
     * spread over X and Z by the absolute axis components, and the y bounds just add the pose
     * height.
     */
    static void prepareWorldBounds(DrillBodyGeometry.PreparedPose pose) {
        Axes axes = pose.axes;
        double centerU = (DATA.minU + DATA.maxU) * 0.5;
        double centerW = (DATA.minW + DATA.maxW) * 0.5;
        double halfU = (DATA.maxU - DATA.minU) * 0.5;
        double halfW = (DATA.maxW - DATA.minW) * 0.5;
        double centerX = pose.x + axes.forwardX * centerU + axes.lateralX * centerW;
        double centerZ = pose.z + axes.forwardZ * centerU + axes.lateralZ * centerW;
        // At yaw 0, forward is +Z and lateral is +X, so extentX = halfW and extentZ = halfU. At 45
        // degrees each extent is about 0.707·(halfU + halfW), larger than either half size alone.
        double extentX = Math.abs(axes.forwardX) * halfU + Math.abs(axes.lateralX) * halfW;
        double extentZ = Math.abs(axes.forwardZ) * halfU + Math.abs(axes.lateralZ) * halfW;
        pose.minX = centerX - extentX;
        pose.minY = pose.y + DATA.minY;
        pose.minZ = centerZ - extentZ;
        pose.maxX = centerX + extentX;
        pose.maxY = pose.y + DATA.maxY;
        pose.maxZ = centerZ + extentZ;
    }

    static int candidateTriangleCount(
            DrillBodyGeometry.Pose pose,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        return candidateTriangleCount(DrillBodyGeometry.prepare(pose), minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Counts triangles in BVH leaves whose rotated bounds overlap the box, without the EPSILON
     * shrink; returns 0 for invalid input.
     */
    static int candidateTriangleCount(
            DrillBodyGeometry.PreparedPose prepared,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (prepared == null
                || !prepared.valid
                || !validBox(minX, minY, minZ, maxX, maxY, maxZ)) {
            return 0;
        }
        // Starts at node 0, the root that BvhBuilder.build requires.
        return countCandidates(0, prepared, prepared.axes, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Checks whether a rectangle in the (w, y) plane overlaps the projection along u of any
     * component, using each component's convex profile. Contact within EPSILON is not overlap.
     */
    static boolean projectedCrossSectionIntersects(
            double minW,
            double minY,
            double maxW,
            double maxY
    ) {
        if (!finite(minW, minY, maxW, maxY) || minW >= maxW || minY >= maxY) {
            return false;
        }
        minW += EPSILON;
        minY += EPSILON;
        maxW -= EPSILON;
        maxY -= EPSILON;
        if (minW >= maxW || minY >= maxY) {
            return false;
        }
        for (int component = 0; component < DATA.componentCount; component++) {
            if (profileIntersectsRectangle(component, minW, minY, maxW, maxY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when all four corners of the rectangle lie strictly inside one component's profile;
     * because both shapes are convex, that covers the whole rectangle. Unlike the intersects
     * variant, no EPSILON shrink is applied.
     */
    static boolean projectedCrossSectionContains(
            double minW,
            double minY,
            double maxW,
            double maxY
    ) {
        if (!finite(minW, minY, maxW, maxY) || minW >= maxW || minY >= maxY) {
            return false;
        }
        for (int component = 0; component < DATA.componentCount; component++) {
            if (profileContainsRectangle(component, minW, minY, maxW, maxY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance in the (w, y) plane from a point to the nearest component profile. It is 0 when the
     * point is inside one profile or within EPSILON of its edges, otherwise the shortest distance
     * to any profile edge; non-finite input gives positive infinity.
     */
    static double projectedCrossSectionOutsideDistance(double w, double y) {
        if (!finite(w, y)) {
            return Double.POSITIVE_INFINITY;
        }
        double minimumSquared = Double.POSITIVE_INFINITY;
        for (int component = 0; component < DATA.componentCount; component++) {
            int start = DATA.componentProfileStart[component];
            int count = DATA.componentProfileCount[component];
            // inside starts true only for a real polygon and is cleared by any edge the point lies
            // outside of.
            boolean inside = count >= 3;
            for (int offset = 0; offset < count; offset++) {
                int a = start + offset;
                int b = start + ((offset + 1) % count);
                double aw = DATA.profileW[a];
                double ay = DATA.profileY[a];
                double edgeW = DATA.profileW[b] - aw;
                double edgeY = DATA.profileY[b] - ay;
                // Profiles run counterclockwise, so an inside point is on the left of every edge;
                // a cross product below −EPSILON puts it outside.
                if (edgeW * (y - ay) - edgeY * (w - aw) < -EPSILON) {
                    inside = false;
                }
                double lengthSquared = edgeW * edgeW + edgeY * edgeY;
                if (lengthSquared <= AXIS_EPSILON_SQUARED) {
                    continue;
                }
                // Projection onto the edge, clamped to the segment. With edge (0, 0)→(2, 0) and
                // point (3, 1), amount is 6/4 = 1.5, clamped to 1, so the nearest point is (2, 0)
                // at a distance of √2 ≈ 1.414.
                double amount = ((w - aw) * edgeW + (y - ay) * edgeY) / lengthSquared;
                amount = Math.max(0.0, Math.min(1.0, amount));
                double dw = w - (aw + edgeW * amount);
                double dy = y - (ay + edgeY * amount);
                minimumSquared = Math.min(minimumSquared, dw * dw + dy * dy);
            }
            // Returns as soon as one profile contains the point; distances gathered from earlier
            // profiles no longer matter.
            if (inside) {
                return 0.0;
            }
        }
        return Math.sqrt(minimumSquared);
    }

    /**
     * Depth-first BVH search that stops at the first triangle crossing the box. Leaves are nodes
     * with a positive triangle count; internal nodes have a count of 0 and two children.
     */
    private static boolean intersectsNode(
            int node,
            DrillBodyGeometry.PreparedPose pose,
            Axes axes,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (!nodeWorldBoundsOverlap(node, pose, axes, minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
        }
        int count = DATA.nodeTriangleCount[node];
        if (count > 0) {
            int start = DATA.nodeTriangleStart[node];
            for (int index = start; index < start + count; index++) {
                int triangle = DATA.triangleOrder[index];
                if (triangleIntersectsWorldBox(triangle, pose, axes, minX, minY, minZ, maxX, maxY, maxZ)) {
                    return true;
                }
            }
            return false;
        }
        // Short-circuiting skips the right subtree once the left one finds a hit.
        return intersectsNode(DATA.nodeLeft[node], pose, axes, minX, minY, minZ, maxX, maxY, maxZ)
                || intersectsNode(DATA.nodeRight[node], pose, axes, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Same traversal as intersectsNode, but it sums leaf sizes instead of testing triangles, so it
     * never stops early.
     */
    private static int countCandidates(
            int node,
            DrillBodyGeometry.PreparedPose pose,
            Axes axes,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        if (!nodeWorldBoundsOverlap(node, pose, axes, minX, minY, minZ, maxX, maxY, maxZ)) {
            return 0;
        }
        int count = DATA.nodeTriangleCount[node];
        if (count > 0) {
            // Any leaf the box reaches counts in full, so the result is a count of leaf slots, not
            // of triangles the box actually meets.
            return count;
        }
        return countCandidates(DATA.nodeLeft[node], pose, axes, minX, minY, minZ, maxX, maxY, maxZ)
                + countCandidates(DATA.nodeRight[node], pose, axes, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Strict world-box overlap test for a node's local bounds at the pose, built the same
     * rotated-extent way as prepareWorldBounds; touching bounds do not count.
     */
    private static boolean nodeWorldBoundsOverlap(
            int node,
            DrillBodyGeometry.PreparedPose pose,
            Axes axes,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        double localCenterU = (DATA.nodeMinU[node] + DATA.nodeMaxU[node]) * 0.5;
        double localCenterW = (DATA.nodeMinW[node] + DATA.nodeMaxW[node]) * 0.5;
        double halfU = (DATA.nodeMaxU[node] - DATA.nodeMinU[node]) * 0.5;
        double halfW = (DATA.nodeMaxW[node] - DATA.nodeMinW[node]) * 0.5;
        double centerX = pose.x + axes.forwardX * localCenterU + axes.lateralX * localCenterW;
        double centerZ = pose.z + axes.forwardZ * localCenterU + axes.lateralZ * localCenterW;
        double extentX = Math.abs(axes.forwardX) * halfU + Math.abs(axes.lateralX) * halfW;
        double extentZ = Math.abs(axes.forwardZ) * halfU + Math.abs(axes.lateralZ) * halfW;
        return centerX + extentX > minX
                && centerX - extentX < maxX
                && pose.y + DATA.nodeMaxY[node] > minY
                && pose.y + DATA.nodeMinY[node] < maxY
                && centerZ + extentZ > minZ
                && centerZ - extentZ < maxZ;
    }

    /**
     * Moves one hull triangle into world space and tests it against the box; only u and w rotate,
     * and y just adds the pose height.
     */
    private static boolean triangleIntersectsWorldBox(
            int triangle,
            DrillBodyGeometry.PreparedPose pose,
            Axes axes,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        int triangleBase = triangle * 3;
        int a = DATA.triangleVertices[triangleBase];
        int b = DATA.triangleVertices[triangleBase + 1];
        int c = DATA.triangleVertices[triangleBase + 2];
        int av = a * 3;
        int bv = b * 3;
        int cv = c * 3;
        double au = DATA.vertices[av];
        double ay = DATA.vertices[av + 1];
        double aw = DATA.vertices[av + 2];
        double bu = DATA.vertices[bv];
        double by = DATA.vertices[bv + 1];
        double bw = DATA.vertices[bv + 2];
        double cu = DATA.vertices[cv];
        double cy = DATA.vertices[cv + 1];
        double cw = DATA.vertices[cv + 2];
        double ax = pose.x + axes.forwardX * au + axes.lateralX * aw;
        double az = pose.z + axes.forwardZ * au + axes.lateralZ * aw;
        double bx = pose.x + axes.forwardX * bu + axes.lateralX * bw;
        double bz = pose.z + axes.forwardZ * bu + axes.lateralZ * bw;
        double cx = pose.x + axes.forwardX * cu + axes.lateralX * cw;
        double cz = pose.z + axes.forwardZ * cu + axes.lateralZ * cw;
        return triangleBoxOverlap(
                ax, pose.y + ay, az,
                bx, pose.y + by, bz,
                cx, pose.y + cy, cz,
                minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Separating-axis test between a world triangle and an axis-aligned box over thirteen axes:
     * the box's three axes, the triangle normal, and each triangle edge crossed with each box
     * axis. The box is moved to the origin first so its projection on any axis is symmetric.
     * Contact within EPSILON counts as separated.
     */
    private static boolean triangleBoxOverlap(
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        double boxCenterX = (minX + maxX) * 0.5;
        double boxCenterY = (minY + maxY) * 0.5;
        double boxCenterZ = (minZ + maxZ) * 0.5;
        double hx = (maxX - minX) * 0.5;
        double hy = (maxY - minY) * 0.5;
        double hz = (maxZ - minZ) * 0.5;
        ax -= boxCenterX;
        ay -= boxCenterY;
        az -= boxCenterZ;
        bx -= boxCenterX;
        by -= boxCenterY;
        bz -= boxCenterZ;
        cx -= boxCenterX;
        cy -= boxCenterY;
        cz -= boxCenterZ;
        // On the box's own axes, the triangle's extent is compared with the half sizes directly.
        if (Math.max(ax, Math.max(bx, cx)) <= -hx + EPSILON
                || Math.min(ax, Math.min(bx, cx)) >= hx - EPSILON
                || Math.max(ay, Math.max(by, cy)) <= -hy + EPSILON
                || Math.min(ay, Math.min(by, cy)) >= hy - EPSILON
                || Math.max(az, Math.max(bz, cz)) <= -hz + EPSILON
                || Math.min(az, Math.min(bz, cz)) >= hz - EPSILON) {
            return false;
        }

        double e0x = bx - ax;
        double e0y = by - ay;
        double e0z = bz - az;
        double e1x = cx - bx;
        double e1y = cy - by;
        double e1z = cz - bz;
        double e2x = ax - cx;
        double e2y = ay - cy;
        double e2z = az - cz;
        double nx = e0y * e1z - e0z * e1y;
        double ny = e0z * e1x - e0x * e1z;
        double nz = e0x * e1y - e0y * e1x;
        if (separatedTriangleAxis(nx, ny, nz, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)) {
            return false;
        }
        return !separatedEdgeAxes(e0x, e0y, e0z, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
                && !separatedEdgeAxes(e1x, e1y, e1z, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
                && !separatedEdgeAxes(e2x, e2y, e2z, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz);
    }

    /**
     * Crosses an edge with the world axes: e × X = (0, ez, −ey), e × Y = (−ez, 0, ex) and e × Z =
     * (ey, −ex, 0).
     */
    private static boolean separatedEdgeAxes(
            double ex,
            double ey,
            double ez,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz,
            double hx,
            double hy,
            double hz
    ) {
        return separatedTriangleAxis(0.0, ez, -ey, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
                || separatedTriangleAxis(-ez, 0.0, ex, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz)
                || separatedTriangleAxis(ey, -ex, 0.0, ax, ay, az, bx, by, bz, cx, cy, cz, hx, hy, hz);
    }

    /**
     * Projects the triangle and the origin-centred box onto one axis. They are separated when the
     * triangle lies wholly at or beyond either end of the box interval, allowing EPSILON per unit
     * of axis length; a degenerate axis never separates.
     */
    private static boolean separatedTriangleAxis(
            double axisX,
            double axisY,
            double axisZ,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz,
            double hx,
            double hy,
            double hz
    ) {
        double lengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
        if (lengthSquared <= AXIS_EPSILON_SQUARED) {
            return false;
        }
        double pa = ax * axisX + ay * axisY + az * axisZ;
        double pb = bx * axisX + by * axisY + bz * axisZ;
        double pc = cx * axisX + cy * axisY + cz * axisZ;
        // Box radius on the axis is each half size times the absolute axis component. With half
        // sizes (1, 2, 3) and axis (0, 1, −1) it is 2 + 3 = 5.
        double radius = hx * Math.abs(axisX) + hy * Math.abs(axisY) + hz * Math.abs(axisZ);
        double margin = EPSILON * Math.sqrt(lengthSquared);
        return Math.max(pa, Math.max(pb, pc)) <= -radius + margin
                || Math.min(pa, Math.min(pb, pc)) >= radius - margin;
    }

    private static boolean containsWorldPoint(
            DrillBodyGeometry.PreparedPose pose,
            Axes axes,
            double x,
            double y,
            double z
    ) {
        double dx = x - pose.x;
        double dz = z - pose.z;
        return containsLocal(
                dx * axes.forwardX + dz * axes.forwardZ,
                y - pose.y,
                dx * axes.lateralX + dz * axes.lateralZ);
    }

    /**
     * Point-in-convex-piece test: after a padded bounds check, the point must be no more than
     * EPSILON outside each outward face plane.
     */
    private static boolean containsComponent(int component, double u, double y, double w) {
        if (u < DATA.componentMinU[component] - EPSILON
                || u > DATA.componentMaxU[component] + EPSILON
                || y < DATA.componentMinY[component] - EPSILON
                || y > DATA.componentMaxY[component] + EPSILON
                || w < DATA.componentMinW[component] - EPSILON
                || w > DATA.componentMaxW[component] + EPSILON) {
            return false;
        }
        int start = DATA.componentTriangleStart[component];
        int end = start + DATA.componentTriangleCount[component];
        for (int triangle = start; triangle < end; triangle++) {
            int base = triangle * 4;
            // Signed distance n·p − d to the face plane; a positive value means outside, because
            // freeze orients every normal away from the component's interior point.
            if (DATA.trianglePlanes[base] * u
                    + DATA.trianglePlanes[base + 1] * y
                    + DATA.trianglePlanes[base + 2] * w
                    - DATA.trianglePlanes[base + 3] > EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Separating-axis test between a component's convex profile and a rectangle: the rectangle's
     * own axes first, through bounding boxes, then each profile edge's normal. Profiles with fewer
     * than three points never intersect.
     */
    private static boolean profileIntersectsRectangle(
            int component,
            double minW,
            double minY,
            double maxW,
            double maxY
    ) {
        int start = DATA.componentProfileStart[component];
        int count = DATA.componentProfileCount[component];
        if (count < 3) {
            return false;
        }
        double polygonMinW = Double.POSITIVE_INFINITY;
        double polygonMinY = Double.POSITIVE_INFINITY;
        double polygonMaxW = Double.NEGATIVE_INFINITY;
        double polygonMaxY = Double.NEGATIVE_INFINITY;
        for (int i = start; i < start + count; i++) {
            polygonMinW = Math.min(polygonMinW, DATA.profileW[i]);
            polygonMinY = Math.min(polygonMinY, DATA.profileY[i]);
            polygonMaxW = Math.max(polygonMaxW, DATA.profileW[i]);
            polygonMaxY = Math.max(polygonMaxY, DATA.profileY[i]);
        }
        if (polygonMaxW <= minW + EPSILON
                || polygonMinW >= maxW - EPSILON
                || polygonMaxY <= minY + EPSILON
                || polygonMinY >= maxY - EPSILON) {
            return false;
        }
        double centerW = (minW + maxW) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double halfW = (maxW - minW) * 0.5;
        double halfY = (maxY - minY) * 0.5;
        for (int offset = 0; offset < count; offset++) {
            int a = start + offset;
            int b = start + ((offset + 1) % count);
            double edgeW = DATA.profileW[b] - DATA.profileW[a];
            double edgeY = DATA.profileY[b] - DATA.profileY[a];
            // Edge normal (edgeY, −edgeW); its sign does not matter because both intervals are
            // compared on the same axis.
            double axisW = edgeY;
            double axisY = -edgeW;
            double lengthSquared = axisW * axisW + axisY * axisY;
            if (lengthSquared <= AXIS_EPSILON_SQUARED) {
                continue;
            }
            double polygonMin = Double.POSITIVE_INFINITY;
            double polygonMax = Double.NEGATIVE_INFINITY;
            for (int i = start; i < start + count; i++) {
                double projection = DATA.profileW[i] * axisW + DATA.profileY[i] * axisY;
                polygonMin = Math.min(polygonMin, projection);
                polygonMax = Math.max(polygonMax, projection);
            }
            double rectangleCenter = centerW * axisW + centerY * axisY;
            double rectangleRadius = halfW * Math.abs(axisW) + halfY * Math.abs(axisY);
            double margin = EPSILON * Math.sqrt(lengthSquared);
            if (polygonMax <= rectangleCenter - rectangleRadius + margin
                    || polygonMin >= rectangleCenter + rectangleRadius - margin) {
                return false;
            }
        }
        return true;
    }

    /**
     * Because the rectangle and the profile are both convex, four inside corners imply the whole
     * rectangle is inside.
     */
    private static boolean profileContainsRectangle(
            int component,
            double minW,
            double minY,
            double maxW,
            double maxY
    ) {
        return profileContainsPoint(component, minW, minY)
                && profileContainsPoint(component, minW, maxY)
                && profileContainsPoint(component, maxW, minY)
                && profileContainsPoint(component, maxW, maxY);
    }

    /**
     * Strictly inside: the cross product with every counterclockwise edge must exceed EPSILON, so
     * points on the boundary fail.
     */
    private static boolean profileContainsPoint(int component, double w, double y) {
        int start = DATA.componentProfileStart[component];
        int count = DATA.componentProfileCount[component];
        if (count < 3) {
            return false;
        }
        for (int offset = 0; offset < count; offset++) {
            int a = start + offset;
            int b = start + ((offset + 1) % count);
            double edgeW = DATA.profileW[b] - DATA.profileW[a];
            double edgeY = DATA.profileY[b] - DATA.profileY[a];
            if (edgeW * (y - DATA.profileY[a]) - edgeY * (w - DATA.profileW[a]) <= EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Separating-axis penetration depth of a world box into one component. It takes the smallest
     * normalized overlap over the component's face normals, the box's three world axes in local
     * form, and each component edge crossed with each box axis. Returns 0 as soon as any axis
     * overlaps by EPSILON or less.
     */
    private static double componentBoxPenetration(
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ
    ) {
        double minimum = Double.POSITIVE_INFINITY;
        int triangleStart = DATA.componentTriangleStart[component];
        int triangleEnd = triangleStart + DATA.componentTriangleCount[component];
        for (int triangle = triangleStart; triangle < triangleEnd; triangle++) {
            int plane = triangle * 4;
            double overlap = componentBoxAxisOverlap(
                    component,
                    poseAxes,
                    centerU,
                    centerY,
                    centerW,
                    halfX,
                    halfY,
                    halfZ,
                    DATA.trianglePlanes[plane],
                    DATA.trianglePlanes[plane + 1],
                    DATA.trianglePlanes[plane + 2]);
            if (overlap <= EPSILON) {
                return 0.0;
            }
            minimum = Math.min(minimum, overlap);
        }

        minimum = minimumAxisOrSeparated(minimum, component, poseAxes, centerU, centerY, centerW,
                halfX, halfY, halfZ, poseAxes.forwardX, 0.0, poseAxes.lateralX);
        if (minimum <= EPSILON) return 0.0;
        minimum = minimumAxisOrSeparated(minimum, component, poseAxes, centerU, centerY, centerW,
                halfX, halfY, halfZ, 0.0, 1.0, 0.0);
        if (minimum <= EPSILON) return 0.0;
        minimum = minimumAxisOrSeparated(minimum, component, poseAxes, centerU, centerY, centerW,
                halfX, halfY, halfZ, poseAxes.forwardZ, 0.0, poseAxes.lateralZ);
        if (minimum <= EPSILON) return 0.0;

        int edgeStart = DATA.componentEdgeStart[component];
        int edgeEnd = edgeStart + DATA.componentEdgeCount[component];
        for (int edge = edgeStart; edge < edgeEnd; edge++) {
            int a = DATA.edgeVertices[edge * 2] * 3;
            int b = DATA.edgeVertices[edge * 2 + 1] * 3;
            double eu = DATA.vertices[b] - DATA.vertices[a];
            double ey = DATA.vertices[b + 1] - DATA.vertices[a + 1];
            double ew = DATA.vertices[b + 2] - DATA.vertices[a + 2];
            minimum = minimumCrossAxis(minimum, component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                    eu, ey, ew, poseAxes.forwardX, 0.0, poseAxes.lateralX);
            if (minimum <= EPSILON) return 0.0;
            minimum = minimumCrossAxis(minimum, component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                    eu, ey, ew, 0.0, 1.0, 0.0);
            if (minimum <= EPSILON) return 0.0;
            minimum = minimumCrossAxis(minimum, component, poseAxes, centerU, centerY, centerW, halfX, halfY, halfZ,
                    eu, ey, ew, poseAxes.forwardZ, 0.0, poseAxes.lateralZ);
            if (minimum <= EPSILON) return 0.0;
        }
        return minimum;
    }

    /**
     * Crosses a component edge with a box axis and tests the result; a parallel pair leaves the
     * current minimum unchanged.
     */
    private static double minimumCrossAxis(
            double current,
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ,
            double au,
            double ay,
            double aw,
            double bu,
            double by,
            double bw
    ) {
        double axisU = ay * bw - aw * by;
        double axisY = aw * bu - au * bw;
        double axisW = au * by - ay * bu;
        if (axisU * axisU + axisY * axisY + axisW * axisW <= AXIS_EPSILON_SQUARED) return current;
        return minimumAxisOrSeparated(current, component, poseAxes, centerU, centerY, centerW,
                halfX, halfY, halfZ, axisU, axisY, axisW);
    }

    /**
     * Folds one axis into the running minimum, or returns 0 to signal separation, which the caller
     * checks after each call.
     */
    private static double minimumAxisOrSeparated(
            double current,
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ,
            double axisU,
            double axisY,
            double axisW
    ) {
        double overlap = componentBoxAxisOverlap(component, poseAxes, centerU, centerY, centerW,
                halfX, halfY, halfZ, axisU, axisY, axisW);
        return overlap <= EPSILON ? 0.0 : Math.min(current, overlap);
    }

    /**
     * Overlap length of the component and box projections on one local axis, divided by the axis
     * length. A negative value means a gap; a degenerate axis returns +∞ so it never becomes the
     * minimum.
     */
    private static double componentBoxAxisOverlap(
            int component,
            Axes poseAxes,
            double centerU,
            double centerY,
            double centerW,
            double halfX,
            double halfY,
            double halfZ,
            double axisU,
            double axisY,
            double axisW
    ) {
        double lengthSquared = axisU * axisU + axisY * axisY + axisW * axisW;
        if (lengthSquared <= AXIS_EPSILON_SQUARED) return Double.POSITIVE_INFINITY;
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        int vertexStart = DATA.componentVertexStart[component];
        int vertexEnd = vertexStart + DATA.componentVertexCount[component];
        for (int vertex = vertexStart; vertex < vertexEnd; vertex++) {
            int base = vertex * 3;
            double projection = DATA.vertices[base] * axisU
                    + DATA.vertices[base + 1] * axisY
                    + DATA.vertices[base + 2] * axisW;
            minimum = Math.min(minimum, projection);
            maximum = Math.max(maximum, projection);
        }
        double boxCenter = centerU * axisU + centerY * axisY + centerW * axisW;
        double localWorldX = axisU * poseAxes.forwardX + axisW * poseAxes.lateralX;
        double localWorldZ = axisU * poseAxes.forwardZ + axisW * poseAxes.lateralZ;
        double boxRadius = halfX * Math.abs(localWorldX)
                + halfY * Math.abs(axisY)
                + halfZ * Math.abs(localWorldZ);
        // Worked case on a unit axis: a component at [0, 2] and a box centre of 1.8 with radius
        // 0.5 give min(2, 2.3) − max(0, 1.3) = 0.7.
        double overlap = Math.min(maximum, boxCenter + boxRadius) - Math.max(minimum, boxCenter - boxRadius);
        return overlap / Math.sqrt(lengthSquared);
    }

    /**
     * Compares the world boxes of two components on two hulls, each built from its local bounds by
     * the rotated-extent construction; overlap must exceed EPSILON on all three axes.
     */
    private static boolean componentBoundsOverlap(
            int firstComponent,
            DrillBodyGeometry.PreparedPose first,
            Axes firstAxes,
            int secondComponent,
            DrillBodyGeometry.PreparedPose second,
            Axes secondAxes
    ) {
        double firstCenterU = (DATA.componentMinU[firstComponent] + DATA.componentMaxU[firstComponent]) * 0.5;
        double firstCenterW = (DATA.componentMinW[firstComponent] + DATA.componentMaxW[firstComponent]) * 0.5;
        double firstHalfU = (DATA.componentMaxU[firstComponent] - DATA.componentMinU[firstComponent]) * 0.5;
        double firstHalfW = (DATA.componentMaxW[firstComponent] - DATA.componentMinW[firstComponent]) * 0.5;
        double firstCenterX = first.x + firstAxes.forwardX * firstCenterU + firstAxes.lateralX * firstCenterW;
        double firstCenterZ = first.z + firstAxes.forwardZ * firstCenterU + firstAxes.lateralZ * firstCenterW;
        double firstExtentX = Math.abs(firstAxes.forwardX) * firstHalfU + Math.abs(firstAxes.lateralX) * firstHalfW;
        double firstExtentZ = Math.abs(firstAxes.forwardZ) * firstHalfU + Math.abs(firstAxes.lateralZ) * firstHalfW;

        double secondCenterU = (DATA.componentMinU[secondComponent] + DATA.componentMaxU[secondComponent]) * 0.5;
        double secondCenterW = (DATA.componentMinW[secondComponent] + DATA.componentMaxW[secondComponent]) * 0.5;
        double secondHalfU = (DATA.componentMaxU[secondComponent] - DATA.componentMinU[secondComponent]) * 0.5;
        double secondHalfW = (DATA.componentMaxW[secondComponent] - DATA.componentMinW[secondComponent]) * 0.5;
        double secondCenterX = second.x + secondAxes.forwardX * secondCenterU + secondAxes.lateralX * secondCenterW;
        double secondCenterZ = second.z + secondAxes.forwardZ * secondCenterU + secondAxes.lateralZ * secondCenterW;
        double secondExtentX = Math.abs(secondAxes.forwardX) * secondHalfU + Math.abs(secondAxes.lateralX) * secondHalfW;
        double secondExtentZ = Math.abs(secondAxes.forwardZ) * secondHalfU + Math.abs(secondAxes.lateralZ) * secondHalfW;

        return firstCenterX + firstExtentX > secondCenterX - secondExtentX + EPSILON
                && firstCenterX - firstExtentX < secondCenterX + secondExtentX - EPSILON
                && first.y + DATA.componentMaxY[firstComponent] > second.y + DATA.componentMinY[secondComponent] + EPSILON
                && first.y + DATA.componentMinY[firstComponent] < second.y + DATA.componentMaxY[secondComponent] - EPSILON
                && firstCenterZ + firstExtentZ > secondCenterZ - secondExtentZ + EPSILON
                && firstCenterZ - firstExtentZ < secondCenterZ + secondExtentZ - EPSILON;
    }

    /**
     * Separating-axis test between two convex components on two hulls: first the face normals of
     * each, rotated into world space, then every edge pair crossed in world space. Returns false
     * at the first separating axis.
     */
    private static boolean componentsIntersect(
            int firstComponent,
            DrillBodyGeometry.PreparedPose first,
            Axes firstAxes,
            int secondComponent,
            DrillBodyGeometry.PreparedPose second,
            Axes secondAxes
    ) {
        int firstTriangleStart = DATA.componentTriangleStart[firstComponent];
        int firstTriangleEnd = firstTriangleStart + DATA.componentTriangleCount[firstComponent];
        for (int triangle = firstTriangleStart; triangle < firstTriangleEnd; triangle++) {
            int plane = triangle * 4;
            double nu = DATA.trianglePlanes[plane];
            double ny = DATA.trianglePlanes[plane + 1];
            double nw = DATA.trianglePlanes[plane + 2];
            // A local face normal goes to world space with u and w rotated by the first hull's
            // axes and y unchanged.
            if (componentsSeparatedOnWorldAxis(
                    firstComponent, first, firstAxes,
                    secondComponent, second, secondAxes,
                    firstAxes.forwardX * nu + firstAxes.lateralX * nw,
                    ny,
                    firstAxes.forwardZ * nu + firstAxes.lateralZ * nw)) {
                return false;
            }
        }
        int secondTriangleStart = DATA.componentTriangleStart[secondComponent];
        int secondTriangleEnd = secondTriangleStart + DATA.componentTriangleCount[secondComponent];
        for (int triangle = secondTriangleStart; triangle < secondTriangleEnd; triangle++) {
            int plane = triangle * 4;
            double nu = DATA.trianglePlanes[plane];
            double ny = DATA.trianglePlanes[plane + 1];
            double nw = DATA.trianglePlanes[plane + 2];
            if (componentsSeparatedOnWorldAxis(
                    firstComponent, first, firstAxes,
                    secondComponent, second, secondAxes,
                    secondAxes.forwardX * nu + secondAxes.lateralX * nw,
                    ny,
                    secondAxes.forwardZ * nu + secondAxes.lateralZ * nw)) {
                return false;
            }
        }

        // Edge pairs can reach 66 × 66 = 4356 axes for two frustums here, and they run only after
        // no face normal separates.
        int firstEdgeStart = DATA.componentEdgeStart[firstComponent];
        int firstEdgeEnd = firstEdgeStart + DATA.componentEdgeCount[firstComponent];
        int secondEdgeStart = DATA.componentEdgeStart[secondComponent];
        int secondEdgeEnd = secondEdgeStart + DATA.componentEdgeCount[secondComponent];
        for (int firstEdge = firstEdgeStart; firstEdge < firstEdgeEnd; firstEdge++) {
            int a0 = DATA.edgeVertices[firstEdge * 2] * 3;
            int a1 = DATA.edgeVertices[firstEdge * 2 + 1] * 3;
            double au = DATA.vertices[a1] - DATA.vertices[a0];
            double ay = DATA.vertices[a1 + 1] - DATA.vertices[a0 + 1];
            double aw = DATA.vertices[a1 + 2] - DATA.vertices[a0 + 2];
            double aWorldX = firstAxes.forwardX * au + firstAxes.lateralX * aw;
            double aWorldZ = firstAxes.forwardZ * au + firstAxes.lateralZ * aw;
            for (int secondEdge = secondEdgeStart; secondEdge < secondEdgeEnd; secondEdge++) {
                int b0 = DATA.edgeVertices[secondEdge * 2] * 3;
                int b1 = DATA.edgeVertices[secondEdge * 2 + 1] * 3;
                double bu = DATA.vertices[b1] - DATA.vertices[b0];
                double by = DATA.vertices[b1 + 1] - DATA.vertices[b0 + 1];
                double bw = DATA.vertices[b1 + 2] - DATA.vertices[b0 + 2];
                double bWorldX = secondAxes.forwardX * bu + secondAxes.lateralX * bw;
                double bWorldZ = secondAxes.forwardZ * bu + secondAxes.lateralZ * bw;
                // World cross product of edge a = (aWorldX, ay, aWorldZ) and edge b = (bWorldX,
                // by, bWorldZ). Parallel edges give a near-zero axis and are skipped.
                double axisX = ay * bWorldZ - aWorldZ * by;
                double axisY = aWorldZ * bWorldX - aWorldX * bWorldZ;
                double axisZ = aWorldX * by - ay * bWorldX;
                if (axisX * axisX + axisY * axisY + axisZ * axisZ <= AXIS_EPSILON_SQUARED) {
                    continue;
                }
                if (componentsSeparatedOnWorldAxis(
                        firstComponent, first, firstAxes,
                        secondComponent, second, secondAxes,
                        axisX, axisY, axisZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Projects every vertex of both components, transformed to world space, onto a world axis.
     * They are separated when one interval ends at, or within EPSILON per unit length of, where
     * the other starts.
     */
    private static boolean componentsSeparatedOnWorldAxis(
            int firstComponent,
            DrillBodyGeometry.PreparedPose first,
            Axes firstAxes,
            int secondComponent,
            DrillBodyGeometry.PreparedPose second,
            Axes secondAxes,
            double axisX,
            double axisY,
            double axisZ
    ) {
        double lengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
        if (lengthSquared <= AXIS_EPSILON_SQUARED) {
            return false;
        }
        double firstMinimum = Double.POSITIVE_INFINITY;
        double firstMaximum = Double.NEGATIVE_INFINITY;
        int firstStart = DATA.componentVertexStart[firstComponent];
        int firstEnd = firstStart + DATA.componentVertexCount[firstComponent];
        for (int vertex = firstStart; vertex < firstEnd; vertex++) {
            int base = vertex * 3;
            double u = DATA.vertices[base];
            double y = DATA.vertices[base + 1];
            double w = DATA.vertices[base + 2];
            double projection = (first.x + firstAxes.forwardX * u + firstAxes.lateralX * w) * axisX
                    + (first.y + y) * axisY
                    + (first.z + firstAxes.forwardZ * u + firstAxes.lateralZ * w) * axisZ;
            firstMinimum = Math.min(firstMinimum, projection);
            firstMaximum = Math.max(firstMaximum, projection);
        }

        double secondMinimum = Double.POSITIVE_INFINITY;
        double secondMaximum = Double.NEGATIVE_INFINITY;
        int secondStart = DATA.componentVertexStart[secondComponent];
        int secondEnd = secondStart + DATA.componentVertexCount[secondComponent];
        for (int vertex = secondStart; vertex < secondEnd; vertex++) {
            int base = vertex * 3;
            double u = DATA.vertices[base];
            double y = DATA.vertices[base + 1];
            double w = DATA.vertices[base + 2];
            double projection = (second.x + secondAxes.forwardX * u + secondAxes.lateralX * w) * axisX
                    + (second.y + y) * axisY
                    + (second.z + secondAxes.forwardZ * u + secondAxes.lateralZ * w) * axisZ;
            secondMinimum = Math.min(secondMinimum, projection);
            secondMaximum = Math.max(secondMaximum, projection);
        }

        double margin = EPSILON * Math.sqrt(lengthSquared);
        return firstMaximum <= secondMinimum + margin
                || secondMaximum <= firstMinimum + margin;
    }

    /**
     * Strict overlap of the stored world bounds of two prepared poses, requiring more than EPSILON
     * on each axis.
     */
    private static boolean strictPreparedBoundsOverlap(
            DrillBodyGeometry.PreparedPose first,
            DrillBodyGeometry.PreparedPose second
    ) {
        return first.maxX > second.minX + EPSILON
                && first.minX < second.maxX - EPSILON
                && first.maxY > second.minY + EPSILON
                && first.minY < second.maxY - EPSILON
                && first.maxZ > second.minZ + EPSILON
                && first.minZ < second.maxZ - EPSILON;
    }

    /**
     * Builds the yaw rotation: forward = (−sin, cos) and lateral = (cos, sin) in (x, z), two
     * perpendicular unit vectors. At yaw 0, forward is +Z and lateral is +X; at yaw 90, forward is
     * −X and lateral is +Z.
     */
    static void prepareAxes(Axes axes, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        axes.forwardX = -sin;
        axes.forwardZ = cos;
        axes.lateralX = cos;
        axes.lateralZ = sin;
    }

    /**
     * Requires finite corners with a positive size on every axis; an empty or flipped box is
     * rejected.
     */
    private static boolean validBox(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        return Double.isFinite(minX)
                && Double.isFinite(minY)
                && Double.isFinite(minZ)
                && Double.isFinite(maxX)
                && Double.isFinite(maxY)
                && Double.isFinite(maxZ)
                && minX < maxX
                && minY < maxY
                && minZ < maxZ;
    }

    private static boolean finite(double first, double second) {
        return Double.isFinite(first) && Double.isFinite(second);
    }

    private static boolean finite(double first, double second, double third) {
        return Double.isFinite(first) && Double.isFinite(second) && Double.isFinite(third);
    }

    private static boolean finite(double first, double second, double third, double fourth) {
        return Double.isFinite(first) && Double.isFinite(second)
                && Double.isFinite(third) && Double.isFinite(fourth);
    }

    /**
     * Defines the hull: four straight extrusions, each using the same eight (w, y) points at both
     * ends, then two twelve-sided round frustums. Component indices follow call order, 0 to 5.
     */
    private static HullData buildHull() {
        HullBuilder builder = new HullBuilder();

        // Body sections as straight extrusions of convex cross-sections (w, y) along u.
        builder.addExtrusion(-6.35, 5.55,
                new double[] {-2.08, 2.08, 2.22, 2.22, 1.95, -1.95, -2.22, -2.22},
                new double[] {0.06, 0.06, 0.25, 1.08, 1.48, 1.48, 1.08, 0.25});

        builder.addExtrusion(-0.9, 5.65,
                new double[] {-1.85, 1.85, 2.0, 1.85, 1.25, -1.25, -1.85, -2.0},
                new double[] {1.0, 1.0, 1.28, 2.58, 2.88, 2.88, 2.58, 1.28});

        builder.addExtrusion(-5.95, -0.55,
                new double[] {-1.72, 1.72, 1.95, 1.72, 1.28, -1.28, -1.72, -1.95},
                new double[] {1.10, 1.10, 1.45, 3.55, 4.06, 4.06, 3.55, 1.45});

        builder.addExtrusion(-5.75, -3.30,
                new double[] {1.40, 1.605, 2.10, 2.595, 2.80, 2.595, 2.10, 1.605},
                new double[] {2.25, 1.614, 1.35, 1.614, 2.25, 2.886, 3.15, 2.886});

        // The cutter shield and cone must be the last two components.
        int cutterShieldComponent = builder.addRoundFrustum(
                4.65, 5.15, 2.18, 2.10, 2.10, 12);
        // Arguments are u start, u end, centre height, start radius, end radius and side count; in
        // this call the end radius is much smaller than the start radius.
        int cutterConeComponent = builder.addRoundFrustum(
                5.05, 7.70, 2.18, 2.03, 0.06, 12);
        // freeze throws unless the two cutter indices are the last two, in order, and because this
        // runs during class initialization, a wrong layout makes the class fail to initialize.
        return builder.freeze(cutterShieldComponent, cutterConeComponent);
    }

    /**
     * Reusable state for the living-box sweep and depenetration methods: the current time window,
     * the chosen push, the axis budget counter and an invalid flag. The methods here never call
     * reset, so a caller reusing the scratch resets it between queries to restore the budget.
     */
    static final class LivingSweepScratch {
        /**
         * Per-direction window slots for depenetrateLivingAabb, one per component; the six slots
         * match the six components built here.
         */
        final double[] intervalStart = new double[6];
        final double[] intervalEnd = new double[6];
        double enter;
        double exit;
        double depenetrationX;
        double depenetrationY;
        double depenetrationZ;
        int axisTests;
        boolean invalid;

        void reset() {
            enter = Double.NEGATIVE_INFINITY;
            exit = Double.POSITIVE_INFINITY;
            depenetrationX = 0.0;
            depenetrationY = 0.0;
            depenetrationZ = 0.0;
            axisTests = 0;
            invalid = false;
        }
    }

    /**
     * Reusable buffers and results for intersectSurfaceTriangleInto: two polygon buffers for
     * clipping, the mask of components hit, the cutter mask and the local cutter point.
     */
    static final class SurfaceTriangleScratch {
        /**
         * Clipping a convex polygon by one plane adds at most one vertex, so 3 plus the largest
         * face count here (44) gives at most 47, under 64.
         */
        private static final int MAX_POLYGON_VERTICES = 64;

        final double[] first = new double[MAX_POLYGON_VERTICES * 3];
        final double[] second = new double[MAX_POLYGON_VERTICES * 3];
        int componentMask;
        /**
         * Bits of the two cutter components, rebuilt from DATA on every reset; for the six
         * components here that is bits 4 and 5.
         */
        int cutterMask;
        double cutterHitU;
        double cutterHitY;
        double cutterHitW;
        boolean invalid;

        void reset() {
            componentMask = 0;
            cutterMask = (1 << DATA.cutterShieldComponent) | (1 << DATA.cutterConeComponent);
            cutterHitW = 0.0;
            cutterHitY = 0.0;
            cutterHitU = 0.0;
            invalid = false;
        }
    }

    /**
     * Reusable state for sweepSurfaceTriangleInto: a nested clip scratch and prepared pose for the
     * exact tests, the unique-axis list, the axis budget, the current window and the sweep result.
     */
    static final class SurfaceTriangleSweepScratch {
        /**
         * Distinct axes per component are at most faces plus one triangle normal plus three per
         * edge, which is 44 + 1 + 198 = 243 here.
         */
        private static final int MAX_UNIQUE_AXES = 512;

        final SurfaceTriangleScratch surface = new SurfaceTriangleScratch();
        /**
         * Overwritten at each tested time, so its contents are meaningful only right after a
         * prepareInto call.
         */
        final DrillBodyGeometry.PreparedPose pose = DrillBodyGeometry.newReusablePreparedPose();
        final double[] uniqueAxes = new double[MAX_UNIQUE_AXES * 3];
        int uniqueAxisCount;
        int componentMask;
        int axisTests;
        /**
         * Budget set by reset. Each new unique axis costs one unit and each exact clip test costs
         * SURFACE_STATIC_CLIP_BUDGET units.
         */
        int maxAxisTests;
        double enter;
        double exit;
        double cutterHitX;
        double cutterHitY;
        double cutterHitZ;
        /**
         * NaN until a hit is recorded, so a miss can be told apart from a hit at time 0.
         */
        double hitTime;
        boolean cutterHit;
        boolean invalid;

        void reset(int maxAxisTests) {
            uniqueAxisCount = 0;
            componentMask = 0;
            axisTests = 0;
            this.maxAxisTests = maxAxisTests;
            enter = 0.0;
            exit = 1.0;
            cutterHitZ = 0.0;
            cutterHitY = 0.0;
            cutterHitX = 0.0;
            hitTime = Double.NaN;
            cutterHit = false;
            // A non-positive budget invalidates the scratch up front.
            invalid = maxAxisTests <= 0;
        }
    }

    /**
     * Local hull vertex: u along forward, y up, w lateral.
     */
    private record Vertex(double u, double y, double w) {
    }

    /**
     * A triangle given by vertex indices plus its component; its winding is corrected later in
     * freeze.
     */
    private record TriangleSeed(int a, int b, int c, int component) {
    }

    /**
     * Per-component index ranges plus the vertex average, which freeze uses as the interior point
     * when orienting faces.
     */
    private record ComponentSeed(int vertexStart, int vertexCount, int triangleStart, int triangleCount,
                                 double interiorU, double interiorY, double interiorW) {
    }

    /**
     * A point in the (w, y) plane, used for a component's outline projected along u.
     */
    private record ProfilePoint(double w, double y) {
    }

    /**
     * Flattened BVH: node arrays indexed by node id, with leaves pointing at ranges of
     * triangleOrder.
     */
    private record BvhData(
            int[] triangleOrder,
            double[] nodeMinU,
            double[] nodeMinY,
            double[] nodeMinW,
            double[] nodeMaxU,
            double[] nodeMaxY,
            double[] nodeMaxW,
            int[] nodeLeft,
            int[] nodeRight,
            int[] nodeTriangleStart,
            int[] nodeTriangleCount,
            int nodeCount,
            int maxDepth) {
    }

    /**
     * Builds a median-split bounding volume hierarchy over triangle bounds. Each node takes the
     * bounds of its range, and ranges above LEAF_TRIANGLES are sorted by centroid along the axis
     * of widest centroid spread and then halved.
     */
    private static final class BvhBuilder {
        private final double[] triMinU;
        private final double[] triMinY;
        private final double[] triMinW;
        private final double[] triMaxU;
        private final double[] triMaxY;
        private final double[] triMaxW;
        private final double[] centerU;
        private final double[] centerY;
        private final double[] centerW;
        private final int[] order;
        private final double[] nodeMinU;
        private final double[] nodeMinY;
        private final double[] nodeMinW;
        private final double[] nodeMaxU;
        private final double[] nodeMaxY;
        private final double[] nodeMaxW;
        private final int[] nodeLeft;
        private final int[] nodeRight;
        private final int[] nodeStart;
        private final int[] nodeCount;
        private int nodes;
        private int maximumDepth;

        BvhBuilder(double[] triMinU, double[] triMinY, double[] triMinW,
                   double[] triMaxU, double[] triMaxY, double[] triMaxW,
                   double[] centerU, double[] centerY, double[] centerW) {
            this.triMinU = triMinU;
            this.triMinY = triMinY;
            this.triMinW = triMinW;
            this.triMaxU = triMaxU;
            this.triMaxY = triMaxY;
            this.triMaxW = triMaxW;
            this.centerU = centerU;
            this.centerY = centerY;
            this.centerW = centerW;
            int triangles = triMinU.length;
            order = new int[triangles];
            for (int i = 0; i < triangles; i++) {
                order[i] = i;
            }
            // A binary tree whose leaves each hold at least one triangle has at most 2n − 1 nodes,
            // so 2n slots suffice; the 200 triangles here use 127 nodes.
            int capacity = triangles * 2;
            nodeMinU = new double[capacity];
            nodeMinY = new double[capacity];
            nodeMinW = new double[capacity];
            nodeMaxU = new double[capacity];
            nodeMaxY = new double[capacity];
            nodeMaxW = new double[capacity];
            nodeLeft = new int[capacity];
            nodeRight = new int[capacity];
            nodeStart = new int[capacity];
            nodeCount = new int[capacity];
            // Leaves keep −1 children; only internal nodes receive real child indices.
            Arrays.fill(nodeLeft, -1);
            Arrays.fill(nodeRight, -1);
        }

        BvhData build() {
            // Nodes are numbered in pre-order, so the first call must get id 0, which every query
            // uses as the root.
            int root = buildNode(0, order.length, 1);
            if (root != 0) {
                throw new IllegalStateException("drill BVH root changed");
            }
            // Node arrays are trimmed to the nodes actually used; the order array is passed as is.
            return new BvhData(order,
                    Arrays.copyOf(nodeMinU, nodes), Arrays.copyOf(nodeMinY, nodes), Arrays.copyOf(nodeMinW, nodes),
                    Arrays.copyOf(nodeMaxU, nodes), Arrays.copyOf(nodeMaxY, nodes), Arrays.copyOf(nodeMaxW, nodes),
                    Arrays.copyOf(nodeLeft, nodes), Arrays.copyOf(nodeRight, nodes),
                    Arrays.copyOf(nodeStart, nodes), Arrays.copyOf(nodeCount, nodes), nodes, maximumDepth);
        }

        private int buildNode(int start, int end, int depth) {
            int node = nodes++;
            maximumDepth = Math.max(maximumDepth, depth);
            double minU = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minW = Double.POSITIVE_INFINITY;
            double maxU = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxW = Double.NEGATIVE_INFINITY;
            // Centroid bounds choose the split axis, while the triangle bounds above give the
            // node's box.
            double centerMinU = Double.POSITIVE_INFINITY;
            double centerMinY = Double.POSITIVE_INFINITY;
            double centerMinW = Double.POSITIVE_INFINITY;
            double centerMaxU = Double.NEGATIVE_INFINITY;
            double centerMaxY = Double.NEGATIVE_INFINITY;
            double centerMaxW = Double.NEGATIVE_INFINITY;
            for (int i = start; i < end; i++) {
                int triangle = order[i];
                minU = Math.min(minU, triMinU[triangle]);
                minY = Math.min(minY, triMinY[triangle]);
                minW = Math.min(minW, triMinW[triangle]);
                maxU = Math.max(maxU, triMaxU[triangle]);
                maxY = Math.max(maxY, triMaxY[triangle]);
                maxW = Math.max(maxW, triMaxW[triangle]);
                centerMinU = Math.min(centerMinU, centerU[triangle]);
                centerMinY = Math.min(centerMinY, centerY[triangle]);
                centerMinW = Math.min(centerMinW, centerW[triangle]);
                centerMaxU = Math.max(centerMaxU, centerU[triangle]);
                centerMaxY = Math.max(centerMaxY, centerY[triangle]);
                centerMaxW = Math.max(centerMaxW, centerW[triangle]);
            }
            nodeMinU[node] = minU;
            nodeMinY[node] = minY;
            nodeMinW[node] = minW;
            nodeMaxU[node] = maxU;
            nodeMaxY[node] = maxY;
            nodeMaxW[node] = maxW;

            // Small ranges stop splitting, and their slice of order becomes the leaf's triangle
            // list.
            int count = end - start;
            if (count <= LEAF_TRIANGLES) {
                nodeStart[node] = start;
                nodeCount[node] = count;
                return node;
            }

            double extentU = centerMaxU - centerMinU;
            double extentY = centerMaxY - centerMinY;
            double extentW = centerMaxW - centerMinW;
            // The widest centroid spread wins, with ties going to u and then to y.
            int axis = extentU >= extentY && extentU >= extentW ? 0
                    : extentY >= extentW ? 1 : 2;
            // Only this range is sorted, so sibling subtrees own disjoint slices of order.
            sortRange(start, end, axis);
            // The split is by count, not position: 25 triangles split into 12 and 13, keeping the
            // tree balanced whatever the layout. The unsigned shift keeps the midpoint correct
            // even if the sum overflows.
            int middle = (start + end) >>> 1;
            nodeLeft[node] = buildNode(start, middle, depth + 1);
            nodeRight[node] = buildNode(middle, end, depth + 1);
            return node;
        }

        /**
         * Insertion sort on centroid, with the triangle index breaking ties, so the order and
         * therefore the tree come out the same on every build.
         */
        private void sortRange(int start, int end, int axis) {
            for (int i = start + 1; i < end; i++) {
                int value = order[i];
                double key = centre(value, axis);
                int j = i - 1;
                while (j >= start) {
                    int other = order[j];
                    double otherKey = centre(other, axis);
                    if (otherKey < key || otherKey == key && other < value) {
                        break;
                    }
                    order[j + 1] = other;
                    j--;
                }
                order[j + 1] = value;
            }
        }

        private double centre(int triangle, int axis) {
            return axis == 0 ? centerU[triangle] : axis == 1 ? centerY[triangle] : centerW[triangle];
        }
    }

    /**
     * Collects vertices, triangles and component ranges in build order; freeze then turns them
     * into flat arrays, oriented face planes, edges, profiles and the BVH.
     */
    private static final class HullBuilder {
        private final List<Vertex> vertices = new ArrayList<>();
        private final List<TriangleSeed> triangles = new ArrayList<>();
        private final List<ComponentSeed> components = new ArrayList<>();

        /**
         * An extrusion is a frustum with the same cross-section at both ends.
         */
        void addExtrusion(double u0, double u1, double[] w, double[] y) {
            addFrustum(u0, u1, w, y, w, y);
        }

        /**
         * Approximates a circular cross-section by a regular polygon in the (w, y) plane, centred
         * at w = 0 and height centerY, with possibly different radii at the two ends. Returns the
         * new component index.
         */
        int addRoundFrustum(double u0, double u1, double centerY,
                            double radius0, double radius1, int sides) {
            double[] w0 = new double[sides];
            double[] y0 = new double[sides];
            double[] w1 = new double[sides];
            double[] y1 = new double[sides];
            for (int i = 0; i < sides; i++) {
                // Starts at −90°, the bottom point (w = 0, y = centerY − radius), and steps
                // counterclockwise by 360/sides degrees. With 12 sides and radius 2.10, vertex 3
                // lands at w = 2.10, y = centerY.
                double angle = -Math.PI / 2.0 + Math.PI * 2.0 * i / sides;
                double cosine = Math.cos(angle);
                double sine = Math.sin(angle);
                w0[i] = cosine * radius0;
                y0[i] = centerY + sine * radius0;
                w1[i] = cosine * radius1;
                y1[i] = centerY + sine * radius1;
            }
            return addFrustum(u0, u1, w0, y0, w1, y1);
        }

        /**
         * Adds one convex piece: a ring of vertices at u0, a ring at u1, fan-triangulated caps and
         * two triangles per side quad. Returns the new component index.
         */
        int addFrustum(double u0, double u1, double[] w0, double[] y0, double[] w1, double[] y1) {
            int sides = w0.length;
            // Needs at least three sides, arrays of equal length and u0 < u1; anything else
            // throws.
            if (sides < 3 || y0.length != sides || w1.length != sides
                    || y1.length != sides || !(u0 < u1)) {
                throw new IllegalArgumentException("invalid hull frustum");
            }
            int component = components.size();
            int vertexStart = vertices.size();
            // The vertex average becomes the interior point; as a convex combination of the
            // vertices, it lies inside a convex piece.
            double sumU = 0.0;
            double sumY = 0.0;
            double sumW = 0.0;
            for (int i = 0; i < sides; i++) {
                vertices.add(new Vertex(u0, y0[i], w0[i]));
                sumU += u0;
                sumY += y0[i];
                sumW += w0[i];
            }
            for (int i = 0; i < sides; i++) {
                vertices.add(new Vertex(u1, y1[i], w1[i]));
                sumU += u1;
                sumY += y1[i];
                sumW += w1[i];
            }
            int triangleStart = triangles.size();
            // Caps are fans from each ring's first vertex, sides − 2 triangles each, so 6 for
            // eight sides.
            for (int i = 1; i < sides - 1; i++) {
                triangles.add(new TriangleSeed(vertexStart, vertexStart + i, vertexStart + i + 1, component));
                triangles.add(new TriangleSeed(vertexStart + sides, vertexStart + sides + i + 1,
                        vertexStart + sides + i, component));
            }
            // Each side quad a-b-c-d between ring positions i and next is split along a–c.
            for (int i = 0; i < sides; i++) {
                int next = (i + 1) % sides;
                int a = vertexStart + i;
                int b = vertexStart + next;
                int c = vertexStart + sides + next;
                int d = vertexStart + sides + i;
                triangles.add(new TriangleSeed(a, b, c, component));
                triangles.add(new TriangleSeed(a, c, d, component));
            }
            int vertexCount = sides * 2;
            components.add(new ComponentSeed(vertexStart, vertexCount, triangleStart,
                    triangles.size() - triangleStart, sumU / vertexCount,
                    sumY / vertexCount, sumW / vertexCount));
            return component;
        }

        /**
         * Flattens the builder into HullData. It checks the cutter layout, orients every face
         * outward, and computes planes, per-triangle bounds and centroids, per-component bounds,
         * unique edges and projected profiles. It then builds the BVH and the overall bounds.
         */
        HullData freeze(int cutterShieldComponent, int cutterConeComponent) {
            int vertexCount = vertices.size();
            int triangleCount = triangles.size();
            int componentCount = components.size();
            if (cutterShieldComponent < 0
                    || cutterConeComponent != cutterShieldComponent + 1
                    || cutterConeComponent != componentCount - 1) {
                throw new IllegalStateException("invalid frozen drill cutter components");
            }

            double[] vertexData = new double[vertexCount * 3];
            for (int index = 0; index < vertexCount; index++) {
                Vertex vertex = vertices.get(index);
                vertexData[index * 3] = vertex.u;
                vertexData[index * 3 + 1] = vertex.y;
                vertexData[index * 3 + 2] = vertex.w;
            }

            int[] triangleVertices = new int[triangleCount * 3];
            int[] triangleComponent = new int[triangleCount];
            double[] trianglePlanes = new double[triangleCount * 4];
            double[] triangleMinU = new double[triangleCount];
            double[] triangleMinY = new double[triangleCount];
            double[] triangleMinW = new double[triangleCount];
            double[] triangleMaxU = new double[triangleCount];
            double[] triangleMaxY = new double[triangleCount];
            double[] triangleMaxW = new double[triangleCount];
            double[] triangleCenterU = new double[triangleCount];
            double[] triangleCenterY = new double[triangleCount];
            double[] triangleCenterW = new double[triangleCount];
            for (int index = 0; index < triangleCount; index++) {
                TriangleSeed seed = triangles.get(index);
                int a = seed.a;
                int b = seed.b;
                int c = seed.c;
                ComponentSeed component = components.get(seed.component);
                int av = a * 3;
                int bv = b * 3;
                int cv = c * 3;
                double abU = vertexData[bv] - vertexData[av];
                double abY = vertexData[bv + 1] - vertexData[av + 1];
                double abW = vertexData[bv + 2] - vertexData[av + 2];
                double acU = vertexData[cv] - vertexData[av];
                double acY = vertexData[cv + 1] - vertexData[av + 1];
                double acW = vertexData[cv + 2] - vertexData[av + 2];
                double normalU = abY * acW - abW * acY;
                double normalY = abW * acU - abU * acW;
                double normalW = abU * acY - abY * acU;
                // A positive value means the normal points toward the interior point. Swapping b
                // and c reverses the winding so every stored normal points outward, which
                // containsComponent and clipping rely on.
                double towardInterior = normalU * (component.interiorU - vertexData[av])
                        + normalY * (component.interiorY - vertexData[av + 1])
                        + normalW * (component.interiorW - vertexData[av + 2]);
                if (towardInterior > 0.0) {
                    int swap = b;
                    b = c;
                    c = swap;
                    bv = b * 3;
                    cv = c * 3;
                    normalU = -normalU;
                    normalY = -normalY;
                    normalW = -normalW;
                }
                // A zero-length normal gives no plane, so a degenerate face stops the build.
                double length = Math.sqrt(normalU * normalU + normalY * normalY + normalW * normalW);
                if (!(length > 0.0)) {
                    throw new IllegalStateException("degenerate drill hull face");
                }
                normalU /= length;
                normalY /= length;
                normalW /= length;
                triangleVertices[index * 3] = a;
                triangleVertices[index * 3 + 1] = b;
                triangleVertices[index * 3 + 2] = c;
                triangleComponent[index] = seed.component;
                trianglePlanes[index * 4] = normalU;
                trianglePlanes[index * 4 + 1] = normalY;
                trianglePlanes[index * 4 + 2] = normalW;
                // Plane offset d = n·a; points inside satisfy n·p ≤ d.
                trianglePlanes[index * 4 + 3] = normalU * vertexData[av]
                        + normalY * vertexData[av + 1]
                        + normalW * vertexData[av + 2];
                triangleMinU[index] = Math.min(vertexData[av], Math.min(vertexData[bv], vertexData[cv]));
                triangleMinY[index] = Math.min(vertexData[av + 1], Math.min(vertexData[bv + 1], vertexData[cv + 1]));
                triangleMinW[index] = Math.min(vertexData[av + 2], Math.min(vertexData[bv + 2], vertexData[cv + 2]));
                triangleMaxU[index] = Math.max(vertexData[av], Math.max(vertexData[bv], vertexData[cv]));
                triangleMaxY[index] = Math.max(vertexData[av + 1], Math.max(vertexData[bv + 1], vertexData[cv + 1]));
                triangleMaxW[index] = Math.max(vertexData[av + 2], Math.max(vertexData[bv + 2], vertexData[cv + 2]));
                triangleCenterU[index] = (vertexData[av] + vertexData[bv] + vertexData[cv]) / 3.0;
                triangleCenterY[index] = (vertexData[av + 1] + vertexData[bv + 1] + vertexData[cv + 1]) / 3.0;
                triangleCenterW[index] = (vertexData[av + 2] + vertexData[bv + 2] + vertexData[cv + 2]) / 3.0;
            }

            int[] componentVertexStart = new int[componentCount];
            int[] componentVertexCount = new int[componentCount];
            int[] componentTriangleStart = new int[componentCount];
            int[] componentTriangleCount = new int[componentCount];
            double[] componentMinU = new double[componentCount];
            double[] componentMinY = new double[componentCount];
            double[] componentMinW = new double[componentCount];
            double[] componentMaxU = new double[componentCount];
            double[] componentMaxY = new double[componentCount];
            double[] componentMaxW = new double[componentCount];
            double[] componentInteriorU = new double[componentCount];
            double[] componentInteriorY = new double[componentCount];
            double[] componentInteriorW = new double[componentCount];
            Arrays.fill(componentMinU, Double.POSITIVE_INFINITY);
            Arrays.fill(componentMinY, Double.POSITIVE_INFINITY);
            Arrays.fill(componentMinW, Double.POSITIVE_INFINITY);
            Arrays.fill(componentMaxU, Double.NEGATIVE_INFINITY);
            Arrays.fill(componentMaxY, Double.NEGATIVE_INFINITY);
            Arrays.fill(componentMaxW, Double.NEGATIVE_INFINITY);

            List<Integer> edgeVerticesList = new ArrayList<>();
            int[] componentEdgeStart = new int[componentCount];
            int[] componentEdgeCount = new int[componentCount];
            List<ProfilePoint> allProfiles = new ArrayList<>();
            int[] componentProfileStart = new int[componentCount];
            int[] componentProfileCount = new int[componentCount];
            for (int componentIndex = 0; componentIndex < componentCount; componentIndex++) {
                ComponentSeed component = components.get(componentIndex);
                componentVertexStart[componentIndex] = component.vertexStart;
                componentVertexCount[componentIndex] = component.vertexCount;
                componentTriangleStart[componentIndex] = component.triangleStart;
                componentTriangleCount[componentIndex] = component.triangleCount;
                componentInteriorU[componentIndex] = component.interiorU;
                componentInteriorY[componentIndex] = component.interiorY;
                componentInteriorW[componentIndex] = component.interiorW;

                List<ProfilePoint> profileInput = new ArrayList<>();
                for (int vertex = component.vertexStart;
                     vertex < component.vertexStart + component.vertexCount; vertex++) {
                    int base = vertex * 3;
                    componentMinU[componentIndex] = Math.min(componentMinU[componentIndex], vertexData[base]);
                    componentMinY[componentIndex] = Math.min(componentMinY[componentIndex], vertexData[base + 1]);
                    componentMinW[componentIndex] = Math.min(componentMinW[componentIndex], vertexData[base + 2]);
                    componentMaxU[componentIndex] = Math.max(componentMaxU[componentIndex], vertexData[base]);
                    componentMaxY[componentIndex] = Math.max(componentMaxY[componentIndex], vertexData[base + 1]);
                    componentMaxW[componentIndex] = Math.max(componentMaxW[componentIndex], vertexData[base + 2]);
                    // Every vertex's (w, y) goes into the profile input; the convex hull of these
                    // points is the piece's outline seen along u.
                    profileInput.add(new ProfilePoint(vertexData[base + 2], vertexData[base + 1]));
                }

                // Edges are deduplicated per component. In a closed triangulated piece each edge
                // is shared by two faces, so 28 faces on 16 vertices give 42 edges.
                Set<Long> uniqueEdges = new HashSet<>();
                componentEdgeStart[componentIndex] = edgeVerticesList.size() / 2;
                for (int triangle = component.triangleStart;
                     triangle < component.triangleStart + component.triangleCount; triangle++) {
                    int base = triangle * 3;
                    addEdge(uniqueEdges, edgeVerticesList, triangleVertices[base], triangleVertices[base + 1]);
                    addEdge(uniqueEdges, edgeVerticesList, triangleVertices[base + 1], triangleVertices[base + 2]);
                    addEdge(uniqueEdges, edgeVerticesList, triangleVertices[base + 2], triangleVertices[base]);
                }
                componentEdgeCount[componentIndex] = edgeVerticesList.size() / 2 - componentEdgeStart[componentIndex];

                // convexHull throws for fewer than three distinct points, so every stored profile
                // has at least three.
                List<ProfilePoint> hull = convexHull(profileInput);
                componentProfileStart[componentIndex] = allProfiles.size();
                componentProfileCount[componentIndex] = hull.size();
                allProfiles.addAll(hull);
            }

            int[] edgeVertices = edgeVerticesList.stream().mapToInt(Integer::intValue).toArray();
            double[] profileW = new double[allProfiles.size()];
            double[] profileY = new double[allProfiles.size()];
            for (int index = 0; index < allProfiles.size(); index++) {
                profileW[index] = allProfiles.get(index).w;
                profileY[index] = allProfiles.get(index).y;
            }

            BvhBuilder bvh = new BvhBuilder(triangleMinU, triangleMinY, triangleMinW,
                    triangleMaxU, triangleMaxY, triangleMaxW,
                    triangleCenterU, triangleCenterY, triangleCenterW);
            BvhData bvhData = bvh.build();
            // The overall bounds are the extremes of the component bounds; orElseThrow has six
            // values to choose from here.
            double minU = Arrays.stream(componentMinU).min().orElseThrow();
            double minY = Arrays.stream(componentMinY).min().orElseThrow();
            double minW = Arrays.stream(componentMinW).min().orElseThrow();
            double maxU = Arrays.stream(componentMaxU).max().orElseThrow();
            double maxY = Arrays.stream(componentMaxY).max().orElseThrow();
            double maxW = Arrays.stream(componentMaxW).max().orElseThrow();
            return new HullData(vertexData, triangleVertices, triangleComponent, trianglePlanes,
                    componentVertexStart, componentVertexCount, componentTriangleStart, componentTriangleCount,
                    componentEdgeStart, componentEdgeCount, edgeVertices, componentProfileStart, componentProfileCount,
                    profileW, profileY,
                    componentMinU, componentMinY, componentMinW, componentMaxU, componentMaxY, componentMaxW,
                    componentInteriorU, componentInteriorY, componentInteriorW,
                    bvhData.triangleOrder,
                    bvhData.nodeMinU, bvhData.nodeMinY, bvhData.nodeMinW,
                    bvhData.nodeMaxU, bvhData.nodeMaxY, bvhData.nodeMaxW,
                    bvhData.nodeLeft, bvhData.nodeRight,
                    bvhData.nodeTriangleStart, bvhData.nodeTriangleCount,
                    vertexCount, triangleCount, componentCount,
                    cutterShieldComponent, cutterConeComponent, bvhData.nodeCount,
                    bvhData.maxDepth, minU, minY, minW, maxU, maxY, maxW);
        }

        /**
         * Stores each undirected edge once, with the smaller index first.
         */
        private static void addEdge(Set<Long> unique, List<Integer> output, int first, int second) {
            int min = Math.min(first, second);
            int max = Math.max(first, second);
            // Packs the pair into one long with the smaller index in the high 32 bits, so (5, 3)
            // and (3, 5) both give 3 << 32 | 5.
            long key = ((long) min << 32) | (max & 0xffffffffL);
            if (unique.add(key)) {
                output.add(min);
                output.add(max);
            }
        }

        /**
         * Monotone-chain convex hull of (w, y) points, returned counterclockwise with collinear
         * points dropped.
         */
        private static List<ProfilePoint> convexHull(List<ProfilePoint> points) {
            List<ProfilePoint> sorted = new ArrayList<>(points);
            sorted.sort(Comparator.comparingDouble(ProfilePoint::w).thenComparingDouble(ProfilePoint::y));
            List<ProfilePoint> unique = new ArrayList<>();
            // Only neighbours in sorted order are compared. That catches exact repeats, such as
            // the two identical rings of an extrusion, because they sort next to each other.
            for (ProfilePoint point : sorted) {
                if (unique.isEmpty()
                        || Math.abs(point.w - unique.get(unique.size() - 1).w) > EPSILON
                        || Math.abs(point.y - unique.get(unique.size() - 1).y) > EPSILON) {
                    unique.add(point);
                }
            }
            if (unique.size() < 3) {
                throw new IllegalStateException("degenerate drill profile");
            }
            // Lower chain keeps only left turns, popping while the last two points and the new one
            // turn right or are collinear within EPSILON.
            List<ProfilePoint> lower = new ArrayList<>();
            for (ProfilePoint point : unique) {
                while (lower.size() >= 2
                        && cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= EPSILON) {
                    lower.remove(lower.size() - 1);
                }
                lower.add(point);
            }
            List<ProfilePoint> upper = new ArrayList<>();
            for (int i = unique.size() - 1; i >= 0; i--) {
                ProfilePoint point = unique.get(i);
                while (upper.size() >= 2
                        && cross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), point) <= EPSILON) {
                    upper.remove(upper.size() - 1);
                }
                upper.add(point);
            }
            // Each chain ends where the other starts, so one copy of each shared endpoint is
            // dropped before joining.
            lower.remove(lower.size() - 1);
            upper.remove(upper.size() - 1);
            lower.addAll(upper);
            // Returns an unmodifiable copy, so the profile cannot be changed through the returned
            // list.
            return List.copyOf(lower);
        }

        /**
         * Twice the signed area of a, b, c in the (w, y) plane; positive for a left turn.
         */
        private static double cross(ProfilePoint a, ProfilePoint b, ProfilePoint c) {
            return (b.w - a.w) * (c.y - a.y) - (b.y - a.y) * (c.w - a.w);
        }
    }

    /**
     * All hull tables: vertices as (u, y, w) triples, triangles as vertex triples with (nu, ny,
     * nw, d) plane quadruples, per-component ranges and bounds, edges as index pairs, profiles as
     * parallel w and y arrays, BVH nodes, and the overall bounds.
     */
    private record HullData(double[] vertices, int[] triangleVertices, int[] triangleComponent,
                            double[] trianglePlanes, int[] componentVertexStart, int[] componentVertexCount,
                            int[] componentTriangleStart, int[] componentTriangleCount,
                            int[] componentEdgeStart, int[] componentEdgeCount,
                            int[] edgeVertices,
                            int[] componentProfileStart, int[] componentProfileCount,
                            double[] profileW, double[] profileY,
                            double[] componentMinU, double[] componentMinY, double[] componentMinW,
                            double[] componentMaxU, double[] componentMaxY, double[] componentMaxW,
                            double[] componentInteriorU, double[] componentInteriorY, double[] componentInteriorW,
                            int[] triangleOrder,
                            double[] nodeMinU, double[] nodeMinY, double[] nodeMinW,
                            double[] nodeMaxU, double[] nodeMaxY, double[] nodeMaxW,
                            int[] nodeLeft, int[] nodeRight,
                            int[] nodeTriangleStart, int[] nodeTriangleCount,
                            int vertexCount, int triangleCount, int componentCount,
                            int cutterShieldComponent, int cutterConeComponent,
                            int nodeCount, int maxDepth,
                            double minU, double minY, double minW, double maxU, double maxY, double maxW) {
    }

    /**
     * Horizontal yaw axes in world (x, z): the forward and lateral unit vectors written by
     * prepareAxes. Vertical is never rotated, so two components per axis suffice.
     */
    static final class Axes {
        double forwardX;
        double forwardZ;
        double lateralX;
        double lateralZ;

        void copyFrom(Axes source) {
            forwardX = source.forwardX;
            forwardZ = source.forwardZ;
            lateralX = source.lateralX;
            lateralZ = source.lateralZ;
        }
    }
}
