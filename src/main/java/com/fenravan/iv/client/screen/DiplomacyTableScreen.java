/*
 * Shows a full-screen diplomacy table: a zoomable chunk map fills the left 78% and a column of
 * twelve action buttons, grouped under section headers, fills the right. init lays out both areas,
 * builds the MapPanel with its overlays, and creates an edit box only for the alliance or rename
 * dialog whose flag is set, so opening or closing either of those dialogs goes through a re-init.
 * render draws the map in the background pass, then the sidebar, the selected-owner card and any
 * open dialog, and records the hovered button last, which mouseClicked then uses. Dialog buttons
 * are hit-tested by repeating the render geometry, and confirmed dialogs send CreateAllianceC2S or
 * RenameCityC2S. MapOpenStatusC2S is sent true on each init and false on removal.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.net.c2s.diplomacy.CreateAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.RenameCityC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.DiplomacyTableMenu;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class DiplomacyTableScreen extends AbstractContainerScreen<DiplomacyTableMenu> {
    
    // ========== Map Panel ==========
    private MapPanel mapPanel;
    
    // ========== Layout Constants ==========
    private static final int MIN_UI_WIDTH = 900;
    /**
     * Floors for imageWidth and imageHeight. On a window 800 wide, imageWidth becomes 900 and
     * leftPos becomes (800 - 900) / 2 = -50, so the panel reaches past both window edges.
     */
    private static final int MIN_UI_HEIGHT = 650;
    
    /**
     * Recomputed on every init from imageWidth and imageHeight; the map area is handed to
     * MapPanel.setBounds.
     */
    private int mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight;
    /**
     * Shared by the sidebar renderer, the hover test, the scroll handler and the context card, all
     * of which place things at fixed offsets from buttonAreaX and buttonAreaY.
     */
    private int buttonAreaX, buttonAreaY, buttonAreaWidth, buttonAreaHeight;
    
    // Sidebar button layout
    private static final int BUTTON_WIDTH = 180;
    /**
     * BUTTON_HEIGHT, BUTTON_SPACING and BUTTON_PADDING drive both renderButtonSidebar and
     * getHoveredButton; changing one without the other makes clicks land on the wrong action.
     */
    private static final int BUTTON_HEIGHT = 13;  // Compact height
    private static final int BUTTON_SPACING = 2;   // Tight spacing
    private static final int BUTTON_PADDING = 8;
    /**
     * Index of the first button drawn. mouseScrolled keeps it between 0 and the label count minus
     * the number of rows that fit.
     */
    private int buttonScrollOffset = 0;
    
    // ========== Colors ==========
    private static final int COLOR_BG = 0xC0101010;
    /**
     * Colors are packed ARGB ints as GuiGraphics.fill expects.
     */
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    
    // ========== Button State ==========
    private int hoveredButton = -1;
    
    // ========== Button Definitions (Translation Keys) ==========
    // [Section] Diplomacy
    private static final String[] BUTTON_LABEL_KEYS = {
        "screen.intelligentvillagers.diplomacytable.btn_create_alliance",
        "screen.intelligentvillagers.diplomacytable.btn_manage_alliance",
        "screen.intelligentvillagers.diplomacytable.btn_pay_tribute",
        "screen.intelligentvillagers.diplomacytable.btn_player_color",
        "screen.intelligentvillagers.diplomacytable.btn_town_names",
        
        // [Section] Military
        "screen.intelligentvillagers.diplomacytable.btn_declare_war",
        "screen.intelligentvillagers.diplomacytable.btn_plundering",
        "screen.intelligentvillagers.diplomacytable.btn_conquest",
        "screen.intelligentvillagers.diplomacytable.btn_military_camps",
        
        // [Section] War Status
        "screen.intelligentvillagers.diplomacytable.btn_war_status",
        "screen.intelligentvillagers.diplomacytable.btn_request_peace",
        
        // [Section] Refugees
        "screen.intelligentvillagers.diplomacytable.btn_refugees"
    };
    
    /**
     * Parallel to BUTTON_LABEL_KEYS by index, and that same index is the case number in
     * handleButtonClick, so all three must stay in the same order and length.
     */
    private static final String[] BUTTON_TOOLTIP_KEYS = {
        "screen.intelligentvillagers.diplomacytable.tip_create_alliance",
        "screen.intelligentvillagers.diplomacytable.tip_manage_alliance",
        "screen.intelligentvillagers.diplomacytable.tip_pay_tribute",
        "screen.intelligentvillagers.diplomacytable.tip_player_color",
        "screen.intelligentvillagers.diplomacytable.tip_town_names",
        "screen.intelligentvillagers.diplomacytable.tip_declare_war",
        "screen.intelligentvillagers.diplomacytable.tip_plundering",
        "screen.intelligentvillagers.diplomacytable.tip_conquest",
        "screen.intelligentvillagers.diplomacytable.tip_military_camps",
        "screen.intelligentvillagers.diplomacytable.tip_war_status",
        "screen.intelligentvillagers.diplomacytable.tip_request_peace",
        "screen.intelligentvillagers.diplomacytable.tip_refugees"
    };
    
    // Section UI Definition
    private static final Map<Integer, String> SECTION_HEADERS = Map.of(
        0, "screen.intelligentvillagers.diplomacytable.section_diplomacy",
        5, "screen.intelligentvillagers.diplomacytable.section_military",
        9, "screen.intelligentvillagers.diplomacytable.section_war_status",
        11, "screen.intelligentvillagers.diplomacytable.section_refugees"
    );
    /**
     * Extra vertical space inserted before any button whose index is a key of SECTION_HEADERS (0,
     * 5, 9 and 11).
     */
    private static final int SECTION_HEADER_HEIGHT = 16; // Space for header
    
    // ========== Context Menu ==========
    
    private static final int CONTEXT_MENU_WIDTH = 180;
    
    /**
     * Read by init to decide whether to build allianceNameEditBox, so setting it has no visible
     * effect on the edit box until init runs again.
     */
    private boolean showCreateAllianceDialog = false;
        
    // Fields for Create Alliance
    private net.minecraft.client.gui.components.EditBox allianceNameEditBox;

    // ========== Town Names Dialog ==========
    
    private boolean showTownNamesDialog = false;
    /**
     * Like the alliance flag, this is read by init to build cityNameEditBox.
     */
    private boolean showRenameCityDialog = false;
    private net.minecraft.client.gui.components.EditBox cityNameEditBox;
    /**
     * Set from the town names dialog's Rename button; init uses it to pre-fill the edit box, and
     * renameCity sends it as the target.
     */
    private UUID cityIdToRename = null;
    
    // Selected player info
    private UUID selectedPlayerUUID = null;
    /**
     * Set only when a right-clicked chunk has an owner. An unowned chunk clears selectedPlayerUUID
     * but leaves this name in place.
     */
    private String selectedPlayerName = "";
    
    public DiplomacyTableScreen(DiplomacyTableMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
    
    @Override
    protected void init() {
        // super.init places leftPos and topPos from the previous imageWidth and imageHeight; both
        // are recalculated below once the sizes change.
        super.init();
        
        // Notify server that map is open
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new MapOpenStatusC2S(true));
        
        // === Layout: Left Map, Right Buttons ===
        this.imageWidth = Math.max(MIN_UI_WIDTH, this.width - 20);
        // With a window height of 600, this gives max(650, 560) = 650.
        this.imageHeight = Math.max(MIN_UI_HEIGHT, this.height - 40);
        // Centers the panel using the sizes just chosen, overriding what super.init computed.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        
        // Layout calculations:
        // Left Side (Map): 78% of width
        // Right Side (Buttons): 22% of width
        mapAreaX = this.leftPos;
        // 20 pixels at the top are kept for the title drawn in renderBg.
        mapAreaY = this.topPos + 20; // Title space
        // For imageWidth 1000 the map takes (int)(1000 * 0.78) = 780 pixels.
        mapAreaWidth = (int)(this.imageWidth * 0.78);
        // Subtracting 40 leaves the 20-pixel title strip above the map and another 20 pixels below
        // it.
        mapAreaHeight = this.imageHeight - 40;
        
        buttonAreaX = this.leftPos + mapAreaWidth;
        buttonAreaY = this.topPos;
        // Taken as the remainder rather than a second percentage, so the map and sidebar together
        // always span exactly imageWidth; with imageWidth 1000 this is 220.
        buttonAreaWidth = this.imageWidth - mapAreaWidth;
        buttonAreaHeight = this.imageHeight - 20;
        
        // Initialize MapPanel
        mapPanel = new MapPanel();
        // A new MapPanel is built on every init, including the re-inits that open and close
        // dialogs, so zoom is reset to 1.0 each time.
        mapPanel.setBounds(mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight);
        mapPanel.setZoomRange(0.3f, 6.0f);
        mapPanel.setZoomLevel(1.0f); 
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);
        
        // Add Overlays
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        // Both overlays are drawn by the MapPanel on top of its chunk view.
        mapPanel.addOverlay(new OnlinePlayersOverlay());
        
        // Handle Right-Click for Context Menu
        mapPanel.setOnRightClickChunk(chunk -> {
            // Looks up who owns the right-clicked chunk; that owner becomes the subject of the
            // context card and of the Pay Tribute button.
            UUID ownerId = ChunkOwnership.getChunkOwner(chunk);
            if (ownerId != null) {
                selectedPlayerUUID = ownerId;
                selectedPlayerName = DiplomacyManager.getPlayerName(ownerId);
            } else {
                // Clearing the UUID hides the context card; Pay Tribute then asks the player to
                // right-click a chunk first.
                selectedPlayerUUID = null; 
            }
        });
        
        // Init Rename City Dialog (if active)
        if (showRenameCityDialog) {
            // Same 300x120 centered box that renderRenameCityDialog draws, so the edit box lines
            // up with the dialog frame.
            int dialogWidth = 300;
            int dialogHeight = 120;
            int dialogX = (this.width - dialogWidth) / 2;
            int dialogY = (this.height - dialogHeight) / 2;
            
            // Placed at dialogX + 50 with width 200, leaving 50 pixels on each side of the
            // 300-wide dialog, and at dialogY + 45, below the title.
            cityNameEditBox = new net.minecraft.client.gui.components.EditBox(
                font, dialogX + 50, dialogY + 45, 200, 20,
                Component.translatable("screen.intelligentvillagers.diplomacytable.city_name")
            );
            cityNameEditBox.setMaxLength(32);
            // Pre-fill with the current city name
            cityNameEditBox.setValue(cityIdToRename != null ? DiplomacyManager.getCityName(cityIdToRename) : "");
            this.addRenderableWidget(cityNameEditBox);
            // Focus lets typing go straight into the box without a click.
            this.setInitialFocus(cityNameEditBox);
        }
        
        // Initialize Create Alliance EditBox
        if (showCreateAllianceDialog) {
            int dialogWidth = 300;
            int dialogHeight = 120;
            int dialogX = (this.width - dialogWidth) / 2;
            int dialogY = (this.height - dialogHeight) / 2;
            
            allianceNameEditBox = new net.minecraft.client.gui.components.EditBox(
                font, dialogX + 50, dialogY + 45, 200, 20,
                Component.translatable("screen.intelligentvillagers.diplomacytable.alliance_name")
            );
            // Same 32-character limit as the city name box; createAlliance trims the text before
            // sending it.
            allianceNameEditBox.setMaxLength(32);
            this.addRenderableWidget(allianceNameEditBox);
            this.setInitialFocus(allianceNameEditBox);
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window; it is drawn before super.render, which calls renderBg and draws
        // the edit box widgets.
        graphics.fill(0, 0, width, height, 0xC0000000);
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Sidebar
        renderButtonSidebar(graphics, mouseX, mouseY);
        
        // Context Menu (Overlays)
        if (selectedPlayerUUID != null) {
            // The card appears only while a right-clicked chunk has an owner selected.
            renderContextMenu(graphics, mouseX, mouseY);
        }
        
        // Dialogs (Modal)
        if (showCreateAllianceDialog) {
            // Dialogs are drawn after the sidebar and context card so they sit on top of them.
            renderCreateAllianceDialog(graphics, mouseX, mouseY);
        }
        
        if (showRenameCityDialog) {
            renderRenameCityDialog(graphics, mouseX, mouseY);
        }
        
        if (showTownNamesDialog) {
            renderTownNamesDialog(graphics, mouseX, mouseY);
        }
        
        // Hover detection
        hoveredButton = getHoveredButton(mouseX, mouseY);
    }
    
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Background
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);
        
        // Title
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.diplomacytable.title");
        // Centered by subtracting half the text width from the panel's horizontal midpoint.
        graphics.drawString(font, title, leftPos + imageWidth / 2 - font.width(title) / 2, topPos + 8, COLOR_TITLE, true);
        
        // Render Map Panel
        mapPanel.render(graphics, mouseX, mouseY);
    }
    
    private void renderButtonSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Sidebar Background
        graphics.fill(buttonAreaX, buttonAreaY + 20, buttonAreaX + buttonAreaWidth, 
            buttonAreaY + buttonAreaHeight, COLOR_BG);
        
        // Sidebar Header
        String header = UITranslationHelper.getScreenText("screen.intelligentvillagers.diplomacytable.actions");
        // The header sits at +25 and a one-pixel divider at +38, above the area the context card
        // uses.
        graphics.drawString(font, header, buttonAreaX + BUTTON_PADDING, buttonAreaY + 25, COLOR_TITLE, true);
        graphics.fill(buttonAreaX, buttonAreaY + 38, buttonAreaX + buttonAreaWidth, buttonAreaY + 39, COLOR_BUTTON);
        
        // Buttons logic with Scrolling
        int startY = buttonAreaY + 80; 
        // Buttons begin at buttonAreaY + 80, leaving room for the context card drawn from +40 to
        // +72.
        int startX = buttonAreaX + BUTTON_PADDING;
        
        int currentY = startY;
        
        // Drawing starts at the scroll offset, so earlier buttons and their section headers are
        // skipped.
        for (int i = buttonScrollOffset; i < BUTTON_LABEL_KEYS.length; i++) {
            // Check bounds
            if (currentY + BUTTON_HEIGHT > buttonAreaY + buttonAreaHeight - BUTTON_PADDING) {
                // Stops once a button's bottom would pass the sidebar's bottom minus the padding;
                // the check happens before any section header spacing is added for that row.
                break; // Stop drawing if out of view
            }
            
            // Check for section header
            if (SECTION_HEADERS.containsKey(i)) {
                // A header is drawn above the first button of its section, and the button moves
                // down by SECTION_HEADER_HEIGHT.
                graphics.drawString(font, UITranslationHelper.getScreenText(SECTION_HEADERS.get(i)), 
                    startX + 2, currentY + 3, COLOR_TITLE, true);
                currentY += SECTION_HEADER_HEIGHT;
            }
            
            // Render Button
            int color = (hoveredButton == i) ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
            graphics.fill(startX, currentY, startX + BUTTON_WIDTH, currentY + BUTTON_HEIGHT, color);
            
            String label = Component.translatable(BUTTON_LABEL_KEYS[i]).getString(); 
            // Centers the label in the 180-wide button: a label 60 pixels wide starts at startX +
            // 60.
            int textX = startX + (BUTTON_WIDTH - font.width(label)) / 2;
            graphics.drawString(font, label, textX, currentY + 3, COLOR_TEXT, true);
            
            if (hoveredButton == i) {
                String tooltip = Component.translatable(BUTTON_TOOLTIP_KEYS[i]).getString();
                // The tooltip is drawn 2 pixels below the hovered button, over the next button's
                // row, since rows are only 2 pixels apart; the §7 prefix is the gray formatting
                // code.
                graphics.drawString(font, "§7" + tooltip, startX, currentY + BUTTON_HEIGHT + 2, 0xAAAAAA, false);
            }
            
            // Each row advances 13 + 2 = 15 pixels.
            currentY += (BUTTON_HEIGHT + BUTTON_SPACING);
        }
    }
    
    /**
     * Repeats the row layout of renderButtonSidebar, including header spacing and scroll offset,
     * to map a mouse position to a button index.
     */
    private int getHoveredButton(int mouseX, int mouseY) {
        int startY = buttonAreaY + 80;
        int startX = buttonAreaX + BUTTON_PADDING;
        
        // Anything left or right of the button column is not a hover.
        if (mouseX < startX || mouseX > startX + BUTTON_WIDTH) return -1;
        
        int currentY = startY;
        
        for (int i = buttonScrollOffset; i < BUTTON_LABEL_KEYS.length; i++) {
            // Check section header
            if (SECTION_HEADERS.containsKey(i)) {
                currentY += SECTION_HEADER_HEIGHT;
            }
            
            // Both edges are inclusive. With buttonAreaY 0 and no scrolling, the header moves
            // button 0 to 96, so mouseY 96 to 109 gives 0 and button 1 starts at 111.
            if (mouseY >= currentY && mouseY <= currentY + BUTTON_HEIGHT) {
                return i;
            }
            
            currentY += (BUTTON_HEIGHT + BUTTON_SPACING);
        }
        
        // -1 means no button is under the mouse; mouseClicked skips the sidebar in that case.
        return -1;
    }
    
    /**
     * Draws a 170 by 32 card at the top of the sidebar for the selected chunk owner, fitting
     * between the header divider at +38 and the first button at +80.
     */
    private void renderContextMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        // Simple HUD overlay in top of sidebar
        int menuX = buttonAreaX + 5;
        int menuY = buttonAreaY + 40;
        int menuWidth = CONTEXT_MENU_WIDTH - 10;
        
        graphics.fill(menuX, menuY, menuX + menuWidth, menuY + 32, 0xFF1A1A1A);
        // A 2-pixel accent strip along the card's top edge.
        graphics.fill(menuX, menuY, menuX + menuWidth, menuY + 2, 0xFFCC99); // Accent Top
        
        // Player/City Name
        java.util.UUID cityId = DiplomacyManager.getPlayerCityId(selectedPlayerUUID);
        // Shows the owner's city name when DiplomacyManager reports a city for them, otherwise
        // falls back to the player name.
        String name = cityId != null ? DiplomacyManager.getCityName(cityId) : selectedPlayerName;
        
        graphics.drawCenteredString(font, "§6" + name, menuX + menuWidth / 2, menuY + 4, 0xFFFFFF);
        // The player name is always shown on a second line, in gray via §7.
        graphics.drawCenteredString(font, "§7(" + selectedPlayerName + ")", menuX + menuWidth / 2, menuY + 14, 0xAAAAAA);
    }
    
    /**
     * The 320x200 centered geometry here is repeated in mouseClicked for hit testing; both must
     * change together.
     */
    private void renderTownNamesDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        int dialogWidth = 320;
        int dialogHeight = 200;
        int dialogX = (this.width - dialogWidth) / 2;
        int dialogY = (this.height - dialogHeight) / 2;
        
        // Overlay
        graphics.fill(0, 0, this.width, this.height, 0x88000000);
        
        // BG
        graphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF202020);
        graphics.renderOutline(dialogX, dialogY, dialogWidth, dialogHeight, 0xFFFFD700);
        
        // Title
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.manage_city").getString(), 
            dialogX + dialogWidth / 2, dialogY + 10, 0xFFFFD700);
        
        // Content
        // Check if player has a city
        java.util.UUID myCityId = DiplomacyManager.getPlayerCityId(Minecraft.getInstance().player.getUUID());
        // The Rename button exists only when the local player has a city; mouseClicked checks the
        // same condition before testing it.
        boolean hasCity = myCityId != null;
        
        if (hasCity) {
            String cityName = DiplomacyManager.getCityName(myCityId);
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.diplomacy.your_city", cityName).getString(), 
                dialogX + 20, dialogY + 40, 0xFFFFFF, true);
            
            // Rename Button
            int btnX = dialogX + 20;
            int btnY = dialogY + 60;
            int btnW = 100;
            int btnH = 20;
            // Hover bounds are inclusive on every side, matching the click test in mouseClicked.
            boolean hoverRename = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
            graphics.fill(btnX, btnY, btnX + btnW, btnY + btnH, hoverRename ? 0xFF777777 : 0xFF555555);
             graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.rename").getString(), btnX + btnW / 2, btnY + 6, 0xFFFFFF);
            
        } else {
            // Shown in place of the city line and Rename button when the player has no city.
            graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.no_city").getString(), 
                dialogX + dialogWidth / 2, dialogY + 60, 0xFFFF4444);
        }
        
        // Close Button
        int closeBtnX = dialogX + dialogWidth / 2 - 40;
        // Close sits 30 pixels above the dialog's bottom and is centered: 320 / 2 - 40 = 120
        // pixels in from dialogX.
        int closeBtnY = dialogY + dialogHeight - 30;
        int closeBtnW = 80;
        int closeBtnH = 20;
        
        boolean hoverClose = mouseX >= closeBtnX && mouseX <= closeBtnX + closeBtnW && mouseY >= closeBtnY && mouseY <= closeBtnY + closeBtnH;
        graphics.fill(closeBtnX, closeBtnY, closeBtnX + closeBtnW, closeBtnY + closeBtnH, hoverClose ? 0xFF777777 : 0xFF555555);
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.close").getString(), closeBtnX + closeBtnW / 2, closeBtnY + 6, 0xFFFFFF);
    }
    
    /**
     * Uses the same 300x120 centered box as the edit box built in init and as the click test in
     * mouseClicked.
     */
    private void renderRenameCityDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        int dialogWidth = 300;
        int dialogHeight = 120;
        int dialogX = (this.width - dialogWidth) / 2;
        int dialogY = (this.height - dialogHeight) / 2;
        
        // Overlay
        graphics.fill(0, 0, this.width, this.height, 0x88000000);
        
        // BG
        graphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF202020);
        graphics.renderOutline(dialogX, dialogY, dialogWidth, dialogHeight, 0xFFFFD700);
        
        // Title
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.rename_city").getString(), 
            dialogX + dialogWidth / 2, dialogY + 10, 0xFFFFD700);
        
        // EditBox rendered by widget
        
        // Buttons
        int btnY = dialogY + 85;
        int btnW = 80;
        int btnH = 20;
        // Save starts 90 left of center and Cancel 10 right of it, each 80 wide, leaving a
        // 20-pixel gap. With dialogX 100 the center is 250, Save spans 160 to 240 and Cancel 260
        // to 340.
        int saveBtnX = dialogX + dialogWidth / 2 - 90;
        int cancelBtnX = dialogX + dialogWidth / 2 + 10;
        
        boolean hSave = mouseX >= saveBtnX && mouseX <= saveBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        boolean hCancel = mouseX >= cancelBtnX && mouseX <= cancelBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        
        graphics.fill(saveBtnX, btnY, saveBtnX + btnW, btnY + btnH, hSave ? 0xFF777777 : 0xFF555555);
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.save").getString(), saveBtnX + btnW / 2, btnY + 6, 0xFFFFFF);
        
        graphics.fill(cancelBtnX, btnY, cancelBtnX + btnW, btnY + btnH, hCancel ? 0xFF777777 : 0xFF555555);
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.cancel").getString(), cancelBtnX + btnW / 2, btnY + 6, 0xFFFFFF);
    }
    
    /**
     * Same frame and button layout as the rename dialog, with Create in the Save position; the
     * name field is the edit box init builds when showCreateAllianceDialog is set.
     */
    private void renderCreateAllianceDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        // Fade background
        graphics.fill(0, 0, this.width, this.height, 0xAA000000);
        
        int dialogWidth = 300;
        int dialogHeight = 120;
        int dialogX = (this.width - dialogWidth) / 2;
        int dialogY = (this.height - dialogHeight) / 2;
        
        // Box
        graphics.fill(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF2A2A2A);
        graphics.renderOutline(dialogX, dialogY, dialogWidth, dialogHeight, 0xFFFFD700);
        
        // Title
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.create_alliance").getString(), 
            dialogX + dialogWidth / 2, dialogY + 10, 0xFFFFD700);
        
        // EditBox rendered by widget
        
        // Buttons
        int btnY = dialogY + 85;
        int btnW = 80;
        int btnH = 20;
        int createBtnX = dialogX + dialogWidth / 2 - 90;
        int cancelBtnX = dialogX + dialogWidth / 2 + 10;
        
        boolean hCreate = mouseX >= createBtnX && mouseX <= createBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        boolean hCancel = mouseX >= cancelBtnX && mouseX <= cancelBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        
        // Create Button
        graphics.fill(createBtnX, btnY, createBtnX + btnW, btnY + btnH, hCreate ? 0xFF777777 : 0xFF555555);
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.create").getString(), createBtnX + btnW / 2, btnY + 6, 0xFFFFFF);
        
        // Cancel Button
        graphics.fill(cancelBtnX, btnY, cancelBtnX + btnW, btnY + btnH, hCancel ? 0xFF777777 : 0xFF555555);
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.diplomacy.cancel").getString(), cancelBtnX + btnW / 2, btnY + 6, 0xFFFFFF);
    }
    
    /**
     * Checks are ordered town names dialog, rename dialog, alliance dialog, sidebar, map, then the
     * default handler. The dialog branches only intercept the left button; other buttons fall
     * through.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handle Town Names Dialog Clicks
        if (showTownNamesDialog && button == 0) {
            int dialogWidth = 320;
            int dialogHeight = 200;
            int dialogX = (this.width - dialogWidth) / 2;
            int dialogY = (this.height - dialogHeight) / 2;

            // Rename Button
            // We need to replicate the positioning logic
            java.util.UUID myCityId = DiplomacyManager.getPlayerCityId(Minecraft.getInstance().player.getUUID());
            // Only tests the Rename button when the player has a city, matching what
            // renderTownNamesDialog draws.
            if (myCityId != null) {
                int btnX = dialogX + 20;
                int btnY = dialogY + 60;
                int btnW = 100;
                int btnH = 20;

                if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                    // Start Renaming
                    cityIdToRename = myCityId;
                    // Switching flags before the re-init makes init build the rename edit box,
                    // pre-filled from cityIdToRename.
                    showRenameCityDialog = true;
                    showTownNamesDialog = false;
                    init(Minecraft.getInstance(), this.width, this.height); // Re-init to show EditBox
                    return true;
                }
            }

            // Close Button
            int closeBtnX = dialogX + dialogWidth / 2 - 40;
            int closeBtnY = dialogY + dialogHeight - 30;
            int closeBtnW = 80;
            int closeBtnH = 20;
            
            if (mouseX >= closeBtnX && mouseX <= closeBtnX + closeBtnW && mouseY >= closeBtnY && mouseY <= closeBtnY + closeBtnH) {
                showTownNamesDialog = false;
                return true;
            }
            
            // Any other left click is swallowed so the sidebar and map underneath do not react
            // while this dialog is open.
            return true; // Consume clicks while dialog is open
        }

        // Handle Rename Dialog Clicks
        if (showRenameCityDialog && button == 0) {
            int dialogWidth = 300;
            int dialogHeight = 120;
            int dialogX = (this.width - dialogWidth) / 2;
            int dialogY = (this.height - dialogHeight) / 2;
            
            int btnY = dialogY + 85;
            int btnW = 80;
            int btnH = 20;
            int saveBtnX = dialogX + dialogWidth / 2 - 90;
            int cancelBtnX = dialogX + dialogWidth / 2 + 10;
            
            // Save
            if (mouseX >= saveBtnX && mouseX <= saveBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                // renameCity closes the dialog only if both a city and an edit box exist.
                renameCity();
                return true;
            }
            // Cancel
            if (mouseX >= cancelBtnX && mouseX <= cancelBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                showRenameCityDialog = false;
                // Re-init runs with the flag cleared, so no rename edit box is created this time.
                init(Minecraft.getInstance(), this.width, this.height);
                return true;
            }
            // Clicks outside Save and Cancel go to the default handler, which lets the edit box
            // take focus and place its cursor.
            return super.mouseClicked(mouseX, mouseY, button);
        }
        
        // Handle Create Alliance Dialog Clicks
        if (showCreateAllianceDialog && button == 0) {
            // EditBox handles itself
            
            int dialogWidth = 300;
            int dialogHeight = 120;
            int dialogX = (this.width - dialogWidth) / 2;
            int dialogY = (this.height - dialogHeight) / 2;
            int btnY = dialogY + 85;
            int btnW = 80;
            int btnH = 20;
            int createBtnX = dialogX + dialogWidth / 2 - 90;
            int cancelBtnX = dialogX + dialogWidth / 2 + 10;

            // Create
            if (mouseX >= createBtnX && mouseX <= createBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                 // createAlliance ignores a blank name, so the dialog stays open.
                 createAlliance();
                 return true;
            }
            // Cancel
            if (mouseX >= cancelBtnX && mouseX <= cancelBtnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                showCreateAllianceDialog = false;
                init(Minecraft.getInstance(), this.width, this.height); // Re-init widgets
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Button Sidebar
        if (button == 0 && hoveredButton >= 0) {
            // Uses the hover index stored during the last render rather than testing the click
            // position again.
            handleButtonClick(hoveredButton);
            return true;
        }
        
        // Map Panel Interaction
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) return true;

        // Reached when no dialog, sidebar button or map consumed the click.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    /**
     * Each case number is the button's index in BUTTON_LABEL_KEYS.
     */
    private void handleButtonClick(int index) {
        Minecraft mc = Minecraft.getInstance();
        
        switch (index) {
            case 0: // Alliance
                showCreateAllianceDialog = true;
                // Re-init to show EditBox
                init(mc, this.width, this.height);
                break;
                
            case 1: // Alliance Details
                // This screen is passed to the new screen, as with most actions below;
                // ConquestScreen and RefugeeRequestScreen are built without it.
                mc.setScreen(new AllianceManagementScreenV2(this));
                break;
            case 2: // Tribute
                // Tribute needs a target chosen by right-clicking an owned chunk on the map.
                if (selectedPlayerUUID != null) {
                    mc.setScreen(new TributeDialogScreen(this, selectedPlayerUUID, selectedPlayerName));
                } else {
                    mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.diplomacytable.msg_rightclick_tribute"), false);
                }
                break;
            case 3: // Player Color
                // Direct color picker for players
                mc.setScreen(new ColorPickerScreen(this, ColorPickerScreen.ColorMode.PLAYER));
                break;
            case 4: // Town Names (Display Current Info)
                // No re-init is needed because this dialog has no widgets; it is drawn and
                // hit-tested by hand.
                showTownNamesDialog = true;
                break;
            case 5: // Declare War
                mc.setScreen(new DeclareWarScreen(this));
                break;
            case 6: // Plundering System
                mc.setScreen(new PlunderingScreen(this));
                break;
            case 7: // Conquest System
                mc.setScreen(new ConquestScreen());
                break;
            case 8: // Military Camps
                mc.setScreen(new CampViewScreen(this));
                break;
            case 9: // War Status
                mc.setScreen(new WarScoreScreen(this));
                break;
            case 10: // Request Peace
                mc.setScreen(new AllianceWarScreen(this, AllianceWarScreen.WarType.REQUEST_PEACE));
                break;
            case 11: // Refugees System
                mc.setScreen(new RefugeeRequestScreen());
                break;
        }
    }
    


    /**
     * Sends the edit box text as it is, without trimming, then closes the dialog and re-inits so
     * the edit box is not built again.
     */
    private void renameCity() {
        if (cityIdToRename != null && cityNameEditBox != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new RenameCityC2S(cityIdToRename, cityNameEditBox.getValue()));
            showRenameCityDialog = false;
            init(Minecraft.getInstance(), this.width, this.height);
        }
    }

    /**
     * Trims the name and sends it only when something is left; on a blank name nothing is sent and
     * the dialog stays open.
     */
    private void createAlliance() {
        if (allianceNameEditBox != null && !allianceNameEditBox.getValue().trim().isEmpty()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new CreateAllianceC2S(allianceNameEditBox.getValue().trim()));
            showCreateAllianceDialog = false;
            init(Minecraft.getInstance(), this.width, this.height); // Reset
        }
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Map Zoom
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        
        // Button Scroll
        if (mouseX >= buttonAreaX && mouseX < buttonAreaX + buttonAreaWidth) {
            // Scrolling applies only over the sidebar below its header strip.
            if (mouseY >= buttonAreaY + 45 && mouseY < buttonAreaY + buttonAreaHeight) {
                // Checks if we need to scroll
                 int maxVisible = (buttonAreaHeight - 50) / (BUTTON_HEIGHT + BUTTON_SPACING);
                 if (BUTTON_LABEL_KEYS.length > maxVisible) { 
                     // Positive verticalAmount, wheel up, moves toward the first button; the other
                     // direction stops at length minus maxVisible.
                     if (verticalAmount > 0) buttonScrollOffset = Math.max(0, buttonScrollOffset - 1);
                     else buttonScrollOffset = Math.min(BUTTON_LABEL_KEYS.length - maxVisible, buttonScrollOffset + 1);
                     return true;
                 }
            }
        }
        
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The map gets drags first so it can pan; unconsumed drags go to the default handler.
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The map is told of every release, whatever it returns, and the default handler still
        // runs.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public void removed() {
        // Notify server that map is closed
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new MapOpenStatusC2S(false));
        super.removed();
    }
    
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Disable default labels (player inventory text)
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While any dialog is open, keys never reach the default container handling, so keys such
        // as Escape or the inventory key do not close the whole screen.
        boolean isDialogActive = showCreateAllianceDialog || showRenameCityDialog || showTownNamesDialog;
        
        if (isDialogActive) {
            // Close on ESC
            if (keyCode == 256) { // GLFW_KEY_ESCAPE
                // Escape closes one dialog, checked in the order alliance, rename, town names.
                if (showCreateAllianceDialog) {
                    showCreateAllianceDialog = false;
                    init(Minecraft.getInstance(), this.width, this.height);
                } else if (showRenameCityDialog) {
                    showRenameCityDialog = false;
                    // Re-init with the flag cleared so the rename edit box is not created again.
                    init(Minecraft.getInstance(), this.width, this.height);
                } else if (showTownNamesDialog) {
                    // The town names dialog has no widgets, so just clearing its flag is enough.
                    showTownNamesDialog = false;
                }
                return true;
            }
            
            // Confirm on Enter
            if (keyCode == 257 || keyCode == 335) { // GLFW_KEY_ENTER or KP_ENTER
                // Enter and keypad Enter confirm the alliance or rename dialog; the town names
                // dialog has nothing to confirm.
                if (showCreateAllianceDialog) {
                    createAlliance();
                    return true;
                } else if (showRenameCityDialog) {
                    renameCity();
                    return true;
                }
            }
            
            // Forward to EditBox
            if (showCreateAllianceDialog && allianceNameEditBox != null) {
                // Keys the edit box does not use, such as letters that arrive through charTyped
                // instead, fall through to the catch-all below.
                if (allianceNameEditBox.keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
            } else if (showRenameCityDialog && cityNameEditBox != null) {
                if (cityNameEditBox.keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
            }
            
            // Block all other keys while dialog is active
            return true;
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (showCreateAllianceDialog && allianceNameEditBox != null) {
            // Typed characters go straight to the active dialog's edit box and never to the rest
            // of the screen.
            return allianceNameEditBox.charTyped(codePoint, modifiers);
        }
        if (showRenameCityDialog && cityNameEditBox != null) {
            return cityNameEditBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
