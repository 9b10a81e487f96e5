/*
 * Collects security-violation events as JSON objects in a concurrent queue and sends them in
 * batches to the market API under the endpoint name marketSecurityViolationBatchV35. Each record
 * call queues an event and then tries a flush. A flush goes ahead only while the online economy is
 * enabled, and only when forced, when at least 100 events are waiting, or when 10 seconds have
 * passed since the last flush. Send failures are swallowed, and the events already polled for that
 * batch are not requeued.
 */
package com.fenravan.iv.globalmarket.v35.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SurvivalLockAuditQueueV35 {
    private static final Queue<JsonObject> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Time in milliseconds of the last flush attempt. It starts at 0, so the first eligible call
     * always counts as due.
     */
    private static final AtomicLong LAST = new AtomicLong(0L);
    private static volatile WixMarketApiClient client;
    /**
     * Serves as both the batch size and the queue length that triggers an early flush.
     */
    private static final int MAX = 100;
    private static final long MIN_MS = 10_000L;

    private SurvivalLockAuditQueueV35() {}

    /**
     * A null detail is stored as an empty string and a null action as "AUDIT". The player's
     * position and dimension are captured now, not at send time.
     */
    public static void record(ServerPlayer player, String type, String detail, String action) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("detail", detail == null ? "" : detail);
        event.addProperty("action", action == null ? "AUDIT" : action);
        event.addProperty("timestampMs", System.currentTimeMillis());
        if (player != null) {
            event.addProperty("minecraftUuid", player.getUUID().toString());
            event.addProperty("minecraftName", player.getGameProfile().getName());
            event.addProperty("level", player.serverLevel().dimension().location().toString());
            event.addProperty("x", player.blockPosition().getX());
            event.addProperty("y", player.blockPosition().getY());
            event.addProperty("z", player.blockPosition().getZ());
        }
        QUEUE.add(event);
        flushIfDue(false);
    }

    public static void warn(ServerPlayer player, String message) {
        // The "§c" prefix is the Minecraft formatting code that colors the text red.
        if (player != null) player.sendSystemMessage(Component.literal("§c[VRRW Online] " + message));
    }

    public static void flushIfDue(boolean force) {
        // While the online economy is off, events stay queued and keep growing, because nothing is
        // polled.
        if (!OnlineModeManager.isOnlineEconomyEnabled()) return;
        long now = System.currentTimeMillis();
        // Returns only when all three hold: not forced, fewer than 100 queued, and under 10
        // seconds since the last attempt. For example, 3 events queued 4 seconds after the last
        // flush wait, while the 100th event flushes at once.
        if (!force && QUEUE.size() < MAX && now - LAST.get() < MIN_MS) return;
        // The timestamp moves forward before polling, even if the queue turns out to be empty,
        // which restarts the 10-second window.
        LAST.set(now);
        JsonArray arr = new JsonArray();
        for (int index = 0; index < MAX; index++) {
            JsonObject event = QUEUE.poll();
            if (event == null) break;
            arr.add(event);
        }
        if (arr.size() == 0) return;
        try {
            // The client is created once from the config in force at that moment, and later config
            // changes do not rebuild it.
            if (client == null) client = new WixMarketApiClient(OnlineModeManager.config());
            JsonObject body = new JsonObject();
            body.add("events", arr);
            body.addProperty("worldId", OnlineModeManager.config().getWorldId());
            body.addProperty("serverId", OnlineModeManager.config().getServerId());
            // Any exception from building or posting is caught and ignored, so the events in this
            // batch are lost.
            client.post("marketSecurityViolationBatchV35", body);
        } catch (Throwable ignored) {
        }
    }
}
