package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.pathfinding.LadderClimbingSystem;
import com.fenravan.iv.pathfinding.NavigationContext;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    // === STATE ===
    private BlockPos start = null;
    private int targetDepth = -32;
    private int cooldown = 0;
    private Direction ladderFace = net.minecraft.core.Direction.NORTH;
    private int workPhase = 0;
    private int ladders = 0;
    private int torches = 0;
    private int rails = 0;
    private int poweredRails = 0;
    private net.minecraft.world.item.Item equippedPickaxe = null;
    private boolean hasChestMinecart = false;
    private boolean shaftUsingSmartNav = false;

    /** Puts the whole stack into the first empty slot or a matching stack that can hold all of it. */
    private boolean putItemIntoChest(BlockPos chestPos, ItemStack itemStack) {
        // Unloaded chunks are treated as "no room" instead of forcing a load; the caller keeps its
        // stack.
        if (chestPos == null || level() == null || !level().isLoaded(chestPos)) return false;
        BlockEntity blockEntity = level().getBlockEntity(chestPos);
        if (blockEntity instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty()) {
                    // Stores a copy and then zeroes the caller's stack, so the caller sees count 0
                    // as "fully transferred"; on a false return the caller's stack is left
                    // untouched.
                    container.setItem(i, itemStack.copy());
                    itemStack.setCount(0);
                    container.setChanged();
                    return true;
                }
                // A matching stack is topped up only when the whole incoming count fits; partial
                // merges are never done, so the loop moves on and may still find a later empty
                // slot.
                if (ItemStack.isSameItemSameComponents(stack, itemStack)
                        && stack.getCount() + itemStack.getCount() <= stack.getMaxStackSize()) {
                    stack.grow(itemStack.getCount());
                    itemStack.setCount(0);
                    container.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /** Tells the owner which supplies are missing, or that everything is stocked. */
    private void reportSupplyStatus() {
        // The ladder minimum scales with shaft depth: with targetDepth -32 this is 32 + 10 = 42
        // ladders.
        int minLadders = Math.abs(targetDepth) + 10;
        int minRails = 32;
        int minTorches = 16;
        int minPoweredRails = 4;
        int foodCount = 0;
        int waterCount = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (CitizenNeeds.isFood(stack)) foodCount += stack.getCount();
            if (isDrinkItem(stack)) waterCount += stack.getCount();
        }
        StringBuilder needed = new StringBuilder();
        if (equippedPickaxe == null) needed.append("Pickaxe, ");
        if (ladders < minLadders) {
            needed.append("Ladders(").append(ladders).append("/").append(minLadders).append("), ");
        }
        if (rails < minRails) {
            needed.append("Rails(").append(rails).append("/").append(minRails).append("), ");
        }
        if (torches < minTorches) {
            needed.append("Torches(").append(torches).append("/").append(minTorches).append("), ");
        }
        if (poweredRails < minPoweredRails) {
            needed.append("PoweredRails(").append(poweredRails).append("/").append(minPoweredRails).append("), ");
        }
        if (!hasChestMinecart) needed.append("ChestMinecart, ");
        if (foodCount < 6) needed.append("Food(").append(foodCount).append("/6), ");
        if (waterCount < 6) needed.append("Water(").append(waterCount).append("/6), ");

        String statusMsg;
        // Every entry appended above ends in ", ", so a non-empty builder always has at least two
        // characters to trim.
        if (needed.length() > 0) {
            // Drop the trailing ", "
            needed.setLength(needed.length() - 2);
            statusMsg = "\u00a7eNeed: \u00a7f" + needed;
        } else {
            statusMsg = "\u00a7aSupplies OK \u00a77- L:" + ladders + " R:" + rails + " T:" + torches + " PR:"
                    + poweredRails + " F:" + foodCount + " W:" + waterCount;
        }
        UUID ownerUUID = getOwnerUUID();
        // The report is only delivered on the server and only if the owner is online; otherwise it
        // is silently dropped.
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (player != null) {
                player.displayClientMessage(Component.literal("\u00a7b[" + getWorkerName() + "] \u00a7f" + statusMsg),
                        false);
            }
        }
    }

    // === SHAFT CLIMBING SYSTEM ===
    private boolean isExitingShaft = false;
    private boolean isDescendingShaft = false;
    private int shaftExitTicks = 0;
    private boolean isActivelyClimbing = false;
    private int shaftClimbFailures = 0;
    private static final int MAX_SHAFT_CLIMB_FAILURES = 3;

    /** Checks if miner is currently in shaft climbing state */
    public boolean isInShaftClimbing() {
        if (isExitingShaft || isDescendingShaft || isActivelyClimbing) {
            return true;
        }
        // Also check LadderClimbingSystem state
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        return lcs != null && lcs.isMinerShaftClimbing();
    }

    @Override
    protected boolean isNoGravityLegitimateForWorker() {
        // No-gravity is only legitimate while shaft work is active below the surface and needs
        // goals are not taking over; outside that, gravity is expected back on.
        return workPhase == 1 && isBelowShaftSurface() && !shouldYieldToNeedsGoals();
    }

    @Override
    protected boolean isDirectWorkMovementActive() {
        // Direct movement is claimed only when the shaft is not being driven by smart navigation,
        // so the two movement sources never both steer the miner.
        return workPhase == 1 && !shaftUsingSmartNav && !shouldYieldToNeedsGoals();
    }

    private boolean startShaftClimb(boolean ascending) {
        if (start == null) return false;
        BlockPos shaftPos = getEffectiveStartPos();
        if (shaftPos == null) shaftPos = start;

        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        // A running MINER_SHAFT climb is kept as is, so calling this every tick does not restart
        // it; any other climb mode is force-reset before taking over the shared climber.
        if (lcs.isClimbing()) {
            if (lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT) {
                // Already climbing in shaft mode: keep the running climb.
                return true;
            }
            lcs.forceReset();
        } else if (lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT) {
            lcs.forceReset();
        }

        // Ascent targets the surface Y; descent targets start Y plus the negative targetDepth,
        // e.g. 64 + (-32) = 32.
        int targetY = ascending ? start.getY() : start.getY() + targetDepth;
        boolean started = lcs.startMinerShaft(shaftPos, targetY, ascending);
        if (started) {
            isExitingShaft = ascending;
            isDescendingShaft = !ascending;
            isActivelyClimbing = true;
        }
        return started;
    }

    private boolean isShaftClimbInProgress() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        return lcs.isMinerShaftClimbing();
    }

    /**
     * Advances the shared ladder-climbing state machine. Returns true only when
     * the climb is actually still in progress. Completion clears the miner's
     * climbing flags; failure is converted into a bounded safe recovery path.
     */
    private boolean tickShaftClimb() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        // The climber may have stopped between ticks; a FAILED state still has to go through
        // recovery rather than being treated as a normal finish.
        if (!lcs.isClimbing()) {
            if (lcs.getState() == LadderClimbingSystem.ClimbState.FAILED) {
                return recoverFromShaftClimbFailure(lcs.getClimbDirection(), lcs.getFailureReason());
            }
            resetClimbingFlags();
            return false;
        }

        LadderClimbingSystem.ClimbResult result = lcs.tick();
        if (result.state() == LadderClimbingSystem.ClimbState.COMPLETED) {
            resetClimbingFlags();
            return false;
        }
        if (result.state() == LadderClimbingSystem.ClimbState.FAILED) {
            return recoverFromShaftClimbFailure(lcs.getClimbDirection(), lcs.getFailureReason());
        }
        return true;
    }

    /**
     * Handles a failed shaft climb. It first tries to restore a nearby permanent
     * access rung and retry; after MAX_SHAFT_CLIMB_FAILURES attempts without a
     * repair it falls back to a bounded emergency exit.
     */
    private boolean recoverFromShaftClimbFailure(int climbDirection, String reason) {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        // The climber is reset first so the retry or emergency exit starts from a clean state; the
        // recovery budget is kept so repeated failures keep counting.
        lcs.forceReset();
        clearClimbingMotion(false);

        shaftClimbFailures++;
        // Each failure also adds 40 to the exit timer, pushing climbOutOfShaft toward its 300-tick
        // emergency threshold.
        shaftExitTicks += 40;

        boolean repaired = tryRepairNearbyShaftRung(climbDirection);
        IntelligentVillagers.LOGGER.warn(
                "Miner {} shaft climb failed ({}/{}): {}; repairedRung={}",
                getId(), shaftClimbFailures, MAX_SHAFT_CLIMB_FAILURES,
                reason != null ? reason : "unknown reason", repaired);

        if (repaired) {
            // Restored a rung to re-anchor on: re-enter climb state right away.
            shaftClimbFailures = 0;
            shaftExitTicks = 0;
            prepareShaftClimbRetry(climbDirection);
            cooldown = 2;
            return true;
        }

        // With MAX_SHAFT_CLIMB_FAILURES at 3, the first two unrepaired failures retry and the
        // third goes to the emergency exit.
        if (shaftClimbFailures < MAX_SHAFT_CLIMB_FAILURES) {
            // Retry after a short cooldown.
            prepareShaftClimbRetry(climbDirection);
            cooldown = 5;
            return true;
        }

        return emergencyRecoverShaftClimb(climbDirection);
    }

    private void prepareShaftClimbRetry(int climbDirection) {
        // A direction of zero counts as ascending.
        isExitingShaft = climbDirection >= 0;
        isDescendingShaft = climbDirection < 0;
        // The miner is held in place with gravity off while it waits, but is not marked as
        // actively climbing until startShaftClimb succeeds again.
        isActivelyClimbing = false;
        setClimbingState(true);
        setNoGravity(true);
        setDeltaMovement(0.0, 0.0, 0.0);
        this.fallDistance = 0;
    }

    private boolean tryRepairNearbyShaftRung(int climbDirection) {
        if (getCachedLadders() <= 0 || start == null) return false;
        BlockPos shaftPos = getEffectiveStartPos();
        if (shaftPos == null) shaftPos = start;
        int currentY = blockPosition().getY();
        int primaryStep = climbDirection >= 0 ? 1 : -1;
        // Tries the current Y first, then one step in the climb direction, then one step against
        // it; cells already holding a ladder are skipped.
        int[] offsets = {0, primaryStep, -primaryStep};
        WorkerLadderHelper helper = getLadderHelper();
        helper.setLadderColumnBase(shaftPos);
        helper.setLadderWallDirection(ladderFace.getOpposite());
        for (int offset : offsets) {
            BlockPos candidate = new BlockPos(shaftPos.getX(), currentY + offset, shaftPos.getZ());
            if (!level().isLoaded(candidate)) continue;
            if (level().getBlockState(candidate).is(Blocks.LADDER)) continue;
            if (helper.placePermanentLadderAt(candidate)) {
                // The climber caches ladder positions, so the new rung must be invalidated or it
                // would not be seen.
                getNavigationContext().getLadderClimbing().invalidateCache(candidate);
                syncCountersFromInventory();
                return true;
            }
        }
        return false;
    }

    private boolean emergencyRecoverShaftClimb(int climbDirection) {
        BlockPos shaftPos = getEffectiveStartPos();
        if (shaftPos == null) shaftPos = start != null ? start : blockPosition();
        if (start == null) {
            resetClimbingFlags();
            return false;
        }
        // The exit is looked for one block above the shaft start, at the surface level.
        BlockPos surfaceCell = new BlockPos(shaftPos.getX(), start.getY() + 1, shaftPos.getZ());
        BlockPos safeExit = WorkInteractionHelper.findBestAdjacentStand(level(), this, surfaceCell, null);
        if (safeExit == null) safeExit = WorkInteractionHelper.findBestStand(level(), this, surfaceCell, null);
        if (safeExit == null) {
            // No safe stand at the surface: keep an anchored retry alive instead.
            prepareShaftClimbRetry(climbDirection);
            cooldown = 40;
            return true;
        }
        teleportTo(safeExit.getX() + 0.5, safeExit.getY(), safeExit.getZ() + 0.5);
        fallDistance = 0;
        WorkInteractionHelper.clearApproach(this);
        IntelligentVillagers.LOGGER.error(
                "Miner {} recovered from repeated shaft climb failures at {}", getId(), blockPosition());
        // After the teleport the full recovery budget is cleared, so a later climb starts with
        // fresh counters.
        resetClimbingFlags();
        return false;
    }

    private void resetClimbingFlags() {
        clearClimbingMotion(true);
    }

    private void clearClimbingMotion(boolean resetRecoveryBudget) {
        isExitingShaft = false;
        isDescendingShaft = false;
        isActivelyClimbing = false;
        setClimbingState(false);
        setNoGravity(false);
        if (resetRecoveryBudget) {
            shaftExitTicks = 0;
            shaftClimbFailures = 0;
        }
    }

    private void abortShaftClimbNavigation() {
        NavigationContext context = getNavigationContext();
        if (context != null) {
            LadderClimbingSystem lcs = context.getLadderClimbing();
            if (lcs != null && (lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT
                    || isExitingShaft || isDescendingShaft || isActivelyClimbing)) {
                lcs.forceReset();
            }
        }
        clearClimbingMotion(true);
    }

    public void resetClimbingFlagsPublic() {
        resetClimbingFlags();
    }

    private boolean climbOutOfShaft() {
        if (start == null) return false;
        BlockPos shaftStart = getEffectiveStartPos();
        if (shaftStart == null) shaftStart = start;

        if (isShaftClimbInProgress()) {
            LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
            // A positive direction is an ascent; any other running shaft climb is discarded and
            // replaced with an upward one.
            if (lcs.getClimbDirection() > 0) {
                return tickShaftClimb();
            }
            // A climb in the other direction is stale: reset it and fall through
            // to start a fresh upward climb.
            lcs.forceReset();
            clearClimbingMotion(true);
        }

        int currentY = blockPosition().getY();
        int surfaceY = start.getY();
        double shaftCenterX = shaftStart.getX() + 0.5;
        double shaftCenterZ = shaftStart.getZ() + 0.5;

        // Already above the ceiling → success.
        if (currentY >= surfaceY && !onClimbable()) {
            resetClimbingFlags();
            return false;
        }

        BlockPos ladderCell = new BlockPos(shaftStart.getX(), currentY, shaftStart.getZ());
        // Both the cell and the one below are read next, so both chunks must be loaded; the
        // 20-tick cooldown waits for them.
        if (!level().isLoaded(ladderCell) || !level().isLoaded(ladderCell.below())) {
            cooldown = 20;
            return true;
        }

        boolean horizontallyInColumn = blockPosition().getX() == shaftStart.getX()
                && blockPosition().getZ() == shaftStart.getZ();
        // Outside the column and off a ladder, the miner first walks to a stand next to the shaft;
        // the exit timer decreases while it makes progress and grows when no stand exists.
        if (!onClimbable() && !horizontallyInColumn) {
            BlockPos shaftStand = WorkInteractionHelper.findBestAdjacentStand(level(), this, ladderCell, null);
            if (shaftStand == null) {
                shaftExitTicks++;
            } else if (!WorkInteractionHelper.canWorkFromAdjacent(level(), this, shaftStand, ladderCell)) {
                WorkInteractionHelper.navigateToAdjacentStand(level(), this, ladderCell, shaftStand, 1.0);
                if (tickCount % 5 == 0) tickSmartNavigation();
                shaftExitTicks = Math.max(0, shaftExitTicks - 1);
                return true;
            }
        }

        // A rung at the current Y or one below is enough to anchor on.
        boolean rungPresent = level().getBlockState(ladderCell).is(Blocks.LADDER)
                || level().getBlockState(ladderCell.below()).is(Blocks.LADDER);
        if (!rungPresent && getCachedLadders() > 0) {
            WorkerLadderHelper helper = getLadderHelper();
            helper.setLadderColumnBase(shaftStart);
            helper.setLadderWallDirection(ladderFace.getOpposite());
            rungPresent = helper.placePermanentLadderAt(ladderCell);
            syncCountersFromInventory();
        }

        if (rungPresent) {
            // The miner is snapped to the shaft center at the rung's Y, with motion and fall
            // damage cleared, before the climb starts.
            int rungY = level().getBlockState(ladderCell).is(Blocks.LADDER) ? currentY : currentY - 1;
            stopSmartNavigation();
            this.getNavigation().stop();
            WorkInteractionHelper.clearApproach(this);
            setNoGravity(true);
            this.setDeltaMovement(0, 0, 0);
            this.fallDistance = 0;
            setPos(shaftCenterX, rungY, shaftCenterZ);
            if (startShaftClimb(true)) return tickShaftClimb();
            return recoverFromShaftClimbFailure(1, "LadderClimbingSystem rejected ascent start");
        }

        shaftExitTicks++;
        // About 300 ticks without any reachable or placeable rung triggers the emergency exit.
        if (shaftExitTicks > 300) {
            IntelligentVillagers.LOGGER.warn("Miner {} CLIMB_OUT: no reachable/restorable shaft rung after {} ticks; emergency exit", getId(), shaftExitTicks);
            return emergencyRecoverShaftClimb(1);
        }
        return true;
    }

    private boolean descendIntoShaft() {
        if (start == null) return false;
        BlockPos shaftStart = getEffectiveStartPos();
        if (shaftStart == null) shaftStart = start;

        if (isShaftClimbInProgress()) {
            LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
            if (lcs.getClimbDirection() < 0) {
                return tickShaftClimb();
            }
            // Reset the stale ascent-mode climb and fall through to start a
            // descent ladder climb immediately on this tick.
            lcs.forceReset();
            clearClimbingMotion(true);
        }

        int goalY = start.getY() + targetDepth;
        int currentY = blockPosition().getY();
        double shaftCenterX = shaftStart.getX() + 0.5;
        double shaftCenterZ = shaftStart.getZ() + 0.5;
        double distToShaft = Math.sqrt(Math.pow(this.getX() - shaftCenterX, 2) + Math.pow(this.getZ() - shaftCenterZ, 2));

        // Reaching or passing the goal depth ends the descent.
        if (currentY <= goalY) {
            resetClimbingFlags();
            return false;
        }

        if (currentY > goalY) {
            BlockPos ladderCheck = new BlockPos(shaftStart.getX(), currentY, shaftStart.getZ());
            BlockPos ladderBelow = new BlockPos(shaftStart.getX(), currentY - 1, shaftStart.getZ());
            if (!level().isLoaded(ladderCheck) || !level().isLoaded(ladderBelow)) {
                // Wait for the column's chunks rather than stepping into an
                // unverified void.
                cooldown = 20;
                return true;
            }

            boolean horizontallyInColumn = blockPosition().getX() == shaftStart.getX()
                    && blockPosition().getZ() == shaftStart.getZ();
            if (!onClimbable() && !horizontallyInColumn) {
                BlockPos entryStand = WorkInteractionHelper.findBestAdjacentStand(level(), this, ladderCheck, null);
                if (entryStand == null) {
                    shaftExitTicks++;
                    // After more than 120 ticks with no reachable entry stand, descent is
                    // abandoned without an emergency exit.
                    if (shaftExitTicks > 120) {
                        IntelligentVillagers.LOGGER.warn("Miner {} DESCEND: no reachable adjacent shaft entry at {}", getId(), ladderCheck);
                        resetClimbingFlags();
                        return false;
                    }
                    return true;
                }
                if (!WorkInteractionHelper.canWorkFromAdjacent(level(), this, entryStand, ladderCheck)) {
                    WorkInteractionHelper.navigateToAdjacentStand(level(), this, ladderCheck, entryStand, 1.0);
                    if (tickCount % 5 == 0) tickSmartNavigation();
                    return true;
                }
            }

            // Access ladders are essential for every round trip. If part of the
            // column is missing, restore a connected rung before entering
            // descent mode instead of letting the worker dig into blind air.
            boolean hasLadder = level().getBlockState(ladderCheck).is(Blocks.LADDER)
                    || level().getBlockState(ladderBelow).is(Blocks.LADDER);
            if (!hasLadder) {
                if (getCachedLadders() <= 0) {
                    // No access ladder and none available to rebuild: emergency-exit
                    // to the surface instead of digging further into unknown space.
                    return emergencyRecoverShaftClimb(1);
                }
                BlockPos placeLadder = ladderCheck;
                WorkerLadderHelper ladderHelper = getLadderHelper();
                ladderHelper.setLadderColumnBase(shaftStart);
                ladderHelper.setLadderWallDirection(ladderFace.getOpposite());
                if (!ladderHelper.placePermanentLadderAt(placeLadder)) {
                    shaftExitTicks++;
                    // Gravity is restored while the placement keeps failing, so the miner is not
                    // left floating; after more than 100 ticks it exits to the surface.
                    setNoGravity(false);
                    if (shaftExitTicks > 100) {
                        IntelligentVillagers.LOGGER.warn("Miner {} DESCEND: could not place a safe access ladder at {}; returning to surface", getId(), placeLadder);
                        return emergencyRecoverShaftClimb(1);
                    }
                    return true;
                }
                syncCountersFromInventory();
                hasLadder = true;
                // A successful placement resets the exit timer that counted the failed attempts.
                shaftExitTicks = 0;
            }

            // Normal shaft descent must be resumable. If the miner was interrupted
            // while digging deeper, re-enter the column at the ladder cell nearest
            // the current Y and let the normal ladder-descent state machine continue.
            if (!onClimbable()) {
                int ladderY = level().getBlockState(ladderCheck).is(Blocks.LADDER) ? currentY : currentY - 1;
                stopSmartNavigation();
                this.getNavigation().stop();
                WorkInteractionHelper.clearApproach(this);
                setPos(shaftStart.getX() + 0.5, ladderY, shaftStart.getZ() + 0.5);
                IntelligentVillagers.LOGGER.debug("Miner {} DESCEND: entered verified ladder cell at Y={}", getId(), ladderY);
            }

            if (startShaftClimb(false)) {
                return tickShaftClimb();
            }
            // A rejected start is counted like a failed downward climb.
            return recoverFromShaftClimbFailure(-1, "LadderClimbingSystem rejected descent start");
        }

        // The branch above always returns when currentY is above goalY, and the early check
        // returns at or below goalY, so this block is not reached.
        if (currentY <= goalY) {
            resetClimbingFlags();
            Direction exitDir = this.getDirection();
            if (distToShaft < 1.0) {
                this.getNavigation().stop();
                this.setDeltaMovement(exitDir.getStepX() * 0.4, 0, exitDir.getStepZ() * 0.4);
                this.fallDistance = 0;
            } else {
                    BlockPos exitTarget = new BlockPos(shaftStart.getX(), goalY, shaftStart.getZ()).relative(exitDir, 3);
                    if (!getSmartNavigation().isNavigating() || !exitTarget.equals(getSmartNavigation().getCurrentTarget())) {
                        smartNavigateTo(exitTarget);
                    }
                    if (tickCount % 5 == 0) tickSmartNavigation();
            }
            return true;
        }
        return true;
    }
}
