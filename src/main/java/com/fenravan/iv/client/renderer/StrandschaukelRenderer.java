/*
 * Renders a beach swing from two meshes cached per block position: a static frame and a seat with
 * ropes. render turns the pose to the block's facing and draws the frame. It then rotates the seat
 * part about the crossbar axis by the block entity's swing angle for this partial tick. The model
 * reaches outside its own block, from x −0.5 to 1.5 and up to y 2.2.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.StrandschaukelBlockEntity;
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
 * Beach swing: A-frame with crossbar, and the seat hanging on two ropes that swings with the swing angle.
 */
public class StrandschaukelRenderer implements BlockEntityRenderer<StrandschaukelBlockEntity> {
    /**
     * This is the cache key prefix. Together with the position and the "part0" label, it separates
     * the frame from the seat.
     */
    private static final String RENDERER_NAME = "Strandschaukel";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    /**
     * The context is not used.
     */
    public StrandschaukelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(StrandschaukelBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // Worked examples: NORTH gives 0°, SOUTH 180°, EAST −90° and WEST 90°.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // The posts stand half a block beyond each side of the block (x −0.5 to −0.4 and 1.4
            // to 1.5) and are 2.2 tall, carrying the crossbar at y 2.2.
            b.boxShaded(-0.5f, 0f, 0.45f, -0.4f, 2.2f, 0.55f, 0.6f, 0.45f, 0.3f, 1f);
            b.boxShaded(1.4f, 0f, 0.45f, 1.5f, 2.2f, 0.55f, 0.6f, 0.45f, 0.3f, 1f);
            b.cylinderX(-0.5f, 1.5f, 2.2f, 0.5f, 0.06f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Seat and ropes, swinging about the crossbar.
        float t0 = be.getSwingAngle(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // The seat hangs at y 0.5 to 0.56, 1.64 below the crossbar. The two ropes run from it
            // up to y 2.2 at x 0.05 and 0.95.
            b.boxShaded(0.0f, 0.5f, 0.35f, 1.0f, 0.56f, 0.65f, 0.7f, 0.55f, 0.35f, 1f);
            b.cylinderY(0.56f, 2.2f, 0.05f, 0.5f, 0.015f);
            b.cylinderY(0.56f, 2.2f, 0.95f, 0.5f, 0.015f);
            part0.endBuild();
        }
        ps.pushPose();
        // Moving to (0, 2.2, 0.5), rotating, then moving back puts the pivot line on the crossbar:
        // parallel to x at y 2.2, z 0.5.
        ps.translate(0.0, 2.2, 0.5);
        // The angle is read as degrees. Zero leaves the seat hanging straight down, and the sign
        // sets which way along z it swings.
        ps.mulPose(Axis.XP.rotationDegrees(t0));
        ps.translate(0.0, -2.2, -0.5);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        // Two pops are needed: one for the frame's facing push and one already done for the seat's
        // pivot push.
        ps.popPose();
    }
}
