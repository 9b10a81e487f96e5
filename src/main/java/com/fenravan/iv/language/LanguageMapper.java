package com.fenravan.iv.language;

import com.fenravan.iv.IntelligentVillagers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps Minecraft language codes to TTS language and voice names and
 * Ollama language codes.
 *
 * <p><b>Voice selection:</b> Minecraft language code → supported voice models
 *
 * <p><b>Ollama forwarding:</b> Minecraft language code → Ollama-friendly
 * 2-letter code.
 *
 * <p>Supports: de_de (German), en_us (English US), en_gb (English UK),
 * fr_fr (French), es_es (Spanish), hr_hr (Croatian), and fallback to German
 * for unsupported languages.
 */
public class LanguageMapper {

    /**
     * Maps Minecraft language codes to TTS and Ollama configurations
     *
     * Format: "minecraft_language_code" -> {
     *   "ollama_lang": "2-letter ISO 639-1 code",
     *   "voice_models": ["model1", "model2", ...],
     *   "display_name": "Human readable name"
     * }
     */
    private static final Map<String, LanguageConfig> LANGUAGE_MAP = new LinkedHashMap<>();

    static {
        // German
        LANGUAGE_MAP.put("de_de", new LanguageConfig(
            "de",
            new String[]{ "de_DE-thorsten-medium", "de_DE-thorsten-high", "de_DE-thorsten-low", "de_DE-eva_k-x_low" },
            "German - Deutsch"
        ));
        // Bare two-letter keys let a base-code lookup ("de" split from "de_at") hit the same
        // config as the full code.
        LANGUAGE_MAP.put("de", new LanguageConfig(
            "de",
            new String[]{ "de_DE-thorsten-medium", "de_DE-thorsten-high", "de_DE-thorsten-low", "de_DE-eva_k-x_low" },
            "German - Deutsch"
        ));

        // English (US)
        LANGUAGE_MAP.put("en_us", new LanguageConfig(
            "en",
            new String[]{ "en_US-lessac-medium", "en_US-lessac-low", "en_US-hfc_female-medium", "en_GB-alan-medium", "en_GB-alan-low" },
            "English (US)"
        ));

        // English (UK)
        LANGUAGE_MAP.put("en_gb", new LanguageConfig(
            "en",
            new String[]{ "en_GB-alan-medium", "en_GB-alan-low", "en_US-lessac-medium", "en_US-lessac-low", "en_US-hfc_female-medium" },
            "English (GB)"
        ));

        // Generic English fallback
        LANGUAGE_MAP.put("en", new LanguageConfig(
            "en",
            new String[]{ "en_US-lessac-medium", "en_US-lessac-low", "en_GB-alan-medium", "en_GB-alan-low", "en_US-hfc_female-medium" },
            "English"
        ));

        // French
        LANGUAGE_MAP.put("fr_fr", new LanguageConfig(
            "fr",
            new String[]{ "fr_FR-siwis-medium", "fr_FR-tom-medium" },
            "French - Français"
        ));
        LANGUAGE_MAP.put("fr", new LanguageConfig(
            "fr",
            new String[]{ "fr_FR-siwis-medium", "fr_FR-tom-medium" },
            "French - Français"
        ));

        // Spanish
        LANGUAGE_MAP.put("es_es", new LanguageConfig(
            "es",
            new String[]{ "es_ES-carlos-medium", "es_ES-mls-medium" },
            "Spanish - Español"
        ));
        LANGUAGE_MAP.put("es", new LanguageConfig(
            "es",
            new String[]{ "es_ES-carlos-medium", "es_ES-mls-medium" },
            "Spanish - Español"
        ));

        // Croatian (uses English voices)
        LANGUAGE_MAP.put("hr_hr", new LanguageConfig(
            "hr",
            new String[]{ "en_US-lessac-medium", "en_GB-alan-medium", "en_US-lessac-low" },
            "Croatian - Hrvatski"
        ));
        LANGUAGE_MAP.put("hr", new LanguageConfig(
            "hr",
            new String[]{ "en_US-lessac-medium", "en_GB-alan-medium", "en_US-lessac-low" },
            "Croatian - Hrvatski"
        ));
    }

