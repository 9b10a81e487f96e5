package com.fenravan.iv.world.registry;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Keeps repeated chunk checkpoints coalesced while enforcing a fixed memory
 * envelope. The primary queue is the normal work lane; the overflow lane takes
 * distinct positions once the primary lane is full. Both lanes share the same
 * capacity, and positions already queued are never moved back to the tail.
 */
final class BoundedCheckpointLedger {

    /**
     * A null key with live false means the polled lane was empty; a key with live false is a slot
     * whose marker was already removed.
     */
    record Poll(Long key, boolean live) {
        static Poll empty() { return new Poll(null, false); }
    }

    private final Object lock = new Object();
    private final ArrayBlockingQueue<Long> primaryQueue;
    private final ArrayBlockingQueue<Long> overflowQueue;
    private final Set<Long> primarySet;
    private final Set<Long> overflowSet;

    BoundedCheckpointLedger(int laneCapacity) {
        if (laneCapacity <= 0) {
            throw new IllegalArgumentException("laneCapacity must be positive");
        }
        this.primaryQueue = new ArrayBlockingQueue<>(laneCapacity);
        this.overflowQueue = new ArrayBlockingQueue<>(laneCapacity);
        this.primarySet = new HashSet<>(laneCapacity);
        this.overflowSet = new HashSet<>(laneCapacity);
    }

    /**
     * @return true if the marker is coalesced or accepted by a hard-capped
     * queue lane; false means both lanes are full.
     */
    boolean offer(long key) {
        // Set membership covers both lanes, so a key queued in either lane is coalesced rather
        // than queued twice or moved.
        synchronized (lock) {
            if (primarySet.contains(key) || overflowSet.contains(key)) {
                return true;
            }
            Long boxed = key;
            // The primary lane is tried first; overflow takes a key only once primary is at
            // capacity.
            if (primaryQueue.offer(boxed)) {
                primarySet.add(boxed);
                return true;
            }
            if (overflowQueue.offer(boxed)) {
                overflowSet.add(boxed);
                return true;
            }
            // Both lanes are full, so the caller must handle this marker itself.
            return false;
        }
    }

    Poll pollPrimary() { return poll(primaryQueue, primarySet); }

    Poll pollOverflow() { return poll(overflowQueue, overflowSet); }

    /**
     * The set, not the queue, decides liveness, because remove leaves the queue slot in place
     * until it is polled.
     */
    private Poll poll(ArrayBlockingQueue<Long> queue, Set<Long> set) {
        synchronized (lock) {
            Long key = queue.poll();
            if (key == null) {
                return Poll.empty();
            }
            return new Poll(key, set.remove(key));
        }
    }

    /**
     * Only the sets are cleared, so the queue slot stays occupied until polled; occupiedSlots can
     * exceed liveSize until then.
     */
    void remove(long key) {
        synchronized (lock) {
            primarySet.remove(key);
            overflowSet.remove(key);
        }
    }

    boolean contains(long key) {
        synchronized (lock) {
            return primarySet.contains(key) || overflowSet.contains(key);
        }
    }

    boolean hasPrimary() {
        synchronized (lock) {
            return !primarySet.isEmpty();
        }
    }

    boolean hasOverflow() {
        synchronized (lock) {
            return !overflowSet.isEmpty();
        }
    }

    boolean isEmpty() {
        synchronized (lock) {
            return primarySet.isEmpty() && overflowSet.isEmpty();
        }
    }

    int liveSize() {
        synchronized (lock) {
            return primarySet.size() + overflowSet.size();
        }
    }

    /**
     * Counts queue slots, including removed markers not yet polled; never more than twice the lane
     * capacity.
     */
    int occupiedSlots() {
        synchronized (lock) {
            return primaryQueue.size() + overflowQueue.size();
        }
    }
}
