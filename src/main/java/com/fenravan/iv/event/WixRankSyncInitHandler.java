/*
 * On server start, runs the rank sync auto-configuration and then installs a lambda in
 * AllianceManager that maps a player UUID to a name. The lookup checks online players first and
 * the server's profile cache second.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.server.WixRankSyncService;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the rank sync auto-configuration and installs the UUID-to-username resolver at server start.
 *
 * <p>Failures are swallowed so they never block the boot thread.
 */
@EventBusSubscriber
public class WixRankSyncInitHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WixRankSyncInitHandler.class);

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Catching Throwable rather than Exception means even an Error from auto-configuration
        // still lets the resolver below be installed.
        try {
            WixRankSyncService.autoConfigure();
        } catch (Throwable t) {
            LOGGER.warn("[WixRankSync] autoConfigure failed (ignored): {}", t.getMessage());
        }

        MinecraftServer server = event.getServer();
        if (server != null) {
            // The lambda captures this server instance. Callers get null for a null UUID, for a
            // player found in neither place, or when any lookup throws.
            AllianceManager.usernameResolver = (java.util.UUID uuid) -> {
                if (uuid == null) return null;
                try {
                    net.minecraft.server.level.ServerPlayer online =
                            server.getPlayerList().getPlayer(uuid);
                    if (online != null) return online.getGameProfile().getName();

                    // Offline players fall back to the profile cache, which may have no entry for
                    // the UUID; an empty Optional becomes null.
                    net.minecraft.server.players.GameProfileCache cache = server.getProfileCache();
                    if (cache == null) return null;
                    return cache.get(uuid).map(p -> p.getName()).orElse(null);
                } catch (Throwable t) {
                    return null;
                }
            };
            LOGGER.info("[WixRankSync] username resolver installed");
        }
    }
}
