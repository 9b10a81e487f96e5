/*
 * Draws the napalm bomb from a mesh captured once into a static field shared by all instances.
 * Each frame, that mesh is replayed with the live pose, light and overlay. ensureCacheBuilt
 * records the parts on a fresh pose stack, laid along X with the nose toward -X, and render calls
 * it before using cachedBomb. clearCache drops the mesh, so the next render rebuilds it from
 * whatever sprites are current at that point.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.NapalmBombEntity;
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

public class NapalmBombRenderer extends EntityRenderer<NapalmBombEntity> {

    /**
     * The field is null until the first render, and null again after clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBomb = null;

    public NapalmBombRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    public static void clearCache() { cachedBomb = null; }

    private void ensureCacheBuilt() {
        // The mesh is built only once. Later calls return straight away until clearCache resets
        // the field.
        if (cachedBomb != null) return;

        TextureAtlasSprite ORANGE = getSprite("block/orange_concrete");
        TextureAtlasSprite RED    = getSprite("block/red_concrete");
        TextureAtlasSprite WHITE  = getSprite("block/white_concrete");
        TextureAtlasSprite IRON   = getSprite("block/iron_block");
        TextureAtlasSprite DGRAY  = getSprite("block/polished_deepslate");

        // A new pose stack starts from identity, so the captured vertices stay in model space. The
        // per-frame rotation is applied only at replay.
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        int segs = 8;

        // Fat body
        buildPs.pushPose(); buildPs.translate(0.3f, 0f, 0f);
        // The light argument is 0 while capturing. The real light is handed to renderEntity at
        // draw time.
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, segs, 0.10f, 1.0f, ORANGE, 0);
        buildPs.popPose();

        // Nose taper
        buildPs.pushPose(); buildPs.translate(-0.38f, 0f, 0f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, segs, 0.10f, 0.03f, 0.15f, ORANGE, 0);
        buildPs.popPose();

        // Tail taper
        buildPs.pushPose(); buildPs.translate(0.6f, 0f, 0f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, segs, 0.10f, 0.06f, 0.12f, ORANGE, 0);
        buildPs.popPose();

        // Warning band
        buildPs.pushPose(); buildPs.translate(-0.42f, 0f, 0f);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, segs, 0.085f, 0.03f, RED, 0);
        buildPs.popPose();

        // White band
        buildPs.pushPose(); buildPs.translate(0.1f, 0f, 0f);
        // Its radius of 0.11 is wider than the 0.10 body, so this band stands out from the body.
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, segs, 0.11f, 0.02f, WHITE, 0);
        buildPs.popPose();

        // Iron tail fins (cross)
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.55f, -0.160f, -0.006f, 0.12f, 0.32f, 0.012f, IRON, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.55f, -0.006f, -0.160f, 0.12f, 0.012f, 0.32f, IRON, 0);

        // Nose tip
        VehicleGeometryHelper.renderBox(buildPs, cap, -0.54f, -0.015f, -0.015f, 0.03f, 0.03f, 0.03f, DGRAY, 0);

        cachedBomb = cap.buildMesh();
    }

    @Override
    public void render(NapalmBombEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, light);
        // This call must come before cachedBomb is used, because the field is null on the first
        // frame and after clearCache.
        ensureCacheBuilt();
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        poseStack.pushPose();
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // At yaw 0, the 90 degree turn about Y brings the -X nose onto +Z. The pitch rotation then
        // tilts it about Z.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + 90));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));
        cachedBomb.renderEntity(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private static TextureAtlasSprite getSprite(String p) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(p));
    }

    @Override public ResourceLocation getTextureLocation(NapalmBombEntity e) { return InventoryMenu.BLOCK_ATLAS; }
}
