/*
 * Sizes furnace input against an output demand, counting carried output, ready output and queued
 * input toward it; negative arguments count as zero.
 */
package com.fenravan.iv.citizen;

final class RentalFurnaceBatchPolicy {
    private RentalFurnaceBatchPolicy() {}

    static int inputToAdd(int demand, int carriedOutput, int readyOutput,
            int queuedInput, int availableInput, int room) {
        long missing = Math.max(0L, deficit(demand, carriedOutput, readyOutput)
            - Math.max(0, queuedInput));
        return (int) Math.min(missing, Math.min(Math.max(0, availableInput), Math.max(0, room)));
    }

    static int excessQueuedInput(int demand, int carriedOutput,
            int readyOutput, int queuedInput) {
        return (int) Math.max(0L, Math.max(0, queuedInput)
            - deficit(demand, carriedOutput, readyOutput));
    }

    /**
     * Long arithmetic avoids int overflow. Example: demand 10, carried 2, ready 1 gives 7; with 3
     * queued, inputToAdd needs 4, capped by available input and room, and 9 queued gives an excess
     * of 2.
     */
    private static long deficit(int demand, int carriedOutput, int readyOutput) {
        return Math.max(0L, (long) Math.max(0, demand)
            - Math.max(0, carriedOutput) - Math.max(0, readyOutput));
    }
}
