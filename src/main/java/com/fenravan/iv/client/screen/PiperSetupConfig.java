/*
 * Persists two flags, piperInstalled and piperSetupShown, in
 * config/intelligent-villagers-setup.json, resolved against the working directory. Getters load
 * the file lazily, once. Setters change memory and immediately rewrite the file, keeping any other
 * keys already stored there. A missing file, null JSON, or a read error all leave both flags false
 * and still mark the config as loaded.
 */
package com.fenravan.iv.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages persistent Piper installation config
 * Tracks if Piper setup has been completed and shown
 */
public class PiperSetupConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(PiperSetupConfig.class);
    private static final String CONFIG_FILE_NAME = "intelligent-villagers-setup.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private static boolean piperInstalled = false;
    private static boolean piperSetupShown = false;
    private static boolean loaded = false;

    /**
     * Load config from file
     */
    public static void load() {
        // Once loaded, later calls never re-read the file until reset() clears the flag.
        if (loaded) return;
        
        try {
            File configFile = getConfigFile();
            
            // A missing file is treated as first launch, with both flags false.
            if (!configFile.exists()) {
                LOGGER.info("First launch detected - Piper setup will be shown");
                piperInstalled = false;
                piperSetupShown = false;
                loaded = true;
                return;
            }

            try (FileReader reader = new FileReader(configFile)) {
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                if (json != null) {
                    // An absent key reads as false. A value that cannot be read as a boolean
                    // throws, and the catch below then sets both flags false.
                    piperInstalled = json.has("piperInstalled") && json.get("piperInstalled").getAsBoolean();
                    piperSetupShown = json.has("piperSetupShown") && json.get("piperSetupShown").getAsBoolean();
                    LOGGER.info("Loaded Piper config: installed={}, setupShown={}", piperInstalled, piperSetupShown);
                } else {
                    piperInstalled = false;
                    piperSetupShown = false;
                }
            }
            
            loaded = true;
        } catch (Exception e) {
            LOGGER.error("Error loading Piper setup config", e);
            piperInstalled = false;
            piperSetupShown = false;
            loaded = true;
        }
    }

    /**
     * Save config to file
     */
    public static void save() {
        try {
            File configFile = getConfigFile();
            File configDir = configFile.getParentFile();
            
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            JsonObject json = new JsonObject();
            
            // Preserve existing values if file exists
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    JsonObject existing = GSON.fromJson(reader, JsonObject.class);
                    if (existing != null) {
                        json = existing;
                    }
                } catch (Exception e) {
                    LOGGER.warn("Could not read existing config, creating fresh: {}", e.getMessage());
                }
            }
            
            // Both flags are written from memory, so the file's value of the flag not being set is
            // replaced by whatever is currently held.
            json.addProperty("piperInstalled", piperInstalled);
            json.addProperty("piperSetupShown", piperSetupShown);

            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(json, writer);
            }
            
            LOGGER.info("Saved Piper config: installed={}, setupShown={}", piperInstalled, piperSetupShown);
        } catch (Exception e) {
            LOGGER.error("Error saving Piper setup config", e);
        }
    }

    private static File getConfigFile() {
        // Relative path, so its location depends on the process working directory.
        Path configPath = Paths.get("config", CONFIG_FILE_NAME);
        return configPath.toFile();
    }

    /**
     * Check if Piper is installed
     */
    public static boolean isPiperInstalled() {
        if (!loaded) load();
        return piperInstalled;
    }

    /**
     * Set Piper installed state
     */
    public static void setPiperInstalled(boolean installed) {
        piperInstalled = installed;
        save();
    }

    /**
     * Check if Piper setup was shown
     */
    public static boolean isPiperSetupShown() {
        if (!loaded) load();
        return piperSetupShown;
    }

    /**
     * Set Piper setup shown state
     */
    public static void setPiperSetupShown(boolean shown) {
        piperSetupShown = shown;
        save();
    }

    /**
     * Reset config
     */
    public static void reset() {
        // Saves false for both flags and clears loaded, so the next getter reloads from the file
        // just written.
        piperInstalled = false;
        piperSetupShown = false;
        loaded = false;
        save();
    }
}
