/*
 * Runs one step of work at the tunnel head and reports the outcome as a Result. Checks run in a
 * fixed order, and the first one that finds work returns: area loaded, miner at its standing spot,
 * falling blocks overhead, fluids, the miner's own lane, the other lanes, the floor, then a final
 * scan of the cross-section. Each digging or patching step returns right after its first block, so
 * the cooldown paces the work. CLEAR is returned only when every check passes.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared per-tick tunnel head work loop (approach head → minecart → clear falling blocks above → seal fluids
 * → mine tunnel cross-section → patch floor with cobblestone).
 */
public class TunnelMiningLoop {

    /**
     * Runs one mining-loop iteration. Sets cooldowns on the miner as needed.
     *
     * @return {@link Result} for the caller (early return on non-CLEAR outcomes).
     */
    public static Result tick(MinerEntity miner, BlockPos center, Direction dir, Direction left, Direction right,
                              int goalY) {
        int halfWidth = miner.getTunnelHalfWidthPublic();
        int myLane = miner.getMinerLaneOffsetPublic();

        BlockPos myLanePos = center.relative(right, myLane);
        // The miner stands one block behind its own lane position, which is offset to the right of
        // the center line by its lane number.
        BlockPos standPos = myLanePos.relative(dir.getOpposite());

        // Every block from two beyond the tunnel edges on each side, and from one behind to four
        // ahead of the center, must be loaded; otherwise the call waits 20 ticks and reports
        // NAVIGATING.
        for (int lateral = -halfWidth - 2; lateral <= halfWidth + 2; lateral++) {
            for (int forward = -1; forward <= 4; forward++) {
                BlockPos check = center.relative(right, lateral).relative(dir, forward);
                if (!miner.level().isLoaded(check)) {
                    miner.setCooldown(20);
                    return Result.NAVIGATING;
                }
            }
        }

        double dx = miner.getX() - (standPos.getX() + 0.5);
        double dz = miner.getZ() - (standPos.getZ() + 0.5);
        double dy = miner.getY() - goalY;
        // Full 3D distance to the standing spot's center at goalY; above 2.25 (1.5 blocks) the
        // miner walks there first.
        double distSq = dx * dx + dy * dy + dz * dz;

        if (distSq > 2.25) {
            BlockState standState = miner.level().getBlockState(standPos);
            // A stop block on the standing spot shifts the spot one block further back; navigation
            // restarts only when idle or aimed elsewhere.
            if (standState.is(ModBlocks.MINER_STOP.get())) {
                standPos = standPos.relative(dir.getOpposite());
            }
            if (!miner.getSmartNavigation().isNavigating()
                    || !standPos.equals(miner.getSmartNavigation().getCurrentTarget())) {
                miner.getSmartNavigation().navigateTo(standPos, 1.0);
            }
            miner.setCooldown(6);
            return Result.NAVIGATING;
        }

        // Once in place, minecart handling runs on every call and all path following stops, so the
        // miner holds still while working.
        miner.manageMinecartSystemPublic();
        miner.stopSmartNavigation();
        miner.getNavigation().stop();

        for (int ddx = -halfWidth; ddx <= halfWidth; ddx++) {
            // Falling blocks from 3 to 12 above each lane are cleared before any digging at head
            // height.
            for (int checkY = 3; checkY <= 12; checkY++) {
                BlockPos above = center.relative(right, ddx).above(checkY);
                BlockState st = miner.level().getBlockState(above);
                if (miner.isFallingBlockPublic(st) && miner.canMineBlockPublic(above)) {
                    miner.tryMineBlockPublic(above);
                    return Result.ACTED;
                }
            }
        }

        // Fluid sealing runs next; when it acts, the call ends.
        if (miner.sealTunnelFromFluidsPublic(center, dir, right)) {
            return Result.ACTED;
        }

        // The miner's own lane column, three blocks high, is dug before the others; air, blocks it
        // placed, fluids and unminable blocks are skipped.
        for (int ddy = 0; ddy < 3; ddy++) {
            BlockPos p = center.relative(right, myLane).above(ddy);
            BlockState st = miner.level().getBlockState(p);
            if (!st.isAir() && !miner.isPlacedBlockPublic(st)
                    && !miner.isFluidPublic(st) && miner.canMineBlockPublic(p)) {
                miner.tryMineBlockPublic(p);
                return Result.ACTED;
            }
        }

        for (int ddx = -halfWidth; ddx <= halfWidth; ddx++) {
            if (ddx == myLane) continue;
            for (int ddy = 0; ddy < 3; ddy++) {
                BlockPos p = center.relative(right, ddx).above(ddy);
                BlockState st = miner.level().getBlockState(p);
                if (!st.isAir() && !miner.isPlacedBlockPublic(st)
                        && !miner.isFluidPublic(st) && miner.canMineBlockPublic(p)) {
                    miner.tryMineBlockPublic(p);
                    return Result.ACTED;
                }
            }
        }

        // Any lane whose floor lacks a sturdy top face gets cobblestone, one block per call; with
        // no stone in inventory the result is NEEDS_STONE.
        for (int ddx = -halfWidth; ddx <= halfWidth; ddx++) {
            BlockPos floorPos = center.relative(right, ddx).below();
            if (!miner.level().getBlockState(floorPos).isFaceSturdy(miner.level(), floorPos, Direction.UP)) {
                if (miner.hasStoneInInventoryPublic()) {
                    miner.consumeStoneFromInventoryPublic();
                    miner.level().setBlock(floorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    miner.setCooldown(3);
                    return Result.ACTED;
                }
                return Result.NEEDS_STONE;
            }
        }

        // A final three-high scan tolerates air, ladders, fluids, the four torch kinds and blocks
        // the miner placed; anything else still standing gives BLOCKED.
        for (int ddx = -halfWidth; ddx <= halfWidth; ddx++) {
            for (int ddy = 0; ddy < 3; ddy++) {
                BlockPos p = center.relative(right, ddx).above(ddy);
                BlockState st = miner.level().getBlockState(p);
                if (st.isAir() || st.is(Blocks.LADDER)) continue;
                if (miner.isFluidPublic(st)) continue;
                if (st.is(Blocks.TORCH) || st.is(Blocks.WALL_TORCH)
                        || st.is(Blocks.SOUL_TORCH) || st.is(Blocks.SOUL_WALL_TORCH)) continue;
                if (miner.isPlacedBlockPublic(st)) continue;
                if (miner.canMineBlockPublic(p)) {
                    return Result.BLOCKED;
                }
                return Result.BLOCKED;
            }
        }

        return Result.CLEAR;
    }

    /**
     * NAVIGATING means the area is unloaded or the miner is walking, ACTED means one piece of work
     * was done, CLEAR means the cross-section is open over a sturdy floor, NEEDS_STONE means a
     * floor gap with no stone, and BLOCKED means a leftover block.
     */
    public enum Result {
        NAVIGATING,
        ACTED,
        CLEAR,
        NEEDS_STONE,
        BLOCKED
    }
}
