package com.fenravan.iv.world.entity.vehicle;

/**
 * Pure numeric helpers for land-vehicle movement. They operate on primitives
 * so they can be checked without starting the game.
 */
final class LandVehicleDriveMath {
    private LandVehicleDriveMath() {}

    /** Returns the signed throttle direction represented by the driver inputs. */
    static int throttleDirection(boolean forward, boolean backward) {
        // Pressing both directions or neither gives 0, neutral.
        if (forward == backward) {
            return 0;
        }
        return forward ? 1 : -1;
    }

    /**
     * Moves a scalar velocity toward a target by no more than one acceleration
     * step, so a direction change brakes through zero instead of jumping
     * directly to the opposite speed. Invalid input yields zero.
     */
    static double approachSpeed(double current, double target, double acceleration) {
        // A step of zero or less, or any NaN or infinite value, stops the vehicle instead of
        // carrying bad data forward.
        if (!Double.isFinite(current) || !Double.isFinite(target) || !Double.isFinite(acceleration) || acceleration <= 0.0D) {
            return 0.0D;
        }
        // Clamping to the target prevents overshoot. For example, 0.099 toward 0.10 with a step of
        // 0.01 gives exactly 0.10.
        if (current < target) {
            return Math.min(current + acceleration, target);
        }
        if (current > target) {
            return Math.max(current - acceleration, target);
        }
        return target;
    }

    /**
     * Scales the speed by the retained fraction per tick. Results whose magnitude
     * is at most {@code zeroEpsilon} settle exactly at zero. Invalid input yields zero.
     */
    static double coast(double speed, double retainedPerTick, double zeroEpsilon) {
        // Retained fractions outside the range 0 to 1 would reverse the speed or make it grow, so
        // they count as invalid.
        if (!Double.isFinite(speed) || !Double.isFinite(retainedPerTick) || retainedPerTick < 0.0D || retainedPerTick > 1.0D) {
            return 0.0D;
        }
        if (!Double.isFinite(zeroEpsilon) || zeroEpsilon < 0.0D) {
            return 0.0D;
        }
        double result = speed * retainedPerTick;
        // Example: 0.10 times 0.72 gives 0.072, which is kept. 0.001 times 0.72 gives 0.00072,
        // which is at or below 0.001 and so becomes 0.
        return Math.abs(result) <= zeroEpsilon ? 0.0D : result;
    }

    /**
     * Resolves the vertical movement for a tracked vehicle this tick. An approved
     * step height replaces the requested movement; otherwise a supported rigid
     * body does not descend, and in all other cases the requested movement is
     * used unchanged. Invalid input yields zero.
     */
    static double resolveTrackedVerticalMovement(double vanillaVerticalMovement,
                                                 double approvedStepHeight,
                                                 boolean committedSupportedRaise) {
        if (!Double.isFinite(vanillaVerticalMovement) || !Double.isFinite(approvedStepHeight) || approvedStepHeight < 0.0D) {
            return 0.0D;
        }
        // A positive step height wins even if the requested movement is downward. That lets the
        // whole vehicle rise by exactly the step.
        if (approvedStepHeight > 0.0D) {
            return approvedStepHeight;
        }
        return committedSupportedRaise && vanillaVerticalMovement < 0.0D ? 0.0D : vanillaVerticalMovement;
    }

    /**
     * Clears the vertical velocity when a step has been committed, so the step
     * lift does not carry over as upward velocity. Otherwise the velocity is kept;
     * a non-finite velocity yields zero.
     */
    static double clearCommittedStepVelocity(double currentVerticalVelocity, boolean committedUpwardStep) {
        if (!Double.isFinite(currentVerticalVelocity)) {
            return 0.0D;
        }
        // The committed step has already moved the vehicle, so any leftover upward velocity would
        // make it launch.
        return committedUpwardStep ? 0.0D : currentVerticalVelocity;
    }
}
