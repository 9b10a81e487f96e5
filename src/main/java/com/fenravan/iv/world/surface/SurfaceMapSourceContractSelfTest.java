package com.fenravan.iv.world.surface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks structural rules of the surface map by scanning source text for marker strings, not by
 * compiling or loading the classes, so a renamed signature or reformatted line fails here even
 * when behaviour is unchanged.
 */
public final class SurfaceMapSourceContractSelfTest {
    private SurfaceMapSourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        // With no argument, paths resolve against the working directory, so this must run from the
        // project root or be given the main source root explicitly.
        Path mainRoot = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String material = read(mainRoot, "java/com/fenravan/iv/world/surface/SurfaceMaterial.java");
        String chunk = read(mainRoot, "java/com/fenravan/iv/world/surface/SurfaceChunk.java");
        String registry = read(mainRoot, "java/com/fenravan/iv/world/surface/SurfaceMapRegistry.java");
        String cold = read(mainRoot, "java/com/fenravan/iv/world/surface/SurfaceColdStorage.java");
        String events = read(mainRoot, "java/com/fenravan/iv/event/SurfaceMapEventHandler.java");
        String sync = read(mainRoot, "java/com/fenravan/iv/event/SurfaceMapSyncHandler.java");
        String clientCache = read(mainRoot, "java/com/fenravan/iv/client/minimap/SurfaceMapClientCache.java");
        String minimap = read(mainRoot, "java/com/fenravan/iv/client/minimap/MinimapManager.java");
        String scheduler = read(mainRoot, "java/com/fenravan/iv/performance/ChunkScanScheduler.java");
        String payloads = read(mainRoot, "java/com/fenravan/iv/net/IVPayloads.java");

        // (1) The surface key is a single byte.
        require(material.contains("public byte id()"), "the surface key is no longer a byte");
        // Since the key is one signed byte, the enum must never grow past 127 constants.
        int enumStart = material.indexOf("public enum SurfaceMaterial {");
        // The constant list is taken as everything from the enum header up to the BY_ID field, so
        // that field must stay declared after the constants or the count cannot be read.
        int enumEnd = material.indexOf("private static final SurfaceMaterial[] BY_ID");
        require(enumStart >= 0 && enumEnd > enumStart,
                "cannot read the SurfaceMaterial constants");
        String constants = material.substring(enumStart, enumEnd);
        // Constants are comma-separated, so the comma count plus one is the constant count.
        int count = countOccurrences(constants, ",") + 1;
        require(count <= 127, "SurfaceMaterial has grown past a signed byte (" + count + " constants)");

        // (2) Classification matches by BlockTags, so tagged modded blocks are recognised too.
        requireAll(material, "BlockTags.LOGS", "BlockTags.LEAVES", "BlockTags.CROPS", "BlockTags.DIRT");
        // (3) getMapColor must not be called with nulls; that throws mid-scan for some blocks.
        require(!material.contains("getMapColor(null, null)"),
                "getMapColor is called with nulls again - that throws mid-scan for some blocks");

