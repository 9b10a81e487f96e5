/*
 * Shows a centered panel listing the local player's enemies, taken from the war manager when the
 * screen initializes, and lets the player select one and send a CallAlliesC2S request naming that
 * enemy. render and mouseClicked each work out the same layout from the screen size and the shared
 * fields scrollOffset and selectedEnemyIndex, so row and button positions in the two methods must
 * stay in step. mouseScrolled moves a six-row window over the list, and clicking a row stores its
 * index. The call button only acts once an index is set. Both the call path and the close path
 * return to the parent screen through onClose.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.CallAlliesC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Call Allies screen - lets the player pick one of their enemies and ask their allies for help against them.
 */
public class CallAlliesScreen extends Screen {
    /**
     * Screen that onClose reopens, both after a help request and after the close button.
     */
    private final Screen parent;
    
    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    
    // UI dimensions
    private static final int UI_WIDTH = 400;
    private static final int UI_HEIGHT = 300;
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 25;
    
    /**
     * Index of the first visible enemy row; mouseScrolled keeps it between 0 and size minus 6.
     */
    private int scrollOffset = 0;
    /**
     * Enemy UUIDs in the iteration order of the set returned by the war manager; row positions and
     * selectedEnemyIndex are indexes into this list.
     */
    private List<UUID> enemyList = new ArrayList<>();
    /**
     * Index into enemyList of the chosen enemy; -1 means none, which greys out the call button and
     * makes its click fall through.
     */
    private int selectedEnemyIndex = -1;

