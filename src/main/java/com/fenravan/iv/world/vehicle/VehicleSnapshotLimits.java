/*
 * Fixes the size bounds for encoded vehicle snapshots and for splitting them into transfer chunks.
 * Its helpers validate a block count, byte total or chunk index and throw IllegalArgumentException
 * when the value is out of range.
 */
package com.fenravan.iv.world.vehicle;

public final class VehicleSnapshotLimits {
    public static final int MAX_BLOCKS = 65_536;
    public static final int BYTES_PER_BLOCK = Long.BYTES + Integer.BYTES;
    public static final int HEADER_BYTES = Integer.BYTES;
    public static final int MAX_ENCODED_BYTES = HEADER_BYTES + MAX_BLOCKS * BYTES_PER_BLOCK;
    public static final int MAX_CHUNK_BYTES = 64 * 1024;
    /**
     * Ceiling division: the largest snapshot, 4 + 65,536 × 12 = 786,436 bytes, needs 13 chunks of
     * 64 KiB.
     */
    public static final int MAX_TOTAL_CHUNKS = (MAX_ENCODED_BYTES + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES;
    public static final long MAX_SERVER_CACHE_BYTES = 32L * 1024 * 1024;
    /**
     * The 8L operand makes the multiplication long.
     */
    public static final long MAX_CLIENT_ASSEMBLY_BYTES = MAX_ENCODED_BYTES * 8L;
    public static final int MAX_CLIENT_ASSEMBLIES = 16;

    private VehicleSnapshotLimits() {}

    public static int encodedBytesForBlocks(int blockCount) {
        if (blockCount < 0 || blockCount > MAX_BLOCKS) {
            throw new IllegalArgumentException("vehicle block count out of bounds: " + blockCount);
        }
        return HEADER_BYTES + blockCount * BYTES_PER_BLOCK;
    }

    public static int chunksForBytes(int totalBytes) {
        // A total below HEADER_BYTES cannot hold even the count header.
        if (totalBytes < HEADER_BYTES || totalBytes > MAX_ENCODED_BYTES) {
            throw new IllegalArgumentException("vehicle snapshot byte count out of bounds: " + totalBytes);
        }
        return (totalBytes + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES;
    }

    public static int expectedChunkBytes(int totalBytes, int chunkIndex) {
        int chunks = chunksForBytes(totalBytes);
        if (chunkIndex < 0 || chunkIndex >= chunks) {
            throw new IllegalArgumentException("vehicle snapshot chunk index out of bounds: " + chunkIndex);
        }
        // Every chunk except the last is full; for 786,436 bytes, chunk 12 starts at 786,432 and
        // holds only 4 bytes.
        int offset = chunkIndex * MAX_CHUNK_BYTES;
        return Math.min(MAX_CHUNK_BYTES, totalBytes - offset);
    }
}
