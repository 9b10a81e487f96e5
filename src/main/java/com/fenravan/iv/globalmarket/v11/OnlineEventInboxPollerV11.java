/*
 * Polls a backend event inbox from the client tick and shows a few events as chat lines. It polls
 * at most once per three minutes, and only while a player, a level and an active online session
 * exist. A tick that passes the timer and the IN_FLIGHT gate starts an asynchronous request. Its
 * response is parsed in the future's callback, then handed to the client thread via mc.execute,
 * which records ids, advances sinceMs, prints up to three chat-flagged events and sends the read
 * ids back. SEEN_IDS and SEEN_ORDER form a bounded dedup memory shared by parseEvents and
 * remember, and a failed request pushes the next poll out to ten minutes.
 */
package com.fenravan.iv.globalmarket.v11;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class OnlineEventInboxPollerV11 {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineEventInboxPollerV11.class);
    private static final long POLL_INTERVAL_MS = 3L * 60L * 1000L;
    private static final long ERROR_BACKOFF_MS = 10L * 60L * 1000L;
    /**
     * On the first poll sinceMs is set this far (four hours) before now and sent as the request's
     * lower bound.
     */
    private static final long MAX_EVENT_AGE_MS = 4L * 60L * 60L * 1000L;
    /**
     * Events past this cap are still remembered and marked read, so they are never shown later.
     */
    private static final int MAX_CHAT_EVENTS_PER_POLL = 3;
    private static final int MAX_SEEN_IDS = 300;

    /**
     * Only one request may be outstanding; it is set in onClientTick and cleared by whenComplete
     * or by the missing-session return.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);
    private static final Set<String> SEEN_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Keeps insertion order so remember can evict the oldest id. It is an ArrayDeque, not a
     * concurrent type, and is only touched in remember, which runs inside mc.execute.
     */
    private static final ArrayDeque<String> SEEN_ORDER = new ArrayDeque<>();
    /**
     * Zero lets the first eligible tick poll immediately.
     */
    private static volatile long nextPollMs = 0L;
    /**
     * Zero or below means no cursor yet; it is initialised on the next poll.
     */
    private static volatile long sinceMs = 0L;

    private OnlineEventInboxPollerV11() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.level == null) return;
        if (!ClientOnlineSessionV36.activeSession()) return;

        long now = System.currentTimeMillis();
        if (now < nextPollMs) return;
        // compareAndSet lets only one tick claim the request; a tick arriving while a request is
        // pending returns here.
        if (!IN_FLIGHT.compareAndSet(false, true)) return;

        if (sinceMs <= 0L) sinceMs = now - MAX_EVENT_AGE_MS;
        // The timer advances before the session check, so a missing session still waits the full
        // interval.
        nextPollMs = now + POLL_INTERVAL_MS;

        SecureOnlineSessionV28 session = ClientOnlineSessionV36.session();
        if (session == null || session.sessionToken().isBlank()) {
            // No future will clear the flag on this path, so it is released here.
            IN_FLIGHT.set(false);
            return;
        }

        String worldId = OnlineModeManager.config().getWorldId();
        if (worldId == null || worldId.isBlank()) worldId = ModConfig.ONLINE.worldId.get();

        SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(ModConfig.ONLINE.backendBaseUrl.get());
        // A failure in the request or in handleInbox sets the ten-minute backoff, replacing the
        // three minutes set above. whenComplete clears IN_FLIGHT on both paths, right after
        // mc.execute is queued and before the queued work runs.
        api.eventInboxV11(session, worldId, sinceMs, false)
                .thenAccept(body -> handleInbox(mc, api, session, body))
                .exceptionally(t -> {
                    nextPollMs = System.currentTimeMillis() + ERROR_BACKOFF_MS;
                    LOGGER.debug("[OnlineEventInbox] poll failed: {}", rootMessage(t));
                    return null;
                })
                .whenComplete((ignored, t) -> IN_FLIGHT.set(false));
    }

    private static void handleInbox(Minecraft mc, SecureOnlineApiClientV28 api, SecureOnlineSessionV28 session, String body) {
        List<InboxEvent> events = parseEvents(body);
        if (events.isEmpty()) return;

        mc.execute(() -> {
            int shown = 0;
            JsonArray readIds = new JsonArray();
            for (InboxEvent ev : events) {
                remember(ev.id());
                // Moves the cursor to the newest createdAt seen; an event missing createdAt
                // (parsed as 0) leaves it unchanged.
                sinceMs = Math.max(sinceMs, ev.createdAt());
                readIds.add(ev.id());
                if (shown < MAX_CHAT_EVENTS_PER_POLL && ev.chat()) {
                    showChat(mc, ev);
                    shown++;
                }
            }
            if (!readIds.isEmpty()) {
                // A failed mark-read is only logged; the ids stay in SEEN_IDS, so they are skipped
                // until evicted.
                api.eventInboxReadV11(session, readIds.toString()).exceptionally(t -> {
                    LOGGER.debug("[OnlineEventInbox] mark-read failed: {}", rootMessage(t));
                    return null;
                });
            }
        });
    }

    private static List<InboxEvent> parseEvents(String body) {
        List<InboxEvent> out = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // Either "ok" or "success" must be true; otherwise no events are returned.
            if (!bool(root, "ok", false) && !bool(root, "success", false)) return out;
            JsonArray inbox = root.has("inbox") && root.get("inbox").isJsonArray() ? root.getAsJsonArray("inbox") : new JsonArray();
            for (JsonElement el : inbox) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String id = str(o, "id", "");
                // Blank ids and ids already remembered are dropped here, before any display work.
                if (id.isBlank() || SEEN_IDS.contains(id)) continue;
                JsonObject display = o.has("display") && o.get("display").isJsonObject() ? o.getAsJsonObject("display") : new JsonObject();
                out.add(new InboxEvent(
                        id,
                        num(o, "createdAt", 0L),
                        shortText(str(o, "headline", "VRRW Ereignis"), 120),
                        shortText(str(o, "message", ""), 220),
                        str(o, "eventType", "NEWS"),
                        (int) num(o, "severity", 1L),
                        !display.has("chat") || bool(display, "chat", true)
                ));
            }
        } catch (Exception e) {
            LOGGER.debug("[OnlineEventInbox] parse failed: {}", e.toString());
        }
        return out;
    }

    private static void showChat(Minecraft mc, InboxEvent ev) {
        if (mc.player == null) return;
        // Severity 8 and up is red, 5 to 7 gold, anything lower aqua; for example, 6 gives gold.
        ChatFormatting color = ev.severity() >= 8 ? ChatFormatting.RED : ev.severity() >= 5 ? ChatFormatting.GOLD : ChatFormatting.AQUA;
        MutableComponent msg = Component.literal("[VRRW] ").withStyle(ChatFormatting.BOLD, color)
                .append(Component.literal(ev.headline()).withStyle(color));
        if (!ev.message().isBlank()) {
            msg = msg.append(Component.literal(" - " + ev.message()).withStyle(ChatFormatting.GRAY));
        }
        mc.player.displayClientMessage(msg, false);
    }

    private static void remember(String id) {
        if (id == null || id.isBlank() || SEEN_IDS.contains(id)) return;
        SEEN_IDS.add(id);
        SEEN_ORDER.addLast(id);
        // With 300 ids stored, adding a 301st removes the first from both structures.
        while (SEEN_ORDER.size() > MAX_SEEN_IDS) {
            String old = SEEN_ORDER.removeFirst();
            SEEN_IDS.remove(old);
        }
    }

    private static String shortText(String value, int max) {
        // Collapses runs of whitespace to one space. With max 120, a 130-character text becomes
        // its first 119 characters plus "...", 122 in all.
        String s = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (s.length() <= max) return s;
        return s.substring(0, Math.max(0, max - 1)) + "...";
    }

    private static String str(JsonObject o, String key, String fallback) {
        // Each helper returns the fallback when the key is missing, JSON null, or cannot be
        // converted to the wanted type.
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback; }
        catch (Exception e) { return fallback; }
    }
    private static long num(JsonObject o, String key, long fallback) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : fallback; }
        catch (Exception e) { return fallback; }
    }
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : fallback; }
        catch (Exception e) { return fallback; }
    }
    private static String rootMessage(Throwable t) {
        Throwable cur = t;
        while (cur != null && cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        return cur == null || cur.getMessage() == null ? String.valueOf(t) : cur.getMessage();
    }

    private record InboxEvent(String id, long createdAt, String headline, String message, String eventType, int severity, boolean chat) {}
}
