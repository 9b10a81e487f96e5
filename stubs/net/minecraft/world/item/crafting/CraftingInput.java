// Stand-in for Minecraft's CraftingInput: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
