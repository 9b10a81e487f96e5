package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.renderer.weapon.GunAnimationTracker;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the left-hand item while the local player reloads a held gun, because the reload pose uses
 * the left arm.
 */
@Mixin(ItemInHandLayer.class)
public class ItemInHandGunReloadMixin {

    /**
     * Hides the item in the left hand while the local player is reloading
     * the gun held in the main hand, since the left arm is busy with the reload.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void iv$hideSupportHandItemDuringGunReload(LivingEntity entity, ItemStack stack,
            ItemDisplayContext displayContext, HumanoidArm arm,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // Only the left hand is affected
        if (arm != HumanoidArm.LEFT) return;

        // Only the local client player is affected, matching the reload poses, which are also
        // shown only for that player.
        if (entity instanceof AbstractClientPlayer player) {
            Minecraft mc = Minecraft.getInstance();
            if (player != mc.player) return;

            ItemStack mainHand = player.getMainHandItem();
            if (!(mainHand.getItem() instanceof GunItem)) {
                return;
            }

            // Cancel rendering if the gun is currently reloading
            if (GunAnimationTracker.isReloading(mainHand)) {
                // The display context is checked as well as the arm, so only left-hand renders are
                // cancelled.
                if (displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                 || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
                    // Cancelling at HEAD skips the whole left-hand item render for this frame.
                    ci.cancel();
                }
            }
        }
    }
}
