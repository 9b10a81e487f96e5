/*
 * Draws a kinetic shaft as an axle cylinder spun by the block entity's rotation angle and laid
 * along the shaft's axis instead of a facing. The meshes are cached per block position and filled
 * only on rebuild. Because the rotation is read without the partial tick, the axle turns to
 * whatever angle the block entity reports for the frame.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.KineticShaftBlockEntity;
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

/**
 * Kinetic shaft: an axle along the block's axis, turning with the shaft rotation.
 */
public class KineticShaftRenderer implements BlockEntityRenderer<KineticShaftBlockEntity> {
    private static final String RENDERER_NAME = "KineticShaft";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");

    public KineticShaftRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(KineticShaftBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The body mesh is requested and rendered the same way as the other block renderers' body
        // meshes, keyed by this renderer's name and the position.
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();

            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // The axle, laid along the shaft axis and turned by the rotation.
        float t0 = be.getRotation();
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // The axle is built upright along Y through the block centre, so the pose below turns
            // it to lie along the block's axis.
            b.cylinderY(0.0f, 1.0f, 0.5f, 0.5f, 0.12f);
            part0.endBuild();
        }
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // X axis: 90 degrees about Z lays the axle along X; Z axis: 90 degrees about X lays it
        // along Z; Y needs no turn. The turns happen about the block centre, set up by the
        // translate before and undone by the translate after.
        if (be.getAxis() == Direction.Axis.X) ps.mulPose(Axis.ZP.rotationDegrees(90.0F));
        else if (be.getAxis() == Direction.Axis.Z) ps.mulPose(Axis.XP.rotationDegrees(90.0F));
        // The spin comes after the axis turn, so it is about the axle's own length in every
        // orientation; a rotation of 90 is a quarter turn.
        ps.mulPose(Axis.YP.rotationDegrees(t0));
        ps.translate(-0.5, -0.5, -0.5);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        ps.popPose();
    }
}
