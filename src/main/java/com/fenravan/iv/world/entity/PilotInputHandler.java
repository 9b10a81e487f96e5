package com.fenravan.iv.world.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Global event handler for capturing player chat input for pilot destinations.
 * Uses the ServerChatEvent to capture messages.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class PilotInputHandler {
    
    // Map of player UUID to the pilot entity waiting for that player's input
    private static final Map<UUID, PilotEntity> waitingPlayers = new ConcurrentHashMap<>();
    
    // Pattern for "x y z" format
    private static final Pattern COORD_PATTERN = Pattern.compile("^(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)$");
    private static final Pattern COORD_PATTERN_XZ = Pattern.compile("^(-?\\d+)\\s+(-?\\d+)$");
    
    /**
     * Register a player as waiting for pilot destination input.
     */
    public static void registerWaiting(UUID playerUUID, PilotEntity pilot) {
        // Each player has at most one pending pilot; registering again replaces the earlier one.
        waitingPlayers.put(playerUUID, pilot);
    }
    
    /**
     * Unregister a player from waiting.
     */
    public static void unregisterWaiting(UUID playerUUID) {
        waitingPlayers.remove(playerUUID);
    }
    
    /**
     * Check if a player is waiting for input.
     */
    public static boolean isWaiting(UUID playerUUID) {
        return waitingPlayers.containsKey(playerUUID);
    }
    
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID playerUUID = player.getUUID();
        
        if (!waitingPlayers.containsKey(playerUUID)) {
            return;
        }
        
        String message = event.getMessage().getString().trim();
        PilotEntity pilot = waitingPlayers.get(playerUUID);
        
        // A stale entry, where the pilot is no longer waiting, is dropped and the chat message
        // passes through unchanged.
        if (pilot == null || !pilot.isWaitingForInput()) {
            waitingPlayers.remove(playerUUID);
            return;
        }
        
        // Intercept the message for processing
        Matcher matcher = COORD_PATTERN.matcher(message);
        Matcher matcherXZ = COORD_PATTERN_XZ.matcher(message);
        
        int x, y, z;
        
        try {
        if (matcher.matches()) {
            x = Integer.parseInt(matcher.group(1));
            y = Integer.parseInt(matcher.group(2));
            z = Integer.parseInt(matcher.group(3));
        } else if (matcherXZ.matches()) {
            x = Integer.parseInt(matcherXZ.group(1));
            // With only x and z given, Y is set to 64 as a fixed placeholder value.
            y = 64;
            z = Integer.parseInt(matcherXZ.group(2));
            player.sendSystemMessage(Component.literal("§7[Pilot] Keine Y-Koordinate angegeben, verwende Oberfläche."));
        } else {
            player.sendSystemMessage(Component.literal("§c[Pilot] Ungültige Koordinaten! Format: x y z (z.B. 100 64 -200)"));
            // On invalid input the player stays registered and the message is not cancelled, so it
            // still appears in chat and the player can try again.
            return;
        }
        } catch (NumberFormatException e) {
            player.sendSystemMessage(Component.literal("§c[Pilot] Ungültige Koordinaten! Format: x y z (z.B. 100 64 -200)"));
            return;
        }
        
        // Cancel the message so it doesn't appear in chat
        event.setCanceled(true);
        
        // Set the destination
        pilot.setDestination(x, y, z);
        
        // Remove from waiting list
        waitingPlayers.remove(playerUUID);
    }
}
