/*
 * Draws an artist worker with two extra passes over its model: a vanilla villager type skin, then
 * a vanilla profession skin, each added as a render layer. Each layer swaps only the texture and
 * redraws the parent model, so the look comes from stacking textures on the same geometry.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.world.entity.ArtistEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class ArtistRenderer extends UniversalWorkerRenderer<ArtistEntity> {

    private static final ResourceLocation PROFESSION_TEXTURE = ResourceLocation.withDefaultNamespace(
        "textures/entity/villager/profession/mason.png");
    private static final ResourceLocation TYPE_TEXTURE = ResourceLocation.withDefaultNamespace(
        "textures/entity/villager/type/plains.png");

    public ArtistRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "artist", "Künstler");
        // Layers run in the order they are added, so the type texture is drawn first and the
        // profession texture lands on top of it wherever both cover the same spot.
        addLayer(new OverlayLayer(this, TYPE_TEXTURE));
        addLayer(new OverlayLayer(this, PROFESSION_TEXTURE));
    }

    private static final class OverlayLayer
            extends RenderLayer<ArtistEntity, WorkerWithArmsModel<ArtistEntity>> {
        private final ResourceLocation texture;

        OverlayLayer(ArtistRenderer renderer, ResourceLocation texture) {
            super(renderer);
            this.texture = texture;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                           ArtistEntity entity,
                           float limbSwing, float limbSwingAmount,
                           float partialTicks, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // Cutout drops fully transparent texels, so only painted parts of an overlay hide what
            // lies below; no-cull keeps back faces visible.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
            getParentModel().renderToBuffer(poseStack, consumer, packedLight,
                OverlayTexture.NO_OVERLAY);
        }
    }
}
