/*
 * Lays out the farm's 27 storage slots above the player's inventory and syncs three integers
 * through data slots. The server passes the farm's own item handler and data; the three-argument
 * constructor gives the client a fresh 27-slot handler and three zeroed values, which the server's
 * slot and data sync then fill. Shift-clicking moves stacks between the farm block and the player,
 * and the server closes the menu once the farm block entity is gone or the player is more than 8
 * blocks away.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Farm menu: farm storage 0-26, then player 0-26 main rows and 27-35 hotbar at menu indices
 * 27-62. The slots sit left of the screen's panel, where FarmScreen draws their backgrounds.
 * Data slots: 0 = farmer count, 1 = auto-replant (0/1), 2 = upgrade level.
 */
public class FarmMenu extends AbstractContainerMenu {
    private static final int FARM_SLOTS = 27;
    /**
     * A negative x places every slot left of the panel; farm slot i sits at SLOT_X + (i % 9) * 18,
     * y 10 + (i / 9) * 18, so slot 10 lands at x -167, y 28.
     */
    private static final int SLOT_X = -185;

    public final BlockPos pos;
    private final ContainerData data;

    public FarmMenu(int id, Inventory inv, BlockPos pos) {
        this(id, inv, pos, new ItemStackHandler(FARM_SLOTS), new SimpleContainerData(3));
    }

    public FarmMenu(int id, Inventory inv, BlockPos pos, IItemHandler farmInventory, ContainerData data) {
        super(ModMenus.FARM.get(), id);
        this.pos = pos;
        this.data = data;

        for (int i = 0; i < FARM_SLOTS; i++) {
            addSlot(new SlotItemHandler(farmInventory, i, SLOT_X + (i % 9) * 18, 10 + (i / 9) * 18));
        }
        // Inventory indices start at 9 because vanilla indices 0-8 are the hotbar, which the next
        // loop adds last.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, SLOT_X + col * 18, 80 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, SLOT_X + col * 18, 138));

        // Registers the three values so changes on the server are sent to the client's
        // SimpleContainerData.
        addDataSlots(data);
    }

    /**
     * Never below 1, so a 0 that has not been synced yet reads as level 1.
     */
    public int getUpgradeLevel() { return Math.max(1, data.get(2)); }

    @Override
    public boolean stillValid(Player player) {
        // The client always answers true; only the server checks that the farm block entity still
        // exists and that the player is within 8 blocks.
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(pos) instanceof FarmBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Farm items go to menu slots 27-62 filling from the end, so the hotbar fills first;
        // player items fill the farm from slot 0 up.
        if (index < FARM_SLOTS) {
            if (!moveItemStackTo(stack, FARM_SLOTS, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, FARM_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared outright, while a partly moved stack is only marked
        // changed; returning the pre-move copy tells the shift-click caller that something moved.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
