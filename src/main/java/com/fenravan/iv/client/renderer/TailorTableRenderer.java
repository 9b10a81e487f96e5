/*
 * Draws the tailor table in the same order as the order desk: level of detail from the position,
 * facing rotation, the static TAILOR_TABLE model, then the tailor rig animated by the partial
 * tick. All drawing happens between one push and pop of the pose stack.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.TailorTableBlock;
import com.fenravan.iv.world.level.block.entity.TailorTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

public final class TailorTableRenderer implements BlockEntityRenderer<TailorTableBlockEntity> {
    public TailorTableRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(
        TailorTableBlockEntity be, float partial, PoseStack ps,
        MultiBufferSource buffer, int light, int overlay
    ) {
        // Returns early unless the state belongs to a TailorTableBlock, since only that block's
        // state is read for FACING here.
        if (be == null || be.isRemoved() || !(be.getBlockState().getBlock() instanceof TailorTableBlock)) return;
        TailorWorkshopMesh.Quality lod = TailorWorkshopRenderSupport.quality(be.getBlockPos());
        ps.pushPose();
        // The pop in finally runs even if the model or rig draw fails, so the stack depth stays as
        // the caller left it.
        try {
            TailorWorkshopRenderSupport.facing(ps, be.getBlockState().getValue(TailorTableBlock.FACING));
            TailorWorkshopRenderSupport.draw(TailorWorkshopModels.Model.TAILOR_TABLE, lod, ps, buffer, light, overlay);
            TailorWorkshopRigRenderer.tailor(be, lod, ps, buffer, light, overlay, partial);
        } finally {
            ps.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(TailorTableBlockEntity be) {
        // The same helper and flag as the order desk, so both tables cull with matching bounds.
        return TailorWorkshopRenderSupport.bounds(be.getBlockPos(), false);
    }

    @Override
    public int getViewDistance() {
        // The limit of 64 blocks matches the order desk.
        return 64;
    }
}
