/*
 * Draws four kinds of munition item by building each one's geometry once and replaying it under a
 * transform chosen by display context. render calls ensureCacheBuilt before anything else; on the
 * first use of a munition type, that method runs the matching build method against a VertexCapture
 * and a fresh PoseStack, then stores the resulting mesh in cachedMeshes. Later calls for the same
 * type skip the build and reuse the stored mesh. Each render pushes one pose, applies a translate,
 * rotate and scale picked by the ItemDisplayContext, draws the mesh and pops the pose. getInstance
 * hands every caller the same object, so all callers share one mesh cache.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for munition items.
 *
 * Handles GUI, ground, fixed and first/third person contexts for munition items.
 *
 * Munition types:
 *   TYPE_PHANTOM_TALON_PHANTOM_TALON (0)  — GBU-32 model
 *   TYPE_BROOD_POD_CARPET            (1)  — Mk.82 model
 *   TYPE_AIM120_GALE_DART            (2)  — AIM-120 model
 *   TYPE_AIM9_GUST_DART              (3)  — AIM-9 model
 */
public class MunitionItemBEWLR {

    // ── Type constants ───────────────────────────────────────────────────────

    public static final int TYPE_PHANTOM_TALON_PHANTOM_TALON = 0;
    public static final int TYPE_BROOD_POD_CARPET             = 1;
    public static final int TYPE_AIM120_GALE_DART             = 2;
    public static final int TYPE_AIM9_GUST_DART               = 3;

    /**
     * Segment count passed to every cylinder and tapered cylinder in the build methods, except the
     * two AIM-9 fin-tip stubs, which pass 6.
     */
    private static final int SEGS = 10;

    // ── Singleton ────────────────────────────────────────────────────────────

    private static final class Holder {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation guarantees that exactly one instance is created.
         */
        private static final MunitionItemBEWLR INSTANCE = new MunitionItemBEWLR();
    }

    public static MunitionItemBEWLR getInstance() {
        return Holder.INSTANCE;
    }

    // ── Lazily built mesh cache, one per munition type ───────────────────────

    private CachedMeshRenderer.PrecomputedMesh[] cachedMeshes = new CachedMeshRenderer.PrecomputedMesh[4];

    // ── Render ────────────────────────────────────────────────────────────────

    public void render(ItemStack stack, ItemDisplayContext ctx, PoseStack ps, MultiBufferSource buffer, int light, int overlay, int munitionType) {
        ensureCacheBuilt(munitionType);
        // Every sprite used by the build methods is looked up through spr with a vanilla block
        // path, so the block atlas texture bound here covers all of them.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();

        switch (ctx) {
            case GUI -> {
                // The model is built around the origin, so the first translate moves it toward the
                // middle of the unit item space. It is then turned 45 degrees about Y and tilted
                // 30 degrees about X to show a three-quarter view, and scaled by 3.5, the largest
                // factor of any context.
                ps.translate(0.5, 0.35, 0.5);
                ps.mulPose(Axis.YP.rotationDegrees(45f));
                ps.mulPose(Axis.XP.rotationDegrees(30f));
                ps.scale(3.5f, 3.5f, 3.5f);
            }
            case GROUND -> {
                ps.translate(0.5, 0.3, 0.5);
                ps.scale(1.5f, 1.5f, 1.5f);
            }
            // First- and third-person hands use the same offset and the same 90 degree Y turn;
            // they differ only in scale, 2.0 here against 1.5.
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                ps.translate(0.5, 0.4, 0.5);
                ps.mulPose(Axis.YP.rotationDegrees(90f));
                ps.scale(2.0f, 2.0f, 2.0f);
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                ps.translate(0.5, 0.4, 0.5);
                ps.mulPose(Axis.YP.rotationDegrees(90f));
                ps.scale(1.5f, 1.5f, 1.5f);
            }
            case FIXED -> {
                ps.translate(0.5, 0.4, 0.5);
                ps.scale(2.0f, 2.0f, 2.0f);
            }
            // Covers every context not listed above, using the GUI offset and the FIXED scale
            // without any rotation.
            default -> {
                ps.translate(0.5, 0.35, 0.5);
                ps.scale(2.0f, 2.0f, 2.0f);
            }
        }

