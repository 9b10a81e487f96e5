package com.fenravan.iv.globalmarket.crossworld;

import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the backend which worlds and portal anchors take part in crossworld travel. Only a server
 * with its configured key is trusted to announce them; repeated announcements are held back for a
 * minute unless forced.
 */
public final class CrossworldBackendSync {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrossworldBackendSync.class);
    private static final long MIN_INTERVAL_MS = 60_000L;
    private static final Map<String, Long> LAST_SYNC = new ConcurrentHashMap<>();

    private CrossworldBackendSync() {}

    public static void syncPortalAnchor(ServerLevel level, CrossworldPortalRegistry.PortalAnchor anchor, boolean active, boolean force) {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        if (anchor == null || !trusted(cfg) || !due("anchor:" + anchor.anchorId(), force)) return;
        JsonObject body = new JsonObject();
        body.addProperty("anchorId", anchor.anchorId());
        body.addProperty("cityId", String.valueOf(anchor.cityId()));
        body.addProperty("cityName", anchor.cityName());
        body.addProperty("ownerUuid", String.valueOf(anchor.ownerUuid()));
        body.addProperty("dimension", level.dimension().location().toString());
        body.addProperty("x", anchor.pos().getX());
        body.addProperty("y", anchor.pos().getY());
        body.addProperty("z", anchor.pos().getZ());
        body.addProperty("active", active);
        send(cfg, "crossworldPortalAnchorSyncV11", body);
    }

    public static void syncFromTrustedServer(ServerPlayer player, boolean crossworldEnabled, boolean force) {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        if (player == null || !trusted(cfg) || !due("world", force)) return;
        JsonObject body = new JsonObject();
        body.addProperty("crossworldEnabled", crossworldEnabled && CrossworldModeManager.status(player).crossworldEnabled());
        body.addProperty("minecraftUuid", player.getUUID().toString());
        send(cfg, "crossworldWorldSyncV11", body);
    }

    private static boolean trusted(OnlineMarketConfig cfg) {
        return cfg.isOnlineEconomy() && !cfg.getServerApiKey().isBlank() && !cfg.getBackendBaseUrl().isBlank();
    }

    private static boolean due(String key, boolean force) {
        long now = System.currentTimeMillis();
        Long last = LAST_SYNC.get(key);
        if (!force && last != null && now - last < MIN_INTERVAL_MS) return false;
        LAST_SYNC.put(key, now);
        return true;
    }

    private static void send(OnlineMarketConfig cfg, String function, JsonObject body) {
        new WixMarketApiClient(cfg).post(function, body).thenAccept(answer -> {
            if (answer.isPresent() && answer.get().has("ok") && !answer.get().get("ok").getAsBoolean()) {
                LOGGER.warn("[Crossworld] {} rejected: {}", function, answer.get());
            }
        });
    }
}
