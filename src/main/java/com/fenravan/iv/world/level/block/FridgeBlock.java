/*
 * Builds the fridge as a two-block tall decoration block in which only the lower half holds a
 * FridgeBlockEntity. A click on either half is redirected to the lower position through lowerPos,
 * where the server opens the block entity as a menu. Both client and server tick that block
 * entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Two blocks tall fridge with a freezer; the inventory lives in the lower half's
 * {@link FridgeBlockEntity}. Using either half opens the fridge menu.
 */
public class FridgeBlock extends TallDecorationBlock implements EntityBlock {

    public FridgeBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(1, 0, 1, 15, 16, 15));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Resolving the lower half first lets a click on the upper half reach the inventory, since
        // the upper half has no block entity.
        BlockPos lower = lowerPos(state, pos);
        if (!level.isClientSide && level.getBlockEntity(lower) instanceof FridgeBlockEntity fridge) {
            // The lower position, not the clicked one, is sent with the menu.
            player.openMenu(fridge, lower);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half returns null, so each fridge has a single block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new FridgeBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Both sides tick: the door animation is eased on the client too.
        return (lvl, pos, st, be) -> {
            if (be instanceof FridgeBlockEntity fridge) FridgeBlockEntity.tick(lvl, pos, st, fridge);
        };
    }
}
