/*
 * Renders a well crank block entity from two cached meshes: a static body of two posts, and a
 * roller with its handle that spins. Each mesh is built once through CachedMeshRenderer when it
 * reports that a rebuild is needed, then reused every frame; only the pose stack changes between
 * frames. The whole model is first turned to the block's horizontal facing. The roller is then
 * rotated about its own axis by the crank angle the block entity gives for the partial tick.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.WellCrankBlockEntity;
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
 * Well crank: two posts with the roller on top and its crank handle, turning with the crank rotation while the rope is wound.
 */
public class WellCrankRenderer implements BlockEntityRenderer<WellCrankBlockEntity> {
    /**
     * Cache key shared by both meshes; together with the block position it keeps this block's
     * meshes apart from those of other blocks and renderers.
     */
    private static final String RENDERER_NAME = "WellCrank";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    /**
     * Takes nothing from the context; the buffer, sprite and meshes are fetched in each render
     * call.
     */
    public WellCrankRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WellCrankBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        // Every part below is drawn with this one sprite into the same solid buffer.
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // With the north default this gives 180 − 180 = 0°. Facing east (yaw 270) turns the model
        // by −90°.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        // The mesh is built in model space before any animation, so its cached vertices never
        // depend on the crank angle.
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        // Outside a rebuild, geometry from an earlier frame is reused unchanged.
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.0f, 0f, 0.42f, 0.1f, 1.0f, 0.58f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.9f, 0f, 0.42f, 1.0f, 1.0f, 0.58f, 0.5f, 0.38f, 0.25f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Roller with the wound rope and the handle.
        float t0 = be.getCrankRotation(partialTick);
        // The "part0" state key gives the moving parts their own cache entry, beside the body
        // under the same name and position.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.cylinderX(0.1f, 0.9f, 0.85f, 0.5f, 0.08f);
            b.cylinderX(0.3f, 0.7f, 0.85f, 0.5f, 0.1f);
            // The handle pieces run past x = 1.0, beyond the post at 0.9–1.0, so they stand
            // outside the block's edge.
            b.cylinderX(1.0f, 1.08f, 0.85f, 0.5f, 0.02f);
            b.boxShaded(1.06f, 0.85f, 0.48f, 1.1f, 1.05f, 0.52f, 0.5f, 0.38f, 0.25f, 1f);
            b.cylinderX(1.08f, 1.25f, 1.05f, 0.5f, 0.02f);
            part0.endBuild();
        }
        ps.pushPose();
        // The pivot (y 0.85, z 0.5) equals the centre the cylinderX calls above are built on, so
        // the roller turns in place instead of orbiting.
        ps.translate(0.0, 0.85, 0.5);
        ps.mulPose(Axis.XP.rotationDegrees(t0));
        ps.translate(0.0, -0.85, -0.5);
        part0.render(ps, vc, sprite, light, overlay);
        // Restores the pose with only the facing applied. The second pop returns the caller's
        // stack as it was given, which later rendering relies on.
        ps.popPose();
        ps.popPose();
    }
}
