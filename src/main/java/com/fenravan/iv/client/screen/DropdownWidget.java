/*
 * Renders a closed box showing the current option and an arrow. When open, it draws the full
 * option list directly below the box, each row as tall as the box, and highlights the selected and
 * hovered rows. mouseClicked opens the list on a left click inside the box; while the list is open
 * it consumes every left click, choosing the option under the cursor and reporting it through the
 * callback before closing. getExpandedHeight lets a host reserve room for the open list.
 */
package com.fenravan.iv.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 现代化暗色下拉框组件
 * Modern dark-themed dropdown widget with styled popup list
 */
public class DropdownWidget extends AbstractWidget {

    private final String[] options;
    private final Consumer<String> onChange;
    /**
     * Index into options; options must hold at least one entry, since getValue and rendering index
     * it directly.
     */
    private int selectedIndex;
    private boolean open;
    /**
     * Row under the cursor during the last render of the open list, or -1 when none.
     */
    private int hoveredOption = -1;
    private String tooltip;

    // 颜色方案
    private static final int BG_CLOSED       = 0xFF151C26;
    private static final int BG_CLOSED_HOVER = 0xFF1A2538;
    private static final int BG_OPEN         = 0xFF111820;
    private static final int BG_OPTION_HOVER = 0xFF1E3A6E;
    private static final int BORDER          = 0xFF2A3744;
    private static final int BORDER_ACTIVE   = 0xFF4DA3FF;
    private static final int TEXT_NORMAL     = 0xFFCCCCCC;
    private static final int TEXT_SELECTED   = 0xFFFFFFFF;
    private static final int ARROW_COLOR    = 0xFF6B8BA8;

    public DropdownWidget(Font font, int x, int y, int w, int h,
                          String[] options, int defaultIndex,
                          Consumer<String> onChange) {
        super(x, y, w, h, Component.literal(""));
        this.options = options;
        // Clamped into range, so a default of 7 with three options selects index 2 and a negative
        // default selects 0.
        this.selectedIndex = Math.max(0, Math.min(defaultIndex, options.length - 1));
        this.onChange = onChange;
    }

    public DropdownWidget withTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public String getValue() { return options[selectedIndex]; }
    public int getSelectedIndex() { return selectedIndex; }
    public boolean isOpen() { return open; }
    public void close() { open = false; }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        boolean hovered = isHovered();

        int bg = hovered && !open ? BG_CLOSED_HOVER : BG_CLOSED;
        // The border switches to the accent color while open and is reused for the list's side and
        // bottom edges below.
        int border = open ? BORDER_ACTIVE : BORDER;
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, bg);

        String display = options[selectedIndex];
        g.drawString(font, display, x + 6, y + (h - font.lineHeight) / 2, TEXT_NORMAL, false);

        String arrow = open ? "▲" : "▼";
        g.drawString(font, arrow, x + w - 12, y + (h - font.lineHeight) / 2, ARROW_COLOR, false);

        if (open) {
            int optH = h;
            int listH = options.length * optH;
            int listY = y + h;

            // A translucent shadow offset 2 pixels right and down is filled first, so the list
            // background then covers all but its outer edge.
            g.fill(x + 2, listY + 2, x + w + 2, listY + listH + 2, 0x60000000);
            g.fill(x, listY, x + w, listY + listH, BG_OPEN);
            g.fill(x, listY, x + 1, listY + listH, border);
            g.fill(x + w - 1, listY, x + w, listY + listH, border);
            g.fill(x, listY + listH - 1, x + w, listY + listH, border);

            // Reset each frame so it reflects only a row hovered now.
            hoveredOption = -1;
            for (int i = 0; i < options.length; i++) {
                int optY = listY + i * optH;
                boolean optHover = mouseX >= x && mouseX < x + w && mouseY >= optY && mouseY < optY + optH;
                if (optHover) hoveredOption = i;

                // The selected row keeps its own shade even when hovered; other rows light up
                // under the cursor.
                int optBg = (i == selectedIndex) ? 0xFF1A2D45 : (optHover ? BG_OPTION_HOVER : BG_OPEN);
                g.fill(x + 1, optY, x + w - 1, optY + optH, optBg);

                if (i == selectedIndex) {
                    g.drawString(font, "✓", x + 4, optY + (optH - font.lineHeight) / 2, BORDER_ACTIVE, false);
                }

                int textColor = (i == selectedIndex) ? TEXT_SELECTED : (optHover ? TEXT_SELECTED : TEXT_NORMAL);
                g.drawString(font, options[i], x + 16, optY + (optH - font.lineHeight) / 2, textColor, false);

                // A separator is drawn under every row except the last, where the bottom border
                // already closes the list.
                if (i < options.length - 1) {
                    g.fill(x + 4, optY + optH - 1, x + w - 4, optY + optH, 0xFF1A2030);
                }
            }
        }

        if (hovered && !open && tooltip != null && !tooltip.isEmpty()) {
            g.renderTooltip(font, Component.literal(tooltip), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons return false and pass on.
        if (button != 0) return false;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();

        // While open, every left click is consumed. A click on a row selects it, and a click
        // anywhere else, including on the box itself, just closes the list. With y 50 and height
        // 20 the list starts at 70, so the third row spans 110 to 130.
        if (open) {
            int listY = y + h;
            for (int i = 0; i < options.length; i++) {
                int optY = listY + i * h;
                if (mouseX >= x && mouseX < x + w && mouseY >= optY && mouseY < optY + h) {
                    selectedIndex = i;
                    open = false;
                    if (onChange != null) onChange.accept(options[i]);
                    return true;
                }
            }
            open = false;
            return true;
        }

        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            open = true;
            return true;
        }
        return false;
    }

    public int getExpandedHeight() {
        // Counts the box plus one row per option: three options at height 20 give 80.
        return open ? getHeight() * (options.length + 1) : getHeight();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
