package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.world.TreeRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    private static final int LEGACY_TREE_SCAN_HARD_CAP = 256;

    private enum NaturalTreeReadiness {
        NATURAL,
        INVALID,
        NOT_READY
    }

    // Storage chosen for depositing
    private BlockPos lumberjackChest = null;


    // Shears tracking
    private boolean needsShears = false;


    // Ladder management
    private boolean needsLadders = false;

    private boolean objanimNeedsShovel = false;
    private boolean storageScanned = false;
    private int storageScanCooldown = 0;
    private List<BlockPos> pendingTrees = new ArrayList<>();
    private int treeScanCooldown = 0;
    private boolean scanInProgress = false;
    private int plantableScanCooldown = 0;


    private boolean storageScanInProgress = false;


    private Direction currentTreeLadderSide = null;
    private BlockPos currentTreeBase = null;
    private boolean replant = true;
    private boolean objanimLegacyReplantPending = false;
    private String objanimReplantSpeciesKey = "";

    class LumberjackWorkGoal extends Goal {
        private BlockPos target;
        private BlockPos treeBase;
        private BlockPos treeApproachStand;
        private BlockPos logWorkStand;
        private BlockPos replantStand;
        private BlockPos ladderEntryStand;
        private int ladderSideFailureTicks = 0;
        private String pendingTreeAbandonReason = null;
        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;
        private boolean cutting = false;
        private boolean depositing = false;
        private boolean replanting = false;
        private boolean descending = false;
        private boolean suspendedSafeDescent = false;
        private boolean climbedToTop = false;
        private int tickCounter = 0;

        private enum DescentGroundState {
            VALIDATED,
            ELEVATED,
            UNKNOWN
        }

        public void tick() {
            tickCounter++;

            // A suspended safe descent takes over the whole tick, ahead of lease renewal and all
            // other work.
            if (this.suspendedSafeDescent) {
                tickSuspendedSafeDescent();
                return;
            }

            // Lease renewal runs once every 20 ticks, at a phase picked by entity id, so many
            // lumberjacks do not all hit the registry on the same tick.
            BlockPos claimedBase = claimedTreeBase();
            if (claimedBase != null
                    && tickCounter % 20 == Math.floorMod(LumberjackEntity.this.getId(), 20)
                    && LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                boolean renewed = TreeRegistry.get(serverLevel).renewTreeLease(serverLevel, claimedBase, LumberjackEntity.this.getUUID());
                // If the claim is lost while not on validated ground, the goal climbs down first
                // and keeps the abandon reason for later. Abandoning in place would drop
                // navigation and ladders while the entity is still up the tree.
                if (!renewed) {
                    DescentGroundState groundState = probeValidatedGround(LumberjackEntity.this.blockPosition(), claimedBase);
                    if (groundState != DescentGroundState.VALIDATED) {
                        this.pendingTreeAbandonReason = "tree claim lost while elevated";
                        this.cutting = false;
                        this.descending = true;
                        tickDescending();
                    } else {
                        abandonCurrentTree("tree claim lease lost");
                    }
                    return;
                }
            }

            if (this.descending) {
                tickDescending();
                return;
            }

            if (tickCounter % 100 == 0) {
                IntelligentVillagers.LOGGER.debug("Lumberjack {} GOAL_TICK: target={}, cutting={}, depositing={}, storageScanInProgress={}, treeScanCD={}, treeScanInProgress={}, pendingTrees={}, hasAxe={}, hasShears={}, ladders={}",
                    LumberjackEntity.this.getId(), target, cutting, depositing,
                    storageScanInProgress, treeScanCooldown, scanInProgress,
                    pendingTrees.size(), hasAxe(), LumberjackEntity.this.getCachedItemCount(Items.SHEARS) > 0, getLadderHelper().countLaddersInInventory());
            }

            // === AUTOMATICALLY COLLECT NEARBY ITEMS (every 15 ticks) ===
            if (tickCounter % 15 == 0) {
                collectNearbyItems();
            }

            if (tickCounter % 10 == 0 && target != null) {
                clearBlockingBlocks();
            }

            // === PERIODIC CLEANUP: Remove orphaned ladders when not actively cutting ===
            if (tickCounter % 200 == 0 && !cutting && !descending && getLadderHelper().hasPlacedLadders()) {
                getLadderHelper().removeAllPlacedLadders();
            }

            // Update cooldowns
            if (storageScanCooldown > 0) storageScanCooldown--;
            if (treeScanCooldown > 0) treeScanCooldown--;
            if (plantableScanCooldown > 0) plantableScanCooldown--;

            // Advance the incremental storage scan
            if (storageScanInProgress) {
                tickStorageScan();
            }

            // === Start storage scans only on this entity's 20-tick slot ===
            long gameTime = LumberjackEntity.this.level().getGameTime();
            if (storageScanCooldown <= 0 && !storageScanInProgress
                    && Math.floorMod(gameTime + LumberjackEntity.this.getUUID().hashCode(), 20L) == 0L) {
                startStorageScan();
            }

            if (LumberjackEntity.this.getSmartNavigation().isNavigating()) {
                tickSmartNavigation();
                if (LumberjackEntity.this.getSmartNavigation().hasArrived()) {
                    stopSmartNavigation();
                }
            }

            // === DEPOSITING: finish delivering items before anything else ===
            if (depositing) {
                tickDepositing();
                return;
            }

            // === Check inventory to decide if deposit is needed ===
            if (shouldDepositNow()) {
                BlockPos storage = findStorageWithSpace();
                if (storage != null) {
                    LumberjackEntity.this.lumberjackChest = storage;
                    depositing = true;
                    stopSmartNavigation();
                    return;
                } else {
                    // If no storage with space is found, the cached scan is marked stale so a
                    // later scan can look again.
                    LumberjackEntity.this.storageScanned = false;
                }
            }

            // === BLOCKING CHECK: Wait for required tools before starting any work ===
            boolean needsAxeNow = !hasAxe();
            boolean needsShovelNow = LumberjackEntity.this.objanimNeedsShovel && !hasShovel();
            int currentSaplings = countAllSaplings();
            // While a species-specific replant is pending, one sapling of that species is enough;
            // otherwise at least 4 saplings of any kind are wanted.
            boolean needsSaplingsNow = objanimLegacyReplantPending
                    ? countSaplingsForSpecies(objanimReplantSpeciesKey) < 1
                    : currentSaplings < 4;
            boolean needsShearsNow = needsShears || LumberjackEntity.this.getCachedItemCount(Items.SHEARS) <= 0;
            boolean needsLaddersNow = needsLadders || getLadderHelper().countLaddersInInventory() < 4;

            // Losing the axe, or running out of ladders, while on a ladder or more than 1.5 blocks
            // above the tree base forces a descent before anything else. The abandon reason is
            // kept for after landing.
            if (cutting && (needsAxeNow || needsLadders)
                    && (onClimbable() || (currentTreeBase != null && getY() > currentTreeBase.getY() + 1.5))) {
                this.pendingTreeAbandonReason = needsAxeNow
                        ? "axe unavailable while elevated"
                        : "ladders exhausted while elevated";
                this.cutting = false;
                this.descending = true;
                stopSmartNavigation();
                tickDescending();
                return;
            }

            if (target != null && !replanting && !needsAxeNow) {
                double dx = LumberjackEntity.this.blockPosition().getX() - target.getX();
                double dz = LumberjackEntity.this.blockPosition().getZ() - target.getZ();
                double horizontalDistToTarget = Math.sqrt(dx * dx + dz * dz);
                // Within 4 blocks horizontally of a target, saplings and shears stop blocking
                // work, and ladders block only if they were already flagged as needed. This way a
                // short stock does not pull the entity away from a tree it has reached.
                if (horizontalDistToTarget <= 4.0) {
                    needsSaplingsNow = false;
                    needsShearsNow = false;
                    needsLaddersNow = needsLadders;
                }
            }

            if (needsAxeNow || needsShovelNow || needsSaplingsNow || needsShearsNow || needsLaddersNow) {
                BlockPos storage = resolveToolStorage();
                if (storage != null) {
                    getLadderHelper().setStoragePos(storage);
                    // Navigate to storage for tools
                    if (!LumberjackEntity.this.blockPosition().closerThan(storage, 3.0)) {
                        if (!LumberjackEntity.this.getSmartNavigation().isNavigating()) {
                            smartNavigateToStorage(storage);
                        }
                        return;
                    } else {
                        // Arrived at storage - refresh cache to see what tools are available now
                        stopSmartNavigation();
                        ensureTools();
                        LumberjackEntity.this.needsShears = LumberjackEntity.this.getCachedItemCount(Items.SHEARS) <= 0;
                        LumberjackEntity.this.needsLadders = getLadderHelper().countLaddersInInventory() < 4;
                    }
                }
                
                // If still missing tools after arriving at storage (or no storage found), report TTS
                if (tickCounter % 200 == 0) {
                    StringBuilder missing = new StringBuilder();
                    if (needsAxeNow) missing.append("Axe, ");
                    if (needsShovelNow) missing.append("Shovel, ");
                    if (needsShearsNow) missing.append("Shears, ");
                    if (needsSaplingsNow) missing.append("Saplings(").append(currentSaplings).append("/4), ");
                    if (needsLaddersNow) missing.append("Ladders(").append(getLadderHelper().countLaddersInInventory()).append("/4), ");
                    // Each item adds a trailing ", ". Length above 2 means at least one item was
                    // added, and the last two characters are trimmed off.
                    if (missing.length() > 2) {
                        missing.setLength(missing.length() - 2);
                        reportMissingItemWithTTS(missing.toString());
                    }
                }
                
                // Only a missing axe or shovel stops the goal here. Missing saplings, shears or
                // ladders still let cutting and scanning go on after the storage trip or reminder.
                if (needsAxeNow || needsShovelNow) {
                    // Block tree scan until axe or shovel is obtained
                    if (tickCounter % 100 == 0) {
                        IntelligentVillagers.LOGGER.warn("Lumberjack {} BLOCKED: needs {}! Cannot proceed to tree scan.", 
                            LumberjackEntity.this.getId(), needsAxeNow ? "axe" : "shovel");
                    }
                    return;
                }
            }

            if (cutting) {
                tickCutting();
                return;
            }

            if (replanting && target != null) {
                tickReplanting();
                return;
            }

            // === SCAN FOR NEW TREE (only if no pending trees) ===
            if (target == null) {
                // A new scan starts only after the pending list is used up, so queued trees are
                // consumed before the area is searched again.
                if (treeScanCooldown <= 0 && pendingTrees.isEmpty()) {
                    // The UUID halves are XORed into a cohort value, which spreads tree scan
                    // starts over an 8-tick cycle; off-phase ticks return without doing anything
                    // else.
                    long cohort = LumberjackEntity.this.getUUID().getMostSignificantBits()
                            ^ LumberjackEntity.this.getUUID().getLeastSignificantBits();
                    if (Math.floorMod(LumberjackEntity.this.level().getGameTime() + cohort, 8L) != 0L) {
                        return;
                    }
                    startTreeScan();
                    return;
                }
                
                target = getNextTree();
                if (target != null) {
                    BlockState targetState = LumberjackEntity.this.level().getBlockState(target);
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} FOUND TREE: target={}, block={}, isLog={}",
                        LumberjackEntity.this.getId(), target, targetState.getBlock().getDescriptionId(), isLog(target));
                    treeBase = target.immutable();
                    stopSmartNavigation();
                }
            }

            // === REPLANTING: No trees, go replant from saplings ===
            if (target == null) {
                int cachedSaplings = countAllSaplings();
                if (replant && cachedSaplings > 0) {
                    BlockPos plantSpot = findPlantableSpot();
                    if (plantSpot != null) {
                        target = plantSpot;
                        replanting = true;
                        stopSmartNavigation();
                    }
                }
                return;
            }

            // An unloaded target chunk counts as abandonment instead of a wait, and the tree claim
            // is released.
            if (LumberjackEntity.this.level() instanceof ServerLevel loadedLevel
                    && !hasFullChunk(loadedLevel, target)) {
                abandonCurrentTree("target chunk unloaded before arrival");
                return;
            }

            if (!isLog(target)) {
                BlockState targetState = LumberjackEntity.this.level().getBlockState(target);
                IntelligentVillagers.LOGGER.warn("Lumberjack {} TARGET NOT LOG: pos={}, block={}, isLog=false - clearing target",
                    LumberjackEntity.this.getId(), target, targetState.getBlock().getDescriptionId());
                if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                    unregisterTreeIfOwned(serverLevel, target);
                }
                abandonCurrentTree("target log disappeared before arrival");
                return;
            }

            treeApproachStand = WorkInteractionHelper.findBestStand(LumberjackEntity.this.level(), LumberjackEntity.this,
                    target, treeApproachStand);
            if (treeApproachStand == null) {
                abandonCurrentTree("no safe adjacent approach tile");
                return;
            }

            if (!WorkInteractionHelper.canWorkFrom(LumberjackEntity.this.level(), LumberjackEntity.this,
                    treeApproachStand, target)) {
                WorkInteractionHelper.navigateToStand(LumberjackEntity.this.level(), LumberjackEntity.this,
                        target, treeApproachStand, 1.0D);
                return;
            }

            IntelligentVillagers.LOGGER.debug("Lumberjack {} ARRIVED at tree: target={}, starting cutting",
                LumberjackEntity.this.getId(), target);

            // === READY - Stop navigation, start cutting ===
            if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                // NOT_READY only abandons, so the tree stays registered for a later try. INVALID
                // also drops this entity's registry entry so the tree is not picked again.
                NaturalTreeReadiness readiness = naturalTreeReadiness(serverLevel, target);
                if (readiness == NaturalTreeReadiness.NOT_READY) {
                    abandonCurrentTree("target natural-tree footprint is not FULL-ready");
                    return;
                }
                if (readiness == NaturalTreeReadiness.INVALID) {
                    unregisterTreeIfOwned(serverLevel, target);
                    abandonCurrentTree("target failed final natural-tree validation");
                    return;
                }
            }
            stopSmartNavigation();
            LumberjackEntity.this.getLookControl().setLookAt(
                target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);

            // cutting is set before buildTreeLogs; on failure, abandonCurrentTree resets it back
            // to false.
            cutting = true;
            workTicks = 0;

            if (!buildTreeLogs(target)) {
                abandonCurrentTree("connected tree boundary is unloaded or scan cap was reached");
                return;
            }

            // The base taken from the scan is preferred over target when choosing the ladder side
            // and the lease base.
            LumberjackEntity.this.currentTreeBase = treeBase != null ? treeBase.immutable() : target.immutable();
            LumberjackEntity.this.currentTreeLadderSide = LumberjackEntity.this.chooseBestLadderSide(
                LumberjackEntity.this.currentTreeBase);
            this.ladderSideFailureTicks = 0;
            this.climbedToTop = false;
        }

        private void abandonCurrentTree(String reason) {
            // Releases whichever base holds the claim: the goal's treeBase, or the entity's
            // currentTreeBase if treeBase was already cleared.
            BlockPos claimedBase = this.treeBase != null ? this.treeBase : LumberjackEntity.this.currentTreeBase;
            if (claimedBase != null && LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                TreeRegistry.get(serverLevel).releaseTree(claimedBase, LumberjackEntity.this.getUUID());
            }
            IntelligentVillagers.LOGGER.debug("Lumberjack {} abandoned tree {}: {}",
                    LumberjackEntity.this.getId(), claimedBase, reason);

            stopSmartNavigation();
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            // Temporary blocks are removed only when the entity is not on a climbable block, so
            // the ladder it is standing on is not pulled out from under it.
            if (!onClimbable() && getLadderHelper().hasPlacedLadders()) {
                getLadderHelper().removeAllTemporaryBlocks();
            }

            this.target = null;
            this.treeBase = null;
            LumberjackEntity.this.currentTreeBase = null;
            LumberjackEntity.this.currentTreeLadderSide = null;
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            this.pendingTreeAbandonReason = null;
            this.treeLogs.clear();
            this.cutting = false;
            this.descending = false;
            this.climbedToTop = false;
            this.workTicks = 0;
            // Uses max, so an abandon can lengthen a longer cooldown that is already running but
            // never shorten it; rescans wait at least 100 ticks.
            LumberjackEntity.this.treeScanCooldown =
                    Math.max(LumberjackEntity.this.treeScanCooldown, 100);
            clearMainHand();
        }

        /**
         * Flood-fills the connected logs of the same block type as the base and fills treeLogs
         * from the top down. It is all or nothing: any unloaded chunk on the boundary, too many
         * probes, or leftover queue entries clear treeLogs and return false, so cutting never
         * starts on a partial tree.
         */
        private boolean buildTreeLogs(BlockPos base) {
            treeLogs.clear();
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)
                    || !isInWorkArea(base) || !hasFullChunk(serverLevel, base)) {
                return false;
            }

            BlockState baseState = serverLevel.getBlockState(base);
            if (!BlockPredicates.isLog(baseState)) {
                return false;
            }

            Block baseLogType = baseState.getBlock();
            Set<BlockPos> visited = new HashSet<>();
            Set<BlockPos> scheduled = new HashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            BlockPos immutableBase = base.immutable();
            queue.add(immutableBase);
            scheduled.add(immutableBase);
            int probes = 0;

            while (!queue.isEmpty() && treeLogs.size() < LEGACY_TREE_SCAN_HARD_CAP) {
                BlockPos current = queue.poll();
                // Probe budget of 256 * 8 = 2048 polls, counting rejected and revisited positions
                // too. Each accepted log can enqueue up to 13 neighbours, so dense non-tree wood
                // would otherwise scan far past the log cap.
                if (++probes > LEGACY_TREE_SCAN_HARD_CAP * 8) {
                    treeLogs.clear();
                    return false;
                }
                if (!isInWorkArea(current)) {
                    continue;
                }
                if (!hasFullChunk(serverLevel, current)) {
                    treeLogs.clear();
                    return false;
                }
                // visited is separate from scheduled: scheduled stops duplicate enqueues, visited
                // stops a position popped twice from being processed again.
                if (!visited.add(current)) {
                    continue;
                }
                BlockState currentState = serverLevel.getBlockState(current);
                if (!BlockPredicates.isLog(currentState) || !isInWorkArea(current)) {
                    continue;
                }
                Block currentLogType = currentState.getBlock();
                // Only the base's exact block type joins the tree, so an adjacent tree of another
                // wood type is not merged into this one.
                if (currentLogType != baseLogType) {
                    continue;
                }
                treeLogs.add(current.immutable());

                // Neighbours searched are the block above, the four sides, the four sides one
                // level up, and the full 3x3 ring one level up. Diagonal upward steps reach
                // branches that only touch at corners. Nothing below the current log is followed,
                // so the walk never climbs down into roots or a neighbouring stump.
                if (!enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled, current.above())) {
                    treeLogs.clear();
                    return false;
                }
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    if (!enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled, current.relative(dir))
                            || !enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled, current.above().relative(dir))) {
                        treeLogs.clear();
                        return false;
                    }
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx != 0 || dz != 0) {
                            if (!enqueueLegacyTreeNeighbor(serverLevel, queue, scheduled,
                                    current.above().offset(dx, 0, dz))) {
                                treeLogs.clear();
                                return false;
                            }
                        }
                    }
                }
            }
            // Entries still queued mean the 256-log cap stopped the walk before the structure was
            // fully known; that is treated as failure rather than felling part of it.
            if (!queue.isEmpty()) {
                treeLogs.clear();
                return false;
            }
            // Highest logs first, so cutting works from the top of the trunk downward.
            treeLogs.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

            if (!treeLogs.isEmpty()) {
                int minY = treeLogs.stream().mapToInt(Vec3i::getY).min().orElse(0);
                int maxY = treeLogs.stream().mapToInt(Vec3i::getY).max().orElse(0);
                IntelligentVillagers.LOGGER.debug("Lumberjack {} buildTreeLogs: {} logs found, height {} to {} (tree height: {}), base={}, baseLogType={}",
                    LumberjackEntity.this.getId(), treeLogs.size(), minY, maxY, maxY - minY + 1, base,
                    LumberjackEntity.this.level().getBlockState(base).getBlock());
            } else {
                IntelligentVillagers.LOGGER.warn("Lumberjack {} buildTreeLogs: NO LOGS found from base {}! isLog={}, inWorkArea={}",
                    LumberjackEntity.this.getId(), base, isLog(base), isInWorkArea(base));
            }
            return !treeLogs.isEmpty();
        }

        /**
         * Returns false only when an in-area candidate sits in a chunk that is not fully loaded;
         * out-of-area or already-scheduled positions count as success so the caller keeps going.
         * The scheduled set is checked before the chunk probe, so each position costs at most one
         * load check.
         */
        private boolean enqueueLegacyTreeNeighbor(ServerLevel serverLevel, ArrayDeque<BlockPos> queue,
                                                  Set<BlockPos> scheduled, BlockPos candidate) {
            if (!isInWorkArea(candidate) || scheduled.contains(candidate)) {
                return true;
            }
            if (!hasFullChunk(serverLevel, candidate)) {
                return false;
            }
            BlockPos immutable = candidate.immutable();
            if (scheduled.add(immutable)) {
                queue.addLast(immutable);
            }
            return true;
        }
    }
}
