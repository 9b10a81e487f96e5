/*
 * Keeps one shared snapshot of the website's server directory and refreshes it in the background.
 * requestRefresh fetches and parses the JSON list on a worker thread and downloads the two images
 * of the featured entry. Then, on the game thread, it registers those images, swaps in a new
 * DirectoryState and drains the queued callbacks. LOADING allows one fetch at a time, and callers
 * that arrive while it runs only queue their callback. Readers use getState or getFeaturedEntry,
 * syncIntoMultiplayerScreen copies new addresses into the player's saved server list, and
 * clearCache resets the snapshot and drops pending callbacks.
 */
package com.fenravan.iv.client.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.GameplayNetworkGate;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VRRW server directory of the website: the listed servers with their current event, fetched
 * at most every five minutes unless forced, added to the multiplayer list, and the featured one
 * shown beside it with its event or server image.
 */
public final class VRRWServerDirectoryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWServerDirectoryService.class);
    private static final Duration REFRESH_INTERVAL = Duration.ofMinutes(5);
    /**
     * Redirects are never followed, so each request reaches only the host it was built for; the
     * ten seconds here cover connecting, while each request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * True from a successful compareAndSet in requestRefresh until the game-thread step of that
     * fetch finishes, so concurrent refreshes collapse into one fetch.
     */
    private static final AtomicBoolean LOADING = new AtomicBoolean(false);
    /**
     * Callbacks from every caller since the last drain; runCallbacks polls them out, so each one
     * runs once.
     */
    private static final ConcurrentLinkedQueue<Runnable> CALLBACKS = new ConcurrentLinkedQueue<>();
    /** Loaded images by URL. */
    private static final Map<String, ImageAsset> IMAGES = new ConcurrentHashMap<>();

    public record ImageAsset(ResourceLocation textureLocation, int width, int height) {}

    public record WebsiteServerEntry(String serverName, String ip, String eventName, String eventDescription,
                                     String eventImageUrl, String serverImageUrl, boolean featured) {
        /**
         * Null until registerImage has stored this URL, and only the featured entry's images are
         * downloaded, so other entries get null here.
         */
        public ImageAsset eventImage() { return IMAGES.get(eventImageUrl); }

        public ImageAsset serverImage() { return IMAGES.get(serverImageUrl); }
    }

    public record DirectoryState(List<WebsiteServerEntry> entries, Instant fetchedAt, boolean isLoading) {}

    /**
     * Replaced whole and never changed in place, and volatile so a reader on any thread sees a
     * complete snapshot; the EPOCH timestamp makes the first unforced refresh fetch.
     */
    private static volatile DirectoryState state = new DirectoryState(List.of(), Instant.EPOCH, false);

    private VRRWServerDirectoryService() {}

    public static DirectoryState getState() { return state; }

    public static void clearCache() {
        state = new DirectoryState(List.of(), Instant.EPOCH, false);
        LOADING.set(false);
        CALLBACKS.clear();
    }

    /** The entry marked featured, else the first one, or null while the directory is empty. */
    public static WebsiteServerEntry getFeaturedEntry() {
        List<WebsiteServerEntry> entries = state.entries();
        // The first entry flagged featured wins, else the first entry: for [A, B featured, C
        // featured] this gives B, and for [A, B] it gives A.
        return entries.stream().filter(WebsiteServerEntry::featured).findFirst()
                .orElse(entries.isEmpty() ? null : entries.get(0));
    }

    /** Adds every directory server the player's list does not have yet, by address. */
    public static void syncIntoMultiplayerScreen(JoinMultiplayerScreen screen, ServerSelectionList list) {
        ServerList servers = screen.getServers();
        boolean changed = false;
        for (WebsiteServerEntry e : state.entries()) {
            // Entries without an address are skipped, and one whose address is already in the list
            // is left as the player has it, so repeated syncs add nothing twice.
            if (e.ip().isBlank() || servers.get(e.ip()) != null) continue;
            servers.add(new ServerData(e.serverName(), e.ip(), ServerData.Type.OTHER), false);
            changed = true;
        }
        // Saving and refreshing the widget happen only when at least one server was added.
        if (changed) {
            servers.save();
            list.updateOnlineServers(servers);
        }
    }

    /** Like {@link VRRWServerEntryInfoService#requestRefresh}: onComplete runs on every path. */
    public static void requestRefresh(boolean force, Runnable onComplete) {
        // Queued before any early return, so every path below drains it, either now or when the
        // running fetch completes.
        if (onComplete != null) CALLBACKS.add(onComplete);
        if (!GameplayNetworkGate.allowNetworkRequest()) { runCallbacks(); return; }
        // Unforced calls within five minutes of the last fetch reuse it: with fetchedAt 12:00, a
        // call at 12:04 is answered at once and one at 12:05 fetches.
        if (!force && Instant.now().isBefore(state.fetchedAt().plus(REFRESH_INTERVAL))) { runCallbacks(); return; }
        // Another fetch is already running; this callback waits in the queue for that fetch to
        // complete.
        if (!LOADING.compareAndSet(false, true)) return;
        // The old entries stay readable while isLoading is true.
        state = new DirectoryState(state.entries(), state.fetchedAt(), true);
        CompletableFuture.runAsync(() -> {
            List<WebsiteServerEntry> parsed = new ArrayList<>();
            Map<String, byte[]> images = new java.util.HashMap<>();
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(WixGroupsApiService.getBaseUrl() + "/serverDirectory"))
                        .timeout(Duration.ofSeconds(20)).header("Accept", "application/json").GET().build();
                // The response is read with 1024 * 1024 as the size argument.
                HttpResponse<String> resp = SafeHttp.send(HTTP, req, 1024 * 1024);
                // Parsed before the status check, so a non-JSON body throws and lands in the catch
                // below.
                JsonElement root = JsonParser.parseString(resp.body());
                if (resp.statusCode() == 200 && root.isJsonObject() && root.getAsJsonObject().has("servers")
                        && root.getAsJsonObject().get("servers").isJsonArray()) {
                    for (JsonElement el : root.getAsJsonObject().getAsJsonArray("servers")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject d = el.getAsJsonObject();
                        String name = WixDataApiClient.getStr(d, "serverName");
                        // Entries with a blank name are dropped.
                        if (name.isBlank()) continue;
                        // A missing or non-primitive featured field counts as false.
                        parsed.add(new WebsiteServerEntry(name, WixDataApiClient.getStr(d, "ip"),
                                WixDataApiClient.getStr(d, "eventName"), WixDataApiClient.getStr(d, "eventDescription"),
                                WixDataApiClient.getStr(d, "eventImageUrl"), WixDataApiClient.getStr(d, "serverImageUrl"),
                                d.has("featured") && d.get("featured").isJsonPrimitive() && d.get("featured").getAsBoolean()));
                    }
                    // Same choice as getFeaturedEntry, made on the new list so that only this
                    // entry's images are downloaded.
                    WebsiteServerEntry featured = parsed.stream().filter(WebsiteServerEntry::featured).findFirst()
                            .orElse(parsed.isEmpty() ? null : parsed.get(0));
                    if (featured != null) {
                        for (String url : new String[] {featured.eventImageUrl(), featured.serverImageUrl()}) {
                            byte[] bytes = download(url);
                            // A rejected or failed download leaves the URL out, and the entry's
                            // image accessor then returns null.
                            if (bytes != null) images.put(url, bytes);
                        }
                    }
                } else {
                    LOGGER.warn("[ServerDirectory] endpoint returned status {}", resp.statusCode());
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to refresh the VRRW server directory", e);
            }
            // Also reached after failures: on a non-200 status or an exception parsed is empty, so
            // the snapshot becomes empty with a fresh fetchedAt and the next unforced refresh
            // waits the full interval.
            List<WebsiteServerEntry> result = List.copyOf(parsed);
            // Images, state and the LOADING flag change together on the game thread, so callbacks
            // see the images of the entries they read.
            Minecraft.getInstance().execute(() -> {
                images.forEach(VRRWServerDirectoryService::registerImage);
                state = new DirectoryState(result, Instant.now(), false);
                LOADING.set(false);
                runCallbacks();
            });
        });
    }

    private static byte[] download(String url) {
        // A URL that fails either check gives null without any request being sent.
        URI uri = VRRWRemoteTextureCache.validateImageUriCheap(url);
        if (uri == null || !VRRWRemoteTextureCache.validateHostAsync(uri)) return null;
        try {
            HttpResponse<byte[]> resp = SafeHttp.sendBytes(HTTP, HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build());
            return resp.statusCode() == 200 ? resp.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void registerImage(String url, byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // Only the header is read to learn the size of the first image; if no reader knows the
            // format, the image is skipped.
            var readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return;
            ImageReader reader = readers.next();
            reader.setInput(in);
            int w = reader.getWidth(0), h = reader.getHeight(0);
            reader.dispose();
            ResourceLocation location = VRRWRemoteTextureCache.primeFromBytes(url, bytes);
            // Stored only when the texture cache returns a location, so every ImageAsset carries
            // one.
            if (location != null) IMAGES.put(url, new ImageAsset(location, w, h));
        } catch (Exception e) {
            LOGGER.debug("[ServerDirectory] image {} could not be read: {}", url, e.toString());
        }
    }

    private static void runCallbacks() {
        Runnable cb;
        // Each callback runs in its own try, so one that throws doesn't stop the rest; polling
        // also picks up callbacks queued during the drain.
        while ((cb = CALLBACKS.poll()) != null) {
            try { cb.run(); } catch (Exception e) { LOGGER.warn("Callback failed", e); }
        }
    }
}
