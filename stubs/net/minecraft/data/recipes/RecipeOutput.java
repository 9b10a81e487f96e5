// Stand-in for Minecraft's RecipeOutput: only what this mod calls; the game itself is not served here.
package net.minecraft.data.recipes;

public interface RecipeOutput {
}
