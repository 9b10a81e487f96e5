// Stand-in for NeoForge's TicketController: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Chunks are not unloaded here, so forcing one only answers that it is held. */
public class TicketController {
    /**
     * The callback is dropped here, so no ticket is ever validated.
     */
    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return true;
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }
}
