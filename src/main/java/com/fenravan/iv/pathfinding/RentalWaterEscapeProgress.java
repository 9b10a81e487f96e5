package com.fenravan.iv.pathfinding;

/** State machine for the one managed shoreline stroke. */
final class RentalWaterEscapeProgress {
    static final int RETRY_TICKS = 100;
    static final int STALL_TICKS = 60;
    static final int MAX_ROUTE_TICKS = 240;
    static final int ARRIVAL_HOLD_TICKS = 40;
    static final int MAX_FOLLOW_DETOUR_TICKS = 240;

    enum Result { CONTINUE, ARRIVED, RETRY }

    private long nextSearchTick;
    private long startedTick;
    private long progressTick;
    private double bestDistance;
    private long arrivalHoldUntil;
    // State for the bounded moving-follow detour.  Separate positional and
    // net-distance clocks let a moving leg continue while still retiring a
    // lateral orbit that never closes on the owner.
    private boolean observingFollowSwim;
    private long followSwimStartedTick;
    private long followSwimProgressTick;
    private long followOwnerProgressTick;
    private double followX;
    private double followZ;
    private double bestOwnerDistance;
    private double ownerDistanceCheckpoint;
    private int fewestRemainingNodes;

    boolean canSearch(long now) {
        return now >= nextSearchTick;
    }

    void start(long now, double distanceSquared) {
        progressTick = now;
        startedTick = now;
        bestDistance = distanceSquared;
    }

    void failed(long now) {
        nextSearchTick = now + RETRY_TICKS;
    }

    /** Hold on the dry bank for a short while after arrival. */
    void arrived(long now) {
        arrivalHoldUntil = now + ARRIVAL_HOLD_TICKS;
    }

    boolean isHoldingDryBank(long now) {
        return now < arrivalHoldUntil;
    }

    void reset() {
        nextSearchTick = 0L;
        arrivalHoldUntil = 0L;
        resetMovingFollow();
    }

    /** Forget an elapsed moving-follow detour after the entity leaves water. */
    void resetMovingFollow() {
        observingFollowSwim = false;
    }

    boolean isObservingMovingFollow() {
        return observingFollowSwim;
    }

    /**
     * Time one continuous follow swim leg. This is kept separate from the
     * shoreline-escape {@link #observe} state because normal follow has no bank
     * target; the leg is limited both by a stall clock and by a net
     * owner-approach clock.
     */
    boolean allowMovingFollow(long now, boolean eligible, double x, double y, double z,
                              double ownerDistanceSquared, int remainingNodes) {
        if (!eligible || remainingNodes <= 0 || !Double.isFinite(x) || !Double.isFinite(y)
            || !Double.isFinite(z) || !Double.isFinite(ownerDistanceSquared)) {
            resetMovingFollow();
            return false;
        }
        // If time goes backwards, such as after a clock reset, observation restarts instead of
        // producing negative elapsed times.
        if (!observingFollowSwim || now < followSwimStartedTick) {
            observingFollowSwim = true;
            followOwnerProgressTick = now;
            followSwimProgressTick = now;
            followSwimStartedTick = now;
            followX = x;
            followZ = z;
            ownerDistanceCheckpoint = ownerDistanceSquared;
            bestOwnerDistance = ownerDistanceSquared;
            fewestRemainingNodes = remainingNodes;
        }
        // Only horizontal motion counts; y is checked only to be finite.
        double movedSquared = (x - followX) * (x - followX) + (z - followZ) * (z - followZ);
        // Larger horizontal motion always proves liveness; smaller motion only
        // counts together with a lower owner distance or a shorter remaining
        // route.  Only a material net owner-distance reduction renews the
        // detour clock, so a lateral orbit eventually expires.
        boolean routeAdvance = ownerDistanceSquared + 0.25D < bestOwnerDistance
            || remainingNodes < fewestRemainingNodes;
        // Motion of 0.25 blocks counts by itself; motion of 0.1 blocks counts only with a route
        // advance.
        if (movedSquared >= 0.0625D || movedSquared >= 0.01D && routeAdvance) {
            followSwimProgressTick = now;
            followX = x;
            followZ = z;
            bestOwnerDistance = Math.min(bestOwnerDistance, ownerDistanceSquared);
            fewestRemainingNodes = Math.min(fewestRemainingNodes, remainingNodes);
            // The checkpoint compares real distances, so the detour clock renews only after a net
            // 0.25-block approach to the owner.
            if (Math.sqrt(ownerDistanceCheckpoint) - Math.sqrt(bestOwnerDistance) >= 0.25D) {
                followOwnerProgressTick = now;
                ownerDistanceCheckpoint = bestOwnerDistance;
            }
        }
        // The leg survives only while it keeps moving and keeps closing on the owner.
        return now - followSwimProgressTick < STALL_TICKS
            && now - followOwnerProgressTick < MAX_FOLLOW_DETOUR_TICKS;
    }

    Result observe(long now, double distanceSquared, boolean dryArrival, boolean validRoute) {
        if (dryArrival) {
            return Result.ARRIVED;
        }
        if (!validRoute || !Double.isFinite(distanceSquared)) {
            return Result.RETRY;
        }
        // Only a squared-distance drop of more than 0.04 counts as progress, which filters jitter
        // near the target.
        if (distanceSquared + 0.04D < bestDistance) {
            bestDistance = distanceSquared;
            progressTick = now;
        }
        // Retry after 60 ticks without progress or 240 ticks in total, even while the entity is
        // still moving.
        return now - progressTick < STALL_TICKS && now - startedTick < MAX_ROUTE_TICKS
            ? Result.CONTINUE : Result.RETRY;
    }
}
