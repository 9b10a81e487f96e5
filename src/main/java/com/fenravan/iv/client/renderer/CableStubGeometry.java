package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ElectricalCableBlock;
import com.fenravan.iv.world.level.block.multiblock.MultiBlockLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a short cable stub on each horizontal side of a block (or of every
 * cell of a multiblock) that borders an electrical cable.
 */
public final class CableStubGeometry {
    private CableStubGeometry() {}

    private static final ResourceLocation GLAND = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation SHEATH = ResourceLocation.withDefaultNamespace("block/black_concrete");
    /**
     * Sheath length behind the gland, in blocks.
     */
    private static final float DEPTH = 0.30F;

    public static void render(PoseStack ps, VertexConsumer vc, BlockGetter level, BlockPos pos, int light) {
        // A single block is treated as a one-cell layout facing north.
        render(ps, vc, level, pos, light, null, Direction.NORTH);
    }

    public static void render(PoseStack ps, VertexConsumer vc, BlockGetter level, BlockPos master, int light,
                              @Nullable MultiBlockLayout layout, Direction facing) {
        // Without a layout only the master cell is checked; with one, every cell given by its
        // offsets.
        int cells = layout == null ? 1 : layout.size();
        for (int i = 0; i < cells; i++) {
            BlockPos offset = layout == null ? BlockPos.ZERO : layout.offset(facing, i);
            BlockPos cell = master.offset(offset);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Only horizontal neighbours that are cables get a stub, so a cell can get up to
                // four.
                if (!(level.getBlockState(cell.relative(dir)).getBlock() instanceof ElectricalCableBlock)) continue;
                // Passes the offset, not the world position, because the pose stack is assumed to
                // be at the master block's origin.
                stub(ps, vc, light, offset, dir);
            }
        }
    }

    /**
     * Draws in coordinates relative to the master block, so offsets are added directly.
     */
    private static void stub(PoseStack ps, VertexConsumer vc, int light, BlockPos offset, Direction dir) {
        // Centre of the cell face towards the neighbouring cable, near the bottom.
        float cx = offset.getX() + 0.5F + dir.getStepX() * 0.5F;
        // 0.09 keeps the stub near the floor of the cell.
        float cy = offset.getY() + 0.09F;
        float cz = offset.getZ() + 0.5F + dir.getStepZ() * 0.5F;

        ps.pushPose();
        ps.translate(cx, cy, cz);
        // Turns the local frame toward dir so local Z runs horizontally outward, which the
        // cylinders extrude along.
        ps.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));
        // Iron gland with a capped end.
        SawmillGeometry.cylinderZ(ps, vc, SpriteCache.get(GLAND), light, 0xFFFFFF,
                0.0F, 0.0F, -0.035F, 0.045F, 0.083000004F, 8);
        // Caps the gland's outer end at z 0.045, where its cylinder ends.
        SawmillGeometry.discZ(ps, vc, SpriteCache.get(GLAND), light, 0xFFFFFF,
                0.0F, 0.0F, 0.045F, 0.0F, 0.083000004F, 8, 1.0F);
        // Black cable sheath.
        SawmillGeometry.cylinderZ(ps, vc, SpriteCache.get(SHEATH), light, 0xFFFFFF,
                0.0F, 0.0F, -DEPTH, 0.048F, 0.055F, 8);
        ps.popPose();
    }
}
