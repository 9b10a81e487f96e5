/*
 * Draws the loom block entity: a fixed frame with warp threads, a cloth slab stretched from the
 * front beam by the weaving progress, and a shuttle moved across by the shuttle position while
 * weaving. Meshes are cached per block position and part name and filled only on rebuild. The
 * model is turned to the block's horizontal facing first, and each animated part has its own push
 * and pop inside that turn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.LoomBlockEntity;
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
 * Weaving loom: frame and warp threads, the woven cloth growing with the progress and the shuttle running across while weaving.
 */
public class LoomRenderer implements BlockEntityRenderer<LoomBlockEntity> {
    private static final String RENDERER_NAME = "Loom";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public LoomRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(LoomBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // Back posts are 1.2 high at z 0.1 to 0.2, front posts 0.9 high at z 0.8 to 0.9; two
            // beams join them at the top, and a thin white sheet from 0.84 to 0.845 forms the
            // warp.
            b.boxShaded(0.05f, 0f, 0.1f, 0.12f, 1.2f, 0.2f, 0.55f, 0.4f, 0.25f, 1f);
            b.boxShaded(0.88f, 0f, 0.1f, 0.95f, 1.2f, 0.2f, 0.55f, 0.4f, 0.25f, 1f);
            b.boxShaded(0.05f, 0f, 0.8f, 0.12f, 0.9f, 0.9f, 0.55f, 0.4f, 0.25f, 1f);
            b.boxShaded(0.88f, 0f, 0.8f, 0.95f, 0.9f, 0.9f, 0.55f, 0.4f, 0.25f, 1f);
            b.cylinderX(0.05f, 0.95f, 1.15f, 0.15f, 0.04f);
            b.cylinderX(0.05f, 0.95f, 0.85f, 0.85f, 0.04f);
            b.boxShaded(0.12f, 0.84f, 0.15f, 0.88f, 0.845f, 0.85f, 0.95f, 0.95f, 0.95f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Woven cloth, longer as the weaving progresses.
        float t0 = be.getWeavingProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // Cloth lies just above the warp, from 0.845 to 0.86 high, and at full length covers z
            // 0.15 to 0.85.
            b.boxShaded(0.12f, 0.845f, 0.15f, 0.88f, 0.86f, 0.85f, 0.85f, 0.85f, 0.9f, 1f);
            part0.endBuild();
        }
        if (t0 > 0.0F) {
            ps.pushPose();
            // Scaling Z about z 0.85 grows the cloth backward from the front beam: at progress 0.5
            // the slab covers z 0.5 to 0.85.
            ps.translate(0.0, 0.0, 0.85);
            // Keeps the scale at least 0.01, so a progress of 0.004 still draws a sliver 0.007
            // long.
            ps.scale(1.0F, 1.0F, Math.max(0.01F, t0));
            ps.translate(0.0, 0.0, -0.85);
            part0.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }

        // Shuttle, running from side to side.
        float t1 = be.getShuttlePosition(partialTick);
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            b.boxShaded(0.12f, 0.86f, 0.45f, 0.2f, 0.9f, 0.55f, 0.4f, 0.28f, 0.15f, 1f);
            part1.endBuild();
        }
        if (be.isWeaving()) {
            ps.pushPose();
            // The shuttle starts at x 0.12 to 0.2; a position of 1 moves it 0.7 to x 0.82 to 0.9.
            ps.translate(0.7 * t1, 0.0, 0.0);
            part1.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        // Pops the facing turn, leaving the caller's pose stack as received.
        ps.popPose();
    }
}
