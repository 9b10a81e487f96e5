// Stand-in for Minecraft's BooleanOp: only what this mod calls; the game itself is not served here.
package net.minecraft.world.phys.shapes;

/**
 * Only AND; Minecraft's BooleanOp has sixteen ops.
 */
public enum BooleanOp { AND }
