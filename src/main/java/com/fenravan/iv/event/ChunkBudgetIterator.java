/*
 * Hands out the packed chunk keys of a player's own and allied chunks in bounded slices across
 * calls, so a caller can spread per-chunk work over ticks. The key array is rebuilt from ownership
 * and alliance data when it is empty, fully consumed or REBUILD_INTERVAL ticks old. A rebuild
 * restarts the cursor at zero.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ChunkBudgetIterator {
    /**
     * Packed chunk keys with duplicates removed, in the set's iteration order from the last
     * rebuild.
     */
    private long[] chunkLongs = new long[0];
    private int cursor = 0;
    private final UUID playerId;
    private long lastRebuildTick = -1;
    private static final long REBUILD_INTERVAL = 200L; // 10 seconds

    public ChunkBudgetIterator(UUID playerId) {
        this.playerId = playerId;
    }

    public int nextBatch(long[] output, int maxBudget, long currentTick) {
        // Example: with 5 chunks and a budget of 2, successive calls return 2, 2 and 1 keys, and
        // the next call rebuilds and starts over. A rebuild forced by age also restarts a pass
        // midway.
        if (chunkLongs.length == 0 || cursor >= chunkLongs.length || currentTick - lastRebuildTick >= REBUILD_INTERVAL) {
            rebuild(currentTick);
            cursor = 0;
        }

        if (chunkLongs.length == 0) return 0;

        // The batch is limited by the budget, the keys left in this pass and the capacity of the
        // output array.
        int count = Math.min(maxBudget, chunkLongs.length - cursor);
        count = Math.min(count, output.length);
        System.arraycopy(chunkLongs, cursor, output, 0, count);
        cursor += count;
        return count;
    }

    private void rebuild(long currentTick) {
        Collection<Long> ownedChunks = ChunkOwnership.getPlayerChunks(playerId);
        Set<UUID> allies = DiplomacyManager.getAllies(playerId);
        // Collecting into a set means a chunk listed for more than one player appears only once.
        Set<Long> allChunks = new java.util.HashSet<>(ownedChunks);
        for (UUID allyId : allies) {
            allChunks.addAll(ChunkOwnership.getPlayerChunks(allyId));
        }
        chunkLongs = new long[allChunks.size()];
        int i = 0;
        for (Long chunkLong : allChunks) {
            chunkLongs[i++] = chunkLong;
        }
        lastRebuildTick = currentTick;
    }

    /**
     * Size of the last rebuilt list; it stays 0 until the first nextBatch call.
     */
    public int getTotalChunks() {
        return chunkLongs.length;
    }
}
