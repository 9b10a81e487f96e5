/*
 * Runs the pallet phase of a miner working a shaft. Each tick it decides whether this miner leads
 * the shaft, gets it down to the shaft bottom, fills a rectangular grid with container blocks,
 * then clears the layers above that grid, and finally switches to work phase 2 (tunnel) or 1
 * (shaft). All lasting progress lives on MinerEntity: the grid start, the place cursor X/Z and the
 * dig height. This class keeps only whether the existing-container scan has run and which position
 * was last reported as blocked. tick calls tickPlacement until placement counts as complete, then
 * calls tickDigging for one layer at a time.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pallet/container placement subsystem of MinerEntity.
 * Places container pallets at the shaft bottom and clears the space above them.
 */
public class MinerPalletLogic implements MinerSubsystem {

    /**
     * Owning entity; every cursor, flag and cooldown this logic uses is read and written through
     * it.
     */
    private final MinerEntity miner;
    /**
     * Set only after a scan of the whole grid finished with every cell loaded; cleared by enter,
     * reset and the return to gathering, so the scan runs again on the next entry.
     */
    private boolean checkedExisting;
    /**
     * Last position reported as an unremovable obstacle, so the status message is sent once per
     * position while the miner retries every 200 ticks.
     */
    private BlockPos blockedPalletPos;

    public MinerPalletLogic(MinerEntity miner) {
        this.miner = miner;
    }

    @Override
    public void enter() {
        // Unlike reset, this keeps blockedPalletPos but forces the existing-container scan to run
        // again.
        miner.setPalletUsingSmartNav(false);
        miner.clearBlockWorkApproachPublic();
        this.checkedExisting = false;
    }

    @Override
    public void exit() {
        // Leaves checkedExisting and blockedPalletPos untouched; only reset clears those as well.
        miner.setPalletUsingSmartNav(false);
        miner.setPalletNeedsMoreContainers(false);
        miner.clearBlockWorkApproachPublic();
    }

