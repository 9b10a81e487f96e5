/*
 * Shows the player's own marketplace listings from ClientMarketplaceCache as a table of item,
 * quantity, price and expiry, with a hand-drawn delete box on each row. The screen never edits the
 * cache itself; it asks the server for a fresh copy on init, on the refresh button, every 200
 * rendered frames, and shortly after a delete. Each frame it shows whatever the cache holds at
 * that moment. Row layout is computed in both renderListings and mouseClicked with the same
 * constants, so the drawn delete boxes match their click areas, and getVisibleCount repeats the
 * math in a shorter form for scroll limits.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.ClientMarketplaceCache;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.net.c2s.economy.MarketplaceDeleteListingC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceRequestMyListingsC2S;

import java.text.SimpleDateFormat;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class MyListingsScreen extends Screen {

    /**
     * Screen restored by the back button.
     */
    private final Screen parent;
    /**
     * Index of the first listing drawn; the scroll buttons and the wheel clamp it between 0 and
     * getMaxScroll.
     */
    private int scrollOffset = 0;
    /**
     * Counts render calls, not game ticks, so how often the automatic refresh fires depends on the
     * frame rate.
     */
    private int refreshTimer = 0;

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public MyListingsScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.my_listings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // Panel size comes from the UIConstants helpers for the current screen size; render and
        // mouseClicked recompute it the same way, so the buttons and drawn rows share one frame.
        int panelW = UIConstants.dynamicWidth(width);
        int panelH = UIConstants.dynamicHeight(height);
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;

        // Zurueck-Button
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.my_listings.back"),
                btn -> minecraft.setScreen(parent))
                .bounds(panelX + 10, panelY + panelH - 30, (panelW - 30) / 2, 20)
                .build());

        // Aktualisieren
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.my_listings.refresh"),
                btn -> requestSync())
                .bounds(panelX + 10 + (panelW - 30) / 2 + 10, panelY + panelH - 30, (panelW - 30) / 2, 20)
                .build());

        // Scroll-Up
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.my_listings.scroll_up"),
                btn -> scrollOffset = Math.max(0, scrollOffset - 1))
                .bounds(panelX + panelW - 25, panelY + 30, 20, 20)
                .build());

        // Scroll-Down
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.my_listings.scroll_down"),
                btn -> scrollOffset = Math.min(getMaxScroll(), scrollOffset + 1))
                .bounds(panelX + panelW - 25, panelY + panelH - 60, 20, 20)
                .build());

        // Asks for the list as soon as the screen opens; until the reply reaches the cache,
        // whatever the cache already held is shown.
        requestSync();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int panelW = UIConstants.dynamicWidth(width);
        int panelH = UIConstants.dynamicHeight(height);
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;

        // Panel-Hintergrund
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0101010);

        // Titel
        graphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.my_listings.title"),
                width / 2, panelY + 10, 0xFFFFFF);

        // Angebote rendern
        renderListings(graphics, mouseX, mouseY, panelX, panelY, panelW, panelH);

        // Buttons rendern
        super.render(graphics, mouseX, mouseY, partialTick);

        // Auto-Aktualisierung alle 200 gerenderten Frames
        refreshTimer++;
        // At 60 frames per second this fires about every 3.3 seconds; the counter resets only
        // after a request.
        if (refreshTimer >= 200) {
            requestSync();
            refreshTimer = 0;
        }
    }

    private void renderListings(GuiGraphics graphics, int mouseX, int mouseY,
                                int panelX, int panelY, int panelWidth, int panelHeight) {
        // The cache is read fresh every frame, so a server reply appears without any extra call.
        List<MarketplaceListing> listings = ClientMarketplaceCache.getMyListings();

        if (listings.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.my_listings.no_listings"),
                    width / 2, panelY + panelHeight / 2, 0xFFFFFF);
            return;
        }

        // Column positions scale with the panel width; for a 400 px panel they sit 32, 140, 200
        // and 260 px from its left edge.
        int col1 = panelX + (int)(panelWidth * 0.08);
        int col2 = panelX + (int)(panelWidth * 0.35);
        int col3 = panelX + (int)(panelWidth * 0.50);
        int col4 = panelX + (int)(panelWidth * 0.65);

        // Header zeichnen
        int headerY = panelY + 30;
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.my_listings.header_item"),
                col1, headerY, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.my_listings.header_quantity"),
                col2, headerY, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.my_listings.header_price"),
                col3, headerY, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.my_listings.header_expires"),
                col4, headerY, 0xFFFFFF, false);

        // Listen zeichnen
        int rowStartY = headerY + 15;
        int rowHeight = 22;
        int availableHeight = panelHeight - (rowStartY - panelY) - 40;
        // For example, a 240 px panel leaves 240 - 45 - 40 = 155 px, and 155 / 22 gives 7 rows;
        // the Math.max keeps at least one row on very small panels.
        int visibleCount = Math.max(1, availableHeight / rowHeight);

        int startIndex = scrollOffset;
        int endIndex = Math.min(startIndex + visibleCount, listings.size());

        // Loeschen-Button pro Zeile (ganz rechts)
        int deleteBtnW = 40;
        // The delete box ends 35 px from the panel's right edge, clear of the scroll buttons
        // placed 25 px from that edge.
        int deleteBtnX = panelX + panelWidth - 35 - deleteBtnW;

        int yPos = rowStartY;
        for (int i = startIndex; i < endIndex && i < listings.size(); i++) {
            var listing = listings.get(i);

            // Item-Icon
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.getItemId()));
            // The icon and name come from the item registered under the listing's id string,
            // parsed with ResourceLocation.parse.
            ItemStack stack = new ItemStack(item);

            graphics.renderItem(stack, panelX + (int)(panelWidth * 0.02), yPos);

            // Item-Name
            String itemName = stack.getHoverName().getString();
            // Names longer than 15 characters are cut to 12 plus "...", so a 22-character name
            // shows as its first 12 characters followed by the dots.
            if (itemName.length() > 15) itemName = itemName.substring(0, 12) + "...";
            graphics.drawString(font, itemName, col1, yPos + 4, 0xFFFFFF, false);

            // Menge
            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.my_listings.quantity", listing.getQuantity()),
                    col2, yPos + 4, 0xFFFFFF, false);

            // Preis
            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.my_listings.price", listing.getPricePerUnit()),
                    col3, yPos + 4, 0xFFFFFF, false);

            // Ablaufdatum
            Component expiration;
            // An expiry of 0 is treated as "never expires" and is checked before isExpired.
            if (listing.getExpiresAt() == 0) {
                expiration = Component.translatable("screen.intelligentvillagers.my_listings.never");
            } else {
                if (listing.isExpired()) {
                    expiration = Component.translatable("screen.intelligentvillagers.my_listings.expired");
                } else {
                    // Integer division rounds down to whole days, so 36 hours left shows 1 and
                    // anything under 24 hours shows 0.
                    long daysLeft = (listing.getExpiresAt() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
                    expiration = Component.translatable("screen.intelligentvillagers.my_listings.days_left", daysLeft);
                }
            }
            graphics.drawString(font, expiration, col4, yPos + 4, 0xFFFFFF, false);

            // Loeschen-Button zeichnen
            int btnX = deleteBtnX;
            int btnY = yPos;
            // Inclusive bounds on a 40 by 16 box; mouseClicked tests exactly the same rectangle.
            boolean hover = mouseX >= btnX && mouseX <= btnX + deleteBtnW && mouseY >= btnY && mouseY <= btnY + 16;
            graphics.fill(btnX, btnY, btnX + deleteBtnW, btnY + 16, hover ? 0xFFAA0000 : 0xFF880000);
            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.my_listings.delete"),
                    btnX + 4, btnY + 4, 0xFFFFFF, false);

            yPos += rowHeight;
        }

        // Scroll-Info
        if (listings.size() > visibleCount) {
            // For example, 10 listings with 7 visible at offset 2 pass 3, 9 and 10 to the
            // scroll_info text.
            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.my_listings.scroll_info",
                            scrollOffset + 1, Math.min(startIndex + visibleCount, listings.size()), listings.size()),
                    panelX + panelWidth - 80, panelY + panelHeight - 15, 0xFFFFFF, false);
        }
    }

    /**
     * Rebuilds the row layout from current values instead of storing it from render. A hit on a
     * delete box consumes the click; any other click goes to super, so the regular buttons still
     * work.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        List<MarketplaceListing> listings = ClientMarketplaceCache.getMyListings();
        int panelW = UIConstants.dynamicWidth(width);
        int panelH = UIConstants.dynamicHeight(height);
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;
        int headerY = panelY + 30;
        int rowStartY = headerY + 15;
        int rowHeight = 22;
        // Must stay identical to the calculation in renderListings, or clicks would land on the
        // wrong row.
        int availableHeight = panelH - (rowStartY - panelY) - 40;
        int visibleCount = Math.max(1, availableHeight / rowHeight);

        int startIndex = scrollOffset;
        int endIndex = Math.min(startIndex + visibleCount, listings.size());

        int deleteBtnW = 40;
        int deleteBtnX = panelX + panelW - 35 - deleteBtnW;

        int yPos = rowStartY;
        for (int i = startIndex; i < endIndex && i < listings.size(); i++) {
            int btnX = deleteBtnX;
            int btnY = yPos;

            if (mouseX >= btnX && mouseX <= btnX + deleteBtnW &&
                    mouseY >= btnY && mouseY <= btnY + 16) {
                // Loeschen-Button geklickt
                MarketplaceListing listing = listings.get(i);
                // The listing's id is sent to the server as a string.
                deleteListing(listing.getListingId().toString());
                return true;
            }
            yPos += rowHeight;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Always returns true, even when the list fits on one page and the offset does not change.
        if (scrollY > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (scrollY < 0) {
            scrollOffset = Math.min(getMaxScroll(), scrollOffset + 1);
        }
        return true;
    }

    private int getVisibleCount() {
        int panelH = UIConstants.dynamicHeight(height);
        // 45 equals the rowStartY offset used in renderListings (30 for the header plus 15), so
        // the scroll limit agrees with the number of drawn rows.
        int headerY = 45; // approx header + offset
        int availableHeight = panelH - headerY - 40;
        int rowHeight = 22;
        return Math.max(1, availableHeight / rowHeight);
    }

    private int getMaxScroll() {
        // With 10 listings and 7 visible rows the offset can reach 3, so the last page shows rows
        // 4 to 10.
        return Math.max(0, ClientMarketplaceCache.getMyListings().size() - getVisibleCount());
    }

    private void requestSync() {
        PacketDistributor.sendToServer(new MarketplaceRequestMyListingsC2S());
    }

    private void deleteListing(String listingId) {
        PacketDistributor.sendToServer(new MarketplaceDeleteListingC2S(listingId));
        // The task is handed to the client executor. Its 100 ms sleep pauses whichever thread runs
        // it, and it then asks for a fresh list so the deleted row drops out once the server
        // answers.
        minecraft.execute(() -> {
            try {
                java.lang.Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interruption is only logged, and the sync request below still runs.
                IntelligentVillagers.LOGGER.warn("[MyListingsScreen] Thread interrupted while waiting for listing sync: {}", e.getMessage());
            }
            requestSync();
        });
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
