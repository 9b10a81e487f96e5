/*
 * Loads the level-of-detail rendering settings once as a JSON tree and answers typed queries
 * against it. The first getInstance call tries a JSON file under the working directory, then a
 * bundled classpath resource, then a tree built in code; a source that is absent or fails to parse
 * falls through to the next, and the chosen tree is kept for the life of the process. Accessors
 * pass dot-separated paths to getElement, which walks nested objects, and typed helpers return the
 * accessor's fallback when a key is missing or not a primitive. Those fallbacks mirror the
 * built-in tree, so a partial file keeps default values for omitted keys.
 */
package com.fenravan.iv.world.vehicle.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LOD Configuration Loader
 * Externalizes LOD settings from Java code to lod_config.json
 *
 * This allows:
 * - Easy parameter tuning without recompiling
 * - Debug feature toggling via config file
 */
public class LODConfigLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(LODConfigLoader.class);
    private static final String CONFIG_FILE_NAME = "lod_config.json";
    /**
     * Relative path, so it resolves against the process working directory, giving
     * config/intelligentvillagers/lod_config.json there.
     */
    private static final String CONFIG_DIR = "config/intelligentvillagers";

    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed object once another
     * thread has published it.
     */
    private static volatile LODConfigLoader instance;
    /**
     * Set once in the constructor and not modified by anything in this class; every accessor reads
     * from this tree on each call, so nothing is cached.
     */
    private final JsonObject configRoot;

    private LODConfigLoader(JsonObject configRoot) {
        this.configRoot = configRoot;
    }

    /**
     * Get or create singleton instance.
     */
    public static LODConfigLoader getInstance() {
        // Fast path: after the first successful initialisation no lock is taken.
        if (instance == null) {
            synchronized (LODConfigLoader.class) {
                // Re-checked under the lock so two threads racing past the first check build only
                // one instance.
                if (instance == null) {
                    try {
                        JsonObject config = loadConfigFromFiles();
                        // Null means neither the runtime file nor the bundled resource was found
                        // or parsed.
                        if (config == null) {
                            LOGGER.warn("LOD config file not found, using defaults");
                            config = createDefaultConfig();
                        }
                        instance = new LODConfigLoader(config);
                        LOGGER.info("✅ LOD Config Loader initialized successfully");
                    } catch (Exception e) {
                        LOGGER.error("❌ Failed to initialize LOD config loader, using defaults", e);
                        instance = new LODConfigLoader(createDefaultConfig());
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Load configuration from multiple sources (filesystem first, then resources).
     */
    private static JsonObject loadConfigFromFiles() {
        // Try filesystem first (for runtime changes)
        try {
            Path runtimeConfigPath = Paths.get(CONFIG_DIR, CONFIG_FILE_NAME);
            if (Files.exists(runtimeConfigPath)) {
                LOGGER.info("Loading LOD config from runtime: {}", runtimeConfigPath);
                // If this file exists but cannot be read or parsed (including a top-level array,
                // which makes getAsJsonObject throw), the catch below logs at debug level and
                // loading falls through to the bundled resource rather than the defaults.
                return loadJsonFromFile(runtimeConfigPath);
            }
        } catch (Exception e) {
            LOGGER.debug("Could not load runtime config: {}", e.getMessage());
        }

        // Fall back to resource
        try {
            // Leading slash makes this an absolute classpath path; getResourceAsStream returns
            // null when the resource is absent, which ends the search with null.
            InputStream is = LODConfigLoader.class.getResourceAsStream("/assets/intelligentvillagers/config/" + CONFIG_FILE_NAME);
            if (is == null) {
                return null;
            }
            LOGGER.info("Loading LOD config from resources");
            return loadJsonFromStream(is);
        } catch (Exception e) {
            LOGGER.debug("Could not load resource config: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Load JSON object from file path.
     */
    private static JsonObject loadJsonFromFile(Path path) throws IOException {
        String content = Files.readString(path, StandardCharsets.UTF_8);
        return JsonParser.parseString(content).getAsJsonObject();
    }

    /**
     * Load JSON object from input stream.
     */
    private static JsonObject loadJsonFromStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(is, StandardCharsets.UTF_8)
        );
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are concatenated without separators; JSON treats line breaks as whitespace between
        // tokens, so standard JSON parses to the same tree.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return JsonParser.parseString(sb.toString()).getAsJsonObject();
    }

    /**
     * Create default configuration if file not found.
     */
    private static JsonObject createDefaultConfig() {
        // Builds the tree lod → performance, transition, distances, block_rendering,
        // block_priority. It has no debug object, so every debug accessor falls back to false with
        // these defaults.
        JsonObject config = new JsonObject();
        JsonObject lod = new JsonObject();

        // Performance settings
        JsonObject performance = new JsonObject();
        performance.addProperty("enabled", true);
        performance.addProperty("max_cached_meshes", 50);
        performance.addProperty("cache_expiration_ms", 1000);
        performance.addProperty("lod_update_frequency", 5);

        // Transition settings
        JsonObject transition = new JsonObject();
        transition.addProperty("smooth_transitions", true);
        transition.addProperty("transition_smoothing", 0.1f);

        // Distance settings
        JsonObject distances = new JsonObject();
        // Stored as integers but read through getFloat, so 50 comes back as 50.0f.
        distances.addProperty("high_lod_max", 50);
        distances.addProperty("mid_lod_max", 150);
        distances.addProperty("low_lod_max", 300);
        distances.addProperty("ultra_low_lod_max", 9999);

        // Block rendering settings
        JsonObject blocks = new JsonObject();
        // Fractions of blocks to keep per level, e.g. 0.75 is printed as 75.0 % by printConfig.
        blocks.addProperty("high_lod_blocks", 1.0);
        blocks.addProperty("mid_lod_blocks", 0.75);
        blocks.addProperty("low_lod_blocks", 0.5);
        blocks.addProperty("ultra_low_lod_blocks", 0.25);

        // Block priorities
        JsonObject blockPriority = new JsonObject();

        // Each priority list is read back by getStringSet, which keeps this insertion order.
        JsonArray structuralBlocks = new JsonArray();
        structuralBlocks.add("minecraft:oak_planks");
        structuralBlocks.add("minecraft:spruce_planks");
        structuralBlocks.add("minecraft:birch_planks");
        structuralBlocks.add("minecraft:stone");
        structuralBlocks.add("minecraft:cobblestone");
        structuralBlocks.add("minecraft:iron_block");
        blockPriority.add("structural_blocks", structuralBlocks);

        JsonArray solidBlocks = new JsonArray();
        solidBlocks.add("minecraft:oak_log");
        solidBlocks.add("minecraft:spruce_log");
        solidBlocks.add("minecraft:stone_bricks");
        solidBlocks.add("minecraft:bricks");
        solidBlocks.add("minecraft:deepslate");
        blockPriority.add("solid_blocks", solidBlocks);

        JsonArray decorativeBlocks = new JsonArray();
        decorativeBlocks.add("minecraft:torch");
        decorativeBlocks.add("minecraft:lantern");
        decorativeBlocks.add("minecraft:flower_pot");
        decorativeBlocks.add("minecraft:glass_pane");
        blockPriority.add("decorative_blocks", decorativeBlocks);

        lod.add("performance", performance);
        lod.add("transition", transition);
        lod.add("distances", distances);
        lod.add("block_rendering", blocks);
        lod.add("block_priority", blockPriority);
        config.add("lod", lod);

        return config;
    }

    // ==================== CONFIG VALUE ACCESSORS ====================

    private JsonObject getLodConfig() {
        return configRoot.getAsJsonObject("lod");
    }

    // Performance
    public boolean isLODEnabled() {
        // The fallback here must match createDefaultConfig; if a file omits or nulls the key, this
        // literal is what callers see.
        return getBoolean("lod.performance.enabled", true);
    }

    public int getMaxCachedMeshes() {
        return getInt("lod.performance.max_cached_meshes", 50);
    }

    public long getCacheExpirationMs() {
        // Read with getLong so a large millisecond value in the file is not truncated to int.
        return getLong("lod.performance.cache_expiration_ms", 1000L);
    }

    public int getLODUpdateFrequency() {
        return getInt("lod.performance.lod_update_frequency", 5);
    }

    // Transition
    public boolean hasSmoothTransitions() {
        return getBoolean("lod.transition.smooth_transitions", true);
    }

    public float getTransitionSmoothing() {
        return getFloat("lod.transition.transition_smoothing", 0.1f);
    }

    // Distances (in blocks)
    public float getHighLODMaxDistance() {
        // A file may give a whole number or a decimal; both are returned as float.
        return getFloat("lod.distances.high_lod_max", 50f);
    }

    public float getMidLODMaxDistance() {
        return getFloat("lod.distances.mid_lod_max", 150f);
    }

    public float getLowLODMaxDistance() {
        return getFloat("lod.distances.low_lod_max", 300f);
    }

    public float getUltraLowLODMaxDistance() {
        return getFloat("lod.distances.ultra_low_lod_max", 9999f);
    }

    // Block rendering percentages
    public float getHighLODBlockPercentage() {
        return getFloat("lod.block_rendering.high_lod_blocks", 1.0f);
    }

    public float getMidLODBlockPercentage() {
        return getFloat("lod.block_rendering.mid_lod_blocks", 0.75f);
    }

    public float getLowLODBlockPercentage() {
        return getFloat("lod.block_rendering.low_lod_blocks", 0.5f);
    }

    public float getUltraLowLODBlockPercentage() {
        return getFloat("lod.block_rendering.ultra_low_lod_blocks", 0.25f);
    }

    // Block priorities
    public Set<String> getStructuralBlocks() {
        // Returns a newly built set on every call, so changes a caller makes to it never reach the
        // config tree; an absent or non-array key gives an empty set.
        return getStringSet("lod.block_priority.structural_blocks");
    }

    public Set<String> getSolidBlocks() {
        return getStringSet("lod.block_priority.solid_blocks");
    }

    public Set<String> getDecorativeBlocks() {
        return getStringSet("lod.block_priority.decorative_blocks");
    }

    // Debug
    public boolean isDebugEnabled() {
        // True only if the loaded file adds a debug object under lod with enabled set to true; it
        // also gates printConfig.
        return getBoolean("lod.debug.enabled", false);
    }

    public boolean shouldLogLODChanges() {
        return getBoolean("lod.debug.log_lod_changes", false);
    }

    public boolean shouldLogCacheOperations() {
        return getBoolean("lod.debug.log_cache_operations", false);
    }

    public boolean shouldLogBlockCulling() {
        return getBoolean("lod.debug.log_block_culling", false);
    }

    public boolean shouldShowLODStats() {
        return getBoolean("lod.debug.show_lod_stats", false);
    }

    // ==================== HELPER METHODS ====================

    /**
     * Convert dot-notation path to JSON path.
     * "lod.performance.enabled" → "lod/performance/enabled"
     */
    private String getPath(String dotNotationPath) {
        return dotNotationPath.replaceAll("\\.", "/");
    }

    /**
     * Navigate JSON object using dot-notation path.
     */
    private JsonElement getElement(String dotNotationPath) {
        // Walks one key per segment. For "lod.debug.enabled" on the default tree: lod is an
        // object, debug is missing so current becomes null, and the next iteration returns null
        // before reading enabled.
        String[] parts = dotNotationPath.split("\\.");
        JsonElement current = configRoot;

        for (String part : parts) {
            // Stops when a segment is missing or when an intermediate value is a primitive or
            // array, e.g. lod.performance set to 5 makes every performance key fall back.
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            // An explicit JSON null yields JsonNull rather than Java null; it is not a primitive,
            // so the typed helpers fall back to their defaults.
            current = current.getAsJsonObject().get(part);
        }

        return current;
    }

    private boolean getBoolean(String path, boolean defaultValue) {
        JsonElement element = getElement(path);
        // For a string primitive Gson parses the text, so "true" gives true while a number such as
        // 1 gives false rather than the default.
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsBoolean();
        }
        return defaultValue;
    }

    private int getInt(String path, int defaultValue) {
        JsonElement element = getElement(path);
        if (element != null && element.isJsonPrimitive()) {
            // A primitive that is not numeric, such as the string "abc", makes getAsInt throw
            // NumberFormatException out to the accessor's caller instead of using the default.
            return element.getAsInt();
        }
        return defaultValue;
    }

    private long getLong(String path, long defaultValue) {
        JsonElement element = getElement(path);
        if (element != null && element.isJsonPrimitive()) {
            return element.getAsLong();
        }
        return defaultValue;
    }

    private float getFloat(String path, float defaultValue) {
        JsonElement element = getElement(path);
        if (element != null && element.isJsonPrimitive()) {
            // Same failure rule as getInt: a non-numeric string throws rather than falling back.
            return element.getAsFloat();
        }
        return defaultValue;
    }

    /**
     * Collect the string entries of the JSON array at the given dot-notation path.
     */
    private Set<String> getStringSet(String path) {
        // LinkedHashSet keeps file order and silently drops duplicate entries.
        Set<String> result = new LinkedHashSet<>();
        JsonElement element = getElement(path);

        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                // Nested arrays, objects and JSON nulls are skipped; numbers and booleans are kept
                // as their string form, e.g. 5 becomes "5".
                if (item.isJsonPrimitive()) {
                    result.add(item.getAsString());
                }
            }
        }
        return result;
    }

    /**
     * Log config values (for debug purposes).
     */
    public void printConfig() {
        // Logs nothing unless lod.debug.enabled is true, so calling this is harmless when debug is
        // off.
        if (isDebugEnabled()) {
            LOGGER.info("=== LOD Configuration ===");
            LOGGER.info("LOD Enabled: {}", isLODEnabled());
            LOGGER.info("Max Cached Meshes: {}", getMaxCachedMeshes());
            LOGGER.info("Cache Expiration: {}ms", getCacheExpirationMs());
            LOGGER.info("LOD Update Frequency: {} frames", getLODUpdateFrequency());
            // Distances print as floats and fractions are scaled to percent, e.g. 50.0 blocks,
            // 100.0 % blocks with defaults.
            LOGGER.info("High LOD: {} blocks, {} % blocks", getHighLODMaxDistance(), getHighLODBlockPercentage() * 100);
            LOGGER.info("Mid LOD: {} blocks, {} % blocks", getMidLODMaxDistance(), getMidLODBlockPercentage() * 100);
            LOGGER.info("Low LOD: {} blocks, {} % blocks", getLowLODMaxDistance(), getLowLODBlockPercentage() * 100);
            LOGGER.info("Ultra Low LOD: {} blocks, {} % blocks", getUltraLowLODMaxDistance(), getUltraLowLODBlockPercentage() * 100);
            LOGGER.info("Structural Blocks: {}", getStructuralBlocks().size());
            LOGGER.info("Solid Blocks: {}", getSolidBlocks().size());
            LOGGER.info("Decorative Blocks: {}", getDecorativeBlocks().size());
            LOGGER.info("=======================");
        }
    }

    @Override
    public String toString() {
        // The configured field reports isLODEnabled, not whether a file was found; values are
        // re-read from the tree on each call.
        return "LODConfigLoader{" +
            "configured=" + isLODEnabled() +
            ", maxCachedMeshes=" + getMaxCachedMeshes() +
            ", cacheExpiration=" + getCacheExpirationMs() + "ms" +
            "}";
    }
}
