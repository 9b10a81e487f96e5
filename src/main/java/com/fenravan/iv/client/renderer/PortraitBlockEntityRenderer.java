/*
 * Draws a portrait block entity turned to its facing. The master block draws a frame and canvas
 * spanning the whole grid from its own position, plus a paint layer scaled by paint progress.
 * Frame and paint meshes are cached under keys that include the grid size, so a resized grid gets
 * new meshes instead of reusing old dimensions.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;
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
 * Portrait frame: the master block draws a wooden frame around the whole grid and the canvas, painted up to the paint progress.
 */
public class PortraitBlockEntityRenderer implements BlockEntityRenderer<PortraitBlockEntity> {
    private static final String RENDERER_NAME = "PortraitBlockEntity";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public PortraitBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PortraitBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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

            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        if (be.isMaster()) {
            // Width and height count blocks and run from the master along +x and +y in the rotated
            // frame; for example, a 3x2 grid gives a frame 3 wide and 2 high.
            float w = be.getGridWidth(), h = be.getGridHeight();
            // The float sizes form the key, for example "3.0x2.0", so a grid of a new size builds
            // a fresh frame.
            CachedMeshRenderer.PrecomputedMesh frame = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), w + "x" + h);
            if (frame.needsRebuild()) {
                CachedMeshRenderer.MeshBuilder b = frame.beginBuild();
                // Bars are 0.08 thick at z 0.92..1.0. Top and bottom bars span the full width,
                // while the side bars fill only the height between them, so the corners are not
                // doubled.
                b.boxShaded(0.0F, 0.0F, 0.92F, w, 0.08F, 1.0F, 0.5F, 0.35F, 0.2F, 1.0F);
                b.boxShaded(0.0F, h - 0.08F, 0.92F, w, h, 1.0F, 0.5F, 0.35F, 0.2F, 1.0F);
                b.boxShaded(0.0F, 0.08F, 0.92F, 0.08F, h - 0.08F, 1.0F, 0.5F, 0.35F, 0.2F, 1.0F);
                b.boxShaded(w - 0.08F, 0.08F, 0.92F, w, h - 0.08F, 1.0F, 0.5F, 0.35F, 0.2F, 1.0F);
                // The canvas sits inset by 0.08 on every side at z 0.95..0.97.
                b.boxShaded(0.08F, 0.08F, 0.95F, w - 0.08F, h - 0.08F, 0.97F, 0.95F, 0.93F, 0.88F, 1.0F);
                frame.endBuild();
            }
            frame.render(ps, vc, sprite, light, overlay);
            float painted = be.getPaintProgress();
            // Nothing is drawn or cached while progress is zero.
            if (painted > 0.0F) {
                CachedMeshRenderer.PrecomputedMesh paint = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "paint" + w + "x" + h);
                if (paint.needsRebuild()) {
                    // The paint layer lies at z 0.945..0.95, just on the lower-z side of the
                    // canvas and touching its 0.95 face.
                    paint.beginBuild().boxShaded(0.08F, 0.08F, 0.945F, w - 0.08F, h - 0.08F, 0.95F, 0.55F, 0.45F, 0.4F, 1.0F);
                    paint.endBuild();
                }
                ps.pushPose();
                // Scaling about y = h - 0.08, the canvas's top edge, makes the paint grow
                // downwards from the top. With h 2 and progress 0.5 the layer spans y 1.0 to 1.92,
                // and progress is capped at 1, so the layer never extends past the canvas.
                ps.translate(0.0, h - 0.08, 0.0);
                ps.scale(1.0F, Math.min(1.0F, painted), 1.0F);
                ps.translate(0.0, -(h - 0.08), 0.0);
                paint.render(ps, vc, sprite, light, overlay);
                ps.popPose();
            }
        }
        ps.popPose();
    }
}
