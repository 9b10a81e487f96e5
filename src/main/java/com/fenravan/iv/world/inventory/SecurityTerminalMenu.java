/*
 * Holds a security terminal's display state: blacklisted item ids, scanner names and positions, an
 * alert log and an active flag, all set and read through accessors with no data slots. Its only
 * slots are the player's 36 inventory slots, placed at a negative x. The lists are stored and
 * returned by reference, so a caller that changes a returned list changes the menu's state, and a
 * setter makes the menu share the caller's list.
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

public class SecurityTerminalMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private List<String> blacklistedItemIds = new ArrayList<>();
    private List<String> scannerNames = new ArrayList<>();
    private List<BlockPos> scannerPositions = new ArrayList<>();
    private List<String> alertLog = new ArrayList<>();
    private boolean terminalActive = true;

    public SecurityTerminalMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.SECURITY_TERMINAL.get(), id);
        this.pos = pos;

        // Add player inventory slots (inventory at x=-180, y=84)
        int playerInvX = -180;
        int playerInvY = 84;
        
        // Menu slots 0 to 26 map to inventory indices 9 to 35, the three main rows; slots 27 to 35
        // map to hotbar indices 0 to 8 and sit 58 pixels down, which leaves a 4 pixel gap below
        // the 54 pixels of rows.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(inv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inv, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Returns true in every case, so neither distance nor the block closes this menu.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY makes a shift-click move nothing.
        return ItemStack.EMPTY;
    }

    // Getters and setters for terminal state
    public List<String> getBlacklistedItemIds() {
        return blacklistedItemIds;
    }

    public void setBlacklistedItemIds(List<String> ids) {
        this.blacklistedItemIds = ids;
    }

    public List<String> getScannerNames() {
        return scannerNames;
    }

    public void setScannerNames(List<String> names) {
        this.scannerNames = names;
    }

    public List<BlockPos> getScannerPositions() {
        return scannerPositions;
    }

    public void setScannerPositions(List<BlockPos> positions) {
        this.scannerPositions = positions;
    }

    public List<String> getAlertLog() {
        return alertLog;
    }

    public void setAlertLog(List<String> log) {
        this.alertLog = log;
    }

    public boolean isTerminalActive() {
        return terminalActive;
    }

    public void setTerminalActive(boolean active) {
        this.terminalActive = active;
    }
}
