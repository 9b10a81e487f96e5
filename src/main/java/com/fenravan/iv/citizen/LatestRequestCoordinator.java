package com.fenravan.iv.citizen;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Keeps only the newest request per key: beginning a request cancels the work of the one before it
 * under the same key, so a late answer to an older message is never delivered.
 */
public final class LatestRequestCoordinator<K> {
    private final Map<K, Ticket<K>> active = new ConcurrentHashMap<>();

    public Ticket<K> begin(K key) {
        Ticket<K> ticket = new Ticket<>(this, key);
        Ticket<K> previous = active.put(key, ticket);
        if (previous != null) previous.scope.cancel();
        return ticket;
    }

    /** Cancels every active request whose key matches, e.g. those of a level that was left. */
    public void cancelMatching(Predicate<K> stale) {
        active.entrySet().removeIf(entry -> {
            if (!stale.test(entry.getKey())) return false;
            entry.getValue().scope.cancel();
            return true;
        });
    }

    /** One request; current until a newer one begins under its key or it is finished. */
    public static final class Ticket<K> {
        private final LatestRequestCoordinator<K> owner;
        private final K key;
        private final AIHttpExecutors.TaskScope scope = new AIHttpExecutors.TaskScope();

        private Ticket(LatestRequestCoordinator<K> owner, K key) {
            this.owner = owner;
            this.key = key;
        }

        public boolean isCurrent() {
            return !scope.isCancelled() && owner.active.get(key) == this;
        }

        public AIHttpExecutors.TaskScope taskScope() {
            return scope;
        }

        public <T> CompletableFuture<T> track(CompletableFuture<T> future) {
            return scope.track(future);
        }

        public void finish() {
            owner.active.remove(key, this);
        }
    }
}
