package com.fenravan.iv.client.browser;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class PromotionBanner {

    private PromotionBanner() {}

    /**
     * Renders a promotion banner at the given center coordinates.
     * Returns the height used (0 if no active promotion).
     */
    public static int render(GuiGraphics g, Font font, int cx, int cy, int maxWidth) {
        WixGroupsApiService.PromotionInfo promo = WixGroupsApiService.getCachedPromotion();
        // Nothing is drawn and 0 height is used unless the discount is positive.
        if (promo == null || promo.discountPercent() <= 0) return 0;

        String percentText = "-" + promo.discountPercent() + "%";
        String mainText = promo.mainText() != null ? promo.mainText() : "";
        String subText = promo.subText() != null ? promo.subText() : "";

        // Subtle rocking and pulsing based on time
        long t = System.currentTimeMillis();
        // Rotation swings about ±0.08 rad (about ±4.6°) with a period of about 4.2 s. The scale
        // pulses ±6% with a period of about 2.1 s.
        float rotRad = (float) (Math.sin(t * 0.0015) * 0.08);
        float pulseScale = 1.0f + (float) (Math.sin(t * 0.003) * 0.06);
        float pctScale = 2.2f * pulseScale;
        float mainScale = 1.1f * pulseScale;
        float subScale = 0.85f * pulseScale;

        // Compute block heights
        int pctTextH = Math.round(font.lineHeight * pctScale);
        int mainTextH = Math.round(font.lineHeight * mainScale);
        int subTextH = Math.round(font.lineHeight * subScale);
        int gap = 2;
        int totalH = pctTextH + gap + mainTextH + gap + subTextH;

        // Push for rotation
        PoseStack pose = g.pose();
        pose.pushPose();
        // The origin moves to the centre of the block so rotation and the centred fills pivot
        // around its middle. Z=100 lifts it above the other GUI elements.
        pose.translate(cx, cy + totalH / 2.0, 100);
        pose.mulPose(Axis.ZP.rotation(rotRad));

        // Shadow layers, dark panel and gold/orange borders
        int glowW = Math.min(maxWidth, Math.max(Math.round(font.width(percentText) * pctScale),
                Math.max(Math.round(font.width(mainText) * mainScale),
                        Math.round(font.width(subText) * subScale))) + 40);
        int glowH = totalH + 16;
        // Two translucent layers grow 3 px and 6 px larger than the panel to give a soft shadow.
        fillCentered(g, 0, 0, glowW + 6, glowH + 6, 0x30000000);
        fillCentered(g, 0, 0, glowW + 3, glowH + 3, 0x60000000);
        fillCentered(g, 0, 0, glowW, glowH, 0xFF1A0D00);
        drawBorderCentered(g, 0, 0, glowW, glowH, 0xFFFFD700);
        drawBorderCentered(g, 0, 0, glowW - 2, glowH - 2, 0xFFFF8C00);

        // Offset from top of the block
        int topY = -totalH / 2;

        // Line 1: Big percentage in gold
        drawScaledCentered(g, font, percentText, 0, topY, pctScale, 0xFFFFD700, true);
        topY += pctTextH + gap;

        // Line 2: Main text in white
        drawScaledCentered(g, font, mainText, 0, topY, mainScale, 0xFFFFFFFF, true);
        topY += mainTextH + gap;

        // Line 3: Sub text in pale yellow
        drawScaledCentered(g, font, subText, 0, topY, subScale, 0xFFFFCC66, false);

        // Must match pushPose above, or the rotation leaks into everything drawn after it.
        pose.popPose();
        // 18 px more than the text block (glowH's 16 plus 2) so callers leave room for the panel
        // and shadow.
        return totalH + 18;
    }

    private static void fillCentered(GuiGraphics g, int cx, int cy, int w, int h, int color) {
        int x1 = cx - w / 2;
        int y1 = cy - h / 2;
        g.fill(x1, y1, x1 + w, y1 + h, color);
    }

    private static void drawBorderCentered(GuiGraphics g, int cx, int cy, int w, int h, int color) {
        int x1 = cx - w / 2;
        int y1 = cy - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;
        // Four 1 px strips: top, bottom, left, right, all inside the w×h box.
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Draws text centered horizontally at cx, with its top edge at yTop, scaled by factor.
     */
    private static void drawScaledCentered(GuiGraphics g, Font font, String text, int cx, int yTop,
                                            float scale, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        int textW = font.width(text);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Translate first, then scale, so the position stays unscaled while the glyphs and the
        // centring offset scale together.
        pose.translate(cx, yTop, 0);
        pose.scale(scale, scale, 1.0f);
        // The unscaled width is halved here and then scaled, which keeps the text centred at cx.
        g.drawString(font, text, -textW / 2, 0, color, shadow);
        pose.popPose();
    }

    /**
     * Compact promotion band rendered inline (no rotation) with the top edge at
     * yTop. Returns the height used (0 if no active promotion).
     */
    public static int renderCompact(GuiGraphics g, Font font, WixGroupsApiService.PromotionInfo promo,
                                    int cx, int yTop, int maxWidth) {
        if (promo == null || promo.discountPercent() <= 0) return 0;

        String percentText = "-" + promo.discountPercent() + "%";
        String mainText = promo.mainText() != null ? promo.mainText() : "";

        // Tight pulse with a small amplitude
        long t = System.currentTimeMillis();
        // The pulse is ±5% with a period of about 1.6 s, faster and smaller than in render.
        float pulseScale = 1.0f + (float) (Math.sin(t * 0.004) * 0.05);

        float pctScale = 1.3f * pulseScale;
        float mainScale = 0.7f * pulseScale;

        int pctH = Math.round(font.lineHeight * pctScale);
        int mainH = Math.round(font.lineHeight * mainScale);
        int totalH = pctH + 1 + mainH;
        int pctW = Math.round(font.width(percentText) * pctScale);
        int mainW = Math.round(font.width(mainText) * mainScale);
        // 10 px of padding around the wider of the two text lines, capped by maxWidth.
        int bandW = Math.min(maxWidth, Math.max(pctW, mainW) + 10);
        int bandH = totalH + 6;

        int x1 = cx - bandW / 2;
        int y1 = yTop;

        // Drop shadow for depth
        g.fill(x1 + 1, y1 + 1, x1 + bandW + 1, y1 + bandH + 1, 0x60000000);
        // Solid dark body
        g.fill(x1, y1, x1 + bandW, y1 + bandH, 0xFF1A0D00);
        // Gold top and bottom edges, orange sides
        g.fill(x1, y1, x1 + bandW, y1 + 1, 0xFFFFD700);
        g.fill(x1, y1 + bandH - 1, x1 + bandW, y1 + bandH, 0xFFFFD700);
        g.fill(x1, y1 + 1, x1 + 1, y1 + bandH - 1, 0xFFFF8C00);
        g.fill(x1 + bandW - 1, y1 + 1, x1 + bandW, y1 + bandH - 1, 0xFFFF8C00);

        // Big percentage in gold
        drawScaledCentered(g, font, percentText, cx, y1 + 3, pctScale, 0xFFFFD700, true);

        // Main text in white, centred below
        drawScaledCentered(g, font, mainText, cx, y1 + 3 + pctH + 1, mainScale, 0xFFFFFFFF, false);

        // Returns the band height without the 1 px drop shadow.
        return bandH;
    }
}
