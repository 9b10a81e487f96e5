/*
 * Acts as the menu provider for a stock exchange block. It supplies a translated title and opens a
 * StockExchangeMenu bound to this block's position. It holds no fields of its own, so nothing
 * beyond the base block entity data is saved.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.StockExchangeMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * StockExchangeBlockEntity - Opens the stock exchange menu
 */
public class StockExchangeBlockEntity extends BlockEntity implements MenuProvider {

    public StockExchangeBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.STOCK_EXCHANGE.get(), pos, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.stock_exchange");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Only the position is passed, so the menu works from the block location rather than from
        // anything stored here.
        return new StockExchangeMenu(id, inv, this.worldPosition);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StockExchangeBlockEntity be) {
    }
}
