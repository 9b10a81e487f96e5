/*
 * On the client distribution, when a server starts, picks a TTS voice from the player's Minecraft
 * language and writes it to the voice config. onServerStarted checks the auto-selection switch.
 * getMinecraftLanguage reads the client language through AutoLanguageSelectorClient and falls back
 * to VoiceChatConfig.LANGUAGE. selectLanguageForServer maps the language through LanguageMapper
 * and logs the results, and updateConfigWithSelectedLanguage stores the voice. Failures are logged
 * rather than propagated out of the event handler.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.event.exception.EventException;
import com.fenravan.iv.language.LanguageMapper;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Automatically selects the TTS voice based on Minecraft client language.
 * Client-only access goes through {@link AutoLanguageSelectorClient}.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class AutoLanguageSelector {

    /**
     * Auto-select voice when server starts (client only).
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // With the switch off, neither the language lookup nor any config write happens.
        if (!VoiceChatConfig.AUTO_LANGUAGE_SELECTION.get()) {
            IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Auto language selection disabled, skipping");
            return;
        }

        try {
            String minecraftLanguage = getMinecraftLanguage();
            // Reached only when the config fallback is also null or empty, because a non-empty
            // client language is returned earlier.
            if (minecraftLanguage == null || minecraftLanguage.isEmpty()) {
                throw new EventException("AutoLanguageSelector", "No language detected");
            }
            selectLanguageForServer(minecraftLanguage);
        } catch (EventException e) {
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelector] 🔴 Event error: {}", e.getMessage());
        } catch (NullPointerException e) {
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelector] 🔴 Null pointer: {}", e.getMessage());
        } catch (Exception e) {
            // RuntimeExceptions rethrown by updateConfigWithSelectedLanguage land here. A config
            // failure is therefore logged twice: once inside that method and once as an unexpected
            // error.
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelector] 🔴 Unexpected error during auto language selection: {}", e.getMessage());
            IntelligentVillagers.LOGGER.debug("[AutoLanguageSelector] Full stack trace:", e);
        }
    }

    /**
     * Get the Minecraft client language, falling back to the configured language.
     */
    private static String getMinecraftLanguage() {
        // Guards the client-only call; on any other distribution the config language is returned
        // directly.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                String langCode = AutoLanguageSelectorClient.getClientLanguage();
                if (langCode != null && !langCode.isEmpty()) {
                    IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Detected Minecraft language: {}", langCode);
                    return langCode;
                }
            } catch (Exception e) {
                // A failed client lookup is logged only at debug level and falls through to the
                // config value.
                IntelligentVillagers.LOGGER.debug("[AutoLanguageSelector] Could not get client language: {}", e.getMessage());
            }
        }

        // The config value is returned as is, even when empty; onServerStarted then rejects it.
        String configLanguage = VoiceChatConfig.LANGUAGE.get();
        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Using fallback language from config: {}", configLanguage);
        return configLanguage;
    }

    /**
     * Select the appropriate language and voice based on Minecraft language.
     */
    private static void selectLanguageForServer(String minecraftLanguage) {
        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] ========== AUTO LANGUAGE SELECTION ==========");
        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Minecraft Language: {}", minecraftLanguage);

        String selectedVoice = LanguageMapper.getTTSVoiceForLanguage(minecraftLanguage);
        String ollamaLanguage = LanguageMapper.getOllamaLanguageCode(minecraftLanguage);
        String displayName = LanguageMapper.getLanguageDisplayName(minecraftLanguage);

        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Display Name: {}", displayName);
        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Selected TTS Voice: {}", selectedVoice);
        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] Ollama Language Code: {}", ollamaLanguage);

        updateConfigWithSelectedLanguage(minecraftLanguage, selectedVoice, ollamaLanguage);
        IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] ==========================================");
    }

    /**
     * Update configuration with selected language settings.
     */
    private static void updateConfigWithSelectedLanguage(String minecraftLanguage, String selectedVoice, String ollamaLanguage) {
        try {
            // A null or empty voice is refused before either key is touched, leaving both voice
            // settings as they were.
            if (selectedVoice == null || selectedVoice.isEmpty()) {
                throw new EventException("AutoLanguageSelector", "Selected voice is null or empty");
            }

            VoiceChatConfig.DEFAULT_CITIZEN_VOICE.set(selectedVoice);
            IntelligentVillagers.LOGGER.debug("[AutoLanguageSelector] Updated DEFAULT_CITIZEN_VOICE to: {}", selectedVoice);

            // Both keys get the same voice. If this second set fails, DEFAULT_CITIZEN_VOICE has
            // already been changed.
            VoiceChatConfig.TTS_VOICE.set(selectedVoice);
            IntelligentVillagers.LOGGER.debug("[AutoLanguageSelector] Updated TTS_VOICE to: {}", selectedVoice);

            IntelligentVillagers.LOGGER.debug("[AutoLanguageSelector] Minecraft language: {}", minecraftLanguage);
            IntelligentVillagers.LOGGER.info("[AutoLanguageSelector] ✓ Configuration updated successfully");

        } catch (EventException e) {
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelector] 🔴 Configuration event error: {}", e.getMessage());
            // Each failure is wrapped in a RuntimeException, which onServerStarted's general
            // Exception branch catches.
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelector] 🔴 Null pointer updating config: {}", e.getMessage());
            throw new RuntimeException(e);
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelector] 🔴 Failed to update configuration: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Log available languages for debugging.
     */
    public static void logAvailableLanguages() {
        // Delegates the listing and its output entirely to LanguageMapper.
        LanguageMapper.logSupportedLanguages();
    }
}
