/*
 * Lays out a row of toolbar buttons from their label widths, each button being its label width
 * plus 12 wide and 18 tall with 3 px gaps. When the whole row fits, it is right-aligned on one
 * line; otherwise every button gets the same width on a grid.
 */
package com.fenravan.iv.client.ui;

import java.util.ArrayList;
import java.util.List;

public final class TitleGroupToolbarLayout {
    private TitleGroupToolbarLayout() {}

    public record Box(int x, int y, int w, int h) {}

    public record Layout(int height, List<Box> buttons) {}

    public static Layout compute(int width, int[] labelWidths) {
        final int gap = 3;
        final int buttonH = 18;
        int total = 0;
        // Sums button widths plus one gap each, then drops the trailing gap. With no labels the
        // total is -3, so the single-row branch returns an empty list and height 21.
        for (int labelWidth : labelWidths) total += labelWidth + 12 + gap;
        total -= gap;
        List<Box> out = new ArrayList<>();
        if (total <= width) {
            int x = Math.max(0, width - total);
            for (int labelWidth : labelWidths) {
                int w = labelWidth + 12;
                out.add(new Box(x, 0, w, buttonH));
                x += w + gap;
            }
            return new Layout(buttonH + 3, List.copyOf(out));
        }
        // Cells need about 48 px each, so width 100 with labels [40,40,40] (row total 162) gives
        // min(3, 103/48) = 2 columns, each (100-3)/2 = 48 wide, on 2 rows for height 42.
        int cols = Math.max(1, Math.min(labelWidths.length, (width + gap) / 48));
        int w = Math.max(1, (width - (cols - 1) * gap) / cols);
        for (int i = 0; i < labelWidths.length; i++) {
            out.add(new Box((i % cols) * (w + gap), (i / cols) * (buttonH + gap), w, buttonH));
        }
        return new Layout(((labelWidths.length + cols - 1) / cols) * (buttonH + gap), List.copyOf(out));
    }
}
