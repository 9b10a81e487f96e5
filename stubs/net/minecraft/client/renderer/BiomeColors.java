// Stand-in for Minecraft's BiomeColors: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.GrassColor;

public class BiomeColors {
    /**
     * Always the default grass colour; Minecraft blends nearby biomes.
     */
    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) {
        return GrassColor.getDefaultColor();
    }
}
