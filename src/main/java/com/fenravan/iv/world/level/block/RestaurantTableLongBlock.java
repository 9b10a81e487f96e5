/*
 * Long restaurant table whose RestaurantTableLongBlockEntity holds a fixed row of single-item
 * slots. A use with an item fills the lowest empty slot. A use with an empty hand empties the
 * highest filled slot into the player's inventory, so places are filled and emptied in stack
 * order. Every slot change happens on the server; the client only returns the matching result.
 * When the block is replaced by a different block, all held items drop before the block entity
 * goes away.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.RestaurantTableLongBlockEntity;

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
 * Long restaurant table with four places. A held item is set down on the next free place; an
 * empty hand takes the last one back. The items are drawn by its block entity renderer.
 */
public class RestaurantTableLongBlock extends DecorationBlock implements EntityBlock {

    public RestaurantTableLongBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // With an empty hand or no block entity the call is handed on, so useWithoutItem can take
        // an item back instead.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof RestaurantTableLongBlockEntity table)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Scans from slot 0 upward. For example, if slots 0 and 1 are full, the item goes into
        // slot 2.
        for (int i = 0; i < table.getSlotCount(); i++) {
            if (table.getItemInSlot(i).isEmpty()) {
                // split(1) takes one item off the held stack and moves it into the slot. This runs
                // only on the server; the client learns of the change through the server.
                if (!level.isClientSide) table.setItemInSlot(i, stack.split(1));
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }
        }
        // When every slot is full, the item is not placed and the default interaction is left to
        // run.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof RestaurantTableLongBlockEntity table) {
            // Scans from the last slot down. For example, with slots 0 and 2 filled, the item in
            // slot 2 is taken first.
            for (int i = table.getSlotCount() - 1; i >= 0; i--) {
                // The stack held in the slot is taken as it is; the slot is then set to EMPTY, so
                // the item moves out rather than being duplicated.
                ItemStack taken = table.getItemInSlot(i);
                if (taken.isEmpty()) continue;
                if (!level.isClientSide) {
                    table.setItemInSlot(i, ItemStack.EMPTY);
                    // If the inventory cannot take it, the item is dropped at the player instead
                    // of being lost.
                    if (!player.addItem(taken)) player.drop(taken, false);
                }
                // Only one item is taken per use; the loop stops at the first filled slot it
                // finds.
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
        }
        // PASS on an empty table (or with no block entity), so the use falls through to whatever
        // comes next.
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change within the same block keeps the items; they drop only when the block
        // really changes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof RestaurantTableLongBlockEntity table) {
            // The contents must drop before super runs, because the base onRemove removes the
            // block entity and its items with it.
            Containers.dropContents(level, pos, table.getItems());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RestaurantTableLongBlockEntity(pos, state);
    }
}
