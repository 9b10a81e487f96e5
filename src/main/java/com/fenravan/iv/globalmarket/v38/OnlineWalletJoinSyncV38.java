/*
 * Pulls a joining player's wallet into the local currency store when the online economy is enabled
 * for that player's level. A configured server API key decides the source. With a key, the backend
 * wallet is fetched asynchronously. Without one, a matching client session fetch is tried first,
 * then a title-screen session read reflectively on a client distribution; otherwise the join is
 * only logged. Async results are re-posted onto the server thread before currency state or chat
 * messages are touched.
 */
package com.fenravan.iv.globalmarket.v38;

import com.fenravan.iv.globalmarket.EconomyServices;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v36.ClientSessionEconomyBridgeV36;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class OnlineWalletJoinSyncV38 {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineWalletJoinSyncV38.class);

    private OnlineWalletJoinSyncV38() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Client-side or non-server entities return early, so everything below can rely on
        // player.server and serverLevel().
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) return;

        // A blank key selects the client-session paths, and each of them ends in a return, so the
        // keyed backend fetch at the bottom runs only when a key is set.
        if (OnlineModeManager.config().getServerApiKey().isBlank()) {
            if (ClientSessionEconomyBridgeV36.hasMatchingSession(player)) {
                // getWallet yields a future; thenAccept runs when it completes, possibly
                // off-thread, and server.execute hands the handler back to the server thread.
                EconomyServices.current().getWallet(player).thenAccept(result ->
                    player.server.execute(() -> {
                        if (result.ok()) {
                            // A negative cash value is not written to the store, but the player is
                            // still synced and the message still prints the raw number.
                            if (result.cashBalance() >= 0) {
                                OnlineSafeCurrencyV39.applyBackendBalance(player.getUUID(), result.cashBalance());
                            }
                            OnlineSafeCurrencyV39.syncToPlayer(player);
                            player.sendSystemMessage(Component.literal("§a[VRRW Online] Globales Wallet synchronisiert: Cash=" + result.cashBalance() + " Bank=" + result.bankBalance()));
                        } else {
                            player.sendSystemMessage(Component.literal("§c[VRRW Online] Wallet-Sync fehlgeschlagen: " + result.message()));
                            LOGGER.warn("Client-session wallet join sync failed for {}: {} / {}", player.getUUID(), result.code(), result.message());
                        }
                    })
                ).exceptionally(ex -> {
                    // exceptionally catches failures of the fetch or of the thenAccept stage;
                    // returning null ends the chain with only a log entry.
                    LOGGER.warn("Client-session wallet join sync exception for {}: {}", player.getUUID(), ex.toString());
                    return null;
                });
                return;
            }

            // Reached only when no matching client session exists; true means the title-screen
            // balance was already applied and messaged.
            if (applyClientTitleSessionBalance(player)) {
                return;
            }

            LOGGER.info("Online wallet join sync skipped for {}: no verified server key; Title Screen session is authoritative.", player.getUUID());
            return;
        }

        // Unlike the client-session branch, a successful result here applies cash without a
        // following syncToPlayer call.
        EconomyServices.current().getWallet(player).thenAccept(result ->
            player.server.execute(() -> {
                if (result.ok()) {
                    if (result.cashBalance() >= 0) OnlineSafeCurrencyV39.applyBackendBalance(player.getUUID(), result.cashBalance());
                    player.sendSystemMessage(Component.literal("§a[VRRW Online] Wallet synchronisiert: Cash=" + result.cashBalance() + " Bank=" + result.bankBalance()));
                } else {
                    player.sendSystemMessage(Component.literal("§c[VRRW Online] Wallet-Sync fehlgeschlagen: " + result.message()));
                    LOGGER.warn("Online wallet join sync failed for {}: {} / {}", player.getUUID(), result.code(), result.message());
                }
            })
        ).exceptionally(ex -> {
            LOGGER.warn("Online wallet join sync exception for {}: {}", player.getUUID(), ex.toString());
            return null;
        });
    }

    /**
     * Returns true only when the client session is enabled, non-null, belongs to this player and
     * both balances can be read, after applying cash, syncing and messaging; every other outcome
     * is false.
     */
    private static boolean applyClientTitleSessionBalance(ServerPlayer player) {
        // A dedicated server returns false before any reflection is attempted.
        if (FMLEnvironment.dist != Dist.CLIENT) return false;
        try {
            // Looked up reflectively so the client-only session class is never linked on a dedicated server.
            Class<?> cls = Class.forName("com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36");
            boolean active = Boolean.TRUE.equals(cls.getMethod("enabled").invoke(null));
            if (!active) return false;
            Object session = cls.getMethod("session").invoke(null);
            if (session == null) return false;
            // String.valueOf turns a null UUID into "null", which never equals a real UUID string,
            // so that case returns false.
            String sessionUuid = String.valueOf(session.getClass().getMethod("minecraftUuid").invoke(session));
            if (!player.getUUID().toString().equalsIgnoreCase(sessionUuid)) return false;
            // Casting to Number accepts any boxed numeric type; a null return throws on longValue
            // and is caught below.
            long cash = ((Number) cls.getMethod("cashBalance").invoke(null)).longValue();
            long bank = ((Number) cls.getMethod("bankBalance").invoke(null)).longValue();
            // Unlike the fetched paths, cash is applied here even when negative.
            OnlineSafeCurrencyV39.applyBackendBalance(player.getUUID(), cash);
            OnlineSafeCurrencyV39.syncToPlayer(player);
            player.sendSystemMessage(Component.literal("§a[VRRW Online] Globales Wallet aktiv: Cash=" + cash + " Bank=" + bank));
            return true;
        } catch (Throwable t) {
            LOGGER.debug("Client title session wallet apply skipped for {}: {}", player.getUUID(), t.toString());
            return false;
        }
    }
}
