// Stand-in for Minecraft's LevelRenderer: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    /**
     * Always full bright here; Minecraft reads sky and block light.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {}
}
