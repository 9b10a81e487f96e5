/*
 * Draws an option chip whose fill and label colour follow three states in priority order:
 * disabled, then selected, then hovered. The selected state also brings the brighter fill and the
 * accent left rail.
 */
package com.fenravan.iv.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A compact pill for a pickable option. {@link #selected} renders a brighter
 * fill and an accent left rail.
 */
public class VrrwChipButton extends Button {

    /**
     * Fixed at construction, so a chip's selected look never changes over its lifetime.
     */
    private final boolean selected;
    private final int accent;

    public VrrwChipButton(int x, int y, int width, int height, Component message,
                          OnPress onPress, boolean selected, int accent) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.selected = selected;
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Disabled wins over selected, and selected over hover, so a selected chip shows no hover
        // change.
        int top = !active ? 0xB4111A28
            : selected ? 0xEA1F2F49 : isHovered() ? 0xDA18253A : 0xB4111A28;
        // The bottom of the gradient is the top colour blended halfway toward opaque black.
        int bot = VrrwUiKit.lerpColor(top, 0xFF000000, 0.50f);
        VrrwUiKit.drawPill(g, getX(), getY(), width, height, top, bot, selected, accent);
        if (selected) g.fill(getX(), getY(), getX() + 2, getY() + height, accent);
        int color = !active ? 0xFF7F92A8
            : selected ? 0xFFFFFFFF : 0xFFB8C8D8;
        renderScrollingString(g, Minecraft.getInstance().font, getMessage(),
            getX() + 4, getY(), getX() + width - 4, getY() + height, color);
    }
}
