/*
 * Starts and stops the text-to-speech setup around the server lifecycle. When the config enables
 * it, startup checks the native runtime the primary engine needs, initialises the voice manager,
 * probes the primary engine, starts a one-time background probe of the fallback engine, and then
 * logs the provider and status. Stopping halts the engine process and resets the voice manager.
 * ClientTTSInit repeats the same startup steps for the client side. Both startup paths share the
 * flag that guards the fallback probe, so that probe runs at most once per process.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.tts.TTSVoiceManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class TTSInitHandler {
    
    /**
     * Set by the first call to checkEspeakFallbackAsync that gets past the config check, and never
     * cleared here, even on server stop, so a later start in the same process does not probe
     * again.
     */
    private static final AtomicBoolean ESPEAK_CHECK_STARTED = new AtomicBoolean();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // With the system disabled nothing is initialised and the fallback probe flag stays unset.
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            IntelligentVillagers.LOGGER.info("[TTS] TTS system is disabled in config");
            return;
        }
        
        try {
            IntelligentVillagers.LOGGER.info("[TTS] Initializing TTS system...");
            IntelligentVillagers.LOGGER.info("[TTS] Checking for pre-installed Piper TTS (local, offline)...");

            IntelligentVillagers.LOGGER.info("[TTS] Checking Visual C++ Runtime...");
            if (!com.fenravan.iv.tts.VisualCppRuntimeChecker.isVisualCppRuntimeAvailable()) {
                IntelligentVillagers.LOGGER.error("[TTS] ✗ Visual C++ Runtime NOT available!");
                IntelligentVillagers.LOGGER.error("[TTS] Piper TTS requires Visual C++ Redistributable 2015-2022 (x64)");
                IntelligentVillagers.LOGGER.error("[TTS] Download from: {}", 
                    com.fenravan.iv.tts.VisualCppRuntimeChecker.getVisualCppDownloadUrl());
                IntelligentVillagers.LOGGER.error("[TTS] TTS will NOT work until Visual C++ Runtime is installed!");
                
                // The voice manager is still initialised when the runtime is missing, but the
                // engine probe and the fallback probe are skipped.
                TTSVoiceManager.init();
                return;
            }
            IntelligentVillagers.LOGGER.info("[TTS] ✓ Visual C++ Runtime is available");

            TTSVoiceManager.init();

            com.fenravan.iv.tts.TTSResponseHandler.checkPiperAvailability();

            // Returns at once, and the probe runs on another thread so startup does not wait for
            // it.
            checkEspeakFallbackAsync();

            IntelligentVillagers.LOGGER.info("[TTS] TTS system check completed. Provider: {}, Status: {}", 
                VoiceChatConfig.TTS_PROVIDER.get(),
                com.fenravan.iv.tts.TTSResponseHandler.getTTSStatus());

        } catch (Exception e) {
            // Any exception from the checks is logged here and not rethrown, so it does not
            // propagate out of the event handler.
            IntelligentVillagers.LOGGER.error("[TTS] Failed to check TTS system", e);
        }
    }
    
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        try {
            IntelligentVillagers.LOGGER.debug("[TTS] Stopping TTS system...");

            IntelligentVillagers.LOGGER.debug("[TTS] TTS system cleanup...");
            
            // The engine process is stopped before the voice manager is reset.
            com.fenravan.iv.tts.PiperStartupManager.stopPiper();
            
            TTSVoiceManager.reset();
            
            IntelligentVillagers.LOGGER.info("[TTS] TTS system stopped");
        } catch (Exception e) {
            // Shutdown failures are logged and swallowed so the stopping event carries on.
            IntelligentVillagers.LOGGER.error("[TTS] Error stopping TTS system", e);
        }
    }
    
    @OnlyIn(Dist.CLIENT)
    public static class ClientTTSInit {
        
        /**
         * Follows the same sequence as onServerStarted, with client log messages and no provider
         * in the final line, and returns quietly when the system is disabled.
         */
        public static void onClientSetup() {
            if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
                return;
            }
            
            try {
                IntelligentVillagers.LOGGER.info("[TTS] Initializing client-side TTS...");
                
                IntelligentVillagers.LOGGER.info("[TTS] Checking Visual C++ Runtime...");
                if (!com.fenravan.iv.tts.VisualCppRuntimeChecker.isVisualCppRuntimeAvailable()) {
                    IntelligentVillagers.LOGGER.error("[TTS] ✗ Visual C++ Runtime NOT available!");
                    IntelligentVillagers.LOGGER.error("[TTS] Piper TTS requires Visual C++ Redistributable 2015-2022 (x64)");
                    IntelligentVillagers.LOGGER.error("[TTS] Download from: {}", 
                        com.fenravan.iv.tts.VisualCppRuntimeChecker.getVisualCppDownloadUrl());
                    IntelligentVillagers.LOGGER.error("[TTS] TTS will NOT work until Visual C++ Runtime is installed!");
                    
                    // As on the server path, the voice manager is still initialised without the
                    // runtime, while both probes are skipped.
                    TTSVoiceManager.init();
                    return;
                }
                IntelligentVillagers.LOGGER.info("[TTS] ✓ Visual C++ Runtime is available");
                
                TTSVoiceManager.init();

                com.fenravan.iv.tts.TTSResponseHandler.checkPiperAvailability();

                checkEspeakFallbackAsync();
                
                IntelligentVillagers.LOGGER.info("[TTS] Client-side TTS initialized. Status: {}", 
                    com.fenravan.iv.tts.TTSResponseHandler.getTTSStatus());
                
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[TTS] Failed to initialize client-side TTS", e);
            }
        }
    }

    /**
     * Skips when auto fallback is off or another call already claimed the flag; compareAndSet lets
     * at most one caller across both startup paths and threads go on. Because the config is read
     * first, a disabled fallback leaves the flag unclaimed.
     */
    private static void checkEspeakFallbackAsync() {
        if (!VoiceChatConfig.TTS_AUTO_FALLBACK.get()
                || !ESPEAK_CHECK_STARTED.compareAndSet(false, true)) {
            return;
        }

        IntelligentVillagers.LOGGER.info("[TTS] Checking optional eSpeak-NG fallback asynchronously...");
        // runAsync with no executor runs the probe on the common fork-join pool; the returned
        // future is neither kept nor joined, and the probe only logs its outcome.
        CompletableFuture.runAsync(() -> {
            if (com.fenravan.iv.tts.ESpeakNGExecutor.isAvailable()) {
                IntelligentVillagers.LOGGER.info("[TTS] ✓ eSpeak-NG is available as fallback");
            } else {
                IntelligentVillagers.LOGGER.warn(
                        "[TTS] Optional eSpeak-NG fallback unavailable; Piper remains the primary provider");
            }
        });
    }
}
