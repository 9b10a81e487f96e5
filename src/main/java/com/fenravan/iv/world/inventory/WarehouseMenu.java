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
 * Menu for the warehouse screen; chest positions are kept as packed long values.
 */
public class WarehouseMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    public List<Long> chestList = new ArrayList<>();
    public List<String> routeList = new ArrayList<>();
    public List<String> workers = new ArrayList<>();
    public int selSrc = 0;
    public int selDst = 0;
    public int cost = 0;
    public int workerScroll = 0;

    public WarehouseMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.WAREHOUSE.get(), id);
        this.pos = pos;
        
        // Add player inventory slots (consistent position)
        int invX = -180;
        // The main inventory starts at Y 84; the hotbar is placed 58 pixels below it.
        int playerInvY = 84; // Standard position for 3 rows
        
        // Main inventory (3 rows of 9 slots)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(inv, col + row * 9 + 9, 
                    invX + col * 18, 
                    playerInvY + row * 18));
            }
        }
        
        // Hotbar (9 slots)
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inv, col, 
                invX + col * 18, 
                playerInvY + 58)); // Standard hotbar position
        }
    }

    public static WarehouseMenu fromNetwork(int id, Inventory inv, net.minecraft.network.FriendlyByteBuf data) {
        net.minecraft.core.BlockPos p;
        try {
            // Only read block position if there are enough bytes remaining
            if (data != null && data.readableBytes() >= 8) {
                p = data.readBlockPos();
            } else {
                // The origin position here makes stillValid return false, so the menu closes right
                // after opening.
                p = net.minecraft.core.BlockPos.ZERO;
            }
        } catch (IndexOutOfBoundsException e) {
            p = net.minecraft.core.BlockPos.ZERO;
        }
        return new WarehouseMenu(id, inv, p);
    }

    @Override 
    public boolean stillValid(Player p) { 
        // Prüfe, ob ein gültiger Spieler vorhanden ist
        if (p == null) return false;
        
        // Prüfe, ob die Position gültig ist
        if (pos == null || pos.equals(net.minecraft.core.BlockPos.ZERO)) return false;
        
        // Prüfe, ob der Block an der Position existiert und es ein WarehouseBlockEntity ist
        if (!(p.level().getBlockEntity(pos) instanceof com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity)) {
            return false;
        }
        
        // Prüfe, ob der Spieler nahe genug ist
        return p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0; 
    }
    
    @Override 
    public ItemStack quickMoveStack(Player p, int idx) { 
        return ItemStack.EMPTY; 
    }
}
