// Stand-in for Minecraft's LevelHeightAccessor: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Height and floor are fixed here, where Minecraft leaves them to each level.
 */
public interface LevelHeightAccessor {
    default int getHeight() { return 384; }

    default int getMinBuildHeight() { return -64; }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
