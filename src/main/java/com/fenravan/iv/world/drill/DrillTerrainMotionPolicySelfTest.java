/*
 * Checks DrillTerrainMotionPolicy's three motion decisions from a plain main method: whether a
 * tick's X/Z motion authorizes terrain work, whether a blocked-forward pending pose survives a
 * support rollback, and whether a grounded horizontal commit with a clipped support leg is
 * permitted. Each case passes positional arguments to the policy through a thin wrapper. require
 * throws AssertionError carrying the case's message at the first unmet expectation, so later cases
 * never run. The cases share no state, so their order only decides which failure is reported
 * first.
 */
package com.fenravan.iv.world.drill;

public final class DrillTerrainMotionPolicySelfTest {
    private DrillTerrainMotionPolicySelfTest() {
    }

    /**
     * The OK line prints only after every case has passed, because any failed expectation escapes
     * main as an AssertionError before reaching it.
     */
    public static void main(String[] args) {
        acceptsCommittedForwardAdvance();
        acceptsValidatedBlockedForwardPending();
        rejectsRetainedReverseSpeedAfterForwardInput();
        rejectsIdleLateralAndMalformedMotion();
        rejectsNonForwardIntentEvenWithPending();
        preservesPendingAcrossMeasuredSupportRollback();
        rejectsUnprovenOrNonVerticalRollback();
        commitsCapturedGroundedHorizontalAdvance();
        commitsBoundedDownhillSupportAdvance();
        rejectsWallFrontierAirborneAndMalformedSupportCommits();
        System.out.println("DrillTerrainMotionPolicySelfTest OK");
    }

    /**
     * The forward axis here is (0, 1) on X/Z. A +0.010 Z delta lies along that axis, and with
     * forward intent and no pending pose it is expected to authorize work on its own.
     */
    private static void acceptsCommittedForwardAdvance() {
        require(
                authorizes(true, false, 0.0D, 0.010D, 0.0D, 1.0D),
                "positive committed forward displacement was rejected");
    }

    /**
     * Zero displacement is accepted here only because pending is true. The idle case in
     * rejectsIdleLateralAndMalformedMotion uses identical motion with pending false and must be
     * rejected.
     */
    private static void acceptsValidatedBlockedForwardPending() {
        require(
                authorizes(true, true, 0.0D, 0.0D, 0.0D, 1.0D),
                "validated blocked-forward pending pose was rejected");
    }

    /**
     * A Z delta of -0.040 points against the (0, 1) axis. Forward input alone must not authorize
     * work while the retained speed still carries the vehicle backwards.
     */
    private static void rejectsRetainedReverseSpeedAfterForwardInput() {
        require(
                !authorizes(true, false, 0.0D, -0.040D, 0.0D, 1.0D),
                "W authorized terrain work while retained speed still moved backwards");
    }

    /**
     * Each rejection changes one argument from an accepted case: zero motion, X-only motion
     * perpendicular to the Z axis, a NaN X delta, and a zero-length (0, 0) cutter axis.
     */
    private static void rejectsIdleLateralAndMalformedMotion() {
        require(
                !authorizes(true, false, 0.0D, 0.0D, 0.0D, 1.0D),
                "idle W input authorized terrain work");
        require(
                !authorizes(true, false, 0.010D, 0.0D, 0.0D, 1.0D),
                "lateral-only movement authorized terrain work");
        require(
                !authorizes(true, false, Double.NaN, 0.0D, 0.0D, 1.0D),
                "non-finite motion authorized terrain work");
        require(
                !authorizes(true, false, 0.0D, 0.010D, 0.0D, 0.0D),
                "zero-length cutter axis authorized terrain work");
    }

    /**
     * The pending flag and the positive forward delta match the accepted cases, but forwardIntent
     * is false. Rejection shows that a pending witness does not stand in for missing intent.
     */
    private static void rejectsNonForwardIntentEvenWithPending() {
        require(
                !authorizes(false, true, 0.0D, 0.010D, 0.0D, 1.0D),
                "reverse/coasting intent authorized a blocked-forward pending pose");
    }

