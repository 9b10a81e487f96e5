/*
 * Checks by plain text search that a set of source files under a root directory contain required
 * code fragments, keep some of them in a required order, or leave others out. main reads each file
 * into a UTF-8 string, then applies checks in sequence: requireAll for presence anywhere,
 * requireBefore for ordering, between to limit a check to one method or section, count for exact
 * or minimum occurrence numbers, plus one simulated paging loop. The first failed check throws
 * AssertionError with its message and stops the run, and success prints an OK line. Matching is
 * literal, so renaming a variable, reformatting a call or editing a quoted comment in a checked
 * file breaks the test even when behaviour is unchanged.
 */
package com.fenravan.iv.world.entity.lumberjack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Fast static guard for the lumberjack hardening contracts. It is resource-free
 * and runs with plain java against the source tree.
 */
public final class LumberjackHardeningSourceContractSelfTest {
    /**
     * Only static methods are used, so instances are never needed.
     */
    private LumberjackHardeningSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument the root is resolved against the working directory, so the test must
        // then be run from the project directory; otherwise pass the source root as the first
        // argument.
        Path root = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        // Each read throws at once if its file is missing, so a moved or renamed source fails the
        // run before any contract is checked.
        String lumberjack = read(root, "com/fenravan/iv/world/entity/LumberjackEntity.java");
        String packet = read(root, "com/fenravan/iv/net/c2s/lumberjack/LumberjackSetFieldCornerC2S.java");
        String activePacket = read(root, "com/fenravan/iv/net/c2s/lumberjack/LumberjackToggleActiveC2S.java");
        String replantPacket = read(root, "com/fenravan/iv/net/handler/LumberjackToggleReplantC2SHandler.java");
        String scheduler = read(root, "com/fenravan/iv/performance/ChunkScanScheduler.java");
        String registry = read(root, "com/fenravan/iv/world/TreeRegistry.java");
        String abstractRegistry = read(root, "com/fenravan/iv/world/registry/AbstractChunkBlockRegistry.java");
        String registryEvents = read(root, "com/fenravan/iv/event/TreeRegistryEventHandler.java");
        String baseWorker = read(root, "com/fenravan/iv/world/entity/BaseWorkerEntity.java");
        String toolAnimator = read(root, "com/fenravan/iv/client/render/WorkToolAnimator.java");
        String bridge = read(root, "com/fenravan/iv/compat/objanim/ObjanimTreeWorkBridge.java");
        String timing = read(root, "com/fenravan/iv/client/render/PreciseToolStrokeTiming.java");

        // Requires the validation call to appear before the committed assignment of areaA, so the
        // area is fully checked before any field changes.
        requireBefore(lumberjack, "LumberjackWorkAreaPolicy.isValid(",
                "areaA = committedA", "work-area state mutates before complete validation");
        // These fragments only need to appear somewhere in the packet file; their order and the
        // method they sit in are not checked.
        requireAll(packet,
                "ownerUuid == null",
                "ownerUuid.equals(sp.getUUID())",
                "sp.hasPermissions(2)",
                "now - previousEdit < 10L",
                "64.0 * 64.0",
                "level.hasChunksAt(",
                "lj.trySetWorkArea(cornerA, cornerB)",
                "lj.isAlive()",
                "lj.isRemoved()");
        requireAll(activePacket, "ownerUuid == null", "sp.hasPermissions(2)", "lj.isAlive()", "lj.isRemoved()",
                "now - previousEdit < 10L", "64.0 * 64.0");
        requireAll(replantPacket, "ownerUuid == null", "player.hasPermissions(2)", "lumberjack.isAlive()",
                "lumberjack.isRemoved()", "now - previousEdit < 10L", "64 * 64");

