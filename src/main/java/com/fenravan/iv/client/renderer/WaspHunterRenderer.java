/*
 * Draws a helicopter-shaped vehicle entity whose rotor, tail rotor, radar and gun are replaced by
 * wasp parts: wings, a sting, antennae and jaws. render raises, yaws, pitches and scales the pose
 * stack, replays one static airframe mesh, then draws the moving parts each frame from entity
 * state such as rotor angle and speed, gear and canopy progress, gun aim, firing and ammo counts.
 * The static geometry is recorded once by running the same box, extrusion and quad helpers into a
 * vertex capture, and the wasp parts are prebuilt meshes. Both caches are static, shared by every
 * instance, and rebuilt only after clearCache nulls them. Opaque parts share one cutout buffer,
 * while the canopy glass goes last into a translucent buffer.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WaspMesh;
import com.fenravan.iv.client.renderer.model.WindMesh;
import com.fenravan.iv.world.entity.vehicle.WaspHunterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Entity renderer whose model lives in its own units along the local axes, nose toward -X and tail
 * toward +X, with every texture taken from the block atlas.
 */
public class WaspHunterRenderer extends EntityRenderer<WaspHunterEntity> {
    /**
     * Applied after yaw and pitch, so every model unit becomes 1.8 blocks along the rotated axes;
     * the nose cap apex at x -7.55 ends about 13.6 blocks ahead of the pivot.
     */
    public static final float SCALE = 1.8f;
    /**
     * Applied before rotation and scaling, so it is a height in world blocks rather than model
     * units, and the pitch pivots about this raised point.
     */
    public static final float Y_GROUND_OFFSET = 1.8f;

    // ── Reference dimensions ──
    private static final float MAIN_ROTOR_RADIUS = 5.0f;
    private static final float ROTOR_MAST_HEIGHT = 1.5f;
    private static final float ROTOR_BLADE_WIDTH = 0.18f;
    private static final float ROTOR_BLADE_THICKNESS = 0.03f;
    private static final float TAIL_ROTOR_RADIUS = 0.8f;
    /**
     * Shared anchor for the vertical fin, the horizontal stabilizers and the sting pivot, so
     * changing it moves all three together along the tail.
     */
    private static final float TAIL_ROTOR_X = 5.5f;
    private static final float TAIL_FIN_HEIGHT = 1.0f;

    // Short stub wings (not the stabilator)
    private static final float WING_SPAN = 1.3f;
    private static final float WING_CHORD = 0.8f;
    private static final float WING_THICKNESS = 0.06f;
    private static final float WING_Y = 0.2f;

    // Chain gun mount
    private static final float GUN_MOUNT_X = -5.2f;
    private static final float GUN_MOUNT_Y = -0.3f;
    private static final float GUN_LENGTH = 0.35f;
    private static final float GUN_BARREL_RADIUS = 0.04f;

    // Landing Gear
    private static final float MAIN_GEAR_X = -0.5f;
    private static final float MAIN_GEAR_Z = 0.9f;
    private static final float TAIL_GEAR_X = 5.6f;
    /**
     * Length of the main strut, which hangs downward from the gear pivot; the axle block and wheel
     * sit at its lower end, y = -0.8 in the strut frame.
     */
    private static final float GEAR_STRUT_LENGTH = 0.8f;
    private static final float WHEEL_RADIUS = 0.15f;

    // TADS/PNVS (sensor assembly)
    private static final float TADS_X = -5.5f;
    /**
     * Origins of the two sensor heads; renderTADSPNVS translates to each and places every part
     * relative to it.
     */
    private static final float TADS_Y = 0.0f;
    private static final float PNVS_X = -5.3f;
    private static final float PNVS_Y = 0.7f;

    // Engine
    private static final float ENGINE_X = -0.5f;
    private static final float ENGINE_Y = 1.0f;
    private static final float ENGINE_RADIUS = 0.4f;
    private static final float ENGINE_LENGTH = 2.5f;

    // Engine intakes
    private static final float ENGINE_INTAKE_X = -1.75f;
    private static final float ENGINE_EXHAUST_X = 0.75f;

    // Segments
    private static final int CYL_SEGMENTS = 16;
    /**
     * Ring resolution of every fuselage profile built by buildProfile; the nose cap fan walks the
     * same index range, so a profile with another count would not line up with it.
     */
    private static final int PROFILE_POINTS = 16;
    /**
     * Samples an ellipse in the Y-Z plane: column 0 is y and column 1 is z, with the y extent
     * spanning yTop to yBottom and the z half-width set to zMax.
     */
    private static float[][] buildProfile(float yTop, float yBottom, float zMax) {
        float[][] p = new float[PROFILE_POINTS][2];
        float yCenter = (yTop + yBottom) * 0.5f;
        float yHalf = (yTop - yBottom) * 0.5f;
        for (int i = 0; i < PROFILE_POINTS; i++) {
            // Angles step by 22.5 degrees from the roof: index 0 is (yTop, 0), indices 1 to 7 lie
            // on the +z side, index 8 is the keel (yBottom, 0), and 9 to 15 lie on the -z side.
            double a = i * 2.0 * Math.PI / PROFILE_POINTS;
            p[i][0] = yCenter + yHalf * (float) Math.cos(a);
            p[i][1] = zMax * (float) Math.sin(a);
        }
        return p;
    }

    /**
     * Arguments are (yTop, yBottom, zMax). The nose sections centre on y 0, while the crew and
     * engine sections sit higher: PROFILE_PILOT centres on y 0.09 with a half-height of 0.65 and a
     * half-width of 0.68.
     */
    private static final float[][] PROFILE_NOSE_TIP     = buildProfile( 0.15f, -0.15f, 0.13f);
    private static final float[][] PROFILE_NOSE_LONG     = buildProfile( 0.30f, -0.30f, 0.29f);
    private static final float[][] PROFILE_NOSE_TAPER    = buildProfile( 0.42f, -0.40f, 0.43f);
    private static final float[][] PROFILE_NOSE_FRONT    = buildProfile( 0.40f, -0.38f, 0.415f);
    private static final float[][] PROFILE_TADS          = buildProfile( 0.23f, -0.23f, 0.225f);
    private static final float[][] PROFILE_COCKPIT_FW    = buildProfile( 0.45f, -0.45f, 0.47f);
    private static final float[][] PROFILE_GUNNER        = buildProfile( 0.60f, -0.54f, 0.61f);
    private static final float[][] PROFILE_PILOT         = buildProfile( 0.74f, -0.56f, 0.68f);
    private static final float[][] PROFILE_ENGINE        = buildProfile( 0.80f, -0.50f, 0.62f);
    private static final float[][] PROFILE_TAIL_START    = buildProfile( 0.165f, -0.165f, 0.155f);
    private static final float[][] PROFILE_TAIL_MID      = buildProfile( 0.50f, -0.50f, 0.50f);
    private static final float[][] PROFILE_TAIL_END      = buildProfile( 0.17f, -0.17f, 0.16f);

    // One X per profile, shared between consecutive extrusions so adjacent
    // shells meet exactly.
    private static final float X_NOSE_TIP    = -7.5f;
    private static final float X_NOSE_LONG   = -6.9f;
    private static final float X_NOSE_TAPER  = -6.3f;
    private static final float X_NOSE_FRONT  = -5.8f;
    private static final float X_COCKPIT_FW  = -4.4f;
    /**
     * Declared out of order, yet in the extrusion chain X_TADS sits between X_NOSE_FRONT and
     * X_COCKPIT_FW; the stations run strictly nose to tail, -7.5, -6.9, -6.3, -5.8, -5.0, -4.4,
     * -3.5, -1.5, 0.5, 2.0, 4.0, 6.0.
     */
    private static final float X_TADS        = -5.0f;
    private static final float X_GUNNER      = -3.5f;
    private static final float X_PILOT       = -1.5f;
    private static final float X_ENGINE      =  0.5f;
    private static final float X_TAIL_START  =  2.0f;
    private static final float X_TAIL_MID    =  4.0f;
    private static final float X_TAIL_END    =  6.0f;

    /**
     * One airframe mesh serves every instance; ensureCacheBuilt takes a non-null value to mean the
     * mesh is built.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;
    /**
     * Nulls both cache groups so the next render runs ensureCacheBuilt and ensureWaspCacheBuilt
     * from scratch; until then the sprites looked up during the first build are never looked up
     * again.
     */
    public static void clearCache() {
        cachedAirframe = null;
        cachedWing = null;
        cachedWingRoot = null;
        cachedWingBlur = null;
        cachedSting = null;
        cachedAntennae = null;
        cachedJawsOpen = null;
        cachedJawsShut = null;
        cachedAbdomen = null;
    }

