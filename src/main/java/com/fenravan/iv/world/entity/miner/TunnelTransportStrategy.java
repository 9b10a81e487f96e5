package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Strategy interface for tunnel transport blocks during excavation.
 */
public interface TunnelTransportStrategy {
    /**
     * One-time setup called when excavation starts at a tunnel entrance.
     * @return true if setup succeeded (or wasn't needed), false to abort excavation
     */
    boolean setupTunnelStart(MinerEntity miner, BlockPos centerPos, Direction dir);

    /**
     * Periodic infrastructure check during excavation.
     * @return true if infrastructure is healthy, false to trigger retreat
     */
    boolean checkInfrastructure(MinerEntity miner, BlockPos centerPos, Direction dir);

    /**
     * Check if transport needs resupply.
     */
    boolean needsResupply(MinerEntity miner);

    /**
     * Places the transport blocks for the current tunnel position.
     * @return true if block placement was handled
     */
    boolean placeTransportBlocks(MinerEntity miner, BlockPos centerPos, Direction dir, Direction left, Direction right);

    /**
     * Handles vertical transport movement.
     * @return true if vertical movement was performed
     */
    boolean tickTransport(MinerEntity miner, Direction dir);
}
