/*
 * Draws a two-block-tall walk-through scanner frame for a block entity from plain coloured boxes.
 * The frame has two pillars, a crossbar, inner strips, widened feet and an LED that is green when
 * the block entity reports active and red otherwise. The pose is turned about the block centre to
 * match the FACING value. Every box is then given in block-local coordinates to renderBox, which
 * writes six shaded quads into the solid buffer.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.airport.SecurityScannerBlock;
import com.fenravan.iv.world.level.block.entity.SecurityScannerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class SecurityScannerRenderer implements BlockEntityRenderer<SecurityScannerBlockEntity> {
    private static final float PILLAR_WIDTH = 0.1875f;
    private static final float PILLAR_DEPTH = 0.5f;
    private static final float TOTAL_HEIGHT = 2.0f;
    private static final float CROSSBAR_HEIGHT = 0.25f;
    private static final float OPENING_WIDTH = 1f - (2 * PILLAR_WIDTH);

    private static final int COLOR_FRAME = 0xFF888888;
    private static final int COLOR_DARK = 0xFF444444;
    private static final int COLOR_LED_GREEN = 0xFF00FF00;
    private static final int COLOR_LED_RED = 0xFFFF0000;

    public SecurityScannerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SecurityScannerBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        Direction facing = (Direction) state.getValue((Property) SecurityScannerBlock.FACING);

        poseStack.pushPose();

        // Translating to the centre, rotating and translating back pivots the model about the
        // block's middle rather than its corner; without the outer translations the frame would
        // swing out of its own block.
        poseStack.translate(0.5, 0, 0.5);

        // NORTH is the unrotated layout; the vertical directions fall to the default and render
        // like NORTH.
        float rotation = switch (facing) {
            case NORTH -> 0;
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> -90;
            default -> 0;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));

        poseStack.translate(-0.5, 0, -0.5);

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        // The matrix is read once after all rotations, so every box below shares this transform.
        Matrix4f matrix = poseStack.last().pose();

        // With PILLAR_DEPTH 0.5 the pillars span z 0.25 to 0.75, centred in the block's depth.
        float pillarDepthStart = PILLAR_DEPTH / 2;
        float pillarDepthEnd = pillarDepthStart + PILLAR_DEPTH;

        // Left pillar: x 0 to 0.1875 over the full 2.0 height; the right one mirrors it at x
        // 0.8125 to 1.0.
        renderBox(consumer, matrix, packedLight, packedOverlay,
                0, 0, pillarDepthStart,
                PILLAR_WIDTH, TOTAL_HEIGHT, pillarDepthEnd,
                COLOR_FRAME);

        renderBox(consumer, matrix, packedLight, packedOverlay,
                1.0f - PILLAR_WIDTH, 0, pillarDepthStart,
                1.0f, TOTAL_HEIGHT, pillarDepthEnd,
                COLOR_FRAME);

        // The crossbar spans y 1.75 to 2.0 and bridges the 0.625-wide gap between the pillars'
        // inner faces.
        float crossbarBottom = TOTAL_HEIGHT - CROSSBAR_HEIGHT;
        renderBox(consumer, matrix, packedLight, packedOverlay,
                PILLAR_WIDTH, crossbarBottom, pillarDepthStart,
                1.0f - PILLAR_WIDTH, TOTAL_HEIGHT, pillarDepthEnd,
                COLOR_DARK);

        // Strips are 1/16 wide and sit against each pillar's inner face inside the opening. They
        // run from y 0.1 up to 1.75 and are inset 1/16 front and back, so the pillar faces frame
        // them.
        float stripWidth = 1f / 16;

        renderBox(consumer, matrix, packedLight, packedOverlay,
                PILLAR_WIDTH, 0.1f, pillarDepthStart + stripWidth,
                PILLAR_WIDTH + stripWidth, crossbarBottom, pillarDepthEnd - stripWidth,
                COLOR_DARK);

        renderBox(consumer, matrix, packedLight, packedOverlay,
                1.0f - PILLAR_WIDTH - stripWidth, 0.1f, pillarDepthStart + stripWidth,
                1.0f - PILLAR_WIDTH, crossbarBottom, pillarDepthEnd - stripWidth,
                COLOR_DARK);

        boolean isActive = be.isActive();
        int ledColor = isActive ? COLOR_LED_GREEN : COLOR_LED_RED;
        float ledSize = 0.125f;
        float ledCenterX = 0.5f;
        // With crossbarBottom at 1.75 this is 1.875, so the 0.125 LED runs up to 2.0, flush with
        // the crossbar top, across x 0.4375 to 0.5625.
        float ledY = crossbarBottom + CROSSBAR_HEIGHT / 2;

        // The LED's z faces sit 0.01 either side of the crossbar's front face at z 0.25, so its
        // front face is not coplanar with the crossbar.
        renderBox(consumer, matrix, packedLight, packedOverlay,
                ledCenterX - ledSize / 2, ledY, pillarDepthStart - 0.01f,
                ledCenterX + ledSize / 2, ledY + ledSize, pillarDepthStart + 0.01f,
                ledColor);

        float baseHeight = 0.125f;
        float baseExtra = 1f / 16;

        // Feet are 0.125 tall and overhang each pillar by 1/16 on every side, so the left foot
        // starts at x -0.0625, outside the block.
        renderBox(consumer, matrix, packedLight, packedOverlay,
                -baseExtra, 0, pillarDepthStart - baseExtra,
                PILLAR_WIDTH + baseExtra, baseHeight, pillarDepthEnd + baseExtra,
                COLOR_DARK);

        renderBox(consumer, matrix, packedLight, packedOverlay,
                1.0f - PILLAR_WIDTH - baseExtra, 0, pillarDepthStart - baseExtra,
                1.0f + baseExtra, baseHeight, pillarDepthEnd + baseExtra,
                COLOR_DARK);

        poseStack.popPose();
    }

    /**
     * Takes min and max corners and writes 24 vertices, four per face, as quads. Face tints fake
     * lighting: front and back 1.0, left and right 0.8, top 1.1, bottom 0.6. For example,
     * COLOR_FRAME unpacks to about 0.533 per channel, and its sides get about 0.427.
     */
    private void renderBox(VertexConsumer consumer, Matrix4f matrix, int light, int overlay,
                           float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float a = ((color >> 24) & 0xFF) / 255f;
        // A colour given with a zero alpha byte, such as 0x00FF00, is drawn opaque instead of
        // invisible.
        if (a == 0) a = 1f;

        vertex(consumer, matrix, x1, y1, z1, 0, 0, -1, r, g, b, a, light, overlay);
        vertex(consumer, matrix, x2, y1, z1, 0, 0, -1, r, g, b, a, light, overlay);
        vertex(consumer, matrix, x2, y2, z1, 0, 0, -1, r, g, b, a, light, overlay);
        vertex(consumer, matrix, x1, y2, z1, 0, 0, -1, r, g, b, a, light, overlay);

        vertex(consumer, matrix, x2, y1, z2, 0, 0, 1, r, g, b, a, light, overlay);
        vertex(consumer, matrix, x1, y1, z2, 0, 0, 1, r, g, b, a, light, overlay);
        vertex(consumer, matrix, x1, y2, z2, 0, 0, 1, r, g, b, a, light, overlay);
        vertex(consumer, matrix, x2, y2, z2, 0, 0, 1, r, g, b, a, light, overlay);

        vertex(consumer, matrix, x1, y1, z2, -1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);
        vertex(consumer, matrix, x1, y1, z1, -1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);
        vertex(consumer, matrix, x1, y2, z1, -1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);
        vertex(consumer, matrix, x1, y2, z2, -1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);

        vertex(consumer, matrix, x2, y1, z1, 1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);
        vertex(consumer, matrix, x2, y1, z2, 1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);
        vertex(consumer, matrix, x2, y2, z2, 1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);
        vertex(consumer, matrix, x2, y2, z1, 1, 0, 0, r * 0.8f, g * 0.8f, b * 0.8f, a, light, overlay);

        vertex(consumer, matrix, x1, y2, z1, 0, 1, 0, r * 1.1f, g * 1.1f, b * 1.1f, a, light, overlay);
        vertex(consumer, matrix, x2, y2, z1, 0, 1, 0, r * 1.1f, g * 1.1f, b * 1.1f, a, light, overlay);
        vertex(consumer, matrix, x2, y2, z2, 0, 1, 0, r * 1.1f, g * 1.1f, b * 1.1f, a, light, overlay);
        vertex(consumer, matrix, x1, y2, z2, 0, 1, 0, r * 1.1f, g * 1.1f, b * 1.1f, a, light, overlay);

        vertex(consumer, matrix, x1, y1, z2, 0, -1, 0, r * 0.6f, g * 0.6f, b * 0.6f, a, light, overlay);
        vertex(consumer, matrix, x2, y1, z2, 0, -1, 0, r * 0.6f, g * 0.6f, b * 0.6f, a, light, overlay);
        vertex(consumer, matrix, x2, y1, z1, 0, -1, 0, r * 0.6f, g * 0.6f, b * 0.6f, a, light, overlay);
        vertex(consumer, matrix, x1, y1, z1, 0, -1, 0, r * 0.6f, g * 0.6f, b * 0.6f, a, light, overlay);
    }

    private void vertex(VertexConsumer consumer, Matrix4f matrix,
                        float x, float y, float z, float nx, float ny, float nz,
                        float r, float g, float b, float a,
                        int light, int overlay) {
        // Clamping caps the 1.1 top-face boost, so a channel of 1.0 on the green LED is held at
        // 1.0 instead of 1.1. A single UV of (0,0) means every vertex samples the same atlas
        // texel, so the box carries no texture detail and its look comes from the vertex colour.
        consumer.addVertex(matrix, x, y, z)
                .setColor(Math.min(r, 1f), Math.min(g, 1f), Math.min(b, 1f), a)
                .setUv(0, 0)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen(SecurityScannerBlockEntity be) {
        // The renderer is drawn only while its bounding box is in view.
        return false;
    }

    public int getViewDistance() {
        return 64;
    }

    /**
     * Enlarged bounding box (3x3x3 around the block) so the renderer is not culled
     * while the model extends past the default 1x1x1 block bounds.
     */
    @Override
    public AABB getRenderBoundingBox(SecurityScannerBlockEntity be) {
        // y runs from the block's own base to three above, enough for the 2.0-tall frame; x and z
        // reach one block out on each side, covering the feet that overhang by 1/16.
        BlockPos pos = be.getBlockPos();
        return new AABB(
            pos.getX() - 1, pos.getY(), pos.getZ() - 1,  // min corner
            pos.getX() + 2, pos.getY() + 3, pos.getZ() + 2  // max corner
        );
    }
}
