/*
 * Draws a catapult boulder as a grey-tinted cobblestone sphere that tumbles as its flight
 * progresses. render derives two rotations from getFlightProgress, shifts the pose, and hands
 * renderBoulder a vertex consumer for a solid entity layer. renderBoulder emits 8 rings of 12
 * quads through addVertex, which writes one fully specified vertex each. The base renderer runs
 * afterwards on the unrotated pose.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.CatapultBoulderEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class CatapultBoulderRenderer extends EntityRenderer<CatapultBoulderEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/cobblestone.png");

    public CatapultBoulderRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(CatapultBoulderEntity entity, float entityYaw, float partialTick,
                      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();

        // Rotate the boulder based on flight progress
        float progress = entity.getFlightProgress();
        float rotation = progress * 720.0f; // Two full rotations during flight
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        // The X spin is 0.7 of the Y spin, e.g. progress 0.5 gives 360° about Y and 252° about X,
        // so the two axes drift out of step.
        poseStack.mulPose(Axis.XP.rotationDegrees(rotation * 0.7f));

        // Together with the (0.5, 0.5, 0.5) shift in renderBoulder, the net offset is (0, 0.5, 0)
        // in the rotated frame, so the sphere's centre sits half a block from the entity origin
        // along the spun Y axis.
        poseStack.translate(-0.5, 0, -0.5);
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entitySolid(TEXTURE));
        renderBoulder(poseStack, vertexConsumer, packedLight);

        poseStack.popPose();
        // Called after popPose, so the base renderer works with the entity's unrotated pose.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private void renderBoulder(PoseStack poseStack, VertexConsumer buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);

        int segments = 12;
        int rings = 8;
        float radius = 0.5f;

        // Render a sphere-like boulder
        for (int ring = 0; ring < rings; ring++) {
            // theta runs from 0 at the top pole to π at the bottom, giving y = cos(theta)·0.5 and
            // ring radius sin(theta)·0.5, so in ring 0 r1 is 0 and the quads' top edge collapses
            // to a point.
            float theta1 = (float) Math.PI * ring / rings;
            float theta2 = (float) Math.PI * (ring + 1) / rings;

            float y1 = (float) Math.cos(theta1) * radius;
            float y2 = (float) Math.cos(theta2) * radius;
            float r1 = (float) Math.sin(theta1) * radius;
            float r2 = (float) Math.sin(theta2) * radius;

            for (int seg = 0; seg < segments; seg++) {
                float phi1 = 2 * (float) Math.PI * seg / segments;
                float phi2 = 2 * (float) Math.PI * (seg + 1) / segments;

                float x1 = (float) Math.cos(phi1);
                float z1 = (float) Math.sin(phi1);
                float x2 = (float) Math.cos(phi2);
                float z2 = (float) Math.sin(phi2);

                // The texture wraps once around the sphere, with u spread over the 12 segments and
                // v over the 8 rings; for example, segment 3 of ring 2 spans u 0.25 to 0.333 and v
                // 0.25 to 0.375.
                float u1 = (float) seg / segments;
                float u2 = (float) (seg + 1) / segments;
                float v1 = (float) ring / rings;
                float v2 = (float) (ring + 1) / rings;

                // Draw quad
                addVertex(buffer, poseStack, x1 * r1, y1, z1 * r1, u1, v1, x1, y1, z1, packedLight);
                // The vertices go top and bottom at phi2 after the top at phi1, then the bottom at
                // phi1, so every quad winds counter-clockwise seen from outside and faces outward.
                addVertex(buffer, poseStack, x2 * r1, y1, z2 * r1, u2, v1, x2, y1, z2, packedLight);
                addVertex(buffer, poseStack, x2 * r2, y2, z2 * r2, u2, v2, x2, y2, z2, packedLight);
                addVertex(buffer, poseStack, x1 * r2, y2, z1 * r2, u1, v2, x1, y2, z1, packedLight);
            }
        }

        poseStack.popPose();
    }

    private void addVertex(VertexConsumer buffer, PoseStack poseStack,
                          float x, float y, float z, float u, float v,
                          float nx, float ny, float nz, int packedLight) {
        // Each vertex is tinted grey at 180 of 255 per colour channel and transformed by the
        // current pose, with the normal transformed by the same pose entry.
        buffer.addVertex(poseStack.last().pose(), x, y, z)
              .setColor(180, 180, 180, 255)
              .setUv(u, v)
              .setOverlay(OverlayTexture.NO_OVERLAY)
              .setLight(packedLight)
              .setNormal(poseStack.last(), nx, ny, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(CatapultBoulderEntity entity) {
        return TEXTURE;
    }
}
