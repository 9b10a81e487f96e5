package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.CarpetBombEntity;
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
 * Carpet bomb in flight, drawn from a mesh that is built once and kept
 * until {@link #clearCache()} is called.
 *
 * The model lies along the X axis with the nose at -X and the tail at +X.
 */
public class CarpetBombRenderer extends EntityRenderer<CarpetBombEntity> {

    /**
     * Shared by every instance, so the mesh is built once for all carpet bombs; it stays null
     * until the first render and again after clearCache().
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBomb = null;

    public CarpetBombRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Drops the mesh so the next render rebuilds it with freshly looked-up sprites; needed
     * whenever the sprites it captured may no longer match the atlas.
     */
    public static void clearCache() { cachedBomb = null; }

    /**
     * Sprites and geometry are captured into the mesh at build time, so changing any part below
     * has no visible effect until the cache is cleared.
     */
    private void ensureCacheBuilt() {
        if (cachedBomb != null) return;

        TextureAtlasSprite GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite IRON  = getSprite("block/iron_block");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite YELLOW = getSprite("block/yellow_concrete");

        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Bomb body — camouflage green
        int segs = 8;
        // The body is 0.78 long and shifted +0.50, so its segments meet the nose taper at -0.28
        // and the tail taper at +0.50, as the cylinder runs from the origin toward -X.
        buildPs.pushPose(); buildPs.translate(0.50f, 0f, 0f);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, segs, 0.065f, 0.78f, GREEN, 0);
        buildPs.popPose();

        // Nose cone — camouflage green taper
        buildPs.pushPose(); buildPs.translate(-0.28f, 0f, 0f);
        // Tapers from the body radius 0.065 down to 0.02 over 0.15, so the outer radius must match
        // the body's or a step shows at the joint.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, segs, 0.065f, 0.02f, 0.15f, GREEN, 0);
        buildPs.popPose();

        // Tail cone — green taper
        buildPs.pushPose(); buildPs.translate(0.50f, 0f, 0f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, segs, 0.065f, 0.05f, 0.12f, GREEN, 0);
        buildPs.popPose();

        // Iron tail fins (cross)
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.42f, -0.130f, -0.006f, 0.10f, 0.26f, 0.012f, IRON, 0);
        // The two fins are the same box with Y and Z swapped, giving a cross centred on the axis:
        // the span of 0.26 is offset by -0.130 and the thickness of 0.012 by -0.006.
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.42f, -0.006f, -0.130f, 0.10f, 0.012f, 0.26f, IRON, 0);

        // Yellow warning band near the nose
        buildPs.pushPose(); buildPs.translate(-0.33f, 0f, 0f);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, segs, 0.055f, 0.025f, YELLOW, 0);
        buildPs.popPose();

        // Nose tip
        VehicleGeometryHelper.renderBox(buildPs, cap, -0.44f, -0.012f, -0.012f, 0.03f, 0.024f, 0.024f, DARK_GRAY, 0);

        // Light 0 was passed while building; the real light is applied per frame in renderEntity.
        cachedBomb = cap.buildMesh();
    }

    @Override
    public void render(CarpetBombEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Removed entities can still be handed to the renderer for one frame; skipping them avoids
        // drawing a bomb that has already exploded.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, light);
        ensureCacheBuilt();
        // No-cull is used because fins are single thin boxes and caps may be seen from inside at
        // steep angles.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        poseStack.pushPose();
        // Interpolating between the previous and current tick rotation keeps motion smooth at
        // frame rates above 20 ticks per second.
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // The model points along X, so 90 is added to turn it onto the entity's facing; yaw is
        // negated because the world's yaw runs opposite to a positive Y rotation.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + 90));
        // Pitch is applied after yaw so it tilts the nose about the already turned Z axis.
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));
        cachedBomb.renderEntity(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private static TextureAtlasSprite getSprite(String p) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(p));
    }

    @Override public ResourceLocation getTextureLocation(CarpetBombEntity e) { return InventoryMenu.BLOCK_ATLAS; }
}
