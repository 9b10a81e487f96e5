/*
 * Reads offer lists, conversion status and pack download links from backend HTTP functions, all
 * tied to one session id (affSub4). Static volatile state holds the offer cache, its timestamp,
 * the current session id and an in-flight flag. generateSessionId, setSessionId and clearCache
 * reset that state. fetchOffers serves the cache when it is fresh and the session matches;
 * otherwise it starts one async GET and caches the result only if the session has not changed
 * meanwhile. checkCompletion and fetchDownloadUrl are uncached async calls; like fetchOffers, they
 * first check GameplayNetworkGate and turn caught exceptions into fallback values (cache, false,
 * null).
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.GameplayNetworkGate;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OGAdsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OGAdsService.class);

    // Velo HTTP function that proxies OGAds offer requests server-side
    private static final String VELO_OFFERS_URL = "https://www.iv-backend.example/_functions/ogadsOffers";
    private static final String IP_SERVICE = "https://api.ipify.org";
    /**
     * fetchOffers reuses offers younger than this, and only when the requested session matches
     * currentSessionId.
     */
    private static final Duration CACHE_TTL = Duration.ofMinutes(5);
    /**
     * Used as both the connect timeout and the offer request timeout; the status and download
     * calls set their own 8-second request timeout.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    /**
     * One shared client for every call; redirects are not followed, so a 3xx reply counts as
     * non-200 and gives the caller's fallback.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(HTTP_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    // Cache
    private static volatile List<OGAdsOffer> cachedOffers = Collections.emptyList();
    /**
     * EPOCH makes the cache stale at start, because now is never before EPOCH plus five minutes.
     */
    private static volatile Instant cacheTime = Instant.EPOCH;
    private static volatile String cachedIp = null;
    /**
     * Set before an offer fetch starts and cleared in its finally block; while true, fetchOffers
     * returns the current cache instead of starting a second request.
     */
    private static volatile boolean fetching = false;

    // Current session ID (the sub4 last sent to ogadsOffers).
    private static volatile String currentSessionId = null;

    private static final String STATUS_URL = "https://www.iv-backend.example/_functions/ogadsStatus";
    private static final String DOWNLOAD_URL = "https://www.iv-backend.example/_functions/ogadsDownload";

    /**
     * All state is static; the class is never instantiated.
     */
    private OGAdsService() {}

    // ─── Cache clearing ───────────────────────────────────────

    /**
     * Clears the cached offers so the next fetchOffers() call hits the server.
     * Non-blocking — safe to call from the render thread.
     */
    public static void clearCache() {
        cachedOffers = Collections.emptyList();
        cacheTime = Instant.EPOCH;
        // Clearing the session also means a fetch still running for a non-null session will not
        // store its result, because the equality check after parsing fails.
        currentSessionId = null;
        // Lets the next fetchOffers call start a request even if an older one has not finished
        // yet.
        fetching = false;
    }

    // ─── Session management ───────────────────────────────────

    public static String generateSessionId() {
        // Builds "mc_" plus the first 8 hex digits of a random UUID, e.g. "mc_1a2b3c4d"; the cache
        // is emptied so the next fetch for this id misses.
        currentSessionId = "mc_" + UUID.randomUUID().toString().substring(0, 8);
        cachedOffers = Collections.emptyList();
        cacheTime = Instant.EPOCH;
        org.slf4j.LoggerFactory.getLogger(OGAdsService.class)
            .info("[OGAds] Placeholder session: {} (awaiting canonical affSub4 from backend)", currentSessionId);
        return currentSessionId;
    }

    /**
     * Accepts the canonical affSub4 from the backend and wipes the offer cache.
     * Null, empty or unchanged ids are ignored.
     */
    public static void setSessionId(String affSub4) {
        if (affSub4 == null || affSub4.isEmpty()) return;
        // An unchanged id returns early, so the cache built for that id survives.
        if (affSub4.equals(currentSessionId)) return;
        // The new id replaces any placeholder; cached offers belonged to the old sub4, so they are
        // dropped.
        currentSessionId = affSub4;
        cachedOffers = Collections.emptyList();
        cacheTime = Instant.EPOCH;
        org.slf4j.LoggerFactory.getLogger(OGAdsService.class)
            .info("[OGAds] Canonical session set: {}", affSub4);
    }

    public static String getCurrentSessionId() { return currentSessionId; }

    // ─── Fetch offers (routed through Velo HTTP function) ─────

    /**
     * Fetches offers via the Velo HTTP function (server-side proxy).
     * Results are cached for 5 minutes while the session stays the same.
     */
    public static CompletableFuture<List<OGAdsOffer>> fetchOffers(int max, String affSub4) {
        if (!GameplayNetworkGate.allowNetworkRequest()) {
            // When the gate refuses, the current cache is returned, possibly empty, without
            // checking the login.
            return CompletableFuture.completedFuture(cachedOffers);
        }
        // No offers without a logged-in member.
        String memberTok = WixGroupsApiService.getMemberId();
        // The member id is sent as the Bearer token; without it, cache and session are cleared so
        // offers from an earlier login are not served.
        if (memberTok == null || memberTok.isBlank()) {
            cachedOffers = Collections.emptyList();
            currentSessionId = null;
            LOGGER.warn("[OGAds] offers skipped: not logged in");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        // Return cache if still fresh and session hasn't changed
        if (!cachedOffers.isEmpty()
                && Instant.now().isBefore(cacheTime.plus(CACHE_TTL))
                && affSub4 != null && affSub4.equals(currentSessionId)) {
            // Needs a non-empty cache, age under CACHE_TTL and a matching session; e.g. offers
            // fetched 3 minutes ago for "X" are reused for "X" but refetched for "Y". A null
            // affSub4 never hits.
            return CompletableFuture.completedFuture(cachedOffers);
        }
        if (fetching) {
            // A concurrent caller gets the cache as it stands, which may be empty or belong to
            // another session.
            return CompletableFuture.completedFuture(cachedOffers);
        }
        fetching = true;
        // Recorded before the request so the check after parsing can tell whether the session
        // changed while it ran.
        currentSessionId = affSub4;

        return CompletableFuture.supplyAsync(() -> {
            try {
                // A fixed desktop browser user-agent string, sent as a query parameter instead of
                // a header.
                String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

                // The client's IP is not sent; only the user agent, max and session
                String url = VELO_OFFERS_URL
                        + "?ua=" + enc(ua)
                        + "&max=" + max
                        + (affSub4 != null ? "&sub4=" + enc(affSub4) : "");

                LOGGER.info("[OGAds] Fetching offers via Velo proxy: session={}", affSub4);

                // The query carries ua, max as a raw integer and sub4 when present; only the
                // strings pass through enc.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(HTTP_TIMEOUT)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + memberTok)
                        .GET()
                        .build();

                // Blocks this pool thread until the reply or the timeout.
                HttpResponse<String> resp = HTTP.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                // A null body is treated as empty so the excerpt and parse code need no null
                // checks.
                String body = resp.body() != null ? resp.body() : "";
                if (resp.statusCode() != 200) {
                    // The logged excerpt is capped at 240 characters plus "...", with line breaks
                    // flattened so it stays on one log line.
                    String excerpt = body.length() > 240 ? body.substring(0, 240) + "..." : body;
                    excerpt = excerpt.replace('\n', ' ').replace('\r', ' ');
                    LOGGER.warn("[OGAds] Velo proxy returned non-200: status={} body={}", resp.statusCode(), excerpt);
                    return cachedOffers;
                }

                // parseVeloResponse returns an empty list instead of throwing; an empty result is
                // cached too, but an empty cache never counts as a hit.
                List<OGAdsOffer> offers = parseVeloResponse(body);
                // The caller always gets the fresh list; the shared cache is written only if the
                // session still matches.
                if (Objects.equals(affSub4, currentSessionId)) {
                    cachedOffers = offers;
                    cacheTime = Instant.now();
                }
                LOGGER.info("[OGAds] Fetched {} offers via Velo proxy (session={})", offers.size(), affSub4);
                return offers;

            } catch (Exception e) {
                LOGGER.error("[OGAds] Failed to fetch offers via Velo proxy", e);
                // Any exception during the request or parse falls back to whatever the cache holds
                // now.
                return cachedOffers;
            } finally {
                // Runs on every path, including the early non-200 return, so the flag cannot stay
                // set.
                fetching = false;
            }
        });
    }

    /**
     * With a null session the cache is never hit, and the result is stored only if
     * currentSessionId is still null when it returns.
     */
    public static CompletableFuture<List<OGAdsOffer>> fetchOffers(int max) {
        return fetchOffers(max, null);
    }

    // ─── Parse Velo proxy JSON response ───────────────────────

    private static List<OGAdsOffer> parseVeloResponse(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing or false success field yields an empty list and logs the reply's error
            // field, or "unknown".
            if (!root.has("success") || !root.get("success").getAsBoolean()) {
                String err = root.has("error") ? root.get("error").getAsString() : "unknown";
                LOGGER.warn("[OGAds] Velo proxy error: {}", err);
                return Collections.emptyList();
            }
            // A successful reply without an offers array also yields an empty list.
            if (!root.has("offers")) return Collections.emptyList();

            JsonArray arr = root.getAsJsonArray("offers");
            List<OGAdsOffer> offers = new ArrayList<>();
            for (JsonElement el : arr) {
                // A non-object element throws, and the catch below turns the whole reply into an
                // empty list.
                JsonObject o = el.getAsJsonObject();
                // JSON keys id and name fill offerid and nameShort; absent or null fields become
                // "" or 0.
                offers.add(new OGAdsOffer(
                        getInt(o, "id"),
                        getStr(o, "name"),
                        getStr(o, "description"),
                        getStr(o, "adcopy"),
                        getStr(o, "picture"),
                        getInt(o, "points"),
                        getStr(o, "country"),
                        getStr(o, "device"),
                        getStr(o, "link"),
                        getStr(o, "ctype"),
                        getStr(o, "customText"),
                        getStr(o, "frameColor"),
                        getStr(o, "frameStyle")
                ));
            }
            // Callers and the cache share this list, so it is wrapped read-only.
            return Collections.unmodifiableList(offers);
        } catch (Exception e) {
            LOGGER.error("[OGAds] parseVeloResponse failed", e);
            return Collections.emptyList();
        }
    }

    @Deprecated
    static String getPublicIp() { return ""; }

    // ─── JSON helpers ─────────────────────────────────────────

    private static String getStr(JsonObject o, String key) {
        // A number is returned as its text; an object value throws, which the parse catch turns
        // into an empty list.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int getInt(JsonObject o, String key) {
        // A non-numeric string throws NumberFormatException, handled the same way.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    // ─── Completion check (polls the status function) ─────────

    /**
     * Polls the status function for whether a conversion for affSub4 has landed.
     * Only aff_sub4 is sent; the backend returns a boolean plus counts.
     */
    public static CompletableFuture<Boolean> checkCompletion(String affSub4) {
        if (affSub4 == null || affSub4.isEmpty()) {
            // An empty id returns false without any network call.
            return CompletableFuture.completedFuture(false);
        }
        if (!GameplayNetworkGate.allowNetworkRequest()) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Authenticate the poll with the member token when logged in.
                // Same pattern as fetchDownloadUrl below.
                String memberTok = WixGroupsApiService.getMemberId();
                String url = STATUS_URL + "?aff_sub4=" + enc(affSub4);
                HttpRequest.Builder builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(8))
                        .header("Accept", "application/json")
                        .GET();
                // Unlike offers and downloads, the poll is still sent without a token.
                if (memberTok != null && !memberTok.isBlank()) {
                    builder.header("Authorization", "Bearer " + memberTok);
                }
                HttpRequest req = builder.build();
                HttpResponse<String> resp = HTTP.send(req,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (resp.statusCode() != 200) {
                    String body = resp.body() == null ? "" : resp.body();
                    // Excerpt capped at 180 characters with line breaks flattened, as in
                    // fetchOffers.
                    String excerpt = body.length() > 180 ? body.substring(0, 180) + "..." : body;
                    excerpt = excerpt.replace('\n', ' ').replace('\r', ' ');
                    LOGGER.warn("[OGAds] Status check non-200: status={} body={}", resp.statusCode(), excerpt);
                    return false;
                }
                // The body must be a JSON object; anything else throws and the poll reports false.
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // A missing completed field counts as not completed.
                boolean completed = json.has("completed") && json.get("completed").getAsBoolean();
                if (completed) {
                    // Points and count are clamped to zero or more and only used for the log line.
                    int points = json.has("points") && !json.get("points").isJsonNull()
                            ? Math.max(0, json.get("points").getAsInt()) : 0;
                    int count = json.has("count") && !json.get("count").isJsonNull()
                            ? Math.max(0, json.get("count").getAsInt()) : 0;
                    LOGGER.info("[OGAds] Conversion confirmed for session {} (paidConversions={} points={})", affSub4, count, points);
                }
                return completed;
            } catch (Exception e) {
                // Failures are logged at debug level and return false, the same value as "not yet
                // converted".
                LOGGER.debug("[OGAds] Status check failed: {}", e.getMessage());
                return false;
            }
        });
    }

    // ─── Download URL (reward system) ─────────────────────────

    /**
     * Fetches the download URL for a pack from the backend after conversion.
     * Requires the logged-in member's token as a Bearer token.
     */
    public static CompletableFuture<String> fetchDownloadUrl(String affSub4, String packId) {
        // Only null is rejected here; empty strings still go to the server.
        if (affSub4 == null || packId == null) return CompletableFuture.completedFuture(null);
        if (!GameplayNetworkGate.allowNetworkRequest()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                String memberTok = WixGroupsApiService.getMemberId();
                // The download requires a token; without one no request is made.
                if (memberTok == null || memberTok.isEmpty()) {
                    LOGGER.warn("[OGAds] fetchDownloadUrl: no member token — not logged in");
                    return null;
                }
                // Both parameters are encoded, so a pack id with spaces or "&" cannot break the
                // query.
                String url = DOWNLOAD_URL + "?aff_sub4=" + enc(affSub4)
                        + "&pack=" + enc(packId);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(8))
                        .header("Authorization", "Bearer " + memberTok)
                        .GET()
                        .build();

                HttpResponse<String> resp = HTTP.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (resp.statusCode() != 200) {
                    LOGGER.warn("[OGAds] Download endpoint returned status {}", resp.statusCode());
                    // Any non-200 status yields null without reading the body.
                    return null;
                }
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // The link is returned only when success is true and url is present; otherwise the
                // error field, or "unknown", is logged.
                if (json.has("success") && json.get("success").getAsBoolean() && json.has("url")) {
                    String dlUrl = json.get("url").getAsString();
                    LOGGER.info("[OGAds] Download URL received for pack {}", packId);
                    return dlUrl;
                }
                String error = json.has("error") ? json.get("error").getAsString() : "unknown";
                LOGGER.warn("[OGAds] Download not authorized: {}", error);
                return null;
            } catch (Exception e) {
                LOGGER.error("[OGAds] Failed to fetch download URL", e);
                // Parse or network exceptions also yield null, so callers see a single failure
                // value.
                return null;
            }
        });
    }

    // ─── Helpers ──────────────────────────────────────────────

    private static String enc(String s) {
        // Form encoding in UTF-8: spaces become "+", e.g. "a b" gives "a+b"; callers check for
        // null before calling.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

}
