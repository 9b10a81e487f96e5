/*
 * Decides how much water a node pushes to a neighbour by comparing the two nodes' pressures.
 * Invalid or full-target inputs return 0 early. A pressure delta below the minimum moves nothing.
 * A delta of exactly the minimum flows only in unsigned key order, and any larger delta scales the
 * transfer within the caller's cap.
 */
package com.fenravan.iv.world.irrigation;

/**
 * Pressure-based flow rules. Pressure is the filled fraction scaled to
 * PRESSURE_SCALE plus a fixed per-kind bias, so identical vessels exchange zero.
 */
public final class IrrigationFlowPolicy {
    private static final int PRESSURE_SCALE = 1024;
    /**
     * A delta below 8, which is 1/128 of full scale before bias, moves nothing, so nearly balanced
     * neighbours do not trade water.
     */
    private static final int MIN_PRESSURE_DELTA = 8;

    private IrrigationFlowPolicy() {
    }

    /**
     * @return water amount to move from source to target.
     */
    public static int transferAmount(
            final IrrigationNodeKind sourceKind,
            final int sourceAmount,
            final int sourceCapacity,
            final long sourceKey,
            final IrrigationNodeKind targetKind,
            final int targetAmount,
            final int targetCapacity,
            final long targetKey,
            final int maxTransfer
    ) {
        // Empty sources, full targets and non-positive limits or capacities return 0 before any
        // pressure is computed.
        if (sourceKind == null || targetKind == null || sourceAmount <= 0
                || sourceCapacity <= 0 || targetAmount < 0 || targetCapacity <= 0
                || targetAmount >= targetCapacity || maxTransfer <= 0) {
            return 0;
        }
        final int sourcePressure = pressure(sourceKind, sourceAmount, sourceCapacity);
        final int targetPressure = pressure(targetKind, targetAmount, targetCapacity);
        final int delta = sourcePressure - targetPressure;
        if (delta < MIN_PRESSURE_DELTA) {
            return 0;
        }
        // At exactly the minimum delta, water flows only when the source key is not above the
        // target key in unsigned order.
        if (delta == MIN_PRESSURE_DELTA && Long.compareUnsigned(sourceKey, targetKey) > 0) {
            return 0;
        }
        // Example: a delta of 512 with maxTransfer 50 gives 512 * 50 / 1024 = 25 mB; any delta
        // that qualifies yields at least 1.
        final int pressureLimited = Math.max(1, delta * Math.max(1, maxTransfer) / PRESSURE_SCALE);
        return Math.min(
                Math.min(sourceAmount, targetCapacity - targetAmount),
                Math.min(maxTransfer, pressureLimited)
        );
    }

    private static int pressure(
            final IrrigationNodeKind kind,
            final int amount,
            final int capacity
    ) {
        final int clamped = Math.min(Math.max(amount, 0), capacity);
        // The long product avoids int overflow for large capacities; for example, 500 of 2,000 mB
        // gives 256 before the bias is added.
        return (int) ((clamped * (long) PRESSURE_SCALE) / capacity) + kind.pressureBias();
    }
}
