package com.fenravan.iv.tts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.VoiceChatConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * Manages TTS voice configuration dynamically
 * Stores voice models in a JSON config file that can be easily modified
 *
 * Structure:
 * {
 *   "citizen_voices": {
 *     "PlayerName": "de_DE-thorsten-medium",
 *     "John": "en_GB-alan-medium"
 *   },
 *   "entity_type_voices": {
 *     "lumberjack": "de_DE-thorsten-medium",
 *     "farmer": "en_GB-sam-medium"
 *   },
 *   "nation_voices": {
 *     "Germany": "de_DE-thorsten-medium",
 *     "England": "en_GB-alan-medium"
 *   }
 * }
 */
public class TTSVoiceManager {
    /**
     * Pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Voice mappings - persisted to config file
    private static final Map<String, String> CITIZEN_VOICES = new HashMap<>();
    private static final Map<String, String> ENTITY_TYPE_VOICES = new HashMap<>();
    private static final Map<String, String> NATION_VOICES = new HashMap<>();

    // Cooldown tracking - in-memory only (not persisted)
    private static final Map<String, Long> LAST_TTS_TIME = new HashMap<>();

    /**
     * Set only by init(). load() and save() dereference it, so init() must run before any setter
     * or reset(). It is null until then, also when read through getConfigFile().
     */
    private static File configFile;
    /**
     * Becomes true whenever init() gets past load(), even if load() logged a parse error, because
     * load() catches its own exceptions.
     */
    private static boolean loaded = false;

    /**
     * Initialize the voice manager and load configuration
     */
    public static void init() {
        try {
            // Get config file path
            String configPath = VoiceChatConfig.TTS_VOICE_CONFIG_PATH.get();
            // Relative to the process working directory.
            configFile = new File("config/" + configPath);

            // Create default config if it doesn't exist
            if (!configFile.exists()) {
                // Writes a file with empty sections, so load() below adds no mappings from it.
                createDefaultConfig();
            }

            // Load configuration
            load();
            loaded = true;

            IntelligentVillagers.LOGGER.info("[TTS] Voice Manager initialized with {} citizen voices, {} entity type voices",
                CITIZEN_VOICES.size(), ENTITY_TYPE_VOICES.size());

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[TTS] Failed to initialize Voice Manager", e);
        }
    }

    /**
     * Get voice model for a specific citizen
     *
     * @param citizenName The citizen's name
     * @return Voice model ID, the default voice if not configured, or null if TTS is disabled
     */
    public static String getVoiceForCitizen(String citizenName) {
        // Read on every call, so toggling the setting takes effect without reloading the voice
        // file.
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            return null;
        }

        // Check citizen-specific voice first
        if (CITIZEN_VOICES.containsKey(citizenName)) {
            return CITIZEN_VOICES.get(citizenName);
        }

