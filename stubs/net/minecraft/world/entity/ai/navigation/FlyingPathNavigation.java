// Stand-in for Minecraft's FlyingPathNavigation: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation extends PathNavigation {
}