    @Override
    public void tick() {
        BlockPos start = miner.getStart();
        // Every grid and depth calculation is measured from the start position, so without it the
        // miner falls back to phase 0 and stops mining.
        if (start == null) {
            miner.setWorkPhase(0);
            miner.cancelMiningPublic();
            return;
        }

        Boolean leadOwnership = resolveLeadOwnership();
        // Null means leadership could not be decided yet, for example because the mine block
        // entity is unloaded; the miner waits 20 ticks and asks again.
        if (leadOwnership == null) {
            miner.setCooldown(20);
            return;
        }

        BlockPos minePos = miner.getMineBlockPos();
        // In a shared shaft the mine block entity must be loaded and present before any pallet
        // work, even when the registry already decided leadership.
        if (miner.getShaftId() != null && (minePos == null || !miner.level().isLoaded(minePos)
                || !(miner.level().getBlockEntity(minePos) instanceof MineBlockEntity))) {
            miner.setCooldown(20);
            return;
        }

        // Only the lead miner places pallets; a follower goes to the tunnel phase if the station
        // exists and to phase 1 otherwise.
        if (!leadOwnership) {
            IntelligentVillagers.LOGGER.debug("Miner {} is not lead miner - skipping pallet phase, going to tunnel phase", miner.getId());
            if (miner.isStationCreated()) {
                miner.setWorkPhase(2);
            } else {
                miner.setWorkPhase(1);
            }
            return;
        }

        // The miner is out of containers: inside the shaft it starts climbing out, while at the
        // surface it goes straight back to phase 0 with the flags reset.
        if (miner.isPalletNeedsMoreContainers() && !miner.isExitingShaftFlag()) {
            if (miner.isBelowShaftSurface() || miner.isInShaftClimbing()) {
                miner.setExitingShaftFlag(true);
            } else {
                miner.setPalletNeedsMoreContainers(false);
                this.checkedExisting = false;
                miner.setWorkPhase(0);
                return;
            }
        }

        if (miner.isExitingShaftFlag()) {
            // A true result means the climb is still in progress this tick. Once it ends, a miner
            // that needs containers hands over to phase 0, and one that doesn't falls through to
            // normal pallet work.
            if (miner.climbOutOfShaftPublic()) {
                return;
            }
            if (miner.isPalletNeedsMoreContainers()) {
                miner.setPalletNeedsMoreContainers(false);
                this.checkedExisting = false;
                miner.setWorkPhase(0);
                miner.setPalletUsingSmartNav(false);
                IntelligentVillagers.LOGGER.debug("Miner {} PALLET: Climbed out of shaft, now gathering more containers",
                        miner.getId());
                return;
            }
        }

        if (miner.isDescendingShaft()) {
            if (miner.descendIntoShaftPublic()) {
                return;
            }
        }

        int currentY = miner.blockPosition().getY();
        // Example: start at y=64 and a target depth of -40 give goalY=24, so a miner at y=28 keeps
        // descending and one at y=27 is close enough to work.
        int goalY = start.getY() + miner.getTargetDepth();

        if (currentY > goalY + 3) {
            if (miner.descendIntoShaftPublic()) {
                if (miner.tickCount % 40 == 0) {
                    IntelligentVillagers.LOGGER.debug("Miner {} PALLET: Descending to shaft bottom (y={}, goalY={})",
                            miner.getId(), currentY, goalY);
                }
                return;
            }
            // The descent made no progress and the miner is still more than 3 blocks above the
            // goal, so it gives up on this pass and retries from phase 0 after 40 ticks.
            if (miner.blockPosition().getY() > goalY + 3) {
                miner.setWorkPhase(0);
                miner.setCooldown(40);
                return;
            }
        }

        BlockPos palletAreaStart = miner.getShaftPalletAreaStart();
        // The grid origin is computed once and stored on the miner; a null result means the
        // station isn't ready yet.
        if (palletAreaStart == null) {
            palletAreaStart = miner.calculatePalletAreaStartPublic();
            if (palletAreaStart == null) {
                miner.reportStatusPublic("Cannot determine pallet area - station not ready");
                miner.setWorkPhase(0);
                return;
            }
            miner.setShaftPalletAreaStart(palletAreaStart);
        }

        // The grid's X axis runs clockwise of the tunnel direction and its Z axis runs opposite to
        // it; a tunnel facing NORTH puts X toward EAST and Z toward SOUTH.
        Direction tunnelDir = miner.getDirection();
        Direction right = tunnelDir.getClockWise();
        int maxRight = miner.getShaftPalletSizeX();
        int maxBack = miner.getShaftPalletSizeZ();
        int palletPlaceX = miner.getShaftPalletPlaceX();
        int palletPlaceZ = miner.getShaftPalletPlaceZ();
        int palletDigY = miner.getShaftPalletDigY();

        boolean verifiedAreaFull = false;
        // One scan of the grid for a shared shaft. Any unloaded cell aborts it without setting
        // checkedExisting, so it runs again in 20 ticks. A completely filled grid makes placement
        // count as complete on this tick only; after that, tickPlacement skips cells that already
        // hold containers.
        if (!this.checkedExisting && miner.getShaftId() != null && miner.level() instanceof ServerLevel) {
            int existingContainers = 0;
            boolean scanComplete = true;
            for (int rz = 0; rz < maxBack && scanComplete; rz++) {
                for (int rx = 0; rx < maxRight; rx++) {
                    BlockPos checkPos = palletAreaStart.relative(right, rx).relative(tunnelDir.getOpposite(), rz);
                    if (!miner.level().isLoaded(checkPos)) {
                        scanComplete = false;
                        break;
                    }
                    BlockState checkState = miner.level().getBlockState(checkPos);
                    if (checkState.is(ModBlocks.MINER_CONTAINER.get())) {
                        existingContainers++;
                    }
                }
            }
            if (!scanComplete) {
                miner.setCooldown(20);
                return;
            }
            this.checkedExisting = true;
            if (existingContainers >= (maxRight * maxBack)) {
                IntelligentVillagers.LOGGER.debug("Miner {} joining shaft {}: pallet placement complete ({} containers), verifying clearance",
                        miner.getId(), miner.getShaftId(), existingContainers);
                verifiedAreaFull = true;
            }
        }

        int totalRequired = maxRight * maxBack;
        // The cursor walks row by row; in a 3x2 grid, cursor X=1, Z=1 gives 1*3+1 = 4 placed and 2
        // still needed.
        int alreadyPlaced = palletPlaceZ * maxRight + palletPlaceX;
        int stillNeeded = totalRequired - alreadyPlaced;
        boolean areaFull = miner.shaftNeedsPalletExpansion();

        if (miner.tickCount % 40 == 0) {
            IntelligentVillagers.LOGGER.debug("Miner {} PALLET_PHASE (LEAD): pos=({},{}), placed={}/{}, inInventory={}, stillNeeded={}, areaFull={}, start={}",
                    miner.getId(), palletPlaceX, palletPlaceZ, alreadyPlaced, totalRequired,
                    miner.getMinerContainerPallets(), stillNeeded, areaFull, palletAreaStart);
        }

        // Placement is complete once the cursor row passes the last row or either full-area flag
        // is set. Digging is complete once dig heights 0 to 3 have been cleared, that is, the four
        // layers directly above the containers.
        boolean placementComplete = (palletPlaceZ >= maxBack) || areaFull || verifiedAreaFull;
        boolean diggingComplete = (palletDigY >= 4);

        // Clears the navigation flag, the resume requirement and the expansion flag before
        // leaving, so the next pallet entry starts without them.
        if (placementComplete && diggingComplete) {
            miner.reportStatusPublic("Pallet area work complete - transitioning to tunnel work");
            miner.setPalletUsingSmartNav(false);
            miner.clearPalletContainersRequiredForResume();
            miner.clearShaftPalletExpansionFlagPublic();
            if (miner.isStationCreated()) {
                miner.setWorkPhase(2);
                IntelligentVillagers.LOGGER.debug("Miner {} pallet work done, transitioning to tunnel phase (workPhase=2)", miner.getId());
            } else {
                miner.setWorkPhase(1);
                IntelligentVillagers.LOGGER.debug("Miner {} pallet work done, transitioning to shaft phase (workPhase=1)", miner.getId());
            }
            return;
        }

        if (!placementComplete) {
            // The miner must first stand at the current cell, retrying navigation every 10 ticks;
            // it stops navigating before it acts so it doesn't walk away mid-placement.
            BlockPos targetPos = palletAreaStart.relative(right, palletPlaceX).relative(tunnelDir.getOpposite(), palletPlaceZ);
            if (!miner.isAtBlockWorkTargetPublic(targetPos)) {
                miner.setPalletUsingSmartNav(miner.navigateToBlockWorkTargetPublic(targetPos, 1.0));
                miner.setCooldown(10);
                return;
            } else {
                miner.setPalletUsingSmartNav(false);
                miner.getNavigation().stop();
                tickPlacement(palletAreaStart, right, tunnelDir, palletPlaceX, palletPlaceZ, maxRight, maxBack, totalRequired, alreadyPlaced, stillNeeded);
            }
        } else {
            // Digging only starts after placement is complete, so the cleared space always lies
            // above containers that are already placed.
            tickDigging(palletAreaStart, right, tunnelDir, maxRight, maxBack, palletDigY);
        }
    }