        // (4) Flat per-column arrays only: no multi-dimensional or section-keyed cache.
        requireAll(chunk, "byte[] material = new byte[COLUMNS]", "int[] height = new int[COLUMNS]");
        // Both files are searched as plain text, so one of these strings inside a comment or an
        // unrelated field also fails the check.
        for (String shape : new String[] {"[][]", "BlockState[]", "float[][]", "SectionPos"}) {
            require(!chunk.contains(shape) && !registry.contains(shape),
                    "the surface map grew a multi-dimensional or section-keyed cache: " + shape);
        }
        // (5) SavedData keeps only the 'scanned' and 'cold' bitmaps as long arrays; the
        // surface payload itself goes to region files.
        requireAll(registry, "tag.putLongArray(\"scanned\"", "tag.putLongArray(\"cold\"");
        // Any putByteArray call anywhere in the registry fails here, not only one carrying the
        // surface payload.
        require(!registry.contains("tag.putByteArray("),
                "the surface payload is being written into SavedData instead of region files");
        // (6) Indexing, column updates, cold migration and queries are bounded, and the
        // chunk-load handler goes through the scheduler instead of scanning directly.
        requireAll(registry, "public boolean indexChunk(ServerLevel level, LevelChunk chunk)",
                "public void updateColumn(ServerLevel level, BlockPos pos)",
                "public void tickColdMigration(ServerLevel level)",
                "MAX_CHUNKS_PER_QUERY", "MAX_COLD_MIGRATIONS_PER_TICK");
        // The slice ends at hotChunkKeys, so the findNearest checks only see that method while
        // hotChunkKeys stays declared after it.
        String findNearest = slice(registry,
                "public BlockPos findNearest(ServerLevel level, BlockPos from, SurfaceMaterial what, int radiusChunks)",
                "public List<Long> hotChunkKeys()");
        requireAll(findNearest, "ring <= radiusChunks", "> MAX_CHUNKS_PER_QUERY");
        requireAll(events, "scheduleSurfaceScan(level, chunk.getPos())");
        // Matches the text "indexChunk(" anywhere in the event handler, including comments.
        require(!events.contains("indexChunk("),
                "the chunk-load handler scans directly again instead of going through the scheduler");
        // The scheduler caps scans per tick and pending scans per type.
        requireAll(scheduler, "public boolean scheduleSurfaceScan(ServerLevel level, ChunkPos chunkPos)",
                "SURFACE_SCANS_PER_TICK", "MAX_PENDING_SCANS_PER_TYPE");
        // Block changes update a single column.
        requireAll(events, "updateColumn(level, event.getPos())");
        // (7) Cold pages skip rewriting unchanged files, are replaced atomically and are
        // flushed when the server stops.
        requireAll(cold, "lastWrittenChecksum",
                "if (prev != null && prev == sum && Files.isRegularFile(file)) return false;",
                "StandardCopyOption.ATOMIC_MOVE",
                "public static int flushAll(ServerLevel level)");
        // The flush must be reached from the server-stopping event, otherwise pages still held in
        // memory are lost on shutdown.
        requireAll(events, "ServerStoppingEvent", "SurfaceColdStorage.flushAll(level)");
        // (8) Sync depends on whether the map is open and is bounded per pass, by radius
        // and per player.
        requireAll(sync, "CityEntitySyncHandler.isMapOpen(player.getUUID())",
                "CHUNKS_PER_PASS", "SYNC_RADIUS_CHUNKS",
                "MAX_TRACKED_PER_PLAYER");
        // (9) The surface chunk payload is registered like every other payload.
        requireAll(payloads, "SurfaceChunkS2C.TYPE", "SurfaceChunkS2C.STREAM_CODEC");
        // (10) The client cache has no warm-up path, is bounded and can be cleared.
        require(!clientCache.contains("Thread") && !clientCache.contains("tick(")
                        && !clientCache.contains("queueWarm"),
                "the client surface cache grew a warm-up path - exactly what objanim v19 removed");
        // Absence checks run before this: any occurrence of "Thread" or "tick(" in the client
        // cache fails, even in a comment or an unrelated identifier.
        requireAll(clientCache, "MAX_CHUNKS", "public static void clear()");
        // (11) The minimap reads the received cache directly and returns null when it has nothing.
        String colorsFromMap = slice(minimap, "private int[] colorsFromSurfaceMap(long key)",
                "public boolean isChunkExplored(");
        requireAll(colorsFromMap, "SurfaceMapClientCache.materials(key)", "return null;");
        // The minimap must both consume the server colours and clear the client cache; either
        // string missing fails the run.
        requireAll(minimap, "int[] fromServer = colorsFromSurfaceMap(key);", "SurfaceMapClientCache.clear();");

        // Reaching this line means every check passed; any failure throws AssertionError before
        // it.
        System.out.println("SurfaceMapSourceContractSelfTest OK (" + count + " materials)");
    }

    private static String read(Path root, String relative) throws IOException {
        return Files.readString(root.resolve(relative), StandardCharsets.UTF_8);
    }

    /**
     * The end marker is searched only after the start marker, so an earlier copy of the end text
     * is ignored. If the start is missing, start is -1 and the end check guards the substring.
     */
    private static String slice(String text, String startMarker, String endMarker) {
        int start = text.indexOf(startMarker);
        int end = text.indexOf(endMarker, start + startMarker.length());
        require(start >= 0 && end > start,
                "missing source-contract slice: " + startMarker + " -> " + endMarker);
        return text.substring(start, end);
    }

    private static int countOccurrences(String text, String needle) {
        int count = 0;
        // Continues past each match, so overlapping matches are not counted; for a one-character
        // needle this is an exact count.
        for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + needle.length())) {
            count++;
        }
        return count;
    }

    private static void requireAll(String text, String... needles) {
        for (String needle : needles) require(text.contains(needle), "missing contract marker: " + needle);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
