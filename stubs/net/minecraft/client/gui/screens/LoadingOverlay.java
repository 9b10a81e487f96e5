// Stand-in for Minecraft's LoadingOverlay: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

public class LoadingOverlay extends Overlay {
    /**
     * Draws nothing, unlike Minecraft's loading overlay.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}
}