    /**
     * Wasp part meshes built together by ensureWaspCacheBuilt, which treats a non-null cachedWing
     * as meaning the whole group is present.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedWing, cachedWingRoot, cachedWingBlur;
    private static CachedMeshRenderer.PrecomputedMesh cachedSting, cachedAntennae, cachedJawsOpen, cachedJawsShut, cachedAbdomen;

    public WaspHunterRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Records every static part once: each render helper writes into a VertexCapture through a
     * fresh pose stack with light 0, and buildMesh turns the capture into the mesh replayed each
     * frame with the real light.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;

        // Several colour names resolve to the same block texture, so a part's look is set by the
        // path string, not by the variable it is passed through.
        TextureAtlasSprite OD_GREEN = getSprite("block/polished_blackstone");
        TextureAtlasSprite DARK_GREEN = getSprite("block/polished_blackstone");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_blackstone");
        TextureAtlasSprite BLACK = getSprite("block/obsidian");
        TextureAtlasSprite IRON = getSprite("block/netherite_block");
        TextureAtlasSprite GRAY = getSprite("block/polished_blackstone");
        TextureAtlasSprite COPPER = getSprite("block/netherite_block");
        TextureAtlasSprite YELLOW = getSprite("block/honeycomb_block");
        TextureAtlasSprite RED = getSprite("block/magma");
        TextureAtlasSprite WHITE = getSprite("block/honeycomb_block");
        TextureAtlasSprite LIGHT_GRAY = getSprite("block/honeycomb_block");

        // A new stack starts at identity, so captured vertices stay in model units; the per-frame
        // translate, yaw, pitch and scale come from the live stack handed to renderEntity.
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        renderFuselage(buildPs, cap, 0, OD_GREEN, DARK_GREEN, DARK_GRAY, BLACK);
        // Besides the tail boom extrusions, this builds the wasp cache and replays the abdomen
        // mesh into the capture, so the abdomen becomes part of cachedAirframe.
        renderTailBoom(buildPs, cap, 0, OD_GREEN, DARK_GRAY, IRON);
        renderStubWings(buildPs, cap, 0, OD_GREEN, DARK_GRAY, IRON);
        renderEngineNacelles(buildPs, cap, 0, OD_GREEN, DARK_GRAY, BLACK, IRON);
        renderExhaustDucts(buildPs, cap, 0, DARK_GRAY, BLACK, IRON);
        renderRotorMast(buildPs, cap, 0, DARK_GRAY, IRON, BLACK);
        renderVerticalFin(buildPs, cap, 0, OD_GREEN, DARK_GRAY);
        renderHorizontalStabilizers(buildPs, cap, 0, OD_GREEN, DARK_GRAY);
        renderCockpitFrame(buildPs, cap, 0, DARK_GRAY, BLACK, IRON);
        renderCockpitInterior(buildPs, cap, 0, GRAY, DARK_GRAY, BLACK, IRON, COPPER, LIGHT_GRAY, RED, YELLOW, WHITE);
        renderTADSPNVS(buildPs, cap, 0, DARK_GRAY, BLACK, IRON, LIGHT_GRAY);
        renderPylonMounts(buildPs, cap, 0, DARK_GRAY, IRON, BLACK);
        renderFuselageDetails(buildPs, cap, 0, OD_GREEN, DARK_GREEN, DARK_GRAY, BLACK, IRON, COPPER, RED, WHITE, YELLOW);
        renderSurvivabilitySuite(buildPs, cap, 0, DARK_GRAY, BLACK, IRON);

        // Assigned only after every helper has run, so an exception during capture leaves the
        // field null and the next render retries the whole build.
        cachedAirframe = cap.buildMesh();
    }

    @Override
    public boolean shouldRender(WaspHunterEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Visibility comes only from the frustum test on the culling box; the camera coordinates
        // are not consulted.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(WaspHunterEntity entity, float entityYaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light) {
        // Nothing is drawn for a missing or removed entity, and this return happens before any
        // pose is pushed.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        // Built lazily on the first render rather than in the constructor; later frames only pay
        // for the null check.
        ensureCacheBuilt();

        // All opaque parts go through this one no-cull cutout buffer, so back faces are drawn and
        // single-sided quads such as the fin faces and the nose cap show from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite OD_GREEN = getSprite("block/polished_blackstone");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_blackstone");
        TextureAtlasSprite BLACK = getSprite("block/obsidian");
        TextureAtlasSprite IRON = getSprite("block/netherite_block");
        getSprite("block/polished_blackstone");
        TextureAtlasSprite WHITE = getSprite("block/honeycomb_block");
        TextureAtlasSprite GREEN = getSprite("block/polished_blackstone");
        TextureAtlasSprite COPPER = getSprite("block/netherite_block");

        // These state values are used as read, without partialTick interpolation, unlike the yaw
        // and pitch below.
        float mainRotorAngle = entity.getMainRotorAngle();
        float tailRotorAngle = entity.getTailRotorAngle();


        float gearProgress = entity.getGearProgress();
        float canopyProgress = entity.getCanopyProgress();
        float gunYaw = entity.getGunYawSmooth();
        float gunPitch = entity.getGunPitchSmooth();
        float gunBarrelAngle = entity.getGunBarrelAngle();
        float longbowAngle = entity.getLongbowRadarAngle();
        float rotorSpeed = entity.getRotorSpeed();
        entity.isEngineRunning();
        int venomCount = entity.getVenomCount();
        int stingCount = entity.getStingCount();

        // Matched by the popPose at the end of render; every part is drawn inside this pose.
        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);

        // Negated and offset by 90 so the model's -X nose follows the entity heading: at yRot 0
        // the yaw is 90 degrees, which turns -X into +Z, the direction a yRot of 0 faces.
        float yaw = -Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0f;
        ps.mulPose(Axis.YP.rotationDegrees(yaw));

        // Applied about Z after the yaw, so it tilts around the model's lateral axis; a positive
        // pitch of 10 moves the unit point (-1, 0) down to y -0.17, nose down.
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Scaling after the rotations keeps the model proportions in the rotated frame and leaves
        // the ground offset above in world blocks.
        ps.scale(SCALE, SCALE, SCALE);

        // ── MAIN AIRFRAME (cached — fuselage, tail, stubs, pylons) ──
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // ── MAIN ROTOR ──
        renderMainRotor(ps, vc, light, OD_GREEN, DARK_GRAY, IRON, WHITE, mainRotorAngle, rotorSpeed);

        // ── TAIL ROTOR ──
        renderTailRotor(ps, vc, light, DARK_GRAY, IRON, tailRotorAngle);

        // ── MAST-MOUNTED SIGHT + ANTENNAE ──
        renderLongbowRadar(ps, vc, light, WHITE, DARK_GRAY, IRON, longbowAngle);

        // ── TURRETED PRIMARY CANNON ──
        renderChainGunTurret(ps, vc, light, DARK_GRAY, BLACK, IRON, gunYaw, gunPitch, gunBarrelAngle, entity.isGunFiring());

        // ── LANDING GEAR ──
        renderLandingGear(ps, vc, light, IRON, BLACK, DARK_GRAY, gearProgress);

        // ── HARDPOINT STORES ──
        renderWeaponsOnPylons(ps, vc, light, GREEN, DARK_GRAY, IRON, BLACK, WHITE, COPPER, venomCount, stingCount);

        // ── TRANSLUCENT CANOPY ──
        VertexConsumer vcGlass = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // The glass needs its own buffer because a VertexConsumer is bound to one render type;
        // drawing it last keeps it after every opaque part in this method.
        TextureAtlasSprite GLASS = getSprite("block/tinted_glass");
        renderCanopyGlass(ps, vcGlass, light, GLASS, DARK_GRAY, canopyProgress);

        // Closes the pose opened after the null check, restoring the caller's stack.
        ps.popPose();
    }

    // ═══════════════════════════════════════════════════════════
    //  MAIN FUSELAGE — TANDEM TWO-MAN COCKPIT
    // ═══════════════════════════════════════════════════════════
    private static void renderFuselage(PoseStack ps, VertexConsumer vc, int light,
                                        TextureAtlasSprite odGreen, TextureAtlasSprite darkGreen,
                                        TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        // Graduated station-to-station morph; profile[0] is the roof.
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_TIP, PROFILE_NOSE_LONG, X_NOSE_TIP, X_NOSE_LONG, darkGray, light);
        // Each segment starts from the previous segment's end profile and X station, so the shells
        // share their boundary rings exactly.
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_LONG, PROFILE_NOSE_TAPER, X_NOSE_LONG, X_NOSE_TAPER, darkGray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_TAPER, PROFILE_NOSE_FRONT, X_NOSE_TAPER, X_NOSE_FRONT, darkGray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_FRONT, PROFILE_TADS, X_NOSE_FRONT, X_TADS, darkGray, light);
        // The colour changes from darkGray to odGreen at X_TADS, where the nose gives way to the
        // crew sections.
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_TADS, PROFILE_COCKPIT_FW, X_TADS, X_COCKPIT_FW, odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_COCKPIT_FW, PROFILE_GUNNER, X_COCKPIT_FW, X_GUNNER, odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_GUNNER, PROFILE_PILOT, X_GUNNER, X_PILOT, odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_PILOT, PROFILE_ENGINE, X_PILOT, X_ENGINE, odGreen, light);
        // Narrows from the engine section, 1.30 high and centred on y 0.15, to a 0.33-high waist
        // at x 2.0, where renderTailBoom continues from the same profile.
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_ENGINE, PROFILE_TAIL_START, X_ENGINE, X_TAIL_START, odGreen, light);


        // ── FLUSH RIB ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, -0.04f, -0.22f, 1.3f, 0.015f, 0.44f, darkGreen, light);

        // ── Chin steps under the nose ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, -0.32f, -0.18f, 0.8f, 0.10f, 0.36f, darkGray, light);
        // Three stepped boxes, each shorter and narrower toward the nose: 0.8, 0.6 and 0.4 long,
        // all centred on z 0.
        VehicleGeometryHelper.renderBox(ps, vc,-6.00f, -0.28f, -0.12f, 0.60f, 0.08f, 0.24f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-6.40f, -0.22f, -0.06f, 0.40f, 0.06f, 0.12f, darkGray, light);

        // ── CONFORMAL MESH FAIRING ──
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, 0.85f, -0.55f, 2.0f, 0.05f, 1.1f, odGreen, light);

        // ── NOSE TIP CAP ──
        Matrix4f m = ps.last().pose();
        // Fan of 16 triangles from an apex 0.05 ahead of the nose tip station to each edge of the
        // PROFILE_NOSE_TIP ring; the modulo wraps index 15 back to 0 to close the fan.
        for (int i = 0; i < PROFILE_POINTS; i++) {
            int next = (i + 1) % PROFILE_POINTS;
            // Vertices go apex, next, current so the winding matches the -X normal passed at the
            // end.
            VehicleGeometryHelper.addTri(vc, m,
                    -7.55f, 0, 0,
                    -7.5f, PROFILE_NOSE_TIP[next][0], PROFILE_NOSE_TIP[next][1],
                    -7.5f, PROFILE_NOSE_TIP[i][0], PROFILE_NOSE_TIP[i][1],
                    darkGray, light, -1, 0, 0);
        }

        // ── CHIN BAY / STEERING RING ──
        VehicleGeometryHelper.renderBox(ps, vc,-5.75f, 0.10f, -0.18f, 0.45f, 0.05f, 0.36f, darkGray, light);
        // Side cheeks mirrored about z 0: -0.20 to -0.16 and 0.16 to 0.20.
        VehicleGeometryHelper.renderBox(ps, vc,-5.75f, 0.02f, -0.20f, 0.45f, 0.10f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-5.75f, 0.02f, 0.16f, 0.45f, 0.10f, 0.04f, darkGray, light);

        // ── NOSE PROBES ──
        VehicleGeometryHelper.renderBox(ps, vc,-7.95f, 0.0f, -0.012f, 0.45f, 0.022f, 0.022f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-7.80f, -0.03f, -0.10f, 0.32f, 0.016f, 0.016f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-7.80f, -0.03f, 0.08f, 0.32f, 0.016f, 0.016f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-7.70f, -0.07f, -0.012f, 0.22f, 0.018f, 0.022f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82f, 0.13f, -0.14f, 0.04f, 0.025f, 0.008f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82f, 0.13f, 0.13f, 0.04f, 0.025f, 0.008f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82f, -0.14f, -0.14f, 0.04f, 0.025f, 0.008f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82f, -0.14f, 0.13f, 0.04f, 0.025f, 0.008f, black, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  TAIL BOOM — Tapers to empennage
    // ═══════════════════════════════════════════════════════════
    private static void renderTailBoom(PoseStack ps, VertexConsumer vc, int light,
                                        TextureAtlasSprite odGreen, TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        // The boom bulges from a half-height of 0.165 at x 2.0 to 0.5 at x 4.0 and closes to 0.17
        // at x 6.0.
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_TAIL_START, PROFILE_TAIL_MID, X_TAIL_START, X_TAIL_MID, odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_TAIL_MID, PROFILE_TAIL_END, X_TAIL_MID, X_TAIL_END, odGreen, light);

        // Drawn through the same consumer, so during the airframe build the abdomen rings land in
        // the capture alongside the boom.
        renderAbdomenDetail(ps, vc, light);
    }

    /**
     * Replays the prebuilt abdomen into whatever consumer it is given, building the wasp cache
     * first if needed.
     */
    private static void renderAbdomenDetail(PoseStack ps, VertexConsumer vc, int light) {
        ensureWaspCacheBuilt();
        cachedAbdomen.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }

    // ═══════════════════════════════════════════════════════════
    //  WINGS — compact stub wings
    // ═══════════════════════════════════════════════════════════
    private static void renderStubWings(PoseStack ps, VertexConsumer vc, int light,
                                         TextureAtlasSprite odGreen, TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        // Short stub wings — just for hardpoints, not aerodynamic lift
        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            // Opposite X rotations on the two sides both lift the tips: at z -1.95 with +2
            // degrees, and at z 1.95 with -2 degrees, a point rises by about 0.068.
            if (side == -1) ps.mulPose(Axis.XP.rotationDegrees(2.0f));
            else ps.mulPose(Axis.XP.rotationDegrees(-2.0f));
            // Root and tip z for this side; Math.min and Math.abs turn them into a start and a
            // positive depth, so side -1 becomes z -1.95 with depth 1.3.
            float zStart = side * 0.65F;
            float zEnd = side * 1.9499999F;
            // Wing body
            VehicleGeometryHelper.renderBox(ps, vc, -0.8f, 0.18f, Math.min(zStart,zEnd), 0.8f, 0.06f, Math.abs(zEnd-zStart), odGreen, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.85f, 0.19f, Math.min(zStart,zEnd), 0.05f, 0.049999997f, Math.abs(zEnd-zStart), darkGray, light);
            // Access panels
            VehicleGeometryHelper.renderBox(ps, vc, 0.0f, 0.20f, Math.min(zStart,zEnd), 0.05f, 0.02f, Math.abs(zEnd-zStart), darkGray, light);
            // Wingtip cap
            float tipZ = side == -1 ? zEnd : zEnd - 0.05f;
            VehicleGeometryHelper.renderBox(ps, vc, -0.8f, 0.17f, tipZ, 0.8f, 0.08f, 0.05f, odGreen, light);

            // Root fairing
            float fairingZ = side == -1 ? zStart - 0.15f : zStart;
            VehicleGeometryHelper.renderBox(ps, vc, -0.9f, 0.15f, fairingZ, 1.0f, 0.099999994f, 0.15f, odGreen, light);

            ps.popPose();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  HARDPOINT PYLONS — inboard racks hang the launchers;
    //  each wing tip carries a chain-gun pod.
    // ═══════════════════════════════════════════════════════════
    private static void renderPylonMounts(PoseStack ps, VertexConsumer vc, int light,
                                           TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black) {
        for (int side = -1; side <= 1; side += 2) {
            // Same z as the missile racks in renderWeaponsOnPylons, and these boxes are drawn
            // without the wing dihedral rotation.
            float innerZ = side * 0.95f;
            // Missile pylon strut + light rail from the wing belly.
            VehicleGeometryHelper.renderBox(ps, vc, -0.6f, -0.049999997f, innerZ - 0.04f, 0.5f, 0.22f, 0.08f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.45f, 0.17f, innerZ - 0.02f, 0.2f, 0.03f, 0.04f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.7f, -0.08f, innerZ - 0.15f, 0.6f, 0.04f, 0.3f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.7f, -0.14999999f, innerZ - 0.16f, 0.6f, 0.12f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.7f, -0.14999999f, innerZ + 0.14f, 0.6f, 0.12f, 0.02f, iron, light);
            // Outboard pylon at the stub wing tip holds the chain-gun pod.
            float outerZ = side * 1.7f;
            // Outer pylon at z ±1.7, the podZ used by renderWeaponsOnPylons for the rocket pods.
            VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 0.0f, outerZ - 0.04f, 0.4f, 0.18f, 0.08f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.4f, 0.17f, outerZ - 0.02f, 0.15f, 0.03f, 0.04f, iron, light);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  ENGINE NACELLES
    // ═══════════════════════════════════════════════════════════
    private static void renderEngineNacelles(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite odGreen, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron) {
        // Twin engine units side-by-side above the fuselage.
        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            // Each nacelle's origin is at the intake station x -1.75, y 1.0, half a unit either
            // side of the centreline.
            ps.translate(ENGINE_INTAKE_X, ENGINE_Y, side * 0.50f);
            // The half turn flips local X and Z, so local x values map backward: the cowling at
            // local x -2.7 lands at model x 0.95, behind the intake.
            ps.mulPose(Axis.YP.rotationDegrees(180f));

            // Main engine cylinder
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEGMENTS, ENGINE_RADIUS, ENGINE_LENGTH, odGreen, light);

            // Inlet cap
            for (int i = 0; i < CYL_SEGMENTS; i++) {
                int next = (i + 1) % CYL_SEGMENTS;
                // A radius of 0.36, inside the 0.4 engine radius, so the cap sits within the
                // cylinder opening.
                float y1 = 0.35999998f * VehicleGeometryHelper.cos(i, CYL_SEGMENTS);
                float z1 = 0.35999998f * VehicleGeometryHelper.sin(i, CYL_SEGMENTS);
                float y2 = 0.35999998f * VehicleGeometryHelper.cos(next, CYL_SEGMENTS);
                float z2 = 0.35999998f * VehicleGeometryHelper.sin(next, CYL_SEGMENTS);
                Matrix4f m = ps.last().pose();
                // Fan at local x 0 with a local +X normal, which after the half turn faces model
                // -X, toward the nose.
                VehicleGeometryHelper.addTri(vc, m, 0, 0, 0, 0, y2, z2, 0, y1, z1, darkGray, light, 1, 0, 0);
            }

            // Inlet housing
            VehicleGeometryHelper.renderBox(ps, vc,-0.2f, 0.2f, -0.15f, 0.5f, 0.15f, 0.3f, darkGray, light);

            // Engine cowling
            VehicleGeometryHelper.renderBox(ps, vc,-2.7f, -0.15f, -0.2f, 0.3f, 0.3f, 0.4f, darkGray, light);

            // Bottom fairing line
            VehicleGeometryHelper.renderBox(ps, vc,-0.5f, -0.4f, -0.15f, 1.5f, 0.03f, 0.3f, iron, light);

            // Engine mount struts to fuselage
            VehicleGeometryHelper.renderBox(ps, vc,-1.2f, 0.39000002f, -0.2f, 0.02f, 0.02f, 0.4f, iron, light);

            ps.popPose();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  EXHAUST DUCTS
    // ═══════════════════════════════════════════════════════════
    private static void renderExhaustDucts(PoseStack ps, VertexConsumer vc, int light,
                                            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron) {
        // IR suppressor — exhaust at left and right on the fuselage
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 0.50f;
            ps.pushPose();
            // Duct origin at x 0.7, y 1.1 on each side; every box below is relative to it.
            ps.translate(0.7f, 1.1f, z);

            // Exhaust duct
            VehicleGeometryHelper.renderBox(ps, vc, 0.0f, -0.16f, -0.20f, 0.55f, 0.38f, 0.4f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.04f, 0.20f, -0.16f, 0.18f, 0.10f, 0.32f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.03f, 0.30f, -0.17f, 0.04f, 0.04f, 0.34f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.05f, -0.12f, -0.16f, 0.5f, 0.30f, 0.32f, black, light);
            // IR suppressor outlet — canted outward and down
            ps.pushPose();
            // The outlet pivots at the duct's rear face, 0.55 along x; the rotations act on its
            // vertices Z first, then X.
            ps.translate(0.55f, 0.0f, 0.0f);
            ps.mulPose(Axis.XP.rotationDegrees(side * 12.0f));
            ps.mulPose(Axis.ZP.rotationDegrees(-18.0f));
            // After the -18 degree Z turn, a point 0.45 along x drops by about 0.14 before the
            // side-dependent X roll.
            VehicleGeometryHelper.renderBox(ps, vc, 0.0f, -0.18f, -0.22f, 0.45f, 0.36f, 0.44f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.02f, -0.15f, -0.19f, 0.42f, 0.30f, 0.38f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.42f, -0.20f, -0.24f, 0.03f, 0.40f, 0.48f, iron, light);
            // Internal vane rows
            for (int v = 0; v < 3; v++) {
                VehicleGeometryHelper.renderBox(ps, vc, 0.06f, -0.10f + v * 0.10f, -0.18f, 0.36f, 0.012f, 0.36f, darkGray, light);
            }
            // Popped before the top plates, so those stay in the untilted duct frame.
            ps.popPose();

            VehicleGeometryHelper.renderBox(ps, vc, 0.0f, 0.36f, -0.22f, 0.55f, 0.025f, 0.44f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.10f, 0.385f, -0.10f, 0.40f, 0.015f, 0.04f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.10f, 0.385f, 0.06f, 0.40f, 0.015f, 0.04f, darkGray, light);

            ps.popPose();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  MAIN ROTOR MAST & HUB
    // ═══════════════════════════════════════════════════════════
    private static void renderRotorMast(PoseStack ps, VertexConsumer vc, int light,
                                         TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black) {
        // Engine deck / mast platform with cooling fins.
        VehicleGeometryHelper.renderBox(ps, vc, -0.85f, 0.70f, -0.30f, 0.70f, 0.18f, 0.60f, darkGray, light);
        // Five fins from x -0.80 to -0.28 in steps of 0.13.
        for (int f = 0; f < 5; f++) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.80f + f * 0.13f, 0.88f, -0.25f, 0.04f, 0.04f, 0.50f, iron, light);
        }

        // Mast base housing.
        VehicleGeometryHelper.renderBox(ps, vc, -0.72f, 0.86f, -0.16f, 0.44f, 0.20f, 0.32f, darkGray, light);

        // Mast shaft with two stacked collars.
        ps.pushPose();
        ps.translate(-0.50f, 0.85f, 0.0f);
        // The shaft starts at y 0.85; adding ROTOR_MAST_HEIGHT 1.5 gives 2.35, the mastTopY where
        // renderMainRotor places the hub, and x -0.5 matches that hub too.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 12, 0.085f, ROTOR_MAST_HEIGHT, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.50f, 1.40f, 0.0f);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 16, 0.24f, 0.05f, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.50f, 1.47f, 0.0f);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 16, 0.22f, 0.05f, iron, light);
        ps.popPose();

        // Swashplate control links, three around the mast.
        for (int i = 0; i < 3; i++) {
            // Links at -30, 90 and 210 degrees around the mast axis x -0.5; for i 0, sin is -0.5
            // and cos 0.866, giving x -0.61, z 0.19.
            float angle = (float) (i * 2 * Math.PI / 3.0 - Math.PI / 6.0);
            float sx = -0.50f + 0.22f * (float) Math.sin(angle);
            float sz = 0.22f * (float) Math.cos(angle);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.025f, 0.95f, sz - 0.025f, 0.05f, 0.40f, 0.05f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.012f, 1.34f, sz - 0.012f, 0.024f, 0.10f, 0.024f, iron, light);
        }

        // Thin upright bracing rods above the collars.
        for (int i = 0; i < 4; i++) {
            // Four rods at quarter turns on radius 0.20: (-0.5, 0.2), (-0.3, 0), (-0.5, -0.2),
            // (-0.7, 0) in x and z.
            float angle = (float) (i * Math.PI / 2.0);
            float sx = -0.50f + 0.20f * (float) Math.sin(angle);
            float sz = 0.20f * (float) Math.cos(angle);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.012f, 1.50f, sz - 0.012f, 0.024f, 0.45f, 0.024f, iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -0.51f, 1.50f, 0.020f, 0.020f, 0.10f, 0.18f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.51f, 1.55f, -0.18f, 0.020f, 0.05f, 0.20f, iron, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  VERTICAL FIN — tapered fin
    // ═══════════════════════════════════════════════════════════
    private static void renderVerticalFin(PoseStack ps, VertexConsumer vc, int light,
                                           TextureAtlasSprite odGreen, TextureAtlasSprite darkGray) {
        // Tapered planform built from explicit quads.
        Matrix4f m = ps.last().pose();
        // The fin planform has its base from x 4.7 to 5.7 at y 0.15, leading top corner at x 4.9,
        // y 0.95, and tip at x 5.5, y 1.15; it is 0.04 thick.
        float finX = TAIL_ROTOR_X + 0.0f;
        float finBase = 0.15f;
        // Side +z face
        VehicleGeometryHelper.addQuad(vc, m,
                finX - 0.8f, finBase,        0.02f,
                finX + 0.2f, finBase,        0.02f,
                finX,        finBase + TAIL_FIN_HEIGHT, 0.02f,
                finX - 0.6f, finBase + TAIL_FIN_HEIGHT*0.8f, 0.02f,
                odGreen, light, 0, 0, 1);
        // Side -z face
        VehicleGeometryHelper.addQuad(vc, m,
                finX + 0.2f, finBase,        -0.02f,
                finX - 0.8f, finBase,        -0.02f,
                finX - 0.6f, finBase + TAIL_FIN_HEIGHT*0.8f, -0.02f,
                finX,        finBase + TAIL_FIN_HEIGHT, -0.02f,
                odGreen, light, 0, 0, -1);
        // Front edge
        VehicleGeometryHelper.addQuad(vc, m,
                finX - 0.8f, finBase,        -0.02f,
                finX - 0.8f, finBase,         0.02f,
                finX - 0.6f, finBase + TAIL_FIN_HEIGHT*0.8f, 0.02f,
                finX - 0.6f, finBase + TAIL_FIN_HEIGHT*0.8f, -0.02f,
                darkGray, light, -0.7f, 0.7f, 0);
        // Rear edge
        VehicleGeometryHelper.addQuad(vc, m,
                finX + 0.2f, finBase,        0.02f,
                finX + 0.2f, finBase,        -0.02f,
                finX,        finBase + TAIL_FIN_HEIGHT, -0.02f,
                finX,        finBase + TAIL_FIN_HEIGHT, 0.02f,
                darkGray, light, 0.7f, 0.7f, 0);
        // Tip cap (top)
        VehicleGeometryHelper.addQuad(vc, m,
                finX - 0.6f, finBase + TAIL_FIN_HEIGHT*0.8f, 0.02f,
                finX,        finBase + TAIL_FIN_HEIGHT, 0.02f,
                finX,        finBase + TAIL_FIN_HEIGHT, -0.02f,
                finX - 0.6f, finBase + TAIL_FIN_HEIGHT*0.8f, -0.02f,
                odGreen, light, 0, 1, 0);

        // Gearbox fairing on the fin
        VehicleGeometryHelper.renderBox(ps, vc, finX - 0.15f, finBase + TAIL_FIN_HEIGHT*0.55f, -0.14f, 0.25f, 0.20f, 0.12f, darkGray, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  HORIZONTAL STABILIZERS — near-horizontal flats
    // ═══════════════════════════════════════════════════════════
    private static void renderHorizontalStabilizers(PoseStack ps, VertexConsumer vc, int light,
                                                     TextureAtlasSprite odGreen, TextureAtlasSprite darkGray) {
        // Panels run from x 4.9 to 5.4, just ahead of the fin root.
        float stabX = TAIL_ROTOR_X - 0.3f; // Near tail rotor
        float stabY = 0.15f;
        for (int side = -1; side <= 1; side += 2) {
            // Each side spans from the centreline out to z ±0.7; min and abs give side -1 a start
            // of -0.7 and depth 0.7.
            float zBase = 0f, zTip = side * 0.7f;
            VehicleGeometryHelper.renderBox(ps, vc, stabX - 0.3f, stabY - 0.015f, Math.min(zBase, zTip), 0.5f, 0.03f, Math.abs(zTip - zBase), odGreen, light);
            // Keeps the 0.02-thick endplate inside the panel on both sides: -0.70 to -0.68, or
            // 0.68 to 0.70.
            float endplateZ = side == -1 ? zTip : zTip - 0.02f;
            VehicleGeometryHelper.renderBox(ps, vc, stabX - 0.2f, stabY - 0.10f, endplateZ, 0.3f, 0.20f, 0.02f, odGreen, light);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  COCKPIT TUB — gunner and pilot bay walls, sills and rims
    // ═══════════════════════════════════════════════════════════
    private static void renderCockpitTub(PoseStack ps, VertexConsumer vc, int light,
                                          TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron) {
        // Gunner bay
        float gFront = -5.0f;
        // The gunner bay spans x -5.0 to -2.5 between walls at z ±0.5; its side walls stand 0.36
        // high from y -0.05, and the rear 0.5 of each side is raised to y 0.4.
        float gRear = -2.5f;
        float gBot = -0.05f;
        float gTop = 0.27f;
        float gTopRear = 0.4f;
        float halfZ = 0.5f;
        float wallT = 0.04f;
        // Front bulkhead placed just ahead of gFront so its wallT thickness does not eat into the
        // bay.
        VehicleGeometryHelper.renderBox(ps, vc, gFront - wallT, gBot, -halfZ, wallT, gTop - gBot + 0.04f, halfZ * 2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gBot, -halfZ + 0.02f, 0.025f, gTop - gBot, halfZ * 2f - 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gBot, -halfZ - wallT, gRear - gFront, gTop - gBot + 0.04f, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gBot, halfZ, gRear - gFront, gTop - gBot + 0.04f, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gTop, -halfZ - wallT, gRear - gFront, 0.015f, halfZ * 2f + wallT * 2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, gRear - 0.5f, gTop, -halfZ - wallT, 0.5f, gTopRear - gTop, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gRear - 0.5f, gTop, halfZ, 0.5f, gTopRear - gTop, wallT, darkGray, light);

        // Pilot bay: low front section, taller rear section
        float pFront = -2.42f;
        // The pilot bay starts at -2.42, 0.08 behind the gunner bay end, with a low first metre to
        // y 0.4 and a tall rear from x -1.42 to -0.5 rising to y 0.7.
        float pRear = -0.5f;
        float pBot = 0.1f;
        float pTopFr = 0.4f;
        float pTopRr = 0.7f;
        VehicleGeometryHelper.renderBox(ps, vc, pFront - 0.04f, pBot, -halfZ + 0.02f, 0.025f, pTopFr - pBot, halfZ * 2f - 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront, pBot, -halfZ - wallT, 1.0f, pTopFr - pBot + 0.04f, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront, pBot, halfZ, 1.0f, pTopFr - pBot + 0.04f, wallT, darkGray, light);
        // The rear side walls take whatever length remains after the first metre, 0.92 for these
        // values, so moving pFront or pRear keeps them joined.
        VehicleGeometryHelper.renderBox(ps, vc, pFront + 1.0f, pBot, -halfZ - wallT, pRear - pFront - 1.0f, pTopRr - pBot + 0.04f, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront + 1.0f, pBot, halfZ, pRear - pFront - 1.0f, pTopRr - pBot + 0.04f, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pRear, pBot, -halfZ, wallT, pTopRr - pBot + 0.04f, halfZ * 2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront, pTopFr, -halfZ - wallT, 1.0f, 0.015f, halfZ * 2f + wallT * 2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront + 1.0f, pTopRr - 0.04f, -halfZ - wallT, pRear - pFront - 1.0f, 0.015f, halfZ * 2f + wallT * 2f, iron, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  COCKPIT FRAME — the tandem greenhouse
    //      Gunner under a steep front glacis, pilot under a raked
    //      canopy: two clearly different cockpits along one fuselage tube.
    // ═══════════════════════════════════════════════════════════
    private static void renderCockpitFrame(PoseStack ps, VertexConsumer vc, int light,
                                            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron) {
        // ── Gunner frame ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, -0.05f, -0.55f, 0.08f, 1.35f, 1.10f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.05f, -0.55f, 2.5f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.05f, 0.51f, 2.5f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, 1.10f, -0.52f, 1.9f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, 1.10f, 0.48f, 1.9f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.42f, -0.05f,-0.56f, 0.04f, 1.15f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.42f, -0.05f, 0.52f, 0.04f, 1.15f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.00f, 0.10f, -0.02f, 0.04f, 1.00f, 0.04f, darkGray, light);

        // ── Pilot frame ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.42f, 0.10f, -0.58f, 2.0f, 0.04f, 0.04f, darkGray, light);
        // Pilot side rails sit at z ±0.56, wider than the gunner rails at ±0.53, matching the
        // wider pilot canopy.
        VehicleGeometryHelper.renderBox(ps, vc, -2.42f, 0.10f, 0.54f, 2.0f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.42f, 1.30f, -0.58f, 1.92f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.42f, 1.30f, 0.54f, 1.92f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.52f, 0.10f, -0.55f, 0.04f, 1.20f, 1.10f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.30f, 0.10f, -0.62f, 0.04f, 1.20f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.30f, 0.10f, 0.58f, 0.04f, 1.20f, 0.04f, darkGray, light);

        // ── Roof spine ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, 1.10f, -0.02f, 1.9f, 0.03f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 1.10f, -0.02f, 0.10f, 0.20f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.4f, 1.30f, -0.02f, 1.9f, 0.03f, 0.04f, darkGray, light);

        // ── Rods and brackets ──
        VehicleGeometryHelper.renderBox(ps, vc, -3.30f, 0.84f, -0.012f, 0.50f, 0.025f, 0.025f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.35f, 0.78f, -0.02f, 0.06f, 0.07f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.05f, -0.42f, -0.012f, 0.35f, 0.025f, 0.025f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.75f,-0.45f, -0.02f, 0.05f, 0.06f, 0.04f, darkGray, light);

        // ── Canopy latches ──
        for (int side = -1; side <= 1; side += 2) {
            // The same z magnitudes on both sides give mirrored pairs at z ±0.62 and ±0.65.
            float latchZ1 = side == -1 ? side * 0.62f : side * 0.62f;
            VehicleGeometryHelper.renderBox(ps, vc, -3.50f, 0.35f, latchZ1, 0.10f, 0.04f, 0.04f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -1.50f, 0.50f, side * 0.65f, 0.10f, 0.04f, 0.04f, iron, light);
        }

        // ── Sill seals ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.05f, -0.06f, -0.59f, 2.55f, 0.025f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.05f, -0.06f, 0.555f, 2.55f, 0.025f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.45f, 0.09f, -0.62f, 1.98f, 0.025f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.45f, 0.09f, 0.585f, 1.98f, 0.025f, 0.035f, black, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  COCKPIT INTERIOR
    // ═══════════════════════════════════════════════════════════
    private static void renderCockpitInterior(PoseStack ps, VertexConsumer vc, int light,
                                               TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                               TextureAtlasSprite iron, TextureAtlasSprite copper, TextureAtlasSprite lightGray,
                                               TextureAtlasSprite red, TextureAtlasSprite yellow, TextureAtlasSprite white) {
        // Continuous floor pan between the gunner and pilot bays.
        VehicleGeometryHelper.renderBox(ps, vc,-4.50f, -0.30f, -0.50f, 4.0f, 0.03f, 1.0f, darkGray, light);
        // ── GUNNER seat base, pan and back ──
        VehicleGeometryHelper.renderBox(ps, vc, -3.75f, -0.27f, -0.22f, 0.40f, 0.17f, 0.44f, darkGray, light);
        // The gunner seat pan sits at y -0.10; the pilot pan below sits at 0.05, raising the rear
        // seat as the tandem layout steps up.
        VehicleGeometryHelper.renderBox(ps, vc, -3.80f, -0.10f, -0.25f, 0.50f, 0.05f, 0.50f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.30f, -0.10f, -0.22f, 0.05f, 0.50f, 0.44f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.28f, 0.35f, -0.12f, 0.04f, 0.15f, 0.24f, darkGray, light);
        // Armrests and harness straps.
        VehicleGeometryHelper.renderBox(ps, vc, -3.70f, 0.05f, -0.28f, 0.40f, 0.04f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.70f, 0.05f, 0.22f, 0.40f, 0.04f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.31f, 0.02f,-0.15f, 0.025f,0.34f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.31f, 0.02f, 0.115f,0.025f,0.34f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-3.66f, -0.03f, -0.24f, 0.32f, 0.025f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-3.66f, -0.03f, 0.205f, 0.32f, 0.025f, 0.035f, black, light);
        // Gunner instrument panel with center display
        VehicleGeometryHelper.renderBox(ps, vc, -4.50f, -0.05f, -0.40f, 0.08f, 0.45f, 0.80f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps,vc, -4.48f, 0.05f, -0.15f, 0.03f, 0.25f, 0.30f, black, light);
        // The glow box tints its sprite with an RGBA colour set per call; it sits 0.02 proud of
        // the black bezel behind it.
        VehicleGeometryHelper.renderGlowBox(ps,vc, -4.46f, 0.08f, -0.12f, 0.02f, 0.190f, 0.240f, 60, 230, 130, 255, light, white);
        VehicleGeometryHelper.renderBox(ps,vc, -4.47f, 0.03f, -0.17f, 0.02f, 0.290f, 0.340f, iron, light);
        // Sight hood in front of the display
        VehicleGeometryHelper.renderBox(ps, vc, -4.42f, 0.10f, -0.10f, 0.08f, 0.15f, 0.20f, darkGray, light);
        // Gunner side grips
        VehicleGeometryHelper.renderBox(ps,vc, -4.30f, -0.10f, -0.35f, 0.06f, 0.15f, 0.06f, black, light);
        VehicleGeometryHelper.renderBox(ps,vc, -4.28f, 0.02f, -0.34f, 0.04f, 0.04f, 0.04f, gray, light);
        VehicleGeometryHelper.renderBox(ps,vc, -4.30f, -0.10f, 0.29f, 0.06f, 0.15f, 0.06f, black, light);
        VehicleGeometryHelper.renderBox(ps,vc, -4.28f, 0.02f, 0.30f, 0.04f, 0.04f, 0.04f, gray, light);
        // Pedals and side displays
        VehicleGeometryHelper.renderBox(ps,vc, -4.25f, -0.28f, -0.22f, 0.16f, 0.035f, 0.10f, iron, light);
        VehicleGeometryHelper.renderBox(ps,vc, -4.25f, -0.28f, 0.12f, 0.16f, 0.035f, 0.10f, iron, light);
        VehicleGeometryHelper.renderBox(ps,vc, -4.48f, 0.05f, -0.38f, 0.03f, 0.15f, 0.15f, black, light);
        VehicleGeometryHelper.renderGlowBox(ps,vc, -4.47f, 0.06f, -0.37f, 0.020f, 0.130f, 0.130f, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps,vc, -4.48f, 0.05f, 0.23f, 0.03f, 0.15f, 0.15f, black, light);
        VehicleGeometryHelper.renderGlowBox(ps,vc, -4.47f, 0.06f, 0.24f, 0.020f, 0.130f, 0.130f, 70, 255, 150, 255, light, white);
        // Gunner side consoles
        VehicleGeometryHelper.renderBox(ps, vc, -4.30f, -0.15f, -0.42f, 1.5f, 0.3f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.30f, -0.15f, 0.36f, 1.5f, 0.3f, 0.06f, darkGray, light);
        // Gunner's switch panels
        for (int row = 0; row < 3; row++) {
            // A 3 by 4 grid on each console; cells alternate gray and iron by the parity of row
            // plus column, so row 0 column 0 is gray and row 0 column 1 is iron.
            for (int col = 0; col < 4; col++) {
                float bx = -4.00f + col * 0.15f, by = -0.05f + row * 0.08f;
                // Both consoles get the same pattern, at z -0.44 and 0.42, each strip 0.02 deep.
                VehicleGeometryHelper.renderBox(ps, vc, bx, by, -0.44f, 0.06f, 0.04f, 0.02f, (row+col)%2==0 ? gray : iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, bx, by, 0.42f, 0.06f, 0.04f, 0.02f, (row+col)%2==0 ? gray : iron, light);
            }
        }

        // ── PILOT seat base, pan and back ──
        VehicleGeometryHelper.renderBox(ps, vc, -1.75f, -0.27f, -0.22f, 0.40f, 0.32f, 0.44f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.80f, 0.05f, -0.25f, 0.50f, 0.05f, 0.50f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.30f, 0.05f, -0.22f, 0.05f, 0.55f, 0.44f, gray, light);
        // Headrest
        VehicleGeometryHelper.renderBox(ps, vc, -1.28f, 0.55f, -0.12f, 0.04f, 0.15f, 0.24f, darkGray, light);
        // ── Armrests and harness straps ──
        VehicleGeometryHelper.renderBox(ps, vc, -1.70f, 0.20f, -0.28f, 0.40f, 0.04f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.70f, 0.20f, 0.22f, 0.40f, 0.04f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.31f, 0.17f, -0.15f, 0.025f, 0.37f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.31f, 0.17f, 0.115f, 0.025f, 0.37f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.66f, 0.08f, -0.24f, 0.32f, 0.025f, 0.035f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.66f, 0.08f, 0.205f, 0.32f, 0.025f, 0.035f, black, light);

        // ── PILOT'S DISPLAY RACK ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.40f, 0.15f, -0.45f, 0.08f, 0.50f, 0.90f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps,vc, -2.38f, 0.25f, -0.15f, 0.03f, 0.25f, 0.30f, black, light);
        VehicleGeometryHelper.renderGlowBox(ps,vc,-2.37f, 0.26f, -0.14f, 0.020f, 0.230f, 0.280f, 120, 205, 255, 255, light, white);
        VehicleGeometryHelper.renderBox(ps,vc, -2.38f, 0.25f, -0.38f, 0.03f, 0.15f, 0.15f, black, light);
        VehicleGeometryHelper.renderGlowBox(ps,vc, -2.37f, 0.26f, -0.37f, 0.020f, 0.130f, 0.130f, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -2.38f, 0.25f, 0.23f, 0.03f, 0.15f, 0.15f, black, light);
        VehicleGeometryHelper.renderGlowBox(ps,vc, -2.37f, 0.26f, 0.24f, 0.020f, 0.130f, 0.130f, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps,vc, -2.38f, 0.50f, -0.10f, 0.03f, 0.10f, 0.20f, black, light);
        VehicleGeometryHelper.renderGlowBox(ps,vc, -2.37f, 0.51f, -0.09f, 0.020f, 0.080f, 0.180f, 255, 190, 80, 255, light, white);
        // This glow box has alpha 90, unlike the others here at 255.
        VehicleGeometryHelper.renderGlowBox(ps,vc, -2.30f, 0.56f, -0.09f, 0.025f, 0.120f, 0.180f, 130, 255, 180, 90, light, white);
        VehicleGeometryHelper.renderGlowBox(ps,vc, -2.27f, 0.65f, -0.035f, 0.030f, 0.025f, 0.070f, 120, 255, 140, 255, light, white);

        // ── PILOT'S CONTROL COLUMN ──
        ps.pushPose();
        // The stick is built upright at the local origin and leaned 5 degrees about Z by the pose,
        // so its boxes need no angled coordinates.
        ps.translate(-1.90f, -0.15f, 0f); ps.mulPose(Axis.ZP.rotationDegrees(5f));
        VehicleGeometryHelper.renderBox(ps, vc, 0f, 0f, -0.02f, 0.04f, 0.40f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.02f, 0.35f, -0.04f, 0.08f, 0.08f, 0.08f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.06f, 0.38f, -0.01f, 0.03f, 0.03f, 0.02f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0f, 0.43f, -0.015f, 0.04f, 0.02f, 0.03f, gray, light);
        ps.popPose();

        // ── COLLECTIVE LEVER ──
        ps.pushPose();
        // The collective tilts -15 degrees about Z and then 10 degrees about X; the pushPose keeps
        // the tilt from leaking into the parts that follow.
        ps.translate(-1.50f, -0.10f, -0.35f); ps.mulPose(Axis.ZP.rotationDegrees(-15f)); ps.mulPose(Axis.XP.rotationDegrees(10f));
        VehicleGeometryHelper.renderBox(ps, vc, 0f, 0f, 0f, 0.04f, 0.35f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.03f, 0.30f, -0.02f, 0.10f, 0.06f, 0.08f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.04f, 0.28f, -0.03f, 0.12f, 0.03f, 0.10f, darkGray, light);
        ps.popPose();

        // ── PILOT RUDDER PEDALS ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.20f, -0.27f, -0.20f, 0.15f, 0.04f, 0.10f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.20f, -0.27f, 0.10f, 0.15f, 0.04f, 0.10f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.15f, -0.28f, -0.15f, 0.05f, 0.01f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.15f, -0.28f, 0.13f, 0.05f, 0.01f, 0.02f, iron, light);

        // ── PILOT SIDE CONSOLES ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.20f, 0.00f, -0.47f, 1.50f, 0.30f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.20f, 0.00f, 0.41f, 1.50f, 0.30f, 0.06f, darkGray, light);
        // A 2 by 5 grid per side; columns 0 and 3 (col % 3 == 0) are yellow, the rest gray.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 5; col++) {
                float bx = -2.00f + col * 0.12f, by = 0.10f + row * 0.08f;
                VehicleGeometryHelper.renderBox(ps, vc, bx, by, -0.49f, 0.05f, 0.04f, 0.02f, col%3==0 ? yellow : gray, light);
                VehicleGeometryHelper.renderBox(ps, vc, bx, by, 0.47f, 0.05f, 0.04f, 0.02f, col%3==0 ? yellow : gray, light);
            }
        }

        // ── OVERHEAD PANEL ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.30f, 0.82f, -0.40f, 1.80f, 0.03f, 0.80f, darkGray, light);
        // Eight strips from x -2.10 to -0.70 at 0.20 spacing.
        for (int i = 0; i < 8; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, -2.10f + i * 0.20f, 0.85f, -0.30f, 0.06f, 0.02f, 0.60f, white, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc,-0.80f, 0.82f, -0.15f, 0.30f, 0.03f, 0.30f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.70f, 0.85f, -0.05f, 0.08f, 0.02f, 0.10f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.55f, 0.85f, -0.05f, 0.08f, 0.02f, 0.10f, red, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  TADS / PNVS SENSOR TURRETS
    // ═══════════════════════════════════════════════════════════
    private static void renderTADSPNVS(PoseStack ps, VertexConsumer vc, int light,
                                        TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite lightGray) {
        // ── TADS (Target Acquisition & Designation Sight) — forward underchin ──
        ps.pushPose();
        // Every TADS part below is placed relative to (-5.5, 0, 0) until the matching popPose.
        ps.translate(TADS_X, TADS_Y, 0f);
        // TADS housing
        VehicleGeometryHelper.renderBox(ps, vc, 0.10f, -0.10f, -0.16f, 0.18f, 0.20f, 0.32f, iron, light);
        // Corner bolts
        VehicleGeometryHelper.renderBox(ps, vc, 0.25f, -0.08f, -0.14f, 0.02f, 0.02f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25f, -0.08f, 0.12f, 0.02f, 0.02f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25f, 0.06f, -0.14f, 0.02f, 0.02f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25f, 0.06f, 0.12f, 0.02f, 0.02f, 0.02f, darkGray, light);
        // Azimuth base
        ps.pushPose();
        // The azimuth base and ring are both offset 0.05 along x and stack at y -0.18 and -0.08.
        ps.translate(0.05f, -0.18f, 0f);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.16f, 0.10f, darkGray, light);
        ps.popPose();
        // Azimuth ring
        ps.pushPose();
        ps.translate(0.05f, -0.08f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_SEGMENTS, 0.165f, 0.02f, iron, light);
        ps.popPose();
        // Side mounting cheeks
        for (int sZ = -1; sZ <= 1; sZ += 2) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.12f, -0.08f, sZ*0.16f - 0.025f, 0.20f, 0.16f, 0.05f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.04f, -0.03f, sZ*0.21f - 0.015f, 0.04f, 0.06f, 0.03f, darkGray, light);
        }
        ps.pushPose();
        ps.translate(-0.04f, 0f, 0f);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, CYL_SEGMENTS, 0.16f, 0.22f, darkGray, light);
        ps.popPose();
        // Sensor face with optical windows
        VehicleGeometryHelper.renderBox(ps, vc,-0.27f, -0.13f, -0.14f, 0.03f, 0.26f, 0.28f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.285f, -0.08f, -0.13f, 0.012f, 0.11f, 0.10f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.287f, -0.07f, -0.12f, 0.005f, 0.09f, 0.08f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.285f, -0.06f, 0.04f, 0.012f, 0.08f, 0.08f, lightGray, light);
        // The small lens cylinder is built along Z, and the 90 degree Y turn maps local +Z onto
        // +X, so its axis points along the look direction.
        ps.pushPose();
        ps.translate(-0.285f, -0.05f, -0.02f);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 12, 0.022f, 0.012f, lightGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.29f, -0.07f, -0.04f, 0.01f, 0.05f, 0.05f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.27f, 0.13f, -0.14f, 0.04f, 0.025f, 0.28f, iron, light);
        ps.popPose();

        // ── PNVS (Pilot's Night Vision Sensor) — above TADS ──
        ps.pushPose();
        // PNVS parts are placed relative to (-5.3, 0.7, 0), above and slightly behind the TADS
        // origin.
        ps.translate(PNVS_X, PNVS_Y, 0f);
        // PNVS housing
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f, -0.10f, -0.10f, 0.12f, 0.20f, 0.20f, iron, light);
        ps.pushPose();
        ps.translate(0f, -0.14f, 0f);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 12, 0.10f, 0.06f, darkGray, light);
        ps.popPose();
        // Side mounting cheeks
        for (int sZ = -1; sZ <= 1; sZ += 2) {
            VehicleGeometryHelper.renderBox(ps, vc,-0.08f, -0.06f, sZ*0.10f-0.02f, 0.16f, 0.12f, 0.04f, iron, light);
        }
        // PNVS sensor barrel
        ps.pushPose();
        ps.translate(-0.04f, 0, 0f);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 14, 0.10f, 0.16f, darkGray, light);
        ps.popPose();
        // PNVS sensor lens
        VehicleGeometryHelper.renderBox(ps, vc,-0.21f, -0.08f, -0.08f, 0.03f, 0.16f, 0.16f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.222f, -0.05f, -0.05f, 0.012f, 0.10f, 0.10f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.225f, -0.04f, -0.04f, 0.005f, 0.08f, 0.08f, black, light);
        ps.popPose();
    }

    private static void renderFuselageDetails(PoseStack ps, VertexConsumer vc, int light,
                                               TextureAtlasSprite odGreen, TextureAtlasSprite darkGreen, TextureAtlasSprite darkGray,
                                               TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite copper,
                                               TextureAtlasSprite red, TextureAtlasSprite white, TextureAtlasSprite yellow) {
        // ── Longitudinal panel seams ──
        for (int side = -1; side <= 1; side += 2) {
            // Two seams per side run from x -4.5 to 0.5, at z ±0.58 low and ±0.55 higher up.
            VehicleGeometryHelper.renderBox(ps, vc,-4.5f, 0.0f, side*0.58f, 5.0f, 0.01f, 0.01f, darkGreen, light);
            VehicleGeometryHelper.renderBox(ps, vc,-4.5f, 0.3f, side*0.55f, 5.0f, 0.01f, 0.01f, darkGreen, light);
        }
        // Vertical panel joints
        for (float x = -3.5f; x <= 0.5f; x += 1.0f) {
            // The float loop visits x -3.5, -2.5, -1.5, -0.5 and 0.5; steps of 1.0 from a half are
            // exact in binary, so the 0.5 end passes the <= test.
            for (int side = -1; side <= 1; side += 2) {
                VehicleGeometryHelper.renderBox(ps, vc, x, -0.3f, side*0.57f, 0.01f, 0.60f, 0.01f, darkGreen, light);
            }
        }

        // ── ENGINE BAY DOORS ──
        VehicleGeometryHelper.renderBox(ps, vc,-0.8f, 0.6f, -0.72f, 1.0f, 0.50f, 0.02f, iron, light);
        // Handles on each door sit 0.02 further out than the door plate, at z -0.74 and 0.72.
        VehicleGeometryHelper.renderBox(ps, vc,-0.4f, 0.8f, -0.74f, 0.1f, 0.05f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.8f, 0.6f, 0.70f, 1.0f, 0.50f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc,-0.4f, 0.8f, 0.72f, 0.1f, 0.05f, 0.02f, iron, light);

        // ── BELLY PLATE AND TAIL ANTENNAS ──
        VehicleGeometryHelper.renderBox(ps, vc,-4.0f, -0.43f, -0.55f, 0.8f, 0.02f, 0.3f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.32f, -0.01f, 0.02f, 0.35f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.5f, -0.20f, -0.01f, 0.02f, 0.25f, 0.02f, iron, light);

        // ── OBSTACLE LIGHTS ──
        VehicleGeometryHelper.renderBox(ps, vc,-0.30f, 0.93f, -0.04f, 0.08f, 0.03f, 0.08f, white, light);  // Mast top
        VehicleGeometryHelper.renderBox(ps, vc,-2.0f, -0.48f, -0.04f, 0.08f, 0.02f, 0.08f, black, light); // Belly

        // ── STROBE/NAV LIGHTS ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.0f, 0.2f, -1.9699999f, 0.05f, 0.03f, 0.03f, 255, 0, 0, 255, light, red);
        // The two side lights sit near the stub wing tips, mirrored: z -1.97 to -1.94 and 1.94 to
        // 1.97.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.0f, 0.2f, 1.9399999f, 0.05f, 0.03f, 0.03f, 0, 255, 0, 255, light, white);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 5.95f, 0.12f, -0.02f, 0.04f, 0.04f, 0.04f, 255, 255, 255, 255, light, white);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 4.0f, 0.3f, -0.02f, 0.04f, 0.04f, 0.04f, 255, 0, 0, 255, light, red);

        // ── FORMATION LIGHTS ──
        for (int side = -1; side <= 1; side += 2) {
            // Three lights per side at x -3.0, -1.5 and 0.0; 1.5 is exact in float, so the loop
            // ends on 0.0.
            for (float x = -3.0f; x <= 0.0f; x += 1.5f) {
                VehicleGeometryHelper.renderGlowBox(ps, vc, x, 0.0f, side*0.63f, 0.05f, 0.03f, 0.02f, 50, 100, 50, 200, light, odGreen);
            }
        }

        // ── NOSE PROBE ──
        VehicleGeometryHelper.renderBox(ps, vc,-7.85f, 0.05f, -0.01f, 0.4f, 0.015f, 0.015f, iron, light);

        // ── SIDE ANTENNA TRAY ──
        VehicleGeometryHelper.renderBox(ps, vc, 1.5f, 0.5f, -0.60f, 0.15f, 0.10f, 0.05f, black, light);

        // ── CHIN ATTACHMENT ──
        VehicleGeometryHelper.renderBox(ps, vc,-5.2f, -0.35f, 0.0f, 0.08f, 0.06f, 0.06f, iron, light);

        // ── TAIL ROTOR GEAR BOX ──
        VehicleGeometryHelper.renderBox(ps, vc, 5.5f, -0.1f, 0.0f, 0.08f, 0.06f, 0.06f, iron, light);

        // ── Foot-steps and handholds ──
        for (int side = -1; side <= 1; side += 2) {
            // Subtracting the 0.10 depth on side -1 mirrors the step: -0.72 to -0.62 on one side,
            // 0.62 to 0.72 on the other.
            float stepZ1 = side == -1 ? side * 0.62f - 0.10f : side * 0.62f;
            VehicleGeometryHelper.renderBox(ps, vc,-3.8f, -0.4f, stepZ1, 0.2f, 0.02f, 0.1f, iron, light);
            float stepZ2 = side == -1 ? side * 0.65f - 0.10f : side * 0.65f;
            VehicleGeometryHelper.renderBox(ps, vc,-1.8f, -0.3f, stepZ2, 0.2f, 0.02f, 0.1f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc,-3.6f, 0.5f, side*0.63f, 0.03f, 0.15f, 0.03f, iron, light);
        }

        // ── COUNTERMEASURE DISPENSERS ──
        for (int side = -1; side <= 1; side += 2) {
            // The same mirroring gives housings at -0.63 to -0.55 and 0.55 to 0.63, and tubes at
            // ±0.62 to ±0.64 in x steps of 0.08.
            float dispZ = side == -1 ? side * 0.55f - 0.08f : side * 0.55f;
            VehicleGeometryHelper.renderBox(ps, vc, 1.0f, -0.2f, dispZ, 0.3f, 0.15f, 0.08f, darkGray, light);
            for (int row = 0; row < 3; row++) {
                float tubeZ = side == -1 ? side * 0.62f - 0.02f : side * 0.62f;
                VehicleGeometryHelper.renderBox(ps, vc, 1.02f + row * 0.08f, -0.17f, tubeZ, 0.05f, 0.10f, 0.02f, black, light);
            }
        }

        // ── STATIC DISCHARGE WIRE ──
        VehicleGeometryHelper.renderBox(ps, vc, 1.15f, 1.3f, -0.01f, 0.02f, 0.10f, 0.02f, copper, light);

        // ── BELLY PANEL ──
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, -0.48f, -0.10f, 0.2f, 0.02f, 0.2f, darkGray, light);

        // ── TAIL BOOM STRAP ──
        VehicleGeometryHelper.renderBox(ps, vc,4.5f, -0.1f, 0.18f, 0.25f, 0.02f, 0.02f, iron, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  SURVIVABILITY SUITE — sensors and warning receivers
    // ═══════════════════════════════════════════════════════════
    private static void renderSurvivabilitySuite(PoseStack ps, VertexConsumer vc, int light,
                                            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron) {
        ps.pushPose();
        ps.translate(-0.3f, 1.05f, 0f);
        // A six-segment cylinder, so the radome reads as a hexagon, topped by a flat cap plate.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.100f, 0.150f, black, light);
        VehicleGeometryHelper.renderBox(ps,vc, -0.08f, 0.15f, -0.08f, 0.16f, 0.02f, 0.16f, darkGray, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps,vc, -5.4f, 0.55f, -0.37f, 0.05f, 0.05f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps,vc, -5.4f, 0.55f, 0.33f, 0.05f, 0.05f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps,vc, 5.5f, 0.4f, -0.17f, 0.05f, 0.05f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps,vc, 5.5f, 0.4f, 0.13f, 0.05f, 0.05f, 0.04f, darkGray, light);

        ps.pushPose();
        ps.translate(-4.2f, -0.4f, -0.3f);
        // An eight-segment cylinder laid along Z from z -0.3, with the two straps below spanning
        // the same 0.64 width.
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.6f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps,vc, -4.25f, -0.62f, -0.32f, 0.10f, 0.04f, 0.64f, iron, light);
        VehicleGeometryHelper.renderBox(ps,vc, -3.85f, -0.62f, -0.32f, 0.10f, 0.04f, 0.64f, iron, light);
    }

    // ═══════════════════════════════════════════════════════════
    //  MAIN ROTOR — wasp wings
    // ═══════════════════════════════════════════════════════════
    private static void renderMainRotor(PoseStack ps, VertexConsumer vc, int light,
                                        TextureAtlasSprite odGreen, TextureAtlasSprite darkGray,
                                        TextureAtlasSprite iron, TextureAtlasSprite white,
                                        float rotorAngle, float rotorSpeed) {
        // Slow rotor: four flapping wings. Fast rotor: cached blur rings.
        ensureWaspCacheBuilt();
        float mastTopY = 2.35f;
        ps.pushPose();
        ps.translate(-0.5f, mastTopY, 0f);

        // ── HUB (shared cached) ──
        cachedWingRoot.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // The hub is drawn above before this rotation, so it stays still while wings or blur turn
        // with rotorAngle.
        ps.mulPose(Axis.YP.rotationDegrees(rotorAngle));
        // Below 0.8 the four animated wings are drawn; at 0.8 and above a single cached blur mesh
        // replaces them.
        if (rotorSpeed < 0.8f || rotorSpeed == 0f)
            for (int w = 0; w < 4; w++) {
                ps.pushPose();
                // Wings sit a quarter turn apart; their phases also differ by 90 degrees, which
                // times 4 is a full cycle, so all four flap and feather in step.
                ps.mulPose(Axis.YP.rotationDegrees(w * 90));
                // Degrees to radians: rotorAngle 90 with w 0 gives a phase of π/2, and 4 times
                // that is 2π, so flap is 0 and feather is at its maximum.
                float phase = (rotorAngle + w * 90f) * 0.0174533f;
                float drive = Math.max(0.25f, rotorSpeed); // parked wings still move slightly
                // Amplitudes scale with drive: a parked rotor (drive 0.25) flaps up to 5.5 degrees
                // and feathers up to 8.5 degrees, while a speed of 0.7 reaches 15.4 and 23.8.
                float flap = Mth.sin(phase * 4f) * 22f * drive;
                float feather = Mth.cos(phase * 4f) * 34f * drive;
                // Pose order means each vertex gets the feather twist about X first, then the -6
                // degree coning plus flap about Z.
                ps.mulPose(Axis.ZP.rotationDegrees(-6f - flap));   // coning/flapping
                ps.mulPose(Axis.XP.rotationDegrees(feather));      // feather twist
                cachedWing.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
                ps.popPose();
            }
        else
            cachedWingBlur.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    // ═══════════════════════════════════════════════════════════
    //  TAIL ROTOR — swaying sting
    // ═══════════════════════════════════════════════════════════
    private static void renderTailRotor(PoseStack ps, VertexConsumer vc, int light,
                                        TextureAtlasSprite darkGray,
                                        TextureAtlasSprite iron, float rotorAngle) {
        // The sting pivots at (TAIL_ROTOR_X, 0.55), so it moves with the fin if that constant
        // changes.
        ensureWaspCacheBuilt();
        ps.pushPose();
        ps.translate(TAIL_ROTOR_X, 0.55f, 0f);
        // Mth.sin takes radians, so the yaw sway is ±9 degrees and repeats every 2π/0.05, about
        // 126 units of tail rotor angle.
        ps.mulPose(Axis.YP.rotationDegrees(Mth.sin(rotorAngle * 0.05f) * 9f));
        // A second sway about Z of ±5 degrees with a slightly longer period, about 157 units, so
        // the two motions drift in and out of step.
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.cos(rotorAngle * 0.04f) * 5f));
        cachedSting.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    // ═══════════════════════════════════════════════════════════
    //  LONGBOW RADAR — swaying antennae
    // ═══════════════════════════════════════════════════════════
    private static void renderLongbowRadar(PoseStack ps, VertexConsumer vc, int light,
                                           TextureAtlasSprite white, TextureAtlasSprite darkGray,
                                           TextureAtlasSprite iron, float longbowAngle) {
        ensureWaspCacheBuilt();
        ps.pushPose();
        ps.translate(-0.5f, 2.05f, 0f);
        // The antennae sit on the mast axis at y 2.05 and sway ±14 degrees, one full swing per
        // about 314 units of radar angle.
        ps.mulPose(Axis.YP.rotationDegrees(Mth.sin(longbowAngle * 0.02f) * 14f));
        cachedAntennae.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    // ═══════════════════════════════════════════════════════════
    //  CHAIN GUN TURRET — mandibles, shut while firing
    // ═══════════════════════════════════════════════════════════
    private static void renderChainGunTurret(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                              TextureAtlasSprite iron, float gunYaw, float gunPitch,
                                              float barrelAngle, boolean firing) {
        ensureWaspCacheBuilt();
        ps.pushPose();
        ps.translate(-2.6f, -0.35f, 0f);
        // The turret pivots at x -2.6, y -0.35 under the cockpit; yaw turns it about Y and pitch
        // then tilts it about Z in the yawed frame.
        ps.mulPose(Axis.YP.rotationDegrees(gunYaw));
        ps.mulPose(Axis.ZP.rotationDegrees(gunPitch));
        (firing ? cachedJawsShut : cachedJawsOpen).renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    private static void renderMuzzleFlash(PoseStack ps, VertexConsumer vc, float xExit, float size) {
        // Layered flash: bright core + elongated lance + cross-spark quads, all full-bright.
        TextureAtlasSprite flash = getSprite("block/honeycomb_block");
        // Every flash part is lit with FB instead of an entity light value.
        int FB = 0xF000F0;
        Matrix4f m = ps.last().pose();
        // Hot core
        float cHalf = 0.07f * size;
        // A cube 0.14 × size across, centred 0.02 behind xExit.
        VehicleGeometryHelper.renderGlowBox(ps, vc, xExit - 0.02f - cHalf,
                -cHalf, -cHalf, 2*cHalf, 2*cHalf, 2*cHalf, 255, 205, 110, 210, FB, flash);
        // Elongated lance along the travel axis
        float lHalf = 0.035f * size, lLen = 0.30f * size;
        // The lance runs from xExit back by 0.30 × size and is 0.07 × size thick; with size 1 it
        // covers xExit - 0.30 to xExit.
        VehicleGeometryHelper.renderGlowBox(ps, vc, xExit - lLen,
                -lHalf, -lHalf, lLen, 2*lHalf, 2*lHalf, 255, 240, 190, 170, FB, flash);
        // Cross-spark quads — perpendicular planes for 3D volume
        float sR = 0.16f * size, sT = 0.03f * size;
        // Both crossed blades lie in the plane x = xExit - 0.015, each 0.32 × size long and 0.06 ×
        // size wide, facing -X.
        float xf = xExit - 0.015f;
        // Tall blade (long along Y)
        VehicleGeometryHelper.addColorQuad(vc, m, xf, -sR, -sT, xf, -sR, sT, xf, sR, sT, xf, sR, -sT, 255, 235, 160, 150, flash, FB, -1, 0, 0);
        // Wide blade (long along Z) — perpendicular to above
        VehicleGeometryHelper.addColorQuad(vc, m, xf, -sT, -sR, xf, -sT, sR, xf, sT, sR, xf, sT, -sR, 255, 235, 160, 150, flash, FB, -1, 0, 0);
    }

    // ═══════════════════════════════════════════════════════════
    //  LANDING GEAR — folds up as gearProgress drops
    // ═══════════════════════════════════════════════════════════
    private static void renderLandingGear(PoseStack ps, VertexConsumer vc, int light,
                                           TextureAtlasSprite iron, TextureAtlasSprite black,
                                           TextureAtlasSprite darkGray, float gearProgress) {
        // Below 1 percent the gear is treated as fully retracted and nothing is drawn, main or
        // tail.
        if (gearProgress < 0.01f) return;

        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            ps.translate(MAIN_GEAR_X, -0.4f, MAIN_GEAR_Z * side);
            // The fold angle is (1 - gearProgress) × 90: 0 degrees when down, 45 at 0.5; the strut
            // end at (0, -0.8) swings aft toward +x as the angle grows.
            ps.mulPose(Axis.ZP.rotationDegrees((1f - gearProgress) * 90f));

            // Main strut
            VehicleGeometryHelper.renderBox(ps, vc,-0.03f, -GEAR_STRUT_LENGTH, -0.03f, 0.06f, GEAR_STRUT_LENGTH, 0.06f, iron, light);

            // Axle block
            float wheelY = -GEAR_STRUT_LENGTH;
            // The axle block and brake sit at the strut end; wheelY also places the wheel pose
            // below.
            VehicleGeometryHelper.renderBox(ps, vc,-0.04f, wheelY - 0.02f, -0.06f, 0.08f, 0.04f, 0.12f, iron, light);

            // Wheel assembly
            ps.pushPose();
            ps.translate(0, wheelY, 0);
            ps.mulPose(Axis.XP.rotationDegrees(90f));
            VehicleGeometryHelper.renderCylinderX(ps, vc, 8, WHEEL_RADIUS, 0.10f, black, light);
            ps.popPose();

            // Brake assembly
            VehicleGeometryHelper.renderBox(ps, vc, 0.03f, wheelY - 0.05f, -0.02f, 0.04f, 0.04f, 0.04f, darkGray, light);

            ps.popPose();
        }

        // Tail gear
        ps.pushPose();
        // The tail wheel pivots at x 5.6 with a 0.4 strut and folds through the same angle as the
        // main gear.
        ps.translate(TAIL_GEAR_X, -0.12f, 0f);
        ps.mulPose(Axis.ZP.rotationDegrees((1f - gearProgress) * 90f));
        float tailStrutLen = 0.4f;
        VehicleGeometryHelper.renderBox(ps, vc,-0.02f, -tailStrutLen, -0.02f, 0.04f, tailStrutLen, 0.04f, iron, light);
        ps.pushPose();
        ps.translate(0, -tailStrutLen, 0);
        ps.mulPose(Axis.XP.rotationDegrees(90f));
        VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.08f, 0.05f, black, light);
        ps.popPose();
        ps.popPose();
    }

    // ═══════════════════════════════════════════════════════════
    //  WEAPONS ON PYLONS — loaded stores drain as ammo drains,
    //  so the racks visibly empty between rearms.
    // ═══════════════════════════════════════════════════════════
    private static void renderWeaponsOnPylons(PoseStack ps, VertexConsumer vc, int light,
                                               TextureAtlasSprite green, TextureAtlasSprite darkGray,
                                               TextureAtlasSprite iron, TextureAtlasSprite black,
                                               TextureAtlasSprite white, TextureAtlasSprite copper,
                                               int venomCount, int stingCount) {
        // Missile racks: two racks of four per side, 16 missiles in total.
        for (int side = -1; side <= 1; side += 2) {
            float pylonZ = side * 0.95f;
            // Venom rounds map to eight slots per side; 13 left means 3 fired, leaving 6 on the
            // left and 7 on the right.
            int loadedMissiles = loadedAlternating(venomCount, 16, 8, side);
            // Rails bracketing the rack, and the hanger strut.
            VehicleGeometryHelper.renderBox(ps, vc,-1.02f, -0.13000001f, pylonZ - 0.18f,
                    1.36f, 0.018f, 0.025f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc,-1.02f, -0.13000001f, pylonZ + 0.155f,
                    1.36f, 0.018f, 0.025f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc,-0.44f, -0.46000004f, pylonZ - 0.025f,
                    0.08f, 0.34f, 0.05f, darkGray, light);

            for (int slot = 0; slot < 8; slot++) {
                // Slots at or beyond the loaded count are skipped, so the highest slots empty
                // first: slot 7, in the rear rack's lower row, goes first.
                if (slot >= loadedMissiles) continue;
                // Slots 0 to 3 form the forward rack and 4 to 7 the rear rack; within each, a 2 by
                // 2 grid of row and column.
                int rack = slot / 4;
                int rackSlot = slot % 4;
                int row = rackSlot / 2;
                int col = rackSlot % 2;
                // Rack noses sit at x -1.14 and -0.36, 0.78 apart.
                float noseX = -1.14f + rack * 0.78f;
                // Row 0 hangs at y -0.22 and row 1 at -0.40; columns sit 0.11 either side of the
                // pylon.
                float my = -0.21999998f - row * 0.18f;

                float mz = pylonZ - 0.11f + col * 0.22f;
                // Missile body, nose cone, tail cap, body band and cruciform fins.
                ps.pushPose();
                // Body, nose cap, tail cap and band are each placed by offsets from noseX: body at
                // +0.70, cap at 0, tail at +0.74, band at +0.30.
                ps.translate(noseX + 0.70f, my, mz);
                VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.055f, 0.70f, green, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(noseX, my, mz);
                VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 10, 0.05f, 0.10f, darkGray, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(noseX + 0.74f, my, mz);
                VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 8, 0.045f, 0.04f, black, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(noseX + 0.30f, my, mz);
                VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.058f, 0.025f, iron, light);
                ps.popPose();
                float finChord = 0.16f;
                float finRoot = 0.055f;
                float finTip = 0.14f;
                float finThk = 0.008f;
                float finX = noseX + 0.5f;
                // Four fins 0.16 long, starting 0.5 behind the nose, each reaching 0.055 to 0.14
                // from the missile axis: above, below and on both z sides.
                VehicleGeometryHelper.renderBox(ps, vc, finX, my + finRoot, mz - finThk * 0.5f,
                        finChord, finTip - finRoot, finThk, darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, finX, my - finTip, mz - finThk * 0.5f,
                        finChord, finTip - finRoot, finThk, darkGray, light);
                // For the side fins the thin dimension moves to y and the span to z.
                VehicleGeometryHelper.renderBox(ps, vc, finX, my - finThk * 0.5f, mz + finRoot,
                        finChord, finThk, finTip - finRoot, darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, finX, my - finThk * 0.5f, mz - finTip,
                        finChord, finThk, finTip - finRoot, darkGray, light);
            }
        }

        // ── WING TIPS: rocket pods, 19 tubes each.
        for (int side = -1; side <= 1; side += 2) {
            // Pods hang at z ±1.70, under the outer pylons of renderPylonMounts.
            float podZ = side * 1.70f;
            float podCenterY = -0.14999999f;
            ps.pushPose();
            ps.translate(0.85f, podCenterY, podZ);
            // The body runs 2.35 from x 0.85 with the muzzle face at -1.46 and tubes at -1.52, at
            // the forward end.
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 16, 0.22f, 2.35f, darkGray, light);
            ps.popPose();
            // Muzzle face
            ps.pushPose();
            ps.translate(-1.46f, podCenterY, podZ);
            VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.225f, 0.06f, iron, light);
            ps.popPose();
            // Rear ring
            ps.pushPose();
            ps.translate(0.90f, podCenterY, podZ);
            VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.23f, 0.05f, black, light);
            ps.popPose();
            // Suspension lugs.
            VehicleGeometryHelper.renderBox(ps, vc,-0.50f, podCenterY + 0.22f, podZ - 0.03f,
                    0.30f, 0.04f, 0.06f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.30f, podCenterY + 0.22f, podZ - 0.03f,
                    0.30f, 0.04f, 0.06f, iron, light);

            // Sides empty alternately, left first; center tube, then inner and outer rings.
            int podRockets = loadedAlternating(stingCount, 38, 19, side);
            float tubeCenterY = -0.14999999f;
            int drawn = 0;
            // The centre tube is position 0, drawn whenever at least one rocket remains on this
            // side.
            if (drawn < podRockets) {
                VehicleGeometryHelper.renderBox(ps, vc, -1.52f, tubeCenterY - 0.025f,
                        podZ - 0.025f, 0.06f, 0.05f, 0.05f, iron, light);
                drawn++;
            }
            // Both t and drawn advance together, and the loop also stops once drawn reaches
            // podRockets, so a partly full pod stops mid-ring.
            for (int t = 0; t < 6 && drawn < podRockets; t++, drawn++) {
                // Inner ring at 60 degree steps on radius 0.07; t 0 sits straight above the pod
                // axis, since y uses cos and z uses sin.
                float angle = (float) (t * Math.PI / 3);
                float ty = tubeCenterY + 0.07f * (float) Math.cos(angle);
                float tz = podZ + 0.07f * (float) Math.sin(angle);
                VehicleGeometryHelper.renderBox(ps, vc, -1.52f, ty - 0.022f, tz - 0.022f,
                        0.06f, 0.044f, 0.044f, iron, light);
            }
            // Outer ring of 12 on radius 0.14 at 30 degree steps, filled only after all 6 inner
            // tubes are drawn.
            for (int t = 0; t < 12 && drawn < podRockets; t++, drawn++) {
                float angle = (float) (t * Math.PI / 6);
                float ty = tubeCenterY + 0.14f * (float) Math.cos(angle);
                float tz = podZ + 0.14f * (float) Math.sin(angle);
                VehicleGeometryHelper.renderBox(ps, vc, -1.52f, ty - 0.022f, tz - 0.022f,
                        0.06f, 0.044f, 0.044f, iron, light);
            }
            // Pylon link block
            VehicleGeometryHelper.renderBox(ps, vc,-0.40f, 0f, podZ - 0.03f, 0.15f, 0.15f, 0.06f, darkGray, light);
        }
    }

    /**
     * Splits a shared remaining count across two sides fired alternately, left first, and returns
     * how many remain on the given side.
     */
    private static int loadedAlternating(int remaining, int maxTotal, int capacityPerSide, int side) {
        // Clamping first means counts above maxTotal read as full and negative counts read as
        // empty: remaining 40 with max 16 fires 0.
        int fired = maxTotal - Mth.clamp(remaining, 0, maxTotal);
        // The left side takes the odd shots: 1 fired gives left 1, right 0; 2 gives 1 and 1; 3
        // gives 2 and 1.
        int firedLeft = (fired + 1) / 2;
        int firedRight = fired / 2;
        int sideFired = side == -1 ? firedLeft : firedRight;
        // The final clamp bounds the result to 0 to capacity even if maxTotal exceeds twice the
        // capacity.
        return Mth.clamp(capacityPerSide - sideFired, 0, capacityPerSide);
    }


    // ═══════════════════════════════════════════════════════════
    //  CANOPY GLASS — flat faceted panes.
    // ═══════════════════════════════════════════════════════════
    private static void renderCanopyGlass(PoseStack ps, VertexConsumer vc, int light,
                                               TextureAtlasSprite glass, TextureAtlasSprite darkGray,
                                               float canopyProgress) {
        // Quads write through this matrix, so it must be read again after any pose change; the
        // boxes below use ps directly.
        Matrix4f m = ps.last().pose();

        // When opening, the whole canopy rotates about the hinge so panes,
        // rails and mullions move as one piece.
        if (canopyProgress > 0.01f) {
            // Opened only when the canopy is open; the closing popPose uses the same test so push
            // and pop stay paired.
            ps.pushPose();
            ps.translate(-2.50f, 0.60f, 0f);
            // Translate to the hinge, rotate, translate back: the pivot is (-2.5, 0.6). At full
            // open, -45 degrees lifts the gunner front corner at (-5.0, 0.3) to about (-4.48,
            // 2.16).
            ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 45f));
            ps.translate(2.50f, -0.60f, 0f);
            // Refreshed so the quads below follow the rotation along with the rails drawn through
            // ps.
            m = ps.last().pose();
        }

        // ── GUNNER CANOPY ──
        VehicleGeometryHelper.addQuad(vc, m, -5.0f, -0.05f, -0.06f, -2.5f, -0.05f, -0.45f, -2.5f, 1.10f, -0.42f, -5.0f, 0.30f, -0.05f, glass, light, -0.4f, 0.6f, -0.7f);
        VehicleGeometryHelper.addQuad(vc, m, -2.5f, -0.05f, 0.45f, -5.0f, -0.05f, 0.06f, -5.0f, 0.30f, 0.05f, -2.5f, 1.10f, 0.42f, glass, light, -0.4f, 0.6f, 0.7f);
        VehicleGeometryHelper.addQuad(vc, m, -5.0f, 0.30f, -0.05f, -2.5f, 1.10f, -0.42f, -2.5f, 1.10f, 0f, -5.0f, 0.30f, 0f, glass, light, -0.3f, 0.9f, 0f);
        VehicleGeometryHelper.addQuad(vc, m, -5.0f, 0.30f, 0f, -2.5f, 1.10f, 0f, -2.5f, 1.10f, 0.42f, -5.0f, 0.30f, 0.05f, glass, light, -0.3f, 0.9f, 0f);
        VehicleGeometryHelper.addQuad(vc, m, -5.0f, -0.05f, -0.06f, -5.0f, -0.05f,  0.06f, -5.0f, 0.30f, 0.05f, -5.0f, 0.30f, -0.05f, glass, light, -1.0f, 0.0f, 0.0f);

        // ── PILOT CANOPY (0.10 ≤ y ≤ 1.30) ──
        VehicleGeometryHelper.addQuad(vc, m, -2.42f, 0.10f, -0.45f, -1.50f, 0.10f, -0.52f, -1.50f, 1.30f, -0.50f, -2.42f, 1.30f, -0.45f, glass, light, 0f, 0f, -1f);
        // The pilot glazing spans x -2.42 to -0.50, with a slight outward bow at x -1.50 (z ±0.52
        // at the sill) and a rear pane whose lower edge rises to y 0.48.
        VehicleGeometryHelper.addQuad(vc, m, -1.50f, 0.10f, -0.52f, -0.50f, 0.48f, -0.48f, -0.50f, 1.30f, -0.45f, -1.50f, 1.30f, -0.50f, glass, light, 0f, 0f, -1f);
        VehicleGeometryHelper.addQuad(vc, m, -2.42f, 0.10f,  0.45f, -2.42f, 1.30f, 0.45f, -1.50f, 1.30f, 0.50f, -1.50f, 0.10f, 0.52f, glass, light, 0f, 0f, 1f);
        VehicleGeometryHelper.addQuad(vc, m, -1.50f, 0.10f, 0.52f, -1.50f, 1.30f, 0.50f, -0.50f, 1.30f, 0.45f, -0.50f, 0.48f, 0.48f, glass, light, 0f, 0f, 1f);
        VehicleGeometryHelper.addQuad(vc, m, -2.42f, 0.10f, -0.45f, -2.42f, 0.10f,  0.45f, -2.42f, 1.30f, 0.45f, -2.42f, 1.30f, -0.45f, glass, light, -1.0f, 0.0f, 0.0f);
        VehicleGeometryHelper.addQuad(vc, m, -2.42f, 1.30f, -0.45f, -1.50f, 1.30f, -0.50f, -1.50f, 1.30f, 0.50f, -2.42f, 1.30f, 0.45f, glass, light, 0f, 1f, 0f);
        VehicleGeometryHelper.addQuad(vc, m, -1.50f, 1.30f, -0.50f, -0.50f, 1.30f, -0.45f, -0.50f, 1.30f, 0.45f, -1.50f, 1.30f, 0.50f, glass, light, 0f, 1f, 0f);
        VehicleGeometryHelper.addQuad(vc, m, -0.50f, 0.48f, 0.48f, -0.50f, 0.48f, -0.48f, -0.50f, 1.30f, -0.45f, -0.50f, 1.30f, 0.45f, glass, light, 1f, 0f, 0f);

        // ── MULLIONS — dark rails, hinge rod and frame bars. ──
        VehicleGeometryHelper.renderBox(ps, vc,-5.02f, 0.235f, -0.575f, 2.52f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-5.02f, 0.235f,  0.540f, 2.52f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc,-2.42f, 0.385f, -0.615f, 1.92f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.42f, 0.385f,  0.580f, 1.92f, 0.035f, 0.035f, darkGray, light);

        ps.pushPose();
        // The hinge rod lies along z at (-2.5, 0.62), at the pivot used above, so it turns with
        // the canopy about its own axis.
        ps.translate(-2.50f, 0.620f, -0.56f);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, 0.035f, 1.12f, darkGray, light);      // hinge rod
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc,-4.35f, 0.460f, -0.660f, 0.34f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.35f, 0.460f,  0.625f, 0.34f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.80f, 0.580f, -0.690f, 0.34f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.80f, 0.580f,  0.655f, 0.34f, 0.035f, 0.035f, darkGray, light);

        // Pops only if the open-state push happened, using the same 0.01 test.
        if (canopyProgress > 0.01f) ps.popPose();
    }

    // ═══════════════════════════════════════════════════════════
    //  WASP PART MESHES — built once, shared by all instances
    // ═══════════════════════════════════════════════════════════
    private static void ensureWaspCacheBuilt() {
        // Builds every wasp mesh once, in sequence, from four sprites; each PrecomputedMesh is
        // filled between beginBuild and endBuild on its own builder.
        if (cachedWing != null) return;
        TextureAtlasSprite chitin = getSprite("block/polished_blackstone"), amber = getSprite("block/honeycomb_block");
        TextureAtlasSprite film = getSprite("block/glass");
        TextureAtlasSprite barb = getSprite("block/netherite_block");
        CachedMeshRenderer.PrecomputedMesh wing = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = wing.beginBuild();
        WaspMesh.wing(mb, 6.2f, 1.05f, 5, 0.045f, chitin, film);
        wing.endBuild();
        // cachedWing is the first field assigned and is the one the guard above checks.
        cachedWing = wing;

        CachedMeshRenderer.PrecomputedMesh root = new CachedMeshRenderer.PrecomputedMesh();
        mb = root.beginBuild();
        // Hub parts are built around the origin, since renderMainRotor positions the hub at the
        // mast top.
        WaspMesh.segment(mb, -0.18f, 0.18f, 0f, 0f, 0.20f, 0.22f, chitin);
        // Small hub fairing around the shaft.
        mb.sphereSprite(0f, 0.10f, 0f, 0.16f, 10, 7, 0.85f, 0.30f, 0.28f, 0.30f, 1f, chitin);
        root.endBuild();
        cachedWingRoot = root;

        CachedMeshRenderer.PrecomputedMesh blur = new CachedMeshRenderer.PrecomputedMesh();
        mb = blur.beginBuild();
        // Three rings for the fast rotor, on radii 2.4, 4.2 and 6.0, stepping up in height by 0.01
        // while the value after the radius shrinks from 0.10 to 0.06.
        for (int r = 0; r < 3; r++) {
            float rad = 2.4f + r * 1.8f;
            WindMesh.vortexRing(mb, WindMesh.Axis.Y, 0f, 0.02f + r * 0.01f, 0f,
                    rad, 0.10f - r * 0.02f, 22, 0.05f, r * 1.4f, film);
        }
        blur.endBuild();
        cachedWingBlur = blur;

        CachedMeshRenderer.PrecomputedMesh sting = new CachedMeshRenderer.PrecomputedMesh();
        mb = sting.beginBuild();
        WaspMesh.segment(mb, -0.30f, 0.20f, 0f, 0f, 0.26f, 0.17f, chitin);
        WaspMesh.bands(mb, -0.28f, 0.18f, 0f, 0f, 0.26f, 0.17f, 2, 0.09f, amber);
        WaspMesh.sting(mb, 0.20f, 0f, 0f, 0.85f, 0.13f, chitin, barb);
        sting.endBuild();
        cachedSting = sting;

        CachedMeshRenderer.PrecomputedMesh ant = new CachedMeshRenderer.PrecomputedMesh();
        mb = ant.beginBuild();
        WaspMesh.antennae(mb, 0f, 0f, 0f, 1.5f, 0.045f, 0.55f, chitin);
        ant.endBuild();
        cachedAntennae = ant;

        // Two full jaw meshes differing only in gape, 0.85 and 0.05; the turret picks one per
        // frame from the firing flag instead of rebuilding.
        cachedJawsOpen = buildJaws(0.85f, chitin, barb);
        cachedJawsShut = buildJaws(0.05f, chitin, barb);

        CachedMeshRenderer.PrecomputedMesh abdomen = new CachedMeshRenderer.PrecomputedMesh();
        mb = abdomen.beginBuild();
        // The stations and radii match the tail boom: X_TAIL_START, X_TAIL_MID, X_TAIL_END and the
        // zMax of the three tail profiles.
        float[] stationX = {2.0f, 4.0f, 6.0f};
        float[] stationR = {0.155f, 0.50f, 0.16f};
        int segments = 5;
        // Five segments sample t at 0, 0.2, up to 1.0; t 0.2 gives x 2.8 and a radius of about
        // 0.293.
        for (int s = 0; s < segments; s++) {
            float x1 = lerpStation(stationX, stationR, s / (float) segments)[0];
            float r1 = lerpStation(stationX, stationR, s / (float) segments)[1];
            float x2 = lerpStation(stationX, stationR, (s + 1) / (float) segments)[0];
            float r2 = lerpStation(stationX, stationR, (s + 1) / (float) segments)[1];
            // A short ridge at each segment's end covers its last tenth and flares to 1.10 × the
            // end radius; for segment 0 that is x 2.72 to 2.80.
            mb.tubeSprite(x2 - (x2 - x1) * 0.10f, 0f, 0f, x2, 0f, 0f, r2 * 1.10f, r2 * 1.02f, 14, chitin);
            // An amber band 0.2 long centred 45 percent along the segment; for segment 0 that is x
            // 2.36 at a radius of about 0.224.
            float bx = x1 + (x2 - x1) * 0.45f;
            float br = r1 + (r2 - r1) * 0.45f;
            mb.tubeSprite(bx - 0.10f, 0f, 0f, bx + 0.10f, 0f, 0f, br * 1.03f, br * 1.03f, 14, amber);
        }
        abdomen.endBuild();
        cachedAbdomen = abdomen;
    }

    /**
     * Piecewise-linear interpolation of x and radius over equally spaced stations, with t from 0
     * to 1 across the whole array; xs and rs must have the same length and at least two entries.
     */
    private static float[] lerpStation(float[] xs, float[] rs, float t) {
        float scaled = t * (xs.length - 1);
        // At t 1, scaled equals the last index, so the min keeps i one short and f becomes 1,
        // returning the last station without reading past the end.
        int i = Math.min((int) scaled, xs.length - 2);
        float f = scaled - i;
        return new float[]{Mth.lerp(f, xs[i], xs[i + 1]), Mth.lerp(f, rs[i], rs[i + 1])};
    }

    /**
     * Builds a fresh jaw mesh: a head segment plus a pair of mandibles whose opening is set by
     * gape.
     */
    private static CachedMeshRenderer.PrecomputedMesh buildJaws(float gape,
                                                                TextureAtlasSprite chitin, TextureAtlasSprite barb) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        WaspMesh.segment(mb, -0.10f, 0.30f, 0f, 0f, 0.28f, 0.22f, chitin);
        WaspMesh.mandibles(mb, -0.10f, 0f, 0f, 0.85f, 0.075f, gape, chitin, barb);
        mesh.endBuild();
        return mesh;
    }

    /**
     * Resolves a texture path in the default namespace through SpriteCache; every sprite in this
     * renderer comes through here.
     */
    public static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(WaspHunterEntity entity) {
        // The block atlas, the same atlas both render buffers are created with.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
