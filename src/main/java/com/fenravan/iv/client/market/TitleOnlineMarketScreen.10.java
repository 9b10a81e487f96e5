package com.fenravan.iv.client.market;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class TitleOnlineMarketScreen extends Screen {
    public enum Tab {
        GLOBAL_MARKET,
        ASSETS,
        PORTFOLIO,
        MY_OFFERS,
        MY_TOWNSHARES
    }

    private Tab tab;

    private TitleMarketApiService.Dashboard dashboard = TitleMarketApiService.Dashboard.fail(TitleMarketText.tr("iv.ui.title_online_market.loading"));
    private TitleMarketApiService.MarketRow selected;
    private TitleMarketApiService.InventoryRow selectedDepotRow;
    private EditBox searchBox;
    private boolean loading;
    private boolean actionBusy;
    private boolean quoteBusy;
    private boolean assetDetailBusy;
    private String status = TitleMarketText.tr("iv.ui.title_online_market.status_connecting");
    private long statusUntilMs;
    private int listScroll;
    private int inventoryScroll;
    private int panelX; private int panelY; private int panelW; private int panelH;
    private int listX; private int listY; private int listW; private int listH;
    private int detailX; private int detailY; private int detailW;
    private int invX; private int invY; private int invW; private int invH;

    private record MarketListEntry(TitleMarketApiService.MarketRow row, String headerText) {
        boolean isHeader() { return row == null; }
    }

    private String signedPercent(double value) {
        String sign = value > 0 ? "+" : "";
        return sign + String.format(Locale.ROOT, "%.2f", value) + "%";
    }

    private void drawStatus(GuiGraphics g) {
        boolean busy = loading || actionBusy || quoteBusy || assetDetailBusy;
        // The local status wins while any request is in flight or its display time has not run
        // out; otherwise the shared session status is shown.
        String st = System.currentTimeMillis() >= statusUntilMs && !busy ? ClientOnlineSessionV36.status() : status;
        if (st == null) st = "";
        String lower = st.toLowerCase(Locale.ROOT);
        // Error colouring is keyed on words in the message text itself, in both German and
        // English, so status strings without these words never render red.
        boolean error = lower.contains("fehler") || lower.contains("nicht") || lower.contains("error");
        int accent = error ? 0xFFFF8A8A : busy ? 0xFFFFD86A : 0xFF6FE7FF;
        String icon = error ? "!" : busy ? "⟳" : "✓";

        String fitted = fit(st, panelW - 60);
        int textW = font.width(fitted);
        // 36 pixels leave room for the 14-pixel icon square at +4 and the text starting at +22
        // inside the pill.
        int pillW = textW + 36;
        int pillH = 16;
        int pillX = panelX + 12;
        int pillY = panelY + panelH - pillH - 6;
        MarketUiHelper.drawVerticalGradient(g, pillX, pillY, pillW, pillH,
                MarketUiHelper.lerpColor(accent, 0xFF000000, 0.55f),
                MarketUiHelper.lerpColor(accent, 0xFF000000, 0.85f));
        g.fill(pillX, pillY, pillX + pillW, pillY + 1, accent);

        g.fill(pillX + 4, pillY + 4, pillX + 18, pillY + pillH - 4, accent);
        g.drawCenteredString(font, icon, pillX + 11, pillY + 4, 0xFF101018);
        g.drawString(font, fitted, pillX + 22, pillY + 4, 0xFFFFFFFF, false);
    }

    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, int bg, int border) {
        // The shadow is offset by 2 pixels right and down and drawn first so the panel body covers
        // all but its lower-right edge.
        g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x66000000);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, border);
        // Bottom and right edges use a dark line while top and left use the border colour, giving
        // a raised look.
        g.fill(x, y + h - 1, x + w, y + h, 0xAA000000);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, 0xAA000000);
    }

    private void drawBagLarge(GuiGraphics g, int x, int y) {
        g.fill(x + 10, y, x + 24, y + 5, 0xFF8E5B17);
        g.fill(x + 6, y + 5, x + 28, y + 12, 0xFFE0A93E);
        g.fill(x + 2, y + 12, x + 32, y + 27, 0xFFC98724);
        g.fill(x + 6, y + 23, x + 28, y + 28, 0xFF8E5B17);
        g.fill(x + 15, y + 14, x + 20, y + 20, 0xFFFFFFFF);
    }


    private int depotGridY() { return invY + 62; }
    /**
     * The grid keeps at least 24 pixels of height even when the depot panel is very short.
     */
    private int depotGridH() { return Math.max(24, invH - 94); }
    private int depotCardH() { return 62; }
    /**
     * Cards target 58 pixels wide after 16 pixels of padding, with at least one column; for invW
     * 250 that gives (250-16)/58 = 4 columns.
     */
    private int depotGridCols() { return Math.max(1, (invW - 16) / 58); }
    /**
     * Width is the padded panel width split evenly across columns but never below 50, so narrow
     * panels may overflow rather than shrink cards further.
     */
    private int depotCardW(int cols) { return Math.max(50, (invW - 16) / Math.max(1, cols)); }
    private int depotVisibleRows() { return Math.max(1, depotGridH() / depotCardH()); }

    private ItemStack stackFor(TitleMarketApiService.InventoryRow row) {
        // A missing row goes through itemId with an empty string, which yields null and thus an
        // empty stack.
        ResourceLocation id = itemId(row == null ? "" : row.sourceId());
        if (id == null && row != null) id = itemId(row.catalogId());
        return stackForId(id);
    }

    private ItemStack stackFor(TitleMarketApiService.MarketRow row) {
        if (row == null || row.asset()) return ItemStack.EMPTY;
        ResourceLocation id = itemId(row.sourceId());
        if (id == null) id = itemId(row.catalogId());
        return stackForId(id);
    }

    /**
     * Falls back to the block registry when the id is not an item, and returns an empty stack for
     * air, unknown ids or any lookup failure.
     */
    private ItemStack stackForId(ResourceLocation id) {
        if (id == null) return ItemStack.EMPTY;
        try {
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item != Items.AIR) return new ItemStack(item);
            if (BuiltInRegistries.BLOCK.containsKey(id)) {
                Item blockItem = BuiltInRegistries.BLOCK.get(id).asItem();
                return blockItem == Items.AIR ? ItemStack.EMPTY : new ItemStack(blockItem);
            }
        } catch (Throwable ignored) {}
        return ItemStack.EMPTY;
    }

    /**
     * Returns null for blank or unparsable input; bare names get the minecraft namespace, so
     * "stone" becomes "minecraft:stone".
     */
    private ResourceLocation itemId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String id = raw.trim();
        if (id.startsWith("catalog:")) {
            // Catalog ids carry the Minecraft id after their second colon.
            String[] parts = id.split(":", 3);
            // A catalog id with fewer than three parts is kept whole and then parsed as it stands.
            if (parts.length == 3) id = parts[2];
        }
        if (!id.contains(":")) id = "minecraft:" + id;
        try { return ResourceLocation.parse(id); } catch (Throwable ignored) { return null; }
    }

    private boolean sameInventory(TitleMarketApiService.InventoryRow a, TitleMarketApiService.InventoryRow b) {
        // Type compares case-insensitively while both ids must match exactly; either argument
        // being null gives false.
        return a != null && b != null && a.catalogId().equals(b.catalogId()) && a.sourceId().equals(b.sourceId()) && a.type().equalsIgnoreCase(b.type());
    }

    /**
     * Applies the filter label and the search text, which matches case-insensitively against name,
     * source id, type or market kind.
     */
    private List<TitleMarketApiService.MarketRow> visibleRows() {
        List<TitleMarketApiService.MarketRow> source = tab == Tab.GLOBAL_MARKET ? this.dashboard.catalogRows()
                : tab == Tab.MY_OFFERS ? this.dashboard.myOfferRows()
                : tab == Tab.MY_TOWNSHARES ? myTownShareRows()
                : tab == Tab.PORTFOLIO ? portfolioRows()
                : this.dashboard.assetRows();
        String filter = this.filterLabel();
        String q = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<TitleMarketApiService.MarketRow> out = new ArrayList<>();
        for (TitleMarketApiService.MarketRow row : source) {
            if (!matchesFilter(row, filter)) continue;
            if (!q.isBlank()
                    && !row.displayName().toLowerCase(Locale.ROOT).contains(q)
                    && !row.sourceId().toLowerCase(Locale.ROOT).contains(q)
                    && !row.type().toLowerCase(Locale.ROOT).contains(q)
                    && !row.marketKind().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(row);
        }
        if (tab == Tab.PORTFOLIO) {
            // Portfolio lines are sorted by held value, largest first.
            out.sort((a, b) -> Long.compare(this.portfolioLineValue(b), this.portfolioLineValue(a)));
        } else if (tab == Tab.MY_OFFERS) {
            out.sort((a, b) -> {
                int byName = a.displayName().compareToIgnoreCase(b.displayName());
                if (byName != 0) return byName;
                return Long.compare(a.currentPrice(), b.currentPrice());
            });
        }
        return out;
    }

    private List<TitleMarketApiService.MarketRow> portfolioRows() {
        // Only assets with a positive owned quantity count as portfolio positions.
        return this.dashboard.assetRows().stream()
                .filter(row -> row.ownedQuantity() > 0L)
                .toList();
    }

    private long portfolioValue() {
        long total = 0L;
        for (TitleMarketApiService.MarketRow row : this.portfolioRows()) {
            total = this.saturatedAdd(total, this.portfolioLineValue(row));
        }
        return total;
    }



    /**
     * An asset counts as the player's own when its owner UUID matches ignoring case and dashes, or
     * else when its owner name matches ignoring case; blank values on either side never match.
     */
    private List<TitleMarketApiService.MarketRow> myTownShareRows() {
        String selfUuid = this.currentSessionUuid();
        String selfName = this.playerName();
        return this.dashboard.assetRows().stream()
                .filter(this::isCityShare)
                .filter(row -> {
                    TitleMarketApiService.AssetDetails d = row.details();
                    if (d == null) return false;
                    if (!selfUuid.isBlank() && !d.ownerUuid().isBlank()
                            && this.normalizeUuid(selfUuid).equals(this.normalizeUuid(d.ownerUuid()))) {
                        return true;
                    }
                    return !selfName.isBlank() && !d.ownerName().isBlank()
                            && d.ownerName().equalsIgnoreCase(selfName);
                })
                .sorted((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()))
                .toList();
    }

    private boolean isCityShare(TitleMarketApiService.MarketRow row) {
        if (row == null) return false;
        // Detection is by substring over type, id, name and city name, so any of "city", "town" or
        // "stadt" anywhere marks the row as a town share.
        String hay = (row.type() + " " + row.id() + " " + row.displayName() + " " + (row.details() == null ? "" : row.details().cityName())).toLowerCase(Locale.ROOT);
        return hay.contains("city") || hay.contains("town") || hay.contains("stadt");
    }

    private String currentSessionUuid() {
        try {
            SecureOnlineSessionV28 session = ClientOnlineSessionV36.session();
            // Any failure reading the session yields an empty UUID, which disables UUID matching
            // in favour of the name check.
            return session == null || session.minecraftUuid() == null ? "" : session.minecraftUuid();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String normalizeUuid(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace("-", "");
    }

    private long portfolioLineValue(TitleMarketApiService.MarketRow row) {
        if (row == null) return 0L;
        try {
            // Negative quantities or prices count as zero; a product that overflows long is
            // reported as Long.MAX_VALUE rather than wrapping.
            return Math.multiplyExact(Math.max(0L, row.ownedQuantity()), Math.max(0L, row.currentPrice()));
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private long saturatedAdd(long a, long b) {
        // Saturates at Long.MAX_VALUE on overflow, so a portfolio total never wraps negative.
        try { return Math.addExact(a, b); } catch (ArithmeticException ignored) { return Long.MAX_VALUE; }
    }

    private long safeMultiply(long a, long b) {
        try { return Math.multiplyExact(Math.max(0L, a), Math.max(0L, b)); } catch (ArithmeticException ignored) { return Long.MAX_VALUE; }
    }

    private List<TitleMarketApiService.MarketRow> backendRows() {
        return this.dashboard.catalogRows().stream().filter(r -> !r.playerListing()).toList();
    }

    private List<TitleMarketApiService.MarketRow> playerRows() {
        return this.dashboard.catalogRows().stream().filter(TitleMarketApiService.MarketRow::playerListing).toList();
    }

    /**
     * Builds the list with group header entries, which have a null row, ahead of each non-empty
     * group; empty groups get no header.
     */
    private List<MarketListEntry> visibleEntries() {
        List<TitleMarketApiService.MarketRow> rows = this.visibleRows();
        if (tab == Tab.MY_OFFERS) {
            List<MarketListEntry> out = new ArrayList<>();
            if (!rows.isEmpty()) out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_my_active_offers")));
            for (TitleMarketApiService.MarketRow row : rows) out.add(new MarketListEntry(row, null));
            return out;
        }
        if (tab == Tab.MY_TOWNSHARES) {
            List<MarketListEntry> out = new ArrayList<>();
            if (!rows.isEmpty()) out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_my_townshares_news")));
            for (TitleMarketApiService.MarketRow row : rows) out.add(new MarketListEntry(row, null));
            return out;
        }
        if (this.tab == Tab.GLOBAL_MARKET) {
            List<TitleMarketApiService.MarketRow> backend = rows.stream()
                    .filter(r -> !r.playerListing())
                    .sorted((a, b) -> {
                        int byType = a.type().compareToIgnoreCase(b.type());
                        if (byType != 0) return byType;
                        return a.displayName().compareToIgnoreCase(b.displayName());
                    })
                    .toList();
            List<TitleMarketApiService.MarketRow> players = rows.stream()
                    .filter(TitleMarketApiService.MarketRow::playerListing)
                    .sorted((a, b) -> {
                        int byPrice = Long.compare(a.currentPrice(), b.currentPrice());
                        if (byPrice != 0) return byPrice;
                        return a.displayName().compareToIgnoreCase(b.displayName());
                    })
                    .toList();
            List<MarketListEntry> out = new ArrayList<>();
            if (!backend.isEmpty()) {
                out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_global_fixed")));
                for (TitleMarketApiService.MarketRow row : backend) out.add(new MarketListEntry(row, null));
            }
            if (!players.isEmpty()) {
                out.add(new MarketListEntry(null, TitleMarketText.tr("iv.ui.title_online_market.group_player_lowest_price")));
                for (TitleMarketApiService.MarketRow row : players) out.add(new MarketListEntry(row, null));
            }
            return out;
        }
        // Asset and portfolio rows are split into resources, stocks, town shares and the rest; a
        // row can match more than one of the first three groups and then appears in each, while
        // other holds only rows matching none.
        List<TitleMarketApiService.MarketRow> resources = rows.stream()
                .filter(r -> {
                    String type = r.type().toUpperCase(Locale.ROOT);
                    return type.contains("RESOURCE") || type.contains("COMMODITY") || r.id().toLowerCase(Locale.ROOT).contains("commodity:");
                })
                .sorted((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()))
                .toList();
        List<TitleMarketApiService.MarketRow> cityShares = rows.stream()
                .filter(r -> {
                    String hay = (r.type() + " " + r.id() + " " + r.displayName()).toLowerCase(Locale.ROOT);
                    return hay.contains("city") || hay.contains("town") || hay.contains("stadt");
                })
                .sorted((a, b) -> Long.compare(a.currentPrice(), b.currentPrice()))
                .toList();
        List<TitleMarketApiService.MarketRow> stocks = rows.stream()
                .filter(r -> {
                    String hay = (r.type() + " " + r.id() + " " + r.displayName()).toLowerCase(Locale.ROOT);
                    // Stocks exclude anything that looks like a town share, so town shares are not
                    // listed twice under both headers.
                    return (hay.contains("stock") || hay.contains("share")) && !hay.contains("city") && !hay.contains("town") && !hay.contains("stadt");
                })
                .sorted((a, b) -> Long.compare(a.currentPrice(), b.currentPrice()))
                .toList();
        List<TitleMarketApiService.MarketRow> other = rows.stream()
                .filter(r -> !resources.contains(r) && !cityShares.contains(r) && !stocks.contains(r))
                .sorted((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()))
                .toList();
        List<MarketListEntry> out = new ArrayList<>();
        if (!resources.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_portfolio_resources")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_ai_resource_market")));
            for (TitleMarketApiService.MarketRow row : resources) out.add(new MarketListEntry(row, null));
        }
        if (!stocks.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_portfolio_global_stocks")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_global_ai_stocks")));
            for (TitleMarketApiService.MarketRow row : stocks) out.add(new MarketListEntry(row, null));
        }
        if (!cityShares.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_portfolio_townshares")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_townshares_worlds")));
            for (TitleMarketApiService.MarketRow row : cityShares) out.add(new MarketListEntry(row, null));
        }
        if (!other.isEmpty()) {
            out.add(new MarketListEntry(null, tab == Tab.PORTFOLIO
                    ? TitleMarketText.tr("iv.ui.title_online_market.group_more_positions")
                    : TitleMarketText.tr("iv.ui.title_online_market.group_more_assets")));
            for (TitleMarketApiService.MarketRow row : other) out.add(new MarketListEntry(row, null));
        }
        return out;
    }

    private boolean matchesFilter(TitleMarketApiService.MarketRow row, String filter) {
        // Unknown filter labels fall through to showing every row.
        if ("ALLE".equals(filter)) return true;
        String t = row.type().toUpperCase(Locale.ROOT);
        if ("GLOBAL".equals(filter)) return !row.playerListing();
        if ("ITEMS".equals(filter)) return "ITEM".equals(t);
        if ("BLOCKS".equals(filter)) return "BLOCK".equals(t);
        if ("ROHSTOFFE".equals(filter)) return t.contains("RESOURCE") || t.contains("COMMODITY");
        if ("SPIELER".equals(filter)) return row.playerListing();
        if ("AKTIEN".equals(filter)) {
            String hay = (t + " " + row.id() + " " + row.displayName()).toLowerCase(Locale.ROOT);
            return (t.contains("STOCK") || t.contains("SHARE")) && !hay.contains("city") && !hay.contains("town") && !hay.contains("stadt");
        }
        // Unlike the town-share grouping, this filter checks "CITY" only in the type and "town" or
        // "city" only in the id, not the display name.
        if ("STADT".equals(filter)) return t.contains("CITY") || row.id().toLowerCase(Locale.ROOT).contains("town") || row.id().toLowerCase(Locale.ROOT).contains("city");
        if ("CRYPTO".equals(filter)) return t.contains("CRYPTO");
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // On the town-shares tab, widgets added to the screen get the click before any list or
        // depot hit-testing.
        if (this.tab == Tab.MY_TOWNSHARES && super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && handleAssetRangeToggleClick(mouseX, mouseY)) return true;
        if (this.showsDepotPanel() && button == 0 && inside(mouseX, mouseY, invX, this.depotGridY(), invW, this.depotGridH())) {
            int cols = this.depotGridCols();
            int cardW = this.depotCardW(cols);
            int cardH = this.depotCardH();
            int localX = (int) mouseX - (invX + 8);
            int localY = (int) mouseY - this.depotGridY();
            int col = localX / cardW;
            int row = localY / cardH;
            // Depot cards are laid out row-major with cols per row, so a click at visible row 1,
            // column 2 with inventoryScroll 3 and 4 columns picks index (3+1)*4+2 = 18.
            int idx = (this.inventoryScroll + row) * cols + col;
            // localX is checked separately because integer division rounds toward zero, so a click
            // up to one card width left of the grid origin would otherwise map to column 0.
            if (localX >= 0 && col >= 0 && col < cols && idx >= 0 && idx < this.dashboard.depotRows().size()) {
                selectedDepotRow = this.dashboard.depotRows().get(idx);
                this.updateButtons();
                this.openDepotListing(selectedDepotRow);
                return true;
            }
        }
        int rowsY = this.marketRowsY();
        if (button == 0 && inside(mouseX, mouseY, listX, rowsY, listW, listH - (rowsY - listY))) {
            List<MarketListEntry> entries = this.visibleEntries();
            int rowH = this.marketRowH();
            // List rows are fixed height, so the clicked index is the scroll offset plus whole row
            // heights below rowsY; headers occupy a row index too and are rejected below.
            int idx = this.listScroll + (int)((mouseY - rowsY) / rowH);
            if (idx >= 0 && idx < entries.size() && !entries.get(idx).isHeader()) {
                TitleMarketApiService.MarketRow row = entries.get(idx).row();
                int y = rowsY + (idx - this.listScroll) * rowH;
                // Inline trade controls on the row get the click first; only when they do not
                // consume it does the click select the row.
                if (handleInlineTradeClick(row, y, rowH, listW < 390, mouseX, mouseY)) return true;
                // Picking a market row drops any depot selection, so only one of the two
                // selections is active at a time.
                this.clearDepotSelection();
                this.selected = row;
                this.updateButtons();
                this.status = row.asset()
                        ? TitleMarketText.tr("iv.ui.title_online_market.status_asset_selected")
                        : row.playerListing()
                        ? TitleMarketText.tr("iv.ui.title_online_market.status_player_offer_selected")
                        : TitleMarketText.tr("iv.ui.title_online_market.status_global_offer_selected");
                // The selection message stays for 2.5 seconds, after which drawStatus falls back
                // to the session status unless something is busy.
                this.statusUntilMs = System.currentTimeMillis() + 2500L;
                if (row.asset()) {
                    this.requestSelectedAssetDetails(row, true);
                } else {
                    this.refreshSelectedQuote(row);
                }
                return true;
            }
        }
        // A click in the detail area above its controls re-fetches details or a quote for the
        // current selection; the height is clamped to zero when the controls start at or above
        // detailY.
        if (button == 0 && selected != null && inside(mouseX, mouseY, detailX, detailY, detailW, Math.max(0, this.detailControlsY() - detailY - 4))) {
            if (selected.asset()) this.requestSelectedAssetDetails(selected, true);
            else this.refreshSelectedQuote(selected);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

}
