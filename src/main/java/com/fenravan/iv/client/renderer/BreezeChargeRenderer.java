/*
 * Draws the breeze charge entity from one mesh, assembled on first use out of capped cylinders and
 * boxes laid along the X axis, with the nose parts at negative x. The mesh lives in a static field
 * that every instance shares. render builds the mesh if it is absent, then turns the pose by the
 * entity's interpolated yaw and pitch before drawing it. Calling clearCache makes the next render
 * rebuild it.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BreezeChargeEntity;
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
 * Renders the breeze charge as a green canister with iron fins and collar,
 * built once into a cached mesh.
 */
public class BreezeChargeRenderer extends EntityRenderer<BreezeChargeEntity> {
    /**
     * Null until the first render builds it, and null again after clearCache. Because it is
     * static, one mesh serves every renderer instance.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBomb;

    public BreezeChargeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** Clears the cached mesh so it is rebuilt on the next render. */
    public static void clearCache() {
        cachedBomb = null;
    }

    private void ensureCacheBuilt() {
        // The early return limits sprite lookups and geometry building to one pass each time the
        // cache is filled.
        if (cachedBomb != null) {
            return;
        }
        // Sprites are looked up only here, during a build, not on every frame.
        TextureAtlasSprite tex = BreezeChargeRenderer.getSprite("block/green_concrete");
        TextureAtlasSprite lc = BreezeChargeRenderer.getSprite("block/iron_block");
        TextureAtlasSprite wheel = BreezeChargeRenderer.getSprite("block/polished_deepslate");
        TextureAtlasSprite tire = BreezeChargeRenderer.getSprite("block/black_concrete");
        TextureAtlasSprite hub = BreezeChargeRenderer.getSprite("block/yellow_concrete");
        // A fresh pose stack starts at identity, so each translate below places a part in the
        // mesh's own space. Each push is paired with a pop, so one part's offset never carries
        // into the next.
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // One facet count is shared by every cylinder and taper below.
        int n = 8; // flat-shaded facets
        // Main green body.
        buildPs.pushPose();
        buildPs.translate(0.45f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, n, 0.08f, 0.8f, tex, 0);
        buildPs.popPose();
        // Tapered green nose.
        buildPs.pushPose();
        buildPs.translate(-0.32f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, n, 0.08f, 0.02f, 0.18f, tex, 0);
        buildPs.popPose();
        // Green tail section.
        buildPs.pushPose();
        buildPs.translate(0.6f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, n, 0.075f, 0.15f, tex, 0);
        buildPs.popPose();
        // Iron collar.
        buildPs.pushPose();
        buildPs.translate(0.47f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, n, 0.1f, 0.12f, lc, 0);
        buildPs.popPose();
        // Crossed iron fins, large pair and smaller pair ahead of it.
        float pF = 0.5f, pR = 0.15f, pT = 0.008f, pLen = 0.3f, pW = 0.12f, pTh = 0.016f;
        VehicleGeometryHelper.renderBox(buildPs, cap, pF, -pR, -pT, pW, pLen, pTh, lc, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, pF, -pT, -pR, pW, pTh, pLen, lc, 0);
        float rF = pF - 0.15f, rR = 0.12f, rT = 0.006f, rLen = 0.24f, rW = 0.08f, rTh = 0.012f;
        VehicleGeometryHelper.renderBox(buildPs, cap, rF, -rR, -rT, rW, rLen, rTh, lc, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, rF, -rT, -rR, rW, rTh, rLen, lc, 0);
        // Yellow band at the nose.
        buildPs.pushPose();
        buildPs.translate(-0.39f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, n, 0.065f, 0.03f, hub, 0);
        buildPs.popPose();
        // Dark tip.
        float nozzleR2 = 0.04f;
        // The tip starts at x -0.52 (-0.28 - 0.24), beyond the yellow band at x -0.39. Its
        // cross-section values are 0.375 and 0.75 of nozzleR2, that is -0.015 and 0.03.
        VehicleGeometryHelper.renderBox(buildPs, cap, -0.28f - 0.24f, -nozzleR2 * 0.375f, -nozzleR2 * 0.375f, nozzleR2, nozzleR2 * 0.75f, nozzleR2 * 0.75f, wheel, 0);
        // Assigned last, so the field becomes non-null only after every part has been captured.
        cachedBomb = cap.buildMesh();
    }

    @Override
    public void render(BreezeChargeEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource bufferSource, int packedLight) {
        // Removed entities draw nothing.
        if (entity == null || entity.isRemoved()) return;
        // Base-class rendering runs first, before this renderer changes the pose.
        super.render(entity, entityYaw, partialTick, ps, bufferSource, packedLight);
        ensureCacheBuilt();
        // Cutout render type with no face culling on the block atlas, the same texture
        // getTextureLocation reports.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();
        // Yaw and pitch are blended between the previous and current tick by partialTick. For
        // example, prev 10, current 20 and partialTick 0.5 give 15, so the motion stays smooth
        // between ticks.
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // The mesh lies along X, so yaw 0 becomes a 90 degree turn about Y. Pitch then tilts the
        // mesh about Z in that turned frame.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));
        // Uses the world light passed in to render.
        cachedBomb.renderEntity(ps, vc, packedLight, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    private static TextureAtlasSprite getSprite(String path) {
        // withDefaultNamespace places these paths in the minecraft namespace, so they name vanilla
        // block textures.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(BreezeChargeEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
