package com.fenravan.iv.citizen;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Charges for a placement and refunds the charge when the placement fails and has been rolled back.
 */
final class RentalPlacementTransaction {
    private RentalPlacementTransaction() {
    }

    /**
     * Executes a placement transaction.
     *
     * <ol>
     * <li>{@code charge} is taken first; the transaction stops if it refuses.</li>
     * <li>{@code place} performs the placement; success ends the transaction.</li>
     * <li>On failure, {@code rollback} tries to undo the placement.</li>
     * <li>{@code refund} runs only when that rollback succeeds.</li>
     * </ol>
     * An operation that throws a runtime exception counts as failed.
     *
     * @param charge takes the charge and reports whether it succeeded
     * @param place performs the placement
     * @param rollback undoes a failed placement
     * @param refund returns the charge after a successful rollback
     * @return whether the placement succeeded
     */
    static boolean commit(final BooleanSupplier charge, final BooleanSupplier place,
                          final BooleanSupplier rollback, final Runnable refund) {
        Objects.requireNonNull(charge, "charge");
        Objects.requireNonNull(place, "place");
        Objects.requireNonNull(rollback, "rollback");
        Objects.requireNonNull(refund, "refund");
        // A refused or throwing charge stops everything, so nothing is placed or refunded; an
        // exception from charge is not caught here.
        if (!charge.getAsBoolean()) {
            return false;
        }
        if (attemptWorldOperation(place)) {
            return true;
        }
        // If the rollback fails or throws, the charge is kept on purpose, since the world may
        // still hold a partial placement.
        if (attemptWorldOperation(rollback)) {
            // An exception thrown by refund is not caught and goes to the caller.
            refund.run();
        }
        return false;
    }

    private static boolean attemptWorldOperation(final BooleanSupplier operation) {
        try {
            return operation.getAsBoolean();
        } catch (RuntimeException failure) {
            // A throwing world operation is treated as a failed one.
            return false;
        }
    }
}
