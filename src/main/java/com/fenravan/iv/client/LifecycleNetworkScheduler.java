package com.fenravan.iv.client;

import net.minecraft.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Holds the title screen's background refreshes back for a short moment after the player
 * leaves a world, while the world is torn down, so the menu's own traffic (news, legal texts,
 * polling) starts only once the client has settled.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class LifecycleNetworkScheduler {
    /** How long after a logout title refreshes wait. */
    private static final long SETTLE_MS = 3_000L;
    /**
     * volatile so a read from another thread sees the latest deadline.
     */
    private static volatile long pendingUntil;

    private LifecycleNetworkScheduler() {}

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each logout restarts the window: a logout at t ms keeps refreshes pending until t +
        // 3000.
        pendingUntil = Util.getMillis() + SETTLE_MS;
    }

    public static boolean isTitleRefreshPending() {
        return Util.getMillis() < pendingUntil;
    }
}
