/*
 * Keeps a per-chunk index of block positions, each with one meta byte, as Minecraft SavedData.
 * Recently used chunks stay in a concurrent hot map, and idle ones are moved to per-chunk
 * snapshots through ColdStorage. Changes from add, remove, markChunkScanned and load-time
 * compaction mark the chunk for a checkpoint in a bounded ledger; when the ledger refuses the key,
 * the snapshot is written at once if a level is at hand. If neither works, a reconciliation flag
 * makes later drains sweep the hot map for dirty chunks. checkpointDirtyChunks and
 * tickColdStorageMigration keep cursors between calls, so repeated calls continue where the last
 * one stopped, while chunk load and unload read snapshots back, revalidate entries and evict empty
 * ones.
 */
package com.fenravan.iv.world.registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base di {@link SavedData} per registry blocchi per-chunk.
 *
 * Ogni chunk ({@code ChunkPos.toLong()}) mappa le posizioni
 * ({@code BlockPos.asLong()}) a un byte di meta. I chunk hot restano in memoria,
 * quelli cold vengono scritti come snapshot per-chunk tramite {@link ColdStorage}.
 * Il SavedData globale salva solo contatori e il booleano {@code regionMode=true}
 * per riconoscere il layout v3.
 *
 * Sotto-classi implementano:
 *  1. {@link #isStillValid(ServerLevel, BlockPos, byte)}
 *  2. {@link #getRegistryName()}
 */
public abstract class AbstractChunkBlockRegistry extends SavedData {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractChunkBlockRegistry.class);

    /**
     * Chunk key to its in-memory entry. Only chunks in this map answer getMeta, contains,
     * getInChunk and the level-less getInArea.
     */
    protected final Map<Long, ChunkEntry> hotChunks = new ConcurrentHashMap<>();
    /**
     * Keys of chunks whose entries migration moved into snapshots. A key leaves this set when the
     * chunk is promoted back into hotChunks.
     */
    protected final Set<Long> coldChunkIndex = ConcurrentHashMap.newKeySet();
    /**
     * Game time of the last touch for each hot chunk, which migration reads. When no level is at
     * hand, 0 is written, so the chunk looks idle since the game started.
     */
    protected final Map<Long, Long> chunkLastAccess = new ConcurrentHashMap<>();
    /**
     * Chunk keys already scanned. Migration drops the marker from memory but passes it into the
     * snapshot, and onChunkLoaded restores it from there.
     */
    protected final Set<Long> scannedChunks = ConcurrentHashMap.newKeySet();
    private static final int MAX_PENDING_CHECKPOINTS = 4096;
    /**
     * Bounded queue of chunk keys waiting for a snapshot write. When offer refuses a key, callers
     * fall back on an immediate write or on the reconciliation flag.
     */
    private final BoundedCheckpointLedger checkpointLedger = new BoundedCheckpointLedger(MAX_PENDING_CHECKPOINTS);
    /**
     * Set when a change could be neither queued nor written. It makes checkpointDirtyChunks sweep
     * hotChunks for dirty entries and counts as one pending item.
     */
    private transient boolean checkpointReconciliationNeeded;
    /**
     * Sweep position over hotChunks, kept between checkpointDirtyChunks calls so a large map is
     * swept in slices; null means the next sweep starts from the beginning.
     */
    private transient Iterator<Map.Entry<Long, ChunkEntry>> checkpointReconcileCursor;

    /**
     * Used as the ColdStorage namespace for every snapshot read and write, and in log lines.
     */
    protected abstract String getRegistryName();

    /**
     * Called during onChunkLoaded for each stored entry; returning false drops that position and
     * its meta from the chunk.
     */
    protected abstract boolean isStillValid(ServerLevel level, BlockPos position, byte meta);

    // === API public ===

    public void add(BlockPos position, byte meta) {
        long blockKey = position.asLong();
        // Chunk coordinates come from an arithmetic shift, which floors, so negative blocks land
        // in the right chunk: x = -17 gives -17 >> 4 = -2, and x = 35 gives 2.
        long chunkKey = ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
        // Creates the entry if it is absent. The stamp is written as 0 only when the chunk has no
        // stamp yet.
        ChunkEntry entry = touchHotChunk(chunkKey);
        int idx = entry.indexOf(blockKey);
        // Adding the same position again with the same meta changes nothing, so no checkpoint or
        // dirty mark follows. A different meta goes through entry.add.
        if (idx >= 0 && entry.meta[idx] == meta) {
            return; // no-op
        }
        entry.add(blockKey, meta);
        // Without a level there is no immediate write, so a refused queue leaves the change only
        // in memory until a reconcile sweep reaches it.
        if (!queueCheckpoint(chunkKey)) {
            checkpointReconciliationNeeded = true;
        }
        setDirty();
    }

    /**
     * Variante con level: se la coda dei checkpoint e' piena, scrive subito lo
     * snapshot del chunk.
     */
    protected void add(ServerLevel level, BlockPos position, byte meta) {
        long blockKey = position.asLong();
        long chunkKey = ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
        // Stamps the current game time, unlike the level-less variant, which keeps migration from
        // treating the chunk as idle.
        ChunkEntry entry = touchHotChunk(chunkKey, level.getGameTime());
        int idx = entry.indexOf(blockKey);
        if (idx >= 0 && entry.meta[idx] == meta) {
            return; // no-op
        }
        entry.add(blockKey, meta);
        // The queue is tried first, and only a refused queue triggers the direct snapshot write.
        // The flag is set only when both fail.
        if (!queueCheckpoint(chunkKey) && !checkpointChunk(level, chunkKey)) {
            checkpointReconciliationNeeded = true;
        }
        setDirty();
    }

    /**
     * Removes only from a hot chunk. A position held in a cold chunk stays until that chunk is
     * promoted, and false is returned.
     */
    public boolean remove(BlockPos position) {
        long blockKey = position.asLong();
        long chunkKey = ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
        ChunkEntry entry = hotChunks.get(chunkKey);
        if (entry == null) return false;
        boolean removed = entry.remove(blockKey);
        if (removed) {
            // Ensures migration has a stamp to compare against, without refreshing an existing
            // one.
            chunkLastAccess.putIfAbsent(chunkKey, 0L);
            if (!queueCheckpoint(chunkKey)) {
                checkpointReconciliationNeeded = true;
            }
            setDirty();
        }
        return removed;
    }

    /**
     * Returns 0 both for a missing position and for one stored with meta 0, and contains tells the
     * two apart. Positions in cold chunks also yield 0.
     */
    public byte getMeta(BlockPos position) {
        long chunkKey = ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
        ChunkEntry entry = hotChunks.get(chunkKey);
        if (entry == null) return 0;
        int idx = entry.indexOf(position.asLong());
        return idx >= 0 ? entry.meta[idx] : 0;
    }

    /**
     * Like getMeta, this searches only hot chunks, so positions in cold chunks report false.
     */
    public boolean contains(BlockPos position) {
        long chunkKey = ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
        ChunkEntry entry = hotChunks.get(chunkKey);
        if (entry == null) return false;
        return entry.indexOf(position.asLong()) >= 0;
    }

    /**
     * Returns a new list of every stored position of the hot chunk in storage order, or an
     * immutable empty list when the chunk is not hot.
     */
    public List<BlockPos> getInChunk(ChunkPos chunk) {
        long key = chunk.toLong();
        ChunkEntry entry = hotChunks.get(key);
        if (entry == null) return List.of();
        chunkLastAccess.putIfAbsent(key, 0L);
        List<BlockPos> result = new ArrayList<>(entry.positions.length);
        for (long bk : entry.positions) {
            result.add(BlockPos.of(bk));
        }
        return result;
    }

    /** Snapshot thread-safe dei chunk con dati lato Server. */
    public long[] knownChunkKeysSnapshot() {
        // The LinkedHashSet lists hot keys first and keeps only one copy of a key found in both
        // sets, as happens briefly while a chunk is being promoted.
        Set<Long> keys = new LinkedHashSet<>(hotChunks.keySet());
        keys.addAll(coldChunkIndex);
        long[] snapshot = new long[keys.size()];
        int index = 0;
        for (Long key : keys) {
            snapshot[index++] = key;
        }
        return snapshot;
    }

    /**
     * Read-only variant: cold chunks are read from the registry region snapshot
     * without mutating hot/cold indexes.
     */
    public ChunkEntry peekKnownChunk(ServerLevel level, long chunkKey) {
        // A hot hit returns the live entry itself, so changes to it affect the registry. A cold
        // read returns whatever ColdStorage yields, possibly null, and leaves both indexes and the
        // access stamps untouched.
        ChunkEntry hot = hotChunks.get(chunkKey);
        if (hot != null) return hot;
        if (!coldChunkIndex.contains(chunkKey)) return null;
        return ColdStorage.read(level, getRegistryName(), chunkKey);
    }

    /**
     * Expects min not above max on each axis; otherwise the chunk loops or the bounds test exclude
     * everything and the list is empty. Only hot chunks are scanned.
     */
    public List<BlockPos> getInArea(BlockPos min, BlockPos max) {
        int minCX = min.getX() >> 4;
        int maxCX = max.getX() >> 4;
        int minCZ = min.getZ() >> 4;
        int maxCZ = max.getZ() >> 4;

        List<BlockPos> result = new ArrayList<>();
        // The loops visit every chunk the box touches, and the per-block test then trims to the
        // inclusive box. For example, x from 5 to 20 visits chunk columns 0 and 1.
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                long key = ChunkPos.asLong(cx, cz);
                ChunkEntry entry = hotChunks.get(key);
                if (entry != null) {
                    for (long bk : entry.positions) {
                        BlockPos p = BlockPos.of(bk);
                        if (p.getX() >= min.getX() && p.getX() <= max.getX()
                                && p.getY() >= min.getY() && p.getY() <= max.getY()
                                && p.getZ() >= min.getZ() && p.getZ() <= max.getZ()) {
                            result.add(p);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Queries runtime fast-paths without forcing chunk generation. Region-backed
     * cold entries are lazy-loaded only after ServerLevel says the chunk is already present.
     */
    public List<BlockPos> getInArea(ServerLevel level, BlockPos min, BlockPos max) {
        // Bounds are ordered per axis, so swapped corners still work: min x 40 and max x 3 give
        // chunk columns 0 to 2.
        int minCX = Math.min(min.getX(), max.getX()) >> 4;
        int maxCX = Math.max(min.getX(), max.getX()) >> 4;
        int minCZ = Math.min(min.getZ(), max.getZ()) >> 4;
        int maxCZ = Math.max(min.getZ(), max.getZ()) >> 4;

        List<BlockPos> result = new ArrayList<>();
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // getChunkNow reports only chunks already in memory, so unloaded chunks are
                // skipped without being loaded or generated.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) continue;
                long key = ChunkPos.asLong(cx, cz);
                ChunkEntry entry = hotChunks.get(key);
                // During promotion the entry is put into hotChunks before the cold index drops the
                // key, so the key stays known throughout. A null read leaves the cold key in
                // place.
                if (entry == null && coldChunkIndex.contains(key)) {
                    ChunkEntry loaded = ColdStorage.read(level, getRegistryName(), key);
                    if (loaded != null) {
                        loaded.coldStored = false;
                        hotChunks.put(key, loaded);
                        coldChunkIndex.remove(key);
                        entry = loaded;
                    }
                }
                if (entry != null) {
                    // Refreshing the stamp makes migration wait another full threshold before
                    // moving this chunk out.
                    chunkLastAccess.put(key, level.getGameTime());
                    for (long bk : entry.positions) {
                        BlockPos p = BlockPos.of(bk);
                        if (p.getX() >= Math.min(min.getX(), max.getX())
                                && p.getX() <= Math.max(min.getX(), max.getX())
                                && p.getY() >= Math.min(min.getY(), max.getY())
                                && p.getY() <= Math.max(min.getY(), max.getY())
                                && p.getZ() >= Math.min(min.getZ(), max.getZ())
                                && p.getZ() <= Math.max(min.getZ(), max.getZ())) {
                            result.add(p);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the entry of an already-loaded chunk, promoting it from cold storage
     * if needed. Unloaded chunks yield null.
     */
    protected final ChunkEntry getLoadedChunkEntry(ServerLevel level, int chunkX, int chunkZ) {
        if (level == null || level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return null;
        long key = ChunkPos.asLong(chunkX, chunkZ);
        ChunkEntry entry = hotChunks.get(key);
        // A failed cold read returns null, and the key stays in coldChunkIndex for a later
        // attempt.
        if (entry == null && coldChunkIndex.contains(key)) {
            ChunkEntry loaded = ColdStorage.read(level, getRegistryName(), key);
            if (loaded != null) {
                loaded.coldStored = false;
                hotChunks.put(key, loaded);
                coldChunkIndex.remove(key);
                entry = loaded;
            }
        }
        if (entry != null) chunkLastAccess.put(key, level.getGameTime());
        return entry;
    }

    /**
     * Searches the cube of side 2·radius+1 around from through the level-less getInArea, so only
     * hot chunks count. The nearest position by squared Euclidean distance wins, and cube corners
     * outside the sphere still qualify. For example, from (0,64,0) with radius 2 the cube spans
     * (-2,62,-2) to (2,66,2), and (2,66,2) scores 12. A negative radius yields null.
     */
    public BlockPos findNearest(BlockPos from, int radius, Predicate<BlockPos> filter) {
        BlockPos min = from.offset(-radius, -radius, -radius);
        BlockPos max = from.offset(radius, radius, radius);
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos p : getInArea(min, max)) {
            if (filter != null && !filter.test(p)) continue;
            double sq = p.distSqr(from);
            // Strict less-than keeps the first of equally near positions in scan order.
            if (sq < bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    /** True se il chunk era gia' stato scansionato per la registry. */
    public boolean isChunkScanned(ChunkPos chunkPos) {
        return scannedChunks.contains(chunkPos.toLong());
    }

    /**
     * Marca un chunk come scansionato e accoda il suo checkpoint.
     */
    public void markChunkScanned(ChunkPos chunkPos) {
        long key = chunkPos.toLong();
        // An already set marker returns early without queueing a new checkpoint.
        if (scannedChunks.add(key)) {
            if (queueCheckpoint(key)) {
                setDirty();
            } else {
                // No level available for an immediate write and the queue is full:
                // drop the marker so the chunk gets scanned again.
                scannedChunks.remove(key);
            }
        }
    }

    /**
     * Variante con level: prova a scrivere subito lo snapshot, altrimenti lo accoda.
     * Se entrambi falliscono, il marker resta solo se il chunk ha entry da riconciliare.
     */
    public void markChunkScanned(ServerLevel level, ChunkPos chunkPos) {
        long key = chunkPos.toLong();
        // changed is true only for a new marker, so repeat calls still attempt a write but mark
        // the saved data dirty only the first time.
        boolean changed = scannedChunks.add(key);
        // Writing first means the snapshot records the scanned flag right away; the queue is only
        // the fallback.
        if (!checkpointChunk(level, key)) {
            if (!queueCheckpoint(key)) {
                ChunkEntry entry = hotChunks.get(key);
                if (entry == null || entry.isEmpty()) {
                    // No durable entries for this chunk, so losing the marker is lossless.
                    scannedChunks.remove(key);
                } else {
                    // Preserve both marker and entries; a top-level reconcile will retry.
                    checkpointReconciliationNeeded = true;
                }
            }
        }
        if (changed) setDirty();
    }

    public int totalEntryCount() {
        int n = 0;
        // Counts only hot entries; chunks in cold storage are not included.
        for (ChunkEntry e : hotChunks.values()) n += e.size();
        return n;
    }

    public void onChunkLoaded(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return;
        // Uses the chunk already in memory and hands it to the LevelChunk overload. Nothing
        // happens if the chunk is not in memory.
        LevelChunk loaded = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (loaded == null) return;
        onChunkLoaded(level, loaded);
    }

    public void onChunkLoaded(ServerLevel level, LevelChunk loadedChunk) {
        if (level == null || loadedChunk == null) return;
        ChunkPos chunkPos = loadedChunk.getPos();
        long key = chunkPos.toLong();

        // On chunk load, read back the cold per-chunk snapshot and re-insert its
        // entries into the hot map. The on-disk snapshot is NOT deleted.
        ColdStorage.ChunkSnapshot snapshot = ColdStorage.readSnapshot(level, getRegistryName(), key);
        if (snapshot != null) {
            // The marker is restored from the snapshot even when the entry itself is skipped.
            if (snapshot.scanned()) scannedChunks.add(key);
            ChunkEntry loaded = snapshot.entry();
            // An existing hot entry wins over the snapshot, so in-memory changes that were never
            // written are not overwritten. Empty snapshots are not inserted.
            if (loaded != null && !loaded.isEmpty() && !hotChunks.containsKey(key)) {
                // Mark as cold-region sourced.
                loaded.coldStored = true;
                hotChunks.put(key, loaded);
                coldChunkIndex.remove(key);
            }
        }

        // Entries that were already hot are also revalidated on every load.
        ChunkEntry entry = hotChunks.get(key);
        if (entry == null || entry.isEmpty()) return;
        // Compatta le entry non piu' valide.
        int kept = 0;
        // Survivors are copied in order into arrays sized for the worst case and trimmed
        // afterwards. For example, 5 entries with 2 rejected give kept = 3 and arrays of length 3.
        long[] newPos = new long[entry.positions.length];
        byte[] newMeta = new byte[entry.meta.length];
        for (int i = 0; i < entry.positions.length; i++) {
            BlockPos p = BlockPos.of(entry.positions[i]);
            if (isStillValid(level, p, entry.meta[i])) {
                newPos[kept] = entry.positions[i];
                newMeta[kept] = entry.meta[i];
                kept++;
            }
        }
        int originalCount = entry.positions.length;
        // When every entry survives, nothing is replaced, queued or marked dirty.
        if (kept < originalCount) {
            entry.replace(Arrays.copyOf(newPos, kept), Arrays.copyOf(newMeta, kept));
            LOGGER.trace("[Compaction] {}: chunk {} kept {}/{} entries",
                    getRegistryName(), chunkPos, kept, originalCount);
            if (!queueCheckpoint(key) && !checkpointChunk(level, key)) {
                checkpointReconciliationNeeded = true;
            }
            setDirty();
        }
        // The stamp is written even when nothing changed, so a freshly loaded chunk starts a new
        // idle period.
        chunkLastAccess.put(key, level.getGameTime());
    }

    public void onChunkUnloaded(ServerLevel level, ChunkPos chunkPos) {
        long key = chunkPos.toLong();
        ChunkEntry entry = hotChunks.get(key);
        // A checkpoint is written if the chunk has a hot entry, a scan marker or a queued key.
        // Chunks the registry knows nothing about are left alone.
        boolean shouldCheckpoint = hotChunks.containsKey(key)
                || scannedChunks.contains(key)
                || checkpointLedger.contains(key)
                || (entry != null && entry.dirty);
        boolean persisted = true;
        if (shouldCheckpoint) {
            // The direct write comes first because the chunk is leaving memory; the queue and then
            // the flag are the fallbacks.
            persisted = checkpointChunk(level, key);
            if (!persisted && !queueCheckpoint(key)) {
                checkpointReconciliationNeeded = true;
            }
        }
        // Preserve in-memory authority when the snapshot write failed. This avoids
        // deleting unflushed entries/markers or a dirty empty marker.
        if (persisted && (entry == null || entry.isEmpty())) {
            scannedChunks.remove(key);
            if (entry != null) {
                // The two-argument remove evicts only this exact entry object, so a replacement
                // created in the meantime survives.
                hotChunks.remove(key, entry);
            }
            chunkLastAccess.remove(key);
        }
    }

    public int checkpointDirtyChunks(ServerLevel level, int maxChunks) {
        if (level == null || maxChunks <= 0) return 0;
        // At most 256 writes happen per call. For example, maxChunks 1000 gives cap 256; with
        // overflow pending the primary loop gets 128 writes. All loops share the inspected
        // counter, which is capped at 1024 in the first loop and at 2048 overall.
        int cap = Math.min(256, maxChunks);
        int written = 0;
        int inspected = 0;
        int primaryBudget = checkpointLedger.hasOverflow() ? Math.max(1, cap / 2) : cap;
        while (written < primaryBudget && inspected < cap * 4) {
            BoundedCheckpointLedger.Poll poll = checkpointLedger.pollPrimary();
            // A null key means that queue is drained. A poll that is not live counts as inspected
            // but is not written.
            if (poll.key() == null) break;
            inspected++;
            if (!poll.live()) continue;
            // A failed write re-queues the key and ends only this loop; the following loops still
            // run.
            if (!checkpointChunk(level, poll.key())) {
                queueCheckpoint(poll.key());
                break;
            }
            written++;
        }

        // With overflow pending, the primary queue only gets half the budget above,
        // so overflow entries are still reached in the same call.
        while (written < cap && inspected < cap * 8) {
            BoundedCheckpointLedger.Poll poll = checkpointLedger.pollOverflow();
            if (poll.key() == null) break;
            inspected++;
            if (!poll.live()) continue;
            if (!checkpointChunk(level, poll.key())) {
                queueCheckpoint(poll.key());
                break;
            }
            written++;
        }
        while (written < cap && inspected < cap * 8) {
            // This second primary pass uses whatever budget the overflow pass left.
            BoundedCheckpointLedger.Poll poll = checkpointLedger.pollPrimary();
            if (poll.key() == null) break;
            inspected++;
            if (!poll.live()) continue;
            if (!checkpointChunk(level, poll.key())) {
                queueCheckpoint(poll.key());
                break;
            }
            written++;
        }

        // The reconcile sweep runs only with budget left and walks hotChunks from the saved
        // cursor, writing dirty entries. reconcileCap bounds how many entries are visited: cap 2
        // gives 16 and cap 256 gives 1024.
        if (written < cap && checkpointReconciliationNeeded) {
            int reconcileInspections = 0;
            int reconcileCap = Math.max(16, cap * 4);
            boolean reconcileFailed = false;
            if (checkpointReconcileCursor == null) {
                checkpointReconcileCursor = hotChunks.entrySet().iterator();
            }
            while (written < cap && reconcileInspections < reconcileCap
                    && checkpointReconcileCursor.hasNext()) {
                Map.Entry<Long, ChunkEntry> candidate = checkpointReconcileCursor.next();
                reconcileInspections++;
                if (!candidate.getValue().dirty) continue;
                // A successful write may evict an empty entry from hotChunks during iteration,
                // which ConcurrentHashMap iterators tolerate.
                if (checkpointChunk(level, candidate.getKey())) {
                    written++;
                } else if (!queueCheckpoint(candidate.getKey())) {
                    reconcileFailed = true;
                }
            }
            // Finishing the sweep clears the cursor. The flag stays set only if some candidate
            // visited in this call could be neither written nor queued.
            if (!checkpointReconcileCursor.hasNext()) {
                checkpointReconcileCursor = null;
                checkpointReconciliationNeeded = reconcileFailed;
            }
        }
        return written;
    }

    public boolean hasPendingCheckpoints() {
        // The reconciliation flag counts as pending even when the ledger is empty.
        return !checkpointLedger.isEmpty() || checkpointReconciliationNeeded;
    }

    public int pendingCheckpointCount() {
        // The flag adds one, however many dirty hot chunks it stands for.
        return checkpointLedger.liveSize() + (checkpointReconciliationNeeded ? 1 : 0);
    }

    public int checkpointAllDirtyChunks(ServerLevel level) {
        if (level == null) return 0;
        int written = 0;
        int noProgressPasses = 0;
        // Drains the ledger in passes of up to 256, and any progress resets the stall counter;
        // three consecutive passes with no write end the loop.
        while (!checkpointLedger.isEmpty()) {
            int pass = checkpointDirtyChunks(level, 256);
            written += pass;
            if (pass > 0) {
                noProgressPasses = 0;
                continue;
            }
            // Stop after a bounded number of stalled passes instead of spinning forever.
            if (checkpointLedger.isEmpty() || ++noProgressPasses >= 3) break;
        }
        // Then every dirty hot entry is written directly, bypassing the ledger, and failures set
        // the flag so checkpointDirtyChunks retries them.
        for (Map.Entry<Long, ChunkEntry> candidate : hotChunks.entrySet()) {
            if (!candidate.getValue().dirty) continue;
            if (checkpointChunk(level, candidate.getKey())) {
                written++;
            } else {
                checkpointReconciliationNeeded = true;
            }
        }
        // Resetting the cursor makes the next sweep start from the beginning. The flag is cleared
        // only when no hot entry remains dirty.
        checkpointReconcileCursor = null;
        if (hotChunks.values().stream().noneMatch(entry -> entry.dirty)) {
            checkpointReconciliationNeeded = false;
        }
        return written;
    }

    // === Cold Storage migration ===
    protected static final long COLD_THRESHOLD_TICKS = 6000L;
    /**
     * Each call moves at most 64 chunks to cold storage and inspects at most 4096 hot entries,
     * which bounds the cost of one tick.
     */
    protected static final int MAX_COLD_MIGRATIONS_PER_TICK = 64;
    protected static final int MAX_COLD_INSPECTIONS_PER_TICK = 4096;
    /**
     * Kept between ticks so inspection resumes where the previous tick stopped.
     */
    private transient Iterator<Map.Entry<Long, ChunkEntry>> coldMigrationCursor;

    public void tickColdStorageMigration(ServerLevel level) {
        long now = level.getGameTime();
        // A fresh cursor is taken when none exists or the last one is exhausted.
        if (coldMigrationCursor == null || !coldMigrationCursor.hasNext()) {
            coldMigrationCursor = hotChunks.entrySet().iterator();
        }
        Iterator<Map.Entry<Long, ChunkEntry>> it = coldMigrationCursor;
        int migrated = 0;
        int inspected = 0;
        while (it.hasNext() && inspected < MAX_COLD_INSPECTIONS_PER_TICK
                && migrated < MAX_COLD_MIGRATIONS_PER_TICK) {
            Map.Entry<Long, ChunkEntry> e = it.next();
            inspected++;
            // Non migrare entry di chunk ancora loaded
            int chunkX = ChunkPos.getX(e.getKey());
            int chunkZ = ChunkPos.getZ(e.getKey());
            // Chunks still in memory get their stamp refreshed, so idle time counts only from
            // unload.
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
                chunkLastAccess.put(e.getKey(), now);
                continue;
            }
            Long lastAccess = chunkLastAccess.get(e.getKey());
            // A chunk with no stamp gets one now and then waits a full threshold.
            if (lastAccess == null) {
                chunkLastAccess.put(e.getKey(), now);
                continue;
            }
            // Migration needs more than 6000 ticks since the last stamp and at least one entry.
            // For example, a stamp of 0 from the level-less add lets an unloaded chunk move once
            // game time reaches 6001. Empty entries never migrate here.
            if ((now - lastAccess) > COLD_THRESHOLD_TICKS && !e.getValue().isEmpty()) {
                // On a failed write the entry stays hot, no index changes, and the flag lets
                // reconcile retry.
                if (!ColdStorage.tryWriteSnapshot(level, getRegistryName(), e.getKey(), e.getValue(),
                        scannedChunks.contains(e.getKey()))) {
                    checkpointReconciliationNeeded = true;
                    continue;
                }
                // The order matters: the snapshot is written with the scanned flag before the
                // marker is dropped. Then the key joins the cold index, and it.remove takes the
                // entry out of hotChunks through the iterator.
                e.getValue().dirty = false;
                coldChunkIndex.add(e.getKey());
                scannedChunks.remove(e.getKey());
                it.remove();
                chunkLastAccess.remove(e.getKey());
                migrated++;
            }
        }
        if (!it.hasNext()) {
            coldMigrationCursor = null;
        }
        if (migrated > 0) {
            LOGGER.trace("[ColdStorage] {}: migrated {} hot chunks to cold", getRegistryName(), migrated);
            setDirty();
        }
    }

    private ChunkEntry touchHotChunk(long chunkKey) {
        // putIfAbsent keeps an existing stamp and seeds 0 otherwise, and computeIfAbsent creates
        // the entry atomically.
        chunkLastAccess.putIfAbsent(chunkKey, 0L);
        return hotChunks.computeIfAbsent(chunkKey, k -> new ChunkEntry());
    }

    private ChunkEntry touchHotChunk(long chunkKey, long gameTime) {
        chunkLastAccess.put(chunkKey, gameTime);
        return hotChunks.computeIfAbsent(chunkKey, k -> new ChunkEntry());
    }

    private boolean queueCheckpoint(long chunkKey) {
        // Returns whether the ledger accepted the key; callers read false as a full queue.
        return checkpointLedger.offer(chunkKey);
    }

    private boolean checkpointChunk(ServerLevel level, long chunkKey) {
        // A null entry is passed on when no hot entry exists, so a chunk with only a scan marker
        // still records its scanned flag.
        ChunkEntry entry = hotChunks.get(chunkKey);
        if (!ColdStorage.tryWriteSnapshot(level, getRegistryName(), chunkKey, entry,
                scannedChunks.contains(chunkKey))) {
            return false;
        }
        // Only after a successful write is the key taken off the ledger and the entry marked
        // clean.
        checkpointLedger.remove(chunkKey);
        if (entry != null) {
            entry.dirty = false;
            // The empty entry of a chunk not in memory is evicted along with its stamp, while a
            // chunk in memory keeps its empty entry.
            if (entry.isEmpty()
                    && level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)) == null) {
                hotChunks.remove(chunkKey, entry);
                chunkLastAccess.remove(chunkKey);
            }
        }
        return true;
    }

    // === NBT ===
    @Override
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // Only a version, the regionMode flag and three counts are written; entries and markers
        // are persisted through ColdStorage snapshots.
        tag.putInt("version", 3);
        tag.putBoolean("regionMode", true);
        tag.putInt("hotChunkCount", hotChunks.size());
        tag.putInt("coldChunkCount", coldChunkIndex.size());
        tag.putInt("scannedChunkCount", scannedChunks.size());
        return tag;
    }

    /**
     * Ripristina hot chunk, indice cold e marker di scansione dal tag; i dati
     * legacy vengono ignorati con un warning.
     */
    protected void loadFromTag(CompoundTag tag) {
        // Each section applies only when the tag holds that key with the matching type; otherwise
        // that index is left as it is.
        if (tag.contains("hotChunks", Tag.TAG_COMPOUND)) {
            CompoundTag hotTag = tag.getCompound("hotChunks");
            for (String hex : hotTag.getAllKeys()) {
                CompoundTag chunkTag = hotTag.getCompound(hex);
                long[] positions = chunkTag.getLongArray("p");
                byte[] meta = chunkTag.getByteArray("m");
                // Chunks with no positions, or with position and meta arrays of different lengths,
                // are skipped.
                if (positions.length == 0 || positions.length != meta.length) continue;
                ChunkEntry entry = new ChunkEntry(positions, meta);
                long chunkKey;
                try {
                    // Keys are parsed as unsigned hex, so negative packed keys work: chunk (0,-1)
                    // packs to ffffffff00000000, which parseLong would reject as out of range.
                    chunkKey = Long.parseUnsignedLong(hex, 16);
                } catch (NumberFormatException nfe) {
                    LOGGER.warn("[{}] Bad chunk key in NBT: {}", getRegistryName(), hex);
                    continue;
                }
                hotChunks.put(chunkKey, entry);
                // Restored hot chunks get stamp 0, so once unloaded they can migrate as soon as
                // game time exceeds 6000.
                chunkLastAccess.put(chunkKey, 0L);
            }
        }
        // restore cold chunk index
        if (tag.contains("coldChunkIndex", Tag.TAG_LONG_ARRAY)) {
            for (long key : tag.getLongArray("coldChunkIndex")) {
                coldChunkIndex.add(key);
            }
        }
        // restore per-chunk scan markers
        if (tag.contains("scannedChunks", Tag.TAG_LONG_ARRAY)) {
            for (long key : tag.getLongArray("scannedChunks")) {
                scannedChunks.add(key);
            }
        }
        // Legacy keys only produce a warning; their contents are not read.
        if (tag.contains("trees") || tag.contains("ores") || tag.contains("crops") || tag.contains("saplings")) {
            LOGGER.warn("[{}] Legacy registry NBT detected - skipped (breaking-change migration). "
                            + "Chunks will be re-scanned by workers on first visit.",
                    getRegistryName());
        }
    }
}
