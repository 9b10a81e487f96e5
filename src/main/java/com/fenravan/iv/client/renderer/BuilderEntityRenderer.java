/*
 * Renders a builder with the shared arms-capable worker model and then adds the builder's progress
 * display on top. The constructor bakes the worker layer and passes it to the generic worker
 * renderer along with the builder's string identifiers.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.render.WorkerWithArmsModel;
import com.fenravan.iv.client.render.WorkerWithArmsRenderer;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Renders {@link BuilderEntity} with the worker model and adds the builder's
 * progress display via {@link BuilderProgressRenderer}.
 */
public class BuilderEntityRenderer extends WorkerWithArmsRenderer<BuilderEntity> {

    public BuilderEntityRenderer(EntityRendererProvider.Context ctx) {
        // The three strings are passed unchanged to the worker renderer, which decides how they
        // are used.
        super(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(ClientSetup.WORKER_LAYER)), "builder", "Baumeister", "mason");
    }

    @Override
    public void render(BuilderEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Runs after the worker is drawn and gets the same pose stack, buffers, light and partial
        // tick.
        BuilderProgressRenderer.render(entity, poseStack, buffer, packedLight, partialTicks);
    }

}
