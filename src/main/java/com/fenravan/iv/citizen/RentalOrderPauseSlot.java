package com.fenravan.iv.citizen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Bounded LIFO stack of paused rental-order snapshots. */
final class RentalOrderPauseSlot<T> {
    /**
     * At most four paused orders; pause refuses a fifth instead of dropping the oldest.
     */
    private static final int CAPACITY = 4;
    private final Deque<T> paused = new ArrayDeque<>(CAPACITY);

    T peek() {
        // The head of the deque is the most recently paused snapshot.
        return paused.peekFirst();
    }

    boolean canPause() {
        return paused.size() < CAPACITY;
    }

    int size() {
        return paused.size();
    }

    boolean pause(T active) {
        if (active == null || !canPause()) return false;
        paused.addFirst(active);
        return true;
    }

    /**
     * Takes the most recently paused snapshot and, when supplied, pushes {@code active} in its place.
     * Returns the resumed snapshot, or {@code null} when nothing was paused.
     */
    T resumeAndSwap(T active) {
        T resumed = paused.pollFirst();
        if (resumed == null) return null;
        // A swap does not check capacity, but it only refills the slot just freed, so size stays
        // within bounds.
        if (active != null) paused.addFirst(active);
        return resumed;
    }

    /**
     * Replaces the whole stack with at most one snapshot.
     */
    void restore(T snapshot) {
        clear();
        if (snapshot != null) paused.addFirst(snapshot);
    }

    List<T> snapshots() {
        // Copied in stack order, newest first, which is the order restoreAll expects.
        return List.copyOf(paused);
    }

    /** Restores at most four non-null snapshots, in supplied paused-stack order. */
    void restoreAll(List<T> snapshots) {
        // Only the first four entries are read, so null entries among them make fewer than four
        // snapshots come back.
        List<T> retained = new ArrayList<>(CAPACITY);
        if (snapshots != null) {
            for (int i = 0, count = Math.min(CAPACITY, snapshots.size()); i < count; i++) {
                T snapshot = snapshots.get(i);
                if (snapshot != null) retained.add(snapshot);
            }
        }
        // The stack is cleared only after filtering, so a failure while reading the list leaves
        // the old stack untouched.
        clear();
        paused.addAll(retained);
    }

    void clear() {
        paused.clear();
    }
}
