/*
 * Kitchen door: a swing door with strength 3.0 and no occlusion by default, which reports the type
 * name "kitchen" to its parent door class.
 */
package com.fenravan.iv.world.level.block.doors;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Door for kitchen.
 */
public class KitchenDoorBlock extends AbstractSwingDoorBlock {

    public KitchenDoorBlock() {
        this(BlockBehaviour.Properties.of().strength(3.0f).noOcclusion());
    }

    public KitchenDoorBlock(Properties props) {
        super(props);
    }

    @Override
    public String getDoorTypeName() {
        return "kitchen";
    }
}
