/*
 * Fence block whose outline is a 2-pixel panel along x, centred on z. It rises 24 pixels, so it
 * reaches half a block above its own space.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Airport perimeter fence.
 */
public class AirportFenceBlock extends DecorationBlock {

    public AirportFenceBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 7, 16, 24, 9));
    }
}
