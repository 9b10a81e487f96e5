/*
 * Entrance door: a swing door with strength 4.0, sturdier than the room doors, and no occlusion by
 * default, which reports the type name "entrance".
 */
package com.fenravan.iv.world.level.block.doors;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Entrance/exit door.
 */
public class EntranceDoorBlock extends AbstractSwingDoorBlock {

    public EntranceDoorBlock() {
        this(BlockBehaviour.Properties.of().strength(4.0f).noOcclusion());
    }

    public EntranceDoorBlock(Properties props) {
        super(props);
    }

    @Override
    public String getDoorTypeName() {
        return "entrance";
    }
}
