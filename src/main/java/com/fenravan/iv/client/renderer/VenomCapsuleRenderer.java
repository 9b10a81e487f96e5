/*
 * Builds a venom capsule each frame from raw quads, triangles and helper boxes on the block atlas,
 * with all geometry laid along local X. render rotates the pose to the entity's interpolated yaw
 * and pitch and captures that matrix once for the hull, cap and cone loops. Each offset band and
 * rotated fin sits in its own push and pop, so the captured matrix stays valid. A short exhaust
 * box is added while the entity is young.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.VenomCapsuleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Venom capsule projectile: a slim cylindrical body with a pointed cap at
 * one end, a short cone at the other, two bands, four fins and a short
 * exhaust flare.
 */
public class VenomCapsuleRenderer extends EntityRenderer<VenomCapsuleEntity> {

    // Dimensions in blocks
    private static final float BODY_LENGTH = 1.6f;
    /**
     * The hull radius; the band, cap rim and cone rim sizes are set relative to it.
     */
    private static final float BODY_RADIUS = 0.09f;

    private static final float FIN_SPAN    = 0.20f;
    private static final float FIN_CHORD   = 0.30f;
    private static final float FIN_THICKNESS = 0.01f;

    /**
     * Eight sides per ring; each loop steps from angle index i to i+1 around it.
     */
    private static final int CYL_SEG = 8;

    public VenomCapsuleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(VenomCapsuleEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // A null or removed entity draws nothing, and no buffer is requested for it.
        if (entity == null || entity.isRemoved()) return;
        
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite GREEN  = getSprite("block/green_concrete");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK  = getSprite("block/black_concrete");
        TextureAtlasSprite WHITE  = getSprite("block/white_concrete");
        TextureAtlasSprite IRON   = getSprite("block/iron_block");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        TextureAtlasSprite ORANGE = getSprite("block/orange_concrete");

        ps.pushPose();

        // Align the cylinder's X axis with the flight direction
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Read once after orienting. Later translations and fin turns happen inside their own push
        // and pop, so this matrix still holds the oriented pose when the cap and cone loops use
        // it.
        Matrix4f m = ps.last().pose();

        final float halfLen = BODY_LENGTH / 2;

        // === Main body (hull) ===
        for (int i = 0; i < CYL_SEG; ++i) {
            // The modulo closes the ring: with eight sides, segment 7 joins back to index 0.
            int n = (i + 1) % CYL_SEG;
            float y0 = BODY_RADIUS * VehicleGeometryHelper.cos(i, CYL_SEG), z0 = BODY_RADIUS * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y1 = BODY_RADIUS * VehicleGeometryHelper.cos(n, CYL_SEG), z1 = BODY_RADIUS * VehicleGeometryHelper.sin(n, CYL_SEG);
            // The normal (0, y0+y1, z0+z1) is the sum of the two edge directions, so it points
            // outward through the middle of the face.
            VehicleGeometryHelper.addQuad(vc, m,
                    -halfLen, y0, z0,   halfLen, y0, z0,   halfLen, y1, z1,   -halfLen, y1, z1,
                    GREEN, light, 0, y0 + y1, z0 + z1);
        }

        // White band
        ps.pushPose();
        ps.translate(-halfLen + 0.35f, 0, 0);
        // A radius of 0.098 is just over the 0.09 hull, so the band sits outside the body surface.
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEG, 0.098f, 0.045f, WHITE, light);
        ps.popPose();

        // Copper band
        ps.pushPose();
        ps.translate(halfLen - 0.38f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEG, 0.096f, 0.04f, COPPER, light);
        ps.popPose();

