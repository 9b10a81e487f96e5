// Stand-in for Minecraft's LightLayer: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
