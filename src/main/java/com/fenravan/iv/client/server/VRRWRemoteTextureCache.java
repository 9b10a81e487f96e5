package com.fenravan.iv.client.server;

import com.fenravan.iv.client.browser.SafeHttp;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client cache of remote images as GPU textures, keyed by URL string. Textures are registered and
 * released only on the render thread.
 */
public final class VRRWRemoteTextureCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWRemoteTextureCache.class);
    /**
     * Redirects are never followed, so a public URL cannot bounce the fetch to an address that was
     * not validated.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private static final int CACHE_MAX = 200;

    // LRU cache keyed by URL. Eldest entries are evicted on insertion past CACHE_MAX,
    // and the underlying GPU texture is released on the render thread.
    private static final Map<String, ResourceLocation> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, ResourceLocation>(CACHE_MAX + 8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ResourceLocation> eldest) {
                    // The access-ordered map calls this after each put; only the single eldest
                    // entry is dropped per insert.
                    if (size() <= CACHE_MAX) {
                        return false;
                    }
                    try {
                        // Release is queued on the render thread because texture calls must not
                        // run from the fetch thread.
                        Minecraft.getInstance().execute(() -> {
                            try {
                                Minecraft.getInstance().getTextureManager().release(eldest.getValue());
                            } catch (Throwable ignored) {
                            }
                        });
                    } catch (Throwable ignored) {
                    }
                    return true;
                }
            });

    /**
     * Marks URLs with a fetch in flight so concurrent requests for one URL start only one
     * download.
     */
    private static final Map<String, Boolean> LOADING = new ConcurrentHashMap<>();

    // Client-side image-bomb cap on decoded dimensions and total pixel count.
    private static final int MAX_IMAGE_DIM = 4096;
    /**
     * 4096 × 4096 = 16,777,216 pixels, so a square at the dimension cap also meets the pixel cap.
     */
    private static final long MAX_IMAGE_PIXELS = (long) MAX_IMAGE_DIM * MAX_IMAGE_DIM; // 16 MP

    private VRRWRemoteTextureCache() {}

    /**
     * Reject obviously unsafe URLs (non-http(s) scheme, or a literal host that resolves to a
     * private/loopback/link-local/multicast address). Hostnames are not resolved here; they
     * are checked later by {@link #validateHostAsync(URI)}.
     */
    public static URI validateImageUriCheap(String url) {
        if (url == null || url.isBlank()) return null;
        URI uri;
        try {
            uri = URI.create(url);
        } catch (Exception e) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) {
            return null;
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) return null;
        // Literal IPs (v4/v6) are checked synchronously — no DNS lookup.
        try {
            // Only dotted-quad IPv4 or hosts containing a colon (IPv6) are parsed here; getByName
            // on these does no DNS lookup.
            if (host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || host.contains(":")) {
                InetAddress a = InetAddress.getByName(host);
                if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                        || a.isSiteLocalAddress() || a.isMulticastAddress()) {
                    return null;
                }
                String ip = a.getHostAddress();
                if (ip.equals("169.254.169.254")) return null; // AWS IMDS (v4)
                if (ip.startsWith("fd00:ec2::")) return null;  // AWS IMDS (v6)
            }
        } catch (Exception e) {
            // Any parse failure of a literal address rejects the URL rather than passing it.
            return null;
        }
        return uri;
    }

    /**
     * Resolves the host and requires every address to lie outside
     * private/loopback/link-local/multicast ranges. Returns false on lookup failure
     * or any forbidden address.
     */
    public static boolean validateHostAsync(URI uri) {
        String host = (uri == null) ? null : uri.getHost();
        if (host == null || host.isBlank()) return false;
        try {
            // All resolved addresses are checked; one forbidden address fails the whole host.
            InetAddress[] addrs = InetAddress.getAllByName(host);
            return validateInetAddresses(addrs);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean validateInetAddresses(InetAddress[] addrs) {
        // An empty or null result counts as a failure, never as allowed.
        if (addrs == null || addrs.length == 0) return false;
        for (InetAddress a : addrs) {
            if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                    || a.isSiteLocalAddress() || a.isMulticastAddress()
                    || (a instanceof Inet6Address && (a.getAddress()[0] & 0xFE) == 0xFC)) {
                return false;
            }
            String ip = a.getHostAddress();
            if (ip.equals("169.254.169.254")) return false; // AWS IMDS (v4)
            if (ip.startsWith("fd00:ec2::")) return false;  // AWS IMDS (v6)
        }
        return true;
    }

    /**
     * Post-fetch DNS-rebinding check. Re-resolves the host once more and asserts it
     * still resolves only to public addresses.
     */
    public static boolean verifyConnectedAddressWasPublic(URI uri) {
        // This re-resolves the name; it does not read the address the HTTP client actually
        // connected to.
        return validateHostAsync(uri);
    }

    public static void clearCache() {
        CACHE.clear();
        LOADING.clear();
    }

    /** Pre-warm the cache with already-fetched bytes, skipping the HTTP step in request().
     *  Returns the ResourceLocation if the bytes decoded, or null if they failed to decode.
     *  The registration itself is scheduled on the render thread. */
    public static ResourceLocation primeFromBytes(String url, byte[] bytes) {
        // Empty url or empty bytes return null without touching the cache.
        if (url == null || url.isEmpty() || bytes == null || bytes.length == 0) return null;
        NativeImage decoded;
        try {
            decoded = decode(bytes);
        } catch (Throwable t) {
            LOGGER.debug("primeFromBytes decode failed for {}: {}", url, t.getMessage());
            return null;
        }
        if (decoded == null) return null;
        // Two URLs with equal hashCode map to the same location, and the later registration
        // replaces the earlier texture.
        String hash = Integer.toHexString(url.hashCode());
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vrrw/primed_" + hash);
        NativeImage finalImage = decoded;
        // The location is returned before this task runs, so it may not be registered yet when the
        // caller first uses it.
        Minecraft.getInstance().execute(() -> {
            try {
                // Release any prior binding for this url so we don't leak the old GPU texture.
                ResourceLocation prev = CACHE.remove(url);
                if (prev != null) {
                    try { Minecraft.getInstance().getTextureManager().release(prev); } catch (Throwable ignored) {}
                }
                // Put into CACHE only after register, so get() never hands out an unregistered
                // location.
                Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(finalImage));
                CACHE.put(url, location);
                // Clears any in-flight mark so a later request sees the primed entry.
                LOADING.remove(url);
            } catch (Throwable t) {
                LOGGER.debug("primeFromBytes register failed for {}: {}", url, t.getMessage());
            }
        });
        return location;
    }

    /** Clears the cache and releases every cached texture on the render thread. */
    public static void clearAll() {
        // Collect first, then release the copied entries on the render thread.
        List<ResourceLocation> toRelease = new ArrayList<>(CACHE.values());
        CACHE.clear();
        LOADING.clear();
        if (toRelease.isEmpty()) return;
        try {
            Minecraft.getInstance().execute(() -> {
                for (ResourceLocation rl : toRelease) {
                    try { Minecraft.getInstance().getTextureManager().release(rl); }
                    catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Drop the cached binding for one URL and release its texture on the render thread. */
    public static void invalidate(String url) {
        if (url == null || url.isEmpty()) return;
        // Removing LOADING here lets a new request start a fresh fetch even if an older one is
        // still running.
        ResourceLocation rl = CACHE.remove(url);
        LOADING.remove(url);
        if (rl == null) return;
        try {
            Minecraft.getInstance().execute(() -> {
                try { Minecraft.getInstance().getTextureManager().release(rl); }
                catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /** Returns a non-null ResourceLocation immediately if cached, else null. */
    public static ResourceLocation get(String url) {
        if (url == null) return null;
        return CACHE.get(url);
    }

    /** Requests the remote URL. On cache miss, schedules async fetch + NativeImage decode,
     *  registers a DynamicTexture on the render thread, then invokes callback on the
     *  render thread with the cached ResourceLocation. Cheap call — no network on the
     *  caller's thread. */
    public static void request(String url, Consumer<ResourceLocation> callback) {
        // Blank or rejected URLs call back synchronously on the caller's thread; network results
        // call back on the render thread.
        if (url == null || url.isBlank()) {
            if (callback != null) callback.accept(null);
            return;
        }
        // Cheap literal-IP / scheme validation runs synchronously. Hostname URLs are
        // checked again via DNS resolve inside the async fetch.
        URI safeUri = validateImageUriCheap(url);
        if (safeUri == null) {
            LOGGER.debug("Rejected unsafe image URL: {}", url);
            if (callback != null) callback.accept(null);
            return;
        }
        // Validation runs before the cache lookup, so a cached entry is never returned for a URL
        // that now fails the check.
        ResourceLocation cached = CACHE.get(url);
        if (cached != null) {
            if (callback != null) callback.accept(cached);
            return;
        }
        // A duplicate request while loading returns without calling its callback; only the first
        // caller is notified.
        if (LOADING.putIfAbsent(url, Boolean.TRUE) != null) {
            return; // already being loaded
        }
        CompletableFuture.runAsync(() -> {
            try {
                // DNS validation: hostname must resolve only to public addresses.
                if (!validateHostAsync(safeUri)) {
                    LOGGER.debug("Rejected image host (DNS resolves to private/invalid): {}", url);
                    // DNS and rebinding rejections return without calling the callback.
                    return;
                }
                HttpRequest request = HttpRequest.newBuilder(safeUri)
                        .timeout(Duration.ofSeconds(10))
                        .header("User-Agent", "IntelligentVillagers-VRRW/1.0")
                        .GET()
                        .build();
                // Fetching runs on the common ForkJoin pool via runAsync, never on the caller's
                // thread.
                HttpResponse<byte[]> response = SafeHttp.sendBytes(HTTP_CLIENT, request);
                // Post-fetch rebinding check: re-resolve once more and bail if the host
                // now points at a private / loopback / link-local address.
                if (!verifyConnectedAddressWasPublic(safeUri)) {
                    LOGGER.debug("Post-fetch DNS-rebinding rejection for image host: {}", url);
                    return;
                }
                byte[] data = response.body();
                NativeImage image = decode(data);
                if (image == null) {
                    if (callback != null) {
                        Minecraft.getInstance().execute(() -> callback.accept(null));
                    }
                    return;
                }
                // Same hashCode-based naming as primeFromBytes but with a "remote_" prefix, so
                // primed and fetched textures never share a location.
                String hash = Integer.toHexString(url.hashCode());
                ResourceLocation location = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vrrw/remote_" + hash);
                NativeImage finalImage = image;
                Minecraft.getInstance().execute(() -> {
                    Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(finalImage));
                    CACHE.put(url, location);
                    if (callback != null) callback.accept(location);
                });
            } catch (Exception e) {
                LOGGER.debug("Failed to load remote texture {}", url, e);
                if (callback != null) Minecraft.getInstance().execute(() -> callback.accept(null));
            } finally {
                // Runs even on early returns, so a rejected URL can be requested again.
                LOADING.remove(url);
            }
        });
    }

    private static NativeImage decode(byte[] bytes) {
        try {
            // NativeImage.read is tried first; if it throws or returns null, the ImageIO path
            // handles other formats.
            NativeImage direct = NativeImage.read(new ByteArrayInputStream(bytes));
            if (direct != null) {
                if (direct.getWidth() > MAX_IMAGE_DIM || direct.getHeight() > MAX_IMAGE_DIM
                        || (long) direct.getWidth() * direct.getHeight() > MAX_IMAGE_PIXELS) {
                    LOGGER.warn("[VRRWRemoteTextureCache] rejecting image: dims {}x{} exceed cap",
                            direct.getWidth(), direct.getHeight());
                    // Rejected images are closed to free their native memory.
                    try { direct.close(); } catch (Exception ignored) {}
                    return null;
                }
                return direct;
            }
        } catch (Exception ignored) { /* fall through */ }
        try {
            // Pre-decode size cap to bound ImageIO's memory before any pixel allocation.
            if (bytes != null && bytes.length > (5 * 1024 * 1024)) {
                LOGGER.warn("[VRRWRemoteTextureCache] rejecting oversized image: {} bytes", bytes.length);
                return null;
            }
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
            if (source == null) return null;
            int sw = source.getWidth();
            int sh = source.getHeight();
            if (sw > MAX_IMAGE_DIM || sh > MAX_IMAGE_DIM || (long) sw * sh > MAX_IMAGE_PIXELS) {
                LOGGER.warn("[VRRWRemoteTextureCache] rejecting ImageIO source: dims {}x{} exceed cap", sw, sh);
                return null;
            }
            // Redrawing into an ARGB image normalises any source colour model before pixels are
            // copied.
            BufferedImage buffered = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = buffered.createGraphics();
            try {
                g2.drawImage(source, 0, 0, null);
            } finally {
                g2.dispose();
            }
            int w = buffered.getWidth();
            int h = buffered.getHeight();
            NativeImage nativeImage = new NativeImage(w, h, true);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = buffered.getRGB(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // getRGB gives ARGB while setPixelRGBA takes ABGR, so red and blue swap:
                    // 0xFF112233 becomes 0xFF332211.
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    nativeImage.setPixelRGBA(x, y, abgr);
                }
            }
            return nativeImage;
        } catch (Exception e) {
            return null;
        }
    }
}
