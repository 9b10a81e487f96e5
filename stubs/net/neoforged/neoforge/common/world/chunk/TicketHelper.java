// Stand-in for NeoForge's TicketHelper: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.UUID;

public interface TicketHelper {
    Map<UUID, ?> getEntityTickets();

    void removeAllTickets(UUID owner);
}