        requireAll(scheduler, "MAX_PENDING_SCANS_PER_TYPE = 4096",
                "record ScanKey(ResourceKey<Level> dimension, long chunkPos)",
                "new ScanKey(level.dimension(), pos.toLong())",
                "synchronized (queuedTreeChunks)", "synchronized (queuedCropChunks)");
        requireAll(registry, "TREE_LEASE_TICKS = 6000L", "current.expiresAt() <= now",
                "entity != null && (!entity.isAlive() || entity.isRemoved())",
                "assignedTrees.remove(pos, current)");
        requireAll(lumberjack, "extractItem(slot, requested, true)",
                "extractItem(slot, exact, false)", "returnToHandler(handler, remainder)",
                "addDropToWorld(remainder, sourcePos)", "MAX_PICKUP_ENTITIES = 16");
        // Limits the pickup checks to the text from the start of collectNearbyItemsAround up to
        // the next isAllowedLumberjackPickup declaration, so matches elsewhere in the entity file
        // do not count.
        String pickup = between(lumberjack, "private void collectNearbyItemsAround(",
                "private boolean isAllowedLumberjackPickup(");
        requireAll(pickup, "serverLevel.getEntities().get(", "EntityTypeTest.forClass(",
                "inspected[0]++", "Continuation.ABORT", "item.hasPickUpDelay()",
                "isPickupOwnerCompatible(item)", "isAllowedLumberjackPickup(item.getItem())");
        // A forbidden fragment: the check fails if the slice still calls getEntitiesOfClass, which
        // the message ties to unbounded entity inspection.
        require(!pickup.contains("getEntitiesOfClass("),
                "pickup acceptance cap still leaves entity inspection unbounded");

