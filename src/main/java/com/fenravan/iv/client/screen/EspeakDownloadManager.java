/*
 * Runs the eSpeak-NG download as a process-wide state machine held in static volatile fields and
 * fed to registered listeners. startDownload only proceeds from IDLE: it either marks the binary
 * as already installed or starts a daemon thread that calls
 * ESpeakNGBinaryManager.downloadAndInstall and moves the state through DOWNLOADING and EXTRACTING
 * to COMPLETED or FAILED. Every change goes through setState, setProgress or setMessage, which
 * store the value and then notify listeners on the calling thread. The persistent installed and
 * skipped flags are written through EspeakSetupConfig. reset returns to IDLE and drops the thread
 * reference, so an older thread fails isCurrentRun and stops writing state.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.tts.ESpeakNGBinaryManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages eSpeak-NG binary download and state
 * Separates download logic from UI rendering
 */
public class EspeakDownloadManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(EspeakDownloadManager.class);

    /**
     * startDownload only leaves IDLE, and isDownloading counts both DOWNLOADING and EXTRACTING as
     * active.
     */
    public enum EspeakDownloadState {
        IDLE,
        DOWNLOADING,
        EXTRACTING,
        COMPLETED,
        FAILED,
        ALREADY_INSTALLED,
        SKIPPED
    }

    // State tracking
    private static volatile EspeakDownloadState state = EspeakDownloadState.IDLE;
    /**
     * Always kept within 0 to 100 by setProgress.
     */
    private static volatile float downloadProgress = 0.0f;
    private static volatile String statusMessage = UITranslationHelper.getScreenText("screen.intelligentvillagers.espeak_download_manager.bereit_zum_download");
    /**
     * Written only by the download thread's catch blocks; cleared when a download starts and on
     * reset.
     */
    private static volatile Exception lastError = null;
    /**
     * Its identity marks the active run for isCurrentRun; replaced on each start and set to null
     * by reset.
     */
    private static volatile Thread downloadThread = null;

    // Listeners for state changes
    private static final List<DownloadListener> listeners = new ArrayList<>();

    /**
     * Callbacks run on whichever thread changes the value: the download thread for most, the
     * caller's thread for skip and the already-installed path. onError is sent only for ordinary
     * failures, not for interruption.
     */
    public interface DownloadListener {
        void onStateChanged(EspeakDownloadState newState);
        void onProgressChanged(float progress);
        void onMessageChanged(String message);
        void onError(Exception e);
    }

    /**
     * No de-duplication, so a listener added twice is notified twice.
     */
    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Start eSpeak-NG download
     */
    public static void startDownload() {
        // COMPLETED, FAILED and SKIPPED also block a new start, so reset must run before a retry.
        if (state != EspeakDownloadState.IDLE) {
            LOGGER.warn("Download already in progress or completed");
            return;
        }

        // Check if already installed
        if (!ESpeakNGBinaryManager.needsDownload()) {
            // No thread is created here; state, message, persistent flag and full progress are set
            // directly on the caller's thread.
            setState(EspeakDownloadState.ALREADY_INSTALLED);
            setMessage("✓ eSpeak-NG ist bereits installiert");
            EspeakSetupConfig.setEspeakInstalled(true);
            setProgress(100);
            return;
        }

        // The state changes before the thread exists, so a second call already sees DOWNLOADING
        // and returns.
        setState(EspeakDownloadState.DOWNLOADING);
        lastError = null;

        downloadThread = new Thread(() -> {
            try {
                // Step 1: Download
                if (!isCurrentRun()) return;
                setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.espeak.downloading"));
                setProgress(0);
                LOGGER.info("Starting eSpeak-NG download");

                // Blocks until finished without progress updates, so progress stays at 0 for the
                // whole download.
                ESpeakNGBinaryManager.downloadAndInstall();
                if (!isCurrentRun()) return;

                // Step 2: Extracting
                setState(EspeakDownloadState.EXTRACTING);
                setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.espeak.extracting"));
                // A fixed value, not measured from the extraction.
                setProgress(85);

                // reset interrupts a sleeping thread here, which lands in the InterruptedException
                // handler.
                Thread.sleep(500);
                if (!isCurrentRun()) return;

                // Step 3: Completed
                setState(EspeakDownloadState.COMPLETED);
                setMessage("✓ eSpeak-NG erfolgreich installiert. Bürger können jetzt sprechen.");
                setProgress(100);

                // The persistent flag is written only after COMPLETED has been published.
                EspeakSetupConfig.setEspeakInstalled(true);
                LOGGER.info("eSpeak-NG download completed successfully");

            } catch (InterruptedException ie) {
                // Restores the interrupt flag; when reset caused the interrupt, isCurrentRun is
                // false and the state stays IDLE.
                Thread.currentThread().interrupt();
                if (!isCurrentRun()) return;
                lastError = ie;
                setState(EspeakDownloadState.FAILED);
                setMessage("✗ Download unterbrochen");
                setProgress(0);
                LOGGER.warn("eSpeak-NG download interrupted");
            } catch (Exception e) {
                // Logged before the isCurrentRun check, so failures of abandoned runs still reach
                // the log.
                LOGGER.error("eSpeak-NG download failed", e);
                if (!isCurrentRun()) return;
                lastError = e;
                setState(EspeakDownloadState.FAILED);
                String errorMsg = extractErrorDetails(e);
                setMessage("✗ Download fehlgeschlagen: " + errorMsg);
                setProgress(0);
                LOGGER.error("Error details: {}", errorMsg, e);
                notifyError(e);
            }
        });

        // Daemon, so a running download does not keep the JVM alive at exit.
        downloadThread.setName("eSpeak-NG-Download-Thread");
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    /**
     * Skip eSpeak-NG installation
     */
    public static void skip() {
        // Neither checks the current state nor stops a running thread; it only publishes SKIPPED
        // and stores the persistent flag.
        setState(EspeakDownloadState.SKIPPED);
        setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.espeak.skipped"));
        EspeakSetupConfig.setEspeakSkipped(true);
        LOGGER.info("User skipped eSpeak-NG download");
    }

    /**
     * Get current state
     */
    public static EspeakDownloadState getState() {
        return state;
    }

    /**
     * Get current progress (0-100)
     */
    public static float getProgress() {
        return downloadProgress;
    }

    /**
     * Get current status message
     */
    public static String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Get last error if any
     */
    public static Exception getLastError() {
        return lastError;
    }

    /**
     * Check if downloading
     */
    public static boolean isDownloading() {
        return state == EspeakDownloadState.DOWNLOADING || state == EspeakDownloadState.EXTRACTING;
    }

    /**
     * Reset download state
     */
    public static void reset() {
        // Fields are cleared directly without the setters, so listeners are not notified of the
        // reset. Dropping the thread reference is what invalidates the old run.
        state = EspeakDownloadState.IDLE;
        downloadProgress = 0.0f;
        statusMessage = "Bereit zum Download";
        lastError = null;
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }
        downloadThread = null;
    }

    /**
     * Internal: True while the calling thread is still the active download thread
     */
    private static boolean isCurrentRun() {
        // Reference comparison against the thread stored by startDownload.
        return downloadThread == Thread.currentThread();
    }

    /**
     * Extract meaningful error details from exception
     */
    private static String extractErrorDetails(Exception e) {
        // Checks run in order and the first match wins. For example, "HTTP error 404" lowercases
        // to contain "404" and hits the first branch, and "Connection timed out" contains
        // "connect". An unmatched message longer than 5 characters is returned lowercased and cut
        // to 100 characters. A null message becomes "", so only the type check or the generic text
        // can apply.
        if (e == null) return "Unbekannter Fehler";

        String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        String exceptionType = e.getClass().getSimpleName();

        // Check for specific error types
        if (message.contains("http error 404") || message.contains("404")) {
            return "Datei auf GitHub nicht gefunden (404)";
        } else if (message.contains("http error") || message.contains("http ")) {
            if (message.contains("http error")) {
                return "HTTP Fehler beim Download";
            }
            return "HTTP Download fehlgeschlagen";
        } else if (message.contains("connect") || message.contains("timeout") || message.contains("socket")) {
            return "Verbindungsfehler - Internet verfügbar?";
        } else if (message.contains("permission") || message.contains("access denied")) {
            return "Schreibberechtigung in run/espeak_cache erforderlich";
        } else if (message.contains("not found") || message.contains("filenotfound")) {
            return "espeak-ng.exe in Download nicht gefunden";
        } else if (message.contains("corrupt") || message.contains("zip")) {
            return "ZIP-Datei beschädigt oder ungültig";
        } else if (exceptionType.contains("InterruptedException")) {
            return "Download unterbrochen";
        } else if (!message.isEmpty() && message.length() > 5) {
            // Return the actual error message if it's meaningful
            return message.substring(0, Math.min(100, message.length()));
        } else {
            return "Download fehlgeschlagen - Bitte versuchen Sie es später erneut";
        }
    }

    /**
     * Internal: Set state and notify listeners
     */
    private static void setState(EspeakDownloadState newState) {
        state = newState;
        // Iterates over a copy so a listener can add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * Internal: Set progress and notify listeners
     */
    private static void setProgress(float progress) {
        // Clamps out-of-range values: 150 becomes 100 and -5 becomes 0.
        downloadProgress = Math.max(0, Math.min(100, progress));
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onProgressChanged(downloadProgress);
        }
    }

    /**
     * Internal: Set message and notify listeners
     */
    private static void setMessage(String message) {
        statusMessage = message;
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onMessageChanged(message);
        }
    }

    /**
     * Internal: Notify error to listeners
     */
    private static void notifyError(Exception e) {
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onError(e);
        }
    }
}
