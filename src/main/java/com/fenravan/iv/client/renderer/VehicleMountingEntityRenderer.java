/*
 * Gives the vehicle mounting entity a renderer that draws nothing: shouldRender returns false
 * every frame, so the entity is skipped, and no texture is supplied.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class VehicleMountingEntityRenderer extends EntityRenderer<VehicleMountingEntity> {
    
    public VehicleMountingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    
    @Override
    public ResourceLocation getTextureLocation(VehicleMountingEntity entity) {
        return null; // No texture needed
    }
    
    @Override
    public boolean shouldRender(VehicleMountingEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The answer ignores the frustum and camera position, so the entity stays undrawn even
        // when it is squarely in view.
        return false; // Never render this invisible entity
    }
}
