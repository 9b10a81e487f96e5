package com.fenravan.iv.server.portrait;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whitelist-only image storage.
 *
 * <ul>
 *   <li>No arbitrary file paths — the server only ever reads/writes
 *       {@code <world>/intelligentvillagers/portraits/<sha256>.jpg}.</li>
 *   <li>Image hashes are content-derived (SHA-256) so two different players
 *       uploading the same picture map to the same file.</li>
 *   <li>Hard cap of {@value #MAX_TOTAL_BYTES} bytes per upload, summed
 *       across all chunks.</li>
 *   <li>Rate limit: max {@value #MAX_UPLOADS_PER_WINDOW} uploads per player
 *       per rolling {@value #RATE_WINDOW_MS} ms window.</li>
 *   <li>Per-player quota: max {@value #MAX_IMAGES_PER_PLAYER} successful
 *       uploads, persisted to a small {@code .count} sidecar file.</li>
 * </ul>
 *
 * <p>This class is meant to live for the lifetime of the server.
 * {@link #init(MinecraftServer)} bootstraps the directories;
 * {@link #shutdown()} drops pending uploads and clears the singleton.
 */
public final class PortraitServerStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortraitServerStorage.class);

    /** Hard cap on stored bytes summed across all chunks of a single upload. */
    public static final int MAX_TOTAL_BYTES = 1024 * 1024; // 1 MiB

    /** Max chunks per upload — bluntly capped to defend against malicious clients. */
    public static final int MAX_CHUNKS_PER_UPLOAD = 4;

    /** Rate limit — uploads started per player per rolling window. */
    public static final int MAX_UPLOADS_PER_WINDOW = 3;
    public static final long RATE_WINDOW_MS = 60_000L;

    /** Per-player lifetime quota. Persisted to disk as a tiny counter file. */
    public static final int MAX_IMAGES_PER_PLAYER = 10;

    /** Idle pending uploads are purged after this many ms. */
    public static final long STALE_UPLOAD_TIMEOUT_MS = 60_000L;

    private static volatile PortraitServerStorage INSTANCE;

    private final Path portraitsDir;
    private final Path quotaDir;

    /** player UUID -> ms timestamps of recent uploads (rate-limit window). */
    private final ConcurrentHashMap<UUID, long[]> rateWindows = new ConcurrentHashMap<>();

    /** "playerId|uploadId" -> accumulating chunks (sparse). */
    private final ConcurrentHashMap<String, PendingUpload> pendingUploads = new ConcurrentHashMap<>();

    private final ScheduledExecutorService janitor;

    private PortraitServerStorage(Path portraitsDir, Path quotaDir) {
        this.portraitsDir = portraitsDir;
        this.quotaDir = quotaDir;
        try {
            Files.createDirectories(portraitsDir);
            Files.createDirectories(quotaDir);
        } catch (IOException e) {
            LOGGER.error("[PortraitStorage] failed to create storage dirs", e);
        }
        this.janitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PortraitStorage-Janitor");
            t.setDaemon(true);
            return t;
        });
        // First run after 30 s, then every 30 s; the daemon thread never keeps the JVM alive.
        janitor.scheduleAtFixedRate(this::purgeStalePending, 30L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Bootstraps the storage manager. Idempotent — calling twice returns the
     * existing instance.
     */
    public static synchronized PortraitServerStorage init(MinecraftServer server) {
        // Later calls ignore the server argument and keep the first instance's directories.
        if (INSTANCE != null) return INSTANCE;
        ServerLevel overworld = server.overworld();
        Path worldRoot = overworld.getServer()
                .getWorldPath(LevelResource.ROOT);
        Path portraitsDir = worldRoot.resolve("intelligentvillagers").resolve("portraits");
        Path quotaDir = worldRoot.resolve("intelligentvillagers").resolve("portrait_quota");
        INSTANCE = new PortraitServerStorage(portraitsDir, quotaDir);
        LOGGER.info("[PortraitStorage] initialised at {}", portraitsDir);
        return INSTANCE;
    }

    public static PortraitServerStorage get() {
        return INSTANCE;
    }

    public static synchronized void shutdown() {
        if (INSTANCE == null) return;
        // Stops the janitor; rate windows and quota files are not touched.
        INSTANCE.janitor.shutdownNow();
        INSTANCE.pendingUploads.clear();
        INSTANCE = null;
    }

    // ---- API ---------------------------------------------------------------

    /**
     * Returns whether the given player is currently allowed to start an upload
     * under the rate limit, and records the attempt if so.
     */
    public boolean allowUpload(UUID playerId) {
        long now = System.currentTimeMillis();
        // One slot per allowed upload; a zero slot is unused and counts as the oldest, so it is
        // filled first.
        long[] stamps = rateWindows.computeIfAbsent(playerId, k -> new long[MAX_UPLOADS_PER_WINDOW]);
        synchronized (stamps) {
            int live = 0;
            int oldestIdx = 0;
            long oldest = Long.MAX_VALUE;
            for (int i = 0; i < stamps.length; i++) {
                // A stamp counts only while younger than the window, e.g. a stamp at 10,000 ms is
                // live until now reaches 70,000 ms.
                if (stamps[i] > 0 && (now - stamps[i]) < RATE_WINDOW_MS) live++;
                if (stamps[i] < oldest) { oldest = stamps[i]; oldestIdx = i; }
            }
            if (live >= MAX_UPLOADS_PER_WINDOW) return false;
            // Overwrites the oldest slot, live or not; this is reached only when at least one slot
            // has aged out or is empty.
            stamps[oldestIdx] = now;
            return true;
        }
    }

    /** Returns true if the player has remaining quota. */
    public boolean quotaHasRoom(UUID playerId) {
        return currentQuotaFor(playerId) < MAX_IMAGES_PER_PLAYER;
    }

    private int currentQuotaFor(UUID playerId) {
        try {
            // Missing, unreadable or non-numeric counter files all read as zero; negative values
            // clamp to zero.
            Path p = quotaDir.resolve(playerId.toString() + ".count");
            if (!Files.exists(p)) return 0;
            String s = Files.readString(p).trim();
            return Math.max(0, Integer.parseInt(s));
        } catch (Exception e) {
            return 0;
        }
    }

    private void incrementQuota(UUID playerId) {
        try {
            Path p = quotaDir.resolve(playerId.toString() + ".count");
            // Read-then-write with no lock, so concurrent uploads by one player can both write the
            // same count.
            int n = currentQuotaFor(playerId) + 1;
            Files.writeString(p, Integer.toString(n));
        } catch (IOException e) {
            LOGGER.warn("[PortraitStorage] quota bump failed for {}: {}", playerId, e.getMessage());
        }
    }

    /**
     * Accepts a chunk of a portrait. When all chunks are present the bytes
     * are SHA-256'd and (if not already on disk) written via a temp file.
     *
     * @return {@link UploadResult#success(String, String)} carrying the image
     *         hash, {@link UploadResult#waiting(String)} while more chunks are
     *         expected, or {@link UploadResult#error(String, String)} carrying a
     *         short error code to relay back to the client.
     */
    public UploadResult acceptChunk(UUID playerId,
                                    String uploadId,
                                    int chunkIndex,
                                    int totalChunks,
                                    byte[] chunkData,
                                    boolean isFinal) {
        if (uploadId == null || uploadId.isEmpty()
                || totalChunks < 1 || totalChunks > MAX_CHUNKS_PER_UPLOAD
                || chunkIndex < 0 || chunkIndex >= totalChunks
                || chunkData == null) {
            return UploadResult.error(uploadId, "bad_chunk");
        }

        String key = playerId + "|" + uploadId;
        // The key includes the player id, so two players reusing the same upload id never share a
        // buffer.
        PendingUpload p = pendingUploads.computeIfAbsent(key, k -> new PendingUpload(playerId, uploadId, totalChunks));

        // First chunk for this upload — run rate-limit / quota checks.
        if (p.chunksSeen == 0) {
            if (!allowUpload(playerId)) {
                pendingUploads.remove(key);
                return UploadResult.error(uploadId, "rate_limited");
            }
            if (!quotaHasRoom(playerId)) {
                pendingUploads.remove(key);
                return UploadResult.error(uploadId, "quota_exceeded");
            }
        }

        // The chunk count is fixed by the first chunk; any later disagreement drops the whole
        // upload.
        if (p.totalChunks != totalChunks) {
            pendingUploads.remove(key);
            return UploadResult.error(uploadId, "inconsistent_total");
        }
        // A repeated index is ignored without replacing the stored bytes or refreshing the idle
        // timer.
        if (p.buffer[chunkIndex] != null) {
            return UploadResult.waiting(uploadId); // duplicate piece — benign
        }

        // The cap applies to the running sum, so e.g. four 300,000-byte chunks fail on the fourth
        // (1,200,000 > 1,048,576).
        int newTotal = p.totalBytes + chunkData.length;
        if (newTotal > MAX_TOTAL_BYTES) {
            pendingUploads.remove(key);
            return UploadResult.error(uploadId, "too_large");
        }
        p.buffer[chunkIndex] = chunkData;
        p.totalBytes = newTotal;
        p.chunksSeen++;
        p.lastChunkAt = System.currentTimeMillis();

        // An early final flag falls through so the upload fails as missing_chunks instead of
        // waiting forever.
        if (!isFinal && p.chunksSeen < totalChunks) {
            return UploadResult.waiting(uploadId);
        }

        // Final flag seen (or all chunks counted) — everything must be present now.
        if (p.chunksSeen < totalChunks) {
            pendingUploads.remove(key);
            return UploadResult.error(uploadId, "missing_chunks");
        }

        // Reassemble
        byte[] full = new byte[p.totalBytes];
        int offset = 0;
        // Chunks are joined in index order regardless of arrival order.
        for (byte[] chunk : p.buffer) {
            if (chunk == null) {
                pendingUploads.remove(key);
                return UploadResult.error(uploadId, "gap_in_chunks");
            }
            System.arraycopy(chunk, 0, full, offset, chunk.length);
            offset += chunk.length;
        }

        // The pending entry is dropped before validation, so every outcome past this point ends
        // the upload.
        pendingUploads.remove(key);

        // Magic-byte check: only JPEG or PNG data is stored.
        if (!isSafeImageMagic(full)) {
            return UploadResult.error(uploadId, "bad_magic");
        }

        String hash;
        try {
            hash = sha256Hex(full);
        } catch (Exception e) {
            return UploadResult.error(uploadId, "hash_failed");
        }

        // Every stored file gets the .jpg name, whether the bytes are JPEG or PNG.
        Path finalPath = portraitsDir.resolve(hash + ".jpg");
        if (!Files.exists(finalPath)) {
            try {
                // Writing to a temp name first keeps readers from seeing a partly written file
                // under the final name.
                Path tmp = portraitsDir.resolve(hash + ".jpg.tmp");
                Files.write(tmp, full);
                Files.move(tmp, finalPath);
                // Quota is charged only when a new file is written; a duplicate image costs
                // nothing.
                incrementQuota(playerId);
                LOGGER.info("[PortraitStorage] wrote {} ({} bytes) from player {}", hash, full.length, playerId);
            } catch (IOException e) {
                LOGGER.warn("[PortraitStorage] write failed for {}: {}", hash, e.getMessage());
                return UploadResult.error(uploadId, "write_failed");
            }
        } else {
            // Dedup — the file already exists, so the quota is not bumped.
            LOGGER.info("[PortraitStorage] deduplicated upload {}", hash);
        }
        return UploadResult.success(uploadId, hash);
    }

    /**
     * Returns the stored image bytes for the given hash, or an empty array on miss.
     * The hash is validated to be 64 lower-hex chars to keep the lookup
     * inside the portraits directory.
     */
    public byte[] readImage(String imageHash) {
        // Only 64 lower-case hex chars pass, so the name can never contain a separator or "..".
        if (imageHash == null || !imageHash.matches("^[0-9a-f]{64}$")) {
            return new byte[0];
        }
        Path p = portraitsDir.resolve(imageHash + ".jpg");
        try {
            if (!Files.exists(p)) return new byte[0];
            return Files.readAllBytes(p);
        } catch (IOException e) {
            LOGGER.warn("[PortraitStorage] read failed for {}: {}", imageHash, e.getMessage());
            return new byte[0];
        }
    }

    private void purgeStalePending() {
        long now = System.currentTimeMillis();
        // Runs on the janitor thread every 30 s, so an idle upload survives between 60 and about
        // 90 s.
        pendingUploads.entrySet().removeIf(e -> (now - e.getValue().lastChunkAt) > STALE_UPLOAD_TIMEOUT_MS);
    }

    // ---- Magic-byte + hashing helpers --------------------------------------

    private static boolean isSafeImageMagic(byte[] data) {
        // JPEG needs three marker bytes, PNG its eight-byte signature; the four-byte minimum
        // rejects shorter data up front.
        if (data == null || data.length < 4) return false;
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF) return true;
        if (data.length >= 8
                && (data[0] & 0xFF) == 0x89 && (data[1] & 0xFF) == 0x50
                && (data[2] & 0xFF) == 0x4E && (data[3] & 0xFF) == 0x47
                && (data[4] & 0xFF) == 0x0D && (data[5] & 0xFF) == 0x0A
                && (data[6] & 0xFF) == 0x1A && (data[7] & 0xFF) == 0x0A) return true;
        return false;
    }

    private static String sha256Hex(byte[] data) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] dig = md.digest(data);
        StringBuilder sb = new StringBuilder(dig.length * 2);
        // Two hex digits per byte, giving the 64-char name that readImage expects.
        for (byte b : dig) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return sb.toString();
    }

    // ---- Inner data classes ------------------------------------------------

    /** Result of a single chunk-upload operation. */
    public record UploadResult(String uploadId, String imageHash, boolean success, String error, boolean waiting) {
        public static UploadResult success(String id, String hash) {
            return new UploadResult(id, hash, true, "", false);
        }
        public static UploadResult error(String id, String err) {
            return new UploadResult(id, "", false, err, false);
        }
        public static UploadResult waiting(String id) {
            return new UploadResult(id, "", false, "", true);
        }
    }

    private static final class PendingUpload {
        final UUID player;
        final String uploadId;
        final int totalChunks;
        final byte[][] buffer;
        int chunksSeen;
        int totalBytes;
        long lastChunkAt;

        PendingUpload(UUID player, String uploadId, int totalChunks) {
            this.player = player;
            this.uploadId = uploadId;
            this.totalChunks = totalChunks;
            this.buffer = new byte[totalChunks][];
            this.lastChunkAt = System.currentTimeMillis();
        }
    }
}
