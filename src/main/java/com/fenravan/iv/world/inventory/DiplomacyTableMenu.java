/*
 * Keeps only the diplomacy table's position for the screen; stillValid always returns true, so the
 * menu stays open at any distance, and with no slots shift-clicking moves nothing.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless menu for the diplomacy table; the screen reads the diplomacy state itself.
 */
public class DiplomacyTableMenu extends AbstractContainerMenu {
    public final BlockPos pos;

    public DiplomacyTableMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.DIPLOMACY_TABLE.get(), id);
        this.pos = pos;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