        // Vertices were captured with an identity pose, so the only transform applied here is the
        // one set up in the switch above.
        cachedMeshes[munitionType].renderEntity(ps, vc, light, overlay);
        ps.popPose();
    }

    private void ensureCacheBuilt(int type) {
        // A non-null slot means the mesh for this type has already been built, so each type is
        // captured at most once.
        if (cachedMeshes[type] != null) return;
        // A fresh identity stack means the captured vertices are in the model's own space and
        // carry no display transform.
        PoseStack ps = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        switch (type) {
            case TYPE_PHANTOM_TALON_PHANTOM_TALON -> buildGBU32(ps, cap);
            case TYPE_BROOD_POD_CARPET              -> buildMk82(ps, cap);
            case TYPE_AIM120_GALE_DART              -> buildAIM120(ps, cap);
            case TYPE_AIM9_GUST_DART                -> buildAIM9(ps, cap);
        }
        // The sprites fetched by the build method are resolved here, once, because spr is called
        // only from the build methods.
        cachedMeshes[type] = cap.buildMesh();
    }

    // ── GBU-32 ───────────────────────────────────────────────────────────────

    private void buildGBU32(PoseStack ps, VertexConsumer vc) {
        TextureAtlasSprite GREEN   = spr("block/green_concrete");
        TextureAtlasSprite IRON    = spr("block/iron_block");
        TextureAtlasSprite DGRAY   = spr("block/polished_deepslate");
        TextureAtlasSprite YELLOW  = spr("block/yellow_concrete");

        // Each cylinder is placed by its own push, translate and pop, so X offsets do not add up
        // from one part to the next.
        ps.pushPose(); ps.translate(0.45f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.08f, 0.80f, GREEN, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.32f, 0, 0);
        // The tapered section starts at 0.08, the same value as the main body, and narrows to
        // 0.02, which gives a smooth step into the pointed end at negative X.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.08f, 0.02f, 0.18f, GREEN, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(0.47f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.1f, 0.12f, IRON, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(0.60f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.075f, 0.15f, GREEN, 0);
        ps.popPose();
        // The two fin boxes in each pair swap their Y and Z extents, so one fin is vertical and
        // one horizontal. Each fin is centred on the axis; for example, y starts at -0.15 and has
        // size 0.30, so it reaches 0.15.
        VehicleGeometryHelper.renderBox(ps, vc, 0.50f, -0.15f, -0.008f, 0.12f, 0.30f, 0.016f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.50f, -0.008f, -0.15f, 0.12f, 0.016f, 0.30f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.35f, -0.12f, -0.006f, 0.08f, 0.24f, 0.012f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.35f, -0.006f, -0.12f, 0.08f, 0.012f, 0.24f, IRON, 0);
        ps.pushPose(); ps.translate(-0.39f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.065f, 0.03f, YELLOW, 0);
        ps.popPose();
        // A small box with no push or translate; boxes take their position directly in the
        // arguments, and this one sits past the yellow band at the far negative X end.
        VehicleGeometryHelper.renderBox(ps, vc, -0.52f, -0.015f, -0.015f, 0.04f, 0.03f, 0.03f, DGRAY, 0);
    }

    // ── MK82 BOMB ────────────────────────────────────────────────────────────

    private void buildMk82(PoseStack ps, VertexConsumer vc) {
        TextureAtlasSprite GREEN   = spr("block/green_concrete");
        TextureAtlasSprite IRON    = spr("block/iron_block");
        TextureAtlasSprite DGRAY   = spr("block/polished_deepslate");
        TextureAtlasSprite YELLOW  = spr("block/yellow_concrete");

        ps.pushPose(); ps.translate(0.35f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.065f, 0.65f, GREEN, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.28f, 0, 0);
        // Starts at 0.065 to match the body cylinder above and narrows to 0.02, as the GBU-32 nose
        // does.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.065f, 0.02f, 0.15f, GREEN, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(0.50f, 0, 0);
        // Second taper, at positive X, narrows only from 0.065 to 0.05, which makes a blunter rear
        // than the nose.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.065f, 0.05f, 0.12f, GREEN, 0);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 0.42f, -0.13f, -0.006f, 0.10f, 0.26f, 0.012f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.42f, -0.006f, -0.13f, 0.10f, 0.012f, 0.26f, IRON, 0);
        ps.pushPose(); ps.translate(-0.33f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.055f, 0.025f, YELLOW, 0);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.44f, -0.012f, -0.012f, 0.03f, 0.024f, 0.024f, DGRAY, 0);
    }

    // ── AIM-120 ──────────────────────────────────────────────────────────────

    private void buildAIM120(PoseStack ps, VertexConsumer vc) {
        TextureAtlasSprite WHITE   = spr("block/white_concrete");
        TextureAtlasSprite RED     = spr("block/red_concrete");
        TextureAtlasSprite GRAY    = spr("block/gray_concrete");
        TextureAtlasSprite YELLOW  = spr("block/yellow_concrete");
        TextureAtlasSprite IRON    = spr("block/iron_block");

        // ── Body ──────────────────────────────────────────────────────────────
        ps.pushPose(); ps.translate(0.30f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.04f, 0.70f, WHITE, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.38f, 0, 0);
        // Starts at 0.04 to match the 0.04 body, and tapers almost to a point at 0.008.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.04f, 0.008f, 0.12f, RED, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.50f, 0, 0);
        // This sprite is fetched inline, not stored in a local variable like the other colours,
        // because it is used only once.
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.012f, 0.02f, spr("block/polished_deepslate"), 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.10f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.045f, 0.03f, YELLOW, 0);
        ps.popPose();

        // ── Tail cone ─────────────────────────────────────────────────────────
        ps.pushPose(); ps.translate(0.62f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.04f, 0.025f, 0.06f, GRAY, 0);
        ps.popPose();

        // ── Fins ─────────────────────────────────────────────────────────────
        VehicleGeometryHelper.renderBox(ps, vc, 0.50f, -0.10f, -0.005f, 0.10f, 0.20f, 0.010f, IRON, 0);
        // The rear pair at 0.50 is larger than the mid-body pair at 0.10 (sizes of 0.20 against
        // 0.14), and both pairs follow the same swapped Y and Z pattern.
        VehicleGeometryHelper.renderBox(ps, vc, 0.50f, -0.005f, -0.10f, 0.10f, 0.010f, 0.20f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.10f, -0.07f, -0.004f, 0.06f, 0.14f, 0.008f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.10f, -0.004f, -0.07f, 0.06f, 0.008f, 0.14f, IRON, 0);
    }

    // ── AIM-9 ─────────────────────────────────────────────────────────────────

    private void buildAIM9(PoseStack ps, VertexConsumer vc) {
        TextureAtlasSprite WHITE   = spr("block/white_concrete");
        TextureAtlasSprite BLACK   = spr("block/black_concrete");
        TextureAtlasSprite GRAY    = spr("block/gray_concrete");
        TextureAtlasSprite ORANGE  = spr("block/orange_concrete");
        TextureAtlasSprite IRON    = spr("block/iron_block");

        // ── Body ──────────────────────────────────────────────────────────────
        ps.pushPose(); ps.translate(0.25f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.035f, 0.60f, WHITE, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.33f, 0, 0);
        // Starts at 0.035 to match the body radius. The tinted-glass cap that follows sits at
        // -0.41, at the narrow end of this taper.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.035f, 0.015f, 0.08f, BLACK, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.41f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.018f, 0.02f, spr("block/tinted_glass"), 0);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.05f, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, SEGS, 0.04f, 0.025f, ORANGE, 0);
        ps.popPose();

        // ── Forward fins ──────────────────────────────────────────────────────
        VehicleGeometryHelper.renderBox(ps, vc, -0.20f, -0.06f, -0.004f, 0.05f, 0.12f, 0.008f, IRON, 0);
        // The forward fins are the smallest fin pair, placed ahead of the orange band at -0.05.
        VehicleGeometryHelper.renderBox(ps, vc, -0.20f, -0.004f, -0.06f, 0.05f, 0.008f, 0.12f, IRON, 0);

        // ── Tail fins ────────────────────────────────────────────────────────
        VehicleGeometryHelper.renderBox(ps, vc, 0.45f, -0.12f, -0.005f, 0.10f, 0.24f, 0.010f, IRON, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0.45f, -0.005f, -0.12f, 0.10f, 0.010f, 0.24f, IRON, 0);

        // ── Fin-tip stubs ─────────────────────────────────────────────────────
        ps.pushPose(); ps.translate(0.55f, 0.12f, 0);
        // The stubs at y of plus and minus 0.12 line up with the tail-fin ends, since the vertical
        // tail fin spans from -0.12 to -0.12 plus 0.24. Only 6 segments are used here because the
        // stubs are so small.
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 6, 0.008f, 0.02f, GRAY, 0);
        ps.popPose();
        ps.pushPose(); ps.translate(0.55f, -0.12f, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 6, 0.008f, 0.02f, GRAY, 0);
        ps.popPose();

        // ── Tail cone ─────────────────────────────────────────────────────────
        ps.pushPose(); ps.translate(0.53f, 0, 0);
        // Starts at the body's 0.035 and narrows to 0.02, like the AIM-120 tail cone.
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, SEGS, 0.035f, 0.02f, 0.05f, GRAY, 0);
        ps.popPose();
    }

    // ── Sprite helper ────────────────────────────────────────────────────────

    private static TextureAtlasSprite spr(String path) {
        // withDefaultNamespace places the path in the minecraft namespace, so only vanilla block
        // textures are looked up here.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }
}
