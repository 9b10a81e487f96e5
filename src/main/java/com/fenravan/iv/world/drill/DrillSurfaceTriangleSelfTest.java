/*
 * Runs a standalone check of DrillBodyGeometry's triangle-against-drill-body queries; it throws
 * AssertionError at the first failed expectation and prints an OK line only when every check
 * passes. Every static query goes through hit with one shared scratch object, so each result must
 * be read before the next query overwrites it. The static checks cover side, cutter, ceiling,
 * support-only, distant and far-origin triangles, plus a probe inside each component. The sweep
 * checks build a fresh sweep scratch per call and test that an overlap at the start reports time
 * zero and that a triangle touched only mid-motion still blocks.
 */
package com.fenravan.iv.world.drill;

/** Focused regression checks for drill-surface triangle collision behavior using reusable scratch state. */
public final class DrillSurfaceTriangleSelfTest {
    private DrillSurfaceTriangleSelfTest() {}

    public static void main(String[] args) {
        // The reference pose sits at x = 0, z = 0, height 64 and yaw 0; the fixed triangle
        // coordinates below are written against it.
        DrillBodyGeometry.PreparedPose pose = DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, 0.0F));
        DrillBodyGeometry.SurfaceTriangleScratch scratch = DrillBodyGeometry.newReusableSurfaceTriangleScratch();

        // Side wall triangle in the plane x = 2.
        require(hit(scratch, pose, 2.0D, 64.2D, -1.0D, 2.0D, 65.2D, 1.0D, 2.0D, 64.2D, 1.0D), "side triangle missed");
        // Lower slope in front of the body must register as a cutter contact.
        require(hit(scratch, pose, -1.2D, 64.25D, 4.75D, 1.2D, 64.65D, 5.05D, 1.2D, 64.25D, 5.05D)
                && scratch.cutterHit(), "lower slope cutter contact missed");
        // Ceiling triangle in the plane y = 68.
        require(hit(scratch, pose, -2.0D, 68.0D, -4.0D, 2.0D, 68.0D, -4.0D, 0.0D, 68.0D, -2.0D), "ceiling triangle missed");
        // Contact that only touches the support-only bottom geometry must not block.
        require(!hit(scratch, pose, -4.0D, 64.06D, -7.0D, 4.0D, 64.06D, 7.0D, 4.0D, 64.06D, -7.0D), "support-only contact blocked");
        // This triangle lies around (20, 70, 20), far from the pose, and must report no hit.
        require(!hit(scratch, pose, 20.0D, 70.0D, 20.0D, 21.0D, 70.0D, 20.0D, 20.0D, 71.0D, 20.0D), "clear cavity triangle blocked");

        // A cutter overlap already present at the start of a sweep must report hit time zero,
        // not a later cutter entry.
        double[] cutterStartOverlap = new double[]{-1.2D, 64.25D, 4.75D, 1.2D, 64.65D, 5.05D, 1.2D, 64.25D, 5.05D};
        // With identical from and to poses there is no motion, yet the existing cutter overlap
        // must still be reported as a hit at time zero.
        requireStartOverlapTime(new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, 0.0F),
                new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, 0.0F), cutterStartOverlap, "stationary reload shell");
        // Here the pose moves 0.25 along z, and the overlap present at the start must still be
        // reported at time zero rather than at some later entry time.
        requireStartOverlapTime(new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, 0.0F),
                new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.25D, 0.0F), cutterStartOverlap, "moving reload shell");

        // The side wall check translated far from the origin must give the same result.
        DrillBodyGeometry.PreparedPose far = DrillBodyGeometry.prepare(
                new DrillBodyGeometry.Pose(1.0e6D, 64.0D, -1.0e6D, 0.0F));
        // This is the side wall triangle from above shifted by (1e6, 0, -1e6): x = 2 becomes
        // 1_000_002 and z = -1..1 becomes -1_000_001..-999_999.
        require(hit(scratch, far, 1_000_002.0D, 64.2D, -1_000_001.0D,
                1_000_002.0D, 65.2D, -999_999.0D, 1_000_002.0D, 64.2D, -999_999.0D),
                "far-origin double collision changed");

        // A tiny triangle around each component's interior probe point must hit that component.
        double[] probes = new double[DrillBodyGeometry.componentCount() * 3];
        // The call fills x, y, z triples starting at offset 0 and returns how many points it
        // wrote, which must equal the component count.
        require(DrillBodyGeometry.writeComponentInteriorWorldPoints(pose, probes, 0) == DrillBodyGeometry.componentCount(),
                "interior probe count");
        for (int component = 0; component < DrillBodyGeometry.componentCount(); component++) {
            int base = component * 3;
            // The arguments are offsets from the pose passed in z, y, x order.
            require(DrillBodyGeometry.containsLocal(probes[base + 2] - pose.z(), probes[base + 1] - pose.y(),
                    probes[base] - pose.x()), "interior probe escaped component union");
            double px = probes[base];
            double py = probes[base + 1];
            double pz = probes[base + 2];
            // This triangle is 0.02 wide and lies in the plane z = pz around the probe; the query
            // must hit and must also set the component's bit in componentMask.
            require(hit(scratch, pose, px - 0.01D, py - 0.01D, pz,
                    px + 0.01D, py - 0.01D, pz, px, py + 0.01D, pz)
                    && (scratch.componentMask() & (1 << component)) != 0,
                    "exact triangle path skipped convex component " + component);
        }

        // A small triangle that is touched only between the endpoints of a motion must still
        // block the continuous sweep.
        DrillBodyGeometry.Pose from = new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, 0.0F);
        DrillBodyGeometry.Pose to = new DrillBodyGeometry.Pose(0.25D, 64.0D, 0.0D, 0.0F);
        // Passing false selects the finer 0.01 z step used for translation.
        double[] transientTranslation = findTransientTriangle(scratch, from, to, false);
        require(transientTranslation != null, "translation transient fixture not found");
        require(sweepBlocks(from, to, transientTranslation),
                "sub-1/16 triangle tunneled through continuous translation");

        // The yaw runs from -3 to 3 degrees, so the midpoint pose that findTransientTriangle
        // builds has yaw 0.
        DrillBodyGeometry.Pose yawFrom = new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, -3.0F);
        DrillBodyGeometry.Pose yawTo = new DrillBodyGeometry.Pose(0.0D, 64.0D, 0.0D, 3.0F);
        double[] transientYaw = findTransientTriangle(scratch, yawFrom, yawTo, true);
        require(transientYaw != null, "rotation transient fixture not found");
        require(sweepBlocks(yawFrom, yawTo, transientYaw),
                "rotation-between-endpoints triangle was permissively cleared");
        System.out.println("DrillSurfaceTriangleSelfTest OK");
    }

    /**
     * Reports whether a continuous sweep from one pose to another is stopped by the given
     * nine-coordinate triangle.
     */
    private static boolean sweepBlocks(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to,
                                       double[] triangle) {
        DrillBodyGeometry.SurfaceTriangleSweepScratch sweep =
                DrillBodyGeometry.newReusableSurfaceTriangleSweepScratch();
        boolean completed = DrillBodyGeometry.sweepSurfaceTriangleInto(sweep, from, to,
                triangle[0], triangle[1], triangle[2], triangle[3], triangle[4], triangle[5],
                triangle[6], triangle[7], triangle[8], 1 << 16);
        // A sweep that does not complete counts as blocking, as does a completed sweep that
        // reports a hit.
        return !completed || sweep.hit();
    }

    private static void requireStartOverlapTime(DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to,
            double[] triangle, String label) {
        DrillBodyGeometry.SurfaceTriangleSweepScratch sweep =
                DrillBodyGeometry.newReusableSurfaceTriangleSweepScratch();
        require(DrillBodyGeometry.sweepSurfaceTriangleInto(sweep, from, to,
                        triangle[0], triangle[1], triangle[2], triangle[3], triangle[4], triangle[5],
                        triangle[6], triangle[7], triangle[8], 1 << 16), label + " became indeterminate");
        require(sweep.hit() && sweep.cutterHit(), label + " was not a cutter overlap");
        // Comparing raw bits accepts only positive zero; -0.0, NaN and any later time all fail.
        require(Double.doubleToRawLongBits(sweep.hitTime()) == Double.doubleToRawLongBits(0.0D),
                label + " was reported as a new later cutter entry: " + sweep.hitTime());
    }

    /**
     * Scans a grid of tiny triangles, each in a plane of constant z with vertices offset by 0.004,
     * and returns the first one that misses at both the from pose and the to pose but hits at the
     * midpoint pose. It returns null if no such triangle exists. The grid covers y from 64.1 to
     * 68.4 in steps of 0.1, x from -3.2 to 3.2 in steps of 0.08, and z from -8.2 to 8.2 in steps
     * of 0.01, or 0.04 when testing rotation.
     */
    private static double[] findTransientTriangle(DrillBodyGeometry.SurfaceTriangleScratch scratch,
                                                  DrillBodyGeometry.Pose from,
                                                  DrillBodyGeometry.Pose to, boolean rotation) {
        DrillBodyGeometry.PreparedPose first = DrillBodyGeometry.prepare(from);
        // The midpoint pose averages the position and the yaw linearly between the two endpoints.
        DrillBodyGeometry.PreparedPose middle = DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(
                (from.x() + to.x()) * 0.5D, (from.y() + to.y()) * 0.5D,
                (from.z() + to.z()) * 0.5D, from.yaw() + (to.yaw() - from.yaw()) * 0.5F));
        DrillBodyGeometry.PreparedPose last = DrillBodyGeometry.prepare(to);
        double size = 0.004D;
        double step = rotation ? 0.04D : 0.01D;
        for (double y = 64.1D; y <= 68.4D; y += 0.1D) {
            for (double x = -3.2D; x <= 3.2D; x += 0.08D) {
                for (double z = -8.2D; z <= 8.2D; z += step) {
                    double[] triangle = new double[]{x - size, y - size, z,
                            x + size, y - size, z, x, y + size, z};
                    // The three queries share one scratch object, and the && chain stops at the
                    // first query that fails the pattern.
                    if (!hit(scratch, first, triangle[0], triangle[1], triangle[2],
                            triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8])
                            && hit(scratch, middle, triangle[0], triangle[1], triangle[2],
                            triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8])
                            && !hit(scratch, last, triangle[0], triangle[1], triangle[2],
                            triangle[3], triangle[4], triangle[5], triangle[6], triangle[7], triangle[8])) {
                        return triangle;
                    }
                }
            }
        }
        return null;
    }

    private static boolean hit(DrillBodyGeometry.SurfaceTriangleScratch scratch,
                               DrillBodyGeometry.PreparedPose pose, double ax, double ay, double az,
                               double bx, double by, double bz, double cx, double cy, double cz) {
        // A rejected query or a scratch that does not end valid aborts the test instead of being
        // counted as a miss.
        require(DrillBodyGeometry.intersectSurfaceTriangleInto(scratch, pose, ax, ay, az, bx, by, bz, cx, cy, cz),
                "invalid triangle query");
        require(scratch.valid(), "triangle query did not finish valid");
        return scratch.hit();
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
