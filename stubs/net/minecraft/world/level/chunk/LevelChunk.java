// Stand-in for Minecraft's LevelChunk: a view of the blocks its Level keeps in one 16x16 column; the game itself is not served here.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    /**
     * The creation type is ignored; Minecraft creates a missing block entity when IMMEDIATE is
     * passed.
     */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) { return level.getBlockEntity(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(chunkPos); }

    public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, (chunkPos.x << 4) + (x & 15), (chunkPos.z << 4) + (z & 15)) - 1; }

    @Override
    public LevelChunkSection getSection(int index) { return new LevelChunkSection(level, chunkPos, (getMinBuildHeight() >> 4) + index); }

    public boolean isEmpty() { return false; }

    /**
     * Fixed here; Minecraft reports the chunk's actual load level.
     */
    public FullChunkStatus getFullStatus() { return FullChunkStatus.ENTITY_TICKING; }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
