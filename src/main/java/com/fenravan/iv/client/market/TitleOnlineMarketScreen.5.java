package com.fenravan.iv.client.market;

import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class TitleOnlineMarketScreen extends Screen {
    public enum Tab { GLOBAL_MARKET, ASSETS, PORTFOLIO, MY_OFFERS, MY_TOWNSHARES }

    private Tab tab;
    private TitleMarketApiService.MarketRow selected = null;
    private boolean assetDetailBusy = false;
    private String selectedAssetDetailKey = "";
    private int detailX, detailY, detailW, detailH;
    private boolean compactLayout = false;

    private void drawMarketChip(GuiGraphics g, String text, int x, int y, int accent) {
        // A chip is at least 42 wide; the 10 extra covers the 6 text inset plus right padding.
        int w = Math.max(42, font.width(text) + 10);
        g.fill(x, y - 2, x + w, y + 10, 0xFF0A121D);
        g.fill(x, y - 2, x + 2, y + 10, accent);
        g.drawString(font, text, x + 6, y, 0xFFE7F3FF, false);
    }

    private void drawInlineTradeButtons(GuiGraphics g, TitleMarketApiService.MarketRow row, int x, int y, int w) {
        int gap = 4;
        // Each button gets half the width minus the gap but at least 48; the second takes the
        // remainder, also at least 48, so narrow rows can overflow instead of squeezing labels.
        int bw = Math.max(48, (w - gap) / 2);
        if (tab == Tab.MY_OFFERS) {
            drawTradeButton(g, x, y, bw, 15, compactLayout ? "Info" : "Details", true, true);
            drawTradeButton(g, x + bw + gap, y, Math.max(48, w - bw - gap), 15, compactLayout ? "Rueck" : "Zurueck", canSellFromList(row), false);
        } else {
            drawTradeButton(g, x, y, bw, 15, compactLayout ? "Kauf" : "Kaufen", canBuy(row), true);
            drawTradeButton(g, x + bw + gap, y, Math.max(48, w - bw - gap), 15, compactLayout ? "Verk." : "Verkaufen", canSellFromList(row), false);
        }
    }

    private void drawTradeButton(GuiGraphics g, int x, int y, int w, int h, String label, boolean active, boolean buy) {
        int gradTop = !active ? 0xFF252D38 : (buy ? 0xFF2EB85C : 0xFFE05656);
        int gradBot = !active ? 0xFF161A22 : (buy ? 0xFF1E9544 : 0xFFB23B3B);
        int accent = !active ? 0xFF52606C : (buy ? 0xFF8EDB9A : 0xFFFF8A8A);
        int textColor = !active ? 0xFF9BA6B0 : 0xFFFFFFFF;
        MarketUiHelper.drawPill(g, x, y, w, h, gradTop, gradBot, active, accent);
        g.drawCenteredString(font, fit(label, w - 4), x + w / 2, y + (h - 8) / 2, textColor);
    }


private String rowTitle(TitleMarketApiService.MarketRow row, ItemStack stack) {
        if (row == null) return "";
        String raw = row.displayName() == null ? "" : row.displayName().trim();
        // The first non-blank of sourceId, catalogId, id is used both for the comparisons below
        // and for the readable fallback.
        String source = !row.sourceId().isBlank() ? row.sourceId() : (!row.catalogId().isBlank() ? row.catalogId() : row.id());
        String hover = stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString().trim();
        // The item hover name wins whenever the server name is blank, a known "unknown" marker,
        // equal to one of the row ids, or still looks like a namespaced id.
        if (!hover.isBlank() && (
                raw.isBlank() ||
                        raw.equalsIgnoreCase("Unbekannt") ||
                        raw.equalsIgnoreCase("Unknown") ||
                        raw.equalsIgnoreCase(source) ||
                        raw.equalsIgnoreCase(row.catalogId()) ||
                        raw.equalsIgnoreCase(row.id()) ||
                        raw.contains(":")
        )) {
            return hover;
        }
        // Asset names of two characters or fewer are treated as too short; the readable source id
        // replaces them only when it is actually longer.
        if (row.asset() && raw.length() <= 2) {
            String fallback = readableId(source);
            if (!fallback.isBlank() && fallback.length() > raw.length()) return fallback;
        }
        return raw.isBlank() ? readableId(source) : raw;
    }

    private String inventoryTitle(TitleMarketApiService.InventoryRow row, ItemStack stack) {
        if (row == null) return "";
        String raw = row.displayName() == null ? "" : row.displayName().trim();
        String source = !row.sourceId().isBlank() ? row.sourceId() : row.catalogId();
        String hover = stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString().trim();
        if (!hover.isBlank() && (
                raw.isBlank() ||
                        raw.equalsIgnoreCase("Unbekannt") ||
                        raw.equalsIgnoreCase("Unknown") ||
                        raw.equalsIgnoreCase(source) ||
                        raw.equalsIgnoreCase(row.catalogId()) ||
                        raw.contains(":")
        )) {
            return hover;
        }
        return raw.isBlank() ? readableId(source) : raw;
    }

    private String inventoryMeta(TitleMarketApiService.InventoryRow row) {
        if (row == null) return "";
        String source = !row.sourceId().isBlank() ? row.sourceId() : row.catalogId();
        return "Online-Depot | " + row.type() + " | " + readableId(source);
    }

    private String stableMarketName(TitleMarketApiService.MarketRow row, ItemStack stack) {
        String title = rowTitle(row, stack);
        // Falls back step by step from title to id to type, so the result is never blank and never
        // a bare "unknown" marker.
        if (title != null && !title.isBlank() && !"Unbekannt".equalsIgnoreCase(title) && !"Unknown".equalsIgnoreCase(title)) return title;
        String id = stableMarketId(row);
        if (!id.isBlank() && !"Unbekannt".equalsIgnoreCase(id)) return id;
        return row == null || row.type().isBlank() ? "Market Item" : row.type();
    }

    private String stableMarketId(TitleMarketApiService.MarketRow row) {
        if (row == null) return "Unbekannt";
        // Same priority as rowTitle, with type as a last resort, so rows without any id still get
        // a name.
        String raw = !row.sourceId().isBlank() ? row.sourceId() : (!row.catalogId().isBlank() ? row.catalogId() : (!row.id().isBlank() ? row.id() : row.type()));
        String id = readableId(raw);
        return id == null || id.isBlank() ? "Unbekannt" : id;
    }

    private String rowMeta(TitleMarketApiService.MarketRow row) {
        if (row == null) return "";
        if (row.playerListing()) {
            return TitleMarketText.tr("iv.ui.title_online_market.row_player_offer_by", row.sourceLabel().isBlank() ? TitleMarketText.tr("iv.ui.title_online_market.player_short") : row.sourceLabel(), row.type());
        }
        if (row.asset()) {
            return assetListSubtitle(row, row.details(), false);
        }
        return TitleMarketText.tr("iv.ui.title_online_market.row_global_market_meta", row.type(), readableId(row.sourceId()));
    }

    private String stockText(TitleMarketApiService.MarketRow row) {
        if (row == null) return "";
        if (row.playerListing()) return "x" + fmt(row.marketQuantity());
        if (row.infiniteLiquidity()) return TitleMarketText.tr("iv.ui.title_online_market.unlimited");
        return "x" + fmt(row.marketQuantity());
    }

    /**
     * Matching is by substring on type, id and name together, in this order, so a "town stock" row
     * is labelled a city share, not a plain share.
     */
    private String assetKindLabel(TitleMarketApiService.MarketRow row) {
        String hay = (row.type() + " " + row.id() + " " + row.displayName()).toLowerCase(Locale.ROOT);
        if (hay.contains("city") || hay.contains("town") || hay.contains("stadt")) return "Stadtaktie";
        if (hay.contains("crypto")) return "Crypto";
        if (hay.contains("resource") || hay.contains("commodity")) return "Rohstoff";
        if (hay.contains("stock") || hay.contains("share")) return "Aktie";
        return "Asset";
    }

    /**
     * Kind colours take precedence; only plain shares and unknown assets are coloured by the sign
     * of their change, where zero counts as rising.
     */
    private int assetAccentFor(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        String kind = assetKindLabel(row).toLowerCase(Locale.ROOT);
        if (kind.contains("rohstoff")) return 0xFF77D6FF;
        if (kind.contains("stadt")) return 0xFFA7E070;
        if (kind.contains("crypto")) return 0xFFC7A6FF;
        double change = assetDisplayedChangePercent(row, d);
        return change < 0.0 ? 0xFFFF8A8A : 0xFFFFD86A;
    }

    private String assetDisplayTitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d) {
        if (row == null) return "Online Asset";
        String raw = row.displayName() == null ? "" : row.displayName().trim();
        String fromId = stableMarketId(row);
        String symbol = d == null ? "" : d.symbol().trim();

        // Prevent broken live/empty values such as "d" from becoming the detail title.
        if (!looksLikeAssetPlaceholder(raw)) return raw;
        // Each candidate is tried in order; only when all look like placeholders is a short value
        // shown, prefixed with the asset kind so it is not a bare code.
        if (!looksLikeAssetPlaceholder(fromId)) return fromId;
        if (!looksLikeAssetPlaceholder(symbol)) return symbol;
        if (!raw.isBlank()) return assetKindLabel(row) + " " + raw.toUpperCase(Locale.ROOT);
        if (!symbol.isBlank()) return assetKindLabel(row) + " " + symbol.toUpperCase(Locale.ROOT);
        return assetKindLabel(row);
    }

    private boolean looksLikeAssetPlaceholder(String text) {
        if (text == null) return true;
        String value = text.trim();
        if (value.isBlank()) return true;
        String lower = value.toLowerCase(Locale.ROOT);
        if ("d".equals(lower) || "da".equals(lower) || "na".equals(lower) || "n/a".equals(lower) || "unknown".equals(lower) || "unbekannt".equals(lower)) return true;
        // Only an all-uppercase code of two letters still counts as a real value here; anything
        // else of two characters or fewer is a placeholder. Three-character strings pass unless
        // listed above, so "DAX" is kept, "ab" and "X" are not.
        return value.length() <= 2 && !value.matches("[A-Z]{2,5}");
    }

    private String assetListSubtitle(TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, boolean compact) {
        StringBuilder out = new StringBuilder();
        if (d != null && !d.symbol().isBlank()) out.append(d.symbol()).append(" | ");
        out.append(assetKindLabel(row));
        String range24h = assetRangePercentText(d, "24h");
        // The 24h range is left out when it equals the translated "stable" text, so a flat asset
        // shows no range segment.
        if (!range24h.equals(TitleMarketText.tr("iv.draw.title_online_market.stabil"))) out.append(" | ").append(range24h);
        // Sector, city and exchange appear only in the non-compact form.
        if (!compact && d != null && !d.sector().isBlank()) out.append(" | ").append(d.sector());
        if (!compact && d != null && !d.cityName().isBlank()) out.append(" | Stadt: ").append(d.cityName());
        if (!compact && d != null && !d.exchange().isBlank()) out.append(" | ").append(d.exchange());
        return out.toString();
    }

    private String readableId(String raw) {
        if (raw == null || raw.isBlank()) return "Unbekannt";
        String id = raw.trim();
        // A "catalog:" id has two prefix segments; split with limit 3 keeps any further colons
        // inside parts[2], which the last-colon cut below then trims again.
        if (id.startsWith("catalog:")) {
            String[] parts = id.split(":", 3);
            if (parts.length == 3) id = parts[2];
        }
        int colon = id.lastIndexOf(':');
        // Keeps only the text after the last colon, so "minecraft:iron_ingot" becomes
        // "iron_ingot". A trailing colon leaves the id unchanged rather than making it empty.
        if (colon >= 0 && colon + 1 < id.length()) id = id.substring(colon + 1);
        id = id.replace('_', ' ').replace('-', ' ').trim();
        // An id made only of underscores, dashes or spaces falls back to the raw input, so the
        // result is never blank for non-blank input.
        if (id.isBlank()) return raw;
        StringBuilder out = new StringBuilder(id.length());
        boolean upperNext = true;
        // Title-cases each word after underscores and dashes become spaces, e.g. "gold_ore-block"
        // gives "Gold Ore Block". Runs of separators stay as several spaces.
        for (int i = 0; i < id.length(); i++) {
            char ch = id.charAt(i);
            if (Character.isWhitespace(ch)) {
                out.append(' ');
                upperNext = true;
            } else if (upperNext) {
                out.append(Character.toUpperCase(ch));
                upperNext = false;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private void drawDetail(GuiGraphics g) {
        // Asset tabs use their own panel and return before the regular frame is drawn.
        if (isAssetTab()) {
            drawAssetOverviewDetail(g);
            return;
        }
        drawPanel(g, detailX, detailY, detailW, detailH, 0xFF151B27, 0xFF7D6B38);
        g.drawString(font, isDepotSelectionMode() ? TitleMarketText.tr("iv.ui.title_online_market.detail_depot_trade") : (tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.detail_own_offer") : selected != null && selected.asset() ? TitleMarketText.tr("iv.ui.title_online_market.detail_selected_asset") : TitleMarketText.tr("iv.ui.title_online_market.detail_selected_offer")), detailX + 10, detailY + 8, 0xFFFFE6A0, false);

        // Depot selection takes over the detail view before any selected row is checked.
        if (isDepotSelectionMode()) {
            drawDepotOfferDetail(g);
            return;
        }

        if (selected == null) {
            g.drawString(font, Component.translatable("iv.draw.title_online_market.waehle_links_einen_eintrag"), detailX + 10, detailY + 28, 0xFFB8C4D4, false);
            g.drawString(font, fit(tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.empty_detail_my_offers") : TitleMarketText.tr("iv.ui.title_online_market.empty_detail_market"), detailW - 20), detailX + 10, detailY + 42, 0xFF7FA0B8, false);
            return;
        }

        TitleMarketApiService.MarketRow selectedView = detailRowFor(selected);
        // The detail view of a row may be an asset even if the list row itself is not, so it gets
        // the rich asset panel.
        if (selectedView != null && selectedView.asset()) {
            drawRichAssetDetail(g, selectedView);
            return;
        }
        ItemStack stack = stackFor(selected);
        // The preview is 42 to 48 (compact) or 64 pixels, also bounded by panel width and a
        // quarter of its height, e.g. detailH 200 gives 50, capped to 48 in compact mode.
        int visualSize = Math.max(42, Math.min(compactLayout ? 48 : 64, Math.min(detailW - 20, Math.max(42, detailH / 4))));
        int visualX = detailX + 10;
        int visualY = detailY + 26;

        drawLargeSelectionVisual(g, selected, stack, visualX, visualY, visualSize);

        int textX = visualX + visualSize + 10;
        int textW = (detailX + detailW - 10) - textX;
        int y = visualY + 2;
        // Under 70 pixels beside the preview, the text moves below the preview at full panel
        // width.
        if (textW < 70) {
            textX = detailX + 10;
            textW = detailW - 20;
            y = visualY + visualSize + 6;
        }

        g.drawString(font, fit(rowTitle(selected, stack), textW), textX, y, 0xFFFFFFFF, false);
        y += 14;
        g.drawString(font, fit(rowMeta(selected), textW), textX, y, 0xFF9FB4C8, false);
        y += 14;
        g.drawString(font, selected.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.player_listing") : (selected.asset() ? assetKindLabel(selected) : TitleMarketText.tr("iv.ui.title_online_market.global_market")), textX, y, selected.playerListing() ? 0xFF8EDB9A : 0xFFBFEFFF, false);

        int controlsY = detailControlsY();
        String guard = tab == Tab.MY_OFFERS ? TitleMarketText.tr("iv.ui.title_online_market.guard_cancel_offer") : (selected.playerListing() ? TitleMarketText.tr("iv.ui.title_online_market.guard_listing_buy") : (selected.asset() ? TitleMarketText.tr("iv.ui.title_online_market.guard_asset_trade") : TitleMarketText.tr("iv.ui.title_online_market.guard_market_trade")));
        drawMarketOfferSummary(g, selected, stack, controlsY);
        drawDetailTradeDock(g, selected, guard);

    }

    private void drawAssetOverviewDetail(GuiGraphics g) {
        // Without a selected asset, select the first visible asset row and request its details.
        TitleMarketApiService.MarketRow row = selected != null && selected.asset() ? detailRowFor(selected) : null;
        if (row == null) {
            for (TitleMarketApiService.MarketRow candidate : visibleRows()) {
                if (candidate.asset()) {
                    // Rendering changes the selection here, so the first visible asset becomes
                    // selected without a click.
                    selected = candidate;
                    row = detailRowFor(candidate);
                    // Details are requested only when no request is running and this asset's key
                    // differs from the last requested one, so redrawing each frame does not resend
                    // it.
                    if (!assetDetailBusy && !assetDetailKey(candidate).equals(selectedAssetDetailKey)) requestSelectedAssetDetails(candidate, false);
                    break;
                }
            }
        }
        TitleMarketApiService.AssetDetails d = row == null ? null : row.details();
        int accent = row == null ? (tab == Tab.PORTFOLIO ? 0xFF8EDB9A : 0xFFFFD86A) : assetAccentFor(row, d);
        MarketUiHelper.drawVerticalGradient(g, detailX, detailY, detailW, detailH, 0xFF152236, 0xFF050913);
        // Drop shadow drawn offset 3 right and 4 down, partly outside the panel.
        g.fill(detailX + 3, detailY + 4, detailX + detailW + 3, detailY + detailH + 4, 0x77000000);
        g.fill(detailX, detailY, detailX + detailW, detailY + 3, accent);
        g.fill(detailX + 1, detailY + 3, detailX + detailW - 1, detailY + 4, 0x44FFFFFF);
        g.fill(detailX, detailY + detailH - 1, detailX + detailW, detailY + detailH, 0xCC000000);
        g.fill(detailX, detailY, detailX + 1, detailY + detailH, 0xFF385C7D);
        g.fill(detailX + detailW - 1, detailY, detailX + detailW, detailY + detailH, 0xFF152236);
        g.renderOutline(detailX + 1, detailY + 1, Math.max(1, detailW - 2), Math.max(1, detailH - 2), 0x88385C7D);

        if (row == null) {
            drawAssetEmptyState(g);
            return;
        }

        int headerX = detailX + 16;
        int headerY = detailY + 12;
        int headerW = detailW - 32;
        MarketUiHelper.drawChip(g, font, tab == Tab.PORTFOLIO ? TitleMarketText.tr("iv.ui.title_online_market.chip_online_portfolio") : (tab == Tab.MY_TOWNSHARES ? TitleMarketText.tr("iv.ui.title_online_market.chip_your_townshares") : TitleMarketText.tr("iv.ui.title_online_market.chip_asset_board")), headerX, headerY, accent);
        String title = assetDisplayTitle(row, d);
        MarketUiHelper.drawShadowText(g, font, fit(title, Math.max(80, headerW - 150)), headerX, headerY + 18, 0xFFFFFFFF);
        String subtitle = assetOverviewSubtitle(row, d);
        g.drawString(font, fit(subtitle, headerW), headerX, headerY + 32, 0xFFB8C8D8, false);

        // The busy text shows only when the running request is for the asset on screen.
        String sync = assetDetailBusy && assetDetailKey(row).equals(selectedAssetDetailKey) ? "Synchronisiere..." : "Live Crossworld";
        int syncW = font.width(sync);
        g.drawString(font, sync, detailX + detailW - syncW - 16, headerY + 13, assetDetailBusy ? 0xFF6FE7FF : 0xFF8EDB9A, false);

        int controlsY = detailControlsY();
        int contentY = detailY + 62;

        // Keep the content area above the bottom controls.
        int contentBottom = Math.max(contentY + 110, controlsY - 32);
        int contentH = Math.max(92, contentBottom - contentY);
        int contentX = detailX + 14;
        int contentW = detailW - 28;
        drawAssetOverviewContent(g, row, d, contentX, contentY, contentW, contentH);
        if (tab == Tab.MY_TOWNSHARES) drawTownShareNewsDock(g, row);
        else drawDetailTradeDock(g, row, TitleMarketText.tr("iv.ui.title_online_market.guard_crossworld_asset_secure"));
    }

    private void drawAssetEmptyState(GuiGraphics g) {
        int x = detailX + 16;
        int y = detailY + 18;
        MarketUiHelper.drawShadowText(g, font, TitleMarketText.tr("iv.ui.title_online_market.asset_overview_title"), x, y, 0xFFFFD86A);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.waehle_links_eine_aktie_einen_rohstoff_oder_eine_stadtak"), x, y + 18, 0xFFB8C8D8, false);
        int cardY = y + 42;
        MarketUiHelper.drawCard(g, x, cardY, Math.max(120, detailW - 32), Math.min(120, Math.max(70, detailH - 90)), 0xFF6FE7FF, false, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_market.noch_keine_asset_daten_sichtbar"), x + 12, cardY + 12, 0xFFFFFFFF, false);
        g.drawString(font, fit(TitleMarketText.tr("iv.ui.title_online_market.asset_empty_hint"), detailW - 56), x + 12, cardY + 28, 0xFFB8C8D8, false);
    }

    private void drawAssetOverviewContent(GuiGraphics g, TitleMarketApiService.MarketRow row, TitleMarketApiService.AssetDetails d, int x, int y, int w, int h) {
        // News sits beside the chart only from 480 wide and 150 high; otherwise it goes below,
        // with the chart taking 68% of the height (at least 118).
        boolean sideNews = w >= 480 && h >= 150;
        int gap = 10;
        // Side news takes a third of the width, clamped to 190..330, e.g. w 600 gives 200 and main
        // 390.
        int newsW = sideNews ? Math.max(190, Math.min(330, w / 3)) : w;
        int mainW = sideNews ? Math.max(260, w - newsW - gap) : w;
        int mainH = sideNews ? h : Math.max(118, h * 68 / 100);
        int newsX = sideNews ? x + mainW + gap : x;
        int newsY = sideNews ? y : y + mainH + gap;
        int newsH = sideNews ? h : Math.max(58, h - mainH - gap);

        drawAssetOverviewMainPanel(g, row, d, x, y, mainW, mainH);
        // News under 44 pixels high is not drawn at all.
        if (newsH >= 44) drawAssetOverviewNewsPanel(g, d, newsX, newsY, newsW, newsH);
    }

}
