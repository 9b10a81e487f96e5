package com.fenravan.iv.client.renderer.weapon;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.world.entity.MortarGrenadeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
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
 * Mortar grenade renderer - a rough blackstone crust around a molten magma
 * layer and a glowing core. The crust is a base ball with small jittered
 * bumps scattered over its surface.
 */
public class MortarGrenadeRenderer extends EntityRenderer<MortarGrenadeEntity> {

    private static final float RADIUS = 0.16F;

    /**
     * Built once on first render and shared by every instance; clearCache sets them back to null
     * so the next render rebuilds them.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedCrust;
    private static CachedMeshRenderer.PrecomputedMesh cachedMolten;
    private static CachedMeshRenderer.PrecomputedMesh cachedCore;

    public MortarGrenadeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.25F;
    }

    /**
     * Drops all three meshes so the next render rebuilds them and fetches the atlas sprites again.
     */
    public static void clearCache() {
        cachedCrust = null;
        cachedMolten = null;
        cachedCore = null;
    }

    private void ensureCacheBuilt() {
        // Only the crust is checked, because all three meshes are assigned in the same call, with
        // the crust first.
        if (cachedCrust != null) return;

        TextureAtlasSprite rock = getSprite("block/blackstone");
        TextureAtlasSprite molten = getSprite("block/magma");
        TextureAtlasSprite hot = getSprite("block/shroomlight");

        // --- Crust: base ball plus scattered bumps ---
        CachedMeshRenderer.PrecomputedMesh crust = new CachedMeshRenderer.PrecomputedMesh();
        // The builder is reused for each mesh in turn and must be closed with endBuild before the
        // next beginBuild.
        var mb = crust.beginBuild();
        // A base smooth ball so no gaps show at seams
        mb.sphereSprite(0, 0, 0, RADIUS, 12, 8, 0.9f, 0.34f, 0.31f, 0.32f, 1f, rock);
        // Jittered bumps on the surface for an uneven, molten-rock look
        Random rng = new Random(6778L); // deterministic
        for (int i = 0; i < 14; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            // acos of a uniform value in [-1,1] spreads the points evenly over the sphere and does
            // not crowd them at the poles.
            double b = Math.acos(2 * rng.nextDouble() - 1);
            // Centres sit at 94% of the radius so each bump is partly sunk into the base ball and
            // leaves no gap around it.
            float r = RADIUS * 0.94f;
            float x = (float) (Math.sin(b) * Math.cos(a)) * r;
            float y = (float) (Math.cos(b)) * r;
            float z = (float) (Math.sin(b) * Math.sin(a)) * r;
            // Bump radius runs from 16% to 34% of RADIUS, about 0.026 to 0.054 blocks.
            float rr = RADIUS * (0.16f + rng.nextFloat() * 0.18f);
            // Slightly darker "bruised" crust material mixed in
            float dark = 0.30f + rng.nextFloat() * 0.06f;
            mb.sphereSprite(x, y, z, rr, 6, 4, 0.9f, dark, 0.28f, 0.29f, 1f, rock);
        }
        crust.endBuild();
        cachedCrust = crust;

        // --- Molten inner wall: fully opaque so it hides any leak through the crust ---
        CachedMeshRenderer.PrecomputedMesh melt = new CachedMeshRenderer.PrecomputedMesh();
        mb = melt.beginBuild();
        // At 88% of the radius it sits just inside the crust, so it only shows where the crust is
        // missing.
        mb.sphereSprite(0, 0, 0, RADIUS * 0.88f, 12, 8, 0.15f, 1.0f, 0.55f, 0.16f, 1f, molten);
        melt.endBuild();
        cachedMolten = melt;

        // --- Glowing hot core visible at any hole ---
        CachedMeshRenderer.PrecomputedMesh core = new CachedMeshRenderer.PrecomputedMesh();
        mb = core.beginBuild();
        mb.sphereSprite(0, 0, 0, RADIUS * 0.52f, 10, 7, 0.0f, 1.0f, 0.93f, 0.66f, 1f, hot);
        core.endBuild();
        cachedCore = core;
    }

    @Override
    public void render(MortarGrenadeEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int packedLight) {
        // Removed entities are skipped so nothing is drawn after the entity has been discarded.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, packedLight);
        // Runs after super.render so the sprite lookup happens on the render thread once the atlas
        // is loaded.
        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Adding partialTick keeps the spin smooth between ticks, for example tick 40 plus 0.5
        // gives 40.5.
        float time = entity.tickCount + partialTick;

        // The outer push holds each layer's transform under the entity's base pose; every inner
        // push is matched by a pop.
        ps.pushPose();
        ps.pushPose();

        // Molten layer spins first so it shows through any crust holes
        ps.mulPose(Axis.YP.rotationDegrees(-time * 5.5f));
        ps.mulPose(Axis.ZP.rotationDegrees(time * 3.5f));
        // 0xF000F0 is the full-bright packed light, so the molten layer glows whatever the world
        // light.
        cachedMolten.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // Crusty rock rotates on other axes so patches shift across faces
        ps.pushPose();
        ps.mulPose(Axis.XP.rotationDegrees(time * 6.5f));
        ps.mulPose(Axis.YP.rotationDegrees(time * 4.0f));
        // Only the crust takes the world light, so it darkens in shade while the inner layers keep
        // glowing.
        cachedCrust.renderEntity(ps, vc, packedLight, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // Pulsing hot-white core, always fully lit
        float pulse = 1.0f + Mth.sin(time * 0.55f) * 0.16f;
        ps.pushPose();
        ps.scale(pulse, pulse, pulse);
        cachedCore.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        ps.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(MortarGrenadeEntity entity) {
        // The meshes sample block sprites, so the texture reported here is the block atlas too.
        return InventoryMenu.BLOCK_ATLAS;
    }

    private static TextureAtlasSprite getSprite(String path) {
        return Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.withDefaultNamespace(path));
    }
}
