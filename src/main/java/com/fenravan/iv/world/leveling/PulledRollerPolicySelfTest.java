/*
 * Runs fixed-value checks against PulledRollerPolicy and LevelingFootprint, and main prints its
 * success line only after every check passes. Each verify method feeds boundary inputs and
 * compares results with small tolerances, so the first failed check ends the run with an
 * AssertionError naming the broken contract.
 */
package com.fenravan.iv.world.leveling;

/** Small deterministic contract checks for the pulled roller policy. */
public final class PulledRollerPolicySelfTest {
    private PulledRollerPolicySelfTest() {
    }

    public static void main(String[] args) {
        verifyBoundedFollowMotion();
        verifyLeadingFootprint();
        verifyDistanceDrivenAngle();
        verifyAuthorization();
        verifyIdleDoesNoWork();
        verifyMassBoundary();
        System.out.println("PulledRollerPolicySelfTest OK");
    }

    private static void verifyLeadingFootprint() {
        // Facing (0, 1) from z 9.0, the test expects the center pushed forward by ROLLER_RADIUS to
        // z 9.46, with x and target height unchanged.
        LevelingFootprint footprint = LevelingFootprint.capture(
            4.0,
            70.0,
            9.0,
            0.0,
            1.0,
            69.25,
            PulledRollerPolicy.ROLLER_RADIUS
        );
        require(
            footprint.isValid()
                && Math.abs(footprint.centerX() - 4.0) <= 1.0E-12
                && Math.abs(footprint.centerZ() - 9.46) <= 1.0E-12
                && Math.abs(footprint.targetHeight() - 69.25) <= 1.0E-12,
            "leveling footprint is not at the leading roller edge"
        );
    }

    private static void verifyBoundedFollowMotion() {
        // Trace: (3 + 100·0.24)·0.62 = 16.74 and (−2 − 24)·0.62 = −16.12, a length near 23.2,
        // which followStep scales down to 0.28 and then splits into 4 substeps of 0.07.
        PulledRollerPolicy.HorizontalStep distant =
            PulledRollerPolicy.followStep(100.0, -100.0, 3.0, -2.0);
        require(distant.length() <= PulledRollerPolicy.MAX_HORIZONTAL_STEP + 1.0E-12,
            "spring requested a teleport-sized step");
        require(distant.substeps() >= 1
                && distant.length() / distant.substeps() <= PulledRollerPolicy.MAX_COLLISION_SUBSTEP + 1.0E-12,
            "collision subdivision exceeded its hard bound");

        // Both breakaway limits are strict greater-than tests, so 9.01 and a drop of 4.01 break
        // away while 8.99 and 3.99 stay attached.
        require(PulledRollerPolicy.requiresBreakaway(9.01, 0.0)
                && PulledRollerPolicy.requiresBreakaway(2.0, -4.01)
                && !PulledRollerPolicy.requiresBreakaway(8.99, 3.99),
            "breakaway range boundary drifted");
    }

    private static void verifyDistanceDrivenAngle() {
        float idle = PulledRollerPolicy.advanceRollAngle(17.0F, 0.0);
        require(close(idle, 17.0F), "idle tick rotated the roller");

        // One circumference is 2πr/r radians, exactly 360 degrees, so 17 + 360 wraps back to 17.
        double circumference = 2.0 * Math.PI * PulledRollerPolicy.ROLLER_RADIUS;
        float fullTurn = PulledRollerPolicy.advanceRollAngle(17.0F, circumference);
        require(close(fullTurn, 17.0F), "one traveled circumference was not one full turn");

        float half = PulledRollerPolicy.advanceRollAngle(0.0F, circumference * 0.5);
        // Half a circumference gives 180, which wrapDegrees maps to −180, so only the magnitude is
        // compared.
        require(Math.abs(Math.abs(half) - 180.0F) <= 0.001F,
            "half circumference did not produce half a turn");
    }

    private static void verifyAuthorization() {
        require(PulledRollerPolicy.isForwardMotion(0.0, 0.1, 0.0, 1.0),
            "straight owner motion was rejected");
        require(!PulledRollerPolicy.isForwardMotion(0.0, -0.1, 0.0, 1.0),
            "backward owner motion was authorized");

        require(PulledRollerPolicy.authorizeWork(true, true, true, true, 0.10, true, true, true)
                == PulledRollerPolicy.WorkGate.READY,
            "valid server work gate was rejected");
        require(PulledRollerPolicy.authorizeWork(true, true, true, false, 0.10, true, true, true)
                == PulledRollerPolicy.WorkGate.NOT_GROUNDED,
            "airborne tool was authorized");
        // 0.25 is just above MAX_LEVELING_SPEED of 0.24.
        require(PulledRollerPolicy.authorizeWork(true, true, true, true, 0.25, true, true, true)
                == PulledRollerPolicy.WorkGate.TOO_FAST,
            "overspeed tool was authorized");
    }

    private static void verifyIdleDoesNoWork() {
        // Math.nextDown gives the largest double below 0.22, showing that readyForWork's
        // greater-or-equal boundary sits exactly at WORK_SPACING.
        require(!PulledRollerPolicy.readyForWork(0.0)
                && !PulledRollerPolicy.readyForWork(Math.nextDown(PulledRollerPolicy.WORK_SPACING))
                && PulledRollerPolicy.readyForWork(PulledRollerPolicy.WORK_SPACING),
            "work spacing boundary drifted");
        // OWNER_NOT_FORWARD is checked before speed, so a zero speed never reaches the TOO_FAST
        // test.
        require(PulledRollerPolicy.authorizeWork(true, true, false, true, 0.0, true, true, true)
                == PulledRollerPolicy.WorkGate.OWNER_NOT_FORWARD,
            "idle owner could mutate terrain");
    }

    private static void verifyMassBoundary() {
        // 12000 − 7500 = 4500; a negative cargo delta is valid when fill exceeds cut, as 3000 −
        // 5000 = −2000.
        require(PulledRollerPolicy.massConserved(12_000L, 7_500L, 4_500L),
            "valid cut/fill transaction was rejected");
        require(PulledRollerPolicy.massConserved(3_000L, 5_000L, -2_000L),
            "valid cargo consumption was rejected");
        require(!PulledRollerPolicy.massConserved(3_000L, 5_000L, -1_999L),
            "fabricated mass crossed the AI boundary");
        // The first tuple fails the negative-mass guard; the second subtracts to Long.MAX_VALUE −
        // 1, which does not equal Long.MAX_VALUE.
        require(!PulledRollerPolicy.massConserved(Long.MAX_VALUE, -1L, 0L)
                && !PulledRollerPolicy.massConserved(Long.MAX_VALUE, 1L, Long.MAX_VALUE),
            "invalid/overflowing mass tuple was accepted");
    }

    /**
     * Tolerance is 0.001 degrees, enough to absorb float rounding from the degree conversion.
     */
    private static boolean close(float first, float second) {
        return Math.abs(first - second) <= 0.001F;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Pulled roller policy: " + message);
        }
    }
}
