/*
 * Declares the wall fuse box as a thin 12×16×4 pixel box (z 12–16) backed by a FuseBoxBlockEntity,
 * whose handleFuseInteraction decides what each click does. Clicks with an item try it with the
 * hand used. Clicks without an item, or with an item it declined, try it with the main hand. When
 * the block is replaced by another block, the fuses held by the block entity are dropped into the
 * world, and both sides tick the block entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.FuseBoxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Wall fuse box of the electrical grid: a fuse rack behind a door, with input and output
 * terminals. Clicks open the door, put or take fuses, or plug the terminals.
 */
public class FuseBoxBlock extends DecorationBlock implements EntityBlock {

    public FuseBoxBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 0, 12, 14, 16, 16));
    }

    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                           Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof FuseBoxBlockEntity box && box.handleFuseInteraction(player, hand, hit)) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Passing on lets the game fall through to useWithoutItem for a main-hand click, so
        // handleFuseInteraction can be asked a second time for the same click.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof FuseBoxBlockEntity box
                && box.handleFuseInteraction(player, InteractionHand.MAIN_HAND, hit)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // PASS marks the click as not handled by this block.
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Dropping before super.onRemove matters because the block entity is still present here.
        // The check against the new block keeps the fuses in place when only the state changes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof FuseBoxBlockEntity box) {
            Containers.dropContents(level, pos, box.getFuses());
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FuseBoxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            if (be instanceof FuseBoxBlockEntity e) FuseBoxBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
