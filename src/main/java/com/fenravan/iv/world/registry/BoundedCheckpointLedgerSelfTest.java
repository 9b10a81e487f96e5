/*
 * Fills a ledger with 100,000 distinct positions against a lane capacity of 4096. After each offer
 * it checks that live keys and queue slots stay within twice the lane. It then drains the ledger,
 * taking from the primary lane while it has live keys, and checks that drained plus rejected
 * positions add up to every offered position.
 */
package com.fenravan.iv.world.registry;

/**
 * Pure deterministic pressure test for the bounded checkpoint ledger.
 * Existing markers remain in their original bounded lanes while the live
 * ledger stays ≤2×lane.
 */
public final class BoundedCheckpointLedgerSelfTest {

    private BoundedCheckpointLedgerSelfTest() { }

    public static void main(String[] args) {
        final int lane = 4096;
        BoundedCheckpointLedger ledger = new BoundedCheckpointLedger(lane);
        int unmapped = 0;
        // Because the keys are distinct, the first 4096 fill the primary lane and the next 4096
        // fill the overflow lane. The remaining 91,808 are rejected, which leaves liveSize at
        // 8192.
        for (long position = 0; position < 100_000L; position++) {
            if (!ledger.offer(position)) {
                unmapped++;
            }
            require(ledger.liveSize() <= lane * 2, "live ledger exceeded hard cap");
            require(ledger.occupiedSlots() <= lane * 2, "queue slots exceeded hard cap");
        }
        require(ledger.liveSize() + unmapped == 100_000, "marker pressure lost or duplicated work");
        int mapped = 0;
        while (!ledger.isEmpty()) {
            BoundedCheckpointLedger.Poll poll =
                ledger.hasPrimary() ? ledger.pollPrimary() : ledger.pollOverflow();
            if (poll.key() != null && poll.live()) {
                mapped++;
            }
        }
        require(mapped + unmapped == 100_000, "drain did not account for every marker");
        System.out.println("BoundedCheckpointLedgerSelfTest OK (markers=100000, direct=" + unmapped + ")");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
