package com.fenravan.iv.client.market;

import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.server.WixDataApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class TitleOnlineMarketScreen extends Screen {

    private String pendingTownNewsImageUrl = "";
    private int detailX;
    private int detailW;
    private int assetChartRangeIndex = 4;
    private boolean assetAiScenarioMode;
    private static final String[] ASSET_CHART_RANGE_KEYS = {
            "1min", "15min", "30min", "1h", "24h", "1w", "1m", "1y"
    };
    private static final String[] ASSET_CHART_RANGE_LABELS = {
            "1m", "15m", "30m", "1h", "24h", "7d", "30d", "1y"
    };

    private void drawTownShareNewsDock(GuiGraphics g, TitleMarketApiService.MarketRow row) {
        int x = detailX + 8;
        // Width is at least 80 px even when the detail panel is narrower than the padding.
        int w = Math.max(80, detailW - 16);
        int dockY = detailDockY();
        int dockH = detailDockH();
        int accent = row == null ? 0xFFFFD86A : assetAccentFor(row, row.details());
        MarketUiHelper.drawCard(g, x, dockY, w, dockH, accent, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.stadtaktien_news"), x + 8, dockY + 6, accent, false);

        // Falls back to the local player name when the row has no details or a blank owner.
        String owner = row != null && row.details() != null && !row.details().ownerName().isBlank()
                ? row.details().ownerName()
                : playerName();
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.town_news_owner_line", owner), w - 16), x + 8, dockY + 17, 0xFFB8C8D8, false);

        // The image status line only fits when the dock is taller than 58 px; the footer hint is
        // anchored to the dock bottom either way.
        if (dockH > 58) {
            String imageState = pendingTownNewsImageUrl.isBlank()
                    ? TitleMarketText.tr("iv.ui.title_online_market.town_news_image_optional")
                    : TitleMarketText.tr("iv.ui.title_online_market.town_news_image_ready");
            g.drawString(font, fit(imageState, w - 16), x + 8, dockY + 30, 0xFF7F92A8, false);
        }
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.town_news_backend_hint"), w - 16), x + 8,
                dockY + dockH - 13, 0xFF8EDB9A, false);
    }

    private void drawAssetDescriptionCard(GuiGraphics g, String text, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, 0xFF6FE7FF, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.online_mode_beschreibung"), x + 8, y + 6, 0xFF6FE7FF, false);
        int lineY = y + 20;
        for (FormattedCharSequence line : font.split(Component.literal(text), w - 16)) {
            // Same 10 px bottom margin as the news card; excess lines are dropped.
            if (lineY > y + h - 10) break;
            g.drawString(font, line, x + 8, lineY, 0xFFB8C8D8, false);
            lineY += 10;
        }
    }

    private void drawAssetPriceCard(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d,
                                    int x, int y, int w, int h) {
        double change = assetDisplayedChangePercent(row, d);
        int positive = change >= 0.0 ? 0xFF8EDB9A : 0xFFFF8A8A;
        MarketUiHelper.drawCard(g, x, y, w, h, positive, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.aktueller_kurs"), x + 12, y + 6, 0xFF7F92A8, false);
        String price = fmt(row.currentPrice()) + " V";
        // The price is drawn at 1.6× scale inside a pushed pose; the pop must follow so later text
        // is unscaled.
        g.pose().pushPose();
        g.pose().translate(x + 12, y + 16, 0.0f);
        g.pose().scale(1.6f, 1.6f, 1.0f);
        // Price width is fitted in unscaled units, so on screen it can take up to 1.6× this width.
        MarketUiHelper.drawShadowText(g, font, fit(price, Math.max(60, w / 2 - 10)), 0, 0, 0xFFFFD86A);
        g.pose().popPose();
        // Exactly zero change shows the "stable" label instead of a 0.00% pill.
        if (change != 0.0) {
            // The sign is written explicitly and abs() used so negative values do not get a double
            // minus.
            String pillText = String.format(Locale.ROOT, "%s %.2f%%", change >= 0.0 ? "+" : "-", Math.abs(change));
            int pillW = font.width(pillText) + 12;
            int pillX = x + w - pillW - 10;
            int pillY = y + 8;
            MarketUiHelper.drawChangePill(g, font, change, pillX, pillY);
        } else {
            String stable = TitleMarketText.tr("iv.draw.title_online_market.stabil");
            g.drawString(font, stable, x + w - font.width(stable) - 10, y + 10, 0xFF7F92A8, false);
        }
        // Zero or negative volume shows a dash rather than "Vol 0".
        String volume = d != null && d.volume24h() > 0L ? "Vol " + fmt(d.volume24h()) : "Vol —";
        String supply = TitleMarketText.tr("iv.ui.title_online_market.metric_global_stock") + " "
                + (row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_market.unlimited") : fmt(row.marketQuantity()));
        String holding = "Holding " + fmt(row.ownedQuantity());
        String bottomLine = volume + "   " + supply + "   " + holding;
        g.drawString(font, fit(bottomLine, w - 20), x + 12, y + h - 12, 0xFFB8C8D8, false);
    }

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
        int imageOffset = drawNewsThumbnail(g, news, x + 8, y + 20, h - 22);
        textX += imageOffset;
        // Text width is kept at least 44 px even if the thumbnail takes most of the card.
        textW = Math.max(44, textW - imageOffset);
        g.drawString(font, fit(news.title(), textW), textX, y + 20, 0xFFFFFFFF, false);
        String content = news.content() == null ? "" : news.content();
        int lineY = y + 33;
        for (FormattedCharSequence line : font.split(Component.literal(content), textW)) {
            // Lines stop once the next baseline would pass 10 px above the card bottom, so long
            // content is truncated, not overflowed.
            if (lineY > y + h - 10) break;
            g.drawString(font, line, textX, lineY, 0xFFB8C8D8, false);
            lineY += 10;
        }
    }

    private int drawNewsThumbnail(GuiGraphics g, TitleMarketApiService.AssetNews news, int x, int y, int availableH) {
        // Returns the horizontal space used (size + 8) so the text shifts right; 0 means no
        // thumbnail and no shift.
        if (news == null || availableH < 28 || !hasNewsImage(news)) return 0;
        // Thumbnail is square, 28–48 px, shrinking to the available height minus a 1 px border on
        // each side.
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
        return size + 8;
    }

    private boolean hasNewsImage(TitleMarketApiService.AssetNews news) {
        return news != null
                && ((news.imageUrl() != null && !news.imageUrl().isBlank())
                || (news.imageId() != null && !news.imageId().isBlank()));
    }

    private ResourceLocation newsImageTexture(TitleMarketApiService.AssetNews news) {
        if (news == null) return null;
        String imageUrl = news.imageUrl() == null ? "" : news.imageUrl().trim();
        if (!imageUrl.isBlank()) {
            String resolved = WixDataApiClient.resolveImageUrl(imageUrl, 256, 256);
            // If the resolver returns nothing, a raw http(s) URL is still used as the cache key.
            if (resolved.isBlank() && imageUrl.startsWith("http")) {
                resolved = imageUrl;
            }
            if (!resolved.isBlank()) {
                ResourceLocation cached = VRRWRemoteTextureCache.get(resolved);
                // A cache miss triggers an async request with a no-op callback and returns null
                // this frame; a later redraw picks up the texture once cached.
                if (cached == null) {
                    VRRWRemoteTextureCache.request(resolved, rl -> {
                    });
                }
                return cached;
            }
        }
        // imageId is only consulted when the URL is blank or unusable, so the URL wins when both
        // are set.
        String imageId = news.imageId() == null ? "" : news.imageId().trim();
        if (!imageId.isBlank()) {
            return PortraitImageLibrary.getInstance().getOrCreateTexture(imageId);
        }
        return null;
    }

    private void drawAssetMetricAt(GuiGraphics g, String label, String value, int x, int y, int w) {
        g.drawString(font, label, x, y, 0xFF91A5B8, false);
        String fitted = fit(value == null || value.isBlank() ? "-" : value, Math.max(24, w - 58));
        g.drawString(font, fitted, x + w - font.width(fitted), y, 0xFFFFFFFF, false);
    }

    private String assetRangeText(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d,
                                  List<Long> values) {
        // Fewer than two samples gives no range text.
        if (values == null || values.size() < 2) return "";
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (long value : values) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        long current = row == null ? 0L : row.currentPrice();
        // The live price widens the min/max so the text matches a chart that may end above or
        // below the last sample.
        if (current > 0L) {
            min = Math.min(min, current);
            max = Math.max(max, current);
        }
        return assetChartRangeLabel() + " " + assetWindowDeltaText(row, d, values)
                + " | Min " + fmt(min) + " | Max " + fmt(max);
    }

    private String allTimeRangeText(TitleMarketApiService.AssetDetails d) {
        if (d == null) return "-";
        String low = d.allTimeLow() > 0L ? fmt(d.allTimeLow()) : "-";
        String high = d.allTimeHigh() > 0L ? fmt(d.allTimeHigh()) : "-";
        return low + " / " + high + " V";
    }

    private List<Long> assetChartValues(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (assetAiScenarioMode) {
            return assetAiScenarioValues(row, d);
        }
        // Fallback order: selected range, then the best other live range, then empty; never
        // synthetic data in live mode.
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
        // Returns two zero points so a chart still has a line to draw when there is no price.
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

    private List<Long> assetAiScenarioValues(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        // Price is floored at 1 so the scenario still draws a non-flat curve for an unpriced row.
        long current = Math.max(1L, row == null ? 0L : row.currentPrice());
        double baseMove = d == null || d.maxAiEventMovePercent() <= 0.0 ? 8.0 : d.maxAiEventMovePercent();
        // A "hoch" risk label (case-insensitive) scales the move by 1.25; d.risk() is called
        // unguarded, so it must not be null when d is present.
        double riskBoost = d != null && d.risk().toLowerCase(Locale.ROOT).contains("hoch") ? 1.25 : 1.0;
        // Weights are clamped to 0.25–2.5 so an extreme backend weight cannot blow up or flatten
        // the curve.
        double aiWeight = d == null ? 1.0 : Math.max(0.25, Math.min(2.5, d.aiImpactWeight()));
        double tradeWeight = d == null ? 1.0 : Math.max(0.25, Math.min(2.5, d.tradeImpactWeight()));
        // Move is clamped to 1.5–35 percent. With defaults (8.0, weights 1.0, no "hoch" risk) it
        // is 8 × (0.65+0.25+0.10) = 8.0 percent.
        double move = Math.max(1.5, Math.min(35.0, baseMove * riskBoost * (0.65 + aiWeight * 0.25 + tradeWeight * 0.10)));
        List<Long> out = new ArrayList<>();
        int points = 18;
        for (int i = 0; i < points; i++) {
            double t = points <= 1 ? 1.0 : (double) i / (double) (points - 1);
            // Two sine waves of different frequency; at t=1 the drift is +0.435, so the raw end
            // would sit above current before the last point is overwritten.
            double wave = Math.sin(t * Math.PI * 2.4) * 0.32 + Math.sin(t * Math.PI * 5.2) * 0.10;
            double drift = (t - 0.42) * 0.75;
            double factor = 1.0 + ((wave + drift) * move / 100.0);
            out.add(Math.max(1L, Math.round(current * factor)));
        }
        // The last point is pinned to the live price so the scenario curve always ends where the
        // price card starts, whatever the waves computed.
        out.set(points - 1, current);
        return out;
    }

    private String assetChartTitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (assetAiScenarioMode) {
            return "AI Einfluss-Szenario | " + fmt(row == null ? 0L : row.currentPrice()) + " V";
        }
        return "Live " + assetChartRangeLabel() + " | echte Kurs-Samples";
    }

    private String assetChartHint(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, List<Long> values) {
        if (assetAiScenarioMode) {
            return "Szenario: AI-News, Events und Crossworld-Flow koennen diesen Korridor ausloesen.";
        }
        // Same size checks as assetChartValues, so the hint names which source the chart actually
        // used.
        if (directLiveAssetRange(d, assetChartRangeKey()).size() < 2) {
            if (bestLiveAssetRange(d).size() > 1) {
                return "Live: Diese Range hat zu wenige Trades; angezeigt wird die beste echte Historie.";
            }
            return "Live: Noch keine echten Trades in diesem Zeitfenster.";
        }
        return "Live: " + assetChartRangeLabel() + " zeigt echte Backend-Samples aus Kauf, Verkauf und AI-Events.";
    }

    private String assetWindowDeltaText(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, List<Long> values) {
        // In live mode the delta follows the selected range only; when the chart shows a fallback
        // range, no percent is shown because it would not match the label.
        if (!assetAiScenarioMode && directLiveAssetRange(d, assetChartRangeKey()).size() < 2) {
            return "noch wenig Daten";
        }
        if (values != null && values.size() >= 2) {
            return signedPercent(assetWindowDeltaPercent(values));
        }
        return assetAiScenarioMode ? "Szenario bereit" : "noch wenig Daten";
    }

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

    private double assetWindowDeltaPercent(List<Long> values) {
        if (values == null || values.size() < 2) return 0.0;
        // Both ends are clamped to at least 1 so a zero or negative sample cannot divide by zero;
        // e.g. [0, 50] reads as 1→50, giving +4900%.
        long first = Math.max(1L, values.get(0));
        long last = Math.max(1L, values.get(values.size() - 1));
        return (last - first) * 100.0 / first;
    }

    private String assetLastImpulseText(TitleMarketApiService.AssetDetails d) {
        if (d == null) return "-";
        String side = d.lastTradeSide() == null ? "" : d.lastTradeSide().trim().toUpperCase(Locale.ROOT);
        String source = d.lastPriceSource() == null ? "" : d.lastPriceSource().trim();
        if (side.isBlank() && source.isBlank()) {
            return d.buyTransactions() + "/" + d.sellTransactions();
        }
        if ("BUY".equals(side) || "BID".equals(side)) side = "Kauf";
        else if ("SELL".equals(side) || "ASK".equals(side)) side = "Verkauf";
        else if (!side.isBlank()) side = side.substring(0, Math.min(10, side.length()));
        String combined = side.isBlank() ? source : source.isBlank() ? side : side + " / " + source;
        return combined.isBlank() ? "-" : combined;
    }

    private void selectBestLiveAssetChartRange(TitleMarketApiService.AssetDetails d) {
        if (d == null) return;
        // The user's current range is kept whenever it already has at least two samples.
        if (hasDirectLiveAssetRange(d, assetChartRangeIndex)) return;
        // Order prefers 24h, then shorter windows, then 1w, 1m and 1y; index 4 is the default when
        // none has data.
        int[] priority = {4, 3, 2, 1, 0, 5, 6, 7};
        for (int idx : priority) {
            if (hasDirectLiveAssetRange(d, idx)) {
                assetChartRangeIndex = idx;
                return;
            }
        }
        assetChartRangeIndex = 4;
    }

    private boolean hasDirectLiveAssetRange(TitleMarketApiService.AssetDetails d, int idx) {
        if (d == null || idx < 0 || idx >= ASSET_CHART_RANGE_KEYS.length) return false;
        return directLiveAssetRange(d, ASSET_CHART_RANGE_KEYS[idx]).size() > 1;
    }

    private List<Long> bestLiveAssetRange(TitleMarketApiService.AssetDetails d) {
        if (d == null) return List.of();
        int[] priority = {4, 3, 2, 1, 0, 5, 6, 7};
        for (int idx : priority) {
            if (idx < 0 || idx >= ASSET_CHART_RANGE_KEYS.length) continue;
            List<Long> values = directLiveAssetRange(d, ASSET_CHART_RANGE_KEYS[idx]);
            if (values.size() > 1) return values;
        }
        // Plain history is the last resort after every keyed range, in the same 24h-first priority
        // used when picking a range.
        if (d.history() != null && d.history().size() > 1) return d.history();
        return List.of();
    }

    private List<Long> directLiveAssetRange(TitleMarketApiService.AssetDetails d, String rangeKey) {
        if (d == null) return List.of();
        Map<String, List<Long>> ranges = d.historyRanges();
        if (ranges != null && !ranges.isEmpty()) {
            List<Long> values = ranges.get(rangeKey);
            // An empty list under the key counts as absent, but a single-sample list is returned
            // and callers then reject it with their size > 1 checks.
            if (values != null && !values.isEmpty()) return values;
        }
        // Only the 24h key falls back to the flat history, so other ranges stay empty rather than
        // mislabeling 24h data.
        if ("24h".equals(rangeKey) && d.history() != null && d.history().size() > 1) return d.history();
        return List.of();
    }

    private String assetChartRangeKey() {
        // Index is clamped so an out-of-range value cannot throw; keys and labels arrays must stay
        // the same length and order.
        int idx = Math.max(0, Math.min(assetChartRangeIndex, ASSET_CHART_RANGE_KEYS.length - 1));
        return ASSET_CHART_RANGE_KEYS[idx];
    }

    private String assetChartRangeLabel() {
        int idx = Math.max(0, Math.min(assetChartRangeIndex, ASSET_CHART_RANGE_LABELS.length - 1));
        return ASSET_CHART_RANGE_LABELS[idx];
    }
}
