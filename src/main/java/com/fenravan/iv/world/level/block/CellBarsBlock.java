/*
 * A thin barred pane with no behaviour of its own: 16 by 16 pixels, two pixels thick, centred in
 * depth and turned with its facing.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Barred prison cell wall.
 */
public class CellBarsBlock extends DecorationBlock {

    public CellBarsBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 7, 16, 16, 9));
    }
}
