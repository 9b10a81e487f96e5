package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.mesh.ShapeSink;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

/**
 * Maße des Ghast-Werfers und die Beschreibung seiner Hülle: vier Achsen, ein Rahmen,
 * vorn eine zweigeteilte Kabine mit je einer Tür, dahinter der Käfig und am Heck
 * das Startpult.
 */
public final class GhastLauncherGeometry {

    // --- Rahmen ------------------------------------------------------------------

    /** Fahrzeuglänge über alles. */
    public static final float VEHICLE_LENGTH = 16f;
    /**
     * The chassis runs x −8..8. The self-test requires the hull bounds to match this exactly.
     */
    public static final float HALF_LENGTH    = VEHICLE_LENGTH / 2f;

    /** Halbe Breite an den vorderen und an den hinteren Achsen. */
    public static final float FRONT_HALF_WIDTH = 2.25f;
    /**
     * The chassis narrows at WIDTH_STEP_X, from ±2.25 in front to ±1.5 behind.
     */
    public static final float REAR_HALF_WIDTH  = 1.5f;

    /** Höhe des Rahmens. */
    public static final float CHASSIS_HEIGHT = 0.80f;
    public static final float GROUND_CLEARANCE = 0.50f;
    /** Unterkante des Rahmens. */
    public static final float CHASSIS_BOTTOM = -0.50f;
    /** Oberkante des Rahmens, die Ladefläche. */
    public static final float CHASSIS_TOP    = 0.30f;

    /** Stufe der Breite zwischen den vorderen und den hinteren Achsen. */
    public static final float WIDTH_STEP_X = -HALF_LENGTH + 4f; // −4

    /** Höhe der Kabinendecke über der Ladefläche. */
    public static final float CAB_HEIGHT = 2.35f;

    /** Breite und Tiefe einer Kabinenhälfte. */
    public static final float CAB_WIDTH  = 1.8f;
    public static final float CAB_DEPTH  = 2.5f;
    public static final float ENGINE_GAP = 0.5f;

    // --- Räder ------------------------------------------------------------------

    public static final float WHEEL_RADIUS = 0.55f;
    public static final float WHEEL_WIDTH  = 0.40f;

    /** Abstand der Radunterkante unter dem Ursprung. */
    public static final float Y_GROUND_OFFSET = 1.05f;

    /** Achspositionen in x; die Achsen liegen auf Höhe von {@link #CHASSIS_BOTTOM}. */
    public static final float AXLE_1_X = -6.5f;
    /**
     * Axles 0 and 1 are front axles and take FRONT_HALF_WIDTH. Axles 2 and 3 take REAR_HALF_WIDTH.
     */
    public static final float AXLE_2_X = -4.5f;
    public static final float AXLE_3_X = 4.0f;
    public static final float AXLE_4_X = 6.0f;

    // --- Käfig -------------------------------------------------------------------

    /** Mitte auf der hinteren Stufe. */
    public static final float CAGE_CENTER_X   = 1.5f;
    public static final float CAGE_HALF_LENGTH = 2.4f;
    public static final float CAGE_HALF_WIDTH  = 1.45f;
    public static final float CAGE_FLOOR_Y  = 0.30f;
    /**
     * The cage top, 0.30 + 3.6 = 3.9, is the hull's highest point, and the self-test expects it as
     * maxY.
     */
    public static final float CAGE_HEIGHT   = 3.6f;
    /** Stärke von Käfigboden und Eckpfosten. */
    public static final float CAGE_WALL     = 0.25f;

    private GhastLauncherGeometry() {}

    /** Vorderkante der Kabine. */
    public static float cabFront() { return -HALF_LENGTH + CAB_FRONT_OFFSET; } // −7.8

    public static float cabRear() { return cabFront() + CAB_DEPTH; } // −5.3
    public static float cabCentreZ(float side) { return side * 1.15f; } // links −1.15, rechts +1.15

    /**
     * Outer face of a cab half: 1.15 + 0.9 = 2.05.
     */
    public static float cabOuter() { return -cabCentreZ(-1f) + CAB_WIDTH / 2f; } // 2.05

    /**
     * CHASSIS_TOP + FLOOR_RISE (0.30 + 0.042), written out as a literal.
     */
    public static float cabFloor() { return 0.342f; }

    /**
     * 0.30 + 2.35 = 2.65.
     */
    public static float cabTop() { return CHASSIS_TOP + CAB_HEIGHT; }

    /** Größte halbe Breite: vordere Achsgruppe samt Trittstufen. */
    public static float widestHalfWidth() { return FRONT_HALF_WIDTH + STEP_DEPTH; }

