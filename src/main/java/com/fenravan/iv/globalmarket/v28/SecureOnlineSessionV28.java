package com.fenravan.iv.globalmarket.v28;

/**
 * A player's online session as the backend granted it: the session token, the account it belongs
 * to, its expiry and the balances known when it was issued or last refreshed.
 */
public record SecureOnlineSessionV28(
        String sessionToken,
        String minecraftUuid,
        String minecraftName,
        String trustLevel,
        long expiresAtMs,
        long cashBalance,
        long bankBalance,
        boolean verified,
        boolean starterGrantGiven,
        boolean starterGrantPending) {

    public SecureOnlineSessionV28 {
        sessionToken = sessionToken == null ? "" : sessionToken;
    }

    public boolean expired() {
        return System.currentTimeMillis() >= expiresAtMs;
    }

    /** Less than five minutes left: time to refresh before the session runs out. */
    public boolean shouldRefreshSoon() {
        return System.currentTimeMillis() >= expiresAtMs - 5 * 60_000L;
    }
}
