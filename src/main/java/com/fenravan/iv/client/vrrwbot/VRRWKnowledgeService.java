/*
 * Answers a question with a KnowledgeBundle of sources. It returns early when remote knowledge is
 * off, serves a fresh cached answer for the same language and question, and otherwise posts the
 * question to the configured endpoint on a background thread. The reply's sources array is
 * filtered by the official-only setting and cut at the configured maximum. Only bundles built from
 * a 200 response are cached, and each bundle's status string tells callers which path produced it.
 */
package com.fenravan.iv.client.vrrwbot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.client.vrrwbot.VRRWBotModels.KnowledgeBundle;
import com.fenravan.iv.client.vrrwbot.VRRWBotModels.Source;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up the VRRW knowledge base for the bot: asks the configured search endpoint for the
 * sources matching a question, keeps answers for the configured minutes, and drops external
 * sources when the player allowed official ones only.
 */
public final class VRRWKnowledgeService {
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Keyed by normalised language and the lower-cased, stripped question; each value carries its
     * own expiry time in epoch milliseconds.
     */
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private record Cached(KnowledgeBundle bundle, long until) {}

    private VRRWKnowledgeService() {}

    /** One of de_de, fr_fr, es_es, hr_hr, or en_us for anything else. */
    public static String normalizeLanguage(String language) {
        // Hyphens become underscores, so "de-AT" turns into "de_at", which starts with "de" and
        // maps to de_de.
        String l = language == null ? "" : language.toLowerCase(Locale.ROOT).replace('-', '_');
        for (String known : new String[] {"de_de", "fr_fr", "es_es", "hr_hr"}) {
            // A two-letter prefix is enough: "fr" and "fr_ca" both give fr_fr, while "" or "it_it"
            // fall through to en_us.
            if (l.equals(known) || l.startsWith(known.substring(0, 2))) return known;
        }
        return "en_us";
    }

    public static CompletableFuture<KnowledgeBundle> search(String question, String language) {
        // Loaded on each search, so the checks below use the current settings.
        VRRWBotConfig.load();
        if (!VRRWBotConfig.isRemoteKnowledgeEnabled()) {
            return CompletableFuture.completedFuture(new KnowledgeBundle(List.of(), false, "remote_disabled"));
        }
        String lang = normalizeLanguage(language);
        // Example: language "DE" and question "  How do I Trade? " give the key "de_de|how do i
        // trade?".
        String key = lang + '|' + question.strip().toLowerCase(Locale.ROOT);
        Cached cached = CACHE.get(key);
        // Expired entries are ignored here and replaced by the next successful fetch for the same
        // key.
        if (cached != null && cached.until() > System.currentTimeMillis()) return CompletableFuture.completedFuture(cached.bundle());
        return CompletableFuture.supplyAsync(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("question", question);
            body.addProperty("language", lang);
            body.addProperty("maxSources", VRRWBotConfig.maxSources());
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(VRRWBotConfig.endpoint()))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = SafeHttp.send(HTTP, request, 512 * 1024);
                // Non-200 answers are returned without caching, so the next search asks again.
                if (response.statusCode() != 200) return new KnowledgeBundle(List.of(), true, "http_" + response.statusCode());
                JsonElement root = JsonParser.parseString(response.body());
                List<Source> sources = new ArrayList<>();
                if (root.isJsonObject() && root.getAsJsonObject().has("sources") && root.getAsJsonObject().get("sources").isJsonArray()) {
                    for (JsonElement e : root.getAsJsonObject().getAsJsonArray("sources")) {
                        Source s = GSON.fromJson(e, Source.class);
                        // External sources are kept only when the player enabled them, and null
                        // elements are skipped.
                        if (s != null && (VRRWBotConfig.isExternalSourcesEnabled() || s.isOfficial())) sources.add(s);
                        // Checked after each element, so the loop stops as soon as the list holds
                        // maxSources entries.
                        if (sources.size() >= VRRWBotConfig.maxSources()) break;
                    }
                }
                // An empty result is cached too, with status no_sources.
                KnowledgeBundle bundle = new KnowledgeBundle(sources, true, sources.isEmpty() ? "no_sources" : "ok");
                // cacheMinutes is converted to milliseconds: 10 minutes gives an expiry 600,000 ms
                // from now.
                CACHE.put(key, new Cached(bundle, System.currentTimeMillis() + VRRWBotConfig.cacheMinutes() * 60_000L));
                return bundle;
            } catch (Exception e) {
                // Any failure, a parse error included, gives an empty bundle that is not cached.
                return new KnowledgeBundle(List.of(), true, "retrieval_error");
            }
        });
    }
}
