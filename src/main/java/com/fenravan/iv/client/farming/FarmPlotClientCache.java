/*
 * Mirrors server-sent farm plot fragments per chunk for the current client level only. Each entry
 * is tied to the loaded chunk object it arrived for. apply, removeChunk and clear change the map
 * under OWNERSHIP_LOCK. Reads such as furrowAxisAt run without the lock and check level and chunk
 * identity again. Each change marks the affected render sections dirty so that the furrow mesh is
 * rebuilt.
 */
package com.fenravan.iv.client.farming;

import com.fenravan.iv.net.s2c.farming.FarmPlotChunkSnapshotS2C;
import com.fenravan.iv.world.farming.FarmAxis;
import com.fenravan.iv.world.farming.FarmCellRole;
import com.fenravan.iv.world.farming.FarmPlotFragment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Client mirror of farm plot fragments received from the server, keyed by chunk. */
public final class FarmPlotClientCache {
    /** Client-side retention bound. */
    private static final int MAX_CACHED_CHUNKS = 8192;

    /**
     * Guards the level switch and the check-then-put steps, so that entries from two levels never
     * mix.
     */
    private static final Object OWNERSHIP_LOCK = new Object();
    private static final ConcurrentHashMap<Long, ChunkView> CHUNKS = new ConcurrentHashMap<>();
    /**
     * The level object whose snapshots fill CHUNKS. A different level object clears the map on its
     * next apply.
     */
    private static volatile ClientLevel ownerLevel;
    private static volatile ResourceLocation dimension;

    private FarmPlotClientCache() {
    }

    public static void apply(ClientLevel commandLevel, FarmPlotChunkSnapshotS2C snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        // Snapshots for a level that is not current, or that name another dimension, are dropped.
        if (commandLevel == null || commandLevel != minecraft.level
                || !commandLevel.dimension().location().equals(snapshot.dimension())) return;
        // Passing false to getChunk asks only for an already loaded FULL chunk. If it is not
        // loaded, the snapshot is dropped rather than cached against no chunk.
        LevelChunk currentChunk = commandLevel.getChunkSource().getChunk(
                snapshot.chunkX(), snapshot.chunkZ(), ChunkStatus.FULL, false);
        if (currentChunk == null) return;
        long key = ChunkPos.asLong(snapshot.chunkX(), snapshot.chunkZ());
        final ChunkView previous;
        final ChunkView replacement;
        synchronized (OWNERSHIP_LOCK) {
            if (ownerLevel != commandLevel) {
                CHUNKS.clear();
                ownerLevel = commandLevel;
                dimension = snapshot.dimension();
            } else if (!snapshot.dimension().equals(dimension)) {
                return;
            }
            previous = CHUNKS.get(key);
            // Object identity keeps stale revisions from being rejected against a reloaded chunk at the same position.
            if (previous != null && previous.chunkIdentity == currentChunk && snapshot.revision() < previous.revision) {
                return;
            }
            // Once 8192 keys are held, new chunks are refused, but chunks already cached can still
            // be replaced.
            if (previous == null && CHUNKS.size() >= MAX_CACHED_CHUNKS) return;
            replacement = new ChunkView(snapshot.revision(), snapshot.fragments(), currentChunk);
            CHUNKS.put(key, replacement);
        }
        // Dirtying the old fragments as well as the new ones rebuilds sections that lost a
        // fragment and sections that gained one. Both run outside the lock.
        if (previous != null) {
            dirtySnapshot(commandLevel, snapshot.chunkX(), snapshot.chunkZ(), previous.fragments);
        }
        dirtySnapshot(commandLevel, snapshot.chunkX(), snapshot.chunkZ(), replacement.fragments);
    }

