/*
 * Draws the equipment of a seed-drilling cart by filling in the renderSpecificEquipment hook of
 * the HorseCartRenderer base. The hook calls six private part builders in turn. Each builder gets
 * atlas sprites through the inherited getSprite and emits boxes through renderTexturedBox. Sizes
 * and offsets are in block units, so 0.0625 is one sixteenth of a block. Every box sits inside its
 * own pushPose/popPose pair, so each part leaves the shared PoseStack as it found it, and the next
 * part's translations start from the same origin.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.HorseCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class HorseCartSeederRenderer extends HorseCartRenderer<HorseCartBlockEntity> {
    
    // Real Minecraft textures
    private static final ResourceLocation WHEAT_BLOCK = ResourceLocation.withDefaultNamespace("block/wheat_stage7");
    
    public HorseCartSeederRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
    
    /**
     * No builder depends on transforms left by an earlier one, because each pops every pose it
     * pushes. The order here only sets the sequence in which boxes reach the single consumer.
     */
    @Override
    protected void renderSpecificEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        renderSeedHopper(poseStack, consumer, light);
        renderSeedsInHopper(poseStack, consumer, light);
        renderDispenserTubes(poseStack, consumer, light);
        renderFurrowOpeners(poseStack, consumer, light);
        renderGearMechanism(poseStack, consumer, light);
        renderCoverPlates(poseStack, consumer, light);
    }
    
    private void renderSeedHopper(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite spruceSprite = getSprite(SPRUCE_PLANKS);
        
        // Central seed hopper base
        poseStack.pushPose();
        // The base spans x 0.625–1.125 and z 0.125–0.875. The four sloped walls below are placed
        // along these edges.
        poseStack.translate(0.625, 0.5625, 0.125);
        renderTexturedBox(poseStack, consumer, 0.5F, 0.0625F, 0.75F, spruceSprite, light);
        poseStack.popPose();
        
        // Hopper sides (sloped inward)
        poseStack.pushPose();
        poseStack.translate(0.625, 0.625, 0.0625);
        // The rotation pivots on the translated corner. The wall at z 0.875 uses +15 degrees to
        // mirror this one.
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.5F, 0.375F, 0.0625F, spruceSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.625, 0.625, 0.875);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.5F, 0.375F, 0.0625F, spruceSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.5625, 0.625, 0.125);
        // The side walls tilt about Z instead: +15 degrees at x 0.5625 and -15 degrees at x 1.125,
        // mirroring each other.
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.375F, 0.75F, spruceSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(1.125, 0.625, 0.125);
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.375F, 0.75F, spruceSprite, light);
        poseStack.popPose();
        
        // Hopper rim
        poseStack.pushPose();
        // The two rims sit at y 0.9375 on the z faces 0 and 0.9375, and each is 0.6875 long from x
        // 0.5.
        poseStack.translate(0.5, 0.9375, 0.0);
        renderTexturedBox(poseStack, consumer, 0.6875F, 0.0625F, 0.0625F, darkSprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.5, 0.9375, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.6875F, 0.0625F, 0.0625F, darkSprite, light);
        poseStack.popPose();
    }
    
    private void renderSeedsInHopper(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_WOOL);
        
        // Seed piles in hopper
        poseStack.pushPose();
        poseStack.translate(0.6875, 0.625, 0.1875);
        // The fill covers x 0.6875–1.0625 and z 0.1875–0.8125, inset 1/16 inside the base, and
        // rises to y 0.875.
        renderTexturedBox(poseStack, consumer, 0.375F, 0.25F, 0.625F, yellowSprite, light);
        poseStack.popPose();
        
        // Individual seeds
        for (int seedX = 0; seedX < 4; seedX++) {
            for (int seedZ = 0; seedZ < 3; seedZ++) {
                poseStack.pushPose();
                poseStack.translate(0.75 + seedX * 0.0625, 0.875, 0.3125 + seedZ * 0.125);
                renderTexturedBox(poseStack, consumer, 0.03125F, 0.03125F, 0.03125F, yellowSprite, light);
                poseStack.popPose();
            }
        }
    }
    
    private void renderDispenserTubes(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY_CONCRETE);
        
        // 6 dispenser tubes underneath
        float[] tubePositions = {0.1875F, 0.3125F, 0.4375F, 0.5625F, 0.6875F, 0.8125F};
        
        for (float tubePosition : tubePositions) {
            poseStack.pushPose();
            poseStack.translate(0.8125, 0.3125, tubePosition);
            renderTexturedBox(poseStack, consumer, 0.125F, 0.25F, 0.0625F, graySprite, light);
            poseStack.popPose();
            
            // Tube opening
            poseStack.pushPose();
            // The opening is centred on its tube. The tube's x range is 0.8125–0.9375 and the
            // opening's is 0.84375–0.90625. The 1/64 z shift centres a 1/32-deep box on a
            // 1/16-deep tube. Its y range of 0.25–0.3125 hangs it just below the tube.
            poseStack.translate(0.84375, 0.25, tubePosition + 0.015625);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.03125F, lightGraySprite, light);
            poseStack.popPose();
        }
    }
    
    private void renderFurrowOpeners(PoseStack poseStack, VertexConsumer consumer, int light) {
        // 6 plow discs for furrowing
        float[] discPositions = {0.1875F, 0.3125F, 0.4375F, 0.5625F, 0.6875F, 0.8125F};
        
        for (float discPosition : discPositions) {
            renderPlowDisc(poseStack, consumer, light, 0.9375F, 0.125F, discPosition);
        }
    }
    
    /**
     * The outer pushPose moves to the given centre and tilts the whole disc 15 degrees about X.
     * The blades and hub are then built in that tilted frame, and the final popPose undoes both.
     */
    private void renderPlowDisc(PoseStack poseStack, VertexConsumer consumer, int light, 
                               float posX, float posY, float posZ) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        
        // Main disc
        poseStack.pushPose();
        poseStack.translate(posX, posY, posZ);
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(15));
        
        // Disc blades
        for (int bladeIndex = 0; bladeIndex < 8; bladeIndex++) {
            poseStack.pushPose();
            // Eight steps of 45 degrees cover the full circle, and each blade turns about Z around
            // the disc centre.
            poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(bladeIndex * 45));
            // This shift comes after the rotation, so it centres the 1/32-wide blade on the spin
            // axis and the blades radiate from the middle, not from a corner.
            poseStack.translate(-0.015625, 0.0, -0.015625);
            renderTexturedBox(poseStack, consumer, 0.03125F, 0.125F, 0.03125F, graySprite, light);
            poseStack.popPose();
        }
        
        // Center hub
        poseStack.pushPose();
        // The -1/32 offset centres the 1/16 hub on x and z, while it still rises from y 0.
        poseStack.translate(-0.03125, 0.0, -0.03125);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, light);
        poseStack.popPose();
        
        poseStack.popPose();
    }
    
    private void renderGearMechanism(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // Main drive gear
        poseStack.pushPose();
        poseStack.translate(0.5, 0.4375, 0.4375);
        renderTexturedBox(poseStack, consumer, 0.125F, 0.125F, 0.125F, ironSprite, light);
        poseStack.popPose();
        
        // Gear teeth
        for (int toothIndex = 0; toothIndex < 8; toothIndex++) {
            poseStack.pushPose();
            // The gear box spans x 0.5–0.625 and y and z 0.4375–0.5625, so its centre is (0.5625,
            // 0.5, 0.5). Each tooth is rotated a further 45 degrees about X around that centre.
            // The -1/32 x and -1/64 z shifts centre the tooth on the axis, so it sticks out
            // 0.09375 along its rotated y.
            poseStack.translate(0.5625, 0.5, 0.5);
            poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(toothIndex * 45));
            poseStack.translate(-0.03125, 0.0, -0.015625);
            renderTexturedBox(poseStack, consumer, 0.0625F, 0.09375F, 0.03125F, graySprite, light);
            poseStack.popPose();
        }
        
        // Drive shaft
        poseStack.pushPose();
        // The shaft covers x 0.4375–0.5, ending on the gear's low-x face, and is centred on y and
        // z 0.5.
        poseStack.translate(0.4375, 0.46875, 0.46875);
        renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, light);
        poseStack.popPose();
    }
    
    private void renderCoverPlates(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // Angled cover plates
        float[] platePositions = {0.25F, 0.5F, 0.75F};
        
        for (float platePosition : platePositions) {
            poseStack.pushPose();
            // Subtracting 1/16 centres each 1/8-deep plate on its listed z, so 0.25 gives
            // 0.1875–0.3125. The -30 degree turn then pivots on the corner (1.0625, 0.0625).
            poseStack.translate(1.0625, 0.0625, platePosition - 0.0625);
            poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-30));
            renderTexturedBox(poseStack, consumer, 0.1875F, 0.0625F, 0.125F, graySprite, light);
            poseStack.popPose();
        }
    }
}
