/*
 * Runs a six-tab wizard in which the player sets up a new stock for a city and then sends one
 * creation packet to the server. Each tab switch or toggle rebuilds every widget through init(),
 * and each editor's responder writes its text straight into a String field, so typed values
 * survive tab changes and rebuilds. The review tab's create button validates the fields, parses
 * them into numbers, sends CreateCityStockC2S, shows a status line and returns to the parent
 * screen after a short delay. render draws the panel and a timed message whose lifetime tick
 * counts down.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.economy.CreateCityStockC2S;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Stock creation screen for cities.
 * Multi-tab wizard creates a city stock with mining/staking/dividend options
 * and a percentage allocation across pools.
 *
 * Tabs: grundlagen, pool, mining, staking, dividends, review.
 */
public class CreateCityStockScreen extends Screen {

    /**
     * City the stock belongs to; it is passed unchanged as the first packet field.
     */
    private String cityId;
    /**
     * Restored by onClose, both on cancel and after the delayed close that follows a successful
     * send.
     */
    private Screen parentScreen;

    // Navigation
    private String currentTab = "grundlagen";
    /**
     * This order sets the tab button layout and what back and next step to; indexOf maps a name
     * back to its position, and each name needs a matching case in init's switch to get any
     * content.
     */
    private static final String[] TABS = {"grundlagen", "pool", "mining", "staking", "dividends", "review"};

    // Input fields
    private String stockName = "";
    /**
     * The symbol editor caps this at 5 characters; the name editor caps the name at 30.
     */
    private String stockSymbol = "";
    /**
     * Numeric settings are kept as the raw typed text and parsed only in validateInputs and
     * submitCreateStock, so text that is not a number is held until submit.
     */
    private String initialSupply = "1000";
    private String initialLiquidity = "100";

    // Mining settings
    private boolean miningEnabled = false;
    /**
     * Mining values are shown and sent only while miningEnabled is true; otherwise submit sends 0
     * and 1 instead.
     */
    private String miningTotalSupply = "10000";
    /**
     * Given in whole years and turned into days on submit, e.g. "2" becomes 730.
     */
    private String miningPeriodYears = "1";

    // Staking settings
    private boolean stakingEnabled = false;
    /**
     * Staking values are parsed and sent only while stakingEnabled is true; otherwise zero APY and
     * 1 day are sent.
     */
    private String stakingAPY = "10.0";
    /**
     * Lockup length in days; an empty value is sent as 1 while staking is enabled.
     */
    private String stakingLockupDays = "30";

    // Dividend settings
    private boolean dividendEnabled = false;
    /**
     * Sent as a BigDecimal only while dividends are enabled, otherwise zero.
     */
    private String dividendAnnualPercent = "5.0";

    // Growth mode
    private String growthMode = "MODERATE";

    // Advanced settings
    private String liquidityPoolPercent = "25";    // % into liquidity pool
    /**
     * The six pool percentages must add up to 100 within 0.1 to pass validation; the defaults give
     * 25+30+15+10+10+10 = 100.
     */
    private String miningPoolPercent = "30";       // % into mining pool
    private String stakingPoolPercent = "15";      // % into staking pool
    private String dividendPoolPercent = "10";     // % into dividend pool
    private String publicSalePercent = "10";       // % for public sale
    private String preMinePercent = "10";          // % for pre-mine accounts

    // Pre-mine settings
    private String miningDifficulty = "1.0";       // Mining difficulty multiplier
    /**
     * None of the tabs has an editor for this value or for miningDifficulty, so the stored text is
     * what gets parsed and sent.
     */
    private String halvingIntervalDays = "365";    // Days between halvings
    /**
     * Edited on the pool tab as the vesting row and parsed with Integer.parseInt on submit.
     */
    private String preMineReleaseDays = "30";      // When pre-mine unlocks

    /**
     * Holds both error texts and the in-progress notice, because showError is used for both.
     */
    private Component errorMessage = Component.empty();
    /**
     * render shows the message only while this is above zero.
     */
    private int errorDisplayTicks = 0;
    private static final int ERROR_DISPLAY_DURATION = 200; // 10 seconds

