/*
 * Menu for a sifter: three machine slots, the player inventory and four data values. The server
 * builds it from the block entity's inventory and data, while the client builds it with a blank
 * three-slot container and four data values that the sync fills. Slot 0 accepts only wheat and
 * both output slots refuse placement, so shift-click can only send player items to the input and
 * send machine items back to the player.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.SifterBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sifter menu: 0 wheat input, 1 grain output, 2 straw output, then the player inventory 3-38.
 * Data slots: 0 = progress, 1 = sift time, 2 = active (0/1), 3 = wheat on the sieve.
 */
public class SifterMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;

    public SifterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer is not read; the client needs no position because validity is delegated to
        // the container.
        this(id, inv, new SimpleContainer(3), new SimpleContainerData(4));
    }

    public SifterMenu(int id, Inventory inv, SifterBlockEntity be, ContainerData data) {
        this(id, inv, be.getInventory(), data);
    }

    private SifterMenu(int id, Inventory inv, Container container, ContainerData data) {
        super(ModMenus.SIFTER.get(), id);
        this.container = container;
        this.data = data;
        addSlot(new Slot(container, 0, 56, 35) {
            // Only wheat may be placed in the input, either by hand or by shift-click.
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.WHEAT); }
        });
        addSlot(new Slot(container, 1, 116, 35) {
            // Output slots can be taken from but never filled by the player.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addSlot(new Slot(container, 2, 134, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client the blank SimpleContainer answers true, so only the server's container
        // decides when to close.
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < 3) {
            // Machine slots go to player slots 3-38, filled from the end so the hotbar comes
            // first.
            if (!moveItemStackTo(stack, 3, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
