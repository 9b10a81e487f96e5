/*
 * Draws a square button whose face is a robot head built from filled rectangles over a pill
 * background, with the label centred along the bottom edge. A two-second clock drives both the
 * antenna blink and, while the button is active and hovered, a one-pixel bob.
 */
package com.fenravan.iv.client.ui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Square badge of the VRRW help bot: a small robot head whose antenna blinks, with a short label
 * under it. It bobs gently while hovered.
 */
public class VrrwRobotButton extends Button {
    private static final int HEAD = 0xFFB8C8D8;
    private static final int FACE = 0xFF111A28;

    public VrrwRobotButton(int x, int y, int size, String label, OnPress onPress) {
        super(x, y, size, size, Component.literal(label), onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hot = active && isHovered();
        VrrwUiKit.drawPill(g, getX(), getY(), width, height, hot ? VrrwUiKit.CARD_BG_HOVER : VrrwUiKit.CARD_BG,
                VrrwUiKit.CARD_BORDER, hot, VrrwUiKit.ACCENT_CYAN);
        // Fraction of the current two-second cycle, from 0 up to just under 1.
        float t = Util.getMillis() % 2000L / 2000.0F;
        // Rounding the sine gives only -1, 0 or 1, so the whole head moves at most one pixel up or
        // down.
        int bob = hot ? Math.round(Mth.sin(t * Mth.TWO_PI)) : 0;
        int cx = getX() + width / 2;
        int top = getY() + 5 + bob;
        // Antenna with a blinking tip, head, eyes and mouth.
        g.fill(cx, top - 3, cx + 1, top, HEAD);
        // Gold for the first second of each cycle and red for the second.
        g.fill(cx - 1, top - 4, cx + 2, top - 3, t < 0.5F ? VrrwUiKit.ACCENT_GOLD : VrrwUiKit.ACCENT_RED);
        // The head is 13 pixels wide and 9 tall around cx; the face is inset one pixel on every
        // side.
        g.fill(cx - 6, top, cx + 7, top + 9, HEAD);
        g.fill(cx - 5, top + 1, cx + 6, top + 8, FACE);
        g.fill(cx - 3, top + 3, cx - 1, top + 5, VrrwUiKit.ACCENT_CYAN);
        g.fill(cx + 2, top + 3, cx + 4, top + 5, VrrwUiKit.ACCENT_CYAN);
        g.fill(cx - 2, top + 6, cx + 3, top + 7, VrrwUiKit.ACCENT_CYAN);
        var font = Minecraft.getInstance().font;
        g.drawString(font, getMessage(), cx - font.width(getMessage()) / 2, getY() + height - 9,
                hot ? VrrwUiKit.TEXT_PRIMARY : VrrwUiKit.TEXT_SECONDARY, false);
    }
}
