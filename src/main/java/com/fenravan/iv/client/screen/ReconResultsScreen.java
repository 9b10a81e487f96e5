/*
 * Shows the result of a scouting mission received as a ReconDataS2C. A text column on the left
 * holds estimates, and a small fixed map on the right marks chests, defence structures and the
 * town hall; buttons open raid planning or close the screen. init sizes the panel to the window,
 * builds the MapPanel with its overlays and fits the map to the recon positions. render then draws
 * the panel, text, map and legend on every frame, using the same recon record and the layout
 * fields set in init. Derived figures such as soldiers, resources and the recommended force are
 * computed in render from the record's values.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Reconnaissance Results Screen - Displays scouting data in a dedicated panel.
 */
public class ReconResultsScreen extends Screen {

    // Colors
    private static final int COLOR_BG          = 0xFF0C0C14;
    private static final int COLOR_PANEL       = 0xFF16162A;
    private static final int COLOR_PANEL_EDGE  = 0xFF222244;
    private static final int COLOR_HEADER      = 0xFF1A1A38;
    private static final int COLOR_TEXT        = 0xFFDDDDDD;
    private static final int COLOR_TITLE       = 0xFFFFD700;
    private static final int COLOR_INFO        = 0xFFAABBFF;
    private static final int COLOR_WARNING     = 0xFFFFFF44;
    private static final int COLOR_CHEST       = 0xFFFFD700;
    private static final int COLOR_DEFENSE     = 0xFFFF4444;
    private static final int COLOR_TOWNHALL    = 0xFF44FF44;
    private static final int COLOR_LABEL_DIM   = 0xFF888899;
    private static final int COLOR_SEPARATOR   = 0xFF333366;
    private static final int COLOR_ACCENT      = 0xFF5566CC;

    private final ReconDataS2C reconData;
    /**
     * Panel size and top-left corner are set in init and read by render; they stay zero until init
     * runs.
     */
    private int screenW;
    private int screenH;
    private int startX;
    private int startY;

    private Button planRaidBtn;
    private Button returnBtn;

    private MapPanel mapPanel;
    private String targetCityName = "Unknown City";

    public ReconResultsScreen(ReconDataS2C reconData) {
        super(Component.translatable("screen.intelligentvillagers.recon.title"));
        this.reconData = reconData;
        // The displayed target name is always this fixed text, which replaces the field's initial
        // value.
        this.targetCityName = "Enemy City";
    }

