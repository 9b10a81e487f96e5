/*
 * Holds the UUID and name of a target player for a slotless menu and exposes them through getters.
 * One constructor takes the values directly, and the other reads them from a network buffer.
 * Neither value can change after construction.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TributePaymentMenu extends AbstractContainerMenu {
    private final UUID targetPlayerUUID;
    private final String targetPlayerName;
    
    public TributePaymentMenu(int containerId, Inventory playerInv, UUID targetPlayerUUID, String targetPlayerName) {
        super(ModMenus.TRIBUTE_PAYMENT.get(), containerId);
        this.targetPlayerUUID = targetPlayerUUID;
        this.targetPlayerName = targetPlayerName;
    }
    
    public TributePaymentMenu(int containerId, Inventory playerInv, net.minecraft.network.FriendlyByteBuf buf) {
        // The UUID is read first and the string second, so whoever writes the buffer must use that
        // order. No check or fallback guards these reads.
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
