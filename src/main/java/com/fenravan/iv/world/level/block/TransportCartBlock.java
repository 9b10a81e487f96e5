/*
 * Adds hand loading and unloading to a HorseCartBlock whose block entity is a
 * TransportCartBlockEntity container. useItemOn moves a held block stack into the first empty
 * slot, and useWithoutItem gives the stack in the highest filled slot back to the player. Slots
 * therefore fill from front to back and empty from back to front. A held item that is not a
 * BlockItem is passed to HorseCartBlock's handling.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.TransportCartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placeable transport cart. Blocks held in hand are loaded one stack per slot; an empty hand
 * unloads the last filled slot. Hitched with a lead it becomes a cart entity like any
 * {@link HorseCartBlock}.
 */
public abstract class TransportCartBlock extends HorseCartBlock {

    protected TransportCartBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Non-block items, leads included, go to the superclass untouched.
        if (!(stack.getItem() instanceof BlockItem)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TransportCartBlockEntity cart) {
            for (int i = 0; i < cart.getContainerSize(); i++) {
                if (cart.getItem(i).isEmpty()) {
                    // split removes up to a full stack from the held stack in place, so the hand
                    // keeps whatever is left. For example, 64 stone fills one slot and empties the
                    // hand, while 10 stone moves all 10.
                    cart.setItem(i, stack.split(stack.getMaxStackSize()));
                    // Only one slot is filled per click. If every slot is taken nothing moves, yet
                    // success is still returned.
                    break;
                }
            }
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof TransportCartBlockEntity cart) {
            for (int i = cart.getContainerSize() - 1; i >= 0; i--) {
                // Searching from the last slot down removes the most recently loaded stack first.
                if (!cart.getItem(i).isEmpty()) {
                    ItemStack taken = cart.getItem(i);
                    // The slot is cleared before the stack is handed over, so the item exists in
                    // only one place.
                    cart.setItem(i, ItemStack.EMPTY);
                    // If the inventory cannot take the whole stack, addItem returns false and the
                    // remainder left in taken is dropped in the world.
                    if (!player.addItem(taken)) player.drop(taken, false);
                    break;
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
