/*
 * Draws the arena gate block entity each frame from two meshes cached per block position in
 * CachedMeshRenderer: a body mesh, then a bar grid that is lifted by the gate's open progress.
 * Each mesh is filled only when needsRebuild reports it, so its geometry is built once and later
 * frames change only the pose. The whole model is first turned to the block's horizontal facing.
 * The lift is applied inside a nested pose so it does not carry over to drawing outside this
 * method.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.GladiatorGateBlockEntity;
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
 * Arena gate: a portcullis of iron bars that slides up into the wall as the gate opens.
 */
public class GladiatorGateRenderer implements BlockEntityRenderer<GladiatorGateBlockEntity> {
    /**
     * Cache key prefix; together with the block position and the part name it keeps this
     * renderer's meshes apart from other renderers' meshes at the same position.
     */
    private static final String RENDERER_NAME = "GladiatorGate";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");

    public GladiatorGateRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GladiatorGateBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        // One solid buffer and one sprite serve every part, so all boxes share the iron texture
        // and differ only by their shade colour.
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // Worked values: south has Y rotation 0 and gives 180 degrees, north has 180 and gives 0,
        // so a north-facing gate keeps the model as built, and east (270) gives -90.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();

            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Portcullis grid, raised by the opening progress.
        float t0 = be.getOpenProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // Top rail across the full width from 1.8 to 1.9 high. The six bars below it are 0.06
            // wide and spaced 0.18 apart, and the two cross rails at 0.6 and 1.2 are slightly
            // thicker in Z so they cover the bars' faces.
            b.boxShaded(0.0f, 1.8f, 0.45f, 1.0f, 1.9f, 0.55f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.05f, 0.0f, 0.47f, 0.11f, 1.8f, 0.53f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.23f, 0.0f, 0.47f, 0.29f, 1.8f, 0.53f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.41f, 0.0f, 0.47f, 0.47f, 1.8f, 0.53f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.59f, 0.0f, 0.47f, 0.65f, 1.8f, 0.53f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.77f, 0.0f, 0.47f, 0.83f, 1.8f, 0.53f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.95f, 0.0f, 0.47f, 1.01f, 1.8f, 0.53f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.0f, 0.6f, 0.46f, 1.0f, 0.66f, 0.54f, 0.35f, 0.35f, 0.38f, 1f);
            b.boxShaded(0.0f, 1.2f, 0.46f, 1.0f, 1.26f, 0.54f, 0.35f, 0.35f, 0.38f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // The lift is 1.8 times the progress, which is the bars' full height: a progress of 0.5
        // raises the grid 0.9 blocks.
        ps.translate(0.0, 1.8 * t0, 0.0);
        part0.render(ps, vc, sprite, light, overlay);
        // Pops the lift, and the next line pops the facing turn pushed before the body was drawn;
        // each push must keep its pop, or the transform would still be applied when the caller
        // draws anything after this method.
        ps.popPose();
        ps.popPose();
    }
}
