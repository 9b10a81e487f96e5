package com.fenravan.iv.jobs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** What the open screen draws itself instead of a widget: a frame is drawn and the player clicks on the text he sees. */
public final class Drawn {
    private Drawn() {
    }

    /** The launcher's line that clicks on the middle of the first text the open screen draws that starts with this one. */
    public static String click(String text) {
        Minecraft mc = Minecraft.getInstance();
        StringBuilder line = new StringBuilder();
        // The screen is rendered once with the mouse at 0,0 and partial tick 0, into a GuiGraphics
        // that only watches which strings are drawn.
        mc.screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override
            public int drawString(Font font, String s, int x, int y, int color, boolean dropShadow) {
                // Only the first match is kept. The click point is the text's horizontal middle
                // and half a line below its top: text at x=10 and 40 wide gives x=30.
                if (line.isEmpty() && s.startsWith(text)) line.append(".click ").append(x + font.width(s) / 2).append(' ').append(y + font.lineHeight / 2);
                return super.drawString(font, s, x, y, color, dropShadow);
            }

            @Override
            public int drawString(Font font, Component s, int x, int y, int color, boolean dropShadow) {
                // Component text goes through the string overload so it is matched as well; it is
                // then drawn from its plain string.
                return drawString(font, s.getString(), x, y, color, dropShadow);
            }
        }, 0, 0, 0);
        // The test fails when no drawn text starts with the given text.
        if (line.isEmpty()) throw new AssertionError(text + " is not drawn on " + mc.screen.getClass().getSimpleName());
        return line.toString();
    }
}