    // --- Formbeschreibung --------------------------------------------------------

    /**
     * Beschreibt das ganze Fahrzeug.
     *
     * @param body      Abschnitt für Räder, Rahmen und Kabinenwände
     * @param zones     Abschnitte in der Reihenfolge
     *                  {@code LEFT_DOOR, RIGHT_DOOR, SEAT, TERMINAL, FEEDING, LAUNCH_BUTTON}
     * @param leftOpen  ob die linke Tür offen ist
     * @param rightOpen ob die rechte Tür offen ist
     */
    public static void describe(ShapeSink s, int body, int[] zones,
                                boolean leftOpen, boolean rightOpen) {
        // zones needs at least six entries in the order given above. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        int leftDoor  = zones[0];
        int rightDoor = zones[1];
        int seat      = zones[2];
        int terminal  = zones[3];
        int feeding   = zones[4];
        int launch    = zones[5];

        describeRunningGear(s, body);
        describeChassis(s, body);
        describeCab(s, body, leftDoor, rightDoor, seat, terminal, leftOpen, rightOpen);
        describeCage(s, feeding);

        // Das Startpult am Heck.
        s.box(launch, CONSOLE_X1, 0.10000001f, CONSOLE_Z1, CONSOLE_X2, CONSOLE_Y2, CONSOLE_Z2);
    }

    /** Das Startpult auf der Heckstufe. */
    public static final float CONSOLE_X1 = 6.5f;
    public static final float CONSOLE_X2 = 8.0f;
    public static final float CONSOLE_Y2 = 1.6f;
    public static final float CONSOLE_Z1 = -1.7f;
    public static final float CONSOLE_Z2 = -0.6f;

    /** Abstand der Kabine von der Fahrzeugfront. */
    public static final float CAB_FRONT_OFFSET = 0.2f;
    /** Wandstärke der Kabine. */
    public static final float WALL_THICK = 0.06f;
    /** Kabinenboden über der Ladefläche. */
    public static final float FLOOR_RISE = 0.042f;
    /** Türöffnung in x, gemessen ab der Kabinenvorderkante. */
    public static final float DOOR_X_FROM = 0.2f;
    public static final float DOOR_X_TO = 1.2f;
    /** Abstand der Türöffnung von Ladefläche und Dach. */
    public static final float DOOR_Y_INSET = 0.1f;
    /** Türgriff, gemessen ab der Kabinenvorderkante. */
    public static final float HANDLE_X_FROM = 0.7f;
    public static final float HANDLE_LENGTH = 0.12f;
    /** Höhen der beiden Trittstufen unter der Tür. */
    public static final float STEP_LOWER_Y = -0.51f;
    public static final float STEP_UPPER_Y = 0.09f;
    /** Tiefe der Trittstufen nach außen. */
    public static final float STEP_DEPTH = 0.3f;

    // --- Achsen: je zwei Räder und eine Welle -------------------------------------

    private static void describeRunningGear(ShapeSink s, int body) {
        for (int axle = 0; axle < 4; axle++) {
            float ax = axleX(axle);
            float halfWidth = axle < 2 ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            // The 0.1 inset keeps the outer wheel face inside the chassis. Front: inner 1.75,
            // wheel z 1.75..2.15. Rear: inner 1.0, wheel 1.0..1.4.
            float inner = halfWidth - WHEEL_WIDTH - 0.1f;
            for (int side = 0; side < 2; side++) {
                float z = side == 0 ? -(inner + WHEEL_WIDTH / 2f) : (inner + WHEEL_WIDTH / 2f);
                s.cylinderZ(body, z - WHEEL_WIDTH / 2f, z + WHEEL_WIDTH / 2f,
                        ax, CHASSIS_BOTTOM, WHEEL_RADIUS, 12);
            }
            // The shaft joins the two wheel inner faces at radius 0.09.
            s.cylinderZ(body, -inner, inner, ax, CHASSIS_BOTTOM, 0.09f, 8);
        }
    }

    // --- Rahmen: die Ladefläche, auf der alles Übrige sitzt -----------------------

    private static void describeChassis(ShapeSink s, int body) {
        // Two boxes meet at x = −4, giving the stepped width.
        s.box(body, -HALF_LENGTH, CHASSIS_BOTTOM, -FRONT_HALF_WIDTH,
                WIDTH_STEP_X, CHASSIS_TOP, FRONT_HALF_WIDTH);
        s.box(body, WIDTH_STEP_X, CHASSIS_BOTTOM, -REAR_HALF_WIDTH,
                HALF_LENGTH, CHASSIS_TOP, REAR_HALF_WIDTH);
    }

