/*
 * Fetches the signed-in member's group list from the backend and hands it to a callback on the
 * game thread. fetch checks that the expected member is still the current session three times:
 * before starting, on the worker before sending, and on the game thread before delivering. A
 * logout or account switch at any of these stages turns the result into "member_changed". The
 * response body is size-capped, then parse validates it strictly and deduplicates groups by id.
 * Any failure reaches the callback as a short error code, never as an exception.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.GameplayNetworkGate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;

/** Reads the signed-in member's group membership without contacting Wix from the game thread. */
public final class MyGroupsApiService {
    /**
     * Redirects are not followed, so a 3xx answer fails the 200 check and becomes an error code.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private MyGroupsApiService() {}

    /** The signed-in member's session value used as Bearer token, or empty when logged out. */
    public static String currentMemberSession() {
        String token = WixGroupsApiService.getMemberId();
        // The member id itself serves as the token. isLoggedIn must be exactly TRUE, so null or
        // false yields the empty string.
        return Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn()) && token != null ? token : "";
    }

    /** Fetches the player's membership from {@code GET /modMyGroups} with the Bearer token. */
    public static void fetch(String expectedMember, BiConsumer<List<MyGroupsEntry>, String> callback) {
        if (expectedMember == null || expectedMember.isBlank()
                || !expectedMember.equals(currentMemberSession())) {
            // Even this immediate rejection goes through execute, so the callback always runs on
            // the game thread.
            Minecraft.getInstance().execute(() -> callback.accept(null, "member_changed"));
            return;
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                if (!expectedMember.equals(currentMemberSession())) {
                    return new Result(null, "member_changed");
                }
                // When the gameplay gate refuses network use, no request is sent and the caller
                // gets "network_deferred".
                if (!GameplayNetworkGate.allowNetworkRequest()) {
                    return new Result(null, "network_deferred");
                }
                HttpRequest request = HttpRequest.newBuilder(URI.create(WixGroupsApiService.getBaseUrl() + "/modMyGroups"))
                        .timeout(Duration.ofSeconds(25))
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + expectedMember)
                        .GET()
                        .build();
                HttpResponse<String> response = SafeHttp.send(HTTP, request, 1024 * 1024L);
                if (response.statusCode() != 200) {
                    return new Result(null, errorForResponse(response.statusCode(), response.body()));
                }
                return new Result(parse(response.statusCode(), response.body()), null);
            } catch (Exception ignored) {
                return new Result(null, "memberships_unavailable");
            }
        }).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            // The account may have changed while the request ran; in that case the result is
            // discarded and the callback gets "member_changed".
            if (!expectedMember.equals(currentMemberSession())) {
                callback.accept(null, "member_changed");
                return;
            }
            callback.accept(result.groups(), result.error());
        }));
    }

    static List<MyGroupsEntry> parse(int statusCode, String json) {
        if (statusCode != 200 || json == null || json.length() > 1024 * 1024) {
            throw new IllegalArgumentException("memberships_unavailable");
        }
        var parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("invalid_memberships");
        JsonObject root = parsed.getAsJsonObject();
        // Both success and complete must be literal JSON true, and a list of more than 200 groups
        // is rejected outright.
        if (!trueFlag(root, "success") || !trueFlag(root, "complete") || !root.has("groups")
                || !root.get("groups").isJsonArray() || root.getAsJsonArray("groups").size() > 200) {
            throw new IllegalArgumentException("incomplete_memberships");
        }
        LinkedHashMap<String, MyGroupsEntry> unique = new LinkedHashMap<>();
        for (JsonElement item : root.getAsJsonArray("groups")) {
            if (!item.isJsonObject()) throw new IllegalArgumentException("invalid_membership");
            JsonObject object = item.getAsJsonObject();
            String id = string(object, "id", 128, true);
            String slug = string(object, "slug", 300, true);
            // Both flags must be present as JSON booleans, so a missing flag rejects the whole
            // response instead of defaulting to false.
            if (!object.has("isOwner") || !object.get("isOwner").isJsonPrimitive()
                    || !object.getAsJsonPrimitive("isOwner").isBoolean()
                    || !object.has("isPublic") || !object.get("isPublic").isJsonPrimitive()
                    || !object.getAsJsonPrimitive("isPublic").isBoolean()) {
                throw new IllegalArgumentException("invalid_membership_flags");
            }
            MyGroupsEntry entry = new MyGroupsEntry(
                    id,
                    string(object, "name", 200, false),
                    slug,
                    string(object, "imageUrl", 2048, false),
                    trueFlag(object, "isPublic"),
                    trueFlag(object, "isOwner"));
            // Keys are the ids after MyGroupsEntry strips them. A repeated id with identical
            // fields collapses into its first occurrence, while a repeated id with different
            // fields rejects the response. The map keeps groups in the order they first appear.
            MyGroupsEntry previous = unique.putIfAbsent(entry.id(), entry);
            if (previous != null && !previous.equals(entry)) {
                throw new IllegalArgumentException("inconsistent_membership");
            }
        }
        return List.copyOf(unique.values());
    }

    private static boolean trueFlag(JsonObject object, String name) {
        // Only a JSON boolean true counts; the string "true" or the number 1 returns false.
        return object.has(name) && object.get(name).isJsonPrimitive()
                && object.getAsJsonPrimitive(name).isBoolean()
                && object.get(name).getAsBoolean();
    }

    /**
     * Maps the error body of a non-200 {@code /modMyGroups} response to one of the
     * known error codes, otherwise {@code memberships_unavailable}.
     */
    private static String safeError(String body) {
        if (body == null || body.length() > 1024 * 1024) return "memberships_unavailable";
        try {
            // Only the three listed codes pass through. A body that is not an object, has no error
            // field, or names another code becomes "memberships_unavailable".
            String code = JsonParser.parseString(body).getAsJsonObject().get("error").getAsString();
            return Set.of("age_verification_required", "community_opt_in_required", "age_verification_unavailable")
                    .contains(code) ? code : "memberships_unavailable";
        } catch (Exception ignored) {
            return "memberships_unavailable";
        }
    }

    static String errorForResponse(int statusCode, String body) {
        // A 401 maps to "auth_required" without reading the body; every other non-200 status goes
        // through safeError.
        return statusCode == 401 ? "auth_required" : safeError(body);
    }

    private static String string(JsonObject object, String name, int maxLength, boolean required) {
        // A missing field and an explicit JSON null are treated alike: an empty string for
        // optional fields and a rejection for required ones.
        if (!object.has(name) || object.get(name).isJsonNull()) {
            if (required) throw new IllegalArgumentException("missing_membership_field");
            return "";
        }
        if (!object.get(name).isJsonPrimitive() || !object.getAsJsonPrimitive(name).isString()) {
            throw new IllegalArgumentException("invalid_membership_field");
        }
        String value = object.get(name).getAsString();
        // Length is checked on the raw value, before MyGroupsEntry strips it, so a 129-character
        // id fails even if it ends in spaces.
        if (value.length() > maxLength || required && value.isBlank()) {
            throw new IllegalArgumentException("invalid_membership_field");
        }
        return value;
    }

    /**
     * Holds groups with a null error on success, or null groups with an error code otherwise.
     */
    private record Result(List<MyGroupsEntry> groups, String error) {}
}
