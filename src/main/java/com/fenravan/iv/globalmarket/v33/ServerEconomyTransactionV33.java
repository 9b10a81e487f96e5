package com.fenravan.iv.globalmarket.v33;

import com.fenravan.iv.globalmarket.EconomyResult;
import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V bookings the server makes on its own authority (credits, debits, transfers between players).
 * The backend accepts them only from a server with its configured server key; without one nothing
 * is booked. The calls wait for the backend's answer, at most the configured timeout.
 */
public final class ServerEconomyTransactionV33 {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerEconomyTransactionV33.class);

    /** The backend's answer; a cash balance of -1 means none was reported. */
    public record Result(boolean ok, String code, String message, long cashBalance) {
        static Result of(EconomyResult r) {
            return new Result(r.ok(), r.code(), r.message(), r.cashBalance());
        }
    }

    private ServerEconomyTransactionV33() {}

    /** Whether server bookings can be made: online mode with a configured server key. */
    public static boolean ready() {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        return cfg.isOnlineEconomy() && !cfg.getServerApiKey().isBlank();
    }

    public static JsonObject meta(String key, String value) {
        JsonObject meta = new JsonObject();
        meta.addProperty("facade", "ServerEconomyTransactionV33");
        meta.addProperty(key, value);
        return meta;
    }

    public static Result transfer(UUID fromPlayerId, String fromName, UUID toPlayerId, String toName,
                                  long amount, String reason, JsonObject metadata) {
        JsonObject body = new JsonObject();
        body.addProperty("fromMinecraftUuid", fromPlayerId.toString());
        body.addProperty("fromMinecraftName", fromName == null ? "" : fromName);
        body.addProperty("toMinecraftUuid", toPlayerId.toString());
        body.addProperty("toMinecraftName", toName == null ? "" : toName);
        return Result.of(book("marketWalletTransferV33", body, amount, reason, metadata,
                requestId("TRANSFER", fromPlayerId)));
    }

    static EconomyResult credit(UUID playerId, String name, long amount, String reason) {
        return book("marketWalletCredit", player(playerId, name), amount, reason, null, requestId("CREDIT", playerId));
    }

    static EconomyResult debit(UUID playerId, String name, long amount, String reason) {
        return book("marketWalletDebit", player(playerId, name), amount, reason, null, requestId("DEBIT", playerId));
    }

    /** Books once per request id: a repeated id (e.g. the same lease day) is not booked twice. */
    static EconomyResult book(String function, JsonObject body, long amount, String reason, JsonObject metadata, String requestId) {
        if (!ready()) return EconomyResult.fail("SERVER_KEY_MISSING", "Server bookings need the configured server key.");
        body.addProperty("requestId", requestId);
        body.addProperty("amount", amount);
        body.addProperty("reason", reason == null ? "" : reason);
        if (metadata != null) body.add("metadata", metadata);
        OnlineMarketConfig cfg = OnlineModeManager.config();
        try {
            return new WixMarketApiClient(cfg).post(function, body)
                    .get(cfg.getTimeoutSeconds() + 1L, TimeUnit.SECONDS)
                    .map(EconomyResult::fromJson)
                    .orElseGet(() -> EconomyResult.fail("NO_RESPONSE", "Backend antwortet nicht."));
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            LOGGER.warn("[v33] {} failed: {}", function, e.toString());
            return EconomyResult.fail("REQUEST_FAILED", e.getMessage());
        }
    }

    private static JsonObject player(UUID playerId, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("minecraftUuid", playerId.toString());
        body.addProperty("minecraftName", name == null ? "" : name);
        return body;
    }

    private static String requestId(String action, UUID playerId) {
        return OnlineModeManager.config().getServerId() + ":" + playerId + ":" + action + ":"
                + System.currentTimeMillis() + ":" + Math.abs(System.nanoTime());
    }
}
