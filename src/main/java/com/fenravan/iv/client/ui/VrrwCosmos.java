package com.fenravan.iv.client.ui;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The VRRW "cosmos" backdrop of the title and menu screens: a deep blue gradient, a soft nebula
 * glow and a field of slowly twinkling stars. Star positions come from a fixed seed, so the sky
 * is the same on every screen and size.
 */
public final class VrrwCosmos {
    private static final int STARS = 140;
    private static final float[] STAR_X = new float[STARS];
    private static final float[] STAR_Y = new float[STARS];
    private static final float[] STAR_PHASE = new float[STARS];

    static {
        long seed = 0x5EED_C05B05L;
        for (int i = 0; i < STARS; i++) {
            // A 64-bit linear congruential step with a fixed seed yields the same stars on every
            // run.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The top 24 bits divided by 2^24 give a fraction in [0, 1), so positions scale with
            // any screen size.
            STAR_X[i] = (seed >>> 40) / (float) (1 << 24);
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            STAR_Y[i] = (seed >>> 40) / (float) (1 << 24);
            // Golden-ratio phase spacing keeps neighbouring stars from twinkling in step.
            STAR_PHASE[i] = i * 0.61803F * Mth.TWO_PI;
        }
    }

    private VrrwCosmos() {}

    public static void draw(GuiGraphics g, int width, int height) {
        VrrwUiKit.drawVerticalGradient(g, 0, 0, width, height, 0xFF0B1530, 0xFF02040A, 48);
        // Nebula: a faint violet band across the upper third and a cyan glow low on the left.
        VrrwUiKit.drawVerticalGradient(g, 0, height / 6, width, Math.max(1, height / 4), 0x00000000, 0x1A6A3FC8, 24);
        VrrwUiKit.drawVerticalGradient(g, 0, height / 6 + height / 4, width, Math.max(1, height / 4), 0x1A6A3FC8, 0x00000000, 24);
        VrrwUiKit.drawVerticalGradient(g, 0, height * 2 / 3, width / 2, Math.max(1, height / 3), 0x00000000, 0x1430A8D0, 24);
        // Time wraps every 60 s, which causes a small phase jump at the wrap.
        float t = (Util.getMillis() % 60_000L) / 1000.0F;
        for (int i = 0; i < STARS; i++) {
            int x = (int) (STAR_X[i] * width);
            int y = (int) (STAR_Y[i] * height);
            // 120 ± 100 gives 20..220. Speeds run from 0.6 to 1.5 rad/s over seven groups.
            int alpha = (int) (120 + 100 * Mth.sin(t * (0.6F + (i % 7) * 0.15F) + STAR_PHASE[i]));
            int size = i % 17 == 0 ? 2 : 1;
            // Every 17th star is 2x2 pixels and every 5th is tinted pale blue.
            g.fill(x, y, x + size, y + size, Mth.clamp(alpha, 20, 230) << 24 | (i % 5 == 0 ? 0xCFE8FF : 0xFFFFFF));
        }
    }
}
