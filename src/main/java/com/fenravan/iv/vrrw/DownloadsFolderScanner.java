/*
 * Polls the user's Downloads folder every two seconds for .zip files whose lowercased name
 * contains one of the pack keywords, and logs each new name once. A second task runs every minute
 * and calls stop() once fifteen minutes have passed without a new find; stop() cancels both tasks.
 * The seen-name set and the last-find time are shared by the scan thread, the check thread and
 * callers of reset(). Calling start() while already running does nothing, and reset() makes
 * earlier names reportable again.
 */
package com.fenravan.iv.vrrw;

import com.fenravan.iv.IntelligentVillagers;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Automatische Überwachung des Downloads-Ordners nach Resourcepacks.
 * 
 * Pattern: FILENAME_CONTAINS_[copper|silver|gold|download] && EXT==.zip
 *
 * Auto-Stop nach 15 Min ohne neue Dateien; Reset-Mechanismus
 */
public class DownloadsFolderScanner {
    private static final int SCAN_INTERVAL_MS = 2000;  // 2 Sekunden
    private static final long AUTO_STOP_TIMEOUT_MS = 15 * 60 * 1000;  // 15 Minuten
    private static final List<String> PACK_NAMES = Arrays.asList("copper", "silver", "gold", "download");

    /**
     * Two pool threads let a scan and an auto-stop check run at the same time; the threads are
     * daemons, so they do not keep the JVM alive.
     */
    private ScheduledExecutorService executor;
    /**
     * Holds the lowercased names already reported; it only shrinks when reset() clears it.
     */
    private Set<String> processedPacks;
    private boolean isRunning;
    /**
     * Set by start(), by each new find and by reset(); the auto-stop countdown is measured from
     * this time.
     */
    private long lastPackFoundTimeMs;
    private ScheduledFuture<?> scanTask;
    private ScheduledFuture<?> autoStopTask;

