package com.fenravan.iv.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Reusable UI styling kit for the VRRW screens.
 * <p>
 * Provides gradient, glow, card and button primitives.
 * All geometry is expressed with GuiGraphics fill calls so it needs no
 * external textures and scales naturally with the GUI scale setting.
 */
public final class VrrwUiKit {

    // ── Palette ──────────────────────────────────────────────────────
    public static final int PANEL_BG_TOP       = 0x8A0F1828;
    public static final int PANEL_BG_BOTTOM    = 0xA8050810;
    public static final int CARD_BG            = 0xB4111A28;
    public static final int CARD_BG_HOVER      = 0xDA18253A;
    public static final int CARD_BG_SELECT     = 0xEA1F2F49;
    public static final int CARD_BORDER        = 0xFF26354D;
    public static final int CARD_BORDER_HI     = 0xFF3F587F;
    public static final int ACCENT_GOLD        = 0xFFFFD86A;
    public static final int ACCENT_CYAN        = 0xFF6FE7FF;
    public static final int ACCENT_GREEN       = 0xFF8EDB9A;
    public static final int ACCENT_RED         = 0xFFFF8A8A;
    public static final int TEXT_PRIMARY       = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY     = 0xFFB8C8D8;
    public static final int TEXT_MUTED         = 0xFF7F92A8;

    private static final int DEFAULT_BANDS = 16;
    private static final int BACKDROP_BANDS = 48;
    private static final int BORDER_LIGHT      = 0xFF2C4060;
    private static final int BORDER_DARK       = 0xCC000000;

    private VrrwUiKit() {}

    // ── Color math ───────────────────────────────────────────────────

    /** Linear interpolation between two ARGB colors (t in 0..1). */
    public static int lerpColor(int a, int b, float t) {
        // Out-of-range t is clamped, so t below 0 returns a and t above 1 returns b rather than
        // extrapolating past either color.
        t = Mth.clamp(t, 0f, 1f);
        // Unsigned shifts keep the alpha byte from sign-extending, since any alpha of 0x80 or more
        // makes the int negative.
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is blended separately and rounded; for example, alpha 0x8A (138) to 0xA8
        // (168) at t=0.5 gives 153.
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        // Every channel stays within 0..255, so the shifted parts never overlap and OR reassembles
        // a valid ARGB value.
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    // ── Gradient primitives ──────────────────────────────────────────

    /** Vertical (top→bottom) gradient rectangle using horizontal strips. */
    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
        if (h <= 0 || w <= 0) return;
        drawVerticalGradient(g, x, y, w, h, topColor, bottomColor, DEFAULT_BANDS);
    }

