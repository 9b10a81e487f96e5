/*
 * Checks that a set of Java sources keeps agreed text patterns, acting as a contract test for a
 * citizen build manager, its chat handler and several world and event classes. main reads each
 * source as a string and cuts single method bodies out of the manager with marker-bounded slices.
 * It then asserts that fragments are present, absent, counted or in a given order, and the first
 * failing check throws AssertionError. With a compiled classpath as a second argument, it also
 * runs the JDK javap tool on two compiled classes to check method descriptors and call sites. It
 * prints an OK line only when every check has passed.
 */
package com.fenravan.iv.citizen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as a plain program, not under a test framework: a failed check leaves main as an uncaught
 * AssertionError, so the JVM prints the message and exits with a non-zero status.
 */
public final class RentalCitizenChatAbiSourceContractSelfTest {
    /**
     * The private constructor stops instances from being made; every member is static.
     */
    private RentalCitizenChatAbiSourceContractSelfTest() {
    }

    /**
     * Checks run strictly in source order and the first failure ends the run, so a later check is
     * reached only when all earlier ones pass. args[0] is an optional source root and args[1] an
     * optional compiled classpath.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the root is the relative path src/main, resolved against the working
        // directory, so a bare run must start from the project root.
        Path mainRoot = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        // Each source is read as one UTF-8 string before any check runs; a path that does not
        // exist makes Files.readString throw, and main passes that IOException on.
        String manager = read(mainRoot,
                "java/com/fenravan/iv/citizen/RentalCitizenBuildManager.java");
        String chat = read(mainRoot,
                "java/com/fenravan/iv/event/RentalCitizenChatHandler.java");
        String citizenEvents = read(mainRoot,
                "java/com/fenravan/iv/event/CitizenEventHandler.java");
        String bellRegistry = read(mainRoot,
                "java/com/fenravan/iv/registry/BellRegistry.java");
        String bellEvents = read(mainRoot,
                "java/com/fenravan/iv/event/BellRegistryEventHandler.java");
        String surfaceMap = read(mainRoot,
                "java/com/fenravan/iv/world/surface/SurfaceMapRegistry.java");
        String surfaceChunk = read(mainRoot,
                "java/com/fenravan/iv/world/surface/SurfaceChunk.java");
        String surfaceEvents = read(mainRoot,
                "java/com/fenravan/iv/event/SurfaceMapEventHandler.java");
        String surfaceCold = read(mainRoot,
                "java/com/fenravan/iv/world/surface/SurfaceColdStorage.java");
        String scanScheduler = read(mainRoot,
                "java/com/fenravan/iv/performance/ChunkScanScheduler.java");
        String buildCommands = read(mainRoot,
                "java/com/fenravan/iv/citizen/BuildCommandHandler.java");
        String createCity = read(mainRoot,
                "java/com/fenravan/iv/citizen/CreateCityManager.java");
        String actions = read(mainRoot,
                "java/com/fenravan/iv/net/handler/RentalCitizenActionC2SHandler.java");
        // From here on, slices cut one method body out of the manager: each runs from its start
        // marker up to the first end marker after it, so later checks search only that body. If a
        // marker's text changes, slice throws before any check on that body runs.
        String bellTick = slice(manager,
                "private void tickSearchingBell()",
                "private BlockPos findNearestVillage()");
        // This slice ends at a section banner comment rather than at the next method signature, so
        // the banner text is part of the contract.
        String bellScan = slice(manager,
                "private BlockPos findNearestBell()",
                "// ==================== MINING SHAFT SYSTEM");
        String abandonDepot = slice(manager,
                "private void abandonStarterStorage(String reason)",
                "private BuildState resumeStateAfterStarterStorage()");
        String layerMining = slice(manager,
                "private boolean tickLayerMining(",
                "private BlockPos findLocalLayerStoneTarget(");
        String stuckRecovery = slice(manager,
                "private void handleStuck()",
                "private void holdItem(Item item)");
        String depotCheck = slice(manager,
                "private boolean ensureStarterStorageStillStands()",
                "private void leaveStarterStorageFor(BuildState errand)");
        // The tick() slice holds the per-tick dispatch; several ordering checks below compare
        // positions inside it.
        String tickHead = slice(manager,
                "public void tick()",
                "private void reportDeadTick(");
        String mineExit = slice(manager,
                "private boolean handlePendingMineExit()",
                "private void updateMineExitProgress()");
        String depotBuild = slice(manager,
                "private void tickBuildingStarterStorage()",
                "private boolean ensureStarterCraftingTable(");
        String heartbeat = slice(manager,
                "private void logStateHeartbeat()",
                "private String describeDepot()");
        String nearScan = slice(manager,
                "private BlockPos findNearestGatherBlock()",
                "private NeighborAirProbe hasAirNeighbor(");
        String stoneTick = slice(manager,
                "private void tickGatheringStone()",
                "private void tickDiggingDown()");
        // Presence checks over the whole manager: a registry keyed by UUID, the chat accessors,
        // the chat session calls and tree cleanup calls. Constants are matched with their literal
        // values, so a changed value such as BELL_SCAN_BUDGET = 2048 no longer contains the marker
        // and fails.
        requireAll(manager,
                "Map<UUID, RentalCitizenBuildManager> INSTANCES",
                "getByCitizenUuid(UUID citizenUuid)",
                "unload(RentalCitizenEntity citizen)",
                "remove(RentalCitizenEntity citizen)",
                "findAwaitingInputFor(ServerPlayer player)",
                "getCitizenEntityId()",
                "getCitizenEntity()",
                "isAwaitingChatInput()",
                "shouldKeepChatSessionOpen()",
                "playerUuid.equals(manager.citizen.getOwnerUUID())",
                "manager.level == player.serverLevel()",
                "processQueuedChatReply();",
                "RentalCitizenChatHandler.pollQueuedReply(citizen.getUUID())",
                "RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen)",
                "RentalCitizenChatHandler.endChatSession(",
                "ownerUuid, removed.citizen.getUUID())",
                "releaseAllPendingTreeClaims()",
                "BELL_SCAN_BUDGET = 4096",
                "BELL_APPROACH_STALL_TICKS = 240",
                "MAX_REJECTED_BELL_TARGETS = 256",
                "MAX_BLOCKED_TREE_WORK_BLOCKS = 512",
                "MAX_DEFERRED_TREE_CLEANUP_ATTEMPTS = 5",
                "rememberRejectedTreeWorkBlock(",
                "BARE_HANDED_WORK_FACTOR = 3",
                "treeWorkCooldown(",
                "tickDeferredTreeAccessCleanup()",
                "!isActiveTreeSafetyDescent() && tickDeferredTreeAccessCleanup()",
                "citizen.setNoGravity(false);");
        // Fails if the registry map is declared with Integer keys; together with the UUID-keyed
        // marker above, this pins the key type.
        if (manager.contains("Map<Integer, RentalCitizenBuildManager> INSTANCES")) {
            throw new AssertionError("manager registry still uses transient entity IDs");
        }
        // The chat handler must key its sessions by UUID, resolve managers through the citizen
        // UUID and subscribe to its event at the highest priority.
        requireAll(chat,
                "Map<UUID, ChatSession> activeChatSessions",
                "startChatSession(UUID playerUUID, RentalCitizenEntity citizen)",
                "RentalCitizenBuildManager.getByCitizenUuid(session.citizenUuid())",
                "RentalCitizenBuildManager.findAwaitingInputFor(player)",
                "manager.getCitizenEntity()",
                "manager.shouldKeepChatSessionOpen()",
                "@SubscribeEvent(priority = EventPriority.HIGHEST)");
        // Both chunk-unload and player-unload removal reasons must appear, together with the call
        // that unloads a manager for the entity.
        requireAll(citizenEvents,
                "RemovalReason.UNLOADED_TO_CHUNK",
                "RemovalReason.UNLOADED_WITH_PLAYER",
                "RentalCitizenBuildManager.unload(rental)");
        // Each of the three chat entry points must hand the citizen entity itself to
        // startChatSession.
        requireAll(buildCommands,
                "RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen)");
        requireAll(createCity,
                "RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen)");
        requireAll(actions,
                "RentalCitizenChatHandler.startChatSession(playerUUID, rc)");
        // Fails if any entry point uses the call shape that passes an integer entity id instead of
        // the entity.
        if (buildCommands.contains("startChatSession(player.getUUID(), citizen.getId())")
                || createCity.contains("startChatSession(player.getUUID(), citizen.getId())")
                || actions.contains("startChatSession(playerUUID, citizenId)")) {
            throw new AssertionError("a Rental chat entry point still stores a transient entity ID");
        }
        // The bell tick needs a scan-running guard, a stall rejection with its reason text, an
        // owner access check and a checked destroyBlock call.
        requireAll(bellTick,
                "else if (!bellScanActive)",
                "rejectCurrentBellTarget(\"approach stalled\")",
                "isBlockAccessibleToOwner(bell)",
                "if (!level.destroyBlock(bell, false, citizen))");
        // The bell scan must step through a cursor that is capped by BELL_SCAN_BUDGET on each
        // call, skip chunks that are not full, skip rejected or inaccessible positions, and reset
        // when it is done.
        requireAll(bellScan,
                "while (bellScanCursor < total && inspected < BELL_SCAN_BUDGET)",
                "if (!hasFullChunk(pos)) continue",
                "rejectedBellTargets.contains(pos.asLong())",
                "!isBlockAccessibleToOwner(pos)",
                "resetBellScan()");
        // Chunk readiness inside the bell scan must come from hasFullChunk; any level.isLoaded
        // call in that slice fails.
        if (bellScan.contains("level.isLoaded(pos)")) {
            throw new AssertionError("bell search still treats ticket presence as FULL-ready state access");
        }
        // Fails if the bell scan holds a loop over a whole radius in x; the cursor-and-budget loop
        // required above takes its place.
        if (bellScan.contains("for (int dx = -radius; dx <= radius; dx++)")) {
            throw new AssertionError(
                    "bell search regressed to the unbounded 129x129x25 single-tick scan");
        }
        // abandonStarterStorage must not set the built flag; it has to mark the depot abandoned
        // and schedule a retry a fixed number of ticks after the current game time.
        if (abandonDepot.contains("starterStorageBuilt = true")) {
            throw new AssertionError("abandonStarterStorage() claims the depot is built again");
        }
        requireAll(abandonDepot,
                "starterStorageAbandoned = true",
                "starterStorageRetryTick = level.getGameTime() + STARTER_DEPOT_RETRY_TICKS");
        // The abandoned flag must be written and read back under the same tag key, and the depot
        // chests must be merged into the known storage list.
        requireAll(manager,
                "tag.putBoolean(\"StarterStorageAbandoned\", starterStorageAbandoned)",
                "starterStorageAbandoned = tag.getBoolean(\"StarterStorageAbandoned\")",
                "knownStorageChests.addAll(starterStorageChests)",
                "private void leaveStarterStorageFor(BuildState errand)");
        // Layer mining must route through navigateToStand, keep a failure limit and record
        // unreachable targets by their packed long position.
        requireAll(layerMining,
                "boolean routed = com.fenravan.iv.pathfinding.WorkInteractionHelper.navigateToStand(",
                "STONE_APPROACH_FAIL_LIMIT",
                "unreachableLayerTargets.add(target.asLong())");
        // Stuck recovery needs a branch for stone gathering while digging down, and that branch
        // must call abandonShallowStoneDigSpot.
        requireAll(stuckRecovery,
                "state == BuildState.GATHERING_STONE && isDiggingDown",
                "abandonShallowStoneDigSpot()");
        // Ordering checks compare where each marker first appears in its slice.
        int depotGuard = tickHead.indexOf("ensureStarterStorageStillStands()");
        int awaitingGate = tickHead.indexOf(
                "if (state == BuildState.IDLE || state == BuildState.COMPLETED "
                        + "|| state.name().startsWith(\"AWAITING\"))");
        // Both markers must be found and the depot check must come first. For example, offsets 120
        // and 300 pass; a marker that is not found gives -1 and fails.
        if (depotGuard < 0 || awaitingGate < 0 || depotGuard >= awaitingGate) {
            throw new AssertionError(
                    "the depot check no longer runs before the AWAITING early-return in tick()");
        }
        // While the citizen is not in an AWAITING state, the depot check must return false early,
        // and it must also clear journeyAskedFor.
        requireAll(depotCheck,
                "boolean waitingOnOwner = state.name().startsWith(\"AWAITING\")",
                "if (!waitingOnOwner) return false;",
                "journeyAskedFor = null;");
        // The mine exit slice must hold a null test on staircaseStart and the give-up tick
        // constant.
        requireAll(mineExit,
                "staircaseStart == null",
                "MINE_EXIT_GIVE_UP_TICKS");
        // The earliest null guard of either polarity must precede the first dereference.
        int mineExitNullGuard = Math.min(
                mineExit.indexOf("staircaseStart == null") < 0
                        ? Integer.MAX_VALUE : mineExit.indexOf("staircaseStart == null"),
                mineExit.indexOf("staircaseStart != null") < 0
                        ? Integer.MAX_VALUE : mineExit.indexOf("staircaseStart != null"));
        // A guard that is not found becomes Integer.MAX_VALUE, so Math.min picks whichever form is
        // present. For example, "== null" at 400 with no "!= null" gives a guard of 400, and a
        // getY() call at 350 then fails.
        int mineExitNullDeref = mineExit.indexOf("staircaseStart.getY()");
        // A slice with no getY() dereference also fails, because its -1 is rejected outright.
        if (mineExitNullDeref < 0 || mineExitNullDeref <= mineExitNullGuard) {
            throw new AssertionError(
                    "handlePendingMineExit() dereferences staircaseStart before the null guard again");
        }
        // Once the column top is reached the mine session must end, and the next exit action and
        // the work cooldown are each spaced by fixed tick counts.
        requireAll(mineExit,
                "if (hasReachedSafeShaftExit(staircaseStart)",
                "finishMineSession(next);",
                "nextMineExitActionTick = now + 20;",
                "workCooldown = Math.max(workCooldown, 2);");
        // When there is no shaft start or no tracked ladders, the exit must fall back to scanning
        // the world for a ladder column.
        requireAll(mineExit,
                "staircaseStart == null || shaftLadders.isEmpty()",
                "adoptLadderColumnFromWorld()");
        requireAll(manager,
                "private boolean adoptLadderColumnFromWorld()");
        // The first ladder scan call must come before the first use of the give-up constant. If
        // the give-up constant is not found, rescueAt is -1, which is never greater than adoptAt,
        // so the check fails.
        int adoptAt = mineExit.indexOf("adoptLadderColumnFromWorld()");
        int rescueAt = mineExit.indexOf("MINE_EXIT_GIVE_UP_TICKS");
        if (adoptAt < 0 || rescueAt <= adoptAt) {
            throw new AssertionError(
                    "the world ladder scan must run before the exit gives up, not after");
        }
        // Walking out must go through smartNavigateTo and must return false as soon as no route is
        // found.
        requireAll(manager,
                "private boolean tryWalkOutOfMine() {",
                "if (!citizen.smartNavigateTo(target, 1.0D)) return false;");
        // The walk-out attempt must appear before the material recovery branch in the mine exit
        // body.
        int walkOutAt = mineExit.indexOf("tryWalkOutOfMine()");
        int miningFallbackAt = mineExit.indexOf("if (materialMineExitRecovery) {");
        if (walkOutAt < 0 || miningFallbackAt <= walkOutAt) {
            throw new AssertionError("the mine exit must try walking out before it freezes the body for a local block rescue");
        }
        // A slice used only once: walking out must compare its no-progress counter against the dig
        // fallback threshold.
        requireAll(slice(manager, "private boolean tryWalkOutOfMine()",
                        "private void logBlockedMineExit("),
                "mineExitNoProgressTicks >= MINE_EXIT_DIG_FALLBACK_TICKS");
        // Freezing movement must zero the forward input and clear the jump flag; the shaft descent
        // must call it.
        requireAll(manager,
                "private void freezeVanillaMovement()",
                "citizen.setZza(0.0F);",
                "citizen.setJumping(false);");
        String descend = slice(manager, "private void descendOneBlockInMiningShaft()",
                "private boolean needsDeepOreMining()");
        requireAll(descend, "freezeVanillaMovement();");
        // requestMineExit must start an exit only when a shaft start exists and the citizen is
        // underground or off the exit ground; it must store the next state and clear both descent
        // flags.
        String requestExit = slice(manager, "private void requestMineExit(BuildState nextState)",
                "private boolean isUnderground()");
        requireAll(requestExit,
                "staircaseStart != null && (isUnderground() || !isOnSafeShaftExitGround())",
                "pendingMineExitState = nextState;");
        // Marks that mining states only trigger an exit while the citizen is still inside the
        // shaft, that the lip test delegates to RentalShaftExitProgress, and that a dig spot is
        // vetted before use.
        requireAll(manager,
                "if (isMiningState(state) && staircaseStart != null && isUnderground() && !alreadyOutOfShaft) {",
                "boolean alreadyOutOfShaft = hasReachedSafeShaftExit(staircaseStart);",
                "RentalShaftExitProgress.isSafeShaftLipExit(",
                "return (atLip || isAtLoadedOpenSurface()) && isOnSafeShaftExitGround();",
                "if (isViableDigSpot(center)) {",
                "private boolean isViableDigSpot(BlockPos pos)");
        // The footing check is collision based: the body box must be free, and the same box moved
        // 0.08 blocks down must collide. It also needs a full footprint, a Y no more than 0.125
        // below the surface, and no narrow shaft or enclosed pit.
        String exitFooting = slice(manager,
                "private boolean isOnSafeShaftExitGround()",
                "private boolean hasReachedSafeShaftExit(BlockPos column)");
        requireAll(exitFooting,
                "level.noCollision(citizen, body)",
                "!level.noCollision(citizen, body.move(0, -0.08D, 0))",
                "!hasFullFootprint(here, 1)",
                "if (citizen.getY() + 0.125D < surfaceY) return false;",
                "return !isInNarrowShaft() && !isInLocalEnclosedPit();");
        // The near scan must rank candidates through gatherPriorityTier and must check the cached
        // exposed stone with the wider mineable predicate.
        requireAll(manager,
                "private int gatherPriorityTier(BlockPos pos)");
        requireAll(nearScan,
                "gatherPriorityTier(pos)",
                "isMineableGatherBlock(cachedExposedStonePos)");
        // Neither the near scan nor the stone tick may call isStoneGatherBlock, which keeps
        // selection on the wider mineable predicate.
        if (nearScan.contains("isStoneGatherBlock(")) {
            throw new AssertionError(
                    "the near gather scan narrowed back to the ordered stone family only");
        }
        if (stoneTick.contains("isStoneGatherBlock(")) {
            throw new AssertionError(
                    "tickGatheringStone() selects on the narrow stone predicate again");
        }
        // The exact tier assignment text for ore may not appear anywhere in the manager, so the
        // ranking lives only in gatherPriorityTier.
        if (manager.contains("else if (isOreBlock(st)) tier = 2;")) {
            throw new AssertionError(
                    "findLocalLayerStoneTarget() re-implements the gather priority ranking");
        }
        // Fails if any of these four declaration signatures appears in the manager; each is
        // matched as text, so a commented-out copy fails too.
        for (String gone : new String[]{
                "private BlockPos findShallowStoneLayerTarget(",
                "private boolean canBreakAny(",
                "private boolean canBreakSoft(",
                "private boolean isMineable(BlockPos pos)"}) {
            if (manager.contains(gone)) {
                throw new AssertionError("removed helper came back: " + gone);
            }
        }
        // Only call statements count, because the declaration reads "handleStuck() {" without a
        // semicolon; exactly one call statement must exist.
        if (countOccurrences(manager, "handleStuck();") != 1) {
            throw new AssertionError(
                    "handleStuck() has more than one caller again - two stall detectors, one recovery");
        }
        // Any substring stuckTicks fails, including a longer name such as stuckTicksMax or a
        // mention in a comment.
        if (manager.contains("stuckTicks")) {
            throw new AssertionError(
                    "the second position-only stall detector is back");
        }
        // The biome search must have a handler, an active switch case that dispatches to it, a
        // sand source finder and a local sand search limit.
        requireAll(manager,
                "private void tickSearchingBiome()",
                "case SEARCHING_BIOME -> tickSearchingBiome();",
                "private BlockPos findNearestSandSource()",
                "SAND_LOCAL_SEARCH_LIMIT");
        // A commented-out copy of the switch case fails even while the live case is present.
        if (manager.contains("// case SEARCHING_BIOME -> tickSearchingBiome();")) {
            throw new AssertionError(
                    "SEARCHING_BIOME is reachable with its handler commented out again");
        }
        // Matches only this exact two-line layout, including the newline and its run of spaces.
        if (manager.contains("state = BuildState.SEARCHING_BIOME;\n"
                + "                                targetBiomeType = BiomeType.DESERT;")) {
            throw new AssertionError(
                    "the sand journey hardcodes a desert again instead of the nearest sand terrain");
        }
        // The stone tick must mention the incremental scan flag and the branch label used while
        // the sand scan runs.
        requireAll(stoneTick,
                "exposedStoneScanActive",
                "gather:sand-scan-running");
        // When only ordered material is wanted, any target outside tier 1 is refused, sand and red
        // sand get their own branch, and a travel-decision wait message exists.
        requireAll(stoneTick,
                "boolean orderedMaterialOnly = isOrderedMaterialOnly();",
                "orderedMaterialOnly && gatherPriorityTier(currentMiningTarget) != 1",
                "targetStoneItem == Items.SAND || targetStoneItem == Items.RED_SAND",
                "waiting on the travel decision");
        // Fails if the ordered-material test is combined with a not-digging-down test in a single
        // if condition.
        if (stoneTick.contains("if (orderedMaterialOnly && !isDiggingDown)")) {
            throw new AssertionError(
                    "every specific stone prerequisite is trapped in the sand travel wait again");
        }
        // Ordered-material-only mode must hold exactly when the fetch source is surface stone
        // mining and a target item is set.
        requireAll(manager,
                "private boolean isOrderedMaterialOnly() {",
                "return fetchSource == FetchSource.MINE_SURFACE_STONE && fetchTargetItem != null;");
        // The refusal line must appear exactly twice, one copy per scan; a third copy, or just
        // one, fails.
        if (countOccurrences(manager, "if (orderedOnly && tier != 1) continue;") != 2) {
            throw new AssertionError(
                    "the near sweep and the wide scan no longer both refuse non-ordered material themselves");
        }
        requireAll(manager,
                "private void rememberUnreachableGatherBlock(BlockPos pos, String reason)");
        // The stone tick must call rememberUnreachableGatherBlock exactly three times; a fourth
        // call fails as surely as a missing one.
        if (countOccurrences(stoneTick, "rememberUnreachableGatherBlock(") != 3) {
            throw new AssertionError(
                    "not every give-up in tickGatheringStone records the block it abandoned");
        }
        // The tier function slice ends where the near gather finder begins, so the checks below
        // only look at the ranking code.
        String tierFn = slice(manager,
                "private int gatherPriorityTier(BlockPos pos)",
                "private BlockPos findNearestGatherBlock()");
        // The ranking must consult the blocked tree work set by packed position.
        requireAll(tierFn, "blockedTreeWorkBlocks.contains(pos.asLong())");
        requireAll(manager,
                "private BlockPos findNearbyGatherBlock()",
                "NEAR_GATHER_SCAN_RADIUS",
                "NEAR_GATHER_SCAN_MIN_DY");
        // The cheap local sweep must be called before the first mention of the wide scan flag in
        // the near scan body.
        int nearFirst = nearScan.indexOf("findNearbyGatherBlock()");
        int wideScan = nearScan.indexOf("exposedStoneScanActive");
        if (nearFirst < 0 || wideScan <= nearFirst) {
            throw new AssertionError(
                    "the wide incremental scan runs before the cheap sweep around the worker again");
        }
        // The wide scan must index a static table of outward offsets as index divided by the
        // vertical span, and the column-divided-by-width form may not appear.
        requireAll(manager, "private static int[][] outwardScanOffsets()");
        requireAll(nearScan, "outwardScanOffsets()[index / vertical]");
        if (nearScan.contains("int dxIndex = column / width;")) {
            throw new AssertionError(
                    "the wide scan iterates the box corner-first again instead of nearest-first");
        }
        // Stone gathering must only move on instead of digging down when it is not already digging
        // and does not need deep ore.
        requireAll(stoneTick,
                "!isDiggingDown && !needsDeepOreMining()",
                "moving on rather than digging down");
        // The near scan must compare against the centre of its last completed scan and use that
        // result in a condition.
        requireAll(nearScan,
                "boolean sameGroundAsLastScan = lastCompletedScanCenter != null",
                "&& sameGroundAsLastScan");
        // Shaft supports must skip the item currently being gathered.
        String supportItem = slice(manager,
                "private Item getShaftSupportItem()",
                "private void tickRecovery()");
        requireAll(supportItem,
                "Item ordered = getActiveStoneGatherItem();",
                "if (gathering && item == ordered) continue;");
        // Fails when the first dirt mention is at or after the first cobblestone mention in the
        // support selection body.
        if (supportItem.indexOf("Items.DIRT") >= supportItem.indexOf("Items.COBBLESTONE")) {
            throw new AssertionError(
                    "shaft supports reach for cobblestone before dirt again");
        }
        // This slice starts at a comment line in the manager, so that comment text is itself part
        // of the contract.
        String depositTrip = slice(manager,
                "// The depot sits on the surface. Routing to it from the bottom of a hole cannot work",
                "depositApproachFailTicks = 0;");
        // Before travelling to deposit, the trip must try to climb out, with a bound on the climb,
        // and then approach the chest as a fixed work block.
        requireAll(depositTrip,
                "if (climbOutBeforeTravel()) {",
                "DEPOSIT_CLIMB_OUT_LIMIT",
                "if (!approachFixedBlockForWork(chest, 1.0D)) {");
        // The climb-out limit must appear before the chest approach call; for example, a limit at
        // offset 80 and the approach at 200 pass.
        if (depositTrip.indexOf("DEPOSIT_CLIMB_OUT_LIMIT")
                >= depositTrip.indexOf("if (!approachFixedBlockForWork(chest, 1.0D)) {")) {
            throw new AssertionError(
                    "the deposit climb-out is unbounded again");
        }
        // tick() must label its storage upkeep branch and report a tick that ends without progress
        // along with the position saved before storage.
        requireAll(tickHead,
                "branch(\"storage-upkeep\");",
                "reportDeadTick(state, posBeforeStorage);");
        // Depot approach failures must be counted and capped, retries cooled down, and an
        // unreachable depot logged with both positions.
        requireAll(manager,
                "DEPOSIT_APPROACH_FAIL_LIMIT",
                "DEPOSIT_RETRY_COOLDOWN_TICKS",
                "Cannot reach the depot at {} from {}");
        // Storage upkeep must return early unless a deposit trip is active or the inventory is
        // getting full, must check for surplus, and must pick a chest within the fixed shared
        // radius.
        requireAll(manager,
                "if (!storageDepositTripActive && !isInventoryGettingFull()) return false;",
                "if (!hasStorageSurplus())",
                "SHARED_STORAGE_RADIUS = 64",
                "BlockPos chest = selectNearbyStorageChest();");
        requireAll(manager, "private boolean climbOutBeforeTravel()");
        // Village and biome travel must each climb out before setting off.
        String villageTravelTick = slice(manager,
                "private void tickSearchingVillage()",
                "private void tickSearchingBell()");
        requireAll(villageTravelTick, "climbOutBeforeTravel()");
        String biomeTick = slice(manager,
                "private void tickSearchingBiome()",
                "private BlockPos findNearestBiome(");
        requireAll(biomeTick, "climbOutBeforeTravel()");
        // climbOut runs from the climb helper up to the biome tick; most of the checks from here
        // to the end of main use it.
        String climbOut = slice(manager,
                "private boolean climbOutBeforeTravel()",
                "private void tickSearchingBiome()");
        // With no shaft start the helper must take a branch that can return false.
        requireAll(climbOut,
                "if (staircaseStart == null) {",
                "return false;");
        // Without a ladder it must raise its target height to the surrounding surface, open a
        // climb column and rate-limit its report with a tick counter.
        requireAll(climbOut,
                "surfaceAround = Math.max(surfaceAround",
                "opening a climb column",
                "noLadderExitReportTicks");
        // Fails only on this exact pairing of branch label and return false, separated by a
        // newline and twelve spaces.
        if (climbOut.contains("branch(\"travel:below-ground-without-ladder\");\n            return false;")) {
            throw new AssertionError(
                    "climbOutBeforeTravel() gives up silently again instead of opening a way out");
        }
        // Stepping off the column must check ladder climbing through the navigation context,
        // refuse ground that is climbable below, and skip ladder sides and ladder floors.
        requireAll(manager, "private boolean stepOffShaftColumnOntoGround()");
        String stepOffFn = slice(manager,
                "private boolean stepOffShaftColumnOntoGround()",
                "private void updateMineExitProgress()");
        requireAll(stepOffFn, "citizen.getNavigationContext().isClimbingLadder()");
        requireAll(stepOffFn,
                "!ClimbableBlocks.isClimbable(belowState)",
                "if (level.getBlockState(side).is(Blocks.LADDER)) continue;",
                "if (floorState.is(Blocks.LADDER)) continue;");
        // The candidate list must add the recorded exit stand, when set, before any neighbour
        // offset is generated.
        String candidates = slice(manager,
                "private java.util.List<BlockPos> stepOffCandidates(BlockPos pos)",
                "private boolean stepOffShaftColumnOntoGround()");
        requireAll(candidates, "if (shaftExitStand != null) candidates.add(shaftExitStand);");
        // The first add of the exit stand must come before the first relative-offset expression;
        // for example, offsets 60 and 140 pass.
        if (candidates.indexOf("candidates.add(shaftExitStand)")
                >= candidates.indexOf("pos.relative(dir).above(dy)")) {
            throw new AssertionError(
                    "the landing the exit already proved has to be tried before the blind neighbours");
        }
        // The candidate ring must include offsets whose Chebyshev distance is not 2, checked by
        // this exact max-of-absolutes text.
        if (!candidates.contains("Math.max(Math.abs(dx), Math.abs(dz)) != 2")) {
            throw new AssertionError(
                    "without the wider ring a two by three shaft has no reachable rim");
        }
        // This slice ends at the start of a Javadoc comment, so that opening text of the comment
        // must stay as it is.
        String narrowShaft = slice(manager,
                "private boolean isInNarrowShaft()",
                "/** Whether an ordinary step");
        // The narrow shaft test must return false when the citizen can step away horizontally, and
        // the helper it calls must exist.
        requireAll(narrowShaft, "if (canStepAwayHorizontally(pos)) return false;");
        requireAll(manager, "private boolean canStepAwayHorizontally(BlockPos pos)");
        // Climb-out must test for a completed exit both at the shaft start and at the column it
        // has just left.
        requireAll(climbOut,
                "if (hasReachedSafeShaftExit(staircaseStart))",
                "if (hasReachedSafeShaftExit(exitedColumn))");
        // A log pattern for ticks that end without progress must exist with state, position and
        // branch placeholders.
        requireAll(manager, "dead tick in {} at {} - branch={}");
        String adopt = slice(manager,
                "private boolean adoptLadderColumnFromWorld()",
                "private void recoverShaftSessionAfterLoad()");
        // The adopted column's start must sit at the found top rung, and the text top + 1 may not
        // appear anywhere in that body.
        requireAll(adopt, "staircaseStart = new BlockPos(columnX, top, columnZ);");
        if (adopt.contains("top + 1")) {
            throw new AssertionError(
                    "the adopted ladder column aims above its topmost rung again - the climb will extend it");
        }
        requireAll(manager, "not extending it");
        requireAll(mineExit, "boolean atColumnTop = staircaseStart != null");
        // The first step-off call must appear before the first gravity restore in the mine exit
        // body.
        int stepOff = mineExit.indexOf("stepOffShaftColumnOntoGround();");
        int gravityBack = mineExit.indexOf("citizen.setNoGravity(false);");
        if (stepOff < 0 || gravityBack <= stepOff) {
            throw new AssertionError(
                    "gravity is handed back before the worker steps off the shaft column again");
        }
        // tick() must log the fallback text for a state without a handler, and the manager must
        // call findClosestBiome3d somewhere.
        requireAll(tickHead, "has no handler - returning to CRAFTING");
        requireAll(manager, "findClosestBiome3d");
        String verifyRungs = slice(manager,
                "private boolean verifyAndRepairShaftLadders()",
                "private boolean ensureShaftLadderAt(");
        // Ladder verification must depend on whether a digging session is active, drop rungs that
        // are missing and log why.
        requireAll(verifyRungs,
                "boolean sessionActive = isDiggingDown",
                "shaftLadders.remove(ladderPos);",
                "no longer in the world");
        // Rungs outside the column at the shaft start's X and Z must be singled out by this exact
        // comparison.
        requireAll(verifyRungs,
                "ladderPos.getX() != staircaseStart.getX()",
                "|| ladderPos.getZ() != staircaseStart.getZ()");
        // Ladder infrastructure checks must exist, and a ladder's support must be found from the
        // opposite side of its facing.
        requireAll(manager,
                "private boolean isLadderInfrastructure(BlockPos pos)",
                "if (isLadderInfrastructure(pos)) return true;",
                "LadderBlock.FACING).getOpposite()");
        // The gather tick must detect a citizen on a ladder and label that branch.
        requireAll(stoneTick,
                "isCitizenOnLadder()",
                "gather:leaving-the-ladder");
        // Searching from the branch label, the climb-out call must come first and the step-off
        // call after it. A call that is not found gives -1 and fails.
        int leaving = stoneTick.indexOf("gather:leaving-the-ladder");
        int climbOutCall = stoneTick.indexOf("climbOutBeforeTravel()", leaving);
        int stepOffCall = stoneTick.indexOf("stepOffShaftColumnOntoGround()", leaving);
        if (climbOutCall <= 0 || stepOffCall <= climbOutCall) {
            throw new AssertionError(
                    "the gather guard steps aside before trying to climb the column out again");
        }
        // Both the local sweep and the wide scan must test for a work stand through
        // WorkInteractionHelper, and the manager may not declare its own neighbour stand
        // predicate.
        String nearSweep = slice(manager,
                "private BlockPos findNearbyGatherBlock()",
                "private static int[][] outwardScanOffsets()");
        requireAll(nearSweep, "WorkInteractionHelper.hasAnyWorkStand(level, pos)");
        requireAll(nearScan,
                "WorkInteractionHelper.hasAnyWorkStand(level, pos)",
                "level, cachedExposedStonePos");
        if (manager.contains("private boolean hasStandableNeighbour(BlockPos target)")) {
            throw new AssertionError(
                    "the weaker duplicate work-stand predicate still exists");
        }
        // The ranking must single out the block under the citizen's feet and blocks whose removal
        // would open a pit.
        requireAll(tierFn,
                "pos.equals(citizen.blockPosition().below())",
                "wouldOpenAPitToWalkInto(pos)");
        requireAll(manager,
                "private boolean wouldOpenAPitToWalkInto(BlockPos pos)");
        requireAll(tierFn,
                "isPlacedAboveNaturalGround(pos)");
        // Deciding whether a block sits above natural ground must use the
        // motion-blocking-no-leaves heightmap, natural terrain checks and village proximity, never
        // the worldgen surface heightmap.
        String naturalGround = slice(manager,
                "private boolean isPlacedAboveNaturalGround(BlockPos pos)",
                "private boolean wouldOpenAPitToWalkInto(BlockPos pos)");
        requireAll(naturalGround,
                "Heightmap.Types.MOTION_BLOCKING_NO_LEAVES",
                "isNaturalMiningTerrain(level.getBlockState(pos))",
                "isNearVillageStructure(pos)");
        if (naturalGround.contains("Heightmap.Types.WORLD_SURFACE_WG")) {
            throw new AssertionError(
                    "runtime structure checks must not prime an unmaintained worldgen heightmap");
        }
        // The navigation source is read only here, so a bad path for it surfaces only after every
        // earlier check has passed.
        String nav = read(mainRoot,
                "java/com/fenravan/iv/pathfinding/SmartNavigationManager.java");
        // Navigation must treat a ladder waypoint as a typed vertical waypoint and must reject a
        // ladder route that is not mostly vertical or not heading toward the goal.
        requireAll(nav,
                "boolean typedVerticalWaypoint = ladderAnchor != null",
                "boolean towardsGoal = currentTarget == null",
                "if (typedVerticalWaypoint)",
                "ladderAnchor == null || !mostlyVertical || !towardsGoal",
                "rejectCurrentLadderRoute(");
        // The near sweep's vertical range is pinned to exactly 0 and 1 by the full constant
        // declarations.
        requireAll(manager,
                "private static final int NEAR_GATHER_SCAN_MIN_DY = 0;",
                "private static final int NEAR_GATHER_SCAN_MAX_DY = 1;");
        requireAll(requestExit,
                "isDiggingDown = false;",
                "descendingShaft = false;");
        // The bell registry must be SavedData fetched per level, index a chunk from its block
        // entity positions and answer nearest-bell queries; any dx loop fails.
        requireAll(bellRegistry,
                "extends SavedData",
                "public static BellRegistry get(ServerLevel level)",
                "public int indexChunk(LevelChunk chunk)",
                "chunk.getBlockEntities().keySet()",
                "public BlockPos findNearest(BlockPos from)");
        if (bellRegistry.contains("for (int dx =")) {
            throw new AssertionError(
                    "BellRegistry scans blocks again instead of reading the chunk's block entities");
        }
        // Bell events must be auto-subscribed under the mod id and handle block placement, block
        // breaking and chunk loading.
        requireAll(bellEvents,
                "@EventBusSubscriber(modid = com.fenravan.iv.Constants.MODID)",
                "BlockEvent.EntityPlaceEvent",
                "BlockEvent.BreakEvent",
                "ChunkEvent.Load");
        String villageTick = slice(manager,
                "private void tickSearchingVillage()",
                "private void tickSearchingBell()");
        // The village tick must look up a known bell and a wander step, and the known-bell lookup
        // statement must come before the village search statement.
        requireAll(villageTick, "findKnownBell()", "villageWanderStep");
        int bellFirst = villageTick.indexOf("BlockPos knownBell = findKnownBell();");
        int villageSearch = villageTick.indexOf("BlockPos villagePos = findNearestVillage();");
        if (bellFirst < 0 || villageSearch <= bellFirst) {
            throw new AssertionError(
                    "the known-bell lookup must run before the worldgen village search");
        }
        // The heartbeat log may not call the caching target getter, and a non-caching peek method
        // must exist.
        if (heartbeat.contains("getActiveStoneGatherTarget()")) {
            throw new AssertionError(
                    "the heartbeat calls the caching stone-target getter again");
        }
        requireAll(manager, "private int peekStoneGatherTarget()");
        // The depot build must check furnace cobblestone cost, use a widened search radius,
        // approach each placement spot through approachDepotSpot and log the furnace placement.
        requireAll(depotBuild,
                "if (countItemInInventory(Items.COBBLESTONE) < furnaceCobbleCost) {",
                "STARTER_DEPOT_SEARCH_RADIUS * 3",
                "approachDepotSpot(fPos, null, \"furnace\")",
                "approachDepotSpot(base, halfB, \"chest \" + (i + 1))",
                "placed the furnace at {}");
        // Direct navigation to the base coordinates may not appear in the depot build body.
        if (depotBuild.contains("citizen.smartNavigateTo(base.getX()")) {
            throw new AssertionError(
                    "the depot build walks to a spot again without a cooldown or a give-up");
        }
        // approachDepotSpot must take an optional second spot, cap failures, pick the best stand,
        // reject a stand whose body box overlaps the second spot, and abandon the depot when no
        // stand can be reached.
        String depotApproach = slice(manager,
                "private boolean approachDepotSpot(BlockPos spot,",
                "private void leaveStarterStorageFor(BuildState errand)");
        requireAll(depotApproach,
                "BlockPos secondSpot, String what)",
                "DEPOT_APPROACH_FAIL_LIMIT",
                "WorkInteractionHelper.findBestStand(level, citizen, spot, null)",
                "bodyAtStand.intersects(new net.minecraft.world.phys.AABB(secondSpot))",
                "WorkInteractionHelper.isAtStand(citizen, stand)",
                "finishFixedBlockWork();",
                "citizen.smartNavigateTo(stand.getX()",
                "abandonStarterStorage(\"no reachable work stand");
        // The placed block becomes solid, so the approach must target a stand beside it.
        if (depotApproach.contains("citizen.smartNavigateTo(spot.getX()")) {
            throw new AssertionError(
                    "depot placement must approach a safe side, not the block that becomes solid");
        }
        // The crafting table placement must also go through approachDepotSpot.
        requireAll(slice(manager,
                        "private boolean ensureStarterCraftingTable(",
                        "private DepotIntegrity checkStarterStorageIntegrity()"),
                "approachDepotSpot(cPos, null, \"crafting table\")");
        // A depot marked built but with fewer chests than needed, or without a crafting table or
        // furnace position, must be handled as incomplete.
        requireAll(manager,
                "boolean depotRecordComplete = starterStorageChests.size() >= STARTER_DEPOT_CHEST_COUNT",
                "&& starterCraftingPos != null && starterFurnacePos != null;",
                "if (starterStorageBuilt && !depotRecordComplete)");
        // Smelting, crafting, tool preparation and building must each call the climb-out helper
        // before the marked later line in their body.
        requireAll(slice(manager,
                        "private void tickSmelting()",
                        "// What needs smelting?"),
                "climbOutBeforeTravel()");
        requireAll(slice(manager,
                        "private void tickCrafting()",
                        "pullDemandFromRegisteredStorage();"),
                "climbOutBeforeTravel()");
        requireAll(slice(manager,
                        "private void tickPreparingMiningTools()",
                        "if (!ensureMiningDiggingTools())"),
                "climbOutBeforeTravel()");
        requireAll(slice(manager,
                        "private void tickBuilding()",
                        "blueprint.getNextBlock()"),
                "climbOutBeforeTravel()");
        // Exactly three counter increments must exist, one per break path named in the message; a
        // fourth fails too.
        if (countOccurrences(manager, "blocksMinedSinceTorch++;") != 3) {
            throw new AssertionError(
                    "every break path must feed the torch counter: breakBlockAndRegister, mineBlock, digBlockWithShovel");
        }
        // The count includes the declaration, and tryPlaceTorchAt( does not match because of the
        // parenthesis, so more than two matches means at least two call sites.
        if (countOccurrences(manager, "tryPlaceTorch(") <= 2) {
            throw new AssertionError(
                    "tryPlaceTorch still has a single call site - the gathering path lights nothing");
        }
        // Torch placement must wait for enough mined blocks and for darkness, and retry sooner
        // after success (2 ticks) than after failure.
        String lightArea = slice(manager,
                "private void maybeLightWorkArea()",
                "private boolean ensureTorchSupply()");
        requireAll(lightArea,
                "blocksMinedSinceTorch < TORCH_INTERVAL_BLOCKS",
                "needsLightHere(pos)",
                "nextTorchPlaceAttemptTick = now + (tryPlaceTorch(pos) ? 2 : TORCH_PLACE_RETRY_TICKS);");
        // The stone tick may not call the torch supply check, while the dig-down tick must return
        // early on it.
        if (stoneTick.contains("ensureTorchSupply()")) {
            throw new AssertionError(
                    "surface cobblestone bootstrap is gated by the torch supply it is trying to create");
        }
        requireAll(slice(manager,
                        "private void tickDiggingDown()",
                        "targetMiningDepth != 0"),
                "if (ensureTorchSupply()) return;");
        requireAll(layerMining, "maybeLightWorkArea();");
        // needsLightHere must treat a null or not-full chunk as needing light and delegate the
        // decision to the light policy, using raw brightness and a threshold.
        requireAll(manager,
                "private boolean needsLightHere(BlockPos pos)",
                "if (pos == null || !hasFullChunk(pos)) return true;",
                "RentalMiningLightPolicy.canExcavate(true,",
                "level.getMaxLocalRawBrightness(pos), TORCH_LIGHT_THRESHOLD");
        String torchSupply = slice(manager,
                "private boolean ensureTorchSupply()",
                "private void rememberMiningForTorchErrand()");
        // The mine is remembered first; the exit request is then searched only after it. For
        // example, remember at 300 and the request at 520 pass, while a request found only before
        // 300 gives -1 and fails.
        int remember = torchSupply.indexOf("rememberMiningForTorchErrand();");
        int fuelErrand = remember < 0 ? -1 : torchSupply.indexOf(
                "requestMineExit(BuildState.PREPARING_MINING_TOOLS)", remember);
        if (remember < 0 || fuelErrand <= remember) {
            throw new AssertionError(
                    "torch supply must preserve the mine before requesting the surface preparation trip");
        }
        // Torch supply must pause work in a chunk that is not full, and place and retry torches
        // through the light policy with its own errand retry tick.
        requireAll(torchSupply,
                "if (!hasFullChunk(here))",
                "torch:dark-work-paused",
                "RentalMiningLightPolicy.shouldTryPlacement",
                "RentalMiningLightPolicy.retryAt",
                "torchErrandRetryTick");
        // Torch supply may not switch straight to the smelting state.
        if (torchSupply.contains("state = BuildState.SMELTING")) {
            throw new AssertionError(
                    "the light gate must not bypass the safe surface exit for smelting");
        }
        // Tool preparation must merge the charcoal need by maximum, set the errand return state,
        // and restore and mark the shaft resume data.
        requireAll(slice(manager,
                        "private void tickPreparingMiningTools()",
                        "private void notifyTorchSupply("),
                "requiredMaterials.merge(Items.CHARCOAL, need, Math::max);",
                "torchErrandReturnState = BuildState.PREPARING_MINING_TOOLS;",
                "miningShaftPos = BlockPos.of(torchMiningResume.getLong(\"Start\"))",
                "torchMiningResume.putBoolean(\"Returning\", true)");
        // Placing a torch must require a full chunk under its support, check survival, skip a spot
        // whose setBlock fails, and only then take a torch from the inventory.
        requireAll(slice(manager,
                        "private boolean tryPlaceTorchAt(",
                        "private boolean needsLightHere("),
                "hasFullChunk(support)",
                "placed.canSurvive(level, pos)",
                "if (!level.setBlock(pos, placed, 3)) continue;",
                "removeItemFromInventory(Items.TORCH, 1)");
        // The torch errand may not write stateBeforeFetch; it must clear the no-coal fallback
        // flag, and the charcoal step must resume the saved errand state.
        if (torchSupply.contains("stateBeforeFetch =")) {
            throw new AssertionError(
                    "the torch errand writes stateBeforeFetch again and can lose a pending errand");
        }
        requireAll(torchSupply, "torchFallbackNoCoal = false;");
        requireAll(manager,
                "if (charcoalErrandDone && torchErrandReturnState != null)",
                "Charcoal smelted");
        // The ranking must recognise both standing and wall torches.
        requireAll(tierFn,
                "here.is(Blocks.TORCH) || here.is(Blocks.WALL_TORCH)");
        String underground = slice(manager,
                "private boolean isUnderground()",
                "private boolean isInExcavatedChamber()");
        // Underground is the OR of four tests in this exact order and text.
        requireAll(underground,
                "return isCitizenBelowShaftSurface() || isBelowKnownShaftExcavation()",
                "|| isInNarrowShaft() || isInExcavatedChamber();");
        // Open surface must be false below a known shaft excavation and otherwise exclude narrow
        // shafts and enclosed pits.
        requireAll(slice(manager,
                        "private boolean isAtLoadedOpenSurface()",
                        "private boolean isBelowKnownShaftExcavation()"),
                "if (isBelowKnownShaftExcavation()) return false;",
                "return !isInNarrowShaft() && !isInLocalEnclosedPit();");
        String shaftRimProof = slice(manager,
                "private boolean isBelowKnownShaftExcavation()",
                "private boolean resumeKnownShaftExitBeforeWoodGather()");
        // Shaft rim evidence must walk the known ladder columns, accept a rung only when it has no
        // fluid and can survive, bound the forward and sideways offsets, and read rim heights from
        // loaded collision shapes.
        requireAll(shaftRimProof,
                "knownLadderColumns.get(i)",
                "loadedShaftExcavationFace(column, here.getY())",
                "actual.getFluidState().isEmpty() && actual.canSurvive(level, rung)",
                "if (face == null) return true;",
                "forward < 0L || forward > 1L || Math.abs(across) > 1L",
                "if (!hasFullChunk(rim)) return true;",
                "if (shape.isEmpty()) return true;",
                "shape.max(Direction.Axis.Y)");
        // Neither a WORLD_SURFACE heightmap nor a setBlock call may appear in the rim evidence
        // body.
        if (shaftRimProof.contains("WORLD_SURFACE") || shaftRimProof.contains("setBlock(")) {
            throw new AssertionError(
                    "shaft rim evidence must use loaded collision terrain without changing the world");
        }
        String chamber = slice(manager,
                "private boolean isInExcavatedChamber()",
                "private boolean isInNarrowShaft()");
        // The chamber test must combine the heightmap, a roof check from the preparation policy, a
        // natural terrain check above, a depth margin and a ceiling probe.
        requireAll(chamber,
                "Heightmap.Types.MOTION_BLOCKING_NO_LEAVES",
                "RentalMiningPreparationPolicy.isTerrainRoofed",
                "isNaturalMiningTerrain(level.getBlockState(above))",
                "UNDERGROUND_DEPTH_MARGIN",
                "CHAMBER_CEILING_PROBE");
        // Known ladder columns must be an ArrayList field that is saved and loaded under one tag
        // key, with helpers to remember, find, bottom out and approach a column.
        requireAll(manager,
                "private final List<BlockPos> knownLadderColumns = new ArrayList<>();",
                "private void rememberLadderColumn(BlockPos top)",
                "private BlockPos findNearestKnownLadderColumn(BlockPos from)",
                "private BlockPos findLadderColumnBottom(BlockPos top)",
                "private boolean approachKnownLadderColumn(BlockPos column)",
                "saveBlockPosList(tag, \"KnownLadderColumns\", knownLadderColumns);",
                "loadBlockPosList(tag, \"KnownLadderColumns\")");
        // Tracking a shaft ladder must also record its column.
        requireAll(slice(manager,
                        "private void trackShaftLadder(BlockPos ladderPos)",
                        "private boolean ensureShaftSupportWall("),
                "rememberLadderColumn(");
        // Remembered columns must be tried before a new climb column is dug.
        int adoptFromWorld = climbOut.indexOf("adoptLadderColumnFromWorld();");
        // Adoption from the world must come before walking to a known ladder, which must come
        // before digging a new column.
        int walkToKnown = climbOut.indexOf("travel:walking-to-known-ladder");
        int digFallback = climbOut.indexOf(
                "opening a climb column up to the surrounding ground");
        if (adoptFromWorld < 0 || walkToKnown <= adoptFromWorld || digFallback <= walkToKnown) {
            throw new AssertionError(
                    "climbOutBeforeTravel must try the remembered columns before digging a new one");
        }
        // Bell needs must be counted across the inventory and known storage, and the village tick
        // must accept a single available bell.
        requireAll(manager, "KNOWN_COLUMN_APPROACH_FAIL_LIMIT");
        requireAll(manager,
                "private int countItemInKnownStorage(Item item)",
                "private int countItemAvailable(Item item)",
                "needsBell = countItemAvailable(Items.BELL) < townHallNeeded;");
        requireAll(villageTick, "countItemAvailable(Items.BELL) >= 1");
        // Fails if the bell decision counts only the inventory.
        if (manager.contains("countItemInInventory(Items.BELL) < townHallNeeded")) {
            throw new AssertionError(
                    "the bell decision reads the inventory alone again and ignores the depot");
        }
        // Furnace approach must be labelled, capped and logged when it fails.
        requireAll(manager,
                "branch(\"smelt:approaching-furnace\")",
                "FURNACE_APPROACH_FAIL_LIMIT",
                "Cannot reach the furnace at");
        // Depot keep-out helpers must exist, and ladder placement, shaft entrance choice and
        // ladder adoption must each check the depot footprint.
        requireAll(manager,
                "private boolean isUnderDepotFootprint(int x, int z)",
                "private List<BlockPos> depotInfrastructure()",
                "DEPOT_KEEPOUT_RADIUS",
                "private BlockPos findClimbColumnFootClearOfDepot(BlockPos from)");
        requireAll(slice(manager,
                        "private boolean ensureShaftLadderAt(BlockPos ladderPos)",
                        "private Direction inferShaftLadderFace("),
                "isUnderDepotFootprint(ladderPos.getX(), ladderPos.getZ())");
        requireAll(slice(manager,
                        "private BlockPos findSafeShaftEntrance()",
                        "private boolean isNearVillageStructure("),
                "isUnderDepotFootprint(surfacePos.getX(), surfacePos.getZ())");
        requireAll(slice(manager,
                        "private boolean adoptLadderColumnFromWorld()",
                        "private void recoverShaftSessionAfterLoad()"),
                "isUnderDepotFootprint(probe.getX(), probe.getZ())");
        // Climb-out must find a column foot clear of the depot and label the case where none
        // exists; sinking the column at the citizen's own X and Z fails.
        requireAll(climbOut,
                "findClimbColumnFootClearOfDepot(pos)",
                "travel:no-column-clear-of-depot");
        if (climbOut.contains("staircaseStart = new BlockPos(pos.getX(), surfaceAround, pos.getZ());")) {
            throw new AssertionError(
                    "the climb column is sunk at the worker's own X/Z again, depot or not");
        }
        // Exit progress must be tracked, the citizen held on a verified rung, and the exit
        // diagnostic rate-limited to one per 100 ticks.
        requireAll(manager,
                "RentalShaftExitProgress mineExitProgress",
                "holdPositionOnVerifiedShaftRung();",
                "now - lastMineExitDiagnosticTick < 100");
        // Fails if the manager mentions UNBUILDABLE_RUNG_GIVE_UP_TICKS anywhere.
        if (manager.contains("UNBUILDABLE_RUNG_GIVE_UP_TICKS")) {
            throw new AssertionError("an unbuildable rung still has a separate counter that discards the shaft before rescue");
        }
        // Climb-out must find the nearest known column, label an already-completed exit, and wait
        // for a settle period after exiting.
        requireAll(climbOut,
                "BlockPos exitedColumn = findNearestKnownLadderColumn(citizen.blockPosition());",
                "travel:already-out",
                "MINE_EXIT_SETTLE_TICKS",
                "travel:exit-settling");
        // Ending a mine session must stamp the exit tick and remember the shaft's column.
        requireAll(slice(manager,
                        "private void finishMineSession(BuildState nextState)",
                        "private boolean isCitizenBelowShaftSurface()"),
                "lastMineExitTick = level.getGameTime();",
                "rememberLadderColumn(staircaseStart);");
        // Per-item keep limits must exist, with a reserve of 64 for needed materials, and an item
        // counts as kept whenever its limit is above zero.
        requireAll(manager,
                "private int keepOnPersonLimit(Item item)",
                "WORK_RESERVE_PER_MATERIAL = 64",
                "return keepOnPersonLimit(item) > 0;");
        String keepLimit = slice(manager,
                "private int keepOnPersonLimit(Item item)",
                "private boolean isItemKeptOnPerson(Item item)");
        // Cobblestone may not be an unconditional keep; required and raw materials return the
        // fixed reserve.
        if (keepLimit.contains("if (item == Items.COBBLESTONE) return true;")) {
            throw new AssertionError(
                    "cobblestone is an unconditional keep again - a stack seals fluids, three hundred is a quarry");
        }
        requireAll(keepLimit,
                "if (requiredMaterials.containsKey(item) || rawMaterialsNeeded.containsKey(item)) {",
                "return WORK_RESERVE_PER_MATERIAL;");
        // Depositing must use the per-item limit, skip unlimited items and deposit only the
        // surplus over the amount kept.
        String deposit = slice(manager,
                "private boolean depositSortedToStorage()",
                "private boolean tryDepositIntoRoleChest(");
        requireAll(deposit,
                "int limit = keepOnPersonLimit(item);",
                "if (limit == Integer.MAX_VALUE) continue;",
                "int surplus = stack.getCount() - keepHere;");
        // Fails if the deposit skips a whole stack just because its item is kept on person.
        if (deposit.contains("if (isItemKeptOnPerson(stack.getItem())) continue;")) {
            throw new AssertionError(
                    "the deposit is back to all-or-nothing per stack");
        }
        // Whitespace is stripped so the condition matches regardless of line breaks.
        requireAll(tickHead.replaceAll("\\s+", ""),
                "state!=BuildState.DELIVERING_TO_OWNER&&state!=BuildState.BREWING_POTION&&state!=BuildState.BUILDING&&maintainStorage()");
        // A critical-inventory test must exist with its own slot constant.
        requireAll(manager,
                "private boolean isInventoryCritical()",
                "STORAGE_CRITICAL_SLOTS");
        // Storage upkeep must test fullness and surplus, pick a chest, start or continue a local
        // storage build and drain the overflow buffer.
        String upkeep = slice(manager,
                "private boolean maintainStorage()",
                "private void startOpenChestAnimation(");
        requireAll(upkeep,
                "isInventoryGettingFull()",
                "hasStorageSurplus()",
                "selectNearbyStorageChest()",
                "tickOrStartLocalStorageBuild()",
                "drainOverflowBuffer();");
        // Getting full means five or fewer free slots; for example, 36 slots with 31 occupied
        // leaves 5 and counts as full.
        requireAll(slice(manager,
                        "private boolean isInventoryGettingFull()",
                        "private boolean isInventoryCritical()"),
                "getContainerSize() - countOccupiedInventorySlots() <= 5");
        // Shared storage must have the 64 radius and check physical access to each chest half.
        requireAll(manager,
                "SHARED_STORAGE_RADIUS = 64",
                "canPhysicallyUseStorage(half)");
        // Overflow must be buffered, drained and logged, and saved and loaded as a list tag under
        // the same key.
        requireAll(manager,
                "private void bufferOverflow(Item item, int count)",
                "private boolean drainOverflowBuffer()",
                "holding {}x {} back for the depot",
                "tag.put(\"OverflowBuffer\", overflow);",
                "tag.contains(\"OverflowBuffer\", Tag.TAG_LIST)");
        // Fails if surplus from adding items is popped at the citizen's position.
        if (manager.contains("Block.popResource(level, citizen.blockPosition(), new ItemStack(item, remaining));")) {
            throw new AssertionError(
                    "addItemToInventory drops the surplus on the floor again instead of holding it back");
        }
        // Exactly one popResource call at the citizen's position may exist in the whole manager.
        if (countOccurrences(manager, "Block.popResource(level, citizen.blockPosition(),") != 1) {
            throw new AssertionError(
                    "another silent drop site has appeared - every one of them must log what it lost");
        }
        // Missing special materials must be reported with this exact pending message.
        requireAll(manager,
                "private void reportMissingSpecialMaterials()",
                "not yet available in inventory or loaded storage; acquisition remains pending");
        // The surface map must be per-level SavedData that indexes chunks, updates columns, finds
        // the nearest material within a chunk radius and migrates cold data on tick.
        requireAll(surfaceMap,
                "extends SavedData",
                "public static SurfaceMapRegistry get(ServerLevel level)",
                "public boolean indexChunk(ServerLevel level, LevelChunk chunk)",
                "public void updateColumn(ServerLevel level, BlockPos pos)",
                "public BlockPos findNearest(ServerLevel level, BlockPos from, SurfaceMaterial what, int radiusChunks)",
                "public void tickColdMigration(ServerLevel level)");
        // Surface chunks must hold one byte material and one int height per column.
        requireAll(surfaceChunk,
                "byte[] material = new byte[COLUMNS]",
                "int[] height = new int[COLUMNS]");
        // Any of these three array forms in either surface source fails; float[][] also contains
        // [][], so it fails under either entry.
        for (String threeDimensional : new String[]{"[][]", "BlockState[]", "float[][]"}) {
            if (surfaceMap.contains(threeDimensional) || surfaceChunk.contains(threeDimensional)) {
                throw new AssertionError(
                        "the surface map grew a multi-dimensional cache: " + threeDimensional);
            }
        }
        // The saved data must store scanned and cold chunk sets as long arrays and may not store
        // byte arrays.
        requireAll(surfaceMap,
                "tag.putLongArray(\"scanned\"",
                "tag.putLongArray(\"cold\"");
        if (surfaceMap.contains("tag.putByteArray(")) {
            throw new AssertionError(
                    "the surface payload is being written into SavedData instead of region files");
        }
        // Surface events must schedule scans on chunk load and update columns on block placement
        // and breaking, with no direct indexChunk call.
        requireAll(surfaceEvents,
                "@EventBusSubscriber(modid = com.fenravan.iv.Constants.MODID)",
                "scheduleSurfaceScan(level, chunk.getPos())",
                "BlockEvent.EntityPlaceEvent",
                "BlockEvent.BreakEvent",
                "updateColumn(level, event.getPos())");
        if (surfaceEvents.contains("indexChunk(")) {
            throw new AssertionError(
                    "the chunk-load handler scans directly again instead of going through the scheduler");
        }
        // The scan scheduler must expose surface scheduling with a per-tick cap and a cap on
        // pending scans per type.
        requireAll(scanScheduler,
                "public boolean scheduleSurfaceScan(ServerLevel level, ChunkPos chunkPos)",
                "SURFACE_SCANS_PER_TICK",
                "MAX_PENDING_SCANS_PER_TYPE");
        // Cold storage must skip writing when the checksum is unchanged and the region file
        // exists, and must move files into place atomically.
        requireAll(surfaceCold,
                "lastWrittenChecksum",
                "if (prev != null && prev == sum && Files.isRegularFile(file)) return false;",
                "StandardCopyOption.ATOMIC_MOVE");
        // The sand search must query its own surface map before the biome source.
        String sandSource = slice(manager,
                "private BlockPos findNearestSandSource()",
                "private void tickSearchingBiome()");
        int mapLookup = sandSource.indexOf("findNearestMappedSurface(serverLevel, here");
        int biomeLookup = sandSource.indexOf("findClosestBiome3d(");
        if (mapLookup < 0 || biomeLookup <= mapLookup) {
            throw new AssertionError(
                    "the sand search asks the biome source before its own surface map");
        }
        // The mapped-surface helper must fetch the surface registry from the server level.
        requireAll(manager,
                "private BlockPos findNearestMappedSurface(net.minecraft.server.level.ServerLevel serverLevel,",
                "SurfaceMapRegistry.get(serverLevel)");
        // Stepping off must avoid sides next to an open shaft mouth, with the first pass requiring
        // clearance.
        requireAll(manager, "private boolean isBesideOpenShaftMouth(BlockPos tile)");
        requireAll(stepOffFn,
                "isBesideOpenShaftMouth(side)",
                "boolean clearOfMouth = pass == 0;");

        // A compiled classpath as the second argument adds a bytecode ABI check.
        if (args.length >= 2) {
            // The bytecode check runs only after every source check has passed.
            verifyCompiledAbi(args[1]);
        }
        // Reached only when no check threw.
        System.out.println("RentalCitizenChatAbiSourceContractSelfTest OK");
    }

    /**
     * Uses javap output to confirm that compiled member signatures and the chat handler's call
     * sites match the source contract. Public methods of the manager are checked for their exact
     * declaration and JVM descriptor. The chat handler is disassembled with bytecode so its calls
     * to the manager show up as resolved method references.
     */
    private static void verifyCompiledAbi(String classPath) throws Exception {
        // Without -c, javap prints each member's declaration followed by its descriptor line.
        String manager = javap(classPath, false,
                "com.fenravan.iv.citizen.RentalCitizenBuildManager");
        requireMethod(manager,
                "public static com.fenravan.iv.citizen.RentalCitizenBuildManager "
                        + "getByCitizenUuid(java.util.UUID);",
                "(Ljava/util/UUID;)Lcom/fenravan/iv/citizen/RentalCitizenBuildManager;");
        requireMethod(manager,
                "public static void unload(com.fenravan.iv.world.entity.RentalCitizenEntity);",
                "(Lcom/fenravan/iv/world/entity/RentalCitizenEntity;)V");
        requireMethod(manager,
                "public static void remove(com.fenravan.iv.world.entity.RentalCitizenEntity);",
                "(Lcom/fenravan/iv/world/entity/RentalCitizenEntity;)V");
        requireMethod(manager,
                "public static com.fenravan.iv.citizen.RentalCitizenBuildManager "
                        + "findAwaitingInputFor(net.minecraft.server.level.ServerPlayer);",
                "(Lnet/minecraft/server/level/ServerPlayer;)Lcom/fenravan/iv/citizen/RentalCitizenBuildManager;");
        requireMethod(manager, "public int getCitizenEntityId();", "()I");
        requireMethod(manager,
                "public com.fenravan.iv.world.entity.RentalCitizenEntity getCitizenEntity();",
                "()Lcom/fenravan/iv/world/entity/RentalCitizenEntity;");
        requireMethod(manager, "public boolean isAwaitingChatInput();", "()Z");
        requireMethod(manager, "public boolean shouldKeepChatSessionOpen();", "()Z");
        // With -c, each call site prints a method reference such as Class.name:descriptor, which
        // the substring checks below match.
        String chat = javap(classPath, true,
                "com.fenravan.iv.event.RentalCitizenChatHandler");
        requireAll(chat,
                "RentalCitizenBuildManager.getByCitizenUuid:(Ljava/util/UUID;)Lcom/fenravan/iv/citizen/RentalCitizenBuildManager;",
                "RentalCitizenBuildManager.getCitizenEntity:()Lcom/fenravan/iv/world/entity/RentalCitizenEntity;",
                "RentalCitizenBuildManager.findAwaitingInputFor:(Lnet/minecraft/server/level/ServerPlayer;)Lcom/fenravan/iv/citizen/RentalCitizenBuildManager;",
                "RentalCitizenBuildManager.shouldKeepChatSessionOpen:()Z");
    }

