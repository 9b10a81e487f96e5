package com.fenravan.iv.world.surface;

import com.fenravan.iv.compat.objanim.ObjanimTerrainRevisionBridge;
import com.fenravan.iv.performance.ChunkScanScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-dimension surface knowledge: a hot partition of scanned chunk columns in
 * RAM, cold chunks in region files ({@link SurfaceColdStorage}), and only the
 * scanned and cold key sets kept in the SavedData blob.
 *
 * <p>A chunk not queried for 6000 game ticks is flushed to its region file and
 * dropped from RAM; the next query restores it from the region file.
 * Invalidated chunks are re-scanned via {@link ChunkScanScheduler}.
 */
public class SurfaceMapRegistry extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SurfaceMapRegistry.class);
    private static final String DATA_NAME = "iv_surface_map";

    /** Chunks unused for 6000 game ticks (~5 min) move from RAM to cold storage. */
    private static final long COLD_THRESHOLD_TICKS = 6000L;

    /** Bounded cold-migration work per tick. */
    private static final int MAX_COLD_MIGRATIONS_PER_TICK = 32;

    /** Bounded work per nearest-match query: keeps lookups safe at extreme radii. */
    private static final int MAX_CHUNKS_PER_QUERY = 1024;

    /** How many blocks below the heightmap cell to probe past air/plants. */
    private static final int AIR_PROBE_DEPTH = 3;

    /**
     * Columns resident in RAM; lastAccess holds the game tick of their last use and drives cold
     * migration.
     */
    private final Map<Long, SurfaceChunk> hot = new ConcurrentHashMap<>();
    private final Map<Long, Long> lastAccess = new ConcurrentHashMap<>();
    /** Chunk columns already indexed (hot or cold). The on-disk scan ledger. */
    private final Set<Long> scannedChunks = ConcurrentHashMap.newKeySet();
    /** Chunks whose columns live in region files. Bookkeeping only. */
    private final Set<Long> cold = ConcurrentHashMap.newKeySet();

    private transient Iterator<Map.Entry<Long, Long>> migrationCursor;

    public static SurfaceMapRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                SurfaceMapRegistry::new,
                SurfaceMapRegistry::load
        ), DATA_NAME);
    }

    public static SurfaceMapRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        SurfaceMapRegistry registry = new SurfaceMapRegistry();
        for (long key : tag.getLongArray("scanned")) {
            registry.scannedChunks.add(key);
        }
        for (long key : tag.getLongArray("cold")) {
            registry.cold.add(key);
        }
        return registry;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        long[] scanned = new long[scannedChunks.size()];
        int i = 0;
        for (long key : scannedChunks) {
            scanned[i++] = key;
        }
        tag.putLongArray("scanned", scanned);

        Set<Long> onDisk = ConcurrentHashMap.newKeySet();
        onDisk.addAll(cold);
        // Hot keys are saved as cold too, since after a restart RAM is empty and every column must
        // come from its region file.
        onDisk.addAll(hot.keySet());
        long[] coldKeys = new long[onDisk.size()];
        i = 0;
        for (long key : onDisk) {
            coldKeys[i++] = key;
        }
        tag.putLongArray("cold", coldKeys);
        return tag;
    }

    public boolean isScanned(ChunkPos pos) {
        return scannedChunks.contains(pos.toLong());
    }

    /**
     * Index one chunk column from its loaded block data. Returns true when the
     * chunk was newly indexed.
     */
    public boolean indexChunk(ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null) return false;
        long key = chunk.getPos().toLong();
        // The key is marked scanned before the work starts, so a second call for the same chunk
        // returns false immediately.
        if (!scannedChunks.add(key)) return false;

        SurfaceChunk surface = new SurfaceChunk();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = minX + dx;
                int z = minZ + dz;
                // Leaves are ignored, so a forest surface is taken from the ground under the
                // canopy.
                int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                cursor.set(x, y, z);
                BlockState state = chunk.getBlockState(cursor);
                SurfaceMaterial mat = SurfaceMaterial.of(state);
                if (mat == SurfaceMaterial.AIR) {
                    // The heightmap cell itself is air; take the first non-air
                    // block a few blocks underneath as the surface.
                    for (int probe = 1; probe <= AIR_PROBE_DEPTH; probe++) {
                        cursor.set(x, y - probe, z);
                        BlockState below = chunk.getBlockState(cursor);
                        if (!below.isAir()) {
                            mat = SurfaceMaterial.of(below);
                            y -= probe;
                            break;
                        }
                    }
                }
                surface.set(dx, dz, mat, y);
            }
        }
        hot.put(key, surface);
        lastAccess.put(key, level.getGameTime());
        cold.remove(key);
        // Stage a copy into the region cache and mark the bookkeeping dirty.
        SurfaceColdStorage.stage(level, key, surface);
        setDirty();
        return true;
    }

    /**
     * Patch one column after a block change at its location.
     */
    public void updateColumn(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        long key = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        SurfaceChunk surface = getChunk(level, key);
        // Chunks not yet indexed are skipped, since the scan will read the current world.
        if (surface == null) return; // not indexed yet; the chunk scan will see the world as built

        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        BlockPos top = new BlockPos(pos.getX(), y, pos.getZ());
        BlockState state = level.getBlockState(top);
        SurfaceMaterial mat = SurfaceMaterial.of(state);
        if (mat == SurfaceMaterial.AIR) {
            for (int probe = 1; probe <= AIR_PROBE_DEPTH; probe++) {
                BlockState below = level.getBlockState(top.below(probe));
                if (!below.isAir()) {
                    mat = SurfaceMaterial.of(below);
                    y -= probe;
                    break;
                }
            }
        }
        // The world coordinates are wrapped to local ones by SurfaceChunk.index.
        surface.set(pos.getX(), pos.getZ(), mat, y);
        lastAccess.put(key, level.getGameTime());
        SurfaceColdStorage.stage(level, key, surface);
        setDirty();
    }

    /** Restore a cold chunk into RAM and return it, or null when it was never scanned. */
    public SurfaceChunk getChunk(ServerLevel level, long chunkKey) {
        SurfaceChunk surface = hot.get(chunkKey);
        if (surface != null) {
            lastAccess.put(chunkKey, level.getGameTime());
            return surface;
        }
        if (!scannedChunks.contains(chunkKey)) {
            return null;
        }
        SurfaceChunk restored = SurfaceColdStorage.read(level, chunkKey);
        // Null is returned if a chunk is marked scanned but has no entry in its region file.
        if (restored == null) {
            return null;
        }
        hot.put(chunkKey, restored);
        lastAccess.put(chunkKey, level.getGameTime());
        cold.remove(chunkKey);
        return restored;
    }

    public SurfaceChunk getChunk(ServerLevel level, ChunkPos pos) {
        return getChunk(level, pos.toLong());
    }

    /**
     * Nearest column (by block distance) whose surface is {@code what},
     * scanning chunk columns in square rings around {@code from} up to
     * {@code radiusChunks}. Bounded by {@link #MAX_CHUNKS_PER_QUERY} chunks.
     */
    public BlockPos findNearest(ServerLevel level, BlockPos from, SurfaceMaterial what, int radiusChunks) {
        if (level == null || from == null || what == null) return null;
        int centerX = from.getX() >> 4;
        int centerZ = from.getZ() >> 4;
        int inspected = 0;
        for (int ring = 0; ring <= radiusChunks; ring++) {
            BlockPos bestInRing = null;
            double bestDistSq = Double.MAX_VALUE;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outer shell of each square is visited; the inner cells were checked
                    // in earlier rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // ring shell only
                    if (++inspected > MAX_CHUNKS_PER_QUERY) {
                        // When the budget runs out, the best match in the current ring is
                        // returned, which may be null even if a farther match exists.
                        return bestInRing; // best-effort result; bounded work
                    }
                    long key = ChunkPos.asLong(centerX + dx, centerZ + dz);
                    if (!scannedChunks.contains(key)) continue;
                    SurfaceChunk surface = getChunk(level, key);
                    if (surface == null || !surface.contains(what)) continue;

                    int minX = (centerX + dx) << 4;
                    int minZ = (centerZ + dz) << 4;
                    for (int lx = 0; lx < 16; lx++) {
                        for (int lz = 0; lz < 16; lz++) {
                            if (surface.materialAt(lx, lz) != what) continue;
                            BlockPos candidate = new BlockPos(minX + lx, surface.heightAt(lx, lz), minZ + lz);
                            // Distance includes Y, so a match at a similar height can beat one
                            // that is horizontally nearer.
                            double distSq = candidate.distSqr(from);
                            if (distSq < bestDistSq) {
                                bestDistSq = distSq;
                                bestInRing = candidate;
                            }
                        }
                    }
                }
            }
            if (bestInRing != null) {
                // Inner rings held no match, so the first ring with one ends the search.
                return bestInRing;
            }
        }
        return null;
    }

    /**
     * Drop one chunk's columns and schedule a re-scan if it was indexed.
     */
    public void invalidateChunk(ServerLevel level, long chunkKey) {
        if (level == null) return;
        boolean known = scannedChunks.remove(chunkKey);
        hot.remove(chunkKey);
        lastAccess.remove(chunkKey);
        cold.remove(chunkKey);
        if (known) {
            setDirty();
            ChunkPos pos = new ChunkPos(chunkKey);
            ChunkScanScheduler.getInstance().scheduleSurfaceScan(level, pos);
        }
    }

    /**
     * Refresh the columns of an edited area: large areas drop and re-scan whole
     * chunks, small ones update each column in place.
     */
    public void invalidateColumns(ServerLevel level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return;
        int minX = Math.min(min.getX(), max.getX());
        int maxX = Math.max(min.getX(), max.getX());
        int minZ = Math.min(min.getZ(), max.getZ());
        int maxZ = Math.max(min.getZ(), max.getZ());
        // Areas larger than one chunk's worth of columns drop whole chunks;
        // smaller ones just refresh the affected columns in place.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 16 * 16) {
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    invalidateChunk(level, ChunkPos.asLong(cx, cz));
                    ObjanimTerrainRevisionBridge.publishChangedChunk(cx, cz);
                }
            }
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Only X and Z matter here; updateColumn finds the top block itself.
                cursor.set(x, min.getY(), z);
                updateColumn(level, cursor);
                // Publish the exact column that changed.
                ObjanimTerrainRevisionBridge.publishChangedBlock(x, z);
            }
        }
    }

    /**
     * Drain chunk changes published through the objanim bridge and drop those
     * chunks into a re-scan. Bounded by {@code budget}; no-op when the bridge
     * is unavailable.
     */
    public int drainObjanimInvalidations(ServerLevel level, int budget) {
        if (level == null || !ObjanimTerrainRevisionBridge.available()) {
            return 0;
        }
        int drained = 0;
        while (drained < budget) {
            long key = ObjanimTerrainRevisionBridge.pollChangedChunkKey();
            // Long.MIN_VALUE from the bridge means the queue is empty.
            if (key == Long.MIN_VALUE) break;
            int cx = ObjanimTerrainRevisionBridge.chunkX(key);
            int cz = ObjanimTerrainRevisionBridge.chunkZ(key);
            invalidateChunk(level, ChunkPos.asLong(cx, cz));
            drained++;
        }
        return drained;
    }

    public List<Long> hotChunkKeys() {
        return new ArrayList<>(hot.keySet());
    }

    public int hotSize() {
        return hot.size();
    }

    public int scannedSize() {
        return scannedChunks.size();
    }

    /**
     * Move inactive chunk columns out of RAM into their region files. Bounded
     * per call.
     */
    public void tickColdMigration(ServerLevel level) {
        if (level == null || hot.isEmpty()) return;
        long now = level.getGameTime();
        int migrated = 0;
        // A cursor over lastAccess spreads the scan across ticks, and a new one starts once the
        // previous pass is finished.
        if (migrationCursor == null || !migrationCursor.hasNext()) {
            migrationCursor = lastAccess.entrySet().iterator();
        }
        while (migrationCursor.hasNext() && migrated < MAX_COLD_MIGRATIONS_PER_TICK) {
            Map.Entry<Long, Long> entry = migrationCursor.next();
            // Recently used chunks stay, and the cursor simply moves past them.
            if (now - entry.getValue() < COLD_THRESHOLD_TICKS) {
                continue;
            }
            long key = entry.getKey();
            SurfaceChunk surface = hot.get(key);
            // A chunk whose region file cannot be read now stays hot and is tried again later.
            if (surface != null && !SurfaceColdStorage.stage(level, key, surface)) {
                continue;
            }
            if (hot.remove(key) != null) {
                // The region is flushed right away, because the chunk is no longer kept in RAM.
                SurfaceColdStorage.flushRegion(level, SurfaceColdStorage.regionKeyForChunk(key));
                cold.add(key);
                migrated++;
            }
            // The lastAccess entry is removed even if no hot chunk was present, so stale entries
            // are dropped.
            migrationCursor.remove();
        }
        if (migrated > 0) {
            setDirty();
            LOGGER.debug("[SurfaceMap] {} chunk(s) moved to cold storage ({} hot, {} scanned)",
                    migrated, hot.size(), scannedChunks.size());
        }
    }
}
