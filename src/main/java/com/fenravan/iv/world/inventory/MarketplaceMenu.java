/*
 * Holds marketplace listing data for a screen, along with the player's 36 inventory slots placed
 * at negative x. The listing fields are plain lists that callers replace through the setters and
 * read through the getters. They stay empty until a setter runs. The menu has no container of its
 * own and no shift-click transfer.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the Marketplace.
 * Only holds the player inventory slots; listing data is set on the menu through its setters.
 */
public class MarketplaceMenu extends AbstractContainerMenu {
    public final BlockPos pos;

    // Marketplace listing data
    private List<String> listingIds = new ArrayList<>();
    private List<String> sellerNames = new ArrayList<>();
    private List<ItemStack> itemStacks = new ArrayList<>();
    private List<Integer> quantities = new ArrayList<>();
    private List<Integer> pricesPerUnit = new ArrayList<>();
    private List<Long> createdAts = new ArrayList<>();
    private List<Long> expiresAts = new ArrayList<>();
    private int playerBalance = 0;

    public MarketplaceMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.MARKETPLACE.get(), id);
        this.pos = pos;

        // Player inventory slots, placed at x = -180 (off-screen)
        int playerInvX = -180;
        int playerInvY = 84;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 0–26 map to inventory indices 9–35 row by row; for example, row 1,
                // col 2 is inventory index 20 at (-144, 102).
                this.addSlot(new Slot(inv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0–8 become menu slots 27–35 at y = 142, 58 px below the first main
            // row.
            this.addSlot(new Slot(inv, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Returns true unconditionally, so this menu never closes itself for distance or a missing
        // block.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    // --- Data getters for the screen ---
    public List<String> getListingIds() { return listingIds; }
    /**
     * Getters hand out the live lists, so a caller that edits one changes the menu's data
     * directly.
     */
    public List<String> getSellerNames() { return sellerNames; }
    public List<ItemStack> getItemStacks() { return itemStacks; }
    public List<Integer> getQuantities() { return quantities; }
    public List<Integer> getPricesPerUnit() { return pricesPerUnit; }
    public List<Long> getCreatedAts() { return createdAts; }
    public List<Long> getExpiresAts() { return expiresAts; }
    public int getPlayerBalance() { return playerBalance; }

    // --- Data setters ---
    public void setListingIds(List<String> v) { this.listingIds = v; }
    /**
     * Each setter stores the list it is given, not a copy, and nothing checks that the lists have
     * equal lengths.
     */
    public void setSellerNames(List<String> v) { this.sellerNames = v; }
    public void setItemStacks(List<ItemStack> v) { this.itemStacks = v; }
    public void setQuantities(List<Integer> v) { this.quantities = v; }
    public void setPricesPerUnit(List<Integer> v) { this.pricesPerUnit = v; }
    public void setCreatedAts(List<Long> v) { this.createdAts = v; }
    public void setExpiresAts(List<Long> v) { this.expiresAts = v; }
    public void setPlayerBalance(int v) { this.playerBalance = v; }

    // --- Transport tier ---
    public int getTransportTier() { return transportTier; }
    public void setTransportTier(int v) { this.transportTier = v; }
    /**
     * Holds 1 until setTransportTier assigns another value.
     */
    private int transportTier = 1;
}
