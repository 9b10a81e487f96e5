/*
 * Builds request bodies for querying, inserting, updating and deleting items in a remote data
 * collection, reads JSON replies, and supplies lenient JSON field readers that
 * VRRWServerEntryInfoService also uses. Queries and inserts send through postJson, which throws
 * IOException before any network use, so executeQuery ends in its catch with an empty array and
 * insertItem returns null. updateItem and deleteItem only log and return null or false. Each Async
 * method runs its blocking counterpart on the default CompletableFuture pool and passes the result
 * to its callback on the client main thread through Minecraft.execute.
 */
package com.fenravan.iv.client.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the Wix Data REST API. Direct REST requests are currently disabled,
 * so queries return empty results and writes fail.
 */
public final class WixDataApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixDataApiClient.class);
    /**
     * Queries post to BASE plus "/query", and inserts post to BASE itself.
     */
    private static final String BASE = "https://www.wixapis.com/wix-data/v2/items";
    private static final String SITE_ID = "YOUR_WIX_SITE_ID";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private WixDataApiClient() {}

    public static String getSiteId() { return SITE_ID; }

    // ============================================================
    //  QUERY
    // ============================================================

    public static JsonArray queryCollection(String collectionId, int limit) {
        // The body is {"dataCollectionId": id, "query": {"paging": {"limit": n}}}, with the limit
        // sent as given and not checked.
        JsonObject query = new JsonObject();
        JsonObject paging = new JsonObject();
        paging.addProperty("limit", limit);
        query.add("paging", paging);

        JsonObject body = new JsonObject();
        body.addProperty("dataCollectionId", collectionId);
        body.add("query", query);

        return executeQuery(body, collectionId);
    }

    public static JsonArray queryByOwner(String collectionId, String ownerId, int limit) {
        // Adds an exact-match filter on _owner. Gson stores a null ownerId as JSON null.
        JsonObject filter = new JsonObject();
        filter.addProperty("_owner", ownerId);

        JsonObject query = new JsonObject();
        query.add("filter", filter);
        JsonObject paging = new JsonObject();
        paging.addProperty("limit", limit);
        query.add("paging", paging);

        JsonObject body = new JsonObject();
        body.addProperty("dataCollectionId", collectionId);
        body.add("query", query);

        return executeQuery(body, collectionId);
    }

    public static void queryByOwnerAsync(String collectionId, String ownerId, int limit,
                                          Consumer<JsonArray> callback) {
        // The callback always receives an array, since queryByOwner catches its own failures.
        CompletableFuture.supplyAsync(() -> queryByOwner(collectionId, ownerId, limit))
                .thenAccept(result -> Minecraft.getInstance().execute(() -> callback.accept(result)));
    }

    private static JsonArray executeQuery(JsonObject body, String collectionId) {
        // Every exit except success returns a new empty array rather than null, so callers can
        // always iterate. With postJson throwing, control reaches the catch, which logs only the
        // message.
        try {
            HttpResponse<String> response = postJson(BASE + "/query", body);
            String responseBody = response.body();
            if (responseBody == null || responseBody.isBlank()) {
                LOGGER.warn("[WixData] Empty response for collection {}", collectionId);
                return new JsonArray();
            }
            String trimmed = responseBody.trim();
            // Text that doesn't look like JSON is rejected without parsing and logged with its
            // status. A body starting with "[" passes here but is rejected at the object check
            // below.
            if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
                LOGGER.warn("[WixData] Non-JSON response for {}: status={}", collectionId, response.statusCode());
                return new JsonArray();
            }
            JsonElement parsed = JsonParser.parseString(responseBody);
            if (parsed == null || parsed.isJsonNull() || !parsed.isJsonObject()) {
                LOGGER.warn("[WixData] Response not a JSON object for {}", collectionId);
                return new JsonArray();
            }
            JsonObject root = parsed.getAsJsonObject();
            // Returns the dataItems array from the parsed tree. A reply without it, or with a
            // non-array value, gives an empty array.
            if (root.has("dataItems") && root.get("dataItems").isJsonArray()) {
                JsonArray items = root.getAsJsonArray("dataItems");
                LOGGER.info("[WixData] Loaded {} items from collection {}", items.size(), collectionId);
                return items;
            }
            // If message is not a primitive, getAsString throws and the catch still returns an
            // empty array.
            if (root.has("message")) {
                LOGGER.warn("[WixData] API error for {}: {}", collectionId, root.get("message").getAsString());
            }
            return new JsonArray();
        } catch (Exception e) {
            LOGGER.warn("[WixData] Failed to query {}: {}", collectionId, e.getMessage());
            return new JsonArray();
        }
    }

    // ============================================================
    //  INSERT
    // ============================================================

    /**
     * Insert a new item into a Wix CMS collection.
     * @return the created item's data JsonObject, or null on failure
     */
    public static JsonObject insertItem(String collectionId, JsonObject data) {
        try {
            // The body is {"dataCollectionId": id, "dataItem": {"data": data}}, with the caller's
            // object placed inside.
            JsonObject dataItem = new JsonObject();
            dataItem.add("data", data);

            JsonObject body = new JsonObject();
            body.addProperty("dataCollectionId", collectionId);
            body.add("dataItem", dataItem);

            HttpResponse<String> response = postJson(BASE, body);
            JsonObject root = parseResponse(response);
            // If dataItem is not an object, getAsJsonObject throws and the catch returns null.
            // Otherwise the nested data is returned when present, and the whole item when not.
            if (root != null && root.has("dataItem")) {
                JsonObject item = root.getAsJsonObject("dataItem");
                // The logged title is blank when data has no title field.
                LOGGER.info("[WixData] Inserted item into {}: {}", collectionId, getStr(data, "title"));
                return item.has("data") ? item.getAsJsonObject("data") : item;
            }
            LOGGER.warn("[WixData] Insert failed for {}", collectionId);
            return null;
        } catch (Exception e) {
            LOGGER.warn("[WixData] Insert error for {}: {}", collectionId, e.getMessage());
            return null;
        }
    }

    public static void insertItemAsync(String collectionId, JsonObject data, Consumer<JsonObject> callback) {
        // The callback receives null on any failure.
        CompletableFuture.supplyAsync(() -> insertItem(collectionId, data))
                .thenAccept(result -> Minecraft.getInstance().execute(() -> callback.accept(result)));
    }

    // ============================================================
    //  UPDATE
    // ============================================================

    /**
     * Update an existing item. Requires _id in the data.
     * @return always null, since direct REST is disabled
     */
    public static JsonObject updateItem(String collectionId, JsonObject data) {
        try {
            // _id is checked first: missing, null or blank gives null with its own warning.
            // Otherwise the next steps log and also return null, so only the log tells the two
            // cases apart.
            String itemId = getStr(data, "_id");
            if (itemId.isBlank()) {
                LOGGER.warn("[WixData] Update requires _id field");
                return null;
            }
            new JsonObject();
            LOGGER.warn("[WixData] updateItem({}) called but direct-REST is disabled \u2014 migrate caller to Velo endpoint.", collectionId);
            return null;
        } catch (Exception e) {
            LOGGER.warn("[WixData] Update error for {}: {}", collectionId, e.getMessage());
            return null;
        }
    }

    public static void updateItemAsync(String collectionId, JsonObject data, Consumer<JsonObject> callback) {
        CompletableFuture.supplyAsync(() -> updateItem(collectionId, data))
                .thenAccept(result -> Minecraft.getInstance().execute(() -> callback.accept(result)));
    }

    // ============================================================
    //  DELETE
    // ============================================================

    public static boolean deleteItem(String collectionId, String itemId) {
        try {
            // Returns false for every input after logging, and no request is made.
            LOGGER.warn("[WixData] deleteItem({}) called but direct-REST is disabled \u2014 migrate caller to Velo endpoint.", collectionId);
            return false;
        } catch (Exception e) {
            LOGGER.warn("[WixData] Delete error for {} in {}: {}", itemId, collectionId, e.getMessage());
            return false;
        }
    }

    public static void deleteItemAsync(String collectionId, String itemId, Consumer<Boolean> callback) {
        CompletableFuture.supplyAsync(() -> deleteItem(collectionId, itemId))
                .thenAccept(result -> Minecraft.getInstance().execute(() -> callback.accept(result)));
    }

    // ============================================================
    //  HTTP HELPERS
    // ============================================================

    private static HttpResponse<String> postJson(String url, JsonObject body) throws Exception {
        // Direct REST calls are disabled; every caller gets an IOException.
        throw new java.io.IOException("WixDataApiClient direct-REST is disabled; use Velo endpoint instead");
    }

    /**
     * Stricter than executeQuery: only a body starting with "{" is read, and empty, malformed or
     * non-object replies all yield null without logging.
     */
    private static JsonObject parseResponse(HttpResponse<String> response) {
        try {
            String body = response.body();
            if (body == null || body.isBlank()) return null;
            String trimmed = body.trim();
            if (!trimmed.startsWith("{")) return null;
            JsonElement el = JsonParser.parseString(body);
            if (el == null || el.isJsonNull() || !el.isJsonObject()) return null;
            return el.getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    // ============================================================
    //  HELPERS
    // ============================================================

    public static String getStr(JsonObject data, String key) {
        // Numbers and booleans come back as text, so 5 gives "5", and the result is trimmed.
        // Objects make getAsString throw, which gives "".
        if (data == null || !data.has(key) || data.get(key).isJsonNull()) return "";
        try { return data.get(key).getAsString().trim(); } catch (Exception e) { return ""; }
    }

    /**
     * A real boolean is used directly. Anything else must read "true", ignoring case and
     * surrounding spaces, so " TRUE " gives true and 1 gives false.
     */
    public static boolean getBool(JsonObject data, String key) {
        if (data == null || !data.has(key) || data.get(key).isJsonNull()) return false;
        try {
            if (data.get(key).isJsonPrimitive() && data.getAsJsonPrimitive(key).isBoolean())
                return data.get(key).getAsBoolean();
            return "true".equalsIgnoreCase(data.get(key).getAsString().trim());
        } catch (Exception e) { return false; }
    }

    public static int getInt(JsonObject data, String key) {
        if (data == null || !data.has(key) || data.get(key).isJsonNull()) return 0;
        // Reads through a double and casts, so 3.9 gives 3 and -3.9 gives -3. A numeric string "7"
        // gives 7, and non-numeric text gives 0.
        try { return (int) data.get(key).getAsDouble(); } catch (Exception e) { return 0; }
    }

    public static String resolveImageUrl(String field, int fitW, int fitH) {
        if (field == null || field.isBlank()) return "";
        // Any value beginning with "http" is returned unchanged.
        if (field.startsWith("http")) return field;
        if (field.startsWith("wix:image://v1/")) {
            String uriPart = field.substring("wix:image://v1/".length());
            int hashIdx = uriPart.indexOf('#');
            if (hashIdx > 0) uriPart = uriPart.substring(0, hashIdx);
            int slashIdx = uriPart.indexOf('/');
            if (slashIdx > 0) uriPart = uriPart.substring(0, slashIdx);
            if (!uriPart.isBlank()) {
                return "https://static.wixstatic.com/media/" + uriPart
                        + "/v1/fit/w_" + fitW + ",h_" + fitH + "/" + uriPart;
            }
        }
        // Values in any other form, or with an empty id, give "".
        return "";
    }
}
