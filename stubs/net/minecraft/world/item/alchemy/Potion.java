// Stand-in for Minecraft's Potion: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.alchemy;

public class Potion {
}
