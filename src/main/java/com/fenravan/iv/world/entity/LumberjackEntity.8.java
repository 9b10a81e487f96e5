package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.world.TreeRegistry;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {
    private boolean active = false;

    // Side of the trunk on which the ladder column is placed.
    @Nullable
    private Direction currentTreeLadderSide = null;
    @Nullable
    private BlockPos currentTreeBase = null;

    @Nullable
    private BlockPos areaA = null;
    @Nullable
    private BlockPos areaB = null;

    private boolean replant = true;
    private BlockPos objanimReplantPos = null;
    private boolean objanimLegacyReplantPending = false;
    private String objanimReplantSpeciesKey = "";

    class LumberjackWorkGoal extends Goal {
        private enum DescentGroundState { VALIDATED, ELEVATED, UNKNOWN }

        private BlockPos target;
        private BlockPos treeBase;
        private BlockPos treeApproachStand;
        private BlockPos logWorkStand;
        private BlockPos replantStand;
        private BlockPos ladderEntryStand;
        private int ladderSideFailureTicks = 0;
        @Nullable
        private String pendingTreeAbandonReason = null;
        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;

        private boolean cutting = false;
        private boolean depositing = false;
        private boolean replanting = false;
        private long replantRetryAt = 0;

        private boolean descending = false;
        private boolean suspendedSafeDescent = false;
        private boolean goalRunning = false;
        private long lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
        private boolean climbedToTop = false;
        private int tickCounter = 0;

        public LumberjackWorkGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Nullable
        private BlockPos claimedTreeBase() {
            return this.treeBase != null ? this.treeBase : LumberjackEntity.this.currentTreeBase;
        }

        @Nullable
        private BlockPos persistableSafeDescentBase() {
            BlockPos claimedBase = this.claimedTreeBase();
            if (claimedBase == null) return null;
            boolean elevatedCut = this.cutting
                && LumberjackEntity.this.getY() > claimedBase.getY() + 1.0D;
            // Returns the base only while the entity may still be above ground: a suspended or
            // active descent, or cutting more than one block above the base (base Y 64, entity Y
            // 65.5 qualifies; Y 65.0 does not). Otherwise null, so a grounded worker has no
            // descent to persist.
            return (this.suspendedSafeDescent || this.descending || elevatedCut)
                ? claimedBase.immutable() : null;
        }

        /**
         * Rebuilds only the descent part of a saved tree job: every stand, target and log list is
         * cleared, so after the descent the tree is left through the pending abandon reason and
         * not resumed.
         */
        private void restoreSafeDescent(@Nullable BlockPos claimedBase, @Nullable Direction savedSide) {
            if (claimedBase == null) return;
            this.treeBase = claimedBase.immutable();
            LumberjackEntity.this.currentTreeBase = claimedBase.immutable();
            LumberjackEntity.this.currentTreeLadderSide = savedSide;
            this.target = null;
            this.treeLogs.clear();
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.pendingTreeAbandonReason = "safe descent resumed after entity reload";
            this.cutting = false;
            this.depositing = false;
            this.replanting = false;
            this.descending = true;
            this.suspendedSafeDescent = true;
            // Long.MIN_VALUE marks "never renewed", which makes the next renewal run at once.
            this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
            // Gravity stays off and motion and fall distance are zeroed so the reloaded entity
            // cannot drop or take fall damage before the descent tick takes over.
            LumberjackEntity.this.setNoGravity(true);
            LumberjackEntity.this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            LumberjackEntity.this.fallDistance = 0.0f;
        }

        /**
         * UNKNOWN means the answer cannot be trusted (not a server level, null position, or the
         * block or the one below it not in a loaded chunk). Callers treat it like ELEVATED, since
         * only VALIDATED ends a claimed descent.
         */
        private DescentGroundState probeValidatedGround(BlockPos pos, @Nullable BlockPos claimedBase) {
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)
                || pos == null
                || !hasFullChunk(serverLevel, pos)
                || !hasFullChunk(serverLevel, pos.below())) {
                return DescentGroundState.UNKNOWN;
            }

            BlockPos floorPos = pos.below();
            BlockState floorState = serverLevel.getBlockState(floorPos);
            boolean supported = floorState.isFaceSturdy(serverLevel, floorPos, Direction.UP);
            // With no claimed base, any sturdy floor counts; otherwise the feet must be at most
            // one block above the base (base Y 64 allows Y 65 and below).
            boolean baseLayer = claimedBase == null || pos.getY() <= claimedBase.getY() + 1;
            // Above the tree's base layer, standing on a sturdy block that is
            // neither log nor leaves still counts as ground.
            boolean groundedOnNonTreeTerrain = LumberjackEntity.this.onGround()
                && !BlockPredicates.isLog(floorState)
                && !floorState.is(BlockTags.LEAVES);
            return supported && (baseLayer || groundedOnNonTreeTerrain)
                ? DescentGroundState.VALIDATED
                : DescentGroundState.ELEVATED;
        }

        /**
         * Checks every chunk touched by a 7x7 area centred on the ladder. Example: ladder X 14
         * gives X 11..17, chunks 0..1; if one of them is not loaded the answer is false.
         */
        private boolean hasFullBottomExitFootprint(ServerLevel serverLevel, BlockPos ladderPos) {
            // An arithmetic shift by 4 gives the chunk coordinate and rounds toward negative
            // infinity, so negative X and Z map to the right chunk (-1 >> 4 is -1).
            int minChunkX = (ladderPos.getX() - 3) >> 4;
            int maxChunkX = (ladderPos.getX() + 3) >> 4;
            int minChunkZ = (ladderPos.getZ() - 3) >> 4;
            int maxChunkZ = (ladderPos.getZ() + 3) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    if (serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
                }
            }
            return true;
        }
        private boolean loadedLadderAt(ServerLevel serverLevel, BlockPos pos) {
            return hasFullChunk(serverLevel, pos) && serverLevel.getBlockState(pos).is(Blocks.LADDER);
        }

        private void renewSuspendedSafeDescentClaim(boolean force) {
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) return;
            BlockPos claimedBase = this.claimedTreeBase();
            if (claimedBase == null) return;
            long now = serverLevel.getGameTime();
            // Renewals run at most once per 20 game ticks unless forced.
            if (!force && this.lastSafeDescentLeaseRenewal != Long.MIN_VALUE
                    && now - this.lastSafeDescentLeaseRenewal < 20L) {
                return;
            }
            this.lastSafeDescentLeaseRenewal = now;
            TreeRegistry registry = TreeRegistry.get(serverLevel);
            // Renewing the existing lease is tried first; a fresh assignment is only the fallback.
            boolean renewed = registry.renewTreeLease(serverLevel, claimedBase, LumberjackEntity.this.getUUID());
            if (!renewed) {
                // Fall back to a fresh assignment when the lease can't be renewed.
                renewed = registry.assignTree(serverLevel, claimedBase, LumberjackEntity.this.getUUID());
            }
            // Throttled log: each entity logs on a different tick of every 100. floorMod keeps the
            // slot in 0..99 even for a negative id, so it can equal now % 100.
            if (!renewed && now % 100L == Math.floorMod(LumberjackEntity.this.getId(), 100)) {
                IntelligentVillagers.LOGGER.debug(
                    "Lumberjack {} could not recover suspended descent claim at {}; descending safely without stealing it",
                    LumberjackEntity.this.getId(), claimedBase);
            }
        }

        private void beginSuspendedSafeDescent(BlockPos claimedBase, String reason) {
            // Read before the flag is set, so the forced lease renewal happens only on the first
            // call of a suspension, not on repeated calls.
            boolean newlySuspended = !this.suspendedSafeDescent;
            if (LumberjackEntity.this.currentTreeBase == null && claimedBase != null) {
                LumberjackEntity.this.currentTreeBase = claimedBase.immutable();
            }
            this.pendingTreeAbandonReason = reason;
            this.cutting = false;
            this.depositing = false;
            this.replanting = false;
            this.descending = true;
            this.suspendedSafeDescent = true;
            LumberjackEntity.this.setNoGravity(true);
            // A small downward start velocity with gravity off, so the descent begins at once
            // without a free fall.
            LumberjackEntity.this.setDeltaMovement(0.0D, -0.08D, 0.0D);
            LumberjackEntity.this.fallDistance = 0.0f;
            if (newlySuspended) {
                this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
                this.renewSuspendedSafeDescentClaim(true);
            }
        }

        private void tickSuspendedSafeDescent() {
            if (!this.suspendedSafeDescent) return;
            this.renewSuspendedSafeDescentClaim(false);
            this.descending = true;
            tickDescending();
            // tickDescending clears descending once the descent ends; only then is the suspension
            // lifted and the lease timer reset.
            if (!this.descending) {
                this.suspendedSafeDescent = false;
                this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
            }
        }

        private void tickSuspendedSafeDescentOutsideGoal() {
            // Keeps a suspended descent going while the goal itself isn't running.
            if (!this.suspendedSafeDescent || this.goalRunning) return;
            this.tickSuspendedSafeDescent();
        }

        private void queueObjanimReplant(BlockPos soil, String speciesKey) {
            String species = normalizeObjanimSpeciesKey(speciesKey);
            // Ignored when there is no soil, the species key normalises to empty, replanting is
            // off, or the soil lies outside the work area.
            if (soil == null || species.isEmpty() || !replant || !isInWorkArea(soil)) return;
            clearObjanimShovelNeed();
            clearObjanimResumeState();
            objanimReplantPos = soil.immutable();
            objanimReplantSpeciesKey = species;
            objanimLegacyReplantPending = true;
            // The replant becomes the current target and any tree job is dropped, so replanting
            // replaces cutting and descending.
            target = objanimReplantPos;
            treeBase = null;
            cutting = false;
            descending = false;
            replanting = true;
            replantRetryAt = 0;
            replantStand = null;
            stopSmartNavigation();
        }

        private void clearObjanimReplantHandoff() {
            objanimLegacyReplantPending = false;
            objanimReplantPos = null;
            objanimReplantSpeciesKey = "";
            replantRetryAt = 0;
        }

        private void releaseClaimsForEntityRemoval() {
            // Used on entity removal: the claim is released even mid-descent, since no entity is
            // left to finish it.
            BlockPos claimedBase = this.treeBase != null ? this.treeBase : LumberjackEntity.this.currentTreeBase;
            if (claimedBase != null && LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                TreeRegistry.get(serverLevel).releaseTree(claimedBase, LumberjackEntity.this.getUUID());
            }
            this.pendingTreeAbandonReason = null;
        }

        // True while the goal drives the entity's movement directly.
        private boolean ownsDirectMovement() {
            // Cutting counts only while the entity floats or is on a ladder; cutting from the
            // ground leaves movement to navigation.
            return this.descending || (this.cutting && (LumberjackEntity.this.isNoGravity() || isOnLadder()));
        }

        @Nullable
        private Direction findReachableAlternativeLadderSide(int rungY, @Nullable Direction excluded) {
            if (LumberjackEntity.this.currentTreeBase == null) return null;
            // Insertion order sets the search order: the preferred side, then its clockwise and
            // counter-clockwise neighbours, then the opposite side. Adding all four horizontal
            // sides afterwards only matters when there is no preferred side; duplicates are
            // dropped by the set.
            LinkedHashSet<Direction> order = new LinkedHashSet<>();
            Direction preferred = LumberjackEntity.this.chooseBestLadderSide(LumberjackEntity.this.currentTreeBase);
            if (preferred != null) {
                order.add(preferred);
                order.add(preferred.getClockWise());
                order.add(preferred.getCounterClockWise());
                order.add(preferred.getOpposite());
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) order.add(dir);

            for (Direction dir : order) {
                // The excluded side is the one that already failed, so it is never offered again.
                if (dir == null || dir == excluded) continue;
                BlockPos rung = new BlockPos(
                    LumberjackEntity.this.currentTreeBase.getX(), rungY, LumberjackEntity.this.currentTreeBase.getZ()
                ).relative(dir);
                if (!LumberjackEntity.this.getLadderHelper().isDirectionValidForLadder(rung, dir.getOpposite())) continue;
                if (!LumberjackEntity.this.getLadderHelper().canPlaceLadderAt(rung)) continue;

                // Without a ladder in use, the side's base must offer a work stand to reach it from.
                if (!isOnLadder()
                        && !LumberjackEntity.this.getLadderHelper().hasUsableLadders()) {
                    BlockPos baseRung = LumberjackEntity.this.currentTreeBase.relative(dir);
                    if (!WorkInteractionHelper.hasAnyAdjacentWorkStand(LumberjackEntity.this.level(), baseRung)) {
                        continue;
                    }
                }
                return dir;
            }
            return null;
        }

        private boolean switchToReachableLadderSide(int rungY, String reason) {
            // A switch only happens when no ladder is in use or available; otherwise false is
            // returned and the side stays as it is.
            if (isOnLadder() || LumberjackEntity.this.getLadderHelper().hasUsableLadders()) {
                return false;
            }

            Direction alternative = this.findReachableAlternativeLadderSide(
                rungY, LumberjackEntity.this.currentTreeLadderSide
            );
            if (alternative == null) return false;

            IntelligentVillagers.LOGGER.debug(
                "Lumberjack {} switching unreachable ladder side {} -> {} at tree {} ({})",
                LumberjackEntity.this.getId(), LumberjackEntity.this.currentTreeLadderSide,
                alternative, LumberjackEntity.this.currentTreeBase, reason
            );
            LumberjackEntity.this.currentTreeLadderSide = alternative;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            // The pending abandon is cleared because the new side gives the tree another chance.
            this.pendingTreeAbandonReason = null;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            LumberjackEntity.this.stopSmartNavigation();
            return true;
        }

        private void finishClimbAtHighestSupportedRung(BlockPos failedRung, String reason) {
            IntelligentVillagers.LOGGER.debug(
                "Lumberjack {} ending climb at highest supported rung; failed={} reason={}",
                LumberjackEntity.this.getId(), failedRung, reason
            );
            this.ladderSideFailureTicks = 0;
            this.workTicks = 0;
            LumberjackEntity.this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            // Off the ladder there is nothing to climb down, so the tree is given up at once. On
            // it, cutting turns into a descent.
            if (!isOnLadder() && !LumberjackEntity.this.onClimbable()) {
                abandonCurrentTree("ladder column ended: " + reason);
            } else {
                // Still on the ladder: stop cutting and climb back down.
                this.cutting = false;
                this.descending = true;
                LumberjackEntity.this.setNoGravity(true);
                LumberjackEntity.this.fallDistance = 0.0f;
            }
        }

        private void beginSafeTreeAbandon(String reason) {
            if (!isOnLadder() && !LumberjackEntity.this.onClimbable()) {
                abandonCurrentTree(reason);
                return;
            }

            // On the ladder, keep the claim and descend first; the abandon
            // reason is kept for when the descent ends.
            this.pendingTreeAbandonReason = reason;
            this.cutting = false;
            this.descending = true;
            LumberjackEntity.this.setNoGravity(true);
            LumberjackEntity.this.fallDistance = 0.0f;
            LumberjackEntity.this.setDeltaMovement(0.0D, 0.0D, 0.0D);
            LumberjackEntity.this.stopSmartNavigation();
        }

        @Override
        public boolean canUse() {
            // A suspended safe descent always keeps the goal running.
            if (this.suspendedSafeDescent) return true;

            // Throttled debug logging (every 100 ticks ~ 5 seconds)
            if (LumberjackEntity.this.tickCount % 100 == 0) {
                String stateStr = LumberjackEntity.this.stateManager != null 
                    ? LumberjackEntity.this.stateManager.getState().name() 
                    : "NO_MANAGER";
                IntelligentVillagers.LOGGER.debug(
                    "Lumberjack {} canUse: active={}, areaA={}, areaB={}, sleeping={}, shouldStop={}, yieldNeeds={}, state={}",
                    LumberjackEntity.this.getId(),
                    LumberjackEntity.this.active,
                    LumberjackEntity.this.areaA != null,
                    LumberjackEntity.this.areaB != null,
                    LumberjackEntity.this.isSleepingIV,
                    LumberjackEntity.this.shouldStopWorking(),
                    LumberjackEntity.this.shouldYieldForNeeds(),
                    stateStr
                );
            }
            
            if (!LumberjackEntity.this.active) return false;

            if (LumberjackEntity.this.areaA == null || LumberjackEntity.this.areaB == null) return false;

            // CRITICAL: Never start work if sleeping
            if (LumberjackEntity.this.isSleepingIV) return false;

            // Check if we should stop/yield
            if (LumberjackEntity.this.shouldStopWorking()) return false;
            if (LumberjackEntity.this.shouldYieldForNeeds()) {
                // If yielding due to needs but we're at a valid workplace (within 5 blocks)
                // and have the work area set, force stay in WORKING state to prevent loop
                BlockPos anchor = LumberjackEntity.this.getAnchor();
                // The yield is overridden only while GOING_TO_WORK within 5 blocks of the anchor;
                // in any other state yielding still stops work.
                if (anchor != null && LumberjackEntity.this.blockPosition().closerThan(anchor, 5.0)) {
                    if (LumberjackEntity.this.stateManager != null) {
                        VillagerStateManager.VillagerDailyState currentState = LumberjackEntity.this.stateManager.getState();
                        if (currentState == VillagerStateManager.VillagerDailyState.GOING_TO_WORK) {
                            IntelligentVillagers.LOGGER.debug(
                                "Lumberjack {} FORCING state transition: {} -> WORKING (at workplace with work area set)",
                                LumberjackEntity.this.getId(), currentState
                            );
                            LumberjackEntity.this.stateManager.setState(VillagerStateManager.VillagerDailyState.WORKING);
                            return true; // Allow work to continue
                        }
                    }
                }
                return false;
            }

            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // As in canUse, a suspended descent outranks every stop condition.
            if (this.suspendedSafeDescent) return true;

            // CRITICAL: Stop immediately if sleeping
            if (!LumberjackEntity.this.active || LumberjackEntity.this.isSleepingIV) return false;

            // CRITICAL: Stop if should stop working
            if (LumberjackEntity.this.shouldStopWorking()) return false;

            // Stop if needs are urgent and should yield
            if (LumberjackEntity.this.shouldYieldForNeeds()) return false;

            return true;
        }

        @Override
        public void start() {
            this.goalRunning = true;
            IntelligentVillagers.LOGGER.debug(
                "Lumberjack {} WORK_GOAL STARTED: areaA={}, areaB={}, anchor={}",
                LumberjackEntity.this.getId(),
                LumberjackEntity.this.areaA,
                LumberjackEntity.this.areaB,
                LumberjackEntity.this.getAnchor()
            );
            // A resumed suspended descent skips the job reset below so that the saved claim and
            // the descent flags stay as they are.
            if (this.suspendedSafeDescent) {
                LumberjackEntity.this.stopSmartNavigation();
                WorkInteractionHelper.clearApproach(LumberjackEntity.this);
                LumberjackEntity.this.setNoGravity(true);
                LumberjackEntity.this.setDeltaMovement(0.0D, -0.08D, 0.0D);
                LumberjackEntity.this.fallDistance = 0.0f;
                return;
            }
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            this.pendingTreeAbandonReason = null;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);

            // Reconcile ladder state actually present in the loaded level.
            // A climbing entity descends; otherwise leftover placed ladders
            // are cleaned up.
            if (LumberjackEntity.this.onClimbable()) {
                this.descending = true;
                this.cutting = false;
                this.pendingTreeAbandonReason = "resumed safe descent after goal interruption";
                LumberjackEntity.this.setNoGravity(true);
                LumberjackEntity.this.setDeltaMovement(0.0D, -0.08D, 0.0D);
            } else if (LumberjackEntity.this.getLadderHelper().hasPlacedLadders()) {
                LumberjackEntity.this.getLadderHelper().removeAllPlacedLadders();
            }

            // Resume a queued replant unless still on a ladder.
            if (!LumberjackEntity.this.onClimbable()
                    && LumberjackEntity.this.objanimLegacyReplantPending
                    && LumberjackEntity.this.objanimReplantPos != null) {
                this.target = LumberjackEntity.this.objanimReplantPos;
                this.replanting = true;
                this.cutting = false;
            }
        }

        @Override
        public void stop() {
            this.goalRunning = false;
            // Read before the reset below, which would otherwise drop a queued replant together
            // with the tree job.
            final boolean preserveObjanimReplant = LumberjackEntity.this.objanimLegacyReplantPending
                && LumberjackEntity.this.objanimReplantPos != null;
            BlockPos claimedBase = this.claimedTreeBase();
            // The ground is probed before navigation is stopped and the ladder climbing is reset,
            // so the decision uses where the entity stands at the moment the goal stops.
            DescentGroundState groundState = this.probeValidatedGround(
                LumberjackEntity.this.blockPosition(), claimedBase
            );
            this.treeApproachStand = null;
            this.logWorkStand = null;
            this.replantStand = null;
            this.ladderEntryStand = null;
            this.ladderSideFailureTicks = 0;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            LumberjackEntity.this.stopSmartNavigation();
            LumberjackEntity.this.getNavigationContext().getLadderClimbing().forceReset();

            // With a claimed tree and no validated ground underfoot, keep
            // descending safely instead of dropping the claim here.
            if (claimedBase != null && groundState != DescentGroundState.VALIDATED) {
                beginSuspendedSafeDescent(claimedBase, "work goal interrupted before validated ground");
                return;
            }
            this.suspendedSafeDescent = false;
            this.lastSafeDescentLeaseRenewal = Long.MIN_VALUE;
            this.pendingTreeAbandonReason = null;

            // Release any tree claim
            if (claimedBase != null && LumberjackEntity.this.level() instanceof ServerLevel sl) {
                // The claim release is best effort: an exception is only logged, so the cleanup
                // after it still runs.
                try {
                    TreeRegistry.get(sl).releaseTree(claimedBase, LumberjackEntity.this.getUUID());
                } catch (Exception e) {
                    IntelligentVillagers.LOGGER.debug(
                        "Lumberjack {} failed to release tree at {}: {}",
                        LumberjackEntity.this.getId(), LumberjackEntity.this.currentTreeBase, e.getMessage()
                    );
                }
            }

            // Clean up temporary blocks
            LumberjackEntity.this.getLadderHelper().removeAllTemporaryBlocks();

            LumberjackEntity.this.currentTreeBase = null;
            LumberjackEntity.this.currentTreeLadderSide = null;
            this.climbedToTop = false;
            this.descending = false;
            this.cutting = false;
            this.depositing = false;
            this.replanting = preserveObjanimReplant;
            this.target = preserveObjanimReplant ? LumberjackEntity.this.objanimReplantPos : null;
            this.treeBase = null;
            this.treeLogs.clear();
            this.workTicks = 0;
            // Gravity is only restored on this path, where the ground was validated or there was
            // no claimed tree.
            LumberjackEntity.this.setNoGravity(false);
            LumberjackEntity.this.clearMainHand();
        }

    }
}
