/*
 * Shows a two-panel alliance screen. The left panel lists every alliance the alliance manager
 * returns, with a join button on each row. The right panel shows a heading chosen by the player's
 * rank above a fixed no-pending-requests message. init places both 450 by 550 panels side by side
 * under the title. renderAvailableAlliances, getHoveredJoinButton and mouseScrolled each copy
 * getAllAlliances into a list and share the same row geometry and leftScrollOffset, so a clicked
 * index points at the row drawn there. A join click goes through requestJoinAlliance, which sends
 * JoinAllianceC2S and closes the screen. The close button, key code 256 and onClose all return to
 * the previous screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.JoinAllianceC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ALLIANCE REQUESTS SCREEN
 * 
 * Lists alliances available to join and shows incoming alliance requests.
 */
public class AllianceRequestsScreen extends Screen {
    
    /**
     * Screen restored whenever this one closes.
     */
    private final Screen previousScreen;
    
    private static final int UI_WIDTH = 900;
    private static final int UI_HEIGHT = 600;
    
    private int screenX = 0;
    private int screenY = 0;
    
    /**
     * Panel rectangles: init sets only their positions, and the fixed 450 by 550 sizes make the
     * two panels together fill the 900 pixel width.
     */
    private int leftPanelX = 0;
    private int leftPanelY = 0;
    private int leftPanelW = 450;
    private int leftPanelH = 550;
    private int rightPanelX = 450;
    private int rightPanelY = 0;
    private int rightPanelW = 450;
    private int rightPanelH = 550;
    
    /**
     * First alliance row shown in the left panel; mouseScrolled keeps it between 0 and the
     * alliance count minus nine.
     */
    private int leftScrollOffset = 0;
    private int rightScrollOffset = 0;
    private int selectedAllianceLeft = -1;
    private int selectedRequestRight = -1;
    
    /**
     * Size of each join button; renderCloseButton and mouseClicked use their own 100 by 25 for the
     * close button instead.
     */
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL_BG = 0xFF1A1A1A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SELECTED = 0xFF00AA00;
    private static final int COLOR_HIGHLIGHT = 0xFF555500;

