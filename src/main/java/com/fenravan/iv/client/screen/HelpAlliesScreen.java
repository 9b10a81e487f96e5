/*
 * Lists the other members of the local player's alliance who have at least one war enemy, lets the
 * player pick one, and sends a help request for that ally to the server. The list is built in init
 * from client-side DiplomacyManager data and is not rebuilt while the screen stays open. render
 * and mouseClicked each compute the same layout on their own: a centered 400x300 panel, 35-pixel
 * rows from y+50, and at most five rows starting at scrollOffset. Because the layout matches, each
 * click lands on the row that was drawn there. Closing the screen returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.HelpAllyC2S;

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
 * GUI for helping allies in war.
 * Allows players to send help to allied players who are at war.
 */
public class HelpAlliesScreen extends Screen {
    /**
     * Screen that onClose reopens. When the parent is null, closing leaves no screen open.
     */
    private final Screen parent;
    
    private static final int UI_WIDTH = 400;
    private static final int UI_HEIGHT = 300;
    
    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 25;
    
    /**
     * Index of the first visible list entry. mouseScrolled keeps it between 0 and size minus 5.
     */
    private int scrollOffset = 0;
    private List<UUID> alliesNeedingHelp = new ArrayList<>();
    /**
     * Absolute index into alliesNeedingHelp, not relative to the scroll position. A value of -1
     * means nothing is selected, which greys out the help button and makes clicks on it do
     * nothing.
     */
    private int selectedAllyIndex = -1;
    
