/*
 * Draws window blinds as a fixed top rail plus up to twelve copies of one cached slat mesh, both
 * keyed by block position. The number of slats shown comes from the interpolated raised amount,
 * and every slat is turned by the same interpolated tilt. The facing turn applied first holds for
 * the rail and for all slats.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.BlindsBlockEntity;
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
 * Window blinds: slats tilt with the tilt angle and gather at the top rail as the blinds are raised.
 */
public class BlindsRenderer implements BlockEntityRenderer<BlindsBlockEntity> {
    private static final String RENDERER_NAME = "Blinds";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    public BlindsRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BlindsBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // The rail spans the full width at the top, from 0.94 to 1.0 high and centred in
            // depth.
            b.boxShaded(0.0f, 0.94f, 0.42f, 1.0f, 1.0f, 0.58f, 0.9f, 0.9f, 0.9f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // Slats: the lowered part of the blind, each slat tilted about its own long axis.
        float raised = be.getRaisedAmount(partialTick);
        float tilt = be.getTiltAngle(partialTick);
        CachedMeshRenderer.PrecomputedMesh slat = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "slat");
        if (slat.needsRebuild()) {
            // The slat is centred on the origin in Y and Z, so the X rotation below tilts it about
            // its own middle line.
            slat.beginBuild().boxShaded(0.02F, -0.004F, -0.05F, 0.98F, 0.004F, 0.05F, 0.95F, 0.95F, 0.93F, 1.0F);
            slat.endBuild();
        }
        // A raised amount of 0 shows 12 slats, 0.25 shows round(9) = 9, and 1 shows none; a value
        // above 1 makes the count negative and the loop draws nothing.
        int visible = Math.round(12 * (1.0F - raised));
        for (int i = 0; i < visible; i++) {
            ps.pushPose();
            // Slat i hangs at 0.9 - 0.075 i, from 0.9 at the top down to 0.075 for i = 11, so
            // raising the blinds removes slats from the bottom up.
            ps.translate(0.0, 0.9 - i * 0.075, 0.5);
            ps.mulPose(Axis.XP.rotationDegrees(tilt));
            slat.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
