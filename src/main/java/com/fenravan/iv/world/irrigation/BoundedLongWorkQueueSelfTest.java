/*
 * Checks the queue's contract from a plain main method with capacity 2, throwing AssertionError at
 * the first failed condition and printing a success line otherwise.
 */
package com.fenravan.iv.world.irrigation;

/** Dependency-free executable for the FIFO/capacity contract. */
public final class BoundedLongWorkQueueSelfTest {
    private BoundedLongWorkQueueSelfTest() {
    }

    public static void main(final String[] args) {
        final BoundedLongWorkQueue queue = new BoundedLongWorkQueue(2);
        require(queue.offer(7L), "first offer");
        require(queue.offer(7L), "duplicate is already represented");
        require(queue.size() == 1, "duplicate must not grow FIFO");
        require(queue.offer(8L), "second unique offer");
        // With 7 and 8 queued, the FIFO holds two entries, so 9 is refused.
        require(!queue.offer(9L), "capacity must bind actual FIFO");
        require(queue.poll() == 7L, "FIFO order");
        require(!queue.contains(7L), "membership retires only with dequeue");
        // After 7 is polled it can be offered again and lands behind 8, which the next line
        // confirms by polling 8 and then 7.
        require(queue.offer(7L), "same key can be queued for a new generation after dequeue");
        require(queue.poll() == 8L && queue.poll() == 7L, "stable requeue order");
        require(queue.isEmpty(), "queue drains exactly");
        System.out.println("BoundedLongWorkQueueSelfTest OK");
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
