// Stand-in for Minecraft's ServerChunkCache (every chunk counts as loaded): only what this mod calls; the game itself is not served here.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    @Override
    public ServerLevel getLevel() { return level; }

    public void blockChanged(BlockPos pos) {}

    /**
     * Tickets are ignored in this stub; in the game they keep chunks around the position loaded.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {}

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) {}
}
