package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;

/**
 * Torch placement helper for the miner entity.
 */
public class TunnelPlacement {

    /**
     * Place a wall torch at the current tunnel distance if conditions are met.
     * Torches are placed every 4 blocks on alternating sides.
     */
    public static void placeTorches(MinerEntity miner, BlockPos center, Direction dir, Direction left, Direction right) {
        // Fires only on positive multiples of 4 with torches in stock; distance 0 is skipped so no
        // torch sits at the entrance.
        int tunnelDist = miner.getMinerTunnelDistancePublic();
        int torches = miner.getTorches();
        if (tunnelDist <= 0 || tunnelDist % 4 != 0 || torches <= 0) {
            return;
        }

        // Check if torch already placed at this distance
        if (miner.torchExistsAtTunnelDistancePublic(tunnelDist, dir, left, right)) {
            return;
        }

        int halfWidth = miner.getTunnelHalfWidthPublic();
        // Side alternates per torch: distance 4 gives index 1 (odd, right), 8 gives 2 (even,
        // left), 12 gives right again.
        Direction torchSideDir = ((tunnelDist / 4) % 2 == 0) ? left : right;
        // One block up from the center row, on the tunnel's side edge at half-width out.
        BlockPos torchPos = center.relative(torchSideDir, halfWidth).above();

        // Torch spot must be free and the wall behind it solid
        BlockPos wallBehindTorch = torchPos.relative(torchSideDir);
        if (!miner.level().getBlockState(torchPos).isAir()) return;
        // The wall torch hangs on the face of the wall block that points back into the tunnel, so
        // that face must be sturdy.
        if (!miner.level().getBlockState(wallBehindTorch).isFaceSturdy(miner.level(), wallBehindTorch, torchSideDir.getOpposite())) return;

        // Place wall torch
        miner.setTorches(torches - 1);
        miner.consumeFromInventoryPublic(Items.TORCH, 1);

        // Flag 3 updates neighbours and sends the change to clients.
        miner.level().setBlock(torchPos, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, torchSideDir.getOpposite()), 3);

        // Track torches placed since last unload
        int placed = miner.getTorchesPlacedSinceUnload() + 1;
        miner.setTorchesPlacedSinceUnload(placed);

        // Trigger unload after 2 torches placed
        if (placed >= 2 && miner.hasItemsToUnload()) {
            miner.setNeedsUnload(true);
            if (miner.isTick100()) {
                IntelligentVillagers.LOGGER.debug("Miner {} TORCH_UNLOAD: 2 torches placed, triggering unload (count={})", miner.getId(), placed);
            }
        }

        if (miner.isTick100()) {
            IntelligentVillagers.LOGGER.debug("Miner {} TORCH: Placed at tunnelDist={}, side={}", miner.getId(), tunnelDist, torchSideDir);
        }
    }
}
