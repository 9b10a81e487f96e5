package com.fenravan.iv.globalmarket;

import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.vrrw.VRRWGameSettings;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the economy runs LOCAL or online. A loaded world follows the Online/Local lock it
 * was created with; without a world the server config, or the client's title-screen Online Mode
 * (runtime override), decides.
 */
public final class OnlineModeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineModeManager.class);

    private static volatile EconomyMode runtimeOverride;
    private static volatile boolean clientOnlineToggle;
    private static volatile Boolean activeWorldOnlineChoice;
    private static volatile String activeWorldId;
    private static volatile String activeServerId;

    private OnlineModeManager() {}

    /** The online-market settings: the server config, the effective mode and the active world identity. */
    public static OnlineMarketConfig config() {
        OnlineMarketConfig cfg = new OnlineMarketConfig();
        try {
            cfg.setBackendBaseUrl(ModConfig.ONLINE.backendBaseUrl.get());
            cfg.setServerApiKey(ModConfig.ONLINE.serverApiKey.get());
            cfg.setWorldId(ModConfig.ONLINE.worldId.get());
            cfg.setServerId(ModConfig.ONLINE.serverId.get());
            cfg.setTrustLevel(ModConfig.ONLINE.trustLevel.get());
            cfg.setTimeoutSeconds(ModConfig.ONLINE.backendTimeoutSeconds.get());
        } catch (IllegalStateException notLoaded) {
            // Config not loaded yet: the defaults of OnlineMarketConfig stay.
        }
        cfg.setWorldId(activeWorldId);
        cfg.setServerId(activeServerId);
        cfg.setMode(effectiveMode());
        return cfg;
    }

    /** Online without a particular world: the active integrated world's lock, else the mode setting. */
    public static boolean isOnlineEconomyEnabled() {
        Boolean worldChoice = activeWorldOnlineChoice;
        if (worldChoice != null) return worldChoice;
        return effectiveMode().isOnline();
    }

    /** Online for this world: its Online/Local lock decides once it is set. */
    public static boolean isOnlineEconomyEnabled(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            VRRWGameSettings settings = VRRWGameSettings.get(serverLevel);
            if (settings.isOnlineModeWorldLocked()) return settings.isOnlineModeWorldEnabled();
        }
        return isOnlineEconomyEnabled();
    }

    private static EconomyMode effectiveMode() {
        EconomyMode override = runtimeOverride;
        if (override != null) return override;
        try {
            if (!ModConfig.ONLINE.enabled.get()) return EconomyMode.LOCAL;
            return ModConfig.ONLINE.globalMarketAi.get() ? EconomyMode.GLOBAL_MARKET_AI : EconomyMode.GLOBAL_MARKET;
        } catch (IllegalStateException notLoaded) {
            return EconomyMode.LOCAL;
        }
    }

    public static void setRuntimeOverride(EconomyMode mode, String reason) {
        if (mode != runtimeOverride) LOGGER.info("[VRRW Online] Economy mode override {} ({})", mode, reason);
        runtimeOverride = mode;
    }

    public static void clearRuntimeOverride(String reason) {
        if (runtimeOverride != null) LOGGER.info("[VRRW Online] Economy mode override cleared ({})", reason);
        runtimeOverride = null;
    }

    public static boolean clientOnlineToggle() {
        return clientOnlineToggle;
    }

    public static void setClientOnlineToggle(boolean enabled) {
        clientOnlineToggle = enabled;
    }

    /** Online Mode needs a survival world: a Creative or Spectator default refuses it. */
    public static boolean worldDefaultAllowsOnline(MinecraftServer server) {
        if (server == null) return false;
        GameType mode = server.getDefaultGameType();
        return mode != GameType.CREATIVE && mode != GameType.SPECTATOR;
    }

    /** Records the Online/Local choice and identity of the world the integrated server has loaded. */
    public static void setActiveIntegratedWorldOnlineChoice(boolean online, String source, ServerLevel level) {
        activeWorldOnlineChoice = online;
        if (level != null) {
            VRRWGameSettings settings = VRRWGameSettings.get(level);
            activeWorldId = settings.getOnlineWorldId();
            activeServerId = settings.getOnlineServerId();
        }
        LOGGER.info("[VRRW Online] Active world online={} worldId={} ({})", online, activeWorldId, source);
    }

    public static Boolean activeIntegratedWorldOnlineChoice() {
        return activeWorldOnlineChoice;
    }

    public static String activeIntegratedWorldId() {
        return activeWorldId;
    }

    public static String activeIntegratedServerId() {
        return activeServerId;
    }
}
