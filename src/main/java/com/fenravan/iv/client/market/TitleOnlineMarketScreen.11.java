package com.fenravan.iv.client.market;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TitleOnlineMarketScreen extends Screen {
    private final Screen parent;

    /** Aktiver Tab. */
    private Tab tab;

    /** Marktseiten des Bildschirms. */
    public enum Tab {
        GLOBAL_MARKET,
        ASSETS,
        PORTFOLIO,
        MY_OFFERS,
        MY_TOWNSHARES
    }

    /** API-Daten und Auswahl. */
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));
    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;

    /** Widgets; Sichtbarkeit und Aktivierung setzt updateButtons(). */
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

    /** Scroll- und Layoutposition. */
    private int listScroll;
    private int inventoryScroll;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailW;
    private int invX;
    private int invY;
    private int invW;
    private int invH;
    /** Index in ASSET_CHART_RANGE_LABELS; 4 = 24h als Standard-Chart-Bereich. */
    private int assetChartRangeIndex = 4;
    private boolean assetChartRangeManuallySelected;
    private boolean assetAiScenarioMode;
    private int assetChartToggleX = -1;
    private int assetChartToggleY = -1;
    private int assetChartToggleW = 0;
    private int assetChartToggleH = 0;
    private int assetChartToggleChipW = 0;
    private int assetChartModeToggleX = -1;
    private int assetChartModeToggleY = -1;
    private int assetChartModeToggleW = 0;
    private int assetChartModeToggleH = 0;
    private static final String[] ASSET_CHART_RANGE_LABELS = {"1m", "15m", "30m", "1h", "24h", "7d", "30d", "1y"};

    /** Klicks auf den Chart-Modus-Schalter und die Zeitbereich-Chips. */
    private boolean handleAssetRangeToggleClick(double mx, double my) {
        if (!isAssetTab()) {
            return false;
        }
        // The mode switch is checked before the chips. A negative X means the switch was not laid
        // out this frame, so its old bounds are ignored.
        if (assetChartModeToggleX >= 0
                && inside(mx, my, assetChartModeToggleX, assetChartModeToggleY, assetChartModeToggleW, assetChartModeToggleH)) {
            assetAiScenarioMode = !assetAiScenarioMode;
            status = assetAiScenarioMode
                    ? TitleMarketText.tr("iv.ui.title_online_market.status_chart_ai_mode")
                    : TitleMarketText.tr("iv.ui.title_online_market.status_chart_live_mode");
            statusUntilMs = System.currentTimeMillis() + 2500L;
            return true;
        }
        // A zero chip width means no chips were laid out. Bailing out here also keeps the per-chip
        // loop from testing stale bounds.
        if (assetChartToggleX < 0 || assetChartToggleChipW <= 0
                || !inside(mx, my, assetChartToggleX, assetChartToggleY, assetChartToggleW, assetChartToggleH)) {
            return false;
        }
        for (int i = 0; i < ASSET_CHART_RANGE_LABELS.length; i++) {
            // Chips sit side by side with a 2-pixel gap. For example, with chip width 20, chip 3
            // starts at toggleX + 66.
            int chipX = assetChartToggleX + i * (assetChartToggleChipW + 2);
            if (inside(mx, my, chipX, assetChartToggleY, assetChartToggleChipW, assetChartToggleH)) {
                // Clicking the chip that is already active changes nothing and sends no request.
                if (assetChartRangeIndex != i) {
                    assetChartRangeIndex = i;
                    // Remembers that the range came from the user and not from the default of
                    // index 4.
                    assetChartRangeManuallySelected = true;
                    status = TitleMarketText.tr("iv.ui.title_online_market.status_chart_range", assetChartRangeLabel());
                    statusUntilMs = System.currentTimeMillis() + 2500L;
                    // Asset details are reloaded only for an asset row, and only when no detail
                    // request is in flight, so repeated clicks do not stack requests.
                    if (selected != null && selected.asset() && !assetDetailBusy) {
                        requestSelectedAssetDetails(selected, true);
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * This must use the same geometry as the row drawing, or clicks will land beside the visible
     * Buy/Sell buttons. Returns true only for a hit on one of the two buttons.
     */
    private boolean handleInlineTradeClick(TitleMarketApiService.MarketRow row, int y, int h, boolean compact,
                                                  double mx, double my) {
        int left = listX + 4;
        int right = listX + listW - 4;
        // The text starts after a 10-pixel margin, a 30-pixel icon and another 10-pixel gap.
        int textX = left + 10 + 30 + 10;
        int actionW0 = rowActionW();
        int reservedActionW = actionW0;
        int actionX0 = right - reservedActionW - 8;
        // When the text column would be narrower than 210 pixels, the buttons move to the bottom
        // of the row.
        boolean truncated = compact || actionX0 - textX < 210;

        int bx, by, bw;
        if (truncated) {
            // In truncated mode the button pair is about a third of the list width, at least 116
            // and at most the free space. The free space itself is never below 90.
            bw = Math.min(Math.max(116, listW / 3), Math.max(90, right - textX - 12));
            bx = right - bw - 8;
            int leftWidth = Math.max(86, bx - textX - 8);
            // If less than 130 pixels would remain for text, the buttons are aligned left under
            // the text instead.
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
        // Each half is at least 48 wide. For example, bw 120 with gap 4 gives Buy 58 and Sell 58.
        int buyW = Math.max(48, (bw - gap) / 2);
        int buyX = bx;
        if (inside(mx, my, buyX, by, buyW, 15)) {
            // The depot selection is cleared before a list row is selected, so the detail panel
            // and button state refer to only one target.
            clearDepotSelection();
            selected = row;
            updateButtons();
            // In MY_OFFERS the Buy half only selects the player's own offer and never trades.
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
        // Sell takes the rest of bw, but never less than 48. With a small bw the pair can
        // therefore be wider than bw.
        int sellW = Math.max(48, bw - buyW - gap);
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
            // Moves one row per wheel notch whatever the delta. The upper bound is not clamped
            // here.
            listScroll = Math.max(0, listScroll - (int) Math.signum(amountY));
            return true;
        }
        if (showsDepotPanel() && inside(mx, my, invX, invY, invW, invH)) {
            int cols0 = depotGridCols();
            // The row count is rounded up from the item count. For example, 7 items in 3 columns
            // make 3 rows; with 2 visible rows the max scroll is 1.
            int maxScroll = Math.max(0,
                    (dashboard.depotRows().size() + cols0 - 1) / cols0 - depotVisibleRows());
            inventoryScroll = Math.max(0, Math.min(maxScroll, inventoryScroll - (int) Math.signum(amountY)));
            return true;
        }
        return super.mouseScrolled(mx, my, amountX, amountY);
    }

    /** Setzt Aktivierung, Sichtbarkeit und Beschriftung von Buttons und Eingabefeldern. */
    private void updateButtons() {
        // In depot selection mode Buy and Sell act on targets derived from the depot row, not on
        // the selected market row.
        boolean playerDepotSelected = isDepotSelectionMode();
        if (buyButton != null) {
            buyButton.active = playerDepotSelected ? canBuy(depotBuyTarget(selectedDepotRow)) : canBuy(selected);
            buyButton.visible = tab != Tab.MY_TOWNSHARES;
            // The long best-price label is used only when the detail panel is at least 260 wide.
            buyButton.setMessage(Component.literal(playerDepotSelected && detailW >= 260
                    ? TitleMarketText.tr("iv.ui.title_online_market.bestpreis_kaufen")
                    : TitleMarketText.tr("iv.ui.title_online_market.kaufen")));
        }
        if (sellButton != null) {
            sellButton.active = playerDepotSelected ? canSell(depotSellTarget(selectedDepotRow)) : canSell(selected);
            sellButton.visible = tab != Tab.MY_TOWNSHARES;
            // The Sell label depends on mode. In MY_OFFERS it withdraws the offer, and on other
            // players' listings it shows buy-only.
            sellButton.setMessage(Component.literal(playerDepotSelected
                    ? TitleMarketText.tr("iv.ui.title_online_market.verkaufen")
                    : tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.zuruecknehmen")
                    : selected != null && selected.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.nur_kauf") : TitleMarketText.tr("iv.ui.title_online_market.verkaufen")));
        }
        if (quantityBox != null) {
            quantityBox.visible = tab != Tab.MY_TOWNSHARES;
            quantityBox.active = tab != Tab.MY_TOWNSHARES;
        }
        if (offerPriceBox != null) {
            offerPriceBox.visible = playerDepotSelected;
            offerPriceBox.active = playerDepotSelected && !loading && !actionBusy && !quoteBusy;
        }
        if (offerDaysBox != null) {
            offerDaysBox.visible = playerDepotSelected;
            offerDaysBox.active = playerDepotSelected && !loading && !actionBusy && !quoteBusy;
        }
        if (offerButton != null) {
            offerButton.visible = playerDepotSelected;
            offerButton.active = playerDepotSelected && !loading && !actionBusy && !quoteBusy && selectedDepotRow != null && selectedDepotRow.quantity() > 0L;
            offerButton.setMessage(Component.translatable(detailW < 220 ? "iv.ui.title_online_market.offer_short" : "iv.ui.title_online_market.offer_player"));
        }
        if (depotButton != null) {
            depotButton.visible = showsDepotPanel();
            depotButton.active = showsDepotPanel() && !loading && !actionBusy && !quoteBusy;
        }
        if (depotSellButton != null) {
            // This button is always hidden and disabled.
            depotSellButton.visible = false;
            depotSellButton.active = false;
        }
        if (filterButton != null) filterButton.setMessage(Component.literal(filterButtonText()));
        if (assetStocksButton != null) {
            assetStocksButton.visible = isAssetTab() && tab != Tab.MY_TOWNSHARES;
            assetStocksButton.active = !loading && !actionBusy;
            // filterLabel() is compared with fixed labels to mark the active filter button.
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
            // Saving town news needs a selected asset row.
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
        // Requires that no load, action or quote is running. The listing must also have stock,
        // unless it has infinite liquidity.
        return tab != Tab.MY_OFFERS && !loading && !actionBusy && !quoteBusy && row != null
                && row.tradeEnabled() && (row.infiniteLiquidity() || row.marketQuantity() > 0L);
    }

    private boolean canSellFromList(TitleMarketApiService.MarketRow row) {
        if (loading || actionBusy || quoteBusy || row == null || !row.tradeEnabled()) return false;
        // In MY_OFFERS, selling means withdrawing your own listing, so only player listings with
        // remaining quantity qualify.
        if (tab == Tab.MY_OFFERS) return row.playerListing() && row.marketQuantity() > 0L;
        // A player listing can be sold against only when the depot holds a matching item.
        if (row.playerListing()) return depotRowFor(row) != null;
        return row.ownedQuantity() > 0L;
    }

    private boolean canSell(TitleMarketApiService.MarketRow row) {
        // Unlike canSellFromList, the detail Sell button never acts on player listings outside
        // MY_OFFERS.
        if (tab == Tab.MY_OFFERS) return !loading && !actionBusy && !quoteBusy && row != null && row.playerListing() && row.marketQuantity() > 0L;
        return !loading && !actionBusy && !quoteBusy && row != null && !row.playerListing() && row.tradeEnabled()
                && row.ownedQuantity() > 0L;
    }

    private void sellFromList(TitleMarketApiService.MarketRow row) {
        if (row == null || actionBusy || loading) return;
        if (tab == Tab.MY_OFFERS) {
            // In "Meine Angebote" nimmt der Verkaufsbutton das eigene Angebot zurueck.
            selected = row;
            cancelSelectedOffer();
            return;
        }
        // For a player listing, selling opens a depot offer for the matching stock instead of
        // trading directly.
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

    private TitleMarketApiService.InventoryRow depotRowFor(TitleMarketApiService.MarketRow row) {
        if (row == null || dashboard == null) return null;
        for (TitleMarketApiService.InventoryRow inv : dashboard.depotRows()) {
            // Returns the first matching depot row that has a positive quantity. Empty rows are
            // skipped.
            if (sameMarketItem(row, inv) && inv.quantity() > 0L) return inv;
        }
        return null;
    }

    private boolean sameMarketItem(TitleMarketApiService.MarketRow row, TitleMarketApiService.InventoryRow inv) {
        if (row == null || inv == null) return false;
        // Matching is tried in order: exact catalogId, then exact sourceId, then the normalized
        // key together with the same type, ignoring case.
        if (!row.catalogId().isBlank() && row.catalogId().equals(inv.catalogId())) return true;
        if (!row.sourceId().isBlank() && row.sourceId().equals(inv.sourceId())) return true;
        String rowItem = normalizeItemKey(row.sourceId().isBlank() ? row.catalogId() : row.sourceId());
        String invItem = normalizeItemKey(inv.sourceId().isBlank() ? inv.catalogId() : inv.sourceId());
        // A blank key never matches, so two rows that both lack IDs are not treated as the same
        // item.
        return !rowItem.isBlank() && rowItem.equals(invItem) && row.type().equalsIgnoreCase(inv.type());
    }

    private String normalizeItemKey(String value) {
        if (value == null || value.isBlank()) return "";
        String v = value.trim();
        // A key "catalog:a:b" is reduced to "b". Any colons after the second one stay in the
        // result, because the split limit is 3.
        if (v.startsWith("catalog:")) {
            String[] parts = v.split(":", 3);
            if (parts.length == 3) v = parts[2];
        }
        return v.toLowerCase(Locale.ROOT);
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Right and bottom edges are exclusive. A non-positive size never matches, which is how
        // unlaid-out bounds are kept out.
        return w > 0 && h > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private String fit(String value, int physicalWidth) {
        if (physicalWidth <= 0) return "";
        String out = value == null ? "" : value;
        if (font.width(out) <= physicalWidth) return out;
        while (!out.isEmpty() && font.width(out + "...") > physicalWidth) out = out.substring(0, out.length() - 1);
        return out.isEmpty() ? "" : out + "...";
    }

    private String fmt(long v) {
        // Uses a dot as the thousands separator. For example, 1234567 becomes "1.234.567", no
        // matter the JVM locale.
        return String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    private String cleanError(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String message = root.getMessage();
        // Falls back to toString() when the root has no message, so the text is never empty.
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
            // A label wrapped in brackets is drawn as pressed, using the accent colour, and shown
            // without the brackets.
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
            // The length check keeps a bare "[]" from being cut to nothing. That label is drawn as
            // it stands.
            String text = pressed && label.length() > 2 ? label.substring(1, label.length() - 1) : label;
            int textColor = active ? (pressed ? 0xFFFFFFFF : 0xFFEAF2FF) : 0xFF9BA6B0;
            g.drawCenteredString(font, fit(text, getWidth() - 8), getX() + getWidth() / 2,
                    getY() + Math.max(2, (getHeight() - 8) / 2), textColor);
        }

        /**
         * Disabled buttons ignore clicks even if they receive the event.
         */
        @Override public void onClick(double mouseX, double mouseY) { if (active && action != null) action.run(); }
        @Override protected void updateWidgetNarration(NarrationElementOutput narration) { }
    }
}