    @Override
    protected void init() {
        super.init();

        // The panel keeps a 10 px margin on each side, is capped at 520x360 and is then centred. A
        // 400x300 window gives a 380x280 panel at (10, 10).
        screenW = Math.min(this.width - 20, 520);
        screenH = Math.min(this.height - 20, 360);
        startX = (this.width - screenW) / 2;
        startY = (this.height - screenH) / 2;

        // Map positioned to the right of info text
        int mapW = Math.min((int) (screenW * 0.44), 220);
        // The map takes 44% of the panel width (at most 220) and 55% of its height (at most 190),
        // and sits 14 px from the right edge. In the 380x280 case it is 167x154 at x = 209, y =
        // 68.
        int mapH = Math.min((int) (screenH * 0.55), 190);
        int mapX = startX + screenW - mapW - 14;
        int mapY = startY + 58;

        mapPanel = new MapPanel();
        mapPanel.setBounds(mapX, mapY, mapW, mapH);
        // Panning, zooming and the map decorations are switched off, so the view stays on the area
        // chosen by fitMapToReconData.
        mapPanel.setPanEnabled(false);
        mapPanel.setZoomEnabled(false);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(false);
        mapPanel.setShowCoordinates(false);
        mapPanel.setShowCompass(false);

        // Add markers for chests, defense, and town hall
        MarkerOverlay markerOverlay = new MarkerOverlay();
        List<MapMarker> markers = new ArrayList<>();
        
        for (BlockPos pos : reconData.chestLocations()) {
            // The third argument rises through 3, 4 and 5 for chests, defences and the town hall.
            // Only the town-hall marker passes a non-null fifth argument.
            markers.add(new MapMarker(pos, COLOR_CHEST, 3, MapMarker.MarkerShape.SQUARE, null, "Chest", false));
        }
        for (BlockPos pos : reconData.defenseStructures()) {
            markers.add(new MapMarker(pos, COLOR_DEFENSE, 4, MapMarker.MarkerShape.SQUARE, null, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.defense").getString(), false));
        }
        markers.add(new MapMarker(reconData.townHallPos(), COLOR_TOWNHALL, 5, MapMarker.MarkerShape.SQUARE, "Town Hall", "Town Hall", false));
        
        markerOverlay.setMarkers(markers);
        mapPanel.addOverlay(markerOverlay);
        
        // Player overlays
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());
        
        // Fit map to recon data
        fitMapToReconData();

        // Both buttons sit 36 px above the panel's bottom edge, below the separator that render
        // draws at screenH - 44.
        planRaidBtn = Button.builder(
                Component.literal("\u2694 " + UITranslationHelper.getScreenText("screen.intelligentvillagers.diplomacytable.plan_raid")),
                b -> openRaidPlanningScreen()
        ).bounds(startX + 16, startY + screenH - 36, 120, 20).build();

        returnBtn = Button.builder(
                Component.literal("\u00AB " + UITranslationHelper.getScreenText("screen.intelligentvillagers.generic.back")),
                b -> onClose()
        ).bounds(startX + 150, startY + screenH - 36, 70, 20).build();

        addRenderableWidget(planRaidBtn);
        addRenderableWidget(returnBtn);
    }
    
    /**
     * Collects every marked position, takes the minimum and maximum X and Z, and passes that
     * rectangle to the map with Y set to 0. A chest at (10, 64, -5) and a town hall at (30, 70,
     * 20) fit (10, 0, -5) to (30, 0, 20). With only the town hall, both corners are the same
     * point.
     */
    private void fitMapToReconData() {
        List<BlockPos> allPositions = new ArrayList<>();
        allPositions.addAll(reconData.chestLocations());
        allPositions.addAll(reconData.defenseStructures());
        allPositions.add(reconData.townHallPos());
        
        if (allPositions.isEmpty()) return;
        
        // Each bound starts at the opposite extreme, so the first position sets both the minimum
        // and the maximum.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        
        for (BlockPos pos : allPositions) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        
        mapPanel.fitBounds(new BlockPos(minX, 0, minZ), new BlockPos(maxX, 0, maxZ));
    }

    /**
     * Draws in layers on each frame: full-window backdrop, accent border, panel, header, left text
     * column, map frame and map, legend, bottom separator. super.render runs last so the two
     * buttons appear on top.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Full screen dark background
        g.fill(0, 0, this.width, this.height, 0xFF060610);

        // Outer glow border
        g.fill(startX - 2, startY - 2, startX + screenW + 2, startY + screenH + 2, COLOR_ACCENT);

        // Main panel
        g.fill(startX, startY, startX + screenW, startY + screenH, COLOR_BG);
        g.fill(startX + 6, startY + 6, startX + screenW - 6, startY + screenH - 6, COLOR_PANEL);

        // Header bar
        int headerH = 30;
        g.fill(startX + 6, startY + 6, startX + screenW - 6, startY + 6 + headerH, COLOR_HEADER);
        g.fill(startX + 6, startY + 6 + headerH, startX + screenW - 6, startY + 7 + headerH, COLOR_SEPARATOR);

        // Title with decorative chars
        String titleText = "\u2728 " + UITranslationHelper.getScreenText("screen.intelligentvillagers.diplomacytable.reconnaissance") + " \u2728";
        // The title is centred by measuring its rendered width and offsetting by half the leftover
        // panel width.
        int titleW = this.font.width(titleText);
        g.drawString(this.font, titleText, startX + (screenW - titleW) / 2, startY + 14, COLOR_TITLE, true);

        // Left content column
        int x = startX + 16;
        int y = startY + 44;
        // Separators in the left column are half the panel width minus 10 px.
        int leftW = screenW / 2 - 10;

        // Target city name
        drawSectionLabel(g, x, y, "TARGET");
        y += 12;
        g.drawString(this.font, targetCityName, x + 4, y, COLOR_INFO, true);
        y += 14;

        drawSeparator(g, x, y, leftW);
        y += 6;

        // Info section
        drawSectionLabel(g, x, y, "INTELLIGENCE REPORT");
        y += 14;

        int estimatedPop = reconData.estimatedPopulation();
        int estimatedSoldiers = reconData.estimatedSoldiers();
        // A zero or negative soldier count is replaced by a fifth of the population, with a
        // minimum of 1. Population 23 gives 4, and population 3 gives 1.
        if (estimatedSoldiers <= 0) estimatedSoldiers = Math.max(1, estimatedPop / 5);

        g.drawString(this.font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.population").getString() + " ~" + estimatedPop, x + 4, y, COLOR_TEXT, true);
        y += 12;
        g.drawString(this.font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.soldiers").getString() + " ~" + estimatedSoldiers, x + 4, y, COLOR_WARNING, true);
        y += 16;

        drawSeparator(g, x, y, leftW);
        y += 6;

        // Discovered items
        drawSectionLabel(g, x, y, "DISCOVERED ASSETS");
        y += 14;

        List<BlockPos> chests = reconData.chestLocations();
        List<BlockPos> defenses = reconData.defenseStructures();
        BlockPos townHall = reconData.townHallPos();

        // The chest and defence lines show only list sizes; the town hall line shows its X and Z
        // without height.
        g.drawString(this.font, "\u25A0 " + net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.chests_found").getString() + " " + chests.size(), x + 4, y, COLOR_CHEST, true);
        y += 12;
        g.drawString(this.font, "\u25A0 " + net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.defense_structures").getString() + " " + defenses.size(), x + 4, y, COLOR_DEFENSE, true);
        y += 12;
        g.drawString(this.font, "\u25A0 " + net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.town_hall").getString() + " " + townHall.getX() + ", " + townHall.getZ(), x + 4, y, COLOR_TOWNHALL, true);
        y += 16;

        drawSeparator(g, x, y, leftW);
        y += 6;

        // Tactical assessment
        drawSectionLabel(g, x, y, "TACTICAL ASSESSMENT");
        y += 14;

        // Estimated resources (rough approximation)
        int estimatedEmeralds = (chests.size() * 1000) + (defenses.size() * 500);
        // Resources are estimated as 1000 per chest plus 500 per defence structure, so 3 chests
        // and 2 defences show ~4000.
        g.drawString(this.font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.est_resources").getString() + " ~" + estimatedEmeralds + " " + net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.emeralds").getString(), x + 4, y, COLOR_INFO, true);
        y += 12;

        // Recommended force size
        int recommendedSoldiers = estimatedSoldiers + 5;
        // The recommended force is the soldier estimate plus five. The translated text serves as
        // the format pattern, and its placeholder receives that number.
        g.drawString(this.font,
                String.format(net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.recommend").getString(), recommendedSoldiers),
                x + 4, y, COLOR_WARNING, true);

        // Draw map
        int mBorderX = mapPanel.getX() - 3;
        // The frame extends 3 px beyond the map on every side. It is filled before
        // mapPanel.render, so the map draws over its middle.
        int mBorderY = mapPanel.getY() - 3;
        int mBorderW = mapPanel.getWidth() + 6;
        int mBorderH = mapPanel.getHeight() + 6;

        g.fill(mBorderX, mBorderY, mBorderX + mBorderW, mBorderY + mBorderH, COLOR_PANEL_EDGE);

        // Map label
        String mapLabel = "\u2302 Reconnaissance Map";
        int mapLabelW = this.font.width(mapLabel);
        int mapLabelX = mapPanel.getX() + (mapPanel.getWidth() - mapLabelW) / 2;
        // The label is centred over the map and drawn 14 px above its top edge.
        g.drawString(this.font, mapLabel, mapLabelX, mapPanel.getY() - 14, COLOR_TITLE, true);

        mapPanel.render(g, mouseX, mouseY);

        // Map legend
        int legendY = mapPanel.getY() + mapPanel.getHeight() + 6;
        // Legend swatches sit at fixed offsets of 0, 55 and 115 px from the map's left edge, each
        // with its text 10 px to its right.
        int legX = mapPanel.getX();

        g.drawString(this.font, "\u25A0", legX, legendY, COLOR_CHEST, true);
        g.drawString(this.font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.chests").getString(), legX + 10, legendY, COLOR_LABEL_DIM, true);

        g.drawString(this.font, "\u25A0", legX + 55, legendY, COLOR_DEFENSE, true);
        g.drawString(this.font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.recon.defense").getString(), legX + 65, legendY, COLOR_LABEL_DIM, true);

        g.drawString(this.font, "\u25A0", legX + 115, legendY, COLOR_TOWNHALL, true);
        g.drawString(this.font, "HQ", legX + 125, legendY, COLOR_LABEL_DIM, true);

        // Bottom separator
        g.fill(startX + 10, startY + screenH - 44, startX + screenW - 10, startY + screenH - 43, COLOR_SEPARATOR);

        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Left empty, so the only backdrop is the full-window fill that render draws first.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The full screen background is drawn at the start of render().
    }

    private void drawSectionLabel(GuiGraphics g, int x, int y, String label) {
        g.drawString(this.font, "[ " + label + " ]", x, y, COLOR_LABEL_DIM, true);
    }

    private void drawSeparator(GuiGraphics g, int x, int y, int width) {
        g.fill(x, y, x + width, y + 1, COLOR_SEPARATOR);
    }

    /**
     * Hands the same recon record to RaidPlanningScreen and replaces this screen with it; nothing
     * happens when the client or the record is null.
     */
    private void openRaidPlanningScreen() {
        if (minecraft != null && reconData != null) {
            RaidPlanningScreen raidScreen = new RaidPlanningScreen(reconData);
            minecraft.setScreen(raidScreen);
        }
    }

    @Override
    public void onClose() {
        // Closing returns straight to the game rather than to any screen that opened this one.
        minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the report is open.
        return false;
    }
}
