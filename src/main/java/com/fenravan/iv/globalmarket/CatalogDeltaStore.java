package com.fenravan.iv.globalmarket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers a content hash per market catalog entry as of the last successful upload, so the next
 * upload sends only the entries that changed. Kept in config/vrrw-catalog-delta.json.
 */
public final class CatalogDeltaStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(CatalogDeltaStore.class);

    private CatalogDeltaStore() {}

    /** Stored hashes by entry key; empty when nothing was synced yet or the file is unreadable. */
    public static Map<String, String> load(Path gameDir) {
        Map<String, String> hashes = new HashMap<>();
        Path file = file(gameDir);
        if (!Files.isRegularFile(file)) return hashes;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) hashes.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception e) {
            LOGGER.warn("[CatalogDelta] Hash store unreadable, next sync uploads everything: {}", e.toString());
            hashes.clear();
        }
        return hashes;
    }

    public static void save(Path gameDir, Map<String, String> hashes) {
        JsonObject root = new JsonObject();
        hashes.forEach(root::addProperty);
        Path file = file(gameDir);
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LOGGER.warn("[CatalogDelta] Could not save hash store: {}", e.toString());
        }
    }

    /** TYPE:sourceId, e.g. "ITEM:minecraft:stone"; blank when the entry has no source id. */
    public static String entryKey(JsonObject entry) {
        String sourceId = entry.has("sourceId") ? entry.get("sourceId").getAsString() : "";
        if (sourceId.isBlank()) return "";
        return (entry.has("type") ? entry.get("type").getAsString() : "") + ":" + sourceId;
    }

    /** SHA-256 of the entry's JSON text. */
    public static String hashEntry(JsonObject entry) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(entry.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path file(Path gameDir) {
        return gameDir.resolve("config").resolve("vrrw-catalog-delta.json");
    }
}
