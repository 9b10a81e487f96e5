/*
 * Draws the cluster submunition from one mesh shared by all renderer instances. The first render
 * captures a body cylinder, a band shifted just behind its origin and a flat box into a
 * VertexCapture through a throwaway PoseStack, then turns that capture into a mesh. Later renders
 * orient the pose by the entity's current yaw and pitch and replay the mesh, and clearCache forces
 * a rebuild.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ClusterSubmunitionEntity;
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
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Cluster submunition — gray cylindrical bomblet with a yellow band and a white fin.
 *
 * The geometry is captured once via VertexCapture and replayed from a cached mesh.
 */
public class ClusterSubmunitionRenderer extends EntityRenderer<ClusterSubmunitionEntity> {

    /**
     * Null until the first render and again after clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedSub;

    public ClusterSubmunitionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void clearCache() {
        cachedSub = null;
    }

    private void ensureCacheBuilt() {
        if (cachedSub != null) return;
        TextureAtlasSprite GRAY = getSprite("block/gray_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite YELLOW = getSprite("block/yellow_concrete");

        // A private PoseStack starts at identity, so captured vertices stay in the bomblet's local
        // space and the frame's pose is applied only at replay.
        com.mojang.blaze3d.vertex.PoseStack buildPs = new com.mojang.blaze3d.vertex.PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Local +X becomes world forward after mulPose
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, 6, 0.025f, 0.08f, GRAY, 0);

        // Push and pop confine the -0.02 X shift to the band, so the box below is placed from the
        // unshifted origin.
        buildPs.pushPose();
        buildPs.translate(-0.02f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, 6, 0.028f, 0.01f, YELLOW, 0);
        buildPs.popPose();

        VehicleGeometryHelper.renderBox(buildPs, cap, 0.04f, -0.03f, -0.002f,
                0.03f, 0.06f, 0.004f, WHITE, 0);

        cachedSub = cap.buildMesh();
    }

    @Override
    public void render(ClusterSubmunitionEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();
        // Unlike the cluster bomb, rotation is not interpolated with partialTick, so the bomblet
        // turns in whole-tick steps.
        float yaw = entity.getYRot(), pitch = entity.getXRot();
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));
        cachedSub.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /**
     * Resolves a vanilla-namespace texture path through SpriteCache.
     */
    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(ClusterSubmunitionEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
