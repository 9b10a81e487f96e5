/*
 * Reduces a cargo hold's parallel material and mass arrays to a fixed-size Summary. summarize
 * merges duplicate ids, picks the three heaviest materials, and scales fill and shares to 0–255.
 * It uses saturatedAdd so that totals stop at Long.MAX_VALUE instead of wrapping. The three shares
 * are packed into one int, which Summary's accessors unpack.
 */
package com.fenravan.iv.world.drill;

public final class DrillCargoSummaryPolicy {
    public static final int MATERIAL_LIMIT = 3;
    public static final int BYTE_MAX = 255;

    private DrillCargoSummaryPolicy() {}

    public static Summary summarize(
        final int[] materialIds,
        final long[] massUnits,
        final int fallbackMaterialId,
        final long capacityMassUnits
    ) {
        if (materialIds == null || massUnits == null || materialIds.length != massUnits.length) {
            throw new IllegalArgumentException("Parallel cargo arrays required");
        }
        // Each input slot can add at most one distinct id, so input length is enough room. Only
        // the first uniqueCount entries are meaningful.
        final int[] uniqueIds = new int[materialIds.length];
        final long[] uniqueMass = new long[massUnits.length];
        int uniqueCount = 0;
        long totalMass = 0L;
        for (int i = 0; i < materialIds.length; i++) {
            final long mass = massUnits[i];
            // Entries with zero or negative mass are dropped, so they neither add to the total nor
            // claim a ranking slot. Negative ids are folded to 0.
            if (mass <= 0L) {
                continue;
            }
            final int id = Math.max(0, materialIds[i]);
            totalMass = saturatedAdd(totalMass, mass);
            int found = -1;
            for (int scan = 0; scan < uniqueCount; scan++) {
                if (uniqueIds[scan] == id) {
                    found = scan;
                    break;
                }
            }
            if (found >= 0) {
                uniqueMass[found] = saturatedAdd(uniqueMass[found], mass);
            } else {
                uniqueIds[uniqueCount] = id;
                uniqueMass[uniqueCount] = mass;
                uniqueCount++;
            }
        }
        // Slots start as the fallback id with mass 0. Every merged entry has positive mass, so a
        // slot keeps the fallback only when fewer than three materials are present.
        final int[] topIds = {fallbackMaterialId, fallbackMaterialId, fallbackMaterialId};
        final long[] topMass = new long[MATERIAL_LIMIT];
        for (int candidate = 0; candidate < uniqueCount; candidate++) {
            final int id = uniqueIds[candidate];
            final long mass = uniqueMass[candidate];
            for (int rank = 0; rank < MATERIAL_LIMIT; rank++) {
                // This is insertion into a descending list: a larger mass wins, and an equal mass
                // goes ahead of a higher id. Example: ids {4,2,4} with mass {10,10,5} give 4:15,
                // then 2:10, then the fallback, for a total of 25 and shares of 153, 102 and 0.
                if (mass > topMass[rank]
                    || (mass == topMass[rank] && mass > 0L && id < topIds[rank])) {
                    for (int move = MATERIAL_LIMIT - 1; move > rank; move--) {
                        topIds[move] = topIds[move - 1];
                        topMass[move] = topMass[move - 1];
                    }
                    topIds[rank] = id;
                    topMass[rank] = mass;
                    break;
                }
            }
        }
        final int fill = quantizeFillRatio(totalMass, capacityMassUnits);
        final int share0 = quantizeRatio(topMass[0], totalMass);
        final int share1 = quantizeRatio(topMass[1], totalMass);
        final int share2 = quantizeRatio(topMass[2], totalMass);
        return new Summary(
            fill,
            topIds[0],
            topIds[1],
            topIds[2],
            share0 | (share1 << 8) | (share2 << 16),
            totalMass
        );
    }

    static int quantizeRatio(final long numerator, final long denominator) {
        if (numerator <= 0L || denominator <= 0L) {
            return 0;
        }
        // This covers a numerator at or above the total, including a saturated one. Below that, 1
        // of 3 rounds to 85.
        if (numerator >= denominator) {
            return BYTE_MAX;
        }
        final double ratio = numerator / (double) denominator;
        return Math.max(0, Math.min(BYTE_MAX, (int) Math.round(ratio * BYTE_MAX)));
    }

    private static int quantizeFillRatio(final long numerator, final long denominator) {
        if (numerator <= 0L || denominator <= 0L) {
            return 0;
        }
        // A tiny but nonzero load, such as 1 of 1000 (0.255 rounds to 0), still reports fill 1, so
        // any cargo reads as nonempty. Zero or negative capacity yields 0.
        return Math.max(1, quantizeRatio(numerator, denominator));
    }

    /**
     * Nonpositive factors give 0 rather than a negative product, and a product past the long range
     * is clamped to Long.MAX_VALUE.
     */
    public static long saturatedMultiply(final long left, final long right) {
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }
        return left * right;
    }

    public static long saturatedAdd(final long left, final long right) {
        // Negative inputs are treated as zero: (-5, 3) gives 3 and (7, -2) gives 7, so the result
        // is never negative.
        if (left <= 0L) {
            return Math.max(0L, right);
        }
        if (right <= 0L) {
            return left;
        }
        if (left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    public record Summary(
        int fill,
        int material0,
        int material1,
        int material2,
        int packedShares,
        long totalMassUnits
    ) {
        public int share0() { return packedShares & BYTE_MAX; }
        public int share1() { return (packedShares >>> 8) & BYTE_MAX; }
        public int share2() { return (packedShares >>> 16) & BYTE_MAX; }
    }
}