    /**
     * Gets the best TTS voice model for a given Minecraft language code
     *
     * @param minecraftLanguage Minecraft language code (e.g., "de_de", "en_us", "fr_fr")
     * @return Voice model name (e.g., "de_DE-thorsten-medium")
     */
    public static String getTTSVoiceForLanguage(String minecraftLanguage) {
        if (minecraftLanguage == null || minecraftLanguage.isEmpty()) {
            IntelligentVillagers.LOGGER.warn("[LanguageMapper] No language provided, using default");
            return "de_DE-thorsten-medium";
        }

        // Uses the default locale rather than Locale.ROOT, unlike EffectiveLanguage.normalize, so
        // results can differ under locales with special case rules.
        String langLower = minecraftLanguage.toLowerCase();
        LanguageConfig config = LANGUAGE_MAP.get(langLower);

        if (config != null) {
            IntelligentVillagers.LOGGER.info("[LanguageMapper] Mapped {} to TTS: {}", minecraftLanguage, config.displayName);
            // Index 0 is the preferred voice; every entry has a non-empty array, so this never
            // throws.
            return config.voiceModels[0]; // Return first (preferred) voice
        }

        // Try language base (e.g., "en" for "en_us")
        String baseLang = langLower.split("_")[0];
        config = LANGUAGE_MAP.get(baseLang);
        if (config != null) {
            IntelligentVillagers.LOGGER.info("[LanguageMapper] Mapped {} (base: {}) to TTS: {}", minecraftLanguage, baseLang, config.voiceModels[0]);
            return config.voiceModels[0];
        }

        // Final fallback: German with Thorsten
        IntelligentVillagers.LOGGER.warn("[LanguageMapper] Language {} not supported, falling back to German Thorsten", minecraftLanguage);
        // Unknown languages get a German voice, not the en_us fallback used by EffectiveLanguage.
        return "de_DE-thorsten-medium";
    }

    /**
     * Gets all supported voice models for a given Minecraft language
     *
     * @param minecraftLanguage Minecraft language code
     * @return Array of supported voice model names (best first)
     */
    public static String[] getVoiceModelsForLanguage(String minecraftLanguage) {
        if (minecraftLanguage == null || minecraftLanguage.isEmpty()) {
            return new String[]{ "de_DE-thorsten-medium" };
        }

        String langLower = minecraftLanguage.toLowerCase();
        LanguageConfig config = LANGUAGE_MAP.get(langLower);

        if (config != null) {
            // Returns the shared array from the map, so callers that write to it change the table
            // for everyone.
            return config.voiceModels;
        }

        // Try language base
        String baseLang = langLower.split("_")[0];
        config = LANGUAGE_MAP.get(baseLang);
        if (config != null) {
            return config.voiceModels;
        }

        // Fallback German
        return new String[]{ "de_DE-thorsten-medium" };
    }

    /**
     * Gets the Ollama-compatible language code for a Minecraft language.
     *
     * Examples:
     * - "de_de" → "de"
     * - "en_us" → "en"
     * - "en_gb" → "en"
     * - "fr_fr" → "fr"
     *
     * @param minecraftLanguage Minecraft language code
     * @return ISO 639-1 language code for Ollama
     */
    public static String getOllamaLanguageCode(String minecraftLanguage) {
        if (minecraftLanguage == null || minecraftLanguage.isEmpty()) {
            // Null or empty maps to "de", while unknown non-empty codes also end at "de" below.
            return "de"; // Default German
        }

        String langLower = minecraftLanguage.toLowerCase();
        LanguageConfig config = LANGUAGE_MAP.get(langLower);

        if (config != null) {
            return config.ollamaLanguageCode;
        }

        // Try language base
        String baseLang = langLower.split("_")[0];
        config = LANGUAGE_MAP.get(baseLang);
        if (config != null) {
            return config.ollamaLanguageCode;
        }

        // Fallback
        return "de";
    }

