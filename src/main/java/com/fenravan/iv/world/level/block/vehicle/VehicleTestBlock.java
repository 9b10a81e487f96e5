package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Test block for vehicle building.
 */
public class VehicleTestBlock extends Block {

    public VehicleTestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
