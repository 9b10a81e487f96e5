package com.fenravan.iv.world.vehicle.mesh;

/**
 * Dependency-free checks for the mesh hull.
 *
 * <p>They check that the physical skin and the component zones are answered
 * separately, that the turned footprint follows the heading, and that queries
 * stay within a small number of exact triangle tests.</p>
 */
public final class VehicleHullCollisionSelfTest {
    private static final double EPSILON = 1.0e-9;

    private VehicleHullCollisionSelfTest() {
    }

    public static void main(String[] args) {
        int checks = 0;
        checks += headingMatchesRenderer();
        checks += zonesDoNotCollide();
        checks += footprintFollowsHeading();
        checks += theBvhKeepsQueriesCheap();
        checks += largeVehiclesStayAffordable();
        System.out.println("VehicleHullCollisionSelfTest: OK (" + checks + " checks)");
    }

    /**
     * Checks the nose direction derived from the heading angle at the four
     * quarter turns.
     */
    private static int headingMatchesRenderer() {
        int checks = 0;
        // Each row is yaw, expected nose x, expected nose z; the nose is (-cos, sin) of the
        // heading angle.
        double[][] cases = {{0, 0, 1}, {90, -1, 0}, {180, 0, -1}, {270, 1, 0}};
        for (double[] c : cases) {
            double theta = HullVehicle.headingRadians((float) c[0]);
            double nx = -Math.cos(theta);
            double nz = Math.sin(theta);
            require(Math.abs(nx - c[1]) < EPSILON && Math.abs(nz - c[2]) < EPSILON,
                    "Nasenrichtung bei Gierwinkel " + c[0] + " war (" + nx + "," + nz + ")");
            checks++;
        }
        return checks;
    }

    /**
     * A zone answers rays but does not block sweeps; the body blocks sweeps.
     */
    private static int zonesDoNotCollide() {
        VehicleHull hull = VehicleHull.of(shape -> {
            // The body spans y 0 to 1; the zone sits above it, y 2 to 3, so a vertical ray at x
            // -0.5 meets the zone first.
            shape.box(0, -2.0f, 0.0f, -1.0f, 2.0f, 1.0f, 1.0f);
            shape.zone(1, -1.0f, 2.0f, -0.5f, 0.0f, 3.0f, 0.5f);
        });

        require(hull.raycastSection(-0.5, 9.0, 0.0, -0.5, -9.0, 0.0) == 1,
                "der Klickbereich beantwortet keine Strahlen mehr");

        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(HULL_RAY_BUDGET);
        // This small box starts inside the zone's height band and moves through it along Z; only
        // the physical skin may stop it.
        TriangleMesh.Sweep through = hull.sweep(-0.5, 2.5, 0.0, 0.05, 0.05, 0.05, AXIS_ALIGNED, 0, 0, 1.5, scratch);
        require(!through.hit(), "der Klickbereich ist ein Hindernis geworden — damit steht man im eigenen Fahrzeug fest");

        // Starts at z -3, outside the body, and moves 3 along Z into it, so it must hit.
        TriangleMesh.Sweep into = hull.sweep(0.0, 0.5, -3.0, 0.05, 0.05, 0.05, AXIS_ALIGNED, 0, 0, 3.0, scratch);
        require(into.hit(), "der Körper hält nichts mehr auf");
        return 3;
    }

    /**
     * The world footprint of a long body swaps its long axis as the heading
     * turns, and grows on the diagonal.
     */
    private static int footprintFollowsHeading() {
        VehicleHull hull = VehicleHull.of(shape -> shape.box(0, -8.0f, 0.0f, -2.0f, 8.0f, 3.0f, 2.0f));
        double length = hull.halfLengthX();
        double width = hull.halfWidthZ();
        require(Math.abs(length - 8.0) < EPSILON, "Hüllenlänge");
        require(Math.abs(width - 2.0) < EPSILON, "Hüllenbreite");

        double[] ahead = footprint(hull, 0.0f);
        // Yaw 0 makes the body long on Z: footprint is {2, 8} for half length 8 and half width 2.
        require(Math.abs(ahead[0] - 2.0) < EPSILON && Math.abs(ahead[1] - 8.0) < EPSILON,
                "bei Gierwinkel 0 muss das Fahrzeug auf Z lang sein, ist x=" + ahead[0] + " z=" + ahead[1]);

        double[] across = footprint(hull, 90.0f);
        require(Math.abs(across[0] - 8.0) < EPSILON && Math.abs(across[1] - 2.0) < EPSILON,
                "bei Gierwinkel 90 muss das Fahrzeug auf X lang sein, ist x=" + across[0] + " z=" + across[1]);

        double[] skewed = footprint(hull, 45.0f);
        // At 45 degrees both extents are about 7.07, above the half width of 2 on either axis.
        require(skewed[0] > width && skewed[1] > width, "diagonaler Grundriss zu klein");
        return 5;
    }

