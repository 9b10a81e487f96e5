/*
 * Shows a modal list of players from the client world's player list for whom the war manager
 * reports war with the local player, and lets the user pick one to occupy. The list is filled once
 * in the constructor. render, mouseScrolled and mouseClicked each recompute the same centred
 * dialog geometry from the screen size, so hit areas line up with what is drawn. Scrolling changes
 * scrollOffset, clicking a row stores its list index in selectedEnemy, and Start sends a
 * StartOccupationC2S for that UUID and then returns to previousScreen through onClose.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.WarManager;
import com.fenravan.iv.net.c2s.StartOccupationC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI za odabir faction za start occupation.
 * 
 * ✅ Shows list of enemies (at war)
 * ✅ Scroll support za multiple enemies
 */
public class StartOccupationSelectionScreen extends Screen {
    
    /**
     * Screen restored by onClose, whether the user cancels or starts an occupation.
     */
    private final Screen previousScreen;
    
    // GUI dimensions
    private static final int DIALOG_WIDTH = 400;
    private static final int DIALOG_HEIGHT = 300;
    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 20;
    
    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700; // Gold title
    private static final int COLOR_ENEMIES = 0xFF8888FF;
    private static final int COLOR_BORDER = 0xFF333333;
    
    // Data
    private List<UUID> enemyList = new ArrayList<>();
    /**
     * Index into enemyList of the chosen row, or -1 while nothing is chosen; Start is only drawn
     * enabled, and only reacts to clicks, when this is 0 or more.
     */
    private int selectedEnemy = -1;
    private int hoveredButton = -1;
    
    // UI state
    private int scrollOffset = 0;
    /**
     * Rows shown at once; with itemHeight 25 this gives a 200 px list, below the 220 px cap used
     * in render, so drawing and scroll hit-testing agree on the list height.
     */
    private static final int MAX_VISIBLE_ITEMS = 8;
    private int itemHeight = 25;
    
    public StartOccupationSelectionScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.occupation.title"));
        this.previousScreen = previousScreen;
        
