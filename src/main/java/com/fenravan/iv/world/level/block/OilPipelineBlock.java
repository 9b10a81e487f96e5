/*
 * Small centred cube whose block entity links it to other blocks; that block entity is ticked only
 * on the server, through a static tick method. When the block is broken or replaced by a different
 * block, the block entity is told to unlink before vanilla removal discards it. Changes that keep
 * the same block leave the link untouched. All drawing is left to the block entity renderer.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.OilPipelineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Oil pipeline junction between an oil pumpjack and a refinery; the pipes are drawn by its block
 * entity renderer.
 */
public class OilPipelineBlock extends Block implements EntityBlock {

    /**
     * An 8-pixel cube centred in the cell, spanning 4 to 12 on every axis and shared by all
     * states.
     */
    private static final VoxelShape SHAPE = Block.box(4, 4, 4, 12, 12, 12);

    public OilPipelineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // state.is(newState.getBlock()) is true for a mere state change, which must not break the
        // links.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof OilPipelineBlockEntity pipe) {
            pipe.unlink();
        }
        // super runs after unlink because vanilla onRemove removes the block entity once the block
        // changes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OilPipelineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means the block entity is never ticked there.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof OilPipelineBlockEntity e) OilPipelineBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
