/*
 * Holds the display values for a tax screen tied to a block position; the menu has no slots and
 * stays valid for any player. The fields are public and start at the defaults below until other
 * code overwrites them.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TaxOfficeMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * These defaults apply until the fields are set: taxRate 10, reputation 50.0, and zero for the
     * counters.
     */
    public String cityName = "Unbekannt";
    public int taxRate = 10;
    public double reputation = 50.0;
    public long heroPoints = 0;
    public long totalTaxCollected = 0;
    public long dailyTaxIncome = 0;
    public boolean hasLinkedTownHall = false;
    public int riotRisk = 0;

    public TaxOfficeMenu(int id, Inventory inv, net.minecraft.core.BlockPos pos) {
        super(ModMenus.TAX_OFFICE.get(), id);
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
