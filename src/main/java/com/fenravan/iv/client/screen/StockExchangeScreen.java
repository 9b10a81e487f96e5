package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.stock.LimitOrder;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.IVNetwork;
import com.fenravan.iv.net.c2s.economy.PostCityNewsC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangePlaceLimitOrderC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangeRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangeTradeC2S;
import com.fenravan.iv.net.c2s.economy.UpdateCityStockWhitepaperC2S;
import com.fenravan.iv.world.inventory.StockExchangeMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Stock Exchange UI with tab navigation, proportional layout,
 * overlay news archive/composer, and price chart.
 *
 * Layout (all coordinates relative to leftPos/topPos):
 *   Y +  0   Title (26 px high)
 *   Y + 28   Tab row (market / portfolio / orders / mycity)
 *   Y + 52   Toolbar row (back / whitepaper / create-city-stock)
 *   Y + 76   Content area start
 *   …        Category buttons / content / chart
 */
public class StockExchangeScreen extends AbstractContainerScreen<StockExchangeMenu> {

    // ── widgets ──────────────────────────────────────────────────────────────
    private EditBox sharesInput;
    /**
     * Holds the limit price as typed; parseLimitPrice only accepts a whole number, so text such as
     * "12.5" yields 0 and both limit buttons then send nothing.
     */
    private EditBox limitPriceInput;

    private Button buyButton;
    private Button sellButton;
    private Button backButton;

    private Button tabMarketButton;
    private Button tabPortfolioButton;
    private Button tabOrdersButton;
    private Button tabMyCityButton;

    private Button categoryResourceButton;
    private Button categoryFictionalButton;
    private Button categoryCityButton;

    private Button timeframe1hButton;
    private Button timeframe24hButton;
    private Button timeframe7dButton;
    private Button timeframe30dButton;

    private Button placeLimitBuyButton;
    private Button placeLimitSellButton;

    private Button whitepaperButton;
    private Button createStockButton;

    private EditBox whitepaperInput;
    private Button saveWhitepaperButton;

    // News buttons
    private Button archiveButton;
    private Button sideArchiveButton;
    private Button newNewsButton;
    private Button postNewsButton;
    private Button cycleImagesButton;
    private Button closeArchiveButton;
    private Button cancelNewsButton;

    // News input fields (overlay)
    private EditBox newsTitleInput;
    private EditBox newsContentInput;
    private EditBox imageIdInput;
    /**
     * Image id for the news being composed. It is kept in step with imageIdInput by that box's
     * responder and the cycle button, and it survives closing the composer, so reopening it starts
     * with the last choice.
     */
    private String selectedNewsImageId = "";

    // ── state ─────────────────────────────────────────────────────────────────
    private int tickCounter = 0;
    /**
     * Index into the filtered stock list of the first visible row. Every tab or category change
     * resets it to 0, and mouseScrolled keeps it between 0 and the filtered size minus the number
     * of rows that fit.
     */
    private int scrollOffset = 0;
    /**
     * While either overlay flag is set, updateButtonVisibility hides the tabs, toolbar, trading
     * widgets and news buttons, leaving only the overlay's own widgets visible.
     */
    private boolean showNewsArchive = false;
    private boolean showCreateNews = false;

    // ── layout constants ──────────────────────────────────────────────────────
    private static final int HEADER_H        = 26;   // top accent-bar height
    private static final int TAB_Y_OFFSET    = 28;   // Y offset from topPos to tab row
    private static final int TAB_H           = 20;
    private static final int TOOLBAR_Y_OFFSET = 52;  // Y offset for back/whitepaper/create row
    private static final int TOOLBAR_H       = 20;
    /**
     * The heading sits at 56 px, inside the toolbar row that spans 52 to 72 px, so it shares
     * vertical space with the toolbar buttons, which are hidden whenever the heading text is
     * drawn.
     */
    private static final int HEADING_Y_OFFSET = 56;  // content heading
    private static final int CATEGORY_Y_OFFSET = 70; // category buttons row
    /**
     * The stock list header and the chart heading both start here. mouseClicked and mouseScrolled
     * add the same 13 px header gap to it, so the three must agree.
     */
    private static final int CONTENT_Y_OFFSET = 76;  // start of stock-list / chart area
    /**
     * Used both as the left and right inset of rows and widgets and as the bottom inset of the
     * trade rows and content area.
     */
    private static final int PAD             = 8;    // horizontal padding inside the panel

    public StockExchangeScreen(StockExchangeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.inventoryLabelY = 10000;
        this.titleLabelY     = 6;
    }

    // ── initialisation ────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // The panel size must be set before super.init, because the base container screen centres
        // the panel from imageWidth and imageHeight when it computes leftPos and topPos, which
        // every position below is based on.
        this.imageWidth  = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();

        // Initial sync for the block at menu.pos with the default 24h timeframe and an empty stock
        // id, since no stock is selected yet when the screen opens.
        PacketDistributor.sendToServer(
                new StockExchangeRequestSyncC2S(this.menu.pos, "24h", ""));

        // ── tab buttons (row at TAB_Y_OFFSET) ──────────────────────────────
        final int btnH = 20;
        final int gap = 4;
        // With imageWidth 400, tabAreaW is 384 and tabW is (384 - 12) / 4 = 93, so the tabs start
        // at leftPos + 8, 105, 202 and 299.
        int tabY = this.topPos + TAB_Y_OFFSET;
        int tabAreaW = this.imageWidth - PAD * 2;
        int tabW = (tabAreaW - gap * 3) / 4;

