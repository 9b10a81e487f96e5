/*
 * Spreads chunk scanning over several calls by walking a rectangular chunk grid in slices of at
 * most maxChecksPerPass cells, starting from a cursor the caller holds. scheduleScans adapts a
 * plain consumer to the result-returning variant, which does the work. Callers store the returned
 * nextCursor and pass it back on the next call, so successive passes cover the whole grid and then
 * wrap around.
 */
package com.fenravan.iv.util;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class RegistryChunkScanHelper {
    private RegistryChunkScanHelper() {
    }

    /**
     * nextCursor resumes the walk; inspected counts grid cells visited, loaded or not; requested
     * counts chunks that needsScan accepted; scheduled counts the chunks the scheduler accepted.
     */
    public record ScanPass(int nextCursor, int inspected, int requested, int scheduled) {
    }

    public static ScanPass scheduleScans(ServerLevel level,
                                         BlockPos bucketOrigin,
                                         BlockPos bucketMaximum,
                                         int cursor,
                                         int maxChecksPerPass,
                                         Predicate<ChunkPos> needsScan,
                                         Consumer<ChunkPos> scheduleScan) {
        if (scheduleScan == null) {
            return new ScanPass(Math.max(0, cursor), 0, 0, 0);
        }
        // A consumer cannot refuse a chunk, so through this path scheduled always equals
        // requested.
        return scheduleScansWithResult(level, bucketOrigin, bucketMaximum, cursor, maxChecksPerPass, needsScan,
                pos -> {
                    scheduleScan.accept(pos);
                    return true;
                });
    }

    public static ScanPass scheduleScansWithResult(ServerLevel level,
                                                   BlockPos bucketOrigin,
                                                   BlockPos bucketMaximum,
                                                   int cursor,
                                                   int maxChecksPerPass,
                                                   Predicate<ChunkPos> needsScan,
                                                   Predicate<ChunkPos> scheduleScan) {
        if (level == null || bucketOrigin == null || bucketMaximum == null || needsScan == null || scheduleScan == null) {
            return new ScanPass(Math.max(0, cursor), 0, 0, 0);
        }
        if (maxChecksPerPass <= 0) {
            return new ScanPass(Math.max(0, cursor), 0, 0, 0);
        }

        // Shifting right by four turns block coordinates into chunk coordinates and floors
        // negative values, e.g. block x -17 gives chunk -2.
        int minChunkX = Math.min(bucketOrigin.getX(), bucketMaximum.getX()) >> 4;
        int maxChunkX = Math.max(bucketOrigin.getX(), bucketMaximum.getX()) >> 4;
        int minChunkZ = Math.min(bucketOrigin.getZ(), bucketMaximum.getZ()) >> 4;
        int maxChunkZ = Math.max(bucketOrigin.getZ(), bucketMaximum.getZ()) >> 4;

        long widthLong = (long) maxChunkX - minChunkX + 1L;
        long depthLong = (long) maxChunkZ - minChunkZ + 1L;
        long totalLong = widthLong * depthLong;
        // Long arithmetic keeps huge bounds from overflowing; a grid larger than Integer.MAX_VALUE
        // cells resets the cursor to 0 and does nothing.
        if (widthLong <= 0L || depthLong <= 0L || totalLong <= 0L || totalLong > Integer.MAX_VALUE) {
            return new ScanPass(0, 0, 0, 0);
        }

        int total = (int) totalLong;
        int checks = Math.min(maxChecksPerPass, total);
        // floorMod keeps a stale or negative cursor in range, e.g. cursor -1 with 6 cells starts
        // at cell 5.
        int start = Math.floorMod(cursor, total);
        int scheduled = 0;
        int requested = 0;

        // Walk the chunk grid row by row from the cursor, wrapping around; only loaded chunks are considered
        for (int i = 0; i < checks; i++) {
            // Cells are numbered row by row along x; with width 3, cell 4 is column 1, row 1 from
            // the minimum corner.
            int flat = (start + i) % total;
            int chunkX = minChunkX + (int) (flat % widthLong);
            int chunkZ = minChunkZ + (int) (flat / widthLong);
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                continue;
            }
            ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
            if (!needsScan.test(chunkPos)) {
                continue;
            }

            requested++;
            if (scheduleScan.test(chunkPos)) {
                scheduled++;
            }
        }

        // Example: with 6 cells, start 5 and 4 checks, the pass visits cells 5, 0, 1 and 2 and
        // returns cursor 3.
        return new ScanPass((start + checks) % total, checks, requested, scheduled);
    }
}
