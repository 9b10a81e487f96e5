// Stand-in for NeoForge's IItemHandlerModifiable: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
