/*
 * Draws a thrown-block entity as a full block model that is shrunk to 80% and tumbles about two
 * axes. The block to draw is taken from the entity's block id string. render builds the pose:
 * scale, then centre the block on the entity's position, then spin it around a pivot inside the
 * block. It draws the block, pops that pose, and hands off to the base renderer.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ThrownBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ThrownBlockRenderer extends EntityRenderer<ThrownBlockEntity> {
    private final BlockRenderDispatcher blockRenderer;

    public ThrownBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
        // A shadow radius of half a block matches the footprint of the scaled block fairly
        // closely.
        this.shadowRadius = 0.5F;
    }

    @Override
    public void render(ThrownBlockEntity entity, float entityYaw, float partialTick, 
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        
        poseStack.pushPose();
        
        // Get the block state
        BlockState blockState = getBlockState(entity);
        
        // Scale the block down a bit
        poseStack.scale(0.8F, 0.8F, 0.8F);
        // Applied after the scale, this shift moves the block's unit cube so that the cube's
        // horizontal centre sits on the entity's position.
        poseStack.translate(-0.5, 0.0, -0.5);
        
        // Spin the block around its center
        float rotation = entity.getRotation() + partialTick * 15.0F;
        // The rotation has to run about a point inside the block, not its corner. So the pose is
        // moved to (0.5, 0.4, 0.5), rotated, then moved back.
        poseStack.translate(0.5, 0.4, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        // The X-axis spin runs at 0.7 of the Y-axis rate, so the block tumbles instead of only
        // turning flat.
        poseStack.mulPose(Axis.XP.rotationDegrees(rotation * 0.7F));
        poseStack.translate(-0.5, -0.4, -0.5);
        
        // Render the block
        blockRenderer.renderSingleBlock(blockState, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
        
        poseStack.popPose();

        // Called after popPose, so anything the base renderer draws uses the entity's unscaled,
        // unrotated pose.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private BlockState getBlockState(ThrownBlockEntity entity) {
        String blockId = entity.getBlockId();
        try {
            ResourceLocation loc = ResourceLocation.parse(blockId);
            return BuiltInRegistries.BLOCK.get(loc).defaultBlockState();
        } catch (Exception e) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownBlockEntity entity) {
        // Block models sample their textures from the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }

}
