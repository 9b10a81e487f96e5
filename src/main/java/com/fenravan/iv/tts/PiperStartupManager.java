/*
 * Brings local Piper speech up in three steps and records the result in one shared flag. It gets
 * the binary path from PiperBinaryManager, confirms PiperCLIExecutor can use it, then verifies the
 * voice models folder. The flag turns true only when all three pass; a null path, a failed check
 * or an exception leaves it false and logs why. isPiperReady exposes the flag, and stopPiper
 * clears it so the next initializePiper call reruns the whole sequence.
 */
package com.fenravan.iv.tts;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side Piper TTS initialization manager
 * Runs Piper CLI directly - no Python needed!
 */
public class PiperStartupManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PiperStartupManager.class);
    /**
     * Volatile so a value written by the initializing thread is seen by threads that later call
     * isPiperReady; it stays false until one full pass succeeds.
     */
    private static volatile boolean piperReady = false;
    
    /**
     * Initialize Piper TTS (client-side)
     * This extracts Piper binary and prepares for CLI execution
     * No Python or servers needed!
     */
    public static void initializePiper() {
        // Only an earlier successful run skips the work; after a failure the flag is still false,
        // so calling again retries every step.
        if (piperReady) {
            LOGGER.info("[Piper Manager] \u2713 Piper TTS already initialized");
            return;
        }
        
        LOGGER.info("================================================================================");
        LOGGER.info("[Piper Manager] Initializing Piper TTS (Client-Side, No Python Required)...");
        LOGGER.info("================================================================================");
        
        try {
            // Initialize Piper binary (extract if needed)
            Path piperBinary = PiperBinaryManager.initializePiper();
            
            // A null path is handled as a soft disable and logged as a warning, not an error.
            if (piperBinary == null) {
                LOGGER.warn("================================================================================");
                LOGGER.warn("[Piper Manager] \u26a0\ufe0f Piper binary not available!");
                LOGGER.warn("[Piper Manager] TTS will be disabled");
                LOGGER.warn("================================================================================");
                piperReady = false;
                return;
            }
            
            // Verify binary is executable
            if (!PiperCLIExecutor.isAvailable()) {
                LOGGER.error("[Piper Manager] \u2717 Piper binary exists but is not usable!");
                piperReady = false;
                return;
            }
            
            // Verify voice models
            Path modelsPath = PiperBinaryManager.getPiperModelsPath();
            // A separate try gives a failed model check its own message with only the exception
            // text. Failures in the earlier steps reach the outer catch, which logs the full stack
            // trace.
            try {
                PiperBinaryManager.verifyVoiceModels(modelsPath);
                
                LOGGER.info("[Piper Manager] \u2713\u2713\u2713 Piper TTS initialized successfully!");
                LOGGER.info("[Piper Manager] Binary location: {}", piperBinary);
                LOGGER.info("[Piper Manager] Voice models directory: {}", modelsPath);
                LOGGER.info("[Piper Manager] All TTS processing is LOCAL - no network required");
                
                // Set last, after every check has passed, so the flag never reads true for a
                // partly verified setup.
                piperReady = true;
                
            } catch (Exception e) {
                LOGGER.error("================================================================================");
                LOGGER.error("[Piper Manager] \u2717\u2717\u2717 CRITICAL: Voice models failed to verify!");
                LOGGER.error("[Piper Manager] Error: {}", e.getMessage());
                LOGGER.error("[Piper Manager] TTS will be disabled until voices are available");
                LOGGER.error("================================================================================");
                piperReady = false;
            }
            
        } catch (Exception e) {
            LOGGER.error("[Piper Manager] Failed to initialize Piper", e);
            piperReady = false;
        }
    }
    
    /**
     * Check if Piper is ready to use
     */
    public static boolean isPiperReady() {
        return piperReady;
    }
    
    /**
     * Stop Piper (no-op for CLI mode)
     */
    public static void stopPiper() {
        LOGGER.info("[Piper Manager] Piper TTS (CLI mode) - nothing to stop");
        // No process is kept running in this mode, so stopping only clears the flag.
        piperReady = false;
    }
}
