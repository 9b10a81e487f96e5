/*
 * Decides whether an inclusive block box may be used as a lumberjack work area by bounding its
 * horizontal sides, footprint, chunk count and vertical span, and by requiring it to lie within
 * build height with both corners inside the border flags the caller computes.
 */
package com.fenravan.iv.world.entity.lumberjack;

/** Runtime resource policy for the owned lumberjack work-area AABB. */
public final class LumberjackWorkAreaPolicy {
    public static final int MAX_SIDE = 128;
    public static final long MAX_BLOCKS = 16384L;
    public static final int MAX_CHUNKS = 100;
    public static final int MAX_VERTICAL_SPAN = 64;

    private LumberjackWorkAreaPolicy() {}

    public static boolean isValid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int minBuildHeight, int maxBuildHeightExclusive, boolean firstInsideBorder,
            boolean secondInsideBorder) {
        // Casting to long before subtracting keeps extreme corners from wrapping; inclusive bounds
        // mean 0 to 127 gives 128.
        long sizeX = (long) maxX - minX + 1;
        long sizeZ = (long) maxZ - minZ + 1;
        // The span has no +1, so minY 0 and maxY 64 gives 64, which is still allowed.
        long verticalSpan = (long) maxY - minY;
        if (sizeX <= 0 || sizeZ <= 0 || sizeX > MAX_SIDE || sizeZ > MAX_SIDE) return false;
        // An arithmetic shift floors negative coordinates, so x = -1 lies in chunk -1.
        long chunkWidth = ((long) (maxX >> 4)) - (minX >> 4) + 1;
        long chunkDepth = ((long) (maxZ >> 4)) - (minZ >> 4) + 1;
        return sizeX * sizeZ <= MAX_BLOCKS
                && verticalSpan >= 0 && verticalSpan <= MAX_VERTICAL_SPAN
                && chunkWidth > 0 && chunkDepth > 0 && chunkWidth * chunkDepth <= MAX_CHUNKS
                && minY >= minBuildHeight && maxY < maxBuildHeightExclusive
                && firstInsideBorder && secondInsideBorder;
    }
}
