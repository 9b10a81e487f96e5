/*
 * Renders a toilet block entity from one mesh, cached per block position and built only when the
 * cache flags a rebuild. render turns the north-facing model to the block's facing about the block
 * centre, draws the mesh with a white sprite in the solid layer, and restores the pose.
 * clearCachedMeshes forwards to CachedMeshRenderer.clearAll, like the shower and sink renderers.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.ToiletBlockEntity;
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
 * Toilet: pedestal, bowl with seat ring and the cistern against the wall.
 */
public class ToiletRenderer implements BlockEntityRenderer<ToiletBlockEntity> {
    /**
     * This is the cache key prefix combined with the block position.
     */
    private static final String RENDERER_NAME = "Toilet";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    /**
     * The context is not used.
     */
    public ToiletRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Drops the cached meshes, e.g. after a resource reload. */
    public static void clearCachedMeshes() {
        CachedMeshRenderer.clearAll();
    }

    @Override
    public void render(ToiletBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // The stack builds upward: pedestal to y 0.3, bowl to 0.42, then a slightly inset seat
            // ring to 0.45.
            b.boxShaded(0.35f, 0f, 0.3f, 0.65f, 0.3f, 0.75f, 0.95f, 0.95f, 0.97f, 1f);
            b.boxShaded(0.25f, 0.3f, 0.15f, 0.75f, 0.42f, 0.8f, 0.96f, 0.96f, 0.98f, 1f);
            b.boxShaded(0.28f, 0.42f, 0.18f, 0.72f, 0.45f, 0.77f, 0.9f, 0.9f, 0.92f, 1f);
            // The cistern sits at the high-z end (z 0.78 to 0.98) from the seat height up to 0.95.
            // The small box on the next line lies on its top.
            b.boxShaded(0.22f, 0.45f, 0.78f, 0.78f, 0.95f, 0.98f, 0.95f, 0.95f, 0.97f, 1f);
            b.boxShaded(0.44f, 0.95f, 0.86f, 0.56f, 0.98f, 0.9f, 0.7f, 0.7f, 0.72f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // This restores the pose pushed at the start of render.
        ps.popPose();
    }
}
