package com.fenravan.iv.client.render;

import com.fenravan.iv.world.item.RobberMaskItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Robber Mask bandana on the player's head while it is worn.
 *
 * The mask is built from vertex-coloured boxes in dark fabric tones,
 * wrapping the lower face and tied at the back of the head.
 */
public class RobberMaskLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Dark grey fabric colors
    private static final int CLOTH_R = 35;
    private static final int CLOTH_G = 30;
    private static final int CLOTH_B = 30;

    // Slightly lighter fold lines
    private static final int FOLD_R = 50;
    private static final int FOLD_G = 45;
    private static final int FOLD_B = 45;

    // Shadow (lower part of bandana)
    private static final int SHADOW_R = 20;
    private static final int SHADOW_G = 18;
    private static final int SHADOW_B = 18;

    // Knot/tie
    private static final int KNOT_R = 40;
    private static final int KNOT_G = 35;
    private static final int KNOT_B = 32;

    public RobberMaskLayer(RenderLayerParent<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Runs once per player per frame, so it should add no work beyond the boxes themselves.
     */
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Gate: only render if player is wearing the Robber Mask
        if (!RobberMaskItem.isWearingMask(player)) return;

        // Position relative to head so it follows head rotation/yaw
        poseStack.pushPose();
        // Must follow pushPose so the head transform is undone by the matching popPose; without it
        // the mask stays fixed while the head turns.
        this.getParentModel().getHead().translateAndRotate(poseStack);
        // Head space has Y pointing down with the crown at -0.5; flip it so the boxes below are
        // laid out with Y up and the chin at -0.5.
        poseStack.translate(0.0F, -0.5F, 0.0F);
        poseStack.scale(1.0F, -1.0F, 1.0F);

        // entityCutoutNoCull for double-sided rendering (mask visible from front and back)
        VertexConsumer vc = buffer.getBuffer(
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // All parts share one vertex consumer, so their order affects only overlap, not
        // correctness.
        renderBandanaMain(poseStack, vc, packedLight);
        renderBandanaFolds(poseStack, vc, packedLight);
        renderBandanaKnot(poseStack, vc, packedLight);
        renderBandanaTails(poseStack, vc, packedLight);
        renderBandanaTopEdge(poseStack, vc, packedLight);

        // Pairs with pushPose; returning early between the two would leave the stack unbalanced
        // for later layers.
        poseStack.popPose();
    }

    /**
     * Main bandana body — wraps across the face from ear to ear,
     * rising from chin area to just below the eyes.
     * Face front is at Z = -0.25 in head local space.
     */
    private void renderBandanaMain(PoseStack poseStack, VertexConsumer vc, int light) {
        // The head cube spans ±0.25, so 0.259375 puts the mask 0.009375 outside the skin and
        // avoids z-fighting.
        float hw = 0.259375f; // half-width of the mask horizontally
        float hd = 0.259375f; // half-depth front-to-back
        float top = -0.175f;  // top of mask (just below eye level)
        // -0.5125 lies below the head cube's bottom at -0.5 in head space, so the mask hangs
        // 0.0125 past the chin.
        float bot = -0.5125f; // bottom of mask (below mouth, covering upper neck)

        // -- Front face (-Z)
        renderBox(poseStack, vc, light,
            -hw, bot, -hd, hw, top, -hd + 0.01f,
            CLOTH_R, CLOTH_G, CLOTH_B);

        // -- Left side
        renderBox(poseStack, vc, light,
            -hw, bot, -hd, -hw + 0.01f, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);

        // -- Right side
        renderBox(poseStack, vc, light,
            hw - 0.01f, bot, -hd, hw, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);

        // -- Back, split around a gap in the middle
        renderBox(poseStack, vc, light,
            -hw, bot, hd - 0.01f, -0.075f, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBox(poseStack, vc, light,
            0.075f, bot, hd - 0.01f, hw, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);

        // -- Bottom shadow (folds hang down slightly)
        renderBox(poseStack, vc, light,
            -hw - 0.05f, bot - 0.025f, -hd - 0.05f,
            hw + 0.05f, bot, hd + 0.05f,
            SHADOW_R, SHADOW_G, SHADOW_B);
    }

    /**
     * Fabric folds across the front — horizontal overlap layers.
     */
    private void renderBandanaFolds(PoseStack poseStack, VertexConsumer vc, int light) {
        float hw  = 0.2625f;
        // fd = -0.26 sits 0.000625 in front of the main face panel at -0.259375, so folds do not
        // fight it.
        float fd  = -0.250f - 0.010f; // just in front of main face panel
        // Bands are spaced 0.09375 apart and all fall between bot (-0.5125) and top (-0.175).
        float[] foldYs = {-0.250f, -0.34375f, -0.4375f};
        float foldH = 0.01875f;
        float foldD = 0.0093750f;

        // Each fold strip is inset 0.03125 per side (width 0.4625), and its shadow is inset 0.05
        // with half the depth, so the shadow sits under the strip.
        for (float fy : foldYs) {
            // Folded strip (slightly raised, lighter)
            renderBox(poseStack, vc, light,
                -hw + 0.03125f, fy, fd - foldD,
                hw - 0.03125f, fy + foldH, fd,
                FOLD_R, FOLD_G, FOLD_B);
            // Shadow below fold
            renderBox(poseStack, vc, light,
                -hw + 0.05f, fy - 0.0093750f, fd - foldD * 0.5f,
                hw - 0.05f, fy, fd,
                SHADOW_R, SHADOW_G, SHADOW_B);
        }

        // Side edge wrapping forward on each side
        // Left edge
        renderBox(poseStack, vc, light,
            -hw, -0.21875f, fd - foldD,
            -0.15625f, -0.2f, fd,
            FOLD_R, FOLD_G, FOLD_B);
        // Right edge
        renderBox(poseStack, vc, light,
            0.15625f, -0.21875f, fd - foldD,
            hw, -0.2f, fd,
            FOLD_R, FOLD_G, FOLD_B);
    }

    /**
     * Knot at the back of the head where the two sides meet.
     */
    private void renderBandanaKnot(PoseStack poseStack, VertexConsumer vc, int light) {
        // The main back panel ends at Z = 0.259375, so the knot starts 0.003125 behind it.
        float knotZ = 0.2625f; // back edge of head volume (slightly protrudes)

        // Main knot box
        float kw = 0.0625f;
        float kh = 0.09375f;
        renderBox(poseStack, vc, light,
            -kw, -0.28125f, knotZ,
            kw, -0.28125f + kh, knotZ + 0.09375f,
            KNOT_R, KNOT_G, KNOT_B);
        // Smaller piece on top of the knot
        renderBox(poseStack, vc, light,
            -0.0375f, -0.28125f + 0.09375f, knotZ,
            0.0375f, -0.15625f, knotZ + 0.0625f,
            KNOT_R, KNOT_G, KNOT_B);
        // Shadow under the knot
        renderBox(poseStack, vc, light,
            -0.05f, -0.3125f, knotZ,
            0.05f, -0.28125f, knotZ + 0.075f,
            SHADOW_R, SHADOW_G, SHADOW_B);
    }

    /**
     * Two hanging tail ends hanging below the knot.
     */
    private void renderBandanaTails(PoseStack poseStack, VertexConsumer vc, int light) {
        // 0.00625 further back than the knot's front face, so the tails do not fight the knot.
        float z = 0.26875f; // just behind the back of the head

        // Left tail
        renderBox(poseStack, vc, light,
            -0.1125f, -0.375f, z,
            -0.03125f, -0.3f, z + 0.025f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        // Each tail goes from a thin upper strip (0.025 deep) to a wider lower piece to a darker
        // tip at -0.59375, about 0.08 below the mask bottom.
        renderBox(poseStack, vc, light,
            -0.1375f, -0.53125f, z - 0.01875f,
            -0.05f, -0.375f, z + 0.01875f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBox(poseStack, vc, light,
            -0.125f, -0.59375f, z - 0.0125f,
            -0.0625f, -0.53125f, z + 0.0125f,
            SHADOW_R, SHADOW_G, SHADOW_B);

        // Right tail
        renderBox(poseStack, vc, light,
            0.03125f, -0.375f, z,
            0.1125f, -0.3f, z + 0.025f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        // Mirror of the left tail across X = 0; change both together.
        renderBox(poseStack, vc, light,
            0.05f, -0.53125f, z - 0.01875f,
            0.1375f, -0.375f, z + 0.01875f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBox(poseStack, vc, light,
            0.0625f, -0.59375f, z - 0.0125f,
            0.125f, -0.53125f, z + 0.0125f,
            SHADOW_R, SHADOW_G, SHADOW_B);
    }

    /**
     * Folded band along the top edge of the mask.
     */
    private void renderBandanaTopEdge(PoseStack poseStack, VertexConsumer vc, int light) {
        // 0.265625 clears the fold strips' front at -0.269375 only on the sides; the front band
        // runs from -0.265625 to -0.25 and overlaps the folds' depth range.
        float hw  = 0.2656250f;
        float fd  = 0.015625f; // band thickness
        float top = -0.175f;
        float edgeH = 0.03125f;

        // Folded top band across front and sides
        renderBox(poseStack, vc, light,
            -hw, top, -0.2656250f,
            hw, top + edgeH, -0.2656250f + fd,
            FOLD_R, FOLD_G, FOLD_B);
        // Side bands use the same half-width along Z, so together with the front strip they form
        // three sides of a ring; the back is left open for the knot.
        renderBox(poseStack, vc, light,
            -0.2656250f, top, -hw,
            -0.2656250f + fd, top + edgeH, hw,
            FOLD_R, FOLD_G, FOLD_B);
        renderBox(poseStack, vc, light,
            0.2656250f - fd, top, -hw,
            0.2656250f, top + edgeH, hw,
            FOLD_R, FOLD_G, FOLD_B);
    }

    /**
     * Renders the mask geometry statically, without a player reference.
     */
    public static void renderStatic(PoseStack poseStack, MultiBufferSource buffer,
                                    int packedLight, int packedOverlay) {
        VertexConsumer vc = buffer.getBuffer(
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Main bandana body
        float hw = 0.259375f, hd = 0.259375f;
        float top = -0.175f, bot = -0.5125f;
        renderBoxStatic(poseStack, vc, packedLight,
            -hw, bot, -hd, hw, top, -hd + 0.01f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            -hw, bot, -hd, -hw + 0.01f, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            hw - 0.01f, bot, -hd, hw, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            -hw, bot, hd - 0.01f, -0.075f, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            0.075f, bot, hd - 0.01f, hw, top, hd,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            -hw - 0.05f, bot - 0.025f, -hd - 0.05f, hw + 0.05f, bot, hd + 0.05f,
            SHADOW_R, SHADOW_G, SHADOW_B);
        // Top edge
        float edgeH = 0.03125f;
        renderBoxStatic(poseStack, vc, packedLight,
            -hw, top, -0.2656250f, hw, top + edgeH, -0.25f,
            FOLD_R, FOLD_G, FOLD_B);
        // Folds
        float fd = -0.250f - 0.010f;
        float[] foldYs = {-0.250f, -0.34375f, -0.4375f};
        for (float fy : foldYs) {
            renderBoxStatic(poseStack, vc, packedLight,
                -hw + 0.03125f, fy, fd - 0.0093750f, hw - 0.03125f, fy + 0.01875f, fd,
                FOLD_R, FOLD_G, FOLD_B);
        }
        // Knot
        float knotZ = 0.2625f;
        renderBoxStatic(poseStack, vc, packedLight,
            -0.0625f, -0.28125f, knotZ, 0.0625f, -0.28125f + 0.09375f, knotZ + 0.09375f,
            KNOT_R, KNOT_G, KNOT_B);
        renderBoxStatic(poseStack, vc, packedLight,
            -0.0375f, -0.28125f + 0.09375f, knotZ,
            0.0375f,  -0.15625f, knotZ + 0.0625f,
            KNOT_R, KNOT_G, KNOT_B);
        // Tails
        renderBoxStatic(poseStack, vc, packedLight,
            -0.1125f, -0.375f, knotZ, -0.0312500f, -0.3f, knotZ + 0.025f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            -0.1375f, -0.53125f, knotZ - 0.01875f,
            -0.05f, -0.375f, knotZ + 0.01875f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            0.03125f, -0.375f, knotZ,  0.1125f, -0.3f, knotZ + 0.025f,
            CLOTH_R, CLOTH_G, CLOTH_B);
        renderBoxStatic(poseStack, vc, packedLight,
            0.05f, -0.53125f, knotZ - 0.01875f, 0.1375f, -0.375f, knotZ + 0.01875f,
            CLOTH_R, CLOTH_G, CLOTH_B);
    }

    // =========================================================================
    // Geometry helpers
    // =========================================================================

    private void renderBox(PoseStack poseStack, VertexConsumer vc, int light,
                           float x1, float y1, float z1,
                           float x2, float y2, float z2,
                           int r, int g, int b) {
        renderBoxStatic(poseStack, vc, light, x1, y1, z1, x2, y2, z2, r, g, b);
    }

    /**
     * Package-private and static so renderStatic can draw without a layer instance. Boxes assume
     * x1<x2, y1<y2, z1<z2; swapped bounds flip which normal sits on which side.
     */
    static void renderBoxStatic(PoseStack poseStack, VertexConsumer vc, int light,
                                 float x1, float y1, float z1,
                                 float x2, float y2, float z2,
                                 int r, int g, int b) {
        // Every face reads the current top of the pose stack, so callers must push and transform
        // before calling and pop afterwards; the layer's render does this around the head
        // transform.
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        int overlay = OverlayTexture.NO_OVERLAY;
        // UVs span only 0.001 of the block atlas, so each face samples a near-single texel; the
        // visible colour comes from the vertex RGB, not a texture.
        float u0 = 0, v0 = 0, u1 = 0.001f, v1 = 0.001f;

        // Front (-Z)
        vertex(vc, pose, normal, x1, y1, z1, u0, v1, 0,0,-1, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z1, u1, v1, 0,0,-1, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z1, u1, v0, 0,0,-1, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z1, u0, v0, 0,0,-1, r,g,b, light, overlay);
        // Back (+Z)
        vertex(vc, pose, normal, x2, y1, z2, u0, v1, 0,0, 1, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y1, z2, u1, v1, 0,0, 1, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z2, u1, v0, 0,0, 1, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z2, u0, v0, 0,0, 1, r,g,b, light, overlay);
        // Top (+Y)
        vertex(vc, pose, normal, x1, y2, z1, u0, v0, 0,1,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z1, u1, v0, 0,1,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z2, u1, v1, 0,1,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z2, u0, v1, 0,1,0, r,g,b, light, overlay);
        // Bottom (-Y)
        vertex(vc, pose, normal, x1, y1, z2, u0, v1, 0,-1,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z2, u1, v1, 0,-1,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z1, u1, v0, 0,-1,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y1, z1, u0, v0, 0,-1,0, r,g,b, light, overlay);
        // Left (-X)
        vertex(vc, pose, normal, x1, y1, z2, u0, v1, -1,0,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y1, z1, u1, v1, -1,0,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z1, u1, v0, -1,0,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z2, u0, v0, -1,0,0, r,g,b, light, overlay);
        // Right (+X)
        vertex(vc, pose, normal, x2, y1, z1, u0, v1,  1,0,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z2, u1, v1,  1,0,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z2, u1, v0,  1,0,0, r,g,b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z1, u0, v0,  1,0,0, r,g,b, light, overlay);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z,
                               float u, float v,
                               float nx, float ny, float nz,
                               int r, int g, int b,
                               int light, int overlay) {
        // Alpha is fixed at 255, so every box is opaque; colour channels are 0..255 ints, not
        // floats.
        vc.addVertex(pose, x, y, z)
          .setColor(r, g, b, 255)
          .setUv(u, v)
          .setOverlay(overlay)
          .setLight(light)
          .setNormal(nx, ny, nz);
    }
}
