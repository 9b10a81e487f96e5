package com.fenravan.iv.world.level.block.prison;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Prison fence.
 */
public class PrisonFenceBlock extends DecorationBlock {

    public PrisonFenceBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 7, 16, 24, 9));
    }
}
