/*
 * Adds harvest-cart equipment on top of the base horse-cart rendering: a plank bed, slatted side
 * walls with rails, a tailgate, corner posts, a hay load and iron braces. Each part pushes a pose,
 * translates to its spot and draws one textured box, then pops. This means no offset carries over
 * into the next part. Translations are in block units, mostly multiples of 1/16, so 0.625 is 10 px
 * and 1.25 is 20 px. The bed spans z 0 to 1, and the braces sit just outside that span.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.HorseCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Harvest variant of horse cart: open cargo bed with walls, a hay load and metal braces
 */
public class HorseCartHarvestRenderer extends HorseCartRenderer<HorseCartBlockEntity> {
    
    public HorseCartHarvestRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
    
    /**
     * An override of the base class hook. Parts are drawn in a fixed order: bed, walls, posts,
     * hay, braces.
     */
    @Override
    protected void renderSpecificEquipment(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Harvest-specific features
        renderCargoBed(poseStack, consumer, packedLight);
        renderSideWalls(poseStack, consumer, packedLight);
        renderCornerPosts(poseStack, consumer, packedLight);
        renderHayLoad(poseStack, consumer, packedLight);
        renderMetalBraces(poseStack, consumer, packedLight);
    }
    
    /**
     * Render the open cargo bed
     */
    private void renderCargoBed(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkOakSprite = getSprite(DARK_OAK_PLANKS);
        
        // Main floor - oak planks
        poseStack.pushPose();
        poseStack.translate(0.625, 0.5625, 0.0625); // 9px up, 1px in
        renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.875F, oakSprite, packedLight);
        poseStack.popPose();
        
        // Floor boards detail - dark oak planks create board lines
        for (int i = 0; i < 5; i++) {
            poseStack.pushPose();
            poseStack.translate(0.625 + (i * 0.125), 0.5625, 0.0625);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.875F, darkOakSprite, packedLight);
            poseStack.popPose();
        }
    }
    
    /**
     * Render the short walls around the cargo bed
     */
    private void renderSideWalls(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkOakSprite = getSprite(DARK_OAK_PLANKS);
        
        // Wall slats from y 10 to y 16 at z=0 and z=15
        for (int i = 0; i < 6; i++) {
            poseStack.pushPose();
            poseStack.translate(0.6875 + (i * 0.09375), 0.625, 0.0);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.375F, 0.0625F, oakSprite, packedLight);
            poseStack.popPose();
            poseStack.pushPose();
            poseStack.translate(0.6875 + (i * 0.09375), 0.625, 0.9375);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.375F, 0.0625F, oakSprite, packedLight);
            poseStack.popPose();
        }
        
        // Top and middle rails along both walls
        poseStack.pushPose();
        poseStack.translate(0.625, 0.9375, 0.0);
        renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.0625F, darkOakSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.625, 0.9375, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.0625F, darkOakSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.625, 0.75, 0.0);
        renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.0625F, darkOakSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.625, 0.75, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.0625F, darkOakSprite, packedLight);
        poseStack.popPose();
        
        // Tailgate slats at x=20
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            poseStack.translate(1.25, 0.625, 0.125 + (i * 0.1875));
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.375F, 0.0625F, oakSprite, packedLight);
            poseStack.popPose();
        }
        
        // Top rail across tailgate
        poseStack.pushPose();
        poseStack.translate(1.25, 0.9375, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.875F, darkOakSprite, packedLight);
        poseStack.popPose();
        
        // Lower rail across tailgate
        poseStack.pushPose();
        poseStack.translate(1.25, 0.75, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.875F, darkOakSprite, packedLight);
        poseStack.popPose();
    }
    
    /**
     * Render corner posts for structural support
     */
    private void renderCornerPosts(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite strippedOakSprite = getSprite(STRIPPED_OAK_LOG);
        
        // Four corner posts
        poseStack.pushPose();
        poseStack.translate(0.625, 0.5625, 0.0);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.5F, 0.0625F, strippedOakSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.625, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.5F, 0.0625F, strippedOakSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(1.25, 0.5625, 0.0);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.5F, 0.0625F, strippedOakSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(1.25, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.5F, 0.0625F, strippedOakSprite, packedLight);
        poseStack.popPose();
    }
    
    /**
     * Render hay cargo load on the bed
     */
    private void renderHayLoad(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite haySprite = getSprite(HAY_BLOCK_SIDE);
        TextureAtlasSprite yellowWoolSprite = getSprite(YELLOW_WOOL);
        
        // Hay bales on the cargo bed
        poseStack.pushPose();
        // The bale starts 1 px above the floor (0.625 against 0.5625), so it rests on the floor
        // boards.
        poseStack.translate(0.6875, 0.625, 0.0625); // z=1
        renderTexturedBox(poseStack, consumer, 0.5625F, 0.25F, 0.875F, haySprite, packedLight);
        poseStack.popPose();
        
        // Additional hay on top (slightly smaller)
        poseStack.pushPose();
        // The top layer starts at y 0.875, 4 px above the bale's base, and is inset 1 px more in x
        // and z.
        poseStack.translate(0.75, 0.875, 0.125);
        renderTexturedBox(poseStack, consumer, 0.4375F, 0.0625F, 0.75F, yellowWoolSprite, packedLight);
        poseStack.popPose();
        
        // Three small tufts placed diagonally across the hay
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            poseStack.translate(0.75 + (i * 0.15), 0.875, 0.25 + (i * 0.1));
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.125F, 0.0625F, yellowWoolSprite, packedLight);
            poseStack.popPose();
        }
    }
    
    /**
     * Render metal braces and supports
     */
    private void renderMetalBraces(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite ironBlockSprite = getSprite(IRON_BLOCK);
        
        // Front brace at z=-1
        poseStack.pushPose();
        // The front and back braces are at z -1 px and 16 px, just outside the bed's z range, so
        // they frame it rather than overlap it.
        poseStack.translate(0.625, 0.5625, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.6875F, 0.03125F, 0.03125F, ironBlockSprite, packedLight);
        poseStack.popPose();
        
        // Back brace at z=16
        poseStack.pushPose();
        poseStack.translate(0.625, 0.5625, 1.0);
        renderTexturedBox(poseStack, consumer, 0.6875F, 0.03125F, 0.03125F, ironBlockSprite, packedLight);
        poseStack.popPose();
        
        // Side braces spanning the full depth
        poseStack.pushPose();
        // The side braces are at x 0.59375 (9.5 px) and 1.3125 (21 px), half a pixel and one pixel
        // outside the corner posts.
        poseStack.translate(0.59375, 0.5625, 0.0);
        renderTexturedBox(poseStack, consumer, 0.03125F, 0.03125F, 1.0F, ironBlockSprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(1.3125, 0.5625, 0.0);
        renderTexturedBox(poseStack, consumer, 0.03125F, 0.03125F, 1.0F, ironBlockSprite, packedLight);
        poseStack.popPose();
    }
}
