package com.fenravan.iv.citizen;

/**
 * Pure decision helpers for escaping a cave/water pocket that is below
 * a larger surface opening. No Minecraft level is required.
 *
 * <p>A pocket counts as trapped when the surface is at least
 * {@link #SURFACE_ABOVE_HEAD} blocks above the feet and no neighbour column
 * offers a walkable step out.
 */
final class SurfaceEscapePolicy {

    /** Largest upward step a neighbour column may require to count as walkable. */
    static final int WALKABLE_RISE = 1;
    /** Minimum height of the surface above the feet before the pocket can be trapped. */
    static final int SURFACE_ABOVE_HEAD = 2;

    private SurfaceEscapePolicy() {}

    /**
     * True when at least one neighbour column top is a walkable step, flat
     * ground or a drop relative to {@code feetY}.
     */
    static boolean hasWalkableStepOut(int feetY, int[] neighbourTops) {
        // A null column list offers no step out, so with enough surface above the feet the pocket
        // counts as trapped.
        if (neighbourTops == null) return false;
        for (int top : neighbourTops) {
            // Any column no higher than one block above the feet counts, so flat ground and drops
            // of any depth qualify as well as a single step.
            if (top <= feetY + WALKABLE_RISE) return true;
        }
        return false;
    }

    /**
     * True when {@code surfaceY} lies well above the feet and no neighbour
     * column offers a walkable step out.
     */
    static boolean isTrappedBelowSurface(int feetY, int surfaceY, int[] neighbourTops) {
        // With feetY 10 the surface must be at 12 or higher; a surface at 11 is never trapped,
        // whatever the neighbours.
        if (surfaceY < feetY + SURFACE_ABOVE_HEAD) return false;        // not enough head-room
        return !hasWalkableStepOut(feetY, neighbourTops);
    }

    /** Inverse of {@link #isTrappedBelowSurface(int, int, int[])}. */
    static boolean hasWalkableSurfaceEscape(int feetY, int surfaceY, int[] neighbourTops) {
        return !isTrappedBelowSurface(feetY, surfaceY, neighbourTops);
    }

    /**
     * Both conditions must hold, so a burst of stalled ticks in little time, or a long wait with
     * few stalled ticks, is not yet stuck.
     */
    static boolean provenStuck(int noProgressTicks, int tickThreshold, long elapsedNanos, long nanosThreshold) {
        return noProgressTicks >= tickThreshold && elapsedNanos >= nanosThreshold;
    }
}
