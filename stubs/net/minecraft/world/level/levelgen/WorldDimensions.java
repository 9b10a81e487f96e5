// Stand-in for Minecraft's WorldDimensions: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.levelgen;

public class WorldDimensions {
}