        // Pointed cap at the -X end
        for (int i = 0; i < CYL_SEG; ++i) {
            int n = (i + 1) % CYL_SEG;
            float y0 = BODY_RADIUS * VehicleGeometryHelper.cos(i, CYL_SEG), z0 = BODY_RADIUS * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y1 = BODY_RADIUS * VehicleGeometryHelper.cos(n, CYL_SEG), z1 = BODY_RADIUS * VehicleGeometryHelper.sin(n, CYL_SEG);
            // Each triangle fans from a tip at -halfLen - 0.2 = -1.0 to the hull rim at -0.8,
            // giving a point 0.2 long. All of them share the -X normal.
            VehicleGeometryHelper.addTri(vc, m, -halfLen - 0.2f, 0, 0, -halfLen, y0, z0, -halfLen, y1, z1,
                    DARK_GRAY, light, -1, 0, 0);
        }

        // Small black ring near the tip of the pointed cap
        ps.pushPose();
        ps.translate(-halfLen - 0.18f, 0, 0);
        // At -0.98 the ring sits 0.02 short of the tip, with a radius of 0.09 × 0.28 ≈ 0.025.
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEG, BODY_RADIUS * 0.28f, 0.025f, BLACK, light);
        ps.popPose();

        // Short black cone at the +X end
        for (int i = 0; i < CYL_SEG; ++i) {
            int n = (i + 1) % CYL_SEG;
            // The cone base is 0.7 of the hull radius, or 0.063, and its tip sits only 0.05 past
            // the +X end, at 0.85.
            float y0 = BODY_RADIUS * 0.7f * VehicleGeometryHelper.cos(i, CYL_SEG), z0 = BODY_RADIUS * 0.7f * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y1 = BODY_RADIUS * 0.7f * VehicleGeometryHelper.cos(n, CYL_SEG), z1 = BODY_RADIUS * 0.7f * VehicleGeometryHelper.sin(n, CYL_SEG);
            VehicleGeometryHelper.addTri(vc, m, halfLen + 0.05f, 0, 0, halfLen, y0, z0, halfLen, y1, z1,
                    BLACK, light, 1, 0, 0);
        }

        // Two iron plates on the body
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.22f, 0.085f, -0.006f, 0.16f, 0.1f, 0.012f, IRON, light);
        // Both plates start at x -0.58. The first stands upright at y 0.085 and the second lies at
        // z 0.085, so they are a quarter turn apart around the body.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.22f, -0.006f, 0.085f, 0.16f, 0.012f, 0.1f, IRON, light);

        // Four fins spaced 90 degrees apart
        for (int fin = 0; fin < 4; fin++) {
            ps.pushPose();
            ps.mulPose(Axis.XP.rotationDegrees(fin * 90));
            // finX is 0.8 - 0.3 = 0.5, so a fin one FIN_CHORD long ends flush with the +X end.
            // Starting at y = BODY_RADIUS puts its root on the hull surface, and the
            // half-thickness offset centres it on its plane.
            float finX = halfLen - FIN_CHORD;
            VehicleGeometryHelper.renderBox(ps, vc, finX, BODY_RADIUS, -FIN_THICKNESS / 2,
                    FIN_CHORD, FIN_SPAN, FIN_THICKNESS, DARK_GRAY, light);
            ps.popPose();
        }

        // === Exhaust flare for the first 300 ticks, larger and orange for the first 12 ===
        if (entity.tickCount < 300) {
            // At tick 5 the flare is orange and runs 0.24 long, from x 0.75 to 0.99. At tick 100
            // it is white and reaches 0.90, and from tick 300 on none is drawn.
            TextureAtlasSprite exhaust = entity.tickCount < 12 ? ORANGE : WHITE;
            float plume = entity.tickCount < 12 ? 0.24f : 0.15f;
            VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.05f, -0.03f, -0.03f,
                    plume, 0.06f, 0.06f, exhaust, light);
        }

        ps.popPose();
    }

    private static TextureAtlasSprite getSprite(String path) {
        // Paths resolve in the default namespace, so "block/green_concrete" becomes
        // minecraft:block/green_concrete.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(VenomCapsuleEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
