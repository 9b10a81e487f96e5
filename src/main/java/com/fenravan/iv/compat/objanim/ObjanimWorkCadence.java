/*
 * Gives each worker UUID a fixed slot within a repeating window of ticks by hashing the UUID, so a
 * worker always polls on the same residue and workers spread across the window instead of all
 * polling on the same tick.
 */
package com.fenravan.iv.compat.objanim;

import java.util.UUID;

/** Deterministically spreads each worker's polling tick across the cadence window. */
public final class ObjanimWorkCadence {
    public static final int POLL_CADENCE_TICKS = 32;

    private ObjanimWorkCadence() {
    }

    public static boolean isPollingTick(UUID workerId, long gameTime) {
        return isPollingTick(workerId, gameTime, POLL_CADENCE_TICKS);
    }

    public static boolean isPollingTick(UUID workerId, long gameTime, int cadence) {
        if (workerId == null || cadence <= 0) return false;
        // floorMod keeps negative game times in range: -27 mod 32 is 5, which matches cohort 5
        // just as ticks 5 and 37 do.
        return Math.floorMod(gameTime, (long) cadence) == cohort(workerId, cadence);
    }

    /**
     * Returns a value in 0..cadence-1, or -1 for a null id or a non-positive cadence.
     */
    public static int cohort(UUID workerId, int cadence) {
        if (workerId == null || cadence <= 0) return -1;
        // Folding the rotated low half into the high half lets both halves affect the slot.
        long seed = workerId.getMostSignificantBits()
                ^ Long.rotateLeft(workerId.getLeastSignificantBits(), 29);
        return (int) Math.floorMod(mix64(seed), (long) cadence);
    }

    /**
     * Alternating xor-shifts and multiplications, so UUIDs that differ in only a few bits land in
     * unrelated slots.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
}
