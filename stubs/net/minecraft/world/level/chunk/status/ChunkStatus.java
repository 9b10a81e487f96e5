// Stand-in for Minecraft's ChunkStatus: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();
}
