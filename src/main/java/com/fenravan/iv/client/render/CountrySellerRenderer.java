/*
 * Renders the country seller with the shared worker model from the worker layer and the vanilla
 * farmer texture, so every seller looks the same.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.CountrySellerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the country seller with the shared worker model in the farmer's clothes.
 */
public class CountrySellerRenderer extends MobRenderer<CountrySellerEntity, WorkerWithArmsModel<CountrySellerEntity>> {
    /**
     * Lives in the vanilla minecraft namespace, not this mod's.
     */
    private static final ResourceLocation TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/entity/villager/profession/farmer.png");

    public CountrySellerRenderer(EntityRendererProvider.Context context) {
        // The baked worker layer must provide the parts that WorkerWithArmsModel looks up; 0.5f is
        // the shadow radius.
        super(context, new WorkerWithArmsModel<>(context.bakeLayer(ClientSetup.WORKER_LAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(CountrySellerEntity entity) {
        return TEXTURE;
    }
}
