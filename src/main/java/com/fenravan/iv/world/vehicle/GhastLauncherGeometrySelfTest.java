/*
 * Builds the Ghast launcher hull with both doors open, zone sections 0 to 5 and body section 6,
 * then runs four check groups from main. Each group returns how many conditions it verified. Any
 * failed condition throws through require, so the summary line prints only when all of them pass.
 * The groups compare the hull bounds with the geometry constants, cast rays from a standing
 * player's eye at each zone, sweep a player-sized box through the door, into the wall beside it
 * and past the seat, and check the step heights up to the door threshold. A last pass prints
 * triangle counts.
 */
package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

/**
 * Prüft die Hülle des Ghast-Werfers.
 *
 * <p>Geprüft wird, was man mit ihr anfangen kann: stimmen die Maße, ist jede
 * Zone erreichbar, geht man durch die Tür statt dagegen, und lässt sich die
 * Kabine über die Trittstufen erreichen.
 */
public final class GhastLauncherGeometrySelfTest {

    private GhastLauncherGeometrySelfTest() {}

    /**
     * The geometry is built from float constants, so compared doubles can differ in the low
     * digits; 1e-4 absorbs that.
     */
    private static final double TOLERANCE = 1e-4;

    /**
     * Kept apart from the zone numbers 0 to 5, so a ray result of 6 can be told from any zone in
     * failure messages.
     */
    private static final int BODY = 6;
    /** Abschnittsnummern der Zonen, in der Reihenfolge von {@link #ZONE_NAMES}. */
    private static final int[] ZONES = { 0, 1, 2, 3, 4, 5 };
    /**
     * Indexed by section number, which works because ZONES holds 0 to 5 in the order describe
     * takes them.
     */
    private static final String[] ZONE_NAMES = {
            "LEFT_DOOR", "RIGHT_DOOR", "SEAT", "TERMINAL", "FEEDING", "LAUNCH_BUTTON" };
    /** Blickhöhe einer stehenden Spielerfigur über den Füßen. */
    private static final double EYE = 1.62;
    /** Maße einer Spielerfigur. */
    private static final double PLAYER_WIDTH = 0.6;
    private static final double PLAYER_HEIGHT = 1.8;
    /** Stufenhöhe, die ein Spieler ohne Sprung nimmt. */
    private static final double MAX_STEP_UP = 0.6;
    /** Achsenparallele Ausrichtung für Durchläufe. */
    private static final double[] AXIS_ALIGNED = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

    /**
     * Both doors are built open, which the walk-through check needs: an open opening is only a
     * zone, while a closed one is a solid box.
     */
    public static void main(final String[] args) {
        final VehicleHull hull = GhastLauncherGeometry.buildHull(BODY, ZONES, true, true);
        int passed = 0;

        passed += boundsMatchTheVehicle(hull);
        passed += everyZoneIsReachable(hull);
        passed += theCabIsWalkable(hull);
        passed += theCabCanBeClimbed();
        reportQueryCost(hull);

        System.out.println("GhastLauncherGeometrySelfTest: OK (" + passed + " checks)");

    }

    /**
     * Sweeps a box with half extents 0.3, 0.9, 0.3, which is the player's size, from z = -4 by 8
     * across the vehicle. It then reads from the scratch how many triangles that sweep tested;
     * dividing by at least 1 keeps the percentage defined when there are no solid triangles.
     */
    private static void reportQueryCost(final VehicleHull hull) {
        final double[] identity = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
        final TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 20);
        scratch.reset();
        hull.sweep(0, 1, -4, 0.3, 0.9, 0.3, identity, 0, 0, 8.0, scratch);
        final int sweepTested = scratch.triangleTests();

        scratch.reset();
        hull.raycast(-6.5, 2.0, -5.0, -6.5, 1.0, 0);

