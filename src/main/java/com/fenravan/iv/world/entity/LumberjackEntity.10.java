package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.BlockPredicates;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    private boolean needsShears = false;
    private boolean needsLadders = false;
    // Tree ladder tracking — which side has the ladder for the current tree
    private Direction currentTreeLadderSide = null;
    // The base position of the current tree
    private BlockPos currentTreeBase = null;

    class LumberjackWorkGoal extends Goal {
        private BlockPos ladderEntryStand;
        private int ladderSideFailureTicks = 0;

        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;
        private boolean cutting = false;
        private boolean descending = false;
        private boolean climbedToTop = false;
        private int tickCounter = 0;

        /**
         * Tree cutting: climb the ladder column up to the top log, then cut the tree down.
         * When no logs are left, descend if still on the ladder, otherwise finish.
         */
        private void tickCutting() {
            if (treeLogs.isEmpty()) {
                cutting = false;
                if (isOnLadder()) {
                    descending = true;
                    return;
                }
                finishTreeCutting();
                return;
            }

            // The tree base is the lowest known log
            if (currentTreeBase == null) {
                BlockPos lowestLog = treeLogs.stream()
                    .min((a, b) -> Integer.compare(a.getY(), b.getY()))
                    .orElse(treeLogs.get(0));
                currentTreeBase = lowestLog.immutable();
            }
            if (currentTreeLadderSide == null) {
                currentTreeLadderSide = chooseBestLadderSide(currentTreeBase);
            }

            // Determine the top of the log column
            BlockPos topLog = treeLogs.get(0);
            int topLogY = topLog.getY();
            int myY = (int) getY();

            // If not yet climbed to the top, climb up
            if (!climbedToTop && topLogY > myY + 1) {
                tickClimbingUp(topLogY);
                return;
            }

            // We're at or near the top — mark as climbed and start cutting down
            if (!climbedToTop && topLogY <= myY + 1) {
                climbedToTop = true;
                IntelligentVillagers.LOGGER.debug("Lumberjack {} reached top of tree at Y={}, starting to cut down",
                    getId(), myY);
                // Fall through to cutting-down phase
            }

            tickCuttingDown();
        }

        /** Climb from the base up the tree along the ladder column, placing ladders and
         *  clearing leaves and logs of the current tree that block the way.
         */
        private void tickClimbingUp(int targetY) {
            // Configure shared helper with lumberjack ladder input
            BlockPos ladderColumnBase = currentTreeBase.relative(currentTreeLadderSide);
            getLadderHelper().setLadderColumnBase(ladderColumnBase);
            getLadderHelper().setLadderWallDirection(currentTreeLadderSide.getOpposite());

            int myY = (int) getY();
            BlockPos ladderBottom = ladderColumnBase;
            BlockPos standingPos = ladderBottom.relative(currentTreeLadderSide);

            // Current ladder position (bottom of the column we're working)
            BlockPos currentLadderPos = new BlockPos(ladderBottom.getX(), myY, ladderBottom.getZ());
            BlockPos aboveLadderPos = currentLadderPos.above();

            // Every climb tick needs this rung and the one above it in fully loaded chunks;
            // otherwise the tree is abandoned through the safe path, not read from a partial
            // world.
            if (!(level() instanceof ServerLevel serverLevel)
                || !hasFullChunk(serverLevel, currentLadderPos)
                || !hasFullChunk(serverLevel, aboveLadderPos)) {
                beginSafeTreeAbandon("ladder column chunk unavailable");
                return;
            }

            // Phase 1: Walk to a stand next to the ladder column and mount the ladder.
            if (!isOnLadder()) {
                // The previous stand is preferred as the hint, so the approach target stays the
                // same across ticks instead of jumping between equally good stands.
                ladderEntryStand = WorkInteractionHelper.findBestAdjacentStand(level(), LumberjackEntity.this, currentLadderPos, ladderEntryStand != null ? ladderEntryStand : standingPos);
                if (ladderEntryStand == null) {
                    // With no stand, the other ladder sides are tried before the tree is given up;
                    // switching sides returns false only when none is reachable.
                    if (!switchToReachableLadderSide(myY, "no safe approach stand")) {
                        abandonCurrentTree("no reachable ladder side at tree base");
                    }
                    return;
                }
                // Until the stand is close enough to work the rung, the goal only walks and looks
                // toward it, one tick at a time.
                if (!WorkInteractionHelper.canWorkFromAdjacent(level(), LumberjackEntity.this, ladderEntryStand, currentLadderPos)) {
                    WorkInteractionHelper.navigateToAdjacentStand(level(), LumberjackEntity.this, currentLadderPos, ladderEntryStand, 1.0);
                    LumberjackEntity.this.getLookControl().setLookAt(currentLadderPos.getX() + 0.5, myY + 1.0, currentLadderPos.getZ() + 0.5);
                    return;
                }
                stopSmartNavigation();
                getNavigation().stop();

                // Confirm ladder exists at current position and enable ladder-climb mode
                if (level().getBlockState(currentLadderPos).is(Blocks.LADDER)) {
                    setNoGravity(true);
                    setDeltaMovement(0, 0, 0);
                    fallDistance = 0;
                    setPos(currentLadderPos.getX() + 0.5, currentLadderPos.getY(), currentLadderPos.getZ() + 0.5);
                    // The stand is cleared once mounted, so the next dismount searches again from
                    // the default standing position.
                    ladderEntryStand = null;
                    WorkInteractionHelper.clearApproach(LumberjackEntity.this);
                    return;
                }
            }

            // Phase 2: Hold position while on the ladder column.
            if (isOnLadder()) {
                // This is reapplied every tick while on the ladder, because anything that restores
                // gravity would otherwise make the entity slide down between steps.
                setNoGravity(true);
                setDeltaMovement(0, 0, 0);
                fallDistance = 0;
            }

            // Climb-retreat safety: break blocks around current ladder column position.
            if (clearBlocksBehindWhileClimbing(currentLadderPos)) {
                return;
            }

            // Phase 3: Check if ladder exists at current position — if not, place one
            BlockState currentState = level().getBlockState(currentLadderPos);
            if (!currentState.is(Blocks.LADDER)) {
                if (getLadderHelper().placeLadderAt(currentLadderPos)) {
                    ladderSideFailureTicks = 0;
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} placed ladder at {}", getId(), currentLadderPos);
                } else {
                    // The diagnostics here are gathered only after placement has failed, so a
                    // normal tick does no extra support lookups.
                    int ladders = getLadderHelper().countLaddersInInventory();
                    boolean canPlace = getLadderHelper().canPlaceLadderAt(currentLadderPos);
                    BlockPos supportCheck = currentLadderPos.relative(currentTreeLadderSide.getOpposite());
                    if (!hasFullChunk(serverLevel, supportCheck)) {
                        beginSafeTreeAbandon("ladder support chunk unavailable at " + supportCheck);
                        return;
                    }
                    boolean hasSupport = getLadderHelper().isValidLadderSupport(serverLevel.getBlockState(supportCheck));
                    IntelligentVillagers.LOGGER.warn("Lumberjack {} FAILED to place ladder at {}: ladders={}, canPlace={}, hasSupport={} (supportPos={})", getId(), currentLadderPos, ladders, canPlace, hasSupport, supportCheck);
                    // With no ladders at all the goal only raises the need flag and retries; side
                    // switching and the failure counter are for ladders that exist but cannot go
                    // here.
                    if (ladders <= 0) {
                        LumberjackEntity.this.needsLadders = true;
                    } else if (!hasSupport || !canPlace) {
                        if (switchToReachableLadderSide(currentLadderPos.getY(), hasSupport ? "base rung blocked" : "base rung unsupported")) {
                            return;
                        }
                        ladderSideFailureTicks++;
                        // About 40 failed ticks without a switch of sides end the climb. The tree
                        // is dropped only when the entity is off the ladder and has no usable
                        // ladders; otherwise it cuts from the highest rung it has.
                        if (ladderSideFailureTicks >= 40) {
                            if (!isOnLadder() && !getLadderHelper().hasUsableLadders()) {
                                abandonCurrentTree("no supported ladder column");
                            } else {
                                finishClimbAtHighestSupportedRung(currentLadderPos, hasSupport ? "blocked rung" : "missing support");
                            }
                        }
                    }
                }
                return;
            }

            // Phase 4: On ladder — look for logs to cut above
            BlockState aboveState = level().getBlockState(aboveLadderPos);

            // Protected blocks above the rung end the attempt before any tool is used, so nothing
            // that modification is denied on is ever touched.
            if (isLegacyModificationDenied(aboveLadderPos)) {
                beginSafeTreeAbandon("protected block obstructs ladder at " + aboveLadderPos);
                return;
            }

            // Clear the block two above the current rung first.
            BlockPos aboveAboveLadderPos = aboveLadderPos.above();
            // The block two above is cleared first, so the space the entity moves into on its next
            // step up is open before the next rung goes in.
            if (clearLadderPathBlock(aboveAboveLadderPos)) {
                return;
            }

            // Leaves where the next rung needs its support are cleared first
            BlockPos supportPos = aboveLadderPos.relative(currentTreeLadderSide.getOpposite());
            if (!hasFullChunk(serverLevel, supportPos)) {
                beginSafeTreeAbandon("ladder support chunk unavailable at " + supportPos);
                return;
            }
            BlockState supportState = serverLevel.getBlockState(supportPos);
            if (isLegacyModificationDenied(supportPos)) {
                beginSafeTreeAbandon("protected ladder support at " + supportPos);
                return;
            }
            if (supportState.is(BlockTags.LEAVES)) {
                // Only leaves validated as part of this canopy may be broken; any other leaves
                // make the goal give up the tree.
                if (!isValidatedLegacyCanopyBlock(supportPos)) {
                    beginSafeTreeAbandon("unowned leaves obstruct ladder support at " + supportPos);
                    return;
                }
                boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;
                getLookControl().setLookAt(supportPos.getX() + 0.5, supportPos.getY() + 0.5, supportPos.getZ() + 0.5);
                if (hasShears) {
                    equipShearsInMainHand();
                    // Shears are only worn when the break really succeeded, and the main hand is
                    // re-synced afterwards whether it did or not.
                    if (tryDestroyLegacyNaturalBlock(supportPos, true)) damageShears(1);
                    syncMainHandWithInventory();
                    collectNearbyItems();
                } else {
                    // No shears — mark the need and break the leaves without drops
                    LumberjackEntity.this.needsShears = true;
                    tryDestroyLegacyNaturalBlock(supportPos, false);
                }
                triggerWorkSwing();
                IntelligentVillagers.LOGGER.debug("Lumberjack {} cleared leaves at support position {} for ladder", getId(), supportPos);
                return;
            }
            if (aboveState.is(BlockTags.LEAVES)) {
                if (!isValidatedLegacyCanopyBlock(aboveLadderPos)) {
                    beginSafeTreeAbandon("unowned leaves obstruct ladder at " + aboveLadderPos);
                    return;
                }
                if (getCachedItemCount(Items.SHEARS) > 0) {
                    equipShearsInMainHand();
                    getLookControl().setLookAt(aboveLadderPos.getX() + 0.5, aboveLadderPos.getY() + 0.5, aboveLadderPos.getZ() + 0.5);
                    // workTicks counts breaking time and swings every 4th tick. With shears,
                    // leaves break on tick 4; with only an axe they take 6, so an axe swing at
                    // tick 4 lands before the break.
                    workTicks++;
                    if (workTicks % 4 == 0) triggerWorkSwing();
                    if (workTicks >= 4) {
                        if (tryDestroyLegacyNaturalBlock(aboveLadderPos, true)) damageShears(1);
                        syncMainHandWithInventory();
                        workTicks = 0;
                        collectNearbyItems();
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} broke leaves at {} with shears while climbing", getId(), aboveLadderPos);
                    }
                } else {
                    equipAxeInMainHand();
                    getLookControl().setLookAt(aboveLadderPos.getX() + 0.5, aboveLadderPos.getY() + 0.5, aboveLadderPos.getZ() + 0.5);
                    workTicks++;
                    if (workTicks % 4 == 0) triggerWorkSwing();
                    if (workTicks >= 6) {
                        if (tryDestroyLegacyNaturalBlock(aboveLadderPos, false)) damageBestAxe(1);
                        syncMainHandWithInventory();
                        workTicks = 0;
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} broke leaves at {} with axe while climbing", getId(), aboveLadderPos);
                    }
                }
                return;
            }

            // Check for logs above
            if (BlockPredicates.isLog(aboveState)) {
                // Only logs listed for this tree may be cut on the way up; a log from a
                // neighbouring tree or a structure stops the climb instead.
                if (!treeLogs.contains(aboveLadderPos)) {
                    beginSafeTreeAbandon("unrelated log obstructs ladder at " + aboveLadderPos);
                    return;
                }
                equipAxeInMainHand();
                getLookControl().setLookAt(aboveLadderPos.getX() + 0.5, aboveLadderPos.getY() + 0.5, aboveLadderPos.getZ() + 0.5);
                workTicks++;
                if (workTicks % 4 == 0) triggerWorkSwing();
                int required = getRequiredBreakTicks(aboveLadderPos, false);
                if (workTicks >= required) {
                    if (breakLogAndCollect(aboveLadderPos)) {
                        damageBestAxe(1);
                        syncMainHandWithInventory();
                        // Remove from treeLogs list
                        treeLogs.remove(aboveLadderPos);
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} broke log at {} while climbing",
                            getId(), aboveLadderPos);
                    } else {
                        beginSafeTreeAbandon("log modification denied at " + aboveLadderPos);
                    }
                    // The counter resets on success and on failure alike, so the next block starts
                    // its break time from zero.
                    workTicks = 0;
                }
                return;
            }

            // If the block above is neither air nor replaceable, fail closed rather than
            // modifying an unrelated structure.
            if (!aboveState.isAir() && !aboveState.canBeReplaced()) {
                if (aboveState.is(Blocks.LADDER)) {
                    // Already have ladder above — climb freely (no-gravity mode)
                    ladderSideFailureTicks = 0;
                    setNoGravity(true);
                    // An upward speed of 0.15 with gravity off moves the entity into the existing
                    // or newly placed rung above. The next tick then reads the new Y as the
                    // current rung.
                    setDeltaMovement(0, 0.15, 0);
                    return;
                }
                // Any other solid block stops the climb here.
                if (!aboveState.isAir()) {
                    workTicks = 0;
                    if (!isOnLadder() && !getLadderHelper().hasUsableLadders()) {
                        abandonCurrentTree("non-tree block obstructs ladder column at " + aboveLadderPos);
                    } else {
                        finishClimbAtHighestSupportedRung(aboveLadderPos, "non-tree block obstructs ladder column");
                    }
                    return;
                }
                return;
            }

            // Place ladder at the next position to climb into it
            if (getLadderHelper().placeLadderAt(aboveLadderPos)) {
                ladderSideFailureTicks = 0;
                // Stay in no-gravity mode and keep climbing
                setNoGravity(true);
                setDeltaMovement(0, 0.15, 0);
                IntelligentVillagers.LOGGER.debug("Lumberjack {} placed ladder at {} and climbing",
                    getId(), aboveLadderPos);
            } else {
                // Can't place ladder — find out why
                int ladders = getLadderHelper().countLaddersInInventory();
                boolean canPlace = getLadderHelper().canPlaceLadderAt(aboveLadderPos);
                BlockPos supportCheck = aboveLadderPos.relative(currentTreeLadderSide.getOpposite());
                if (!hasFullChunk(serverLevel, supportCheck)) {
                    beginSafeTreeAbandon("ladder support chunk unavailable at " + supportCheck);
                    return;
                }
                boolean hasSupport = getLadderHelper().isValidLadderSupport(serverLevel.getBlockState(supportCheck));
                // This warning would otherwise fire every tick while stuck, so it is only logged
                // when tickCounter is a multiple of 100.
                if (tickCounter % 100 == 0) {
                    IntelligentVillagers.LOGGER.warn("Lumberjack {} FAILED to place ladder above at {}: ladders={}, canPlace={}, hasSupport={} (supportPos={})", getId(), aboveLadderPos, ladders, canPlace, hasSupport, supportCheck);
                }
                if (ladders <= 0) {
                    LumberjackEntity.this.needsLadders = true;
                } else {
                    // Above the base rung the side is never switched, since ladders are already
                    // placed on this side. After 40 failures the entity simply cuts from where it
                    // is.
                    ladderSideFailureTicks++;
                    if (ladderSideFailureTicks >= 40) {
                        finishClimbAtHighestSupportedRung(aboveLadderPos, hasSupport ? "next rung blocked" : "next rung unsupported");
                    }
                }
            }
        }
    }

}
