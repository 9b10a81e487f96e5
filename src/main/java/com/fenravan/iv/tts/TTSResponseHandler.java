/*
 * Turns a villager's reply text into synthesized audio bytes through one shared Piper client,
 * after a chain of guards: the global TTS switch, the player's local Piper switch, the Piper
 * availability probe and a per-NPC cooldown. The probe starts once in the static initializer when
 * the class loads. Its result lives in two volatile flags, and requests that arrive before it
 * finishes wait on a shared lock for up to one second. Each skipped guard and each synthesis
 * exception yields an empty byte array rather than an exception, and the status methods read the
 * same flags.
 */
package com.fenravan.iv.tts;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.config.VoiceChatConfig;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.LivingEntity;

/**
 * TTS Response Handler for Intelligent Villagers
 * Handles AI response to audio conversion with comprehensive status checking
 */
public class TTSResponseHandler {
    
    private static final TTSPiperClient PIPER_CLIENT = new TTSPiperClient();
    /**
     * Volatile so request threads see the probe result without taking a lock; piperCheckComplete
     * becomes true once a probe finishes and is never set back to false.
     */
    private static volatile boolean piperAvailable = false;
    private static volatile boolean piperCheckComplete = false;
    private static final Object PIPER_CHECK_LOCK = new Object();
    
    // Initialize Piper availability check asynchronously
    static {
        // The probe is asynchronous, so class loading does not block on it, and piperAvailable
        // stays false until it completes.
        PIPER_CLIENT.isAvailable().thenAccept(available -> {
            piperAvailable = available;
            piperCheckComplete = true;
            if (available) {
                IntelligentVillagers.LOGGER.info("[TTS] ✓ Piper TTS (Offline CLI Mode) is available and ready!");
                IntelligentVillagers.LOGGER.info("[TTS] All text-to-speech will be processed locally - NO external services used");
            } else {
                IntelligentVillagers.LOGGER.warn("[TTS] ✗ Piper TTS is NOT available");
                IntelligentVillagers.LOGGER.warn("[TTS] OFFLINE TTS disabled. Citizens will NOT speak.");
                IntelligentVillagers.LOGGER.warn("[TTS] Solution: Ensure Piper binary is installed at: run/piper_cache/piper.exe");
                IntelligentVillagers.LOGGER.warn("[TTS] If you see 'DLL not found' errors, install Visual C++ Redistributable:");
                IntelligentVillagers.LOGGER.warn("[TTS] https://aka.ms/vs/17/release/vc_redist.x64.exe");
            }
            // Notify only after both flags are written, so a thread woken from the one-second wait
            // reads the final result.
            synchronized (PIPER_CHECK_LOCK) {
                PIPER_CHECK_LOCK.notifyAll();
            }
        });
    }
    
    /**
     * Convert AI response to speech audio using voice based on citizen's nation
     */
    public static CompletableFuture<byte[]> convertResponseToSpeech(String npcName, String citizenName,
                                                                    String entityType, String nationName,
                                                                    String responseText, LivingEntity entity) {
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            if (VoiceChatConfig.DEBUG_MODE.get()) {
                IntelligentVillagers.LOGGER.debug("[TTS] TTS system is disabled in config");
            }
            return CompletableFuture.completedFuture(new byte[0]);
        }

        // Local Piper TTS can be disabled by the player. When off, no audio is
        // synthesized here. Return empty silently.
        if (!LocalAIConfig.isPiperEnabled()) {
            if (VoiceChatConfig.DEBUG_MODE.get()) {
                IntelligentVillagers.LOGGER.debug("[TTS] Local Piper disabled by player (LocalAIConfig) — legacy path skipping");
            }
            return CompletableFuture.completedFuture(new byte[0]);
        }

        // Wait for Piper availability check (with timeout)
        if (!piperCheckComplete) {
            synchronized (PIPER_CHECK_LOCK) {
                try {
                    // Bounded wait: if the probe is still running after one second, piperAvailable
                    // is still false and the request falls through to the empty result below; an
                    // interrupt ends the wait the same way.
                    PIPER_CHECK_LOCK.wait(1000); // Wait max 1 second
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
        
        // Check if Piper is available before attempting
        if (!piperAvailable) {
            if (VoiceChatConfig.DEBUG_MODE.get()) {
                // Logs at most the first 50 characters, e.g. a 200-character reply shows
                // characters 0 to 49, while Math.min keeps shorter texts within substring's
                // bounds.
                IntelligentVillagers.LOGGER.debug("[TTS] Piper TTS unavailable - skipping audio generation for: {}", 
                                                  responseText.substring(0, Math.min(50, responseText.length())));
            }
            return CompletableFuture.completedFuture(new byte[0]);
        }
        
        // Get voice for this entity based on nation
        String voice = TTSVoiceManager.getVoiceForEntity(entity, citizenName, entityType, nationName);
        
        // Check rate limiting
        if (TTSVoiceManager.isOnCooldown(npcName)) {
            if (VoiceChatConfig.DEBUG_MODE.get()) {
                IntelligentVillagers.LOGGER.debug("[TTS] {} is on TTS cooldown", npcName);
            }
            return CompletableFuture.completedFuture(new byte[0]);
        }
        
        // Generate speech using Piper CLI (100% offline)
        return PIPER_CLIENT.textToSpeech(responseText, voice)
            .thenApply(audioData -> {
                if (audioData != null && audioData.length > 0) {
                    // Only non-empty audio is recorded with the voice manager, so an empty or null
                    // synthesis result does not count as a generation for this NPC.
                    TTSVoiceManager.markTTSGenerated(npcName);
                    if (VoiceChatConfig.DEBUG_MODE.get()) {
                        IntelligentVillagers.LOGGER.debug("[TTS] ✓ Generated {} bytes of offline speech for {} using voice '{}'",
                                                         audioData.length, npcName, voice);
                    }
                } else {
                    if (VoiceChatConfig.DEBUG_MODE.get()) {
                        IntelligentVillagers.LOGGER.debug("[TTS] No audio generated for: {}", npcName);
                    }
                }
                // A null result from the client passes through unchanged; only exceptions are
                // mapped to an empty array below.
                return audioData;
            })
            .exceptionally(ex -> {
                // Log and return empty audio
                IntelligentVillagers.LOGGER.debug("[TTS] Failed to generate speech for: {} - {}", npcName, ex.getMessage());
                // Logged at debug level regardless of DEBUG_MODE.
                return new byte[0];
            });
    }
    
    /**
     * Check if Piper TTS is operational
     */
    public static boolean isTTSOperational() {
        // Does not consult the player's local Piper switch or wait for the probe, so it reports
        // false until the first probe succeeds.
        return VoiceChatConfig.TTS_SYSTEM_ENABLED.get() && piperAvailable;
    }
    
    /**
     * Get TTS system status message
     */
    public static String getTTSStatus() {
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            return "disabled";
        }
        // Disabled is tested first, so a disabled system never reports as checking.
        if (!piperCheckComplete) {
            return "checking";
        }
        return piperAvailable ? "operational (offline)" : "unavailable";
    }
    
    /**
     * Manually trigger Piper availability check
     */
    public static void checkPiperAvailability() {
        // Re-probes and overwrites both flags when done; until then the previous values stay in
        // effect, and no waiting request is notified from this path.
        PIPER_CLIENT.isAvailable().thenAccept(available -> {
            piperAvailable = available;
            piperCheckComplete = true;
            String status = available ? "✓ Available" : "✗ Not Available";
            IntelligentVillagers.LOGGER.info("[TTS] Piper CLI status: {}", status);
        });
    }
}
