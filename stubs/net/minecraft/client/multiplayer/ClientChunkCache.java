// Stand-in for Minecraft's ClientChunkCache: only what this mod calls; the game itself is not served here.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() { return level; }
}
