package com.fenravan.iv.citizen;

/** Small, dependency-free guardrails for underground light management. */
final class RentalMiningLightPolicy {
    private RentalMiningLightPolicy() {}

    /**
     * A missing chunk has no authoritative light at the candidate position and
     * must not be treated as a safe, cave-free visual result.
     */
    static boolean canExcavate(boolean chunkLoaded, int blockLight, int threshold) {
        return chunkLoaded && blockLight > threshold;
    }

    /**
     * Decide whether the torch placement cycle may run this tick. Unloaded
     * chunks, bright positions, inventories without torches and ticks before
     * the next attempt must not run it.
     */
    static boolean shouldTryPlacement(boolean chunkLoaded, int blockLight,
            int threshold, int torchItems, long now, long nextAttemptTick) {
        return chunkLoaded && blockLight <= threshold && torchItems > 0
                && now >= nextAttemptTick;
    }

    /** Saturate instead of wrapping on an extreme delay. */
    static long retryAt(long now, long delay) {
        if (delay <= 0L) {
            return now;
        }
        return now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
    }
}
