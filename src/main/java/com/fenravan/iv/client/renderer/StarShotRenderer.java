/*
 * Draws the star projectile as a spinning bladed star from two static precomputed meshes that all
 * instances share: a solid body textured with block atlas sprites and a glow layer.
 * ensureCacheBuilt fills both on the first render after startup or after clearCache, which drops
 * them so the next render rebuilds them. Each frame, render aims the mesh along the entity's
 * velocity, turns it so its spin axis points along the flight path, adds a small wobble and a
 * spin, and then draws the body at world light and the glow at full brightness.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.StarMesh;
import com.fenravan.iv.world.entity.StarShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
import net.minecraft.world.phys.Vec3;

public class StarShotRenderer extends EntityRenderer<StarShotEntity> {
    /**
     * The interceptor star shape, scaled by 1.35 with six blades; it is used for both the body and
     * the glow so that the two meshes line up.
     */
    private static final StarMesh.Params SHAPE =
        StarMesh.Params.interceptor().scaled(1.35F).withBlades(6);
    /**
     * Spin speed in degrees per tick, so one turn takes about 5.8 ticks.
     */
    private static final float SPIN_RATE = 62.0F;

    private static CachedMeshRenderer.PrecomputedMesh cachedStar;
    private static CachedMeshRenderer.PrecomputedMesh cachedGlow;

    public StarShotRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    public static void clearCache() {
        cachedStar = null;
        cachedGlow = null;
    }

    private void ensureCacheBuilt() {
        // Both caches are filled together here, so checking the star alone decides whether to
        // build.
        if (cachedStar != null) return;

        CachedMeshRenderer.PrecomputedMesh star = new CachedMeshRenderer.PrecomputedMesh();
        StarMesh.build(star.beginBuild(), SHAPE, 0.0F, 0.0F, 0.0F,
            getSprite("block/netherite_block"), getSprite("block/gold_block"));
        star.endBuild();
        cachedStar = star;

        CachedMeshRenderer.PrecomputedMesh glow = new CachedMeshRenderer.PrecomputedMesh();
        StarMesh.buildGlow(glow.beginBuild(), SHAPE, 0.0F, 0.0F, 0.0F,
            1.0F, 0.78F, 0.32F, getSprite("block/glowstone"));
        glow.endBuild();
        cachedGlow = glow;
    }

    @Override
    public void render(StarShotEntity star, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        if (star == null || star.isRemoved()) return;
        super.render(star, entityYaw, partialTick, ps, buffer, light);
        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Ticks plus the partial fraction give smooth animation between ticks.
        float time = star.tickCount + partialTick;

        ps.pushPose();
        Vec3 vel = star.getDeltaMovement();
        // Aiming is skipped below a speed of 0.001 blocks per tick, where atan2 would give an
        // unstable direction.
        if (vel.lengthSqr() > 1.0E-6) {
            // Yaw is measured from +Z toward +X; for example, a velocity of (1, 0, 0) gives 90°.
            float yaw = (float) Math.toDegrees(Math.atan2(vel.x, vel.z));
            float pitch = (float) Math.toDegrees(
                Math.atan2(vel.y, vel.horizontalDistance()));
            ps.mulPose(Axis.YP.rotationDegrees(yaw));
            ps.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
        // After the aim rotations, local Z points along travel; this 90° turn about X maps the
        // mesh's Y axis onto that direction, so the Y spin below happens about the flight path.
        ps.mulPose(Axis.XP.rotationDegrees(90.0F));
        // A wobble of ±4° that repeats about every 15.7 ticks (2π / 0.4).
        ps.mulPose(Axis.XP.rotationDegrees(Mth.sin(time * 0.4F) * 4.0F));
        // The 53° per entity id offsets the phase, so shots fired together do not spin in
        // lockstep.
        ps.mulPose(Axis.YP.rotationDegrees(time * SPIN_RATE + star.getId() * 53.0F));

        cachedStar.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // 0xF000F0 is packed full block and sky light, so the glow stays bright in the dark.
        cachedGlow.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(StarShotEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    private TextureAtlasSprite getSprite(String path) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(ResourceLocation.withDefaultNamespace(path));
    }
}
