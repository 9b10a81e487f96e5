package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.client.minimap.ChunkSelectionManager;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.CityExpansionPurchaseC2S;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Full-Screen Map GUI for City Expansion
 * - Map fills entire screen
 * - Uses UnifiedMapRenderer for chunk grid
 * - Left click + drag = pan state
 * - Right click = select chunk (if adjacent) or deselect it if already selected
 * - Shift + right click = deselect only
 */
public class CityExpansionScreen extends Screen {

    private final MinimapManager manager;
    private final UnifiedMapRenderer mapRenderer;
    private final ChunkSelectionManager selectionManager;
    private final BlockPos tablePos;

    // Map scale in blocks per screen pixel
    private static final int BLOCKS_PER_PIXEL = 1;

    // Map panning offset (in blocks from player)
    private double offsetX = 0;
    private double offsetZ = 0;

    // Map dragging state
    private boolean isDragging = false;
    private double lastMouseX = 0;
    private double lastMouseY = 0;

    // Currently hovered chunk
    private ChunkPos hoveredChunk = null;

    /** Base price per chunk. */
    private static final long BASE_PRICE = 100_000L;

    /** UI button referencing the bottom-right purchase button. */
    private Button buyButton;

    /** Current error message to show to the player (null if none). */
    private String errorMessage = null;

    /** Timestamp when error message was shown (for auto-dismiss). */
    private long errorMessageTime = 0;

    /** How long to show error messages (ms). */
    private static final long ERROR_MESSAGE_DURATION = 3000;

    /** Current success message to show to the player (null if none). */
    private String successMessage = null;

    /** Timestamp when success message was shown (for auto-dismiss). */
    private long successMessageTime = 0;

    /** How long to show success messages (ms). */
    private static final long SUCCESS_MESSAGE_DURATION = 2000;

