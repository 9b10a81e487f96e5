package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.RaptorMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * 3D renderer for the Raptor missile.
 * Slim white cylinder body, tapered dark gray fairing,
 * dark gray booster section, small nozzle, and two sets of iron fins.
 *
 * <p>The missile is modelled along the X axis. Entity yaw rotation is applied
 * around Y to align with flight direction. Roll rotates around X for spin.</p>
 */
public class RaptorMissileRenderer extends EntityRenderer<RaptorMissileEntity> {

    // Radial segments for the cylinders
    private static final int SEGMENTS = 8;

    // Static cached missile mesh (built lazily, reused every frame)
    private static CachedMeshRenderer.PrecomputedMesh cachedMissile;

    public RaptorMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Drops the cached mesh so it is rebuilt on the next render, e.g. after the atlas reloads. */
    public static void clearCache() {
        cachedMissile = null;
    }

    private void ensureCacheBuilt() {
        if (cachedMissile != null) return;

        // White, iron, dark grey and black sprites are all from the block atlas, so a single
        // cutout buffer draws the whole mesh.
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite IRON = getSprite("block/iron_block");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");

        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Main body cylinder (1.0m)
        buildPs.pushPose();
        // The body runs from 0.6 to -0.4; the fairing starts at -0.4 and tapers over 0.2 down to
        // the tip at -0.6.
        buildPs.translate(0.6f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.05f, 1.0f, WHITE, 0);
        buildPs.popPose();

        // Fairing (tapered, 0.2m)
        buildPs.pushPose();
        buildPs.translate(-0.4f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, SEGMENTS,
                0.05f, 0.01f, 0.2f, DARK_GRAY, 0);
        buildPs.popPose();

        // Fairing cap ring
        buildPs.pushPose();
        buildPs.translate(-0.37f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.055f, 0.03f, IRON, 0);
        buildPs.popPose();

        // Booster section (0.1m)
        buildPs.pushPose();
        // The booster and nozzle overlap the body's +X end, so the nozzle face sits near x 0.68.
        buildPs.translate(0.65f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.045f, 0.1f, DARK_GRAY, 0);
        buildPs.popPose();

        // Exhaust nozzle (0.05m)
        buildPs.pushPose();
        buildPs.translate(0.68f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.035f, 0.05f, BLACK, 0);
        buildPs.popPose();

        // Rear fins
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.5f, -0.1f, -0.005f, 0.12f, 0.2f, 0.01f, IRON, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.5f, -0.005f, -0.1f, 0.12f, 0.01f, 0.2f, IRON, 0);

        // Front fins
        VehicleGeometryHelper.renderBox(buildPs, cap, -0.1f, -0.07f, -0.004f, 0.06f, 0.14f, 0.008f, IRON, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, -0.1f, -0.004f, -0.07f, 0.06f, 0.008f, 0.14f, IRON, 0);

        // Mid-body accent rings
        buildPs.pushPose();
        // The accent rings are 0.003 wider than the 0.05 body so that they sit just outside its
        // surface.
        buildPs.translate(0.02f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.053f, 0.02f, IRON, 0);
        buildPs.popPose();
        buildPs.pushPose();
        buildPs.translate(0.32f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.053f, 0.02f, IRON, 0);
        buildPs.popPose();

        cachedMissile = cap.buildMesh();
    }

    @Override
    public void render(RaptorMissileEntity entity, float entityYaw, float partialTick,
                        PoseStack ps, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();

        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // Model lies along X, rotate by -yaw + 90° to face the flight direction
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Slow spin for visual flair (3° per tick)
        float spin = (entity.tickCount + partialTick) * 3.0f;
        // The spin is applied last, about the model's own long axis, so it rolls the missile
        // without changing where it points.
        ps.mulPose(Axis.XP.rotationDegrees(spin));

        cachedMissile.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Exhaust glow (dynamic — pulses over time)
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        renderExhaustGlow(ps, vc, light, WHITE, entity.tickCount + partialTick);

        ps.popPose();
    }

    private void renderExhaustGlow(PoseStack ps, VertexConsumer vc,
                                    int light, TextureAtlasSprite sprite, float time) {
        float nozzleX = 0.68f;
        // pulse stays within [0.6, 1.0], so the outer glow's alpha runs from 108 to 180 and never
        // goes negative.
        float pulse = 0.8f + 0.2f * Mth.sin(time * 0.5f);
        int alpha = (int)(180 * pulse);
        // The glow starts at the nozzle and extends 0.4 in +X, which is behind the missile because
        // this model's front lies toward -X.
        VehicleGeometryHelper.renderGlowBox(ps, vc, nozzleX, -0.03f, -0.03f,
                0.4f, 0.06f, 0.06f, 255, 160, 40, alpha, light, sprite);
        VehicleGeometryHelper.renderGlowBox(ps, vc, nozzleX, -0.02f, -0.02f,
                0.25f, 0.04f, 0.04f, 255, 240, 120, (int)(220 * pulse), light, sprite);
        // This short box starts 0.05 inside the nozzle to hide the seam between the nozzle and the
        // glow.
        VehicleGeometryHelper.renderGlowBox(ps, vc, nozzleX - 0.05f, -0.04f, -0.04f,
                0.05f, 0.08f, 0.08f, 255, 200, 80, (int)(150 * pulse), light, sprite);
    }

    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(RaptorMissileEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
