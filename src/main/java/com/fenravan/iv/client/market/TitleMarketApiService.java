/*
 * Client-side gateway to the online market backend. It loads a dashboard with balances, the goods
 * catalog, other players' listings, the player's own listings, assets, and depot and carry
 * inventories. It also loads single-asset details, and sends trades, inventory moves, listing
 * create and cancel, the carry setting and town-share news. Every request first obtains a session
 * from the online session holder and builds a fresh API client from the configured base URL; on an
 * auth-looking failure it invalidates the session, reactivates it and tries again. Responses
 * arrive in loosely shaped JSON, so the lower half is a set of tolerant readers that try many
 * alternative keys, nested objects and JSON-encoded strings before falling back to defaults. The
 * dashboard and asset details are cached in static fields, concurrent callers share in-flight
 * futures, and successful mutating calls clear both caches.
 */
package com.fenravan.iv.client.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static state, so every screen that calls it sees the same caches, in-flight futures
 * and carry preference.
 */
public final class TitleMarketApiService {
    /**
     * Dashboard freshness window in milliseconds, compared against the wall-clock age of
     * cachedDashboard.
     */
    private static final long DASHBOARD_CACHE_MS = 20_000L;
    /**
     * Asset-detail freshness window in milliseconds, compared per entry against
     * AssetDetailCacheEntry.atMs.
     */
    private static final long ASSET_DETAIL_CACHE_MS = 60_000L;
    /**
     * Last dashboard whose ok() was true, written only from the whenComplete handler in
     * fetchDashboard; autoCarryEnabled also reads it when no carry preference is known.
     */
    private static volatile Dashboard cachedDashboard;
    private static volatile long cachedDashboardAtMs;
    /**
     * Future of the dashboard request currently running; non-forced callers join it instead of
     * starting a second request.
     */
    private static volatile CompletableFuture<Dashboard> dashboardInFlight;
    /**
     * Three-state carry setting: null until a dashboard is parsed or setCarryEnabled succeeds.
     * When set, it takes priority over cachedDashboard in autoCarryEnabled.
     * invalidateDashboardCache does not reset it.
     */
    private static volatile Boolean cachedCarryPreference;
    /**
     * Keyed by assetDetailKey; each entry stores the merged row and the time it was stored.
     */
    private static final ConcurrentHashMap<String, AssetDetailCacheEntry> assetDetailCache = new ConcurrentHashMap<>();
    /**
     * One running detail request per key, removed on completion only if it is still the stored
     * future.
     */
    private static final ConcurrentHashMap<String, CompletableFuture<MarketRow>> assetDetailInFlight = new ConcurrentHashMap<>();

    private TitleMarketApiService() {}

    /**
     * Convenience overload that honours the cache and any in-flight request.
     */
    public static CompletableFuture<Dashboard> fetchDashboard() { return fetchDashboard(false); }

    /**
     * Checks run in order: a fresh cache, then a shared in-flight request, then a new request.
     * force skips the first two, but the new future still becomes the in-flight one. On failure
     * the chain renews the session and retries once if the error looks auth-related. Any remaining
     * error ends in the public-assets dashboard, which completes normally with an ok dashboard or
     * with Dashboard.fail. Callers therefore normally receive a Dashboard rather than an
     * exceptional future.
     */
    public static CompletableFuture<Dashboard> fetchDashboard(boolean force) {
        long now = System.currentTimeMillis();
        Dashboard cached = cachedDashboard;
        // Example: cached at 100000 ms and asked at 115000 ms gives an age of 15000, under 20000,
        // so the cached instance is returned; asked at 121000 ms, it refetches.
        if (!force && cached != null && now - cachedDashboardAtMs < DASHBOARD_CACHE_MS) {
            return CompletableFuture.completedFuture(cached);
        }
        CompletableFuture<Dashboard> existing = dashboardInFlight;
        // The isDone test keeps a finished future from being reused even if its whenComplete has
        // not yet cleared the field.
        if (!force && existing != null && !existing.isDone()) return existing;
        CompletableFuture<Dashboard> next = fetchDashboardAuthenticated()
                .exceptionallyCompose(err -> {
                    if (backendAuthFailure(err)) {
                        return renewSessionAfterAuthFailure("title_market_dashboard")
                                .thenCompose(TitleMarketApiService::fetchDashboardAuthenticated)
                                .exceptionallyCompose(retryErr -> fetchPublicAssetsDashboard(retryErr));
                    }
                    return fetchPublicAssetsDashboard(err);
                });
        // Assigned before whenComplete is registered, so the identity check below can clear it
        // even when the chain has already completed synchronously.
        dashboardInFlight = next;
        next.whenComplete((result, err) -> {
            // The identity check keeps an older request from clearing the slot of a newer forced
            // request.
            if (dashboardInFlight == next) dashboardInFlight = null;
            // Public-asset fallback dashboards are built with ok=true, so they are cached for the
            // full window as well, with empty catalog and inventory lists.
            if (err == null && result != null && result.ok()) {
                cachedDashboard = result;
                cachedDashboardAtMs = System.currentTimeMillis();
            }
        });
        return next;
    }

    /**
     * Non-asset or null rows come back unchanged. Otherwise it uses the same cache and in-flight
     * pattern as the dashboard, keyed by id, market kind and source id. The response is parsed and
     * merged into the given row. parseAssetDetailResponse throws only for auth-like rejections,
     * and that throw is what sends the chain into the renew-and-retry branch. Other failures
     * surface as an exceptional future carrying the cleaned message.
     */
    public static CompletableFuture<MarketRow> fetchAssetDetails(MarketRow row, boolean force) {
        if (row == null || !row.asset()) return CompletableFuture.completedFuture(row);
        String key = assetDetailKey(row);
        long now = System.currentTimeMillis();
        AssetDetailCacheEntry cached = assetDetailCache.get(key);
        // A cache hit returns the row stored earlier, not the row passed in, so its owned quantity
        // and prices reflect the last fetch.
        if (!force && cached != null && now - cached.atMs() < ASSET_DETAIL_CACHE_MS) return CompletableFuture.completedFuture(cached.row());
        CompletableFuture<MarketRow> existing = assetDetailInFlight.get(key);
        if (!force && existing != null && !existing.isDone()) return existing;
        CompletableFuture<MarketRow> next = ensureSession()
                .thenCompose(session -> client().titleMarketAssetDetails(session, row.id(), row.marketKind(), row.sourceId(), TitleMarketText.language())
                        .thenApply(body -> parseAssetDetailResponse(body, row)))
                .exceptionallyCompose(err -> {
                    if (backendAuthFailure(err)) {
                        return renewSessionAfterAuthFailure("title_market_asset_details")
                                .thenCompose(session -> client().titleMarketAssetDetails(session, row.id(), row.marketKind(), row.sourceId(), TitleMarketText.language()))
                                .thenApply(body -> parseAssetDetailResponse(body, row));
                    }
                    // Non-auth errors are rethrown with only the innermost message, so the caller
                    // sees text rather than wrapper exceptions.
                    return failed(cleanThrowable(err));
                });
        // Stored after the chain is built; the remove(key, next) below deletes only this exact
        // future, leaving a newer forced request in place.
        assetDetailInFlight.put(key, next);
        next.whenComplete((result, err) -> {
            assetDetailInFlight.remove(key, next);
            // A null result is not cached; the merged row is.
            if (err == null && result != null) assetDetailCache.put(key, new AssetDetailCacheEntry(result, System.currentTimeMillis()));
        });
        return next;
    }

