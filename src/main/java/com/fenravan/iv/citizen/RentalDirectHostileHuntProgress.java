/*
 * Pure checks for a hunt order's progress, bounded by the parser's MAX_AMOUNT: crediting one kill,
 * testing completion, and validating a stored target, completed count and remaining ticks.
 */
package com.fenravan.iv.citizen;

public final class RentalDirectHostileHuntProgress {
    public static final int MAX_HUNT_TICKS = 12_000;
    public static final int SEARCH_RETRY_TICKS = 10;

    private RentalDirectHostileHuntProgress() {
    }

    /**
     * Clamps target to 0..MAX_AMOUNT and completed to 0..target, then adds one only when all four
     * flags hold; the result never passes the target. Example: target 5, completed 4 gives 5, a
     * further credit stays 5, and target 0 always gives 0.
     */
    public static int creditKill(
            final int targetAmount,
            final int completed,
            final boolean exactAllowedTarget,
            final boolean targetWasAlive,
            final boolean attackApplied,
            final boolean targetAliveAfterAttack) {
        final int boundedTarget = Math.max(0, Math.min(RentalDirectHostileHuntOrderParser.MAX_AMOUNT, targetAmount));
        final int boundedCompleted = Math.max(0, Math.min(boundedTarget, completed));
        final boolean attributableDeath = exactAllowedTarget
            && targetWasAlive
            && attackApplied
            && !targetAliveAfterAttack;
        return attributableDeath ? Math.min(boundedTarget, boundedCompleted + 1) : boundedCompleted;
    }

    public static boolean complete(final int targetAmount, final int completed) {
        return targetAmount >= 1 && targetAmount <= RentalDirectHostileHuntOrderParser.MAX_AMOUNT
            && completed >= targetAmount;
    }

    /**
     * A snapshot with zero remaining ticks or more than MAX_HUNT_TICKS is invalid.
     */
    public static boolean validSnapshot(
            final int targetAmount,
            final int completed,
            final int remainingTicks) {
        return targetAmount >= 1
            && targetAmount <= RentalDirectHostileHuntOrderParser.MAX_AMOUNT
            && completed >= 0
            && completed <= targetAmount
            && remainingTicks >= 1
            && remainingTicks <= MAX_HUNT_TICKS;
    }
}
