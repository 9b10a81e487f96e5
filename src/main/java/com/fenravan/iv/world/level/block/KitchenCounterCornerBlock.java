/*
 * A plain block with no block entity and no interaction of its own; it only passes a full 16-unit
 * cube to DecorationBlock.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Kitchen counter corner piece.
 */
public class KitchenCounterCornerBlock extends DecorationBlock {

    public KitchenCounterCornerBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
    }
}
