/*
 * Draws magazine and shotgun shell items from bone models built in code. A lazily created
 * singleton provides renderMagazine and renderShotgunShell. Each of these first calls init, which
 * builds the models once, then pushes a pose, applies a transform for the display context, and
 * passes the model to BoneRenderer with a cutout, no-cull render type on the block atlas. Magazine
 * models are stored per GunType in a map, while the shell model is a single field. The pose is
 * popped after drawing, so the caller's transform is left unchanged.
 */
package com.fenravan.iv.client.renderer.weapon;

import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry;
import com.fenravan.iv.client.renderer.weapon.bone.BoneRenderer;
import com.fenravan.iv.client.renderer.weapon.bone.GunBone;
import com.fenravan.iv.client.renderer.weapon.bone.TextureRef;
import com.fenravan.iv.world.item.weapon.GunType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renderer for gun magazine and shotgun shell items, built from bone models.
 * Applies a transform per display context (GUI, ground, hands).
 */
public class MagazineItemRenderer {

    // ─── SINGLETON ──────────────────────────────────────────────

    private static final class Holder {
        /**
         * The instance is created when Holder is first loaded, which happens on the first
         * getInstance call; the JVM runs class initialisation once per class loader.
         */
        private static final MagazineItemRenderer INSTANCE = new MagazineItemRenderer();
    }

    public static MagazineItemRenderer getInstance() {
        return Holder.INSTANCE;
    }

    // ─── MATERIAL SHORTCUTS ─────────────────────────────────────

    private static final TextureRef D = TextureRef.METAL_DARK;
    private static final TextureRef B = TextureRef.METAL_BLACK;
    private static final TextureRef I = TextureRef.METAL_IRON;
    private static final TextureRef O = TextureRef.OLIVE;
    private static final TextureRef BR = TextureRef.BRASS;

    // ─── MAGAZINE MODELS ────────────────────────────────────────

    private static final Map<GunType, GunBone> magazineModels = new EnumMap<>(GunType.class);
    private static GunBone shotgunShellModel = null;
    /**
     * Makes the models get built on the first render call instead of at class load. The flag is
     * never cleared, so each model is built at most once.
     */
    private static boolean initialized = false;

    private static void init() {
        if (initialized) return;
        // Set before any builder runs, so a call that re-enters init returns early.
        initialized = true;

        // BLAZE_CROSSBOW gets the model from buildAK47Magazine. SHOTGUN is never added, so
        // renderMagazine returns without drawing for it.
        magazineModels.put(GunType.BLAZE_CROSSBOW, buildAK47Magazine());
        magazineModels.put(GunType.PISTOL, buildPistolMagazine());
        magazineModels.put(GunType.RIFLE, buildRifleMagazine());
        magazineModels.put(GunType.STAR_THROWER, buildRocketMagazine());
        shotgunShellModel = buildShotgunShell();
    }

    // ─── RENDER MAGAZINE ────────────────────────────────────────

    public void renderMagazine(ItemStack stack, ItemDisplayContext ctx,
                               PoseStack ps, MultiBufferSource buffer,
                               int light, int overlay, GunType type) {
        init();
        GunBone model = magazineModels.get(type);
        // A type with no model returns before the pose is pushed, so no pop is needed on this
        // path.
        if (model == null) return;

        // Pushing and popping brackets the transform, so this scaling and rotation do not carry
        // over into later rendering.
        ps.pushPose();
        applyItemTransform(ps, ctx, type);

        // Cutout with no culling draws both faces of every quad, using textures from the block
        // atlas.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        BoneRenderer.renderBoneTree(model, ps, vc, light, overlay);

        ps.popPose();
    }

    public void renderShotgunShell(ItemStack stack, ItemDisplayContext ctx,
                                   PoseStack ps, MultiBufferSource buffer,
                                   int light, int overlay) {
        init();
        if (shotgunShellModel == null) return;

        ps.pushPose();
        applyShellTransform(ps, ctx);

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        BoneRenderer.renderBoneTree(shotgunShellModel, ps, vc, light, overlay);

        ps.popPose();
    }

