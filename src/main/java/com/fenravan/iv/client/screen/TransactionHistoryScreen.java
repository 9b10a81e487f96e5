/*
 * Displays the player's marketplace transactions, read from ClientMarketplaceCache, as a
 * scrollable, filterable table with totals. init builds back, refresh, three filter and two scroll
 * buttons, then sends a history request to the server. render draws only what the cache currently
 * holds and sends a new request every 200 rendered frames. A row counts as a purchase when its
 * buyer UUID equals the local player's UUID, and as a sale otherwise; this one test drives the
 * filter, the price sign, the arrow and the totals. scrollOffset is shared by the scroll buttons,
 * the mouse wheel and the row loop.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ClientMarketplaceCache;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.economy.MarketplaceTransaction;
import com.fenravan.iv.net.c2s.economy.MarketplaceRequestTransactionHistoryC2S;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen to display transaction history.
 * Shows purchased and sold items with details.
 */
public class TransactionHistoryScreen extends Screen {
    
    /**
     * Screen that the back button returns to.
     */
    private final Screen parent;
    
    // Scroll state
    private int scrollOffset = 0;
    /**
     * Counts render calls since the last periodic request; it goes back to 0 each time it reaches
     * 200.
     */
    private int refreshTimer = 0;
    
    // Filter
    private FilterType filterType = FilterType.ALL;
    
    // Formatter for timestamps
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    
    public TransactionHistoryScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.transaction_history.title"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Panel size comes from UIConstants scaled to the window. render and getVisibleCount
        // recompute it the same way, so buttons and rows share one layout.
        int panelW = UIConstants.dynamicWidth(this.width);
        int panelH = UIConstants.dynamicHeight(this.height);
        int panelX = (this.width - panelW) / 2;
        int panelY = (this.height - panelH) / 2;
        
