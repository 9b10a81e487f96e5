/*
 * Bathroom door: a swing door with strength 3.0 and no occlusion by default, which reports the
 * type name "bathroom" to its parent door class.
 */
package com.fenravan.iv.world.level.block.doors;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Door for bathroom.
 */
public class BathroomDoorBlock extends AbstractSwingDoorBlock {

    public BathroomDoorBlock() {
        this(BlockBehaviour.Properties.of().strength(3.0f).noOcclusion());
    }

    public BathroomDoorBlock(Properties props) {
        super(props);
    }

    @Override
    public String getDoorTypeName() {
        return "bathroom";
    }
}
