/*
 * Shows alliance management as one large screen: a zoomable map on the left and a scrollable
 * column of thirteen action buttons on the right. init derives every layout rectangle from the
 * window size and must run before render or any input handler, which all read those fields. Input
 * goes first to an open rename dialog, then to the map, then to the close and action buttons. Most
 * action buttons open a child screen with this one as parent; others open the rename dialog, send
 * a packet or post a chat message. Opening reports the map as open to the server, and closing
 * reports it closed and clears the entity position cache.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.net.c2s.court.OpenLawBookC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceNameC2S;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran de gestion d'alliance - Version 2.
 * Carte à gauche, panneau de boutons à droite.
 */
public class AllianceManagementScreenV2 extends Screen {
    /**
     * Chooses only the translation key of the title passed to the Screen constructor; the heading
     * drawn in render uses its own separate key.
     */
    public enum Tab {
        GENERAL, CALL_ALLIES, HELP_ALLIES
    }

    /**
     * Screen restored by onClose; child screens opened from the buttons get this instance as their
     * parent instead.
     */
    private final Screen previousScreen;
    private final Tab initialTab;
    /**
     * Created anew in each init call, so zoom and position reset to their starting values whenever
     * init runs again, for example after a window resize.
     */
    private MapPanel mapPanel;

    // Dimensions de l'écran
    private static final int MIN_WIDTH = 900;
    /**
     * Lower bounds for the screen size; on a smaller window the screen keeps these sizes and its
     * origin goes negative, so it extends past the window edges.
     */
    private static final int MIN_HEIGHT = 650;
    /**
     * Share of the screen width given to the map; the button column gets whatever remains after
     * truncation.
     */
    private static final int MAP_WIDTH_PERCENT = 78; // 78% for map

    /**
     * Screen rectangle recomputed in init; every content area and the dialog position are derived
     * from it.
     */
    private int screenX = 0;
    private int screenY = 0;
    private int screenWidth = MIN_WIDTH;
    private int screenHeight = MIN_HEIGHT;

    // Zones de contenu
    private int mapAreaX = 0;
    private int mapAreaY = 0;
    /**
     * These area defaults hold only until init overwrites them from the real window size.
     */
    private int mapAreaWidth = 750;
    private int mapAreaHeight = 650;

    private int buttonAreaX = 750;
    private int buttonAreaY = 0;
    private int buttonAreaWidth = 250;
    private int buttonAreaHeight = 650;

    // Boutons (avec scroll)
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 3;
    private static final int BUTTON_PADDING = 15;

    /**
     * Index of the action button under the mouse as of the last rendered frame, or -1 for none;
     * renderButtons reads it for the hover color and tooltip.
     */
    private int hoveredButton = -1;
    /**
     * Index of the first visible action button, kept between 0 and 3 by mouseScrolled so that ten
     * rows out of thirteen stay filled.
     */
    private int buttonScrollOffset = 0;
    /**
     * Must match the row count laid out by both renderButtons and getHoveredButton; the scroll cap
     * of 3 is thirteen buttons minus this value.
     */
    private static final int MAX_BUTTONS_VISIBLE = 10;

    // Boîte de dialogue du nom d'alliance
    private boolean showNameEditDialog = false;
    /**
     * Rebuilt by recreateNameEditBox; it stays registered as a screen widget but is hidden while
     * the dialog is closed.
     */
    private EditBox allianceNameBox;
    private String pendingAllianceName = "";

    // Couleurs
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_MAP_BG = 0xFF0A0A0A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_BUTTON_DISABLED = 0xFF333333;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SUCCESS = 0xFF00AA00;
    private static final int COLOR_ERROR = 0xFFAA0000;

    /**
     * Opens with the general title.
     */
    public AllianceManagementScreenV2(Screen previousScreen) {
        this(previousScreen, Tab.GENERAL);
    }