    public CallAlliesScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.call_allies.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so the list is reloaded each time while the
        // scroll and selection fields keep their values.
        refreshEnemyList();
    }

    private void refreshEnemyList() {
        // Clearing first keeps a repeated init from adding the same enemies twice.
        enemyList.clear();
        Minecraft mc = Minecraft.getInstance();
        // With no local player the list stays empty and the panel shows the no-enemies message.
        if (mc.player != null) {
            // Load current enemies
            Set<UUID> enemies = DiplomacyManager.getWarManager().getEnemies(mc.player.getUUID());
            enemyList.addAll(enemies);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        
        // Centers the 400x300 panel; on an 854x480 screen x = (854 - 400) / 2 = 227 and y = (480 -
        // 300) / 2 = 90.
        int x = (this.width - UI_WIDTH) / 2;
        int y = (this.height - UI_HEIGHT) / 2;
        
        // Panel background
        graphics.fill(x, y, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BG);
        
        // Title
        Component title = Component.translatable("screen.intelligentvillagers.call_allies.title");
        int titleX = x + (UI_WIDTH / 2) - (font.width(title) / 2);
        graphics.drawString(font, title, titleX, y + 10, COLOR_TITLE, true);
        
        // Description
        Component desc = Component.translatable("screen.intelligentvillagers.call_allies.description");
        graphics.drawString(font, desc, x + 10, y + 30, 0xAAAAAA, true);
        
        // Enemy list
        int listY = y + 50;
        // mouseClicked never finds a row when the list is empty, so only the close button can act.
        if (enemyList.isEmpty()) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.call_allies.no_enemies"), 
                x + 10, listY, 0x888888, true);
        } else {
            int entryHeight = 25;
            int maxVisible = 6;
            
            // Draws at most six rows starting at scrollOffset; with 10 enemies and scrollOffset 4
            // the rows shown are indexes 4 through 9.
            for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, enemyList.size()); i++) {
                UUID enemyId = enemyList.get(i);
                String enemyName = DiplomacyManager.getPlayerName(enemyId);
                int entryY = listY + (i - scrollOffset) * entryHeight;
                
                // The hit box is 23 px tall (entryHeight - 2), leaving a 2 px gap between rows;
                // mouseClicked uses the same bounds.
                boolean hovered = mouseX >= x + 10 && mouseX < x + UI_WIDTH - 10 &&
                    mouseY >= entryY && mouseY < entryY + entryHeight - 2;
                boolean selected = i == selectedEnemyIndex;
                
                // Selection wins over hover, so the chosen row stays dark red even under the
                // cursor.
                int bgColor = selected ? 0xFF660000 : (hovered ? 0xFF444444 : 0xFF333333);
                graphics.fill(x + 10, entryY, x + UI_WIDTH - 10, entryY + entryHeight - 2, bgColor);
                
                // Enemy name
                graphics.drawString(font, "§c" + enemyName, 
                    x + 15, entryY + 8, 0xFFFFFF, true);
                
                // Online status
                boolean online = Minecraft.getInstance().level != null &&
                    Minecraft.getInstance().level.getPlayerByUUID(enemyId) != null;
                String status = online ? "§a[Online]" : "§7[Offline]";
                graphics.drawString(font, status, x + UI_WIDTH - 70, entryY + 8, 0xFFFFFF, false);
            }
        }
        
        // Call for Help button
        int btnX = x + (UI_WIDTH / 2) - BUTTON_WIDTH - 10;
        int btnY = y + UI_HEIGHT - 40;
        
        // Button bounds use <= on both edges, unlike the exclusive right and bottom edges of the
        // list rows.
        boolean callHovered = mouseX >= btnX && mouseX <= btnX + BUTTON_WIDTH && 
            mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT;
            
        graphics.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, 
            selectedEnemyIndex >= 0 ? (callHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON) : 0xFF333333);
        
        Component callText = Component.translatable("screen.intelligentvillagers.call_allies.call_button");
        int callTextX = btnX + (BUTTON_WIDTH / 2) - (font.width(callText) / 2);
        graphics.drawString(font, callText, callTextX, btnY + 8, COLOR_TEXT, true);
        
        // Close button
        int closeBtnX = x + (UI_WIDTH / 2) + 10;
        boolean closeHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + BUTTON_WIDTH &&
            mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT;
        
        graphics.fill(closeBtnX, btnY, closeBtnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT,
            closeHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        Component closeText = Component.translatable("screen.intelligentvillagers.call_allies.close");
        int closeTextX = closeBtnX + (BUTTON_WIDTH / 2) - (font.width(closeText) / 2);
        graphics.drawString(font, closeText, closeTextX, btnY + 8, COLOR_TEXT, true);
        
        // This render does not call super.render, so widgets registered with the screen are drawn
        // here, above the hand-drawn panel.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left mouse button is handled; other buttons go to the default handling.
        if (button == 0) {
            int x = (this.width - UI_WIDTH) / 2;
            int y = (this.height - UI_HEIGHT) / 2;
            int listY = y + 50;
            int entryHeight = 25;
            int maxVisible = 6;
            
            // Check enemy list clicks
            for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, enemyList.size()); i++) {
                int entryY = listY + (i - scrollOffset) * entryHeight;
                if (mouseX >= x + 10 && mouseX < x + UI_WIDTH - 10 &&
                    mouseY >= entryY && mouseY < entryY + entryHeight - 2) {
                    selectedEnemyIndex = i;
                    return true;
                }
            }
            
            // Call for Help button
            int btnX = x + (UI_WIDTH / 2) - BUTTON_WIDTH - 10;
            int btnY = y + UI_HEIGHT - 40;
            // The call button ignores clicks until a row is selected, matching its greyed-out
            // look.
            if (selectedEnemyIndex >= 0 && mouseX >= btnX && mouseX <= btnX + BUTTON_WIDTH && 
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                callAlliesForHelp();
                return true;
            }
            
            // Close button
            int closeBtnX = x + (UI_WIDTH / 2) + 10;
            if (mouseX >= closeBtnX && mouseX <= closeBtnX + BUTTON_WIDTH && 
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                onClose();
                return true;
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void callAlliesForHelp() {
        // The bounds check stops a stale index from reaching enemyList.get if the list has shrunk
        // since the selection.
        if (selectedEnemyIndex >= 0 && selectedEnemyIndex < enemyList.size()) {
            UUID enemyId = enemyList.get(selectedEnemyIndex);
            String enemyName = DiplomacyManager.getPlayerName(enemyId);
            
            // Send packet to request allies
            PacketDistributor.sendToServer(new CallAlliesC2S(enemyId));
            
            // Show message
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.call_allies.help_requested", enemyName), 
                    false);
            }
            
            onClose();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling only applies when there are more than six enemies; otherwise the event goes to
        // the default handling.
        if (enemyList.size() > 6) {
            if (verticalAmount > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
            } else {
                // Any non-positive amount scrolls down one row, capped so the last six entries
                // fill the window; with 10 enemies scrollOffset stops at 4.
                scrollOffset = Math.min(enemyList.size() - 6, scrollOffset + 1);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Reopens the parent rather than clearing the screen, so the player lands back on the
            // screen that opened this one.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
