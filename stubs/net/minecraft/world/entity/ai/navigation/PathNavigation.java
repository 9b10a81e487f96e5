// Stand-in for Minecraft's PathNavigation: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
}
