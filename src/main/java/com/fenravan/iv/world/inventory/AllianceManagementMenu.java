/*
 * Holds the client's copy of the alliance state, decoded once from the open buffer into one
 * current alliance and a list that the screen reads through the two getters. The menu never closes
 * on its own because stillValid always returns true, and with no slots shift-clicking moves
 * nothing.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless alliance management menu. The server sends one tag: "Current" (the player's alliance,
 * absent when none) and "Alliances" (all alliances), each in AllianceManager.Alliance's save form.
 */
public class AllianceManagementMenu extends AbstractContainerMenu {
    private AllianceManager.Alliance currentAlliance;
    private final List<AllianceManager.Alliance> allAlliances = new ArrayList<>();

    public AllianceManagementMenu(int id, Inventory inv) {
        super(ModMenus.ALLIANCE_MANAGEMENT.get(), id);
    }

    public AllianceManagementMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv);
        // A null tag leaves the menu with no current alliance and an empty list.
        CompoundTag tag = buf.readNbt();
        if (tag == null) return;
        // Without a "Current" key currentAlliance stays null, so callers of getCurrentAlliance
        // must handle null.
        if (tag.contains("Current")) currentAlliance = AllianceManager.Alliance.load(tag.getCompound("Current"));
        // getList returns an empty list when the key is absent or holds another element type, in
        // which case the loop adds nothing.
        ListTag list = tag.getList("Alliances", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            allAlliances.add(AllianceManager.Alliance.load(list.getCompound(i)));
        }
    }

    public AllianceManager.Alliance getCurrentAlliance() { return currentAlliance; }

    /**
     * Hands out the menu's own list rather than a copy, so changes made by a caller show up in
     * later reads.
     */
    public List<AllianceManager.Alliance> getAllAlliances() { return allAlliances; }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
