package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.TentEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a tent entity as four flat triangles instead of a textured model.
 */
public class TentEntityRenderer extends EntityRenderer<TentEntity> {
    
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/entity/tent.png");
    
    public TentEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    
    @Override
    public void render(TentEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The base render runs first, so shared entity rendering stays outside this push/pop.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        
        poseStack.pushPose();
        
        // Rotate based on entity's rotation
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        
        // Draw the triangular tent
        renderTriangularTent(poseStack, buffer, packedLight);
        
        poseStack.popPose();
    }
    
    /**
     * All faces share the same 3 x 2.5 x 3 dimensions. The side faces are 0.1 darker per channel
     * than the ends, which gives shading without lighting.
     */
    private void renderTriangularTent(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        
        // Triangular tent dimensions
        float width = 3.0f;   // Base width
        float height = 2.5f;  // Height of triangle
        float depth = 3.0f;   // Depth front to back
        
        // Tent canvas color (tan/beige)
        float canvasR = 0.9f;
        float canvasG = 0.8f;
        float canvasB = 0.6f;
        
        // Center the model on the entity
        poseStack.translate(-width / 2, 0, -depth / 2);
        
        // Front triangle face
        RenderUtil3D.renderTriangle(poseStack, buffer,
            0, 0, 0,           // Bottom left
            width / 2, height, 0, // Top center
            width, 0, 0,       // Bottom right
            canvasR, canvasG, canvasB, 1.0f, packedLight);
        
        // Back triangle face
        RenderUtil3D.renderTriangle(poseStack, buffer,
            0, 0, depth,       // Bottom left
            width, 0, depth,   // Bottom right
            width / 2, height, depth, // Top center
            canvasR, canvasG, canvasB, 1.0f, packedLight);
        
        // Left side triangle
        RenderUtil3D.renderTriangle(poseStack, buffer,
            0, 0, 0,           // Front bottom
            0, 0, depth,       // Back bottom
            width / 2, height, depth / 2, // Top center
            canvasR - 0.1f, canvasG - 0.1f, canvasB - 0.1f, 1.0f, packedLight);
        
        // Right side triangle
        RenderUtil3D.renderTriangle(poseStack, buffer,
            width, 0, 0,      // Front bottom
            width / 2, height, depth / 2, // Top center
            width, 0, depth,   // Back bottom
            canvasR - 0.1f, canvasG - 0.1f, canvasB - 0.1f, 1.0f, packedLight);
        
        poseStack.popPose();
    }
    
    @Override
    public ResourceLocation getTextureLocation(TentEntity entity) {
        // The texture location is returned but is not used by the triangle drawing here.
        return TEXTURE;
    }

    @Override
    public Vec3 getRenderOffset(TentEntity entity, float partialTicks) {
        // A zero offset keeps the model centred on the entity position, which the translate in
        // renderTriangularTent relies on.
        return Vec3.ZERO;
    }
}
