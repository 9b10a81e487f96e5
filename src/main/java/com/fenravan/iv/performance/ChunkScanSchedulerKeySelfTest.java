/*
 * Standalone check, run through main(), that ScanKey equality depends on both the dimension and
 * the full long chunk value. It throws AssertionError on the first failed requirement and prints a
 * line when all pass.
 */
package com.fenravan.iv.performance;

import net.minecraft.world.level.Level;

public final class ChunkScanSchedulerKeySelfTest {
    private ChunkScanSchedulerKeySelfTest() {}

    public static void main(String[] args) {
        long first = 0x00000001FFFFFFFFL;
        long sameLowHalf = 0x7FFFFFFFFFFFFFFFL;

        ChunkScanScheduler.ScanKey overworld =
            new ChunkScanScheduler.ScanKey(Level.OVERWORLD, first);
        ChunkScanScheduler.ScanKey differentChunk =
            new ChunkScanScheduler.ScanKey(Level.OVERWORLD, sameLowHalf);
        ChunkScanScheduler.ScanKey differentDimension =
            new ChunkScanScheduler.ScanKey(Level.NETHER, first);

        // These keys share a dimension but differ in chunk value, so they must be unequal.
        require(!overworld.equals(differentChunk), "64-bit ChunkPos was truncated");
        // Same chunk value in another dimension must give a different key.
        require(!overworld.equals(differentDimension), "dimension identity was collapsed");
        // Two separately built keys with equal parts must be equal, as the HashSet lookups in the
        // scheduler require.
        require(overworld.equals(new ChunkScanScheduler.ScanKey(Level.OVERWORLD, first)),
            "stable key failed equality");
        System.out.println("ChunkScanSchedulerKeySelfTest OK");
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