    // --- Kabine: zwei Hälften mit Tür, Sitz und Trittstufen, dazu das Terminal ----

    private static void describeCab(ShapeSink s, int body, int leftDoor, int rightDoor, int seat, int terminal,
                                    boolean leftOpen, boolean rightOpen) {
        float front = cabFront();
        float rear  = cabRear();
        float floor = cabFloor();
        float top   = cabTop();

        float halfCabW = CAB_WIDTH / 2f;
        // The opening is cabFront + DOOR_X_FROM/DOOR_X_TO, giving x −7.6..−6.6.
        float doorFront = front + DOOR_X_FROM;
        float doorRear  = front + DOOR_X_TO;
        // The opening spans y 0.4..2.55, which is 2.15 high against a player height of 1.8.
        float doorBottom = CHASSIS_TOP + DOOR_Y_INSET;
        float doorTop   = top - 0.10f;

        // Linke (side 0) und rechte (side 1) Kabinenhälfte.
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1f : 1f;
            float centre = cabCentreZ(sign);
            // For the left half (sign −1) zOut is −2.05 and zIn is −0.25. For the right half both
            // are mirrored.
            float zOut = centre + halfCabW * sign;
            float zIn  = centre - halfCabW * sign;
            int door = side == 0 ? leftDoor : rightDoor;
            boolean open = side == 0 ? leftOpen : rightOpen;

            float zLo = Math.min(zIn, zOut), zHi = Math.max(zIn, zOut);
            // Boden, Stirnwände, Innenwand und Dach der Kabinenhälfte.
            s.box(body, front, CHASSIS_TOP, zLo, rear, floor, zHi);
            s.box(body, front, CHASSIS_TOP, zLo, front + WALL_THICK, top, zHi);
            s.box(body, rear - WALL_THICK, CHASSIS_TOP, zLo, rear, top, zHi);
            s.box(body, front, CHASSIS_TOP, Math.min(zIn, zIn + WALL_THICK * sign),
                    rear, top, Math.max(zIn, zIn + WALL_THICK * sign));
            s.box(body, front, top - WALL_THICK, zLo, rear, top, zHi);

            float wLo = Math.min(zOut - WALL_THICK * sign, zOut);
            float wHi = Math.max(zOut - WALL_THICK * sign, zOut);
            // Die Außenwand rund um die Türöffnung gehört zur Tür.
            s.box(door, front, CHASSIS_TOP, wLo, doorFront, top, wHi);
            s.box(door, doorRear, CHASSIS_TOP, wLo, rear, top, wHi);
            s.box(door, doorFront, doorTop, wLo, doorRear, top, wHi);
            s.box(door, doorFront, CHASSIS_TOP, wLo, doorRear, doorBottom, wHi);
            // Offen ist die Türöffnung nur Zone, geschlossen ein Hindernis mit Griff.
            if (open) {
                // An open door contributes only a zone, so the self-test's sweep passes through
                // but rays still report the door.
                s.zone(door, doorFront, doorBottom, wLo, doorRear, doorTop, wHi);
            } else {
                s.box(door, doorFront, doorBottom, wLo, doorRear, doorTop, wHi);
                float handleZ = zOut + 0.03f * sign;
                // The handle height is fixed at y 1.3575..1.3975. It is offset 0.7 from the cab
                // front and sticks 0.03 outward from the wall.
                s.box(door, front + HANDLE_X_FROM, 1.3574998f, Math.min(handleZ, zOut),
                        front + HANDLE_X_FROM + HANDLE_LENGTH, 1.3974998f, Math.max(handleZ, zOut));
            }

            // Sitz in der Kabinenhälfte.
            s.zone(seat, front + 0.45f, floor, Math.min(centre, centre + 0.6f * sign),
                    front + 1.35f, floor + 1.2f, Math.max(centre, centre + 0.6f * sign));

            // Trittstufen unter der Tür.
            float stepInner = FRONT_HALF_WIDTH;
            float stepOuter = stepInner + STEP_DEPTH;
            // Each step is 0.06 thick. The top surfaces are −0.45 and 0.15, so rises from the
            // ground (−1.05) are 0.6, 0.6 and then 0.25 to the sill.
            for (float stepY : new float[] {STEP_LOWER_Y, STEP_UPPER_Y}) {
                s.box(body, doorFront - 0.05f, stepY, Math.min(sign * stepInner, sign * stepOuter),
                        doorRear + 0.05f, stepY + 0.06f, Math.max(sign * stepInner, sign * stepOuter));
            }
        }

