// Stand-in for Minecraft's PotionBrewing: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.alchemy;

public class PotionBrewing {
}
