/*
 * Shows a scrollable checklist of the given pack files, all ticked at first, and lets the player
 * toggle rows, tick or untick everything, or install the ticked files. Install hands the ticked
 * files to SubscriptionDownloadManager, cleans its temp files and returns to the previous screen;
 * Cancel and Esc clean up and return as well. The list geometry (top at y=50, height `height -
 * 120`, width `min(600, width - 40)`, centred) is worked out separately in init, render,
 * mouseClicked and mouseDragged, so all four must be changed together. init sets maxScroll, and
 * the wheel and scrollbar drag keep scrollOffset between 0 and maxScroll.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.subscription.SubscriptionDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen for selecting which resource packs to install after download
 * Provides a UI with checkboxes, a scrollable list, and select all/deselect all/install buttons
 */
public class ResourcePackSelectorScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourcePackSelectorScreen.class);

    private final Screen previousScreen;
    private final List<File> availablePacks;
    /**
     * The constructor puts a key for every pack, so renderPackItem and mouseClicked can unbox
     * `get` directly; a File without a key would throw a NullPointerException there. Equal File
     * entries in the list share one key, so toggling either row flips both.
     */
    private final Map<File, Boolean> selectedPacks = new HashMap<>();
    
    // UI Constants
    private static final int ITEM_HEIGHT = 24;
    private static final int ITEM_SPACING = 2;
    private static final int CHECKBOX_SIZE = 16;
    private static final int PADDING = 10;
    
    // Colors
    private static final int COLOR_BG = 0xC0101010;
    /**
     * ARGB colours with alpha 0xFF are fully opaque, unlike COLOR_BG, whose 0xC0 alpha lets the
     * background show through.
     */
    private static final int COLOR_ITEM_BG = 0xFF2A2A2A;
    private static final int COLOR_ITEM_HOVER = 0xFF3A3A3A;
    private static final int COLOR_SELECTED = 0xFF4A4A4A;
    private static final int COLOR_CHECKBOX = 0xFF00AA00;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TITLE = 0xFFFFD700;
    
    // Scrolling
    private int scrollOffset = 0;
    /**
     * Set only in init(), from the screen height at that time; 0 means everything fits, so no
     * scrollbar is drawn and scrolling stays at 0.
     */
    private int maxScroll = 0;
    private boolean isDraggingScrollbar = false;
    /**
     * Cleared and set again on every frame in render().
     */
    private File hoveredPack = null;

    /**
     * Every pack starts ticked, so Install works at once without any clicks.
     */
    public ResourcePackSelectorScreen(Screen previousScreen, List<File> availablePacks) {
        super(Component.translatable("screen.intelligentvillagers.resource_pack.title"));
        this.previousScreen = previousScreen;
        this.availablePacks = availablePacks;
        
        // Initialize all packs as selected by default
        for (File pack : availablePacks) {
            selectedPacks.put(pack, true);
        }
    }

    @Override
    protected void init() {
        super.init();
        
        // Calculate layout
        int listHeight = height - 120;
        // Each row takes 26 px including the gap. Example: 10 packs at height 300 gives listHeight
        // 180 and contentHeight 260, so maxScroll is 80.
        int contentHeight = availablePacks.size() * (ITEM_HEIGHT + ITEM_SPACING);
        maxScroll = Math.max(0, contentHeight - listHeight);
        
        // Bottom buttons
        int buttonY = height - 35;
        int buttonWidth = 100;
        int buttonSpacing = 10;
        int totalButtonWidth = buttonWidth * 3 + buttonSpacing * 2;
        // Centres the three bottom buttons. Their combined width is 3*100 + 2*10 = 320, so a 480
        // px wide screen gives startX 80.
        int startX = (width - totalButtonWidth) / 2;
        
        // Select All button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.resource_pack.select_all"),
            button -> selectAll()
        ).pos(startX, buttonY).size(buttonWidth, 20).build());
        
        // Deselect All button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.resource_pack.deselect_all"),
            button -> deselectAll()
        ).pos(startX + buttonWidth + buttonSpacing, buttonY).size(buttonWidth, 20).build());
        
        // Install button
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.resource_pack.install"),
            button -> installSelected()
        ).pos(startX + (buttonWidth + buttonSpacing) * 2, buttonY).size(buttonWidth, 20).build());
        
        // Cancel button (top right)
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.common.cancel"),
            button -> onClose()
        ).pos(width - 80, 10).size(70, 20).build());
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Render background
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Darkens whatever the vanilla background call just drew with the partly transparent
        // COLOR_BG.
        graphics.fill(0, 0, width, height, COLOR_BG);
        
        // Title
        String title = "Select Resource Packs to Install";
        int titleX = (width - font.width(title)) / 2;
        graphics.drawString(font, title, titleX, 15, COLOR_TITLE, true);
        
        // Subtitle with count
        long selectedCount = selectedPacks.values().stream().filter(b -> b).count();
        // "§7" is the Minecraft formatting code for grey text.
        String subtitle = String.format("§7%d of %d packs selected", selectedCount, availablePacks.size());
        int subtitleX = (width - font.width(subtitle)) / 2;
        graphics.drawString(font, subtitle, subtitleX, 30, 0xAAAAAA, false);
        
        // Content area
        int listY = 50;
        int listHeight = height - 120;
        int listWidth = Math.min(600, width - 40);
        int listX = (width - listWidth) / 2;
        
        // Draw list background
        graphics.fill(listX - 5, listY - 5, listX + listWidth + 5, listY + listHeight + 5, 0xFF1A1A1A);
        
        // Enable scissor for scrollable content
        graphics.enableScissor(listX, listY, listX + listWidth, listY + listHeight);
        
        // Render pack entries
        hoveredPack = null;
        // Rows start scrollOffset pixels above the list top. The test below keeps any row that
        // overlaps the list, even in part, and the scissor trims the overhang.
        int y = listY - scrollOffset;
        for (File pack : availablePacks) {
            if (y + ITEM_HEIGHT >= listY && y <= listY + listHeight) {
                // The row's bounds are clamped to the visible list, so a half-hidden row only
                // counts as hovered over its visible part.
                boolean isHovered = mouseX >= listX && mouseX <= listX + listWidth &&
                                   mouseY >= Math.max(listY, y) && mouseY <= Math.min(listY + listHeight, y + ITEM_HEIGHT);
                
                if (isHovered) {
                    hoveredPack = pack;
                }
                
                renderPackItem(graphics, pack, listX, y, listWidth, isHovered);
            }
            y += ITEM_HEIGHT + ITEM_SPACING;
        }
        
        graphics.disableScissor();
        
        // Render scrollbar if needed
        if (maxScroll > 0) {
            renderScrollbar(graphics, listX + listWidth + 10, listY, listHeight);
        }
        
        // Instructions text
        String instructions = "§7" + Component.translatable("screen.intelligentvillagers.resource_pack.instructions").getString();
        graphics.drawString(font, instructions, 10, height - 60, 0x888888, false);
        
        // Draws the buttons last so they sit on top of the list. Because renderBackground is
        // emptied below, this call does not paint over the list.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn at the start of render(), beneath the list.
    }

    private void renderPackItem(net.minecraft.client.gui.GuiGraphics graphics, File pack, int x, int y, int width, boolean isHovered) {
        // Unboxes the map entry; the key must exist (see selectedPacks).
        boolean isSelected = selectedPacks.get(pack);
        
        // Background
        int bgColor = isHovered ? COLOR_ITEM_HOVER : (isSelected ? COLOR_SELECTED : COLOR_ITEM_BG);
        graphics.fill(x, y, x + width, y + ITEM_HEIGHT, bgColor);
        
        // Checkbox
        int checkboxX = x + 10;
        // Centres the checkbox vertically: (24 - 16) / 2 = 4 px from the row top.
        int checkboxY = y + (ITEM_HEIGHT - CHECKBOX_SIZE) / 2;
        
        // Border
        graphics.fill(checkboxX, checkboxY, checkboxX + CHECKBOX_SIZE, checkboxY + CHECKBOX_SIZE, 0xFF000000);
        graphics.fill(checkboxX + 1, checkboxY + 1, checkboxX + CHECKBOX_SIZE - 1, checkboxY + CHECKBOX_SIZE - 1, 0xFF555555);
        
        // Checkmark
        if (isSelected) {
            graphics.fill(checkboxX + 3, checkboxY + 3, checkboxX + CHECKBOX_SIZE - 3, checkboxY + CHECKBOX_SIZE - 3, COLOR_CHECKBOX);
        }
        
        // Pack name
        String packName = pack.getName();
        // Remove .zip extension for display
        if (packName.endsWith(".zip")) {
            // Drops the four characters of ".zip".
            packName = packName.substring(0, packName.length() - 4);
        }
        
        graphics.drawString(font, packName, x + 35, y + 8, COLOR_TEXT, false);
        
        // File size
        long sizeKB = pack.length() / 1024;
        String sizeText = String.format("§7%d KB", sizeKB);
        graphics.drawString(font, sizeText, x + width - 60, y + 8, 0xAAAAAA, false);
    }
    
    private void renderScrollbar(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int height) {
        int scrollbarWidth = 6;
        
        // Background
        graphics.fill(x, y, x + scrollbarWidth, y + height, COLOR_ITEM_BG);
        
        // Thumb
        if (maxScroll > 0) {
            // The thumb's share of the track equals the visible share of the content, with a floor
            // of 20 px. Example: height 180 and maxScroll 80 give 180*180/260 = 124 px.
            int thumbHeight = Math.max(20, (int)((float)height * height / (height + maxScroll)));
            // The thumb moves in step with the scroll. Continuing the example, scrollOffset 40
            // gives 40/80 * (180-124) = 28 px below the track top.
            int thumbY = y + (int)((float)scrollOffset / maxScroll * (height - thumbHeight));
            
            int thumbColor = isDraggingScrollbar ? 0xFF888888 : 0xFF555555;
            graphics.fill(x, thumbY, x + scrollbarWidth, thumbY + thumbHeight, thumbColor);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left mouse button (0) toggles rows or grabs the scrollbar.
        if (button == 0) {
            int listY = 50;
            int listHeight = height - 120;
            int listWidth = Math.min(600, width - 40);
            int listX = (width - listWidth) / 2;
            
            // Check if clicking on pack item
            if (mouseX >= listX && mouseX <= listX + listWidth &&
                mouseY >= listY && mouseY <= listY + listHeight) {
                
                // Find which item was clicked
                int y = listY - scrollOffset;
                for (File pack : availablePacks) {
                    // Uses the same clamped row bounds as the hover test in render. A click in the
                    // 2 px gap between rows matches no row and falls through.
                    if (mouseY >= Math.max(listY, y) && mouseY <= Math.min(listY + listHeight, y + ITEM_HEIGHT)) {
                        // Toggle selection
                        selectedPacks.put(pack, !selectedPacks.get(pack));
                        return true;
                    }
                    y += ITEM_HEIGHT + ITEM_SPACING;
                }
            }
            
            // Check if clicking on scrollbar
            if (maxScroll > 0) {
                int scrollbarX = listX + listWidth + 10;
                // Matches where render puts the 6 px track: 10 px right of the list. A click
                // anywhere on the track starts a drag; the thumb does not jump to the click point.
                if (mouseX >= scrollbarX && mouseX <= scrollbarX + 6 &&
                    mouseY >= listY && mouseY <= listY + listHeight) {
                    isDraggingScrollbar = true;
                    return true;
                }
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            isDraggingScrollbar = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar && button == 0) {
            int listHeight = height - 120;
            // One full list height of mouse travel scrolls through all of maxScroll. Example:
            // listHeight 180 and maxScroll 80 turn a 9 px drag into 4 px of scroll, clamped to
            // 0..maxScroll.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset + dragY * maxScroll / listHeight));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double scrolled) {
        // Each wheel step moves 20 px; a positive `scrolled` (wheel up) lowers the offset. The
        // result is clamped to 0..maxScroll and the event is always consumed.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - scrolled * 20));
        return true;
    }

    private void selectAll() {
        for (File pack : availablePacks) {
            selectedPacks.put(pack, true);
        }
    }

    private void deselectAll() {
        for (File pack : availablePacks) {
            selectedPacks.put(pack, false);
        }
    }

    /**
     * Builds the list from the map, not from availablePacks, so install order follows HashMap
     * iteration. With nothing ticked it only logs a warning and the screen stays open. If
     * installing throws, the error is logged and the screen stays open without cleaning temp
     * files.
     */
    private void installSelected() {
        List<File> selected = new ArrayList<>();
        for (Map.Entry<File, Boolean> entry : selectedPacks.entrySet()) {
            if (entry.getValue()) {
                selected.add(entry.getKey());
            }
        }
        
        if (selected.isEmpty()) {
            LOGGER.warn("No resource packs selected for installation");
            return;
        }
        
        try {
            SubscriptionDownloadManager.installResourcePacks(selected);
            LOGGER.info("Successfully installed {} resource packs", selected.size());
            
            // Clean up temp files
            SubscriptionDownloadManager.cleanupTempFiles();
            
            // Return to previous screen
            minecraft.setScreen(previousScreen);
        } catch (Exception e) {
            LOGGER.error("Failed to install resource packs", e);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Clean up temp files before closing
        SubscriptionDownloadManager.cleanupTempFiles();
        minecraft.setScreen(previousScreen);
    }
}
