/*
 * Shows the player's online inventory as two scrollable card grids, a depot list and a carry list,
 * both read from a dashboard that TitleMarketApiService fetches. Clicking a card stores it as the
 * selection and records which list it came from. The arrow buttons, the carry toggle and the sell
 * button act on that state. Every asynchronous call finishes on the client thread through
 * Minecraft.execute, clears the busy flag and usually forces a fresh dashboard load. The grid
 * geometry is recomputed in the same way in drawList, selectFromList, scrollPanel and
 * hasMoreScroll, so those four calculations must stay identical.
 */
package com.fenravan.iv.client.market;

import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Online-Inventar: Depot und Mitnahme-Inventar als getrennte Slot-Listen.
 */
public final class TitleOnlineInventoryScreen extends Screen {
    /**
     * Screen that onClose returns to, whether closed by the back button or by Escape.
     */
    private final Screen parent;

    /**
     * Starts as a Dashboard.fail placeholder so that rendering and click handling have a dashboard
     * to read before the first fetch completes; only the callback in refresh replaces it.
     */
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_inventory.loading"));
    /**
     * Current selection, re-matched against each fresh dashboard by keepSelection using same();
     * selectedFromDepot records which list it came from and decides which move and sell buttons
     * are enabled.
     */
    private TitleMarketApiService.InventoryRow selected;
    private boolean selectedFromDepot = true;

    private EditBox quantityBox;
    private Button backButton;
    private Button refreshButton;
    private Button toCarryButton;
    private Button toDepotButton;
    private Button carryToggleButton;
    private Button sellDepotButton;
    private Button depotUpButton;
    private Button depotDownButton;
    private Button carryUpButton;
    private Button carryDownButton;

    /**
     * loading is true while fetchDashboard is pending and actionBusy while a move or toggle
     * request is pending; both disable the action buttons in updateButtons and keep drawStatus on
     * the local status text.
     */
    private boolean loading;
    private boolean actionBusy;
    private String status = TitleMarketText.tr("iv.ui.title_online_inventory.status_connecting");
    /**
     * Wall-clock millisecond time until which drawStatus keeps showing the local status; callbacks
     * set it 3.5 to 6 seconds ahead, and after that the session status is shown instead.
     */
    private long statusUntilMs;

    /**
     * Screen rectangles written by layout() from the current width and height; render recomputes
     * them every frame, and the click and scroll handlers read the latest values.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int depotX;
    private int depotY;
    private int depotW;
    private int depotH;
    private int carryX;
    private int carryY;
    private int carryW;
    private int carryH;
    private int controlsX;
    private int controlsY;
    private int controlsW;
    private boolean compactLayout;

    /**
     * Scroll offsets counted in grid rows, not pixels; drawList and scrollPanel clamp them to the
     * range 0..maxScroll of their list.
     */
    private int depotScroll;
    private int carryScroll;
    /**
     * Because init runs again whenever the screen is re-initialised, this flag limits automatic
     * fetching to the first init, plus any later init where the last dashboard was not ok.
     */
    private boolean initialRefreshDone;