    /**
     * Returns the axis of the first fragment whose cell at pos is CROP_FURROW. It returns null
     * when there is none, when the level or chunk object does not match, or when a fragment
     * throws.
     */
    public static FarmAxis furrowAxisAt(BlockPos pos) {
        ClientLevel expected = Minecraft.getInstance().level;
        if (expected == null || ownerLevel != expected) return null;
        ChunkView view = CHUNKS.get(ChunkPos.asLong(pos));
        // pos.getX() >> 4 is the chunk coordinate of the block. The cached view counts only if it
        // was built for the chunk object loaded now.
        if (view == null || ownerLevel != expected || expected.getChunkSource().getChunk(
                pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false) != view.chunkIdentity) return null;
        FarmAxis result = null;
        for (FarmPlotFragment f : view.fragments) {
            if (!f.contains(pos)) continue;
            // Fragments come from the network, so any RuntimeException from roleAt or axis is
            // turned into a null result instead of reaching the renderer.
            try {
                if (f.roleAt(pos) != FarmCellRole.CROP_FURROW) continue;
                result = f.axis();
            } catch (RuntimeException malformedNetworkFragment) {
                return null;
            }
            break;
        }
        // Re-check after the loop; the level or the loaded chunk may have changed meanwhile.
        return ownerLevel == expected && Minecraft.getInstance().level == expected
                && expected.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false)
                == view.chunkIdentity ? result : null;
    }

    /** @return true only when this concrete event removed its owned cache entry. */
    public static boolean removeChunk(ClientLevel commandLevel, ChunkAccess eventChunk) {
        // Removal happens only when the cached view was bound to this exact chunk object, so
        // unloading an older chunk at the same position keeps a newer entry.
        if (commandLevel == null || eventChunk == null) return false;
        ChunkPos chunk = eventChunk.getPos();
        final ChunkView removed;
        synchronized (OWNERSHIP_LOCK) {
            if (ownerLevel != commandLevel) return false;
            removed = CHUNKS.get(chunk.toLong());
            if (removed == null || removed.chunkIdentity != eventChunk) return false;
            // The two-argument remove succeeds only if the key still maps to removed.
            if (!CHUNKS.remove(Long.valueOf(chunk.toLong()), removed)) return false;
        }
        dirtySnapshot(commandLevel, chunk.x, chunk.z, removed.fragments);
        return true;
    }

    /**
     * Only the owning level may clear, so an unload event for another level leaves the cache in
     * place.
     */
    public static void clear(ClientLevel commandLevel) {
        synchronized (OWNERSHIP_LOCK) {
            if (ownerLevel != commandLevel) return;
            CHUNKS.clear();
            ownerLevel = null;
            dimension = null;
        }
    }

    /**
     * Runs without the lock, so the map can change while it iterates. The array is sized up front,
     * filling stops at its length, and it is trimmed if fewer keys appear.
     */
    public static long[] knownChunkKeysSnapshot(ClientLevel commandLevel) {
        if (ownerLevel != commandLevel) return new long[0];
        long[] keys = new long[Math.min(CHUNKS.size(), MAX_CACHED_CHUNKS)];
        int i = 0;
        for (long key : CHUNKS.keySet()) {
            if (i >= keys.length) break;
            keys[i++] = key;
        }
        return i == keys.length ? keys : Arrays.copyOf(keys, i);
    }

    /** @return true when the chunk is cached for its currently loaded chunk and was marked dirty. */
    public static boolean dirtyKnownChunk(ClientLevel commandLevel, long key) {
        // Sections are dirtied only when the entry still belongs to this level and to the chunk
        // object loaded now.
        if (ownerLevel != commandLevel) return false;
        ChunkView view = CHUNKS.get(key);
        if (view == null || commandLevel.getChunkSource().getChunk(
                ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.FULL, false) != view.chunkIdentity) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(key);
        dirtySnapshot(commandLevel, chunk.x, chunk.z, view.fragments);
        return true;
    }

    /**
     * Marks the fragments' Y sections dirty in this chunk and its eight neighbours, because the
     * mesh samples blocks across chunk borders. Nothing happens if the level is no longer current
     * or there is no renderer.
     */
    private static void dirtySnapshot(ClientLevel commandLevel, int cx, int cz, List<FarmPlotFragment> fragments) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != commandLevel || minecraft.levelRenderer == null) return;
        // Only repeats in a row are skipped here. Fragments with the same section that are not
        // next to each other dirty it again.
        int previousSection = Integer.MIN_VALUE;
        for (FarmPlotFragment fragment : fragments) {
            int section = SectionPos.blockToSectionCoord(fragment.y());
            if (section != previousSection) {
                minecraft.levelRenderer.setSectionDirty(cx, section, cz);
                previousSection = section;
            }
        }
        // Also dirty the fragments' Y sections in the eight neighbouring chunks.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // The neighbour pass dirties once per fragment, with no skipping of repeats.
                for (FarmPlotFragment fragment : fragments) {
                    int section = SectionPos.blockToSectionCoord(fragment.y());
                    minecraft.levelRenderer.setSectionDirty(cx + dx, section, cz + dz);
                }
            }
        }
    }

    /** Binds decoded fragments and their revision to the loaded chunk object they were received for. */
    private record ChunkView(long revision, List<FarmPlotFragment> fragments, ChunkAccess chunkIdentity) {
        private ChunkView {
            // Stores an unmodifiable copy of the list, so later changes to the snapshot's list do
            // not reach the cache.
            fragments = List.copyOf(fragments);
            if (chunkIdentity == null) throw new IllegalArgumentException("chunkIdentity");
        }
    }
}