    public HelpAlliesScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.help_allies.title"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        // init also runs again when the window is resized, so the list is rebuilt on every resize.
        refreshAlliesNeedingHelp();
    }
    
    private void refreshAlliesNeedingHelp() {
        // Clearing first keeps repeated init calls from adding duplicate entries.
        alliesNeedingHelp.clear();
        
        Minecraft mc = Minecraft.getInstance();
        // With no player or no alliance, the list stays empty and render shows the no-allies
        // message.
        if (mc.player == null) return;
        
        // Get player's alliance
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        if (alliance == null) return;
        
        // Find allies who are at war
        for (UUID memberId : alliance.getMembers()) {
            // Skips the local player so that only other members can be chosen.
            if (!memberId.equals(mc.player.getUUID())) {
                // Check if this ally is at war with anyone
                Set<UUID> enemies = DiplomacyManager.getWarManager().getEnemies(memberId);
                // A member counts as needing help as soon as the war manager reports any enemy for
                // them.
                if (!enemies.isEmpty()) {
                    alliesNeedingHelp.add(memberId);
                }
            }
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80000000);
        
        // Centers the panel. For example, a width of 854 gives x = (854 - 400) / 2 = 227.
        int x = (width - UI_WIDTH) / 2;
        int y = (height - UI_HEIGHT) / 2;
        
        // Draw main panel
        graphics.fill(x, y, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BG);
        
        // Title
        Component title = Component.translatable("screen.intelligentvillagers.help_allies.title");
        int titleX = x + UI_WIDTH / 2 - font.width(title) / 2;
        graphics.drawString(font, title, titleX, y + 10, COLOR_TITLE, true);
        
        // Description
        Component desc = Component.translatable("screen.intelligentvillagers.help_allies.description");
        graphics.drawString(font, desc, x + 10, y + 30, 0xAAAAAA, true);
        
        // Allies list
        int listY = y + 50;
        if (alliesNeedingHelp.isEmpty()) {
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.help_allies.no_allies_need_help"), 
                x + 10, listY, 0x888888, true);
        } else {
            int entryHeight = 35;
            int maxVisible = 5;
            
            // Draws rows from scrollOffset up to five rows or the end of the list. With 7 allies
            // and scrollOffset 2, i runs from 2 to 6.
            for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, alliesNeedingHelp.size()); i++) {
                UUID allyId = alliesNeedingHelp.get(i);
                String allyName = DiplomacyManager.getPlayerName(allyId);
                
                // Row top relative to the scroll position. Each row is 33 pixels tall because the
                // last 2 pixels of entryHeight are left as a gap.
                int entryY = listY + (i - scrollOffset) * entryHeight;
                boolean hovered = mouseX >= x + 10 && mouseX < x + UI_WIDTH - 10 &&
                                 mouseY >= entryY && mouseY < entryY + entryHeight - 2;
                boolean selected = i == selectedAllyIndex;
                
                // The selected color wins over the hover color.
                int bgColor = selected ? 0xFF006600 : (hovered ? 0xFF444444 : 0xFF333333);
                graphics.fill(x + 10, entryY, x + UI_WIDTH - 10, entryY + entryHeight - 2, bgColor);
                
                // Ally name
                graphics.drawString(font, allyName, x + 15, entryY + 5, 0xFFFFFF, true);
                
                // War status
                Set<UUID> enemies = DiplomacyManager.getWarManager().getEnemies(allyId);
                // The enemy count is queried again every frame, so it tracks the war manager even
                // though the list itself is fixed.
                String warStatus = "§c" + Component.translatable("screen.intelligentvillagers.help_allies.at_war", enemies.size()).getString();
                graphics.drawString(font, warStatus, x + 15, entryY + 18, 0xFFFFFF, false);
            }
        }
        
        // Help button
        int btnX = x + UI_WIDTH / 2 - BUTTON_WIDTH - 10;
        int btnY = y + UI_HEIGHT - 40;
        boolean helpHovered = mouseX >= btnX && mouseX <= btnX + BUTTON_WIDTH &&
                             mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT;
        // Drawn in the dark disabled color until a row is selected.
        graphics.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, 
            selectedAllyIndex >= 0 ? (helpHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON) : 0xFF333333);
        
        Component helpText = Component.translatable("screen.intelligentvillagers.help_allies.help_button");
        int helpTextX = btnX + BUTTON_WIDTH / 2 - font.width(helpText) / 2;
        graphics.drawString(font, helpText, helpTextX, btnY + 8, 0xFFFFFF, true);
        
        // Close button
        int closeBtnX = x + UI_WIDTH / 2 + 10;
        boolean closeHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + BUTTON_WIDTH &&
                              mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT;
        graphics.fill(closeBtnX, btnY, closeBtnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT,
            closeHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        
        Component closeText = Component.translatable("screen.intelligentvillagers.help_allies.close");
        int closeTextX = closeBtnX + BUTTON_WIDTH / 2 - font.width(closeText) / 2;
        graphics.drawString(font, closeText, closeTextX, btnY + 8, 0xFFFFFF, true);
        
        // Draws any widgets registered with the base Screen after the custom panel, so they appear
        // on top of it.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. Other buttons fall through to the base class.
        if (button == 0) {
            int x = (width - UI_WIDTH) / 2;
            int y = (height - UI_HEIGHT) / 2;
            int listY = y + 50;
            int entryHeight = 35;
            int maxVisible = 5;
            
            // Check ally list clicks
            for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, alliesNeedingHelp.size()); i++) {
                int entryY = listY + (i - scrollOffset) * entryHeight;
                if (mouseX >= x + 10 && mouseX < x + UI_WIDTH - 10 &&
                    mouseY >= entryY && mouseY < entryY + entryHeight - 2) {
                    selectedAllyIndex = i;
                    return true;
                }
            }
            
            // Check button clicks
            int btnX = x + UI_WIDTH / 2 - BUTTON_WIDTH - 10;
            int btnY = y + UI_HEIGHT - 40;
            
            // Without a selection, a click on the help button is ignored and checking continues
            // with the close button.
            if (selectedAllyIndex >= 0 && mouseX >= btnX && mouseX <= btnX + BUTTON_WIDTH &&
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                offerHelpToAlly();
                return true;
            }
            
            int closeBtnX = x + UI_WIDTH / 2 + 10;
            if (mouseX >= closeBtnX && mouseX <= closeBtnX + BUTTON_WIDTH &&
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                onClose();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    private void offerHelpToAlly() {
        // Checks the index against the current list size before reading from it.
        if (selectedAllyIndex < 0 || selectedAllyIndex >= alliesNeedingHelp.size()) return;
        
        UUID allyId = alliesNeedingHelp.get(selectedAllyIndex);
        String allyName = DiplomacyManager.getPlayerName(allyId);
        
        // Send packet to offer help
        PacketDistributor.sendToServer(new HelpAllyC2S(allyId));
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The confirmation appears in the local chat right after sending and does not wait for
            // any server reply.
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.help_allies.help_offered", allyName), false);
        }
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling only applies with more than five entries. A positive vertical amount scrolls
        // up. With 8 allies, scrollOffset stays in the range 0 to 3.
        if (alliesNeedingHelp.size() > 5) {
            if (verticalAmount > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
            } else {
                scrollOffset = Math.min(alliesNeedingHelp.size() - 5, scrollOffset + 1);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public void onClose() {
        // Goes back to the parent screen instead of closing all screens.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }
}