    /**
     * Starts javap and returns its merged output; fails unless the exit status is zero.
     */
    private static String javap(String classPath, boolean bytecode, String className)
            throws IOException, InterruptedException {
        // Looks for javap in the bin folder of the running JDK, adding .exe when os.name contains
        // "win"; a runtime without javap makes start throw IOException.
        Path javap = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name").toLowerCase().contains("win") ? "javap.exe" : "javap");
        List<String> command = new ArrayList<>();
        command.add(javap.toString());
        command.add("-classpath");
        command.add(classPath);
        // -p includes private members, -c adds bytecode, and -s prints each descriptor.
        command.add("-p");
        if (bytecode) {
            command.add("-c");
        }
        command.add("-s");
        command.add(className);
        // stderr is merged into stdout, and the output is read to the end before waitFor so the
        // child cannot stall on a full pipe; error text ends up in the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        int exit = process.waitFor();
        require(exit == 0, "javap failed for " + className + ":\n" + output);
        return output;
    }

    /**
     * Finds the declaration text, then looks for its descriptor line just after it. The "\n  "
     * search also matches the newline before the indented descriptor line, so the block reaches
     * 200 characters past it. For example, findAwaitingInputFor's descriptor is about 90
     * characters long and fits inside that window.
     */
    private static void requireMethod(String javap, String declaration, String descriptor) {
        int start = javap.indexOf(declaration);
        require(start >= 0, "missing compiled method: " + declaration);
        int nextDeclaration = javap.indexOf("\n  ", start + declaration.length());
        String block = javap.substring(start, nextDeclaration < 0
                ? javap.length() : Math.min(javap.length(), nextDeclaration + 200));
        require(block.contains("descriptor: " + descriptor),
                "wrong descriptor for " + declaration + ": expected " + descriptor);
    }

