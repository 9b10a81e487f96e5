package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.mesh.ShapeSink;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

/**
 * The tank's measurements and the shape description its collision hull is built from.
 */
public final class TankGeometry {

    private TankGeometry() {
    }

    // ---- hull ----

    public static final float HULL_LENGTH = 6.5f;
    public static final float HULL_WIDTH = 3.4f;

    /**
     * These are HULL_LENGTH / 2 and HULL_WIDTH / 2, written as literals. Keep them in step.
     */
    public static final float HALF_LENGTH = 3.25f;
    public static final float HALF_WIDTH = 1.7f;

    public static final float HULL_HEIGHT_LOWER = 0.80f;   // the angular hull
    public static final float HULL_HEIGHT_UPPER = 0.50f;   // the upper hull above it

    public static final float GROUND_CLEARANCE = 0.45f;
    public static final float TRACK_WIDTH = 0.55f;

    /**
     * LOWER_Y equals GROUND_CLEARANCE. UPPER_Y = 0.45 + 0.80 and TOP_Y = 1.25 + 0.50 stack the two
     * hull heights.
     */
    public static final float LOWER_Y = 0.45f;
    public static final float UPPER_Y = 1.25f;
    public static final float TOP_Y = 1.75f;

    /** Half width of the hull between the tracks. */
    public static final float INNER_HALF_WIDTH = 1.1500001f;

    // angular front: forward flank to x = -2.25, bottom plate back to x = -3.2
    public static final float GLACIS_FRONT_X = -2.25f;
    public static final float GLACIS_BOTTOM_X = -3.2f;
    public static final float GLACIS_KNEE_Y = 0.73f;

    // ---- tracks ----
    public static final float ROAD_WHEEL_RADIUS = 0.38f;

    // ---- turret ----

    public static final float TURRET_WIDTH = 2.2f;
    public static final float TURRET_LENGTH = 2.8f;
    public static final float TURRET_HEIGHT = 0.7f;
    public static final float TURRET_OFFSET_X = -0.30f;
    public static final float HATCH_OFFSET_X = 0.75f;

    public static final float ROD_BASE_TOP = 1.01f;
    public static final float ROD_HEIGHT = 2.8f;
    public static final float ROD_BASE_RADIUS = 0.16f;

    public static final float Y_GROUND_OFFSET = 0.0f;

    // ---- hull sections ----

    public static final int ZONE_HATCH = 0;
    /** Everything else is the one body. */
    public static final int BODY = 1;

    /** Material indices. */
    public static final int MAT_IRON = 0;
    public static final int MAT_DARK_GRAY = 1;

    // ---- the description ----

    public static void describe(ShapeSink s) {
        // Tracks are described before any material() call, so they take whatever material the sink
        // starts with.
        describeTracks(s);
        describeHull(s);
        describeTurret(s);
    }

    /** One track block per side, between the inner hull width and the outer edge. */
    private static void describeTracks(ShapeSink s) {
        for (int side = 0; side < 2; side++) {
            // Side 0 is the -z track and side 1 the +z track. Each spans z from ±1.15 to ±1.7,
            // 0.55 wide.
            float sign = side == 0 ? -1 : 1;
            float outer = sign * HALF_WIDTH;
            float inner = sign * INNER_HALF_WIDTH;
            // min/max keep the box corners ordered on the negative side, where outer is below
            // inner.
            s.box(BODY, -HALF_LENGTH, 0.02f, Math.min(inner, outer),
                HALF_LENGTH,
                0.906f,
                Math.max(inner, outer));
        }
    }

