// Stand-in for Minecraft's LevelLightEngine (no lighting is computed): only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
}
