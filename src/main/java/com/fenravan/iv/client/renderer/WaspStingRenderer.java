/*
 * Draws the wasp sting projectile from one mesh that is built on first render and then shared by
 * every sting. The mesh is assembled through WaspMesh into a CachedMeshRenderer builder. Each
 * frame only orients the pose to the entity's interpolated yaw and pitch, adds a spin about the
 * flight axis and replays the cached vertices. clearCache drops the mesh, so the next render
 * builds it again with freshly looked-up sprites.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WaspMesh;
import com.fenravan.iv.world.entity.WaspStingEntity;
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
 * Wasp sting projectile: a chitin body segment with amber bands and a
 * barbed sting, built once into a cached mesh and spun around its axis.
 */
public class WaspStingRenderer extends EntityRenderer<WaspStingEntity> {

    /**
     * Static, so one mesh serves all instances; null means it must be built on the next render.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedSting;

    public static void clearCache() {
        cachedSting = null;
    }

    private static final float BODY_LENGTH = 1.0f;
    private static final float BODY_RADIUS = 0.04f;
    private static final int CYL_SEG = 6;

    public WaspStingRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WaspStingEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        
        if (cachedSting == null) {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            // Everything between beginBuild and endBuild goes into this builder, so endBuild has
            // to come after the last WaspMesh call.
            CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

            TextureAtlasSprite chitin = getSprite("block/polished_blackstone");
            TextureAtlasSprite amber = getSprite("block/honeycomb_block");
            TextureAtlasSprite barb = getSprite("block/netherite_block");

            // === BODY SEGMENT AND BANDS ===
            WaspMesh.segment(mb, -0.22f, 0.02f, 0.0f, 0.0f, 0.038f, 0.03f, chitin);
            WaspMesh.bands(mb, -0.2f, 0.0f, 0.0f, 0.0f, 0.038f, 0.03f, 2, 0.022f, amber);

            // === STINGER ===
            WaspMesh.sting(mb, 0.02f, 0.0f, 0.0f, 0.3f, 0.028f, chitin, barb);

            mesh.endBuild();
            // The mesh is stored only after endBuild, so cachedSting never points at a half-built
            // mesh.
            cachedSting = mesh;
        }

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();

        // === ORIENT: axis along X, then align to velocity via lerped rotations ===
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));
        // The spin is applied last, so it turns about the already aligned local X axis. At 7
        // degrees per tick one full turn takes about 51 ticks, with partialTick smoothing between
        // ticks.
        ps.mulPose(Axis.XP.rotationDegrees((entity.tickCount + partialTick) * 7f));

        // Render cached mesh
        cachedSting.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        ps.popPose();
    }

    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(WaspStingEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
