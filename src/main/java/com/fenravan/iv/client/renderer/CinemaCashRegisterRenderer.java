/*
 * Draws a cash register block entity from two cached meshes: a fixed body of four boxes and a thin
 * coin slab whose height follows the block entity's fill level. Each mesh is fetched by renderer
 * name and block position (the slab with an extra "part0" key), built only when it reports
 * needsRebuild, and then drawn through one solid-layer buffer with one sprite. The whole model is
 * turned to the block's horizontal facing first, and the outer push and pop keep every transform
 * from leaking to the caller.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.cinema.CinemaCashRegisterBlockEntity;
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
 * Cinema cash register: counter body, keypad and display, and a cash drawer whose coin pile grows with the stored money.
 */
public class CinemaCashRegisterRenderer implements BlockEntityRenderer<CinemaCashRegisterBlockEntity> {
    private static final String RENDERER_NAME = "CinemaCashRegister";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    public CinemaCashRegisterRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(CinemaCashRegisterBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // 180 minus toYRot gives 0 degrees for north (180), 180 for south (0), -90 for east (270)
        // and 90 for west (90). Blocks without a facing property stay at north.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // The first six numbers of each box are its min and max corners in block units. The
            // body is drawn unchanged every frame, so fill level never touches it.
            b.boxShaded(0.15f, 0f, 0.2f, 0.85f, 0.35f, 0.8f, 0.2f, 0.2f, 0.22f, 1f);
            b.boxShaded(0.2f, 0.35f, 0.45f, 0.8f, 0.42f, 0.75f, 0.3f, 0.3f, 0.32f, 1f);
            b.boxShaded(0.3f, 0.42f, 0.6f, 0.7f, 0.62f, 0.66f, 0.1f, 0.1f, 0.12f, 1f);
            b.boxShaded(0.32f, 0.46f, 0.59f, 0.68f, 0.6f, 0.6f, 0.2f, 0.6f, 0.3f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Coins in the open drawer, heaped by fill level.
        float t0 = be.getFillLevel();
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // The slab is 0.04 high, from y 0.3 to 0.34. It is built even when the fill level
            // means it will not be drawn.
            b.boxShaded(0.25f, 0.3f, 0.22f, 0.75f, 0.34f, 0.4f, 0.95f, 0.8f, 0.2f, 1f);
            part0.endBuild();
        }
        if (t0 > 0.0F) {
            ps.pushPose();
            // Scaling between these two translates pivots at y 0.3, the slab's bottom, so the slab
            // grows only upward. A fill of 0.5 gives a height of 0.02 with the top at 0.32.
            // Math.max holds a tiny positive fill at 5% height, and a fill of zero or below skips
            // the draw.
            ps.translate(0.0, 0.3, 0.0);
            ps.scale(1.0F, Math.max(0.05F, t0), 1.0F);
            ps.translate(0.0, -0.3, 0.0);
            part0.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