    /**
     * cityOrigin is accepted but never stored.
     */
    public CityExpansionScreen(BlockPos tablePos, BlockPos cityOrigin) {
        super(Component.translatable("screen.intelligentvillagers.city_expansion.title"));
        this.tablePos = tablePos;

        // Initialize map systems
        this.manager = MinimapManager.getInstance();
        // Pass alliance manager for coloring - used by UnifiedMapRenderer
        this.mapRenderer = new UnifiedMapRenderer(manager, DiplomacyManager.getAllianceManager());
        this.selectionManager = ChunkSelectionManager.getInstance();

        // Clear previous selections so map starts empty with no green chunks
        this.selectionManager.clearSelection();

        // Notify server that map is open
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));
    }

    @Override
    protected void init() {
        super.init();
        // Bottom-right purchase button
        int btnW = 160;
        int btnH = 20;
        this.buyButton = this.addRenderableWidget(
                Button.builder(Component.literal(""), b -> purchaseSelectedChunks())
                        .bounds(this.width - btnW - 10, this.height - 30, btnW, btnH)
                        .build()
        );
        // Initialize text
        updateBuyButtonLabel();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Skip default background blur
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent dark overlay
        g.fill(0, 0, this.width, this.height, 0xC0000000);

        Minecraft mc = Minecraft.getInstance();
        // Without a player or level, only the overlay and widgets are drawn, and hoveredChunk
        // keeps its last value.
        if (mc.player == null || mc.level == null) {
            super.render(g, mouseX, mouseY, partialTick);
            return;
        }

        // Render the map (fills entire screen)
        renderMap(g, mc, partialTick, mouseX, mouseY);

        // Draw UI overlays
        renderUI(g, mouseX, mouseY);

        // Discount panel overlay
        renderDiscountPanel(g);

        // Update button label to reflect current totals
        updateBuyButtonLabel();

        // Let buttons render (including hover states)
        super.render(g, mouseX, mouseY, partialTick);

        // Render error message on top of everything
        renderErrorMessage(g);

        // Render success message on top of everything
        renderSuccessMessage(g);
    }

    /**
     * Render the map background and chunk grid.
     * Map fills entire screen, all chunks visible.
     */
    private void renderMap(GuiGraphics g, Minecraft mc, float partialTick, int mouseX, int mouseY) {
        Player player = mc.player;
        Level level = mc.level;
        if (player == null || level == null) return;

        // Center of screen
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Update hovered chunk
        hoveredChunk = getChunkAtMouse(mouseX, mouseY, centerX, centerY);

        // Use unified map renderer in COUNTRY_SELLER mode
        mapRenderer.render(g, UnifiedMapRenderer.RenderMode.COUNTRY_SELLER,
                0, 0, this.width, this.height, 1.0f);
    }

    /**
     * Render UI elements over the map.
     */
    private void renderUI(GuiGraphics g, int mouseX, int mouseY) {
        // Title
        String titleText = this.title.getString();
        int titleW = this.font.width(titleText);
        int titleX = (this.width / 2) - (titleW / 2);
        g.fill(titleX - 5, 8, titleX + titleW + 5, 20, 0xAA000000);
        g.drawString(this.font, this.title, titleX, 10, 0xFFFFFF, true);

        // Instructions
        String instruction = Component.translatable("screen.intelligentvillagers.city_expansion.instruction").getString();
        int instrW = this.font.width(instruction);
        g.fill(8, this.height - 50, 12 + instrW, this.height - 10, 0xAA000000);
        g.drawString(this.font, instruction, 10, this.height - 48, 0xCCCCCC, true);

        // Selection info
        int count = selectionManager.getSelectionCount();
        long price = calculateClientPrice(count);
        long balance = ClientBalanceCache.getBalance();

        int tier = discountTier(count);
        String selectionInfo;
        if (tier > 0) {
            selectionInfo = Component.translatable("screen.intelligentvillagers.city_expansion.selection_info_discount",
                    count, OnlineSafeCurrencyV39.format(price), tier).getString();
        } else {
            selectionInfo = Component.translatable("screen.intelligentvillagers.city_expansion.selection_info",
                    count, OnlineSafeCurrencyV39.format(price)).getString();
        }
        g.drawString(this.font, selectionInfo, 10, this.height - 32, 0xFFFF99, true);

        // Balance
        String balanceStr = Component.translatable("screen.intelligentvillagers.city_expansion.balance",
                OnlineSafeCurrencyV39.format(balance)).getString();
        g.drawString(this.font, balanceStr, 10, this.height - 20, 0xAAAAAA, true);

        // Legend
        int legendY = 30;
        g.fill(8, legendY - 2, 200, legendY + 38, 0xAA000000);

        // Get player's own color
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            int pc = DiplomacyManager.getPlayerColor(mc.player.getUUID());
            String label = Component.translatable("screen.intelligentvillagers.country_seller.your_color").getString();
            g.drawString(this.font, label, 10, legendY, 0xFFFFFF, true);
            // The color is ORed with full alpha so a color returned without alpha bits still draws
            // opaque.
            g.fill(10 + this.font.width(label), legendY, 10 + this.font.width(label) + 10, legendY + 10, 0xFF000000 | pc);
        }
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.country_seller.colored_owned").getString(), 10, legendY + 12, 0xCCCCCC, true);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.country_seller.green_selected").getString(), 10, legendY + 24, 0x00FF00, true);

        // Hovered chunk info - different messages for different chunk types
        if (hoveredChunk != null && mc.player != null) {
            boolean owned = ChunkOwnership.isChunkOwned(hoveredChunk);
            boolean mine = ChunkOwnership.isChunkOwnedBy(hoveredChunk, mc.player.getUUID());
            boolean selected = selectionManager.isSelected(hoveredChunk);
            boolean adj = isAdjacentToPlayerArea(hoveredChunk, mc.player.getUUID());

            String info;
            int color;

            // The checks run in priority order: selected comes first, then owned by you, then
            // owned by others, then adjacent.
            if (selected) {
                // Green chunk - selected for purchase
                info = Component.translatable("screen.intelligentvillagers.country_seller.hover_selected",
                        hoveredChunk.x, hoveredChunk.z).getString();
                color = 0x00FF00;
            } else if (mine) {
                // Player already owns this chunk
                info = Component.translatable("screen.intelligentvillagers.country_seller.hover_yours",
                        hoveredChunk.x, hoveredChunk.z).getString();
                color = 0x00FF00;
            } else if (owned) {
                // Chunk belongs to someone else - already sold, cannot buy
                info = Component.translatable("screen.intelligentvillagers.country_seller.hover_sold",
                        hoveredChunk.x, hoveredChunk.z).getString();
                color = 0xFF0000;
            } else if (adj) {
                // Chunk is available and adjacent - can be purchased
                info = Component.translatable("screen.intelligentvillagers.city_expansion.hover_adjacent",
                        hoveredChunk.x, hoveredChunk.z).getString();
                color = 0xFFFF00;
            } else {
                // Chunk is available but not adjacent to your area
                info = Component.translatable("screen.intelligentvillagers.city_expansion.hover_not_adjacent",
                        hoveredChunk.x, hoveredChunk.z).getString();
                color = 0xAAAAAA;
            }

            int infoW = this.font.width(info);
            int infoX = mouseX + 10;
            int infoY = mouseY - 10;
            // Kept inside the right edge by shifting left; the left edge is not clamped, so a
            // tooltip wider than the screen can go off the left side.
            if (infoX + infoW + 5 > this.width) infoX = this.width - infoW - 5;
            if (infoY < 0) infoY = 0;
            g.fill(infoX - 3, infoY - 2, infoX + infoW + 3, infoY + this.font.lineHeight + 2, 0xAA000000);
            g.drawString(this.font, info, infoX, infoY, color, true);
        }
    }

    /**
     * Render discount tiers panel (per city chunk purchase).
     */
    private void renderDiscountPanel(GuiGraphics g) {
        // Anchor to top-right
        int boxW = 220;
        int boxX = this.width - boxW - 10;
        int boxY = 30;
        int lineH = 12;

        String header = Component.translatable("screen.intelligentvillagers.city_expansion.discount_header").getString();
        String line1 = Component.translatable("screen.intelligentvillagers.city_expansion.discount_1").getString();
        String line5 = Component.translatable("screen.intelligentvillagers.city_expansion.discount_5").getString();
        String line10 = Component.translatable("screen.intelligentvillagers.city_expansion.discount_10").getString();
        String line50 = Component.translatable("screen.intelligentvillagers.city_expansion.discount_50").getString();

        int lines = 5;
        // 8 px top padding, five 12 px rows and 4 px bottom padding give a 72 px panel.
        int boxH = 8 + lines * lineH + 4;

        // Background
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xCC1A1A1A);
        // Border-ish accent
        g.fill(boxX, boxY, boxX + boxW, boxY + 2, 0xFFFFD700);
        g.fill(boxX, boxY + boxH - 2, boxX + boxW, boxY + boxH, 0xFFFFD700);

        // Highlight current tier based on selection count
        int count = selectionManager.getSelectionCount();
        int ty = boxY + 6;

        g.drawString(this.font, header, boxX + 6, ty, 0xFFD700, true);
        ty += lineH;
        // Tiers are highlighted only on an exact count, the same as the pricing rule; 6 or 49
        // selected chunks highlight nothing.
        g.drawString(this.font, line1, boxX + 6, ty, (count == 1) ? 0xFFFFFF : 0xAAAAAA, true);
        ty += lineH;
        g.drawString(this.font, line5, boxX + 6, ty, (count == 5) ? 0x00FF00 : 0xCCCCCC, true);
        ty += lineH;
        g.drawString(this.font, line10, boxX + 6, ty, (count == 10) ? 0x00FF00 : 0xCCCCCC, true);
        ty += lineH;
        g.drawString(this.font, line50, boxX + 6, ty, (count == 50) ? 0x00FF00 : 0xCCCCCC, true);
    }

    /**
     * Updates the bottom-right button label to reflect the number of selected chunks and total price.
     */
    private void updateBuyButtonLabel() {
        // init runs after the constructor, so render can reach this before the button exists.
        if (buyButton == null) return;
        int count = selectionManager.getSelectionCount();
        long price = calculateClientPrice(count);
        Component label;
        if (count == 0) {
            label = Component.translatable("screen.intelligentvillagers.city_expansion.buy_disabled");
        } else {
            label = Component.translatable("screen.intelligentvillagers.city_expansion.buy_button", count, OnlineSafeCurrencyV39.format(price));
        }
        buyButton.setMessage(label);
        // An empty selection disables the button; purchaseSelectedChunks still rejects an empty
        // set on its own.
        buyButton.active = (count > 0);
    }

    /**
     * Render error message in center of screen (auto-dismisses after timeout).
     */
    private void renderErrorMessage(GuiGraphics g) {
        if (errorMessage == null) return;

        // Auto-dismiss after timeout
        if (System.currentTimeMillis() - errorMessageTime >= ERROR_MESSAGE_DURATION) {
            errorMessage = null;
            return;
        }

        // Calculate position (center of screen)
        int msgW = this.font.width(errorMessage);
        int msgX = (this.width / 2) - (msgW / 2);
        int msgY = (this.height / 2) - 20;

        // Draw background (red tint for error)
        g.fill(msgX - 10, msgY - 10, msgX + msgW + 10, msgY + this.font.lineHeight + 10, 0xCC330000);
        g.fill(msgX - 11, msgY - 11, msgX + msgW + 11, msgY - 10, 0xFFFF0000); // Top border
        g.fill(msgX - 11, msgY + this.font.lineHeight + 10, msgX + msgW + 11, msgY + this.font.lineHeight + 11, 0xFFFF0000); // Bottom border
        g.fill(msgX - 11, msgY - 10, msgX - 10, msgY + this.font.lineHeight + 10, 0xFFFF0000); // Left border
        g.fill(msgX + msgW + 10, msgY - 10, msgX + msgW + 11, msgY + this.font.lineHeight + 10, 0xFFFF0000); // Right border

        // Draw text
        g.drawString(this.font, errorMessage, msgX, msgY, 0xFFFFFF, true);
    }

    /**
     * Render success message in center of screen (auto-dismisses after timeout).
     */
    private void renderSuccessMessage(GuiGraphics g) {
        if (successMessage == null) return;

        // Auto-dismiss after timeout
        if (System.currentTimeMillis() - successMessageTime >= SUCCESS_MESSAGE_DURATION) {
            successMessage = null;
            return;
        }

        // Calculate position (center of screen)
        int msgW = this.font.width(successMessage);
        int msgX = (this.width / 2) - (msgW / 2);
        int msgY = (this.height / 2) - 20;

        // Draw background (green tint for success)
        g.fill(msgX - 10, msgY - 10, msgX + msgW + 10, msgY + this.font.lineHeight + 10, 0xCC003300);
        g.fill(msgX - 11, msgY - 11, msgX + msgW + 11, msgY - 10, 0xFF00FF00); // Top border
        g.fill(msgX - 11, msgY + this.font.lineHeight + 10, msgX + msgW + 11, msgY + this.font.lineHeight + 11, 0xFF00FF00); // Bottom border
        g.fill(msgX - 11, msgY - 10, msgX - 10, msgY + this.font.lineHeight + 10, 0xFF00FF00); // Left border
        g.fill(msgX + msgW + 10, msgY - 10, msgX + msgW + 11, msgY + this.font.lineHeight + 10, 0xFF00FF00); // Right border

        // Draw text
        g.drawString(this.font, successMessage, msgX, msgY, 0xFFFFFF, true);
    }

    /**
     * Show an error message to the player.
     */
    private void showError(String message) {
        // A new message replaces the current one and restarts its timer.
        this.errorMessage = message;
        this.errorMessageTime = System.currentTimeMillis();
    }

    /**
     * Show a success message to the player.
     */
    private void showSuccess(String message) {
        // A new message replaces the current one and restarts its timer.
        this.successMessage = message;
        this.successMessageTime = System.currentTimeMillis();
    }

    /**
     * Get chunk coordinates at mouse position.
     */
    private ChunkPos getChunkAtMouse(int mouseX, int mouseY, int centerX, int centerY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        double playerX = mc.player.getX();
        double playerZ = mc.player.getZ();

        // Mth.floor keeps negative world coordinates in the correct chunk. X = -1 gives chunk -1,
        // where plain truncation would give 0.
        int playerChunkX = Mth.floor(playerX / 16.0);
        int playerChunkZ = Mth.floor(playerZ / 16.0);

        // Screen pixels covered by one chunk at the current scale
        double pixelsPerChunk = 16.0 / BLOCKS_PER_PIXEL;

        // The chunk is computed from the player's chunk and the screen center only; the offsetX
        // and offsetZ pan values are not used here.
        int relativePixelX = mouseX - centerX;
        int relativePixelZ = mouseY - centerY;

        // Math.floor rather than an int cast, so a negative offset maps to the chunk on the left
        // or above. At -1 px with 16 px per chunk, the result is chunk -1, not 0.
        int cx = playerChunkX + (int) Math.floor(relativePixelX / pixelsPerChunk);
        int cz = playerChunkZ + (int) Math.floor(relativePixelZ / pixelsPerChunk);

        return new ChunkPos(cx, cz);
    }

    /**
     * Check if a chunk is adjacent to player's owned area or to a selected chunk.
     */
    private boolean isAdjacentToPlayerArea(ChunkPos chunk, UUID playerUUID) {
        // Only the four edge neighbours count; a chunk that touches the area only at a corner is
        // not adjacent.
        ChunkPos[] neighbors = {
                new ChunkPos(chunk.x + 1, chunk.z),
                new ChunkPos(chunk.x - 1, chunk.z),
                new ChunkPos(chunk.x, chunk.z + 1),
                new ChunkPos(chunk.x, chunk.z - 1)
        };

        for (ChunkPos n : neighbors) {
            if (ChunkOwnership.isChunkOwnedBy(n, playerUUID)) return true;
            // A selected neighbour also counts, so a chain of selected chunks can grow outward
            // from owned land one step at a time.
            if (selectionManager.isSelected(n)) return true;
        }
        return false;
    }

    /** Returns the discount tier label for a given count. */
    private static int discountTier(int count) {
        // The tier number matches the price table: 5 chunks save 5%, 10 save 9% and 50 save 16%. A
        // count between tiers gets 0, so no discount is shown. Keep this switch and
        // calculateClientPrice in step.
        return switch (count) {
            case 5 -> 5;
            case 10 -> 9;
            case 50 -> 16;
            default -> 0;
        };
    }

    /** Calculates the client-side price for the selected count. */
    private static long calculateClientPrice(int count) {
        // Base price per chunk
        long pricePerChunk = BASE_PRICE;

        // Exact discounted prices for punctual counts
        return switch (count) {
            // Fixed totals for exactly 5, 10 and 50 chunks; every other count is charged linearly.
            // With a 100,000 base: 5 costs 475,000 instead of 500,000, 10 costs 910,000 instead of
            // 1,000,000, and 50 costs 4,200,000 instead of 5,000,000. So 6 chunks (600,000) costs
            // more than 5, and 11 chunks (1,100,000) costs more than 10.
            case 5 -> (long) (pricePerChunk * 4.75d);
            case 10 -> (long) (pricePerChunk * 9.10d);
            case 50 -> (long) (pricePerChunk * 42.00d);
            // count is widened to long before the multiply, so large selections do not overflow
            // int arithmetic.
            default -> count * pricePerChunk;
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Check buttons first - if button handled the click, don't process it as map interaction
            if (super.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            // Left click = start drag
            isDragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }

        if (button == 1) {
            // Right click = select or deselect chunk
            if (hoveredChunk == null) return true;

            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return true;

            UUID playerUUID = mc.player.getUUID();

            // The Shift path only removes chunks and never adds one, even when the hovered chunk
            // could be bought.
            if (hasShiftDown()) {
                // Shift+Right click = quick deselect (if selected)
                if (selectionManager.isSelected(hoveredChunk)) {
                    selectionManager.removeChunk(hoveredChunk);
                    showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.chunk_deselected").getString());
                }
                return true;
            }

            // Check if already selected -> deselect
            if (selectionManager.isSelected(hoveredChunk)) {
                selectionManager.removeChunk(hoveredChunk);
                showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.chunk_deselected").getString());
                return true;
            }

            // If owned = cannot buy (already sold)
            if (ChunkOwnership.isChunkOwned(hoveredChunk)) {
                showError(Component.translatable("screen.intelligentvillagers.country_seller.chunk_already_sold").getString());
                return true;
            }

            // Check if adjacent - can only select chunks that can be bought
            if (!isAdjacentToPlayerArea(hoveredChunk, playerUUID)) {
                showError(Component.translatable("screen.intelligentvillagers.city_expansion.not_adjacent").getString());
                return true;
            }

            selectionManager.addChunk(hoveredChunk);
            showSuccess(Component.translatable("screen.intelligentvillagers.city_expansion.chunk_added",
                    selectionManager.getSelectionCount()).getString());
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            isDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDragging && button == 0) {
            double deltaX = mouseX - lastMouseX;
            double deltaY = mouseY - lastMouseY;
            // The offset moves opposite to the mouse, so the map follows the cursor. The offset is
            // stored in blocks: pixels times BLOCKS_PER_PIXEL.
            offsetX -= deltaX * BLOCKS_PER_PIXEL;
            offsetZ -= deltaY * BLOCKS_PER_PIXEL;
            // The anchor is reset on every step, so each step adds only the motion since the
            // previous event.
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Returning false lets the scroll event fall through to other handlers.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Map zoom disabled
        return false;
    }

    private void purchaseSelectedChunks() {
        // The price here is the same client-side estimate shown on screen, checked against the
        // cached balance. It only screens the request before it is sent.
        Set<ChunkPos> selected = selectionManager.getSelectedChunks();
        if (selected.isEmpty()) {
            showError(Component.translatable("screen.intelligentvillagers.country_seller.no_chunks_selected").getString());
            return;
        }

        // Calculate price before sending
        long price = calculateClientPrice(selected.size());
        long balance = ClientBalanceCache.getBalance();

        // Check if player can afford before sending purchase request
        if (balance < price) {
            long missing = price - balance;
            showError(Component.translatable("screen.intelligentvillagers.country_seller.insufficient_funds",
                    OnlineSafeCurrencyV39.format(price),
                    OnlineSafeCurrencyV39.format(missing)).getString());
            return;
        }

        // The set is copied into a list because the selection is cleared right after the send.
        List<ChunkPos> chunksToSend = new ArrayList<>(selected);
        PacketDistributor.sendToServer(
                new CityExpansionPurchaseC2S(chunksToSend)
        );

        // Read before clearSelection, which empties the shared selection.
        int count = selected.size();
        selectionManager.clearSelection();

        // The screen is closed on the next line, so this message has no later frame to show on.
        showSuccess(Component.translatable("screen.intelligentvillagers.country_seller.purchase_success", count).getString());

        // Close screen on purchase, through onClose so the server hears the map is closed
        onClose();
    }

    /**
     * Clears the shared selection, reports the map as closed and empties the entity position
     * cache. Without this, state would leak into the next map that opens.
     */
    @Override
    public void onClose() {
        // Clear selections on close
        selectionManager.clearSelection();
        // Notify server that map is closed
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));
        // Clear entity position cache when map closes
        CityEntityPositionCache.clear();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
