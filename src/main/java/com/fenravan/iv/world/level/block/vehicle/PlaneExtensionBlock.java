/*
 * Plain block with no behaviour of its own; all properties come from the caller.
 */
package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PlaneExtensionBlock extends Block {
    public PlaneExtensionBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
