/*
 * Pushes a player's alliance rank to a remote HTTP backend as a JSON POST. autoConfigure gathers
 * the shared secret and group slug from environment variables, system properties or a properties
 * file and passes them to configure. configure stores them in volatile static fields and turns
 * sending on only when a secret exists. syncRank reads those fields and, when enabled, sends the
 * request on a background task, so it has no effect until configuration runs; failures are only
 * logged.
 */
package com.fenravan.iv.server;

import com.google.gson.JsonObject;
import com.fenravan.iv.diplomacy.AllianceRank;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pusht Allianz-Rang-Wechsel aus der IV-Mod an das Wix-Backend.
 *
 * <p>Voraussetzung: Secret `VRRW_SERVER_SYNC_SECRET` ist in {@code iv-wix-sync.properties}
 * (im Server-Working-Dir) oder als Environment-Variable gesetzt. Ohne Secret bleibt der
 * Service deaktiviert (kein HTTP-Call) — die Mod funktioniert trotzdem normal, nur ohne
 * Auto-Push in die Wix-Web-Welt.
 *
 * <p>Endpoint: POST {BASE_URL}/syncAllianceRank
 * Body: { mcUsername, groupSlug, rankKey }
 * Header: X-VRRW-Server-Sync-Secret: <secret>
 */
public final class WixRankSyncService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixRankSyncService.class);
    private static final String BASE_URL = "https://www.backend.example/_functions";
    /**
     * One shared client for every sync; its 10-second connect limit pairs with the 10-second
     * per-request timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Volatile so that background tasks started by syncRank see the latest configuration.
     */
    private static volatile String syncSecret = "";
    private static volatile String defaultGroupSlug = "";
    private static volatile boolean enabled = false;

    private WixRankSyncService() {}

    /**
     * Null arguments become empty strings; enable=true with an empty secret still leaves the
     * service disabled.
     */
    public static void configure(String secret, String groupSlug, boolean enable) {
        WixRankSyncService.syncSecret = secret == null ? "" : secret;
        WixRankSyncService.defaultGroupSlug = groupSlug == null ? "" : groupSlug;
        WixRankSyncService.enabled = enable && !WixRankSyncService.syncSecret.isEmpty();
        LOGGER.info("[WixRankSync] configured: enabled={} groupSlug={}",
                WixRankSyncService.enabled, WixRankSyncService.defaultGroupSlug);
    }

    /**
     * Liest Konfiguration aus System-Properties + Environment + iv-wix-sync.properties im Working-Dir.
     *
     * <p>Prioritaet (hoechste zuerst):
     * <ol>
     *   <li>Environment Variable {@code VRRW_SERVER_SYNC_SECRET}</li>
     *   <li>System Property {@code -Dvrrw.sync.secret=...}</li>
     *   <li>Datei {@code iv-wix-sync.properties} im Server-Working-Dir, sonst in {@code config/} (Key: {@code vrrw.sync.secret})</li>
     * </ol>
     * Group-Slug analog: Env {@code VRRW_SERVER_GROUP_SLUG}, Property {@code vrrw.sync.groupSlug},
     * file Key {@code vrrw.sync.groupSlug}, Default {@code vrrw-public-server}.
     */
    public static void autoConfigure() {
        // Each value comes from the first source that gives a non-blank string after trimming:
        // environment first, then system property, then file.
        String secret = trimOrEmpty(System.getenv("VRRW_SERVER_SYNC_SECRET"));
        String groupSlug = trimOrEmpty(System.getenv("VRRW_SERVER_GROUP_SLUG"));

        // System properties safety net (-Dvrrw.sync.secret=...)
        if (secret.isEmpty()) secret = trimOrEmpty(System.getProperty("vrrw.sync.secret"));
        if (groupSlug.isEmpty()) groupSlug = trimOrEmpty(System.getProperty("vrrw.sync.groupSlug"));

        // File fallback
        if (secret.isEmpty() || groupSlug.isEmpty()) {
            // The working directory is checked before config/. Only the first existing file is
            // read, and only while a value is still missing.
            Path cfgPath = Paths.get("iv-wix-sync.properties");
            if (!Files.exists(cfgPath)) cfgPath = Paths.get("config", "iv-wix-sync.properties");
            if (Files.exists(cfgPath)) {
                try (InputStream in = Files.newInputStream(cfgPath)) {
                    Properties props = new Properties();
                    props.load(in);
                    if (secret.isEmpty()) secret = trimOrEmpty(props.getProperty("vrrw.sync.secret"));
                    if (groupSlug.isEmpty()) groupSlug = trimOrEmpty(props.getProperty("vrrw.sync.groupSlug"));
                    LOGGER.info("[WixRankSync] loaded config from {}", cfgPath.toAbsolutePath());
                } catch (IOException e) {
                    // A read error keeps the values found so far, and the secret check below then
                    // decides.
                    LOGGER.warn("[WixRankSync] failed to read {}: {}", cfgPath, e.getMessage());
                }
            }
        }

        // Without a secret the slug is still stored, but sending stays off.
        if (secret.isEmpty()) {
            LOGGER.info("[WixRankSync] no secret configured — rank sync disabled. "
                    + "Set VRRW_SERVER_SYNC_SECRET env var or iv-wix-sync.properties to enable.");
            configure("", groupSlug, false);
            return;
        }
        // The default slug applies only once a secret has been found.
        if (groupSlug.isEmpty()) groupSlug = "vrrw-public-server";
        configure(secret, groupSlug, true);
    }

    private static String trimOrEmpty(String s) { return s == null ? "" : s.trim(); }

    public static boolean isEnabled() { return enabled; }

    /**
     * Sync asynchron — kehrt sofort zurück, blockiert nicht den Server-Tick.
     */
    public static void syncRank(String mcUsername, AllianceRank rank) {
        // Silently skips the call when disabled, when the name is null or empty, when rank is
        // null, or when no group slug is set.
        if (!enabled) return;
        if (mcUsername == null || mcUsername.isEmpty() || rank == null) return;
        if (defaultGroupSlug == null || defaultGroupSlug.isEmpty()) return;

        // runAsync without an executor runs on the common ForkJoinPool, so the blocking send below
        // holds one of its threads for up to the timeout.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("mcUsername", mcUsername);
                body.addProperty("groupSlug", defaultGroupSlug);
                // The rank is sent as its enum constant name.
                body.addProperty("rankKey", rank.name());

                HttpRequest req = HttpRequest.newBuilder(URI.create(BASE_URL + "/syncAllianceRank"))
                        .header("Content-Type", "application/json")
                        .header("X-VRRW-Server-Sync-Secret", syncSecret)
                        .timeout(Duration.ofSeconds(10))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                // Any 2xx status counts as success; other statuses log at most the first 200
                // characters of the response body.
                if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                    LOGGER.debug("[WixRankSync] {} -> {} ok", mcUsername, rank.name());
                } else {
                    LOGGER.warn("[WixRankSync] {} -> {} failed (status {}): {}",
                            mcUsername, rank.name(), resp.statusCode(),
                            resp.body() != null ? resp.body().substring(0, Math.min(200, resp.body().length())) : "");
                }
            } catch (Exception e) {
                // Exceptions, timeouts included, are logged and dropped; the request is never
                // retried.
                LOGGER.warn("[WixRankSync] {} -> {} exception: {}", mcUsername, rank.name(), e.getMessage());
            }
        });
    }
}
