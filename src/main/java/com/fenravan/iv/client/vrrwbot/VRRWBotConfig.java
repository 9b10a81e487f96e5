/*
 * Holds the VRRW bot settings in static fields, read once from a JSON file under config by load().
 * Every getter calls load() first. Missing or null keys keep their defaults, the two counts are
 * clamped, and the endpoint is kept only if validateEndpoint accepts it. Any read or parse error
 * resets every field to its default. saveCurrent writes the current values to a temporary file and
 * moves it over the config file. All public methods synchronize on the class, so the one-time load
 * and the reads never interleave.
 */
package com.fenravan.iv.client.vrrwbot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for the VRRW bot, loaded once on first access from a JSON file
 * in the config directory.
 */
public final class VRRWBotConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWBotConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = Path.of("config", "intelligentvillagers-vrrw-bot.json");
    private static final String DEFAULT_ENDPOINT = "https://www.knowledge-hub.example/_functions/botSearch";

    private static boolean loaded;
    /**
     * These initial values match resetDefaults and the fallbacks passed in load; changing one
     * default means changing all three places.
     */
    private static boolean remoteKnowledgeEnabled = true;
    private static boolean externalSourcesEnabled = true;
    private static String endpoint = DEFAULT_ENDPOINT;
    private static int maxSources = 8;
    private static int cacheMinutes = 10;

    private VRRWBotConfig() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a missing or broken file is not read again; the
        // defaults then hold for the rest of the run.
        loaded = true;

        try {
            // With no file the field defaults stay and nothing is written.
            if (!Files.exists(CONFIG_PATH)) {
                return;
            }

            JsonObject root = JsonParser.parseString(Files.readString(CONFIG_PATH, StandardCharsets.UTF_8)).getAsJsonObject();
            remoteKnowledgeEnabled = bool(root, "remoteKnowledgeEnabled", true);
            externalSourcesEnabled = bool(root, "externalSourcesEnabled", true);
            // Clamping example: maxSources 20 becomes 12 and 0 becomes 3; cacheMinutes 0 becomes 1
            // and 90 becomes 60.
            maxSources = clamp(integer(root, "maxSources", 8), 3, 12);
            cacheMinutes = clamp(integer(root, "cacheMinutes", 10), 1, 60);

            // A present endpoint value that getAsString cannot read throws. The catch below then
            // resets every field, not only the endpoint.
            String configured = root.has("endpoint") ? root.get("endpoint").getAsString() : DEFAULT_ENDPOINT;
            // A well-formed but rejected endpoint quietly falls back to the default while the
            // other values read from the file are kept.
            endpoint = validateEndpoint(configured) ? configured : DEFAULT_ENDPOINT;
        } catch (Exception e) {
            LOGGER.warn("[VRRW Bot] Could not load config, using safe defaults: {}", e.getMessage());
            // The reset also undoes fields assigned before the failure. For example, if
            // cacheMinutes holds text, getAsInt throws after the booleans and maxSources were set,
            // and those go back to defaults too.
            resetDefaults();
        }
    }

    public static synchronized boolean isRemoteKnowledgeEnabled() {
        load();
        return remoteKnowledgeEnabled;
    }

    public static synchronized boolean isExternalSourcesEnabled() {
        load();
        return externalSourcesEnabled;
    }

    public static synchronized String endpoint() {
        load();
        return endpoint;
    }

    public static synchronized int maxSources() {
        load();
        return maxSources;
    }

    public static synchronized int cacheMinutes() {
        load();
        return cacheMinutes;
    }

    public static synchronized void saveCurrent() {
        // Loading first stops a save made before any read from overwriting the file with plain
        // defaults.
        load();
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("remoteKnowledgeEnabled", remoteKnowledgeEnabled);
            root.addProperty("externalSourcesEnabled", externalSourcesEnabled);
            root.addProperty("endpoint", endpoint);
            root.addProperty("maxSources", maxSources);
            root.addProperty("cacheMinutes", cacheMinutes);
            // The JSON is written to a sibling .tmp file first, so the config file is replaced
            // only by a move, never left half-written by this method.
            Path tmp = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.warn("[VRRW Bot] Could not save config: {}", e.getMessage());
        }
    }

    /**
     * Accepts only an https URI whose host is one of the two listed names (case-insensitive) and
     * whose path starts with /_functions/. An http URI, any other subdomain, or a value that
     * URI.create rejects gives false.
     */
    private static boolean validateEndpoint(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && host != null
                    && (host.equalsIgnoreCase("knowledge-hub.example") || host.equalsIgnoreCase("www.knowledge-hub.example"))
                    && uri.getPath() != null
                    && uri.getPath().startsWith("/_functions/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A missing key or a JSON null gives the fallback. A value of the wrong type can throw, and
     * load catches that.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsBoolean() : fallback;
    }

    private static int integer(JsonObject root, String key, int fallback) {
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsInt() : fallback;
    }

    /**
     * Bounds are inclusive: values below min give min, and values above max give max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void resetDefaults() {
        remoteKnowledgeEnabled = true;
        externalSourcesEnabled = true;
        endpoint = DEFAULT_ENDPOINT;
        maxSources = 8;
        cacheMinutes = 10;
    }
}
