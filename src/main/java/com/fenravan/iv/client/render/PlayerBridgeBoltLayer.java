/*
 * Adds a render layer to the player model that draws the bridge bolt into the crossbow in the main
 * hand while it is being loaded. It does nothing unless all three conditions hold, then moves the
 * pose onto the right arm, shifts it to the hand and lets the shared overlay draw the bolt as in
 * the third-person right-hand view.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.client.renderer.BridgeCrossbowHandOverlay;
import com.fenravan.iv.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shows the bridge bolt in a player's crossbow while the player loads it with one, the same way
 * workers show it.
 */
public class PlayerBridgeBoltLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerBridgeBoltLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Only the main hand is checked, so a crossbow in the off hand never shows the bolt.
        ItemStack crossbow = player.getMainHandItem();
        // Drawn only while the item is in use (being loaded) and the projectile chosen for this
        // crossbow is a bridge bolt.
        if (!crossbow.is(Items.CROSSBOW) || !player.isUsingItem()
                || !player.getProjectile(crossbow).is(ModItems.BRIDGE_BOLT.get())) {
            return;
        }
        // Push and pop keep these transforms out of later layers.
        poseStack.pushPose();
        // Moves to the right arm's pivot and rotation, so the bolt follows the arm pose.
        getParentModel().rightArm.translateAndRotate(poseStack);
        // Shifts −1/16 block along x and 10/16 (0.625) along the arm's y axis, to the hand.
        poseStack.translate(-0.0625, 0.625, 0.0);
        // Drawn in the third-person right-hand context to match the position of the held crossbow.
        BridgeCrossbowHandOverlay.renderBoltInItemModel(poseStack, buffer, packedLight, crossbow, player,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false);
        poseStack.popPose();
    }
}
