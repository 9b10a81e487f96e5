/*
 * Draws the mining train's chest wagon by rendering scaled block models instead of a dedicated
 * entity model. The tub is five scaled iron blocks turned to the interpolated yaw, and the cart's
 * display block is drawn inside unless the entity reports the chest hidden. The base class render
 * runs first, outside the yaw turn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ModChestMinecartEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;

/**
 * Chest wagon of the mining train: an iron tub on the rails with the chest inside, drawn from
 * block models like the locomotive; the chest is left out while the cart hides it.
 */
public class ModChestMinecartRenderer extends EntityRenderer<ModChestMinecartEntity> {
    public ModChestMinecartRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius of 0.7 under the cart.
        this.shadowRadius = 0.7F;
    }

    @Override
    public void render(ModChestMinecartEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Called before the yaw turn, so the base class drawing is not rotated with the wagon.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        var blocks = Minecraft.getInstance().getBlockRenderer();
        poseStack.pushPose();
        // Interpolates yaw between the previous and current tick, so the cart turns smoothly
        // between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        // Tub: floor and four walls, each a scaled iron block.
        float[][] tub = {{-0.5F, 0.1F, -0.4F, 1.0F, 0.1F, 0.8F}, {-0.5F, 0.2F, -0.4F, 1.0F, 0.4F, 0.06F},
                {-0.5F, 0.2F, 0.34F, 1.0F, 0.4F, 0.06F}, {-0.5F, 0.2F, -0.34F, 0.06F, 0.4F, 0.68F},
                {0.44F, 0.2F, -0.34F, 0.06F, 0.4F, 0.68F}};
        // Each row is an offset then a size: translating and scaling a unit block gives a box of
        // that size at that offset, so the first row is a floor 1.0 by 0.1 by 0.8 starting at
        // (-0.5, 0.1, -0.4).
        for (float[] part : tub) {
            poseStack.pushPose();
            poseStack.translate(part[0], part[1], part[2]);
            poseStack.scale(part[3], part[4], part[5]);
            blocks.renderSingleBlock(Blocks.IRON_BLOCK.defaultBlockState(), poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        if (!entity.isChestHidden()) {
            poseStack.pushPose();
            // A 0.7 cube starting at -0.35 is centred in X and Z and stands on the tub floor,
            // which ends at 0.2.
            poseStack.translate(-0.35, 0.2, -0.35);
            poseStack.scale(0.7F, 0.7F, 0.7F);
            // Whatever block state the entity reports is drawn, not a fixed chest block.
            blocks.renderSingleBlock(entity.getDisplayBlockState(), poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(ModChestMinecartEntity entity) {
        // Reports the block atlas, which holds the textures of the block models drawn above.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
