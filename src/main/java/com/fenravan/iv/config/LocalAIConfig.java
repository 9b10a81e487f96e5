/*
 * Keeps seven local-AI settings in static fields and mirrors them to a flat JSON file. Every
 * public getter and setter first calls load(), which reads the file once per run, so no explicit
 * initialisation order is needed. Setters change the in-memory field and then call save(), which
 * rewrites all seven fields through a temp file and a move. Every method synchronises on the
 * class, so load, save and field updates never interleave.
 */
package com.fenravan.iv.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persisted local-AI feature toggles (Ollama / Piper / Whisper) plus model,
 * voice and language selections: which local helpers may be used, the
 * preferred Ollama chat model, the active Piper voice, whether cloud Ollama
 * is preferred, and an optional language override.
 *
 * <ul>
 *   <li>Each {@code is*Enabled()} method returns the persisted flag.</li>
 *   <li>The setters persist changed values to disk; getters return the
 *       in-memory value, so changes apply immediately.</li>
 * </ul>
 *
 * <p>File location: {@code config/intelligentvillagers-local-ai.json}.
 * The JSON format is flat.</p>
 */
public final class LocalAIConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalAIConfig.class);

    private static final Path CONFIG_PATH =
            Path.of("config", "intelligentvillagers-local-ai.json");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Default = enabled.
    private static boolean ollamaEnabled = true;
    private static boolean piperEnabled = true;
    private static boolean whisperEnabled = true;
    private static boolean preferOllamaCloud = true;
    private static String selectedChatModel = "";
    private static String selectedVoice = "";
    private static String languageOverride = "";
    /**
     * Guards load(). Once it is true the file is never read again in this run, so edits made to
     * the file while running are not picked up.
     */
    private static boolean loaded = false;

    private LocalAIConfig() {}

    /** Idempotent — safe to call repeatedly. First call reads from disk. */
    public static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a missing or unreadable file is not retried on later calls and
        // the defaults stay for the session.
        loaded = true;
        try {
            if (!Files.exists(CONFIG_PATH)) {
                // No file yet → defaults stay.
                return;
            }
            String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // A missing key reads as true. A file holding only {"piperEnabled": false} leaves the
            // other two toggles and the cloud preference on.
            ollamaEnabled   = !obj.has("ollamaEnabled")   || obj.get("ollamaEnabled").getAsBoolean();
            piperEnabled    = !obj.has("piperEnabled")    || obj.get("piperEnabled").getAsBoolean();
            whisperEnabled  = !obj.has("whisperEnabled")  || obj.get("whisperEnabled").getAsBoolean();
            preferOllamaCloud = !obj.has("preferOllamaCloud") || obj.get("preferOllamaCloud").getAsBoolean();
            // Missing string keys become empty strings, the same value the setters store for a
            // null or blank selection.
            selectedChatModel = obj.has("selectedChatModel") ? obj.get("selectedChatModel").getAsString() : "";
            selectedVoice = obj.has("selectedVoice") ? obj.get("selectedVoice").getAsString() : "";
            languageOverride = obj.has("languageOverride") ? obj.get("languageOverride").getAsString() : "";
        } catch (Exception e) {
            LOGGER.warn("[LocalAIConfig] failed to load, keeping defaults (all enabled): {}",
                    e.getMessage());
            // Fields assigned before the failure are reset too. A file that is valid JSON but
            // holds a bad value, such as a string where a boolean is expected, therefore cannot
            // leave a mix of file and default values.
            ollamaEnabled = true;
            piperEnabled = true;
            whisperEnabled = true;
            preferOllamaCloud = true;
            selectedChatModel = "";
            selectedVoice = "";
            languageOverride = "";
        }
    }

    /**
     * Called only from setters that already hold the class monitor; re-entering a static
     * synchronized method on the same thread does not block.
     */
    private static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("ollamaEnabled",  ollamaEnabled);
            obj.addProperty("piperEnabled",   piperEnabled);
            obj.addProperty("whisperEnabled", whisperEnabled);
            obj.addProperty("preferOllamaCloud", preferOllamaCloud);
            obj.addProperty("selectedChatModel", selectedChatModel);
            obj.addProperty("selectedVoice", selectedVoice);
            obj.addProperty("languageOverride", languageOverride);
            // Write to a temp file first, then move it over the config atomically
            Path tmp = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(obj), StandardCharsets.UTF_8);
            Files.move(tmp, CONFIG_PATH,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On failure the new value stays in memory for this run but is lost on restart.
            LOGGER.error("[LocalAIConfig] failed to save: {}", e.getMessage());
        }
    }

    // ── Query ────────────────────────────────────────────────────────────
    public static synchronized boolean isOllamaEnabled()  { load(); return ollamaEnabled; }
    public static synchronized String getSelectedChatModel() { load(); return selectedChatModel; }

    public static synchronized void setSelectedChatModel(String model) {
        load();
        // Null becomes "" and input is trimmed. When the result equals the current value, for
        // example " x " while "x" is stored, nothing is written.
        String next = model == null ? "" : model.trim();
        if (selectedChatModel.equals(next)) return;
        selectedChatModel = next;
        save();
    }

    public static synchronized String getSelectedVoice() { load(); return selectedVoice; }

    public static synchronized void setSelectedVoice(String voice) {
        load();
        String next = voice == null ? "" : voice.trim();
        if (selectedVoice.equals(next)) return;
        selectedVoice = next;
        save();
    }

    public static synchronized String getLanguageOverride() { load(); return languageOverride; }

    public static synchronized void setLanguageOverride(String language) {
        load();
        String next = language == null ? "" : language.trim();
        if (languageOverride.equals(next)) return;
        languageOverride = next;
        save();
    }

    public static synchronized boolean isPreferOllamaCloud() { load(); return preferOllamaCloud; }

    public static synchronized void setPreferOllamaCloud(boolean on) {
        load();
        // Same guard as the string setters: an unchanged value skips the disk write.
        if (preferOllamaCloud == on) return;
        preferOllamaCloud = on;
        save();
    }
    public static synchronized boolean isPiperEnabled()   { load(); return piperEnabled; }
    public static synchronized boolean isWhisperEnabled() { load(); return whisperEnabled; }

    // ── Toggle + persist ─────────────────────────────────────────────────
    public static synchronized void setOllamaEnabled(boolean on) {
        load();
        // Unlike the other setters, the three toggles save and log on every call, even when the
        // value is unchanged.
        ollamaEnabled = on;
        save();
        LOGGER.info("[LocalAIConfig] local Ollama set to: {}", on);
    }

    public static synchronized void setPiperEnabled(boolean on) {
        load();
        piperEnabled = on;
        save();
        LOGGER.info("[LocalAIConfig] local Piper/eSpeak set to: {}", on);
    }

    public static synchronized void setWhisperEnabled(boolean on) {
        load();
        whisperEnabled = on;
        save();
        LOGGER.info("[LocalAIConfig] local Whisper set to: {}", on);
    }
}