    public DownloadsFolderScanner() {
        this.executor = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "VRRW-PackScanner");
            t.setDaemon(true);
            return t;
        });
        this.processedPacks = ConcurrentHashMap.newKeySet();
        this.isRunning = false;
        this.lastPackFoundTimeMs = 0;
    }

    /**
     * Startet den Scanner (Auto-Stop nach 15 Min inaktivität)
     */
    public void start() {
        // Prevents a second pair of periodic tasks from being scheduled.
        if (isRunning) {
            return;
        }

        isRunning = true;
        // Treats the start itself as a find, so the fifteen-minute window begins now.
        lastPackFoundTimeMs = System.currentTimeMillis();
        IntelligentVillagers.LOGGER.info("[VRRW Scanner] ▶ Startet Download-Folder Scanner (Intervall: 2s, Auto-Stop: 15 Min)");

        // Scan-Loop (alle 2 Sekunden)
        scanTask = executor.scheduleAtFixedRate(this::scanDownloadsFolder, 0, SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);

        // Auto-Stop Check (alle 60 Sekunden)
        autoStopTask = executor.scheduleAtFixedRate(this::checkAutoStop, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Stoppt den Scanner
     */
    public void stop() {
        if (!isRunning) {
            return;
        }

        isRunning = false;
        IntelligentVillagers.LOGGER.info("[VRRW Scanner] ⏹ Scanner manuell gestoppt");

        // Cancelling with false lets a scan that is already running finish instead of being
        // interrupted.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel(false);
        }
        if (autoStopTask != null && !autoStopTask.isCancelled()) {
            autoStopTask.cancel(false);
        }
    }

    /**
     * Prüft, ob es Zeit ist, automatisch zu stoppen (15 Min ohne neue Dateien)
     */
    private void checkAutoStop() {
        if (!isRunning) {
            return;
        }

        long timeSinceLastFindMs = System.currentTimeMillis() - lastPackFoundTimeMs;

        if (timeSinceLastFindMs > AUTO_STOP_TIMEOUT_MS) {
            IntelligentVillagers.LOGGER.info("[VRRW Scanner] ⏹ Auto-Stop aktiviert! (15 Min ohne neue Dateien)");
            stop();
        } else {
            // Integer division floors the remaining time. With 10 min 20 s left this gives 10 and
            // logs; with 9 min 30 s left it gives 9 and does not. A value of 0 also passes the
            // check.
            long remainingMinutes = (AUTO_STOP_TIMEOUT_MS - timeSinceLastFindMs) / 60000;
            if (remainingMinutes % 5 == 0) {  // Logge alle 5 Minuten
                IntelligentVillagers.LOGGER.debug("[VRRW Scanner] Auto-Stop in ca. {} Min (noch keine neuen Dateien)", remainingMinutes);
            }
        }
    }

    /**
     * Scannt den Downloads-Ordner nach Resourcepacks
     */
    private void scanDownloadsFolder() {
        try {
            // The path is resolved on every scan, so a folder created later is picked up by the
            // next run.
            Path downloadsPath = Paths.get(System.getProperty("user.home")).resolve("Downloads");

            if (!Files.exists(downloadsPath)) {
                IntelligentVillagers.LOGGER.warn("[VRRW Scanner] Downloads-Ordner nicht gefunden!");
                return;
            }

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(downloadsPath, "*.zip")) {
                for (Path path : stream) {
                    // Lowercasing lets "Gold_Pack.ZIP" match "gold", and it makes the seen-set key
                    // ignore case.
                    String fileName = path.getFileName().toString().toLowerCase();

                    // Nur Dateien mit Pack-Namen + .zip
                    boolean isResourcePack = false;
                    for (String packName : PACK_NAMES) {
                        if (fileName.contains(packName)) {
                            isResourcePack = true;
                            break;
                        }
                    }

                    // Only names not yet seen refresh the timer, so a file deleted and downloaded
                    // again under the same name is ignored until reset().
                    if (isResourcePack && !processedPacks.contains(fileName)) {
                        IntelligentVillagers.LOGGER.info("[VRRW Scanner] ✓ Pack gefunden: {}", fileName);
                        processedPacks.add(fileName);

                        // ✅ Aktualisiere Zeit-Tracker bei jedem neuen Pack
                        lastPackFoundTimeMs = System.currentTimeMillis();

                        IntelligentVillagers.LOGGER.info("[VRRW Scanner] Pack wird an System gemeldet: {}", fileName);
                    }
                }
            }
        } catch (Exception e) {
            // Catching everything matters here: an exception escaping a scheduleAtFixedRate task
            // would stop all later runs of it.
            IntelligentVillagers.LOGGER.error("[VRRW Scanner] Fehler beim Scannen: {}", e.getMessage());
        }
    }

    /**
     * Setzt Scanner zurück
     * ✅ Auch Timer wird zurückgesetzt
     */
    public void reset() {
        // Clearing the set means every matching zip still in the folder is reported again on the
        // next scan.
        processedPacks.clear();
        lastPackFoundTimeMs = System.currentTimeMillis();
        IntelligentVillagers.LOGGER.info("[VRRW Scanner] Reset - bereit für neue Packs (Auto-Stop Timer zurückgesetzt)");
    }

    /**
     * Gibt Scanner-Status zurück
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Gibt Zeit bis AUTO-STOP in Sekunden zurück
     */
    public long getRemainingAutoStopSeconds() {
        // Returns 0 when stopped or past the deadline; e.g. a last find 14 minutes ago gives 60
        // seconds.
        if (!isRunning) {
            return 0;
        }
        long timeSinceLastFindMs = System.currentTimeMillis() - lastPackFoundTimeMs;
        long remainingMs = AUTO_STOP_TIMEOUT_MS - timeSinceLastFindMs;
        return remainingMs > 0 ? remainingMs / 1000 : 0;
    }
}
