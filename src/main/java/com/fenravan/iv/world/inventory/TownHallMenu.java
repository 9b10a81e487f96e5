/*
 * Holds display values for a town hall at a block position and places the player's 36 inventory
 * slots. fromNetwork rebuilds the menu from a buffer carrying that position. Unlike the stock
 * screen, this menu adds the main inventory first (menu slots 0-26) and the hotbar after it
 * (27-35), so its slot numbers differ from that menu's.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class TownHallMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    public int upgradeLevel = 1;
    public String townName = "New Town";

    public int totalBeds = 0;
    public int occupiedBeds = 0;
    /**
     * freeBeds is stored on its own and is not computed here from totalBeds and occupiedBeds.
     */
    public int freeBeds = 0;

    public int totalCitizens = 0;
    public int totalSoldiers = 0;
    public int homesCount = 0;
    public int barracksCount = 0;

    public int chunkRadius = 2;
    public int upgradeCost = 32;
    public int maxCitizens = 20;
    public int maxSoldiers = 10;
    
    public List<String> housesList = new java.util.ArrayList<>();
    public int housesScroll = 0;
    
    public int totalWorkstations = 0;
    public List<String> workstationsList = new java.util.ArrayList<>();
    public int workstationsScroll = 0;

    public TownHallMenu(int id, Inventory inv, net.minecraft.core.BlockPos pos) {
        super(ModMenus.TOWN_HALL.get(), id);
        this.pos = pos;
        
        // Add player inventory slots (consistent position)
        int playerInvX = -180;
        int playerInvY = 84; 
        
        // Main inventory (3 rows of 9 slots)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Row r, column c maps to inventory index c + 9r + 9. For example, r = 2, c = 0
                // gives 27 at (-180, 120).
                this.addSlot(new Slot(inv, col + row * 9 + 9, 
                    playerInvX + col * 18, 
                    playerInvY + row * 18));
            }
        }
        
        // Hotbar (9 slots)
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inv, col, 
                playerInvX + col * 18, 
                playerInvY + 58)); 
        }
    }

    public static TownHallMenu fromNetwork(int id, Inventory inv, net.minecraft.network.FriendlyByteBuf data) {
        net.minecraft.core.BlockPos p;
        try {
            // Only read block position if there are enough bytes remaining
            if (data != null && data.readableBytes() >= 8) { 
                p = data.readBlockPos(); 
            } else {
                p = net.minecraft.core.BlockPos.ZERO;
            }
        } catch (IndexOutOfBoundsException e) {
            p = net.minecraft.core.BlockPos.ZERO;
        }
        return new TownHallMenu(id, inv, p);
    }
    
    @Override 
    public boolean stillValid(Player p) { return true; }
    
    @Override 
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
