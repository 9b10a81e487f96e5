/*
 * Draws a wall key holder: an iron hook made of two tubes, plus the held item when it is a key
 * ring or a cell key. render turns the pose about the block centre by FACING and builds the hook
 * near the back face. It then pops back to the centred pose and hangs the item in front of the
 * hook. All geometry and sprite lookups go through the ModItemBEWLR instance.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.KeyHolderBlock;
import com.fenravan.iv.world.level.block.entity.KeyHolderBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class KeyHolderRenderer implements BlockEntityRenderer<KeyHolderBlockEntity> {

    public KeyHolderRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(KeyHolderBlockEntity be, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Direction dir = be.getBlockState().getValue(KeyHolderBlock.FACING);

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);

        // UP and DOWN match no case and keep 0, the same as SOUTH.
        float rotY = 0;
        switch(dir) {
            case NORTH: rotY = 180; break;
            case SOUTH: rotY = 0; break;
            case WEST: rotY = 90; break;
            case EAST: rotY = 270; break;
        }
        poseStack.mulPose(Axis.YP.rotationDegrees(rotY));

        // Renders the "T" shaped hook from tube meshes
        poseStack.pushPose();
        // An offset of 0.42 from the centre puts the hook's base 0.08 from the block's edge in the
        // turned frame.
        poseStack.translate(0.0, 0.1, 0.42);
        
        var solidBuffer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite iron = ModItemBEWLR.getInstance().getSprite(ResourceLocation.withDefaultNamespace("block/iron_block"));
        
        // 1. Rod mounting to wall
        ModItemBEWLR.getInstance().renderTube(poseStack, solidBuffer, iron, 0.015f, 0.08f, 8, combinedLight, combinedOverlay);
        
        // 2. Crossbar
        poseStack.translate(0.0, 0.0, 0.08);
        // Turns the second tube 90 degrees to the rod so the two form a T.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        ModItemBEWLR.getInstance().renderTube(poseStack, solidBuffer, iron, 0.015f, 0.03f, 8, combinedLight, combinedOverlay);
        // Popping here drops the hook offsets, so the item is placed from the centred, turned
        // pose.
        poseStack.popPose();

        ItemStack item = be.getItem();
        if (!item.isEmpty()) {
            poseStack.pushPose();
            // Hang the item
            poseStack.translate(0.0, 0.08, 0.46);

            // Use the Geometric 3D API for the hanging holder item
            if (item.getItem() == ModItems.KEY_RING.get()) {
                // The key ring receives the whole buffer source, while the single key draws into
                // the cutout buffer. Any other item draws nothing.
                ModItemBEWLR.getInstance().renderKeyRing(item, poseStack, buffer, combinedLight, combinedOverlay);
            } else if (item.getItem() == ModItems.CELL_KEY.get()) {
                poseStack.mulPose(Axis.XP.rotationDegrees(85)); // Lies back
                TextureAtlasSprite gold = ModItemBEWLR.getInstance().getSprite(ResourceLocation.withDefaultNamespace("block/gold_block"));
                ModItemBEWLR.getInstance().renderSingleKey(poseStack, solidBuffer, gold, combinedLight, combinedOverlay);
            }
            
            poseStack.popPose();
        }

        poseStack.popPose();
    }
}
