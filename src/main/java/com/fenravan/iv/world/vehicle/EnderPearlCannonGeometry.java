package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.mesh.ShapeSink;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

/**
 * Maße der Enderperlen-Kanone und die Formbeschreibung ihrer Hülle.
 *
 * <p>{@link #describe} beschreibt Ketten, Wanne und Turm als eine Form, aus der
 * die {@link VehicleHull} gebaut wird.
 */
public final class EnderPearlCannonGeometry {

    // --- Grundmaße ---------------------------------------------------------------

    public static final float HULL_LENGTH = 7.5f;
    /**
     * Every x/z extent below is built from these halves: the hull spans x −3.75..3.75 and z
     * −1.8..1.8.
     */
    public static final float HULL_WIDTH  = 3.6f;
    public static final float HALF_LENGTH = HULL_LENGTH / 2f;                 // 3.75
    public static final float HALF_WIDTH  = HULL_WIDTH / 2f;                  // 1.8

    /** Höhe des unteren und des oberen Wannenteils. */
    public static final float HULL_HEIGHT_LOWER = 0.90f;
    /**
     * Lower plus upper give 2.10 of wanne height, stacked on GROUND_CLEARANCE.
     */
    public static final float HULL_HEIGHT_UPPER = 1.20f;

    /** Bodenfreiheit der Wanne. */
    public static final float GROUND_CLEARANCE = 0.45f;
    /** Breite eines Kettenbands. */
    public static final float TRACK_WIDTH   = 0.55f;
    /** Laufrollenradius. */
    public static final float ROAD_WHEEL_RADIUS = 0.38f;

    /** Wannenboden, über dem Grund. */
    public static final float LOWER_Y = GROUND_CLEARANCE;                                  // 0.45
    /** Oberkante des unteren Wannenteils. */
    public static final float UPPER_Y = GROUND_CLEARANCE + HULL_HEIGHT_LOWER;              // 1.35
    /** Oberkante der Wanne. */
    public static final float TOP_Y   = GROUND_CLEARANCE + HULL_HEIGHT_LOWER + HULL_HEIGHT_UPPER; // 2.55

    /** Halbe Breite der Wanne zwischen den Ketten. */
    public static final float INNER_HALF_WIDTH = 1.25f;

    // --- Turm --------------------------------------------------------------------

    public static final float TURRET_WIDTH  = 2.8f;
    public static final float TURRET_LENGTH = 3.2f;
    public static final float TURRET_HEIGHT = 1.0f;
    /** Versatz des Turmdrehpunkts in x. */
    public static final float TURRET_OFFSET_X = -0.3f;
    /**
     * The turret cylinder spans y 2.61..3.61.
     */
    public static final float TURRET_BASE_Y   = 2.61f;
    public static final float BARREL_LENGTH = 6.5f;
    public static final float BARREL_RADIUS = 0.12f;

    /**
     * Gun pitch limits in degrees. They are not used by the shape description.
     */
    public static final float MIN_GUN_PITCH = 5.0f;
    public static final float MAX_GUN_PITCH = 70.0f;
    public static final float Y_GROUND_OFFSET = 0f;

    // --- Bildzonen ---------------------------------------------------------------

    public static final int ZONE_HATCH = 0;

    /** Alles, was nicht die Luke ist. */
    public static final int BODY = 1;

    private EnderPearlCannonGeometry() {}

    // --- Formbeschreibung --------------------------------------------------------

    /**
     * Beschreibt Ketten, Wanne und Turm.
     */
    public static void describe(ShapeSink s) {
        // Order only sets the order in which shapes reach the sink. Each part is independent of
        // the others.
        describeTracks(s);
        describeHull(s);
        describeTurret(s);
    }

    /**
     * Die Kettenbänder links und rechts der Wanne, bündig mit der Außenbreite.
     */
    private static void describeTracks(ShapeSink s) {
        for (int side = 0; side < 2; side++) {
            // The side index maps to −1 for left and +1 for right.
            float sign = side == 0 ? -1 : 1;
            float zOuter = sign * HALF_WIDTH;
            float zInner = sign * INNER_HALF_WIDTH;
            // Min/max keeps each box's lower corner first whatever the sign. Each track spans z
            // 1.25..1.8 on its side and y 0.02..0.906.
            s.box(BODY, -HALF_LENGTH, 0.02f, Math.min(zInner, zOuter),
                    HALF_LENGTH, 0.906f, Math.max(zInner, zOuter));
        }
    }

    /**
     * Die Wanne: Bodenplatte, unterer und oberer Block, dazu die beiden Stirnflächen.
     */
    private static void describeHull(ShapeSink s) {
        float w = INNER_HALF_WIDTH;
        // A thin floor plate, y 0.41..0.45, directly under LOWER_Y.
        s.box(BODY, -HALF_LENGTH, 0.41f, -w, HALF_LENGTH, LOWER_Y, w);

        // The blocks are asymmetric in x. They start at −3.15 and −2.85 at the rear but both end
        // at 3.55, so the −x face slopes by 0.30 over 2.10 of height.
        float xLower = 3.15f;
        s.box(BODY, -xLower, LOWER_Y, -w, 3.55f, UPPER_Y, w);

        float xUpper = 2.85f;
        s.box(BODY, -xUpper, UPPER_Y, -w, 3.55f, TOP_Y, w);

        // Schräge Stirnfläche am -x-Ende, senkrechte am +x-Ende.
        s.quad(BODY,
                -xLower, LOWER_Y, -w,   -xUpper, TOP_Y, -w,
                -xUpper, TOP_Y,    w,   -xLower, LOWER_Y, w);
        // The +x face is vertical because both blocks share x = 3.55.
        s.quad(BODY,
                 3.55f, LOWER_Y, -w,    3.55f, TOP_Y, -w,
                 3.55f, TOP_Y,    w,    3.55f, LOWER_Y, w);
    }

    /**
     * Der Turm als Zylinder über seinen ganzen Schwenkbereich; das Rohr gehört nicht
     * zur Hülle. Die Luke ist eine eigene Zone.
     */
    private static void describeTurret(ShapeSink s) {
        // Using the swept radius keeps the hull covering the turret at any yaw. hypot(1.6, 1.4) ≈
        // 2.126.
        float radius = sweptTurretRadius();
        s.cylinderY(BODY, TURRET_BASE_Y, TURRET_BASE_Y + TURRET_HEIGHT,
                TURRET_OFFSET_X, 0, radius, 16);

        // Die Luke sitzt oben auf dem Turm.
        float hatchSize = 1.0f;
        // The turret top is 2.61 + 1.0 = 3.61. The hatch zone spans y 3.56..4.01, so it straddles
        // the roof and can be hit from above.
        float hatchBottom = 3.56f;
        float hatchLeft = -0.8f;
        // zone() marks a region without adding a solid box, unlike box().
        s.zone(ZONE_HATCH,
                hatchLeft, hatchBottom, -hatchSize / 2,
                hatchLeft + hatchSize, hatchBottom + 0.45f, hatchSize / 2);
    }

    /**
     * Halbe Diagonale des Turms: der Radius, den er beim Drehen überstreicht.
     */
    public static float sweptTurretRadius() {
        // Half-length and half-width of the turret rectangle, so the result is its corner distance
        // from the pivot.
        return (float) Math.hypot(TURRET_LENGTH / 2, TURRET_WIDTH / 2);
    }

    public static VehicleHull buildHull() {
        return VehicleHull.of(EnderPearlCannonGeometry::describe);
    }
}
