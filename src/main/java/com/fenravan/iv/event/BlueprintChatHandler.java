/*
 * Offers each server player's chat line to BlueprintConfirmationManager and cancels the chat event
 * when the manager reports it handled the message, so that line is not broadcast.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.blueprint.BlueprintConfirmationManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public class BlueprintChatHandler {

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) return;

        String message = event.getRawText();
        if (BlueprintConfirmationManager.processChatMessage(serverPlayer, message)) {
            event.setCanceled(true);
        }
    }
}