    /**
     * Handles the single cell at the cursor per call: it mines an obstruction, places a container
     * on solid ground, builds a cobblestone foundation, or skips a cell that already holds a
     * container. The cursor advances only after a placement or a skip.
     */
    private void tickPlacement(BlockPos palletAreaStart, Direction right, Direction tunnelDir,
                                int palletPlaceX, int palletPlaceZ, int maxRight, int maxBack,
                                int totalRequired, int alreadyPlaced, int stillNeeded) {
        BlockPos placePos = palletAreaStart.relative(right, palletPlaceX).relative(tunnelDir.getOpposite(), palletPlaceZ);
        // The cell and the block under it must both be loaded; otherwise the miner waits 20 ticks.
        if (miner.level().isLoaded(placePos) && miner.level().isLoaded(placePos.below())) {
            BlockState groundState = miner.level().getBlockState(placePos.below());
            BlockState currentState = miner.level().getBlockState(placePos);

            boolean hasContainer = currentState.is(ModBlocks.MINER_CONTAINER.get());
            // needsMining and needsPlacement exclude each other, and a cell holding a container
            // sets neither.
            boolean needsMining = !currentState.isAir() && !hasContainer && !currentState.canBeReplaced();
            boolean needsPlacement = currentState.isAir() || currentState.canBeReplaced();
            // The remembered obstacle is forgotten once its cell has become usable, so a later
            // obstacle there gets reported again.
            if (blockedPalletPos != null
                    && blockedPalletPos.equals(placePos)
                    && (hasContainer || needsPlacement || miner.canMineBlockPublic(placePos))) {
                blockedPalletPos = null;
            }

            // Mining only clears the cell; the container is placed on a later tick once the cell
            // reads as air.
            if (needsMining && miner.canMineBlockPublic(placePos)) {
                IntelligentVillagers.LOGGER.debug("Miner {} PALLET: Mining block at ({},{}) before placing container",
                        miner.getId(), palletPlaceX, palletPlaceZ);
                miner.tryMineBlockPublic(placePos);
                miner.setCooldown(5);
                return;
            }

            if (needsPlacement && groundState.isSolid()) {
                ItemStack palletStack = miner.findContainerPalletInInventoryPublic();
                // With no pallet item found, a stored count below what is still needed sends the
                // miner out to gather at least one more; a count that claims enough means it
                // disagrees with the inventory, so the counters are rebuilt from the inventory.
                if (palletStack.isEmpty()) {
                    miner.reportMissingItemPublic("Container Pallets (" +
                            miner.getMinerContainerPallets() + "/" + stillNeeded + " still needed)");
                    if (miner.getMinerContainerPallets() < stillNeeded) {
                        miner.setPalletContainersRequiredForResume(Math.max(1, stillNeeded));
                        miner.setExitingShaftFlag(true);
                        miner.setPalletNeedsMoreContainers(true);
                        miner.setPalletUsingSmartNav(false);
                        IntelligentVillagers.LOGGER.debug("Miner {} pallet phase: missing pallets, transitioning to gathering (have {}, need {} more, {}/{} placed)",
                                miner.getId(), miner.getMinerContainerPallets(),
                                stillNeeded, alreadyPlaced, totalRequired);
                    } else {
                        IntelligentVillagers.LOGGER.warn("Miner {} pallet phase: inventory count mismatch! minerContainerPallets={} but findContainerPalletInInventory() returned empty",
                                miner.getId(), miner.getMinerContainerPallets());
                        miner.syncCountersFromInventoryPublic();
                    }
                    return;
                }

                if (!currentState.isAir()) {
                    // A replaceable block that isn't air is destroyed with drops before the
                    // container takes its place.
                    miner.level().destroyBlock(placePos, true, miner);
                }
                // Flag 3 notifies neighbouring blocks and sends the change to clients.
                miner.level().setBlock(placePos, ModBlocks.MINER_CONTAINER.get().defaultBlockState(), 3);
                palletStack.shrink(1);
                miner.syncCountersFromInventoryPublic();
                this.blockedPalletPos = null;

                if (miner.getShaftId() != null && miner.level() instanceof ServerLevel sl) {
                    // Any registry failure is swallowed so a container already placed still
                    // advances the cursor.
                    try {
                        ShaftRegistry.get(sl).registerContainer(
                                miner.getShaftId(), placePos.immutable());
                    } catch (Exception e) {
                        // never break placement
                    }
                }

                miner.advanceShaftPalletPosition();
                miner.setCooldown(5);
            } else if (!groundState.isSolid()) {
                if (miner.hasStoneInInventoryPublic()) {
                    miner.consumeStoneFromInventoryPublic();
                    miner.level().setBlock(placePos.below(), Blocks.COBBLESTONE.defaultBlockState(), 3);
                    miner.setCooldown(3);
                } else {
                    miner.requestStoneResupplyPublic("Stone/Cobblestone for pallet foundation");
                }
            } else if (!hasContainer) {
                IntelligentVillagers.LOGGER.warn("Miner {} PALLET: Unexpected state at ({},{}) - block={}, ground={}, trying to mine",
                        miner.getId(), palletPlaceX, palletPlaceZ, currentState, groundState);
                if (miner.canMineBlockPublic(placePos)) {
                    miner.tryMineBlockPublic(placePos);
                    miner.setCooldown(5);
                } else {
                    if (this.blockedPalletPos == null || !this.blockedPalletPos.equals(placePos)) {
                        this.blockedPalletPos = placePos.immutable();
                        IntelligentVillagers.LOGGER.warn("Miner {} PALLET: unmineable/protected obstacle at {}",
                                miner.getId(), placePos);
                        miner.reportStatusPublic("Pallet area blocked at " + placePos.toShortString()
                                + " - clear or resize the area");
                    }
                    miner.setCooldown(200);
                }
            } else {
                // A cell that already holds a container is skipped without a cooldown, so the next
                // cell is handled on the following tick.
                this.blockedPalletPos = null;
                IntelligentVillagers.LOGGER.debug("Miner {} PALLET: Position ({},{}) already has container, skipping",
                        miner.getId(), palletPlaceX, palletPlaceZ);
                miner.advanceShaftPalletPosition();
            }
        } else {
            miner.setCooldown(20);
        }
    }

