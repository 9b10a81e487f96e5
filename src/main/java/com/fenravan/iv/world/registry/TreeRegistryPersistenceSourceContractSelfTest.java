/*
 * Reads the registry, cold-storage, scheduler, event-handler, farmer and scan-helper source files
 * as UTF-8 text and asserts plain substring contracts on them. Required fragments must appear and
 * forbidden ones must not; some must appear in a given order, and some checks look only at the
 * text between two marker strings. Matching is exact and case-sensitive, so reformatting, renaming
 * or moving a matched fragment or marker fails the run even when behaviour is unchanged. The first
 * failed check throws an AssertionError naming it, so later checks do not run.
 */
package com.fenravan.iv.world.registry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Dependency-free source contract for the tree-registry persistence code.
 * It checks that required call shapes are present (and forbidden ones absent)
 * in the source files.
 */
public final class TreeRegistryPersistenceSourceContractSelfTest {

    private TreeRegistryPersistenceSourceContractSelfTest() { }

    public static void main(String[] args) throws Exception {
        // The source root defaults to src/main/java, resolved against the working directory, and a
        // first argument replaces it. Run from the project root or pass the root explicitly.
        Path base = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        // Each read fails at once with the resolved path if that file is not a regular file,
        // before any contract is checked.
        String abstractRegistry = read(base, "com/fenravan/iv/world/registry/AbstractChunkBlockRegistry.java");
        String coldStorage = read(base, "com/fenravan/iv/world/registry/ColdStorage.java");
        String treeRegistry = read(base, "com/fenravan/iv/world/TreeRegistry.java");
        String cropRegistry = read(base, "com/fenravan/iv/world/CropRegistry.java");
        String scheduler = read(base, "com/fenravan/iv/performance/ChunkScanScheduler.java");
        String events = read(base, "com/fenravan/iv/event/TreeRegistryEventHandler.java");
        String cropEvents = read(base, "com/fenravan/iv/event/CropRegistryEventHandler.java");
        String farmerEntity = read(base, "com/fenravan/iv/world/entity/FarmerEntity.java");
        String scanHelper = read(base, "com/fenravan/iv/util/RegistryChunkScanHelper.java");

        // The fragments include constant assignments with their values. Changing 4096 or the saved
        // version in the source without updating them here breaks the test.
        requireAll(abstractRegistry,
            "MAX_PENDING_CHECKPOINTS = 4096",
            "new BoundedCheckpointLedger(MAX_PENDING_CHECKPOINTS)",
            "tryWriteSnapshot(",
            "readSnapshot(",
            "snapshot.scanned()",
            "markChunkScanned(ServerLevel level",
            "checkpointDirtyChunks(ServerLevel level, int maxChunks)",
            "checkpointReconciliationNeeded",
            "checkpointReconcileCursor",
            "checkpointAllDirtyChunks(ServerLevel level)",
            "hasPendingCheckpoints()",
            "onChunkUnloaded(ServerLevel level",
            "onChunkLoaded(ServerLevel level, LevelChunk",
            "getChunkSource().getChunkNow",
            "tag.putInt(\"version\", 3)");

        // Forbidden fragments are searched over the whole file, so they also fail when they appear
        // only in a comment or a string.
        require(!abstractRegistry.contains("ConcurrentLinkedQueue"),
            "checkpoint overflow regressed to an unbounded queue");
        require(!abstractRegistry.contains("overflowCheckpointSet"),
            "checkpoint overflow regressed to an unbounded secondary set");

        // Limits the next two checks to the text from the save method signature up to the
        // loadFromTag declaration, so these calls are allowed elsewhere in the file.
        String legacySave = between(abstractRegistry,
            "public @NotNull CompoundTag save(",
            "protected void loadFromTag(");
        require(!legacySave.contains("putLongArray(\"scannedChunks\""),
            "scan completion regressed to an unbounded SavedData long array");
        require(!legacySave.contains("put(\"hotChunks\""),
            "hot payload regressed to an unbounded SavedData compound");
        // Searches the whole abstract registry file, not just the save section.
        require(!abstractRegistry.contains("System.currentTimeMillis()"),
            "wall-clock ticks were mixed back into the server game-time aging domain");

        requireAll(coldStorage,
            "record ChunkSnapshot",
            "chunkTag.getBoolean(\"s\")",
            "chunkTag.putBoolean(\"s\", true)",
            "StandardCopyOption.ATOMIC_MOVE",
            "AtomicMoveNotSupportedException",
            "keys.addAll(region.scannedChunks)",
            "dirtyQueue",
            "dirtySet",
            "flushCacheSlice(",
            "maxInspections",
            "MAX_INDEXED_DIRTY_REGIONS_PER_LEVEL = 1024",
            "dirtyReconcileCursor",
            "dirtyOverflowEpoch",
            "evictCleanRegionsLocked(",
            "cleanLru",
            "MAX_CLEAN_CACHED_REGIONS_PER_LEVEL = 512",
            "cacheLock -> region",
            "MAX_DIRTY_REGIONS_PER_LEVEL = 1024",
            "DirtyRegionAdmissionPolicy.canMutate",
            "tryWriteSnapshot(ServerLevel level",
            "state.dirtyRegionCount",
            "ColdStoragePathPolicy.encodeDimension",
            "legacyDimensionRegionFile(",
            "migrateLegacyRegionFile(",
            "flushAllForLevel(ServerLevel level)",
            "clearAllIfClean()");

        // The section ends at the start of a doc comment's text, so rewording that comment makes
        // the section lookup fail.
        String boundedFlush = between(coldStorage,
            "private static FlushResult flushCacheSlice(",
            "/** Full-cache traversal is reserved for the shutdown barrier");
        require(!boundedFlush.contains("CACHE.values()"),
            "periodic flush regressed to an unbounded full-cache traversal");

        // The move fragment is searched only from where the write fragment starts, so a move that
        // appears before the write but not after it fails.
        requireBefore(coldStorage,
            "NbtIo.writeCompressed(root, temporary)",
            "Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE",
            "region file is moved before its complete temporary image is written");

        requireAll(treeRegistry,
            "markChunkScanned(serverLevel, chunkPos)",
            "hasNaturalTreeProbeChunksLoaded(level, pos)",
            "boolean scanComplete = true",
            "!hasNaturalTreeProbeChunksLoaded(serverLevel, mutablePos)",
            "if (scanComplete)",
            "SAPLING_DATA_NAME = \"iv_tree_saplings\"",
            "ColdStorage.tryWriteSnapshot(level, SAPLING_DATA_NAME",
            "ColdStorage.readSnapshot(level, SAPLING_DATA_NAME",
            "ColdStorage.ChunkSnapshot existing",
            "authoritative = existing.entry()",
            "if (!existing.scanned())",
            "authoritative, true",
            "entry == null || entry.isEmpty() ? null : entry, true",
            "if (!durable) continue",
            "legacySaplingMigration.remove(",
            "onChunkLoaded(ServerLevel level, LevelChunk loadedChunk)",
            "getChunkSource().getChunkNow");
        // The save section ends at a comment marker line, so that comment text is part of the
        // contract.
        String treeSave = between(treeRegistry,
            "public @NotNull CompoundTag save(",
            "// ============ Tree Registration");
        require(!treeSave.contains("putLongArray"),
            "saplings regressed to world-sized SavedData serialization");
        require(!treeSave.contains("tag.put(\"saplings\""),
            "saplings regressed to a global SavedData compound");

        requireAll(cropRegistry,
            "getChunkSource().getChunkNow(chunkPos.x, chunkPos.z)",
            "markChunkScanned(serverLevel, chunkPos)",
            "getReadyCropsInArea(ServerLevel level, BlockPos min, BlockPos max)",
            "getFarmlandInArea(ServerLevel level, BlockPos min, BlockPos max)");
        require(!cropRegistry.contains("level.isLoaded("),
            "crop registry block scan regressed to a ticket-only loaded guard");

        requireAll(scheduler,
            "MAX_PENDING_SCANS_PER_TYPE = 4096",
            "RECONCILE_INTERVAL = 20",
            "MAX_RECONCILE_CHECKS_PER_TICK = 64",
            "reconcileLoadedChunksNearPlayers(server)",
            "getChunkSource().getChunkNow(chunkX, chunkZ)",
            "keys.remove(key)",
            "MAX_PENDING_WORKER_TREE_SCANS = 1024",
            "workerTreeQueue",
            "scheduleTreeScanForWorker(ServerLevel level",
            "workerScanBudget(",
            "MAX_PENDING_WORKER_CROP_SCANS = 1024",
            "workerCropQueue",
            "scheduleCropScanForWorker(ServerLevel level",
            "queuedWorkerCropChunks",
            "nextWorkerLane(",
            "preferWorkerCropNext",
            "processOneWorker(",
            "nextRegularLane(",
            "preferCropNext",
            "processOneRegular(");
        require(!scheduler.contains("treeQueue.add(task)"),
            "far tree tasks still pin the saturated queue");
        require(!scheduler.contains("cropQueue.add(task)"),
            "far crop tasks still pin the saturated queue");
        // The worker processor section runs from that method's signature to the doc comment of the
        // code that follows it. The three fragments below must all lie inside that section.
        String workerProcessor = between(scheduler,
            "private boolean processOneWorker(boolean cropLane)",
            "/** Polls at most sixteen stale/far entries and performs at most one loaded-only scan. */");
        requireAll(workerProcessor,
            "getChunkSource().getChunkNow(",
            "CropRegistry.get(task.level)",
            "TreeRegistry.get(task.level)");
        require(!workerProcessor.contains("isNearAnyPlayer("),
            "worker-interest scans regressed to player-proximity dropping");

        requireAll(events,
            "onChunkUnloaded(level, chunkPos)",
            "checkpointDirtyChunks(level, 32)",
            "isLoadedNaturalTreeBase(level, above)",
            "isLoadedNaturalTreeBase(level, pos)",
            "getChunkSource().getChunkNow(chunkX, chunkZ)",
            "flushAllForLevel(level)",
            "clearAllIfClean()",
            "registry.checkpointAllDirtyChunks(level)",
            "onChunkLoaded(level, loadedChunk)",
            "TreeProbeResult.UNLOADED_FOOTPRINT",
            "probeNaturalTreeBase(level, treeBase)",
            "private enum TreeProbeResult { UNLOADED_FOOTPRINT, NATURAL_TREE, NOT_NATURAL }");
        // A requireAll check would pass on a single match, so this count confirms the guard
        // appears at least twice. The method's own declaration starts with a parameter type and
        // does not match this needle, so only call sites are counted.
        require(count(events, "isLoadedNaturalTreeBase(level,") >= 2,
            "one of the event-based tree re-registration seams is unguarded");
        String neighborNotify = between(events,
            "public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event)",
            "public static void onServerTick(ServerTickEvent.Post event)");
        // Within the neighbour-notify section, the footprint probe must come before the sapling
        // unregister call, judged by the first occurrence of each.
        requireBefore(neighborNotify,
            "probeNaturalTreeBase(level, pos)",
            "registry.unregisterSapling(pos)",
            "growth notification deletes its retry token before the full footprint probe");
        String growthFallback = between(events,
            "private static void checkSaplingsForGrowth(ServerLevel level, TreeRegistry registry)",
            "private static boolean isLoadedNaturalTreeBase(ServerLevel level, BlockPos pos)");
        // The same ordering rule applies inside the growth-fallback section: the probe must come
        // before the sapling is added to the unregister list.
        requireBefore(growthFallback,
            "probeNaturalTreeBase(level, treeBase)",
            "saplingsToUnregister.add(saplingPos)",
            "growth fallback deletes its retry token before the full footprint probe");

        // The crop event handler must define its own full-chunk helper and use it to skip crop
        // positions.
        requireAll(cropEvents,
            "private static boolean hasFullChunk(ServerLevel level, BlockPos pos)",
            "getChunkSource().getChunkNow(",
            "if (!hasFullChunk(level, cropPos)) continue");
        require(!cropEvents.contains("level.isLoaded(cropPos)"),
            "periodic crop validation regressed to a non-FULL loaded guard");

        // The scan helper contract fixes the shape of the ScanPass record, and the farmer contract
        // below requires reading the next cursor from it.
        requireAll(scanHelper,
            "scheduleScansWithResult(",
            "requested++",
            "Predicate<ChunkPos> scheduleScan",
            "record ScanPass(int nextCursor, int inspected, int requested, int scheduled)");
        require(!scanHelper.contains("ensureScanned("),
            "synchronous unbounded registry scan helper is still callable");

        // The farmer must throttle crop scans with a cursor and a cooldown and send them through
        // the worker crop lane. The per-pass check count and the cooldown in ticks are pinned
        // here.
        requireAll(farmerEntity,
            "cropRegistryScanCursor",
            "cropRegistryScanCooldown",
            "CROP_SCAN_CHECKS_PER_PASS = 8",
            "CROP_SCAN_COOLDOWN_TICKS = 20",
            "scheduleScansWithResult(",
            "scheduleCropScanForWorker(serverLevel, chunkPos)",
            "cropRegistryScanCursor = scanPass.nextCursor()",
            "private boolean hasFullChunk(BlockPos pos)",
            "getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)",
            "registry.getReadyCropsInArea(serverLevel, min, max)",
            "registry.getFarmlandInArea(serverLevel, min, max)");
        // These three fragments must be absent anywhere in the farmer source, including comments.
        require(!farmerEntity.contains("RegistryChunkScanHelper.ensureScanned("),
            "farmer still bypasses the global crop scheduler");
        require(!farmerEntity.contains(".scheduleCropScan(serverLevel, chunkPos)"),
            "farmer regressed to the player-proximity crop lane");
        require(!farmerEntity.contains(".hasChunkAt("),
            "farmer block validation regressed to a ticket-only loaded guard");

        // This line is reached only when every check passes, since each failed check throws before
        // it.
        System.out.println("TreeRegistryPersistenceSourceContractSelfTest OK");
    }

