/*
 * One-shot gate that accepts an asynchronous reply classification only if it still belongs to the
 * request, owner, deadline and command it was issued for. consume runs the checks in a fixed order
 * and returns the first failure as a Verdict. After the binding is marked consumed, every later
 * call returns REPLAY.
 */
package com.fenravan.iv.citizen;

import java.util.Objects;
import java.util.UUID;

/** Consume-once admission for an asynchronous pending-reply classification. */
public final class RentalOllamaPendingReplyBinding {
    /**
     * Never 0; the constructor rejects that value.
     */
    private final long requestId;
    private final UUID ownerId;
    /**
     * Compared by subtraction, so the result holds across numeric wraparound of nanoTime-style
     * clocks.
     */
    private final long expiresAtNanos;
    private final String canonicalCommand;
    /**
     * Set once and never cleared; access is guarded by the synchronized consume.
     */
    private boolean consumed;

    public enum Verdict {
        ACCEPT,
        REPLAY,
        WRONG_REQUEST,
        WRONG_OWNER,
        EXPIRED,
        WRONG_PENDING,
        OUT_OF_RANGE,
        INVALIDATED
    }

    public RentalOllamaPendingReplyBinding(
            long requestId,
            UUID ownerId,
            long expiresAtNanos,
            String canonicalCommand) {
        if (requestId == 0L) {
            throw new IllegalArgumentException("requestId");
        }
        this.requestId = requestId;
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        this.expiresAtNanos = expiresAtNanos;
        this.canonicalCommand = Objects.requireNonNull(canonicalCommand, "canonicalCommand");
    }

    /**
     * Synchronized so two racing deliveries cannot both see consumed as false.
     */
    public synchronized Verdict consume(
            long incomingRequestId,
            UUID incomingOwnerId,
            long nowNanos,
            boolean samePending,
            boolean withinRange,
            String liveCanonicalCommand) {
        if (consumed) return Verdict.REPLAY;
        if (incomingRequestId != requestId) return Verdict.WRONG_REQUEST;
        if (!ownerId.equals(incomingOwnerId)) return Verdict.WRONG_OWNER;
        // Only set after the request and owner match, so stray calls do not use up the binding,
        // but expired or stale ones do and any retry gets REPLAY.
        consumed = true;
        // Expires exactly at the deadline, since a difference of 0 already counts.
        if (expiresAtNanos - nowNanos <= 0L) return Verdict.EXPIRED;
        if (!samePending) return Verdict.WRONG_PENDING;
        if (!withinRange) return Verdict.OUT_OF_RANGE;
        // A null live command gives INVALIDATED, because equals(null) is false.
        if (!canonicalCommand.equals(liveCanonicalCommand)) return Verdict.INVALIDATED;
        return Verdict.ACCEPT;
    }
}
