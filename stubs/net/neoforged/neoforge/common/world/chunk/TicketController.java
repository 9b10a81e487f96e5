// Stand-in for NeoForge's TicketController: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<UUID, Set<ChunkPos>> forced = new LinkedHashMap<>();

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    public LoadingValidationCallback callback() {
        return callback;
    }

    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (add) {
            return forced.computeIfAbsent(owner, o -> new LinkedHashSet<>()).add(pos);
        }
        Set<ChunkPos> chunks = forced.get(owner);
        boolean removed = chunks != null && chunks.remove(pos);
        if (chunks != null && chunks.isEmpty()) {
            forced.remove(owner);
        }
        return removed;
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }
}
