// Stand-in for Minecraft's RecipeHolder: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
