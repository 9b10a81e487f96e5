// Stand-in for Minecraft's TooltipFlag: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public interface TooltipFlag {
}
