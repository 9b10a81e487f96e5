/*
 * Draws a towed launcher trailer with a turret, built from textured boxes, cylinders and arcs on
 * the block atlas. The parts that never move are drawn once into a vertex capture and kept as one
 * static mesh that every instance shares. clearCache drops that mesh, and the next render rebuilds
 * it. Each frame, render applies a ground offset and the body yaw, draws the mesh and the status
 * lights, then nests a turret-yaw frame for the upper pedestal and rams, and inside it a pitch
 * frame for the launcher housing. Yaw, pitch and load progress are interpolated between the
 * entity's previous and current values by partialTick.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.SculkMesh;
import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.world.entity.SculkBatteryEntity;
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
 * Model space puts the trailer's length on X, with the drawbar at negative X and the rear panel at
 * positive X. Width runs on Z and height on Y. Every part method below places geometry using these
 * axes.
 */
public class SculkBatteryRenderer extends EntityRenderer<SculkBatteryEntity> {

    /**
     * Sprite slots are resolved through WeaponPalette.loc, and the names are slot labels only.
     * Several slots map to the same path: OLIVE_LOC and GREEN_LOC both use block/sculk, and
     * GRAY_LOC and DARK_GRAY_LOC both use block/deepslate_tiles. Changing one slot's path changes
     * only the parts that use that slot.
     */
    private static final ResourceLocation OLIVE_LOC = WeaponPalette.loc("block/sculk");
    private static final ResourceLocation OLIVE_DARK_LOC = WeaponPalette.loc("block/sculk_vein");
    private static final ResourceLocation GRAY_LOC = WeaponPalette.loc("block/deepslate_tiles");
    private static final ResourceLocation DARK_GRAY_LOC = WeaponPalette.loc("block/deepslate_tiles");
    private static final ResourceLocation BLACK_LOC = WeaponPalette.loc("block/sculk_shrieker_inner_top");
    private static final ResourceLocation IRON_LOC = WeaponPalette.loc("block/sculk_catalyst_top");
    private static final ResourceLocation RED_LOC = WeaponPalette.loc("block/sculk_vein");
    private static final ResourceLocation YELLOW_LOC = WeaponPalette.loc("block/sculk_sensor_tendril_active");
    private static final ResourceLocation GREEN_LOC = WeaponPalette.loc("block/sculk");
    private static final ResourceLocation COPPER_LOC = WeaponPalette.loc("block/sculk_vein");

    /**
     * Sizes are in model units, which the entity pose stack maps to blocks. Length runs along X
     * and width along Z, so the deck spans x -2.8..2.8 and z -1.3..1.3.
     */
    private static final float TRAILER_LENGTH = 5.6f;
    private static final float TRAILER_WIDTH = 2.6f;
    private static final float TRAILER_HEIGHT = 0.35f;
    private static final float DRAWBAR_LENGTH = 1.4f;
    private static final float WHEEL_RADIUS = 0.45f;
    private static final float WHEEL_WIDTH = 0.35f;
    private static final float OUTRIGGER_LENGTH = 1.7f;
    private static final float PEDESTAL_LOWER_DIA = 1.9f;
    private static final float PEDESTAL_LOWER_H = 0.2f;
    private static final float PEDESTAL_UPPER_DIA = 1.6f;
    private static final float PEDESTAL_UPPER_H = 0.35f;
    /**
     * PEDESTAL_H equals TRAILER_HEIGHT plus PEDESTAL_LOWER_H (0.35 + 0.2 = 0.55), so the turret
     * frame in render starts exactly on top of the lower pedestal ring. Change the three together.
     */
    private static final float PEDESTAL_H = 0.55f;
    private static final float LAUNCHER_LENGTH = 3.6f;
    private static final float LAUNCHER_WIDTH = 1.4f;
    private static final float LAUNCHER_HEIGHT = 1.4f;
    private static final float TUBE_OPENING_RADIUS = 0.23f;
    private static final float HYDRAULIC_CYLINDER_RADIUS = 0.09f;
    private static final float HYDRAULIC_PISTON_RADIUS = 0.06f;

    /**
     * Applied in render before the body yaw, so it lifts the cached structure and all moving parts
     * by 0.3 without changing their positions relative to each other.
     */
    public static final float Y_GROUND_OFFSET = 0.3f;

    /**
     * Static, so one mesh serves every renderer instance and every entity; null means it has not
     * been built yet. It holds only geometry and no entity state, which is why it can be shared.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedStructure;

    public SculkBatteryRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Dropping the reference makes ensureCacheBuilt recapture the structure on the next render,
     * using whatever sprites SpriteCache returns at that point.
     */
    public static void clearCache() {
        cachedStructure = null;
    }

    /**
     * Every sprite lookup goes through SpriteCache, both for the cached structure and for the
     * parts drawn each frame.
     */
    private TextureAtlasSprite getSprite(ResourceLocation loc) {
        return SpriteCache.get(loc);
    }

    /**
     * Builds the static mesh only while cachedStructure is null. Each part method receives the
     * VertexCapture in place of a real VertexConsumer, so the same drawing code serves both
     * capture and live rendering. Light is passed as 0 here; the frame's real light is handed to
     * renderEntity when the mesh is drawn.
     */
    private void ensureCacheBuilt() {
        if (cachedStructure != null) return;

        TextureAtlasSprite olive = getSprite(OLIVE_LOC);
        TextureAtlasSprite oliveDark = getSprite(OLIVE_DARK_LOC);
        TextureAtlasSprite gray = getSprite(GRAY_LOC);
        TextureAtlasSprite darkGray = getSprite(DARK_GRAY_LOC);
        TextureAtlasSprite black = getSprite(BLACK_LOC);
        TextureAtlasSprite iron = getSprite(IRON_LOC);
        TextureAtlasSprite copper = getSprite(COPPER_LOC);
        TextureAtlasSprite yellow = getSprite(YELLOW_LOC);
        TextureAtlasSprite red = getSprite(RED_LOC);
        // A fresh PoseStack starts at identity, so captured vertices are in plain model space.
        // render later adds the ground offset and yaw on top of them.
        PoseStack ps = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // 拖车主体
        renderTrailer(ps, cap, olive, oliveDark, darkGray, iron, black, yellow, 0);

        // 车轮与车桥
        renderWheels(ps, cap, black, iron, darkGray, 0);

        // 悬挂系统（钢板弹簧、减震器支架）
        renderSuspension(ps, cap, iron, darkGray, 0);

        // 车轮护板
        renderWheelFenders(ps, cap, oliveDark, darkGray, 0);

        // 车厢侧面（工具箱）
        renderSideToolBoxes(ps, cap, oliveDark, darkGray, iron, 0);

        // 支腿
        renderOutriggers(ps, cap, iron, gray, darkGray, 0);

        // 前端（牵引杆）
        renderDrawbar(ps, cap, iron, darkGray, 0);

        // 千斤顶
        renderLandingGear(ps, cap, iron, darkGray, 0);

        // 发电机舱
        renderGeneratorShed(ps, cap, oliveDark, darkGray, iron, black, 0);

        // 电子机箱
        renderElectronicsCabinet(ps, cap, gray, darkGray, iron, copper, yellow, 0);

        // 电缆卷筒
        renderCableReel(ps, cap, black, iron, copper, 0);

        // 车尾面板（尾灯）
        renderRearPanel(ps, cap, oliveDark, darkGray, iron, red, yellow, 0);

        // 基座底部（旋转座）
        renderPedestalLower(ps, cap, darkGray, iron, 0);

        // The field is set only after every part has been captured, so a non-null cache always
        // holds the full structure.
        cachedStructure = cap.buildMesh();
    }

