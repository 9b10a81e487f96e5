/*
 * Draws three side-by-side buttons inside one title-screen widget: market, inventory and
 * portfolio. layoutRows recomputes the three rectangles from the widget's current position and
 * size before every render and every click, so drawing and hit-testing always use the same
 * geometry. Each row's accent and text colours follow ClientOnlineSessionV36.enabled(), and a row
 * is highlighted while the mouse is over it. A click opens the matching market or inventory
 * screen, passing the current screen as its parent; labels shorten when the widget is small.
 */
package com.fenravan.iv.client.market;

import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class TitleScreenMarketWidget extends AbstractWidget {
    /**
     * The row rectangles are only valid after layoutRows has run.
     */
    private int marketX;
    private int marketY;
    private int marketW;
    private int marketH;
    private int invX;
    private int invY;
    private int invW;
    private int invH;
    private int portfolioX;
    private int portfolioY;
    private int portfolioW;
    private int portfolioH;

    public TitleScreenMarketWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("iv.ui.title_screen_market_widget.online_market"));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        layoutRows();
        Font font = Minecraft.getInstance().font;
        // Short labels are used when the widget is narrower than 150 px or at most 16 px tall.
        boolean tiny = width < 150 || height <= 16;
        drawRow(g, font, tiny ? "Mkt" : "Market", marketX, marketY, marketW, marketH,
                inside(mouseX, mouseY, marketX, marketY, marketW, marketH), true);
        drawRow(g, font, tiny ? "Inv" : "Inventar", invX, invY, invW, invH,
                inside(mouseX, mouseY, invX, invY, invW, invH), false);
        drawPortfolioRow(g, font, tiny ? "Port" : "Portfolio", portfolioX, portfolioY, portfolioW, portfolioH,
                inside(mouseX, mouseY, portfolioX, portfolioY, portfolioW, portfolioH));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Recomputed here as well, so a click hits the same rectangles that were last drawn, even
        // if the widget has since moved or resized.
        layoutRows();
        Minecraft mc = Minecraft.getInstance();
        if (inside(mouseX, mouseY, marketX, marketY, marketW, marketH)) {
            // Passing mc.screen as the parent lets the opened screen return to the title screen.
            mc.setScreen(new TitleOnlineMarketScreen(mc.screen, TitleOnlineMarketScreen.Tab.GLOBAL_MARKET, false));
        } else if (inside(mouseX, mouseY, invX, invY, invW, invH)) {
            mc.setScreen(new TitleOnlineInventoryScreen(mc.screen));
        } else if (inside(mouseX, mouseY, portfolioX, portfolioY, portfolioW, portfolioH)) {
            mc.setScreen(new TitleOnlineMarketScreen(mc.screen, TitleOnlineMarketScreen.Tab.PORTFOLIO, false));
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    private void layoutRows() {
        // The gap is 3 px only when the widget is at least 140 wide and taller than 16; otherwise
        // it is 2 px.
        int gap = width >= 140 && height > 16 ? 3 : 2;
        // Rows target 14 px for short widgets and 18 px otherwise, capped at the widget height and
        // floored at 10; for example, height 20 gives 18, height 12 gives 12, and height 8 gives
        // 10.
        int rowH = Math.max(10, Math.min(height, height <= 16 ? 14 : 18));
        int y = getY() + Math.max(0, (height - rowH) / 2);
        int contentW = Math.max(1, width - gap * 2);
        // The first two rows each get a third of the width left after the gaps; for width 200 and
        // gap 3, contentW is 194 and baseW is 64.
        int baseW = Math.max(1, contentW / 3);

        marketX = getX();
        marketY = y;
        marketW = baseW;
        marketH = rowH;

        invX = marketX + marketW + gap;
        invY = y;
        invW = baseW;
        invH = rowH;

        portfolioX = invX + invW + gap;
        portfolioY = y;
        // Portfolio takes everything up to the right edge, absorbing any rounding remainder; with
        // width 200 it starts at x + 134 and is 66 wide.
        portfolioW = Math.max(1, getX() + width - portfolioX);
        portfolioH = rowH;
    }

    private void drawRow(GuiGraphics g, Font font, String label, int x, int y, int w, int h, boolean hover, boolean bag) {
        boolean online = ClientOnlineSessionV36.enabled();
        int bg = hover ? 0xE0273547 : 0xCC172131;
        int accent = online ? 0xFFFFD86A : 0xFF6F7D91;
        // The 1 px offset shadow comes first; then the top and left edges take the accent colour
        // and the bottom and right edges are darkened.
        g.fill(x + 1, y + 1, x + w + 1, y + h + 1, 0x55000000);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, accent);
        g.fill(x, y + h - 1, x + w, y + h, 0xAA000000);
        g.fill(x, y, x + 1, y + h, accent);
        g.fill(x + w - 1, y, x + w, y + h, 0xAA000000);

        // Short rows use tighter insets: the icon sits 2 px in and the text 14 px in, versus 4 px
        // and 18 px for taller rows.
        int iconX = x + (h <= 14 ? 2 : 4);
        int iconY = y + Math.max(1, (h - 10) / 2);
        if (bag) {
            drawBag(g, iconX, iconY, online);
        } else {
            drawInventory(g, iconX, iconY, online);
        }

        int textX = x + (h <= 14 ? 14 : 18);
        // The label is truncated to the width left after the icon column and a 3 px right padding.
        String s = fit(font, label, Math.max(0, w - (textX - x) - 3));
        int color = online ? 0xFFFFF2B8 : 0xFFCCD4DD;
        g.drawString(font, s, textX, y + Math.max(1, (h - 8) / 2), color, false);
    }

    /**
     * Mirrors drawRow but uses its own accent and icon, and draws no dark right edge.
     */
    private void drawPortfolioRow(GuiGraphics g, Font font, String label, int x, int y, int w, int h, boolean hover) {
        boolean online = ClientOnlineSessionV36.enabled();
        int bg = hover ? 0xE0273547 : 0xCC172131;
        int accent = online ? 0xFF8EDB9A : 0xFF6F7D91;
        g.fill(x + 1, y + 1, x + w + 1, y + h + 1, 0x55000000);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, accent);
        g.fill(x, y + h - 1, x + w, y + h, 0xAA000000);
        g.fill(x, y, x + 1, y + h, accent);

        int iconX = x + (h <= 14 ? 2 : 4);
        int textX = x + (h <= 14 ? 14 : 18);
        drawPortfolioIcon(g, iconX, y + Math.max(1, (h - 10) / 2), online);
        String s = fit(font, label, Math.max(0, w - (textX - x) - 3));
        int color = online ? 0xFFE6FFDB : 0xFFCCD4DD;
        g.drawString(font, s, textX, y + Math.max(1, (h - 8) / 2), color, false);
    }

    private void drawBag(GuiGraphics g, int x, int y, boolean online) {
        int body = online ? 0xFFE0A93E : 0xFF6A6F7A;
        int shade = online ? 0xFF8E5B17 : 0xFF3D4651;
        g.fill(x + 3, y, x + 8, y + 2, shade);
        g.fill(x + 2, y + 2, x + 9, y + 4, body);
        g.fill(x + 1, y + 4, x + 10, y + 10, body);
        g.fill(x + 2, y + 8, x + 9, y + 10, shade);
        g.fill(x + 5, y + 5, x + 7, y + 7, 0xFFFFFFFF);
    }

    private void drawInventory(GuiGraphics g, int x, int y, boolean online) {
        int edge = online ? 0xFF64D8FF : 0xFF6A7280;
        int fill = online ? 0xFF1E3947 : 0xFF263040;
        g.fill(x + 1, y + 1, x + 11, y + 10, fill);
        g.fill(x + 1, y + 1, x + 11, y + 2, edge);
        g.fill(x + 1, y + 5, x + 11, y + 6, 0x885B6A7B);
        g.fill(x + 5, y + 1, x + 6, y + 10, 0x885B6A7B);
    }

    private void drawPortfolioIcon(GuiGraphics g, int x, int y, boolean online) {
        int good = online ? 0xFF8EDB9A : 0xFF6A7280;
        int line = online ? 0xFFFFD86A : 0xFF3D4651;
        g.fill(x + 1, y + 8, x + 11, y + 9, line);
        g.fill(x + 2, y + 5, x + 4, y + 9, good);
        g.fill(x + 5, y + 2, x + 7, y + 9, good);
        g.fill(x + 8, y + 4, x + 10, y + 9, good);
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The bounds are half-open, and an empty rectangle never matches.
        return w > 0 && h > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Same truncation as the listing screen, but with the font passed in, since the widget has no
     * font field of its own.
     */
    private String fit(Font font, String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        String s = text == null ? "" : text;
        if (font.width(s) <= maxWidth) {
            return s;
        }
        while (!s.isEmpty() && font.width(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? "" : s + "...";
    }
}
