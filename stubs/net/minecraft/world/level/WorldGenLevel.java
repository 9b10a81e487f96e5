// Stand-in for Minecraft's WorldGenLevel: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
