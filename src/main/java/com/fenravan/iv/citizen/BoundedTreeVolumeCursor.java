/*
 * Maps a single long index onto every cell of an inclusive box, so the box can be walked one cell
 * per index from 0 up to volume minus 1. volume gives that range, and decode turns an index into
 * coordinates, with y changing fastest, then z, then x.
 */
package com.fenravan.iv.citizen;

/** Deterministic traversal of an inclusive 3D AABB using x/z/y order. */
public final class BoundedTreeVolumeCursor {
    private BoundedTreeVolumeCursor() {}

    /** Returns positive inclusive volume, or -1 when bounds are inverted or overflow. */
    public static long volume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long width = (long) maxX - minX + 1L;
        long height = (long) maxY - minY + 1L;
        long depth = (long) maxZ - minZ + 1L;
        if (width <= 0L || height <= 0L || depth <= 0L) return -1L;
        try {
            return Math.multiplyExact(Math.multiplyExact(width, depth), height);
        } catch (ArithmeticException overflow) {
            return -1L;
        }
    }

    public static Probe decode(
            long cursor, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        long volume = volume(minX, minY, minZ, maxX, maxY, maxZ);
        // Inverted or overflowing bounds make volume -1, so every cursor is rejected. For x -1..1,
        // y 5..6, z 2..3: xStride is 4, and cursor 2 gives xOffset 0, zOffset 1 and yOffset 0,
        // which is (-1, 5, 3).
        if (cursor < 0L || cursor >= volume) {
            throw new IllegalArgumentException("cursor outside bounded volume");
        }
        long height = (long) maxY - minY + 1L;
        long depth = (long) maxZ - minZ + 1L;
        long xStride = Math.multiplyExact(depth, height);
        long xOffset = cursor / xStride;
        long withinX = cursor % xStride;
        long zOffset = withinX / height;
        long yOffset = withinX % height;
        return new Probe(
                Math.toIntExact(minX + xOffset),
                Math.toIntExact(minY + yOffset),
                Math.toIntExact(minZ + zOffset));
    }

    public record Probe(int x, int y, int z) {}
}
