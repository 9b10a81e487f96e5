/*
 * Standalone main that checks BoundedTreeVolumeCursor on a 3×2×2 box and on two bad-bound cases.
 * It throws AssertionError at the first failed check and otherwise prints a success line.
 */
package com.fenravan.iv.citizen;

import java.util.HashSet;
import java.util.Set;

public final class BoundedTreeVolumeCursorSelfTest {
    private BoundedTreeVolumeCursorSelfTest() {}

    public static void main(String[] args) {
        // x spans 3 cells and y and z span 2 each, giving the expected volume of 12.
        int minX = -1, minY = 5, minZ = 2, maxX = 1, maxY = 6, maxZ = 3;
        long volume = BoundedTreeVolumeCursor.volume(minX, minY, minZ, maxX, maxY, maxZ);
        require(volume == 12L, "inclusive volume is wrong");
        Set<BoundedTreeVolumeCursor.Probe> visited = new HashSet<>();
        // HashSet.add returns false on a repeat, so this loop proves that indices 0..11 map to
        // distinct cells. The size check below then proves they cover all 12.
        for (long cursor = 0L; cursor < volume; cursor++) {
            require(
                    visited.add(BoundedTreeVolumeCursor.decode(
                            cursor, minX, minY, minZ, maxX, maxY, maxZ)),
                    "cursor repeated a candidate before completion");
        }
        require(visited.size() == volume, "cursor missed a candidate");
        require(
                BoundedTreeVolumeCursor.decode(0L, minX, minY, minZ, maxX, maxY, maxZ)
                        .equals(new BoundedTreeVolumeCursor.Probe(-1, 5, 2)),
                "first candidate changed");
        // Index 1 is (-1, 6, 2), and index 2 moves to z=3 with y reset, which pins y as the
        // fastest axis and z as the next.
        require(
                BoundedTreeVolumeCursor.decode(2L, minX, minY, minZ, maxX, maxY, maxZ)
                        .equals(new BoundedTreeVolumeCursor.Probe(-1, 5, 3)),
                "x/z/y traversal order changed");
        require(
                BoundedTreeVolumeCursor.decode(volume - 1L, minX, minY, minZ, maxX, maxY, maxZ)
                        .equals(new BoundedTreeVolumeCursor.Probe(1, 6, 3)),
                "last candidate changed");
        require(BoundedTreeVolumeCursor.volume(2, 0, 0, 1, 0, 0) == -1L, "inverted bounds were accepted");
        // Full-range x and z spans are 2^32 each, so width times depth alone exceeds
        // Long.MAX_VALUE, and the overflow in multiplyExact yields -1.
        require(
                BoundedTreeVolumeCursor.volume(
                                Integer.MIN_VALUE,
                                0,
                                Integer.MIN_VALUE,
                                Integer.MAX_VALUE,
                                Integer.MAX_VALUE,
                                Integer.MAX_VALUE)
                        == -1L,
                "overflowing volume was accepted");
        System.out.println("BoundedTreeVolumeCursorSelfTest OK (volume=" + volume + ")");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
