/*
 * Computes furnace fuel amounts: how many fuel items cover the smelt time still missing after the
 * current burn, and how many carried logs to burn as fuel (1,200 ticks each) so the remaining
 * inputs get smelted. Both methods are static and share no state.
 */
package com.fenravan.iv.citizen;

final class RentalFurnaceFuelBudget {
    private static final int PLANK_FUEL_TICKS_PER_LOG = 1_200;
    private static final int CHARCOAL_SMELT_TICKS = 200;

    private RentalFurnaceFuelBudget() {}

    /**
     * Returns 0 when any count or rate is non-positive; otherwise rounds the missing ticks up to
     * whole items, capped at what is available. For example, 5 inputs at 200 ticks with 300 ticks
     * left miss 700, and 700/300 rounds up to 3.
     */
    static int fuelItemsNeeded(int queuedInputs, int ticksPerInput, int remainingBurnTicks,
            int burnTicksPerFuel, int availableFuelItems) {
        if (queuedInputs <= 0 || ticksPerInput <= 0 || burnTicksPerFuel <= 0
                || availableFuelItems <= 0) {
            return 0;
        }
        long requiredTicks = (long) queuedInputs * ticksPerInput;
        long missingTicks = Math.max(0L, requiredTicks - Math.max(0, remainingBurnTicks));
        long items = missingTicks / burnTicksPerFuel;
        if (missingTicks % burnTicksPerFuel != 0L) {
            items++;
        }
        return (int) Math.min(items, availableFuelItems);
    }

    static int charcoalLogsToConvert(int carriedLogs, int queuedLogs, int availableBurnTicks, int maxLogsToSpend) {
        long availableLogs = Math.max(0, carriedLogs);
        long realInputs = availableLogs + Math.max(0, queuedLogs);
        long availableTicks = Math.max(0, availableBurnTicks);
        // At most realInputs - 1 logs are spent so at least one input stays to smelt.
        int maxLogs = (int) Math.min(
                Math.max(0, maxLogsToSpend),
                Math.min(availableLogs, Math.max(0L, realInputs - 1L))
        );
        if (maxLogs == 0 || charcoalBatchCovered(realInputs, availableTicks, 0)) {
            return 0;
        }
        // Coverage only grows with more logs, since each log removes a 200-tick input and adds
        // 1,200 burn ticks, so a binary search finds the smallest covering count; maxLogs is
        // returned when even that falls short.
        if (!charcoalBatchCovered(realInputs, availableTicks, maxLogs)) {
            return maxLogs;
        }
        int first = 0;
        int last = maxLogs;
        while (first < last) {
            int candidate = first + (last - first) / 2;
            if (charcoalBatchCovered(realInputs, availableTicks, candidate)) {
                last = candidate;
            } else {
                first = candidate + 1;
            }
        }
        return first;
    }

    /**
     * For example, 8 inputs and no burn ticks need 1,600 ticks, which 2 logs (2,400) cover.
     */
    private static boolean charcoalBatchCovered(long realInputs, long availableTicks, int logs) {
        long charcoalInputs = realInputs - logs;
        long requiredTicks = charcoalInputs * CHARCOAL_SMELT_TICKS;
        long burnTicks = availableTicks + logs * (long) PLANK_FUEL_TICKS_PER_LOG;
        return burnTicks >= requiredTicks;
    }
}
