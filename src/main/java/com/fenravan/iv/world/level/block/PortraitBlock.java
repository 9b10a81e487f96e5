/*
 * Thin wall panel whose block entity tracks joins with neighbouring portraits. Placing the block
 * and a scheduled tick both ask the block entity to recompute its connections. Breaking it, or
 * replacing it with another block, first notifies the block entity and then lets vanilla removal
 * proceed. A right-click opens the image selection through the block entity, for server players
 * only.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Wall portrait (also the movie poster). Neighbouring portraits with the same facing join into
 * one picture; using it opens the image selection.
 */
public class PortraitBlock extends DecorationBlock implements EntityBlock {

    public PortraitBlock(BlockBehaviour.Properties properties) {
        // One pixel thick and full size, lying against the z=16 face of the cell in this shape's
        // own frame.
        super(properties, Block.box(0, 0, 15, 16, 16, 16));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // There is no side check, so connections are recomputed on both client and server.
        if (level.getBlockEntity(pos) instanceof PortraitBlockEntity portrait) portrait.updateConnections();
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled by a removed neighbour: the picture grid is joined again without it.
        if (level.getBlockEntity(pos) instanceof PortraitBlockEntity portrait) portrait.updateConnections();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // State changes that keep the same block skip the notification; only a real removal
        // triggers it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PortraitBlockEntity portrait) {
            portrait.notifyRemoval();
        }
        // Called after notifyRemoval, while the block entity still exists; vanilla removal
        // discards it here.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is never a ServerPlayer, so only the server opens the screen,
        // while success is still returned on both sides.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof PortraitBlockEntity portrait) {
            portrait.openSelectionScreen(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PortraitBlockEntity(pos, state);
    }
}
