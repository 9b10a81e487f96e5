/*
 * Item whose 3D look comes from the shared ModItemBEWLR. Its client extension returns a renderer
 * that forwards every renderByItem call, together with the stored render type, to
 * ModItemBEWLR.getInstance().renderByType. The item keeps no state beyond that render type.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Plain item (food when its properties say so) drawn in 3D by the shared ModItemBEWLR under the
 * given render type.
 */
public class FoodBEWLRItem extends Item {
    /**
     * Fixed at construction and passed unchanged to renderByType on every draw.
     */
    private final ModItemBEWLR.RenderType3D renderType;

    public FoodBEWLRItem(Item.Properties properties, ModItemBEWLR.RenderType3D renderType) {
        super(properties);
        this.renderType = renderType;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // A new wrapper is built on each getCustomRenderer call. It holds no fields of its
                // own, so all drawing work happens in the singleton.
                return new BlockEntityWithoutLevelRenderer(
                        Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                        Minecraft.getInstance().getEntityModels()) {
                    @Override
                    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
                        ModItemBEWLR.getInstance().renderByType(
                                stack, displayContext, poseStack, buffer, packedLight, packedOverlay, renderType);
                    }
                };
            }
        });
    }
}
