/*
 * Draws a console model built entirely from coloured boxes handed to RenderUtil3D.renderBox,
 * reaching above its own block space up past y 2.0. render calls seven part methods in a fixed
 * sequence. Each part pushes the pose, translates to an offset from the block origin, draws a box
 * and pops, so every offset is absolute and no part depends on another's transform. The only thing
 * read from the block entity is whether it has a level, which switches the screen colour, its
 * overlay lines and two front LEDs between active and inactive looks.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Keeps no per-instance state; all geometry is fixed except the parts keyed off the block entity's
 * level.
 */
public class DefenseMinistryRenderer implements BlockEntityRenderer<DefenseMinistryBlockEntity> {

    /**
     * RGB triples read by index 0 to 2 into renderBox's colour arguments; they are shared static
     * arrays, so writing to one would recolour every console.
     */
    private static final float[] COL_METAL = {0.22F, 0.22F, 0.24F};
    private static final float[] COL_PANEL = {0.18F, 0.20F, 0.18F};
    private static final float[] COL_SCREEN_OFF = {0.05F, 0.08F, 0.05F};
    private static final float[] COL_SCREEN_ON = {0.05F, 0.20F, 0.08F};
    private static final float[] COL_KEY = {0.15F, 0.15F, 0.16F};
    private static final float[] COL_LED_GREEN = {0.10F, 0.90F, 0.20F};
    private static final float[] COL_LED_RED = {0.90F, 0.15F, 0.10F};
    private static final float[] COL_ACCENT = {0.30F, 0.35F, 0.20F};

    /**
     * The provider context is accepted only to match the renderer factory signature and is not
     * kept.
     */
    public DefenseMinistryRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(DefenseMinistryBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        // The outer push and pop keep every part's translation from leaking into the pose the
        // caller passes in.
        ps.pushPose();

        // Because each part restores the pose, reordering these calls changes only draw sequence,
        // not where parts land.
        renderConsoleDeck(ps, buffer, light);
        renderKeyboard(ps, buffer, light);
        renderDeskDetails(ps, buffer, light);
        renderMonitorFrame(ps, buffer, light);
        renderScreen(ps, buffer, light, be);
        renderStatusLights(ps, buffer, light, be);
        renderAntenna(ps, buffer, light);

        ps.popPose();
    }

    private void renderConsoleDeck(PoseStack ps, MultiBufferSource buf, int light) {
        ps.pushPose();
        // Translations are offsets in block units from the block's minimum corner, e.g. this slab
        // starts 0.70 in along z.
        ps.translate(0.05, 0.0, 0.70);
        RenderUtil3D.renderBox(ps, buf, 0.90f, 0.95f, 0.25f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.05, 0.0, 0.05);
        RenderUtil3D.renderBox(ps, buf, 0.08f, 0.95f, 0.65f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.87, 0.0, 0.05);
        RenderUtil3D.renderBox(ps, buf, 0.08f, 0.95f, 0.65f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.05, 0.75, 0.05);
        RenderUtil3D.renderBox(ps, buf, 0.90f, 0.06f, 0.90f, COL_PANEL[0], COL_PANEL[1], COL_PANEL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.13, 0.0, 0.05);
        RenderUtil3D.renderBox(ps, buf, 0.74f, 0.45f, 0.06f, COL_PANEL[0], COL_PANEL[1], COL_PANEL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.20, 0.05, 0.04);
        RenderUtil3D.renderBox(ps, buf, 0.60f, 0.35f, 0.02f, 0.12f, 0.12f, 0.13f, 1f, light);
        ps.popPose();
    }

