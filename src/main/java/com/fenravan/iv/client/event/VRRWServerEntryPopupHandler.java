/*
 * Shows a server entry popup at most once per multiplayer login. Login records the server name and
 * IP, asks the directory and entry-info services to refresh, and arms a tick countdown. Each
 * client tick then waits out the countdown and the info service's loading state, looks up the best
 * matching entry and opens the popup screen if that entry has one. Logout clears all of this, so
 * the next login starts fresh.
 */
package com.fenravan.iv.client.event;

import com.fenravan.iv.client.screen.VRRWServerEntryPopupScreen;
import com.fenravan.iv.client.server.VRRWServerDirectoryService;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class VRRWServerEntryPopupHandler {

    /**
     * Set on login and cleared once a lookup has been made, so the lookup runs at most once per
     * login.
     */
    private static boolean pendingShow;
    private static boolean promptShown;
    private static int waitTicks;
    private static String pendingServerName = "";
    private static String pendingServerIp = "";

    private VRRWServerEntryPopupHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Worlds on the integrated server never get the popup.
        if (minecraft.hasSingleplayerServer()) {
            pendingShow = false;
            promptShown = false;
            return;
        }

        ServerData currentServer = minecraft.getCurrentServer();
        pendingServerName = currentServer != null && currentServer.name != null ? currentServer.name : "";
        pendingServerIp = currentServer != null && currentServer.ip != null ? currentServer.ip : "";
        pendingShow = true;
        promptShown = false;
        // At 20 ticks per second this is about 1.5 seconds in the world before the first lookup.
        waitTicks = 30;
        VRRWServerDirectoryService.requestRefresh(true, null);
        VRRWServerEntryInfoService.requestRefresh(true, null);
    }

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        pendingShow = false;
        promptShown = false;
        waitTicks = 0;
        pendingServerName = "";
        pendingServerIp = "";
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!pendingShow || promptShown) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Fills in the server identity if it was unknown at login; this runs even before the
        // player and level exist.
        if ((pendingServerName == null || pendingServerName.isBlank())
            && (pendingServerIp == null || pendingServerIp.isBlank())) {
            ServerData currentServer = minecraft.getCurrentServer();
            if (currentServer != null) {
                pendingServerName = currentServer.name == null ? "" : currentServer.name;
                pendingServerIp = currentServer.ip == null ? "" : currentServer.ip;
            }
        }
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        // The countdown only runs once player and level exist, so time spent loading into the
        // world does not use it up.
        if (waitTicks > 0) {
            --waitTicks;
            return;
        }

        // The handler stays pending and retries every tick until the info service has finished
        // loading.
        if (VRRWServerEntryInfoService.getState().loading()) {
            return;
        }
        VRRWServerEntryInfoService.ServerEntryInfo info =
            VRRWServerEntryInfoService.findBestMatch(pendingServerName, pendingServerIp);

        // Cleared before the result is checked, so no match, or a match without a popup, ends the
        // attempts until the next login.
        pendingShow = false;
        if (info == null || !info.hasEntryPopup()) {
            return;
        }

        promptShown = true;
        minecraft.setScreen(new VRRWServerEntryPopupScreen(minecraft.screen, info, null));
    }
}
