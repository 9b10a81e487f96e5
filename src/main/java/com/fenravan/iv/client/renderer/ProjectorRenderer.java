/*
 * Draws a projector block entity from boxes and cylinders made by RenderUtil3D, rotated to the
 * block's FACING. While the ACTIVE state is set, it also draws a projected screen in front of the
 * projector. render sends every body part through the supplied buffer, flushes that buffer, and
 * then draws the screen with immediate Tesselator calls: a border and black backing first, then
 * either the browser texture from ProjectorBrowserManager or a plain near-white panel. A static
 * set shared by all instances records which GL texture ids already have linear filtering, and
 * clearTextureCache empties it. The render bounding box is grown by the block entity's projection
 * distance and screen size, so culling takes the screen into account.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.browser.ProjectorBrowserManager;
import com.fenravan.iv.world.level.block.ProjectorBlock;
import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;

public class ProjectorRenderer implements BlockEntityRenderer<ProjectorBlockEntity> {

    // --- Aesthetic palette ---
    private static final float[] BODY       = {0.13f, 0.13f, 0.15f};   // near-black matte body
    /**
     * Every palette entry is an RGB triple in the 0..1 range. Each part passes it to RenderUtil3D
     * together with alpha 1.0, so no body part is translucent.
     */
    private static final float[] BODY_LID   = {0.16f, 0.16f, 0.18f};   // slightly lighter lid
    private static final float[] LENS_OUTER = {0.22f, 0.22f, 0.25f};   // gunmetal lens barrel
    private static final float[] LENS_INNER = {0.18f, 0.18f, 0.21f};   // inner rim
    private static final float[] LENS_OFF   = {0.08f, 0.12f, 0.25f};   // idle lens glass
    private static final float[] LENS_ON    = {0.55f, 0.70f, 1.00f};   // active lens glow
    private static final float[] REEL_BODY  = {0.18f, 0.18f, 0.20f};   // reel cylinders
    private static final float[] REEL_HUB   = {0.28f, 0.28f, 0.30f};   // reel hubs
    private static final float[] VENT       = {0.10f, 0.10f, 0.12f};   // ventilation slits
    private static final float[] ACCENT     = {0.50f, 0.08f, 0.08f};   // dark red brand stripe
    private static final float[] FEET       = {0.08f, 0.08f, 0.08f};   // dark rubber feet
    private static final float[] LED_OFF    = {0.15f, 0.05f, 0.05f};   // dim red
    private static final float[] LED_ON     = {0.10f, 0.90f, 0.15f};   // bright green
    private static final float[] SCREEN_BRD = {0.12f, 0.12f, 0.14f};   // screen border
    private static final float[] SCREEN_BG  = {0.93f, 0.93f, 0.96f};   // near-white slide bg

    /**
     * Segment count for the round parts: lens barrel, rim, glass, accent ring and reel discs.
     * Small parts such as posts, hubs, vents, the LED and the feet use 8 segments instead.
     */
    private static final int SEG = 16;

    // Browser resolution
    private static final int BROWSER_WIDTH = 1280;
    /**
     * Size passed to getOrCreateBrowser, a 16:9 ratio. The texture's UVs always span 0..1 across
     * the full sw by sh quad, so any other screen ratio stretches the page.
     */
    private static final int BROWSER_HEIGHT = 720;

    /**
     * The context is not kept; the renderer holds no per-instance state.
     */
    public ProjectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Every pose change below sits between the push here and the pop at the end, so the facing
     * rotation never leaks into the caller's PoseStack.
     */
    @Override
    public void render(ProjectorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        ps.pushPose();

        Direction facing = be.getBlockState().getValue(ProjectorBlock.FACING);
        // The default branch covers any direction outside the four horizontal ones, such as UP or
        // DOWN, and applies no rotation.
        float yRot = switch (facing) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
        // Translate, rotate, translate back: this turns the model about the block's centre column
        // (0.5, 0.5) in XZ, so it stays inside its own cell for every facing.
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(yRot));
        ps.translate(-0.5, 0.0, -0.5);

        // Active comes from the block state, not from a block-entity field. It switches the lens
        // colour, the LED colour and whether the screen is drawn at all.
        boolean active = be.getBlockState().getValue(ProjectorBlock.ACTIVE);

        // --- Render projector body parts ---
        renderFeet(ps, buf, light);
        renderBody(ps, buf, light);
        renderLid(ps, buf, light);
        renderLensTube(ps, buf, light, active);
        renderAccentRing(ps, buf, light);
        renderFilmReels(ps, buf, light);
        renderVents(ps, buf, light);
        renderStatusLED(ps, buf, light, active);

        // --- Render projected screen ---
        if (active) {
            // Flush block entity batch so our raw-GL browser texture doesn't bleed.
            if (buf instanceof MultiBufferSource.BufferSource immediate) {
                // When buf is not a BufferSource, nothing is flushed, and the screen's direct
                // draws run with the body still queued.
                immediate.endBatch();
            }
            // The screen inherits the facing rotation because it is drawn inside this same pose.
            renderProjectedScreen(ps, be);
            // Re-grab the mouse so the player can look around.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // This runs every frame while active, but grabs the mouse only when no GUI screen is
            // open and the mouse is not already grabbed.
            if (mc.screen == null && !mc.mouseHandler.isMouseGrabbed()) {
                mc.mouseHandler.grabMouse();
            }
        }

        ps.popPose();
    }

    // =========================================================================
    //  Projector body — rectangular housing
    // =========================================================================

    private void renderBody(PoseStack ps, MultiBufferSource buf, int light) {
        // Main body — rectangular box
        ps.pushPose();
        // Body height is 0.32 from y 0.06, so its top sits at 0.38. That is where the lid is
        // placed, and the 0.06 gap below it is the height of the feet.
        ps.translate(0.15, 0.06, 0.22);
        RenderUtil3D.renderBox(ps, buf, 0.70f, 0.32f, 0.52f,
                BODY[0], BODY[1], BODY[2], 1.0f, light);
        ps.popPose();

        // Corner trim posts
        float[][] corners = {
            {0.18f, 0.25f}, {0.18f, 0.71f},
            {0.82f, 0.25f}, {0.82f, 0.71f}
        };
        // Posts are as tall as the body (0.32) and start at the same y. They sit just inside the
        // body's x range of 0.15 to 0.85 plus width.
        for (float[] c : corners) {
            ps.pushPose();
            ps.translate(c[0], 0.06, c[1]);
            RenderUtil3D.renderCylinder(ps, buf, 0.03f, 0.32f, 8,
                    BODY[0], BODY[1], BODY[2], 1.0f, light);
            ps.popPose();
        }
    }

    private void renderLid(PoseStack ps, MultiBufferSource buf, int light) {
        // Top lid (slightly lighter, sits on body)
        ps.pushPose();
        // The lid starts 0.02 further out in x and z than the body (0.13 vs 0.15, 0.20 vs 0.22)
        // and is 0.04 larger in both. That gives a 0.02 overhang on each side.
        ps.translate(0.13, 0.38, 0.20);
        RenderUtil3D.renderBox(ps, buf, 0.74f, 0.04f, 0.56f,
                BODY_LID[0], BODY_LID[1], BODY_LID[2], 1.0f, light);
        ps.popPose();
    }

    // =========================================================================
    //  Lens tube — cylinder pointing in -Z
    // =========================================================================

    private void renderLensTube(PoseStack ps, MultiBufferSource buf, int light, boolean active) {
        // Outer barrel — solid cylinder
        ps.pushPose();
        // Rotating -90 degrees about X maps local +Y to -Z (y' = z, z' = -y), so a part built
        // along +Y points out of the front.
        ps.translate(0.5, 0.24, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(-90));
        RenderUtil3D.renderCylinder(ps, buf, 0.10f, 0.22f, SEG,
                LENS_OUTER[0], LENS_OUTER[1], LENS_OUTER[2], 1.0f, light);
        RenderUtil3D.renderCylinderCaps(ps, buf, 0.10f, 0.22f, SEG,
                LENS_OUTER[0], LENS_OUTER[1], LENS_OUTER[2], 1.0f, light);
        ps.popPose();

        // Inner rim ring (slightly recessed)
        ps.pushPose();
        // Radii nest inward: barrel 0.10, rim 0.075, glass 0.060. Each later part also starts
        // slightly further toward -Z.
        ps.translate(0.5, 0.24, -0.02);
        ps.mulPose(Axis.XP.rotationDegrees(-90));
        RenderUtil3D.renderCylinder(ps, buf, 0.075f, 0.08f, SEG,
                LENS_INNER[0], LENS_INNER[1], LENS_INNER[2], 1.0f, light);
        ps.popPose();

        // Lens glass (opaque blue-tinted, not emissive)
        float[] lensCol = active ? LENS_ON : LENS_OFF;
        ps.pushPose();
        ps.translate(0.5, 0.24, -0.03);
        ps.mulPose(Axis.XP.rotationDegrees(-90));
        RenderUtil3D.renderCylinder(ps, buf, 0.060f, 0.02f, SEG,
                lensCol[0], lensCol[1], lensCol[2], 1.0f, light);
        RenderUtil3D.renderCylinderCaps(ps, buf, 0.060f, 0.02f, SEG,
                lensCol[0], lensCol[1], lensCol[2], 1.0f, light);
        ps.popPose();
    }

    // =========================================================================
    //  Accent ring — dark red brand stripe around lens tube
    // =========================================================================

    private void renderAccentRing(PoseStack ps, MultiBufferSource buf, int light) {
        ps.pushPose();
        // Radius 0.115 is 0.015 larger than the barrel's 0.10, so the ring stands out past the
        // barrel's surface.
        ps.translate(0.5, 0.24, 0.20);
        ps.mulPose(Axis.XP.rotationDegrees(-90));
        RenderUtil3D.renderCylinder(ps, buf, 0.115f, 0.020f, SEG,
                ACCENT[0], ACCENT[1], ACCENT[2], 1.0f, light);
        ps.popPose();
    }

    // =========================================================================
    //  Film reels — dual reels on top of the body
    // =========================================================================

    private void renderFilmReels(PoseStack ps, MultiBufferSource buf, int light) {
        // Two film reels side by side on top of the body
        renderSingleReel(ps, buf, light, 0.32, 0.42, 0.48, 0.12f, 0.06f);
        renderSingleReel(ps, buf, light, 0.68, 0.42, 0.48, 0.10f, 0.05f);
    }

    /**
     * The disc, hub and spokes all start from the same centre (cx, cy, cz), so changing the centre
     * moves the whole reel together.
     */
    private void renderSingleReel(PoseStack ps, MultiBufferSource buf, int light,
                                   double cx, double cy, double cz, float radius, float thickness) {
        // Reel disc (flat cylinder)
        ps.pushPose();
        ps.translate(cx, cy, cz);
        // A 90 degree rotation about Z maps local +Y to -X, so the disc faces sideways along the X
        // axis.
        ps.mulPose(Axis.ZP.rotationDegrees(90)); // cylinder axis → X
        RenderUtil3D.renderCylinder(ps, buf, radius, thickness, SEG,
                REEL_BODY[0], REEL_BODY[1], REEL_BODY[2], 1.0f, light);
        RenderUtil3D.renderCylinderCaps(ps, buf, radius, thickness, SEG,
                REEL_BODY[0], REEL_BODY[1], REEL_BODY[2], 1.0f, light);
        ps.popPose();

        // Center hub
        ps.pushPose();
        ps.translate(cx, cy, cz);
        ps.mulPose(Axis.ZP.rotationDegrees(90));
        // The hub is 0.35 of the reel radius (0.042 for the 0.12 reel) and 0.02 thicker than the
        // disc. That lets it stand out past the disc faces.
        RenderUtil3D.renderCylinder(ps, buf, radius * 0.35f, thickness + 0.02f, 8,
                REEL_HUB[0], REEL_HUB[1], REEL_HUB[2], 1.0f, light);
        ps.popPose();

        // 4 spokes
        for (int i = 0; i < 4; i++) {
            // Angles are 0, 45, 90 and 135 degrees about X, the disc's own axis after its Z
            // rotation. Each spoke is 2 x radius long, e.g. 0.24 on the first reel.
            float angle = i * 45.0f;
            ps.pushPose();
            ps.translate(cx, cy + 0.001, cz);
            ps.mulPose(Axis.XP.rotationDegrees(angle));
            RenderUtil3D.renderBox(ps, buf, 0.015f, radius * 2.0f, 0.015f,
                    REEL_HUB[0], REEL_HUB[1], REEL_HUB[2], 1.0f, light);
            ps.popPose();
        }
    }

    // =========================================================================
    //  Ventilation — horizontal slits on the right side of the body
    // =========================================================================

    private void renderVents(PoseStack ps, MultiBufferSource buf, int light) {
        // 3 horizontal vent slits on the right side face
        for (int i = 0; i < 3; i++) {
            ps.pushPose();
            // Slits sit at y 0.14, 0.23 and 0.32. x 0.86 is just past the body's right edge at
            // 0.15 + 0.70 = 0.85.
            ps.translate(0.86, 0.14 + i * 0.09, 0.48);
            // Horizontal bar on the side face (rotate 90° so cylinder spans X)
            ps.mulPose(Axis.ZP.rotationDegrees(90));
            // Radius and length are both 0.020, giving short round stubs rather than long bars.
            RenderUtil3D.renderCylinder(ps, buf, 0.020f, 0.020f, 8,
                    VENT[0], VENT[1], VENT[2], 1.0f, light);
            ps.popPose();
        }
    }

    // =========================================================================
    //  Status LED — on the front face of the body
    // =========================================================================

    private void renderStatusLED(PoseStack ps, MultiBufferSource buf, int light, boolean active) {
        // Green when active, dim red otherwise. Like the lens, this follows the ACTIVE block
        // state.
        float[] col = active ? LED_ON : LED_OFF;
        // Small LED on the front face of the body
        ps.pushPose();
        // z 0.21 is 0.01 in front of the body's front face at 0.22, so the LED is not hidden
        // inside the body.
        ps.translate(0.25, 0.20, 0.21);
        ps.mulPose(Axis.XP.rotationDegrees(-90));
        RenderUtil3D.renderCylinder(ps, buf, 0.015f, 0.010f, 8,
                col[0], col[1], col[2], 1.0f, light);
        RenderUtil3D.renderCylinderCaps(ps, buf, 0.015f, 0.010f, 8,
                col[0], col[1], col[2], 1.0f, light);
        ps.popPose();
    }

    // =========================================================================
    //  Feet — cylindrical rubber feet
    // =========================================================================

    private void renderFeet(PoseStack ps, MultiBufferSource buf, int light) {
        // 4 corner feet
        float[][] footPos = {
            {0.22f, 0.30f}, {0.22f, 0.66f},
            {0.78f, 0.30f}, {0.78f, 0.66f}
        };
        // The feet run from y 0 to 0.06, which fills the gap under the body that starts at 0.06.
        for (float[] fp : footPos) {
            ps.pushPose();
            ps.translate(fp[0], 0.0, fp[1]);
            RenderUtil3D.renderCylinder(ps, buf, 0.035f, 0.06f, 8,
                    FEET[0], FEET[1], FEET[2], 1.0f, light);
            RenderUtil3D.renderCylinderCaps(ps, buf, 0.035f, 0.06f, 8,
                    FEET[0], FEET[1], FEET[2], 1.0f, light);
            ps.popPose();
        }
    }

    // =========================================================================
    //  Projected screen — large panel, rendered IN the pose transform
    // =========================================================================

    private void renderProjectedScreen(PoseStack ps, ProjectorBlockEntity be) {
        // Size, distance and tilt are read fresh every frame, so changes on the block entity show
        // on the next frame.
        float dist = be.getProjectionDistance();
        float sw = be.getScreenWidth();
        float sh = be.getScreenHeight();
        float tiltAngle = be.getAngle();

        // Called every frame while active. A return of zero or less means no browser texture, and
        // the fallback panel is drawn instead.
        int textureId = ProjectorBrowserManager.getOrCreateBrowser(
                be.getBlockPos(), be.getUrl(), BROWSER_WIDTH, BROWSER_HEIGHT);

        ps.pushPose();

        // Position: projector lens location, tilted to aim at the target
        ps.translate(0.5, 0.25, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(tiltAngle));
        ps.translate(0, 0, -dist);

        // The matrix is captured after the tilt and offset. The raw Tesselator calls bypass buf,
        // so they need this matrix passed in explicitly.
        Matrix4f matrix = ps.last().pose();

        // --- Border ---
        renderScreenBorderAndBackground(matrix, sw, sh);

        // --- Slide content — browser texture, or a plain fallback if none is available ---
        if (textureId > 0) {
            renderBrowserQuad(matrix, sw, sh, textureId);
        } else {
            renderFallbackScreen(matrix, sw, sh);
        }

        ps.popPose();
    }

    /**
     * The border adds 0.04 on every side. Example: sw 2 and sh 1.125 give a border from x -1.04 to
     * 1.04 and y -0.04 to 1.165. The content spans x -1 to 1 and y 0 to 1.125.
     */
    private void renderScreenBorderAndBackground(Matrix4f matrix, float sw, float sh) {
        float border = 0.040f;
        float bx0 = -sw / 2 - border;
        // The screen grows upward from y 0 and is centred on x 0; the border sits below and around
        // that range.
        float by0 = -border;
        float bx1 = sw / 2 + border;
        float by1 = sh + border;

        float x0 = -sw / 2, y0 = 0;
        float x1 = sw / 2, y1 = sh;

        // Culling is disabled, so both windings show. Depth writes stay on so the layers z-sort
        // against each other and the world.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder b = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // Border — front and back faces
        b.addVertex(matrix, bx0, by0, -0.0003f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx0, by1, -0.0003f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx1, by1, -0.0003f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx1, by0, -0.0003f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx1, by0, -0.0007f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx1, by1, -0.0007f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx0, by1, -0.0007f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);
        b.addVertex(matrix, bx0, by0, -0.0007f).setColor(SCREEN_BRD[0], SCREEN_BRD[1], SCREEN_BRD[2], 1.0f);

        // Black background — front and back faces
        b.addVertex(matrix, x0, y0, -0.0002f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x0, y1, -0.0002f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x1, y1, -0.0002f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x1, y0, -0.0002f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x1, y0, -0.0008f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x1, y1, -0.0008f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x0, y1, -0.0008f).setColor(0f, 0f, 0f, 1.0f);
        b.addVertex(matrix, x0, y0, -0.0008f).setColor(0f, 0f, 0f, 1.0f);

        // Drawn at once rather than batched. Only culling is restored; blend stays off and the
        // depth mask stays on for the next pass.
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableCull();
    }

    // Track which textures have TEXTURE_MIN/MAG_FILTER configured.
    private static final java.util.Set<Integer> configuredTextures = new java.util.HashSet<>();

    /**
     * After clearing, the next renderBrowserQuad call for each id sets linear filtering again. The
     * set is static, so this affects every projector.
     */
    public static void clearTextureCache() {
        configuredTextures.clear();
    }

    /**
     * V is flipped: the bottom edge y0 takes v 1 and the top takes v 0. The back face swaps u
     * between x0 and x1, so the page is not mirrored when seen from behind.
     */
    private void renderBrowserQuad(Matrix4f matrix, float sw, float sh, int textureId) {
        float x0 = -sw / 2, y0 = 0;
        float x1 = sw / 2, y1 = sh;

        // Use position_tex shader: direct texture sampling, no brightness processing.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Sets the shader's texture slot; the direct glBindTexture that follows makes the same id
        // the bound GL texture.
        RenderSystem.setShaderTexture(0, textureId);

        // Force-bind on GL11 directly so the browser texture is bound before drawing.
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, textureId);
        // Set.add returns true only the first time an id is seen, so glTexParameteri runs once per
        // id. It works on the texture bound just above.
        if (configuredTextures.add(textureId)) {
            // One-time: set linear filtering.
            org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
            org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        }

        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        // Reset shader color so the texture isn't tinted by a stale value.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Copy source color as-is and keep the destination alpha.
        RenderSystem.enableBlend();
        // With these factors the written colour is source x 1 + dest x 0, which is the texture
        // colour as-is. The alpha is source x 0 + dest x 1, which leaves the framebuffer alpha
        // unchanged.
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO,
            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);

        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder b = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        // The front face is at depth 0 and the back at -0.001, matching the outermost layers used
        // by the border pass.
        b.addVertex(matrix, x0, y0, 0f).setUv(0f, 1f);
        b.addVertex(matrix, x0, y1, 0f).setUv(0f, 0f);
        b.addVertex(matrix, x1, y1, 0f).setUv(1f, 0f);
        b.addVertex(matrix, x1, y0, 0f).setUv(1f, 1f);
        b.addVertex(matrix, x1, y0, -0.001f).setUv(0f, 1f);
        b.addVertex(matrix, x1, y1, -0.001f).setUv(0f, 0f);
        b.addVertex(matrix, x0, y1, -0.001f).setUv(1f, 0f);
        b.addVertex(matrix, x0, y0, -0.001f).setUv(1f, 1f);

        BufferUploader.drawWithShader(b.buildOrThrow());
        // Restores the default blend function, then disables blending, so later draws do not
        // inherit the copy mode set above.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Clears slot 0 so later draws that reuse the slot do not sample the browser texture.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.enableCull();
    }

    /**
     * Uses the same shader and state as the border pass, drawn at the same two depths as the
     * browser quad, so it takes the browser quad's place exactly.
     */
    private void renderFallbackScreen(Matrix4f matrix, float sw, float sh) {
        // Near-white background
        float x0 = -sw / 2, y0 = 0;
        float x1 = sw / 2, y1 = sh;

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder b = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        b.addVertex(matrix, x0, y0, 0f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x0, y1, 0f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x1, y1, 0f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x1, y0, 0f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x1, y0, -0.001f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x1, y1, -0.001f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x0, y1, -0.001f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);
        b.addVertex(matrix, x0, y0, -0.001f).setColor(SCREEN_BG[0], SCREEN_BG[1], SCREEN_BG[2], 1.0f);

        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableCull();
    }

    @Override
    public boolean shouldRenderOffScreen(ProjectorBlockEntity blockEntity) {
        // False: the projector and its screen are drawn only when their bounding box passes
        // culling.
        return false;
    }

    @Override
    public int getViewDistance() {
        // The block entity renders up to 64 blocks from the camera.
        return 64;
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(ProjectorBlockEntity blockEntity) {
        // The box is a cube that ignores facing and tilt. Example: dist 3, sh 1.125 and sw 2 give
        // max(4.125, 2) = 4.125, so the box spans pos - 4.125 to pos + 5.125 on each axis.
        float maxExtent = Math.max(blockEntity.getProjectionDistance() + blockEntity.getScreenHeight(), blockEntity.getScreenWidth());
        return new net.minecraft.world.phys.AABB(
                blockEntity.getBlockPos().getX() - maxExtent,
                blockEntity.getBlockPos().getY() - maxExtent,
                blockEntity.getBlockPos().getZ() - maxExtent,
                blockEntity.getBlockPos().getX() + 1 + maxExtent,
                blockEntity.getBlockPos().getY() + 1 + maxExtent,
                blockEntity.getBlockPos().getZ() + 1 + maxExtent
        );
    }
}