    public AllianceRequestsScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.alliance_requests.title"));
        // Nothing is loaded here; the panels query the alliance manager again on every frame and
        // click.
        this.previousScreen = previousScreen;
    }
    
    @Override
    protected void init() {
        super.init();
        // Centres the 900 by 600 frame; on a window narrower than 900 the offset goes negative.
        screenX = (width - UI_WIDTH) / 2;
        screenY = (height - UI_HEIGHT) / 2;
        
        // Panel positions
        leftPanelX = screenX;
        // Both panels start 30 pixels below the frame top, leaving room for the title at screenY +
        // 8, and the right panel begins where the left one ends.
        leftPanelY = screenY + 30;
        rightPanelX = screenX + leftPanelW;
        rightPanelY = screenY + 30;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.fill(0, 0, width, height, 0x80000000);
        graphics.fill(screenX, screenY, screenX + UI_WIDTH, screenY + UI_HEIGHT, COLOR_BG);
        
        // Title
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.header");
        // Centres by subtracting half the text width, e.g. a 120 pixel title starts 60 pixels left
        // of the frame middle.
        int titleX = screenX + UI_WIDTH / 2 - font.width(title) / 2;
        graphics.drawString(font, title, titleX, screenY + 8, COLOR_TITLE, true);
        
        // Left panel - Available alliances to join
        renderAvailableAlliances(graphics, mouseX, mouseY);
        
        // Right panel - Incoming requests
        renderIncomingRequests(graphics, mouseX, mouseY);
        
        // Close button
        renderCloseButton(graphics, mouseX, mouseY);
    }
    
    private void renderCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int BUTTON_WIDTH = 100;
        int BUTTON_HEIGHT = 25;
        // Centred horizontally, 10 pixels above the frame bottom; mouseClicked repeats this 100 by
        // 25 rectangle, so both must change together.
        int btnX = screenX + UI_WIDTH / 2 - BUTTON_WIDTH / 2;
        int btnY = screenY + UI_HEIGHT - BUTTON_HEIGHT - 10;
        boolean hovered = isMouseOver(btnX, btnY, BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY);
        graphics.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        Component text = Component.translatable("screen.intelligentvillagers.alliance_requests.close");
        int textX = btnX + BUTTON_WIDTH / 2 - font.width(text) / 2;
        // (25 - 9) / 2 = 8 places 9 pixel tall text 8 pixels below the button top, centring it
        // vertically.
        graphics.drawString(font, text, textX, btnY + (BUTTON_HEIGHT - 9) / 2, COLOR_TEXT, true);
    }
    
    private void renderAvailableAlliances(GuiGraphics graphics, int mouseX, int mouseY) {
        // Panel background
        graphics.fill(leftPanelX, leftPanelY, leftPanelX + leftPanelW, leftPanelY + leftPanelH, COLOR_PANEL_BG);
        // Overdrawing the inner rectangle with the frame colour leaves a 1 pixel border in the
        // panel colour.
        graphics.fill(leftPanelX + 1, leftPanelY + 1, leftPanelX + leftPanelW - 1, leftPanelY + leftPanelH - 1, COLOR_BG);
        
        // Title
        graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.available_alliances"), leftPanelX + 10, leftPanelY + 10, COLOR_TITLE, true);
        
        // Divider
        graphics.fill(leftPanelX + 5, leftPanelY + 23, leftPanelX + leftPanelW - 5, leftPanelY + 24, COLOR_BUTTON);
        
        // Get all alliances
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        Collection<AllianceManager.Alliance> allAlliances = allianceManager.getAllAlliances();
        // Copies the collection into a list so rows can be reached by index; getHoveredJoinButton
        // and mouseClicked make the same copy and rely on it coming back in the same order.
        List<AllianceManager.Alliance> list = new ArrayList<>(allAlliances);
        
        int itemY = leftPanelY + 30;
        int itemHeight = 50;
        // (550 - 70) / 50 = 9 rows fit; the 70 covers the heading above the rows and the scroll
        // hint below them.
        int maxVisible = (leftPanelH - 70) / itemHeight;
        
        // Draws at most nine rows starting at leftScrollOffset; an empty alliance list draws no
        // rows and no message.
        for (int i = leftScrollOffset; i < Math.min(leftScrollOffset + maxVisible, list.size()); i++) {
            AllianceManager.Alliance alliance = list.get(i);
            int displayIdx = i - leftScrollOffset;
            // Row top = first row + slot × 50; the row background is 45 pixels high, leaving a 5
            // pixel gap.
            int y = itemY + displayIdx * itemHeight;
            
            boolean isSelected = (i == selectedAllianceLeft);
            boolean isHovered = isMouseOver(leftPanelX + 5, y, leftPanelW - 10, itemHeight - 5, mouseX, mouseY);
            
            // Entry background
            int bgColor = isSelected ? COLOR_SELECTED : (isHovered ? COLOR_HIGHLIGHT : 0xFF2A2A2A);
            graphics.fill(leftPanelX + 5, y, leftPanelX + leftPanelW - 5, y + itemHeight - 5, bgColor);
            
            // Alliance name
            graphics.drawString(font, "§a" + alliance.getName(), leftPanelX + 15, y + 5, COLOR_TEXT, false);
            
            // Leader and member count
            String leaderName = DiplomacyManager.getPlayerName(alliance.getLeader());
            // Section-sign formatting codes inside the string colour the label gray and the value
            // white.
            graphics.drawString(font, "§7" + UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.leader") + ": §f" + leaderName, leftPanelX + 15, y + 18, 0xAAAAAA, false);
            graphics.drawString(font, "§7" + UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.members") + ": §f" + alliance.getMembers().size(), leftPanelX + 15, y + 31, 0xAAAAAA, false);
            
            // Join button
            int buttonX = leftPanelX + leftPanelW - 130;
            // The 120 by 20 join button starts 130 pixels from the panel's right edge, leaving a
            // 10 pixel margin, and 15 pixels below the row top; getHoveredJoinButton must use the
            // same numbers.
            int buttonY = y + 15;
            boolean joinHovered = isMouseOver(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY);
            graphics.fill(buttonX, buttonY, buttonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT, joinHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
            String joinText = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.join");
            // Centring measures joinText alone, without the leading colour code.
            graphics.drawString(font, "§e" + joinText, buttonX + BUTTON_WIDTH / 2 - font.width(joinText) / 2, buttonY + 5, COLOR_TEXT, true);
        }
        
        // Scroll hint
        if (list.size() > maxVisible) {
            String scrollHint = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.scroll_hint");
            graphics.drawString(font, scrollHint, leftPanelX + 10, leftPanelY + leftPanelH - 15, 0x888888, true);
        }
    }
    
    private void renderIncomingRequests(GuiGraphics graphics, int mouseX, int mouseY) {
        // Panel background
        graphics.fill(rightPanelX, rightPanelY, rightPanelX + rightPanelW, rightPanelY + rightPanelH, COLOR_PANEL_BG);
        graphics.fill(rightPanelX + 1, rightPanelY + 1, rightPanelX + rightPanelW - 1, rightPanelY + rightPanelH - 1, COLOR_BG);
        
        // Title - show different title for players who can manage the alliance
        Minecraft mc = Minecraft.getInstance();
        // With no player the heading is skipped, but the divider and message below are still
        // drawn.
        if (mc.player != null) {
            AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance playerAlliance = allianceManager.getAlliance(mc.player.getUUID());
            // The heading differs for a member whose rank can manage the alliance; everyone else,
            // including players in no alliance, gets the personal heading.
            if (playerAlliance != null && playerAlliance.getMemberRank(mc.player.getUUID()).canManageAlliance()) {
                graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.requests_for_alliance"), rightPanelX + 10, rightPanelY + 10, COLOR_TITLE, true);
            } else {
                graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.requests_for_you"), rightPanelX + 10, rightPanelY + 10, COLOR_TITLE, true);
            }
        }
        
        // Divider
        graphics.fill(rightPanelX + 5, rightPanelY + 23, rightPanelX + rightPanelW - 5, rightPanelY + 24, COLOR_BUTTON);
        
        // No pending requests
        String noRequests = UITranslationHelper.getScreenText("screen.intelligentvillagers.alliance_requests.no_pending");
        // The message is drawn whatever the rank; this panel draws no request rows.
        graphics.drawString(font, noRequests, rightPanelX + 15, rightPanelY + 40, 0x888888, false);
    }
    
    private boolean isMouseOver(int x, int y, int width, int height, int mouseX, int mouseY) {
        // Left and top edges count as inside, right and bottom edges do not, so a 120 pixel button
        // covers x to x + 119.
        return mouseX >= x && mouseX < x + width && 
               mouseY >= y && mouseY < y + height;
    }
    
    /**
     * Returns the absolute list index of the join button under the cursor, or -1; it repeats the
     * row and button geometry of renderAvailableAlliances, so both must change together.
     */
    private int getHoveredJoinButton(int mouseX, int mouseY) {
        // Get all alliances
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        List<AllianceManager.Alliance> list = new ArrayList<>(allianceManager.getAllAlliances());
        
        int itemY = leftPanelY + 30;
        int itemHeight = 50;
        int maxVisible = (leftPanelH - 70) / itemHeight;
        
        for (int i = leftScrollOffset; i < Math.min(leftScrollOffset + maxVisible, list.size()); i++) {
            int displayIdx = i - leftScrollOffset;
            int y = itemY + displayIdx * itemHeight;
            
            int buttonX = leftPanelX + leftPanelW - 130;
            int buttonY = y + 15;
            if (isMouseOver(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT, mouseX, mouseY)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll left panel
        if (mouseX >= leftPanelX && mouseX <= leftPanelX + leftPanelW) {
            AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
            List<AllianceManager.Alliance> list = new ArrayList<>(allianceManager.getAllAlliances());
            int maxVisible = (leftPanelH - 70) / 50;
            // The upper bound is count minus nine and the outer max keeps the offset at 0 when
            // fewer exist: with 12 alliances it runs 0 to 3, with 4 the bound is -5 and the offset
            // stays 0.
            leftScrollOffset = Math.max(0, Math.min(list.size() - maxVisible, leftScrollOffset - (int) scrollY));
            return true;
        }
        
        // Scroll right panel (requests)
        if (mouseX >= rightPanelX && mouseX <= rightPanelX + rightPanelW) {
            // Only the lower bound of 0 applies here.
            rightScrollOffset = Math.max(0, rightScrollOffset - (int) scrollY);
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled; other buttons go to the default handler.
        if (button == 0) {
            // Check close button
            int BTN_W = 100;
            int BTN_H = 25;
            // Same 100 by 25 rectangle that renderCloseButton draws.
            int btnX = screenX + UI_WIDTH / 2 - BTN_W / 2;
            int btnY = screenY + UI_HEIGHT - BTN_H - 10;
            if (isMouseOver(btnX, btnY, BTN_W, BTN_H, (int) mouseX, (int) mouseY)) {
                onClose();
                return true;
            }
            
            // Check left panel - join buttons
            int leftJoinIdx = getHoveredJoinButton((int) mouseX, (int) mouseY);
            // The index comes from one copy of the alliance list and is applied to a new copy; the
            // size check stops a list that shrank in between from causing an out-of-range get.
            if (leftJoinIdx >= 0) {
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                List<AllianceManager.Alliance> list = new ArrayList<>(allianceManager.getAllAlliances());
                if (leftJoinIdx < list.size()) {
                    AllianceManager.Alliance alliance = list.get(leftJoinIdx);
                    requestJoinAlliance(alliance);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    /**
     * Sends a join request unless the client already sees the player in an alliance, tells the
     * player in chat which case happened, and closes the screen only after sending.
     */
    private void requestJoinAlliance(AllianceManager.Alliance alliance) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        // Check if player already in an alliance
        if (DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID()) != null) {
            mc.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.alliance_requests.already_in_alliance"), 
                false
            );
            return;
        }
        
        // Send join request packet to server
        PacketDistributor.sendToServer(
            new JoinAllianceC2S(alliance.getId())
        );
        
        // The confirmation appears as soon as the packet is sent, without waiting for any reply
        // from the server.
        mc.player.displayClientMessage(
            Component.translatable("screen.intelligentvillagers.alliance_requests.join_request_sent", alliance.getName()), 
            false
        );
        
        // Close this screen after sending request
        onClose();
    }

    @Override
    public void onClose() {
        // Returns to the screen given in the constructor; the close button, key code 256 and a
        // sent join request all end here.
        minecraft.setScreen(previousScreen);
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps the game running while this screen is open in single player.
        return false;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 closes through onClose; other keys get the default handling.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
