/*
 * Gate block whose outline is a full-height wall 4 pixels thick along x, centred on z. It adds
 * nothing to DecorationBlock.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Barrier gate at an airport entrance.
 */
public class BarrierGateBlock extends DecorationBlock {

    public BarrierGateBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 6, 16, 16, 10));
    }
}
