/*
 * Tracks which gate allowed or denied a move to each numeric target and reports when two different
 * gates disagree about the same target. Each call to claim() first drops expired standing claims
 * and then finds the previous claim for the target, preferring one made in the current tick over a
 * standing one. A disagreement produces a Contradiction only when the per-target report pacing
 * allows it. All three maps are capped by the policy and evict their oldest inserted entry when
 * full.
 */
package com.fenravan.iv.pathfinding;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MoveClaimLog {
    /**
     * sinceNanos holds Long.MIN_VALUE for a claim that lasts only its tick, and holds the time it
     * was made for a standing claim.
     */
    public record Claim(String gate, boolean allowed, String why, long sinceNanos) {
        Claim(String gate, boolean allowed, String why) {
            this(gate, allowed, why, Long.MIN_VALUE);
        }

        boolean standing() {
            return sinceNanos != Long.MIN_VALUE;
        }
    }

    /**
     * The claims by the order their verdict resolves a move. {@code granted} won, {@code denied} turned it away.
     */
    public record Contradiction(long target, Claim granted, Claim denied) {
    }

    /**
     * Per-tick claims keyed by target, emptied whenever the tick changes.
     */
    private final Map<Long, Claim> claims = new LinkedHashMap<>();
    /**
     * Standing claims keyed by target, kept until they age out under the policy's limit.
     */
    private final Map<Long, Claim> standing = new LinkedHashMap<>();
    /**
     * For each target, the tick and nanos of its last report, stored as {tick, nanos}.
     */
    private final Map<Long, long[]> lastReport = new LinkedHashMap<>();
    /**
     * The tick that the claims map belongs to. Long.MIN_VALUE means no tick yet, so the first call
     * always opens a new window.
     */
    private long window = Long.MIN_VALUE;

    /**
     * Records a claim and returns a contradiction only when the report policy says it should be shown.
     */
    public Contradiction claim(long tick, long nanos, String gate, long target,
                               boolean allowed, String why) {
        return claim(tick, nanos, gate, target, allowed, why, false);
    }

    public Contradiction standingClaim(long tick, long nanos, String gate, long target,
                                       boolean allowed, String why) {
        return claim(tick, nanos, gate, target, allowed, why, true);
    }

    private Contradiction claim(long tick, long nanos, String gate, long target,
                                boolean allowed, String why, boolean isStanding) {
        if (gate == null) return null;
        if (tick != window) {
            // Non-standing claims only count within one tick.
            claims.clear();
            window = tick;
        }
        long key = target;
        // A negative age, from a clock that ran backwards, also counts as expired.
        standing.entrySet().removeIf(e ->
                !MoveClaimPolicy.standingClaimHolds(nanos - e.getValue().sinceNanos()));
        Claim previous = claims.get(key);
        if (previous == null) previous = standing.get(key);
        if (isStanding) {
            // LinkedHashMap iterates in insertion order, so the first key is the oldest entry. At
            // 32 entries one is removed before the put, even when the put only replaces an
            // existing key.
            if (MoveClaimPolicy.atCapacity(standing.size()))
                standing.remove(standing.keySet().iterator().next());
            standing.put(key, new Claim(gate, allowed, why, nanos));
        }
        // A claim from the same gate replaces the earlier one silently. A claim from a different
        // gate is not stored in the per-tick map.
        if (previous == null || previous.gate().equals(gate)) {
            if (!isStanding) {
                if (MoveClaimPolicy.atCapacity(claims.size()))
                    claims.remove(claims.keySet().iterator().next());
                claims.put(key, new Claim(gate, allowed, why));
            }
            return null;
        }
        if (!MoveClaimPolicy.contradicts(previous.gate(), previous.allowed(), gate, allowed)) return null;

        long[] last = lastReport.get(key);
        // Reports are paced both by ticks and by wall time.
        long ticksSince = last == null ? Long.MAX_VALUE : tick - last[0];
        long nanosSince = last == null ? Long.MAX_VALUE : nanos - last[1];
        if (!MoveClaimPolicy.shouldReport(ticksSince, nanosSince))
            return null;

        if (MoveClaimPolicy.atCapacity(lastReport.size()))
            lastReport.remove(lastReport.keySet().iterator().next());
        lastReport.put(key, new long[]{tick, nanos});
        Claim fresh = new Claim(gate, allowed, why,
                isStanding ? nanos : Long.MIN_VALUE);
        // Whichever of the two claims has allowed set to true becomes the granted one.
        return MoveClaimPolicy.firstIsTheGrant(previous.allowed())
                ? new Contradiction(target, previous, fresh)
                : new Contradiction(target, fresh, previous);
    }

    /**
     * Clears the rate-limiter too.
     */
    public void reset() {
        claims.clear();
        standing.clear();
        lastReport.clear();
        // Returning window to Long.MIN_VALUE makes the next call start a fresh tick window.
        window = Long.MIN_VALUE;
    }
}
