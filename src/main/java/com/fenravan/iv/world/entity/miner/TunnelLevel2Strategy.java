/*
 * Drives the rail tier of tunnel transport through a MinerEntity, whose state (tunnel start, dig
 * position, stop block positions, item counters, minecart tracking) every method reads and writes.
 * setupTunnelStart places the tunnel start six blocks out from the shaft bottom and resyncs dig
 * and stop positions from the world. checkInfrastructure rebuilds the unload station when no stop
 * block stands three blocks out. placeTransportBlocks lays one rail per call on the tunnel center,
 * with a powered rail, redstone torch and new stop block every eighth step. tickTransport loads
 * the tracked minecart once it rests near the miner, or walks to it when it stalls far off, then
 * pushes it back toward the station. Each true return comes with a cooldown set on the miner.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Level 2 (Rails): lays rails, powered rails with redstone torches and stop blocks along the tunnel,
 * and hands mined items to the minecart, pushing it back toward the station.
 */
public class TunnelLevel2Strategy implements TunnelTransportStrategy {

    @Override
    public boolean setupTunnelStart(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        // First setup after the station exists: the tunnel starts six blocks from the shaft bottom
        // along dir, then the dig position, stop block and minecart are reconciled with the world.
        if (miner.isStationCreated() && miner.getTunnelStartPos() == null) {
            miner.setTunnelStartPos(shaftBottom.relative(dir, 6));
            miner.syncDigPosFromWorldPublic();
            miner.syncStopBlockFromWorldPublic(dir);
            miner.validateMinecartPublic();
        }
        // Stop block positions are initialized at the shaft bottom's Y whenever none is known yet.
        if (miner.isStationCreated() && miner.getFirstStopBlockPos() == null) {
            miner.initializeStopBlockPositionsPublic(dir, shaftBottom.getY());
        }
        // Every hundredth tick the stop block and dig position are re-read from the world, so
        // stored values follow blocks changed elsewhere.
        if (miner.isStationCreated() && miner.isTick100()) {
            miner.syncStopBlockFromWorldPublic(dir);
            miner.syncDigPosFromWorldPublic();
        }
        // The first dig position is one block past the tunnel start; setup always returns false so
        // the caller carries on this tick.
        if (miner.getCurrentDigPos() == null && miner.getTunnelStartPos() != null) {
            miner.setCurrentDigPos(miner.getTunnelStartPos().relative(dir));
        }
        return false;
    }

    @Override
    public boolean checkInfrastructure(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        dir.getClockWise();
        // The station's stop block is expected three blocks out from the shaft bottom; if it is
        // missing, the station is recreated and a 20-tick cooldown ends the tick.
        BlockPos expectedStopPos = shaftBottom.relative(dir, 3);
        boolean physicalStationExists = miner.level().getBlockState(expectedStopPos)
                .is(ModBlocks.MINER_STOP.get());
        if (!physicalStationExists) {
            IntelligentVillagers.LOGGER.warn(
                    "Miner {} TUNNEL_PHASE: No station exists (Level 2), creating station...",
                    miner.getId());
            miner.createUnloadStationPublic();
            miner.setCooldown(20);
            return true;
        }
        return false;
    }

    @Override
    public boolean needsResupply(MinerEntity miner) {
        if (miner.getEquippedPickaxe() == null) return true;
        if (miner.getProgressed() == 0) return false;
        return miner.getRails() < 2 || miner.getPoweredRails() < 1 || miner.getRedstoneTorches() < 1;
    }

