/*
 * Draws a portable toilet cabin block entity from two meshes looked up per block position: a fixed
 * body with floor, back and side walls, roof and seat, and a door that swings by the entity's door
 * progress. Each mesh gets geometry only when it reports needing a rebuild, and otherwise the
 * stored mesh is drawn as is. The pose is turned to the block's horizontal facing before either
 * mesh is drawn. The door then gets its own nested pose, so its swing does not move the body.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.DixiKloBlockEntity;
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
 * Portable toilet cabin: plastic walls and roof, seat inside, and a door that swings open on its hinge.
 */
public class DixiKloRenderer implements BlockEntityRenderer<DixiKloBlockEntity> {
    private static final String RENDERER_NAME = "DixiKlo";
    /**
     * One sprite serves every box, and the trailing four values of each boxShaded call tint it,
     * which is how parts differ in colour.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/blue_concrete");

    public DixiKloRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Drops the cached meshes, e.g. after a resource reload. */
    public static void clearCachedMeshes() {
        CachedMeshRenderer.clearAll();
    }

    @Override
    public void render(DixiKloBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // toYRot gives 180 for north, so a north-facing block turns 0 degrees; south (0) turns
        // 180, west (90) turns 90 and east (270) turns -90.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.02f, 0f, 0.04f, 0.98f, 0.02f, 0.98f, 0.2f, 0.3f, 0.7f, 1f);
            // Walls and roof run up to y 1.9 to 1.98, so the cabin reaches almost a full block
            // into the space above its own block.
            b.boxShaded(0.02f, 0f, 0.9f, 0.98f, 1.9f, 0.98f, 0.2f, 0.35f, 0.75f, 1f);
            b.boxShaded(0.02f, 0f, 0.04f, 0.08f, 1.9f, 0.9f, 0.2f, 0.35f, 0.75f, 1f);
            b.boxShaded(0.92f, 0f, 0.04f, 0.98f, 1.9f, 0.9f, 0.2f, 0.35f, 0.75f, 1f);
            b.boxShaded(0f, 1.9f, 0f, 1f, 1.98f, 1f, 0.85f, 0.85f, 0.88f, 1f);
            b.boxShaded(0.25f, 0f, 0.55f, 0.75f, 0.45f, 0.9f, 0.9f, 0.9f, 0.92f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Door on the front, hinged on the left edge.
        float t0 = be.getDoorProgress(partialTick);
        // A separate mesh keyed by "part0" lets the door take its own transform while the body
        // stays put.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.boxShaded(0.02f, 0f, 0.0f, 0.98f, 1.88f, 0.05f, 0.22f, 0.38f, 0.8f, 1f);
            b.boxShaded(0.82f, 0.9f, -0.03f, 0.88f, 1.0f, 0.0f, 0.7f, 0.7f, 0.72f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // The pivot (0.02, 0.03) sits on the door box's low-x edge at mid thickness, so the door
        // turns about that edge; t0 = 1 gives -95 degrees and t0 = 0.5 gives -47.5.
        ps.translate(0.02, 0.0, 0.03);
        ps.mulPose(Axis.YP.rotationDegrees(-95.0F * t0));
        ps.translate(-0.02, 0.0, -0.03);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        // Closes the facing pose opened before the body was drawn; the door's own pose was already
        // closed above.
        ps.popPose();
    }
}