    /**
     * Arguments are intent, pending, entity sweep clear, vertical collision and on-ground,
     * followed by the X/Y/Z delta, the yaw delta and the probe limit of 0.100. Drops of -0.0625
     * and exactly -0.100 must both keep the pending pose, so the probe bound is inclusive.
     */
    private static void preservesPendingAcrossMeasuredSupportRollback() {
        require(
                preserves(true, true, true, true, true, 0.0D, -0.0625D, 0.0D, 0.0D, 0.100D),
                "the captured partial gravity/support resolution discarded forward work");
        require(
                preserves(true, true, true, true, true, 0.0D, -0.100D, 0.0D, 0.0D, 0.100D),
                "the inclusive support-probe boundary was rejected");
    }

    /**
     * Starting from the accepted -0.0625 drop, each case flips one condition: entity sweep
     * blocked, no vertical collision, airborne, a 0.001 X slide, a -0.1001 drop just past the
     * 0.100 probe, and pending false.
     */
    private static void rejectsUnprovenOrNonVerticalRollback() {
        require(
                !preserves(true, true, false, true, true, 0.0D, -0.0625D, 0.0D, 0.0D, 0.100D),
                "an entity-obstructed rollback preserved terrain work");
        require(
                !preserves(true, true, true, false, true, 0.0D, -0.0625D, 0.0D, 0.0D, 0.100D),
                "a fall without Vanilla support collision preserved terrain work");
        require(
                !preserves(true, true, true, true, false, 0.0D, -0.0625D, 0.0D, 0.0D, 0.100D),
                "an airborne collision preserved terrain work");
        require(
                !preserves(true, true, true, true, true, 0.001D, -0.0625D, 0.0D, 0.0D, 0.100D),
                "a horizontal commit preserved the old blocked frontier");
        require(
                !preserves(true, true, true, true, true, 0.0D, -0.1001D, 0.0D, 0.0D, 0.100D),
                "a fall beyond the bounded support probe preserved terrain work");
        require(
                !preserves(true, false, true, true, true, 0.0D, -0.0625D, 0.0D, 0.0D, 0.100D),
                "a missing blocked-forward witness was treated as terrain authority");
    }

    /**
     * The X/Z delta (0.016788, -0.021146) divided by the axis (0.62177743, -0.78319399) gives
     * about 0.027 on both components, so the move is a straight advance along a near-unit diagonal
     * axis. The second check feeds that same delta to authorizesTerrainWork, so the commit must
     * keep cutter authorization in the same tick.
     */
    private static void commitsCapturedGroundedHorizontalAdvance() {
        require(
                commitsSupport(
                        true, true, true, true, false, true, true,
                        0.016787989354732386D, -0.0625D, -0.021146238753626898D,
                        0.0D, 0.62177743D, -0.78319399D, 0.100D),
                "captured clear horizontal move was rolled back with its clipped support leg");
        require(
                DrillTerrainMotionPolicy.authorizesTerrainWork(
                        true, false, 0.016787989354732386D, -0.021146238753626898D,
                        0.62177743D, -0.78319399D),
                "grounded horizontal commit lost same-tick cutter authorization");
    }

    /**
     * A +0.030 Z advance along the (0, 1) axis, combined with a drop sitting exactly on the 0.100
     * probe limit, must still commit.
     */
    private static void commitsBoundedDownhillSupportAdvance() {
        require(
                commitsSupport(
                        true, true, true, true, false, true, true,
                        0.0D, -0.100D, 0.030D,
                        0.0D, 0.0D, 1.0D, 0.100D),
                "bounded downhill/slope support clip rejected horizontal progress");
    }

