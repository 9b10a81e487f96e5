/*
 * Routes each balance operation either to the backend bridge or to the local VRealismCurrency
 * store, depending on whether the online economy is active. Player overloads decide by the
 * player's own level when it is a ServerPlayer. UUID overloads check the global flag, then the
 * running server's overworld. Local writes run inside OnlineCurrencyGuard's local-service
 * wrappers. Online paths go through OnlineLegacyCurrencyBridgeV33 or ServerEconomyTransactionV33;
 * transfers mirror the returned sender cash back into the store, and a failed credit throws
 * OnlineEconomyAbortExceptionV33 instead of returning false.
 */
package com.fenravan.iv.globalmarket.v39;

import com.google.gson.JsonObject;
import com.fenravan.iv.economy.VRealismCurrency;
import com.fenravan.iv.globalmarket.OnlineCurrencyGuard;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v33.OnlineEconomyAbortExceptionV33;
import com.fenravan.iv.globalmarket.v33.OnlineLegacyCurrencyBridgeV33;
import com.fenravan.iv.globalmarket.v33.ServerEconomyTransactionV33;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class OnlineSafeCurrencyV39 {
    public static final long STARTING_BALANCE = 1_000_000L;
    public static final long MAX_CARRY = 100_000_000L;

    private OnlineSafeCurrencyV39() {}

    /**
     * A null player reads as 0 rather than throwing.
     */
    public static long getBalance(Player player) { return player == null ? 0L : getBalance(player.getUUID()); }

    public static long getBalance(UUID playerId) {
        if (playerId == null) return 0L;
        return VRealismCurrency.getBalance(playerId);
    }

    public static boolean hasAccount(UUID playerId) { return playerId != null && VRealismCurrency.hasAccount(playerId); }

    public static boolean hasReceivedStartingBalance(UUID playerId) { return playerId != null && VRealismCurrency.hasReceivedStartingBalance(playerId); }

    /**
     * When online mode is active this is a silent no-op, so the local starting-balance flag is
     * left unchanged.
     */
    public static void markReceivedStartingBalance(UUID playerId) {
        if (playerId == null) return;
        if (onlineGloballyOrLoadedWorld()) return;
        VRealismCurrency.markReceivedStartingBalance(playerId);
    }

    public static boolean isFirstTimeCountrySeller(UUID playerId) { return playerId != null && VRealismCurrency.isFirstTimeCountrySeller(playerId); }

    public static void setBalance(Player player, long amount) {
        if (player == null) return;
        // In online mode an absolute set is refused with an exception rather than ignored, so
        // callers must catch OnlineEconomyAbortExceptionV33 or use the credit and debit methods.
        if (onlineFor(player)) throw new OnlineEconomyAbortExceptionV33("Online mode blocks legacy setBalance for " + player.getUUID());
        OnlineCurrencyGuard.runAsLocalService(() -> VRealismCurrency.setBalance(player, amount));
    }

    public static void setBalance(UUID playerId, long amount) {
        if (playerId == null) return;
        if (onlineGloballyOrLoadedWorld()) throw new OnlineEconomyAbortExceptionV33("Online mode blocks legacy setBalance for " + playerId);
        OnlineCurrencyGuard.runAsLocalService(() -> VRealismCurrency.setBalance(playerId, amount));
    }

    public static void addBalance(Player player, long amount) { addBalance(player, amount, reason("CREDIT")); }

    /**
     * Zero or negative amounts are ignored without error. Online, a false result from the bridge
     * becomes an exception, so a normal return means the credit was accepted.
     */
    public static void addBalance(Player player, long amount, String transactionReason) {
        if (player == null || amount <= 0L) return;
        if (onlineFor(player)) {
            boolean ok = OnlineLegacyCurrencyBridgeV33.credit(player, amount, reason(transactionReason));
            if (!ok) throw new OnlineEconomyAbortExceptionV33("Backend credit failed for " + player.getUUID() + " amount=" + amount);
            return;
        }
        OnlineCurrencyGuard.runAsLocalService(() -> VRealismCurrency.addBalance(player, amount));
    }

    public static void addBalance(UUID playerId, long amount) { addBalance(playerId, amount, reason("CREDIT")); }

    public static void addBalance(UUID playerId, long amount, String transactionReason) {
        if (playerId == null || amount <= 0L) return;
        // UUID overloads cannot see a player's level, so the decision comes from
        // onlineGloballyOrLoadedWorld.
        if (onlineGloballyOrLoadedWorld()) {
            boolean ok = OnlineLegacyCurrencyBridgeV33.credit(playerId, amount, reason(transactionReason));
            if (!ok) throw new OnlineEconomyAbortExceptionV33("Backend credit failed for " + playerId + " amount=" + amount);
            return;
        }
        OnlineCurrencyGuard.runAsLocalService(() -> VRealismCurrency.addBalance(playerId, amount));
    }

    /**
     * Shares the routing of addBalance(UUID, long), so with online mode active it still calls the
     * backend.
     */
    public static void addBalanceOffline(UUID playerId, long amount) { addBalance(playerId, amount); }

    public static boolean removeBalance(Player player, long amount) { return removeBalance(player, amount, reason("DEBIT")); }

    /**
     * A non-positive amount counts as success with no change. Online, the result of debitOrAbort
     * is returned as is.
     */
    public static boolean removeBalance(Player player, long amount, String transactionReason) {
        if (player == null) return false;
        if (amount <= 0L) return true;
        if (onlineFor(player)) return OnlineLegacyCurrencyBridgeV33.debitOrAbort(player, amount, reason(transactionReason));
        return OnlineCurrencyGuard.callAsLocalService(() -> VRealismCurrency.removeBalance(player, amount));
    }

    public static boolean removeBalance(UUID playerId, long amount) { return removeBalance(playerId, amount, reason("DEBIT")); }

    public static boolean removeBalance(UUID playerId, long amount, String transactionReason) {
        if (playerId == null) return false;
        if (amount <= 0L) return true;
        if (onlineGloballyOrLoadedWorld()) return OnlineLegacyCurrencyBridgeV33.debitOrAbort(playerId, amount, reason(transactionReason));
        return OnlineCurrencyGuard.callAsLocalService(() -> VRealismCurrency.removeBalance(playerId, amount));
    }

    public static boolean hasBalance(Player player, long amount) {
        if (player == null) return false;
        // Any non-positive amount is reported as affordable without checking the store or the
        // backend.
        if (amount <= 0L) return true;
        if (onlineFor(player)) return OnlineLegacyCurrencyBridgeV33.hasBalance(player, amount);
        return VRealismCurrency.hasBalance(player, amount);
    }

    public static boolean hasBalance(UUID playerId, long amount) {
        if (playerId == null) return false;
        if (amount <= 0L) return true;
        if (onlineGloballyOrLoadedWorld()) return OnlineLegacyCurrencyBridgeV33.hasBalance(playerId, amount);
        return VRealismCurrency.hasBalance(playerId, amount);
    }

    /**
     * Takes a signed amount: positive credits, negative debits its absolute value. For example,
     * -250 with a blank reason debits 250 under "DEBIT". The local path passes transactionReason
     * unchanged, even when null or blank.
     */
    public static boolean transaction(ServerPlayer player, long amount, String transactionReason) {
        if (player == null) return false;
        if (amount == 0L) return true;
        if (onlineFor(player)) {
            // Only a non-blank caller reason is kept; otherwise the direction name is used, which
            // reason() returns unchanged because it is non-blank.
            String r = transactionReason != null && !transactionReason.isBlank() ? transactionReason : reason(amount > 0 ? "CREDIT" : "DEBIT");
            if (amount > 0) return OnlineLegacyCurrencyBridgeV33.credit(player, amount, r);
            return OnlineLegacyCurrencyBridgeV33.debitOrAbort(player, Math.abs(amount), r);
        }
        return VRealismCurrency.transaction(player, amount, transactionReason);
    }

    public static boolean transferBalance(Player fromPlayer, UUID toPlayerId, long amount, String transactionReason) {
        if (fromPlayer == null || toPlayerId == null) return false;
        if (amount <= 0L) return true;
        if (onlineFor(fromPlayer)) {
            // After a successful transfer only the sender's cash is mirrored locally; the
            // receiver's local entry is not touched here.
            ServerEconomyTransactionV33.Result result = ServerEconomyTransactionV33.transfer(fromPlayer.getUUID(), fromPlayer.getName().getString(), toPlayerId, "", amount, reason(transactionReason), meta("playerTransfer", true));
            if (result.ok()) applyBackendBalance(fromPlayer.getUUID(), result.cashBalance());
            return result.ok();
        }
        return VRealismCurrency.transferBalance(fromPlayer, toPlayerId, amount, transactionReason);
    }

    public static boolean transferBalance(UUID fromPlayerId, UUID toPlayerId, long amount, String transactionReason) {
        if (fromPlayerId == null || toPlayerId == null) return false;
        if (amount <= 0L) return true;
        if (onlineGloballyOrLoadedWorld()) {
            // This overload has no names, so both are sent as empty strings, and the meta flag
            // marks it as a UUID transfer.
            ServerEconomyTransactionV33.Result result = ServerEconomyTransactionV33.transfer(fromPlayerId, "", toPlayerId, "", amount, reason(transactionReason), meta("uuidTransfer", true));
            if (result.ok()) applyBackendBalance(fromPlayerId, result.cashBalance());
            return result.ok();
        }
        return VRealismCurrency.transferBalance(fromPlayerId, toPlayerId, amount, transactionReason);
    }

    public static boolean transferBalance(UUID fromPlayerId, String fromName, UUID toPlayerId, String toName, long amount, String transactionReason) {
        if (fromPlayerId == null || toPlayerId == null) return false;
        if (amount <= 0L) return true;
        if (onlineGloballyOrLoadedWorld()) {
            ServerEconomyTransactionV33.Result result = ServerEconomyTransactionV33.transfer(fromPlayerId, fromName, toPlayerId, toName, amount, reason(transactionReason), meta("namedTransfer", true));
            if (result.ok()) applyBackendBalance(fromPlayerId, result.cashBalance());
            return result.ok();
        }
        return VRealismCurrency.transferBalance(fromPlayerId, fromName, toPlayerId, toName, amount, transactionReason);
    }

    /**
     * These members delegate straight to VRealismCurrency without the online checks used above, so
     * they behave the same in both modes apart from their null guards.
     */
    public static String format(long amount) { return VRealismCurrency.format(amount); }
    public static String formatShort(long amount) { return VRealismCurrency.formatShort(amount); }
    public static void sendBalanceUpdate(ServerPlayer player) { if (player != null) VRealismCurrency.sendBalanceUpdate(player); }
    public static void syncToPlayer(ServerPlayer player) { if (player != null) VRealismCurrency.syncToPlayer(player); }
    public static void applyBackendBalance(UUID playerId, long cashBalance) { VRealismCurrency.applyBackendBalance(playerId, cashBalance); }
    public static void applyBackendBalance(Player player, long cashBalance) { if (player != null) VRealismCurrency.applyBackendBalance(player, cashBalance); }
    public static CompoundTag save() { return VRealismCurrency.save(); }
    public static void load(CompoundTag tag) { VRealismCurrency.load(tag); }
    public static Map<UUID, Long> getAllBalances() { return VRealismCurrency.getAllBalances(); }
    public static void reset() { VRealismCurrency.reset(); }

    /**
     * Maps a null or blank reason to "LEGACY_ONLINE"; the non-blank defaults "CREDIT" and "DEBIT"
     * pass through unchanged.
     */
    private static String reason(String fallback) { return fallback == null || fallback.isBlank() ? "LEGACY_ONLINE" : fallback; }
    /**
     * A ServerPlayer is judged by its own level. Any other Player, or null, falls back to the
     * global flag.
     */
    private static boolean onlineFor(Player player) { if (player instanceof ServerPlayer sp) return OnlineModeManager.isOnlineEconomyEnabled(sp.serverLevel()); return OnlineModeManager.isOnlineEconomyEnabled(); }
    /**
     * The global flag wins first. Without it, the current server's overworld decides. No server,
     * no overworld or any exception means local mode.
     */
    private static boolean onlineGloballyOrLoadedWorld() { if (OnlineModeManager.isOnlineEconomyEnabled()) return true; try { MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null || server.overworld() == null) return false; return OnlineModeManager.isOnlineEconomyEnabled(server.overworld()); } catch (Throwable ignored) { return false; } }
    /**
     * Builds the transfer metadata, e.g. {"facade":"OnlineSafeCurrencyV39","playerTransfer":true},
     * to tag which overload issued the transfer.
     */
    private static JsonObject meta(String key, boolean value) { JsonObject meta = new JsonObject(); meta.addProperty("facade", "OnlineSafeCurrencyV39"); meta.addProperty(key, value); return meta; }
}