    // Widgets
    private EditBox input1, input2, input3, input4, input5, input6, input7;
    /**
     * These are reassigned on each init; checkboxButton exists only on the mining, staking and
     * dividend tabs, and submitButton only on the review tab.
     */
    private Button checkboxButton, submitButton, prevTabButton, nextTabButton, cancelButton;

    /**
     * Only stores the references; widgets are built later in init, once the screen size is known.
     */
    public CreateCityStockScreen(Screen parentScreen, String cityId) {
        super(Component.translatable("screen.intelligentvillagers.create_city_stock.title"));
        this.parentScreen = parentScreen;
        this.cityId = cityId;
    }

    @Override
    protected void init() {
        // init runs again on every tab change and toggle, so the old widgets must be removed first
        // or the new ones would stack on top of them.
        clearWidgets();

        // Dynamic sizing
        int uiW = UIConstants.dynamicWidth(this.width);
        int uiH = UIConstants.dynamicHeight(this.height);
        // The same centring formula is repeated in render and renderReviewTab so the widgets and
        // the drawn panel line up.
        int uiLeft = (this.width - uiW) / 2;
        int uiTop = (this.height - uiH) / 2;
        int pad = 15;

        // Tab navigation
        int tabW = (uiW - pad * 2 - (TABS.length - 1) * 4) / TABS.length;
        int tabX = uiLeft + pad;
        int tabY = uiTop + pad;

        for (int i = 0; i < TABS.length; i++) {
            String tab = TABS[i];
            Button tabButton;
            // The current tab gets a button that does nothing and a ".selected" label key, while
            // the other tabs switch and rebuild when clicked.
            if (tab.equals(currentTab)) {
                tabButton = Button.builder(
                    Component.translatable("screen.intelligentvillagers.create_city_stock.tab." + tab + ".selected"),
                    btn -> {}
                ).bounds(tabX + i * (tabW + 4), tabY, tabW, 20).build();
            } else {
                tabButton = Button.builder(
                    Component.translatable("screen.intelligentvillagers.create_city_stock.tab." + tab),
                    btn -> {
                        // The field is set before init so the content switch picks the new tab.
                        currentTab = tab;
                        init();
                    }
                ).bounds(tabX + i * (tabW + 4), tabY, tabW, 20).build();
            }
            this.addRenderableWidget(tabButton);
        }

        // Content area
        int contentX = uiLeft + pad + 20;
        int contentY = uiTop + pad + 35;
        int contentW = Math.min(220, uiW / 2 - 30);

        // The renderXxxTab methods only add widgets and run once per init, not once per frame; a
        // tab name with no case adds no content.
        switch (currentTab) {
            case "grundlagen" -> renderGrundlagenTab(contentX, contentY);
            case "pool" -> renderPoolTab(contentX, contentY);
            case "mining" -> renderMiningTab(contentX, contentY);
            case "staking" -> renderStakingTab(contentX, contentY);
            case "dividends" -> renderDividendsTab(contentX, contentY);
            case "review" -> renderReviewTab(contentX, contentY);
        }

        // Navigation buttons
        int navBtnW = 90;
        // Three buttons plus two 10 px gaps: 3 * 90 + 20 = 290 px, centred on the whole screen.
        int navTotal = navBtnW * 3 + 20;
        int navX = (this.width - navTotal) / 2;
        // The row sits 35 px above the panel's bottom edge.
        int navY = uiTop + uiH - 35;

        prevTabButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.create_city_stock.button.back"),
            btn -> {
                int currentIndex = indexOf(currentTab);
                // On the first tab, back does nothing.
                if (currentIndex > 0) {
                    currentTab = TABS[currentIndex - 1];
                    init();
                }
            }
        ).bounds(navX, navY, navBtnW, 20).build();
        this.addRenderableWidget(prevTabButton);

        nextTabButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.create_city_stock.button.next"),
            btn -> {
                int currentIndex = indexOf(currentTab);
                // On the last tab, next does nothing, so the review tab is left only through back,
                // a tab button or cancel.
                if (currentIndex < TABS.length - 1) {
                    currentTab = TABS[currentIndex + 1];
                    init();
                }
            }
        ).bounds(navX + navBtnW + 10, navY, navBtnW, 20).build();
        this.addRenderableWidget(nextTabButton);

        // Cancel sends nothing, so every setting made here is dropped.
        cancelButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.create_city_stock.button.cancel"),
            btn -> onClose()
        ).bounds(navX + (navBtnW + 10) * 2, navY, navBtnW, 20).build();
        this.addRenderableWidget(cancelButton);
    }

    /**
     * Each editor is filled from its stored field, so returning to the tab shows the earlier text.
     */
    private void renderGrundlagenTab(int x, int y) {
        // Title
        this.addRenderableWidget(new StringWidget(x, y - 30, 150, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.title"), this.font));

        // Stock Name
        this.addRenderableWidget(new StringWidget(x, y, 80, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.stock_name"), this.font));
        input1 = new EditBox(this.font, x, y + 20, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.name_hint"));
        input1.setValue(stockName);
        input1.setMaxLength(30);
        // The responder is attached after setValue, so filling the box does not write back into
        // the field.
        input1.setResponder(s -> stockName = s);
        this.addRenderableWidget(input1);

        // Symbol
        this.addRenderableWidget(new StringWidget(x, y + 50, 80, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.symbol"), this.font));
        input2 = new EditBox(this.font, x, y + 70, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.symbol_hint"));
        input2.setValue(stockSymbol);
        input2.setMaxLength(5);
        input2.setResponder(s -> stockSymbol = s);
        this.addRenderableWidget(input2);

        // Initial Supply
        this.addRenderableWidget(new StringWidget(x, y + 100, 80, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.initial_supply"), this.font));
        input3 = new EditBox(this.font, x, y + 120, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.amount_hint"));
        input3.setValue(initialSupply);
        // Supply and liquidity accept any characters up to 10; whether they are numbers is checked
        // only at submit.
        input3.setMaxLength(10);
        input3.setResponder(s -> initialSupply = s);
        this.addRenderableWidget(input3);

        // Initial Liquidity
        this.addRenderableWidget(new StringWidget(x, y + 150, 80, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.liquidity"), this.font));
        input4 = new EditBox(this.font, x, y + 170, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.grundlagen.liquidity_hint"));
        input4.setValue(initialLiquidity);
        input4.setMaxLength(10);
        input4.setResponder(s -> initialLiquidity = s);
        this.addRenderableWidget(input4);
    }

    /**
     * Seven rows, the six pool percentages plus the vesting days, each spaced 22 px apart with a
     * label on the left and a narrow editor beside it.
     */
    private void renderPoolTab(int x, int y) {
        this.addRenderableWidget(new StringWidget(x, y - 35, 200, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.title"), this.font));

        // Pool percentages, one row each
        int rowY = y - 15;
        int labelW = 100;
        int inputW = 40;
        int gapY = 22;

        // Liquidity Pool
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.liquidity_percent"), this.font));
        // The same input1 to input7 slots are reused on every tab, because getFocusedEditBox looks
        // only at these slots.
        input1 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input1.setValue(liquidityPoolPercent);
        input1.setResponder(s -> liquidityPoolPercent = s);
        this.addRenderableWidget(input1);
        rowY += gapY;

        // Mining Pool
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.mining_pool_percent"), this.font));
        input2 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input2.setValue(miningPoolPercent);
        input2.setResponder(s -> miningPoolPercent = s);
        this.addRenderableWidget(input2);
        rowY += gapY;

        // Staking Pool
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.staking_pool_percent"), this.font));
        input3 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input3.setValue(stakingPoolPercent);
        input3.setResponder(s -> stakingPoolPercent = s);
        this.addRenderableWidget(input3);
        rowY += gapY;

        // Dividend Pool
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.dividend_pool_percent"), this.font));
        input4 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input4.setValue(dividendPoolPercent);
        input4.setResponder(s -> dividendPoolPercent = s);
        this.addRenderableWidget(input4);
        rowY += gapY;

        // Public Sale
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.public_sale_percent"), this.font));
        input5 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input5.setValue(publicSalePercent);
        input5.setResponder(s -> publicSalePercent = s);
        this.addRenderableWidget(input5);
        rowY += gapY;

        // Pre-Mine
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.premine_percent"), this.font));
        input6 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input6.setValue(preMinePercent);
        input6.setResponder(s -> preMinePercent = s);
        this.addRenderableWidget(input6);
        rowY += gapY;

        // Pre-Mine Vesting
        this.addRenderableWidget(new StringWidget(x, rowY, labelW, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.pool.premine_vesting"), this.font));
        input7 = new EditBox(this.font, x + labelW + 10, rowY, inputW, 18, Component.empty());
        input7.setValue(preMineReleaseDays);
        input7.setResponder(s -> preMineReleaseDays = s);
        this.addRenderableWidget(input7);

        // Total percentage display
        try {
            // The total is worked out once while the tab is built; the responders only update the
            // fields, so the shown total changes only on the next rebuild, such as after a tab
            // switch.
            double total = Double.parseDouble(liquidityPoolPercent) + Double.parseDouble(miningPoolPercent) +
                          Double.parseDouble(stakingPoolPercent) + Double.parseDouble(dividendPoolPercent) +
                          Double.parseDouble(publicSalePercent) + Double.parseDouble(preMinePercent);
            // Green within 0.1 of 100, red otherwise; e.g. 25+30+15+10+10+9 = 99 is shown red as
            // "99.0".
            String totalColor = Math.abs(total - 100.0) < 0.1 ? "§a" : "§c";
            this.addRenderableWidget(new StringWidget(x + 160, y + 20, 100, 20,
                Component.translatable("screen.intelligentvillagers.stock_exchange.total", 
                    totalColor + String.format("%.1f", total)), this.font));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * One toggle button, plus the supply and period editors while mining is enabled.
     */
    private void renderMiningTab(int x, int y) {
        this.addRenderableWidget(new StringWidget(x, y - 30, 150, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.mining.title"), this.font));

        // Checkbox
        checkboxButton = Button.builder(
            miningEnabled ? 
                Component.translatable("screen.intelligentvillagers.create_city_stock.mining.enabled") :
                Component.translatable("screen.intelligentvillagers.create_city_stock.mining.disabled"),
            btn -> {
                // The flag is flipped and then the screen is rebuilt, so the label swaps and the
                // editors appear or disappear.
                miningEnabled = !miningEnabled;
                init();
            }
        ).bounds(x, y + 10, 150, 20).build();
        this.addRenderableWidget(checkboxButton);

        // When mining is disabled the editors are hidden, but the stored text stays for a later
        // re-enable.
        if (miningEnabled) {
            // Total Supply
            this.addRenderableWidget(new StringWidget(x, y + 40, 150, 20,
                Component.translatable("screen.intelligentvillagers.create_city_stock.mining.total_supply"), this.font));
            input1 = new EditBox(this.font, x, y + 60, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.mining.total_hint"));
            input1.setValue(miningTotalSupply);
            input1.setMaxLength(10);
            input1.setResponder(s -> miningTotalSupply = s);
            this.addRenderableWidget(input1);

            // Period Years
            this.addRenderableWidget(new StringWidget(x, y + 90, 150, 20,
                Component.translatable("screen.intelligentvillagers.stock_exchange.vesting_period"), this.font));
            input2 = new EditBox(this.font, x, y + 110, 150, 20, Component.translatable("screen.intelligentvillagers.stock_exchange.period_hint"));
            input2.setValue(miningPeriodYears);
            input2.setMaxLength(5);
            input2.setResponder(s -> miningPeriodYears = s);
            this.addRenderableWidget(input2);
        }
    }

    /**
     * Same layout as the mining tab: a toggle, then APY and lockup editors while staking is
     * enabled.
     */
    private void renderStakingTab(int x, int y) {
        this.addRenderableWidget(new StringWidget(x, y - 30, 150, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.staking.title"), this.font));

        // Checkbox
        checkboxButton = Button.builder(
            stakingEnabled ? 
                Component.translatable("screen.intelligentvillagers.create_city_stock.staking.enabled") :
                Component.translatable("screen.intelligentvillagers.create_city_stock.staking.disabled"),
            btn -> {
                // The rebuild brings the toggle label and the visible editors in line with the new
                // flag.
                stakingEnabled = !stakingEnabled;
                init();
            }
        ).bounds(x, y + 10, 150, 20).build();
        this.addRenderableWidget(checkboxButton);

        if (stakingEnabled) {
            // APY
            this.addRenderableWidget(new StringWidget(x, y + 40, 150, 20,
                Component.translatable("screen.intelligentvillagers.create_city_stock.staking.apy"), this.font));
            input1 = new EditBox(this.font, x, y + 60, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.staking.apy_hint"));
            input1.setValue(stakingAPY);
            input1.setMaxLength(10);
            input1.setResponder(s -> stakingAPY = s);
            this.addRenderableWidget(input1);

            // Lockup Days
            this.addRenderableWidget(new StringWidget(x, y + 90, 150, 20,
                Component.translatable("screen.intelligentvillagers.create_city_stock.staking.lockup_days"), this.font));
            input2 = new EditBox(this.font, x, y + 110, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.staking.days_hint"));
            input2.setValue(stakingLockupDays);
            input2.setMaxLength(5);
            input2.setResponder(s -> stakingLockupDays = s);
            this.addRenderableWidget(input2);
        }
    }

    /**
     * Only one editor, the annual percent, is shown while dividends are enabled.
     */
    private void renderDividendsTab(int x, int y) {
        this.addRenderableWidget(new StringWidget(x, y - 30, 150, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.dividends.title"), this.font));

        // Checkbox
        checkboxButton = Button.builder(
            dividendEnabled ? 
                Component.translatable("screen.intelligentvillagers.create_city_stock.dividends.enabled") :
                Component.translatable("screen.intelligentvillagers.create_city_stock.dividends.disabled"),
            btn -> {
                // The rebuild brings the label and the editor in line with the new flag.
                dividendEnabled = !dividendEnabled;
                init();
            }
        ).bounds(x, y + 10, 150, 20).build();
        this.addRenderableWidget(checkboxButton);

        if (dividendEnabled) {
            // Annual Percent
            this.addRenderableWidget(new StringWidget(x, y + 40, 150, 20,
                Component.translatable("screen.intelligentvillagers.create_city_stock.dividends.annual_percent"), this.font));
            input1 = new EditBox(this.font, x, y + 60, 150, 20, Component.translatable("screen.intelligentvillagers.create_city_stock.dividends.percent_hint"));
            input1.setValue(dividendAnnualPercent);
            input1.setMaxLength(10);
            input1.setResponder(s -> dividendAnnualPercent = s);
            this.addRenderableWidget(input1);
        }
    }

    /**
     * A read-only summary built from the raw stored text, so values not yet checked are shown
     * exactly as typed.
     */
    private void renderReviewTab(int x, int y) {
        this.addRenderableWidget(new StringWidget(x, y - 35, 150, 20,
            Component.translatable("screen.intelligentvillagers.create_city_stock.review.title"), this.font));

        int lineY = y - 10;
        int gap = 14;

        // Summary
        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§6Name: §f" + stockName + " (" + stockSymbol + ")"), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§6Total Supply: §f" + initialSupply), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.translatable("iv.ui.create_city_stock.b_pools"), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§7Liq: " + liquidityPoolPercent + "% | Mine: " + miningPoolPercent + "%"), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§7Stake: " + stakingPoolPercent + "% | Div: " + dividendPoolPercent + "%"), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§7Sale: " + publicSalePercent + "% | Pre: " + preMinePercent + "%"), this.font));
        // An extra 5 px separates the pool block from the pre-mine and feature lines.
        lineY += gap + 5;

        // Pre-mine release info
        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§ePre-Mine Unlock: §f" + preMineReleaseDays + " Tage"), this.font));
        lineY += gap;

        // Features
        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§eMining: " + (miningEnabled ? "✓ (" + miningDifficulty + " Diff)" : "✗")), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§eStaking: " + (stakingEnabled ? "✓ (" + stakingAPY + "% APY)" : "✗")), this.font));
        lineY += gap;

        this.addRenderableWidget(new StringWidget(x, lineY, 250, 20,
            Component.literal("§eDividende: " + (dividendEnabled ? "✓ (" + dividendAnnualPercent + "%)" : "✗")), this.font));

        // Submit button
        int uiH = UIConstants.dynamicHeight(this.height);
        int uiTop = (this.height - uiH) / 2;
        submitButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.create_city_stock.button.create"),
            btn -> submitCreateStock()
        ).bounds(this.width / 2 - 60, uiTop + uiH - 65, 120, 20).build();
        this.addRenderableWidget(submitButton);
    }

    /**
     * Validates, then parses and sends; any exception raised while parsing or sending is caught
     * and reported on screen instead.
     */
    private void submitCreateStock() {
        try {
            // Validierung
            Component validation = validateInputs();
            // A non-null result is the message of the first rule that failed, and nothing is sent.
            if (validation != null) {
                showError(validation);
                return;
            }

            // Convert strings to appropriate types
            long miningTotal = miningEnabled ? Long.parseLong(miningTotalSupply.isEmpty() ? "0" : miningTotalSupply) : 0;
            long miningYears = miningEnabled ? Long.parseLong(miningPeriodYears.isEmpty() ? "1" : miningPeriodYears) : 1;
            long miningDays = miningYears * 365L;
            
            // Built from the decimal text, so "10.0" keeps its exact value and scale.
            BigDecimal stakingApy = stakingEnabled ? new BigDecimal(stakingAPY.isEmpty() ? "0" : stakingAPY) : BigDecimal.ZERO;
            long stakingDays = stakingEnabled ? Long.parseLong(stakingLockupDays.isEmpty() ? "1" : stakingLockupDays) : 1;
            
            BigDecimal dividendPercent = dividendEnabled ? new BigDecimal(dividendAnnualPercent.isEmpty() ? "0" : dividendAnnualPercent) : BigDecimal.ZERO;

            // Send packet
            CreateCityStockC2S packet = new CreateCityStockC2S(
                cityId,
                stockName,
                stockSymbol,
                // Basis
                new BigDecimal(initialSupply),
                new BigDecimal(initialLiquidity),
                // Mining
                miningEnabled,
                miningTotal,
                miningDays,
                // Staking
                stakingEnabled,
                stakingApy,
                stakingDays,
                // Dividends
                dividendEnabled,
                dividendPercent,
                // Pool Earmarks
                new BigDecimal(liquidityPoolPercent),
                new BigDecimal(miningPoolPercent),
                new BigDecimal(stakingPoolPercent),
                new BigDecimal(dividendPoolPercent),
                new BigDecimal(publicSalePercent),
                new BigDecimal(preMinePercent),
                // Pre-Mine Settings
                new BigDecimal(miningDifficulty),
                Long.parseLong(halvingIntervalDays),
                Integer.parseInt(preMineReleaseDays)
            );

            // Reached only if every parse inside the packet constructor call succeeded, because
            // any failure jumps to the catch first.
            PacketDistributor.sendToServer(packet);
            
            // Uses the timed message slot to report that the request was sent.
            showError(Component.translatable("iv.ui.create_city_stock.a_stadtaktie_wird_erstellt"));
            
            // Close after delay
            Timer timer = new Timer();
            // The task runs on the Timer's own thread after 1500 ms, so minecraft.execute passes
            // onClose to the client thread, which handles screen changes.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    minecraft.execute(() -> onClose());
                }
            }, 1500);

        } catch (Exception e) {
            // Shows the exception text to the player and logs the full stack trace.
            showError(Component.literal("§cFehler: " + e.getMessage()));
            IntelligentVillagers.LOGGER.error("[CreateCityStockScreen] Error creating stock", e);
        }
    }

    /**
     * Returns null when every rule passes; the checks run in order: name, symbol, pool total, then
     * supply. Liquidity and the feature values are not checked here, so bad text in them fails
     * only during parsing in submit.
     */
    private Component validateInputs() {
        // Name
        if (stockName.trim().isEmpty()) {
            return Component.translatable("screen.intelligentvillagers.stock_exchange.name_required");
        }

        // Symbol
        if (stockSymbol.trim().isEmpty()) {
            return Component.translatable("screen.intelligentvillagers.stock_exchange.symbol_required");
        }

        try {
            // Pool percentages must add to 100
            double total = Double.parseDouble(liquidityPoolPercent) + Double.parseDouble(miningPoolPercent) +
                          Double.parseDouble(stakingPoolPercent) + Double.parseDouble(dividendPoolPercent) +
                          Double.parseDouble(publicSalePercent) + Double.parseDouble(preMinePercent);
            
            // Checks with a 0.1 tolerance: a total of 99.95 passes and 99.8 fails, and the message
            // shows the total to one decimal.
            if (Math.abs(total - 100.0) > 0.1) {
                return Component.translatable("screen.intelligentvillagers.stock_exchange.pool_total_error",
                    String.format("%.1f", total));
            }

            // Supply must be positive
            if (new BigDecimal(initialSupply).compareTo(BigDecimal.ZERO) <= 0) {
                return Component.translatable("screen.intelligentvillagers.stock_exchange.supply_positive");
            }

        } catch (Exception e) {
            // Any field in this block that cannot be parsed, such as an empty pool percent, ends
            // here.
            return Component.translatable("screen.intelligentvillagers.stock_exchange.invalid_numbers");
        }

        return null;
    }

    /**
     * Each call restarts the countdown, so the latest message always gets the full duration.
     */
    private void showError(Component message) {
        this.errorMessage = message;
        this.errorDisplayTicks = ERROR_DISPLAY_DURATION;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background overlay
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Dynamic sizing
        int uiW = UIConstants.dynamicWidth(this.width);
        int uiH = UIConstants.dynamicHeight(this.height);
        // The panel is placed the same way as in init, so the drawn background sits under the
        // widgets.
        int uiLeft = (this.width - uiW) / 2;
        int uiTop = (this.height - uiH) / 2;

        // Panel background and border
        guiGraphics.fill(uiLeft, uiTop, uiLeft + uiW, uiTop + uiH, 0xF0181818);
        guiGraphics.renderOutline(uiLeft, uiTop, uiW, uiH, 0xFF444444);

        // Title bar
        guiGraphics.fill(uiLeft + 1, uiTop + 1, uiLeft + uiW - 1, uiTop + 12, 0x44FFD700);
        guiGraphics.drawCenteredString(this.font, "§6§lStadtaktie erstellen", this.width / 2, uiTop + 3, 0xFFFFD700);

        // Error message
        if (errorMessage != Component.empty() && errorDisplayTicks > 0) {
            // The message box is at most 300 px wide and is centred 60 px above the panel's bottom
            // edge.
            int errW = Math.min(300, uiW - 20);
            int x = (this.width - errW) / 2;
            int y = uiTop + uiH - 60;
            guiGraphics.fill(x - 5, y - 5, x + errW + 5, y + 25, 0xC0000000);
            guiGraphics.drawCenteredString(this.font, errorMessage, this.width / 2, y + 5, 0xFFFFFF);
        }

        // Called last so that the widgets are drawn over the panel and the message box.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // Stops at zero, which hides the message.
        if (errorDisplayTicks > 0) {
            errorDisplayTicks--;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle text input
        EditBox focusedInput = getFocusedEditBox();
        // While an editor has focus, every key is consumed: escape only removes focus instead of
        // closing the screen, and keys the box ignores still return true so screen shortcuts do
        // not fire.
        if (focusedInput != null) {
            if (keyCode == 256) { // ESC
                focusedInput.setFocused(false);
                return true;
            }
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Allow typing in the input
            return true;
        }
        // With no focused editor, keys go to the default screen handling, where escape closes the
        // screen through onClose.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focusedInput = getFocusedEditBox();
        // Characters go only to the focused editor; its result is returned as is.
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Checks the seven slots in a fixed order and returns the first focused one, or null when none
     * has focus.
     */
    private EditBox getFocusedEditBox() {
        if (input1 != null && input1.isFocused()) return input1;
        if (input2 != null && input2.isFocused()) return input2;
        if (input3 != null && input3.isFocused()) return input3;
        if (input4 != null && input4.isFocused()) return input4;
        if (input5 != null && input5.isFocused()) return input5;
        if (input6 != null && input6.isFocused()) return input6;
        if (input7 != null && input7.isFocused()) return input7;
        return null;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; both cancel and the delayed close after submit end up
        // here.
        minecraft.setScreen(parentScreen);
    }

    /**
     * Falls back to index 0 when the name is not found, which back and next then treat as the
     * first tab.
     */
    private int indexOf(String tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) return i;
        }
        return 0;
    }
}
