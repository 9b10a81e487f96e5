package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Spawn egg item rendered through a BEWLR (BlockEntityWithoutLevelRenderer).
 * The renderer to use is passed via the constructor.
 */
public class BEWLRSpawnEggItem extends DeferredSpawnEggItem {

    /**
     * Passed on every item render so the shared renderer knows what to draw for this egg.
     */
    private final ModItemBEWLR.RenderType3D renderType;

    /**
     * Create a BEWLR spawn egg with the specified renderer.
     *
     * @param type The entity type supplier
     * @param backgroundColor Primary spawn egg color
     * @param highlightColor Secondary spawn egg color
     * @param properties Item properties
     * @param renderType Which renderer to use
     */
    public BEWLRSpawnEggItem(
            Supplier<? extends EntityType<? extends Mob>> type,
            int backgroundColor,
            int highlightColor,
            Item.Properties properties,
            ModItemBEWLR.RenderType3D renderType) {
        super(type, backgroundColor, highlightColor, properties);
        this.renderType = renderType;
    }

    /**
     * Create a BEWLR spawn egg with the specified renderer (DeferredHolder version).
     *
     * @param type The entity type holder
     * @param backgroundColor Primary spawn egg color
     * @param highlightColor Secondary spawn egg color
     * @param properties Item properties
     * @param renderType Which renderer to use
     */
    public BEWLRSpawnEggItem(
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
            int backgroundColor,
            int highlightColor,
            Item.Properties properties,
            ModItemBEWLR.RenderType3D renderType) {
        // The holder is resolved lazily through get, so the entity type need not exist yet when
        // the item is built.
        super(type::get, backgroundColor, highlightColor, properties);
        this.renderType = renderType;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // A new renderer is created on each getCustomRenderer call, and its drawing goes
                // to the shared ModItemBEWLR instance.
                return new BlockEntityWithoutLevelRenderer(
                        Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                        Minecraft.getInstance().getEntityModels()) {

                    @Override
                    public void renderByItem(
                            ItemStack stack,
                            ItemDisplayContext displayContext,
                            PoseStack poseStack,
                            MultiBufferSource buffer,
                            int packedLight,
                            int packedOverlay) {

                        ModItemBEWLR.getInstance().renderByType(
                                stack, displayContext, poseStack, buffer,
                                packedLight, packedOverlay, renderType);
                    }
                };
            }
        });
    }
}
