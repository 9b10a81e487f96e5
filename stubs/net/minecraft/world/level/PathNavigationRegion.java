// Stand-in for Minecraft's PathNavigationRegion: a read view of a Level's blocks; the game itself is not served here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;

    /**
     * From and to are ignored; Minecraft reads a snapshot of that box only.
     */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) { this.level = level; }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
