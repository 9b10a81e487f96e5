/*
 * Draws the block entity's slot items lying flat on a long restaurant table top. render turns the
 * pose about the block centre to match the FACING property, then calls renderItemInSlot for each
 * non-empty slot. Each of those calls pushes and pops its own pose, so one item's offset, tilt and
 * scale never carry into the next.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.RestaurantTableLongBlock;
import com.fenravan.iv.world.level.block.entity.RestaurantTableLongBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class RestaurantTableLongRenderer implements BlockEntityRenderer<RestaurantTableLongBlockEntity> {
    private final ItemRenderer itemRenderer;
    
    /**
     * Block-space height of the table top; items are drawn 0.05 above it, at y 0.925.
     */
    private static final float TABLE_TOP_Y = 0.875f;
    private static final float ITEM_SCALE = 0.35f;
    
    /**
     * The provider context is unused; the item renderer comes from the client singleton and is
     * kept for every later frame.
     */
    public RestaurantTableLongRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }
    
    @Override
    public void render(RestaurantTableLongBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                      MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        
        // Returns before reading state or touching the pose stack, so nothing is pushed for a null
        // or removed entity.
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }
        
        BlockState blockState = blockEntity.getBlockState();
        Direction facing = blockState.getValue(RestaurantTableLongBlock.FACING);
        
        float rotation = facing.toYRot();
        
        poseStack.pushPose();
        
        // Translate, rotate, translate back spins about the block centre instead of its corner;
        // the angle is the negative of toYRot, so a NORTH table (180) turns by -180 degrees.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-rotation));
        poseStack.translate(-0.5, 0.0, -0.5);
        
        for (int slot = 0; slot < blockEntity.getSlotCount(); slot++) {
            ItemStack stack = blockEntity.getItemInSlot(slot);
            if (!stack.isEmpty()) {
                renderItemInSlot(blockEntity, poseStack, bufferSource, combinedLight, combinedOverlay, slot, stack);
            }
        }
        
        poseStack.popPose();
    }
    
    private void renderItemInSlot(RestaurantTableLongBlockEntity blockEntity, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int combinedLight, int combinedOverlay,
                                 int slot, ItemStack stack) {
        poseStack.pushPose();
        
        // Slots form a 2x2 grid: odd slots on the right, slots 2 and up at the back
        boolean isRight = (slot % 2) == 1;
        boolean isBack = slot >= 2;
        
        // Example: slot 3 is right and back, giving (0.70, 0.70), while slot 0 sits at (0.30,
        // 0.30); slots past 3 would reuse the back positions, alternating sides.
        float xOffset = isRight ? 0.70f : 0.30f;
        float zOffset = isBack ? 0.70f : 0.30f;
        
        poseStack.translate(xOffset, TABLE_TOP_Y + 0.05, zOffset);
        // The 90 degree X turn lays the item flat, and the Z turn fans the slots out: slot 0 at
        // -22.5, 1 at -7.5, 2 at 7.5 and 3 at 22.5 degrees.
        poseStack.mulPose(Axis.XP.rotationDegrees(90));
        poseStack.mulPose(Axis.ZP.rotationDegrees(slot * 15 - 22.5f));
        
        poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        
        // FIXED display context with seed 0 draws the item as a static model in the current pose.
        this.itemRenderer.renderStatic(
            stack, 
            ItemDisplayContext.FIXED, 
            combinedLight, 
            combinedOverlay, 
            poseStack, 
            bufferSource, 
            blockEntity.getLevel(), 
            0
        );
        
        poseStack.popPose();
    }
    
    @Override
    public int getViewDistance() {
        // View distance in blocks for this renderer.
        return 48;
    }
}