    @Override
    public boolean placeTransportBlocks(MinerEntity miner, BlockPos center, Direction dir, Direction left, Direction right) {
        BlockPos railPos = center;
        BlockState blockAtRail = miner.level().getBlockState(railPos);

        boolean isStopBlock = blockAtRail.is(com.fenravan.iv.registry.ModBlocks.MINER_STOP.get());
        // A stop block at the first or last stop position is stepped over rather than replaced:
        // the dig position moves one block along dir and progress counts up.
        if (isStopBlock) {
            BlockPos first = miner.getFirstStopBlockPos();
            BlockPos last = miner.getLastStopBlockPos();
            if (railPos.equals(first) || railPos.equals(last)) {
                miner.setCurrentDigPos(railPos.relative(dir));
                miner.setProgressed(miner.getProgressed() + 1);
                miner.setCooldown(3);
                return true;
            }
        }

        // Only a spot that is not already rail, powered rail or stop block gets track; existing
        // track falls through to return false.
        if (!blockAtRail.is(Blocks.RAIL) && !blockAtRail.is(Blocks.POWERED_RAIL) && !isStopBlock) {
            // A solid, non-replaceable block at the rail spot halts laying with a status report
            // and a 20-tick wait.
            if (!blockAtRail.isAir() && !blockAtRail.canBeReplaced()) {
                miner.reportStatusPublic("Rail path blocked at " + railPos.toShortString());
                miner.setCooldown(20);
                return true;
            }
            if (miner.getRails() > 0) {
                int progressed = miner.getProgressed();
                // Powered rails go on every eighth step while any remain: progressed 16 gives 16 %
                // 8 == 0 and a powered rail, progressed 0 is excluded, and progressed 12 gets a
                // plain rail.
                boolean usePowered = (progressed % 8 == 0) && progressed > 0 && miner.getPoweredRails() > 0;
                if (usePowered) {
                    // The powering torch stands on the right of the rail; an existing floor or
                    // wall redstone torch there is reused.
                    BlockPos torchSpot = railPos.relative(right);
                    BlockState torchState = miner.level().getBlockState(torchSpot);
                    boolean needsTorch = !torchState.is(Blocks.REDSTONE_TORCH)
                            && !torchState.is(Blocks.REDSTONE_WALL_TORCH);
                    // Both torch checks run before anything is consumed, so a blocked spot or
                    // missing torch leaves the powered rail unused; a missing torch also sets work
                    // phase 3.
                    if (needsTorch && !torchState.isAir()) {
                        miner.reportStatusPublic("Redstone torch spot blocked at " + torchSpot.toShortString());
                        miner.setCooldown(20);
                        return true;
                    }
                    if (needsTorch && miner.getRedstoneTorches() < 1) {
                        miner.reportMissingItemPublic("Redstone Torch - needed beside powered rail");
                        miner.setWorkPhase(3);
                        miner.setCooldown(20);
                        return true;
                    }
                    // The counter and the inventory item are decremented separately, and the rail
                    // is placed already powered, shaped along dir.
                    miner.setPoweredRails(miner.getPoweredRails() - 1);
                    miner.consumeFromInventoryPublic(Items.POWERED_RAIL, 1);
                    miner.level().setBlock(railPos,
                            Blocks.POWERED_RAIL.defaultBlockState()
                                    .setValue(PoweredRailBlock.POWERED, true)
                                    .setValue(PoweredRailBlock.SHAPE, miner.getRailShapePublic(dir)),
                            3);
                    if (needsTorch) {
                        miner.setRedstoneTorches(miner.getRedstoneTorches() - 1);
                        miner.consumeFromInventoryPublic(Items.REDSTONE_TORCH, 1);
                        miner.level().setBlock(torchSpot, Blocks.REDSTONE_TORCH.defaultBlockState(), 3);
                    }

                    // The new stop block goes one block ahead of the powered rail. That
                    // cross-section (halfWidth each side, three high) is dug first, skipping air,
                    // blocks the miner placed and blocks it may not mine, then floored three wide.
                    BlockPos stopPos = railPos.relative(dir);
                    int halfWidth = miner.getTunnelHalfWidthPublic();
                    for (int dx = -halfWidth; dx <= halfWidth; dx++) {
                        BlockPos digPos = stopPos.relative(right, dx);
                        for (int dy = 0; dy < 3; dy++) {
                            BlockPos p = digPos.above(dy);
                            BlockState st = miner.level().getBlockState(p);
                            if (!st.isAir() && !miner.isPlacedBlockPublic(st) && miner.canMineBlockPublic(p)) {
                                miner.level().destroyBlock(p, true, miner);
                            }
                        }
                    }
                    miner.placeFloor3WidePublic(stopPos, right);

                    boolean newStopPlaced = false;
                    // With no shaft id, or outside a ServerLevel, the miner counts as lead;
                    // otherwise only the shaft registry's lead miner places stop blocks.
                    boolean isLeadMiner = true;
                    if (miner.getShaftId() != null && miner.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                        isLeadMiner = com.fenravan.iv.world.shaft.ShaftRegistry.get(sl)
                                .isLeadMiner(miner.getShaftId(), miner.getUUID());
                    }
                    if (isLeadMiner && miner.getMinerStopBlocks() > 0) {
                        BlockState stopSt = miner.level().getBlockState(stopPos);
                        if (stopSt.isAir() || stopSt.canBeReplaced()) {
                            miner.setMinerStopBlocks(miner.getMinerStopBlocks() - 1);
                            miner.consumeFromInventoryPublic(ModItems.MINER_STOP.get(), 1);
                            miner.level().setBlock(stopPos, ModBlocks.MINER_STOP.get().defaultBlockState(), 3);
                            // The new stop becomes the last stop on the miner and, when a shaft id
                            // exists, in the shaft registry too.
                            miner.setLastStopBlockPos(stopPos.immutable());
                            newStopPlaced = true;
                            if (miner.getShaftId() != null && miner.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                                com.fenravan.iv.world.shaft.ShaftRegistry.get(sl).setLastStopBlock(miner.getShaftId(), stopPos);
                            }
                        }
                    }
                    if (newStopPlaced) {
                        // After a new stop, the block eight back from it is checked. A stop block
                        // there that is not the first stop is broken without drops, replaced by a
                        // plain rail, and its item is returned to the miner's inventory.
                        BlockPos oldStopCheckPos = stopPos.relative(dir.getOpposite(), 8);
                        BlockPos first = miner.getFirstStopBlockPos();
                        if (first == null || !oldStopCheckPos.equals(first)) {
                            BlockState oldState = miner.level().getBlockState(oldStopCheckPos);
                            if (oldState.is(ModBlocks.MINER_STOP.get()) && miner.getRails() > 0) {
                                miner.level().destroyBlock(oldStopCheckPos, false, miner);
                                miner.consumeFromInventoryPublic(Items.RAIL, 1);
                                miner.level().setBlock(oldStopCheckPos,
                                        Blocks.RAIL.defaultBlockState()
                                                .setValue(RailBlock.SHAPE, miner.getRailShapePublic(dir)),
                                        3);
                                miner.storeInInventoryPublic(new ItemStack(ModItems.MINER_STOP.get()));
                            }
                        }
                    }
                    // Each powered-rail section then fires the miner's minecart checkpoint and
                    // section-complete delivery hooks.
                    miner.triggerMinecartCheckpointPublic();
                    miner.triggerSectionCompletePalletDeliveryPublic();
                } else {
                    miner.setRails(miner.getRails() - 1);
                    miner.consumeFromInventoryPublic(Items.RAIL, 1);
                    miner.level().setBlock(railPos,
                            Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, miner.getRailShapePublic(dir)),
                            3);
                }
                miner.setCooldown(3);
                return true;
            }
        }
        // Reached when the spot already has track or no rails are left.
        return false;
    }

    @Override
    public boolean tickTransport(MinerEntity miner, Direction dir) {
        if (miner.getStart() == null) {
            return false;
        }

        int minecartId = miner.getMinecartId();
        // A tracked minecart id whose entity is gone or dead is dropped, and all wait and push
        // state is cleared.
        if (minecartId != -1) {
            Entity mcEntity = miner.level().getEntity(minecartId);
            if (mcEntity == null || !mcEntity.isAlive()) {
                miner.setMinecartId(-1);
                resetMinecartState(miner);
            }
        }

        minecartId = miner.getMinecartId();
        // Cart handling runs only while waiting for the cart or needing to push it, and only for
        // container minecarts.
        if (minecartId != -1 && (miner.isWaitingForMinecart() || miner.isNeedsPushMinecart())) {
            Entity mcEntity = miner.level().getEntity(minecartId);
            if (mcEntity instanceof AbstractMinecartContainer minecart) {
                miner.setTicksSinceMinecartTrigger(miner.getTicksSinceMinecartTrigger() + 1);

                double speedSq = minecart.getDeltaMovement().horizontalDistanceSqr();
                BlockPos cartPos = minecart.blockPosition();

                BlockPos lastPos = miner.getLastMinecartPos();
                // The cart counts as stationary while it stays in the same block with squared
                // horizontal speed under 0.0025, that is below 0.05 blocks per tick; any move
                // resets the count.
                if (lastPos != null && cartPos.equals(lastPos) && speedSq < 0.0025) {
                    miner.setMinecartStationaryTicks(miner.getMinecartStationaryTicks() + 1);
                } else {
                    miner.setMinecartStationaryTicks(0);
                }
                miner.setLastMinecartPos(cartPos.immutable());

                // Distance uses the miner's X and Z at the cart's own Y, so only horizontal
                // separation counts; 9.0 means within three blocks.
                double distToMinerSq = minecart.position()
                        .distanceToSqr(new Vec3(miner.getX(), minecart.getY(), miner.getZ()));

                // A nearly still cart within reach is halted, filled, and pushed toward the
                // station at 0.4 along the opposite of dir. For example, dir NORTH gives a push of
                // (0, 0, 0.4).
                if (distToMinerSq < 9.0 && speedSq < 0.0025) {
                    minecart.setDeltaMovement(0, 0, 0);
                    miner.transferItemsToCartPublic(minecart);
                    Direction toStation = dir.getOpposite();
                    minecart.push(toStation.getStepX() * 0.4, 0, toStation.getStepZ() * 0.4);
                    resetMinecartState(miner);
                    miner.setCooldown(10);
                    return true;
                }

                // More than 40 stationary ticks at over four blocks (16.0 squared) marks the cart
                // for pushing; once set, the flag keeps this branch active on later ticks until a
                // reset.
                boolean cartStoppedFarAway = miner.getMinecartStationaryTicks() > 40 && distToMinerSq > 16.0;
                if (cartStoppedFarAway || miner.isNeedsPushMinecart()) {
                    miner.setNeedsPushMinecart(true);
                    miner.setMinecartPushTarget(cartPos);
                    // The miner walks to one block past the cart along dir, at tunnel depth (start
                    // Y plus target depth), so it stands on the far side and pushes the cart back
                    // toward the station.
                    int goalY = miner.getStart().getY() + miner.getTargetDepth();
                    BlockPos pushApproachTarget = cartPos.relative(dir).atY(goalY);
                    if (!miner.isAtBlockWorkTargetPublic(pushApproachTarget)) {
                        miner.navigateToBlockWorkTargetPublic(pushApproachTarget, 1.0);
                        miner.setCooldown(5);
                        return true;
                    }
                    minecart.setDeltaMovement(0, 0, 0);
                    miner.transferItemsToCartPublic(minecart);
                    Direction toStation = dir.getOpposite();
                    minecart.push(toStation.getStepX() * 0.4, 0, toStation.getStepZ() * 0.4);
                    resetMinecartState(miner);
                    miner.setCooldown(10);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears every field used for minecart waiting, pushing and stall tracking, plus the block
     * work approach, so the next wait starts from zero.
     */
    private void resetMinecartState(MinerEntity miner) {
        miner.clearBlockWorkApproachPublic();
        miner.setWaitingForMinecart(false);
        miner.setNeedsPushMinecart(false);
        miner.setMinecartPushTarget(null);
        miner.setMinecartStationaryTicks(0);
        miner.setLastMinecartPos(null);
        miner.setTicksSinceMinecartTrigger(0);
    }
}