    /**
     * Starting from an accepted grounded move, each case breaks one condition: terrain blocked,
     * entity blocked, a horizontal collision, airborne with no vertical collision, a 0.001 X slide
     * off the axis, a different target, a -0.1001 drop, and a 0.001 yaw delta. Any single break
     * must reject.
     */
    private static void rejectsWallFrontierAirborneAndMalformedSupportCommits() {
        require(
                !commitsSupport(
                        true, true, false, true, false, true, true,
                        0.0D, -0.0625D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "wall/frontier collision bypassed the terrain reproof");
        require(
                !commitsSupport(
                        true, true, true, false, false, true, true,
                        0.0D, -0.0625D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "entity collision bypassed the entity reproof");
        require(
                !commitsSupport(
                        true, true, true, true, true, true, true,
                        0.0D, -0.0625D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "Vanilla horizontal collision was treated as support-only clipping");
        require(
                !commitsSupport(
                        true, true, true, true, false, false, false,
                        0.0D, -0.0625D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "airborne descent was treated as grounded support");
        require(
                !commitsSupport(
                        true, true, true, true, false, true, true,
                        0.001D, -0.0625D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "lateral slide was treated as straight supported advance");
        require(
                !commitsSupport(
                        true, false, true, true, false, true, true,
                        0.0D, -0.0625D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "a different endpoint inherited the old preflight proof");
        require(
                !commitsSupport(
                        true, true, true, true, false, true, true,
                        0.0D, -0.1001D, 0.030D, 0.0D, 0.0D, 1.0D, 0.100D),
                "descent beyond the support probe was committed");
        require(
                !commitsSupport(
                        true, true, true, true, false, true, true,
                        0.0D, -0.0625D, 0.030D, 0.001D, 0.0D, 1.0D, 0.100D),
                "yawing support contact escaped the straight-translation gate");
    }

    /**
     * These wrappers give the positional arguments names and forward them in declaration order. If
     * the policy signature is reordered, the call here must follow, because swapped arguments of
     * the same type still compile.
     */
    private static boolean authorizes(
            boolean forwardIntent,
            boolean pending,
            double deltaX,
            double deltaZ,
            double forwardX,
            double forwardZ
    ) {
        return DrillTerrainMotionPolicy.authorizesTerrainWork(
                forwardIntent,
                pending,
                deltaX,
                deltaZ,
                forwardX,
                forwardZ);
    }

    private static boolean preserves(
            boolean forwardIntent,
            boolean pending,
            boolean entitySweepClear,
            boolean verticalCollision,
            boolean onGround,
            double deltaX,
            double deltaY,
            double deltaZ,
            double yawDelta,
            double maximumSupportProbe
    ) {
        return DrillTerrainMotionPolicy.preservesBlockedForwardPendingAfterSupportRollback(
                forwardIntent,
                pending,
                entitySweepClear,
                verticalCollision,
                onGround,
                deltaX,
                deltaY,
                deltaZ,
                yawDelta,
                maximumSupportProbe);
    }

    /**
     * The seven booleans come before the five doubles, and maximumSupportProbe comes last. Test
     * call sites pass literals in exactly this order.
     */
    private static boolean commitsSupport(
            boolean forwardIntent,
            boolean sameTarget,
            boolean terrainClear,
            boolean entityClear,
            boolean horizontalCollision,
            boolean verticalCollision,
            boolean onGround,
            double deltaX,
            double deltaY,
            double deltaZ,
            double yawDelta,
            double forwardX,
            double forwardZ,
            double maximumSupportProbe
    ) {
        return DrillTerrainMotionPolicy.permitsGroundedSupportHorizontalCommit(
                forwardIntent,
                sameTarget,
                terrainClear,
                entityClear,
                horizontalCollision,
                verticalCollision,
                onGround,
                deltaX,
                deltaY,
                deltaZ,
                yawDelta,
                forwardX,
                forwardZ,
                maximumSupportProbe);
    }

    /**
     * An explicit throw is used here instead of the assert statement, so these checks still run
     * when the JVM is started without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
