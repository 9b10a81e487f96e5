/*
 * Keeps one news snapshot (title, body, status) plus an optional hero texture for the title
 * screen. requestRefresh passes through the network gate, the ten-minute throttle and a single
 * in-flight flag, marks the snapshot as loading while keeping the old text, and fetches on a
 * background thread. The JSON text and, when the image URL passes both host checks, the image
 * bytes are handed to the game thread, which publishes the snapshot, stamps the fetch time,
 * registers the texture and releases the flag. Readers only call the getters; clearCache resets
 * the snapshot and time so the next request is not throttled.
 */
package com.fenravan.iv.client.news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.GameplayNetworkGate;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.server.WixDataApiClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current VRRW news shown on the title screen: headline, text and hero image, fetched from
 * the backend at most every ten minutes unless forced. Callers read the snapshot.
 */
public final class MainMenuNewsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainMenuNewsService.class);
    /**
     * Compared against fetchedAt; a snapshot fetched 4 minutes ago is skipped unless the refresh
     * is forced.
     */
    private static final Duration REFRESH_INTERVAL = Duration.ofMinutes(10);
    /**
     * Redirects are never followed, and connecting gives up after 10 seconds; each request adds
     * its own 20 second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * At most one fetch runs at a time; it is set back only on the game thread after the result is
     * applied.
     */
    private static final AtomicBoolean LOADING = new AtomicBoolean(false);

    /** One news item; statusMessage is set while loading or after a failure. */
    public record NewsData(String title, String body, Component statusMessage, boolean isLoading) {}

    /**
     * Volatile so screens on any thread read the latest whole record; the empty record means
     * nothing fetched yet.
     */
    private static volatile NewsData current = new NewsData("", "", null, false);
    /**
     * Epoch means never fetched, so the first request always passes the interval check.
     */
    private static volatile Instant fetchedAt = Instant.EPOCH;
    /**
     * Null until an image has loaded; width and height are only meaningful with a texture.
     */
    private static volatile ResourceLocation texture;
    private static volatile int textureWidth;
    private static volatile int textureHeight;

    private MainMenuNewsService() {}

    public static NewsData getCurrentNews() { return current; }

    public static ResourceLocation getTextureLocation() { return texture; }

    public static int getTextureWidth() { return textureWidth; }

    public static int getTextureHeight() { return textureHeight; }

    /**
     * A fetch already running is not stopped and still applies its result when it finishes.
     */
    public static void clearCache() {
        current = new NewsData("", "", null, false);
        fetchedAt = Instant.EPOCH;
        texture = null;
        textureWidth = textureHeight = 0;
    }

    public static void requestRefresh(boolean force) {
        // The cheap checks come before compareAndSet, so the flag is only taken when a fetch will
        // really start; taking it first would leave it set on these early returns.
        if (!GameplayNetworkGate.allowNetworkRequest()) return;
        if (!force && Instant.now().isBefore(fetchedAt.plus(REFRESH_INTERVAL))) return;
        if (!LOADING.compareAndSet(false, true)) return;
        // Keeps the old title and body visible under the loading status.
        NewsData before = current;
        current = new NewsData(before.title(), before.body(), Component.translatable("screen.intelligentvillagers.vrrw_news.loading"), true);
        // Runs on the common fork-join pool; no game state is touched here.
        CompletableFuture.runAsync(() -> {
            NewsData result;
            byte[] image = null;
            String imageUrl = "";
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(WixGroupsApiService.getBaseUrl() + "/mainMenuNews"))
                        .timeout(Duration.ofSeconds(20)).header("Accept", "application/json").GET().build();
                // SafeHttp is given a limit of 524288 bytes (512 KiB) for the body.
                HttpResponse<String> resp = SafeHttp.send(HTTP, req, 512 * 1024);
                JsonElement root = JsonParser.parseString(resp.body());
                // The body is parsed before the status is checked, so a non-JSON error page throws
                // from the parser; both cases end in the catch.
                if (resp.statusCode() != 200 || !root.isJsonObject()) throw new IllegalStateException("status " + resp.statusCode());
                JsonObject news = root.getAsJsonObject();
                result = new NewsData(WixDataApiClient.getStr(news, "title"), WixDataApiClient.getStr(news, "body"), null, false);
                // The image is optional: a rejected URL or a non-200 image response leaves image
                // null while the text still counts as success.
                imageUrl = WixDataApiClient.getStr(news, "imageUrl");
                URI imageUri = VRRWRemoteTextureCache.validateImageUriCheap(imageUrl);
                // The image is requested only if the cheap URI check returns a URI and the host
                // check passes.
                if (imageUri != null && VRRWRemoteTextureCache.validateHostAsync(imageUri)) {
                    HttpResponse<byte[]> img = SafeHttp.sendBytes(HTTP, HttpRequest.newBuilder(imageUri).timeout(Duration.ofSeconds(20)).GET().build());
                    if (img.statusCode() == 200) image = img.body();
                }
            } catch (Exception e) {
                LOGGER.warn("[News] refresh failed: {}", e.toString());
                result = new NewsData(before.title(), before.body(), Component.translatable("screen.intelligentvillagers.vrrw_news.error"), false);
            }
            // Copied into effectively final locals so the game-thread lambda can capture them.
            NewsData done = result;
            byte[] bytes = image;
            String url = imageUrl;
            // Applied on the game thread, so texture registration and state changes happen there
            // in this order.
            Minecraft.getInstance().execute(() -> {
                current = done;
                // Stamped on failure too, so a failing backend is tried again only after the
                // interval.
                fetchedAt = Instant.now();
                if (bytes != null) loadImage(url, bytes);
                // Released last, after the new state is in place.
                LOADING.set(false);
            });
        });
    }

    /**
     * Reads only the first image's size, then registers the bytes; any failure keeps the previous
     * texture and size.
     */
    private static void loadImage(String url, byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            var readers = ImageIO.getImageReaders(in);
            // No reader for the format: nothing changes.
            if (!readers.hasNext()) return;
            ImageReader reader = readers.next();
            reader.setInput(in);
            int w = reader.getWidth(0), h = reader.getHeight(0);
            // The reader is disposed; the stream is closed by the try block.
            reader.dispose();
            // A null location leaves all three texture fields unchanged.
            ResourceLocation location = VRRWRemoteTextureCache.primeFromBytes(url, bytes);
            if (location != null) {
                texture = location;
                textureWidth = w;
                textureHeight = h;
            }
        } catch (Exception e) {
            LOGGER.debug("[News] image could not be read: {}", e.toString());
        }
    }
}
