/*
 * Removes a fixed list of items as one all-or-nothing step through a caller-supplied Access:
 * removeSources runs once, commit keeps the result, and close undoes any removals that were not
 * committed. Every item is checked before any is removed, and rollback restores items newest
 * first.
 */
package com.fenravan.iv.world.vehicle.assembly;

import java.util.ArrayList;
import java.util.List;

/** Validates every item before removing any, and on failure restores the removed items in reverse order. */
final class SourceBlockTransaction<T> implements AutoCloseable {
    interface Access<T> {
        void validate(T block);

        void remove(T block);

        void restore(T block);
    }

    private final List<T> items;
    private final Access<T> access;
    /**
     * Items whose removal has begun, in order; an item is added before its remove call so that a
     * remove which fails halfway is still restored.
     */
    private final List<T> attempted = new ArrayList<>();
    private boolean started;
    private boolean committed;

    SourceBlockTransaction(List<T> items, Access<T> access) {
        this.items = List.copyOf(items);
        this.access = access;
    }

    void removeSources() {
        if (started) {
            throw new IllegalStateException("Transfer already started");
        }
        started = true;
        for (T item : items) {
            access.validate(item);
        }
        try {
            for (T item : items) {
                // Checked again just before removal, so a change caused by removing earlier items
                // is caught before this item is touched.
                access.validate(item);
                attempted.add(item);
                access.remove(item);
            }
        } catch (RuntimeException failure) {
            // The original failure is rethrown after rollback, with any rollback failure attached
            // to it as suppressed.
            try {
                close();
            } catch (RuntimeException rollback) {
                failure.addSuppressed(rollback);
            }
            throw failure;
        }
    }

    void commit() {
        if (!started) {
            throw new IllegalStateException("Transfer has not started");
        }
        committed = true;
        // Clearing the list makes a later close do nothing.
        attempted.clear();
    }

    @Override
    public void close() {
        if (committed || attempted.isEmpty()) {
            return;
        }
        RuntimeException failure = null;
        for (int i = attempted.size() - 1; i >= 0; i--) {
            try {
                access.restore(attempted.get(i));
            } catch (RuntimeException problem) {
                if (failure == null) {
                    failure = new IllegalStateException("Could not restore every source block", problem);
                } else {
                    failure.addSuppressed(problem);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        // Cleared only when every restore succeeded, so a repeated close tries all attempted items
        // again.
        attempted.clear();
    }
}
