// Stand-in for Minecraft's SimpleWaterloggedBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

/**
 * Empty here; Minecraft's interface supplies default water pickup and placement.
 */
public interface SimpleWaterloggedBlock {
}
