/*
 * Decides whether direct local currency changes should be refused, and lets callers mark code that
 * runs on the current thread as exempt. A change is blocked only when some loaded world has online
 * economy enabled and the calling thread is inside neither runAsBackendSync nor a local-service
 * wrapper. warnBlocked logs each refusal. The flags are per thread, so an exemption on one thread
 * never carries over to another.
 */
package com.fenravan.iv.globalmarket;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OnlineCurrencyGuard {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineCurrencyGuard.class);
    /**
     * Per-thread flags start as false, so a thread outside any wrapper is not exempt.
     */
    private static final ThreadLocal<Boolean> BACKEND_SYNC_CONTEXT = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Boolean> LOCAL_MODE_CONTEXT = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private OnlineCurrencyGuard() {}

    public static boolean shouldBlockDirectMutation() {
        return isAnyLoadedWorldOnlineLocked() && !BACKEND_SYNC_CONTEXT.get() && !LOCAL_MODE_CONTEXT.get();
    }

    /**
     * Checks the global online switch first, then the overworld of the running server. Any
     * failure, including no server or no overworld, counts as not locked, so a lookup error never
     * blocks a change.
     */
    private static boolean isAnyLoadedWorldOnlineLocked() {
        if (OnlineModeManager.isOnlineEconomyEnabled()) return true;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null || server.overworld() == null) return false;
            return OnlineModeManager.isOnlineEconomyEnabled(server.overworld());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void runAsBackendSync(Runnable action) {
        // Restores the previous value instead of clearing it, so nested wrappers keep the outer
        // exemption after the inner one returns, even when the action throws.
        boolean old = BACKEND_SYNC_CONTEXT.get();
        BACKEND_SYNC_CONTEXT.set(true);
        try { action.run(); } finally { BACKEND_SYNC_CONTEXT.set(old); }
    }

    public static <T> T callAsLocalService(Supplier<T> action) {
        boolean old = LOCAL_MODE_CONTEXT.get();
        LOCAL_MODE_CONTEXT.set(true);
        try { return action.get(); } finally { LOCAL_MODE_CONTEXT.set(old); }
    }

    public static void runAsLocalService(Runnable action) {
        boolean old = LOCAL_MODE_CONTEXT.get();
        LOCAL_MODE_CONTEXT.set(true);
        try { action.run(); } finally { LOCAL_MODE_CONTEXT.set(old); }
    }

    public static void warnBlocked(String operation, UUID playerId, long amount) {
        LOGGER.warn("[GLOBAL_MARKET_AI] Blocked direct local V mutation: op={} player={} amount={}. Use EconomyService/Backend instead.", operation, playerId, amount);
    }
}
