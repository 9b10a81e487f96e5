// Stand-in for Minecraft's ShapelessRecipe: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe implements CraftingRecipe {
}
