package com.fenravan.iv.language;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages per-player language preferences
 *
 * Stores the Minecraft language setting for each player and provides
 * methods to get language-appropriate resources (TTS voice, etc.)
 */
public class PlayerLanguageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerLanguageManager.class);
    /**
     * Concurrent map because entries are added and removed per player while other threads read
     * them.
     */
    private static final Map<UUID, PlayerLanguageData> playerLanguages = new ConcurrentHashMap<>();

    // Default language: German
    private static final String DEFAULT_LANGUAGE = "de";
    /**
     * Used only when no entry exists for the player; stored entries keep whatever voice was given,
     * including null.
     */
    private static final String DEFAULT_VOICE = "de_DE-thorsten-medium";

    /**
     * Stores a player's language together with the given TTS voice
     *
     * @param playerId Player's UUID
     * @param minecraftLanguage Minecraft language code (e.g., "en_us", "de_de")
     * @param ttsVoice TTS voice for this language
     */
    public static void setPlayerLanguage(UUID playerId, String minecraftLanguage, String ttsVoice) {
        String langCode = extractLanguageCode(minecraftLanguage);
        // A second call for the same player replaces the earlier entry.
        playerLanguages.put(playerId, new PlayerLanguageData(minecraftLanguage, langCode, ttsVoice));
        LOGGER.info("[PlayerLanguageManager] Set language for {}: {} (code: {}, voice: {})",
            playerId, minecraftLanguage, langCode, ttsVoice);
    }

    /**
     * Gets the 2-letter language code for a player (e.g., "en", "de")
     *
     * @param playerId Player's UUID
     * @return Language code (default: "de")
     */
    public static String getLanguageCode(UUID playerId) {
        PlayerLanguageData data = playerLanguages.get(playerId);
        return data != null ? data.languageCode : DEFAULT_LANGUAGE;
    }

    /**
     * Gets the full Minecraft language code for a player (e.g., "en_us", "de_de")
     *
     * @param playerId Player's UUID
     * @return Minecraft language code (default: "de_de")
     */
    public static String getMinecraftLanguage(UUID playerId) {
        PlayerLanguageData data = playerLanguages.get(playerId);
        // The default is spelled out here, separate from DEFAULT_LANGUAGE, so both must change
        // together.
        return data != null ? data.minecraftLanguage : "de_de";
    }

    /**
     * Gets the TTS voice for a player's language
     *
     * @param playerId Player's UUID
     * @return Voice model name (default: "de_DE-thorsten-medium")
     */
    public static String getTTSVoice(UUID playerId) {
        PlayerLanguageData data = playerLanguages.get(playerId);
        return data != null ? data.ttsVoice : DEFAULT_VOICE;
    }

    /**
     * Checks if a player's language is English
     *
     * @param playerId Player's UUID
     * @return true if player speaks English, false otherwise
     */
    public static boolean isEnglish(UUID playerId) {
        // Compares the extracted code, so "en_us", "en_gb" and plain "en" all count.
        return "en".equals(getLanguageCode(playerId));
    }

    /**
     * Checks if a player's language is German
     *
     * @param playerId Player's UUID
     * @return true if player speaks German, false otherwise
     */
    public static boolean isGerman(UUID playerId) {
        return "de".equals(getLanguageCode(playerId));
    }

    /**
     * Checks if a player has been registered with language data
     *
     * @param playerId Player's UUID
     * @return true if language data exists for this player
     */
    public static boolean hasLanguageData(UUID playerId) {
        return playerLanguages.containsKey(playerId);
    }

    /**
     * Removes a player's language data
     *
     * @param playerId Player's UUID
     */
    public static void removePlayer(UUID playerId) {
        playerLanguages.remove(playerId);
        LOGGER.debug("[PlayerLanguageManager] Removed language data for {}", playerId);
    }

    /**
     * Extracts the language code from a Minecraft language code
     * Examples: "en_us" -> "en", "de_de" -> "de", "fr_fr" -> "fr"
     *
     * @param minecraftLanguage Full Minecraft language code
     * @return Lowercased part before the first underscore, or the whole lowercased code
     */
    private static String extractLanguageCode(String minecraftLanguage) {
        if (minecraftLanguage == null || minecraftLanguage.isEmpty()) {
            return DEFAULT_LANGUAGE;
        }

        // Minecraft language codes are typically language, underscore, region
        // e.g., "en_us", "de_de", "fr_fr"
        // We extract the part before the underscore (language code)
        String lower = minecraftLanguage.toLowerCase();
        int underscoreIdx = lower.indexOf('_');
        // Greater than zero, so a leading underscore such as "_us" keeps the whole string instead
        // of returning "".
        if (underscoreIdx > 0) {
            return lower.substring(0, underscoreIdx);
        }

        // Codes without an underscore are kept whole, so "de" stays "de".
        return lower;
    }

    /**
     * Inner class to store language data per player
     */
    private record PlayerLanguageData(String minecraftLanguage, String languageCode, String ttsVoice) {}
}
