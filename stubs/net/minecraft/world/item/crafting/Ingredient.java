// Stand-in for Minecraft's Ingredient: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public final class Ingredient {
}
