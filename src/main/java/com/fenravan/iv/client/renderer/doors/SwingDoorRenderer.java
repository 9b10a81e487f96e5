/*
 * Draws a door frame and a hinged leaf for a swing-door block entity, each a mesh cached per block
 * position, built only when the cache asks for a rebuild and replayed every frame. The model is
 * turned about the block centre to the block's horizontal facing, falling back to north, and the
 * leaf gets one more turn about its hinge line by the interpolated door angle inside a nested
 * pose.
 */
package com.fenravan.iv.client.renderer.doors;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.SwingDoorBlockEntity;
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
 * Swing door: frame posts and lintel, and a two-block-high panelled leaf with handle that swings open on its hinge by the door angle.
 */
public class SwingDoorRenderer implements BlockEntityRenderer<SwingDoorBlockEntity> {
    private static final String RENDERER_NAME = "SwingDoor";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public SwingDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SwingDoorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // North (180) gives 0, leaving the built model as it is; south (0) gives 180 and east
        // (270) gives -90.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // Left post, two blocks tall, at the back of the block from z 0.85 to 1.0; the next
            // two boxes are the right post and the lintel.
            b.boxShaded(0.0f, 0f, 0.85f, 0.06f, 2.0f, 1.0f, 0.55f, 0.4f, 0.25f, 1f);
            b.boxShaded(0.94f, 0f, 0.85f, 1.0f, 2.0f, 1.0f, 0.55f, 0.4f, 0.25f, 1f);
            b.boxShaded(0.0f, 1.94f, 0.85f, 1.0f, 2.0f, 1.0f, 0.55f, 0.4f, 0.25f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Door leaf, hinged on the left post.
        float t0 = be.getDoorAngle(partialTick);
        // Same name and position plus its own state key, so the leaf is cached apart from the
        // frame.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // Fills the gap between the posts up to the lintel's underside; the two panels sit
            // just in front of its face, and the handle stands further out near the free edge.
            b.boxShaded(0.06f, 0.0f, 0.86f, 0.94f, 1.94f, 0.92f, 0.75f, 0.58f, 0.38f, 1f);
            b.boxShaded(0.14f, 0.15f, 0.855f, 0.86f, 0.9f, 0.86f, 0.65f, 0.5f, 0.32f, 1f);
            b.boxShaded(0.14f, 1.05f, 0.855f, 0.86f, 1.8f, 0.86f, 0.65f, 0.5f, 0.32f, 1f);
            b.boxShaded(0.82f, 0.95f, 0.83f, 0.88f, 1.0f, 0.855f, 0.7f, 0.7f, 0.72f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // The leaf turns about the vertical line through x 0.06, z 0.88; with the negated angle, a
        // positive door angle swings the free edge towards +Z.
        ps.translate(0.06, 0.0, 0.88);
        ps.mulPose(Axis.YP.rotationDegrees(-t0));
        ps.translate(-0.06, 0.0, -0.88);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        ps.popPose();
    }
}