    /**
     * Skips null or removed entities. The three nested pushPose calls set up the body, turret and
     * launcher frames in that order. Each later frame inherits the earlier transforms, so the
     * launcher pitches about a point that already turns with the turret and the body. Every push
     * is matched by a pop before returning, which leaves the caller's stack unchanged.
     */
    @Override
    public void render(SculkBatteryEntity entity, float entityYaw, float partialTick, PoseStack ps,
                        MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        // super.render is the base EntityRenderer step, which handles extras such as the name tag.
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt();

        // entityCutoutNoCull on the block atlas cuts out transparent texels and does not cull back
        // faces, so single faces show from both sides. getTextureLocation returns the same atlas.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite olive = getSprite(OLIVE_LOC);
        TextureAtlasSprite oliveDark = getSprite(OLIVE_DARK_LOC);
        TextureAtlasSprite gray = getSprite(GRAY_LOC);
        TextureAtlasSprite darkGray = getSprite(DARK_GRAY_LOC);
        TextureAtlasSprite black = getSprite(BLACK_LOC);
        TextureAtlasSprite iron = getSprite(IRON_LOC);
        TextureAtlasSprite red = getSprite(RED_LOC);
        TextureAtlasSprite yellow = getSprite(YELLOW_LOC);
        TextureAtlasSprite green = getSprite(GREEN_LOC);

        // Linear interpolation between last tick and this tick smooths motion between ticks. For
        // example, with partialTick 0.25, previous yaw 40 and current yaw 60, the turret is drawn
        // at 45.
        float turretYaw = Mth.lerp(partialTick, entity.prevTurretYaw, entity.getTurretYaw());
        float gunPitch = Mth.lerp(partialTick, entity.prevGunPitch, entity.getGunPitch());
        float loadProg = Mth.lerp(partialTick, entity.prevLoadingProgress, entity.getLoadingProgress());

        // A loadingIdx of zero or more counts as loading for the status lights. ammo drives both
        // the ammo light and how many front tubes show as loaded.
        int ammo = entity.getAmmoCount();
        int loadingIdx = entity.getLoadingTubeIndex();
        boolean active = entity.isActive();
        boolean hasCrew = entity.getHasCrew();

        ps.pushPose();

        ps.translate(0f, Y_GROUND_OFFSET, 0f);
        // The body yaw is also interpolated and negated before rotating about +Y, the same sign
        // treatment the turret yaw gets below.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));

        // The cached structure is drawn under the offset and yaw; only the light and the
        // no-overlay value vary from call to call.
        cachedStructure.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Status lights are drawn live rather than cached because their sprites depend on entity
        // state. They sit in the body frame, so they do not turn with the turret.
        renderStatusLEDs(ps, vc, red, yellow, green, iron, active, hasCrew, loadingIdx >= 0, ammo, light);

        ps.pushPose();
        // The turret frame's origin is at y 0.55, the top of the lower pedestal, rotated by the
        // interpolated turret yaw.
        ps.translate(0f, PEDESTAL_H, 0f);
        ps.mulPose(Axis.YP.rotationDegrees(-turretYaw));

        renderPedestalUpper(ps, vc, darkGray, gray, iron, light);
        // The hydraulic rams are drawn in the turret frame, not the pitched frame. They take the
        // pitch as an argument so they can compute where the housing's rear has moved to.
        renderHydraulicCylinders(ps, vc, iron, darkGray, gunPitch, light);

        ps.pushPose();
        // The pitch pivot is 0.35 above the turret origin; after rotating, a further 0.7 up puts
        // the housing centre in place. With a half height of 0.7, the housing's bottom face passes
        // through the pivot. At zero pitch it rests at y 0.35, exactly the upper pedestal's
        // height.
        ps.translate(0f, LAUNCHER_HEIGHT * 0.25f, 0f);
        ps.mulPose(Axis.XP.rotationDegrees(-gunPitch));
        ps.translate(0f, LAUNCHER_HEIGHT * 0.5f, 0f);

        renderLauncherHousing(ps, vc, oliveDark, olive, darkGray, iron, black, red, green,
                ammo, loadingIdx, loadProg, active, light);

        // Pops run in reverse order: pitch frame, then turret frame, then body frame.
        ps.popPose();
        ps.popPose();
        ps.popPose();
    }

