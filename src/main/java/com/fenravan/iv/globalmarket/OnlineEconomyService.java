/*
 * Sends a player's wallet, bank and trade operations to the online backend and returns each result
 * as a future EconomyResult. An operation goes through the client-session bridge when no server
 * API key is set and the player has a matching session. Otherwise it posts a JSON body, built by
 * base, to a named backend function through the api client. Every result passes through syncCache,
 * which copies a non-negative cash balance into the local safe-currency cache. Credit and
 * playerSnapshot always take the server API path.
 */
package com.fenravan.iv.globalmarket;

import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.v36.ClientSessionEconomyBridgeV36;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class OnlineEconomyService implements EconomyService {
    private final WixMarketApiClient api;

    public OnlineEconomyService(WixMarketApiClient api) {
        this.api = api;
    }

    /**
     * The request id joins server id, player UUID, action, wall-clock millis and the absolute
     * nanoTime, for example "singleplayer:<uuid>:DEBIT:<ms>:<ns>", so two calls in the same
     * millisecond still differ in the nano part.
     */
    private static String rid(ServerPlayer player, String action) {
        return OnlineModeManager.config().getServerId() + ":" + player.getUUID() + ":" + action + ":" + System.currentTimeMillis() + ":" + Math.abs(System.nanoTime());
    }

    private static JsonObject base(ServerPlayer p, String action) {
        JsonObject b = new JsonObject();
        b.addProperty("requestId", rid(p, action));
        b.addProperty("minecraftUuid", p.getUUID().toString());
        b.addProperty("minecraftName", p.getName().getString());
        return b;
    }

    /**
     * An empty Optional from the client becomes a NO_RESPONSE failure result rather than a null or
     * exceptional future.
     */
    private CompletableFuture<EconomyResult> post(String fn, JsonObject body) {
        return api.post(fn, body).thenApply(opt -> opt.map(EconomyResult::fromJson).orElseGet(() -> EconomyResult.fail("NO_RESPONSE", "Backend antwortet nicht.")));
    }

    /**
     * Only a balance of zero or more updates the cache; a negative cashBalance leaves the cached
     * value untouched, and the result is returned unchanged either way.
     */
    private EconomyResult syncCache(ServerPlayer player, EconomyResult r) {
        if (r.cashBalance() >= 0) OnlineSafeCurrencyV39.applyBackendBalance(player.getUUID(), r.cashBalance());
        return r;
    }

    /**
     * The client-session path is taken only when the server API key is blank; with a key set,
     * every call posts through the api client.
     */
    private static boolean useClientSession(ServerPlayer player) {
        return OnlineModeManager.config().getServerApiKey().isBlank() && ClientSessionEconomyBridgeV36.hasMatchingSession(player);
    }

    /**
     * A wallet read posts to marketPlayerJoin with a WALLET_GET request id.
     */
    @Override public CompletableFuture<EconomyResult> getWallet(ServerPlayer player) {
        if (useClientSession(player)) return ClientSessionEconomyBridgeV36.wallet(player).thenApply(r -> syncCache(player, r));
        JsonObject b = base(player, "WALLET_GET");
        return post("marketPlayerJoin", b).thenApply(r -> syncCache(player, r));
    }

    @Override public CompletableFuture<EconomyResult> debit(ServerPlayer player, long amount, String reason, JsonObject metadata) {
        if (useClientSession(player)) return ClientSessionEconomyBridgeV36.debit(player, amount, reason, metadata).thenApply(r -> syncCache(player, r));
        JsonObject b = base(player, "DEBIT");
        b.addProperty("amount", amount); b.addProperty("reason", reason);
        // Metadata is optional; a null object leaves the field out of the body.
        if (metadata != null) b.add("metadata", metadata);
        return post("marketWalletDebit", b).thenApply(r -> syncCache(player, r));
    }

    /**
     * Unlike debit, credit has no client-session branch and always posts to marketWalletCredit.
     */
    @Override public CompletableFuture<EconomyResult> credit(ServerPlayer player, long amount, String reason, JsonObject metadata) {
        JsonObject b = base(player, "CREDIT");
        b.addProperty("amount", amount); b.addProperty("reason", reason);
        if (metadata != null) b.add("metadata", metadata);
        return post("marketWalletCredit", b).thenApply(r -> syncCache(player, r));
    }

    @Override public CompletableFuture<EconomyResult> bankDeposit(ServerPlayer player, long amount, JsonObject metadata) {
        // Deposit and withdraw use the same bridge call with the source and target accounts
        // swapped.
        if (useClientSession(player)) return ClientSessionEconomyBridgeV36.moveCashBank(player, amount, "cash", "bank", "BANK_DEPOSIT", metadata).thenApply(r -> syncCache(player, r));
        JsonObject b = base(player, "BANK_DEPOSIT");
        b.addProperty("amount", amount);
        if (metadata != null) b.add("metadata", metadata);
        return post("marketBankDeposit", b).thenApply(r -> syncCache(player, r));
    }

    @Override public CompletableFuture<EconomyResult> bankWithdraw(ServerPlayer player, long amount, JsonObject metadata) {
        if (useClientSession(player)) return ClientSessionEconomyBridgeV36.moveCashBank(player, amount, "bank", "cash", "BANK_WITHDRAW", metadata).thenApply(r -> syncCache(player, r));
        JsonObject b = base(player, "BANK_WITHDRAW");
        b.addProperty("amount", amount);
        if (metadata != null) b.add("metadata", metadata);
        return post("marketBankWithdraw", b).thenApply(r -> syncCache(player, r));
    }

    @Override public CompletableFuture<EconomyResult> stockTrade(ServerPlayer player, String assetId, double amount, boolean buy, JsonObject metadata) {
        if (useClientSession(player)) return ClientSessionEconomyBridgeV36.stockTrade(player, assetId, amount, buy, metadata).thenApply(r -> syncCache(player, r));
        JsonObject b = base(player, "STOCK_TRADE");
        // Stock amounts are doubles, while resource trades take whole ints; side is sent as BUY or
        // SELL.
        b.addProperty("assetId", assetId); b.addProperty("amount", amount); b.addProperty("side", buy ? "BUY" : "SELL");
        if (metadata != null) b.add("metadata", metadata);
        return post("marketStockTrade", b).thenApply(r -> syncCache(player, r));
    }

    @Override public CompletableFuture<EconomyResult> resourceTrade(ServerPlayer player, String assetId, int amount, boolean buy, JsonObject metadata) {
        if (useClientSession(player)) return ClientSessionEconomyBridgeV36.resourceTrade(player, assetId, amount, buy, metadata).thenApply(r -> syncCache(player, r));
        JsonObject b = base(player, "RESOURCE_TRADE");
        b.addProperty("assetId", assetId); b.addProperty("amount", amount); b.addProperty("side", buy ? "BUY" : "SELL");
        if (metadata != null) b.add("metadata", metadata);
        return post("marketResourceTrade", b).thenApply(r -> syncCache(player, r));
    }

    /**
     * Adds the snapshot only if it is non-null and, like credit, has no client-session branch.
     */
    @Override public CompletableFuture<EconomyResult> playerSnapshot(ServerPlayer player, JsonObject snapshot) {
        JsonObject b = base(player, "PLAYER_SNAPSHOT");
        if (snapshot != null) b.add("snapshot", snapshot);
        return post("marketPlayerSnapshot", b).thenApply(r -> syncCache(player, r));
    }
}
