/*
 * Keeps, for each owner key, an insertion-ordered map from positive utterance ID to a slot that
 * holds a value until it is claimed, cancelled or expired. begin adds an active slot, and claim
 * and cancel turn it into a valueless tombstone. The private expire pass runs lazily at the start
 * of most calls with one clock reading: it first demotes stale active slots to tombstones and
 * later drops stale tombstones. Tombstones are what make a reused ID fail with DUPLICATE or an
 * empty claim. Every method reading or changing the owners map is synchronized on the store
 * instance.
 */
package com.fenravan.iv.citizen.conversation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongSupplier;

/**
 * Per-owner reservation store for client voice utterances, with expiry,
 * rate limiting and replay rejection.
 */
public final class VoiceUtteranceTokenStore<K, V> {
    private final Map<K, OwnerState<V>> owners = new HashMap<>();
    private final LongSupplier nanoClock;
    private final long ttlNanos;
    private final long minimumBeginIntervalNanos;
    private final int maxActivePerOwner;
    private final int maxRememberedPerOwner;

    public VoiceUtteranceTokenStore(
            LongSupplier nanoClock,
            long ttlNanos,
            long minimumBeginIntervalNanos,
            int maxActivePerOwner,
            int maxRememberedPerOwner) {
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        if (ttlNanos <= 0) {
            throw new IllegalArgumentException("ttlNanos must be positive");
        }
        if (minimumBeginIntervalNanos < 0) {
            throw new IllegalArgumentException("minimumBeginIntervalNanos must not be negative");
        }
        // The remembered cap must be at least the active cap, so evictOldTombstones always finds a
        // tombstone to remove when the map is full and a begin passed the capacity check.
        if (maxActivePerOwner <= 0 || maxRememberedPerOwner < maxActivePerOwner) {
            throw new IllegalArgumentException("invalid per-owner bounds");
        }
        this.ttlNanos = ttlNanos;
        this.minimumBeginIntervalNanos = minimumBeginIntervalNanos;
        this.maxActivePerOwner = maxActivePerOwner;
        this.maxRememberedPerOwner = maxRememberedPerOwner;
    }

