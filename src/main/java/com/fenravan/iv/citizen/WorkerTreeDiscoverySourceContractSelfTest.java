/*
 * Checks two worker source files by plain text search and throws an AssertionError naming the
 * first contract that no longer holds. main reads each file whole as a UTF-8 string, cuts
 * method-sized sections out of it between two signature or comment markers, and then tests those
 * sections for required fragments, forbidden fragments, exact occurrence counts and the order of
 * pairs of fragments. All checks end in require, so the first failure stops the run, and only a
 * run where every check passes prints the OK line. Nothing is parsed or compiled, so text inside
 * comments or string literals matches just like code.
 */
package com.fenravan.iv.citizen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Source contract checks for the rental citizen and lumberjack worker sources. */
public final class WorkerTreeDiscoverySourceContractSelfTest {
    /**
     * Not instantiable; everything runs through the static main and its helpers.
     */
    private WorkerTreeDiscoverySourceContractSelfTest() {}

    /**
     * Checks run top to bottom, and each section lookup fails with a "missing source-contract
     * section" error if either marker is renamed or the end marker no longer follows the start
     * marker. Because fragments are exact substrings, a change in spacing, a renamed local
     * variable or a reworded comment can fail a check even when behaviour is unchanged.
     */
    public static void main(String[] args) throws Exception {
        // Only the first argument is used. Without arguments the root is resolved against the
        // working directory, so the default works only when the run starts from the project
        // directory.
        Path root = args.length == 0 ? Path.of("src/main/java") : Path.of(args[0]);
        // Both paths are relative to the source root and use '/' separators, which read converts
        // for the host file system.
        String rental = read(root, "com/fenravan/iv/citizen/RentalCitizenBuildManager.java");
        String lumberjack = read(root, "com/fenravan/iv/world/entity/LumberjackEntity.java");

        // The constants are matched together with their values, so changing any budget number, or
        // the spacing around "=", fails this check as well.
        requireAll(rental,
            "MAX_TREE_REGISTRY_CANDIDATES_PER_PAGE = 64",
            "MAX_TREE_REGISTRY_CHUNKS_PER_PAGE = 8",
            "DIRECT_TREE_SCAN_CANDIDATE_BUDGET = 256",
            "DIRECT_TREE_SCAN_STATE_READ_BUDGET = 256",
            "BoundedTreeVolumeCursor.decode(",
            "claimNearestTreePage(",
            "scheduleTreeScanForWorker(level, chunkPos)",
            "lastTreeAreaScanTick = now");
        // This forbidden call is searched across the whole rental file, so a mention in a comment
        // also fails.
        require(!rental.contains("getUnassignedTreesInArea("),
            "Rental still materializes an unbounded tree-registry result");
        // All three calls must be absent from the entire file, not only from the discovery
        // section.
        require(!rental.contains("level.isLoaded(") && !rental.contains("level.hasChunk(")
            && !rental.contains("level.getChunk("), "Rental still uses a ticket-level/forcing guard before persistent state reads");

        // Several fragments are whole statements or whole enum declarations, so they must appear
        // character for character, including spaces and the trailing semicolon.
        requireAll(rental,
            "enum NaturalTreeReadiness",
            "NaturalTreeReadiness.NOT_READY",
            "releaseAllPendingTreeClaims()",
            "renewActiveTreeLeaseIfDue()",
            "renewTreeLease(level, assignedTreeBase, citizen.getUUID())",
            "enum TreeWorkScanResult { WORKED, CLEAR, UNKNOWN }",
            "enum TreeWorkFootprintReadiness { READY, UNKNOWN }",
            "currentTreeWorkFootprintReadiness()",
            "private boolean commitTreeWorkBlockMutation(",
            "if (mutation == null || !Boolean.TRUE.equals(mutation.apply(state))) return false;",
            "if (afterCommit != null) afterCommit.accept(state);");
        // Exactly one occurrence is required. Removing the clear from the release helper fails as
        // surely as adding a second clear elsewhere.
        require(count(rental, "pendingTrees.clear();") == 1,
            "Rental clears pending page claims outside the owner-release helper");
        require(count(rental, "registry.unregisterTree(") == 1,
            "Rental bypasses the owner-renewed unregister seam");
        // The removal section runs from the static remove signature up to the getState signature
        // and includes the start marker itself.
        String rentalRemoval = between(rental, "public static void remove(int citizenId)", "public BuildState getState()");
        // Only the first pending-claim release in the section matters. The assigned-tree release
        // must then appear somewhere after it.
        requireBefore(rentalRemoval, "releaseAllPendingTreeClaims();", "releaseAssignedTree(false);",
            "Rental removal leaks page claims that were not promoted to assignedTreeBase");

        // The section ends at the findTreeBase signature, so any method placed between the two
        // markers is included in the checks below.
        String rentalDiscovery = between(rental, "private TreeDiscoveryResult scanForTrees()",
            "private BlockPos findTreeBase(");
        requireAll(rentalDiscovery,
            "treeRegistryChunksRemaining",
            "treeRegistrySweepSawMissingScans",
            "advanceDirectBlockScanForTrees",
            "candidates < DIRECT_TREE_SCAN_CANDIDATE_BUDGET",
            "stateReads < DIRECT_TREE_SCAN_STATE_READ_BUDGET");
        require(!rentalDiscovery.contains("level.isLoaded("),
            "Rental tree discovery still uses ticket-level isLoaded before state reads");
        require(!rentalDiscovery.contains(".sort("),
            "Rental tree discovery still sorts a whole-area candidate list");
        // The idle section is bounded by the approaching-tick signature, which must come after the
        // idle signature in the file.
        String idle = between(rental, "private void tickTreeIdleSimple()",
            "private void tickTreeApproachingSimple()");
        // Counting within the idle section only: zero increments also fails, not just two or more.
        require(count(idle, "noTreeRetryCount++") == 1,
            "Rental increments the empty local sweep retry more than once");
        requireAll(idle, "scanFarForTrees()", "scanForTrees()", "TreeDiscoveryResult.EMPTY_COMPLETE");

        // The wood-fetch section must contain the paged claim, the chunk budget and the scan
        // scheduling, but none of the volume-loop or list-query text.
        String craftingFetch = between(rental, "private BlockPos findNearestTree()",
            "private BlockPos findNearestStone()");
        requireAll(craftingFetch,
            "claimNearestTreePage(",
            "fetchTreeRegistryChunksRemaining",
            "scheduleTreeScanForWorker(level, chunkPos)");
        // The loop is detected by the literal text "for (int dx", so only a loop header written in
        // that exact form is caught.
        require(!craftingFetch.contains("for (int dx") && !craftingFetch.contains("getUnassignedTreesInArea("),
            "crafting wood fetch still performs an unbounded volume/list scan");

        String rentalLoadedGuard = between(rental, "private boolean hasFullChunk(BlockPos pos)",
            "private void tickGatheringStone()");
        requireAll(rentalLoadedGuard,
            "getChunkSource().getChunkNow(",
            "naturalTreeReadiness",
            "NaturalTreeReadiness.NOT_READY",
            "BlockPredicates.isNaturalTreeBase(level, pos)");
        // Order check: the first getChunkNow call in the guard section must come before the
        // natural-tree predicate, which is searched only from that position onward.
        requireBefore(rentalLoadedGuard, "getChunkNow(chunkX, chunkZ)",
            "BlockPredicates.isNaturalTreeBase(level, pos)",
            "Rental natural-tree predicate runs before its full footprint is cache-ready");

        String rentalCanopy = between(rental, "private void tickTreeHarvesting()",
            "private boolean breakLeafBlock(BlockPos leafPos)");
        requireAll(rentalCanopy,
            "TreeWorkFootprintReadiness.UNKNOWN",
            "TreeWorkScanResult.UNKNOWN",
            "return TreeWorkScanResult.UNKNOWN",
            "handleUnknownTreeWorkFootprint(");
        // Escaped quotes in these fragments match literal quote characters in the source, so the
        // NBT key must appear as a string argument to putBoolean.
        requireAll(rental,
            "TREE_LOG_CONNECTION_RADIUS = 4",
            "Math.max(TREE_LAYER_WORK_RADIUS, TREE_LOG_CONNECTION_RADIUS)",
            "TREE_FOOTPRINT_UNKNOWN_DEADLINE_TICKS = 200L",
            "handleUnknownTreeDescent(",
            "tryRecoverTreeDescentOnLoadedGround()",
            "tag.putBoolean(\"TreeAbortAfterDescent\"",
            "resumeTreeSafetyDescent",
            "treeWorkState = TreeWorkState.DESCENDING");
        require(rental.contains("new TreeBlockScan(TreeWorkScanResult.UNKNOWN, null)"),
            "Rental branch scan cannot propagate an unread chunk");
        // This guard text is forbidden only inside the canopy section and only in this exact
        // one-line form.
        require(!rentalCanopy.contains("if (!hasFullChunk(checkPos)) continue;"),
            "Rental canopy/branch scan still turns an unread chunk into a clear layer");
        // The footprint readiness call must first appear before the first trunk-return start
        // within the canopy section.
        requireBefore(rentalCanopy, "currentTreeWorkFootprintReadiness()",
            "beginTreeReturnToTopForTrunkHarvest();",
            "Rental can start the trunk-return phase before its whole tree-work footprint is FULL-ready");
        // The return section must set its flag, pick the nearest layer and switch to climbing; the
        // three statements are checked independently, not in order.
        String rentalReturn = between(rental, "private void beginTreeReturnToTopForTrunkHarvest()",
            "private boolean canResumeTreeReturnToTopAfterLoad()");
        requireAll(rentalReturn,
            "treeReturningToTopForTrunkHarvest = true;",
            "currentLayer = findNearestTreeLayerForCitizen();",
            "treeWorkState = TreeWorkState.CLIMBING_UP;");

        String rentalDescent = between(rental, "private void tickTreeDescending()",
            "private boolean ensureAxeForActiveTreeWork()");
        // In the descent section the first readiness call must come before a later
        // releaseAssignedTree call.
        requireBefore(rentalDescent, "currentTreeWorkFootprintReadiness()", "releaseAssignedTree(",
            "Rental can unregister a tree after descending without a FULL-ready footprint");
        // Each descent handler call is matched with its exact string label, so renaming a label
        // fails the check.
        requireAll(rentalDescent,
            "handleUnknownTreeDescent(\"current ladder cell\")",
            "handleUnknownTreeDescent(\"next ladder cell\")",
            "handleUnknownTreeDescent(\"bottom ladder exit\")",
            "handleUnknownTreeDescent(\"unremovable ladder rung\")",
            "if (!hasFullChunk(trunkPos))",
            "abortTreeAfterDescent = true;");
        // Here the release must come before the gravity reset, checked from the first release call
        // in the descent section.
        requireBefore(rentalDescent, "releaseAssignedTree(false);", "citizen.setNoGravity(false);",
            "Rental keeps renewing an unread elevated descent claim indefinitely");
        String rentalClimb = between(rental, "private void tickTreeClimbingUp()",
            "private void tickTreeHarvesting()");
        // The two halves of the ternary assignment are separate fragments, so their adjacency and
        // order are not checked, only their presence.
        requireAll(rentalClimb,
            "if (!hasFullChunk(trunkPos) || !hasFullChunk(ladderPos))",
            "if (!ensureTreeClimbRung(ladderPos)) return;",
            "!advanceFirstTreeRungEntry(ladderPos)",
            "treeWorkState = treeReturningToTopForTrunkHarvest",
            "? TreeWorkState.DESCENDING : TreeWorkState.HARVESTING;",
            "if (!prepareTreeBodyMove(ladderPos)) return;");
        // The rung section ends at the climb-tick signature, so ensureTreeClimbRung must be
        // declared before tickTreeClimbingUp.
        String paidTreeRung = between(rental, "private boolean ensureTreeClimbRung(BlockPos ladderPos)",
            "private void tickTreeClimbingUp()");
        requireAll(paidTreeRung,
            "commitTreeWorkBlockMutation(ladderPos",
            "ignored -> citizen.getLadderHelper().placeLadderAt(ladderPos)",
            "!canModifyMiningAt(ladderPos)",
            "!ladderState.getFluidState().isEmpty()",
            "ladderState.canSurvive(level, ladderPos)");
        // The footprint guard must first appear before the first block-state read of the ladder
        // position in this section.
        requireBefore(paidTreeRung, "!hasFullFootprint(ladderPos, 1)", "level.getBlockState(ladderPos)",
            "Tree rung placement reads an unavailable footprint");
        // The start marker includes the varargs parameter text "BlockPos... targets", so a change
        // to that signature breaks the lookup.
        String treeEntryPreflight = between(rental,
            "private boolean canPreflightFirstTreeRungRoute(BlockPos... targets)",
            "private boolean prepareTreeBodyMove(BlockPos targetFeet)");
        requireAll(treeEntryPreflight,
            "!canModifyMiningAt(firstRung)",
            "level.getBlockEntity(firstRung) != null");
        String treeEntry = between(rental, "private boolean advanceFirstTreeRungEntry(BlockPos rung)",
            "private boolean ensureTreeClimbRung(BlockPos ladderPos)");
        // Timing and step limits such as 120, 40 and 0.125D are matched as literal text, so
        // changing any of them must also change this list.
        requireAll(treeEntry,
            "Math.max(entry.stand.getY(), rung.getY())",
            "outsideCorner",
            "now - entry.startedAt >= 120",
            "now - entry.lastProgressAt >= 40",
            "Math.min(0.125D, remaining)",
            "citizen.move(net.minecraft.world.entity.MoverType.SELF",
            "entry.stage >= 3 && !ensureTreeClimbRung(rung)",
            "citizen.getLadderHelper().countLaddersInInventory() <= 0",
            "!tryAutoCraftLadders(1)");
        // Only the movement call that follows the first body-move gate is looked for; a movement
        // call placed earlier in the section is not examined by this check.
        requireBefore(treeEntry, "!prepareTreeBodyMove(destination)", "citizen.move(",
            "Tree entry bypasses its complete body-sweep collision gate");
        requireBefore(rentalClimb, "hasFullChunk(occupiedRung)",
            "BlockState rung = level.getBlockState(occupiedRung);",
            "Rental trunk-return cursor trusts an unread rung");
        // A sub-section of the climb section, from the unread-chunk guard up to the leaves check,
        // used to examine only that branch.
        String unreadClimbRung = between(rentalClimb, "if (!hasFullChunk(trunkPos) || !hasFullChunk(ladderPos))",
            "if (isLeaves(ladderPos))");
        // Within that branch the unknown-footprint handler must precede a return statement.
        requireBefore(unreadClimbRung, "handleUnknownTreeWorkFootprint(\"climb rung\")", "return;",
            "Rental climb can hold an unread rung forever while renewing its lease");
        // The descent-state test must come before the layer recomputation, both searched only
        // inside the unread-rung branch.
        requireBefore(unreadClimbRung, "treeWorkState == TreeWorkState.DESCENDING",
            "currentLayer = findNearestTreeLayerForCitizen();",
            "Rental climb abort does not resume descent from its actual body height");
        requireAll(unreadClimbRung, "treeReturningToTopForTrunkHarvest = false;");
        // The direct hold call is forbidden only within the unread-rung branch; it may still
        // appear elsewhere in the climb section.
        require(!unreadClimbRung.contains("holdCurrentTreeWorkPosition();"),
            "Rental climb still uses an unbounded direct hold for an unread rung");
        require(!rentalClimb.contains("level.destroyBlock(ladderPos, false, citizen)"),
            "Rental ladder obstruction still bypasses the transactional protection seam");
        // The pickup section ends at the scanForTrees signature, so collectItemsInBox must be
        // declared before it.
        String rentalPickup = between(rental, "private void collectItemsInBox(",
            "private TreeDiscoveryResult scanForTrees()");
        // The owner checks are matched against getTarget and against both the citizen UUID and the
        // hiring owner, and the bounded entity traversal fragments must all be present.
        requireAll(rentalPickup,
            "MAX_PICKUP_ENTITIES_PER_PASS",
            "item.hasPickUpDelay()",
            "isPickupOwnerCompatible(item)",
            "isJobRelevantPickup(item.getItem())",
            "UUID itemOwner = itemEntity.getTarget()",
            "itemOwner.equals(citizen.getUUID())",
            "itemOwner.equals(hiringOwner)",
            "isBlockAccessibleToOwner(itemEntity.blockPosition())",
            "level.getEntities().get(",
            "EntityTypeTest.forClass(",
            "inspected[0]++",
            "Continuation.ABORT");
        require(!rentalPickup.contains("getEntitiesOfClass("),
            "Rental pickup still traverses an unbounded result query");
        // The owner must be read as a stored UUID; any getOwner call on the item entity in this
        // section fails the check.
        require(!rentalPickup.contains("itemEntity.getOwner()"),
            "Offline pickup-owner UUID must not disappear through entity resolution");
        String rentalCrafting = between(rental, "private void tickCraftingTableNeeded()",
            "private void tickCrafting()");
        requireAll(rentalCrafting,
            "tryPlaceCraftingTableTransactional(placePos)",
            "reserveExactlyFourPlanks()",
            "consumeReservedPlanks(PlankReservation reservation)",
            "ItemStack.isSameItemSameComponents(current, slot.snapshot())",
            "RentalPlacementTransaction.commit(",
            "canPlaceDepotBlock(pos)",
            "restoreDepotPlacement(pos, previousState)",
            "refundRecipeMaterials(reservation)");
        // The consume lambda must appear before the placement-check lambda, so the transaction is
        // written as charge first, then place.
        requireBefore(rentalCrafting, "() -> consumeReservedPlanks(reservation)",
            "() -> canPlaceDepotBlock(pos)",
            "Rental crafting-table transaction no longer orders charge before placement");
        // The placement-check lambda must in turn precede the rollback lambda in the same section.
        requireBefore(rentalCrafting, "() -> canPlaceDepotBlock(pos)",
            "() -> restoreDepotPlacement(pos, previousState)",
            "Rental crafting-table rollback is ordered before its placement callback");
        // The local-storage placement call required below contains one of these two occurrences,
        // which leaves exactly one more anywhere else in the file.
        require(count(rental, "Blocks.CRAFTING_TABLE.defaultBlockState()") == 2,
            "Rental has a crafting-table placement path outside the transactional helper");
        // The local-storage section runs up to the filler-slot helper signature.
        String localStorage = between(rental, "public boolean tickOrStartLocalStorageBuild()",
            "private int localStorageFillerSlot()");
        requireAll(localStorage,
            "tryPlaceLocalStorageBlock(place, Blocks.CRAFTING_TABLE.defaultBlockState(), 4, false)",
            "RentalPlacementTransaction.commit(() -> consumeReservedRecipeMaterials(materials, cost)",
            "!canPlaceDepotBlock(pos)",
            "WorkInteractionHelper.canWorkFrom",
            "restoreDepotPlacement(pos, before)",
            "refundRecipeMaterials(materials)");
        String legacyCrafting = between(rental, "private boolean tryCraftCraftingTableFromScratch()",
            "private boolean hasShovelInInventory()");
        requireAll(legacyCrafting, "tryPlaceCraftingTableTransactional(placePos)");
        // Both text patterns must be absent from the legacy section: neither the four-plank
        // removal call nor any direct setBlock call.
        require(!legacyCrafting.contains("removeItemFromInventory(plankType, 4)")
                && !legacyCrafting.contains("level.setBlock("),
            "Rental legacy crafting path still consumes or places outside the transaction");
        String starterStorage = between(rental, "private void tickBuildingStarterStorage()",
            "private StorageRole getStorageRole(Item item)");
        // The starter crafting-table helper is bounded by the abandon method signature that must
        // follow it.
        String starterCraftingTable = between(rental,
            "private boolean ensureStarterCraftingTable(BlockPos anchor, Direction rowDir)",
            "private void abandonStarterStorage(String reason)");
        requireAll(starterCraftingTable, "countAllPlanksInInventory() < 4",
            "tryPlaceCraftingTableTransactional(cPos)");
        // One-plank removal and a raw crafting-table state are forbidden in both the starter
        // helper and the starter-storage tick section.
        require(!starterCraftingTable.contains("removeAnyPlanksFromInventory(1)")
                && !starterCraftingTable.contains("Blocks.CRAFTING_TABLE.defaultBlockState()")
                && !starterStorage.contains("removeAnyPlanksFromInventory(1)")
                && !starterStorage.contains("Blocks.CRAFTING_TABLE.defaultBlockState()"),
            "Rental starter depot still places a one-plank crafting table");
        // The starter-storage section must call the crafting-table helper with exactly these
        // argument names.
        require(starterStorage.contains("ensureStarterCraftingTable(anchor, rowDir)"),
            "Rental starter depot no longer builds its crafting table first");

        String digSpot = between(rental, "private BlockPos findDigSpot()",
            "private void descendOneBlockInMiningShaft()");
        // The chunk lookup is matched with the literal shift form, where x >> 4 floors x divided
        // by 16 (x = 31 gives 1, x = -1 gives -1); it must first appear before the first height
        // query.
        requireBefore(digSpot, "getChunkSource().getChunkNow(x >> 4, z >> 4)", "level.getHeight(",
            "Rental height query runs before the candidate chunk is FULL-now");
        String airNeighbor = between(rental, "private NeighborAirProbe hasAirNeighbor(",
            "private boolean isStoneGatherBlock(");
        // The neighbor chunk guard must come before the first neighbor state read in the
        // air-neighbor helper.
        requireBefore(airNeighbor, "hasFullChunk(neighbor)", "getBlockState(neighbor)",
            "Rental air-neighbor helper reads an unavailable chunk");
        String reachableFace = between(rental, "private NeighborAirProbe hasReachableFace(",
            "private boolean handleFluidBeforeBreaking(");
        // The reachable-face helper must mention the UNKNOWN result and guard both the block above
        // and the neighbor.
        requireAll(reachableFace, "NeighborAirProbe.UNKNOWN", "hasFullChunk(above)", "hasFullChunk(neighbor)");
        String diggingDown = between(rental, "private void tickDiggingDown()",
            "private boolean tickLayerMining(");
        // The footprint preflight is matched with its first two arguments only, so the remaining
        // arguments may change freely.
        requireBefore(diggingDown, "requireMiningFootprint(citizenPos, 4", "level.getBlockState(below)",
            "Rental shaft descent reads its footprint before FULL-now preflight");
        String branchMining = between(rental, "private boolean tickBranchMining(",
            "private void updateBranchTravelProgress(");
        requireAll(branchMining, "isOpenBranchCorridorCell(target)", "isOpenBranchCorridorCell(head)");
        // The guard text, including its "return true", must appear; then each listed read's first
        // occurrence in the section must come after it or not be present at all.
        requireGuardBeforeReads(branchMining,
            "if (!requireMiningFootprint(target, 1, \"branch cell\")) return true;",
            "Rental branch mining reads an unavailable cell as empty/blocked",
            "isOpenBranchCorridorCell(", "ensureBranchFloor(", "trySealFluidAround(",
            "isSafelyBreakableMiningBlock(", "breakBlockAndRegister(",
            "level.getBlockState(", "level.getBlockEntity(");
        String branchExcavate = between(rental, "private boolean tickExcavateTowardBranchPoint(",
            "private boolean isOpenBranchTransitCell(");
        requireAll(branchExcavate, "isOpenBranchTransitCell(step)", "isOpenBranchTransitCell(head)");
        // The same guard-then-reads rule as branch mining, with its own guard label and position
        // variable.
        requireGuardBeforeReads(branchExcavate,
            "if (!requireMiningFootprint(step, 1, \"branch return corridor\")) return true;",
            "Rental branch return corridor reads before FULL-now preflight",
            "isOpenBranchTransitCell(", "ensureBranchFloor(", "trySealFluidAround(",
            "isSafelyBreakableMiningBlock(", "breakBlockAndRegister(",
            "level.getBlockState(", "level.getBlockEntity(");
        String branchTransit = between(rental, "private boolean isOpenBranchTransitCell(",
            "private boolean isBranchLayerExhausted()");
        // Ladder cells count as transit cells only with no fluid, with the block behind the ladder
        // (opposite its facing) guarded, and when the survival check is present.
        requireAll(branchTransit, "if (isOpenBranchCorridorCell(pos)) return true;",
            "state.is(Blocks.LADDER) && state.getFluidState().isEmpty()",
            "hasFullChunk(pos.relative(state.getValue(LadderBlock.FACING).getOpposite()))",
            "state.canSurvive(level, pos)");
        // This helper's guard rejects null or unguarded positions with false before any of the
        // listed reads.
        requireGuardBeforeReads(branchTransit, "if (pos == null || !hasFullChunk(pos)) return false;",
            "Rental return-rung helper reads before FULL-now preflight",
            "level.getBlockState(", "state.getFluidState(", "state.is(", "state.canSurvive(");
        // The support-chunk guard must come before the survival check, because survival inspects
        // the supporting block.
        requireBefore(branchTransit,
            "hasFullChunk(pos.relative(state.getValue(LadderBlock.FACING).getOpposite()))",
            "state.canSurvive(level, pos)",
            "Rental return-rung support must be FULL before survival check");
        String branchCell = between(rental, "private boolean isOpenBranchCorridorCell(",
            "private boolean tickMineTowardLayerTarget(");
        // The passability rules are matched as exact statements: fluid rejects the cell, air and
        // torches pass, and an empty collision shape is required.
        requireAll(branchCell, "BlockState state = level.getBlockState(pos);",
            "if (!state.getFluidState().isEmpty()) return false;",
            "state.isAir() || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)",
            "state.getCollisionShape(level, pos).isEmpty()");
        // Each read listed, such as getCollisionShape and state.is, must first appear after the
        // null-and-chunk guard.
        requireGuardBeforeReads(branchCell, "if (pos == null || !hasFullChunk(pos)) return false;",
            "Rental branch passability helper reads before FULL-now preflight",
            "level.getBlockState(", "level.getBlockEntity(", "getCollisionShape(",
            "getFluidState(", "state.isAir(", "state.is(");
        String branchFloor = between(rental, "private boolean ensureBranchFloor(",
            "private void markCurrentBranchBlocked(");
        // The floor chunk guard must first appear before the floor state read in the branch-floor
        // helper.
        requireBefore(branchFloor, "hasFullChunk(floor)", "level.getBlockState(floor)",
            "Rental branch-floor helper reads an unavailable floor");
        // The replan interval and the ore-vein footprint call are matched as literal text, and the
        // last fragment is a full guard statement.
        requireAll(rental,
            "enum MiningFootprintReadiness { READY, UNKNOWN }",
            "MINING_FOOTPRINT_REPLAN_TICKS = 100L",
            "requireMiningFootprint(veinTarget, 1, \"persisted ore vein\")",
            "if (pos == null || !hasFullFootprint(pos, 1) || !canModifyMiningAt(pos)) return false;");
        // The chop section also takes in finishCraftingTreeAssignment, because it lies between
        // chopLog and the mineBlock signature.
        String craftingTree = between(rental, "private boolean chopLog(BlockPos pos)",
            "private boolean mineBlock(BlockPos pos, boolean hasPickaxe)");
        requireAll(craftingTree,
            "return commitTreeWorkBlockMutation(pos",
            "private void finishCraftingTreeAssignment(boolean unregister)",
            "unregisterTreeIfOwned(registry, assignedTreeBase)");
        // The destroy lambda must appear before the after-commit callback, so inventory and tool
        // effects are written after the destroy.
        requireBefore(craftingTree,
            "state -> level.destroyBlock(pos, dropItems != null && dropItems.test(state), citizen)",
            "if (afterCommit != null) afterCommit.accept(state);",
            "Rental tree inventory/tool effects precede the committed destroy");
        String rentalLoad = between(rental, "public void loadFromNBT(CompoundTag tag)",
            "private void saveBlockPosList(");
        // On load, the assigned-tree release must come before the target is cleared, searched
        // within loadFromNBT up to the list-save helper.
        requireBefore(rentalLoad, "releaseAssignedTree(false);", "currentTreeTarget = null;",
            "Rental discards a restored target before owner-releasing its registry claim");

        // Lumberjack fragments are checked across the whole file, including the scan pass counters
        // and both claim release helpers.
        requireAll(lumberjack,
            "DIRECT_TREE_SCAN_BUDGET",
            "scheduleTreeScanForWorker(serverLevel, chunkPos)",
            "scanPass.scheduled() > 0",
            "scanPass.requested() > 0",
            "getChunkSource().getChunkNow(",
            "naturalTreeReadiness(", "NaturalTreeReadiness.NOT_READY",
            "releaseAllPendingTreeClaims()", "releaseClaimsForEntityRemoval()");
        // The safe-descent state, its NBT keys and the restore call must all be present somewhere
        // in the lumberjack file.
        requireAll(lumberjack,
            "enum DescentGroundState",
            "suspendedSafeDescent",
            "tickSuspendedSafeDescentOutsideGoal()",
            "renewSuspendedSafeDescentClaim(false)",
            "iv_lj_safe_descent",
            "iv_lj_safe_descent_base",
            "restoreSafeDescent(safeDescentBase, safeDescentSide)");
        // None of the three ticket-presence calls may appear anywhere in the lumberjack file,
        // comments included.
        require(!lumberjack.contains(".hasChunk(") && !lumberjack.contains("hasChunkAt(")
                && !lumberjack.contains(".isLoaded("),
            "Lumberjack still treats ticket presence as a FULL-ready state-read guard");
        // The end marker is the opening text of a Javadoc comment, so rewording that comment
        // breaks this section lookup.
        String direct = between(lumberjack, "private void directBlockScanForTrees(",
            "/** Cache-only FULL-ready guard");
        // The chunk guard must precede the first block-state read that is written with this exact
        // local variable declaration.
        requireBefore(direct, "hasFullChunk(serverLevel, pos)", "BlockState state = level().getBlockState(pos)",
            "Lumberjack direct scan reads state before the FULL-ready guard");
        // The natural-tree check must come before the registry registration in the direct scan.
        requireBefore(direct, "isLoadedNaturalTreeBase(serverLevel, pos)",
            "registry.registerTree(pos, treeType)",
            "Lumberjack direct scan registers a log without natural-tree validation");

        // Each helper call cuts the named method and requires its FULL-ready guard on pos to come
        // before its first getBlockState(pos) text.
        requireLoadedBeforeStateRead(lumberjack, "private boolean breakLogAndCollect(BlockPos pos)",
            "private boolean mayDestroyLegacyBlock(", "Lumberjack log mutation reads a chunk before proving it FULL-ready");
        requireLoadedBeforeStateRead(lumberjack,
            "private boolean tryDestroyLegacyNaturalBlock(BlockPos pos, boolean dropItems)",
            "private void rememberDeniedLegacyBlock(", "Lumberjack natural-block mutation reads a chunk before proving it FULL-ready");
        requireLoadedBeforeStateRead(lumberjack, "private boolean isLog(BlockPos pos)",
            "private boolean isLeaves(BlockPos pos)", "Lumberjack log helper reads a chunk before proving it FULL-ready");
        requireLoadedBeforeStateRead(lumberjack, "private boolean isLeaves(BlockPos pos)",
            "private boolean isInWorkArea(BlockPos pos)", "Lumberjack leaf helper reads a chunk before proving it FULL-ready");
        requireLoadedBeforeStateRead(lumberjack, "private boolean isBeeNest(BlockPos pos)",
            "private void harvestBeeNest(BlockPos pos)", "Lumberjack bee-nest helper reads a chunk before proving it FULL-ready");
        requireLoadedBeforeStateRead(lumberjack, "private void harvestBeeNest(BlockPos pos)",
            "private void clearBlockingBlocks()", "Lumberjack bee-nest mutation reads a chunk before proving it FULL-ready");
        String acquire = between(lumberjack, "private BlockPos getNextTree()",
            "private boolean isLog(");
        // Revalidation must come before the log test on the pending target.
        requireBefore(acquire, "naturalTreeReadiness(serverLevel, tree)",
            "if (isLog(tree))", "Lumberjack claims a pending target before natural-tree revalidation");
        // The start marker is a source comment, so its exact wording, including the hyphen, must
        // stay as it is.
        String start = between(lumberjack, "// Exact adjacent tree tile reached - start cutting.",
            "private boolean buildTreeLogs(BlockPos base)");
        requireBefore(start, "naturalTreeReadiness(serverLevel, target)",
            "buildTreeLogs(target)", "Lumberjack builds its cut graph before final natural-tree validation");
        String build = between(lumberjack, "private boolean buildTreeLogs(BlockPos base)",
            "private boolean enqueueLegacyTreeNeighbor");
        // The cut-graph builder must not call the natural-tree predicate at all.
        require(!build.contains("isLoadedNaturalTreeBase("),
            "Lumberjack re-runs the natural-tree predicate after cutting has started");
        String cutDown = between(lumberjack, "private void tickCuttingDown()",
            "private boolean hasLadderAttached(BlockPos logPos)");
        // The chunk guard for the planned log must come before its direct state read.
        requireBefore(cutDown, "hasFullChunk(serverLevel, logToCut)",
            "serverLevel.getBlockState(logToCut)", "Lumberjack treats an unavailable planned log as absent");
        // The boolean log helper may not be used on the planned log in this exact negated form
        // inside the cutting tick.
        require(!cutDown.contains("if (!isLog(logToCut))"),
            "Lumberjack still removes unloaded logs through the boolean isLog helper");
        // The end marker is a line comment, so its text must stay verbatim for this section to be
        // found.
        String finish = between(lumberjack, "private void finishTreeCutting()",
            "// L2 FIX: removed dead tickTreeClimbing");
        // The per-log loop must come before the removeIf filter in the finish section.
        requireBefore(finish, "for (BlockPos treeLog : treeLogs)", "treeLogs.removeIf(",
            "Lumberjack filters planned logs before proving every chunk FULL-ready");
        // These whole-file fragments cover validated log and canopy helpers, membership tests on
        // the cut list, bee-nest matching by block identity and the owner-scoped release.
        requireAll(lumberjack,
            "isValidatedLegacyTreeLog(pos)",
            "isValidatedLegacyCanopyBlock(pos)",
            "treeLogs.contains(behind)",
            "treeLogs.contains(pos)",
            "state.is(net.minecraft.world.level.block.Blocks.BEE_NEST)",
            "releaseTree(claimedBase, LumberjackEntity.this.getUUID())");
        String lumberPickup = between(lumberjack, "private void collectNearbyItemsAround(",
            "private boolean isAllowedLumberjackPickup(");
        // Lumberjack pickup must use the same bounded entity traversal and owner checks as the
        // rental pickup.
        requireAll(lumberPickup,
            "serverLevel.getEntities().get(",
            "EntityTypeTest.forClass(",
            "inspected[0]++",
            "Continuation.ABORT",
            "item.hasPickUpDelay()",
            "isPickupOwnerCompatible(item)",
            "isAllowedLumberjackPickup(item.getItem())");
        require(!lumberPickup.contains("getEntitiesOfClass("),
            "Lumberjack pickup still traverses an unbounded result query");
        // Regression guard: no instanceof-based nest classification sneaks back in.
        require(!lumberjack.contains("instanceof net.minecraft.world.level.block.BeehiveBlock"),
            "Lumberjack still treats player-crafted beehives as natural tree debris");
        // Same exact-once rules as for the rental file, applied to the lumberjack file.
        require(count(lumberjack, "pendingTrees.clear();") == 1,
            "Lumberjack clears pending page claims outside the owner-release helper");
        require(count(lumberjack, "registry.unregisterTree(") == 1,
            "Lumberjack bypasses the owner-renewed unregister seam");
        // The ladder-clear section is bounded by the replanting tick signature that must follow
        // it.
        String ladderClear = between(lumberjack,
            "private boolean clearBlocksBehindWhileClimbing(BlockPos currentLadderPos)",
            "private void tickReplanting()");
        // The chunk guard for the cell behind must come before that cell's state read.
        requireBefore(ladderClear, "hasFullChunk(serverLevel, behind)",
            "serverLevel.getBlockState(behind)", "Lumberjack ladder clearance reads before its FULL-ready guard");

        // The goal section spans from the work-goal class header to the idle goal class header;
        // the following sections are cut from inside it.
        String lumberGoal = between(lumberjack, "class LumberjackWorkGoal extends net.minecraft.world.entity.ai.goal.Goal",
            "class IdleAtHomeGoal extends net.minecraft.world.entity.ai.goal.Goal");
        // The stop section ends at the tick signature, so stop must be declared before tick within
        // the goal class.
        String safeStop = between(lumberGoal, "public void stop() {", "public void tick() {");
        // The unvalidated-ground test must come before the owner-scoped release in stop.
        requireBefore(safeStop, "if (claimedBase != null && groundState != DescentGroundState.VALIDATED)",
            ".releaseTree(claimedBase, LumberjackEntity.this.getUUID())",
            "Lumberjack releases an elevated claim before safe descent validates ground");
        // Suspended descent must begin before the tree base field is cleared.
        requireBefore(safeStop, "beginSuspendedSafeDescent(", "currentTreeBase = null;",
            "Lumberjack clears elevated tree identity before suspended descent");
        String groundProbe = between(lumberGoal, "private DescentGroundState probeValidatedGround(",
            "private boolean hasFullBottomExitFootprint(");
        // The below-position chunk guard must come before the floor state read in the ground
        // probe.
        requireBefore(groundProbe,
            "hasFullChunk(serverLevel, pos.below())", "serverLevel.getBlockState(floorPos)",
            "Lumberjack validates ground through an unavailable floor chunk");
        String suspendedTick = between(lumberGoal, "private void tickSuspendedSafeDescent()",
            "private void tickSuspendedSafeDescentOutsideGoal()");
        // The claim renewal must come before the descending tick in the suspended-descent tick.
        requireBefore(suspendedTick, "renewSuspendedSafeDescentClaim(false)", "tickDescending()",
            "Lumberjack descends without renewing the retained tree claim");

        // Reached only when every check above has passed; any failure has already thrown out of
        // main.
        System.out.println("WorkerTreeDiscoverySourceContractSelfTest OK");
    }