    /**
     * Clears one layer per full pass, going through the grid one X column at a time, at height
     * palletDigY+1 above each cell, so dig height 0 is the block directly above a container. At
     * the first non-air block the miner walks to the cell below it, then mines. Only a pass that
     * finds every block of the layer already air moves on to the next height.
     */
    private void tickDigging(BlockPos palletAreaStart, Direction right, Direction tunnelDir,
                             int maxRight, int maxBack, int palletDigY) {
        for (int rx = 0; rx < maxRight; rx++) {
            for (int rz = 0; rz < maxBack; rz++) {
                BlockPos basePos = palletAreaStart.relative(right, rx).relative(tunnelDir.getOpposite(), rz);
                BlockPos digPos = basePos.above(palletDigY + 1);
                if (!miner.level().isLoaded(digPos)) {
                    miner.setCooldown(20);
                    return;
                }
                BlockState st = miner.level().getBlockState(digPos);
                if (!st.isAir()) {
                    if (!miner.isAtBlockWorkTargetPublic(basePos)) {
                        miner.setPalletUsingSmartNav(miner.navigateToBlockWorkTargetPublic(basePos, 1.0));
                        miner.setCooldown(10);
                        return;
                    }
                    miner.setPalletUsingSmartNav(false);
                    miner.getNavigation().stop();
                    if (miner.tryMineBlockPublic(digPos)) {
                        miner.setCooldown(3);
                        return;
                    } else {
                        // A failed mine counts as a blocked obstacle; the message is sent once per
                        // position and the miner retries every 200 ticks.
                        if (blockedPalletPos == null || !blockedPalletPos.equals(digPos)) {
                            blockedPalletPos = digPos.immutable();
                            miner.reportStatusPublic("Pallet clearance blocked at "
                                    + digPos.toShortString() + " - clear the obstacle");
                        }
                        miner.setCooldown(200);
                        return;
                    }
                }
            }
        }
        // The whole layer is air: the obstacle memory and the approach state are cleared before
        // the next height.
        blockedPalletPos = null;
        miner.clearBlockWorkApproachPublic();
        miner.setShaftPalletDigY(palletDigY + 1);
        miner.setCooldown(5);
    }

