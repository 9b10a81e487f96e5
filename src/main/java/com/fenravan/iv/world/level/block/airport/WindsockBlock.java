/*
 * Windsock block whose outline is a thin 4 by 4 pixel pole, full height, at the block's centre.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Windsock on a pole at the runway.
 */
public class WindsockBlock extends DecorationBlock {

    public WindsockBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(6, 0, 6, 10, 16, 10));
    }
}