    /**
     * A grid of 196 small boxes, more than 1000 triangles in the physical skin.
     * A sweep near one edge may test only a fraction of them.
     */
    private static int theBvhKeepsQueriesCheap() {
        VehicleHull hull = VehicleHull.of(shape -> {
            for (int ix = 0; ix < 14; ix++) {
                for (int iz = 0; iz < 14; iz++) {
                    float x = -7.0f + ix;
                    float z = -7.0f + iz;
                    // 14 by 14 boxes of 0.6 on a 1-unit grid leave gaps; at 12 triangles each the
                    // skin has over 2000 triangles.
                    shape.box(0, x, 0.0f, z, x + 0.6f, 1.0f, z + 0.6f);
                }
            }
        });
        int total = hull.solidTriangleCount();
        require(total > 1_000, "Testnetz zu klein, um etwas zu zeigen: " + total);

        // The large budget keeps the count from being cut short, so triangleTests reports the real
        // work.
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(1 << 20);
        scratch.reset();
        // The sweep starts at x -9, left of the grid, moving 1 unit, so it only nears the first
        // column.
        hull.sweep(-9.0, 0.5, 0.0, 0.3, 0.9, 0.3, AXIS_ALIGNED, 1.0, 0.0, 0.0, scratch);
        int tested = scratch.triangleTests();
        // Under a quarter of all triangles may be tested, or the hierarchy is no longer pruning.
        require(tested < total / 4,
                "die Abfrage hat " + tested + " von " + total + " Dreiecken geprüft — der BVH sortiert nicht mehr vor");
        return 2;
    }

    /** Triangle test budget of one hull ray query. */
    private static final int HULL_RAY_BUDGET = 4_096;

    /**
     * A large test hull: a 52-block body with many cylinders and side boxes.
     *
     * <p>Measures the triangle tests of a lengthwise ray, a short step and one
     * long sweep, and checks them against fixed limits.</p>
     */
    private static int largeVehiclesStayAffordable() {
        VehicleHull hull = VehicleHull.of(shape -> {
            shape.box(0, -26.0f, -1.5f, -3.0f, 26.0f, 2.5f, 3.0f);
            for (int wheel = 0; wheel < 40; wheel++) {
                // Spreads 40 cylinders evenly from x -26 to +26: the last one starts at -26 +
                // 52*39/39 = 26.
                float cx = -26.0f + (52.0f * wheel / 39.0f);
                shape.cylinderX(0, cx, cx + 0.6f, 0.5f, 0.0f, 2.6f, 10);
            }
            for (int side = 0; side < 2; side++) {
                float rail = side == 0 ? 1.0f : -1.0f;
                for (int seg = 0; seg < 24; seg++) {
                    // Rails are placed from |z| 3 to 28 on each side, stepping 25/23 per segment.
                    float z = rail * (3.0f + (25.0f * seg / 23.0f));
                    shape.box(0, -8.0f - seg * 0.4f, 0.0f, z, 10.0f - seg * 0.2f, 0.5f, z + 0.5f);
                }
            }
            for (int seg = 0; seg < 8; seg++) {
                float z = -20.0f + (40.0f * seg / 7.0f);
                shape.cylinderX(0, 6.0f, 12.0f, -1.5f, z, 1.4f, 10);
            }
        });
        int total = hull.solidTriangleCount();
        require(total > 2_000, "Testrumpf zu klein: " + total);

        TriangleMesh.Scratch ray = new TriangleMesh.Scratch(1 << 20);
        ray.reset();
        hull.solidMesh().raycast(-40.0, 0.5, 0.0, 40.0, 0.5, 0.0, ray);
        int rayTests = ray.triangleTests();

        TriangleMesh.Scratch step = new TriangleMesh.Scratch(1 << 20);
        step.reset();
        hull.sweep(0.0, 1.0, 0.0, 0.3, 0.9, 0.3, AXIS_ALIGNED, 0.4, 0.0, 0.0, step);
        int stepTests = step.triangleTests();

        // One long sweep across the whole body.
        step.reset();
        hull.sweep(-30.0, 1.0, 0.0, 0.3, 0.9, 0.3, AXIS_ALIGNED, 60.0, 0.0, 0.0, step);
        int burstTests = step.triangleTests();

        System.out.printf("  Grossfahrzeug (56 Bloecke): %d Dreiecke. Strahl %d (%.1f%%), normaler Schritt %d (%.1f%%), 60-Block-Sprung %d (%.1f%%).%n",
                total, rayTests, 100.0 * rayTests / total, stepTests, 100.0 * stepTests / total, burstTests, 100.0 * burstTests / total);

        // Worst case for one movement: three passes of the long sweep, stacked eight times.
        int perMovePass = burstTests * 3;
        int commandBoundStack = 8;
        int worstHeavyMove = perMovePass * commandBoundStack;
        require(worstHeavyMove < 32_768,
                "eine Bewegung an diesem Fahrzeug braucht bis zu " + worstHeavyMove
                        + " Dreiecksproben — das Transaktionsbudget von 131072 wird knapp");

        // A lengthwise ray has to stay well below the hull's ray budget.
        require(rayTests < 2048,
                "ein Strahl der Länge nach prüft " + rayTests + " Dreiecke, das Hüllenbudget ist " + HULL_RAY_BUDGET);
        return 4;
    }

    /**
     * Row-major identity: three unit axes, so the moving box stays axis aligned in shape space.
     */
    private static final double[] AXIS_ALIGNED = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    private static double[] footprint(VehicleHull hull, float yaw) {
        return hull.worldHalfExtents(yaw);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("VehicleHullCollisionSelfTest: " + message);
        }
    }
}
