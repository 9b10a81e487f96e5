package com.fenravan.iv.client.browser;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Serves the official player pages from a loopback-only HTTP server on an ephemeral port. */
public final class CommunityPlayerLocalServer {
    /**
     * The same literal is used for binding, for the Host header check and for building URLs, so
     * all three must agree.
     */
    private static final String HOST = "127.0.0.1";
    private static HttpServer server;
    private static ExecutorService executor;
    /**
     * -1 means the server is not running, and isPlayerUrl then rejects everything.
     */
    private static int port = -1;

    private CommunityPlayerLocalServer() {}

    /**
     * An invalid channel becomes an empty channel parameter, which renders the unavailable
     * message; any language other than "de" becomes "en".
     */
    public static synchronized String playerUrl(String platform, String channel, String language) {
        ensureStarted();
        String normalizedPlatform = normalizePlatform(platform);
        String login = validChannel(normalizedPlatform, channel);
        return "http://" + HOST + ':' + port + "/player/" + normalizedPlatform
                + "?channel=" + login + "&lang=" + ("de".equals(language) ? "de" : "en");
    }

    /**
     * Only a case-insensitive "TWITCH" maps to TWITCH; anything else, including null, maps to
     * KICK.
     */
    public static String normalizePlatform(String platform) {
        return "TWITCH".equalsIgnoreCase(platform) ? "TWITCH" : "KICK";
    }

    /**
     * The channel is trimmed and lowercased, then must match the platform pattern entirely,
     * otherwise "" is returned. Example: " Some_Name " gives "some_name"; "a-b" is accepted for
     * KICK but gives "" for Twitch.
     */
    public static String validChannel(String platform, String channel) {
        String login = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
        String pattern = "TWITCH".equals(normalizePlatform(platform))
                ? "[a-z0-9_]{1,25}" : "[a-z0-9_-]{1,100}";
        return login.matches(pattern) ? login : "";
    }

    /**
     * A malformed URL makes URI.create throw, which yields false. The scheme, host, port and exact
     * path must all match, user info must be absent, and the query is not checked.
     */
    public static synchronized boolean isPlayerUrl(String url) {
        if (url == null || port < 0) { return false; }
        try {
            URI uri = URI.create(url);
            return "http".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == port
                    && uri.getUserInfo() == null
                    && ("/player/TWITCH".equals(uri.getPath()) || "/player/KICK".equals(uri.getPath()));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static synchronized void ensureStarted() {
        if (server != null) { return; }
        try {
            // Port 0 lets the OS choose a free port; the backlog is 4 pending connections.
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 4);
            // Daemon threads keep the pool from holding the JVM open.
            executor = Executors.newFixedThreadPool(2, work -> {
                Thread thread = new Thread(work, "vrrw-official-player-http");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            // The context matches the /player/ prefix, but serve accepts only the two exact player
            // paths.
            created.createContext("/player/", CommunityPlayerLocalServer::serve);
            // The port is recorded before start so that serve and playerUrl see the real value.
            port = created.getAddress().getPort();
            created.start();
            server = created;
            Runtime.getRuntime().addShutdownHook(new Thread(CommunityPlayerLocalServer::stop, "vrrw-player-stop"));
        } catch (IOException error) {
            // A bind failure surfaces as an unchecked exception from playerUrl.
            throw new IllegalStateException("Official player host unavailable", error);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            List<String> hostHeaders = exchange.getRequestHeaders().get("Host");
            // A missing or repeated Host header becomes "", which fails the check below. For
            // example, "localhost:<port>" is also refused with 403.
            String host = hostHeaders != null && hostHeaders.size() == 1 ? hostHeaders.getFirst() : "";
            String path = exchange.getRequestURI().getPath();
            if (!(HOST + ':' + port).equals(host)
                    || !exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                send(exchange, 403, "Forbidden");
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                send(exchange, 405, "Method not allowed");
                return;
            }
            if (!"/player/TWITCH".equals(path) && !"/player/KICK".equals(path)) {
                send(exchange, 404, "Not found");
                return;
            }
            String platform = path.endsWith("/TWITCH") ? "TWITCH" : "KICK";
            String channel = "";
            String language = "en";
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                // The raw query is split on "&"; pieces without "=" are skipped, and a later
                // channel or lang value overrides an earlier one. A malformed percent escape makes
                // URLDecoder throw IllegalArgumentException, which produces the 400 response.
                for (String parameter : query.split("&")) {
                    String[] pair = parameter.split("=", 2);
                    if (pair.length != 2) { continue; }
                    String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                    if ("channel".equals(pair[0])) { channel = validChannel(platform, value); }
                    if ("lang".equals(pair[0]) && "de".equals(value)) { language = "de"; }
                }
            }
            send(exchange, 200, html(platform, channel, language));
        } catch (IllegalArgumentException error) {
            send(exchange, 400, "Bad request");
        } finally {
            // The exchange is closed on every path, including after an IOException from send.
            exchange.close();
        }
    }

    /**
     * Every response, errors included, carries the same headers. The content security policy
     * allows only inline script and style, the Twitch embed script and the two player frame
     * origins. Content-Length uses the UTF-8 byte count, because the German text contains a
     * non-ASCII character.
     */
    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "text/html; charset=utf-8");
        headers.set("Cache-Control", "no-store");
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("Referrer-Policy", "strict-origin-when-cross-origin");
        headers.set("Content-Security-Policy", "default-src 'none'; script-src 'unsafe-inline' "
                + "https://player.twitch.tv; style-src 'unsafe-inline'; frame-src https://player.twitch.tv "
                + "https://player.kick.com; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String html(String platform, String channel, String language) {
        boolean twitch = "TWITCH".equals(normalizePlatform(platform));
        // The channel is validated again here, so only pattern-matching names are concatenated
        // into the markup, and an empty result shows the unavailable message.
        String login = validChannel(platform, channel);
        String waiting = "de".equals(language) ? "Der Stream ist gerade nicht verfügbar."
                : "The stream is currently unavailable.";
        String player;
        if (login.isEmpty()) {
            player = "<div class=\"empty\">" + waiting + "</div>";
        } else if (twitch) {
            player = "<div id=\"player\"></div>"
                    + "<script src=\"https://player.twitch.tv/js/embed/v1.js\"></script>"
                    + "<script>new Twitch.Player('player',{channel:'" + login
                    + "',parent:['127.0.0.1'],width:'100%',height:'100%',autoplay:true,muted:true});</script>";
        } else {
            player = "<iframe title=\"KICK official video player\" src=\"https://player.kick.com/" + login
                    + "?autoplay=true&muted=true\" allow=\"autoplay; fullscreen; picture-in-picture\" allowfullscreen></iframe>";
        }
        return "<!doctype html><html lang=\"" + ("de".equals(language) ? "de" : "en") + "\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>VRRW " + (twitch ? "Twitch" : "KICK") + " Player</title>"
                + "<style>html,body,#player,iframe{margin:0;padding:0;border:0;width:100%;height:100%;overflow:hidden}"
                + (twitch ? "html,body,#player{min-width:400px;min-height:300px}" : "")
                + "html{background:#090b10;color:#e9edf6;font:14px sans-serif}"
                + ".empty{height:100%;display:grid;place-items:center;text-align:center;padding:16px;box-sizing:border-box}"
                + "</style></head><body>" + player + "</body></html>";
    }

    /**
     * Clearing the fields and the port lets a later playerUrl call start a fresh server on a new
     * port.
     */
    static synchronized void stop() {
        if (server != null) { server.stop(0); }
        if (executor != null) { executor.shutdownNow(); }
        executor = null;
        server = null;
        port = -1;
    }
}