        // Enemies are collected once here, so players who join, leave or change war status while
        // the screen is open do not appear until it is opened again.
        loadEnemyList();
    }
    
    /**
     * Leaves the list empty if there is no local player; otherwise adds every other player in the
     * client level for whom isAtWar(self, other) is true, in the level's player order, skipping
     * the local player.
     */
    private void loadEnemyList() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        UUID playerUUID = mc.player.getUUID();
        WarManager warManager = DiplomacyManager.getWarManager();
        
        // Check all online players
        if (mc.level != null) {
            for (AbstractClientPlayer otherPlayer : mc.level.players()) {
                UUID otherUUID = otherPlayer.getUUID();
                if (!otherUUID.equals(playerUUID)) {
                    if (warManager.isAtWar(playerUUID, otherUUID)) {
                        enemyList.add(otherUUID);
                    }
                }
            }
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Overlay
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);
        
        // Dialog background
        int dialogX = (this.width - DIALOG_WIDTH) / 2;
        // The dialog is centred, so a 400 px dialog on a 480 px wide screen starts at x = 40; the
        // click and scroll handlers reuse this formula.
        int dialogY = (this.height - DIALOG_HEIGHT) / 2;
        graphics.fill(dialogX, dialogY, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, COLOR_BG);
        
        // Gold border
        graphics.fill(dialogX, dialogY, dialogX + DIALOG_WIDTH, dialogY + 2, COLOR_TITLE);
        graphics.fill(dialogX, dialogY + DIALOG_HEIGHT - 2, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, COLOR_TITLE);
        graphics.fill(dialogX, dialogY, dialogX + 2, dialogY + DIALOG_HEIGHT, COLOR_TITLE);
        graphics.fill(dialogX + DIALOG_WIDTH - 2, dialogY, dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT, COLOR_TITLE);
        
        // Title with sword icon
        String titleText = "⚔ " + Component.translatable("screen.intelligentvillagers.occupation.select_enemy").getString();
        int titleX = dialogX + DIALOG_WIDTH / 2 - font.width(titleText) / 2;
        graphics.drawString(font, titleText, titleX, dialogY + 15, COLOR_TITLE, true);
        
        // Calculate max scroll (must be before using scrollOffset)
        int maxScroll = Math.max(0, enemyList.size() - MAX_VISIBLE_ITEMS);
        // Clamping here keeps scrollOffset + i inside the last full window; e.g. 10 enemies give
        // maxScroll 2, so an offset of 5 drops to 2 and rows 2 to 9 are shown.
        scrollOffset = Math.min(scrollOffset, maxScroll);
        
        // Enemy list (height capped at 220 px)
        int listStartY = dialogY + 40;
        // With the current constants this is min(200, 220) = 200, so visibleItems below is 8.
        int listAreaHeight = Math.min(MAX_VISIBLE_ITEMS * itemHeight, 220);
        int listWidth = DIALOG_WIDTH - 40;
        
        // List background
        int visibleItems = Math.min(MAX_VISIBLE_ITEMS, listAreaHeight / itemHeight);
        graphics.fill(dialogX + 20, listStartY, dialogX + 20 + listWidth, listStartY + listAreaHeight, 0xFF1A1A1A);
        
        // Draw visible enemies
        for (int i = 0; i < visibleItems; i++) {
            int actualIndex = scrollOffset + i;
            // Stops early when fewer enemies than rows remain, e.g. 3 enemies draw 3 rows over the
            // 8-row background.
            if (actualIndex >= enemyList.size()) break;
            
            UUID enemyUUID = enemyList.get(actualIndex);
            int itemY = listStartY + i * itemHeight;
            
            // Highlight if selected
            int itemColor = COLOR_BUTTON;
            // Selection wins over hover, so the chosen row stays green even under the cursor.
            if (actualIndex == selectedEnemy) {
                itemColor = 0xFF446644; // Dark green when selected
            } else if (isMouseOverItem(mouseX, mouseY, dialogX + 20, itemY, listWidth, itemHeight)) {
                itemColor = COLOR_BUTTON_HOVER;
            }
            
            graphics.fill(dialogX + 20, itemY, dialogX + 20 + listWidth, itemY + itemHeight, itemColor);
            
            // Enemy name (shown as UUID prefix)
            String enemyName = "Enemy: " + enemyUUID.toString().substring(0, 8);
            // The label is "Enemy: " plus the first eight characters of the UUID string, its first
            // hex group; no player name is looked up.
            graphics.drawString(font, enemyName, dialogX + 30, itemY + 8, COLOR_ENEMIES, true);
        }
        
        // Scroll indicator
        if (enemyList.size() > MAX_VISIBLE_ITEMS) {
            // The scrollbar sits inside the right edge of the list and is only drawn with more
            // than eight enemies, which also keeps drawScrollbar's division by the list size away
            // from zero.
            drawScrollbar(graphics, dialogX + 20 + listWidth - 8, listStartY, listAreaHeight);
        }
        
        // Buttons at bottom
        int btnY = dialogY + DIALOG_HEIGHT - 35;
        int cancelBtnX = dialogX + 30;
        // Start mirrors Cancel 30 px in from the right edge; a dialog at x = 40 puts Cancel at 70
        // and Start at 40 + 400 - 80 - 30 = 330.
        int startBtnX = dialogX + DIALOG_WIDTH - BUTTON_WIDTH - 30;
        
        // Cancel
        int cancelColor = COLOR_BUTTON;
        if (isMouseOverButton(mouseX, mouseY, cancelBtnX, btnY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            cancelColor = COLOR_BUTTON_HOVER;
            hoveredButton = 0;
        }
        graphics.fill(cancelBtnX, btnY, cancelBtnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, cancelColor);
        String cancelText = Component.translatable("screen.intelligentvillagers.common.cancel").getString();
        graphics.drawString(font, cancelText, cancelBtnX + 20, btnY + 6, COLOR_TEXT, true);
        
        // Start (disabled if no selection)
        boolean canStart = (selectedEnemy >= 0);
        // Without a selection Start is filled a darker grey and never takes the hover colour.
        int startColor = canStart ? COLOR_BUTTON : 0xFF444444;
        if (canStart && isMouseOverButton(mouseX, mouseY, startBtnX, btnY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            startColor = COLOR_BUTTON_HOVER;
            hoveredButton = 1;
        }
        graphics.fill(startBtnX, btnY, startBtnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, startColor);
        String startText = Component.translatable("screen.intelligentvillagers.occupation.start").getString();
        graphics.drawString(font, startText, startBtnX + 20, btnY + 6, COLOR_TEXT, true);
    }
    
    /**
     * Draws a 6 px track over the full list height and a thumb sized by the visible fraction, at
     * least 10 px, placed along the free track by scrollOffset / maxScroll. For 12 enemies and 200
     * px: thumb = 200 * 8 / 12 = 133, free track 67, and offset 2 of 4 puts it at y + 33.
     */
    private void drawScrollbar(GuiGraphics graphics, int x, int y, int height) {
        int barWidth = 6;
        int barHeight = height;
        
        // Background
        graphics.fill(x, y, x + barWidth, y + barHeight, COLOR_BORDER);
        
        // Scroll thumb
        int maxScroll = Math.max(1, enemyList.size() - MAX_VISIBLE_ITEMS);
        float scrollPercent = (float)scrollOffset / maxScroll;
        int thumbHeight = Math.max(10, (int)(barHeight * ((float)MAX_VISIBLE_ITEMS / enemyList.size())));
        int thumbY = (int)(y + scrollPercent * (barHeight - thumbHeight));
        
        graphics.fill(x, thumbY, x + barWidth, thumbY + thumbHeight, COLOR_TITLE); // Gold thumb
    }
    
    /**
     * Only scroll events over the list rectangle are consumed; each wheel unit moves two rows, a
     * positive delta (wheel up) towards the top, truncated to int and clamped to 0..maxScroll.
     * Offset 3 with delta 1 gives 1; offset 1 with delta 1 gives -1, clamped to 0. Events
     * elsewhere go to the base screen.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollDelta) {
        int dialogX = (this.width - DIALOG_WIDTH) / 2;
        int dialogY = (this.height - DIALOG_HEIGHT) / 2;
        int listStartY = dialogY + 40;
        int listHeight = MAX_VISIBLE_ITEMS * itemHeight;
        int listWidth = DIALOG_WIDTH - 40;
        
        // Check if mouse is over list area
        if (mouseX >= dialogX + 20 && mouseX < dialogX + 20 + listWidth && 
            mouseY >= listStartY && mouseY < listStartY + listHeight) {
            
            int maxScroll = Math.max(0, enemyList.size() - MAX_VISIBLE_ITEMS);
            scrollOffset = Math.max(0, Math.min(maxScroll, (int)(scrollOffset - scrollDelta * 2)));
            
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollDelta);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Non-left buttons return false at once, without reaching the base screen's handler.
        if (button != 0) return false; // Left click only
        
        int dialogX = (this.width - DIALOG_WIDTH) / 2;
        int dialogY = (this.height - DIALOG_HEIGHT) / 2;
        
        // Check buttons
        int btnY = dialogY + DIALOG_HEIGHT - 35;
        int cancelBtnX = dialogX + 30;
        int startBtnX = dialogX + DIALOG_WIDTH - BUTTON_WIDTH - 30;
        
        // Cancel
        if (isMouseOverButton((int)mouseX, (int)mouseY, cancelBtnX, btnY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            onClose();
            return true;
        }
        
        // Start (only if selected)
        if (selectedEnemy >= 0 && isMouseOverButton((int)mouseX, (int)mouseY, startBtnX, btnY, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            // The packet is sent and the screen switched in the same click; nothing waits for a
            // server reply.
            startOccupation();
            onClose();
            return true;
        }
        
        // Check enemy list clicks
        int listStartY = dialogY + 40;
        int listWidth = DIALOG_WIDTH - 40;
        // Rows are matched at the positions render drew them, counting from scrollOffset; a row
        // click stores its list index, and a click on no row returns false with the selection
        // unchanged.
        int visibleItems = Math.min(MAX_VISIBLE_ITEMS, enemyList.size());
        
        for (int i = 0; i < visibleItems; i++) {
            int actualIndex = scrollOffset + i;
            if (actualIndex >= enemyList.size()) break;
            
            int itemY = listStartY + i * itemHeight;
            if (isMouseOverItem((int)mouseX, (int)mouseY, dialogX + 20, itemY, listWidth, itemHeight)) {
                selectedEnemy = actualIndex;
                return true;
            }
        }
        
        return false;
    }
    
    private void startOccupation() {
        // Bounds are checked again so that an index outside the list sends nothing rather than
        // throwing from get.
        if (selectedEnemy < 0 || selectedEnemy >= enemyList.size()) return;
        
        UUID defenderUUID = enemyList.get(selectedEnemy);
        
        // Send packet to server
        StartOccupationC2S packet = new StartOccupationC2S(defenderUUID);
        PacketDistributor.sendToServer(packet);
    }
    
    /**
     * All edges are inclusive, so an 80 px button at x = 70 reacts from 70 to 150; isMouseOverItem
     * applies the identical test.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
    
    private boolean isMouseOverItem(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
    
    @Override
    public void onClose() {
        // Cancel, Start and the base screen's Escape handling all end here, so each exit returns
        // to previousScreen instead of closing the GUI.
        this.minecraft.setScreen(previousScreen);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single-player while this screen is open.
        return false;
    }
}
