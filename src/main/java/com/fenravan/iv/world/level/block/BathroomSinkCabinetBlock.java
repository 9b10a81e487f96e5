/*
 * Reuses every behaviour of KitchenCabinetBlock, passing its properties through unchanged.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BathroomSinkCabinetBlock extends KitchenCabinetBlock {
    public BathroomSinkCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
