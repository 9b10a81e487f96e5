package com.fenravan.iv.client.minimap;

import com.fenravan.iv.net.s2c.map.SurfaceChunkS2C;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;

/**
 * Client-side cache of surface-material samples and heights received from the server via
 * {@link SurfaceChunkS2C}. Keyed by the packed chunk-pos long.
 *
 * <p><b>Capacity.</b> Once the cache holds {@value #MAX_CHUNKS} entries, a quarter of them
 *    (in the map's iteration order) is dropped before a new chunk is stored.
 */
public final class SurfaceMapClientCache {
    private static final int MAX_CHUNKS = 2048;

    private static final Map<Long, byte[]> materials = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> heights = new ConcurrentHashMap<>();

    private SurfaceMapClientCache() {}

    public static void accept(SurfaceChunkS2C packet) {
        if (packet == null) return;
        // At capacity: drop a batch of entries before storing the new chunk.
        if (materials.size() >= MAX_CHUNKS) {
            evictSome();
        }
        // A chunk key that is already present is overwritten without counting toward eviction,
        // although eviction still runs if the cache is full.
        materials.put(packet.chunkKey(), packet.material());
        heights.put(packet.chunkKey(), packet.height());
    }

    private static void evictSome() {
        // At most 512 entries are dropped per eviction, taken from a snapshot of the keys so
        // concurrent changes do not disturb the loop.
        int toDrop = MAX_CHUNKS / 4;
        for (Long key : Set.copyOf(materials.keySet())) {
            if (toDrop-- <= 0) break;
            materials.remove(key);
            heights.remove(key);
        }
    }

    public static boolean has(long chunkKey) {
        return materials.containsKey(chunkKey);
    }

    public static boolean has(ChunkPos pos) {
        return has(pos.toLong());
    }

    /** @return the material samples of the chunk, or null if the chunk is absent. */
    public static byte[] materials(long chunkKey) {
        return materials.get(chunkKey);
    }

    /** @return the height samples of the chunk, or null if the chunk is absent. */
    public static int[] heights(long chunkKey) {
        return heights.get(chunkKey);
    }

    public static int size() {
        return materials.size();
    }

    public static void clear() {
        materials.clear();
        heights.clear();
    }
}
