// Stand-in for Minecraft's RecipeManager: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
