/*
 * Client-side control screen for a launcher entity. The player picks a target by right-clicking
 * the map panel or typing X/Y/Z, sees range, chunk owner, load and launch-sequence status, and
 * sends target and launch packets to the server. init computes the layout, builds the map panel
 * and its overlays, seeds the target from the launcher, and creates the three edit boxes. The
 * target fields are shared by the map callback, the edit-box responders, rendering and click
 * handling. renderSidebar recomputes the button positions and hoveredBtn every frame, and
 * mouseClicked acts on that stored hover state. init reports the map as open to the server and
 * removed reports it closed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.GhastLauncherInputC2S;
import com.fenravan.iv.net.c2s.GhastTargetSetC2S;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.world.entity.vehicle.GhastLauncherEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Enhanced GUI for the Ghast Launcher controller.
 * Shows the world map for target selection, coordinate display,
 * range checking, missile status, and a launch button.
 */
public class GhastTerminalScreen extends Screen {

    /**
     * Read live every frame for position, fed state, sequence and stored target; its id identifies
     * the launcher in every packet this screen sends.
     */
    private final GhastLauncherEntity launcher;
    /**
     * Created anew in each init call; all mouse input not taken by the sidebar buttons is
     * forwarded to it.
     */
    private MapPanel mapPanel;
    /**
     * Owned by this screen; updateTargetMarker replaces its whole marker list on every target
     * change.
     */
    private MarkerOverlay targetMarkerOverlay;

    // Layout
    private int panelX, panelY, panelW, panelH;
    /**
     * Map area inside the panel, passed to mapPanel.setBounds and used for the dim frame drawn
     * around the map.
     */
    private int mapX, mapY, mapW, mapH;
    /**
     * Sidebar column on the right of the panel; the buttons, labels and coordinate fields are all
     * positioned from these values.
     */
    private int sidebarX, sidebarY, sidebarW, sidebarH;

    // Target coordinate state
    private ChunkPos selectedChunk = null;
    /**
     * Meaningful only while hasTarget is true. Y defaults to 64, and a map click resets it to 64
     * because the map supplies only X and Z.
     */
    private int targetX = 0, targetY = 64, targetZ = 0;
    /**
     * Set to true by a map click, by a complete typed X/Y/Z, or by a stored launcher target; no
     * code in this class sets it back to false.
     */
    private boolean hasTarget = false;

    // Sidebar layout positions
    private int acceptBtnY;
    /**
     * Written by renderSidebar on each frame and read by isMouseOverButton, so the hit areas
     * follow the drawn layout.
     */
    private int mapModeBtnY;
    private int launchBtnY;
    /**
     * Used both for the drawn button height and for the hit test, so changing it keeps the two in
     * step.
     */
    private static final int BTN_HEIGHT = 18;
    private static final int BTN_MARGIN = 4;

    // Text input fields
    private EditBox xInput, yInput, zInput;
    /**
     * Toggled by the mode button; it only changes that button's label and whether the X field gets
     * focus. Typing works whenever any field has focus.
     */
    private boolean inputMode = false;

    // Suppresses the input responders while the fields are filled from a map click
    private boolean isUpdatingFromMap = false;

    // Colors
    private static final int C_BG = 0xF0080C08;
    private static final int C_PANEL = 0xFF0A120A;
    private static final int C_BORDER = 0xFF33AA33;
    private static final int C_BORDER_DIM = 0xFF1A551A;
    private static final int C_TITLE_BAR = 0xFFCC0000;
    private static final int C_GREEN = 0xFF55FF55;
    private static final int C_GREEN_DIM = 0xFF228822;
    private static final int C_RED = 0xFFFF5555;
    private static final int C_YELLOW = 0xFFFFFF55;
    private static final int C_ORANGE = 0xFFFF8800;
    private static final int C_WHITE = 0xFFFFFFFF;
    private static final int C_GRAY = 0xFF888888;
    private static final int C_DARK = 0xFF0A0A0A;
    private static final int C_BTN = 0xFF1A331A;
    private static final int C_BTN_HOVER = 0xFF2A552A;
    private static final int C_BTN_RED = 0xFF551A1A;
    private static final int C_BTN_RED_H = 0xFF882222;
    private static final int C_CROSSHAIR = 0xFFFF4444;

