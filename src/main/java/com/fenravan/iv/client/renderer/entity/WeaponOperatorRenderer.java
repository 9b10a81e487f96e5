/*
 * Keeps the weapon operator entity invisible on the client. shouldRender rejects it for every
 * camera and render draws nothing, while a texture is still supplied for the renderer's required
 * getter.
 */
package com.fenravan.iv.client.renderer.entity;

import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class WeaponOperatorRenderer extends EntityRenderer<WeaponOperatorEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public WeaponOperatorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WeaponOperatorEntity entity, float entityYaw, float partialTicks, 
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // This entity is intentionally invisible
    }

    @Override
    public boolean shouldRender(WeaponOperatorEntity entity, net.minecraft.client.renderer.culling.Frustum camera, double x, double y, double z) {
        // Returning false for any frustum and position means the normal level pass skips the
        // entity before render is reached.
        return false; // Never render the entity itself
    }

    @Override
    public ResourceLocation getTextureLocation(WeaponOperatorEntity entity) {
        // No shown drawing reads this texture, since render emits nothing.
        return TEXTURE;
    }
}
