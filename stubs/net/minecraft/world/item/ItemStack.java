// Stand-in for Minecraft's ItemStack: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public final class ItemStack {
}
