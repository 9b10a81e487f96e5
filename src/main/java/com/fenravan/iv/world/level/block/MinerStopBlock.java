/*
 * Block with no behaviour of its own beyond its shape: a centred column 12 pixels wide and a full
 * block tall.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Stop marker for the miner.
 */
public class MinerStopBlock extends DecorationBlock {

    public MinerStopBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 0, 2, 14, 16, 14));
    }
}
