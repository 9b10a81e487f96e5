/*
 * Keeps a target player's UUID and name, fixed at construction, for a menu without slots. Its
 * values come either from direct arguments or from a network buffer, and the getters return them
 * unchanged.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class WarConfirmationMenu extends AbstractContainerMenu {
    private final UUID targetPlayerUUID;
    private final String targetPlayerName;
    
    public WarConfirmationMenu(int containerId, Inventory playerInv, UUID targetPlayerUUID, String targetPlayerName) {
        super(ModMenus.WAR_CONFIRMATION.get(), containerId);
        this.targetPlayerUUID = targetPlayerUUID;
        this.targetPlayerName = targetPlayerName;
    }
    
    public WarConfirmationMenu(int containerId, Inventory playerInv, net.minecraft.network.FriendlyByteBuf buf) {
        // The reads follow buffer order, UUID then UTF string, and must match how the sender wrote
        // them. Unlike the position-based menus, this one has no default if a read fails.
        this(containerId, playerInv, buf.readUUID(), buf.readUtf());
    }
    
    public UUID getTargetPlayerUUID() {
        return targetPlayerUUID;
    }
    
    public String getTargetPlayerName() {
        return targetPlayerName;
    }
    
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // No inventory slots
    }
    
    @Override
    public boolean stillValid(Player player) {
        return true; // Always valid for GUI menus
    }
}
