package com.fenravan.iv.world.vehicle.engine;

import java.util.function.IntUnaryOperator;

/** Deterministic discrete-fuel reservoir that accumulates fractional fuel credit. */
public final class VehicleFuelBudget {
    private double credit;

    public double credit() { return credit; }

    public void reset() { credit = 0.0; }

    /**
     * Reserve the given cost, topping up the credit with whole fuel units from
     * consumeUpTo as needed. Returns the fraction of the cost that could be covered.
     */
    public double reserve(double costUnits, IntUnaryOperator consumeUpTo) {
        // Non-finite, non-positive or very large costs reserve nothing and leave the credit
        // unchanged.
        if (!Double.isFinite(costUnits) || costUnits <= 0.0 || costUnits > 1_000_000.0) return 0.0;
        double missing = Math.max(0.0, costUnits - credit);
        // The epsilon keeps a shortfall that is only rounding error from asking for an extra whole
        // unit.
        int requested = (int) Math.ceil(Math.max(0.0, missing - 1.0e-12));
        if (requested > 0) {
            // The grant is clamped to between 0 and requested, whatever the callback reports.
            int granted = Math.max(0, Math.min(requested, consumeUpTo.applyAsInt(requested)));
            credit += granted;
        }
        // Example: with credit 0.3 and cost 1.5, two units are requested; if both are granted the
        // credit is 2.3, the fraction is 1.0, and 0.8 is left over.
        double fraction = Math.min(1.0, credit / costUnits);
        credit = Math.max(0.0, credit - costUnits * fraction);
        return fraction;
    }

    /** Control effort cost: 40 units per second at full input, with the time step capped at 0.25 s. */
    public static double controlCost(double throttle, double yaw, double vertical, double dtSeconds) {
        if (!Double.isFinite(dtSeconds) || dtSeconds <= 0.0) return 0.0;
        // The three axes are combined as a vector length and capped at 1, so pressing several axes
        // at once costs no more than full input on one axis.
        double effort = Math.min(1.0, Math.hypot(Math.hypot(axis(throttle), axis(yaw)), axis(vertical)));
        // Example: full throttle over 0.05 s costs 40 × 0.05 = 2 units, and any step longer than
        // 0.25 s costs at most 10.
        return effort * 40.0 * Math.min(0.25, dtSeconds);
    }

    private static double axis(double value) {
        // Values within 0.01 of zero count as no input, and others are clamped to between -1 and
        // 1.
        return !Double.isFinite(value) || Math.abs(value) <= 0.01 ? 0.0 : Math.max(-1.0, Math.min(1.0, value));
    }
}
