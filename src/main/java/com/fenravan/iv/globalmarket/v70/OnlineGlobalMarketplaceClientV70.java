/*
 * Wraps the backend's global-market functions as asynchronous calls. Each call builds a JSON body
 * that starts with the player's UUID and name, posts it through a freshly built API client, and
 * maps the Optional answer either to parsed listings or to an ActionResult. Listing queries fill a
 * shared concurrent cache keyed by listing id, which cachedListing reads later. Commit and release
 * take the reservationId that a reserve answer carries, while catalog listings go through
 * buyCatalogAndClaim instead.
 */
package com.fenravan.iv.globalmarket.v70;

import com.fenravan.iv.economy.MarketplaceCategory;
import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The player marketplace shared by all online worlds. Listings, reservations and purchases are
 * booked by the backend (which also takes the payment); the server only holds the goods in
 * transit. Listings last fetched are cached so a purchase can check them.
 */
public final class OnlineGlobalMarketplaceClientV70 {
    /**
     * Only listListings writes here; a later fetch of the same id overwrites the entry, so
     * quantities and expiry reflect the last fetch.
     */
    private static final Map<String, OnlineListing> CACHE = new ConcurrentHashMap<>();

    /** A listing of the online market; a catalog listing is sold by the market itself. */
    public record OnlineListing(String listingId, UUID sellerUuid, String sellerName, String itemId, int quantityAvailable,
                                int pricePerUnit, long createdAt, long expiresAt, boolean catalog) {
        /**
         * An itemId that does not parse, or is not in the item registry, yields ItemStack.EMPTY
         * rather than an item.
         */
        public ItemStack displayStack() {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
        }
    }

    /** The backend's answer to a listing action. */
    public record ActionResult(boolean ok, String message, long fee, String reservationId) {
        /**
         * An empty answer becomes a failure with a fixed message. Otherwise ok is true if either
         * "ok" or "success" is a JSON true, and message falls back from "message" to "error" to
         * empty. For example, {"success":true,"fee":5} gives ok=true, message "", fee 5 and
         * reservationId "".
         */
        static ActionResult of(Optional<JsonObject> answer) {
            if (answer.isEmpty()) return new ActionResult(false, "Backend antwortet nicht.", 0L, "");
            JsonObject o = answer.get();
            return new ActionResult(bool(o, "ok") || bool(o, "success"), str(o, "message", str(o, "error", "")),
                    num(o, "fee", 0L), str(o, "reservationId", ""));
        }
    }

    private OnlineGlobalMarketplaceClientV70() {}

    /** Listing and buying need the backend and the server's key. */
    public static boolean available() {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        return !cfg.getBackendBaseUrl().isBlank() && !cfg.getServerApiKey().isBlank();
    }

    /** Reading listings needs only the backend. */
    public static boolean readAvailable() {
        return !OnlineModeManager.config().getBackendBaseUrl().isBlank();
    }

    public static OnlineListing cachedListing(String listingId) {
        // A null id returns null instead of reaching ConcurrentHashMap.get, which rejects null
        // keys.
        return listingId == null ? null : CACHE.get(listingId);
    }

    public static boolean isCatalogListing(OnlineListing listing) {
        return listing != null && listing.catalog();
    }

    /**
     * Null filters are sent as empty strings; limit is passed through as given.
     */
    public static CompletableFuture<List<OnlineListing>> listListings(ServerPlayer player, String searchQuery, MarketplaceCategory category, String sortBy, int limit) {
        JsonObject b = player(player);
        b.addProperty("search", searchQuery == null ? "" : searchQuery);
        b.addProperty("category", category == null ? "" : category.getId());
        b.addProperty("sortBy", sortBy == null ? "" : sortBy);
        b.addProperty("limit", limit);
        return api().post("marketGlobalListingsV70", b).thenApply(answer -> {
            List<OnlineListing> listings = new ArrayList<>();
            // A missing answer, or one without a "listings" array, yields an empty list rather
            // than a failed future.
            JsonArray rows = answer.filter(o -> o.has("listings") && o.get("listings").isJsonArray())
                    .map(o -> o.getAsJsonArray("listings")).orElseGet(JsonArray::new);
            for (JsonElement row : rows) {
                if (!row.isJsonObject()) continue;
                JsonObject o = row.getAsJsonObject();
                // A blank sellerUuid becomes null; a non-blank value that is not a UUID makes
                // UUID.fromString throw, which fails the returned future.
                String seller = str(o, "sellerUuid", "");
                // Quantity and price are narrowed with int casts; catalog is true when "source"
                // equals CATALOG in any letter case.
                OnlineListing listing = new OnlineListing(str(o, "listingId", ""),
                        seller.isBlank() ? null : UUID.fromString(seller), str(o, "sellerName", ""), str(o, "itemId", ""),
                        (int) num(o, "quantityAvailable", 0L), (int) num(o, "pricePerUnit", 0L),
                        num(o, "createdAt", 0L), num(o, "expiresAt", 0L), "CATALOG".equalsIgnoreCase(str(o, "source", "")));
                // Rows without a listingId are skipped, so the cache never holds a blank key.
                if (listing.listingId().isBlank()) continue;
                CACHE.put(listing.listingId(), listing);
                listings.add(listing);
            }
            return listings;
        });
    }

