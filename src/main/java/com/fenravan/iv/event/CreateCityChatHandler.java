package com.fenravan.iv.event;

import com.fenravan.iv.citizen.CreateCityManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Handles chat messages for Create City mode input
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class CreateCityChatHandler {
    
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        // Chat from anything other than a server player is ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        
        // Check if player is in Create City mode
        if (CreateCityManager.isInCreateCityMode(player)) {
            // Cancel the event so message doesn't show publicly
            event.setCanceled(true);
            
            // Handle the city configuration step
            String message = event.getRawText();
            // The raw text is used, so formatting added by other chat handlers is not passed on to
            // the city setup step.
            CreateCityManager.handleChatMessage(player, message);
        }
    }
}
