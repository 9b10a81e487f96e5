/*
 * Keeps a FIFO of long keys next to a hash set of the keys it currently holds, so a membership
 * check or duplicate offer costs one set lookup. offer adds a key to both, poll removes it from
 * both, and clear empties both. The two must stay in step, and poll checks this on every dequeue.
 */
package com.fenravan.iv.world.irrigation;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Bounded FIFO work set of long keys. Offering a key that is already queued
 * succeeds without growing the queue. The capacity binds the actual FIFO size.
 */
final class BoundedLongWorkQueue {
    private final int capacity;
    private final LongArrayFIFOQueue fifo = new LongArrayFIFOQueue();
    private final LongSet queued = new LongOpenHashSet();

    BoundedLongWorkQueue(final int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity");
        }
        this.capacity = capacity;
    }

    boolean offer(final long key) {
        // A key that is already waiting reports success even when the queue is full, because its
        // pending entry already covers it.
        if (queued.contains(key)) {
            return true;
        }
        if (fifo.size() >= capacity) {
            return false;
        }
        queued.add(key);
        fifo.enqueue(key);
        return true;
    }

    long poll() {
        if (fifo.isEmpty()) {
            throw new IllegalStateException("empty work queue");
        }
        final long key = fifo.dequeueLong();
        // A dequeued key missing from the set means the two structures have diverged, so poll
        // throws instead of returning it.
        if (!queued.remove(key)) {
            throw new IllegalStateException("work queue membership invariant broken");
        }
        return key;
    }

    boolean contains(final long key) {
        return queued.contains(key);
    }

    boolean isEmpty() {
        return fifo.isEmpty();
    }

    int size() {
        return fifo.size();
    }

    void clear() {
        fifo.clear();
        queued.clear();
    }
}
