package com.fenravan.iv.world.level.block.airport;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Apron surface where aircraft park at the airport.
 */
public class ApronBlock extends Block {

    public ApronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
