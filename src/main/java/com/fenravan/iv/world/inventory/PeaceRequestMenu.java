/*
 * Holds a list of active war UUIDs for a peace request screen and has no item slots. The list
 * constructor copies the given list. The buffer constructor reads an int count followed by that
 * many UUIDs, so the writer must use the same order.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Peace request menu holding the list of active wars.
 */
public class PeaceRequestMenu extends AbstractContainerMenu {
    private final List<UUID> activeWars;

    public PeaceRequestMenu(int containerId, Inventory playerInv, List<UUID> activeWars) {
        super(ModMenus.PEACE_REQUEST.get(), containerId);
        this.activeWars = new ArrayList<>(activeWars);
    }

    // Client-side constructor
    public PeaceRequestMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        this(containerId, playerInv, readWarList(buf));
    }

    /**
     * Read the war list from the buffer
     */
    private static List<UUID> readWarList(FriendlyByteBuf buf) {
        // A count of zero or less reads no UUIDs and yields an empty list.
        int count = buf.readInt();
        List<UUID> wars = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            wars.add(buf.readUUID());
        }
        return wars;
    }

    public List<UUID> getActiveWars() {
        return activeWars;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Returns true unconditionally, so the menu never closes itself.
        return true;
    }
}
