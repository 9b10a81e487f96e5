// Stand-in for NeoForge's FarmlandWaterManager: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ticket.SimpleTicket;

public class FarmlandWaterManager {
    private static final Map<Level, Map<ChunkPos, List<SimpleTicket<Vec3>>>> TICKETS = new WeakHashMap<>();

    public static synchronized <T extends SimpleTicket<Vec3>> T addCustomTicket(Level level, T ticket, ChunkPos masterChunk,
                                                                                ChunkPos... additionalChunks) {
        Map<ChunkPos, List<SimpleTicket<Vec3>>> byChunk = TICKETS.computeIfAbsent(level, l -> new HashMap<>());
        byChunk.computeIfAbsent(masterChunk, c -> new ArrayList<>()).add(ticket);
        for (ChunkPos chunk : additionalChunks) {
            byChunk.computeIfAbsent(chunk, c -> new ArrayList<>()).add(ticket);
        }
        ticket.validate();
        return ticket;
    }

    public static synchronized boolean hasBlockWaterTicket(Level level, BlockPos pos) {
        Map<ChunkPos, List<SimpleTicket<Vec3>>> byChunk = TICKETS.get(level);
        List<SimpleTicket<Vec3>> tickets = byChunk == null ? null : byChunk.get(new ChunkPos(pos));
        if (tickets == null) {
            return false;
        }
        tickets.removeIf(ticket -> !ticket.isValid());
        Vec3 center = Vec3.atCenterOf(pos);
        for (SimpleTicket<Vec3> ticket : tickets) {
            if (ticket.matches(center)) {
                return true;
            }
        }
        return false;
    }
}
