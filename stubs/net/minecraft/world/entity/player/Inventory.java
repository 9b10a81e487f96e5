// Stand-in for Minecraft's Inventory: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds a player's 36 main, 4 armour and 1 offhand stacks as one 41-slot container whose slots are
 * counted through items, then armour, then offhand.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public Component getName() { return Component.translatable("container.inventory"); }
    public Component getDisplayName() { return getName(); }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) n += getItem(i).getCount();
        return n;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.EMPTY); return; }
        }
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || count <= 0 ? ItemStack.EMPTY : stack.split(count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) { list.set(slot, stack); return; }
            slot -= list.size();
        }
    }

    /**
     * Does nothing here, whereas the game's inventory bumps a change counter on each call.
     */
    @Override public void setChanged() {}
    /**
     * Checks only that the given player is alive, whereas the game checks that the inventory's own
     * player is not removed and is within 8 blocks of the given player.
     */
    @Override public boolean stillValid(Player player) { return player.isAlive(); }
    @Override public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }
}