    /**
     * Resolves the relative path against the root and decodes the content as UTF-8.
     */
    private static String read(Path root, String relative) throws IOException {
        return Files.readString(root.resolve(relative), StandardCharsets.UTF_8);
    }

    /**
     * Returns text from the first start marker up to, but not including, the first end marker
     * after the start marker. An end marker that only appears before the start is ignored, so the
     * check fails unless another copy follows.
     */
    private static String slice(String text, String startMarker, String endMarker) {
        int start = text.indexOf(startMarker);
        int end = text.indexOf(endMarker, start + startMarker.length());
        require(start >= 0 && end > start,
                "missing source-contract slice: " + startMarker + " -> " + endMarker);
        return text.substring(start, end);
    }

    /**
     * Counts matches that do not overlap, resuming after each one; for example, "aaaa" with needle
     * "aa" gives 2, not 3.
     */
    private static int countOccurrences(String text, String needle) {
        int count = 0;
        for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + needle.length())) {
            count++;
        }
        return count;
    }

    /**
     * Checks needles in order and stops at the first one absent, naming it in the error.
     */
    private static void requireAll(String text, String... needles) {
        for (String needle : needles) {
            require(text.contains(needle), "missing contract marker: " + needle);
        }
    }

    /**
     * Every failure here and in main is an AssertionError, so callers see a single failure type.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
