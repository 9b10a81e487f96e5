/*
 * Renders a two-block-tall bunker door from three cached meshes: a fixed frame, a door leaf that
 * swings about a vertical hinge, and a locking wheel that rides on the leaf and spins about its
 * own axle. Each mesh is built once per position through CachedMeshRenderer. Every frame, the
 * block entity gives the door and wheel angles for the partial tick. The wheel's pose repeats the
 * leaf's hinge transform before its own spin, so it opens with the leaf.
 */
package com.fenravan.iv.client.renderer.bunker;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerDoorBlockEntity;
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
 * Armoured bunker door: frame, a heavy leaf that swings on its hinge and the locking wheel that turns before it opens.
 */
public class BunkerDoorRenderer implements BlockEntityRenderer<BunkerDoorBlockEntity> {
    private static final String RENDERER_NAME = "BunkerDoor";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");

    public BunkerDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BunkerDoorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // Two jambs and a lintel reaching y 2.0, so the frame stands a full block above this
            // block's space.
            b.boxShaded(0.0f, 0f, 0.8f, 0.1f, 2.0f, 1.0f, 0.4f, 0.42f, 0.45f, 1f);
            b.boxShaded(0.9f, 0f, 0.8f, 1.0f, 2.0f, 1.0f, 0.4f, 0.42f, 0.45f, 1f);
            b.boxShaded(0.0f, 1.9f, 0.8f, 1.0f, 2.0f, 1.0f, 0.4f, 0.42f, 0.45f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Door leaf on the left hinge.
        float t0 = be.getDoorAngle(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // The leaf fills the opening between the jambs, x 0.1–0.9, up to the lintel at 1.9.
            b.boxShaded(0.1f, 0.0f, 0.82f, 0.9f, 1.9f, 0.92f, 0.45f, 0.48f, 0.5f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // The hinge axis runs vertically through x 0.1, the leaf's left edge, at z 0.85, so the
        // leaf turns about that edge rather than its middle.
        ps.translate(0.1, 0.0, 0.85);
        ps.mulPose(Axis.YP.rotationDegrees(-t0));
        ps.translate(-0.1, 0.0, -0.85);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();

        // Locking wheel on the leaf, turning about its axle.
        float t1 = be.getWheelAngle(partialTick);
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            // The axle centre (x 0.5, y 1.0) matches the pivot used below. The cylinder and the
            // two crossing bars lie within z 0.76–0.82, in front of the leaf face at 0.82.
            b.cylinderZ(0.76f, 0.82f, 0.5f, 1.0f, 0.025f);
            b.boxShaded(0.28f, 0.98f, 0.76f, 0.72f, 1.02f, 0.79f, 0.3f, 0.3f, 0.32f, 1f);
            b.boxShaded(0.48f, 0.78f, 0.76f, 0.52f, 1.22f, 0.79f, 0.3f, 0.3f, 0.32f, 1f);
            part1.endBuild();
        }
        ps.pushPose();
        // The same hinge transform as the leaf, applied first so the wheel spins in the leaf's own
        // frame. Without it, the wheel would stay put while the leaf opens.
        ps.translate(0.1, 0.0, 0.85);
        ps.mulPose(Axis.YP.rotationDegrees(-t0));
        ps.translate(-0.1, 0.0, -0.85);
        ps.translate(0.5, 1.0, 0.8);
        // Spins about Z through the axle at (0.5, 1.0). This rotation sits inside the hinge
        // transform, so the two cannot be swapped.
        ps.mulPose(Axis.ZP.rotationDegrees(t1));
        ps.translate(-0.5, -1.0, -0.8);
        part1.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        // The outer pop returns the caller's stack unchanged.
        ps.popPose();
    }
}
