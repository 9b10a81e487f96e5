/*
 * Plugs refugees into the mob renderer pipeline with a worker model baked from ClientSetup's
 * WORKER_LAYER. The texture lookup ignores the entity, so every refugee looks identical.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.render.WorkerWithArmsModel;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.RefugeeEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a refugee with the shared worker model and the plain villager texture.
 */
public class RefugeeEntityRenderer extends MobRenderer<RefugeeEntity, WorkerWithArmsModel<RefugeeEntity>> {
    private static final ResourceLocation TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public RefugeeEntityRenderer(EntityRendererProvider.Context context) {
        // The 0.5f is the shadow radius passed to MobRenderer.
        super(context, new WorkerWithArmsModel<>(context.bakeLayer(ClientSetup.WORKER_LAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(RefugeeEntity entity) {
        // The same constant is returned for any entity, so per-entity state never changes the
        // skin.
        return TEXTURE;
    }
}
