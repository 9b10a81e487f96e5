/*
 * Console block with a full-height 14 by 14 pixel outline, inset one pixel on each side. It adds
 * nothing to DecorationBlock.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Airport control tower console.
 */
public class ControlTowerBlock extends DecorationBlock {

    public ControlTowerBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }
}
