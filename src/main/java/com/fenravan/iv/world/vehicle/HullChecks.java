package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

/** Assertions shared by the hull checks, so each vehicle can be checked the same way. */
public final class HullChecks {

    /**
     * Bounds must match within this absolute distance. near() compares strictly, so a difference
     * of exactly 0.0001 fails.
     */
    private static final double TOLERANCE = 0.0001;

    /** Player bounding box dimensions. */
    public static final double PLAYER_WIDTH = 0.6;
    public static final double PLAYER_HEIGHT = 1.8;

    private HullChecks() {
    }

    /** Identity rotation. */
    public static final double[] AXIS_ALIGNED = {
        1, 0, 0,
        0, 1, 0,
        0, 0, 1,
    };

    /** The hull's bounds are the model's extents on every axis. Returns the number of assertions made. */
    public static int boundsMatch(String vehicle, VehicleHull hull,
                                  double length, double halfWidth, double bottom, double top) {
        // The x extent is checked against ±length, so callers pass the half-length here. The z
        // extent is checked against ±halfWidth.
        TriangleMesh.Box b = hull.bounds();
        require(vehicle, near(b.minX(), -length) && near(b.maxX(), length),
            "Länge " + b.minX() + " .. " + b.maxX() + ", erwartet ±" + length);
        require(vehicle, near(b.minZ(), -halfWidth) && near(b.maxZ(), halfWidth),
            "Breite " + b.minZ() + " .. " + b.maxZ() + ", erwartet ±" + halfWidth);
        require(vehicle, near(b.minY(), bottom), "Unterkante " + b.minY() + " statt " + bottom);
        require(vehicle, near(b.maxY(), top), "Oberkante " + b.maxY() + " statt " + top);
        // One count for each require call above. Keep this in step if a check is added or removed.
        return 4;
    }

    /** Standing on the roof lands on it, not through it. */
    public static int deckCarriesAPlayer(String vehicle, VehicleHull hull,
                                         double deckX, double deckY, double deckZ) {
        // Drop a player-sized box from above the deck and expect it to be stopped.
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(65_536);
        // The box starts 2.0 above the deck and moves 3.0 down, ending 1.0 below deckY. Half
        // extents 0.3, 0.9, 0.3 give a 0.6 × 1.8 box, which matches PLAYER_WIDTH and
        // PLAYER_HEIGHT.
        TriangleMesh.Sweep landing = hull.sweep(deckX, deckY + 2.0, deckZ,
            0.3, 0.9, 0.3, AXIS_ALIGNED,
            0.0, -3.0, 0.0, scratch);
        require(vehicle, landing.hit(), "man fällt bei x=" + deckX + " durch das Dach");
        return 1;
    }

    /** Walking along the vehicle at the given z hits nothing. */
    public static int nothingBlocksAlongside(String vehicle, VehicleHull hull,
                                             double length, double atZ) {
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(65_536);
        // The sweep starts 1.0 before -length and travels length*2 + 2.0. With length 3.25 it runs
        // from x = -4.25 to 4.25, so it clears both ends of the hull.
        TriangleMesh.Sweep alongside = hull.sweep(-length - 1.0, 0.9, atZ,
            0.3, 0.9, 0.3, AXIS_ALIGNED,
            length * 2 + 2.0, 0.0, 0.0, scratch);
        require(vehicle, !alongside.hit(),
            "bei z=" + atZ + " steht noch etwas im Weg — die Hülle ist zu breit");
        return 1;
    }

    /** A ray through {@code from..to} must report {@code section}. */
    public static int rayFinds(String vehicle, VehicleHull hull, int section, String part,
                               double fx, double fy, double fz, double tx, double ty, double tz) {
        // The section numbers must match exactly. Any other section, including a miss, fails the
        // check.
        int hit = hull.raycastSection(fx, fy, fz, tx, ty, tz);
        require(vehicle, hit == section, part + " nicht getroffen, stattdessen Abschnitt " + hit);
        return 1;
    }

    /** A small box swept through a click zone must not be stopped by it. */
    public static int zoneDoesNotBlock(String vehicle, VehicleHull hull,
                                       double x, double y, double z, double dx, double dy, double dz) {
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(65_536);
        // The box is 0.1 on a side, small enough to fit inside a click zone without touching
        // neighbouring solid faces.
        TriangleMesh.Sweep through = hull.sweep(x, y, z,
            0.05, 0.05, 0.05, AXIS_ALIGNED,
            dx, dy, dz, scratch);
        require(vehicle, !through.hit(),
            "ein Klickbereich hält auf — damit steht man im eigenen Fahrzeug fest");
        return 1;
    }

    /** Prints the hull's triangle counts and how many triangles one ordinary step tests. */
    public static void reportCost(String vehicle, VehicleHull hull) {
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1_048_576);
        // Resetting before the sweep makes triangleTests() count only this one 0.4 step along x.
        scratch.reset();
        hull.sweep(0, 1.0, 0, 0.3, 0.9, 0.3, AXIS_ALIGNED, 0.4, 0, 0, scratch);
        int step = scratch.triangleTests();

        // Math.max(1, ...) keeps a hull with no solid triangles from dividing by zero.
        System.out.printf(
            "  %-22s %5d Dreiecke (Strahl) / %5d (Koerper), normaler Schritt prueft %3d (%.1f%%)%n",
            vehicle, hull.triangleCount(), hull.solidTriangleCount(), step,
            100.0 * step / Math.max(1, hull.solidTriangleCount()));
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) < TOLERANCE;
    }

    /**
     * This throws explicitly, so it fails even when the JVM runs without -ea.
     */
    public static void require(String vehicle, boolean condition, String message) {
        if (!condition) throw new AssertionError(vehicle + ": " + message);
    }
}
