package com.fenravan.iv.citizen;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Tracks pending asynchronous chat requests so they can all be cancelled
 * once the lifecycle is closed.
 */
final class ChatAsyncLifecycle {
    private final Set<CompletableFuture<?>> pending = new HashSet<>();
    /**
     * volatile lets isClosed be read without taking the lock.
     */
    private volatile boolean closed;

    boolean isClosed() {
        return closed;
    }

    /**
     * Synchronized so that close() cannot run between the closed check and adding the request to
     * the set, which would leave a request uncancelled.
     */
    synchronized <T> CompletableFuture<T> start(Supplier<CompletableFuture<T>> submit) {
        if (closed) {
            CompletableFuture<T> cancelled = new CompletableFuture<>();
            // submit is never called once the lifecycle is closed. Callers still get a future,
            // already cancelled, and can handle it like any other.
            cancelled.cancel(false);
            return cancelled;
        }

        CompletableFuture<T> request = submit.get();
        pending.add(request);
        // If the request is already done, this callback runs at once on this thread. The lock is
        // re-entrant, so forget removes the request again straight away.
        request.whenComplete((result, error) -> forget(request));
        return request;
    }

    private synchronized void forget(CompletableFuture<?> request) {
        pending.remove(request);
    }

    /**
     * Permanently cancels every known request; requests started afterwards
     * receive an already-cancelled future.
     */
    synchronized boolean close() {
        // Returns false on repeated calls, so only the first close reports that it did the
        // cancelling.
        if (closed) {
            return false;
        }
        closed = true;
        // The set is iterated over a copy because cancel triggers forget, which removes entries
        // from pending on this same thread while the loop is running.
        for (CompletableFuture<?> request : Set.copyOf(pending)) {
            request.cancel(false);
        }
        pending.clear();
        return true;
    }

    synchronized int pendingCount() {
        return pending.size();
    }
}
