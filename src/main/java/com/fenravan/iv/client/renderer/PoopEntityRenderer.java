/*
 * Draws a small stacked pile entity from hand-built geometry rather than a model. render lifts the
 * pose, picks a block sprite through a fallback chain, and hands one vertex consumer and pose
 * matrix to renderPoopPile. renderPoopPile stacks four eight-sided tapered segments, each narrower
 * and higher than the last. renderPoopSegment emits quads for each segment's top cap and sides,
 * all sampling the chosen sprite on the block atlas that getTextureLocation also reports.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.PoopEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Poop Entity Renderer - 狗屎实体的渲染器
 */
public class PoopEntityRenderer extends EntityRenderer<PoopEntity> {
    
    /**
     * Sprite names on the block atlas, tried in this order by render until one resolves to a
     * non-null sprite.
     */
    private static final ResourceLocation MUD_TEXTURE = ResourceLocation.withDefaultNamespace("block/mud");
    private static final ResourceLocation DIRT_TEXTURE = ResourceLocation.withDefaultNamespace("block/dirt");
    private static final ResourceLocation BROWN_TERRACOTTA = ResourceLocation.withDefaultNamespace("block/brown_terracotta");
    
    public PoopEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.15f; // 阴影半径
    }
    
    @Override
    public void render(PoopEntity entity, float entityYaw, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        
        // The push is matched by the pop before super.render, so the 0.05 lift applies only to the
        // pile and not to what the base renderer draws.
        poseStack.pushPose();
        poseStack.translate(0.0, 0.05, 0.0); 
        
        // 选择纹理，依次回退（淤泥 → 泥土 → 褐色陶瓦）
        TextureAtlasSprite sprite = getSprite(MUD_TEXTURE);
        if (sprite == null) {
            sprite = getSprite(DIRT_TEXTURE);
        }
        if (sprite == null) {
            sprite = getSprite(BROWN_TERRACOTTA);
        }
        
        // The buffer is bound to the whole block atlas, so a single sprite's u0..u1 and v0..v1
        // window selects the texture. No-cull keeps faces visible from both sides regardless of
        // winding order.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        Matrix4f matrix = poseStack.last().pose();
        
        int overlay = OverlayTexture.NO_OVERLAY;
        
        renderPoopPile(consumer, matrix, sprite, packedLight, overlay);
        
        poseStack.popPose();
        
        
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
    
    // piled poops
    private void renderPoopPile(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite, 
                               int light, int overlay) {
        
        // first things are poop base (bottom)
        renderPoopSegment(consumer, matrix, sprite, light, overlay, 0.0f, 0.06f, 0.10f);
        
        // second twe are poop mid (middle)
        renderPoopSegment(consumer, matrix, sprite, light, overlay, 0.05f, 0.05f, 0.08f);
        
        // third there are poop detail
        renderPoopSegment(consumer, matrix, sprite, light, overlay, 0.09f, 0.04f, 0.055f);
        
        // forth is poop top
        renderPoopSegment(consumer, matrix, sprite, light, overlay, 0.12f, 0.03f, 0.03f);
    }
    
    /**
     * Emits one eight-sided segment whose base ring has the given radius at yOffset and whose top
     * ring is 70% as wide at yOffset + height. No bottom cap is drawn. Example: the base call
     * (0.0, 0.06, 0.10) gives a top at y 0.06 with radius 0.07.
     */
    private void renderPoopSegment(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                                  int light, int overlay, float yOffset, float height, float radius) {
        int sides = 8;
        // The angle step is 2π/8, about 0.785 rad (45°), so eight steps close the ring back to
        // angle 0.
        float angleStep = (float)(2 * Math.PI / sides);
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        float topY = yOffset + height;
        // The side quads slant inward because of this taper, and the next segment's yOffset sits
        // just below this top. For example, the middle segment starts at 0.05, under the base top
        // at 0.06, which hides the seam.
        float topRadius = radius * 0.7f; // top is narrower
        
        // top face
        for (int i = 0; i < sides; i++) {
            float angle1 = i * angleStep;
            float angle2 = (i + 1) * angleStep;
            
            float x1 = (float)(Math.cos(angle1) * topRadius);
            float z1 = (float)(Math.sin(angle1) * topRadius);
            float x2 = (float)(Math.cos(angle2) * topRadius);
            float z2 = (float)(Math.sin(angle2) * topRadius);
            
            // triangles (center to edge)
            consumer.addVertex(matrix, 0, topY, 0)
                   .setColor(255, 255, 255, 255)
                   .setUv((u0 + u1) / 2, (v0 + v1) / 2)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(0, 1, 0);
            
            // Each iteration emits one quad whose last two corners coincide, so it draws as a
            // triangle wedge from the cap centre to the rim edge. The centre samples the sprite
            // midpoint and the rim samples its top edge.
            consumer.addVertex(matrix, x1, topY, z1)
                   .setColor(255, 255, 255, 255)
                   .setUv(u0, v0)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(0, 1, 0);
            
            consumer.addVertex(matrix, x2, topY, z2)
                   .setColor(255, 255, 255, 255)
                   .setUv(u1, v0)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(0, 1, 0);
            
            // This repeats the previous corner, which fills the fourth vertex the quad format
            // expects.
            consumer.addVertex(matrix, x2, topY, z2)
                   .setColor(255, 255, 255, 255)
                   .setUv(u1, v0)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(0, 1, 0);
        }
        
        // side faces
        for (int i = 0; i < sides; i++) {
            float angle1 = i * angleStep;
            float angle2 = (i + 1) * angleStep;
            
            float x1Bot = (float)(Math.cos(angle1) * radius);
            float z1Bot = (float)(Math.sin(angle1) * radius);
            float x2Bot = (float)(Math.cos(angle2) * radius);
            float z2Bot = (float)(Math.sin(angle2) * radius);
            
            float x1Top = (float)(Math.cos(angle1) * topRadius);
            float z1Top = (float)(Math.sin(angle1) * topRadius);
            float x2Top = (float)(Math.cos(angle2) * topRadius);
            float z2Top = (float)(Math.sin(angle2) * topRadius);
            
            // Bottom and top corners alternate as bottom, top, top, bottom, so the four vertices
            // trace the quad's outline in order.
            float bottomY = yOffset;
            
            // normal of side
            float nx = (float)Math.cos(angle1 + angleStep / 2);
            // The normal points outward at the middle of the edge, ignoring the taper. For i = 0
            // the middle is at 22.5°, giving nx ≈ 0.924 and nz ≈ 0.383.
            float nz = (float)Math.sin(angle1 + angleStep / 2);
            
            // side quadrangle (two triangles)
            consumer.addVertex(matrix, x1Bot, bottomY, z1Bot)
                   .setColor(200, 200, 200, 255)
                   .setUv(u0, v1)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(nx, 0, nz);
            
            // Top corners are tinted 220 and bottom corners 200, which shades each side slightly
            // darker toward the ground.
            consumer.addVertex(matrix, x1Top, topY, z1Top)
                   .setColor(220, 220, 220, 255)
                   .setUv(u0, v0)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(nx, 0, nz);
            
            consumer.addVertex(matrix, x2Top, topY, z2Top)
                   .setColor(220, 220, 220, 255)
                   .setUv(u1, v0)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(nx, 0, nz);
            
            consumer.addVertex(matrix, x2Bot, bottomY, z2Bot)
                   .setColor(200, 200, 200, 255)
                   .setUv(u1, v1)
                   .setOverlay(overlay)
                   .setLight(light)
                   .setNormal(nx, 0, nz);
        }
    }
    
    
    /**
     * Returns whatever SpriteCache yields. render treats null as "try the next texture".
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }
    
    @Override
    public ResourceLocation getTextureLocation(PoopEntity entity) {
        // This reports the same atlas the render type in render binds, because every sprite used
        // here lives on it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
