package com.fenravan.iv.client.market;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class TitleOnlineMarketScreen extends Screen {
    private boolean assetDetailBusy;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private boolean compactLayout;
    private String selectedAssetDetailKey = "";
    private boolean assetAiScenarioMode;

    private int hoverMouseX = -1, hoverMouseY = -1;

    private void drawAssetOverviewMainPanel(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        int accent = assetAccentFor(row, d);
        MarketUiHelper.drawCard(g, x, y, w, h, accent, false, false);
        int mx = x + 12, my = y + 10, mw = Math.max(80, w - 24);
        g.fill(mx, my + 19, mx + Math.min(mw, 210), my + 20, 0x33FFFFFF);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.aktueller_online_kurs"), mx, my, 0xFF7F92A8, false);
        String price = fmt(row.currentPrice()) + " V";
        // The price is drawn larger as the panel grows: 1.35 below a height of 145, 1.65 below
        // 210, and 2.0 otherwise.
        float priceScale = h < 145 ? 1.35F : h < 210 ? 1.65F : 2.0F;
        // The push and pop keep the translate and scale local to the price text, so later draws
        // stay at normal size.
        g.pose().pushPose();
        g.pose().translate(mx, my + 12, 0.0F);
        g.pose().scale(priceScale, priceScale, 1.0F);
        // The fit width is divided by the scale because the text is measured before scaling. With
        // mw = 300 and a scale of 2.0, the budget is 150 - 30 = 120 unscaled pixels, and never
        // less than 56.
        MarketUiHelper.drawShadowText(g, font, fit(price, Math.max(56, (int)(mw / priceScale) - 30)), 0, 0, accent);
        g.pose().popPose();
        double displayedChange = assetDisplayedChangePercent(row, d);
        if (displayedChange != 0.0) MarketUiHelper.drawChangePill(g, font, displayedChange, x + w - 92, my + 8);
        else {
            String stable = TitleMarketText.tr("iv.draw.title_online_market.stabil");
            g.drawString(font, stable, x + w - font.width(stable) - 12, my + 10, 0xFF7F92A8, false);
        }
        int chartTop = my + (h < 145 ? 40 : 54);
        int chartBottomReserve = h < 170 ? 56 : 92;
        // The chart height is clamped between 42 and a cap of 96, or 210 for panels at least 220
        // high. With y = 0, h = 200 and my = 10: chartTop = 64, the reserve is 92, and 200 - 92 -
        // 64 = 44 gives chartH = 44. The 42 minimum can push the chart past the reserve in short
        // panels.
        int chartH = Math.max(42, Math.min(h < 220 ? 96 : 210, y + h - chartBottomReserve - chartTop));
        List<Long> values = assetChartValues(row, d);
        // The range toggles are right-aligned to mx + mw, and their returned width shrinks the
        // space left for the chart title.
        int tabW = drawAssetRangeToggles(g, mx + mw, chartTop - 14, mw);
        g.drawString(font, fit(assetChartTitle(row, d), Math.max(46, mw - tabW - 8)), mx, chartTop - 10, 0xFFB8C8D8, false);
        int chartColor = assetAiScenarioMode ? -10134 : (displayedChange < 0 ? -30070 : -7414886);
        MarketUiHelper.drawStockChart(g, font, values, mx, chartTop, mw, chartH, chartColor, hoverMouseX, hoverMouseY);
        // The hint sits 12 pixels above the chart's bottom edge, so it is drawn only when the
        // chart is tall enough not to collide with the plot.
        if (chartH >= 52) {
            g.drawString(font, fit(assetChartHint(row, d, values), mw - 10), mx + 5, chartTop + chartH - 12, 0xFF7F92A8, false);
        }
        int dataY = chartTop + chartH + 12;
        // Each metric column takes half the width minus the gap, but never less than 90, so in
        // narrow panels the right column can run past mw.
        int metricGap = 12, metricW = Math.max(90, (mw - metricGap) / 2);
        // The symbol from the details is preferred, with the stable market id as the fallback when
        // the details are missing or blank.
        drawAssetMetricAt(g, "Symbol", d != null && !d.symbol().isBlank() ? d.symbol() : stableMarketId(row), mx, dataY, metricW);
        drawAssetMetricAt(g, "Typ", assetKindLabel(row), mx + metricW + metricGap, dataY, metricW);
        dataY += 15;
        drawAssetMetricAt(g, "Holding", fmt(row.ownedQuantity()), mx, dataY, metricW);
        drawAssetMetricAt(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_available"), row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()), mx + metricW + metricGap, dataY, metricW);
        dataY += 15;
        // Each optional metric row needs 10 pixels plus an 8-pixel bottom margin. Since dataY only
        // grows, once one row no longer fits, no later row does either.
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
        // The all-time row is skipped when neither extreme is known. A side that is missing shows
        // "-" instead of 0.
        if (d != null && dataY + 10 < y + h - 8 && (d.allTimeHigh() > 0L || d.allTimeLow() > 0L)) {
            drawAssetMetricAt(g, "Allzeithoch", d.allTimeHigh() > 0L ? fmt(d.allTimeHigh()) + " V" : "-", mx, dataY, metricW);
            drawAssetMetricAt(g, "Allzeittief", d.allTimeLow() > 0L ? fmt(d.allTimeLow()) + " V" : "-", mx + metricW + metricGap, dataY, metricW);
            dataY += 15;
        }
        if (d != null && dataY + 10 < y + h - 8) {
            // When a positive yield exists, it is shown without the plus sign. An enabled dividend
            // with no yield shows "aktiv", and a disabled one shows "-".
            String dividend = d.dividendEnabled() ? (d.dividendYield() > 0.0 ? signedPercent(d.dividendYield()).replace("+", "") : "aktiv") : "-";
            drawAssetMetricAt(g, "Dividende", dividend, mx, dataY, metricW);
            drawAssetMetricAt(g, "Risiko", d.risk().isBlank() ? "-" : d.risk(), mx + metricW + metricGap, dataY, metricW);
            dataY += 15;
        }
        // The description block needs 24 pixels of room: its header plus at least one wrapped
        // line.
        if (d != null && dataY + 24 < y + h - 8 && !d.whitepaper().isBlank()) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.online_mode_beschreibung"), mx, dataY + 2, 0xFF6FE7FF, false);
            int textY = dataY + 15;
            for (FormattedCharSequence line : font.split(Component.literal(d.whitepaper()), mw)) {
                // Wrapped lines stop at 10 pixels above the panel bottom, and the rest of the text
                // is dropped.
                if (textY > y + h - 10) break;
                g.drawString(font, line, mx, textY, 0xFFB8C8D8, false);
                textY += 10;
            }
        }
    }

    private void drawAssetOverviewNewsPanel(GuiGraphics g, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, 0xFF6FE7FF, false, false);
        int nx = x + 10, nw = Math.max(50, w - 20);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.asset_news"), nx, y + 9, 0xFFFFD86A, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.crossworld_news_ereignisse"), nx, y + 22, 0xFF7F92A8, false);
        int listY = y + 42;
        // A null details object or a null news list is treated the same as an empty list.
        List<TitleMarketApiService.AssetNews> news = d == null || d.news() == null ? List.of() : d.news();
        if (news.isEmpty()) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.noch_keine_news_hinterlegt"), nx, listY, 0xFFB8C8D8, false);
            g.drawString(font, Component.translatable("iv.draw.title_online_market.neue_meldungen_erscheinen"), nx, listY + 13, 0xFF7F92A8, false);
            g.drawString(font, Component.translatable("iv.draw.title_online_market.automatisch_im_online_modus"), nx, listY + 23, 0xFF7F92A8, false);
            return;
        }
        for (TitleMarketApiService.AssetNews item : news) {
            // No new card is started once fewer than 28 pixels remain.
            if (listY > y + h - 28) break;
            // A card fills the remaining height minus an 8-pixel margin, clamped to between 42 and
            // 72 pixels.
            int cardH = Math.min(72, Math.max(42, y + h - listY - 8));
            g.fill(nx, listY, nx + nw, listY + cardH, 0xAA0A1320);
            g.renderOutline(nx, listY, nw, cardH, 0x55385C7D);
            int imageSize = drawNewsThumbnail(g, item, nx + 6, listY + 6, cardH);
            // The content is shifted right by whatever width the thumbnail reports, so a zero
            // return gives the text the full card width.
            int contentX = nx + 6 + imageSize;
            int contentW = Math.max(42, nw - 12 - imageSize);
            g.drawString(font, fit(item.title(), contentW), contentX, listY + 6, 0xFFFFFFFF, false);
            int textY = listY + 19;
            // Null content is wrapped as an empty string, which leaves only the title.
            for (FormattedCharSequence line : font.split(Component.literal(item.content() == null ? "" : item.content()), contentW)) {
                if (textY > listY + cardH - 10) break;
                g.drawString(font, line, contentX, textY, 0xFFB8C8D8, false);
                textY += 10;
            }
            listY += cardH + 8;
        }
    }

    private String assetOverviewSubtitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        StringBuilder out = new StringBuilder(assetKindLabel(row));
        if (d != null && !d.symbol().isBlank()) out.append(" | ").append(d.symbol());
        if (d != null && !d.exchange().isBlank()) out.append(" | ").append(d.exchange());
        if (d != null && !d.cityName().isBlank()) out.append(" | Stadt: ").append(d.cityName());
        if (d != null && !d.sector().isBlank()) out.append(" | ").append(d.sector());
        String range24h = assetRangePercentText(d, "24h");
        // The 24h part is left out when it equals the translated "stable" label, so this
        // comparison depends on assetRangePercentText returning exactly that text.
        if (!range24h.equals(TitleMarketText.tr("iv.draw.title_online_market.stabil"))) out.append(" | 24h ").append(range24h);
        return out.toString();
    }

    private int drawSelectedAssetDetails(GuiGraphics g, TitleMarketApiService.MarketRow row, int y, int maxY) {
        var d = row.details();
        // When nothing can be drawn, the incoming y is returned unchanged, so the caller's layout
        // continues from the same place.
        if (d == null || !d.hasAny() || y + 12 > maxY) return y;
        g.fill(detailX + 10, y + 1, detailX + detailW - 10, y + 2, 0x33FFD86A);
        y += 7;
        // Every row needs 12 pixels above maxY and then advances 14. Rows are independent, so a
        // short row can still fit after a taller one was skipped.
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
            // When assetFlags yields nothing, the raw growth mode is shown instead.
            drawMetric(g, "System", value.isBlank() ? d.growthMode() : value, y); y += 14;
        }
        return y;
    }

    private void drawRichAssetDetail(GuiGraphics g, TitleMarketApiService.MarketRow row) {
        TitleMarketApiService.AssetDetails d = row.details();
        int x = detailX + 10, y = detailY + 24, w = Math.max(80, detailW - 20);
        int controlsY = detailControlsY();
        // The content bottom is kept at least 102 pixels (compact) or 132 pixels below the header,
        // even if the controls sit higher.
        int maxY = Math.max(y + (compactLayout ? 102 : 132), controlsY - 8);
        int visualMin = compactLayout ? 26 : 34;
        int visualMax = compactLayout ? 42 : 54;
        // The visual size is the smaller of w/6 and detailH/7, then clamped to the layout range.
        // With w = 300, detailH = 280 and a normal layout: min(50, 40) = 40, which lies within
        // 34..54.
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
        // The sync label is shown only for the row whose key matches the selected detail request,
        // not for every row while a fetch is busy.
        if (assetDetailBusy && assetDetailKey(row).equals(selectedAssetDetailKey)) {
            g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.syncing_short"), Math.max(40, textW / 3)), detailX + detailW - 52, detailY + 8, 0xFFBFEFFF, false);
        }
        // Embedded overview (chart + news) replaces the stacked card layout below.
        if (row != null) {
            int contentY = y + visualSize + 12;
            // The overview gets at least 120 pixels below contentY and stops 26 pixels above the
            // controls when there is room. contentH never drops below 80.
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
        // News moves beside the main panel only when the area is at least 520 wide and 150 high.
        boolean sideNews = w >= 520 && h >= 150;
        int gap = 8;
        // Side news takes a third of the width, clamped to 190..285. With w = 600, newsW = 200 and
        // mainW = 600 - 200 - 8 = 392.
        int newsW = sideNews ? Math.max(190, Math.min(285, w / 3)) : w;
        int mainW = sideNews ? Math.max(260, w - newsW - gap) : w;
        // In the stacked layout, the main panel takes 66% of the height, at least 110 pixels, and
        // news gets the rest minus the gap, at least 58.
        int mainH = sideNews ? h : Math.max(110, h * 66 / 100);
        int newsX = sideNews ? x + mainW + gap : x;
        int newsY = sideNews ? y : y + mainH + gap;
        int newsH = sideNews ? h : Math.max(58, h - mainH - gap);
        drawEmbeddedAssetMainPanel(g, row, d, x, y, mainW, mainH);
        // The news panel is skipped entirely when it would be shorter than 48 pixels.
        if (newsH >= 48) drawEmbeddedAssetNewsPanel(g, d, newsX, newsY, newsW, newsH);
    }
}
