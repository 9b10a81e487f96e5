/*
 * Draws a horse cart's plow attachment out of textured boxes, as the equipment step that the base
 * HorseCartRenderer reaches through renderSpecificEquipment. That hook runs seven private part
 * methods one after another. For every box, each part method pushes the pose stack, translates to
 * the part's spot, sometimes rotates, draws with renderTexturedBox and pops. The only shared state
 * is the pose stack and vertex consumer passed in. Because each push is matched by a pop, every
 * box starts from the transform the base renderer set up.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.HorseCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Horse Cart Plow Renderer
 * 
 * Extends the base HorseCartRenderer to add renderSpecificEquipment()
 * for:
 * - Plow mount bracket
 * - Plow beam with bracing
 * - Cutting blade/share
 * - Moldboards
 * - Plow handles with grips
 * - Chain hook
 */
public class HorseCartPlowRenderer extends HorseCartRenderer<HorseCartBlockEntity> {

    /**
     * Holds no state of its own and hands the renderer context straight to the base class.
     */
    public HorseCartPlowRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Hook called by the base renderer with its pose stack, consumer and light value. Since no
     * part method leaves the stack changed, reordering these calls moves no part; it only changes
     * the order boxes reach the consumer.
     */
    @Override
    protected void renderSpecificEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        renderPlowMount(poseStack, consumer, light);
        renderPlowBeam(poseStack, consumer, light);
        renderPlowBlade(poseStack, consumer, light);
        renderPlowHandles(poseStack, consumer, light);
        renderMoldboards(poseStack, consumer, light);
        renderPlowShare(poseStack, consumer, light);
        renderChainHook(poseStack, consumer, light);
    }

    private void renderPlowMount(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        
        // Plow mount bracket
        poseStack.pushPose();
        // Offsets here and below are multiples of 0.0625 (1/16) in the space the base renderer's
        // pose stack is in at this point.
        poseStack.translate(0.75, 0.4375, 0.25);
        renderTexturedBox(poseStack, consumer, 0.25f, 0.25f, 0.5f, darkSprite, light);
        poseStack.popPose();
        
        // Mount pins
        poseStack.pushPose();
        // The pin is 0.0625 in from the bracket on x. Its y of 0.6875 is the bracket's y of 0.4375
        // plus the bracket's second size of 0.25, so the pin starts where that size ends.
        poseStack.translate(0.8125, 0.6875, 0.375);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.1875f, 0.25f, logSprite, light);
        poseStack.popPose();
    }

    private void renderPlowBeam(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        
        // Main plow beam
        poseStack.pushPose();
        poseStack.translate(0.8125, 0.0, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.4375f, 0.125f, logSprite, light);
        poseStack.popPose();
        
        // Angled beam section
        poseStack.pushPose();
        poseStack.translate(0.875, 0.0625, 0.375);
        // Rotating after translating turns the box about the translated point, not the stack's
        // origin, so the tilt does not shift where the segment is anchored.
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-22.5f));
        renderTexturedBox(poseStack, consumer, 0.125f, 0.5f, 0.25f, logSprite, light);
        poseStack.popPose();
        
        // Bracing brackets
        poseStack.pushPose();
        poseStack.translate(1.0, 0.125, 0.375);
        // Twice the tilt of the angled beam section, with a thinner first size of 0.0625.
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-45f));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.25f, darkSprite, light);
        poseStack.popPose();
    }

    private void renderPlowBlade(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        
        // Main cutting blade
        poseStack.pushPose();
        poseStack.translate(0.9375, -0.0625, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.0625f, 0.375f, ironSprite, light);
        poseStack.popPose();
        
        // Blade edge - angled
        poseStack.pushPose();
        // The x of 1.4375 is the main blade's x of 0.9375 plus its first size of 0.5, so the
        // angled edge begins where the blade's first size ends.
        poseStack.translate(1.4375, -0.125, 0.375);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(15f));
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.25f, ironSprite, light);
        poseStack.popPose();
        
        // Side wings
        poseStack.pushPose();
        poseStack.translate(0.875, 0.0, 0.4375);
        // Unlike the blade edge, this wing tilts about Z, the same axis as the beam pieces.
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-30f));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();
    }

    private void renderPlowHandles(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite brownSprite = getSprite(BROWN_WOOL);
        
        // Left plow handle
        poseStack.pushPose();
        poseStack.translate(0.6875, 0.6875, 0.25);
        // Both handles use the same -30 degree tilt and differ only in z (0.25 versus 0.6875), so
        // changing one without the other breaks the match between them.
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-30f));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, oakSprite, light);
        poseStack.popPose();
        
        // Right plow handle
        poseStack.pushPose();
        poseStack.translate(0.6875, 0.6875, 0.6875);
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-30f));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, oakSprite, light);
        poseStack.popPose();
        
        // Left grip
        poseStack.pushPose();
        // Grips are not rotated, so their placement is set only by these offsets and is not
        // derived from the handles' tilt.
        poseStack.translate(0.4375, 1.0625, 0.1875);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, brownSprite, light);
        poseStack.popPose();
        
        // Right grip
        poseStack.pushPose();
        poseStack.translate(0.4375, 1.0625, 0.6875);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, brownSprite, light);
        poseStack.popPose();
    }

    private void renderMoldboards(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // Left moldboard
        poseStack.pushPose();
        poseStack.translate(1.0, 0.0, 0.1875);
        // The two moldboards mirror each other: opposite X rotations of -30 and 30 at z 0.1875 and
        // 0.75.
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-30f));
        renderTexturedBox(poseStack, consumer, 0.375f, 0.25f, 0.0625f, graySprite, light);
        poseStack.popPose();
        
        // Right moldboard
        poseStack.pushPose();
        poseStack.translate(1.0, 0.0, 0.75);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(30f));
        renderTexturedBox(poseStack, consumer, 0.375f, 0.25f, 0.0625f, graySprite, light);
        poseStack.popPose();
        
        // Left outer wing
        poseStack.pushPose();
        poseStack.translate(1.0625, 0.0625, 0.125);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-45f));
        // With two mulPose calls, the later one acts on the box first. The box is tilted -15
        // degrees about Z, then the result is turned about X.
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-15f));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.1875f, 0.0625f, graySprite, light);
        poseStack.popPose();
        
        // Right outer wing
        poseStack.pushPose();
        poseStack.translate(1.0625, 0.0625, 0.8125);
        // Mirrors the left wing: the X angle flips sign while the Z tilt of -15 stays the same.
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(45f));
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-15f));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.1875f, 0.0625f, graySprite, light);
        poseStack.popPose();
    }

    private void renderPlowShare(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        
        // Point of the share
        poseStack.pushPose();
        poseStack.translate(1.375, -0.125, 0.4375);
        // The only Y rotation in this renderer; it turns the share point 45 degrees about the
        // vertical axis.
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(45f));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();
        
        // Center point
        poseStack.pushPose();
        // Sits at x 1.5, just past the blade edge's x of 1.4375.
        poseStack.translate(1.5, -0.0625, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();
    }

    private void renderChainHook(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // Hook attachment point
        poseStack.pushPose();
        poseStack.translate(0.8125, 0.875, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();
        
        // Hook bracket
        poseStack.pushPose();
        // The bracket's x of 0.6875 plus its first size of 0.125 reaches 0.8125, the attachment
        // point's x.
        poseStack.translate(0.6875, 0.8125, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();
        
        // Chain links (decorative)
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            // The z of 0.46875 plus half the link's third size of 0.0625 gives 0.5, the same
            // centre as the hook pieces at z 0.4375 with a third size of 0.125.
            poseStack.translate(0.5 - (i * 0.0625), 0.8125, 0.46875);
            renderTexturedBox(poseStack, consumer, 0.03125f, 0.0625f, 0.0625f, graySprite, light);
            poseStack.popPose();
        }
    }
}
