/*
 * Draws a caller-supplied list of markers onto a MapPanel each frame and tracks which one the
 * mouse is near. Markers are drawn as framed squares, corner-clipped squares or plus-shaped
 * diamonds, each with an optional label. setMarkers replaces the list. render converts each
 * marker's world position to screen space, skips markers outside the panel, draws the rest and
 * recomputes hoveredMarker. That field then drives the tooltip and can be read through
 * getHoveredMarker until the next render.
 */
package com.fenravan.iv.client.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * An overlay that renders configurable markers on the map.
 * Supports different shapes and colors.
 */
public class MarkerOverlay implements MapOverlay {

    /**
     * Markers are drawn in list order, so later markers paint over earlier ones and also win the
     * hover check.
     */
    private final List<MapMarker> markers = new ArrayList<>();
    /** The currently hovered marker, if any. */
    private MapMarker hoveredMarker = null;
    /** Hit detection radius in pixels. */
    private static final int HOVER_RADIUS = 8;

    /**
     * Copies the given entries into the internal list instead of keeping the caller's list;
     * passing an empty list removes all markers.
     */
    public void setMarkers(List<MapMarker> newMarkers) {
        this.markers.clear();
        this.markers.addAll(newMarkers);
    }

    public void clearMarkers() {
        this.markers.clear();
    }

    /**
     * Returns the internal list itself, so changes made through it show up on the next render.
     */
    public List<MapMarker> getMarkers() {
        return markers;
    }

    /** Returns the marker currently under the mouse, or null. */
    public MapMarker getHoveredMarker() {
        return hoveredMarker;
    }

    @Override
    public void render(GuiGraphics graphics, MapPanel panel, int mouseX, int mouseY) {
        // Reset every frame so a marker the mouse has left stops counting as hovered; if no marker
        // qualifies in this pass it stays null.
        hoveredMarker = null;
        Font font = Minecraft.getInstance().font;

        for (MapMarker marker : markers) {
            int[] screenPos = panel.worldToScreen(marker.worldPos());
            // A null position means the panel cannot place this marker, so it is skipped for
            // drawing and hover alike.
            if (screenPos == null) continue;

            int sx = screenPos[0];
            int sy = screenPos[1];

            if (!panel.isInsideBounds(sx, sy)) continue;

            // Selected markers grow by 2 pixels of half-size; e.g. size 4 becomes 6, so the square
            // fills sx-6 to sx+6 inside a black frame from sx-7 to sx+7.
            int size = marker.selected() ? marker.size() + 2 : marker.size();
            int color = marker.color();

            // Draw marker shape
            switch (marker.shape()) {
                case SQUARE -> {
                    // Draw border (slightly larger, black)
                    graphics.fill(sx - size - 1, sy - size - 1, sx + size + 1, sy + size + 1, 0xFF000000);
                    graphics.fill(sx - size, sy - size, sx + size, sy + size, color);
                }
                // Two overlapping rectangles, one narrowed and one shortened by a pixel, leave
                // each corner pixel empty.
                case CIRCLE -> {
                    // Rounded square as circle approximation
                    graphics.fill(sx - size + 1, sy - size, sx + size - 1, sy + size, color);
                    graphics.fill(sx - size, sy - size + 1, sx + size, sy + size - 1, color);
                }
                case DIAMOND -> {
                    // Four bars form a plus: the 2-pixel-thick bars reach the full half-size, and
                    // the 4-pixel-thick bars stop one pixel short; with size 4 the tips lie at
                    // sx±4 and sy±4.
                    graphics.fill(sx - size,     sy - 1, sx + size,     sy + 1, color);
                    graphics.fill(sx - 1,        sy - size, sx + 1,     sy + size, color);
                    graphics.fill(sx - size + 1, sy - 2, sx + size - 1, sy + 2, color);
                    graphics.fill(sx - 2,        sy - size + 1, sx + 2, sy + size - 1, color);
                    // Outline
                    graphics.fill(sx - size - 1, sy, sx - size, sy + 1, 0xFF000000);
                    graphics.fill(sx + size,     sy, sx + size + 1, sy + 1, 0xFF000000);
                    graphics.fill(sx, sy - size - 1, sx + 1, sy - size, 0xFF000000);
                    graphics.fill(sx, sy + size, sx + 1, sy + size + 1, 0xFF000000);
                }
            }

            // Draw label above marker
            if (marker.label() != null && !marker.label().isEmpty()) {
                int labelW = font.width(marker.label());
                int labelX = sx - labelW / 2;
                // Labels sit 12 pixels above the marker's top edge; the first draw is a black copy
                // offset by one pixel that acts as a drop shadow.
                int labelY = sy - size - 12;
                graphics.drawString(font, marker.label(), labelX + 1, labelY + 1, 0xFF000000, false);
                graphics.drawString(font, marker.label(), labelX, labelY, color, false);
            }

            // Hover detection: check if mouse is near this marker
            if (Math.abs(mouseX - sx) < HOVER_RADIUS && Math.abs(mouseY - sy) < HOVER_RADIUS) {
                // Strict less-than makes the hit area a square reaching 7 pixels from the centre;
                // with no break, the last matching marker in the list wins.
                hoveredMarker = marker;
            }
        }

        // Draw tooltip for hovered marker
        if (hoveredMarker != null && hoveredMarker.tooltip() != null) {
            // The position is computed again because the loop's coordinates are out of scope; the
            // tooltip sits 24 pixels above the centre, based on marker.size() without the
            // selection enlargement.
            int[] pos = panel.worldToScreen(hoveredMarker.worldPos());
            if (pos != null) {
                String tooltip = hoveredMarker.tooltip();
                int tooltipW = font.width(tooltip);
                int tooltipX = pos[0] - tooltipW / 2;
                int tooltipY = pos[1] - hoveredMarker.size() - 24;

                // Background
                graphics.fill(tooltipX - 2, tooltipY - 1,
                        tooltipX + tooltipW + 2, tooltipY + 10, 0xCC000000);
                // Text
                graphics.drawString(font, tooltip, tooltipX, tooltipY,
                        0xFFFFFF, true);
            }
        }
    }

    @Override
    public boolean handleClick(MapPanel panel, double mouseX, double mouseY, int button) {
        // Check if click is near any marker
        for (MapMarker marker : markers) {
            int[] screenPos = panel.worldToScreen(marker.worldPos());
            if (screenPos == null) continue;

            // Uses the same 8-pixel square as hover detection for any mouse button; returning true
            // reports the click as handled without changing any state.
            if (Math.abs(mouseX - screenPos[0]) < HOVER_RADIUS &&
                    Math.abs(mouseY - screenPos[1]) < HOVER_RADIUS) {
                // Click was on a marker
                return true;
            }
        }
        return false;
    }
}
