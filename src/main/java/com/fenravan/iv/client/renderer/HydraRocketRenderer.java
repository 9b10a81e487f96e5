/*
 * Draws the rocket every frame straight into the block-atlas buffer. The pose is turned by the
 * interpolated yaw about Y and then by the pitch about Z, with the nose toward -X. The body and
 * nose cone are hand-built quads and triangles on the rotated matrix, while the bands, fins and
 * exhaust go through the pose stack inside push/pop pairs. There is no tail cone, and the exhaust
 * box is drawn on every tick.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.HydraRocketEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

public class HydraRocketRenderer extends EntityRenderer<HydraRocketEntity> {

    /**
     * halfLen is 0.5, so the six-sided body spans x = -0.5 to 0.5 at a radius of 0.04.
     */
    private static final float BODY_LENGTH = 1.0f;
    private static final float BODY_RADIUS = 0.040f;
    private static final int   CYL_SEG = 6;

    public HydraRocketRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(HydraRocketEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        // A null or removed entity draws nothing and leaves the pose stack as it was.
        if (entity == null || entity.isRemoved()) return;
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite GRAY  = getSprite("block/gray_concrete");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite IRON  = getSprite("block/iron_block");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        TextureAtlasSprite ORANGE = getSprite("block/orange_concrete");

        poseStack.pushPose();
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // At yaw 0, the 90 degree turn about Y puts the -X nose on +Z.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + 90));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));

        // m is taken after the rotations. The loops below use it directly, so they ignore the
        // later translations for the bands and fins.
        Matrix4f m = poseStack.last().pose();
        float halfLen = BODY_LENGTH * 0.5f;

        // Body — gray cylinder
        for (int i = 0; i < CYL_SEG; i++) {
            int next = (i + 1) % CYL_SEG;
            float y1 = BODY_RADIUS * VehicleGeometryHelper.cos(i, CYL_SEG);
            float z1 = BODY_RADIUS * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y2 = BODY_RADIUS * VehicleGeometryHelper.cos(next, CYL_SEG);
            float z2 = BODY_RADIUS * VehicleGeometryHelper.sin(next, CYL_SEG);
            // With six sides, i = 5 wraps to next = 0, which closes the ring. The normal sums both
            // edge directions, so it points out through the middle of the side.
            VehicleGeometryHelper.addQuad(vc, m, -halfLen, y1, z1, halfLen, y1, z1, halfLen, y2, z2, -halfLen, y2, z2, GRAY, light, 0, y1 + y2, z1 + z2);
        }

        // Iron band near the nose
        poseStack.pushPose();
        // The band sits at x = -0.28. Its radius of 0.045 is just outside the 0.04 body.
        poseStack.translate(-halfLen + 0.22f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(poseStack, vc, CYL_SEG, 0.044999998f, 0.035f, IRON, light);
        poseStack.popPose();

        // Copper band near the tail
        poseStack.pushPose();
        poseStack.translate(halfLen - 0.20f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(poseStack, vc, CYL_SEG, 0.044f, 0.03f, COPPER, light);
        poseStack.popPose();

        // Nose cone — black
        for (int i = 0; i < CYL_SEG; i++) {
            int next = (i + 1) % CYL_SEG;
            float y1 = BODY_RADIUS * VehicleGeometryHelper.cos(i, CYL_SEG);
            float z1 = BODY_RADIUS * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y2 = BODY_RADIUS * VehicleGeometryHelper.cos(next, CYL_SEG);
            float z2 = BODY_RADIUS * VehicleGeometryHelper.sin(next, CYL_SEG);
            // The apex is at x = -0.62, 0.12 ahead of the body's front ring, and every triangle
            // uses the normal (-1, 0, 0).
            VehicleGeometryHelper.addTri(vc, m, -halfLen - 0.12f, 0, 0, -halfLen, y1, z1, -halfLen, y2, z2, BLACK, light, -1, 0, 0);
        }

        // Tail fins — small iron cross
        for (int fin = 0; fin < 4; fin++) {
            poseStack.pushPose();
            // Each fin gets its own push/pop, so the quarter turns about X do not add up.
            poseStack.mulPose(Axis.XP.rotationDegrees(fin * 90));
            // Each fin spans x = 0.35 to the tail end at 0.5, and runs outward from the body
            // surface at y = 0.04 to 0.14. The -0.005 offset centres it on z.
            VehicleGeometryHelper.renderBox(poseStack, vc, halfLen - 0.15f, BODY_RADIUS, -0.005f, 0.15f, 0.1f, 0.010f, IRON, light);
            poseStack.popPose();
        }

        // Exhaust plume — orange at launch, then white
        TextureAtlasSprite exhaust = entity.tickCount < 10 ? ORANGE : WHITE;
        float plume = entity.tickCount < 10 ? 0.140f : 0.080f;
        // The box starts at x = 0.48, 0.02 inside the tail end, and the -0.02 offsets centre it on
        // the axis.
        VehicleGeometryHelper.renderBox(poseStack, vc, halfLen - 0.02f, -0.020f, -0.020f, plume, 0.040f, 0.040f, exhaust, light);

        poseStack.popPose();
    }

    private static TextureAtlasSprite getSprite(String p) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(p));
    }

    @Override public ResourceLocation getTextureLocation(HydraRocketEntity e) { return InventoryMenu.BLOCK_ATLAS; }
}