    @Override
    public void reset() {
        // Clears everything exit clears, plus the scan flag and the obstacle memory.
        miner.setPalletUsingSmartNav(false);
        miner.setPalletNeedsMoreContainers(false);
        miner.clearBlockWorkApproachPublic();
        this.checkedExisting = false;
        this.blockedPalletPos = null;
    }

    public boolean hasCheckedExisting() {
        return checkedExisting;
    }

    /**
     * Setting this to false forces the grid scan to run again on the next tick; setting it to true
     * skips the scan.
     */
    public void setCheckedExisting(boolean checked) {
        this.checkedExisting = checked;
    }

    /**
     * Returns TRUE for the lead miner, FALSE for a follower, and null when this cannot be decided.
     * The registry's assigned-miner list takes precedence. Otherwise the first UUID in the mine
     * block entity's list for this shaft is treated as lead. A miner without a shaft id works
     * alone and is always lead. Without a ServerLevel the result is always null.
     */
    private Boolean resolveLeadOwnership() {
        String shaftId = miner.getShaftId();
        if (shaftId == null) {
            return Boolean.TRUE;
        }
        if (miner.level() instanceof ServerLevel sl) {
            ShaftRegistry.ShaftProgress progress = ShaftRegistry.get(sl).getShaftProgress(shaftId);
            if (progress != null && !progress.assignedMiners.isEmpty()) {
                // The registry's answer is used as soon as it lists any assigned miner; the mine
                // block entity is consulted only when it lists none.
                return progress.shouldPlaceStopBlocks(miner.getUUID());
            }
            BlockPos minePos = miner.getMineBlockPos();
            if (minePos == null || !miner.level().isLoaded(minePos)) {
                return null;
            }
            if (!(miner.level().getBlockEntity(minePos) instanceof MineBlockEntity mine)) {
                return null;
            }
            List<UUID> assigned = mine.getMinersInShaft(shaftId);
            // An empty list leaves leadership undecided rather than making this miner lead, so
            // tick keeps waiting.
            if (assigned.isEmpty()) {
                return null;
            }
            return assigned.get(0).equals(miner.getUUID());
        }
        return null;
    }
}
