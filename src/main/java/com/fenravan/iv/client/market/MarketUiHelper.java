/*
 * Static drawing helpers for a market screen, built entirely from solid `GuiGraphics.fill`
 * rectangles and font calls. `lerpColor` mixes ARGB colors and feeds the band gradients, which in
 * turn back the cards, pills, chips, badges and charts. `drawStockChart` and `drawSparkline` scale
 * a list of long values into pixel coordinates and stroke them with the private thick-line helper.
 * No state is kept between calls, so every method must be called again each frame and later calls
 * paint over earlier ones.
 */
package com.fenravan.iv.client.market;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Reusable drawing primitives for the Market Hall UI.
 *
 * All "hero" visuals (gradients, glow rects, animated badges, charts)
 * live here so the screen classes stay focused on layout logic.
 */
public final class MarketUiHelper {

    // ── Palette ──────────────────────────────────────────────────────
    public static final int PANEL_BG_TOP      = 0xFF0F1828;
    public static final int PANEL_BG_BOTTOM   = 0xFF050810;
    public static final int CARD_BG           = 0xFF111A28;
    public static final int CARD_BG_HOVER     = 0xFF18253A;
    public static final int CARD_BG_SELECT    = 0xFF1F2F49;
    public static final int CARD_BORDER       = 0xFF26354D;
    public static final int CARD_BORDER_HI    = 0xFF3F587F;

    public static final int ACCENT_GOLD       = 0xFFFFD86A;
    public static final int ACCENT_CYAN       = 0xFF6FE7FF;
    public static final int ACCENT_GREEN      = 0xFF8EDB9A;
    public static final int ACCENT_RED        = 0xFFFF8A8A;

    public static final int TEXT_PRIMARY      = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY    = 0xFFB8C8D8;
    public static final int TEXT_MUTED        = 0xFF7F92A8;

    private MarketUiHelper() {}

    // ── Colors ───────────────────────────────────────────────────────
    public static int lerpColor(int from, int to, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // The unsigned shift keeps the alpha byte positive even when the color's top bit is set,
        // as it is for every opaque constant here.
        int aa = (from >>> 24) & 0xFF;
        int ar = (from >>> 16) & 0xFF;
        int ag = (from >>> 8) & 0xFF;
        int ab = from & 0xFF;
        int ba = (to >>> 24) & 0xFF;
        int br = (to >>> 16) & 0xFF;
        int bg = (to >>> 8) & 0xFF;
        int bb = to & 0xFF;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    // ── Gradients ────────────────────────────────────────────────────
    /** Vertical two-color gradient fill across height h, drawn in up to 64 bands. */
    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h,
                                            int topColor, int bottomColor) {
        if (h <= 0) return;
        // Integer division makes the band height 1 for any h below 128. So h=100 draws 100
        // one-pixel bands, while h=200 uses step 3 and 67 bands.
        int step = Math.max(1, h / 64);
        for (int i = 0; i < h; i += step) {
            // Each band samples the color at its own vertical center. For h=200 and step 3, the
            // first band uses t=1.5/200.
            float t = (i + step * 0.5f) / h;
            // Math.min stops the last band at the rectangle's bottom edge when h is not a multiple
            // of step.
            g.fill(x, y + i, x + w, y + Math.min(h, i + step), lerpColor(topColor, bottomColor, t));
        }
    }

    /** Horizontal two-color gradient, drawn in up to 64 bands. */
    public static void drawHorizontalGradient(GuiGraphics g, int x, int y, int w, int h,
                                              int leftColor, int rightColor) {
        if (w <= 0) return;
        // Uses the same band sizing as the vertical gradient, but applied along the width.
        int step = Math.max(1, w / 64);
        for (int i = 0; i < w; i += step) {
            float t = (i + step * 0.5f) / w;
            g.fill(x + i, y, x + Math.min(w, i + step), y + h, lerpColor(leftColor, rightColor, t));
        }
    }

