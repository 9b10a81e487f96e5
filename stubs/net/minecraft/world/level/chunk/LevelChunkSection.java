// Stand-in for Minecraft's LevelChunkSection: a view of one 16x16x16 cube of its Level; the game itself is not served here.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos((chunk.x << 4) + x, (sectionY << 4) + y, (chunk.z << 4) + z));
    }

    public boolean hasOnlyAir() { return !maybeHas(s -> !s.isAir()); }

    /**
     * Tests all 4096 positions, so unlike Minecraft's palette check it never answers true for a
     * state that is absent.
     */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            if (predicate.test(getBlockState(x, y, z))) return true;
        }
        return false;
    }
}