    /**
     * The quantity is clamped before any request, and one request id is created per call. Because
     * the id is captured outside withSessionRetry, an auth retry resends the same id. Player
     * listings go to the listing-buy endpoint and accept only BUY. Everything else goes to the
     * general trade endpoint, and both paths finish in finishTradeResult.
     */
    public static CompletableFuture<ActionResult> trade(MarketRow row, String side, int quantity) {
        if (row == null) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.no_selection")));
        // Clamp to 1..4096; for example 0 becomes 1 and 10000 becomes 4096.
        int qty = Math.max(1, Math.min(4096, quantity));
        // Current milliseconds plus a UUID with its hyphens removed make each id distinct per
        // call.
        String requestId = "titleMarket_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        if (row.playerListing()) {
            // Selling against a player listing is refused locally with a translated message; no
            // request is sent.
            if (!"BUY".equalsIgnoreCase(side)) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.player_listings_depot_sell")));
            return withSessionRetry("title_market_listing_buy", session -> client().titleMarketListingBuy(session, row.id(), qty, requestId)
                    .thenCompose(body -> finishTradeResult(session, row, "BUY", qty, requestId, body)));
        }
        // Asset rows are always sent with kind ASSET; other rows send their own marketKind, and
        // MarketRow.tradeId picks the catalog, source or row id.
        String backendKind = row.asset() ? "ASSET" : row.marketKind();
        return withSessionRetry("title_market_trade", session -> client().titleMarketTrade(session, backendKind, row.tradeId(), row.catalogId(), row.sourceId(), row.asset(), side, qty, requestId)
                .thenCompose(body -> finishTradeResult(session, row, side, qty, requestId, body)));
    }

    /**
     * On success the preference is stored immediately, so a purchase made before the next
     * dashboard load already sees the new carry setting in autoCarryEnabled.
     */
    public static CompletableFuture<ActionResult> setCarryEnabled(boolean enabled) {
        return withSessionRetry("title_inventory_settings", session -> client().titleMarketInventorySettings(session, enabled).thenApply(body -> {
            // This also clears the dashboard and asset caches on success, before the preference is
            // recorded.
            ActionResult result = parseActionResultAndInvalidate(body);
            if (result.ok()) cachedCarryPreference = enabled;
            return result;
        }));
    }

    /**
     * Moves goods between the online depot and the carry inventory using the row's catalog id,
     * source id and type. The quantity is clamped to 1..4096 and a fresh request id is made per
     * call.
     */
    public static CompletableFuture<ActionResult> moveInventory(InventoryRow row, boolean toCarry, int quantity) {
        if (row == null) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.no_inventory_row")));
        int qty = Math.max(1, Math.min(4096, quantity));
        String requestId = "titleInvMove_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        // The backend direction tokens are fixed strings chosen from the boolean; true means depot
        // to carry.
        String direction = toCarry ? "DEPOT_TO_CARRY" : "CARRY_TO_DEPOT";
        return withSessionRetry("title_inventory_move", session -> client().titleMarketInventoryMove(session, direction, row.catalogId(), row.sourceId(), row.type(), qty, requestId)
                .thenApply(TitleMarketApiService::parseActionResultAndInvalidate));
    }

    /**
     * Refuses blocked source ids before any network call. It then clamps quantity to 1..4096,
     * price to 1..999,999,999 and duration to 1..30 days. For example, price 0 becomes 1 and 45
     * days become 30.
     */
    public static CompletableFuture<ActionResult> createDepotListing(InventoryRow row, int quantity, long pricePerUnit, int expirationDays) {
        if (row == null) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.no_depot_row")));
        if (isBlockedCatalogId(row.sourceId())) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.blocked_special_item")));
        int qty = Math.max(1, Math.min(4096, quantity));
        long price = Math.max(1L, Math.min(999_999_999L, pricePerUnit));
        int days = Math.max(1, Math.min(30, expirationDays));
        String requestId = "titleListing_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        return withSessionRetry("title_listing_create", session -> client().titleMarketListingCreateFromDepot(session, row.catalogId(), row.sourceId(), row.displayName(), row.type(), qty, price, days, requestId)
                .thenApply(TitleMarketApiService::parseActionResultAndInvalidate));
    }

    /**
     * Only rows produced by listingRows qualify; their id is the listing id the cancel endpoint
     * expects.
     */
    public static CompletableFuture<ActionResult> cancelListing(MarketRow row) {
        if (row == null || !row.playerListing()) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.no_own_offer")));
        String requestId = "titleListingCancel_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        return withSessionRetry("title_listing_cancel", session -> client().titleMarketListingCancel(session, row.id(), requestId).thenApply(TitleMarketApiService::parseActionResultAndInvalidate));
    }

    public static CompletableFuture<ActionResult> setTownShareNews(MarketRow row, String title, String content) {
        // Delegates with an empty image URL.
        return setTownShareNews(row, title, content, "");
    }

    /**
     * Needs an asset row and at least one non-blank value among the trimmed title and content;
     * null inputs are treated as empty. The image URL may be empty. The language code is sent with
     * the request.
     */
    public static CompletableFuture<ActionResult> setTownShareNews(MarketRow row, String title, String content, String imageUrl) {
        if (row == null || !row.asset()) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.no_townshare")));
        String cleanTitle = title == null ? "" : title.trim();
        String cleanContent = content == null ? "" : content.trim();
        String cleanImageUrl = imageUrl == null ? "" : imageUrl.trim();
        if (cleanTitle.isBlank() && cleanContent.isBlank()) return CompletableFuture.completedFuture(ActionResult.fail(TitleMarketText.tr("iv.ui.title_market_api.news_text_missing")));
        String requestId = "townShareNews_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
        return withSessionRetry("title_townshare_news", session -> client()
                .titleMarketTownShareNews(session, row.id(), row.sourceId(), cleanTitle, cleanContent, cleanImageUrl, requestId, TitleMarketText.language())
                .thenApply(TitleMarketApiService::parseActionResultAndInvalidate));
    }

    /**
     * Clears only the dashboard, its timestamp and the asset-detail cache. In-flight futures and
     * the carry preference stay, so a request started before the call can still repopulate the
     * cache when it finishes.
     */
    public static void invalidateDashboardCache() {
        cachedDashboard = null;
        cachedDashboardAtMs = 0L;
        assetDetailCache.clear();
    }

    /**
     * Session-less entry point: obtains a session first, then the method reference resolves to the
     * overload below.
     */
    private static CompletableFuture<Dashboard> fetchDashboardAuthenticated() { return ensureSession().thenCompose(TitleMarketApiService::fetchDashboardAuthenticated); }
    /**
     * Fetches and parses the dashboard, and fills missing assets from the public endpoint. It then
     * turns a rejected dashboard whose message looks auth-related into a failed future. That
     * conversion is needed because the caller's retry logic reacts only to exceptional completion.
     * A body that is not a JSON object makes parseDashboard throw, which also fails the future.
     */
    private static CompletableFuture<Dashboard> fetchDashboardAuthenticated(SecureOnlineSessionV28 session) {
        return client().titleMarketDashboard(session, TitleMarketText.language())
                .thenApply(TitleMarketApiService::parseDashboard)
                .thenCompose(TitleMarketApiService::withPublicAssetsFallback)
                .thenCompose(dashboard -> {
                    if (dashboard != null && !dashboard.ok() && backendAuthFailureText(dashboard.message())) return failed(dashboard.message());
                    return CompletableFuture.completedFuture(dashboard);
                });
    }
    /**
     * Obtains a session and runs the action once, with renewal allowed.
     */
    private static CompletableFuture<ActionResult> withSessionRetry(String reason, Function<SecureOnlineSessionV28, CompletableFuture<ActionResult>> action) {
        return ensureSession().thenCompose(session -> runSessionAction(reason, action, session, false));
    }
    /**
     * An attempt counts as auth-failed in two ways: the action returns ok=false with an auth-like
     * message, or it completes exceptionally with an auth-like error. In either case the session
     * is renewed and the action rerun with retried=true, so the nested call does not renew again
     * itself. Other exceptions become ActionResult.fail with the innermost message, so the
     * returned future usually completes normally.
     */
    private static CompletableFuture<ActionResult> runSessionAction(String reason, Function<SecureOnlineSessionV28, CompletableFuture<ActionResult>> action, SecureOnlineSessionV28 session, boolean retried) {
        return action.apply(session).thenCompose(result -> {
            if (!retried && result != null && !result.ok() && backendAuthFailureText(result.message())) return renewSessionAfterAuthFailure(reason).thenCompose(fresh -> runSessionAction(reason, action, fresh, true));
            return CompletableFuture.completedFuture(result);
        }).exceptionallyCompose(err -> {
            if (!retried && backendAuthFailure(err)) return renewSessionAfterAuthFailure(reason).thenCompose(fresh -> runSessionAction(reason, action, fresh, true));
            // Example: a CompletionException wrapping IllegalStateException("timeout") becomes a
            // failed result with message "timeout".
            return CompletableFuture.completedFuture(ActionResult.fail(cleanThrowable(err)));
        });
    }
    /**
     * Drops the backend session under a reason tag, then reactivates it asynchronously. A new
     * session is accepted only if the holder reports it active and non-null; the caches are then
     * cleared because they belong to the old session. Otherwise it throws the holder's status
     * text, failing the future.
     */
    private static CompletableFuture<SecureOnlineSessionV28> renewSessionAfterAuthFailure(String reason) {
        ClientOnlineSessionV36.invalidateBackendSession(reason);
        return ClientOnlineSessionV36.activateAsync().thenApply(v -> {
            SecureOnlineSessionV28 active = ClientOnlineSessionV36.session();
            if (ClientOnlineSessionV36.activeSession() && active != null) {
                invalidateDashboardCache();
                return active;
            }
            throw new IllegalStateException(ClientOnlineSessionV36.status());
        });
    }
    /**
     * Fast path returns the current session when it is active. If online mode is not desired it
     * fails at once without activation; otherwise it activates and applies the same
     * active-and-non-null check as the renewal path.
     */
    private static CompletableFuture<SecureOnlineSessionV28> ensureSession() {
        SecureOnlineSessionV28 s = ClientOnlineSessionV36.session();
        if (ClientOnlineSessionV36.activeSession() && s != null) return CompletableFuture.completedFuture(s);
        if (!ClientOnlineSessionV36.desiredEnabled()) return failed("Online Mode ist aus");
        return ClientOnlineSessionV36.activateAsync().thenApply(v -> {
            SecureOnlineSessionV28 active = ClientOnlineSessionV36.session();
            if (ClientOnlineSessionV36.activeSession() && active != null) return active;
            throw new IllegalStateException(ClientOnlineSessionV36.status());
        });
    }
    /**
     * A new client on every call reads the configured base URL each time, so a changed setting
     * applies to the next request.
     */
    private static SecureOnlineApiClientV28 client() { return new SecureOnlineApiClientV28(ModConfig.ONLINE.backendBaseUrl.get()); }
    /**
     * The message is wrapped in IllegalStateException; cleanThrowable later reduces any wrapping
     * back to this text.
     */
    private static <T> CompletableFuture<T> failed(String message) { CompletableFuture<T> f = new CompletableFuture<>(); f.completeExceptionally(new IllegalStateException(message)); return f; }

    /**
     * A response counts as success when either "ok" or "success" is true. The player and market
     * sections may sit at the root or under "data". Parsing also has side effects: it stores the
     * carry preference and pushes the parsed balances to the session. Catalog rows are joined with
     * other players' listings, and the player's own listings are split off. Assets are read from
     * dedicated keys, then from category keys when those are empty.
     */
    private static Dashboard parseDashboard(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        // Example: {"ok":false,"code":"E1","message":"m"} gives Dashboard.fail("E1: m"); with no
        // code, only the message or a translated default is used.
        if (!bool(root, "ok", false) && !bool(root, "success", false)) { String code = str(root, "code", ""), message = str(root, "message", TitleMarketText.tr("iv.ui.title_market_api.market_rejected")); return Dashboard.fail(code.isBlank() ? message : code + ": " + message); }
        JsonObject data = obj(root, "data");
        // obj returns an empty object rather than null, so every later lookup on player, market or
        // data is safe to chain when a section is missing.
        JsonObject player = obj(root, "player"); if (empty(player)) player = obj(data, "player");
        JsonObject market = obj(root, "market"); if (empty(market)) market = obj(data, "market");
        // Missing balance fields default to the session's current values, so applyBackendBalances
        // then writes back unchanged numbers.
        long cash = num(player, "cashBalance", ClientOnlineSessionV36.cashBalance()), bank = num(player, "bankBalance", ClientOnlineSessionV36.bankBalance());
        boolean carryEnabled = bool(player, "inventoryCarryEnabled", false);
        cachedCarryPreference = carryEnabled;
        ClientOnlineSessionV36.applyBackendBalances(cash, bank);
        // firstArray takes only the first non-empty key, so a depot present under two names is not
        // counted twice.
        JsonArray depotJson = firstArray(player, "onlineDepot", "onlineInventory", "depot", "inventory", "depotRows");
        List<InventoryRow> depot = inventoryRows(depotJson), carry = inventoryRows(firstArray(player, "onlineCarryInventory", "carry", "carryRows"));
        // concatArrays merges every listed key under market, so catalog entries split across
        // several keys are all kept. The root is searched only when market yields nothing.
        JsonArray catalogJson = concatArrays(market, "catalog", "marketCatalog", "catalogRows", "backendCatalog", "backendOffers", "globalOffers", "offers", "items");
        if (catalogJson.size() == 0) catalogJson = concatArrays(root, "catalog", "marketCatalog", "catalogRows", "backendCatalog", "backendOffers", "globalOffers", "offers", "items");
        JsonArray listingsJson = concatArrays(market, "listings", "playerListings", "marketListings", "depotListings");
        if (listingsJson.size() == 0) listingsJson = concatArrays(root, "listings", "playerListings", "marketListings", "depotListings");
        // Explicit own-listing keys are searched in player, then market, then root; only the
        // player search includes "activeListings".
        JsonArray explicitMine = concatArrays(player, "myListings", "myOffers", "myMarketListings", "ownListings", "ownedListings", "activeListings");
        if (explicitMine.size() == 0) explicitMine = concatArrays(market, "myListings", "myOffers", "myMarketListings", "ownListings", "ownedListings");
        if (explicitMine.size() == 0) explicitMine = concatArrays(root, "myListings", "myOffers", "myMarketListings", "ownListings", "ownedListings");
        String selfUuid = currentSessionUuid();
        // An explicit own-listings array wins; without one, own listings are derived from the
        // general listings by seller UUID.
        JsonArray myListingsJson = explicitMine.size() > 0 ? explicitMine : filterListings(listingsJson, selfUuid, true);
        // With no known UUID, every listing counts as public, and the derived own list above is
        // empty.
        JsonArray publicListingsJson = selfUuid.isBlank() ? listingsJson : filterListings(listingsJson, selfUuid, false);
        // The catalog holds backend goods plus other players' listings, and is re-sorted by name
        // case-insensitively after both parts are joined.
        List<MarketRow> catalog = catalogRows(catalogJson, depot); catalog.addAll(listingRows(publicListingsJson)); catalog.sort(Comparator.comparing(MarketRow::displayName, String.CASE_INSENSITIVE_ORDER));
        List<MarketRow> myOffers = listingRows(myListingsJson);
        JsonArray assetsJson = concatArrays(market, "assets", "assetRows", "marketAssets"); if (assetsJson.size() == 0) assetsJson = concatArrays(root, "assets", "assetRows", "marketAssets");
        // Holdings merged from several sections give owned quantities to asset rows that lack an
        // explicit owned field.
        Map<String, Long> portfolio = portfolioRows(root, data, player);
        List<MarketRow> assets = assetRows(assetsJson, portfolio);
        // Category keys are used only when no asset keys exist, first under market, then at the
        // root.
        if (assets.isEmpty()) { assets.addAll(assetRows(concatArrays(market, "commodities", "resources", "resourceAssets", "stocks", "shares", "townShares", "cityShares"), portfolio)); if (assets.isEmpty()) assets.addAll(assetRows(concatArrays(root, "commodities", "resources", "resourceAssets", "stocks", "shares", "townShares", "cityShares"), portfolio)); assets.sort(Comparator.comparing(MarketRow::displayName, String.CASE_INSENSITIVE_ORDER)); }
        return new Dashboard(true, "", cash, bank, carryEnabled, catalog, assets, myOffers, depot, carry);
    }

    /**
     * A dashboard that already has assets passes through unchanged. Otherwise the public asset
     * list replaces the empty one and every other field is kept, including ok=false on a rejected
     * dashboard. If the public call fails, the original dashboard is returned, or a failed one
     * when there was none.
     */
    private static CompletableFuture<Dashboard> withPublicAssetsFallback(Dashboard dashboard) {
        if (dashboard != null && !dashboard.assetRows().isEmpty()) return CompletableFuture.completedFuture(dashboard);
        return client().marketAssetsPublic(TitleMarketText.language())
                .thenApply(TitleMarketApiService::parsePublicAssets)
                .thenApply(assets -> {
                    if (dashboard == null) return publicAssetsDashboard(assets, "Assets public fallback");
                    return new Dashboard(dashboard.ok(), dashboard.message(), dashboard.cashBalance(), dashboard.bankBalance(), dashboard.carryEnabled(), dashboard.catalogRows(), assets, dashboard.myOfferRows(), dashboard.depotRows(), dashboard.carryRows());
                })
                .exceptionally(err -> dashboard == null ? Dashboard.fail(cleanThrowable(err)) : dashboard);
    }

    /**
     * Used once the authenticated route has failed. The result is an ok dashboard that carries
     * only public assets, with the original error as its message. If the public call fails too,
     * both messages are joined into a failed dashboard.
     */
    private static CompletableFuture<Dashboard> fetchPublicAssetsDashboard(Throwable originalError) {
        return client().marketAssetsPublic(TitleMarketText.language())
                .thenApply(TitleMarketApiService::parsePublicAssets)
                .thenApply(assets -> publicAssetsDashboard(assets, cleanThrowable(originalError)))
                .exceptionally(err -> Dashboard.fail(cleanThrowable(originalError) + " | Assets fallback: " + cleanThrowable(err)));
    }

    /**
     * Balances come from the session; carry is false and every list except assets is empty, so
     * screens render a read-only asset view.
     */
    private static Dashboard publicAssetsDashboard(List<MarketRow> assets, String message) {
        return new Dashboard(true, message == null ? "" : message, ClientOnlineSessionV36.cashBalance(), ClientOnlineSessionV36.bankBalance(), false, List.of(), assets == null ? List.of() : assets, List.of(), List.of(), List.of());
    }

    /**
     * Looks for asset keys at the root, then under "data". The empty portfolio means owned
     * quantity is 0 unless a row carries its own owned field.
     */
    private static List<MarketRow> parsePublicAssets(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        JsonObject data = obj(root, "data");
        JsonArray assetsJson = concatArrays(root, "assets", "assetRows", "marketAssets");
        if (assetsJson.size() == 0) assetsJson = concatArrays(data, "assets", "assetRows", "marketAssets");
        return assetRows(assetsJson, Map.of());
    }

    /**
     * Returns the given row unchanged on rejection or any parse error, except for auth-like
     * rejections, which are thrown. The response asset, or a JSON rebuild of the row, receives
     * copies of the details, history, history ranges and news sections. That object then goes
     * through assetRows, so all normal parsing rules apply, and the result is merged back into the
     * row.
     */
    private static MarketRow parseAssetDetailResponse(String body, MarketRow fallback) {
        if (fallback == null) return null;
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (!bool(root, "ok", false) && !bool(root, "success", false)) {
                String code = str(root, "code", ""), message = str(root, "message", "");
                // Throwing here, and rethrowing in the catch below, is what lets fetchAssetDetails
                // renew the session and retry.
                if (backendAuthFailureText(code + " " + message)) throw new IllegalStateException(code.isBlank() ? message : code + ": " + message);
                return fallback;
            }
            JsonObject data = obj(root, "data");
            JsonObject asset = obj(root, "asset"); if (empty(asset)) asset = obj(data, "asset");
            // Without an asset object in the response, the row itself is serialized so the
            // attached sections still have a row to join.
            asset = empty(asset) ? fallbackAssetJson(fallback) : asset.deepCopy();
            JsonObject details = obj(root, "details"); if (empty(details)) details = obj(data, "details");
            if (!empty(details)) asset.add("details", details.deepCopy());
            JsonArray history = firstArray(root, "history", "history24h", "priceHistory", "priceHistory24h", "chartData");
            if (history.size() == 0) history = firstArray(data, "history", "history24h", "priceHistory", "priceHistory24h", "chartData");
            // Stored under "history24h", which historyRanges reads as the 24h range.
            if (history.size() > 0) asset.add("history24h", history.deepCopy());
            JsonObject historyRanges = firstObject(root, "historyRanges", "priceHistoryRanges", "ranges", "archiveHistory"); if (empty(historyRanges)) historyRanges = firstObject(data, "historyRanges", "priceHistoryRanges", "ranges", "archiveHistory");
            // Whichever range object is found first is stored under "historyRanges", a name
            // readHistoryRangeObject reads back.
            if (!empty(historyRanges)) asset.add("historyRanges", historyRanges.deepCopy());
            JsonArray news = firstArray(root, "news", "recentNews", "newsArchive", "archive"); if (news.size() == 0) news = firstArray(data, "news", "recentNews", "newsArchive", "archive");
            // Stored under "news", the first key assetNews searches in the archive arrays.
            if (news.size() > 0) asset.add("news", news.deepCopy());
            JsonArray wrapper = new JsonArray(); wrapper.add(asset);
            LinkedHashMap<String, Long> portfolio = new LinkedHashMap<>();
            // Seeding the holdings under the id, source id and canonical id keeps the known owned
            // quantity when the response omits it.
            portfolio.put(fallback.id().toLowerCase(Locale.ROOT), fallback.ownedQuantity());
            portfolio.put(fallback.sourceId().toLowerCase(Locale.ROOT), fallback.ownedQuantity());
            portfolio.put(canonicalAssetId(fallback.id(), fallback.type()).toLowerCase(Locale.ROOT), fallback.ownedQuantity());
            List<MarketRow> rows = assetRows(wrapper, portfolio);
            // assetRows yields nothing when the asset lacks both "assetId" and "id"; the row is
            // then merged with itself.
            MarketRow parsed = rows.isEmpty() ? fallback : rows.get(0);
            return mergeAssetRows(fallback, parsed);
        } catch (Exception ex) {
            // Only auth-like IllegalStateExceptions escape; JSON errors and other rejections
            // degrade to the given row.
            if (ex instanceof IllegalStateException && backendAuthFailureText(ex.getMessage())) throw (IllegalStateException) ex;
            return fallback;
        }
    }

    /**
     * Writes the row's fields under the key names that assetRows and assetDetails read. Several
     * prices and quantities go under more than one alias, so the round trip rebuilds the same row.
     * History, ranges and news are not written here; they come only from the response sections
     * attached afterwards.
     */
    private static JsonObject fallbackAssetJson(MarketRow row) {
        JsonObject asset = new JsonObject();
        asset.addProperty("assetId", row.id());
        asset.addProperty("id", row.id());
        asset.addProperty("displayName", row.displayName());
        asset.addProperty("type", row.type());
        asset.addProperty("marketKind", row.marketKind());
        asset.addProperty("currentPrice", row.currentPrice());
        asset.addProperty("buyPrice", row.buyPrice());
        asset.addProperty("sellPrice", row.sellPrice());
        asset.addProperty("marketBuyPrice", row.buyPrice());
        asset.addProperty("marketSellPrice", row.sellPrice());
        asset.addProperty("ownedQuantity", row.ownedQuantity());
        asset.addProperty("availableQuantity", row.marketQuantity());
        asset.addProperty("quantityAvailable", row.marketQuantity());
        asset.addProperty("marketStock", row.marketQuantity());
        asset.addProperty("infiniteLiquidity", row.infiniteLiquidity());
        asset.addProperty("tradeEnabled", row.tradeEnabled());
        // Details are written only when something differs from the empty defaults, so an empty
        // detail object never overrides other sources.
        if (row.details() != null && row.details().hasAny()) {
            JsonObject details = new JsonObject();
            details.addProperty("symbol", row.details().symbol());
            details.addProperty("sector", row.details().sector());
            details.addProperty("exchange", row.details().exchange());
            details.addProperty("mood", row.details().mood());
            details.addProperty("trend", row.details().trend());
            details.addProperty("risk", row.details().risk());
            details.addProperty("changePercent", row.details().changePercent());
            details.addProperty("dividendYield", row.details().dividendYield());
            details.addProperty("dividendPerShare", row.details().dividendPerShare());
            details.addProperty("totalShares", row.details().totalShares());
            details.addProperty("availableShares", row.details().availableShares());
            details.addProperty("volume24h", row.details().volume24h());
            details.addProperty("buyTransactions", row.details().buyTransactions());
            details.addProperty("sellTransactions", row.details().sellTransactions());
            details.addProperty("allTimeHigh", row.details().allTimeHigh());
            details.addProperty("allTimeLow", row.details().allTimeLow());
            details.addProperty("cityName", row.details().cityName());
            details.addProperty("ownerUuid", row.details().ownerUuid());
            details.addProperty("ownerName", row.details().ownerName());
            details.addProperty("growthMode", row.details().growthMode());
            details.addProperty("whitepaper", row.details().whitepaper());
            details.addProperty("lastPriceSource", row.details().lastPriceSource());
            details.addProperty("lastTradeSide", row.details().lastTradeSide());
            details.addProperty("historyUpdatedAtMs", row.details().historyUpdatedAtMs());
            details.addProperty("tradeImpactWeight", row.details().tradeImpactWeight());
            details.addProperty("aiImpactWeight", row.details().aiImpactWeight());
            details.addProperty("buyImpactPercent", row.details().buyImpactPercent());
            details.addProperty("sellImpactPercent", row.details().sellImpactPercent());
            details.addProperty("maxAiEventMovePercent", row.details().maxAiEventMovePercent());
            details.addProperty("miningEnabled", row.details().miningEnabled());
            details.addProperty("stakingEnabled", row.details().stakingEnabled());
            details.addProperty("dividendEnabled", row.details().dividendEnabled());
            asset.add("details", details);
        }
        return asset;
    }

    /**
     * Each field prefers the parsed value when meaningful, otherwise the previous row's. Example:
     * parsed owned 0 and previous owned 5 keeps 5. A parsed sell price of 0 takes the previous
     * sell price, or derives one from the buy price when that is also 0. Liquidity and trade flags
     * always come from the parsed row, and the result is always marked as an asset.
     */
    private static MarketRow mergeAssetRows(MarketRow fallback, MarketRow parsed) {
        if (fallback == null) return parsed;
        if (parsed == null) return fallback;
        AssetDetails details = parsed.details() != null && parsed.details().hasAny() ? parsed.details() : fallback.details();
        long owned = parsed.ownedQuantity() <= 0L && fallback.ownedQuantity() > 0L ? fallback.ownedQuantity() : parsed.ownedQuantity();
        long price = parsed.currentPrice() > 0L ? parsed.currentPrice() : fallback.currentPrice();
        // A non-positive parsed buy price falls back to the larger of the merged current price and
        // the previous buy price; for example, price 120 and previous buy 100 give 120.
        long buyPrice = parsed.buyPrice() > 0L ? parsed.buyPrice() : Math.max(price, fallback.buyPrice());
        long sellPrice = parsed.sellPrice() > 0L ? parsed.sellPrice() : fallback.sellPrice() > 0L ? fallback.sellPrice() : fallbackSellPrice(buyPrice);
        long stock = parsed.marketQuantity() > 0L ? parsed.marketQuantity() : fallback.marketQuantity();
        String display = parsed.displayName().isBlank() ? fallback.displayName() : parsed.displayName();
        return new MarketRow(parsed.id().isBlank() ? fallback.id() : parsed.id(), parsed.catalogId().isBlank() ? fallback.catalogId() : parsed.catalogId(), parsed.sourceId().isBlank() ? fallback.sourceId() : parsed.sourceId(), display, parsed.type().isBlank() ? fallback.type() : parsed.type(), parsed.marketKind().isBlank() ? fallback.marketKind() : parsed.marketKind(), price, buyPrice, sellPrice, owned, stock, parsed.infiniteLiquidity(), parsed.sourceLabel().isBlank() ? fallback.sourceLabel() : parsed.sourceLabel(), parsed.tradeEnabled(), true, details == null ? AssetDetails.empty() : details);
    }

    /**
     * Example: id "stock:x", kind "STOCK", source "stock:x" gives "stock:x|stock|stock:x".
     */
    private static String assetDetailKey(MarketRow row) {
        if (row == null) return "";
        return (row.id() + "|" + row.marketKind() + "|" + row.sourceId()).toLowerCase(Locale.ROOT);
    }

    /**
     * Throws on a body that is not a JSON object, and callers handle that. Balances default to the
     * session's values and are written back only on success. A blank message becomes "OK", the
     * code, or a fixed failure text. An auth-like failure also invalidates the session, so the
     * next ensureSession reactivates it.
     */
    private static ActionResult parseActionResult(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        boolean ok = bool(root, "ok", false) || bool(root, "success", false);
        long cash = num(root, "cashBalance", ClientOnlineSessionV36.cashBalance()), bank = num(root, "bankBalance", ClientOnlineSessionV36.bankBalance());
        if (ok) ClientOnlineSessionV36.applyBackendBalances(cash, bank);
        String code = str(root, "code", ""), message = str(root, "message", "");
        if (message.isBlank()) message = ok ? "OK" : !code.isBlank() ? code : "Aktion fehlgeschlagen";
        if (!ok && backendAuthFailureText(code + " " + message)) ClientOnlineSessionV36.invalidateBackendSession("title_market_action_" + code);
        return new ActionResult(ok, message, cash, bank);
    }

    /**
     * Caches are cleared only on success, because a rejected action changed nothing on the
     * backend.
     */
    private static ActionResult parseActionResultAndInvalidate(String body) {
        ActionResult result = parseActionResult(body);
        if (result.ok()) invalidateDashboardCache();
        return result;
    }

    /**
     * Rejected trades return the parsed result unchanged, so runSessionAction can still spot auth
     * text. Sales and asset purchases clear the caches and return a side-specific message. Goods
     * purchases also move the bought stack into carry when auto-carry is on, reusing the session
     * and a derived request id. A failed move never turns the purchase into a failure, because the
     * purchase has already succeeded on the backend.
     */
    private static CompletableFuture<ActionResult> finishTradeResult(SecureOnlineSessionV28 session, MarketRow row, String side, int quantity, String requestId, String body) {
        ActionResult result;
        try {
            result = parseActionResult(body);
        } catch (Exception ex) {
            // The failed future lets runSessionAction apply its auth check to parse errors too.
            return failed(cleanThrowable(ex));
        }
        if (!result.ok()) return CompletableFuture.completedFuture(result);
        boolean buy = "BUY".equalsIgnoreCase(side);
        if (!buy) {
            invalidateDashboardCache();
            return CompletableFuture.completedFuture(new ActionResult(true,
                    row != null && row.asset() ? "Verkauf bestaetigt. Portfolio und V-Guthaben sind aktualisiert." : "Verkauf bestaetigt. Online-Depot und V-Guthaben sind aktualisiert.",
                    result.cashBalance(), result.bankBalance()));
        }
        if (row == null || row.asset()) {
            invalidateDashboardCache();
            return CompletableFuture.completedFuture(new ActionResult(true, "Kauf bestaetigt. Anlage ist im Portfolio sichtbar.", result.cashBalance(), result.bankBalance()));
        }
        // Without auto-carry the goods stay in the depot and the message points the player to the
        // manual move.
        if (!autoCarryEnabled()) {
            invalidateDashboardCache();
            return CompletableFuture.completedFuture(new ActionResult(true,
                    "Kauf bestaetigt. Ware liegt im Online-Depot. Im Online-Inventar in die Mitnahme legen, damit sie beim Join ins Spiel kommt.",
                    result.cashBalance(), result.bankBalance()));
        }
        // The trade response may list the resulting depot rows; a matching row supplies the exact
        // ids the move endpoint needs.
        InventoryRow confirmedRow = inventoryRowFromTradeResponse(body, row);
        // Fallback chain: a confirmed catalog id, else the row's catalog id, else tradeId. Source
        // id and type follow the same pattern below.
        String catalogId = confirmedRow != null && !confirmedRow.catalogId().isBlank() ? confirmedRow.catalogId() : (row.catalogId().isBlank() ? row.tradeId() : row.catalogId());
        String sourceId = confirmedRow != null && !confirmedRow.sourceId().isBlank() ? confirmedRow.sourceId() : (row.sourceId().isBlank() ? catalogId : row.sourceId());
        String type = confirmedRow != null && !confirmedRow.type().isBlank() ? confirmedRow.type() : (row.type().isBlank() ? row.marketKind() : row.type());
        // The "_carry" suffix gives the move its own id, distinct from the purchase's. The
        // quantity is already clamped by trade.
        return client().titleMarketInventoryMove(session, "DEPOT_TO_CARRY", catalogId, sourceId, type, Math.max(1, quantity), requestId + "_carry")
                .thenApply(moveBody -> {
                    ActionResult moved = parseActionResult(moveBody);
                    invalidateDashboardCache();
                    // Balances come from the move response when it succeeded, otherwise from the
                    // trade response.
                    if (moved.ok()) return new ActionResult(true, "Kauf bestaetigt. Ware liegt in der Mitnahme und wird beim naechsten Weltbeitritt ausgegeben.", moved.cashBalance(), moved.bankBalance());
                    return new ActionResult(true, "Kauf bestaetigt. Ware liegt im Online-Depot. Auto-Mitnahme konnte nicht gesetzt werden: " + moved.message(), result.cashBalance(), result.bankBalance());
                })
                .exceptionally(err -> {
                    invalidateDashboardCache();
                    return new ActionResult(true, "Kauf bestaetigt. Ware liegt im Online-Depot. Auto-Mitnahme konnte nicht gesetzt werden: " + cleanThrowable(err), result.cashBalance(), result.bankBalance());
                });
    }

    /**
     * Searches depot arrays at the root, then under data, then under player, and returns the first
     * row that matches the bought item. Blank bodies and parse errors return null.
     */
    private static InventoryRow inventoryRowFromTradeResponse(String body, MarketRow fallback) {
        if (fallback == null || body == null || body.isBlank()) return null;
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonObject data = obj(root, "data");
            JsonObject player = obj(root, "player"); if (empty(player)) player = obj(data, "player");
            JsonArray inv = concatArrays(root, "onlineDepot", "onlineInventory", "depot", "inventory");
            if (inv.size() == 0) inv = concatArrays(data, "onlineDepot", "onlineInventory", "depot", "inventory");
            if (inv.size() == 0) inv = concatArrays(player, "onlineDepot", "onlineInventory", "depot", "inventory");
            List<InventoryRow> rows = inventoryRows(inv);
            for (InventoryRow row : rows) {
                if (sameInventoryTarget(row, fallback)) return row;
            }
            // If no row matches the bought item, null is returned and the caller uses the row's
            // own ids.
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matches by catalog id first, accepting either the row's catalog id or its tradeId. Otherwise
     * it compares normalized source ids. Example: inventory source "minecraft:stone" matches row
     * source "stone", since both normalize to "minecraft:stone".
     */
    private static boolean sameInventoryTarget(InventoryRow inv, MarketRow row) {
        if (inv == null || row == null) return false;
        String rowCatalog = row.catalogId().isBlank() ? row.tradeId() : row.catalogId();
        if (!rowCatalog.isBlank()) {
            if (inv.catalogId().equals(rowCatalog) || inv.catalogId().equals(row.tradeId())) return true;
        }
        String invSource = normalizeInventorySourceId(inv.sourceId());
        String rowSource = normalizeInventorySourceId(row.sourceId().isBlank() ? rowCatalog : row.sourceId());
        return !rowSource.isBlank() && invSource.equals(rowSource);
    }

    /**
     * The stored preference wins; without one, only an ok cached dashboard can turn auto-carry on.
     */
    private static boolean autoCarryEnabled() {
        Boolean preference = cachedCarryPreference;
        if (preference != null) return preference;
        Dashboard dashboard = cachedDashboard;
        return dashboard != null && dashboard.ok() && dashboard.carryEnabled();
    }

    /**
     * Skips non-objects, rows with quantity 0 or less, and rows with no usable source id. Quantity
     * comes from "quantity", else "qty". The catalog id falls back to the source id, and the
     * source id falls back to the normalized catalog id. Rows are sorted by name
     * case-insensitively.
     */
    private static List<InventoryRow> inventoryRows(JsonArray arr) {
        List<InventoryRow> rows = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue; JsonObject o = e.getAsJsonObject(); long quantity = num(o, "quantity", num(o, "qty", 0L)); if (quantity <= 0L) continue;
            String catalogId = str(o, "catalogId", str(o, "catalogKey", str(o, "key", str(o, "id", "")))); String sourceId = normalizeInventorySourceId(str(o, "sourceId", str(o, "itemId", str(o, "blockId", str(o, "assetId", "")))));
            if (sourceId.isBlank()) sourceId = normalizeInventorySourceId(catalogId);
            if (sourceId.isBlank()) continue;
            if (catalogId.isBlank()) catalogId = sourceId;
            // Without an explicit type, the game's block registry decides: a registered block id
            // gives BLOCK, anything else ITEM.
            String type = str(o, "type", inferType(sourceId)).toUpperCase(Locale.ROOT);
            rows.add(new InventoryRow(catalogId, sourceId, marketDisplayName(o, sourceId.isBlank() ? "Unbekannt" : sourceId), type, quantity, num(o, "lastUnitPrice", 0L)));
        }
        rows.sort(Comparator.comparing(InventoryRow::displayName, String.CASE_INSENSITIVE_ORDER)); return rows;
    }

    /**
     * Each catalog entry becomes a row with the same price for current and buy, and a sell price
     * kept below the buy price. Stock defaults to 1,000,000 and infinite liquidity to true, and
     * owned quantity comes from the depot. Blocked ids stay listed but with trading disabled.
     * Market kind defaults from the type, with anything but BLOCK or RESOURCE treated as ITEM.
     */
    private static List<MarketRow> catalogRows(JsonArray arr, List<InventoryRow> inventory) {
        List<MarketRow> rows = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue; JsonObject o = e.getAsJsonObject(); String catalogId = str(o, "catalogId", str(o, "id", "")); String sourceId = normalizeInventorySourceId(str(o, "sourceId", str(o, "itemId", str(o, "blockId", catalogId)))); String type = str(o, "type", "ITEM").toUpperCase(Locale.ROOT);
            boolean tradeEnabled = bool(o, "tradeEnabled", true) && !isBlockedCatalogId(sourceId); long price = buyPriceFor(o, num(o, "currentPrice", 1L)); long sellPrice = sellPriceFor(o, price);
            rows.add(new MarketRow(catalogId, catalogId, sourceId, marketDisplayName(o, sourceId), type, str(o, "marketKind", "BLOCK".equals(type) ? "BLOCK" : "RESOURCE".equals(type) ? "RESOURCE" : "ITEM"), price, price, sellPrice, ownedInventory(catalogId, sourceId, type, inventory), marketQuantity(o, 1_000_000L), bool(o, "infiniteLiquidity", true), "VRRW Weltmarkt", tradeEnabled, false, AssetDetails.empty()));
        }
        rows.sort(Comparator.comparing(MarketRow::displayName, String.CASE_INSENSITIVE_ORDER)); return rows;
    }


    /**
     * Returns the trimmed, lower-cased player UUID, or an empty string when there is no session or
     * any error occurs.
     */
    private static String currentSessionUuid() {
        try {
            var s = ClientOnlineSessionV36.session();
            return s != null && s.minecraftUuid() != null ? s.minecraftUuid().trim().toLowerCase(Locale.ROOT) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns an empty array when the UUID is blank, whichever side is asked for. The seller is
     * read from a "metadata" object first, then from the listing itself. Comparison ignores case
     * and hyphens. Matching entries are copied into the output.
     */
    private static JsonArray filterListings(JsonArray arr, String minecraftUuid, boolean mine) {
        JsonArray out = new JsonArray(); String self = normalizeUuidForCompare(minecraftUuid);
        if (arr == null || self.isBlank()) return out;
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // firstString checks the metadata object before the listing for each key in turn.
            String seller = firstString(obj(o, "metadata"), o, "", "sellerUuid", "sellerUUID", "minecraftUuid", "ownerUuid", "ownerUUID");
            boolean owned = !seller.isBlank() && normalizeUuidForCompare(seller).equals(self);
            if (owned == mine) out.add(o.deepCopy());
        }
        return out;
    }

    /**
     * Example: " AB-12 " becomes "ab12", so hyphenated and plain UUIDs compare equal.
     */
    private static String normalizeUuidForCompare(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("-", "");
    }

    /**
     * The switch compares the full lower-cased id including its namespace; the pattern rules test
     * only the part after the first colon. Example: "minecraft:pig_spawn_egg" has path
     * "pig_spawn_egg" and is blocked by the suffix rule.
     */
    private static boolean isBlockedCatalogId(String rawId) {
        String id = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // Das Architektur-Werkzeug bleibt handelbar; alle anderen
        // Placer/Spawn-Egg-Werkzeuge werden blockiert.
        if ("intelligentvillagers:architecture_tool".equals(id)) return false;
        return switch (id) {
            case "minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:bedrock", "minecraft:barrier", "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block", "minecraft:structure_block", "minecraft:structure_void", "minecraft:jigsaw", "minecraft:debug_stick", "minecraft:knowledge_book", "minecraft:light", "minecraft:spawner", "minecraft:trial_spawner", "minecraft:end_portal_frame" -> true;
            default -> path.endsWith("_placer") || path.contains("_placer_") || path.endsWith("_spawn_egg");
        };
    }

    /**
     * Skips entries with no listing id, no item id, or no positive quantity. All three prices are
     * set to the single unit price, which defaults to 1. Owned and market quantity both hold the
     * available amount. Kind PLAYER_LISTING is what makes playerListing() true. The catalog id is
     * left empty, so tradeId falls back to the listing id.
     */
    private static List<MarketRow> listingRows(JsonArray arr) {
        List<MarketRow> rows = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue; JsonObject o = e.getAsJsonObject(); String listingId = str(o, "listingId", str(o, "id", "")); String itemId = str(o, "itemId", str(o, "sourceId", "")); if (listingId.isBlank() || itemId.isBlank()) continue;
            String type = str(o, "type", inferType(itemId)).toUpperCase(Locale.ROOT); long qty = Math.max(0L, num(o, "quantityAvailable", num(o, "quantity", 0L))); if (qty <= 0L) continue; boolean tradeEnabled = bool(o, "tradeEnabled", true) && !isBlockedCatalogId(itemId); long price = num(o, "currentPrice", num(o, "pricePerUnit", 1L));
            rows.add(new MarketRow(listingId, "", itemId, marketDisplayName(o, itemId), type, "PLAYER_LISTING", price, price, price, qty, qty, false, str(o, "sellerName", "Spieler"), tradeEnabled, false, AssetDetails.empty()));
        }
        return rows;
    }

    /**
     * Rows are deduplicated by canonical asset key, and preferAssetRow picks the winner when two
     * entries collapse to the same key. Owned quantity uses the larger explicit field, and the
     * holdings lookup runs only when both fields are absent. Stock defaults to 1,000,000 under
     * infinite liquidity, otherwise 0. Details are built from the same entry.
     */
    private static List<MarketRow> assetRows(JsonArray arr, Map<String, Long> portfolio) {
        LinkedHashMap<String, MarketRow> rowsByKey = new LinkedHashMap<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue; JsonObject o = e.getAsJsonObject(); String id = str(o, "assetId", str(o, "id", "")); if (id.isBlank()) continue;
            String displayName = marketDisplayName(o, id);
            String type = str(o, "type", inferAssetType(id)).toUpperCase(Locale.ROOT); String marketKind = assetMarketKind(type, id); String canonicalId = canonicalAssetId(id, type);
            // The -1 default marks a field as absent. Example: ownedQuantity 3 with no
            // quantityOwned gives 3; with neither field, the holdings lookup runs.
            long owned = Math.max(num(o, "ownedQuantity", -1L), num(o, "quantityOwned", -1L));
            if (owned < 0L) owned = portfolioQuantity(portfolio, id, canonicalId, displayName, type);
            long price = buyPriceFor(o, num(o, "currentPrice", 1L)); long sellPrice = sellPriceFor(o, price);
            MarketRow row = new MarketRow(id, "", id, displayName, type, marketKind, price, price, sellPrice, Math.max(0L, owned), marketQuantity(o, bool(o, "infiniteLiquidity", true) ? 1_000_000L : 0L), bool(o, "infiniteLiquidity", true), "VRRW Assets", bool(o, "tradeEnabled", true), true, assetDetails(o, price, marketQuantity(o, bool(o, "infiniteLiquidity", true) ? 1_000_000L : 0L)));
            String key = canonicalAssetKey(id, displayName, type);
            MarketRow current = rowsByKey.get(key);
            // The first entry claims a key; a later entry replaces it only if preferAssetRow ranks
            // it higher.
            if (current == null || preferAssetRow(row, current)) rowsByKey.put(key, row);
        }
        List<MarketRow> rows = new ArrayList<>(rowsByKey.values());
        rows.sort(Comparator.comparing(MarketRow::displayName, String.CASE_INSENSITIVE_ORDER)); return rows;
    }

    /**
     * Tie-breakers in order: a namespaced id, trading enabled, having details, then price. On
     * price, a real one beats a placeholder of 1 or less, and two differing real prices keep the
     * current row. Finally the larger stock wins. Example: "iron" against "commodity:iron_ingot"
     * keeps the namespaced row.
     */
    private static boolean preferAssetRow(MarketRow candidate, MarketRow current) {
        boolean candidateNamespaced = candidate.id().contains(":");
        boolean currentNamespaced = current.id().contains(":");
        if (candidateNamespaced != currentNamespaced) return candidateNamespaced;
        if (candidate.tradeEnabled() != current.tradeEnabled()) return candidate.tradeEnabled();
        if (candidate.details().hasAny() != current.details().hasAny()) return candidate.details().hasAny();
        if (candidate.currentPrice() != current.currentPrice()) return candidate.currentPrice() > 1L && current.currentPrice() <= 1L;
        return candidate.marketQuantity() > current.marketQuantity();
    }

    /**
     * Each field is read from the merged detail objects, then the row, trying alternative keys in
     * order. The defaults match AssetDetails.empty(), so absent data keeps hasAny false. All-time
     * high and low are widened by every positive history point and the current price.
     */
    private static AssetDetails assetDetails(JsonObject row, long currentPrice, long availableShares) {
        JsonObject details = mergedAssetDetails(row);
        String symbol = firstString(details, row, "", "symbol", "ticker", "assetSymbol");
        String sector = firstString(details, row, "", "sector", "industry", "category");
        String exchange = firstString(details, row, "", "exchange", "market", "venue");
        String mood = firstString(details, row, "", "marketMood", "mood", "sentiment");
        String trend = firstString(details, row, "", "trend", "direction", "priceTrend");
        String risk = firstString(details, row, "", "risk", "riskLevel", "volatilityClass");
        double change = firstDouble(details, row, 0.0, "priceChangePercent", "changePercent", "change24hPercent", "change24h");
        double dividendYield = firstDouble(details, row, 0.0, "dividendYield", "dividendYieldPercent", "yield");
        long dividendPerShare = firstNum(details, row, 0L, "dividendPerShare", "dividend", "nextDividend");
        long totalShares = firstNum(details, row, 0L, "totalShares", "totalSupply", "sharesTotal", "maxSupply");
        long volume24h = firstNum(details, row, 0L, "volume24h", "tradeVolume24h", "totalVolume");
        long buys = firstNum(details, row, 0L, "buyTransactions", "buys24h", "buyCount");
        long sells = firstNum(details, row, 0L, "sellTransactions", "sells24h", "sellCount");
        long allTimeHigh = firstNum(details, row, 0L, "allTimeHigh", "allTimeHighPrice", "ath", "priceHighAllTime", "highAllTime", "maxObservedPrice");
        long allTimeLow = firstNum(details, row, 0L, "allTimeLow", "allTimeLowPrice", "atl", "priceLowAllTime", "lowAllTime", "minObservedPrice");
        String cityName = firstString(details, row, "", "cityName", "townName");
        String ownerUuid = firstString(details, row, "", "ownerUuid", "ownerUUID", "founderUuid");
        String ownerName = firstString(details, row, "", "ownerName", "founderName");
        String growthMode = firstString(details, row, "", "growthMode", "ammGrowthMode");
        String whitepaper = firstString(details, row, "", "whitepaper", "whitepaperDescription", "description");
        String lastPriceSource = firstString(details, row, "", "lastPriceSource", "priceSource", "source");
        String lastTradeSide = firstString(details, row, "", "lastTradeSide", "lastSide", "tradeSide", "side");
        long historyUpdatedAtMs = firstNum(details, row, 0L, "historyUpdatedAtMs", "lastPriceHistoryAtMs", "lastTradeAtMs");
        double tradeImpactWeight = firstDouble(details, row, 1.0, "tradeImpactWeight", "tradeWeight", "playerImpactWeight");
        double aiImpactWeight = firstDouble(details, row, 1.0, "aiImpactWeight", "aiWeight", "eventImpactWeight");
        double buyImpactPercent = firstDouble(details, row, 0.0, "buyImpactPercent", "buyImpact", "lastBuyImpactPercent");
        double sellImpactPercent = firstDouble(details, row, 0.0, "sellImpactPercent", "sellImpact", "lastSellImpactPercent");
        double maxAiEventMovePercent = firstDouble(details, row, 8.0, "maxAiEventMovePercent", "maxAutoMovePercent", "aiMaxMovePercent");
        boolean miningEnabled = firstBool(details, row, false, "miningEnabled");
        boolean stakingEnabled = firstBool(details, row, false, "stakingEnabled");
        // Dividends count as enabled by default when a positive yield or per-share dividend was
        // found.
        boolean dividendEnabled = firstBool(details, row, dividendYield > 0.0 || dividendPerShare > 0L, "dividendEnabled", "paysDividends");
        Map<String, List<Long>> historyRanges = historyRanges(details, row, currentPrice);
        // The default chart prefers 1h, then shorter ranges, then 24h and longer, then any range,
        // then the current price alone.
        List<Long> history = firstHistoryRange(historyRanges, currentPrice, "1h", "30min", "15min", "1min", "24h", "1w", "1m", "1y");
        long observedHigh = Math.max(0L, currentPrice);
        // Long.MAX_VALUE marks that no positive price has been seen yet.
        long observedLow = currentPrice > 0L ? currentPrice : Long.MAX_VALUE;
        for (List<Long> points : historyRanges.values()) {
            for (Long point : points) {
                if (point == null || point <= 0L) continue;
                observedHigh = Math.max(observedHigh, point);
                observedLow = Math.min(observedLow, point);
            }
        }
        // Example: reported high 0, current price 100, history [90, 110] gives 110.
        if (allTimeHigh <= 0L) allTimeHigh = observedHigh; else allTimeHigh = Math.max(allTimeHigh, observedHigh);
        // With no reported low, the observed low is used, and a MAX_VALUE sentinel becomes 0; with
        // the same example, the low is 90.
        if (allTimeLow <= 0L || allTimeLow == Long.MAX_VALUE) allTimeLow = observedLow == Long.MAX_VALUE ? 0L : observedLow; else if (observedLow != Long.MAX_VALUE) allTimeLow = Math.min(allTimeLow, observedLow);
        List<AssetNews> news = assetNews(details, row);
        return new AssetDetails(symbol, sector, exchange, mood, trend, risk, change, dividendYield, dividendPerShare, totalShares, Math.max(0L, availableShares), volume24h, buys, sells, allTimeHigh, allTimeLow, cityName, ownerUuid, ownerName, growthMode, whitepaper, lastPriceSource, lastTradeSide, historyUpdatedAtMs, tradeImpactWeight, aiImpactWeight, buyImpactPercent, sellImpactPercent, maxAiEventMovePercent, miningEnabled, stakingEnabled, dividendEnabled, history, historyRanges, news);
    }

    /**
     * Earlier sources win for each key, because mergeObject skips keys already present. The order
     * is details, stockInfo, assetInfo, then objects decoded from JSON-string fields. Values are
     * added by reference, not copied.
     */
    private static JsonObject mergedAssetDetails(JsonObject row) {
        JsonObject out = new JsonObject();
        mergeObject(out, obj(row, "details"));
        mergeObject(out, obj(row, "stockInfo"));
        mergeObject(out, obj(row, "assetInfo"));
        for (String key : List.of("assetDetailsJson", "stockDetailsJson", "detailsJson", "stockInfoJson", "newsJson", "historyJson")) {
            JsonObject parsed = parseObject(str(row, key, ""));
            mergeObject(out, parsed);
        }
        return out;
    }

    /**
     * A key already present with a JSON null is overwritten; one with any other value is kept.
     */
    private static void mergeObject(JsonObject target, JsonObject source) {
        if (target == null || source == null) return;
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            if (target.has(entry.getKey()) && !target.get(entry.getKey()).isJsonNull()) continue;
            target.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Blank, malformed or non-object text gives an empty object, so callers merge or read it
     * without checks.
     */
    private static JsonObject parseObject(String raw) {
        if (raw == null || raw.isBlank()) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    /**
     * Same contract as parseObject, for arrays.
     */
    private static JsonArray parseArray(String raw) {
        if (raw == null || raw.isBlank()) return new JsonArray();
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            return parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (Exception ignored) {
            return new JsonArray();
        }
    }

    /**
     * Keys are tried in the order given, checking details before row for each key, through the
     * localized reader; blank values count as missing.
     */
    private static String firstString(JsonObject details, JsonObject row, String d, String... keys) {
        for (String key : keys) {
            String value = TitleMarketText.localized(details, "", key);
            if (!value.isBlank()) return value;
            value = TitleMarketText.localized(row, "", key);
            if (!value.isBlank()) return value;
        }
        return d;
    }

    /**
     * Builds the merged details for each call, so names inside details or encoded detail strings
     * are found. Symbol keys come last, just before the fallback id.
     */
    private static String marketDisplayName(JsonObject row, String fallback) {
        JsonObject details = mergedAssetDetails(row);
        return firstString(details, row, fallback,
                "displayName", "displayTitle", "name", "title", "label", "itemName", "blockName",
                "assetName", "stockName", "shareName", "commodityName", "resourceName", "marketName",
                "symbol", "ticker", "assetSymbol");
    }

    /**
     * The first present key decides. A non-numeric value there yields the default without trying
     * later keys.
     */
    private static long firstNum(JsonObject details, JsonObject row, long d, String... keys) {
        for (String key : keys) {
            if (details != null && details.has(key) && !details.get(key).isJsonNull()) return num(details, key, d);
            if (row != null && row.has(key) && !row.get(key).isJsonNull()) return num(row, key, d);
        }
        return d;
    }

    /**
     * Unlike firstNum, a value that cannot be read as a double is skipped, and the search
     * continues with the next source or key.
     */
    private static double firstDouble(JsonObject details, JsonObject row, double d, String... keys) {
        for (String key : keys) {
            Double value = doubleOrNull(details, key);
            if (value != null) return value;
            value = doubleOrNull(row, key);
            if (value != null) return value;
        }
        return d;
    }

    private static boolean firstBool(JsonObject details, JsonObject row, boolean d, String... keys) {
        for (String key : keys) {
            Boolean value = boolOrNull(details, key);
            if (value != null) return value;
            value = boolOrNull(row, key);
            if (value != null) return value;
        }
        return d;
    }

    /**
     * Returns null on a missing key, a JSON null, or a value that is not numeric.
     */
    private static Double doubleOrNull(JsonObject object, String key) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : null; } catch (Exception ignored) { return null; }
    }

    /**
     * Returns null on a missing key, a JSON null, or a value that cannot be read as a boolean.
     */
    private static Boolean boolOrNull(JsonObject object, String key) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsBoolean() : null; } catch (Exception ignored) { return null; }
    }

    /**
     * Fixed per-range keys are read first; named range objects can then replace a range that has
     * at most one point with a longer list. With no data and a positive price, 24h holds just that
     * price. Map.copyOf returns an unmodifiable map whose iteration order is unspecified.
     */
    private static Map<String, List<Long>> historyRanges(JsonObject details, JsonObject row, long currentPrice) {
        LinkedHashMap<String, List<Long>> out = new LinkedHashMap<>();
        addHistoryRange(out, "1min", details, row, currentPrice, "history1min", "priceHistory1min", "history60s", "priceHistory60s", "history1mLive", "h1min", "min1");
        addHistoryRange(out, "15min", details, row, currentPrice, "history15min", "priceHistory15min", "history15m", "priceHistory15m", "h15min", "m15");
        addHistoryRange(out, "30min", details, row, currentPrice, "history30min", "priceHistory30min", "history30m", "priceHistory30m", "h30min", "m30");
        addHistoryRange(out, "1h", details, row, currentPrice, "history1h", "priceHistory1h", "history60m", "priceHistory60m", "h1h", "m60");
        addHistoryRange(out, "24h", details, row, currentPrice, "history24h", "priceHistory24h", "chartData", "history", "h24h");
        addHistoryRange(out, "1w", details, row, currentPrice, "history1w", "priceHistory1w", "history7d", "priceHistory7d", "h1w", "h7d");
        addHistoryRange(out, "1m", details, row, currentPrice, "history1m", "priceHistory1m", "history30d", "priceHistory30d", "h1m", "h30d");
        addHistoryRange(out, "1y", details, row, currentPrice, "history1y", "priceHistory1y", "history365d", "priceHistory365d", "h1y", "h365d");
        readHistoryRangeObject(out, obj(details, "historyRanges"), currentPrice);
        readHistoryRangeObject(out, obj(row, "historyRanges"), currentPrice);
        readHistoryRangeObject(out, obj(details, "priceHistoryRanges"), currentPrice);
        readHistoryRangeObject(out, obj(row, "priceHistoryRanges"), currentPrice);
        readHistoryRangeObject(out, obj(details, "archiveHistory"), currentPrice);
        readHistoryRangeObject(out, obj(row, "archiveHistory"), currentPrice);
        if (out.isEmpty() && currentPrice > 0L) out.put("24h", List.of(currentPrice));
        return Map.copyOf(out);
    }

    /**
     * The first source to fill a range keeps it, so the per-range keys take priority over range
     * objects read later.
     */
    private static void addHistoryRange(Map<String, List<Long>> out, String range, JsonObject details, JsonObject row, long currentPrice, String... keys) {
        if (out.containsKey(range)) return;
        List<Long> values = historyValuesForKeys(details, row, currentPrice, keys);
        if (!values.isEmpty()) out.put(range, values);
    }

    /**
     * Keys are normalized, non-array values are ignored, and each entry is parsed with the same
     * sample rules as the fixed keys.
     */
    private static void readHistoryRangeObject(Map<String, List<Long>> out, JsonObject ranges, long currentPrice) {
        if (ranges == null || ranges.entrySet().isEmpty()) return;
        for (Map.Entry<String, JsonElement> entry : ranges.entrySet()) {
            String key = normalizeHistoryRange(entry.getKey());
            if (key.isBlank() || entry.getValue() == null || !entry.getValue().isJsonArray()) continue;
            List<Long> existing = out.get(key);
            // A range that already has two or more points is left alone.
            if (existing != null && existing.size() > 1) continue;
            List<Long> values = historyValuesFromArray(entry.getValue().getAsJsonArray(), currentPrice);
            if (!values.isEmpty() && (existing == null || values.size() > existing.size())) out.put(key, values);
        }
    }

    /**
     * Underscores and hyphens are removed and the case is lowered, so "1_H" becomes "1h". Note
     * that "1m" means one month, while minutes use forms such as "1min" or "60s".
     */
    private static String normalizeHistoryRange(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (value) {
            case "1min", "min1", "minute", "oneminute", "60s", "s60", "1mlive", "m1live" -> "1min";
            case "15min", "min15", "15m", "m15", "quarterhour", "fifteenminutes" -> "15min";
            case "30min", "min30", "30m", "m30", "halfhour", "thirtyminutes" -> "30min";
            case "1h", "h1", "60m", "m60", "hour", "onehour" -> "1h";
            case "24h", "h24", "day", "1d", "d1", "oneday" -> "24h";
            case "1w", "w1", "7d", "d7", "week", "oneweek" -> "1w";
            case "1m", "m1", "30d", "d30", "month", "onemonth" -> "1m";
            case "1y", "y1", "365d", "d365", "year", "oneyear" -> "1y";
            default -> "";
        };
    }

    /**
     * Tries the preferred keys first, then any non-empty range, then a single current-price point.
     * With no price and no data it returns an empty list.
     */
    private static List<Long> firstHistoryRange(Map<String, List<Long>> ranges, long currentPrice, String... keys) {
        if (ranges != null) {
            for (String key : keys) {
                List<Long> values = ranges.get(key);
                if (values != null && !values.isEmpty()) return values;
            }
            for (List<Long> values : ranges.values()) {
                if (values != null && !values.isEmpty()) return values;
            }
        }
        return currentPrice > 0L ? List.of(currentPrice) : List.of();
    }

    /**
     * For each key it checks six places: the array in details and in the row, a JSON string under
     * the key, and a JSON string under the key plus "Json". The best list by betterHistory wins.
     */
    private static List<Long> historyValuesForKeys(JsonObject details, JsonObject row, long currentPrice, String... keys) {
        List<Long> best = List.of();
        for (String key : keys) {
            best = betterHistory(best, historyValuesFromArray(arr(details, key), currentPrice));
            best = betterHistory(best, historyValuesFromArray(arr(row, key), currentPrice));
            best = betterHistory(best, historyValuesFromArray(parseArray(str(details, key, "")), currentPrice));
            best = betterHistory(best, historyValuesFromArray(parseArray(str(row, key, "")), currentPrice));
            best = betterHistory(best, historyValuesFromArray(parseArray(str(details, key + "Json", "")), currentPrice));
            best = betterHistory(best, historyValuesFromArray(parseArray(str(row, key + "Json", "")), currentPrice));
        }
        return best;
    }

    /**
     * Longer lists win, and on equal length the current list stays. Example: current [5] and
     * candidate [5, 6] gives the candidate; [1, 2] against [3, 4] keeps [1, 2].
     */
    private static List<Long> betterHistory(List<Long> current, List<Long> candidate) {
        if (candidate == null || candidate.isEmpty()) return current == null ? List.of() : current;
        if (current == null || candidate.size() > current.size()) return candidate;
        if (current.size() < 2 && candidate.size() > 1) return candidate;
        return current;
    }

    /**
     * Object samples read p, price, currentPrice or value, in that order, falling back to the
     * current price. Bare numbers are rounded. Negatives become 0, and elements that cannot be
     * read are skipped. The result is an unmodifiable copy.
     */
    private static List<Long> historyValuesFromArray(JsonArray source, long currentPrice) {
        List<Long> out = new ArrayList<>();
        for (JsonElement element : source) {
            try {
                if (element.isJsonObject()) {
                    JsonObject sample = element.getAsJsonObject();
                    // Synthetic samples are dropped, so they add no points and do not move
                    // all-time high or low.
                    if (syntheticHistorySample(sample)) continue;
                    out.add(Math.max(0L, num(sample, "p", num(sample, "price", num(sample, "currentPrice", num(sample, "value", currentPrice))))));
                } else if (element.isJsonPrimitive()) {
                    out.add(Math.max(0L, Math.round(element.getAsDouble())));
                }
            } catch (Exception ignored) {
            }
            // Collection stops once 60 points have been kept; later elements are ignored.
            if (out.size() >= 60) break;
        }
        return List.copyOf(out);
    }

    /**
     * A sample is synthetic when its source is SEED, BEFORE, SYNTHETIC or FALLBACK, when its kind
     * is SEED or SYNTHETIC, or when it has a true "synthetic" flag.
     */
    private static boolean syntheticHistorySample(JsonObject sample) {
        if (sample == null) return false;
        String source = str(sample, "source", "").trim().toUpperCase(Locale.ROOT);
        String kind = str(sample, "kind", "").trim().toUpperCase(Locale.ROOT);
        if ("SEED".equals(source) || "BEFORE".equals(source) || "SYNTHETIC".equals(source) || "FALLBACK".equals(source)
                || "SEED".equals(kind) || "SYNTHETIC".equals(kind)) return true;
        try {
            return sample.has("synthetic") && !sample.get("synthetic").isJsonNull() && sample.get("synthetic").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Order: current-news objects in details, then in the row, then flat title and content fields,
     * then archive arrays. The result is capped at six entries, and entries with neither title nor
     * content are dropped. The flat lookup includes generic keys such as "title" and
     * "description", so an asset carrying those fields yields a news entry.
     */
    private static List<AssetNews> assetNews(JsonObject details, JsonObject row) {
        ArrayList<AssetNews> out = new ArrayList<>();
        addNews(out, obj(details, "currentNews"));
        addNews(out, obj(row, "currentNews"));
        String title = firstString(details, row, "", "newsTitle", "headline", "currentNewsTitle", "title");
        String content = firstString(details, row, "", "newsContent", "article", "currentNewsContent", "content", "body", "description");
        // A missing title becomes a translated default headline.
        if (!title.isBlank() || !content.isBlank()) out.add(new AssetNews(title.isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.news_market_update") : title, content, firstString(details, row, "", "imageId", "newsImageId"), firstString(details, row, "", "imageUrl", "newsImageUrl", "thumbnailUrl", "image"), firstNum(details, row, 0L, "timestamp", "newsTimestamp", "createdAtMs")));
        for (JsonElement element : firstJsonArray(details, row, "news", "newsArchive", "archive", "recentNews")) {
            if (element.isJsonObject()) addNews(out, element.getAsJsonObject());
            // Archive reading stops once six entries exist; the stream below enforces the same
            // cap.
            if (out.size() >= 6) break;
        }
        return List.copyOf(out.stream().filter(n -> !n.title().isBlank() || !n.content().isBlank()).limit(6).toList());
    }

    /**
     * Objects with neither title nor content are ignored.
     */
    private static void addNews(List<AssetNews> out, JsonObject news) {
        if (news == null || news.entrySet().isEmpty()) return;
        String title = TitleMarketText.localized(news, "", "title", "headline", "newsTitle");
        String content = TitleMarketText.localized(news, "", "content", "article", "body", "description", "newsContent");
        if (title.isBlank() && content.isBlank()) return;
        // The timestamp comes from "timestamp", else "createdAt"; the image id and URL each try
        // their alternative keys.
        out.add(new AssetNews(title.isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.news_market_update") : title, content, str(news, "imageId", str(news, "newsImageId", "")), str(news, "imageUrl", str(news, "newsImageUrl", str(news, "thumbnailUrl", ""))), num(news, "timestamp", num(news, "createdAt", 0L))));
    }

    /**
     * Searches the same six places as historyValuesForKeys, but returns the first non-empty array
     * instead of the longest.
     */
    private static JsonArray firstJsonArray(JsonObject details, JsonObject row, String... keys) {
        for (String key : keys) {
            JsonArray arr = arr(details, key); if (arr.size() > 0) return arr;
            arr = arr(row, key); if (arr.size() > 0) return arr;
            arr = parseArray(str(details, key, "")); if (arr.size() > 0) return arr;
            arr = parseArray(str(row, key, "")); if (arr.size() > 0) return arr;
            arr = parseArray(str(details, key + "Json", "")); if (arr.size() > 0) return arr;
            arr = parseArray(str(row, key + "Json", "")); if (arr.size() > 0) return arr;
        }
        return new JsonArray();
    }

    /**
     * Example: id "Iron" canonicalizes to "commodity:iron_ingot", and that lower-cased id becomes
     * the key. So an alias and its canonical form collapse into one row.
     */
    private static String canonicalAssetKey(String id, String displayName, String type) {
        String canonicalId = canonicalAssetId(id, type);
        if (canonicalId.contains(":")) return canonicalId.toLowerCase(Locale.ROOT);
        String name = normalizeKey(displayName.isBlank() ? id : displayName);
        return assetMarketKind(type, id).toLowerCase(Locale.ROOT) + ":" + name;
    }

    /**
     * An alias table maps common ids to canonical forms. Other ids that already contain a colon
     * are only lower-cased. All remaining ids are prefixed by their market kind. Example: "Diamond
     * Pickaxe" of type RESOURCE becomes "commodity:diamond_pickaxe".
     */
    private static String canonicalAssetId(String id, String type) {
        String normalized = normalizeKey(id);
        // The lookup uses normalizeKey, which drops any namespace first, so a namespaced id can
        // still match an alias.
        String direct = switch (normalized) {
            case "iron", "iron_ingot" -> "commodity:iron_ingot";
            case "gold", "gold_ingot" -> "commodity:gold_ingot";
            case "copper", "copper_ingot" -> "commodity:copper_ingot";
            case "coal" -> "commodity:coal";
            case "redstone" -> "commodity:redstone";
            case "diamond" -> "commodity:diamond";
            case "emerald" -> "commodity:emerald";
            case "gunpowder" -> "commodity:gunpowder";
            case "obsidian" -> "commodity:obsidian";
            case "netherite_scrap" -> "commodity:netherite_scrap";
            case "wood", "oak_log" -> "commodity:oak_log";
            case "food", "wheat" -> "commodity:wheat";
            case "weapontech", "weapontech_arsenal" -> "stock:weapontech";
            case "food_supply_ag" -> "stock:food_supply_ag";
            case "trade_route_logistics" -> "stock:trade_route_logistics";
            case "redstone_stock", "redstone_dynamics" -> "stock:redstone_dynamics";
            case "iron_stock", "ironworks_guild" -> "stock:ironworks_guild";
            case "security_bank", "security_bank_corp" -> "stock:security_bank";
            case "portal_transit", "portal_transit_authority" -> "stock:portal_transit";
            case "builder_consortium" -> "stock:builder_consortium";
            case "skyforge_aviation" -> "stock:skyforge_aviation";
            default -> "";
        };
        if (!direct.isBlank()) return direct;
        if (id != null && id.contains(":")) return id.toLowerCase(Locale.ROOT);
        String kind = assetMarketKind(type, id);
        if ("RESOURCE".equals(kind)) return "commodity:" + normalized;
        if ("STOCK".equals(kind)) return "stock:" + normalized;
        if ("CRYPTO".equals(kind)) return "crypto:" + normalized;
        return normalized;
    }

    /**
     * Infers the type from the id prefix alone; unknown prefixes give ASSET.
     */
    private static String inferAssetType(String id) { String lower = id == null ? "" : id.toLowerCase(Locale.ROOT); if (lower.startsWith("commodity:") || lower.startsWith("resource:")) return "RESOURCE"; if (lower.startsWith("stock:")) return "STOCK"; if (lower.startsWith("city_stock:") || lower.startsWith("town:")) return "CITY_STOCK"; if (lower.startsWith("crypto:")) return "CRYPTO"; return "ASSET"; }
    /**
     * Upper-cased substring search over the type and id together, with CRYPTO checked first.
     * Example: type "CITY_STOCK" gives STOCK, and anything unmatched gives RESOURCE.
     */
    private static String assetMarketKind(String type, String id) { String hay = ((type == null ? "" : type) + " " + (id == null ? "" : id)).toUpperCase(Locale.ROOT); if (hay.contains("CRYPTO")) return "CRYPTO"; if (hay.contains("RESOURCE") || hay.contains("COMMODITY")) return "RESOURCE"; if (hay.contains("STOCK") || hay.contains("SHARE") || hay.contains("EQUITY")) return "STOCK"; if (hay.contains("CITY") || hay.contains("TOWN")) return "STOCK"; return "RESOURCE"; }
    /**
     * Merges holdings from the root, data and player sections; quantities for the same key are
     * summed.
     */
    private static Map<String, Long> portfolioRows(JsonObject root, JsonObject data, JsonObject player) { LinkedHashMap<String, Long> out = new LinkedHashMap<>(); mergePortfolio(out, element(root, "portfolio")); mergePortfolio(out, element(data, "portfolio")); mergePortfolio(out, element(player, "portfolio")); mergePortfolio(out, element(player, "assetPortfolio")); mergePortfolio(out, element(player, "holdings")); return out; }
    /**
     * Accepts three shapes: an object mapping ids to numbers or to row objects, an array of row
     * objects, or a string holding a JSON object, which is decoded and merged recursively.
     */
    private static void mergePortfolio(Map<String, Long> out, JsonElement element) { if (element == null || element.isJsonNull()) return; if (element.isJsonObject()) { JsonObject object = element.getAsJsonObject(); for (Map.Entry<String, JsonElement> entry : object.entrySet()) addPortfolioValue(out, entry.getKey(), entry.getValue()); return; } if (element.isJsonArray()) { for (JsonElement row : element.getAsJsonArray()) { if (!row.isJsonObject()) continue; JsonObject o = row.getAsJsonObject(); String id = str(o, "assetId", str(o, "id", str(o, "symbol", ""))); if (id.isBlank()) continue; long qty = firstNum(o, 0L, "quantity", "ownedQuantity", "shares", "amount", "balance"); addPortfolioQuantity(out, id, qty); } return; } if (element.isJsonPrimitive()) { String raw = element.getAsString(); if (raw != null && raw.trim().startsWith("{")) { try { mergePortfolio(out, JsonParser.parseString(raw)); } catch (Exception ignored) {} } } }
    /**
     * Values that cannot be read count as 0, and addPortfolioQuantity then ignores them.
     */
    private static void addPortfolioValue(Map<String, Long> out, String id, JsonElement value) { if (id == null || id.isBlank() || value == null || value.isJsonNull()) return; long quantity = 0L; try { if (value.isJsonPrimitive()) quantity = value.getAsLong(); else if (value.isJsonObject()) { JsonObject o = value.getAsJsonObject(); quantity = firstNum(o, 0L, "quantity", "ownedQuantity", "shares", "amount", "balance"); } } catch (Exception ignored) { quantity = 0L; } addPortfolioQuantity(out, id, quantity); }
    /**
     * Each positive quantity is stored under the lower-cased raw id and under its canonical id.
     * Example: "Iron" with 5 gives "iron"=5 and "commodity:iron_ingot"=5.
     */
    private static void addPortfolioQuantity(Map<String, Long> out, String id, long quantity) { if (id == null || id.isBlank() || quantity <= 0L) return; String raw = id.trim(); String canonical = canonicalAssetId(raw, inferAssetType(raw)); out.merge(raw.toLowerCase(Locale.ROOT), quantity, Long::sum); out.merge(canonical.toLowerCase(Locale.ROOT), quantity, Long::sum); }
    /**
     * Lookup order: the raw id, then the canonical id, then the canonical form of the display
     * name; the first positive match wins.
     */
    private static long portfolioQuantity(Map<String, Long> portfolio, String id, String canonicalId, String displayName, String type) { if (portfolio == null || portfolio.isEmpty()) return 0L; String key = id == null ? "" : id.toLowerCase(Locale.ROOT); long quantity = portfolio.getOrDefault(key, 0L); if (quantity > 0L) return quantity; String canonical = canonicalId == null ? "" : canonicalId.toLowerCase(Locale.ROOT); quantity = portfolio.getOrDefault(canonical, 0L); if (quantity > 0L) return quantity; String displayKey = canonicalAssetId(displayName, type).toLowerCase(Locale.ROOT); return portfolio.getOrDefault(displayKey, 0L); }
    /**
     * Returns null for a missing key or a JSON null, unlike obj, which returns an empty object.
     */
    private static JsonElement element(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k) : null; } catch (Exception e) { return null; } }
    /**
     * Example: " Stock:Iron Works! " loses the namespace, then every run of non-alphanumerics
     * becomes "_" and outer underscores are trimmed, giving "iron_works".
     */
    private static String normalizeKey(String value) { String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT); int colon = raw.indexOf(':'); if (colon >= 0 && colon + 1 < raw.length()) raw = raw.substring(colon + 1); return raw.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", ""); }
    /**
     * Returns the quantity of the first depot row whose catalog id matches, or whose normalized
     * source id and type match.
     */
    private static long ownedInventory(String catalogId, String sourceId, String type, List<InventoryRow> inventory) {
        String normalizedSourceId = normalizeInventorySourceId(sourceId);
        for (InventoryRow row : inventory) {
            if (row.catalogId().equals(catalogId)) return row.quantity();
            if (row.sourceId().equals(normalizedSourceId) && row.type().equalsIgnoreCase(type)) return row.quantity();
        }
        return 0L;
    }

    /**
     * Examples: "catalog:x:minecraft:stone" becomes "minecraft:stone", "ITEM:minecraft:stick"
     * becomes "minecraft:stick", and "stone" becomes "minecraft:stone". Ids without a namespace
     * get the minecraft namespace.
     */
    private static String normalizeInventorySourceId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) return "";
        if (id.startsWith("catalog:")) {
            String[] parts = id.split(":", 3);
            if (parts.length == 3) id = parts[2];
        }
        int firstColon = id.indexOf(':');
        if (firstColon > 0) {
            String prefix = id.substring(0, firstColon).toUpperCase(Locale.ROOT);
            String rest = id.substring(firstColon + 1);
            if (rest.contains(":") && ("ITEM".equals(prefix) || "BLOCK".equals(prefix) || "RESOURCE".equals(prefix) || "CATALOG".equals(prefix))) id = rest;
        }
        if (id.isBlank() || id.contains(":")) return id;
        return "minecraft:" + id;
    }
    /**
     * Any parse or registry failure gives ITEM.
     */
    private static String inferType(String sourceId) { try { ResourceLocation id = ResourceLocation.parse(sourceId); return BuiltInRegistries.BLOCK.containsKey(id) ? "BLOCK" : "ITEM"; } catch (Throwable ignored) { return "ITEM"; } }
    /**
     * Never returns null; a missing key, a non-object value or a null parent gives a new empty
     * object.
     */
    private static JsonObject obj(JsonObject o, String k) { try { return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); } catch (Exception e) { return new JsonObject(); } }
    /**
     * Besides plain arrays, an object of objects is turned into an array of copies, each tagged
     * with its map key as "key" and "catalogId" unless already set. Example:
     * {"stone":{"quantity":3}} gives one row with catalogId "stone".
     */
    private static JsonArray arr(JsonObject o, String k) { JsonArray out = new JsonArray(); try { if (o == null || !o.has(k) || o.get(k).isJsonNull()) return out; JsonElement element = o.get(k); if (element.isJsonArray()) return element.getAsJsonArray(); if (element.isJsonObject()) { for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) { if (!entry.getValue().isJsonObject()) continue; JsonObject row = entry.getValue().getAsJsonObject().deepCopy(); if (!row.has("key")) row.addProperty("key", entry.getKey()); if (!row.has("catalogId")) row.addProperty("catalogId", entry.getKey()); out.add(row); } } return out; } catch (Exception e) { return new JsonArray(); } }
    /**
     * Returns the first non-empty array among the keys, or a new empty array.
     */
    private static JsonArray firstArray(JsonObject o, String... keys) { if (o == null || keys == null) return new JsonArray(); for (String key : keys) { JsonArray a = arr(o, key); if (a.size() > 0) return a; } return new JsonArray(); }
    /**
     * For each key it tries a direct object, then a JSON string under the key, then one under the
     * key plus "Json".
     */
    private static JsonObject firstObject(JsonObject o, String... keys) { if (o == null || keys == null) return new JsonObject(); for (String key : keys) { JsonObject direct = obj(o, key); if (!empty(direct)) return direct; JsonObject parsed = parseObject(str(o, key, "")); if (!empty(parsed)) return parsed; parsed = parseObject(str(o, key + "Json", "")); if (!empty(parsed)) return parsed; } return new JsonObject(); }
    /**
     * Appends the elements of every listed key in order; a null object gives an empty array.
     */
    private static JsonArray concatArrays(JsonObject o, String... keys) { JsonArray out = new JsonArray(); if (o == null || keys == null) return out; for (String key : keys) { JsonArray a = arr(o, key); for (JsonElement element : a) out.add(element); } return out; }
    /**
     * Non-primitive values and a null object fall back to the default.
     */
    private static String str(JsonObject o, String k, String d) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d; } catch (Exception e) { return d; } }
    /**
     * Numbers are read with getAsLong, so 12.7 gives 12; text that is not a number gives the
     * default.
     */
    private static long num(JsonObject o, String k, long d) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : d; } catch (Exception e) { return d; } }
    private static boolean bool(JsonObject o, String k, boolean d) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : d; } catch (Exception e) { return d; } }
    private static boolean empty(JsonObject o) { return o == null || o.entrySet().isEmpty(); }
    /**
     * Follows the cause chain to its deepest cause and returns its message, or its toString when
     * the message is blank. A null throwable gives a fixed text.
     */
    private static String cleanThrowable(Throwable err) { Throwable cur = err; while (cur != null && cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause(); if (cur == null) return "Unbekannter Market Fehler"; String msg = cur.getMessage(); return msg == null || msg.isBlank() ? cur.toString() : msg; }
    private static boolean backendAuthFailure(Throwable err) { return backendAuthFailureText(cleanThrowable(err)); }
    /**
     * Case-insensitive substring match against known auth-failure markers; null or blank text is
     * never treated as auth failure.
     */
    private static boolean backendAuthFailureText(String raw) { if (raw == null || raw.isBlank()) return false; String text = raw.toLowerCase(Locale.ROOT); return text.contains("unauthorized") || text.contains("unverified_disabled") || text.contains("verified_server_required") || text.contains("session, server-key") || text.contains("session/admin-key") || text.contains("session fehlt") || text.contains("server/admin-key fehlt") || text.contains("kein backend-auth-token") || text.contains("invalid session") || text.contains("session token") || text.contains("v28auth"); }
    /**
     * The first present key decides, as in the two-object firstNum.
     */
    private static long firstNum(JsonObject o, long d, String... keys) { if (o == null || keys == null) return d; for (String key : keys) if (key != null && o.has(key) && !o.get(key).isJsonNull()) return num(o, key, d); return d; }
    /**
     * Negative stock values are clamped to 0.
     */
    private static long marketQuantity(JsonObject o, long d) { return Math.max(0L, firstNum(o, d, "availableQuantity", "quantityAvailable", "marketStock", "backendStock", "supply", "floatAvailable", "circulatingSupply")); }
    /**
     * Example: no price keys and a fallback of 0 give 1; "buyPrice" is checked before
     * "currentPrice".
     */
    private static long buyPriceFor(JsonObject o, long fallback) { long current = Math.max(1L, fallback); return Math.max(1L, firstNum(o, current, "buyPrice", "marketBuyPrice", "catalogBuyPrice", "currentPrice", "pricePerUnit", "basePrice")); }
    /**
     * An explicit sell price is clamped to at most the buy price minus one, and at least 1.
     * Example: buy 100 with sell 150 gives 99; buy 1 gives 1.
     */
    private static long sellPriceFor(JsonObject o, long buyPrice) { long buy = Math.max(1L, buyPrice); long sell = firstNum(o, 0L, "sellPrice", "marketSellPrice", "catalogSellPrice"); if (sell > 0L) return Math.max(1L, Math.min(buy > 1L ? buy - 1L : 1L, sell)); return fallbackSellPrice(buy); }
    /**
     * The spread depends on the price: 12% below 10,000, 15% up to 100,000, 18% up to 1,000,000,
     * and 20% beyond. Example: buy 50,000 gives 42,500, and buy 10 gives round(8.8) = 9.
     */
    private static long fallbackSellPrice(long buyPrice) { long buy = Math.max(1L, buyPrice); int spread = buy >= 1_000_000L ? 20 : buy >= 100_000L ? 18 : buy >= 10_000L ? 15 : 12; return Math.max(1L, Math.round(buy * (100.0D - spread) / 100.0D)); }

    /**
     * Immutable view of one dashboard load; ok=false instances carry only a message and the
     * session's balances.
     */
    public record Dashboard(boolean ok, String message, long cashBalance, long bankBalance, boolean carryEnabled, List<MarketRow> catalogRows, List<MarketRow> assetRows, List<MarketRow> myOfferRows, List<InventoryRow> depotRows, List<InventoryRow> carryRows) {
        /**
         * Used when parsing or every fallback fails; all lists are empty.
         */
        static Dashboard fail(String message) { return new Dashboard(false, message, ClientOnlineSessionV36.cashBalance(), ClientOnlineSessionV36.bankBalance(), false, List.of(), List.of(), List.of(), List.of(), List.of()); }
        /**
         * Alias that returns the depot rows.
         */
        public List<InventoryRow> inventoryRows() { return depotRows; }
    }
    /**
     * One tradable row, either a catalog good, another player's listing or an asset; asset and
     * marketKind decide which endpoint trade calls.
     */
    public record MarketRow(String id, String catalogId, String sourceId, String displayName, String type, String marketKind, long currentPrice, long buyPrice, long sellPrice, long ownedQuantity, long marketQuantity, boolean infiniteLiquidity, String sourceLabel, boolean tradeEnabled, boolean asset, AssetDetails details) {
        /**
         * Catalog goods trade by catalog id, or by source id when that is blank; listings and
         * assets trade by their own id.
         */
        String tradeId() { return !playerListing() && !asset ? (!catalogId.isBlank() ? catalogId : sourceId) : id; }
        boolean playerListing() { return "PLAYER_LISTING".equalsIgnoreCase(marketKind); }
    }
    /**
     * Detail fields for an asset row; history holds the default chart series and historyRanges the
     * series per normalized range.
     */
    public record AssetDetails(String symbol, String sector, String exchange, String mood, String trend, String risk, double changePercent, double dividendYield, long dividendPerShare, long totalShares, long availableShares, long volume24h, long buyTransactions, long sellTransactions, long allTimeHigh, long allTimeLow, String cityName, String ownerUuid, String ownerName, String growthMode, String whitepaper, String lastPriceSource, String lastTradeSide, long historyUpdatedAtMs, double tradeImpactWeight, double aiImpactWeight, double buyImpactPercent, double sellImpactPercent, double maxAiEventMovePercent, boolean miningEnabled, boolean stakingEnabled, boolean dividendEnabled, List<Long> history, Map<String, List<Long>> historyRanges, List<AssetNews> news) {
        /**
         * These defaults match the ones assetDetails uses, which keeps hasAny false for an asset
         * with no detail data.
         */
        static AssetDetails empty() { return new AssetDetails("", "", "", "", "", "", 0.0D, 0.0D, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, "", "", "", "", "", "", "", 0L, 1.0D, 1.0D, 0.0D, 0.0D, 8.0D, false, false, false, List.of(), Map.of(), List.of()); }
        /**
         * Looks up the normalized range and falls back to the default series when that range is
         * missing or empty.
         */
        public List<Long> historyFor(String range) { String key = normalizeHistoryRange(range); if (!key.isBlank() && historyRanges != null) { List<Long> values = historyRanges.get(key); if (values != null && !values.isEmpty()) return values; } return history == null ? List.of() : history; }
        /**
         * True when any field differs from the empty() defaults, including weights other than 1.0
         * or a maximum event move other than 8.0.
         */
        boolean hasAny() { return !symbol.isBlank() || !sector.isBlank() || !exchange.isBlank() || !mood.isBlank() || !trend.isBlank() || !risk.isBlank() || changePercent != 0.0D || dividendYield != 0.0D || dividendPerShare > 0L || totalShares > 0L || availableShares > 0L || volume24h > 0L || buyTransactions > 0L || sellTransactions > 0L || allTimeHigh > 0L || allTimeLow > 0L || !cityName.isBlank() || !ownerUuid.isBlank() || !ownerName.isBlank() || !growthMode.isBlank() || !whitepaper.isBlank() || !lastPriceSource.isBlank() || !lastTradeSide.isBlank() || historyUpdatedAtMs > 0L || tradeImpactWeight != 1.0D || aiImpactWeight != 1.0D || buyImpactPercent != 0.0D || sellImpactPercent != 0.0D || maxAiEventMovePercent != 8.0D || miningEnabled || stakingEnabled || dividendEnabled || history != null && !history.isEmpty() || historyRanges != null && !historyRanges.isEmpty() || news != null && !news.isEmpty(); }
        /**
         * The first news entry, or null when there is none.
         */
        AssetNews currentNews() { return news == null || news.isEmpty() ? null : news.get(0); }
    }
    public record AssetNews(String title, String content, String imageId, String imageUrl, long timestamp) {}
    /**
     * Merged detail row plus the wall-clock time it was stored.
     */
    private record AssetDetailCacheEntry(MarketRow row, long atMs) {}
    public record InventoryRow(String catalogId, String sourceId, String displayName, String type, long quantity, long lastUnitPrice) {}
    /**
     * fail() fills in the session's current balances, so a failed action leaves the displayed
     * balances unchanged.
     */
    public record ActionResult(boolean ok, String message, long cashBalance, long bankBalance) { static ActionResult fail(String message) { return new ActionResult(false, message, ClientOnlineSessionV36.cashBalance(), ClientOnlineSessionV36.bankBalance()); } }
}