        this.tabMarketButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.market"),
                        btn -> { menu.selectedTab = "market"; menu.selectedCategory = ""; menu.showStockList = false; scrollOffset = 0; })
                .bounds(this.leftPos + PAD, tabY, tabW, btnH).build());

        this.tabPortfolioButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.portfolio"),
                        btn -> { menu.selectedTab = "portfolio"; scrollOffset = 0; })
                .bounds(this.leftPos + PAD + (tabW + gap), tabY, tabW, btnH).build());

        this.tabOrdersButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.orders"),
                        btn -> { menu.selectedTab = "orders"; scrollOffset = 0; })
                .bounds(this.leftPos + PAD + (tabW + gap) * 2, tabY, tabW, btnH).build());

        // The last tab is one gap wider than the others; with the numbers above it runs from
        // leftPos + 299 to leftPos + 396. Selecting it also tries to select the player's own city
        // stock through refreshMyCityView.
        this.tabMyCityButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.management"),
                        btn -> { menu.selectedTab = "mycity"; scrollOffset = 0; refreshMyCityView(); })
                .bounds(this.leftPos + PAD + (tabW + gap) * 3, tabY, tabW + gap, btnH).build());

        // ── category buttons (market tab, no category selected) ─────────────
        int catY = this.topPos + CATEGORY_Y_OFFSET;
        int catAreaW = this.imageWidth - PAD * 2;
        // Same split as the tabs with two gaps: a 384 px area gives catW = (384 - 8) / 3 = 125,
        // and the third button is widened by the gap to 129 px. Each category button sets the
        // category and goes straight to the stock list.
        int catW = (catAreaW - gap * 2) / 3;
        int catH = 22;

        this.categoryResourceButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.resources"),
                        btn -> { menu.selectedCategory = "RESOURCE"; menu.showStockList = true; scrollOffset = 0; })
                .bounds(this.leftPos + PAD, catY, catW, catH).build());

        this.categoryFictionalButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.minecraft"),
                        btn -> { menu.selectedCategory = "FICTIONAL"; menu.showStockList = true; scrollOffset = 0; })
                .bounds(this.leftPos + PAD + (catW + gap), catY, catW, catH).build());

        this.categoryCityButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.city_stocks"),
                        btn -> { menu.selectedCategory = "CITY"; menu.showStockList = true; scrollOffset = 0; })
                .bounds(this.leftPos + PAD + (catW + gap) * 2, catY, catW + gap, catH).build());

        // ── toolbar buttons (back, whitepaper, create-city-stock) ───────────
        // These live in the toolbar row; their visibility is set by updateButtonVisibility().
        // Positions: back and whitepaper at the left, create at the right.
        int toolY = this.topPos + TOOLBAR_Y_OFFSET;

        // One button steps back one level in the market view. From the stock list it clears the
        // category and returns to the category choice; from the chart (list off, category set) it
        // turns the list back on. updateButtonVisibility shows it only in those two states.
        this.backButton = this.addRenderableWidget(Button
                .builder(Component.literal("←"), btn -> {
                    if (this.menu.showStockList) { this.menu.showStockList = false; this.menu.selectedCategory = ""; }
                    else this.menu.showStockList = true;
                    scrollOffset = 0;
                })
                .bounds(this.leftPos + PAD, toolY, 22, btnH).build());

        this.whitepaperButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.whitepaper"), btn -> {
                    // Opens the whitepaper for the stock shown in the chart; with no valid
                    // selected index the helper returns null and the click does nothing.
                    String id = getSelectedStockId();
                    if (id != null) openWhitepaperView(id);
                })
                .bounds(this.leftPos + PAD + 26, toolY, 76, btnH).build());

        // Pinned to the right edge of the toolbar, 110 px wide, and shown only while the CITY
        // stock list is open. The screen opens only if DiplomacyManager reports a city for the
        // player.
        this.createStockButton = this.addRenderableWidget(Button
                .builder(Component.translatable("iv.ui.stock_exchange.aktie_erstellen"),
                        btn -> openCreateCityStockScreen())
                .bounds(this.leftPos + this.imageWidth - PAD - 110, toolY, 110, btnH).build());

        // ── trading inputs ────────────────────────────────────────────────────
        int bottomRowY = this.topPos + this.imageHeight - PAD - btnH;          // limit-order row
        // Two button rows are stacked up from the bottom: the limit row ends PAD above the panel
        // bottom and the buy/sell row sits one button height plus a gap above it. renderStockChart
        // recomputes these same values to size the chart, so they must change together.
        int topRowY    = bottomRowY - btnH - gap;               // first row in the 2-row button block
        int inputRowY  = topRowY;                               // inputs sit on the same line as buy/sell

        // shares input
        int inputW = Math.min(90, (this.imageWidth - PAD * 2) / 6);
        // The shares and limit-price boxes sit at the left of the buy/sell row and take a sixth of
        // the inner width, at most 90 px; both start hidden through updateButtonVisibility until a
        // chart is open.
        this.sharesInput = new EditBox(this.font,
                this.leftPos + PAD, inputRowY,
                inputW, btnH,
                Component.empty());
        // Prefilled with one share. parseShares also falls back to 1.0 for text that is not a
        // number, including an empty box.
        this.sharesInput.setValue("1");
        this.sharesInput.setHint(Component.translatable("screen.intelligentvillagers.stock_exchange.shares_hint"));
        this.addRenderableWidget(this.sharesInput);

        // limit-price input
        this.limitPriceInput = new EditBox(this.font,
                this.leftPos + PAD + inputW + gap, inputRowY,
                inputW, btnH,
                Component.empty());
        this.limitPriceInput.setHint(Component.translatable("screen.intelligentvillagers.stock_exchange.limit_hint"));
        this.addRenderableWidget(this.limitPriceInput);

        // ── buy / sell ────────────────────────────────────────────────────────
        int tradeBtnW = Math.min(85, (this.imageWidth - PAD * 2) / 6);
        // The two trade button columns are right-aligned: their total width of 2 × tradeBtnW plus
        // one gap ends exactly PAD from the right edge of the panel.
        int tradeX = this.leftPos + this.imageWidth - PAD - tradeBtnW * 2 - gap;

        this.buyButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.buy"), btn -> {
                    // A market trade is sent only for a positive share count and a selected stock;
                    // the boolean after the amount is true for buy and false for sell, and the
                    // server decides whether the trade succeeds.
                    double s = parseShares();
                    String id = getSelectedStockId();
                    if (s > 0 && id != null)
                        PacketDistributor.sendToServer(
                                new StockExchangeTradeC2S(this.menu.pos, id, s, true));
                })
                .bounds(tradeX, topRowY, tradeBtnW, btnH).build());

        this.sellButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.sell"), btn -> {
                    double s = parseShares();
                    String id = getSelectedStockId();
                    if (s > 0 && id != null)
                        PacketDistributor.sendToServer(
                                new StockExchangeTradeC2S(this.menu.pos, id, s, false));
                })
                .bounds(tradeX + tradeBtnW + gap, topRowY, tradeBtnW, btnH).build());

        this.placeLimitBuyButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.limit_buy"), btn -> {
                    // A limit order needs a positive share count, a positive whole-number price
                    // and a selected stock. Unlike market trades, this packet carries no block
                    // position.
                    double s = parseShares(); long lp = parseLimitPrice();
                    String id = getSelectedStockId();
                    if (s > 0 && lp > 0 && id != null)
                        PacketDistributor.sendToServer(new StockExchangePlaceLimitOrderC2S(id, true, s, lp));
                })
                .bounds(tradeX, bottomRowY, tradeBtnW, btnH).build());

        this.placeLimitSellButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.limit_sell"), btn -> {
                    double s = parseShares(); long lp = parseLimitPrice();
                    String id = getSelectedStockId();
                    if (s > 0 && lp > 0 && id != null)
                        PacketDistributor.sendToServer(new StockExchangePlaceLimitOrderC2S(id, false, s, lp));
                })
                .bounds(tradeX + tradeBtnW + gap, bottomRowY, tradeBtnW, btnH).build());

        // ── timeframe buttons (positioned above the trade rows) ──
        // We place them in a row just above the trade buttons, at the left side.
        int tfY = topRowY - btnH - gap * 2; // just above the trade-input row
        // The timeframe row sits two gaps above the buy/sell row. Each of the four 36 px buttons
        // is 2 px apart, stores its label as menu.chartTimeframe and asks the server for matching
        // chart data.
        int tfW = 36;

        // The timeframe strings sent here ("1h", "24h", "7d", "30d") are also drawn in the chart's
        // top-right corner.
        this.timeframe1hButton   = this.addRenderableWidget(Button.builder(Component.literal("1h"),
                btn -> { menu.chartTimeframe = "1h";  requestChartUpdate(); })
                .bounds(this.leftPos + PAD, tfY, tfW, btnH).build());

        this.timeframe24hButton  = this.addRenderableWidget(Button.builder(Component.literal("24h"),
                btn -> { menu.chartTimeframe = "24h"; requestChartUpdate(); })
                .bounds(this.leftPos + PAD + tfW + 2, tfY, tfW, btnH).build());

        this.timeframe7dButton   = this.addRenderableWidget(Button.builder(Component.literal("7d"),
                btn -> { menu.chartTimeframe = "7d";  requestChartUpdate(); })
                .bounds(this.leftPos + PAD + (tfW + 2) * 2, tfY, tfW, btnH).build());

        this.timeframe30dButton  = this.addRenderableWidget(Button.builder(Component.literal("30d"),
                btn -> { menu.chartTimeframe = "30d"; requestChartUpdate(); })
                .bounds(this.leftPos + PAD + (tfW + 2) * 3, tfY, tfW, btnH).build());

        // ── news buttons (MyCity tab / chart view) ────────────────────────────
        this.archiveButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.archive"), btn -> { showNewsArchive = true; })
                .bounds(0, 0, 60, 18).build());

        // Both archive buttons open the same overlay; this one lives in the chart's news card and
        // archiveButton lives on the management tab. Both are created at 0,0 and moved into place
        // by the render method of the view that shows them.
        this.sideArchiveButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.archive_arrow"), btn -> { showNewsArchive = true; })
                .bounds(0, 0, 60, 18).build());

        // Opening the composer rebuilds its input widgets every time, so they are always placed
        // for the current screen size.
        this.newNewsButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.new_news"), btn -> {
                    showCreateNews = true;
                    initCreateNewsUI();
                }).bounds(0, 0, 60, btnH).build());

        // ── overlay management buttons ────────────────────────────────────────
        this.closeArchiveButton = this.addRenderableWidget(Button
                .builder(Component.literal("✕"), btn -> showNewsArchive = false)
                .bounds(0, 0, 20, 20).build());

        // The overlay buttons are created at 0,0 and positioned in their overlay render methods,
        // which also draw them again over the overlay's dimming fill.
        this.cancelNewsButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.cancel"), btn -> showCreateNews = false)
                .bounds(0, 0, 80, btnH).build());

        // ── whitepaper editor (MyCity tab) ────────────────────────────────────
        this.whitepaperInput = new EditBox(this.font, 0, 0, 200, 20, Component.empty());
        // The whitepaper text is limited to the 512 characters its packet carries. Saving with an
        // empty box is ignored.
        this.whitepaperInput.setMaxLength(512);
        this.whitepaperInput.setHint(Component.translatable("screen.intelligentvillagers.stock_exchange.whitepaper_hint"));
        this.whitepaperInput.visible = false;
        this.addRenderableWidget(this.whitepaperInput);

        this.saveWhitepaperButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.save_whitepaper"), btn -> {
                    // The id for the save comes from the menu's own selected-stock lookup rather
                    // than the screen helper, the same lookup renderMyCityTab uses to decide
                    // whether the editor belongs to a city stock.
                    String id = this.menu.getSelectedStockId();
                    if (id != null && !this.whitepaperInput.getValue().isEmpty())
                        IVNetwork.sendToServer(new UpdateCityStockWhitepaperC2S(id, whitepaperInput.getValue()));
                })
                .bounds(0, 0, 140, btnH).build());
        // The whitepaper editor stays hidden until updateButtonVisibility shows it on the
        // management tab; renderMyCityTab places and resizes it inside the stats panel.
        this.saveWhitepaperButton.visible = false;
    }

    // ── create-news overlay init ──────────────────────────────────────────────

    private void initCreateNewsUI() {
        // The overlay box is sized the same way as in renderCreateNews (PAD × 5 equals 40), so the
        // widgets placed here line up with the frame and labels drawn there.
        int w = Math.min(360, this.imageWidth - PAD * 5);
        int h = 240;
        int x = (this.width  - w) / 2;
        int y = (this.height - h) / 2;
        // Widgets left over from an earlier opening are removed first, so opening the composer
        // again does not stack a second set of fields and buttons on the screen.
        if (newsTitleInput  != null) this.removeWidget(newsTitleInput);
        if (newsContentInput != null) this.removeWidget(newsContentInput);
        if (imageIdInput    != null) this.removeWidget(imageIdInput);
        if (cycleImagesButton != null) this.removeWidget(cycleImagesButton);
        if (postNewsButton  != null) this.removeWidget(postNewsButton);

        // Each input sits 10 px under its label from renderCreateNews: title under the label at y
        // + 30, content under y + 60, image id under y + 135.
        this.newsTitleInput = this.addRenderableWidget(new EditBox(this.font, x + 15, y + 40, w - 30, 20, Component.empty()));
        this.newsTitleInput.setMaxLength(40);
        this.newsTitleInput.setHint(Component.translatable("iv.ui.stock_exchange.uberschrift"));

        this.newsContentInput = this.addRenderableWidget(new EditBox(this.font, x + 15, y + 70, w - 30, 60, Component.empty()));
        this.newsContentInput.setMaxLength(500);
        this.newsContentInput.setHint(Component.translatable("screen.intelligentvillagers.stock_exchange.news_hint"));

        this.imageIdInput = this.addRenderableWidget(new EditBox(this.font, x + 15, y + 145, 150, 20, Component.empty()));
        this.imageIdInput.setHint(Component.translatable("screen.intelligentvillagers.stock_exchange.image_hint"));
        // The value is set before the responder is attached, so filling in the saved id does not
        // trigger the responder.
        this.imageIdInput.setValue(selectedNewsImageId);
        // Typing an image id by hand updates selectedNewsImageId directly, which the live preview
        // in renderCreateNews and the publish button both read.
        this.imageIdInput.setResponder(val -> selectedNewsImageId = val);

        this.cycleImagesButton = this.addRenderableWidget(Button
                .builder(Component.literal("↻"), btn -> {
                    // Steps to the next image in the portrait library and does nothing if the
                    // library is empty.
                    List<PortraitImageLibrary.PortraitImage> all = PortraitImageLibrary.getInstance().getAllImages();
                    if (!all.isEmpty()) {
                        int cur = -1;
                        // Finds the position of the current id; if it is not in the library, cur
                        // stays -1, so the next step picks index 0.
                        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(selectedNewsImageId)) { cur = i; break; }
                        // The modulo wraps back to the start: with three images and the current
                        // one at index 2, (2 + 1) % 3 selects index 0.
                        selectedNewsImageId = all.get((cur + 1) % all.size()).id;
                        this.imageIdInput.setValue(selectedNewsImageId);
                    }
                }).bounds(x + 170, y + 145, 24, 20).build());

        this.postNewsButton = this.addRenderableWidget(Button
                .builder(Component.translatable("screen.intelligentvillagers.stock_exchange.publish"), btn -> {
                    // The news is attached to the selected stock and sent with the title, content
                    // and image id as they stand. The overlay closes only when a stock was
                    // selected; otherwise the click does nothing.
                    String id = getSelectedStockId();
                    if (id != null) {
                        IVNetwork.sendToServer(new PostCityNewsC2S(id,
                                newsTitleInput.getValue(), newsContentInput.getValue(), selectedNewsImageId));
                        showCreateNews = false;
                    }
                }).bounds(x + w / 2 - 60, y + h - 35, 120, 20).build());
    }

    // ── rendering ─────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws all visible widgets first; the tab content and overlays are then
        // drawn over them, so overlays cover the main panel's widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Visibility is recomputed from menu and overlay state every frame, which is why button
        // callbacks only change state and never toggle widgets themselves.
        updateButtonVisibility();

        // (main background is drawn in renderBg())

        // Title row
        graphics.drawString(this.font,
                Component.translatable("iv.draw.stock_exchange.6_lborse"),
                this.leftPos + PAD + 2, this.topPos + 7, 0xFFFFFF, false);

        // The balance is right-aligned by measuring the formatted text, so it keeps PAD + 2 px
        // from the right edge whatever its length.
        String balText = "Guthaben: §e" + OnlineSafeCurrencyV39.format(this.menu.playerBalance);
        graphics.drawString(this.font, balText,
                this.leftPos + this.imageWidth - this.font.width(balText) - PAD - 2,
                this.topPos + 7, 0xFFFFFF, false);

        // Thin separator line below the tab row
        int sepY = this.topPos + TAB_Y_OFFSET + TAB_H + 2;
        graphics.fill(this.leftPos + PAD, sepY, this.leftPos + this.imageWidth - PAD, sepY + 1, 0x33FFD700);

        // ── tab content ───────────────────────────────────────────────────────
        switch (this.menu.selectedTab) {
            // Only these four tab values draw anything; any other value in selectedTab leaves the
            // content area empty.
            case "market"    -> renderMarketTab(graphics, mouseX, mouseY);
            case "portfolio" -> renderPortfolioTab(graphics, mouseX, mouseY);
            case "orders"    -> renderOrdersTab(graphics, mouseX, mouseY);
            case "mycity"    -> renderMyCityTab(graphics, mouseX, mouseY);
        }

        // ── overlays ─────────────────────────────────────────────────────────
        if (showNewsArchive) renderLargeNewsArchive(graphics, mouseX, mouseY);
        // The composer is drawn after the archive, so if both flags were set the composer would be
        // on top.
        if (showCreateNews)  renderCreateNews(graphics, mouseX, mouseY);
    }

    /**
     * Counts client ticks while the screen is open and requests a chart and data refresh every 100
     * ticks (every five seconds at the usual 20 ticks per second), using the current timeframe and
     * selected stock.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        if (++tickCounter >= 100) { tickCounter = 0; requestChartUpdate(); }
    }

    // ── button visibility ─────────────────────────────────────────────────────

    private void updateButtonVisibility() {
        // The four view flags are worked out once per frame. chart means the market tab with a
        // category chosen and the list off, which is the single-stock view.
        boolean dialog = showNewsArchive || showCreateNews;
        boolean market = this.menu.selectedTab.equals("market");
        boolean list   = this.menu.showStockList;
        boolean chart  = market && !list && !this.menu.selectedCategory.isEmpty();
        boolean mycity = this.menu.selectedTab.equals("mycity");

        // tabs
        tabMarketButton.visible    = !dialog;
        tabPortfolioButton.visible = !dialog;
        tabOrdersButton.visible    = !dialog;
        tabMyCityButton.visible    = !dialog;

        // category row
        categoryResourceButton.visible   = market && this.menu.selectedCategory.isEmpty() && !dialog;
        categoryFictionalButton.visible  = market && this.menu.selectedCategory.isEmpty() && !dialog;
        categoryCityButton.visible       = market && this.menu.selectedCategory.isEmpty() && !dialog;

        // toolbar
        backButton.visible        = (market && list || chart) && !dialog;
        whitepaperButton.visible  = chart && !dialog;
        // Creating a city stock is offered only in the stock list of the CITY category.
        createStockButton.visible = market && list && this.menu.selectedCategory.equals("CITY") && !dialog;

        // trading
        sharesInput.visible         = chart && !dialog;
        limitPriceInput.visible     = chart && !dialog;
        buyButton.visible           = chart && !dialog;
        sellButton.visible          = chart && !dialog;
        placeLimitBuyButton.visible = chart && !dialog;
        placeLimitSellButton.visible= chart && !dialog;

        // timeframes
        timeframe1hButton.visible  = chart && !dialog;
        timeframe24hButton.visible = chart && !dialog;
        timeframe7dButton.visible  = chart && !dialog;
        timeframe30dButton.visible = chart && !dialog;

        // news overlays
        if (newsTitleInput != null) {
            // The composer widgets exist only after the composer has been opened once, hence the
            // null check on the first of them; all five are created together, so checking one
            // covers them all.
            newsTitleInput.visible   = showCreateNews;
            newsContentInput.visible = showCreateNews;
            imageIdInput.visible     = showCreateNews;
            cycleImagesButton.visible= showCreateNews;
            postNewsButton.visible   = showCreateNews;
        }

        // The management tab's news buttons and the chart's side archive button are shown in
        // different views, though they open the same archive overlay.
        archiveButton.visible  = mycity && !dialog;
        newNewsButton.visible  = mycity && !dialog;
        // The side archive button is visible in every chart view, but renderStockChart moves it
        // into the news card only when the stock has news; otherwise it keeps its last position.
        sideArchiveButton.visible = chart && !dialog;
        closeArchiveButton.visible = showNewsArchive;
        cancelNewsButton.visible   = showCreateNews;
        // The whitepaper editor is shown on the management tab even when the selected stock is not
        // a city stock; renderMyCityTab only moves it into the stats panel when a city stock's
        // stats are drawn.
        whitepaperInput.visible      = mycity && !dialog;
        saveWhitepaperButton.visible = mycity && !dialog;
    }

    // ── MARKET TAB ────────────────────────────────────────────────────────────

    private void renderMarketTab(GuiGraphics graphics, int mouseX, int mouseY) {
        // Picks one of three market views from two menu flags: no category shows the category
        // choice, a category with the list on shows the list, and a category with the list off
        // shows the chart.
        if (this.menu.selectedCategory.isEmpty())
            renderCategorySelection(graphics);
        else if (this.menu.showStockList)
            renderStockList(graphics, mouseX, mouseY);
        else
            renderStockChart(graphics);
    }

    /**
     * Draws the headings and a short description under each category button; the buttons
     * themselves are widgets created in init.
     */
    private void renderCategorySelection(GuiGraphics g) {
        int headingY = this.topPos + HEADING_Y_OFFSET;
        int centerX = this.leftPos + this.imageWidth / 2;

        g.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.stock_exchange.fictional_disclaimer").getString(),
                centerX, headingY - 12, 0xFFE0A04A);

        g.drawCenteredString(this.font,
                Component.translatable("iv.draw.stock_exchange.6_lkategorie_wahlen"),
                centerX, headingY, 0xFFFFD700);

        int catAreaW = this.imageWidth - PAD * 2;
        int gap = 4;
        // Repeats the category button width from init so each description is centred under its
        // button; with a 384 px area the centres are at leftPos + 70, 199 and 328.
        int catW = (catAreaW - gap * 2) / 3;
        // The descriptions sit 26 px below the top of the category row, just under the 22 px
        // buttons.
        int descY = this.topPos + CATEGORY_Y_OFFSET + 26;

        int descColor = 0x888888;
        g.drawCenteredString(this.font,
                Component.translatable("iv.draw.stock_exchange.7gold_eisen_diamanten"),
                this.leftPos + PAD + catW / 2, descY, descColor);
        g.drawCenteredString(this.font,
                Component.translatable("iv.draw.stock_exchange.7redstone_netherite"),
                this.leftPos + PAD + catW + gap + catW / 2, descY, descColor);
        g.drawCenteredString(this.font,
                Component.translatable("iv.draw.stock_exchange.7spieler_stadte"),
                this.leftPos + PAD + (catW + gap) * 2 + catW / 2, descY, descColor);
    }

    /**
     * Draws the stocks of the chosen category as 20 px rows with name, formatted price and the
     * player's holding. Rows outside the visible window are skipped through scrollOffset, and
     * mouseClicked uses the same geometry to find the clicked row.
     */
    private void renderStockList(GuiGraphics g, int mouseX, int mouseY) {
        List<String> filtered = getFilteredStocks();
        int headerY = this.topPos + CONTENT_Y_OFFSET;
        int nameCol  = this.leftPos + PAD + 6;
        // Column x positions are fractions of the panel width: price at 2/5 and holdings at 3/4,
        // so with imageWidth 400 they fall at leftPos + 160 and 300.
        int priceCol = this.leftPos + this.imageWidth * 2 / 5;
        int ownedCol = this.leftPos + this.imageWidth * 3 / 4;

        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_laktie"), nameCol, headerY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_lpreis"), priceCol, headerY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_lbesitz"), ownedCol, headerY, 0xAAAAAA);

        // The list starts 13 px under the header, below the thin divider drawn 1 to 2 px above it.
        int listTop = headerY + 13;
        g.fill(this.leftPos + PAD, listTop - 2, this.leftPos + this.imageWidth - PAD, listTop - 1, 0x33FFFFFF);

        int contentBottom = this.topPos + this.imageHeight - PAD;
        int rowH = 20;
        // Number of whole rows that fit between the list top and PAD above the panel bottom; a
        // partial row at the bottom is not drawn.
        int maxVisible = (contentBottom - listTop) / rowH;

        // Draws at most maxVisible rows starting at scrollOffset. For example, 12 stocks, 8
        // visible rows and scrollOffset 4 draws indices 4 through 11.
        for (int i = scrollOffset; i < Math.min(filtered.size(), scrollOffset + maxVisible); i++) {
            int listY = listTop + (i - scrollOffset) * rowH;
            String sid = filtered.get(i);
            int idx = this.menu.stockIds.indexOf(sid);
            // The filtered ids come from stockIds, so this lookup finds them; the guard only skips
            // an id that is no longer present.
            if (idx < 0) continue;

            boolean hovered = mouseX >= this.leftPos + PAD && mouseX <= this.leftPos + this.imageWidth - PAD
                    && mouseY >= listY && mouseY < listY + rowH;

            // Zebra stripes follow the absolute list index, so a row keeps its stripe shade while
            // the list scrolls.
            if (i % 2 == 0)
                g.fill(this.leftPos + PAD, listY, this.leftPos + this.imageWidth - PAD, listY + rowH, 0x0DFFFFFF);
            if (hovered)
                g.fill(this.leftPos + PAD, listY, this.leftPos + this.imageWidth - PAD, listY + rowH, 0x22FFD700);

            g.drawString(this.font, this.menu.stockNames.get(idx), nameCol, listY + 6, 0xFFFFFF);
            g.drawString(this.font,
                    OnlineSafeCurrencyV39.format(this.menu.currentPrices.get(idx).longValue()),
                    priceCol, listY + 6, 0xFFD700);

            // Holdings are looked up by stock id with 0.0 as the default, and only positive
            // holdings get the green tick and amount.
            double owned = this.menu.playerPortfolio.getOrDefault(sid, 0.0);
            if (owned > 0)
                g.drawString(this.font, "§a✓ " + String.format("%.1f", owned),
                        ownedCol, listY + 6, 0x00FF00);
        }

        // The "first-last / total" range is drawn only when the list does not fit; with
        // scrollOffset 4, 8 visible rows and 12 stocks it reads 5-12 / 12.
        if (filtered.size() > maxVisible)
            g.drawString(this.font,
                    "§7" + (scrollOffset + 1) + "-" + Math.min(filtered.size(), scrollOffset + maxVisible) + " / " + filtered.size(),
                    this.leftPos + this.imageWidth - PAD - 60, headerY, 0x888888);
    }

    /**
     * Draws the single-stock view: heading, price chart on the left, a news card on the right,
     * then a price, holdings and value line above the timeframe buttons. It returns early, drawing
     * nothing, when no stock is selected or the id is no longer in stockIds.
     */
    private void renderStockChart(GuiGraphics g) {
        String id = getSelectedStockId();
        if (id == null) return;
        int idx = this.menu.stockIds.indexOf(id);
        if (idx < 0) return;

        // Heading
        int contentY = this.topPos + CONTENT_Y_OFFSET;
        g.drawCenteredString(this.font,
                "§f§l" + this.menu.stockNames.get(idx),
                this.leftPos + this.imageWidth / 2, contentY, 0xFFFFFF);

        // Layout rows from top to bottom:
        //   contentY+14 : chart (left) and news card (right)
        //   priceInfoY  : price / holdings / value line
        //   tfY         : timeframe buttons (placed in init)
        //   topRowY     : trade inputs + buy/sell (placed in init)
        //   bottomRowY  : limit buttons (placed in init)

        int newsW  = Math.min(140, this.imageWidth / 4);
        int chartX = this.leftPos + PAD;
        int chartY = contentY + 14;   // leave room for heading
        // The chart takes the remaining width after the news card and three paddings: left edge,
        // gap between chart and card, and right edge.
        int chartW = this.imageWidth - newsW - PAD * 3;

        // Space the chart out so it leaves room for the rows at the bottom.
        int gap      = 4;
        int btnH     = 20;
        // These rows repeat the arithmetic in init so the chart ends above the widgets placed
        // there; changing one without the other makes the chart overlap the buttons.
        int bottomRowY = this.topPos + this.imageHeight - PAD - btnH;          // limit rows
        int topRowY    = bottomRowY - btnH - gap;                          // buy/sell row
        int tfY        = topRowY - btnH - gap * 2;                         // timeframe row
        int priceInfoY = tfY - 14;                                         // price/qty line
        // The chart fills the space from its top down to 4 px above the price line, because
        // priceInfoY is tfY - 14 and the chart ends at priceInfoY - 4.
        int chartH     = priceInfoY - 4 - chartY;                         // fill chart area

        // Keeps at least 40 px of chart on a very short screen, even if it then reaches into the
        // price line and button rows.
        if (chartH < 40) chartH = 40;

        // The news card below uses the same top and height as the chart, so the two panels line
        // up.
        renderChart(g, chartX, chartY, chartW, chartH);

        // news card
        int nx = this.leftPos + this.imageWidth - newsW - PAD;
        int ny = chartY;
        int nw = newsW;
        int nh = chartH;
        g.fill(nx, ny, nx + nw, ny + nh, 0xCC111111);
        g.renderOutline(nx, ny, nw, nh, 0x33FFFFFF);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.6_lnews"), nx + 6, ny + 4, 0xFFFFFF);

        // News image + title + text
        if (this.menu.currentNewsTags.size() > idx) {
            // The news tag list is indexed like stockIds, and the size check above keeps this
            // lookup in range. An empty or null tag shows the "no news" text instead.
            CompoundTag tag = this.menu.currentNewsTags.get(idx);
            if (tag != null && !tag.isEmpty()) {
                String img = tag.getString("imageId");
                int toff = 6;
                // When the image texture resolves, the title moves right of the square thumbnail
                // (at most 44 px) by the image size plus 10 px; otherwise it starts 6 px from the
                // card edge.
                if (!img.isEmpty()) {
                    ResourceLocation tex = PortraitImageLibrary.getInstance().getOrCreateTexture(img);
                    if (tex != null) {
                        int imgSize = Math.min(44, nw - 12);
                        g.blit(tex, nx + 6, ny + 18, 0.0F, 0.0F, imgSize, imgSize, imgSize, imgSize);
                        // Only the title is shifted by the image; the content lines always start
                        // at ny + 50, below a 44 px thumbnail drawn from ny + 18.
                        toff = imgSize + 10;
                    }
                }
                g.drawString(this.font, "§e" + tag.getString("title"), nx + toff, ny + 18, 0xFFFFFF);
                String content = tag.getString("content");
                List<FormattedCharSequence> lines =
                        this.font.split(Component.literal(content), nw - 12);
                // Lines of content that fit above the bottom of the card, which is kept free for
                // the archive button; a 150 px card gives (150 - 70) / 10 = 8 lines of 10 px each.
                int maxLines = (nh - 70) / 10;
                for (int i = 0; i < Math.min(lines.size(), maxLines); i++)
                    g.drawString(this.font, lines.get(i), nx + 6, ny + 50 + i * 10, 0xCCCCCC, false);

                // The archive button is moved to the card's bottom-left corner here, so it only
                // lands inside the card when the stock has news.
                sideArchiveButton.setPosition(nx + 6, ny + nh - 22);
            } else {
                g.drawCenteredString(this.font,
                        Component.translatable("screen.intelligentvillagers.stock.no_news").getString(),
                        nx + nw / 2, ny + nh / 2 - 4, 0x666666);
            }
        }

        // price / quantity info line (above timeframe buttons)
        g.drawString(this.font,
                "§ePreis: §f" + OnlineSafeCurrencyV39.format(this.menu.currentPrices.get(idx).longValue()),
                this.leftPos + PAD, priceInfoY, 0xFFFFFF);

        // Holdings line and value line are placed at fixed x offsets of 140 and 280 px from the
        // left padding, independent of panel width.
        double owned = this.menu.playerPortfolio.getOrDefault(id, 0.0);
        g.drawString(this.font,
                "§7Besitz: §f" + String.format("%.2f Stk.", owned),
                this.leftPos + PAD + 140, priceInfoY, 0xFFFFFF);
        if (owned > 0) {
            // The value is shares times price, truncated toward zero to whole currency units: 2.5
            // shares at a price of 101 gives 252.
            long value = (long)(owned * this.menu.currentPrices.get(idx).doubleValue());
            g.drawString(this.font, "§7Wert: §e" + OnlineSafeCurrencyV39.format(value),
                    this.leftPos + PAD + 280, priceInfoY, 0xFFFFFF);
        }

        // ── separators ───────────────────────────────────────────────────────
        g.fill(this.leftPos + PAD, tfY - 4, this.leftPos + this.imageWidth - PAD, tfY - 3, 0x22FFFFFF);
    }

    // ── PORTFOLIO TAB ─────────────────────────────────────────────────────────

    private void renderPortfolioTab(GuiGraphics g, int mx, int my) {
        // Lists every holding of the player with amount and value, and a footer with the total;
        // mouseClicked walks the same map in the same order to turn a row click into a chart.
        g.drawCenteredString(this.font,
                Component.translatable("iv.draw.stock_exchange.6_lmein_portfolio"),
                this.leftPos + this.imageWidth / 2, this.topPos + HEADING_Y_OFFSET, 0xFFFFD700);

        int contentY = this.topPos + HEADING_Y_OFFSET + 16;
        // With nothing held, only the placeholder is drawn and the column headers are skipped.
        if (this.menu.playerPortfolio.isEmpty()) {
            g.drawCenteredString(this.font,
                    Component.translatable("screen.intelligentvillagers.stock.no_stocks").getString(),
                    this.leftPos + this.imageWidth / 2, contentY + 40, 0xAAAAAA);
            return;
        }

        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_laktie"),
                this.leftPos + PAD + 4, contentY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_lanzahl"),
                this.leftPos + this.imageWidth / 3, contentY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_lwert"),
                this.leftPos + this.imageWidth * 2 / 3, contentY, 0xAAAAAA);

        contentY += 12;
        g.fill(this.leftPos + PAD, contentY - 2, this.leftPos + this.imageWidth - PAD, contentY - 1, 0x33FFFFFF);

        // Rows are 18 px high, narrower than the 20 px market list rows, and the mouseClicked
        // portfolio branch uses the same height.
        int rowH = 18, i = 0;
        long totalValue = 0;
        // Row order is the map's iteration order; rows are not limited or scrolled, so a long
        // portfolio can run past the bottom of the panel.
        for (var entry : this.menu.playerPortfolio.entrySet()) {
            int entryY = contentY + i * rowH;
            int idx = this.menu.stockIds.indexOf(entry.getKey());
            String name = idx >= 0 ? this.menu.stockNames.get(idx) : entry.getKey();

            if (i % 2 == 0)
                g.fill(this.leftPos + PAD, entryY, this.leftPos + this.imageWidth - PAD, entryY + rowH, 0x0DFFFFFF);
            boolean hovered = mx >= this.leftPos + PAD && mx <= this.leftPos + this.imageWidth - PAD
                    && my >= entryY && my < entryY + rowH;
            if (hovered)
                g.fill(this.leftPos + PAD, entryY, this.leftPos + this.imageWidth - PAD, entryY + rowH, 0x22FFD700);

            g.drawString(this.font, "§f" + name, this.leftPos + PAD + 4, entryY + 5, 0xFFFFFF);
            g.drawString(this.font, "§e" + String.format("%.2f", entry.getValue()),
                    this.leftPos + this.imageWidth / 3, entryY + 5, 0xFFFFFF);

            // A holding whose stock is no longer in stockIds is still listed, showing its raw id
            // as the name, but gets no value and does not count toward the total.
            if (idx >= 0 && idx < this.menu.currentPrices.size()) {
                // Value is truncated to whole units before it is added, so the total is a sum of
                // truncated row values: two rows of 10.9 each add up to 20, not 21.
                long val = (long)(entry.getValue() * this.menu.currentPrices.get(idx).doubleValue());
                totalValue += val;
                g.drawString(this.font, "§e" + OnlineSafeCurrencyV39.format(val),
                        this.leftPos + this.imageWidth * 2 / 3, entryY + 5, 0xFFFFFF);
            }
            i++;
        }

        // The footer is placed 8 px after the last row, so its position follows the number of
        // holdings.
        int footerY = contentY + i * rowH + 8;
        g.fill(this.leftPos + PAD, footerY - 2, this.leftPos + this.imageWidth - PAD, footerY - 1, 0x44FFD700);
        g.drawString(this.font, "§6§lGesamtwert: §e§l" + OnlineSafeCurrencyV39.format(totalValue),
                this.leftPos + PAD + 4, footerY + 4, 0xFFFFFF);
    }

    // ── ORDERS TAB ────────────────────────────────────────────────────────────

    private void renderOrdersTab(GuiGraphics g, int mx, int my) {
        // Lists the player's open limit orders as type, stock name, target price and share count
        // in 18 px rows, matching the hit-testing of the orders branch in mouseClicked.
        g.drawCenteredString(this.font,
                Component.translatable("iv.draw.stock_exchange.6_lmeine_limit_orders"),
                this.leftPos + this.imageWidth / 2, this.topPos + HEADING_Y_OFFSET, 0xFFFFD700);

        int contentY = this.topPos + HEADING_Y_OFFSET + 16;
        if (this.menu.playerLimitOrders.isEmpty()) {
            g.drawCenteredString(this.font,
                    Component.translatable("screen.intelligentvillagers.stock.no_orders").getString(),
                    this.leftPos + this.imageWidth / 2, contentY + 40, 0xAAAAAA);
            return;
        }

        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_ltyp"),
                this.leftPos + PAD + 4, contentY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_laktie"),
                this.leftPos + PAD + 55, contentY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_lzielpreis"),
                this.leftPos + this.imageWidth / 2, contentY, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7_lmenge"),
                this.leftPos + this.imageWidth - PAD - 80, contentY, 0xAAAAAA);

        contentY += 12;
        g.fill(this.leftPos + PAD, contentY - 2, this.leftPos + this.imageWidth - PAD, contentY - 1, 0x33FFFFFF);

        int rowH = 18;
        // Every order gets a row with no scrolling; an order for an unknown stock id shows the id
        // itself as its name.
        for (int i = 0; i < this.menu.playerLimitOrders.size(); i++) {
            LimitOrder order = this.menu.playerLimitOrders.get(i);
            int entryY = contentY + i * rowH;
            int idx = this.menu.stockIds.indexOf(order.getStockId());
            String name = idx >= 0 ? this.menu.stockNames.get(idx) : order.getStockId();

            if (i % 2 == 0)
                g.fill(this.leftPos + PAD, entryY, this.leftPos + this.imageWidth - PAD, entryY + rowH, 0x0DFFFFFF);
            boolean hovered = mx >= this.leftPos + PAD && mx <= this.leftPos + this.imageWidth - PAD
                    && my >= entryY && my < entryY + rowH;
            if (hovered)
                g.fill(this.leftPos + PAD, entryY, this.leftPos + this.imageWidth - PAD, entryY + rowH, 0x22FFD700);

            // The order direction is shown as a colour-coded word, green for buy orders and red
            // for sell orders.
            String type = order.isBuyOrder() ? "§aKAUF" : "§cVERK";
            g.drawString(this.font, type, this.leftPos + PAD + 4, entryY + 5, 0xFFFFFF);
            g.drawString(this.font, "§f" + name, this.leftPos + PAD + 55, entryY + 5, 0xFFFFFF);
            g.drawString(this.font, "§e" + OnlineSafeCurrencyV39.format(order.getTargetPrice()),
                    this.leftPos + this.imageWidth / 2, entryY + 5, 0xFFFFFF);
            g.drawString(this.font, "§f" + String.format("%.1f", order.getShares()),
                    this.leftPos + this.imageWidth - PAD - 80, entryY + 5, 0xFFFFFF);
        }
    }

    // ── MY CITY TAB ───────────────────────────────────────────────────────────

    private void renderMyCityTab(GuiGraphics g, int mx, int my) {
        // The management page only applies to stocks whose id starts with "city_", the same prefix
        // refreshMyCityView builds from the player's city id; for any other selection a centred
        // notice is drawn instead.
        String id = this.menu.getSelectedStockId();
        if (id == null || !id.startsWith("city_")) {
            g.drawCenteredString(this.font,
                    Component.translatable("screen.intelligentvillagers.stock.no_city_stock").getString(),
                    this.leftPos + this.imageWidth / 2, this.topPos + this.imageHeight / 2, 0xAAAAAA);
            return;
        }

        int headingY = this.topPos + HEADING_Y_OFFSET;
        g.drawString(this.font,
                "§6§lVERWALTUNG: §f" + this.menu.getSelectedStockName(),
                this.leftPos + PAD, headingY, 0xFFFFFF);

        // The content area is split into two equal halves with padding on both sides and between
        // them: news on the left and market stats on the right.
        int newsW = (this.imageWidth - PAD * 3) / 2;
        int nx = this.leftPos + PAD;
        int ny = headingY + 28;
        // Both panels reach from 28 px below the heading down to PAD above the panel bottom,
        // leaving a strip above them for the archive and new-news buttons.
        int nh = this.topPos + this.imageHeight - PAD - ny;

        // Buttons: archive & new-news sit above the news card
        archiveButton.setPosition(nx, ny - 20);
        // The new-news button sits 66 px right of the panel edge, beside the 60 px archive button.
        newNewsButton.setPosition(nx + 66, ny - 20);

        g.fill(nx, ny, nx + newsW, ny + nh, 0xCC111111);
        g.renderOutline(nx, ny, newsW, nh, 0x33FFFFFF);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.6_laktuelle_news"), nx + 6, ny + 4, 0xFFFFFF);

        // The news card needs the stock in stockIds and a news tag at the same index; if either is
        // missing the card stays empty apart from its heading.
        int idx = this.menu.stockIds.indexOf(id);
        if (idx >= 0 && this.menu.currentNewsTags.size() > idx) {
            CompoundTag tag = this.menu.currentNewsTags.get(idx);
            if (tag != null && !tag.isEmpty()) {
                String img = tag.getString("imageId");
                int cy = ny + 20;
                if (!img.isEmpty()) {
                    ResourceLocation tex = PortraitImageLibrary.getInstance().getOrCreateTexture(img);
                    if (tex != null) {
                        int imgW = Math.min(newsW - 12, 140);
                        // The image is capped at 140 px wide and at 70 px or a third of the panel
                        // height, and the title is pushed below it by its height plus 4 px.
                        int imgH = Math.min(70, nh / 3);
                        g.blit(tex, nx + 6, ny + 20, 0.0F, 0.0F, imgW, imgH, imgW, imgH);
                        cy += imgH + 4;
                    }
                }
                g.drawString(this.font, "§l" + tag.getString("title"), nx + 6, cy, 0xFFFFFF);
                List<FormattedCharSequence> lines =
                        this.font.split(Component.literal(tag.getString("content")), newsW - 12);
                // Remaining lines that fit under the title, keeping 16 px at the bottom; with a
                // panel bottom 150 px below cy that is (150 - 16) / 10 = 13 lines.
                int maxLines = (ny + nh - cy - 16) / 10;
                for (int i = 0; i < Math.min(lines.size(), maxLines); i++)
                    g.drawString(this.font, lines.get(i), nx + 6, cy + 12 + i * 10, 0xCCCCCC, false);
            } else {
                g.drawCenteredString(this.font,
                        Component.translatable("screen.intelligentvillagers.stock.no_news_available").getString(),
                        nx + newsW / 2, ny + nh / 2, 0x666666);
            }
        }

        // ── right panel: market stats ─────────────────────────────────────────
        int sx = nx + newsW + PAD;
        // The stats panel fills the remaining width; with the news width rounded down it can be
        // one pixel wider than the news panel.
        int sw = this.imageWidth - newsW - PAD * 3;
        g.fill(sx, ny, sx + sw, ny + nh, 0xCC111111);
        g.renderOutline(sx, ny, sw, nh, 0x33FFFFFF);

        // Stats are drawn only when availableShares has an entry for the stock, and the whitepaper
        // editor is only repositioned inside this block.
        if (idx >= 0 && idx < this.menu.availableShares.size()) {
            g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.e_lmarkt_status"), sx + 8, ny + 6, 0xFFFFD700);
            g.fill(sx + 8, ny + 18, sx + sw - 8, ny + 19, 0x44FFD700);

            int ly = ny + 24;
            g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7verfugbare_aktien"), sx + 8, ly, 0xCCCCCC);
            g.drawString(this.font, "§e" + String.valueOf(this.menu.availableShares.get(idx)), sx + sw / 2, ly, 0xFFFFFF);

            ly += 14;
            g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7gesamt_aktien"), sx + 8, ly, 0xCCCCCC);
            g.drawString(this.font, "§e" + String.valueOf(this.menu.totalShares.get(idx)), sx + sw / 2, ly, 0xFFFFFF);

            ly += 14;
            if (idx < this.menu.currentPrices.size()) {
                g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7aktueller_kurs"), sx + 8, ly, 0xCCCCCC);
                g.drawString(this.font, "§e" + OnlineSafeCurrencyV39.format(this.menu.currentPrices.get(idx).longValue()), sx + sw / 2, ly, 0xFFFFFF);
                ly += 14;

                // Market capitalisation is price times total shares, truncated to whole units, so
                // a price of 12.5 and 1000 shares gives 12500.
                long marketCap = (long)(this.menu.currentPrices.get(idx).doubleValue() * this.menu.totalShares.get(idx).doubleValue());
                g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7marktkapitalisierung"), sx + 8, ly, 0xCCCCCC);
                g.drawString(this.font, "§e" + OnlineSafeCurrencyV39.format(marketCap), sx + sw / 2, ly, 0xFFFFFF);
                ly += 14;
            }

            // whitepaper editor
            int wpY = ly + 10;
            g.fill(sx + 8, wpY - 2, sx + sw - 8, wpY - 1, 0x44FFD700);
            g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.6_lwhitepaper"), sx + 8, wpY + 2, 0xFFFFD700);
            g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7beschreibung_zur_stadt_aktie"), sx + 8, wpY + 14, 0x888888);

            int inputW = sw - 16;
            // The editor and save button are moved and stretched to the stats panel's inner width
            // each frame, so they follow the panel when the screen size changes.
            this.whitepaperInput.setPosition(sx + 8, wpY + 28);
            this.whitepaperInput.setWidth(inputW);
            this.saveWhitepaperButton.setPosition(sx + 8, wpY + 52);
            this.saveWhitepaperButton.setWidth(inputW);
        }
    }

    // ── OVERLAYS ─────────────────────────────────────────────────────────────

    private void renderLargeNewsArchive(GuiGraphics g, int mx, int my) {
        // Draws a centred archive box over a darkened screen, listing past news of the selected
        // stock from newest entries as stored, one 34 px block each with date, title and shortened
        // content.
        int w = Math.min(500, this.imageWidth - 20);
        int h = Math.min(350, this.imageHeight - 20);
        int x = (this.width  - w) / 2;
        int y = (this.height - h) / 2;

        // The full-screen translucent fill dims everything drawn before, including the main
        // panel's widgets, which is why the close button is drawn again explicitly below.
        g.fill(0, 0, this.width, this.height, 0xCC000000);
        g.fill(x, y, x + w, y + h, 0xFF151515);
        g.renderOutline(x, y, w, h, 0xFFFFD700);
        g.drawCenteredString(this.font, Component.translatable("iv.draw.stock_exchange.6_lnews_archiv"), x + w / 2, y + 10, 0xFFFFD700);
        g.fill(x + 10, y + 24, x + w - 10, y + 25, 0x44FFD700);

        // The archive list is indexed by selectedStockIndex directly and must line up with
        // stockIds; out of range, the box is drawn empty.
        int idx = this.menu.selectedStockIndex;
        if (idx >= 0 && idx < this.menu.archiveTags.size()) {
            ListTag archive = this.menu.archiveTags.get(idx);
            int entryH = 34;
            // Entries that fit in the box below the 32 px title strip; a 350 px box holds (350 -
            // 44) / 34 = 9 entries, and the rest are not shown.
            int maxEntries = (h - 44) / entryH;
            for (int i = 0; i < Math.min(archive.size(), maxEntries); i++) {
                CompoundTag news = archive.getCompound(i);
                int ey = y + 32 + i * entryH;
                g.fill(x + 10, ey, x + w - 10, ey + entryH - 4, 0xFF222222);
                String title = news.getString("title");
                // The timestamp is read as epoch milliseconds and shown as day, month, hour and
                // minute in the client's default time zone; the year is left out.
                String date  = new SimpleDateFormat("dd.MM HH:mm").format(new Date(news.getLong("timestamp")));
                g.drawString(this.font, "§8[" + date + "] §e§l" + title, x + 16, ey + 4, 0xFFFFFF);
                String content = news.getString("content");
                // Content is cut to a character count estimated at 6 px per character: a 500 px
                // box allows (500 - 36) / 6 = 77 characters, so longer text keeps 74 characters
                // plus an ellipsis.
                int maxLen = (w - 36) / 6;
                if (content.length() > maxLen) content = content.substring(0, maxLen - 3) + "...";
                g.drawString(this.font, "§7" + content, x + 16, ey + 16, 0xAAAAAA);
            }
        }

        closeArchiveButton.setPosition(x + w - 25, y + 6);
        // Rendering the button here puts it above the dimming fill; without this call it would be
        // drawn only by super.render, underneath the overlay.
        closeArchiveButton.render(g, mx, my, 0.0F);
    }

    private void renderCreateNews(GuiGraphics g, int mx, int my) {
        // Draws the composer frame, labels and image preview over a darkened screen, then redraws
        // the composer widgets on top so they stay visible and usable above the dimming fill.
        int w = Math.min(360, this.imageWidth - 40);
        int h = 240;
        int x = (this.width  - w) / 2;
        int y = (this.height - h) / 2;

        g.fill(0, 0, this.width, this.height, 0xCC000000);
        g.fill(x, y, x + w, y + h, 0xFF111111);
        g.renderOutline(x, y, w, h, 0xFF00AA00);
        g.drawCenteredString(this.font, Component.translatable("iv.draw.stock_exchange.a_lneue_nachricht"), x + w / 2, y + 10, 0x00FF00);
        g.fill(x + 10, y + 24, x + w - 10, y + 25, 0x4400AA00);

        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7uberschrift"), x + 15, y + 30, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7inhalt"), x + 15, y + 60, 0xAAAAAA);
        g.drawString(this.font, Component.translatable("iv.draw.stock_exchange.7bild"), x + 15, y + 135, 0xAAAAAA);

        // The 50 px preview is drawn only when an image id is set and the library returns a
        // texture for it.
        if (!selectedNewsImageId.isEmpty()) {
            ResourceLocation tex = PortraitImageLibrary.getInstance().getOrCreateTexture(selectedNewsImageId);
            if (tex != null) g.blit(tex, x + w - 60, y + 130, 0.0F, 0.0F, 50, 50, 50, 50);
        }

        cancelNewsButton.setPosition(x + 15, y + h - 30);
        // The cancel button is placed at the bottom-left here, while the post button's position
        // comes from initCreateNewsUI; both end up 30 to 35 px above the box's bottom edge.
        cancelNewsButton.render(g, mx, my, 0.0F);
        // Same guard as in updateButtonVisibility: the composer widgets exist only after
        // initCreateNewsUI has run once.
        if (newsTitleInput != null) {
            newsTitleInput.render(g, mx, my, 0.0F);
            newsContentInput.render(g, mx, my, 0.0F);
            imageIdInput.render(g, mx, my, 0.0F);
            cycleImagesButton.render(g, mx, my, 0.0F);
            postNewsButton.render(g, mx, my, 0.0F);
        }
    }

    // ── chart drawing ─────────────────────────────────────────────────────────

    private void renderChart(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF0A0A0A);
        g.renderOutline(x, y, w, h, 0xFF2A2A2A);

        // grid lines
        for (int i = 1; i <= 3; i++) {
            // Three faint horizontal grid lines split the chart into quarters at 25, 50 and 75
            // percent of its height.
            int gy = y + h * i / 4;
            g.fill(x + 1, gy, x + w - 1, gy + 1, 0x0CFFFFFF);
        }

        // A line needs at least two points; with fewer, only the waiting message is drawn inside
        // the empty chart frame.
        if (this.menu.chartData.size() < 2) {
            g.drawCenteredString(this.font,
                    Component.translatable("screen.intelligentvillagers.stock.waiting_data").getString(),
                    x + w / 2, y + h / 2, 0x444444);
            return;
        }

        // Scans the data for its lowest and highest value to scale the vertical axis.
        double min = Double.MAX_VALUE, max = Double.MIN_VALUE;
        for (double d : this.menu.chartData) { min = Math.min(min, d); max = Math.max(max, d); }
        // A flat or nearly flat series gets a range of at least 1, so the padding below still
        // opens a band and the scale never divides by zero.
        double range = max - min; if (range < 1) range = 1;
        // Adds 12 percent of the range above and below, without going under zero. Data from 100 to
        // 200 becomes a scale of 88 to 212, so a value of 150 lands at (150 - 88) / 124 = half the
        // height.
        max += range * 0.12; min = Math.max(0, min - range * 0.12);

        int lastX = -1, lastY = -1;
        int points = this.menu.chartData.size();
        for (int i = 0; i < points; i++) {
            // Points are spread evenly across the width so the first sits at x and the last at x +
            // w; four points on a 300 px chart land at 0, 100, 200 and 300.
            int px = x + i * w / (points - 1);
            // The y value is flipped, because screen y grows downward: min maps to the bottom edge
            // and max to the top.
            int py = y + h - (int)((this.menu.chartData.get(i) - min) / (max - min) * h);
            if (lastX != -1) {
                // Each segment is green when the price did not fall from the previous point and
                // red when it fell, so an unchanged price counts as a rise.
                int color = this.menu.chartData.get(i) >= this.menu.chartData.get(i - 1) ? 0xFF00DD00 : 0xFFDD0000;
                drawLine(g, lastX, lastY, px, py, color);
                // A second line one pixel lower makes each segment two pixels thick.
                drawLine(g, lastX, lastY + 1, px, py + 1, color);
            }
            lastX = px; lastY = py;
        }

        // price labels
        g.drawString(this.font, "§7" + OnlineSafeCurrencyV39.format((long)max), x + 3, y + 2, 0x888888, false);
        // Axis labels show the padded scale, not the raw data extremes: for the 100 to 200 example
        // they read 212 at the top, 88 at the bottom and 150 in the middle.
        g.drawString(this.font, "§7" + OnlineSafeCurrencyV39.format((long)min), x + 3, y + h - 10, 0x888888, false);
        long midPrice = (long) ((max + min) / 2.0);
        g.drawString(this.font, "§7" + OnlineSafeCurrencyV39.format(midPrice), x + 3, y + h / 2 - 4, 0x555555, false);
        // The timeframe label is right-aligned by measuring the plain string, while the drawn text
        // also carries a colour code that adds no width.
        g.drawString(this.font, "§8" + this.menu.chartTimeframe,
                x + w - this.font.width(this.menu.chartTimeframe) - 4, y + 2, 0x555555, false);
    }

    /**
     * Draws a line by stepping along its longer axis one pixel at a time and filling a 1 px square
     * at each step; from (0,0) to (4,2) that is 4 steps, filling (0,0), (1,0), (2,1), (3,1) and
     * (4,2).
     */
    private void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int dx = x2 - x1, dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        // A zero-length segment draws nothing, which also avoids dividing by zero below; adjacent
        // equal points on the chart therefore leave no pixel.
        if (steps == 0) return;
        for (int s = 0; s <= steps; s++) {
            float t = (float) s / steps;
            g.fill(x1 + (int)(dx * t), y1 + (int)(dy * t),
                   x1 + (int)(dx * t) + 1, y1 + (int)(dy * t) + 1, color);
        }
    }

    // ── mouse ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are checked against the list, portfolio and order rows; any click that
        // hits no row, and every other button, goes to the base screen, which handles widgets.
        if (button == 0) {
            // Market stock list: click to open chart
            if (this.menu.selectedTab.equals("market") && this.menu.showStockList) {
                List<String> filtered = getFilteredStocks();
                // The list geometry repeats renderStockList, including the 13 px header gap and 20
                // px rows, so the row found here is the row drawn under the cursor.
                int listTop = this.topPos + CONTENT_Y_OFFSET + 13;
                int rowH = 20, contentBottom = this.topPos + this.imageHeight - PAD;
                int maxVisible = (contentBottom - listTop) / rowH;

                for (int i = scrollOffset; i < Math.min(filtered.size(), scrollOffset + maxVisible); i++) {
                    int listY = listTop + (i - scrollOffset) * rowH;
                    if (mouseX >= this.leftPos + PAD && mouseX <= this.leftPos + this.imageWidth - PAD
                            && mouseY >= listY && mouseY < listY + rowH) {
                        // Selecting a row stores the stock's position in the full stockIds list,
                        // not in the filtered list, and switches to the chart view with fresh
                        // data.
                        this.menu.selectedStockIndex = this.menu.stockIds.indexOf(filtered.get(i));
                        this.menu.showStockList = false;
                        requestChartUpdate();
                        return true;
                    }
                }
            }

            // Portfolio: click holding -> open chart
            if (this.menu.selectedTab.equals("portfolio")) {
                // Portfolio rows start 16 px below the heading plus the 12 px header line, the
                // same position renderPortfolioTab draws them at.
                int contentY = this.topPos + HEADING_Y_OFFSET + 16 + 12;
                int rowH = 18, i = 0;
                // Row index follows the map's iteration order, as in renderPortfolioTab, so both
                // must walk the same map the same way for a click to pick the right holding.
                for (var entry : this.menu.playerPortfolio.entrySet()) {
                    int entryY = contentY + i * rowH;
                    if (mouseX >= this.leftPos + PAD && mouseX <= this.leftPos + this.imageWidth - PAD
                            && mouseY >= entryY && mouseY < entryY + rowH) {
                        this.menu.selectedStockIndex = this.menu.stockIds.indexOf(entry.getKey());
                        // The category must match the stock before switching to the market tab,
                        // because the chart view requires a non-empty category and the back button
                        // then returns to that category's list.
                        selectCategoryOfSelectedStock();
                        this.menu.selectedTab = "market";
                        this.menu.showStockList = false;
                        requestChartUpdate();
                        return true;
                    }
                    i++;
                }
            }

            // Orders: click order -> open chart
            if (this.menu.selectedTab.equals("orders")) {
                // Same row geometry as renderOrdersTab: 18 px rows starting 28 px below the
                // heading.
                int contentY = this.topPos + HEADING_Y_OFFSET + 16 + 12;
                int rowH = 18;
                for (int i = 0; i < this.menu.playerLimitOrders.size(); i++) {
                    int entryY = contentY + i * rowH;
                    if (mouseX >= this.leftPos + PAD && mouseX <= this.leftPos + this.imageWidth - PAD
                            && mouseY >= entryY && mouseY < entryY + rowH) {
                        // Opens the chart of the order's stock; if that id is not in stockIds, the
                        // index becomes -1 and the chart view draws nothing.
                        String sid = this.menu.playerLimitOrders.get(i).getStockId();
                        this.menu.selectedStockIndex = this.menu.stockIds.indexOf(sid);
                        selectCategoryOfSelectedStock();
                        this.menu.selectedTab = "market";
                        this.menu.showStockList = false;
                        requestChartUpdate();
                        return true;
                    }
                }
            }
        }
        // Reached when no row was hit, so widget clicks, text box focus and the container handling
        // still work.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Scrolls the market stock list one row per wheel notch and consumes the event there;
     * elsewhere the base screen handles it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.menu.selectedTab.equals("market") && this.menu.showStockList) {
            List<String> filtered = getFilteredStocks();
            int contentBottom = this.topPos + this.imageHeight - PAD;
            int listTop = this.topPos + CONTENT_Y_OFFSET + 13;
            // Uses the same fit calculation as renderStockList with 20 px rows, so scrolling stops
            // when the last stock is on screen.
            int maxVisible = (contentBottom - listTop) / 20;
            // A positive scrollY, wheel up, moves toward the top and stops at the first row.
            if (scrollY > 0 && scrollOffset > 0) scrollOffset--;
            // Scrolling down stops once the last row is visible: 12 stocks with 8 visible rows
            // allow offsets 0 to 4. When all stocks fit, the bound is zero or negative and
            // scrolling down does nothing.
            if (scrollY < 0 && scrollOffset < filtered.size() - maxVisible) scrollOffset++;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private void requestChartUpdate() {
        // Sends the current timeframe and the selected stock id, or an empty id when nothing valid
        // is selected, for the block at menu.pos.
        String targetId = this.getSelectedStockId();
        PacketDistributor.sendToServer(
                new StockExchangeRequestSyncC2S(this.menu.pos, this.menu.chartTimeframe, targetId != null ? targetId : ""));
    }

    /**
     * Opens the whitepaper screen with this screen as its parent. Each detail is read only if its
     * list reaches the stock's index, falling back to the id, an empty type or zero; an id not in
     * stockIds opens the screen with the id alone.
     */
    private void openWhitepaperView(String id) {
        int idx = this.menu.stockIds.indexOf(id);
        if (idx >= 0) {
            String name  = idx < this.menu.stockNames.size()   ? this.menu.stockNames.get(idx)   : id;
            String type  = idx < this.menu.stockTypes.size()   ? this.menu.stockTypes.get(idx)   : "";
            long   price = idx < this.menu.currentPrices.size()? this.menu.currentPrices.get(idx).longValue(): 0L;
            double avail = idx < this.menu.availableShares.size() ? this.menu.availableShares.get(idx).doubleValue() : 0.0;
            long   total = idx < this.menu.totalShares.size()  ? this.menu.totalShares.get(idx).longValue() : 0L;
            this.minecraft.setScreen(new WhitepaperScreen(this, id, name, type, price, avail, total));
        } else {
            this.minecraft.setScreen(new WhitepaperScreen(this, id));
        }
    }

    /**
     * Looks up the player's city through DiplomacyManager and opens the creation screen with its
     * id as a string; without a city the click does nothing.
     */
    private void openCreateCityStockScreen() {
        UUID cityId = DiplomacyManager.getPlayerCityId(this.minecraft.player.getUUID());
        if (cityId != null)
            this.minecraft.setScreen(new CreateCityStockScreen(this, cityId.toString()));
    }

    /**
     * Turns menu.selectedStockIndex into a stock id, returning null when the index is negative or
     * past the end of stockIds; callers treat null as "no stock selected".
     */
    private String getSelectedStockId() {
        return this.menu.selectedStockIndex >= 0 && this.menu.selectedStockIndex < this.menu.stockIds.size()
                ? this.menu.stockIds.get(this.menu.selectedStockIndex) : null;
    }

    /**
     * Collects, in stockIds order, the ids whose type exactly equals selectedCategory; an empty
     * category or one no type matches gives an empty list.
     */
    private List<String> getFilteredStocks() {
        List<String> res = new ArrayList<>();
        // A stock with no type entry at its index is skipped, so stockTypes shorter than stockIds
        // hides the remaining stocks rather than failing.
        for (int i = 0; i < this.menu.stockIds.size(); i++)
            if (i < this.menu.stockTypes.size() && this.menu.stockTypes.get(i).equals(this.menu.selectedCategory))
                res.add(this.menu.stockIds.get(i));
        return res;
    }

    /**
     * Any parse failure, including an empty box, gives 1.0, so a buy or sell with unreadable input
     * trades one share; zero or negative values are returned as typed and the callers then send
     * nothing.
     */
    private double parseShares() {
        try { return Double.parseDouble(this.sharesInput.getValue()); } catch (Exception e) { return 1.0; }
    }

    /**
     * Returns 0 when the text is not a whole number, which the limit buttons treat as no price.
     */
    private long parseLimitPrice() {
        try { return Long.parseLong(this.limitPriceInput.getValue()); } catch (Exception e) { return 0; }
    }

    /**
     * Sets the market category to the selected stock's type so the chart view has a category; if
     * the index is out of range, the category is left as it was.
     */
    private void selectCategoryOfSelectedStock() {
        int idx = this.menu.selectedStockIndex;
        if (idx >= 0 && idx < this.menu.stockTypes.size()) this.menu.selectedCategory = this.menu.stockTypes.get(idx);
    }

    /**
     * Selects the player's own city stock, whose id is "city_" followed by the city's UUID, and
     * refreshes the chart; if the player has no city or that stock is not listed, the selection is
     * left unchanged.
     */
    private void refreshMyCityView() {
        UUID cityId = DiplomacyManager.getPlayerCityId(this.minecraft.player.getUUID());
        if (cityId != null) {
            String sid = "city_" + cityId.toString();
            int idx = this.menu.stockIds.indexOf(sid);
            if (idx >= 0) { this.menu.selectedStockIndex = idx; requestChartUpdate(); }
        }
    }

    // ── background ────────────────────────────────────────────────────────────

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Main panel body
        g.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight,
                0xF0141414);
        // Outer border
        g.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF3A3A3A);
        // Header accent bar
        g.fill(this.leftPos + 1, this.topPos + 1,
               this.leftPos + this.imageWidth - 1, this.topPos + HEADER_H,
               0x30FFD700);
        // Divider below header
        int divY = this.topPos + HEADER_H;
        // Drawn in layers: translucent panel body, a 1 px border, a gold-tinted header band 26 px
        // high inside the border, and a brighter 1 px divider directly under the band.
        g.fill(this.leftPos + 1, divY, this.leftPos + this.imageWidth - 1,
                divY + 1, 0x44FFD700);
    }

    /**
     * Left empty so the base class draws no title or inventory label; the title and balance are
     * drawn in render instead.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Custom rendering in render() — skip defaults
    }
}