    /**
     * Converts the slash-separated relative path to the platform separator before resolving it
     * against the base.
     */
    private static String read(Path base, String relativePath) throws Exception {
        Path path = base.resolve(relativePath.replace('/', File.separatorChar));
        require(Files.isRegularFile(path), "missing source: " + path);
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * Stops at the first absent needle and reports only that one.
     */
    private static void requireAll(String source, String... needles) {
        for (String needle : needles) {
            require(source.contains(needle), "missing source contract: " + needle);
        }
    }

    /**
     * Uses the first occurrence of each string, and the second is searched from the start of the
     * first. An occurrence of the second that lies only before the first does not count. When the
     * first string is absent, its index -1 is clamped to 0 for the search, and the require then
     * fails.
     */
    private static void requireBefore(String source, String first, String second, String message) {
        int firstIndex = source.indexOf(first);
        int secondIndex = source.indexOf(second, Math.max(0, firstIndex));
        require(firstIndex >= 0 && secondIndex > firstIndex, message);
    }

    /**
     * Returns the text from the first occurrence of start up to, but not including, the first
     * occurrence of end at or after it. If either string is absent the require throws, so callers
     * always get a non-empty section.
     */
    private static String between(String source, String start, String end) {
        int startIndex = source.indexOf(start);
        int endIndex = source.indexOf(end, Math.max(0, startIndex));
        require(startIndex >= 0 && endIndex > startIndex,
            "missing source section: " + start + " -> " + end);
        return source.substring(startIndex, endIndex);
    }

    /**
     * Counts non-overlapping matches by resuming the search after each match, so the needle "aa"
     * in "aaaa" counts 2, not 3.
     */
    private static int count(String source, String needle) {
        int count = 0;
        for (int index = source.indexOf(needle);
             index >= 0;
             index = source.indexOf(needle, index + needle.length())) {
            count++;
        }
        return count;
    }

    /**
     * Throws AssertionError directly, so the checks run without the JVM's -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
