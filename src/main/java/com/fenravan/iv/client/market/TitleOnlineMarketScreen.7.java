package com.fenravan.iv.client.market;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Client screen for the online market: draws asset detail, news, depot offer and trade dock panels
 * inside the detail rectangle given by detailX, detailY, detailW and detailH.
 */
public final class TitleOnlineMarketScreen extends Screen {
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private EditBox quantityBox;
    private EditBox offerPriceBox;
    private EditBox offerDaysBox;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private boolean compactLayout;
    private boolean assetAiScenarioMode;

    /**
     * Last mouse position handed to the stock chart for hover readouts; -1 until a position has
     * been recorded.
     */
    private int hoverMouseX = -1;
    private int hoverMouseY = -1;

    // ------------------------------------------------------------------------
    // Embedded stock / asset detail panels
    // ------------------------------------------------------------------------
    private void drawEmbeddedAssetMainPanel(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, -10134, false, false);

        int innerX = x + 12;
        int innerY = y + 10;
        int innerW = Math.max(70, w - 24);

        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.aktueller_online_kurs"), innerX, innerY, -8416600, false);
        String price = fmt(row.currentPrice()) + " V";
        // Panels under 170px tall shrink the scaled price so the chart below keeps room.
        float priceScale = h < 170 ? 1.45F : 1.85F;
        g.pose().pushPose();
        g.pose().translate(innerX, innerY + 12, 0.0F);
        g.pose().scale(priceScale, priceScale, 1.0F);
        // The width limit is applied before scaling, so the drawn price can be up to 1.85 times as
        // wide as innerW / 2.
        MarketUiHelper.drawShadowText(g, this.font, fit(price, Math.max(48, innerW / 2)), 0, 0, -10134);
        g.pose().popPose();

        double displayedChange = this.assetDisplayedChangePercent(row, d);
        // An exact zero change shows the "stable" label instead of a pill; any nonzero value,
        // however small, gets a pill.
        if (displayedChange != 0.0D) {
            MarketUiHelper.drawChangePill(g, this.font, displayedChange, x + w - 92, innerY + 8);
        } else {
            String stable = TitleMarketText.tr("iv.draw.title_online_market.stabil");
            g.drawString(this.font, stable, x + w - this.font.width(stable) - 12, innerY + 10, -8416600, false);
        }

        int chartY = innerY + (h < 170 ? 42 : 50);
        // Chart height is about a third of the panel, at least 44 and at most 86 (under 210px) or
        // 170. Example: h = 300 gives min(170, 100) = 100.
        int chartH = Math.max(44, Math.min(h < 210 ? 86 : 170, Math.max(44, h / 3)));
        // Keeps 62px under the chart for at least the first metric rows; when that clamps, height
        // can drop to 30, below the 44 floor above.
        if (chartY + chartH > y + h - 62) {
            chartH = Math.max(30, (y + h - 62) - chartY);
        }
        List<Long> values = this.assetChartValues(row, d);
        // Toggles are drawn first because their returned width limits how much of the chart title
        // fits beside them.
        int toggleW = this.drawAssetRangeToggles(g, innerX + innerW, chartY - 14, innerW);
        g.drawString(this.font, fit(this.assetChartTitle(row, d), Math.max(46, innerW - toggleW - 8)), innerX, chartY - 10, -4667176, false);
        // AI scenario mode always uses the gold accent; otherwise red for a falling and green for
        // a rising or flat change.
        int accent = this.assetAiScenarioMode ? -10134 : (displayedChange < 0.0D ? -30070 : -7414886);
        MarketUiHelper.drawStockChart(g, this.font, values, innerX, chartY, innerW, chartH, accent, this.hoverMouseX, this.hoverMouseY);
        // The hint line sits inside the chart's bottom edge and is skipped below 52px so it does
        // not cover a short chart.
        if (chartH >= 52) {
            g.drawString(this.font, fit(this.assetChartHint(row, d, values), innerW - 10), innerX + 5, chartY + chartH - 12, -8416600, false);
        }

