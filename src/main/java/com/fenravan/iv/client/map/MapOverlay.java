package com.fenravan.iv.client.map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Overlay that renders on top of a MapPanel, after the map content
 * but before the border and info panels.
 * <p>
 * Implementations receive the {@link MapPanel} for coordinate conversion
 * ({@link MapPanel#worldToScreen(net.minecraft.core.BlockPos)}).
 */
public interface MapOverlay {
    /**
     * Renders this overlay layer onto the map.
     *
     * @param graphics the graphics context (already scissored to map bounds)
     * @param map      the owning MapPanel (for coordinate conversion)
     * @param mouseX   current mouse X (screen coords)
     * @param mouseY   current mouse Y (screen coords)
     */
    void render(GuiGraphics graphics, MapPanel map, int mouseX, int mouseY);

    /**
     * Called when the user clicks on the map area.
     *
     * @return true if the click was handled and should not propagate
     */
    default boolean handleClick(MapPanel map, double mouseX, double mouseY, int button) {
        // Clicks are not consumed by default, so overlays that only draw never block the panel's
        // own click handling.
        return false;
    }
}