        // Mittelblock zwischen den beiden Kabinenhälften.
        float gap = 0.25f;
        // Fills |z| < 0.25 between the inner walls up to y 1.7.
        s.box(body, front, CHASSIS_TOP, -gap, rear, 1.7f, gap);
        // Das Terminal an der Rückwand der linken Kabinenhälfte.
        float screenX = rear - WALL_THICK;
        float screenHalfW = 0.65f;
        float leftCentre = cabCentreZ(-1f);
        // A 0.10-deep zone in front of the left rear wall, 1.3 wide, centred at z −1.15.
        s.zone(terminal, screenX - 0.10f, 1.005f, leftCentre - screenHalfW,
                screenX, 1.8274999f, leftCentre + screenHalfW);
    }

    // --- Käfig -------------------------------------------------------------------

    /**
     * Der Käfig: Boden, vier Eckpfosten, Stäbe ringsum und zwei umlaufende Bänder,
     * alles in der Zone {@code feeding}.
     */
    private static void describeCage(ShapeSink s, int feeding) {
        // x −0.9..3.9, z ±1.45.
        float x1 = CAGE_CENTER_X - CAGE_HALF_LENGTH, x2 = CAGE_CENTER_X + CAGE_HALF_LENGTH;
        float z1 = -CAGE_HALF_WIDTH, z2 = CAGE_HALF_WIDTH;
        // The floor slab starts 0.1 below CAGE_FLOOR_Y, from 0.2 to 0.45.
        float y1 = CAGE_FLOOR_Y - 0.1f, y2 = CAGE_FLOOR_Y + CAGE_HEIGHT;

        s.box(feeding, x1, y1, z1, x2, y1 + CAGE_WALL, z2); // Boden
        // Vier Eckpfosten.
        for (int i = 0; i < 4; i++) {
            float px = (i & 1) == 0 ? x1 + CAGE_WALL * 0.5f : x2 - CAGE_WALL * 0.5f;
            float pz = (i & 2) == 0 ? z1 + CAGE_WALL * 0.5f : z2 - CAGE_WALL * 0.5f;
            s.cylinderY(feeding, CAGE_FLOOR_Y, CAGE_FLOOR_Y + CAGE_HEIGHT, px, pz, CAGE_WALL * 0.5f, 8);
        }
        // Stäbe ringsum.
        int barsLong = 9;
        int barsShort = 5;
        float bar = 0.06f;
        // Starting at 1 and stopping before barsLong skips the corners, which have posts. That
        // gives 8 bars per long side and 4 per short side.
        for (int i = 1; i < barsLong; i++) {
            float px = x1 + (x2 - x1) * i / barsLong;
            s.cylinderY(feeding, CAGE_FLOOR_Y, CAGE_FLOOR_Y + CAGE_HEIGHT, px, z1 + bar, bar, 6);
            s.cylinderY(feeding, CAGE_FLOOR_Y, CAGE_FLOOR_Y + CAGE_HEIGHT, px, z2 - bar, bar, 6);
        }
        for (int i = 1; i < barsShort; i++) {
            float pz = z1 + (z2 - z1) * i / barsShort;
            s.cylinderY(feeding, CAGE_FLOOR_Y, CAGE_FLOOR_Y + CAGE_HEIGHT, x1 + bar, pz, bar, 6);
            s.cylinderY(feeding, CAGE_FLOOR_Y, CAGE_FLOOR_Y + CAGE_HEIGHT, x2 - bar, pz, bar, 6);
        }
        // Zwei umlaufende Bänder, das obere knapp unter der Oberkante.
        float bandR = 0.07f;
        // The bands sit at y 2.1 and 3.83. The upper one is inset by its radius so it ends at the
        // cage top.
        for (float y : new float[] {CAGE_FLOOR_Y + 1.8f, y2 - bandR}) {
            s.cylinderX(feeding, x1, x2, y, z1 + bar, bandR, 6);
            s.cylinderX(feeding, x1, x2, y, z2 - bar, bandR, 6);
            s.cylinderZ(feeding, z1, z2, x1 + bar, y, bandR, 6);
            s.cylinderZ(feeding, z1, z2, x2 - bar, y, bandR, 6);
        }
    }

    public static VehicleHull buildHull(int body, int[] zones,
                                        boolean leftOpen, boolean rightOpen) {
        return VehicleHull.of(sink -> describe(sink, body, zones, leftOpen, rightOpen));
    }

    public static float axleX(int axle) {
        // Any index other than 0–2, including negatives, maps to AXLE_4_X.
        return switch (axle) {
            case 0 -> AXLE_1_X;
            case 1 -> AXLE_2_X;
            case 2 -> AXLE_3_X;
            default -> AXLE_4_X;
        };
    }
}
