/*
 * Sizes charcoal batches by passing every argument unchanged, in the same order, to
 * RentalFurnaceBatchPolicy, so charcoal and furnace batches follow one rule set.
 */
package com.fenravan.iv.citizen;

/**
 * Charcoal batch sizing; delegates to the furnace batch policy.
 */
final class RentalCharcoalBatchPolicy {
    private RentalCharcoalBatchPolicy() {
    }

    /**
     * Returns exactly what RentalFurnaceBatchPolicy.inputToAdd returns for these values.
     */
    static int inputToAdd(
            int outputDemand,
            int carriedOutput,
            int readyOutput,
            int queuedInput,
            int carriedInput,
            int inputRoom) {
        return RentalFurnaceBatchPolicy.inputToAdd(
                outputDemand,
                carriedOutput,
                readyOutput,
                queuedInput,
                carriedInput,
                inputRoom);
    }

    /**
     * Returns exactly what RentalFurnaceBatchPolicy.excessQueuedInput returns for these values.
     */
    static int excessQueuedInput(
            int outputDemand,
            int carriedOutput,
            int readyOutput,
            int queuedInput) {
        return RentalFurnaceBatchPolicy.excessQueuedInput(
                outputDemand,
                carriedOutput,
                readyOutput,
                queuedInput);
    }
}