        // Fall back to default voice
        return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
    }

    /**
     * Get voice model for a citizen by entity type
     *
     * @param entityType The entity type (e.g., "lumberjack", "farmer")
     * @return Voice model ID, the default voice if not configured, or null if TTS is disabled
     */
    public static String getVoiceForEntityType(String entityType) {
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            return null;
        }

        // Check entity type voice
        if (ENTITY_TYPE_VOICES.containsKey(entityType)) {
            return ENTITY_TYPE_VOICES.get(entityType);
        }

        // Fall back to default voice
        return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
    }

    /**
     * Get voice model for a citizen by nation
     *
     * @param nationName The nation name
     * @return Voice model ID, the default voice if not configured, or null if TTS is disabled
     */
    public static String getVoiceForNation(String nationName) {
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get()) {
            return null;
        }

        // Check nation voice
        if (NATION_VOICES.containsKey(nationName)) {
            return NATION_VOICES.get(nationName);
        }

        // Fall back to default voice
        return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
    }

    /**
     * Get voice model for a citizen by entity
     * Checks in order: citizen name -> entity type -> nation -> default
     *
     * @param entity The citizen entity
     * @param citizenName The citizen's name
     * @param entityType The entity type
     * @param nation The citizen's nation (can be null)
     * @return Voice model ID
     */
    public static String getVoiceForEntity(LivingEntity entity, String citizenName, String entityType, String nation) {
        // 1. Check citizen-specific voice (name override)
        if (citizenName != null && !citizenName.isEmpty() && CITIZEN_VOICES.containsKey(citizenName)) {
            // The key is known to be present here, so null can only mean TTS is disabled. Every
            // tier then falls through, and this method returns the default voice rather than null,
            // unlike the single-tier lookups.
            String voice = getVoiceForCitizen(citizenName);
            if (voice != null) {
                return voice;
            }
        }

        // 2. Check entity type voice (by role)
        if (entityType != null && !entityType.isEmpty() && ENTITY_TYPE_VOICES.containsKey(entityType)) {
            // Example: citizen "John" unmapped, type "farmer" mapped to "en_GB-sam-medium" and
            // nation "England" mapped to "en_GB-alan-medium" gives the farmer voice, because role
            // is checked before nation.
            String voice = getVoiceForEntityType(entityType);
            if (voice != null) {
                return voice;
            }
        }

        // 3. Check nation voice (by nationality)
        if (nation != null && !nation.isEmpty() && NATION_VOICES.containsKey(nation)) {
            String voice = getVoiceForNation(nation);
            if (voice != null) {
                return voice;
            }
        }

        // 4. Fall back to default voice
        return VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
    }

    /**
     * Check if TTS is on cooldown for a citizen
     *
     * @param citizenName The citizen's name
     * @return true if on cooldown
     */
    public static boolean isOnCooldown(String citizenName) {
        // Example: with a 3000 ms cooldown and a last mark at 10000, a check at 12000 gives 2000 <
        // 3000, so it is on cooldown. At 13000 it is not, since the test is strict. A cooldown of
        // 0 never blocks, and a name never marked is never on cooldown.
        long now = System.currentTimeMillis();
        long cooldownMs = VoiceChatConfig.TTS_COOLDOWN_MS.get();

        if (LAST_TTS_TIME.containsKey(citizenName)) {
            long lastTime = LAST_TTS_TIME.get(citizenName);
            return (now - lastTime) < cooldownMs;
        }

        return false;
    }

    /**
     * Mark TTS as generated for a citizen
     *
     * @param citizenName The citizen's name
     */
    public static void markTTSGenerated(String citizenName) {
        // Stamps unconditionally, so callers check isOnCooldown first. Entries never expire and
        // are cleared only by reset().
        LAST_TTS_TIME.put(citizenName, System.currentTimeMillis());
    }

    /**
     * Set voice model for a specific citizen
     *
     * @param citizenName The citizen's name
     * @param voiceName The voice model ID
     */
    public static void setVoiceForCitizen(String citizenName, String voiceName) {
        // Each setter rewrites the whole file at once. A failed write is only logged, and the
        // in-memory mapping stays changed.
        CITIZEN_VOICES.put(citizenName, voiceName);
        save();
        IntelligentVillagers.LOGGER.info("[TTS] Set voice for citizen '{}' to '{}'", citizenName, voiceName);
    }

    /**
     * Set voice model for an entity type
     *
     * @param entityType The entity type (e.g., "lumberjack", "farmer")
     * @param voiceName The voice model ID
     */
    public static void setVoiceForEntityType(String entityType, String voiceName) {
        ENTITY_TYPE_VOICES.put(entityType, voiceName);
        save();
        IntelligentVillagers.LOGGER.info("[TTS] Set voice for entity type '{}' to '{}'", entityType, voiceName);
    }

    /**
     * Set voice model for a nation
     *
     * @param nationName The nation name
     * @param voiceName The voice model ID
     */
    public static void setVoiceForNation(String nationName, String voiceName) {
        NATION_VOICES.put(nationName, voiceName);
        save();
        IntelligentVillagers.LOGGER.info("[TTS] Set voice for nation '{}' to '{}'", nationName, voiceName);
    }

    /**
     * Remove voice assignment for a citizen
     *
     * @param citizenName The citizen's name
     */
    public static void removeVoiceForCitizen(String citizenName) {
        // Removing an unmapped name still rewrites the file, and unlike the setters this logs
        // nothing.
        CITIZEN_VOICES.remove(citizenName);
        save();
    }

    /**
     * Reset all custom voices to default
     */
    public static void reset() {
        CITIZEN_VOICES.clear();
        ENTITY_TYPE_VOICES.clear();
        NATION_VOICES.clear();
        // Cooldowns are cleared too, so every citizen may speak again at once.
        LAST_TTS_TIME.clear();
        save();
    }

    /**
     * Load voice configuration from JSON file
     */
    private static void load() {
        // Entries are only added or overwritten here, never removed, so a mapping deleted from the
        // file stays in memory until reset() or a restart.
        try {
            if (!configFile.exists()) {
                createDefaultConfig();
            }

            try (FileReader reader = new FileReader(configFile)) {
                // Gson returns null for an empty file, so json.has throws and the error is logged
                // below with the maps left as they were.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);

                // Load citizen voices
                if (json.has("citizen_voices")) {
                    JsonObject citizenVoices = json.getAsJsonObject("citizen_voices");
                    for (String key : citizenVoices.keySet()) {
                        // getAsString throws for an object or array value. The catch below then
                        // ends the load, keeping entries already read and skipping later sections,
                        // which are read in the order citizen, entity type, nation.
                        CITIZEN_VOICES.put(key, citizenVoices.get(key).getAsString());
                    }
                }

                // Load entity type voices
                if (json.has("entity_type_voices")) {
                    JsonObject typeVoices = json.getAsJsonObject("entity_type_voices");
                    for (String key : typeVoices.keySet()) {
                        ENTITY_TYPE_VOICES.put(key, typeVoices.get(key).getAsString());
                    }
                }

                // Load nation voices
                if (json.has("nation_voices")) {
                    JsonObject nationVoices = json.getAsJsonObject("nation_voices");
                    for (String key : nationVoices.keySet()) {
                        NATION_VOICES.put(key, nationVoices.get(key).getAsString());
                    }
                }

                IntelligentVillagers.LOGGER.debug("[TTS] Loaded TTS voice configuration from {}", configFile.getAbsolutePath());
            }

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[TTS] Failed to load voice configuration", e);
        }
    }

    /**
     * Save voice configuration to JSON file
     */
    private static void save() {
        try {
            if (!configFile.exists()) {
                // The path always starts with "config/", so getParentFile() is never null here.
                configFile.getParentFile().mkdirs();
                configFile.createNewFile();
            }

            // The document is rebuilt from the maps alone. The "config" and "usage_examples"
            // blocks from createDefaultConfig, and any other hand-added keys, are dropped on the
            // first save.
            JsonObject json = new JsonObject();

            // Add citizen voices
            JsonObject citizenVoices = new JsonObject();
            for (Map.Entry<String, String> entry : CITIZEN_VOICES.entrySet()) {
                citizenVoices.addProperty(entry.getKey(), entry.getValue());
            }
            json.add("citizen_voices", citizenVoices);

            // Add entity type voices
            JsonObject typeVoices = new JsonObject();
            for (Map.Entry<String, String> entry : ENTITY_TYPE_VOICES.entrySet()) {
                typeVoices.addProperty(entry.getKey(), entry.getValue());
            }
            json.add("entity_type_voices", typeVoices);

            // Add nation voices
            JsonObject nationVoices = new JsonObject();
            for (Map.Entry<String, String> entry : NATION_VOICES.entrySet()) {
                nationVoices.addProperty(entry.getKey(), entry.getValue());
            }
            json.add("nation_voices", nationVoices);

            // Add available voices list (for reference)
            json.add("available_voices", createAvailableVoicesArray());

            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(json, writer);
            }

            if (VoiceChatConfig.DEBUG_MODE.get()) {
                IntelligentVillagers.LOGGER.debug("[TTS] Saved TTS voice configuration to {}", configFile.getAbsolutePath());
            }

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[TTS] Failed to save voice configuration", e);
        }
    }

    /**
     * Create default voice configuration file with examples
     */
    private static void createDefaultConfig() {
        try {
            configFile.getParentFile().mkdirs();
            configFile.createNewFile();

            JsonObject json = new JsonObject();

            // Empty citizen and type voice mappings as examples
            JsonObject emptyVoices = new JsonObject();
            json.add("citizen_voices", emptyVoices);

            JsonObject emptyTypes = new JsonObject();
            json.add("entity_type_voices", emptyTypes);

            JsonObject emptyNations = new JsonObject();
            json.add("nation_voices", emptyNations);

            // Add available voices array
            json.add("available_voices", createAvailableVoicesArray());

            // Add config values for reference
            JsonObject config = new JsonObject();
            // A snapshot of the settings at creation time. load() never reads this block, so
            // editing it in the file changes nothing.
            config.addProperty("tts_enabled", VoiceChatConfig.TTS_SYSTEM_ENABLED.get());
            config.addProperty("provider", VoiceChatConfig.TTS_PROVIDER.get());
            config.addProperty("default_voice", VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get());
            config.addProperty("cooldown_ms", VoiceChatConfig.TTS_COOLDOWN_MS.get());
            json.add("config", config);

            // Add usage examples
            JsonObject examples = new JsonObject();
            examples.addProperty("note", "Configure voices in the sections above. Use voice IDs from 'available_voices' list.");
            examples.addProperty("example_citizen", "\"John\": \"en_GB-alan-medium\"");
            examples.addProperty("example_type", "\"lumberjack\": \"de_DE-thorsten-medium\"");
            examples.addProperty("example_nation", "\"Germany\": \"de_DE-thorsten-medium\"");
            json.add("usage_examples", examples);

            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(json, writer);
            }

            IntelligentVillagers.LOGGER.info("[TTS] Created default TTS voice configuration at {}", configFile.getAbsolutePath());

        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[TTS] Failed to create default configuration", e);
        }
    }

    /**
     * Create array of available Piper voice models with reference data
     */
    private static JsonArray createAvailableVoicesArray() {
        // Written into every saved file for reference only. load() ignores it, and voice IDs
        // passed to the setters are not checked against it.
        JsonArray voices = new JsonArray();

        // German voices
        addVoice(voices, "de_DE-thorsten-medium", "Thorsten", "German", "MIT License", "Friendly, medium quality");
        addVoice(voices, "de_DE-thorsten-high", "Thorsten", "German", "MIT License", "Friendly, high quality (larger)");
        addVoice(voices, "de_DE-bernd-low", "Bernd", "German", "MIT License", "Neutral, low resource");
        addVoice(voices, "de_DE-bernd-medium", "Bernd", "German", "MIT License", "Neutral, medium quality");
        addVoice(voices, "de_DE-eva_k-x-low", "Eva K", "German", "MIT License", "Female voice, low resource");
        addVoice(voices, "de_DE-eva_k-medium", "Eva K", "German", "MIT License", "Female voice, medium quality");
        addVoice(voices, "de_DE-karlsson-x-low", "Karlsson", "German", "MIT License", "Low resource");
        addVoice(voices, "de_DE-karlsson-medium", "Karlsson", "German", "MIT License", "Medium quality");
        addVoice(voices, "de_DE-pavoque-low", "Pavoque", "German", "MIT License", "Low resource");
        addVoice(voices, "de_DE-pavoque-medium", "Pavoque", "German", "MIT License", "Medium quality");

        // English voices
        addVoice(voices, "en_GB-alan-low", "Alan", "English (GB)", "MIT License", "Friendly, low resource");
        addVoice(voices, "en_GB-alan-medium", "Alan", "English (GB)", "MIT License", "Friendly, medium quality");
        addVoice(voices, "en_GB-sam-medium", "Sam", "English (GB)", "MIT License", "Neutral, medium quality");
        addVoice(voices, "en_US-libritts-high", "LibriTTS", "English (US)", "MIT License", "Natural, high quality");
        addVoice(voices, "en_US-ryan-low", "Ryan", "English (US)", "MIT License", "Low resource");
        addVoice(voices, "en_US-ryan-medium", "Ryan", "English (US)", "MIT License", "Medium quality");
        addVoice(voices, "en_US-ryan-high", "Ryan", "English (US)", "MIT License", "High quality");

        // French
        addVoice(voices, "fr_FR-siwis-low", "Siwis", "French", "MIT License", "Low resource");
        addVoice(voices, "fr_FR-siwis-medium", "Siwis", "French", "MIT License", "Medium quality");
        addVoice(voices, "fr_FR-gilles-low", "Gilles", "French", "MIT License", "Low resource");
        addVoice(voices, "fr_FR-gilles-medium", "Gilles", "French", "MIT License", "Medium quality");

        // Spanish
        addVoice(voices, "es_ES-carlosmira-low", "Carlos Mira", "Spanish", "MIT License", "Low resource");
        addVoice(voices, "es_ES-carlosmira-medium", "Carlos Mira", "Spanish", "MIT License", "Medium quality");

        // Italian
        addVoice(voices, "it_IT-riccardo-x-low", "Riccardo", "Italian", "MIT License", "Low resource");
        addVoice(voices, "it_IT-riccardo-medium", "Riccardo", "Italian", "MIT License", "Medium quality");

        // Russian
        addVoice(voices, "ru_RU-aidar-low", "Aidar", "Russian", "MIT License", "Low resource");
        addVoice(voices, "ru_RU-aidar-medium", "Aidar", "Russian", "MIT License", "Medium quality");

        // Dutch
        addVoice(voices, "nl_NL-mls_5809-low", "MLS", "Dutch", "MIT License", "Low resource");

        return voices;
    }

    private static void addVoice(JsonArray array, String voiceId, String name, String language, String license, String quality) {
        JsonObject voice = new JsonObject();
        voice.addProperty("id", voiceId);
        voice.addProperty("name", name);
        voice.addProperty("language", language);
        voice.addProperty("license", license);
        voice.addProperty("quality", quality);
        array.add(voice);
    }

    /**
     * Get a copy of all current citizen voice mappings
     */
    public static Map<String, String> getCitizenVoices() {
        // The returned copies are detached: changing them neither alters lookups nor gets saved.
        return new HashMap<>(CITIZEN_VOICES);
    }

    /**
     * Get a copy of all current entity type voice mappings
     */
    public static Map<String, String> getEntityTypeVoices() {
        return new HashMap<>(ENTITY_TYPE_VOICES);
    }

    /**
     * Get a copy of all current nation voice mappings
     */
    public static Map<String, String> getNationVoices() {
        return new HashMap<>(NATION_VOICES);
    }

    /**
     * Check if the voice manager is loaded
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Get the config file path
     */
    public static File getConfigFile() {
        return configFile;
    }
}
