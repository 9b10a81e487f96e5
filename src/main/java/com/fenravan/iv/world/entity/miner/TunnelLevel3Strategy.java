/*
 * Drives the conveyor tier of tunnel transport. The tunnel start is set six blocks from the shaft
 * bottom, a missing stop block three blocks out makes the miner rebuild its unload station, and
 * one conveyor belt per call is laid on the tunnel center facing back toward the shaft. When the
 * miner has items to unload and its unload flag is set, tickTransport finds a belt at most four
 * blocks behind the dig position, drops mined stacks onto it as item entities, then clears the
 * unload flag and torch counter. Each true return comes with a cooldown set on the miner.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Level 3 (Conveyor): lays conveyor belts facing the shaft; drops mined items onto a nearby belt
 * and clears the pending unload.
 */
public class TunnelLevel3Strategy implements TunnelTransportStrategy {

    @Override
    public boolean setupTunnelStart(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        // Once the station exists, the tunnel start is fixed six blocks along dir and the dig
        // position is re-read from the world; the first dig position is one block past the start.
        if (miner.isStationCreated() && miner.getTunnelStartPos() == null) {
            miner.setTunnelStartPos(shaftBottom.relative(dir, 6));
            miner.syncDigPosFromWorldPublic();
        }
        if (miner.getCurrentDigPos() == null && miner.getTunnelStartPos() != null) {
            miner.setCurrentDigPos(miner.getTunnelStartPos().relative(dir));
        }
        return false;
    }

    @Override
    public boolean checkInfrastructure(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        // A missing stop block three blocks out from the shaft bottom means no station: it is
        // recreated and the tick ends with a 20-tick cooldown.
        dir.getClockWise();
        BlockPos expectedStopPos = shaftBottom.relative(dir, 3);
        boolean physicalStationExists = miner.level().getBlockState(expectedStopPos)
                .is(ModBlocks.MINER_STOP.get());
        if (!physicalStationExists) {
            IntelligentVillagers.LOGGER.warn(
                    "Miner {} TUNNEL_PHASE: No station exists (Level 3), creating station...",
                    miner.getId());
            miner.createUnloadStationPublic();
            miner.setCooldown(20);
            return true;
        }
        return false;
    }

    @Override
    public boolean needsResupply(MinerEntity miner) {
        // Without a pickaxe resupply is always needed; before any progress belts are not checked,
        // and afterwards fewer than two belts triggers resupply.
        if (miner.getEquippedPickaxe() == null) return true;
        if (miner.getProgressed() == 0) return false;
        return miner.getConveyorBelts() < 2;
    }

    @Override
    public boolean placeTransportBlocks(MinerEntity miner, BlockPos center, Direction dir, Direction left, Direction right) {
        BlockPos beltPos = center;
        BlockState blockAtBelt = miner.level().getBlockState(beltPos);
        // An existing belt needs nothing and returns false; a solid, non-replaceable block halts
        // laying with a status report.
        if (blockAtBelt.getBlock() instanceof ConveyorBeltBlock) {
            return false;
        }
        if (!blockAtBelt.isAir() && !blockAtBelt.canBeReplaced()) {
            miner.reportStatusPublic("Conveyor path blocked at " + beltPos.toShortString());
            miner.setCooldown(20);
            return true;
        }
        if (miner.getConveyorBelts() > 0) {
            // Belts face opposite to dir, toward the shaft, and only the inventory item is
            // consumed.
            Direction beltFacing = dir.getOpposite();
            miner.consumeFromInventoryPublic(ModItems.CONVEYOR_BELT.get(), 1);
            BlockState beltState = ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, beltFacing);
            miner.level().setBlock(beltPos, beltState, 3);
            if (miner.isTick100()) {
                IntelligentVillagers.LOGGER.debug("Miner {} CONVEYOR: Placed belt at {} facing {}",
                        miner.getId(), beltPos.toShortString(), beltFacing);
            }
            miner.setCooldown(3);
            return true;
        }
        // With no belts on hand nothing is placed, and false lets the caller continue.
        return false;
    }

    @Override
    public boolean tickTransport(MinerEntity miner, Direction dir) {
        if (miner.hasItemsToUnload() && miner.isNeedsUnload()) {
            BlockPos currentPos = miner.getCurrentDigPos();
            if (currentPos == null) return false;

            BlockPos beltPos = findNearbyBelt(miner, currentPos, dir);
            if (beltPos != null) {
                dropItemsOntoBelt(miner, beltPos);
                miner.setNeedsUnload(false);
                miner.setTorchesPlacedSinceUnload(0);
                miner.setCooldown(5);
                return true;
            }
        }
        return false;
    }

    private BlockPos findNearbyBelt(MinerEntity miner, BlockPos fromPos, Direction tunnelDir) {
        Direction towardShaft = tunnelDir.getOpposite();
        // Scans from the dig position itself (i = 0) up to four blocks toward the shaft and
        // returns the nearest belt, or null if none of those five blocks holds one.
        for (int i = 0; i <= 4; i++) {
            BlockPos checkPos = fromPos.relative(towardShaft, i);
            if (miner.level().getBlockState(checkPos).getBlock() instanceof ConveyorBeltBlock) {
                return checkPos;
            }
        }
        return null;
    }

    private void dropItemsOntoBelt(MinerEntity miner, BlockPos beltPos) {
        int dropped = 0;
        // At most 10 stacks leave per call. Each copy spawns at the belt block's center with no
        // motion and no pickup delay, and its slot is emptied afterwards.
        for (int i = 0; i < miner.getInventory().getContainerSize() && dropped < 10; i++) {
            ItemStack stack = miner.getInventory().getItem(i);
            if (!stack.isEmpty() && isMinedItem(miner, stack)) {
                ItemEntity itemEntity = new ItemEntity(miner.level(),
                        beltPos.getX() + 0.5, beltPos.getY() + 0.5, beltPos.getZ() + 0.5,
                        stack.copy());
                itemEntity.setDeltaMovement(0, 0, 0);
                itemEntity.setNoPickUpDelay();
                miner.level().addFreshEntity(itemEntity);
                miner.getInventory().setItem(i, ItemStack.EMPTY);
                dropped++;
            }
        }
        if (dropped > 0 && miner.isTick100()) {
            IntelligentVillagers.LOGGER.debug("Miner {} CONVEYOR_DROP: Dropped {} stacks onto belt at {}",
                    miner.getId(), dropped, beltPos.toShortString());
        }
        // Counters are re-derived from the inventory only when something was dropped.
        if (dropped > 0) {
            miner.syncCountersFromInventoryPublic();
        }
    }

    private boolean isMinedItem(MinerEntity miner, ItemStack stack) {
        // Anything the miner does not treat as work material counts as mined output.
        return !miner.isWorkMaterialPublic(stack);
    }
}
