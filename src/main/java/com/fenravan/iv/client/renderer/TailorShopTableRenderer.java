/*
 * Draws the tailor shop order desk. It picks a level of detail from the block position, turns the
 * pose stack to the block's facing, draws the static ORDER_DESK model, and then draws the desk's
 * rig with the same detail level and partial tick.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.TailorShopTableBlock;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

public final class TailorShopTableRenderer implements BlockEntityRenderer<TailorShopTableBlockEntity> {
    public TailorShopTableRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(
        TailorShopTableBlockEntity be, float partial, PoseStack ps,
        MultiBufferSource buffer, int light, int overlay
    ) {
        // The block check ensures the state has this block's FACING property before getValue reads
        // it below.
        if (be == null || be.isRemoved() || !(be.getBlockState().getBlock() instanceof TailorShopTableBlock)) return;
        TailorWorkshopMesh.Quality lod = TailorWorkshopRenderSupport.quality(be.getBlockPos());
        ps.pushPose();
        // The finally keeps push and pop balanced if a draw call throws, so later renderers get an
        // unchanged pose stack.
        try {
            TailorWorkshopRenderSupport.facing(ps, be.getBlockState().getValue(TailorShopTableBlock.FACING));
            TailorWorkshopRenderSupport.draw(TailorWorkshopModels.Model.ORDER_DESK, lod, ps, buffer, light, overlay);
            TailorWorkshopRigRenderer.desk(be, lod, ps, buffer, light, overlay, partial);
        } finally {
            ps.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(TailorShopTableBlockEntity be) {
        // The bounds come from the shared workshop helper, with the same false flag as the tailor
        // table.
        return TailorWorkshopRenderSupport.bounds(be.getBlockPos(), false);
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 64 blocks away.
        return 64;
    }
}
