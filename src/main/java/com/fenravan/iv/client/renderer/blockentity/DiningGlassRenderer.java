/*
 * Renders a drinking glass on the translucent layer from two cached meshes: a body of foot, stem
 * and bowl, and a drink column inside the bowl. Both meshes are built once per position through
 * CachedMeshRenderer. The drink mesh is built whether or not a drink is present, and its draw is
 * skipped while the block entity holds none. Nothing moves, so only the facing rotation is
 * applied.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.DiningGlassBlockEntity;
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
 * Drinking glass on the table: foot, stem and bowl, filled with the colour of the drink it holds.
 */
public class DiningGlassRenderer implements BlockEntityRenderer<DiningGlassBlockEntity> {
    private static final String RENDERER_NAME = "DiningGlass";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_stained_glass");

    public DiningGlassRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DiningGlassBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        // The translucent layer lets the glass sprite's alpha show through; every mesh here goes
        // into it.
        VertexConsumer vc = buffer.getBuffer(RenderType.translucent());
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
            // Three stacked cylinders on the block's centre axis: a wide, thin foot, a narrow stem
            // up to y 0.12, and the bowl from 0.12 to 0.3.
            b.cylinderY(0.0f, 0.02f, 0.5f, 0.5f, 0.06f);
            b.cylinderY(0.02f, 0.12f, 0.5f, 0.5f, 0.012f);
            b.cylinderY(0.12f, 0.3f, 0.5f, 0.5f, 0.07f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Drink filling the lower bowl.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // Its radius of 0.062 is less than the bowl's 0.07, and its y range of 0.13–0.24 lies
            // inside the bowl's 0.12–0.3, so the drink sits within the glass walls.
            b.cylinderY(0.13f, 0.24f, 0.5f, 0.5f, 0.062f);
            part0.endBuild();
        }
        // Any non-null drink draws the same mesh; here the drink value only decides whether it is
        // visible.
        if (be.getDrink() != null) {
            part0.render(ps, vc, sprite, light, overlay);
        }
        ps.popPose();
    }
}
