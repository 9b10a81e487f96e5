/*
 * Renders a display block entity: every block draws a cached body mesh, and only the block flagged
 * as master adds one screen mesh sized to the whole grid. The screen mesh is keyed by grid width
 * and height, so a grid of another size is fetched and built as a separate mesh. Both meshes are
 * drawn inside one pose turned to the block's horizontal facing about the block centre.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;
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
 * Camera display wall: the master block draws the bezel and the dark screen across the whole grid.
 */
public class DisplayBlockRenderer implements BlockEntityRenderer<DisplayBlockEntity> {
    private static final String RENDERER_NAME = "DisplayBlock";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/black_concrete");

    public DisplayBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DisplayBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
        // Non-master blocks draw only the body, so the screen is drawn once per grid, not once per
        // block.
        if (be.isMaster()) {
            float w = be.getGridWidth(), h = be.getGridHeight();
            // Concatenating the floats gives keys such as "3.0x2.0". A resized grid gets a new
            // key, so its mesh is built afresh and the mesh for the old size is not reused.
            CachedMeshRenderer.PrecomputedMesh screen = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), w + "x" + h);
            if (screen.needsRebuild()) {
                CachedMeshRenderer.MeshBuilder b = screen.beginBuild();
                // The outer box spans the full grid from the master's corner, x 0 to width and y 0
                // to height, at z 0.9 to 1.0. Because it extends past one block, it covers the
                // neighbouring blocks of the grid.
                b.boxShaded(0.0F, 0.0F, 0.9F, w, h, 1.0F, 0.15F, 0.15F, 0.17F, 1.0F);
                // The inner box is inset 0.06 on every side and sits just before the outer one, at
                // z 0.88 to 0.9. For a 3 by 2 grid it covers x 0.06 to 2.94 and y 0.06 to 1.94.
                b.boxShaded(0.06F, 0.06F, 0.88F, w - 0.06F, h - 0.06F, 0.9F, 0.05F, 0.07F, 0.1F, 1.0F);
                screen.endBuild();
            }
            screen.render(ps, vc, sprite, light, overlay);
        }
        ps.popPose();
    }
}
