// Stand-in for NeoForge's SlotItemHandler: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike NeoForge, mayPickup is not overridden to simulate a one-item extract, so Slot's own
 * answer applies.
 */
public class SlotItemHandler extends Slot {
    private static final Container EMPTY_INVENTORY = new SimpleContainer(0);
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(EMPTY_INVENTORY, index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(index, stack);
    }

    public ItemStack getItem() {
        return itemHandler.getStackInSlot(index);
    }

    public void set(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(index, stack);
    }

    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(index);
    }

    public ItemStack remove(int amount) {
        return itemHandler.extractItem(index, amount, false);
    }
}
