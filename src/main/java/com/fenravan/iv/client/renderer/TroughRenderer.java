/*
 * Renders a trough from three meshes cached per block position: a wooden box, a blue water slab
 * and a yellow feed slab. render turns the model to the block's facing and draws the box. It then
 * draws at most one slab: water if isWaterTrough is true, feed otherwise. The slab is lifted by
 * 0.4 blocks times the fill fraction and skipped entirely when the fill is zero or below. Both
 * slab meshes are built regardless of trough type.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.TroughBlockEntity;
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
 * Feeding trough: wooden box with the water or feed level rising with the fill percentage.
 */
public class TroughRenderer implements BlockEntityRenderer<TroughBlockEntity> {
    /**
     * This is the cache key prefix. Together with the position and a part label, it picks each
     * mesh.
     */
    private static final String RENDERER_NAME = "Trough";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/spruce_planks");

    /**
     * The context is not used.
     */
    public TroughRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TroughBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // The floor is 0.08 thick, and four walls rise from it to y 0.5, leaving an inner
            // basin from x 0.11 to 0.89 and z 0.21 to 0.79.
            b.boxShaded(0.05f, 0f, 0.15f, 0.95f, 0.08f, 0.85f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.05f, 0.08f, 0.15f, 0.95f, 0.5f, 0.21f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.05f, 0.08f, 0.79f, 0.95f, 0.5f, 0.85f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.05f, 0.08f, 0.21f, 0.11f, 0.5f, 0.79f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.89f, 0.08f, 0.21f, 0.95f, 0.5f, 0.79f, 0.5f, 0.38f, 0.25f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Water in a water trough.
        float t0 = be.getFillPercent();
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // The slab is built at y 0.07 to 0.08, flush with the floor top. All its height comes
            // from the translation below.
            b.boxShaded(0.11f, 0.07f, 0.21f, 0.89f, 0.08f, 0.79f, 0.25f, 0.45f, 0.9f, 1f);
            part0.endBuild();
        }
        // The water slab is drawn only for a water trough with some fill, so an empty trough shows
        // the bare floor.
        if (be.isWaterTrough() && t0 > 0.0F) {
            ps.pushPose();
            // For example, a fill of 0.5 lifts the slab by 0.2, to y 0.27 to 0.28. A full trough
            // puts it at 0.47 to 0.48, just under the wall tops at 0.5.
            ps.translate(0.0, 0.4 * t0, 0.0);
            part0.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }

        // Feed in a feeding trough.
        float t1 = be.getFillPercent();
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            // The geometry is the same as the water slab; only the colour differs.
            b.boxShaded(0.11f, 0.07f, 0.21f, 0.89f, 0.08f, 0.79f, 0.85f, 0.75f, 0.3f, 1f);
            part1.endBuild();
        }
        // This is the exact complement of the water test, so a trough never shows both slabs.
        if (!be.isWaterTrough() && t1 > 0.0F) {
            ps.pushPose();
            ps.translate(0.0, 0.4 * t1, 0.0);
            part1.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        // This restores the pose pushed before the facing rotation.
        ps.popPose();
    }
}