        System.out.printf("  Netz: %d Dreiecke fuer Strahlen, %d fuer Koerper. "
                        + "Ein Durchlauf quer durchs Fahrzeug prueft %d davon (%.1f%%).%n",
                hull.triangleCount(), hull.solidTriangleCount(), sweepTested,
                100.0 * sweepTested / Math.max(1, hull.solidTriangleCount()));
    }

    /** Die Grenzen der Hülle stimmen mit den Fahrzeugmaßen überein. */
    private static int boundsMatchTheVehicle(final VehicleHull hull) {
        // Expected extremes: length ±8 from HALF_LENGTH 16 / 2; width ±2.55, the outer step edge
        // at 2.25 + 0.3; bottom -0.50 - 0.55 = -1.05, the tire underside, which must also equal
        // Y_GROUND_OFFSET negated; top 0.30 + 3.6 = 3.9, the cage top. The returned 5 counts the
        // require calls.
        final TriangleMesh.Box b = hull.bounds();
        require(near(b.minX(), -GhastLauncherGeometry.HALF_LENGTH)
                        && near(b.maxX(), GhastLauncherGeometry.HALF_LENGTH),
                "Länge weicht ab: " + b.minX() + " .. " + b.maxX());
        final double widest = GhastLauncherGeometry.widestHalfWidth();
        require(near(b.minZ(), -widest) && near(b.maxZ(), widest),
                "Breite weicht ab: " + b.minZ() + " .. " + b.maxZ() + ", erwartet ±" + widest);
        // Die Unterkante der Räder ist die Unterkante der Hülle.
        final double floor = GhastLauncherGeometry.CHASSIS_BOTTOM - GhastLauncherGeometry.WHEEL_RADIUS;
        require(near(b.minY(), floor), "Bodenkante " + b.minY() + " statt " + floor);
        require(near(-floor, GhastLauncherGeometry.Y_GROUND_OFFSET),
                "Y_GROUND_OFFSET passt nicht zur Reifenunterkante");

        final double cageTop = GhastLauncherGeometry.CAGE_FLOOR_Y + GhastLauncherGeometry.CAGE_HEIGHT;
        require(near(b.maxY(), cageTop), "Oberkante " + b.maxY() + " statt " + cageTop);
        return 5;
    }

    /**
     * Each shot row holds the eye position, the target point and the zone that must be hit first.
     * The door shots aim at x = -7.8 + 1.2 + 0.3 = -6.3, which lies behind the opening at -7.6 to
     * -6.6, on the outer wall strip that the geometry assigns to the door section.
     */
    private static int everyZoneIsReachable(final VehicleHull hull) {
        final double deck = GhastLauncherGeometry.CHASSIS_TOP;
        final double ground = GhastLauncherGeometry.CHASSIS_BOTTOM - GhastLauncherGeometry.WHEEL_RADIUS;
        final double cabRear = GhastLauncherGeometry.cabRear();
        final double cabOuter = GhastLauncherGeometry.cabOuter();
        final double cabFloor = GhastLauncherGeometry.cabFloor();
        final double cageFront = GhastLauncherGeometry.CAGE_CENTER_X
                + GhastLauncherGeometry.CAGE_HALF_LENGTH;
        // Höhe des unteren Käfigbands.
        final double cageBandY = (double) GhastLauncherGeometry.CAGE_FLOOR_Y + 1.8f;

        // Schüsse vom Auge eines stehenden Spielers auf jede Zone.
        final double doorWallX = GhastLauncherGeometry.cabFront() + 1.20f + 0.30;

        // The side cage shot aims at z = -1.39, the bar line at -1.45 + 0.06, at band height 0.30
        // + 1.8. The rear cage shot aims at x 3.775, z 1.325, the centre of the corner post 0.125
        // inside x 3.9 and z 1.45. Both console targets lie inside its box, x 6.5 to 8.0 and z
        // -1.7 to -0.6.
        final double[][] shots = {
                // Türen: von außen auf die Außenwände.
                { doorWallX, ground + EYE, -4.5, doorWallX, 1.0, -cabOuter, 0 },
                { doorWallX, ground + EYE, 4.5, doorWallX,   1.0, cabOuter,  1 },
                // Sitz.
                { -6.0, deck + EYE, -1.2, -6.9, 0.8, -1.2, 2 },
                // Terminal: vom Kabinenboden aus.
                { -7.0, cabFloor + EYE, -1.2, cabRear - 0.2, cabFloor + 1.2, -1.2, 3 },
                // Käfig: von der Seite und vom Heck aus.
                { 1.5, deck + EYE, -2.60, 1.5, cageBandY, -1.39f, 4 },
                { 6.0, ground + EYE, 0.0, cageFront - 0.125, 1.5, 1.325f, 4 },
                // Startpult: von der Ladefläche und vom Boden aus.
                { 5.0, deck + EYE, -1.2, 7.2, 1.0, -1.2, 5 },
                { 9.5, ground + EYE, -1.2, 7.2, 1.0, -1.2, 5 },
        };
        // The last entry of each row is the expected section, stored as a double and cast back to
        // int.
        for (final double[] s : shots) {
            final int hit = castTo(hull, s[0], s[1], s[2], s[3], s[4], s[5]);
            final int want = (int) s[6];
            require(hit == want, "Zone " + ZONE_NAMES[want]
                    + " nicht erreichbar von (" + s[0] + ", " + s[1] + ", " + s[2]
                    + "), getroffen: " + describe(hit));
        }

        return shots.length;
    }

    /**
     * Durch die offene Tür kommt man hinein, durch die Wand daneben nicht, und der
     * Sitz versperrt den Weg in der Kabine nicht.
     */
    private static int theCabIsWalkable(final VehicleHull hull) {
        final TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 16);
        // The first three conditions check the constants alone: opening width 1.2 - 0.2 = 1.0 >
        // 0.6, opening height 2.65 - 0.1 - 0.30 - 0.1 = 2.15 > 1.8, and cab height 2.35 > 1.8.
        require(GhastLauncherGeometry.DOOR_X_TO - GhastLauncherGeometry.DOOR_X_FROM > PLAYER_WIDTH,
                "Türöffnung " + (GhastLauncherGeometry.DOOR_X_TO - GhastLauncherGeometry.DOOR_X_FROM)
                        + " zu schmal für 0,6");
        require(GhastLauncherGeometry.cabTop() - GhastLauncherGeometry.DOOR_Y_INSET
                        - GhastLauncherGeometry.CHASSIS_TOP - GhastLauncherGeometry.DOOR_Y_INSET > PLAYER_HEIGHT,
                "Türöffnung " + (GhastLauncherGeometry.cabTop() - GhastLauncherGeometry.DOOR_Y_INSET
                        - GhastLauncherGeometry.CHASSIS_TOP - GhastLauncherGeometry.DOOR_Y_INSET)
                        + " zu niedrig für 1,8");
        require(GhastLauncherGeometry.CAB_HEIGHT > PLAYER_HEIGHT, "Kabine niedriger als ein Spieler");

        // Mitte der Türöffnung, auf Höhe der Schwelle, eine Spielerbreite vor der Außenwand.
        final double doorX = GhastLauncherGeometry.cabFront()
                + (GhastLauncherGeometry.DOOR_X_FROM + GhastLauncherGeometry.DOOR_X_TO) / 2.0;
        final double floor = GhastLauncherGeometry.CHASSIS_TOP + GhastLauncherGeometry.DOOR_Y_INSET;
        final double outside = -GhastLauncherGeometry.cabOuter() - PLAYER_WIDTH;
        // The box starts centred at x -7.1, the middle of the opening. At y 1.3 it spans 0.4 to
        // 2.2, inside the opening. It starts at z -2.65 and moves 1.4 along z, past the wall at
        // -2.05, and it must hit nothing.
        final TriangleMesh.Sweep entering = hull.sweep(doorX, floor + 0.9, outside, 0.3, 0.9, 0.3,
                AXIS_ALIGNED, 0.0, 0.0, 1.4, scratch);
        require(!entering.hit(), "durch die Tür kommt man nicht hinein — die Kabine ist wieder ein Klotz");

        // At x -7.55 the box spans -7.85 to -7.25, which overlaps the wall strip from the cab
        // front at -7.8 to the opening at -7.6, so the same sweep must be stopped.
        final double wallX = GhastLauncherGeometry.cabFront() + 0.25;
        final TriangleMesh.Sweep intoWall = hull.sweep(wallX, floor + 0.9, outside, 0.3, 0.9, 0.3,
                AXIS_ALIGNED, 0.0, 0.0, 1.4, scratch);
        require(intoWall.hit(), "die Kabinenwand hält niemanden mehr auf");

        // Starts inside the left half at z -1.55 and moves 0.9 along x through the seat zone at x
        // -7.35 to -6.45; the seat is only a zone, so nothing may be hit.
        final TriangleMesh.Sweep pastSeat = hull.sweep(GhastLauncherGeometry.cabFront() + 0.7, floor + 0.9,
                -GhastLauncherGeometry.cabOuter() + 0.5, 0.3, 0.9, 0.3, AXIS_ALIGNED, 0.9, 0.0, 0.0, scratch);
        require(!pastSeat.hit(), "der Sitz ist ein Hindernis geworden");
        return 6;
    }

    /**
     * Vom Boden über die beiden Trittstufen bis zur Türschwelle ist keine Stufe höher,
     * als ein Spieler ohne Sprung steigt.
     */
    private static int theCabCanBeClimbed() {
        final double ground = GhastLauncherGeometry.CHASSIS_BOTTOM - GhastLauncherGeometry.WHEEL_RADIUS;
        final double floor = GhastLauncherGeometry.CHASSIS_TOP + GhastLauncherGeometry.DOOR_Y_INSET;

        final double[] rungs = { ground,                                  // Boden
                GhastLauncherGeometry.STEP_LOWER_Y + 0.06,                // untere Trittstufe
                GhastLauncherGeometry.STEP_UPPER_Y + 0.06,                // obere Trittstufe
                floor };                                                  // Türschwelle
        // With each step top at stepY plus the 0.06 step thickness, the rises from ground -1.05
        // through -0.45 and 0.15 to the threshold 0.4 are 0.60, 0.60 and 0.25. The 1e-6 margin
        // lets the two rises of exactly 0.6 pass despite rounding.
        for (int i = 1; i < rungs.length; i++) {
            final double rise = rungs[i] - rungs[i - 1];
            require(rise <= MAX_STEP_UP + 1e-6, "Stufe " + i + " ist " + rise
                    + " hoch — mehr als die 0.6, die ein Spieler von allein schafft");
        }
        return rungs.length - 1;
    }

    /**
     * Extends the eye-to-target direction to a fixed 12 units, so a target just short of a zone,
     * such as the terminal shot, still reaches it. Eye and target must differ, or the length is
     * zero. The result is the section hit first, negative for none, as describe reads it.
     */
    private static int castTo(final VehicleHull hull, final double ex, final double ey, final double ez,
                              final double tx, final double ty, final double tz) {
        final double dx = tx - ex, dy = ty - ey, dz = tz - ez;
        final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        final double reach = 12.0 / length;   // zwölf Meter weit
        return hull.raycastSection(ex, ey, ez, ex + dx * reach, ey + dy * reach, ez + dz * reach);
    }

    /**
     * Turns a section number into a name for failure messages; a number that is neither the body
     * nor a known zone gets a generic label.
     */
    private static String describe(final int section) {
        if (section < 0) return "nichts";
        if (section == BODY) return "Karosserie";
        return section < ZONE_NAMES.length ? ZONE_NAMES[section] : "Abschnitt " + section;
    }

    private static boolean near(final double a, final double b) {
        return Math.abs(a - b) < TOLERANCE;
    }

    /**
     * Throws explicitly instead of using assert, so the checks run even with assertions disabled,
     * and the first failure ends main before the summary.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) throw new AssertionError("GhastLauncherGeometrySelfTest: " + message);
    }
}