        int infoY = chartY + chartH + 12;
        int colGap = 12;
        int colW = Math.max(90, (innerW - colGap) / 2);
        // Falls back to the row id when details are missing or the symbol is blank.
        this.drawAssetMetricAt(g, "Symbol", d != null && !d.symbol().isBlank() ? d.symbol() : row.id(), innerX, infoY, colW);
        this.drawAssetMetricAt(g, "Typ", this.assetKindLabel(row), innerX + colW + colGap, infoY, colW);
        infoY += 15;
        this.drawAssetMetricAt(g, "Holding", fmt(row.ownedQuantity()), innerX, infoY, colW);
        this.drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_available"), row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()), innerX + colW + colGap, infoY, colW);
        infoY += 15;
        if (d != null && infoY + 12 < y + h - 8) {
            this.drawAssetMetricAt(g, this.assetAiScenarioMode ? "AI-Spielraum" : "Fenster", this.assetWindowDeltaText(row, d, values), innerX, infoY, colW);
            this.drawAssetMetricAt(g, "Impuls", this.assetLastImpulseText(d), innerX + colW + colGap, infoY, colW);
            infoY += 15;
        }
        if (d != null && infoY + 12 < y + h - 8) {
            this.drawAssetMetricAt(g, "24h", this.assetRangePercentText(d, "24h"), innerX, infoY, colW);
            this.drawAssetMetricAt(g, "Volumen", fmt(d.volume24h()), innerX + colW + colGap, infoY, colW);
            infoY += 15;
            // This row appears only if at least one extreme is known; an unknown side shows "-".
            if (infoY + 12 < y + h - 8 && (d.allTimeHigh() > 0L || d.allTimeLow() > 0L)) {
                this.drawAssetMetricAt(g, "Allzeithoch", d.allTimeHigh() > 0L ? fmt(d.allTimeHigh()) + " V" : "-", innerX, infoY, colW);
                this.drawAssetMetricAt(g, "Allzeittief", d.allTimeLow() > 0L ? fmt(d.allTimeLow()) + " V" : "-", innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            if (infoY + 12 < y + h - 8) {
                // A positive yield shows as a percentage without its plus sign; dividends enabled
                // without a yield show "aktiv".
                String div = d.dividendEnabled() ? (d.dividendYield() > 0.0D ? this.signedPercent(d.dividendYield()).replace("+", "") : "aktiv") : "-";
                this.drawAssetMetricAt(g, "Dividende", div, innerX, infoY, colW);
                this.drawAssetMetricAt(g, "Risiko", d.risk().isBlank() ? "-" : d.risk(), innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            // Needs 22px rather than 12 because the heading and the first wrapped line take two
            // rows.
            if (infoY + 22 < y + h - 8 && !d.whitepaper().isBlank()) {
                g.drawString(this.font, Component.translatable("iv.draw.title_online_market.online_mode_beschreibung"), innerX, infoY + 2, -9443329, false);
                int textY = infoY + 15;
                for (FormattedCharSequence line : this.font.split(Component.literal(d.whitepaper()), innerW)) {
                    // Wrapped lines stop once they would start below the panel's last 10px; any
                    // remaining text is not shown.
                    if (textY > y + h - 10) {
                        break;
                    }
                    g.drawString(this.font, line, innerX, textY, -4667176, false);
                    textY += 10;
                }
            }
        }
    }

    private void drawEmbeddedAssetNewsPanel(GuiGraphics g, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, -9443329, false, false);
        int innerX = x + 10;
        int textW = Math.max(50, w - 20);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.asset_news"), innerX, y + 9, -10134, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.crossworld_news_ereignisse"), innerX, y + 22, -8416600, false);

        int cy = y + 42;
        // Null details or a null news list are treated as no news.
        List<TitleMarketApiService.AssetNews> news = d != null && d.news() != null ? d.news() : List.of();
        if (news.isEmpty()) {
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.noch_keine_news_hinterlegt"), innerX, cy, -4667176, false);
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.neue_meldungen_erscheinen"), innerX, cy + 13, -8416600, false);
            g.drawString(this.font, Component.translatable("iv.draw.title_online_market.automatisch_im_online_modus"), innerX, cy + 23, -8416600, false);
            return;
        }

        for (TitleMarketApiService.AssetNews item : news) {
            // A new card starts only if at least 28px remain; the card then fills the leftover
            // space down to a 42px minimum.
            if (cy > y + h - 28) {
                break;
            }
            // Card height is 42 to 72px. Example: 60px left gives min(72, max(42, 52)) = 52.
            int cardH = Math.min(72, Math.max(42, y + h - cy - 8));
            g.fill(innerX, cy, innerX + textW, cy + cardH, -1442180320);
            g.renderOutline(innerX, cy, textW, cardH, 1429757053);
            // The thumbnail's returned width shifts and narrows the text column; zero keeps text
            // at the card's left padding.
            int imageOffset = this.drawNewsThumbnail(g, item, innerX + 6, cy + 6, cardH);
            int itemTextX = innerX + 6 + imageOffset;
            int itemTextW = Math.max(42, textW - 12 - imageOffset);
            g.drawString(this.font, fit(item.title(), itemTextW), itemTextX, cy + 6, -1, false);
            int lineY = cy + 19;
            // A null content is wrapped as an empty string, so only the title line shows.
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
        TitleMarketApiService.InventoryRow row = this.selectedDepotRow;
        if (row == null) {
            return;
        }
        ItemStack stack = this.stackFor(row);
        TitleMarketApiService.MarketRow global = this.globalMarketRowForDepot(row);
        TitleMarketApiService.MarketRow buyTarget = this.depotBuyTarget(row);
        List<TitleMarketApiService.MarketRow> offers = this.playerOffersForDepot(row);

        // Icon size is 48 to 54 (compact) or 74, and never more than the panel width minus 24
        // unless that is under 48.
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
        // When fewer than 84px remain beside the icon, text moves below it at the full header
        // width.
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
        // A player listing or world price gets its own prefix; with no buy target only the "no
        // price" text is shown.
        String best = buyTarget == null ? TitleMarketText.tr("iv.ui.title_online_market.no_buy_price") : (buyTarget.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.best_player_offer_prefix") : TitleMarketText.tr("iv.ui.title_online_market.world_buy_price_prefix")) + fmt(this.tradeUnitPrice(buyTarget, true)) + " V";
        g.drawString(this.font, fit(best, textW), textX, y, buyTarget == null ? -8416600 : -9443329, false);

        int controlsY = this.detailControlsY();
        this.drawDepotOfferSummary(g, row, global, buyTarget, offers, controlsY);
        this.drawDepotTradeDock(g, row, global, buyTarget, offers);
    }

    private void drawDepotOfferSummary(GuiGraphics g, TitleMarketApiService.InventoryRow row, TitleMarketApiService.MarketRow global, TitleMarketApiService.MarketRow buyTarget, List<TitleMarketApiService.MarketRow> offers, int controlsY) {
        int x = detailX + 10;
        // Top edge sits 110 to 140px below the detail top, following controlsY so the card stays
        // above the controls.
        int y = detailY + Math.max(110, Math.min(140, Math.max(86, controlsY - detailY - 156)));
        int w = Math.max(80, detailW - 20);
        // The 70px floor means h never falls below 50, so the early return below is never taken.
        int h = Math.max(70, Math.min(118, controlsY - y - 12));
        if (h < 50) {
            return;
        }

        MarketUiHelper.drawCard(g, x, y, w, h, -9443329, false, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.preise_spielerangebote"), x + 10, y + 7, -9443329, false);

        int colGap = 8;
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
            // At most three offers are listed, the first in green, and only while a line still
            // fits above the card's bottom 6px.
            int max = Math.min(3, offers.size());
            for (int i = 0; i < max && metricY + 10 < y + h - 6; i++) {
                TitleMarketApiService.MarketRow offer = offers.get(i);
                String line = "#" + (i + 1) + " " + fmt(offer.currentPrice()) + " V | x" + fmt(offer.marketQuantity()) + " | " + (offer.sourceLabel().isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.player_short") : offer.sourceLabel());
                g.drawString(this.font, fit(line, w - 20), leftX, metricY, i == 0 ? -7414886 : -4667176, false);
                metricY += 12;
            }
        }
    }

    private void drawDepotTradeDock(GuiGraphics g, TitleMarketApiService.InventoryRow row, TitleMarketApiService.MarketRow global, TitleMarketApiService.MarketRow buyTarget, List<TitleMarketApiService.MarketRow> offers) {
        int x = detailX + 8;
        int w = Math.max(80, detailW - 16);
        int dockY = this.detailDockY();
        int dockH = this.detailDockH();
        MarketUiHelper.drawCard(g, x, dockY, w, dockH, -10134, false, false);

        int qty = this.depotOfferQuantity();
        long price = this.previewOfferPrice();
        // The listing total is quantity times the previewed price through safeMultiply.
        long total = this.safeMultiply(qty, price);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.handel_kaufen_verkaufen_oder_spielerangebot"), x + 8, dockY + 6, -10134, false);
        String totalText = "Listing " + fmt(total) + " V";
        String fittedTotal = fit(totalText, Math.max(44, w - 112));
        g.drawString(this.font, fittedTotal, x + w - this.font.width(fittedTotal) - 8, dockY + 6, -7414886, false);
        // Labels go 10px above the quantity box but never closer than 20px to the dock top;
        // without boxes they sit at dockY + 34.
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
        String direct;
        // The footer hint falls through: no price at all, then a player's best offer, then whether
        // other player offers exist.
        if (buyTarget == null && global == null) {
            direct = TitleMarketText.tr("iv.ui.title_online_market.direct_no_market_price");
        } else if (buyTarget != null && buyTarget.playerListing()) {
            direct = TitleMarketText.tr("iv.ui.title_online_market.direct_player_best_offer");
        } else {
            direct = offers.isEmpty() ? TitleMarketText.tr("iv.ui.title_online_market.direct_global_trade_offer") : TitleMarketText.tr("iv.ui.title_online_market.direct_best_price_visible");
        }
        g.drawString(this.font, fit(direct, w - 16), x + 8, dockY + dockH - 13, -7414886, false);
    }

    private void drawMarketOfferSummary(GuiGraphics g, TitleMarketApiService.MarketRow row, ItemStack stack, int controlsY) {
        int x = detailX + 10;
        // Same placement rule as the depot summary with smaller bounds: 88 to 118px down, at least
        // 54 and at most 92 tall.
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
        // The item icon is drawn only on cards wider than 190px so it does not overlap the price
        // text.
        if (stack != null && !stack.isEmpty() && w > 190) {
            g.renderItem(stack, x + w - 30, y + 18);
        }
    }

    private void drawDetailTradeDock(GuiGraphics g, TitleMarketApiService.MarketRow row, String guard) {
        int controlsY = this.detailControlsY();
        // Controls are repositioned on each draw before the dock is laid out, so the label and
        // boxes follow the current size.
        this.stackDetailTradeControls();
        int x = detailX + 8;
        int w = Math.max(80, detailW - 16);
        int dockY = this.detailDockY();
        int dockH = this.detailDockH();
        int accent = row != null && row.playerListing() ? -7414886 : (row != null && row.asset() ? -10134 : -9443329);
        MarketUiHelper.drawCard(g, x, dockY, w, dockH, accent, false, false);

        int qty = quantity();
        // Totals are plain multiplication here, unlike the depot dock's safeMultiply, and are 0
        // when no row is selected.
        long buyTotal = row == null ? 0L : this.tradeUnitPrice(row, true) * qty;
        long sellTotal = row == null ? 0L : this.tradeUnitPrice(row, false) * qty;
        // Player listings can only be bought, so they show just a buy total; other rows show both
        // buy and sell totals.
        String total = row != null && row.playerListing()
                ? TitleMarketText.tr("iv.ui.title_online_market.total_v", fmt(buyTotal))
                : TitleMarketText.tr("iv.ui.title_online_market.buy_sell_total_line", fmt(buyTotal), fmt(sellTotal));
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.handel"), x + 8, dockY + 5, accent, false);
        String fittedTotal = fit(total, Math.max(44, w - 72));
        g.drawString(this.font, fittedTotal, x + w - this.font.width(fittedTotal) - 8, dockY + 5, -10134, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_market.menge"), detailX + 10, Math.max(dockY + 18, controlsY - 10), -8416600, false);
        // A null guard message draws an empty footer line.
        g.drawString(this.font, fit(guard == null ? "" : guard, w - 16), x + 8, dockY + dockH - 13, -7414886, false);
    }

}
