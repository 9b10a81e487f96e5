/*
 * Keeps each player's cash balance and a starting-balance flag in two static maps keyed by UUID.
 * Every credit, debit and balance check goes either to those maps or, when OnlineCurrencyGuard
 * blocks direct mutation, to OnlineLegacyCurrencyBridgeV33. Local writes end in setBalance, which
 * clamps at zero, marks the overworld's VRealismSavedData dirty and sends a PlayerBalanceSyncS2C
 * packet if the player is online. Credits are capped at MAX_CARRY, and the excess goes to the best
 * bank within six chunks or is lost. Transfers use ServerEconomyTransactionV33 when the online
 * economy is enabled, and save/load convert both maps to and from a CompoundTag.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.globalmarket.OnlineCurrencyGuard;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v33.OnlineLegacyCurrencyBridgeV33;
import com.fenravan.iv.globalmarket.v33.ServerEconomyTransactionV33;
import com.fenravan.iv.net.s2c.economy.PlayerBalanceSyncS2C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VRealismCurrency {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRealismCurrency.class);

    /**
     * Shared by all static methods. A missing key reads as 0 in getBalance but as "no account" in
     * hasAccount, so the two can disagree for a player who has never been written.
     */
    private static final Map<UUID, Long> playerBalances = new HashMap<>();
    
    // Track which players have already received the starting balance
    private static final Map<UUID, Boolean> playerReceivedStartingBalance = new HashMap<>();
    
    public static final long STARTING_BALANCE = 1_000_000L;
    
    /**
     * Maximale Bargeldmenge die ein Spieler in Taschen tragen kann.
     * Darüber hinaus gehendes Bargeld wird automatisch auf nahe Banken eingezahlt.
     * Ohne Banken in der Nähe geht es verloren.
     */
    public static final long MAX_CARRY = 100_000_000L;

    /**
     * Does nothing when no server is running, so a change made then stays only in memory until
     * something else marks the data dirty. It always targets the overworld instance, which is also
     * the storage VRealismSavedData.get resolves to.
     */
    private static void markDirty() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            VRealismSavedData.get(server.overworld()).setDirty();
        }
    }
    
    public static long getBalance(Player player) {
        return getBalance(player.getUUID());
    }
    
    /**
     * Unknown players read as 0 without an entry being created.
     */
    public static long getBalance(UUID playerId) {
        return playerBalances.getOrDefault(playerId, 0L);
    }
    
    public static boolean hasAccount(UUID playerId) {
        return playerBalances.containsKey(playerId);
    }
    
    public static boolean hasReceivedStartingBalance(UUID playerId) {
        return playerReceivedStartingBalance.getOrDefault(playerId, false);
    }
    
    /**
     * Only ever stores true here; load can still restore false values from NBT.
     */
    public static void markReceivedStartingBalance(UUID playerId) {
        playerReceivedStartingBalance.put(playerId, true);
        markDirty();
    }
    
    /** Ein Spieler gilt als Erstkäufer, solange er keine Chunks besitzt. */
    public static boolean isFirstTimeCountrySeller(UUID playerId) {
        return ChunkOwnership.getChunkCount(playerId) == 0;
    }

    /** Ohne Wirkung. */
    @Deprecated
    public static void markCountrySellerPurchased(UUID playerId) { }
    
    public static void setBalance(Player player, long amount) {
        setBalance(player.getUUID(), amount);
    }

    /**
     * Returns true and logs a warning through the guard when direct mutation is blocked. In
     * setBalance this is the only check. applyBackendBalance calls setBalance inside
     * OnlineCurrencyGuard.runAsBackendSync.
     */
    private static boolean blockDirectOnlineMutation(UUID playerId, String operation, long amount) {
        if (com.fenravan.iv.globalmarket.OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            com.fenravan.iv.globalmarket.OnlineCurrencyGuard.warnBlocked(operation, playerId, amount);
            return true;
        }
        return false;
    }

    /**
     * Negative amounts are stored as 0, for example -50 becomes 0. There is no MAX_CARRY cap here;
     * only the addBalance methods enforce it. The client receives the clamped value.
     */
    public static void setBalance(UUID playerId, long amount) {
        if (blockDirectOnlineMutation(playerId, "setBalance", amount)) return;
        long newBalance = Math.max(0, amount);
        playerBalances.put(playerId, newBalance);
        markDirty();
        
        // Sync to client if online
        syncBalanceToClient(playerId, newBalance);
    }
    
    /**
     * Silently skipped when no server exists or the player is offline.
     */
    private static void syncBalanceToClient(UUID playerId, long balance) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                PacketDistributor.sendToPlayer(
                    player,
                    new PlayerBalanceSyncS2C(balance)
                );
            }
        }
    }
    
    /**
     * Sends the local map value, which is 0 for a player without an entry.
     */
    public static void syncToPlayer(ServerPlayer player) {
        long balance = getBalance(player.getUUID());
        PacketDistributor.sendToPlayer(
            player,
            new PlayerBalanceSyncS2C(balance)
        );
    }
    
    /**
     * Non-positive amounts are ignored. Worked example: balance 99,999,000 plus 5,000 gives room
     * 1,000, so the balance becomes 100,000,000 and the overflow of 4,000 goes to tryAutoDeposit.
     * If the stored balance already exceeds MAX_CARRY, room is negative and the trimmed excess is
     * also counted in the overflow.
     */
    public static void addBalance(Player player, long amount) {
        if (amount <= 0) return;
        // Im Online-Modus laufen Gutschriften über die Backend-Bridge statt lokal.
        if (OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            OnlineLegacyCurrencyBridgeV33.credit(player, amount);
            return;
        }
        UUID playerId = player.getUUID();
        if (blockDirectOnlineMutation(playerId, "addBalance(Player)", amount)) return;
        long current = getBalance(playerId);
        long room = MAX_CARRY - current;
        if (room >= amount) {
            setBalance(playerId, current + amount);
            return;
        }
        // Ueberlauf
        setBalance(playerId, MAX_CARRY);
        long overflow = amount - room;
        long deposited = tryAutoDeposit(player, overflow);
        // tryAutoDeposit returns either 0 or the full overflow. In practice, the first branch
        // means the whole overflow was lost, and the second means all of it reached a bank.
        if (deposited < overflow && player instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal(
                "\u00a76[Bank] \u00a77Dein Cash-Limit ist erreicht. \u00a7c" + format(overflow - deposited) +
                "\u00a77 konnten nicht eingezahlt werden."));
        } else if (deposited > 0 && player instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal(
                "\u00a76[Bank] \u00a7aAuto-Deposit: \u00a7f" + format(deposited) + "\u00a7a auf deine n\u00e4chste Bank."));
        }
    }

    /**
     * Same cap logic as the Player overload. The overflow can only be auto-deposited when the
     * player is online, and outcomes are logged instead of shown in chat.
     */
    public static void addBalance(UUID playerId, long amount) {
        if (amount <= 0) return;
        if (OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            OnlineLegacyCurrencyBridgeV33.credit(playerId, amount);
            return;
        }
        if (blockDirectOnlineMutation(playerId, "addBalance(UUID)", amount)) return;
        long current = getBalance(playerId);
        long room = MAX_CARRY - current;
        if (room >= amount) {
            setBalance(playerId, current + amount);
            return;
        }
        setBalance(playerId, MAX_CARRY);
        long overflow = amount - room;
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer online = server.getPlayerList().getPlayer(playerId);
            if (online != null) {
                // Ueberlauf auf die naechste Bank einzahlen.
                long deposited = tryAutoDeposit(online, overflow);
                if (deposited < overflow) {
                    LOGGER.warn("[Currency] {} V lost (no bank reachable for {})",
                        (overflow - deposited), playerId);
                }
                return;
            }
        }
        // Reached when no server exists or the player is offline; the overflow above MAX_CARRY is
        // simply discarded.
        LOGGER.warn("[Currency] {} V dropped (MAX_CARRY hit, player {} offline)", overflow, playerId);
    }

    /**
     * Bargeld, das nicht in Taschen passt, wird automatisch auf das naechstgelegene
     * Bank-Konto des Spielers deponiert.
     *
     * Bank-Suche-Reihenfolge:
     *  1. Bank im Umkreis mit bestehendem Konto
     *  2. Bank im Chunk-Radius (naechstgelegene)
     *
     * @return Anzahl V das tatsaechlich auf Bank ging.
     */
    private static long tryAutoDeposit(Player player, long overflow) {
        // Scans the player's chunk and 6 chunks in each direction, a 13 by 13 grid of 169 chunk
        // positions. A bank where the player already holds a positive balance beats any bank
        // without one. Within the same group, the smaller squared block distance wins, and ties
        // keep the bank found first. The result is all or nothing: either the full overflow if
        // deposit succeeds, or 0.
        if (!(player instanceof ServerPlayer sp)) return 0;
        net.minecraft.server.level.ServerLevel level = sp.serverLevel();

        // Suche Banken in geladenen Chunks im Umkreis von 6 Chunks
        com.fenravan.iv.world.level.block.entity.BankBlockEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        boolean bestHasAccount = false;

        int chunkRadius = 6;
        net.minecraft.world.level.ChunkPos center = new net.minecraft.world.level.ChunkPos(sp.blockPosition());
        for (int cx = -chunkRadius; cx <= chunkRadius; cx++) {
            for (int cz = -chunkRadius; cz <= chunkRadius; cz++) {
                net.minecraft.world.level.ChunkPos cp = new net.minecraft.world.level.ChunkPos(
                    center.x + cx, center.z + cz);
                // Skipping chunks that are not loaded keeps the scan from forcing chunks to load.
                if (!level.hasChunk(cp.x, cp.z)) continue;
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunk(cp.x, cp.z);
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof com.fenravan.iv.world.level.block.entity.BankBlockEntity bank) {
                        double dsq = be.getBlockPos().distSqr(sp.blockPosition());
                        // An existing account means a balance above 0, so an account holding 0 is
                        // treated like no account.
                        boolean hasAccount = bank.getPlayerBalance(sp.getUUID()) > 0;
                        // Prefer: bestehendes Konto > naeher
                        if (hasAccount && !bestHasAccount) {
                            best = bank; bestDistSq = dsq; bestHasAccount = true;
                        } else if (hasAccount == bestHasAccount && dsq < bestDistSq) {
                            best = bank; bestDistSq = dsq;
                        }
                    }
                }
            }
        }
        if (best == null) return 0;
        if (best.deposit(sp.getUUID(), overflow)) return overflow;
        return 0;
    }
    
    /**
     * Fuegt Betrag einem Spieler gut via UUID.
     * Gleiche Logik wie addBalance(Player) aber arbeitet mit UUID.
     */
    public static void addBalanceOffline(UUID playerId, long amount) {
        // Delegates unchanged, so an online recipient's overflow is still auto-deposited.
        addBalance(playerId, amount);
    }
    
    public static boolean removeBalance(Player player, long amount) {
        // A non-positive amount reports success without touching any balance.
        if (amount <= 0) return true;
        // Fail-closed: im Online-Modus wird nie lokal abgebucht, sondern nur ueber die Backend-Bridge.
        if (OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            return OnlineLegacyCurrencyBridgeV33.debitOrAbort(player, amount);
        }
        // The UUID overload checks the online guard again before debiting locally.
        return removeBalance(player.getUUID(), amount);
    }

    public static boolean removeBalance(UUID playerId, long amount) {
        if (amount <= 0) return true;
        if (OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            return OnlineLegacyCurrencyBridgeV33.debitOrAbort(playerId, amount);
        }
        // A blocked local debit reports failure, unlike the zero-amount case, which reports
        // success.
        if (blockDirectOnlineMutation(playerId, "removeBalance", amount)) return false;
        long current = getBalance(playerId);
        // The balance never goes negative. Example: with 300 and a request of 500, this returns
        // false and leaves 300 untouched.
        if (current >= amount) {
            setBalance(playerId, current - amount);
            return true;
        }
        return false;
    }
    
    public static boolean hasBalance(Player player, long amount) {
        if (OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            return OnlineLegacyCurrencyBridgeV33.hasBalance(player, amount);
        }
        return hasBalance(player.getUUID(), amount);
    }

    public static boolean hasBalance(UUID playerId, long amount) {
        if (OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            return OnlineLegacyCurrencyBridgeV33.hasBalance(playerId, amount);
        }
        // Players without an entry count as 0, so any amount of 0 or below returns true.
        return getBalance(playerId) >= amount;
    }

    public static boolean transferBalance(Player fromPlayer, UUID toPlayerId, long amount, String reason) {
        if (fromPlayer == null) return false;
        // The recipient's name resolves only if they are online; otherwise an empty string is
        // passed to the backend.
        return transferBalance(fromPlayer.getUUID(), fromPlayer.getName().getString(),
            toPlayerId, lookupName(toPlayerId), amount, reason);
    }

    public static boolean transferBalance(UUID fromPlayerId, UUID toPlayerId, long amount, String reason) {
        return transferBalance(fromPlayerId, lookupName(fromPlayerId),
            toPlayerId, lookupName(toPlayerId), amount, reason);
    }

    public static boolean transferBalance(UUID fromPlayerId,
                                          String fromName,
                                          UUID toPlayerId,
                                          String toName,
                                          long amount,
                                          String reason) {
        // A non-positive amount returns true without moving anything, checked before the null-ID
        // rejection.
        if (amount <= 0) return true;
        if (fromPlayerId == null || toPlayerId == null) return false;

        // The backend performs the transfer. Only the sender's local cash is refreshed from the
        // result, and a negative cashBalance leaves it unchanged. The recipient's local map entry
        // is not touched here.
        if (OnlineModeManager.isOnlineEconomyEnabled()) {
            ServerEconomyTransactionV33.Result result = ServerEconomyTransactionV33.transfer(
                fromPlayerId, fromName == null ? "" : fromName,
                toPlayerId, toName == null ? "" : toName,
                amount, reason == null ? "TRANSFER" : reason,
                ServerEconomyTransactionV33.meta("source", "VRealismCurrency.transferBalance"));
            if (result.ok()) {
                if (result.cashBalance() >= 0) {
                    applyBackendBalance(fromPlayerId, result.cashBalance());
                }
                return true;
            }
            LOGGER.warn("[VRealismCurrency] Online transfer rejected from={} to={} amount={} reason={} code={} message={}",
                fromPlayerId, toPlayerId, amount, reason, result.code(), result.message());
            return false;
        }

        // The recipient is credited through addBalance, so the credit is capped at MAX_CARRY and
        // any excess is auto-deposited or dropped. The sender is still charged the full amount.
        if (!hasBalance(fromPlayerId, amount)) return false;
        removeBalance(fromPlayerId, amount);
        addBalance(toPlayerId, amount);
        return true;
    }

    /**
     * Returns an empty string for a null ID or an offline player.
     */
    private static String lookupName(UUID playerId) {
        if (playerId == null) return "";
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p != null) return p.getName().getString();
        }
        return "";
    }
    
    /**
     * Uses the default locale's grouping separator, so 1234567 becomes "1,234,567 V" under an
     * English locale.
     */
    public static String format(long amount) {
        return String.format("%,d V", amount);
    }
    
    /**
     * Amounts just below a threshold round up within the lower unit, for example 999,999 becomes
     * "1000.0K V". Negative amounts always fall through to the plain form.
     */
    public static String formatShort(long amount) {
        if (amount >= 1_000_000) {
            return String.format("%.1fM V", amount / 1_000_000.0);
        } else if (amount >= 1_000) {
            return String.format("%.1fK V", amount / 1_000.0);
        }
        return amount + " V";
    }
    
    /**
     * Writes both maps with UUID strings as keys and logs every single balance at info level.
     */
    public static CompoundTag save() {
        LOGGER.info("[VRealismCurrency] Saving {} players to NBT", playerBalances.size());
        CompoundTag tag = new CompoundTag();
        CompoundTag balances = new CompoundTag();
        CompoundTag receivedStarting = new CompoundTag();
        
        for (Map.Entry<UUID, Long> entry : playerBalances.entrySet()) {
            balances.putLong(entry.getKey().toString(), entry.getValue());
            LOGGER.info("[VRealismCurrency] Saving balance for {}: {}", entry.getKey(), entry.getValue());
        }
        
        for (Map.Entry<UUID, Boolean> entry : playerReceivedStartingBalance.entrySet()) {
            receivedStarting.putBoolean(entry.getKey().toString(), entry.getValue());
        }
        
        tag.put("balances", balances);
        tag.put("receivedStartingBalance", receivedStarting);
        return tag;
    }
    
    /**
     * Both maps are cleared first, so a missing section leaves that map empty. Keys that are not
     * valid UUIDs are skipped silently. Nothing is marked dirty and no client is synced.
     */
    public static void load(CompoundTag tag) {
        LOGGER.info("[VRealismCurrency] Loading from NBT, tag keys: {}", tag.getAllKeys());
        playerBalances.clear();
        playerReceivedStartingBalance.clear();
        
        if (tag.contains("balances")) {
            CompoundTag balances = tag.getCompound("balances");
            LOGGER.info("[VRealismCurrency] Found {} balance entries", balances.getAllKeys().size());
            for (String key : balances.getAllKeys()) {
                try {
                    UUID playerId = UUID.fromString(key);
                    long balance = balances.getLong(key);
                    playerBalances.put(playerId, balance);
                    LOGGER.info("[VRealismCurrency] Loaded balance for {}: {}", key, balance);
                } catch (IllegalArgumentException ignored) {}
            }
        } else {
            LOGGER.warn("[VRealismCurrency] No 'balances' tag found in NBT!");
        }
        
        if (tag.contains("receivedStartingBalance")) {
            CompoundTag receivedStarting = tag.getCompound("receivedStartingBalance");
            for (String key : receivedStarting.getAllKeys()) {
                try {
                    UUID playerId = UUID.fromString(key);
                    boolean received = receivedStarting.getBoolean(key);
                    playerReceivedStartingBalance.put(playerId, received);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        
        LOGGER.info("[VRealismCurrency] Load complete: {} players loaded", playerBalances.size());
    }
    
    /**
     * Passing true shows the text in the action bar. It reads the local map even when online mode
     * is active.
     */
    public static void sendBalanceUpdate(ServerPlayer player) {
        long balance = getBalance(player);
        
        player.displayClientMessage(
            Component.translatable("economy.balance", format(balance)), 
            true
        );
    }
    
    /**
     * The sign of amount chooses a credit or a debit, and 0 returns true with no message. In
     * online mode the bridge result is returned and none of the chat messages below are sent.
     */
    public static boolean transaction(ServerPlayer player, long amount, String reason) {
        if (amount != 0 && OnlineCurrencyGuard.shouldBlockDirectMutation()) {
            return amount > 0
                ? OnlineLegacyCurrencyBridgeV33.credit(player, amount, reason)
                : OnlineLegacyCurrencyBridgeV33.debitOrAbort(player, Math.abs(amount), reason);
        }
        if (amount > 0) {
            // Returns true even if part of the credit exceeded MAX_CARRY and was lost.
            addBalance(player, amount);
            player.displayClientMessage(Component.translatable("economy.deposit", format(amount), reason), false);
            sendBalanceUpdate(player);
            return true;
        } else if (amount < 0) {
            long cost = Math.abs(amount);
            if (hasBalance(player, cost)) {
                removeBalance(player, cost);
                player.displayClientMessage(Component.translatable("economy.withdraw", format(cost), reason), false);
                sendBalanceUpdate(player);
                return true;
            } else {
                player.displayClientMessage(Component.translatable("economy.insufficient_balance", format(cost)), false);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Applies the authoritative backend cash balance.
     */
    public static void applyBackendBalance(UUID playerId, long cashBalance) {
        // Overwrites the local value, clamps it at 0 through setBalance, and syncs it to the
        // client if they are online.
        OnlineCurrencyGuard.runAsBackendSync(() -> setBalance(playerId, cashBalance));
    }

    /**
     * Overload for callers that hold a {@link Player} reference.
     */
    public static void applyBackendBalance(Player player, long cashBalance) {
        applyBackendBalance(player.getUUID(), cashBalance);
    }

    public static Map<UUID, Long> getAllBalances() {
        // Returns a shallow copy, so callers can change it without affecting the stored balances.
        return new HashMap<>(playerBalances);
    }
    
    /**
     * Clears both maps without marking data dirty or syncing clients.
     */
    public static void reset() {
        LOGGER.info("[VRealismCurrency] reset() called - clearing {} players", playerBalances.size());
        playerBalances.clear();
        playerReceivedStartingBalance.clear();
    }
}
