// Stand-in for Minecraft's CompoundContainer: only what this mod calls; the game itself is not served here.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * startOpen and stopOpen keep Container's empty defaults here; Minecraft's CompoundContainer
 * passes both calls on to each half.
 */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    private Container at(int slot) { return slot >= first.getContainerSize() ? second : first; }

    private int local(int slot) { return slot >= first.getContainerSize() ? slot - first.getContainerSize() : slot; }

    @Override
    public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }

    @Override
    public boolean isEmpty() { return first.isEmpty() && second.isEmpty(); }

    @Override
    public ItemStack getItem(int slot) { return at(slot).getItem(local(slot)); }

    @Override
    public ItemStack removeItem(int slot, int amount) { return at(slot).removeItem(local(slot), amount); }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return at(slot).removeItemNoUpdate(local(slot)); }

    @Override
    public void setItem(int slot, ItemStack stack) { at(slot).setItem(local(slot), stack); }

    @Override
    public int getMaxStackSize() { return first.getMaxStackSize(); }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    @Override
    public boolean stillValid(Player player) { return first.stillValid(player) && second.stillValid(player); }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) { return at(slot).canPlaceItem(local(slot), stack); }

    @Override
    public void clearContent() {
        first.clearContent();
        second.clearContent();
    }
}
