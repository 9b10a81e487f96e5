/*
 * Shows a screen with a conquest map on the left and a sidebar on the right, which lists war
 * targets (city owners, or alliances the local player does not belong to) and sends one war
 * declaration packet per chosen target. The player list comes from the conquest target cache: the
 * constructor asks the server for targets, and tick rebuilds the list whenever the cache reports a
 * newer update time. The alliance list is not stored; render, click and scroll each rebuild it
 * from the alliance manager with the same membership filter, so all three must filter the same
 * way. Geometry is computed in init and then repeated by hand in the render and input methods, so
 * drawing and hit-testing stay in step only while their constants match.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.cache.ConquestTargetCache;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.client.map.WarTargetOverlay;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.net.c2s.war.RequestConquestTargetsC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Declare War Screen — 2-panel layout.
 *
 * Left panel (72%): conquest map with player markers and war targets.
 * Right panel (28%): List of players/alliances to declare war against.
 *
 * Player tab:   one entry per city owner known from the conquest target cache.
 * Alliance tab: List of all alliances the player is NOT a member of.
 */
public class DeclareWarScreen extends Screen {

    // =========================================================================
    // LAYOUT / THEME
    // =========================================================================

    private static final int COLOR_BG             = 0xC0101010;
    private static final int COLOR_PANEL          = 0xC0202020;
    /**
     * Has no alpha byte; text drawing uses it unchanged, while the tab indicator fill ORs in an
     * opaque alpha byte first.
     */
    private static final int COLOR_TITLE          = 0xFFD700;
    private static final int COLOR_TEXT           = 0xFFFFFF;
    private static final int COLOR_TEXT_DIM       = 0xAAAAAA;
    private static final int COLOR_TAB_ACTIVE     = 0xFF444444;
    private static final int COLOR_TAB_INACTIVE   = 0xFF222222;
    /**
     * Selected rows use this fill, which takes priority over the hover colour in both lists.
     */
    private static final int COLOR_SELECTED       = 0xFF00AA00;
    private static final int COLOR_HOVERED        = 0xFF555500;
    private static final int COLOR_ITEM_BG        = 0xFF2A2A2A;
    private static final int COLOR_WAR_BUTTON     = 0xFFAA0000;
    private static final int COLOR_WAR_BUTTON_HOVER = 0xFFDD0000;
    private static final int COLOR_CANCEL_BUTTON  = 0xFF555555;
    private static final int COLOR_CANCEL_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_SEPARATOR      = 0xFF555555;

    // =========================================================================
    // STATE
    // =========================================================================

    private enum Tab { PLAYERS, ALLIANCES }
    /**
     * Decides which list, tab highlight, war button label and explanation text are shown;
     * switching tabs leaves both selections and both scroll offsets untouched, so returning to a
     * tab restores its earlier state.
     */
    private Tab activeTab = Tab.PLAYERS;

    /**
     * Restored by onClose, which runs on Cancel, on Escape and after a declaration has been sent.
     */
    private final Screen previousScreen;
    /**
     * Created in init, so every render and input method assumes init has run before it is called.
     */
    private MapPanel mapPanel;

    // Data
    private final List<PlayerEntry> playerEntries = new ArrayList<>();

    // Selections
    private int selectedPlayerIndex = -1;
    /**
     * Index of the first visible player row; mouseScrolled keeps it between 0 and the entry count
     * minus the rows that fit.
     */
    private int playerScrollOffset = 0;
    /**
     * Serves only as a has-selection flag (non-negative means selected); the row highlight and the
     * declared target are both resolved through selectedAllianceId, because the alliance list is
     * rebuilt on each use and positions can shift.
     */
    private int selectedAllianceIndex = -1;
    private UUID selectedAllianceId = null;
    private int allianceScrollOffset = 0;

    // Sync
    private long lastCacheUpdate = 0;

