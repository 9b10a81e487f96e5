/*
 * Lets the player fetch villager resource packs from a website and install them without leaving
 * the game. The screen opens a browser and minimizes the window, then a background task polls the
 * top level of the user's Downloads folder every 2 seconds for ZIP files whose names match pack
 * keywords. Each match is opened to look for nested ZIPs tagged copper, silver or gold; outer ZIPs
 * with at least one such entry are added to a scrollable, multi-select list through tasks posted
 * to the game thread. Installing one selected pack opens a content screen; installing several
 * copies each matching nested ZIP into the resource pack directory on a background thread. The
 * volatile fields isMonitoring, statusMessage and foundPacks are shared between the render thread
 * and the background tasks, and the buttons created in init must exist before any callback touches
 * them.
 */
package com.fenravan.iv.client.screen;

import java.awt.Desktop;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VRRWDownloadMonitorScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWDownloadMonitorScreen.class);
    
    private final Screen previousScreen;
    /**
     * True from the start of a monitoring run until timeout, a fatal error, onClose or
     * resetToMonitoringMode clears it. It blocks a second run from starting and is the polling
     * loop's exit condition. It is volatile so the background loop sees a clear made on the game
     * thread.
     */
    private volatile boolean isMonitoring = false;
    /**
     * Read by render on every frame. It is written directly on the game thread and by tasks the
     * background work posts through Minecraft.execute.
     */
    private volatile String statusMessage = "🚀 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.opening_browser").getString();
    /**
     * Appended to only inside tasks run on the game thread. The position of each entry is the
     * index stored in selectedPackIndices, so clearing this list also requires clearing the
     * selection.
     */
    private volatile List<FoundZipPack> foundPacks = new ArrayList<>();
    
    private Button startMonitoringButton;
    private Button applyButton;
    private Button cancelButton;
    private Button backButton;
    /**
     * Holds positions in foundPacks rather than pack objects. Each click toggles one index, and
     * resetToMonitoringMode clears the set together with the list.
     */
    private Set<Integer> selectedPackIndices = new HashSet<>(); // Multiple pack selection
    /**
     * Index of the first pack drawn. render and mouseScrolled both clamp it to the range 0 to
     * foundPacks.size() minus VISIBLE_PACKS.
     */
    private int scrollOffset = 0; // Scrolling offset for large pack lists
    private static final int VISIBLE_PACKS = 5; // Number of packs visible at once
    /**
     * The list box is VISIBLE_PACKS * PACK_HEIGHT + 10 = 135 pixels tall, so it spans y 190 to
     * 325. mouseClicked and mouseScrolled repeat this arithmetic for their hit tests.
     */
    private static final int PACK_LIST_Y = 190; // Y position of pack list
    private static final int PACK_HEIGHT = 25; // Height of each pack entry
    
    /**
     * Set by startDownloadMonitoring and cancelled in onClose and resetToMonitoringMode. It stays
     * null until the first run starts.
     */
    private CompletableFuture<Void> monitoringTask;
    /**
     * The polling loop walks this folder with depth 1, so ZIPs in subfolders are never seen.
     */
    private final Path downloadsPath = Paths.get(System.getProperty("user.home"), "Downloads");
    private final Path resourcePacksPath;
    
    public VRRWDownloadMonitorScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.vrrw.download_monitor"));
        this.previousScreen = previousScreen;
        // Destination folder for the nested ZIPs that installPack extracts.
        this.resourcePacksPath = Minecraft.getInstance().getResourcePackDirectory();
        
        LOGGER.info("[VRRW Monitor] 📁 Downloads Path: {}", downloadsPath);
        LOGGER.info("[VRRW Monitor] 📦 Resource Packs Path: {}", resourcePacksPath);
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        int buttonY = Math.max(this.height - 80, 375);
        
        // Start browser and monitoring in GUI
        startMonitoringButton = addRenderableWidget(Button.builder(
            Component.literal("🌐 " + Component.translatable("screen.intelligentvillagers.vrrw.open_browser_monitor").getString()),
            button -> startBrowserAndMonitoring())
            .pos(centerX - 120, 130)
            .size(240, 20)
            .build());
        
        // Stays hidden and inactive until updateApplyButtonState finds at least one pack. After
        // that, it becomes active only while a pack is selected.
        applyButton = addRenderableWidget(Button.builder(
            Component.literal("✅ " + Component.translatable("screen.intelligentvillagers.vrrw.install_selected").getString()),
            button -> installSelectedPacks())
            .pos(40, 160)
            .size(200, 20)
            .build());
        applyButton.visible = false;
        applyButton.active = false;
        
        // Add back button next to apply button when packs are found
        backButton = addRenderableWidget(Button.builder(
            Component.literal("🔙 " + Component.translatable("screen.intelligentvillagers.vrrw.go_back").getString()),
            button -> resetToMonitoringMode())
            .pos(250, 160)
            .size(120, 20)
            .build());
        backButton.visible = false;
        
        // Routes through onClose, so the monitoring task is cancelled before the previous screen
        // returns.
        cancelButton = addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.vrrw.cancel"),
            button -> this.onClose())
            .pos(centerX - 40, this.height - 28)
            .size(80, 20)
            .build());
    }
    
    private void startBrowserAndMonitoring() {
        // Returns early so a second click during a run cannot start a parallel polling task.
        if (isMonitoring) return;
        
        statusMessage = "🌐 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.opening_browser").getString();
        // Deactivated for the whole run. Only the timeout and fatal-error paths of the monitoring
        // task set it active again.
        startMonitoringButton.active = false;
        
        // First open browser to VRRW site
        openBrowserToVRRW();
        
        // Then start monitoring for downloads
        startDownloadMonitoring();
    }
    
    /**
     * Minimizes the game, tries to open the pack site, and reports the outcome in statusMessage.
     * It never throws, so startBrowserAndMonitoring always goes on to start monitoring.
     */
    private void openBrowserToVRRW() {
        try {
            String url = "https://www.packsite.example/file-share";
            
            // Minimize game first
            minimizeGame();
            
            // Try robust browser opening with comprehensive fallback
            statusMessage = Component.translatable("screen.intelligentvillagers.vrrw_monitor.open_browser").getString();
            
            // A false result means every launch strategy failed. The fallback message then gets
            // the address through String.format, so the player can open it by hand.
            boolean browserOpened = tryOpenBrowserRobust(url);
            
            if (!browserOpened) {
                statusMessage = String.format(
                    Component.translatable("screen.intelligentvillagers.vrrw_monitor.browser_failed").getString(), 
                    url
                );
            } else {
                statusMessage = Component.translatable("screen.intelligentvillagers.vrrw_monitor.browser_opened").getString();
            }
            
        } catch (Exception e) {
            LOGGER.error("[VRRW Monitor] Browser error: {}", e.getMessage());
            statusMessage = String.format(
                Component.translatable("screen.intelligentvillagers.vrrw_monitor.browser_error").getString(), 
                e.getMessage()
            );
        }
    }
    
    /**
     * Robuste Browser-Öffnung mit mehreren Fallback-Strategien
     */
    private boolean tryOpenBrowserRobust(String url) {
        // Tries three launch strategies in order and stops at the first that reports success. When
        // a later strategy succeeds, the earlier ones have already failed or declined.
        LOGGER.info("[VRRW Monitor] 🌐 Versuche Browser zu öffnen: {}", url);
        
        // Strategie 1: Desktop API (bevorzugt)
        if (tryOpenWithDesktopAPI(url)) {
            return true;
        }
        
        // Strategie 2: Direkte Browser-Aufrufe (Windows-kompatibel)
        if (tryOpenWithDirectBrowser(url)) {
            return true;
        }
        
        // Strategie 3: Windows System-Aufruf
        if (tryOpenWithWindowsSystem(url)) {
            return true;
        }
        
        LOGGER.error("[VRRW Monitor] ❌ Alle Browser-Öffnungs-Strategien fehlgeschlagen");
        return false;
    }
    
    /**
     * Strategie 1: Desktop API verwenden
     */
    private boolean tryOpenWithDesktopAPI(String url) {
        try {
            // Headless or unsupported environments fall through to the process-based strategies
            // instead of throwing here.
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            
            // new URI can throw URISyntaxException and browse can throw IOException; both are
            // caught below and count as a failed strategy.
            desktop.browse(new URI(url));
            LOGGER.info("[VRRW Monitor] ✅ Browser geöffnet via Desktop API");
            return true;
            
        } catch (Exception e) {
            LOGGER.warn("[VRRW Monitor] ⚠️ Desktop API fehlgeschlagen: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Strategie 2: Direkte Browser-Aufrufe (optimiert für Windows)
     */
    private boolean tryOpenWithDirectBrowser(String url) {
        // Tried in this order. The first executable that ProcessBuilder manages to start counts as
        // success, even if the browser itself later fails to load the page.
        String[] browsers = {
            "msedge.exe",    // Microsoft Edge
            "chrome.exe",    // Google Chrome (Windows)
            "firefox.exe",   // Firefox (Windows)
            "opera.exe",     // Opera (Windows)
            "brave.exe",     // Brave Browser (Windows)
            "iexplore.exe"   // Internet Explorer (Fallback)
        };
        
        for (String browser : browsers) {
            if (tryLaunchSpecificBrowser(browser, url)) {
                LOGGER.info("[VRRW Monitor] ✅ Browser geöffnet via {}", browser);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Startet einen spezifischen Browser
     */
    private boolean tryLaunchSpecificBrowser(String browserExe, String url) {
        try {
            // A bare executable name is resolved through the system search path. If it cannot be
            // found, start throws IOException and this strategy returns false.
            ProcessBuilder pb = new ProcessBuilder(browserExe, url);
            pb.start();
            
            // Kurz warten nach dem Start
            Thread.sleep(300);
            return true;
            
        } catch (Exception e) {
            LOGGER.debug("[VRRW Monitor] 🔍 {} nicht verfügbar: {}", browserExe, e.getMessage());
            return false;
        }
    }
    
    /**
     * Strategie 3: System-Aufruf (cmd unter Windows, sonst xdg-open)
     */
    private boolean tryOpenWithWindowsSystem(String url) {
        try {
            // Picks the launcher by operating system name: a cmd start call on Windows, xdg-open
            // everywhere else.
            String osName = System.getProperty("os.name").toLowerCase();
            
            if (osName.contains("windows")) {
                // Windows: cmd /c start
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start", "", url);
                pb.start();
                
                LOGGER.info("[VRRW Monitor] ✅ Browser geöffnet via Windows CMD");
                return true;
            } else {
                // Andere Betriebssysteme: xdg-open
                ProcessBuilder pb = new ProcessBuilder("xdg-open", url);
                pb.start();
                
                LOGGER.info("[VRRW Monitor] ✅ Browser geöffnet via xdg-open");
                return true;
            }
            
        } catch (Exception e) {
            LOGGER.warn("[VRRW Monitor] ⚠️ System-Aufruf fehlgeschlagen: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Iconifies the game window through GLFW so the browser is in front. Failures are only logged,
     * and the browser launch proceeds regardless.
     */
    private void minimizeGame() {
        try {
            // Minimize Minecraft window using Minecraft's window system
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getWindow() != null) {
                // GLFW window minimize
                long windowHandle = minecraft.getWindow().getWindow();
                // A zero handle would not be a valid GLFW window, so the iconify call is skipped
                // and only a warning is logged.
                if (windowHandle != 0) {
                    GLFW.glfwIconifyWindow(windowHandle);
                    LOGGER.info("[VRRW Monitor] 🎮 Spiel minimiert via GLFW");
                } else {
                    LOGGER.warn("[VRRW Monitor] ⚠️ Window Handle nicht verfügbar");
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[VRRW Monitor] ⚠️ Konnte Spiel nicht minimieren: {}", e.getMessage());
        }
    }
    
    /**
     * Polls every 2 s for up to 10 minutes. Each ZIP path is analysed once per file size it
     * reaches in a run, and the loop exits early when isMonitoring is cleared.
     */
    private void startDownloadMonitoring() {
        // Set on the game thread before the async task starts, so the loop condition is already
        // true when the task's first check runs.
        isMonitoring = true;
        statusMessage = "🔍 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.monitoring").getString();
        
        monitoringTask = CompletableFuture.runAsync(() -> {
            try {
                LOGGER.info("[VRRW Monitor] 📡 Starting download monitoring for 10 minutes...");
                long startTime = System.currentTimeMillis();
                long timeoutMs = 10 * 60 * 1000; // 10 minutes
                // Keys combine the path and the current byte length. A file still being downloaded
                // is therefore analysed again at each new size, for example "a.zip|1000" and later
                // "a.zip|2000", but never twice at the same size within one run.
                Set<String> processedFiles = new HashSet<>();
                
                // Ends when a caller clears isMonitoring or 600000 ms pass. The loop keeps polling
                // after packs are found, so more downloads can still be added.
                while (isMonitoring && System.currentTimeMillis() - startTime < timeoutMs) {
                    try {
                        // Check for new ZIP files
                        try (Stream<Path> files = Files.walk(downloadsPath, 1)) {
                            files
                                .filter(path -> isVRRWResourcePack(path))
                                .filter(path -> !processedFiles.contains(path + "|" + path.toFile().length()))
                                .forEach(zipPath -> {
                                    // The key is recorded before analysis, so a ZIP that fails to
                                    // open is not retried until its size changes.
                                    processedFiles.add(zipPath + "|" + zipPath.toFile().length());
                                    analyzeZipFile(zipPath);
                                });
                        }
                        
                        // Update status with countdown
                        long elapsed = System.currentTimeMillis() - startTime;
                        // Worked example: with 125000 ms elapsed, 475000 ms remain. That is 475
                        // seconds, shown as 7 minutes and 55 seconds by the format arguments
                        // below.
                        long remainingMs = timeoutMs - elapsed;
                        long remainingSeconds = remainingMs / 1000;
                        
                        // The countdown replaces the status only while nothing has been found, so
                        // a packs-found message set by analyzeZipFile is not overwritten.
                        if (foundPacks.isEmpty()) {
                            Minecraft.getInstance().execute(() -> {
                                statusMessage = "🔍 " + String.format(
                                    Component.translatable("screen.intelligentvillagers.vrrw_monitor.searching").getString(), 
                                    remainingSeconds / 60, remainingSeconds % 60
                                );
                            });
                        }
                        
                        Thread.sleep(2000); // Check every 2 seconds
                        
                    } catch (Exception e) {
                        LOGGER.error("[VRRW Monitor] Monitoring error: {}", e.getMessage());
                        // Sleeping here can throw InterruptedException, which skips the loop and
                        // lands in the outer catch as a fatal error.
                        Thread.sleep(5000); // Wait longer on error
                    }
                }
                
                // Timeout reached
                if (foundPacks.isEmpty()) {
                    Minecraft.getInstance().execute(() -> {
                        statusMessage = "⏰ " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.timeout").getString();
                        isMonitoring = false;
                        startMonitoringButton.active = true;
                    });
                } else {
                    // Packs found - update UI
                    Minecraft.getInstance().execute(() -> {
                        statusMessage = "✅ " + String.format(
                            Component.translatable("screen.intelligentvillagers.vrrw_monitor.packs_found").getString(), 
                            foundPacks.size()
                        );
                        startMonitoringButton.visible = false; // Hide start button
                        updateApplyButtonState(); // Shows apply and back buttons
                    });
                }
                
            } catch (Exception e) {
                LOGGER.error("[VRRW Monitor] Fatal monitoring error: {}", e.getMessage());
                Minecraft.getInstance().execute(() -> {
                    statusMessage = "❌ " + String.format(
                        Component.translatable("screen.intelligentvillagers.vrrw_monitor.monitor_error").getString(), 
                        e.getMessage()
                    );
                    isMonitoring = false;
                    startMonitoringButton.active = true;
                });
            }
        });
    }
    
    /**
     * Accepts a file whose lowercased name ends in .zip and either contains copper, silver or
     * gold, or contains vrrw and is larger than 512000 bytes. For example,
     * "silver_x16_villagers.zip" passes at any size, while a 400 KB "vrrw_pack.zip" is rejected.
     */
    private boolean isVRRWResourcePack(Path file) {
        String fileName = file.getFileName().toString().toLowerCase();
        
        if (!fileName.endsWith(".zip")) {
            return false;
        }
        
        // Enhanced detection: look for specific VRRW pack keywords first
        // This should catch files like "copper_pack_villagers", "silver_x16_villagers", etc.
        boolean hasVRRWPackKeywords = fileName.contains("copper") || 
                                    fileName.contains("silver") || 
                                    fileName.contains("gold");
        
        // Additional check for VRRW-specific patterns
        boolean hasVRRWKeywords = fileName.contains("vrrw");
        
        // If it has VRRW pack keywords, it's almost certainly from our target site
        // If it has VRRW keywords, also accept it
        // Additional size check to ensure it's a real resource pack
        boolean isValidResourcePack = file.toFile().length() > 500 * 1024; // 500KB minimum
        
        // The size check applies only to the vrrw branch. A keyword match on copper, silver or
        // gold is enough on its own.
        boolean isVRRW = hasVRRWPackKeywords || (hasVRRWKeywords && isValidResourcePack);
        
        if (isVRRW) {
            LOGGER.info("[VRRW Monitor] ✅ Erkannte VRRW Resource Pack: {}", fileName);
        }
        
        return isVRRW;
    }
    
    /**
     * Streams the entries of the outer ZIP without extracting anything and gives each nested .zip
     * at most one pack type. Each type is kept once, in order of first appearance, so a ZIP
     * holding two silver variants and one gold yields [silver, gold].
     */
    private void analyzeZipFile(Path zipPath) {
        try {
            LOGGER.info("[VRRW Monitor] 🔍 Analyzing ZIP: {}", zipPath.getFileName());
            
            List<String> innerZips = new ArrayList<>();
            Set<String> foundZipPaths = new HashSet<>();
            
            // Analyze ZIP contents
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String fullPath = entry.getName();
                    String name = fullPath.toLowerCase();
                    
                    if (name.endsWith(".zip")) {
                        // Extrahiere auch nur den Dateinamen für Tests
                        String fileName = Paths.get(fullPath).getFileName().toString().toLowerCase();
                        LOGGER.debug("[VRRW Monitor] 📁 Found ZIP in path: {} -> filename: {}", fullPath, fileName);
                        
                        String packType = null;
                        
                        // Funktionale Ansatz: suche nach spezifischen Mustern in Pfad UND Dateiname
                        // Priorität: copper > silver > gold
                        if (containsPackKeyword(name, "copper", "kupfer") || containsPackKeyword(fileName, "copper", "kupfer")) {
                            packType = "copper";
                        } else if (containsPackKeyword(name, "silver", "silber") || containsPackKeyword(fileName, "silver", "silber")) {
                            packType = "silver";
                        } else if (containsPackKeyword(name, "gold") || containsPackKeyword(fileName, "gold")) {
                            packType = "gold";
                        }
                        
                        if (packType != null) {
                            LOGGER.info("[VRRW Monitor] ✅ Erkannt: {} Pack in Pfad: {} (Dateiname: {})", 
                                packType.toUpperCase(), fullPath, fileName);
                        } else {
                            LOGGER.debug("[VRRW Monitor] 🔍 Kein bekannter Pack-Typ in: {} (Dateiname: {})", 
                                fullPath, fileName);
                        }
                        
                        // foundZipPaths holds type names, not paths. It exists only to stop the
                        // same type from being added to innerZips twice.
                        if (packType != null && !foundZipPaths.contains(packType)) {
                            innerZips.add(packType);
                            foundZipPaths.add(packType);
                            LOGGER.info("[VRRW Monitor] 🎯 ADDED: {} Pack erfolgreich hinzugefügt!", packType.toUpperCase());
                        } else if (packType != null && foundZipPaths.contains(packType)) {
                            LOGGER.debug("[VRRW Monitor] ⚠️ {} Pack bereits vorhanden, übersprungen", packType.toUpperCase());
                        }
                    }
                    
                    // Closing each entry before the next getNextEntry keeps the stream positioned
                    // at the following entry header.
                    zis.closeEntry();
                }
            }
            
            // Outer ZIPs with no recognised nested pack are logged and never reach the list, so
            // they cannot be selected.
            if (!innerZips.isEmpty()) {
                // Create entry for this ZIP
                FoundZipPack foundPack = new FoundZipPack(zipPath, innerZips);
                
                // Update UI on main thread
                Minecraft.getInstance().execute(() -> {
                    // Runs on the game thread, so render and the click handlers never see this
                    // list change while they run.
                    foundPacks.add(foundPack);
                    LOGGER.info("[VRRW Monitor] ✅ Found VRRW pack with: {} (Total: {} pack types)", innerZips, innerZips.size());
                    statusMessage = "✅ " + String.format(
                        Component.translatable("screen.intelligentvillagers.vrrw_monitor.packs_found").getString(), 
                        foundPacks.size()
                    );
                    
                    // Update button states immediately
                    startMonitoringButton.visible = false; // Hide start button
                    // With foundPacks now non-empty, this shows the apply and back buttons and
                    // leaves apply inactive until a selection exists.
                    updateApplyButtonState(); // This will now show apply button
                    
                    LOGGER.info("[VRRW Monitor] 🎯 UI updated immediately: Apply button should be visible now");
                });
            } else {
                LOGGER.warn("[VRRW Monitor] ⚠️ Keine copper/silver/gold Packs in {} gefunden", zipPath.getFileName());
            }
            
        } catch (Exception e) {
            LOGGER.error("[VRRW Monitor] ZIP analysis failed for {}: {}", zipPath, e.getMessage());
        }
    }
    
    /**
     * Hilfsmethode: Prüft, ob einer der Suchbegriffe im Text enthalten ist.
     * Die Suche unterscheidet Groß- und Kleinschreibung; der Aufrufer übergibt kleingeschriebene Pfade.
     */
    private boolean containsPackKeyword(String path, String... keywords) {
        // Returns true at the first keyword found in the path. For example, "packs/silber_x16.zip"
        // with keywords silver and silber matches on silber. An empty keyword list yields false.
        for (String keyword : keywords) {
            // Standard-String-Suche
            if (path.contains(keyword)) {
                return true;
            }
            
            // Zusätzlich: suche mit Wortgrenzen-Regex
            if (path.matches(".*\\b" + keyword + "\\b.*")) {
                return true;
            }
            
            // Suche nach Keyword mit Unterstrichen oder anderen Trennzeichen
            if (path.contains("_" + keyword + "_") || 
                path.contains(keyword + "_") || 
                path.contains("_" + keyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * With no selection, it only sets an error status. With exactly one selected pack, it opens
     * the detail screen. With several, it extracts every detected type of every selected pack in
     * the background and reports the counts.
     */
    private void installSelectedPacks() {
        if (selectedPackIndices.isEmpty()) {
            statusMessage = "❌ " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.no_packs_selected").getString();
            return;
        }
        
        if (selectedPackIndices.size() == 1) {
            // Single pack: show detailed view
            int packIndex = selectedPackIndices.iterator().next();
            FoundZipPack selectedPack = foundPacks.get(packIndex);
            statusMessage = "📦 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.opening_content").getString();
            
            // Passes this screen along, which lets the content screen return to it with the list
            // and selection intact.
            Minecraft.getInstance().setScreen(new VRRWPackContentScreen(this, selectedPack));
        } else {
            // Multiple packs: install all selected packs directly
            statusMessage = "📦 " + String.format(
                Component.translatable("screen.intelligentvillagers.vrrw_monitor.installing_packs").getString(),
                selectedPackIndices.size()
            );
            
            // Runs on the common fork-join pool. Counts are kept in locals and handed to the game
            // thread only once the loop finishes.
            CompletableFuture.runAsync(() -> {
                int installedCount = 0;
                int errorCount = 0;
                
                // HashSet iteration order is not guaranteed to follow list order, so packs may be
                // installed in any order.
                for (int packIndex : selectedPackIndices) {
                    FoundZipPack pack = foundPacks.get(packIndex);
                    
                    // Install all available pack types from this zip
                    for (String packType : pack.availableTypes) {
                        try {
                            // Each type counts separately. Two selected packs with three and two
                            // types give five install attempts.
                            boolean success = installPack(pack, packType);
                            if (success) {
                                installedCount++;
                                LOGGER.info("[VRRW Monitor] ✅ {} Pack installiert: {}", packType, pack.zipPath.getFileName());
                            } else {
                                errorCount++;
                                LOGGER.warn("[VRRW Monitor] ❌ Fehler beim Installieren: {} Pack aus {}", packType, pack.zipPath.getFileName());
                            }
                        } catch (Exception e) {
                            errorCount++;
                            LOGGER.error("[VRRW Monitor] ❌ Installationsfehler: {}", e.getMessage());
                        }
                    }
                }
                
                // Update status on main thread
                final int finalInstalledCount = installedCount;
                final int finalErrorCount = errorCount;
                Minecraft.getInstance().execute(() -> {
                    // Any single failure switches the message to the partial variant, which
                    // reports both installed and failed counts.
                    if (finalErrorCount > 0) {
                        statusMessage = "⚠️ " + String.format(
                            Component.translatable("screen.intelligentvillagers.vrrw_monitor.install_partial").getString(),
                            finalInstalledCount, finalErrorCount
                        );
                    } else {
                        statusMessage = "✅ " + String.format(
                            Component.translatable("screen.intelligentvillagers.vrrw_monitor.install_success").getString(),
                            finalInstalledCount
                        );
                    }
                });
            });
        }
    }
    
    /**
     * Returns the screen to its starting state: the list, the selection and the scroll position
     * are emptied, any running monitoring task is stopped, and the start button is shown again
     * through updateApplyButtonState.
     */
    private void resetToMonitoringMode() {
        // Clear all found packs and selection state
        foundPacks.clear();
        selectedPackIndices.clear();
        scrollOffset = 0;
        
        // Stop any ongoing monitoring
        if (monitoringTask != null && !monitoringTask.isDone()) {
            isMonitoring = false;
            monitoringTask.cancel(true);
        }
        
        // Reset UI to initial state
        statusMessage = "🚀 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.opening_browser").getString();
        // foundPacks is empty at this point, so the else branch runs, hiding apply and back and
        // showing the start button.
        updateApplyButtonState();
        
        LOGGER.info("[VRRW Monitor] 🔙 Zurück zum Monitoring-Modus");
    }
    
    /**
     * Keeps button visibility in step with foundPacks and the apply label in step with the
     * selection size. The null checks make calls made before init has created the buttons do
     * nothing.
     */
    private void updateApplyButtonState() {
        if (applyButton != null && backButton != null) {
            if (!foundPacks.isEmpty()) {
                // Packs found: hide start button, show apply and back buttons
                applyButton.visible = true;
                // Apply is visible once packs exist but only clickable with at least one
                // selection. This is why installSelectedPacks can still see an empty selection
                // only through its own guard.
                applyButton.active = !selectedPackIndices.isEmpty();
                
                // Update button text based on selection
                int selectedCount = selectedPackIndices.size();
                if (selectedCount > 0) {
                    // The label carries the selection count through String.format, for example the
                    // count 3 after three packs are clicked.
                    applyButton.setMessage(Component.literal("✅ " + String.format(
                        Component.translatable("screen.intelligentvillagers.vrrw_monitor.install_packs_btn").getString(),
                        selectedCount
                    )));
                } else {
                    applyButton.setMessage(Component.literal("✅ " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.install_none_btn").getString()));
                }
                
                backButton.visible = true;
                if (startMonitoringButton != null) {
                    startMonitoringButton.visible = false;
                }
                
                LOGGER.debug("[VRRW Monitor] 🔧 Buttons updated: Apply visible={}, active={}, selected={}", 
                    applyButton.visible, applyButton.active, selectedCount);
            } else {
                // No packs: show start button, hide apply and back buttons
                applyButton.visible = false;
                backButton.visible = false;
                if (startMonitoringButton != null) {
                    startMonitoringButton.visible = true;
                }
            }
        }
    }
    
    /**
     * Reopens the outer ZIP and copies the first nested .zip whose lowercased name contains the
     * type or its German alias into the resource pack directory. It returns false when no entry
     * matches or any I/O step throws.
     */
    private boolean installPack(FoundZipPack pack, String packType) {
        try {
            LOGGER.info("[VRRW Monitor] 📦 Installing {} pack from {}", packType, pack.zipPath.getFileName());
            
            // Extract specific inner zip
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(pack.zipPath))) {
                ZipEntry entry;
                
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName().toLowerCase();
                    // Matching is a plain substring test, unlike the priority chain in
                    // analyzeZipFile. For the type copper, an entry "packs/kupfer_x32.zip" matches
                    // through its alias.
                    if (entryName.endsWith(".zip") && (entryName.contains(packType)
                            || ("copper".equals(packType) && entryName.contains("kupfer"))
                            || ("silver".equals(packType) && entryName.contains("silber")))) {
                        // Extract this inner zip
                        Path outputPath = resourcePacksPath.resolve(packType + "_pack_" + System.currentTimeMillis() + ".zip");
                        try (OutputStream out = Files.newOutputStream(outputPath)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // only the nested ZIP's bytes are copied.
                            while ((bytesRead = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, bytesRead);
                            }
                        }
                        
                        LOGGER.info("[VRRW Monitor] ✅ Installed {} pack to: {}", packType, outputPath);
                        // Only the first matching entry is installed, even when the outer ZIP
                        // holds several for the same type.
                        return true;
                    }
                    zis.closeEntry();
                }
            }
            
            LOGGER.warn("[VRRW Monitor] ❌ Could not find {} pack in {}", packType, pack.zipPath.getFileName());
            return false;
            
        } catch (Exception e) {
            LOGGER.error("[VRRW Monitor] Failed to install {} pack: {}", packType, e.getMessage());
            return false;
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with black at alpha 0xC0 before any text is drawn.
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);
        
        int centerX = this.width / 2;
        int startY = 30;
        
        // Title
        graphics.drawCenteredString(this.font,
            "🔍 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.title").getString(),
            centerX, startY, 0xFFFFFF);
        
        // Level info
        String levelText = Component.translatable("screen.intelligentvillagers.vrrw_monitor.subtitle").getString();
        graphics.drawCenteredString(this.font, levelText, centerX, startY + 20, 0xFFDD00);
        
        // Status message
        graphics.drawCenteredString(this.font, statusMessage, centerX, startY + 50, 0xFFFFFF);
        
        // Instructions (only show when not monitoring and no packs found)
        if (!isMonitoring && foundPacks.isEmpty()) {
            drawInstructions(graphics, centerX, startY + 80);
        }
        
        // Pack list (only show if packs found)
        if (!foundPacks.isEmpty()) {
            renderPackList(graphics, centerX);
        }
        
        // Render buttons
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    private void drawInstructions(GuiGraphics graphics, int centerX, int startY) {
        String[] instructions = {
            "📋 " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.instructions_title").getString(),
            "",
            Component.translatable("screen.intelligentvillagers.vrrw_monitor.step1").getString(),
            Component.translatable("screen.intelligentvillagers.vrrw_monitor.step2").getString(),
            "   • " + getAvailablePacksText(),
            Component.translatable("screen.intelligentvillagers.vrrw_monitor.step3").getString(),
            Component.translatable("screen.intelligentvillagers.vrrw_monitor.step4").getString(),
            Component.translatable("screen.intelligentvillagers.vrrw_monitor.step5").getString(),
            "",
            "⚠ " + Component.translatable("screen.intelligentvillagers.vrrw_monitor.keep_open").getString()
        };
        
        // Lines are 12 pixels apart. The ten instruction lines therefore take 120 pixels below
        // startY.
        for (int i = 0; i < instructions.length; i++) {
            graphics.drawCenteredString(this.font, instructions[i], centerX, startY + i * 12, 0xFFFFFF);
        }
    }
    
    private String getAvailablePacksText() {
        return Component.translatable("screen.intelligentvillagers.vrrw_monitor.available_packs").getString();
    }
    
    /**
     * Draws the framed list box, up to VISIBLE_PACKS entries starting at scrollOffset, a scroll
     * bar and range label when the list overflows, and a hint line beneath. The hint shows either
     * the selection count or a prompt to click.
     */
    private void renderPackList(GuiGraphics graphics, int centerX) {
        if (foundPacks.isEmpty()) {
            return;
        }
        
        // Title for pack list
        graphics.drawCenteredString(this.font, "✓ " + String.format(
            Component.translatable("screen.intelligentvillagers.vrrw_monitor.packs_found_scroll").getString(),
            foundPacks.size()
        ), centerX, PACK_LIST_Y - 20, 0x00FF00);
        
        // List background - use calculated height
        int listX = centerX - 180;
        int listWidth = 360;
        int listHeight = VISIBLE_PACKS * PACK_HEIGHT + 10; // Based on visible packs
        
        // Draw background with shadow
        graphics.fill(listX - 5, PACK_LIST_Y - 5, listX + listWidth + 5, PACK_LIST_Y + listHeight + 5, 0x80000000); // Shadow
        graphics.fill(listX, PACK_LIST_Y, listX + listWidth, PACK_LIST_Y + listHeight, 0x20FFFFFF);
        
        // Ensure scroll offset is within bounds
        int maxScroll = Math.max(0, foundPacks.size() - VISIBLE_PACKS);
        // Clamps here as well, because the list can shrink through reset after an offset was set.
        // For example, 7 packs give maxScroll 2, so an offset of 4 becomes 2.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        
        // Render visible packs
        for (int i = 0; i < VISIBLE_PACKS && i + scrollOffset < foundPacks.size(); i++) {
            int packIndex = i + scrollOffset;
            FoundZipPack pack = foundPacks.get(packIndex);
            // Row i starts 5 pixels below the box top. With i = 2, that is 190 + 5 + 50 = 245, the
            // same spacing mouseClicked inverts.
            int packY = PACK_LIST_Y + 5 + i * PACK_HEIGHT;
            
            // Highlight selected packs with background
            boolean isSelected = selectedPackIndices.contains(packIndex);
            if (isSelected) {
                // Draw selection background with gradient
                graphics.fill(listX + 1, packY - 3, listX + listWidth - 1, packY + PACK_HEIGHT - 2, 0x8000FF00); // Bright green
                graphics.fill(listX + 3, packY - 1, listX + listWidth - 3, packY + PACK_HEIGHT - 4, 0x6000FF00); // Green highlight
                
                // Selection indicator
                graphics.drawString(this.font, "✓", listX + listWidth - 20, packY + 2, 0x00FF00);
            } else {
                // Normal background
                graphics.fill(listX + 2, packY - 1, listX + listWidth - 2, packY + PACK_HEIGHT - 4, 0x20FFFFFF);
            }
            
            // Pack info - first line
            String packInfo = String.format("📦 %s (%d Pack%s)", 
                pack.zipPath.getFileName().toString(),
                pack.availableTypes.size(),
                pack.availableTypes.size() != 1 ? "s" : "");
            
            int textColor = isSelected ? 0x00FF00 : 0xCCCCCC;
            graphics.drawString(this.font, packInfo, listX + 10, packY, textColor);
            
            // Pack types - second line, highlighted
            String types = String.join(", ", pack.availableTypes);
            int typeColor = isSelected ? 0x80FF80 : 0xFFDD00;
            graphics.drawString(this.font, "→ " + types, listX + 20, packY + 12, typeColor);
        }
        
        // Scroll indicators
        if (foundPacks.size() > VISIBLE_PACKS) {
            // Draw scroll bar
            int scrollBarX = listX + listWidth + 2;
            int scrollBarWidth = 8;
            int scrollBarHeight = listHeight - 10;
            
            // Background of scroll bar
            graphics.fill(scrollBarX - 1, PACK_LIST_Y + 4, scrollBarX + scrollBarWidth + 1, PACK_LIST_Y + 6 + scrollBarHeight, 0xFF333333); // Shadow
            graphics.fill(scrollBarX, PACK_LIST_Y + 5, scrollBarX + scrollBarWidth, PACK_LIST_Y + 5 + scrollBarHeight, 0xFF666666); // Background
            
            // Calculate scroll thumb position and size
            int thumbHeight = Math.max(16, (scrollBarHeight * VISIBLE_PACKS) / foundPacks.size());
            int thumbY = PACK_LIST_Y + 5;
            if (maxScroll > 0) {
                // Moves the thumb in proportion to the offset. With 7 packs, the free track is 125
                // - 89 = 36 pixels over maxScroll 2, so each step moves it 18 pixels.
                thumbY += (scrollOffset * (scrollBarHeight - thumbHeight)) / maxScroll;
            }
            
            // Draw scroll thumb
            graphics.fill(scrollBarX - 1, thumbY - 1, scrollBarX + scrollBarWidth + 1, thumbY + thumbHeight + 1, 0xFF000000); // Shadow
            graphics.fill(scrollBarX, thumbY, scrollBarX + scrollBarWidth, thumbY + thumbHeight, 0xFFAAAAAA); // Thumb
            
            // Scroll info showing the visible range
            int totalPacks = foundPacks.size();
            // Shows one-based positions. Offset 2 with 7 packs reads "3-7/7".
            int visibleRange = scrollOffset + 1;
            int visibleRangeEnd = Math.min(scrollOffset + VISIBLE_PACKS, totalPacks);
            String scrollInfo = String.format("%d-%d/%d", visibleRange, visibleRangeEnd, totalPacks);
            
            graphics.drawString(this.font, scrollInfo, scrollBarX - 25, PACK_LIST_Y - 15, 0xFFAAAA);
        }
        
        // Instruction text - dynamic based on selection
        if (!selectedPackIndices.isEmpty()) {
            int selectedCount = selectedPackIndices.size();
            graphics.drawCenteredString(this.font, "✓ " + String.format(
                Component.translatable("screen.intelligentvillagers.vrrw_monitor.packs_selected").getString(),
                selectedCount
            ), centerX, PACK_LIST_Y + listHeight + 10, 0x00FF00);
        } else {
            graphics.drawCenteredString(this.font, "🖱 " +
                Component.translatable("screen.intelligentvillagers.vrrw_monitor.click_to_select").getString(),
                centerX, PACK_LIST_Y + listHeight + 10, 0xFFDD00);
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handles only left clicks inside the list box while packs exist. Every other click goes
        // to the widgets through super.
        if (button == 0 && !foundPacks.isEmpty()) { // Left click
            int centerX = this.width / 2;
            int listX = centerX - 180;
            int listWidth = 360;
            
            // Check if click is within pack list area
            if (mouseX >= listX && mouseX <= listX + listWidth &&
                mouseY >= PACK_LIST_Y && mouseY <= PACK_LIST_Y + (VISIBLE_PACKS * PACK_HEIGHT + 10)) { // Using calculated listHeight
                
                // Calculate which pack was clicked (accounting for top padding)
                int clickedIndex = (int) ((mouseY - PACK_LIST_Y - 5) / PACK_HEIGHT) + scrollOffset;
                
                // Clicks below the last row of a short list give an index past the end and fall
                // through to super.
                if (clickedIndex >= 0 && clickedIndex < foundPacks.size()) {
                    // Multi-selection: toggle the pack selection
                    if (selectedPackIndices.contains(clickedIndex)) {
                        // Set has only remove(Object), so the int is boxed and removed by value,
                        // not by position.
                        selectedPackIndices.remove(clickedIndex);
                        LOGGER.info("[VRRW Monitor] 🔄 Pack deselektiert: {}", foundPacks.get(clickedIndex).zipPath.getFileName());
                    } else {
                        selectedPackIndices.add(clickedIndex);
                        LOGGER.info("[VRRW Monitor] ✅ Pack ausgewählt: {}", foundPacks.get(clickedIndex).zipPath.getFileName());
                    }
                    
                    // Update apply button state
                    updateApplyButtonState();
                    
                    return true;
                }
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double deltaY) {
        if (!foundPacks.isEmpty() && foundPacks.size() > VISIBLE_PACKS) {
            // Check if we're hovering over the pack list area
            int centerX = this.width / 2;
            int listX = centerX - 180;
            int listWidth = 360;
            int listHeight = VISIBLE_PACKS * PACK_HEIGHT + 10; // Calculated height
            
            if (mouseX >= listX && mouseX <= listX + listWidth &&
                mouseY >= PACK_LIST_Y && mouseY <= PACK_LIST_Y + listHeight) {
                
                // Scroll the list (use deltaY if available, fallback to delta)
                double scrollDelta = (deltaY != 0) ? deltaY : delta;
                // Each notch is scaled by 1.5 and truncated, so a delta of 1.0 moves one row and
                // 2.0 moves three.
                this.scrollOffset -= (int) (scrollDelta * 1.5);
                
                // Clamp scroll offset to valid range
                int maxScroll = Math.max(0, foundPacks.size() - VISIBLE_PACKS);
                this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxScroll));
                
                LOGGER.debug("[VRRW Monitor] 🖱️ Scrolled: delta={}, deltaY={}, newOffset={}", delta, deltaY, scrollOffset);
                return true;
            }
        }
        
        return super.mouseScrolled(mouseX, mouseY, delta, deltaY);
    }
    
    @Override
    public void onClose() {
        if (monitoringTask != null) {
            monitoringTask.cancel(true);
        }
        isMonitoring = false;
        this.minecraft.setScreen(previousScreen);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    /**
     * Pairs an outer ZIP path with the pack types found inside it, in detection order.
     * availableTypes is copied into a new list, so later changes to the caller's list do not
     * affect it.
     */
    public static class FoundZipPack {
        final Path zipPath;
        final List<String> availableTypes;
        
        public FoundZipPack(Path zipPath, List<String> availableTypes) {
            this.zipPath = zipPath;
            this.availableTypes = new ArrayList<>(availableTypes);
        }
    }
}
