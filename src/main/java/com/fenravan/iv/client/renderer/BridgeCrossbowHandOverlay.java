package com.fenravan.iv.client.renderer;

import com.fenravan.iv.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a bridge bolt lying in the groove of a crossbow that is loading one, in the pose the
 * crossbow item was just drawn with (the caller's pose stack).
 */
public final class BridgeCrossbowHandOverlay {
    private BridgeCrossbowHandOverlay() {}

    public static void renderBoltInItemModel(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                             ItemStack crossbow, LivingEntity holder, ItemDisplayContext context,
                                             boolean leftHand) {
        // An empty crossbow stack draws nothing and leaves the pose stack untouched.
        if (crossbow.isEmpty()) return;
        poseStack.pushPose();
        // Along the stock, pointing forward, slightly above the bow string.
        poseStack.translate(leftHand ? 0.0625 : -0.0625, 0.125, -0.05);
        poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        poseStack.scale(0.6F, 0.6F, 0.6F);
        // Draws a fresh single bolt stack with the fixed display transform. The holder's id feeds
        // the seed, so the model is the same every frame for one holder.
        Minecraft.getInstance().getItemRenderer().renderStatic(new ItemStack(ModItems.BRIDGE_BOLT.get()), ItemDisplayContext.FIXED,
                packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer, holder.level(), holder.getId() + 17);
        poseStack.popPose();
    }
}
