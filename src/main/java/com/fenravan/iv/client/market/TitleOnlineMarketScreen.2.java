package com.fenravan.iv.client.market;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TitleOnlineMarketScreen extends Screen {
    public enum Tab { GLOBAL_MARKET, ASSETS, PORTFOLIO, MY_OFFERS, MY_TOWNSHARES }

    private final TitleMarketApiService.InventoryRow initialDepotSelection;
    private boolean initialDepotSelectionApplied;
    private Tab tab;
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));
    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private boolean depotSelectionActive;
    private EditBox quantityBox;
    private EditBox offerPriceBox;
    private EditBox offerDaysBox;
    private MarketButton buyButton;
    private MarketButton sellButton;
    private MarketButton offerButton;
    private MarketButton depotButton;
    private MarketButton depotSellButton;
    private MarketButton filterButton;
    private EditBox townNewsTitleBox;
    private EditBox townNewsBodyBox;
    private MarketButton townNewsImageButton;
    private MarketButton townNewsSaveButton;
    private boolean loading;
    private boolean actionBusy;
    private boolean quoteBusy;
    private boolean assetDetailBusy;
    private String status = TitleMarketText.tr("iv.ui.title_online_market.status_connecting");
    private long statusUntilMs;
    private int listScroll;
    private int inventoryScroll;
    private int filterIndex;
    private int detailX;
    private int detailW;
    private int invX;
    private int invY;
    private int invW;
    private int invH;
    private boolean compactLayout;
    private long nextScreenRefreshMs;
    private long nextAssetDetailRefreshMs;

    private static final String[] GLOBAL_FILTERS = {"ALLE", "GLOBAL", "SPIELER", "ITEMS", "BLOCKS", "ROHSTOFFE"};
    private static final String[] ASSET_FILTERS = {"ALLE", "AKTIEN", "STADT", "ROHSTOFFE", "CRYPTO"};
    private static final String[] PORTFOLIO_FILTERS = {"ALLE", "AKTIEN", "STADT", "ROHSTOFFE", "CRYPTO"};
    private static final String[] OFFER_FILTERS = {"ALLE", "ITEMS", "BLOCKS"};
    private static final String[] TOWNSHARE_FILTERS = {"ALLE", "STADT"};

    private void positionTradeWidgets() {
        boolean depotMode = isDepotSelectionMode();
        if (quantityBox != null) {
            int dockY = detailDockY();
            int x = detailX + 16;
            int w = Math.max(80, detailW - 32);
            // In depot selling mode quantity, price and days share one row and the action buttons
            // sit one row below; under 220 px the row is split into thirds, otherwise the offer
            // button joins the field row.
            if (depotMode) {
                // Verkaufsmodus: Menge, Preis und Zeit nebeneinander.
                int fieldY = dockY + 34;
                int buttonY = dockY + 58;
                int gap = 5;
                if (w < 220) {
                    // Each third is (w - 10) / 3 but never below 40, so on very narrow docks the
                    // fields can run past w rather than shrink further; for w = 150 each field is
                    // 46 px wide.
                    int qW = Math.max(40, (w - gap * 2) / 3);
                    int priceW = qW;
                    int daysW = Math.max(34, w - qW - priceW - gap * 2);
                    moveWidget(quantityBox, x, fieldY, qW);
                    moveWidget(offerPriceBox, x + qW + gap, fieldY, priceW);
                    moveWidget(offerDaysBox, x + qW + priceW + gap * 2, fieldY, daysW);
                    if (buyButton != null) moveWidget(buyButton, x, buttonY, Math.max(44, (w - gap * 2) / 3));
                    if (sellButton != null) moveWidget(sellButton, x + Math.max(44, (w - gap * 2) / 3) + gap, buttonY, Math.max(44, (w - gap * 2) / 3));
                    // The offer button starts after two button slots and takes whatever width
                    // remains, at least 48, so the three buttons span the full width when w is
                    // wide enough.
                    if (offerButton != null) moveWidget(offerButton, x + (Math.max(44, (w - gap * 2) / 3) + gap) * 2, buttonY, Math.max(48, w - (Math.max(44, (w - gap * 2) / 3) + gap) * 2));
                } else {
                    int qW = Math.max(48, Math.min(58, w / 5));
                    int daysW = 42;
                    int priceW = Math.max(62, Math.min(78, w / 3));
                    // The offer button takes the rest of the row after the three fixed fields and
                    // three gaps; for w = 300 that is 300 - 58 - 78 - 42 - 15 = 107.
                    int offerW = Math.max(86, w - qW - priceW - daysW - gap * 3);
                    moveWidget(quantityBox, x, fieldY, qW);
                    moveWidget(offerPriceBox, x + qW + gap, fieldY, priceW);
                    moveWidget(offerDaysBox, x + qW + priceW + gap * 2, fieldY, daysW);
                    // The button sits one pixel higher than the fields so its frame lines up with
                    // the edit boxes.
                    if (offerButton != null) moveWidget(offerButton, x + qW + priceW + daysW + gap * 3, fieldY - 1, offerW);
                    int actionW = Math.max(62, (w - gap) / 2);
                    if (buyButton != null) moveWidget(buyButton, x, buttonY, actionW);
                    if (sellButton != null) moveWidget(sellButton, x + actionW + gap, buttonY, Math.max(62, w - actionW - gap));
                }
            } else {
                int qtyY = detailControlsY();
                // When stacked, the buy and sell buttons move one row (22 px) below the quantity
                // box and span the full detail width instead of sitting beside it.
                boolean stackedTrade = stackDetailTradeControls();
                int qtyW = detailQuantityW();
                moveWidget(quantityBox, detailX + 10, qtyY, qtyW);
                int actionY = qtyY + (stackedTrade ? 22 : 0);
                int actionX = stackedTrade ? detailX + 10 : detailX + 16 + qtyW;
                int actionTotalW = stackedTrade ? detailW - 20 : Math.max(108, detailW - 26 - qtyW);
                int actionGap = 6;
                int minActionW = stackedTrade ? 48 : 54;
                int actionHalf = Math.max(minActionW, (actionTotalW - actionGap) / 2);
                if (buyButton != null) moveWidget(buyButton, actionX, actionY, actionHalf);
                if (sellButton != null) moveWidget(sellButton, actionX + actionHalf + actionGap, actionY, Math.max(minActionW, actionTotalW - actionHalf - actionGap));
                // Outside depot mode the price and days boxes are placed on the quantity row as
                // well, so they overlap it; which of them is visible is left to updateButtons.
                if (offerPriceBox != null) moveWidget(offerPriceBox, detailX + 10, qtyY, 66);
                if (offerDaysBox != null) moveWidget(offerDaysBox, detailX + 82, qtyY, 38);
                if (offerButton != null) moveWidget(offerButton, actionX, actionY + 22, actionHalf);
            }
        }
    }
    private void positionTownShareWidgets() {
        // Nothing to place unless at least one town news widget exists, which only happens on tabs
        // that create them.
        if (townNewsTitleBox == null && townNewsBodyBox == null && townNewsImageButton == null && townNewsSaveButton == null) return;
        int newsDockY = detailDockY();
        int newsX = detailX + 16;
        int newsW = Math.max(90, detailW - 32);
        if (townNewsTitleBox != null) moveWidget(townNewsTitleBox, newsX, newsDockY + 28, newsW);
        if (townNewsBodyBox != null) moveWidget(townNewsBodyBox, newsX, newsDockY + 50, newsW);
        // The image button takes about half the width, clamped to 76..112, and the save button
        // gets the remainder with a minimum of 90.
        int imageButtonW = Math.max(76, Math.min(112, (newsW - 6) / 2));
        int saveButtonW = Math.max(90, newsW - imageButtonW - 6);
        if (townNewsImageButton != null) moveWidget(townNewsImageButton, newsX, newsDockY + 72, imageButtonW);
        if (townNewsSaveButton != null) moveWidget(townNewsSaveButton, newsX + imageButtonW + 6, newsDockY + 72, saveButtonW);
    }

    private void positionDepotButtons() {
        int depotActionY = invY + invH - 24;
        if (depotButton != null) moveWidget(depotButton, invX + 8, depotActionY, Math.max(58, invW - 16));
        if (depotSellButton != null) {
            // The sell button shares the depot button's slot and is always hidden here, so only
            // the depot button stays clickable at this position.
            moveWidget(depotSellButton, invX + 8, depotActionY, Math.max(58, invW - 16));
            depotSellButton.visible = false;
        }
    }

    private void moveWidget(AbstractWidget widget, int x, int y, int w) {
        if (widget == null) return;
        widget.setX(x);
        widget.setY(y);
        // Width is clamped to at least 1 because the computed widths can drop to zero or below on
        // tiny windows.
        widget.setWidth(Math.max(1, w));
    }

    private boolean isAssetTab() {
        return tab == Tab.ASSETS || tab == Tab.PORTFOLIO || tab == Tab.MY_TOWNSHARES;
    }

    private boolean showsDepotPanel() {
        return tab == Tab.GLOBAL_MARKET || tab == Tab.MY_OFFERS;
    }

    private void refresh(boolean force) {
        refresh(force, false);
    }

    private void refresh(boolean force, boolean background) {
        // A forced call goes through even while another load or quote is in flight; a plain call
        // is dropped to avoid parallel dashboard fetches.
        if ((loading || quoteBusy) && !force) return;
        loading = true;
        // The next automatic refresh is pushed 10 s out before the request starts, so tick does
        // not fire again while this one is pending.
        nextScreenRefreshMs = System.currentTimeMillis() + 10_000L;
        if (!background) status = TitleMarketText.tr("iv.ui.title_online_market.status_syncing");
        TitleMarketApiService.fetchDashboard(force)
                .whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
                    loading = false;
                    if (err != null) {
                        status = cleanError(err);
                        statusUntilMs = System.currentTimeMillis() + 6000L;
                    } else {
                        // A null result counts as a failed dashboard so later code can always call
                        // dashboard.ok() and message().
                        dashboard = result == null ? TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.no_response")) : result;
                        // Background refreshes only touch the status line when something went
                        // wrong, so they do not overwrite messages the user is reading.
                        if (!background || !dashboard.ok()) {
                            status = dashboard.ok() ? TitleMarketText.tr("iv.ui.title_online_market.status_ready") : dashboard.message();
                            statusUntilMs = System.currentTimeMillis() + 3500L;
                        }
                        // The depot row is refreshed first because the selection branch below
                        // reads selectedDepotRow to find the matching market row.
                        keepDepotSelection();
                        // The initial depot selection from the constructor is tried once, on the
                        // first successful dashboard, whether or not it is found.
                        if (!initialDepotSelectionApplied && initialDepotSelection != null) applyInitialDepotSelection();
                        else if (isDepotSelectionMode()) selected = matchingMarketRowForDepot(selectedDepotRow);
                        else keepSelection();
                        if (isAssetTab() && selected != null && selected.asset()) requestSelectedAssetDetails(selected, false);
                    }
                    updateButtons();
                }));
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        // Auto refresh runs in background mode and only when no load, trade action or quote
        // request is running.
        if (now >= nextScreenRefreshMs && !loading && !actionBusy && !quoteBusy) refresh(true, true);
        if (isAssetTab() && selected != null && selected.asset()
                && now >= nextAssetDetailRefreshMs && !assetDetailBusy && !loading && !actionBusy && !quoteBusy) {
            requestSelectedAssetDetails(selected, false);
        }
    }

    private void applyInitialDepotSelection() {
        // Marked as applied before the lookup so a missing or empty row is not retried on later
        // refreshes.
        initialDepotSelectionApplied = true;
        if (initialDepotSelection == null || dashboard == null) return;
        for (TitleMarketApiService.InventoryRow row : dashboard.depotRows()) {
            // Only a depot row that still holds items can be opened; an emptied row leads to the
            // unavailable status.
            if (sameInventory(row, initialDepotSelection) && row.quantity() > 0L) {
                // No quote request here, because this runs inside the refresh callback that
                // already updates the selection.
                selectDepotForOffer(row, false);
                status = TitleMarketText.tr("iv.ui.title_online_market.status_depot_opened");
                statusUntilMs = System.currentTimeMillis() + 4500L;
                return;
            }
        }
        status = TitleMarketText.tr("iv.ui.title_online_market.status_depot_unavailable");
        statusUntilMs = System.currentTimeMillis() + 4500L;
    }

    private void switchTab(Tab next) {
        if (tab == next) return;
        tab = next;
        selected = null;
        clearDepotSelection();
        clearAssetDetail();
        listScroll = 0;
        filterIndex = 0;
        rebuild();
    }

    private void nextFilter() {
        String[] filters = filtersForTab();
        // Wraps back to the first filter after the last one.
        filterIndex = (filterIndex + 1) % filters.length;
        listScroll = 0;
        selected = null;
        clearDepotSelection();
        clearAssetDetail();
        if (filterButton != null) filterButton.setMessage(Component.literal(filterButtonText()));
        updateButtons();
    }

    private void setAssetFilter(String label) {
        if (!isAssetTab()) return;
        String[] filters = filtersForTab();
        for (int i = 0; i < filters.length; i++) {
            // An unknown label leaves filterIndex unchanged, but the selection and scroll are
            // still reset.
            if (filters[i].equals(label)) { filterIndex = i; break; }
        }
        listScroll = 0;
        selected = null;
        clearDepotSelection();
        clearAssetDetail();
        if (filterButton != null) filterButton.setMessage(Component.literal(filterButtonText()));
        status = TitleMarketText.tr("iv.ui.title_online_market.status_filter", displayFilterLabel(label));
        statusUntilMs = System.currentTimeMillis() + 2500L;
        updateButtons();
    }

    private void refreshSelectedAssetNews() {
        if (!isAssetTab() || assetDetailBusy) return;
        // Uses the selected row if it is an asset, otherwise the first asset row in the current
        // list.
        TitleMarketApiService.MarketRow target = selected != null && selected.asset() ? selected : null;
        if (target == null) {
            for (TitleMarketApiService.MarketRow row : visibleRows()) {
                if (row.asset()) { target = row; break; }
            }
        }
        if (target == null) {
            status = TitleMarketText.tr("iv.ui.title_online_market.status_no_asset_in_list");
            statusUntilMs = System.currentTimeMillis() + 2500L;
            return;
        }
        selected = target;
        updateButtons();
        status = TitleMarketText.tr("iv.ui.title_online_market.status_load_asset_news");
        statusUntilMs = System.currentTimeMillis() + 2500L;
        requestSelectedAssetDetails(target, true);
    }

    private String filterLabel() {
        String[] filters = filtersForTab();
        // The index is clamped because filterIndex can exceed the shorter filter list of another
        // tab.
        return filters[Math.max(0, Math.min(filterIndex, filters.length - 1))];
    }

    private String[] filtersForTab() {
        if (tab == Tab.GLOBAL_MARKET) return GLOBAL_FILTERS;
        if (tab == Tab.MY_OFFERS) return OFFER_FILTERS;
        if (tab == Tab.PORTFOLIO) return PORTFOLIO_FILTERS;
        if (tab == Tab.MY_TOWNSHARES) return TOWNSHARE_FILTERS;
        return ASSET_FILTERS;
    }

    private String filterButtonText() {
        String label = displayFilterLabel(filterLabel());
        return compactLayout ? label : TitleMarketText.tr("iv.ui.title_online_market.filter_prefix", label);
    }

    private String displayFilterLabel(String label) {
        // Labels are matched case-insensitively; unknown labels are shown as given and null
        // becomes an empty string.
        return switch (label == null ? "" : label.toUpperCase(Locale.ROOT)) {
            case "ALLE" -> TitleMarketText.tr("iv.ui.title_online_market.filter_all");
            case "GLOBAL" -> TitleMarketText.tr("iv.ui.title_online_market.filter_global");
            case "SPIELER" -> TitleMarketText.tr("iv.ui.title_online_market.filter_player");
            case "ITEMS" -> TitleMarketText.tr("iv.ui.title_online_market.filter_items");
            case "BLOCKS" -> TitleMarketText.tr("iv.ui.title_online_market.filter_blocks");
            case "ROHSTOFFE" -> TitleMarketText.tr("iv.ui.title_online_market.filter_resources");
            case "AKTIEN" -> TitleMarketText.tr("iv.ui.title_online_market.filter_stocks");
            case "STADT" -> TitleMarketText.tr("iv.ui.title_online_market.filter_city");
            case "CRYPTO" -> TitleMarketText.tr("iv.ui.title_online_market.filter_crypto");
            default -> label == null ? "" : label;
        };
    }

    private void rebuild() {
        clearWidgets();
        init();
    }

    private void keepSelection() {
        List<TitleMarketApiService.MarketRow> rows = visibleRows();
        if (selected != null) {
            for (TitleMarketApiService.MarketRow row : rows) {
                // A row is the same selection only when both id and market kind match, since one
                // id can appear in several markets.
                if (row.id().equals(selected.id()) && row.marketKind().equals(selected.marketKind())) {
                    selected = row;
                    return;
                }
            }
        }
        // With no match the first visible row is chosen, or nothing when the list is empty.
        selected = rows.isEmpty() ? null : rows.get(0);
    }

    private void keepDepotSelection() {
        if (selectedDepotRow == null) return;
        for (TitleMarketApiService.InventoryRow row : dashboard.depotRows()) {
            if (sameInventory(row, selectedDepotRow)) {
                selectedDepotRow = row;
                // The row stays selected when its quantity drops to zero, but offer mode is
                // switched off.
                if (row.quantity() <= 0L) depotSelectionActive = false;
                return;
            }
        }
        // A depot row that disappeared from the dashboard clears the whole depot selection.
        clearDepotSelection();
    }

    public void refreshAfterListingChange() { clearDepotSelection(); inventoryScroll = 0; refresh(true); }

    private void clearDepotSelection() { selectedDepotRow = null; depotSelectionActive = false; }

    private void openDepotListing(TitleMarketApiService.InventoryRow row) { selectDepotForOffer(row); }

    private void selectDepotForOffer(TitleMarketApiService.InventoryRow row) { selectDepotForOffer(row, true); }

    private void selectDepotForOffer(TitleMarketApiService.InventoryRow row, boolean refreshQuote) {
        // Empty rows and clicks during a running action or load are ignored.
        if (row == null || row.quantity() <= 0L || actionBusy || loading) return;
        selectedDepotRow = row;
        depotSelectionActive = true;
        selected = matchingMarketRowForDepot(row);
        syncOfferDefaultsForDepotRow(row);
        // Without a matching market row only an offer can be made, no direct trade.
        status = selected == null ? TitleMarketText.tr("iv.ui.title_online_market.status_depot_offer_only") : TitleMarketText.tr("iv.ui.title_online_market.status_depot_trade_ready");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();
        if (refreshQuote && selected != null && !quoteBusy) refreshSelectedQuote(selected);
    }

    private void syncOfferDefaultsForDepotRow(TitleMarketApiService.InventoryRow row) {
        if (row == null) return;
        if (quantityBox != null) {
            // Keeps the current quantity but caps it at the depot amount, clamped to int, and at
            // least 1.
            int qty = Math.max(1, Math.min(quantity(), (int) Math.min(Integer.MAX_VALUE, row.quantity())));
            quantityBox.setValue(Integer.toString(qty));
        }
        if (offerPriceBox != null) offerPriceBox.setValue(Long.toString(defaultOfferPrice(row)));
        if (offerDaysBox != null) {
            String days = offerDaysBox.getValue() == null ? "" : offerDaysBox.getValue().trim();
            // A blank days field defaults to 7; an existing value is kept.
            if (days.isBlank()) offerDaysBox.setValue("7");
        }
    }

    private long defaultOfferPrice(TitleMarketApiService.InventoryRow row) {
        // Price order is the row's last unit price, then the matching market price, then 50 as a
        // fixed fallback.
        if (row != null && row.lastUnitPrice() > 0L) return row.lastUnitPrice();
        TitleMarketApiService.MarketRow market = row == null ? null : matchingMarketRowForDepot(row);
        if (market != null && market.currentPrice() > 0L) return market.currentPrice();
        return 50L;
    }

    private TitleMarketApiService.MarketRow matchingMarketRowForDepot(TitleMarketApiService.InventoryRow row) {
        if (row == null || dashboard == null) return null;
        TitleMarketApiService.MarketRow fallback = null;
        for (TitleMarketApiService.MarketRow candidate : dashboard.catalogRows()) {
            if (candidate == null || candidate.asset() || !sameMarketItem(candidate, row)) continue;
            // A tradeable non-player listing is taken at once; otherwise the cheapest player or
            // disabled row with a positive price is kept.
            if (!candidate.playerListing() && candidate.tradeEnabled()) return candidate;
            // A row with price zero can only become the fallback when no fallback exists yet.
            if (fallback == null || (candidate.currentPrice() > 0L && candidate.currentPrice() < fallback.currentPrice())) fallback = candidate;
        }
        return fallback;
    }

    private TitleMarketApiService.MarketRow globalMarketRowForDepot(TitleMarketApiService.InventoryRow row) {
        if (row == null || dashboard == null) return null;
        TitleMarketApiService.MarketRow best = null;
        for (TitleMarketApiService.MarketRow candidate : dashboard.catalogRows()) {
            if (candidate == null || candidate.asset() || candidate.playerListing() || !sameMarketItem(candidate, row) || !candidate.tradeEnabled()) continue;
            if (best == null || betterPrice(candidate, best)) best = candidate;
        }
        return best;
    }

    private TitleMarketApiService.MarketRow depotSellTarget(TitleMarketApiService.InventoryRow row) {
        TitleMarketApiService.MarketRow global = globalMarketRowForDepot(row);
        // A sell target needs a tradeable global row and a depot row that still holds items.
        return global != null && row != null && row.quantity() > 0L ? global.tradeEnabled() ? global : null : null;
    }

    private TitleMarketApiService.MarketRow depotBuyTarget(TitleMarketApiService.InventoryRow row) {
        if (row == null || dashboard == null) return null;
        TitleMarketApiService.MarketRow best = null;
        for (TitleMarketApiService.MarketRow candidate : dashboard.catalogRows()) {
            if (candidate == null || candidate.asset() || !sameMarketItem(candidate, row) || !candidate.tradeEnabled()) continue;
            // Buy targets must have stock unless they have infinite liquidity.
            if (!candidate.infiniteLiquidity() && candidate.marketQuantity() <= 0L) continue;
            if (best == null || betterPrice(candidate, best)) best = candidate;
        }
        return best;
    }
}