    public TitleOnlineInventoryScreen(Screen parent) {
        super(Component.translatable("iv.ui.title_online_inventory.vrrw_online_inventar"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // layout must run first because every constructor position below is derived from the panel
        // fields; positionWidgets then overrides most of these provisional coordinates.
        layout();

        backButton = addInventoryButton(TitleMarketText.tr("iv.ui.title_online_inventory.zurueck"), panelX + 10, panelY + 8, 70, 18, b -> onClose(), 0xFF6FE7FF);
        refreshButton = addInventoryButton(TitleMarketText.tr("iv.ui.title_online_inventory.aktualisieren"), panelX + panelW - 88, panelY + 8, 76, 18, b -> refresh(true), 0xFF6FE7FF);

        quantityBox = new EditBox(font, panelX + panelW / 2 - 36, panelY + panelH - 56, 72, 16, Component.translatable("iv.ui.title_online_inventory.menge"));
        quantityBox.setValue("1");
        // Five characters allow values up to 99999, but quantity() clamps whatever is typed into
        // 1..4096 before it is sent.
        quantityBox.setMaxLength(5);
        quantityBox.setHint(Component.translatable("iv.ui.title_online_inventory.menge"));
        addRenderableWidget(quantityBox);

        toCarryButton = addInventoryButton(">", panelX + panelW / 2 - 22, panelY + panelH - 34, 44, 18, b -> moveSelected(true), 0xFF8EDB9A);
        toDepotButton = addInventoryButton("<", panelX + panelW / 2 - 22, panelY + panelH - 78, 44, 18, b -> moveSelected(false), 0xFF6FE7FF);
        carryToggleButton = addInventoryButton(TitleMarketText.tr("iv.ui.title_online_inventory.auto_loading"), panelX + panelW / 2 - 70, panelY + 32, 140, 18, b -> toggleCarry(), 0xFFFFD86A);
        sellDepotButton = addInventoryButton(TitleMarketText.tr("iv.ui.title_online_inventory.verkaufen"), panelX + panelW / 2 - 70, panelY + 54, 140, 18, b -> openSellScreen(), 0xFF8EDB9A);

        depotUpButton = addInventoryButton("^", depotX + depotW - 78, depotY + 6, 34, 16, b -> scrollPanel(true, -1), 0xFF6FE7FF);
        depotDownButton = addInventoryButton("v", depotX + depotW - 40, depotY + 6, 34, 16, b -> scrollPanel(true, 1), 0xFF6FE7FF);
        carryUpButton = addInventoryButton("^", carryX + carryW - 78, carryY + 6, 34, 16, b -> scrollPanel(false, -1), 0xFFFFD86A);
        carryDownButton = addInventoryButton("v", carryX + carryW - 40, carryY + 6, 34, 16, b -> scrollPanel(false, 1), 0xFFFFD86A);

        positionWidgets();
        // Fetches only when no load is already running and either this is the first init or the
        // previous dashboard failed; for example, re-initialising after a successful load reuses
        // the existing data without a request.
        if (!loading && (!initialRefreshDone || !dashboard.ok())) {
            initialRefreshDone = true;
            refresh(true);
        }
        // Runs after refresh has set loading, so the action buttons start disabled until the
        // dashboard arrives.
        updateButtons();
    }

    private Button addInventoryButton(String label, int x, int y, int w, int h, Button.OnPress action, int accent) {
        return addRenderableWidget(new InventoryButton(x, y, w, h, Component.literal(label), action, accent));
    }

    private void layout() {
        // Margin is width/35 clamped to 8..24; for example, width 854 gives 24 and width 427 gives
        // 12.
        int margin = Math.max(8, Math.min(24, width / 35));
        panelX = margin;
        panelY = Math.max(10, margin);
        panelW = width - margin * 2;
        panelH = height - panelY - margin;
        // Compact mode stacks the two lists vertically. For example, at 854x480 the margin is 24,
        // panelW is 806 and panelH is 480-24-24=432, which gives the wide side-by-side layout.
        compactLayout = panelW < 690 || panelH < 360;

        if (compactLayout) {
            controlsX = panelX + 10;
            controlsY = panelY + 44;
            controlsW = panelW - 20;
            depotX = panelX + 10;
            depotY = panelY + 84;
            depotW = panelW - 20;
            // In compact mode the depot gets half of the remaining height (at least 92), and the
            // carry list takes whatever is left down to 18 px above the panel bottom, but never
            // less than 76.
            depotH = Math.max(92, (panelH - 116) / 2);
            carryX = depotX;
            carryY = depotY + depotH + 8;
            carryW = depotW;
            carryH = Math.max(76, (panelY + panelH - 18) - carryY);
        } else {
            // Wide example with panelW 806 and panelX 24: gap is max(12,19)=19, middleW is
            // min(156,161)=156, listW is max(210,(806-76-156)/2)=287 and controlsX is
            // 24+403-78=349.
            int gap = Math.max(12, panelW / 42);
            int middleW = Math.max(118, Math.min(156, panelW / 5));
            int listW = Math.max(210, (panelW - gap * 4 - middleW) / 2);
            controlsW = middleW;
            controlsX = panelX + panelW / 2 - controlsW / 2;
            controlsY = panelY + 46;
            depotX = panelX + 12;
            depotY = panelY + 88;
            // The depot is capped so it ends one gap before the middle column; with the example
            // numbers, depotW is min(287, 349-19-36)=287.
            depotW = Math.min(listW, controlsX - gap - depotX);
            depotH = panelH - 110;
            carryX = controlsX + controlsW + gap;
            carryY = depotY;
            // The carry list runs to 12 px inside the right edge; in the example, carryX is
            // 349+156+19=524 and carryW is 818-524=294.
            carryW = (panelX + panelW - 12) - carryX;
            carryH = depotH;
        }
    }

    private void positionWidgets() {
        // Guard for any call made before init has created the widgets; every widget is also
        // null-checked below for the same reason.
        if (quantityBox == null) {
            return;
        }
        int btnH = 18;
        int topY = panelY + 8;
        int gap = 6;
        int backW = compactLayout ? 58 : 70;
        int refreshW = compactLayout ? 64 : 76;
        if (backButton != null) {
            backButton.setPosition(panelX + 10, topY);
            backButton.setWidth(backW);
        }
        if (refreshButton != null) {
            refreshButton.setPosition(panelX + panelW - refreshW - 10, topY);
            refreshButton.setWidth(refreshW);
        }
        // The quantity box is controlsW/3 wide, clamped to 44..64, and is centred in the controls
        // column; the move-to-depot arrow sits 5 px to its left and the move-to-carry arrow 5 px
        // to its right.
        int qW = Math.max(44, Math.min(64, controlsW / 3));
        quantityBox.setX(controlsX + controlsW / 2 - qW / 2);
        // In compact mode the box sits 24 px below the controls row; in wide mode it sits
        // panelH-116 below controlsY, near the bottom of the middle column.
        quantityBox.setY(controlsY + (compactLayout ? 24 : panelH - 116));
        quantityBox.setWidth(qW);
        if (toCarryButton != null) {
            toCarryButton.setPosition(controlsX + controlsW / 2 + qW / 2 + 5, quantityBox.getY() - 1);
            toCarryButton.setWidth(Math.max(34, Math.min(48, controlsW / 4)));
        }
        if (toDepotButton != null) {
            int w = Math.max(34, Math.min(48, controlsW / 4));
            toDepotButton.setPosition(controlsX + controlsW / 2 - qW / 2 - w - 5, quantityBox.getY() - 1);
            toDepotButton.setWidth(w);
        }
        if (carryToggleButton != null) {
            // The carry toggle sits in the top row between the back and refresh buttons and is
            // right-aligned against refresh. It is never narrower than 54, even when the free
            // space is smaller.
            int leftLimit = (backButton == null ? panelX + 80 : backButton.getX() + backButton.getWidth()) + gap;
            int rightLimit = (refreshButton == null ? panelX + panelW - 92 : refreshButton.getX()) - gap;
            int maxW = Math.max(54, rightLimit - leftLimit);
            // The preferred width is panelW/4 clamped to 104..148 (78..116 in compact mode); with
            // panelW 806, 201 is clamped to 148.
            int desiredW = Math.min(compactLayout ? 116 : 148, Math.max(compactLayout ? 78 : 104, panelW / 4));
            int w = Math.max(54, Math.min(desiredW, maxW));
            carryToggleButton.setPosition(Math.max(leftLimit, rightLimit - w), topY);
            carryToggleButton.setWidth(w);
        }
        if (sellDepotButton != null) {
            // In compact mode the sell button takes a quarter of the controls width (at least 76)
            // and is right-aligned; in wide mode it spans the whole middle column.
            int w = compactLayout ? Math.max(76, controlsW / 4) : controlsW;
            int x = compactLayout ? controlsX + controlsW - w : controlsX;
            sellDepotButton.setPosition(x, controlsY);
            sellDepotButton.setWidth(w);
        }
        positionScrollButtons(depotUpButton, depotDownButton, depotX, depotY, depotW, btnH);
        positionScrollButtons(carryUpButton, carryDownButton, carryX, carryY, carryW, btnH);
    }

    private void positionScrollButtons(Button up, Button down, int x, int y, int w, int h) {
        if (up == null || down == null) {
            return;
        }
        // Width is w/8 clamped to 26..34; the down button is inset 8 px from the list's right
        // edge, and the up button sits 4 px to its left. Both lie above the card grid, which
        // starts at y+45.
        int bw = Math.max(26, Math.min(34, w / 8));
        down.setPosition(x + w - bw - 8, y + 7);
        down.setWidth(bw);
        up.setPosition(x + w - bw * 2 - 12, y + 7);
        up.setWidth(bw);
    }

    private void refresh(boolean force) {
        // force only bypasses the in-flight check here and is also passed on to fetchDashboard;
        // every caller in this class passes true.
        if (loading && !force) {
            return;
        }
        loading = true;
        status = TitleMarketText.tr("iv.ui.title_online_inventory.status_loading_backend");
        // The callback is moved onto the client thread before it touches any screen field or
        // widget.
        TitleMarketApiService.fetchDashboard(force).whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
            loading = false;
            if (err != null) {
                status = cleanError(err);
                statusUntilMs = System.currentTimeMillis() + 6000L;
            } else {
                // A null result becomes a failure dashboard with a no-response message, so
                // dashboard is never null afterwards.
                dashboard = result == null ? TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_inventory.no_response")) : result;
                status = dashboard.ok() ? TitleMarketText.tr("iv.ui.title_online_inventory.status_ready") : dashboard.message();
                statusUntilMs = System.currentTimeMillis() + 3500L;
                // Re-binds the selection to the matching row object in the new dashboard, or
                // clears it.
                keepSelection();
            }
            updateButtons();
        }));
    }

    /**
     * Drops the selection and both scroll offsets before forcing a reload, so the view restarts at
     * the top of both lists.
     */
    public void refreshAfterListingChange() {
        selected = null;
        depotScroll = 0;
        carryScroll = 0;
        refresh(true);
    }

    private void keepSelection() {
        if (selected == null) {
            return;
        }
        // Searches only the list the selection came from; if no row there matches by same(), the
        // selection is cleared.
        List<TitleMarketApiService.InventoryRow> rows = selectedFromDepot ? dashboard.depotRows() : dashboard.carryRows();
        for (TitleMarketApiService.InventoryRow row : rows) {
            if (same(row, selected)) {
                selected = row;
                return;
            }
        }
        selected = null;
    }

    private void moveSelected(boolean toCarry) {
        if (actionBusy || selected == null) {
            return;
        }
        // Only depot rows may move to carry and only carry rows to the depot, the same rule
        // updateButtons uses to enable the arrows.
        if (toCarry && !selectedFromDepot) {
            return;
        }
        if (!toCarry && selectedFromDepot) {
            return;
        }
        actionBusy = true;
        status = toCarry ? TitleMarketText.tr("iv.ui.title_online_inventory.status_move_to_carry") : TitleMarketText.tr("iv.ui.title_online_inventory.status_move_to_depot");
        updateButtons();
        // The quantity is read when the request is sent and is always within 1..4096.
        TitleMarketApiService.moveInventory(selected, toCarry, quantity()).whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
            if (err == null && result != null && result.ok()) {
                status = toCarry ? TitleMarketText.tr("iv.ui.title_online_inventory.status_marked_carry") : TitleMarketText.tr("iv.ui.title_online_inventory.status_back_in_depot");
                statusUntilMs = System.currentTimeMillis() + 4500L;
                // On success a forced refresh reloads both lists and re-validates the selection;
                // on failure the old dashboard stays and only the buttons are updated.
                refresh(true);
            } else {
                status = err != null ? cleanError(err) : result.message();
                statusUntilMs = System.currentTimeMillis() + 6000L;
                updateButtons();
            }
        }));
    }

    private void toggleCarry() {
        if (actionBusy) {
            return;
        }
        // The target state is taken from the current dashboard; the button label changes only
        // after the follow-up refresh brings a new dashboard.
        boolean next = !dashboard.carryEnabled();
        actionBusy = true;
        status = TitleMarketText.tr("iv.ui.title_online_inventory.status_saving_rule");
        updateButtons();
        TitleMarketApiService.setCarryEnabled(next).whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
            actionBusy = false;
            if (err == null && result != null && result.ok()) {
                status = next ? TitleMarketText.tr("iv.ui.title_online_inventory.status_auto_on") : TitleMarketText.tr("iv.ui.title_online_inventory.status_auto_off");
                statusUntilMs = System.currentTimeMillis() + 4500L;
                refresh(true);
            } else {
                status = err != null ? cleanError(err) : result.message();
                statusUntilMs = System.currentTimeMillis() + 6000L;
                updateButtons();
            }
        }));
    }

    private void openSellScreen() {
        // Selling is offered only for a depot selection; the market screen receives this screen as
        // its parent along with the selected row.
        if (selected == null || !selectedFromDepot) {
            return;
        }
        Minecraft.getInstance().setScreen(new TitleOnlineMarketScreen(this, TitleOnlineMarketScreen.Tab.GLOBAL_MARKET, true, selected));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        drawBackdrop(g);
        // Layout and widget positions are recomputed every frame, so the geometry used for drawing
        // always matches the fields the click and scroll handlers read.
        layout();
        positionWidgets();
        drawShell(g);
        drawList(g, TitleMarketText.tr("iv.ui.title_online_inventory.depot"), TitleMarketText.tr("iv.ui.title_online_inventory.depot_subtitle"), dashboard.depotRows(), true, depotX, depotY, depotW, depotH, depotScroll, mouseX, mouseY);
        drawList(g, TitleMarketText.tr("iv.ui.title_online_inventory.carry_inventory"), TitleMarketText.tr("iv.ui.title_online_inventory.carry_subtitle"), dashboard.carryRows(), false, carryX, carryY, carryW, carryH, carryScroll, mouseX, mouseY);
        drawCenter(g);
        // Widgets are drawn over the lists, and the status bar is drawn last so it stays on top.
        super.render(g, mouseX, mouseY, partialTick);
        drawStatus(g);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // render() has already drawn the backdrop before the panels and lists.
    }

    private void drawBackdrop(GuiGraphics g) {
        MarketUiHelper.drawVerticalGradient(g, 0, 0, width, height, 0xFF0E1828, 0xFF03060B);
        MarketUiHelper.drawVerticalGradient(g, 0, 0, width, Math.max(1, height / 3), 0x221C7AE0, 0x00000000);
        g.fill(0, 0, width, 1, 0x552C6C9A);
    }

    private void drawShell(GuiGraphics g) {
        // Translucent drop shadow offset 4 px right and 5 px down from the panel.
        g.fill(panelX + 4, panelY + 5, panelX + panelW + 4, panelY + panelH + 5, 0x99000000);
        MarketUiHelper.drawVerticalGradient(g, panelX, panelY, panelW, panelH, 0xFF0F1828, 0xFF050810);
        g.fill(panelX, panelY, panelX + panelW, panelY + 3, 0xFF6FE7FF);
        g.fill(panelX + 1, panelY + 3, panelX + panelW - 1, panelY + 4, 0x44FFFFFF);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xCC000000);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF385C7D);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, 0xFF152236);

        int topBandX = panelX + 6;
        int topBandY = panelY + 6;
        int topBandW = Math.max(40, panelW - 12);
        int topBandH = 30;
        MarketUiHelper.drawVerticalGradient(g, topBandX, topBandY, topBandW, topBandH, 0xD8182B46, 0x88071322);
        MarketUiHelper.drawHorizontalGradient(g, topBandX + 2, topBandY + 1, topBandW - 4, 1, 0x88FFFFFF, 0x006FE7FF);
        MarketUiHelper.drawHorizontalGradient(g, topBandX + 2, topBandY + topBandH - 2, topBandW - 4, 1, 0x006FE7FF, 0x66FFD86A);
        g.fill(topBandX + 4, topBandY + 4, topBandX + Math.max(8, topBandW / 3), topBandY + 5, 0x55FFFFFF);

        // The title fills the space between the back button and the carry toggle, with a minimum
        // width of 48.
        int titleX = backButton == null ? panelX + 12 : backButton.getX() + backButton.getWidth() + 10;
        int titleRight = carryToggleButton == null ? panelX + panelW - 92 : carryToggleButton.getX() - 10;
        int titleW = Math.max(48, titleRight - titleX);
        MarketUiHelper.drawShadowText(g, font, fit(TitleMarketText.tr("iv.ui.title_online_inventory.title"), titleW), titleX, panelY + 10, 0xFFFFD86A);
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_inventory.subtitle"), titleW), titleX, panelY + 23, 0xFF7F92A8, false);

        String wallet = TitleMarketText.tr("iv.ui.title_online_inventory.wallet_line", fmt(dashboard.cashBalance()), fmt(dashboard.bankBalance()));
        String fitWallet = fit(wallet, Math.max(80, compactLayout ? panelW / 3 : panelW / 2));
        // The pill is the fitted text width plus 18, capped at a third of the panel (compact) or
        // half of it (wide); the text is right-aligned inside it.
        int walletW = Math.min(compactLayout ? Math.max(96, panelW / 3) : panelW / 2, font.width(fitWallet) + 18);
        int walletX = compactLayout ? panelX + 12 : panelX + panelW - walletW - 12;
        int walletY = panelY + (compactLayout ? 64 : 66);
        MarketUiHelper.drawPill(g, walletX, walletY, walletW, 16, 0xFF2A2A16, 0xFF15140C, false, 0xFFFFD86A);
        g.drawString(font, fitWallet, walletX + walletW - font.width(fitWallet) - 9, walletY + 4, 0xFFFFD86A, false);
    }

    private void drawCenter(GuiGraphics g) {
        int cx = panelX + panelW / 2;
        // In compact mode the transfer card is skipped, so the selection shows only as the
        // highlighted card in its list.
        if (compactLayout) {
            return;
        }
        int y = panelY + panelH / 2 - 58;
        int cardH = 112;
        MarketUiHelper.drawCard(g, controlsX - 8, y, controlsW + 16, cardH, selectedFromDepot ? 0xFF8EDB9A : 0xFF6FE7FF, false, selected != null);
        g.drawCenteredString(font, Component.translatable("iv.draw.title_online_inventory.transfer"), cx, y + 8, 0xFFFFD86A);

        if (selected == null) {
            g.drawCenteredString(font, Component.translatable("iv.draw.title_online_inventory.item_waehlen"), cx, y + 31, 0xFFB8C8D8);
            g.drawCenteredString(font, Component.translatable("iv.draw.title_online_inventory.menge_setzen"), cx, y + 45, 0xFF7F92A8);
        } else {
            // stackFor may return an empty stack; in that case the icon backing is drawn without
            // an item.
            ItemStack stack = stackFor(selected);
            int iconX = cx - 8;
            int iconY = y + 28;
            g.fill(iconX - 4, iconY - 4, iconX + 20, iconY + 20, 0xAA07101A);
            if (!stack.isEmpty()) {
                g.renderItem(stack, iconX, iconY);
            }
            g.drawCenteredString(font, fit(selected.displayName(), controlsW + 4), cx, y + 52, 0xFFFFFFFF);
            String route = selectedFromDepot ? TitleMarketText.tr("iv.ui.title_online_inventory.route_depot_to_carry") : TitleMarketText.tr("iv.ui.title_online_inventory.route_carry_to_depot");
            g.drawCenteredString(font, route, cx, y + 65, 0xFFB8C8D8);
            g.drawCenteredString(font, "x" + fmtCompact(selected.quantity()), cx, y + 78, 0xFFFFD86A);
        }

        String mode = dashboard.carryEnabled() ? TitleMarketText.tr("iv.ui.title_online_inventory.auto_mode_on") : TitleMarketText.tr("iv.ui.title_online_inventory.auto_mode_off");
        g.drawCenteredString(font, mode, cx, controlsY + 24, dashboard.carryEnabled() ? 0xFF8EDB9A : 0xFFFFAA55);
    }

    private void drawList(GuiGraphics g, String title, String subtitle, List<TitleMarketApiService.InventoryRow> rows, boolean depot,
                          int x, int y, int w, int h, int scroll, int mouseX, int mouseY) {
        int accent = depot ? 0xFF6FE7FF : 0xFFFFD86A;
        drawPanel(g, x, y, w, h, 0xFF101C25, accent);
        MarketUiHelper.drawShadowText(g, font, title, x + 10, y + 8, 0xFFFFFFFF);
        g.drawString(font, fit(subtitle, w - 96), x + 10, y + 22, 0xFF7F92A8, false);

        String count = rows.size() + " Slots";
        MarketUiHelper.drawChip(g, font, count, x + w - font.width(count) - 24, y + 8, accent);

        int gridY = y + 45;
        int gap = 6;
        int cardH = compactLayout ? 48 : 54;
        int minCardW = compactLayout ? 104 : 128;
        // Columns are (w-16+gap)/(minCardW+gap), with at least one. For example, w 287 gives
        // 277/134 = 2 columns, and cardW is (271-6)/2 = 132.
        int cols = Math.max(1, (w - 16 + gap) / (minCardW + gap));
        int cardW = Math.max(74, (w - 16 - gap * (cols - 1)) / cols);
        // With h 322 (panelH 432 minus 110), (322-58)/54 gives 4 visible rows.
        int visibleRows = Math.max(1, (h - 58) / cardH);
        // maxScroll is the number of grid rows, ceil(rows/cols), minus the visible rows; 20 items
        // in 2 columns with 4 visible rows gives 10-4 = 6.
        int maxScroll = Math.max(0, ((rows.size() + cols - 1) / cols) - visibleRows);
        int safeScroll = Math.max(0, Math.min(scroll, maxScroll));
        if (depot) {
            depotScroll = safeScroll;
        } else {
            carryScroll = safeScroll;
        }

        if (loading) {
            // While loading, at most 6 shimmer placeholders are drawn and the real rows are
            // skipped.
            int skeletonRows = Math.min(visibleRows * cols, 6);
            for (int i = 0; i < skeletonRows; i++) {
                int col = i % cols;
                int rowIdx = i / cols;
                MarketUiHelper.drawShimmerSkeleton(g, x + 8 + col * (cardW + gap), gridY + rowIdx * cardH, cardW, cardH - 5);
            }
            return;
        }

        if (rows.isEmpty()) {
            String empty = depot ? TitleMarketText.tr("iv.ui.title_online_inventory.depot_empty") : TitleMarketText.tr("iv.ui.title_online_inventory.carry_empty");
            g.drawCenteredString(font, empty, x + w / 2, gridY + Math.max(8, (h - 58) / 2 - 8), 0xFFB8C8D8);
            g.drawCenteredString(font, depot ? TitleMarketText.tr("iv.ui.title_online_inventory.depot_empty_hint") : TitleMarketText.tr("iv.ui.title_online_inventory.carry_empty_hint"), x + w / 2, gridY + Math.max(22, (h - 58) / 2 + 6), 0xFF7F92A8);
            return;
        }

        // For example, scroll 2 with 2 columns starts at index 4 and ends at min(20, 4+8) = 12.
        int start = safeScroll * cols;
        int end = Math.min(rows.size(), start + visibleRows * cols);
        for (int i = start; i < end; i++) {
            TitleMarketApiService.InventoryRow row = rows.get(i);
            int local = i - start;
            int col = local % cols;
            int rowIdx = local / cols;
            int cx = x + 8 + col * (cardW + gap);
            int cy = gridY + rowIdx * cardH;
            // The hover area is cardH-4 tall, one pixel taller than the drawn card, which is
            // cardH-5.
            boolean hot = inside(mouseX, mouseY, cx, cy, cardW, cardH - 4);
            // A card is highlighted only when it comes from the same list as the selection and
            // matches it by same().
            boolean sel = selected != null && selectedFromDepot == depot && same(row, selected);
            drawInventoryCard(g, row, depot, cx, cy, cardW, cardH - 5, sel, hot, accent);
        }

        if (maxScroll > 0) {
            // Counts scroll positions, not screens; with maxScroll 6 the first position reads
            // "1/7".
            String page = (safeScroll + 1) + "/" + (maxScroll + 1);
            g.drawString(font, page, x + w - font.width(page) - 82, y + 12, 0xFF7F92A8, false);
            drawScrollBar(g, x + w - 6, gridY, h - 58, safeScroll, maxScroll, accent);
        }
    }

    private void drawInventoryCard(GuiGraphics g, TitleMarketApiService.InventoryRow row, boolean depot, int x, int y, int w, int h, boolean selectedCard, boolean hot, int accent) {
        MarketUiHelper.drawCard(g, x, y, w, h, selectedCard ? 0xFFFFD86A : accent, hot, selectedCard);
        int iconX = x + 6;
        // The icon is vertically centred in the card but never closer than 5 px to its top.
        int iconY = y + Math.max(5, (h - 18) / 2);
        g.fill(iconX - 3, iconY - 3, iconX + 21, iconY + 21, 0xAA06101A);
        g.renderOutline(iconX - 3, iconY - 3, 24, 24, 0x55385C7D);
        ItemStack stack = stackFor(row);
        if (!stack.isEmpty()) {
            g.renderItem(stack, iconX, iconY);
        } else {
            // When no item id resolves, a coloured square with "?" replaces the icon.
            g.fill(iconX + 3, iconY + 3, iconX + 13, iconY + 13, depot ? 0xFF4FA3FF : 0xFFFFD86A);
            g.drawString(font, "?", iconX + 6, iconY + 4, 0xFF071018, false);
        }
        String qty = "x" + fmtCompact(row.quantity());
        int qtyW = font.width(qty) + 10;
        MarketUiHelper.drawPill(g, x + w - qtyW - 6, y + h - 15, qtyW, 12, 0xFF2A2A16, 0xFF15140C, false, 0xFFFFD86A);
        g.drawString(font, qty, x + w - qtyW - 1, y + h - 13, 0xFFFFD86A, false);
        int textX = iconX + 25;
        // The name gets whatever width remains after the icon and the quantity pill, but at least
        // 24.
        int textW = Math.max(24, w - (textX - x) - qtyW - 9);
        g.drawString(font, fit(row.displayName(), textW), textX, y + 7, 0xFFFFFFFF, false);
        // The last unit price is appended only when it is positive.
        String sub = row.type() + (row.lastUnitPrice() > 0 ? " | " + fmtCompact(row.lastUnitPrice()) + " V" : "");
        g.drawString(font, fit(sub, Math.max(40, w - (textX - x) - 8)), textX, y + 21, 0xFF7F92A8, false);
    }

    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        g.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0x77000000);
        MarketUiHelper.drawVerticalGradient(g, x, y, w, h, 0xFF111D2B, 0xFF07101A);
        g.fill(x, y, x + w, y + 2, border);
        g.fill(x + 1, y + 2, x + w - 1, y + 3, 0x33FFFFFF);
        g.fill(x, y + h - 1, x + w, y + h, 0xAA000000);
        g.fill(x, y, x + 1, y + h, 0xFF385C7D);
        g.fill(x + w - 1, y, x + w, y + h, 0xAA000000);
    }

    private void drawScrollBar(GuiGraphics g, int x, int y, int h, int scroll, int maxScroll, int accent) {
        if (maxScroll <= 0 || h <= 16) {
            return;
        }
        g.fill(x, y, x + 2, y + h, 0x33000000);
        // The thumb is h/(maxScroll+1) tall, at least 14. For example, h 264 with maxScroll 6
        // gives 37, and scroll 3 places it at y + round(227 * 0.5) = y + 114.
        int thumbH = Math.max(14, h / (maxScroll + 1));
        int thumbY = y + Math.round((h - thumbH) * (scroll / (float) maxScroll));
        g.fill(x, thumbY, x + 2, thumbY + thumbH, accent);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks are tested against the card grids before the widgets; the scroll buttons sit
        // above the grid area, so they still receive their clicks through super.
        if (button == 0) {
            if (selectFromList(mouseX, mouseY, dashboard.depotRows(), true, depotX, depotY, depotW, depotH, depotScroll)) {
                return true;
            }
            if (selectFromList(mouseX, mouseY, dashboard.carryRows(), false, carryX, carryY, carryW, carryH, carryScroll)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean selectFromList(double mouseX, double mouseY, List<TitleMarketApiService.InventoryRow> rows, boolean depot,
                                   int x, int y, int w, int h, int scroll) {
        int gridY = y + 45;
        // The clickable region is the grid only, inset 8 px from each side and stopping 13 px
        // above the panel bottom, matching the area drawList fills.
        if (!inside(mouseX, mouseY, x + 8, gridY, w - 16, h - 58)) {
            return false;
        }
        int gap = 6;
        int cardH = compactLayout ? 48 : 54;
        int minCardW = compactLayout ? 104 : 128;
        int cols = Math.max(1, (w - 16 + gap) / (minCardW + gap));
        int cardW = Math.max(74, (w - 16 - gap * (cols - 1)) / cols);
        int localX = (int) mouseX - (x + 8);
        int localY = (int) mouseY - gridY;
        // Each gap counts with the card on its left. For example, with cardW 132 and gap 6, localX
        // 140 gives col 140/138 = 1.
        int col = localX / (cardW + gap);
        int row = localY / cardH;
        // Clicks below the last visible row are rejected; a negative row cannot occur because the
        // inside() test already passed.
        if (col < 0 || col >= cols || row >= Math.max(1, (h - 58) / cardH)) {
            return false;
        }
        // The index is (scroll+row)*cols+col; for example, scroll 2, row 1, col 1 with 2 columns
        // gives 7, and indices past the list end are ignored.
        int idx = scroll * cols + row * cols + col;
        if (idx < 0 || idx >= rows.size()) {
            return false;
        }
        selected = rows.get(idx);
        selectedFromDepot = depot;
        // Re-evaluates the buttons so the arrows and the sell button match the new selection's
        // list and quantity.
        updateButtons();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inside(mouseX, mouseY, depotX, depotY, depotW, depotH)) {
            // Only the wheel direction is used, one row per event; a positive scrollY (wheel up)
            // gives delta -1, which scrolls back toward the top.
            scrollPanel(true, -(int) Math.signum(scrollY));
            return true;
        }
        if (inside(mouseX, mouseY, carryX, carryY, carryW, carryH)) {
            scrollPanel(false, -(int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void scrollPanel(boolean depot, int delta) {
        // Recomputes the same grid geometry as drawList from the current dashboard, then clamps
        // the new offset into 0..maxScroll.
        List<TitleMarketApiService.InventoryRow> rows = depot ? dashboard.depotRows() : dashboard.carryRows();
        int x = depot ? depotX : carryX;
        int w = depot ? depotW : carryW;
        int h = depot ? depotH : carryH;
        int gap = 6;
        int cardH = compactLayout ? 48 : 54;
        int minCardW = compactLayout ? 104 : 128;
        int cols = Math.max(1, (w - 16 + gap) / (minCardW + gap));
        int visibleRows = Math.max(1, (h - 58) / cardH);
        int maxScroll = Math.max(0, ((rows.size() + cols - 1) / cols) - visibleRows);
        if (depot) {
            depotScroll = Math.max(0, Math.min(maxScroll, depotScroll + delta));
        } else {
            carryScroll = Math.max(0, Math.min(maxScroll, carryScroll + delta));
        }
        updateButtons();
    }

    private void updateButtons() {
        // Moving needs an idle screen, a selection and a positive quantity on the selected row;
        // the selection's list then decides which direction is enabled.
        boolean canMove = !loading && !actionBusy && selected != null && selected.quantity() > 0;
        if (toCarryButton != null) {
            toCarryButton.active = canMove && selectedFromDepot;
        }
        if (toDepotButton != null) {
            toDepotButton.active = canMove && !selectedFromDepot;
        }
        if (carryToggleButton != null) {
            carryToggleButton.active = !loading && !actionBusy;
            // The carry toggle uses the short label in compact mode and the full label otherwise,
            // each chosen by the dashboard's current carry flag.
            String label = compactLayout
                ? (dashboard.carryEnabled() ? TitleMarketText.tr("iv.ui.title_online_inventory.auto_short_on") : TitleMarketText.tr("iv.ui.title_online_inventory.auto_short_off"))
                : (dashboard.carryEnabled() ? TitleMarketText.tr("iv.ui.title_online_inventory.auto_full_on") : TitleMarketText.tr("iv.ui.title_online_inventory.auto_full_off"));
            carryToggleButton.setMessage(Component.literal(label));
        }
        if (sellDepotButton != null) {
            sellDepotButton.active = canMove && selectedFromDepot;
        }
        if (depotUpButton != null) {
            depotUpButton.active = depotScroll > 0;
        }
        if (depotDownButton != null) {
            depotDownButton.active = hasMoreScroll(true);
        }
        if (carryUpButton != null) {
            carryUpButton.active = carryScroll > 0;
        }
        if (carryDownButton != null) {
            carryDownButton.active = hasMoreScroll(false);
        }
    }

    private boolean hasMoreScroll(boolean depot) {
        // Mirrors drawList's maxScroll calculation; the down arrow stays enabled while more grid
        // rows lie below the current offset.
        List<TitleMarketApiService.InventoryRow> rows = depot ? dashboard.depotRows() : dashboard.carryRows();
        int w = depot ? depotW : carryW;
        int h = depot ? depotH : carryH;
        int gap = 6;
        int cardH = compactLayout ? 48 : 54;
        int minCardW = compactLayout ? 104 : 128;
        int cols = Math.max(1, (w - 16 + gap) / (minCardW + gap));
        int visibleRows = Math.max(1, (h - 58) / cardH);
        int maxScroll = Math.max(0, ((rows.size() + cols - 1) / cols) - visibleRows);
        return (depot ? depotScroll : carryScroll) < maxScroll;
    }

    private int quantity() {
        try {
            // Values outside the range are clamped, so "0" sends 1 and "99999" sends 4096.
            return Math.max(1, Math.min(4096, Integer.parseInt(quantityBox.getValue().trim())));
        } catch (Exception e) {
            // Unparsable input, including an empty box, resets the field to "1" and sends 1.
            quantityBox.setValue("1");
            return 1;
        }
    }

    private void drawStatus(GuiGraphics g) {
        // The local status is shown while its timer runs or a request is pending; otherwise the
        // text comes from ClientOnlineSessionV36.status().
        String st = System.currentTimeMillis() < statusUntilMs || loading || actionBusy
            ? status
            : ClientOnlineSessionV36.status();
        // Text containing "fehler" or "nicht", in any case, is drawn in the alternate colour.
        int color = st.toLowerCase(Locale.ROOT).contains("fehler") || st.toLowerCase(Locale.ROOT).contains("nicht") ? 0xFFFF8A8A : 0xFFBFEFFF;
        int x = panelX + 10;
        int y = panelY + panelH - 20;
        int w = panelW - 20;
        g.fill(x, y, x + w, y + 16, 0xAA07101A);
        g.fill(x, y, x + w, y + 1, 0x66385C7D);
        // The accent stripe on the left changes colour while a load or action is pending.
        g.fill(x, y, x + 2, y + 16, loading || actionBusy ? 0xFFFFD86A : 0xFF6FE7FF);
        g.drawString(font, fit(st, w - 16), x + 8, y + 4, color, false);
    }

    private boolean same(TitleMarketApiService.InventoryRow a, TitleMarketApiService.InventoryRow b) {
        // Rows are identified by catalogId, sourceId and type (compared ignoring case); quantity
        // is ignored, so a row stays selected after its amount changes.
        return a != null && b != null
            && a.catalogId().equals(b.catalogId())
            && a.sourceId().equals(b.sourceId())
            && a.type().equalsIgnoreCase(b.type());
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return w > 0 && h > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private String fit(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        String s = text == null ? "" : text;
        if (font.width(s) <= maxWidth) {
            return s;
        }
        // Removes one character at a time until the text plus "..." fits; if nothing fits, it
        // returns an empty string rather than a bare "...".
        while (!s.isEmpty() && font.width(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? "" : s + "...";
    }

    private String fmt(long value) {
        // Groups thousands with dots; for example, 1234567 becomes "1.234.567".
        return String.format(Locale.ROOT, "%,d", value).replace(',', '.');
    }

    private String fmtCompact(long value) {
        // Truncates rather than rounds: 12_345 becomes "12K" and 2_500_000 becomes "2M", while
        // values below 10_000 such as 9_999 stay as digits, and negative values are printed
        // unchanged.
        if (value >= 1_000_000_000L) {
            return (value / 1_000_000_000L) + "B";
        }
        if (value >= 1_000_000L) {
            return (value / 1_000_000L) + "M";
        }
        if (value >= 10_000L) {
            return (value / 1_000L) + "K";
        }
        return Long.toString(value);
    }

    private ItemStack stackFor(TitleMarketApiService.InventoryRow row) {
        // sourceId is tried first and catalogId only when that yields no id; the row's quantity
        // becomes the stack count.
        ResourceLocation id = itemId(row == null ? "" : row.sourceId());
        if (id == null && row != null) {
            id = itemId(row.catalogId());
        }
        return stackForId(id, row == null ? 1L : row.quantity());
    }

    private ItemStack stackForId(ResourceLocation id, long quantity) {
        if (id == null) {
            return ItemStack.EMPTY;
        }
        try {
            Item item = BuiltInRegistries.ITEM.get(id);
            ItemStack stack = ItemStack.EMPTY;
            // An id that is unknown in the item registry comes back as air, so the block registry
            // is tried next, and its block is used only if it has a non-air item form.
            if (item != Items.AIR) {
                stack = new ItemStack(item);
            } else if (BuiltInRegistries.BLOCK.containsKey(id)) {
                Item blockItem = BuiltInRegistries.BLOCK.get(id).asItem();
                stack = blockItem == Items.AIR ? ItemStack.EMPTY : new ItemStack(blockItem);
            }
            if (!stack.isEmpty()) {
                // The count is clamped to 1..64 because it is used only for display; any exception
                // during lookup yields an empty stack.
                stack.setCount((int) Math.max(1, Math.min(64, quantity)));
            }
            return stack;
        } catch (Throwable ignored) {
            return ItemStack.EMPTY;
        }
    }

    private ResourceLocation itemId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String id = raw.trim();
        // A "catalog:" id keeps only its third part; for example, "catalog:abc:minecraft:stone"
        // becomes "minecraft:stone".
        if (id.startsWith("catalog:")) {
            String[] parts = id.split(":", 3);
            if (parts.length == 3) {
                id = parts[2];
            }
        }
        // Strip type prefixes such as "ITEM:" or "BLOCK:" in front of a namespaced id.
        int firstColon = id.indexOf(':');
        // The prefix is dropped only when the rest still contains a colon, so
        // "ITEM:minecraft:stone" becomes "minecraft:stone" but "item:stone" is kept.
        if (firstColon > 0) {
            String prefix = id.substring(0, firstColon).toUpperCase(Locale.ROOT);
            String rest = id.substring(firstColon + 1);
            if (rest.contains(":") && ("ITEM".equals(prefix) || "BLOCK".equals(prefix) || "RESOURCE".equals(prefix) || "CATALOG".equals(prefix))) {
                id = rest;
            }
        }
        // Bare names get the "minecraft" namespace, so "stone" becomes "minecraft:stone"; ids that
        // cannot be parsed return null.
        if (!id.contains(":")) {
            id = "minecraft:" + id;
        }
        try {
            return ResourceLocation.parse(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String cleanError(Throwable err) {
        Throwable cur = err;
        // Walks the cause chain to its deepest cause, stopping at a self-referencing cause, so a
        // failure wrapped by the future shows its underlying message.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String msg = cur.getMessage();
        // Falls back to toString() when the message is missing or blank.
        return msg == null || msg.isBlank() ? cur.toString() : msg;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Button with custom drawing: a pill whose accent colour and shading depend on the active and
     * hover state.
     */
    private static final class InventoryButton extends Button {
        private final int accent;

        InventoryButton(int x, int y, int w, int h, Component message, OnPress onPress, int accent) {
            super(x, y, w, h, message, onPress, Button.DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            boolean hot = this.isHoveredOrFocused();
            int top = active ? (hot ? 0xFF2A4564 : 0xFF1A2E45) : 0xFF20242C;
            int bottom = active ? (hot ? 0xFF101A2A : 0xFF0B1320) : 0xFF12151A;
            MarketUiHelper.drawPill(g, x, y, w, h, top, bottom, hot && active, active ? accent : 0xFF53606C);
            Font f = Minecraft.getInstance().font;
            String label = getMessage().getString();
            // The label is cut one character at a time until it fits within w-8, without an
            // ellipsis.
            while (!label.isEmpty() && f.width(label) > w - 8) {
                label = label.substring(0, label.length() - 1);
            }
            int color = active ? 0xFFFFFFFF : 0xFF7F8792;
            // The text is vertically centred but kept at least 4 px from the top; disabled buttons
            // use a muted text colour.
            g.drawCenteredString(f, label, x + w / 2, y + Math.max(4, (h - 8) / 2), color);
        }
    }
}
