/*
 * Holds the online market settings, with defaults for LOCAL singleplayer, and its setters
 * normalize or ignore bad input. A null mode falls back to LOCAL, blank identifiers keep their
 * previous value, and the API key is trimmed and never null. The backend URL is normalized through
 * NetworkAllowlist on both set and get.
 */
package com.fenravan.iv.globalmarket;

import com.fenravan.iv.security.NetworkAllowlist;

public final class OnlineMarketConfig {
    public static final String DEFAULT_BACKEND_BASE_URL = "https://market-backend.example/_functions";

    private EconomyMode mode = EconomyMode.LOCAL;
    private String backendBaseUrl = DEFAULT_BACKEND_BASE_URL;
    private String serverApiKey = "";
    private String worldId = "local_world";
    private String serverId = "singleplayer";
    private String trustLevel = "SINGLEPLAYER";
    private int timeoutSeconds = 5;

    public EconomyMode getMode() { return mode; }
    public void setMode(EconomyMode mode) { this.mode = mode == null ? EconomyMode.LOCAL : mode; }
    public boolean isOnlineEconomy() { return mode.isOnline(); }

    /**
     * Normalizing on read as well covers the default value, which never passes through the setter.
     */
    public String getBackendBaseUrl() { return normalizeBackendBaseUrl(backendBaseUrl); }
    public void setBackendBaseUrl(String backendBaseUrl) { this.backendBaseUrl = normalizeBackendBaseUrl(backendBaseUrl); }

    public String getServerApiKey() { return serverApiKey == null ? "" : serverApiKey; }
    public void setServerApiKey(String serverApiKey) { this.serverApiKey = serverApiKey == null ? "" : serverApiKey.trim(); }

    public String getWorldId() { return worldId; }
    /**
     * Null or blank input keeps the current id instead of clearing it.
     */
    public void setWorldId(String worldId) { if (worldId != null && !worldId.isBlank()) this.worldId = worldId.trim(); }

    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { if (serverId != null && !serverId.isBlank()) this.serverId = serverId.trim(); }

    public String getTrustLevel() { return trustLevel; }
    public void setTrustLevel(String trustLevel) { if (trustLevel != null && !trustLevel.isBlank()) this.trustLevel = trustLevel.trim(); }

    public int getTimeoutSeconds() { return timeoutSeconds; }
    /**
     * Clamped to 2..30 seconds; for example, 0 becomes 2 and 60 becomes 30.
     */
    public void setTimeoutSeconds(int timeoutSeconds) { this.timeoutSeconds = Math.max(2, Math.min(30, timeoutSeconds)); }

    public static String normalizeBackendBaseUrl(String value) {
        return NetworkAllowlist.normalizeBackendBaseUrl(value);
    }
}
