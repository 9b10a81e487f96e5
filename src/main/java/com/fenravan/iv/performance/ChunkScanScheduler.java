/*
 * Staggers tree, crop and surface-map scans of loaded chunks across server ticks so no single tick
 * does too many. Each schedule method takes a key in that lane's bounded set, and only a newly
 * added key puts a task on the matching queue. The key is removed when the task is polled, so the
 * chunk can be queued again from then on. tick() first re-enqueues loaded chunks near players
 * every 20 ticks and re-sorts the regular queues every 100 ticks. It then spends a small budget,
 * worker lanes first and then the alternating tree and crop lanes, and runs up to two surface
 * scans outside that budget. drainPending() runs the same worker and regular processing against a
 * wall-clock deadline, and clear() empties every queue and key set.
 */
package com.fenravan.iv.performance;

import com.fenravan.iv.world.CropRegistry;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler that staggers chunk scans across ticks to prevent spikes.
 * Also runs a periodic reconcile pass that re-enqueues already-loaded
 * chunks near players.
 */
public class ChunkScanScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkScanScheduler.class);

    /**
     * Single shared instance returned by getInstance(), so all callers share the queues, key sets
     * and tick state.
     */
    private static final ChunkScanScheduler INSTANCE = new ChunkScanScheduler();

    /**
     * Scans allowed per tick across worker and regular lanes. tick() raises this to
     * MAX_SCANS_PER_TICK when more than 50 regular tree and crop keys are pending.
     */
    private static final int BASE_SCANS_PER_TICK = 2;
    private static final int MAX_SCANS_PER_TICK = 4;

    /**
     * A horizontal distance of 256 blocks, squared, so it can be compared with dx*dx + dz*dz
     * without a square root. Regular tasks farther than this from every player in their level are
     * dropped.
     */
    private static final double FAR_CHUNK_DIST_SQ = 256.0 * 256.0;
    private static final int SORT_INTERVAL = 100;
    /**
     * RECONCILE_INTERVAL and SORT_INTERVAL are counted in calls to tick().
     */
    private static final int RECONCILE_INTERVAL = 20;
    /**
     * Reconcile probes a 33 by 33 chunk square around each player, keeping only offsets inside
     * this radius.
     */
    private static final int RECONCILE_RADIUS_CHUNKS = 16;
    /**
     * Every probe counts toward this limit, including probes skipped for lying outside the circle
     * or hitting an unloaded chunk.
     */
    private static final int MAX_RECONCILE_CHECKS_PER_TICK = 64;

    /**
     * Cap on each of the regular tree, regular crop and surface key sets. When a set is full, new
     * chunks are refused and the schedule call returns false.
     */
    private static final int MAX_PENDING_SCANS_PER_TYPE = 4096;
    private static final int MAX_PENDING_WORKER_TREE_SCANS = 1024;
    private static final int MAX_PENDING_WORKER_CROP_SCANS = 1024;
    private static final int WORKER_SCANS_PER_TICK = 1;

    /**
     * The queues are concurrent, but each key set is a plain HashSet. Every read or write of a set
     * happens while synchronized on that same set.
     */
    private final Queue<ScanTask> treeQueue = new ConcurrentLinkedQueue<>();
    private final Queue<ScanTask> cropQueue = new ConcurrentLinkedQueue<>();
    private final Queue<ScanTask> surfaceQueue = new ConcurrentLinkedQueue<>();
    private final Set<ScanKey> queuedSurfaceChunks = new HashSet<>();
    private static final int SURFACE_SCANS_PER_TICK = 2;
    private final Queue<ScanTask> workerTreeQueue = new ConcurrentLinkedQueue<>();
    private final Queue<ScanTask> workerCropQueue = new ConcurrentLinkedQueue<>();

    /**
     * Each set tracks which chunks currently have a task in the matching queue. A contains() check
     * on the set prevents duplicate tasks.
     */
    private final Set<ScanKey> queuedTreeChunks = new HashSet<>();
    private final Set<ScanKey> queuedCropChunks = new HashSet<>();
    private final Set<ScanKey> queuedWorkerTreeChunks = new HashSet<>();
    private final Set<ScanKey> queuedWorkerCropChunks = new HashSet<>();

    private int tickCounter = 0;
    /**
     * Advances by one per reconcile probe. decodeReconcileProbe wraps it with floorMod, so it
     * never needs resetting during play.
     */
    private long reconcileCursor = 0L;
    /**
     * Flips to the lane not just served after each successful regular scan, so the tree and crop
     * lanes alternate while both have work.
     */
    private boolean preferCropNext = true;
    private boolean preferWorkerCropNext = true;

    public static ChunkScanScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false for null input, an unloaded chunk (getChunkNow does not load it), a chunk
     * TreeRegistry says needs no scan, or a full key set. Returns true when the chunk is newly
     * queued or was already queued.
     */
    public boolean scheduleTreeScan(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return false;

        if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
            return false;
        }

        TreeRegistry treeRegistry = TreeRegistry.get(level);
        if (!treeRegistry.needsChunkScan(chunkPos)) {
            return false;
        }

        ScanKey key = encodeKey(level, chunkPos);
        synchronized (queuedTreeChunks) {
            if (queuedTreeChunks.contains(key)) {
                return true;
            }
            if (queuedTreeChunks.size() >= MAX_PENDING_SCANS_PER_TYPE) {
                return false;
            }
            queuedTreeChunks.add(key);
        }

        treeQueue.add(new ScanTask(level, chunkPos));
        return true;
    }

    /**
     * Same checks as scheduleTreeScan, but with a cap of 1024. Worker tasks are served before
     * regular ones and skip the player-distance check.
     */
    public boolean scheduleTreeScanForWorker(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return false;
        if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
            return false;
        }

        TreeRegistry treeRegistry = TreeRegistry.get(level);
        if (!treeRegistry.needsChunkScan(chunkPos)) {
            return false;
        }

        ScanKey key = encodeKey(level, chunkPos);
        synchronized (queuedWorkerTreeChunks) {
            if (queuedWorkerTreeChunks.contains(key)) {
                return true;
            }
            if (queuedWorkerTreeChunks.size() >= MAX_PENDING_WORKER_TREE_SCANS) {
                return false;
            }
            queuedWorkerTreeChunks.add(key);
        }

        workerTreeQueue.add(new ScanTask(level, chunkPos));
        return true;
    }

    /**
     * Queue a surface-map scan for a loaded chunk that has not been scanned yet.
     * A chunk that is already queued is not queued twice.
     */
    public boolean scheduleSurfaceScan(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return false;
        if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
            return false;
        }
        // Surface scans are gated by SurfaceMapRegistry.isScanned rather than needsChunkScan, and
        // that gate is not checked again when the task runs.
        if (SurfaceMapRegistry.get(level).isScanned(chunkPos)) {
            return false;
        }

        ScanKey key = encodeKey(level, chunkPos);
        synchronized (queuedSurfaceChunks) {
            if (queuedSurfaceChunks.contains(key)) {
                return true;
            }
            if (queuedSurfaceChunks.size() >= MAX_PENDING_SCANS_PER_TYPE) {
                return false;
            }
            queuedSurfaceChunks.add(key);
        }

        surfaceQueue.add(new ScanTask(level, chunkPos));
        return true;
    }

    /**
     * Polls up to 16 tasks and discards those whose chunk has unloaded. Indexes the first loaded
     * chunk and returns true even if indexing threw. Returns false when the queue empties or all
     * 16 polled tasks were discarded.
     */
    private boolean processOneSurface() {
        for (int inspected = 0; inspected < 16; inspected++) {
            ScanTask task = surfaceQueue.poll();
            if (task == null) {
                return false;
            }

            // The key is dropped before the scan, so a schedule call during or after the scan can
            // queue the chunk again.
            ScanKey key = encodeKey(task.level, task.chunkPos);
            synchronized (queuedSurfaceChunks) {
                queuedSurfaceChunks.remove(key);
            }

            LevelChunk chunk = task.level.getChunkSource().getChunkNow(
                task.chunkPos.x, task.chunkPos.z);
            if (chunk == null) {
                continue;
            }
            try {
                SurfaceMapRegistry.get(task.level).indexChunk(task.level, chunk);
            } catch (Exception e) {
                LOGGER.error("Error scanning surface chunk {}: {}", task.chunkPos, e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Same checks and cap as scheduleTreeScan, using CropRegistry and the regular crop lane.
     */
    public boolean scheduleCropScan(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return false;

        if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
            return false;
        }

        CropRegistry cropRegistry = CropRegistry.get(level);
        if (!cropRegistry.needsChunkScan(chunkPos)) {
            return false;
        }

        ScanKey key = encodeKey(level, chunkPos);
        synchronized (queuedCropChunks) {
            if (queuedCropChunks.contains(key)) {
                return true;
            }
            if (queuedCropChunks.size() >= MAX_PENDING_SCANS_PER_TYPE) {
                return false;
            }
            queuedCropChunks.add(key);
        }

        cropQueue.add(new ScanTask(level, chunkPos));
        return true;
    }

    /**
     * Worker crop counterpart of scheduleTreeScanForWorker, capped at 1024 pending keys.
     */
    public boolean scheduleCropScanForWorker(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return false;
        if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
            return false;
        }

        CropRegistry cropRegistry = CropRegistry.get(level);
        if (!cropRegistry.needsChunkScan(chunkPos)) {
            return false;
        }

        ScanKey key = encodeKey(level, chunkPos);
        synchronized (queuedWorkerCropChunks) {
            if (queuedWorkerCropChunks.contains(key)) {
                return true;
            }
            if (queuedWorkerCropChunks.size() >= MAX_PENDING_WORKER_CROP_SCANS) {
                return false;
            }
            queuedWorkerCropChunks.add(key);
        }

        workerCropQueue.add(new ScanTask(level, chunkPos));
        return true;
    }

    public void tick(MinecraftServer server) {
        tickCounter++;

        // Reconcile runs before processing, so chunks it enqueues can be scanned in the same tick.
        if (tickCounter % RECONCILE_INTERVAL == 0) {
            reconcileLoadedChunksNearPlayers(server);
        }

        if (tickCounter % SORT_INTERVAL == 0) {
            sortByPlayerProximity(server);
        }

        // Example: 30 tree keys plus 25 crop keys gives 55 pending, which is over 50, so the
        // budget becomes 4. Otherwise it stays at 2. Worker and surface keys are not counted.
        int budget = BASE_SCANS_PER_TICK;
        int totalPending;
        synchronized (queuedTreeChunks) {
            synchronized (queuedCropChunks) {
                totalPending = queuedTreeChunks.size() + queuedCropChunks.size();
            }
        }
        if (totalPending > 50) {
            budget = MAX_SCANS_PER_TICK;
        }

        int scansThisTick = 0;
        int workerScans = 0;
        // The second argument is only ever 1 or 0, so workerBudget is 1 when any worker task is
        // pending and 0 otherwise. Example: budget 2 with worker work gives min(min(2, 1), 1) = 1.
        int workerBudget = workerScanBudget(budget, !workerTreeQueue.isEmpty() || !workerCropQueue.isEmpty() ? 1 : 0);
        while (scansThisTick < budget && workerScans < workerBudget) {
            boolean cropLane = nextWorkerLane(
                preferWorkerCropNext,
                !workerTreeQueue.isEmpty(),
                !workerCropQueue.isEmpty()
            ) == WorkerLane.CROP;
            // If the chosen lane yields nothing, because it is empty or its 8 polled tasks were
            // all skipped, the other lane is tried. cropLane is flipped so it names the lane that
            // actually scanned.
            boolean scanned = processOneWorker(cropLane);
            if (!scanned) {
                scanned = processOneWorker(!cropLane);
                cropLane = !cropLane;
            }
            if (!scanned) {
                break;
            }
            scansThisTick++;
            workerScans++;
            // Prefer the lane just served less next time.
            preferWorkerCropNext = !cropLane;
        }

        // Regular scans fill the rest of the budget, alternating tree and crop lanes.
        int emptyRounds = 0;
        // A round fails only when both lanes return false. Each failed call may already have
        // discarded up to 16 stale tasks, so the loop stops after two failed rounds in a row, even
        // if tasks remain queued.
        while (scansThisTick < budget && emptyRounds < 2) {
            boolean cropLane = nextRegularLane(
                preferCropNext,
                !treeQueue.isEmpty(),
                !cropQueue.isEmpty()
            ) == RegularLane.CROP;
            boolean scanned = processOneRegular(cropLane);
            if (!scanned) {
                scanned = processOneRegular(!cropLane);
                cropLane = !cropLane;
            }
            if (!scanned) {
                emptyRounds++;
                continue;
            }

            emptyRounds = 0;
            scansThisTick++;
            preferCropNext = !cropLane;
        }

        int surfaceScans = 0;
        // Surface scans use their own cap of two and do not count against budget.
        while (surfaceScans < SURFACE_SCANS_PER_TICK && processOneSurface()) {
            surfaceScans++;
        }
    }

    /**
     * Polls up to 8 tasks, discarding those whose chunk is unloaded or no longer needs a scan.
     * Returns true after the first scan attempt, even one that threw and was logged. Discarded
     * tasks are not put back.
     */
    private boolean processOneWorker(boolean cropLane) {
        Queue<ScanTask> queue = cropLane ? workerCropQueue : workerTreeQueue;
        Set<ScanKey> keys = cropLane ? queuedWorkerCropChunks : queuedWorkerTreeChunks;
        for (int inspected = 0; inspected < 8; inspected++) {
            ScanTask task = queue.poll();
            if (task == null) {
                return false;
            }

            ScanKey key = encodeKey(task.level, task.chunkPos);
            synchronized (keys) {
                keys.remove(key);
            }

            if (task.level.getChunkSource().getChunkNow(task.chunkPos.x, task.chunkPos.z) == null) {
                continue;
            }

            try {
                if (cropLane) {
                    CropRegistry cropRegistry = CropRegistry.get(task.level);
                    if (!cropRegistry.needsChunkScan(task.chunkPos)) {
                        continue;
                    }
                    cropRegistry.scanChunk(task.level, task.chunkPos);
                } else {
                    TreeRegistry treeRegistry = TreeRegistry.get(task.level);
                    if (!treeRegistry.needsChunkScan(task.chunkPos)) {
                        continue;
                    }
                    treeRegistry.scanChunk(task.level, task.chunkPos);
                }
            } catch (Exception e) {
                LOGGER.error("Error scanning worker {} chunk {}: {}", cropLane ? "crop" : "tree", task.chunkPos, e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Like processOneWorker but inspects up to 16 tasks. It also discards chunks farther than 256
     * blocks from every player in their level. A discarded chunk returns only through a later
     * schedule call, such as one made by reconcile.
     */
    private boolean processOneRegular(boolean cropLane) {
        Queue<ScanTask> queue = cropLane ? cropQueue : treeQueue;
        Set<ScanKey> keys = cropLane ? queuedCropChunks : queuedTreeChunks;
        for (int inspected = 0; inspected < 16; inspected++) {
            ScanTask task = queue.poll();
            if (task == null) {
                return false;
            }

            ScanKey key = encodeKey(task.level, task.chunkPos);
            synchronized (keys) {
                keys.remove(key);
            }

            if (!isNearAnyPlayer(task.level, task.chunkPos)) {
                continue;
            }

            // Only a null check is needed here, so the chunk is kept as an Object and the
            // registries receive the level and position instead.
            Object chunk = task.level.getChunkSource().getChunkNow(task.chunkPos.x, task.chunkPos.z);
            if (chunk == null) {
                continue;
            }

            try {
                if (cropLane) {
                    CropRegistry registry = CropRegistry.get(task.level);
                    if (!registry.needsChunkScan(task.chunkPos)) {
                        continue;
                    }
                    registry.scanChunk(task.level, task.chunkPos);
                } else {
                    TreeRegistry registry = TreeRegistry.get(task.level);
                    if (!registry.needsChunkScan(task.chunkPos)) {
                        continue;
                    }
                    registry.scanChunk(task.level, task.chunkPos);
                }
            } catch (Exception e) {
                LOGGER.error("Error scanning {} chunk {}: {}", cropLane ? "crop" : "tree", task.chunkPos, e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Measures horizontal distance from each player to the chunk's middle block and ignores
     * height. Returns false when the level has no players.
     */
    private boolean isNearAnyPlayer(ServerLevel level, ChunkPos chunkPos) {
        double centerX = chunkPos.getMiddleBlockX();
        double centerZ = chunkPos.getMiddleBlockZ();
        for (ServerPlayer player : level.players()) {
            if (player.level() != level) {
                continue;
            }
            double dx = player.getX() - centerX;
            double dz = player.getZ() - centerZ;
            if (dx * dx + dz * dz <= FAR_CHUNK_DIST_SQ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walk a deterministic, bounded window near each player and re-enqueue any chunks
     * that are currently loaded and unscanned.
     */
    private void reconcileLoadedChunksNearPlayers(MinecraftServer server) {
        // The list covers players in every level, and each probe uses that player's own level.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }

        // With one player there are 33 * 33 = 1089 slots. At 64 probes per pass, a full sweep
        // takes 18 passes, or about 360 ticks at one pass every 20 ticks.
        for (int checked = 0; checked < MAX_RECONCILE_CHECKS_PER_TICK; checked++) {
            ReconcileProbe probe = decodeReconcileProbe(reconcileCursor++, players.size());
            ServerPlayer player = players.get(probe.playerIndex());
            // Square corners are skipped. For example, offset (16, 16) gives 256 + 256 = 512,
            // which exceeds 16 * 16 = 256.
            if (probe.offsetX() * probe.offsetX() + probe.offsetZ() * probe.offsetZ()
                    > RECONCILE_RADIUS_CHUNKS * RECONCILE_RADIUS_CHUNKS) {
                continue;
            }

            ServerLevel level = player.serverLevel();
            ChunkPos center = player.chunkPosition();
            int chunkX = center.x + probe.offsetX();
            int chunkZ = center.z + probe.offsetZ();
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                continue;
            }

            ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
            // Reconcile feeds only the regular tree and crop lanes. Each call repeats the loaded
            // and needs-scan checks and deduplicates, so probing a chunk again is harmless.
            scheduleTreeScan(level, chunkPos);
            scheduleCropScan(level, chunkPos);
        }
    }

    record ReconcileProbe(int playerIndex, int offsetX, int offsetZ) {}

    /**
     * Player index varies fastest, then X offset, then Z offset, so consecutive cursors visit the
     * same offset around each player in turn. Example: playerCount 2, cursor 5 gives slots 2178,
     * ordinal 5, playerIndex 1, offsetOrdinal 2, offsetX -14, offsetZ -16. floorMod keeps the
     * ordinal non-negative for negative cursors.
     */
    static ReconcileProbe decodeReconcileProbe(long cursor, int playerCount) {
        if (playerCount <= 0) {
            throw new IllegalArgumentException("playerCount must be positive");
        }
        int side = RECONCILE_RADIUS_CHUNKS * 2 + 1;
        long slots = (long) playerCount * side * side;
        long ordinal = Math.floorMod(cursor, slots);
        int playerIndex = (int) (ordinal % playerCount);
        int offsetOrdinal = (int) (ordinal / playerCount);
        int offsetX = (offsetOrdinal % side) - RECONCILE_RADIUS_CHUNKS;
        int offsetZ = (offsetOrdinal / side) - RECONCILE_RADIUS_CHUNKS;
        return new ReconcileProbe(playerIndex, offsetX, offsetZ);
    }

    /**
     * Number of worker-lane scans allowed this tick, capped at WORKER_SCANS_PER_TICK.
     */
    static int workerScanBudget(int totalBudget, int pendingWorkerTasks) {
        // Zero when there is no budget or no pending worker work. The result is also never above
        // totalBudget.
        if (totalBudget <= 0 || pendingWorkerTasks <= 0) {
            return 0;
        }
        return Math.min(Math.min(totalBudget, pendingWorkerTasks), WORKER_SCANS_PER_TICK);
    }

    enum WorkerLane { TREE, CROP, NONE }

    /**
     * The preference matters only when both lanes are pending. In tick(), NONE compares unequal to
     * CROP, so the tree lane is tried first and both calls then return false.
     */
    static WorkerLane nextWorkerLane(boolean preferCrop, boolean treePending, boolean cropPending) {
        if (treePending && cropPending) {
            return preferCrop ? WorkerLane.CROP : WorkerLane.TREE;
        }
        if (cropPending) {
            return WorkerLane.CROP;
        }
        if (treePending) {
            return WorkerLane.TREE;
        }
        return WorkerLane.NONE;
    }

    enum RegularLane { TREE, CROP, NONE }

    /**
     * Same rule as nextWorkerLane. A NONE result likewise leads tick() to try the tree lane and
     * then the crop lane, both of which find nothing.
     */
    static RegularLane nextRegularLane(boolean preferCrop, boolean treePending, boolean cropPending) {
        if (treePending && cropPending) {
            return preferCrop ? RegularLane.CROP : RegularLane.TREE;
        }
        if (cropPending) {
            return RegularLane.CROP;
        }
        if (treePending) {
            return RegularLane.TREE;
        }
        return RegularLane.NONE;
    }

    /**
     * Only the regular tree and crop queues are reordered. Worker and surface queues keep
     * first-in, first-out order.
     */
    private void sortByPlayerProximity(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }

        sortQueue(treeQueue, players);
        sortQueue(cropQueue, players);
    }

    /**
     * Drains the queue into a list, sorts it by nearest-player squared distance in ascending
     * order, and re-adds it. Tasks whose level has no player get Double.MAX_VALUE and go last.
     * List.sort is stable, so ties keep their queue order.
     */
    private void sortQueue(Queue<ScanTask> queue, List<ServerPlayer> players) {
        if (queue.size() <= 1) {
            return;
        }

        List<ScanTask> tasks = new ArrayList<>();
        ScanTask task;
        while ((task = queue.poll()) != null) {
            tasks.add(task);
        }

        tasks.sort(Comparator.comparingDouble(t -> minDistSqToPlayers(t, players)));
        queue.addAll(tasks);
    }

    /**
     * Only players in the task's own level count. Returns Double.MAX_VALUE when there is none.
     */
    private double minDistSqToPlayers(ScanTask task, List<ServerPlayer> players) {
        double centerX = task.chunkPos.getMiddleBlockX();
        double centerZ = task.chunkPos.getMiddleBlockZ();
        double minDist = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            if (player.level() != task.level) {
                continue;
            }
            double dx = player.getX() - centerX;
            double dz = player.getZ() - centerZ;
            double distSq = dx * dx + dz * dz;
            if (distSq < minDist) {
                minDist = distSq;
            }
        }
        return minDist;
    }

    /**
     * Drain as many pending scans as the wall-clock budget allows.
     * Returns the number of scans performed.
     */
    public int drainPending(long budgetMillis) {
        // Negative budgets are clamped to zero. With zero, nanoTime() cannot be below the
        // deadline, so no scan runs.
        long deadline = System.nanoTime() + Math.max(0L, budgetMillis) * 1_000_000L;
        int scanned = 0;
        boolean cropLane = false;
        while (System.nanoTime() < deadline) {
            // Short-circuit evaluation means at most one scan per iteration, and worker lanes win
            // over regular ones. Regular tasks still face the player-distance check, and the
            // surface queue is not touched here.
            boolean did = processOneWorker(cropLane)
                    || processOneWorker(!cropLane)
                    || processOneRegular(cropLane)
                    || processOneRegular(!cropLane);
            if (!did) {
                break;
            }
            cropLane = !cropLane;
            scanned++;
        }

        // Counts only regular tree and crop keys. Worker and surface keys are left out of the log
        // figure.
        int remaining;
        synchronized (queuedTreeChunks) {
            synchronized (queuedCropChunks) {
                remaining = queuedTreeChunks.size() + queuedCropChunks.size();
            }
        }
        if (remaining > 0) {
            LOGGER.info("[ChunkScanScheduler] Drained {} pending scan(s) on exit, {} left for the next visit",
                scanned, remaining);
        } else if (scanned > 0) {
            LOGGER.info("[ChunkScanScheduler] Drained {} pending scan(s) on exit", scanned);
        }
        return scanned;
    }

    /**
     * tickCounter is not reset here and keeps counting.
     */
    public void clear() {
        treeQueue.clear();
        surfaceQueue.clear();
        cropQueue.clear();
        workerTreeQueue.clear();
        workerCropQueue.clear();

        synchronized (queuedTreeChunks) {
            queuedTreeChunks.clear();
        }
        synchronized (queuedCropChunks) {
            queuedCropChunks.clear();
        }
        synchronized (queuedWorkerTreeChunks) {
            queuedWorkerTreeChunks.clear();
        }
        synchronized (queuedWorkerCropChunks) {
            queuedWorkerCropChunks.clear();
        }
        synchronized (queuedSurfaceChunks) {
            queuedSurfaceChunks.clear();
        }
        // Resetting the cursor restarts the reconcile sweep at player 0, offset (-16, -16).
        reconcileCursor = 0L;
        preferCropNext = true;
        preferWorkerCropNext = true;
    }

    /**
     * Adds the regular and worker tree queues. ConcurrentLinkedQueue.size() walks the whole queue
     * on every call.
     */
    public int getPendingTreeScans() {
        return treeQueue.size() + workerTreeQueue.size();
    }

    public int getPendingCropScans() {
        return cropQueue.size() + workerCropQueue.size();
    }

    /**
     * Holds the live level so processing can query its chunk source. Queue identity instead uses
     * ScanKey.
     */
    private record ScanTask(ServerLevel level, ChunkPos chunkPos) {}

    /** Collision-free dimension-scoped chunk identity for the bounded queues. */
    record ScanKey(ResourceKey<Level> dimension, long chunkPos) {}

    /**
     * Combines the dimension key with ChunkPos.toLong, which packs both chunk coordinates into one
     * long. Record equality then compares both parts.
     */
    private static ScanKey encodeKey(ServerLevel level, ChunkPos pos) {
        return new ScanKey(level.dimension(), pos.toLong());
    }
}
