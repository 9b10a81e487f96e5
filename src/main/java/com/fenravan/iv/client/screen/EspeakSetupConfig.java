package com.fenravan.iv.client.screen;

import com.fenravan.iv.config.VoiceChatConfig;

/**
 * Tracks eSpeak-NG setup status in the persistent config
 */
public class EspeakSetupConfig {

    /**
     * Check if eSpeak-NG is installed
     */
    public static boolean isEspeakInstalled() {
        // Reads the persisted config value, so the status outlasts this screen.
        return VoiceChatConfig.ESPEAK_INSTALLED.get();
    }

    /**
     * Set installed status
     */
    public static void setEspeakInstalled(boolean installed) {
        VoiceChatConfig.ESPEAK_INSTALLED.set(installed);
    }

    /**
     * Check if user explicitly skipped setup
     */
    public static boolean isEspeakSkipped() {
        return VoiceChatConfig.ESPEAK_SKIPPED.get();
    }

    /**
     * Set skipped status
     */
    public static void setEspeakSkipped(boolean skipped) {
        VoiceChatConfig.ESPEAK_SKIPPED.set(skipped);
    }

    /**
     * Check if setup is complete (installed or skipped)
     */
    public static boolean isEspeakSetupDone() {
        // Counts as done when either flag is set. Both flags can be true at once.
        return isEspeakInstalled() || isEspeakSkipped();
    }

    /**
     * Reset setup status
     */
    public static void reset() {
        // Clears both flags, so isEspeakSetupDone returns false until one of them is set again.
        VoiceChatConfig.ESPEAK_INSTALLED.set(false);
        VoiceChatConfig.ESPEAK_SKIPPED.set(false);
    }
}
