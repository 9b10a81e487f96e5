/*
 * Periodically fetches the survival-lock policy from the market API and swaps it in as the current
 * policy. refreshIfDue allows one request per minute across threads through compareAndSet on LAST.
 * The response is applied asynchronously by apply, which ignores empty responses and any parse
 * error, so the previous policy stays in place when a fetch fails.
 */
package com.fenravan.iv.globalmarket.v35.security;

import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

public final class OnlineSurvivalLockPolicyClientV35 {
    private static final AtomicLong LAST = new AtomicLong(0);
    private static volatile WixMarketApiClient client;
    private static final long REFRESH_MS = 60_000L;

    private OnlineSurvivalLockPolicyClientV35() {
    }

    public static void refreshIfDue() {
        if (!OnlineModeManager.isOnlineEconomyEnabled()) return;
        long now = System.currentTimeMillis();
        long last = LAST.get();
        if (now - last < REFRESH_MS) return;
        // LAST is advanced before the request, so a failed or empty fetch still waits a full
        // minute before the next try.
        if (!LAST.compareAndSet(last, now)) return;
        try {
            if (client == null) client = new WixMarketApiClient(OnlineModeManager.config());
            // thenAccept runs apply once the response arrives; this method returns without
            // waiting.
            client.get("onlineSurvivalPolicyV35").thenAccept(OnlineSurvivalLockPolicyClientV35::apply);
        } catch (Throwable ignored) {
        }
    }

    private static void apply(Optional<JsonObject> maybe) {
        try {
            if (maybe.isEmpty()) return;
            JsonObject root = maybe.get();
            // the policy may come wrapped in a "policy" object or as the root itself
            JsonObject policy = root.has("policy") && root.get("policy").isJsonObject() ? root.getAsJsonObject("policy") : root;
            OnlineSurvivalLockPolicyV35.replace(OnlineSurvivalLockPolicyV35.fromJson(policy));
        } catch (Throwable ignored) {
        }
    }
}
