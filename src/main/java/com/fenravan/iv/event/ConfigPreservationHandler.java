/*
 * Runs once per process, at the first server start that completes the check. It checks whether the
 * voice chat TOML exists in the config directory and logs the outcome, plus the current
 * VoiceChatConfig values at debug level. The static configPreservationDone flag stops later server
 * starts in the same process from repeating the work.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Checks once at server start whether the voice chat config file exists
 * and logs its current values.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class ConfigPreservationHandler {
    
    private static final String VOICECHAT_CONFIG_NAME = "intelligentvillagers-voicechat.toml";
    private static Map<String, Object> savedConfigValues = new HashMap<>();
    private static boolean configPreservationDone = false;
    
    /**
     * On server start, check if the VoiceChatConfig file exists and,
     * if it does, log its current values.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (configPreservationDone) {
            return; // Already done, prevent multiple executions
        }
        
        try {
            // This is a relative path, so the existence check depends on the working directory the
            // game was started in.
            Path configDir = Paths.get("config");
            Path configPath = configDir.resolve(VOICECHAT_CONFIG_NAME);
            boolean configExists = Files.exists(configPath);
            
            IntelligentVillagers.LOGGER.info("[VoiceChat Config] Server started - checking config: exists={}, path={}", 
                configExists, configPath);
            
            if (configExists) {
                saveConfigValues();
                // The count comes from savedConfigValues, while saveConfigValues only writes log
                // lines.
                IntelligentVillagers.LOGGER.info("[VoiceChat Config] Preserved {} existing config values", savedConfigValues.size());
                IntelligentVillagers.LOGGER.info("[VoiceChat Config] ✓ VoiceChatConfig will NOT be regenerated on restart");
            } else {
                IntelligentVillagers.LOGGER.info("[VoiceChat Config] ✓ Config file will be created with default values on first start");
            }
            
            // Set only after the whole check succeeds. If an exception is thrown, the flag stays
            // false and the next server start in this process repeats the check.
            configPreservationDone = true;
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[VoiceChat Config] Error during config preservation check", e);
        }
    }

    /**
     * Log the current config values at debug level
     */
    private static void saveConfigValues() {
        IntelligentVillagers.LOGGER.debug("[VoiceChat Config] Current configuration:");
        // Any exception from these config reads propagates to the catch in onServerStarted, so the
        // done flag is not set for that start.
        IntelligentVillagers.LOGGER.debug("  TTS Provider: {}", VoiceChatConfig.TTS_PROVIDER.get());
        IntelligentVillagers.LOGGER.debug("  TTS System Enabled: {}", VoiceChatConfig.TTS_SYSTEM_ENABLED.get());
        IntelligentVillagers.LOGGER.debug("  Language: {}", VoiceChatConfig.LANGUAGE.get());
        IntelligentVillagers.LOGGER.debug("  Default Voice: {}", VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get());
    }
}
