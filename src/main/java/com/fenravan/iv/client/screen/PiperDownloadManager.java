/*
 * Runs a one-time Piper installation on a daemon background thread and publishes its progress in
 * two ways: static volatile fields that UI code can poll through the getters, and callbacks pushed
 * to registered listeners. startDownload proceeds only from IDLE. If the binary already exists it
 * goes straight to ALREADY_INSTALLED. Otherwise the worker checks requirements, may install the
 * Visual C++ runtime, downloads, and then ends in COMPLETED or FAILED. Success and
 * already-installed both record the installed flag in PiperSetupConfig. reset() is the only way
 * back to IDLE, so it must be called before another start.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.tts.PiperBinaryManager;
import com.fenravan.iv.tts.VisualCppRuntimeChecker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Piper binary download in background thread
 * Shows download/extraction progress
 */
public class PiperDownloadManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(PiperDownloadManager.class);

    public enum PiperDownloadState {
        IDLE,
        CHECKING_REQUIREMENTS,
        VC_RUNTIME_INSTALLING,
        DOWNLOADING,
        EXTRACTING,
        DOWNLOADING_MODELS,
        COMPLETED,
        FAILED,
        ALREADY_INSTALLED
    }

    public interface DownloadListener {
        void onStateChanged(PiperDownloadState newState);
        void onProgressChanged(float progress);
        void onMessageChanged(String message);
        void onError(Exception error);
    }

    /**
     * Volatile so that writes made on the worker thread are visible to UI-thread getters;
     * startDownload uses this field as its gate.
     */
    private static volatile PiperDownloadState state = PiperDownloadState.IDLE;
    private static volatile float downloadProgress = 0.0f;
    private static volatile String statusMessage = UITranslationHelper.getScreenText("screen.intelligentvillagers.piper_download_manager.bereit_zum_download");
    private static volatile Exception lastError = null;
    private static volatile Thread downloadThread = null;

    private static final List<DownloadListener> listeners = new ArrayList<DownloadListener>();

    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns at once, since the real work runs on the worker thread. Any state other than IDLE is
     * refused, including COMPLETED and FAILED.
     */
    public static void startDownload() {
        if (state != PiperDownloadState.IDLE) {
            LOGGER.warn("Download already in progress or completed");
            return;
        }

        // Check if already installed
        if (PiperBinaryManager.isPiperAvailable()) {
            setState(PiperDownloadState.ALREADY_INSTALLED);
            setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper.already_installed"));
            PiperSetupConfig.setPiperInstalled(true);
            return;
        }

        // Set before the thread starts so that isDownloading() already reports true and a repeated
        // call sees a non-IDLE state.
        setState(PiperDownloadState.DOWNLOADING); // Start with downloading state
        
        downloadThread = new Thread(() -> {
            try {
                // Progress moves through fixed milestones rather than bytes transferred: 0, then
                // 10 (only when the runtime must be installed), 15, 20, 50 and 100.
                setState(PiperDownloadState.CHECKING_REQUIREMENTS);
                setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper.checking_requirements"));
                setProgress(0.0f);
                LOGGER.info("Checking system requirements...");

                // Check and install Visual C++ Runtime if needed
                if (!VisualCppRuntimeChecker.isVisualCppRuntimeAvailable()) {
                    setState(PiperDownloadState.VC_RUNTIME_INSTALLING);
                    setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper.installing_vcpp"));
                    setProgress(10.0f);
                    LOGGER.info("Attempting to install Visual C++ Runtime");
                    
                    // Throwing here skips to the catch block, which turns the failure into FAILED
                    // with a message that includes the runtime download URL.
                    if (!VisualCppRuntimeChecker.ensureVisualCppRuntimeInstalled()) {
                        throw new Exception("Visual C++ Redistributable konnte nicht installiert werden. " +
                                          "Bitte manuell von hier herunterladen: " + 
                                          VisualCppRuntimeChecker.getVisualCppDownloadUrl());
                    }
                }

                setProgress(15.0f);
                setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper.requirements_ok"));

                // Now download and initialize Piper
                setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper.downloading"));
                setProgress(20.0f);
                
                LOGGER.info("Starting Piper download");
                // Blocking call; any exception it throws skips the remaining steps and lands in
                // the catch block.
                PiperBinaryManager.downloadAndInitializePiper();
                
                setState(PiperDownloadState.EXTRACTING);
                setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper.extracting"));
                setProgress(50.0f);
                
                // Keeps EXTRACTING visible for one second before COMPLETED. If reset() interrupts
                // the thread during this sleep, the InterruptedException reaches the catch block,
                // which sets FAILED.
                Thread.sleep(1000);
                
                setState(PiperDownloadState.COMPLETED);
                setMessage("✓ Piper erfolgreich installiert!");
                setProgress(100.0f);
                PiperSetupConfig.setPiperInstalled(true);
                LOGGER.info("Piper download completed successfully");
            } catch (Exception e) {
                LOGGER.error("Piper download failed", e);
                lastError = e;
                setState(PiperDownloadState.FAILED);
                String errorMsg = extractErrorDetails(e);
                setMessage("✗ " + errorMsg);
                setProgress(0.0f);
                notifyError(e);
            }
        });

        downloadThread.setName("Piper-Download-Thread");
        // A daemon thread does not keep the JVM alive at exit.
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    public static PiperDownloadState getState() {
        return state;
    }

    public static float getProgress() {
        return downloadProgress;
    }

    public static String getStatusMessage() {
        return statusMessage;
    }

    public static Exception getLastError() {
        return lastError;
    }

    /**
     * IDLE, COMPLETED, FAILED and ALREADY_INSTALLED all count as not downloading.
     */
    public static boolean isDownloading() {
        return state == PiperDownloadState.CHECKING_REQUIREMENTS ||
               state == PiperDownloadState.VC_RUNTIME_INSTALLING ||
               state == PiperDownloadState.DOWNLOADING ||
               state == PiperDownloadState.EXTRACTING ||
               state == PiperDownloadState.DOWNLOADING_MODELS;
    }

    /**
     * Writes the fields directly, so listeners receive no callbacks. A still-running worker is
     * interrupted and the thread reference dropped.
     */
    public static void reset() {
        state = PiperDownloadState.IDLE;
        downloadProgress = 0.0f;
        statusMessage = "Bereit zum Download";
        lastError = null;
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }
        downloadThread = null;
    }

    /**
     * Extract detailed error information from exception for better user feedback
     * Also includes the message of the exception's cause
     */
    private static String extractErrorDetails(Exception e) {
        StringBuilder msg = new StringBuilder("Download fehlgeschlagen");
        
        // Get message from exception
        if (e.getMessage() != null) {
            String message = e.getMessage().toLowerCase();
            
            // Check for specific error patterns
            if (message.contains("http error 404") || message.contains("filenotfound")) {
                msg.append(": Datei auf GitHub nicht gefunden");
            } else if (message.contains("connection") || message.contains("timeout")) {
                msg.append(": Verbindungsfehler - Internet verfügbar?");
            } else if (message.contains("not found in downloaded")) {
                msg.append(": piper.exe nicht in Download gefunden");
            } else {
                msg.append(": ").append(e.getMessage());
            }
        }
        
        // Include the cause exception's message for more details
        Throwable cause = e.getCause();
        // The cause is appended in parentheses only if it is non-null, a different object, longer
        // than 5 characters and not already contained in the text. For example, top message "IO
        // failed" with cause "Connection refused" gives "Download fehlgeschlagen: IO failed
        // (Connection refused)".
        if (cause != null && cause != e) {
            String causeMsg = cause.getMessage();
            if (causeMsg != null && !causeMsg.isEmpty() && !msg.toString().contains(causeMsg)) {
                if (causeMsg.length() > 5) { // Skip very short messages
                    msg.append(" (").append(causeMsg).append(")");
                }
            }
        }
        
        return msg.toString();
    }

    private static void setState(PiperDownloadState newState) {
        state = newState;
        // Iterating over a snapshot copy lets a callback add or remove listeners without
        // disturbing the loop; the same pattern is used in every notifier below.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(newState);
        }
    }

    private static void setProgress(float progress) {
        // Clamped to the range 0 to 100, so 150 becomes 100 and -5 becomes 0; listeners receive
        // the clamped value.
        downloadProgress = Math.max(0.0f, Math.min(100.0f, progress));
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onProgressChanged(downloadProgress);
        }
    }

    private static void setMessage(String message) {
        statusMessage = message;
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onMessageChanged(message);
        }
    }

    private static void notifyError(Exception e) {
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onError(e);
        }
    }
}
