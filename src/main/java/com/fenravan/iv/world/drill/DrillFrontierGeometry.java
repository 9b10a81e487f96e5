/*
 * Computes which integer terrain cells a drill sweeps when it advances from a head position along
 * a forward direction. It supports two shapes: a cylinder around any 3D axis, and a horizontal
 * body whose cross-section DrillBodyGeometry tests. Both paths validate input, bound the sweep by
 * a box of cell indices, test each cell in that box, sort the hits nearest-first and cut the list
 * to the caller's limit. Rejected input gives an empty unmodifiable list rather than an exception.
 */
package com.fenravan.iv.world.drill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure drill frontier geometry: terrain cells swept by the drill, ordered from the
 * nearest axial distance outwards.
 */
public final class DrillFrontierGeometry {
    private static final double EPSILON = 1.0e-9;

    private DrillFrontierGeometry() {
    }

    /**
     * axialDistance is measured along the normalized axis from the head, and radialDistanceSquared
     * from the axis line; each frontier method fills them differently, as noted where its cells
     * are built.
     */
    public record Cell(int x, int y, int z, double axialDistance, double radialDistanceSquared) {
    }

    public static List<Cell> cylinderFrontier(
        double headX,
        double headY,
        double headZ,
        double forwardX,
        double forwardY,
        double forwardZ,
        double radius,
        double depth,
        int limit
    ) {
        return buildCylinderFrontier(headX, headY, headZ, forwardX, forwardY, forwardZ, radius, depth, limit);
    }

