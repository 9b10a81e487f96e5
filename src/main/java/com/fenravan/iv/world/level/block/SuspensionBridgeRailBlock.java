/*
 * Rail block that passes DecorationBlock a full-height box two pixels thick along the Z 14 to 16
 * edge of the cell.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Side rail of a suspension bridge.
 */
public class SuspensionBridgeRailBlock extends DecorationBlock {

    public SuspensionBridgeRailBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 14, 16, 16, 16));
    }
}
