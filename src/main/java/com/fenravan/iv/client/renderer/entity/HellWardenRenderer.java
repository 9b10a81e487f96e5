/*
 * Draws the hell warden mob with a model built from the baked iron golem layer, a fixed texture,
 * and a netherite sword held in the right hand. The constructor sets up the model and adds the
 * sword layer. On each frame, scale enlarges the whole pose by 2.5 before the model and its layers
 * draw, so the sword grows with the body.
 */
package com.fenravan.iv.client.renderer.entity;

import com.fenravan.iv.client.model.entity.HellWardenModel;
import com.fenravan.iv.world.entity.monster.HellWardenEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class HellWardenRenderer extends MobRenderer<HellWardenEntity, HellWardenModel<HellWardenEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/entity/hell_warden.png");

    public HellWardenRenderer(EntityRendererProvider.Context context) {
        // The last argument, 1.5, is the shadow radius passed to the mob renderer.
        super(context, new HellWardenModel<>(context.bakeLayer(ModelLayers.IRON_GOLEM)), 1.5f);
        
        this.addLayer(new RenderLayer<HellWardenEntity, HellWardenModel<HellWardenEntity>>(this) {
            @Override
            public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight, HellWardenEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                // Every transform below stays inside this push/pop pair, so the hand offset and
                // flip do not carry over into later layers or the next entity.
                poseStack.pushPose();
                // Translate to the right hand
                this.getParentModel().translateToHand(net.minecraft.world.entity.HumanoidArm.RIGHT, poseStack);
                
                // Move closer to palm and adjust orientation
                poseStack.translate(-0.1d, 0.5d, -0.2d);
                // A 180° turn about X flips the sword relative to the pose the hand leaves on the
                // stack.
                poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(180.0f));
                
                // A new stack is built on every call, so the drawn sword does not depend on
                // anything the entity actually holds.
                net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_SWORD);
                context.getItemInHandRenderer().renderItem(entity, sword, net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, buffer, packedLight);
                poseStack.popPose();
            }
        });
    }

    @Override
    protected void scale(HellWardenEntity entity, com.mojang.blaze3d.vertex.PoseStack matrixStack, float partialTickTime) {
        // The factor of 2.5 is uniform across all axes, so a model part one unit tall draws 2.5
        // units tall.
        matrixStack.scale(2.5f, 2.5f, 2.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(HellWardenEntity entity) {
        return TEXTURE;
    }
}
