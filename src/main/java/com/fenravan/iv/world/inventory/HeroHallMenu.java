/*
 * Slotless menu tied to a block position, with public hero-point, currency, hero-count and
 * town-hall-link fields that start at zero or false and are never set by this class. It stays
 * valid for every player, and shift-click moves nothing.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class HeroHallMenu extends AbstractContainerMenu {
    public final BlockPos pos;

    public long heroPoints = 0;
    public long vCurrency = 0;
    public int totalHeroes = 0;
    public boolean hasLinkedTownHall = false;

    public HeroHallMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.HERO_HALL.get(), id);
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
