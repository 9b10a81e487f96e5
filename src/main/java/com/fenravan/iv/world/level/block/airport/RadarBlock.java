/*
 * Antenna block with a full-height 12 by 12 pixel outline centred on the block. It adds nothing to
 * DecorationBlock.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Airport radar antenna.
 */
public class RadarBlock extends DecorationBlock {

    public RadarBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 0, 2, 14, 16, 14));
    }
}
