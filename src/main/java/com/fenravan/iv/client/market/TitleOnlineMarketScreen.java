/*
 * Runs a full-screen client trading terminal with five tabs: goods and player listings, assets,
 * the asset portfolio, the player's own listings, and the player's own city shares. Dashboard and
 * asset-detail data come asynchronously from TitleMarketApiService, and each reply is applied on
 * the client thread. There the current selection is matched again against the new rows, and
 * updateButtons recomputes the enabled and visible state of every widget. Each frame recomputes
 * the panel geometry, moves the dynamic widgets, and then draws the list, the detail panel and the
 * depot or portfolio panel. The buy and sell buttons inside list rows are drawn by hand and
 * hit-tested in mouseClicked. Trades go through a fresh dashboard fetch and a ConfirmScreen before
 * the request is sent, and new depot listings go through a ConfirmScreen, while busy flags keep
 * requests from overlapping.
 */
package com.fenravan.iv.client.market;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.AbstractWidget;
import com.fenravan.iv.client.server.WixMediaUploader;
import java.util.ArrayList;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;
import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.server.WixDataApiClient;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.client.gui.narration.NarrationElementOutput;

/**
 * Fields and widgets are only changed on the client thread. Every asynchronous completion below
 * re-enters through Minecraft.execute before it touches them.
 */
