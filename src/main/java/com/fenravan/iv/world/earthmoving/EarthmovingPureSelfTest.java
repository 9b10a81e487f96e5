/*
 * Runs fixed-input checks of the pure earthmoving helpers (yaw geometry, footprint capture and the
 * drive governor) without a running game. main calls the three groups in order, and each group
 * throws an AssertionError through require on its first mismatch. The OK line prints only if every
 * check passes. Doubles are compared through close, with an absolute tolerance of 1e-9.
 */
package com.fenravan.iv.world.earthmoving;

import com.fenravan.iv.world.leveling.LevelingFootprint;

public final class EarthmovingPureSelfTest {
    private EarthmovingPureSelfTest() {}

    public static void main(String[] args) {
        geometry();
        footprint();
        governor();
        System.out.println("EarthmovingPureSelfTest OK");
    }

    private static void footprint() {
        // The expected Z of 1.2 is -2 + 3.2 × 1, the vehicle Z moved 3.2 along a forward Z of 1. X
        // stays 10 because forward X is 0.
        LevelingFootprint captured = LevelingFootprint.capture(10D, 64D, -2D, 0D, 1D, 63.5D, 3.2D);
        require(captured.isValid() && close(captured.centerX(), 10D)
                        && close(captured.centerY(), 64D)
                        && close(captured.centerZ(), 1.2D)
                        && close(captured.targetHeight(), 63.5D),
                "world footprint capture drifted");
        require(!LevelingFootprint.invalid().isValid(), "invalid footprint was accepted");
    }

    private static void geometry() {
        require(close(EarthmovingGeometry.forward(0F).x(), 0D)
                        && close(EarthmovingGeometry.forward(0F).z(), 1D),
                "yaw zero lost +Z forward");
        require(close(EarthmovingGeometry.forward(90F).x(), -1D)
                        && close(EarthmovingGeometry.forward(90F).z(), 0D),
                "yaw 90 lost -X forward");
        // Yaw 180 gives a forward of (-sin π, cos π) = (0, -1), so the centre is (12 + 0 × 3.2, -4
        // - 3.2) = (12, -7.2). The tiny residue of sin π stays within the tolerance.
        EarthmovingGeometry.Horizontal center =
                EarthmovingGeometry.footprintCenter(12D, -4D, 180F, 3.2D);
        require(close(center.x(), 12D) && close(center.z(), -7.2D),
                "blade center did not rotate with vehicle yaw");
    }

    private static void governor() {
        require(EarthmovingDriveGovernor.forResult(1, false, false)
                        == EarthmovingDriveGovernor.Mode.OPEN,
                "clear grade did not open travel");
        require(EarthmovingDriveGovernor.forResult(2, true, false)
                        == EarthmovingDriveGovernor.Mode.WORKING,
                "committed grade did not select bounded work speed");
        require(EarthmovingDriveGovernor.forResult(3, true, true)
                        == EarthmovingDriveGovernor.Mode.BLOCKED,
                "partial progress did not stop on its exact footprint");
        // Status 3 with partial set blocks whether or not anything changed.
        require(EarthmovingDriveGovernor.forResult(3, false, true)
                        == EarthmovingDriveGovernor.Mode.BLOCKED,
                "mass/cargo exhaustion did not stop");
        require(EarthmovingDriveGovernor.forResult(4, false, false)
                        == EarthmovingDriveGovernor.Mode.DEFERRED,
                "unloaded work did not select bounded crawl");
        // Statuses 5 and 8 reach the final fallback of forResult; only 4 and 6 defer.
        require(EarthmovingDriveGovernor.forResult(5, false, false)
                        == EarthmovingDriveGovernor.Mode.BLOCKED,
                "protected terrain did not stop");
        require(EarthmovingDriveGovernor.forResult(8, false, false)
                        == EarthmovingDriveGovernor.Mode.BLOCKED,
                "full fragment cargo did not stop");
        // Besides the ordering OPEN > WORKING > DEFERRED, BLOCKED must be exactly zero so the
        // vehicle halts.
        require(EarthmovingDriveGovernor.speedLimit(EarthmovingDriveGovernor.Mode.WORKING)
                        < EarthmovingDriveGovernor.speedLimit(EarthmovingDriveGovernor.Mode.OPEN)
                        && EarthmovingDriveGovernor.speedLimit(EarthmovingDriveGovernor.Mode.DEFERRED)
                        < EarthmovingDriveGovernor.speedLimit(EarthmovingDriveGovernor.Mode.WORKING)
                        && EarthmovingDriveGovernor.speedLimit(EarthmovingDriveGovernor.Mode.BLOCKED) == 0D,
                "speed tiers are not strictly bounded");
    }

    /**
     * The comparison is absolute, not relative, which suits the small magnitudes used here.
     */
    private static boolean close(double a, double b) { return Math.abs(a - b) <= 1.0e-9D; }
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
