/*
 * Draws the leather workbench block entity in layers: a fixed bench mesh, a hide shown only while
 * a product is in progress, a leather stack that grows with the piece count, and a knife that
 * slides with the work progress. Each mesh is cached per block position and part name and filled
 * only on rebuild, so the parts are built even when hidden, and only the pose and visibility
 * change per frame. The whole model is first turned to the block's horizontal facing, and each
 * animated part has its own push and pop inside that turn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.LeatherWorkbenchBlockEntity;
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
 * Leather workbench: bench with the hide stretched on it, the stack of leather pieces, and the knife working over the hide while a product is made.
 */
public class LeatherWorkbenchRenderer implements BlockEntityRenderer<LeatherWorkbenchBlockEntity> {
    private static final String RENDERER_NAME = "LeatherWorkbench";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/spruce_planks");

    public LeatherWorkbenchRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(LeatherWorkbenchBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // Tabletop from 0.75 to 0.85 high, then four legs 0.1 square inset 0.05 from each
            // corner.
            b.boxShaded(0.0f, 0.75f, 0.0f, 1.0f, 0.85f, 1.0f, 0.45f, 0.33f, 0.22f, 1f);
            b.boxShaded(0.05f, 0f, 0.05f, 0.15f, 0.75f, 0.15f, 0.4f, 0.3f, 0.2f, 1f);
            b.boxShaded(0.85f, 0f, 0.05f, 0.95f, 0.75f, 0.15f, 0.4f, 0.3f, 0.2f, 1f);
            b.boxShaded(0.05f, 0f, 0.85f, 0.15f, 0.75f, 0.95f, 0.4f, 0.3f, 0.2f, 1f);
            b.boxShaded(0.85f, 0f, 0.85f, 0.95f, 0.75f, 0.95f, 0.4f, 0.3f, 0.2f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Hide on the bench while a product is in progress.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // A hide 0.01 thick lying on the top surface at 0.85, covering the middle half of the
            // bench.
            b.boxShaded(0.25f, 0.85f, 0.25f, 0.75f, 0.86f, 0.75f, 0.55f, 0.35f, 0.2f, 1f);
            part0.endBuild();
        }
        if (be.hasProductInProgress()) {
            part0.render(ps, vc, sprite, light, overlay);
        }

        // Leather stack in the corner, one layer per piece.
        float t1 = be.getLeatherPieceCount();
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            // One piece 0.012 thick, centred on the origin in X and Z so the translate below
            // places its centre, and starting at y 0 so scaling in Y grows it upward only.
            b.boxShaded(-0.1f, 0.0f, -0.1f, 0.1f, 0.012f, 0.1f, 0.5f, 0.32f, 0.18f, 1f);
            part1.endBuild();
        }
        if (t1 > 0) {
            ps.pushPose();
            // Centres the stack at x 0.78, z 0.2 and stands it on the tabletop surface at 0.85.
            ps.translate(0.78, 0.85, 0.2);
            // The count is truncated to an int and capped at 8: three pieces give a stack 0.036
            // tall, and twenty pieces give the same 0.096 as eight.
            ps.scale(1.0F, Math.min(8, (int) t1), 1.0F);
            part1.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }

        // Knife moving across the hide with the work progress.
        float t2 = be.getWorkProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part2 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part2");
        if (part2.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part2.beginBuild();
            // Blade from x 0 to 0.12, then a darker handle from 0.12 to 0.2, just above the hide.
            b.boxShaded(0.0f, 0.87f, 0.45f, 0.12f, 0.88f, 0.5f, 0.8f, 0.8f, 0.82f, 1f);
            b.boxShaded(0.12f, 0.86f, 0.46f, 0.2f, 0.9f, 0.49f, 0.25f, 0.18f, 0.1f, 1f);
            part2.endBuild();
        }
        if (be.hasProductInProgress()) {
            ps.pushPose();
            // The offset is 0.3 plus 0.4 times the progress: at 0 the blade spans x 0.3 to 0.42,
            // at 1 it spans 0.7 to 0.82 with the handle ending at 0.9.
            ps.translate(0.3 + 0.4 * t2, 0.0, 0.0);
            part2.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        // Pops the facing turn pushed at the start; the animated parts have already popped their
        // own poses.
        ps.popPose();
    }
}