    // ── Glow ─────────────────────────────────────────────────────────
    /** A multi-layer outline glow rect (3 layers, fading outward). */
    public static void drawGlowRect(GuiGraphics g, int x, int y, int w, int h, int color, float intensity) {
        intensity = Mth.clamp(intensity, 0f, 1f);
        int rgb = color & 0xFFFFFF;
        for (int i = 1; i <= 3; i++) {
            // Alpha falls off with distance from the rectangle. At intensity 1 the three rings get
            // 60, 40 and 20.
            int alpha = Math.round(60 * intensity * (4 - i) / 3f);
            int c = (alpha << 24) | rgb;
            // Each ring is a one-pixel frame drawn i pixels outside the rectangle. It is made from
            // four fills: top, bottom, left and right.
            g.fill(x - i, y - i, x + w + i, y - i + 1, c);
            g.fill(x - i, y + h + i - 1, x + w + i, y + h + i, c);
            g.fill(x - i, y - i, x - i + 1, y + h + i, c);
            g.fill(x + w + i - 1, y - i, x + w + i, y + h + i, c);
        }
    }

    // ── Cards ────────────────────────────────────────────────────────
    /**
     * Draw a card with a colored left rail, soft glow on hover/select,
     * drop shadow, inner highlight and gradient fill.
     */
    public static void drawCard(GuiGraphics g, int x, int y, int w, int h,
                                int accent, boolean hovered, boolean selected) {
        // Drop shadow
        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x55000000);

        // Gradient background
        int bgTop = selected ? CARD_BG_SELECT : (hovered ? CARD_BG_HOVER : CARD_BG);
        // The bottom color is the top color pushed 55% of the way toward opaque black, so every
        // card darkens downward.
        int bgBot = lerpColor(bgTop, 0xFF000000, 0.55f);
        // The background covers most of the drop shadow drawn just before it; only the offset
        // right and bottom edges stay visible.
        drawVerticalGradient(g, x, y, w, h, bgTop, bgBot);

