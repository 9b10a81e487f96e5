package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless menu for the message inbox; the screen loads the messages itself, the open buffer carries nothing it needs.
 */
public class MessageInboxMenu extends AbstractContainerMenu {

    /**
     * The buffer is not read.
     */
    public MessageInboxMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        super(ModMenus.MESSAGE_INBOX.get(), id);
    }

    @Override
    public boolean stillValid(Player player) {
        // Never closes on distance.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
