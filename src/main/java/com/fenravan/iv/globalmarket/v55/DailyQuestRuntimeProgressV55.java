/*
 * Builds one quest-progress event for a player's objective and sends it through the player's own
 * session if that matches, otherwise as a server-keyed POST that also carries the player's UUID
 * and name. The event is wrapped in a one-element array, so both paths send the same batch shape.
 * The HTTP path is not awaited and only logs at debug level whether an answer came back.
 */
package com.fenravan.iv.globalmarket.v55;

import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;
import com.fenravan.iv.globalmarket.v36.ClientSessionEconomyBridgeV36;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports gameplay objectives (attacks, raids, conquests, ...) to the online daily quests. Only in
 * online mode; the backend decides what counts. Sent with the player's own session where one is
 * open, else with the server's key; without either nothing is reported.
 */
public final class DailyQuestRuntimeProgressV55 {
    private static final Logger LOGGER = LoggerFactory.getLogger(DailyQuestRuntimeProgressV55.class);

    private DailyQuestRuntimeProgressV55() {}

    public static void submitObjective(ServerPlayer player, String objective, String target, int amount) {
        // A missing player or an amount of zero or less is dropped before any JSON is built.
        if (player == null || amount <= 0 || !OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) return;
        JsonObject event = new JsonObject();
        // The random UUID suffix gives each event its own id, even when the same objective is
        // reported twice in one millisecond.
        event.addProperty("eventId", objective + ":" + UUID.randomUUID());
        event.addProperty("objective", objective);
        event.addProperty("target", target == null ? "" : target);
        event.addProperty("amount", amount);
        event.addProperty("createdAt", System.currentTimeMillis());
        JsonArray events = new JsonArray();
        events.add(event);
        // A matching session takes precedence, and the server key is then not used for this event.
        if (ClientSessionEconomyBridgeV36.hasMatchingSession(player)) {
            ClientSessionEconomyBridgeV36.questProgressBatch(player, events);
            return;
        }
        OnlineMarketConfig cfg = OnlineModeManager.config();
        if (cfg.getServerApiKey().isBlank()) return;
        JsonObject body = new JsonObject();
        body.addProperty("minecraftUuid", player.getUUID().toString());
        body.addProperty("minecraftName", player.getName().getString());
        body.add("events", events);
        // The future is not joined, so the calling tick does not wait; the log shows false when
        // the returned Optional is empty.
        new WixMarketApiClient(cfg).post("marketQuestProgressBatchV55", body)
                .thenAccept(answer -> LOGGER.debug("[v55] Quest objective {} sent: {}", objective, answer.isPresent()));
    }
}
