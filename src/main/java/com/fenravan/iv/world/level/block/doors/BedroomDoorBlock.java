/*
 * Bedroom door: a swing door with strength 3.0 and no occlusion by default, which reports the type
 * name "bedroom" to its parent door class.
 */
package com.fenravan.iv.world.level.block.doors;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Door for bedroom.
 */
public class BedroomDoorBlock extends AbstractSwingDoorBlock {

    public BedroomDoorBlock() {
        this(BlockBehaviour.Properties.of().strength(3.0f).noOcclusion());
    }

    public BedroomDoorBlock(Properties props) {
        super(props);
    }

    @Override
    public String getDoorTypeName() {
        return "bedroom";
    }
}
