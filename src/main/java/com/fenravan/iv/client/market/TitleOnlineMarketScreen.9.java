package com.fenravan.iv.client.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class TitleOnlineMarketScreen extends Screen {
    public enum Tab { GLOBAL_MARKET, ASSETS, PORTFOLIO, MY_OFFERS, MY_TOWNSHARES }

    private final boolean focusInventoryOnOpen;

    private Tab tab;
    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));

    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private int inventoryScroll;
    private int detailX;
    private int detailW;
    private int invX;
    private int invY;
    private int invW;
    private int invH;
    private int assetChartRangeIndex = 4;
    private boolean assetAiScenarioMode = false;
    private int assetChartToggleX = -1;
    private int assetChartToggleY = -1;
    private int assetChartToggleW = 0;
    private int assetChartToggleH = 0;
    private int assetChartToggleChipW = 0;
    private int assetChartModeToggleX = -1;
    private int assetChartModeToggleY = -1;
    private int assetChartModeToggleW = 0;
    private int assetChartModeToggleH = 0;

    private static final String[] ASSET_CHART_RANGE_LABELS = new String[]{"1m", "15m", "30m", "1h", "24h", "7d", "30d", "1y"};
    private int hoverMouseX = -1;
    private int hoverMouseY = -1;

    private int drawAssetRangeToggles(GuiGraphics g, int rightX, int y, int availableW) {
        // Returns the width used so the caller can place its own content beside the toggles; 0
        // means nothing was drawn and no toggle bounds were updated.
        if (!isAssetTab() || availableW < 238) return 0;
        int gap = 2;
        int chipW = availableW < 310 ? 23 : 28;
        int h = 13;
        int modeW = availableW < 310 ? 34 : 42;
        int modeGap = 5;
        // With 8 ranges, 28-pixel chips and 2-pixel gaps the range strip is 238 pixels, plus 42 +
        // 5 for the mode toggle gives 285 in total.
        int rangeTotal = ASSET_CHART_RANGE_LABELS.length * chipW + (ASSET_CHART_RANGE_LABELS.length - 1) * gap;
        int total = modeW + modeGap + rangeTotal;
        if (total > availableW) return 0;
        // The toggles are right-aligned so they end at rightX.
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
            boolean selectedRange = i == assetChartRangeIndex;
            int top = selectedRange ? 0xFF224462 : 0xFF101A27;
            int bottom = selectedRange ? 0xFF10243A : 0xFF080D16;
            int accent = selectedRange ? 0xFFFFD86A : 0xFF6FE7FF;
            MarketUiHelper.drawPill(g, cx, y, chipW, h, top, bottom, selectedRange, accent);
            g.drawCenteredString(font, ASSET_CHART_RANGE_LABELS[i], cx + chipW / 2, y + 3, selectedRange ? 0xFFFFD86A : 0xFFB8C8D8);
        }
        return total;
    }

    private void drawMetric(GuiGraphics g, String label, String value, int y) {
        g.drawString(font, label, detailX + 10, y, 0xFF915A58, false);
        // 84 pixels are held back for the label column, so long values are cut instead of
        // overlapping the label.
        int maxValue = detailW - 84;
        String fittedValue = fit(value, maxValue);
        g.drawString(font, fittedValue, detailX + detailW - font.width(fittedValue) - 10, y, 0xFFFFFFFF, false);
    }

    private void drawLargeInventoryVisual(GuiGraphics g, TitleMarketApiService.InventoryRow row, ItemStack stack, int x, int y, int size) {
        // Rows that are not blocks, and a null row, get the cyan border; blocks get the gold one.
        int border = row != null && !"BLOCK".equalsIgnoreCase(row.type()) ? 0xFF6FE7FF : 0xFFFFD86A;
        g.fill(x, y, x + size, y + size, 0xFF0A111B);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF172235);
        g.fill(x, y, x + size, y + 1, border);
        g.fill(x, y, x + 1, y + size, border);
        g.fill(x + size - 1, y, x + size, y + size, 0x99000000);
        g.fill(x, y + size - 1, x + size, y + size, 0x99000000);
        if (stack != null && !stack.isEmpty()) {
            // The item is scaled so it fills the box minus a 7-pixel margin on each side, never
            // below its natural 16 pixels; a size of 46 gives a scale of 2 and a 32-pixel icon
            // centred with a 7-pixel offset.
            float scale = Math.max(1.0F, (size - 14) / 16.0F);
            int drawX = x + Math.round((size - 16.0F * scale) / 2.0F);
            int drawY = y + Math.round((size - 16.0F * scale) / 2.0F);
            g.pose().pushPose();
            // The raised z depth keeps the item drawn above the box fills.
            g.pose().translate(drawX, drawY, 80.0F);
            g.pose().scale(scale, scale, 1.0F);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        } else {
            g.drawCenteredString(font, "?", x + size / 2, y + size / 2 - 4, 0xFFFFD86A);
        }
    }

    private void drawLargeSelectionVisual(GuiGraphics g, TitleMarketApiService.MarketRow row, ItemStack stack, int x, int y, int size) {
        // Player listings take precedence over assets when picking the border colour.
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
        String raw = d != null && !d.symbol().isBlank() ? d.symbol() : stableMarketName(row, ItemStack.EMPTY);
        // Symbols are preferred over the display name; non-alphanumerics turn into spaces so that
        // punctuation splits words.
        raw = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9]", " ").trim();
        // "AS" is the fallback when no usable characters remain.
        if (raw.isBlank()) return "AS";
        String[] parts = raw.split("\\s+");
        // Initials come from at most the first three non-blank words, so "iron ore mining co"
        // gives "IOM".
        if (parts.length >= 2) {
            StringBuilder out = new StringBuilder(3);
            for (String part : parts) {
                if (!part.isBlank()) out.append(Character.toUpperCase(part.charAt(0)));
                if (out.length() >= 3) break;
            }
            return out.length() == 0 ? "AS" : out.toString();
        }
        String one = parts[0].toUpperCase(Locale.ROOT);
        // Single words of up to 4 characters are kept whole; longer ones are cut to 3, so "BTC"
        // stays and "GOLDEN" becomes "GOL".
        return one.length() <= 4 ? one : one.substring(0, Math.min(3, one.length()));
    }

    private void drawInventory(GuiGraphics g) {
        if (isAssetTab()) {
            // The assets tab has no side panel; other asset tabs show the portfolio in place of
            // the depot.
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
        int cols = depotGridCols();
        int cardW = depotCardW(cols);
        int visibleRows = depotVisibleRows();
        // Rows are counted by rounding up, so 10 items in 4 columns make 3 rows; with 2 visible
        // rows the scroll can go up to 1.
        int maxScroll = Math.max(0, ((inv.size() + cols - 1) / cols) - visibleRows);
        // The scroll is clamped on every draw because the depot list or layout can shrink between
        // frames.
        inventoryScroll = Math.max(0, Math.min(inventoryScroll, maxScroll));
        if (inv.isEmpty()) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.depot_leer"), invX + 8, gridY, 0xFF9FB4C8, false);
            g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.depot_empty_hint"), invW - 16), invX + 8, gridY + 12, 0xFF7FA0B8, false);
            return;
        }

        for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < cols; c++) {
                // The scroll offset counts whole rows, so the first visible item index is scroll
                // times columns.
                int idx = (inventoryScroll + r) * cols + c;
                // Only the last row can run short, so leaving the inner loop is enough; later rows
                // yield indices that are also out of range.
                if (idx >= inv.size()) break;
                TitleMarketApiService.InventoryRow row = inv.get(idx);
                int x = gridX + c * cardW;
                int y = gridY + r * cardH;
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
        // The scale is applied after the translation, so the text is right-aligned using its width
        // times 1.2, leaving an 8-pixel margin.
        g.pose().translate(invX + invW - totalW * 1.2F - 8.0F, invY + 26, 0.0F);
        g.pose().scale(1.2F, 1.2F, 1.0F);
        MarketUiHelper.drawShadowText(g, font, total, 0, 0, 0xFFFFD86A);
        g.pose().popPose();
        String positionText = tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.own_townshares_position") : TitleMarketText.tr("iv.ui.title_online_market.positions_count", portfolioRows().size());
        g.drawString(font, positionText, invX + invW - font.width(positionText) - 8, invY + 40, 0xFFB8C8D8, false);

        int y = invY + 56;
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
                // A 24h value equal to the localized "stable" text is not shown, since it adds
                // nothing.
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
                // The mini chart and the news block are shown only while enough room remains above
                // the holdings list at the panel bottom.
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
                    // Town shares sort by name; other holdings sort by owned quantity, largest
                    // first.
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

    private void drawInventoryMetric(GuiGraphics g, String label, String value, int y) {
        g.drawString(font, label, invX + 8, y, 0xFF915A58, false);
        String fitted = fit(value, invW - 84);
        g.drawString(font, fitted, invX + invW - font.width(fitted) - 8, y, 0xFFFFFFFF, false);
    }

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
        // The grid is drawn before this check, so an empty or single-value series still shows a
        // blank framed chart.
        if (values == null || values.size() < 2 || w < 10 || h < 8) return;
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (long v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat series has max equal to min; the floor of 1 avoids division by zero and draws the
        // line along the bottom.
        long span = Math.max(1L, max - min);
        int lastX = x + 1;
        // Values are mapped into h - 4 pixel rows with a 2-pixel margin; with min 100, max 200, h
        // 28 the top value lands at y + 2 and the bottom value at y + 26.
        int lastY = y + h - 2 - (int) ((values.get(0) - min) * (h - 4) / span);
        for (int i = 1; i < values.size(); i++) {
            // Points spread evenly over w - 3 pixels by index, not by time; with 5 values and w
            // 100 the x offsets are 25, 48, 72 and 98 after the first at 1.
            int px = x + 1 + (i * Math.max(1, w - 3) / Math.max(1, values.size() - 1));
            int py = y + h - 2 - (int) ((values.get(i) - min) * (h - 4) / span);
            int color = values.get(i) >= values.get(i - 1) ? 0xFF8EDB9A : 0xFFFF8A8A;
            drawTinyLine(g, lastX, lastY, px, py, color);
            // A second pass one pixel lower in a dark colour gives the line a drop shadow; the
            // coloured pass is drawn first so the shadow only shows beneath it.
            drawTinyLine(g, lastX, lastY + 1, px, py + 1, 0xAA203040);
            lastX = px;
            lastY = py;
        }
        // The end marker is coloured by the overall change from first to last value, not by the
        // last step.
        g.fill(lastX - 2, lastY - 2, lastX + 3, lastY + 3, values.get(values.size() - 1) >= values.get(0) ? 0xFF8EDB9A : 0xFFFF8A8A);
    }

    private void drawTinyLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        // Stepping by the longer axis leaves no gaps between plotted pixels; the floor of 1 keeps
        // a zero-length segment from dividing by zero and still plots one pixel.
        int steps = Math.max(1, Math.max(dx, dy));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private String assetFlags(TitleMarketApiService.AssetDetails d) {
        if (d == null) return "";
        List<String> flags = new ArrayList<>();
        if (!d.growthMode().isBlank()) flags.add(d.growthMode());
        if (d.miningEnabled()) flags.add("Mining");
        if (d.stakingEnabled()) flags.add("Staking");
        // Flag names are literal and not translated, unlike the other labels.
        if (d.dividendEnabled()) flags.add("Dividende");
        return String.join(" / ", flags);
    }

}
