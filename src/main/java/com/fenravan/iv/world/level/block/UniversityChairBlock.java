package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Lecture hall chair of the university; sits like a {@link ChairBlock}.
 */
public class UniversityChairBlock extends ChairBlock {
    public UniversityChairBlock(BlockBehaviour.Properties properties) {
        // Only a constructor; all seating comes from ChairBlock.
        super(properties);
    }
}
