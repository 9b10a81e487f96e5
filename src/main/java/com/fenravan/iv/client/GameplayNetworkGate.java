package com.fenravan.iv.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether non-essential client network polling may run right now.
 *
 * Usage: wrap any tickHandler's network send with
 *     if (!GameplayNetworkGate.allowNetworkRequest()) return;
 * Essential traffic uses the bypass helper below.
 */
public final class GameplayNetworkGate {

    private static final Logger LOGGER = LoggerFactory.getLogger(GameplayNetworkGate.class);

    /**
     * Thread-local bypass for essential requests that must always go through.
     */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static volatile boolean lastLoggedAllowed = true;
    private static volatile long navigationPriorityUntilMs;
    private static volatile String navigationPriorityReason = "";

    private GameplayNetworkGate() {}

    /**
     * @return true if this tick's polling should actually hit the server.
     */
    public static boolean allowNetworkRequest() {
        // The bypass is per thread, so it affects only requests sent from inside runWithBypass on
        // the same thread.
        if (BYPASS.get()) return true;
        Minecraft mc = Minecraft.getInstance();
        // Both navigation priority and a pending title refresh block requests even when no world
        // is loaded.
        if (mc == null) return true; // very early boot, be permissive
        // While navigation has priority or a title refresh is pending,
        // hold back the normal tickHandler traffic.
        if (isNavigationPriorityActive()) {
            return updateAndReturn(false);
        }
        if (LifecycleNetworkScheduler.isTitleRefreshPending()) {
            return updateAndReturn(false);
        }
        // No world: nothing in-game to compete with.
        if (mc.level == null) return updateAndReturn(true);

        Screen screen = mc.screen;
        if (screen == null) {
            // Actual gameplay, nothing modal: block polling.
            return updateAndReturn(false);
        }
        // Pause menu: allow polling.
        if (screen instanceof PauseScreen) return updateAndReturn(true);
        // Container and creative inventory screens: block polling.
        if (screen instanceof AbstractContainerScreen) {
            return updateAndReturn(false);
        }
        if (screen instanceof CreativeModeInventoryScreen) {
            return updateAndReturn(false);
        }

        // Any other screen: allow polling.
        return updateAndReturn(true);
    }

    /**
     * Blocks polling for the given time; an earlier end than the current one is ignored.
     */
    public static void prioritizeNavigationFor(long millis, String reason) {
        // Negative durations are treated as 0. A call with 0 does not extend the window, because
        // `until` is then not later than any window still active.
        long duration = Math.max(0L, millis);
        long until = System.currentTimeMillis() + duration;
        // A window only ever gets longer. A shorter request leaves the existing end time and
        // reason in place.
        if (until <= navigationPriorityUntilMs) {
            return;
        }
        navigationPriorityUntilMs = until;
        navigationPriorityReason = reason == null ? "" : reason;
        LOGGER.debug("[Gate] navigation priority for {} ms ({})", duration, navigationPriorityReason);
    }

    public static boolean isNavigationPriorityActive() {
        return System.currentTimeMillis() < navigationPriorityUntilMs;
    }

    private static boolean updateAndReturn(boolean allowed) {
        // Only changes between allowed and blocked are logged, so polling every tick does not
        // flood the debug log.
        if (allowed != lastLoggedAllowed) {
            lastLoggedAllowed = allowed;
            Minecraft mc = Minecraft.getInstance();
            LOGGER.debug("[Gate] network {} - level={} screen={} nav={}",
                allowed ? "OPEN" : "BLOCKED",
                mc.level == null ? "null" : "loaded",
                mc.screen == null ? "null" : mc.screen.getClass().getSimpleName(),
                isNavigationPriorityActive() ? navigationPriorityReason : "");
        }
        return allowed;
    }

    /**
     * Run a block with the gate forcefully bypassed.
     */
    public static void runWithBypass(Runnable block) {
        // The previous value is restored instead of false, so nested bypass calls keep the outer
        // bypass active.
        Boolean prev = BYPASS.get();
        BYPASS.set(Boolean.TRUE);
        try {
            block.run();
        } finally {
            BYPASS.set(prev);
        }
    }
}
