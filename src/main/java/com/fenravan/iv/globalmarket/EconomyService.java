package com.fenravan.iv.globalmarket;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

/** The economy calls a world in online mode books through the backend. */
public interface EconomyService {
    CompletableFuture<EconomyResult> getWallet(ServerPlayer player);

    CompletableFuture<EconomyResult> debit(ServerPlayer player, long amount, String reason, JsonObject metadata);

    CompletableFuture<EconomyResult> credit(ServerPlayer player, long amount, String reason, JsonObject metadata);

    CompletableFuture<EconomyResult> bankDeposit(ServerPlayer player, long amount, JsonObject metadata);

    CompletableFuture<EconomyResult> bankWithdraw(ServerPlayer player, long amount, JsonObject metadata);

    CompletableFuture<EconomyResult> stockTrade(ServerPlayer player, String assetId, double amount, boolean buy, JsonObject metadata);

    CompletableFuture<EconomyResult> resourceTrade(ServerPlayer player, String assetId, int amount, boolean buy, JsonObject metadata);

    CompletableFuture<EconomyResult> playerSnapshot(ServerPlayer player, JsonObject snapshot);
}
