package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.SoldierRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

// Routes a player's chat message to the nearest guarding soldier that is
// waiting for a chat reply from that player, and keeps it out of public chat.
@EventBusSubscriber(modid = "intelligentvillagers")
public class SoldierGuardChatHandler {

    // Maximum distance between player and soldier for the chat to be picked up
    private static final double GUARD_CHAT_RADIUS = 16.0;

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message      = event.getMessage().getString();

        if (!(player.level() instanceof ServerLevel level)) return;

        // Look through the chunks around the player
        double radiusSq = GUARD_CHAT_RADIUS * GUARD_CHAT_RADIUS;
        ChunkPos playerChunk = new ChunkPos(player.blockPosition());

        List<BaseSoldierEntity> nearbySoldiers = new ArrayList<>();
        // Only soldiers within one chunk of the player's chunk are fetched; the 16-block radius
        // check below then trims that square of chunks to a circle.
        var candidates = SoldierRegistry.getInstance()
            .getSoldiersInChunkRadius(level, playerChunk, 1);
        for (BaseSoldierEntity s : candidates) {
            if (!s.isAlive()) continue;
            if (s.distanceToSqr(player) > radiusSq) continue;

            // The soldier must be guarding, in guard chat mode,
            // and waiting for a reply from this player
            if (!s.isGuarding()) continue;
            if (!s.isGuardChatMode()) continue;
            if (s.getAwaitingChatFrom() == null) continue;
            // A soldier waiting on a different player never takes this message, so two players can
            // talk to two soldiers at once.
            if (!s.getAwaitingChatFrom().equals(player.getUUID())) continue;

            nearbySoldiers.add(s);
        }

        // With no waiting soldier the event is left alone and the message goes to public chat as
        // usual.
        if (nearbySoldiers.isEmpty()) return;

        // The nearest soldier receives the message
        BaseSoldierEntity nearest = null;
        // Squared distances are compared, which keeps the same ordering as real distances without
        // a square root.
        double nearestDist = Double.MAX_VALUE;
        for (BaseSoldierEntity s : nearbySoldiers) {
            double d = s.distanceToSqr(player);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = s;
            }
        }
        // Cannot be null here since the list is non-empty and every squared distance is below
        // Double.MAX_VALUE.
        if (nearest == null) return;

        // Hand the chat over to the soldier
        nearest.handleGuardChatResponse(player, message);

        // Do not broadcast the message to other players
        event.setCanceled(true);

        // Echo the message back to the player only
        player.sendSystemMessage(Component.literal(
            "§7[Du → ⚔ " + nearest.getSoldierName() + "] §f" + message
        ));
    }
}
