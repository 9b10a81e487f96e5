/*
 * Renders an interceptor entity as a star mesh plus a full-bright glow shell, both built once into
 * static precomputed meshes shared by all instances. Each frame it aims the mesh along the
 * entity's velocity, then adds a fixed tilt, a small wobble and a spin, and draws both meshes into
 * one cutout buffer. clearCache drops the meshes so the next render rebuilds them from the atlas
 * sprites current at that moment.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.StarMesh;
import com.fenravan.iv.world.entity.InterceptorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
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

public class InterceptorRenderer extends EntityRenderer<InterceptorEntity> {

    private static final StarMesh.Params SHAPE = StarMesh.Params.interceptor();
    private static final float SPIN_RATE = 47.0F;
    /**
     * Null until the first render, and null again after clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedStar;
    private static CachedMeshRenderer.PrecomputedMesh cachedGlow;

    public InterceptorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    public static void clearCache() {
        cachedStar = null;
        cachedGlow = null;
    }

    private void ensureCacheBuilt() {
        // Only the star is checked because both meshes are built and assigned together in this one
        // call.
        if (cachedStar != null) return;

        CachedMeshRenderer.PrecomputedMesh star = new CachedMeshRenderer.PrecomputedMesh();
        // The mesh is built at the origin, so all placement comes from the pose at render time.
        StarMesh.build(
                star.beginBuild(),
                SHAPE,
                0f,
                0f,
                0f,
                getSprite("block/netherite_block"),
                getSprite("block/polished_blackstone")
        );
        star.endBuild();
        cachedStar = star;

        CachedMeshRenderer.PrecomputedMesh glow = new CachedMeshRenderer.PrecomputedMesh();
        StarMesh.buildGlow(
                glow.beginBuild(),
                SHAPE,
                0f,
                0f,
                0f,
                0.72f,
                0.92f,
                1.0f,
                getSprite("block/amethyst_block")
        );
        glow.endBuild();
        cachedGlow = glow;
    }

    @Override
    public void render(InterceptorEntity star, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int light) {
        if (star == null || star.isRemoved()) return;
        super.render(star, entityYaw, partialTick, ps, buffer, light);
        ensureCacheBuilt();
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        float time = star.tickCount + partialTick;
        ps.pushPose();

        Vec3 vel = star.getDeltaMovement();
        // Below a speed of 0.001 blocks per tick the heading is left unrotated, because atan2 of
        // near-zero components would swing wildly.
        if (vel.lengthSqr() > 1.0E-6D) {
            float yaw = (float)Math.toDegrees(Math.atan2(vel.x, vel.z));
            float pitch = (float)Math.toDegrees(Math.atan2(vel.y, vel.horizontalDistance()));
            ps.mulPose(Axis.YP.rotationDegrees(yaw));
            // Pitch is negated because a positive X rotation tips +Z downward.
            ps.mulPose(Axis.XP.rotationDegrees(-pitch));
        }

        // This 90 degree turn lays the mesh's local Y along the travel direction, so the later Y
        // spin turns it about its path. The wobble adds up to 6 degrees either way and repeats
        // about every 21 ticks.
        ps.mulPose(Axis.XP.rotationDegrees(90.0F));
        ps.mulPose(Axis.XP.rotationDegrees(Mth.sin(time * 0.3F) * 6.0F));
        // Adding id times 37 degrees offsets each entity's spin so neighbours do not turn in step.
        ps.mulPose(Axis.YP.rotationDegrees(time * SPIN_RATE + star.getId() * 37.0F));
        cachedStar.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // The glow uses FULL_BRIGHT so it stays lit in darkness.
        cachedGlow.renderEntity(ps, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(InterceptorEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    private TextureAtlasSprite getSprite(String path) {
        return Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.withDefaultNamespace(path));
    }
}
