package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.TallDecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Two blocks tall airport control station.
 */
public class AirportControlStationBlock extends TallDecorationBlock {

    public AirportControlStationBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }
}
