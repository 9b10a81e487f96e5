package com.fenravan.iv.client.voicechat;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.net.s2c.voicechat.NPCAudioS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.util.ChatBubbleUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Client-side handler for voice chat responses from server.
 * Displays NPC text responses in chat, action bar or a chat bubble, and forwards audio responses.
 */
public class VoiceChatClientHandler {

    /**
     * Handles NPC text response from server.
     * Displays the response based on the requested display mode, falling back to chat.
     */
    public static void handleTextResponse(NPCTextResponseS2C packet) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing can be shown before a player exists, so the response is dropped.
        if (mc.player == null) return;

        // Format: "NPCName: response text"
        String responseText = packet.responseText().getString();
        // The name is shown in yellow, then formatting resets for the text.
        String message = "§e" + packet.npcName() + "§r: " + responseText;

        // Handle display mode with fallbacks
        switch (packet.displayMode().toLowerCase()) {
            case "chat":
                // Display in chat
                mc.player.sendSystemMessage(Component.literal(message));
                break;

            case "actionbar":
                // Display in action bar
                mc.player.displayClientMessage(Component.literal(message), true);
                break;

            case "bubble":
                // Display in floating chat bubble above NPC
                try {
                    // The entity id may not be loaded on this client, in which case the text goes
                    // to chat instead.
                    Entity npc = mc.level != null ? mc.level.getEntity(packet.npcEntityId()) : null;
                    if (npc != null) {
                        // The bubble gets only the response text, without the name prefix.
                        ChatBubbleUtil.getInstance().showBubble(npc.getId(), responseText);
                        IntelligentVillagers.LOGGER.debug("[VoiceChat] Chat bubble displayed for entity {} with message: {}", npc.getId(), responseText);
                    } else {
                        IntelligentVillagers.LOGGER.debug("[VoiceChat] Chat bubble entity not found, falling back to chat");
                        // Fallback: if entity not found, show in chat instead
                        mc.player.sendSystemMessage(Component.literal(message));
                    }
                } catch (Exception e) {
                    IntelligentVillagers.LOGGER.warn("[VoiceChat] Error displaying chat bubble, falling back to chat: {}", e.getMessage());
                    mc.player.sendSystemMessage(Component.literal(message));
                }
                break;

            case "none":
                // No display
                break;

            default:
                // Unknown mode: fallback to chat
                IntelligentVillagers.LOGGER.warn("[VoiceChat] Unknown display mode: {}", packet.displayMode());
                mc.player.sendSystemMessage(Component.literal(message));
                break;
        }
    }

    /**
     * Handles NPC audio response from server by passing it to the client-side TTS handler.
     */
    public static void handleAudioResponse(NPCAudioS2C packet) {
        ClientTTSHandler.handleAudioResponse(packet);
    }
}
