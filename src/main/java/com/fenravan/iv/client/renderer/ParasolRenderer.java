/*
 * Draws a parasol block entity as a pole and an eight-panel conical canopy whose panels alternate
 * red and near-white. The geometry is built once into a mesh cached by renderer name and block
 * position. Later frames only replay it with the white wool sprite in the solid layer. The canopy
 * reaches 1.3 from the block centre, so it extends past the block's own bounds on every side.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.ParasolBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Beach parasol: pole and a striped canopy of eight panels.
 */
public class ParasolRenderer implements BlockEntityRenderer<ParasolBlockEntity> {
    /**
     * Cache key prefix for CachedMeshRenderer; together with the block position it selects this
     * block's mesh.
     */
    private static final String RENDERER_NAME = "Parasol";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_wool");

    /**
     * The context is unused; everything drawn comes from fixed geometry and the mesh cache.
     */
    public ParasolRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(ParasolBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        // The geometry does not depend on block state, so it is built only when the cache reports
        // the mesh needs building.
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // The pole's top at 2.3 stays just under the canopy apex at y 2.4.
            b.cylinderY(0.0f, 2.3f, 0.5f, 0.5f, 0.03f);
            // Panel k runs from the apex (0.5, 2.4, 0.5) down to two rim points at angles kπ/4 and
            // (k-1)π/4 on a circle of radius 1.3 at y 2.05. Its last two corners coincide, so each
            // quad is a triangle. Panel 1, for example, spans rim points (1.8, 2.05, 0.5) and
            // about (1.419, 2.05, 1.419). All panels share normal (0, 1, 0). Odd panels take
            // colour (0.9, 0.2, 0.2) and even ones (0.95, 0.95, 0.95).
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(1 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(1 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(0 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(0 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(0 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(0 * Math.PI / 4), 0f, 1f, 0f, 0.9f, 0.2f, 0.2f, 1f);
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(2 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(2 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(1 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(1 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(1 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(1 * Math.PI / 4), 0f, 1f, 0f, 0.95f, 0.95f, 0.95f, 1f);
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(3 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(3 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(2 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(2 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(2 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(2 * Math.PI / 4), 0f, 1f, 0f, 0.9f, 0.2f, 0.2f, 1f);
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(4 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(4 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(3 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(3 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(3 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(3 * Math.PI / 4), 0f, 1f, 0f, 0.95f, 0.95f, 0.95f, 1f);
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(5 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(5 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(4 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(4 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(4 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(4 * Math.PI / 4), 0f, 1f, 0f, 0.9f, 0.2f, 0.2f, 1f);
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(6 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(6 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(5 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(5 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(5 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(5 * Math.PI / 4), 0f, 1f, 0f, 0.95f, 0.95f, 0.95f, 1f);
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(7 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(7 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(6 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(6 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(6 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(6 * Math.PI / 4), 0f, 1f, 0f, 0.9f, 0.2f, 0.2f, 1f);
            // The angle 8π/4 lands back on the rim point of angle 0, up to rounding, so the last
            // panel closes against the first without a gap.
            b.quadColored(0.5f, 2.4f, 0.5f, 0.5f + 1.3f * (float) Math.cos(8 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(8 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(7 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(7 * Math.PI / 4), 0.5f + 1.3f * (float) Math.cos(7 * Math.PI / 4), 2.05f, 0.5f + 1.3f * (float) Math.sin(7 * Math.PI / 4), 0f, 1f, 0f, 0.95f, 0.95f, 0.95f, 1f);
            body.endBuild();
        }
        // Replayed every frame, whether the mesh was just built or taken from the cache.
        body.render(ps, vc, sprite, light, overlay);
        ps.popPose();
    }
}