public final class TitleOnlineMarketScreen extends Screen {
    /**
     * The switch expressions in tabLabel and drawList must cover every constant. Declaration order
     * is also the left-to-right order of the header tab buttons that init builds.
     */
    public enum Tab { GLOBAL_MARKET, ASSETS, PORTFOLIO, MY_OFFERS, MY_TOWNSHARES }

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * In the shown code this only changes the accent colour of the depot panel drawn by
     * drawInventory: gold when set, cyan otherwise.
     */
    private final boolean focusInventoryOnOpen;
    /**
     * Depot row to preselect once the first dashboard arrives. It is matched against fresh rows by
     * catalog id, source id and type, not by identity, and it is applied at most once.
     */
    private final TitleMarketApiService.InventoryRow initialDepotSelection;
    private boolean initialDepotSelectionApplied;
    /**
     * Never null, because the constructor falls back to GLOBAL_MARKET.
     */
    private Tab tab;
    /**
     * Starts as a failed dashboard that carries the loading text, so ok() is false and the first
     * init triggers a fetch. Every reply replaces it whole, and a null reply becomes another
     * failed dashboard, so the field itself is never null.
     */
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));
    /**
     * Row shown in the detail panel and used by the trade buttons. After each dashboard reply it
     * is swapped for the equal row from the new data, so it is a snapshot and is matched by id and
     * market kind, not by reference.
     */
    private TitleMarketApiService.MarketRow selected;
    /**
     * Depot-selection mode needs this row, depotSelectionActive and a tab with the depot panel.
     * The row can stay set with the flag cleared when its stock drops to zero.
     */
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private boolean depotSelectionActive;
    /**
     * Recreated by every init, so switching tabs also empties the search text.
     */
    private EditBox searchBox;
    /**
     * The quantity, price and days boxes are recreated with their defaults by every init. Code
     * that leaves the screen and returns, such as confirmCreateDepotListing, has to write typed
     * values back itself.
     */
    private EditBox quantityBox;
    private EditBox offerPriceBox;
    private EditBox offerDaysBox;

    /**
     * Trade buttons of the detail panel. On the MY_OFFERS tab the sell button withdraws the
     * selected listing instead of selling.
     */
    private MarketButton buyButton;
    private MarketButton sellButton;
    private MarketButton offerButton;
    private MarketButton depotButton;
    private MarketButton depotSellButton;
    private MarketButton filterButton;
    /**
     * The asset quick buttons exist only on the ASSETS and PORTFOLIO tabs and stay null elsewhere,
     * so every use checks for null.
     */
    private MarketButton assetStocksButton;
    private MarketButton assetResourcesButton;
    private MarketButton assetNewsButton;
    /**
     * The townshare news widgets are only created on MY_TOWNSHARES and are null on every other
     * tab.
     */
    private EditBox townNewsTitleBox;
    private EditBox townNewsBodyBox;
    private MarketButton townNewsImageButton;
    private MarketButton townNewsSaveButton;
    /**
     * Uploaded image URL waiting for the next news save. An empty string means no image, and a
     * successful save clears it again.
     */
    private String pendingTownNewsImageUrl = "";
    /**
     * loading covers a dashboard fetch, actionBusy a trade, listing, cancel or news request,
     * quoteBusy a price fetch before a confirmation, and assetDetailBusy an asset detail fetch.
     * Guards and button states read all four to keep requests from overlapping.
     */
    private boolean loading;
    private boolean actionBusy;
    private boolean quoteBusy;
    private boolean assetDetailBusy;
    /**
     * Shown until statusUntilMs passes. After that, and only while nothing is busy, drawStatus
     * shows the online session status instead.
     */
    private String status = TitleMarketText.tr("iv.ui.title_online_market.status_connecting");
    private long statusUntilMs;

    /**
     * Index of the first visible list entry. mouseScrolled only keeps it at zero or above;
     * drawList clamps the upper end each frame once the entry count is known.
     */
    private int listScroll;
    /**
     * Counts rows of the depot grid, not single cards, so one scroll step moves a full row of
     * columns.
     */
    private int inventoryScroll;
    /**
     * Index into the filter array of the current tab. It is reset to zero on a tab switch because
     * the arrays differ in length, and filterLabel clamps it again.
     */
    private int filterIndex;

    /**
     * Panel rectangles in screen pixels. layout recomputes them from width and height on init and
     * on every frame, and widget positions and click tests read them.
     */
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

    /**
     * Set by layout when the panel is narrower than 720 or shorter than 330 pixels. It selects the
     * stacked arrangement, smaller controls and short labels.
     */
    private boolean compactLayout;
    /**
     * Time when tick starts the next background dashboard refresh. Every fetch pushes it ahead by
     * SCREEN_PRICE_REFRESH_MS.
     */
    private long nextScreenRefreshMs;
    /**
     * Last asset detail reply. It is only used while selectedAssetDetailKey equals the key of the
     * row being shown (see detailRowFor), which keeps stale details off another asset.
     */
    private TitleMarketApiService.MarketRow selectedAssetDetail;
    private String selectedAssetDetailKey = "";
    /**
     * Time when tick fetches the selected asset's details again. It is set when a request starts,
     * so a slow reply does not trigger a second request.
     */
    private long nextAssetDetailRefreshMs;
    /**
     * Index into ASSET_CHART_RANGE_KEYS and ASSET_CHART_RANGE_LABELS. It starts at 4, the 24h
     * range.
     */
    private int assetChartRangeIndex = 4;
    /**
     * True once the user clicks a range chip. Until then, and again after a switch to another
     * asset, each detail reply may move the chart to the best range that has data.
     */
    private boolean assetChartRangeManuallySelected;
    /**
     * When true, the charts and change figures show a computed scenario curve instead of live
     * samples.
     */
    private boolean assetAiScenarioMode;
    /**
     * Toggle bounds recorded by drawAssetRangeToggles while drawing, for the click handler. render
     * resets them to -1 each frame, so a toggle that was not drawn in the last frame cannot be
     * clicked.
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

    /**
     * Interval for the automatic background dashboard refresh in tick.
     */
    private static final long SCREEN_PRICE_REFRESH_MS = 10_000L;
    /**
     * Interval between asset detail fetches for the selected asset when none is forced.
     */
    private static final long ASSET_DETAIL_REFRESH_MS = 30_000L;
    private static final int DEFAULT_ASSET_CHART_RANGE_INDEX = 4;
    /**
     * Parallel arrays: the key at an index is the name looked up in the detail history map, and
     * the label at the same index is drawn on the chip.
     */
    private static final String[] ASSET_CHART_RANGE_KEYS = {"1min", "15min", "30min", "1h", "24h", "1w", "1m", "1y"};
    private static final String[] ASSET_CHART_RANGE_LABELS = {"1m", "15m", "30m", "1h", "24h", "7d", "30d", "1y"};
    /**
     * Filter names are internal keys compared in matchesFilter. displayFilterLabel turns them into
     * shown text, so renaming one means changing both places.
     */
    private static final String[] GLOBAL_FILTERS = {"ALLE", "GLOBAL", "SPIELER", "ITEMS", "BLOCKS", "ROHSTOFFE"};
    private static final String[] ASSET_FILTERS = {"ALLE", "AKTIEN", "STADT", "ROHSTOFFE", "CRYPTO"};
    private static final String[] PORTFOLIO_FILTERS = {"ALLE", "AKTIEN", "STADT", "ROHSTOFFE", "CRYPTO"};
    private static final String[] OFFER_FILTERS = {"ALLE", "ITEMS", "BLOCKS"};
    private static final String[] TOWNSHARE_FILTERS = {"ALLE", "STADT"};

    /**
     * Opens without a preselected depot row.
     */
    public TitleOnlineMarketScreen(Screen parent, Tab tab, boolean focusInventoryOnOpen) {
        this(parent, tab, focusInventoryOnOpen, null);
    }

    /**
     * A null tab falls back to the goods market, and a non-null initialDepotSelection is applied
     * once after the first dashboard reply.
     */
    public TitleOnlineMarketScreen(Screen parent, Tab tab, boolean focusInventoryOnOpen, TitleMarketApiService.InventoryRow initialDepotSelection) {
        super(Component.translatable("iv.ui.title_online_market.vrrw_online_market"));
        this.parent = parent;
        this.tab = tab == null ? Tab.GLOBAL_MARKET : tab;
        this.focusInventoryOnOpen = focusInventoryOnOpen;
        this.initialDepotSelection = initialDepotSelection;
    }

    @Override
    protected void init() {
        // layout runs first because every position below reads the panel geometry and
        // compactLayout it sets.
        layout();
        int headerButtonY = panelY + (compactLayout ? 50 : 48);
        int rowH = compactLayout ? 17 : 20;
        int refreshW = compactLayout ? 74 : 104;
        int backW = compactLayout ? 62 : 78;
        int backX = panelX + 10;
        int refreshX = panelX + panelW - refreshW - 10;
        // Space between the back and refresh buttons for the tabs. Example in full layout with a
        // panel 806 wide: 806 - 104 - 12 - (78 + 18) = 594, so each of the five tabs gets max(82,
        // min(122, (594 - 24) / 5)) = 114 pixels.
        int navWidth = Math.max(138, panelX + panelW - refreshW - 12 - (panelX + backW + 18));
        int tabGap = compactLayout ? 4 : 6;
        int tabCount = Tab.values().length;
        int tabWidth = Math.max(compactLayout ? 58 : 82, Math.min(compactLayout ? 82 : 122, (navWidth - tabGap * (tabCount - 1)) / tabCount));
        int tabStartX = panelX + backW + 18;
        addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.zurueck"), backX, headerButtonY, backW, rowH, this::onClose, 0xFF6FE7FF);
        addMarketButton(compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.refresh") : TitleMarketText.tr("iv.ui.title_online_market.aktualisieren"), refreshX, headerButtonY, refreshW, rowH, () -> refresh(true), 0xFF6FE7FF);
        Tab[] tabValues = Tab.values();
        for (int i = 0; i < tabValues.length; i++) {
            Tab target = tabValues[i];
            // Each tab button captures its own target constant, so the lambda switches to the
            // right tab. The MY_OFFERS tab gets the green accent, the other tabs gold.
            addMarketButton(tabLabel(target), tabStartX + i * (tabWidth + tabGap), headerButtonY, tabWidth, rowH, () -> switchTab(target), target == Tab.MY_OFFERS ? 0xFF8EDB9A : 0xFFFFD86A);
        }

        // Example with a list 368 wide: filter = min(122, max(66, 122)) = 122 and search box =
        // max(72, 368 - 122 - 26) = 220, leaving gaps beside and between them.
        int filterWidth = Math.min(compactLayout ? 86 : 122, Math.max(66, listW / 3));
        int searchWidth = Math.max(72, listW - filterWidth - 26);
        int listControlY = listControlY();
        filterButton = addMarketButton(filterButtonText(), listX + listW - filterWidth - 8, listControlY, filterWidth, 17, this::nextFilter, 0xFF6FE7FF);
        int assetQuickY = assetQuickY();
        // The three quick buttons share one row above the search line. listControlY moves the
        // search row down by 14 pixels on the tabs that have them.
        if (isAssetTab() && tab != Tab.MY_TOWNSHARES) {
            int qx = listX + 8;
            int qgap = 4;
            // Example with a list 300 wide: (max(90, 284) - 8) / 3 = 92 pixels per button, never
            // below 46.
            int qw = Math.max(46, (Math.max(90, listW - 16) - qgap * 2) / 3);
            assetStocksButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.aktien"), qx, assetQuickY, qw, 17, () -> setAssetFilter("AKTIEN"), 0xFFFFD86A);
            assetResourcesButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.rohstoffe"), qx + qw + qgap, assetQuickY, qw, 17, () -> setAssetFilter("ROHSTOFFE"), 0xFFFFD86A);
            assetNewsButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.news"), qx + (qw + qgap) * 2, assetQuickY, qw, 17, this::refreshSelectedAssetNews, 0xFF6FE7FF);
        }
        searchBox = new EditBox(font, listX + 8, listControlY, searchWidth, 17, Component.translatable("iv.ui.title_online_market.search"));
        // The search hint follows the tab; ASSETS and GLOBAL_MARKET share the market hint.
        searchBox.setHint(Component.literal(tab == Tab.PORTFOLIO ? TitleMarketText.tr("iv.ui.title_online_market.search_portfolio") : tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.search_my_offers") : tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.search_my_townshares") : TitleMarketText.tr("iv.ui.title_online_market.search_market")));
        searchBox.setMaxLength(80);
        addRenderableWidget(searchBox);

        // These positions are only starting values. positionDynamicWidgets at the end of init
        // moves the trade, news and depot widgets to their final places.
        int detailControlY = detailControlsY();
        boolean stackedTradeControls = stackDetailTradeControls();
        int quantityWidth = detailQuantityW();
        quantityBox = new EditBox(font, detailX + 10, detailControlY, quantityWidth, 16, Component.translatable("iv.ui.title_online_market.qty"));
        // Five characters allow values up to 99999, but quantity() clamps the parsed value to
        // 1..4096.
        quantityBox.setMaxLength(5);
        quantityBox.setValue("1");
        quantityBox.setHint(Component.translatable("iv.ui.title_online_market.menge"));
        addRenderableWidget(quantityBox);

        offerPriceBox = new EditBox(font, detailX + 10, detailControlY, 66, 16, Component.translatable("iv.ui.title_online_market.offer_price"));
        // Ten characters are allowed, and offerPrice clamps the parsed value to 1..999,999,999.
        offerPriceBox.setMaxLength(10);
        offerPriceBox.setValue("50");
        offerPriceBox.setHint(Component.translatable("iv.ui.title_online_market.preis_stk"));
        addRenderableWidget(offerPriceBox);
        offerDaysBox = new EditBox(font, detailX + 82, detailControlY, 38, 16, Component.translatable("iv.ui.title_online_market.offer_days"));
        // Two digits, which offerDays clamps to 1..30; 7 is the default and the fallback.
        offerDaysBox.setMaxLength(2);
        offerDaysBox.setValue("7");
        offerDaysBox.setHint(Component.translatable("iv.ui.title_online_market.tage"));
        addRenderableWidget(offerDaysBox);

        // With a narrow detail panel the trade buttons move to a second row under the quantity
        // box; otherwise they sit to its right.
        int tradeY = detailControlY + (stackedTradeControls ? 22 : 0);
        int tradeX = stackedTradeControls ? detailX + 10 : detailX + 16 + quantityWidth;
        int tradeWidth = stackedTradeControls ? detailW - 20 : Math.max(108, detailW - 26 - quantityWidth);
        int tradeGap = 6;
        // The buy button gets half the trade width and the sell button the rest, so odd widths
        // give the extra pixel to sell.
        int halfTradeWidth = Math.max(stackedTradeControls ? 48 : 54, (tradeWidth - tradeGap) / 2);
        buyButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.kaufen"), tradeX, tradeY, halfTradeWidth, 18, () -> trade("BUY"), 0xFF8EDB9A);
        // The same button withdraws the selected listing on MY_OFFERS and sells everywhere else.
        // The tab is read on each click, not when the button is built.
        sellButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.verkaufen"), tradeX + halfTradeWidth + tradeGap, tradeY, Math.max(stackedTradeControls ? 48 : 54, tradeWidth - halfTradeWidth - tradeGap), 18, () -> {
            if (tab == Tab.MY_OFFERS) {
                cancelSelectedOffer();
            } else {
                trade("SELL");
            }
        }, 0xFFFF8A8A);
        // The offer button sits one row below the trade buttons and is only visible in
        // depot-selection mode (see updateButtons).
        offerButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.angebot_erstellen"), tradeX, tradeY + 22, halfTradeWidth, 18, this::confirmCreateDepotListing, 0xFFFFD86A);

        // The news widgets are only built on the townshare tab; every other tab leaves the fields
        // null.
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
            // Example with a news width of 200: max(76, min(112, 97)) = 97 for the image button,
            // and the save button takes max(90, 200 - 97 - 6) = 97.
            int buttonWidth = Math.max(76, Math.min(112, (newsWidth - 6) / 2));
            townNewsImageButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.bild_waehlen"), newsX, newsDockY + 72, buttonWidth, 18, this::pickTownShareNewsImage, 0xFF6FE7FF);
            townNewsSaveButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.news_speichern"), newsX + buttonWidth + 6, newsDockY + 72, Math.max(90, newsWidth - buttonWidth - 6), 18, this::saveTownShareNews, 0xFF8EDB9A);
        }

        int depotButtonY = invY + invH - 24;
        int actionWidth = Math.max(58, (invW - 24) / 2);
        // Opens the inventory screen with this screen as its parent.
        depotButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.inventar"), invX + 8, depotButtonY, actionWidth, 18, () -> Minecraft.getInstance().setScreen(new TitleOnlineInventoryScreen(this)), 0xFF6FE7FF);
        depotSellButton = addMarketButton(TitleMarketText.tr("iv.ui.title_online_market.auswaehlen"), invX + 16 + actionWidth, depotButtonY, Math.max(58, invW - 24 - actionWidth), 18, () -> selectDepotForOffer(selectedDepotRow), 0xFF8EDB9A);
        // Starting visibility only; updateButtons and positionDepotButtons set the final state.
        depotButton.visible = tab == Tab.GLOBAL_MARKET;
        depotSellButton.visible = false;
        // Fetches only while no load is running and the dashboard is not yet valid. A rebuild
        // after a tab switch therefore reuses the loaded data instead of fetching again.
        if (!loading && !dashboard.ok()) {
            refresh(false);
        }
        // positionDynamicWidgets has to run before updateButtons, because the labels chosen there
        // depend on detailW, which layout has already set.
        positionDynamicWidgets();
        updateButtons();
    }

    /**
     * Adds the button to the screen's renderables and children so it is drawn and receives clicks.
     */
    private MarketButton addMarketButton(String text, int x, int y, int width, int height, Runnable action, int color) {
        return addRenderableWidget(new MarketButton(x, y, width, height, Component.literal(text), action, color));
    }

    /**
     * Compact layouts use the short label keys.
     */
    private String tabLabel(Tab target) {
        String label = switch (target) {
            case GLOBAL_MARKET -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_goods_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_goods");
            case ASSETS -> TitleMarketText.tr("iv.ui.title_online_market.tab_assets");
            case PORTFOLIO -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_depot_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_portfolio");
            case MY_OFFERS -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_offers_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_my_offers");
            case MY_TOWNSHARES -> compactLayout ? TitleMarketText.tr("iv.ui.title_online_market.tab_towns_short") : TitleMarketText.tr("iv.ui.title_online_market.tab_my_townshares");
        };
        // The square brackets mark the current tab; MarketButton reads them to draw the pressed
        // style and strips them from the text.
        return tab == target ? "[" + label + "]" : label;
    }

    /**
     * Splits the screen into list, detail and inventory panels. Compact layouts stack detail and
     * inventory under the list, asset tabs use a wide detail panel, and the goods tabs use three
     * columns.
     */
    private void layout() {
        // Example: a screen 854 wide gives max(8, min(24, 854 / 35)) = 24, so the panel starts at
        // x 24 and is 854 - 48 = 806 wide.
        int outerMargin = Math.max(8, Math.min(24, width / 35));
        panelX = outerMargin;
        panelY = Math.max(10, outerMargin);
        panelW = width - outerMargin * 2;
        panelH = height - panelY - outerMargin;

        int gap = 8;
        // Example: a 640 x 360 screen has an 18-pixel margin and a panel 604 wide, so the compact
        // layout is used.
        compactLayout = panelW < 720 || panelH < 330;
        int headerHeight = compactHeaderHeight();
        if (compactLayout) {
            listX = panelX + 10;
            listW = panelW - 20;
            listY = panelY + headerHeight;
            // Example with a compact panel 324 tall: max(130, 324 - 84 - 52) = 188 available
            // pixels. The list gets 55% of that (103 px) on goods tabs and 38% (max(70, 71)) on
            // asset tabs.
            int available = Math.max(130, panelH - headerHeight - 52);
            if (isAssetTab()) {
                listH = Math.max(70, available * 38 / 100);
            } else {
                listH = Math.max(92, available * 55 / 100);
            }
            int lowerY = listY + listH + gap;
            int lowerH = Math.max(78, panelY + panelH - 20 - lowerY);
            detailX = panelX + 10;
            detailY = lowerY;
            // In compact mode the detail panel takes 58% of the inner width on asset tabs and 50%
            // otherwise, and the inventory panel takes the remaining width.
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
            // Example with a panel 806 wide: available = 806 - 16 - 20 = 770, and the list gets
            // max(300, min(385, 274)) = 300.
            listW = Math.max(300, Math.min(available / 2, panelW * 34 / 100));
            boolean hasPortfolioPanel = tab == Tab.PORTFOLIO;
            // Only PORTFOLIO has a right-hand panel on the asset tabs. ASSETS and MY_TOWNSHARES
            // give its width to the detail panel.
            invW = hasPortfolioPanel ? Math.max(170, Math.min(290, panelW * 18 / 100)) : 0;
            detailW = Math.max(270, available - listW - (hasPortfolioPanel ? invW + gap : 0));
            // When the detail panel falls under 320 pixels, it takes width from a list wider than
            // 300, up to the shortfall. Example: list 340, detail 300 moves 20 pixels, giving 320
            // and 320.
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
            // Shrinks the portfolio panel so that it ends 10 pixels inside the panel edge, keeping
            // at least 150 pixels.
            if (hasPortfolioPanel && invX + invW > panelX + panelW - 10) {
                invW = Math.max(150, panelX + panelW - 10 - invX);
            }
            return;
        }
        // Example with a panel 806 wide: inventory max(132, min(238, 201)) = 201, detail 201, list
        // 806 - 201 - 201 - 16 - 20 = 368.
        invW = Math.max(132, Math.min(238, panelW / 4));
        detailW = Math.max(150, Math.min(260, panelW / 4));
        listW = panelW - invW - detailW - gap * 2 - 20;
        // Under 240 pixels for the list, both side panels shrink toward one fifth of the panel
        // width and the list is computed again.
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
        invX = panelX + panelW - invW - 10;
        invY = listY;
        invH = listH;
        // The inventory panel is anchored to the right edge. If the detail panel would overlap it,
        // the detail panel is shortened, keeping at least 132 pixels.
        if (detailX + detailW > invX - gap) {
            detailW = Math.max(132, invX - gap - detailX);
        }
    }

    /**
     * Height of the title bar and header buttons above the three panels.
     */
    private int compactHeaderHeight() {
        return compactLayout ? 84 : 82;
    }

    /**
     * On ASSETS and PORTFOLIO the search row sits 14 pixels lower, under the quick buttons placed
     * at assetQuickY.
     */
    private int listControlY() {
        return listY + (isAssetTab() && tab != Tab.MY_TOWNSHARES ? 54 : 40);
    }

    private int assetQuickY() {
        return listY + 32;
    }

    /**
     * The quantity box row sits inside the trade dock, 30 or 32 pixels below its top.
     */
    private int detailControlsY() {
        return detailDockY() + (stackDetailTradeControls() ? 30 : 32);
    }

    /**
     * Anchors the trade dock 10 pixels above the bottom of the detail panel. Example: detail panel
     * from 106, 308 tall, with a 90-pixel dock gives 314. Only a panel too short for that falls
     * back toward a floor 34 pixels below the panel top.
     */
    private int detailDockY() {
        int minY = detailY + (isAssetTab() ? (compactLayout ? 92 : 120) : (compactLayout ? 84 : 106));
        int y = detailY + detailH - detailDockH() - 10;
        if (y < minY) {
            return Math.max(detailY + 34, y);
        }
        return y;
    }

    /**
     * The dock is taller in depot-selection mode for the price and days boxes and the extra button
     * row, and on the townshare tab for the news form.
     */
    private int detailDockH() {
        if (isDepotSelectionMode()) {
            return stackDetailTradeControls() ? 122 : 112;
        }
        if (tab == Tab.MY_TOWNSHARES) {
            return compactLayout ? 100 : 108;
        }
        return stackDetailTradeControls() ? 90 : 70;
    }

    /**
     * Below 230 pixels of detail width, the trade buttons move under the quantity box instead of
     * beside it.
     */
    private boolean stackDetailTradeControls() {
        return detailW < 230;
    }

    /**
     * Example: a stacked panel 201 wide gives max(48, min(76, 181)) = 76; a side-by-side panel 292
     * wide gives max(50, min(74, max(50, 73))) = 73.
     */
    private int detailQuantityW() {
        if (stackDetailTradeControls()) {
            return Math.max(48, Math.min(compactLayout ? 62 : 76, detailW - 20));
        }
        return Math.max(50, Math.min(compactLayout ? 58 : 74, Math.max(50, detailW / 4)));
    }

    /**
     * The tab check keeps a leftover depot selection from taking over the asset tabs.
     */
    private boolean isDepotSelectionMode() {
        return showsDepotPanel() && depotSelectionActive && selectedDepotRow != null;
    }

    /**
     * Called from init and every frame, because depot-selection mode and layout changes move these
     * widgets without a rebuild.
     */
    private void positionDynamicWidgets() {
        positionTradeWidgets();
        positionTownShareWidgets();
        positionDepotButtons();
    }

    /**
     * A header entry has a null row and only text; row entries have null text.
     */
    private record MarketListEntry(TitleMarketApiService.MarketRow row, String headerText) {
        boolean isHeader() { return row == null; }
    }

    /**
     * Places the quantity, price and days boxes and the three action buttons inside the trade
     * dock, in either the depot-listing arrangement or the plain trade arrangement.
     */
    private void positionTradeWidgets() {
        boolean depotMode = isDepotSelectionMode();
        if (quantityBox != null) {
            int dockY = detailDockY();
            int x = detailX + 16;
            int w = Math.max(80, detailW - 32);
            if (depotMode) {
                // Verkaufsmodus: Menge, Preis und Zeit nebeneinander.
                int fieldY = dockY + 34;
                int buttonY = dockY + 58;
                int gap = 5;
                // Narrow docks use three equal columns. Example with w = 180: fields 56, 56 and
                // max(34, 180 - 112 - 10) = 58; buttons 56 each; the offer button starts at x +
                // 122 and is max(48, 58) wide.
                if (w < 220) {
                    int qW = Math.max(40, (w - gap * 2) / 3);
                    int priceW = qW;
                    int daysW = Math.max(34, w - qW - priceW - gap * 2);
                    moveWidget(quantityBox, x, fieldY, qW);
                    moveWidget(offerPriceBox, x + qW + gap, fieldY, priceW);
                    moveWidget(offerDaysBox, x + qW + priceW + gap * 2, fieldY, daysW);
                    if (buyButton != null) moveWidget(buyButton, x, buttonY, Math.max(44, (w - gap * 2) / 3));
                    if (sellButton != null) moveWidget(sellButton, x + Math.max(44, (w - gap * 2) / 3) + gap, buttonY, Math.max(44, (w - gap * 2) / 3));
                    if (offerButton != null) moveWidget(offerButton, x + (Math.max(44, (w - gap * 2) / 3) + gap) * 2, buttonY, Math.max(48, w - (Math.max(44, (w - gap * 2) / 3) + gap) * 2));
                } else {
                    // Example with w = 300: quantity max(48, min(58, 60)) = 58, days 42, price
                    // max(62, min(78, 100)) = 78, offer button max(86, 300 - 58 - 78 - 42 - 15) =
                    // 107, on the same row as the fields.
                    int qW = Math.max(48, Math.min(58, w / 5));
                    int daysW = 42;
                    int priceW = Math.max(62, Math.min(78, w / 3));
                    int offerW = Math.max(86, w - qW - priceW - daysW - gap * 3);
                    moveWidget(quantityBox, x, fieldY, qW);
                    moveWidget(offerPriceBox, x + qW + gap, fieldY, priceW);
                    moveWidget(offerDaysBox, x + qW + priceW + gap * 2, fieldY, daysW);
                    // The offer button starts one pixel higher so that its 18-pixel height lines
                    // up with the 16-pixel boxes.
                    if (offerButton != null) moveWidget(offerButton, x + qW + priceW + daysW + gap * 3, fieldY - 1, offerW);
                    int actionW = Math.max(62, (w - gap) / 2);
                    if (buyButton != null) moveWidget(buyButton, x, buttonY, actionW);
                    if (sellButton != null) moveWidget(sellButton, x + actionW + gap, buttonY, Math.max(62, w - actionW - gap));
                }
            } else {
                // The plain trade arrangement repeats the width rules of init, so both places must
                // change together.
                int qtyY = detailControlsY();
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
                // The price and days boxes are moved into the quantity row even though
                // updateButtons hides them outside depot-selection mode.
                if (offerPriceBox != null) moveWidget(offerPriceBox, detailX + 10, qtyY, 66);
                if (offerDaysBox != null) moveWidget(offerDaysBox, detailX + 82, qtyY, 38);
                if (offerButton != null) moveWidget(offerButton, actionX, actionY + 22, actionHalf);
            }
        }
    }
    private void positionTownShareWidgets() {
        // Returns early on tabs without the news form, where all four fields are null.
        if (townNewsTitleBox == null && townNewsBodyBox == null && townNewsImageButton == null && townNewsSaveButton == null) return;
        int newsDockY = detailDockY();
        int newsX = detailX + 16;
        int newsW = Math.max(90, detailW - 32);
        if (townNewsTitleBox != null) moveWidget(townNewsTitleBox, newsX, newsDockY + 28, newsW);
        if (townNewsBodyBox != null) moveWidget(townNewsBodyBox, newsX, newsDockY + 50, newsW);
        int imageButtonW = Math.max(76, Math.min(112, (newsW - 6) / 2));
        int saveButtonW = Math.max(90, newsW - imageButtonW - 6);
        if (townNewsImageButton != null) moveWidget(townNewsImageButton, newsX, newsDockY + 72, imageButtonW);
        if (townNewsSaveButton != null) moveWidget(townNewsSaveButton, newsX + imageButtonW + 6, newsDockY + 72, saveButtonW);
    }

    /**
     * Both depot buttons are placed on the last line of the inventory panel, 24 pixels above its
     * bottom.
     */
    private void positionDepotButtons() {
        int depotActionY = invY + invH - 24;
        if (depotButton != null) moveWidget(depotButton, invX + 8, depotActionY, Math.max(58, invW - 16));
        if (depotSellButton != null) {
            moveWidget(depotSellButton, invX + 8, depotActionY, Math.max(58, invW - 16));
            depotSellButton.visible = false;
        }
    }

    /**
     * Null widgets are skipped so that callers can pass fields that the current tab did not
     * create. The width is kept at one pixel or more.
     */
    private void moveWidget(AbstractWidget widget, int x, int y, int w) {
        if (widget == null) return;
        widget.setX(x);
        widget.setY(y);
        widget.setWidth(Math.max(1, w));
    }

    /**
     * These three tabs use the asset layout and the asset detail panel.
     */
    private boolean isAssetTab() {
        return tab == Tab.ASSETS || tab == Tab.PORTFOLIO || tab == Tab.MY_TOWNSHARES;
    }

    /**
     * Only these two tabs draw the depot grid and allow depot selection.
     */
    private boolean showsDepotPanel() {
        return tab == Tab.GLOBAL_MARKET || tab == Tab.MY_OFFERS;
    }

    /**
     * Shows the syncing status; the background variant below does not.
     */
    private void refresh(boolean force) {
        refresh(force, false);
    }

    /**
     * Fetches the dashboard. Without force it is skipped while a load or a quote fetch is running;
     * with force it runs anyway.
     */
    private void refresh(boolean force, boolean background) {
        if ((loading || quoteBusy) && !force) return;
        loading = true;
        // The next automatic refresh is scheduled before the request, so tick does not start
        // another one while this one is open.
        nextScreenRefreshMs = System.currentTimeMillis() + SCREEN_PRICE_REFRESH_MS;
        if (!background) status = TitleMarketText.tr("iv.ui.title_online_market.status_syncing");
        TitleMarketApiService.fetchDashboard(force)
                .whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
                    loading = false;
                    if (err != null) {
                        status = cleanError(err);
                        statusUntilMs = System.currentTimeMillis() + 6000L;
                    } else {
                        dashboard = result == null ? TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.no_response")) : result;
                        // A background refresh only replaces the status when it fails, so a trade
                        // or listing message stays visible.
                        if (!background || !dashboard.ok()) {
                            status = dashboard.ok() ? TitleMarketText.tr("iv.ui.title_online_market.status_ready") : dashboard.message();
                            statusUntilMs = System.currentTimeMillis() + 3500L;
                        }
                        // Depot matching runs first, because the choice below depends on
                        // isDepotSelectionMode, which reads the refreshed depot row.
                        keepDepotSelection();
                        // The preselection is applied once. In depot mode the selection follows
                        // the matching market row, and otherwise the old selection is looked up
                        // among the visible rows.
                        if (!initialDepotSelectionApplied && initialDepotSelection != null) applyInitialDepotSelection();
                        else if (isDepotSelectionMode()) selected = matchingMarketRowForDepot(selectedDepotRow);
                        else keepSelection();
                        // The asset detail request is not forced, so it is skipped while the
                        // cached details are still fresh.
                        if (isAssetTab() && selected != null && selected.asset()) requestSelectedAssetDetails(selected, false);
                    }
                    updateButtons();
                }));
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        // Starts a background refresh every 10 seconds while nothing is busy. Forcing skips the
        // usual guard, which the busy checks here already cover.
        if (now >= nextScreenRefreshMs && !loading && !actionBusy && !quoteBusy) refresh(true, true);
        if (isAssetTab() && selected != null && selected.asset()
                && now >= nextAssetDetailRefreshMs && !assetDetailBusy && !loading && !actionBusy && !quoteBusy) {
            // Refreshes the selected asset's details every 30 seconds while idle;
            // requestSelectedAssetDetails sets the next due time.
            requestSelectedAssetDetails(selected, false);
        }
    }

    private void applyInitialDepotSelection() {
        initialDepotSelectionApplied = true;
        // The applied flag is set first, so a missing row or a failed match is not retried on
        // later refreshes.
        if (initialDepotSelection == null || dashboard == null) return;
        for (TitleMarketApiService.InventoryRow row : dashboard.depotRows()) {
            if (sameInventory(row, initialDepotSelection) && row.quantity() > 0L) {
                // loading has already been cleared by the reply handler, so the busy guard in
                // selectDepotForOffer lets the selection through. The quote refresh is skipped
                // because the dashboard was just fetched.
                selectDepotForOffer(row, false);
                status = TitleMarketText.tr("iv.ui.title_online_market.status_depot_opened");
                statusUntilMs = System.currentTimeMillis() + 4500L;
                return;
            }
        }
        status = TitleMarketText.tr("iv.ui.title_online_market.status_depot_unavailable");
        statusUntilMs = System.currentTimeMillis() + 4500L;
    }

    /**
     * Rebuilds all widgets, because the layout and the set of widgets depend on the tab.
     */
    private void switchTab(Tab next) {
        if (tab == next) return;
        tab = next;
        selected = null;
        clearDepotSelection();
        clearAssetDetail();
        listScroll = 0;
        filterIndex = 0;
        // Reusing a loaded dashboard, rebuild does not fetch again (see the check at the end of
        // init).
        rebuild();
    }

    /**
     * Advances to the next filter and wraps around.
     */
    private void nextFilter() {
        String[] filters = filtersForTab();
        // Example: on MY_OFFERS there are three filters, so index 2 goes back to 0.
        filterIndex = (filterIndex + 1) % filters.length;
        listScroll = 0;
        selected = null;
        clearDepotSelection();
        clearAssetDetail();
        if (filterButton != null) filterButton.setMessage(Component.literal(filterButtonText()));
        updateButtons();
    }

    /**
     * Finds the filter index by its internal key. If the tab's array has no such key the index
     * stays the same, but the selection is still cleared.
     */
    private void setAssetFilter(String label) {
        if (!isAssetTab()) return;
        String[] filters = filtersForTab();
        for (int i = 0; i < filters.length; i++) {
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

    /**
     * Forces a detail reload for the selected asset. Without one, the first asset in the visible
     * list is selected.
     */
    private void refreshSelectedAssetNews() {
        if (!isAssetTab() || assetDetailBusy) return;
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
        // Forced, so the cached details and the due time are ignored.
        requestSelectedAssetDetails(target, true);
    }

    private String filterLabel() {
        String[] filters = filtersForTab();
        // The index is clamped because filterIndex can still hold a value from a longer array.
        return filters[Math.max(0, Math.min(filterIndex, filters.length - 1))];
    }

    /**
     * ASSETS uses the default branch; the other tabs are listed explicitly.
     */
    private String[] filtersForTab() {
        if (tab == Tab.GLOBAL_MARKET) return GLOBAL_FILTERS;
        if (tab == Tab.MY_OFFERS) return OFFER_FILTERS;
        if (tab == Tab.PORTFOLIO) return PORTFOLIO_FILTERS;
        if (tab == Tab.MY_TOWNSHARES) return TOWNSHARE_FILTERS;
        return ASSET_FILTERS;
    }

    /**
     * Compact layouts show the bare label, the full layout adds a prefix.
     */
    private String filterButtonText() {
        String label = displayFilterLabel(filterLabel());
        return compactLayout ? label : TitleMarketText.tr("iv.ui.title_online_market.filter_prefix", label);
    }

    /**
     * Maps an internal filter key to its shown text. Unknown keys are shown as they are, and null
     * becomes an empty string.
     */
    private String displayFilterLabel(String label) {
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

    /**
     * clearWidgets removes the old widgets, and init creates new ones with default values in the
     * input boxes.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    /**
     * Keeps the selection on the same id and market kind in the new data. Otherwise it takes the
     * first visible row, or null for an empty list.
     */
    private void keepSelection() {
        List<TitleMarketApiService.MarketRow> rows = visibleRows();
        if (selected != null) {
            for (TitleMarketApiService.MarketRow row : rows) {
                if (row.id().equals(selected.id()) && row.marketKind().equals(selected.marketKind())) {
                    selected = row;
                    return;
                }
            }
        }
        selected = rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Swaps the selected depot row for its fresh copy. A copy with zero stock ends depot-selection
     * mode but stays selected, and a row that disappeared clears the selection.
     */
    private void keepDepotSelection() {
        if (selectedDepotRow == null) return;
        for (TitleMarketApiService.InventoryRow row : dashboard.depotRows()) {
            if (sameInventory(row, selectedDepotRow)) {
                selectedDepotRow = row;
                if (row.quantity() <= 0L) depotSelectionActive = false;
                return;
            }
        }
        clearDepotSelection();
    }

    /**
     * Clears the depot selection and scroll before a forced refresh, so the grid starts again at
     * its first row.
     */
    public void refreshAfterListingChange() { clearDepotSelection(); inventoryScroll = 0; refresh(true); }

    private void clearDepotSelection() { selectedDepotRow = null; depotSelectionActive = false; }

    private void openDepotListing(TitleMarketApiService.InventoryRow row) { selectDepotForOffer(row); }

    private void selectDepotForOffer(TitleMarketApiService.InventoryRow row) { selectDepotForOffer(row, true); }

    /**
     * Enters depot-selection mode for a row with stock. The matching market row becomes the
     * selection, and the offer boxes get defaults from the row.
     */
    private void selectDepotForOffer(TitleMarketApiService.InventoryRow row, boolean refreshQuote) {
        // Empty rows and busy states are ignored, so no mode change happens while a request is
        // open.
        if (row == null || row.quantity() <= 0L || actionBusy || loading) return;
        selectedDepotRow = row;
        depotSelectionActive = true;
        // Can be null when the item has no market row; the status then says only a player offer is
        // possible.
        selected = matchingMarketRowForDepot(row);
        syncOfferDefaultsForDepotRow(row);
        status = selected == null ? TitleMarketText.tr("iv.ui.title_online_market.status_depot_offer_only") : TitleMarketText.tr("iv.ui.title_online_market.status_depot_trade_ready");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();
        // Fetches a fresh quote for the matching market row unless the caller turns it off or
        // another quote is running.
        if (refreshQuote && selected != null && !quoteBusy) refreshSelectedQuote(selected);
    }

    private void syncOfferDefaultsForDepotRow(TitleMarketApiService.InventoryRow row) {
        if (row == null) return;
        if (quantityBox != null) {
            // Limits the typed quantity to the depot stock, at least 1. Example: quantity 100 with
            // 40 in stock gives 40. The stock is capped at Integer.MAX_VALUE before the cast.
            int qty = Math.max(1, Math.min(quantity(), (int) Math.min(Integer.MAX_VALUE, row.quantity())));
            quantityBox.setValue(Integer.toString(qty));
        }
        if (offerPriceBox != null) offerPriceBox.setValue(Long.toString(defaultOfferPrice(row)));
        if (offerDaysBox != null) {
            String days = offerDaysBox.getValue() == null ? "" : offerDaysBox.getValue().trim();
            // An existing days value is kept; only a blank box gets 7.
            if (days.isBlank()) offerDaysBox.setValue("7");
        }
    }

    /**
     * Default listing price per unit: the row's last unit price, then the current price of the
     * matching market row, then 50.
     */
    private long defaultOfferPrice(TitleMarketApiService.InventoryRow row) {
        if (row != null && row.lastUnitPrice() > 0L) return row.lastUnitPrice();
        TitleMarketApiService.MarketRow market = row == null ? null : matchingMarketRowForDepot(row);
        if (market != null && market.currentPrice() > 0L) return market.currentPrice();
        return 50L;
    }

    /**
     * Returns the first tradeable global row for the item. Failing that, it returns the first
     * match, replaced only by a later match with a positive and lower current price. Assets are
     * never matched.
     */
    private TitleMarketApiService.MarketRow matchingMarketRowForDepot(TitleMarketApiService.InventoryRow row) {
        if (row == null || dashboard == null) return null;
        TitleMarketApiService.MarketRow fallback = null;
        for (TitleMarketApiService.MarketRow candidate : dashboard.catalogRows()) {
            if (candidate == null || candidate.asset() || !sameMarketItem(candidate, row)) continue;
            if (!candidate.playerListing() && candidate.tradeEnabled()) return candidate;
            if (fallback == null || (candidate.currentPrice() > 0L && candidate.currentPrice() < fallback.currentPrice())) fallback = candidate;
        }
        return fallback;
    }

    /**
     * Cheapest tradeable global row for the item, ignoring player listings. Ties are settled by
     * betterPrice.
     */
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
        // Returns the global row only while the depot row still has stock.
        return global != null && row != null && row.quantity() > 0L ? global.tradeEnabled() ? global : null : null;
    }

    /**
     * Cheapest row the depot item can be bought from, player listings included. Rows with finite,
     * empty stock are skipped.
     */
    private TitleMarketApiService.MarketRow depotBuyTarget(TitleMarketApiService.InventoryRow row) {
        if (row == null || dashboard == null) return null;
        TitleMarketApiService.MarketRow best = null;
        for (TitleMarketApiService.MarketRow candidate : dashboard.catalogRows()) {
            if (candidate == null || candidate.asset() || !sameMarketItem(candidate, row) || !candidate.tradeEnabled()) continue;
            if (!candidate.infiniteLiquidity() && candidate.marketQuantity() <= 0L) continue;
            if (best == null || betterPrice(candidate, best)) best = candidate;
        }
        return best;
    }

    /**
     * Compares rows by current price, counting zero or negative prices as 1. On a tie, a global
     * row beats a player listing.
     */
    private boolean betterPrice(TitleMarketApiService.MarketRow a, TitleMarketApiService.MarketRow b) {
        if (b == null) return true;
        // A null candidate counts as the highest price, so it never wins against a real row.
        long ap = Math.max(1L, a == null ? Long.MAX_VALUE : a.currentPrice());
        long bp = Math.max(1L, b.currentPrice());
        if (ap != bp) return ap < bp;
        return a != null && !a.playerListing() && b.playerListing();
    }

    /**
     * Lists the tradeable player offers for the item, cheapest first and, at equal price, largest
     * quantity first.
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
     * Sends the depot listing with the current box values. It is only called after the
     * confirmation, and the guard repeats the checks because state can change while the dialog is
     * open.
     */
    private void createInlineDepotListing() {
        if (selectedDepotRow == null || selectedDepotRow.quantity() <= 0L || actionBusy || loading) return;
        // offerPrice and offerDays write their fallback back into a box that holds unparsable
        // text, so the boxes show what was actually sent.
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
                        clearDepotSelection();
                        inventoryScroll = 0;
                        // Background refresh, so the listing message stays in the status line.
                        refresh(true, true);
                    } else {
                        status = r == null ? TitleMarketText.tr("iv.ui.title_online_market.status_listing_failed") : r.message();
                    }
                    statusUntilMs = System.currentTimeMillis() + 5000L;
                    updateButtons();
                }));
    }

    /**
     * Builds the confirmation text from the current box values and opens the dialog; the request
     * is only sent on confirmation.
     */
    private void confirmCreateDepotListing() {
        if (selectedDepotRow == null || selectedDepotRow.quantity() <= 0L || actionBusy || loading || quoteBusy) return;
        int qty = depotOfferQuantity();
        // Uses the preview parse, which never rewrites the price box while the dialog text is
        // built.
        long price = previewOfferPrice();
        int days = offerDays();
        ItemStack stack = stackFor(selectedDepotRow);
        // The total saturates at Long.MAX_VALUE instead of wrapping. Example: 10 units at 250 give
        // 2,500.
        String body = TitleMarketText.tr("iv.ui.title_online_market.confirm_listing_body", qty, inventoryTitle(selectedDepotRow, stack), fmt(price), fmt(safeMultiply(qty, price)), days);
        String qtyText = quantityBox == null ? "" : quantityBox.getValue();
        String priceText = offerPriceBox == null ? "" : offerPriceBox.getValue();
        String daysText = offerDaysBox == null ? "" : offerDaysBox.getValue();
        // Returning to this screen re-runs init, which resets the boxes, so the typed values are
        // written back before createInlineDepotListing re-reads quantity, price and days.
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
            // setScreen(this) runs init again, so the widgets exist anew before the saved strings
            // are written back.
            Minecraft.getInstance().setScreen(this);
            if (quantityBox != null) quantityBox.setValue(qtyText);
            if (offerPriceBox != null) offerPriceBox.setValue(priceText);
            if (offerDaysBox != null) offerDaysBox.setValue(daysText);
            if (confirmed) createInlineDepotListing();
            else {
                status = TitleMarketText.tr("iv.ui.title_online_market.status_listing_cancelled");
                statusUntilMs = System.currentTimeMillis() + 3000L;
                updateButtons();
            }
        }, Component.translatable("iv.ui.title_online_market.spielerangebot_bestaetigen"), Component.literal(body)));
    }

    /**
     * Quantity for a listing: the typed value, limited to the depot stock and to 1..4096. Example:
     * typed 5000 with 6000 in stock gives 4096.
     */
    private int depotOfferQuantity() {
        int qty = quantity();
        if (selectedDepotRow != null) qty = Math.max(1, Math.min(qty, (int) Math.min(Integer.MAX_VALUE, selectedDepotRow.quantity())));
        return Math.max(1, Math.min(4096, qty));
    }

    /**
     * Parses the price box and clamps it to 1..999,999,999. Unparsable text is replaced in the box
     * by the default price, which is also returned.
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
     * Same parse as offerPrice, but it leaves the box unchanged on bad input.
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
     * Parses the days box and clamps it to 1..30. Unparsable text resets the box to 7.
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
     * Chooses the row to trade. In depot mode a buy goes to the cheapest seller and a sell to the
     * global market row, and the fresh-price confirmation follows.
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
        // The quantity is read here; confirmFreshTrade clamps it again and keeps it through the
        // dialog.
        confirmFreshTrade(target, side, quantity());
    }

    /**
     * Withdraws the selected own listing. On success the selection is cleared and a background
     * refresh reloads the lists.
     */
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

    /**
     * Opens a file picker and upload for a PNG or JPG image. The accepted URL is only stored here
     * and is sent with the next news save.
     */
    private void pickTownShareNewsImage() {
        if (actionBusy || loading) return;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_pick_news_image");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();

        // The size limit is 2097152 bytes, which is 2 × 1024 × 1024, matching the 2 MB in the
        // dialog text.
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
                        pendingTownNewsImageUrl = mediaUrl.trim();
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_news_image_ready");
                        if (townNewsImageButton != null) townNewsImageButton.setMessage(Component.translatable("iv.ui.title_online_market.bild_bereit"));
                    }
                    statusUntilMs = System.currentTimeMillis() + 5500L;
                    updateButtons();
                });
    }

    /**
     * Sends title, body and any pending image for the selected city share. The boxes are not
     * checked for empty text here.
     */
    private void saveTownShareNews() {
        if (selected == null || actionBusy || loading) return;
        String title = townNewsTitleBox == null ? "" : townNewsTitleBox.getValue();
        String body = townNewsBodyBox == null ? "" : townNewsBodyBox.getValue();
        actionBusy = true;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_save_town_news");
        // The URL is read before the request, so the value that was sent is the one cleared on
        // success.
        String imageUrl = pendingTownNewsImageUrl;
        TitleMarketApiService.setTownShareNews(selected, title, body, imageUrl).whenComplete((r, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
            if (err != null) status = cleanError(err);
            else if (r != null && r.ok()) {
                status = r.message();
                if (townNewsTitleBox != null) townNewsTitleBox.setValue("");
                if (townNewsBodyBox != null) townNewsBodyBox.setValue("");
                pendingTownNewsImageUrl = "";
                if (townNewsImageButton != null) townNewsImageButton.setMessage(Component.translatable("iv.ui.title_online_market.bild_waehlen"));
                // Forces a detail reload so that the new news appears, and a background dashboard
                // refresh follows.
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
     * Sends the confirmed trade. It is only reached from the confirmation dialog with the row and
     * quantity shown there.
     */
    private void tradeSelected(TitleMarketApiService.MarketRow row, String side, int qty) {
        if (actionBusy || row == null) return;
        // Clamped again to 1..4096, the same limit used by the quantity box parser.
        qty = Math.max(1, Math.min(4096, qty));
        actionBusy = true;
        status = "BUY".equals(side) ? TitleMarketText.tr("iv.ui.title_online_market.status_buy_check") : TitleMarketText.tr("iv.ui.title_online_market.status_sell_check");
        updateButtons();
        TitleMarketApiService.trade(row, side, qty).whenComplete((r, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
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
            // A full refresh afterwards reloads balances, holdings and stock.
            refresh(true);
        }));
    }

    /**
     * Re-fetches the dashboard to update the selected row's price. Asset rows also get a forced
     * detail reload.
     */
    private void refreshSelectedQuote(TitleMarketApiService.MarketRow row) {
        if (row == null || quoteBusy || actionBusy) return;
        quoteBusy = true;
        selected = row;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_fetch_price");
        statusUntilMs = System.currentTimeMillis() + 3500L;
        updateButtons();

        // A forced fetch, so any cache in the service layer is bypassed.
        TitleMarketApiService.fetchDashboard(true).whenComplete((fresh, err) ->
                Minecraft.getInstance().execute(() -> {
                    quoteBusy = false;
                    if (err != null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_price_refresh_failed", cleanError(err));
                        statusUntilMs = System.currentTimeMillis() + 6000L;
                        updateButtons();
                        return;
                    }

                    // applyFreshDashboard may already have moved the selection, so the row asked
                    // for is looked up again and wins if it still exists.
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
     * Loads the details of an asset row. Without force, the call is skipped while the same asset
     * already has details and the refresh is not yet due.
     */
    private void requestSelectedAssetDetails(TitleMarketApiService.MarketRow row, boolean force) {
        if (row == null || !row.asset()) return;
        String key = assetDetailKey(row);
        long now = System.currentTimeMillis();
        if (!force && key.equals(selectedAssetDetailKey) && selectedAssetDetail != null && now < nextAssetDetailRefreshMs) return;

        // A new asset resets the manual range flag, so its first reply may move the chart to a
        // range that has data.
        boolean changedAsset = !key.equals(selectedAssetDetailKey);
        if (changedAsset) {
            assetChartRangeManuallySelected = false;
        }
        selectedAssetDetailKey = key;
        // The next due time is set when the request starts, so tick will not ask again while this
        // reply is open.
        nextAssetDetailRefreshMs = now + ASSET_DETAIL_REFRESH_MS;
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
                        // Busy has already been cleared, so the buttons are updated even when a
                        // stale answer is dropped.
                        updateButtons();
                        return;
                    }
                    if (err != null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_asset_details_failed", cleanError(err));
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                    } else if (detail != null) {
                        selectedAssetDetail = detail;
                        // The row in the list carries the shell data, and the merge adds the
                        // detail's prices, quantities and histories.
                        selected = mergeSelectedShell(selected, detail);
                        if (!assetChartRangeManuallySelected) {
                            // Only moves the range when the user has not picked one for this
                            // asset.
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
     * Combines a list row with a detail reply. Ids and sourceLabel come from the list row, while
     * names, kind and prices come from the detail when it has non-blank or positive values.
     */
    private TitleMarketApiService.MarketRow mergeSelectedShell(TitleMarketApiService.MarketRow shell, TitleMarketApiService.MarketRow detail) {
        // With one side null the other is returned unchanged.
        if (shell == null || detail == null) return shell == null ? detail : shell;
        // The owned quantity keeps the list row's positive value when the detail reports none, and
        // the asset flag is forced to true.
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
     * Returns the cached detail row only when it belongs to this asset; non-asset rows are
     * returned as they are.
     */
    private TitleMarketApiService.MarketRow detailRowFor(TitleMarketApiService.MarketRow row) {
        if (row == null || !row.asset()) return row;
        return selectedAssetDetail != null && assetDetailKey(row).equals(selectedAssetDetailKey) ? selectedAssetDetail : row;
    }

    /**
     * Key of an asset row: id, market kind and source id, lower-cased and joined by "|". Example:
     * id "X1", kind "STOCK", empty source gives "x1|stock|".
     */
    private String assetDetailKey(TitleMarketApiService.MarketRow row) {
        if (row == null) return "";
        return (row.id() + "|" + row.marketKind() + "|" + row.sourceId()).toLowerCase(Locale.ROOT);
    }

    /**
     * Drops the cached details and makes the next request due at once.
     */
    private void clearAssetDetail() {
        selectedAssetDetail = null;
        selectedAssetDetailKey = "";
        assetDetailBusy = false;
        assetChartRangeManuallySelected = false;
        nextAssetDetailRefreshMs = 0L;
    }

    /**
     * Fetches a fresh dashboard, checks that the row can still be traded, and only then shows the
     * confirmation.
     */
    private void confirmFreshTrade(TitleMarketApiService.MarketRow row, String side, int qty) {
        if (row == null || actionBusy || quoteBusy) return;
        // Example: a typed quantity of 0 or 9000 becomes 1 or 4096.
        qty = Math.max(1, Math.min(4096, qty));
        quoteBusy = true;
        selected = row;
        status = TitleMarketText.tr("iv.ui.title_online_market.status_fetch_confirm_price");
        statusUntilMs = System.currentTimeMillis() + 4000L;
        updateButtons();

        // A final copy of qty is kept so that the lambda below can capture it.
        int finalQty = qty;
        // Re-fetch the dashboard so the confirmation shows a current price.
        TitleMarketApiService.fetchDashboard(true).whenComplete((fresh, err) ->
                Minecraft.getInstance().execute(() -> {
                    // quoteBusy is cleared first, because canBuy and canSell below would otherwise
                    // refuse while this fetch still counts as running.
                    quoteBusy = false;
                    if (err != null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_confirm_price_failed", cleanError(err));
                        statusUntilMs = System.currentTimeMillis() + 6000L;
                        updateButtons();
                        return;
                    }

                    applyFreshDashboard(fresh);
                    // If the row can no longer be found, it was withdrawn or sold out, and the
                    // trade stops.
                    TitleMarketApiService.MarketRow updated = findFreshRow(row);
                    if (updated == null) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_offer_unavailable");
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                        updateButtons();
                        return;
                    }

                    selected = updated;
                    updateButtons();

                    if ("BUY".equalsIgnoreCase(side) && !canBuy(updated)) {
                        status = TitleMarketText.tr("iv.ui.title_online_market.status_offer_not_buyable");
                        statusUntilMs = System.currentTimeMillis() + 5000L;
                        return;
                    }

                    // A depot sale is allowed without owned holdings on the row, because the stock
                    // is in the selected depot row. canSell alone asks for a positive owned
                    // quantity.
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

                    // The quantity typed when the trade began is used, not the current box value.
                    showTradeConfirmation(updated, side, finalQty);
                }));
    }

    /**
     * Shows unit price, current price and total for the trade. Only the confirm button sends the
     * trade.
     */
    private void showTradeConfirmation(TitleMarketApiService.MarketRow row, String side, int qty) {
        boolean buy = "BUY".equalsIgnoreCase(side);
        long price = tradeUnitPrice(row, buy);
        // Example: a unit price of 88 for 10 units shows a total of 880.
        long total = price * Math.max(1, qty);
        ItemStack stack = stackFor(row);
        String name = rowTitle(row, stack);

        String body = buy
                ? TitleMarketText.tr("iv.ui.title_online_market.confirm_buy_body", qty, name, fmt(price), fmt(Math.max(0L, row.currentPrice())), fmt(total))
                : TitleMarketText.tr("iv.ui.title_online_market.confirm_sell_body", qty, name, fmt(price), fmt(Math.max(0L, row.currentPrice())), fmt(total));

        // Returns to this screen first, which rebuilds the widgets. The trade uses the captured
        // row and quantity, not the reset boxes.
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

    /**
     * Unit price for a trade. A buy uses buyPrice, or currentPrice when buyPrice is missing; a
     * sell uses sellPrice, or 88% of currentPrice rounded.
     */
    private long tradeUnitPrice(TitleMarketApiService.MarketRow row, boolean buy) {
        if (row == null) return 0L;
        long price = buy ? row.buyPrice() : row.sellPrice();
        if (price <= 0L) {
            price = buy ? row.currentPrice() : Math.max(1L, Math.round(row.currentPrice() * 0.88));
        }
        // A sell price is always kept below the buy price. Example: sell price 120 with buy price
        // 100 gives 99; current 100 with no sell price and buy 95 gives min(88, 94) = 88.
        if (!buy && row.buyPrice() > 0L) {
            price = Math.min(price, Math.max(1L, row.buyPrice() - 1L));
        }
        return Math.max(1L, price);
    }

    /**
     * Shared by the two quote paths. It replaces the dashboard, schedules the next automatic
     * refresh and matches the depot and list selections again, in that order.
     */
    private void applyFreshDashboard(TitleMarketApiService.Dashboard result) {
        dashboard = result == null ? TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.no_response")) : result;
        nextScreenRefreshMs = System.currentTimeMillis() + SCREEN_PRICE_REFRESH_MS;
        keepDepotSelection();
        if (isDepotSelectionMode()) {
            selected = matchingMarketRowForDepot(selectedDepotRow);
        } else {
            keepSelection();
        }
    }

    /**
     * Finds the row in the new data by id, catalog id, source id and kind. Failing that, it
     * matches by source id and kind, which needs a non-blank source id.
     */
    private TitleMarketApiService.MarketRow findFreshRow(TitleMarketApiService.MarketRow old) {
        if (old == null || dashboard == null) return null;
        // Asset rows are searched among the assets and everything else in the catalog, so an asset
        // never matches a goods row.
        List<TitleMarketApiService.MarketRow> source = old.asset() ? dashboard.assetRows() : dashboard.catalogRows();
        for (TitleMarketApiService.MarketRow row : source) if (sameMarketRow(row, old)) return row;
        for (TitleMarketApiService.MarketRow row : source) {
            if (!old.sourceId().isBlank() && old.sourceId().equals(row.sourceId()) && old.marketKind().equalsIgnoreCase(row.marketKind())) return row;
        }
        return null;
    }

    /**
     * Full identity of a market row; the kind is compared without case.
     */
    private boolean sameMarketRow(TitleMarketApiService.MarketRow a, TitleMarketApiService.MarketRow b) {
        return a != null && b != null
                && a.id().equals(b.id())
                && a.catalogId().equals(b.catalogId())
                && a.sourceId().equals(b.sourceId())
                && a.marketKind().equalsIgnoreCase(b.marketKind());
    }

    /**
     * Reads the quantity box clamped to 1..4096. Bad input resets the box to "1" and returns 1.
     */
    private int quantity() {
        try { return Math.max(1, Math.min(4096, Integer.parseInt(quantityBox.getValue().trim()))); }
        catch (Exception ex) { quantityBox.setValue("1"); return 1; }
    }

    /**
     * The last mouse position, kept so that the chart drawing can show hover values without taking
     * the mouse coordinates as parameters.
     */
    private int hoverMouseX = -1;
    private int hoverMouseY = -1;

    /**
     * Draws the whole screen itself instead of calling the Screen render: backdrop, panels,
     * widgets and finally the status pill on top.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hoverMouseX = mouseX;
        hoverMouseY = mouseY;
        // The toggle bounds are reset before drawing, so a chart that is not drawn this frame
        // leaves no clickable toggles behind.
        assetChartToggleX = -1;
        assetChartToggleY = -1;
        assetChartToggleW = 0;
        assetChartToggleH = 0;
        assetChartToggleChipW = 0;
        assetChartModeToggleX = -1;
        assetChartModeToggleY = -1;
        assetChartModeToggleW = 0;
        assetChartModeToggleH = 0;
        drawMarketBackdrop(g);
        // Layout and widget positions are recomputed every frame, because the depot mode and the
        // tab state change the dock without a rebuild.
        layout();
        positionDynamicWidgets();
        drawShell(g);
        drawList(g, mouseX, mouseY);
        drawDetail(g);
        drawInventory(g);
        // Widgets are drawn after the panels, so they appear above the panel backgrounds.
        for (var widget : renderables) widget.render(g, mouseX, mouseY, partialTick);
        drawStatus(g);
    }

    /**
     * Replaces the default background with the market gradient.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        drawMarketBackdrop(g);
    }

    /**
     * Three gradients: a dark base, a faint tint over the top third and a darkening over the
     * bottom quarter.
     */
    private void drawMarketBackdrop(GuiGraphics g) {
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, 0, 0, width, height, 0xFF0E1828, 0xFF03060B);
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, 0, 0, width, height / 3, 0x111C7AE0, 0x00000000);
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, 0, (height * 3) / 4, width, height / 4, 0x00000000, 0x99000000);
    }

    private void drawShell(GuiGraphics g) {
        g.fill(panelX + 4, panelY + 4, panelX + panelW + 4, panelY + panelH + 4, 0x99000000);
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, panelX, panelY, panelW, panelH, 0xFF0F1828, 0xFF050810);
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, 0xFF2C4060);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xCC000000);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF2C4060);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, 0xCC000000);

        com.fenravan.iv.client.market.MarketUiHelper.drawHorizontalGradient(g, panelX, panelY, panelW, 3, 0xFFFFD86A, 0xFF6FE7FF);
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, panelX + 1, panelY + 3, panelW - 2, 32, 0xFF111B2D, 0xFF0B1424);
        com.fenravan.iv.client.market.MarketUiHelper.drawHorizontalGradient(g, panelX + 4, panelY + 34, panelW - 8, 1, 0xFFFFD86A, 0x00000000);

        String title = "VRRW MARKET";
        com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, title, panelX + 14, panelY + 12, 0xFFFFE6A0);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.premium_trading_terminal"), panelX + 14, panelY + 22, 0x88BFEFFF, false);

        String cash = fmt(dashboard.cashBalance()) + " V";
        String bank = "Bank " + fmt(dashboard.bankBalance()) + " V";
        String walletText = cash + "   " + bank;
        // The wallet line is fitted to at least 120 pixels or a third of the panel. The pill is 18
        // pixels wider than the fitted text and is right-aligned 12 pixels from the panel edge.
        String fittedWallet = fit(walletText, Math.max(120, panelW / 3));
        int walletTextW = this.font.width(fittedWallet);
        int walletPillW = walletTextW + 18;
        int walletX = panelX + panelW - walletPillW - 12;
        int walletY = panelY + 8;
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, walletX, walletY, walletPillW, 16, 0xFF12253B, 0xFF0A1422);
        g.fill(walletX, walletY, walletX + walletPillW, walletY + 1, 0xFF6FE7FF);
        g.drawString(this.font, fittedWallet, walletX + 9, walletY + 4, 0xFFBFEFFF, false);

        String pname = playerName();
        // The badge is right-aligned using an estimated width.
        com.fenravan.iv.client.market.MarketUiHelper.drawPlayerBadge(g, this.font, pname, panelX + panelW - 12 - estimatedBadgeWidth(pname), panelY + 26, 0xFFFFD86A);
    }

    /**
     * Uses the same "Gast" fallback as playerName, so a blank name is measured the way it will be
     * shown.
     */
    private int estimatedBadgeWidth(String name) {
        return 24 + this.font.width(name == null || name.isBlank() ? "Gast" : name) + 12;
    }

    /**
     * Uses the in-game player name first, then the session user name, then "Gast".
     */
    private String playerName() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) return mc.player.getGameProfile().getName();
        if (mc.getUser() != null) return mc.getUser().getName();
        return "Gast";
    }

    /**
     * Draws the list panel: the title, a count line per tab, the column header, and then loading
     * placeholders, an empty hint or the visible entries.
     */
    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        drawPanel(g, listX, listY, listW, listH, 0xFF121D2C, 0xFF385C7D);
        String title = switch (tab) {
            case GLOBAL_MARKET -> TitleMarketText.tr("iv.ui.title_online_market.tab_goods");
            case ASSETS -> TitleMarketText.tr("iv.ui.title_online_market.tab_assets");
            case PORTFOLIO -> TitleMarketText.tr("iv.ui.title_online_market.tab_portfolio");
            case MY_OFFERS -> TitleMarketText.tr("iv.ui.title_online_market.tab_my_offers");
            case MY_TOWNSHARES -> TitleMarketText.tr("iv.ui.title_online_market.tab_my_townshares");
        };
        g.drawString(this.font, title, listX + 8, listY + 8, 0xFFFFFFFF, false);
        String countText = switch (tab) {
            case GLOBAL_MARKET -> TitleMarketText.tr("iv.ui.title_online_market.count_global_crossworld", backendRows().size(), playerRows().size());
            case ASSETS -> TitleMarketText.tr("iv.ui.title_online_market.count_assets", dashboard.assetRows().size());
            case PORTFOLIO -> TitleMarketText.tr("iv.ui.title_online_market.count_positions_value", portfolioRows().size(), fmt(portfolioValue()));
            case MY_OFFERS -> TitleMarketText.tr("iv.ui.title_online_market.count_active_withdraw", dashboard.myOfferRows().size());
            case MY_TOWNSHARES -> TitleMarketText.tr("iv.ui.title_online_market.count_own_townshares_news", myTownShareRows().size());
        };
        g.drawString(this.font, fit(countText, Math.max(60, listW - 16)), listX + 8, listY + 20, 0xFF8FA7BA, false);

        List<MarketListEntry> entries = visibleEntries();
        // Below 390 pixels of list width, rows are taller and use the compact card layout.
        boolean narrow = listW < 390;
        drawMarketColumnHeader(g, narrow);
        int rowY = marketRowsY();
        int rowH = marketRowH();
        // Example: a list 308 tall with rows starting 72 below its top and 88-pixel rows shows
        // (308 - 72 - 4) / 88 = 2 entries.
        int visible = Math.max(1, (listH - (rowY - listY) - 4) / rowH);
        int maxScroll = Math.max(0, entries.size() - visible);
        // The upper scroll limit is enforced here, because only the draw code knows how many
        // entries fit.
        listScroll = Math.max(0, Math.min(listScroll, maxScroll));

        // During a load, up to five shimmer placeholders are drawn instead of the old rows.
        if (loading) {
            int skelRowH = rowH - 4;
            int skelRows = Math.min(visible, 5);
            for (int i = 0; i < skelRows; i++) {
                int sy = rowY + i * rowH;
                com.fenravan.iv.client.market.MarketUiHelper.drawShimmerSkeleton(g, listX + 4, sy, listW - 8, skelRowH);
                int accent = (i % 3 == 0) ? 0xFFFFD86A : (i % 3 == 1) ? 0xFF6FE7FF : 0xFF8EDB9A;
                g.fill(listX + 4, sy, listX + 7, sy + skelRowH, 0x77000000 | (accent & 0x00FFFFFF));
            }
            return; // Skip normal drawing while loading
        }


        if (entries.isEmpty()) {
            if (tab == Tab.GLOBAL_MARKET) {
                g.drawString(this.font, Component.translatable("iv.draw.title_online_market.keine_warenangebote_geladen"), listX + 10, rowY, 0xFFFFC285, false);
                g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.empty_goods_hint"), listW - 20), listX + 10, rowY + 13, 0xFF9FB4C8, false);
            } else if (tab == Tab.MY_OFFERS) {
                g.drawString(this.font, Component.translatable("iv.draw.title_online_market.keine_eigenen_angebote_aktiv"), listX + 10, rowY, 0xFFFFC285, false);
                g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.empty_my_offers_hint"), listW - 20), listX + 10, rowY + 13, 0xFF9FB4C8, false);
            } else if (tab == Tab.MY_TOWNSHARES) {
                g.drawString(this.font, Component.translatable("iv.draw.title_online_market.keine_eigene_stadtaktie_gefunden"), listX + 10, rowY, 0xFFFFC285, false);
                g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.empty_townshares_hint"), listW - 20), listX + 10, rowY + 13, 0xFF9FB4C8, false);
            } else {
                g.drawString(this.font, tab == Tab.PORTFOLIO ? TitleMarketText.tr("iv.ui.title_online_market.empty_portfolio") : TitleMarketText.tr("iv.ui.title_online_market.empty_assets"), listX + 10, rowY, 0xFFFFC285, false);
                g.drawString(this.font, fit(tab == Tab.PORTFOLIO ? TitleMarketText.tr("iv.ui.title_online_market.empty_portfolio_hint") : TitleMarketText.tr("iv.ui.title_online_market.empty_assets_hint"), listW - 20), listX + 10, rowY + 13, 0xFF9FB4C8, false);
            }
            return;
        }

        // Only the entries from listScroll up to the visible count are drawn; header entries get a
        // plain banner.
        for (int i = listScroll; i < entries.size() && i < listScroll + visible; i++) {
            MarketListEntry entry = entries.get(i);
            int y = rowY + (i - listScroll) * rowH;
            if (entry.isHeader()) {
                g.fill(listX + 4, y + 2, listX + listW - 4, y + rowH - 4, 0xFF0E1724);
                g.fill(listX + 6, y + 4, listX + listW - 6, y + rowH - 6, 0xFF18283B);
                g.drawString(this.font, fit(entry.headerText(), listW - 18), listX + 10, y + 7, 0xFFFFE6A0, false);
            } else {
                TitleMarketApiService.MarketRow row = entry.row();
                drawMarketRow(g, row, y, rowH, narrow, mouseX, mouseY);
            }
        }
    }

    /**
     * The rows start lower on ASSETS and PORTFOLIO, below the quick buttons and the search row.
     */
    private int marketRowsY() {
        return listY + (isAssetTab() && tab != Tab.MY_TOWNSHARES ? 86 : 72);
    }

    /**
     * Narrow lists get taller rows, because the price and the buttons stack under the name.
     */
    private int marketRowH() {
        return listW < 390 ? 88 : 76;
    }

    /**
     * Column captions 16 pixels above the first row. Narrow lists get a single combined
     * price-and-trade caption.
     */
    private void drawMarketColumnHeader(GuiGraphics g, boolean narrow) {
        int y = marketRowsY() - 16;
        g.fill(listX + 4, y - 2, listX + listW - 4, y + 12, 0xFF0B141F);
        g.drawString(this.font, isAssetTab() ? TitleMarketText.tr("iv.ui.title_online_market.column_asset") : TitleMarketText.tr("iv.ui.title_online_market.column_item_block"), listX + 34, y, 0xFF7FA0B8, false);
        if (narrow) {
            g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.column_price_trade"), Math.max(54, listW / 2)), listX + Math.max(108, listW / 2), y, 0xFF7FA0B8, false);
            return;
        }
        int actionX = rowActionX();
        // The price column sits left of the action buttons and uses the same width rule as
        // drawMarketRow, so the caption lines up with the values.
        int metricW = Math.max(102, Math.min(138, listW / 6));
        int metricX = actionX - metricW - 10;
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.preis_vorrat"), metricX, y, 0xFF7FA0B8, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.aktion"), actionX + Math.max(54, rowActionW() / 3), y, 0xFF7FA0B8, false);
    }

    /**
     * Width of the inline trade buttons: a quarter of the list, kept between 118 and 158 pixels.
     */
    private int rowActionW() {
        return Math.max(118, Math.min(158, listW / 4));
    }

    private int rowActionX() {
        return listX + listW - rowActionW() - 10;
    }

    /**
     * Draws one list card: an icon tile, the name with a kind chip and a subtitle, the price and
     * change, and the drawn trade buttons. handleInlineTradeClick repeats the button geometry, so
     * both must change together.
     */
    private void drawMarketRow(GuiGraphics g, TitleMarketApiService.MarketRow row, int y, int rowH, boolean narrow, int mouseX, int mouseY) {
        int rowLeft = listX + 4;
        int rowRight = listX + listW - 4;
        int cardW = rowRight - rowLeft;
        int cardH = rowH - 4;
        // The hover check uses the card height, which is 4 pixels less than the row pitch.
        boolean hot = mouseX >= rowLeft && mouseX < rowRight && mouseY >= y && mouseY < y + cardH;
        // Selection is matched by id and market kind, the same rule as keepSelection.
        boolean sel = selected != null && selected.id().equals(row.id()) && selected.marketKind().equals(row.marketKind());
        // Player listings are green and global goods cyan; assets take the kind or change colour
        // from assetAccentFor.
        int accent = row.playerListing() ? 0xFF8EDB9A : (row.asset() ? assetAccentFor(row, row.details()) : 0xFF6FE7FF);
        com.fenravan.iv.client.market.MarketUiHelper.drawCard(g, rowLeft, y, cardW, cardH, accent, hot, sel);

        ItemStack stack = stackFor(row);
        // The icon tile is at most 38 pixels and is centred vertically in the card.
        int iconBox = Math.min(38, cardH - 12);
        int iconX = rowLeft + 12;
        int iconY = y + (cardH - iconBox) / 2;
        // Icon tile: dunkler Verlauf aus der Akzentfarbe + 1px Kante oben/links in Akzentfarbe.
        // Ohne Stack steht stattdessen ein Kurzzeichen in der Kachel.
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, iconX, iconY, iconBox, iconBox,
                lerpColorLocal(accent, 0xFF000000, 0.55f), lerpColorLocal(accent, 0xFF000000, 0.85f));
        g.fill(iconX, iconY, iconX + iconBox, iconY + 1, accent);
        g.fill(iconX, iconY, iconX + 1, iconY + iconBox, accent);
        if (!stack.isEmpty()) {
            int itemOff = (iconBox - 16) / 2;
            g.renderItem(stack, iconX + itemOff, iconY + itemOff);
        } else {
            String mark = row.asset() ? assetMark(row) : "?";
            g.drawCenteredString(this.font, fit(mark, iconBox - 4), iconX + iconBox / 2, iconY + iconBox / 2 - 4, 0xFFFFFFFF);
        }

        int textX = iconX + iconBox + 12;
        int actionW = rowActionW();
        int actionX = rowRight - actionW - 8;
        // The compact arrangement is also used on wide lists when less than 210 pixels remain
        // between the text and the buttons.
        boolean compactRow = narrow || actionX - textX < 210;
        String displayName = row.asset() ? assetDisplayTitle(row, row.details()) : stableMarketName(row, stack);
        String chipLabel = row.playerListing() ? "SPIELER" : (row.asset() ? assetKindLabel(row).toUpperCase(java.util.Locale.ROOT) : "GLOBAL");
        String sub = row.asset() ? assetListSubtitle(row, row.details(), compactRow) : (compactRow ? stableMarketId(row) : rowMeta(row));
        if (compactRow) {
            // In compact rows the buttons take about a third of the list. If that leaves under 130
            // pixels for the text, the buttons move to the left edge under the text.
            int buttonW = Math.min(Math.max(116, listW / 3), Math.max(90, rowRight - textX - 12));
            int buttonsX = rowRight - buttonW - 8;
            int textMax = Math.max(86, buttonsX - textX - 8);
            if (textMax < 130) { textMax = Math.max(96, rowRight - textX - 10); buttonsX = rowLeft + 10; }
            // Linke Spalte: Name -> Chip -> Untertitel -> Stueckpreis. Kein separates Preis-Label.
            com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, fit(displayName, textMax), textX, y + 8, 0xFFFFFFFF);
            com.fenravan.iv.client.market.MarketUiHelper.drawChip(g, this.font, fit(chipLabel, 14), textX, y + 22, accent);
            com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, fit(sub, textMax), textX, y + 38, 0xFFB8C8D8);
            // Preis links unter dem Untertitel.
            String price = fmt(row.currentPrice()) + " V";
            com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, price, textX, y + 52, 0xFFFFD86A);
            // Aenderungspille rechts vom Preis in der gleichen Zeile (kompakt genug fuer schmale Spalte).
            int pricePxW = this.font.width(price);
            double change = changePercentFor(row);
            if (change != 0.0) {
                com.fenravan.iv.client.market.MarketUiHelper.drawChangePill(g, this.font, change, textX + pricePxW + 8, y + 50);
            }
            drawInlineTradeButtons(g, row, buttonsX, y + cardH - 20, buttonW);
            return;
        }
        // The price column takes about 110 pixels left of the buttons, so the name and subtitle
        // stop before it.
        int textMax = Math.max(140, actionX - textX - 110);
        com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, fit(displayName, textMax), textX, y + 10, 0xFFFFFFFF);
        com.fenravan.iv.client.market.MarketUiHelper.drawChip(g, this.font, chipLabel, textX, y + 24, accent);
        com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, fit(sub, textMax), textX, y + 40, 0xFFB8C8D8);

        String priceTxt = fmt(row.currentPrice()) + " V";
        int priceW = Math.max(96, Math.min(140, listW / 6));
        // Preisspalte: Label, Preis, Pille (sonst Vorrat), fuer Asset-Zeilen eine Sparkline darunter.
        int priceX = actionX - priceW - 12;
        com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, TitleMarketText.tr("iv.ui.title_online_market.metric_price").toUpperCase(java.util.Locale.ROOT), priceX, y + 10, 0xFF7F92A8);
        com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, fit(priceTxt, priceW), priceX, y + 20, 0xFFFFD86A);
        double change = changePercentFor(row);
        if (change != 0.0) {
            com.fenravan.iv.client.market.MarketUiHelper.drawChangePill(g, this.font, change, priceX, y + 34);
        } else {
            com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, TitleMarketText.tr("iv.ui.title_online_market.metric_global_stock") + " " + stockText(row), priceX, y + 38, 0xFFB8C8D8);
        }
        // The sparkline is only drawn for assets when 66 pixels fit in the card. Example: a
        // 72-pixel card fits, since 66 ≤ 72.
        if (row.asset() && priceW >= 82 && y + 66 <= y + cardH) {
            java.util.List<Long> miniChartValues = assetChartValues(row, row.details());
            com.fenravan.iv.client.market.MarketUiHelper.drawSparkline(g, miniChartValues, priceX, y + 50, priceW, 16);
        }
        drawInlineTradeButtons(g, row, actionX, y + 46, actionW);
    }

    /**
     * Colour blend from the helper; it is only called with the panel colours here.
     */
    private static int lerpColorLocal(int a, int b, float t) {
        return com.fenravan.iv.client.market.MarketUiHelper.lerpColor(a, b, t);
    }

    /** Effektive Aenderung in Prozent fuer Pille/Farbe. Nur Asset-Zeilen haben eine Aenderung, alle anderen liefern 0. */
    private double changePercentFor(TitleMarketApiService.MarketRow row) {
        if (row == null || !row.asset()) return 0.0;
        return assetDisplayedChangePercent(row, row.details());
    }

    /** Text mit Schatten, niemals breiter als maxWidth; leerer Text wird als "Unbekannt" gezeigt. */
    private void drawMarketText(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        // The shadow is the same text drawn one pixel down and right in a dark colour before the
        // main text.
        String fitted = fit(text == null || text.isBlank() ? "Unbekannt" : text, maxWidth);
        g.drawString(this.font, fitted, x + 1, y + 1, 0xAA000000, false);
        g.drawString(this.font, fitted, x, y, color, false);
    }

    private void drawMarketChip(GuiGraphics g, String text, int x, int y, int accent) {
        int w = Math.max(42, font.width(text) + 10);
        g.fill(x, y - 2, x + w, y + 10, 0xFF0A121D);
        g.fill(x, y - 2, x + 2, y + 10, accent);
        g.drawString(font, text, x + 6, y, 0xFFE7F3FF, false);
    }

    /**
     * Draws the two row buttons as pictures only; clicks on them are handled by
     * handleInlineTradeClick. On MY_OFFERS the pair reads details and withdraw.
     */
    private void drawInlineTradeButtons(GuiGraphics g, TitleMarketApiService.MarketRow row, int x, int y, int w) {
        int gap = 4;
        // Example: 118 pixels give (118 - 4) / 2 = 57 for the left button and 118 - 57 - 4 = 57
        // for the right one.
        int bw = Math.max(48, (w - gap) / 2);
        if (tab == Tab.MY_OFFERS) {
            // The details button is always drawn as active on MY_OFFERS; its click only selects
            // the row.
            drawTradeButton(g, x, y, bw, 15, compactLayout ? "Info" : "Details", true, true);
            drawTradeButton(g, x + bw + gap, y, Math.max(48, w - bw - gap), 15, compactLayout ? "Rueck" : "Zurueck", canSellFromList(row), false);
        } else {
            drawTradeButton(g, x, y, bw, 15, compactLayout ? "Kauf" : "Kaufen", canBuy(row), true);
            drawTradeButton(g, x + bw + gap, y, Math.max(48, w - bw - gap), 15, compactLayout ? "Verk." : "Verkaufen", canSellFromList(row), false);
        }
    }

    /**
     * Inactive buttons are grey, active buy buttons green and active sell buttons red.
     */
    private void drawTradeButton(GuiGraphics g, int x, int y, int w, int h, String label, boolean active, boolean buy) {
        int gradTop = !active ? 0xFF252D38 : (buy ? 0xFF2EB85C : 0xFFE05656);
        int gradBot = !active ? 0xFF161A22 : (buy ? 0xFF1E9544 : 0xFFB23B3B);
        int accent = !active ? 0xFF52606C : (buy ? 0xFF8EDB9A : 0xFFFF8A8A);
        int textColor = !active ? 0xFF9BA6B0 : 0xFFFFFFFF;
        MarketUiHelper.drawPill(g, x, y, w, h, gradTop, gradBot, active, accent);
        g.drawCenteredString(font, fit(label, w - 4), x + w / 2, y + (h - 8) / 2, textColor);
    }


