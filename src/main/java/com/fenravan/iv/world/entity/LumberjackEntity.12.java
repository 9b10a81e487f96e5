package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.BlockPredicates;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {
    
    // ==================== STATE ====================
    private boolean active = false;
    private boolean needsShears = false;
    private boolean storageScanned = false;
    private Direction currentTreeLadderSide = null;

    private enum ReplantAttempt {
        SUCCESS,
        RETRY,
        TERMINAL
    }
    
    // ==================== WORK GOAL ====================
    class LumberjackWorkGoal extends Goal {
        private BlockPos target;
        private BlockPos replantStand;
        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;
        private boolean depositing = false;
        private boolean replanting = false;
        private long replantRetryAt = 0L;

        private boolean clearBlocksBehindWhileClimbing(BlockPos currentLadderPos) {
            // Returns true when this tick was spent clearing or abandoning, so the caller should
            // not climb; false means nothing behind needs work. A null ladder side means no climb
            // is in progress.
            if (LumberjackEntity.this.currentTreeLadderSide == null) return false;
            // Off the server there is nothing to clear, but returning true still holds the climber
            // in place.
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) return true;
            
            boolean hasShears = LumberjackEntity.this.getCachedItemCount(Items.SHEARS) > 0;
            int climberY = LumberjackEntity.this.blockPosition().getY();
            
            // Probes a 2x2 patch behind the ladder: 1-2 blocks up and 1-2 blocks out along the
            // ladder side. Only the first obstruction found is handled per call, so clearing spans
            // several ticks.
            for (int dist = 1; dist <= 2; dist++) {
                for (int dy = 1; dy <= 2; dy++) {
                    BlockPos behind = currentLadderPos.above(dy)
                            .relative(LumberjackEntity.this.currentTreeLadderSide, dist);
                    if (!isInWorkArea(behind)) {
                        continue;
                    }
                    // Reading an unloaded chunk could misreport blocks, so the tree is abandoned
                    // instead of guessing.
                    if (!hasFullChunk(serverLevel, behind)) {
                        beginSafeTreeAbandon("climb-clearance chunk unavailable at " + behind);
                        return true;
                    }
                    if (isLegacyModificationDenied(behind)) {
                        beginSafeTreeAbandon("protected block obstructs climb at " + behind);
                        return true;
                    }
                    BlockState behindState = serverLevel.getBlockState(behind);
                    
                    if (behindState.is(BlockTags.LEAVES)) {
                        // Only canopy leaves validated as belonging to this tree may be removed;
                        // foreign leaves end the job rather than being cut.
                        if (!isValidatedLegacyCanopyBlock(behind)) {
                            beginSafeTreeAbandon("unowned leaves obstruct climb at " + behind);
                            return true;
                        }
                        LumberjackEntity.this.getLookControl().setLookAt(
                                behind.getX() + 0.5, behind.getY() + 0.5, behind.getZ() + 0.5);
                        if (hasShears) {
                            LumberjackEntity.this.equipShearsInMainHand();
                            // Shears are only damaged when the block actually broke, so a denied
                            // break costs no durability.
                            if (tryDestroyLegacyNaturalBlock(behind, true)) {
                                LumberjackEntity.this.damageShears(1);
                            }
                            LumberjackEntity.this.syncMainHandWithInventory();
                            LumberjackEntity.this.collectNearbyItems();
                        } else {
                            // Without shears the leaves are still broken by hand, and the flag
                            // asks for shears to be fetched later.
                            LumberjackEntity.this.needsShears = true;
                            tryDestroyLegacyNaturalBlock(behind, false);
                        }
                        LumberjackEntity.this.triggerWorkSwing();
                        IntelligentVillagers.LOGGER.debug(
                                "Lumberjack {} cleared leaves behind at {} while climbing up",
                                LumberjackEntity.this.getId(), behind);
                        return true;
                    }
                    
                    if (BlockPredicates.isLog(behindState)) {
                        // A log outside the recorded tree is treated as someone else's, so it is
                        // never chopped here.
                        if (!treeLogs.contains(behind)) {
                            beginSafeTreeAbandon("unrelated log obstructs climb at " + behind);
                            return true;
                        }
                        LumberjackEntity.this.equipAxeInMainHand();
                        
                        LumberjackEntity.this.getLookControl().setLookAt(
                                behind.getX() + 0.5, behind.getY() + 0.5, behind.getZ() + 0.5);
                        
                        // workTicks accumulates across calls, so the log breaks only after it has
                        // been held for the required ticks. The arm swings every 4th tick, so a
                        // 12-tick log swings 3 times.
                        workTicks++;
                        if (workTicks % 4 == 0) {
                            LumberjackEntity.this.triggerWorkSwing();
                        }
                        int required = LumberjackEntity.this.getRequiredBreakTicks(behind, false);
                        if (workTicks >= required) {
                            if (breakLogAndCollect(behind)) {
                                damageBestAxe(1);
                                LumberjackEntity.this.syncMainHandWithInventory();
                                // The log is dropped from treeLogs so later checks do not treat it
                                // as still standing.
                                treeLogs.remove(behind);
                                IntelligentVillagers.LOGGER.debug(
                                        "Lumberjack {} cleared log behind at {} while climbing up",
                                        LumberjackEntity.this.getId(), behind);
                            } else {
                                beginSafeTreeAbandon("branch modification denied at " + behind);
                            }
                            // Reset on both success and denial so the next block starts counting
                            // from zero.
                            workTicks = 0;
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Same contract as the climb clearance: true means this tick was consumed or the tree was
         * abandoned, and false means the path block is passable. Positions outside the work area
         * are ignored, not abandoned.
         */
        private boolean clearLadderPathBlock(BlockPos pos) {
            if (!isInWorkArea(pos)) return false;
            // A non-server level is treated like an unloaded chunk here, unlike the climb check,
            // which just waits.
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)
                    || !hasFullChunk(serverLevel, pos)) {
                beginSafeTreeAbandon("ladder-path chunk unavailable at " + pos);
                return true;
            }
            if (isLegacyModificationDenied(pos)) {
                beginSafeTreeAbandon("protected block obstructs ladder path at " + pos);
                return true;
            }
            BlockState state = serverLevel.getBlockState(pos);
            boolean hasShears = LumberjackEntity.this.getCachedItemCount(Items.SHEARS) > 0;
            if (state.is(BlockTags.LEAVES)) {
                if (!isValidatedLegacyCanopyBlock(pos)) {
                    beginSafeTreeAbandon("unowned leaves obstruct ladder path at " + pos);
                    return true;
                }
                LumberjackEntity.this.getLookControl().setLookAt(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                if (hasShears) {
                    LumberjackEntity.this.equipShearsInMainHand();
                    if (tryDestroyLegacyNaturalBlock(pos, true)) {
                        LumberjackEntity.this.damageShears(1);
                    }
                    LumberjackEntity.this.syncMainHandWithInventory();
                    LumberjackEntity.this.collectNearbyItems();
                } else {
                    LumberjackEntity.this.needsShears = true;
                    tryDestroyLegacyNaturalBlock(pos, false);
                }
                LumberjackEntity.this.triggerWorkSwing();
                IntelligentVillagers.LOGGER.debug(
                        "Lumberjack {} cleared leaves at {} in ladder path",
                        LumberjackEntity.this.getId(), pos);
                return true;
            }
            if (BlockPredicates.isLog(state)) {
                if (!treeLogs.contains(pos)) {
                    beginSafeTreeAbandon("unrelated log obstructs ladder path at " + pos);
                    return true;
                }
                LumberjackEntity.this.equipAxeInMainHand();

                LumberjackEntity.this.getLookControl().setLookAt(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

                workTicks++;
                if (workTicks % 4 == 0) {
                    LumberjackEntity.this.triggerWorkSwing();
                }
                int required = LumberjackEntity.this.getRequiredBreakTicks(pos, false);
                if (workTicks >= required) {
                    if (breakLogAndCollect(pos)) {
                        damageBestAxe(1);
                        LumberjackEntity.this.syncMainHandWithInventory();
                        treeLogs.remove(pos);
                        IntelligentVillagers.LOGGER.debug(
                                "Lumberjack {} cleared log at {} in ladder path",
                                LumberjackEntity.this.getId(), pos);
                    } else {
                        beginSafeTreeAbandon("ladder-path log modification denied at " + pos);
                    }
                    workTicks = 0;
                }
                return true;
            }
            return false;
        }
        
        /**
         * Replanting waits until the game time reaches replantRetryAt. Any exit other than RETRY
         * or a wait clears target, stand and the replanting flag together.
         */
        private void tickReplanting() {
            long now = LumberjackEntity.this.level().getGameTime();
            if (now < replantRetryAt) return;

            if (target == null) {
                replanting = false;
                replantStand = null;
                LumberjackEntity.this.stopSmartNavigation();
                clearObjanimReplantHandoff();
                return;
            }
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) return;

            // A target outside the work area, world height or world border can never be planted,
            // so it is dropped instead of retried.
            if (!isInWorkArea(target) || !serverLevel.isInWorldBounds(target)
                    || !serverLevel.getWorldBorder().isWithinBounds(target)) {
                target = null;
                replanting = false;
                replantStand = null;
                LumberjackEntity.this.stopSmartNavigation();
                clearObjanimReplantHandoff();
                return;
            }
            // Both the sapling spot and the soil block below must be loaded. For example, now =
            // 1000 schedules the next try at tick 1020.
            if (!hasFullChunk(serverLevel, target) || !hasFullChunk(serverLevel, target.below())) {
                replantRetryAt = now + 20L;
                LumberjackEntity.this.stopSmartNavigation();
                return;
            }

            // The previous stand is passed back in, so the helper can reuse it instead of choosing
            // a new one each tick.
            replantStand = WorkInteractionHelper.findBestStand(
                    LumberjackEntity.this.level(), LumberjackEntity.this, target, replantStand);
            if (replantStand == null) {
                // With no reachable stand, the wait is twice the unloaded-chunk delay, 40 ticks.
                replantRetryAt = now + 40L;
                LumberjackEntity.this.stopSmartNavigation();
                return;
            }

            // The entity walks until it can work from the stand, and planting is only tried once
            // it is in reach.
            if (!WorkInteractionHelper.canWorkFrom(LumberjackEntity.this.level(), LumberjackEntity.this,
                    replantStand, target)) {
                WorkInteractionHelper.navigateToStand(LumberjackEntity.this.level(),
                        LumberjackEntity.this, target, replantStand, 1.0D);
                return;
            }

            LumberjackEntity.this.stopSmartNavigation();
            LumberjackEntity.this.getLookControl().setLookAt(
                    target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
            // SUCCESS and TERMINAL both end replanting; only RETRY keeps the target.
            ReplantAttempt result = tryReplantTree(target);
            if (result == ReplantAttempt.RETRY) {
                replantRetryAt = now + 20L;
                return;
            }

            target = null;
            replantStand = null;
            replanting = false;
            clearObjanimReplantHandoff();
        }
        
        private void tickDepositing() {
            BlockPos storage = findStorageWithSpace();
            if (storage == null) {
                // With no storage that has space, the scan is marked stale so storage gets
                // rescanned, and depositing stops.
                LumberjackEntity.this.storageScanned = false;
                depositing = false;
                LumberjackEntity.this.stopSmartNavigation();
                return;
            }
            // Items only move within 3 blocks. Navigation is re-issued only when idle, so an
            // active path is not restarted every tick.
            if (!blockPosition().closerThan(storage, 3.0)) {
                if (!getSmartNavigation().isNavigating()) {
                    LumberjackEntity.this.smartNavigateToStorage(storage);
                }
                return;
            }
            
            LumberjackEntity.this.stopSmartNavigation();
            
            depositLogsToChest();
            depositExcessSaplings();
            
            // Saplings are topped up from storage while fewer than 64 are carried.
            int cachedSaplings = countAllSaplings();
            if (cachedSaplings < 64) {
                pickupSaplingsFromStorage();
            }

            // Depositing continues over later ticks until the inventory no longer meets a deposit
            // trigger.
            if (!shouldDepositNow()) {
                depositing = false;
            }
        }
        
        /**
         * Any one trigger is enough: all but 2 slots used, 48+ depositable items, more than 64
         * saplings, or at least 70% of slots used with 32+ depositable. For example, with 27
         * slots, 19 used (about 70%) and 32 logs triggers a deposit.
         */
        private boolean shouldDepositNow() {
            int usedSlots = 0;
            int depositableCount = 0;
            int excessSaplings = 0;
            
            for (int i = 0; i < LumberjackEntity.this.inventory.getContainerSize(); i++) {
                ItemStack stack = LumberjackEntity.this.inventory.getItem(i);
                if (!stack.isEmpty()) {
                    usedSlots++;
                    if (shouldDepositItem(stack)) {
                        depositableCount += stack.getCount();
                    }
                    if (isSapling(stack)) {
                        // Counts every sapling carried, not only the surplus over 64.
                        excessSaplings += stack.getCount();
                    }
                }
            }
            
            if (usedSlots >= LumberjackEntity.this.inventory.getContainerSize() - 2) return true;
            if (depositableCount >= 48) return true;
            if (excessSaplings > 64) return true;
            
            float fillPercent = (float) usedSlots / LumberjackEntity.this.inventory.getContainerSize();
            return fillPercent >= 0.7f && depositableCount >= 32;
        }
    }
    
    // ==================== IDLE AT HOME GOAL ====================
    class IdleAtHomeGoal extends Goal {
        public IdleAtHomeGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        
        /**
         * The idle goal only runs while inactive and awake, and only when farther than 3 blocks
         * from a known home.
         */
        public boolean canUse() {
            if (LumberjackEntity.this.active) return false;
            if (LumberjackEntity.this.isSleepingIV) return false;
            
            BlockPos home = LumberjackEntity.this.getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }
        
        public boolean canContinueToUse() {
            if (LumberjackEntity.this.active || LumberjackEntity.this.isSleepingIV) return false;
            BlockPos home = LumberjackEntity.this.getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }
        
        @Override
        public void start() {
            BlockPos home = LumberjackEntity.this.getHome();
            if (home != null) {
                LumberjackEntity.this.smartNavigateToHome(home);
            }
        }
        
        public void tick() {
            BlockPos home = LumberjackEntity.this.getHome();
            // Re-navigates whenever the path has ended but home is still more than 3 blocks away.
            if (home != null && !getSmartNavigation().isNavigating()) {
                if (blockPosition().closerThan(home, 3.0)) return;
                LumberjackEntity.this.smartNavigateToHome(home);
            }
        }
        
        @Override
        public void stop() {
            // The router is stopped as well as smart navigation, so no queued movement outlives
            // the goal.
            NavigationCommandRouter.stop(LumberjackEntity.this);
            LumberjackEntity.this.stopSmartNavigation();
        }
    }
    
}
