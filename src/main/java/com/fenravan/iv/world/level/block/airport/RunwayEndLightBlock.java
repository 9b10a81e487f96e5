/*
 * Low light fixture with no state property and no tick, so its state never changes. Only its
 * outline sets it apart from a plain block.
 */
package com.fenravan.iv.world.level.block.airport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Light at the end of a runway; always lit.
 */
public class RunwayEndLightBlock extends Block {

    /**
     * A 6 by 6 pixel base, 4 pixels high and centred on the block, the same outline as the other
     * runway light blocks.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 4, 11);

    public RunwayEndLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
