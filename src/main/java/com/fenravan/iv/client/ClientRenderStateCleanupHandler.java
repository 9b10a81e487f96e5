/*
 * Listens on the client event bus for login, logout and client-level unload, and on each event
 * resets renderer state held in singletons and static managers. All three handlers share one
 * cleanup routine. Login and logout also turn off walk mode and clear the minimap render caches,
 * and only login clears the minimap manager's own cache. Unloads of levels that are not a
 * ClientLevel are ignored.
 */
package com.fenravan.iv.client;

import com.fenravan.iv.client.browser.ProjectorBrowserManager;
import com.fenravan.iv.client.fx.MushroomCloudManager;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.client.minimap.MinimapRenderHandler;
import com.fenravan.iv.client.render.BuildPreviewRenderer;
import com.fenravan.iv.client.renderer.DisplayCameraRenderer;
import com.fenravan.iv.client.tutorial.WalkModeState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears client-only renderer state on connection boundaries.
 *
 * Several renderers retain camera handles, GPU resources, screen identity, or
 * world-space visual FX. Those legitimately span frames while a session is
 * alive, but none of them is valid after the client world disappears.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class ClientRenderStateCleanupHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientRenderStateCleanupHandler.class);

    private ClientRenderStateCleanupHandler() {}

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        cleanupTransientRenderState("login", true);
        MinimapManager.getInstance().clearCache();
        MinimapRenderHandler.clearRenderCaches();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        cleanupTransientRenderState("logout", true);
        MinimapRenderHandler.clearRenderCaches();
    }

    @SubscribeEvent
    public static void onClientLevelUnload(LevelEvent.Unload event) {
        // LevelEvent.Unload can carry a non-client level. Only a ClientLevel leads to cleanup
        // here, and on this path walk mode is left as it is.
        if (!(event.getLevel() instanceof ClientLevel)) return;
        cleanupTransientRenderState("level-unload", false);
    }

    private static void cleanupTransientRenderState(String reason, boolean deactivateWalkMode) {
        // One try covers every step, so a throw from an earlier step skips the later ones. The
        // failure is logged with the reason label, and the event handler still returns normally.
        try {
            BuildPreviewRenderer.getInstance().clearPreview();
            DisplayCameraRenderer.cleanup();
            MushroomCloudManager.getInstance().clear();
            ProjectorBrowserManager.closeAll();
            if (deactivateWalkMode) WalkModeState.deactivate();
        } catch (Throwable t) {
            LOGGER.warn("Client render-state cleanup failed during {}: {}", reason, t.getMessage(), t);
        }
    }
}
