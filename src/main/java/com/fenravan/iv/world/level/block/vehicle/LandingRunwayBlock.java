package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Landing runway surface. Aircraft on it accelerate faster and land without damage.
 */
public class LandingRunwayBlock extends Block {

    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public LandingRunwayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Whether the block at pos is part of a landing runway. */
    public static boolean isOnLandingRunway(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof LandingRunwayBlock;
    }
}
