/*
 * Drives the client-side marketplace screen: a listing browser with category and search controls,
 * an overlay form for creating a listing with an item-id suggestion dropdown, a purchase dialog,
 * and a transport-tier upgrade button. Listing data is read from the menu's parallel lists, and a
 * sync request goes to the server on every init, on category or refresh clicks, and every 100
 * rendered frames. The two overlays are switched by boolean flags; each switch clears all widgets
 * and reruns init, which rebuilds the base widgets plus those of any overlay whose flag is set.
 * Rendering, clicks, scrolling and key handling each repeat the same hard-coded layout arithmetic,
 * so a layout change must be made in every place that uses it.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.economy.MarketplaceCategory;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.net.c2s.economy.MarketplaceCreateListingC2S;
import com.fenravan.iv.net.c2s.economy.MarketplacePurchaseC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceUpgradeC2S;
import com.fenravan.iv.net.c2s.village.OpenVillageTradeC2S;
import com.fenravan.iv.world.inventory.MarketplaceMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Marketplace Screen - Main UI for the marketplace system.
 */
public class MarketplaceScreen extends AbstractContainerScreen<MarketplaceMenu> {

    /**
     * Index of the first listing row drawn; kept between 0 and getMaxScroll() by the scroll
     * buttons and the wheel, and reset to 0 when a category is picked.
     */
    private int scrollOffset = 0;
    /**
     * Index into MarketplaceCategory.values() that requestSync uses; only the first five
     * categories get buttons, so only 0 to 4 can be set here.
     */
    private int selectedCategory = 0;
    /**
     * Search text captured by the last requestSync and written into the new search box whenever
     * init rebuilds the widgets.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    /**
     * Counts rendered frames; render sends a sync and resets it at 100.
     */
    private int refreshTimer = 0;

    // Listing creation UI
    private boolean showCreateListing = false;
    /**
     * The four create-form boxes exist only after initCreateListingUI has run, which is why
     * submitCreateListing and the suggestion code check them for null.
     */
    private EditBox createItemIdBox;
    private EditBox createQuantityBox;
    private EditBox createPriceBox;
    private EditBox createExpirationBox;
    
    // Purchase dialog UI
    private boolean showPurchaseDialog = false;
    /**
     * Position in the menu's listing lists of the row whose buy button was clicked, or -1 while no
     * purchase is pending.
     */
    private int selectedListingIndex = -1;
    private EditBox purchaseQuantityBox;

    /**
     * Kept in a field so applyTransportTier can relabel it without rebuilding the screen.
     */
    private Button upgradeTransportBtn;
    
    // Item suggestions
    private List<ItemSuggestion> itemSuggestions = new ArrayList<>();
    /**
     * Index of the first suggestion shown in the dropdown; it stays between 0 and the suggestion
     * count minus MAX_SUGGESTIONS, and it is also the entry Tab or Enter picks.
     */
    private int suggestionScrollOffset = 0;
    private static final int MAX_SUGGESTIONS = 8;
    /**
     * Item-id text the current suggestions were built for; compared every frame so the registry
     * scan runs only when the text changes.
     */
    private String lastSearchText = "";
    
    /**
     * One dropdown entry: the full registry id written into the item field when chosen, the
     * display name in its original case for drawing and sorting, and a stack used to draw the
     * icon.
     */
    private static class ItemSuggestion {
        final String itemId;
        final String displayName;
        final ItemStack stack;
        
        ItemSuggestion(String itemId, String displayName, ItemStack stack) {
            this.itemId = itemId;
            this.displayName = displayName;
            this.stack = stack;
        }
    }

