// Stand-in for Minecraft's Tiers: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD, STONE, IRON, DIAMOND, GOLD, NETHERITE;
}
