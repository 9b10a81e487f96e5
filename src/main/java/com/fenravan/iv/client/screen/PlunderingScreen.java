/*
 * Shows a screen that lists enemy cities the player is already at war with, draws them on a map,
 * and lets the player pick one to open raid planning. The city list is built from
 * ConquestTargetCache, and each entry is merged with ReconDataCache data when recon exists. The
 * constructor sends a request to the server and loads whatever the cache already holds. Each tick
 * compares the cache's update time with the last one seen and rebuilds the list when it is newer.
 * The current selection drives the marker colours and whether the Plan Raid button is active.
 * Rendering, clicking, hovering and scrolling all use the same list geometry (start offset 38,
 * entry height 48, usable height totalH - 100), so the four copies of it must be changed together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ReconDataCache;
import com.fenravan.iv.client.cache.ConquestTargetCache;
import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.net.c2s.war.RequestConquestTargetsC2S;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Plundering screen.
 * Shows the conquest target cities that are already at war.
 * When a city is selected:
 * - If recon data exists → "Plan Raid" button opens RaidPlanningScreen
 * - If no recon data yet → the button stays disabled
 *
 * Layout: map with city markers on the left, city list sidebar on the right.
 */
public class PlunderingScreen extends Screen {

    /**
     * The screen that onClose returns to; it is given to the constructor and never changed.
     */
    private final Screen previousScreen;

    // Map panel
    private MapPanel mapPanel;
    /**
     * Stays null until init runs, so updateCityMarkers does nothing for refreshes made before the
     * screen is laid out.
     */
    private MarkerOverlay cityMarkerOverlay;

    // Layout
    private int totalW, totalH;
    /**
     * Top-left corner of the centred frame, computed in init from the window size.
     */
    private int startX, startY;
    private int mapW, mapH;
    /**
     * The sidebar starts right where the map ends and takes up the rest of the frame width.
     */
    private int sidebarX, sidebarW;

    // City list
    /** Conquest target cities currently at war */
    private final List<CityEntry> cities = new ArrayList<>();
    /**
     * Refers to an entry in cities; after each rebuild it is looked up again by cityId, because
     * the entries are new objects.
     */
    private CityEntry selectedCity = null;
    /**
     * Index of the first visible entry; renderSidebar clamps it to 0..cities.size() - maxVisible.
     */
    private int listScrollOffset = 0;
    /**
     * An index into cities, or -1 when no entry is hovered; it is set at the end of render, so the
     * highlight shows on the next frame.
     */
    private int hoveredCityIndex = -1;
    /**
     * Starts at 0, so the first tick rebuilds the list whenever the cache reports any positive
     * update time.
     */
    private long lastCacheUpdate = 0;


    // Buttons
    private Button planRaidBtn;
    private Button backBtn;

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xFF1A1A1A;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_GOLD_MARKER = 0xFFFFD700;
    private static final int COLOR_GREY_MARKER = 0xFF888888;
    private static final int COLOR_RECON_YES = 0xFF55FF55;
    private static final int COLOR_RECON_NO = 0xFFFF5555;
    private static final int COLOR_SELECTED = 0xFF00AA00;
    private static final int COLOR_HIGHLIGHT = 0xFF555500;
    private static final int COLOR_ENTRY_BG = 0xFF2A2A2A;
    private static final int COLOR_SEPARATOR = 0xFF555555;
    private static final int COLOR_HINT = 0xFF888888;

    // === City Entry Data ===
    static class CityEntry {
        final UUID cityId;
        final String cityName;
        final String ownerName;
        final int x, y, z;
        final int soldiers;
        final int population;
        final int chestCount;
        final boolean hasRecon;

        CityEntry(UUID cityId, String cityName, String ownerName,
            int x, int y, int z, int soldiers, int population,
            int chestCount, boolean hasRecon) {
            this.cityId = cityId;
            this.cityName = cityName;
            this.ownerName = ownerName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.soldiers = soldiers;
            this.population = population;
            this.chestCount = chestCount;
            this.hasRecon = hasRecon;
        }
    }

