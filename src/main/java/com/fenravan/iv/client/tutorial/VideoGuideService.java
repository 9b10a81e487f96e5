package com.fenravan.iv.client.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.GameplayNetworkGate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the video guide feed on a background thread, turns each JSON item into a
 * VideoGuideEntry, and publishes the sorted result as an immutable list in a volatile field that
 * UI code reads through the getters. requestRefresh gates and throttles calls and uses LOADING so
 * only one fetch runs at a time; the task tries the primary endpoint, then the legacy one. A
 * failed load leaves the previous cache in place and records a message in lastError.
 */
public final class VideoGuideService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VideoGuideService.class);

    // Primary feed; the older endpoint is only used as a fallback.
    private static final String ENDPOINT = "https://www.videoguides.example/_functions/videoGuidesV260";
    private static final String LEGACY_ENDPOINT = "https://www.videoguides.example/_functions/videoGuides";
    /**
     * Normal refresh age; unforced requests inside it are skipped.
     */
    private static final Duration REFRESH_INTERVAL = Duration.ofMinutes(5);
    /**
     * Floor between refreshes that even a forced request respects while something is cached.
     */
    private static final Duration MIN_INTERVAL = Duration.ofSeconds(30);

    /**
     * Redirects are not followed, so a 3xx answer reaches loadFromEndpoint as a non-200 status and
     * counts as a failure.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private static final AtomicBoolean LOADING = new AtomicBoolean(false);
    private static volatile List<VideoGuideEntry> cachedEntries = Collections.emptyList();
    /**
     * EPOCH lets the first request pass both time checks.
     */
    private static volatile Instant lastRefresh = Instant.EPOCH;
    private static volatile String lastError = "";

    private VideoGuideService() {}

    public static List<VideoGuideEntry> getCachedEntries() {
        return cachedEntries;
    }

    public static boolean isLoading() {
        return LOADING.get();
    }

    public static Instant getLastRefresh() {
        return lastRefresh;
    }

    public static String getLastError() {
        return lastError;
    }

    /**
     * Returns to the startup state, so the next requestRefresh is not throttled.
     */
    public static void clearCache() {
        cachedEntries = Collections.emptyList();
        lastRefresh = Instant.EPOCH;
        lastError = "";
        LOADING.set(false);
    }

    public static void requestRefresh(boolean force) {
        if (!GameplayNetworkGate.allowNetworkRequest()) {
            return;
        }
        Instant now = Instant.now();
        // Both throttles apply only while the cache is non-empty, so an empty cache (first start,
        // failed loads, an empty feed) retries on every call. Example: 20 seconds after a refresh
        // even a forced call stops here; 2 minutes after, only a forced call continues.
        if (now.isBefore(lastRefresh.plus(MIN_INTERVAL)) && !cachedEntries.isEmpty()) return;
        if (!force && now.isBefore(lastRefresh.plus(REFRESH_INTERVAL)) && !cachedEntries.isEmpty()) return;
        // Claims the flag atomically; a caller arriving while a fetch runs returns here instead of
        // starting another.
        if (!LOADING.compareAndSet(false, true)) return;

        CompletableFuture.runAsync(() -> {
            try {
                LoadedVideoGuides loaded = loadFromEndpoint(ENDPOINT);
                if (loaded == null) {
                    LOGGER.debug("[VideoGuides] V260 unavailable, falling back to legacy endpoint");
                    loaded = loadFromEndpoint(LEGACY_ENDPOINT);
                }
                // Both endpoints failed: the old cache and lastRefresh stay as they were, and
                // lastError holds the legacy attempt's message.
                if (loaded == null) {
                    return;
                }
                List<VideoGuideEntry> parsed = loaded.entries();
                // Featured entries first, then ascending tabOrder, then tab name ignoring case;
                // items without tabOrder got 9999 and sort after numbered ones.
                parsed.sort((a, b) -> {
                    int f = Boolean.compare(b.featured(), a.featured());
                    if (f != 0) return f;
                    int c = Integer.compare(a.tabOrder(), b.tabOrder());
                    if (c != 0) return c;
                    return a.tabName().compareToIgnoreCase(b.tabName());
                });
                // Replacing the volatile reference publishes a complete immutable list, so readers
                // never see it mid-sort.
                cachedEntries = List.copyOf(parsed);
                lastRefresh = Instant.now();
                lastError = "";
                LOGGER.info("[VideoGuides] Loaded {} entries from {}", parsed.size(), loaded.endpoint());
            } catch (Exception e) {
                lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
                LOGGER.debug("[VideoGuides] endpoint unreachable: {}", lastError);
            } finally {
                // In finally so an exception or early return never leaves the flag set.
                LOADING.set(false);
            }
        });
    }

    private static LoadedVideoGuides loadFromEndpoint(String endpoint) {
        try {
            HttpResponse<String> resp = HTTP.send(
                    HttpRequest.newBuilder(URI.create(endpoint))
                            .timeout(Duration.ofSeconds(10))
                            .header("User-Agent", "IntelligentVillagersVideoGuides/1.0")
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // A non-200 status or empty body returns null, which makes the caller try the next
            // endpoint.
            if (resp.statusCode() != 200 || resp.body() == null || resp.body().isBlank()) {
                lastError = endpoint + " HTTP " + resp.statusCode();
                LOGGER.debug("[VideoGuides] {} returned {}", endpoint, resp.statusCode());
                return null;
            }

            JsonElement el = JsonParser.parseString(resp.body());
            if (!el.isJsonObject()) {
                lastError = endpoint + " response not a json object";
                return null;
            }

            JsonObject root = el.getAsJsonObject();
            // A missing or non-array items field gives an empty list, which still counts as a
            // successful load.
            JsonArray items = root.has("items") && root.get("items").isJsonArray()
                    ? root.getAsJsonArray("items") : new JsonArray();
            List<VideoGuideEntry> parsed = new ArrayList<>(items.size());
            for (JsonElement item : items) {
                if (!item.isJsonObject()) continue;
                JsonObject j = item.getAsJsonObject();
                String videoUrl = getStr(j, "videoUrl");
                // Items without a URL, or whose URL yields no video id, are skipped.
                if (videoUrl.isBlank()) continue;
                VideoGuideEntry entry = VideoGuideEntry.of(
                        getStr(j, "id"),
                        getStr(j, "title"),
                        getStr(j, "description"),
                        videoUrl,
                        getStr(j, "tabName"),
                        getInt(j, "tabOrder", 9999),
                        getStr(j, "category"),
                        getStringArray(j, "tags"),
                        getStr(j, "thumbnailUrl"),
                        getBool(j, "featured", false),
                        getStr(j, "updatedAt"));
                if (entry.videoId() != null && !entry.videoId().isBlank()) {
                    parsed.add(entry);
                }
            }
            return new LoadedVideoGuides(endpoint, parsed);
        } catch (Exception e) {
            lastError = endpoint + " " + e.getClass().getSimpleName() + ": " + e.getMessage();
            LOGGER.debug("[VideoGuides] {} unreachable: {}", endpoint, lastError);
            return null;
        }
    }

    private record LoadedVideoGuides(String endpoint, List<VideoGuideEntry> entries) {}

    /**
     * Objects and arrays read as an empty string; numbers and booleans come back as their text.
     */
    private static String getStr(JsonObject j, String key) {
        if (!j.has(key) || j.get(key).isJsonNull()) return "";
        JsonElement el = j.get(key);
        return el.isJsonPrimitive() ? el.getAsString() : "";
    }

    /**
     * getInt and getBool return the fallback for missing, null or unconvertible values.
     */
    private static int getInt(JsonObject j, String key, int fallback) {
        if (!j.has(key) || j.get(key).isJsonNull()) return fallback;
        try { return j.get(key).getAsInt(); } catch (Exception ignored) { return fallback; }
    }

    private static boolean getBool(JsonObject j, String key, boolean fallback) {
        if (!j.has(key) || j.get(key).isJsonNull()) return fallback;
        try { return j.get(key).getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Keeps at most 16 non-blank trimmed strings, each cut to 40 characters; null and blank
     * elements are skipped without counting toward the limit.
     */
    private static List<String> getStringArray(JsonObject j, String key) {
        if (!j.has(key) || !j.get(key).isJsonArray()) return List.of();
        List<String> out = new ArrayList<>();
        for (JsonElement el : j.getAsJsonArray(key)) {
            if (out.size() >= 16) break;
            if (el == null || el.isJsonNull()) continue;
            String value = el.isJsonPrimitive() ? el.getAsString().trim() : "";
            if (!value.isEmpty()) {
                out.add(value.length() > 40 ? value.substring(0, 40) : value);
            }
        }
        return List.copyOf(out);
    }
}
