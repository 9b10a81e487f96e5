package com.fenravan.iv.client.minimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups remote entity positions into a chunk-grid clustering.
 *
 * <p>Entities are grouped by their containing MC chunk (16×16 block region).
 * Every chunk holding at least one entity produces a cluster.  The cluster
 * carries a total count and the <em>dominant</em> entity type.
 *
 * <p>The result is a volatile array of {@link ClusterData} records that is
 * read without locking.
 */
public final class EntityClusterManager {

    public record ClusterData(long chunkKey, int count, int dominantTypeOrdinal,
                              double centerX, double centerZ) {}

    private static volatile ClusterData[] clusters    = new ClusterData[0];
    private static volatile int           lastCacheLength = -1;
    private static volatile CityEntityPositionCache.RemoteEntityEntry[] lastEntries =
            new CityEntityPositionCache.RemoteEntityEntry[0];

    private EntityClusterManager() {}

    /**
     * Rebuild the cluster list from the current {@link CityEntityPositionCache}.
     * Skips the rebuild if the cache entries have not changed since the last call.
     */
    public static void rebuildIfNeeded() {
        CityEntityPositionCache.RemoteEntityEntry[] entries = CityEntityPositionCache.getEntries();
        int currentLength = entries.length;
        // Change detection compares the length and the entries themselves, so a packet with
        // the same entity count but different positions is reclustered.
        if (currentLength == lastCacheLength && Arrays.equals(entries, lastEntries)) return;
        lastCacheLength = currentLength;
        lastEntries = entries.clone();

        if (currentLength == 0) {
            clusters = new ClusterData[0];
            return;
        }

        rebuild(entries);
    }

    private static void rebuild(CityEntityPositionCache.RemoteEntityEntry[] entries) {
        // Per-chunk accumulators keyed by the packed chunk coordinates.
        Map<Long, ClusterAccumulator> accumulators = new HashMap<>();

        for (CityEntityPositionCache.RemoteEntityEntry entry : entries) {
            // Floor before the shift puts negative coordinates in the right chunk: x = -0.5 floors
            // to -1 and shifts to chunk -1.
            int chunkX = (int) Math.floor(entry.x()) >> 4;
            int chunkZ = (int) Math.floor(entry.z()) >> 4;
            // X fills the low 32 bits and z the high 32, the reverse of the ChunkPos.asLong
            // layout.
            long chunkKey = ((chunkX & 0xFFFFFFFFL)) | ((chunkZ & 0xFFFFFFFFL) << 32);
            ClusterAccumulator acc = accumulators.computeIfAbsent(chunkKey,
                    k -> new ClusterAccumulator());
            acc.count++;
            acc.sumX += entry.x();
            acc.sumZ += entry.z();
            // Ordinals past the last slot are counted in the last slot.
            acc.typeCounts[Math.min(entry.typeOrdinal(), acc.typeCounts.length - 1)]++;
        }

        ClusterData[] newClusters = new ClusterData[accumulators.size()];
        int i = 0;
        for (Map.Entry<Long, ClusterAccumulator> mapEntry : accumulators.entrySet()) {
            ClusterAccumulator acc = mapEntry.getValue();
            // Ties go to the lower ordinal, because only a strictly greater count replaces the
            // current choice.
            int dominantType = 0, maxCount = 0;
            for (int t = 0; t < acc.typeCounts.length; t++) {
                if (acc.typeCounts[t] > maxCount) { maxCount = acc.typeCounts[t]; dominantType = t; }
            }
            newClusters[i++] = new ClusterData(
                mapEntry.getKey(), acc.count, dominantType,
                acc.sumX / acc.count, acc.sumZ / acc.count);
        }
        clusters = newClusters;
    }

    public static ClusterData[] getClusters() { return clusters; }

    public static boolean hasClusters() { return clusters.length > 0; }

    public static void clear() {
        clusters = new ClusterData[0];
        // Resetting to -1 forces the next rebuildIfNeeded to rebuild, even when the cache is
        // empty.
        lastCacheLength = -1;
    }

    // ── Internal accumulator ─────────────────────────────────────────────────

    private static class ClusterAccumulator {
        int count;
        double sumX, sumZ;
        /**
         * 40 type slots; ordinals 39 and above all count toward slot 39.
         */
        int[] typeCounts = new int[40];
    }
}