    private void renderKeyboard(PoseStack ps, MultiBufferSource buf, int light) {
        ps.pushPose();
        ps.translate(0.15, 0.78, 0.15);
        RenderUtil3D.renderBox(ps, buf, 0.70f, 0.02f, 0.30f, COL_KEY[0], COL_KEY[1], COL_KEY[2], 1f, light);
        ps.popPose();

        // Thirty keys in a 3 by 10 grid: columns step 0.062 along x and rows 0.08 along z, so the
        // last key in a row starts at 0.19 + 9 * 0.062 = 0.748 and rows start at z 0.18, 0.26 and
        // 0.34.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10; col++) {
                ps.pushPose();
                ps.translate(0.19 + col * 0.062, 0.80, 0.18 + row * 0.08);
                RenderUtil3D.renderBox(ps, buf, 0.04f, 0.015f, 0.05f, 0.20f, 0.20f, 0.22f, 1f, light);
                ps.popPose();
            }
        }
    }

    private void renderDeskDetails(PoseStack ps, MultiBufferSource buf, int light) {
        ps.pushPose();
        ps.translate(0.15, 0.74, 0.06);
        RenderUtil3D.renderBox(ps, buf, 0.70f, 0.02f, 0.02f, COL_ACCENT[0], COL_ACCENT[1], COL_ACCENT[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.06, 0.50, 0.10);
        RenderUtil3D.renderBox(ps, buf, 0.03f, 0.03f, 0.50f, COL_ACCENT[0], COL_ACCENT[1], COL_ACCENT[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.91, 0.50, 0.10);
        RenderUtil3D.renderBox(ps, buf, 0.03f, 0.03f, 0.50f, COL_ACCENT[0], COL_ACCENT[1], COL_ACCENT[2], 1f, light);
        ps.popPose();
    }

    private void renderMonitorFrame(PoseStack ps, MultiBufferSource buf, int light) {
        ps.pushPose();
        // The monitor parts start at y 1.0, so this part of the model sits in the block space
        // above the console's own.
        ps.translate(0.08, 1.0, 0.55);
        RenderUtil3D.renderBox(ps, buf, 0.84f, 0.85f, 0.15f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.06, 1.82, 0.45);
        RenderUtil3D.renderBox(ps, buf, 0.88f, 0.06f, 0.25f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.06, 1.00, 0.45);
        RenderUtil3D.renderBox(ps, buf, 0.88f, 0.06f, 0.25f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.06, 1.06, 0.45);
        RenderUtil3D.renderBox(ps, buf, 0.06f, 0.76f, 0.25f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.88, 1.06, 0.45);
        RenderUtil3D.renderBox(ps, buf, 0.06f, 0.76f, 0.25f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.40, 0.82, 0.60);
        RenderUtil3D.renderBox(ps, buf, 0.20f, 0.20f, 0.10f, COL_METAL[0], COL_METAL[1], COL_METAL[2], 1f, light);
        ps.popPose();
    }

    /**
     * Draws the screen face and, only when active, six thin strips, eight bars of varying width
     * and a header bar over it.
     */
    private void renderScreen(PoseStack ps, MultiBufferSource buf, int light, DefenseMinistryBlockEntity be) {
        // The screen counts as switched on once the block entity belongs to a level
        boolean active = be.getLevel() != null;
        float[] col = active ? COL_SCREEN_ON : COL_SCREEN_OFF;

        ps.pushPose();
        ps.translate(0.12, 1.06, 0.44);
        RenderUtil3D.renderBox(ps, buf, 0.76f, 0.76f, 0.02f, col[0], col[1], col[2], 1f, light);
        ps.popPose();

        if (active) {
            // Six thin strips at y 1.10 to 1.65 in 0.11 steps at a 0.5 fourth colour value; their
            // z of 0.435 sits just off the screen's 0.44 so the two surfaces do not share a plane.
            for (int i = 0; i < 6; i++) {
                ps.pushPose();
                ps.translate(0.14, 1.10 + i * 0.11, 0.435);
                RenderUtil3D.renderBox(ps, buf, 0.72f, 0.005f, 0.005f, 0.08f, 0.30f, 0.12f, 0.5f, light);
                ps.popPose();
            }

            // Text-like lines with varying widths
            for (int line = 0; line < 8; line++) {
                float lineWidth = 0.30f + (float) (Math.sin(line * 1.7) * 0.15 + 0.15);
                ps.pushPose();
                // Bars are laid from y 1.70 downward in 0.075 steps; each overlay layer (0.435,
                // 0.433, 0.432) uses a slightly smaller z than the last so no two layers are
                // coplanar.
                ps.translate(0.16, 1.70 - line * 0.075, 0.433);
                RenderUtil3D.renderBox(ps, buf, lineWidth, 0.025f, 0.005f, 0.12f, 0.50f, 0.18f, 0.7f, light);
                ps.popPose();
            }

            ps.pushPose();
            ps.translate(0.14, 1.76, 0.432);
            RenderUtil3D.renderBox(ps, buf, 0.72f, 0.03f, 0.005f, 0.15f, 0.55f, 0.22f, 0.9f, light);
            ps.popPose();
        }
    }

    private void renderStatusLights(PoseStack ps, MultiBufferSource buf, int light, DefenseMinistryBlockEntity be) {
        // Repeats the level test from renderScreen, so the LEDs and the screen agree on whether
        // the console is active.
        boolean active = be.getLevel() != null;

        ps.pushPose();
        ps.translate(0.82, 1.02, 0.44);
        float[] ledCol = active ? COL_LED_GREEN : COL_LED_RED;
        RenderUtil3D.renderBox(ps, buf, 0.03f, 0.03f, 0.02f, ledCol[0], ledCol[1], ledCol[2], 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.76, 1.02, 0.44);
        // Unlike the first LED, this one keeps its colour and instead drops its fourth colour
        // value to 0.3 when inactive.
        RenderUtil3D.renderBox(ps, buf, 0.03f, 0.03f, 0.02f, 0.10f, 0.70f, 0.90f, active ? 1f : 0.3f, light);
        ps.popPose();

        // Three side lights climbing by 0.15 in y and 0.10 in z; index 0 uses the green palette, 1
        // uses 0.90/0.70/0.10 and 2 uses 0.20/0.60/0.90, and none depend on the active state.
        for (int i = 0; i < 3; i++) {
            ps.pushPose();
            ps.translate(0.92, 0.25 + i * 0.15, 0.20 + i * 0.10);
            RenderUtil3D.renderBox(ps, buf, 0.02f, 0.04f, 0.04f,
                    i == 0 ? COL_LED_GREEN[0] : (i == 1 ? 0.90f : 0.20f),
                    i == 0 ? COL_LED_GREEN[1] : (i == 1 ? 0.70f : 0.60f),
                    i == 0 ? COL_LED_GREEN[2] : (i == 1 ? 0.10f : 0.90f), 1f, light);
            ps.popPose();
        }
    }

    private void renderAntenna(PoseStack ps, MultiBufferSource buf, int light) {
        ps.pushPose();
        // The mast starts at y 1.88, just above the monitor's top bar at 1.82.
        ps.translate(0.80, 1.88, 0.60);
        RenderUtil3D.renderBox(ps, buf, 0.03f, 0.30f, 0.03f, 0.35f, 0.35f, 0.38f, 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.77, 2.15, 0.58);
        RenderUtil3D.renderBox(ps, buf, 0.09f, 0.03f, 0.07f, 0.40f, 0.42f, 0.45f, 1f, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.15, 1.88, 0.62);
        RenderUtil3D.renderBox(ps, buf, 0.12f, 0.12f, 0.04f, 0.38f, 0.38f, 0.40f, 1f, light);
        ps.popPose();
    }

    /**
     * Returned as the distance in blocks within which this renderer is drawn.
     */
    public int getViewDistance() { return 64; }
}
