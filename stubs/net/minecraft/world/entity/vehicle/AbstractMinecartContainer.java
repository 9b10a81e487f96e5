// Stand-in for Minecraft's AbstractMinecartContainer: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Backs a container minecart with a 36-stack list limited by getContainerSize, without the game's
 * loot tables, so no stored loot is ever filled in on first access.
 */
public abstract class AbstractMinecartContainer extends AbstractMinecart implements Container, MenuProvider {
    private NonNullList<ItemStack> itemStacks = NonNullList.withSize(36, ItemStack.EMPTY);

    protected AbstractMinecartContainer(EntityType<?> type, Level level) { super(type, level); }
    protected AbstractMinecartContainer(EntityType<?> type, double x, double y, double z, Level level) { super(type, level, x, y, z); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) { return createMenu(containerId, inventory); }

    /**
     * Null here, so a subclass that does not override it opens no menu; in the game it is
     * abstract.
     */
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return null; }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < getContainerSize() ? itemStacks.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) { return getItem(slot).isEmpty() ? ItemStack.EMPTY : getItem(slot).split(amount); }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        itemStacks.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) { itemStacks.set(slot, stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return !isRemoved() && player.distanceToSqr(this) <= 64.0; }
    @Override public void clearContent() { itemStacks.clear(); }
}
