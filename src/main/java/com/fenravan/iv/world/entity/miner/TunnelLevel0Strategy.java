/*
 * Tunnel strategy for shafts without transport. It sets the tunnel start six blocks out from the
 * shaft bottom along the dig direction, once, and recovers a missing dig position first from the
 * world and then from that start. Its infrastructure, transport and placement hooks never claim a
 * tick, and it asks for resupply only when no pickaxe is equipped.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class TunnelLevel0Strategy implements TunnelTransportStrategy {
    @Override
    public boolean setupTunnelStart(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        if (miner.getTunnelStartPos() == null) {
            BlockPos tunnelStart = shaftBottom.relative(dir, 6);
            miner.setTunnelStartPos(tunnelStart);
        }
        // Below-surface resume safety: recover dig position from world state.
        if (miner.getCurrentDigPos() == null) {
            // Reading world state lets a miner that reloads below ground resume at its existing
            // face, not at the start.
            miner.syncDigPosFromWorldPublic();
            if (miner.getCurrentDigPos() == null && miner.getTunnelStartPos() != null) {
                // If the world gives nothing, digging begins one block past the tunnel start.
                miner.setCurrentDigPos(miner.getTunnelStartPos().relative(dir));
            }
        }
        return false;
    }

    @Override
    public boolean checkInfrastructure(MinerEntity miner, BlockPos shaftBottom, Direction dir) {
        return false;
    }

    @Override
    public boolean needsResupply(MinerEntity miner) {
        return miner.getEquippedPickaxe() == null;
    }

    @Override
    public boolean placeTransportBlocks(MinerEntity miner, BlockPos center, Direction dir, Direction left, Direction right) {
        return false;
    }

    @Override
    public boolean tickTransport(MinerEntity miner, Direction dir) {
        return false;
    }

}
