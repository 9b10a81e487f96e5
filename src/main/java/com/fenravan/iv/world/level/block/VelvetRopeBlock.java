package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Velvet rope between two posts, as at a cinema entrance.
 */
public class VelvetRopeBlock extends DecorationBlock {

    public VelvetRopeBlock(BlockBehaviour.Properties properties) {
        // A rope 2 pixels thick across the middle of the block, 12 pixels high.
        super(properties, Block.box(0, 0, 7, 16, 12, 9));
    }
}
