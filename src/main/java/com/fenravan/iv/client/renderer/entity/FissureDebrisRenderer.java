/*
 * Draws the debris entity as the block state it carries, shrunk to 0.6 of a block and tumbling
 * about its centre at a rate set by its tick count. A null or air state draws no block, but the
 * base renderer still runs.
 */
package com.fenravan.iv.client.renderer.entity;

import com.fenravan.iv.world.entity.projectile.FissureDebrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chunk of ground thrown up by a fissure: its block, shrunk and tumbling as it flies.
 */
public class FissureDebrisRenderer extends EntityRenderer<FissureDebrisEntity> {
    public FissureDebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3F;
    }

    @Override
    public void render(FissureDebrisEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        BlockState state = entity.getBlockState();
        if (state != null && !state.isAir()) {
            poseStack.pushPose();
            // Twelve degrees per tick, smoothed by the partial tick: at tick 10 with partial 0.5,
            // the Y turn is 126 degrees and the X turn 75.6.
            float spin = (entity.tickCount + partialTick) * 12.0F;
            // Raises the pivot by 0.3, half of the scaled block's size, so the unrotated block
            // rests on the entity's origin.
            poseStack.translate(0.0, 0.3, 0.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(spin));
            poseStack.mulPose(Axis.XP.rotationDegrees(spin * 0.6F));
            poseStack.scale(0.6F, 0.6F, 0.6F);
            // Applied after the scale, so it shifts the unit block by half its size and puts its
            // centre on the pivot.
            poseStack.translate(-0.5, -0.5, -0.5);
            Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FissureDebrisEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
