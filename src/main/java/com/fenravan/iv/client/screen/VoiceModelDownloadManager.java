package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.tts.PiperBinaryManager;
import com.fenravan.iv.tts.PiperVoiceModelManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages local voice model downloads independently of the UI.
 * Downloads voice models in the background and provides listeners to track progress.
 */
public class VoiceModelDownloadManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceModelDownloadManager.class);

    /**
     * All state is static, so a single download is shared by every screen that opens; volatile
     * lets the UI thread read values written by the worker thread.
     */
    private static volatile VoiceModelDownloadState state = VoiceModelDownloadState.IDLE;
    private static volatile float downloadProgress = 0.0f;
    private static volatile String statusMessage = "Bereit zum Download";
    private static volatile Exception lastError = null;
    private static volatile Thread downloadThread = null;
    /**
     * Not synchronized; add and remove are expected only on the client thread, while notification
     * iterates over a copy.
     */
    private static final List<DownloadListener> listeners = new ArrayList<>();

    // Voice models to download (empty = ALL voices, populated = only these voices)
    private static final List<String> modelsToDownload = new ArrayList<>();
    /**
     * Goes false as soon as any model is named and only returns to true through reset().
     */
    private static boolean downloadAllModels = true;

    // File-level progress tracking for better UX feedback
    private static volatile int currentFileIndex = 0;
    private static volatile int totalFiles = 0;
    private static volatile String currentFileName = "";
    private static volatile long currentFileSize = 0;
    private static volatile float fileProgressPercent = 0.0f;

    public enum VoiceModelDownloadState {
        IDLE,              // Noch nicht gestartet
        DOWNLOADING,       // In Bearbeitung
        COMPLETED,         // Erfolgreich abgeschlossen
        FAILED,            // Fehler aufgetreten
        ALREADY_INSTALLED, // Bereits installiert
        SKIPPED            // Übersprungen
    }

    /**
     * Listener-Interface für Download-Events.
     */
    public interface DownloadListener {
        void onStateChanged(VoiceModelDownloadState newState);
        void onProgressChanged(float progress);
        void onMessageChanged(String message);
        void onError(Exception error);
    }

    /**
     * Registriert einen Listener für Download-Events.
     */
    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Entfernt einen Listener.
     */
    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds a specific voice model to download.
     * If called, only these voices will be downloaded and others will be skipped.
     * Must be called before startDownload().
     *
     * @param voiceName The voice name to download
     */
    public static void addModelToDownload(String voiceName) {
        // Duplicates are ignored, so the file count of two per voice is not inflated.
        if (!modelsToDownload.contains(voiceName)) {
            modelsToDownload.add(voiceName);
        }
        downloadAllModels = false;
    }

    /**
     * Startet den Download.
     * Lädt entweder ALLE oder NUR die ausgewählten Voices herunter.
     */
    public static void startDownload() {
        // Only an IDLE manager starts; after COMPLETED, FAILED or SKIPPED, reset() must be called
        // first, as the retry click does.
        if (state != VoiceModelDownloadState.IDLE) {
            LOGGER.warn("Voice model download already in progress or completed");
            return;
        }

        setState(VoiceModelDownloadState.DOWNLOADING);
        // Cleared after the DOWNLOADING notification, so listeners that read getLastError() during
        // that notification can still see the previous error.
        lastError = null;

        // Set up the progress callback for detailed file-level progress
        PiperVoiceModelManager.setProgressCallback(new PiperVoiceModelManager.DownloadProgressCallback() {
            @Override
            public void onFileStarted(String fileName, long fileSizeBytes) {
                currentFileName = fileName;
                currentFileSize = fileSizeBytes;
                fileProgressPercent = 0.0f;
                // The index counts up from 1 once the first file starts; the worker resets it to 0
                // before any download begins.
                currentFileIndex++;
                updateDetailedMessage();
            }

            @Override
            public void onFileProgress(String fileName, float percentComplete) {
                fileProgressPercent = percentComplete;
                updateDetailedMessage();

                // Update overall progress based on file completion
                if (totalFiles > 0) {
                    // Overall percent = (finished files + current fraction) / total. For example,
                    // file 3 of 4 at 50% gives (2 + 0.5) * 100 / 4 = 62.5.
                    float fileContribution = ((float)(currentFileIndex - 1) + (fileProgressPercent / 100.0f)) * 100.0f / totalFiles;
                    setProgress(Math.min(100.0f, fileContribution));
                }
            }
        });

        downloadThread = new Thread(() -> {
            try {
                int modelCount = downloadAllModels ? 0 : modelsToDownload.size();

                if (downloadAllModels) {
                    // Get total number of voices for better feedback
                    totalFiles = PiperVoiceModelManager.getAvailableVoices().size() * 2; // two files per voice
                    setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.voice_models.downloading_size"));
                    LOGGER.info("Starting Piper voice model download (ALL)");
                } else {
                    totalFiles = modelsToDownload.size() * 2; // two files per voice
                    // The count comes from the named models, not from what is actually missing, so
                    // already-installed models are still counted.
                    setMessage(Component.translatable("screen.intelligentvillagers.voice_models.downloading_count", modelCount).getString());
                    LOGGER.info("Starting selective Piper voice model download (" + modelCount + " models)");
                }

                setProgress(0.0f);
                currentFileIndex = 0;

                // Get models directory
                Path modelsDir = PiperBinaryManager.getPiperModelsPath();

                // Download models - either all or only selected ones
                if (downloadAllModels || modelsToDownload.isEmpty()) {
                    PiperVoiceModelManager.ensureVoicesInstalled(modelsDir);
                } else {
                    // Download only selected models
                    PiperVoiceModelManager.ensureSelectedVoicesInstalled(modelsDir, modelsToDownload);
                }

                setProgress(100.0f);
                setState(VoiceModelDownloadState.COMPLETED);

                if (downloadAllModels) {
                    setMessage("✓ Alle Sprachmodelle erfolgreich heruntergeladen!");
                } else {
                    setMessage("✓ " + modelCount + " Sprachmodelle erfolgreich heruntergeladen!");
                }
                LOGGER.info("Voice model download completed successfully");

            } catch (InterruptedException ie) {
                // Restores the interrupt flag so code further up the thread can still see it;
                // listeners receive FAILED but no onError.
                Thread.currentThread().interrupt();
                lastError = ie;
                setState(VoiceModelDownloadState.FAILED);
                setMessage("✗ Download unterbrochen");
                setProgress(0.0f);
                LOGGER.warn("Voice model download interrupted");

            } catch (Exception e) {
                LOGGER.error("Voice model download failed", e);
                lastError = e;
                setState(VoiceModelDownloadState.FAILED);

                // Extract and show error details to user
                String errorMsg = extractErrorDetails(e);
                setMessage("✗ Download fehlgeschlagen: " + errorMsg);
                setProgress(0.0f);

                // Log for debugging
                LOGGER.error("Error details: {}", errorMsg, e);

                // Called last so listeners already hold the FAILED state and message when the
                // error arrives.
                notifyError(e);
            } finally {
                // Clean up the callback
                PiperVoiceModelManager.setProgressCallback(null);
            }
        });

        downloadThread.setName("Voice-Models-Download-Thread");
        // Daemon, so an unfinished download does not keep the game process alive on exit.
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    /**
     * Updates the display message with detailed file progress information
     */
    private static void updateDetailedMessage() {
        // Nothing is shown until the size is known; files of unknown or zero size keep the
        // previous message.
        if (currentFileSize > 0) {
            // Values above 1 MiB are shown in MB, smaller ones in KB: 5,242,880 bytes becomes "5.0
            // MB".
            String fileSize = currentFileSize > 1024 * 1024
                ? String.format("%.1f MB", currentFileSize / (1024.0 * 1024.0))
                : String.format("%.1f KB", currentFileSize / 1024.0);

            setMessage(String.format("Datei %d/%d: %s - %.0f%% (%s)",
                currentFileIndex, totalFiles, currentFileName, fileProgressPercent, fileSize));
        }
    }

    /**
     * Überspringt den Download.
     */
    public static void skip() {
        // This does not stop a running thread; its later COMPLETED or FAILED overwrites SKIPPED.
        setState(VoiceModelDownloadState.SKIPPED);
        setMessage(UITranslationHelper.getScreenText("screen.intelligentvillagers.voice_models.skipped"));
        LOGGER.info("User skipped voice model download");
    }

    /**
     * Gibt den aktuellen Download-Status zurück.
     */
    public static VoiceModelDownloadState getState() {
        return state;
    }

    /**
     * Gibt den aktuellen Fortschritt zurück (0-100).
     */
    public static float getProgress() {
        return downloadProgress;
    }

    /**
     * Gibt die aktuelle Status-Nachricht zurück.
     */
    public static String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Gibt den letzten aufgetretenen Fehler zurück (oder null).
     */
    public static Exception getLastError() {
        return lastError;
    }

    /**
     * The voices queued with addModelToDownload, as a copy; empty when every voice is downloaded.
     */
    public static List<String> getModelsToDownload() {
        return List.copyOf(modelsToDownload);
    }

    /**
     * Gibt zurück, ob ein Download zur Zeit läuft.
     */
    public static boolean isDownloading() {
        return state == VoiceModelDownloadState.DOWNLOADING;
    }

    /**
     * Setzt den Download-Status zurück (für erneuten Download).
     */
    public static void reset() {
        state = VoiceModelDownloadState.IDLE;
        downloadProgress = 0.0f;
        statusMessage = "Bereit zum Download";
        lastError = null;
        modelsToDownload.clear();
        downloadAllModels = true;

        // Reset file tracking
        currentFileIndex = 0;
        totalFiles = 0;
        currentFileName = "";
        currentFileSize = 0;
        fileProgressPercent = 0.0f;

        // Interrupting only asks the worker to stop; its catch blocks may still fire FAILED after
        // the state has been reset to IDLE.
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }
        downloadThread = null;
    }

    /**
     * Extrahiert detaillierte Fehlermeldung für Benutzer
     */
    private static String extractErrorDetails(Exception e) {
        if (e == null) {
            return "Unbekannter Fehler";
        }

        String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        String exceptionName = e.getClass().getSimpleName();

        // Mapping common errors to understandable messages
        if (message.contains("http error 404") || message.contains("404")) {
            return "Datei nicht gefunden (404)";
        }
        if (message.contains("http error") || message.contains("http ")) {
            return "HTTP Fehler beim Download";
        }
        if (message.contains("connect") || message.contains("timeout") || message.contains("socket")) {
            return "Verbindungsfehler - Internet verfügbar?";
        }
        if (message.contains("permission") || message.contains("access denied")) {
            return "Schreibberechtigung erforderlich";
        }
        // Messages of five characters or fewer fall through to the generic text; longer ones are
        // lowercased and cut to 100 characters.
        if (!message.isEmpty() && message.length() > 5) {
            return message.substring(0, Math.min(100, message.length()));
        }

        return "Download fehlgeschlagen - Bitte versuchen Sie es später erneut";
    }

    /**
     * Setzt den Status und benachrichtigt alle Listener.
     */
    private static void setState(VoiceModelDownloadState newState) {
        state = newState;
        // Iterates over a copy, so a listener may remove itself while being notified, as the
        // progress screen does.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * Setzt den Fortschritt und benachrichtigt alle Listener.
     */
    private static void setProgress(float progress) {
        // Clamped to 0–100 so the progress bar never overflows or shows a negative width.
        downloadProgress = Math.max(0.0f, Math.min(100.0f, progress));
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onProgressChanged(downloadProgress);
        }
    }

    /**
     * Setzt die Nachricht und benachrichtigt alle Listener.
     */
    private static void setMessage(String message) {
        statusMessage = message;
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onMessageChanged(message);
        }
    }

    /**
     * Benachrichtigt alle Listener über einen Fehler.
     */
    private static void notifyError(Exception e) {
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.onError(e);
        }
    }
}
