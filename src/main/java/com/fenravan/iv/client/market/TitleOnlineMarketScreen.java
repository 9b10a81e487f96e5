package com.fenravan.iv.client.market;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full-screen market UI with five tabs. All geometry is computed in layout() and read by init()
 * and the position helpers, so layout() must run before any widget is placed.
 */
public final class TitleOnlineMarketScreen extends Screen {
    public enum Tab { GLOBAL_MARKET, ASSETS, PORTFOLIO, MY_OFFERS, MY_TOWNSHARES }

    private final Screen parent;
    private final boolean focusInventoryOnOpen;
    private final TitleMarketApiService.InventoryRow initialDepotSelection;
    private boolean initialDepotSelectionApplied;
    private Tab tab;
    /**
     * Starts as a failed dashboard carrying the loading text, so init() sees !ok() and triggers
     * the first refresh.
     */
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));
    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private boolean depotSelectionActive;
    private EditBox searchBox;
    private EditBox quantityBox;
    private EditBox offerPriceBox;
    private EditBox offerDaysBox;

    private MarketButton buyButton;
    private MarketButton sellButton;
    private MarketButton offerButton;
    private MarketButton depotButton;
    private MarketButton depotSellButton;
    private MarketButton filterButton;
    private MarketButton assetStocksButton;
    private MarketButton assetResourcesButton;
    private MarketButton assetNewsButton;
    private EditBox townNewsTitleBox;
    private EditBox townNewsBodyBox;
    private MarketButton townNewsImageButton;
    private MarketButton townNewsSaveButton;
    private String pendingTownNewsImageUrl = "";
    private boolean loading;
    private boolean actionBusy;
    private boolean quoteBusy;
    private boolean assetDetailBusy;
    private String status = TitleMarketText.tr("iv.ui.title_online_market.status_connecting");
    private long statusUntilMs;

    private int listScroll;
    private int inventoryScroll;
    private int filterIndex;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private int invX;
    private int invY;
    private int invW;
    private int invH;

    private boolean compactLayout;
    private long nextScreenRefreshMs;
    private TitleMarketApiService.MarketRow selectedAssetDetail;
    private String selectedAssetDetailKey = "";
    private long nextAssetDetailRefreshMs;
    /**
     * Index into ASSET_CHART_RANGE_KEYS/LABELS; 4 selects "24h". Must match
     * DEFAULT_ASSET_CHART_RANGE_INDEX.
     */
    private int assetChartRangeIndex = 4;
    private boolean assetChartRangeManuallySelected;
    private boolean assetAiScenarioMode;
    /**
     * -1 marks the toggle as not yet drawn.
     */
    private int assetChartToggleX = -1;
    private int assetChartToggleY = -1;
    private int assetChartToggleW;
    private int assetChartToggleH;
    private int assetChartToggleChipW;
    private int assetChartModeToggleX = -1;
    private int assetChartModeToggleY = -1;
    private int assetChartModeToggleW;
    private int assetChartModeToggleH;

    private static final long SCREEN_PRICE_REFRESH_MS = 10_000L;
    private static final long ASSET_DETAIL_REFRESH_MS = 30_000L;
    private static final int DEFAULT_ASSET_CHART_RANGE_INDEX = 4;
    /**
     * KEYS and LABELS are parallel arrays and must stay the same length and order.
     */
    private static final String[] ASSET_CHART_RANGE_KEYS = {"1min", "15min", "30min", "1h", "24h", "1w", "1m", "1y"};
    private static final String[] ASSET_CHART_RANGE_LABELS = {"1m", "15m", "30m", "1h", "24h", "7d", "30d", "1y"};
    /**
     * These filter values are passed verbatim to setAssetFilter and the filter cycle, so they act
     * as identifiers, not display text.
     */
    private static final String[] GLOBAL_FILTERS = {"ALLE", "GLOBAL", "SPIELER", "ITEMS", "BLOCKS", "ROHSTOFFE"};
    private static final String[] ASSET_FILTERS = {"ALLE", "AKTIEN", "STADT", "ROHSTOFFE", "CRYPTO"};
    private static final String[] PORTFOLIO_FILTERS = {"ALLE", "AKTIEN", "STADT", "ROHSTOFFE", "CRYPTO"};
    private static final String[] OFFER_FILTERS = {"ALLE", "ITEMS", "BLOCKS"};
    private static final String[] TOWNSHARE_FILTERS = {"ALLE", "STADT"};

    public TitleOnlineMarketScreen(Screen parent, Tab tab, boolean focusInventoryOnOpen) {
        this(parent, tab, focusInventoryOnOpen, null);
    }

    public TitleOnlineMarketScreen(Screen parent, Tab tab, boolean focusInventoryOnOpen, TitleMarketApiService.InventoryRow initialDepotSelection) {
        super(Component.translatable("iv.ui.title_online_market.vrrw_online_market"));
        this.parent = parent;
        // A null tab falls back to GLOBAL_MARKET, so tab is never null after construction.
        this.tab = tab == null ? Tab.GLOBAL_MARKET : tab;
        this.focusInventoryOnOpen = focusInventoryOnOpen;
        this.initialDepotSelection = initialDepotSelection;
    }

    /**
     * Runs again on every resize, which re-creates all widgets. State kept in fields (tab,
     * selection, scroll, dashboard) survives, but edit box contents are reset to their defaults.
     */
    @Override
    protected void init() {
        layout();
        int headerButtonY = panelY + (compactLayout ? 50 : 48);
        int rowH = compactLayout ? 17 : 20;
        int refreshW = compactLayout ? 74 : 104;
        int backW = compactLayout ? 62 : 78;
        int backX = panelX + 10;
        int refreshX = panelX + panelW - refreshW - 10;
        // Space between the back button and the refresh button, with a minimum of 138 so tabs stay
        // clickable on very narrow panels.
        int navWidth = Math.max(138, panelX + panelW - refreshW - 12 - (panelX + backW + 18));
        int tabGap = compactLayout ? 4 : 6;
        int tabCount = Tab.values().length;
        // Tab width is the even share of navWidth minus gaps, clamped to [58,82] compact or
        // [82,122] wide. For example, navWidth 600 gives (600-24)/5 = 115 on a wide layout.
        int tabWidth = Math.max(compactLayout ? 58 : 82, Math.min(compactLayout ? 82 : 122, (navWidth - tabGap * (tabCount - 1)) / tabCount));
        int tabStartX = panelX + backW + 18;
        addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.zurueck"), backX, headerButtonY, backW, rowH, this::onClose, 0xFF6FE7FF);
        addMarketButton(compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.refresh") : TitleMarketText.tr("iv.ui.title_online_market.aktualisieren"), refreshX, headerButtonY, refreshW, rowH, () -> refresh(true), 0xFF6FE7FF);
        Tab[] tabValues = Tab.values();
        for (int i = 0; i < tabValues.length; i++) {
            Tab target = tabValues[i];
            // target is a fresh local per iteration, so each lambda captures its own tab.
            addMarketButton(tabLabel(target), tabStartX + i * (tabWidth + tabGap), headerButtonY, tabWidth, rowH, () -> switchTab(target), target == Tab.MY_OFFERS ? 0xFF8EDB9A : 0xFFFFD86A);
        }

        int filterWidth = Math.min(compactLayout ? 86 : 122, Math.max(66, listW / 3));
        int searchWidth = Math.max(72, listW - filterWidth - 26);
        int listControlY = listControlY();
        filterButton = addMarketButton(filterButtonText(), listX + listW - filterWidth - 8, listControlY, filterWidth, 17, this::nextFilter, 0xFF6FE7FF);
        int assetQuickY = assetQuickY();
        // Quick buttons exist only on the asset tabs other than MY_TOWNSHARES. listControlY()
        // shifts the search row down by the same condition to leave room for them.
        if (isAssetTab() && tab != Tab.MY_TOWNSHARES) {
            int qx = listX + 8;
            int qgap = 4;
            // Three buttons share the row width minus two gaps. The width floor is 90 and each
            // button is at least 46.
            int qw = Math.max(46, (Math.max(90, listW - 16) - qgap * 2) / 3);
            assetStocksButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.aktien"), qx, assetQuickY, qw, 17, () -> setAssetFilter("AKTIEN"), 0xFFFFD86A);
            assetResourcesButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.rohstoffe"), qx + qw + qgap, assetQuickY, qw, 17, () -> setAssetFilter("ROHSTOFFE"), 0xFFFFD86A);
            assetNewsButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.news"), qx + (qw + qgap) * 2, assetQuickY, qw, 17, this::refreshSelectedAssetNews, 0xFF6FE7FF);
        }
        searchBox = new EditBox(font, listX + 8, listControlY, searchWidth, 17, Component.translatable("iv.ui.title_online_market.search"));
        searchBox.setHint(Component.literal(tab == Tab.PORTFOLIO ? TitleMarketText.tr("iv.ui.title_online_market.search_portfolio") : tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.search_my_offers") : tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.search_my_townshares") : TitleMarketText.tr("iv.ui.title_online_market.search_market")));
        searchBox.setMaxLength(80);
        addRenderableWidget(searchBox);

        int detailControlY = detailControlsY();
        boolean stackedTradeControls = stackDetailTradeControls();
        int quantityWidth = detailQuantityW();
        quantityBox = new EditBox(font, detailX + 10, detailControlY, quantityWidth, 16, Component.translatable("iv.ui.title_online_market.qty"));
        quantityBox.setMaxLength(5);
        quantityBox.setValue("1");
        quantityBox.setHint(Component.translatable("iv.ui.title_online_market.menge"));
        addRenderableWidget(quantityBox);

        // The price and days boxes share detailControlY with quantityBox. positionDynamicWidgets()
        // is expected to choose which of them are shown.
        offerPriceBox = new EditBox(font, detailX + 10, detailControlY, 66, 16, Component.translatable("iv.ui.title_online_market.offer_price"));
        offerPriceBox.setMaxLength(10);
        offerPriceBox.setValue("50");
        offerPriceBox.setHint(Component.translatable("iv.ui.title_online_market.preis_stk"));
        addRenderableWidget(offerPriceBox);
        offerDaysBox = new EditBox(font, detailX + 82, detailControlY, 38, 16, Component.translatable("iv.ui.title_online_market.offer_days"));
        offerDaysBox.setMaxLength(2);
        offerDaysBox.setValue("7");
        offerDaysBox.setHint(Component.translatable("iv.ui.title_online_market.tage"));
        addRenderableWidget(offerDaysBox);

        // When detailW < 230, the trade buttons move one row (22px) below the quantity box and
        // take the full detail width.
        int tradeY = detailControlY + (stackedTradeControls ? 22 : 0);
        int tradeX = stackedTradeControls ? detailX + 10 : detailX + 16 + quantityWidth;
        int tradeWidth = stackedTradeControls ? detailW - 20 : Math.max(108, detailW - 26 - quantityWidth);
        int tradeGap = 6;
        int halfTradeWidth = Math.max(stackedTradeControls ? 48 : 54, (tradeWidth - tradeGap) / 2);
        buyButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.kaufen"), tradeX, tradeY, halfTradeWidth, 18, () -> trade("BUY"), 0xFF8EDB9A);
        // On MY_OFFERS the sell button cancels the selected offer instead of selling.
        sellButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.verkaufen"), tradeX + halfTradeWidth + tradeGap, tradeY, Math.max(stackedTradeControls ? 48 : 54, tradeWidth - halfTradeWidth - tradeGap), 18, () -> {
            if (tab == Tab.MY_OFFERS) {
                cancelSelectedOffer();
            } else {
                trade("SELL");
            }
        }, 0xFFFF8A8A);
        offerButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.angebot_erstellen"), tradeX, tradeY + 22, halfTradeWidth, 18, this::confirmCreateDepotListing, 0xFFFFD86A);

        // News editor widgets exist only on MY_TOWNSHARES. On other tabs these fields stay null or
        // keep the previous init's instances.
        if (tab == Tab.MY_TOWNSHARES) {
            int newsDockY = detailDockY();
            int newsX = detailX + 16;
            int newsWidth = Math.max(90, detailW - 32);
            townNewsTitleBox = new EditBox(font, newsX, newsDockY + 28, newsWidth, 16, Component.translatable("iv.ui.title_online_market.townshare_news_title"));
            townNewsTitleBox.setMaxLength(120);
            townNewsTitleBox.setHint(Component.translatable("iv.ui.title_online_market.news_titel"));
            addRenderableWidget(townNewsTitleBox);
            townNewsBodyBox = new EditBox(font, newsX, newsDockY + 50, newsWidth, 16, Component.translatable("iv.ui.title_online_market.townshare_news_body"));
            townNewsBodyBox.setMaxLength(420);
            townNewsBodyBox.setHint(Component.translatable("iv.ui.title_online_market.news_fuer_deine_stadtaktie"));
            addRenderableWidget(townNewsBodyBox);
            int buttonWidth = Math.max(76, Math.min(112, (newsWidth - 6) / 2));
            townNewsImageButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.bild_waehlen"), newsX, newsDockY + 72, buttonWidth, 18, this::pickTownShareNewsImage, 0xFF6FE7FF);
            townNewsSaveButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.news_speichern"), newsX + buttonWidth + 6, newsDockY + 72, Math.max(90, newsWidth - buttonWidth - 6), 18, this::saveTownShareNews, 0xFF8EDB9A);
        }

        // Depot buttons are pinned 24px above the inventory panel's bottom edge.
        int depotButtonY = invY + invH - 24;
        int actionWidth = Math.max(58, (invW - 24) / 2);
        depotButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.inventar"), invX + 8, depotButtonY, actionWidth, 18, () -> Minecraft.getInstance().setScreen(new TitleOnlineInventoryScreen(this)), 0xFF6FE7FF);
        depotSellButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.auswaehlen"), invX + 16 + actionWidth, depotButtonY, Math.max(58, invW - 24 - actionWidth), 18, () -> selectDepotForOffer(selectedDepotRow), 0xFF8EDB9A);
        depotButton.visible = tab == Tab.GLOBAL_MARKET;
        depotSellButton.visible = false;
        // Refresh only if no load is running and no good dashboard is held, so a resize does not
        // refetch.
        if (!loading && !dashboard.ok()) {
            refresh(false);
        }
        // Dynamic positioning must follow creation of every widget, because it moves the boxes and
        // buttons made above.
        positionDynamicWidgets();
        updateButtons();
    }

    private MarketButton addMarketButton(String text, int x, int y, int width, int height, Runnable action, int color) {
        return addRenderableWidget(new MarketButton(x, y, width, height, Component.literal(text), action, color));
    }

    private String tabLabel(Tab target) {
        String label = switch (target) {
            case GLOBAL_MARKET -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_goods_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_goods");
            case ASSETS -> TitleMarketText.tr("iv.ui.title_online_market.tab_assets");
            case PORTFOLIO -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_depot_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_portfolio");
            case MY_OFFERS -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_offers_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_my_offers");
            case MY_TOWNSHARES -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_towns_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_my_townshares");
        };
        // Brackets mark the active tab, because the buttons carry no other selected state.
        return tab == target ? "[" + label + "]" : label;
    }

    private void layout() {
        // Margin is about 1/35 of the width, clamped to 8..24. For example, width 854 gives 24.
        int outerMargin = Math.max(8, Math.min(24, width / 35));
        panelX = outerMargin;
        panelY = Math.max(10, outerMargin);
        panelW = width - outerMargin * 2;
        panelH = height - panelY - outerMargin;

        int gap = 8;
        // The compact layout stacks the list above a detail/inventory row. Either a narrow width
        // or a short height triggers it.
        compactLayout = panelW < 720 || panelH < 330;
        int headerHeight = compactHeaderHeight();
        if (compactLayout) {
            listX = panelX + 10;
            listW = panelW - 20;
            listY = panelY + headerHeight;
            int available = Math.max(130, panelH - headerHeight - 52);
            if (isAssetTab()) {
                // Asset tabs give the list a smaller share (38%) so the chart detail gets more
                // height.
                listH = Math.max(70, available * 38 / 100);
            } else {
                listH = Math.max(92, available * 55 / 100);
            }
            int lowerY = listY + listH + gap;
            int lowerH = Math.max(78, panelY + panelH - 20 - lowerY);
            detailX = panelX + 10;
            detailY = lowerY;
            // Detail takes 58% of the row on asset tabs and 50% otherwise. The inventory panel
            // takes the rest, but at least 120, so it can run past the panel edge.
            detailW = Math.max(isAssetTab() ? 150 : 132, (panelW - 28) * (isAssetTab() ? 58 : 50) / 100);
            detailH = lowerH;
            invX = detailX + detailW + gap;
            invY = lowerY;
            invW = Math.max(120, panelX + panelW - 10 - invX);
            invH = lowerH;
            return;
        }
        if (isAssetTab()) {
            int available = panelW - gap * 2 - 20;
            // List is about 34% of the panel, at least 300 and at most half the free width.
            listW = Math.max(300, Math.min(available / 2, panelW * 34 / 100));
            boolean hasPortfolioPanel = tab == Tab.PORTFOLIO;
            // Only PORTFOLIO shows a right-hand inventory panel on asset tabs. Elsewhere invW is
            // 0.
            invW = hasPortfolioPanel ? Math.max(170, Math.min(290, panelW * 18 / 100)) : 0;
            detailW = Math.max(270, available - listW - (hasPortfolioPanel ? invW + gap : 0));
            // Moves width from the list back to the detail until detail reaches 320 or the list
            // reaches its 300 floor.
            if (detailW < 320 && listW > 300) {
                int shift = Math.min(listW - 300, 320 - detailW);
                listW -= shift;
                detailW += shift;
            }
            listX = panelX + 10;
            listY = panelY + headerHeight;
            listH = panelH - headerHeight - 42;
            detailX = listX + listW + gap;
            detailY = listY;
            detailH = listH;
            invX = detailX + detailW + gap;
            invY = listY;
            invH = listH;
            // Clamps the portfolio panel to the right edge, but never below 150.
            if (hasPortfolioPanel && invX + invW > panelX + panelW - 10) {
                invW = Math.max(150, panelX + panelW - 10 - invX);
            }
            return;
        }
        // Three columns: list, detail, inventory. The list gets the remainder. If that is under
        // 240, the side columns shrink to about a fifth of the panel each.
        invW = Math.max(132, Math.min(238, panelW / 4));
        detailW = Math.max(150, Math.min(260, panelW / 4));
        listW = panelW - invW - detailW - gap * 2 - 20;
        if (listW < 240) {
            invW = Math.max(118, Math.min(invW, panelW / 5));
            detailW = Math.max(132, Math.min(detailW, panelW / 5));
            listW = panelW - invW - detailW - gap * 2 - 20;
        }
        listW = Math.max(210, listW);
        listX = panelX + 10;
        listY = panelY + headerHeight;
        listH = panelH - headerHeight - 42;
        detailX = listX + listW + gap;
        detailY = listY;
        detailH = listH;
        // Inventory is anchored to the right edge. Because the list floor of 210 can push detail
        // into it, detail is trimmed below.
        invX = panelX + panelW - invW - 10;
        invY = listY;
        invH = listH;
        if (detailX + detailW > invX - gap) {
            detailW = Math.max(132, invX - gap - detailX);
        }
    }

    private int compactHeaderHeight() {
        return compactLayout ? 84 : 82;
    }

    private int listControlY() {
        return listY + (isAssetTab() && tab != Tab.MY_TOWNSHARES ? 54 : 40);
    }

    private int assetQuickY() {
        return listY + 32;
    }

    private int detailControlsY() {
        return detailDockY() + (stackDetailTradeControls() ? 30 : 32);
    }

    private int detailDockY() {
        // Minimum dock top leaves room for the detail header (larger on asset tabs). If the panel
        // is too short, the dock may rise to within 34px of the detail top.
        int minY = detailY + (isAssetTab() ? (compactLayout ? 92 : 120) : (compactLayout ? 84 : 106));
        int y = detailY + detailH - detailDockH() - 10;
        if (y < minY) {
            return Math.max(detailY + 34, y);
        }
        return y;
    }

    private int detailDockH() {
        if (isDepotSelectionMode()) {
            // Depot selection needs extra rows for the price and days boxes plus the offer button.
            return stackDetailTradeControls() ? 122 : 112;
        }
        if (tab == Tab.MY_TOWNSHARES) {
            return compactLayout ? 100 : 108;
        }
        return stackDetailTradeControls() ? 90 : 70;
    }

    private boolean stackDetailTradeControls() {
        return detailW < 230;
    }

    private int detailQuantityW() {
        if (stackDetailTradeControls()) {
            return Math.max(48, Math.min(compactLayout ? 62 : 76, detailW - 20));
        }
        return Math.max(50, Math.min(compactLayout ? 58 : 74, Math.max(50, detailW / 4)));
    }

    private boolean isDepotSelectionMode() {
        // Requires an actual row. The flag alone does not enter selection mode.
        return showsDepotPanel() && depotSelectionActive && selectedDepotRow != null;
    }

    private void positionDynamicWidgets() {
        positionTradeWidgets();
        positionTownShareWidgets();
        positionDepotButtons();
    }

    /**
     * Flattened list item: a null row marks a section header that shows headerText.
     */
    private record MarketListEntry(TitleMarketApiService.MarketRow row, String headerText) {
        boolean isHeader() { return row == null; }
    }
}
