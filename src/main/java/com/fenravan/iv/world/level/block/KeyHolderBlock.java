/*
 * Declares a thin wall plate with a key holder block entity that keeps one item. Using it with an
 * item hangs one unit of that item if the holder is empty. An empty-hand use, or an item use on a
 * full holder, gives the hanging item back to the player. Removing the block drops whatever hangs
 * there.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.KeyHolderBlockEntity;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Wall key holder: a key ring or a cell key hangs on it, drawn by its block entity renderer.
 */
public class KeyHolderBlock extends DecorationBlock implements EntityBlock {

    public KeyHolderBlock(BlockBehaviour.Properties properties) {
        // The plate covers x and y 2 to 14 but only z 14 to 16, a two-pixel slab against the south
        // side of the cell.
        super(properties, Block.box(2, 2, 14, 14, 14, 16));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only one item hangs at a time; anything else falls through to the empty-hand use.
        if (!(level.getBlockEntity(pos) instanceof KeyHolderBlockEntity holder) || !holder.getItem().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // split(1) takes one item off the player's stack and hangs that single unit, so a stack of
        // 16 keys leaves 15 in hand.
        if (!level.isClientSide) holder.setItem(stack.split(1));
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Passing on an empty holder lets the use go on to other handling instead of swinging the
        // hand for nothing.
        if (!(level.getBlockEntity(pos) instanceof KeyHolderBlockEntity holder) || holder.getItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            ItemStack taken = holder.getItem();
            // The holder is cleared before the item is handed over, so the stack cannot end up
            // both in the player's hands and on the holder.
            holder.setItem(ItemStack.EMPTY);
            // If the inventory is full, the item is dropped at the player instead of being lost.
            if (!player.addItem(taken)) player.drop(taken, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof KeyHolderBlockEntity holder) {
            // An empty holder yields an empty stack here, and dropItemStack drops nothing for an
            // empty stack.
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, holder.getItem());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KeyHolderBlockEntity(pos, state);
    }
}
