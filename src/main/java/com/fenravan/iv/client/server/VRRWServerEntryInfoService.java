/*
 * Keeps a client-side cache of per-server entry info, fetched as JSON from a remote endpoint, and
 * matches the current server against it. requestRefresh decides whether to fetch at all, using the
 * network gate, a five-minute freshness window and one fetch at a time through LOADING. The HTTP
 * GET and parsing run on a background thread, and the result is handed to the client main thread,
 * which replaces the immutable State snapshot and drains the queued callbacks. getState and
 * findBestMatch read the volatile snapshot without locking, and clearCache resets it to empty with
 * an epoch timestamp.
 */
package com.fenravan.iv.client.server;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VRRWServerEntryInfoService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWServerEntryInfoService.class);
    private static final String CMS_COLLECTION = "server_name";
    /**
     * A non-forced request within this window of fetchedAt is answered from the cache: after a
     * fetch at 12:00, a request at 12:04 skips the network and one at 12:05 fetches again.
     */
    private static final Duration REFRESH_INTERVAL = Duration.ofMinutes(5);

    private VRRWServerEntryInfoService() {}

    /**
     * Allows one fetch in flight. It is set on the requesting thread and cleared on the main
     * thread once the result is published.
     */
    private static final AtomicBoolean LOADING = new AtomicBoolean(false);
    /**
     * Callbacks wait here until the next drain, and that drain may come from any request, not only
     * the one that queued them.
     */
    private static final ConcurrentLinkedQueue<Runnable> CALLBACKS = new ConcurrentLinkedQueue<>();
    /**
     * The epoch timestamp makes the first non-forced request fetch. The snapshot is always
     * replaced whole, never changed in place, so a reader sees entries, timestamp and flag from
     * the same moment.
     */
    private static volatile State state = new State(Map.of(), Instant.EPOCH, false);

    /**
     * Queued callbacks are dropped without running. A fetch already started still publishes its
     * result when it completes.
     */
    public static void clearCache() {
        state = new State(Map.of(), Instant.EPOCH, false);
        LOADING.set(false);
        CALLBACKS.clear();
    }

    public static State getState() { return state; }

    /**
     * onComplete runs at once on the calling thread when the gate is closed or the cache is fresh,
     * and otherwise on the main thread after a fetch. If a fetch is already running, it stays
     * queued until that fetch finishes.
     */
    public static void requestRefresh(boolean force, Runnable onComplete) {
        if (onComplete != null) CALLBACKS.add(onComplete);
        // runCallbacks drains the whole queue, so callbacks queued by earlier requesters that are
        // still waiting on a fetch also run here.
        if (!GameplayNetworkGate.allowNetworkRequest()) { runCallbacks(); return; }
        if (!force && Instant.now().isBefore(state.fetchedAt.plus(REFRESH_INTERVAL))) { runCallbacks(); return; }
        // The caller that loses the compare-and-set returns at once and leaves its callback queued
        // for the fetch already running.
        if (!LOADING.compareAndSet(false, true)) return;
        // The old entries and timestamp are kept while the loading flag is raised, so readers keep
        // matching against the previous data.
        state = new State(state.byServer, state.fetchedAt, true);
        CompletableFuture.runAsync(() -> {
            Map<String, ServerEntryInfo> parsed = new java.util.LinkedHashMap<>();
            boolean failed = false;
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create("https://www.entryhub.example/_functions/serverEntryInfo"))
                        .timeout(Duration.ofSeconds(20)).header("Accept", "application/json").GET().build();
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                // A 200 with a blank body is not a failure: the map stays empty and replaces the
                // cached entries. Any other status counts as a failure.
                if (resp.statusCode() == 200 && resp.body() != null && !resp.body().isBlank()) {
                    JsonElement root = JsonParser.parseString(resp.body());
                    if (root != null && root.isJsonObject()) {
                        // A missing or non-object "entries" is read as an empty object, so an
                        // empty map is published.
                        JsonObject entries = root.getAsJsonObject().has("entries") && root.getAsJsonObject().get("entries").isJsonObject()
                                ? root.getAsJsonObject().getAsJsonObject("entries") : new JsonObject();
                        LOGGER.info("[ServerEntryInfo] Got {} entries from Velo", entries.size());
                        for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                            if (e.getValue() == null || !e.getValue().isJsonObject()) continue;
                            JsonObject d = e.getValue().getAsJsonObject();
                            String key = e.getKey();
                            String serverName = WixDataApiClient.getStr(d, "serverName");
                            // An entry needs both a non-blank key and a non-blank serverName, or
                            // it is skipped.
                            if (serverName.isBlank() || key.isBlank()) continue;
                            List<EntryButtonAction> buttons = new ArrayList<>();
                            if (d.has("buttons") && d.get("buttons").isJsonArray()) {
                                JsonArray arr = d.getAsJsonArray("buttons");
                                for (JsonElement b : arr) {
                                    if (b == null || !b.isJsonObject()) continue;
                                    JsonObject btn = b.getAsJsonObject();
                                    // url goes through absolutizeUrl, so it is blank when
                                    // rejected. kickBeforeJoin is false when absent or null, and
                                    // getAsBoolean on an object throws, which fails the whole
                                    // fetch.
                                    buttons.add(new EntryButtonAction(
                                            WixDataApiClient.getStr(btn, "label"),
                                            absolutizeUrl(WixDataApiClient.getStr(btn, "url")),
                                            btn.has("kickBeforeJoin") && !btn.get("kickBeforeJoin").isJsonNull() && btn.get("kickBeforeJoin").getAsBoolean()));
                                }
                            }
                            // A non-numeric buttonCount throws, so the fetch counts as failed and
                            // the old entries are kept.
                            int btnCount = d.has("buttonCount") && !d.get("buttonCount").isJsonNull() ? d.get("buttonCount").getAsInt() : 0;
                            boolean buttonsOn = d.has("buttonsOn") && !d.get("buttonsOn").isJsonNull() && d.get("buttonsOn").getAsBoolean();
                            // The key is stored as the response gives it, not normalized. Blank
                            // titles fall back to serverName, and buttonCount is clamped to 0..5,
                            // so 9 becomes 5 and -2 becomes 0.
                            parsed.put(key, new ServerEntryInfo(serverName,
                                    WixDataApiClient.getStr(d, "serverAddress"),
                                    WixDataApiClient.getStr(d, "infoTitle").isBlank() ? serverName : WixDataApiClient.getStr(d, "infoTitle"),
                                    WixDataApiClient.getStr(d, "infoDescription"),
                                    WixDataApiClient.getStr(d, "infoImageUrl"),
                                    WixDataApiClient.getStr(d, "entryTitle").isBlank() ? serverName : WixDataApiClient.getStr(d, "entryTitle"),
                                    WixDataApiClient.getStr(d, "entryDescription"),
                                    WixDataApiClient.getStr(d, "entryImageUrl"),
                                    buttonsOn,
                                    Math.max(0, Math.min(5, btnCount)),
                                    buttons));
                        }
                    }
                } else {
                    LOGGER.warn("[ServerEntryInfo] Velo endpoint returned status {}", resp.statusCode());
                    failed = true;
                }
                LOGGER.info("[ServerEntryInfo] Loaded {} entries from CMS", parsed.size());
            } catch (Exception e) {
                LOGGER.warn("Failed to refresh VRRW server entry information", e);
                failed = true;
            }
            // On any failure the entries already held are kept instead of the partially filled
            // map, and fetchedAt is set to now, so a failed fetch also waits the full interval
            // before retrying unless forced.
            Map<String, ServerEntryInfo> result = failed ? null : Map.copyOf(parsed);
            // state, LOADING and the callbacks are all updated on the main thread. Reading
            // state.byServer there picks up the latest snapshot.
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                state = new State(result == null ? state.byServer : result, Instant.now(), false);
                LOADING.set(false);
                runCallbacks();
            });
        });
    }

    public static ServerEntryInfo findBestMatch(String serverName, String ip) {
        Map<String, ServerEntryInfo> all = state.byServer;
        if (all.isEmpty()) return null;
        String nName = normalizeServerKey(serverName);
        String nIp = normalizeIp(ip);
        // The map keys are the raw response keys, so this lookup hits only when a key is already
        // lowercase letters and digits.
        if (!nName.isBlank()) { ServerEntryInfo d = all.get(nName); if (d != null) return d; }
        // For each entry, the address is compared before the name, and the first entry that
        // matches wins. Because the map order is unspecified, which one that is doesn't follow the
        // response order.
        for (ServerEntryInfo info : all.values()) {
            if (!nIp.isBlank() && !info.serverAddress.isBlank() && nIp.equals(normalizeIp(info.serverAddress))) return info;
            String ik = normalizeServerKey(info.serverName);
            // The containment check runs both ways: "Sky Block" normalizes to "skyblock" and
            // matches a stored "skyblocknetwork", while a one-letter name matches any key
            // containing that letter.
            if (!nName.isBlank() && !ik.isBlank() && (ik.contains(nName) || nName.contains(ik))) return info;
        }
        return null;
    }

    private static String normalizeServerKey(String v) {
        // Color codes (the section sign plus one character) go first, then anything outside
        // a-z0-9: "§aMy Server!" becomes "myserver".
        return v == null ? "" : v.toLowerCase(Locale.ROOT).replaceAll("\u00a7.", "").replaceAll("[^a-z0-9]", "");
    }

    private static String normalizeIp(String v) {
        // Only trims and lowercases, so a value with a port never equals the same host without
        // one.
        return v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * "//x/a.png" gains an "https:" prefix, and a value starting with "/" is put on the site base.
     * Other values are kept, and a relative "page" has no scheme, so it is dropped below.
     */
    private static String absolutizeUrl(String v) {
        if (v == null || v.isBlank()) return "";
        String abs = v.startsWith("http://") || v.startsWith("https://") ? v :
                v.startsWith("//") ? "https:" + v : v.startsWith("/") ? "https://www.entryhub.example" + v : v;
        // Validate scheme
        try {
            URI uri = URI.create(abs);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // Only http, https and mailto are kept, and every other scheme yields "".
            if (scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto")) return abs;
            LOGGER.warn("[ServerEntryInfo] Dropping non-http(s) button URL scheme: {}", scheme);
            return "";
        } catch (Exception e) {
            LOGGER.warn("[ServerEntryInfo] Dropping invalid button URL: {}", v);
            return "";
        }
    }

    private static void runCallbacks() {
        Runnable cb;
        // Uses poll rather than iteration, so callbacks added while draining also run, and a
        // throwing callback doesn't stop the rest.
        while ((cb = CALLBACKS.poll()) != null) {
            try { cb.run(); } catch (Exception e) { LOGGER.warn("Callback failed", e); }
        }
    }

    /**
     * buttonCount and buttons are independent: the count is clamped, but the list is not cut to
     * it.
     */
    public record ServerEntryInfo(
            String serverName,
            String serverAddress,
            String infoTitle,
            String infoDescription,
            String infoImageUrl,
            String entryTitle,
            String entryDescription,
            String entryImageUrl,
            boolean buttonsOn,
            int buttonCount,
            List<EntryButtonAction> buttons
    ) {
        /**
         * For entries parsed here, infoTitle falls back to the non-blank serverName, so this
         * returns true for them.
         */
        public boolean hasUsefulInfo() {
            return !infoTitle.isBlank() || !infoDescription.isBlank() || !infoImageUrl.isBlank();
        }
        /**
         * infoDescription also counts toward the popup. entryTitle likewise falls back to
         * serverName, so parsed entries return true.
         */
        public boolean hasEntryPopup() {
            return !entryTitle.isBlank() || !entryDescription.isBlank() || !infoDescription.isBlank()
                    || !entryImageUrl.isBlank() || buttonsOn;
        }
    }

    public record EntryButtonAction(String label, String url, boolean kickBeforeJoin) {
        /**
         * Checks the label only, so a button whose url was dropped to "" still counts as usable.
         */
        public boolean isUsable() { return label != null && !label.isBlank(); }
    }

    public record State(Map<String, ServerEntryInfo> byServer, Instant fetchedAt, boolean loading) {}
}
