package com.fenravan.iv.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Pure strand construction for the connected cable blockstate model. Each connection is rendered
 * as a tube from the hub to the cube's exterior face. Geometry is emitted by
 * {@link CableBakedModel}.
 *
 * <p>The hub sits at Y=0.5 for pure up/down cables and at Y=0.09 otherwise.
 */
public final class CableGeometry {
    public static final float RADIUS = 0.055f;
    public static final float GROUND_AXIS_Y = 0.09f;
    public static final int SIDES = 6;

    /** Line segments used to smooth a two-direction bend into one strand. */
    private static final int BEND_STEPS = 6;

    private CableGeometry() {
    }

    /** One tube to extrude, and whether each of its ends gets a flat cap. */
    public record Strand(List<float[]> points, boolean capStart, boolean capEnd, float radius) {
    }

    /** The six local faces use the same index as vanilla {@link Direction}. */
    public static int bit(Direction direction) {
        // get3DDataValue is 0 to 5, so a mask fits in the low six bits, e.g. UP gives 1 << 1 = 2.
        return 1 << direction.get3DDataValue();
    }

    public static boolean connected(int mask, Direction direction) {
        return (mask & bit(direction)) != 0;
    }

    public static List<Strand> strands(int mask) {
        List<Direction> horizontal = new ArrayList<>(4);
        List<Direction> vertical = new ArrayList<>(2);
        for (Direction dir : Direction.values()) {
            if (connected(mask, dir)) {
                if (dir.getAxis().isHorizontal()) {
                    horizontal.add(dir);
                } else {
                    vertical.add(dir);
                }
            }
        }
        int count = horizontal.size() + vertical.size();
        List<Strand> strands = new ArrayList<>(4);
        boolean pureVertical = horizontal.isEmpty() && !vertical.isEmpty();
        // The hub is lifted to the block centre only when all connections are vertical, so up/down
        // cables run straight through the middle; any horizontal link keeps it on the floor line.
        float hubY = pureVertical ? 0.5f : GROUND_AXIS_Y;
        float[] hub = {0.5f, hubY, 0.5f};
        if (count == 0) {
            // An isolated cable keeps one short capped segment centred in the block.
            strands.add(new Strand(List.of(new float[] {0.26f, GROUND_AXIS_Y, 0.5f}, new float[] {0.74f, GROUND_AXIS_Y, 0.5f}), true, true, RADIUS));
            return strands;
        }
        // Horizontal directions come first, so with two connections a horizontal one is always
        // first when there is one.
        List<Direction> all = new ArrayList<>(horizontal);
        all.addAll(vertical);
        if (count == 1) {
            // Only the hub end is capped; the face end meets the neighbour's own strand.
            strands.add(new Strand(List.of(hub, facePoint(all.get(0), hubY)), true, false, RADIUS));
            return strands;
        }
        if (count == 2) {
            strands.add(twoWay(all.get(0), all.get(1), hub, hubY));
            return strands;
        }
        // Three or more connections keep simple radial strands; a compact knot covers the joins.
        strands.add(knot(hub));
        for (Direction dir : all) {
            strands.add(new Strand(List.of(hub, facePoint(dir, hubY)), false, false, RADIUS));
        }
        return strands;
    }

    private static Strand twoWay(Direction a, Direction b, float[] hub, float hubY) {
        float[] pa = facePoint(a, hubY);
        float[] pb = facePoint(b, hubY);
        // Opposite faces give a straight line through the hub, so no bend points are needed.
        if (a == b.getOpposite()) {
            return new Strand(List.of(pa, pb), false, false, RADIUS);
        }
        List<float[]> points = new ArrayList<>(BEND_STEPS + 1);
        for (int i = 0; i <= BEND_STEPS; i++) {
            float t = i / (float) BEND_STEPS;
            // The hub is the Bezier control point, so the curve bends towards it but passes
            // through it only at t = 0.5 when both ends are symmetric; with BEND_STEPS 6 this
            // gives 7 points.
            points.add(quadratic(pa, hub, pb, t));
        }
        return new Strand(points, false, false, RADIUS);
    }

    private static Strand knot(float[] hub) {
        return new Strand(List.of(
                new float[] {hub[0], hub[1] - 0.05f, hub[2]},
                new float[] {hub[0], hub[1] + 0.05f, hub[2]}), true, true, 0.07975f);
    }

    private static float[] facePoint(Direction dir, float hubY) {
        return switch (dir) {
            case UP -> new float[] {0.5f, 1.0f, 0.5f};
            case DOWN -> new float[] {0.5f, 0.0f, 0.5f};
            // Horizontal faces sit at the hub height, so a vertical-plus-horizontal bend runs from
            // floor level to the top or bottom face.
            default -> new float[] {0.5f + dir.getStepX() * 0.5f, hubY, 0.5f + dir.getStepZ() * 0.5f};
        };
    }

    private static float[] quadratic(float[] from, float[] c, float[] to, float t) {
        float u = 1.0f - t;
        float w0 = u * u;
        float w1 = 2.0f * u * t;
        float w2 = t * t;
        return new float[] {
                from[0] * w0 + c[0] * w1 + to[0] * w2,
                from[1] * w0 + c[1] * w1 + to[1] * w2,
                from[2] * w0 + c[2] * w1 + to[2] * w2
        };
    }

    /**
     * Builds two unit vectors perpendicular to a tangent: first {rx,ry,rz}, then {ux,uy,uz}.
     */
    public static float[] frame(float[] tangent) {
        float tx = tangent[0];
        float ty = tangent[1];
        float tz = tangent[2];
        float len = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (len < 1.0e-5f) {
            // A zero tangent falls back to the world X and Y axes rather than dividing by zero.
            return new float[] {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        }
        tx /= len;
        ty /= len;
        tz /= len;

        float rx;
        float ry;
        float rz;
        // Above this the cross product with world Y would be too short to normalise reliably.
        if (Math.abs(ty) > 0.9f) {
            // Near-vertical tangents use world X as their first axis.
            rx = 1.0f; ry = 0.0f; rz = 0.0f;
        } else {
            // Otherwise the first axis is horizontal, perpendicular to both world +Y and the tangent.
            rx = tz; ry = 0.0f; rz = -tx;
            float rl = (float) Math.sqrt(rx * rx + rz * rz);
            if (rl < 1.0e-5f) { rx = 1.0f; ry = 0.0f; rz = 0.0f; }
            else { rx /= rl; rz /= rl; }
        }
        // Cross product of the first axis with the tangent, so the three vectors form an
        // orthogonal set.
        float ux = ry * tz - rz * ty;
        float uy = rz * tx - rx * tz;
        float uz = rx * ty - ry * tx;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul > 1.0e-5f) { ux /= ul; uy /= ul; uz /= ul; }
        return new float[] {rx, ry, rz, ux, uy, uz};
    }

    /** The tangent at point i from its two neighbours, clamped at the strand's ends. */
    public static float[] tangentAt(List<float[]> points, int i) {
        // End points use themselves as one neighbour, so the tangent there is a one-sided
        // difference.
        int last = points.size() - 1;
        float[] a = points.get(Math.max(0, i - 1));
        float[] b = points.get(Math.min(last, i + 1));
        return new float[] {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
    }
}