    /**
     * The deck slab is 5.6 by 2.6 and 0.35 thick, rising from y 0. It is topped by a 0.04 dark
     * plate inset 0.05 on each edge. Later parts that sit on the deck start at TRAILER_HEIGHT +
     * 0.04 so they rest on that plate.
     */
    private void renderTrailer(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite olive, TextureAtlasSprite oliveDark,
                                TextureAtlasSprite darkGray, TextureAtlasSprite iron,
                                TextureAtlasSprite black, TextureAtlasSprite yellow, int light) {
        float halfLen = TRAILER_LENGTH * 0.5f;
        float halfWid = TRAILER_WIDTH * 0.5f;

        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, 0, -halfWid,
                TRAILER_LENGTH, TRAILER_HEIGHT, TRAILER_WIDTH, olive, light);

        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.05f, TRAILER_HEIGHT, -halfWid + 0.05f,
                TRAILER_LENGTH - 0.1f, 0.04f, TRAILER_WIDTH - 0.1f, darkGray, light);

        // Rails run along both long edges, each 0.06 wide and flush with the outer edge of the
        // deck.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, TRAILER_HEIGHT + 0.04f, -halfWid,
                TRAILER_LENGTH, 0.1f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, TRAILER_HEIGHT + 0.04f, halfWid - 0.06f,
                TRAILER_LENGTH, 0.1f, 0.06f, iron, light);

        // Six crossmembers sit below the deck at x = -2.3 + i·0.92. i = 0 gives -2.3 and i = 5
        // gives 2.3, symmetric about the centre; 0.91999996f is how 0.92 is stored as a float.
        for (int i = 0; i < 6; i++) {
            float x = -halfLen + 0.5f + i * 0.91999996f;
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.06f, -0.08f, -halfWid + 0.2f,
                    0.12f, 0.12f, TRAILER_WIDTH - 0.4f, iron, light);
        }

        // Side skirts are 5.0 long, from x -2.5 to 2.5, and hang slightly outside each side.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.3f, -0.08f, -halfWid - 0.03f,
                5.0f, 0.25f, 0.05f, oliveDark, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.3f, -0.08f, halfWid - 0.02f,
                5.0f, 0.25f, 0.05f, oliveDark, light);

        // Joint strips split each skirt into jointCount equal panels, with spacing 5.0 / 5 = 1.0.
        // Because the loop starts at 1, strips go only at the interior seams (x -1.5, -0.5, 0.5
        // and 1.5), not at the skirt ends.
        int jointCount = 5;
        float jointSpacing = 5.0f / jointCount;
        for (int i = 1; i < jointCount; i++) {
            float jx = -halfLen + 0.3f + i * jointSpacing;
            VehicleGeometryHelper.renderBox(ps, vc, jx - 0.01f, -0.08f, -halfWid - 0.035f, 0.02f, 0.25f, 0.015f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, jx - 0.01f, -0.08f, halfWid + 0.02f, 0.02f, 0.25f, 0.015f, darkGray, light);
        }

        // Tie-down posts are inset 0.15 from each deck corner and stand on the deck plate.
        float[][] corners = {
            {-halfLen + 0.15f, -halfWid + 0.15f},
            {halfLen - 0.15f, -halfWid + 0.15f},
            {-halfLen + 0.15f, halfWid - 0.15f},
            {halfLen - 0.15f, halfWid - 0.15f}
        };
        for (float[] c : corners) {
            ps.pushPose();
            ps.translate(c[0], TRAILER_HEIGHT + 0.04f, c[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.05f, iron, light);
            ps.popPose();
        }

        // Warning stripes run across the rear face. The inset width of 2.3 splits into seven bands
        // of about 0.329, starting at z -1.15 and ending at 1.15. Even indices are yellow and odd
        // ones black, giving four yellow bands and three black.
        int chevronCount = 7;
        float chevronWidth = (TRAILER_WIDTH - 0.3f) / chevronCount;
        for (int i = 0; i < chevronCount; i++) {
            float cz = -halfWid + 0.15f + i * chevronWidth;
            TextureAtlasSprite chevronSprite = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.02f, 0.04f, cz,
                    0.04f, TRAILER_HEIGHT - 0.08f, chevronWidth, chevronSprite, light);
        }
    }

    /**
     * Two axle positions sit at x -1.5 and 1.2, with the axle centre at y -0.17. Each wheel centre
     * sits half a wheel width plus 0.02 outside the deck edge, at z ±1.495. The left wheels pass
     * true as the last argument and the right wheels pass false.
     */
    private void renderWheels(PoseStack ps, VertexConsumer vc,
                               TextureAtlasSprite black, TextureAtlasSprite iron,
                               TextureAtlasSprite darkGray, int light) {
        float halfWid = TRAILER_WIDTH * 0.5f;
        float wheelY = -0.16999999f;
        float[] wheelX = {-1.5f, 1.2f};

        float leftZ = -halfWid - WHEEL_WIDTH * 0.5f - 0.02f;
        float rightZ = halfWid + WHEEL_WIDTH * 0.5f + 0.02f;
        float halfW = WHEEL_WIDTH * 0.5f;

        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, wheelY, leftZ);
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 14, WHEEL_RADIUS, halfW, black, iron, light, true);
            ps.popPose();
        }
        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, wheelY, rightZ);
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 14, WHEEL_RADIUS, halfW, black, iron, light, false);
            ps.popPose();
        }

        // The axle tube starts at z -1.69 and is 3.38 long, so it ends at 1.69, symmetric about
        // the centreline. The iron hub block below it spans z -0.2..0.2 around each axle x.
        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, wheelY, -halfWid - WHEEL_WIDTH - 0.04f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.08f, TRAILER_WIDTH + WHEEL_WIDTH * 2 + 0.08f, darkGray, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, x - 0.16f, wheelY - 0.14f, -0.2f, 0.32f, 0.28f, 0.4f, iron, light);
        }
    }

    /**
     * Repeats the wheel x positions and axle height of renderWheels. Those values must stay in
     * step with renderWheels and renderWheelFenders.
     */
    private void renderSuspension(PoseStack ps, VertexConsumer vc,
                                   TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {
        float halfWid = TRAILER_WIDTH * 0.5f;
        float axleY = -0.16999999f;
        float[] wheelX = {-1.5f, 1.2f};
        float[] springZs = {-halfWid + 0.15f, halfWid - 0.15f};

        for (float x : wheelX) {
            for (float sz : springZs) {
                // Each wheel and side gets three spring leaves, each 0.15 shorter and 0.045 higher
                // than the one below. That gives lengths 0.9, 0.75 and 0.6 at y 0.01, 0.055 and
                // 0.1, all centred on the axle x.
                for (int leaf = 0; leaf < 3; leaf++) {
                    float leafY = axleY + 0.18f + leaf * 0.045f;
                    float leafLen = 0.9f - leaf * 0.15f;
                    VehicleGeometryHelper.renderBox(ps, vc, x - leafLen / 2, leafY, sz - 0.045f,
                            leafLen, 0.035f, 0.09f, darkGray, light);
                }

                // bolt takes only the values -1 and 1, giving two U-bolt straps at x ±0.08 around
                // each spring.
                for (int bolt = -1; bolt <= 1; bolt += 2) {
                    VehicleGeometryHelper.renderBox(ps, vc, x + bolt * 0.08f - 0.015f, axleY - 0.04f, sz - 0.055f,
                            0.03f, 0.28f, 0.11f, iron, light);
                }

                // The shock absorber is a thin rod and a wider body, both 0.28 behind the axle and
                // tilted 15 degrees about Z. Each rotation sits in its own push/pop so it does not
                // leak into the next part.
                ps.pushPose();
                ps.translate(x + 0.28f, axleY + 0.02f, sz);
                ps.mulPose(Axis.ZP.rotationDegrees(15f));
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.25f, iron, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(x + 0.28f, axleY + 0.12f, sz);
                ps.mulPose(Axis.ZP.rotationDegrees(15f));
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.18f, darkGray, light);
                ps.popPose();
            }
        }
    }

    /**
     * Each fender shell passes radius 0.53 (0.08 more than WHEEL_RADIUS) and angle arguments 0 and
     * PI, with a depth range of 0..0.41. Two rims at radius 0.55 pass ranges -0.01..0 and
     * 0.41..0.42. The left fenders are anchored at z -1.67 and the right ones at 1.32.
     */
    private void renderWheelFenders(PoseStack ps, VertexConsumer vc,
                                     TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray, int light) {
        float halfWid = TRAILER_WIDTH * 0.5f;
        float axleY = -0.16999999f;
        float[] wheelX = {-1.5f, 1.2f};
        float fenderRadius = 0.53f;
        float fenderDepth = 0.41f;

        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, axleY, -halfWid - WHEEL_WIDTH - 0.02f);
            ps.mulPose(Axis.YP.rotationDegrees(90f));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius, 0, Mth.PI, 0, fenderDepth, oliveDark, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(x, axleY, -halfWid - WHEEL_WIDTH - 0.02f);
            ps.mulPose(Axis.YP.rotationDegrees(90f));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02f, 0, Mth.PI, -0.01f, 0, darkGray, light);
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02f, 0, Mth.PI, fenderDepth, fenderDepth + 0.01f, darkGray, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(x, axleY, halfWid + 0.02f);
            ps.mulPose(Axis.YP.rotationDegrees(90f));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius, 0, Mth.PI, 0, fenderDepth, oliveDark, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(x, axleY, halfWid + 0.02f);
            ps.mulPose(Axis.YP.rotationDegrees(90f));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02f, 0, Mth.PI, -0.01f, 0, darkGray, light);
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02f, 0, Mth.PI, fenderDepth, fenderDepth + 0.01f, darkGray, light);
            ps.popPose();
        }

        // Mud flaps sit at x 1.67, which is the rear wheel's x (1.2) plus its radius (0.45) plus
        // 0.02. They hang from y -0.62 to -0.12.
        VehicleGeometryHelper.renderBox(ps, vc, 1.6700001f, axleY - 0.45f, -halfWid - WHEEL_WIDTH - 0.04f,
                0.04f, 0.5f, fenderDepth, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.6700001f, axleY - 0.45f, halfWid - 0.02f,
                0.04f, 0.5f, fenderDepth, darkGray, light);
    }

    /**
     * Three tool boxes per side cover x -1.2..-0.6, -0.2..0.4 and 0.6..1.1. Both sides use the
     * same x layout with z mirrored: the left box starts at -1.38 and the right one at 1.33. Each
     * box gets a recessed door panel, a handle three quarters of the way along, and two hinge
     * plates near its start.
     */
    private void renderSideToolBoxes(PoseStack ps, VertexConsumer vc,
                                      TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray,
                                      TextureAtlasSprite iron, int light) {
        float halfWid = TRAILER_WIDTH * 0.5f;
        float boxY = -0.02f;
        float boxH = 0.26f;
        float boxD = 0.05f;

        float[] boxStartX = {-1.2f, -0.2f, 0.6f};
        float[] boxLengths = {0.6f, 0.6f, 0.5f};

        for (int i = 0; i < boxStartX.length; i++) {
            float sx = boxStartX[i];
            float len = boxLengths[i];

            VehicleGeometryHelper.renderBox(ps, vc, sx, boxY, -halfWid - 0.08f,
                    len, boxH, boxD, oliveDark, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02f, boxY + 0.02f, -halfWid - 0.085f,
                    len - 0.04f, boxH - 0.04f, 0.01f, darkGray, light);

            ps.pushPose();
            ps.translate(sx + len * 0.75f, boxY + boxH * 0.5f, -halfWid - 0.09f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.04f, iron, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02f, boxY + 0.04f, -halfWid - 0.095f,
                    0.04f, 0.04f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02f, boxY + boxH - 0.08f, -halfWid - 0.095f,
                    0.04f, 0.04f, 0.02f, iron, light);

            VehicleGeometryHelper.renderBox(ps, vc, sx, boxY, halfWid + 0.03f,
                    len, boxH, boxD, oliveDark, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02f, boxY + 0.02f, halfWid + 0.075f,
                    len - 0.04f, boxH - 0.04f, 0.01f, darkGray, light);

            ps.pushPose();
            ps.translate(sx + len * 0.75f, boxY + boxH * 0.5f, halfWid + 0.09f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.04f, iron, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02f, boxY + 0.04f, halfWid + 0.075f,
                    0.04f, 0.04f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02f, boxY + boxH - 0.08f, halfWid + 0.075f,
                    0.04f, 0.04f, 0.02f, iron, light);
        }
    }

    /**
     * Four stabiliser legs sit at x ±2.1, 0.7 in from each end. The third value of each row is the
     * outward Z direction. For +1 the beam runs from cz outward; for -1 it is placed at cz -
     * OUTRIGGER_LENGTH, so it still runs outward and the box size stays positive.
     */
    private void renderOutriggers(PoseStack ps, VertexConsumer vc,
                                   TextureAtlasSprite iron, TextureAtlasSprite gray,
                                   TextureAtlasSprite darkGray, int light) {
        float halfLen = TRAILER_LENGTH * 0.5f;
        float halfWid = TRAILER_WIDTH * 0.5f;

        float[][] corners = {
            {-halfLen + 0.7f, -halfWid - 0.02f, -1},
            {halfLen - 0.7f, -halfWid - 0.02f, -1},
            {-halfLen + 0.7f, halfWid + 0.02f, 1},
            {halfLen - 0.7f, halfWid + 0.02f, 1}
        };

        for (float[] c : corners) {
            float cx = c[0];
            float cz = c[1];
            float dirZ = c[2];

            if (dirZ > 0) {
                VehicleGeometryHelper.renderBox(ps, vc, cx - 0.08f, -0.04f, cz,
                        0.16f, 0.18f, OUTRIGGER_LENGTH, iron, light);
            } else {
                VehicleGeometryHelper.renderBox(ps, vc, cx - 0.08f, -0.04f, cz - OUTRIGGER_LENGTH,
                        0.16f, 0.18f, OUTRIGGER_LENGTH, iron, light);
            }

            // The jack and foot pad sit 1.445 outward from the beam root, 0.255 short of the
            // beam's 1.7 tip.
            float footZ = cz + (dirZ > 0 ? 1.445f : -1.445f);
            ps.pushPose();
            ps.translate(cx - 0.1f, -0.09f, footZ - 0.07f);
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.2f, 0.05f, 0.14f, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(cx, -0.24f, footZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.09f, 0.15f, darkGray, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(cx, -0.28f, footZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.06f, 0.18f, iron, light);
            ps.popPose();

            ps.pushPose();
            // The foot pad is 0.56 square, centred on the jack by offsetting -0.28 in x and z. Two
            // thin strips on top form a cross.
            ps.translate(cx - 0.28f, -0.3f, footZ - 0.28f);
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.56f, 0.06f, 0.56f, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.26f, 0.06f, 0.03f, 0.04f, 0.02f, 0.5f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.03f, 0.06f, 0.26f, 0.5f, 0.02f, 0.04f, darkGray, light);
            ps.popPose();

            // A hydraulic line runs from beam root to foot, trimmed 0.05 at each end. min and abs
            // keep the box start and size valid on both sides. On the right (cz 1.32) it runs from
            // 1.37 over a span of 1.345; on the left (cz -1.32) it runs from -2.715 over the same
            // 1.345.
            float lineStartZ = cz + dirZ * 0.05f;
            float lineEndZ = footZ - dirZ * 0.05f;
            float lineMinZ = Math.min(lineStartZ, lineEndZ);
            float lineSpanZ = Math.abs(lineEndZ - lineStartZ);
            VehicleGeometryHelper.renderBox(ps, vc, cx + 0.05f, 0.15f, lineMinZ,
                    0.04f, 0.04f, lineSpanZ, darkGray, light);
        }
    }

    /**
     * The tow bar runs forward from the front edge at x -2.8 to x -4.2, with the hitch ring at its
     * tip. The two braces each span the front 0.98 and sit at z -0.5..-0.42 and 0.42..0.5, mirror
     * images about the centreline.
     */
    private void renderDrawbar(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {
        float halfLen = TRAILER_LENGTH * 0.5f;
        float barStart = -halfLen;

        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH, 0.05f, -0.08f,
                DRAWBAR_LENGTH, 0.16f, 0.16f, iron, light);

        ps.pushPose();
        ps.translate(barStart - DRAWBAR_LENGTH, 0.13f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.12f, 0.12f, iron, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH * 0.7f, 0.02f, -0.5f,
                DRAWBAR_LENGTH * 0.7f, 0.08f, 0.08f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH * 0.7f, 0.02f, 0.42f,
                DRAWBAR_LENGTH * 0.7f, 0.08f, 0.08f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH + 0.1f, 0.0f, 0.15f,
                0.4f, 0.06f, 0.04f, darkGray, light);
    }

    /**
     * The generator enclosure sits on top of the deck plate near the front on the -Z side,
     * covering x -2.55..-1.7 and z -0.9..-0.25. It has a roof lip overhanging 0.02 all round and a
     * grille and handle on its -X face. It also carries an exhaust stack near its +X edge, four
     * louvers on its +Z face, and a round fitting turned 90 degrees about X in front of that face.
     */
    private void renderGeneratorShed(PoseStack ps, VertexConsumer vc,
                                      TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray,
                                      TextureAtlasSprite iron, TextureAtlasSprite black, int light) {
        float shedX = -2.55f;
        float shedY = TRAILER_HEIGHT + 0.04f;
        float shedZ = -0.9f;
        float shedW = 0.85f;
        float shedH = 0.75f;
        float shedD = 0.65f;

        VehicleGeometryHelper.renderBox(ps, vc, shedX, shedY, shedZ, shedW, shedH, shedD, oliveDark, light);

        VehicleGeometryHelper.renderBox(ps, vc, shedX - 0.02f, shedY + shedH, shedZ - 0.02f,
                shedW + 0.04f, 0.04f, shedD + 0.04f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, shedX - 0.005f, shedY + 0.08f, shedZ + 0.1f,
                0.01f, shedH - 0.2f, shedD - 0.2f, black, light);
        ps.pushPose();
        ps.translate(shedX - 0.02f, shedY + shedH * 0.5f, shedZ + shedD * 0.6f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.1f, iron, light);
        ps.popPose();

        // The stack pipe is given length 0.5 from the roof. Its cap is translated 0.52 up, 0.02
        // past the pipe's end.
        float stackX = shedX + shedW - 0.15f;
        float stackZ = shedZ + 0.2f;
        ps.pushPose();
        ps.translate(stackX, shedY + shedH, stackZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.5f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(stackX, shedY + shedH + 0.52f, stackZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.08f, 0.04f, iron, light);
        ps.popPose();

        for (int i = 0; i < 4; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, shedX + 0.1f + i * 0.15f, shedY + shedH - 0.25f, shedZ + shedD - 0.005f,
                    0.1f, 0.15f, 0.01f, darkGray, light);
        }

        ps.pushPose();
        ps.translate(shedX + shedW * 0.5f, shedY + 0.15f, shedZ + shedD + 0.15f);
        ps.mulPose(Axis.XP.rotationDegrees(90f));
        VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.12f, 0.3f, iron, light);
        ps.popPose();
    }

    /**
     * The electronics cabinet sits beside the generator on the +Z side, covering x -2.4..-1.8 and
     * z 0.3..0.8. Its three small iron squares at ledY are fixed; the live status lights are drawn
     * separately in renderStatusLEDs.
     */
    private void renderElectronicsCabinet(PoseStack ps, VertexConsumer vc,
                                           TextureAtlasSprite gray, TextureAtlasSprite darkGray,
                                           TextureAtlasSprite iron, TextureAtlasSprite copper,
                                           TextureAtlasSprite yellow, int light) {
        float cabX = -2.3999999f;
        float cabY = TRAILER_HEIGHT + 0.04f;
        float cabZ = 0.3f;
        float cabW = 0.6f;
        float cabH = 0.95f;
        float cabD = 0.5f;

        VehicleGeometryHelper.renderBox(ps, vc, cabX, cabY, cabZ, cabW, cabH, cabD, gray, light);

        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.02f, cabY + 0.1f, cabZ + 0.1f,
                cabW - 0.04f, cabH - 0.2f, 0.02f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.1f, cabY + cabH - 0.35f, cabZ + 0.12f,
                cabW - 0.2f, 0.2f, 0.01f, darkGray, light);

        float ledY = cabY + 0.3f;
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.15f, ledY, cabZ + 0.12f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.27f, ledY, cabZ + 0.12f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.39f, ledY, cabZ + 0.12f, 0.06f, 0.06f, 0.01f, iron, light);

        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.1f, cabY + 0.08f, cabZ + 0.12f, 0.1f, 0.08f, 0.01f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.25f, cabY + 0.08f, cabZ + 0.12f, 0.1f, 0.08f, 0.01f, copper, light);

        VehicleGeometryHelper.renderBox(ps, vc, cabX - 0.02f, cabY + cabH, cabZ - 0.02f,
                cabW + 0.04f, 0.04f, cabD + 0.04f, darkGray, light);
        ps.pushPose();
        ps.translate(cabX + 0.12f, cabY + cabH + 0.04f, cabZ + cabD - 0.12f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.5f, iron, light);
        ps.popPose();

        // The beacon stacks three cylinders: a base of height 0.04, a yellow lens starting 0.04 up
        // with height 0.08, and a cap starting at 0.12. Each one begins where the one below ends.
        float beaconX = cabX + cabW - 0.15f;
        float beaconY = cabY + cabH + 0.05f;
        float beaconZ = cabZ + 0.15f;
        ps.pushPose();
        ps.translate(beaconX, beaconY, beaconZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.04f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(beaconX, beaconY + 0.04f, beaconZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.055f, 0.08f, yellow, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(beaconX, beaconY + 0.12f, beaconZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.025f, darkGray, light);
        ps.popPose();
    }

    /**
     * The landing gear sits at x -3.15, 0.35 ahead of the deck's front edge and under the drawbar,
     * which spans x -4.2..-2.8. The foot plate is at y -0.3 with a wider, thinner iron plate above
     * it. A crank shaft and knob sit 0.05 behind the leg.
     */
    private void renderLandingGear(PoseStack ps, VertexConsumer vc,
                                    TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {
        float halfLen = TRAILER_LENGTH * 0.5f;
        float gearX = -halfLen - 0.35f;

        ps.pushPose();
        ps.translate(gearX, -0.22f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.2f, darkGray, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(gearX, -0.29000002f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.045f, 0.12f, iron, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps, vc, gearX - 0.15f, -0.3f, -0.15f,
                0.3f, 0.04f, 0.3f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gearX - 0.17f, -0.26000002f, -0.17f,
                0.34f, 0.015f, 0.34f, iron, light);

        ps.pushPose();
        ps.translate(gearX + 0.05f, -0.12f, 0f);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.18f, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(gearX + 0.05f, -0.1f, 0.16f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.06f, darkGray, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps, vc, gearX - 0.08f, -0.05f, -0.08f,
                0.16f, 0.08f, 0.16f, iron, light);
    }

    /**
     * The rear panel is at x 2.805, 0.005 beyond the deck's rear face. Lamp clusters at z
     * -1.12..-0.96 and 0.96..1.12 each have a red lens above a yellow one, with iron strips above
     * and below. The number plate spans z -0.18..0.18, the reflectors -1.18..-1.10 and 1.10..1.18,
     * and the bumper brackets -1.35..-1.23 and 1.23..1.35, all symmetric about z 0.
     */
    private void renderRearPanel(PoseStack ps, VertexConsumer vc,
                                  TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray,
                                  TextureAtlasSprite iron, TextureAtlasSprite red,
                                  TextureAtlasSprite yellow, int light) {
        float halfLen = TRAILER_LENGTH * 0.5f;
        float halfWid = TRAILER_WIDTH * 0.5f;
        float panelX = halfLen + 0.005f;

        VehicleGeometryHelper.renderBox(ps, vc, panelX, -0.04f, -halfWid + 0.08f,
                0.04f, 0.32999998f, TRAILER_WIDTH - 0.16f, oliveDark, light);

        float lightY = 0.05f;
        float lightH = 0.16f;
        float[] lightZs = {-halfWid + 0.18f, halfWid - 0.34f};
        for (float lz : lightZs) {
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04f, lightY, lz,
                    0.03f, lightH, 0.16f, darkGray, light);

            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.07f, lightY + 0.09f, lz + 0.01f,
                    0.015f, 0.05f, 0.14f, red, light);

            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.07f, lightY + 0.02f, lz + 0.01f,
                    0.015f, 0.05f, 0.14f, yellow, light);

            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04f, lightY - 0.01f, lz - 0.01f,
                    0.02f, 0.02f, 0.18f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04f, lightY + lightH - 0.01f, lz - 0.01f,
                    0.02f, 0.02f, 0.18f, iron, light);
        }

        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04f, 0.02f, -0.18f,
                0.02f, 0.10f, 0.36f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.055f, 0.03f, -0.17f,
                0.01f, 0.08f, 0.34f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04f, -0.02f, -halfWid + 0.12f,
                0.02f, 0.04f, 0.08f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04f, -0.02f, halfWid - 0.20f,
                0.02f, 0.04f, 0.08f, yellow, light);

        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.02f, -0.25f, -halfWid - 0.05f,
                0.04f, 0.22f, 0.12f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.02f, -0.25f, halfWid - 0.07f,
                0.04f, 0.22f, 0.12f, darkGray, light);
    }

    /**
     * The cable reel hangs off the -Z side at z -1.45, with its axis at y 0.65. Flanges at reelZ
     * and reelZ - 0.4 frame a drum 0.4 long, and the axle starts 0.1 further out. The two stands
     * rise from y 0.35, the deck top, by 0.3, reaching exactly the axis height.
     */
    private void renderCableReel(PoseStack ps, VertexConsumer vc,
                                  TextureAtlasSprite black, TextureAtlasSprite iron,
                                  TextureAtlasSprite copper, int light) {
        float reelX = -1.3f;
        float reelY = TRAILER_HEIGHT + 0.30f;
        float reelZ = -TRAILER_WIDTH * 0.5f - 0.15f;

        ps.pushPose();
        ps.translate(reelX, reelY, reelZ);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.30f, 0.05f, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(reelX, reelY, reelZ - 0.4f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.30f, 0.05f, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(reelX, reelY, reelZ - 0.4f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.25f, 0.4f, black, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(reelX, reelY, reelZ - 0.5f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03f, 0.55f, iron, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps, vc, reelX - 0.05f, 0.35f, reelZ - 0.45f,
                0.10f, 0.30f, 0.05f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, reelX - 0.05f, 0.35f, reelZ - 0.05f,
                0.10f, 0.30f, 0.05f, iron, light);

        VehicleGeometryHelper.renderBox(ps, vc, reelX + 0.05f, reelY - 0.03f, reelZ - 0.30f,
                0.05f, 0.05f, 0.40f, copper, light);
    }

    /**
     * This is the lower turret ring: height 0.2 on top of the deck, from y 0.35 to 0.55. It
     * carries eight bolts 45 degrees apart at radius 0.85 (0.1 in from its 0.95 edge) and a flange
     * of radius 0.97 near its top. It is captured into the static mesh, so it does not turn with
     * the turret.
     */
    private void renderPedestalLower(PoseStack ps, VertexConsumer vc,
                                      TextureAtlasSprite darkGray, TextureAtlasSprite iron, int light) {
        ps.pushPose();
        ps.translate(0, TRAILER_HEIGHT, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 24, PEDESTAL_LOWER_DIA * 0.5f,
                PEDESTAL_LOWER_H, darkGray, light);
        ps.popPose();

        for (int i = 0; i < 8; i++) {
            // Each bolt sits at i / 8 of a full turn. For example, i = 2 gives PI/2, which puts
            // that bolt at x 0, z 0.85.
            double ang = 2.0 * Math.PI * i / 8.0;
            float bx = (float) (Math.cos(ang) * (PEDESTAL_LOWER_DIA * 0.5f - 0.1f));
            float bz = (float) (Math.sin(ang) * (PEDESTAL_LOWER_DIA * 0.5f - 0.1f));
            ps.pushPose();
            ps.translate(bx, 0.53000003f, bz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.035f, 0.04f, iron, light);
            ps.popPose();
        }

        ps.pushPose();
        ps.translate(0, 0.51f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 24, 0.96999997f, 0.05f, iron, light);
        ps.popPose();
    }

    /**
     * The upper turret ring is drawn in the turret frame, so it turns with turretYaw. It has
     * height 0.35 and radius 0.8. Four ribs sit on its rim at 45, 135, 225 and 315 degrees,
     * because the PI/4 offset moves them off the axes.
     */
    private void renderPedestalUpper(PoseStack ps, VertexConsumer vc,
                                      TextureAtlasSprite darkGray, TextureAtlasSprite gray,
                                      TextureAtlasSprite iron, int light) {
        VehicleGeometryHelper.renderCylinderY(ps, vc, 20, PEDESTAL_UPPER_DIA * 0.5f,
                PEDESTAL_UPPER_H, gray, light);

        for (int i = 0; i < 4; i++) {
            double ang = 2.0 * Math.PI * i / 4.0 + Math.PI * 0.25;
            float cx = (float) (Math.cos(ang) * PEDESTAL_UPPER_DIA * 0.5f);
            float cz = (float) (Math.sin(ang) * PEDESTAL_UPPER_DIA * 0.5f);

            ps.pushPose();
            ps.translate(cx - 0.04f, 0.04f, cz - 0.04f);
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.08f, PEDESTAL_UPPER_H - 0.08f, 0.08f, darkGray, light);
            ps.popPose();
        }

        // Two trunnion blocks sit on top of the ring, at z 0.40..0.55 and -0.55..-0.40, symmetric
        // about the centre.
        VehicleGeometryHelper.renderBox(ps, vc, -0.08f, PEDESTAL_UPPER_H - 0.02f, 0.40f,
                0.16f, 0.25f, 0.15f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.08f, PEDESTAL_UPPER_H - 0.02f, -0.55f,
                0.16f, 0.25f, 0.15f, iron, light);

        ps.pushPose();
        ps.translate(0.6f, PEDESTAL_UPPER_H + 0.18f, 0.3f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.08f, 1.2f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0.72f, PEDESTAL_UPPER_H + 0.18f, 0.3f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.12f, 0.12f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.6f, PEDESTAL_UPPER_H + 0.18f, 0.3f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.12f, 0.12f, iron, light);
        ps.popPose();

        // side takes only the values -1 and 1, so the rail posts and clamps are mirrored at x
        // ±0.45.
        for (int side = -1; side <= 1; side += 2) {
            float sx = side * 0.45f;
            float sz = 0.12f;
            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.14f, darkGray, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.14f, sz);
            ps.mulPose(Axis.XP.rotationDegrees(-25f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.14f, darkGray, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.05f, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.035f, 0.015f, iron, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.13f, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.035f, 0.015f, iron, light);
            ps.popPose();
        }
    }

    /**
     * The rams run between the upper ring and the launcher. The target point is found by rotating
     * the local point 0.7 above the pivot and 1.8 back by the same -pitch turn about X that render
     * applies, then adding the pivot height of 0.35. At pitch 0 the point is at y 1.05, z -1.8.
     */
    private void renderHydraulicCylinders(PoseStack ps, VertexConsumer vc,
                                           TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                           float pitchDeg, int light) {
        float pitchRad = (float) Math.toRadians(pitchDeg);
        float cosP = (float) Math.cos(pitchRad);
        float sinP = (float) Math.sin(pitchRad);

        float launcherRearBottomY = LAUNCHER_HEIGHT * 0.25f + LAUNCHER_HEIGHT * 0.5f * cosP
                + (-LAUNCHER_LENGTH * 0.5f) * sinP;
        float launcherRearBottomZ = -LAUNCHER_HEIGHT * 0.5f * sinP
                + (-LAUNCHER_LENGTH * 0.5f) * cosP;

        float baseY = PEDESTAL_UPPER_H - 0.05f;
        float baseZ = -0.60f;

        for (int side = -1; side <= 1; side += 2) {
            float sideX = side * 0.55f;

            // dy and dz do not depend on side, so both rams get the same length and tilt and
            // differ only by x ±0.55. At pitch 0, dy = 1.05 - 0.3 = 0.75 and dz = -1.8 + 0.6 =
            // -1.2. That gives len ≈ 1.415 and angle ≈ 148 degrees.
            float dy = launcherRearBottomY - baseY;
            float dz = launcherRearBottomZ - baseZ;
            float len = (float) Math.sqrt(dy * dy + dz * dz);
            float angle = (float) Math.toDegrees(Math.atan2(dy, dz));

            ps.pushPose();
            ps.translate(sideX, baseY, baseZ);
            // The rotation works out to angle - 90 degrees about X, which is about 58 degrees at
            // pitch 0. Barrel, piston and both end blocks are then placed along the local Y axis
            // in units of len.
            ps.mulPose(Axis.XP.rotationDegrees(-(90f - angle)));

            // The barrel is given height 0.6·len, and the piston starts at 0.55·len with height
            // 0.5·len, so they overlap by 0.05·len. The end blocks sit at 0 and at len.
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, HYDRAULIC_CYLINDER_RADIUS, len * 0.6f, darkGray, light);

            ps.pushPose();
            ps.translate(0, len * 0.55f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, HYDRAULIC_PISTON_RADIUS, len * 0.5f, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(0, -0.04f, 0);
            VehicleGeometryHelper.renderBox(ps, vc, -0.07f, 0, -0.06f, 0.14f, 0.08f, 0.12f, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(0, len, 0);
            VehicleGeometryHelper.renderBox(ps, vc, -0.07f, -0.04f, -0.06f, 0.14f, 0.08f, 0.12f, iron, light);
            ps.popPose();

            ps.popPose();
        }
    }

    /**
     * The launcher housing is centred on the pitched frame's origin: 1.4 by 1.4 across and 3.6
     * long on Z, with the tube mouths at +Z. It is a hollow shell of 0.08-thick walls (bottom,
     * top, two sides) plus a rear plate. The +Z opening is closed by the plate in
     * renderLauncherFrontFace. Ammo, loading and active state come in as arguments because this
     * part is drawn every frame.
     */
    private void renderLauncherHousing(PoseStack ps, VertexConsumer vc,
                                        TextureAtlasSprite oliveDark, TextureAtlasSprite olive,
                                        TextureAtlasSprite darkGray, TextureAtlasSprite iron,
                                        TextureAtlasSprite black, TextureAtlasSprite red,
                                        TextureAtlasSprite green, int ammo, int loadingIdx,
                                        float loadProg, boolean active, int light) {
        float hw = LAUNCHER_WIDTH * 0.5f;
        float hh = LAUNCHER_HEIGHT * 0.5f;
        float hl = LAUNCHER_LENGTH * 0.5f;

        VehicleGeometryHelper.renderBox(ps, vc, -hw, -hh, -hl, LAUNCHER_WIDTH, 0.08f, LAUNCHER_LENGTH, oliveDark, light);
        VehicleGeometryHelper.renderBox(ps, vc, -hw, hh - 0.08f, -hl, LAUNCHER_WIDTH, 0.08f, LAUNCHER_LENGTH, oliveDark, light);
        VehicleGeometryHelper.renderBox(ps, vc, -hw, -hh + 0.08f, -hl, 0.08f, LAUNCHER_HEIGHT - 0.16f, LAUNCHER_LENGTH, oliveDark, light);
        VehicleGeometryHelper.renderBox(ps, vc, hw - 0.08f, -hh + 0.08f, -hl, 0.08f, LAUNCHER_HEIGHT - 0.16f, LAUNCHER_LENGTH, oliveDark, light);
        VehicleGeometryHelper.renderBox(ps, vc, -hw + 0.08f, -hh + 0.08f, -hl, LAUNCHER_WIDTH - 0.16f, LAUNCHER_HEIGHT - 0.16f, 0.08f, oliveDark, light);

        // Stiffening ribs sit at a quarter, half and three quarters of the length: z -0.9, 0 and
        // 0.9.
        for (int i = 0; i < 3; i++) {
            float rz = -hl + LAUNCHER_LENGTH * (0.25f + i * 0.25f);
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.02f, -hh + 0.10f, rz - 0.04f,
                    0.03f, LAUNCHER_HEIGHT - 0.20f, 0.08f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.01f, -hh + 0.10f, rz - 0.04f,
                    0.03f, LAUNCHER_HEIGHT - 0.20f, 0.08f, iron, light);
        }

        for (float seamY : new float[]{-hh + 0.40f, -hh + 0.85f}) {
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.005f, seamY, -hl + 0.1f,
                    0.02f, 0.015f, LAUNCHER_LENGTH - 0.2f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.015f, seamY, -hl + 0.1f,
                    0.02f, 0.015f, LAUNCHER_LENGTH - 0.2f, darkGray, light);
        }

        // Carry handles sit at 20, 50 and 80 percent of the length (z -1.08, 0 and 1.08). Each is
        // a bar 0.3 long between two brackets, mirrored on both sides.
        for (int i = 0; i < 3; i++) {
            float hz = -hl + LAUNCHER_LENGTH * (0.20f + i * 0.30f);

            ps.pushPose();
            ps.translate(-hw - 0.07f, -hh + 0.22f, hz - 0.15f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.30f, iron, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.04f, -hh + 0.20f, hz - 0.16f,
                    0.05f, 0.06f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.04f, -hh + 0.20f, hz + 0.14f,
                    0.05f, 0.06f, 0.02f, iron, light);

            ps.pushPose();
            ps.translate(hw + 0.05f, -hh + 0.22f, hz - 0.15f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.30f, iron, light);
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.01f, -hh + 0.20f, hz - 0.16f,
                    0.05f, 0.06f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.01f, -hh + 0.20f, hz + 0.14f,
                    0.05f, 0.06f, 0.02f, iron, light);
        }

        // Access hatches are centred at 37.5 and 62.5 percent of the length (z -0.45 and 0.45),
        // each 0.4 long.
        for (float hatchZ : new float[]{-hl + LAUNCHER_LENGTH * 0.375f, -hl + LAUNCHER_LENGTH * 0.625f}) {
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.025f, -hh + 0.55f, hatchZ - 0.20f,
                    0.015f, 0.28f, 0.40f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw + 0.01f, -hh + 0.55f, hatchZ - 0.20f,
                    0.015f, 0.28f, 0.40f, darkGray, light);
        }

        // Lifting lugs are inset 0.15 from each corner of the top face: a short post, then a ring
        // 0.08 higher. Both translates share one push/pop.
        float[][] lugs = {
                {-hw + 0.15f, hl - 0.15f},
                {hw - 0.15f, hl - 0.15f},
                {-hw + 0.15f, -hl + 0.15f},
                {hw - 0.15f, -hl + 0.15f}
        };
        for (float[] lug : lugs) {
            ps.pushPose();
            ps.translate(lug[0], hh + 0.01f, lug[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.08f, 0.08f, iron, light);
            ps.translate(0, 0.08f, 0);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.02f, iron, light);
            ps.popPose();
        }

        float chainW = 0.06f;
        VehicleGeometryHelper.renderBox(ps, vc, -hw + 0.3f, hh + 0.005f, -hl + 0.3f,
                chainW, chainW, LAUNCHER_LENGTH - 0.6f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, hw - 0.3f - chainW, hh + 0.005f, -hl + 0.3f,
                chainW, chainW, LAUNCHER_LENGTH - 0.6f, darkGray, light);

        // Eight bolts per side run along the top, from z -1.65 to 1.65 in steps of (3.6 - 0.3) / 7
        // ≈ 0.471. Dividing by count - 1 puts the first and last bolts exactly at the ends.
        int boltCountZ = 8;
        float boltZStep = (LAUNCHER_LENGTH - 0.3f) / (boltCountZ - 1);
        for (int i = 0; i < boltCountZ; i++) {
            float bz = -hl + 0.15f + i * boltZStep;
            for (int sx = -1; sx <= 1; sx += 2) {
                float bx = sx * (hw - 0.1f);
                ps.pushPose();
                ps.translate(bx, hh + 0.01f, bz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.025f, iron, light);
                ps.popPose();
            }
        }

        // Five bolts run across each end of the top, from x -0.45 to 0.45 in steps of 0.225.
        for (float bz : new float[]{-hl + 0.15f, hl - 0.15f}) {
            for (int i = 0; i < 5; i++) {
                float bx = -hw + 0.25f + i * ((LAUNCHER_WIDTH - 0.5f) / 4f);
                ps.pushPose();
                ps.translate(bx, hh + 0.01f, bz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.025f, iron, light);
                ps.popPose();
            }
        }

        // The growth shell and front face go after the plain housing parts. The tube end caps
        // follow, behind the rear plate between z -1.8 and -1.9.
        renderHousingGrowth(ps, vc, hw, hh, hl, light);
        renderLauncherFrontFace(ps, vc, darkGray, iron, black, olive, oliveDark,
                ammo, loadingIdx, loadProg, hw, hh, hl, light);

        // The tube index mapping is shared with renderLauncherFrontFace: i % 2 picks x and i / 2
        // picks y. So i = 0 is (-0.3, -0.3), 1 is (0.3, -0.3), 2 is (-0.3, 0.3) and 3 is (0.3,
        // 0.3).
        for (int i = 0; i < 4; i++) {
            float sx = (i % 2 == 0) ? -0.30f : 0.30f;
            float sy = (i / 2 == 0) ? -0.30f : 0.30f;
            float halfCan = 0.22f;

            VehicleGeometryHelper.renderBox(ps, vc, sx - halfCan, sy - halfCan, -hl - 0.10f,
                    halfCan * 2f, halfCan * 2f, 0.10f, darkGray, light);

            ps.pushPose();
            ps.translate(sx, sy - 0.15f, -hl - 0.12f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03f, 0.05f, iron, light);
            ps.popPose();
        }

        // The top indicator near the rear is green while active and red otherwise.
        TextureAtlasSprite indicator = active ? green : red;
        VehicleGeometryHelper.renderBox(ps, vc, -0.05f, hh + 0.02f, -hl + 0.15f,
                0.10f, 0.06f, 0.10f, indicator, light);
    }

    /**
     * 外壳"活体生长"：表皮硬壳 + 三道环形脉络，每帧重新构建。
     */
    private void renderHousingGrowth(PoseStack ps, VertexConsumer vc, float hw, float hh, float hl, int light) {
        // beginBuild must come before the SculkMesh calls, and endBuild must follow them before
        // renderEntity. The crust call is given the housing's full box, -hw..hw, -hh..hh, -hl..hl.
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        TextureAtlasSprite crust = getSprite(WeaponPalette.loc("block/sculk"));
        TextureAtlasSprite vein = getSprite(WeaponPalette.loc("block/sculk_vein"));
        SculkMesh.crust(mb, -hw, -hh, -hl, hw, hh, hl,
                46, 0.085f, 0xC0FFEEL, crust);
        // The ring radius is the half-diagonal of the square cross section, sqrt(0.49 + 0.49) ≈
        // 0.99, times 1.02 ≈ 1.01. This places the rings just outside the housing corners.
        float ringRadius = (float) Math.sqrt(hw * hw + hh * hh) * 1.02f;
        for (int i = 1; i <= 3; i++) {
            // z = -hl + 2hl·i/4 places the rings at the quarter points -0.9, 0 and 0.9, the same
            // positions as the iron ribs in renderLauncherHousing.
            float z = -hl + 2.0f * hl * (i / 4.0f);
            SculkMesh.veinRing(mb, SculkMesh.Axis.Z, 0, 0, z,
                    ringRadius, 0.035f, 16, 0xBEEF + i, vein);
        }
        mesh.endBuild();
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }

    /**
     * 炮口前端面：锥齿 + 声波裂口，已装填的发射管点亮。
     */
    private void renderLauncherFrontFace(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black,
            TextureAtlasSprite olive, TextureAtlasSprite oliveDark,
            int ammo, int loadingIdx, float loadProg, float hw, float hh, float hl, int light) {
        TextureAtlasSprite crust = getSprite(WeaponPalette.loc("block/sculk"));
        TextureAtlasSprite bone = getSprite(WeaponPalette.loc("block/sculk_catalyst_top"));
        TextureAtlasSprite throat = getSprite(WeaponPalette.loc("block/sculk_shrieker_inner_top"));

        // 血肉颚板 + 4门（每门：声波裂口 + 锥齿，已装弹带内光）
        VehicleGeometryHelper.renderBox(ps, vc,
                -hw + 0.08f, -hh + 0.08f, hl - 0.01f,
                LAUNCHER_WIDTH - 0.16f, LAUNCHER_HEIGHT - 0.16f, 0.02f, crust, light);

        // Tube i counts as loaded when i < ammo. With ammo 2, tubes 0 and 1 (the bottom row) show
        // as loaded; ammo 0 or less lights none, and 4 or more lights all.
        for (int i = 0; i < 4; i++) {
            float sx = (i % 2 == 0) ? -0.30f : 0.30f;
            float sy = (i / 2 == 0) ? -0.30f : 0.30f;
            boolean loaded = i < ammo;
            // 锥齿构建这个口腔的牙齿轮廓感
            int teeth = 9;
            // Nine teeth sit on a circle of radius 0.285, outside the 0.23 opening. Each tube's
            // ring of teeth is rotated a further 0.4 radians per index.
            for (int k = 0; k < teeth; k++) {
                double a = 2.0 * Math.PI * k / teeth + i * 0.4;
                float tr = 0.285f;
                float tx = sx + (float) Math.cos(a) * tr;
                float ty = sy + (float) Math.sin(a) * tr;
                // Tooth length varies with (k·37 + i·11) mod 5, from 0.045 to 0.077. For i = 0, k
                // = 1 it is 37 mod 5 = 2, giving 0.061; for i = 1, k = 0 it is 11 mod 5 = 1,
                // giving 0.053.
                float len = 0.045f + ((k * 37 + i * 11) % 5) * 0.008f;
                VehicleGeometryHelper.renderBox(ps, vc,
                        tx - 0.028f, ty - 0.028f, hl + 0.001f,
                        0.056f, 0.056f, len, bone, light);
            }
            // 声波裂口底
            ps.pushPose();
            // The throat is set 0.2 behind the front plate, with TUBE_OPENING_RADIUS passed for
            // both size arguments.
            ps.translate(sx, sy, hl - 0.2f);
            VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 14, TUBE_OPENING_RADIUS,
                    TUBE_OPENING_RADIUS, throat, light);
            ps.popPose();
            // A loaded tube gets a thin crust disc just in front of the plate at hl + 0.03. In
            // front of that, at hl + 0.044, sits a glow square 1.1 × TUBE_OPENING_RADIUS ≈ 0.253
            // on a side, centred on the tube.
            if (loaded) {
                ps.pushPose();
                ps.translate(sx, sy, hl + 0.03f);
                VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 14,
                        TUBE_OPENING_RADIUS - 0.01f, 0.012f, crust, light);
                ps.popPose();
                VehicleGeometryHelper.renderGlowBox(ps, vc,
                        sx - 0.55f * TUBE_OPENING_RADIUS, sy - 0.55f * TUBE_OPENING_RADIUS, hl + 0.044f,
                        1.1f * TUBE_OPENING_RADIUS, 1.1f * TUBE_OPENING_RADIUS, 0.01f,
                        40, 225, 210, 190, light);
            }
        }
    }

    /**
     * Three status lights sit on an iron plate on the deck at x -1.5, z 1.18; the plate is 0.56
     * wide and holds three 0.12 lights spaced 0.18 apart. Light 1 is green only when active and
     * crewed, otherwise red. Light 2 is yellow while loading, otherwise red. Light 3 is green at 3
     * or more rounds, yellow at 1 or 2, and red otherwise, including negative counts.
     */
    private void renderStatusLEDs(PoseStack ps, VertexConsumer vc,
                                   TextureAtlasSprite red, TextureAtlasSprite yellow,
                                   TextureAtlasSprite green, TextureAtlasSprite iron,
                                   boolean active, boolean hasCrew, boolean loading,
                                   int ammo, int light) {
        float baseX = -1.5f;
        float baseY = TRAILER_HEIGHT + 0.05f;
        float baseZ = 1.18f;

        VehicleGeometryHelper.renderBox(ps, vc, baseX - 0.02f, baseY - 0.02f, baseZ - 0.02f,
                0.56f, 0.14f, 0.16f, iron, light);

        TextureAtlasSprite led1 = (active && hasCrew) ? green : red;
        VehicleGeometryHelper.renderBox(ps, vc, baseX, baseY, baseZ, 0.12f, 0.08f, 0.12f, led1, light);

        TextureAtlasSprite led2 = loading ? yellow : red;
        VehicleGeometryHelper.renderBox(ps, vc, baseX + 0.18f, baseY, baseZ, 0.12f, 0.08f, 0.12f, led2, light);

        TextureAtlasSprite led3 = ammo >= 3 ? green : (ammo >= 1 ? yellow : red);
        VehicleGeometryHelper.renderBox(ps, vc, baseX + 0.36f, baseY, baseZ, 0.12f, 0.08f, 0.12f, led3, light);
    }

    /**
     * Every sprite comes from the block atlas, matching the render type used in render.
     */
    @Override
    public ResourceLocation getTextureLocation(SculkBatteryEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
