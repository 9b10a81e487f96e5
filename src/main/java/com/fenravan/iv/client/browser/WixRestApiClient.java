/*
 * Talks to Wix's social-groups REST API to list and create groups and to read and post feed items,
 * and to a site-function endpoint to join a group. Public methods build the JSON, then hand the
 * path and body to asyncGet or asyncPost. Those run the request on a CompletableFuture worker
 * thread, attaching the OAuth token and site id from WixOAuthService. They then pass the parsed
 * object or an error string back on the Minecraft client thread through execute. joinGroup follows
 * the same worker-to-client-thread path but posts to the site-function base without OAuth headers.
 * Missing or mistyped response fields become defaults instead of errors.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Wix REST API for group operations.
 * 
 * Two auth methods:
 *   1. OAuth access token (for Wix REST API calls)
 *   2. Velo endpoints (for member-aware join)
 */
public final class WixRestApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixRestApiClient.class);
    private static final String BASE = "https://www.wixapis.com";
    /**
     * Base for postVelo; requests to it carry no bearer token, site-id or Accept header.
     */
    private static final String VELO_BASE = "https://www.modsite.example/_functions";
    /**
     * One client is shared by every request; redirects are never followed, so a 3xx response comes
     * back as the final response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NEVER).build();

    private WixRestApiClient() {}

    // ===== Groups =====

    public interface GroupsCallback { void onResult(List<WixGroupsApiService.GroupInfo> groups, String error); }
    /**
     * On success posts is filled and error is null; on failure posts is empty and error holds a
     * message.
     */
    public interface FeedCallback { void onResult(List<GroupData.GroupPost> posts, String error); }
    public interface ActionCallback { void onResult(boolean success); }
    /**
     * slug is empty whenever success is false or the created group had no slug.
     */
    public interface CreateCallback { void onResult(boolean success, String slug); }

    /** List groups using Wix REST API. */
    public static void listGroups(GroupsCallback callback) {
        asyncGet("/social-groups-proxy/groups/v2/groups", result -> {
            List<WixGroupsApiService.GroupInfo> groups = new ArrayList<>();
            // A response without a "groups" key still counts as success and yields an empty list
            // with a null error.
            if (result.has("groups")) {
                for (JsonElement el : result.getAsJsonArray("groups")) {
                    // Entries that are null or not objects are skipped instead of failing the
                    // whole list.
                    if (el == null || !el.isJsonObject()) continue;
                    JsonObject g = el.getAsJsonObject();

                    // The name falls back to "title", then to "Unnamed", when a field is absent or
                    // not a primitive.
                    String name = g.has("name") && g.get("name").isJsonPrimitive()
                        ? g.get("name").getAsString()
                        : (g.has("title") && g.get("title").isJsonPrimitive() ? g.get("title").getAsString() : "Unnamed");

                    String logoUrl = "";
                    // Any error while reading the logo leaves logoUrl empty and keeps the group in
                    // the list.
                    try {
                        if (g.has("details") && g.get("details").isJsonObject()) {
                            JsonObject details = g.getAsJsonObject("details");
                            if (details.has("logo") && details.get("logo").isJsonObject()) {
                                JsonObject logo = details.getAsJsonObject("logo");
                                if (logo.has("mediaId") && logo.get("mediaId").isJsonPrimitive()) {
                                    String mid = logo.get("mediaId").getAsString();
                                    if (mid != null && !mid.isEmpty()) {
                                        logoUrl = "https://static.wixstatic.com/media/" + mid;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) { /* ignore logo extraction errors */ }

                    // Arguments are id, name, slug, an empty string, member count (0 if absent),
                    // logo URL, and a flag that is true only when privacyStatus is exactly
                    // "PUBLIC".
                    groups.add(new WixGroupsApiService.GroupInfo(
                        g.has("id") && g.get("id").isJsonPrimitive() ? g.get("id").getAsString() : "", name,
                        g.has("slug") && g.get("slug").isJsonPrimitive() ? g.get("slug").getAsString() : "",
                        "",
                        g.has("memberCount") && g.get("memberCount").isJsonPrimitive() ? g.get("memberCount").getAsInt() : 0,
                        logoUrl,
                        g.has("privacyStatus") && g.get("privacyStatus").isJsonPrimitive() && "PUBLIC".equals(g.get("privacyStatus").getAsString())
                    ));
                }
            }
            callback.onResult(groups, null);
        }, error -> callback.onResult(Collections.emptyList(), error));
    }

    /** Create a new group using Wix REST API. */
    public static void createGroup(String name, boolean isPublic, CreateCallback callback) {
        // Request shape is {"group":{"name","privacyStatus","description"}}, with privacyStatus
        // either "PUBLIC" or "PRIVATE".
        JsonObject body = new JsonObject();
        JsonObject group = new JsonObject();
        group.addProperty("name", name);
        group.addProperty("privacyStatus", isPublic ? "PUBLIC" : "PRIVATE");
        group.addProperty("description", "Created from Intelligent Villagers Mod");
        body.add("group", group);

        // asyncPost does not check the status code, so success here rests only on the response
        // holding a "group" key.
        asyncPost("/social-groups-proxy/groups/v2/groups", body, result -> {
            if (result.has("group")) {
                JsonObject g = result.getAsJsonObject("group");
                callback.onResult(true, g.has("slug") ? g.get("slug").getAsString() : "");
            } else {
                callback.onResult(false, "");
            }
        }, error -> callback.onResult(false, ""));
    }

    // ===== Feed =====

    /** Fetch feed items using Wix REST API. */
    public static void listFeedItems(String groupId, int limit, FeedCallback callback) {
        // groupId and limit are concatenated into the path and query as they are, without
        // encoding.
        asyncGet("/social-groups/v2/groups/" + groupId + "/feed-items?limit=" + limit, result -> {
            List<GroupData.GroupPost> posts = new ArrayList<>();
            // A missing "feedItems" key yields an empty list reported as success.
            JsonArray items = result.has("feedItems") ? result.getAsJsonArray("feedItems") : null;
            if (items != null) {
                for (JsonElement el : items) {
                    JsonObject item = el.getAsJsonObject();
                    String content = extractFeedContent(item);
                    // The author is createdBy.name, or "Unknown" when either level is absent.
                    String author = item.has("createdBy") && item.getAsJsonObject("createdBy").has("name")
                        ? item.getAsJsonObject("createdBy").get("name").getAsString() : "Unknown";
                    // The timestamp is passed on as the raw "_createdDate" string, or empty if
                    // absent.
                    String time = item.has("_createdDate") ? item.get("_createdDate").getAsString() : "";
                    posts.add(new GroupData.GroupPost(author, time, content, null, "0", "0"));
                }
            }
            callback.onResult(posts, null);
        }, error -> callback.onResult(Collections.emptyList(), error));
    }

    /** Create a text post in a group feed using Wix REST API. */
    public static void createFeedItem(String groupId, String content, ActionCallback callback) {
        // The post body is a rich-content document holding one PARAGRAPH node with one TEXT child,
        // the shape that extractFeedContent's node walk reads back.
        JsonObject body = new JsonObject();
        JsonObject feedItem = new JsonObject();

        // Create Ricos content body
        JsonObject bodyContent = new JsonObject();
        JsonArray nodes = new JsonArray();
        JsonObject para = new JsonObject();
        para.addProperty("type", "PARAGRAPH");
        // Fixed ids "p1" and "t1" are enough because the document has exactly one node at each
        // level.
        para.addProperty("id", "p1");
        JsonArray paraNodes = new JsonArray();
        JsonObject text = new JsonObject();
        text.addProperty("type", "TEXT");
        text.addProperty("id", "t1");
        text.add("nodes", new JsonArray());
        JsonObject textData = new JsonObject();
        // The text is sent unchanged with an empty decorations array, so it posts as unstyled
        // plain text.
        textData.addProperty("text", content);
        textData.add("decorations", new JsonArray());
        text.add("textData", textData);
        paraNodes.add(text);
        para.add("nodes", paraNodes);
        nodes.add(para);
        bodyContent.add("nodes", nodes);
        feedItem.add("body", bodyContent);
        body.add("feedItem", feedItem);

        asyncPost("/social-groups/v2/groups/" + groupId + "/feed-items", body, result -> {
            // Success means only that the response body contains a "feedItem" key.
            callback.onResult(result.has("feedItem"));
        }, error -> callback.onResult(false));
    }

    /** Join a group using a Velo endpoint. */
    public static void joinGroup(String slug, String memberId, ActionCallback callback) {
        // The body has "slug" plus an optional "memberId"; no OAuth token is used.
        CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("slug", slug);
                if (memberId != null && !memberId.isEmpty()) body.addProperty("memberId", memberId);

                HttpResponse<String> resp = postVelo("/joinGroup", body.toString());
                // A network error, a body that is not JSON, or a body that is not an object all
                // fall into the catch and report false.
                JsonObject r = JsonParser.parseString(resp.body()).getAsJsonObject();
                // Only an explicit "success": true in the response counts as joined.
                return r.has("success") && r.get("success").getAsBoolean();
            } catch (Exception e) { return false; }
        }).thenAccept(s -> Minecraft.getInstance().execute(() -> callback.onResult(s)));
    }

    // ===== Helpers =====

    private static String extractFeedContent(JsonObject item) {
        // Any exception while reading the item, such as a node that is not an object, makes the
        // content empty.
        try {
            // These keys are tried in order and the first non-blank string wins, trimmed; "body"
            // matches here only when it is a plain string, otherwise the rich-content walk below
            // runs.
            String[] directFields = { "content", "text", "message", "body", "plainText", "caption" };
            for (String key : directFields) {
                if (item.has(key) && item.get(key).isJsonPrimitive()) {
                    String value = item.get(key).getAsString();
                    if (value != null && !value.isBlank()) return value.trim();
                }
            }
            // Items with neither a direct text field nor body.nodes produce empty content.
            if (!item.has("body") || !item.getAsJsonObject("body").has("nodes")) return "";
            StringBuilder sb = new StringBuilder();
            // Only PARAGRAPH nodes that have children contribute, each ending with a newline;
            // paragraphs "Hi" and "there" build "Hi\nthere\n".
            for (JsonElement n : item.getAsJsonObject("body").getAsJsonArray("nodes")) {
                JsonObject node = n.getAsJsonObject();
                if ("PARAGRAPH".equals(node.has("type") ? node.get("type").getAsString() : "")
                        && node.has("nodes")) {
                    for (JsonElement nn : node.getAsJsonArray("nodes")) {
                        JsonObject textNode = nn.getAsJsonObject();
                        if (textNode.has("textData") && textNode.getAsJsonObject("textData").has("text")) {
                            sb.append(textNode.getAsJsonObject("textData").get("text").getAsString());
                        }
                    }
                    sb.append("\n");
                }
            }
            // The trim drops the last paragraph's trailing newline, so the example above returns
            // "Hi\nthere".
            return sb.toString().trim();
        } catch (Exception e) { return ""; }
    }

    private static void asyncGet(String path, java.util.function.Consumer<JsonObject> onSuccess, java.util.function.Consumer<String> onError) {
        CompletableFuture.supplyAsync(() -> {
            try {
                // A null token sends the request without an Authorization header instead of
                // failing it.
                String token = WixOAuthService.getAccessToken();
                HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(BASE + path))
                        .timeout(Duration.ofSeconds(20)).header("Accept", "application/json")
                        .header("wix-site-id", WixOAuthService.getSiteId())
                        .GET();
                if (token != null) req.header("Authorization", "Bearer " + token);

                HttpResponse<String> resp = SafeHttp.send(HTTP, req.build());
                // A non-2xx status fails the request; otherwise any JSON object body counts as
                // success.
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                    LOGGER.warn("[WixREST] GET {} failed: HTTP {}", path, resp.statusCode());
                    // Null is the failure signal for the continuation; the status code reaches
                    // only the log.
                    return null;
                }
                // The body must be a JSON object; an array or primitive throws, is caught, and
                // becomes a failure.
                return JsonParser.parseString(resp.body()).getAsJsonObject();
            } catch (Exception e) {
                LOGGER.warn("[WixREST] GET {} failed: {}", path, e.getMessage());
                return null;
            }
        }).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            // Both outcomes run on the client thread, and every failure reaches onError as the
            // same "Request failed" text.
            if (result != null) onSuccess.accept(result);
            else onError.accept("Request failed");
        }));
    }

    /**
     * Same flow as asyncGet except for the status check: any response whose body parses as a JSON
     * object is passed to onSuccess, and the callers decide by its keys.
     */
    private static void asyncPost(String path, JsonObject body, java.util.function.Consumer<JsonObject> onSuccess, java.util.function.Consumer<String> onError) {
        CompletableFuture.supplyAsync(() -> {
            try {
                String token = WixOAuthService.getAccessToken();
                HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(BASE + path))
                        .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json; charset=UTF-8")
                        .header("Accept", "application/json")
                        .header("wix-site-id", WixOAuthService.getSiteId())
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                if (token != null) req.header("Authorization", "Bearer " + token);

                HttpResponse<String> resp = SafeHttp.send(HTTP, req.build());
                return JsonParser.parseString(resp.body()).getAsJsonObject();
            } catch (Exception e) {
                LOGGER.warn("[WixREST] POST {} failed: {}", path, e.getMessage());
                return null;
            }
        }).thenAccept(result -> Minecraft.getInstance().execute(() -> {
            if (result != null) onSuccess.accept(result);
            else onError.accept("Request failed");
        }));
    }

    /**
     * Exceptions propagate so that joinGroup's catch turns them into a false result.
     */
    private static HttpResponse<String> postVelo(String endpoint, String jsonBody) throws Exception {
        return SafeHttp.send(HTTP, HttpRequest.newBuilder(URI.create(VELO_BASE + endpoint))
                .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8)).build());
    }
}
