package com.fenravan.iv.tts;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Maps a Minecraft client language code (e.g. "en_us", "de_de", "fr_fr") to a
 * voice + language instruction prefix for cloud TTS. If a language is not
 * listed we fall back to "alloy" with a generic "Speak in ..." prefix.
 */
public final class TTSVoiceLanguageMapper {

    /** A resolved voice + spoken-language instruction prefix. */
    public record CloudVoice(String voice, String languagePrefix) {}

    /**
     * Empty prefix: English-like fallback for null, empty or unreadable input.
     */
    private static final CloudVoice DEFAULT = new CloudVoice("alloy", "");

    private TTSVoiceLanguageMapper() {}

    /**
     * Returns a {@link CloudVoice} for a given MC language code. Pass the
     * "code" half of the locale (lower-case, e.g. "en_us", "de_de", "fr_fr").
     */
    public static CloudVoice forLanguage(String mcLanguageCode) {
        if (mcLanguageCode == null || mcLanguageCode.isEmpty()) return DEFAULT;
        String base = mcLanguageCode.toLowerCase(Locale.ROOT);
        // Accepts "_" or "-" as separator; a leading separator (sep 0) keeps the whole string,
        // e.g. "_x" stays "_x".
        int sep = base.indexOf('_');
        if (sep < 0) sep = base.indexOf('-');
        // Only the language half is used, so "en_gb" and "en_us" both resolve to "en".
        String lang = sep > 0 ? base.substring(0, sep) : base;

        return switch (lang) {
            // German
            case "de"        -> new CloudVoice("onyx",   "Sprich auf Deutsch: ");
            // English
            case "en"        -> new CloudVoice("alloy",  "");
            // French
            case "fr"        -> new CloudVoice("nova",   "Parle français : ");
            // Spanish
            case "es"        -> new CloudVoice("shimmer","Habla en español: ");
            // Italian
            case "it"        -> new CloudVoice("nova",   "Parla in italiano: ");
            // Portuguese
            case "pt"        -> new CloudVoice("fable",  "Fale em português: ");
            // Other European
            case "nl"        -> new CloudVoice("onyx",   "Spreek Nederlands: ");
            case "pl"        -> new CloudVoice("echo",   "Mów po polsku: ");
            case "ru"        -> new CloudVoice("echo",   "Говори по-русски: ");
            case "hr"        -> new CloudVoice("echo",   "Govori na hrvatskom: ");
            case "cs"        -> new CloudVoice("fable",  "Mluv česky: ");
            case "sk"        -> new CloudVoice("fable",  "Hovor po slovensky: ");
            case "tr"        -> new CloudVoice("shimmer","Türkçe konuş: ");
            // Asian
            case "ja"        -> new CloudVoice("nova",   "日本語で話して: ");
            case "zh"        -> new CloudVoice("shimmer","用中文说: ");
            case "ko"        -> new CloudVoice("nova",   "한국어로 말해: ");
            // Nordic
            case "sv"        -> new CloudVoice("alloy",  "Tala på svenska: ");
            case "no"        -> new CloudVoice("alloy",  "Snakk norsk: ");
            case "da"        -> new CloudVoice("alloy",  "Tal dansk: ");
            case "fi"        -> new CloudVoice("echo",   "Puhu suomeksi: ");
            case "hu"        -> new CloudVoice("fable",  "Beszélj magyarul: ");
            // Unlisted codes keep their raw language, e.g. "el_gr" gives the prefix "Speak in el:
            // ".
            default          -> new CloudVoice("alloy",  "Speak in " + lang + ": ");
        };
    }

    /** Convenience method that reads from the local Minecraft client. */
    public static CloudVoice forCurrentClient() {
        // Throwable is caught so an unavailable client, such as on a dedicated server, falls back
        // to DEFAULT instead of failing.
        try {
            String code = Minecraft.getInstance()
                .getLanguageManager().getSelected();
            return forLanguage(code);
        } catch (Throwable ignore) {
            return DEFAULT;
        }
    }

    /**
     * Convenience method — pick a sensible voice from a Piper voice id like
     * "de_DE-thorsten-high" by extracting the language prefix.
     */
    public static CloudVoice forPiperVoice(String piperVoice) {
        if (piperVoice == null || piperVoice.length() < 2) return DEFAULT;
        // Piper voice IDs typically start with "ll_CC-..." → language is "ll".
        int dash = piperVoice.indexOf('-');
        String head = dash > 0 ? piperVoice.substring(0, dash) : piperVoice;
        return forLanguage(head);
    }
}
