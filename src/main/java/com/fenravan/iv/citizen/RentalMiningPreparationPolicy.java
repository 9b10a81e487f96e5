package com.fenravan.iv.citizen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntPredicate;

final class RentalMiningPreparationPolicy {
    private RentalMiningPreparationPolicy() {}

    static int charcoalLogsToReserve(int currentTorches, int coalAndCharcoal) {
        return charcoalLogsToReserve(currentTorches, coalAndCharcoal, true);
    }

    static int charcoalLogsToReserve(int currentTorches, int coalAndCharcoal, boolean sticksReachable) {
        // Each fuel item makes four torches toward a target of 16; 10 torches short rounds up to 3
        // fuel.
        int missingTorchFuel = Math.max(0, 16 - currentTorches);
        int neededFuel = (missingTorchFuel + 3) / 4;
        int missingCoal = Math.max(0, neededFuel - coalAndCharcoal);
        // One log per missing fuel item, plus two more kept in reserve.
        if (missingCoal > 0) {
            return missingCoal + 2;
        }
        // Enough fuel, but torches are still short and sticks can't be sourced.
        if (currentTorches < 16 && !sticksReachable) {
            return 2;
        }
        return 0;
    }

    static boolean mayCraftExtraLadders(int currentLadders, int currentTorches) {
        // Extra ladders wait until torches are stocked, unless fewer than two ladders are held.
        return currentLadders < 2 || currentTorches >= 16;
    }

    /**
     * A rung is passable only when it is in the same column, tracked, an
     * actual ladder block, attached to a support and dry.
     */
    static boolean isPassableClimbRung(boolean sameHorizontalColumn, boolean targetAtOrAboveFeet,
            boolean exactLadderOrVine, boolean suppliedBySolidSupport, boolean dryPassableAir) {
        return sameHorizontalColumn && targetAtOrAboveFeet && exactLadderOrVine
                && suppliedBySolidSupport && dryPassableAir;
    }

    /**
     * Feet sufficiently below the surface, with natural solid terrain two or
     * more blocks overhead within the probe height, count as roofed.
     */
    static boolean isTerrainRoofed(int feetY, int heightmapSurfaceY, int terrainDepth,
            int overheadProbe, IntPredicate solidGeneratedTerrain) {
        // Positions within terrainDepth of the heightmap surface are never roofed.
        if (feetY >= heightmapSurfaceY - terrainDepth) {
            return false;
        }
        for (int offset = 2; offset <= overheadProbe; offset++) {
            if (solidGeneratedTerrain.test(feetY + offset)) {
                return true;
            }
        }
        return false;
    }

    static final class RejectedEntrances {
        private static final int LIMIT = 32;
        private static final long RETRY_TICKS = 20L * 60L;

        private record Rejection(long until, boolean approachOnly) {}

        private final Map<Long, Rejection> rejectedUntil = new LinkedHashMap<>();

        void reject(long packedPosition, long now) {
            reject(packedPosition, now, false);
        }

        /** Temporarily rejects a target for its approach only. */
        void rejectApproach(long packedPosition, long now) {
            reject(packedPosition, now, true);
        }

        /**
         * Re-rejecting a position moves it to newest; when 32 remain, the oldest is evicted first.
         */
        private void reject(long packedPosition, long now, boolean approachOnly) {
            rejectedUntil.entrySet().removeIf(entry -> entry.getValue().until() <= now);
            rejectedUntil.remove(packedPosition);
            if (rejectedUntil.size() >= LIMIT) {
                rejectedUntil.remove(rejectedUntil.keySet().iterator().next());
            }
            rejectedUntil.put(packedPosition, new Rejection(now + RETRY_TICKS, approachOnly));
        }

        boolean isRejected(long packedPosition, long now) {
            return activeRejection(packedPosition, now) != null;
        }

        /**
         * Returns when an active approach-only rejection expires, or
         * Long.MIN_VALUE when there is none or the rejection is a hard one.
         */
        long approachRetryAt(long packedPosition, long now) {
            Rejection rejection = activeRejection(packedPosition, now);
            return rejection != null && rejection.approachOnly()
                    ? rejection.until() : Long.MIN_VALUE;
        }

        private Rejection activeRejection(long packedPosition, long now) {
            Rejection rejection = rejectedUntil.get(packedPosition);
            if (rejection == null) {
                return null;
            }
            // Expired entries are removed lazily on lookup.
            if (now >= rejection.until()) {
                rejectedUntil.remove(packedPosition);
                return null;
            }
            return rejection;
        }

        int size() {
            return rejectedUntil.size();
        }
    }
}
