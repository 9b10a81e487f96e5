package com.fenravan.iv.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the base64-encoded OGAds API key from a local config file.
 *
 * <p>The API key in the file is stored base64-encoded so it is not readable
 * in plaintext, but it is NOT encrypted — do not rely on
 * this for security-sensitive keys.
 */
public final class OGAdsConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(OGAdsConfig.class);
    private static final Path CONFIG_PATH = Path.of("config", "intelligentvillagers-ogads.key");

    private static volatile String cachedKey;

    private OGAdsConfig() {}

    /**
     * Returns the decoded OGAds API key, or an empty string if no key is configured.
     * The key is read from {@code config/intelligentvillagers-ogads.key} (base64-encoded).
     */
    public static String getApiKey() {
        // Only a successfully decoded key is cached, so a missing or placeholder file is read
        // again on every call.
        if (cachedKey != null) return cachedKey;

        try {
            // On first use a placeholder file is created and the caller gets "" for this call.
            if (!Files.exists(CONFIG_PATH)) {
                writeDefault();
                return "";
            }
            String encoded = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8).trim();
            // The whole file is treated as one value; a leading "#" or the placeholder text means
            // no key.
            if (encoded.isEmpty() || encoded.startsWith("#") || encoded.equals("PASTE_YOUR_KEY_HERE")) {
                return "";
            }
            // Invalid base64 throws and is caught below, returning "" without caching.
            byte[] decoded = Base64.getDecoder().decode(encoded);
            cachedKey = new String(decoded, StandardCharsets.UTF_8);
            return cachedKey;
        } catch (Exception e) {
            LOGGER.error("Failed to read OGAds config", e);
            return "";
        }
    }

    /**
     * Reads the file on each call until a key has been cached.
     */
    public static boolean isConfigured() {
        return !getApiKey().isEmpty();
    }

    /** Write a new API key (base64-encoded) to the config file. */
    public static void setApiKey(String key) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            String encoded = Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
            Files.writeString(CONFIG_PATH, encoded, StandardCharsets.UTF_8);
            cachedKey = key;
        } catch (IOException e) {
            LOGGER.error("Failed to write OGAds config", e);
        }
    }

    private static void writeDefault() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // Must match the placeholder string tested in getApiKey so the new file reads as
            // unconfigured.
            Files.writeString(CONFIG_PATH, "PASTE_YOUR_KEY_HERE", StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to create default OGAds config", e);
        }
    }
}