    public synchronized BeginResult begin(K owner, long utteranceId, V frozenTarget) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(frozenTarget, "frozenTarget");
        // Zero and negative IDs are refused before any owner state is created.
        if (utteranceId <= 0) {
            return BeginResult.INVALID_ID;
        }
        long now = nanoClock.getAsLong();
        OwnerState<V> state = owners.computeIfAbsent(owner, ignored -> new OwnerState<>());
        expire(state, now);
        // Checks run in the order duplicate, rate limit, capacity; an ID still held as a tombstone
        // counts as a duplicate.
        if (state.slots.containsKey(utteranceId)) {
            return BeginResult.DUPLICATE;
        }
        // Only accepted begins move lastBeginAtNanos, so rejected attempts do not push the window:
        // with a 100 ms interval, begins at 0 ms and 50 ms give ACCEPTED then RATE_LIMITED, and
        // one at 100 ms is accepted.
        if (state.hasLastBegin && elapsed(now, state.lastBeginAtNanos) < minimumBeginIntervalNanos) {
            return BeginResult.RATE_LIMITED;
        }
        if (state.activeCount >= maxActivePerOwner) {
            return BeginResult.CAPACITY;
        }
        evictOldTombstones(state);
        state.slots.put(utteranceId, new Slot<>(frozenTarget, now));
        state.activeCount++;
        state.hasLastBegin = true;
        state.lastBeginAtNanos = now;
        return BeginResult.ACCEPTED;
    }

    /** Consumes one accepted reservation; any later replay is rejected. */
    public synchronized Optional<Claim<V>> claim(K owner, long utteranceId) {
        Objects.requireNonNull(owner, "owner");
        OwnerState<V> state = owners.get(owner);
        if (state == null || utteranceId <= 0) {
            return Optional.empty();
        }
        long now = nanoClock.getAsLong();
        expire(state, now);
        Slot<V> slot = state.slots.get(utteranceId);
        if (slot == null || !slot.active) {
            return Optional.empty();
        }
        V value = slot.value;
        // The value is cleared and the slot kept as a tombstone whose timer restarts now, so the
        // ID stays rejected for another full TTL.
        slot.value = null;
        slot.active = false;
        slot.stateSinceNanos = now;
        state.activeCount--;
        return Optional.of(new Claim<>(value, slot.createdAtNanos));
    }

    /** Clears one active reservation without retaining its pending target. */
    public synchronized boolean cancel(K owner, long utteranceId) {
        Objects.requireNonNull(owner, "owner");
        OwnerState<V> state = owners.get(owner);
        if (state == null || utteranceId <= 0) {
            return false;
        }
        long now = nanoClock.getAsLong();
        expire(state, now);
        Slot<V> slot = state.slots.get(utteranceId);
        if (slot == null || !slot.active) {
            return false;
        }
        slot.value = null;
        slot.active = false;
        slot.stateSinceNanos = now;
        state.activeCount--;
        return true;
    }

    public synchronized void clear(K owner) {
        if (owner != null) {
            owners.remove(owner);
        }
    }

    synchronized int activeCount(K owner) {
        OwnerState<V> state = owners.get(owner);
        if (state == null) {
            return 0;
        }
        expire(state, nanoClock.getAsLong());
        return state.activeCount;
    }

    synchronized int rememberedCount(K owner) {
        OwnerState<V> state = owners.get(owner);
        if (state == null) {
            return 0;
        }
        expire(state, nanoClock.getAsLong());
        return state.slots.size();
    }

    private void expire(OwnerState<V> state, long now) {
        var iterator = state.slots.entrySet().iterator();
        while (iterator.hasNext()) {
            Slot<V> slot = iterator.next().getValue();
            // An unclaimed slot stays active for one TTL and, after being demoted with a fresh
            // timestamp, is remembered for one more: 90 s plus 90 s with the registry's settings
            // before it can be removed.
            if (elapsed(now, slot.stateSinceNanos) < ttlNanos) {
                continue;
            }
            if (slot.active) {
                slot.value = null;
                slot.active = false;
                slot.stateSinceNanos = now;
                state.activeCount--;
            } else {
                iterator.remove();
            }
        }
    }

    private void evictOldTombstones(OwnerState<V> state) {
        if (state.slots.size() < maxRememberedPerOwner) {
            return;
        }
        var iterator = state.slots.entrySet().iterator();
        // LinkedHashMap iterates in insertion order, so the oldest tombstones go first; active
        // slots are skipped and never evicted here.
        while (state.slots.size() >= maxRememberedPerOwner && iterator.hasNext()) {
            if (!iterator.next().getValue().active) {
                iterator.remove();
            }
        }
    }

    private static long elapsed(long now, long then) {
        long value = now - then;
        // A clock reading earlier than the stored one counts as the longest possible elapsed time,
        // so slots expire and the rate limit passes instead of waiting for the clock to catch up.
        return value < 0 ? Long.MAX_VALUE : value;
    }

    public enum BeginResult {
        ACCEPTED,
        INVALID_ID,
        DUPLICATE,
        RATE_LIMITED,
        CAPACITY
    }

    public record Claim<V>(V value, long createdAtNanos) {
    }

    private static final class OwnerState<V> {
        final LinkedHashMap<Long, Slot<V>> slots = new LinkedHashMap<>();
        int activeCount;
        boolean hasLastBegin;
        long lastBeginAtNanos;
    }

    private static final class Slot<V> {
        V value;
        final long createdAtNanos;
        long stateSinceNanos;
        boolean active = true;

        Slot(V value, long createdAtNanos) {
            this.value = value;
            this.createdAtNanos = createdAtNanos;
            this.stateSinceNanos = createdAtNanos;
        }
    }
}
