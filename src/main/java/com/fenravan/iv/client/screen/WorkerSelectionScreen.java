/*
 * Shows a scrollable list of worker names for one structure position. Left-clicking a row passes
 * the position and the chosen name to the caller's callback, then returns to the screen that
 * opened this one. The centred 300x300 panel and the list area inside it are recomputed from the
 * window size in init, render, mouseClicked and mouseScrolled, so a layout change must be made in
 * all four. The only changing state is scroll, the index of the first drawn row, which
 * mouseScrolled sets and which render and mouseClicked read to map rows to entries.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class WorkerSelectionScreen extends Screen {
    private final Screen previousScreen;
    /**
     * This screen's own list, filled once in the constructor, so later changes to the caller's
     * list are not seen here.
     */
    private final List<String> workers = new ArrayList<>();
    private final BlockPos structurePos;
    private final String workerType;
    /**
     * Receives structurePos and the clicked name, once per successful row click and before the
     * screen closes.
     */
    private final BiConsumer<BlockPos, String> selectionCallback;
    
    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xC0202020;
    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_VALUE = 0xFFFFFF;
    private static final int COLOR_HOVER = 0xFF00AA00;
    private static final int COLOR_GOLD = 0xFFD700;
    
    // Layout
    private int scroll = 0;
    private static final int MAX_VISIBLE = 8;
    private static final int ITEM_HEIGHT = 20;
    private Button cancelButton;
    private Button upgradeButton;
    
    public WorkerSelectionScreen(Screen previousScreen, BlockPos structurePos, String workerType, List<String> availableWorkers, BiConsumer<BlockPos, String> callback) {
        // The translated title is used as a format pattern, with workerType as its argument.
        super(Component.literal(String.format(Component.translatable("screen.intelligentvillagers.worker_selection.title").getString(), workerType)));
        this.previousScreen = previousScreen;
        this.structurePos = structurePos;
        this.workerType = workerType;
        this.workers.addAll(availableWorkers);
        this.selectionCallback = callback;
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelWidth = 300;
        int panelHeight = 300;
        int panelX = centerX - panelWidth / 2;
        // Both buttons sit 30 px above the panel's bottom edge, Cancel at the left and Upgrade at
        // the right.
        int panelY = centerY - panelHeight / 2;
        
        // Cancel button
        cancelButton = Button.builder(
            Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.worker_selection.cancel")),
            b -> onClose()
        )
            .bounds(panelX + 10, panelY + panelHeight - 30, 80, 20)
            .build();
        addRenderableWidget(cancelButton);
        
        // Upgrade worker button
        upgradeButton = Button.builder(
            Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.worker_selection.upgrade")),
            b -> openUpgradeMenu()
        )
            .bounds(panelX + panelWidth - 90, panelY + panelHeight - 30, 80, 20)
            .build();
        addRenderableWidget(upgradeButton);
    }
    
    private void openUpgradeMenu() {
        // With a client present, the screen is cleared and then onClose sets previousScreen, so
        // the result matches Cancel; with no client nothing happens.
        if (this.minecraft != null) {
            this.minecraft.setScreen(null); // Close this screen first
            this.onClose();
        }
    }
    
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background
        g.fill(0, 0, this.width, this.height, COLOR_BG);
        
        // Main panel
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelWidth = 300;
        int panelHeight = 300;
        int panelX = centerX - panelWidth / 2;
        int panelY = centerY - panelHeight / 2;
        
        g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, COLOR_PANEL);
        
        // Border
        g.fill(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF000000);
        g.fill(panelX, panelY, panelX + 1, panelY + panelHeight, 0xFF000000);
        g.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF000000);
        g.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, 0xFF000000);
        
        // Title
        String title = "Select " + workerType.substring(0, 1).toUpperCase() + workerType.substring(1);
        int titleX = centerX - this.font.width(title) / 2;
        g.drawString(this.font, title, titleX, panelY + 10, COLOR_GOLD, false);
        
        // Worker count
        String countStr = "Available: " + workers.size();
        g.drawString(this.font, countStr, panelX + 20, panelY + 30, COLOR_LABEL, false);
        
        // Worker list
        int listX = panelX + 15;
        int listY = panelY + 50;
        int listWidth = panelWidth - 30;
        // The list area is 270x200, but eight rows of 20 px fill only 160 px, leaving 40 px empty
        // at the bottom.
        int listHeight = panelHeight - 100;
        
        // List background
        g.fill(listX, listY, listX + listWidth, listY + listHeight, 0xFF1A1A1A);
        
        // Worker items
        int startIdx = scroll;
        // With 3 workers, endIdx is 3 and three rows are drawn; with 12 workers and scroll 4,
        // entries 4 to 11 are drawn.
        int endIdx = Math.min(startIdx + MAX_VISIBLE, workers.size());
        
        for (int i = startIdx; i < endIdx; i++) {
            String worker = workers.get(i);
            int itemY = listY + (i - startIdx) * ITEM_HEIGHT;
            
            // Item background (hover effect)
            boolean isHovered = mouseX >= listX && mouseX <= listX + listWidth &&
                              mouseY >= itemY && mouseY <= itemY + ITEM_HEIGHT;
            int bgColor = isHovered ? 0xFF333333 : 0xFF1A1A1A;
            g.fill(listX, itemY, listX + listWidth, itemY + ITEM_HEIGHT, bgColor);
            
            // Worker name
            int textColor = isHovered ? COLOR_HOVER : COLOR_VALUE;
            g.drawString(this.font, "\u2022 " + worker, listX + 10, itemY + 6, textColor, false);
        }
        
        // Scroll indicator
        if (workers.size() > MAX_VISIBLE) {
            // The up arrow appears when rows are hidden above and the down arrow when rows are
            // hidden below; with 12 workers and scroll 4, only the up arrow shows.
            String scrollStr = (scroll > 0 ? "\u25b2 " : "") + (scroll < workers.size() - MAX_VISIBLE ? "\u25bc" : "");
            g.drawString(this.font, scrollStr, listX + listWidth - 30, listY + 5, 0x888888, false);
        }
        
        super.render(g, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons get the click first, so clicking Cancel or Upgrade never selects a row.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        if (button != 0) return false; // Only left click
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelWidth = 300;
        int panelHeight = 300;
        int panelX = centerX - panelWidth / 2;
        int panelY = centerY - panelHeight / 2;
        
        int listX = panelX + 15;
        int listY = panelY + 50;
        int listWidth = panelWidth - 30;
        int listHeight = panelHeight - 100;
        
        // Check if click is within list area
        if (mouseX >= listX && mouseX <= listX + listWidth &&
            mouseY >= listY && mouseY <= listY + listHeight) {
            
            // In an 854x480 window listY is 140, so mouseY 185 gives 45/20 = 2, plus scroll. A
            // click in the empty strip below the eighth row gives offset 8 or 9, which the check
            // below rejects.
            int itemIdx = (int)((mouseY - listY) / ITEM_HEIGHT) + scroll;
            // Only rows that are actually drawn can be selected
            if (itemIdx >= 0 && itemIdx < workers.size() && itemIdx < scroll + MAX_VISIBLE) {
                String selectedWorker = workers.get(itemIdx);
                
                // Call the callback
                selectionCallback.accept(structurePos, selectedWorker);
                
                this.onClose();
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelWidth = 300;
        int panelHeight = 300;
        int panelX = centerX - panelWidth / 2;
        int panelY = centerY - panelHeight / 2;
        
        int listX = panelX + 15;
        int listY = panelY + 50;
        int listWidth = panelWidth - 30;
        int listHeight = panelHeight - 100;
        
        // Check if mouse is over list
        if (mouseX >= listX && mouseX <= listX + listWidth &&
            mouseY >= listY && mouseY <= listY + listHeight) {
            
            // With eight or fewer workers maxScroll is 0, so scrolling changes nothing; positive
            // scrollY (wheel up) moves toward the top.
            int maxScroll = Math.max(0, workers.size() - MAX_VISIBLE);
            if (scrollY > 0) {
                scroll = Math.max(0, scroll - 1);
            } else if (scrollY < 0) {
                scroll = Math.min(maxScroll, scroll + 1);
            }
            // The event is consumed over the list even at a limit, so the base screen never
            // receives it.
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public void onClose() {
        // Escape also reaches here through Screen's key handling, so every way of closing returns
        // to the opening screen.
        this.minecraft.setScreen(this.previousScreen);
    }
    
    @Override
    public boolean isPauseScreen() {
        // In single player the game keeps running while this list is open.
        return false;
    }
}
