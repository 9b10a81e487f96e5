/*
 * Draws the equipment of a water-carrying cart by filling in the renderSpecificEquipment hook of
 * the HorseCartRenderer base: a barrel on a cradle, with bands, staves, a water top, a spout and
 * hooks. Seven private builders run in sequence, each getting sprites with the inherited getSprite
 * and emitting boxes with renderTexturedBox. Only BLUE_CONCRETE is declared here, and the other
 * texture constants come from the base. Every box has its own pushPose/popPose pair, so no builder
 * leaves a transform on the shared PoseStack. Sizes are in block units, where 0.0625 is 1/16.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.HorseCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class HorseCartWaterRenderer extends HorseCartRenderer<HorseCartBlockEntity> {
    
    // Real Minecraft textures
    private static final ResourceLocation BLUE_CONCRETE = ResourceLocation.withDefaultNamespace("block/blue_concrete");
    
    public HorseCartWaterRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
    
    @Override
    protected void renderSpecificEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Each builder pops every pose it pushes, so none relies on state from another. The order
        // only fixes the sequence in which boxes reach the consumer.
        renderBarrelCradle(poseStack, consumer, light);
        renderBarrel(poseStack, consumer, light);
        renderBarrelBands(poseStack, consumer, light);
        renderBarrelStaves(poseStack, consumer, light);
        renderWaterSurface(poseStack, consumer, light);
        renderSpout(poseStack, consumer, light);
        renderBucketHooks(poseStack, consumer, light);
    }
    
    private void renderBarrelCradle(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        
        // Cradle base
        poseStack.pushPose();
        // The base plate spans x 0.625–1.25 and z 0.0625–0.9375. Both angled sides start from its
        // z edges.
        poseStack.translate(0.625, 0.5625, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.875F, darkSprite, light);
        poseStack.popPose();
        
        // Cradle sides (angled to cradle barrel)
        poseStack.pushPose();
        poseStack.translate(0.625, 0.5625, 0.0625);
        // The -20 and +20 degree tilts about X mirror the two sides, and each pivots on its own
        // translated corner.
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-20));
        renderTexturedBox(poseStack, consumer, 0.625F, 0.125F, 0.0625F, darkSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.625, 0.5625, 0.875);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(20));
        renderTexturedBox(poseStack, consumer, 0.625F, 0.125F, 0.0625F, darkSprite, light);
        poseStack.popPose();
        
        // Support struts
        poseStack.pushPose();
        // Each strut runs the full 0.875 depth and touches one x edge of the plate from outside:
        // 0.5625–0.625 and 1.25–1.3125.
        poseStack.translate(0.5625, 0.5625, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.875F, ironSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(1.25, 0.5625, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.875F, ironSprite, light);
        poseStack.popPose();
    }
    
    private void renderBarrel(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite barrelSprite = getSprite(BARREL_SIDE);
        
        // Main barrel body
        poseStack.pushPose();
        // The outer body spans x 0.6875–1.1875, y 0.625–1.125 and z 0.125–0.875. The later parts
        // are placed against these faces.
        poseStack.translate(0.6875, 0.625, 0.125);
        renderTexturedBox(poseStack, consumer, 0.5F, 0.5F, 0.75F, barrelSprite, light);
        poseStack.popPose();
        
        // Inner barrel body
        poseStack.pushPose();
        // This box is inset exactly 1/16 on every side of the outer body.
        poseStack.translate(0.75, 0.6875, 0.1875);
        renderTexturedBox(poseStack, consumer, 0.375F, 0.375F, 0.625F, barrelSprite, light);
        poseStack.popPose();
    }
    
    private void renderBarrelBands(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // 3 metal bands around barrel
        float z = 0.1875F;
        
        // Bottom band
        poseStack.pushPose();
        // All three horizontal bands share z 0.1875–0.8125, the inner body's depth. They are 1/32
        // thick, at y 0.625, 0.8125 and 1.0625.
        poseStack.translate(0.6875, 0.625, z);
        renderTexturedBox(poseStack, consumer, 0.5F, 0.03125F, 0.625F, graySprite, light);
        poseStack.popPose();
        
        // Middle band
        poseStack.pushPose();
        poseStack.translate(0.6875, 0.8125, z);
        renderTexturedBox(poseStack, consumer, 0.5F, 0.03125F, 0.625F, graySprite, light);
        poseStack.popPose();
        
        // Top band
        poseStack.pushPose();
        poseStack.translate(0.6875, 1.0625, z);
        renderTexturedBox(poseStack, consumer, 0.5F, 0.03125F, 0.625F, graySprite, light);
        poseStack.popPose();
        
        // Vertical bands connecting
        for (int bandIndex = 0; bandIndex < 3; bandIndex++) {
            poseStack.pushPose();
            // There are three vertical straps at x 0.6875, 0.875 and 1.0625, a step of 3/16. Each
            // is drawn twice, at z 0.125 and at z 0.8125.
            poseStack.translate(0.6875 + bandIndex * 0.1875, 0.625, 0.125);
            renderTexturedBox(poseStack, consumer, 0.03125F, 0.5F, 0.03125F, graySprite, light);
            poseStack.popPose();
            
            poseStack.pushPose();
            poseStack.translate(0.6875 + bandIndex * 0.1875, 0.625, 0.8125);
            renderTexturedBox(poseStack, consumer, 0.03125F, 0.5F, 0.03125F, graySprite, light);
            poseStack.popPose();
        }
    }
    
    private void renderBarrelStaves(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        
        // Vertical wooden staves
        for (int staveIndex = 0; staveIndex < 4; staveIndex++) {
            poseStack.pushPose();
            // Four staves step 3/32 in x from 0.75 to 1.03125. The near copy starts on the outer
            // body's face at z 0.125. The far copy at z 0.84375 ends at 0.875, flush with the far
            // face.
            poseStack.translate(0.75 + staveIndex * 0.09375, 0.625, 0.125);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.5F, 0.03125F, logSprite, light);
            poseStack.popPose();
            
            poseStack.pushPose();
            poseStack.translate(0.75 + staveIndex * 0.09375, 0.625, 0.84375);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.5F, 0.03125F, logSprite, light);
            poseStack.popPose();
        }
        
        // End stave sections
        for (int endIndex = 0; endIndex < 5; endIndex++) {
            poseStack.pushPose();
            // Five end staves run from z 0.25 to 0.75 in 1/8 steps. One set sits on x 0.6875, the
            // outer body's low face. The other sits at x 1.15625, which with its 1/32 thickness
            // ends flush at 1.1875.
            poseStack.translate(0.6875, 0.625, 0.25 + endIndex * 0.125);
            renderTexturedBox(poseStack, consumer, 0.03125F, 0.5F, 0.0625F, logSprite, light);
            poseStack.popPose();
            
            poseStack.pushPose();
            poseStack.translate(1.15625, 0.625, 0.25 + endIndex * 0.125);
            renderTexturedBox(poseStack, consumer, 0.03125F, 0.5F, 0.0625F, logSprite, light);
            poseStack.popPose();
        }
    }
    
    private void renderWaterSurface(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite waterSprite = getSprite(BLUE_CONCRETE);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        
        // Water surface
        poseStack.pushPose();
        // The 1/4-square top is centred on the barrel: x 0.8125–1.0625 around 0.9375, and z
        // 0.375–0.625 around 0.5. It sits at y 1.0625, level with the top band.
        poseStack.translate(0.8125, 1.0625, 0.375);
        renderTexturedBox(poseStack, consumer, 0.25F, 0.03125F, 0.25F, waterSprite, light);
        poseStack.popPose();
        
        // Barrel rim
        poseStack.pushPose();
        // The rim strips lie at y 1.125, the outer body's top, and mirror each other about z 0.5:
        // 0.25–0.3125 and 0.6875–0.75.
        poseStack.translate(0.75, 1.125, 0.25);
        renderTexturedBox(poseStack, consumer, 0.375F, 0.03125F, 0.0625F, darkSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.75, 1.125, 0.6875);
        renderTexturedBox(poseStack, consumer, 0.375F, 0.03125F, 0.0625F, darkSprite, light);
        poseStack.popPose();
    }
    
    private void renderSpout(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite copperSprite = getSprite(COPPER_BLOCK);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        
        // Spout mount
        poseStack.pushPose();
        // The mount starts on the outer body's high-x face at 1.1875 and reaches 1.375. Its z
        // range of 0.4375–0.5625 is centred on 0.5, as are the 1/16-wide body and handle.
        poseStack.translate(1.1875, 0.6875, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.1875F, 0.0625F, 0.125F, copperSprite, light);
        poseStack.popPose();
        
        // Spout body
        poseStack.pushPose();
        poseStack.translate(1.3125, 0.625, 0.46875);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, copperSprite, light);
        poseStack.popPose();
        
        // Spout opening
        poseStack.pushPose();
        // The opening starts at x 1.375, where the mount ends, and keeps the mount's z range.
        poseStack.translate(1.375, 0.6875, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.03125F, 0.03125F, 0.125F, ironSprite, light);
        poseStack.popPose();
        
        // Spout handle
        poseStack.pushPose();
        // The handle rests on the mount's top, since 0.6875 + 0.0625 = 0.75.
        poseStack.translate(1.1875, 0.75, 0.46875);
        renderTexturedBox(poseStack, consumer, 0.09375F, 0.0625F, 0.0625F, oakSprite, light);
        poseStack.popPose();
    }
    
    private void renderBucketHooks(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        
        // Hook supports on either side
        poseStack.pushPose();
        // The two supports are mirrored about z 0.5, at 0.25–0.3125 and 0.6875–0.75. They rise
        // from y 0.75 to 0.875 at x 0.5625–0.625.
        poseStack.translate(0.5625, 0.75, 0.25);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.125F, 0.0625F, ironSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.5625, 0.75, 0.6875);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.125F, 0.0625F, ironSprite, light);
        poseStack.popPose();
        
        // Hook arms
        poseStack.pushPose();
        // The arms span x 0.5–0.5625, ending where the supports begin, so they stick out toward
        // low x at the supports' base height.
        poseStack.translate(0.5, 0.75, 0.28125);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.03125F, 0.03125F, ironSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.5, 0.75, 0.71875);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.03125F, 0.03125F, ironSprite, light);
        poseStack.popPose();
    }
}