        requireAll(lumberjack, "enum ReplantAttempt", "hasFullChunk(serverLevel, soil)",
                "GameRules.RULE_MOBGRIEFING", "serverLevel.mayInteract(actor, soil)",
                "actor.mayUseItemAt(below", "CommonHooks.onPlaceItemIntoWorld(useContext)",
                "EntityPlaceEvent", "result == ReplantAttempt.RETRY",
                "replantRetryAt = now + 20L");
        // The protected placement hook must appear before the first sapling shrink that follows
        // it, so the item is only consumed after the world placement path.
        requireBefore(lumberjack, "CommonHooks.onPlaceItemIntoWorld(useContext)", "sap.shrink(1)",
                "sapling consumed before protected world placement committed");
        // The impact call must come after the first swing trigger in the file, and the next two
        // checks then chain impact, journal and result handling in that order.
        requireBefore(lumberjack, "triggerPreciseToolSwing(",
                "impactResult = performImpact(", "authoritative work precedes visible stroke");
        requireBefore(lumberjack, "impactResult = performImpact(serverLevel)",
                "journalCommittedImpact(impactResult)",
                "committed impact was not journaled at contact");
        requireBefore(lumberjack, "journalCommittedImpact(impactResult)",
                "handleImpactResult(serverLevel, impactResult)",
                "successors were processed before durable impact journal");
        requireAll(lumberjack, "SWING_IMPACT_TICK = 9", "beginExactStumpRequery(",
                "Only a loaded exact query MISS/INVALID proves removal",
                "Unloaded exact roots stay pending", "subdividedWindows.addFirst(window)",
                "requestStopPreservingResume", "iv_lj_obj_resume_targets",
                "ObjanimTreeWorkBridge.release(", "followupTargets.size() >= MAX_FOLLOWUP_TARGETS",
                "The remaining nine frames are", "postImpactPhase", "committedImpactResume",
                "targetIsSuccessor || committedImpactResume");
        requireAll(lumberjack, "ItemTags.AXES", "mainHand.is(net.minecraft.tags.ItemTags.AXES)",
                "st.is(net.minecraft.tags.ItemTags.AXES)", "return !findBestAxeStack().isEmpty();");
        requireAll(baseWorker, "stack.is(net.minecraft.tags.ItemTags.AXES)");
        requireAll(toolAnimator, "held.is(net.minecraft.tags.ItemTags.AXES)");
        requireAll(lumberjack, "isLoadedStoragePos(BlockPos pos)", "hasFullChunk(serverLevel, pos)",
                "storageScanY", "int probes = 0", "probes++", "SCAN_BLOCKS_PER_TICK = 64",
                "MAX_CACHED_STORAGES = 128", "if (inspectedStorageRefs++ >= MAX_CACHED_STORAGES)");
        requireBefore(lumberjack, "probes++", "var blockState = level().getBlockState(checkPos)",
                "storage scan state read occurs before hard probe accounting");
        // Both markers are comment lines, so editing either comment text in the entity file makes
        // between throw a missing-section error.
        String storageTick = between(lumberjack, "// Handle incremental storage scanning",
                "// Always tick smart navigation");
        requireAll(storageTick, "tickStorageScan();", "startStorageScan();",
                "Storage discovery is cooperative background work");
        // Any early return inside the storage-scan section fails the check, since the message says
        // it would starve the normal work state machine.
        require(!storageTick.contains("return;"),
                "bounded storage discovery still starves the normal work state machine");
        // At least three separate places must repeat this exact guard, so adding a new caller
        // without it does not fail, but removing one from an existing caller does.
        require(count(lumberjack, "(!storageScanned || cachedStorages.isEmpty()) && !storageScanInProgress") >= 3,
                "background storage scan can be reset by a concurrent deposit/pickup helper");
        requireBefore(lumberjack, "if (!isInWorkArea(current)) continue",
                "BlockState currentState = serverLevel.getBlockState(current)",
                "legacy BFS reads outside the owned area");
        requireAll(lumberjack, "enqueueLegacyTreeNeighbor", "!hasFullChunk(serverLevel, candidate)",
                "MAX_TREE_BFS_PROBES = 2048", "treeLogs.clear();");
        requireAll(lumberjack, "PLANTABLE_STATE_READS_PER_TICK = 32",
                "PLANTABLE_CANDIDATE_CHECKS_PER_TICK = 32", "plantableScanCursor",
                "plantableScanCooldown", "iv_lj_plant_cursor",
                "reads < PLANTABLE_STATE_READS_PER_TICK", "hasFullChunk(serverLevel, ground)",
                "PLANTABLE_MISS_COOLDOWN_TICKS = 200");
        String plantable = between(lumberjack, "private BlockPos findPlantableSpot()",
                "private boolean isSaplingAt");
        // Within findPlantableSpot the inspection counter must be incremented before the chunk
        // check, so unloaded candidates still use up the per-tick budget.
        requireBefore(plantable, "inspected++;", "hasFullChunk(serverLevel, ground)",
                "unloaded plant candidates bypass the hard per-tick inspection budget");
        String legacyBfs = between(lumberjack, "private boolean buildTreeLogs(BlockPos base)",
                "private boolean enqueueLegacyTreeNeighbor");
        // The probe budget check must precede the work-area skip, so skipped positions are still
        // counted against MAX_TREE_BFS_PROBES.
        requireBefore(legacyBfs, "if (++probes > MAX_TREE_BFS_PROBES)",
                "if (!isInWorkArea(current)) continue",
                "legacy BFS skip paths bypass the hard probe budget");
        requireAll(lumberjack, "MAX_REGISTRY_TREE_CANDIDATES_PER_PAGE = 64",
                "MAX_REGISTRY_TREE_CHUNKS_PER_PAGE = 8", "MAX_PENDING_TREES = 16",
                "claimNearestTreePage(", "registryTreeQueryCursor", "cohort");
        requireAll(lumberjack, "private static boolean hasFullChunk(", "getChunkSource().getChunkNow(",
                "naturalTreeReadiness(", "NaturalTreeReadiness.NOT_READY", "NaturalTreeReadiness.INVALID");
        // Forbids these three substrings anywhere in the entity file, comments included, so only
        // the hasFullChunk helper is left for chunk presence.
        require(!lumberjack.contains(".hasChunk(") && !lumberjack.contains("hasChunkAt(")
                        && !lumberjack.contains(".isLoaded("),
                "lumberjack uses ticket-level chunk presence before state access");
        // between slices the method first, so the chunk guard must come before the first state
        // read inside that method only.
        requireBefore(between(lumberjack, "private boolean breakLogAndCollect(BlockPos pos)",
                        "private boolean mayDestroyLegacyBlock("), "hasFullChunk(serverLevel, pos)", "getBlockState(pos)",
                "log mutation reads state before its FULL-ready guard");
        requireBefore(between(lumberjack, "private boolean tryDestroyLegacyNaturalBlock(BlockPos pos, boolean dropItems)",
                        "private void rememberDeniedLegacyBlock("), "hasFullChunk(serverLevel, pos)", "getBlockState(pos)",
                "natural-block mutation reads state before its FULL-ready guard");
        requireBefore(between(lumberjack, "private boolean isBeeNest(BlockPos pos)",
                        "private void harvestBeeNest(BlockPos pos)"), "hasFullChunk(serverLevel, pos)", "getBlockState(pos)",
                "bee helper reads state before its FULL-ready guard");
        requireBefore(between(lumberjack, "private void harvestBeeNest(BlockPos pos)",
                        "private void clearBlockingBlocks()"), "hasFullChunk(serverLevel, pos)", "getBlockState(pos)",
                "bee mutation reads state before its FULL-ready guard");
        requireAll(lumberjack, "releaseAllPendingTreeClaims()", "releaseClaimsForEntityRemoval()",
                "public void remove(net.minecraft.world.entity.Entity.RemovalReason reason)",
                "renewTreeLease(serverLevel, claimedBase, LumberjackEntity.this.getUUID())",
                "isValidatedLegacyTreeLog(pos)", "isValidatedLegacyCanopyBlock(pos)",
                "state.is(net.minecraft.world.level.block.Blocks.BEE_NEST)");
        requireAll(lumberjack, "enum DescentGroundState", "suspendedSafeDescent",
                "tickSuspendedSafeDescentOutsideGoal()", "renewSuspendedSafeDescentClaim(false)",
                "iv_lj_safe_descent", "iv_lj_safe_descent_base",
                "restoreSafeDescent(safeDescentBase, safeDescentSide)");
        // Exact counts: a second clear or unregister call anywhere in the file fails, which keeps
        // those operations in one helper each.
        require(count(lumberjack, "pendingTrees.clear();") == 1,
                "pending tree page claims are cleared outside the owner-release helper");
        require(count(lumberjack, "registry.unregisterTree(") == 1,
                "tree deregistration bypasses the owner-renewed seam");
        require(!lumberjack.contains("instanceof net.minecraft.world.level.block.BeehiveBlock"),
                "player-crafted beehives remain eligible as natural tree debris");
        // The slice runs from the goal class header to its first tick method, which covers the
        // goal's stop logic.
        String workStop = between(lumberjack,
                "class LumberjackWorkGoal extends net.minecraft.world.entity.ai.goal.Goal",
                "public void tick() {");
        require(!workStop.contains("!highOnLadder && claimedBase != null"),
                "high-ladder goal stop still leaks its registry claim");
        requireBefore(workStop, "if (claimedBase != null",
                "currentTreeBase = null;", "goal stop clears the claimed base before owner release");
        String lumberGoal = between(lumberjack,
                "class LumberjackWorkGoal extends net.minecraft.world.entity.ai.goal.Goal",
                "class IdleAtHomeGoal extends net.minecraft.world.entity.ai.goal.Goal");
        // Nested slice: stop() inside LumberjackWorkGoal, so the two ordering checks below ignore
        // any other stop method in the file.
        String safeStop = between(lumberGoal, "public void stop() {", "public void tick() {");
        requireBefore(safeStop, "if (claimedBase != null && groundState != DescentGroundState.VALIDATED)",
                ".releaseTree(claimedBase, LumberjackEntity.this.getUUID())",
                "elevated stop releases the owner claim before safe ground validation");
        requireBefore(safeStop, "beginSuspendedSafeDescent(", "currentTreeBase = null;",
                "elevated stop clears tree identity before suspended descent");
        // Restricts the floor-chunk ordering check to the ground probe method.
        String groundProbe = between(lumberGoal, "private DescentGroundState probeValidatedGround(",
                "private boolean hasFullBottomExitFootprint(");
        requireBefore(groundProbe, "hasFullChunk(serverLevel, pos.below())",
                "serverLevel.getBlockState(floorPos)", "safe-descent ground probe reads before the floor chunk is FULL-now");
        String suspendedTick = between(lumberGoal, "private void tickSuspendedSafeDescent()",
                "private void tickSuspendedSafeDescentOutsideGoal()");
        requireBefore(suspendedTick, "renewSuspendedSafeDescentClaim(false)", "tickDescending()",
                "suspended descent does not heartbeat its retained claim");
        String legacyCut = between(lumberjack, "private void tickCuttingDown()",
                "private boolean hasLadderAttached(BlockPos logPos)");
        requireBefore(legacyCut, "hasFullChunk(serverLevel, logToCut)",
                "serverLevel.getBlockState(logToCut)", "unavailable planned logs are treated as absent");
        // The plain isLog check is forbidden in the cutting method because it cannot tell an
        // unloaded log from a removed one.
        require(!legacyCut.contains("if (!isLog(logToCut))"),
                "planned-log removal still conflates unavailable and absent");
        // The end marker is a literal comment in the entity file and must stay verbatim.
        String finishLegacy = between(lumberjack, "private void finishTreeCutting()",
                "// L2 FIX: removed dead tickTreeClimbing");
        requireBefore(finishLegacy, "for (BlockPos treeLog : treeLogs)",
                "treeLogs.removeIf(", "completion filters the cut graph before all chunks are FULL-ready");
        String ladderClear = between(lumberjack, "private boolean clearBlocksBehindWhileClimbing(BlockPos currentLadderPos)",
                "private void tickReplanting()");
        requireBefore(ladderClear, "hasFullChunk(serverLevel, behind)", "serverLevel.getBlockState(behind)",
                "ladder clearance reads state before the FULL-ready guard");
        requireAll(ladderClear, "treeLogs.contains(behind)", "treeLogs.contains(pos)",
                "isValidatedLegacyCanopyBlock(behind)", "isValidatedLegacyCanopyBlock(pos)");
        require(!lumberjack.contains("getUnassignedTreesInArea(serverLevel"),
                "lumberjack still materializes the complete registry result");
        requireAll(registry, "record ClaimedTreePage", "claimNearestTreePage(", "Math.min(64, maxCandidates)",
                "Math.min(16, maxChunks)", "assignTree(level, nearest, workerId)");
        requireAll(registry, "class SaplingPageCursor", "record SaplingPage(",
                "nextLoadedSaplingPage(", "int inspectionCap = Math.min(256, maxInspected)",
                "cursor.lastPacked = packed", "inspected++");
        String saplingPage = between(registry, "public SaplingPage nextLoadedSaplingPage(",
                "// ============ Chunk Scanning");
        // Inside the sapling page method the counter must rise before the loaded-chunk lookup, so
        // unloaded entries count toward the page cap.
        requireBefore(saplingPage, "inspected++;", "getChunkSource().getChunkNow(",
                "unloaded sapling entries bypass the global fallback page budget");
        requireAll(registryEvents, "SAPLING_PAGE_INSPECTIONS = 256", "SAPLING_PAGE_LOADED = 10",
                "newSaplingPageCursor()", "nextLoadedSaplingPage(");
        require(!registryEvents.contains("registry.getAllSaplings()"),
                "periodic sapling fallback still materializes the global registry");
        // Runs a pure simulation rather than a text check; it reads no source.
        verifySparseSaplingCursorBudget();
        requireAll(abstractRegistry, "getLoadedChunkEntry(", "getChunkSource().getChunkNow(chunkX, chunkZ) == null",
                "MAX_COLD_INSPECTIONS_PER_TICK = 4096", "inspected++");

