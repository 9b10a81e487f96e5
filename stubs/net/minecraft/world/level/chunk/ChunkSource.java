// Stand-in for Minecraft's ChunkSource: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public abstract Level getLevel();

    public LevelChunk getChunkNow(int x, int z) { return getLevel().getChunk(x, z); }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return getLevel().getChunk(x, z); }

    public LevelChunk getChunk(int x, int z, boolean load) { return getLevel().getChunk(x, z); }

    /**
     * Always true here, unlike Minecraft's check for loaded chunks.
     */
    public boolean hasChunk(int x, int z) { return true; }

    public LevelLightEngine getLightEngine() { return lightEngine; }
}