    /**
     * Gets a human-readable language name
     *
     * @param minecraftLanguage Minecraft language code
     * @return Display name
     */
    public static String getLanguageDisplayName(String minecraftLanguage) {
        if (minecraftLanguage == null || minecraftLanguage.isEmpty()) {
            return "German - Deutsch (Default)";
        }

        String langLower = minecraftLanguage.toLowerCase();
        LanguageConfig config = LANGUAGE_MAP.get(langLower);

        if (config != null) {
            return config.displayName;
        }

        // Try language base
        String baseLang = langLower.split("_")[0];
        config = LANGUAGE_MAP.get(baseLang);
        if (config != null) {
            return config.displayName;
        }

        // Unlike the other lookups, an unknown code is echoed back with a marker instead of
        // defaulting to German.
        return minecraftLanguage + " (unsupported)";
    }

    /**
     * Selects voices for a language from the available ones.
     *
     * @param minecraftLanguage Minecraft language code
     * @param availableVoices Set of all available local voice models
     * @return The first available preferred model as a single-element array, otherwise all
     *         available voices, otherwise the preferred models
     */
    public static String[] findAvailableVoiceForLanguage(String minecraftLanguage, Set<String> availableVoices) {
        // Get preferred models for this language
        String[] preferredModels = getVoiceModelsForLanguage(minecraftLanguage);

        // Find first preferred model that's actually available
        for (String model : preferredModels) {
            // Walks preferred models in order, so the first installed one wins: for en_gb with
            // only "en_US-lessac-low" installed, that is the result.
            if (availableVoices.contains(model)) {
                return new String[] { model };
            }
        }

        // If none available, return all that are available (fallback, any language)
        List<String> fallbackVoices = new ArrayList<>();
        // Any installed voice qualifies here, whatever its language; iteration order follows the
        // Set passed in.
        for (String voice : availableVoices) {
            fallbackVoices.add(voice);
        }

        if (!fallbackVoices.isEmpty()) {
            IntelligentVillagers.LOGGER.warn("[LanguageMapper] No voices for language {} available, using: {}",
                minecraftLanguage, fallbackVoices.get(0));
            return fallbackVoices.toArray(new String[0]);
        }

        // None available at all, return preferred models anyway
        return preferredModels;
    }

    /**
     * Gets all supported languages
     *
     * @return Set of supported language codes
     */
    public static Set<String> getSupportedLanguages() {
        // A live view of the map, so callers that remove through it change the mapping.
        return LANGUAGE_MAP.keySet();
    }

    /**
     * Logs all supported languages
     */
    public static void logSupportedLanguages() {
        IntelligentVillagers.LOGGER.info("[LanguageMapper] ========== SUPPORTED LANGUAGES ==========");
        for (Map.Entry<String, LanguageConfig> entry : LANGUAGE_MAP.entrySet()) {
            LanguageConfig config = entry.getValue();
            StringBuilder voices = new StringBuilder();
            for (int i = 0; i < config.voiceModels.length; i++) {
                if (i > 0) voices.append(", ");
                voices.append(config.voiceModels[i]);
            }
            IntelligentVillagers.LOGGER.info("[LanguageMapper]   {} -> Ollama: '{}' | Voices: {}",
                entry.getKey(), config.ollamaLanguageCode, voices);
        }
        IntelligentVillagers.LOGGER.info("[LanguageMapper] ==========================================");
    }

    /**
     * Config for a language
     */
    private static class LanguageConfig {
        /**
         * Fields are assigned once in the constructor and never changed afterwards.
         */
        String ollamaLanguageCode;  // ISO 639-1 code (e.g., "en", "de", "fr")
        String[] voiceModels;       // Available voice models for this language
        String displayName;

        LanguageConfig(String ollamaLanguageCode, String[] voiceModels, String displayName) {
            this.ollamaLanguageCode = ollamaLanguageCode;
            this.voiceModels = voiceModels;
            this.displayName = displayName;
        }
    }
}
