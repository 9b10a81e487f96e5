package com.fenravan.iv.client.market;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Market terminal for goods, assets, portfolio, own offers and own town shares. */
public final class TitleOnlineMarketScreen extends Screen {
    public enum Tab { GLOBAL_MARKET, ASSETS, PORTFOLIO, MY_OFFERS, MY_TOWNSHARES }
    private Tab tab;
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));
    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private EditBox quantityBox;
    private boolean loading;
    private int listScroll;
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    private long nextScreenRefreshMs;

    private int assetChartToggleX = -1, assetChartToggleY = -1, assetChartToggleW = 0, assetChartToggleH = 0, assetChartToggleChipW = 0;
    private int assetChartModeToggleX = -1, assetChartModeToggleY = -1, assetChartModeToggleW = 0, assetChartModeToggleH = 0;

    private record MarketListEntry(TitleMarketApiService.MarketRow row, String headerText) {
        boolean isHeader() { return row == null; }
    }

    /**
     * Picks the unit price for a buy or sell of one row and never returns less than 1. An explicit
     * buy or sell price wins; a value of 0 or below falls back to the current price, and for
     * selling to 88 percent of it. Example: current price 100 with no sell price gives a sell
     * price of 88.
     */
    private long tradeUnitPrice(TitleMarketApiService.MarketRow row, boolean buy) {
        if (row == null) return 0L;
        long price = buy ? row.buyPrice() : row.sellPrice();
        if (price <= 0L) {
            price = buy ? row.currentPrice() : Math.max(1L, Math.round(row.currentPrice() * 0.88));
        }
        // A sell price is capped one below the buy price, so the sell price stays under the buy
        // price. Example: buy 50 and sell 60 gives 49. With a buy price of 1 the cap becomes 1,
        // the same as the buy price.
        if (!buy && row.buyPrice() > 0L) {
            price = Math.min(price, Math.max(1L, row.buyPrice() - 1L));
        }
        return Math.max(1L, price);
    }

    /**
     * A null result is shown as a failed dashboard carrying the no-response text, so later code
     * can read the dashboard fields without a null check. Each fresh result pushes the next
     * automatic refresh 10 seconds out.
     */
    private void applyFreshDashboard(TitleMarketApiService.Dashboard result) {
        dashboard = result == null ? TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.no_response")) : result;
        nextScreenRefreshMs = System.currentTimeMillis() + 10_000L;
        // The depot selection is settled first because depot selection mode then derives the
        // market selection from it. Only when that mode is off is the old market row carried over.
        keepDepotSelection();
        if (isDepotSelectionMode()) {
            selected = matchingMarketRowForDepot(selectedDepotRow);
        } else {
            keepSelection();
        }
    }

    /**
     * Finds the row in the new dashboard that matches an old selection. It searches asset rows or
     * catalog rows, depending on what the old row was. Returns null when the row is gone or when
     * there is nothing to search.
     */
    private TitleMarketApiService.MarketRow findFreshRow(TitleMarketApiService.MarketRow old) {
        if (old == null || dashboard == null) return null;
        List<TitleMarketApiService.MarketRow> source = old.asset() ? dashboard.assetRows() : dashboard.catalogRows();
        for (TitleMarketApiService.MarketRow row : source) if (sameMarketRow(row, old)) return row;
        // Second pass for rows whose id or catalog id changed between loads: it accepts the same
        // non-blank source id with the same market kind. A blank source id never matches here, so
        // rows without a source cannot be mixed up.
        for (TitleMarketApiService.MarketRow row : source) {
            if (!old.sourceId().isBlank() && old.sourceId().equals(row.sourceId()) && old.marketKind().equalsIgnoreCase(row.marketKind())) return row;
        }
        return null;
    }

    /**
     * Two rows match only on equal id, catalog id and source id, with the market kind compared
     * case-insensitively. A null on either side never matches.
     */
    private boolean sameMarketRow(TitleMarketApiService.MarketRow a, TitleMarketApiService.MarketRow b) {
        return a != null && b != null
                && a.id().equals(b.id())
                && a.catalogId().equals(b.catalogId())
                && a.sourceId().equals(b.sourceId())
                && a.marketKind().equalsIgnoreCase(b.marketKind());
    }

    /**
     * Clamps the typed quantity to 1..4096. Any parse failure, such as empty, non-numeric or
     * beyond int range, resets the box to "1" and returns 1. An overlong number therefore falls
     * back to 1 instead of 4096.
     */
    private int quantity() {
        try { return Math.max(1, Math.min(4096, Integer.parseInt(quantityBox.getValue().trim()))); }
        catch (Exception ex) { quantityBox.setValue("1"); return 1; }
    }

    private int hoverMouseX = -1;
    private int hoverMouseY = -1;

    /**
     * Mouse position is kept for hover logic outside render.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hoverMouseX = mouseX;
        hoverMouseY = mouseY;
        // Toggle hit areas are reset every frame to -1 and zero size. A toggle that is not drawn
        // this frame then cannot be clicked through stale bounds. Whatever draws a toggle sets
        // these again later in the frame.
        assetChartToggleX = -1;
        assetChartToggleY = -1;
        assetChartToggleW = 0;
        assetChartToggleH = 0;
        assetChartToggleChipW = 0;
        assetChartModeToggleX = -1;
        assetChartModeToggleY = -1;
        assetChartModeToggleW = 0;
        assetChartModeToggleH = 0;
        // Order matters: layout must run before the widgets are positioned and the panels are
        // drawn. The widgets are rendered after the list and detail so they sit on top, and the
        // status is drawn last, above everything.
        drawMarketBackdrop(g);
        layout();
        positionDynamicWidgets();
        drawShell(g);
        drawList(g, mouseX, mouseY);
        drawDetail(g);
        drawInventory(g);
        for (var widget : renderables) widget.render(g, mouseX, mouseY, partialTick);
        drawStatus(g);
    }

    /**
     * Replaces the default background with the market gradient so the screen looks the same
     * whether or not the game draws its own background.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        drawMarketBackdrop(g);
    }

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
        // The wallet text is allowed at least 120 px or a third of the panel, and the pill is
        // placed flush right inside the panel with a 12 px margin.
        String fittedWallet = fit(walletText, Math.max(120, panelW / 3));
        int walletTextW = this.font.width(fittedWallet);
        int walletPillW = walletTextW + 18;
        int walletX = panelX + panelW - walletPillW - 12;
        int walletY = panelY + 8;
        com.fenravan.iv.client.market.MarketUiHelper.drawVerticalGradient(g, walletX, walletY, walletPillW, 16, 0xFF12253B, 0xFF0A1422);
        g.fill(walletX, walletY, walletX + walletPillW, walletY + 1, 0xFF6FE7FF);
        g.drawString(this.font, fittedWallet, walletX + 9, walletY + 4, 0xFFBFEFFF, false);

        String pname = playerName();
        com.fenravan.iv.client.market.MarketUiHelper.drawPlayerBadge(g, this.font, pname, panelX + panelW - 12 - estimatedBadgeWidth(pname), panelY + 26, 0xFFFFD86A);
    }

    /**
     * Must match the badge layout used when drawing, because it sets the right-aligned x of the
     * badge. A blank name is measured as "Gast", the same fallback playerName uses.
     */
    private int estimatedBadgeWidth(String name) {
        return 24 + this.font.width(name == null || name.isBlank() ? "Gast" : name) + 12;
    }

    /**
     * Falls back from the in-game player to the session user, and then to "Gast", so the title
     * screen without a world still shows a name.
     */
    private String playerName() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) return mc.player.getGameProfile().getName();
        if (mc.getUser() != null) return mc.getUser().getName();
        return "Gast";
    }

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
        boolean narrow = listW < 390;
        drawMarketColumnHeader(g, narrow);
        int rowY = marketRowsY();
        int rowH = marketRowH();
        // At least one row always counts as visible, so a tiny panel does not end up with zero
        // rows. The scroll is clamped here each frame, so a list that shrank after a refresh
        // cannot leave the view past its end.
        int visible = Math.max(1, (listH - (rowY - listY) - 4) / rowH);
        int maxScroll = Math.max(0, entries.size() - visible);
        listScroll = Math.max(0, Math.min(listScroll, maxScroll));

        // While loading, at most 5 placeholder rows are drawn, with a left stripe that cycles
        // through three accent colours. Real entries are not drawn during this time.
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


        // Each tab has its own empty message and hint. PORTFOLIO and ASSETS share the last branch.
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

        // Only the window [listScroll, listScroll + visible) is drawn. Rows without a MarketRow
        // are section headers.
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

    private int marketRowsY() {
        // Asset tabs other than MY_TOWNSHARES get 14 px more header space above the rows. The
        // column header is drawn 16 px above this y.
        return listY + (isAssetTab() && tab != Tab.MY_TOWNSHARES ? 86 : 72);
    }

    private int marketRowH() {
        // Narrow lists, below 390 px, use taller rows because price and buttons stack under the
        // text. The 390 limit must stay equal to the narrow check in drawList.
        return listW < 390 ? 88 : 76;
    }

    private void drawMarketColumnHeader(GuiGraphics g, boolean narrow) {
        int y = marketRowsY() - 16;
        g.fill(listX + 4, y - 2, listX + listW - 4, y + 12, 0xFF0B141F);
        g.drawString(this.font, isAssetTab() ? TitleMarketText.tr("iv.ui.title_online_market.column_asset") : TitleMarketText.tr("iv.ui.title_online_market.column_item_block"), listX + 34, y, 0xFF7FA0B8, false);
        if (narrow) {
            g.drawString(this.font, fit(TitleMarketText.tr("iv.ui.title_online_market.column_price_trade"), Math.max(54, listW / 2)), listX + Math.max(108, listW / 2), y, 0xFF7FA0B8, false);
            return;
        }
        int actionX = rowActionX();
        // The metric column width lies in 102..138, and the action column width is kept in
        // 118..158 by rowActionW.
        int metricW = Math.max(102, Math.min(138, listW / 6));
        int metricX = actionX - metricW - 10;
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.preis_vorrat"), metricX, y, 0xFF7FA0B8, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.aktion"), actionX + Math.max(54, rowActionW() / 3), y, 0xFF7FA0B8, false);
    }

    private int rowActionW() {
        return Math.max(118, Math.min(158, listW / 4));
    }

    private int rowActionX() {
        return listX + listW - rowActionW() - 10;
    }

    private void drawMarketRow(GuiGraphics g, TitleMarketApiService.MarketRow row, int y, int rowH, boolean narrow, int mouseX, int mouseY) {
        int rowLeft = listX + 4;
        int rowRight = listX + listW - 4;
        int cardW = rowRight - rowLeft;
        int cardH = rowH - 4;
        boolean hot = mouseX >= rowLeft && mouseX < rowRight && mouseY >= y && mouseY < y + cardH;
        // Selection is matched by id and market kind only, with case-sensitive kind here, unlike
        // sameMarketRow.
        boolean sel = selected != null && selected.id().equals(row.id()) && selected.marketKind().equals(row.marketKind());
        int accent = row.playerListing() ? 0xFF8EDB9A : (row.asset() ? assetAccentFor(row, row.details()) : 0xFF6FE7FF);
        com.fenravan.iv.client.market.MarketUiHelper.drawCard(g, rowLeft, y, cardW, cardH, accent, hot, sel);

        ItemStack stack = stackFor(row);
        // The icon tile is at most 38 px, and the 16 px item is centred inside it. Example: 38 px
        // gives a 11 px offset.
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
        // A row is drawn compact when the list is narrow or when less than 210 px remain between
        // the text and the action column.
        boolean compactRow = narrow || actionX - textX < 210;
        String displayName = row.asset() ? assetDisplayTitle(row, row.details()) : stableMarketName(row, stack);
        String chipLabel = row.playerListing() ? "SPIELER" : (row.asset() ? assetKindLabel(row).toUpperCase(java.util.Locale.ROOT) : "GLOBAL");
        String sub = row.asset() ? assetListSubtitle(row, row.details(), compactRow) : (compactRow ? stableMarketId(row) : rowMeta(row));
        if (compactRow) {
            // Button width is at least 116 or a third of the list, capped by the space right of
            // the text, which is at least 90. If the text would get under 130 px, the buttons move
            // to the left edge of the row and the text uses the full width.
            int buttonW = Math.min(Math.max(116, listW / 3), Math.max(90, rowRight - textX - 12));
            int buttonsX = rowRight - buttonW - 8;
            int textMax = Math.max(86, buttonsX - textX - 8);
            if (textMax < 130) { textMax = Math.max(96, rowRight - textX - 10); buttonsX = rowLeft + 10; }
            // Linke Spalte: Name -> Chip -> Untertitel -> Stueckpreis. Kein separates Preis-Label.
            com.fenravan.iv.client.market.MarketUiHelper.drawShadowText(g, this.font, fit(displayName, textMax), textX, y + 8, 0xFFFFFFFF);
            // Compact chips are cut to 14 px, which usually keeps only the start of the label.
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
        // The sparkline is drawn only for asset rows, and only when the 16 px chart fits at y+50
        // within the card. For the standard row heights 76 and 88, the height check always passes.
        if (row.asset() && priceW >= 82 && y + 66 <= y + cardH) {
            java.util.List<Long> miniChartValues = assetChartValues(row, row.details());
            com.fenravan.iv.client.market.MarketUiHelper.drawSparkline(g, miniChartValues, priceX, y + 50, priceW, 16);
        }
        drawInlineTradeButtons(g, row, actionX, y + 46, actionW);
    }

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
        String fitted = fit(text == null || text.isBlank() ? "Unbekannt" : text, maxWidth);
        g.drawString(this.font, fitted, x + 1, y + 1, 0xAA000000, false);
        g.drawString(this.font, fitted, x, y, color, false);
    }

}