    // ─── TRANSFORMS ─────────────────────────────────────────────

    private void applyItemTransform(PoseStack ps, ItemDisplayContext ctx, GunType type) {
        // Every case first translates toward the centre of the unit item space at 0.5, then scales
        // up, because the bone coordinates are only a few hundredths of a unit in size.
        switch (ctx) {
            case GUI -> {
                ps.translate(0.5f, 0.5f, 0.0f);
                // The rocket model's pieces span 0.57 units (-0.14 to 0.43), against 0.23 for the
                // tallest magazine (-0.23 to 0). The smaller scale brings both close to one unit:
                // 0.57 × 1.8 ≈ 1.03 and 0.23 × 3.5 ≈ 0.8.
                float scale = type == GunType.STAR_THROWER ? 1.8f : 3.5f;
                ps.scale(scale, scale, scale);
                // mulPose post-multiplies, so vertices are turned about Y first and then tilted
                // about X.
                ps.mulPose(Axis.XP.rotationDegrees(15f));
                ps.mulPose(Axis.YP.rotationDegrees(45f));
            }
            case GROUND -> {
                ps.translate(0.5f, 0.25f, 0.5f);
                ps.scale(2.0f, 2.0f, 2.0f);
            }
            // Both hands share one transform; the 90 degree Y turn is added only in the hand
            // contexts.
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                ps.translate(0.5f, 0.4f, 0.3f);
                ps.scale(2.5f, 2.5f, 2.5f);
                ps.mulPose(Axis.YP.rotationDegrees(90f));
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                ps.translate(0.5f, 0.3f, 0.5f);
                ps.scale(2.0f, 2.0f, 2.0f);
                ps.mulPose(Axis.YP.rotationDegrees(90f));
            }
            // The remaining contexts, such as head or fixed, fall back to a plain centring and a
            // double scale.
            default -> {
                ps.translate(0.5f, 0.5f, 0.5f);
                ps.scale(2.0f, 2.0f, 2.0f);
            }
        }
    }

    /**
     * Follows the same pattern as applyItemTransform but with larger scales, since the shell's
     * pieces span only about 0.125 units (-0.047 to 0.078). There is no third-person case, so
     * those contexts use the default branch.
     */
    private void applyShellTransform(PoseStack ps, ItemDisplayContext ctx) {
        switch (ctx) {
            case GUI -> {
                ps.translate(0.5f, 0.35f, 0.0f);
                ps.scale(5.0f, 5.0f, 5.0f);
                // Applied to vertices in the order Z, then Y, then X, which gives a tilted view in
                // the GUI.
                ps.mulPose(Axis.XP.rotationDegrees(-10f));
                ps.mulPose(Axis.YP.rotationDegrees(30f));
                ps.mulPose(Axis.ZP.rotationDegrees(-15f));
            }
            case GROUND -> {
                ps.translate(0.5f, 0.25f, 0.5f);
                ps.scale(3.0f, 3.0f, 3.0f);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                ps.translate(0.5f, 0.4f, 0.3f);
                ps.scale(3.5f, 3.5f, 3.5f);
            }
            default -> {
                ps.translate(0.5f, 0.5f, 0.5f);
                ps.scale(3.0f, 3.0f, 3.0f);
            }
        }
    }

    // ─── MAGAZINE MODELS ────────────────────────────────────────

    private static GunBone buildAK47Magazine() {
        // Each builder returns a single root bone with no parent and zero offsets, holding all of
        // its pieces in one flat list. The TextureRef after the coordinates picks each piece's
        // material, and ColoredBox takes three extra integers after it.
        return new GunBone("root", null, 0, 0, 0, List.of(
                new BoneGeometry.BeveledBox(-0.022f, -0.22f, -0.03f, 0.022f, 0.0f, 0.04f, 0.004f, D),
                new BoneGeometry.BeveledBox(-0.02f, -0.2f, 0.035f, 0.02f, -0.05f, 0.05f, 0.003f, D),
                new BoneGeometry.Box(-0.018f, -0.18f, -0.035f, 0.018f, -0.03f, -0.028f, D),
                new BoneGeometry.ColoredBox(-0.024f, -0.18f, -0.02f, -0.022f, -0.04f, 0.03f, D, 45, 45, 48),
                new BoneGeometry.ColoredBox(0.022f, -0.18f, -0.02f, 0.024f, -0.04f, 0.03f, D, 45, 45, 48),
                new BoneGeometry.BeveledBox(-0.024f, -0.23f, -0.032f, 0.024f, -0.22f, 0.042f, 0.002f, B),
                new BoneGeometry.Box(-0.015f, -0.02f, 0.02f, 0.015f, 0.0f, 0.035f, B),
                new BoneGeometry.ColoredBox(-0.018f, -0.005f, -0.02f, 0.018f, 0.005f, 0.03f, I, 160, 160, 165),
                new BoneGeometry.ColoredBox(-0.014f, 0.001f, -0.01f, 0.014f, 0.008f, 0.02f, D, 180, 140, 60)
        ));
    }

    private static GunBone buildPistolMagazine() {
        // The CappedCylinderZ is the only round piece here; every other piece is a box.
        return new GunBone("root", null, 0, 0, 0, List.of(
                new BoneGeometry.BeveledBox(-0.02f, -0.14f, -0.018f, 0.02f, 0.0f, 0.022f, 0.003f, B),
                new BoneGeometry.ColoredBox(-0.018f, -0.12f, -0.02f, 0.018f, -0.02f, -0.018f, B, 35, 35, 38),
                new BoneGeometry.BeveledBox(-0.022f, -0.15f, -0.02f, 0.022f, -0.14f, 0.024f, 0.003f, B),
                new BoneGeometry.ColoredBox(-0.022f, -0.12f, -0.006f, -0.02f, -0.04f, 0.004f, B, 25, 25, 28),
                new BoneGeometry.ColoredBox(-0.022f, -0.10f, -0.004f, -0.02f, -0.06f, 0.002f, B, 25, 25, 28),
                new BoneGeometry.ColoredBox(0.02f, -0.12f, -0.006f, 0.022f, -0.04f, 0.004f, B, 25, 25, 28),
                new BoneGeometry.ColoredBox(-0.016f, -0.004f, -0.014f, 0.016f, 0.004f, 0.018f, I, 160, 160, 165),
                new BoneGeometry.CappedCylinderZ(-0.008f, 0.012f, 0.0f, 0.002f, 0.006f, D)
        ));
    }

    private static GunBone buildRifleMagazine() {
        // Uses the same layout as the model from buildAK47Magazine but with smaller dimensions:
        // 0.036 wide instead of 0.044, and reaching down to -0.17 instead of -0.23.
        return new GunBone("root", null, 0, 0, 0, List.of(
                new BoneGeometry.BeveledBox(-0.018f, -0.16f, -0.025f, 0.018f, 0.0f, 0.035f, 0.003f, D),
                new BoneGeometry.ColoredBox(-0.016f, -0.14f, 0.033f, 0.016f, -0.02f, 0.037f, D, 50, 50, 53),
                new BoneGeometry.ColoredBox(-0.016f, -0.14f, -0.027f, 0.016f, -0.02f, -0.023f, D, 50, 50, 53),
                new BoneGeometry.BeveledBox(-0.02f, -0.17f, -0.027f, 0.02f, -0.16f, 0.037f, 0.002f, B),
                new BoneGeometry.Box(-0.012f, -0.01f, 0.02f, 0.012f, 0.0f, 0.03f, B),
                new BoneGeometry.ColoredBox(-0.014f, -0.003f, -0.02f, 0.014f, 0.005f, 0.03f, I, 160, 160, 165),
                new BoneGeometry.ColoredBox(-0.01f, 0.002f, -0.008f, 0.01f, 0.008f, 0.02f, D, 180, 140, 60)
        ));
    }

    private static GunBone buildRocketMagazine() {
        // The four thin boxes share the span -0.130 to -0.080 and have mirrored coordinates, 0.025
        // to 0.045 and -0.045 to -0.025, on each of two axes. This places them evenly around the
        // centre line of the cylinders, which sit at offset 0, 0.
        return new GunBone("root", null, 0, 0, 0, List.of(
                new BoneGeometry.CylinderZ(-0.10f, 0.20f, 0.0f, 0.0f, 0.025f, O),
                new BoneGeometry.TaperedCylinderZ(0.20f, 0.32f, 0.0f, 0.0f, 0.025f, 0.035f, O),
                new BoneGeometry.TaperedCylinderZ(0.32f, 0.40f, 0.0f, 0.0f, 0.035f, 0.012f, B),
                new BoneGeometry.CappedCylinderZ(0.40f, 0.43f, 0.0f, 0.0f, 0.006f, B),
                new BoneGeometry.TaperedCylinderZ(-0.14f, -0.10f, 0.0f, 0.0f, 0.030f, 0.026f, D),
                new BoneGeometry.Box(-0.001f, 0.025f, -0.130f, 0.001f, 0.045f, -0.080f, D),
                new BoneGeometry.Box(-0.001f, -0.045f, -0.130f, 0.001f, -0.025f, -0.080f, D),
                new BoneGeometry.Box(-0.045f, -0.001f, -0.130f, -0.025f, 0.001f, -0.080f, D),
                new BoneGeometry.Box(0.025f, -0.001f, -0.130f, 0.045f, 0.001f, -0.080f, D)
        ));
    }

    private static GunBone buildShotgunShell() {
        // The first two values of the shell's Y-cylinder pieces chain end to end: -0.047 to
        // -0.045, -0.045 to -0.040, -0.040 to -0.020, -0.020 to -0.010, -0.010 to 0.060 and 0.060
        // to 0.075. The last cap overlaps from 0.073 to 0.078.
        TextureRef redHull = TextureRef.RED;
        TextureRef brassBase = TextureRef.BRASS;
        // The two final boxes cross at right angles and cover 0.058 to 0.076, the same range as
        // the tapered and capped red pieces.
        return new GunBone("root", null, 0, 0, 0, List.of(
                new BoneGeometry.CappedCylinderY(-0.040f, -0.020f, 0.0f, 0.0f, 0.012f, brassBase),
                new BoneGeometry.CylinderY(-0.045f, -0.040f, 0.0f, 0.0f, 0.013f, brassBase),
                new BoneGeometry.CylinderY(-0.042f, -0.040f, 0.0f, 0.0f, 0.0105f, D),
                new BoneGeometry.CappedCylinderY(-0.047f, -0.045f, 0.0f, 0.0f, 0.004f, I),
                new BoneGeometry.CylinderY(-0.020f, -0.010f, 0.0f, 0.0f, 0.0115f, brassBase),
                new BoneGeometry.CylinderY(-0.010f, 0.060f, 0.0f, 0.0f, 0.011f, redHull),
                new BoneGeometry.TaperedCylinderY(0.060f, 0.075f, 0.0f, 0.0f, 0.011f, 0.007f, redHull),
                new BoneGeometry.CappedCylinderY(0.073f, 0.078f, 0.0f, 0.0f, 0.004f, redHull),
                new BoneGeometry.Box(-0.001f, 0.058f, -0.012f, 0.001f, 0.076f, 0.012f, D),
                new BoneGeometry.Box(-0.012f, 0.058f, -0.001f, 0.012f, 0.076f, 0.001f, D)
        ));
    }
}