    /** Angular lower hull, upper hull, track guards and side skirts. */
    public static void describeHull(ShapeSink s) {
        float hl = HALF_LENGTH;
        float hw = HALF_WIDTH;
        float y = LOWER_Y;
        float y1 = UPPER_Y;
        float y2 = TOP_Y;
        float b = INNER_HALF_WIDTH;

        // ── hull: the angular box, with the sloped front ──────────────
        s.material(MAT_IRON);

        // gf = -3.25 + 1.0 = -2.25, which is GLACIS_FRONT_X computed again. The body box runs from
        // -2.25 to 2.95.
        float gf = -hl + 1.0f;

        // main lower hull body behind the glacis
        s.box(BODY, gf, y, -b, gf + 5.2f, y + HULL_HEIGHT_LOWER, b);

        // material() applies to every shape after it until the next call.
        s.material(MAT_DARK_GRAY);

        // belly plate
        s.box(BODY, -hl, y - 0.04f, -b, hl, y, b);

        s.material(MAT_IRON);
        // This closes the floor under the glacis, from the nose at -hl back to gf.
        s.quad(BODY, -hl, y, -b, gf, y, -b, gf, y, b, -hl, y, b);

        // gk = 0.73 and gb = -3.2 repeat GLACIS_KNEE_Y and GLACIS_BOTTOM_X and must stay equal to
        // them.
        float gk = y + 0.28f;
        float gb = -hl + 0.05f;

        // glacis plate from the knee up to the hull top
        s.quad(BODY, gb, gk, -b, gb, gk, b, gf, y1, b, gf, y1, -b);

        // lower nose plate and the two side faces of the front
        s.quad(BODY, -hl, y, -b, -hl, y, b, gb, gk, b, gb, gk, -b);
        s.quad(BODY, -hl, y, -b, gb, gk, -b, gf, y1, -b, gf, y, -b);
        // The +z face lists the corners of the -z face in reverse, so the mirrored faces keep the
        // same winding toward their outer side.
        s.quad(BODY, gf, y, b, gf, y1, b, gb, gk, b, -hl, y, b);

        // ── upper hull ────────────────────────────────────────────────────────
        float ub = b - 0.05f;          // a touch narrower than the lower hull
        // ub = 1.1 and ut = 0.98, so the side faces lean inward 0.12 over the 0.5 height.
        float ut = ub - 0.12f;         // the roof is narrower still

        // The upper hull is inset 0.5 from each end: x = -2.75 to 2.75.
        float fr = -hl + 0.5f;
        float rr = hl - 0.5f;

        // floor slab of the upper hull
        s.box(BODY, fr, y1 - 0.02f, -ub, rr, y1, ub);

        // roof panel
        s.box(BODY, fr + 0.1f, y2, -ut, rr - 0.1f, y2 + 0.04f, ut);

        // sloped side faces
        s.quad(BODY, fr, y1, -ub, rr, y1, -ub, rr, y2, -ut, fr, y2, -ut);
        // This lists its corners in the reverse order of the -z side for the same winding reason
        // as the front faces.
        s.quad(BODY, fr, y2, ut, rr, y2, ut, rr, y1, ub, fr, y1, ub);

        // front and rear faces
        s.quad(BODY, fr, y1, -ub, fr, y2, -ut, fr, y2, ut, fr, y1, ub);
        s.quad(BODY, rr, y1, ub, rr, y2, ut, rr, y2, -ut, rr, y1, -ub);

        s.material(MAT_DARK_GRAY);

        // ── track guards ──────────────────────────────────────────────────────
        s.box(BODY, -hl + 0.2f, y1, -hw, hl - 0.2f, y1 + 0.06f, -hw + TRACK_WIDTH + 0.05f);
        // Each guard covers z from 1.1 to 1.7, overlapping the track by 0.05 inward.
        s.box(BODY, -hl + 0.2f, y1, hw - TRACK_WIDTH - 0.05f, hl - 0.2f, y1 + 0.06f, hw);

        // ── tilted plates on the guards ───────────────────────────────────────
        s.push();
        // The plate is translated first and then rotated, so it tilts about its own inner edge.
        // push/pop keep the transform from reaching later shapes.
        s.translate(0, y1 + 0.06f, -hw + 0.10f);
        s.rotateX(-5f);
        s.box(BODY, -hl + 0.5f, 0, 0, hl - 0.5f, 0.025f, 0.40f);
        s.pop();

        s.push();
        // z = 1.2 mirrors the -1.2 on the other side, and the opposite angle mirrors the tilt.
        s.translate(0, y1 + 0.06f, hw - 0.55f + 0.05f);
        s.rotateX(5f);
        s.box(BODY, -hl + 0.5f, 0, 0, hl - 0.5f, 0.025f, 0.40f);
        s.pop();

        // ── side skirts, angled slightly outward ──────────────────────────────
        s.push();
        // The skirt hangs 0.65 from y = 1.2 down to 0.55. Its outer face sits at z = ±1.74.
        s.translate(0, y + HULL_HEIGHT_LOWER - 0.05f, -hw - 0.04f);
        s.rotateX(4f);
        s.box(BODY, -hl + 0.8f, -0.65f, 0, hl - 0.8f, 0, 0.04f);
        s.pop();
        s.push();
        s.translate(0, y + HULL_HEIGHT_LOWER - 0.05f, hw + 0.04f);
        s.rotateX(-4f);
        s.box(BODY, -hl + 0.8f, -0.65f, -0.04f, hl - 0.8f, 0, 0);
        s.pop();
    }

    /** The turret as a 16-sided cylinder on the hull top, the rod above it and the hatch zone. */
    private static void describeTurret(ShapeSink s) {
        // turret body, sized to the radius the rectangular turret sweeps when it turns
        float turretGirth = sweptTurretRadius();
        // It spans y 1.75 to 2.45, TURRET_HEIGHT tall. The radius is about 1.78, so it covers the
        // turret at any rotation.
        s.cylinderY(BODY, TOP_Y, 2.45f, TURRET_OFFSET_X,
            0, turretGirth, 16);

        // rod above the turret
        s.cylinderY(BODY, 2.76f, 5.56f, TURRET_OFFSET_X,
            0, ROD_BASE_RADIUS, 8);

        // commander's hatch
        s.zone(ZONE_HATCH, 0, 2.4f, -0.45f, 0.90f, 2.8f, 0.45f);
    }

    /** Radius of the circle the turret's corners trace when it turns: half its diagonal. */
    public static float sweptTurretRadius() {
        // Example: hypot(1.4, 1.1) = √3.17 ≈ 1.780.
        return (float) Math.hypot(TURRET_LENGTH / 2f, TURRET_WIDTH / 2f);
    }

    // ---- the silhouette, for measurement ----

    /** Greatest half-width of the body: the side skirts or the swept turret, whichever is wider. */
    public static float widestHalfWidth() {
        // skirt bottom edge, pushed out by the 4 degree tilt
        float skirtHeight = 0.65f;
        // 1.74 is the skirt's outer face, written as a literal. Tilting adds 0.65 × sin 4° ≈
        // 0.045, giving ≈ 1.785, which just beats the turret's 1.780.
        float skirtReach = 1.74f + skirtHeight * (float) Math.sin(Math.toRadians(4));
        return Math.max(skirtReach, sweptTurretRadius());
    }

    // ---- collision hull ----
    // Built from describe().

    public static VehicleHull buildHull() {
        // The hull contains exactly what describe() emits.
        return VehicleHull.of(TankGeometry::describe);
    }
}
