/*
 * Renders Albert with the shared worker model from the worker layer and the vanilla librarian
 * texture; the texture never changes with state.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.render.WorkerWithArmsModel;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.AlbertEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders Albert, the guide, with the shared worker model in the librarian's robe.
 */
public class AlbertEntityRenderer extends MobRenderer<AlbertEntity, WorkerWithArmsModel<AlbertEntity>> {
    /**
     * Lives in the vanilla minecraft namespace, not this mod's.
     */
    private static final ResourceLocation TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/entity/villager/profession/librarian.png");

    public AlbertEntityRenderer(EntityRendererProvider.Context context) {
        // The baked worker layer must provide the parts WorkerWithArmsModel looks up; 0.5f is the
        // shadow radius.
        super(context, new WorkerWithArmsModel<>(context.bakeLayer(ClientSetup.WORKER_LAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(AlbertEntity entity) {
        return TEXTURE;
    }
}
