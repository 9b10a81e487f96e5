// Stand-in for Minecraft's ShapedRecipe: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public class ShapedRecipe implements CraftingRecipe {
}
