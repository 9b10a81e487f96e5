package com.fenravan.iv.world.surface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Region files for inactive surface chunks (the "hot/cold partition").
 *
 * <p>32x32 chunks share one file at {@code <level>/data/iv_surface_map/<dim>/
 * r.<rx>.<rz>.dat}.
 *
 * <p>Reads are lazy and per region; cached regions are only rewritten when
 * their content checksum actually changed.
 */
public final class SurfaceColdStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SurfaceColdStorage.class);
    private static final String DIR = "iv_surface_map";
    /**
     * A shift of 5 groups 32 chunks per axis, so chunk x=-1 lands in region -1 and chunk x=40 in
     * region 1.
     */
    private static final int REGION_SHIFT = 5;                 // 32x32 chunk columns
    /**
     * Cap of 64 MiB on the decoded NBT size of one region file.
     */
    private static final long NBT_SIZE_LIMIT = 64L << 20;

    /** dim + region key -> checksum last written, to skip no-op rewrites. */
    private static final Map<String, Long> lastWrittenChecksum = new ConcurrentHashMap<>();
    /** dim + region key -> cached read state (incl. not-present). */
    private static final Map<String, Map<Long, SurfaceChunk>> regionCache = new ConcurrentHashMap<>();

    private SurfaceColdStorage() {
    }

    public static long regionKeyForChunk(long chunkKey) {
        ChunkPos cp = new ChunkPos(chunkKey);
        return regionKey(cp.x >> REGION_SHIFT, cp.z >> REGION_SHIFT);
    }

    private static long regionKey(int rx, int rz) {
        // The region X is masked to 32 bits so that a negative rx does not sign-extend over rz;
        // regionX and regionZ split the two halves back out.
        return ((long) rz << 32) | (long) rx & 0xFFFFFFFFL;
    }

    private static int regionX(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    private static int regionZ(long key) {
        return (int) (key >>> 32);
    }

    private static String dimensionFolder(ServerLevel level) {
        // Base64 of the dimension id is safe as a folder name on any filesystem.
        String id = level.dimension().location().toString();
        return "dim-b64-" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    private static Path dimDir(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve(DIR).resolve(dimensionFolder(level));
    }

    private static String cacheKey(ServerLevel level, long regionKey) {
        // The absolute world root is part of the key, so two worlds loaded in one process never
        // share cached regions or checksums.
        return level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                + "|" + dimensionFolder(level) + "|" + regionKey;
    }

    /** Read one chunk column stack from cold storage; returns a detached copy or null. */
    public static SurfaceChunk read(ServerLevel level, long chunkKey) {
        if (level == null) return null;
        long rKey = regionKeyForChunk(chunkKey);
        Map<Long, SurfaceChunk> region = regionCache.computeIfAbsent(cacheKey(level, rKey),
                k -> readRegionFile(level, rKey));
        SurfaceChunk stored = region == null ? null : region.get(chunkKey);
        // Callers get a copy, so changing the result never alters the cached column until it is
        // staged again.
        return stored == null ? null : stored.copy();
    }

    private static Map<Long, SurfaceChunk> readRegionFile(ServerLevel level, long rKey) {
        Map<Long, SurfaceChunk> out = new HashMap<>();
        Path file = dimDir(level).resolve("r." + regionX(rKey) + "." + regionZ(rKey) + ".dat");
        if (!Files.isRegularFile(file)) return out;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(NBT_SIZE_LIMIT));
            for (String key : root.getAllKeys()) {
                CompoundTag entry = root.getCompound(key);
                byte[] material = entry.getByteArray("m");
                int[] height = entry.getIntArray("h");
                // Entries whose arrays are missing or the wrong length are skipped rather than
                // padded.
                if (material.length != SurfaceChunk.COLUMNS || height.length != SurfaceChunk.COLUMNS) continue;
                SurfaceChunk sc = new SurfaceChunk();
                System.arraycopy(material, 0, sc.material, 0, SurfaceChunk.COLUMNS);
                System.arraycopy(height, 0, sc.height, 0, SurfaceChunk.COLUMNS);
                // Keys are the unsigned hex form written by flushRegion, so negative chunk keys
                // round-trip.
                try {
                    out.put(Long.parseUnsignedLong(key, 16), sc);
                } catch (NumberFormatException badKey) {
                    LOGGER.warn("[SurfaceMap] Skipping entry with bad key {} in region r.{}.{}", key, regionX(rKey), regionZ(rKey));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[SurfaceMap] Could not read region r.{}.{}: {}", regionX(rKey), regionZ(rKey), e.toString());
            // Returning null keeps the unread region out of the cache, so it is read again later
            // and never rewritten from partial state.
            return null;
        }
        return out;
    }

    /**
     * Stage one column stack into the region cache (flush separately). Returns false when the
     * region file could not be read, so nothing was staged.
     */
    public static boolean stage(ServerLevel level, long chunkKey, SurfaceChunk chunk) {
        if (level == null || chunk == null) return false;
        long rKey = regionKeyForChunk(chunkKey);
        Map<Long, SurfaceChunk> region = regionCache.computeIfAbsent(cacheKey(level, rKey),
                k -> readRegionFile(level, rKey));
        if (region == null) return false;
        // Storing a copy keeps later edits to the caller's chunk out of the cache until the next
        // stage.
        region.put(chunkKey, chunk.copy());
        return true;
    }

    /**
     * Flush one region to disk if its content changed. Returns true when a file
     * was (re)written.
     */
    public static boolean flushRegion(ServerLevel level, long rKey) {
        String ck = cacheKey(level, rKey);
        Map<Long, SurfaceChunk> region = regionCache.get(ck);
        if (region == null || region.isEmpty()) return false;

        long sum = 0L;
        for (Map.Entry<Long, SurfaceChunk> e : region.entrySet()) {
            // XOR is order-independent, which fits HashMap iteration; the rotation mixes the chunk
            // key with the content hash so moving content between keys changes the sum.
            sum ^= e.getKey() ^ Long.rotateLeft(e.getValue().checksum(), 17);
        }
        Path file = dimDir(level).resolve("r." + regionX(rKey) + "." + regionZ(rKey) + ".dat");
        Long prev = lastWrittenChecksum.get(ck);
        // A skip needs a matching sum and the file still present, so a deleted file is written
        // again even when nothing changed.
        if (prev != null && prev.longValue() == sum && Files.isRegularFile(file)) {
            return false;
        }

        CompoundTag root = new CompoundTag();
        for (Map.Entry<Long, SurfaceChunk> e : region.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putByteArray("m", e.getValue().material);
            entry.putIntArray("h", e.getValue().height);
            root.put(Long.toHexString(e.getKey()), entry);
        }
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it means a crash mid-write leaves the
            // old region file intact.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            NbtIo.writeCompressed(root, tmp);
            try {
                Files.move(tmp, file,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicUnsupported) {
                // This fallback runs when the filesystem rejects an atomic move; the replacement
                // is then not atomic.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // The checksum is recorded only after the move succeeds, so a failed write is retried
            // on the next flush.
            lastWrittenChecksum.put(ck, sum);
            return true;
        } catch (IOException e) {
            LOGGER.warn("[SurfaceMap] Could not write region r.{}.{}: {}", regionX(rKey), regionZ(rKey), e.getMessage());
            return false;
        }
    }

    /** Flush every cached region for a dimension. Returns regions written. */
    public static int flushAll(ServerLevel level) {
        if (level == null) return 0;
        int written = 0;
        String prefix = level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                + "|" + dimensionFolder(level) + "|";
        for (String key : regionCache.keySet()) {
            if (!key.startsWith(prefix)) continue;
            // The suffix is the signed decimal region key produced by cacheKey.
            long rKey = Long.parseLong(key.substring(prefix.length()));
            if (flushRegion(level, rKey)) written++;
        }
        return written;
    }

    /** Drop cached region state (dirty ones must be flushed first). */
    public static void clearCache() {
        // Clearing the checksums too forces the next flush of each region to write again.
        regionCache.clear();
        lastWrittenChecksum.clear();
    }
}
