/*
 * Renders a sink block entity from one mesh, cached per block position and built only when the
 * cache flags a rebuild. render turns the pose from the north-facing model to the block's facing,
 * draws the mesh with a single white sprite in the solid layer, and restores the pose.
 * clearCachedMeshes forwards to CachedMeshRenderer.clearAll.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.SinkBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Wash basin on a pedestal with tap and spout.
 */
public class SinkRenderer implements BlockEntityRenderer<SinkBlockEntity> {
    /**
     * This is the cache key prefix combined with the block position.
     */
    private static final String RENDERER_NAME = "Sink";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    /**
     * The context is not used.
     */
    public SinkRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Drops the cached meshes, e.g. after a resource reload. */
    public static void clearCachedMeshes() {
        // ShowerRenderer and ToiletRenderer expose the same method calling the same clearAll.
        CachedMeshRenderer.clearAll();
    }

    @Override
    public void render(SinkBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // Worked examples: NORTH gives 0°, SOUTH 180°, EAST −90° and WEST 90°.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // The pedestal spans y 0 to 0.7, and the basin floor rests on it from 0.7 to 0.74.
            b.boxShaded(0.38f, 0f, 0.6f, 0.62f, 0.7f, 0.84f, 0.93f, 0.93f, 0.95f, 1f);
            b.boxShaded(0.12f, 0.7f, 0.4f, 0.88f, 0.74f, 0.95f, 0.95f, 0.95f, 0.97f, 1f);
            // These four thin boxes form the basin rim up to y 0.86, two along x and two along z.
            b.boxShaded(0.12f, 0.74f, 0.4f, 0.16f, 0.86f, 0.95f, 0.95f, 0.95f, 0.97f, 1f);
            b.boxShaded(0.84f, 0.74f, 0.4f, 0.88f, 0.86f, 0.95f, 0.95f, 0.95f, 0.97f, 1f);
            b.boxShaded(0.12f, 0.74f, 0.4f, 0.88f, 0.86f, 0.44f, 0.95f, 0.95f, 0.97f, 1f);
            b.boxShaded(0.12f, 0.74f, 0.91f, 0.88f, 0.86f, 0.95f, 0.95f, 0.95f, 0.97f, 1f);
            // The tap pipe rises from the rim height, and the spout and handle follow; all of it
            // stays near the back of the block at z 0.85 to 0.91.
            b.cylinderY(0.86f, 1.0f, 0.5f, 0.88f, 0.02f);
            b.cylinderZ(0.7f, 0.88f, 0.5f, 1.0f, 0.018f);
            b.boxShaded(0.46f, 1.02f, 0.85f, 0.54f, 1.04f, 0.91f, 0.75f, 0.75f, 0.78f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // This restores the pose pushed at the start of render.
        ps.popPose();
    }
}
