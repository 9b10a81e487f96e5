/*
 * Draws the breeze spear entity from four meshes that are built together on first use and kept in
 * static fields shared by all instances: a core, a shock front of rings at negative x offsets,
 * rings in three planes, and a wake of spirals and wisps. Each frame turns everything by the
 * interpolated yaw and pitch. It then draws the shock and wake unchanged, the core scaled by a
 * sine pulse, and the rings spun by elapsed ticks, all at full brightness. clearCache nulls all
 * four meshes so the next render rebuilds them.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WindMesh;
import com.fenravan.iv.world.entity.BreezeSpearEntity;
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
 * Renders the breeze spear as a pulsing core, a shock front of vortex rings
 * ahead of it, spinning gust rings and a spiral wake.
 */
public class BreezeSpearRenderer extends EntityRenderer<BreezeSpearEntity> {

    /**
     * All four fields are set in one build and nulled together in clearCache, so render checks
     * only cachedCore to decide whether to build.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedCore;
    private static CachedMeshRenderer.PrecomputedMesh cachedShock;
    private static CachedMeshRenderer.PrecomputedMesh cachedRings;
    private static CachedMeshRenderer.PrecomputedMesh cachedWake;

    public BreezeSpearRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** Clears the cached meshes so they are rebuilt on the next render. */
    public static void clearCache() {
        cachedCore = null;
        cachedShock = null;
        cachedRings = null;
        cachedWake = null;
    }

    private void ensureCacheBuilt() {
        // Checking cachedCore alone relies on the four fields being cleared together.
        if (cachedCore != null) {
            return;
        }
        TextureAtlasSprite white = getSprite("block/white_wool");
        TextureAtlasSprite quartz = getSprite("block/quartz_block_bottom");

        // Core: an inner quartz sphere inside a translucent tinted wool shell.
        CachedMeshRenderer.PrecomputedMesh coreMesh = new CachedMeshRenderer.PrecomputedMesh();
        // One builder variable is reused. Each mesh's beginBuild and endBuild enclose its own
        // geometry, and b is reassigned before the next mesh starts.
        CachedMeshRenderer.MeshBuilder b = coreMesh.beginBuild();
        b.sphereSprite(0, 0, 0, 0.085f, 12, 8, 0, 1, 1, 1, 1, quartz);
        b.sphereSprite(0, 0, 0, 0.125f, 10, 7, 0.25f, 0.86f, 0.94f, 1, 1, white);
        coreMesh.endBuild();
        cachedCore = coreMesh;

        // Shock front: vortex rings growing wider and thinner away from the
        // tip, with a small sphere right at the tip.
        CachedMeshRenderer.PrecomputedMesh shock = new CachedMeshRenderer.PrecomputedMesh();
        b = shock.beginBuild();
        for (int i = 0; i < 5; i++) {
            // Across the five rings, t takes the values 0, 0.25, 0.5, 0.75 and 1.
            float t = i / 4f; // 0 = tightest, at the tip
            // Ring positions run from x -0.34 at t 0 to x -0.04 at t 1, approaching the core at
            // the origin.
            float px = -0.34f + t * 0.30f;
            // Radius grows with t squared, so it widens slowly near the tip and faster further
            // back: 0.03, about 0.038, about 0.064, about 0.106, then 0.165.
            float radius = 0.03f + 0.135f * t * t;
            // Width falls linearly from 0.013 to 0.009.
            float width = 0.013f - 0.004f * t;
            // The value i * 1.9 differs for each ring. The two rings nearest the tip (i 0 and 1)
            // use the quartz sprite, and the rest use white wool.
            WindMesh.vortexRing(b, WindMesh.Axis.X, px, 0, 0, radius, width, 14, 0.13f, i * 1.9f, i < 2 ? quartz : white);
        }
        // At x -0.355, this sphere sits just ahead of the first ring at -0.34.
        b.sphereSprite(-0.355f, 0, 0, 0.022f, 8, 6, 0, 1, 1, 1, 1, quartz);
        shock.endBuild();
        cachedShock = shock;

        // Vortex rings in all three planes, spun at render time.
        CachedMeshRenderer.PrecomputedMesh rings = new CachedMeshRenderer.PrecomputedMesh();
        b = rings.beginBuild();
        // The three rings share a centre but differ in axis, in radius (0.185, 0.160, 0.140) and
        // in the value 0, 1.5 or 3.0.
        WindMesh.vortexRing(b, WindMesh.Axis.X, 0, 0, 0, 0.185f, 0.017f, 16, 0.18f, 0.0f, white);
        WindMesh.vortexRing(b, WindMesh.Axis.Y, 0, 0, 0, 0.160f, 0.015f, 14, 0.20f, 1.5f, quartz);
        WindMesh.vortexRing(b, WindMesh.Axis.Z, 0, 0, 0, 0.140f, 0.013f, 14, 0.22f, 3.0f, white);
        rings.endBuild();
        cachedRings = rings;

        // Wake: two counter-wound spirals trailing behind plus wisps.
        CachedMeshRenderer.PrecomputedMesh wake = new CachedMeshRenderer.PrecomputedMesh();
        b = wake.beginBuild();
        WindMesh.spiral(b, 0.10f, 1.05f, 0, 0, 0.115f, 0.014f, 2.4f, 18, 0.0f, 0.15f, quartz);
        WindMesh.spiral(b, 0.10f, 0.85f, 0, 0, 0.080f, 0.011f, -1.9f, 16, 2.4f, 0.12f, white);
        WindMesh.wisps(b,
                0.14f, 0f, 0f,
                0.15f, 0.55f,
                6, 0.010f, 41429L, white);
        wake.endBuild();
        cachedWake = wake;
    }

    @Override
    public void render(BreezeSpearEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource bufferSource, int packedLight) {
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, bufferSource, packedLight);
        ensureCacheBuilt();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Ticks lived plus the fraction of the current tick. This keeps the animation smooth
        // between ticks, and it drives both the pulse and the spin.
        float time = entity.tickCount + partialTick;

        ps.pushPose();
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // The meshes lie along X, so yaw 0 becomes a 90 degree turn about Y. Pitch then tilts them
        // about Z in that frame.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Shock front and wake are static, at full brightness
        cachedShock.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        cachedWake.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);

        // Core pulses in place
        float core = 1.0f + Mth.sin(time * 0.8f) * 0.12f;
        // This push and pop keep the pulse scale away from the rings.
        ps.pushPose();
        ps.scale(core, core, core);
        cachedCore.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // Gust rings spin around the core
        ps.pushPose();
        // The spin grows with time: 13 degrees per tick about X, then -8 degrees per tick about Y
        // in that frame. For example, time 20 gives 260 and -160 degrees.
        ps.mulPose(Axis.XP.rotationDegrees(time * 13f));
        ps.mulPose(Axis.YP.rotationDegrees(-time * 8f));
        cachedRings.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // Closes the orientation push, leaving the caller's pose stack as it was.
        ps.popPose();
    }

    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(BreezeSpearEntity entity) {
        // Returns the block atlas, the same texture the render buffer uses.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
