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
 * Configuration persistente para rastrear o estado da tela de setup do Ollama.
 * Salva em um arquivo JSON separado na pasta config.
 */
public class OllamaSetupConfig {
    /**
     * Keeps only the setup-seen flag in memory; the file also holds other fields that save
     * preserves.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OllamaSetupConfig.class);
    private static final String CONFIG_FILE_NAME = "intelligent-villagers-setup.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Both flags are static and unsynchronized, so one copy is shared process-wide.
     */
    private static boolean firstLaunchShown = false;
    private static boolean loaded = false;

    /**
     * Carrega a configuração do disco.
     */
    public static void load() {
        if (loaded) {
            return; // Já carregado
        }

        try {
            File configFile = getConfigFile();

            // A missing file means first launch; nothing is written until save.
            if (!configFile.exists()) {
                LOGGER.info("First launch detected - Ollama setup screen will be shown");
                firstLaunchShown = false;
                loaded = true;
                return;
            }

            try (FileReader reader = new FileReader(configFile)) {
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                // Missing key or empty file counts as not shown.
                if (json != null && json.has("firstLaunchShown")) {
                    firstLaunchShown = json.get("firstLaunchShown").getAsBoolean();
                    LOGGER.info("Loaded setup config: firstLaunchShown = {}", firstLaunchShown);
                } else {
                    firstLaunchShown = false;
                }
            }
            loaded = true;
        } catch (Exception e) {
            LOGGER.error("Error loading setup config", e);
            firstLaunchShown = false;
            loaded = true;
        }
    }

    /**
     * Salva a configuração no disco.
     * Atualiza o campo firstLaunchShown, preservando os demais campos existentes.
     */
    public static void save() {
        try {
            File configFile = getConfigFile();

            // Garantir que a pasta config existe
            File configDir = configFile.getParentFile();
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            // Ler configuração existente se houver
            JsonObject json = new JsonObject();
            // Merges into the existing JSON so fields owned by other code survive; an unreadable
            // file is overwritten from scratch.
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

            // Atualizar o campo firstLaunchShown
            json.addProperty("firstLaunchShown", firstLaunchShown);

            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(json, writer);
            }

            LOGGER.info("Saved setup config: firstLaunchShown = {}", firstLaunchShown);
        } catch (Exception e) {
            LOGGER.error("Error saving setup config", e);
        }
    }

    private static File getConfigFile() {
        // Relative to the working directory, not to any game-specific directory.
        Path configPath = Paths.get("config", CONFIG_FILE_NAME);
        return configPath.toFile();
    }

    /**
     * Verifica se a tela de setup já foi mostrada.
     * 
     * @return true se a tela já foi mostrada/marcada como vista
     */
    public static boolean isFirstLaunchShown() {
        if (!loaded) {
            load();
        }
        return firstLaunchShown;
    }

    /**
     * Marca a tela de setup como vista (ou não) e salva.
     */
    public static void setFirstLaunchShown(boolean shown) {
        // Sets the memory flag even if writing fails, so the session behaves as set.
        firstLaunchShown = shown;
        save();
    }

    /**
     * Reseta a configuração e apaga o arquivo.
     */
    public static void reset() {
        firstLaunchShown = false;
        // Clearing loaded makes the next isFirstLaunchShown read the disk again, which now sees
        // first launch.
        loaded = false;
        try {
            File configFile = getConfigFile();
            if (configFile.exists()) {
                configFile.delete();
            }
        } catch (Exception e) {
            LOGGER.error("Error resetting setup config", e);
        }
    }
}
