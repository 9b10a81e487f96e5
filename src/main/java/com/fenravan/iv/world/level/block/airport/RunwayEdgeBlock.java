/*
 * Plain full-cube block with no behaviour of its own; everything comes from the Properties it is
 * registered with.
 */
package com.fenravan.iv.world.level.block.airport;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Edge marking of an airport runway.
 */
public class RunwayEdgeBlock extends Block {

    public RunwayEdgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
