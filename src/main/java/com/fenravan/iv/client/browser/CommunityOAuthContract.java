/*
 * Checks the server's JSON for the chat OAuth handshake against a strict contract and builds the
 * completion request. parseStart and parseProgress require an exact field set, success true and a
 * matching platform, then check each value. Any deviation becomes InvalidResponse, including
 * exceptions thrown by URI parsing or URL decoding. The state and proof pair is tied to the
 * platform by format, and the authorize URL must use the platform's own endpoint with only the
 * expected query parameters.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CommunityOAuthContract {
    private CommunityOAuthContract() {}

    /**
     * Carries one fixed message, so callers see the same error code whichever check failed.
     */
    static final class InvalidResponse extends IllegalArgumentException {
        InvalidResponse() { super("chat_oauth_invalid"); }
    }

    static VrrwCommunityApi.ChatOAuthStart parseStart(JsonObject root, String platform) {
        try {
            shape(root, platform, Set.of("success", "platform", "authorizeUrl", "state", "proof", "expiresInSeconds"));
            String state = string(root, "state");
            String proof = string(root, "proof");
            binding(platform, state, proof);
            JsonElement ttl = root.get("expiresInSeconds");
            require(ttl != null && ttl.isJsonPrimitive() && ttl.getAsJsonPrimitive().isNumber());
            double d = ttl.getAsDouble();
            // The lifetime must be a whole number of seconds from 30 to 600: 30.0 passes, while
            // 30.5 and 601 are rejected.
            require(Double.isFinite(d) && d == Math.rint(d) && d >= 30 && d <= 600);
            String authorizeUrl = string(root, "authorizeUrl");
            validateAuthorizeUrl(platform, authorizeUrl, state, proof);
            return new VrrwCommunityApi.ChatOAuthStart(authorizeUrl, state, proof, (int) d);
        } catch (RuntimeException ex) {
            throw new InvalidResponse();
        }
    }

    static VrrwCommunityApi.ChatOAuthProgress parseProgress(JsonObject root, String platform) {
        return parseProgress(root, platform, true);
    }

    /**
     * confirmationSubmitted says whether a user code went with the request; a connected reply is
     * accepted only when it did.
     */
    static VrrwCommunityApi.ChatOAuthProgress parseProgress(JsonObject root, String platform, boolean confirmationSubmitted) {
        try {
            shape(root, platform, Set.of("success", "platform", "pending", "connected", "confirmationRequired"));
            boolean pending = bool(root, "pending");
            boolean connected = bool(root, "connected");
            boolean confirmation = bool(root, "confirmationRequired");
            // Exactly one of pending and connected may be true, and a connected reply cannot still
            // ask for confirmation.
            require(pending != connected);
            require(!connected || !confirmation);
            require(!connected || confirmationSubmitted);
            return new VrrwCommunityApi.ChatOAuthProgress(pending, connected, confirmation);
        } catch (RuntimeException ex) {
            throw new InvalidResponse();
        }
    }

    static JsonObject completionPayload(String platform, String state, String proof, String code) {
        binding(platform, state, proof);
        require(code != null && code.length() <= 80);
        // Whitespace and hyphens are dropped and letters upper-cased; an empty result is allowed
        // and means a plain poll.
        code = code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        require(code.isEmpty() || code.matches("[A-F0-9]{20}"));
        JsonObject payload = new JsonObject();
        payload.addProperty("platform", platform);
        payload.addProperty("state", state);
        payload.addProperty("proof", proof);
        payload.addProperty("confirmationCode", code);
        return payload;
    }

    private static void binding(String platform, String state, String proof) {
        require("TWITCH".equals(platform) || "KICK".equals(platform));
        // Twitch states are 64 lowercase hex characters; Kick states are "kuc_" followed by 43
        // URL-safe base64 characters.
        require(state != null && state.matches("TWITCH".equals(platform) ? "[a-f0-9]{64}" : "kuc_[A-Za-z0-9_-]{43}"));
        require(proof != null && proof.matches("[A-Za-z0-9_-]{43}|[a-f0-9]{64}"));
        // The proof must differ from the state, because the state appears in the authorize URL and
        // that URL may not contain the proof.
        require(!state.equals(proof));
    }

    private static void validateAuthorizeUrl(String platform, String value, String state, String proof) {
        // The proof is rejected anywhere in the raw URL here, and again in each decoded query
        // value below.
        require(value.length() <= 4096 && !value.contains(proof));
        URI uri = URI.create(value);
        boolean twitch = "TWITCH".equals(platform);
        require("https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getPort() == -1 && uri.getFragment() == null);
        require((twitch ? "id.twitch.tv" : "id.kick.com").equals(uri.getHost()));
        require((twitch ? "/oauth2/authorize" : "/oauth/authorize").equals(uri.getRawPath()));
        Map<String, String> q = query(uri.getRawQuery());
        require(q.values().stream().noneMatch(part -> part.contains(proof)));
        Set<String> allowed = twitch
            ? Set.of("client_id", "redirect_uri", "response_type", "state", "scope", "force_verify")
            : Set.of("client_id", "redirect_uri", "response_type", "state", "scope", "code_challenge", "code_challenge_method");
        // Unknown parameters fail here, but missing ones are caught only by the specific checks
        // that follow.
        require(allowed.containsAll(q.keySet()));
        require("code".equals(q.get("response_type")) && state.equals(q.get("state")));
        require(q.getOrDefault("client_id", "").matches("[A-Za-z0-9_-]{1,160}"));
        // A missing redirect_uri becomes an empty URI with no scheme, so the next check fails.
        URI redirect = URI.create(q.getOrDefault("redirect_uri", ""));
        require("https".equals(redirect.getScheme()) && Set.of("www.community-site.example", "community-site.example").contains(redirect.getHost()));
        require(redirect.getUserInfo() == null && redirect.getPort() == -1 && redirect.getRawQuery() == null && redirect.getFragment() == null);
        require((twitch ? "/_functions/twitchOAuthCallback" : "/_functions/kickOAuthCallback").equals(redirect.getRawPath()));
        String scope = q.getOrDefault("scope", "");
        // Splitting on single spaces means a doubled or leading space adds an empty token, which
        // fails the exact set comparison; the order of tokens does not matter.
        Set<String> tokens = new HashSet<>(List.of(scope.split(" ")));
        require(tokens.equals(twitch ? Set.of("user:write:chat") : Set.of("user:read", "chat:write")));
        // Twitch may omit force_verify, but if it is present it must be "true"; Kick must use an
        // S256 PKCE challenge of 43 URL-safe characters.
        if (twitch) require(!q.containsKey("force_verify") || "true".equals(q.get("force_verify")));
        else require("S256".equals(q.get("code_challenge_method")) && q.getOrDefault("code_challenge", "").matches("[A-Za-z0-9_-]{43}"));
    }

    private static Map<String, String> query(String raw) {
        require(raw != null && !raw.isEmpty());
        Map<String, String> out = new HashMap<>();
        // The -1 limit keeps trailing empty parts, so "a=1&" yields an empty part that fails the
        // key check.
        for (String part : raw.split("&", -1)) {
            int equals = part.indexOf('=');
            require(equals > 0);
            String key = URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8);
            // A repeated key fails rather than letting one value shadow another.
            require(out.putIfAbsent(key, value) == null);
        }
        return out;
    }

    private static void shape(JsonObject root, String platform, Set<String> fields) {
        // The key set must match exactly: extra fields and missing fields both fail.
        require(root != null && root.keySet().equals(fields));
        require(bool(root, "success") && platform.equals(string(root, "platform")));
    }

    private static String string(JsonObject root, String name) {
        JsonElement element = root.get(name);
        require(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString());
        return element.getAsString();
    }

    private static boolean bool(JsonObject root, String name) {
        JsonElement element = root.get(name);
        require(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean());
        return element.getAsBoolean();
    }

    private static void require(boolean value) {
        if (!value) throw new InvalidResponse();
    }
}
