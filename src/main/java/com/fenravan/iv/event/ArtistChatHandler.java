/*
 * Connects server chat, logout and shutdown to ArtistChatManager. Each chat line from a server
 * player is offered to the manager, and a message it reports as consumed is cancelled so it is not
 * broadcast. Logging out drops that player's dialog, and server stopping resets the manager.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.artist.ArtistChatManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class ArtistChatHandler {

    /**
     * Holds only static handlers, so no instances are created.
     */
    private ArtistChatHandler() {}

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        if (event.getPlayer() instanceof ServerPlayer serverPlayer) {
            String message = event.getRawText();
            if (ArtistChatManager.getInstance().processChatMessage(serverPlayer, message)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ArtistChatManager.getInstance().clearDialog(serverPlayer.getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ArtistChatManager.getInstance().reset();
    }
}
