package com.fenravan.iv.language;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;

/**
 * Helper class for managing multilingual persona strings.
 *
 * Supports placeholder substitution:
 * - {LANGUAGE} - English language name (German, English, French, etc.)
 * - {LANGUAGE_NATIVE} - Native language name (Deutsch, English, Français, etc.)
 * - {LANGUAGE_CODE} - ISO 639-1 language code (de, en, fr, etc.)
 *
 * Example: "You are a chatty villager. ALWAYS answer in {LANGUAGE}."
 * With lang=de: "You are a chatty villager. ALWAYS answer in German."
 */
public class PersonaLanguageHelper {

    /**
     * Gets human-readable English language name for a language code
     */
    public static String getLanguageName(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return "English";
        }

        // Only two-letter codes match; a full code like "de_de" falls to default and becomes
        // "DE_DE".
        switch (languageCode.toLowerCase()) {
            case "de": return "German";
            case "en": return "English";
            case "fr": return "French";
            case "es": return "Spanish";
            case "it": return "Italian";
            case "ja": return "Japanese";
            case "pt": return "Portuguese";
            case "ru": return "Russian";
            case "zh": return "Chinese";
            case "ko": return "Korean";
            // Unknown codes are uppercased, so "hr" becomes "HR".
            default: return languageCode.toUpperCase();
        }
    }

    /**
     * Gets human-readable native language name for a language code
     */
    public static String getNativeLanguageName(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return "English";
        }

        switch (languageCode.toLowerCase()) {
            case "de": return "Deutsch";
            case "en": return "English";
            case "fr": return "Français";
            case "es": return "Español";
            case "it": return "Italiano";
            // Non-Latin names need the source and log encodings to be UTF-8 to come out intact.
            case "ja": return "日本語";
            case "pt": return "Português";
            case "ru": return "Русский";
            case "zh": return "中文";
            case "ko": return "한국어";
            default: return languageCode.toUpperCase();
        }
    }

    /**
     * Replaces language placeholders in a persona string
     *
     * Supported placeholders:
     * - {LANGUAGE} - English name (e.g., "German")
     * - {LANGUAGE_NATIVE} - Native name (e.g., "Deutsch")
     * - {LANGUAGE_CODE} - Code (e.g., "de")
     * - {LANG} - Short form of LANGUAGE
     * - {LANG_NATIVE} - Short form of LANGUAGE_NATIVE
     * - {LANG_CODE} - Short form of LANGUAGE_CODE
     *
     * @param persona The persona string with placeholders
     * @param languageCode The Minecraft language code (e.g., "de_de", "fr_fr")
     * @return The persona with placeholders replaced
     */
    public static String substituteLanguagePlaceholders(String persona, String languageCode) {
        if (persona == null || persona.isEmpty()) {
            return persona;
        }

        // Fallback if no language code provided
        if (languageCode == null || languageCode.isEmpty()) {
            // Empty input is mapped as "en", giving English, whereas LanguageMapper alone would
            // return "de" for an empty code.
            languageCode = "en";
        }

        // Map Minecraft language code to Ollama language code (de_de -> de, en_us -> en, etc.)
        String ollamaLanguageCode = com.fenravan.iv.language.LanguageMapper.getOllamaLanguageCode(languageCode);

        String result = persona;

        // Full forms
        result = result.replace("{LANGUAGE}", getLanguageName(ollamaLanguageCode));
        result = result.replace("{LANGUAGE_NATIVE}", getNativeLanguageName(ollamaLanguageCode));
        // Inserts the mapped code such as "de", not the Minecraft code passed in.
        result = result.replace("{LANGUAGE_CODE}", ollamaLanguageCode);

        // Short forms
        result = result.replace("{LANG}", getLanguageName(ollamaLanguageCode));
        result = result.replace("{LANG_NATIVE}", getNativeLanguageName(ollamaLanguageCode));
        result = result.replace("{LANG_CODE}", ollamaLanguageCode);

        return result;
    }

    /**
     * Gets the default persona with language placeholders substituted
     * for the given language.
     *
     * @param minecraftLanguageCode The Minecraft language code (e.g., "de_de", "fr_fr")
     * @return The persona with placeholders replaced
     */
    public static String getDefaultPersona(String minecraftLanguageCode) {
        String basePersona = VoiceChatConfig.DEFAULT_PERSONA.get();
        // Computed only for the debug log; the substitution redoes the mapping itself.
        String ollamaLanguage = com.fenravan.iv.language.LanguageMapper.getOllamaLanguageCode(minecraftLanguageCode);
        // Receives the Minecraft code, not ollamaLanguage, since the substitution maps it again.
        String persona = substituteLanguagePlaceholders(basePersona, minecraftLanguageCode);

        IntelligentVillagers.LOGGER.debug("[PersonaLanguageHelper] Generated persona for {} (Ollama: {}): {}",
            minecraftLanguageCode, ollamaLanguage, persona);

        return persona;
    }

    /**
     * Gets the default persona with language placeholders substituted.
     * Uses the language configured in VoiceChatConfig.LANGUAGE.
     */
    public static String getDefaultPersona() {
        return getDefaultPersona(VoiceChatConfig.LANGUAGE.get());
    }

    /**
     * Checks if a persona string contains language placeholders
     */
    public static boolean hasLanguagePlaceholders(String persona) {
        if (persona == null) {
            return false;
        }

        return persona.contains("{LANGUAGE}") ||
               persona.contains("{LANGUAGE_NATIVE}") ||
               persona.contains("{LANGUAGE_CODE}") ||
               persona.contains("{LANG}") ||
               persona.contains("{LANG_NATIVE}") ||
               persona.contains("{LANG_CODE}");
    }

    /**
     * Generates a suggested persona for a language (fallback if no placeholder wanted)
     */
    public static String getPersonaSuggestion(String languageCode) {
        if (languageCode == null || languageCode.isEmpty()) {
            return "You are a helpful villager. Answer in English.";
        }

        String langName = getLanguageName(languageCode);

        // Expects a two-letter code; "de_de" takes the default branch with name "DE_DE".
        switch (languageCode.toLowerCase()) {
            case "de":
                return "Du bist ein hilfreicher Dorfbewohner. Antworte kurz und freundlich auf Deutsch.";
            case "en":
                return "You are a helpful villager. Answer shortly and friendly in English.";
            case "fr":
                return "Vous êtes un villageois utile. Répondez brièvement et amicalement en français.";
            case "es":
                return "Eres un aldeano útil. Responde breve y amistosamente en español.";
            case "it":
                return "Sei un villaggio utile. Rispondi brevemente e amichevolmente in italiano.";
            default:
                return "You are a helpful villager. Answer shortly and friendly in " + langName + ".";
        }
    }
}
