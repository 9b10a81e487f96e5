/*
 * Draws a pulled leveling roller from simple primitives into one block-atlas buffer. Everything
 * turns with the entity's interpolated yaw. The two cylinders also roll about X by the entity's
 * visual roll angle, while the two converging beams and the two boxes stay unrolled.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.leveling.PulledLevelingRollerEntity;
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

public final class PulledLevelingRollerRenderer extends EntityRenderer<PulledLevelingRollerEntity> {
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation DARK_STEEL = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation HANDLE = ResourceLocation.withDefaultNamespace("block/yellow_concrete");

    public PulledLevelingRollerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Radius of the ground shadow the base renderer draws under the entity.
        this.shadowRadius = 0.95F;
    }

    @Override
    public void render(PulledLevelingRollerEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Returns before any pose is pushed, so a null or removed entity leaves the stack
        // untouched.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite dark = SpriteCache.get(DARK_STEEL);
        TextureAtlasSprite yellow = SpriteCache.get(HANDLE);

        poseStack.pushPose();
        // rotLerp blends the previous tick's yaw into the current one the short way around ±180°,
        // so the model does not spin through a full turn at the wrap.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));

        poseStack.pushPose();
        poseStack.translate(0.92D, 0.47D, 0.0D);
        // Rolling after the translate spins the cylinders about an X-parallel line at height 0.47,
        // not about the entity origin.
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getVisualRollAngle(partialTick)));
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 16, 0.46F, 1.84F, dark, packedLight);
        // This is still inside the rolled pose, so the second cylinder turns with the first.
        poseStack.translate(0.1D, 0.0D, 0.0D);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 12, 0.13F, 2.04F, steel, packedLight);
        poseStack.popPose();

        // The beams converge, from x = -0.72 and 0.64 at z = 0 to x = -0.06 and 0.06 at z = 1.78.
        renderBeam(poseStack, consumer, -0.72F, 0.62F, -0.06F, 1.78F, 0.08F, yellow, packedLight);
        renderBeam(poseStack, consumer, 0.64F, 0.62F, 0.06F, 1.78F, 0.08F, yellow, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.78F, 0.91F, 1.70F, 1.56F, 0.10F, 0.10F, dark, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.10F, 0.43F, -0.10F, 0.20F, 0.56F, 0.20F, steel, packedLight);
        poseStack.popPose();
    }

    /**
     * Rotating by yaw = atan2(dx, dz) about Y carries local +Z onto the (dx, dz) direction, so a
     * box of the computed length laid along it ends at (endX, startY, endZ). For the first beam,
     * dx = 0.66 and dz = 1.78, giving length ≈ 1.90 and yaw ≈ 20.3°.
     */
    private static void renderBeam(PoseStack poseStack, VertexConsumer consumer, float startX, float startY,
                                   float endX, float endZ, float thickness, TextureAtlasSprite sprite, int light) {
        float dx = endX - startX;
        float dz = endZ;
        float length = Mth.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        poseStack.pushPose();
        poseStack.translate(startX, startY, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        VehicleGeometryHelper.renderBox(poseStack, consumer, -thickness * 0.5F, -thickness * 0.5F, 0.0F,
                thickness, thickness, length, sprite, light);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PulledLevelingRollerEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
