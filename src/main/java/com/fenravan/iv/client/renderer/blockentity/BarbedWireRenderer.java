/*
 * Draws a coil of barbed wire inside its block. The wire is a helix of three turns running along
 * the block's X from 0 to 1, turned about the block centre to the FACING in the block state. Each
 * of the 48 steps along the helix becomes a thin ribbon drawn as two quads of opposite winding.
 * Every fourth step adds a short, darker barb pointing away from the coil axis. Everything goes
 * into one cutout, no-cull buffer on the block atlas inside a single push/pop pair.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.BarbedWireBlockEntity;
import com.fenravan.iv.world.level.block.prison.BarbedWireBlock;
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
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renderer for barbed wire blocks.
 * Renders a coiled 3D wire with barbs across the block.
 */
public class BarbedWireRenderer implements BlockEntityRenderer<BarbedWireBlockEntity> {

    private static final ResourceLocation IRON_TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");

    /**
     * Three turns of 16 steps give TOTAL_SEGMENTS = 48. COIL_RADIUS is the helix radius and
     * WIRE_THICKNESS is half the ribbon's height, all in block units.
     */
    private static final int COILS = 3;
    private static final int SEGMENTS_PER_COIL = 16;
    private static final float COIL_RADIUS = 0.18f;
    private static final float WIRE_THICKNESS = 0.02f;
    private static final int TOTAL_SEGMENTS = COILS * SEGMENTS_PER_COIL;

    public BarbedWireRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(BarbedWireBlockEntity be, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {

        Direction facing = be.getBlockState().getValue(BarbedWireBlock.FACING);
        // toYRot gives the facing's yaw in degrees, and it is negated for the Y rotation below.
        float angle = -facing.toYRot();

        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite sprite = getSprite(IRON_TEXTURE);

        poseStack.pushPose();
        // Translating to the centre, rotating and translating back pivots the turn about the
        // block's centre column, so the coil stays inside the block.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(angle));
        poseStack.translate(-0.5, 0.0, -0.5);

        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0();
        // Only a small corner of the iron sprite, starting at U0/V0, is sampled, so each thin quad
        // shows a narrow patch of texture rather than the whole face squeezed in.
        float u1 = sprite.getU(0.125f);
        float v0 = sprite.getV0();
        float v1 = sprite.getV(0.125f);

        // The coil axis sits 0.32 above the block floor in the middle of Z, so the wire spans
        // roughly 0.14 to 0.50 in height and 0.32 to 0.68 in depth.
        float centerY = 0.32f;
        float wireZ = 0.5f;

        for (int i = 0; i < TOTAL_SEGMENTS; i++) {
            float t0 = i / (float) TOTAL_SEGMENTS;
            float t1 = (i + 1) / (float) TOTAL_SEGMENTS;

            // t runs from 0 to 1 across the block while the angle makes COILS full turns. For i =
            // 4, t0 = 4/48 and the angle is pi/2, so y0 = 0.32 + 0.18 = 0.50 and z0 = 0.5.
            float coilAngle0 = t0 * COILS * 2 * (float) Math.PI;
            float coilAngle1 = t1 * COILS * 2 * (float) Math.PI;

            float x0 = t0, y0 = centerY + (float) Math.sin(coilAngle0) * COIL_RADIUS, z0 = wireZ + (float) Math.cos(coilAngle0) * COIL_RADIUS;
            float x1 = t1, y1 = centerY + (float) Math.sin(coilAngle1) * COIL_RADIUS, z1 = wireZ + (float) Math.cos(coilAngle1) * COIL_RADIUS;

            // Ribbon edges sit t above and below the centre line, making it 0.04 tall.
            float t = WIRE_THICKNESS;
            int brightness = 160;

            // 2 faces of the wire segment (a thin ribbon seen from both sides)
            // Face 1 (facing -Z)
            consumer.addVertex(matrix, x0, y0 - t, z0).setColor(brightness, brightness, brightness, 255).setUv(u0, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,-1);
            consumer.addVertex(matrix, x1, y1 - t, z1).setColor(brightness, brightness, brightness, 255).setUv(u1, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,-1);
            consumer.addVertex(matrix, x1, y1 + t, z1).setColor(brightness, brightness, brightness, 255).setUv(u1, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,-1);
            consumer.addVertex(matrix, x0, y0 + t, z0).setColor(brightness, brightness, brightness, 255).setUv(u0, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,-1);
            
            // Face 2 (facing +Z)
            consumer.addVertex(matrix, x0, y0 + t, z0).setColor(brightness, brightness, brightness, 255).setUv(u0, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,1);
            // The second face repeats the corners in reverse order with the opposite normal, so
            // the ribbon presents a quad from either side.
            consumer.addVertex(matrix, x1, y1 + t, z1).setColor(brightness, brightness, brightness, 255).setUv(u1, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,1);
            consumer.addVertex(matrix, x1, y1 - t, z1).setColor(brightness, brightness, brightness, 255).setUv(u1, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,1);
            consumer.addVertex(matrix, x0, y0 - t, z0).setColor(brightness, brightness, brightness, 255).setUv(u0, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,0,1);

            // Barbs (every 4 segments)
            if (i % 4 == 0) {
                // With i % 4 == 0 over 48 steps there are 12 barbs, at i = 0, 4, ... 44, and each
                // starts at its segment's midpoint.
                float barbLen = 0.06f;
                float mx = (x0 + x1) * 0.5f;
                float my = (y0 + y1) * 0.5f;
                float mz = (z0 + z1) * 0.5f;
                
                // (0, sin, cos) of the mid angle is the radial direction from the coil axis, so
                // barbs point outward. It is already unit length; the guard only keeps the
                // division away from a near-zero magnitude.
                float nx = 0, ny = (float) Math.sin((coilAngle0 + coilAngle1)*0.5f), nz = (float) Math.cos((coilAngle0 + coilAngle1)*0.5f);
                float mag = (float) Math.sqrt(ny*ny + nz*nz);
                if (mag > 0.001f) { ny /= mag; nz /= mag; }
                
                // The barb tip lies 0.06 further out along that direction.
                float bx = mx + nx * barbLen;
                float by = my + ny * barbLen;
                float bz = mz + nz * barbLen;
                
                int barbBrightness = 120;
                
                // The barb quad tapers from 2t wide at its base (0.04 along X) to 0.6t (0.012) at
                // the tip. It has a fixed upward normal and a darker 120 grey than the wire's 160.
                consumer.addVertex(matrix, mx - t, my, mz).setColor(barbBrightness, barbBrightness, barbBrightness, 255).setUv(u0, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,1,0);
                consumer.addVertex(matrix, mx + t, my, mz).setColor(barbBrightness, barbBrightness, barbBrightness, 255).setUv(u1, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,1,0);
                consumer.addVertex(matrix, bx + t * 0.3f, by, bz).setColor(barbBrightness, barbBrightness, barbBrightness, 255).setUv(u1, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,1,0);
                consumer.addVertex(matrix, bx - t * 0.3f, by, bz).setColor(barbBrightness, barbBrightness, barbBrightness, 255).setUv(u0, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0,1,0);
            }
        }

        // Matches the pushPose made before the rotation, restoring the caller's stack.
        poseStack.popPose();
    }

    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
