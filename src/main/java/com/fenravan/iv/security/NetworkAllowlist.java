/*
 * Decides which network addresses the mod may talk to. A backend base URL collapses to the fixed
 * production URL unless it is a loopback address whose path is /_functions and the
 * iv.backend.allowLocalOverride system property is true. A projector URL passes only if it is
 * HTTPS on a listed host. Both public checks parse with URI.create and treat a parse failure as
 * rejection, and both lowercase scheme and host first, so input case never matters.
 */
package com.fenravan.iv.security;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public final class NetworkAllowlist {
    public static final String PRODUCTION_BACKEND_BASE = "https://www.backend.example/_functions";

    /**
     * Exact host names only; a subdomain such as api.backend.example does not match because
     * lookups use Set.contains.
     */
    private static final Set<String> BACKEND_HOSTS = Set.of("backend.example", "www.backend.example");
    private static final Set<String> PROJECTOR_HOSTS = Set.of(
            "backend.example",
            "www.backend.example",
            "static.wixstatic.com",
            "media.wixstatic.com",
            "video.wixstatic.com",
            "static.parastorage.com",
            "youtube.com",
            "www.youtube.com",
            "m.youtube.com",
            "youtu.be",
            "youtube-nocookie.com",
            "www.youtube-nocookie.com",
            "img.youtube.com",
            "i.ytimg.com",
            "accounts.google.com",
            "apis.google.com",
            "www.google.com",
            "text.pollinations.ai",
            "image.pollinations.ai",
            "kick.com",
            "www.kick.com",
            "player.kick.com"
    );

    private NetworkAllowlist() {
    }

    public static String normalizeBackendBaseUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank() || value.contains("DEINE-DOMAIN")) {
            return PRODUCTION_BACKEND_BASE;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        try {
            URI uri = URI.create(value);
            if (isProductionBackend(uri)) {
                return PRODUCTION_BACKEND_BASE;
            }
            // The loopback form is returned exactly as typed, port included, and only while the
            // system property is true; otherwise it falls through to the production base.
            if (allowLocalBackendOverride() && isLoopbackBackend(uri)) {
                return value;
            }
            return PRODUCTION_BACKEND_BASE;
        } catch (IllegalArgumentException ignored) {
            return PRODUCTION_BACKEND_BASE;
        }
    }

    public static boolean isAllowedProjectorUrl(String raw) {
        if (raw == null) {
            return false;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return true;
        }
        if (value.length() > 2048) {
            return false;
        }
        try {
            URI uri = URI.create(value);
            String scheme = lower(uri.getScheme());
            String host = lower(uri.getHost());
            if (!"https".equals(scheme) || host.isBlank()) {
                return false;
            }
            if (uri.getUserInfo() != null || uri.getPort() != -1) {
                return false;
            }
            return PROJECTOR_HOSTS.contains(host);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Query, fragment, credentials and any explicit port all disqualify; after normalizePath the
     * path must be empty, "/" or "/_functions".
     */
    private static boolean isProductionBackend(URI uri) {
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        String path = normalizePath(uri.getPath());
        return "https".equals(scheme)
                && BACKEND_HOSTS.contains(host)
                && uri.getUserInfo() == null
                && uri.getPort() == -1
                && uri.getQuery() == null
                && uri.getFragment() == null
                && (path.isEmpty() || "/".equals(path) || "/_functions".equals(path));
    }

    private static boolean isLoopbackBackend(URI uri) {
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        String path = normalizePath(uri.getPath());
        return ("http".equals(scheme) || "https".equals(scheme))
                && isLoopbackHost(host)
                && uri.getUserInfo() == null
                && uri.getQuery() == null
                && uri.getFragment() == null
                && "/_functions".equals(path);
    }

    private static boolean allowLocalBackendOverride() {
        return Boolean.getBoolean("iv.backend.allowLocalOverride");
    }

    /**
     * Compared against the host string from URI.getHost(); both bracketed and unbracketed IPv6
     * loopback spellings are listed.
     */
    private static boolean isLoopbackHost(String host) {
        return "localhost".equals(host)
                || "127.0.0.1".equals(host)
                || "::1".equals(host)
                || "[::1]".equals(host);
    }

    /**
     * Strips trailing slashes but keeps a lone "/": "/_functions/" becomes "/_functions" and "/"
     * stays "/".
     */
    private static String normalizePath(String raw) {
        String value = raw == null ? "" : raw.trim();
        while (value.endsWith("/") && value.length() > 1) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
