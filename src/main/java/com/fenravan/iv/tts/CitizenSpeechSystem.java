package com.fenravan.iv.tts;

import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages village citizen speech.
 * Citizen text is shown in chat to nearby players and, if TTS is enabled,
 * sent to clients as a packet to be spoken with a configurable voice.
 */
public class CitizenSpeechSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenSpeechSystem.class);

    // Track last speech time per sender per player to avoid spam
    private static final Map<String, Long> speechCooldowns = new ConcurrentHashMap<>();

    /**
     * Citizen speaks to all nearby players.
     *
     * @param entity The entity that is speaking
     * @param speakerName Name of the speaker for chat display
     * @param text The text to speak
     */
    public static void speak(Entity entity, String speakerName, String text) {
        speak(entity, speakerName, text, null, null);
    }

    /**
     * Citizen speaks with a specific voice.
     *
     * @param entity The entity that is speaking
     * @param speakerName Name of the speaker for chat display
     * @param text The text to speak
     * @param voice The voice to use
     */
    public static void speak(Entity entity, String speakerName, String text, String voice) {
        speak(entity, speakerName, text, voice, null);
    }

    /**
     * Citizen speaks, optionally to only one player.
     * Uses cooldown to prevent spam, configured via TTS_COOLDOWN_MS.
     *
     * @param entity The entity that is speaking
     * @param speakerName Name of the speaker for chat display
     * @param text The text to speak
     * @param voice The voice to use (null = use default)
     * @param targetPlayer If not null, only this player hears the speech
     */
    public static void speak(Entity entity, String speakerName, String text, String voice, ServerPlayer targetPlayer) {
        // Null, empty or whitespace-only text produces neither chat output nor speech.
        if (text == null || text.trim().isEmpty()) return;

        // Only the server side sends chat and packets; on a client level the call does nothing.
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        // Display text in chat for ALL interactions (with or without TTS)
        String trimmedText = text.trim();
        if (targetPlayer != null) {
            // Chat is sent before the TTS enable check and before the cooldown, so repeated lines
            // always reach chat even when speech is suppressed.
            targetPlayer.sendSystemMessage(Component.literal("§e[" + speakerName + "] §f" + trimmedText));
        } else {
            sendMessageToNearbyPlayers(entity, serverLevel, speakerName, trimmedText);
        }

        // Check if TTS system is enabled (otherwise only text in chat)
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) return;

        // Strip Minecraft formatting codes from TTS text
        String ttsText = stripMinecraftFormatting(trimmedText);
        // Text made only of formatting codes is shown in chat but never spoken.
        if (ttsText.isEmpty()) return;

        // Check cooldown to prevent spam (configurable via TTS_COOLDOWN_MS)
        String cooldownKey = entity.getUUID() + "_" + (targetPlayer != null ? targetPlayer.getUUID().toString() : "all") + "_" + ttsText.hashCode() + "_" + ttsText.length();
        long now = System.currentTimeMillis();
        long cooldownMs = VoiceChatConfig.TTS_COOLDOWN_MS.get();
        Long lastSpoke = speechCooldowns.get(cooldownKey);
        if (lastSpoke != null && (now - lastSpoke) < cooldownMs) {
            LOGGER.debug("[CitizenSpeech] Cooldown active for {}, skipping TTS", cooldownKey);
            return;
        }
        // The timestamp is recorded before sending, so a line counts as spoken even if no player
        // is in range.
        speechCooldowns.put(cooldownKey, now);

        // Clean up old cooldown entries (prevent memory leak)
        if (speechCooldowns.size() > 2048) {
            speechCooldowns.entrySet().removeIf(entry ->
                (now - entry.getValue()) > 60000); // Remove older than 60 seconds
        }

        // Use provided voice or default from config
        String selectedVoice = voice != null ? voice : VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();

        // Send TTS text to client for speaking
        sendTextToPlayers(entity, serverLevel, ttsText, selectedVoice, speakerName, targetPlayer);
    }

    /**
     * Strips Minecraft formatting codes from text.
     * Minecraft codes start with § (section sign, U+00A7) followed by a character.
     * Examples: §e (yellow), §f (white), etc.
     */
    private static String stripMinecraftFormatting(String text) {
        if (text == null) return "";
        // Removes the section sign and the single character after it. Example: a yellow code then
        // "Hi" becomes "Hi". A trailing lone section sign is left in place.
        return text.replaceAll("§.", "").trim();
    }

    /**
     * Play citizen speech to a specific player only, using the player's voice.
     *
     * @param entity The entity that is speaking
     * @param speakerName Name of the speaker
     * @param text The text to speak
     * @param player The player to send speech to
     */
    public static void speakToPlayer(Entity entity, String speakerName, String text, ServerPlayer player) {
        // Get the player's preferred voice
        String playerVoice = getVoiceForPlayer(player);
        // Passing the player makes both chat and speech private to that player, and the cooldown
        // key uses that player's UUID.
        speak(entity, speakerName, text, playerVoice, player);
    }

    /**
     * Sends the chat message to all nearby players.
     * Players within 2x NPC radius will read the message.
     *
     * @param entity The entity that is speaking
     * @param level The server level
     * @param speakerName Name of the speaker
     * @param text The text to send
     */
    private static void sendMessageToNearbyPlayers(Entity entity, ServerLevel level, String speakerName, String text) {
        // Increase the effective radius for chat reception
        double radius = (double) VoiceChatConfig.NPC_RADIUS.get() * 2.0;
        AABB hearingBox = entity.getBoundingBox().inflate(radius);

        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(
            ServerPlayer.class,
            hearingBox
        );

        // Send chat message to all nearby players
        Component message = net.minecraft.network.chat.Component.literal("§e[" + speakerName + "] §f" + text);
        for (ServerPlayer player : nearbyPlayers) {
            player.sendSystemMessage(message);
        }
    }

    /**
     * Sends TTS text to be spoken client-side.
     * If targetPlayer is specified, only that player receives it.
     * Otherwise, all nearby players receive the message.
     *
     * @param entity The entity that is speaking
     * @param level The server level
     * @param text The text to speak
     * @param voice The voice to use
     * @param speakerName Name of the speaker
     * @param targetPlayer If not null, only this player speaks the text
     */
    private static void sendTextToPlayers(Entity entity, ServerLevel level, String text, String voice, String speakerName, ServerPlayer targetPlayer) {
        // One packet object is built and reused for every recipient.
        NPCTextToSpeakS2C packet = new NPCTextToSpeakS2C(
            entity.getId(),
            entity.blockPosition(),
            text,
            voice,
            speakerName
        );

        if (targetPlayer != null) {
            // Send ONLY to specific player
            PacketDistributor.sendToPlayer(targetPlayer, packet);
            LOGGER.debug("[CitizenSpeech] Sent TTS text to {}: '{}' ({} chars)",
                targetPlayer.getName().getString(), text, text.length());
        } else {
            // Send to all nearby players
            double radius = (double) VoiceChatConfig.NPC_RADIUS.get() * 2.0;
            AABB hearingBox = entity.getBoundingBox().inflate(radius);

            List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(
                ServerPlayer.class,
                hearingBox
            );

            for (ServerPlayer player : nearbyPlayers) {
                PacketDistributor.sendToPlayer(player, packet);
            }
            LOGGER.debug("[CitizenSpeech] Sent TTS text to {} players: '{}' ({} chars)",
                nearbyPlayers.size(), text, text.length());
        }
    }

    // TTS Language Detection

    /**
     * Determines the language code from the configured voice.
     */
    public static String getLanguageFromVoice() {
        try {
            String voice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
            if (voice == null || voice.isEmpty()) {
                // An empty or missing voice, an unrecognised prefix and any exception all yield
                // "de", so this never returns null.
                return "de"; // Default fallback
            }

            // Extract language code from the voice name prefix (e.g. "de_..." → "de")
            String lower = voice.toLowerCase();
            // Only the listed prefixes are recognised; any other voice name yields "de" even if it
            // names another language.
            if (lower.startsWith("en_")) {
                return "en";
            } else if (lower.startsWith("de_")) {
                return "de";
            } else if (lower.startsWith("fr_")) {
                return "fr";
            } else if (lower.startsWith("es_")) {
                return "es";
            } else if (lower.startsWith("it_")) {
                return "it";
            } else if (lower.startsWith("ru_")) {
                return "ru";
            } else if (lower.startsWith("pl_")) {
                return "pl";
            } else if (lower.startsWith("nl_")) {
                return "nl";
            } else if (lower.startsWith("pt_")) {
                return "pt";
            } else if (lower.startsWith("hr_")) {
                return "hr";
            }

            // Default fallback
            return "de";
        } catch (Exception e) {
            return "de"; // Default fallback on error
        }
    }

    /**
     * Gets the effective language code for a player.
     * Uses player-specific language if available, otherwise server default.
     */
    public static String getLanguageForPlayer(UUID playerId) {
        if (playerId == null) {
            return getLanguageFromVoice();
        }

        // Player data takes precedence; only without it does the server voice decide the language.
        if (PlayerLanguageManager.hasLanguageData(playerId)) {
            return PlayerLanguageManager.getLanguageCode(playerId);
        }

        return getLanguageFromVoice();
    }

    /**
     * Gets the effective language code for a player.
     * Uses player-specific language if available, otherwise server default.
     */
    public static String getLanguageForPlayer(ServerPlayer player) {
        if (player == null) {
            return getLanguageFromVoice();
        }
        return getLanguageForPlayer(player.getUUID());
    }

    /**
     * Gets the effective voice for TTS from a player's language data.
     * Uses player-specific language if available, otherwise server default.
     */
    public static String getVoiceForPlayer(UUID playerId) {
        if (playerId == null) {
            return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
        }

        // Check if player has language data stored
        if (PlayerLanguageManager.hasLanguageData(playerId)) {
            return PlayerLanguageManager.getTTSVoice(playerId);
        }

        // Fallback to server default
        return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
    }

    /**
     * Gets the effective voice for TTS from a player's language data.
     * Uses player-specific language if available, otherwise server default.
     */
    public static String getVoiceForPlayer(ServerPlayer player) {
        if (player == null) {
            return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
        }
        return getVoiceForPlayer(player.getUUID());
    }

    /**
     * Returns true if the configured TTS voice is German.
     */
    public static boolean isGerman() {
        return "de".equals(getLanguageFromVoice());
    }

    /**
     * Returns true if the configured TTS voice is English.
     */
    public static boolean isEnglish() {
        return "en".equals(getLanguageFromVoice());
    }

    // Player-specific language methods

    /**
     * Returns true if the specified player's TTS language is German.
     */
    public static boolean isGerman(UUID playerId) {
        return "de".equals(getLanguageForPlayer(playerId));
    }

    /**
     * Returns true if the specified player's TTS language is English.
     */
    public static boolean isEnglish(UUID playerId) {
        return "en".equals(getLanguageForPlayer(playerId));
    }

    /**
     * Returns true if the specified player's TTS language is German.
     */
    public static boolean isGerman(ServerPlayer player) {
        // A null player is never German, unlike the UUID overload, where null falls back to the
        // server voice.
        return player != null && isGerman(player.getUUID());
    }

    /**
     * Returns true if the specified player's TTS language is English.
     */
    public static boolean isEnglish(ServerPlayer player) {
        return player != null && isEnglish(player.getUUID());
    }
}