    /**
     * Converts '/' to the platform separator before resolving, so the relative paths above work on
     * any host file system.
     */
    private static String read(Path root, String relative) throws Exception {
        Path file = root.resolve(relative.replace('/', File.separatorChar));
        // A missing or non-regular file fails through require with the resolved path, before any
        // read is attempted.
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Each fragment must occur somewhere in source; order and count are not checked, and the first
     * missing fragment is named in the error.
     */
    private static void requireAll(String source, String... fragments) {
        for (String fragment : fragments) {
            require(source.contains(fragment), "missing source contract: " + fragment);
        }
    }

    /**
     * Finds the first occurrence of first, then searches for second only from there. For example,
     * with first at index 40 and second at 10 and 90, secondAt is 90 and the check passes; if
     * first is absent, the check fails whatever second does.
     */
    private static void requireBefore(String source, String first, String second, String message) {
        int firstAt = source.indexOf(first);
        // Math.max keeps the start index at 0 when first is missing (indexOf gives -1); the
        // firstAt test below still fails in that case.
        int secondAt = source.indexOf(second, Math.max(0, firstAt));
        require(firstAt >= 0 && secondAt > firstAt, message);
    }

    /**
     * Requires the guard to exist, then requires every listed read either to be absent or to first
     * occur after the guard's first occurrence.
     */
    private static void requireGuardBeforeReads(String source, String guard, String message,
                                                String... reads) {
        int guardAt = source.indexOf(guard);
        require(guardAt >= 0, message + ": missing early-return guard");
        for (String read : reads) {
            // Only the first occurrence of each read is compared, so a read that appears after the
            // guard and again later passes. The failure message gets the offending read appended.
            int readAt = source.indexOf(read);
            require(readAt < 0 || readAt > guardAt, message + ": " + read);
        }
    }

    /**
     * Returns the text from the start marker up to, but not including, the first end marker found
     * at or after it. For example, start at 100 and end at 250 give a 150-character section that
     * begins with the start marker.
     */
    private static String between(String source, String start, String end) {
        int startAt = source.indexOf(start);
        // The end is searched from the start position, so an end marker appearing only before the
        // start makes the lookup fail instead of returning a wrong range.
        int endAt = source.indexOf(end, Math.max(0, startAt));
        require(startAt >= 0 && endAt > startAt, "missing source-contract section: " + start + " -> " + end);
        return source.substring(startAt, endAt);
    }

    /**
     * Uses fixed fragments, so the method must guard the parameter named pos through
     * hasFullChunk(serverLevel, pos). getBlockState(pos) also matches qualified calls such as
     * level().getBlockState(pos).
     */
    private static void requireLoadedBeforeStateRead(String source, String start, String end, String message) {
        String section = between(source, start, end);
        requireBefore(section, "hasFullChunk(serverLevel, pos)", "getBlockState(pos)", message);
    }

    /**
     * Counts occurrences that don't overlap, because each search resumes after the previous match;
     * in "aaaa", the fragment "aa" is counted 2 times, not 3.
     */
    private static int count(String source, String fragment) {
        int total = 0;
        int at = source.indexOf(fragment);
        while (at >= 0) {
            total++;
            at = source.indexOf(fragment, at + fragment.length());
        }
        return total;
    }

    /**
     * Throws explicitly instead of using the assert keyword, so checks run whether or not
     * assertions are enabled in the JVM.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