        // Back button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.transaction_history.back"),
            button -> this.minecraft.setScreen(parent))
            .bounds(panelX + 10, panelY + panelH - 30, (panelW - 30) / 2, 20)
            .build());
        
        // Refresh button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.transaction_history.refresh"),
            button -> requestSync())
            .bounds(panelX + 10 + (panelW - 30) / 2 + 10, panelY + panelH - 30, (panelW - 30) / 2, 20)
            .build());
        
        // Filter buttons at top
        int filterY = panelY + 25;
        // The three filter buttons split the panel width minus 40 px for margins and two 5 px
        // gaps; e.g. panelW 300 gives buttons 86 px wide at x offsets 10, 101 and 192.
        int filterBtnW = (panelW - 40) / 3;
        int filterStartX = panelX + 10;
        
        // copy() gives a mutable component so withStyle can recolor only the selected filter's
        // label.
        addRenderableWidget(Button.builder(
            this.filterType == FilterType.ALL ? 
                FilterType.ALL.getDisplayName().copy().withStyle(style -> style.withColor(0x55FF55)) :
                FilterType.ALL.getDisplayName(),
            button -> {
                this.filterType = FilterType.ALL;
                this.scrollOffset = 0;
                // A filter change resets scrolling to the top, because the old offset may exceed
                // the new list. It then rebuilds every widget through clearWidgets and init so the
                // highlight moves, and that init also sends another history request.
                this.clearWidgets();
                this.init();
            })
            .bounds(filterStartX, filterY, filterBtnW, 20)
            .build());
        
        addRenderableWidget(Button.builder(
            this.filterType == FilterType.PURCHASES ? 
                FilterType.PURCHASES.getDisplayName().copy().withStyle(style -> style.withColor(0x55FF55)) :
                FilterType.PURCHASES.getDisplayName(),
            button -> {
                this.filterType = FilterType.PURCHASES;
                this.scrollOffset = 0;
                this.clearWidgets();
                this.init();
            })
            .bounds(filterStartX + filterBtnW + 5, filterY, filterBtnW, 20)
            .build());
        
        addRenderableWidget(Button.builder(
            this.filterType == FilterType.SALES ? 
                FilterType.SALES.getDisplayName().copy().withStyle(style -> style.withColor(0x55FF55)) :
                FilterType.SALES.getDisplayName(),
            button -> {
                this.filterType = FilterType.SALES;
                this.scrollOffset = 0;
                this.clearWidgets();
                this.init();
            })
            .bounds(filterStartX + (filterBtnW + 5) * 2, filterY, filterBtnW, 20)
            .build());
        
        // Scroll buttons
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.transaction_history.scroll_up"),
            button -> this.scrollOffset = Math.max(0, this.scrollOffset - 1))
            .bounds(panelX + panelW - 25, panelY + 50, 20, 20)
            .build());
        
        // Scrolling down is clamped to getMaxScroll, which is computed from the filtered list, so
        // the view cannot run past the last full page.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.transaction_history.scroll_down"),
            button -> this.scrollOffset = Math.min(getMaxScroll(), this.scrollOffset + 1))
            .bounds(panelX + panelW - 25, panelY + panelH - 60, 20, 20)
            .build());
        
        // render reads only the cache, so new rows appear once the cache has been updated.
        requestSync();
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int panelW = UIConstants.dynamicWidth(this.width);
        int panelH = UIConstants.dynamicHeight(this.height);
        int panelX = (this.width - panelW) / 2;
        int panelY = (this.height - panelH) / 2;
        
        // Main panel background
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0101010);
        
        // Title
        graphics.drawCenteredString(
            this.font,
            Component.translatable("screen.intelligentvillagers.transaction_history.title"),
            this.width / 2, panelY + 10, 0xFFAA00);
        
        // Transactions list
        renderTransactions(graphics, mouseX, mouseY, panelX, panelY, panelW, panelH);
        
        // Widgets are drawn after the table, so the buttons sit on top of the panel and the rows.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Periodic refresh, counted in rendered frames
        refreshTimer++;
        // The interval is counted in frames, not time: 200 frames is about 3.3 s at 60 fps and
        // longer at lower frame rates.
        if (refreshTimer >= 200) {
            requestSync();
            refreshTimer = 0;
        }
    }
    
    private void renderTransactions(GuiGraphics graphics, int mouseX, int mouseY,
                                   int panelX, int panelY, int panelWidth, int panelHeight) {
        List<MarketplaceTransaction> transactions = getFilteredTransactions();
        
        // With an empty filtered list only the placeholder is drawn; the header, pagination and
        // totals are skipped.
        if (transactions.isEmpty()) {
            graphics.drawCenteredString(
                this.font,
                Component.translatable("screen.intelligentvillagers.transaction_history.no_transactions"),
                this.width / 2, panelY + panelHeight / 2, 0xAAAAAA);
            return;
        }
        
        // Column positions
        int col1 = panelX + (int)(panelWidth * 0.08);  // Item
        // Columns are placed at fractions of the panel width; e.g. width 300 at panelX 0 puts them
        // at 24, 99, 141, 183 and 234.
        int col2 = panelX + (int)(panelWidth * 0.33);  // Quantity
        int col3 = panelX + (int)(panelWidth * 0.47);  // Price
        int col4 = panelX + (int)(panelWidth * 0.61);  // Partner
        int col5 = panelX + (int)(panelWidth * 0.78);  // Date
        
        // Header
        int headerY = panelY + 50;
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.transaction_history.header_item"), col1, headerY, 0xAAAAAA, false);
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.transaction_history.header_quantity"), col2, headerY, 0xAAAAAA, false);
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.transaction_history.header_price"), col3, headerY, 0xAAAAAA, false);
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.transaction_history.header_partner"), col4, headerY, 0xAAAAAA, false);
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.transaction_history.header_date"), col5, headerY, 0xAAAAAA, false);
        
        int rowStartY = headerY + 15;
        int rowHeight = 22;
        // Rows start 65 px below the panel top, and 50 px are kept free below them for the totals
        // and buttons. getVisibleCount repeats this arithmetic, and the two must agree. E.g.
        // panelHeight 200 leaves 85 px, which gives 3 rows; at least one row is always allowed.
        int availableHeight = panelHeight - (rowStartY - panelY) - 50;
        int visibleCount = Math.max(1, availableHeight / rowHeight);
        
        // Draw transactions
        int endIndex = Math.min(scrollOffset + visibleCount, transactions.size());
        int yPos = rowStartY;
        // Draws rows from scrollOffset up to endIndex, each 22 px below the last.
        for (int i = scrollOffset; i < endIndex && i < transactions.size(); i++) {
            MarketplaceTransaction tx = transactions.get(i);
            
            // Check if this is a purchase or sale
            boolean isPurchase = tx.getBuyerUUID().equals(Minecraft.getInstance().player.getUUID());
            
            // Item icon
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tx.getItemId()));
            // The icon stack has count 1, is built from the stored item id and is drawn at 2% of
            // the panel width, left of the name column.
            ItemStack stack = new ItemStack(item);
            graphics.renderItem(stack, panelX + (int)(panelWidth * 0.02), yPos);
            
            // Item name (truncated if necessary)
            String itemName = stack.getHoverName().getString();
            // Names longer than 12 characters are cut to 9 plus "...", so they stay 12 long;
            // "Enchanted Golden Apple" becomes "Enchanted...".
            if (itemName.length() > 12) {
                itemName = itemName.substring(0, 9) + "...";
            }
            graphics.drawString(this.font, itemName, col1, yPos + 4, 0xFFFFFF, false);
            
            // Quantity
            graphics.drawString(this.font, "§fx" + tx.getQuantity(), col2, yPos + 4, 0xFFFFFF, false);
            
            // Price
            String priceText;
            // Purchases show the full total price in red with a minus sign; sales show the
            // seller's net amount in green with a plus sign, using § formatting codes.
            if (isPurchase) {
                priceText = "§c-" + tx.getTotalPrice() + "V";
            } else {
                int netAmount = tx.getSellerNetAmount();
                priceText = "§a+" + netAmount + "V";
            }
            graphics.drawString(this.font, priceText, col3, yPos + 4, 0xFFFFFF, false);
            
            // Partner (buyer or seller)
            String partnerName = isPurchase ? tx.getSellerName() : tx.getBuyerName();
            // The partner is the seller for a purchase and the buyer for a sale; names over 8
            // characters become 5 characters plus "...".
            if (partnerName.length() > 8) {
                partnerName = partnerName.substring(0, 5) + "...";
            }
            graphics.drawString(this.font, "§7" + partnerName, col4, yPos + 4, 0xFFFFFF, false);
            
            // Date
            String date = DATE_FORMAT.format(new Date(tx.getTimestamp()));
            // Display only date part (without time)
            String shortDate = date.substring(0, 10); // "dd.MM.yyyy"
            graphics.drawString(this.font, "§7" + shortDate, col5, yPos + 4, 0xFFFFFF, false);
            
            // Transaction type indicator (icon)
            String typeIndicator = isPurchase ? "§c◄" : "§a►";
            // The marker in the left margin is a red left arrow for a purchase and a green right
            // arrow for a sale.
            graphics.drawString(this.font, typeIndicator, panelX + 5, yPos + 4, 0xFFFFFF, false);
            
            yPos += rowHeight;
        }
        
        // Pagination info
        if (transactions.size() > visibleCount) {
            // Shows the 1-based visible range; e.g. offset 3, 5 visible and 20 total gives "(4-8 /
            // 20)".
            String scrollInfo = "§7(" + (scrollOffset + 1) + "-" + 
                Math.min(scrollOffset + visibleCount, transactions.size()) + 
                " / " + transactions.size() + ")";
            graphics.drawString(this.font, scrollInfo, 
                panelX + panelWidth - 80, panelY + panelHeight - 15, 0xFFFFFF, false);
        }
        
        // Statistics
        int totalSpent = 0;
        int totalEarned = 0;
        // Totals are summed over the whole cached history, not the filtered list, so they do not
        // change when the filter changes.
        for (MarketplaceTransaction tx : ClientMarketplaceCache.getTransactionHistory()) {
            if (tx.getBuyerUUID().equals(Minecraft.getInstance().player.getUUID())) {
                totalSpent += tx.getTotalPrice();
            } else {
                totalEarned += tx.getSellerNetAmount();
            }
        }
        
        // Non-negative balances get an explicit "+"; negative ones already carry "-" from the
        // number itself.
        String balancePrefix = (totalEarned - totalSpent) >= 0 ? "+" : "";
        graphics.drawCenteredString(this.font,
            Component.translatable("screen.intelligentvillagers.transaction_history.stats", 
                totalSpent, totalEarned, balancePrefix + (totalEarned - totalSpent)),
            this.width / 2, panelY + panelHeight - 40, 0xAAAAAA);
    }
    
    /**
     * Filters transactions based on the selected filter type.
     */
    private List<MarketplaceTransaction> getFilteredTransactions() {
        List<MarketplaceTransaction> all = ClientMarketplaceCache.getTransactionHistory();
        
        // For ALL the cached list itself is returned; otherwise a new list holds only purchases or
        // only sales, in cache order.
        if (this.filterType == FilterType.ALL) {
            return all;
        }
        
        return all.stream()
            .filter(tx -> {
                boolean isPurchase = tx.getBuyerUUID().equals(Minecraft.getInstance().player.getUUID());
                return (this.filterType == FilterType.PURCHASES && isPurchase) ||
                       (this.filterType == FilterType.SALES && !isPurchase);
            })
            .collect(Collectors.toList());
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Positive scrollY moves one row back and negative moves one row forward, clamped to
        // getMaxScroll. The event is always reported as handled.
        if (scrollY > 0) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 1);
        } else if (scrollY < 0) {
            this.scrollOffset = Math.min(getMaxScroll(), this.scrollOffset + 1);
        }
        return true;
    }
    
    /**
     * Recomputes the row count outside render so scrolling can be clamped; the 65 equals render's
     * header offset of 50 plus 15.
     */
    private int getVisibleCount() {
        int panelH = UIConstants.dynamicHeight(this.height);
        int headerHeight = 65; // Offset of the first row from the panel top
        int availableHeight = panelH - headerHeight - 50; // Space kept free below the rows
        int rowHeight = 22;
        return Math.max(1, availableHeight / rowHeight);
    }
    
    private int getMaxScroll() {
        // Returns the largest start index that still fills the view: 20 filtered rows with 5
        // visible gives 15, and a list shorter than the view gives 0.
        return Math.max(0, getFilteredTransactions().size() - getVisibleCount());
    }
    
    /**
     * Send request to server to synchronize transaction history
     */
    private void requestSync() {
        // Send C2S packet to request transaction history
        PacketDistributor.sendToServer(new MarketplaceRequestTransactionHistoryC2S());
    }
    
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the history is open.
        return false;
    }
    
    /**
     * Enum for transaction filter types.
     */
    private enum FilterType {
        ALL("filter_all"),
        PURCHASES("filter_purchases"),
        SALES("filter_sales");
        
        /**
         * Suffix that getDisplayName appends to the screen's translation prefix, e.g. ALL resolves
         * to "screen.intelligentvillagers.transaction_history.filter_all".
         */
        private final String translationKey;
        
        FilterType(String translationKey) {
            this.translationKey = translationKey;
        }
        
        public Component getDisplayName() {
            return Component.translatable("screen.intelligentvillagers.transaction_history." + this.translationKey);
        }
    }
}
