/*
 * Runs a loopback HTTP server that serves an HTML page embedding a YouTube player, a small JSON
 * metadata endpoint, a login page and redirect pages for watch, like, login, browser and share
 * actions. buildWidgetUrl and baseUrl start the server lazily on a free port, and the handlers
 * read the "v" query parameter and normalize it with safeVideoId before building any output.
 * Channel id and title are scraped from the public watch page into a bounded, time-limited static
 * cache, which background threads fill and a second bounded map keeps from being fetched twice at
 * once. resolveLocalAction maps the same action paths to target URIs without an HTTP round trip.
 * All state is static and shared by every caller and every request thread.
 */
package com.fenravan.iv.client.browser;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local HTTP facade for embedding/opening YouTube pages through a local widget host.
 */
public final class YouTubeWidgetLocalServer {
    /**
     * Fallback id used when "v" is missing or blank, or when safeVideoId cleans it down to
     * nothing.
     */
    private static final String DEFAULT_VIDEO_ID = "DT9TnlPTEnY";
    /**
     * Captures group 1 from the downloaded watch page: a channel id that starts with "UC" and has
     * at least ten more id characters, taken from embedded JSON. The escaped quotes in the Java
     * literal become plain quote characters in the regex.
     */
    private static final Pattern CHANNEL_ID_JSON = Pattern.compile("\\\"channelId\\\":\\\"(UC[0-9A-Za-z_-]{10,})\\\"");
    /**
     * Fallback when the JSON form is absent: the same id taken from a channelId meta attribute,
     * with at least one whitespace character between the two attributes.
     */
    private static final Pattern CHANNEL_ID_META = Pattern.compile("itemprop=\\\"channelId\\\"\\s+content=\\\"(UC[0-9A-Za-z_-]{10,})\\\"");
    /**
     * Captures the owner name up to the next quote character; the captured text is still
     * JSON-escaped and goes through unescapeJson before use.
     */
    private static final Pattern OWNER_NAME_JSON = Pattern.compile("\\\"ownerChannelName\\\":\\\"([^\\\"]+)\\\"");

    /**
     * Window of 20 minutes in which ensureVideoMetaFetch treats a cached entry as fresh and starts
     * no refetch; getCachedMeta returns entries of any age.
     */
    private static final long META_TTL_MS = Duration.ofMinutes(20).toMillis();
    /**
     * Upper bound on cached videos, enforced by removeEldestEntry in META_CACHE.
     */
    private static final int META_CACHE_MAX = 256;
    /**
     * Upper bound on in-flight markers, enforced by removeEldestEntry in IN_FLIGHT.
     */
    private static final int IN_FLIGHT_MAX = 128;

