// Stand-in for Minecraft's RecipeType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public interface RecipeType <T extends Recipe<?>> {
}
