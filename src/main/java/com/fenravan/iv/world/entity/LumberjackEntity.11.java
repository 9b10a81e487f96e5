package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.BlockPredicates;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    private boolean needsShears = false;
    private Direction currentTreeLadderSide = null;
    private BlockPos currentTreeBase = null;
    private Block lastCutLogType = null;
    private boolean replant = true;

    class LumberjackWorkGoal extends Goal {

        private BlockPos target;
        private BlockPos treeBase;
        private BlockPos logWorkStand;
        private BlockPos ladderEntryStand;
        private String pendingTreeAbandonReason = null;
        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;
        private boolean cutting = false;
        private boolean replanting = false;
        private boolean descending = false;
        private boolean climbedToTop = false;

        private enum DescentGroundState {
            VALIDATED,
            ELEVATED,
            UNKNOWN
        }

        private void tickCuttingDown() {
            if (treeLogs.isEmpty()) {
                cutting = false;
                if (isOnLadder()) {
                    descending = true;
                } else {
                    finishTreeCutting();
                }
                return;
            }

            BlockPos logToCut = treeLogs.get(0);
            if (!(level() instanceof ServerLevel serverLevel) || !hasFullChunk(serverLevel, logToCut)) {
                beginSafeTreeAbandon("tree log chunk unavailable at " + logToCut);
                return;
            }

            if (!BlockPredicates.isLog(serverLevel.getBlockState(logToCut))) {
                treeLogs.remove(0);
                return;
            }

            int currentLogY = logToCut.getY();

            BlockPos treeCenter = currentTreeBase != null ? currentTreeBase : treeBase;
            boolean onLadder = isOnLadder();
            int myY = (int) getY();

            // En la escalera: acercar la altura a la capa del tronco objetivo antes de trabajar.
            if (onLadder) {
                setNoGravity(true);
                fallDistance = 0.0f;
                double verticalDist = currentLogY - getY();
                if (verticalDist > 2.0) {
                    // Muy abajo del nivel objetivo: subir
                    setDeltaMovement(0.0, 0.12, 0.0);
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} climbing UP to layer Y={} (current Y={})", getId(), currentLogY, myY);
                    return;
                } else if (verticalDist < -1.5) {
                    // Muy arriba del nivel objetivo: bajar
                    setDeltaMovement(0.0, -0.12, 0.0);
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} descending to layer Y={} (current Y={})", getId(), currentLogY, myY);
                    return;
                }
                setDeltaMovement(Vec3.ZERO);
            } else {
                setNoGravity(false);
            }

            if (treeCenter != null) {
                // Romper hojas del nivel actual (de arriba hacia abajo: Y+1, luego Y)
                // antes de cortar el tronco de esta capa.
                for (int checkY = currentLogY + 1; checkY >= currentLogY; checkY--) {
                    if (breakLeavesOnLayer(checkY, treeCenter, 5)) {
                        return;
                    }
                }
            }

            // Computed once per tick from the remaining queue; with an empty queue it would be -1,
            // but the empty case has already returned above.
            int topLogY = treeLogs.stream().mapToInt(Vec3i::getY).max().orElse(-1);
            // Logs that currently hold up the lumberjack's own ladder are rotated to the back of
            // the queue instead of cut, so the support is removed last. The decision also depends
            // on whether the top has been reached and on the highest remaining log.
            if (isSupportLogForLadder(logToCut, climbedToTop, topLogY)) {
                treeLogs.remove(0);
                treeLogs.add(logToCut.immutable());
                return;
            }

            if (hasLadderAttached(logToCut)) {
                int logY = logToCut.getY();
                // A trunk log with a ladder beside it is cut only after every other log on the
                // same Y without a ladder; those branch logs are cut first by rotating this one to
                // the back of the queue.
                for (int i = 1; i < treeLogs.size(); i++) {
                    BlockPos otherLog = treeLogs.get(i);
                    if (otherLog.getY() == logY && !hasLadderAttached(otherLog)) {
                        treeLogs.remove(0);
                        treeLogs.add(logToCut.immutable());
                        IntelligentVillagers.LOGGER.debug(
                            "Lumberjack {} postponing trunk log at {} (cutting branches first at Y={})",
                            getId(), logToCut, logY);
                        return;
                    }
                }

                // No hay logs sin escalera en esta capa: bajar un peldaño antes de cortar el tronco,
                // solo si aún hay escalera debajo.
                if (myY >= logY) {
                    BlockPos ladderBelow = blockPosition().below();
                    if (level().getBlockState(ladderBelow).is(Blocks.LADDER)) {
                        setNoGravity(true);
                        setDeltaMovement(0.0, -0.12, 0.0);
                        IntelligentVillagers.LOGGER.debug("Lumberjack {} descending to Y={} before cutting trunk log at Y={}", getId(), myY - 1, logY);
                        return;
                    }
                }

                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos ladderPos = logToCut.relative(dir);
                    if (!hasFullChunk(serverLevel, ladderPos)) {
                        beginSafeTreeAbandon("ladder adjacency chunk unavailable at " + ladderPos);
                        return;
                    }
                    if (!serverLevel.getBlockState(ladderPos).is(Blocks.LADDER)) {
                        continue;
                    }
                    // A ladder next to the log that this helper did not place is never removed;
                    // the whole tree is abandoned instead.
                    if (!getLadderHelper().containsPlacedLadder(ladderPos)) {
                        beginSafeTreeAbandon("external ladder attached at " + ladderPos);
                        return;
                    }
                    // If removal fails, the lumberjack stands still and retries next tick. The log
                    // is left in place and stays first in the queue.
                    if (!getLadderHelper().removeLadderAt(ladderPos)) {
                        setDeltaMovement(Vec3.ZERO);
                        return;
                    }
                    IntelligentVillagers.LOGGER.debug("Lumberjack {} removed owned ladder at {} before cutting log", getId(), ladderPos);
                    break;
                }
            }

            // Fuera de la escalera: buscar una posición adyacente segura al tronco y acercarse a ella.
            if (!onLadder) {
                logWorkStand = WorkInteractionHelper.findBestStand(level(), LumberjackEntity.this, logToCut, logWorkStand);
                if (logWorkStand == null) {
                    abandonCurrentTree("no safe adjacent work tile for log " + logToCut);
                    return;
                }
                if (!WorkInteractionHelper.canWorkFrom(level(), LumberjackEntity.this, logWorkStand, logToCut)) {
                    WorkInteractionHelper.navigateToStand(level(), LumberjackEntity.this, logToCut, logWorkStand, 1.0);
                    return;
                }
            }
            stopSmartNavigation();
            
            getLookControl().setLookAt(logToCut.getX() + 0.5, logToCut.getY() + 0.5, logToCut.getZ() + 0.5);
            equipAxeInMainHand();

            int required = getRequiredBreakTicks(logToCut, false);
            workTicks++;
            if (workTicks % 4 == 0) triggerWorkSwing();
            
            if (workTicks >= required) {
                lastCutLogType = level().getBlockState(logToCut).getBlock();

                BlockPos beeNest = findNearbyBeeNest(logToCut);
                if (beeNest != null) {
                    harvestBeeNest(beeNest);
                }
                
                if (breakLogAndCollect(logToCut)) {
                    damageBestAxe(1);
                    syncMainHandWithInventory();
                    treeLogs.remove(0);
                } else {
                    beginSafeTreeAbandon("log modification denied at " + logToCut);
                }
                
                workTicks = 0;
            }
        }

        private boolean hasLadderAttached(BlockPos logPos) {
            // Returns true when the level is not a server level or a neighbour chunk is unloaded.
            // Unknown surroundings are treated as "ladder present", so the caller takes the
            // cautious path.
            if (!(level() instanceof ServerLevel serverLevel)) return true;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos adjacent = logPos.relative(dir);
                // An unloaded neighbour counts as an attached ladder.
                if (!hasFullChunk(serverLevel, adjacent) || serverLevel.getBlockState(adjacent).is(Blocks.LADDER)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isOnLadder() {
            BlockPos pos = blockPosition();
            return level() instanceof ServerLevel serverLevel && loadedLadderAt(serverLevel, pos);
        }

        private void tickDescending() {
            BlockPos pos = blockPosition();
            BlockPos claimedBase = claimedTreeBase();
            DescentGroundState groundState = probeValidatedGround(pos, claimedBase);
            // With no reliable ground reading (for example, unloaded chunks), the lumberjack hangs
            // in place with gravity off and fall distance zeroed, and waits for a later tick.
            if (groundState == DescentGroundState.UNKNOWN) {
                stopSmartNavigation();
                setNoGravity(true);
                setDeltaMovement(Vec3.ZERO);
                fallDistance = 0.0f;
                return;
            }

            if (groundState == DescentGroundState.VALIDATED) {
                if (level() instanceof ServerLevel serverLevel
                        && loadedLadderAt(serverLevel, pos)
                        && hasFullBottomExitFootprint(serverLevel, pos)) {
                    stepOffBottomTreeLadder(pos);
                }
                // An abandon requested while up the tree is deferred until the lumberjack is on
                // validated ground, and it is consumed exactly once here.
                if (pendingTreeAbandonReason != null) {
                    String reason = pendingTreeAbandonReason;
                    pendingTreeAbandonReason = null;
                    setNoGravity(false);
                    abandonCurrentTree(reason);
                } else {
                    finishTreeCutting();
                }
                return;
            }

            setNoGravity(true);
            setDeltaMovement(0.0, -0.1, 0.0);
            fallDistance = 0.0f;
            collectNearbyItems();

            // Remove owned ladder rungs left above while descending
            BlockPos rungAbove = pos.above();
            if (level() instanceof ServerLevel serverLevel
                    && getLadderHelper().containsPlacedLadder(rungAbove)
                    && hasFullChunk(serverLevel, rungAbove)) {
                BlockState state = serverLevel.getBlockState(rungAbove);
                if (state.is(Blocks.LADDER)) {
                    getLadderHelper().removeLadderAt(rungAbove);
                }
            }
        }

        /**
         * The exit is first searched next to the ladder on the recorded ladder side, then more
         * widely. On failure, gravity is restored in place and false is returned; no teleport
         * happens.
         */
        private boolean stepOffBottomTreeLadder(BlockPos ladderPos) {
            BlockPos preferred = currentTreeLadderSide != null
                ? ladderPos.relative(currentTreeLadderSide)
                : null;
            BlockPos exitStand = WorkInteractionHelper.findBestAdjacentStand(
                level(), LumberjackEntity.this, ladderPos, preferred);
            if (exitStand == null) exitStand = WorkInteractionHelper.findBestStand(
                level(), LumberjackEntity.this, ladderPos, preferred);
            if (exitStand == null) {
                setNoGravity(false);
                setDeltaMovement(Vec3.ZERO);
                fallDistance = 0.0f;
                return false;
            }

            stopSmartNavigation();
            getNavigation().stop();
            // Snaps to the block centre; X and Z get +0.5 so the entity stands in the middle of
            // the exit tile.
            setPos(exitStand.getX() + 0.5, exitStand.getY(), exitStand.getZ() + 0.5);
            setNoGravity(false);
            setDeltaMovement(Vec3.ZERO);
            fallDistance = 0.0f;
            // Remembered as the ladder entry stand, so the next climb can reuse the same tile.
            ladderEntryStand = exitStand.immutable();
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            return true;
        }

        /**
         * Called when the queue empties off the ladder or after descending. If logs still remain
         * after the recheck, cutting resumes with the top already reached, so the tree is not
         * released.
         */
        private void finishTreeCutting() {
            pendingTreeAbandonReason = null;
            setNoGravity(false);
            getLadderHelper().removeAllPlacedLadders();
            getNavigationContext().getLadderClimbing().forceReset();
            collectNearbyItems();
            if (!(level() instanceof ServerLevel serverLevel)) {
                abandonCurrentTree("server level unavailable during tree completion");
                return;
            }
            // Every queued log must be in a loaded chunk before the queue is filtered. Otherwise
            // logs in unloaded chunks would be read as non-logs and silently dropped.
            for (BlockPos treeLog : treeLogs) {
                if (!hasFullChunk(serverLevel, treeLog)) {
                    beginSafeTreeAbandon("tree log chunk unavailable during completion at " + treeLog);
                    return;
                }
            }
            treeLogs.removeIf(p -> !BlockPredicates.isLog(serverLevel.getBlockState(p)));
            if (!treeLogs.isEmpty()) {
                cutting = true;
                target = treeLogs.get(0);
                workTicks = 0;
                // Without a stored base, the lowest remaining log becomes the base, and the ladder
                // side is chosen from it.
                if (currentTreeBase == null) {
                    BlockPos lowestLog = treeLogs.stream().min((a, b) -> Integer.compare(a.getY(), b.getY())).orElse(target);
                    currentTreeBase = lowestLog.immutable();
                    currentTreeLadderSide = chooseBestLadderSide(currentTreeBase);
                }
                climbedToTop = true;
                stopSmartNavigation();
                return;
            }
            // The goal's own treeBase takes precedence over the entity-level currentTreeBase when
            // releasing the tree registration.
            BlockPos completedBase = treeBase != null ? treeBase : currentTreeBase;
            if (completedBase != null) {
                unregisterTreeIfOwned(serverLevel, completedBase);
            }

            currentTreeBase = null;
            currentTreeLadderSide = null;
            climbedToTop = false;
            clearMainHand();
            int cachedSaplings = countAllSaplings();
            // Replanting needs the replant flag, a known base and at least one sapling in any
            // inventory slot. treeBase is cleared in both branches, so it survives only as the
            // replant target.
            if (replant && treeBase != null && cachedSaplings > 0) {
                target = treeBase;
                replanting = true;
                treeBase = null;
            } else {
                target = null;
                treeBase = null;
            }
            stopSmartNavigation();
        }

        /**
         * At most one block is cleared per tick; each branch returns after acting. Order: leaves
         * two to three above the head, then leaves or tree logs up to two blocks out on the ladder
         * side, then leaves at head height on the four horizontal sides. An unloaded chunk,
         * protected block, unowned leaves or a log not in treeLogs abandons the tree instead of
         * breaking it.
         */
        private void clearBlocksAboveWhileClimbing() {
            if (level() instanceof ServerLevel serverLevel) {
                BlockPos entityPos = blockPosition();
                // Shear availability is read once from the cached count. Without shears,
                // needsShears is set and the leaves are still broken without a tool.
                boolean hasShears = getCachedItemCount(Items.SHEARS) > 0;

                // Hojas justo encima de la cabeza
                for (int dy = 2; dy <= 3; dy++) {
                    BlockPos above = entityPos.above(dy);
                    if (isInWorkArea(above)) {
                        if (!hasFullChunk(serverLevel, above)) {
                            beginSafeTreeAbandon("climb-clearance chunk unavailable at " + above);
                            return;
                        }
                        if (isLegacyModificationDenied(above)) {
                            beginSafeTreeAbandon("protected block obstructs climb at " + above);
                            return;
                        }
                        BlockState aboveState = serverLevel.getBlockState(above);
                        if (aboveState.is(BlockTags.LEAVES)) {
                            if (!isValidatedLegacyCanopyBlock(above)) {
                                beginSafeTreeAbandon("unowned leaves obstruct climb at " + above);
                                return;
                            }
                            if (hasShears) {
                                equipShearsInMainHand();
                                if (tryDestroyLegacyNaturalBlock(above, true)) damageShears(1);
                                syncMainHandWithInventory();
                                collectNearbyItems();
                            } else {
                                // Flags that shears are needed while still clearing the block, so
                                // the climb is not blocked.
                                needsShears = true;
                                tryDestroyLegacyNaturalBlock(above, false);
                            }
                            triggerWorkSwing();
                            return;
                        }
                    }
                }

                // Hojas y ramas en el lado de la escalera
                if (currentTreeLadderSide != null) {
                    for (int dist = 1; dist <= 2; dist++) {
                        for (int dy = 1; dy <= 2; dy++) {
                            BlockPos behind = entityPos.above(dy).relative(currentTreeLadderSide, dist);
                            if (isInWorkArea(behind)) {
                                if (!hasFullChunk(serverLevel, behind)) {
                                    beginSafeTreeAbandon("climb-clearance chunk unavailable at " + behind);
                                    return;
                                }
                                if (isLegacyModificationDenied(behind)) {
                                    beginSafeTreeAbandon("protected block obstructs climb at " + behind);
                                    return;
                                }
                                BlockState behindState = serverLevel.getBlockState(behind);
                                if (behindState.is(BlockTags.LEAVES)) {
                                    if (!isValidatedLegacyCanopyBlock(behind)) {
                                        beginSafeTreeAbandon("unowned leaves obstruct climb at " + behind);
                                        return;
                                    }
                                    if (hasShears) {
                                        equipShearsInMainHand();
                                        if (tryDestroyLegacyNaturalBlock(behind, true)) damageShears(1);
                                        syncMainHandWithInventory();
                                        collectNearbyItems();
                                    } else {
                                        needsShears = true;
                                        tryDestroyLegacyNaturalBlock(behind, false);
                                    }
                                    triggerWorkSwing();
                                    IntelligentVillagers.LOGGER.debug("Lumberjack {} cleared leaves behind at {} while climbing", getId(), behind);
                                    return;
                                }
                                if (BlockPredicates.isLog(behindState)) {
                                    // Only logs already in this tree's queue may be broken here.
                                    // Any other log is treated as belonging elsewhere.
                                    if (!treeLogs.contains(behind)) {
                                        beginSafeTreeAbandon("unrelated log obstructs climb at " + behind);
                                        return;
                                    }
                                    equipAxeInMainHand();
                                    if (breakLogAndCollect(behind)) {
                                        damageBestAxe(1);
                                        syncMainHandWithInventory();
                                        // The broken branch is removed from the queue so
                                        // tickCuttingDown does not revisit it.
                                        treeLogs.remove(behind);
                                    } else {
                                        beginSafeTreeAbandon("branch modification denied at " + behind);
                                    }
                                    triggerWorkSwing();
                                    IntelligentVillagers.LOGGER.debug("Lumberjack {} cleared log behind at {} while climbing", getId(), behind);
                                    return;
                                }
                            }
                        }
                    }
                }

                // Hojas a los lados, a la altura de la cabeza
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos adjacent = entityPos.above(2).relative(dir);
                    if (!isInWorkArea(adjacent)) continue;
                    if (!hasFullChunk(serverLevel, adjacent)) {
                        beginSafeTreeAbandon("climb-clearance chunk unavailable at " + adjacent);
                        return;
                    }
                    if (isLegacyModificationDenied(adjacent)) {
                        beginSafeTreeAbandon("protected block obstructs climb at " + adjacent);
                        return;
                    }
                    BlockState adjacentState = serverLevel.getBlockState(adjacent);
                    if (adjacentState.is(BlockTags.LEAVES)) {
                        if (!isValidatedLegacyCanopyBlock(adjacent)) {
                            beginSafeTreeAbandon("unowned leaves obstruct climb at " + adjacent);
                            return;
                        }
                        if (hasShears) {
                            equipShearsInMainHand();
                            if (tryDestroyLegacyNaturalBlock(adjacent, true)) damageShears(1);
                            syncMainHandWithInventory();
                            collectNearbyItems();
                        } else {
                            needsShears = true;
                            tryDestroyLegacyNaturalBlock(adjacent, false);
                        }
                        triggerWorkSwing();
                        return;
                    }
                }
            }
        }
    }
}
