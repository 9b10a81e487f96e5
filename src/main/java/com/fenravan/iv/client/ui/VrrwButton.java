package com.fenravan.iv.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The shared action button: a pill with a drop edge and, while active, a
 * solid {@link #accent} bar on the left edge. Disabled buttons dim their label.
 */
public class VrrwButton extends Button {

    private final int accent;

    public VrrwButton(int x, int y, int width, int height, Component message,
                      OnPress onPress, int accent) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hover = active && isHovered();
        // Disabled and idle share the same fill; only an active hover brightens it.
        int top = !active ? 0xB4111A28 : hover ? 0xDA18253A : 0xB4111A28;
        // Bottom gradient colour is the top colour halfway toward opaque black.
        int bot = VrrwUiKit.lerpColor(top, 0xFF000000, 0.50f);
        VrrwUiKit.drawPill(g, getX(), getY(), width, height, top, bot, hover, accent);
        /* Solid 2 px accent on the left edge when active. */
        if (active) {
            // Drawn after the pill so the accent bar sits on top of its left edge.
            g.fill(getX(), getY(), getX() + 2, getY() + height, accent);
        }
        int color = !active ? 0xFF7F92A8 : hover ? 0xFFFFFFFF : 0xFFB8C8D8;
        Font font = Minecraft.getInstance().font;
        // Label is inset 6 units each side so it clears the accent bar; long labels scroll instead
        // of overflowing.
        renderScrollingString(g, font, getMessage(),
            getX() + 6, getY(),
            getX() + width - 6, getY() + height,
            color);
    }
}
