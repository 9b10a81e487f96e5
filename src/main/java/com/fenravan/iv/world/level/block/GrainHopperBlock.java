/*
 * Declares a decoration block whose shape is a full-height column inset one pixel on each
 * horizontal side, x and z 1 to 15.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Grain hopper of the windmill.
 */
public class GrainHopperBlock extends DecorationBlock {

    public GrainHopperBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }
}
