/*
 * A flat plate that holds food on its block entity and hands it out one item per use. On the
 * server a use copies a single item of the plate's food and removes one portion from the block
 * entity. The copy then goes to the player's inventory, or is dropped as an item entity when there
 * is no room.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.DiningPlateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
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
 * Plate on a restaurant table. The waiter serves the ordered dish on it; a player takes one
 * portion per use.
 */
public class DiningPlateBlock extends DecorationBlock implements EntityBlock {

    public DiningPlateBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 0, 2, 14, 2, 14));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Checked on both sides: with no plate block entity or no food, the use passes on, on the
        // client as well.
        if (!(level.getBlockEntity(pos) instanceof DiningPlateBlockEntity plate) || !plate.hasFood()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // The copy is taken before removeOnePortion runs, so the last portion is still handed
            // out after it empties the plate.
            ItemStack portion = plate.getFoodItem().copyWithCount(1);
            plate.removeOnePortion();
            // The drop is only a fallback when addItem fails, so the portion reaches the player
            // either way.
            if (!player.addItem(portion)) player.drop(portion, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiningPlateBlockEntity(pos, state);
    }
}