    /**
     * Outer frame size, capped at 1000 by 700 and otherwise the window size less 10, set in init.
     */
    private int totalW, totalH;
    private int startX, startY;
    private int mapW, mapH;   // map panel dimensions
    /**
     * The sidebar starts where the map ends and takes whatever width is left after the map's
     * rounded-down 72 percent.
     */
    private int sidebarX, sidebarW; // sidebar dimensions

    // =========================================================================
    // DATA CLASSES
    // =========================================================================

    private static class PlayerEntry {
        /**
         * One row of the player tab, copied from the first cache target seen for its owner; the
         * fields are final, so changes in the cache show up only after refreshPlayerEntries
         * rebuilds the list.
         */
        final String ownerName;
        final UUID ownerUUID;
        final String cityName;
        final int soldiers;
        final boolean online;
        /**
         * Turns the name red and appends a crossed-swords sign, but does not disable the war
         * button.
         */
        final boolean alreadyAtWar;

        PlayerEntry(String ownerName, UUID ownerUUID, String cityName, int soldiers, boolean online, boolean alreadyAtWar) {
            this.ownerName = ownerName;
            this.ownerUUID = ownerUUID;
            this.cityName = cityName;
            this.soldiers = soldiers;
            this.online = online;
            this.alreadyAtWar = alreadyAtWar;
        }
    }

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    public DeclareWarScreen(Screen previousScreen) {
        // The title component is passed to Screen, while the sidebar draws its heading through
        // UITranslationHelper with the same key.
        super(Component.translatable("screen.intelligentvillagers.declare_war.title"));
        this.previousScreen = previousScreen;

        // The request goes out before the first refresh, so that refresh sees whatever the cache
        // already holds, possibly nothing; later cache contents are picked up by tick once the
        // cache's update time advances.
        PacketDistributor.sendToServer(new RequestConquestTargetsC2S());
        refreshPlayerEntries();
    }

    // =========================================================================
    // INIT
    // =========================================================================

