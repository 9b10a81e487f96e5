package com.fenravan.iv.citizen.build;

/** Pure rules for choosing how a worker reaches raised work. */
public final class WorkAccessPolicy {
    private WorkAccessPolicy() {}

    public enum Means { SCAFFOLDING, LADDER, BLOCK, FETCH_MATERIAL, NONE }

    public static final int MAX_ACCESS_RISE = 16;

    /** Whether a rise is high enough to need access and low enough to be served. */
    public static boolean isReasonableRise(int rise) {
        return rise >= 2 && rise <= MAX_ACCESS_RISE;
    }

    /** Prefers scaffolding, then ladders against a wall, then fetching material, then filler blocks. */
    public static Means choose(boolean hasScaffolding, boolean canCraftScaffold,
                               boolean hasLadders, boolean canCraftLadders,
                               boolean wallSupport, boolean hasFiller, boolean canFetch) {
        // Scaffolding wins whenever it is available or craftable; ladders need both a wall and
        // ladders to lean on it.
        if (hasScaffolding || canCraftScaffold) return Means.SCAFFOLDING;
        if (wallSupport && (hasLadders || canCraftLadders)) return Means.LADDER;
        // Fetching material is chosen over placing filler already held.
        if (canFetch) return Means.FETCH_MATERIAL;
        if (hasFiller) return Means.BLOCK;
        return Means.NONE;
    }

    /**
     * Horizontal distance of a tread from the top column; the last tread has offset zero.
     */
    public static int stairOffset(int rise, int stepIndex) {
        if (rise <= 1) return 0;
        // Out-of-range indexes are clamped, so for rise 4 index 0 gives 3, index 3 gives 0, and
        // index 9 still gives 0.
        int clamped = Math.max(0, Math.min(stepIndex, rise - 1));
        return rise - 1 - clamped;
    }
}
