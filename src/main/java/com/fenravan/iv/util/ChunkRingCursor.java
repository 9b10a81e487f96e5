/*
 * Maps an ordinal to a chunk offset without allocating. ringOf finds the ordinal's ring, offset
 * places it on one of four legs and packs dx and dz into one long, and dx and dz unpack it.
 */
package com.fenravan.iv.util;

/**
 * Allocation-free ring iterator over chunk offsets.
 * Ordinal 0 is the center; ordinal k>0 lies on the Chebyshev ring r where
 * (2r-1)^2 <= k < (2r+1)^2, walking N,E,S,W starting at the NW corner.
 */
public final class ChunkRingCursor {
    private ChunkRingCursor() {
    }

    public static long offset(int ordinal) {
        if (ordinal <= 0) {
            return 0L;
        }
        int r = ringOf(ordinal);
        int side = 2 * r;
        // Index within ring r, from 0 to 8r-1. Ordinal 9 gives r=2, i=0 and leg 0, so (-2,-2).
        int i = ordinal - (side - 1) * (side - 1);
        int leg = i / side;
        int t = i % side;
        int dx;
        int dz;
        switch (leg) {
            case 0 -> {
                dx = -r + t;
                dz = -r;
            }
            case 1 -> {
                dx = r;
                dz = -r + t;
            }
            case 2 -> {
                dx = r - t;
                dz = r;
            }
            default -> {
                dx = -r;
                dz = r - t;
            }
        }
        // Masking keeps a negative dz out of the dx half, and the int cast in dz() restores its
        // sign.
        return ((long) dx << 32) | (dz & 0xFFFFFFFFL);
    }

    public static int dx(int ordinal) {
        return (int) (offset(ordinal) >> 32);
    }

    public static int dz(int ordinal) {
        return (int) offset(ordinal);
    }

    public static int ordinalSpace(int ringRadius) {
        int side = 2 * Math.max(0, ringRadius) + 1;
        return side * side;
    }

    private static int ringOf(int ordinal) {
        int r = (int) Math.sqrt(ordinal);
        while ((long) (r + 1) * (r + 1) <= ordinal) {
            r++;
        }
        while ((long) r * r > ordinal) {
            r--;
        }
        // Integer square root s, corrected for float error. (s+1)/2 maps ordinals 1..8 to ring 1
        // and 9..24 to ring 2.
        return (r + 1) / 2;
    }
}
