/*
 * Flat pad block that attaches a HelipadBlockEntity to every position. It registers no ticker, so
 * this block never ticks that entity. It keeps the default render shape, so its block model is
 * drawn.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.entity.HelipadBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Helipad landing pad.
 */
public class HelipadBlock extends Block implements EntityBlock {

    /**
     * A 2-pixel slab across the whole block face. By default the collision shape follows this
     * outline, so entities stand 2 pixels above the block's floor.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    public HelipadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed pad gets its own entity, created at the position and state it is placed
        // with.
        return new HelipadBlockEntity(pos, state);
    }
}
