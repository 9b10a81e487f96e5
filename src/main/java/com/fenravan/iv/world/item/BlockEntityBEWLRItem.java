/*
 * Block item that draws its hand and inventory preview by running a block entity renderer on a
 * detached block entity. initializeClient registers an extension whose renderer is built on first
 * request and then reused. That renderer in turn builds one preview block entity at BlockPos.ZERO
 * from the block's default state on its first draw. Each draw pushes a pose, scales only in the
 * GUI context, hands the preview to the block entity render dispatcher and pops the pose again.
 */
package com.fenravan.iv.world.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Block item whose preview is drawn by the block entity's own renderer, so blocks with a custom
 * block entity model look the same in hand and in the GUI as placed. The GUI scale fits large
 * multi-block models into the slot.
 */
public class BlockEntityBEWLRItem extends BlockItem {
    /**
     * This is held as a supplier, so the block entity type is only looked up when the first
     * preview is built, not when the item is constructed.
     */
    private final Supplier<? extends BlockEntityType<?>> blockEntityType;
    /**
     * A uniform scale that is applied only in the GUI context. For example, 0.5 halves the model
     * around the slot centre, and values above 1 enlarge it.
     */
    private final float guiScale;

    public BlockEntityBEWLRItem(Block block, Item.Properties properties,
                                Supplier<? extends BlockEntityType<?>> blockEntityType, float guiScale) {
        super(block, properties);
        this.blockEntityType = blockEntityType;
        this.guiScale = guiScale;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built once per extension and cached, so the preview block entity inside it is
                // also kept across frames instead of being recreated on every draw.
                if (renderer == null) {
                    renderer = new BlockEntityWithoutLevelRenderer(
                            Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                            Minecraft.getInstance().getEntityModels()) {
                        // One preview block entity per item, built on first draw.
                        private BlockEntity preview;

                        @Override
                        public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                                                 MultiBufferSource buffer, int packedLight, int packedOverlay) {
                            if (preview == null) {
                                preview = blockEntityType.get().create(BlockPos.ZERO, getBlock().defaultBlockState());
                                // If create yields null, nothing is drawn. Since preview stays
                                // null, the next draw tries again.
                                if (preview == null) return;
                            }
                            poseStack.pushPose();
                            if (displayContext == ItemDisplayContext.GUI) {
                                // Scale about the slot centre.
                                poseStack.translate(0.5, 0.5, 0.5);
                                // Translate, scale, then translate back, so the scaling happens
                                // about (0.5, 0.5, 0.5) and the model stays centred. With guiScale
                                // 0.5, the corner (0, 0, 0) maps to 0.5 + 0.5 × (0 − 0.5) = 0.25
                                // on each axis.
                                poseStack.scale(guiScale, guiScale, guiScale);
                                poseStack.translate(-0.5, -0.5, -0.5);
                            }
                            Minecraft.getInstance().getBlockEntityRenderDispatcher()
                                    .renderItem(preview, poseStack, buffer, packedLight, packedOverlay);
                            // Popping restores the caller's pose, so the GUI scaling does not
                            // carry over into whatever is rendered next.
                            poseStack.popPose();
                        }
                    };
                }
                return renderer;
            }
        });
    }
}
