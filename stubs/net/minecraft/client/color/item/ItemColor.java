// Stand-in for Minecraft's ItemColor: only what this mod calls; the game itself is not served here.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
