/*
 * Shared base block for the execution sites: subclasses pass in their north-facing shape and
 * supply the block entity. Clicks and ticks reach that block entity only if it is an
 * AbstractExecutionSiteBlockEntity. A click from a server player goes to its onPlayerInteract, and
 * each server tick goes to its static tick, while the client gets no ticker.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.AbstractExecutionSiteBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the execution sites (gallows, guillotine). OCCUPIED is set by the block entity while a
 * prisoner is placed; the structure itself is drawn by the block entity renderer.
 */
public abstract class ExecutionSiteBlock extends DecorationBlock implements EntityBlock {
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    protected ExecutionSiteBlock(BlockBehaviour.Properties properties, VoxelShape northShape) {
        super(properties, northShape);
        // Builds on the parent's default state, so DecorationBlock's property values are kept.
        registerDefaultState(defaultBlockState().setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super keeps the parent's properties; without it they would be missing from the
        // state definition.
        super.createBlockStateDefinition(builder);
        builder.add(OCCUPIED);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a ServerPlayer is handled, so this acts on the server alone; the client still
        // returns success so the hand swings.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AbstractExecutionSiteBlockEntity site) {
            site.onPlayerInteract(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null registers no client ticker, so only the server advances the site.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof AbstractExecutionSiteBlockEntity site) AbstractExecutionSiteBlockEntity.tick(lvl, pos, st, site);
        };
    }
}
