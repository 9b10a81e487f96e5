package com.fenravan.iv.world.registry;

/**
 * Admission predicate for dirty cold-storage regions.
 * Consolidation into an existing target is permitted at the cap; creating one
 * additional distinct dirty region is not.
 */
final class DirtyRegionAdmissionPolicy {

    private DirtyRegionAdmissionPolicy() { }

    static boolean canMutate(boolean targetAlreadyDirty, int dirtyRegions, int hardCap) {
        // A non-positive cap or negative count refuses every mutation, even for an already-dirty
        // target.
        if (hardCap <= 0 || dirtyRegions < 0) {
            return false;
        }
        // An already-dirty target adds no new dirty region, so it is allowed even at or past the
        // cap.
        return targetAlreadyDirty || dirtyRegions < hardCap;
    }
}
