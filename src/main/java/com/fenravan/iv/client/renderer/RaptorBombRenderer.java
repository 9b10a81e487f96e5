package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.RaptorBombEntity;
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
 * 3D renderer for the Raptor bomb.
 * Green body cylinders with a tapered end, an iron mid section,
 * two sets of iron cruciform vanes, a yellow band and a small dark grey end detail.
 *
 * <p>The bomb is modelled along the X axis. Entity yaw rotation is applied
 * around Y to align with flight direction.</p>
 */
public class RaptorBombRenderer extends EntityRenderer<RaptorBombEntity> {

    // Radial segments for the cylinders
    private static final int SEGMENTS = 8;

    // Static cached bomb mesh (built lazily, reused every frame)
    private static CachedMeshRenderer.PrecomputedMesh cachedBomb;

    public RaptorBombRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Drops the cached mesh so it is rebuilt on the next render, e.g. after the atlas reloads. */
    public static void clearCache() {
        cachedBomb = null;
    }

    private void ensureCacheBuilt() {
        if (cachedBomb != null) return;

        // Sprites are fetched at build time, which means the atlas has to be loaded before the
        // first render.
        TextureAtlasSprite GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite IRON = getSprite("block/iron_block");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        // This black sprite is looked up but never stored.
        getSprite("block/black_concrete");
        TextureAtlasSprite YELLOW = getSprite("block/yellow_concrete");

        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Main body section (0.8m)
        buildPs.pushPose();
        // Each section is placed at its starting x, and the helpers extend it toward -X; the body
        // here runs from 0.45 down to -0.35.
        buildPs.translate(0.45f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.08f, 0.8f, GREEN, 0);
        buildPs.popPose();

        // Tapered end (0.18m)
        buildPs.pushPose();
        // The tapered end starts at -0.32, which overlaps the body end at -0.35 so no gap shows
        // between them.
        buildPs.translate(-0.32f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPs, cap, SEGMENTS,
                0.08f, 0.02f, 0.18f, GREEN, 0);
        buildPs.popPose();

        // End section (0.15m)
        buildPs.pushPose();
        buildPs.translate(0.6f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.075f, 0.15f, GREEN, 0);
        buildPs.popPose();

        // Iron mid section
        buildPs.pushPose();
        buildPs.translate(0.47f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.1f, 0.12f, IRON, 0);
        buildPs.popPose();

        // Outer guidance vanes (iron)
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.5f, -0.15f, -0.008f, 0.12f, 0.3f, 0.016f, IRON, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.5f, -0.008f, -0.15f, 0.12f, 0.016f, 0.3f, IRON, 0);
        // Inner guidance vanes (iron)
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.35f, -0.12f, -0.006f, 0.08f, 0.24f, 0.012f, IRON, 0);
        VehicleGeometryHelper.renderBox(buildPs, cap, 0.35f, -0.006f, -0.12f, 0.08f, 0.012f, 0.24f, IRON, 0);

        // Yellow band
        buildPs.pushPose();
        buildPs.translate(-0.39f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(buildPs, cap, SEGMENTS, 0.065f, 0.03f, YELLOW, 0);
        buildPs.popPose();

        // Dark grey end detail
        VehicleGeometryHelper.renderBox(buildPs, cap,
                -0.52f, -0.015f, -0.015f, 0.04f, 0.03f, 0.03f, DARK_GRAY, 0);

        // One static mesh is shared by every bomb and is rebuilt only after clearCache.
        cachedBomb = cap.buildMesh();
    }

    @Override
    public void render(RaptorBombEntity entity, float entityYaw, float partialTick,
                        PoseStack ps, MultiBufferSource buffer, int light) {
        // A removed entity can still be passed in during the frame it is discarded, so it is
        // skipped.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();

        // Plain lerp does not handle the ±180° yaw wrap, so the bomb can swing the long way round
        // for one tick when yaw crosses it.
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // Model lies along X, rotate by -yaw + 90° to face the flight direction
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        cachedBomb.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        ps.popPose();
    }

    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(RaptorBombEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
