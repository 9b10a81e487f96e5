/*
 * Roof piece of a well; its outline is a full 16 by 16 slab that fills the lower 8 pixels of the
 * block.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Roof piece of a well.
 */
public class WellRoofBlock extends DecorationBlock {

    public WellRoofBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 8, 16));
    }
}
