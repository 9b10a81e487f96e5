/*
 * Declares the farm block as a 16×14×16 decoration block backed by a FarmBlockEntity. Using it
 * with an empty hand opens whatever menu its block entity provides. The server ticks the block
 * entity through serverTick(), and the client has no ticker.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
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
 * Farm building block, drawn as the farmer's table. Using it opens the farm menu.
 */
public class FarmBlock extends DecorationBlock implements EntityBlock {

    public FarmBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            // NeoForge's openMenu overload writes pos into the opening data so the client-side
            // menu can find this block.
            player.openMenu(menu, pos);
        }
        // sidedSuccess yields SUCCESS on the client and CONSUME on the server, so the click counts
        // as handled even when no menu opens.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FarmBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client means no ticker is registered there.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof FarmBlockEntity e) e.serverTick();
        };
    }
}