/**
 * Name for a goods row. The item's hover name is used when the raw name is blank, "Unbekannt" or
 * "Unknown", equal to one of the ids, or contains a colon.
 */
private String rowTitle(TitleMarketApiService.MarketRow row, ItemStack stack) {
        if (row == null) return "";
        String raw = row.displayName() == null ? "" : row.displayName().trim();
        String source = !row.sourceId().isBlank() ? row.sourceId() : (!row.catalogId().isBlank() ? row.catalogId() : row.id());
        String hover = stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString().trim();
        if (!hover.isBlank() && (
                raw.isBlank() ||
                        raw.equalsIgnoreCase("Unbekannt") ||
                        raw.equalsIgnoreCase("Unknown") ||
                        raw.equalsIgnoreCase(source) ||
                        raw.equalsIgnoreCase(row.catalogId()) ||
                        raw.equalsIgnoreCase(row.id()) ||
                        raw.contains(":")
        )) {
            return hover;
        }
        // Asset names of one or two characters are replaced by the readable id when that is
        // longer. Example: raw "d" with source "city:harbor" gives "Harbor".
        if (row.asset() && raw.length() <= 2) {
            String fallback = readableId(source);
            if (!fallback.isBlank() && fallback.length() > raw.length()) return fallback;
        }
        return raw.isBlank() ? readableId(source) : raw;
    }

    /**
     * The same naming rule as rowTitle for depot rows, without the check against a separate row
     * id.
     */
    private String inventoryTitle(TitleMarketApiService.InventoryRow row, ItemStack stack) {
        if (row == null) return "";
        String raw = row.displayName() == null ? "" : row.displayName().trim();
        String source = !row.sourceId().isBlank() ? row.sourceId() : row.catalogId();
        String hover = stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString().trim();
        if (!hover.isBlank() && (
                raw.isBlank() ||
                        raw.equalsIgnoreCase("Unbekannt") ||
                        raw.equalsIgnoreCase("Unknown") ||
                        raw.equalsIgnoreCase(source) ||
                        raw.equalsIgnoreCase(row.catalogId()) ||
                        raw.contains(":")
        )) {
            return hover;
        }
        return raw.isBlank() ? readableId(source) : raw;
    }

    private String inventoryMeta(TitleMarketApiService.InventoryRow row) {
        if (row == null) return "";
        String source = !row.sourceId().isBlank() ? row.sourceId() : row.catalogId();
        return "Online-Depot | " + row.type() + " | " + readableId(source);
    }

    /**
     * Name for display with several fallbacks, so a row is never labelled only as unknown while an
     * id or type exists.
     */
    private String stableMarketName(TitleMarketApiService.MarketRow row, ItemStack stack) {
        String title = rowTitle(row, stack);
        if (title != null && !title.isBlank() && !"Unbekannt".equalsIgnoreCase(title) && !"Unknown".equalsIgnoreCase(title)) return title;
        String id = stableMarketId(row);
        if (!id.isBlank() && !"Unbekannt".equalsIgnoreCase(id)) return id;
        return row == null || row.type().isBlank() ? "Market Item" : row.type();
    }

    /**
     * Readable id from the first non-blank of source id, catalog id, id and type.
     */
    private String stableMarketId(TitleMarketApiService.MarketRow row) {
        if (row == null) return "Unbekannt";
        String raw = !row.sourceId().isBlank() ? row.sourceId() : (!row.catalogId().isBlank() ? row.catalogId() : (!row.id().isBlank() ? row.id() : row.type()));
        String id = readableId(raw);
        return id == null || id.isBlank() ? "Unbekannt" : id;
    }

    /**
     * Subtitle of a row in the full list layout: seller and type for player listings, the asset
     * subtitle for assets, and type and item id for global goods.
     */
    private String rowMeta(TitleMarketApiService.MarketRow row) {
        if (row == null) return "";
        if (row.playerListing()) {
            return TitleMarketText.tr("iv.ui.title_online_market.row_player_offer_by", row.sourceLabel().isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.player_short") : row.sourceLabel(), row.type());
        }
        if (row.asset()) {
            return assetListSubtitle(row, row.details(), false);
        }
        return TitleMarketText.tr("iv.ui.title_online_market.row_global_market_meta", row.type(), readableId(row.sourceId()));
    }

    /**
     * Player listings always show their quantity; unlimited global rows show the unlimited text
     * instead of a number.
     */
    private String stockText(TitleMarketApiService.MarketRow row) {
        if (row == null) return "";
        if (row.playerListing()) return "x" + fmt(row.marketQuantity());
        if (row.infiniteLiquidity()) return TitleMarketText.tr("iv.ui.title_online_market.unlimited");
        return "x" + fmt(row.marketQuantity());
    }

    /**
     * Guesses the asset kind from substrings of type, id and name. City words are tested first, so
     * a "town share" counts as a city share and not as a stock.
     */
    private String assetKindLabel(TitleMarketApiService.MarketRow row) {
        String hay = (row.type() + " " + row.id() + " " + row.displayName()).toLowerCase(Locale.ROOT);
        if (hay.contains("city") || hay.contains("town") || hay.contains("stadt")) return "Stadtaktie";
        if (hay.contains("crypto")) return "Crypto";
        if (hay.contains("resource") || hay.contains("commodity")) return "Rohstoff";
        if (hay.contains("stock") || hay.contains("share")) return "Aktie";
        return "Asset";
    }

    /**
     * Resources, city shares and crypto have fixed colours. Other assets are red when the shown
     * change is negative and gold otherwise.
     */
    private int assetAccentFor(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        String kind = assetKindLabel(row).toLowerCase(Locale.ROOT);
        if (kind.contains("rohstoff")) return 0xFF77D6FF;
        if (kind.contains("stadt")) return 0xFFA7E070;
        if (kind.contains("crypto")) return 0xFFC7A6FF;
        double change = assetDisplayedChangePercent(row, d);
        return change < 0.0 ? 0xFFFF8A8A : 0xFFFFD86A;
    }

    /**
     * Title for an asset. The first of display name, readable id and symbol that does not look
     * like a placeholder is used; failing that, the kind label with the raw text in capitals.
     */
    private String assetDisplayTitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (row == null) return "Online Asset";
        String raw = row.displayName() == null ? "" : row.displayName().trim();
        String fromId = stableMarketId(row);
        String symbol = d == null ? "" : d.symbol().trim();

        // Prevent broken live/empty values such as "d" from becoming the detail title.
        if (!looksLikeAssetPlaceholder(raw)) return raw;
        if (!looksLikeAssetPlaceholder(fromId)) return fromId;
        if (!looksLikeAssetPlaceholder(symbol)) return symbol;
        if (!raw.isBlank()) return assetKindLabel(row) + " " + raw.toUpperCase(Locale.ROOT);
        if (!symbol.isBlank()) return assetKindLabel(row) + " " + symbol.toUpperCase(Locale.ROOT);
        return assetKindLabel(row);
    }

    /**
     * Null, blank, a fixed set of filler words, and texts of at most two characters count as
     * placeholders. Two to five capital letters count as a real symbol.
     */
    private boolean looksLikeAssetPlaceholder(String text) {
        if (text == null) return true;
        String value = text.trim();
        if (value.isBlank()) return true;
        String lower = value.toLowerCase(Locale.ROOT);
        if ("d".equals(lower) || "da".equals(lower) || "na".equals(lower) || "n/a".equals(lower) || "unknown".equals(lower) || "unbekannt".equals(lower)) return true;
        // Example: "AB" is accepted as a symbol, while "ab" or "X" counts as a placeholder. "DA"
        // is already caught as a filler word above.
        return value.length() <= 2 && !value.matches("[A-Z]{2,5}");
    }

    /**
     * Subtitle for an asset row. Compact rows keep only the symbol, the kind and the 24h change;
     * full rows add sector, city and exchange.
     */
    private String assetListSubtitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, boolean compact) {
        StringBuilder out = new StringBuilder();
        if (d != null && !d.symbol().isBlank()) out.append(d.symbol()).append(" | ");
        out.append(assetKindLabel(row));
        String range24h = assetRangePercentText(d, "24h");
        // The 24h part is left out when it reads as stable.
        if (!range24h.equals(TitleMarketText.tr("iv.draw.title_online_market.stabil"))) out.append(" | ").append(range24h);
        if (!compact && d != null && !d.sector().isBlank()) out.append(" | ").append(d.sector());
        if (!compact && d != null && !d.cityName().isBlank()) out.append(" | Stadt: ").append(d.cityName());
        if (!compact && d != null && !d.exchange().isBlank()) out.append(" | ").append(d.exchange());
        return out.toString();
    }

    /**
     * Turns an id into title-case words. Example: "catalog:item:minecraft:oak_log" gives "oak_log"
     * and then "Oak Log".
     */
    private String readableId(String raw) {
        if (raw == null || raw.isBlank()) return "Unbekannt";
        String id = raw.trim();
        // Catalog ids carry the item id after their second colon, so only the part after that is
        // kept.
        if (id.startsWith("catalog:")) {
            String[] parts = id.split(":", 3);
            if (parts.length == 3) id = parts[2];
        }
        // Everything up to the last colon is dropped. An id that ends in a colon keeps its full
        // text.
        int colon = id.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < id.length()) id = id.substring(colon + 1);
        id = id.replace('_', ' ').replace('-', ' ').trim();
        // If only separators were left, the raw input is returned unchanged.
        if (id.isBlank()) return raw;
        StringBuilder out = new StringBuilder(id.length());
        // Each character after whitespace, and the first character, is upper-cased; the others
        // keep their case.
        boolean upperNext = true;
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if (Character.isWhitespace(ch)) {
                out.append(' ');
                upperNext = true;
            } else if (upperNext) {
                out.append(Character.toUpperCase(ch));
                upperNext = false;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Asset tabs have their own detail view. The goods tabs show the depot form, an empty hint, an
     * asset view or the goods summary with the trade dock.
     */
    private void drawDetail(GuiGraphics g) {
        if (isAssetTab()) {
            drawAssetOverviewDetail(g);
            return;
        }
        drawPanel(g, detailX, detailY, detailW, detailH, 0xFF151B27, 0xFF7D6B38);
        g.drawString(font, isDepotSelectionMode() ? TitleMarketText.tr("iv.ui.title_online_market.detail_depot_trade") : (tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.detail_own_offer") : selected != null && selected.asset() ? TitleMarketText.tr("iv.ui.title_online_market.detail_selected_asset") : TitleMarketText.tr("iv.ui.title_online_market.detail_selected_offer")), detailX + 10, detailY + 8, 0xFFFFE6A0, false);

        if (isDepotSelectionMode()) {
            drawDepotOfferDetail(g);
            return;
        }

        if (selected == null) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.waehle_links_einen_eintrag"), detailX + 10, detailY + 28, 0xFFB8C4D4, false);
            g.drawString(font, fit(tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.empty_detail_my_offers") : TitleMarketText.tr("iv.ui.title_online_market.empty_detail_market"), detailW - 20), detailX + 10, detailY + 42, 0xFF7FA0B8, false);
            return;
        }

        // A selected asset shows its cached details once they belong to it.
        TitleMarketApiService.MarketRow selectedView = detailRowFor(selected);
        if (selectedView != null && selectedView.asset()) {
            drawRichAssetDetail(g, selectedView);
            return;
        }
        ItemStack stack = stackFor(selected);
        // Example: a panel 201 wide and 308 tall in full layout gives max(42, min(64, min(181,
        // 77))) = 64 pixels for the item tile.
        int visualSize = Math.max(42, Math.min(compactLayout ? 48 : 64, Math.min(detailW - 20, Math.max(42, detailH / 4))));
        int visualX = detailX + 10;
        int visualY = detailY + 26;

        drawLargeSelectionVisual(g, selected, stack, visualX, visualY, visualSize);

        int textX = visualX + visualSize + 10;
        int textW = (detailX + detailW - 10) - textX;
        int y = visualY + 2;
        // With under 70 pixels beside the tile, the text moves below it at full width.
        if (textW < 70) {
            textX = detailX + 10;
            textW = detailW - 20;
            y = visualY + visualSize + 6;
        }

        g.drawString(font, fit(rowTitle(selected, stack), textW), textX, y, 0xFFFFFFFF, false);
        y += 14;
        g.drawString(font, fit(rowMeta(selected), textW), textX, y, 0xFF9FB4C8, false);
        y += 14;
        g.drawString(font, selected.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.player_listing") : (selected.asset() ? assetKindLabel(selected) : TitleMarketText.tr("iv.ui.title_online_market.global_market")), textX, y, selected.playerListing() ? 0xFF8EDB9A : 0xFFBFEFFF, false);

        int controlsY = detailControlsY();
        String guard = tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.guard_cancel_offer") : (selected.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.guard_listing_buy") : (selected.asset() ? TitleMarketText.tr("iv.ui.title_online_market.guard_asset_trade") : TitleMarketText.tr("iv.ui.title_online_market.guard_market_trade")));
        drawMarketOfferSummary(g, selected, stack, controlsY);
        drawDetailTradeDock(g, selected, guard);

    }

    private void drawAssetOverviewDetail(GuiGraphics g) {
        // Without a selected asset, select the first visible asset row and request its details.
        TitleMarketApiService.MarketRow row = selected != null && selected.asset() ? detailRowFor(selected) : null;
        // The first visible asset is selected while drawing, and its details are requested once,
        // because this view has no empty-selection state while assets exist.
        if (row == null) {
            for (TitleMarketApiService.MarketRow candidate : visibleRows()) {
                if (candidate.asset()) {
                    selected = candidate;
                    row = detailRowFor(candidate);
                    if (!assetDetailBusy && !assetDetailKey(candidate).equals(selectedAssetDetailKey)) requestSelectedAssetDetails(candidate, false);
                    break;
                }
            }
        }
        // d can be null until the first detail reply arrives; the drawing below handles that.
        TitleMarketApiService.AssetDetails d = row == null ? null : row.details();
        int accent = row == null ? (tab == Tab.PORTFOLIO ? 0xFF8EDB9A : 0xFFFFD86A) : assetAccentFor(row, d);
        MarketUiHelper.drawVerticalGradient(g, detailX, detailY, detailW, detailH, 0xFF152236, 0xFF050913);
        g.fill(detailX + 3, detailY + 4, detailX + detailW + 3, detailY + detailH + 4, 0x77000000);
        g.fill(detailX, detailY, detailX + detailW, detailY + 3, accent);
        g.fill(detailX + 1, detailY + 3, detailX + detailW - 1, detailY + 4, 0x44FFFFFF);
        g.fill(detailX, detailY + detailH - 1, detailX + detailW, detailY + detailH, 0xCC000000);
        g.fill(detailX, detailY, detailX + 1, detailY + detailH, 0xFF385C7D);
        g.fill(detailX + detailW - 1, detailY, detailX + detailW, detailY + detailH, 0xFF152236);
        g.renderOutline(detailX + 1, detailY + 1, Math.max(1, detailW - 2), Math.max(1, detailH - 2), 0x88385C7D);

        if (row == null) {
            drawAssetEmptyState(g);
            return;
        }

        int headerX = detailX + 16;
        int headerY = detailY + 12;
        int headerW = detailW - 32;
        MarketUiHelper.drawChip(g, font, tab == Tab.PORTFOLIO ? TitleMarketText.tr("iv.ui.title_online_market.chip_online_portfolio") : (tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.chip_your_townshares") : TitleMarketText.tr("iv.ui.title_online_market.chip_asset_board")), headerX, headerY, accent);
        String title = assetDisplayTitle(row, d);
        MarketUiHelper.drawShadowText(g, font, fit(title, Math.max(80, headerW - 150)), headerX, headerY + 18, 0xFFFFFFFF);
        String subtitle = assetOverviewSubtitle(row, d);
        g.drawString(font, fit(subtitle, headerW), headerX, headerY + 32, 0xFFB8C8D8, false);

        // "Synchronisiere..." is only shown while the running request belongs to this asset.
        String sync = assetDetailBusy && assetDetailKey(row).equals(selectedAssetDetailKey) ? "Synchronisiere..." : "Live Crossworld";
        int syncW = font.width(sync);
        g.drawString(font, sync, detailX + detailW - syncW - 16, headerY + 13, assetDetailBusy ? 0xFF6FE7FF : 0xFF8EDB9A, false);

        int controlsY = detailControlsY();
        int contentY = detailY + 62;

        // Keep the content area above the bottom controls.
        int contentBottom = Math.max(contentY + 110, controlsY - 32);
        // The content keeps a height of at least 92 pixels, even if it then reaches into the
        // controls on short panels.
        int contentH = Math.max(92, contentBottom - contentY);
        int contentX = detailX + 14;
        int contentW = detailW - 28;
        drawAssetOverviewContent(g, row, d, contentX, contentY, contentW, contentH);
        // The townshare tab shows the news form instead of the trade dock.
        if (tab == Tab.MY_TOWNSHARES) drawTownShareNewsDock(g, row);
        else drawDetailTradeDock(g, row, TitleMarketText.tr("iv.ui.title_online_market.guard_crossworld_asset_secure"));
    }

    /**
     * Placeholder for an asset tab with no asset rows visible.
     */
    private void drawAssetEmptyState(GuiGraphics g) {
        int x = detailX + 16;
        int y = detailY + 18;
        MarketUiHelper.drawShadowText(g, font, TitleMarketText.tr("iv.ui.title_online_market.asset_overview_title"), x, y, 0xFFFFD86A);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.waehle_links_eine_aktie_einen_rohstoff_oder_eine_stadtak"), x, y + 18, 0xFFB8C8D8, false);
        int cardY = y + 42;
        MarketUiHelper.drawCard(g, x, cardY, Math.max(120, detailW - 32), Math.min(120, Math.max(70, detailH - 90)), 0xFF6FE7FF, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.noch_keine_asset_daten_sichtbar"), x + 12, cardY + 12, 0xFFFFFFFF, false);
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.asset_empty_hint"), detailW - 56), x + 12, cardY + 28, 0xFFB8C8D8, false);
    }

    /**
     * Splits the area into a chart panel and a news panel. At least 480 by 150 pixels put the news
     * on the right; smaller areas put it below.
     */
    private void drawAssetOverviewContent(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        // Example: 600 pixels wide gives news max(190, min(330, 200)) = 200 and main max(260, 600
        // - 200 - 10) = 390.
        boolean sideNews = w >= 480 && h >= 150;
        int gap = 10;
        int newsW = sideNews ? Math.max(190, Math.min(330, w / 3)) : w;
        int mainW = sideNews ? Math.max(260, w - newsW - gap) : w;
        int mainH = sideNews ? h : Math.max(118, h * 68 / 100);
        int newsX = sideNews ? x + mainW + gap : x;
        int newsY = sideNews ? y : y + mainH + gap;
        int newsH = sideNews ? h : Math.max(58, h - mainH - gap);

        drawAssetOverviewMainPanel(g, row, d, x, y, mainW, mainH);
        if (newsH >= 44) drawAssetOverviewNewsPanel(g, d, newsX, newsY, newsW, newsH);
    }

    /**
     * Draws the large price, the change pill, the range toggles and chart, and then two-column
     * metric rows while they fit.
     */
    private void drawAssetOverviewMainPanel(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        int accent = assetAccentFor(row, d);
        MarketUiHelper.drawCard(g, x, y, w, h, accent, false, false);
        int mx = x + 12, my = y + 10, mw = Math.max(80, w - 24);
        g.fill(mx, my + 19, mx + Math.min(mw, 210), my + 20, 0x33FFFFFF);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.aktueller_online_kurs"), mx, my, 0xFF7F92A8, false);
        String price = fmt(row.currentPrice()) + " V";
        // The price text is scaled by 1.35, 1.65 or 2.0 depending on the panel height.
        float priceScale = h < 145 ? 1.35F : h < 210 ? 1.65F : 2.0F;
        g.pose().pushPose();
        g.pose().translate(mx, my + 12, 0.0F);
        g.pose().scale(priceScale, priceScale, 1.0F);
        // The width limit is divided by the scale, because fitting measures unscaled text that is
        // drawn scaled.
        MarketUiHelper.drawShadowText(g, font, fit(price, Math.max(56, (int)(mw / priceScale) - 30)), 0, 0, accent);
        g.pose().popPose();
        double displayedChange = assetDisplayedChangePercent(row, d);
        if (displayedChange != 0.0) MarketUiHelper.drawChangePill(g, font, displayedChange, x + w - 92, my + 8);
        else {
            String stable = TitleMarketText.tr("iv.draw.title_online_market.stabil");
            g.drawString(font, stable, x + w - font.width(stable) - 12, my + 10, 0xFF7F92A8, false);
        }
        // The chart starts 40 or 54 pixels below the inner top, leaving room for the price and the
        // toggle row.
        int chartTop = my + (h < 145 ? 40 : 54);
        int chartBottomReserve = h < 170 ? 56 : 92;
        // The chart is at least 42 pixels tall and at most 96 or 210, and it leaves 56 or 92
        // pixels below it for the metrics.
        int chartH = Math.max(42, Math.min(h < 220 ? 96 : 210, y + h - chartBottomReserve - chartTop));
        List<Long> values = assetChartValues(row, d);
        // The toggles are drawn right-aligned above the chart. Their returned width shortens the
        // chart title so that the two do not overlap.
        int tabW = drawAssetRangeToggles(g, mx + mw, chartTop - 14, mw);
        g.drawString(font, fit(assetChartTitle(row, d), Math.max(46, mw - tabW - 8)), mx, chartTop - 10, 0xFFB8C8D8, false);
        // Gold in AI mode, red for a negative change and green otherwise.
        int chartColor = assetAiScenarioMode ? -10134 : (displayedChange < 0 ? -30070 : -7414886);
        MarketUiHelper.drawStockChart(g, font, values, mx, chartTop, mw, chartH, chartColor, hoverMouseX, hoverMouseY);
        if (chartH >= 52) {
            g.drawString(font, fit(assetChartHint(row, d, values), mw - 10), mx + 5, chartTop + chartH - 12, 0xFF7F92A8, false);
        }
        int dataY = chartTop + chartH + 12;
        // Two metric columns with a 12-pixel gap, each at least 90 pixels wide.
        int metricGap = 12, metricW = Math.max(90, (mw - metricGap) / 2);
        drawAssetMetricAt(g, "Symbol", d != null && !d.symbol().isBlank() ? d.symbol() : stableMarketId(row), mx, dataY, metricW);
        drawAssetMetricAt(g, "Typ", assetKindLabel(row), mx + metricW + metricGap, dataY, metricW);
        dataY += 15;
        drawAssetMetricAt(g, "Holding", fmt(row.ownedQuantity()), mx, dataY, metricW);
        drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_available"), row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()), mx + metricW + metricGap, dataY, metricW);
        dataY += 15;
        // Each further metric row is only drawn when it ends at least 8 pixels above the card
        // bottom.
        if (d != null && dataY + 10 < y + h - 8) {
            drawAssetMetricAt(g, assetAiScenarioMode ? "AI-Spielraum" : "Fenster", assetWindowDeltaText(row, d, values), mx, dataY, metricW);
            drawAssetMetricAt(g, "Impuls", assetLastImpulseText(d), mx + metricW + metricGap, dataY, metricW);
            dataY += 15;
        }
        if (d != null && dataY + 10 < y + h - 8) {
            drawAssetMetricAt(g, "24h", assetRangePercentText(d, "24h"), mx, dataY, metricW);
            drawAssetMetricAt(g, "Volumen", fmt(d.volume24h()), mx + metricW + metricGap, dataY, metricW);
            dataY += 15;
        }
        if (d != null && dataY + 10 < y + h - 8 && (d.allTimeHigh() > 0L || d.allTimeLow() > 0L)) {
            drawAssetMetricAt(g, "Allzeithoch", d.allTimeHigh() > 0L ? fmt(d.allTimeHigh()) + " V" : "-", mx, dataY, metricW);
            drawAssetMetricAt(g, "Allzeittief", d.allTimeLow() > 0L ? fmt(d.allTimeLow()) + " V" : "-", mx + metricW + metricGap, dataY, metricW);
            dataY += 15;
        }
        if (d != null && dataY + 10 < y + h - 8) {
            // Dividend: the yield without a plus sign when it is positive, "aktiv" when enabled
            // without a yield, and "-" otherwise.
            String dividend = d.dividendEnabled() ? (d.dividendYield() > 0.0 ? signedPercent(d.dividendYield()).replace("+", "") : "aktiv") : "-";
            drawAssetMetricAt(g, "Dividende", dividend, mx, dataY, metricW);
            drawAssetMetricAt(g, "Risiko", d.risk().isBlank() ? "-" : d.risk(), mx + metricW + metricGap, dataY, metricW);
            dataY += 15;
        }
        // The description is wrapped to the panel width and cut off at the card bottom.
        if (d != null && dataY + 24 < y + h - 8 && !d.whitepaper().isBlank()) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.online_mode_beschreibung"), mx, dataY + 2, 0xFF6FE7FF, false);
            int textY = dataY + 15;
            for (FormattedCharSequence line : font.split(Component.literal(d.whitepaper()), mw)) {
                if (textY > y + h - 10) break;
                g.drawString(font, line, mx, textY, 0xFFB8C8D8, false);
                textY += 10;
            }
        }
    }

    /**
     * Lists news items as cards with an optional thumbnail, title and wrapped text until the panel
     * is full.
     */
    private void drawAssetOverviewNewsPanel(GuiGraphics g, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, 0xFF6FE7FF, false, false);
        int nx = x + 10, nw = Math.max(50, w - 20);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.asset_news"), nx, y + 9, 0xFFFFD86A, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.crossworld_news_ereignisse"), nx, y + 22, 0xFF7F92A8, false);
        int listY = y + 42;
        List<TitleMarketApiService.AssetNews> news = d == null || d.news() == null ? List.of() : d.news();
        if (news.isEmpty()) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.noch_keine_news_hinterlegt"), nx, listY, 0xFFB8C8D8, false);
            g.drawString(font, Component.translatable("iv.draw.title_online_market.neue_meldungen_erscheinen"), nx, listY + 13, 0xFF7F92A8, false);
            g.drawString(font, Component.translatable("iv.draw.title_online_market.automatisch_im_online_modus"), nx, listY + 23, 0xFF7F92A8, false);
            return;
        }
        // A new card is only started while 28 pixels remain. Each card is 42 to 72 pixels tall,
        // and the last one shrinks to fit.
        for (TitleMarketApiService.AssetNews item : news) {
            if (listY > y + h - 28) break;
            int cardH = Math.min(72, Math.max(42, y + h - listY - 8));
            g.fill(nx, listY, nx + nw, listY + cardH, 0xAA0A1320);
            g.renderOutline(nx, listY, nw, cardH, 0x55385C7D);
            // The thumbnail returns the horizontal space it used, which is 0 without an image, and
            // the text starts after it.
            int imageSize = drawNewsThumbnail(g, item, nx + 6, listY + 6, cardH);
            int contentX = nx + 6 + imageSize;
            int contentW = Math.max(42, nw - 12 - imageSize);
            g.drawString(font, fit(item.title(), contentW), contentX, listY + 6, 0xFFFFFFFF, false);
            int textY = listY + 19;
            for (FormattedCharSequence line : font.split(Component.literal(item.content() == null ? "" : item.content()), contentW)) {
                if (textY > listY + cardH - 10) break;
                g.drawString(font, line, contentX, textY, 0xFFB8C8D8, false);
                textY += 10;
            }
            listY += cardH + 8;
        }
    }

    /**
     * Longer subtitle for the detail header, with kind, symbol, exchange, city, sector and a
     * non-stable 24h change.
     */
    private String assetOverviewSubtitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        StringBuilder out = new StringBuilder(assetKindLabel(row));
        if (d != null && !d.symbol().isBlank()) out.append(" | ").append(d.symbol());
        if (d != null && !d.exchange().isBlank()) out.append(" | ").append(d.exchange());
        if (d != null && !d.cityName().isBlank()) out.append(" | Stadt: ").append(d.cityName());
        if (d != null && !d.sector().isBlank()) out.append(" | ").append(d.sector());
        String range24h = assetRangePercentText(d, "24h");
        if (!range24h.equals(TitleMarketText.tr("iv.draw.title_online_market.stabil"))) out.append(" | 24h ").append(range24h);
        return out.toString();
    }

    private int drawSelectedAssetDetails(GuiGraphics g, TitleMarketApiService.MarketRow row, int y, int maxY) {
        var d = row.details();
        if (d == null || !d.hasAny() || y + 12 > maxY) return y;
        g.fill(detailX + 10, y + 1, detailX + detailW - 10, y + 2, 0x33FFD86A);
        y += 7;
        if (!d.symbol().isBlank() && y + 12 <= maxY) {
            drawMetric(g, "Symbol", d.symbol(), y);
            y += 14;
        }
        if (!d.cityName().isBlank() && y + 12 <= maxY) {
            drawMetric(g, "Stadt", d.cityName(), y);
            y += 14;
        }
        String range24h = assetRangePercentText(d, "24h");
        if (!range24h.equals(TitleMarketText.tr("iv.draw.title_online_market.stabil")) && y + 12 <= maxY) { drawMetric(g, "24h", range24h, y); y += 14; }
        if ((d.allTimeHigh() > 0L || d.allTimeLow() > 0L) && y + 12 <= maxY) { drawMetric(g, "Allzeit", allTimeRangeText(d), y); y += 14; }
        if (d.totalShares() > 0L && y + 12 <= maxY) { drawMetric(g, "Gesamt", fmt(d.totalShares()), y); y += 14; }
        if (d.dividendEnabled() && y + 12 <= maxY) {
            String value = d.dividendYield() > 0.0 ? signedPercent(d.dividendYield()).replace("+", "") : "aktiv";
            drawMetric(g, "Dividende", value, y); y += 14;
        }
        if ((!d.growthMode().isBlank() || d.miningEnabled() || d.stakingEnabled()) && y + 12 <= maxY) {
            String value = assetFlags(d);
            drawMetric(g, "System", value.isBlank() ? d.growthMode() : value, y); y += 14;
        }
        return y;
    }

    /**
     * Asset view on the goods tabs: a tile, title, subtitle and price line, then the embedded
     * chart and news overview, and the trade dock.
     */
    private void drawRichAssetDetail(GuiGraphics g, TitleMarketApiService.MarketRow row) {
        TitleMarketApiService.AssetDetails d = row.details();
        int x = detailX + 10, y = detailY + 24, w = Math.max(80, detailW - 20);
        int controlsY = detailControlsY();
        // Keeps at least 102 or 132 pixels below the header, even when the controls sit higher.
        int maxY = Math.max(y + (compactLayout ? 102 : 132), controlsY - 8);
        int visualMin = compactLayout ? 26 : 34;
        int visualMax = compactLayout ? 42 : 54;
        // Example: a panel 181 wide inside and 308 tall in full layout gives max(34, min(54,
        // min(30, 44))) = 34 pixels.
        int visualSize = Math.max(visualMin, Math.min(visualMax, Math.min(w / 6, Math.max(visualMin, detailH / 7))));
        drawLargeSelectionVisual(g, row, ItemStack.EMPTY, x, y, visualSize);
        int textX = x + visualSize + 10;
        int textW = Math.max(70, w - visualSize - 10);
        drawMarketText(g, rowTitle(row, ItemStack.EMPTY), textX, y + 1, textW, 0xFFFFFFFF);
        String subtitle = (d != null && !d.symbol().isBlank() ? d.symbol() + " | " : "") + assetKindLabel(row);
        if (d != null && !d.exchange().isBlank()) subtitle = subtitle + " | " + d.exchange();
        drawMarketText(g, subtitle, textX, y + 16, textW, 0xFFB8C8D8);
        String priceLine = TitleMarketText.tr("iv.ui.title_online_market.metric_price") + " " + fmt(row.currentPrice()) + " V";
        double displayedChange = assetDisplayedChangePercent(row, d);
        if (displayedChange != 0.0) priceLine = priceLine + " | " + signedPercent(displayedChange);
        drawMarketText(g, priceLine, textX, y + 31, textW, displayedChange < 0.0 ? 0xFFFFA0A0 : 0xFFFFD86A);
        if (assetDetailBusy && assetDetailKey(row).equals(selectedAssetDetailKey)) {
            g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.syncing_short"), Math.max(40, textW / 3)), detailX + detailW - 52, detailY + 8, 0xFFBFEFFF, false);
        }
        // Embedded overview (chart + news) replaces the stacked card layout below.
        if (row != null) {
            // The overview starts below the tile and keeps at least 120 pixels, even when that
            // reaches toward the trade controls.
            int contentY = y + visualSize + 12;
            int contentBottom = Math.max(contentY + 120, controlsY - 26);
            int contentH = Math.max(80, contentBottom - contentY);
            drawEmbeddedAssetInfoOverview(g, row, d, x, contentY, w, contentH);
            drawDetailTradeDock(g, row, TitleMarketText.tr("iv.ui.title_online_market.guard_crossworld_trade_secure"));
            return;
        }
        y += visualSize + 12;
        int priceCardH = compactLayout ? 34 : 50;
        if (y + priceCardH + 8 < maxY) {
            drawAssetPriceCard(g, row, d, x, y, w, priceCardH);
            y += priceCardH + 8;
        }
        int availableForChart = Math.max(0, maxY - y - 8);
        int minChartH = compactLayout ? 34 : 46;
        int chartH = Math.max(minChartH, Math.min(compactLayout ? 82 : 124, availableForChart));
        if (availableForChart >= minChartH) {
            List<Long> chartValues = assetChartValues(row, d);
            String range = assetRangeText(row, d, chartValues);
            String fittedRange = range.isBlank() ? "" : fit(range, Math.max(46, w / 2));
            int rangeW = fittedRange.isBlank() ? 0 : font.width(fittedRange);
            String chartTitle = "KURSVERLAUF \u2014 " + fmt(row.currentPrice()) + " V";
            int toggleW = drawAssetRangeToggles(g, x + w, y - 2, w);
            chartTitle = "KURS " + assetChartRangeLabel() + " - " + fmt(row.currentPrice()) + " V";
            MarketUiHelper.drawShadowText(g, font, fit(chartTitle, Math.max(54, w - rangeW - toggleW - 28)), x + 4, y, 0xFFFFD86A);
            if (!fittedRange.isBlank()) {
                int rangeRight = x + w - toggleW - 8;
                g.drawString(font, fittedRange, rangeRight - rangeW, y, 0xFF7F92A8, false);
            }
            int chartColor = assetDisplayedChangePercent(row, d) < 0.0 ? 0xFFFF8A8A : 0xFF8EDB9A;
            MarketUiHelper.drawStockChart(g, font, chartValues, x, y + 11, w, Math.max(24, chartH - 11), chartColor, hoverMouseX, hoverMouseY);
            y += chartH + 8;
        } else if (availableForChart >= 22) {
            List<Long> chartValues = assetChartValues(row, d);
            String chartTitle = "KURS " + assetChartRangeLabel();
            MarketUiHelper.drawShadowText(g, font, fit(chartTitle, Math.max(54, w)), x + 4, y, 0xFFFFD86A);
            MarketUiHelper.drawSparkline(g, chartValues, x + 4, y + 12, w - 8, Math.max(8, availableForChart - 14));
            y += availableForChart + 6;
        }
        if (d != null && !d.whitepaper().isBlank()) {
            int descH = Math.max(34, Math.min(compactLayout ? 46 : 62, maxY - y - 64));
            if (descH >= 34 && y + descH < maxY) {
                drawAssetDescriptionCard(g, d.whitepaper(), x, y, w, descH);
                y += descH + 8;
            }
        }
        int newsH = Math.max(48, Math.min(compactLayout ? 58 : 86, maxY - y - 58));
        if (newsH >= 44 && y + newsH < maxY) {
            drawAssetNewsCard(g, d == null ? null : d.currentNews(), x, y, w, newsH);
            y += newsH + 8;
        }
        int metricGap = 8, metricW = Math.max(78, (w - metricGap) / 2);
        int rightX = x + metricW + metricGap;
        int metricY = y;
        if (metricY + 10 < maxY) {
            drawAssetMetricAt(g, "Holding", fmt(row.ownedQuantity()), x, metricY, metricW);
            drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_market.metric_total_supply"), row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()), rightX, metricY, metricW);
            metricY += 13;
        }
        if (d != null && metricY + 10 < maxY) {
            drawAssetMetricAt(g, "Vol 24h", fmt(d.volume24h()), x, metricY, metricW);
            drawAssetMetricAt(g, "Buys/Sells", fmt(d.buyTransactions()) + "/" + fmt(d.sellTransactions()), rightX, metricY, metricW);
            metricY += 13;
            if (metricY + 10 < maxY) {
                String dividend = d.dividendEnabled() ? (d.dividendYield() > 0.0 ? signedPercent(d.dividendYield()).replace("+", "") : "aktiv") : "-";
                drawAssetMetricAt(g, "Dividende", dividend, x, metricY, metricW);
                drawAssetMetricAt(g, "Risiko", d.risk().isBlank() ? "-" : d.risk(), rightX, metricY, metricW);
                metricY += 13;
            }
            if (metricY + 10 < maxY && (!d.cityName().isBlank() || !d.ownerName().isBlank())) {
                drawAssetMetricAt(g, "Stadt", d.cityName().isBlank() ? "-" : d.cityName(), x, metricY, metricW);
                drawAssetMetricAt(g, "Owner", d.ownerName().isBlank() ? "-" : d.ownerName(), rightX, metricY, metricW);
                metricY += 13;
            }
            if (metricY + 10 < maxY && !assetFlags(d).isBlank()) {
                drawAssetMetricAt(g, "System", assetFlags(d), x, metricY, w);
                metricY += 13;
            }
            if (metricY + 10 < maxY && !d.whitepaper().isBlank()) {
                drawAssetMetricAt(g, "Info", d.whitepaper(), x, metricY, w);
            }
        }
        drawDetailTradeDock(g, row, TitleMarketText.tr("iv.ui.title_online_market.guard_crossworld_trade_secure"));
    }

    // Wide panels put the news beside the main panel, narrow ones below it.
    private void drawEmbeddedAssetInfoOverview(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        // The news moves beside the chart from 520 by 150 pixels upward; narrower panels stack it
        // below.
        boolean sideNews = w >= 520 && h >= 150;
        int gap = 8;
        int newsW = sideNews ? Math.max(190, Math.min(285, w / 3)) : w;
        int mainW = sideNews ? Math.max(260, w - newsW - gap) : w;
        int mainH = sideNews ? h : Math.max(110, h * 66 / 100);
        int newsX = sideNews ? x + mainW + gap : x;
        int newsY = sideNews ? y : y + mainH + gap;
        int newsH = sideNews ? h : Math.max(58, h - mainH - gap);
        // The news panel is only drawn when at least 48 pixels are left for it.
        drawEmbeddedAssetMainPanel(g, row, d, x, y, mainW, mainH);
        if (newsH >= 48) drawEmbeddedAssetNewsPanel(g, d, newsX, newsY, newsW, newsH);
    }

    // ------------------------------------------------------------------------
    // Embedded stock / asset detail panels
    // ------------------------------------------------------------------------
    private void drawEmbeddedAssetMainPanel(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        // The same layout as the main panel of the asset tabs, inside a gold card, with its own
        // height thresholds.
        MarketUiHelper.drawCard(g, x, y, w, h, -10134, false, false);

        int innerX = x + 12;
        int innerY = y + 10;
        int innerW = Math.max(70, w - 24);

        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.aktueller_online_kurs"), innerX, innerY, -8416600, false);
        String price = fmt(row.currentPrice()) + " V";
        // A scale of 1.45 below 170 pixels of height and 1.85 above.
        float priceScale = h < 170 ? 1.45F : 1.85F;
        g.pose().pushPose();
        g.pose().translate(innerX, innerY + 12, 0.0F);
        g.pose().scale(priceScale, priceScale, 1.0F);
        // The price is fitted to half the inner width before scaling.
        MarketUiHelper.drawShadowText(g, this.font, fit(price, Math.max(48, innerW / 2)), 0, 0, -10134);
        g.pose().popPose();

        double displayedChange = this.assetDisplayedChangePercent(row, d);
        if (displayedChange != 0.0D) {
            MarketUiHelper.drawChangePill(g, this.font, displayedChange, x + w - 92, innerY + 8);
        } else {
            String stable = TitleMarketText.tr("iv.draw.title_online_market.stabil");
            g.drawString(this.font, stable, x + w - this.font.width(stable) - 12, innerY + 10, -8416600, false);
        }

        int chartY = innerY + (h < 170 ? 42 : 50);
        // Example: a panel 300 tall gives max(44, min(170, max(44, 100))) = 100 pixels of chart.
        int chartH = Math.max(44, Math.min(h < 210 ? 86 : 170, Math.max(44, h / 3)));
        // Shrinks the chart so that 62 pixels stay free for the metric rows below, keeping at
        // least 30 pixels.
        if (chartY + chartH > y + h - 62) {
            chartH = Math.max(30, (y + h - 62) - chartY);
        }
        List<Long> values = this.assetChartValues(row, d);
        // The toggles are right-aligned to the inner edge; their width shortens the chart title.
        int toggleW = this.drawAssetRangeToggles(g, innerX + innerW, chartY - 14, innerW);
        g.drawString(this.font, fit(this.assetChartTitle(row, d), Math.max(46, innerW - toggleW - 8)), innerX, chartY - 10, -4667176, false);
        int accent = this.assetAiScenarioMode ? -10134 : (displayedChange < 0.0D ? -30070 : -7414886);
        MarketUiHelper.drawStockChart(g, this.font, values, innerX, chartY, innerW, chartH, accent, this.hoverMouseX, this.hoverMouseY);
        if (chartH >= 52) {
            g.drawString(this.font, fit(this.assetChartHint(row, d, values), innerW - 10), innerX + 5, chartY + chartH - 12, -8416600, false);
        }

        int infoY = chartY + chartH + 12;
        int colGap = 12;
        int colW = Math.max(90, (innerW - colGap) / 2);
        // Falls back to the row id when the details have no symbol.
        this.drawAssetMetricAt(g, "Symbol", d != null && !d.symbol().isBlank() ? d.symbol() : row.id(), innerX, infoY, colW);
        this.drawAssetMetricAt(g, "Typ", this.assetKindLabel(row), innerX + colW + colGap, infoY, colW);
        infoY += 15;
        this.drawAssetMetricAt(g, "Holding", fmt(row.ownedQuantity()), innerX, infoY, colW);
        this.drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_available"), row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()), innerX + colW + colGap, infoY, colW);
        infoY += 15;
        // Further rows need 12 pixels of room above the card bottom.
        if (d != null && infoY + 12 < y + h - 8) {
            this.drawAssetMetricAt(g, this.assetAiScenarioMode ? "AI-Spielraum" : "Fenster", this.assetWindowDeltaText(row, d, values), innerX, infoY, colW);
            this.drawAssetMetricAt(g, "Impuls", this.assetLastImpulseText(d), innerX + colW + colGap, infoY, colW);
            infoY += 15;
        }
        if (d != null && infoY + 12 < y + h - 8) {
            this.drawAssetMetricAt(g, "24h", this.assetRangePercentText(d, "24h"), innerX, infoY, colW);
            this.drawAssetMetricAt(g, "Volumen", fmt(d.volume24h()), innerX + colW + colGap, infoY, colW);
            infoY += 15;
            if (infoY + 12 < y + h - 8 && (d.allTimeHigh() > 0L || d.allTimeLow() > 0L)) {
                this.drawAssetMetricAt(g, "Allzeithoch", d.allTimeHigh() > 0L ? fmt(d.allTimeHigh()) + " V" : "-", innerX, infoY, colW);
                this.drawAssetMetricAt(g, "Allzeittief", d.allTimeLow() > 0L ? fmt(d.allTimeLow()) + " V" : "-", innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            if (infoY + 12 < y + h - 8) {
                String div = d.dividendEnabled() ? (d.dividendYield() > 0.0D ? this.signedPercent(d.dividendYield()).replace("+", "") : "aktiv") : "-";
                this.drawAssetMetricAt(g, "Dividende", div, innerX, infoY, colW);
                this.drawAssetMetricAt(g, "Risiko", d.risk().isBlank() ? "-" : d.risk(), innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            if (infoY + 22 < y + h - 8 && !d.whitepaper().isBlank()) {
                g.drawString(this.font, Component.translatable("iv.draw.title_online_market.online_mode_beschreibung"), innerX, infoY + 2, -9443329, false);
                int textY = infoY + 15;
                for (FormattedCharSequence line : this.font.split(Component.literal(d.whitepaper()), innerW)) {
                    if (textY > y + h - 10) {
                        break;
                    }
                    g.drawString(this.font, line, innerX, textY, -4667176, false);
                    textY += 10;
                }
            }
        }
    }

    /**
     * The same card layout as the news panel of the asset tabs, with the embedded panel's colours.
     */
    private void drawEmbeddedAssetNewsPanel(GuiGraphics g, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, -9443329, false, false);
        int innerX = x + 10;
        int textW = Math.max(50, w - 20);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.asset_news"), innerX, y + 9, -10134, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.crossworld_news_ereignisse"), innerX, y + 22, -8416600, false);

        int cy = y + 42;
        // A missing details object or news list shows the empty hint.
        List<TitleMarketApiService.AssetNews> news = d != null && d.news() != null ? d.news() : List.of();
        if (news.isEmpty()) {
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.noch_keine_news_hinterlegt"), innerX, cy, -4667176, false);
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.neue_meldungen_erscheinen"), innerX, cy + 13, -8416600, false);
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.automatisch_im_online_modus"), innerX, cy + 23, -8416600, false);
            return;
        }

        for (TitleMarketApiService.AssetNews item : news) {
            if (cy > y + h - 28) {
                break;
            }
            // Each card is 42 to 72 pixels tall, and the last one shrinks to the room left.
            int cardH = Math.min(72, Math.max(42, y + h - cy - 8));
            g.fill(innerX, cy, innerX + textW, cy + cardH, -1442180320);
            g.renderOutline(innerX, cy, textW, cardH, 1429757053);
            int imageOffset = this.drawNewsThumbnail(g, item, innerX + 6, cy + 6, cardH);
            int itemTextX = innerX + 6 + imageOffset;
            int itemTextW = Math.max(42, textW - 12 - imageOffset);
            g.drawString(this.font, fit(item.title(), itemTextW), itemTextX, cy + 6, -1, false);
            int lineY = cy + 19;
            for (FormattedCharSequence line : this.font.split(Component.literal(item.content() == null ? "" : item.content()), itemTextW)) {
                if (lineY > cy + cardH - 10) {
                    break;
                }
                g.drawString(this.font, line, itemTextX, lineY, -4667176, false);
                lineY += 10;
            }
            cy += cardH + 8;
        }
    }

    // ------------------------------------------------------------------------
    // Depot -> market offer flow
    // ------------------------------------------------------------------------
    private void drawDepotOfferDetail(GuiGraphics g) {
        // Detail view for the depot item: a header card, a summary of prices and player offers,
        // and the dock behind the listing boxes.
        TitleMarketApiService.InventoryRow row = this.selectedDepotRow;
        if (row == null) {
            return;
        }
        ItemStack stack = this.stackFor(row);
        // The global row, the best buy target and the player offers are computed once here and
        // passed to both the summary and the dock.
        TitleMarketApiService.MarketRow global = this.globalMarketRowForDepot(row);
        TitleMarketApiService.MarketRow buyTarget = this.depotBuyTarget(row);
        List<TitleMarketApiService.MarketRow> offers = this.playerOffersForDepot(row);

        // Example: a panel 201 wide and 308 tall in full layout gives max(48, min(74, min(177,
        // 61))) = 61 pixels.
        int visualSize = Math.max(48, Math.min(compactLayout ? 54 : 74, Math.min(detailW - 24, Math.max(48, detailH / 5))));
        int headerX = detailX + 10;
        int headerY = detailY + 26;
        int headerW = Math.max(80, detailW - 20);
        MarketUiHelper.drawCard(g, headerX, headerY, headerW, Math.max(76, visualSize + 18), -10134, false, true);

        int visualX = headerX + 10;
        int visualY = headerY + 10;
        this.drawLargeInventoryVisual(g, row, stack, visualX, visualY, visualSize);

        int textX = visualX + visualSize + 12;
        int textW = headerX + headerW - 12 - textX;
        int y = visualY + 1;
        // Below 84 pixels of text width the text block moves under the tile.
        if (textW < 84) {
            textX = headerX + 10;
            textW = headerW - 20;
            y = visualY + visualSize + 6;
        }

        MarketUiHelper.drawChip(g, this.font, "ONLINE-DEPOT", textX, y, -10134);
        y += 16;
        MarketUiHelper.drawShadowText(g, this.font, fit(this.inventoryTitle(row, stack), textW), textX, y, -1);
        y += 15;
        g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.depot_stock_line", fmt(row.quantity()), this.readableId(row.sourceId())), textW), textX, y, -4667176, false);
        y += 13;
        // Names the source of the best buy price: a player offer or the world market.
        String best = buyTarget == null ? TitleMarketText.tr("iv.ui.title_online_market.no_buy_price") : (buyTarget.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.best_player_offer_prefix") : TitleMarketText.tr("iv.ui.title_online_market.world_buy_price_prefix")) + fmt(this.tradeUnitPrice(buyTarget, true)) + " V";
        g.drawString(this.font, fit(best, textW), textX, y, buyTarget == null ? -8416600 : -9443329, false);

        int controlsY = this.detailControlsY();
        this.drawDepotOfferSummary(g, row, global, buyTarget, offers, controlsY);
        this.drawDepotTradeDock(g, row, global, buyTarget, offers);
    }

    private void drawDepotOfferSummary(GuiGraphics g, TitleMarketApiService.InventoryRow row, TitleMarketApiService.MarketRow global, TitleMarketApiService.MarketRow buyTarget, List<TitleMarketApiService.MarketRow> offers, int controlsY) {
        int x = detailX + 10;
        // Places the summary card between 110 and 140 pixels below the panel top, above the
        // controls.
        int y = detailY + Math.max(110, Math.min(140, Math.max(86, controlsY - detailY - 156)));
        int w = Math.max(80, detailW - 20);
        int h = Math.max(70, Math.min(118, controlsY - y - 12));
        // Panels too short for a 50-pixel card skip the summary.
        if (h < 50) {
            return;
        }

        MarketUiHelper.drawCard(g, x, y, w, h, -9443329, false, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.preise_spielerangebote"), x + 10, y + 7, -9443329, false);

        int colGap = 8;
        // Two metric columns, each at least 82 pixels wide.
        int colW = Math.max(82, (w - 20 - colGap) / 2);
        int leftX = x + 10;
        int rightX = leftX + colW + colGap;
        int metricY = y + 24;
        this.drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_market.metric_buy_price"), global == null ? TitleMarketText.tr("iv.ui.title_online_market.not_available") : fmt(this.tradeUnitPrice(global, true)) + " V", leftX, metricY, colW);
        this.drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_market.metric_global_stock"), global == null ? "-" : global.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : "x" + fmt(global.marketQuantity()), rightX, metricY, colW);
        metricY += 15;
        String best = buyTarget == null ? "-" : fmt(this.tradeUnitPrice(buyTarget, true)) + " V";
        if (buyTarget != null && buyTarget.playerListing()) {
            best += " " + TitleMarketText.tr("iv.ui.title_online_market.player_short");
        }
        this.drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_market.metric_best_buy"), best, leftX, metricY, colW);
        this.drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_market.metric_sell_price"), global == null ? "-" : fmt(this.tradeUnitPrice(global, false)) + " V", rightX, metricY, colW);

        metricY += 18;
        if (offers.isEmpty()) {
            g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.no_player_offers_item"), w - 20), leftX, metricY, -8416600, false);
        } else {
            // At most the three cheapest offers are listed, and the cheapest is highlighted.
            int max = Math.min(3, offers.size());
            for (int i = 0; i < max && metricY + 10 < y + h - 6; i++) {
                TitleMarketApiService.MarketRow offer = offers.get(i);
                String line = "#" + (i + 1) + " " + fmt(offer.currentPrice()) + " V | x" + fmt(offer.marketQuantity()) + " | " + (offer.sourceLabel().isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.player_short") : offer.sourceLabel());
                g.drawString(this.font, fit(line, w - 20), leftX, metricY, i == 0 ? -7414886 : -4667176, false);
                metricY += 12;
            }
        }
    }

    /**
     * Draws the listing dock: a listing total from the boxes, labels above the three boxes, and a
     * line saying which trade path applies.
     */
    private void drawDepotTradeDock(GuiGraphics g, TitleMarketApiService.InventoryRow row, TitleMarketApiService.MarketRow global, TitleMarketApiService.MarketRow buyTarget, List<TitleMarketApiService.MarketRow> offers) {
        int x = detailX + 8;
        int w = Math.max(80, detailW - 16);
        int dockY = this.detailDockY();
        int dockH = this.detailDockH();
        MarketUiHelper.drawCard(g, x, dockY, w, dockH, -10134, false, false);

        // Uses the preview parse, so drawing never rewrites the boxes the user is typing in.
        int qty = this.depotOfferQuantity();
        long price = this.previewOfferPrice();
        long total = this.safeMultiply(qty, price);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.handel_kaufen_verkaufen_oder_spielerangebot"), x + 8, dockY + 6, -10134, false);
        String totalText = "Listing " + fmt(total) + " V";
        String fittedTotal = fit(totalText, Math.max(44, w - 112));
        g.drawString(this.font, fittedTotal, x + w - this.font.width(fittedTotal) - 8, dockY + 6, -7414886, false);
        // The labels sit 10 pixels above the boxes, but never above the dock's title line.
        int labelY = Math.max(dockY + 20, quantityBox == null ? dockY + 34 : quantityBox.getY() - 10);
        if (quantityBox != null) {
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.menge"), quantityBox.getX(), labelY, -8416600, false);
        }
        if (offerPriceBox != null) {
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.preis_stk"), offerPriceBox.getX(), labelY, -8416600, false);
        }
        if (offerDaysBox != null) {
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.tage"), offerDaysBox.getX(), labelY, -8416600, false);
        }
        // No market row at all, a cheapest player offer, or a global row with or without competing
        // player offers each give a different hint.
        String direct;
        if (buyTarget == null && global == null) {
            direct = TitleMarketText.tr("iv.ui.title_online_market.direct_no_market_price");
        } else if (buyTarget != null && buyTarget.playerListing()) {
            direct = TitleMarketText.tr("iv.ui.title_online_market.direct_player_best_offer");
        } else {
            direct = offers.isEmpty() ? TitleMarketText.tr("iv.ui.title_online_market.direct_global_trade_offer") : TitleMarketText.tr("iv.ui.title_online_market.direct_best_price_visible");
        }
        g.drawString(this.font, fit(direct, w - 16), x + 8, dockY + dockH - 13, -7414886, false);
    }

    /**
     * Summary card for a goods row: buy and sell price or listing price, the stock, and the seller
     * or market id.
     */
    private void drawMarketOfferSummary(GuiGraphics g, TitleMarketApiService.MarketRow row, ItemStack stack, int controlsY) {
        int x = detailX + 10;
        // Places the card between 88 and 118 pixels below the panel top, above the controls.
        int y = detailY + Math.max(88, Math.min(118, Math.max(72, controlsY - detailY - 138)));
        int w = Math.max(80, detailW - 20);
        int h = Math.max(54, Math.min(92, controlsY - y - 12));
        if (h < 48) {
            return;
        }

        int accent = row.playerListing() ? -7414886 : -9443329;
        MarketUiHelper.drawCard(g, x, y, w, h, accent, false, false);
        g.drawString(this.font, row.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.player_listing_upper") : TitleMarketText.tr("iv.ui.title_online_market.global_market_upper"), x + 10, y + 7, accent, false);
        int priceY = y + 22;
        String price = row.playerListing()
                ? TitleMarketText.tr("iv.ui.title_online_market.offer_price_line", fmt(row.currentPrice()))
                : TitleMarketText.tr("iv.ui.title_online_market.buy_sell_price_line", fmt(row.buyPrice()), fmt(row.sellPrice()));
        MarketUiHelper.drawShadowText(g, this.font, fit(price, Math.max(50, w / 2)), x + 10, priceY, -10134);
        String stock = row.playerListing()
                ? TitleMarketText.tr("iv.ui.title_online_market.offer_stock_line", fmt(row.marketQuantity()))
                : TitleMarketText.tr("iv.ui.title_online_market.global_stock_line", row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : "x" + fmt(row.marketQuantity()));
        g.drawString(this.font, fit(stock, w - 20), x + 10, priceY + 15, -4667176, false);
        String source = row.playerListing()
                ? TitleMarketText.tr("iv.ui.title_online_market.seller_line", row.sourceLabel().isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.player_short") : row.sourceLabel())
                : TitleMarketText.tr("iv.ui.title_online_market.world_market_id_line", stableMarketId(row));
        g.drawString(this.font, fit(source, w - 20), x + 10, priceY + 28, -8416600, false);
        // The item icon is only drawn in cards wider than 190 pixels.
        if (stack != null && !stack.isEmpty() && w > 190) {
            g.renderItem(stack, x + w - 30, y + 18);
        }
    }

    /**
     * Draws the trade dock behind the buttons, with totals for the typed quantity and a guard hint
     * at the bottom.
     */
    private void drawDetailTradeDock(GuiGraphics g, TitleMarketApiService.MarketRow row, String guard) {
        int controlsY = this.detailControlsY();
        this.stackDetailTradeControls();
        int x = detailX + 8;
        int w = Math.max(80, detailW - 16);
        int dockY = this.detailDockY();
        int dockH = this.detailDockH();
        int accent = row != null && row.playerListing() ? -7414886 : (row != null && row.asset() ? -10134 : -9443329);
        MarketUiHelper.drawCard(g, x, dockY, w, dockH, accent, false, false);

        // quantity() may reset the box to "1" during drawing when its text is not a number.
        int qty = quantity();
        // Example: buy price 95 and sell price 88 for 3 units show 285 and 264.
        long buyTotal = row == null ? 0L : this.tradeUnitPrice(row, true) * qty;
        long sellTotal = row == null ? 0L : this.tradeUnitPrice(row, false) * qty;
        String total = row != null && row.playerListing()
                ? TitleMarketText.tr("iv.ui.title_online_market.total_v", fmt(buyTotal))
                : TitleMarketText.tr("iv.ui.title_online_market.buy_sell_total_line", fmt(buyTotal), fmt(sellTotal));
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.handel"), x + 8, dockY + 5, accent, false);
        String fittedTotal = fit(total, Math.max(44, w - 72));
        g.drawString(this.font, fittedTotal, x + w - this.font.width(fittedTotal) - 8, dockY + 5, -10134, false);
        // The quantity label sits 10 pixels above the box, but not above the dock title.
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.menge"), detailX + 10, Math.max(dockY + 18, controlsY - 10), -8416600, false);
        g.drawString(this.font, fit(guard == null ? "" : guard, w - 16), x + 8, dockY + dockH - 13, -7414886, false);
    }

    /**
     * Dock behind the townshare news form, with the owner, the image state and a hint.
     */
    private void drawTownShareNewsDock(GuiGraphics g, TitleMarketApiService.MarketRow row) {
        int x = detailX + 8;
        int w = Math.max(80, detailW - 16);
        int dockY = detailDockY();
        int dockH = detailDockH();
        int accent = row == null ? 0xFFFFD86A : assetAccentFor(row, row.details());
        MarketUiHelper.drawCard(g, x, dockY, w, dockH, accent, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.stadtaktien_news"), x + 8, dockY + 6, accent, false);

        // The owner comes from the asset details and falls back to the local player name.
        String owner = row != null && row.details() != null && !row.details().ownerName().isBlank()
                ? row.details().ownerName()
                : playerName();
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.town_news_owner_line", owner), w - 16), x + 8, dockY + 17, 0xFFB8C8D8, false);

        // The image state line only fits in docks taller than 58 pixels.
        if (dockH > 58) {
            String imageState = pendingTownNewsImageUrl.isBlank()
                    ? TitleMarketText.tr("iv.ui.title_online_market.town_news_image_optional")
                    : TitleMarketText.tr("iv.ui.title_online_market.town_news_image_ready");
            g.drawString(font, fit(imageState, w - 16), x + 8, dockY + 30, 0xFF7F92A8, false);
        }
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.town_news_backend_hint"), w - 16), x + 8,
                dockY + dockH - 13, 0xFF8EDB9A, false);
    }

    /**
     * Wraps the text to the card width and stops 10 pixels before the card bottom.
     */
    private void drawAssetDescriptionCard(GuiGraphics g, String text, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, 0xFF6FE7FF, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.online_mode_beschreibung"), x + 8, y + 6, 0xFF6FE7FF, false);
        int lineY = y + 20;
        for (FormattedCharSequence line : font.split(Component.literal(text), w - 16)) {
            if (lineY > y + h - 10) break;
            g.drawString(font, line, x + 8, lineY, 0xFFB8C8D8, false);
            lineY += 10;
        }
    }

    /**
     * Price card with a large scaled price, change pill, and volume, stock and holding line.
     */
    private void drawAssetPriceCard(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d,
                                    int x, int y, int w, int h) {
        double change = assetDisplayedChangePercent(row, d);
        int positive = change >= 0.0 ? 0xFF8EDB9A : 0xFFFF8A8A;
        MarketUiHelper.drawCard(g, x, y, w, h, positive, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.aktueller_kurs"), x + 12, y + 6, 0xFF7F92A8, false);
        String price = fmt(row.currentPrice()) + " V";
        g.pose().pushPose();
        g.pose().translate(x + 12, y + 16, 0.0f);
        g.pose().scale(1.6f, 1.6f, 1.0f);
        MarketUiHelper.drawShadowText(g, font, fit(price, Math.max(60, w / 2 - 10)), 0, 0, 0xFFFFD86A);
        g.pose().popPose();
        if (change != 0.0) {
            // The formatted text is only used to measure the pill, so that it can be
            // right-aligned.
            String pillText = String.format(Locale.ROOT, "%s %.2f%%", change >= 0.0 ? "+" : "-", Math.abs(change));
            int pillW = font.width(pillText) + 12;
            int pillX = x + w - pillW - 10;
            int pillY = y + 8;
            MarketUiHelper.drawChangePill(g, font, change, pillX, pillY);
        } else {
            String stable = TitleMarketText.tr("iv.draw.title_online_market.stabil");
            g.drawString(font, stable, x + w - font.width(stable) - 10, y + 10, 0xFF7F92A8, false);
        }
        // A missing or zero volume shows a dash.
        String volume = d != null && d.volume24h() > 0L ? "Vol " + fmt(d.volume24h()) : "Vol —";
        String supply = TitleMarketText.tr("iv.ui.title_online_market.metric_global_stock") + " "
                + (row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()));
        String holding = "Holding " + fmt(row.ownedQuantity());
        String bottomLine = volume + "   " + supply + "   " + holding;
        g.drawString(font, fit(bottomLine, w - 20), x + 12, y + h - 12, 0xFFB8C8D8, false);
    }

    /**
     * Shows a single news item with an optional thumbnail, or a hint when there is none.
     */
    private void drawAssetNewsCard(GuiGraphics g, TitleMarketApiService.AssetNews news, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF0B1420);
        g.renderOutline(x, y, w, h, 0x55385C7D);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.news"), x + 8, y + 5, 0xFFFFE6A0, false);
        if (news == null) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.noch_keine_asset_news_verfuegbar"), x + 8, y + 22,
                    0xFF7FA0B8, false);
            return;
        }
        int textX = x + 8;
        int textW = w - 16;
        // The thumbnail returns the horizontal space it used, and the title and text shift right
        // by it.
        int imageOffset = drawNewsThumbnail(g, news, x + 8, y + 20, h - 22);
        textX += imageOffset;
        textW = Math.max(44, textW - imageOffset);
        g.drawString(font, fit(news.title(), textW), textX, y + 20, 0xFFFFFFFF, false);
        String content = news.content() == null ? "" : news.content();
        int lineY = y + 33;
        for (FormattedCharSequence line : font.split(Component.literal(content), textW)) {
            if (lineY > y + h - 10) break;
            g.drawString(font, line, textX, lineY, 0xFFB8C8D8, false);
            lineY += 10;
        }
    }

    /**
     * Draws a square thumbnail and returns its width plus 8 pixels. It returns 0 without an image
     * or with under 28 pixels of height.
     */
    private int drawNewsThumbnail(GuiGraphics g, TitleMarketApiService.AssetNews news, int x, int y, int availableH) {
        if (news == null || availableH < 28 || !hasNewsImage(news)) return 0;
        // Example: 72 pixels of height give min(48, 70) = 48, so the offset returned is 56.
        int size = Math.max(28, Math.min(48, availableH - 2));
        g.fill(x, y, x + size, y + size, 0xFF07101A);
        g.renderOutline(x, y, size, size, 0x774AA3C8);
        ResourceLocation texture = newsImageTexture(news);
        if (texture != null) {
            g.blit(texture, x + 1, y + 1, 0.0f, 0.0f, size - 2, size - 2, size - 2, size - 2);
        } else {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.bild"), x + Math.max(2, (size - font.width("Bild")) / 2),
                    y + Math.max(8, size / 2 - 4), 0xFF7F92A8, false);
        }
        // A placeholder caption is drawn until the texture is loaded.
        return size + 8;
    }

    /**
     * Either an image URL or an image id counts as an image.
     */
    private boolean hasNewsImage(TitleMarketApiService.AssetNews news) {
        return news != null
                && ((news.imageUrl() != null && !news.imageUrl().isBlank())
                || (news.imageId() != null && !news.imageId().isBlank()));
    }

    /**
     * Turns the news image into a texture. A URL goes through the remote texture cache and an
     * image id through the portrait library; the result is null while nothing is loaded.
     */
    private ResourceLocation newsImageTexture(TitleMarketApiService.AssetNews news) {
        if (news == null) return null;
        String imageUrl = news.imageUrl() == null ? "" : news.imageUrl().trim();
        if (!imageUrl.isBlank()) {
            // The URL is first resolved to a 256 × 256 variant. If that gives nothing, an http or
            // https URL is used as it is.
            String resolved = WixDataApiClient.resolveImageUrl(imageUrl, 256, 256);
            if (resolved.isBlank() && imageUrl.startsWith("http")) {
                resolved = imageUrl;
            }
            if (!resolved.isBlank()) {
                // On a cache miss a load is requested and null is returned; a later frame finds
                // the texture in the cache.
                ResourceLocation cached = VRRWRemoteTextureCache.get(resolved);
                if (cached == null) {
                    VRRWRemoteTextureCache.request(resolved, rl -> {
                    });
                }
                return cached;
            }
        }
        String imageId = news.imageId() == null ? "" : news.imageId().trim();
        // The image id is used only when there is no usable URL.
        if (!imageId.isBlank()) {
            return PortraitImageLibrary.getInstance().getOrCreateTexture(imageId);
        }
        return null;
    }

    /**
     * The label is left-aligned and the value right-aligned in the same width. Values get the
     * width minus 58 pixels for the label, and blank values show "-".
     */
    private void drawAssetMetricAt(GuiGraphics g, String label, String value, int x, int y, int w) {
        g.drawString(font, label, x, y, 0xFF91A5B8, false);
        String fitted = fit(value == null || value.isBlank() ? "-" : value, Math.max(24, w - 58));
        g.drawString(font, fitted, x + w - font.width(fitted), y, 0xFFFFFFFF, false);
    }

    /**
     * Range label, window change, and the minimum and maximum of the samples, with the current
     * price included in both.
     */
    private String assetRangeText(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d,
                                  List<Long> values) {
        if (values == null || values.size() < 2) return "";
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (long value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // The current price is only counted when it is positive.
        long current = row == null ? 0L : row.currentPrice();
        if (current > 0L) {
            min = Math.min(min, current);
            max = Math.max(max, current);
        }
        return assetChartRangeLabel() + " " + assetWindowDeltaText(row, d, values)
                + " | Min " + fmt(min) + " | Max " + fmt(max);
    }

    /**
     * All-time low and high as "low / high V", with a dash for either side that is missing.
     */
    private String allTimeRangeText(TitleMarketApiService.AssetDetails d) {
        if (d == null) return "-";
        String low = d.allTimeLow() > 0L ? fmt(d.allTimeLow()) : "-";
        String high = d.allTimeHigh() > 0L ? fmt(d.allTimeHigh()) : "-";
        return low + " / " + high + " V";
    }

    /**
     * Chart data: the scenario curve in AI mode, otherwise the selected live range, then the best
     * live range, and otherwise an empty list.
     */
    private List<Long> assetChartValues(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (assetAiScenarioMode) {
            return assetAiScenarioValues(row, d);
        }
        List<Long> values = directLiveAssetRange(d, assetChartRangeKey());
        if (values != null && values.size() > 1) {
            return values;
        }
        values = bestLiveAssetRange(d);
        if (values.size() > 1) {
            return values;
        }
        return List.of();
    }

    private List<Long> stableAssetFallbackValues(TitleMarketApiService.MarketRow row,
                                                 TitleMarketApiService.AssetDetails d,
                                                 String rangeKey) {
        long current = Math.max(0L, row == null ? 0L : row.currentPrice());
        if (current <= 0L) return List.of(0L, 0L);
        int points = switch (rangeKey == null ? "" : rangeKey) {
            case "1min" -> 10;
            case "15min" -> 14;
            case "30min" -> 16;
            case "1h" -> 18;
            case "24h" -> 24;
            default -> 28;
        };
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            out.add(current);
        }
        return out;
    }

    /**
     * Builds a fixed 18-point curve around the current price. Its swing grows with the maximum AI
     * move, a high-risk label and the AI and trade weights; the same input always gives the same
     * curve.
     */
    private List<Long> assetAiScenarioValues(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        long current = Math.max(1L, row == null ? 0L : row.currentPrice());
        // Without details or a positive maximum move, 8% is used.
        double baseMove = d == null || d.maxAiEventMovePercent() <= 0.0 ? 8.0 : d.maxAiEventMovePercent();
        double riskBoost = d != null && d.risk().toLowerCase(Locale.ROOT).contains("hoch") ? 1.25 : 1.0;
        double aiWeight = d == null ? 1.0 : Math.max(0.25, Math.min(2.5, d.aiImpactWeight()));
        double tradeWeight = d == null ? 1.0 : Math.max(0.25, Math.min(2.5, d.tradeImpactWeight()));
        // Example with no details: 8 × 1.0 × (0.65 + 0.25 + 0.10) = 8%. The result is always kept
        // between 1.5% and 35%.
        double move = Math.max(1.5, Math.min(35.0, baseMove * riskBoost * (0.65 + aiWeight * 0.25 + tradeWeight * 0.10)));
        List<Long> out = new ArrayList<>();
        int points = 18;
        for (int i = 0; i < points; i++) {
            // t runs from 0 to 1 over the 18 points.
            double t = points <= 1 ? 1.0 : (double) i / (double) (points - 1);
            // Two sine waves plus a drift that is negative before t = 0.42. Example at t = 0:
            // factor 1 + (-0.315 × 8 / 100) = 0.9748, so a price of 1000 starts at 975.
            double wave = Math.sin(t * Math.PI * 2.4) * 0.32 + Math.sin(t * Math.PI * 5.2) * 0.10;
            double drift = (t - 0.42) * 0.75;
            double factor = 1.0 + ((wave + drift) * move / 100.0);
            out.add(Math.max(1L, Math.round(current * factor)));
        }
        // The last point is set to the current price, so the scenario change is measured up to
        // today's price.
        out.set(points - 1, current);
        return out;
    }

    /**
     * In AI mode the title shows the current price; in live mode it shows the selected range.
     */
    private String assetChartTitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (assetAiScenarioMode) {
            return "AI Einfluss-Szenario | " + fmt(row == null ? 0L : row.currentPrice()) + " V";
        }
        return "Live " + assetChartRangeLabel() + " | echte Kurs-Samples";
    }

    /**
     * Tells whether the selected range has its own samples, only a fallback history is shown, or
     * there are no samples at all.
     */
    private String assetChartHint(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, List<Long> values) {
        if (assetAiScenarioMode) {
            return "Szenario: AI-News, Events und Crossworld-Flow koennen diesen Korridor ausloesen.";
        }
        if (directLiveAssetRange(d, assetChartRangeKey()).size() < 2) {
            if (bestLiveAssetRange(d).size() > 1) {
                return "Live: Diese Range hat zu wenige Trades; angezeigt wird die beste echte Historie.";
            }
            return "Live: Noch keine echten Trades in diesem Zeitfenster.";
        }
        return "Live: " + assetChartRangeLabel() + " zeigt echte Backend-Samples aus Kauf, Verkauf und AI-Events.";
    }

    /**
     * Change over the chart window as a signed percentage.
     */
    private String assetWindowDeltaText(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, List<Long> values) {
        // In live mode a range without its own samples reports too little data, even when a
        // fallback history is drawn.
        if (!assetAiScenarioMode && directLiveAssetRange(d, assetChartRangeKey()).size() < 2) {
            return "noch wenig Daten";
        }
        if (values != null && values.size() >= 2) {
            return signedPercent(assetWindowDeltaPercent(values));
        }
        return assetAiScenarioMode ? "Szenario bereit" : "noch wenig Daten";
    }

    /**
     * Change over the named range. Without samples, the detail's change percentage is used, and a
     * zero change shows the stable text, which callers compare against to hide the value.
     */
    private String assetRangePercentText(TitleMarketApiService.AssetDetails d, String rangeKey) {
        List<Long> values = directLiveAssetRange(d, rangeKey);
        if (values.size() > 1) {
            double pct = assetWindowDeltaPercent(values);
            return pct == 0.0 ? TitleMarketText.tr("iv.draw.title_online_market.stabil") : signedPercent(pct);
        }
        return d != null && d.changePercent() != 0.0
                ? signedPercent(d.changePercent())
                : TitleMarketText.tr("iv.draw.title_online_market.stabil");
    }

    /**
     * Change used for pills and colours: the scenario change in AI mode, the selected live range
     * when it has samples, and the detail's change percentage otherwise.
     */
    private double assetDisplayedChangePercent(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (row == null || !row.asset()) {
            return 0.0;
        }
        if (assetAiScenarioMode) {
            return assetWindowDeltaPercent(assetAiScenarioValues(row, d));
        }
        List<Long> live = directLiveAssetRange(d, assetChartRangeKey());
        if (live.size() > 1) {
            return assetWindowDeltaPercent(live);
        }
        return d == null ? 0.0 : d.changePercent();
    }

    /**
     * Percent change from the first to the last value, with both clamped to at least 1 so that
     * there is no division by zero.
     */
    private double assetWindowDeltaPercent(List<Long> values) {
        if (values == null || values.size() < 2) return 0.0;
        // Example: 200 at the start and 250 at the end give (250 - 200) × 100 / 200 = 25.0.
        long first = Math.max(1L, values.get(0));
        long last = Math.max(1L, values.get(values.size() - 1));
        return (last - first) * 100.0 / first;
    }

    /**
     * Last price impulse as side and source. Without either, the buy and sell transaction counts
     * are shown instead.
     */
    private String assetLastImpulseText(TitleMarketApiService.AssetDetails d) {
        if (d == null) return "-";
        String side = d.lastTradeSide() == null ? "" : d.lastTradeSide().trim().toUpperCase(Locale.ROOT);
        String source = d.lastPriceSource() == null ? "" : d.lastPriceSource().trim();
        if (side.isBlank() && source.isBlank()) {
            return d.buyTransactions() + "/" + d.sellTransactions();
        }
        // BUY and BID become Kauf and SELL and ASK Verkauf; other sides are cut to 10 characters.
        if ("BUY".equals(side) || "BID".equals(side)) side = "Kauf";
        else if ("SELL".equals(side) || "ASK".equals(side)) side = "Verkauf";
        else if (!side.isBlank()) side = side.substring(0, Math.min(10, side.length()));
        String combined = side.isBlank() ? source : source.isBlank() ? side : side + " / " + source;
        return combined.isBlank() ? "-" : combined;
    }

    /**
     * Keeps the current range when it has samples. Otherwise it takes the first range with samples
     * in the order 24h, 1h, 30m, 15m, 1m, 7d, 30d, 1y, and falls back to 24h.
     */
    private void selectBestLiveAssetChartRange(TitleMarketApiService.AssetDetails d) {
        if (d == null) return;
        if (hasDirectLiveAssetRange(d, assetChartRangeIndex)) return;
        int[] priority = {4, 3, 2, 1, 0, 5, 6, 7};
        for (int idx : priority) {
            if (hasDirectLiveAssetRange(d, idx)) {
                assetChartRangeIndex = idx;
                return;
            }
        }
        assetChartRangeIndex = 4;
    }

    /**
     * True when the range at the index has at least two samples; an index outside the arrays gives
     * false.
     */
    private boolean hasDirectLiveAssetRange(TitleMarketApiService.AssetDetails d, int idx) {
        if (d == null || idx < 0 || idx >= ASSET_CHART_RANGE_KEYS.length) return false;
        return directLiveAssetRange(d, ASSET_CHART_RANGE_KEYS[idx]).size() > 1;
    }

    /**
     * Same order as selectBestLiveAssetChartRange. If no range has two samples, the plain history
     * is used when it does.
     */
    private List<Long> bestLiveAssetRange(TitleMarketApiService.AssetDetails d) {
        if (d == null) return List.of();
        int[] priority = {4, 3, 2, 1, 0, 5, 6, 7};
        for (int idx : priority) {
            if (idx < 0 || idx >= ASSET_CHART_RANGE_KEYS.length) continue;
            List<Long> values = directLiveAssetRange(d, ASSET_CHART_RANGE_KEYS[idx]);
            if (values.size() > 1) return values;
        }
        if (d.history() != null && d.history().size() > 1) return d.history();
        return List.of();
    }

    /**
     * Looks up the samples for a range key. For "24h" it falls back to the plain history. The
     * result can have a single value, so callers check for at least two.
     */
    private List<Long> directLiveAssetRange(TitleMarketApiService.AssetDetails d, String rangeKey) {
        if (d == null) return List.of();
        Map<String, List<Long>> ranges = d.historyRanges();
        if (ranges != null && !ranges.isEmpty()) {
            List<Long> values = ranges.get(rangeKey);
            if (values != null && !values.isEmpty()) return values;
        }
        if ("24h".equals(rangeKey) && d.history() != null && d.history().size() > 1) return d.history();
        return List.of();
    }

    /**
     * The index is clamped before it is used.
     */
    private String assetChartRangeKey() {
        int idx = Math.max(0, Math.min(assetChartRangeIndex, ASSET_CHART_RANGE_KEYS.length - 1));
        return ASSET_CHART_RANGE_KEYS[idx];
    }

    private String assetChartRangeLabel() {
        int idx = Math.max(0, Math.min(assetChartRangeIndex, ASSET_CHART_RANGE_LABELS.length - 1));
        return ASSET_CHART_RANGE_LABELS[idx];
    }

    /**
     * Draws the LIVE/AI switch and the eight range chips right-aligned at rightX and returns their
     * total width. It returns 0, drawing nothing, below 238 pixels or when they do not fit.
     */
    private int drawAssetRangeToggles(GuiGraphics g, int rightX, int y, int availableW) {
        if (!isAssetTab() || availableW < 238) return 0;
        int gap = 2;
        int chipW = availableW < 310 ? 23 : 28;
        int h = 13;
        int modeW = availableW < 310 ? 34 : 42;
        int modeGap = 5;
        // Example: 300 pixels give 23-pixel chips and a 34-pixel switch, so 8 × 23 + 7 × 2 = 198
        // and 34 + 5 + 198 = 237. At 310 and above it is 28 and 42, giving 238 and 285.
        int rangeTotal = ASSET_CHART_RANGE_LABELS.length * chipW + (ASSET_CHART_RANGE_LABELS.length - 1) * gap;
        int total = modeW + modeGap + rangeTotal;
        if (total > availableW) return 0;
        // The switch and chip bounds are stored while drawing so that clicks can be matched
        // against them.
        int x = rightX - total;

        // The toggle bounds are kept so that clicks can be matched against them.
        boolean aiMode = assetAiScenarioMode;
        assetChartModeToggleX = x;
        assetChartModeToggleY = y;
        assetChartModeToggleW = modeW;
        assetChartModeToggleH = h;
        MarketUiHelper.drawPill(g, x, y, modeW, h, aiMode ? 0xFF3A2E10 : 0xFF123A42, aiMode ? 0xFF181206 : 0xFF071A20, true, aiMode ? 0xFFFFD86A : 0xFF6FE7FF);
        g.drawCenteredString(font, aiMode ? "AI" : "LIVE", x + modeW / 2, y + 3, aiMode ? 0xFFFFD86A : 0xFF6FE7FF);

        int rangeX = x + modeW + modeGap;
        assetChartToggleX = rangeX;
        assetChartToggleY = y;
        assetChartToggleW = rangeTotal;
        assetChartToggleH = h;
        assetChartToggleChipW = chipW;
        for (int i = 0; i < ASSET_CHART_RANGE_LABELS.length; i++) {
            int cx = rangeX + i * (chipW + gap);
            // The selected chip is drawn in gold.
            boolean selectedRange = i == assetChartRangeIndex;
            int top = selectedRange ? 0xFF224462 : 0xFF101A27;
            int bottom = selectedRange ? 0xFF10243A : 0xFF080D16;
            int accent = selectedRange ? 0xFFFFD86A : 0xFF6FE7FF;
            MarketUiHelper.drawPill(g, cx, y, chipW, h, top, bottom, selectedRange, accent);
            g.drawCenteredString(font, ASSET_CHART_RANGE_LABELS[i], cx + chipW / 2, y + 3, selectedRange ? 0xFFFFD86A : 0xFFB8C8D8);
        }
        return total;
    }

    /**
     * A label and a right-aligned value across the detail panel, with 84 pixels reserved for the
     * label.
     */
    private void drawMetric(GuiGraphics g, String label, String value, int y) {
        g.drawString(font, label, detailX + 10, y, 0xFF915A58, false);
        int maxValue = detailW - 84;
        String fittedValue = fit(value, maxValue);
        g.drawString(font, fittedValue, detailX + detailW - font.width(fittedValue) - 10, y, 0xFFFFFFFF, false);
    }

    /**
     * Item tile for a depot row: blocks get a gold border and other types cyan. The item is scaled
     * up to fill the tile, and a "?" is drawn when no item is found.
     */
    private void drawLargeInventoryVisual(GuiGraphics g, TitleMarketApiService.InventoryRow row, ItemStack stack, int x, int y, int size) {
        int border = row != null && !"BLOCK".equalsIgnoreCase(row.type()) ? 0xFF6FE7FF : 0xFFFFD86A;
        g.fill(x, y, x + size, y + size, 0xFF0A111B);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF172235);
        g.fill(x, y, x + size, y + 1, border);
        g.fill(x, y, x + 1, y + size, border);
        g.fill(x + size - 1, y, x + size, y + size, 0x99000000);
        g.fill(x, y + size - 1, x + size, y + size, 0x99000000);
        if (stack != null && !stack.isEmpty()) {
            // Example: a 74-pixel tile gives a scale of (74 - 14) / 16 = 3.75, so the 60-pixel
            // item is offset 7 pixels on each side.
            float scale = Math.max(1.0F, (size - 14) / 16.0F);
            int drawX = x + Math.round((size - 16.0F * scale) / 2.0F);
            int drawY = y + Math.round((size - 16.0F * scale) / 2.0F);
            g.pose().pushPose();
            // The z offset lifts the item above the tile fills drawn before it.
            g.pose().translate(drawX, drawY, 80.0F);
            g.pose().scale(scale, scale, 1.0F);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        } else {
            g.drawCenteredString(font, "?", x + size / 2, y + size / 2 - 4, 0xFFFFD86A);
        }
    }

    /**
     * Tile for a market row: green for player listings, gold for assets and cyan for goods. Rows
     * without an item show the asset mark or "?".
     */
    private void drawLargeSelectionVisual(GuiGraphics g, TitleMarketApiService.MarketRow row, ItemStack stack, int x, int y, int size) {
        int border = row.playerListing() ? 0xFF8EDB9A : row.asset() ? 0xFFFFD86A : 0xFF6FE7FF;
        g.fill(x, y, x + size, y + size, 0xFF0A111B);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, row.playerListing() ? 0xFF13281C : 0xFF172235);
        g.fill(x, y, x + size, y + 1, border);
        g.fill(x, y, x + 1, y + size, border);
        g.fill(x + size - 1, y, x + size, y + size, 0x99000000);
        g.fill(x, y + size - 1, x + size, y + size, 0x99000000);
        if (stack != null && !stack.isEmpty()) {
            float scale = Math.max(1.0F, (size - 14) / 16.0F);
            int drawX = x + Math.round((size - 16.0F * scale) / 2.0F);
            int drawY = y + Math.round((size - 16.0F * scale) / 2.0F);
            g.pose().pushPose();
            g.pose().translate(drawX, drawY, 80.0F);
            g.pose().scale(scale, scale, 1.0F);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        } else {
            String mark = row.asset() ? assetMark(row) : "?";
            g.drawCenteredString(font, fit(mark, size - 6), x + size / 2, y + size / 2 - 4, row.asset() ? 0xFFFFD86A : 0xFFBFEFFF);
        }
    }

    // Short mark for an asset: initials of a multi-word name, otherwise the upper-cased name cut to fit.
    private String assetMark(TitleMarketApiService.MarketRow row) {
        if (row == null || !row.asset()) return "?";
        TitleMarketApiService.AssetDetails d = row.details();
        // The symbol is used first, then the stable name.
        String raw = d != null && !d.symbol().isBlank() ? d.symbol() : stableMarketName(row, ItemStack.EMPTY);
        // Characters other than letters and digits become spaces and so split the words.
        raw = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9]", " ").trim();
        if (raw.isBlank()) return "AS";
        String[] parts = raw.split("\\s+");
        // Several words give up to three initials. Example: "Oak Valley Mining" gives "OVM".
        if (parts.length >= 2) {
            StringBuilder out = new StringBuilder(3);
            for (String part : parts) {
                if (!part.isBlank()) out.append(Character.toUpperCase(part.charAt(0)));
                if (out.length() >= 3) break;
            }
            return out.length() == 0 ? "AS" : out.toString();
        }
        String one = parts[0].toUpperCase(Locale.ROOT);
        // A single word of up to four letters stays whole; longer ones are cut to three. Example:
        // "GOLD" stays and "BITCOIN" becomes "BIT".
        return one.length() <= 4 ? one : one.substring(0, Math.min(3, one.length()));
    }

    /**
     * The goods tabs show the depot grid. ASSETS has no right-hand panel, and PORTFOLIO and
     * MY_TOWNSHARES show the asset summary.
     */
    private void drawInventory(GuiGraphics g) {
        if (isAssetTab()) {
            if (tab == Tab.ASSETS) return;
            drawAssetPortfolio(g);
            return;
        }
        MarketUiHelper.drawVerticalGradient(g, invX, invY, invW, invH, 0xFF0F1828, 0xFF050810);
        int accent = focusInventoryOnOpen ? 0xFFFFD86A : 0xFF6FE7FF;
        MarketUiHelper.drawHorizontalGradient(g, invX, invY, invW, 2, accent, MarketUiHelper.lerpColor(accent, 0xFF000000, 0.50F));
        g.fill(invX, invY + invH - 1, invX + invW, invY + invH, 0xCC000000);
        g.fill(invX, invY, invX + 1, invY + invH, 0xFF2C4060);
        g.fill(invX + invW - 1, invY, invX + invW, invY + invH, 0xCC000000);

        String pname = playerName();
        MarketUiHelper.drawPlayerBadge(g, font, pname, invX + 8, invY + 8, accent);
        MarketUiHelper.drawShadowText(g, font, "DEPOT", invX + 8, invY + 30, 0xFFFFD86A);
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.depot_click_hint"), invW - 16), invX + 8, invY + 42, 0xFF8EDB9A, false);

        List<TitleMarketApiService.InventoryRow> inv = dashboard.depotRows();
        int gridX = invX + 8;
        int gridY = depotGridY();
        int cardH = depotCardH();
        // Example: a panel 201 wide gives (201 - 16) / 58 = 3 columns of max(50, 61) = 61 pixels.
        int cols = depotGridCols();
        int cardW = depotCardW(cols);
        int visibleRows = depotVisibleRows();
        // Scroll is counted in grid rows. Example: 10 items in 3 columns make 4 rows, so with 3
        // visible rows the scroll range is 0..1.
        int maxScroll = Math.max(0, ((inv.size() + cols - 1) / cols) - visibleRows);
        inventoryScroll = Math.max(0, Math.min(inventoryScroll, maxScroll));
        if (inv.isEmpty()) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.depot_leer"), invX + 8, gridY, 0xFF9FB4C8, false);
            g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.depot_empty_hint"), invW - 16), invX + 8, gridY + 12, 0xFF7FA0B8, false);
            return;
        }

        for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < cols; c++) {
                // Items are placed row by row, starting at the first scrolled row.
                int idx = (inventoryScroll + r) * cols + c;
                if (idx >= inv.size()) break;
                TitleMarketApiService.InventoryRow row = inv.get(idx);
                int x = gridX + c * cardW;
                int y = gridY + r * cardH;
                // The selected card is matched by catalog id, source id and type, since the list
                // holds fresh copies after each refresh.
                boolean selectedDepot = sameInventory(row, selectedDepotRow);
                MarketUiHelper.drawCard(g, x + 1, y + 1, cardW - 4, cardH - 4, selectedDepot ? 0xFFFFD86A : 0xFF6FE7FF,
                        inside(hoverMouseX, hoverMouseY, x + 1, y + 1, cardW - 4, cardH - 4), selectedDepot);
                ItemStack stack = stackFor(row);
                int iconX = x + Math.max(4, cardW / 2 - 8);
                if (!stack.isEmpty()) g.renderItem(stack, iconX, y + 7);
                else {
                    g.fill(iconX, y + 7, iconX + 16, y + 23, 0xFF25354A);
                    g.drawString(font, "?", iconX + 5, y + 11, 0xFFFFD86A, false);
                }
                String q = "x" + fmt(row.quantity());
                g.drawCenteredString(font, fit(q, cardW - 8), x + cardW / 2 - 1, y + 29, 0xFFFFD86A);
                g.drawCenteredString(font, fit(row.displayName(), cardW - 8), x + cardW / 2 - 1, y + 44, 0xFFE7F3FF);
            }
        }
    }

    /**
     * Portfolio or townshare panel: a total and a position count, a block on the selected asset,
     * and a list of holdings as far as room allows.
     */
    private void drawAssetPortfolio(GuiGraphics g) {
        MarketUiHelper.drawVerticalGradient(g, invX, invY, invW, invH, 0xFF0F1828, 0xFF050810);
        MarketUiHelper.drawHorizontalGradient(g, invX, invY, invW, 2, 0xFFFFD86A, 0xFF6FE7FF);
        g.fill(invX, invY + invH - 1, invX + invW, invY + invH, 0xCC000000);
        g.fill(invX, invY, invX + 1, invY + invH, 0xFF2C4060);
        g.fill(invX + invW - 1, invY, invX + invW, invY + invH, 0xCC000000);

        String pname = playerName();
        MarketUiHelper.drawPlayerBadge(g, font, pname, invX + 8, invY + 8, 0xFFFFD86A);
        MarketUiHelper.drawShadowText(g, font, tab == Tab.MY_TOWNSHARES ? "TOWNSHARES" : "PORTFOLIO", invX + 8, invY + 30, 0xFFFFD86A);
        String total = tab == Tab.MY_TOWNSHARES ? myTownShareRows().size() + "x" : fmt(portfolioValue()) + " V";
        int totalW = font.width(total);
        g.pose().pushPose();
        // The total is scaled 1.2 times, so its width is scaled too when it is right-aligned.
        g.pose().translate(invX + invW - totalW * 1.2F - 8.0F, invY + 26, 0.0F);
        g.pose().scale(1.2F, 1.2F, 1.0F);
        MarketUiHelper.drawShadowText(g, font, total, 0, 0, 0xFFFFD86A);
        g.pose().popPose();
        String positionText = tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.own_townshares_position") : TitleMarketText.tr("iv.ui.title_online_market.positions_count", portfolioRows().size());
        g.drawString(font, positionText, invX + invW - font.width(positionText) - 8, invY + 40, 0xFFB8C8D8, false);

        int y = invY + 56;
        // The selected asset's cached details are used when they belong to it.
        if (selected != null && selected.asset()) {
            TitleMarketApiService.MarketRow view = detailRowFor(selected);
            TitleMarketApiService.AssetDetails d = view.details();
            g.drawString(font, fit(stableMarketName(view, ItemStack.EMPTY), invW - 16), invX + 8, y, 0xFFFFE6A0, false);
            y += 14;
            drawInventoryMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_type"), assetKindLabel(view), y);
            y += 13;
            drawInventoryMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_holding"), fmt(view.ownedQuantity()), y);
            y += 13;
            drawInventoryMetric(g, TitleMarketText.tr("iv.ui.title_online_market.metric_price"), fmt(view.currentPrice()) + " V", y);
            y += 13;
            if (d != null && d.hasAny()) {
                if (!d.symbol().isBlank()) {
                    drawInventoryMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_symbol"), d.symbol(), y);
                    y += 13;
                }
                String range24h = assetRangePercentText(d, "24h");
                if (!range24h.isBlank() && !TitleMarketText.tr("iv.draw.title_online_market.stabil").equals(range24h)) {
                    drawInventoryMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_24h"), range24h, y);
                    y += 13;
                }
                if (d.totalShares() > 0L) {
                    drawInventoryMetric(g, TitleMarketText.tr("iv.ui.title_online_market.metric_total_supply"), fmt(d.totalShares()), y);
                    y += 13;
                }
                if (!assetFlags(d).isBlank()) {
                    drawInventoryMetric(g, "Flags", assetFlags(d), y);
                    y += 13;
                }
                List<Long> miniChartValues = assetChartValues(view, d);
                // The mini chart needs two samples and enough room above the holdings list.
                if (miniChartValues.size() > 1 && y + 38 < invY + invH - 62) {
                    g.drawString(font, fit(stableMarketName(view, ItemStack.EMPTY) + " Chart", invW - 16), invX + 8, y, 0xFF915A58, false);
                    y += 11;
                    drawMiniAssetChart(g, miniChartValues, invX + 8, y, invW - 16, 28);
                    y += 35;
                }
                TitleMarketApiService.AssetNews news = d.currentNews();
                if (news != null && y + 32 < invY + invH - 52) {
                    g.drawString(font, Component.translatable("iv.draw.title_online_market.news"), invX + 8, y, 0xFFFFE6A0, false);
                    y += 12;
                    g.drawString(font, fit(news.title(), invW - 16), invX + 8, y, 0xFFFFFFFF, false);
                    y += 12;
                    String content = news.content() == null ? "" : news.content();
                    for (FormattedCharSequence line : font.split(Component.literal(content), invW - 16)) {
                        if (y > invY + invH - 64) break;
                        g.drawString(font, line, invX + 8, y, 0xFFB8C8D8, false);
                        y += 10;
                    }
                    y += 5;
                }
            }
            y += 6;
        }

        List<TitleMarketApiService.MarketRow> holdings = (tab == Tab.MY_TOWNSHARES
                ? myTownShareRows().stream()
                : dashboard.assetRows().stream().filter(row -> row.ownedQuantity() > 0L))
                .sorted((a, b) -> {
                    // Townshares are sorted by name, and holdings by owned quantity from largest.
                    if (tab == Tab.MY_TOWNSHARES) return a.displayName().compareToIgnoreCase(b.displayName());
                    return Long.compare(b.ownedQuantity(), a.ownedQuantity());
                })
                .limit(Math.max(3, (invH - (y - invY) - 18) / 13))
                .toList();
        if (holdings.isEmpty()) {
            g.drawString(font, tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.no_own_townshares") : TitleMarketText.tr("iv.ui.title_online_market.no_holdings"), invX + 8, y, 0xFF9FB4C8, false);
            g.drawString(font, fit(tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.no_own_townshares_hint") : TitleMarketText.tr("iv.ui.title_online_market.no_holdings_hint"), invW - 16), invX + 8, y + 12, 0xFF7FA0B8, false);
            return;
        }
        g.drawString(font, tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.your_townshares") : TitleMarketText.tr("iv.ui.title_online_market.your_holdings"), invX + 8, y, 0xFFBFEFFF, false);
        y += 14;
        for (TitleMarketApiService.MarketRow row : holdings) {
            if (y > invY + invH - 16) break;
            g.drawString(font, fit(stableMarketName(row, ItemStack.EMPTY), invW - 76), invX + 8, y, 0xFFE7F3FF, false);
            String q = fmt(row.ownedQuantity());
            g.drawString(font, q, invX + invW - font.width(q) - 8, y, 0xFFFFD86A, false);
            y += 13;
        }
    }

    /**
     * A label and a right-aligned value inside the inventory panel.
     */
    private void drawInventoryMetric(GuiGraphics g, String label, String value, int y) {
        g.drawString(font, label, invX + 8, y, 0xFF915A58, false);
        String fitted = fit(value, invW - 84);
        g.drawString(font, fitted, invX + invW - font.width(fitted) - 8, y, 0xFFFFFFFF, false);
    }

    /**
     * Grid with a line chart scaled between the lowest and highest value. Each segment is green
     * when it rises and red when it falls, and the end dot compares the last value with the first.
     */
    private void drawMiniAssetChart(GuiGraphics g, List<Long> values, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF07101A);
        g.fill(x, y + h - 1, x + w, y + h, 0x6652606C);
        g.fill(x, y, x + 1, y + h, 0x3352606C);
        for (int i = 1; i < 4; i++) {
            int gy = y + h * i / 4;
            g.fill(x + 1, gy, x + w - 1, gy + 1, 0x1CFFFFFF);
        }
        for (int i = 1; i < 4; i++) {
            int gx = x + w * i / 4;
            g.fill(gx, y + 1, gx + 1, y + h - 1, 0x0FFFFFFF);
        }
        if (values == null || values.size() < 2 || w < 10 || h < 8) return;
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (long v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat series gives a span of at least 1, so there is no division by zero.
        long span = Math.max(1L, max - min);
        int lastX = x + 1;
        // The lowest value maps to 2 pixels above the bottom and the highest to 2 pixels below the
        // top. Example: h = 28 and values 100 and 150 go to y + 26 and y + 2.
        int lastY = y + h - 2 - (int) ((values.get(0) - min) * (h - 4) / span);
        for (int i = 1; i < values.size(); i++) {
            // The points spread across w - 3 pixels, so the last one lands near the right edge.
            int px = x + 1 + (i * Math.max(1, w - 3) / Math.max(1, values.size() - 1));
            int py = y + h - 2 - (int) ((values.get(i) - min) * (h - 4) / span);
            int color = values.get(i) >= values.get(i - 1) ? 0xFF8EDB9A : 0xFFFF8A8A;
            drawTinyLine(g, lastX, lastY, px, py, color);
            drawTinyLine(g, lastX, lastY + 1, px, py + 1, 0xAA203040);
            lastX = px;
            lastY = py;
        }
        g.fill(lastX - 2, lastY - 2, lastX + 3, lastY + 3, values.get(values.size() - 1) >= values.get(0) ? 0xFF8EDB9A : 0xFFFF8A8A);
    }

    /**
     * Draws a line as single pixels along the longer axis, max(dx, dy) + 1 of them.
     */
    private void drawTinyLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int steps = Math.max(1, Math.max(dx, dy));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Joins growth mode and the enabled mining, staking and dividend flags with " / "; an empty
     * result means no flags.
     */
    private String assetFlags(TitleMarketApiService.AssetDetails d) {
        if (d == null) return "";
        List<String> flags = new ArrayList<>();
        if (!d.growthMode().isBlank()) flags.add(d.growthMode());
        if (d.miningEnabled()) flags.add("Mining");
        if (d.stakingEnabled()) flags.add("Staking");
        if (d.dividendEnabled()) flags.add("Dividende");
        return String.join(" / ", flags);
    }

    /**
     * Two decimals with a plus sign for positive values; negative values carry the minus from the
     * format. Example: 2.5 gives "+2.50%".
     */
    private String signedPercent(double value) {
        String sign = value > 0 ? "+" : "";
        return sign + String.format(Locale.ROOT, "%.2f", value) + "%";
    }

    /**
     * Status pill at the bottom left. Its colour and icon show error, busy or normal.
     */
    private void drawStatus(GuiGraphics g) {
        boolean busy = loading || actionBusy || quoteBusy || assetDetailBusy;
        // The screen's own message stays while its time runs or any request is busy; after that
        // the session status is shown.
        String st = System.currentTimeMillis() >= statusUntilMs && !busy ? ClientOnlineSessionV36.status() : status;
        if (st == null) st = "";
        String lower = st.toLowerCase(Locale.ROOT);
        // The error colour is chosen by the substrings fehler, nicht or error in the lower-cased
        // text.
        boolean error = lower.contains("fehler") || lower.contains("nicht") || lower.contains("error");
        int accent = error ? 0xFFFF8A8A : busy ? 0xFFFFD86A : 0xFF6FE7FF;
        String icon = error ? "!" : busy ? "⟳" : "✓";

        // The text is limited to the panel width minus 60 pixels, and the pill is 36 pixels wider
        // than the fitted text.
        String fitted = fit(st, panelW - 60);
        int textW = font.width(fitted);
        int pillW = textW + 36;
        int pillH = 16;
        int pillX = panelX + 12;
        int pillY = panelY + panelH - pillH - 6;
        MarketUiHelper.drawVerticalGradient(g, pillX, pillY, pillW, pillH,
                MarketUiHelper.lerpColor(accent, 0xFF000000, 0.55f),
                MarketUiHelper.lerpColor(accent, 0xFF000000, 0.85f));
        g.fill(pillX, pillY, pillX + pillW, pillY + 1, accent);

        g.fill(pillX + 4, pillY + 4, pillX + 18, pillY + pillH - 4, accent);
        g.drawCenteredString(font, icon, pillX + 11, pillY + 4, 0xFF101018);
        g.drawString(font, fitted, pillX + 22, pillY + 4, 0xFFFFFFFF, false);
    }

    /**
     * Panel with a 2-pixel drop shadow, a light top and left edge and a dark bottom and right
     * edge.
     */
    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x66000000);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, 0xAA000000);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, 0xAA000000);
    }

    private void drawBagLarge(GuiGraphics g, int x, int y) {
        g.fill(x + 10, y, x + 24, y + 5, 0xFF8E5B17);
        g.fill(x + 6, y + 5, x + 28, y + 12, 0xFFE0A93E);
        g.fill(x + 2, y + 12, x + 32, y + 27, 0xFFC98724);
        g.fill(x + 6, y + 23, x + 28, y + 28, 0xFF8E5B17);
        g.fill(x + 15, y + 14, x + 20, y + 20, 0xFFFFFFFF);
    }


    /**
     * The grid starts 62 pixels below the top of the inventory panel, under the badge and the
     * hint.
     */
    private int depotGridY() { return invY + 62; }
    /**
     * Leaves room at the bottom for the depot buttons, keeping at least 24 pixels.
     */
    private int depotGridH() { return Math.max(24, invH - 94); }
    private int depotCardH() { return 62; }
    /**
     * One column per 58 pixels of inner width, at least one.
     */
    private int depotGridCols() { return Math.max(1, (invW - 16) / 58); }
    private int depotCardW(int cols) { return Math.max(50, (invW - 16) / Math.max(1, cols)); }
    /**
     * Example: a panel 308 tall gives max(24, 214) / 62 = 3 visible rows.
     */
    private int depotVisibleRows() { return Math.max(1, depotGridH() / depotCardH()); }

    /**
     * The source id is tried first, then the catalog id. No match gives an empty stack.
     */
    private ItemStack stackFor(TitleMarketApiService.InventoryRow row) {
        ResourceLocation id = itemId(row == null ? "" : row.sourceId());
        if (id == null && row != null) id = itemId(row.catalogId());
        return stackForId(id);
    }

    /**
     * Assets never have an item stack.
     */
    private ItemStack stackFor(TitleMarketApiService.MarketRow row) {
        if (row == null || row.asset()) return ItemStack.EMPTY;
        ResourceLocation id = itemId(row.sourceId());
        if (id == null) id = itemId(row.catalogId());
        return stackForId(id);
    }

    /**
     * Looks the id up as an item first, then as a block item. Unknown ids and any lookup error
     * give an empty stack.
     */
    private ItemStack stackForId(ResourceLocation id) {
        if (id == null) return ItemStack.EMPTY;
        try {
            // The item registry answers unknown ids with air, so air means not found.
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item != Items.AIR) return new ItemStack(item);
            if (BuiltInRegistries.BLOCK.containsKey(id)) {
                Item blockItem = BuiltInRegistries.BLOCK.get(id).asItem();
                return blockItem == Items.AIR ? ItemStack.EMPTY : new ItemStack(blockItem);
            }
        } catch (Throwable ignored) {}
        return ItemStack.EMPTY;
    }

    /**
     * Turns a catalog or plain id into a ResourceLocation, or null when the text cannot be parsed.
     */
    private ResourceLocation itemId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String id = raw.trim();
        if (id.startsWith("catalog:")) {
            // Catalog ids carry the Minecraft id after their second colon.
            String[] parts = id.split(":", 3);
            if (parts.length == 3) id = parts[2];
        }
        // A bare path gets the minecraft namespace. Example: "stone" becomes "minecraft:stone".
        if (!id.contains(":")) id = "minecraft:" + id;
        try { return ResourceLocation.parse(id); } catch (Throwable ignored) { return null; }
    }

    /**
     * Depot rows are the same when catalog id and source id match exactly and the type matches
     * without case.
     */
    private boolean sameInventory(TitleMarketApiService.InventoryRow a, TitleMarketApiService.InventoryRow b) {
        return a != null && b != null && a.catalogId().equals(b.catalogId()) && a.sourceId().equals(b.sourceId()) && a.type().equalsIgnoreCase(b.type());
    }

    /**
     * Rows of the current tab after the filter and the case-insensitive search. PORTFOLIO is
     * sorted by position value and MY_OFFERS by name, then price.
     */
    private List<TitleMarketApiService.MarketRow> visibleRows() {
        List<TitleMarketApiService.MarketRow> source = tab == Tab.GLOBAL_MARKET ? this.dashboard.catalogRows()
                : tab == Tab.MY_OFFERS ? this.dashboard.myOfferRows()
                : tab == Tab.MY_TOWNSHARES ? myTownShareRows()
                : tab == Tab.PORTFOLIO ? portfolioRows()
                : this.dashboard.assetRows();
        String filter = this.filterLabel();
        // The search text is compared in lower case against name, source id, type and market kind.
        String q = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<TitleMarketApiService.MarketRow> out = new ArrayList<>();
        for (TitleMarketApiService.MarketRow row : source) {
            if (!matchesFilter(row, filter)) continue;
            if (!q.isBlank()
                    && !row.displayName().toLowerCase(Locale.ROOT).contains(q)
                    && !row.sourceId().toLowerCase(Locale.ROOT).contains(q)
                    && !row.type().toLowerCase(Locale.ROOT).contains(q)
                    && !row.marketKind().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(row);
        }
        if (tab == Tab.PORTFOLIO) {
            // Largest position value first.
            out.sort((a, b) -> Long.compare(this.portfolioLineValue(b), this.portfolioLineValue(a)));
        } else if (tab == Tab.MY_OFFERS) {
            out.sort((a, b) -> {
                int byName = a.displayName().compareToIgnoreCase(b.displayName());
                if (byName != 0) return byName;
                return Long.compare(a.currentPrice(), b.currentPrice());
            });
        }
        return out;
    }

    /**
     * Asset rows the player owns.
     */
    private List<TitleMarketApiService.MarketRow> portfolioRows() {
        return this.dashboard.assetRows().stream()
                .filter(row -> row.ownedQuantity() > 0L)
                .toList();
    }

    /**
     * Sum of the position values, held at Long.MAX_VALUE instead of wrapping.
     */
    private long portfolioValue() {
        long total = 0L;
        for (TitleMarketApiService.MarketRow row : this.portfolioRows()) {
            total = this.saturatedAdd(total, this.portfolioLineValue(row));
        }
        return total;
    }



    /**
     * City shares owned by the player. The session UUID is compared first and the owner name,
     * without case, is the fallback.
     */
    private List<TitleMarketApiService.MarketRow> myTownShareRows() {
        String selfUuid = this.currentSessionUuid();
        String selfName = this.playerName();
        return this.dashboard.assetRows().stream()
                .filter(this::isCityShare)
                .filter(row -> {
                    TitleMarketApiService.AssetDetails d = row.details();
                    if (d == null) return false;
                    // UUIDs are compared in lower case without dashes, so both spellings match.
                    if (!selfUuid.isBlank() && !d.ownerUuid().isBlank()
                            && this.normalizeUuid(selfUuid).equals(this.normalizeUuid(d.ownerUuid()))) {
                        return true;
                    }
                    return !selfName.isBlank() && !d.ownerName().isBlank()
                            && d.ownerName().equalsIgnoreCase(selfName);
                })
                .sorted((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()))
                .toList();
    }

    /**
     * Counts as a city share when type, id, name or city name contains city, town or stadt.
     */
    private boolean isCityShare(TitleMarketApiService.MarketRow row) {
        if (row == null) return false;
        String hay = (row.type() + " " + row.id() + " " + row.displayName() + " " + (row.details() == null ? "" : row.details().cityName())).toLowerCase(Locale.ROOT);
        return hay.contains("city") || hay.contains("town") || hay.contains("stadt");
    }

    /**
     * Any failure while reading the session gives an empty UUID, so only the name match is left.
     */
    private String currentSessionUuid() {
        try {
            SecureOnlineSessionV28 session = ClientOnlineSessionV36.session();
            return session == null || session.minecraftUuid() == null ? "" : session.minecraftUuid();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String normalizeUuid(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("-", "");
    }

    /**
     * Owned quantity times current price, with negatives as zero and saturating at Long.MAX_VALUE.
     */
    private long portfolioLineValue(TitleMarketApiService.MarketRow row) {
        if (row == null) return 0L;
        try {
            return Math.multiplyExact(Math.max(0L, row.ownedQuantity()), Math.max(0L, row.currentPrice()));
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Saturates at Long.MAX_VALUE; the callers only add non-negative values.
     */
    private long saturatedAdd(long a, long b) {
        try { return Math.addExact(a, b); } catch (ArithmeticException ignored) { return Long.MAX_VALUE; }
    }

    /**
     * Negative inputs count as zero, and an overflow gives Long.MAX_VALUE.
     */
    private long safeMultiply(long a, long b) {
        try { return Math.multiplyExact(Math.max(0L, a), Math.max(0L, b)); } catch (ArithmeticException ignored) { return Long.MAX_VALUE; }
    }

    /**
     * Global catalog rows, used for the count line of the goods tab.
     */
    private List<TitleMarketApiService.MarketRow> backendRows() {
        return this.dashboard.catalogRows().stream().filter(r -> !r.playerListing()).toList();
    }

    private List<TitleMarketApiService.MarketRow> playerRows() {
        return this.dashboard.catalogRows().stream().filter(TitleMarketApiService.MarketRow::playerListing).toList();
    }

    /**
     * Adds group headers to the visible rows. Own listings and townshares get a single header,
     * goods are split into global and player groups, and assets into resources, stocks, city
     * shares and others.
     */
    private List<MarketListEntry> visibleEntries() {
        List<TitleMarketApiService.MarketRow> rows = this.visibleRows();
        if (tab == Tab.MY_OFFERS) {
            List<MarketListEntry> out = new ArrayList<>();
            if (!rows.isEmpty()) out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_my_active_offers")));
            for (TitleMarketApiService.MarketRow row : rows) out.add(new MarketListEntry(row, null));
            return out;
        }
        if (tab == Tab.MY_TOWNSHARES) {
            List<MarketListEntry> out = new ArrayList<>();
            if (!rows.isEmpty()) out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_my_townshares_news")));
            for (TitleMarketApiService.MarketRow row : rows) out.add(new MarketListEntry(row, null));
            return out;
        }
        // Global goods are sorted by type, then name; player listings by price, then name, so the
        // cheapest offer comes first.
        if (this.tab == Tab.GLOBAL_MARKET) {
            List<TitleMarketApiService.MarketRow> backend = rows.stream()
                    .filter(r -> !r.playerListing())
                    .sorted((a, b) -> {
                        int byType = a.type().compareToIgnoreCase(b.type());
                        if (byType != 0) return byType;
                        return a.displayName().compareToIgnoreCase(b.displayName());
                    })
                    .toList();
            List<TitleMarketApiService.MarketRow> players = rows.stream()
                    .filter(TitleMarketApiService.MarketRow::playerListing)
                    .sorted((a, b) -> {
                        int byPrice = Long.compare(a.currentPrice(), b.currentPrice());
                        if (byPrice != 0) return byPrice;
                        return a.displayName().compareToIgnoreCase(b.displayName());
                    })
                    .toList();
            List<MarketListEntry> out = new ArrayList<>();
            if (!backend.isEmpty()) {
                out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_global_fixed")));
                for (TitleMarketApiService.MarketRow row : backend) out.add(new MarketListEntry(row, null));
            }
            if (!players.isEmpty()) {
                out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_player_lowest_price")));
                for (TitleMarketApiService.MarketRow row : players) out.add(new MarketListEntry(row, null));
            }
            return out;
        }
        // Resources are matched by type or by an id containing "commodity:".
        List<TitleMarketApiService.MarketRow> resources = rows.stream()
                .filter(r -> {
                    String type = r.type().toUpperCase(Locale.ROOT);
                    return type.contains("RESOURCE") || type.contains("COMMODITY") || r.id().toLowerCase(Locale.ROOT).contains("commodity:");
                })
                .sorted((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()))
                .toList();
        List<TitleMarketApiService.MarketRow> cityShares = rows.stream()
                .filter(r -> {
                    String hay = (r.type() + " " + r.id() + " " + r.displayName()).toLowerCase(Locale.ROOT);
                    return hay.contains("city") || hay.contains("town") || hay.contains("stadt");
                })
                .sorted((a, b) -> Long.compare(a.currentPrice(), b.currentPrice()))
                .toList();
        List<TitleMarketApiService.MarketRow> stocks = rows.stream()
                .filter(r -> {
                    String hay = (r.type() + " " + r.id() + " " + r.displayName()).toLowerCase(Locale.ROOT);
                    return (hay.contains("stock") || hay.contains("share")) && !hay.contains("city") && !hay.contains("town") && !hay.contains("stadt");
                })
                .sorted((a, b) -> Long.compare(a.currentPrice(), b.currentPrice()))
                .toList();
        // Rows in none of the three groups end up under the others header.
        List<TitleMarketApiService.MarketRow> other = rows.stream()
                .filter(r -> !resources.contains(r) && !cityShares.contains(r) && !stocks.contains(r))
                .sorted((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()))
                .toList();
        // Group order: resources, stocks, city shares, others.
        List<MarketListEntry> out = new ArrayList<>();
        if (!resources.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_portfolio_resources")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_ai_resource_market")));
            for (TitleMarketApiService.MarketRow row : resources) out.add(new MarketListEntry(row, null));
        }
        if (!stocks.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_portfolio_global_stocks")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_global_ai_stocks")));
            for (TitleMarketApiService.MarketRow row : stocks) out.add(new MarketListEntry(row, null));
        }
        if (!cityShares.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_portfolio_townshares")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_townshares_worlds")));
            for (TitleMarketApiService.MarketRow row : cityShares) out.add(new MarketListEntry(row, null));
        }
        if (!other.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_more_positions")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_more_assets")));
            for (TitleMarketApiService.MarketRow row : other) out.add(new MarketListEntry(row, null));
        }
        return out;
    }

    /**
     * Applies one filter key to a row; unknown keys let every row through.
     */
    private boolean matchesFilter(TitleMarketApiService.MarketRow row, String filter) {
        if ("ALLE".equals(filter)) return true;
        String t = row.type().toUpperCase(Locale.ROOT);
        if ("GLOBAL".equals(filter)) return !row.playerListing();
        if ("ITEMS".equals(filter)) return "ITEM".equals(t);
        if ("BLOCKS".equals(filter)) return "BLOCK".equals(t);
        // Substring tests on the upper-cased type, so "RESOURCE_ORE" also counts as a resource.
        if ("ROHSTOFFE".equals(filter)) return t.contains("RESOURCE") || t.contains("COMMODITY");
        if ("SPIELER".equals(filter)) return row.playerListing();
        // Stocks exclude anything whose type, id or name mentions a city or town.
        if ("AKTIEN".equals(filter)) {
            String hay = (t + " " + row.id() + " " + row.displayName()).toLowerCase(Locale.ROOT);
            return (t.contains("STOCK") || t.contains("SHARE")) && !hay.contains("city") && !hay.contains("town") && !hay.contains("stadt");
        }
        // City rows are matched by type or by an id containing town or city.
        if ("STADT".equals(filter)) return t.contains("CITY") || row.id().toLowerCase(Locale.ROOT).contains("town") || row.id().toLowerCase(Locale.ROOT).contains("city");
        if ("CRYPTO".equals(filter)) return t.contains("CRYPTO");
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // On the townshare tab the news widgets are offered the click first, before the hand-made
        // hit tests below.
        if (this.tab == Tab.MY_TOWNSHARES && super.mouseClicked(mouseX, mouseY, button)) return true;
        // The chart toggles come next, so their clicks do not reach the detail-panel refresh
        // below.
        if (button == 0 && handleAssetRangeToggleClick(mouseX, mouseY)) return true;
        // Depot grid click: the card is found from the offset to the grid, and clicks in the
        // right-hand slack or past the last item are ignored.
        if (this.showsDepotPanel() && button == 0 && inside(mouseX, mouseY, invX, this.depotGridY(), invW, this.depotGridH())) {
            int cols = this.depotGridCols();
            int cardW = this.depotCardW(cols);
            int cardH = this.depotCardH();
            // Columns are counted from 8 pixels inside the panel, the same start drawInventory
            // uses.
            int localX = (int) mouseX - (invX + 8);
            int localY = (int) mouseY - this.depotGridY();
            int col = localX / cardW;
            int row = localY / cardH;
            int idx = (this.inventoryScroll + row) * cols + col;
            if (localX >= 0 && col >= 0 && col < cols && idx >= 0 && idx < this.dashboard.depotRows().size()) {
                selectedDepotRow = this.dashboard.depotRows().get(idx);
                this.updateButtons();
                this.openDepotListing(selectedDepotRow);
                return true;
            }
        }
        // List click: the entry index comes from the row pitch and the scroll offset, and headers
        // are ignored.
        int rowsY = this.marketRowsY();
        if (button == 0 && inside(mouseX, mouseY, listX, rowsY, listW, listH - (rowsY - listY))) {
            List<MarketListEntry> entries = this.visibleEntries();
            int rowH = this.marketRowH();
            int idx = this.listScroll + (int)((mouseY - rowsY) / rowH);
            if (idx >= 0 && idx < entries.size() && !entries.get(idx).isHeader()) {
                TitleMarketApiService.MarketRow row = entries.get(idx).row();
                int y = rowsY + (idx - this.listScroll) * rowH;
                // A click on the drawn trade buttons runs their action; any other click in the row
                // selects it.
                if (handleInlineTradeClick(row, y, rowH, listW < 390, mouseX, mouseY)) return true;
                this.clearDepotSelection();
                this.selected = row;
                this.updateButtons();
                this.status = row.asset()
                        ? TitleMarketText.tr("iv.ui.title_online_market.status_asset_selected")
                        : row.playerListing()
                        ? TitleMarketText.tr("iv.ui.title_online_market.status_player_offer_selected")
                        : TitleMarketText.tr("iv.ui.title_online_market.status_global_offer_selected");
                this.statusUntilMs = System.currentTimeMillis() + 2500L;
                // A selected asset gets a forced detail reload, and goods get a fresh quote.
                if (row.asset()) {
                    this.requestSelectedAssetDetails(row, true);
                } else {
                    this.refreshSelectedQuote(row);
                }
                return true;
            }
        }
        // A click in the upper part of the detail panel refreshes the selection. The trade
        // controls below it are excluded.
        if (button == 0 && selected != null && inside(mouseX, mouseY, detailX, detailY, detailW, Math.max(0, this.detailControlsY() - detailY - 4))) {
            if (selected.asset()) this.requestSelectedAssetDetails(selected, true);
            else this.refreshSelectedQuote(selected);
            return true;
        }
        // Anything not handled here goes to the widgets.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Klicks auf den Chart-Modus-Schalter und die Zeitbereich-Chips. */
    private boolean handleAssetRangeToggleClick(double mx, double my) {
        if (!isAssetTab()) {
            return false;
        }
        // The mode switch toggles between live samples and the AI scenario.
        if (assetChartModeToggleX >= 0
                && inside(mx, my, assetChartModeToggleX, assetChartModeToggleY, assetChartModeToggleW, assetChartModeToggleH)) {
            assetAiScenarioMode = !assetAiScenarioMode;
            status = assetAiScenarioMode
                    ? TitleMarketText.tr("iv.ui.title_online_market.status_chart_ai_mode")
                    : TitleMarketText.tr("iv.ui.title_online_market.status_chart_live_mode");
            statusUntilMs = System.currentTimeMillis() + 2500L;
            return true;
        }
        // The bounds are -1 when the toggles were not drawn in the last frame.
        if (assetChartToggleX < 0 || assetChartToggleChipW <= 0
                || !inside(mx, my, assetChartToggleX, assetChartToggleY, assetChartToggleW, assetChartToggleH)) {
            return false;
        }
        for (int i = 0; i < ASSET_CHART_RANGE_LABELS.length; i++) {
            // The chip positions use the 2-pixel gap of drawAssetRangeToggles, so both must change
            // together.
            int chipX = assetChartToggleX + i * (assetChartToggleChipW + 2);
            if (inside(mx, my, chipX, assetChartToggleY, assetChartToggleChipW, assetChartToggleH)) {
                if (assetChartRangeIndex != i) {
                    assetChartRangeIndex = i;
                    assetChartRangeManuallySelected = true;
                    status = TitleMarketText.tr("iv.ui.title_online_market.status_chart_range", assetChartRangeLabel());
                    statusUntilMs = System.currentTimeMillis() + 2500L;
                    if (selected != null && selected.asset() && !assetDetailBusy) {
                        requestSelectedAssetDetails(selected, true);
                    }
                }
                return true;
            }
        }
        // Clicks in the gaps between chips are still consumed, so they do not fall through to the
        // detail-panel refresh.
        return true;
    }

    /**
     * Repeats the button geometry of drawMarketRow to find which drawn button was hit.
     */
    private boolean handleInlineTradeClick(TitleMarketApiService.MarketRow row, int y, int h, boolean compact,
                                                  double mx, double my) {
        int left = listX + 4;
        int right = listX + listW - 4;
        // Text start for the default icon size of 30 pixels.
        int textX = left + 10 + 30 + 10;
        int actionW0 = rowActionW();
        int reservedActionW = actionW0;
        int actionX0 = right - reservedActionW - 8;
        // The same rule as drawMarketRow decides between the compact and the full arrangement.
        boolean truncated = compact || actionX0 - textX < 210;

        int bx, by, bw;
        if (truncated) {
            bw = Math.min(Math.max(116, listW / 3), Math.max(90, right - textX - 12));
            bx = right - bw - 8;
            int leftWidth = Math.max(86, bx - textX - 8);
            if (leftWidth < 130) {
                bx = left + 10;
            }
            by = y + h - 20;
        } else {
            bx = actionX0;
            by = y + 46;
            bw = reservedActionW;
        }
        int gap = 4;
        int buyW = Math.max(48, (bw - gap) / 2);
        int buyX = bx;
        // The left button selects the row. On MY_OFFERS that is all it does; elsewhere it starts a
        // buy when canBuy allows one.
        if (inside(mx, my, buyX, by, buyW, 15)) {
            clearDepotSelection();
            selected = row;
            updateButtons();
            if (tab == Tab.MY_OFFERS) {
                status = TitleMarketText.tr("iv.ui.title_online_market.status_own_offer_selected");
                statusUntilMs = System.currentTimeMillis() + 3000L;
            } else if (canBuy(row)) {
                confirmFreshTrade(row, "BUY", quantity());
            } else {
                status = TitleMarketText.tr("iv.ui.title_online_market.status_offer_not_buyable_now");
                statusUntilMs = System.currentTimeMillis() + 3500L;
            }
            return true;
        }
        int sellBtnX = bx + buyW + gap;
        int sellW = Math.max(48, bw - buyW - gap);
        // The right button sells, lists from the depot or withdraws, as sellFromList decides.
        if (inside(mx, my, sellBtnX, by, sellW, 15)) {
            clearDepotSelection();
            selected = row;
            updateButtons();
            if (canSellFromList(row)) {
                sellFromList(row);
            } else {
                status = row != null && row.playerListing()
                        ? TitleMarketText.tr("iv.ui.title_online_market.status_need_depot_stock")
                        : TitleMarketText.tr("iv.ui.title_online_market.status_nothing_to_sell");
                statusUntilMs = System.currentTimeMillis() + 3500L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amountX, double amountY) {
        if (inside(mx, my, listX, listY, listW, listH)) {
            // One entry per wheel notch; scrolling up moves toward the top.
            listScroll = Math.max(0, listScroll - (int) Math.signum(amountY));
            return true;
        }
        // Scrolls the depot grid by one row, clamped to the rows that exist.
        if (showsDepotPanel() && inside(mx, my, invX, invY, invW, invH)) {
            int cols0 = depotGridCols();
            int maxScroll = Math.max(0,
                    (dashboard.depotRows().size() + cols0 - 1) / cols0 - depotVisibleRows());
            inventoryScroll = Math.max(0, Math.min(maxScroll, inventoryScroll - (int) Math.signum(amountY)));
            return true;
        }
        return super.mouseScrolled(mx, my, amountX, amountY);
    }

    /** Setzt Aktivierung, Sichtbarkeit und Beschriftung von Buttons und Eingabefeldern. */
    private void updateButtons() {
        // Widget state is only recomputed here, not each frame, so every change to selection or
        // busy flags is followed by a call.
        boolean playerDepotSelected = isDepotSelectionMode();
        if (buyButton != null) {
            // In depot mode the buttons check the depot targets instead of the selected row.
            buyButton.active = playerDepotSelected ? canBuy(depotBuyTarget(selectedDepotRow)) : canBuy(selected);
            buyButton.visible = tab != Tab.MY_TOWNSHARES;
            // The longer best-price label only fits from 260 pixels of detail width.
            buyButton.setMessage(Component.literal(playerDepotSelected && detailW >= 260
                    ? TitleMarketText.tr("iv.ui.title_online_market.bestpreis_kaufen")
                    : TitleMarketText.tr("iv.ui.title_online_market.kaufen")));
        }
        if (sellButton != null) {
            sellButton.active = playerDepotSelected ? canSell(depotSellTarget(selectedDepotRow)) : canSell(selected);
            sellButton.visible = tab != Tab.MY_TOWNSHARES;
            sellButton.setMessage(Component.literal(playerDepotSelected
                    ? TitleMarketText.tr("iv.ui.title_online_market.verkaufen")
                    : tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.zuruecknehmen")
                    : selected != null && selected.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.nur_kauf") : TitleMarketText.tr("iv.ui.title_online_market.verkaufen")));
        }
        // The townshare tab hides the trade controls and shows the news form instead.
        if (quantityBox != null) {
            quantityBox.visible = tab != Tab.MY_TOWNSHARES;
            quantityBox.active = tab != Tab.MY_TOWNSHARES;
        }
        if (offerPriceBox != null) {
            // The listing boxes appear only in depot mode and lock while a request runs.
            offerPriceBox.visible = playerDepotSelected;
            offerPriceBox.active = playerDepotSelected && !loading && !actionBusy && !quoteBusy;
        }
        if (offerDaysBox != null) {
            offerDaysBox.visible = playerDepotSelected;
            offerDaysBox.active = playerDepotSelected && !loading && !actionBusy && !quoteBusy;
        }
        if (offerButton != null) {
            offerButton.visible = playerDepotSelected;
            // The offer button also needs the selected depot row to have stock.
            offerButton.active = playerDepotSelected && !loading && !actionBusy && !quoteBusy && selectedDepotRow != null && selectedDepotRow.quantity() > 0L;
            offerButton.setMessage(Component.translatable(detailW < 220 ? "iv.ui.title_online_market.offer_short" : "iv.ui.title_online_market.offer_player"));
        }
        if (depotButton != null) {
            depotButton.visible = showsDepotPanel();
            depotButton.active = showsDepotPanel() && !loading && !actionBusy && !quoteBusy;
        }
        if (depotSellButton != null) {
            depotSellButton.visible = false;
            depotSellButton.active = false;
        }
        if (filterButton != null) filterButton.setMessage(Component.literal(filterButtonText()));
        if (assetStocksButton != null) {
            assetStocksButton.visible = isAssetTab() && tab != Tab.MY_TOWNSHARES;
            assetStocksButton.active = !loading && !actionBusy;
            // The quick button labels mark the active filter.
            String stockKey = "AKTIEN".equals(filterLabel())
                    ? "iv.ui.title_online_market.stocks_selected" : "iv.ui.title_online_market.stocks";
            assetStocksButton.setMessage(Component.translatable(stockKey));
        }
        if (assetResourcesButton != null) {
            assetResourcesButton.visible = isAssetTab() && tab != Tab.MY_TOWNSHARES;
            assetResourcesButton.active = !loading && !actionBusy;
            String resourceKey = "ROHSTOFFE".equals(filterLabel())
                    ? "iv.ui.title_online_market.resources_selected"
                    : "iv.ui.title_online_market.resources";
            assetResourcesButton.setMessage(Component.translatable(resourceKey));
        }
        if (assetNewsButton != null) {
            assetNewsButton.visible = isAssetTab() && tab != Tab.MY_TOWNSHARES;
            assetNewsButton.active = !loading && !actionBusy && !assetDetailBusy;
        }
        if (townNewsSaveButton != null) {
            townNewsSaveButton.visible = tab == Tab.MY_TOWNSHARES;
            // Saving news needs a selected asset row.
            townNewsSaveButton.active = !loading && !actionBusy && selected != null && selected.asset();
        }
        if (townNewsImageButton != null) {
            townNewsImageButton.visible = tab == Tab.MY_TOWNSHARES;
            townNewsImageButton.active = tab == Tab.MY_TOWNSHARES
                    && !loading && !actionBusy;
            townNewsImageButton.setMessage(Component.literal(pendingTownNewsImageUrl.isBlank()
                    ? TitleMarketText.tr("iv.ui.title_online_market.bild_waehlen")
                    : TitleMarketText.tr("iv.ui.title_online_market.bild_bereit")));
        }
        if (townNewsTitleBox != null) {
            townNewsTitleBox.visible = tab == Tab.MY_TOWNSHARES;
            townNewsTitleBox.active = tab == Tab.MY_TOWNSHARES && !actionBusy;
        }
        if (townNewsBodyBox != null) {
            townNewsBodyBox.visible = tab == Tab.MY_TOWNSHARES;
            townNewsBodyBox.active = tab == Tab.MY_TOWNSHARES && !actionBusy;
        }
    }

    /** Clientseitige Pruefung, ob die Zeile gekauft werden kann. */
    private boolean canBuy(TitleMarketApiService.MarketRow row) {
        // Buying needs an idle screen and a tradeable row with stock or unlimited liquidity. It is
        // never offered on MY_OFFERS.
        return tab != Tab.MY_OFFERS && !loading && !actionBusy && !quoteBusy && row != null
                && row.tradeEnabled() && (row.infiniteLiquidity() || row.marketQuantity() > 0L);
    }

    /**
     * On MY_OFFERS the action withdraws a listing that still has quantity. A player listing needs
     * matching depot stock, and a global row needs holdings.
     */
    private boolean canSellFromList(TitleMarketApiService.MarketRow row) {
        if (loading || actionBusy || quoteBusy || row == null || !row.tradeEnabled()) return false;
        if (tab == Tab.MY_OFFERS) return row.playerListing() && row.marketQuantity() > 0L;
        if (row.playerListing()) return depotRowFor(row) != null;
        return row.ownedQuantity() > 0L;
    }

    /**
     * The detail sell button: it withdraws on MY_OFFERS and otherwise sells owned holdings of a
     * global row.
     */
    private boolean canSell(TitleMarketApiService.MarketRow row) {
        if (tab == Tab.MY_OFFERS) return !loading && !actionBusy && !quoteBusy && row != null && row.playerListing() && row.marketQuantity() > 0L;
        return !loading && !actionBusy && !quoteBusy && row != null && !row.playerListing() && row.tradeEnabled()
                && row.ownedQuantity() > 0L;
    }

    /**
     * Runs the row's sell action: withdraw on MY_OFFERS, open the depot listing form for a player
     * listing, or confirm a sale at a fresh price.
     */
    private void sellFromList(TitleMarketApiService.MarketRow row) {
        if (row == null || actionBusy || loading) return;
        if (tab == Tab.MY_OFFERS) {
            // In "Meine Angebote" nimmt der Verkaufsbutton das eigene Angebot zurueck.
            selected = row;
            cancelSelectedOffer();
            return;
        }
        // Selling next to a player listing means creating an own listing from depot stock.
        if (row.playerListing()) {
            TitleMarketApiService.InventoryRow depotRow = depotRowFor(row);
            if (depotRow == null) {
                status = "Kein passender Depotbestand zum Verkaufen";
                statusUntilMs = System.currentTimeMillis() + 3500L;
                return;
            }
            selectedDepotRow = depotRow;
            openDepotListing(depotRow);
            return;
        }
        confirmFreshTrade(row, "SELL", quantity());
    }

    /**
     * First depot row with stock for the same item.
     */
    private TitleMarketApiService.InventoryRow depotRowFor(TitleMarketApiService.MarketRow row) {
        if (row == null || dashboard == null) return null;
        for (TitleMarketApiService.InventoryRow inv : dashboard.depotRows()) {
            if (sameMarketItem(row, inv) && inv.quantity() > 0L) return inv;
        }
        return null;
    }

    /**
     * Same item when the catalog ids match, or the source ids match, or the normalised ids match
     * and the type matches without case.
     */
    private boolean sameMarketItem(TitleMarketApiService.MarketRow row, TitleMarketApiService.InventoryRow inv) {
        if (row == null || inv == null) return false;
        if (!row.catalogId().isBlank() && row.catalogId().equals(inv.catalogId())) return true;
        if (!row.sourceId().isBlank() && row.sourceId().equals(inv.sourceId())) return true;
        // Example: catalog id "catalog:12:minecraft:stone" against a depot source id
        // "minecraft:stone" both become "minecraft:stone", so with equal types they match.
        String rowItem = normalizeItemKey(row.sourceId().isBlank() ? row.catalogId() : row.sourceId());
        String invItem = normalizeItemKey(inv.sourceId().isBlank() ? inv.catalogId() : inv.sourceId());
        return !rowItem.isBlank() && rowItem.equals(invItem) && row.type().equalsIgnoreCase(inv.type());
    }

    /**
     * Drops the catalog prefix and lower-cases the rest.
     */
    private String normalizeItemKey(String value) {
        if (value == null || value.isBlank()) return "";
        String v = value.trim();
        if (v.startsWith("catalog:")) {
            String[] parts = v.split(":", 3);
            if (parts.length == 3) v = parts[2];
        }
        return v.toLowerCase(Locale.ROOT);
    }

    /**
     * The rectangle excludes its right and bottom edge, and an empty rectangle never matches.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return w > 0 && h > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Shortens text to the width with "..." appended; empty when even one character and the dots
     * do not fit.
     */
    private String fit(String value, int physicalWidth) {
        if (physicalWidth <= 0) return "";
        String out = value == null ? "" : value;
        if (font.width(out) <= physicalWidth) return out;
        while (!out.isEmpty() && font.width(out + "...") > physicalWidth) out = out.substring(0, out.length() - 1);
        return out.isEmpty() ? "" : out + "...";
    }

    /**
     * Thousands separated by dots. Example: 1234567 gives "1.234.567".
     */
    private String fmt(long v) {
        return String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    /**
     * Follows the cause chain to its root and shows that message, or its toString when the message
     * is blank.
     */
    private String cleanError(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.toString() : message;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Kehrt zum vorherigen Bildschirm zurueck. */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /** Button mit Akzentfarbe; Beschriftungen in "[...]" werden als ausgewaehlt gezeichnet. */
    private final class MarketButton extends AbstractWidget {
        /**
         * Runs on click while the button is active.
         */
        private final Runnable action;
        private final int accent;

        MarketButton(int x, int y, int width, int height, Component message, Runnable action, int accent) {
            super(x, y, width, height, message);
            this.action = action;
            this.accent = accent;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            String label = getMessage().getString();
            // A label in square brackets is drawn in the pressed style and shown without the
            // brackets.
            boolean pressed = label.startsWith("[") && label.endsWith("]");
            boolean highlighted = active && isHoveredOrFocused();
            int top = !active ? 0xFF222A35 : pressed
                    ? MarketUiHelper.lerpColor(accent, 0xFFFFFFFF, 0.08F) : highlighted
                    ? 0xFF263A55 : 0xFF172638;
            int bottom = !active ? 0xFF111820 : pressed
                    ? MarketUiHelper.lerpColor(accent, 0xFF000000, 0.48F) : 0xFF0B1420;
            int border = !active ? 0xFF52606C
                    : pressed ? accent : MarketUiHelper.lerpColor(accent, 0xFF000000, 0.25F);
            MarketUiHelper.drawPill(g, getX(), getY(), getWidth(), getHeight(), top, bottom,
                    active && (pressed || highlighted), border);
            String text = pressed && label.length() > 2 ? label.substring(1, label.length() - 1) : label;
            int textColor = active ? (pressed ? 0xFFFFFFFF : 0xFFEAF2FF) : 0xFF9BA6B0;
            g.drawCenteredString(font, fit(text, getWidth() - 8), getX() + getWidth() / 2,
                    getY() + Math.max(2, (getHeight() - 8) / 2), textColor);
        }

        /**
         * Inactive buttons ignore clicks, and a null action does nothing.
         */
        @Override public void onClick(double mouseX, double mouseY) { if (active && action != null) action.run(); }
        @Override protected void updateWidgetNarration(NarrationElementOutput narration) { }
    }
}
