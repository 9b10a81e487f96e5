package com.fenravan.iv.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the local player's position as a blue square marker.
 */
public class PlayerMarkerOverlay implements MapOverlay {

    private static final int COLOR_OUTER = 0xFF4444FF; // blue 
    private static final int COLOR_INNER = 0xFF6666FF; // light blue

    /**
     * Skips drawing when there is no player, no screen mapping for the position, or the point
     * falls outside the panel.
     */
    @Override
    public void render(GuiGraphics graphics, MapPanel panel, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        int[] screenPos = panel.worldToScreen(mc.player.blockPosition());
        if (screenPos == null) return;

        int px = screenPos[0];
        int py = screenPos[1];

        if (!panel.isInsideBounds(px, py)) return;

        // Draw square marker (8x8 px)
        // Outer blue frame, inner light-blue fill
        graphics.fill(px - 4, py - 4, px + 4, py + 4, COLOR_OUTER);
        // Inset by one pixel on each side, so the 6x6 fill leaves a one-pixel outer-colour border
        // around the 8x8 square.
        graphics.fill(px - 3, py - 3, px + 3, py + 3, COLOR_INNER);
    }
}
