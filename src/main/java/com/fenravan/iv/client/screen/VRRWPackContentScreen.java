/*
 * Scans a downloaded ZIP archive for embedded resource packs, shows them as a scrollable
 * checklist, and installs the checked ones into the game's resource pack folder. The constructor
 * runs the scan once and fills availablePacks with entries found through either a pack.mcmeta file
 * or a nested .zip entry. selectedIndices holds positions in that list, so the list must stay
 * fixed after construction. Installing copies or repacks each chosen pack on a worker thread. It
 * then hands back to the client thread to reload the pack repository, select the matching packs
 * and return to the game, while statusMessage carries the feedback that each step overwrites.
 */
package com.fenravan.iv.client.screen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen für Analyse und Installation von Pack-Inhalt
 * Zeigt verfügbare Resource Packs und erlaubt Auswahl zur Installation
 */
public class VRRWPackContentScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWPackContentScreen.class);

    /**
     * Screen restored by onClose; the successful install path closes all screens instead of
     * returning here.
     */
    private final Screen previousScreen;
    /**
     * Source archive; only its zipPath is read, and every scan and copy reopens that file from the
     * start.
     */
    private final VRRWDownloadMonitorScreen.FoundZipPack selectedPack;

    /**
     * Filled only during the constructor's scan; list positions are what selectedIndices,
     * rendering and click handling refer to.
     */
    private final List<ResourcePackEntry> availablePacks = new ArrayList<>();
    /**
     * Positions into availablePacks, not pack names; installation walks them in the set's
     * iteration order rather than in click order.
     */
    private final Set<Integer> selectedIndices = new HashSet<>();
    /**
     * Index of the first visible row; clamped to 0..size-VISIBLE_PACKS on every render and every
     * scroll.
     */
    private int scrollOffset = 0;
    /**
     * The install worker never writes this directly; its updates are posted to the client thread
     * through Minecraft.execute.
     */
    private String statusMessage = "📦 " + Component.translatable("screen.intelligentvillagers.espeak.processing").getString();

    /**
     * Eight rows of PACK_HEIGHT take 240 px, which fits inside the 250 px list box drawn from
     * LIST_Y.
     */
    private static final int VISIBLE_PACKS = 8;
    private static final int PACK_HEIGHT = 30;
    /**
     * Top of the list box, below the button row at y 70; renderPackList, mouseClicked and
     * mouseScrolled all use it, so drawing and hit tests line up.
     */
    private static final int LIST_Y = 100;

    public VRRWPackContentScreen(Screen previousScreen, VRRWDownloadMonitorScreen.FoundZipPack selectedPack) {
        super(Component.translatable("screen.intelligentvillagers.vrrw.pack_content"));
        this.previousScreen = previousScreen;
        this.selectedPack = selectedPack;

        // The scan runs synchronously here, before init, so the list and status are decided before
        // the screen first draws; a large archive delays opening the screen.
        analyzePackContent();
    }

    @Override
    protected void init() {
        super.init();

        // All buttons share one row above the pack list; the back button is anchored to the right
        // edge so it follows the screen width.
        int buttonY = 70;
        int buttonStartX = 10;

        // Installation button
        this.addRenderableWidget(Button.builder(
            Component.literal("📦 " + Component.translatable("screen.intelligentvillagers.vrrw.apply_install").getString()),
            button -> installSelectedPacks()
        ).pos(buttonStartX, buttonY).size(200, 20).build());

        // Select All button
        this.addRenderableWidget(Button.builder(
            Component.literal("✓ " + Component.translatable("screen.intelligentvillagers.vrrw.select_all").getString()),
            button -> selectAll()
        ).pos(buttonStartX + 210, buttonY).size(60, 20).build());

        // Select None button
        this.addRenderableWidget(Button.builder(
            Component.literal("✗ " + Component.translatable("screen.intelligentvillagers.vrrw.select_none").getString()),
            button -> clearSelection()
        ).pos(buttonStartX + 280, buttonY).size(60, 20).build());

        // Exit Button (right side)
        this.addRenderableWidget(Button.builder(
            Component.literal("← " + Component.translatable("screen.intelligentvillagers.vrrw.back").getString()),
            button -> onClose()
        ).pos(this.width - 90, buttonY).size(80, 20).build());
    }

    /**
     * Analysiert ZIP Datei und findet Resource Pack Verzeichnisse - Enhanced Detection
     */
    private void analyzePackContent() {
        // One pass over the archive classifies each file entry, while sizes for hits come from
        // helpers that reopen the archive. Any exception ends the scan with an error status, but
        // packs already added stay listed.
        try {
            LOGGER.info("[VRRW Pack Content] 🔍 Analyzing: {}", selectedPack.zipPath.getFileName());

            Map<String, Long> packSizes = new HashMap<>();

            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(selectedPack.zipPath))) {
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    // Directory entries carry no data and cannot be a pack.mcmeta or .zip file.
                    if (entry.isDirectory()) continue;

                    String entryName = entry.getName();
                    // Computed for every entry but only used by the two nested-ZIP branches below.
                    long entrySize = getEntryRealSize(entry);

                    // 1. Original pack.mcmeta detection
                    if (entryName.endsWith("pack.mcmeta")) {
                        // For example "mods/Sim/MyPack/pack.mcmeta" gives "MyPack"; a pack.mcmeta
                        // at the archive root yields null and is skipped.
                        String packFolder = extractPackFolder(entryName);

                        // Names are de-duplicated case-insensitively, so a second pack.mcmeta
                        // under a folder of the same name is ignored.
                        if (packFolder != null && !containsResourcePack(packFolder)) {
                            // Rescans the whole archive to total the files under that folder, so
                            // each pack found costs one extra full read.
                            long packTotalSize = calculatePackSizeEnhanced(packFolder);
                            // The stored path is the pack.mcmeta entry itself;
                            // copyResourcePackAsZip later sees it does not end in .zip and
                            // rebuilds a ZIP from the folder.
                            availablePacks.add(new ResourcePackEntry(packFolder, entryName, packTotalSize));
                            LOGGER.debug("[VRRW Pack Content] 📦 Found pack.mcmeta: {} ({})", packFolder, formatFileSize(packTotalSize));
                        }
                    }

                    // 2. ZIP file detection in allen Pfaden
                    else if (entryName.toLowerCase().endsWith(".zip")) {
                        // The name is the file name without its extension, for example
                        // "mods/Simple_Zombies_v1.2.zip" gives "Simple_Zombies_v1.2".
                        String zipName = extractZipName(entryName);

                        if (zipName != null && !containsResourcePack(zipName)) {
                            // Für ZIPs: Verwende echte Größe + Schätzung
                            long realZipSize = Math.max(entrySize, getRealZipEntrySize(entryName));
                            // The size is the larger of the header-based value and a second lookup
                            // that may count the entry's bytes. The two differ only when the
                            // header gives neither size, where entrySize falls back to a name
                            // guess.
                            availablePacks.add(new ResourcePackEntry(zipName, entryName, realZipSize));
                            LOGGER.debug("[VRRW Pack Content] 📦 Found ZIP in path: {} ({})", entryName, formatFileSize(realZipSize));
                        }
                    }

                    // 3. Tiefere Pfad-Analyse für spezielle Patterns
                    String[] pathParts = entryName.split("[/\\\\]");
                    // Runs after the two branches above, not instead of them, for any .zip nested
                    // at least two folders deep. extractDeepZipName usually returns the name step
                    // 2 already added, which the duplicate check skips. A file name under three
                    // characters or made only of digits instead yields a folder or keyword name,
                    // adding a second entry for the same .zip.
                    if (pathParts.length > 2 && entryName.toLowerCase().endsWith(".zip")) {
                        // Extrahiere sinnvolle Namen wie "SimpleCopperTinyPotato"
                        String deepZipName = extractDeepZipName(entryName, pathParts);
                        if (deepZipName != null && !containsResourcePack(deepZipName)) {
                            // Here a name-based estimate takes the place of the byte count used in
                            // step 2.
                            long deepZipSize = Math.max(entrySize, estimateZipSize(entryName));
                            availablePacks.add(new ResourcePackEntry(deepZipName, entryName, deepZipSize));
                            LOGGER.debug("[VRRW Pack Content] 🔍 Found deep ZIP: {} in {}", deepZipName, entryName);
                        }
                    }
                }
            }

            // An empty list also turns off list drawing, row clicks and scrolling.
            if (availablePacks.isEmpty()) {
                statusMessage = "❌ " + Component.translatable("screen.intelligentvillagers.vrrw_content.no_packs").getString();
            } else {
                // The pack count is inserted into the translated template with String.format.
                statusMessage = "✅ " + String.format(Component.translatable("screen.intelligentvillagers.vrrw_content.packs_found").getString(), availablePacks.size());
                LOGGER.info("[VRRW Pack Content] ✓ Found {} resource packs", availablePacks.size());
            }

        } catch (Exception e) {
            // Only the message is logged; packs added before the failure remain listed and
            // selectable.
            LOGGER.error("[VRRW Pack Content] ✗ Analysis failed: {}", e.getMessage());
            statusMessage = "❌ " + String.format(Component.translatable("screen.intelligentvillagers.vrrw_content.analysis_error").getString(), e.getMessage());
        }
    }

    /**
     * Extrahiert Pack-Ordner Namen aus pack.mcmeta Pfad
     */
    private String extractPackFolder(String packMcmetaPath) {
        // "modname/SimpleZombiePack/pack.mcmeta" -> "SimpleZombiePack"
        String normalizedPath = packMcmetaPath.replace('\\', '/');
        // Backslashes are normalized first, so archives written with Windows separators split the
        // same way.
        String[] parts = normalizedPath.split("/");

        if (parts.length >= 2) {
            return parts[parts.length - 2]; // Vorletzter Teil ist Ordnername
        }

        return null;
    }

    /**
     * Extrahiert ZIP Datei Namen aus ZIP-Pfad
     */
    private String extractZipName(String zipPath) {
        // "modname/Simple_Zombies_v1.2.zip" -> "Simple_Zombies_v1.2"
        String normalizedPath = zipPath.replace('\\', '/');
        // Only the last path segment is examined; a path not ending in .zip returns null.
        String[] parts = normalizedPath.split("/");

        if (parts.length >= 1) {
            String fileName = parts[parts.length - 1];
            if (fileName.toLowerCase().endsWith(".zip")) {
                // Cuts the four characters of the extension whatever their case, matching the
                // case-insensitive check above.
                return fileName.substring(0, fileName.length() - 4); // Entferne .zip Erweiterung
            }
        }

        return null;
    }

    /**
     * Berechnet geschätzte Größe eines Pack-Ordners in der Original ZIP
     */
    private long calculatePackSize(String packFolder) {
        // Same scan as calculatePackSizeEnhanced but with its own per-file fallback: uncompressed
        // size, else compressed size, else 1024 bytes. Example: a file of 5000 bytes, one with
        // unknown size but 800 compressed, and one with neither sum to 5000 + 800 + 1024 = 6824.
        long totalSize = 0;

        try {
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(selectedPack.zipPath))) {
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    String entryName = entry.getName().replace('\\', '/');

                    // Prüfe ob diese Datei zum Pack-Ordner gehört
                    if (entryName.contains(packFolder + "/")) {
                        // Verwende entry.getSize() wenn verfügbar, sonst entry.getCompressedSize()
                        long fileSize = entry.getSize() > 0 ? entry.getSize() :
                                       (entry.getCompressedSize() > 0 ? entry.getCompressedSize() : 1024); // 1KB fallback

                        totalSize += fileSize;
                    }
                }
            }

            // A total of zero means no file under the folder was seen; it reports 2 MB, the same
            // value returned when reading fails.
            return totalSize > 0 ? totalSize : 2 * 1024 * 1024; // 2MB fallback

        } catch (Exception e) {
            LOGGER.error("[VRRW Pack Content] ✗ Failed to calculate pack size for {}: {}", packFolder, e.getMessage());
            return 2 * 1024 * 1024; // 2MB fallback
        }
    }

    /**
     * Versucht die echte Größe einer ZIP-Entry zu ermitteln
     */
    private long getRealZipEntrySize(String zipEntryName) {
        // Entries are matched by their exact, unnormalized name, so the argument must be the name
        // as read from the archive.
        try {
            // Öffne die ZIP-Datei erneut, um die spezifische Entry zu finden
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(selectedPack.zipPath))) {
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.getName().equals(zipEntryName)) {
                        // Versuche verschiedene Größenermittlung-Methoden
                        long size = entry.getSize();

                        if (size > 0) {
                            return size;
                        }

                        // Same compressed-times-three guess as getEntryRealSize, so a nonzero
                        // compressed size gives the same number both ways.
                        size = entry.getCompressedSize();
                        if (size > 0) {
                            // Schätze unkomprimierte Größe als dreifache komprimierte Größe
                            return size * 3;
                        }

                        // Als letzter Versuch: Lese die Datei und zähle Bytes
                        byte[] buffer = new byte[8192];
                        // Reads from the stream return only the current entry's bytes, since
                        // ZipInputStream stops at the entry boundary. A zero count does not
                        // return; the loop moves on and, with no later entry of that name, ends in
                        // the name estimate.
                        long realSize = 0;
                        int bytesRead;
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            realSize += bytesRead;
                        }

                        if (realSize > 0) {
                            return realSize;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Read errors are logged and also fall through to the name estimate, so this method
            // always returns a positive size.
            LOGGER.error("[VRRW Pack Content] ✗ Failed to get real size for {}: {}", zipEntryName, e.getMessage());
        }

        // Fallback: Verwende Schätzung anhand des Namens
        return estimateZipSize(zipEntryName);
    }

    /**
     * Schätzt ZIP-Größe basierend auf Dateinamen und Mustern
     */
    private long estimateZipSize(String entryName) {
        // Keywords are tested on the whole lower-cased path in this order, and the first hit wins.
        // "packs/Ambient_Music.zip" misses texture, hd and 4k, matches "music" and gives 5 MB,
        // while any path containing "hd" gives 10 MB whatever else it contains.
        String lowerName = entryName.toLowerCase();

        // Typische ZIP-Größen basierend auf Inhalt
        if (lowerName.contains("texture") || lowerName.contains("hd") || lowerName.contains("4k")) {
            return 10 * 1024 * 1024; // 10 MB für HD Textures
        } else if (lowerName.contains("sound") || lowerName.contains("audio") || lowerName.contains("music")) {
            return 5 * 1024 * 1024; // 5 MB für Audio
        } else if (lowerName.contains("mod") || lowerName.contains("shader")) {
            return 8 * 1024 * 1024; // 8 MB für Mods/Shader
        } else {
            return 2 * 1024 * 1024; // 2 MB Standard für Resource Packs
        }
    }

    /**
     * Ermittelt die echte Größe einer Entry (für bessere Anzeige)
     */
    private long getEntryRealSize(ZipEntry entry) {
        // ZipInputStream takes sizes from the local header, where they are -1 when unknown. The
        // checks therefore fall through from uncompressed size to compressed size times three,
        // then to a guess from the entry name.
        long size = entry.getSize();
        if (size > 0) return size;

        long compressedSize = entry.getCompressedSize();
        if (compressedSize > 0) {
            // Schätze unkomprimierte Größe
            return compressedSize * 3;
        }

        // Fallback basierend auf Dateinamen
        return estimateZipSize(entry.getName());
    }

    /**
     * Prüft ob ein Resource Pack bereits in der Liste ist
     */
    private boolean containsResourcePack(String packName) {
        // Case-insensitive, so "MyPack" and "mypack" count as one pack; the first one found keeps
        // its spelling, path and size.
        return availablePacks.stream().anyMatch(pack -> pack.folderName.equalsIgnoreCase(packName));
    }

    /**
     * Berechnet bessere Pack-Größe durch Analyse aller relevanten Dateien
     */
    private long calculatePackSizeEnhanced(String packFolder) {
        // Each file goes through getEntryRealSize, so a file without header sizes contributes a
        // name guess. For example "MyPack/assets/minecraft/textures/a.png" counts as 10 MB because
        // its path contains "texture".
        long totalSize = 0;
        int fileCount = 0;

        try {
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(selectedPack.zipPath))) {
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    String entryName = entry.getName().replace('\\', '/');

                    // Prüfe ob diese Datei zum Pack-Ordner gehört
                    if (entryName.contains(packFolder + "/") || entryName.startsWith(packFolder + "/")) {
                        // Matches the folder name followed by a slash anywhere in the path, so
                        // files in subfolders of the pack are counted too.
                        long fileSize = getEntryRealSize(entry);
                        totalSize += fileSize;
                        fileCount++;
                    }
                }
            }

            LOGGER.debug("[VRRW Pack Content] 📊 Pack {} size: {} ({} files)",
                packFolder, formatFileSize(totalSize), fileCount);

            // A zero total gives 3 MB and a read failure gives 5 MB; these sizes are only
            // displayed and do not affect what gets copied.
            return totalSize > 0 ? totalSize : 3 * 1024 * 1024; // 3MB fallback

        } catch (Exception e) {
            LOGGER.error("[VRRW Pack Content] ✗ Failed to calculate enhanced pack size for {}: {}", packFolder, e.getMessage());
            return 5 * 1024 * 1024; // 5MB fallback
        }
    }

    /**
     * Extrahiert sinnvolle Namen aus tief verschachtelten ZIP-Pfaden
     */
    private String extractDeepZipName(String entryName, String[] pathParts) {
        // Beispiel: "modname/simple_copper_tiny_potato_v1/SimpleCopperTinyPotato.zip"
        // -> "SimpleCopperTinyPotato"

        String fileName = pathParts[pathParts.length - 1];
        // pathParts comes from the caller's split on both separators, so its last element is the
        // file name. Example: "mods/simple_copper_v1/42.zip" has the digits-only name "42", so the
        // parent folder "simple_copper_v1" is returned instead.
        if (fileName.toLowerCase().endsWith(".zip")) {
            String zipName = fileName.substring(0, fileName.length() - 4);

            // Prüfe ob der ZIP-Name sinnvoll ist (nicht nur Nummern oder zu kurz)
            if (zipName.length() >= 3 && !zipName.matches("\\d+")) {
                return zipName;
            }

            // Fallback: Verwende Ordnername wenn ZIP-Name nicht sinnvoll ist
            if (pathParts.length >= 2) {
                String folderName = pathParts[pathParts.length - 2];
                if (folderName.length() >= 3 && !folderName.matches("\\d+")) {
                    return folderName;
                }
            }

            // Spezielle Patterns für bekannte Namen
            for (String part : pathParts) {
                // Last resort: walks the segments from the archive root and returns the first of
                // at least four characters containing one of these words in any case, or null when
                // none does.
                if (part.toLowerCase().matches(".*(copper|silver|gold|texture|pack|resource).*") && part.length() >= 4) {
                    return part;
                }
            }
        }

        return null;
    }

    /**
     * Formatiert Dateigröße für Anzeige
     */
    private String formatFileSize(long bytes) {
        // Zero prints as "~2 MB"; otherwise 512 gives "512 B", 1536 gives "1.5 KB" and 3145728
        // gives "3.0 MB". String.format uses the default locale, so the decimal separator may be a
        // comma.
        if (bytes == 0) return "~2 MB";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Installiert ausgewählte Resource Packs als komplette ZIP-Dateien
     */
    private void installSelectedPacks() {
        // Stops before a worker thread is started when nothing is checked.
        if (selectedIndices.isEmpty()) {
            statusMessage = "❌ Keine Packs ausgewählt";
            return;
        }

        statusMessage = "📦 Transferiere Resource Packs als ZIP...";

        // File copying runs on a new thread so the client is not blocked; every result returns to
        // the client thread through Minecraft.execute.
        new Thread(() -> {
            try {
                Path resourcePacksDir = Minecraft.getInstance().getResourcePackDirectory();

                List<String> installedPackNames = new ArrayList<>();
                int installedCount = 0;

                // Out-of-range indices are skipped, and a failed copy returns null, so only
                // successful copies are counted and named.
                for (int index : selectedIndices) {
                    if (index >= 0 && index < availablePacks.size()) {
                        ResourcePackEntry packEntry = availablePacks.get(index);
                        String zipFileName = copyResourcePackAsZip(packEntry, resourcePacksDir);
                        if (zipFileName != null) {
                            installedPackNames.add(zipFileName);
                            installedCount++;
                        }
                    }
                }

                // The lambda needs effectively final captures, hence these copies of the count and
                // the name list.
                int finalCount = installedCount;
                List<String> finalPackNames = new ArrayList<>(installedPackNames);
                Minecraft.getInstance().execute(() -> {
                    // Activation runs only when at least one copy succeeded.
                    if (finalCount > 0) {
                        statusMessage = String.format("✅ %d ZIP-Pack(s) transferiert! Aktiviere...", finalCount);
                        activateTransferredPacks(finalPackNames);
                    } else {
                        statusMessage = "❌ Transfer fehlgeschlagen";
                    }
                });

            } catch (Exception e) {
                // Only failures outside copyResourcePackAsZip land here, such as resolving the
                // resource pack directory, because that method catches its own exceptions.
                LOGGER.error("[VRRW Pack Content] ✗ Transfer error: {}", e.getMessage());
                Minecraft.getInstance().execute(() -> {
                    statusMessage = "❌ Transfer-Fehler: " + e.getMessage();
                });
            }
        }).start();
    }

    /**
     * Kopiert Resource Pack als komplette ZIP-Datei
     */
    private String copyResourcePackAsZip(ResourcePackEntry packEntry, Path resourcePacksDir) {
        try {
            // folderName becomes both the target file name and the name that activation later
            // searches for; an existing file of that name is removed first.
            String packName = packEntry.folderName;
            String zipFileName = packName + ".zip";
            Path targetZipFile = resourcePacksDir.resolve(zipFileName);

            // Lösche existierende Datei
            if (Files.exists(targetZipFile)) {
                Files.delete(targetZipFile);
            }

            LOGGER.info("[VRRW Pack Content] 📦 Copying ZIP: {} -> {}", packName, targetZipFile);

            // Kopiere ZIP-Datei direkt wenn es eine ZIP aus dem Archiv ist
            if (packEntry.mcmetaPath.toLowerCase().endsWith(".zip")) {
                // mcmetaPath holds either a pack.mcmeta entry or a nested .zip entry, and its
                // extension picks the branch: a nested ZIP is copied byte for byte, while a folder
                // pack is repacked.
                copyZipFromArchive(packEntry.mcmetaPath, targetZipFile);
            } else {
                // Erstelle ZIP aus Pack-Ordner (für pack.mcmeta basierte Packs)
                createZipFromPackFolder(packName, targetZipFile);
            }

            LOGGER.info("[VRRW Pack Content] ✅ Successfully copied ZIP: {}", zipFileName);
            // Returns the bare pack name, for example "MyPack", which activateTransferredPacks
            // compares against pack IDs and titles.
            return zipFileName.replace(".zip", ""); // Gebe Pack-Namen ohne Endung zurück

        } catch (Exception e) {
            // Any failure, including an entry that is not found, yields null so the caller counts
            // only successful copies.
            LOGGER.error("[VRRW Pack Content] ✗ Failed to copy ZIP {}: {}", packEntry.folderName, e.getMessage());
            return null;
        }
    }

    /**
     * Kopiert eine ZIP-Datei direkt aus dem Haupt-ZIP-Archiv
     */
    private void copyZipFromArchive(String zipEntryName, Path targetZipFile) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(selectedPack.zipPath))) {
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                // Files.copy reads from the stream positioned at the matched entry, and
                // ZipInputStream ends reads at that entry's end, so only the nested ZIP's bytes
                // are written.
                if (entry.getName().equals(zipEntryName)) {
                    // Kopiere die ZIP-Datei direkt
                    Files.copy(zis, targetZipFile, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            }
        }

        // Reached only when no entry name matches exactly; copyResourcePackAsZip turns this into a
        // null result.
        throw new IOException("ZIP entry not found: " + zipEntryName);
    }

    /**
     * Erstellt eine ZIP-Datei aus einem Pack-Ordner (für pack.mcmeta basierte Packs)
     */
    private void createZipFromPackFolder(String packName, Path targetZipFile) throws IOException {
        // The output file is created or truncated before the source archive is read, and both
        // streams stay open for the whole copy.
        try (ZipOutputStream zos = new ZipOutputStream(java.nio.file.Files.newOutputStream(targetZipFile));
             ZipInputStream zis = new ZipInputStream(java.nio.file.Files.newInputStream(selectedPack.zipPath))) {

            ZipEntry entry;

            // The default prefix assumes the pack folder sits at the archive root. The loop
            // replaces it with the parent path of the first listed pack.mcmeta under this exact
            // name, e.g. "mods/Sim/MyPack/pack.mcmeta" gives "mods/Sim/MyPack/".
            String packPrefix = packName + "/";
            for (ResourcePackEntry pack : availablePacks) {
                if (pack.folderName.equals(packName)) {
                    String mcmeta = pack.mcmetaPath.replace('\\', '/');
                    packPrefix = mcmeta.substring(0, mcmeta.lastIndexOf('/') + 1);
                    break;
                }
            }

            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName().replace('\\', '/');

                // Kopiere alle Dateien die zum Pack gehören
                if (entryName.startsWith(packPrefix) && !entry.isDirectory()) {
                    // Entferne Pack-Ordner-Pfad für flache ZIP-Struktur
                    String relativePath = entryName.substring(packPrefix.length());

                    // Stripping the prefix puts pack.mcmeta at the root of the new ZIP, where the
                    // game looks for it; "mods/Sim/MyPack/assets/x.png" becomes "assets/x.png".
                    if (!relativePath.isEmpty()) {
                        ZipEntry newEntry = new ZipEntry(relativePath);
                        zos.putNextEntry(newEntry);

                        // Kopiere Daten
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        // Each read stops at the current entry's end, so only this file's data is
                        // written before closeEntry.
                        while ((bytesRead = zis.read(buffer)) != -1) {
                            zos.write(buffer, 0, bytesRead);
                        }

                        zos.closeEntry();
                    }
                }
            }
        }
    }

    /**
     * Aktiviert transferierte Packs im Repository mit erweiterter Suche
     */
    private void activateTransferredPacks(List<String> packNames) {
        // Runs on the client thread via Minecraft.execute, so the repository is touched from the
        // thread that owns it; the sleep below blocks that thread for half a second.
        try {
            PackRepository packRepository = Minecraft.getInstance().getResourcePackRepository();

            // Force repository refresh
            LOGGER.info("[VRRW Pack Content] 🔄 Refreshing resource pack repository...");
            // Rescans the resource pack folder so the newly written ZIPs appear among the
            // available packs.
            packRepository.reload();

            // Kurze Pause für Repository-Refresh
            Thread.sleep(500);

            // Suche nach transferierten Packs mit verschiedenen Matching-Strategien
            Collection<Pack> availablePacks = packRepository.getAvailablePacks();
            // availablePacks in this method is the local collection from the repository, which
            // shadows the field holding the scanned entries.
            List<String> matchedPackIds = new ArrayList<>();

            LOGGER.info("[VRRW Pack Content] 🔍 Searching {} available packs for transferred files", availablePacks.size());

            // Each repository pack is tested against each transferred name, and the inner break
            // stops at the first matching name. A pack ID is thus added at most once, though one
            // name may match several packs through the contains test.
            for (Pack pack : availablePacks) {
                String packId = pack.getId();
                String packTitle = pack.getTitle().getString();
                String packSource = pack.getPackSource().toString();

                // Multiple matching strategies:
                for (String transferredName : packNames) {
                    // 1. Exact ID or title match
                    if (packId.equals(transferredName) || packTitle.equals(transferredName)) {
                        matchedPackIds.add(packId);
                        LOGGER.info("[VRRW Pack Content] ✅ Exact match: {} -> {}", transferredName, packId);
                        break;
                    }

                    // 2. File-based pack detection (file/transferredName.zip)
                    if (packId.startsWith("file/") && packId.endsWith(".zip")) {
                        // Example: "file/MyPack.zip" loses five characters in front and four
                        // behind, giving "MyPack".
                        String fileBaseName = packId.substring(5, packId.length() - 4); // Remove "file/" and ".zip"
                        if (fileBaseName.equals(transferredName)) {
                            matchedPackIds.add(packId);
                            LOGGER.info("[VRRW Pack Content] ✅ File match: {} -> {}", transferredName, packId);
                            break;
                        }
                    }

                    // 3. ID or title contains match
                    if (packId.contains(transferredName) || packTitle.contains(transferredName)) {
                        matchedPackIds.add(packId);
                        LOGGER.info("[VRRW Pack Content] ✅ Contains match: {} -> {}", transferredName, packId);
                        break;
                    }
                }
            }

            // Aktuell aktivierte Packs werden durch die neue Auswahl ersetzt
            List<String> currentSelected = new ArrayList<>(packRepository.getSelectedIds());
            // currentSelected only feeds this log line; setSelected below replaces the whole
            // selection with the matched packs, so previously active packs are turned off.
            LOGGER.info("[VRRW Pack Content] 📤 Deactivating {} current packs", currentSelected.size());

            // Aktiviere nur die neuen Packs
            if (!matchedPackIds.isEmpty()) {
                packRepository.setSelected(matchedPackIds);
                LOGGER.info("[VRRW Pack Content] 🎯 Activated {} new packs: {}", matchedPackIds.size(), matchedPackIds);

                // Force complete resource reload
                LOGGER.info("[VRRW Pack Content] 🔄 Triggering full Minecraft resource reload...");
                // Changing the selection alone does not apply it; reloadResourcePacks loads the
                // new pack set.
                Minecraft.getInstance().reloadResourcePacks();

                statusMessage = String.format("✅ %d Packs aktiviert! Minecraft lädt neu...", matchedPackIds.size());

                // Zurück zum Spiel nach dem Reload
                new Thread(() -> {
                    // A separate thread waits two seconds so the client thread stays free for the
                    // reload, then queues showResourcePackScreen back onto it. The delay is fixed
                    // and is not tied to when the reload finishes.
                    try {
                        Thread.sleep(2000); // 2 Sekunden für Reload
                        Minecraft.getInstance().execute(this::showResourcePackScreen);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the screen then stays open instead of
                        // closing.
                        Thread.currentThread().interrupt();
                    }
                }).start();

            } else {
                // Logging every ID, title and source lets the log show why no transferred name
                // matched.
                LOGGER.warn("[VRRW Pack Content] ❌ No matches found! Available pack IDs:");
                for (Pack pack : availablePacks) {
                    LOGGER.warn("  - ID: '{}', Title: '{}', Source: '{}'",
                        pack.getId(), pack.getTitle().getString(), pack.getPackSource());
                }

                statusMessage = "⚠️ Transferiert aber nicht im Repository gefunden - siehe Logs";
            }

        } catch (Exception e) {
            LOGGER.error("[VRRW Pack Content] ✗ Failed to activate packs: {}", e.getMessage());
            statusMessage = "❌ Aktivierung fehlgeschlagen: " + e.getMessage();
        }
    }

    /**
     * Aktualisiert das Repository, schließt den VRRW Screen und kehrt zum Spiel zurück
     */
    private void showResourcePackScreen() {
        try {
            // Führe Repository-Refresh aus
            PackRepository packRepository = Minecraft.getInstance().getResourcePackRepository();
            // Reloads the repository once more, then closes every screen rather than returning to
            // previousScreen.
            packRepository.reload();
            LOGGER.info("[VRRW Pack Content] 🔄 Refreshed resource pack repository");

            // Kehre zum Spiel zurück
            this.minecraft.setScreen(null);

            // Zeige Erfolg-Nachricht
            if (this.minecraft.player != null) {
                // player is null outside a world, in which case no message is sent; §a colors the
                // text green.
                this.minecraft.player.sendSystemMessage(
                    Component.literal("§a✅ " + Component.translatable("screen.intelligentvillagers.vrrw_content.installed_msg").getString())
                );
            }

            LOGGER.info("[VRRW Pack Content] 🎮 Resource packs installed, returned to game");

        } catch (Exception e) {
            // Even on failure the screen is closed, so the user is returned to the game.
            LOGGER.error("[VRRW Pack Content] ✗ Failed to refresh repository: {}", e.getMessage());
            // Fallback: einfach nur zum Spiel zurückkehren
            this.minecraft.setScreen(null);
        }
    }

    /**
     * Löscht Verzeichnis rekursiv
     */
    private void deleteDirectory(Path directory) throws IOException {
        // A missing path is a no-op.
        if (!Files.exists(directory)) return;

        // Reverse path order puts each file before its parent folder, so folders are empty when
        // deleted; a path that fails to delete is logged and the rest continue.
        Files.walk(directory)
            .sorted(Comparator.reverseOrder())
            .forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    LOGGER.warn("[VRRW Pack Content] ⚠️ Could not delete: {}", path);
                }
            });
    }

    private void selectAll() {
        // Clearing first keeps the set equal to exactly 0..size-1.
        selectedIndices.clear();
        for (int i = 0; i < availablePacks.size(); i++) {
            selectedIndices.add(i);
        }
    }

    private void clearSelection() {
        selectedIndices.clear();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent background
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Fixed layout from the top: title at 20, archive name at 35, status at 55, buttons at 70,
        // list from 100.
        int centerX = this.width / 2;

        // Titel
        graphics.drawCenteredString(this.font, "📦 VRRW Pack Inhalt", centerX, 20, 0xFFFFFF);
        graphics.drawCenteredString(this.font, selectedPack.zipPath.getFileName().toString(), centerX, 35, 0xFFDD00);

        // Status message
        graphics.drawCenteredString(this.font, statusMessage, centerX, 55, 0xFFFFFF);

        // Pack-Liste
        if (!availablePacks.isEmpty()) {
            renderPackList(graphics, centerX);
        }

        // Widgets
        for (Renderable widget : this.renderables) {
            // Widgets are drawn by this loop instead of super.render, after the list, so they
            // paint over it.
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Rendert Pack-Liste mit Checkboxen
     */
    private void renderPackList(GuiGraphics graphics, int centerX) {
        // The header counts checked entries, not listed ones.
        graphics.drawCenteredString(this.font,
            String.format("🎁 Verfügbare Resource Packs (%d ausgewählt):", selectedIndices.size()),
            centerX, 80, 0x00FF00);

        // The same centered 500 by 250 box is recomputed in mouseClicked and mouseScrolled; all
        // three must agree for clicks to hit the rows that are drawn.
        int listX = centerX - 250;
        int listWidth = 500;
        int listHeight = 250;

        // List background
        graphics.fill(listX - 5, LIST_Y - 5, listX + listWidth + 5, LIST_Y + listHeight + 5, 0xCC000000);
        graphics.fill(listX - 2, LIST_Y - 2, listX + listWidth + 2, LIST_Y + listHeight + 2, 0xFF444444);
        graphics.fill(listX, LIST_Y, listX + listWidth, LIST_Y + listHeight, 0xFF222222);

        // Limit scroll offset
        int maxScroll = Math.max(0, availablePacks.size() - VISIBLE_PACKS);
        // Clamping also corrects a stale offset; with no more packs than VISIBLE_PACKS, maxScroll
        // is 0 and the offset resets to 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        // Pack entries
        for (int i = 0; i < VISIBLE_PACKS && (i + scrollOffset) < availablePacks.size(); i++) {
            int packIndex = i + scrollOffset;
            ResourcePackEntry pack = availablePacks.get(packIndex);

            // Rows start 5 px inside the box and are 30 px apart: row 2 starts at 100 + 5 + 60 =
            // 165.
            int packY = LIST_Y + 5 + (i * PACK_HEIGHT);
            boolean isSelected = selectedIndices.contains(packIndex);

            // Highlight selected
            if (isSelected) {
                // The highlight covers 29 of the 30 px, leaving a one-pixel gap between adjacent
                // selected rows.
                graphics.fill(listX + 2, packY - 2, listX + listWidth - 2, packY + PACK_HEIGHT - 3, 0x4000FF00);
            }

            // Checkbox
            int checkboxX = listX + 10;
            int checkboxY = packY + 5;
            graphics.fill(checkboxX, checkboxY, checkboxX + 10, checkboxY + 10, 0xFF666666);

            if (isSelected) {
                graphics.drawString(this.font, "✓", checkboxX + 2, checkboxY + 1, 0x00FF00); // Checkmark
            }

            // Pack name
            graphics.drawString(this.font, "📦 " + pack.folderName, listX + 30, packY + 2,
                isSelected ? 0xFFFFFF : 0xCCCCCC);

            // Pack path and size
            String sizeText = formatFileSize(pack.size);
            // The second line shows the stored entry path, a pack.mcmeta or nested .zip path, with
            // the formatted size.
            graphics.drawString(this.font, String.format("→ %s (%s)", pack.mcmetaPath, sizeText), listX + 30, packY + 14, 0xFFDD00);
        }

        // Scroll indicators
        if (availablePacks.size() > VISIBLE_PACKS) {
            int scrollBarX = listX + listWidth - 10;
            int scrollBarHeight = listHeight - 10;
            // The thumb size follows the visible share of the list, and its position follows
            // scrollOffset over maxScroll, which is at least 1 here. Example: 16 packs give a 240
            // px track, thumb max(10, 8*240/16) = 120, maxScroll 8, and offset 4 places the thumb
            // at 105 + 4*120/8 = 165.
            int thumbHeight = Math.max(10, (VISIBLE_PACKS * scrollBarHeight) / availablePacks.size());
            int thumbY = LIST_Y + 5 + (scrollOffset * (scrollBarHeight - thumbHeight) / maxScroll);

            graphics.fill(scrollBarX, LIST_Y + 5, scrollBarX + 5, LIST_Y + 5 + scrollBarHeight, 0x40FFFFFF);
            graphics.fill(scrollBarX, thumbY, scrollBarX + 5, thumbY + thumbHeight, 0x80FFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on a non-empty list are handled here; everything else, including button
        // clicks, goes to super.
        if (button == 0 && !availablePacks.isEmpty()) { // Left click
            int centerX = this.width / 2;
            int listX = centerX - 250;
            int listWidth = 500;
            int listHeight = 250;

            // Check if click is in pack list area
            if (mouseX >= listX && mouseX <= listX + listWidth &&
                mouseY >= LIST_Y && mouseY <= LIST_Y + listHeight) {

                // The row is found from the box top plus 5 px and the 30 px row height, then
                // shifted by scrollOffset. Example: mouseY 170 with offset 2 gives (170 - 105) /
                // 30 = 2, so index 4. A click anywhere across the row toggles it, not only on the
                // checkbox.
                int clickedIndex = (int) ((mouseY - LIST_Y - 5) / PACK_HEIGHT) + scrollOffset;

                if (clickedIndex >= 0 && clickedIndex < availablePacks.size()) {
                    if (selectedIndices.contains(clickedIndex)) {
                        // Set has only remove(Object), so the int is boxed and the entry with that
                        // value is removed.
                        selectedIndices.remove(clickedIndex);
                    } else {
                        selectedIndices.add(clickedIndex);
                    }
                    // Consumes the click so it is not passed on to the widgets.
                    return true;
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double deltaY) {
        // Scrolling is handled only when the list has more than the eight visible rows.
        if (!availablePacks.isEmpty() && availablePacks.size() > VISIBLE_PACKS) {
            int centerX = this.width / 2;
            int listX = centerX - 250;
            int listWidth = 500;
            int listHeight = 250;

            if (mouseX >= listX && mouseX <= listX + listWidth &&
                mouseY >= LIST_Y && mouseY <= LIST_Y + listHeight) {

                // A positive deltaY (scrolling up) lowers the offset by one row per step;
                // fractions below 1 truncate to no movement.
                scrollOffset -= (int) deltaY;
                int maxScroll = Math.max(0, availablePacks.size() - VISIBLE_PACKS);
                scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, delta, deltaY);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        this.minecraft.setScreen(previousScreen);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    /**
     * Data class für Resource Pack Einträge
     */
    private static class ResourcePackEntry {
        /**
         * Serves as display name, target ZIP file name and duplicate-check key at once.
         */
        final String folderName;
        /**
         * Holds the nested .zip entry path for ZIP-based packs as well; copyResourcePackAsZip
         * branches on its extension.
         */
        final String mcmetaPath;
        final long size; // Geschätzte Größe in Bytes

        public ResourcePackEntry(String folderName, String mcmetaPath, long size) {
            this.folderName = folderName;
            this.mcmetaPath = mcmetaPath;
            this.size = size;
        }
    }
}
