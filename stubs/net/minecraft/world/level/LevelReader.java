// Stand-in for Minecraft's LevelReader: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    ChunkAccess getChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    /**
     * This stub always returns true, unlike Minecraft, which checks whether every chunk in the
     * range is loaded.
     */
    default boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) { return true; }

    default int getSeaLevel() { return 63; }
}
