package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sets up a spinning pose for a windmill but emits no geometry.
 */
public class WindmillRenderer implements BlockEntityRenderer<WindmillBlockEntity> {

    public WindmillRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WindmillBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }

        BlockState state = blockEntity.getBlockState();
        
        float rotation = blockEntity.getBladeRotation();
        // The rotation advances 2 degrees per tick only while active; an idle windmill holds its
        // stored angle with no interpolation.
        float interpolatedRotation = rotation + (blockEntity.isActive() ? 2.0F * partialTick : 0.0F);

        poseStack.pushPose();

        // Center the windmill model on the block
        poseStack.translate(0.5D, 0.5D, 0.5D);

        // Spin around the Z axis by the interpolated blade rotation
        poseStack.mulPose(Axis.ZP.rotationDegrees(interpolatedRotation));

        // Nothing is drawn yet; only the pose is set up.

        poseStack.popPose();
    }
}
