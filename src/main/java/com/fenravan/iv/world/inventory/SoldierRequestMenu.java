/*
 * Slotless menu that records the UUID of the player who opened it and exposes it through
 * getPlayerUUID. stillValid always returns true, so the server never closes this menu for distance
 * or a missing block.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless menu for requesting soldiers from allies; it carries the requesting player.
 */
public class SoldierRequestMenu extends AbstractContainerMenu {
    private final UUID playerUUID;

    public UUID getPlayerUUID() { return playerUUID; }

    public SoldierRequestMenu(int id, Inventory inv) {
        super(ModMenus.SOLDIER_REQUEST.get(), id);
        // Taken from the opening inventory's owner when the menu is built.
        this.playerUUID = inv.player.getUUID();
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