    /**
     * Insertion-ordered map (accessOrder false), so eviction removes the entry inserted first, not
     * the least recently read one, and re-putting an existing key leaves its position unchanged.
     * The synchronized wrapper makes each single call atomic across handler and fetch threads.
     */
    private static final Map<String, VideoMeta> META_CACHE = Collections.synchronizedMap(new LinkedHashMap<String, VideoMeta>(META_CACHE_MAX + 1, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, VideoMeta> eldest) {
            // Called after every insertion; returning true drops the eldest entry, so the size
            // settles at no more than 256.
            return size() > META_CACHE_MAX;
        }
    });
    /**
     * Maps a video id to the millisecond time a background fetch for it was started. It is capped
     * at 128 in the same way, so under heavy churn a marker can be evicted before its fetch thread
     * removes it.
     */
    private static final Map<String, Long> IN_FLIGHT = Collections.synchronizedMap(new LinkedHashMap<String, Long>(IN_FLIGHT_MAX + 1, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > IN_FLIGHT_MAX;
        }
    });

    /**
     * Both the bind address and every generated URL use this literal, and the URL checks compare
     * string prefixes, so a URL written with "localhost" does not count as local.
     */
    private static final String LOCAL_HOST = "127.0.0.1";
    /**
     * Read before the environment variable in configuredAppId.
     */
    private static final String APP_ID_PROPERTY = "iv.youtube.appId";
    private static final String APP_ID_ENV = "IV_YOUTUBE_APP_ID";
    /**
     * Set once inside synchronized ensureStarted; null means the server has not started.
     */
    private static volatile HttpServer server;
    private static volatile ExecutorService executor;
    /**
     * Stays -1 until ensureStarted binds, which makes isLocalWidgetUrl and isLocalServerUrl return
     * false; those checks never start the server themselves.
     */
    private static volatile int port = -1;
    /**
     * Starts at class-load time and is replaced by notePotentialSessionChange; this class only
     * stores and returns it.
     */
    private static volatile long sessionEpoch = System.currentTimeMillis();

    private YouTubeWidgetLocalServer() {
    }

    /**
     * Starts the server if needed, then builds the widget URL from the cleaned id. Example:
     * "abc&t=5" is cut to "abc", giving the base URL plus "/widget?v=abc"; null gives the default
     * id.
     */
    public static synchronized String buildWidgetUrl(String videoId) {
        ensureStarted();
        return baseUrl() + "/widget?v=" + urlEncode(safeVideoId(videoId));
    }

    /**
     * Synchronized and calls ensureStarted, so anything that builds a page, a redirect or the CORS
     * header also makes sure the server exists. The result has no trailing slash.
     */
    public static synchronized String baseUrl() {
        ensureStarted();
        return "http://" + LOCAL_HOST + ":" + port;
    }

    public static boolean isLocalWidgetUrl(String url) {
        if (url == null || url.isBlank() || port < 0) {
            return false;
        }
        return url.startsWith("http://" + LOCAL_HOST + ":" + port + "/widget");
    }


    /**
     * Same prefix test for any path on this server; resolveLocalAction relies on it to reject
     * foreign URLs before parsing.
     */
    public static boolean isLocalServerUrl(String url) {
        if (url == null || url.isBlank() || port < 0) {
            return false;
        }
        return url.startsWith("http://" + LOCAL_HOST + ":" + port + "/");
    }

    /**
     * Returns null for non-local URLs, unknown paths and any parse failure. For each known path it
     * reads "v", falls back to the default id and cleans it. The watch, like and login actions
     * keep openExternally false and allowSensitiveInApp true; the browser and both share actions
     * set openExternally true and allowSensitiveInApp false. The like path targets the same watch
     * URL as open-watch and differs only in its title.
     */
    public static LocalAction resolveLocalAction(String rawUrl) {
        if (!isLocalServerUrl(rawUrl)) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on illegal characters, and the catch
            // below turns that into null.
            URI uri = URI.create(rawUrl);
            String path = uri.getPath() == null ? "" : uri.getPath();
            // readQuery returns percent-decoded values, so safeVideoId sees the decoded id.
            Map<String, String> query = readQuery(uri);
            if ("/open-watch".equals(path)) {
                String videoId = safeVideoId(query.getOrDefault("v", DEFAULT_VIDEO_ID));
                return new LocalAction("YouTube", URI.create(buildWatchUrl(videoId)), false, true);
            }
            if ("/open-like".equals(path)) {
                String videoId = safeVideoId(query.getOrDefault("v", DEFAULT_VIDEO_ID));
                return new LocalAction("YouTube Like", URI.create(buildWatchUrl(videoId)), false, true);
            }
            if ("/open-login".equals(path)) {
                String videoId = safeVideoId(query.getOrDefault("v", DEFAULT_VIDEO_ID));
                return new LocalAction("YouTube Login", URI.create(buildServiceLoginUrl(videoId)), false, true);
            }
            if ("/open-browser".equals(path)) {
                String videoId = safeVideoId(query.getOrDefault("v", DEFAULT_VIDEO_ID));
                return new LocalAction("YouTube im Browser", URI.create(buildWatchUrl(videoId)), true, false);
            }
            if ("/share-x".equals(path)) {
                String videoId = safeVideoId(query.getOrDefault("v", DEFAULT_VIDEO_ID));
                return new LocalAction("Auf X teilen", URI.create(buildXShareUrl(videoId)), true, false);
            }
            if ("/share-reddit".equals(path)) {
                String videoId = safeVideoId(query.getOrDefault("v", DEFAULT_VIDEO_ID));
                return new LocalAction("Auf Reddit teilen", URI.create(buildRedditShareUrl(videoId)), true, false);
            }
            // Any other local path, such as "/widget" or "/meta", is not an action.
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns at once and never blocks the caller. It skips the fetch while a cached entry is
     * younger than the TTL, or while a marker for the same id is younger than 15 seconds. Example:
     * a fetch starts at t=0 and is still running at t=10 s, so it is skipped. At t=20 s the marker
     * is still present, so a second thread starts; putIfAbsent keeps the original t=0 timestamp.
     */
    public static void ensureVideoMetaFetch(String videoId) {
        String normalized = safeVideoId(videoId);
        VideoMeta cached = META_CACHE.get(normalized);
        long now = System.currentTimeMillis();
        if (cached != null && (now - cached.fetchedAtMs) < META_TTL_MS) {
            return;
        }
        // putIfAbsent is atomic on the synchronized map, so of two concurrent first callers for
        // one id only one receives null.
        Long already = IN_FLIGHT.putIfAbsent(normalized, now);
        if (already != null && (now - already) < 15_000L) {
            return;
        }
        // One daemon thread per fetch. On failure the previous cache entry, if any, stays in place
        // even when stale.
        Thread thread = new Thread(() -> {
            try {
                VideoMeta meta = fetchMetaNow(normalized);
                META_CACHE.put(normalized, meta);
            } catch (Exception ignored) {
                // Best-effort only; failures leave the cache untouched.
            } finally {
                // Runs on success and on failure, so the next call after a failed fetch can retry
                // without waiting out the 15 seconds.
                IN_FLIGHT.remove(normalized);
            }
        }, "iv-youtube-meta-" + normalized);
        // Daemon so that a slow download does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns null when the id was never fetched or its entry was evicted; the entry is returned
     * whatever its age.
     */
    public static VideoMeta getCachedMeta(String videoId) {
        return META_CACHE.get(safeVideoId(videoId));
    }

    /** Marks a possible login/session change by bumping the session epoch. */
    public static void notePotentialSessionChange() {
        // Uses wall-clock milliseconds, so two calls within the same millisecond leave the epoch
        // unchanged for readers comparing values.
        sessionEpoch = System.currentTimeMillis();
    }

    public static long currentSessionEpoch() {
        return sessionEpoch;
    }

    /**
     * Shares the class lock with buildWidgetUrl and baseUrl, so concurrent first calls create one
     * server. Port 0 lets the OS choose a free port, and backlog 0 selects the system default.
     */
    private static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            InetSocketAddress bind = new InetSocketAddress(InetAddress.getByName(LOCAL_HOST), 0);
            server = HttpServer.create(bind, 0);
            // Reads the port the OS actually assigned; every URL built afterwards uses it.
            port = server.getAddress().getPort();
            // Cached pool with daemon threads: it grows with concurrent requests and reuses idle
            // threads, and does not block JVM shutdown.
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "iv-yt-local-http");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/widget", new WidgetHandler());
            server.createContext("/meta", new MetaHandler());
            server.createContext("/login", new LoginHandler());
            // All six action paths share OpenTargetHandler, which tells them apart through
            // resolveLocalAction. HttpServer matches contexts by path prefix, so for example
            // "/widget/x" also reaches WidgetHandler.
            server.createContext("/open-watch", new OpenTargetHandler());
            server.createContext("/open-like", new OpenTargetHandler());
            server.createContext("/open-login", new OpenTargetHandler());
            server.createContext("/open-browser", new OpenTargetHandler());
            server.createContext("/share-x", new OpenTargetHandler());
            server.createContext("/share-reddit", new OpenTargetHandler());
            // Answers browser favicon requests with 204; length -1 means no response body is sent.
            server.createContext("/favicon.ico", exchange -> {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        } catch (IOException exception) {
            // Turns the checked bind failure into an unchecked exception that surfaces through
            // buildWidgetUrl or baseUrl.
            throw new IllegalStateException("Failed to start local YouTube widget server", exception);
        }
    }

    /**
     * Serves the player page for the "v" parameter, with channel data filled in when it can be
     * obtained.
     */
    private static final class WidgetHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String videoId = safeVideoId(readQuery(exchange.getRequestURI()).getOrDefault("v", DEFAULT_VIDEO_ID));
            // Starts the background fetch first, then reads the cache. On a cold cache the handler
            // also fetches synchronously so that the first page can carry channel data; if that
            // fails, the page loads without it and its script fills the data in later through
            // /meta.
            ensureVideoMetaFetch(videoId);
            VideoMeta meta = getCachedMeta(videoId);
            if (meta == null) {
                try {
                    meta = fetchMetaNow(videoId);
                    META_CACHE.put(videoId, meta);
                } catch (Exception ignored) {
                    // Keep the widget usable without channel metadata.
                }
            }
            String html = buildWidgetHtml(videoId, meta);
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "text/html; charset=UTF-8");
            // no-store makes every load re-render with the current cache state instead of a
            // browser copy.
            headers.set("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // text in the page is measured correctly.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Returns channel metadata as JSON for the page script's polling, using the same
     * cache-then-synchronous-fetch lookup as WidgetHandler.
     */
    private static final class MetaHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String videoId = safeVideoId(readQuery(exchange.getRequestURI()).getOrDefault("v", DEFAULT_VIDEO_ID));
            ensureVideoMetaFetch(videoId);
            VideoMeta meta = getCachedMeta(videoId);
            if (meta == null) {
                try {
                    meta = fetchMetaNow(videoId);
                    META_CACHE.put(videoId, meta);
                } catch (Exception ignored) {
                    // return what we have below
                }
            }
            // Without metadata only videoId is sent. With metadata, null channel fields become
            // empty strings, which the page script treats as absent because they are falsy.
            String json = meta == null
                ? "{\"videoId\":\"" + jsonEscape(videoId) + "\"}"
                : "{\"videoId\":\"" + jsonEscape(meta.videoId) + "\",\"channelId\":\"" + jsonEscape(orEmpty(meta.channelId)) + "\",\"channelTitle\":\"" + jsonEscape(orEmpty(meta.channelTitle)) + "\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "application/json; charset=UTF-8");
            headers.set("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            // Allows cross-origin reads only from pages whose origin is the local base URL.
            headers.set("Access-Control-Allow-Origin", baseUrl());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Turns a click on an action path into a meta-refresh redirect to the resolved target.
     */
    private static final class OpenTargetHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // getRequestURI is normally relative (path and query), so the base URL is prefixed to
            // form an absolute URL that passes isLocalServerUrl; an already absolute URI is used
            // as it is.
            LocalAction action = resolveLocalAction(exchange.getRequestURI().toString().startsWith("http") ? exchange.getRequestURI().toString() : baseUrl() + exchange.getRequestURI().toString());
            if (action == null) {
                // Unknown or unparsable action: 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The target is HTML-escaped because it sits inside a double-quoted content attribute;
            // unescaped ampersands or quotes in the share URLs would break it.
            byte[] body = ("<!doctype html><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0; url="
                + htmlEscape(action.uri.toString()) + "\">Redirecting...").getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "text/html; charset=UTF-8");
            headers.set("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Serves a page that links to the Google service login, which continues to the watch page, and
     * to the watch page directly.
     */
    private static final class LoginHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String videoId = safeVideoId(readQuery(exchange.getRequestURI()).getOrDefault("v", DEFAULT_VIDEO_ID));
            String continueUrl = buildWatchUrl(videoId);
            String serviceLogin = buildServiceLoginUrl(videoId);
            // String.formatted fills the two %s with quoted, escaped attributes, in order login
            // URL then watch URL. Every literal percent sign in the CSS is written as %% for this
            // reason, and a new single % would make formatting throw. The inline script replaces
            // the location with the primary link after 120 ms.
            String html = """
        <!doctype html>
        <html lang="de">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width, initial-scale=1">
          <meta name="referrer" content="strict-origin-when-cross-origin">
          <title>YouTube Login</title>
          <style>
            :root { color-scheme: dark; }
             * { box-sizing: border-box; }
            html, body { margin:0; min-height:100%%; }
            body {
              font-family: Inter, system-ui, sans-serif;
              display:flex; align-items:center; justify-content:center;
              padding:24px; color:#f4f8ff;
              background: radial-gradient(circle at top left, rgba(255,70,70,.14), transparent 36%%),
                          linear-gradient(180deg, #090c12 0%%, #0d121a 100%%);
            }
            .card {
              width:min(520px, 100%%);
              border-radius:22px;
              padding:24px;
              background:rgba(10,14,20,.94);
              border:1px solid rgba(255,255,255,.10);
              box-shadow:0 20px 60px rgba(0,0,0,.38);
            }
            h1 { margin:0 0 10px; font-size:22px; }
            p { margin:0 0 14px; color:#bfd0e4; line-height:1.45; }
            .actions { display:flex; flex-wrap:wrap; gap:10px; margin-top:18px; }
            a {
              display:inline-flex; align-items:center; justify-content:center;
              min-height:42px; padding:0 16px; border-radius:999px;
              text-decoration:none; font-weight:700; color:#f7fbff;
              border:1px solid rgba(255,255,255,.12); background:rgba(18,24,35,.92);
            }
            a.primary { background:linear-gradient(180deg, #2f7dff 0%%, #1e64e6 100%%); border-color:rgba(255,255,255,.16); }
            .small { margin-top:14px; font-size:12px; color:#92a6bb; }
          </style>
        </head>
        <body>
            <div class="card">
            <h1>YouTube / Google Login</h1>
            <p>Diese Seite öffnet den offiziellen Google-/YouTube-Login innerhalb derselben MCEF-Sitzung. Nach erfolgreichem Login auf YouTube kannst du dieses Fenster schließen und ins Menü zurückkehren.</p>
              <div class="actions">
              <a class="primary" href=%s>Login auf YouTube öffnen</a>
              <a href=%s>Direkt zum Video</a>
            </div>
          <div class="small">Hinweis: Das ist eine gemeinsame Browser-Sitzung für dein In-Game-MCEF. Nach dem Schließen wird der eingebettete Player neu geladen.</div>
          </div>
          <script>
            window.setTimeout(() => {
              const a = document.querySelector('a.primary');
              if (a) window.location.replace(a.href);
            }, 120);
          </script>
        </body>
        </html>
""".formatted(htmlAttribute(serviceLogin), htmlAttribute(continueUrl));
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "text/html; charset=UTF-8");
            headers.set("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Downloads the watch page and takes the JSON channel id, falling back to the meta-tag form;
     * either field of the result may be null when nothing matches. The timestamp is taken after
     * the download, so the TTL counts from completion.
     */
    private static VideoMeta fetchMetaNow(String videoId) throws IOException {
        String html = downloadUtf8(buildWatchUrl(videoId));
        String channelId = firstMatch(html, CHANNEL_ID_JSON);
        if (channelId == null) {
            channelId = firstMatch(html, CHANNEL_ID_META);
        }
        String channelTitle = unescapeJson(firstMatch(html, OWNER_NAME_JSON));
        return new VideoMeta(videoId, channelId, channelTitle, System.currentTimeMillis());
    }

    /**
     * Accepts only https URLs on a fixed set of YouTube hosts and throws IOException for anything
     * else, including null and unparsable input. Callers treat each exception as a failed fetch.
     */
    private static String downloadUtf8(String rawUrl) throws IOException {
        if (rawUrl == null) {
            throw new IOException("null url");
        }
        URI uri;
        try {
            uri = URI.create(rawUrl);
        } catch (Exception ignored) {
            throw new IOException("bad url");
        }
        // A missing scheme becomes "" and is rejected by the https check.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!scheme.equals("https")) {
            throw new IOException("non-https url");
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (!(host.equals("www.youtube.com")
                || host.equals("youtube.com")
                || host.equals("m.youtube.com")
                || host.equals("youtu.be")
                || host.equals("youtube-nocookie.com")
                || host.equals("www.youtube-nocookie.com"))) {
            throw new IOException("host not allowed: " + host);
        }
        // 5-second connect and read timeouts; the read timeout applies to each blocking read, not
        // to the whole download.
        URLConnection connection = uri.toURL().openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // For https URLs the connection is an HttpURLConnection subclass, so this branch runs.
        // Redirects are not followed, and any status other than 200, including 301 or 302, throws.
        // getResponseCode is what actually sends the request.
        if (connection instanceof HttpURLConnection http) {
            http.setInstanceFollowRedirects(false);
            int code = http.getResponseCode();
            if (code != 200) {
                throw new IOException("unexpected status " + code);
            }
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds the player page from the cleaned id and any cached metadata. The nine %s are filled
     * in order: title, badge, iframe src, then six JS constants. htmlAttribute yields quoted
     * attributes, and jsString yields quoted JS literals with "<" escaped.
     */
    private static String buildWidgetHtml(String videoId, VideoMeta meta) {
        String initialChannelId = meta == null ? "" : orEmpty(meta.channelId);
        String initialChannelTitle = meta == null ? "" : orEmpty(meta.channelTitle);
        String base = baseUrl();
        String publicOrigin = playerOrigin();
        String publicWidgetReferrer = playerWidgetReferrer(videoId);
        String initialEmbedSrc = buildEmbedUrl(videoId, publicOrigin, publicWidgetReferrer);
        // The page script rebuilds the embed src with the same parameters and resets the iframe
        // only when the string differs, so the two builders must stay in step. fetchMeta is
        // throttled to one call per 1200 ms unless forced. The subscribe button is retried every
        // 500 ms for up to 40 attempts, about 20 seconds. seekBy clamps the target to zero and to
        // the known duration: at 5 s, seekBy(-10) goes to 0.
        return """
<!doctype html>
<html lang="de">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <meta name="referrer" content="strict-origin-when-cross-origin">
  <title>IVYT:%s</title>
  <style>
    :root { color-scheme: dark; }
     * { box-sizing: border-box; }
    html, body { margin: 0; height: 100%%; overflow: hidden; }
    body {
      font-family: Inter, system-ui, -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif;
      background:
        radial-gradient(circle at top left, rgba(255,70,70,.16), transparent 36%%),
        radial-gradient(circle at top right, rgba(72,122,255,.18), transparent 32%%),
        linear-gradient(180deg, #090c12 0%%, #0c1119 100%%);
      color: #f4f8ff;
    }
    .app {
      height: 100%%;
      min-height: 100%%;
      display: grid;
      grid-template-rows: auto minmax(200px, 1fr) auto;
      gap: 6px;
      padding: 6px;
    }
    .topbar {
      display: flex;
      align-items: center;
      justify-content: space-between;
      gap: 6px;
      min-height: 24px;
    }
    .brand { display:flex; align-items:center; gap:8px; min-width:0; }
    .dot {
      width: 10px; height: 10px; border-radius: 999px;
      background: linear-gradient(135deg, #ff5f5f, #ff1e1e);
      box-shadow: 0 0 22px rgba(255, 53, 53, .55);
      flex: 0 0 auto;
    }
    .titlebox { min-width:0; }
    .eyebrow { font-size: 9px; letter-spacing: .16em; text-transform: uppercase; color: #9eb2ca; }
    .headline { font-size: 12px; font-weight: 800; color: #f5f8ff; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }
    .badges { display:flex; gap:5px; flex-wrap:wrap; justify-content:flex-end; }
    .badge {
      border: 1px solid rgba(255,255,255,.10);
      background: rgba(17,24,35,.84);
      color: #dce7f7;
      border-radius: 999px;
      padding: 4px 8px;
      font-size: 9px;
      font-weight: 700;
      letter-spacing: .04em;
    }
    .badge.red { background: rgba(110, 20, 20, .50); color:#ffd7d7; border-color: rgba(255,90,90,.16); }
    .badge.blue { background: rgba(25, 52, 94, .52); color:#d9e9ff; border-color: rgba(92,143,255,.18); }
    .playerwrap {
      min-height: 200px;
      display: flex;
      min-width: 200px;
    }
    .playercard {
      position: relative;
      flex: 1 1 auto;
      min-height: 200px;
      overflow: hidden;
      border-radius: 18px;
      border: 1px solid rgba(255,255,255,.08);
      background: linear-gradient(180deg, rgba(5,7,11,.96), rgba(12,16,24,.96));
      box-shadow: 0 18px 60px rgba(0,0,0,.42), inset 0 1px 0 rgba(255,255,255,.05);
    }
    .embedframe {
      display: block;
      position: absolute;
      inset: 0;
      width: 100%%;
      height: 100%%;
      border: 0;
      background: #000;
    }
    .footer {
      display: flex;
      align-items: center;
      justify-content: space-between;
      gap: 6px;
      flex-wrap: wrap;
      min-height: 24px;
    }
    .actions {
      display: flex;
      align-items: center;
      gap: 6px;
      flex-wrap: wrap;
      min-width: 0;
    }
    .action {
      appearance: none;
      border: 1px solid rgba(255,255,255,.10);
      background: rgba(17,24,35,.84);
      color: #eef5ff;
      border-radius: 999px;
      padding: 6px 10px;
      font-size: 10px;
      font-weight: 700;
      text-decoration: none;
      cursor: pointer;
    }
    .action.primary { background: rgba(35, 64, 104, .82); }
    .action.red { background: rgba(134, 29, 29, .76); }
    .meta {
      display:flex;
      align-items:center;
      gap:8px;
      min-width:0;
      color:#94a8c1;
      font-size:10px;
    }
    .subslot {
      min-height: 24px;
      display:flex;
      align-items:center;
      justify-content:flex-end;
    }
    .subloading {
      border-radius: 999px;
      padding: 6px 10px;
      background: rgba(18, 25, 35, .88);
      border: 1px solid rgba(255,255,255,.10);
      color: #a9bed9;
      font-size: 10px;
      font-weight: 700;
    }
    .toast {
      display: inline-flex;
      align-items: center;
      min-height: 24px;
      border-radius: 999px;
      padding: 6px 10px;
      background: rgba(15, 22, 32, .94);
      border: 1px solid rgba(255,255,255,.12);
      color: #f3f8ff;
      font-size: 10px;
      font-weight: 700;
      opacity: 0;
      transition: opacity .18s ease;
    }
    .toast.show { opacity: 1; }
  </style>
<script src="https://apis.google.com/js/platform.js" async defer></script>
</head>
<body>
        <div class="app">
        <div class="topbar">
        <div class="brand">
        <div class="dot"></div>
        <div class="titlebox">
        <div class="eyebrow">Main Menu Trailer</div>
        <div class="headline">YouTube</div>
        </div>
      </div>
      <div class="badges">
      <div class="badge blue" id="videoBadge">VIDEO • %s</div>
      <div class="badge red">EMBED</div>
      </div>
    </div>

        <div class="playerwrap">
        <div class="playercard">
        <iframe
          id="ytEmbed"
          class="embedframe"
          title="YouTube video player"
          loading="eager"
          src=%s
          referrerpolicy="strict-origin-when-cross-origin"
          allow="accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture; web-share"
          allowfullscreen>
        </iframe>
      </div>
    </div>

      <div class="footer">
      <div class="actions">
      <button class="action primary" id="watchBtn" type="button">Auf YouTube</button>
      <button class="action red" id="likeBtn" type="button">Like auf YouTube</button>
      <button class="action" id="browserBtn" type="button">Im Browser</button>
      <button class="action" id="loginBtn" type="button">Login</button>
      </div>
      <div class="actions">
      <button class="action" id="copyBtn" type="button">Link kopieren</button>
      <button class="action" id="shareXBtn" type="button">Auf X teilen</button>
      <button class="action" id="shareRedditBtn" type="button">Auf Reddit teilen</button>
      <div class="meta" id="metaLine">Eigene Buttons für Watch, Like und Teilen</div>
      </div>
      <div class="actions">
      <div class="subslot" id="subslot"><div class="subloading">Abo lädt…</div></div>
      <div class="toast" id="toast">Link kopiert</div>
      </div>
    </div>
  </div>

  <script>
    const BASE_URL = %s;
    const PLAYER_ORIGIN = %s;
    const PLAYER_WIDGET_REFERRER_BASE = %s;
    let currentVideoId = %s;
    let currentChannelId = %s;
    let currentChannelTitle = %s;
    let lastMetaFetch = 0;

    function setSyncTitle() {
      document.title = 'IVYT:' + currentVideoId;
      const badge = document.getElementById('videoBadge');
      if (badge) badge.textContent = 'VIDEO • ' + currentVideoId.toUpperCase();
    }

    function safeText(value) {
      return value == null ? '' : String(value);
    }

    function buildWatchUrl() {
      return 'https://www.youtube.com/watch?v=' + encodeURIComponent(currentVideoId);
    }

    function buildOpenWatchUrl() {
      return BASE_URL + '/open-watch?v=' + encodeURIComponent(currentVideoId);
    }

    function buildOpenLikeUrl() {
      return BASE_URL + '/open-like?v=' + encodeURIComponent(currentVideoId);
    }

    function buildOpenBrowserUrl() {
      return BASE_URL + '/open-browser?v=' + encodeURIComponent(currentVideoId);
    }

    function buildShareXUrl() {
      return BASE_URL + '/share-x?v=' + encodeURIComponent(currentVideoId);
    }

    function buildShareRedditUrl() {
      return BASE_URL + '/share-reddit?v=' + encodeURIComponent(currentVideoId);
    }

    function buildWidgetReferrer() {
      return PLAYER_WIDGET_REFERRER_BASE + encodeURIComponent(currentVideoId);
    }

    function buildLoginUrl() {
      return BASE_URL + '/open-login?v=' + encodeURIComponent(currentVideoId);
    }

    function buildEmbedSrc() {
      return 'https://www.youtube.com/embed/' + encodeURIComponent(currentVideoId)
        + '?autoplay=0&controls=1&rel=0&playsinline=1&fs=1&iv_load_policy=3&enablejsapi=1'
        + '&origin=' + encodeURIComponent(PLAYER_ORIGIN)
        + '&widget_referrer=' + encodeURIComponent(buildWidgetReferrer());
    }

    function applyEmbedSrc() {
      const frame = document.getElementById('ytEmbed');
      if (!frame) return;
      const next = buildEmbedSrc();
      if (frame.getAttribute('src') !== next) {
        frame.setAttribute('src', next);
      }
    }

    function navigateTo(url) {
      if (!url) return;
      window.location.assign(url);
    }

    function bindButton(id, urlBuilder) {
      const element = document.getElementById(id);
      if (!element) return;
      element.onclick = function(ev) {
        if (ev) ev.preventDefault();
        navigateTo(urlBuilder());
        return false;
      };
    }

    function updateActionLinks() {
      bindButton('watchBtn', buildOpenWatchUrl);
      bindButton('likeBtn', buildOpenLikeUrl);
      bindButton('browserBtn', buildOpenBrowserUrl);
      bindButton('loginBtn', buildLoginUrl);
      bindButton('shareXBtn', buildShareXUrl);
      bindButton('shareRedditBtn', buildShareRedditUrl);
    }

    function subscribeApiReady() {
      return !!(window.gapi && window.gapi.ytsubscribe && typeof window.gapi.ytsubscribe.go === 'function');
    }

    function renderSubscribeButton() {
      const slot = document.getElementById('subslot');
      if (!slot) return false;
      if (!currentChannelId) {
        slot.innerHTML = '<div class="subloading">Abo lädt…</div>';
        return false;
      }
      slot.innerHTML = '<div class="g-ytsubscribe" data-channelid="' + currentChannelId.replace(/"/g, '&quot;') + '" data-layout="full" data-theme="dark" data-count="hidden"></div>';
      if (!subscribeApiReady()) {
        return false;
      }
      try {
        window.gapi.ytsubscribe.go(slot);
        return true;
      } catch (e) {
        return false;
      }
    }

    function bootSubscribeRendering() {
      let attempts = 0;
      const timer = window.setInterval(async () => {
        attempts += 1;
        if (!currentChannelId) {
          await fetchMeta(true);
        }
        const done = renderSubscribeButton();
        if (done || attempts >= 40) {
          window.clearInterval(timer);
        }
      }, 500);
    }

    function showToast(message) {
      const toast = document.getElementById('toast');
      if (!toast) return;
      toast.textContent = message;
      toast.classList.add('show');
      window.clearTimeout(showToast._timer);
      showToast._timer = window.setTimeout(() => toast.classList.remove('show'), 1500);
    }

    async function copyShareLink() {
      const url = buildWatchUrl();
      try {
        if (navigator.clipboard && navigator.clipboard.writeText) {
          await navigator.clipboard.writeText(url);
          showToast('Link kopiert');
          return;
        }
      } catch (e) {}
      try {
        window.prompt('Link kopieren:', url);
      } catch (e) {}
    }

    async function fetchMeta(force) {
      const now = Date.now();
      if (!force && now - lastMetaFetch < 1200) return;
      lastMetaFetch = now;
      try {
        const response = await fetch(BASE_URL + '/meta?v=' + encodeURIComponent(currentVideoId), { cache: 'no-store' });
        const data = await response.json();
        const nextChannelId = safeText(data.channelId || '');
        const nextChannelTitle = safeText(data.channelTitle || '');
        let changed = false;
        if (nextChannelId && nextChannelId !== currentChannelId) {
          currentChannelId = nextChannelId;
          changed = true;
        }
        if (nextChannelTitle && nextChannelTitle !== currentChannelTitle) {
          currentChannelTitle = nextChannelTitle;
        }
        const metaLine = document.getElementById('metaLine');
        if (metaLine) {
          metaLine.textContent = currentChannelTitle
            ? ('Kanal: ' + currentChannelTitle)
            : 'Eigene Buttons für Watch, Like und Teilen';
        }
        if (changed) renderSubscribeButton();
      } catch (e) {}
    }

    document.getElementById('copyBtn')?.addEventListener('click', copyShareLink);
    setSyncTitle();
    updateActionLinks();
    applyEmbedSrc();
    renderSubscribeButton();
    fetchMeta(true).then(() => renderSubscribeButton());
    bootSubscribeRendering();

    // ------------------------------------------------------------
    // YouTube IFrame Player API bridge (TOS-compliant play/seek).
    // Exposes window.ivPlayerControl.{togglePlay, seekBy(deltaSec)}
    // which the mod invokes via browser.executeJavaScript from the
    // walk-mode hotkeys. No keystroke simulation.
    // Docs: https://developers.google.com/youtube/iframe_api_reference
    // ------------------------------------------------------------
    (function() {
      let ytPlayer = null;
      window.onYouTubeIframeAPIReady = function() {
        try {
          ytPlayer = new YT.Player('ytEmbed', { events: {} });
        } catch (e) {}
      };
      window.ivPlayerControl = {
        togglePlay: function() {
          if (!ytPlayer || typeof ytPlayer.getPlayerState !== 'function') return;
          try {
            const state = ytPlayer.getPlayerState();
            // 1 = PLAYING, 2 = PAUSED (per IFrame API docs)
            if (state === 1) ytPlayer.pauseVideo();
            else ytPlayer.playVideo();
          } catch (e) {}
        },
        seekBy: function(deltaSec) {
          if (!ytPlayer || typeof ytPlayer.getCurrentTime !== 'function') return;
          try {
            const cur = ytPlayer.getCurrentTime() || 0;
            const dur = (typeof ytPlayer.getDuration === 'function') ? (ytPlayer.getDuration() || 0) : 0;
            let target = cur + Number(deltaSec || 0);
            if (target < 0) target = 0;
            if (dur > 0 && target > dur) target = dur;
            ytPlayer.seekTo(target, true);
          } catch (e) {}
        }
      };
        // Load the IFrame API asynchronously (idempotent, single global).
        if (!document.querySelector('script[data-iframe-api="1"]')) {
        const tag = document.createElement('script');
        tag.src = 'https://www.youtube.com/iframe_api';
        tag.setAttribute('data-iframe-api', '1');
        const first = document.getElementsByTagName('script')[0];
        if (first && first.parentNode) first.parentNode.insertBefore(tag, first);
        else document.head.appendChild(tag);
      }
    })();
  </script>
</body>
</html>
""".formatted(
            htmlEscape(videoId),
            htmlEscape(videoId.toUpperCase(Locale.ROOT)),
            htmlAttribute(initialEmbedSrc),
            jsString(base),
            jsString(publicOrigin),
            jsString(playerWidgetReferrerPrefix()),
            jsString(videoId),
            jsString(initialChannelId),
            jsString(initialChannelTitle)
        );
    }

    /**
     * Origin passed to the embed: the configured app id (system property or
     * environment variable) behind {@code https://}, otherwise the local base URL.
     */
    private static String playerOrigin() {
        String configured = configuredAppId();
        return configured == null ? baseUrl() : "https://" + configured;
    }

    /**
     * Server-side form of the referrer for the initial iframe src, built as prefix plus the
     * URL-encoded id.
     */
    private static String playerWidgetReferrer(String videoId) {
        return playerWidgetReferrerPrefix() + urlEncode(videoId);
    }

    /**
     * Also passed to the page as PLAYER_WIDGET_REFERRER_BASE, where the script appends
     * encodeURIComponent(id). For letters, digits, "-" and "_" that result matches the Java
     * urlEncode.
     */
    private static String playerWidgetReferrerPrefix() {
        return playerOrigin() + "/youtube-widget?v=";
    }

    /**
     * The property wins when it sanitizes to a value; a blank or slash-only property falls through
     * to the environment variable.
     */
    private static String configuredAppId() {
        String fromProperty = sanitizeAppId(System.getProperty(APP_ID_PROPERTY));
        if (fromProperty != null) {
            return fromProperty;
        }
        return sanitizeAppId(System.getenv(APP_ID_ENV));
    }

    private static String sanitizeAppId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String value = raw.trim();
        if (value.startsWith("http://")) {
            value = value.substring("http://".length());
        } else if (value.startsWith("https://")) {
            value = value.substring("https://".length());
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value.isBlank() ? null : value;
    }

    /**
     * The whole watch URL is encoded as one continue value, so its own "?" and "=" are
     * percent-escaped.
     */
    private static String buildServiceLoginUrl(String videoId) {
        return "https://accounts.google.com/ServiceLogin?service=youtube&continue=" + urlEncode(buildWatchUrl(videoId));
    }

    /**
     * enablejsapi=1 lets the page's YT.Player wrapper control this existing iframe. origin and
     * widget_referrer are each encoded as single parameter values.
     */
    private static String buildEmbedUrl(String videoId, String origin, String widgetReferrer) {
        return "https://www.youtube.com/embed/" + urlEncode(videoId)
            + "?autoplay=0&controls=1&rel=0&playsinline=1&fs=1&iv_load_policy=3&enablejsapi=1&origin=" + urlEncode(origin)
            + "&widget_referrer=" + urlEncode(widgetReferrer);
    }

    /**
     * The id is form-encoded even though safeVideoId has already removed "&", "?" and "/".
     */
    private static String buildWatchUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + urlEncode(videoId);
    }

    /**
     * The watch URL is encoded as one parameter; the post text is the fixed word "YouTube".
     */
    private static String buildXShareUrl(String videoId) {
        String watchUrl = buildWatchUrl(videoId);
        return "https://x.com/intent/post?url=" + urlEncode(watchUrl) + "&text=" + urlEncode("YouTube");
    }

    /**
     * Same shape as the X share URL, using Reddit's url and title parameters.
     */
    private static String buildRedditShareUrl(String videoId) {
        String watchUrl = buildWatchUrl(videoId);
        return "https://www.reddit.com/submit?url=" + urlEncode(watchUrl) + "&title=" + urlEncode("YouTube");
    }

    /**
     * Returns null for null or blank input or when nothing matches; otherwise group 1 of the first
     * match only.
     */
    private static String firstMatch(String value, Pattern pattern) {
        if (value == null || value.isBlank()) {
            return null;
        }
        Matcher matcher = pattern.matcher(value);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Splits the raw query on "&" and each pair at its first "=", then decodes both sides. A later
     * duplicate key overwrites an earlier one, so "v=a&v=b" gives "b", and a key without "=" maps
     * to "". A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException,
     * which reaches the caller; resolveLocalAction turns it into null.
     */
    private static Map<String, String> readQuery(URI uri) {
        Map<String, String> out = new ConcurrentHashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isBlank()) {
                continue;
            }
            int idx = pair.indexOf('=');
            String key = idx >= 0 ? pair.substring(0, idx) : pair;
            String val = idx >= 0 ? pair.substring(idx + 1) : "";
            out.put(urlDecode(key), urlDecode(val));
        }
        return out;
    }

    /**
     * Trims, then cuts at the first "&", then "?", then "/", falling back to the default id when
     * the result is blank. Examples: " abc?t=1 " gives "abc"; "/abc" gives "", which becomes the
     * default. No other characters are filtered, so each output context does its own escaping.
     */
    private static String safeVideoId(String videoId) {
        if (videoId == null || videoId.isBlank()) {
            return DEFAULT_VIDEO_ID;
        }
        String cleaned = videoId.trim();
        int amp = cleaned.indexOf('&');
        if (amp >= 0) cleaned = cleaned.substring(0, amp);
        int q = cleaned.indexOf('?');
        if (q >= 0) cleaned = cleaned.substring(0, q);
        int slash = cleaned.indexOf('/');
        if (slash >= 0) cleaned = cleaned.substring(0, slash);
        return cleaned.isBlank() ? DEFAULT_VIDEO_ID : cleaned;
    }

    /**
     * Form encoding, so a space becomes "+"; null is encoded as "".
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }

    /**
     * Form decoding, so "+" becomes a space; null decodes to "".
     */
    private static String urlDecode(String value) {
        return URLDecoder.decode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * "&" is replaced first so that entities added by the later replacements are not escaped
     * again. Single quotes pass through, so the output belongs in double-quoted attributes, as
     * htmlAttribute produces.
     */
    private static String htmlEscape(String value) {
        return orEmpty(value)
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    private static String htmlAttribute(String value) {
        return "\"" + htmlEscape(value) + "\"";
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and line breaks are
     * not doubled again. Other control characters pass through unchanged.
     */
    private static String jsonEscape(String value) {
        return orEmpty(value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }

    // "<" is escaped so a value cannot close the surrounding <script> element.
    private static String jsString(String value) {
        // Example: a"b becomes "a\"b" including the outer quotes, ready to be placed as a JS
        // literal.
        return "\"" + jsonEscape(value).replace("<", "\\u003c") + "\"";
    }

    private static String unescapeJson(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        return value
            .replace("\\\"", "\"")
            .replace("\\/", "/")
            .replace("\\u0026", "&")
            .replace("\\n", " ")
            .replace("\\r", " ");
    }

    /**
     * Result of resolveLocalAction: a display title, the target URI, and two flags set per path
     * there and interpreted by the caller.
     */
    public static final class LocalAction {
        public final String title;
        public final URI uri;
        public final boolean openExternally;
        public final boolean allowSensitiveInApp;

        public LocalAction(String title, URI uri, boolean openExternally, boolean allowSensitiveInApp) {
            this.title = title;
            this.uri = uri;
            this.openExternally = openExternally;
            this.allowSensitiveInApp = allowSensitiveInApp;
        }
    }

    /**
     * One scrape result for a cleaned id. channelId and channelTitle are null when the patterns
     * found nothing, and fetchedAtMs is compared against META_TTL_MS for freshness.
     */
    public static final class VideoMeta {
        public final String videoId;
        public final String channelId;
        public final String channelTitle;
        public final long fetchedAtMs;

        public VideoMeta(String videoId, String channelId, String channelTitle, long fetchedAtMs) {
            this.videoId = videoId;
            this.channelId = channelId;
            this.channelTitle = channelTitle;
            this.fetchedAtMs = fetchedAtMs;
        }
    }
}
