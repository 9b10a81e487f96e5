/*
 * Checks a launch solver against a tick-by-tick flight simulation under constant gravity with no
 * drag. solve turns a target offset into a per-tick velocity and a flight length in ticks. fly
 * replays that velocity and records the closest approach to the target and the highest point
 * reached. The three check groups call fly on flat, diagonal, uphill and downhill targets. require
 * throws AssertionError on the first failed condition, so main prints its OK line with the summed
 * count only when every group passed.
 */
package com.fenravan.iv.world.entity;

/**
 * Self test for the fireball launch solve.
 *
 * Flies the solved launch tick by tick under constant gravity and checks that it reaches the
 * target at every range, climbs to a sensible apex and works uphill and downhill.
 */
public final class GhastFireballTrajectorySelfTest {
    private GhastFireballTrajectorySelfTest() {
    }

    /**
     * Each group returns how many targets it checked, and any failure aborts before the print.
     */
    public static void main(String[] args) {
        int checks = 0;
        checks += everyRangeIsHit();
        checks += everyRangeClimbs();
        checks += uphillAndDownhillWork();
        System.out.println("GhastFireballTrajectorySelfTest: OK (" + checks + " checks)");
    }

    /** The constants of the launch solve. */
    private static final double FALL_PER_TICK = 0.06D;
    private static final double APEX_PER_REACH = 0.55D;
    private static final double MIN_APEX = 40.0D;
    private static final double MAX_APEX = 160.0D;

    private static final double ACCEPTABLE_MISS = 0.01D;
    private static final int MAX_FLIGHT_TICKS = 400;

    /**
     * Returns {vx, vy, vz, flight ticks}. The apex is 0.55 of the horizontal reach, clamped to
     * 40..160 and raised to at least 40 above the target. The flight length is the rise time to
     * the apex plus the fall time down to the target height. For reach 100 and dy 0 the apex is 55
     * and the estimate is 42.82 + 42.82 = 85.63, so the flight is 86 ticks.
     */
    private static double[] solve(double dx, double dy, double dz) {
        double reach = Math.sqrt(dx * dx + dz * dz);
        double apex = Math.min(MAX_APEX, Math.max(MIN_APEX, reach * APEX_PER_REACH));
        apex = Math.max(apex, dy + MIN_APEX);

        // Both terms come from h = g·t²/2; the first is sqrt(2·g·apex)/g, which equals
        // sqrt(2·apex/g).
        double estimate = Math.sqrt(2.0D * FALL_PER_TICK * apex) / FALL_PER_TICK
                + Math.sqrt(2.0D * Math.max(0.1D, apex - dy) / FALL_PER_TICK);
        // At least one tick, so the divisions below never divide by zero.
        long flight = Math.max(1L, Math.round(estimate));
        // Matches fly, which subtracts gravity before moving, so after n ticks y = n·vy −
        // g·n(n+1)/2; solving y = dy gives this vy. For 86 ticks at dy 0 that is 0.06·86·87/2/86 =
        // 2.61.
        double rise = (dy + FALL_PER_TICK * flight * (flight + 1L) / 2.0D) / flight;
        return new double[] {dx / flight, rise, dz / flight, flight};
    }

    /** Flies the solved launch and returns the closest miss, the apex and the flight ticks. */
    private static double[] fly(double dx, double dy, double dz) {
        double[] v = solve(dx, dy, dz);
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        double vx = v[0];
        double vy = v[1];
        double vz = v[2];
        double closest = Double.MAX_VALUE;
        double apex = 0.0D;

        // Stops once the shell is falling and more than 5 below the target height, since it can
        // only move further away; otherwise the loop runs at most 400 ticks.
        for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
            vy -= FALL_PER_TICK;
            x += vx;
            y += vy;
            z += vz;
            apex = Math.max(apex, y);
            double ex = x - dx;
            double ey = y - dy;
            double ez = z - dz;
            closest = Math.min(closest, Math.sqrt(ex * ex + ey * ey + ez * ez));
            if (vy < 0.0D && y < dy - 5.0D) {
                break;
            }
        }
        return new double[] {closest, apex, v[3]};
    }

    private static int everyRangeIsHit() {
        int checks = 0;
        // Flat targets along x. At 1000 blocks the apex is capped at 160 and the flight takes 146
        // ticks, under the 400-tick cap.
        for (double reach : new double[] {8, 20, 50, 100, 200, 350, 600, 1000}) {
            double[] result = fly(reach, 0.0D, 0.0D);
            require(result[0] <= ACCEPTABLE_MISS,
                    "auf " + reach + " Blöcke verfehlt die Kugel um " + result[0]);
            require(result[2] <= MAX_FLIGHT_TICKS,
                    "auf " + reach + " Blöcke braucht sie " + result[2] + " Ticks");
            checks++;
        }
        for (double reach : new double[] {30, 150, 400}) {
            // Splits the reach equally over x and z, so the horizontal distance is still the
            // reach.
            double d = reach / Math.sqrt(2.0D);
            require(fly(d, 0.0D, d)[0] <= ACCEPTABLE_MISS,
                    "diagonal auf " + reach + " Blöcke verfehlt sie");
            checks++;
        }
        return checks;
    }

    private static int everyRangeClimbs() {
        int checks = 0;
        for (double reach : new double[] {8, 20, 50, 200, 600}) {
            double apex = fly(reach, 0.0D, 0.0D)[1];
            // The margins of 4 below MIN_APEX and 16 above MAX_APEX let the simulated peak differ
            // from the apex the solve aimed for.
            require(apex >= MIN_APEX - 4.0D, "auf " + reach + " Blöcke steigt sie nur " + apex
                    + " hoch");
            require(apex <= MAX_APEX + 16.0D, "auf " + reach + " Blöcke steigt sie " + apex
                    + " — zu hoch");
            checks++;
        }
        return checks;
    }

    private static int uphillAndDownhillWork() {
        int checks = 0;
        for (double dy : new double[] {-60, -20, 0, 20, 60, 120}) {
            // With a reach of 150 the flat apex is 82.5. At dy 60 the dy + 40 floor raises it to
            // 100, and at dy 120 to 160.
            double[] result = fly(150.0D, dy, 0.0D);
            require(result[0] <= ACCEPTABLE_MISS,
                    "mit " + dy + " Höhenunterschied verfehlt sie um " + result[0]);
            // fly starts its apex at 0, so for the negative offsets this holds from the launch
            // height alone.
            require(result[1] > dy, "der Scheitel " + result[1] + " liegt nicht über dem Ziel " + dy);
            checks++;
        }
        return checks;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("GhastFireballTrajectorySelfTest: " + message);
        }
    }
}
