/*
 * Draws a fixed display of finned ordnance for every weapons armory block entity, building the
 * geometry once and replaying it each frame. ensureCacheBuilt runs the geometry helpers against a
 * fresh PoseStack and a VertexCapture, then stores the built mesh in a static field that all
 * instances share. render calls it first and then draws the mesh into a cutout, no-cull buffer on
 * the block atlas. The block entity's own data is never read, so every armory looks the same.
 * clearCache drops the mesh so the next render rebuilds it.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.client.renderer.VehicleGeometryHelper;
import com.fenravan.iv.world.level.block.entity.military.WeaponsArmoryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class WeaponsArmoryRenderer implements BlockEntityRenderer<WeaponsArmoryBlockEntity> {

    /**
     * Static, so one mesh serves every armory renderer; null means it has not been built yet.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedMunitions;
    /**
     * The ring resolution passed to every cylinder, so all round parts have the same number of
     * facets.
     */
    private static final int SEGS = 10;

    public WeaponsArmoryRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * After this call, the next render rebuilds the mesh and resolves its sprites again.
     */
    public static void clearCache() { cachedMunitions = null; }

    private void ensureCacheBuilt() {
        // Builds only once; later calls return at once until clearCache resets the field.
        if (cachedMunitions != null) return;

        // Pre-resolve all sprites for building
        TextureAtlasSprite GREEN = spr("block/green_concrete");
        TextureAtlasSprite WHITE = spr("block/white_concrete");
        TextureAtlasSprite RED = spr("block/red_concrete");
        TextureAtlasSprite YELLOW = spr("block/yellow_concrete");
        TextureAtlasSprite GRAY = spr("block/gray_concrete");
        TextureAtlasSprite IRON = spr("block/iron_block");
        spr("block/polished_deepslate");

        // A new stack starts at identity, so the captured vertices are in block-local 0..1
        // coordinates, which matches the untranslated draw in render.
        PoseStack ps = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // The lower row's height; the two extra pieces further down sit 0.15 above it, at 0.47.
        float shelfY = 0.32f;
        float[] bombXPositions = {0.25f, 0.5f, 0.75f};

        // Three bombs spaced across X at a quarter, a half and three quarters of the block, each
        // centred at z = 0.5.
        for (float bx : bombXPositions) {
            ps.pushPose();
            ps.translate(bx, shelfY, 0.5f);
            // Turning 90° about Y swings the local X axis onto the block's Z axis, so each body
            // built along X lies front to back.
            ps.mulPose(Axis.YP.rotationDegrees(90f));

            VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.04f, 0.45f, GREEN, 0);

            // Each part is offset inside its own push/pop, so the X offsets below are measured
            // from the bomb's centre and do not add up.
            ps.pushPose();
            ps.translate(-0.22f, 0, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, cap, SEGS, 0.04f, 0.012f, 0.1f, GREEN, 0);
            ps.popPose();

            ps.pushPose();
            ps.translate(-0.25f, 0, 0);
            VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.035f, 0.018f, YELLOW, 0);
            ps.popPose();

            ps.pushPose();
            ps.translate(0.23f, 0, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, cap, SEGS, 0.04f, 0.03f, 0.08f, GREEN, 0);
            ps.popPose();

            // Fins
            VehicleGeometryHelper.renderBox(ps, cap, 0.2f, -0.07f, -0.004f, 0.06f, 0.14f, 0.008f, IRON, 0);
            // Matches the previous box but is thin in Y instead of Z; together the two boxes form
            // a cross of fins at local x = 0.2.
            VehicleGeometryHelper.renderBox(ps, cap, 0.2f, -0.004f, -0.07f, 0.06f, 0.008f, 0.14f, IRON, 0);

            ps.popPose();
        }

        // The upper row holds two missiles at x = 0.35 and 0.65, also centred at z = 0.5.
        float upperY = 0.66f;
        float[] missileXPositions = {0.35f, 0.65f};

        for (float mx : missileXPositions) {
            ps.pushPose();
            ps.translate(mx, upperY, 0.5f);
            ps.mulPose(Axis.YP.rotationDegrees(90f));

            VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.025f, 0.5f, WHITE, 0);

            ps.pushPose();
            ps.translate(-0.25f, 0, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, cap, SEGS, 0.025f, 0.006f, 0.08f, RED, 0);
            ps.popPose();

            ps.pushPose();
            ps.translate(-0.05f, 0, 0);
            VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.028f, 0.02f, YELLOW, 0);
            ps.popPose();

            ps.pushPose();
            ps.translate(0.25f, 0, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, cap, SEGS, 0.025f, 0.015f, 0.04f, GRAY, 0);
            ps.popPose();

            // Fins
            VehicleGeometryHelper.renderBox(ps, cap, 0.2f, -0.06f, -0.003f, 0.06f, 0.12f, 0.006f, IRON, 0);
            VehicleGeometryHelper.renderBox(ps, cap, 0.2f, -0.003f, -0.06f, 0.06f, 0.006f, 0.12f, IRON, 0);

            ps.popPose();
        }

        TextureAtlasSprite ORANGE = spr("block/orange_concrete");

        ps.pushPose();
        // Places two more pieces at x = 0.25 and 0.75, both at z = 0.25, with the same 90° turn as
        // the rows above.
        ps.translate(0.25f, shelfY + 0.15f, 0.25f);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        // The scale applies to everything until the matching pop, offsets included: the -0.18 nose
        // offset becomes -0.144 in block units.
        ps.scale(0.8f, 0.8f, 0.8f);

        VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.05f, 0.35f, ORANGE, 0);
        ps.pushPose();
        ps.translate(-0.18f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, cap, SEGS, 0.05f, 0.015f, 0.08f, ORANGE, 0);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.2f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.042f, 0.015f, RED, 0);
        ps.popPose();
        ps.pushPose();
        ps.translate(0, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.055f, 0.01f, WHITE, 0);
        ps.popPose();

        // Fins
        VehicleGeometryHelper.renderBox(ps, cap, 0.15f, -0.08f, -0.003f, 0.05f, 0.16f, 0.006f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, cap, 0.15f, -0.003f, -0.08f, 0.05f, 0.006f, 0.16f, IRON, 0);

        ps.popPose();

        ps.pushPose();
        ps.translate(0.75f, shelfY + 0.15f, 0.25f);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        ps.scale(0.8f, 0.8f, 0.8f);

        VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.045f, 0.32f, GRAY, 0);
        ps.pushPose();
        ps.translate(-0.16f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, cap, SEGS, 0.045f, 0.02f, 0.06f, GRAY, 0);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.18f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.038f, 0.015f, YELLOW, 0);
        ps.popPose();
        ps.pushPose();
        ps.translate(0, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, cap, SEGS, 0.06f, 0.02f, IRON, 0);
        ps.popPose();

        // Fins
        VehicleGeometryHelper.renderBox(ps, cap, 0.13f, -0.07f, -0.003f, 0.05f, 0.14f, 0.006f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, cap, 0.13f, -0.003f, -0.07f, 0.05f, 0.006f, 0.14f, IRON, 0);

        ps.popPose();

        // Assigned only after every part has been captured, so a failure during the build leaves
        // the field null and the next render tries again.
        cachedMunitions = cap.buildMesh();
    }

    @Override
    public void render(WeaponsArmoryBlockEntity blockEntity, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        // Must run before the mesh is drawn, because cachedMunitions is null on the first frame
        // and after clearCache.
        ensureCacheBuilt();
        // The no-cull cutout type shows faces from both sides and discards transparent texels
        // instead of blending them.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();
        // Mesh already captured at block-local coordinates (0-1 range), no additional translate needed
        cachedMunitions.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    private static TextureAtlasSprite spr(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }
}