    @Override
    protected void init() {
        super.init();

        // For an 854 by 480 window this gives totalW 844 and totalH 470, centred with startX and
        // startY both 5.
        totalW = Math.min(this.width - 10, 1000);
        totalH = Math.min(this.height - 10, 700);
        startX = (this.width - totalW) / 2;
        startY = (this.height - totalH) / 2;

        // 72% map, 28% sidebar
        mapW = (int)(totalW * 0.72);
        // With totalW 844, mapW is (int) 607.68 = 607, so sidebarX is 612 and sidebarW is 237; the
        // map uses the full frame height.
        mapH = totalH;
        sidebarX = startX + mapW;
        sidebarW = totalW - mapW;

        // A new MapPanel with new overlays is built on every init call, which Minecraft also makes
        // after a window resize, so zoom goes back to 1.0 and any other state held by the old
        // panel is dropped.
        mapPanel = new MapPanel();
        mapPanel.setBounds(startX, startY, mapW, mapH);
        mapPanel.setZoomRange(0.3f, 5.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);

        // Add overlays
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new WarTargetOverlay());
    }

    // =========================================================================
    // TICK
    // =========================================================================

    @Override
    public void tick() {
        super.tick();

        // Sync with cache
        long cacheTime = ConquestTargetCache.getLastUpdateTime();
        // Comparing against the last seen time rebuilds the list once per change of the cache's
        // update time rather than on every tick; because lastCacheUpdate starts at 0, any positive
        // time triggers the first rebuild.
        if (cacheTime > lastCacheUpdate) {
            lastCacheUpdate = cacheTime;
            refreshPlayerEntries();
        }
    }

    /**
     * Rebuilds playerEntries from the cache and keeps the current selection if the same owner is
     * still listed.
     */
    private void refreshPlayerEntries() {
        // The selected owner's UUID is captured before clearing so the selection can follow that
        // owner to its new position; an out-of-range index counts as no selection.
        UUID selectedOwner = (selectedPlayerIndex >= 0 && selectedPlayerIndex < playerEntries.size()) ? playerEntries.get(selectedPlayerIndex).ownerUUID : null;
        playerEntries.clear();
        // If that owner is gone, or there is no player or no cached data, the index stays -1 and
        // the war button is drawn disabled.
        selectedPlayerIndex = -1;

        Minecraft mc = Minecraft.getInstance();
        // With no local player the list stays empty and the sidebar shows the no-players text.
        if (mc.player == null) return;

        // One entry per owner from the ConquestTargetCache
        if (ConquestTargetCache.hasData()) {
            // Only the first target per owner becomes an entry, so an owner with several cities is
            // shown with the city, soldier count and flags of whichever target the cache returns
            // first; targets with a null owner are skipped.
            java.util.Set<java.util.UUID> seenOwners = new java.util.HashSet<>();
            for (ConquestTargetCache.CityTarget ct : ConquestTargetCache.getTargets()) {
                java.util.UUID ownerUUID = ct.ownerUUID();
                if (ownerUUID == null || !seenOwners.add(ownerUUID)) continue;

                String cityLabel = ct.hasCity() ? ct.cityName() : "(keine Stadt)";
                // The index is taken before the add, so it equals the new entry's position, for
                // example 2 when two entries already exist.
                if (ownerUUID.equals(selectedOwner)) selectedPlayerIndex = playerEntries.size();
                playerEntries.add(new PlayerEntry(ct.ownerName(), ownerUUID, cityLabel, ct.soldiers(), ct.online(), ct.alreadyAtWar()));
            }
        }
    }

    // =========================================================================
    // RENDER
    // =========================================================================

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws back to front: window dimming, frame background, map, the one-pixel separator at
        // the map's right edge, then the sidebar.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);

        // Main background
        graphics.fill(startX, startY, startX + totalW, startY + totalH, COLOR_BG);

        // Map panel (left 72%)
        mapPanel.render(graphics, mouseX, mouseY);

        // Separator between map and sidebar
        graphics.fill(startX + mapW - 1, startY, startX + mapW, startY + totalH, COLOR_SEPARATOR);

        // Sidebar
        renderSidebar(graphics, mouseX, mouseY);
    }

    private void renderSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Sidebar background
        graphics.fill(sidebarX, startY, sidebarX + sidebarW, startY + totalH, COLOR_PANEL);

        // Title
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.title");
        // Centres the title in the sidebar; the integer halving can shift it left by up to a
        // pixel.
        int titleX = sidebarX + (sidebarW / 2) - font.width(title) / 2;
        graphics.drawString(font, title, titleX, startY + 8, COLOR_TITLE, true);

        // Separator
        graphics.fill(sidebarX + 5, startY + 22, sidebarX + sidebarW - 5, startY + 23, COLOR_SEPARATOR);

        // Tabs
        renderTabs(graphics, mouseX, mouseY);

        // Content area (below tabs, above buttons)
        int contentY = startY + 50;
        // For totalH 470 the list area is 320 pixels tall, starting 50 below the top; the
        // remaining 100 at the bottom hold the buttons from startY + totalH - 95 and the
        // explanation from startY + totalH - 40. mouseClicked and mouseScrolled repeat these
        // constants.
        int contentH = totalH - 50 - 100; // Leave space for buttons at bottom

        if (activeTab == Tab.PLAYERS) {
            renderPlayerList(graphics, mouseX, mouseY, contentY, contentH);
        } else {
            renderAllianceList(graphics, mouseX, mouseY, contentY, contentH);
        }

        // Action buttons (bottom of sidebar)
        renderActionButtons(graphics, mouseX, mouseY);

        // Explanation text
        renderExplanationText(graphics);
    }

    /**
     * Splits the sidebar into two tabs of sidebarW / 2 from startY + 27 to startY + 45; with
     * sidebarW 237 each is 118 wide and the last pixel column belongs to neither. The active tab
     * ignores hover and keeps its active colour.
     */
    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        int tabY = startY + 27;
        int tabH = 18;
        int halfW = sidebarW / 2;

        // Players tab
        int tab1X = sidebarX;
        boolean tab1Hovered = isMouseOver(tab1X, tabY, halfW, tabH, mouseX, mouseY);
        int tab1Color = (activeTab == Tab.PLAYERS) ? COLOR_TAB_ACTIVE : (tab1Hovered ? COLOR_HOVERED : COLOR_TAB_INACTIVE);
        graphics.fill(tab1X, tabY, tab1X + halfW, tabY + tabH, tab1Color);
        String tab1Text = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.tab_players");
        graphics.drawString(font, tab1Text, tab1X + (halfW / 2) - font.width(tab1Text) / 2, tabY + 5, COLOR_TEXT, true);

        // Alliances tab
        int tab2X = sidebarX + halfW;
        boolean tab2Hovered = isMouseOver(tab2X, tabY, halfW, tabH, mouseX, mouseY);
        int tab2Color = (activeTab == Tab.ALLIANCES) ? COLOR_TAB_ACTIVE : (tab2Hovered ? COLOR_HOVERED : COLOR_TAB_INACTIVE);
        graphics.fill(tab2X, tabY, tab2X + halfW, tabY + tabH, tab2Color);
        String tab2Text = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.tab_alliances");
        graphics.drawString(font, tab2Text, tab2X + (halfW / 2) - font.width(tab2Text) / 2, tabY + 5, COLOR_TEXT, true);

        // Active indicator (fill needs an opaque alpha channel)
        if (activeTab == Tab.PLAYERS) {
            graphics.fill(tab1X, tabY + tabH - 2, tab1X + halfW, tabY + tabH, COLOR_TITLE | 0xFF000000);
        } else {
            graphics.fill(tab2X, tabY + tabH - 2, tab2X + halfW, tabY + tabH, COLOR_TITLE | 0xFF000000);
        }
    }

    /**
     * Draws rows from playerScrollOffset onward, as many as fit whole: with contentH 320 and
     * 30-pixel rows that is 10, each filled 28 pixels high to leave a 2-pixel gap.
     */
    private void renderPlayerList(GuiGraphics graphics, int mouseX, int mouseY, int contentY, int contentH) {
        int itemHeight = 30;
        int maxVisible = contentH / itemHeight;
        int padX = 5;

        if (playerEntries.isEmpty()) {
            String noData = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.no_players");
            graphics.drawString(font, noData, sidebarX + 10, contentY + 10, COLOR_TEXT_DIM, false);
            String hint = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.loading_hint");
            graphics.drawString(font, hint, sidebarX + 10, contentY + 22, COLOR_TEXT_DIM, false);
            return;
        }

        for (int i = playerScrollOffset; i < Math.min(playerScrollOffset + maxVisible, playerEntries.size()); i++) {
            PlayerEntry entry = playerEntries.get(i);
            int displayIdx = i - playerScrollOffset;
            int y = contentY + displayIdx * itemHeight;

            boolean isSelected = (i == selectedPlayerIndex);
            boolean isHovered = isMouseOver(sidebarX + padX, y, sidebarW - padX * 2, itemHeight - 2, mouseX, mouseY);

            int bgColor = isSelected ? COLOR_SELECTED : (isHovered ? COLOR_HOVERED : COLOR_ITEM_BG);
            graphics.fill(sidebarX + padX, y, sidebarX + sidebarW - padX, y + itemHeight - 2, bgColor);

            // Name (colored if already at war)
            int nameColor = entry.alreadyAtWar ? 0xFFFF6060 : (entry.online ? 0xFFFFFF : 0xFF888888);
            // Offline owners get a suffix and a grey name; an owner already at war is drawn red
            // whether online or not.
            String nameLabel = entry.ownerName + (entry.online ? "" : " (offline)") + (entry.alreadyAtWar ? " \u2694" : "");
            graphics.drawString(font, nameLabel, sidebarX + 10, y + 3, nameColor, false);

            // City + soldiers
            String cityInfo = entry.cityName + " - " + entry.soldiers + " Soldaten";
            graphics.drawString(font, cityInfo, sidebarX + 10, y + 15, COLOR_TEXT_DIM, false);
        }

        // The hint appears only when more entries exist than fit, for example 11 or more with 10
        // visible, and sits in the bottom 12 pixels of the list area.
        if (playerEntries.size() > maxVisible) {
            String scrollHint = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.scroll_hint");
            graphics.drawString(font, scrollHint, sidebarX + 10, contentY + contentH - 12, 0x888888, true);
        }
    }

    /**
     * Copies the manager's alliances into a new list each frame so removeIf filters the copy
     * rather than the manager's collection.
     */
    private void renderAllianceList(GuiGraphics graphics, int mouseX, int mouseY, int contentY, int contentH) {
        AllianceManager allianceManager = com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
        var allAlliances = allianceManager.getAllAlliances();

        // Filter: only alliances player is NOT a member of
        List<AllianceManager.Alliance> list = new ArrayList<>(allAlliances);
        Minecraft mc = Minecraft.getInstance();
        UUID playerUUID = mc.player != null ? mc.player.getUUID() : null;
        // With no local player nothing is filtered out, so every alliance is listed.
        list.removeIf(a -> playerUUID != null && a.isMember(playerUUID));

        int itemHeight = 40;
        // 40-pixel rows give 8 visible rows in a 320-pixel list area.
        int maxVisible = contentH / itemHeight;
        int padX = 5;

        if (list.isEmpty()) {
            String noAlliances = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.no_alliances");
            graphics.drawString(font, noAlliances, sidebarX + 10, contentY + 10, COLOR_TEXT_DIM, false);
            return;
        }

        for (int i = allianceScrollOffset; i < Math.min(allianceScrollOffset + maxVisible, list.size()); i++) {
            AllianceManager.Alliance alliance = list.get(i);
            int displayIdx = i - allianceScrollOffset;
            int y = contentY + displayIdx * itemHeight;

            // Compares ids rather than positions, so the selected alliance stays highlighted even
            // if alliances ahead of it appear or disappear and shift its index.
            boolean isSelected = selectedAllianceIndex >= 0 && alliance.getId().equals(selectedAllianceId);
            boolean isHovered = isMouseOver(sidebarX + padX, y, sidebarW - padX * 2, itemHeight - 2, mouseX, mouseY);

            int bgColor = isSelected ? COLOR_SELECTED : (isHovered ? COLOR_HOVERED : COLOR_ITEM_BG);
            graphics.fill(sidebarX + padX, y, sidebarX + sidebarW - padX, y + itemHeight - 2, bgColor);

            // Alliance name
            graphics.drawString(font, alliance.getName(), sidebarX + 10, y + 3, COLOR_TITLE, false);

            // Leader + member count
            String leaderName = com.fenravan.iv.diplomacy.DiplomacyManager.getPlayerName(alliance.getLeader());
            // Shows the leader's name as resolved by DiplomacyManager and the size of the member
            // collection.
            String info = leaderName + " | " + alliance.getMembers().size() + " Mitglieder";
            graphics.drawString(font, info, sidebarX + 10, y + 16, COLOR_TEXT_DIM, false);
        }

        // Same rule as the player hint, using the filtered alliance count.
        if (list.size() > maxVisible) {
            String scrollHint = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.scroll_hint");
            graphics.drawString(font, scrollHint, sidebarX + 10, contentY + contentH - 12, 0x888888, true);
        }
    }

    /**
     * The war button sits at startY + totalH - 95 with Cancel 4 pixels below it, both 22 high and
     * 20 narrower than the sidebar; mouseClicked tests the same rectangles.
     */
    private void renderActionButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int btnAreaY = startY + totalH - 95;
        int btnW = sidebarW - 20;
        int btnH = 22;
        int btnX = sidebarX + 10;

        // Enabled once something is selected
        boolean warEnabled;
        String warText;
        if (activeTab == Tab.PLAYERS) {
            // On the player tab any selection enables the button, including an owner already at
            // war.
            warEnabled = selectedPlayerIndex >= 0;
            warText = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.btn_declare_war");
        } else {
            warEnabled = selectedAllianceIndex >= 0;
            warText = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.btn_declare_alliance_war");
        }

        // War button
        boolean warHovered = warEnabled && isMouseOver(btnX, btnAreaY, btnW, btnH, mouseX, mouseY);
        // A disabled button ignores hover, but a click on it still reaches handleDeclareWar, which
        // then reports that nothing is selected.
        int warBtnColor = warEnabled ? (warHovered ? COLOR_WAR_BUTTON_HOVER : COLOR_WAR_BUTTON) : 0xFF333333;
        graphics.fill(btnX, btnAreaY, btnX + btnW, btnAreaY + btnH, warBtnColor);
        int warTextColor = warEnabled ? 0xFFFFFF : 0xFF888888;
        graphics.drawString(font, warText, btnX + (btnW / 2) - font.width(warText) / 2, btnAreaY + 7, warTextColor, true);

        // Cancel button
        int cancelY = btnAreaY + btnH + 4;
        boolean cancelHovered = isMouseOver(btnX, cancelY, btnW, btnH, mouseX, mouseY);
        int cancelColor = cancelHovered ? COLOR_CANCEL_BUTTON_HOVER : COLOR_CANCEL_BUTTON;
        graphics.fill(btnX, cancelY, btnX + btnW, cancelY + btnH, cancelColor);
        String cancelText = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.btn_cancel");
        graphics.drawString(font, cancelText, btnX + (btnW / 2) - font.width(cancelText) / 2, cancelY + 7, COLOR_TEXT, true);
    }

    /**
     * The explanation starts 40 pixels above the frame's bottom at 10-pixel line spacing, so four
     * lines fit inside the frame and any further lines are drawn below it.
     */
    private void renderExplanationText(GuiGraphics graphics) {
        int textY = startY + totalH - 40;
        int textX = sidebarX + 10;
        int maxTextW = sidebarW - 20;

        String explanation;
        if (activeTab == Tab.PLAYERS) {
            explanation = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.explain_player");
        } else {
            explanation = UITranslationHelper.getScreenText("screen.intelligentvillagers.declare_war.explain_alliance");
        }

        // Wrap text manually
        List<String> lines = wrapText(explanation, maxTextW);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), textX, textY + i * 10, COLOR_TEXT_DIM, false);
        }
    }

    /**
     * Greedy wrap by measured pixel width: words join the current line until the next would exceed
     * maxWidth, which closes the line. With maxWidth 60, if "a b" measures 40 and "a b c" 70, "a
     * b" is emitted and "c" opens the next line. An empty text yields an empty list.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            String test = current.isEmpty() ? word : current + " " + word;
            if (font.width(test) > maxWidth) {
                if (!current.isEmpty()) {
                    lines.add(current.toString());
                    // The overflowing word opens the new line without being rechecked; if it alone
                    // is wider than maxWidth it is emitted on its own line once the next word
                    // arrives or the loop ends.
                    current = new StringBuilder(word);
                } else {
                    // A word too wide for an empty line is emitted whole and not split; current
                    // stays empty, so the next word starts a new line.
                    lines.add(word);
                }
            } else {
                current = new StringBuilder(test);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    // =========================================================================
    // INPUT
    // =========================================================================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Let MapPanel handle its events first
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) return true;

        // Only left clicks go past this point; other buttons the map did not take are passed to
        // Screen.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        // Tabs
        int tabY = startY + 27;
        int tabH = 18;
        int halfW = sidebarW / 2;

        // Tab 1: Players
        if (isMouseOver(sidebarX, tabY, halfW, tabH, (int)mouseX, (int)mouseY)) {
            activeTab = Tab.PLAYERS;
            return true;
        }
        // Tab 2: Alliances
        if (isMouseOver(sidebarX + halfW, tabY, halfW, tabH, (int)mouseX, (int)mouseY)) {
            activeTab = Tab.ALLIANCES;
            return true;
        }

        // Content area clicks
        int contentY = startY + 50;
        int contentH = totalH - 50 - 100;

        // Row hit-testing repeats the render loop's row height, padding and visible range;
        // changing one without the other makes a click select a different row than the one drawn
        // there.
        if (activeTab == Tab.PLAYERS) {
            int itemHeight = 30;
            int maxVisible = contentH / itemHeight;
            int padX = 5;
            for (int i = playerScrollOffset; i < Math.min(playerScrollOffset + maxVisible, playerEntries.size()); i++) {
                int displayIdx = i - playerScrollOffset;
                int y = contentY + displayIdx * itemHeight;
                if (isMouseOver(sidebarX + padX, y, sidebarW - padX * 2, itemHeight - 2, (int)mouseX, (int)mouseY)) {
                    // A click only selects; clicking the selected row again does not clear the
                    // selection.
                    selectedPlayerIndex = i;
                    return true;
                }
            }
        } else {
            // The list is rebuilt exactly as in renderAllianceList so that i indexes the same
            // alliance that was drawn in this row.
            AllianceManager allianceManager = com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
            List<AllianceManager.Alliance> list = new ArrayList<>(allianceManager.getAllAlliances());
            Minecraft mc = Minecraft.getInstance();
            UUID playerUUID = mc.player != null ? mc.player.getUUID() : null;
            list.removeIf(a -> playerUUID != null && a.isMember(playerUUID));

            int itemHeight = 40;
            int maxVisible = contentH / itemHeight;
            int padX = 5;
            for (int i = allianceScrollOffset; i < Math.min(allianceScrollOffset + maxVisible, list.size()); i++) {
                int displayIdx = i - allianceScrollOffset;
                int y = contentY + displayIdx * itemHeight;
                if (isMouseOver(sidebarX + padX, y, sidebarW - padX * 2, itemHeight - 2, (int)mouseX, (int)mouseY)) {
                    selectedAllianceIndex = i;
                    // handleDeclareWar looks the target up by this id; the index only marks that a
                    // selection exists.
                    selectedAllianceId = list.get(i).getId();
                    return true;
                }
            }
        }

        // War button
        int btnAreaY = startY + totalH - 95;
        // These rectangles match renderActionButtons; the click is handled even when the button is
        // drawn disabled.
        int btnW = sidebarW - 20;
        int btnH = 22;
        int btnX = sidebarX + 10;

        if (isMouseOver(btnX, btnAreaY, btnW, btnH, (int)mouseX, (int)mouseY)) {
            handleDeclareWar();
            return true;
        }

        // Cancel button
        int cancelY = btnAreaY + btnH + 4;
        if (isMouseOver(btnX, cancelY, btnW, btnH, (int)mouseX, (int)mouseY)) {
            // Cancel returns to the previous screen without sending anything.
            onClose();
            return true;
        }

        // Clicks in the sidebar that hit no target, such as on the title or the explanation, are
        // passed to Screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags go to the map first; Screen sees only those the map returns false for.
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release is passed to the map wherever it happens and its result is ignored, so
        // Screen also receives every release.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Map zoom
        if (mapPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;

        // Sidebar list scroll
        if (mouseX >= sidebarX && mouseX < sidebarX + sidebarW) {
            // Any scroll over the sidebar is consumed, even when the list is short enough not to
            // need scrolling.
            int contentH = totalH - 50 - 100;

            if (activeTab == Tab.PLAYERS) {
                int maxVisible = contentH / 30;
                int maxScroll = Math.max(0, playerEntries.size() - maxVisible);
                // A positive scrollY lowers the offset, and the result is clamped to 0 through
                // maxScroll. With 15 entries and 10 visible, maxScroll is 5, so from offset 5 a
                // scrollY of -1 gives min(5, 6) = 5. The int cast truncates, so a scrollY of 0.5
                // moves nothing.
                playerScrollOffset = Math.max(0, Math.min(maxScroll, playerScrollOffset - (int)scrollY));
            } else {
                AllianceManager allianceManager = com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
                List<AllianceManager.Alliance> list = new ArrayList<>(allianceManager.getAllAlliances());
                Minecraft mc = Minecraft.getInstance();
                UUID playerUUID = mc.player != null ? mc.player.getUUID() : null;
                // Uses the same filter as render and click so that maxScroll matches the list that
                // is drawn.
                list.removeIf(a -> playerUUID != null && a.isMember(playerUUID));
                int maxVisible = contentH / 40;
                int maxScroll = Math.max(0, list.size() - maxVisible);
                allianceScrollOffset = Math.max(0, Math.min(maxScroll, allianceScrollOffset - (int)scrollY));
            }
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Sends the declaration for the active tab's selection and closes the screen; with no usable
     * selection it only posts a chat message and the screen stays open.
     */
    private void handleDeclareWar() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (activeTab == Tab.PLAYERS) {
            // An index outside the current list counts as no selection.
            if (selectedPlayerIndex < 0 || selectedPlayerIndex >= playerEntries.size()) {
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.declare_war.no_selection"), false);
                return;
            }

            PlayerEntry entry = playerEntries.get(selectedPlayerIndex);
            UUID targetUUID = entry.ownerUUID;
            if (targetUUID == null) {
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.declare_war.player_not_found"), false);
                return;
            }

            // One packet naming the owner's UUID; the confirmation is shown right after sending
            // without waiting for any server reply.
            PacketDistributor.sendToServer(new DeclareWarC2S(targetUUID));
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.declare_war.war_declared_player", entry.ownerName), false);
            onClose();

        } else {
            // Alliance war — declare war against all members
            AllianceManager allianceManager = com.fenravan.iv.diplomacy.DiplomacyManager.getAllianceManager();
            // The list is filtered again at send time, so an alliance the player has joined since
            // selecting it is no longer a target; the selection is then resolved by id, not by
            // index.
            List<AllianceManager.Alliance> list = new ArrayList<>(allianceManager.getAllAlliances());
            UUID playerUUID = mc.player.getUUID();
            list.removeIf(a -> a.isMember(playerUUID));

            // If the selected id is gone or was filtered out, the result is null and the
            // no-selection message is shown.
            AllianceManager.Alliance targetAlliance = list.stream().filter(a -> a.getId().equals(selectedAllianceId)).findFirst().orElse(null);
            if (selectedAllianceIndex < 0 || targetAlliance == null) {
                mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.declare_war.no_selection"), false);
                return;
            }

            // One DeclareWarC2S is sent per member UUID other than the player's own, so an
            // alliance with 4 such members yields 4 packets.
            for (UUID memberUUID : targetAlliance.getMembers()) {
                if (!memberUUID.equals(playerUUID)) {
                    PacketDistributor.sendToServer(new DeclareWarC2S(memberUUID));
                }
            }

            // Like the player case, the confirmation names the target without waiting for the
            // server.
            mc.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.declare_war.war_declared_alliance", targetAlliance.getName()), false);
            onClose();
        }
    }

    /**
     * Find a player UUID by their name from the conquest target cache.
     */
    private UUID findPlayerUUIDByName(String ownerName) {
        // Returns the UUID of the first cache target whose owner name matches exactly, or null
        // when the cache holds no data or no name matches; with duplicate names the earlier target
        // wins.
        if (!ConquestTargetCache.hasData()) return null;
        for (ConquestTargetCache.CityTarget ct : ConquestTargetCache.getTargets()) {
            if (ct.ownerName().equals(ownerName)) {
                return ct.ownerUUID();
            }
        }
        return null;
    }

    /**
     * Half-open bounds: a rectangle at x 10 with width 5 contains x 10 through 14 but not 15, so
     * adjacent rectangles such as the two tabs never both claim a pixel. Input callers truncate
     * double coordinates to int before testing.
     */
    private boolean isMouseOver(int x, int y, int width, int height, int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    // =========================================================================
    // CLOSE / KEY
    // =========================================================================

    @Override
    public void onClose() {
        // Returns to whichever screen opened this one; if that was null, setScreen closes the GUI.
        minecraft.setScreen(previousScreen);
    }

    /**
     * Returning false keeps a single-player game running while this screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape goes through onClose so it returns to the previous screen like Cancel does.
        if (keyCode == 256) { // ESC
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
