package com.fenravan.iv.client.market;

import com.fenravan.iv.client.server.WixMediaUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class TitleOnlineMarketScreen extends Screen {
    private TitleMarketApiService.Dashboard dashboard =
            TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));

    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;

    private EditBox offerPriceBox;

    private EditBox offerDaysBox;
    private EditBox townNewsTitleBox;
    private EditBox townNewsBodyBox;

    private MarketButton townNewsImageButton;

    private String pendingTownNewsImageUrl = "";

    private boolean loading;
    private boolean actionBusy;
    private boolean quoteBusy;
    private boolean assetDetailBusy;

    private String status = TitleMarketText.tr("iv.ui.title_online_market.status_connecting");
    private long statusUntilMs;
    private int inventoryScroll;

    private TitleMarketApiService.MarketRow selectedAssetDetail;

    private String selectedAssetDetailKey = "";
    private long nextAssetDetailRefreshMs;
    private boolean assetChartRangeManuallySelected;

    /**
     * Returns true when a is the better buy than b: a null b always loses, a null a counts as the
     * highest price, and prices below 1 are compared as 1. On equal prices a non-player offer
     * beats a player listing.
     */
    private boolean betterPrice(TitleMarketApiService.MarketRow a, TitleMarketApiService.MarketRow b) {
        if (b == null) return true;
        long ap = Math.max(1L, a == null ? Long.MAX_VALUE : a.currentPrice());
        long bp = Math.max(1L, b.currentPrice());
        if (ap != bp) return ap < bp;
        return a != null && !a.playerListing() && b.playerListing();
    }

    /**
     * Only tradeable player listings for the same item as the depot row are kept. They are sorted
     * cheapest first, with larger market quantity first on equal price.
     */
    private List<TitleMarketApiService.MarketRow> playerOffersForDepot(TitleMarketApiService.InventoryRow row) {
        List<TitleMarketApiService.MarketRow> out = new ArrayList<>();
        if (row == null || dashboard == null) return out;
        for (TitleMarketApiService.MarketRow candidate : dashboard.catalogRows()) {
            if (candidate == null) continue;
            if (!candidate.playerListing()) continue;
            if (!sameMarketItem(candidate, row)) continue;
            if (!candidate.tradeEnabled()) continue;
            out.add(candidate);
        }
        out.sort((a, b) -> {
            int price = Long.compare(Math.max(1L, a.currentPrice()), Math.max(1L, b.currentPrice()));
            if (price != 0) return price;
            return Long.compare(Math.max(0L, b.marketQuantity()), Math.max(0L, a.marketQuantity()));
        });
        return out;
    }

    /**
     * The busy flag is set before the async call and cleared on the client thread, which blocks a
     * second listing while one is in flight.
     */
    private void createInlineDepotListing() {
        if (selectedDepotRow == null || selectedDepotRow.quantity() <= 0L || actionBusy || loading) return;
        int qty = depotOfferQuantity();
        long price = offerPrice();
        int days = offerDays();
        actionBusy = true;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_create_listing");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();
        TitleMarketApiService.createDepotListing(selectedDepotRow, qty, price, days).whenComplete((r, err) ->
                Minecraft.getInstance().execute(() -> {
                    actionBusy = false;
                    if (err != null) {
                        status = cleanError(err);
                    } else if (r != null && r.ok()) {
                        String message = r.message() == null ? "" : r.message();
                        status = message.isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.status_listing_visible") : message;
                        // The selection is cleared and the list scrolled to the top before
                        // refreshing, because the listed quantity has left the depot.
                        clearDepotSelection();
                        inventoryScroll = 0;
                        refresh(true, true);
                    } else {
                        status = r == null ? TitleMarketText.tr("iv.ui.title_online_market.status_listing_failed") : r.message();
                    }
                    statusUntilMs = System.currentTimeMillis() + 5000L;
                    updateButtons();
                }));
    }

    /**
     * The dialog uses the preview price so opening it does not change the price box. The total is
     * computed with safeMultiply.
     */
    private void confirmCreateDepotListing() {
        if (selectedDepotRow == null || selectedDepotRow.quantity() <= 0L || actionBusy || loading || quoteBusy) return;
        int qty = depotOfferQuantity();
        long price = previewOfferPrice();
        int days = offerDays();
        ItemStack stack = stackFor(selectedDepotRow);
        String body = TitleMarketText.tr("iv.ui.title_online_market.confirm_listing_body", qty, inventoryTitle(selectedDepotRow, stack), fmt(price), fmt(safeMultiply(qty, price)), days);
        // Confirming re-reads quantity, price and days inside createInlineDepotListing, so the
        // request uses the field values at that moment.
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
            Minecraft.getInstance().setScreen(this);
            if (confirmed) createInlineDepotListing();
            else {
                status = TitleMarketText.tr("iv.ui.title_online_market.status_listing_cancelled");
                statusUntilMs = System.currentTimeMillis() + 3000L;
                updateButtons();
            }
        }, Component.translatable("iv.ui.title_online_market.spielerangebot_bestaetigen"), Component.literal(body)));
    }

    /**
     * Quantity is limited to what the depot row holds and then to 1..4096, e.g. 500 requested from
     * a row of 120 gives 120. The int cast is guarded against quantities above Integer.MAX_VALUE.
     */
    private int depotOfferQuantity() {
        int qty = quantity();
        if (selectedDepotRow != null) qty = Math.max(1, Math.min(qty, (int) Math.min(Integer.MAX_VALUE, selectedDepotRow.quantity())));
        return Math.max(1, Math.min(4096, qty));
    }

    /**
     * Price is clamped to 1..999,999,999. Unparsable input is replaced in the box by the default
     * price, so the field shows what will be sent.
     */
    private long offerPrice() {
        try {
            if (offerPriceBox == null) return defaultOfferPrice(selectedDepotRow);
            return Math.max(1L, Math.min(999_999_999L, Long.parseLong(offerPriceBox.getValue().trim())));
        } catch (Exception ignored) {
            long fallback = defaultOfferPrice(selectedDepotRow);
            if (offerPriceBox != null) offerPriceBox.setValue(Long.toString(fallback));
            return fallback;
        }
    }

    /**
     * Same parsing as offerPrice but without writing back to the box, so showing the confirmation
     * leaves the field as typed.
     */
    private long previewOfferPrice() {
        try {
            if (offerPriceBox == null) return defaultOfferPrice(selectedDepotRow);
            return Math.max(1L, Math.min(999_999_999L, Long.parseLong(offerPriceBox.getValue().trim())));
        } catch (Exception ignored) {
            return defaultOfferPrice(selectedDepotRow);
        }
    }

    /**
     * Days are clamped to 1..30. Bad input falls back to 7 and resets the box to "7".
     */
    private int offerDays() {
        try {
            if (offerDaysBox == null) return 7;
            return Math.max(1, Math.min(30, Integer.parseInt(offerDaysBox.getValue().trim())));
        } catch (Exception ignored) {
            if (offerDaysBox != null) offerDaysBox.setValue("7");
            return 7;
        }
    }

    /**
     * In depot mode, the target comes from the depot row for the chosen side instead of the market
     * selection.
     */
    private void trade(String side) {
        if (actionBusy || quoteBusy) return;
        TitleMarketApiService.MarketRow target = selected;
        if (isDepotSelectionMode()) {
            target = "BUY".equalsIgnoreCase(side) ? depotBuyTarget(selectedDepotRow) : depotSellTarget(selectedDepotRow);
        }
        if (target == null) {
            status = TitleMarketText.tr("iv.ui.title_online_market.status_no_market_trade");
            statusUntilMs = System.currentTimeMillis() + 4500L;
            updateButtons();
            return;
        }
        confirmFreshTrade(target, side, quantity());
    }

    private void cancelSelectedOffer() {
        if (selected == null || actionBusy || loading) return;
        actionBusy = true;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_cancel_offer");
        TitleMarketApiService.cancelListing(selected).whenComplete((r, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
            if (err != null) status = cleanError(err);
            else if (r != null && r.ok()) {
                status = r.message();
                selected = null;
                refresh(true, true);
            } else {
                status = r == null ? TitleMarketText.tr("iv.ui.title_online_market.status_cancel_offer_failed") : r.message();
            }
            statusUntilMs = System.currentTimeMillis() + 4500L;
            updateButtons();
        }));
    }

    private void pickTownShareNewsImage() {
        if (actionBusy || loading) return;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_pick_news_image");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();

        // Files are limited to PNG or JPG and 2097152 bytes, which is 2 MiB.
        WixMediaUploader.pickAndUploadFile(
                new String[]{"*.png", "*.jpg", "*.jpeg"},
                "Townshare-News Bild (PNG/JPG, max 2 MB)",
                "Townshare News Bild auswaehlen",
                2097152L,
                mediaUrl -> {
                    // Only HTTPS or Wix image URLs are accepted as news images.
                    if (mediaUrl == null || mediaUrl.isBlank()) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_news_image_failed");
                    } else if (!mediaUrl.startsWith("https://") && !mediaUrl.startsWith("wix:image://")) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_news_image_unsafe");
                    } else {
                        // The URL is only stored; it is sent with the next news save.
                        pendingTownNewsImageUrl = mediaUrl.trim();
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_news_image_ready");
                        if (townNewsImageButton != null) townNewsImageButton.setMessage(Component.translatable("iv.ui.title_online_market.bild_bereit"));
                    }
                    statusUntilMs = System.currentTimeMillis() + 5500L;
                    updateButtons();
                });
    }

    private void saveTownShareNews() {
        if (selected == null || actionBusy || loading) return;
        String title = townNewsTitleBox == null ? "" : townNewsTitleBox.getValue();
        String body = townNewsBodyBox == null ? "" : townNewsBodyBox.getValue();
        actionBusy = true;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_save_town_news");
        // The pending URL is read before the request, so the value sent is the one chosen at save
        // time.
        String imageUrl = pendingTownNewsImageUrl;
        TitleMarketApiService.setTownShareNews(selected, title, body, imageUrl).whenComplete((r, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
            if (err != null) status = cleanError(err);
            else if (r != null && r.ok()) {
                status = r.message();
                if (townNewsTitleBox != null) townNewsTitleBox.setValue("");
                if (townNewsBodyBox != null) townNewsBodyBox.setValue("");
                // After success the form and pending image are reset, and the asset details are
                // force-reloaded to show the new news.
                pendingTownNewsImageUrl = "";
                if (townNewsImageButton != null) townNewsImageButton.setMessage(Component.translatable("iv.ui.title_online_market.bild_waehlen"));
                requestSelectedAssetDetails(selected, true);
                refresh(true, true);
            } else {
                status = r == null ? TitleMarketText.tr("iv.ui.title_online_market.status_save_town_news_failed") : r.message();
            }
            statusUntilMs = System.currentTimeMillis() + 4500L;
            updateButtons();
        }));
    }

    /**
     * Runs the confirmed trade. The quantity is clamped again to 1..4096 because it may arrive
     * from any caller.
     */
    private void tradeSelected(TitleMarketApiService.MarketRow row, String side, int qty) {
        if (actionBusy || row == null) return;
        qty = Math.max(1, Math.min(4096, qty));
        actionBusy = true;
        status = "BUY".equals(side) ? TitleMarketText.tr("iv.ui.title_online_market.status_buy_check") : TitleMarketText.tr("iv.ui.title_online_market.status_sell_check");
        updateButtons();
        TitleMarketApiService.trade(row, side, qty).whenComplete((r, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
            // On error nothing is refreshed, so the shown data stays as it was before the trade.
            if (err != null) {
                status = cleanError(err);
                statusUntilMs = System.currentTimeMillis() + 6000L;
                updateButtons();
                return;
            }
            status = r != null && r.ok()
                    ? (r.message().isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.status_trade_confirmed") : r.message())
                    : (r == null ? TitleMarketText.tr("iv.ui.title_online_market.no_response") : r.message());
            statusUntilMs = System.currentTimeMillis() + 5000L;
            refresh(true);
        }));
    }

    private void refreshSelectedQuote(TitleMarketApiService.MarketRow row) {
        if (row == null || quoteBusy || actionBusy) return;
        quoteBusy = true;
        // The row is selected at once; if it is missing from the fresh dashboard, this earlier row
        // stays selected.
        selected = row;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_fetch_price");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();

        TitleMarketApiService.fetchDashboard(true).whenComplete((fresh, err) ->
                Minecraft.getInstance().execute(() -> {
                    quoteBusy = false;
                    if (err != null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_price_refresh_failed", cleanError(err));
                        statusUntilMs = System.currentTimeMillis() + 6000L;
                        updateButtons();
                        return;
                    }

                    applyFreshDashboard(fresh);
                    TitleMarketApiService.MarketRow updated = findFreshRow(row);
                    if (updated != null) selected = updated;

                    if (selected != null && selected.asset()) requestSelectedAssetDetails(selected, true);

                    status = selected == null
                            ? TitleMarketText.tr("iv.ui.title_online_market.status_price_updated_none")
                            : TitleMarketText.tr("iv.ui.title_online_market.status_price_updated", fmt(selected.currentPrice()));
                    statusUntilMs = System.currentTimeMillis() + 3000L;
                    updateButtons();
                }));
    }

    /**
     * Detail fetches are throttled per asset key: without force, a repeat for the same asset
     * within 30 s of the last request is skipped once a detail is loaded.
     */
    private void requestSelectedAssetDetails(TitleMarketApiService.MarketRow row, boolean force) {
        if (row == null || !row.asset()) return;
        String key = assetDetailKey(row);
        long now = System.currentTimeMillis();
        if (!force && key.equals(selectedAssetDetailKey) && selectedAssetDetail != null && now < nextAssetDetailRefreshMs) return;

        // Switching to a different asset drops the manual chart range choice so the new asset gets
        // an automatic range.
        boolean changedAsset = !key.equals(selectedAssetDetailKey);
        if (changedAsset) {
            assetChartRangeManuallySelected = false;
        }
        selectedAssetDetailKey = key;
        // The next-refresh time is set before the request starts, so non-forced calls during the
        // fetch are also throttled.
        nextAssetDetailRefreshMs = now + 30000L;
        assetDetailBusy = true;
        if (force) {
            status = TitleMarketText.tr("iv.ui.title_online_market.status_load_asset_details");
            statusUntilMs = now + 3500L;
        }
        TitleMarketApiService.fetchAssetDetails(row, force).whenComplete((detail, err) ->
                Minecraft.getInstance().execute(() -> {
                    assetDetailBusy = false;
                    // Ignore the answer if the selection moved to another asset meanwhile.
                    if (selected == null || !assetDetailKey(selected).equals(key)) {
                        updateButtons();
                        return;
                    }
                    if (err != null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_asset_details_failed", cleanError(err));
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                    } else if (detail != null) {
                        selectedAssetDetail = detail;
                        selected = mergeSelectedShell(selected, detail);
                        // A range the user picked by hand is kept across background refreshes of
                        // the same asset.
                        if (!assetChartRangeManuallySelected) {
                            selectBestLiveAssetChartRange(detail.details());
                        }
                        if (force) {
                            status = TitleMarketText.tr("iv.ui.title_online_market.status_asset_details_current");
                            statusUntilMs = System.currentTimeMillis() + 2500L;
                        }
                    }
                    updateButtons();
                }));
    }

    /**
     * Builds a new row keeping identity fields (id, catalogId, sourceId) and sourceLabel from the
     * shell. Each display or price field takes the detail value only when it is non-blank or
     * positive, otherwise the shell value. Owned quantity keeps the shell's count when detail
     * reports none but the shell has some. Liquidity and trade flag always come from detail, and
     * the asset flag is forced to true.
     */
    private TitleMarketApiService.MarketRow mergeSelectedShell(TitleMarketApiService.MarketRow shell, TitleMarketApiService.MarketRow detail) {
        // If either side is null, the other one is returned unchanged.
        if (shell == null || detail == null) return shell == null ? detail : shell;
        return new TitleMarketApiService.MarketRow(
                shell.id(), shell.catalogId(), shell.sourceId(),
                detail.displayName().isBlank() ? shell.displayName() : detail.displayName(),
                detail.type().isBlank() ? shell.type() : detail.type(),
                detail.marketKind().isBlank() ? shell.marketKind() : detail.marketKind(),
                detail.currentPrice() > 0L ? detail.currentPrice() : shell.currentPrice(),
                detail.buyPrice() > 0L ? detail.buyPrice() : shell.buyPrice(),
                detail.sellPrice() > 0L ? detail.sellPrice() : shell.sellPrice(),
                detail.ownedQuantity() <= 0L && shell.ownedQuantity() > 0L ? shell.ownedQuantity() : detail.ownedQuantity(),
                detail.marketQuantity() > 0L ? detail.marketQuantity() : shell.marketQuantity(),
                detail.infiniteLiquidity(),
                shell.sourceLabel(),
                detail.tradeEnabled(),
                true,
                detail.details() != null && detail.details().hasAny() ? detail.details() : shell.details());
    }

    /**
     * Uses the cached detail only when it belongs to this row's key; otherwise the row itself is
     * shown.
     */
    private TitleMarketApiService.MarketRow detailRowFor(TitleMarketApiService.MarketRow row) {
        if (row == null || !row.asset()) return row;
        return selectedAssetDetail != null && assetDetailKey(row).equals(selectedAssetDetailKey) ? selectedAssetDetail : row;
    }

    /**
     * Case-insensitive key over id, kind and source, e.g. "ABC", "Stock", "src" gives
     * "abc|stock|src". A null row gives "", which matches the cleared key.
     */
    private String assetDetailKey(TitleMarketApiService.MarketRow row) {
        if (row == null) return "";
        return (row.id() + "|" + row.marketKind() + "|" + row.sourceId()).toLowerCase(Locale.ROOT);
    }

    /**
     * Resetting the refresh time to 0 lets the next non-forced request go through at once.
     */
    private void clearAssetDetail() {
        selectedAssetDetail = null;
        selectedAssetDetailKey = "";
        assetDetailBusy = false;
        assetChartRangeManuallySelected = false;
        nextAssetDetailRefreshMs = 0L;
    }

    private void confirmFreshTrade(TitleMarketApiService.MarketRow row, String side, int qty) {
        if (row == null || actionBusy || quoteBusy) return;
        // Quantity is clamped to 1..4096 before the quote, e.g. 0 becomes 1 and 5000 becomes 4096.
        qty = Math.max(1, Math.min(4096, qty));
        quoteBusy = true;
        selected = row;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_fetch_confirm_price");
        statusUntilMs = System.currentTimeMillis() + 4000L;
        updateButtons();

        // Copy of the clamped quantity, because the lambda needs an effectively final value.
        int finalQty = qty;
        // Re-fetch the dashboard so the confirmation shows a current price.
        TitleMarketApiService.fetchDashboard(true).whenComplete((fresh, err) ->
                Minecraft.getInstance().execute(() -> {
                    quoteBusy = false;
                    if (err != null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_confirm_price_failed", cleanError(err));
                        statusUntilMs = System.currentTimeMillis() + 6000L;
                        updateButtons();
                        return;
                    }

                    applyFreshDashboard(fresh);
                    TitleMarketApiService.MarketRow updated = findFreshRow(row);
                    // A row missing from the fresh dashboard is reported as unavailable instead of
                    // confirming against stale data.
                    if (updated == null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_offer_unavailable");
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                        updateButtons();
                        return;
                    }

                    // Selection and buttons are updated before the buy or sell checks, so a
                    // rejected trade still shows the fresh price.
                    selected = updated;
                    updateButtons();

                    if ("BUY".equalsIgnoreCase(side) && !canBuy(updated)) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_offer_not_buyable");
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                        return;
                    }

                    // Selling from the depot is allowed even when canSell rejects the row, as long
                    // as the fresh row is the same item, tradeable, not a player listing, and the
                    // depot still holds a positive quantity.
                    boolean depotSellAllowed = isDepotSelectionMode()
                            && sameMarketItem(updated, selectedDepotRow)
                            && updated.tradeEnabled()
                            && !updated.playerListing()
                            && selectedDepotRow != null
                            && selectedDepotRow.quantity() > 0L;

                    if ("SELL".equalsIgnoreCase(side) && !depotSellAllowed && !canSell(updated)) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_no_sell_stock");
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                        return;
                    }

                    showTradeConfirmation(updated, side, finalQty);
                }));
    }

    /**
     * The total uses the fresh unit price for the side, e.g. 250 per unit times 3 gives 750. The
     * current market price is shown next to it for comparison.
     */
    private void showTradeConfirmation(TitleMarketApiService.MarketRow row, String side, int qty) {
        boolean buy = "BUY".equalsIgnoreCase(side);
        long price = tradeUnitPrice(row, buy);
        long total = price * Math.max(1, qty);
        ItemStack stack = stackFor(row);
        String name = rowTitle(row, stack);

        String body = buy
                ? TitleMarketText.tr("iv.ui.title_online_market.confirm_buy_body", qty, name, fmt(price), fmt(Math.max(0L, row.currentPrice())), fmt(total))
                : TitleMarketText.tr("iv.ui.title_online_market.confirm_sell_body", qty, name, fmt(price), fmt(Math.max(0L, row.currentPrice())), fmt(total));

        // The dialog callback first restores this screen so the status and buttons are drawn on
        // it.
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
            Minecraft.getInstance().setScreen(this);
            if (confirmed) {
                tradeSelected(row, side, qty);
            } else {
                status = TitleMarketText.tr("iv.ui.title_online_market.status_trade_cancelled");
                statusUntilMs = System.currentTimeMillis() + 3000L;
                updateButtons();
            }
        }, Component.translatable(buy ? "iv.ui.title_online_market.confirm_buy_title" : "iv.ui.title_online_market.confirm_sell_title"),
                Component.literal(body)));
    }
}
