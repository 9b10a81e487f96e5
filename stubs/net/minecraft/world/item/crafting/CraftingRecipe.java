// Stand-in for Minecraft's CraftingRecipe: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
