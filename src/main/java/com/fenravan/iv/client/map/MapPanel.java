/*
 * Provides a pannable, zoomable map viewport. It keeps a rectangle on screen, a zoom level, and a
 * view center stored as a world-block offset from the player, and it hands the actual map drawing
 * to a UnifiedMapRenderer in the chosen render mode. Every screen/world conversion goes through
 * blocks-per-pixel, which is the mode's base scale divided by zoom. render draws the map,
 * crosshair, overlays and compass inside a scissor, then the border and readouts outside it, and
 * records which compass arrow the cursor is over. The host screen forwards scroll, click, drag and
 * release events; a left press starts a pan, and a press that never passes the drag threshold
 * reaches the overlays on release.
 */
package com.fenravan.iv.client.map;

import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class MapPanel {

    /**
     * Built once per panel with the minimap and alliance managers. renderMode also picks the base
     * scale in getBaseBpp.
     */
    private final UnifiedMapRenderer mapRenderer;
    private final UnifiedMapRenderer.RenderMode renderMode;

    private int x, y, width, height;

    /**
     * View center in world blocks relative to the player's current X and Z. At 0,0 the map stays
     * centered on the player as they move; pans, centerOn and fitBounds all write here.
     */
    private double offsetX = 0;
    private double offsetZ = 0;
    /**
     * Divides the base blocks-per-pixel, so a higher zoom means fewer blocks per pixel.
     * setZoomLevel, scrolling and fitBounds keep it within minZoom..maxZoom.
     */
    private float zoomLevel = 1.0f;
    private float minZoom = 0.5f;
    private float maxZoom = 4.0f;
    private float zoomStep = 0.2f;

    /**
     * isDragging is set on a left press and cleared on release. wasDragged latches once the cursor
     * moves DRAG_THRESHOLD pixels from the press point and stays true until the next press, which
     * tells mouseReleased whether the press was a click.
     */
    private boolean isDragging = false;
    private boolean wasDragged = false;
    private double dragStartX = 0;
    private double dragStartY = 0;
    private double lastMouseX = 0;
    private double lastMouseY = 0;
    /**
     * Measured in screen pixels as straight-line distance from the press point, not per event.
     */
    private static final double DRAG_THRESHOLD = 3.0;

    private static final int ARROW_SIZE = 20;
    private static final int ARROW_MARGIN = 4;
    /**
     * World blocks moved per arrow click at zoom 1; handleArrowClick divides it by the zoom.
     */
    private static final double ARROW_PAN_SPEED = 40.0;

    private static final int DIR_N = 0;
    private static final int DIR_E = 1;
    private static final int DIR_S = 2;
    private static final int DIR_W = 3;
    private static final int DIR_NE = 4;
    private static final int DIR_SE = 5;
    private static final int DIR_SW = 6;
    private static final int DIR_NW = 7;

    /**
     * Holds one of the DIR_ constants for the arrow under the cursor, or -1. It is refreshed only
     * during render and read by mouseClicked, so a click uses the cursor position from the last
     * drawn frame.
     */
    private int hoveredArrow = -1;

    private boolean panEnabled = true;
    private boolean zoomEnabled = true;
    private boolean showBorder = true;
    private boolean showZoomInfo = true;
    private boolean showCoordinates = true;
    private boolean showCompass = true;
    private boolean showCenterCrosshair = true;

    /**
     * Drawn in insertion order after the map and before the border, and offered clicks in the same
     * order until one returns true.
     */
    private final List<MapOverlay> overlays = new ArrayList<>();
    private Consumer<ChunkPos> onRightClickChunk;

    private static final int COLOR_MAP_BG = 0xFF0A0A0A;
    private static final int COLOR_BORDER = 0xFF2A4A2A;
    private static final int COLOR_BORDER_INNER = 0xFF1A3A1A;
    private static final int COLOR_INFO_TEXT = 0xAABBBB;
    private static final int COLOR_HINT_TEXT = 0x668866;
    private static final int COLOR_CROSSHAIR = 0x44FFFFFF;
    private static final int COLOR_ARROW_BG = 0xCC0E1E0E;
    private static final int COLOR_ARROW_BORDER = 0xFF2A5A2A;
    private static final int COLOR_ARROW_HOVER = 0xFF3A7A3A;
    private static final int COLOR_ARROW_ICON = 0xFFAADDAA;
    private static final int COLOR_ARROW_ICON_HOVER = 0xFFDDFFDD;
    private static final int COLOR_COMPASS_LABEL = 0xFFAADDAA;

    /**
     * Blocks per screen pixel at zoom 1 for each mode: the diplomacy table shows 2 pixels per
     * block, full screen shows 4 blocks per pixel, and COUNTRY_SELLER uses 1.0 inline in
     * getBaseBpp.
     */
    private static final float BASE_BPP_DIPLOMACY = 0.5f;
    private static final float BASE_BPP_FULLSCREEN = 4.0f;
    private static final int CHUNK_SIZE = 16;

    /**
     * Receives unrounded world X and Z, unlike onRightClickChunk, which receives the chunk of the
     * truncated block position.
     */
    private BiConsumer<Double, Double> onRightClickPos;

    public MapPanel() {
        // Defaults to the diplomacy table scale.
        this(UnifiedMapRenderer.RenderMode.DIPLOMACY_TABLE);
    }

    public MapPanel(UnifiedMapRenderer.RenderMode renderMode) {
        this.renderMode = renderMode;
        this.mapRenderer = new UnifiedMapRenderer(MinimapManager.getInstance(), DiplomacyManager.getAllianceManager());
    }

    // ── Configuration (fluent setters) ──────────────────────────────────────────

    public MapPanel setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    public MapPanel setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
        return this;
    }

    public MapPanel setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
        return this;
    }

    /**
     * Only stores the limits and leaves zoomLevel unclamped. In a fluent chain, call this before
     * setZoomLevel, which clamps against whatever limits are set at that moment.
     */
    public MapPanel setZoomRange(float min, float max) {
        this.minZoom = min;
        this.maxZoom = max;
        return this;
    }

    public MapPanel setZoomLevel(float zoom) {
        this.zoomLevel = Math.max(minZoom, Math.min(maxZoom, zoom));
        return this;
    }

    public MapPanel setShowBorder(boolean show) {
        this.showBorder = show;
        return this;
    }

    public MapPanel setShowZoomInfo(boolean show) {
        this.showZoomInfo = show;
        return this;
    }

    public MapPanel setShowCoordinates(boolean show) {
        this.showCoordinates = show;
        return this;
    }

    public MapPanel setShowCompass(boolean show) {
        this.showCompass = show;
        return this;
    }

    public MapPanel setShowCenterCrosshair(boolean show) {
        this.showCenterCrosshair = show;
        return this;
    }

    public MapPanel setOnRightClickChunk(Consumer<ChunkPos> handler) {
        this.onRightClickChunk = handler;
        return this;
    }

    /** Called on right-click with the world X and Z coordinates of the clicked spot. */
    public MapPanel setOnRightClickPos(BiConsumer<Double, Double> handler) {
        this.onRightClickPos = handler;
        return this;
    }

    /**
     * Adds an overlay layer.  Overlays render in insertion order,
     * on top of the map content but before border and info panels.
     */
    public void addOverlay(MapOverlay overlay) {
        overlays.add(overlay);
    }

    /** Removes all overlay layers. */
    public void clearOverlays() {
        overlays.clear();
    }

    // ── Accessors ───────────────────────────────────────────────────────────────

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public float getZoomLevel() { return zoomLevel; }
    public double getOffsetX() { return offsetX; }
    public double getOffsetZ() { return offsetZ; }
    public boolean wasDragged() { return wasDragged; }

    // ── Coordinate transforms ───────────────────────────────────────────────────

    /**
     * Converts a world block position to screen coordinates.
     *
     * @return {screenX, screenY}, or null if the player is not available.
     */
    public int[] worldToScreen(BlockPos worldPos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        double playerX = mc.player.getX();
        double playerZ = mc.player.getZ();

        float blocksPerPixel = getBlocksPerPixel();

        // The offset from the view center in blocks, divided by blocks-per-pixel, gives pixels.
        // For example, in diplomacy mode at zoom 1, a block 10 east of the view center lands 10 /
        // 0.5 = 20 px right of the panel's center. The int cast truncates toward zero, and points
        // outside the panel still get coordinates; the scissor set in render hides them.
        int screenX = x + width / 2 + (int)((worldPos.getX() - playerX - offsetX) / blocksPerPixel);
        int screenY = y + height / 2 + (int)((worldPos.getZ() - playerZ - offsetZ) / blocksPerPixel);

        return new int[]{screenX, screenY};
    }

    /**
     * Converts a screen pixel position to the approximate world block position.
     * The Y component is set to 0 (ground level is not determinable from 2D).
     */
    public BlockPos screenToWorld(int screenX, int screenY) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no reference point, so the origin is returned instead of null,
        // unlike worldToScreen.
        if (mc.player == null) return BlockPos.ZERO;

        double playerX = mc.player.getX();
        double playerZ = mc.player.getZ();

        float blocksPerPixel = getBlocksPerPixel();

        // Inverse of worldToScreen, done in doubles with an exact half-width center. For example,
        // 20 px right of center in diplomacy mode at zoom 1 is 10 blocks east of the view center.
        double worldX = (screenX - x - width / 2.0) * blocksPerPixel + playerX + offsetX;
        double worldZ = (screenY - y - height / 2.0) * blocksPerPixel + playerZ + offsetZ;

        // The int cast truncates toward zero, so world X -3.7 becomes -3. screenToChunk and the
        // right-click chunk callback inherit this rounding.
        return new BlockPos((int) worldX, 0, (int) worldZ);
    }

    /** Converts a screen pixel position to the chunk it falls in. */
    public ChunkPos screenToChunk(int screenX, int screenY) {
        BlockPos worldPos = screenToWorld(screenX, screenY);
        return new ChunkPos(worldPos);
    }

    /** Returns true if the given screen position is inside this panel's bounds. */
    public boolean isInsideBounds(int screenX, int screenY) {
        return screenX >= x && screenX < x + width && screenY >= y && screenY < y + height;
    }

    /** Returns true if the mouse is inside this panel's bounds. */
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Same test as isInsideBounds, but for the fractional mouse coordinates passed to input
        // handlers. The right and bottom edges are exclusive.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    // ── View control ────────────────────────────────────────────────────────────

    /** Centers the view on the given world position. */
    public void centerOn(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Stores the target as a difference from the player's present position. The view stays on
        // pos only while the player stands still; as the player moves, the view moves with them.
        offsetX = pos.getX() - mc.player.getX();
        offsetZ = pos.getZ() - mc.player.getZ();
    }

    /**
     * Centers and zooms the view to fit the given bounds, adding 16 blocks of padding.
     */
    public void fitBounds(BlockPos min, BlockPos max) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        double midX = (min.getX() + max.getX()) / 2.0;
        double midZ = (min.getZ() + max.getZ()) / 2.0;
        offsetX = midX - mc.player.getX();
        offsetZ = midZ - mc.player.getZ();

        // Each span gets 32 extra blocks, 16 on each side, and is floored at 1 so the divisions
        // below are never by zero or a negative number.
        double rangeX = Math.max(1, max.getX() - min.getX() + 32);
        double rangeZ = Math.max(1, max.getZ() - min.getZ() + 32);
        float baseBpp = getBaseBpp();
        // This zoom makes the padded span exactly fill the panel. For example, in diplomacy mode
        // with width 200, a 68-block span padded to 100 gives 0.5 * 200 / 100 = 1.0, so 0.5 blocks
        // per pixel and 100 blocks cover 200 px.
        float zoomForX = baseBpp * width / (float) rangeX;
        float zoomForZ = baseBpp * height / (float) rangeZ;
        // The smaller of the two zooms makes both axes fit. The result is then clamped, so a very
        // large area can still overflow the panel at minZoom.
        zoomLevel = Math.max(minZoom, Math.min(maxZoom, Math.min(zoomForX, zoomForZ)));
    }

    /** Resets view to default: centered on player, zoom 1.0x. */
    public void resetView() {
        // Unlike setZoomLevel, this sets 1.0 directly without clamping against the configured
        // range.
        offsetX = 0;
        offsetZ = 0;
        zoomLevel = 1.0f;
    }

    /** Pans the view by the given number of world blocks. */
    public void panBy(double deltaBlocksX, double deltaBlocksZ) {
        // Takes world blocks, not pixels, so the distance moved on screen depends on mode and
        // zoom.
        offsetX += deltaBlocksX;
        offsetZ += deltaBlocksZ;
    }

    // ── Rendering ───────────────────────────────────────────────────────────────

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();

        // The background stays visible wherever the renderer draws nothing, including when there
        // is no player or level.
        graphics.fill(x, y, x + width, y + height, COLOR_MAP_BG);

        // Everything up to disableScissor is clipped to the panel, so overlays and off-panel
        // markers cannot spill outside it.
        graphics.enableScissor(x, y, x + width, y + height);
        if (mc.player != null && mc.level != null) {
            // Map content is drawn only when both a player and a level are loaded, since the view
            // is anchored on the player.
            mapRenderer.render(graphics, renderMode, x, y, width, height, zoomLevel, offsetX, offsetZ);
        }

        if (showCenterCrosshair) {
            int cx = x + width / 2;
            int cy = y + height / 2;
            // Draws four 6 px arms with a gap around the center pixel, so the exact point at the
            // view center stays visible.
            graphics.fill(cx - 8, cy, cx - 2, cy + 1, COLOR_CROSSHAIR);
            graphics.fill(cx + 3, cy, cx + 9, cy + 1, COLOR_CROSSHAIR);
            graphics.fill(cx, cy - 8, cx + 1, cy - 2, COLOR_CROSSHAIR);
            graphics.fill(cx, cy + 3, cx + 1, cy + 9, COLOR_CROSSHAIR);
        }

        for (MapOverlay overlay : overlays) {
            overlay.render(graphics, this, mouseX, mouseY);
        }

        // Hover state is recomputed before drawing so the highlighted arrow matches the cursor.
        // When the compass is hidden or panning is off, hoveredArrow keeps its old value, and
        // mouseClicked ignores it under the same condition.
        if (showCompass && panEnabled) {
            updateHoveredArrow(mouseX, mouseY);
            renderCompassArrows(graphics, mouseX, mouseY);
        }
        graphics.disableScissor();

        // Drawn after the scissor is lifted, as two 1 px rings: the outer edge and an inner ring
        // just inside it, both over the map's edge pixels.
        if (showBorder) {
            graphics.fill(x, y, x + width, y + 1, COLOR_BORDER);
            graphics.fill(x, y + height - 1, x + width, y + height, COLOR_BORDER);
            graphics.fill(x, y, x + 1, y + height, COLOR_BORDER);
            graphics.fill(x + width - 1, y, x + width, y + height, COLOR_BORDER);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, COLOR_BORDER_INNER);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, COLOR_BORDER_INNER);
            graphics.fill(x + 1, y + 1, x + 2, y + height - 1, COLOR_BORDER_INNER);
            graphics.fill(x + width - 2, y + 1, x + width - 1, y + height - 1, COLOR_BORDER_INNER);
        }

        if (showZoomInfo) {
            // Shows one decimal, for example 1.2x after one scroll step in from 1.0.
            String zoomText = String.format("%.1fx", zoomLevel);
            int tw = mc.font.width(zoomText) + 8;
            graphics.fill(x + 4, y + 4, x + 4 + tw, y + 17, 0xAA0A1A0A);
            graphics.drawString(mc.font, zoomText, x + 8, y + 6, COLOR_INFO_TEXT, true);
        }

        if (showCoordinates && mc.player != null) {
            // World coordinates of the view center, truncated toward zero.
            int worldCenterX = (int)(mc.player.getX() + offsetX);
            int worldCenterZ = (int)(mc.player.getZ() + offsetZ);
            String coords = String.format("X:%d Z:%d", worldCenterX, worldCenterZ);
            int cw = mc.font.width(coords) + 8;
            graphics.fill(x + 4, y + height - 17, x + 4 + cw, y + height - 4, 0xAA0A1A0A);
            graphics.drawString(mc.font, coords, x + 8, y + height - 15, COLOR_INFO_TEXT, true);
        }
    }

    // ── Compass arrows ──────────────────────────────────────────────────────────

    private void renderCompassArrows(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();

        int cx = x + width / 2;
        int cy = y + height / 2;

        // Cardinal buttons are ARROW_SIZE squares centered on each edge, ARROW_MARGIN in from it.
        // These rectangles must match those tested in updateHoveredArrow, or hover and clicks will
        // not line up with what is drawn.
        renderArrowButton(g, cx - ARROW_SIZE / 2, y + ARROW_MARGIN, ARROW_SIZE, ARROW_SIZE, DIR_N, "N", mouseX, mouseY);
        renderArrowButton(g, cx - ARROW_SIZE / 2, y + height - ARROW_SIZE - ARROW_MARGIN, ARROW_SIZE, ARROW_SIZE, DIR_S, "S", mouseX, mouseY);
        renderArrowButton(g, x + width - ARROW_SIZE - ARROW_MARGIN, cy - ARROW_SIZE / 2, ARROW_SIZE, ARROW_SIZE, DIR_E, "E", mouseX, mouseY);
        renderArrowButton(g, x + ARROW_MARGIN, cy - ARROW_SIZE / 2, ARROW_SIZE, ARROW_SIZE, DIR_W, "W", mouseX, mouseY);

        // Diagonal buttons are 4 px smaller, sit in the corners inset 2 px further, and get no
        // letter label.
        int ds = ARROW_SIZE - 4;
        renderArrowButton(g, x + width - ds - ARROW_MARGIN - 2, y + ARROW_MARGIN + 2, ds, ds, DIR_NE, null, mouseX, mouseY);
        renderArrowButton(g, x + width - ds - ARROW_MARGIN - 2, y + height - ds - ARROW_MARGIN - 2, ds, ds, DIR_SE, null, mouseX, mouseY);
        renderArrowButton(g, x + ARROW_MARGIN + 2, y + height - ds - ARROW_MARGIN - 2, ds, ds, DIR_SW, null, mouseX, mouseY);
        renderArrowButton(g, x + ARROW_MARGIN + 2, y + ARROW_MARGIN + 2, ds, ds, DIR_NW, null, mouseX, mouseY);
    }

    private void renderArrowButton(GuiGraphics g, int bx, int by,
                                    int bw, int bh, int direction,
                                    String label, int mx, int my) {
        // The highlight comes from hoveredArrow, which updateHoveredArrow set earlier in the same
        // frame.
        boolean hovered = (hoveredArrow == direction);

        g.fill(bx, by, bx + bw, by + bh, hovered ? COLOR_ARROW_HOVER : COLOR_ARROW_BG);
        g.fill(bx, by, bx + bw, by + 1, COLOR_ARROW_BORDER);
        g.fill(bx, by + bh - 1, bx + bw, by + bh, COLOR_ARROW_BORDER);
        g.fill(bx, by, bx + 1, by + bh, COLOR_ARROW_BORDER);
        g.fill(bx + bw - 1, by, bx + bw, by + bh, COLOR_ARROW_BORDER);

        int iconColor = hovered ? COLOR_ARROW_ICON_HOVER : COLOR_ARROW_ICON;
        int acx = bx + bw / 2;
        int acy = by + bh / 2;

        // Each icon is two 1 px lines around the button center. A cardinal arrow is a shaft with a
        // crossbar toward the end it points to; a diagonal is two lines meeting at the corner it
        // points to.
        switch (direction) {
            case DIR_N -> {
                g.fill(acx, acy - 4, acx + 1, acy + 3, iconColor);
                g.fill(acx - 2, acy - 2, acx + 3, acy - 1, iconColor);
            }
            case DIR_E -> {
                g.fill(acx - 3, acy, acx + 4, acy + 1, iconColor);
                g.fill(acx + 1, acy - 2, acx + 2, acy + 3, iconColor);
            }
            case DIR_S -> {
                g.fill(acx, acy - 3, acx + 1, acy + 4, iconColor);
                g.fill(acx - 2, acy + 1, acx + 3, acy + 2, iconColor);
            }
            case DIR_W -> {
                g.fill(acx - 4, acy, acx + 3, acy + 1, iconColor);
                g.fill(acx - 2, acy - 2, acx - 1, acy + 3, iconColor);
            }
            case DIR_NE -> {
                g.fill(acx - 2, acy - 2, acx + 3, acy - 1, iconColor);
                g.fill(acx + 1, acy - 2, acx + 2, acy + 3, iconColor);
            }
            case DIR_SE -> {
                g.fill(acx - 2, acy + 1, acx + 3, acy + 2, iconColor);
                g.fill(acx + 1, acy - 2, acx + 2, acy + 3, iconColor);
            }
            case DIR_SW -> {
                g.fill(acx - 2, acy + 1, acx + 3, acy + 2, iconColor);
                g.fill(acx - 2, acy - 2, acx - 1, acy + 3, iconColor);
            }
            case DIR_NW -> {
                g.fill(acx - 2, acy - 2, acx + 3, acy - 1, iconColor);
                g.fill(acx - 2, acy - 2, acx - 1, acy + 3, iconColor);
            }
        }

        if (label != null) {
            Minecraft mc = Minecraft.getInstance();
            int lw = mc.font.width(label);
            // Letters sit on the map side of each button: below N, above S, right of W and left of
            // E, and they are centered on the arrow where the label runs horizontally.
            switch (direction) {
                case DIR_N -> g.drawString(mc.font, label, acx - lw / 2, by + bh + 1, COLOR_COMPASS_LABEL, true);
                case DIR_S -> g.drawString(mc.font, label, acx - lw / 2, by - 10, COLOR_COMPASS_LABEL, true);
                case DIR_W -> g.drawString(mc.font, label, bx + bw + 2, acy - 4, COLOR_COMPASS_LABEL, true);
                case DIR_E -> g.drawString(mc.font, label, bx - lw - 2, acy - 4, COLOR_COMPASS_LABEL, true);
            }
        }
    }

    private void updateHoveredArrow(int mx, int my) {
        // Resetting first means that a cursor outside every button clears the highlight. Cardinals
        // are tested before diagonals and the first hit wins; in small panels the rectangles can
        // overlap, and the earlier test takes the hit.
        hoveredArrow = -1;
        int cx = x + width / 2;
        int cy = y + height / 2;

        if (isInRect(mx, my, cx - ARROW_SIZE / 2, y + ARROW_MARGIN, ARROW_SIZE, ARROW_SIZE)) {
            hoveredArrow = DIR_N;
        } else if (isInRect(mx, my, x + width - ARROW_SIZE - ARROW_MARGIN, cy - ARROW_SIZE / 2, ARROW_SIZE, ARROW_SIZE)) {
            hoveredArrow = DIR_E;
        } else if (isInRect(mx, my, cx - ARROW_SIZE / 2, y + height - ARROW_SIZE - ARROW_MARGIN, ARROW_SIZE, ARROW_SIZE)) {
            hoveredArrow = DIR_S;
        } else if (isInRect(mx, my, x + ARROW_MARGIN, cy - ARROW_SIZE / 2, ARROW_SIZE, ARROW_SIZE)) {
            hoveredArrow = DIR_W;
        } else {
            int ds = ARROW_SIZE - 4;
            if (isInRect(mx, my, x + width - ds - ARROW_MARGIN - 2, y + ARROW_MARGIN + 2, ds, ds)) {
                hoveredArrow = DIR_NE;
            } else if (isInRect(mx, my, x + width - ds - ARROW_MARGIN - 2, y + height - ds - ARROW_MARGIN - 2, ds, ds)) {
                hoveredArrow = DIR_SE;
            } else if (isInRect(mx, my, x + ARROW_MARGIN + 2, y + height - ds - ARROW_MARGIN - 2, ds, ds)) {
                hoveredArrow = DIR_SW;
            } else if (isInRect(mx, my, x + ARROW_MARGIN + 2, y + ARROW_MARGIN + 2, ds, ds)) {
                hoveredArrow = DIR_NW;
            }
        }
    }

    private boolean isInRect(int mx, int my, int rx, int ry, int rw, int rh) {
        // Right and bottom edges are exclusive, matching the fill rectangles drawn for each
        // button.
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    private void handleArrowClick(int direction) {
        // The pan step in world blocks shrinks with zoom: 40 blocks at 1.0x and 20 at 2.0x. It
        // ignores the mode's base scale, so at zoom 1 the same click moves 80 px on the diplomacy
        // table but 10 px in full screen.
        double speed = ARROW_PAN_SPEED / zoomLevel;
        switch (direction) {
            // North is negative Z, as in Minecraft.
            case DIR_N  -> offsetZ -= speed;
            case DIR_S  -> offsetZ += speed;
            case DIR_E  -> offsetX += speed;
            case DIR_W  -> offsetX -= speed;
            // Diagonals move 0.7 of the step on each axis, about one over the square root of 2.
            // Their total distance is therefore close to a cardinal step: 0.7 times root 2 is
            // about 0.99.
            case DIR_NE -> { offsetX += speed * 0.7; offsetZ -= speed * 0.7; }
            case DIR_SE -> { offsetX += speed * 0.7; offsetZ += speed * 0.7; }
            case DIR_SW -> { offsetX -= speed * 0.7; offsetZ += speed * 0.7; }
            case DIR_NW -> { offsetX -= speed * 0.7; offsetZ -= speed * 0.7; }
        }
    }

    // ── Input events ────────────────────────────────────────────────────────────

    /** Returns true if the scroll was consumed (mouse is inside and zoom is enabled). */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (zoomEnabled && isMouseOver(mouseX, mouseY)) {
            float oldZoom = zoomLevel;
            // Positive scroll zooms in; zero or negative scroll zooms out. Each step is 0.2 and is
            // clamped to the range.
            if (scrollY > 0) {
                zoomLevel = Math.min(maxZoom, zoomLevel + zoomStep);
            } else {
                zoomLevel = Math.max(minZoom, zoomLevel - zoomStep);
            }
            // Skipped when clamping left the zoom unchanged, so scrolling at a limit does not
            // shift the view, though the scroll is still consumed.
            if (zoomLevel != oldZoom) {
                double relX = mouseX - x - width / 2.0;
                double relY = mouseY - y - height / 2.0;
                // The old scale is rebuilt from oldZoom because zoomLevel has already been
                // changed.
                float oldBpp = getBaseBpp() / oldZoom;
                float newBpp = getBlocksPerPixel();
                // Keeps the world point under the cursor fixed: it sits relX * bpp from the view
                // center, so the center moves by relX times the change in bpp. For example, in
                // diplomacy mode going from 1.0x to 1.2x with the cursor 60 px right: 60 * (0.5 -
                // 0.4167) = 5 blocks, and 5 + 60 * 0.4167 = 30 = 60 * 0.5, as before.
                offsetX += relX * (oldBpp - newBpp);
                offsetZ += relY * (oldBpp - newBpp);
            }
            return true;
        }
        return false;
    }

    /**
     * Called when the user clicks on the map area.
     *
     * @return true if the click was consumed by this panel
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;

        // Arrow clicks are handled first and use the hover state from the last render, so a click
        // on an arrow never starts a drag or reaches the overlays.
        if (button == 0 && showCompass && panEnabled && hoveredArrow >= 0) {
            handleArrowClick(hoveredArrow);
            return true;
        }

        // With panning on, a left press is consumed here, and overlays only see it if
        // mouseReleased finds no drag. With panning off, left clicks go straight to the overlays
        // below.
        if (button == 0 && panEnabled) {
            isDragging = true;
            wasDragged = false;
            dragStartX = mouseX;
            dragStartY = mouseY;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }

        // Forward click to overlays (e.g. marker click)
        for (MapOverlay overlay : overlays) {
            if (overlay.handleClick(this, mouseX, mouseY, button)) {
                return true;
            }
        }

        // Right clicks not taken by an overlay are consumed even when no handler is set. If both
        // handlers are set, both run, chunk handler first.
        if (button == 1) {
            if (onRightClickChunk != null) {
                ChunkPos chunk = screenToChunk((int) mouseX, (int) mouseY);
                onRightClickChunk.accept(chunk);
            }
            if (onRightClickPos != null) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // Computed inline in doubles so the position handler gets fractional world
                    // coordinates rather than a truncated block.
                    double relX = mouseX - x - width / 2.0;
                    double relY = mouseY - y - height / 2.0;
                    float bpp = getBlocksPerPixel();
                    double worldX = mc.player.getX() + offsetX + relX * bpp;
                    double worldZ = mc.player.getZ() + offsetZ + relY * bpp;
                    onRightClickPos.accept(worldX, worldZ);
                }
            }
            return true;
        }

        // Other buttons, such as the middle one, pass through unless an overlay takes them.
        return false;
    }

    /** Returns true if the drag was consumed. */
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                 double dragX, double dragY) {
        // Once the cursor leaves the panel, drag events are no longer consumed, and isDragging
        // stays set until mouseReleased.
        if (panEnabled && button == 0 && isMouseOver(mouseX, mouseY)) {
            // A drag with no matching press on the panel, for example one that began outside it,
            // starts a drag here and pans nothing on this event.
            if (!isDragging) {
                isDragging = true;
                wasDragged = false;
                dragStartX = mouseX;
                dragStartY = mouseY;
                lastMouseX = mouseX;
                lastMouseY = mouseY;
                return true;
            }

            // Distance is measured from the press point, not from the last event, so slow movement
            // still crosses the threshold.
            double totalDragDist = Math.sqrt((mouseX - dragStartX) * (mouseX - dragStartX) +
                    (mouseY - dragStartY) * (mouseY - dragStartY));

            if (totalDragDist >= DRAG_THRESHOLD) {
                wasDragged = true;
            }

            // Pans by the movement since the previous event, so movement before the threshold is
            // dropped rather than applied as a jump. Subtracting makes the map follow the cursor:
            // in diplomacy mode at zoom 1, moving 10 px right gives offsetX -= 5.
            if (wasDragged) {
                float bpp = getBlocksPerPixel();
                double deltaWorldX = (mouseX - lastMouseX) * bpp;
                double deltaWorldZ = (mouseY - lastMouseY) * bpp;
                offsetX -= deltaWorldX;
                offsetZ -= deltaWorldZ;
            }

            // Updated even below the threshold, which is why those first pixels are never applied.
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return false;
    }

    /** Returns true if the mouse-up was consumed (was dragging). */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && isDragging) {
            isDragging = false;
            // Only a press that never reached the threshold counts as a click, and overlays
            // receive it at the release position.
            if (!wasDragged) {
                // Forward click-without-drag to overlays
                for (MapOverlay overlay : overlays) {
                    if (overlay.handleClick(this, mouseX, mouseY, button)) {
                        return true;
                    }
                }
            }
            // A finished drag is consumed even if no overlay handled it.
            return true;
        }
        return false;
    }

    // ── Internal helpers ────────────────────────────────────────────────────────

    private float getBlocksPerPixel() {
        // For example, diplomacy mode at 2.0x gives 0.5 / 2 = 0.25 blocks per pixel, so each block
        // spans 4 px.
        return getBaseBpp() / zoomLevel;
    }

    private float getBaseBpp() {
        // A switch expression over an enum without a default must cover every constant, so a new
        // render mode needs a scale added here before this compiles.
        return switch (renderMode) {
            case DIPLOMACY_TABLE -> BASE_BPP_DIPLOMACY;
            case FULL_SCREEN -> BASE_BPP_FULLSCREEN;
            case COUNTRY_SELLER -> 1.0f;
        };
    }
}
