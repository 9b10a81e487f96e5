// Stand-in for Minecraft's DamageSources: only what this mod calls; the game itself is not served here.
package net.minecraft.world.damagesource;

public class DamageSources {
}
