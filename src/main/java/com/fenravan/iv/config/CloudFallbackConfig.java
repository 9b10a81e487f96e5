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
 * Persistent opt-in for cloud AI fallback.
 *
 * Three separate features — text, TTS and STT — each with its own opt-in.
 *
 * File {@code config/intelligentvillagers-cloud-fallback.json}:
 * <pre>
 *   {
 *     "textEnabled":      false,
 *     "ttsEnabled":       false,
 *     "sttEnabled":       false,
 *     "consentVersion":   0,
 *     "textConsentVersion": 0,
 *     "consentTimestamp": 0
 *   }
 * </pre>
 *
 * Text fallback only counts as enabled when textConsentVersion has reached
 * CURRENT_CONSENT_VERSION; needsReConsent() reports when it has not.
 *
 * Default-OFF.
 */
public final class CloudFallbackConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudFallbackConfig.class);

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path CONFIG_PATH = Path.of("config", "intelligentvillagers-cloud-fallback.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Consent version the stored text consent must reach. */
    public static final int CURRENT_CONSENT_VERSION = 3;

    /**
     * Cloud TTS and STT are switched off: while these are false, isTtsEnabled()
     * and isSttEnabled() return false regardless of the stored preference.
     */
    public static final boolean CLOUD_TTS_AVAILABLE = false;
    public static final boolean CLOUD_STT_AVAILABLE = false;

    private static boolean textEnabled = false;
    private static int textConsentVersion = 0;
    /**
     * Kept in memory only, never saved. It starts at 0 on each run and increases on every text set
     * call, even when the value is unchanged.
     */
    private static long textConsentGeneration = 0L;
    private static boolean ttsEnabled  = false;
    private static boolean sttEnabled  = false;
    private static int consentVersion = 0;
    private static long consentTimestamp = 0L;
    /**
     * Set before the file is read, so a failed or missing load is not retried on later calls.
     */
    private static boolean loaded = false;

    private CloudFallbackConfig() {}

    /** Load from disk. Safe to call repeatedly — only the first call hits disk. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (!Files.exists(CONFIG_PATH)) return;
            String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // A legacy file is migrated only when the newer key is absent. The next save writes
            // the per-feature keys and drops "enabled".
            if (obj.has("enabled") && !obj.has("textEnabled")) {
                // Migration: a single legacy "enabled" flag applies to all three features.
                boolean legacy = obj.get("enabled").getAsBoolean();
                textEnabled  = legacy;
                ttsEnabled   = legacy;
                sttEnabled   = legacy;
            } else {
                textEnabled  = obj.has("textEnabled")  && obj.get("textEnabled").getAsBoolean();
                ttsEnabled   = obj.has("ttsEnabled")   && obj.get("ttsEnabled").getAsBoolean();
                sttEnabled   = obj.has("sttEnabled")   && obj.get("sttEnabled").getAsBoolean();
            }
            // Missing version or timestamp keys read as 0, so an old file without
            // textConsentVersion reports needsReConsent().
            consentVersion    = obj.has("consentVersion")    ? obj.get("consentVersion").getAsInt()    : 0;
            textConsentVersion = obj.has("textConsentVersion") ? obj.get("textConsentVersion").getAsInt() : 0;
            consentTimestamp  = obj.has("consentTimestamp")  ? obj.get("consentTimestamp").getAsLong() : 0L;
        } catch (Exception e) {
            // Any error, such as malformed JSON, a non-object root or a wrong value type, discards
            // partially read values and resets everything to opt-out.
            LOGGER.warn("[CloudFallbackConfig] failed to load, treating as opt-out: {}", e.getMessage());
            textEnabled  = false;
            ttsEnabled   = false;
            sttEnabled   = false;
            consentVersion = 0;
            textConsentVersion = 0;
            consentTimestamp = 0L;
        }
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("textEnabled", textEnabled);
            obj.addProperty("ttsEnabled",  ttsEnabled);
            obj.addProperty("sttEnabled",  sttEnabled);
            obj.addProperty("consentVersion", consentVersion);
            obj.addProperty("textConsentVersion", textConsentVersion);
            obj.addProperty("consentTimestamp", consentTimestamp);
            // Writes to a sibling temp file and then moves it into place, so the config file is
            // always either the old or the new complete content. If the move fails, the error is
            // logged and only the in-memory state holds the change.
            Path tmp = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(obj), StandardCharsets.UTF_8);
            Files.move(tmp, CONFIG_PATH,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.error("[CloudFallbackConfig] failed to save: {}", e.getMessage());
        }
    }

    // ── Text cloud fallback ──────────────────────────────────────────────────

    public static synchronized boolean isTextEnabled() {
        load();
        // Both the flag and the consent version are required. A stored textEnabled of true with an
        // older version reads as disabled until consent is given again.
        return textEnabled && textConsentVersion >= CURRENT_CONSENT_VERSION;
    }

    /** Snapshot generation for Text consent/revocation checks across async calls. */
    public static synchronized long getTextConsentGeneration() {
        load();
        return textConsentGeneration;
    }

    // ── TTS cloud fallback ───────────────────────────────────────────────────

    public static synchronized boolean isTtsEnabled() {
        // Hard flag: while CLOUD_TTS_AVAILABLE is false the stored value is ignored.
        if (!CLOUD_TTS_AVAILABLE) return false;
        load();
        return ttsEnabled;
    }

    /** Stored TTS opt-in, ignoring the CLOUD_TTS_AVAILABLE hard flag. */
    public static synchronized boolean getTtsPreferenceRaw() {
        load();
        return ttsEnabled;
    }

    // ── STT cloud fallback ───────────────────────────────────────────────────

    public static synchronized boolean isSttEnabled() {
        // Hard flag: see isTtsEnabled().
        if (!CLOUD_STT_AVAILABLE) return false;
        load();
        return sttEnabled;
    }

    /** Stored STT opt-in; see getTtsPreferenceRaw. */
    public static synchronized boolean getSttPreferenceRaw() {
        load();
        return sttEnabled;
    }

    // ── Aggregate helpers ────────────────────────────────────────────────────

    /** True if ANY cloud feature is opted into. */
    public static synchronized boolean isAnyEnabled() {
        load();
        // The nested calls re-enter the same monitor, which Java allows. Each still respects its
        // hard availability flag.
        return isTextEnabled() || isTtsEnabled() || isSttEnabled();
    }

    /** Deprecated alias for isAnyEnabled(). */
    @Deprecated
    public static synchronized boolean isEnabled() { return isAnyEnabled(); }

    /** Bulk: set all three flags at once and save once. */
    public static synchronized void setAllEnabled(boolean on) {
        // persistNow is false, so the three changes are written by the single save below.
        setTextEnabled(on, false);
        setTtsEnabled(on, false);
        setSttEnabled(on, false);
        if (on) {
            consentVersion   = CURRENT_CONSENT_VERSION;
            consentTimestamp = System.currentTimeMillis();
        }
        save();
        LOGGER.info("[CloudFallbackConfig] all cloud features set to: {}", on);
    }

    /** Bulk setter alias; prefer {@link #setAllEnabled(boolean)}. */
    @Deprecated
    public static synchronized void setEnabled(boolean on) { setAllEnabled(on); }

    public static synchronized void setTextEnabled(boolean on) {
        setTextEnabled(on, true);
    }

    public static synchronized void setTtsEnabled(boolean on) {
        setTtsEnabled(on, true);
    }

    public static synchronized void setSttEnabled(boolean on) {
        setSttEnabled(on, true);
    }

    private static void setTextEnabled(boolean on, boolean persistNow) {
        load();
        // Increased even when disabling, so async work that snapshotted the earlier generation can
        // detect a revocation by comparing values.
        textConsentGeneration++;
        textEnabled = on;
        if (on) {
            // Disabling does not lower the stored versions; only enabling raises them.
            textConsentVersion = CURRENT_CONSENT_VERSION;
            consentVersion = CURRENT_CONSENT_VERSION;
            consentTimestamp = System.currentTimeMillis();
        }
        if (persistNow) save();
        if (persistNow) {
            LOGGER.info("[CloudFallbackConfig] cloud text fallback set to: {}", on);
        }
    }

    private static void setTtsEnabled(boolean on, boolean persistNow) {
        load();
        ttsEnabled = on;
        if (on) {
            consentVersion   = CURRENT_CONSENT_VERSION;
            consentTimestamp = System.currentTimeMillis();
        }
        if (persistNow) save();
        if (persistNow) {
            LOGGER.info("[CloudFallbackConfig] cloud tts fallback set to: {}", on);
        }
    }

    private static void setSttEnabled(boolean on, boolean persistNow) {
        load();
        sttEnabled = on;
        if (on) {
            consentVersion   = CURRENT_CONSENT_VERSION;
            consentTimestamp = System.currentTimeMillis();
        }
        if (persistNow) save();
        if (persistNow) {
            LOGGER.info("[CloudFallbackConfig] cloud stt fallback set to: {}", on);
        }
    }

    /** True when the stored text consent is below the current consent version. */
    public static synchronized boolean needsReConsent() {
        load();
        // Independent of textEnabled, so this is true for a user who never opted in.
        return textConsentVersion < CURRENT_CONSENT_VERSION;
    }

    public static synchronized long getConsentTimestamp() {
        load();
        return consentTimestamp;
    }
}
