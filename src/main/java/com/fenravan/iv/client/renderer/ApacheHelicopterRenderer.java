/*
 * Draws the helicopter entity entirely from code-built geometry textured with block-atlas sprites.
 * The model space has the nose toward negative x (tip at -7.5, tail end at 6.0), y up, and z
 * across the body. Parts that never move are written once through a VertexCapture into the static
 * cachedAirframe mesh by ensureCacheBuilt, and clearCache drops that mesh so the next frame
 * rebuilds it. Each frame, render lifts, yaws, pitches and scales the pose stack, replays the
 * cached mesh, then draws the animated parts from entity state into a cutout buffer. Canopy glass
 * and the blurred rotor disc go last into a translucent buffer under the same pose.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ApacheHelicopterEntity;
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

public class ApacheHelicopterRenderer extends EntityRenderer<ApacheHelicopterEntity> {
    /**
     * Uniform factor applied in render after yaw and pitch, so every model unit becomes 1.8
     * blocks; the 5.0 rotor radius, for example, reaches 9 blocks from the mast.
     */
    public static final float SCALE = 1.8F;
    private static final float TOTAL_LENGTH = 12.0F;
    private static final float HALF_LENGTH = 6.0F;
    private static final float FUSELAGE_HALF_WIDTH = 0.75F;
    private static final float FUSELAGE_HEIGHT = 1.6F;
    /**
     * Equals the 1.8 lift that render applies before rotating, so yaw and pitch pivot 1.8 blocks
     * above the entity position.
     */
    public static final float Y_GROUND_OFFSET = 1.8F;
    /**
     * Outer reach of each slow blade, whose spans run from 0.40 out by 5.0 - 0.4, and the radius
     * of the translucent disc drawn at speed.
     */
    private static final float MAIN_ROTOR_RADIUS = 5.0F;
    private static final float ROTOR_MAST_HEIGHT = 1.5F;
    private static final float ROTOR_BLADE_WIDTH = 0.18F;
    private static final float ROTOR_BLADE_THICKNESS = 0.03F;
    private static final float TAIL_ROTOR_RADIUS = 0.8F;
    /**
     * Shared x station for the vertical fin, the tail rotor hub and several tail details, so
     * changing it moves all of them together; the horizontal stabilizers sit 0.3 ahead of it.
     */
    private static final float TAIL_ROTOR_X = 5.5F;
    private static final float TAIL_FIN_HEIGHT = 1.0F;
    private static final float WING_SPAN = 1.3F;
    private static final float WING_CHORD = 0.8F;
    private static final float WING_THICKNESS = 0.06F;
    private static final float WING_Y = 0.2F;
    private static final float GUN_MOUNT_X = -5.2F;
    private static final float GUN_MOUNT_Y = -0.3F;
    private static final float GUN_LENGTH = 0.35F;
    private static final float GUN_BARREL_RADIUS = 0.04F;
    private static final float MAIN_GEAR_X = -0.5F;
    private static final float MAIN_GEAR_Z = 0.9F;
    private static final float TAIL_GEAR_X = 5.6F;
    private static final float GEAR_STRUT_LENGTH = 0.8F;
    private static final float WHEEL_RADIUS = 0.15F;
    private static final float TADS_X = -5.5F;
    private static final float TADS_Y = 0.0F;
    private static final float PNVS_X = -5.3F;
    private static final float PNVS_Y = 0.7F;
    private static final float ENGINE_X = -0.5F;
    private static final float ENGINE_Y = 1.0F;
    private static final float ENGINE_RADIUS = 0.4F;
    private static final float ENGINE_LENGTH = 2.5F;
    private static final float ENGINE_INTAKE_X = -1.75F;
    private static final float ENGINE_EXHAUST_X = 0.75F;
    /**
     * Facet count for most round parts. The intake cover fan in renderEngineNacelles indexes
     * VehicleGeometryHelper.cos and sin with this same count and wraps with modulo, so the fan
     * closes on its first point.
     */
    private static final int CYL_SEGMENTS = 16;
    /**
     * Points per fuselage cross-section. Every profile below is built with this count, so any two
     * profiles can be paired point for point, and the nose cap loop can take its length from
     * PROFILE_NOSE_TIP.
     */
    private static final int PROFILE_POINTS = 16;

    /**
     * Samples an ellipse into PROFILE_POINTS (y, z) pairs; the ellipse is centred between yTop and
     * yBottom, with half-height (yTop - yBottom) / 2 and half-width zMax. For PROFILE_PILOT (0.10,
     * -0.56, 0.52) the centre is -0.23 and the half-height 0.33. That puts point 0 at (0.10, 0),
     * point 4 at (-0.23, 0.52) and point 8 at (-0.56, 0). Every call here passes yTop above
     * yBottom.
     */
    private static float[][] buildProfile(float yTop, float yBottom, float zMax) {
        final int n = PROFILE_POINTS;
        float[][] p = new float[n][2];
        float yCenter = (yTop + yBottom) * 0.5F;
        float yHalf = (yTop - yBottom) * 0.5F;
        for (int i = 0; i < n; i++) {
            // Steps of 360 / 16 = 22.5 degrees starting at the top, with cosine driving y and sine
            // driving z. Points 0 to 8 therefore run down the +z side and points 8 to 15 come back
            // up the -z side.
            double a = (2.0 * Math.PI * i) / n;
            p[i][0] = yCenter + yHalf * (float) Math.cos(a);
            p[i][1] = zMax * (float) Math.sin(a);
        }
        return p;
    }

    /**
     * Cross-sections from the nose tip to the tail end, each the same sampled ellipse at a
     * different height, depth and width; renderFuselage and renderTailBoom pair them with the X_
     * stations below.
     */
    private static final float[][] PROFILE_NOSE_TIP = buildProfile(-0.09F, -0.13F, 0.02F);
    private static final float[][] PROFILE_NOSE_LONG = buildProfile(-0.075F, -0.170F, 0.045F);
    private static final float[][] PROFILE_NOSE_TAPER = buildProfile(-0.060F, -0.220F, 0.08F);
    private static final float[][] PROFILE_NOSE_FRONT = buildProfile(-0.050F, -0.270F, 0.14F);
    private static final float[][] PROFILE_TADS = buildProfile(-0.050F, -0.350F, 0.24F);
    private static final float[][] PROFILE_COCKPIT_FW = buildProfile(-0.050F, -0.460F, 0.380F);
    private static final float[][] PROFILE_GUNNER = buildProfile(-0.050F, -0.520F, 0.45F);
    private static final float[][] PROFILE_PILOT = buildProfile(0.10F, -0.56F, 0.52F);
    private static final float[][] PROFILE_ENGINE = buildProfile(0.85F, -0.50F, 0.75F);
    private static final float[][] PROFILE_TAIL_START = buildProfile(0.50F, -0.30F, 0.45F);
    private static final float[][] PROFILE_TAIL_MID = buildProfile(0.22F, -0.18F, 0.22F);
    private static final float[][] PROFILE_TAIL_END = buildProfile(0.15F, -0.12F, 0.15F);

    /**
     * X stations for the profiles above. They are not declared in x order (X_TADS at -5.0 lies
     * between X_NOSE_FRONT and X_COCKPIT_FW), but the extrusion calls use them in ascending order
     * from -7.5 to 6.0.
     */
    private static final float X_NOSE_TIP = -7.5F;
    private static final float X_NOSE_LONG = -6.9F;
    private static final float X_NOSE_TAPER = -6.3F;
    private static final float X_NOSE_FRONT = -5.8F;
    private static final float X_COCKPIT_FW = -4.4F;
    private static final float X_TADS = -5.0F;
    private static final float X_GUNNER = -3.5F;
    private static final float X_PILOT = -1.5F;
    private static final float X_ENGINE = 0.5F;
    private static final float X_TAIL_START = 2.0F;
    private static final float X_TAIL_MID = 4.0F;
    private static final float X_TAIL_END = 6.0F;
    /**
     * Shared by every renderer instance because it is static; null means the next render call
     * builds it again.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;

    public ApacheHelicopterRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Only drops the mesh; the rebuild happens in the next render call through ensureCacheBuilt.
     */
    public static void clearCache() {
        cachedAirframe = null;
    }

    /**
     * Builds the static airframe once: every builder below writes into the same VertexCapture, and
     * buildMesh turns the whole capture into one mesh. Each builder pops every pose it pushes, so
     * the next one starts again from the identity pose. Returns at once while a mesh already
     * exists.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null)
            return;
        // Sprites are resolved once here, at build time, and handed to the builders that need
        // them.
        TextureAtlasSprite OD_GREEN = getSprite("block/green_terracotta");
        TextureAtlasSprite DARK_GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");
        TextureAtlasSprite IRON = getSprite("block/iron_block");
        TextureAtlasSprite GRAY = getSprite("block/gray_concrete");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        TextureAtlasSprite YELLOW = getSprite("block/yellow_concrete");
        TextureAtlasSprite RED = getSprite("block/red_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite LIGHT_GRAY = getSprite("block/light_gray_concrete");
        // A fresh stack holds the identity pose, so the captured vertices are in raw model units;
        // the entity's lift, yaw, pitch and scale are applied only when render replays the mesh.
        // Every builder receives light 0 here, and renderEntity is handed the live light each
        // frame.
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        renderFuselage(buildPs, cap, 0, OD_GREEN, DARK_GREEN, DARK_GRAY, BLACK);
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
        renderFuselageDetails(buildPs, cap, 0, OD_GREEN, DARK_GREEN, DARK_GRAY, BLACK, IRON, COPPER, RED, WHITE,
                YELLOW);
        renderSurvivabilitySuite(buildPs, cap, 0, DARK_GRAY, BLACK, IRON);
        cachedAirframe = cap.buildMesh();
    }

    @Override
    public boolean shouldRender(ApacheHelicopterEntity entity, Frustum frustum, double camX, double camY,
            double camZ) {
        // Visibility depends only on the frustum test against the entity's culling box; the camera
        // coordinates are not consulted.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(ApacheHelicopterEntity entity, float entityYaw, float partialTick, PoseStack ps,
            MultiBufferSource buffer, int light) {
        // A null or removed entity returns before anything is built or drawn.
        if (entity == null || entity.isRemoved())
            return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        // Must run before cachedAirframe is replayed below; on the first frame, or the first frame
        // after clearCache, it builds the mesh.
        ensureCacheBuilt();
        // Opaque and cut-out parts share this consumer. It draws from the block atlas because
        // every sprite comes from that atlas.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite OD_GREEN = getSprite("block/green_terracotta");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");
        TextureAtlasSprite IRON = getSprite("block/iron_block");
        getSprite("block/gray_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        // All animation inputs are read once up front and passed down, so each helper below sees
        // the same values for this frame.
        float mainRotorAngle = entity.getMainRotorAngle();
        float tailRotorAngle = entity.getTailRotorAngle();
        float gearProgress = entity.getGearProgress();
        float canopyProgress = entity.getCanopyProgress();
        float gunYaw = entity.getGunYawSmooth();
        float gunPitch = entity.getGunPitchSmooth();
        float gunBarrelAngle = entity.getGunBarrelAngle();
        float longbowAngle = entity.getLongbowRadarAngle();
        float rotorSpeed = entity.getRotorSpeed();
        boolean engineRunning = entity.isEngineRunning();
        int hellfireCount = entity.getHellfireCount();
        int hydraCount = entity.getHydraCount();
        ps.pushPose();
        // Lifts 1.8 before rotating, so yaw and pitch turn the model about a point 1.8 above the
        // entity position rather than about its base.
        ps.translate(0.0F, 1.8F, 0.0F);
        // Interpolates between the previous and current tick yaw by partialTick, so the heading
        // changes smoothly between ticks. The value is then negated and shifted by 90 degrees to
        // put the x-aligned body onto the entity's heading. For partialTick 0.5, yRotO 10 and yRot
        // 20, the rotation is -15 + 90 = 75 degrees.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0F));
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Applied after yaw, so the pitch tilts the body about its own lateral z axis and raises
        // or lowers the nose end.
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));
        // Scaling last keeps the pivot and the rotations in block units, while every model
        // coordinate drawn after this point is multiplied by 1.8.
        ps.scale(SCALE, SCALE, SCALE);
        // Replays the static airframe under the current pose; every live part drawn after this
        // uses the same pose, so it lines up with the cached parts.
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // Below 0.8 the rotor is drawn as solid blades into the cutout consumer. The check further
        // down uses the opposite comparison, sending faster speeds to the translucent consumer
        // instead.
        if (rotorSpeed < 0.8F) {
            renderMainRotor(ps, vc, light, OD_GREEN, DARK_GRAY, IRON, WHITE, mainRotorAngle, rotorSpeed);
        }
        // The remaining live parts take their state from the snapshot above; renderLandingGear
        // draws nothing when gearProgress is below 0.01.
        renderTailRotor(ps, vc, light, DARK_GRAY, IRON, tailRotorAngle);
        renderLongbowRadar(ps, vc, light, WHITE, DARK_GRAY, IRON, longbowAngle);
        renderChainGunTurret(ps, vc, light, DARK_GRAY, BLACK, IRON, gunYaw, gunPitch, gunBarrelAngle,
                entity.isGunFiring());
        renderLandingGear(ps, vc, light, IRON, BLACK, DARK_GRAY, gearProgress);
        renderWeaponsOnPylons(ps, vc, light, GREEN, DARK_GRAY, IRON, BLACK, WHITE, COPPER,
                hellfireCount, hydraCount);
        // The glow also needs rotorSpeed of at least 0.3, which renderEngineExhaustGlow checks
        // itself.
        if (engineRunning) {
            renderEngineExhaustGlow(ps, vc, light, WHITE, rotorSpeed);
        }
        // Glass and the fast-spinning rotor disc are drawn into a separate translucent buffer after
        // all opaque parts. The other parts use the cutout, no-cull type.
        VertexConsumer vcGlass = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // At 0.8 and above, renderMainRotor takes its disc branch, whose alpha-80 colour needs
        // this translucent consumer.
        if (rotorSpeed >= 0.8F) {
            renderMainRotor(ps, vcGlass, light, OD_GREEN, DARK_GRAY, IRON, WHITE, mainRotorAngle, rotorSpeed);
        }
        TextureAtlasSprite GLASS = getSprite("block/tinted_glass");
        renderCanopyGlass(ps, vcGlass, light, GLASS, DARK_GRAY, canopyProgress);
        ps.popPose();
    }

    /**
     * Lofts the body from the nose tip at x -7.5 to the tail-boom joint at 2.0 in nine extrusions.
     * Each call starts with the profile the previous call ended with, so neighbouring segments
     * share an outline at their common station. The four forward segments use darkGray and the
     * rest odGreen; renderTailBoom continues the chain from PROFILE_TAIL_START.
     */
    private static void renderFuselage(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite odGreen,
            TextureAtlasSprite darkGreen, TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_TIP, PROFILE_NOSE_LONG, X_NOSE_TIP,
                X_NOSE_LONG, darkGray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_LONG, PROFILE_NOSE_TAPER, X_NOSE_LONG,
                X_NOSE_TAPER, darkGray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_TAPER, PROFILE_NOSE_FRONT, X_NOSE_TAPER,
                X_NOSE_FRONT, darkGray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_FRONT, PROFILE_TADS, X_NOSE_FRONT, X_TADS,
                darkGray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_TADS, PROFILE_COCKPIT_FW, X_TADS, X_COCKPIT_FW,
                odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_COCKPIT_FW, PROFILE_GUNNER, X_COCKPIT_FW,
                X_GUNNER, odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_GUNNER, PROFILE_PILOT, X_GUNNER, X_PILOT,
                odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_PILOT, PROFILE_ENGINE, X_PILOT, X_ENGINE,
                odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_ENGINE, PROFILE_TAIL_START, X_ENGINE,
                X_TAIL_START, odGreen, light);
        // Boxes are placed by their low corner plus positive sizes. This strip starts at
        // X_COCKPIT_FW (-4.4), runs 1.3 aft and spans z -0.22 to 0.22.
        VehicleGeometryHelper.renderBox(ps, vc, X_COCKPIT_FW, -0.04F, -0.22F, 1.3F, 0.015F, 0.440F, darkGreen,
                light);
        // Three chin boxes narrow as they move forward: 0.36 wide at x -5.4, 0.24 at -6.0 and 0.12
        // at -6.4, following the taper of the nose profiles.
        VehicleGeometryHelper.renderBox(ps, vc, -5.4F, -0.32F, -0.18F, 0.8F, 0.1F, 0.36F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.0F, -0.28F, -0.12F, 0.6F, 0.08F, 0.24F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.4F, -0.22F, -0.06F, 0.4F, 0.06F, 0.12F, darkGray,
                light);
        // Flat deck from x -1.0 to 1.0 and 1.1 wide, at y 0.85, the same height as the top of
        // PROFILE_ENGINE.
        VehicleGeometryHelper.renderBox(ps, vc, -1.0F, 0.85F, -0.55F, 2.0F, 0.05F, 1.1F, odGreen, light);
        // Closes the nose with a fan of 16 triangles. Each joins an apex 0.05 ahead of X_NOSE_TIP
        // to two neighbouring tip-profile points, listed next before i with the -x normal, and the
        // modulo makes the last triangle reuse point 0. The apex sits at y 0 while the tip ring is
        // centred at y -0.11, so the cap leans slightly upward.
        Matrix4f m = ps.last().pose();
        int n = PROFILE_NOSE_TIP.length;
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            VehicleGeometryHelper.addTri(vc, m,
                    X_NOSE_TIP - 0.05F, 0.0F, 0.0F,
                    X_NOSE_TIP, PROFILE_NOSE_TIP[next][0], PROFILE_NOSE_TIP[next][1],
                    X_NOSE_TIP, PROFILE_NOSE_TIP[i][0], PROFILE_NOSE_TIP[i][1],
                    darkGray, light, -1.0F, 0.0F, 0.0F);
        }
        // A top plate and two side cheeks over the nose around x -5.75; the cheeks start at z
        // -0.20 and 0.16 and are each 0.04 deep, so they end at -0.16 and 0.20.
        VehicleGeometryHelper.renderBox(ps, vc, -5.75F, 0.10F, -0.18F, 0.45F, 0.05F, 0.36F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.75F, 0.02F, -0.20F, 0.45F, 0.10F, 0.04F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.75F, 0.02F, 0.16F, 0.45F, 0.10F, 0.04F, darkGray, light);
        // Black rods reaching forward past the nose; this first one starts at -7.95 and ends
        // exactly at X_NOSE_TIP.
        VehicleGeometryHelper.renderBox(ps, vc, X_NOSE_TIP - 0.45F, 0.0F, -0.012F, 0.45F, 0.022F, 0.022F, black,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, X_NOSE_TIP - 0.30F, -0.03F, -0.10F, 0.32F, 0.016F, 0.016F, black,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, X_NOSE_TIP - 0.30F, -0.03F, 0.08F, 0.32F, 0.016F, 0.016F, black,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, X_NOSE_TIP - 0.20F, -0.07F, -0.012F, 0.22F, 0.018F, 0.022F, black,
                light);
        // Four small black tabs at x -5.82 mark the corners of a square around the nose station,
        // at y 0.13 or -0.14 and z -0.14 or 0.13.
        VehicleGeometryHelper.renderBox(ps, vc, -5.82F, 0.13F, -0.14F, 0.04F, 0.025F, 0.008F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82F, 0.13F, 0.13F, 0.04F, 0.025F, 0.008F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82F, -0.14F, -0.14F, 0.04F, 0.025F, 0.008F, black,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.82F, -0.14F, 0.13F, 0.04F, 0.025F, 0.008F, black,
                light);
    }

    /**
     * Continues the fuselage loft aft from X_TAIL_START (2.0) through X_TAIL_MID to X_TAIL_END
     * (6.0), then adds a dorsal strip, iron frame rings and two small tail fittings.
     */
    private static void renderTailBoom(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite odGreen,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_TAIL_START, PROFILE_TAIL_MID, X_TAIL_START,
                X_TAIL_MID, odGreen, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_TAIL_MID, PROFILE_TAIL_END, X_TAIL_MID,
                X_TAIL_END, odGreen, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.0F, 0.22F, -0.04F, 3.5F, 0.08F, 0.08F, darkGray, light);
        // Three frame rings at x 2.5, 3.5 and 4.5, sized by a linear taper from radius 0.45 at x
        // 2.0 to 0.15 at x 6.0. The t values 0.125, 0.375 and 0.625 give radii 0.4125, 0.3375 and
        // 0.2625. Each ring box is 1.6r tall starting at -0.8r, and 2r deep starting at -r.
        for (float x = 2.5F; x < 5.5F; x += 1.0F) {
            float t = (x - 2.0F) / 4.0F;
            float radius = 0.45F * (1.0F - t) + 0.15F * t;
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.02F, -radius * 0.8F, -radius, 0.04F,
                    radius * 1.6F, radius * 2.0F, iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, 5.2F, -0.15F, -0.03F, 0.6F, 0.04F, 0.06F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.5F, 0.3F, 0.0F, 0.02F, 0.2F, 0.02F, iron, light);
    }

    /**
     * Builds both stub wings in one loop, side -1 for the -z wing and +1 for the +z wing. Each
     * wing gets its own pushed pose, rolled 2 degrees about x in opposite directions so the pair
     * mirrors.
     */
    private static void renderStubWings(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite odGreen,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            if (side == -1) {
                ps.mulPose(Axis.XP.rotationDegrees(2.0F));
            } else {
                ps.mulPose(Axis.XP.rotationDegrees(-2.0F));
            }
            // The span runs from 0.65 to 1.95 out from the centreline. Math.min and Math.abs turn
            // the signed ends into a low corner and a positive depth, so for side -1 the box
            // starts at -1.95 and is 1.3 deep.
            float zStart = side * 0.65F;
            float zEnd = side * (0.65F + WING_SPAN);
            VehicleGeometryHelper.renderBox(ps, vc, -0.8F, 0.18F,
                    Math.min(zStart, zEnd), 0.8F, WING_THICKNESS, Math.abs(zEnd - zStart),
                    odGreen, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.85F, 0.19F,
                    Math.min(zStart, zEnd), 0.05F, WING_THICKNESS - 0.01F,
                    Math.abs(zEnd - zStart), darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.0F, WING_Y, Math.min(zStart, zEnd),
                    0.05F, 0.02F, Math.abs(zEnd - zStart), darkGray, light);
            // Picks the tip cap's low corner so its 0.05 depth stays inside the span on both
            // sides: -1.95 to -1.90 on side -1, 1.90 to 1.95 on side +1.
            float tipZ = (side == -1) ? zEnd : zEnd - 0.05F;
            VehicleGeometryHelper.renderBox(ps, vc, -0.8F, WING_Y - 0.03F, tipZ, 0.8F, WING_THICKNESS + 0.02F,
                    0.05F, odGreen, light);
            // Same choice for the 0.15-deep root fairing, which is kept outboard of the root:
            // -0.80 to -0.65 on side -1, 0.65 to 0.80 on side +1.
            float fairingZ = (side == -1) ? zStart - 0.15F : zStart;
            VehicleGeometryHelper.renderBox(ps, vc, -0.9F, WING_Y - 0.05F, fairingZ, 1.0F, WING_THICKNESS + 0.04F,
                    0.15F, odGreen, light);
            ps.popPose();
        }
    }

    /**
     * Hangs mounts under each wing at two z stations, inner ±0.95 and outer ±1.7.
     * renderWeaponsOnPylons places the missile racks at the same ±0.95 and the rocket pods at
     * ±1.70, so these values must move together.
     */
    private static void renderPylonMounts(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, TextureAtlasSprite black) {
        for (int side = -1; side <= 1; side += 2) {
            float innerZ = side * 0.95F;
            VehicleGeometryHelper.renderBox(ps, vc, -0.6F, -0.049999997F, innerZ - 0.04F, 0.5F, 0.22F, 0.08F,
                    darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.45F, 0.17F, innerZ - 0.02F, 0.2F, 0.03F, 0.04F, iron,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.7F, -0.08F, innerZ - 0.15F, 0.6F, 0.04F, 0.3F,
                    darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.7F, -0.14999999F, innerZ - 0.16F, 0.6F, 0.12F, 0.02F, iron,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.7F, -0.14999999F, innerZ + 0.14F, 0.6F, 0.12F, 0.02F, iron,
                    light);
            float outerZ = side * 1.7F;
            VehicleGeometryHelper.renderBox(ps, vc, -0.5F, 0.0F, outerZ - 0.04F, 0.4F, 0.18F, 0.08F,
                    darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.4F, 0.17F, outerZ - 0.02F, 0.15F, 0.03F, 0.04F, iron,
                    light);
        }
    }

    /**
     * Builds each nacelle in a local frame moved to x -1.75, height ENGINE_Y and z ±0.5, then
     * turned 180 degrees about y, which flips local x and z. World x is therefore -1.75 minus
     * local x: the box at local x -2.7 to -2.4 lands at world x 0.65 to 0.95. Boxes centred on z
     * are unaffected by the z flip.
     */
    private static void renderEngineNacelles(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite odGreen, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite iron) {
        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            ps.translate(ENGINE_INTAKE_X, ENGINE_Y, side * 0.5F);
            ps.mulPose(Axis.YP.rotationDegrees(180.0F));
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEGMENTS, ENGINE_RADIUS, ENGINE_LENGTH,
                    odGreen, light);
            // Covers the local x = 0 end of the nacelle with a fan of CYL_SEGMENTS triangles, each
            // from the centre to points i and i+1, at radius 0.36 (nine tenths of ENGINE_RADIUS).
            // After the 180-degree turn, its +x normal faces the nose.
            for (int i = 0; i < CYL_SEGMENTS; i++) {
                int next = (i + 1) % CYL_SEGMENTS;
                float y1 = 0.35999998F * VehicleGeometryHelper.cos(i, CYL_SEGMENTS);
                float z1 = 0.35999998F * VehicleGeometryHelper.sin(i, CYL_SEGMENTS);
                float y2 = 0.35999998F * VehicleGeometryHelper.cos(next, CYL_SEGMENTS);
                float z2 = 0.35999998F * VehicleGeometryHelper.sin(next, CYL_SEGMENTS);
                Matrix4f m = ps.last().pose();
                VehicleGeometryHelper.addTri(vc, m,
                        0, 0, 0,
                        0, y2, z2,
                        0, y1, z1,
                        darkGray, light, 1.0F, 0.0F, 0.0F);
            }
            VehicleGeometryHelper.renderBox(ps, vc, -0.2F, 0.2F, -0.15F, 0.5F, 0.15F, 0.3F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -2.7F, -0.15F, -0.2F, 0.3F, 0.3F, 0.4F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.5F, -0.4F, -0.15F, 1.5F, 0.03F, 0.3F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -1.2F, ENGINE_RADIUS - 0.01F, -0.2F, 0.02F, 0.02F, 0.4F,
                    iron, light);
            ps.popPose();
        }
    }

    /**
     * Builds an exhaust housing behind each nacelle at (0.7, ENGINE_Y + 0.1, ±0.5), with a lid, a
     * dark inner box, a tilted outlet and top plates.
     */
    private static void renderExhaustDucts(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite iron) {
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 0.5F;
            ps.pushPose();
            ps.translate(0.7F, ENGINE_Y + 0.1F, z);
            VehicleGeometryHelper.renderBox(ps, vc, 0.0F, -0.16F, -0.20F, 0.55F, 0.38F, 0.40F, darkGray,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.04F, 0.20F, -0.16F, 0.18F, 0.10F, 0.32F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.03F, 0.30F, -0.17F, 0.04F, 0.04F, 0.34F, darkGray,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.05F, -0.12F, -0.16F, 0.50F, 0.30F, 0.32F, black, light);
            // Outlet frame: moved 0.55 aft to the housing's end, rolled side times 12 degrees
            // about x, then turned -18 degrees about z. renderEngineExhaustGlow repeats this exact
            // chain so its glow box lands inside this outlet; a change to one must be copied to
            // the other.
            ps.pushPose();
            ps.translate(0.55F, 0.0F, 0.0F);
            ps.mulPose(Axis.XP.rotationDegrees(side * 12.0F));
            ps.mulPose(Axis.ZP.rotationDegrees(-18.0F));
            VehicleGeometryHelper.renderBox(ps, vc, 0.0F, -0.18F, -0.22F, 0.45F, 0.36F, 0.44F, darkGray,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.02F, -0.15F, -0.19F, 0.42F, 0.30F, 0.38F, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.42F, -0.20F, -0.24F, 0.03F, 0.40F, 0.48F, iron, light);
            // Three vanes inside the outlet, at local y -0.10, 0.00 and 0.10.
            for (int v = 0; v < 3; v++) {
                VehicleGeometryHelper.renderBox(ps, vc, 0.06F, -0.10F + v * 0.10F, -0.18F, 0.36F, 0.012F, 0.36F,
                        darkGray, light);
            }
            ps.popPose();
            // Back in the housing frame after the pop, so these top plates do not tilt with the
            // outlet.
            VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.36F, -0.22F, 0.55F, 0.025F, 0.44F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.10F, 0.385F, -0.10F, 0.40F, 0.015F, 0.04F, darkGray,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.10F, 0.385F, 0.06F, 0.40F, 0.015F, 0.04F, darkGray,
                    light);
            ps.popPose();
        }
    }

    /**
     * Builds the fixed part of the rotor head: a fairing with cooling fins, the mast cylinder, two
     * stacked plates, struts and rods. Everything is centred on the mast axis at x -0.5, z 0, the
     * same axis that renderMainRotor and renderLongbowRadar translate to.
     */
    private static void renderRotorMast(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, TextureAtlasSprite black) {
        VehicleGeometryHelper.renderBox(ps, vc, -0.85F, 0.70F, -0.30F, 0.70F, 0.18F, 0.60F, darkGray,
                light);
        // Fins step 0.13 apart from x -0.80: -0.80, -0.67, -0.54, -0.41 and -0.28.
        for (int f = 0; f < 5; f++) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.80F + f * 0.13F, 0.88F, -0.25F, 0.04F, 0.04F, 0.50F, iron,
                    light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -0.72F, 0.86F, -0.16F, 0.44F, 0.20F, 0.32F, darkGray,
                light);
        ps.pushPose();
        // The mast starts at y 0.85 and is ROTOR_MAST_HEIGHT (1.5) tall. Since 0.85 + 1.5 = 2.35,
        // it ends at the mastTopY where renderMainRotor puts its hub.
        ps.translate(-0.5F, 0.85F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 12, 0.085F, ROTOR_MAST_HEIGHT, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.5F, 1.40F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.24F, 0.05F, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.5F, 1.47F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.22F, 0.05F, iron, light);
        ps.popPose();
        // Three struts at radius 0.22 around the mast axis, 120 degrees apart starting at -30
        // degrees. Angles -30, 90 and 210 give (x, z) points of about (-0.61, 0.19), (-0.28, 0)
        // and (-0.61, -0.19). Each box is centred on its point by subtracting half its width.
        for (int i = 0; i < 3; i++) {
            float angle = (float) (Math.PI * 2 * i / 3.0 - Math.PI / 6.0);
            float sx = -0.5F + 0.22F * (float) Math.sin(angle);
            float sz = 0.22F * (float) Math.cos(angle);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.025F, 0.95F, sz - 0.025F, 0.05F, 0.40F, 0.05F,
                    darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.012F, 1.34F, sz - 0.012F, 0.024F, 0.10F, 0.024F,
                    iron, light);
        }
        // Four rods at radius 0.20, one every 90 degrees, at (x, z) = (-0.5, 0.2), (-0.3, 0),
        // (-0.5, -0.2) and (-0.7, 0).
        for (int i = 0; i < 4; i++) {
            float angle = (float) (Math.PI / 2 * i);
            float sx = -0.5F + 0.20F * (float) Math.sin(angle);
            float sz = 0.20F * (float) Math.cos(angle);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.012F, 1.50F, sz - 0.012F, 0.024F, 0.45F, 0.024F,
                    iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -0.51F, 1.50F, 0.02F, 0.02F, 0.10F, 0.18F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.51F, 1.55F, -0.18F, 0.02F, 0.05F, 0.20F, iron, light);
    }

    /**
     * Builds the tail fin from hand-placed quads rather than boxes: two side faces of a
     * four-cornered outline at z ±0.02, plus leading, trailing and top edge faces 0.04 wide. With
     * finX 5.5 and a base of 0.15, the outline corners are (4.7, 0.15), (5.7, 0.15), (5.5, 1.15)
     * and (4.9, 0.95).
     */
    private static void renderVerticalFin(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite odGreen,
            TextureAtlasSprite darkGray) {
        Matrix4f m = ps.last().pose();
        float finX = TAIL_ROTOR_X;
        float finBase = 0.15F;
        VehicleGeometryHelper.addQuad(vc, m,
                finX - 0.8F, finBase, 0.02F,
                finX + 0.2F, finBase, 0.02F,
                finX, finBase + TAIL_FIN_HEIGHT, 0.02F,
                finX - 0.6F, finBase + 0.8F, 0.02F,
                odGreen, light, 0, 0, 1);
        // Same outline listed in reverse order for the -z face, to go with its -z normal.
        VehicleGeometryHelper.addQuad(vc, m,
                finX + 0.2F, finBase, -0.02F,
                finX - 0.8F, finBase, -0.02F,
                finX - 0.6F, finBase + 0.8F, -0.02F,
                finX, finBase + TAIL_FIN_HEIGHT, -0.02F,
                odGreen, light, 0, 0, -1);
        // The edge normals are not unit length: (-0.7, 0.7) on the leading edge and (0.7, 0.7) on
        // the trailing edge are each about 0.99 long.
        VehicleGeometryHelper.addQuad(vc, m,
                finX - 0.8F, finBase, -0.02F,
                finX - 0.8F, finBase, 0.02F,
                finX - 0.6F, finBase + 0.8F, 0.02F,
                finX - 0.6F, finBase + 0.8F, -0.02F,
                darkGray, light, -0.7F, 0.7F, 0);
        VehicleGeometryHelper.addQuad(vc, m,
                finX + 0.2F, finBase, 0.02F,
                finX + 0.2F, finBase, -0.02F,
                finX, finBase + TAIL_FIN_HEIGHT, -0.02F,
                finX, finBase + TAIL_FIN_HEIGHT, 0.02F,
                darkGray, light, 0.7F, 0.7F, 0);
        VehicleGeometryHelper.addQuad(vc, m,
                finX - 0.6F, finBase + 0.8F, 0.02F,
                finX, finBase + TAIL_FIN_HEIGHT, 0.02F,
                finX, finBase + TAIL_FIN_HEIGHT, -0.02F,
                finX - 0.6F, finBase + 0.8F, -0.02F,
                odGreen, light, 0, 1, 0);
        VehicleGeometryHelper.renderBox(ps, vc, finX - 0.15F, finBase + 0.55F, -0.14F, 0.25F, 0.2F, 0.12F,
                darkGray, light);
    }

    /**
     * Horizontal stabilizers at stabX 5.2, each panel running from the centreline out to ±0.7 with
     * an endplate at its tip.
     */
    private static void renderHorizontalStabilizers(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite odGreen, TextureAtlasSprite darkGray) {
        float stabX = TAIL_ROTOR_X - 0.3F;
        float stabY = 0.15F;
        for (int side = -1; side <= 1; side += 2) {
            float zBase = 0.0F;
            float zTip = side * 0.7F;
            VehicleGeometryHelper.renderBox(ps, vc, stabX - 0.3F, stabY - 0.015F, Math.min(zBase, zTip),
                    0.5F, 0.03F, Math.abs(zTip - zBase), odGreen, light);
            // Keeps the 0.02 endplate inside the span: -0.70 to -0.68 on side -1, 0.68 to 0.70 on
            // side +1.
            float endplateZ = (side == -1) ? zTip : zTip - 0.02F;
            VehicleGeometryHelper.renderBox(ps, vc, stabX - 0.2F, stabY - 0.1F, endplateZ, 0.3F, 0.2F,
                    0.02F, odGreen, light);
        }
    }

    /**
     * Two open tubs built from thin wall boxes, with wallT 0.04. The forward tub runs from x -5.0
     * to -2.5 with its floor at -0.05. The rear tub runs from -2.42 to -0.5, and its side walls
     * rise from pTopFr 0.4 over the first 1.0 to pTopRr 0.7 behind it.
     */
    @SuppressWarnings("unused")
    private static void renderCockpitTub(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite iron) {
        float gFront = -5.0F;
        float gRear = -2.5F;
        float gBot = -0.05F;
        float gTop = 0.27F;
        float gTopRear = 0.4F;
        float halfZ = 0.5F;
        float wallT = 0.04F;
        VehicleGeometryHelper.renderBox(ps, vc, gFront - wallT, gBot, -halfZ, wallT,
                gTop - gBot + 0.04F, halfZ * 2, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gBot, -halfZ + 0.02F, 0.025F,
                gTop - gBot, halfZ * 2 - 0.04F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gBot, -halfZ - wallT, gRear - gFront,
                gTop - gBot + 0.04F, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gBot, halfZ, gRear - gFront,
                gTop - gBot + 0.04F, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gFront, gTop, -halfZ - wallT, gRear - gFront,
                0.015F, halfZ * 2 + wallT * 2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, gRear - 0.5F, gTop, -halfZ - wallT, 0.5F,
                gTopRear - gTop, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gRear - 0.5F, gTop, halfZ, 0.5F,
                gTopRear - gTop, wallT, darkGray, light);
        float pFront = -2.42F;
        float pRear = -0.5F;
        float pBot = 0.1F;
        float pTopFr = 0.4F;
        float pTopRr = 0.7F;
        VehicleGeometryHelper.renderBox(ps, vc, pFront - 0.04F, pBot, -halfZ + 0.02F, 0.025F,
                pTopFr - pBot, halfZ * 2 - 0.04F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront, pBot, -halfZ - wallT, 1.0F,
                pTopFr - pBot + 0.04F, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront, pBot, halfZ, 1.0F,
                pTopFr - pBot + 0.04F, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront + 1.0F, pBot, -halfZ - wallT,
                pRear - pFront - 1.0F, pTopRr - pBot + 0.04F, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront + 1.0F, pBot, halfZ,
                pRear - pFront - 1.0F, pTopRr - pBot + 0.04F, wallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pRear, pBot, -halfZ, wallT,
                pTopRr - pBot + 0.04F, halfZ * 2, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront, pTopFr, -halfZ - wallT, 1.0F,
                0.015F, halfZ * 2 + wallT * 2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, pFront + 1.0F, pTopRr - 0.04F, -halfZ - wallT,
                pRear - pFront - 1.0F, 0.015F, halfZ * 2 + wallT * 2, iron, light);
    }

    /**
     * Tubular frame for the two crew stations. Tube boxes 0.04 square run along the sills and roof
     * lines. A bulkhead box at x -2.50, spanning the full 1.1 width and 1.35 height, separates the
     * forward and rear frames.
     */
    private static void renderCockpitFrame(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite iron) {
        float gunner_front = -5.0F;
        float gunner_floor = -0.05F;
        float tube = 0.04F;
        float pilot_front = -2.42F;
        VehicleGeometryHelper.renderBox(ps, vc, -2.50F, gunner_floor, -0.55F, 0.080F,
                1.35F, 1.1F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gunner_front, gunner_floor, -0.55F, 2.50F, tube, tube,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gunner_front, gunner_floor, 0.51F,
                2.50F, tube, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.4F, 1.10F, -0.52F, 1.9F, tube, tube,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.4F, 1.10F, 0.48F, 1.9F, tube, tube,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.42F, -0.05F, -0.56F, tube,
                1.15F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.42F, -0.05F, 0.52F, tube,
                1.15F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gunner_front, 0.1F, -0.02F, tube,
                1.0F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pilot_front, 0.1F, -0.58F, 2.0F,
                tube, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pilot_front, 0.1F, 0.54F,
                2.0F, tube, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pilot_front, 1.30F, -0.58F, 1.92F,
                tube, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, pilot_front, 1.30F, 0.54F,
                1.92F, tube, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.52F, 0.1F, -0.55F, tube,
                1.20F, 1.1F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.3F, 0.1F, -0.62F, tube,
                1.2F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.3F, 0.1F, 0.58F, tube,
                1.2F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.4F, 1.1F, -0.02F, 1.9F,
                0.03F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5F, 1.1F, -0.02F, 0.1F,
                0.2F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.4F, 1.3F, -0.02F, 1.9F,
                0.03F, tube, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.3F, 0.84F, -0.012F, 0.5F,
                0.025F, 0.025F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.35F, 0.78F, -0.020F, 0.06F,
                0.07F, 0.04F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.05F, -0.42F, -0.012F, 0.35F,
                0.025F, 0.025F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.75F, -0.45F, -0.020F, 0.05F,
                0.06F, 0.04F, darkGray, light);
        // One short iron handle per side at x -3.5 and another at -1.5, the side sign moving each
        // to its own flank.
        for (int side = -1; side <= 1; side += 2) {
            VehicleGeometryHelper.renderBox(ps, vc, -3.5F, 0.35F, side * 0.62F, 0.1F,
                    0.04F, 0.04F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -1.5F, 0.50F, side * 0.65F, 0.1F,
                    0.04F, 0.04F, iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -5.05F, -0.06F, -0.59F, 2.55F, 0.025F, 0.035F,
                black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.05F, -0.06F, 0.555F, 2.55F, 0.025F, 0.035F,
                black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.45F, 0.09F, -0.62F, 1.98F, 0.025F, 0.035F,
                black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.45F, 0.09F, 0.585F, 1.98F, 0.025F, 0.035F,
                black, light);
    }

    /**
     * Fills both crew stations: floor, seats with armrests and harness strips, instrument panels
     * with screen glow boxes, side consoles with button grids, control sticks and an overhead
     * panel. The forward station's seat and panel sit around x -4.5 to -3.3 and the rear station's
     * around -2.4 to -1.3, so the frame bulkhead at -2.5 falls between them.
     */
    private static void renderCockpitInterior(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite copper,
            TextureAtlasSprite lightGray, TextureAtlasSprite red, TextureAtlasSprite yellow, TextureAtlasSprite white) {
        VehicleGeometryHelper.renderBox(ps, vc, -4.5F, -0.30F, -0.50F, 4.0F, 0.03F,
                1.0F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.75F, -0.27F, -0.22F, 0.4F, 0.17F,
                0.44F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.80F, -0.10F, -0.25F, 0.5F, 0.05F,
                0.5F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.30F, -0.10F, -0.22F, 0.05F, 0.5F,
                0.44F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.28F, 0.35F, -0.12F, 0.04F, 0.15F,
                0.24F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.70F, 0.05F, -0.28F, 0.4F, 0.04F,
                0.06F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.70F, 0.05F, 0.22F, 0.4F, 0.04F,
                0.06F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.31F, 0.02F, -0.15F, 0.025F, 0.34F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.31F, 0.02F, 0.115F, 0.025F, 0.34F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.66F, -0.03F, -0.24F, 0.32F, 0.025F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.66F, -0.03F, 0.205F, 0.32F, 0.025F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.5F, -0.05F, -0.40F, 0.08F, 0.45F,
                0.8F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.48F, 0.05F, -0.15F, 0.03F, 0.25F,
                0.30F, black, light);
        // Glow boxes take an RGBA colour as well as a sprite. This screen sits at x -4.46, apart
        // from its black bezel at -4.48, so the two faces do not coincide.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -4.46F, 0.08F, -0.12F, 0.02F, 0.19F,
                0.24F, 60, 230, 130, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -4.47F, 0.03F, -0.17F, 0.02F, 0.29F,
                0.34F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.42F, 0.10F, -0.10F, 0.08F, 0.15F,
                0.20F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.30F, -0.10F, -0.35F, 0.06F, 0.15F,
                0.06F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.28F, 0.02F, -0.34F, 0.04F, 0.04F,
                0.04F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.30F, -0.10F, 0.29F, 0.06F, 0.15F,
                0.06F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.28F, 0.02F, 0.30F, 0.04F, 0.04F,
                0.04F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.25F, -0.28F, -0.22F, 0.16F, 0.035F,
                0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.25F, -0.28F, 0.12F, 0.16F, 0.035F,
                0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.48F, 0.05F, -0.38F, 0.03F, 0.15F,
                0.15F, black, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -4.47F, 0.06F, -0.37F, 0.02F, 0.13F,
                0.13F, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -4.48F, 0.05F, 0.23F, 0.03F, 0.15F,
                0.15F, black, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -4.47F, 0.06F, 0.24F, 0.02F, 0.13F,
                0.13F, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -4.30F, -0.15F, -0.42F, 1.5F, 0.30F,
                0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.30F, -0.15F, 0.36F, 1.5F, 0.30F,
                0.06F, darkGray, light);
        // Button grid of 3 rows by 4 columns on each side console, at x -4.0, -3.85, -3.70, -3.55
        // and y -0.05, 0.03, 0.11. Gray and iron alternate in a checkerboard by the parity of row
        // + col, and the grid is drawn once at z -0.44 and once at 0.42.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                float buttonX = -4.0F + col * 0.15F;
                float buttonY = -0.05F + row * 0.08F;
                VehicleGeometryHelper.renderBox(ps, vc, buttonX, buttonY, -0.44F, 0.06F, 0.04F,
                        0.02F, (row + col) % 2 == 0 ? gray : iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, buttonX, buttonY, 0.42F, 0.06F, 0.04F, 0.02F,
                        (row + col) % 2 == 0 ? gray : iron, light);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, -1.75F, -0.27F, -0.22F, 0.4F, 0.32F,
                0.44F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.80F, 0.05F, -0.25F, 0.5F, 0.05F,
                0.5F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.30F, 0.05F, -0.22F, 0.05F, 0.55F,
                0.44F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.28F, 0.55F, -0.12F, 0.04F, 0.15F,
                0.24F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.70F, 0.20F, -0.28F, 0.4F, 0.04F,
                0.06F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.70F, 0.20F, 0.22F, 0.4F, 0.04F,
                0.06F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.31F, 0.17F, -0.15F, 0.025F, 0.37F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.31F, 0.17F, 0.115F, 0.025F, 0.37F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.66F, 0.08F, -0.24F, 0.32F, 0.025F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.66F, 0.08F, 0.205F, 0.32F, 0.025F,
                0.035F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.4F, 0.15F, -0.45F, 0.08F, 0.5F,
                0.9F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.38F, 0.25F, -0.15F, 0.03F, 0.25F,
                0.30F, black, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -2.37F, 0.26F, -0.14F, 0.02F, 0.23F,
                0.28F, 120, 205, 255, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -2.38F, 0.25F, -0.38F, 0.03F, 0.15F,
                0.15F, black, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -2.37F, 0.26F, -0.37F, 0.02F, 0.13F,
                0.13F, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -2.38F, 0.25F, 0.23F, 0.03F, 0.15F,
                0.15F, black, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -2.37F, 0.26F, 0.24F, 0.02F, 0.13F,
                0.13F, 70, 255, 150, 255, light, white);
        VehicleGeometryHelper.renderBox(ps, vc, -2.38F, 0.50F, -0.10F, 0.03F, 0.10F,
                0.20F, black, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -2.37F, 0.51F, -0.09F, 0.02F, 0.08F,
                0.18F, 255, 190, 80, 255, light, white);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -2.30F, 0.56F, -0.09F, 0.025F, 0.12F,
                0.18F, 130, 255, 180, 90, light, white);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -2.27F, 0.65F, -0.035F, 0.03F, 0.025F,
                0.07F, 120, 255, 140, 255, light, white);
        // Each stick gets its own pushed pose, so its tilt affects only its own boxes: 5 degrees
        // about z here, and -15 about z then 10 about x for the next stick.
        ps.pushPose();
        ps.translate(-1.90F, -0.15F, 0.0F);
        ps.mulPose(Axis.ZP.rotationDegrees(5.0F));
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, -0.02F, 0.04F, 0.40F,
                0.04F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.02F, 0.35F, -0.04F, 0.08F, 0.08F,
                0.08F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.06F, 0.38F, -0.01F, 0.03F, 0.03F, 0.02F,
                red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.43F, -0.015F, 0.04F, 0.02F,
                0.03F, gray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-1.50F, -0.10F, -0.35F);
        ps.mulPose(Axis.ZP.rotationDegrees(-15.0F));
        ps.mulPose(Axis.XP.rotationDegrees(10.0F));
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, 0.0F, 0.04F, 0.35F,
                0.04F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.03F, 0.30F, -0.02F, 0.10F, 0.06F, 0.08F,
                black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04F, 0.28F, -0.03F, 0.12F, 0.03F, 0.10F,
                darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -2.20F, -0.27F, -0.20F, 0.15F, 0.04F,
                0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.20F, -0.27F, 0.10F, 0.15F, 0.04F,
                0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.15F, -0.28F, -0.15F, 0.05F, 0.01F,
                0.02F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.15F, -0.28F, 0.13F, 0.05F, 0.01F,
                0.02F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.20F, 0.0F, -0.47F, 1.5F, 0.30F,
                0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.20F, 0.0F, 0.41F, 1.5F, 0.30F,
                0.06F, darkGray, light);
        // Rear grid of 2 rows by 5 columns, x -2.0 to -1.52 in 0.12 steps; col % 3 == 0 picks
        // yellow for columns 0 and 3 and gray for the rest.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 5; col++) {
                float buttonX = -2.0F + col * 0.12F;
                float buttonY = 0.1F + row * 0.08F;
                VehicleGeometryHelper.renderBox(ps, vc, buttonX, buttonY, -0.49F, 0.05F, 0.04F,
                        0.02F, col % 3 == 0 ? yellow : gray, light);
                VehicleGeometryHelper.renderBox(ps, vc, buttonX, buttonY, 0.47F, 0.05F, 0.04F,
                        0.02F, col % 3 == 0 ? yellow : gray, light);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, -2.30F, 0.82F, -0.40F, 1.8F, 0.03F,
                0.8F, darkGray, light);
        // Eight white strips on the overhead panel, one every 0.20 from x -2.10 to -0.70.
        for (int i = 0; i < 8; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, -2.10F + i * 0.20F, 0.85F, -0.30F, 0.06F, 0.02F,
                    0.6F, white, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -0.80F, 0.82F, -0.15F, 0.30F, 0.03F,
                0.30F, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.70F, 0.85F, -0.05F, 0.08F, 0.02F,
                0.10F, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.55F, 0.85F, -0.05F, 0.08F, 0.02F,
                0.10F, red, light);
    }

    /**
     * Builds the two nose sensor turrets, each in its own frame: the first at (TADS_X, TADS_Y) =
     * (-5.5, 0.0), the second at (PNVS_X, PNVS_Y) = (-5.3, 0.7). All inner offsets are relative to
     * those points, so moving a turret only needs its constants changed.
     */
    private static void renderTADSPNVS(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite lightGray) {
        ps.pushPose();
        ps.translate(TADS_X, TADS_Y, 0.0F);
        VehicleGeometryHelper.renderBox(ps, vc, 0.10F, -0.10F, -0.16F, 0.18F, 0.20F, 0.32F, iron,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25F, -0.08F, -0.14F, 0.02F, 0.02F, 0.02F,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25F, -0.08F, 0.12F, 0.02F, 0.02F, 0.02F,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25F, 0.06F, -0.14F, 0.02F, 0.02F, 0.02F,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.25F, 0.06F, 0.12F, 0.02F, 0.02F, 0.02F,
                darkGray, light);
        ps.pushPose();
        ps.translate(0.05F, -0.18F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.16F, 0.10F, darkGray,
                light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0.05F, -0.08F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_SEGMENTS, 0.165F, 0.02F, iron, light);
        ps.popPose();
        // Side cheeks mirrored by sZ, centred at z ±0.16, with small knobs at ±0.21; each box is
        // shifted by half its depth so it sits centred on that z.
        for (int sZ = -1; sZ <= 1; sZ += 2) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.12F, -0.08F, sZ * 0.16F - 0.025F, 0.20F, 0.16F,
                    0.05F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.04F, -0.03F, sZ * 0.21F - 0.015F, 0.04F, 0.06F,
                    0.03F, darkGray, light);
        }
        ps.pushPose();
        ps.translate(-0.04F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, CYL_SEGMENTS, 0.16F, 0.22F, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.27F, -0.13F, -0.14F, 0.03F, 0.26F, 0.28F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.285F, -0.08F, -0.13F, 0.012F, 0.11F, 0.10F, lightGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.287F, -0.07F, -0.12F, 0.005F, 0.09F, 0.08F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.285F, -0.06F, 0.04F, 0.012F, 0.08F, 0.08F, lightGray,
                light);
        // Turned 90 degrees about y so the z-axis lens cylinder points along x instead.
        ps.pushPose();
        ps.translate(-0.285F, -0.05F, -0.02F);
        ps.mulPose(Axis.YP.rotationDegrees(90.0F));
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 12, 0.022F, 0.012F, lightGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.29F, -0.07F, -0.04F, 0.010F, 0.05F, 0.05F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.27F, 0.13F, -0.14F, 0.04F, 0.025F, 0.28F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(PNVS_X, PNVS_Y, 0.0F);
        VehicleGeometryHelper.renderBox(ps, vc, 0.05F, -0.10F, -0.10F, 0.12F, 0.20F, 0.20F, iron, light);
        ps.pushPose();
        ps.translate(0.0F, -0.14F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 12, 0.10F, 0.06F, darkGray, light);
        ps.popPose();
        for (int sZ = -1; sZ <= 1; sZ += 2) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.08F, -0.06F, sZ * 0.10F - 0.02F, 0.16F, 0.12F, 0.04F,
                    iron, light);
        }
        ps.pushPose();
        ps.translate(-0.04F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 14, 0.100F, 0.16F, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.21F, -0.08F, -0.08F, 0.03F, 0.16F, 0.16F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.222F, -0.05F, -0.05F, 0.012F, 0.10F, 0.10F, lightGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.225F, -0.04F, -0.04F, 0.005F, 0.08F, 0.08F, black, light);
        ps.popPose();
    }

    /**
     * Adds surface detail to the airframe: panel seam lines, frame ribs, side panels, antennas,
     * position and formation lights, steps, a belly panel and the side dispensers.
     */
    private static void renderFuselageDetails(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite odGreen,
            TextureAtlasSprite darkGreen, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite iron, TextureAtlasSprite copper, TextureAtlasSprite red, TextureAtlasSprite white,
            TextureAtlasSprite yellow) {
        // Two seam lines per side along the body, at y 0.00 and 0.30, each 5.0 long from x -4.5.
        for (int side = -1; side <= 1; side += 2) {
            VehicleGeometryHelper.renderBox(ps, vc, -4.5F, 0.00F, side * 0.58F, 5.0F,
                    0.01F, 0.01F, darkGreen, light);
            VehicleGeometryHelper.renderBox(ps, vc, -4.5F, 0.30F, side * 0.55F, 5.0F,
                    0.01F, 0.01F, darkGreen, light);
        }
        // Frame ribs on each side at x -3.5, -2.5, -1.5, -0.5 and 0.5; the float loop steps by
        // exactly 1.0, so the <= 0.5 bound includes the last rib.
        for (float x = -3.5F; x <= 0.5F; x += 1.0F) {
            for (int side = -1; side <= 1; side += 2) {
                VehicleGeometryHelper.renderBox(ps, vc, x, -0.30F, side * 0.57F, 0.01F,
                        0.60F, 0.01F, darkGreen, light);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, -0.8F, 0.60F, -0.72F, 1.0F, 0.50F, 0.02F,
                iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.4F, 0.80F, -0.74F, 0.1F, 0.05F, 0.02F,
                iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.8F, 0.60F, 0.70F, 1.0F, 0.50F, 0.02F,
                iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.4F, 0.80F, 0.72F, 0.1F, 0.05F, 0.02F,
                iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.0F, -0.43F, -0.55F, 0.8F, 0.02F, 0.3F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0F, 0.32F, -0.01F, 0.02F, 0.35F, 0.02F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.5F, -0.20F, -0.01F, 0.02F, 0.25F, 0.02F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.3F, 0.93F, -0.04F, 0.08F, 0.03F,
                0.08F, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.0F, -0.48F, -0.04F, 0.08F, 0.02F,
                0.08F, black, light);
        // The red light spans z -1.97 to -1.94 and the green light 1.94 to 1.97, mirror images
        // about the centreline around the ±1.95 wing-tip planes.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.0F, 0.20F, -1.9699999F, 0.05F, 0.03F,
                0.03F, 255, 0, 0, 255, light, red);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.0F, 0.20F, 1.9399999F, 0.05F, 0.03F,
                0.03F, 0, 255, 0, 255, light, white);
        VehicleGeometryHelper.renderGlowBox(ps, vc, X_TAIL_END - 0.05F, 0.12F, -0.02F, 0.04F, 0.04F, 0.04F,
                255, 255, 255, 255, light, white);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 4.0F, 0.30F, -0.02F, 0.04F, 0.04F,
                0.04F, 255, 0, 0, 255, light, red);
        // Three dim formation lights per side, at x -3.0, -1.5 and 0.0, with alpha 200.
        for (int side = -1; side <= 1; side += 2) {
            for (float x = -3.0F; x <= 0.0F; x += 1.5F) {
                VehicleGeometryHelper.renderGlowBox(ps, vc, x, 0.00F, side * 0.63F, 0.05F,
                        0.03F, 0.02F, 50, 100, 50, 200, light, odGreen);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, -7.85F, 0.05F, -0.010F, 0.4F, 0.015F, 0.015F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.5F, 0.50F, -0.60F, 0.15F, 0.10F, 0.05F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.2F, -0.35F, 0.00F, 0.08F, 0.06F, 0.06F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TAIL_ROTOR_X, -0.10F, 0.0F, 0.08F, 0.06F, 0.06F, iron, light);
        // Steps use the same low-corner choice as the wing tips. The forward step runs from -0.72
        // to -0.62 on side -1 and from 0.62 to 0.72 on side +1; the rear pair does the same at
        // 0.65 to 0.75.
        for (int side = -1; side <= 1; side += 2) {
            float stepZ = (side == -1 ? side * 0.62F - 0.10F : side * 0.62F);
            VehicleGeometryHelper.renderBox(ps, vc, -3.8F, -0.4F, stepZ, 0.2F, 0.02F, 0.10F, iron, light);
            stepZ = (side == -1 ? side * 0.65F - 0.10F : side * 0.65F);
            VehicleGeometryHelper.renderBox(ps, vc, -1.8F, -0.3F, stepZ, 0.2F, 0.02F, 0.10F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -3.6F, 0.50F, side * 0.63F, 0.03F, 0.15F, 0.03F,
                    iron, light);
        }
        // Dispenser boxes sit FUSELAGE_HALF_WIDTH - 0.2 = 0.55 from the centreline, spanning -0.63
        // to -0.55 or 0.55 to 0.63. Each has three black tubes, at x 1.02, 1.10 and 1.18.
        for (int side = -1; side <= 1; side += 2) {
            float dispZ = side == -1 ? side * (FUSELAGE_HALF_WIDTH - 0.2F) - 0.08F
                    : side * (FUSELAGE_HALF_WIDTH - 0.2F);
            VehicleGeometryHelper.renderBox(ps, vc, 1.0F, -0.14F - 0.06F, dispZ, 0.3F, 0.15F,
                    0.08F, darkGray, light);
            for (int row = 0; row < 3; row++) {
                float tubeZ = side == -1 ? side * 0.62F - 0.02F
                        : side * 0.62F;
                VehicleGeometryHelper.renderBox(ps, vc, 1.02F + row * 0.08F, -0.14F - 0.03F, tubeZ, 0.05F, 0.10F,
                        0.02F, black, light);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, 1.15F, 1.30F, -0.01F, 0.02F, 0.10F, 0.02F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.0F, -0.48F, -0.1F, 0.2F, 0.02F, 0.2F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.5F, -0.10F, 0.18F, 0.25F, 0.02F, 0.02F,
                iron, light);
    }

    /**
     * Adds small sensor boxes at the nose and tail, a six-sided dome above the body at (-0.3,
     * 1.05), and a belly cylinder near x -4.2 with two iron straps under it.
     */
    private static void renderSurvivabilitySuite(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite iron) {
        ps.pushPose();
        ps.translate(-0.3F, 1.05F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.10F, 0.15F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, 0.15F, -0.08F, 0.16F, 0.02F, 0.16F,
                darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -5.4F, 0.55F, -0.37F, 0.05F, 0.05F, 0.04F,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.4F, 0.55F, 0.33F, 0.05F, 0.05F, 0.04F,
                darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, TAIL_ROTOR_X, 0.40F, -0.17F, 0.05F, 0.05F, 0.04F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, TAIL_ROTOR_X, 0.40F, 0.13F, 0.05F, 0.05F, 0.04F, darkGray, light);
        ps.pushPose();
        ps.translate(-4.2F, -0.4F, -0.30F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2F, 0.6F, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -4.25F, -0.62F, -0.32F, 0.10F, 0.04F, 0.64F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.85F, -0.62F, -0.32F, 0.10F, 0.04F, 0.64F, iron, light);
    }

    /**
     * Draws the rotor head and blades about the mast axis at x -0.5, starting at mastTopY =
     * FUSELAGE_HEIGHT + 0.75 = 2.35. Below rotorSpeed 0.8 it draws four solid blades; otherwise it
     * draws a flat disc of radius MAIN_ROTOR_RADIUS made of coloured triangles. render passes the
     * cutout consumer in the first case and the translucent one in the second.
     */
    private static void renderMainRotor(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite odGreen,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite white, float rotorAngle,
            float rotorSpeed) {
        float mastTopY = FUSELAGE_HEIGHT + 0.75F;
        ps.pushPose();
        ps.translate(-0.5F, mastTopY, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.30F, 0.05F, darkGray, light);
        // The bottom plate is drawn before this rotation and stays fixed; the hub plates and the
        // blades or disc are drawn after it and turn with rotorAngle.
        ps.mulPose(Axis.YP.rotationDegrees(rotorAngle));
        ps.pushPose();
        ps.translate(0, 0.05F, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.28F, 0.12F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0, 0.17F, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_SEGMENTS, 0.20F, 0.04F, darkGray, light);
        ps.popPose();
        if (rotorSpeed < 0.8F || rotorSpeed == 0.0F) {
            // Four blades 90 degrees apart, each in its own pose. The z rotation tilts a blade by
            // -3 times rotorSpeed squared degrees, so it lies flat at rest, tilts -0.75 degrees at
            // 0.5, and approaches -1.92 (3 times 0.64) just below 0.8.
            for (int blade = 0; blade < 4; blade++) {
                ps.pushPose();
                ps.mulPose(Axis.YP.rotationDegrees(blade * 90));
                ps.mulPose(Axis.ZP.rotationDegrees(-3.0F * rotorSpeed * rotorSpeed));
                ps.pushPose();
                ps.translate(0.20F, 0.04F, 0.08F);
                ps.mulPose(Axis.YP.rotationDegrees(90.0F));
                VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.025F, 0.20F, darkGray, light);
                ps.popPose();
                VehicleGeometryHelper.renderBox(ps, vc, 0.08F, -0.04F, -0.09F, 0.32F, 0.10F, 0.18F,
                        darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, 0.18F, 0.06F, 0.14F, 0.08F, 0.06F, 0.05F, iron,
                        light);
                VehicleGeometryHelper.renderBox(ps, vc, 0.20F, -0.38F, 0.155F, 0.02F, 0.44F, 0.02F, iron,
                        light);
                VehicleGeometryHelper.renderBox(ps, vc, 0.10F, 0.02F, -0.10F, 0.04F, 0.04F, 0.04F, iron,
                        light);
                VehicleGeometryHelper.renderBox(ps, vc, 0.10F, 0.02F, 0.06F, 0.04F, 0.04F, 0.04F, iron,
                        light);
                // The blade runs from 0.40 out by 4.6 to reach MAIN_ROTOR_RADIUS at 5.0, with a
                // white strip along one edge, a wider section from 4.7 and a dark tip cap from
                // 4.95.
                VehicleGeometryHelper.renderBox(ps, vc, 0.40F, -0.015F, -0.09F, MAIN_ROTOR_RADIUS - 0.4F, 0.03F,
                        ROTOR_BLADE_WIDTH, odGreen, light);
                VehicleGeometryHelper.renderBox(ps, vc, 0.40F, -0.018F, 0.078F, MAIN_ROTOR_RADIUS - 0.4F, 0.006F,
                        0.012F, white, light);
                VehicleGeometryHelper.renderBox(ps, vc, MAIN_ROTOR_RADIUS - 0.3F, -0.015F, -0.13F, 0.30F, 0.03F,
                        0.26F, odGreen, light);
                VehicleGeometryHelper.renderBox(ps, vc, MAIN_ROTOR_RADIUS - 0.05F, -0.03F, -0.11F, 0.06F,
                        0.074999996F, 0.22F, darkGray, light);
                ps.popPose();
            }
        } else {
            // Builds the disc from 24 wedges, each from the centre to consecutive rim points at
            // radius 5.0. Every wedge is drawn twice: at y 0.01 facing +y, and at y -0.01 facing
            // -y with the rim points swapped, giving 48 triangles. The colour (60, 80, 60) at
            // alpha 80 relies on render passing the translucent consumer in this case.
            Matrix4f m = ps.last().pose();
            float r = MAIN_ROTOR_RADIUS;
            int segs = 24;
            for (int i = 0; i < segs; i++) {
                int next = (i + 1) % segs;
                float x2 = r * VehicleGeometryHelper.cos(i, segs);
                float z2 = r * VehicleGeometryHelper.sin(i, segs);
                float x3 = r * VehicleGeometryHelper.cos(next, segs);
                float z3 = r * VehicleGeometryHelper.sin(next, segs);
                VehicleGeometryHelper.addColorTri(vc, m,
                        0, 0.01F, 0,
                        x2, 0.01F, z2,
                        x3, 0.01F, z3,
                        60, 80, 60, 80, odGreen, light, 0, 1, 0);
                VehicleGeometryHelper.addColorTri(vc, m,
                        0, -0.01F, 0,
                        x3, -0.01F, z3,
                        x2, -0.01F, z2,
                        60, 80, 60, 80, odGreen, light, 0, -1, 0);
            }
        }
        ps.popPose();
    }

    /**
     * Draws the tail rotor gearbox and four blades on the -z side of the fin at (TAIL_ROTOR_X,
     * 0.8, -0.18). Only the blades, drawn after the z rotation, turn with rotorAngle.
     */
    private static void renderTailRotor(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, float rotorAngle) {
        float finTopY = 0.8000001F;
        ps.pushPose();
        ps.translate(TAIL_ROTOR_X, finTopY, -0.18F);
        ps.pushPose();
        ps.translate(0, 0, -0.02F);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 12, 0.07F, 0.06F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0, 0, -0.16F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.05F, 0.08F, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.05F, -0.05F, -0.2F, 0.10F, 0.10F, 0.04F, iron, light);
        ps.mulPose(Axis.ZP.rotationDegrees(rotorAngle));
        // Two blade pairs, each pair 180 degrees apart (0 with 180, 55 with 235), with the pairs
        // 55 degrees from each other rather than evenly spread.
        float[] bladeAngles = {0.0F, 55.0F, 180.0F, 235.0F};
        for (int b = 0; b < 4; b++) {
            ps.pushPose();
            ps.mulPose(Axis.ZP.rotationDegrees(bladeAngles[b]));
            VehicleGeometryHelper.renderBox(ps, vc, -0.05F, 0.02F, -0.025F, 0.10F, 0.10F, 0.025F, iron,
                    light);
            // The blade reaches from radius 0.10 out to 0.80, and the iron tip from 0.76 to 0.80
            // ends at TAIL_ROTOR_RADIUS.
            VehicleGeometryHelper.renderBox(ps, vc, -0.045F, 0.10F, -0.012F, 0.09F, 0.7F, 0.012F, darkGray,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.05F, 0.76F, -0.015F, 0.10F, 0.04F, 0.015F, iron,
                    light);
            ps.popPose();
        }
        ps.popPose();
    }

    /**
     * Draws the radar above the rotor head on the mast axis at (-0.5, 2.47). A fixed support
     * cylinder sits just under topY. Above it, a 32-sided dome of radius 0.8 and height 0.36, a
     * band, a top cap and two side boxes at z ±0.35 to ±0.55 all turn together with radarAngle
     * about y.
     */
    private static void renderLongbowRadar(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite domeSprite,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, float radarAngle) {
        float topY = 2.4699998F;
        ps.pushPose();
        ps.translate(-0.5F, topY, 0.0F);
        ps.pushPose();
        ps.translate(0, -0.16F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 12, 0.12F, 0.16F, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(radarAngle));
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 32, 0.80F, 0.36F, domeSprite, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 32, 0.805F, 0.025F, iron, light);
        ps.pushPose();
        ps.translate(0, 0.36F, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 12, 0.16F, 0.05F, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, -0.05F, -0.55F, 0.16F, 0.05F, 0.2F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, -0.05F, 0.35F, 0.16F, 0.05F, 0.2F, darkGray,
                light);
        ps.popPose();
        ps.popPose();
    }

    /**
     * Draws the chin gun in nested frames at (GUN_MOUNT_X, GUN_MOUNT_Y) = (-5.2, -0.3): a fixed
     * ring, then a yaw frame for the turret body, then a pitch frame for the receiver, then a spin
     * frame for the barrel cluster. Each frame inherits the ones before it, so the barrels follow
     * both yaw and pitch.
     */
    private static void renderChainGunTurret(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite iron, float gunYaw, float gunPitch, float barrelAngle,
            boolean firing) {
        ps.pushPose();
        ps.translate(GUN_MOUNT_X, GUN_MOUNT_Y, 0.0F);
        ps.pushPose();
        ps.translate(0, -0.02F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 12, 0.14F, 0.04F, iron, light);
        ps.popPose();
        ps.mulPose(Axis.YP.rotationDegrees(gunYaw));
        ps.pushPose();
        ps.translate(0, -0.10F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 12, 0.115F, 0.10F, darkGray, light);
        ps.popPose();
        for (int sZ = -1; sZ <= 1; sZ += 2) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.18F, -0.12F, sZ * 0.10F - 0.02F, 0.20F, 0.08F, 0.04F,
                    iron, light);
        }
        // Negated pitch about z; the receiver, barrels and flash below tilt with it, while the
        // ring and yaw body above do not.
        ps.mulPose(Axis.ZP.rotationDegrees(-gunPitch));
        VehicleGeometryHelper.renderBox(ps, vc, -0.05F, -0.07F, -0.085F, 0.30F, 0.13F, 0.17F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04F, 0.055F, -0.075F, 0.27F, 0.012F, 0.15F, iron,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.05F, -0.03F, -0.100F, 0.18F, 0.060F, 0.020F, iron, light);
        ps.pushPose();
        ps.translate(-0.05F, 0, 0);
        // Barrel spin is applied only while firing; when idle, the cluster is drawn unrotated
        // whatever barrelAngle holds.
        if (firing) {
            ps.mulPose(Axis.XP.rotationDegrees(barrelAngle));
        }
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.088F, 0.05F, iron, light);
        ps.pushPose();
        ps.translate(-0.05F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04F, GUN_LENGTH, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.4F, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 10, 0.064F, 0.06F, darkGray, light);
        if (firing) {
            // Flash size pulses with the barrel angle as 0.7 + 0.5 times |sin(3 times
            // barrelAngle)|, ranging from 0.7 to 1.2. barrelAngle 30 gives sin 90° = 1 and size
            // 1.2; barrelAngle 60 gives sin 180° = 0 and size 0.7.
            float flick = 0.7F + 0.5F * Math.abs((float) Math.sin(Math.toRadians(barrelAngle * 3.0)));
            renderMuzzleFlash(ps, vc, -0.06F, flick);
        }
        ps.popPose();
        // After these pops the spin frame is gone but yaw and pitch remain, so the feed boxes
        // below tilt with the gun without spinning.
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 0.15F, 0.0F, -0.04F, 0.28F, 0.06F, 0.08F, darkGray,
                light);
        for (int r = 0; r < 4; r++) {
            VehicleGeometryHelper.renderBox(ps, vc, 0.16F + r * 0.07F, -0.005F, -0.05F, 0.015F, 0.07F, 0.1F,
                    iron, light);
        }
        ps.popPose();
    }

    /**
     * Builds the flash from two glow boxes and two crossed quads just behind xExit in the current
     * barrel frame, all at full-bright light so the flash does not darken with the scene. Every
     * dimension scales linearly with size.
     */
    private static void renderMuzzleFlash(PoseStack ps, VertexConsumer vc, float xExit, float size) {
        TextureAtlasSprite flash = getSprite("block/white_concrete");
        // Packs maximum block and sky light into one lightmap value, the usual full-bright
        // setting.
        final int FB = 0xF000F0;
        Matrix4f m = ps.last().pose();
        // Core cube of half-size 0.07 times size, centred on the barrel axis: 0.168 across at size
        // 1.2, 0.098 at size 0.7.
        float cHalf = 0.070F * size;
        VehicleGeometryHelper.renderGlowBox(ps, vc, xExit - 0.020F - cHalf, -cHalf, -cHalf,
                2.0F * cHalf, 2.0F * cHalf, 2.0F * cHalf, 255, 205, 110, 210, FB, flash);
        // A longer streak, 0.30 times size long and ending at xExit, with a thickness of 0.07
        // times size.
        float lHalf = 0.035F * size;
        float lLen = 0.30F * size;
        VehicleGeometryHelper.renderGlowBox(ps, vc, xExit - lLen, -lHalf, -lHalf, lLen,
                2.0F * lHalf, 2.0F * lHalf, 255, 240, 190, 170, FB, flash);
        float sR = 0.160F * size;
        float sT = 0.030F * size;
        float xf = xExit - 0.015F;
        // Two crossed flat quads in the plane x = xf form a star: one 2sR tall and 2sT deep, the
        // other the reverse, each with the -x normal. At size 1 each is 0.32 by 0.06.
        VehicleGeometryHelper.addColorQuad(vc, m,
                xf, -sR, -sT,
                xf, -sR, sT,
                xf, sR, sT,
                xf, sR, -sT,
                255, 235, 160, 150, flash, FB, -1, 0, 0);
        VehicleGeometryHelper.addColorQuad(vc, m,
                xf, -sT, -sR,
                xf, -sT, sR,
                xf, sT, sR,
                xf, sT, -sR,
                255, 235, 160, 150, flash, FB, -1, 0, 0);
    }

    /**
     * Draws two main gear legs at (MAIN_GEAR_X, -0.4, ±MAIN_GEAR_Z) and a tail leg at
     * (TAIL_GEAR_X, -0.12, 0), each swung about z by (1 - gearProgress) times 90 degrees.
     */
    private static void renderLandingGear(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron,
            TextureAtlasSprite black, TextureAtlasSprite darkGray, float gearProgress) {
        // Below 0.01 the gear counts as fully stowed, and nothing is drawn.
        if (gearProgress < 0.01F)
            return;
        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            ps.translate(MAIN_GEAR_X, -0.4F, side * MAIN_GEAR_Z);
            // gearProgress 1 leaves the strut hanging straight down at 0 degrees; 0.5 swings it 45
            // degrees, and 0.01 swings it 89.1 degrees, nearly flat.
            ps.mulPose(Axis.ZP.rotationDegrees((1.0F - gearProgress) * 90.0F));
            VehicleGeometryHelper.renderBox(ps, vc, -0.03F, -GEAR_STRUT_LENGTH, -0.03F, 0.06F,
                    GEAR_STRUT_LENGTH, 0.06F, iron, light);
            float wheelY = -GEAR_STRUT_LENGTH;
            VehicleGeometryHelper.renderBox(ps, vc, -0.04F, wheelY - 0.02F, -0.06F, 0.08F, 0.04F, 0.12F,
                    iron, light);
            ps.pushPose();
            ps.translate(0, wheelY, 0);
            ps.mulPose(Axis.XP.rotationDegrees(90.0F));
            VehicleGeometryHelper.renderCylinderX(ps, vc, 8, WHEEL_RADIUS, 0.10F, black, light);
            ps.popPose();
            VehicleGeometryHelper.renderBox(ps, vc, 0.03F, wheelY - 0.05F, -0.02F, 0.04F, 0.04F, 0.04F,
                    darkGray, light);
            ps.popPose();
        }
        ps.pushPose();
        ps.translate(TAIL_GEAR_X, -0.12F, 0.0F);
        ps.mulPose(Axis.ZP.rotationDegrees((1.0F - gearProgress) * 90.0F));
        float tailStrutLen = 0.40F;
        VehicleGeometryHelper.renderBox(ps, vc, -0.02F, -tailStrutLen, -0.02F, 0.04F, tailStrutLen, 0.04F,
                iron, light);
        ps.pushPose();
        ps.translate(0, -tailStrutLen, 0);
        ps.mulPose(Axis.XP.rotationDegrees(90.0F));
        VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.08F, 0.05F, black, light);
        ps.popPose();
        ps.popPose();
    }

    /**
     * Draws the stores whose count follows the entity: missile racks under the inner pylons at z
     * ±0.95 and rocket pods at ±1.70. loadedAlternating spreads the fired rounds over the two
     * sides. Within a side, loaded items fill the lowest slot indices, so the highest slots empty
     * first.
     */
    private static void renderWeaponsOnPylons(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite green,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black, TextureAtlasSprite white,
            TextureAtlasSprite copper, int hellfireCount, int hydraCount) {
        for (int side = -1; side <= 1; side += 2) {
            float pylonZ = side * 0.95F;
            final int MISSILE_CAPACITY = 8;
            final int MISSILE_PER_RACK = 4;
            // Each side holds 8 missiles, 16 in all. For hellfireCount 13, three have been fired:
            // two from side -1 and one from side +1, leaving 6 and 7.
            int loadedMissiles = loadedAlternating(hellfireCount, MISSILE_CAPACITY * 2, MISSILE_CAPACITY, side);
            VehicleGeometryHelper.renderBox(ps, vc, -1.02F, -0.13000001F, pylonZ - 0.18F, 1.36F, 0.018f, 0.025f, iron,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, -1.02F, -0.13000001F, pylonZ + 0.155F, 1.36F, 0.018f, 0.025f, iron,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.44F, -0.46000004F, pylonZ - 0.025F, 0.08F, 0.34F, 0.05F,
                    darkGray, light);
            for (int slot = 0; slot < MISSILE_CAPACITY; slot++) {
                // Slots at or above the loaded count are skipped; with 6 loaded, slots 6 and 7 are
                // not drawn.
                if (slot >= loadedMissiles) continue;
                // rack = slot / 4 picks a rack along x, and rackSlot splits into the row and
                // column of a 2 by 2 block. Slot 6, for example, gives rack 1 and rackSlot 2,
                // which is row 1, col 0.
                int rack = slot / MISSILE_PER_RACK;
                int rackSlot = slot % MISSILE_PER_RACK;
                int row = rackSlot / 2;
                int col = rackSlot % 2;
                // Rack 0 has its nose at x -1.14 and rack 1 at -0.36; rows drop by 0.18 from y
                // -0.22, and columns sit 0.11 either side of the pylon z.
                float noseX = -1.14f + rack * 0.78f;
                float my = -0.21999998F - row * 0.18f;
                float mz = pylonZ - 0.11f + col * 0.22f;
                float missileLen = 0.7f;
                float missileR = 0.055f;
                ps.pushPose();
                ps.translate(noseX + missileLen, my, mz);
                VehicleGeometryHelper.renderCylinderX(ps, vc, 10, missileR, missileLen, green, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(noseX, my, mz);
                VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 10, 0.05F, 0.1F, darkGray, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(noseX + 0.74F, my, mz);
                VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 8, 0.045F, 0.04F, black, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(noseX + 0.30F, my, mz);
                VehicleGeometryHelper.renderCylinderX(ps, vc, 10, missileR + 0.003F, 0.025f, iron, light);
                ps.popPose();
                // Four fins in a cross, 0.5 behind the nose. Each is 0.16 long and 0.008 thick,
                // reaching from the body radius 0.055 out to 0.14.
                float finChord = 0.16f;
                float finRoot = missileR + 0.0f;
                float finTip = 0.14f;
                float finThk = 0.008f;
                float finX = noseX + 0.5f;
                VehicleGeometryHelper.renderBox(ps, vc, finX, my + finRoot, mz - finThk * 0.5f,
                        finChord, finTip - finRoot, finThk, darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, finX, my - finTip, mz - finThk * 0.5f,
                        finChord, finTip - finRoot, finThk, darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, finX, my - finThk * 0.5f, mz + finRoot,
                        finChord, finThk, finTip - finRoot, darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, finX, my - finThk * 0.5f, mz - finTip,
                        finChord, finThk, finTip - finRoot, darkGray, light);
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            float podZ = side * 1.70F;
            float podCenterY = -0.14999999F;
            ps.pushPose();
            ps.translate(0.85F, podCenterY, podZ);
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 16, 0.22F, 2.35F, darkGray, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(-1.46F, podCenterY, podZ);
            VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.225F, 0.06F, iron, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(0.90F, podCenterY, podZ);
            VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.23F, 0.05F, black, light);
            ps.popPose();
            VehicleGeometryHelper.renderBox(ps, vc, -0.50F, podCenterY + 0.22F, podZ - 0.03F, 0.3F, 0.04F, 0.06F,
                    iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.30F, podCenterY + 0.22F, podZ - 0.03F, 0.3F, 0.04F, 0.06F,
                    iron, light);
            // Each pod holds 19 rockets, 38 in all, spread by the same alternation. A hydraCount
            // of 30 means 8 fired, four per side, leaving 15 in each pod.
            int podRockets = loadedAlternating(hydraCount, 38, 19, side);
            float tubeCenterY = -0.14999999F;
            // drawn counts tubes across the centre tube, the six-tube inner ring and the
            // twelve-tube outer ring: 1 + 6 + 12 = 19, the pod capacity. With 15 rockets, the
            // centre, all six inner tubes and the first eight outer tubes are drawn.
            int drawn = 0;
            if (drawn < podRockets) {
                VehicleGeometryHelper.renderBox(ps, vc, -1.52F, tubeCenterY - 0.025F, podZ - 0.025F, 0.06F,
                        0.05F, 0.05F, iron, light);
                drawn++;
            }
            // Inner ring at radius 0.07, one tube every 60 degrees. The loop stops once drawn
            // reaches podRockets, and drawn carries its count into the outer ring.
            for (int t = 0; t < 6 && drawn < podRockets; t++, drawn++) {
                float angle = (float) (t * Math.PI / 3.0);
                float ty = tubeCenterY + 0.07F * (float) Math.cos(angle);
                float tz = podZ + 0.07F * (float) Math.sin(angle);
                VehicleGeometryHelper.renderBox(ps, vc, -1.52F, ty - 0.022F, tz - 0.022F, 0.06F, 0.044F,
                        0.044F, iron, light);
            }
            // Outer ring at radius 0.14, one tube every 30 degrees, starting straight above the
            // pod centre where t 0 gives cos 1.
            for (int t = 0; t < 12 && drawn < podRockets; t++, drawn++) {
                float angle = (float) (t * Math.PI / 6.0);
                float ty = tubeCenterY + 0.14F * (float) Math.cos(angle);
                float tz = podZ + 0.14F * (float) Math.sin(angle);
                VehicleGeometryHelper.renderBox(ps, vc, -1.52F, ty - 0.022F, tz - 0.022F, 0.06F, 0.044F,
                        0.044F, iron, light);
            }
            VehicleGeometryHelper.renderBox(ps, vc, -0.40F, 0.0F, podZ - 0.03F, 0.15F, 0.15F, 0.06F, darkGray,
                    light);
        }
    }

    /**
     * Returns how many rounds remain on one side when the total is fired alternately, starting
     * with side -1. remaining is clamped to 0..maxTotal first, so a negative count means all fired
     * and a count above the maximum means full. Side -1 takes the rounded-up half of the fired
     * count and side +1 the rounded-down half. Both callers pass maxTotal equal to twice
     * capacityPerSide, so a fully fired store empties both sides; the final clamp keeps the result
     * within 0..capacityPerSide.
     */
    private static int loadedAlternating(int remaining, int maxTotal, int capacityPerSide, int side) {
        int fired = maxTotal - Mth.clamp(remaining, 0, maxTotal);
        // Three fired gives 2 on the left and 1 on the right; four fired gives 2 and 2.
        int firedLeft = (fired + 1) / 2;
        int firedRight = fired / 2;
        int sideFired = side == -1 ? firedLeft : firedRight;
        return Mth.clamp(capacityPerSide - sideFired, 0, capacityPerSide);
    }

    /**
     * Draws an orange glow inside each exhaust outlet that fades in with rotorSpeed; nothing is
     * drawn below 0.3.
     */
    private static void renderEngineExhaustGlow(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite white,
            float rotorSpeed) {
        if (rotorSpeed < 0.3F) return;
        // Alpha scales linearly: 0.3 gives 54, 0.5 gives 90 and 1.0 gives 180.
        int alpha = (int) (180 * rotorSpeed);
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 0.5F;
            ps.pushPose();
            // Same translate and rotate chain as the outlet in renderExhaustDucts, so this glow
            // box at local x 0.30 to 0.48 sits in the outlet, whose outer box spans 0 to 0.45.
            ps.translate(0.7F, ENGINE_Y + 0.1F, z);
            ps.translate(0.55F, 0, 0);
            ps.mulPose(Axis.XP.rotationDegrees(side * 12.0F));
            ps.mulPose(Axis.ZP.rotationDegrees(-18.0F));
            VehicleGeometryHelper.renderGlowBox(ps, vc, 0.30F, -0.07F, -0.10F, 0.18F, 0.14F, 0.20F,
                    255, 180, 50, alpha, light, white);
            ps.popPose();
        }
    }

    /**
     * Draws the canopy glass panes and their frame rails, hinged as one piece about a z-axis line
     * through x -2.5, y 0.6. canopyProgress 0 keeps it closed and 1 swings it 45 degrees.
     */
    private static void renderCanopyGlass(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite glass,
            TextureAtlasSprite darkGray, float canopyProgress) {
        // The matrix is read before any push. When the canopy is open it is replaced by the hinged
        // pose, so the quads below follow the hinge.
        Matrix4f m = ps.last().pose();
        if (canopyProgress > 0.01F) {
            // Rotates about a point: the hinge is moved to the origin, rotated by -canopyProgress
            // times 45 degrees, then moved back. At progress 0.5 the panes turn 22.5 degrees about
            // the hinge line.
            ps.pushPose();
            ps.translate(-2.5F, 0.60F, 0.0F);
            ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 45.0F));
            ps.translate(2.5F, -0.60F, 0.0F);
            m = ps.last().pose();
        }
        // The first five panes enclose the forward station from x -5.0 to -2.5: two sloped sides,
        // a roof split at z 0, and a small face at x -5.0.
        VehicleGeometryHelper.addQuad(vc, m,
                -5.00F, -0.05F, -0.06F,
                -2.50F, -0.05F, -0.45F,
                -2.50F, 1.10F, -0.42F,
                -5.00F, 0.30F, -0.05F,
                glass, light, -0.4F, 0.6F, -0.7F);
        VehicleGeometryHelper.addQuad(vc, m,
                -2.50F, -0.05F, 0.45F,
                -5.00F, -0.05F, 0.06F,
                -5.00F, 0.30F, 0.05F,
                -2.50F, 1.10F, 0.42F,
                glass, light, -0.4F, 0.6F, 0.7F);
        VehicleGeometryHelper.addQuad(vc, m,
                -5.00F, 0.30F, -0.05F,
                -2.50F, 1.10F, -0.42F,
                -2.50F, 1.10F, 0.0F,
                -5.00F, 0.30F, 0.0F,
                glass, light, -0.3F, 0.9F, 0.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -5.00F, 0.30F, 0.0F,
                -2.50F, 1.10F, 0.0F,
                -2.50F, 1.10F, 0.42F,
                -5.00F, 0.30F, 0.05F,
                glass, light, -0.3F, 0.9F, 0.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -5.00F, -0.05F, -0.06F,
                -5.00F, -0.05F, 0.06F,
                -5.00F, 0.30F, 0.05F,
                -5.00F, 0.30F, -0.05F,
                glass, light, -1.0F, 0.0F, 0.0F);
        // The remaining panes enclose the rear station from x -2.42 to -0.5: sides split at -1.5,
        // a face at -2.42, a roof in two parts and a face at -0.5.
        VehicleGeometryHelper.addQuad(vc, m,
                -2.42F, 0.10F, -0.45F,
                -1.50F, 0.10F, -0.52F,
                -1.50F, 1.30F, -0.50F,
                -2.42F, 1.30F, -0.45F,
                glass, light, 0.0F, 0.0F, -1.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -1.50F, 0.10F, -0.52F,
                -0.50F, 0.48F, -0.48F,
                -0.50F, 1.30F, -0.45F,
                -1.50F, 1.30F, -0.50F,
                glass, light, 0.0F, 0.0F, -1.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -2.42F, 0.10F, 0.45F,
                -2.42F, 1.30F, 0.45F,
                -1.50F, 1.30F, 0.50F,
                -1.50F, 0.10F, 0.52F,
                glass, light, 0.0F, 0.0F, 1.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -1.50F, 0.10F, 0.52F,
                -1.50F, 1.30F, 0.50F,
                -0.50F, 1.30F, 0.45F,
                -0.50F, 0.48F, 0.48F,
                glass, light, 0.0F, 0.0F, 1.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -2.42F, 0.10F, -0.45F,
                -2.42F, 0.10F, 0.45F,
                -2.42F, 1.30F, 0.45F,
                -2.42F, 1.30F, -0.45F,
                glass, light, -1.0F, 0.0F, 0.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -2.42F, 1.30F, -0.45F,
                -1.50F, 1.30F, -0.50F,
                -1.50F, 1.30F, 0.50F,
                -2.42F, 1.30F, 0.45F,
                glass, light, 0.0F, 1.0F, 0.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -1.50F, 1.30F, -0.50F,
                -0.50F, 1.30F, -0.45F,
                -0.50F, 1.30F, 0.45F,
                -1.50F, 1.30F, 0.50F,
                glass, light, 0.0F, 1.0F, 0.0F);
        VehicleGeometryHelper.addQuad(vc, m,
                -0.50F, 0.48F, 0.48F,
                -0.50F, 0.48F, -0.48F,
                -0.50F, 1.30F, -0.45F,
                -0.50F, 1.30F, 0.45F,
                glass, light, 1.0F, 0.0F, 0.0F);
        // The frame rails are drawn through ps inside the same pushed pose, so they hinge with the
        // glass; they go into the translucent consumer too.
        VehicleGeometryHelper.renderBox(ps, vc, -5.02F, 0.235F, -0.575F, 2.52F, 0.035F, 0.035F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.02F, 0.235F, 0.54F, 2.52F, 0.035F, 0.035F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.42F, 0.385F, -0.615F, 1.92F, 0.035F, 0.035F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.42F, 0.385F, 0.58F, 1.92F, 0.035F, 0.035F, darkGray,
                light);
        ps.pushPose();
        ps.translate(-2.50F, 0.62F, -0.56F);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, 0.035F, 1.12F, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -4.35F, 0.46F, -0.66F, 0.34F, 0.035F, 0.035F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.35F, 0.46F, 0.625F, 0.34F, 0.035F, 0.035F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.80F, 0.58F, -0.69F, 0.34F, 0.035F, 0.035F, darkGray,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.80F, 0.58F, 0.655F, 0.34F, 0.035F, 0.035F, darkGray,
                light);
        // Pops only if the push above ran; both checks read the same canopyProgress, so the push
        // and pop stay paired.
        if (canopyProgress > 0.01F) {
            ps.popPose();
        }
    }

    /**
     * Resolves a path such as block/iron_block in the default namespace through SpriteCache. Every
     * render type here draws from the block atlas, so the sprites must come from it.
     */
    public static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Returns the block atlas, the same texture that both render types in render draw from.
     */
    @Override
    public ResourceLocation getTextureLocation(ApacheHelicopterEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
