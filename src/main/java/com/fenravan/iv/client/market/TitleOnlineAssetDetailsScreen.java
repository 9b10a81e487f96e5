/*
 * Shows one market asset on a full-screen view: a header with name, subtitle and sync status, a
 * main card with the enlarged current price, a price chart and a two-column metric grid, and a
 * news card beside or below it. Construction stores the row, and init adds back and refresh
 * buttons and starts a detail fetch. The fetch result is applied on the client thread and replaces
 * the row. render works out the whole layout from the screen size on every frame, reading only the
 * row, its details, the status text and the loading flag.
 */
package com.fenravan.iv.client.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TitleOnlineAssetDetailsScreen extends Screen {
    /**
     * Screen that onClose reopens.
     */
    private final Screen parent;
    private final TitleMarketApiService.MarketRow initialRow;
    /**
     * Starts as the passed row and is replaced by each non-null fetch result; render and refresh
     * both read it.
     */
    private TitleMarketApiService.MarketRow row;
    /**
     * Set while a fetch is pending so refresh ignores further requests; render also picks the
     * status colour from it.
     */
    private boolean loading;
    private String status = TitleMarketText.tr("iv.ui.title_online_asset_details.status_loading");

    public TitleOnlineAssetDetailsScreen(Screen parent, TitleMarketApiService.MarketRow row) {
        super(Component.translatable("iv.ui.title_online_asset_details.vrrw_online_asset_info"));
        this.parent = parent;
        this.initialRow = row;
        this.row = row;
    }

    @Override
    protected void init() {
        // Margin is width/40 clamped to 10..24 (width 854 gives 21, width 300 gives 10); render
        // uses the same formula so the button row sits just under the panel, whose height leaves
        // 34 px for it.
        int margin = Math.max(10, Math.min(24, this.width / 40));
        // Screens under 320 px high get shorter, narrower buttons.
        int buttonH = this.height < 320 ? 16 : 20;
        int y = this.height - margin - buttonH - 2;
        int backW = this.height < 320 ? 72 : 96;
        int refreshW = this.height < 320 ? 96 : 118;
        // Screen init runs again on resize, so the buttons are rebuilt and refresh(false) is
        // requested again each time.
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.title_online_asset_details.zurueck"), b -> this.onClose()).bounds(margin, y, backW, buttonH).build());
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.title_online_asset_details.aktualisieren"), b -> this.refresh(true)).bounds(margin + backW + 8, y, refreshW, buttonH).build());
        if (this.row == null && this.initialRow != null) {
            this.row = this.initialRow;
        }
        // Automatic fetch passes force=false; only the refresh button passes true.
        this.refresh(false);
    }

    private void refresh(boolean force) {
        // An early return while loading keeps repeated clicks or resizes from stacking requests;
        // without a row there is nothing to fetch.
        if (this.loading || this.row == null) {
            return;
        }
        this.loading = true;
        this.status = TitleMarketText.tr("iv.ui.title_online_asset_details.status_sync");
        // whenComplete may run on any thread, so the update is handed to Minecraft.execute and the
        // fields render reads only change on the client thread; success and failure both clear
        // loading.
        TitleMarketApiService.fetchAssetDetails(this.row, force).whenComplete((fresh, err) -> Minecraft.getInstance().execute(() -> {
            this.loading = false;
            if (err != null) {
                // On error the previous row stays and the flattened message becomes the status.
                this.status = this.clean(err.getMessage());
                return;
            }
            // A null result keeps the current row but still reports the status as current.
            if (fresh != null) {
                this.row = fresh;
            }
            this.status = TitleMarketText.tr("iv.ui.title_online_asset_details.status_current");
        }));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.drawBackdrop(g);
        // Must match init so the panel ends above the buttons: the panel bottom is height - margin
        // - 34, buttons start at height - margin - 22 with 20 px buttons.
        int margin = Math.max(10, Math.min(24, this.width / 40));
        int panelX = margin;
        int panelY = margin;
        int panelW = this.width - margin * 2;
        int panelH = this.height - margin * 2 - 34;
        MarketUiHelper.drawVerticalGradient(g, panelX, panelY, panelW, panelH, -300869080, -301594094);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, -9443329);
        g.renderOutline(panelX, panelY, panelW, panelH, -2009572227);

        // Without a row only a centred message and the buttons are drawn.
        if (this.row == null) {
            g.drawCenteredString(this.font, Component.translatable("iv.draw.title_online_asset_details.keine_anlage_ausgewaehlt"), this.width / 2, this.height / 2 - 5, -4667176);
            super.render(g, mouseX, mouseY, partialTick);
            return;
        }

        TitleMarketApiService.AssetDetails d = this.row.details();
        int headerY = panelY + 16;
        String title = this.title(this.row, d);
        MarketUiHelper.drawShadowText(g, this.font, this.fit(title, panelW - 36), panelX + 18, headerY, -10134);
        String subtitle = this.subtitle(this.row, d);
        g.drawString(this.font, this.fit(subtitle, panelW - 36), panelX + 18, headerY + 14, -4667176, false);
        // Status is right-aligned: x is the panel's right edge minus min(half the panel, text
        // width + 20), and the text is cut to max(80, panelW/3).
        g.drawString(this.font, this.fit(this.status, Math.max(80, panelW / 3)), panelX + panelW - Math.min(panelW / 2, this.font.width(this.status) + 20), headerY + 14, this.loading ? -9443329 : -7414886, false);

        int contentY = panelY + 52;
        int contentH = panelH - 72;
        // Below 760 px width or 360 px height the news card drops under the main card and both
        // take the full inner width (panelW - 36).
        boolean stack = panelW < 760 || panelH < 360;
        int gap = 10;
        // Side by side, news width is panelW/4 clamped to 210..300; for panelW 1000 that is 250,
        // leaving main 1000 - 36 - 250 - 10 = 704.
        int newsW = stack ? panelW - 36 : Math.max(210, Math.min(300, panelW / 4));
        int mainW = stack ? panelW - 36 : panelW - 36 - newsW - gap;
        int mainX = panelX + 18;
        int newsX = stack ? mainX : mainX + mainW + gap;
        // Stacked, the main card gets 60% of the content height, at least 128 (panelH 300 gives
        // contentH 228 and mainH 136); news takes the rest down to 18 px above the panel bottom,
        // at least 90.
        int mainH = stack ? Math.max(128, contentH * 60 / 100) : contentH;
        int newsY = stack ? contentY + mainH + gap : contentY;
        int newsH = stack ? Math.max(90, panelY + panelH - 18 - newsY) : contentH;

        this.drawMainAssetPanel(g, this.row, d, mainX, contentY, mainW, mainH, mouseX, mouseY);
        this.drawNewsPanel(g, d, newsX, newsY, newsW, newsH);
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void drawBackdrop(GuiGraphics g) {
        MarketUiHelper.drawVerticalGradient(g, 0, 0, this.width, this.height, -15853528, -16579061);
        // A second gradient is laid over the top third of the first one.
        MarketUiHelper.drawVerticalGradient(g, 0, 0, this.width, Math.max(1, this.height / 3), 287079136, 0);
    }

    private void drawMainAssetPanel(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h, int mouseX, int mouseY) {
        MarketUiHelper.drawCard(g, x, y, w, h, -10134, false, false);
        int innerX = x + 12;
        int innerY = y + 10;
        int innerW = w - 24;

        g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.aktueller_online_kurs"), innerX, innerY, -8416600, false);
        String price = this.fmt(row.currentPrice()) + " V";
        // The pose is pushed, moved to the price position and scaled 1.85x so the price draws
        // large at local 0,0; popPose restores the normal scale for every later draw.
        g.pose().pushPose();
        g.pose().translate((float)innerX, (float)(innerY + 12), 0.0f);
        g.pose().scale(1.85f, 1.85f, 1.0f);
        // The fit width is in unscaled units, so on screen the price can take up to about 1.85
        // times that.
        MarketUiHelper.drawShadowText(g, this.font, this.fit(price, Math.max(48, innerW / 2)), 0, 0, -10134);
        g.pose().popPose();

        // The change comes from the first and last chart points, and the pill is hidden when it is
        // exactly zero.
        double displayedChange = this.chartDeltaPercent(row, d);
        if (displayedChange != 0.0) {
            MarketUiHelper.drawChangePill(g, this.font, displayedChange, x + w - 92, innerY + 8);
        }

        int chartY = innerY + 46;
        // Chart height is h/3 clamped to 48..82 for cards under 220 px and 48..190 otherwise;
        // h=300 gives 100, h=200 gives 66.
        int chartH = Math.max(48, Math.min(h < 220 ? 82 : 190, h / 3));
        List<Long> values = this.chartValues(row, d);
        String chartTitle = TitleMarketText.tr("iv.ui.title_online_asset_details.chart_live_1h");
        g.drawString(this.font, this.fit(chartTitle, innerW), innerX, chartY - 10, -4667176, false);
        // A negative change and a zero-or-positive change get different chart accents.
        int accent = displayedChange < 0.0 ? -30070 : -7414886;
        MarketUiHelper.drawStockChart(g, this.font, values, innerX, chartY, innerW, chartH, accent, mouseX, mouseY);
        // The hint is drawn inside the chart's bottom edge only when the chart is at least 52 px
        // tall.
        if (chartH >= 52) {
            g.drawString(this.font, this.fit(TitleMarketText.tr("iv.ui.title_online_asset_details.chart_live_hint"), innerW - 10), innerX + 5, chartY + chartH - 12, -8416600, false);
        }

        int infoY = chartY + chartH + 14;
        int colGap = 12;
        // Two columns split the inner width minus a 12 px gap, each at least 90 wide; every metric
        // row advances 15 px.
        int colW = Math.max(90, (innerW - colGap) / 2);
        // Uses the row id when there are no details or the symbol is blank.
        this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_symbol"), d == null || d.symbol().isBlank() ? row.id() : d.symbol(), innerX, infoY, colW);
        this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_type"), this.assetKind(row), innerX + colW + colGap, infoY, colW);
        infoY += 15;
        this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_holding"), this.fmt(row.ownedQuantity()), innerX, infoY, colW);
        // Rows with infinite liquidity show a label instead of a quantity.
        this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_available"), row.infiniteLiquidity() ? TitleMarketText.tr("iv.ui.title_online_asset_details.ai_open") : this.fmt(row.marketQuantity()), innerX + colW + colGap, infoY, colW);
        infoY += 15;
        // All metric rows below need fetched details.
        if (d != null) {
            this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_24h"), displayedChange == 0.0 ? TitleMarketText.tr("iv.ui.title_online_asset_details.stable") : this.signedPercent(displayedChange), innerX, infoY, colW);
            this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_volume"), this.fmt(d.volume24h()), innerX + colW + colGap, infoY, colW);
            infoY += 15;
            // The high/low row appears when either value is positive; a non-positive one shows
            // "-".
            if (d.allTimeHigh() > 0L || d.allTimeLow() > 0L) {
                this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_ath"), d.allTimeHigh() > 0L ? this.fmt(d.allTimeHigh()) + " V" : "-", innerX, infoY, colW);
                this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_atl"), d.allTimeLow() > 0L ? this.fmt(d.allTimeLow()) + " V" : "-", innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_dividend"), d.dividendEnabled() ? this.dividendText(d) : "-", innerX, infoY, colW);
            this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_risk"), d.risk().isBlank() ? "-" : d.risk(), innerX + colW + colGap, infoY, colW);
            infoY += 15;
            if (!d.cityName().isBlank() || !d.ownerName().isBlank()) {
                this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_city"), d.cityName().isBlank() ? "-" : d.cityName(), innerX, infoY, colW);
                this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_owner"), d.ownerName().isBlank() ? "-" : d.ownerName(), innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            if (!d.sector().isBlank() || !d.exchange().isBlank()) {
                this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_sector"), d.sector().isBlank() ? "-" : d.sector(), innerX, infoY, colW);
                this.drawMetric(g, TitleMarketText.tr("iv.ui.title_online_asset_details.metric_exchange"), d.exchange().isBlank() ? "-" : d.exchange(), innerX + colW + colGap, infoY, colW);
                infoY += 15;
            }
            // The description needs at least 22 px left above the card's bottom margin; wrapped
            // lines are 10 px apart and stop past y + h - 10.
            if (!d.whitepaper().isBlank() && infoY + 22 < y + h - 8) {
                g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.online_mode_beschreibung"), innerX, infoY + 2, -9443329, false);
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

    private void drawNewsPanel(GuiGraphics g, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        MarketUiHelper.drawCard(g, x, y, w, h, -9443329, false, false);
        int innerX = x + 10;
        int textW = w - 20;
        g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.asset_news"), innerX, y + 9, -10134, false);
        g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.ai_exe_backend_events"), innerX, y + 22, -8416600, false);
        int cy = y + 42;
        // Null details or a null news list are treated as empty, which draws three placeholder
        // lines instead of cards.
        List<TitleMarketApiService.AssetNews> news = d == null || d.news() == null ? List.of() : d.news();
        if (news.isEmpty()) {
            g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.noch_keine_news_hinterlegt"), innerX, cy, -4667176, false);
            g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.die_exe_kann_diese_beim_asset"), innerX, cy + 13, -8416600, false);
            g.drawString(this.font, Component.translatable("iv.draw.title_online_asset_details.bootstrap_und_per_daily_news_fuellen"), innerX, cy + 23, -8416600, false);
            return;
        }
        for (TitleMarketApiService.AssetNews item : news) {
            // Items stop once less than 28 px remain in the card.
            if (cy > y + h - 28) {
                break;
            }
            // Each card takes the remaining height minus 8, clamped to 42..72: with 200 px left it
            // is 72, with 50 px left it is 42.
            int cardH = Math.min(72, Math.max(42, y + h - cy - 8));
            g.fill(innerX, cy, innerX + textW, cy + cardH, -1442180320);
            g.renderOutline(innerX, cy, textW, cardH, 1429757053);
            g.drawString(this.font, this.fit(item.title(), textW - 12), innerX + 6, cy + 6, -1, false);
            int lineY = cy + 19;
            // Null content is treated as empty; wrapped lines stop 10 px above the card bottom.
            for (FormattedCharSequence line : this.font.split(Component.literal(item.content() == null ? "" : item.content()), textW - 12)) {
                if (lineY > cy + cardH - 10) {
                    break;
                }
                g.drawString(this.font, line, innerX + 6, lineY, -4667176, false);
                lineY += 10;
            }
            cy += cardH + 8;
        }
    }

    /**
     * The label sits at the left and the value is right-aligned in the column, cut to w - 58 (at
     * least 30) so it leaves room for the label; a blank value shows "-".
     */
    private void drawMetric(GuiGraphics g, String label, String value, int x, int y, int w) {
        g.drawString(this.font, label, x, y, -8416600, false);
        String fitted = this.fit(value == null || value.isBlank() ? "-" : value, Math.max(30, w - 58));
        g.drawString(this.font, fitted, x + w - this.font.width(fitted), y, -1, false);
    }

    /**
     * History ranges are tried in the order 1h, 30min, 15min, 24h until one has at least two
     * points; with no details or no usable range the flat fallback is used.
     */
    private List<Long> chartValues(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        List<Long> values = d == null ? List.of() : d.historyFor("1h");
        if ((values == null || values.size() < 2) && d != null) {
            values = d.historyFor("30min");
        }
        if ((values == null || values.size() < 2) && d != null) {
            values = d.historyFor("15min");
        }
        if ((values == null || values.size() < 2) && d != null) {
            values = d.historyFor("24h");
        }
        if (values != null && values.size() > 1) {
            return values;
        }
        return this.fallbackChartValues(row, d);
    }

    /**
     * A flat line of 18 copies of the current price (at least 1), so the chart always has points
     * and the computed change is zero.
     */
    private List<Long> fallbackChartValues(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        long current = Math.max(1L, row == null ? 1L : row.currentPrice());
        int points = 18;
        ArrayList<Long> out = new ArrayList<>();
        for (int i = 0; i < points; ++i) {
            out.add(current);
        }
        return out;
    }

    /**
     * Change is (last - first) * 100 / first with both ends raised to at least 1 so the division
     * cannot be by zero; going from 200 to 250 gives 25.0.
     */
    private double chartDeltaPercent(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        List<Long> values = this.chartValues(row, d);
        if (values != null && values.size() > 1) {
            long first = Math.max(1L, values.get(0));
            long last = Math.max(1L, values.get(values.size() - 1));
            return (double)(last - first) * 100.0 / (double)first;
        }
        return d == null ? 0.0 : d.changePercent();
    }

    /**
     * Header title picks the display name, then the details symbol, then the row id.
     */
    private String title(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (row == null) {
            return TitleMarketText.tr("iv.ui.title_online_asset_details.online_asset");
        }
        if (row.displayName() != null && !row.displayName().isBlank()) {
            return row.displayName();
        }
        if (d != null && !d.symbol().isBlank()) {
            return d.symbol();
        }
        return row.id();
    }

    /**
     * Joins the asset kind with the symbol, exchange and city that are present, separated by " |
     * ".
     */
    private String subtitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        StringBuilder out = new StringBuilder(this.assetKind(row));
        if (d != null && !d.symbol().isBlank()) {
            out.append(" | ").append(d.symbol());
        }
        if (d != null && !d.exchange().isBlank()) {
            out.append(" | ").append(d.exchange());
        }
        if (d != null && !d.cityName().isBlank()) {
            out.append(" | ").append(TitleMarketText.tr("iv.ui.title_online_asset_details.city_prefix")).append(": ").append(d.cityName());
        }
        return out.toString();
    }

    /**
     * Kind is matched on the lower-cased type and id joined together, checked in order, so a city
     * match wins: type "crypto" with id "city_coin" gives the city-stock label.
     */
    private String assetKind(TitleMarketApiService.MarketRow row) {
        String hay = ((row == null ? "" : row.type()) + " " + (row == null ? "" : row.id())).toLowerCase(Locale.ROOT);
        if (hay.contains("city") || hay.contains("town") || hay.contains("stadt")) {
            return TitleMarketText.tr("iv.ui.title_online_asset_details.kind_city_stock");
        }
        if (hay.contains("crypto")) {
            return "Crypto";
        }
        if (hay.contains("resource") || hay.contains("commodity")) {
            return TitleMarketText.tr("iv.ui.title_online_asset_details.kind_commodity");
        }
        return TitleMarketText.tr("iv.ui.title_online_asset_details.kind_stock");
    }

    /**
     * Yield is preferred and shown as a percent with its plus sign removed, then the per-share
     * amount, otherwise a generic active label.
     */
    private String dividendText(TitleMarketApiService.AssetDetails d) {
        if (d.dividendYield() > 0.0) {
            return this.signedPercent(d.dividendYield()).replace("+", "");
        }
        if (d.dividendPerShare() > 0L) {
            return this.fmt(d.dividendPerShare()) + " V/Aktie";
        }
        return TitleMarketText.tr("iv.ui.title_online_asset_details.active");
    }

    private String signedPercent(double value) {
        // The plus sign is added only for positive values: 3.456 gives "+3.46%", -1.2 gives
        // "-1.20%", 0 gives "0.00%".
        return (value > 0.0 ? "+" : "") + String.format(Locale.ROOT, "%.2f%%", value);
    }

    private String fmt(long value) {
        // Root-locale grouping commas are swapped for dots: 1234567 becomes "1.234.567".
        return String.format(Locale.ROOT, "%,d", value).replace(',', '.');
    }

    private String fit(String text, int maxW) {
        if (text == null) {
            return "";
        }
        // Widths of 8 px or less skip truncation.
        if (maxW <= 8 || this.font.width(text) <= maxW) {
            return text;
        }
        // The cut leaves room for the ellipsis width, at least 1 px, before "..." is appended.
        return this.font.plainSubstrByWidth(text, Math.max(1, maxW - this.font.width("..."))) + "...";
    }

    private String clean(String value) {
        // A missing or blank message falls back to a generic load-error text.
        if (value == null || value.isBlank()) {
            return TitleMarketText.tr("iv.ui.title_online_asset_details.error_load");
        }
        // Line breaks become spaces so the status stays on one header line.
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }
}
