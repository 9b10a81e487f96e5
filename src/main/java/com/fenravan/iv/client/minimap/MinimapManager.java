/*
 * Builds minimap colors for client-side chunks and tracks, per dimension, which chunks the player
 * has explored. Chunk loads, per-tick scans around the player and detail requests add
 * ChunkProcessTask entries to a priority queue. One daemon worker thread drains that queue and
 * writes a 1x1 average color or a 16x16 shaded array into caches keyed by ChunkPos.asLong. Readers
 * mix these colors with owner colors and watch colorDataVersion to know when to redraw. loadData
 * records the world directory and player ID that ensureStoredRegionsLoadedForArea needs, and
 * saveData hands the caches to MinimapDataStorage.
 */
package com.fenravan.iv.client.minimap;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.surface.SurfaceMaterial;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimap Manager - Verwaltet Chunk-Farben und Explored-Status
 */
public class MinimapManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("IV/MinimapManager");

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static MinimapManager instance;

    // Erkundete Chunks je Dimension
    private final Map<String, Map<ChunkPos, ChunkData>> exploredChunks = new ConcurrentHashMap<>();

    // Block-Detailfarben (16x16 Bloecke pro Chunk, mit Hoehenschattierung)
    private final Map<Long, int[]> chunkColorCache = new ConcurrentHashMap<>();

    // 1x1 Pixel-Durchschnittsfarbe pro Chunk fuer die Weltkarte
    private final Map<Long, Integer> chunkPixelCache = new ConcurrentHashMap<>();

    // Cache-Metadaten pro Chunk
    private final Map<Long, ChunkCacheMetadata> chunkCacheMetadata = new ConcurrentHashMap<>();

    /**
     * Freshness record written whenever a chunk color is computed or imported; the P2 scan reads
     * hasFallbackColors and the P3 scan compares cachedAtMillis with STALE_THRESHOLD_MS.
     */
    private static class ChunkCacheMetadata {
        /**
         * Wall-clock millis of the write; colors loaded from storage are recorded with 0, so they
         * count as stale at once.
         */
        final long cachedAtMillis;
        /**
         * True when a sample fell back to gray, or when the color came from storage or a spy map
         * instead of the live chunk.
         */
        final boolean hasFallbackColors;

        ChunkCacheMetadata(long cachedAtMillis, boolean hasFallbackColors) {
            this.cachedAtMillis = cachedAtMillis;
            this.hasFallbackColors = hasFallbackColors;
        }
    }

    // Border Map: Chunks je Besitzer und Dorfzentren
    private final Map<UUID, Set<ChunkPos>> ownedChunks = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by setVillageCenters; getVillageCenters hands out this same set object.
     */
    private final Set<BlockPos> villageCenters = ConcurrentHashMap.newKeySet();

    // Territory-gefaerbte Chunkfarbe je Chunk-Key
    // (wird bei Territory-Aenderungen und neuen Terrainfarben invalidiert)
    private final Map<Long, Integer> blendedColorCache = new ConcurrentHashMap<>();

    // Monoton steigender Stand-Zaehler. Wird bei jeder Aenderung der Farb- oder
    // Explored-Daten erhoeht, damit Renderer ihre Caches invalidieren koennen.
    private final AtomicLong colorDataVersion = new AtomicLong();

    // Long-Sets erkundeter Chunks je Dimension
    private final Map<String, Set<Long>> exploredChunksLong = new ConcurrentHashMap<>();

    // Worker-Thread fuer async Chunk-Verarbeitung
    private final ExecutorService workerExecutor;
    /**
     * Ordered by ChunkProcessTask.compareTo, so the worker takes the lowest priority number first
     * and, among equal priorities, the oldest task.
     */
    private final PriorityBlockingQueue<ChunkProcessTask> taskQueue;
    /**
     * Chunk keys that have a task waiting or running; each enqueue path checks it first so the
     * scans do not queue a second task for the same chunk, and the worker removes the key when its
     * task ends.
     */
    private final Set<Long> pendingChunks;
    /**
     * Set before a worker loop is submitted and cleared when the loop exits, so
     * ensureWorkerRunning does not submit a second loop while one is polling.
     */
    private volatile boolean workerRunning = false;

    // Anzahl wartender Tasks je Prioritaet
    private final AtomicInteger p1Count = new AtomicInteger(0);
    /**
     * offerTask increments these and the worker decrements them when it takes a task; tick reads
     * p1Count and p2Count to hold back lower-priority scans while higher-priority work is waiting.
     */
    private final AtomicInteger p2Count = new AtomicInteger(0);
    private final AtomicInteger p3Count = new AtomicInteger(0);

    // Letzte Spieler-Chunkposition
    private int lastPlayerChunkX = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no position has been recorded yet, so the first tick after a reset
     * counts as a chunk move.
     */
    private int lastPlayerChunkZ = Integer.MIN_VALUE;

    // Aktuelle Dimension (fuer Dimensionswechsel-Erkennung)
    private String currentDimension = null;

    /**
     * When false, onChunkLoaded and tick return at once; setEnabled(false) also drops all waiting
     * tasks.
     */
    private boolean enabled = true;

    // Waehrend loadData() werden Chunk-Events und Ticks ignoriert.
    private volatile boolean isLoading = false;

    /**
     * Counts only ticks that run while enabled and not loading; the P2, P3 and backfill intervals
     * are checked as remainders of this count.
     */
    private int tickCounter = 0;

    /**
     * Side length of a chunk in blocks; the detail arrays here hold 16 * 16 entries, indexed x + z
     * * 16.
     */
    public static final int CHUNK_SIZE = 16;

    // Task-Prioritaeten:
    // 0 = P1 (unbekannter Chunk in Render-Distance, Sofort)
    // 1 = P2 (Fallback, alle 2 Ticks solange keine P1-Tasks)
    // 2 = P3 (Stale, alle 10 Ticks solange keine P1/P2-Tasks)
    private static final int PRIORITY_P1_NEW = 0;
    private static final int PRIORITY_P2_FALLBACK = 1;
    private static final int PRIORITY_P3_STALE = 2;

    // Maximale Anzahl wartender Tasks
    private static final int MAX_QUEUE_SIZE = 500;

    // Throttle fuer Queue-Voll-Warnungen (max. 1× pro 10 Sekunden).
    private long lastQueueFullWarning = 0;

    // Ab diesem Alter gilt ein Cache-Eintrag als veraltet (P3).
    private static final long STALE_THRESHOLD_MS = 10_000;

    /**
     * Example: with interval 2 the P2 scan can run on ticks 2, 4, 6 and so on, taking at most 2
     * tasks per run.
     */
    private static final int P2_TICK_INTERVAL = 2;

    /**
     * The P3 scan queues at most one task per run, so it adds at most one task every ten ticks.
     */
    private static final int P3_TICK_INTERVAL = 10;

    // Runtime-Backfill-Scan alle 20 Ticks (und bei jedem Chunkwechsel des Spielers)
    private static final int RUNTIME_BACKFILL_TICK_INTERVAL = 20;

    // Fallback-Farbe (Grau), wenn keine Farbe ermittelt werden konnte.
    // Solche Chunks werden vom Scanner erneut geholt (P2-Fallback).
    private static final int FALLBACK_GRAY = 0x808080;

    /**
     * Upper bound in chunks on the scan radius taken from the render distance; with the cap at 8
     * the scanned square is at most 17 by 17 chunks.
     */
    private static final int INITIAL_LOAD_SCAN_RADIUS_CAP = 8;

    // Speicher-Regionen umfassen 32x32 Chunks
    private static final int STORAGE_REGION_SHIFT = 5;

    // Speicherort fuer das Nachladen weiterer Regionen
    private volatile Path storageWorldDir = null;
    /**
     * loadData sets both fields and clearCache resets them to null;
     * ensureStoredRegionsLoadedForArea does nothing while either is null.
     */
    private volatile String storagePlayerUUID = null;

    // Bereits geladene Speicher-Regionen
    private final Set<String> loadedStorageRegions = ConcurrentHashMap.newKeySet();

    // Speicher-Regionen, deren Laden gerade laeuft
    private final Set<String> pendingStorageRegions = ConcurrentHashMap.newKeySet();

    /**
     * Work item for the worker thread; it carries the chunk and level taken on the client thread,
     * so the worker reads blocks from that chunk object directly.
     */
    private static class ChunkProcessTask implements Comparable<ChunkProcessTask> {
        final ChunkPos chunkPos;
        final int priority;
        final LevelChunk chunk;
        final Level level;
        final boolean detailColors; // true = 16x16 per-Block Detail; false = 1x1 Pixel-Durchschnitt
        /**
         * Used only to order tasks of equal priority.
         */
        final long submittedAt;

        ChunkProcessTask(ChunkPos chunkPos, int priority, LevelChunk chunk, Level level, boolean detailColors) {
            this.chunkPos = chunkPos;
            this.priority = priority;
            this.chunk = chunk;
            this.level = level;
            this.detailColors = detailColors;
            this.submittedAt = System.nanoTime(); // robuster Tie-Break als currentTimeMillis
        }

        /**
         * Example: a P2 task queued earlier still sorts after any P1 task, because priority 1
         * compares greater than 0 before submittedAt is looked at.
         */
        @Override
        public int compareTo(ChunkProcessTask other) {
            // Niedrigere Priority wird zuerst verarbeitet
            int cmp = Integer.compare(this.priority, other.priority);
            if (cmp != 0) return cmp;
            // Bei gleicher Priority: ältere Tasks zuerst (FIFO)
            return Long.compare(this.submittedAt, other.submittedAt);
        }
    }

    /**
     * Creates the single worker thread and the queue; the thread is a daemon, so it does not keep
     * the JVM running.
     */
    private MinimapManager() {
        this.workerExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "IV-MinimapChunkWorker");
            t.setDaemon(true);
            t.setPriority(2); // Niedrige Priority um Game-Thread nicht zu blockieren
            return t;
        });
        this.taskQueue = new PriorityBlockingQueue<>();
        this.pendingChunks = ConcurrentHashMap.newKeySet();
    }

    /**
     * Creates the instance on the first call, with no locking.
     */
    public static MinimapManager getInstance() {
        if (instance == null) {
            instance = new MinimapManager();
        }
        return instance;
    }

    /**
     * Marks the chunk explored in the current dimension if it lies inside the capture square
     * around the player. It then queues a P1 fast-color task unless the chunk already has a pixel
     * color or a pending task.
     */
    public void onChunkLoaded(ChunkPos pos) {
        // Chunk events during loadData are dropped; the login backfill in
        // applyLoadedDataOnClientThread covers the area around the player instead.
        if (!enabled || isLoading) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // Chunks outside the square of getRuntimeCaptureRadius around the player are ignored
        // entirely, neither explored nor colored.
        if (!isWithinRuntimeCaptureRadius(mc, pos)) {
            return;
        }

        String dimension = getDimensionKey(mc.level);
        Map<ChunkPos, ChunkData> dimChunks = exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());
        boolean newlyExplored = dimChunks.putIfAbsent(pos, new ChunkData(pos)) == null;

        // The long set mirrors exploredChunks for fast key lookups by isChunkExplored and the
        // scans, so both must be updated; the version is bumped if either one was missing the
        // chunk.
        boolean longSetChanged = exploredChunksLong.computeIfAbsent(dimension, k -> ConcurrentHashMap.newKeySet())
                .add(ChunkPos.asLong(pos.x, pos.z));
        if (newlyExplored || longSetChanged) {
            bumpColorDataVersion();
        }

        long posKey = ChunkPos.asLong(pos.x, pos.z);
        if (chunkPixelCache.containsKey(posKey) || pendingChunks.contains(posKey)) {
            // Bereits geladen oder in Verarbeitung - keine Task noetig
            return;
        }

        // Queue-Limit pruefen
        if (taskQueue.size() >= MAX_QUEUE_SIZE) {
            // The chunk stays explored but has no color; the runtime backfill in tick queues it
            // later once the queue has room.
            warnQueueFull();
            return;
        }

        // Passing false asks only for a chunk that is already loaded, so this returns null instead
        // of loading one.
        LevelChunk chunk = mc.level.getChunkSource().getChunk(pos.x, pos.z, false);
        if (chunk != null) {
            // The key is marked pending before the task is offered, so the scans do not queue the
            // same chunk again meanwhile.
            pendingChunks.add(posKey);
            offerTask(new ChunkProcessTask(pos, PRIORITY_P1_NEW, chunk, mc.level, false));
            ensureWorkerRunning();
        }
    }

    /**
     * Per-tick driver. It handles dimension changes and drops P2/P3 work when the player crosses a
     * chunk border. It runs the P1 backfill on each move and every 20 ticks, then the throttled P2
     * and P3 scans, and finally makes sure the worker is polling.
     */
    public void tick() {
        if (!enabled || isLoading) {
            return;
        }
        tickCounter++;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // Bei Dimensionswechsel die Runtime-Caches leeren
        String dim = getDimensionKey(mc.level);
        // On a dimension change the chunk-key caches must be dropped because keys are only x/z and
        // would collide across dimensions; exploredChunks and exploredChunksLong are kept because
        // they are already split by dimension.
        if (currentDimension != null && !currentDimension.equals(dim)) {
            LOGGER.trace("[MINIMAP] Dimensionswechsel: {} -> {} - Runtime-Caches leeren", currentDimension, dim);
            taskQueue.clear();
            pendingChunks.clear();
            chunkColorCache.clear();
            chunkPixelCache.clear();
            chunkCacheMetadata.clear();
            blendedColorCache.clear();
            blendedDetailCache.clear();
            // Region keys already include the dimension, but the pixel cache was just emptied, so
            // stored regions must be allowed to load again later.
            loadedStorageRegions.clear();
            bumpColorDataVersion();
            lastPlayerChunkX = Integer.MIN_VALUE;
            lastPlayerChunkZ = Integer.MIN_VALUE;
            // Zeroed because the queue these counters describe was cleared above.
            p1Count.set(0); p2Count.set(0); p3Count.set(0);
            runtimeBackfillScanIndex = 0;
        }
        currentDimension = dim;

        int playerChunkX = mc.player.chunkPosition().x;
        int playerChunkZ = mc.player.chunkPosition().z;
        // True on the first tick after a reset, because the stored coordinates are
        // Integer.MIN_VALUE.
        boolean playerMovedChunk = (playerChunkX != lastPlayerChunkX) || (playerChunkZ != lastPlayerChunkZ);

        if (playerMovedChunk) {
            lastPlayerChunkX = playerChunkX;
            lastPlayerChunkZ = playerChunkZ;
            // P2 and P3 tasks were chosen around the old position; dropping them lets the scans
            // refill around the new one, while P1 tasks stay queued.
            drainLowPriorityTasks();
        }

        int viewRadius = getRuntimeCaptureRadius(mc);

        // Example: while the player stands still the backfill runs on ticks 20, 40, 60 and so on;
        // crossing a chunk border also runs it on that tick, with higher limits.
        if (playerMovedChunk || (tickCounter % RUNTIME_BACKFILL_TICK_INTERVAL) == 0) {
            submitRuntimeBackfillTasks(mc.level, new ChunkPos(playerChunkX, playerChunkZ), viewRadius, playerMovedChunk);
        }

        // Throttling: Niedrige Prioritäten werden weniger oft gescannt
        // P1 = immer wenn Spieler sich bewegt (bereits über onChunkLoaded behandelt)
        // P2 = alle 2 Ticks
        // P3 = alle 10 Ticks
        if (p1Count.get() <= 0 && tickCounter % P2_TICK_INTERVAL == 0) {
            submitP2Tasks(mc.level, new ChunkPos(playerChunkX, playerChunkZ), viewRadius);
        }
        if (p1Count.get() <= 0 && p2Count.get() <= 0 && tickCounter % P3_TICK_INTERVAL == 0) {
            submitP3Tasks(mc.level, new ChunkPos(playerChunkX, playerChunkZ), viewRadius);
        }

        // Called every tick, so a worker that stopped on an empty queue restarts as soon as any
        // scan above has queued work.
        ensureWorkerRunning();
    }

    // Cursor des P1-Runtime-Backfills ueber die Render-Distance
    private int runtimeBackfillScanIndex = 0;

    /**
     * Walks the square of side 2 * radius + 1 around the player in row order, starting from a
     * saved cursor. It marks loaded chunks explored and queues P1 fast-color tasks for those
     * without a pixel color. After a chunk move each call submits at most 12 tasks and checks at
     * most 128 chunks; otherwise the limits are 4 and 48.
     */
    private void submitRuntimeBackfillTasks(Level level, ChunkPos center, int radius, boolean playerMovedChunk) {
        int maxPerTick = playerMovedChunk ? 12 : 4;
        int maxChecksPerTick = playerMovedChunk ? 128 : 48;
        int submitted = 0;
        int checked = 0;

        // Example: radius 4 gives diameter 9 and 81 chunks, so a call after a move can check the
        // whole square at once, while a quiet call checks 48 of them.
        int diameter = radius * 2 + 1;
        int totalChunks = diameter * diameter;
        int startIdx = runtimeBackfillScanIndex % totalChunks;

        String dimension = getDimensionKey(level);
        Set<Long> dimLongs = exploredChunksLong.computeIfAbsent(dimension, k -> ConcurrentHashMap.newKeySet());
        Map<ChunkPos, ChunkData> dimChunks = exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());

        for (int i = 0; i < totalChunks && submitted < maxPerTick && checked < maxChecksPerTick; i++) {
            // Index to offset: with radius 2 (diameter 5), idx 7 gives dx = 7 % 5 - 2 = 0 and dz =
            // 7 / 5 - 2 = -1, the chunk one row north of the player.
            int idx = (startIdx + i) % totalChunks;
            int dx = (idx % diameter) - radius;
            int dz = (idx / diameter) - radius;
            int cx = center.x + dx;
            int cz = center.z + dz;
            checked++;

            long key = ChunkPos.asLong(cx, cz);
            boolean alreadyExplored = dimLongs.contains(key);
            boolean hasColor = chunkPixelCache.containsKey(key);
            // Only chunks that are both marked explored and colored are skipped without a chunk
            // lookup.
            if (alreadyExplored && hasColor) continue;

            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
            // Chunks that are not loaded are neither marked explored nor queued here.
            if (chunk == null) continue;

            ChunkPos pos = new ChunkPos(cx, cz);
            boolean newlyExplored = dimChunks.putIfAbsent(pos, new ChunkData(pos)) == null;
            boolean longSetChanged = dimLongs.add(key);
            if (newlyExplored || longSetChanged) bumpColorDataVersion();
            // The explored mark is added even when no task follows, so a chunk that already has a
            // color or a pending task still counts as explored.
            if (hasColor || pendingChunks.contains(key)) continue;

            // A full queue skips only this chunk and the loop goes on checking, so the explored
            // marks above keep being added.
            if (taskQueue.size() >= MAX_QUEUE_SIZE) { warnQueueFull(); continue; }
            pendingChunks.add(key);
            offerTask(new ChunkProcessTask(pos, PRIORITY_P1_NEW, chunk, level, false));
            submitted++;
        }

        // Cursor immer weiterschieben, damit der Backfill im Kreis ueber die
        // Render-Distance wandert statt dauerhaft die ersten Chunks zu treffen.
        runtimeBackfillScanIndex = (startIdx + Math.max(checked, 1)) % totalChunks;
    }

    // P2-Cursor: sucht Chunks mit Fallback-Farben in der Render-Distance
    private int p2ScanIndex = 0;

    /**
     * Looks for chunks in the square whose stored color came from a fallback and queues them again
     * as P2 fast-color tasks. Each call submits at most 2 tasks and checks at most 32 chunks,
     * resuming from p2ScanIndex.
     */
    private void submitP2Tasks(Level level, ChunkPos center, int radius) {
        int submitted = 0;
        int maxPerTick = 2;
        int maxChecksPerTick = 32;
        int checked = 0;

        int diameter = radius * 2 + 1;
        int totalChunks = diameter * diameter;
        int startIdx = p2ScanIndex % totalChunks;

        for (int i = 0; i < totalChunks && submitted < maxPerTick && checked < maxChecksPerTick; i++) {
            int idx = (startIdx + i) % totalChunks;
            int dx = (idx % diameter) - radius;
            int dz = (idx / diameter) - radius;
            int cx = center.x + dx;
            int cz = center.z + dz;
            long key = ChunkPos.asLong(cx, cz);
            checked++;

            if (pendingChunks.contains(key)) continue;
            // Bereits korrekt gefaerbt → skip
            ChunkCacheMetadata meta = chunkCacheMetadata.get(key);
            // Metadata without the fallback flag means the color was computed from the live chunk
            // with no gray samples.
            if (meta != null && !meta.hasFallbackColors) continue;
            Integer pixelColor = chunkPixelCache.get(key);
            // Queued only when a pixel color exists and is either exactly FALLBACK_GRAY or flagged
            // as fallback; chunks with no color at all are left to P1. Example: a color loaded
            // from storage has metadata with the flag set, so it passes and is recomputed once its
            // chunk is loaded.
            if (pixelColor == null || (pixelColor != FALLBACK_GRAY && (meta == null || !meta.hasFallbackColors))) continue;

            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
            if (chunk == null) continue;

            ChunkPos chunkPos = new ChunkPos(cx, cz);
            pendingChunks.add(key);
            offerTask(new ChunkProcessTask(chunkPos, PRIORITY_P2_FALLBACK, chunk, level, false));
            submitted++;
        }

        // Cursor weiter bewegen (zyklisch, kein Starving)
        p2ScanIndex = (startIdx + checked) % totalChunks;
    }

    // P3-Cursor: sucht veraltete Cache-Eintraege, max. ein Task pro Aufruf
    private int p3ScanIndex = 0;

    /**
     * Checks up to 16 chunks of the square for metadata older than STALE_THRESHOLD_MS, queues the
     * first one found as a P3 task and returns.
     */
    private void submitP3Tasks(Level level, ChunkPos center, int radius) {
        long now = System.currentTimeMillis();
        int maxChecks = 16;
        int checked = 0;

        int diameter = radius * 2 + 1;
        int totalChunks = diameter * diameter;
        int startIdx = p3ScanIndex % totalChunks;

        for (int i = 0; i < totalChunks && checked < maxChecks; i++) {
            int idx = (startIdx + i) % totalChunks;
            int dx = (idx % diameter) - radius;
            int dz = (idx / diameter) - radius;
            int cx = center.x + dx;
            int cz = center.z + dz;
            long key = ChunkPos.asLong(cx, cz);
            checked++;

            if (pendingChunks.contains(key)) continue;
            ChunkCacheMetadata meta = chunkCacheMetadata.get(key);
            if (meta == null) continue;   // nie gesehen → gehoert P1/P2, nicht P3
            // Example: an entry cached at 5,000 ms becomes stale at 15,000 ms; entries loaded with
            // cachedAtMillis 0 are stale at once.
            if (now - meta.cachedAtMillis < STALE_THRESHOLD_MS) continue;

            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
            if (chunk == null) continue;

            ChunkPos chunkPos = new ChunkPos(cx, cz);
            pendingChunks.add(key);
            offerTask(new ChunkProcessTask(chunkPos, PRIORITY_P3_STALE, chunk, level, false));
            // The cursor resumes just past the queued chunk, so the next call does not check it
            // first.
            p3ScanIndex = (startIdx + i + 1) % totalChunks;
            return;
        }

        p3ScanIndex = (startIdx + checked) % totalChunks;
    }

    /**
     * Every enqueue goes through here, so the per-priority counters follow what was offered;
     * PriorityBlockingQueue itself has no bound, and MAX_QUEUE_SIZE is kept only by the callers'
     * size checks.
     */
    private void offerTask(ChunkProcessTask task) {
        taskQueue.offer(task);
        incrementCounter(task.priority);
    }

    private void incrementCounter(int priority) {
        switch (priority) {
            case PRIORITY_P1_NEW -> p1Count.incrementAndGet();
            case PRIORITY_P2_FALLBACK -> p2Count.incrementAndGet();
            case PRIORITY_P3_STALE -> p3Count.incrementAndGet();
        }
    }

    /**
     * Mirror of incrementCounter, called by the worker as soon as it takes a task from the queue.
     */
    private void decrementCounter(int priority) {
        switch (priority) {
            case PRIORITY_P1_NEW -> p1Count.decrementAndGet();
            case PRIORITY_P2_FALLBACK -> p2Count.decrementAndGet();
            case PRIORITY_P3_STALE -> p3Count.decrementAndGet();
        }
    }

    // Verwirft alle P2/P3-Tasks (z. B. nach Chunkwechsel des Spielers).
    private void drainLowPriorityTasks() {
        // Each removed task also frees its pending key, so the chunk can be queued again; P1 tasks
        // stay in the queue.
        taskQueue.removeIf(task -> {
            if (task.priority > PRIORITY_P1_NEW) {
                pendingChunks.remove(ChunkPos.asLong(task.chunkPos.x, task.chunkPos.z));
                return true;
            }
            return false;
        });
        // removeIf took out every P2 and P3 task, so their counts are set to zero instead of being
        // decremented one by one.
        p2Count.set(0);
        p3Count.set(0);
    }

    // Throttle: max. 1× pro 10 Sekunden.
    private void warnQueueFull() {
        // warnQueueFull is called once per rejected chunk, which the scans can reach many times
        // per tick, so the log is limited to one line per ten seconds.
        long now = System.currentTimeMillis();
        if (now - lastQueueFullWarning > 10_000L) {
            LOGGER.warn("[MINIMAP] Task-Queue voll ({}/{}), Task verworfen", taskQueue.size(), MAX_QUEUE_SIZE);
            lastQueueFullWarning = now;
        }
    }

    /**
     * Starts a polling loop on the worker thread if none is marked running and work is waiting.
     * The loop polls with a 500 ms timeout. On a timeout it clears workerRunning and exits only if
     * the queue is still empty; otherwise it marks itself running again and continues.
     */
    private void ensureWorkerRunning() {
        if (workerRunning || taskQueue.isEmpty()) return;
        workerRunning = true;
        workerExecutor.submit(() -> {
            try {
                while (true) {
                    ChunkProcessTask task;
                    // Warte auf Task mit Timeout
                    task = taskQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (task == null) {
                        // Cleared before the emptiness check, so if this loop exits, a task
                        // offered after that point lets the next ensureWorkerRunning call start a
                        // new loop.
                        workerRunning = false;
                        // Nur beenden, wenn die Queue wirklich leer ist
                        if (taskQueue.isEmpty()) break;
                        workerRunning = true;
                        continue;
                    }

                    // Decremented as soon as the task leaves the queue, so the counters track
                    // waiting tasks, not the running one.
                    decrementCounter(task.priority);

                    try {
                        // Nur Client-Level verarbeiten
                        if (task.level.isClientSide()) {
                            processChunkAsync(task);
                        } else {
                            // Stale Task - nur pending freigeben
                            pendingChunks.remove(ChunkPos.asLong(task.chunkPos.x, task.chunkPos.z));
                            continue;
                        }
                    } catch (Exception e) {
                        // A failing chunk is logged and skipped; the loop keeps running and the
                        // finally block still frees the pending key.
                        LOGGER.warn("[MINIMAP] Fehler bei Chunk {}: {}", task.chunkPos, e.getMessage());
                    } finally {
                        // Runs for every task taken, including the continue branch above, so the
                        // key is released in every case.
                        pendingChunks.remove(ChunkPos.asLong(task.chunkPos.x, task.chunkPos.z));
                    }

                    // Pause nach niedrig priorisierten Tasks
                    if (task.priority == PRIORITY_P3_STALE) {
                        Thread.sleep(50);
                    } else if (task.priority == PRIORITY_P2_FALLBACK) {
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop; the outer finally clears
                // workerRunning, so a later tick can start a new loop.
                Thread.currentThread().interrupt();
            } finally {
                workerRunning = false;
            }
        });
    }

    /**
     * Runs on the worker thread. It picks the detail or fast path from the task flag, then drops
     * the chunk's blended color and bumps the version so renderers pick up the new terrain color.
     */
    private void processChunkAsync(ChunkProcessTask task) {
        var chunk = task.chunk;
        if (chunk == null) return;
        Level level = task.level;
        ChunkPos chunkPos = task.chunkPos;

        if (task.detailColors) {
            // 16x16-Detail pro Chunk
            processChunkDetail(chunk, level, chunkPos);
        } else {
            // FAST PATH: 1x1-Pixel-Durchschnittsfarbe
            processChunkFast(chunk, level, chunkPos);
        }

        blendedColorCache.remove(ChunkPos.asLong(chunkPos.x, chunkPos.z));
        bumpColorDataVersion();
    }

    /**
     * Samples a 4 by 4 grid of surface blocks at local offsets 2, 6, 10 and 14 and averages their
     * map colors per channel into one packed RGB value, which replaces the chunk's pixel color and
     * metadata. A sample with no map color becomes the water color if it holds water and
     * FALLBACK_GRAY otherwise, and any gray sample flags the whole chunk as fallback, so P2
     * retries it.
     */
    private void processChunkFast(LevelChunk chunk, Level level, ChunkPos chunkPos) {
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        int minBlockX = chunkPos.getMinBlockX();
        int minBlockZ = chunkPos.getMinBlockZ();

        long sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        boolean hasFallback = false;

        // 16 repraesentative Samples pro Chunk (4x4-Raster statt 16x16-Scan)
        for (int sx = 0; sx < 4; sx++) {
            for (int sz = 0; sz < 4; sz++) {
                int x = 2 + sx * 4; // Sample-Punkte bei x∈{2,6,10,14}
                int z = 2 + sz * 4;
                int color;
                try {
                    // WORLD_SURFACE gives the height of the first free block above the top non-air
                    // block, so one is subtracted to read the top block itself.
                    int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    mutablePos.set(minBlockX + x, surfaceY, minBlockZ + z);
                    BlockState state = chunk.getBlockState(mutablePos);
                    MapColor mapColor = state.getMapColor(level, mutablePos);
                    if (mapColor != null && mapColor != MapColor.NONE) {
                        color = mapColor.col;
                    } else {
                        FluidState fluid = state.getFluidState();
                        if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
                            color = MapColor.WATER.col;
                        } else {
                            color = FALLBACK_GRAY;
                            hasFallback = true;
                        }
                    }
                } catch (Exception e) {
                    color = FALLBACK_GRAY;
                    hasFallback = true;
                }
                sumR += (color >> 16) & 0xFF;
                sumG += (color >> 8) & 0xFF;
                sumB += color & 0xFF;
                count++;
            }
        }

        // Example: 15 samples with red 127 and one gray sample with red 128 give sumR = 15 * 127 +
        // 128 = 2033 and avgR = 2033 / 16 = 127.
        int avgR = count > 0 ? (int) (sumR / count) : 128;
        int avgG = count > 0 ? (int) (sumG / count) : 128;
        int avgB = count > 0 ? (int) (sumB / count) : 128;
        int pixelColor = (avgR << 16) | (avgG << 8) | avgB;

        long key = ChunkPos.asLong(chunkPos.x, chunkPos.z);
        // Only the pixel cache is written here; a 16x16 array already in chunkColorCache stays as
        // it is.
        chunkPixelCache.put(key, pixelColor);
        blendedColorCache.remove(key);
        chunkCacheMetadata.put(key, new ChunkCacheMetadata(
            System.currentTimeMillis(), hasFallback));
    }

    // 16x16-Detail pro Chunk mit Hoehenschattierung
    private void processChunkDetail(LevelChunk chunk, Level level, ChunkPos chunkPos) {
        // Reads all 256 surface blocks, 16 times the samples of the fast path. The outer loop runs
        // over x and the inner over z, so by the time a block is reached, its western neighbor
        // (and for x = 0 its northern neighbor) already has a height stored in heights.
        int[] colors = new int[16 * 16];  // Farbe je Block
        int[] heights = new int[16 * 16]; // Oberflaechenhoehe je Block (WORLD_SURFACE - 1)
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        int minBlockX = chunkPos.getMinBlockX();
        int minBlockZ = chunkPos.getMinBlockZ();
        boolean hasFallback = false;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int idx = x + z * 16;
                // 64 is the height used when the surface cannot be read, so shading of the next
                // blocks compares against that value.
                int topY = 64;
                int baseColor = FALLBACK_GRAY;

                try {
                    int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    topY = surfaceY - 1;
                    mutablePos.set(minBlockX + x, topY, minBlockZ + z);

                    BlockState topState = chunk.getBlockState(mutablePos);
                    MapColor mapColor = topState.getMapColor(level, mutablePos);

                    if (mapColor != null && mapColor != MapColor.NONE) {
                        baseColor = mapColor.col;
                    } else {
                        FluidState fluid = topState.getFluidState();
                        if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
                            baseColor = MapColor.WATER.col;
                        } else if (topState.isAir()) {
                            // bis zu 3 Bloecke runterschauen fuer bessere Farbe
                            baseColor = FALLBACK_GRAY;
                            hasFallback = true;
                            // Looks one to three blocks down for the first non-air block; if that
                            // block has a map color it replaces the gray and topY is lowered to
                            // match, otherwise the column stays gray and flagged.
                            for (int dy = 1; dy <= 3; dy++) {
                                mutablePos.set(minBlockX + x, topY - dy, minBlockZ + z);
                                BlockState below = chunk.getBlockState(mutablePos);
                                if (!below.isAir()) {
                                    MapColor belowColor = below.getMapColor(level, mutablePos);
                                    if (belowColor != null && belowColor != MapColor.NONE) {
                                        baseColor = belowColor.col;
                                        topY -= dy; // Hoehe entsprechend korrigieren
                                        hasFallback = false;
                                    }
                                    // Stops at the first non-air block even when it has no map
                                    // color, which leaves the column gray.
                                    break;
                                }
                            }
                        } else {
                            baseColor = FALLBACK_GRAY;
                            hasFallback = true;
                        }
                    }
                } catch (Exception e) {
                    topY = 64;
                    baseColor = FALLBACK_GRAY;
                    hasFallback = true;
                }

                // Hoehe speichern (nach evtl. Luft-Korrektur)
                heights[idx] = topY;

                int shade = 230; // Basis: etwas abgedunkelt

                // Example: topY 70 with the western neighbor at 72 gives diff 2 and shade 200, so
                // a base of 0x808080 becomes 128 * 200 / 255 = 100 per channel, 0x646464.
                if (x > 0) {
                    int westHeight = heights[(x - 1) + z * 16];
                    int diff = westHeight - topY;

                    if (diff > 0) {
                        shade = 200; // Dunkler: westlicher Nachbar liegt hoeher
                    } else if (diff < 0) {
                        shade = 240; // Heller: westlicher Nachbar liegt tiefer
                    }
                    // diff == 0: bleibt bei 230
                } else if (z > 0) {
                    // Am westlichen Chunk-Rand: nördlichen Nachbarn pruefen
                    int northHeight = heights[x + (z - 1) * 16];
                    int diff = northHeight - topY;

                    if (diff > 0) {
                        // Noerdlicher Nachbar liegt hoeher → dunkler
                        shade = 200;
                    } else if (diff < 0) {
                        // Noerdlicher Nachbar liegt tiefer → heller
                        shade = 240;
                    }
                }
                // Wenn x=0 UND z=0 (Chunk-Ecke): bleibt bei 230

                // Hoehenschattierung auf Farbe anwenden
                colors[idx] = applyShade(baseColor, shade);
            }
        }

        long key = ChunkPos.asLong(chunkPos.x, chunkPos.z);
        chunkColorCache.put(key, colors);
        // The pixel color is the average of the shaded detail, so the 1x1 and 16x16 views of this
        // chunk come from the same data.
        chunkPixelCache.put(key, computeAverageColor(colors));
        blendedColorCache.remove(key);
        chunkCacheMetadata.put(key, new ChunkCacheMetadata(
            System.currentTimeMillis(), hasFallback));
    }

    // Skaliert die Farbe mit brightness/255 (240 = hell, 230 = eben, 200 = dunkel)
    private int applyShade(int baseColor, int brightness) {
        // Pure black stays 0, so computeAverageColor, which ignores zero entries, keeps leaving it
        // out. Example: 0x808080 at brightness 230 gives 128 * 230 / 255 = 115 per channel,
        // 0x737373.
        if (baseColor == 0) return 0;

        int r = (baseColor >> 16) & 0xFF;
        int g = (baseColor >> 8) & 0xFF;
        int b = baseColor & 0xFF;

        r = r * brightness / 255;
        g = g * brightness / 255;
        b = b * brightness / 255;

        return (r << 16) | (g << 8) | b;
    }

    // Durchschnittsfarbe aller nicht-schwarzen Eintraege
    private int computeAverageColor(int[] colors) {
        // Zero entries count as empty and are left out of both the sums and the count; if all
        // entries are zero the result is 0x808080 from the 128 defaults.
        long sumR = 0, sumG = 0, sumB = 0;
        int count = 0;

        for (int color : colors) {
            if (color != 0) {
                sumR += (color >> 16) & 0xFF;
                sumG += (color >> 8) & 0xFF;
                sumB += color & 0xFF;
                count++;
            }
        }

        int avgR = count > 0 ? (int) (sumR / count) : 128;
        int avgG = count > 0 ? (int) (sumG / count) : 128;
        int avgB = count > 0 ? (int) (sumB / count) : 128;

        return (avgR << 16) | (avgG << 8) | avgB;
    }

    // Mischt overlay mit Anteil alpha in base
    public static int blendColors(int base, int overlay, float alpha) {
        // Linear mix per channel, truncated to int. Example: alpha 0.3, base 0x808080 and overlay
        // 0xFF0000 give red 255 * 0.3 + 128 * 0.7 = 166 and green and blue 89, so 0xA65959. Any
        // alpha byte in the inputs is dropped.
        int bR = (base >> 16) & 0xFF, bG = (base >> 8) & 0xFF, bB = base & 0xFF;
        int oR = (overlay >> 16) & 0xFF, oG = (overlay >> 8) & 0xFF, oB = overlay & 0xFF;
        int r = (int) (oR * alpha + bR * (1f - alpha));
        int g = (int) (oG * alpha + bG * (1f - alpha));
        int b = (int) (oB * alpha + bB * (1f - alpha));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Renderers compare this number with the one they last drew; it rises on changes to colors,
     * explored marks, detail mode and blended colors.
     */
    public long getColorDataVersion() {
        return colorDataVersion.get();
    }

    private void bumpColorDataVersion() {
        colorDataVersion.incrementAndGet();
    }

    public int getBlendedChunkColor(Level level, ChunkPos chunkPos) {
        return getBlendedChunkColor(level, chunkPos.x, chunkPos.z);
    }

    // Terrainfarbe des Chunks, bei Besitz mit der Spielerfarbe eingefaerbt
    public int getBlendedChunkColor(Level level, int chunkX, int chunkZ) {
        // The result is cached per chunk key until a color write, an import or
        // invalidateBlendedColors removes it. A chunk without a pixel color yet is blended from
        // FALLBACK_GRAY, and that result is cached too until the chunk's color arrives.
        long key = ChunkPos.asLong(chunkX, chunkZ);
        Integer blended = blendedColorCache.get(key);
        if (blended != null) return blended;

        int terrain = chunkPixelCache.getOrDefault(key, FALLBACK_GRAY);
        // Owner and owner color come from ChunkOwnership and DiplomacyManager; the ownedChunks map
        // of this class is not consulted here.
        UUID owner = ChunkOwnership.getChunkOwner(key);
        if (owner != null) {
            int playerColor = DiplomacyManager.getPlayerColor(owner);
            terrain = blendColors(terrain, playerColor, 0.3f); // 30% Player-Color
        }

        blendedColorCache.put(key, terrain);
        return terrain;
    }

    public enum MapDetail { CHUNK, BLOCK }

    // Kartendetail: CHUNK (1x1 Pixel je Chunk) oder BLOCK (16x16 je Chunk)
    private volatile MapDetail mapDetail = MapDetail.CHUNK;
    // Territory-gefaerbte Detailarrays je Chunk-Key
    private final Map<Long, int[]> blendedDetailCache = new ConcurrentHashMap<>();

    public MapDetail getMapDetail() {
        return mapDetail;
    }

    public void setMapDetail(MapDetail detail) {
        // A null or unchanged value is ignored, so the version rises only on a real switch.
        if (detail == null || detail == this.mapDetail) return;
        this.mapDetail = detail;
        // Blended detail arrays are dropped and the version is bumped, so renderers redraw in the
        // new mode.
        blendedDetailCache.clear();
        bumpColorDataVersion();
    }

    // Wechselt zwischen Block und Chunk und liefert den neuen Zustand.
    public MapDetail toggleMapDetail() {
        setMapDetail(mapDetail == MapDetail.CHUNK ? MapDetail.BLOCK : MapDetail.CHUNK);
        return mapDetail;
    }

    public boolean isBlockDetail() {
        return mapDetail == MapDetail.BLOCK;
    }

    /**
     * Liefert das Territory-eingefaerbte 16x16-Detailarray fuer einen Chunk analog
     * {@link #getBlendedChunkColor(Level, int, int)}, oder null, solange die
     * Detailfarben noch nicht berechnet sind.
     */
    public int[] getBlendedChunkDetailColors(Level level, int chunkX, int chunkZ) {
        // A null base is not cached, so later calls try again after the queued detail task has
        // finished.
        long key = ChunkPos.asLong(chunkX, chunkZ);
        int[] cached = blendedDetailCache.get(key);
        if (cached != null) return cached;

        int[] base = getOrComputeChunkColors(level, new ChunkPos(chunkX, chunkZ));
        if (base == null) return null;

        UUID owner = ChunkOwnership.getChunkOwner(key);
        int[] blended;
        // For an unowned chunk the cache holds the very array from chunkColorCache, so writing
        // into the returned array would change the cached terrain colors too.
        if (owner == null) {
            blended = base; // unveraendertes Terrain (selbes Array)
        } else {
            int playerColor = DiplomacyManager.getPlayerColor(owner);
            blended = new int[base.length];
            for (int i = 0; i < base.length; i++) {
                blended[i] = blendColors(base[i], playerColor, 0.3f);
            }
        }
        blendedDetailCache.put(key, blended);
        return blended;
    }

    /**
     * Used when ownership changes, so every blended pixel and detail array is rebuilt on its next
     * request.
     */
    public void invalidateBlendedColors() {
        blendedColorCache.clear();
        blendedDetailCache.clear();
        bumpColorDataVersion();
    }

    /**
     * Returns the cached 16x16 array, else one built from server surface data, else null after
     * queuing a P1 detail task for the loaded chunk. Server data goes into the detail and pixel
     * caches but gets no metadata entry, so P3 skips it and P2 skips it unless its pixel color is
     * exactly FALLBACK_GRAY.
     */
    public int[] getOrComputeChunkColors(Level level, ChunkPos chunkPos) {
        long key = ChunkPos.asLong(chunkPos.x, chunkPos.z);
        int[] cached = chunkColorCache.get(key);
        if (cached != null) return cached;

        // Vom Server synchronisierte SurfaceMap bevorzugen
        int[] fromServer = colorsFromSurfaceMap(key);
        if (fromServer != null) {
            chunkColorCache.put(key, fromServer);
            chunkPixelCache.put(key, computeAverageColor(fromServer));
            bumpColorDataVersion();
            return fromServer;
        }

        // Sonst Detail-Task einreihen, falls nicht schon in Arbeit
        if (level == null || pendingChunks.contains(key)) return null;
        if (taskQueue.size() >= MAX_QUEUE_SIZE) { warnQueueFull(); return null; }

        LevelChunk chunk = level.getChunkSource().getChunk(chunkPos.x, chunkPos.z, false);
        if (chunk != null) {
            pendingChunks.add(key);
            // Detail requests use P1, so they are served ahead of background recoloring.
            offerTask(new ChunkProcessTask(chunkPos, PRIORITY_P1_NEW, chunk, level, true));
            ensureWorkerRunning();
        }
        return null;
    }

    // Baut aus SurfaceMap-Materialien und -Hoehen ein 16x16-Farbarray, oder null ohne Daten.
    private int[] colorsFromSurfaceMap(long chunkKey) {
        // Both arrays must hold exactly 256 entries; any other length counts as no data. Each
        // material maps to a color through SurfaceMaterial.byId(...).fallbackColor().
        byte[] mat = SurfaceMapClientCache.materials(chunkKey);
        int[] h = SurfaceMapClientCache.heights(chunkKey);
        if (mat == null || h == null || mat.length != 256 || h.length != 256) return null;

        int[] colors = new int[256];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Example: x = 3, z = 5 reads source index 3 * 16 + 5 = 53 and writes destination
                // 3 + 5 * 16 = 83.
                int idx = (x << 4) | z;
                int dst = x + z * 16; // Quelle x-major, Ziel z*16+x
                int base = SurfaceMaterial.byId(mat[idx]).fallbackColor();
                // Nord-Schattierung: hoeher als noerdlicher Nachbar = heller
                int shade = 230;
                // Only the northern neighbor is compared; the first row z = 0 keeps the level
                // shade 230. Unlike processChunkDetail, a block higher than its neighbor gets
                // lighter here.
                if (z > 0) {
                    int diff = h[idx] - h[(x << 4) | (z - 1)];
                    if (diff > 0) shade = 255;
                    else if (diff < 0) shade = 200;
                }
                // Dividing by 230 leaves the color unchanged at the level shade 230. A channel of
                // 200 becomes 173 at shade 200 and 221 at shade 255; results above 255 are clamped
                // below.
                int r = ((base >> 16) & 0xFF) * shade / 230;
                int g = ((base >> 8) & 0xFF) * shade / 230;
                int b = (base & 0xFF) * shade / 230;
                colors[dst] = (Math.min(r, 255) << 16) | (Math.min(g, 255) << 8) | Math.min(b, 255);
            }
        }
        return colors;
    }

    /**
     * Uses the long set of the level's dimension; a dimension with no set counts as unexplored.
     */
    public boolean isChunkExplored(Level level, int chunkX, int chunkZ) {
        String dimension = getDimensionKey(level);
        Set<Long> dimSet = exploredChunksLong.get(dimension);
        return dimSet != null && dimSet.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * Dimension resource location as a string; it keys exploredChunks, exploredChunksLong and the
     * storage region keys.
     */
    private String getDimensionKey(Level level) {
        return level.dimension().location().toString();
    }

    // Leert alle Map-Daten, Tasks und Speicher-Zustaende.
    public void clearCache() {
        taskQueue.clear();
        pendingChunks.clear();
        chunkColorCache.clear();
        chunkPixelCache.clear();
        chunkCacheMetadata.clear();
        blendedColorCache.clear();
        blendedDetailCache.clear();
        SurfaceMapClientCache.clear();
        bumpColorDataVersion();
        exploredChunksLong.clear();
        ownedChunks.clear();
        villageCenters.clear();
        exploredChunks.clear();
        lastPlayerChunkX = Integer.MIN_VALUE;
        lastPlayerChunkZ = Integer.MIN_VALUE;
        currentDimension = null;
        // Without a storage location, ensureStoredRegionsLoadedForArea does nothing until loadData
        // runs again.
        storageWorldDir = null;
        storagePlayerUUID = null;
        loadedStorageRegions.clear();
        pendingStorageRegions.clear();
        p1Count.set(0);
        p2Count.set(0);
        p3Count.set(0);
        runtimeBackfillScanIndex = 0;
        LOGGER.trace("[MINIMAP] clearCache() - Alle Map-Daten geleert");
    }

    /**
     * Skipped while loading, since the maps are about to be replaced, and when no dimension holds
     * an explored chunk; otherwise the explored map, pixel colors and detail arrays go to
     * MinimapDataStorage.save.
     */
    public void saveData(Path worldDir, String playerUUID) {
        // Waehrend des Ladens nicht speichern
        if (isLoading) {
            LOGGER.trace("[MAP] Speichern uebersprungen - Laden laeuft gerade");
            return;
        }
        int totalChunks = exploredChunks.values().stream().mapToInt(Map::size).sum();

        if (totalChunks == 0) {
            LOGGER.trace("[MAP] Keine Chunks zum Speichern");
            return;
        }

        MinimapDataStorage.save(worldDir, playerUUID, exploredChunks, chunkPixelCache, chunkColorCache);

    }

    // Laedt die Regionen um den Spieler und uebernimmt sie auf dem Client-Thread.
    public void loadData(Path worldDir, String playerUUID) {
        // isLoading stays true from here until the client-thread task below finishes, so ticks and
        // chunk events in between are ignored.
        isLoading = true;
        storageWorldDir = worldDir;
        storagePlayerUUID = playerUUID;
        loadedStorageRegions.clear();
        pendingStorageRegions.clear();
        MinimapDataStorage.LoadResult loaded;
        try {
            // Runs on the calling thread; only the regions around the player are read now, and the
            // rest load lazily through ensureStoredRegionsLoadedForArea.
            loaded = loadInitialVisibleRegions(worldDir, playerUUID);
        } catch (RuntimeException e) {
            // Cleared before rethrowing, because the client-thread task that would otherwise clear
            // it is never scheduled.
            isLoading = false;
            throw e;
        }

        Minecraft mc = Minecraft.getInstance();
        // The swap of all runtime data runs on the client thread, where tick also runs, so it does
        // not interleave with a tick.
        mc.execute(() -> {
            try {
                applyLoadedDataOnClientThread(loaded);
            } catch (Exception e) {
                LOGGER.error("[MAP] Fehler beim Anwenden der geladenen Minimap-Daten", e);
            } finally {
                isLoading = false;
            }
        });
    }

    /**
     * Without a level or player an empty result is returned and no region is marked. Otherwise the
     * regions covering the square of getInitialLoadScanRadius are marked loaded before the read,
     * so lazy loading skips them.
     */
    private MinimapDataStorage.LoadResult loadInitialVisibleRegions(Path worldDir, String playerUUID) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return new MinimapDataStorage.LoadResult();
        }

        String dimension = getDimensionKey(mc.level);
        int playerChunkX = mc.player.chunkPosition().x;
        int playerChunkZ = mc.player.chunkPosition().z;
        int radius = getInitialLoadScanRadius(mc);
        // Example: player chunk (40, -3) with radius 8 covers chunks 32..48 and -11..5, which
        // after shifting by 5 spans region x 1 and region z -1 and 0.
        markStorageRegionsQueued(dimension,
            playerChunkX - radius, playerChunkX + radius,
            playerChunkZ - radius, playerChunkZ + radius,
            true);
        return MinimapDataStorage.loadRegions(worldDir, playerUUID, dimension,
            playerChunkX - radius, playerChunkX + radius,
            playerChunkZ - radius, playerChunkZ + radius);
    }

    /**
     * Replaces all runtime chunk data with the loaded result. It then marks every chunk in the
     * square around the player explored and queues P1 tasks for those with no pixel color. Loaded
     * pixel colors are recorded with time 0 and the fallback flag, so P2 and P3 treat them as due
     * once their chunks are loaded.
     */
    private void applyLoadedDataOnClientThread(MinimapDataStorage.LoadResult loaded) {
            // Alle Runtime-Daten zuruecksetzen
            exploredChunks.clear();
            exploredChunksLong.clear();
            chunkColorCache.clear();
            chunkPixelCache.clear();
            chunkCacheMetadata.clear();
            blendedColorCache.clear();
            blendedDetailCache.clear();
            bumpColorDataVersion();
            taskQueue.clear();
            pendingChunks.clear();
            p1Count.set(0);
            p2Count.set(0);
            p3Count.set(0);
            runtimeBackfillScanIndex = 0;

            // Geladene erkundete Chunks uebernehmen
            if (!loaded.exploredChunks.isEmpty()) {
                // The loaded per-dimension maps are placed in exploredChunks as they are and then
                // indexed into the long sets.
                exploredChunks.putAll(loaded.exploredChunks);
                for (var dimEntry : loaded.exploredChunks.entrySet()) {
                    Set<Long> longSet = exploredChunksLong.computeIfAbsent(dimEntry.getKey(), k -> ConcurrentHashMap.newKeySet());
                    for (ChunkPos pos : dimEntry.getValue().keySet()) {
                        longSet.add(ChunkPos.asLong(pos.x, pos.z));
                    }
                }
            }

            // Long-Sets aus allen erkundeten Chunks aufbauen
            for (var e : exploredChunks.entrySet()) {
                Set<Long> longSet = exploredChunksLong.computeIfAbsent(e.getKey(), k -> ConcurrentHashMap.newKeySet());
                for (ChunkPos pos : e.getValue().keySet()) {
                    longSet.add(ChunkPos.asLong(pos.x, pos.z));
                }
            }
            LOGGER.trace("[MAP] explored-set status: dims={}, totalLongs={}",
                exploredChunksLong.size(),
                exploredChunksLong.values().stream().mapToInt(Set::size).sum());

            // Geladene Pixelfarben gelten als Fallback, damit sie neu berechnet werden
            if (!loaded.chunkPixelCache.isEmpty()) {
                chunkPixelCache.putAll(loaded.chunkPixelCache);
                bumpColorDataVersion();
                blendedColorCache.clear();
                for (Long posKey : loaded.chunkPixelCache.keySet()) {
                    chunkCacheMetadata.put(posKey, new ChunkCacheMetadata(0L, true));
                }
            }

            int totalChunks = exploredChunks.values().stream().mapToInt(Map::size).sum();
            LOGGER.trace("[MAP] Minimap geladen: {} erkundete Chunks, {} Pixel-Farben",
                totalChunks, chunkPixelCache.size());

            // Login-Backfill: nahe Chunks um den Spieler als erkundet markieren
            // und fehlende Farben einreihen.
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.player != null) {
                String dimension = getDimensionKey(mc.level);
                currentDimension = dimension;
                int playerChunkX = mc.player.chunkPosition().x;
                int playerChunkZ = mc.player.chunkPosition().z;
                int viewDistance = getInitialLoadScanRadius(mc);
                for (int x = -viewDistance; x <= viewDistance; x++) {
                    for (int z = -viewDistance; z <= viewDistance; z++) {
                        int cx = playerChunkX + x;
                        int cz = playerChunkZ + z;
                        long posKey = ChunkPos.asLong(cx, cz);
                        ChunkPos pos = new ChunkPos(cx, cz);

                        // Each chunk in the square is marked explored, whether or not it is loaded
                        // on the client.
                        Map<ChunkPos, ChunkData> dimChunks = exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());
                        dimChunks.putIfAbsent(pos, new ChunkData(pos));
                        exploredChunksLong.computeIfAbsent(dimension, k -> ConcurrentHashMap.newKeySet()).add(posKey);

                        // Chunks skipped here because the queue is full or the chunk is not loaded
                        // are picked up later by the runtime backfill.
                        if (!chunkPixelCache.containsKey(posKey) && !pendingChunks.contains(posKey)
                            && taskQueue.size() < MAX_QUEUE_SIZE) {
                            LevelChunk chunk = mc.level.getChunkSource().getChunk(cx, cz, false);
                            if (chunk != null) {
                                pendingChunks.add(posKey);
                                offerTask(new ChunkProcessTask(pos, PRIORITY_P1_NEW, chunk, mc.level, false));
                            }
                        }
                    }
                }
                // The logged count is the size of the square, not the number of tasks actually
                // queued.
                LOGGER.trace("[MAP] {} nahe Chunks um Spieler fuer Farbberechnung gequeued (Login-Backfill, Radius {})", (viewDistance * 2 + 1) * (viewDistance * 2 + 1), viewDistance);
                ensureWorkerRunning();
            }
    }

    // Laedt fehlende Speicher-Regionen fuer den Bereich asynchron nach.
    public void ensureStoredRegionsLoadedForArea(Level level, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        // The storage fields are read once into locals, so the whole call uses one world directory
        // and player ID. For each 32x32-chunk region that touches the area and is neither loaded
        // nor pending, one background read starts, and its result is applied on the client thread.
        Path worldDir = storageWorldDir;
        String playerUUID = storagePlayerUUID;
        if (level == null || worldDir == null || playerUUID == null) return;
        if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) return;

        String dimension = getDimensionKey(level);
        // The arithmetic shift rounds toward negative infinity, so chunk -1 lands in region -1 and
        // chunk 33 in region 1.
        int minRX = minChunkX >> 5;
        int maxRX = maxChunkX >> 5;
        int minRZ = minChunkZ >> 5;
        int maxRZ = maxChunkZ >> 5;

        for (int rx = minRX; rx <= maxRX; rx++) {
            for (int rz = minRZ; rz <= maxRZ; rz++) {
                String regionKey = storageRegionCacheKey(dimension, rx, rz);
                if (loadedStorageRegions.contains(regionKey)) continue;
                // add returns false when the region is already pending, which keeps one read in
                // flight per region.
                if (!pendingStorageRegions.add(regionKey)) continue;

                final int regionX = rx;
                final int regionZ = rz;
                // runAsync without an executor runs the read on the common fork-join pool, not on
                // the minimap worker thread.
                CompletableFuture.runAsync(() -> {
                    MinimapDataStorage.LoadResult loaded =
                        MinimapDataStorage.loadRegions(worldDir, playerUUID, dimension,
                            regionX << 5, (regionX << 5) + 31,
                            regionZ << 5, (regionZ << 5) + 31);

                    Minecraft mc = Minecraft.getInstance();
                    mc.execute(() -> {
                        try {
                            applyAdditionalLoadedData(loaded);
                            // Marked loaded only after a successful apply; pending is cleared
                            // either way, so a failed apply lets a later call retry.
                            loadedStorageRegions.add(regionKey);
                        } finally {
                            pendingStorageRegions.remove(regionKey);
                        }
                    });
                }).exceptionally(t -> {
                    // A failed read leaves the region unmarked, so the next call for this area
                    // tries it again.
                    pendingStorageRegions.remove(regionKey);
                    LOGGER.warn("[MINIMAP] Lazy region load failed for {}: {}", regionKey, t.toString());
                    return null;
                });
            }
        }
    }

    /**
     * Merges lazily loaded data into the runtime state: existing ChunkData and metadata are kept,
     * while stored pixel colors overwrite current ones. New metadata uses time 0 and the fallback
     * flag, so these colors are recomputed like those from loadData.
     */
    private void applyAdditionalLoadedData(MinimapDataStorage.LoadResult loaded) {
        if (loaded == null || (loaded.exploredChunks.isEmpty() && loaded.chunkPixelCache.isEmpty())) return;

        for (var dimEntry : loaded.exploredChunks.entrySet()) {
            Map<ChunkPos, ChunkData> dimChunks = exploredChunks.computeIfAbsent(dimEntry.getKey(), k -> new ConcurrentHashMap<>());
            Set<Long> dimLongs = exploredChunksLong.computeIfAbsent(dimEntry.getKey(), k -> ConcurrentHashMap.newKeySet());
            for (var entry : dimEntry.getValue().entrySet()) {
                ChunkPos pos = entry.getKey();
                dimChunks.putIfAbsent(pos, entry.getValue());
                dimLongs.add(ChunkPos.asLong(pos.x, pos.z));
            }
        }

        if (!loaded.chunkPixelCache.isEmpty()) {
            chunkPixelCache.putAll(loaded.chunkPixelCache);
            for (Long posKey : loaded.chunkPixelCache.keySet()) {
                chunkCacheMetadata.putIfAbsent(posKey, new ChunkCacheMetadata(0L, true));
            }
        }
        // Cleared as a whole, since any of the merged chunks may already have had a blended color.
        blendedColorCache.clear();
        bumpColorDataVersion();
    }

    /**
     * The loaded flag picks the target set: true marks the regions loaded, false marks them
     * pending.
     */
    private void markStorageRegionsQueued(String dimension, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ, boolean loaded) {
        int minRX = minChunkX >> 5;
        int maxRX = maxChunkX >> 5;
        int minRZ = minChunkZ >> 5;
        int maxRZ = maxChunkZ >> 5;
        for (int rx = minRX; rx <= maxRX; rx++) {
            for (int rz = minRZ; rz <= maxRZ; rz++) {
                String key = storageRegionCacheKey(dimension, rx, rz);
                if (loaded) loadedStorageRegions.add(key);
                else pendingStorageRegions.add(key);
            }
        }
    }

    /**
     * Joins dimension and region coordinates with '|' and ',', so the same region coordinates in
     * two dimensions give two keys.
     */
    private static String storageRegionCacheKey(String dimension, int rx, int rz) {
        return dimension + "|" + rx + "," + rz;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling drops waiting tasks and pending keys; a task the worker has already taken still
     * finishes. Enabling again needs no extra step, since the next tick restarts the scans.
     */
    public void setEnabled(boolean enabled) {
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        if (changed && !enabled) {
            // Beim Deaktivieren alle ausstehenden Tasks verwerfen
            taskQueue.clear();
            pendingChunks.clear();
            p1Count.set(0); p2Count.set(0); p3Count.set(0);
        }
    }

    /**
     * Takes the render distance capped at 8, then caps that at the HUD view distance from IVConfig
     * raised to at least 4, and returns at least 1. Example: render distance 12 and config 6 give
     * min(12, 8) = 8, then min(8, 6) = 6; a config of 2 counts as 4.
     */
    private int getInitialLoadScanRadius(Minecraft mc) {
        int radius = Math.min(mc.options.renderDistance().get(), INITIAL_LOAD_SCAN_RADIUS_CAP);
        try {
            radius = Math.min(radius, Math.max(4, IVConfig.MINIMAP_HUD_VIEW_DISTANCE.get()));
        } catch (IllegalStateException ignored) {
            // Config noch nicht geladen
        }
        return Math.max(1, radius);
    }

    /**
     * Live capture uses the same radius as the initial load, so both cover the same square around
     * the player.
     */
    private int getRuntimeCaptureRadius(Minecraft mc) {
        return getInitialLoadScanRadius(mc);
    }

    /**
     * A square test: both axis distances must be within the radius, so a corner chunk at offset
     * (r, r) counts as inside.
     */
    private boolean isWithinRuntimeCaptureRadius(Minecraft mc, ChunkPos pos) {
        if (mc.player == null || mc.level == null) return false;
        ChunkPos playerChunk = mc.player.chunkPosition();
        int radius = getRuntimeCaptureRadius(mc);
        return Math.abs(pos.x - playerChunk.x) <= radius && Math.abs(pos.z - playerChunk.z) <= radius;
    }

    // Border Map: Kopie der Chunks je Besitzer
    public Map<UUID, Set<ChunkPos>> getOwnedChunks() {
        // Copies only the outer map; the sets inside are the same objects this class holds.
        return new HashMap<>(ownedChunks);
    }

    // Border Map: ersetzt die Chunks je Besitzer und invalidiert abhaengige Caches
    public void setOwnedChunks(Map<UUID, Set<ChunkPos>> newOwnedChunks) {
        // Replaces rather than merges, so owners missing from the new map lose their entries.
        ownedChunks.clear();
        ownedChunks.putAll(newOwnedChunks);
        // Blended colors mix in owner colors, so they are dropped here and the version is bumped.
        invalidateBlendedColors();
        ChunkClusterRenderer.invalidateCache();

    }

    /**
     * Returns the live concurrent set itself, so callers see later replacements made by
     * setVillageCenters.
     */
    public Set<BlockPos> getVillageCenters() {
        return villageCenters;
    }

    /**
     * Clears and refills the same set object; colorDataVersion is not changed.
     */
    public void setVillageCenters(Set<BlockPos> newVillageCenters) {
        villageCenters.clear();
        villageCenters.addAll(newVillageCenters);
    }

    // ------------------------------------------------------------------------
    // SPY-MAP Data Integration
    // ------------------------------------------------------------------------

    // Uebernimmt Spy-Map-Farben fuer noch unbekannte Chunks.
    public void mergeSpyMapData(long[] chunkKeys, int[] chunkColors) {
        // The arrays are parallel: chunkKeys[i] is a ChunkPos.asLong key and chunkColors[i] its
        // packed RGB. Null or mismatched input is logged and ignored as a whole.
        if (chunkKeys == null || chunkColors == null || chunkKeys.length != chunkColors.length) {
            LOGGER.warn("[MINIMAP] mergeSpyMapData: Invalid data (null or length mismatch)");
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            LOGGER.warn("[MINIMAP] mergeSpyMapData: No level loaded");
            return;
        }

        String dimension = getDimensionKey(mc.level);
        Map<ChunkPos, ChunkData> dimChunks = exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());
        Set<Long> dimExploredLong = exploredChunksLong.computeIfAbsent(dimension, k -> ConcurrentHashMap.newKeySet());

        int merged = 0;
        int skipped = 0;

        for (int i = 0; i < chunkKeys.length; i++) {
            long key = chunkKeys[i];
            int color = chunkColors[i];

            // Bereits bekannte Chunks nicht ueberschreiben
            if (chunkPixelCache.containsKey(key)) {
                skipped++;
                continue;
            }

            // Als Fallback markieren, damit die Farbe spaeter neu berechnet werden kann
            chunkPixelCache.put(key, color);
            // The current time plus the fallback flag lets P2 recompute these colors once their
            // chunk is loaded, while P3 waits until ten seconds have passed.
            chunkCacheMetadata.put(key, new ChunkCacheMetadata(System.currentTimeMillis(), true));

            // ChunkPos(long) unpacks the key into x and z; the chunk is marked explored only in
            // the current dimension.
            ChunkPos cp = new ChunkPos(key);
            dimChunks.putIfAbsent(cp, new ChunkData(cp));
            dimExploredLong.add(key);
            merged++;
        }

        // Nothing is invalidated when every key was already known.
        if (merged > 0) {
            blendedColorCache.clear();
            bumpColorDataVersion();
        }

        LOGGER.trace("[MINIMAP] Spy-Map-Daten gemerged: {} neu, {} uebersprungen (bereits erkundet)", merged, skipped);
    }

    /**
     * Explored record per chunk, kept in exploredChunks and written out by saveData; the
     * constructor stamps exploredTime with the current wall-clock millis.
     */
    public static class ChunkData {
        public final ChunkPos pos;
        // Zeitpunkt der Erkundung
        public long exploredTime;

        public ChunkData(ChunkPos pos) {
            this.pos = pos;
            this.exploredTime = System.currentTimeMillis();
        }
    }
}
