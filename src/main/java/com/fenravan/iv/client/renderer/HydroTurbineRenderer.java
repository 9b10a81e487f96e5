/*
 * Draws a hydro turbine block entity as a concrete-and-steel housing around a paddle wheel that
 * spins by the block entity's interpolated wheel angle. render picks a segment count from the
 * camera's horizontal distance and looks up four block-atlas sprites. It then turns the pose about
 * the block centre to match FACING and draws housing and wheel into one cutout, no-cull buffer.
 * Each push in the render methods is matched by a pop, so no transform leaks into the next block
 * entity drawn with the same stack.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.HydroTurbineBlock;
import com.fenravan.iv.world.level.block.entity.HydroTurbineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

public class HydroTurbineRenderer implements BlockEntityRenderer<HydroTurbineBlockEntity> {

    private static final ResourceLocation CONCRETE = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation WHEEL = ResourceLocation.withDefaultNamespace("block/stripped_dark_oak_log");
    private static final ResourceLocation TRIM = ResourceLocation.withDefaultNamespace("block/copper_block");
    /**
     * Wheel rims reach WHEEL_RADIUS from the axle, and the axle sits WHEEL_Y above the block's
     * floor in model space.
     */
    private static final float WHEEL_RADIUS = 0.34F;
    private static final float WHEEL_Y = 0.46F;
    /**
     * Paddles are spaced 360 / 8 = 45 degrees apart around the axle.
     */
    private static final int PADDLES = 8;

    public HydroTurbineRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HydroTurbineBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource bufferSource, int light, int overlay) {
        if (be == null || be.isRemoved()) return;
        int segments = segmentsFor(be);
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite concrete = SpriteCache.get(CONCRETE);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite wheel = SpriteCache.get(WHEEL);
        TextureAtlasSprite trim = SpriteCache.get(TRIM);
        // States without FACING fall back to NORTH, whose toYRot is 180, so the model is turned a
        // half circle.
        Direction facing = be.getBlockState().hasProperty(HydroTurbineBlock.FACING) ? be.getBlockState().getValue(HydroTurbineBlock.FACING) : Direction.NORTH;
        ps.pushPose();
        // Rotating between these two translations turns the model about the block's vertical
        // centre line, so geometry authored in 0..1 block space stays inside the block.
        ps.translate(0.5D, 0.0D, 0.5D);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        ps.translate(-0.5D, 0.0D, -0.5D);
        renderHousing(ps, vc, concrete, steel, trim, light);
        renderWheel(ps, vc, wheel, steel, light, segments, be.getWheelAngle(partialTick));
        ps.popPose();
    }

    /**
     * Only the X and Z distances count, and they are compared in squared form to skip a square
     * root. A camera 30 blocks away gives 900, which is above 400 but under 2304, so 8 segments.
     */
    private int segmentsFor(HydroTurbineBlockEntity be) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5D - camera.getPosition().x;
        double dz = be.getBlockPos().getZ() + 0.5D - camera.getPosition().z;
        double distSq = dx * dx + dz * dz;
        if (distSq > 48.0D * 48.0D) return 6;
        if (distSq > 20.0D * 20.0D) return 8;
        return 12;
    }

    private void renderHousing(PoseStack ps, VertexConsumer vc, TextureAtlasSprite concrete, TextureAtlasSprite steel, TextureAtlasSprite trim, int light) {
        for (float[] side : new float[][]{{0.00F, 0.18F}, {0.82F, 1.00F}}) {
            SawmillGeometry.box(ps, vc, concrete, light, 0xFFFFFF, side[0], 0.00F, 0.14F, side[1], 0.92F, 0.86F);
        }
        SawmillGeometry.box(ps, vc, concrete, light, 0xFFFFFF, 0.18F, 0.00F, 0.14F, 0.82F, 0.10F, 0.86F);
        SawmillGeometry.box(ps, vc, concrete, light, 0xFFFFFF, 0.02F, 0.86F, 0.10F, 0.98F, 0.98F, 0.90F);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, 0.18F, 0.10F, 0.10F, 0.82F, 0.30F, 0.15F);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, 0.18F, 0.10F, 0.85F, 0.82F, 0.22F, 0.90F);
        // This copper cap reaches y 1.10, above the block's top face.
        SawmillGeometry.box(ps, vc, trim, light, 0xFFFFFF, 0.30F, 0.92F, 0.34F, 0.70F, 1.10F, 0.66F);
        // Two small steel blocks at x 0.16 and 0.80 span y 0.36 to 0.58, around the axle height of
        // 0.46.
        for (float x : new float[]{0.16F, 0.80F}) {
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, x, 0.36F, 0.44F, x + 0.04F, 0.58F, 0.56F);
        }
    }

    private void renderWheel(PoseStack ps, VertexConsumer vc, TextureAtlasSprite wheel, TextureAtlasSprite steel, int light, int segments, float angle) {
        ps.pushPose();
        // After the move to the axle, the 90 degree Y turn points local Z along the block's X
        // axis, so the cylinders run between the side walls. The Z rotation then spins the whole
        // wheel by angle.
        ps.translate(0.5D, WHEEL_Y, 0.5D);
        ps.mulPose(Axis.YP.rotationDegrees(90.0F));
        ps.mulPose(Axis.ZP.rotationDegrees(angle));
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.00F, 0.00F, -0.42F, 0.42F, 0.05F, segments);

        // Two rims, 0.05 thick, centred at z -0.24 and 0.24.
        for (float z : new float[]{-0.24F, 0.24F}) {
            SawmillGeometry.cylinderZ(ps, vc, wheel, light, 0xFFFFFF, 0.00F, 0.00F, z - 0.025F, z + 0.025F, WHEEL_RADIUS, segments);
            SawmillGeometry.discZ(ps, vc, wheel, light, 0xFFFFFF, 0.00F, 0.00F, z + 0.025F, 0.05F, WHEEL_RADIUS, segments, 1.0F);
        }

        // Each paddle is rotated i times 45 degrees, pushed 0.27 out from the axle and tilted 22
        // degrees. Its own push and pop keep these turns from adding up across paddles, and its
        // 0.48 length spans both rims.
        for (int i = 0; i < PADDLES; i++) {
            ps.pushPose();
            ps.mulPose(Axis.ZP.rotationDegrees(i * (360.0F / PADDLES)));
            ps.translate(0.27F, 0.00F, 0.00F);
            ps.mulPose(Axis.ZP.rotationDegrees(22.0F));
            SawmillGeometry.box(ps, vc, wheel, light, 0xFFFFFF, -0.015F, -0.09F, -0.24F, 0.015F, 0.09F, 0.24F);
            ps.popPose();
        }
        ps.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(HydroTurbineBlockEntity be) {
        // The box is grown one block on every side so that parts outside the block, such as the
        // cap at y 1.10, fall inside the culling box.
        return new AABB(be.getBlockPos()).inflate(1.0D);
    }
}