    /**
     * The tab only picks the title key handed to Screen; onClose later returns to previousScreen
     * exactly as given.
     */
    public AllianceManagementScreenV2(Screen previousScreen, Tab tab) {
        super(Component.translatable(getTabTitleKey(tab)));
        this.previousScreen = previousScreen;
        this.initialTab = tab;
    }

    /**
     * GENERAL and any constant without its own case share the default key, so a new Tab falls back
     * to the general title until a case is added.
     */
    private static String getTabTitleKey(Tab tab) {
        return switch (tab) {
            case CALL_ALLIES -> "screen.intelligentvillagers.alliance_management_v2.call_allies_for_help";
            case HELP_ALLIES -> "screen.intelligentvillagers.alliance_management_v2.help_allied_nations";
            default -> "screen.intelligentvillagers.alliance_management_v2.alliance_management";
        };
    }

    /**
     * Can run more than once for one instance, as on a resize, so each step rebuilds its state
     * from the current width and height, and the open status is sent again each time.
     */
    @Override
    protected void init() {
        super.init();

        // Signaler au serveur que la carte est ouverte
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));

        // Grande taille pour l'écran
        screenWidth = Math.max(MIN_WIDTH, width - 20);
        // The 20 and 40 margins leave a border around the screen; Math.max keeps small windows
        // from shrinking it. Example: a 1280 by 720 window gives a 1260 by 680 screen.
        screenHeight = Math.max(MIN_HEIGHT, height - 40);

        // For 1260 by 680 in a 1280 by 720 window the origin is (10, 20); in an 854 by 480 window
        // the minimums give 900 by 650 and an origin of (-23, -85).
        screenX = (width - screenWidth) / 2;
        screenY = (height - screenHeight) / 2;

        // Zones de contenu
        mapAreaX = screenX;
        mapAreaY = screenY + 20;
        // Dividing by 100.0 keeps the product in floating point before truncation: 1260 times 78
        // over 100 is 982.8, cast down to 982, leaving 278 for the button column.
        mapAreaWidth = (int)(screenWidth * MAP_WIDTH_PERCENT / 100.0);
        mapAreaHeight = screenHeight - 20;

        // The button column starts flush with the map's right edge and spans the full screen
        // height, while the map starts 20 lower to clear the title row.
        buttonAreaX = mapAreaX + mapAreaWidth;
        buttonAreaY = screenY;
        buttonAreaWidth = screenWidth - mapAreaWidth;
        buttonAreaHeight = screenHeight;

        // Initialiser MapPanel
        mapPanel = new MapPanel();
        mapPanel.setBounds(mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight);
        mapPanel.setZoomRange(0.3f, 6.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);

        // Add overlays
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // Initialiser le champ du nom d'alliance
        recreateNameEditBox();
    }

    /**
     * Recrée le champ de saisie du nom d'alliance.
     */
    private void recreateNameEditBox() {
        // Supprimer l'ancien s'il existe
        if (allianceNameBox != null) {
            // Removing the previous box first keeps a single name field in the widget lists when
            // the dialog is reopened or init runs again.
            removeWidget(allianceNameBox);
        }

        // Créer un nouveau champ de saisie
        int dialogX = screenX + screenWidth / 2 - 150;
        // The dialog is 300 by 160 and centered by subtracting half of each; this origin formula
        // is repeated in renderNameEditDialog and mouseClicked, and all three must stay identical
        // or the field, the drawn box and its click areas drift apart.
        int dialogY = screenY + screenHeight / 2 - 80;

        // Offsets place the 260-wide field 20 in from each side of the 300-wide dialog, between
        // the label at dialogY + 50 and the buttons at dialogY + 110.
        allianceNameBox = new EditBox(font, dialogX + 20, dialogY + 65, 260, 20,
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.alliance_name"));
        // Typing stops at 32 characters; handleConfirmNameChange still trims the value, so the
        // sent name can be shorter.
        allianceNameBox.setMaxLength(32);
        allianceNameBox.setVisible(false);
        allianceNameBox.setBordered(true);
        allianceNameBox.setTextColor(0xFFFFFF);

        // Add to screen widgets
        addRenderableWidget(allianceNameBox);
    }

    /**
     * Draws in layers, later calls on top: background and heading, map, info panel and buttons,
     * the optional dialog, then the registered widgets including the name field. Hover is sampled
     * only after drawing, so the highlight lags one frame; clicks do not, because mouseClicked
     * calls getHoveredButton itself.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fond principal
        graphics.fill(screenX, screenY, screenX + screenWidth, screenY + screenHeight, COLOR_BG);

        // Title
        String title = "🛡️ " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.title").getString();
        int titleX = screenX + (screenWidth / 2) - (font.width(title) / 2);
        graphics.drawString(font, title, titleX, screenY + 8, COLOR_TITLE, true);

        // === MAP PANEL - Utiliser le composant réutilisable ===
        renderMap(graphics, partialTick, mouseX, mouseY);

        // === Button panel (right) ===
        renderButtonPanel(graphics, mouseX, mouseY);

        // Name edit dialog, drawn before the widgets so its input field stays on top
        if (showNameEditDialog) {
            renderNameEditDialog(graphics, mouseX, mouseY);
        }

        // Render widgets
        for (Renderable widget : renderables) {
            // Each registered widget is drawn here; the name field only shows while its visibility
            // is on, which renderNameEditDialog forces every frame the dialog is open.
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        // Détecter le hover des boutons pour le rendering
        hoveredButton = getHoveredButton(mouseX, mouseY);
    }

    /**
     * Render the main map using the reusable MapPanel component.
     */
    private void renderMap(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Use the MapPanel component for rendering and interaction
        mapPanel.render(graphics, mouseX, mouseY);
    }

    /**
     * Render the button panel (right side).
     */
    private void renderButtonPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        // Panel background
        graphics.fill(buttonAreaX, buttonAreaY + 30, buttonAreaX + buttonAreaWidth, buttonAreaY + buttonAreaHeight, COLOR_BG);

        // Alliance info section
        graphics.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.alliance_management_v2.alliance_label").getString(),
            buttonAreaX + 10, buttonAreaY + 35, COLOR_TITLE, true);

        graphics.fill(buttonAreaX + 5, buttonAreaY + 48, buttonAreaX + buttonAreaWidth - 5, buttonAreaY + 49, COLOR_BUTTON);

        // Get player's alliance
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // A null alliance means the player belongs to none, and the panel shows a hint instead
            // of the name, member count and leader.
            AllianceManager.Alliance playerAlliance = allianceManager.getAlliance(mc.player.getUUID());

            int infoY = buttonAreaY + 55;

            if (playerAlliance == null) {
                // No alliance
                graphics.drawString(font, "§c" + Component.translatable("screen.intelligentvillagers.alliance_management_v2.no_alliance").getString(),
                    buttonAreaX + 10, infoY, COLOR_ERROR, false);
                graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.alliance_management_v2.create_at_table").getString(),
                    buttonAreaX + 10, infoY + 15, 0xAAAAAA, false);
            } else {
                // Alliance info
                graphics.drawString(font, "§a" + playerAlliance.getName(),
                    buttonAreaX + 10, infoY, COLOR_SUCCESS, false);
                // The member count is the size of the alliance's member collection, passed as a
                // format argument to the translated line.
                graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.alliance_management_v2.members_count", "§f" + playerAlliance.getMembers().size()).getString(),
                    buttonAreaX + 10, infoY + 13, COLOR_TEXT, false);

                // Show leader
                String leaderName = DiplomacyManager.getPlayerName(playerAlliance.getLeader());
                graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.alliance_management_v2.leader", "§f" + leaderName).getString(),
                    buttonAreaX + 10, infoY + 26, COLOR_TEXT, false);
            }
        }

        // Buttons (scroll if needed)
        renderButtons(graphics, buttonAreaX + BUTTON_PADDING, buttonAreaY + 110);

        // Close button at bottom
        renderCloseButton(graphics, mouseX, mouseY);
    }

    /**
     * Render the close button.
     */
    private void renderCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        // The close button is 100 by 25, centered in the column and 35 above its bottom;
        // mouseClicked repeats these numbers for its hit test.
        int btnX = buttonAreaX + buttonAreaWidth / 2 - 50;
        int btnY = buttonAreaY + buttonAreaHeight - 35;
        int btnW = 100;
        int btnH = 25;

        // isMouseOver includes both edges, so this 100-wide button reacts over 101 pixels.
        boolean hovered = isMouseOver(btnX, btnY, btnW, btnH, mouseX, mouseY);
        graphics.fill(btnX, btnY, btnX + btnW, btnY + btnH,
            hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);

        String text = "« " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.back").getString();
        int textX = btnX + (btnW / 2) - (font.width(text) / 2);
        graphics.drawString(font, text, textX, btnY + 8, COLOR_TEXT, true);
    }

    /**
     * Render the action buttons with scrolling.
     */
    private void renderButtons(GuiGraphics graphics, int startX, int startY) {
        // All available buttons
        String[] buttonLabels = {
            "🎨 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.player_color").getString(),
            "👑 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.distribute_roles").getString(),
            "📝 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.manage_name").getString(),
            "👥 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.manage_members").getString(),
            "🎨 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.alliance_color").getString(),
            "💰 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.alliance_bank").getString(),
            "⚔️ " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.alliance_war").getString(),
            "🕊️ " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.peace_request").getString(),
            "📊 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.war_status").getString(),
            "💎 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.demand_tribute").getString(),
            "📢 " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.call_allies").getString(),
            "🛡️ " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.help_allies").getString(),
            "⚖️ " + Component.translatable("screen.intelligentvillagers.alliance_management_v2.law_book").getString(),
        };

        // Each tooltip shares its index with the label above, with isButtonDisabled and with the
        // switch in handleButtonClick; adding or reordering a button means changing all of them
        // together, plus the count in getHoveredButton and the scroll cap in mouseScrolled.
        String[] buttonTooltips = {
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_player_color").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_distribute").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_name").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_members").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_color").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_bank").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_war").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_peace").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_war_status").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_tribute").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_call_allies").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_help_allies").getString(),
            Component.translatable("screen.intelligentvillagers.alliance_management_v2.tooltip_law_book").getString(),
        };

        // Get player's alliance
        Minecraft mc = Minecraft.getInstance();
        // Without a player no buttons are drawn, though both arrays have already been built.
        if (mc.player == null) return;

        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance playerAlliance = allianceManager.getAlliance(mc.player.getUUID());

        // Render with scroll
        int maxVisible = MAX_BUTTONS_VISIBLE;
        // Draws from buttonScrollOffset up to ten rows further, stopping at the end of the array;
        // at the maximum offset of 3 this covers indices 3 to 12.
        for (int i = buttonScrollOffset; i < Math.min(buttonScrollOffset + maxVisible, buttonLabels.length); i++) {
            int displayIndex = i - buttonScrollOffset;
            int btnX = startX;
            // Rows sit 23 apart, 20 high plus a 3-pixel gap: display row 2 starts at startY + 46.
            int btnY = startY + displayIndex * (BUTTON_HEIGHT + BUTTON_SPACING);

            // Vérifier si le bouton dépasse le bas
            if (btnY + BUTTON_HEIGHT > startY + MAX_BUTTONS_VISIBLE * (BUTTON_HEIGHT + BUTTON_SPACING)) {
                // Stops once a row would pass the ten-row block, which ends 230 below startY.
                break;
            }

            // Check if button is disabled (player rank)
            boolean disabled = isButtonDisabled(i, playerAlliance, mc.player.getUUID());

            // Couleur du bouton (disabled / hover / normal)
            int color = disabled ? COLOR_BUTTON_DISABLED :
                       (hoveredButton == i ? COLOR_BUTTON_HOVER : COLOR_BUTTON);

            // Draw button
            graphics.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, color);

            // Border
            graphics.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + 1, 0xFF888888);
            graphics.fill(btnX, btnY + BUTTON_HEIGHT - 1, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, 0xFF888888);
            graphics.fill(btnX, btnY, btnX + 1, btnY + BUTTON_HEIGHT, 0xFF888888);
            graphics.fill(btnX + BUTTON_WIDTH - 1, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, 0xFF888888);

            // Centrer le texte du Label
            int textWidth = font.width(buttonLabels[i]);
            // Integer centering: a 120-wide label starts 40 into the 200-wide button.
            int labelX = btnX + (BUTTON_WIDTH - textWidth) / 2;
            int labelY = btnY + 6;

            // The last argument is the text shadow flag, so disabled labels are drawn with a
            // shadow and enabled ones without.
            graphics.drawString(font, buttonLabels[i], labelX, labelY, COLOR_TEXT, disabled);

            // Tooltip on hover
            if (hoveredButton == i && !disabled) {
                // The tooltip is drawn 150 to the left of the button's x, over the map's right
                // edge, at the height of the hovered row.
                graphics.drawString(font, "§7" + buttonTooltips[i], startX - 150, btnY, COLOR_TEXT, true);
            }
        }
    }

    /**
     * Render the name edit dialog.
     */
    private void renderNameEditDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        // Same origin as in recreateNameEditBox, so the field lands inside this box.
        int dialogX = screenX + screenWidth / 2 - 150;
        int dialogY = screenY + screenHeight / 2 - 80;
        int dialogW = 300;
        int dialogH = 160;

        // Fond (ombre)
        graphics.fill(dialogX + 4, dialogY + 4, dialogX + dialogW + 4, dialogY + dialogH + 4, 0x60000000);
        graphics.fill(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF1A1A1A);

        // Bordure
        graphics.fill(dialogX, dialogY, dialogX + dialogW, dialogY + 2, 0xFF8B4513);
        graphics.fill(dialogX, dialogY + dialogH - 2, dialogX + dialogW, dialogY + dialogH, 0xFF8B4513);
        graphics.fill(dialogX, dialogY, dialogX + 2, dialogY + dialogH, 0xFF8B4513);
        graphics.fill(dialogX + dialogW - 2, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF8B4513);

        // Title
        String title = Component.translatable("screen.intelligentvillagers.alliance_management_v2.change_name_title").getString();
        int titleX = dialogX + dialogW / 2 - font.width(title) / 2;
        graphics.drawString(font, title, titleX, dialogY + 15, COLOR_TITLE, true);

        // Label
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_management_v2.new_name").getString(), dialogX + 20, dialogY + 50, COLOR_TEXT, false);

        // Champ de saisie (rendu par le système de widgets)
        allianceNameBox.setVisible(true);
        // Visibility and focus are forced every frame while the dialog is open, so charTyped,
        // which requires focus, keeps passing characters to the field even after something clears
        // its focus.
        if (!allianceNameBox.isFocused()) {
            allianceNameBox.setFocused(true);
        }

        // Boutons
        int buttonY = dialogY + 110;

        // OK
        boolean okHovered = isMouseOver(dialogX + 50, buttonY, 80, 25, mouseX, mouseY);
        // OK spans dialogX + 50 to + 130 and Cancel + 170 to + 250, both 25 high at dialogY + 110;
        // mouseClicked tests the same rectangles.
        graphics.fill(dialogX + 50, buttonY, dialogX + 130, buttonY + 25,
                            okHovered ? 0xFF4A7A4A : 0xFF3A5A3A);
        graphics.fill(dialogX + 50, buttonY, dialogX + 130, buttonY + 1, 0xFF5A8A5A);
        String okText = Component.translatable("screen.intelligentvillagers.alliance_management_v2.ok").getString();
        graphics.drawString(font, okText, dialogX + 90 - font.width(okText) / 2, buttonY + 8, COLOR_TEXT, true);

        // Cancel
        boolean cancelHovered = isMouseOver(dialogX + 170, buttonY, 80, 25, mouseX, mouseY);
        graphics.fill(dialogX + 170, buttonY, dialogX + 250, buttonY + 25,
                            cancelHovered ? 0xFF7A4A4A : 0xFF5A3A3A);
        graphics.fill(dialogX + 170, buttonY, dialogX + 250, buttonY + 1, 0xFF8A5A5A);
        String cancelText = Component.translatable("screen.intelligentvillagers.alliance_management_v2.cancel").getString();
        graphics.drawString(font, cancelText, dialogX + 210 - font.width(cancelText) / 2, buttonY + 8, COLOR_TEXT, true);
    }

    /**
     * Detect which button is hovered (with scroll support).
     */
    private int getHoveredButton(int mouseX, int mouseY) {
        // Must match the start position renderButtonPanel hands to renderButtons.
        int startX = buttonAreaX + BUTTON_PADDING;
        int startY = buttonAreaY + 110;

        // Rejects any x outside the 200-wide button column before testing rows.
        if (mouseX < startX || mouseX > startX + BUTTON_WIDTH) {
            return -1;
        }

        // 13 is the button count. As in renderButtons, every visible row up to the tenth is
        // hit-tested.
        for (int i = buttonScrollOffset; i < Math.min(buttonScrollOffset + MAX_BUTTONS_VISIBLE, 13); i++) {
            // Rows use the same 23-pixel pitch as renderButtons, with inclusive edges. Example:
            // mouseY at startY + 50 falls in row 2 (46 to 66) and returns buttonScrollOffset + 2,
            // while startY + 44 lies in the gap after row 1 (23 to 43) and the method returns -1.
            int displayIndex = i - buttonScrollOffset;
            int btnY = startY + displayIndex * (BUTTON_HEIGHT + BUTTON_SPACING);

            if (mouseX >= startX && mouseX <= startX + BUTTON_WIDTH &&
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Check if a button is disabled based on player rank.
     */
    private boolean isButtonDisabled(int buttonIndex, AllianceManager.Alliance playerAlliance, UUID playerId) {
        // Index 0 stays enabled even with no alliance; every other index needs an alliance and a
        // rank for this player.
        if (buttonIndex == 0) return false; // Player color is always available

        if (playerAlliance == null) return true;

        AllianceRank rank = playerAlliance.getMemberRank(playerId);
        // A player found in the alliance without a rank entry gets every button except index 0
        // disabled.
        if (rank == null) return true;

        // Check specific permissions
        if (buttonIndex == 1 && !rank.canChangeRanks()) return true; // Distribuer rôles
        // Indices 2 to 5 share one permission; indices 6 to 12 fall through and are enabled for
        // any member holding a rank.
        if (buttonIndex == 2 && !rank.canManageAlliance()) return true; // Nom
        if (buttonIndex == 3 && !rank.canManageAlliance()) return true; // Membres
        if (buttonIndex == 4 && !rank.canManageAlliance()) return true; // Couleur
        if (buttonIndex == 5 && !rank.canManageAlliance()) return true; // Banque
        // Other buttons are available to every alliance member

        return false;
    }

    /**
     * Edges count as inside on all four sides.
     */
    private boolean isMouseOver(int x, int y, int width, int height, int mouseX, int mouseY) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    // === MOUSE INTERACTIONS ===

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll map with MapPanel
        if (mapPanel.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }

        // Scroller la liste de boutons si hover
        if (mouseX >= buttonAreaX && mouseX <= buttonAreaX + buttonAreaWidth) {
            // The map gets the first chance at the wheel; only if it declines does the column
            // scroll. scrollY is truncated to int, so a notch of 1.0 moves one row while fractions
            // below 1 move nothing, and a positive value scrolls toward the top.
            buttonScrollOffset = Math.max(0, Math.min(3, buttonScrollOffset - (int)scrollY));
            return true;
        }

        // Wheel input outside both the map's claim and the button column falls to the default
        // handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Only the map panel reacts to drags; anything it declines goes to the default handling.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag map with MapPanel
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * The release reaches the map panel wherever the pointer is and whatever it returns, then
     * still goes to the default handling.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release map with MapPanel
        mapPanel.mouseReleased(mouseX, mouseY, button);

        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Checks run in a fixed order: an open dialog takes every click, then the map, the close
     * button and finally the action buttons.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Name edit dialog
        if (showNameEditDialog) {
            // Same dialog geometry as renderNameEditDialog; the casts to int below truncate
            // fractional mouse coordinates before hit testing.
            int dialogX = screenX + screenWidth / 2 - 150;
            int dialogY = screenY + screenHeight / 2 - 80;
            int buttonY = dialogY + 110;

            // OK
            if (isMouseOver(dialogX + 50, buttonY, 80, 25, (int)mouseX, (int)mouseY)) {
                handleConfirmNameChange();
                return true;
            }

            // Cancel
            if (isMouseOver(dialogX + 170, buttonY, 80, 25, (int)mouseX, (int)mouseY)) {
                showNameEditDialog = false;
                allianceNameBox.setVisible(false);
                allianceNameBox.setFocused(false);
                return true;
            }

            // Champ de saisie
            if (allianceNameBox.isMouseOver(mouseX, mouseY)) {
                // The field handles its own click, and its result becomes this method's result.
                return allianceNameBox.mouseClicked(mouseX, mouseY, button);
            }

            // Clic dans la boîte absorbé, clic en dehors la ferme
            if (isMouseOver(dialogX, dialogY, 300, 160, (int)mouseX, (int)mouseY)) {
                return true; // Absorb the click
            }

            // A click outside the dialog closes it without renaming and is consumed, so it never
            // reaches the map or the buttons.
            showNameEditDialog = false;
            allianceNameBox.setVisible(false);
            return true;
        }

        // Map with MapPanel
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Close button
        int closeBtnX = buttonAreaX + buttonAreaWidth / 2 - 50;
        int closeBtnY = buttonAreaY + buttonAreaHeight - 35;
        // Same rectangle as renderCloseButton draws.
        if (isMouseOver(closeBtnX, closeBtnY, 100, 25, (int)mouseX, (int)mouseY)) {
            onClose();
            return true;
        }

        // Buttons
        int buttonIndex = getHoveredButton((int)mouseX, (int)mouseY);
        // getHoveredButton is recomputed here rather than read from the field, so the click uses
        // the current pointer position.
        if (buttonIndex >= 0) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return true;

            AllianceManager.Alliance playerAlliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
            // Permissions are checked again against current alliance data, so a button that became
            // disabled since the last frame ignores the click, which is still consumed.
            if (isButtonDisabled(buttonIndex, playerAlliance, mc.player.getUUID())) {
                return true; // Ignore clicks on disabled buttons
            }

            handleButtonClick(buttonIndex);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Dispatches by the same index order as the labels; an index outside 0 to 12 matches no case
     * and does nothing.
     */
    private void handleButtonClick(int buttonIndex) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        switch (buttonIndex) {
            case 0 -> {
                // Player color
                mc.setScreen(new ColorPickerScreen(this, ColorPickerScreen.ColorMode.PLAYER));
            }
            case 1 -> {
                // Distribute roles
                mc.setScreen(new AllianceRoleScreen(this));
            }
            case 2 -> {
                // Change alliance name
                AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
                // The dialog opens only while the player still has an alliance; the field is
                // rebuilt and prefilled with the current name.
                if (alliance != null) {
                    recreateNameEditBox();
                    allianceNameBox.setValue(alliance.getName());
                    allianceNameBox.setVisible(true);
                    allianceNameBox.setFocused(true);
                    showNameEditDialog = true;
                }
            }
            case 3 -> {
                // Manage members
                mc.setScreen(new AllianceMemberScreen(this));
            }
            case 4 -> {
                // Alliance color
                mc.setScreen(new ColorPickerScreen(this, ColorPickerScreen.ColorMode.ALLIANCE));
            }
            case 5 -> {
                // Alliance bank
                mc.setScreen(new AllianceBankScreen(this));
            }
            case 6 -> {
                // Alliance war (declare war)
                mc.setScreen(new AllianceWarScreen(this, AllianceWarScreen.WarType.DECLARE_WAR));
            }
            case 7 -> {
                // Peace request (propose peace)
                mc.setScreen(new AllianceWarScreen(this, AllianceWarScreen.WarType.REQUEST_PEACE));
            }
            case 8 -> {
                // War status
                mc.setScreen(new AllianceWarStatusScreen(this));
            }
            // Only posts a chat message; the screen stays open.
            case 9 -> {
                // Demand tribute
                mc.player.displayClientMessage(
                    Component.translatable("screen.intelligentvillagers.alliance_management_v2.tribute_coming_soon"),
                    false
                );
            }
            case 10 -> {
                // Call allies
                mc.setScreen(new CallAlliesScreen(this));
            }
            case 11 -> {
                // Help allies
                mc.setScreen(new HelpAlliesScreen(this));
            }
            // Sends a request to the server and leaves this screen open; nothing else happens on
            // the client here.
            case 12 -> {
                // Law book
                PacketDistributor.sendToServer(new OpenLawBookC2S());
            }
        }
    }

    /**
     * Runs from the OK button and from Enter while the dialog is open.
     */
    private void handleConfirmNameChange() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Trimming makes a name of only spaces count as empty; in that case the dialog stays open
        // so the player can correct it.
        String newName = allianceNameBox.getValue().trim();
        if (newName.isEmpty()) {
            mc.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.alliance_management_v2.name_cannot_be_empty"),
                false
            );
            return;
        }

        // If the player has left the alliance meanwhile, nothing is sent and the dialog just
        // closes.
        AllianceManager.Alliance existingAlliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        if (existingAlliance != null) {
            // Envoyer packet serveur
            PacketDistributor.sendToServer(new ChangeAllianceNameC2S(newName));

            // The confirmation is shown right after sending, without waiting for any server reply.
            mc.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.alliance_management_v2.alliance_renamed", newName),
                false
            );
        }

        showNameEditDialog = false;
        allianceNameBox.setVisible(false);
        allianceNameBox.setFocused(false);
    }

    /**
     * Reached from the close button and from Escape when no dialog is open; child screens are
     * opened through setScreen instead, so the map status and the cache are left alone then.
     */
    @Override
    public void onClose() {
        // Signaler au serveur que la carte est fermée
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));

        // Vider le cache des positions des entités
        CityEntityPositionCache.clear();

        // minecraft is the field set by Screen; previousScreen is passed to setScreen exactly as
        // given to the constructor.
        minecraft.setScreen(previousScreen);
    }

    /**
     * Returning false keeps the game running behind this screen in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * While the dialog is open it consumes every key, so Escape closes only the dialog and no key
     * reaches the default handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Name edit dialog
        if (showNameEditDialog && allianceNameBox != null) {
            // ESC pour fermer
            if (keyCode == 256) {
                showNameEditDialog = false;
                allianceNameBox.setVisible(false);
                allianceNameBox.setFocused(false);
                return true;
            }

            // ENTER to confirm
            if (keyCode == 257 || keyCode == 335) {
                // In GLFW codes 257 is Enter and 335 is keypad Enter; both confirm.
                handleConfirmNameChange();
                return true;
            }

            // Champ de saisie
            allianceNameBox.keyPressed(keyCode, scanCode, modifiers);
            // Other keys go to the field for editing and cursor movement; its result is ignored
            // and true is returned anyway.
            return true;
        }

        // ESC to close main dialog
        if (keyCode == 256) {
            onClose();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Characters reach the field only while the dialog is open and the field is focused;
     * renderNameEditDialog restores that focus each frame.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Champ de saisie dans le dialogue
        if (showNameEditDialog && allianceNameBox != null && allianceNameBox.isFocused()) {
            return allianceNameBox.charTyped(codePoint, modifiers);
        }

        return super.charTyped(codePoint, modifiers);
    }
}
