/*
 * Draws the cluster bomb entity from two meshes built once and shared by all renderer instances:
 * an intact pod and a split pod whose halves are pushed apart. The first render builds both meshes
 * from block-atlas sprites through buildPod, and later calls only replay them. Each frame, render
 * interpolates yaw and pitch, orients the pose and picks a mesh by the entity's split flag.
 * clearCache drops both meshes so the next render rebuilds them.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ClusterBombEntity;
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
 * Cluster bomb rendering using pre-computed, cached meshes
 * (one for the intact pod, one for the split pod).
 */
public class ClusterBombRenderer extends EntityRenderer<ClusterBombEntity> {

    /**
     * Static, so every renderer instance shares one pair of meshes; both are null until the first
     * render and again after clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBombIntact;
    private static CachedMeshRenderer.PrecomputedMesh cachedBombSplit;

    public ClusterBombRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void clearCache() {
        cachedBombIntact = null;
        cachedBombSplit = null;
    }

    /**
     * Only the intact mesh is tested; the split mesh is assigned right after it in the same call.
     */
    private void ensureCacheBuilt() {
        if (cachedBombIntact != null) return;
        TextureAtlasSprite bone = getSprite("block/quartz_block_side");
        TextureAtlasSprite skin = getSprite("block/blackstone");
        TextureAtlasSprite glow = getSprite("block/shroomlight");

        // A gape of 0 makes both halves coincide at z=0, while 0.3 moves them to z=+0.3 and z=-0.3
        // and widens the seam.
        cachedBombIntact = buildPod(0.0f, bone, skin, glow);
        cachedBombSplit = buildPod(0.3f, bone, skin, glow);
    }

    private CachedMeshRenderer.PrecomputedMesh buildPod(float gape,
            TextureAtlasSprite bone, TextureAtlasSprite skin, TextureAtlasSprite glow) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        float len = 0.9f;
        // Two pod halves, offset along Z by +/- gape
        for (int half = 0; half < 2; half++) {
            float off = (half == 0 ? 1.0f : -1.0f) * gape;
            for (int i = 0; i < 4; i++) {
                float t1 = i / 4.0f, t2 = (i + 1) / 4.0f;
                // The radius bulges along the pod: t=0 gives 0.10, t=0.5 gives 0.19 and t=1 gives
                // 0.10, while x runs from -0.45 to 0.45 over len 0.9.
                float r1 = 0.10f + 0.09f * (float)Math.sin(Math.PI * t1);
                float r2 = 0.10f + 0.09f * (float)Math.sin(Math.PI * t2);
                float x1 = -0.45f + len * t1;
                float x2 = -0.45f + len * t2;
                // Pod half segment
                mb.tubeSprite(x1, 0, off, x2, 0, off, r1 * 0.62f, r2 * 0.62f, 12, skin);
                // Small lip ring at the segment end
                mb.tubeSprite(x2 - 0.02f, 0, off, x2, 0, off, r2 * 0.7f, r2 * 0.63f, 12, bone);
            }
        }

        // Glowing seam along the top, thicker when the pod is split
        int seg = 10;
        for (int i = 0; i < seg; i++) {
            float t1 = (float)i / seg, t2 = (float)(i + 1) / seg;
            float r1 = 0.10f + 0.09f * (float)Math.sin(Math.PI * t1);
            float r2 = 0.10f + 0.09f * (float)Math.sin(Math.PI * t2);
            float x1 = -0.45f + len * t1;
            float x2 = -0.45f + len * t2;
            // Seam width grows with gape, from 0.012 intact to 0.012 + 0.3*0.09 = 0.039 split; its
            // height r*0.55 follows the bulge, about 0.105 at the middle.
            float w = 0.012f + gape * 0.09f;
            mb.tubeSprite(x1, r1 * 0.55f, 0, x2, r2 * 0.55f, 0, w, 5, glow);
        }

        mesh.endBuild();
        return mesh;
    }

    @Override
    public void render(ClusterBombEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Removed entities are skipped before any drawing or cache work.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();
        // Blending previous and current rotation by partialTick keeps the pod turning smoothly
        // between ticks.
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // Yaw is applied first, then pitch about the rotated Z axis, so pitch tilts the pod's X
        // length up or down.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        if (entity.hasSplit()) {
            cachedBombSplit.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        } else {
            cachedBombIntact.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        }
        ps.popPose();
    }

    /**
     * Looks up a vanilla-namespace texture path such as block/blackstone through SpriteCache.
     */
    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(ClusterBombEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