    /** Vertical gradient with explicit band count (higher = smoother). */
    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h,
                                            int topColor, int bottomColor, int bands) {
        if (h <= 0 || w <= 0) return;
        // The strip height is h divided by bands, at least 1 pixel; h=100 with 16 bands gives
        // 6-pixel strips, so 17 strips are drawn in all.
        int step = Math.max(1, h / Math.max(1, bands));
        for (int py = 0; py < h; py += step) {
            // Each strip is sampled at its midpoint, so the first strip is never exactly the top
            // color and the last is never exactly the bottom color.
            float t = (py + step * 0.5f) / h;
            int c = lerpColor(topColor, bottomColor, t);
            // The last strip is cut off at h so it never spills below the rectangle when h is not
            // a multiple of step.
            g.fill(x, y + py, x + w, y + Math.min(h, py + step), c);
        }
    }

    /** Horizontal (left→right) gradient rectangle. */
    public static void drawHorizontalGradient(GuiGraphics g, int x, int y, int w, int h, int leftColor, int rightColor) {
        if (w <= 0 || h <= 0) return;
        // This always uses DEFAULT_BANDS; a width under 16 falls back to 1-pixel columns.
        int step = Math.max(1, w / DEFAULT_BANDS);
        for (int px = 0; px < w; px += step) {
            float t = (px + step * 0.5f) / w;
            int c = lerpColor(leftColor, rightColor, t);
            g.fill(x + px, y, x + Math.min(w, px + step), y + h, c);
        }
    }

    // ── Glow / shadow ────────────────────────────────────────────────

    /**
     * Soft outer glow around a rectangle using concentric, fading fills.
     * Creates a blurred-light halo without actual Gaussian blur.
     */
    public static void drawGlowRect(GuiGraphics g, int x, int y, int w, int h, int color, float intensity) {
        intensity = Mth.clamp(intensity, 0f, 1f);
        int rgb = color & 0x00FFFFFF;
        for (int i = 1; i <= 3; i++) {
            // Alpha fades outward in the ratio 3:2:1; at intensity 1 the rings get alpha 60, 40
            // and 20.
            int a = Math.round(60 * intensity * (4 - i) / 3f);
            int c = (a << 24) | rgb;
            // Top / bottom strips
            g.fill(x - i,      y - i,          x + w + i, y - i + 1,     c);
            g.fill(x - i,      y + h + i - 1,  x + w + i, y + h + i,     c);
            // Left / right strips
            g.fill(x - i,      y - i,          x - i + 1, y + h + i,     c);
            g.fill(x + w + i - 1, y - i,       x + w + i, y + h + i,     c);
        }
    }

    // ── Surfaces ─────────────────────────────────────────────────────

    /** Frosted-glass style card with gradient fill, top highlight and border. */
    public static void drawCard(GuiGraphics g, int x, int y, int w, int h,
                                int accent, boolean hovered, boolean selected) {
        // Shadow
        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x55000000);

        // Gradient body
        int bgTop = selected ? CARD_BG_SELECT : (hovered ? CARD_BG_HOVER : CARD_BG);
        // The bottom of the body is the top color moved 55% toward opaque black, and the alpha
        // moves toward 0xFF too.
        int bgBot = lerpColor(bgTop, 0xFF000000, 0.55f);
        drawVerticalGradient(g, x, y, w, h, bgTop, bgBot);

        // Top inner highlight (glassy sheen)
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x33FFFFFF);

        // Border
        int border = (selected || hovered) ? CARD_BORDER_HI : CARD_BORDER;
        g.fill(x,         y,         x + w,     y + 1,     border);
        // The bottom and right edges are darkened by 40% to give a bevel against the lighter top
        // and left edges.
        g.fill(x,         y + h - 1, x + w,     y + h,     lerpColor(border, 0xFF000000, 0.4f));
        g.fill(x,         y,         x + 1,     y + h,     border);
        g.fill(x + w - 1, y,         x + w,     y + h,     lerpColor(border, 0xFF000000, 0.4f));

        // Accent bar on left edge
        int stripW = selected ? 4 : 3;
        // The accent bar is drawn after the border, so it covers the left border line; a selected
        // card gets a bar 1 pixel wider.
        g.fill(x, y, x + stripW, y + h, accent);
        g.fill(x, y, x + stripW, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.4f));

        // Hover/selected glow
        if (selected) {
            // The glow is drawn last and only outside the card bounds, so it never tints the body.
            drawGlowRect(g, x, y, w, h, accent, 0.55f);
        } else if (hovered) {
            drawGlowRect(g, x, y, w, h, accent, 0.25f);
        }
    }

    /**
     * Rounded "pill" button look — gradient fill with a glow when active.
     * Drawn as a gradient rect since MC GUI has no rounded-rect primitive.
     */
    public static void drawPill(GuiGraphics g, int x, int y, int w, int h,
                                int gradTop, int gradBottom, boolean glow, int accent) {
        // The shadow is offset 1 pixel right and 2 pixels down and is drawn first, so the body
        // covers all of it except the offset edges.
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0x66000000);
        drawVerticalGradient(g, x, y, w, h, gradTop, gradBottom);
        // Soft glossy highlight at the top
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x55FFFFFF);
        // Border (darker at edges for rounded illusion)
        g.fill(x,         y,         x + 1,     y + h,     0x44000000);
        g.fill(x + w - 1, y,         x + w,     y + h,     0x44000000);
        g.fill(x + 1,     y + h - 2, x + w - 1, y + h - 1, 0x55000000);
        if (glow) {
            drawGlowRect(g, x, y, w, h, accent, 0.6f);
        }
    }

    // ── Screen backdrop ──────────────────────────────────────────────

    /**
     * The full "cosmos" backdrop.
     * Thin alias around {@link VrrwCosmos#draw(GuiGraphics, int, int)}.
     */
    public static void drawBackdrop(GuiGraphics g, int width, int height) {
        VrrwCosmos.draw(g, width, height);
    }

    /**
     * Flat-gradient backdrop drawn without the cosmos pass.
     */
    public static void drawFlatBackdrop(GuiGraphics g, int width, int height) {
        // Dark base gradient
        drawVerticalGradient(g, 0, 0, width, height, 0xFF0E1828, 0xFF03060B, BACKDROP_BANDS);

        // Faint top glow
        drawVerticalGradient(g, 0, 0, width, Math.max(1, height / 3), 0x111C7AE0, 0x00000000, BACKDROP_BANDS);

        // Dark fade near the bottom
        drawVerticalGradient(g, 0, height * 3 / 4, width, Math.max(1, height / 4), 0x00000000, 0x99000000, BACKDROP_BANDS);
    }

    // ── Premium button ───────────────────────────────────────────────

    /** Factory producing a styled VRRW-themed vanilla button (cyan accent). */
    public static VrrwButton button(int x, int y, int w, String label, Button.OnPress onPress) {
        return button(x, y, w, 20, label, onPress, ACCENT_CYAN);
    }

    /** Factory producing a styled VRRW-themed vanilla button with accent color. */
    public static VrrwButton button(int x, int y, int w, String label, Button.OnPress onPress, int accent) {
        return button(x, y, w, 20, label, onPress, accent);
    }

    /** Full-control factory: width, height, accent. */
    public static VrrwButton button(int x, int y, int w, int h, String label, Button.OnPress onPress, int accent) {
        return new VrrwButton(x, y, w, h, Component.literal(label), onPress, accent);
    }

    // ── Section helpers ──────────────────────────────────────────────

    /**
     * Draws a titled section panel in one call.
     * Renders a card and, if given, the title text in the accent color.
     */
    public static void section(GuiGraphics g, net.minecraft.client.gui.Font font,
                               int x, int y, int w, int h, String title, int accent) {
        // Body card
        drawCard(g, x, y, w, h, accent, false, false);
        // Header strip label
        if (title != null && !title.isEmpty()) {
            g.drawString(font, title, x + 8, y + 5, accent, false);
        }
    }

    /**
     * Draws a VRRW panel with glassy background, outer border, and accent strip.
     */
    public static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        // Unlike drawCard, this returns early on empty sizes, so no shadow is drawn for them
        // either.
        if (w <= 0 || h <= 0) return;
        // Shadow behind
        g.fill(x + 4, y + 4, x + w + 4, y + h + 4, 0x99000000);
        // Main fill
        drawVerticalGradient(g, x, y, w, h, PANEL_BG_TOP, PANEL_BG_BOTTOM);
        // Border
        g.fill(x, y, x + w, y + 1, BORDER_LIGHT);
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DARK);
        g.fill(x, y, x + 1, y + h, BORDER_LIGHT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DARK);
        // Inner top accent highlight
        drawHorizontalGradient(g, x, y, w, 3, ACCENT_GOLD, ACCENT_CYAN);
    }
}
