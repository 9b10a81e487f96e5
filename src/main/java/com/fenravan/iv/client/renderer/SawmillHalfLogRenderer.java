package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.SawmillHalfLogBlock;
import com.fenravan.iv.world.level.block.entity.SawmillHalfLogBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The sawmill half-log as a solid body: horizontal axial half of a round log —
 * bark barrel (flat face up), sawn cut-plane top, two half-disc ends.
 */
public class SawmillHalfLogRenderer implements BlockEntityRenderer<SawmillHalfLogBlockEntity> {

    private static final float RADIUS = 0.30f;
    private static final float HALF_LENGTH = 0.42f;

    public SawmillHalfLogRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SawmillHalfLogBlockEntity be, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Falls back to NORTH when the state has no FACING property, so rendering does not throw.
        Direction facing = be.getBlockState().hasProperty(SawmillHalfLogBlock.FACING)
            ? be.getBlockState().getValue(SawmillHalfLogBlock.FACING) : Direction.NORTH;

        BlockState source = be.getSourceLogState();
        TextureAtlasSprite bark = SawmillLogTextures.bark(source);
        TextureAtlasSprite end = SawmillLogTextures.endGrain(source);
        TextureAtlasSprite sawn = SawmillLogTextures.sawn(source);

        // No-cull rendering draws both sides of every face, so face winding does not hide any part
        // of the model.
        VertexConsumer vc = bufferSource.getBuffer(
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        poseStack.pushPose();
        // Raise by the radius so the barrel's lowest point rests on the block bottom.
        poseStack.translate(0.5D, RADIUS, 0.5D);
        // Rotating after the translation spins the log around the block center rather than around
        // a corner.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        // The log lies along local z, which follows the facing after rotation.
        SawmillGeometry.halfLogZ(poseStack, vc, packedLight, 0xFFFFFF, bark, end, sawn,
            0f, 0f, -HALF_LENGTH, HALF_LENGTH, RADIUS, 16);

        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(SawmillHalfLogBlockEntity blockEntity) {
        // The box is inflated by a block on each side, so the log is not culled at the edges of
        // its block.
        return new AABB(blockEntity.getBlockPos()).inflate(1.0);
    }
}
