// Stand-in for Minecraft's RenderShape: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
