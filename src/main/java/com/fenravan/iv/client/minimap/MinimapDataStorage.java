package com.fenravan.iv.client.minimap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speichert Minimap-Daten pro Spieler pro Region, damit jeder Spieler seine Exploration
 * separat speichern kann.
 *
 * <h3>Format (region-basiert)</h3>
 * <pre>
 * worldDir/
 *  minimap_players/
 *      &lt;player-uuid&gt;/
 *          &lt;dim-safe&gt;/                  (z.B. "minecraft_overworld" — Doppelpunkt → Underscore)
 *              dimension.txt               (der unveraenderte Dimension-Key)
 *              r.&lt;rx&gt;.&lt;rz&gt;.dat          (Region = 32x32 Chunks)
 *                 ↓ NBT compressed, 3 parallele Arrays:
 *                   keys[]   : long[]  packed ChunkPos (longValue)
 *                   times[]  : long[]  exploredTime aus MinimapManager.ChunkData
 *                   colors[] : int[]   Pixel-Farbe aus dem Farb-Cache
 * </pre>
 *
 * <h3>Warum region-basiert?</h3>
 * <ul>
 *   <li><strong>Lazy-Loading</strong> — mit {@link #loadRegions} werden nur die Regionen
 *       geladen, die einen angefragten Chunk-Bereich beruehren.</li>
 *   <li><strong>Einzel-Region-Updates</strong> — beim Save wird nur jede Region neu geschrieben,
 *       deren Checksumme sich geaendert hat, statt die gesamte Explore-Map zu schreiben.</li>
 * </ul>
 *
 * <h3>Save-Skip via Region-Checksumme</h3>
 * Pro (player, dim, region) wird ein 64-bit Hash aus den Chunk-Keys + ihren exploredTimes +
 * Pixel-Farben der Region gespeichert. Der naechste Save berechnet denselben Hash; wenn er
 * identisch ist UND die Datei schon existiert, wird der kostspielige NBT-Serialize uebersprungen.
 *
 * <h3>Abwaertskompatibilitaet</h3>
 * Die alte Einzeldatei {@code <UUID>_minimap.dat} wird beim Laden eingelesen und auf
 * {@code .dat.bak} umbenannt; beim naechsten Save landen die Daten in der neuen Verzeichnisstruktur.
 */
public class MinimapDataStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinimapDataStorage.class);

    /** Name des Unterverzeichnisses im Weltverzeichnis. */
    private static final String PLAYERS_DIR = "minimap_players";

    /** Alte Einzeldatei-Endung. Wird auf .dat.bak umbenannt. */
    private static final String LEGACY_FILE_SUFFIX    = "_minimap.dat";
    private static final String LEGACY_BACKUP_SUFFIX  = "_minimap.dat.bak";

    /** Datei im Dimension-Verzeichnis mit dem unveraenderten Dimension-Key. */
    private static final String DIM_KEY_FILE = "dimension.txt";

    /** Region-Massstab: 32 Chunks pro Region (>>5). */
    private static final int REGION_SHIFT = 5;

    /**
     * Cache der zuletzt erfolgreich geschriebenen Region-Checksummen.
     * Key = "worldDirAbs|playerUUID|dim|regionKey". Skip-Save wenn Match.
     */
    private static final Map<String, Long> lastSavedChecksum = new ConcurrentHashMap<>();

    // ====================== Helpers ======================

    /**
     * Packt Region-Koordinaten in einem long: rx in den unteren 32 Bit, rz oben.
     */
    private static long regionKey(int rx, int rz) {
        // Mask both coordinates to 32 bits so a negative rx does not sign-extend into the rz half;
        // for example rx=-1, rz=2 packs to 0x00000002FFFFFFFF.
        return ((long) rx & 0xFFFFFFFFL) | (((long) rz & 0xFFFFFFFFL) << 32);
    }

    private static long regionKeyForChunk(int cx, int cz) {
        // An arithmetic shift floors toward negative infinity, so chunk -1 lands in region -1 and
        // chunk 31 in region 0, matching the 32x32 grouping.
        return regionKey(cx >> REGION_SHIFT, cz >> REGION_SHIFT);
    }

    private static int regionX(long regionKey) { return (int) (regionKey & 0xFFFFFFFFL); }
    /**
     * Unsigned shift, then the int cast restores the sign of rz, so this round-trips negative
     * values; regionX gets its sign back from the int cast of the low half.
     */
    private static int regionZ(long regionKey) { return (int) (regionKey >>> 32); }

    // ====================== SAVE ======================

    /**
     * Speichert die explored Chunks + Farb-Cache eines Spielers. Region-basiert, mit
     * Checksum-Skip falls sich nichts geaendert hat.
     *
     * @param worldDir       Weltverzeichnis (z.B. saves/MeineWelt)
     * @param playerUUID     UUID des Spielers als String
     * @param exploredChunks Spieler's explored chunks je Dimension
     * @param chunkPixelCache Farben-Cache
     */
    public static void save(Path worldDir,
                            String playerUUID,
                            Map<String, Map<ChunkPos, MinimapManager.ChunkData>> exploredChunks,
                            Map<Long, Integer> chunkPixelCache,
                            Map<Long, int[]> chunkColorCache) {
        try {
            Path playersDir = worldDir.resolve(PLAYERS_DIR);
            Path playerDir  = playersDir.resolve(playerUUID);
            Files.createDirectories(playerDir);

            int totalRegionsWritten = 0;
            int totalRegionsSkipped = 0;

            for (Map.Entry<String, Map<ChunkPos, MinimapManager.ChunkData>> dimEntry : exploredChunks.entrySet()) {
                String dimension = dimEntry.getKey();
                Map<ChunkPos, MinimapManager.ChunkData> chunks = dimEntry.getValue();
                if (chunks == null || chunks.isEmpty()) continue;

                Path dimDir = playerDir.resolve(safeDimName(dimension));
                Files.createDirectories(dimDir);
                Files.writeString(dimDir.resolve(DIM_KEY_FILE), dimension);

                // Chunks nach Region gruppieren
                Map<Long, List<ChunkPos>> chunksByRegion = new HashMap<>();
                for (ChunkPos pos : chunks.keySet()) {
                    long rk = regionKeyForChunk(pos.x, pos.z);
                    chunksByRegion.computeIfAbsent(rk, k -> new ArrayList<>()).add(pos);
                }

                for (Map.Entry<Long, List<ChunkPos>> regEntry : chunksByRegion.entrySet()) {
                    long rKey = regEntry.getKey();
                    List<ChunkPos> regChunks = regEntry.getValue();

                    // Checksum ueber die Chunks der Region (key, time, color)
                    long sum = computeRegionChecksum(regChunks, chunks, chunkPixelCache);
                    String ckey = checksumKey(worldDir, playerUUID, dimension, rKey);
                    Long prev = lastSavedChecksum.get(ckey);

                    Path regionFile = dimDir.resolve("r." + regionX(rKey) + "." + regionZ(rKey) + ".dat");
                    // A write happens only when the checksum differs or the file is gone, so a
                    // deleted region file is recreated even if the data is unchanged.
                    if (prev != null && prev == sum && Files.exists(regionFile)) {
                        totalRegionsSkipped++;
                        continue;
                    }
                    // Region schreiben
                    if (writeRegionFile(dimDir, rKey, regChunks, chunks, chunkPixelCache)) {
                        lastSavedChecksum.put(ckey, sum);
                        totalRegionsWritten++;
                    }
                }
            }

            // Kleiner Debug-Log (nur auf TRACE)
            int totalChunks = exploredChunks.values().stream().mapToInt(Map::size).sum();
            LOGGER.trace("[MINIMAP] Player {} - {} chunks in {} region(s) written, {} skipped (unchanged)",
                    shortId(playerUUID), totalChunks, totalRegionsWritten, totalRegionsSkipped);

        } catch (IOException e) {
            LOGGER.error("[MINIMAP] Fehler beim Speichern der Minimap-Daten fuer Spieler {}",
                    playerUUID, e);
        }
    }

    /**
     * Berechnet eine deterministische XOR-Folge ueber alle (chunkKey, exploredTime, color)-Tripel
     * in einer Region. XOR ist kommutativ — Reihenfolge der Iteration egal.
     */
    private static long computeRegionChecksum(List<ChunkPos> regChunks,
                                              Map<ChunkPos, MinimapManager.ChunkData> chunks,
                                              Map<Long, Integer> chunkPixelCache) {
        long sum = 0L;
        for (ChunkPos pos : regChunks) {
            long key = pos.toLong();
            MinimapManager.ChunkData data = chunks.get(pos);
            long t = data == null ? 0L : data.exploredTime;
            Integer color = chunkPixelCache.get(key);
            // A missing color counts as 0, the same value readRegionFile uses, and 0 is not put
            // back into the pixel cache on load.
            int c = color == null ? 0 : color;
            // XOR-combo mit leichter Rotation um Kollision bei kommutativer Paar-Summe zu vermeiden
            sum ^= key ^ Long.rotateLeft(t, 17) ^ (c * 0x9E3779B97F4A7C15L);
        }
        return sum;
    }

    /**
     * Schreibt eine einzelne Region-Datei (32x32 Chunks) direkt in die Zieldatei.
     */
    private static boolean writeRegionFile(Path dimDir, long regionKey,
                                           List<ChunkPos> regChunks,
                                           Map<ChunkPos, MinimapManager.ChunkData> chunks,
                                           Map<Long, Integer> chunkPixelCache) {
        int rx = regionX(regionKey);
        int rz = regionZ(regionKey);
        Path file = dimDir.resolve("r." + rx + "." + rz + ".dat");

        int n = regChunks.size();
        long[] keys   = new long[n];
        long[] times  = new long[n];
        int[]  colors = new int[n];
        for (int i = 0; i < n; i++) {
            ChunkPos pos = regChunks.get(i);
            long k = pos.toLong();
            keys[i] = k;
            MinimapManager.ChunkData data = chunks.get(pos);
            times[i] = data == null ? 0L : data.exploredTime;
            Integer color = chunkPixelCache.get(k);
            colors[i] = color == null ? 0 : color;
        }

        CompoundTag tag = new CompoundTag();
        tag.putLongArray("k", keys);
        tag.putLongArray("t", times);
        tag.putIntArray("c", colors);

        try {
            // Direkt in Zieldatei schreiben (kein Tmp-File)
            NbtIo.writeCompressed(tag, file);
            return true;
        } catch (IOException e) {
            LOGGER.warn("[MINIMAP] Failed to write region r.{}.{}.dat: {}", rx, rz, e.getMessage());
            return false;
        }
    }

    // ====================== LOAD ======================

    /**
     * Ergebnis-Paket fuer vollstaendigen World-Load.
     */
    public static class LoadResult {
        /** dim -> explored chunks */
        public final Map<String, Map<ChunkPos, MinimapManager.ChunkData>> exploredChunks = new ConcurrentHashMap<>();
        /** packed ChunkPos -> Pixel-Farbe */
        public final Map<Long, Integer> chunkPixelCache = new ConcurrentHashMap<>();
        /** Terrain-Cache (wird beim Laden nicht befuellt). */
        public final Map<Long, int[]> chunkColorCache = new ConcurrentHashMap<>();
    }

    /**
     * Laedt ALLE Daten eines Spielers (liest ggf. auch die alte Einzeldatei ein).
     * Fuer einen begrenzten Bereich siehe {@link #loadRegions}.
     */
    public static LoadResult load(Path worldDir, String playerUUID) {
        LoadResult result = new LoadResult();
        Path playersDir = worldDir.resolve(PLAYERS_DIR);

        // --- Legacy-Datei erkennen und migrieren ---
        Path legacyFile = playersDir.resolve(playerUUID + LEGACY_FILE_SUFFIX);
        if (Files.exists(legacyFile)) {
            try {
                loadLegacyFile(legacyFile, result);
                // Umbenennen, damit die Legacy-Datei nicht erneut geladen wird
                Path backup = playersDir.resolve(playerUUID + LEGACY_BACKUP_SUFFIX);
                try {
                    // Runs only after a successful legacy read, so a corrupt legacy file stays in
                    // place and is retried on the next load.
                    Files.move(legacyFile, backup, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("[MINIMAP] Legacy single-file format migrated. Backup -> {}",
                            backup.getFileName());
                } catch (IOException renameErr) {
                    LOGGER.warn("[MINIMAP] Could not rename legacy file to .bak: {}", renameErr.getMessage());
                }
            } catch (IOException e) {
                LOGGER.error("[MINIMAP] Fehler beim Laden der Legacy-Datei fuer Spieler {}",
                        playerUUID, e);
            }
        }

        // --- Region-format aus player-folder ---
        Path playerDir = playersDir.resolve(playerUUID);
        if (Files.exists(playerDir) && Files.isDirectory(playerDir)) {
            int dimsRead = 0;
            int regionsRead = 0;
            try (Stream<Path> dimStream = Files.list(playerDir)) {
                for (Path dimDir : (Iterable<Path>) dimStream::iterator) {
                    if (!Files.isDirectory(dimDir)) continue;
                    // The key written at save time is used; only a directory saved without it
                    // falls back to reversing the first underscore of its name.
                    Path dimKeyFile = dimDir.resolve(DIM_KEY_FILE);
                    String dimension = Files.exists(dimKeyFile) ? Files.readString(dimKeyFile)
                            : dimNameFromSafe(dimDir.getFileName().toString());
                    Map<ChunkPos, MinimapManager.ChunkData> chunks =
                            result.exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());

                    try (Stream<Path> fileStream = Files.list(dimDir)) {
                        for (Path regionFile : (Iterable<Path>) fileStream::iterator) {
                            String name = regionFile.getFileName().toString();
                            if (!name.endsWith(".dat")) continue;
                            long sum = readRegionFile(regionFile, chunks, result.chunkPixelCache);
                            long rKey = parseRegionKey(name);
                            // Files matching *.dat but not r.<rx>.<rz>.dat are still read into the
                            // maps; they just get no checksum entry.
                            if (rKey != Long.MIN_VALUE) {
                                // Checksum-Cache vorwaermen damit der erste Save nach Load ohne
                                // Rewrite vergleicht und uebersprungen wird.
                                lastSavedChecksum.put(checksumKey(worldDir, playerUUID, dimension, rKey), sum);
                                regionsRead++;
                            }
                        }
                    }
                    dimsRead++;
                }
            } catch (IOException e) {
                LOGGER.error("[MINIMAP] Fehler beim Scannen des Player-Dirs fuer {}", playerUUID, e);
            }

            int totalChunks = result.exploredChunks.values().stream().mapToInt(Map::size).sum();
            LOGGER.trace("[MINIMAP] Spieler {} - Geladen: {} Chunks ({} dim, {} regions)",
                    shortId(playerUUID), totalChunks, dimsRead, regionsRead);

            for (var entry : result.exploredChunks.entrySet()) {
                String dim = entry.getKey();
                java.util.Map<net.minecraft.world.level.ChunkPos, MinimapManager.ChunkData> chs = entry.getValue();
                net.minecraft.world.level.ChunkPos sample = chs.keySet().stream().findFirst().orElse(null);
                LOGGER.trace("[MINIMAP] dim='{}' chunks={} sample={} (colorsInCache={})", dim, chs.size(), sample, result.chunkPixelCache.size());
            }
            // When the player directory exists, this returns here; the "no data" log below is
            // reached only without one.
            return result;
        }

        // --- Keiner Speicherort gefunden ---
        if (result.exploredChunks.isEmpty()) {
            LOGGER.trace("[MINIMAP] Spieler {} - Keine Daten vorhanden, starten von vorn",
                    shortId(playerUUID));
        }
        return result;
    }

    /**
     * Lazy-Load: laedt nur Regionen, die vom angegebenen Chunk-Bereich beruehrt werden.
     *
     * @param worldDir   Weltverzeichnis
     * @param playerUUID Spieler
     * @param dimension  Aktuelle Dimension
     * @param minChunkX  Min. Chunk-X Bereich
     * @param maxChunkX  Max. Chunk-X Bereich
     * @param minChunkZ  Min. Chunk-Z Bereich
     * @param maxChunkZ  Max. Chunk-Z Bereich
     */
    public static LoadResult loadRegions(Path worldDir,
                                         String playerUUID,
                                         String dimension,
                                         int minChunkX, int maxChunkX,
                                         int minChunkZ, int maxChunkZ) {
        LoadResult result = new LoadResult();
        if (worldDir == null || playerUUID == null || dimension == null) return result;
        if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) return result;

        Path dimDir = worldDir.resolve(PLAYERS_DIR)
                .resolve(playerUUID)
                .resolve(safeDimName(dimension));
        if (!Files.isDirectory(dimDir)) return result;

        Map<ChunkPos, MinimapManager.ChunkData> chunks =
                result.exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());

        // The same floor shift as regionKeyForChunk, so a negative chunk range covers the right
        // regions; the ranges are inclusive at both ends.
        int minRX = minChunkX >> REGION_SHIFT;
        int maxRX = maxChunkX >> REGION_SHIFT;
        int minRZ = minChunkZ >> REGION_SHIFT;
        int maxRZ = maxChunkZ >> REGION_SHIFT;

        int regionsRead = 0;
        for (int rx = minRX; rx <= maxRX; rx++) {
            for (int rz = minRZ; rz <= maxRZ; rz++) {
                Path file = dimDir.resolve("r." + rx + "." + rz + ".dat");
                if (Files.exists(file)) {
                    long sum = readRegionFile(file, chunks, result.chunkPixelCache);
                    // The cache is warmed with the region key rebuilt from the loop indices, which
                    // matches what save computes for these chunks.
                    lastSavedChecksum.put(checksumKey(worldDir, playerUUID, dimension, regionKey(rx, rz)), sum);
                    regionsRead++;
                }
            }
        }

        if (regionsRead > 0) {
            LOGGER.trace("[MINIMAP] Lazy-loaded {} region(s) for {} chunks x:{}..{} z:{}..{}",
                    regionsRead, dimension, minChunkX, maxChunkX, minChunkZ, maxChunkZ);
        }
        return result;
    }

    /** Extrahiert rx/rz aus "r.<rx>.<rz>.dat" und gibt den Packed-RegionKey zurueck. */
    private static long parseRegionKey(String fileName) {
        try {
            if (!fileName.startsWith("r.") || !fileName.endsWith(".dat")) return Long.MIN_VALUE;
            String middle = fileName.substring(2, fileName.length() - 4); // "rx.rz"
            int dot = middle.indexOf('.');
            // dot <= 0 rejects "r..dat" and a missing separator; parse errors return the
            // Long.MIN_VALUE sentinel instead of throwing.
            if (dot <= 0) return Long.MIN_VALUE;
            int rx = Integer.parseInt(middle.substring(0, dot));
            int rz = Integer.parseInt(middle.substring(dot + 1));
            return regionKey(rx, rz);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Liest eine Region-Datei in die uebergebenen Maps; gibt den Checksum zurueck. */
    private static long readRegionFile(Path file,
                                       Map<ChunkPos, MinimapManager.ChunkData> chunks,
                                       Map<Long, Integer> chunkPixelCache) {
        try {
            // Caps decompressed NBT at 64 MiB, so an oversized region file fails with an
            // IOException instead of exhausting memory.
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(64 * 1024 * 1024L));
            long[] keys   = tag.getLongArray("k");
            long[] times  = tag.getLongArray("t");
            int[]  colors = tag.getIntArray("c");

            int n = keys.length;
            long sum = 0L;
            for (int i = 0; i < n; i++) {
                long key = keys[i];
                // Shorter times or colors arrays fall back to 0 per index rather than failing;
                // keys alone decide how many chunks are read.
                long t   = i < times.length  ? times[i]  : 0L;
                int  c   = i < colors.length ? colors[i] : 0;

                ChunkPos pos = new ChunkPos(key);
                MinimapManager.ChunkData data = new MinimapManager.ChunkData(pos);
                data.exploredTime = t;
                chunks.put(pos, data);
                // A color of 0 is treated as "no color" and never cached, so a real zero color
                // does not survive a save and load.
                if (c != 0) chunkPixelCache.put(key, c);

                // The same fold as computeRegionChecksum, so the value cached after a load matches
                // an unchanged region on the next save.
                sum ^= key ^ Long.rotateLeft(t, 17) ^ (c * 0x9E3779B97F4A7C15L);
            }
            return sum;
        } catch (IOException e) {
            LOGGER.warn("[MINIMAP] Failed to read region {}: {}", file.getFileName(), e.getMessage());
            // A failed read returns 0, which is then cached as the checksum. The chunks read so
            // far stay in the maps.
            return 0L;
        }
    }

    /** Laedt die alte Einzeldatei. */
    private static void loadLegacyFile(Path dataFile, LoadResult result) throws IOException {
        CompoundTag rootTag;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(dataFile)))) {
            rootTag = NbtIo.read(in);
        }
        if (rootTag == null) {
            LOGGER.warn("[MINIMAP] Legacy file empty/corrupt: {}", dataFile.getFileName());
            return;
        }
        for (String dimension : rootTag.getAllKeys()) {
            ListTag chunkList = rootTag.getList(dimension, Tag.TAG_COMPOUND);
            Map<ChunkPos, MinimapManager.ChunkData> chunks =
                    result.exploredChunks.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());
            for (int i = 0; i < chunkList.size(); i++) {
                CompoundTag chunkTag = chunkList.getCompound(i);
                int x = chunkTag.getInt("x");
                int z = chunkTag.getInt("z");
                long time = chunkTag.getLong("time");
                ChunkPos pos = new ChunkPos(x, z);
                MinimapManager.ChunkData data = new MinimapManager.ChunkData(pos);
                data.exploredTime = time;
                chunks.put(pos, data);
                if (chunkTag.contains("color")) {
                    result.chunkPixelCache.put(pos.toLong(), chunkTag.getInt("color"));
                }
            }
        }
        int n = result.exploredChunks.values().stream().mapToInt(Map::size).sum();
        LOGGER.info("[MINIMAP] Legacy load: {} chunks (will migrate to region files on next save)", n);
    }

    // ====================== DELETE ======================

    /**
     * Loescht ALLE Minimap-Daten eines Spielers (Region-Verzeichnis + evtl. Legacy-Datei).
     */
    public static void delete(Path worldDir, String playerUUID) {
        try {
            Path playersDir = worldDir.resolve(PLAYERS_DIR);

            // Legacy-Datei + Backup
            Path legacyFile = playersDir.resolve(playerUUID + LEGACY_FILE_SUFFIX);
            if (Files.exists(legacyFile)) Files.delete(legacyFile);
            Path legacyBak = playersDir.resolve(playerUUID + LEGACY_BACKUP_SUFFIX);
            if (Files.exists(legacyBak)) Files.delete(legacyBak);

            // Region-Verzeichnis (rekursiv)
            Path playerDir = playersDir.resolve(playerUUID);
            if (Files.exists(playerDir)) {
                deleteRecursively(playerDir);
            }
            // Checksum-Cache fuer diesen Spieler saeubern
            String prefix = worldDir.toAbsolutePath().toString() + "|" + playerUUID + "|";
            // Uses the same prefix layout as checksumKey, so only this player's entries in this
            // world are dropped and the next save rewrites every region.
            lastSavedChecksum.keySet().removeIf(k -> k.startsWith(prefix));

            LOGGER.trace("[MINIMAP] Spieler {} - Daten geloescht", shortId(playerUUID));
        } catch (IOException e) {
            LOGGER.error("[MINIMAP] Fehler beim Loeschen der Minimap-Daten fuer Spieler {}",
                    playerUUID, e);
        }
    }

    /** Rekursives Loeschen (sortiert nach Tiefe damit Dateien vor den Ordnern geloescht werden). */
    private static void deleteRecursively(Path root) throws IOException {
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse lexical order puts children before their parent, so files are deleted before
            // their directories; single failures are ignored.
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        }
    }

    // ====================== safe-dim helpers ======================

    /** "minecraft:overworld" -> "minecraft_overworld" (Doppelpunkt nicht filesystemfreundlich). */
    private static String safeDimName(String dim) {
        // '/' and '\' also become '_', so a dimension key cannot escape the player directory; the
        // mapping is not reversible for those keys.
        return dim.replace(':', '_').replace('/', '_').replace('\\', '_');
    }

    /** Reverse: gibt den Dimension-Key zurueck. "minecraft_overworld" -> "minecraft:overworld". */
    private static String dimNameFromSafe(String safe) {
        int us = safe.indexOf('_');
        // For example "minecraft_the_nether" becomes "minecraft:the_nether"; a name with no
        // underscore, or starting with one, is returned as is.
        if (us > 0) return safe.substring(0, us) + ":" + safe.substring(us + 1);
        return safe;
    }

    /**
     * The dimension is stored unmodified here, not in its safe form, so save and both load paths
     * must pass the same string.
     */
    private static String checksumKey(Path worldDir, String playerUUID, String dimension, long regionKey) {
        // Absoluter Pfad als Teil des Keys, damit Welten aus verschiedenen Verzeichnissen
        // nicht kollidieren.
        return worldDir.toAbsolutePath().toString() + "|" + playerUUID + "|" + dimension + "|" + regionKey;
    }

    /** Kuerzt UUID fuer Logs: erste 8 Zeichen. */
    private static String shortId(String uuid) {
        // A UUID of 8 characters or fewer is logged unchanged.
        return uuid.length() > 8 ? uuid.substring(0, 8) + "..." : uuid;
    }
}