        // Inner top highlight
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x33FFFFFF);

        // Outer border
        int border = (selected || hovered) ? CARD_BORDER_HI : CARD_BORDER;
        g.fill(x, y, x + w, y + 1, border);
        // The bottom and right border edges are darkened 40% toward black, so the card looks lit
        // from the top-left.
        g.fill(x, y + h - 1, x + w, y + h, lerpColor(border, 0xFF000000, 0.4f));
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, lerpColor(border, 0xFF000000, 0.4f));

        // Colored accent rail, wider when selected
        int stripW = selected ? 4 : 3;
        // The rail is drawn after the border, so it covers the left border column.
        g.fill(x, y, x + stripW, y + h, accent);
        // Subtle bright tip on top
        g.fill(x, y, x + stripW, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.4f));

        // The glow is drawn last and sits entirely outside the card box. A selected card gets the
        // stronger intensity even when it is also hovered.
        if (selected) {
            drawGlowRect(g, x, y, w, h, accent, 0.55f);
        } else if (hovered) {
            drawGlowRect(g, x, y, w, h, accent, 0.25f);
        }
    }

    /**
     * Pill / button with gradient + inner highlight + optional glow ring.
     */
    public static void drawPill(GuiGraphics g, int x, int y, int w, int h,
                                int gradTop, int gradBottom,
                                boolean glow, int accent) {
        // Shadow
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0x66000000);
        // The pill's fill covers its shadow except for a one-pixel offset on the right and two
        // pixels on the bottom.
        drawVerticalGradient(g, x, y, w, h, gradTop, gradBottom);
        // Inner top highlight
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x55FFFFFF);
        // Edge dark
        g.fill(x, y, x + 1, y + h, 0x44000000);
        g.fill(x + w - 1, y, x + w, y + h, 0x44000000);
        // Bottom darker rim
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x55000000);
        if (glow) drawGlowRect(g, x, y, w, h, accent, 0.6f);
    }

    // ── Player Badge ─────────────────────────────────────────────────
    /**
     * Render a fancy player-name badge with a colored avatar circle showing the initial.
     * Returns the total width drawn so callers can position next elements.
     */
    public static int drawPlayerBadge(GuiGraphics g, Font font, String name, int x, int y, int accent) {
        // A null or blank name is replaced by a fixed placeholder name, so charAt(0) below always
        // has a character to read.
        if (name == null || name.isBlank()) name = "Gast";
        String initial = String.valueOf(Character.toUpperCase(name.charAt(0)));
        int circleSize = 18;
        int pillH = 18;
        int padLeft = circleSize + 6;
        int textW = font.width(name);
        // Total width is the avatar space plus the text plus 12 pixels of padding. For example, a
        // 40-pixel name gives 24 + 40 + 12 = 76.
        int pillW = padLeft + textW + 12;

        // Pill background
        drawVerticalGradient(g, x + circleSize / 2, y, pillW - circleSize / 2, pillH,
                lerpColor(accent, 0xFF000000, 0.65f),
                lerpColor(accent, 0xFF000000, 0.85f));
        // Top highlight of pill
        g.fill(x + circleSize / 2, y, x + pillW, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.3f));

        // Avatar circle (approximation: overlapping rectangles give rounded corners)
        int cx0 = x;
        int cy0 = y;
        // Three overlapping rectangles approximate a circle. Their corner insets shrink from 2 to
        // 1 to 0 pixels as the bands get shorter.
        g.fill(cx0 + 2, cy0 + 1, cx0 + 2 + circleSize - 4, cy0 + 1 + circleSize - 2, accent);
        g.fill(cx0 + 1, cy0 + 2, cx0 + 1 + circleSize - 2, cy0 + 2 + circleSize - 4, accent);
        g.fill(cx0, cy0 + 3, cx0 + circleSize, cy0 + circleSize - 1, accent);
        // initial text
        g.drawCenteredString(font, initial, x + circleSize / 2, y + 5, 0xFF101018);

        // Subtle green tip dot
        g.fill(cx0 + circleSize - 5, cy0 + circleSize - 6, cx0 + circleSize - 1, cy0 + circleSize - 2, 0xFF1E1E1E);
        g.fill(cx0 + circleSize - 4, cy0 + circleSize - 5, cx0 + circleSize - 2, cy0 + circleSize - 3, ACCENT_GREEN);

        g.drawString(font, name, x + padLeft, y + 5, 0xFFFFFFFF, false);
        // The returned width is measured from x and includes the avatar, so callers can place the
        // next element at x plus this value.
        return pillW;
    }

    // ── Status Chip ──────────────────────────────────────────────────
    /** Compact tag chip with subtle gradient, accent rail and lighter top edge. */
    public static void drawChip(GuiGraphics g, Font font, String label, int x, int y, int accent) {
        // The chip width follows the label width plus 6 pixels of padding on each side. The height
        // is fixed at 12.
        int w = font.width(label) + 12;
        int h = 12;
        drawVerticalGradient(g, x, y, w, h, lerpColor(accent, 0xFF000000, 0.55f), lerpColor(accent, 0xFF000000, 0.8f));
        g.fill(x, y, x + 2, y + h, accent);
        g.fill(x, y, x + w, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.25f));
        g.drawString(font, label, x + 6, y + 2, 0xFFEDF6FF, false);
    }

    /** Change indicator pill with arrow icon and percentage. */
    public static int drawChangePill(GuiGraphics g, Font font, double changePercent, int x, int y) {
        // Zero change counts as rising, so it is drawn green with the up arrow.
        boolean up = changePercent >= 0.0D;
        int accent = up ? ACCENT_GREEN : ACCENT_RED;
        String arrow = up ? "▲" : "▼";
        // The sign is carried by the arrow alone, with the magnitude shown to two decimals.
        // Locale.ROOT keeps the decimal point a period in any client locale; for example, -1.234
        // gives the down arrow followed by "1.23%".
        String text = String.format(java.util.Locale.ROOT, "%s %.2f%%", arrow, Math.abs(changePercent));
        int w = font.width(text) + 12;
        int h = 14;
        drawVerticalGradient(g, x, y, w, h, lerpColor(accent, 0xFF000000, 0.5f), lerpColor(accent, 0xFF000000, 0.75f));
        g.fill(x, y, x + w, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.3f));
        g.drawString(font, text, x + 6, y + 3, 0xFFFFFFFF, false);
        // Returns the pill width so callers can lay out elements after it.
        return w;
    }

    // ── Stock Chart ──────────────────────────────────────────────────
    /**
     * Hero stock chart with grid, gradient area fill, vivid line, value labels,
     * min/max markers, and a hover tooltip while the mouse is over the chart.
     *
     * @param mouseX current mouse X (for hover indicator).
     * @param mouseY current mouse Y (for hover indicator).
     */
    public static void drawStockChart(GuiGraphics g, Font font, List<Long> values,
                                      int x, int y, int w, int h, int accent,
                                      int mouseX, int mouseY) {
        // Outer panel
        drawVerticalGradient(g, x, y, w, h, 0xFF0A1320, 0xFF050A14);
        g.fill(x, y, x + w, y + 1, 0x66385C7D);
        g.fill(x, y + h - 1, x + w, y + h, 0x66000000);
        g.fill(x, y, x + 1, y + h, 0x66385C7D);
        g.fill(x + w - 1, y, x + w, y + h, 0x66000000);

        // Grid lines (4 rows, 6 columns) drawn behind the chart
        int rows = 4;
        int cols = 6;
        for (int i = 1; i < rows; i++) {
            // Integer math places the dividers at quarters of the height and sixths of the width,
            // skipping the outer edges.
            int gy = y + (h * i / rows);
            g.fill(x + 2, gy, x + w - 2, gy + 1, 0x14FFFFFF);
        }
        for (int i = 1; i < cols; i++) {
            int gx = x + (w * i / cols);
            g.fill(gx, y + 2, gx + 1, y + h - 2, 0x0CFFFFFF);
        }

        // The panel and grid are already drawn at this point, so the empty state still shows the
        // framed chart with a centered message.
        if (values == null || values.size() < 2) {
            String empty = "Noch keine Verlaufsdaten";
            g.drawCenteredString(font, empty, x + w / 2, y + h / 2 - 4, TEXT_MUTED);
            return;
        }

        // Bounds
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (long v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Span is at least 1, so a flat series does not divide by zero; every point then sits on
        // the bottom of the plot area.
        long span = Math.max(1L, max - min);
        // The whole chart is colored by comparing the last value with the first, not by the shape
        // in between.
        boolean rising = values.get(values.size() - 1) >= values.get(0);
        int lineColor = rising ? ACCENT_GREEN : ACCENT_RED;
        int fillRgb = lineColor & 0xFFFFFF;

        int pad = 4;
        int innerX = x + pad;
        int innerY = y + pad;
        int innerW = w - pad * 2;
        // Besides the padding, 10 more pixels are taken off the plot height, leaving room at the
        // bottom.
        int innerH = h - pad * 2 - 10;

        int n = values.size();
        int[] xs = new int[n];
        int[] ys = new int[n];
        int minIdx = 0;
        int maxIdx = 0;
        for (int i = 0; i < n; i++) {
            // Samples are spread evenly across the inner width, with the first at the left edge
            // and the last at the right. For example, n=5 and innerW=100 gives offsets 0, 25, 50,
            // 75 and 100.
            xs[i] = innerX + (int) Math.round((double) i * innerW / (n - 1));
            // Larger values sit higher. For example, with min 100, max 200 and innerH 50, a value
            // of 150 maps to 50*50/100 = 25 pixels above the plot bottom.
            ys[i] = innerY + innerH - (int) (((values.get(i) - min) * innerH) / span);
            // Because the loop keeps overwriting, a repeated minimum or maximum marks its last
            // occurrence.
            if (values.get(i) == min) minIdx = i;
            if (values.get(i) == max) maxIdx = i;
        }

        // Area gradient under the line
        for (int i = 0; i < n - 1; i++) {
            int x0 = xs[i];
            int x1 = xs[i + 1];
            int y0 = ys[i];
            int y1 = ys[i + 1];
            int steps = Math.max(1, x1 - x0);
            // Walks each pixel column between two samples, linearly interpolating the line height,
            // and fills from there down to the plot bottom.
            for (int s = 0; s < steps; s++) {
                int cx = x0 + s;
                int cy = y0 + (y1 - y0) * s / Math.max(1, steps);
                int colH = (innerY + innerH) - cy;
                if (colH <= 0) continue;
                // Vertical fade: top opacity 70, bottom 0
                int stepFill = Math.max(1, colH / 12);
                for (int f = 0; f < colH; f += stepFill) {
                    float t = (float) f / colH;
                    int alpha = Math.round(70f * (1f - t));
                    int color = (alpha << 24) | fillRgb;
                    g.fill(cx, cy + f, cx + 1, cy + Math.min(colH, f + stepFill), color);
                }
            }
        }

        // Line stroke (2 px) with shadow
        for (int i = 0; i < n - 1; i++) {
            // Every shadow segment is drawn one pixel lower before any colored segment, so the
            // shadows never overlay the line itself.
            drawLineThick(g, xs[i], ys[i] + 1, xs[i + 1], ys[i + 1] + 1, 0xAA000000);
        }
        for (int i = 0; i < n - 1; i++) {
            drawLineThick(g, xs[i], ys[i], xs[i + 1], ys[i + 1], lineColor);
        }

        // Min & max markers with labels
        drawValueMarker(g, font, xs[minIdx], ys[minIdx], "MIN " + values.get(minIdx), ACCENT_RED, false);
        drawValueMarker(g, font, xs[maxIdx], ys[maxIdx], "MAX " + values.get(maxIdx), ACCENT_GREEN, true);

        // Y-axis labels (max / mid / min) on the right edge
        String maxLabel = String.valueOf(max);
        // The middle label is the integer average of min and max, not a sampled value.
        String midLabel = String.valueOf((min + max) / 2L);
        String minLabel = String.valueOf(min);
        g.drawString(font, maxLabel, x + w - font.width(maxLabel) - 4, y + 4, 0xAA9FB4C8, false);
        g.drawString(font, midLabel, x + w - font.width(midLabel) - 4, y + h / 2 - 4, 0xAA9FB4C8, false);
        g.drawString(font, minLabel, x + w - font.width(minLabel) - 4, y + h - 16, 0xAA9FB4C8, false);

        // Hover tooltip — nearest sample
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h && n > 1) {
            int relX = mouseX - innerX;
            // The mouse position is mapped to the nearest sample index and clamped, so pointing
            // inside the padding selects the first or last sample. For example, n=5, innerW 100
            // and relX 30 give 1.2, which rounds to 1.
            int idx = Mth.clamp(
                    (int) Math.round((double) relX * (n - 1) / innerW),
                    0, n - 1);
            int hx = xs[idx];
            int hy = ys[idx];
            // Vertical crosshair line
            g.fill(hx, y + 2, hx + 1, y + h - 2, 0x66FFFFFF);
            // Marker dot
            g.fill(hx - 2, hy - 2, hx + 3, hy + 3, 0xFFFFFFFF);
            g.fill(hx - 1, hy - 1, hx + 2, hy + 2, lineColor);
            // Tooltip box
            String tip = String.valueOf(values.get(idx));
            int tw = font.width(tip) + 10;
            int th = 14;
            // The tooltip sits to the right of the point but is pulled left to stay inside the
            // chart. It is also kept at least 2 pixels below the chart's top.
            int tx = Math.min(x + w - tw - 2, hx + 5);
            int ty = Math.max(y + 2, hy - th - 4);
            drawVerticalGradient(g, tx, ty, tw, th, 0xFF1A2438, 0xFF0C1424);
            g.fill(tx, ty, tx + tw, ty + 1, lineColor);
            g.drawCenteredString(font, tip, tx + tw / 2, ty + 3, 0xFFFFFFFF);
        }
    }

    // ── Sparkline (small chart for cards) ────────────────────────────
    /** Small inline area-chart used inside cards. */
    public static void drawSparkline(GuiGraphics g, List<Long> values,
                                     int x, int y, int w, int h) {
        // Background panel
        drawVerticalGradient(g, x, y, w, h, 0xFF0A1320, 0xFF050A14);
        // Only the background is drawn when there are fewer than two values or the area is under 6
        // pixels in either dimension.
        if (values == null || values.size() < 2 || w < 6 || h < 6) return;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (long v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        long span = Math.max(1L, max - min);
        boolean rising = values.get(values.size() - 1) >= values.get(0);
        int color = rising ? ACCENT_GREEN : ACCENT_RED;

        int n = values.size();
        int prevX = x + 1;
        // Points use h-4 pixels of vertical range, keeping a margin above and below. X positions
        // spread over w-3 pixels starting one pixel in.
        int prevY = y + h - 2 - (int) (((values.get(0) - min) * (h - 4)) / span);
        for (int i = 1; i < n; i++) {
            int px = x + 1 + (i * (Math.max(1, w - 3))) / Math.max(1, n - 1);
            int py = y + h - 2 - (int) (((values.get(i) - min) * (h - 4)) / span);
            // Smooth thick stroke
            drawLineThick(g, prevX, prevY, px, py, color);
            // Fading fill column below the point
            int colH = (y + h - 1) - py;
            if (colH > 0) {
                int stepFill = Math.max(1, colH / 6);
                int fillRgb = color & 0xFFFFFF;
                for (int f = 0; f < colH; f += stepFill) {
                    float t = (float) f / colH;
                    int alpha = Math.round(55f * (1f - t));
                    int c = (alpha << 24) | fillRgb;
                    g.fill(px, py + f, px + 1, py + Math.min(colH, f + stepFill), c);
                }
            }
            prevX = px;
            prevY = py;
        }
        // End dot
        g.fill(prevX - 1, prevY - 1, prevX + 2, prevY + 2, color);
    }

    /** A loading-shimmer effect for placeholder rows. */
    public static void drawShimmerSkeleton(GuiGraphics g, int x, int y, int w, int h) {
        // Base
        drawVerticalGradient(g, x, y, w, h, 0xFF1A2438, 0xFF0E1828);
        // Horizontal sweep driven by wall-clock time
        long t = System.currentTimeMillis() % 1800L;
        float p = t / 1800f;
        // The sweep center travels from 30 pixels left of the box to 30 pixels right of it, so the
        // highlight fully enters and leaves. At t=900 ms it sits at x + w/2.
        int shimX = x + (int) (p * (w + 60)) - 30;
        for (int i = -20; i < 20; i++) {
            int sx = shimX + i;
            if (sx < x || sx >= x + w) continue;
            // The highlight is 40 pixels wide, with alpha peaking at 40 in the center and dropping
            // by 2 per pixel. Columns outside the box are skipped.
            int alpha = Math.max(0, 40 - Math.abs(i) * 2);
            g.fill(sx, y + 1, sx + 1, y + h - 1, (alpha << 24) | 0xFFFFFF);
        }
        // Top highlight
        g.fill(x, y, x + w, y + 1, 0x22FFFFFF);
    }

    // ── Subtle decorative text ──────────────────────────────────────
    /** Text with a 1px dark drop shadow for contrast. */
    public static void drawShadowText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        // The shadow copy is drawn first, offset one pixel down-right, so the colored text lands
        // on top of it.
        g.drawString(font, text, x + 1, y + 1, 0xAA000000, false);
        g.drawString(font, text, x, y, color, false);
    }

    /**
     * Eased 0..1 animation curve (cubic ease out).
     */
    public static float easeOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float u = 1f - t;
        // The curve rises fast and settles at 1. For example, t=0.5 gives 1 - 0.125 = 0.875.
        return 1f - u * u * u;
    }

    // ── Private helpers ─────────────────────────────────────────────
    private static void drawLineThick(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int steps = Math.max(1, Math.max(dx, dy));
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (x1 - x0) * i / steps;
            int py = y0 + (y1 - y0) * i / steps;
            // 2px wide stroke
            g.fill(px, py, px + 2, py + 2, color);
        }
    }

    /**
     * Draws a 7x7 white square behind a 5x5 colored one to form a ring. The label is then centered
     * on the point, either 14 pixels above it or 6 pixels below it.
     */
    private static void drawValueMarker(GuiGraphics g, Font font, int cx, int cy, String label, int color, boolean above) {
        // Ring dot
        g.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFFFFFFFF);
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, color);
        // Label pill
        int tw = font.width(label);
        int tx = cx - tw / 2;
        int ty = above ? cy - 14 : cy + 6;
        g.fill(tx - 3, ty - 1, tx + tw + 3, ty + 9, 0xAA000000);
        g.fill(tx - 3, ty - 1, tx + tw + 3, ty, color);
        g.drawString(font, label, tx, ty, 0xFFFFFFFF, false);
    }
}
