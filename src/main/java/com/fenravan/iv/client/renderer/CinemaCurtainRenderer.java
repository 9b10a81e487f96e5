/*
 * Renders a curtain block entity from three cached meshes: a thin rod at height 1.95 and two
 * halves 1.92 high, so the model rises above its own block. The rod never moves. Each half is
 * squeezed along x towards its outer edge by the animation progress for the current partial tick,
 * and one progress value drives both halves. Meshes are fetched by renderer name and block
 * position, plus a part key for the halves, and built only when they report needsRebuild. All of
 * them are drawn inside one pose turned to the block's horizontal facing.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.cinema.CinemaCurtainBlockEntity;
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
 * Stage curtain: the rod on top and two curtain halves that draw apart to the sides as the curtain opens.
 */
public class CinemaCurtainRenderer implements BlockEntityRenderer<CinemaCurtainBlockEntity> {
    private static final String RENDERER_NAME = "CinemaCurtain";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/red_wool");

    public CinemaCurtainRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(CinemaCurtainBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // 180 minus toYRot leaves north at 0 degrees and turns south by 180.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.cylinderX(0.0f, 1.0f, 1.95f, 0.5f, 0.03f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Left half, gathered towards the left edge.
        float t0 = be.getAnimationProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.boxShaded(0.0f, 0.0f, 0.45f, 0.5f, 1.92f, 0.55f, 0.7f, 0.08f, 0.1f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // With no translate around it, this scale pivots at x 0, so the left half (x 0 to 0.5)
        // keeps its left edge. Progress 0 keeps the full width of 0.5, 0.5 leaves 0.3, and 1
        // leaves 0.1.
        ps.scale(1.0F - 0.8F * t0, 1.0F, 1.0F);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();

        // Right half, gathered towards the right edge.
        float t1 = t0;
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            b.boxShaded(0.5f, 0.0f, 0.45f, 1.0f, 1.92f, 0.55f, 0.7f, 0.08f, 0.1f, 1f);
            part1.endBuild();
        }
        ps.pushPose();
        // Pivoting at x 1 keeps the right half's outer edge fixed, mirroring the left. At progress
        // 0.5 it spans x 0.7 to 1, and at 1 it spans 0.9 to 1.
        ps.translate(1.0, 0.0, 0.0);
        ps.scale(1.0F - 0.8F * t1, 1.0F, 1.0F);
        ps.translate(-1.0, 0.0, 0.0);
        part1.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        // Closes the facing rotation pushed before the rod.
        ps.popPose();
    }
}