    /**
     * Returns terrain cells occupied by the swept rounded drill body.  Candidates
     * are narrowed conservatively, then tested against {@link DrillBodyGeometry}.
     */
    public static List<Cell> roundedHullFrontier(
        DrillBodyGeometry.Pose pose,
        double headX,
        double headY,
        double headZ,
        double forwardX,
        double forwardY,
        double forwardZ,
        double depth,
        int limit
    ) {
        if (pose == null || !allFinite(
            pose.x(), pose.y(), pose.z(), pose.yaw(), headX, headY, headZ, forwardX, forwardY, forwardZ, depth
        ) || depth <= 0.0 || limit <= 0) {
            return List.of();
        }
        double length2 = forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ;
        // The rounded hull only sweeps horizontally, so a near-zero or tilted forward vector
        // yields nothing. The Y component is then ignored, which leaves axisX and axisZ as a unit
        // XZ vector.
        if (length2 <= EPSILON || Math.abs(forwardY) > 1.0e-6) {
            return List.of();
        }
        double scale = 1.0 / Math.sqrt(length2);
        double axisX = forwardX * scale;
        double axisZ = forwardZ * scale;
        // Yaw maps to the heading (-sin yaw, cos yaw): yaw 0 points along +Z and yaw 90 along -X.
        // Forward must agree with it to within about 0.08 degrees (cosine 0.999999); otherwise the
        // yaw-based lateral basis would not be perpendicular to the sweep.
        double yaw = Math.toRadians(pose.yaw());
        double expectedAxisX = -Math.sin(yaw);
        double expectedAxisZ = Math.cos(yaw);
        if (axisX * expectedAxisX + axisZ * expectedAxisZ < 0.999999) {
            return List.of();
        }

        // Lateral basis is derived from the pose yaw, perpendicular to the drill axis.
        double lateralX = expectedAxisZ;
        double lateralZ = -expectedAxisX;
        double endX = headX + axisX * depth;
        double endZ = headZ + axisZ * depth;
        double minLateral = DrillBodyGeometry.minLateral();
        double maxLateral = DrillBodyGeometry.maxLateral();
        // The body's lateral extent is projected onto world X and Z, taking min and max because a
        // negative basis component swaps which end is lower.
        double lateralMinX = Math.min(lateralX * minLateral, lateralX * maxLateral);
        double lateralMaxX = Math.max(lateralX * minLateral, lateralX * maxLateral);
        double lateralMinZ = Math.min(lateralZ * minLateral, lateralZ * maxLateral);
        double lateralMaxZ = Math.max(lateralZ * minLateral, lateralZ * maxLateral);
        int minX = floor(Math.min(headX, endX) + lateralMinX);
        int minY = floor(pose.y() + DrillBodyGeometry.minVertical());
        int minZ = floor(Math.min(headZ, endZ) + lateralMinZ);
        // Upper bounds turn an exclusive coordinate into the last cell index: ceil(5.0 - EPSILON)
        // - 1 gives cell 4, which spans [4, 5), while 5.3 gives cell 5.
        int maxX = (int) Math.ceil(Math.max(headX, endX) + lateralMaxX - EPSILON) - 1;
        int maxY = (int) Math.ceil(pose.y() + DrillBodyGeometry.maxVertical() - EPSILON) - 1;
        int maxZ = (int) Math.ceil(Math.max(headZ, endZ) + lateralMaxZ - EPSILON) - 1;
        // The long product cannot overflow; an empty box or one above 2048 cells returns nothing
        // rather than a partial scan.
        long candidateCount = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (candidateCount <= 0L || candidateCount > 2048L) {
            return List.of();
        }
        // A unit cell's square footprint projects onto a unit XZ direction as an interval of
        // half-width (|dx| + |dz|) / 2. That is 0.5 for an axis along Z and about 0.707 for a
        // diagonal, so each cell is tested as an exact interval around its projected centre.
        double halfAxialProjection = 0.5 * (Math.abs(axisX) + Math.abs(axisZ));
        double halfLateralProjection = 0.5 * (Math.abs(lateralX) + Math.abs(lateralZ));
        List<Cell> cells = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    double centerXFromHead = x + 0.5 - headX;
                    double centerZFromHead = z + 0.5 - headZ;
                    double axial = centerXFromHead * axisX + centerZFromHead * axisZ;
                    // The cell is kept only if its axial interval overlaps (0, depth); EPSILON
                    // makes merely touching either end count as outside.
                    if (axial + halfAxialProjection <= EPSILON || axial - halfAxialProjection >= depth - EPSILON) {
                        continue;
                    }
                    double lateral = centerXFromHead * lateralX + centerZFromHead * lateralZ;
                    // Vertical bounds are taken from the pose height, not headY, so the rectangle
                    // passed on is in the body's local cross-section frame.
                    double localMinY = y - pose.y();
                    if (!DrillBodyGeometry.projectedCrossSectionIntersects(
                        lateral - halfLateralProjection,
                        localMinY,
                        lateral + halfLateralProjection,
                        localMinY + 1.0
                    )) {
                        continue;
                    }
                    // Radial ordering uses headY instead, so among equally near cells those level
                    // with the head come first.
                    double dy = y + 0.5 - headY;
                    double radial2 = lateral * lateral + dy * dy;
                    long key = packedCellKey(x, y, z);
                    if (seen.add(key)) {
                        // axialDistance is the near edge of the cell's axial interval, clamped to
                        // 0 for cells straddling the head.
                        cells.add(new Cell(x, y, z, Math.max(0.0, axial - halfAxialProjection), radial2));
                    }
                }
            }
        }
        // Ties break by radial distance, then higher y first, then ascending x and z, so equal
        // distances still sort deterministically.
        cells.sort(Comparator
            .comparingDouble(Cell::axialDistance)
            .thenComparingDouble(Cell::radialDistanceSquared)
            .thenComparing(java.util.Comparator.comparingInt(Cell::y).reversed())
            .thenComparingInt(Cell::x)
            .thenComparingInt(Cell::z));
        if (cells.size() > limit) {
            return List.copyOf(cells.subList(0, limit));
        }
        return List.copyOf(cells);
    }

    private static List<Cell> buildCylinderFrontier(
        double headX,
        double headY,
        double headZ,
        double forwardX,
        double forwardY,
        double forwardZ,
        double radius,
        double depth,
        int limit
    ) {
        if (!allFinite(headX, headY, headZ, forwardX, forwardY, forwardZ, radius, depth)
            || radius <= 0.0
            || depth <= 0.0
            || limit <= 0) {
            return List.of();
        }

        double length2 = forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ;
        if (length2 <= EPSILON) {
            return List.of();
        }
        double scale = 1.0 / Math.sqrt(length2);
        double axisX = forwardX * scale;
        double axisY = forwardY * scale;
        double axisZ = forwardZ * scale;
        double endX = headX + axisX * depth;
        double endY = headY + axisY * depth;
        double endZ = headZ + axisZ * depth;

        // The box spans the head-to-end segment widened by radius on every side; floor on both
        // ends makes the upper bound inclusive.
        int minX = floor(Math.min(headX, endX) - radius);
        int minY = floor(Math.min(headY, endY) - radius);
        int minZ = floor(Math.min(headZ, endZ) - radius);
        int maxX = floor(Math.max(headX, endX) + radius);
        int maxY = floor(Math.max(headY, endY) + radius);
        int maxZ = floor(Math.max(headZ, endZ) + radius);
        double radius2 = radius * radius;

        List<Cell> cells = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    double dx = x + 0.5 - headX;
                    double dy = y + 0.5 - headY;
                    double dz = z + 0.5 - headZ;
                    // Only cell centres are tested. Example: head (0, 64, 0), forward (1, 0, 0),
                    // radius 1, depth 2: cell (0, 64, 0) has offset (0.5, 0.5, 0.5), axial 0.5 and
                    // radial squared 0.75 - 0.25 = 0.5, so it is kept, while cell (-1, 64, 0) has
                    // axial -0.5 and is skipped.
                    double axial = dx * axisX + dy * axisY + dz * axisZ;
                    if (axial < -EPSILON || axial > depth + EPSILON) {
                        continue;
                    }
                    double distanceSquared = dx * dx + dy * dy + dz * dz;
                    // The clamp absorbs rounding that could make the squared distance from the
                    // axis slightly negative.
                    double radialSquared = Math.max(0.0, distanceSquared - axial * axial);
                    if (radialSquared > radius2 + EPSILON) {
                        continue;
                    }
                    long key = packedCellKey(x, y, z);
                    if (seen.add(key)) {
                        // Here axialDistance is the centre's own axial value, which may be as low
                        // as -EPSILON.
                        cells.add(new Cell(x, y, z, axial, radialSquared));
                    }
                }
            }
        }
        cells.sort(Comparator
            .comparingDouble(Cell::axialDistance)
            .thenComparingDouble(Cell::radialDistanceSquared)
            .thenComparing(java.util.Comparator.comparingInt(Cell::y).reversed())
            .thenComparingInt(Cell::x)
            .thenComparingInt(Cell::z));
        if (cells.size() > limit) {
            return List.copyOf(cells.subList(0, limit));
        }
        return List.copyOf(cells);
    }

    /**
     * Math.floor before the cast makes negative values round down: -0.5 gives -1 where a plain
     * cast gives 0.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static boolean allFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the low 26 bits of x into bits 38-63, the low 26 bits of z into bits 12-37 and the low
     * 12 bits of y into bits 0-11.
     */
    private static long packedCellKey(int x, int y, int z) {
        return ((long) (x & 0x3FF_FFFF) << 38)
            | ((long) (z & 0x3FF_FFFF) << 12)
            | (y & 0xFFFL);
    }
}
