// Stand-in for Minecraft's FeatureFlags: only what this mod calls; the game itself is not served here.
package net.minecraft.world.flag;

public class FeatureFlags {
}