        requireAll(bridge, "volatile boolean runtimeBroken", "tokenConstructor", "queryNearest.invokeExact",
                "speciesKey.invokeExact", "release.invokeExact");
        // The last checked fragment pins the stroke timing to a symmetric distance from the
        // midpoint of progress.
        requireAll(timing, "DURATION_TICKS = 18.0F", "IMPACT_TICK = 9.0F",
                "Math.abs(progress(localTicks) - 0.5F)");
        System.out.println("LumberjackHardeningSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        // Converts the forward slashes in the relative path to the platform separator so the same
        // names work on every OS.
        Path file = root.resolve(relative.replace('/', File.separatorChar));
        // Checking for a regular file first gives a message that names the missing path, instead
        // of an I/O exception from readString.
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Stops at the first missing fragment, so only that fragment is reported.
     */
    private static void requireAll(String source, String... fragments) {
        for (String fragment : fragments) {
            require(source.contains(fragment), "missing source contract: " + fragment);
        }
    }

    /**
     * The second fragment is searched from the start of the first one's first occurrence, so the
     * check passes if any occurrence of second follows it. For example, in "x A y B" with first
     * "A", a "B" at 6 passes even if another "B" appeared before "A". If first is absent, firstAt
     * is -1 and the check fails.
     */
    private static void requireBefore(String source, String first, String second, String message) {
        int firstAt = source.indexOf(first);
        int secondAt = source.indexOf(second, Math.max(0, firstAt));
        require(firstAt >= 0 && secondAt > firstAt, message);
    }

    /**
     * The end marker is the first occurrence at or after the start marker and is excluded from the
     * result; a missing marker or an end not after the start throws with both markers named.
     */
    private static String between(String source, String start, String end) {
        int startAt = source.indexOf(start);
        int endAt = source.indexOf(end, Math.max(0, startAt));
        require(startAt >= 0 && endAt > startAt, "missing source-contract section: " + start + " -> " + end);
        return source.substring(startAt, endAt);
    }

    /**
     * Counts non-overlapping matches because the search resumes after each whole match, so "aaa"
     * holds "aa" once.
     */
    private static int count(String source, String fragment) {
        int total = 0;
        for (int at = source.indexOf(fragment); at >= 0; at = source.indexOf(fragment, at + fragment.length())) {
            total++;
        }
        return total;
    }

    /** Simulates a large unloaded prefix with one loaded tail entry and checks the per-page cap still reaches it. */
    private static void verifySparseSaplingCursorBudget() {
        // 100001 entries with a cap of 256 need 391 pages: 390 full pages cover 99840 entries, and
        // the page with pages == 390 inspects the last 161 and reaches the loaded tail.
        int total = 100001;
        int cap = 256;
        int cursor = 0;
        boolean foundLoadedTail = false;
        // The page limit allows one page beyond the 391 needed, and the loop ends as soon as the
        // tail is found.
        for (int pages = 0; !foundLoadedTail && pages <= 391; pages++) {
            int inspected = 0;
            while (cursor < total && inspected < cap) {
                // Only the final entry counts as loaded, which models a long unloaded prefix in
                // front of it.
                boolean loaded = cursor == total - 1;
                cursor++;
                inspected++;
                if (loaded) foundLoadedTail = true;
            }
            // The inner loop condition already keeps inspected within cap; this check makes that
            // invariant explicit for each page.
            require(inspected <= cap, "sparse sapling page exceeded inspection cap");
        }
        // Fails if the page limit ran out before the cursor reached the last entry.
        require(foundLoadedTail, "loaded sapling tail starved behind unloaded prefix");
    }

    /**
     * An explicit throw works without enabling assertions with -ea, unlike the assert statement.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }

}
