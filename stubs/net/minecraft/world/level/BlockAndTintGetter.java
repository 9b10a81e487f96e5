// Stand-in for Minecraft's BlockAndTintGetter: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