    public PlunderingScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.plundering.title"));
        this.previousScreen = previousScreen;
        // Runs before init, so the cities list may already be filled when the layout is first
        // built.
        requestAndLoadCities();
    }

    /**
     * Request conquest targets from server and load into list.
     * Uses ConquestTargetCache for the data already received.
     */
    private void requestAndLoadCities() {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player, nothing is requested and the list stays empty until tick sees a
        // cache update.
        if (mc.player == null) return;

        // Request conquest targets from server
        PacketDistributor.sendToServer(new RequestConquestTargetsC2S());

        // Load from cache immediately
        refreshCitiesFromCache();
    }

    /**
     * Refreshes the city list from the ConquestTargetCache.
     * Merges conquest target data with recon data if available.
     */
    private void refreshCitiesFromCache() {
        // Rebuilds the list from scratch on every refresh, so a city that drops out of the cache
        // also drops out of the list.
        cities.clear();

        if (!ConquestTargetCache.hasData()) {
            return;
        }

        for (ConquestTargetCache.CityTarget target : ConquestTargetCache.getTargets()) {
            // Only show cities that have an actual city defined
            if (!target.hasCity()) continue;
            
            // Keeps only targets that have a city and are already at war; every other target is
            // skipped.
            if (!target.alreadyAtWar()) continue;

            UUID cityId = target.cityId();
            boolean hasRecon = ReconDataCache.hasReconData(cityId);
            // reconData stays null when no recon is cached, and the null check below then keeps
            // the target's soldier count and leaves chests and population at 0.
            ReconDataS2C reconData = hasRecon
                ? ReconDataCache.getReconData(cityId)
                : null;

            int chestCount = 0;
            int estimatedSoldiers = target.soldiers();
            int estimatedPopulation = 0;

            if (reconData != null) {
                chestCount = reconData.chestLocations().size();
                // A recon estimate replaces the soldier count from the conquest target.
                estimatedSoldiers = reconData.estimatedSoldiers();
                estimatedPopulation = reconData.estimatedPopulation();
            }

            cities.add(new CityEntry(
                cityId,
                target.cityName(),
                target.ownerName(),
                target.x(), target.y(), target.z(),
                estimatedSoldiers,
                estimatedPopulation,
                chestCount,
                hasRecon
            ));
        }

        // Update selection: try to re-select the same city
        if (selectedCity != null) {
            // Example: if the selected city is no longer at war after a refresh, no id matches, so
            // the selection is cleared and the Plan Raid button turns off.
            boolean found = false;
            for (CityEntry city : cities) {
                if (city.cityId.equals(selectedCity.cityId)) {
                    selectedCity = city;
                    found = true;
                    break;
                }
            }
            if (!found) selectedCity = null;
        }

        // The markers must be rebuilt after every list change so the map matches the sidebar.
        updateCityMarkers();
    }

    /**
     * Updates map markers for all cities.
     * Gold = has recon data, Grey = no recon data.
     */
    private void updateCityMarkers() {
        // Returns early when called from the constructor, before init has created the overlay.
        if (cityMarkerOverlay == null) return;

        List<MapMarker> markers = new ArrayList<>();
        for (CityEntry city : cities) {
            boolean isSelected = selectedCity != null && selectedCity.cityId.equals(city.cityId);
            // Selected markers are green and size 6; the rest are size 4, gold with recon and grey
            // without.
            int color = isSelected ? COLOR_SELECTED :
                        (city.hasRecon ? COLOR_GOLD_MARKER : COLOR_GREY_MARKER);
            int size = isSelected ? 6 : 4;
            String tooltip = city.cityName + " (" + city.ownerName + ")";
            markers.add(new MapMarker(
                new BlockPos(city.x, city.y, city.z), color, size,
                MapMarker.MarkerShape.DIAMOND, null, tooltip, isSelected));
        }
        // Replaces the overlay's whole marker list rather than adding to it.
        cityMarkerOverlay.setMarkers(markers);
    }


    @Override
    protected void init() {
        super.init();

        // Layout: left map + right sidebar
        totalW = Math.min(width - 10, 1000);
        totalH = Math.min(height - 10, 700);
        startX = (width - totalW) / 2;
        startY = (height - totalH) / 2;

        // With totalW 790 the map is (int)(568.8) = 568 wide and the sidebar 222.
        mapW = (int)(totalW * 0.72);
        mapH = totalH;
        sidebarX = startX + mapW;
        sidebarW = totalW - mapW;

        // Initialize map
        mapPanel = new MapPanel();
        mapPanel.setBounds(startX, startY, mapW, mapH);
        mapPanel.setZoomRange(0.3f, 5.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // City markers overlay
        cityMarkerOverlay = new MarkerOverlay();
        mapPanel.addOverlay(cityMarkerOverlay);
        // Draws markers for the cities the constructor already loaded, which could not be drawn
        // before the overlay existed.
        updateCityMarkers();

        // Buttons
        int btnW = Math.min(sidebarW - 16, 160);

        // The bottom edge stacks Plan Raid 55 above the frame bottom and Back 30 above it, each 20
        // tall.
        planRaidBtn = Button.builder(
            Component.translatable("screen.intelligentvillagers.plundering.plan_raid"),
            btn -> openRaidPlanning())
            .bounds(sidebarX + (sidebarW - btnW) / 2, startY + totalH - 55, btnW, 20)
            .build();
        addRenderableWidget(planRaidBtn);

        backBtn = Button.builder(
            Component.translatable("screen.intelligentvillagers.plundering.back"),
            btn -> onClose())
            .bounds(sidebarX + (sidebarW - btnW)/2, startY + totalH - 30, btnW, 20)
            .build();
        addRenderableWidget(backBtn);

        // init also runs again on resize, so the button state is set again from the kept
        // selection.
        updatePlanRaidButtonState();
    }

    private void updatePlanRaidButtonState() {
        if (planRaidBtn != null) {
            // Active only when a city is selected and that city has recon data.
            planRaidBtn.active = selectedCity != null && selectedCity.hasRecon;
        }
    }

    /**
     * Opens the RaidPlanningScreen for the selected city, if it has recon data.
     */
    private void openRaidPlanning() {
        // Checks the recon condition again, so the action is ignored even if the button is clicked
        // while the rule does not hold.
        if (selectedCity != null && selectedCity.hasRecon) {
            Minecraft mc = Minecraft.getInstance();
            // The new screen gets only the city id as a string; this screen is not passed to it.
            mc.setScreen(new RaidPlanningScreen(
                selectedCity.cityId.toString()
            ));
        }
    }

    @Override
    public void tick() {
        super.tick();
        
        // Check if cache has been updated since the last refresh
        long cacheTime = ConquestTargetCache.getLastUpdateTime();
        // Refreshes only when the cache is strictly newer, so the list is not rebuilt every tick.
        if (cacheTime > lastCacheUpdate) {
            lastCacheUpdate = cacheTime;
            // Refresh city list from cache
            refreshCitiesFromCache();
            // The refresh may clear the selection or change its recon status, so the button state
            // follows.
            updatePlanRaidButtonState();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.fill(0, 0, width, height, 0x80000000);
        // Darkens the whole window, then draws a darker panel behind the frame.
        graphics.fill(startX, startY, startX + totalW, startY + totalH, COLOR_BG);

        // Map
        mapPanel.render(graphics, mouseX, mouseY);

        // Sidebar
        renderSidebar(graphics, mouseX, mouseY);

        // Buttons
        for (Renderable widget : renderables) {
            // Widgets are drawn here, after the map and sidebar, so the buttons sit on top of
            // them.
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        // Hovered list entry, used for highlighting on the next frame
        hoveredCityIndex = getHoveredCityIndex(mouseX, mouseY);
    }

    private void renderSidebar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Sidebar background
        graphics.fill(sidebarX, startY, sidebarX + sidebarW, startY + totalH, COLOR_PANEL);
        graphics.fill(sidebarX, startY, sidebarX + 1, startY + totalH, COLOR_SEPARATOR);

        // Title
        String titleText = UITranslationHelper
            .getScreenText("screen.intelligentvillagers.plundering.title");
        // Centres the title in the sidebar using the rendered width of the translated text.
        int titleX = sidebarX + (sidebarW / 2) - font.width(titleText) / 2;
        graphics.drawString(font, titleText, titleX, startY + 8, COLOR_TITLE, true);

        // Separator
        graphics.fill(sidebarX + 4, startY + 20, sidebarX + sidebarW - 4, startY + 21, COLOR_SEPARATOR);

        // City count
        String countText = Component.translatable(
            "screen.intelligentvillagers.plundering.city_count",
            cities.size()
        ).getString();
        graphics.drawString(font, countText, sidebarX + 8, startY + 25, 0xCCCCCC, true);

        // City list
        int listStartY = startY + 38;
        int entryHeight = 48;
        int availableHeight = totalH - 100; // Leave space for buttons
        // Example: totalH 490 leaves 390 pixels, and 390 / 48 = 8 entries; the value never drops
        // below 1 on very small windows.
        int maxVisible = Math.max(1, availableHeight / entryHeight);

        if (cities.isEmpty()) {
            graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.plundering.no_targets").getString(),
                sidebarX + 8, listStartY + 10, COLOR_RECON_NO, false);
            graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.plundering.declare_war_hint").getString(),
                sidebarX + 8, listStartY + 22, COLOR_HINT, false);
            // With no cities, only the two hint lines are drawn and the recon hint below is
            // skipped.
            return;
        }

        // Clamp scroll
        listScrollOffset = Math.max(0, Math.min(listScrollOffset, cities.size() - maxVisible));

        for (int i = 0; i < maxVisible; i++) {
            int idx = listScrollOffset + i;
            // Stops early on the last page when fewer than maxVisible entries remain.
            if (idx >= cities.size()) break;

            CityEntry city = cities.get(idx);
            int entryY = listStartY + i * entryHeight;
            boolean isSelected = selectedCity != null && selectedCity.cityId.equals(city.cityId);
            boolean isHovered = hoveredCityIndex == idx;

            // Each entry is drawn 2 pixels shorter than its slot, leaving a gap that the click and
            // hover tests also exclude.
            renderCityEntry(graphics, sidebarX + 4, entryY, sidebarW - 8, entryHeight - 2,
                city, isSelected, isHovered);
        }

        // Scroll hint
        if (cities.size() > maxVisible) {
            String scrollHint = UITranslationHelper
                .getScreenText("screen.intelligentvillagers.plundering.scroll_hint");
            graphics.drawString(font, scrollHint, sidebarX + 8, startY + totalH - 68,
                COLOR_HINT, true);
        }
        
        // Recon hint at bottom of sidebar
        String hintText = UITranslationHelper
            .getScreenText("screen.intelligentvillagers.plundering.recon_hint");
        int hintY = startY + totalH - 80;
        
        // Wrap text if needed
        List<String> hintLines = wrapText(hintText, sidebarW - 16);
        for (String line : hintLines) {
            // The prefix is a grey text-formatting code; each wrapped line is 10 pixels below the
            // last.
            graphics.drawString(font, "\u00a77" + line, sidebarX + 8, hintY, COLOR_HINT, false);
            hintY += 10;
        }
    }

    private void renderCityEntry(GuiGraphics graphics, int x, int y, int w, int h,
                                  CityEntry city, boolean selected, boolean hovered) {
        // Background
        int bgColor = selected ? COLOR_SELECTED :
                      (hovered ? COLOR_HIGHLIGHT : COLOR_ENTRY_BG);
        graphics.fill(x, y, x + w, y + h, bgColor);
        // The separator is drawn in the 1-pixel row just below the entry's fill.
        graphics.fill(x, y + h, x + w, y + h + 1, COLOR_SEPARATOR);

        // Text
        int textX = x + 4;
        int textY = y + 2;

        // Name
        graphics.drawString(font, "§e" + city.cityName, textX, textY, COLOR_TEXT, false);

        // Owner
        graphics.drawString(font, "§7" + city.ownerName, textX, textY + 10, 0xAAAAAA, false);

        // Recon status (icon-like)
        if (city.hasRecon) {
            String reconStatus = "§a[Aufgeklaert]";
            // The label is measured without its formatting prefix, which takes no width when
            // drawn, so it ends 4 pixels inside the entry's right edge.
            graphics.drawString(font, reconStatus, x + w - font.width("[Aufgeklaert]") - 4,
                textY, COLOR_RECON_YES, false);
        } else {
            String reconStatus = "§c? [Unbekannt]";
            graphics.drawString(font, reconStatus, x + w - font.width("? [Unbekannt]") - 4,
                textY, COLOR_RECON_NO, false);
        }

        // Details
        textY += 22;
        if (city.hasRecon) {
            String chestInfo = Component.translatable(
                "screen.intelligentvillagers.plundering.chests_found", city.chestCount
            ).getString();
            graphics.drawString(font, "§6" + chestInfo, textX, textY, COLOR_GOLD_MARKER, false);

            String soldierInfo = Component.translatable(
                "screen.intelligentvillagers.plundering.soldiers", city.soldiers
            ).getString();
            // Soldiers go on the same row as the chest count, 10 pixels after the chest text.
            graphics.drawString(font, "§c" + soldierInfo, textX + font.width(chestInfo) + 10, textY, COLOR_RECON_NO, false);
        } else {
            // No recon: show basic info
            String coordsText = "§7(" + city.x + ", " + city.y + ", " + city.z + ")";
            // Without recon, the coordinates and an approximate soldier count are shown on two
            // rows instead.
            graphics.drawString(font, coordsText, textX, textY, COLOR_GREY_MARKER, false);
            
            String soldierEst = Component.translatable(
                "screen.intelligentvillagers.plundering.soldiers_estimated", city.soldiers
            ).getString();
            graphics.drawString(font, "§7~" + soldierEst, textX, textY + 10, COLOR_GREY_MARKER, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so clicks on the buttons never change the selection.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // City selection in sidebar
        if (button == 0 && mouseX >= sidebarX && mouseX < sidebarX + sidebarW) {
            int listStartY = startY + 38;
            int entryHeight = 48;
            int availableHeight = totalH - 100;
            int maxVisible = Math.max(1, availableHeight / entryHeight);

            for (int i = 0; i < maxVisible; i++) {
                int idx = listScrollOffset + i;
                if (idx >= cities.size()) break;

                int entryY = listStartY + i * entryHeight;
                // Example: with startY 5, entries begin at y 43, so y 100 falls in slot 1 (91 to
                // 136) and selects cities[listScrollOffset + 1].
                if (mouseY >= entryY && mouseY < entryY + entryHeight - 2) {
                    selectedCity = cities.get(idx);
                    updatePlanRaidButtonState();
                    updateCityMarkers();
                    return true;
                }
            }
        }

        // Map interaction
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) return true;

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The map gets drags first, for panning; anything it does not use goes to the default
        // handler.
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The map is always told about the release, even when the release happens outside it, so a
        // drag can end.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Map zoom
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;

        // Sidebar scroll
        if (mouseX >= sidebarX && mouseX < sidebarX + sidebarW) {
            int availableHeight = totalH - 100;
            int maxVisible = Math.max(1, availableHeight / 48);
            if (cities.size() > maxVisible) {
                // A positive wheel amount moves the list up by one entry, and a negative one moves
                // it down, up to cities.size() - maxVisible.
                if (verticalAmount > 0)
                    listScrollOffset = Math.max(0, listScrollOffset - 1);
                else
                    listScrollOffset = Math.min(cities.size() - maxVisible, listScrollOffset + 1);
                // The event is used only when the list overflows; otherwise it goes to the default
                // handler.
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW code for the Escape key, which is sent to onClose so it returns to the
        // previous screen.
        if (keyCode == 256) { // ESC
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private int getHoveredCityIndex(int mouseX, int mouseY) {
        // Returns -1 outside the sidebar columns; inside them it uses the same slot test as
        // mouseClicked.
        if (mouseX < sidebarX || mouseX >= sidebarX + sidebarW) return -1;

        int listStartY = startY + 38;
        int entryHeight = 48;
        int availableHeight = totalH - 100;
        int maxVisible = Math.max(1, availableHeight / entryHeight);

        for (int i = 0; i < maxVisible; i++) {
            int idx = listScrollOffset + i;
            if (idx >= cities.size()) break;
            int entryY = listStartY + i * entryHeight;
            // Returns the absolute index in cities, not the slot number, so it can be compared
            // directly with idx in renderSidebar.
            if (mouseY >= entryY && mouseY < entryY + entryHeight - 2) return idx;
        }
        return -1;
    }
    
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Greedy word wrap: words are split on single spaces and added to the current line until
        // the measured width would exceed maxWidth.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String test = currentLine.isEmpty() ? word : currentLine + " " + word;
            // A word that is wider than maxWidth on its own is kept on its own line, because the
            // line is only broken when it already holds text.
            if (font.width(test) > maxWidth && !currentLine.isEmpty()) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            } else {
                if (!currentLine.isEmpty()) currentLine.append(" ");
                currentLine.append(word);
            }
        }
        
        // Adds the last partly filled line that the loop did not emit.
        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }
        
        return lines;
    }


    @Override
    public void onClose() {
        // Goes back to the screen that opened this one instead of closing the GUI.
        minecraft.setScreen(previousScreen);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
