package com.fenravan.iv.citizen;

import com.fenravan.iv.config.ModConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Correlates the chat requests the server hands to a client's Ollama with the answers that come
 * back: only the newest request of a player to an NPC is accepted, once, and only in chat range.
 */
public final class NpcOllamaRequestRegistry {
    /** Answers later than this are dropped. */
    private static final long REQUEST_TTL_MS = 5L * 60 * 1000;
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Map<Key, Pending> PENDING = new ConcurrentHashMap<>();

    public enum Channel { CITIZEN, QUERY, PIRATE, RENTAL }

    public record AcceptedRequest(long requestId, Channel channel) {
    }

    private record Key(UUID npc, UUID player) {
    }

    private record Pending(long requestId, Channel channel, long issuedAt) {
    }

    private NpcOllamaRequestRegistry() {
    }

    /** Issues the id of a new request, replacing an older one; 0 when none may be issued. */
    public static long issue(Entity npc, Player player, Channel channel) {
        if (npc == null || player == null || channel == null || npc.isRemoved() || !isWithinChatDistance(npc, player)) {
            return 0L;
        }
        long id = NEXT_ID.incrementAndGet();
        PENDING.put(new Key(npc.getUUID(), player.getUUID()), new Pending(id, channel, System.currentTimeMillis()));
        return id;
    }

    /** Accepts the answer to the newest request, once; null for unknown, older or expired ids. */
    public static AcceptedRequest consume(Entity npc, Player player, long requestId) {
        if (npc == null || player == null || requestId == 0L) return null;
        Key key = new Key(npc.getUUID(), player.getUUID());
        Pending pending = PENDING.get(key);
        if (pending == null || pending.requestId() != requestId || !PENDING.remove(key, pending)) return null;
        if (System.currentTimeMillis() - pending.issuedAt() > REQUEST_TTL_MS) return null;
        return new AcceptedRequest(requestId, pending.channel());
    }

    /** Drops the player's open request to this NPC, so a late answer is rejected. */
    public static void cancel(Entity npc, UUID playerId) {
        if (npc != null && playerId != null) PENDING.remove(new Key(npc.getUUID(), playerId));
    }

    public static boolean isWithinChatDistance(Entity npc, Player player) {
        if (npc == null || player == null || npc.level() != player.level()) return false;
        double radius = ModConfig.CONVERSATION.chatRadius.get();
        return npc.distanceToSqr(player) <= radius * radius;
    }
}
