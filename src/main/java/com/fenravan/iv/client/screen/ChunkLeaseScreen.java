/*
 * Shows a full-screen chunk-leasing view: a map on the left that reports the chunk under the
 * cursor, and a side panel on the right that lists the player's lease data. Right-clicks on the
 * map and clicks on the panel's offer buttons are sent to the server as ChunkLeaseC2S packets.
 * Each frame draws the map area, then the panel (offers or active tab, chosen by panelTab), then a
 * timed status toast, and finally the widgets. Lease and ownership state is read from
 * ChunkLeaseManager and ChunkOwnership on every frame rather than kept here. The offer hit-testing
 * in mouseClicked repeats the row layout of renderOffersPanel, so the two must change together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.ChunkLeaseC2S;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

public class ChunkLeaseScreen extends Screen {

    private final Player player;
    private final UUID playerUUID;
    /**
     * Fixed at construction from whether the player owned any chunk at that moment. It picks the
     * owner or visitor wording and panel layout, and it does not update while the screen is open.
     */
    private final boolean isOwner;

    private final MinimapManager mapManager;
    private final UnifiedMapRenderer mapRenderer;

    /**
     * Accumulated by mouseDragged while the left button is held; dragging 10 pixels to the right
     * lowers offsetX by 10.
     */
    private double offsetX = 0, offsetZ = 0;
    private boolean isDragging = false;
    private double lastMouseX, lastMouseY;
    /**
     * Recomputed every frame in renderMapArea and set to null while the cursor is over the panel;
     * mouseClicked uses the value from the last frame.
     */
    private ChunkPos hoveredChunk = null;

    /**
     * Either "offers" or "active"; any other value renders the active tab, because renderPanel
     * only tests for "offers".
     */
    private String panelTab = "offers";
    /**
     * Index of the first visible row in the list shown by the current tab; each tab button resets
     * it to zero.
     */
    private int panelScroll = 0;

    private EditBox priceInput;
    private EditBox durationInput;
    private Button tabOffersBtn;
    private Button tabActiveBtn;
    private Button closeBtn;

    /**
     * Toast text shown by renderStatusMessage for three seconds after statusMessageTime, which is
     * in milliseconds from System.currentTimeMillis.
     */
    private String statusMessage = null;
    private long statusMessageTime = 0;
    private int statusColor = 0xFFFFFF;

    /**
     * Width of the map area; the panel starts at panelX, which equals mapW, and runs to the right
     * edge of the screen.
     */
    private int mapW;
    private int panelX, panelW;

    /**
     * Fill colours carry an alpha byte (ARGB); the text colours further down have none.
     */
    private static final int COL_BG          = 0xF0141418;
    private static final int COL_HEADER      = 0xFF1C1C22;
    private static final int COL_ACCENT      = 0xFFD4A017;
    private static final int COL_ACCENT_DIM  = 0x40D4A017;
    private static final int COL_BORDER      = 0xFF3A3A44;
    private static final int COL_ROW_EVEN    = 0x0CFFFFFF;
    private static final int COL_ROW_HOVER   = 0x20D4A017;
    private static final int COL_SECTION_BG  = 0x18FFFFFF;
    private static final int COL_TEXT        = 0xE0E0E0;
    private static final int COL_TEXT_DIM    = 0x808080;
    private static final int COL_GREEN       = 0x44DD44;
    private static final int COL_BLUE        = 0x44AAFF;
    private static final int COL_RED         = 0xFF5555;
    private static final int COL_ORANGE      = 0xFFAA33;
    private static final int COL_GOLD        = 0xFFD700;

    /**
     * Resolves a translation key to a plain String at once, so it can be joined with formatting
     * codes and measured with font.width.
     */
    private static String t(String key) { return Component.translatable(key).getString(); }
    private static String t(String key, Object... args) { return Component.translatable(key, args).getString(); }

    public ChunkLeaseScreen(Player player) {
        super(Component.translatable("screen.intelligentvillagers.lease.title"));
        this.player = player;
        this.playerUUID = player.getUUID();
        this.isOwner = !ChunkOwnership.getOwnedChunks(playerUUID).isEmpty();
        this.mapManager = MinimapManager.getInstance();
        this.mapRenderer = new UnifiedMapRenderer(mapManager, DiplomacyManager.getAllianceManager());
        // Tells the server the map is open; onClose sends the matching false.
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));
    }

    @Override
    protected void init() {
        super.init();
        // The panel takes 30% of the width but never less than 170 pixels: a 480-pixel screen
        // gives 144, so panelW becomes 170 and mapW 310.
        panelW = Math.max(170, (int)(this.width * 0.30));
        mapW = this.width - panelW;
        panelX = mapW;

        int tabY = 30;
        // The two tab buttons share the panel width, less 6 pixels of margin on each side and a
        // 4-pixel gap between them.
        int hw = (panelW - 16) / 2;
        tabOffersBtn = addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.lease.tab_offers"), b -> { panelTab = "offers"; panelScroll = 0; }).bounds(panelX + 6, tabY, hw, 16).build());
        tabActiveBtn = addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.lease.tab_active"), b -> { panelTab = "active"; panelScroll = 0; }).bounds(panelX + 6 + hw + 4, tabY, hw, 16).build());

        closeBtn = addRenderableWidget(Button.builder(Component.literal("✕"), b -> this.onClose()).bounds(this.width - 18, 4, 14, 14).build());

        int inputY = this.height - 36;
        int inputAreaW = panelW - 12;
        // The input row splits panelW - 12 into 40% for price and 25% for days, and gives the
        // rest, less two 4-pixel gaps, to the button. With panelW 170 that is 63, 39 and 48
        // pixels.
        int priceW = (int)(inputAreaW * 0.40);
        int daysW = (int)(inputAreaW * 0.25);
        int btnW = inputAreaW - priceW - daysW - 8;

        priceInput = addRenderableWidget(new EditBox(font, panelX + 6, inputY, priceW, 16, Component.empty()));
        priceInput.setHint(Component.translatable("screen.intelligentvillagers.lease.price_per_day"));
        // Initial values match the fallbacks that mouseClicked passes to parseLong and parseInt
        // (1000 and 30).
        priceInput.setValue("1000");

        durationInput = addRenderableWidget(new EditBox(font, panelX + 6 + priceW + 4, inputY, daysW, 16, Component.empty()));
        durationInput.setHint(Component.translatable("screen.intelligentvillagers.lease.days"));
        durationInput.setValue("30");

        addRenderableWidget(Button.builder(Component.translatable(isOwner ? "screen.intelligentvillagers.lease.release" : "screen.intelligentvillagers.lease.offer"), b -> {}).bounds(panelX + 6 + priceW + daysW + 8, inputY, btnW, 16).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Skip the default background blur/dim; the map and panel cover the screen
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Minecraft mc = Minecraft.getInstance();
        // renderMapArea reads mc.player's position, so without a player or level only the widgets
        // are drawn.
        if (mc.player == null || mc.level == null) { super.render(g, mouseX, mouseY, pt); return; }

        // The call order sets the stacking: map, then the panel over the right side, then the
        // toast, with buttons and inputs drawn last so they sit on top.
        renderMapArea(g, mc, mouseX, mouseY, pt);
        renderPanel(g, mouseX, mouseY);
        renderStatusMessage(g);
        super.render(g, mouseX, mouseY, pt);
    }

    private void renderMapArea(GuiGraphics g, Minecraft mc, int mouseX, int mouseY, float pt) {
        mapRenderer.render(g, UnifiedMapRenderer.RenderMode.COUNTRY_SELLER, 0, 0, mapW, this.height, 1.0f);

        double playerX = mc.player.getX();
        double playerZ = mc.player.getZ();
        
        int cx = mapW / 2;
        int cy = this.height / 2;

        if (mouseX < mapW) {
            int relX = mouseX - cx;
            int relZ = mouseY - cy;
            // The hover calculation treats one screen pixel as one block from the player at the
            // map centre, so the pixel offset divided by 16 gives the chunk offset. With playerX
            // 100 (chunk 6) and the cursor 40 pixels right of centre, floor(40 / 16) = 2 gives
            // chunk x 8. A cursor 5 pixels left gives floor(-5 / 16) = -1.
            hoveredChunk = new ChunkPos(Mth.floor(playerX / 16.0) + (int)Math.floor(relX / 16.0), Mth.floor(playerZ / 16.0) + (int)Math.floor(relZ / 16.0));
        } else {
            hoveredChunk = null;
        }

        if (hoveredChunk != null && mouseX < mapW) {
            renderChunkTooltip(g, mouseX, mouseY);
        }

        drawPill(g, 4, 4, "§6§l " + t("screen.intelligentvillagers.lease.title"), COL_GOLD);
        String balStr = "§e" + OnlineSafeCurrencyV39.format(ClientBalanceCache.getBalance()) + " V";
        // The pill is text width plus 8 pixels wide, so placing it at mapW - width - 12 leaves a
        // 4-pixel gap before the panel.
        drawPill(g, mapW - font.width(balStr) - 12, 4, balStr, COL_GOLD);

        // The legend box sits in the map's bottom-left corner, 44 pixels above the bottom edge.
        int ly = this.height - 44;
        g.fill(4, ly, 140, ly + 40, 0xBB0A0A0E);
        g.renderOutline(4, ly, 136, 40, 0x44FFFFFF);
        
        g.drawString(font, "■ " + t("screen.intelligentvillagers.lease.legend_available"), 10, ly + 4, COL_GREEN, true);
        g.drawString(font, "■ " + t("screen.intelligentvillagers.lease.legend_leased"), 10, ly + 14, COL_BLUE, true);
        g.drawString(font, "■ " + t("screen.intelligentvillagers.lease.legend_yours"), 10, ly + 24, COL_ORANGE, true);
        
        g.drawString(font, t("screen.intelligentvillagers.lease.legend_rmb"), 80, ly + 24, COL_TEXT_DIM, true);
    }

    private void renderChunkTooltip(GuiGraphics g, int mouseX, int mouseY) {
        long cl = hoveredChunk.toLong();
        boolean owned = ChunkOwnership.isChunkOwned(hoveredChunk);
        boolean mine = ChunkOwnership.isChunkOwnedBy(hoveredChunk, playerUUID);
        boolean avail = ChunkLeaseManager.isAvailable(cl);
        boolean leased = ChunkLeaseManager.isLeased(cl);

        String line1;
        String line2 = null;
        int col;

        // The checks run in a fixed priority: a leased chunk shows as leased even if it is the
        // player's own, then an offered chunk, then the player's own, then another owner's, then
        // an unowned chunk.
        if (leased) {
            var le = ChunkLeaseManager.getLease(cl);
            line1 = "§b■ " + hoveredChunk.x + ", " + hoveredChunk.z + " — " + Component.translatable("screen.intelligentvillagers.lease.leased").getString();
            // A missing lease entry is tolerated: the name shows "?" and the price and days show
            // 0.
            line2 = (le != null ? le.tenantName : "?") + " | " + OnlineSafeCurrencyV39.format(le != null ? le.dailyPrice : 0) + "/T | " + (le != null ? le.daysRemaining : 0) + "d";
            col = COL_BLUE;
        } else if (avail) {
            long price = ChunkLeaseManager.getAskingPrice(cl);
            line1 = "§a■ " + hoveredChunk.x + ", " + hoveredChunk.z + " — " + Component.translatable("screen.intelligentvillagers.lease.per_day", OnlineSafeCurrencyV39.format(price)).getString();
            // The owner of an offered chunk gets the remove hint; anyone else gets the send-offer
            // hint.
            line2 = mine ? Component.translatable("screen.intelligentvillagers.lease.rmb_remove").getString() : Component.translatable("screen.intelligentvillagers.lease.rmb_send_offer").getString();
            col = COL_GREEN;
        } else if (mine) {
            line1 = "§6■ " + hoveredChunk.x + ", " + hoveredChunk.z + " — " + Component.translatable("screen.intelligentvillagers.lease.your_chunk").getString();
            line2 = Component.translatable("screen.intelligentvillagers.lease.rmb_release", priceInput.getValue()).getString();
            col = COL_ORANGE;
        } else if (owned) {
            line1 = "§c■ " + hoveredChunk.x + ", " + hoveredChunk.z + " — " + Component.translatable("screen.intelligentvillagers.lease.occupied").getString();
            col = COL_RED;
        } else {
            line1 = "§8■ " + hoveredChunk.x + ", " + hoveredChunk.z;
            col = COL_TEXT_DIM;
        }

        int tw = Math.max(font.width(line1), line2 != null ? font.width(line2) : 0);
        // Two-line tooltips are 24 pixels tall and one-line tooltips 13, since the second line is
        // drawn 12 pixels lower.
        int th = line2 != null ? 24 : 13;
        // The tooltip is placed right of and above the cursor, but is pulled left so it ends 8
        // pixels inside the map edge and pushed down so it never starts above y = 2.
        int tx = Math.min(mouseX + 14, mapW - tw - 8);
        int ty = Math.max(mouseY - th - 6, 2);

        g.fill(tx - 4, ty - 3, tx + tw + 4, ty + th + 1, 0xEE0A0A0E);
        g.renderOutline(tx - 4, ty - 3, tw + 8, th + 4, 0x44FFFFFF);
        g.drawString(font, line1, tx, ty, col, true);
        if (line2 != null) g.drawString(font, line2, tx, ty + 12, 0xBBBBBB, true);
    }

    private void drawPill(GuiGraphics g, int x, int y, String text, int accentColor) {
        // Pills are 14 pixels high and as wide as the text plus 4 pixels of padding on each side.
        int w = font.width(text) + 8;
        g.fill(x, y, x + w, y + 14, 0xBB0A0A0E);
        g.renderOutline(x, y, w, 14, 0x44FFFFFF);
        g.drawString(font, text, x + 4, y + 3, accentColor, true);
    }

    private void renderPanel(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(panelX, 0, this.width, this.height, COL_BG);
        g.fill(panelX, 0, panelX + 1, this.height, COL_BORDER);
        g.fill(panelX + 1, 0, panelX + 2, this.height, 0x18FFFFFF);

        g.fill(panelX + 2, 0, this.width, 24, COL_HEADER);
        g.fill(panelX + 2, 24, this.width, 25, COL_ACCENT_DIM);

        String title = t(isOwner ? "screen.intelligentvillagers.lease.title_owner" : "screen.intelligentvillagers.lease.title_visitor");
        g.drawCenteredString(font, "§6§l" + title, panelX + panelW / 2, 8, COL_GOLD);

        // Underlines the active tab with a 2-pixel accent bar just below its button.
        Button activeTab = panelTab.equals("offers") ? tabOffersBtn : tabActiveBtn;
        g.fill(activeTab.getX(), activeTab.getY() + activeTab.getHeight(), activeTab.getX() + activeTab.getWidth(), activeTab.getY() + activeTab.getHeight() + 2, COL_ACCENT);

        g.fill(panelX + 6, 48, this.width - 6, 49, 0x22FFFFFF);

        int contentY = 52;
        // Content runs from y = 52 to 52 pixels above the bottom, which leaves room for the input
        // strip at height - 50. The click handler in mouseClicked repeats this as height - 104.
        int contentH = this.height - contentY - 52;

        if (panelTab.equals("offers")) renderOffersPanel(g, contentY, contentH, mouseX, mouseY);
        else renderActivePanel(g, contentY, contentH, mouseX, mouseY);

        int inputBgY = this.height - 50;
        g.fill(panelX + 2, inputBgY, this.width, this.height, 0xFF1A1A20);
        g.fill(panelX + 2, inputBgY, this.width, inputBgY + 1, COL_BORDER);

        g.drawString(font, "§7" + t("screen.intelligentvillagers.lease.price_per_day"), panelX + 6, inputBgY + 4, COL_TEXT_DIM, false);
        // The days label x repeats the 40% split from init, so it lines up with durationInput.
        g.drawString(font, "§7" + t("screen.intelligentvillagers.lease.days"), panelX + 6 + (int)((panelW - 12) * 0.4) + 4, inputBgY + 4, COL_TEXT_DIM, false);
    }

    private void renderOffersPanel(GuiGraphics g, int y, int h, int mx, int my) {
        if (isOwner) {
            drawSectionHeader(g, y, t("screen.intelligentvillagers.lease.my_chunks"));
            y += 14;
            Set<ChunkPos> owned = ChunkOwnership.getOwnedChunks(playerUUID);
            List<ChunkPos> sorted = new ArrayList<>(owned);
            // Sorting by the packed chunk long gives a fixed order that does not depend on the
            // set's own iteration order.
            sorted.sort(Comparator.comparingLong(ChunkPos::toLong));

            // At most six owned chunks are listed; the rest are summarised as a "+N ..." line.
            int maxShow = Math.min(6, sorted.size());
            for (int i = 0; i < maxShow; i++) {
                ChunkPos cp = sorted.get(i);
                long cl = cp.toLong();
                int rowY = y + i * 14;
                boolean leased = ChunkLeaseManager.isLeased(cl);
                boolean avail = ChunkLeaseManager.isAvailable(cl);

                String coords = cp.x + ", " + cp.z;
                String status;
                int col;
                // Each owned chunk shows its tenant if leased, its asking price if offered, or a
                // dash otherwise.
                if (leased) {
                    String tn = ChunkLeaseManager.getTenantName(cl);
                    status = "→ " + (tn != null ? tn : "?");
                    col = COL_BLUE;
                } else if (avail) {
                    status = OnlineSafeCurrencyV39.format(ChunkLeaseManager.getAskingPrice(cl)) + "/T";
                    col = COL_GREEN;
                } else {
                    status = "—";
                    col = 0x555555;
                }

                g.drawString(font, coords, panelX + 10, rowY + 2, COL_TEXT, false);
                int statusX = this.width - font.width(status) - 10;
                g.drawString(font, status, statusX, rowY + 2, col, false);
            }

            if (owned.size() > maxShow) {
                g.drawString(font, "+" + (owned.size() - maxShow) + " ...", panelX + 10, y + maxShow * 14 + 2, COL_TEXT_DIM, false);
            }

            // Moves past the listed rows, plus one extra row for the "+N ..." line (reserved
            // whether or not it is drawn), plus 2 pixels. mouseClicked computes the same offset as
            // (shown + 1) * 14 + 2.
            y += (Math.min(maxShow, sorted.size()) + 1) * 14 + 2;
            g.fill(panelX + 6, y, this.width - 6, y + 1, 0x22FFFFFF);
            y += 6;

            drawSectionHeader(g, y, t("screen.intelligentvillagers.lease.incoming_offers"));
            y += 14;

            Map<Long, List<ChunkLeaseManager.LeaseOffer>> allOffers = ChunkLeaseManager.getOffersForOwner(playerUUID);
            if (allOffers.isEmpty()) {
                g.drawString(font, t("screen.intelligentvillagers.lease.no_offers"), panelX + 10, y + 6, COL_TEXT_DIM, false);
                g.drawString(font, "§8" + t("screen.intelligentvillagers.lease.rmb_release"), panelX + 10, y + 20, 0x555555, false);
                return;
            }

            // Offer rows from all chunks share one running index in map iteration order, and only
            // indices panelScroll to panelScroll + maxRows - 1 are drawn. With room for 3 rows and
            // panelScroll 2, offers 2, 3 and 4 appear.
            int rowH = 34;
            // y - 52 is how far the content has already moved down from its top.
            int remainH = h - (y - 52);
            int maxRows = Math.max(1, remainH / rowH);
            int idx = 0;
            for (var entry : allOffers.entrySet()) {
                ChunkPos cp = new ChunkPos(entry.getKey());
                for (var offer : entry.getValue()) {
                    if (idx < panelScroll || idx >= panelScroll + maxRows) { idx++; continue; }
                    int rowY = y + (idx - panelScroll) * rowH;
                    boolean hov = mx >= panelX + 4 && mx <= this.width - 4 && my >= rowY && my < rowY + rowH;

                    g.fill(panelX + 6, rowY, this.width - 6, rowY + rowH - 2, hov ? COL_ROW_HOVER : COL_SECTION_BG);
                    if (hov) g.renderOutline(panelX + 6, rowY, panelW - 12, rowH - 2, COL_ACCENT_DIM);

                    g.drawString(font, "§f" + offer.playerName, panelX + 10, rowY + 3, COL_TEXT, false);
                    g.drawString(font, cp.x + "," + cp.z + " | " + OnlineSafeCurrencyV39.format(offer.dailyPrice) + "/T | " + offer.durationDays + "d", panelX + 10, rowY + 14, COL_TEXT_DIM, false);

                    int rw = this.width - 10;
                    // The accept and reject squares are 11 pixels wide at rw - 26 and rw - 13;
                    // mouseClicked tests the same x ranges.
                    drawMiniBtn(g, rw - 26, rowY + 3, "✔", COL_GREEN, mx, my);
                    drawMiniBtn(g, rw - 13, rowY + 3, "✖", COL_RED, mx, my);
                    idx++;
                }
            }
        } else {
            drawSectionHeader(g, y, t("screen.intelligentvillagers.lease.available_chunks"));
            y += 14;
            // Scans a 21 by 21 chunk square centred on the player's chunk (441 lookups per frame)
            // and collects each available chunk with its asking price.
            ChunkPos pc = new ChunkPos(player.blockPosition());
            List<long[]> available = new ArrayList<>();
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    long cl = ChunkPos.asLong(pc.x + dx, pc.z + dz);
                    if (ChunkLeaseManager.isAvailable(cl)) {
                        available.add(new long[]{cl, ChunkLeaseManager.getAskingPrice(cl)});
                    }
                }
            }

            if (available.isEmpty()) {
                g.drawString(font, t("screen.intelligentvillagers.lease.none_available"), panelX + 10, y + 6, COL_TEXT_DIM, false);
                g.drawString(font, "§8" + t("screen.intelligentvillagers.lease.no_owners_released"), panelX + 10, y + 20, 0x555555, false);
                return;
            }

            String colChunk = t("screen.intelligentvillagers.lease.col_chunk");
            String colPrice = t("screen.intelligentvillagers.lease.col_price");
            g.drawString(font, colChunk, panelX + 10, y, COL_TEXT_DIM, false);
            g.drawString(font, colPrice, this.width - font.width(colPrice) - 10, y, COL_TEXT_DIM, false);
            y += 11;
            g.fill(panelX + 6, y, this.width - 6, y + 1, COL_SECTION_BG);
            y += 3;

            int rowH = 16;
            int maxRows = Math.max(1, (h - (y - 52)) / rowH);
            for (int i = panelScroll; i < Math.min(available.size(), panelScroll + maxRows); i++) {
                ChunkPos cp = new ChunkPos(available.get(i)[0]);
                long price = available.get(i)[1];
                int rowY = y + (i - panelScroll) * rowH;
                boolean hov = mx >= panelX + 4 && mx <= this.width - 4 && my >= rowY && my < rowY + rowH;

                // Stripes follow the index in the full list, so they stay with their rows while
                // scrolling.
                if (i % 2 == 0) g.fill(panelX + 6, rowY, this.width - 6, rowY + rowH, COL_ROW_EVEN);
                if (hov) g.fill(panelX + 6, rowY, this.width - 6, rowY + rowH, COL_ROW_HOVER);

                g.drawString(font, cp.x + ", " + cp.z, panelX + 10, rowY + 4, COL_TEXT, false);
                String priceStr = OnlineSafeCurrencyV39.format(price);
                g.drawString(font, priceStr, this.width - font.width(priceStr) - 10, rowY + 4, COL_GOLD, false);
            }
        }
    }

    private void renderActivePanel(GuiGraphics g, int y, int h, int mx, int my) {
        drawSectionHeader(g, y, t("screen.intelligentvillagers.lease.active_leases"));
        y += 14;

        // Tenant leases go in first, then owner leases. A LinkedHashMap keeps a key's first
        // insertion position, so a chunk found in both stays in tenant order but holds the owner
        // map's entry.
        Map<Long, ChunkLeaseManager.LeaseEntry> all = new LinkedHashMap<>();
        all.putAll(ChunkLeaseManager.getLeasesForTenant(playerUUID));
        all.putAll(ChunkLeaseManager.getLeasesForOwner(playerUUID));

        if (all.isEmpty()) { g.drawString(font, t("screen.intelligentvillagers.lease.no_contracts"), panelX + 10, y + 10, COL_TEXT_DIM, false); return; }

        int rowH = 30;
        // The 14-pixel header is subtracted from the content height before dividing it into
        // 30-pixel rows.
        int maxRows = Math.max(1, (h - 14) / rowH);
        int idx = 0;
        for (var entry : all.entrySet()) {
            if (idx < panelScroll || idx >= panelScroll + maxRows) { idx++; continue; }
            ChunkPos cp = new ChunkPos(entry.getKey());
            ChunkLeaseManager.LeaseEntry le = entry.getValue();
            int rowY = y + (idx - panelScroll) * rowH;
            // The badge shows "P" in blue when the player is the tenant and "B" in orange
            // otherwise.
            boolean isTenant = le.tenantUUID.equals(playerUUID);

            g.fill(panelX + 6, rowY, this.width - 6, rowY + rowH - 2, COL_SECTION_BG);
            int badgeCol = isTenant ? COL_BLUE : COL_ORANGE;
            String badge = isTenant ? "P" : "B";
            g.fill(panelX + 8, rowY + 2, panelX + 18, rowY + 12, badgeCol);
            g.drawCenteredString(font, badge, panelX + 13, rowY + 2, 0xFFFFFF);
            g.drawString(font, cp.x + ", " + cp.z, panelX + 22, rowY + 3, COL_TEXT, false);

            // This is the remaining share of the term, with a durationDays of zero treated as 1.
            // With 9 of 30 days left, pct is 0.3, which is not above 0.3, so the bar is orange; at
            // 3 of 30 (0.1) it turns red.
            float pct = (float) le.daysRemaining / Math.max(1, le.durationDays);
            int barW = panelW - 30;
            int barY = rowY + 15;
            g.fill(panelX + 10, barY, panelX + 10 + barW, barY + 4, 0xFF333338);
            g.fill(panelX + 10, barY, panelX + 10 + (int)(barW * pct), barY + 4, pct > 0.3 ? COL_GREEN : (pct > 0.1 ? COL_ORANGE : COL_RED));

            String info = OnlineSafeCurrencyV39.format(le.dailyPrice) + "/T · " + le.daysRemaining + "d";
            g.drawString(font, info, panelX + 10 + barW - font.width(info), rowY + 3, COL_TEXT_DIM, false);
            idx++;
        }
    }

    private void drawSectionHeader(GuiGraphics g, int y, String text) {
        g.fill(panelX + 6, y, panelX + 8, y + 10, COL_ACCENT);
        g.drawString(font, "§e" + text, panelX + 12, y + 1, COL_GOLD, false);
    }

    private void drawMiniBtn(GuiGraphics g, int x, int y, String icon, int color, int mx, int my) {
        // The square is 11 pixels wide and counts as hovered on all its edges.
        boolean hov = mx >= x && mx <= x + 11 && my >= y && my <= y + 11;
        g.fill(x, y, x + 11, y + 11, hov ? 0x44FFFFFF : 0x22FFFFFF);
        g.drawString(font, icon, x + 2, y + 1, color, true);
    }

    private void renderStatusMessage(GuiGraphics g) {
        if (statusMessage == null) return;
        long elapsed = System.currentTimeMillis() - statusMessageTime;
        if (elapsed > 3000) { statusMessage = null; return; }
        // The toast stays fully opaque for 2.5 seconds, then fades linearly over the last half
        // second before it is cleared. At 2750 ms, alpha is 0.5, which gives a background alpha
        // byte of 119 out of 238.
        float alpha = elapsed > 2500 ? 1.0f - (elapsed - 2500) / 500.0f : 1.0f;
        int a = (int)(alpha * 238) << 24;

        int tw = font.width(statusMessage);
        int tx = mapW / 2 - tw / 2;
        int ty = 30;
        g.fill(tx - 8, ty - 4, tx + tw + 8, ty + 14, a | 0x0A0A0E);
        // The outline is green or red for those two status colours and the dim accent for any
        // other.
        g.renderOutline(tx - 8, ty - 4, tw + 16, 18, statusColor == COL_GREEN ? 0xFF00AA00 : (statusColor == COL_RED ? 0xFFAA0000 : COL_ACCENT_DIM));
        // Near the end of the fade, only the background is drawn.
        if (alpha > 0.05f) g.drawString(font, statusMessage, tx, ty, statusColor, true);
    }

    /**
     * Replaces any current toast and restarts its three-second timer.
     */
    private void showStatus(String msg, int color) { statusMessage = msg; statusColor = color; statusMessageTime = System.currentTimeMillis(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A right-click on the map acts on the chunk hovered in the last frame and is always
        // consumed, even when no action applies.
        if (button == 1 && hoveredChunk != null && mouseX < mapW) {
            long cl = hoveredChunk.toLong();
            boolean mine = ChunkOwnership.isChunkOwnedBy(hoveredChunk, playerUUID);
            if (isOwner && mine) {
                if (ChunkLeaseManager.isLeased(cl)) {
                    showStatus(t("screen.intelligentvillagers.lease.status_already_leased"), COL_RED);
                } else if (ChunkLeaseManager.isAvailable(cl)) {
                    PacketDistributor.sendToServer(ChunkLeaseC2S.removeAvailable(cl));
                    // Mirrors the removal in the local ChunkLeaseManager with price 0 right after
                    // sending it.
                    ChunkLeaseManager.setAvailable(cl, 0);
                    showStatus(t("screen.intelligentvillagers.lease.status_removed"), COL_ORANGE);
                } else {
                    // An unparsable price falls back to 1000, the same as the field's initial
                    // value.
                    long price = parseLong(priceInput.getValue(), 1000);
                    PacketDistributor.sendToServer(ChunkLeaseC2S.setAvailable(cl, price));
                    ChunkLeaseManager.setAvailable(cl, price);
                    showStatus(t("screen.intelligentvillagers.lease.status_released", OnlineSafeCurrencyV39.format(price)), COL_GREEN);
                }
                return true;
            } else if (!mine && ChunkLeaseManager.isAvailable(cl)) {
                long price = parseLong(priceInput.getValue(), 1000);
                int days = parseInt(durationInput.getValue(), 30);
                PacketDistributor.sendToServer(ChunkLeaseC2S.makeOffer(cl, price, days));
                showStatus(t("screen.intelligentvillagers.lease.status_offer_sent", OnlineSafeCurrencyV39.format(price), days), COL_GREEN);
                return true;
            }
            return true;
        }
        // A left-click on the map starts a drag, which mouseDragged tracks and mouseReleased ends.
        if (button == 0 && mouseX < mapW) {
            isDragging = true; lastMouseX = mouseX; lastMouseY = mouseY; return true;
        }
        if (button == 0 && mouseX >= panelX && panelTab.equals("offers") && isOwner) {
            Map<Long, List<ChunkLeaseManager.LeaseOffer>> allOffers = ChunkLeaseManager.getOffersForOwner(playerUUID);
            // Same layout as renderOffersPanel: owned-chunk list, divider, then the offers header
            int shown = Math.min(6, ChunkOwnership.getOwnedChunks(playerUUID).size());
            // 66 is the content top of 52 plus the 14-pixel "my chunks" header. With three owned
            // chunks, cy = 66 + 56 + 2 + 6 + 14 = 144.
            int cy = 66 + (shown + 1) * 14 + 2 + 6 + 14;
            int rowH = 34;
            // Same visible row count as renderOffersPanel, whose content height is height - 104.
            int maxRows = Math.max(1, ((this.height - 104) - (cy - 52)) / rowH);
            int idx = 0;
            for (var entry : allOffers.entrySet()) {
                for (var offer : entry.getValue()) {
                    // Rows outside the visible window are counted but not tested, so idx keeps the
                    // same order as the rendered list.
                    if (idx >= panelScroll && idx < panelScroll + maxRows) {
                        int rowY = cy + (idx - panelScroll) * rowH;
                        int rw = this.width - 10;
                        if (mouseX >= rw - 26 && mouseX <= rw - 15 && mouseY >= rowY + 3 && mouseY < rowY + 14) {
                            // The server identifies the offer by its chunk key and the offering
                            // player's UUID as a string.
                            PacketDistributor.sendToServer(ChunkLeaseC2S.acceptOffer(entry.getKey(), offer.offeringPlayer.toString()));
                            showStatus(t("screen.intelligentvillagers.lease.status_accepted"), COL_GREEN);
                            return true;
                        } else if (mouseX >= rw - 13 && mouseX <= rw - 2 && mouseY >= rowY + 3 && mouseY < rowY + 14) {
                            PacketDistributor.sendToServer(ChunkLeaseC2S.rejectOffer(entry.getKey(), offer.offeringPlayer.toString()));
                            showStatus(t("screen.intelligentvillagers.lease.status_rejected"), COL_RED);
                            return true;
                        }
                    }
                    idx++;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any left release ends a drag and is consumed, including releases over the panel.
        if (button == 0) { isDragging = false; return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDragging && button == 0) {
            offsetX -= (mouseX - lastMouseX); offsetZ -= (mouseY - lastMouseY);
            lastMouseX = mouseX; lastMouseY = mouseY; return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling over the panel moves the visible window one row per event and stops at zero
        // when scrolling up; scrolling over the map is not handled and returns false.
        if (mouseX >= panelX) {
            if (scrollY > 0 && panelScroll > 0) panelScroll--;
            if (scrollY < 0) panelScroll++;
            return true;
        }
        return false;
    }

    @Override
    public void onClose() { PacketDistributor.sendToServer(new MapOpenStatusC2S(false)); CityEntityPositionCache.clear(); super.onClose(); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if ((priceInput != null && priceInput.isFocused()) || (durationInput != null && durationInput.isFocused())) {
            // 256 is the GLFW code for the Escape key. With an input focused, it only drops focus,
            // so a second press closes the screen.
            if (keyCode == 256) { priceInput.setFocused(false); durationInput.setFocused(false); return true; }
        }
        if (keyCode == 256) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private long parseLong(String s, long def) {
        // Strips every non-digit before parsing, so "1,500 V" gives 1500 and a minus sign is
        // dropped, which means the result is never negative. An empty result, or a value too large
        // for a long, throws and returns def.
        try { return Long.parseLong(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return def; }
    }
    private int parseInt(String s, int def) {
        // The same rule applies for int, so any value above Integer.MAX_VALUE falls back to def.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return def; }
    }
}
