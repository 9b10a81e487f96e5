/*
 * Routes wallet, debit, cash/bank move, stock and resource trades, and quest calls through the
 * player's own secure online session instead of a server credential. Every call first resolves
 * that session through sessionFor, which looks up the client-only session holder by reflection and
 * accepts it only on the client dist, when enabled, unexpired and owned by the same UUID. Without
 * a session the call returns an already completed failure or empty result. Otherwise the backend
 * call runs on a pooled thread, its JSON body is parsed, and successful balances are copied back
 * into the client cache through apply. Exceptions never escape; they are logged and turned into
 * failure results or empty Optionals.
 */
package com.fenravan.iv.globalmarket.v36;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.globalmarket.EconomyResult;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * v36 facade for the secure per-player client session.
 *
 * Economy and quest backend calls are made with the player's own online session,
 * which is only available on the client dist and only when it belongs to that player.
 */
public final class ClientSessionEconomyBridgeV36 {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSessionEconomyBridgeV36.class);

    private ClientSessionEconomyBridgeV36() {}

    /**
     * True exactly when sessionFor yields a session, so it checks the same dist, enabled, expiry
     * and UUID conditions that every backend call depends on.
     */
    public static boolean hasMatchingSession(ServerPlayer player) {
        return sessionFor(player) != null;
    }

    /** Client-only read of the secure session bank value. Returns -1 when unavailable. */
    public static long cachedBankBalance(ServerPlayer player) {
        // Checking the session first keeps another player's cached balance from leaking; the value
        // itself is read from the client holder by reflection.
        if (sessionFor(player) == null) return -1L;
        try {
            Class<?> cls = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            Object value = cls.getMethod("bankBalance").invoke(null);
            // A negative number is clamped, so -5 becomes 0, while a null or non-numeric value
            // becomes -1, which is the only way callers can tell the value is unavailable.
            return value instanceof Number n ? Math.max(0L, n.longValue()) : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    public static CompletableFuture<EconomyResult> wallet(ServerPlayer player) {
        SecureOnlineSessionV28 session = sessionFor(player);
        // The missing-session failure is returned synchronously, with no task scheduled and no
        // network call.
        if (session == null) return CompletableFuture.completedFuture(EconomyResult.fail("NO_PLAYER_SESSION", "Keine aktive Online-Session fuer diesen Spieler."));
        // supplyAsync without an executor uses the common fork-join pool, and the join calls
        // inside block that pool thread until the backend answers.
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                // The bootstrap response serves as the wallet snapshot; a body that is not a JSON
                // object throws here and ends in the catch below.
                JsonObject root = JsonParser.parseString(api.bootstrap(session).join()).getAsJsonObject();
                EconomyResult result = EconomyResult.fromJson(root);
                apply(result);
                return result;
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session wallet sync failed for {}: {}", player.getUUID(), t.toString());
                return EconomyResult.fail("CLIENT_SESSION_WALLET_FAILED", message(t));
            }
        });
    }

    public static CompletableFuture<EconomyResult> debit(ServerPlayer player, long amount, String reason, JsonObject metadata) {
        SecureOnlineSessionV28 session = sessionFor(player);
        if (session == null) return CompletableFuture.completedFuture(EconomyResult.fail("NO_PLAYER_SESSION", "Keine aktive Online-Session fuer diesen Spieler."));
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                // The id combines player UUID, reason, wall-clock milliseconds and nanoTime, so
                // two calls with identical arguments still send different request ids.
                String requestId = "v36:session:debit:" + player.getUUID() + ":" + reason + ":" + System.currentTimeMillis() + ":" + Math.abs(System.nanoTime());
                // The copy keeps the caller's object unchanged when the bridge marker is added.
                JsonObject meta = metadata == null ? new JsonObject() : metadata.deepCopy();
                meta.addProperty("clientSessionBridge", "v36");
                String body = api.debit(session, amount, reason, requestId, meta.toString()).join();
                EconomyResult result = EconomyResult.fromJson(JsonParser.parseString(body).getAsJsonObject());
                apply(result);
                return result;
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session debit failed for {} amount={} reason={}: {}", player.getUUID(), amount, reason, t.toString());
                return EconomyResult.fail("CLIENT_SESSION_DEBIT_FAILED", message(t));
            }
        });
    }

    public static CompletableFuture<EconomyResult> moveCashBank(ServerPlayer player, long amount, String fromBucket, String toBucket, String reason, JsonObject metadata) {
        SecureOnlineSessionV28 session = sessionFor(player);
        if (session == null) return CompletableFuture.completedFuture(EconomyResult.fail("NO_PLAYER_SESSION", "Keine aktive Online-Session fuer diesen Spieler."));
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                String requestId = "v36:session:move:" + player.getUUID() + ":" + fromBucket + ":" + toBucket + ":" + System.currentTimeMillis() + ":" + Math.abs(System.nanoTime());
                JsonObject meta = metadata == null ? new JsonObject() : metadata.deepCopy();
                meta.addProperty("clientSessionBridge", "v36");
                // Unlike debit, a move is scoped to the configured world id as well as the two
                // bucket names.
                String body = api.move(session, OnlineModeManager.config().getWorldId(), amount, fromBucket, toBucket, reason, requestId, meta.toString()).join();
                EconomyResult result = EconomyResult.fromJson(JsonParser.parseString(body).getAsJsonObject());
                apply(result);
                return result;
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session cash/bank move failed for {} {}->{} {}: {}", player.getUUID(), fromBucket, toBucket, amount, t.toString());
                return EconomyResult.fail("CLIENT_SESSION_MOVE_FAILED", message(t));
            }
        });
    }

    public static CompletableFuture<EconomyResult> stockTrade(ServerPlayer player, String assetId, double amount, boolean buy, JsonObject metadata) {
        SecureOnlineSessionV28 session = sessionFor(player);
        if (session == null) return CompletableFuture.completedFuture(EconomyResult.fail("NO_PLAYER_SESSION", "Keine aktive Online-Session fuer diesen Spieler."));
        // Validation runs after the session check, so a player without a session gets
        // NO_PLAYER_SESSION even for a bad asset or amount.
        if (assetId == null || assetId.isBlank() || amount <= 0.0) return CompletableFuture.completedFuture(EconomyResult.fail("BAD_STOCK_TRADE", "Ungueltige Aktie oder Menge."));
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                // The fractional amount is rounded and clamped into 1..4096: 2.4 becomes 2, 0.3
                // rounds to 0 and is raised to 1, and 10000 becomes 4096.
                int quantity = Math.max(1, Math.min(4096, (int) Math.round(amount)));
                String requestId = "v36:session:stock:" + player.getUUID() + ":" + assetId + ":" + (buy ? "BUY" : "SELL") + ":" + System.currentTimeMillis() + ":" + Math.abs(System.nanoTime());
                // The stock trade is sent through the title market call with kind ASSET and an
                // empty third argument, and the metadata parameter is not forwarded.
                String body = api.titleMarketTrade(session, "ASSET", assetId, "", assetId, true, buy ? "BUY" : "SELL", quantity, requestId).join();
                EconomyResult result = EconomyResult.fromJson(JsonParser.parseString(body).getAsJsonObject());
                apply(result);
                return result;
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session stock trade failed for {} {} {}: {}", player.getUUID(), assetId, amount, t.toString());
                return EconomyResult.fail("CLIENT_SESSION_STOCK_TRADE_FAILED", message(t));
            }
        });
    }

    public static CompletableFuture<EconomyResult> resourceTrade(ServerPlayer player, String catalogOrSourceId, int amount, boolean buy, JsonObject metadata) {
        SecureOnlineSessionV28 session = sessionFor(player);
        if (session == null) return CompletableFuture.completedFuture(EconomyResult.fail("NO_PLAYER_SESSION", "Keine aktive Online-Session fuer diesen Spieler."));
        if (catalogOrSourceId == null || catalogOrSourceId.isBlank() || amount <= 0) return CompletableFuture.completedFuture(EconomyResult.fail("BAD_RESOURCE_TRADE", "Ungueltiger Rohstoff oder Menge."));
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                // Only clamped, not rounded, since the amount is already an int: 5000 is sent as
                // 4096.
                int quantity = Math.max(1, Math.min(4096, amount));
                String id = catalogOrSourceId.trim();
                String marketKind = "RESOURCE";
                // A metadata marketKind may replace the default RESOURCE only with BLOCK, ITEM or
                // RESOURCE in any case, so "item" becomes ITEM while "tool" stays RESOURCE; a
                // non-string value makes getAsString throw and the whole call fails through the
                // catch.
                if (metadata != null && metadata.has("marketKind") && !metadata.get("marketKind").isJsonNull()) {
                    String requestedKind = metadata.get("marketKind").getAsString();
                    if ("BLOCK".equalsIgnoreCase(requestedKind) || "ITEM".equalsIgnoreCase(requestedKind) || "RESOURCE".equalsIgnoreCase(requestedKind)) {
                        marketKind = requestedKind.toUpperCase(java.util.Locale.ROOT);
                    }
                }
                String requestId = "v36:session:resource:" + player.getUUID() + ":" + id + ":" + (buy ? "BUY" : "SELL") + ":" + System.currentTimeMillis() + ":" + Math.abs(System.nanoTime());
                // The trimmed id is passed in all three id positions, and false is sent where the
                // stock trade sends true.
                String body = api.titleMarketTrade(session, marketKind, id, id, id, false, buy ? "BUY" : "SELL", quantity, requestId).join();
                EconomyResult result = EconomyResult.fromJson(JsonParser.parseString(body).getAsJsonObject());
                apply(result);
                return result;
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session resource trade failed for {} {} {}: {}", player.getUUID(), catalogOrSourceId, amount, t.toString());
                return EconomyResult.fail("CLIENT_SESSION_RESOURCE_TRADE_FAILED", message(t));
            }
        });
    }

    public static CompletableFuture<Boolean> questProgressBatch(ServerPlayer player, JsonArray events) {
        // Success means either an ok or a success field is true; an empty Optional, from a missing
        // session, empty events or both endpoints failing, maps to false.
        return questProgressBatchRaw(player, events).thenApply(root -> root.map(o -> (o.has("ok") && o.get("ok").getAsBoolean()) || (o.has("success") && o.get("success").getAsBoolean())).orElse(false));
    }

    public static CompletableFuture<Optional<JsonObject>> questProgressBatchRaw(ServerPlayer player, JsonArray events) {
        SecureOnlineSessionV28 session = sessionFor(player);
        // Null or empty event lists short-circuit to an empty result, so no request is made for
        // nothing to report.
        if (session == null || events == null || events.size() == 0) return CompletableFuture.completedFuture(Optional.empty());
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                // The V15 endpoint is tried first; any failure here, including an unparsable body,
                // triggers the V28 attempt in the catch.
                String body = api.questProgressBatchV15(session, OnlineModeManager.config().getWorldId(), events.toString()).join();
                JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                return Optional.of(root);
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session quest progress V15 failed for {}: {}", player.getUUID(), t.toString());
                // Fall back to the V28 quest progress endpoint.
                try {
                    SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                    // A new client is built for the fallback, and the same world id and serialized
                    // events are sent again.
                    String body = api.questProgressBatch(session, OnlineModeManager.config().getWorldId(), events.toString()).join();
                    return Optional.of(JsonParser.parseString(body).getAsJsonObject());
                } catch (Throwable fallback) {
                    LOGGER.warn("[v36] Client-session quest progress V28 fallback failed for {}: {}", player.getUUID(), fallback.toString());
                    return Optional.empty();
                }
            }
        });
    }

    public static CompletableFuture<Optional<JsonObject>> questClaimRaw(ServerPlayer player, String questId, String requestId) {
        SecureOnlineSessionV28 session = sessionFor(player);
        // Unlike the trade methods, the caller's requestId is forwarded unchanged and there is no
        // fallback endpoint.
        if (session == null || questId == null || questId.isBlank()) return CompletableFuture.completedFuture(Optional.empty());
        return CompletableFuture.supplyAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                String body = api.questClaimV15(session, OnlineModeManager.config().getWorldId(), questId, requestId).join();
                return Optional.of(JsonParser.parseString(body).getAsJsonObject());
            } catch (Throwable t) {
                LOGGER.warn("[v36] Client-session quest claim V15 failed for {} {}: {}", player.getUUID(), questId, t.toString());
                return Optional.empty();
            }
        });
    }

    private static SecureOnlineSessionV28 sessionFor(ServerPlayer player) {
        // On a dedicated server this always returns null, so every public method there takes its
        // no-session branch.
        if (player == null || FMLEnvironment.dist != Dist.CLIENT) return null;
        try {
            // Loading the holder by name keeps this class from referencing it directly; any
            // reflection failure is caught below and treated as no session.
            Class<?> cls = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            // The enabled method must return exactly Boolean.TRUE; null or any other value
            // disables the bridge.
            if (!Boolean.TRUE.equals(cls.getMethod("enabled").invoke(null))) return null;
            Object value = cls.getMethod("session").invoke(null);
            if (!(value instanceof SecureOnlineSessionV28 session) || session.expired()) return null;
            // A null or malformed UUID string makes fromString throw, which also results in null.
            java.util.UUID sessionUuid = java.util.UUID.fromString(session.minecraftUuid());
            // The UUID comparison ensures a client acting for another ServerPlayer, for example in
            // integrated-server play, never uses the wrong account's session.
            return player.getUUID().equals(sessionUuid) ? session : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void apply(EconomyResult result) {
        // Only successful results with non-negative cash and bank balances update the cache, so
        // failures never overwrite the cached balances.
        if (result == null || !result.ok() || result.cashBalance() < 0L || result.bankBalance() < 0L) return;
        try {
            Class<?> cls = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            cls.getMethod("applyBackendBalances", long.class, long.class).invoke(null, result.cashBalance(), result.bankBalance());
        } catch (Throwable ignored) {
            // A failed client cache update is ignored; the caller still gets the result.
        }
    }

    private static String message(Throwable t) {
        Throwable cur = t;
        while (cur != null && cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        String msg = cur == null ? "" : cur.getMessage();
        // When the root message is null or blank, the root's toString is used instead, so the
        // result is never empty.
        return msg == null || msg.isBlank() ? String.valueOf(cur == null ? t : cur) : msg;
    }
}
