package com.fenravan.iv.event;

import com.fenravan.iv.crime.RobberyManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Event hook for "Give me money" chat.
 * When a player demands money in chat, the RobberyManager is notified.
 */
@EventBusSubscriber
public class RobberyChatHandler {

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        // Plain substring match, so a demand phrase anywhere in a longer line triggers it, and the
        // message is not cancelled.
        String msg = event.getRawText().toLowerCase();
        if (msg.contains("give me money") || msg.contains("gib mir das geld")
                || msg.contains("geld her") || msg.contains("money now")) {
            
            RobberyManager.getInstance()
                .onPlayerDemandMoney(event.getPlayer());
        }
    }
}
