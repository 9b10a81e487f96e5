package com.fenravan.iv.globalmarket.v33;

import com.fenravan.iv.economy.VRealismCurrency;
import com.fenravan.iv.globalmarket.EconomyResult;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v36.ClientSessionEconomyBridgeV36;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Carries the old synchronous balance calls (add, remove, has) over to the online backend while a
 * world is in online mode. Balances read from the cache the backend keeps up to date; every change
 * is booked by the backend first and only then mirrored locally.
 */
public final class OnlineLegacyCurrencyBridgeV33 {
    private OnlineLegacyCurrencyBridgeV33() {}

    public static boolean credit(Player player, long amount) {
        return credit(player, amount, "LEGACY_ONLINE");
    }

    public static boolean credit(Player player, long amount, String reason) {
        return apply(player.getUUID(), ServerEconomyTransactionV33.credit(player.getUUID(), player.getName().getString(), amount, reason));
    }

    public static boolean credit(UUID playerId, long amount) {
        return credit(playerId, amount, "LEGACY_ONLINE");
    }

    public static boolean credit(UUID playerId, long amount, String reason) {
        return apply(playerId, ServerEconomyTransactionV33.credit(playerId, "", amount, reason));
    }

    public static boolean debitOrAbort(Player player, long amount) {
        return debitOrAbort(player, amount, "LEGACY_ONLINE");
    }

    public static boolean debitOrAbort(Player player, long amount, String reason) {
        // Without a server key, the player's own online session pays (integrated worlds).
        if (player instanceof ServerPlayer sp && OnlineModeManager.config().getServerApiKey().isBlank()
                && ClientSessionEconomyBridgeV36.hasMatchingSession(sp)) {
            EconomyResult result;
            try {
                result = ClientSessionEconomyBridgeV36.debit(sp, amount, reason, null)
                        .get(OnlineModeManager.config().getTimeoutSeconds() + 1L, TimeUnit.SECONDS);
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new OnlineEconomyAbortExceptionV33("Session debit not confirmed: " + e);
            }
            if (result.ok()) return apply(sp.getUUID(), result);
            return false;
        }
        return debit(player.getUUID(), player.getName().getString(), amount, reason);
    }

    public static boolean debitOrAbort(UUID playerId, long amount) {
        return debitOrAbort(playerId, amount, "LEGACY_ONLINE");
    }

    public static boolean debitOrAbort(UUID playerId, long amount, String reason) {
        return debit(playerId, "", amount, reason);
    }

    public static boolean hasBalance(Player player, long amount) {
        return hasBalance(player.getUUID(), amount);
    }

    public static boolean hasBalance(UUID playerId, long amount) {
        return amount <= 0L || VRealismCurrency.getBalance(playerId) >= amount;
    }

    /**
     * False when the backend declines the debit (not enough V); an unanswered or unauthorised
     * debit aborts the action, so nothing is handed out unpaid.
     */
    private static boolean debit(UUID playerId, String name, long amount, String reason) {
        EconomyResult result = ServerEconomyTransactionV33.debit(playerId, name, amount, reason);
        if (result.ok()) return apply(playerId, result);
        if (result.raw() == null) {
            throw new OnlineEconomyAbortExceptionV33("Backend debit not confirmed (" + result.code() + "): " + result.message());
        }
        return false;
    }

    private static boolean apply(UUID playerId, EconomyResult result) {
        if (result.ok() && result.cashBalance() >= 0L) VRealismCurrency.applyBackendBalance(playerId, result.cashBalance());
        return result.ok();
    }
}
