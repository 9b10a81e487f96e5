/*
 * Checks LandVehicleDriveMath against fixed values from a plain main method. It throws an
 * AssertionError carrying the failed check's message at the first mismatch, and prints a success
 * line only when every check passes.
 */
package com.fenravan.iv.world.entity.vehicle;

/** Executable invariants for the land-vehicle drive helpers. */
public final class LandVehicleDriveMathSelfTest {
    private LandVehicleDriveMathSelfTest() {}

    public static void main(String[] args) {
        require(LandVehicleDriveMath.throttleDirection(true, false) == 1, "W must select forward torque");
        require(LandVehicleDriveMath.throttleDirection(false, true) == -1, "S must select reverse torque");
        require(LandVehicleDriveMath.throttleDirection(true, true) == 0, "opposing throttle inputs must cancel");
        require(LandVehicleDriveMath.throttleDirection(false, false) == 0, "released throttle must be neutral");

        require(close(LandVehicleDriveMath.approachSpeed(0.0D, 0.10D, 0.01D), 0.01D),
                "forward acceleration must supply low-speed torque");
        // 0.04 moves down by one step of 0.01 to 0.03 rather than jumping to the -0.05 target.
        require(close(LandVehicleDriveMath.approachSpeed(0.04D, -0.05D, 0.01D), 0.03D),
                "direction changes must brake through zero predictably");
        // 0.099 plus 0.01 would be 0.109, so the result is capped at the 0.10 target.
        require(close(LandVehicleDriveMath.approachSpeed(0.099D, 0.10D, 0.01D), 0.10D),
                "acceleration must not overshoot its cap");

        require(close(LandVehicleDriveMath.coast(0.10D, 0.72D, 0.001D), 0.072D),
                "tracked coasting must preserve sign and apply configured braking");
        // 0.001 times 0.72 is 0.00072, which is within the 0.001 epsilon and becomes exactly 0.
        require(LandVehicleDriveMath.coast(0.001D, 0.72D, 0.001D) == 0.0D,
                "tiny residual movement must settle exactly to zero");

        // An approved step of 1.0 replaces the requested -0.08, and the next check requires that
        // lift to be cleared from the vertical velocity.
        double stepDisplacement = LandVehicleDriveMath.resolveTrackedVerticalMovement(-0.08D, 1.0D, true);
        require(close(stepDisplacement, 1.0D), "validated remote tread contact must lift the complete pose exactly once");
        require(LandVehicleDriveMath.clearCommittedStepVelocity(stepDisplacement, true) == 0.0D,
                "track-step displacement leaked into ballistic upward velocity");
        // With no step but committed support, the -0.08 descent is held at 0; without support it
        // passes through unchanged.
        require(LandVehicleDriveMath.resolveTrackedVerticalMovement(-0.08D, 0.0D, true) == 0.0D,
                "remote rigid-body support did not hold the raised pose during forward progress");
        require(close(LandVehicleDriveMath.resolveTrackedVerticalMovement(-0.08D, 0.0D, false), -0.08D),
                "unsupported vehicle was prevented from descending");

        System.out.println("LandVehicleDriveMathSelfTest: all checks passed");
    }

    /**
     * A tolerance of 1e-12 absorbs rounding, since results such as 0.04 minus 0.01 are not exact
     * in binary floating point.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) < 1.0e-12D;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