    public MarketplaceScreen(MarketplaceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Moves the player-inventory label far below the drawn area so it is not seen.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // Set dynamic dimensions based on window size
        this.imageWidth = UIConstants.dynamicWidth(width);
        this.imageHeight = UIConstants.dynamicHeight(height);
        
        // super.init computes leftPos and topPos from imageWidth and imageHeight, so both must be
        // set before this call; every position below is relative to them.
        super.init();

        final int pad = 10;
        final int btnH = 20;
        // The search box takes a third of the panel width, capped at 200; for example, a 450-wide
        // panel gives 150.
        final int searchW = Math.min(200, imageWidth / 3);

        // Search box
        searchBox = new EditBox(font, leftPos + pad, topPos + 30, searchW, 18,
                Component.translatable("screen.intelligentvillagers.marketplace.search"));
        searchBox.setMaxLength(50);
        // Every rebuild creates a new box, so the last captured query is put back here.
        searchBox.setValue(searchQuery);
        addRenderableWidget(searchBox);

        // Action buttons (right side)
        int actionX = leftPos + imageWidth - pad;

        // Action buttons are placed right to left. actionX starts at the inner right edge, and
        // each button first subtracts its own width plus a 5-pixel gap, so History ends up
        // rightmost and Villages leftmost.
        int histW = 80;
        actionX -= histW;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.history"),
                        btn -> minecraft.setScreen(new TransactionHistoryScreen(this)))
                .bounds(actionX, topPos + 30, histW, 18).build());

        int myW = 70;
        actionX -= myW + 5;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.my_listings"),
                        btn -> minecraft.setScreen(new MyListingsScreen(this)))
                .bounds(actionX, topPos + 30, myW, 18).build());

        // Create Listing button
        int createW = 100;
        actionX -= createW + 5;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.create"),
                        btn -> toggleCreateListing())
                .bounds(actionX, topPos + 30, createW, 18).build());

        // Refresh button
        int refreshW = 24;
        actionX -= refreshW + 5;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.refresh"),
                        btn -> requestSync())
                .bounds(actionX, topPos + 30, refreshW, 18).build());

        // Villages button (opens the village trade list)
        int villageW = 90;
        actionX -= villageW + 5;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.villages"),
                        btn -> PacketDistributor.sendToServer(new OpenVillageTradeC2S()))
                .bounds(actionX, topPos + 30, villageW, 18).build());

        // Category buttons
        MarketplaceCategory[] categories = MarketplaceCategory.values();
        // At most five categories get buttons, sharing the inner width minus four 5-pixel gaps;
        // for example, a 400-wide panel gives (400 - 20 - 20) / 5 = 72 per button.
        int catCount = Math.min(5, categories.length);
        int catW = (imageWidth - pad * 2 - (catCount - 1) * 5) / catCount;
        for (int i = 0; i < catCount; i++) {
            // Copies i into an effectively final local so each lambda keeps its own category
            // index.
            int catIndex = i;
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.intelligentvillagers.marketplace.category." + categories[i].getId()),
                            btn -> {
                                selectedCategory = catIndex;
                                scrollOffset = 0;
                                // Picking a category jumps back to the top and asks the server for
                                // that category's listings.
                                requestSync();
                            })
                    .bounds(leftPos + pad + i * (catW + 5), topPos + 55, catW, btnH).build());
        }

        // Scroll buttons
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.scroll_up"),
                        btn -> scrollOffset = Math.max(0, scrollOffset - 1))
                .bounds(leftPos + imageWidth - pad - 22, topPos + 82, 22, 22).build());

        // The down button clamps to getMaxScroll, which depends on the current listing count and
        // the panel height.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.scroll_down"),
                        btn -> scrollOffset = Math.min(getMaxScroll(), scrollOffset + 1))
                .bounds(leftPos + imageWidth - pad - 22, topPos + imageHeight - pad - 22, 22, 22).build());

        // Create listing UI elements (if active)
        if (showCreateListing) {
            // Overlay widgets exist only while their flag is set, because each toggle clears every
            // widget and reruns init.
            initCreateListingUI();
        }

        // Purchase dialog UI elements (if active)
        if (showPurchaseDialog) {
            initPurchaseDialogUI();
        }

        // ── Transport-Tier upgrade button (only sends when the menu carries a
        //    world position). Bottom-right. ──
        upgradeTransportBtn = Button.builder(buildUpgradeButtonLabel(), btn -> requestUpgrade())
                .bounds(leftPos + imageWidth - pad - 130, topPos + imageHeight - pad - 22, 130, 18)
                .build();
        addRenderableWidget(upgradeTransportBtn);

        // Each init, including each rebuild after an overlay opens or closes, sends a new sync
        // with the current category and search text.
        requestSync();
    }

    /**
     * Builds the label from the menu's transport tier. Tier 3 or higher shows the max-tier text.
     * Otherwise the label names the next tier and its cost: 50000 when the next tier is 2, and
     * 500000 for any other next tier. For example, tier 2 gives "Upgrade: Heli (500000 V)".
     */
    private Component buildUpgradeButtonLabel() {
        int tier = menu.getTransportTier();
        if (tier >= 3) return Component.literal("§aMax Tier: Heli").withStyle(ChatFormatting.GREEN);
        int nextTier = tier + 1;
        long cost = (nextTier == 2) ? 50_000L : 500_000L;
        String nextName = nextTier == 2 ? "LKW" : "Heli";
        return Component.literal("Upgrade: " + nextName + " (" + cost + " V)");
    }

    private void requestUpgrade() {
        // Without a marketplace position in the menu, no upgrade packet is sent.
        if (menu.pos == null) return;
        PacketDistributor.sendToServer(new MarketplaceUpgradeC2S(menu.pos));
    }

    // Applies a transport tier update if it belongs to the marketplace shown here.
    public void applyTransportTier(BlockPos marketplacePos, int tier) {
        // Updates for a different marketplace position, or arriving while this menu has no
        // position, are ignored.
        if (menu.pos == null || !menu.pos.equals(marketplacePos)) return;
        menu.setTransportTier(tier);
        if (upgradeTransportBtn != null) {
            // The button is null until init has run once, so only the stored tier changes before
            // then.
            upgradeTransportBtn.setMessage(buildUpgradeButtonLabel());
        }
    }

    /**
     * Lays out the create form inside a panel at most 350 wide, centred horizontally, whose top is
     * 90 below the screen top. renderBg, renderCreateListingUI, renderItemSuggestions,
     * handleSuggestionClick and mouseScrolled repeat the same width and offsets.
     */
    private void initCreateListingUI() {
        int panelW = Math.min(350, imageWidth - 60);
        int panelX = leftPos + (imageWidth - panelW) / 2;
        int panelY = topPos + 90;

        // Item ID input
        int fieldW = panelW - 30;
        createItemIdBox = new EditBox(font, panelX + 15, panelY + 30, fieldW, 18,
                Component.translatable("screen.intelligentvillagers.marketplace.item_id"));
        // Allows ids up to 100 characters, enough for a namespace, colon and path.
        createItemIdBox.setMaxLength(100);
        addRenderableWidget(createItemIdBox);

        // Quantity
        int halfW = (fieldW - 10) / 2;
        createQuantityBox = new EditBox(font, panelX + 15, panelY + 60, halfW, 18,
                Component.translatable("screen.intelligentvillagers.marketplace.quantity"));
        // Digit-only filters with at most 5, 8 and 3 characters keep every value below
        // Integer.MAX_VALUE, so parseInt can only fail on an empty field.
        createQuantityBox.setMaxLength(5);
        createQuantityBox.setFilter(s -> s.matches("\\d*"));
        addRenderableWidget(createQuantityBox);

        // Price per unit
        createPriceBox = new EditBox(font, panelX + 15 + halfW + 10, panelY + 60, halfW, 18,
                Component.translatable("screen.intelligentvillagers.marketplace.price_per_unit"));
        createPriceBox.setMaxLength(8);
        createPriceBox.setFilter(s -> s.matches("\\d*"));
        addRenderableWidget(createPriceBox);

        // Expiration days
        createExpirationBox = new EditBox(font, panelX + 15, panelY + 90, halfW, 18,
                Component.translatable("screen.intelligentvillagers.marketplace.expiration_days"));
        createExpirationBox.setMaxLength(3);
        createExpirationBox.setFilter(s -> s.matches("\\d*"));
        // Expiration starts at 0, and submitCreateListing does not require it to be positive.
        createExpirationBox.setValue("0");
        addRenderableWidget(createExpirationBox);

        // Submit button
        int btnW = (fieldW - 10) / 2;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.submit"),
                        btn -> submitCreateListing())
                .bounds(panelX + 15, panelY + 120, btnW, 20).build());

        // Cancel button
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.cancel"),
                        btn -> toggleCreateListing())
                .bounds(panelX + 15 + btnW + 10, panelY + 120, btnW, 20).build());
    }

    private void initPurchaseDialogUI() {
        // An index outside the current listing list clears the flag instead of building the
        // dialog, for example after a sync has shrunk the list.
        if (selectedListingIndex < 0 || selectedListingIndex >= menu.getListingIds().size()) {
            showPurchaseDialog = false;
            return;
        }

        // The dialog is at most 280 wide and leaves at least 30 pixels on each side.
        int dialogW = Math.min(280, imageWidth - 60);
        int dialogX = leftPos + (imageWidth - dialogW) / 2;
        // Centres a 140-pixel box vertically; renderBg and renderPurchaseDialog use the same
        // formula, so the widgets line up with the drawn panel.
        int dialogY = topPos + (imageHeight - 140) / 2;

        // Quantity input
        purchaseQuantityBox = new EditBox(font, dialogX + 15, dialogY + 55, dialogW - 30, 18,
                Component.translatable("screen.intelligentvillagers.marketplace.quantity"));
        purchaseQuantityBox.setMaxLength(5);
        purchaseQuantityBox.setFilter(s -> s.matches("\\d*"));
        // Starts at 1, so pressing Buy straight away buys one unit.
        purchaseQuantityBox.setValue("1");
        addRenderableWidget(purchaseQuantityBox);

        // Confirm and Cancel buttons
        int btnW = (dialogW - 40) / 2;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.buy"),
                        btn -> submitPurchase())
                .bounds(dialogX + 15, dialogY + 100, btnW, 20).build());

        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.marketplace.cancel"),
                        btn -> closePurchaseDialog())
                .bounds(dialogX + 15 + btnW + 10, dialogY + 100, btnW, 20).build());
    }

    private void submitPurchase() {
        // A missing box or no selection means no dialog is open, so nothing is sent.
        if (purchaseQuantityBox == null || selectedListingIndex < 0) {
            return;
        }

        // Empty or zero input gives 0 and is rejected; the amount is not compared with the listed
        // quantity here.
        int quantity = parseInt(purchaseQuantityBox.getValue(), 0);
        if (quantity <= 0) {
            return;
        }

        // The listing id, not the row index, is what goes to the server, along with the menu's
        // position.
        String listingId = menu.getListingIds().get(selectedListingIndex);
        PacketDistributor.sendToServer(new MarketplacePurchaseC2S(listingId, quantity, menu.pos));

        // Closing rebuilds the screen, which also sends a new sync.
        closePurchaseDialog();
    }

    private void closePurchaseDialog() {
        showPurchaseDialog = false;
        selectedListingIndex = -1;
        // Widgets are cleared before init because init adds a full new set.
        clearWidgets();
        init();
    }

    /**
     * Opens or closes the create form; the rebuild adds or drops the form's widgets according to
     * the flipped flag.
     */
    private void toggleCreateListing() {
        showCreateListing = !showCreateListing;
        clearWidgets();
        init();
    }

    private void submitCreateListing() {
        if (createItemIdBox == null || createQuantityBox == null ||
                createPriceBox == null || createExpirationBox == null) {
            return;
        }

        String itemId = createItemIdBox.getValue();
        int quantity = parseInt(createQuantityBox.getValue(), 0);
        int price = parseInt(createPriceBox.getValue(), 0);
        int expiration = parseInt(createExpirationBox.getValue(), 0);

        // Empty id, zero quantity or zero price returns silently, and the form stays open with its
        // input.
        if (itemId.isEmpty() || quantity <= 0 || price <= 0) {
            return;
        }

        // The item id is sent as typed; this method does not check it against the item registry.
        PacketDistributor.sendToServer(new MarketplaceCreateListingC2S(itemId, quantity, price, expiration));
        toggleCreateListing(); // Close the UI
    }

    /**
     * Returns def for empty or non-numeric input; for example, "" gives def and "12" gives 12.
     */
    private int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the frame, the header band and one content panel. Because of the branch order, the
        // create form's panel is drawn when both flags are set, and the listing panel only when
        // neither flag is set.
        final int pad = 10;

        // Main background
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0181818);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);

        // Header area
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 24, 0x44FFAA00);

        // Content panel depending on mode
        if (showCreateListing) {
            // Create-listing panel
            int panelW = Math.min(350, imageWidth - 60);
            int panelX = leftPos + (imageWidth - panelW) / 2;
            // The create panel starts 85 below the top, five pixels above the panelY of 90 used
            // for its widgets, and is 160 high.
            graphics.fill(panelX, topPos + 85, panelX + panelW, topPos + 85 + 160, 0xE0202020);
            graphics.renderOutline(panelX, topPos + 85, panelW, 160, 0xFF555555);
        } else if (showPurchaseDialog) {
            // Purchase dialog panel
            int dialogW = Math.min(280, imageWidth - 60);
            int dialogX = leftPos + (imageWidth - dialogW) / 2;
            int dialogY = topPos + (imageHeight - 140) / 2;
            graphics.fill(dialogX, dialogY, dialogX + dialogW, dialogY + 130, 0xE0202020);
            graphics.renderOutline(dialogX, dialogY, dialogW, 130, 0xFF555555);
        } else {
            // Normal listings panel
            graphics.fill(leftPos + pad, topPos + 80, leftPos + imageWidth - pad - 28,
                    topPos + imageHeight - pad, 0xC0202020);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, widgets and container labels first, so the text below
        // is drawn over them.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Title with balance
        Component titleText = Component.translatable("screen.intelligentvillagers.marketplace.title")
                .withStyle(s -> s.withColor(0xFFAA00));
        graphics.drawString(font, titleText, leftPos + 10, topPos + 8, 0xFFFFFF, false);

        Component balanceText = Component.translatable("screen.intelligentvillagers.marketplace.balance",
                menu.getPlayerBalance());
        graphics.drawString(font, balanceText, leftPos + imageWidth - font.width(balanceText) - 10,
                topPos + 8, 0xFFFFFF, false);

        // Online mode notice
        if (OnlineModeManager.isOnlineEconomyEnabled()) {
            String note = "Online Global Market: Crossworld-Kauf braucht Portalanker in deiner Stadt.";
            // Cuts the note to about six pixels per character; for example, a 400-wide panel
            // allows (400 - 20) / 6 = 63 characters, ending in "...". At least 18 characters are
            // always allowed.
            int maxChars = Math.max(18, (imageWidth - 20) / 6);
            if (note.length() > maxChars) {
                note = note.substring(0, Math.max(0, maxChars - 3)) + "...";
            }
            graphics.drawString(font, note, leftPos + 10, topPos + 20, 0x99D6FF, false);
        }

        // Show different content based on mode
        if (showCreateListing) {
            renderCreateListingUI(graphics);
        } else if (showPurchaseDialog) {
            renderPurchaseDialog(graphics);
        } else {
            renderListings(graphics, mouseX, mouseY);
        }

        // Auto-refresh every 100 rendered frames
        refreshTimer++;
        // The counter advances once per rendered frame, so the interval depends on frame rate; at
        // 60 frames per second a sync goes out about every 1.7 seconds.
        if (refreshTimer >= 100) {
            requestSync();
            refreshTimer = 0;
        }

        // Render item suggestions on top of everything (if create listing is open)
        if (showCreateListing) {
            renderItemSuggestions(graphics);
        }
    }

    /**
     * Draws the create form's labels, rebuilds suggestions when the item text has changed, and
     * shows the item icon with a check mark once the text names a registered item other than air.
     */
    private void renderCreateListingUI(GuiGraphics graphics) {
        int panelW = Math.min(350, imageWidth - 60);
        int panelX = leftPos + (imageWidth - panelW) / 2;
        int panelY = topPos + 90;

        // Title
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.create_title")
                        .withStyle(s -> s.withColor(0xFFAA00)),
                panelX + 15, panelY + 8, 0xFFFFFF, false);

        // Labels
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.item_label"),
                panelX + 15, panelY + 22, 0xCCCCCC, false);

        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.quantity_label"),
                panelX + 15, panelY + 52, 0xCCCCCC, false);

        // Equals halfW in initCreateListingUI, because fieldW there is panelW - 30, and (panelW -
        // 30 - 10) / 2 = (panelW - 40) / 2.
        int halfW = (panelW - 40) / 2;
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.price_label"),
                panelX + 15 + halfW + 10, panelY + 52, 0xCCCCCC, false);

        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.expiration_label"),
                panelX + 15, panelY + 82, 0xCCCCCC, false);

        // Update suggestions if search text changed
        if (createItemIdBox != null) {
            String currentText = createItemIdBox.getValue();
            // Rebuilding suggestions walks the whole item registry, so it runs only when the text
            // differs from the last text scanned.
            if (!currentText.equals(lastSearchText)) {
                lastSearchText = currentText;
                updateItemSuggestions(currentText);
            }
            
            // Show selected item icon if input is valid
            if (!currentText.isEmpty()) {
                try {
                    // ResourceLocation.parse throws on characters not allowed in an id, which the
                    // catch below absorbs; a well-formed but unknown id yields air, which the next
                    // check excludes.
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(currentText));
                    if (item != Items.AIR) {
                        ItemStack stack = new ItemStack(item);
                        graphics.renderItem(stack, panelX + panelW - 35, panelY + 28);
                        graphics.drawString(font, "§a✓", panelX + panelW - 17, panelY + 32, 0xFFFFFF, false);
                    }
                } catch (Exception e) {
                    // Invalid item ID, show nothing
                }
            }
        }
    }
    
    /**
     * Rebuilds the suggestion list. Text shorter than two characters gives none. Otherwise, items
     * whose display name or id path contains the text (ignoring case) are collected in registry
     * order, up to 50, and then sorted.
     */
    private void updateItemSuggestions(String searchText) {
        itemSuggestions.clear();
        // A new search always shows the dropdown from its first entry.
        suggestionScrollOffset = 0;
        
        if (searchText.isEmpty() || searchText.length() < 2) {
            return;
        }
        
        String lowerSearch = searchText.toLowerCase(java.util.Locale.ROOT);
        
        // Search through all items
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            
            ItemStack stack = new ItemStack(item);
            String displayName = stack.getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
            ResourceLocation itemKey = BuiltInRegistries.ITEM.getKey(item);
            String itemId = itemKey.toString();
            // Only the path part of the id is searched, so text that includes a namespace and
            // colon can match by display name only.
            String itemPath = itemKey.getPath().toLowerCase(java.util.Locale.ROOT);
            
            // Check if matches search
            if (displayName.contains(lowerSearch) || itemPath.contains(lowerSearch)) {
                itemSuggestions.add(new ItemSuggestion(itemId, stack.getHoverName().getString(), stack));
                
                // Limit total results
                if (itemSuggestions.size() >= 50) {
                    break;
                }
            }
        }
        
        // Sort by relevance (starts with search term first, then contains)
        itemSuggestions.sort((a, b) -> {
            String aName = a.displayName.toLowerCase(java.util.Locale.ROOT);
            String bName = b.displayName.toLowerCase(java.util.Locale.ROOT);
            boolean aStarts = aName.startsWith(lowerSearch);
            boolean bStarts = bName.startsWith(lowerSearch);
            
            if (aStarts && !bStarts) return -1;
            if (!aStarts && bStarts) return 1;
            return a.displayName.compareToIgnoreCase(b.displayName);
        });
    }
    
    /**
     * Draws the dropdown under the item field only while that field is focused and suggestions
     * exist, showing at most MAX_SUGGESTIONS rows starting at suggestionScrollOffset.
     */
    private void renderItemSuggestions(GuiGraphics graphics) {
        if (itemSuggestions.isEmpty() || createItemIdBox == null || !createItemIdBox.isFocused()) {
            return;
        }
        
        int panelW = Math.min(350, imageWidth - 60);
        int panelX = leftPos + (imageWidth - panelW) / 2;
        int dropdownX = panelX + 15;
        // The dropdown top is 48 below the form's panelY of 90, which is where the item field ends
        // (30 + 18), so it covers the quantity and price boxes.
        int dropdownY = topPos + 90 + 48;
        int dropdownWidth = panelW - 30;
        int itemHeight = 18;
        int visibleCount = Math.min(MAX_SUGGESTIONS, itemSuggestions.size());
        
        // Render background
        graphics.fill(dropdownX - 1, dropdownY - 1, dropdownX + dropdownWidth + 1,
                dropdownY + visibleCount * itemHeight + 1, 0xFF000000);
        graphics.fill(dropdownX, dropdownY, dropdownX + dropdownWidth,
                dropdownY + visibleCount * itemHeight, 0xFF202030);
        
        // Render suggestions
        int endIndex = Math.min(suggestionScrollOffset + MAX_SUGGESTIONS, itemSuggestions.size());
        for (int i = suggestionScrollOffset; i < endIndex; i++) {
            ItemSuggestion suggestion = itemSuggestions.get(i);
            int yPos = dropdownY + (i - suggestionScrollOffset) * itemHeight;
            
            // Hover highlight
            int mouseX = (int) minecraft.mouseHandler.xpos() * width / minecraft.getWindow().getScreenWidth();
            int mouseY = (int) minecraft.mouseHandler.ypos() * height / minecraft.getWindow().getScreenHeight();
            boolean hovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= yPos && mouseY < yPos + itemHeight;
            
            if (hovered) {
                graphics.fill(dropdownX, yPos, dropdownX + dropdownWidth, yPos + itemHeight, 0xFF404060);
            }
            
            // Item icon
            graphics.renderItem(suggestion.stack, dropdownX + 2, yPos + 1);
            
            // Item name (truncate if too long)
            String name = suggestion.displayName;
            // Names longer than 25 characters are cut to 22 plus "...", 25 characters in all.
            if (name.length() > 25) {
                name = name.substring(0, 22) + "...";
            }
            graphics.drawString(font, name, dropdownX + 22, yPos + 5, 0xFFFFFF, false);
        }
        
        // Scroll indicator
        if (itemSuggestions.size() > MAX_SUGGESTIONS) {
            // The thumb shows the visible share of the track. With 50 suggestions and eight
            // 18-pixel rows, the track is 144 high and the thumb is 8/50 × 144 = 23. At offset 10
            // the thumb starts 10/50 × 144 = 28 pixels down.
            int scrollBarHeight = (int) ((MAX_SUGGESTIONS / (float) itemSuggestions.size()) * visibleCount * itemHeight);
            int scrollBarY = dropdownY + (int) ((suggestionScrollOffset / (float) itemSuggestions.size()) * visibleCount * itemHeight);
            graphics.fill(dropdownX + dropdownWidth - 3, scrollBarY, dropdownX + dropdownWidth,
                    scrollBarY + scrollBarHeight, 0xFF606080);
        }
    }
    
    /**
     * Returns true and fills the item field when the click lands on a shown suggestion row; the
     * geometry here matches renderItemSuggestions.
     */
    private boolean handleSuggestionClick(double mouseX, double mouseY) {
        if (itemSuggestions.isEmpty() || createItemIdBox == null || !createItemIdBox.isFocused()) {
            return false;
        }
        
        int panelW = Math.min(350, imageWidth - 60);
        int panelX = leftPos + (imageWidth - panelW) / 2;
        int dropdownX = panelX + 15;
        int dropdownY = topPos + 90 + 48;
        int dropdownWidth = panelW - 30;
        int itemHeight = 18;
        int visibleCount = Math.min(MAX_SUGGESTIONS, itemSuggestions.size());
        
        // Check if clicking on a suggestion
        if (mouseX < dropdownX || mouseX >= dropdownX + dropdownWidth ||
            mouseY < dropdownY || mouseY >= dropdownY + visibleCount * itemHeight) {
            return false;
        }
        
        // Adds the row under the cursor to the scroll offset; for example, 40 pixels below the top
        // with 18-pixel rows is row 2, and at offset 3 that picks suggestion 5.
        int clickedIndex = (int) ((mouseY - dropdownY) / itemHeight) + suggestionScrollOffset;
        if (clickedIndex >= 0 && clickedIndex < itemSuggestions.size()) {
            ItemSuggestion selected = itemSuggestions.get(clickedIndex);
            createItemIdBox.setValue(selected.itemId);
            itemSuggestions.clear();
            // Setting lastSearchText to the new value stops the next frame from rescanning and
            // refilling the list.
            lastSearchText = selected.itemId;
            return true;
        }
        
        return false;
    }

    /**
     * Reads the selected listing from the menu's parallel lists and shows its icon, name,
     * available amount and the total for the typed quantity; the index check skips drawing if the
     * lists have shrunk since the selection.
     */
    private void renderPurchaseDialog(GuiGraphics graphics) {
        if (selectedListingIndex < 0 || selectedListingIndex >= menu.getListingIds().size()) {
            return;
        }

        int dialogW = Math.min(280, imageWidth - 60);
        int dialogX = leftPos + (imageWidth - dialogW) / 2;
        int dialogY = topPos + (imageHeight - 140) / 2;

        ItemStack stack = menu.getItemStacks().get(selectedListingIndex);
        int availableQty = menu.getQuantities().get(selectedListingIndex);
        int pricePerUnit = menu.getPricesPerUnit().get(selectedListingIndex);
        String itemName = stack.getHoverName().getString();

        // Title
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.purchase_title")
                        .withStyle(s -> s.withColor(0xFFAA00)),
                dialogX + 15, dialogY + 8, 0xFFFFFF, false);

        // Item display
        graphics.renderItem(stack, dialogX + 15, dialogY + 25);
        graphics.drawString(font, itemName, dialogX + 36, dialogY + 29, 0xFFFFFF, false);

        // Labels
        graphics.drawString(font, Component.translatable("iv.draw.marketplace.7menge"),
                dialogX + 15, dialogY + 47, 0xCCCCCC, false);

        // Total price calculation
        int requestedQty = parseInt(purchaseQuantityBox != null ? purchaseQuantityBox.getValue() : "1", 1);
        // For example, 3 units at 40 each shows a total of 120.
        int totalPrice = requestedQty * pricePerUnit;

        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.purchase_available",
                availableQty), dialogX + 15, dialogY + 78, 0xAAAAAA, false);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.marketplace.purchase_total",
                totalPrice), dialogX + 15, dialogY + 90, 0xFFFF55, false);
    }

    /**
     * Draws one 26-pixel row per visible listing, starting at scrollOffset and reading every
     * parallel menu list at the same index. Only the listing-id count bounds the loop, so the
     * other lists are expected to be at least as long.
     */
    private void renderListings(GuiGraphics graphics, int mouseX, int mouseY) {
        List<String> listingIds = menu.getListingIds();
        List<String> sellerNames = menu.getSellerNames();
        List<ItemStack> itemStacks = menu.getItemStacks();
        List<Integer> quantities = menu.getQuantities();
        List<Integer> prices = menu.getPricesPerUnit();

        final int pad = 10;
        int listTop = topPos + 85;
        int listBottom = topPos + imageHeight - pad;
        int rowH = 26;
        // For example, an imageHeight of 300 gives (300 - 10 - 85) / 26 = 7 rows.
        int visibleCount = (listBottom - listTop) / rowH;

        if (listingIds.isEmpty()) {
            Component noListings = Component.translatable("screen.intelligentvillagers.marketplace.no_listings");
            // Centres the empty-list message using the text's pixel width.
            int x = leftPos + (imageWidth - font.width(noListings)) / 2;
            graphics.drawString(font, noListings, x, listTop + 40, 0xAAAAAA, false);
            return;
        }

        // Column headers
        graphics.drawString(font, Component.translatable("iv.draw.marketplace.7_litem"),
                leftPos + pad + 22, listTop - 12, 0xAAAAAA, false);
        // Column headers start at one third, one half and two thirds of the panel width, the same
        // x values used for the row values below.
        graphics.drawString(font, Component.translatable("iv.draw.marketplace.7_lmenge"),
                leftPos + imageWidth / 3, listTop - 12, 0xAAAAAA, false);
        graphics.drawString(font, Component.translatable("iv.draw.marketplace.7_lpreis"),
                leftPos + imageWidth / 2, listTop - 12, 0xAAAAAA, false);
        graphics.drawString(font, Component.translatable("iv.draw.marketplace.7_lverkaufer"),
                leftPos + imageWidth * 2 / 3, listTop - 12, 0xAAAAAA, false);

        // Listings
        int endIndex = Math.min(scrollOffset + visibleCount, listingIds.size());
        for (int i = scrollOffset; i < endIndex && i < listingIds.size(); i++) {
            int yPos = listTop + (i - scrollOffset) * rowH;

            ItemStack stack = itemStacks.get(i);
            int quantity = quantities.get(i);
            int pricePerUnit = prices.get(i);
            String sellerName = sellerNames.get(i);

            // Alternating row background
            if (i % 2 == 0) {
                // Even rows get a faint stripe. The right edge stops 28 pixels before the inner
                // border, leaving room for the 22-pixel scroll buttons.
                graphics.fill(leftPos + pad, yPos, leftPos + imageWidth - pad - 28,
                        yPos + rowH, 0x11FFFFFF);
            }

            // Hover highlight
            boolean rowHovered = mouseX >= leftPos + pad && mouseX <= leftPos + imageWidth - pad - 28 &&
                    mouseY >= yPos && mouseY < yPos + rowH;
            if (rowHovered) {
                graphics.fill(leftPos + pad, yPos, leftPos + imageWidth - pad - 28,
                        yPos + rowH, 0x22FFFFFF);
            }

            // Item icon
            graphics.renderItem(stack, leftPos + pad + 2, yPos + 4);

            // Item name
            String itemName = stack.getHoverName().getString();
            // Assumes about six pixels per character; for a 400-wide panel, (133 - 10 - 30) / 6 =
            // 15, so longer names become 12 characters plus "...".
            int maxNameLen = (imageWidth / 3 - pad - 30) / 6;
            if (itemName.length() > maxNameLen) {
                itemName = itemName.substring(0, maxNameLen - 3) + "...";
            }
            graphics.drawString(font, itemName, leftPos + pad + 22, yPos + 8, 0xFFFFFF, false);

            // Item tooltip
            if (mouseX >= leftPos + pad + 2 && mouseX <= leftPos + pad + 18 &&
                    mouseY >= yPos + 4 && mouseY <= yPos + 20) {
                // The tooltip appears only over the 16-pixel icon, not over the whole row.
                graphics.renderTooltip(font, stack, mouseX, mouseY);
            }

            // Quantity
            graphics.drawString(font, "§f" + quantity, leftPos + imageWidth / 3, yPos + 8, 0xFFFFFF, false);

            // Price
            graphics.drawString(font, "§e" + pricePerUnit, leftPos + imageWidth / 2, yPos + 8, 0xFFFFFF, false);

            // Seller
            graphics.drawString(font, "§7" + sellerName, leftPos + imageWidth * 2 / 3, yPos + 8, 0xFFFFFF, false);

            // Buy button (drawn here, clicks handled in mouseClicked)
            int btnX = leftPos + imageWidth - pad - 28 - 65;
            // The buy area is 60 × 18 and starts 65 pixels left of the scroll-button gap.
            // mouseClicked repeats this geometry to detect clicks, so both places must change
            // together.
            int btnY = yPos + 4;
            boolean btnHover = mouseX >= btnX && mouseX <= btnX + 60 &&
                    mouseY >= btnY && mouseY <= btnY + 18;
            graphics.fill(btnX, btnY, btnX + 60, btnY + 18, btnHover ? 0xFF00AA00 : 0xFF008800);
            Component buyText = Component.translatable("screen.intelligentvillagers.marketplace.buy_button");
            graphics.drawCenteredString(font, buyText, btnX + 30, btnY + 5, 0xFFFFFF);
        }

        // Scroll indicator
        if (listingIds.size() > visibleCount) {
            // Shows the visible range counted from 1; for example, offset 0 with 7 rows and 20
            // listings prints "1-7 / 20".
            graphics.drawString(font, "§7" + (scrollOffset + 1) + "-" + endIndex + " / " + listingIds.size(),
                    leftPos + imageWidth - pad - 28 - 60, listTop - 12, 0x888888, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // First check if clicking on suggestions
        if (showCreateListing && handleSuggestionClick(mouseX, mouseY)) {
            // The dropdown overlaps the quantity and price fields, so a click on a suggestion is
            // consumed here before any widget can receive it.
            return true;
        }
        
        if (showCreateListing) {
            // When creating listing, let the standard UI handle clicks
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Repeats the row and buy-button geometry of renderListings to find which visible row's
        // buy area contains the cursor.
        List<String> listingIds = menu.getListingIds();

        final int pad = 10;
        int listTop = topPos + 85;
        int listBottom = topPos + imageHeight - pad;
        int rowH = 26;
        int visibleCount = (listBottom - listTop) / rowH;

        int endIndex = Math.min(scrollOffset + visibleCount, listingIds.size());
        for (int i = scrollOffset; i < endIndex && i < listingIds.size(); i++) {
            int yPos = listTop + (i - scrollOffset) * rowH;

            int btnX = leftPos + imageWidth - pad - 28 - 65;
            int btnY = yPos + 4;

            if (mouseX >= btnX && mouseX <= btnX + 60 && mouseY >= btnY && mouseY <= btnY + 18) {
                // A hit records the row and rebuilds the screen, so init adds the purchase dialog
                // widgets for that row.
                selectedListingIndex = i;
                showPurchaseDialog = true;
                clearWidgets();
                init();
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // First check if scrolling suggestions
        if (showCreateListing && !itemSuggestions.isEmpty() && createItemIdBox != null && createItemIdBox.isFocused()) {
            // When the wheel is over the dropdown, it moves the suggestion window by one entry,
            // clamped to 0 through the count minus MAX_SUGGESTIONS; for example, 20 suggestions
            // allow offsets 0 to 12.
            int panelW = Math.min(350, imageWidth - 60);
            int dropdownX = leftPos + (imageWidth - panelW) / 2 + 15;
            int dropdownY = topPos + 90 + 48;
            int dropdownWidth = panelW - 30;
            int visibleCount = Math.min(MAX_SUGGESTIONS, itemSuggestions.size());
            int itemHeight = 18;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + visibleCount * itemHeight) {
                int maxScroll = Math.max(0, itemSuggestions.size() - MAX_SUGGESTIONS);
                if (scrollY > 0) {
                    suggestionScrollOffset = Math.max(0, suggestionScrollOffset - 1);
                } else if (scrollY < 0) {
                    suggestionScrollOffset = Math.min(maxScroll, suggestionScrollOffset + 1);
                }
                return true;
            }
        }
        
        if (showCreateListing) {
            // When creating listing, let standard UI handle scrolling
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        // Outside the create form, the wheel scrolls the listings one row per notch wherever the
        // cursor is, and the event is always reported as handled.
        if (scrollY > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (scrollY < 0) {
            scrollOffset = Math.min(getMaxScroll(), scrollOffset + 1);
        }
        return true;
    }

    /**
     * Largest scrollOffset that still fills the view; for example, 20 listings with 7 visible rows
     * gives 13, and fewer listings than rows gives 0.
     */
    private int getMaxScroll() {
        final int pad = 10;
        int listTop = topPos + 85;
        int listBottom = topPos + imageHeight - pad;
        int visibleCount = (listBottom - listTop) / 26;
        return Math.max(0, menu.getListingIds().size() - visibleCount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle input for focused fields
        EditBox focusedInput = getFocusedEditBox();
        // While any of this screen's text boxes has focus, every key is consumed here. Keys bound
        // elsewhere, such as the inventory key that closes container screens, reach only the box.
        if (focusedInput != null) {
            // Handle navigation keys for suggestions
            if (showCreateListing && !itemSuggestions.isEmpty() && createItemIdBox != null && createItemIdBox.isFocused()) {
                // Same bound as the wheel scrolling of the dropdown, so keys and wheel share one
                // range.
                int maxScroll = Math.max(0, itemSuggestions.size() - MAX_SUGGESTIONS);
                if (keyCode == 264) { // DOWN arrow
                    suggestionScrollOffset = Math.min(maxScroll, suggestionScrollOffset + 1);
                    return true;
                } else if (keyCode == 265) { // UP arrow
                    suggestionScrollOffset = Math.max(0, suggestionScrollOffset - 1);
                    return true;
                } else if (keyCode == 258 || keyCode == 257) { // TAB or ENTER
                    // Picks the entry at suggestionScrollOffset, which is the top row currently
                    // shown, not the hovered row.
                    if (!itemSuggestions.isEmpty() && suggestionScrollOffset < itemSuggestions.size()) {
                        ItemSuggestion selected = itemSuggestions.get(suggestionScrollOffset);
                        createItemIdBox.setValue(selected.itemId);
                        itemSuggestions.clear();
                        lastSearchText = selected.itemId;
                        return true;
                    }
                } else if (keyCode == 256) { // ESC
                    // The first Esc only hides the suggestions, a later Esc unfocuses the field,
                    // and only with no focused box does Esc reach super and close the screen.
                    itemSuggestions.clear();
                    return true;
                }
            }
            
            // Check for exit keys
            if (keyCode == 256) { // ESC
                focusedInput.setFocused(false);
                return true;
            }
            // Let the EditBox handle the key
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Swallow other keys while a field is focused
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Handle char input for focused fields
        EditBox focusedInput = getFocusedEditBox();
        // Typed characters go straight to the focused box, whose filter decides what is accepted,
        // such as digits only in the number fields.
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Checks the boxes in a fixed order and returns the first one with focus, or null when none
     * has it.
     */
    private EditBox getFocusedEditBox() {
        if (searchBox != null && searchBox.isFocused()) return searchBox;
        if (createItemIdBox != null && createItemIdBox.isFocused()) return createItemIdBox;
        if (createQuantityBox != null && createQuantityBox.isFocused()) return createQuantityBox;
        if (createPriceBox != null && createPriceBox.isFocused()) return createPriceBox;
        if (createExpirationBox != null && createExpirationBox.isFocused()) return createExpirationBox;
        if (purchaseQuantityBox != null && purchaseQuantityBox.isFocused()) return purchaseQuantityBox;
        return null;
    }

    private void requestSync() {
        // Only the category buttons change selectedCategory, and they cover the first five values,
        // so this index stays within values().
        MarketplaceCategory category = MarketplaceCategory.values()[selectedCategory];
        // Captures the current box text so the next init can restore it.
        searchQuery = searchBox != null ? searchBox.getValue() : "";
        // Sends the category id and query together with two zero arguments and the fixed sort key
        // "price_asc".
        PacketDistributor.sendToServer(
                new MarketplaceRequestSyncC2S(category.getId(), searchQuery, 0, 0, "price_asc"));
    }
}