    // Button hover state
    private int hoveredBtn = -1;

    /**
     * No layout happens here, because the screen width and height are only known once init runs.
     */
    public GhastTerminalScreen(GhastLauncherEntity launcher) {
        super(Component.translatable("screen.intelligentvillagers.ghast_terminal.title"));
        this.launcher = launcher;
    }

    /**
     * Screen runs init again when the window is resized. This rebuilds the map panel and fields
     * and resends the open status, while the target fields keep their values unless the launcher
     * has a stored target, which replaces them.
     */
    @Override
    protected void init() {
        super.init();
        // Tells the server the map is open; removed sends the matching false.
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));

        // Calculate panel size — responsive
        panelW = (int)(this.width * 0.75);
        panelH = (int)(this.height * 0.75);
        panelW = Math.max(panelW, 380);
        panelH = Math.max(panelH, 240);
        panelW = Math.min(panelW, this.width);
        panelH = Math.min(panelH, this.height);
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;

        // Layout: map on left (large), sidebar on right (controls + status)
        sidebarW = Math.max(120, (int)(panelW * 0.30));
        sidebarX = panelX + panelW - sidebarW;
        sidebarY = panelY + 16;
        sidebarH = panelH - 16;

        // Map takes remaining space
        mapX = panelX + 4;
        mapY = panelY + 20;
        mapW = panelW - sidebarW - 8;
        mapH = panelH - 24;

        // Initialize map panel in full screen mode
        mapPanel = new MapPanel(UnifiedMapRenderer.RenderMode.FULL_SCREEN);
        mapPanel.setBounds(mapX, mapY, mapW, mapH);
        mapPanel.setZoomRange(0.3f, 6.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);
        // The panel's own centre crosshair is off because renderTargetCrosshairOnMap draws a
        // marker at the actual target instead.
        mapPanel.setShowCenterCrosshair(false);

        // Add overlays
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // Target marker overlay
        targetMarkerOverlay = new MarkerOverlay();
        mapPanel.addOverlay(targetMarkerOverlay);

        // Set callback: right-click in map selects target chunk
        mapPanel.setOnRightClickPos((wx, wz) -> {
            // Each setValue below fires the field's responder. The flag makes onCoordinateChanged
            // ignore those calls, so it doesn't reparse a half-updated set such as a new X with
            // the old Z.
            isUpdatingFromMap = true;
            targetX = wx.intValue();
            targetZ = wz.intValue();
            targetY = 64;
            hasTarget = true;
            // ChunkPos takes the block coordinates shifted right by 4, e.g. block X 33 is chunk 2
            // and block X -1 is chunk -1.
            selectedChunk = new ChunkPos(new BlockPos(targetX, 0, targetZ));
            // Update the coordinate input fields
            if (xInput != null) xInput.setValue(String.valueOf(targetX));
            if (yInput != null) yInput.setValue(String.valueOf(targetY));
            if (zInput != null) zInput.setValue(String.valueOf(targetZ));
            isUpdatingFromMap = false;
            // Called after the flag is cleared, and only once, with the final X, Y and Z.
            updateTargetMarker();
        });

        // Initialize target from the launcher's stored target
        if (launcher.isTargetSet()) {
            targetX = launcher.getTargetX();
            targetY = launcher.getTargetY();
            targetZ = launcher.getTargetZ();
            hasTarget = true;
            selectedChunk = new ChunkPos(new BlockPos(targetX, 0, targetZ));
            updateTargetMarker();
        }

        // Create coordinate input fields in the sidebar
        int inputW = (sidebarW - 24) / 3;
        int inputH = 14;
        // renderSidebar draws the X:/Y:/Z: labels at sidebarY+60 (4+10+10+12+4+10+10), 8 px above
        // this row, so changing either offset moves the labels off the boxes.
        int fieldStartY = sidebarY + 68;

        xInput = new EditBox(this.font, sidebarX + 6, fieldStartY, inputW, inputH, Component.literal("X"));
        // Seven characters fit a sign plus six digits. The filter accepts empty text and a lone
        // "-" so partial input can be typed, limiting X to ±999999.
        xInput.setMaxLength(7);
        xInput.setFilter(s -> s.matches("-?\\d{0,6}"));
        xInput.setTextColor(C_GREEN);
        // The value is set before setResponder, so seeding the field doesn't fire
        // onCoordinateChanged.
        if (hasTarget) xInput.setValue(String.valueOf(targetX));
        // Every accepted edit reparses all three fields, not just this one.
        xInput.setResponder(val -> onCoordinateChanged());
        this.addRenderableWidget(xInput);

        yInput = new EditBox(this.font, sidebarX + 6 + inputW + 6, fieldStartY, inputW, inputH, Component.literal("Y"));
        // Y allows a sign plus three digits, so ±999.
        yInput.setMaxLength(4);
        yInput.setFilter(s -> s.matches("-?\\d{0,3}"));
        yInput.setTextColor(C_GREEN);
        if (hasTarget) yInput.setValue(String.valueOf(targetY));
        yInput.setResponder(val -> onCoordinateChanged());
        this.addRenderableWidget(yInput);

        zInput = new EditBox(this.font, sidebarX + 6 + (inputW + 6) * 2, fieldStartY, inputW, inputH, Component.literal("Z"));
        zInput.setMaxLength(7);
        zInput.setFilter(s -> s.matches("-?\\d{0,6}"));
        zInput.setTextColor(C_GREEN);
        if (hasTarget) zInput.setValue(String.valueOf(targetZ));
        zInput.setResponder(val -> onCoordinateChanged());
        this.addRenderableWidget(zInput);
    }

    /**
     * Called when a coordinate EditBox value changes.
     * Parses coordinates and updates the map view.
     */
    private void onCoordinateChanged() {
        // Skips the calls made while the map callback fills the fields.
        if (isUpdatingFromMap) return;
        // All three fields must parse. Empty text or a lone "-" throws NumberFormatException, and
        // the previous target is kept: x "12", y "", z "5" leaves the old target unchanged.
        try {
            int x = Integer.parseInt(xInput.getValue().trim());
            int y = Integer.parseInt(yInput.getValue().trim());
            int z = Integer.parseInt(zInput.getValue().trim());
            targetX = x;
            targetY = y;
            targetZ = z;
            hasTarget = true;
            // Recomputed from the typed X and Z so the owner lookup and the marker follow typed
            // input.
            selectedChunk = new ChunkPos(new BlockPos(x, 0, z));
            updateTargetMarker();
        } catch (NumberFormatException ignored) {
            // Partial input — wait for complete values
        }
    }

    /**
     * Rebuild the target marker overlay from current target state.
     */
    private void updateTargetMarker() {
        // A fresh list replaces the overlay's markers; with no target the empty list clears the
        // marker.
        List<MapMarker> markers = new ArrayList<>();
        if (hasTarget) {
            markers.add(new MapMarker(
                new BlockPos(targetX, targetY, targetZ),
                C_CROSSHAIR,
                5,
                MapMarker.MarkerShape.SQUARE,
                "TARGET",
                "Target: " + targetX + ", " + targetZ,
                false
            ));
        }
        targetMarkerOverlay.setMarkers(markers);
    }

    // ========== RENDERING ==========

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The dim overlay is drawn at the start of render, so the default background is not
        // drawn again over the panel.
    }

    /**
     * Draws back to front: dim screen, panel and border, title bar, map, target crosshair,
     * sidebar. super.render comes last so the edit boxes appear on top of the sidebar background.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Semi-transparent background overlay
        g.fill(0, 0, this.width, this.height, 0xE0000000);

        // Main panel background
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, C_PANEL);
        // Four 1 px fills form the panel outline; fill's end coordinates are exclusive.
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, C_BORDER);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, C_BORDER);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, C_BORDER);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, C_BORDER);

        // Title bar
        g.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 24, C_TITLE_BAR);
        // The title is centred over the red bar drawn just above.
        g.drawCenteredString(this.font, this.title, panelX + panelW / 2, panelY + 8, C_WHITE);

        // Border around the map area
        g.fill(mapX - 1, mapY - 1, mapX + mapW + 1, mapY + mapH + 1, C_BORDER_DIM);

        // Render the map panel
        mapPanel.render(g, mouseX, mouseY);

        // Draw a precise target crosshair if we have a target
        if (hasTarget) {
            // Drawn after the map so it sits over the map tiles and overlays.
            renderTargetCrosshairOnMap(g);
        }

        // === SIDEBAR ===

        // Sidebar background
        g.fill(sidebarX, sidebarY, sidebarX + sidebarW, sidebarY + sidebarH, C_BG);
        g.fill(sidebarX, sidebarY, sidebarX + 1, sidebarY + sidebarH, C_BORDER_DIM);

        // The sidebar contents are drawn after their background fill so they are not covered by
        // it.
        renderSidebar(g, mouseX, mouseY);

        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Draw a precise red crosshair at the target location on the map.
     */
    private void renderTargetCrosshairOnMap(GuiGraphics g) {
        // Convert world to screen coordinates
        int[] screen = mapPanel.worldToScreen(new BlockPos(targetX, 0, targetZ));
        // A null result is treated as not visible, and no crosshair is drawn.
        if (screen == null) return;

        int sx = screen[0], sy = screen[1];
        // Skips targets scrolled outside the map area so the crosshair never draws over the
        // sidebar or frame.
        if (!mapPanel.isInsideBounds(sx, sy)) return;

        // Draw precise crosshair
        int len = 8;
        g.fill(sx - len, sy, sx + len + 1, sy + 1, C_CROSSHAIR);
        g.fill(sx, sy - len, sx + 1, sy + len + 1, C_CROSSHAIR);
        // Center dot
        g.fill(sx - 1, sy - 1, sx + 2, sy + 2, C_RED);

        // Label
        String label = "TGT";
        // The label is centred horizontally and placed 10 px above the top of the vertical arm.
        g.drawString(this.font, label, sx - font.width(label) / 2, sy - len - 10, C_RED, true);
    }

    /**
     * Render the sidebar controls.
     */
    private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
        // Lays out top to bottom with a running y. Each increment fixes a row's spacing, and the
        // recorded button positions come from this same y, so inserting a row moves the click
        // areas with it.
        int x = sidebarX + 6;
        int y = sidebarY + 4;
        int w = sidebarW - 12;

        // Section: Launcher Info
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.launcher").getString(),
            x, y, C_GREEN, true);
        y += 10;

        // The cast drops the fraction toward zero for display.
        int lx = (int)launcher.getX();
        int lz = (int)launcher.getZ();
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.pos", lx, lz).getString(),
            x, y, C_GRAY, true);
        y += 10;

        int maxRange;
        // Falls back to 1800 if reading the config value throws for any reason; the same maxRange
        // drives both the label and the range check below.
        try {
            maxRange = IVConfig.GHAST_MAX_RANGE.get();
        } catch (Exception e) {
            maxRange = 1800;
        }
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.max_range", maxRange).getString(),
            x, y, C_GRAY, true);
        y += 12;

        // Separator
        g.fill(sidebarX + 4, y, sidebarX + sidebarW - 4, y + 1, C_BORDER_DIM);
        y += 4;

        // Section: Target Coordinates
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.target_coords").getString(),
            x, y, C_GREEN, true);
        y += 10;

        if (hasTarget) {
            // Target chunk owner info
            UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(new BlockPos(targetX, 0, targetZ)));
            if (owner != null) {
                String name = DiplomacyManager.getPlayerName(owner);
                g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.owner", name).getString(),
                    x, y, C_YELLOW, true);
            } else {
                g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast_terminal.unclaimed").getString(),
                    x, y, C_GREEN_DIM, true);
            }
        } else {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast_terminal.no_target").getString(),
                x, y, C_GRAY, true);
        }
        y += 10;

        // X/Y/Z text input fields
        g.drawString(this.font, "X:", xInput.getX(), y, C_GREEN, true);
        g.drawString(this.font, "Y:", yInput.getX(), y, C_GREEN, true);
        g.drawString(this.font, "Z:", zInput.getX(), y, C_GREEN, true);
        y += 18;

        // Separator
        g.fill(sidebarX + 4, y, sidebarX + sidebarW - 4, y + 1, C_BORDER_DIM);
        y += 4;

        // Section: Missile Status
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.status_section").getString(),
            x, y, C_GREEN, true);
        y += 10;

        // Range check
        if (hasTarget) {
            // Horizontal distance only; Y is ignored. Launcher at (100, 100) and target (400, 500)
            // give dx 300 and dz 400, so a range of 500, in range when maxRange is at least 500;
            // it is shown truncated to an int.
            double dx = targetX - launcher.getX();
            double dz = targetZ - launcher.getZ();
            double range = Math.sqrt(dx * dx + dz * dz);
            boolean inRange = range <= maxRange;

            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.range",
                (int)range, maxRange).getString(),
                x, y, inRange ? C_GREEN : C_RED, true);
            y += 10;

            String rangeStatus = inRange ? "screen.intelligentvillagers.ghast.in_range" : "screen.intelligentvillagers.ghast.out_of_range";
            g.drawString(this.font, Component.translatable(rangeStatus).getString(),
                x, y, inRange ? C_GREEN : C_RED, true);
        } else {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.range_none").getString(),
                x, y, C_GRAY, true);
            y += 10;
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.no_target").getString(),
                x, y, C_GRAY, true);
        }
        // Both branches draw two lines and advance y by 22 in total, so the rows below keep the
        // same place with or without a target.
        y += 12;

        // Missile loaded status
        boolean loaded = launcher.isGhastFed();
        g.drawString(this.font, Component.translatable(loaded ? "screen.intelligentvillagers.ghast.missile_loaded" : "screen.intelligentvillagers.ghast.missile_not_loaded").getString(),
            x, y, loaded ? C_GREEN : C_RED, true);
        y += 10;

        // Launch sequence state
        int seq = launcher.getLaunchSequence();
        String seqText;
        int seqColor;
        switch (seq) {
            case 1:  seqText = Component.translatable("screen.intelligentvillagers.ghast.status_erecting").getString();  seqColor = C_YELLOW; break;
            case 2:  seqText = Component.translatable("screen.intelligentvillagers.ghast.status_ready").getString();  seqColor = C_GREEN; break;
            case 3:  seqText = Component.translatable("screen.intelligentvillagers.ghast.status_ignition").getString(); seqColor = C_ORANGE; break;
            case 4:  seqText = Component.translatable("screen.intelligentvillagers.ghast.status_launching").getString(); seqColor = C_RED; break;
            case 5:  seqText = Component.translatable("screen.intelligentvillagers.ghast.status_lowering").getString();  seqColor = C_YELLOW; break;
            default: seqText = Component.translatable("screen.intelligentvillagers.ghast.status_idle").getString();  seqColor = C_WHITE; break;
        }
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.status_label", seqText).getString(),
            x, y, seqColor, true);
        y += 14;

        // Separator
        g.fill(sidebarX + 4, y, sidebarX + sidebarW - 4, y + 1, C_BORDER_DIM);
        y += 6;

        // === ACCEPT TARGET BUTTON ===
        acceptBtnY = y;
        boolean acceptHover = isMouseOverButton(mouseX, mouseY, y);
        boolean acceptEnabled = hasTarget;
        int acceptColor = !acceptEnabled ? 0xFF222222 : acceptHover ? C_BTN_HOVER : C_BTN;
        g.fill(x, y, x + w, y + BTN_HEIGHT, acceptColor);
        g.fill(x, y, x + w, y + 1, C_BORDER_DIM);
        g.fill(x, y + BTN_HEIGHT - 1, x + w, y + BTN_HEIGHT, C_BORDER_DIM);
        String acceptLabel = "ACCEPT TARGET";
        int acceptTextColor = !acceptEnabled ? C_GRAY : C_GREEN;
        g.drawCenteredString(this.font, acceptLabel, x + w / 2, y + 5, acceptTextColor);
        y += BTN_HEIGHT + BTN_MARGIN;

        // === MAP MODE BUTTON ===
        mapModeBtnY = y;
        boolean modeHover = isMouseOverButton(mouseX, mouseY, y);
        g.fill(x, y, x + w, y + BTN_HEIGHT, modeHover ? C_BTN_HOVER : C_BTN);
        g.fill(x, y, x + w, y + 1, C_BORDER_DIM);
        g.fill(x, y + BTN_HEIGHT - 1, x + w, y + BTN_HEIGHT, C_BORDER_DIM);
        // The label names the mode the button switches to, not the current one.
        String modeLabel = inputMode ? "MAP MODE" : "INPUT MODE";
        g.drawCenteredString(this.font, modeLabel, x + w / 2, y + 5, C_GREEN);
        y += BTN_HEIGHT + BTN_MARGIN;

        // === LAUNCH BUTTON ===
        launchBtnY = y;
        boolean launchHover = isMouseOverButton(mouseX, mouseY, y);
        // Enabled only with a target, a loaded missile and sequence 0. handleButtonClick checks
        // the same conditions again, because the launcher's state can change between frame and
        // click.
        boolean launchEnabled = hasTarget && loaded && seq == 0;
        int launchColor = !launchEnabled ? 0xFF222222 : launchHover ? C_BTN_RED_H : C_BTN_RED;
        g.fill(x, y, x + w, y + BTN_HEIGHT, launchColor);
        g.fill(x, y, x + w, y + 1, 0xFF552222);
        g.fill(x, y + BTN_HEIGHT - 1, x + w, y + BTN_HEIGHT, 0xFF552222);
        String launchLabel = "\u2622 LAUNCH \u2622";
        int launchTextColor = !launchEnabled ? C_GRAY : launchHover ? C_RED : C_YELLOW;
        g.drawCenteredString(this.font, launchLabel, x + w / 2, y + 5, launchTextColor);
        y += BTN_HEIGHT + BTN_MARGIN + 4;

        // Controls hint
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.hint_target").getString(), x, y, C_GREEN_DIM, true);
        y += 10;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.hint_zoom").getString(), x, y, C_GREEN_DIM, true);
        y += 10;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.ghast.hint_drag").getString(), x, y, C_GREEN_DIM, true);

        // Track hovered button for click handling
        hoveredBtn = -1;
        if (isMouseOverButton(mouseX, mouseY, acceptBtnY) && acceptEnabled) hoveredBtn = 0;
        else if (isMouseOverButton(mouseX, mouseY, mapModeBtnY)) hoveredBtn = 1;
        else if (isMouseOverButton(mouseX, mouseY, launchBtnY) && launchEnabled) hoveredBtn = 2;
    }

    /**
     * Check if mouse is over a sidebar button at the given Y position.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY, int btnY) {
        int x = sidebarX + 8;
        int w = sidebarW - 16;
        return mouseX >= x && mouseX <= x + w && mouseY >= btnY && mouseY <= btnY + BTN_HEIGHT;
    }

    // ========== INPUT HANDLING ==========

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button triggers sidebar buttons, and it acts on the hover state from the
        // last rendered frame rather than the click position.
        if (button == 0 && hoveredBtn >= 0) {
            handleButtonClick(hoveredBtn);
            return true;
        }

        // Let the map panel handle its own clicks
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void handleButtonClick(int index) {
        switch (index) {
            case 0: // Accept Target
                // Accept only stores the target on the server; the chat line is shown to the local
                // player alone.
                if (hasTarget) {
                    PacketDistributor.sendToServer(new GhastTargetSetC2S(
                        launcher.getId(), targetX, targetY, targetZ));
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.sendSystemMessage(
                            Component.literal("\u00a7a[GHAST] Target accepted: " + targetX + ", " + targetY + ", " + targetZ));
                    }
                }
                break;
            case 1: // Switch input mode
                // When turning input mode off, all three fields are unfocused so keys stop being
                // routed to them.
                inputMode = !inputMode;
                if (inputMode) {
                    // Focus X input
                    setFocused(xInput);
                    xInput.setFocused(true);
                } else {
                    // Unfocus all inputs
                    xInput.setFocused(false);
                    yInput.setFocused(false);
                    zInput.setFocused(false);
                }
                break;
            case 2: // Launch
                // The target packet is sent before the input packet, so the launch request follows
                // an up-to-date target.
                if (hasTarget && launcher.isGhastFed() && launcher.getLaunchSequence() == 0) {
                    PacketDistributor.sendToServer(new GhastTargetSetC2S(
                        launcher.getId(), targetX, targetY, targetZ));
                    PacketDistributor.sendToServer(new GhastLauncherInputC2S(
                        launcher.getId(), true, false));
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.sendSystemMessage(
                            Component.literal("\u00a7c[GHAST] \u2622 LAUNCH SEQUENCE INITIATED! \u2622"));
                    }
                }
                break;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the vertical scroll amount is passed to the map, where it is used for zoom.
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The map always sees the release, even when super handles it too, so a map drag always
        // ends.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    // ========== TEXT INPUT ==========

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // If an input field is focused, handle it with the EditBox
        EditBox focused = getFocusedInput();
        if (focused != null) {
            // Escape unfocuses the input instead of closing
            if (keyCode == 256) {
                focused.setFocused(false);
                return true;
            }
            // Tab cycles to next field
            if (keyCode == 258) {
                cycleFocus(focused);
                return true;
            }
            // All other keys go to the EditBox
            if (focused.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // If EditBox didn't consume it, suppress it from bubbling up
            return true;
        }

        // Close on Escape (when no field is focused)
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = getFocusedInput();
        if (focused != null) {
            // Characters go only to the focused field, whose filter rejects anything that would
            // break the digit pattern.
            return focused.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Returns the currently focused EditBox input, or null if none.
     */
    private EditBox getFocusedInput() {
        // Checked in X, Y, Z order; the first focused field is returned.
        if (xInput != null && xInput.isFocused()) return xInput;
        if (yInput != null && yInput.isFocused()) return yInput;
        if (zInput != null && zInput.isFocused()) return zInput;
        return null;
    }

    /**
     * Cycle focus to the next input field (Tab key).
     */
    private void cycleFocus(EditBox current) {
        // Focus moves X to Y, Y to Z, and Z back to X.
        current.setFocused(false);
        if (current == xInput) {
            yInput.setFocused(true);
        } else if (current == yInput) {
            zInput.setFocused(true);
        } else {
            xInput.setFocused(true);
        }
    }

    @Override
    public void removed() {
        // Mirrors the open status sent in init so the server knows the map was closed.
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // Don't pause the game
    }
}
