/*
 * Builds the furrow's top surface for one block as a strip of quads laid across the cross axis,
 * each running the full length of the block along the furrow. For each strip edge, emit blends the
 * heights sampled from the two neighbouring blocks through FarmFurrowMath, then sets a per-quad
 * normal from that quad's slope. Neighbour heights come from FarmFurrowSurfaceBatch, so they are
 * only real while a batch is open on the calling thread. Otherwise both edges fall back to vanilla
 * height.
 */
package com.fenravan.iv.client.farming;

import com.fenravan.iv.world.farming.FarmAxis;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Emits the furrow surface as {@code PROFILE_SEGMENTS} quads across the cross axis, each textured with
 * the given sprite and lit from the block above.
 */
public final class FarmFurrowMesh {
    private static final int PROFILE_SEGMENTS = 4;

    private FarmFurrowMesh() {
    }

    public static void emit(
            FarmAxis axis, BlockState state, BlockPos pos, BlockAndTintGetter level,
            PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite) {
        // With no axis there is no cross direction to build the profile along, and with no sprite
        // there are no UVs, so nothing is emitted.
        if (axis == null || sprite == null) return;
        // Light is read from the block above because the surface sits in the top part of this
        // block.
        int light = LevelRenderer.getLightColor(level, state, pos.above());
        PoseStack.Pose pose = poseStack.last();
        // Each neighbour is sampled once per call and reused for all four segments.
        float negativeEdge = sampleAdjacentEdge(axis, pos, level, false);
        float positiveEdge = sampleAdjacentEdge(axis, pos, level, true);
        for (int i = 0; i < PROFILE_SEGMENTS; i++) {
            // c0 and c1 run over -0.5, -0.25, 0, 0.25, 0.5, and l0 and l1 are the same points
            // shifted into 0..1 block-local space.
            float c0 = -0.5F + i / (float) PROFILE_SEGMENTS;
            float c1 = -0.5F + (i + 1) / (float) PROFILE_SEGMENTS;
            float l0 = c0 + 0.5F, l1 = c1 + 0.5F;
            double base0 = FarmFurrowMath.blendedBaseTop(negativeEdge, positiveEdge, c0);
            double base1 = FarmFurrowMath.blendedBaseTop(negativeEdge, positiveEdge, c1);
            // With vanilla edges, segment 0 gets y0 = 0.98633 at c0 = -0.5. At c1 = -0.25 the
            // smoothstep of 0.4 is 0.352, which gives y1 = 0.95595, so the slope is -0.1215.
            float y0 = (float) FarmFurrowMath.surfaceY(base0, c0);
            float y1 = (float) FarmFurrowMath.surfaceY(base1, c1);
            float slope = (y1 - y0) / (l1 - l0);
            // invLen normalises the vector (1, -slope), which lies perpendicular to the
            // cross-section tangent (slope along 1 unit of cross).
            float invLen = (float) (1.0D / Math.sqrt(1.0D + slope * slope));
            // For X the quads span x 0..1 and the profile varies along z. For the other axis the
            // roles of x and z swap.
            if (axis == FarmAxis.X) {
                float ny = invLen, nz = -slope * invLen;
                // UVs reuse the block-local x and z, so the texture is mapped top-down and is not
                // stretched by the height of the profile.
                put(consumer, pose, sprite, 0.0F, y0, l0, 0.0F, l0, light, 0.0F, ny, nz);
                put(consumer, pose, sprite, 0.0F, y1, l1, 0.0F, l1, light, 0.0F, ny, nz);
                put(consumer, pose, sprite, 1.0F, y1, l1, 1.0F, l1, light, 0.0F, ny, nz);
                put(consumer, pose, sprite, 1.0F, y0, l0, 1.0F, l0, light, 0.0F, ny, nz);
            } else {
                float nx = -slope * invLen, ny = invLen;
                put(consumer, pose, sprite, l0, y0, 0.0F, l0, 0.0F, light, nx, ny, 0.0F);
                put(consumer, pose, sprite, l0, y0, 1.0F, l0, 1.0F, light, nx, ny, 0.0F);
                put(consumer, pose, sprite, l1, y1, 1.0F, l1, 1.0F, light, nx, ny, 0.0F);
                put(consumer, pose, sprite, l1, y1, 0.0F, l1, 0.0F, light, nx, ny, 0.0F);
            }
        }
    }

    /** Sample the adjacent surface one column immediately across this plot edge. */
    private static float sampleAdjacentEdge(FarmAxis axis, BlockPos pos, BlockAndTintGetter level, boolean positive) {
        // Neighbours lie across the cross axis: along z for an X furrow and along x otherwise.
        int offset = positive ? 1 : -1;
        BlockPos adjacent = axis == FarmAxis.X ? pos.offset(0, 0, offset) : pos.offset(offset, 0, 0);
        // The sample point is on the neighbour's face that touches this block: local 0 for the
        // positive neighbour, and the largest double below 1.0 for the negative one, so the
        // coordinate stays inside that neighbour rather than on its far boundary.
        double x = axis == FarmAxis.X ? 0.5D : (positive ? 0.0D : Math.nextDown(1.0D));
        double z = axis == FarmAxis.X ? (positive ? 0.0D : Math.nextDown(1.0D)) : 0.5D;
        return FarmFurrowSurfaceBatch.sample(level, level.getBlockState(adjacent), adjacent, x, z);
    }

    private static void put(
            VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
            float x, float y, float z, float uLocal, float vLocal, int light, float nx, float ny, float nz) {
        // Maps local 0..1 into the sprite's sub-rectangle of the atlas.
        float u = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * uLocal;
        float v = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * vLocal;
        consumer.addVertex(pose.pose(), x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
