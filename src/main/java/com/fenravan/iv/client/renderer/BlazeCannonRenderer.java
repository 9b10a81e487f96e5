/*
 * Draws a blaze cannon block entity from two meshes cached per block position: a carriage base
 * with a post, and a barrel with a wider breech and a box block that is aimed and recoils. Both
 * are built on the first frame they are found unbuilt and replayed afterwards, mapped onto the
 * black concrete sprite in the solid layer. The facing turn is applied once for both, and the
 * barrel adds its aim and recoil inside a nested push.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.military.BlazeCannonBlockEntity;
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
 * Blaze cannon: carriage on the block, barrel aimed by yaw and pitch and sliding back with the recoil.
 */
public class BlazeCannonRenderer implements BlockEntityRenderer<BlazeCannonBlockEntity> {
    private static final String RENDERER_NAME = "BlazeCannon";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/black_concrete");

    public BlazeCannonRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BlazeCannonBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // A north-facing block (toYRot 180) gets no turn, and an east-facing one (270) gets -90
        // degrees, pivoting on the block's vertical centre line.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.1f, 0f, 0.1f, 0.9f, 0.2f, 0.9f, 0.25f, 0.25f, 0.27f, 1f);
            b.cylinderY(0.2f, 0.45f, 0.5f, 0.5f, 0.18f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Barrel with breech, aimed and recoiling.
        float t0 = be.getRecoilProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.cylinderZ(-0.6f, 0.75f, 0.5f, 0.55f, 0.12f);
            b.cylinderZ(0.75f, 1.0f, 0.5f, 0.55f, 0.16f);
            b.boxShaded(0.3f, 0.45f, 0.35f, 0.7f, 0.65f, 0.7f, 0.3f, 0.3f, 0.32f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-be.getYaw(partialTick)));
        // Pitch comes after yaw in the pose, so it tilts the barrel about its own cross axis
        // before yaw turns it.
        ps.mulPose(Axis.XP.rotationDegrees(be.getPitch(partialTick)));
        ps.translate(-0.5, -0.5, -0.5);
        // Placed after the rotations, the recoil slide follows the aimed barrel: a recoil progress
        // of 1 moves it 0.2 block along the model's Z axis.
        ps.translate(0.0, 0.0, 0.2 * t0);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        // Closes the push made before the facing turn.
        ps.popPose();
    }
}