    public static CompletableFuture<ActionResult> createListing(ServerPlayer seller, UUID listingId, ItemStack stack, int quantity, int pricePerUnit, long ttlMs) {
        JsonObject b = player(seller);
        b.addProperty("listingId", listingId.toString());
        // Only the registry key of the stack's item is sent, together with quantity; the stack's
        // own count and components are not.
        b.addProperty("itemId", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        b.addProperty("quantity", quantity);
        b.addProperty("pricePerUnit", pricePerUnit);
        b.addProperty("ttlMs", ttlMs);
        return action("marketGlobalListingCreateV70", b);
    }

    public static CompletableFuture<ActionResult> reserveListing(ServerPlayer buyer, String listingId, int quantity) {
        JsonObject b = player(buyer);
        b.addProperty("listingId", listingId);
        b.addProperty("quantity", quantity);
        return action("marketGlobalListingReserveV70", b);
    }

    public static CompletableFuture<ActionResult> commitListing(ServerPlayer buyer, String listingId, String reservationId) {
        JsonObject b = player(buyer);
        b.addProperty("listingId", listingId);
        b.addProperty("reservationId", reservationId);
        return action("marketGlobalListingCommitV70", b);
    }

    public static CompletableFuture<ActionResult> releaseListing(ServerPlayer buyer, String listingId, String reservationId, boolean failed) {
        JsonObject b = player(buyer);
        b.addProperty("listingId", listingId);
        b.addProperty("reservationId", reservationId);
        // The failed flag is passed to the backend together with the reservation being released.
        b.addProperty("failed", failed);
        return action("marketGlobalListingReleaseV70", b);
    }

    /** Buys from the market's own catalog; the goods are then claimed for delivery in this world. */
    public static CompletableFuture<ActionResult> buyCatalogAndClaim(ServerPlayer buyer, OnlineListing listing, int quantity) {
        JsonObject b = player(buyer);
        b.addProperty("listingId", listing.listingId());
        b.addProperty("itemId", listing.itemId());
        b.addProperty("quantity", quantity);
        return action("marketGlobalCatalogBuyClaimV70", b);
    }

    private static CompletableFuture<ActionResult> action(String function, JsonObject body) {
        // The key is added to the caller's body object: the function name, a colon and a random
        // UUID, unique per call.
        body.addProperty("requestId", function + ":" + UUID.randomUUID());
        return api().post(function, body).thenApply(ActionResult::of);
    }

    /**
     * A new client per call picks up the current config each time.
     */
    private static WixMarketApiClient api() {
        return new WixMarketApiClient(OnlineModeManager.config());
    }

    private static JsonObject player(ServerPlayer player) {
        JsonObject b = new JsonObject();
        b.addProperty("minecraftUuid", player.getUUID().toString());
        b.addProperty("minecraftName", player.getName().getString());
        return b;
    }

    private static boolean bool(JsonObject o, String key) {
        // Only a JSON boolean true counts; the string "true" or the number 1 gives false.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isBoolean() && o.get(key).getAsBoolean();
    }

    private static String str(JsonObject o, String key, String fallback) {
        // Any primitive is read in its string form, so the number 7 becomes "7"; JSON null,
        // objects and arrays give the fallback.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static long num(JsonObject o, String key, long fallback) {
        // Numeric strings such as "5" are not numbers here and give the fallback.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber() ? o.get(key).getAsLong() : fallback;
    }
}
