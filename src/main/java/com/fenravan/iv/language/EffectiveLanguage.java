package com.fenravan.iv.language;

import com.fenravan.iv.config.LocalAIConfig;

import java.util.Locale;

/**
 * Resolves the LLM/TTS language the mod should actually serve.
 *
 * <p>Priority:
 * <ol>
 *   <li>{@link LocalAIConfig#getLanguageOverride()} — explicit language override
 *       from the config.</li>
 *   <li>The Minecraft client's currently selected language (via
 *       {@code Minecraft.getInstance().getLanguageManager().getSelected()}).</li>
 *   <li>Fallback: <code>en_us</code>.</li>
 * </ol>
 */
public final class EffectiveLanguage {
    public static final String FALLBACK = "en_us";

    private EffectiveLanguage() {}

    /** Returns the effective language code: the normalized override if set, otherwise Minecraft's language. */
    public static String get() {
        // A blank override counts as unset, so an empty config value falls through to Minecraft's
        // language instead of resolving to "".
        String override = LocalAIConfig.getLanguageOverride();
        if (override != null && !override.isBlank()) {
            return normalize(override);
        }
        return minecraftLanguage();
    }

    /** Returns true if the user hasn't overriden the language — i.e. we follow Minecraft. */
    public static boolean isFollowingMinecraft() {
        String override = LocalAIConfig.getLanguageOverride();
        return override == null || override.isBlank();
    }

    /** Returns the raw Minecraft language code (e.g. <code>fr_fr</code>), or the
     *  fallback if Minecraft is not yet initialised / no language selected. */
    public static String minecraftLanguage() {
        // Minecraft client classes are touched only inside this try, so a call before the client
        // exists, or on a side without it, lands in the catch and returns en_us.
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getLanguageManager() == null) return FALLBACK;
            String selected = mc.getLanguageManager().getSelected();
            if (selected == null || selected.isBlank()) return FALLBACK;
            return normalize(selected);
        } catch (Throwable t) {
            return FALLBACK;
        }
    }

    /** Returns the Ollama language code (e.g. <code>fr</code>, <code>de</code>) derived
     *  from the effective language via {@link LanguageMapper}. */
    public static String ollamaLanguageCode() {
        return LanguageMapper.getOllamaLanguageCode(get());
    }

    /** Returns the selected TTS voice, or the best voice for the effective language. */
    public static String voice() {
        // An explicit voice wins even if it belongs to another language than the effective one.
        String chosen = LocalAIConfig.getSelectedVoice();
        if (chosen != null && !chosen.isBlank()) return chosen;
        return LanguageMapper.getTTSVoiceForLanguage(get());
    }

    /** Human-readable name (e.g. "French - Français") for display. */
    public static String displayName() {
        return LanguageMapper.getLanguageDisplayName(get());
    }

    /**
     * Trims after lowercasing, so " FR_FR " becomes "fr_fr" and matches the lowercase
     * LanguageMapper keys.
     */
    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT).trim();
    }
}
