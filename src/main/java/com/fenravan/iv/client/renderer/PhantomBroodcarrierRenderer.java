/*
 * Draws the broodcarrier from block-atlas sprites in an airframe frame where X runs from the nose
 * (negative) to the tail, Y is up and Z is spanwise. On the first render, ensureCacheBuilt runs
 * every static build method against one vertex capture and keeps the result in a static mesh that
 * all instances share. Each frame replays that mesh, then draws the control surfaces, gear, bay
 * doors and pods from the entity's current deflection and progress values. All cutout geometry is
 * written before the translucent buffer is requested for the snout and canopy. The ring tables and
 * fuseCrownY place parts on the body surface for both the cached and the per-frame geometry.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.PhantomMesh;
import com.fenravan.iv.world.entity.vehicle.PhantomBroodcarrierEntity;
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

/**
 * Phantom Broodcarrier renderer.
 *
 * <p>The {@link PhantomMesh} helpers supply the organic body: a vertebral
 * ribcage fuselage, swept membrane wings and eyes at the nose. The static
 * airframe is baked once into a cached mesh and reused every frame; control
 * surfaces, gear, bay doors and brood pods are drawn per frame on the cutout
 * batch, the nose and cockpit glass on the translucent batch.
 */
public class PhantomBroodcarrierRenderer extends EntityRenderer<PhantomBroodcarrierEntity> {

    // ── Scale constants ──
    private static final float HALF_LENGTH = 24.525f;
    /**
     * Z of each wingtip; the swept tip offset and the spanwise stations of ailerons, spoilers,
     * flaps, strobes and wicks are all measured against it.
     */
    private static final float HALF_SPAN = 28.195f;
    /**
     * Radius of the full-width mid-body rings at X = -7, 0 and 7; it also serves as the belly
     * height for gear and bay doors and as the wing-root Z.
     */
    private static final float FUSE_RADIUS = 1.4f;
    /**
     * Lift applied before the yaw and pitch rotations, so the whole model, wheels included, sits
     * this far above the entity origin.
     */
    private static final float Y_GROUND_OFFSET = 2.2f;

    // ── Wing geometry ──
    private static final float WING_ROOT_CHORD = 11.2f;
    /**
     * Chord at the wingtip; thickness and chord are interpolated between the root and tip values
     * by span fraction wherever a part needs the local wing size.
     */
    private static final float WING_TIP_CHORD = 3.4f;
    /**
     * The code shifts the tip aft by HALF_SPAN · sin(35°) ≈ 16.17, which puts the tip leading edge
     * at X ≈ 9.17.
     */
    private static final float WING_SWEEP_DEG = 35f;
    /**
     * Full root thickness; it is halved for the membrane wing and the root fairings, which gives
     * 0.84 above and below the mount plane.
     */
    private static final float WING_THICK_ROOT = 1.68f;
    private static final float WING_THICK_TIP = 0.27f;
    /**
     * X of the root leading edge; with the 11.2 root chord, the root trailing edge lands at X =
     * 4.2, and that bounds the fairings.
     */
    private static final float WING_ROOT_X = -7.0f;
    /**
     * Height of the wing centre plane; at this height a FUSE_RADIUS circle has half-width
     * sqrt(1.4² − 0.84²) = 1.12, which is the inner edge of the fairings.
     */
    private static final float WING_MOUNT_Y = 0.84000003f;

    // ── Engines ──
    private static final float INNER_PYLON_Z = 10.4f;
    private static final float OUTER_PYLON_Z = 18.29f;
    private static final float NACELLE_RADIUS = 0.55f;
    private static final float NACELLE_LENGTH = 4.5f;
    private static final float TWIN_SPACING = 1.4f;
    private static final float PYLON_DROP = 1.8f;

    // ── Stabilizers ──
    private static final float VSTAB_HEIGHT = 8.0f;
    /**
     * Root chord of the fin, which starts at X = 14 on the crown and ends at X = 21.5, where the
     * tail has narrowed to about 0.71.
     */
    private static final float VSTAB_ROOT_CHORD = 7.5f;
    private static final float VSTAB_TIP_CHORD = 3.0f;
    /**
     * Also the rudder thickness, so at zero deflection the rudder box is flush with the fin faces
     * at Z ±0.09.
     */
    private static final float VSTAB_THICK = 0.18f;
    /**
     * Spanwise reach of each tailplane tip from the fin-top centre, giving tips at Z ±7.925.
     */
    private static final float HSTAB_HALF_SPAN = 7.925f;
    private static final float HSTAB_ROOT_CHORD = 4.0f;
    private static final float HSTAB_TIP_CHORD = 1.8f;
    private static final float HSTAB_THICK = 0.12f;

    // ── Bomb bay ──
    private static final float BAY_LENGTH = 8.5f;
    /**
     * Shared by the bay walls and doors; each door is exactly this wide, so the two closed doors
     * meet at Z = 0.
     */
    private static final float BAY_HALF_WIDTH = 0.9f;
    /**
     * Start and end are symmetric about X = 0 and 8.5 apart, matching BAY_LENGTH; doors, ribs and
     * pods all start from BAY_X_START.
     */
    private static final float BAY_X_START = -4.25f;
    private static final float BAY_X_END = 4.25f;

    // ── Landing gear ──
    private static final float FORE_BOGIE_X = -8.0f;
    /**
     * Two main gear stations; renderGear puts a bogie 1.5 ahead of each station and another 1.5
     * behind it.
     */
    private static final float AFT_BOGIE_X = 4.0f;
    /**
     * Full strut length at gearProg = 1; renderGear scales it linearly with progress.
     */
    private static final float GEAR_STRUT_LEN = 1.8f;
    private static final float WHEEL_R = 0.3f;
    /**
     * Spanwise station of the two outrigger legs under the wings.
     */
    private static final float OUTRIGGER_Z = 22.0f;

    // ── Cockpit ──
    private static final float GLASS_NOSE_START = -HALF_LENGTH;
    private static final float GLASS_NOSE_END = -21.0f;
    /**
     * Forward and aft canopy edges; COCKPIT_END is also the hinge line the canopy swings about.
     */
    private static final float COCKPIT_START = -20.5f;
    private static final float COCKPIT_END = -16.0f;

    /**
     * Segment count of every fuselage ring; the reduced counts CYL_SEG − 2 and CYL_SEG − 4 are
     * used for wheels, hubs and hinge pins.
     */
    private static final int CYL_SEG = 12;

    // ── Fuselage spine: circular rings at fixed X stations, tapering from a
    //    pointed nose through the full-width mid body to a narrow tail cone.
    private static float[][] circleProfile(float r) {
        // Point i lies at angle i · 30°, so p[0] is always (r, 0); fuseCrownY reads that first
        // component as the ring's crown height.
        float[][] p = new float[CYL_SEG][2];
        for (int i = 0; i < CYL_SEG; i++) {
            float a = (float) ((i * 2 * Math.PI) / CYL_SEG);
            p[i] = new float[] {r * (float) Math.cos(a), r * (float) Math.sin(a)};
        }
        return p;
    }

    /**
     * Eleven stations, symmetric about 0 from nose tip to tail tip. Entry k pairs with FUS_R[k],
     * so both arrays must keep the same length, and the values must stay increasing for the
     * bracket searches in the profile lambda and fuseCrownY.
     */
    private static final float[] FUS_X = {
        -HALF_LENGTH, -22.0f, -19.0f, -14.0f, -7.0f, 0.0f, 7.0f, 14.0f, 19.0f, 22.0f, HALF_LENGTH
    };
    /**
     * Ring k is a circle of the listed radius; for example, the ring at X = −19 has radius 1.15,
     * and the body is widest, at 1.4, from X = −7 to 7.
     */
    private static final float[][][] FUS_R = {
        circleProfile(0.08f),
        circleProfile(0.60f),
        circleProfile(1.15f),
        circleProfile(1.35f),
        circleProfile(FUSE_RADIUS),
        circleProfile(FUSE_RADIUS),
        circleProfile(FUSE_RADIUS),
        circleProfile(1.30f),
        circleProfile(1.00f),
        circleProfile(0.65f),
        circleProfile(0.25f)
    };

    /**
     * Baked static airframe; being static, one copy serves every renderer instance, and a null
     * value means the next render rebuilds it.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;

    public PhantomBroodcarrierRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Drops the shared mesh; the next render call rebuilds it from scratch, which also re-resolves
     * every sprite.
     */
    public static void clearCache() {
        cachedAirframe = null;
    }

    /**
     * Runs each static build method once against a VertexCapture with a fresh identity PoseStack,
     * so the captured vertices are in airframe coordinates and render() can place them with its
     * own pose. Light 0 is passed while capturing; the real light value is supplied when the mesh
     * is replayed.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;

        var LGRAY = spr("block/quartz_block_side");
        var GRAY = spr("block/blackstone");
        var DGRAY = spr("block/polished_blackstone");
        var BLACK = spr("block/obsidian");
        var IRON = spr("block/netherite_block");
        var WHITE = spr("block/shroomlight");

        var ps = new PoseStack();
        var cap = new CachedMeshRenderer.VertexCapture();

        // All build calls write into the same capture; their order only decides the order of
        // triangles inside it.
        buildFuselage(ps, cap, 0, LGRAY, GRAY, DGRAY, WHITE);
        buildWings(ps, cap, 0, LGRAY, GRAY, DGRAY);
        buildWingRootFairings(ps, cap, 0, LGRAY, GRAY, DGRAY);
        buildVerticalStabilizer(ps, cap, 0, LGRAY, GRAY, DGRAY);
        buildCockpitFrame(ps, cap, 0, DGRAY, BLACK);
        buildBombBayInterior(ps, cap, 0, BLACK, DGRAY, IRON);
        buildDetails(ps, cap, 0, LGRAY, GRAY, DGRAY, WHITE, IRON);

        // Assigned only after every part has been written; if a build method throws, the field
        // stays null and the next frame tries again.
        cachedAirframe = cap.buildMesh();
    }

    /**
     * Replaces the base test with a frustum check alone, so the entity is drawn whenever its
     * culling box is in view, however far away the camera is.
     */
    @Override
    public boolean shouldRender(PhantomBroodcarrierEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(PhantomBroodcarrierEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffers, int light) {
        // Nothing is drawn for a null or removed entity, including whatever the base render call
        // would draw.
        if (entity == null || entity.isRemoved()) return;

        super.render(entity, entityYaw, partialTick, ps, buffers, light);
        // The cache is built lazily, on the first frame that gets past the checks above, rather
        // than in the constructor.
        ensureCacheBuilt();

        // One no-cull cutout buffer on the block atlas takes the airframe, controls, gear, doors
        // and pods; without back-face culling, faces show from both sides whatever their vertex
        // order.
        var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        var LGRAY = spr("block/quartz_block_side");
        var GRAY = spr("block/blackstone");
        var DGRAY = spr("block/polished_blackstone");
        var BLACK = spr("block/obsidian");
        var IRON = spr("block/netherite_block");
        spr("block/shroomlight");
        var GLASS = spr("block/tinted_glass");
        spr("block/blackstone");

        // These are read once per frame and used as fractions, for example struts 1.8 × gearProg
        // long and doors turned bayProg × 90°.
        float gearProg = entity.getGearProgress();
        float bayProg = entity.getBombBayProgress();
        float aileronD = entity.getAileronDeflection();
        float elevatorD = entity.getElevatorDeflection();
        float rudderD = entity.getRudderDeflection();
        float flapD = entity.getFlapDeflection();
        float spoilerD = entity.getSpoilerDeflection();
        entity.getEngineFanRotation();
        int bombCount = entity.getBombCount();

        // Every transform below is popped at the end, so the caller's pose is left unchanged.
        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // Yaw is interpolated by partialTick between the previous and current tick for smooth
        // turning; the negation and +90 turn the model so that at yaw 0 its nose, which lies at
        // −X, points along +Z.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90f));
        // Pitch comes after yaw in the pose, so it tilts the model about its own spanwise Z axis.
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));

        // ── Static airframe ──
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // ── Control surfaces ──
        renderHStab(ps, vc, light, LGRAY, GRAY, elevatorD);
        // Each control-surface method pushes and pops its own pose around its hinge rotation, so
        // no transform leaks into the next call.
        renderRudder(ps, vc, light, LGRAY, rudderD);
        renderAilerons(ps, vc, light, LGRAY, aileronD);
        renderFlaps(ps, vc, light, GRAY, flapD);
        renderSpoilers(ps, vc, light, GRAY, spoilerD);

        // ── Dynamic ──
        renderGear(ps, vc, light, IRON, BLACK, DGRAY, gearProg);
        // Doors are drawn at every bayProg, including 0, where they lie closed.
        renderBayDoors(ps, vc, light, LGRAY, DGRAY, bayProg);
        // Pods only appear once the bay is at least 30% open.
        renderBroodPods(ps, vc, light, bayProg, bombCount);

        // ── Translucent glass (second phase) ──
        var vcG = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // Requested only after all cutout geometry is written; vc is not written after this point.
        renderNoseGlass(ps, vcG, light, GLASS);
        // Canopy progress swings the glass and its frame about the aft hinge inside
        // renderCockpitGlass.
        renderCockpitGlass(ps, vcG, light, GLASS, DGRAY, entity.getCanopyProgress());

        ps.popPose();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Fuselage — vertebral ribcage along the spine rings.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildFuselage(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite lightGray, TextureAtlasSprite gray,
                                      TextureAtlasSprite darkGray, TextureAtlasSprite white) {
        // Build a profile from the ring table and feed it to the ribcage mesher.
        var mesh = new CachedMeshRenderer.PrecomputedMesh();
        // Builds into a fresh PrecomputedMesh and replays it into vc; while caching, vc is the
        // VertexCapture, so these triangles become part of cachedAirframe.
        var mb = mesh.beginBuild();

        float x1 = FUS_X[0];
        float x2 = FUS_X[FUS_X.length - 1];
        // Maps t from 0 to 1 linearly onto X from the nose tip to the tail tip; for example, t =
        // 0.5 gives X = 0, which brackets to ring 5 with radius 1.4.
        PhantomMesh.Profile profile = t -> {
            float x = x1 + (x2 - x1) * t;
            // locate the bracketing spine ring and lerp its mean radius
            int i = 0;
            // Stops at the first i whose next station is at or beyond x, capped at 9 so i + 1
            // stays inside the 11 entries; x = −18.25 stops at i = 2.
            for (; i < FUS_X.length - 2 && FUS_X[i + 1] < x; i++) {}
            // The max guards against a zero-length segment, and the clamp keeps f between 0 and 1
            // even for x outside the station range.
            float f = (x - FUS_X[i]) / Math.max(1e-4f, (FUS_X[i + 1] - FUS_X[i]));
            f = Mth.clamp(f, 0f, 1f);
            return Mth.lerp(f, ringRadius(FUS_R[i]), ringRadius(FUS_R[i + 1]));
        };
        PhantomMesh.ribcage(mb, x1, x2, 0f, 0f, 16, profile, 0.12f, lightGray, gray);

        // a pair of eyes near the nose
        float headR = profile.radiusAt(0.06f);
        PhantomMesh.eye(mb, x1 + 1.2f, headR * 0.35f, headR * 0.72f, headR * 0.30f, darkGray, white);
        PhantomMesh.eye(mb, x1 + 1.2f, headR * 0.35f, -headR * 0.72f, headR * 0.30f, darkGray, white);

        mesh.endBuild();
        // Replays with the caller's pose, which inside ensureCacheBuilt is identity.
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }

    /** Mean axial-plane radius of a fuselage ring (its effective profile width). */
    private static float ringRadius(float[][] ring) {
        // Averages each point's distance from the axis; for the circles in FUS_R this is just the
        // radius, for example 1.4 for the mid rings. Every table ring has CYL_SEG points, so the
        // division has a non-zero count.
        float sum = 0;
        for (float[] pt : ring) sum += (float) Math.sqrt(pt[0] * pt[0] + pt[1] * pt[1]);
        return sum / ring.length;
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Wings — one membrane wing per side, leading edge swept by 35 deg.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildWings(PoseStack ps, VertexConsumer vc, int light,
                                   TextureAtlasSprite lightGray, TextureAtlasSprite gray,
                                   TextureAtlasSprite darkGray) {
        // The tip is displaced aft by HALF_SPAN · sin(sweep): 28.195 × 0.574 ≈ 16.17.
        float sweepRad = (float) Math.toRadians(WING_SWEEP_DEG);
        float sweep = HALF_SPAN * Mth.sin(sweepRad);

        var mesh = new CachedMeshRenderer.PrecomputedMesh();
        var mb = mesh.beginBuild();

        // Side −1 and then +1 mirror the wing in Z, with the root at Z = ±1.4 against the fuselage
        // and the tip at Z = ±28.195.
        for (int side = -1; side <= 1; side += 2) {
            float s = side;
            float rLE = WING_ROOT_X;
            // The root chord runs from X −7 to 4.2, and the tip chord from about 9.17 to 12.57.
            float rTE = rLE + WING_ROOT_CHORD;
            float tLE = rLE + sweep;
            float tTE = tLE + WING_TIP_CHORD;
            float rZ = FUSE_RADIUS * s;
            float tZ = HALF_SPAN * s;
            PhantomMesh.membraneWing(mb, rLE, rTE, rZ, tLE, tTE, tZ,
                WING_MOUNT_Y, WING_THICK_ROOT * 0.5f, 0.135f, 9, 0.55f,
                lightGray, gray);
        }

        mesh.endBuild();
        // As with the fuselage, this is replayed into the capture while caching.
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Wing-root fairings — ramped strips blend the wing root into the
    //  fuselage crown so no joint seam is visible.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildWingRootFairings(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite lightGray, TextureAtlasSprite gray,
                                              TextureAtlasSprite darkGray) {
        // Writes quads straight into vc with the current pose matrix, strip by strip along the
        // root chord. Between X −7 and 4.2 the crown is a constant 1.4, so the top ramp rises from
        // the crown to 1.68 at Z = ±1.12, and the shelf then runs flat out to the wing root at
        // ±1.4.
        float wingY = WING_MOUNT_Y;
        float rHT = WING_THICK_ROOT * 0.5f;
        // Half-width of a FUSE_RADIUS circle at wing height: sqrt(1.96 − 0.7056) = 1.12.
        // WING_MOUNT_Y must stay below FUSE_RADIUS, or the square root of a negative number gives
        // NaN.
        float fuseZatWingY = (float) Math.sqrt(FUSE_RADIUS * FUSE_RADIUS - wingY * wingY);

        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float s = side;
            float fuseEdgeZ = fuseZatWingY * s;
            float wingRootZ = FUSE_RADIUS * s;

            // Eight strips split the 11.2 root chord into pieces 1.4 long; each strip samples the
            // crown again, so the ramp would follow a tapering body.
            int strips = 8;
            for (int i = 0; i < strips; i++) {
                float frac0 = (float) i / strips;
                float frac1 = (float) (i + 1) / strips;

                float x0 = WING_ROOT_X + frac0 * WING_ROOT_CHORD;
                float x1 = WING_ROOT_X + frac1 * WING_ROOT_CHORD;

                float crownY0 = fuseCrownY(x0);
                float crownY1 = fuseCrownY(x1);

                // Top ramp from the centreline crown out to the wing's upper surface at fuseEdgeZ.
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                    x0, crownY0, 0,
                    x1, crownY1, 0,
                    x1, wingY + rHT, fuseEdgeZ,
                    x0, wingY + rHT, fuseEdgeZ,
                    lightGray, light, 0, 1, s);

                // Flat shelf at the wing's top height, between the body edge and the wing root.
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                    x0, wingY + rHT, fuseEdgeZ,
                    x1, wingY + rHT, fuseEdgeZ,
                    x1, wingY + rHT, wingRootZ,
                    x0, wingY + rHT, wingRootZ,
                    lightGray, light, 0, 1, 0);

                // Underside running from the wing plane at the body edge down to the wing's lower
                // surface at the root.
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                    x0, wingY, fuseEdgeZ,
                    x0, wingY - rHT, wingRootZ,
                    x1, wingY - rHT, wingRootZ,
                    x1, wingY, fuseEdgeZ,
                    gray, light, 0, -1, 0);

                // The front closing face is drawn on the first strip only, so the seams between
                // strips stay open.
                if (i == 0) {
                    VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                        x0, crownY0, 0,
                        x0, wingY + rHT, fuseEdgeZ,
                        x0, wingY + rHT, wingRootZ,
                        x0, wingY - rHT, wingRootZ,
                        darkGray, light, -1, 0, 0);
                }
            }

            float xEnd = WING_ROOT_X + WING_ROOT_CHORD;
            float crownYEnd = fuseCrownY(xEnd);
            // Aft closing face at the root trailing edge, X = 4.2.
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                xEnd, wingY - rHT, wingRootZ,
                xEnd, wingY + rHT, wingRootZ,
                xEnd, wingY + rHT, fuseEdgeZ,
                xEnd, crownYEnd, 0,
                darkGray, light, 1, 0, 0);
        }
    }

    /**
     * Returns the crown height at x by interpolating the first component of each ring's p[0],
     * which for a circle equals its radius; callers negate it for the belly because every ring is
     * centred on the axis. For example, x = −18.25 lies 0.15 of the way from −19 (1.15) to −14
     * (1.35), which gives 1.18.
     */
    private static float fuseCrownY(float x) {
        // Outside the station range the end ring's radius is returned, with no extrapolation.
        if (x <= FUS_X[0]) return FUS_R[0][0][0];
        if (x >= FUS_X[FUS_X.length - 1]) return FUS_R[FUS_R.length - 1][0][0];
        // The bounds are inclusive, so an x exactly on a station gets that station's radius from
        // the first matching segment.
        for (int i = 0; i < FUS_X.length - 1; i++) {
            if (x >= FUS_X[i] && x <= FUS_X[i + 1]) {
                float frac = (x - FUS_X[i]) / (FUS_X[i + 1] - FUS_X[i]);
                float r0 = FUS_R[i][0][0];
                float r1 = FUS_R[i + 1][0][0];
                return Mth.lerp(frac, r0, r1);
            }
        }
        // Only reached by NaN, which fails every comparison above and so gets the tail radius.
        return FUS_R[FUS_R.length - 1][0][0];
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Vertical stabilizer — swept fin with a fairing strip blending it into
    //  the tail spine.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildVerticalStabilizer(PoseStack ps, VertexConsumer vc, int light,
                                                TextureAtlasSprite lightGray, TextureAtlasSprite gray,
                                                TextureAtlasSprite darkGray) {
        // The fin root sits on the crown at X = 14 (radius 1.30) and ends at 21.5, where
        // fuseCrownY gives about 0.71, so its root edge slopes down with the tail; the top is 8
        // above the leading-edge base, at 9.30.
        float baseX = AFT_BOGIE_X + 10;  // X = 14.0
        float baseLeY = fuseCrownY(baseX);
        float baseTeY = fuseCrownY(baseX + VSTAB_ROOT_CHORD);
        float topY = baseLeY + VSTAB_HEIGHT;
        // The tip leading edge sits 2.5 aft of the root leading edge; with the 3.0 tip chord, the
        // tip spans X 16.5 to 19.5.
        float topX = baseX + 2.5f;
        float ht = VSTAB_THICK * 0.5f;

        // Side faces at Z = ±0.09, then the leading edge, trailing edge and tip cap; no root face
        // is drawn because the root lies on the crown.
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            baseX, baseLeY, ht,
            baseX + VSTAB_ROOT_CHORD, baseTeY, ht,
            topX + VSTAB_TIP_CHORD, topY, ht,
            topX, topY, ht,
            lightGray, light, 0, 0, 1);
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            topX, topY, -ht,
            topX + VSTAB_TIP_CHORD, topY, -ht,
            baseX + VSTAB_ROOT_CHORD, baseTeY, -ht,
            baseX, baseLeY, -ht,
            lightGray, light, 0, 0, -1);
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            baseX, baseLeY, -ht,
            baseX, baseLeY, ht,
            topX, topY, ht,
            topX, topY, -ht,
            darkGray, light, -1, 0, 0);
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            topX + VSTAB_TIP_CHORD, topY, -ht,
            topX + VSTAB_TIP_CHORD, topY, ht,
            baseX + VSTAB_ROOT_CHORD, baseTeY, ht,
            baseX + VSTAB_ROOT_CHORD, baseTeY, -ht,
            gray, light, 1, 0, 0);
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            topX, topY, -ht,
            topX, topY, ht,
            topX + VSTAB_TIP_CHORD, topY, ht,
            topX + VSTAB_TIP_CHORD, topY, -ht,
            darkGray, light, 0, 1, 0);

        // Four fillet strips along the 7.5 root chord, each 1.875 long, slanting from 0.126 off
        // the centreline at the crown up 0.35 to the fin face at 0.09.
        int fairingStrips = 4;
        for (int i = 0; i < fairingStrips; i++) {
            float frac0 = (float) i / fairingStrips;
            float frac1 = (float) (i + 1) / fairingStrips;
            float fx0 = baseX + frac0 * VSTAB_ROOT_CHORD;
            float fx1 = baseX + frac1 * VSTAB_ROOT_CHORD;
            float crownY0 = fuseCrownY(fx0);
            float crownY1 = fuseCrownY(fx1);
            for (int s = -1; s <= 1; s += 2) {
                if (s == 0) continue;
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                    fx0, crownY0, ht * 1.4f * s,
                    fx1, crownY1, ht * 1.4f * s,
                    fx1, crownY1 + 0.35f, ht * s,
                    fx0, crownY0 + 0.35f, ht * s,
                    gray, light, 0, 0, s);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Cockpit frame — crew bay, pilot chairs + control panel.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildCockpitFrame(PoseStack ps, VertexConsumer vc, int light,
                                          TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        // Centres the crew bay on the canopy midpoint X = −18.25, where the crown is 1.18; cy =
        // 1.18 × 0.55 ≈ 0.65 is the sill height that renderCockpitGlass also computes, and the
        // rail sits 0.05 under the crown, at about 1.13.
        float cockpitCrownY = fuseCrownY((COCKPIT_START + COCKPIT_END) / 2);
        float cy = cockpitCrownY * 0.55f;
        float frameBarY = cockpitCrownY - 0.05f;

        // floor recess + rim
        VehicleGeometryHelper.renderBox(ps, vc, -20.4f, cy - 0.16f, -0.5f,
            4.3f, 0.045f, 1.0f, black, light);
        // Boxes take a minimum corner and then sizes; these two rims run along Z = −0.48 and
        // 0.425, and the next two close the ends at X ≈ −20.48 and −16.07.
        VehicleGeometryHelper.renderBox(ps, vc, -20.45f, cy - 0.1f, -0.48f,
            4.4f, 0.04f, 0.055f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -20.45f, cy - 0.1f, 0.425f,
            4.4f, 0.04f, 0.055f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -20.48f, cy - 0.1f, -0.43f,
            0.055f, 0.04f, 0.86f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -16.07f, cy - 0.1f, -0.43f,
            0.055f, 0.04f, 0.86f, darkGray, light);

        // spine rail
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START, frameBarY, -0.02f,
            COCKPIT_END - COCKPIT_START, 0.05f, 0.04f, darkGray, light);

        // ── Control panel ──
        float deckY = cy - 0.34f;
        // The deck lies 0.34 below the sill, and the upright slab at its forward end is the
        // control panel.
        VehicleGeometryHelper.renderBox(ps, vc, -20.25f, deckY - 0.04f, -0.55f,
            3.9f, 0.05f, 1.1f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -20.2f, deckY + 0.2f, -0.5f,
            0.14f, 0.52f, 1.0f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -20.05f, deckY + 0.56f, -0.42f,
            0.55f, 0.06f, 0.84f, darkGray, light);

        // ── Pilot chairs ──
        float[] seatZs = {-0.36f, 0.08f};
        // Two seats side by side at Z −0.36 and 0.08, each 0.28 wide, with the spine column
        // between them.
        for (float seatZ : seatZs) {
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + 1.25f, deckY, seatZ,
                0.55f, 0.22f, 0.28f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + 1.72f, deckY + 0.16f, seatZ,
                0.10f, 0.55f, 0.28f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + 1.05f, deckY + 0.22f, seatZ + 0.11f,
                0.06f, 0.20f, 0.04f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + 0.98f, deckY + 0.40f, seatZ + 0.08f,
                0.16f, 0.04f, 0.10f, black, light);
        }

        // ── Central spine column ──
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + 1.15f, deckY + 0.02f, -0.06f,
            2.05f, 0.22f, 0.12f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + 1.65f, deckY + 0.24f, -0.03f,
            0.45f, 0.08f, 0.06f, darkGray, light);

        // ── Side canopy glass dividers ──
        float dividerZ = 0.4f;
        // xOff takes 1.0, 2.25 and 3.5, all exact in float, so 3.5 passes the ≤ test and three
        // pillar pairs are drawn.
        for (float xOff = 1.0f; xOff <= 3.5f; xOff += 1.25f) {
            // Pillars rise from the rim height (cy − 0.1) to the rail, about 0.58 tall.
            float pillarH = frameBarY - (cy - 0.1f);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + xOff, cy - 0.1f, -dividerZ - 0.02f,
                0.05f, pillarH, 0.04f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + xOff, cy - 0.1f, dividerZ - 0.02f,
                0.05f, pillarH, 0.04f, darkGray, light);
        }

        // ── Nose glass frame ──
        VehicleGeometryHelper.renderBox(ps, vc, -23.525f, -0.25f, -0.02f,
            2.0f, 0.05f, 0.04f, darkGray, light);
        // The nose-station members use fixed X values near the tip (−24.525) and do not follow
        // fuseCrownY.
        VehicleGeometryHelper.renderBox(ps, vc, -22.525f, -0.5f, -0.3f,
            0.05f, 0.5f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -22.525f, -0.5f, 0.26f,
            0.05f, 0.5f, 0.04f, darkGray, light);

        // nose station floor, seats and front panel
        VehicleGeometryHelper.renderBox(ps, vc, -22.675f, -0.57f, -0.3f,
            0.95f, 0.05f, 0.6f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -21.975f, -0.52f, -0.25f,
            0.22f, 0.24f, 0.2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -21.975f, -0.52f, 0.05f,
            0.22f, 0.24f, 0.2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -23.275f, -0.34f, -0.24f,
            0.1f, 0.24f, 0.48f, black, light);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Bomb bay interior — walls, ceiling, ribs.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildBombBayInterior(PoseStack ps, VertexConsumer vc, int light,
                                             TextureAtlasSprite black, TextureAtlasSprite darkGray,
                                             TextureAtlasSprite iron) {
        // These interior parts are fixed in the cache; only the doors in renderBayDoors move.
        float bayDepth = 1.8f;
        float bayTop = 0.3f;
        float bayWallZ = BAY_HALF_WIDTH;
        float bayWallY = -1.0999999f;
        float bayWallH = 1.12f;
        float bayWallT = 0.04f;
        float ribY = -0.3f;
        float ribH = 0.7f;
        float ribW = 0.04f;

        // x steps from −3.75 by 1.2: −3.75, −2.55, −1.35, −0.15, 1.05, 2.25, 3.45; 4.65 fails the
        // test, so seven rib pairs are drawn.
        for (float x = BAY_X_START + 0.5f; x < BAY_X_END; x += 1.2f) {
            VehicleGeometryHelper.renderBox(ps, vc, x, ribY, -0.82f,
                ribW, ribH, ribW, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, x, ribY, 0.78f,
                ribW, ribH, ribW, iron, light);
        }
        // Ceiling at Y 0.3, spanning the full bay length and centred on Z.
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, bayTop, -bayDepth * 0.5f,
            BAY_LENGTH, 0.04f, bayDepth, black, light);
        // The walls occupy Z −0.94 to −0.90 and 0.90 to 0.94, just outside BAY_HALF_WIDTH on each
        // side, and run from Y −1.10 to 0.02.
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, bayWallY, -bayWallT * 0.5f - bayWallZ - 0.02f,
            BAY_LENGTH, bayWallH, bayWallT, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, bayWallY, bayWallZ - bayWallT * 0.5f + 0.02f,
            BAY_LENGTH, bayWallH, bayWallT, darkGray, light);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Details — antennas, tail cone, strakes, vortex generators, panel
    //  lines, hatches, static wicks, lights.
    // ─────────────────────────────────────────────────────────────────────
    private static void buildDetails(PoseStack ps, VertexConsumer vc, int light,
                                     TextureAtlasSprite lightGray, TextureAtlasSprite gray,
                                     TextureAtlasSprite darkGray, TextureAtlasSprite white,
                                     TextureAtlasSprite iron) {
        // Small fixed parts placed from the same constants as the main surfaces; tipX is the
        // wingtip mid-chord, −7 + 16.17 + 1.7 ≈ 10.87.
        float wY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        float tipX = WING_ROOT_X + sweep + WING_TIP_CHORD * 0.5f;

        // Dorsal + ventral blade antennas
        VehicleGeometryHelper.renderBox(ps, vc, 0, FUSE_RADIUS + 0.01f, -0.05f,
            0.10f, 0.06f, 0.10f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0, -FUSE_RADIUS - 0.06f, -0.05f,
            0.10f, 0.06f, 0.10f, iron, light);

        // Uses the same X = 14 base as the fin, so this light sits just above the fin top at 9.30
        // + 0.02.
        float vstabLeBaseY = fuseCrownY(AFT_BOGIE_X + 10);
        VehicleGeometryHelper.renderBox(ps, vc, 18f,
            vstabLeBaseY + VSTAB_HEIGHT + 0.02f, -0.03f, 0.06f, 0.05f, 0.06f, iron, light);

        // Wingtip strobe lights
        VehicleGeometryHelper.renderBox(ps, vc, tipX, wY, -28.175f,
            0.15f, 0.06f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, tipX, wY, 28.115f,
            0.15f, 0.06f, 0.06f, iron, light);

        // Tail-cone light
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH - 0.08f, 0f, -0.03f,
            0.12f, 0.06f, 0.06f, white, light);

        // Nose probe rod + cross piece
        VehicleGeometryHelper.renderBox(ps, vc, GLASS_NOSE_START - 1.5f, 0.04f, 0f,
            1.6f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, GLASS_NOSE_START - 0.8f, 0.04f, -0.03f,
            0.04f, 0.02f, 0.06f, iron, light);

        // Wing root fillets (closed at x end)
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            // On the negative side the box is shifted by its own 0.16 depth, so both fillets start
            // at |Z| = 1.4 and extend outward.
            float z = FUSE_RADIUS * s;
            float filletZ = s > 0 ? z : z - 0.16f;
            VehicleGeometryHelper.renderBox(ps, vc, -7.8f, wY - 0.05f, filletZ,
                0.8f, 0.15f, 0.16f, gray, light);
        }

        // Wingtip fuel dump stubs
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            // Placed just aft of the tip trailing edge, at X ≈ 12.67.
            float dumpX = WING_ROOT_X + sweep + WING_TIP_CHORD + 0.1f;
            float dumpZ = HALF_SPAN * s;
            VehicleGeometryHelper.renderBox(ps, vc, dumpX, wY - 0.05f, dumpZ - 0.015f * s,
                0.6f, 0.03f, 0.03f, iron, light);
        }

        // Vortex generators along the dorsal spine
        for (int i = 0; i < 8; i++) {
            // Eight generators at X 10.0 to 13.5 in 0.5 steps, each pair at Z ±0.15 on the local
            // crown.
            float vgX = 10.0f + i * 0.5f;
            float vgCrownY = fuseCrownY(vgX);
            for (int s = -1; s <= 1; s += 2) {
                if (s == 0) continue;
                VehicleGeometryHelper.renderBox(ps, vc, vgX, vgCrownY + 0.01f, 0.15f * s,
                    0.08f, 0.12f, 0.015f, darkGray, light);
            }
        }

        // Dorsal skin division line
        VehicleGeometryHelper.renderBox(ps, vc, -5f, fuseCrownY(-5f) + 0.02f, -0.01f,
            0.04f, 0.25f, 0.02f, darkGray, light);

        // SATCOM pod (dorsal)
        ps.pushPose();
        // At X = −12 the crown lies between 1.35 and 1.4, at about 1.364.
        float satcomCrown = fuseCrownY(-12f);
        // The cylinder helper takes only sizes, so the position comes from this translate;
        // pushPose and popPose keep the offset away from later boxes.
        ps.translate(-12f, satcomCrown + 0.05f, 0f);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 8, 0.20f, 0.80f, lightGray, light);
        ps.popPose();

        // Conformal comms wire — catenary across the ribcage
        int wireSegments = 8;
        // The wire runs from X −14 to 14 in eight boxes, each 3.5 long and 0.12 above the crown.
        float wireStartX = -14f;
        float wireEndX = 14f;
        for (int i = 0; i < wireSegments; i++) {
            float frac0 = (float) i / wireSegments;
            float frac1 = (float) (i + 1) / wireSegments;
            float wx0 = wireStartX + frac0 * (wireEndX - wireStartX);
            float wx1 = wireStartX + frac1 * (wireEndX - wireStartX);
            float wy0 = fuseCrownY(wx0) + 0.12f;
            float wy1 = fuseCrownY(wx1) + 0.12f;
            // The lift 4f(1 − f) × 0.08 is zero at both ends and peaks at 0.08 where f = 0.5; for
            // example, the fifth segment starts 0.08 higher than its crown offset alone.
            float sagFrac = 4 * frac0 * (1 - frac0);
            wy0 += sagFrac * 0.08f;
            float sagFrac1 = 4 * frac1 * (1 - frac1);
            wy1 += sagFrac1 * 0.08f;
            float segLen = wx1 - wx0;
            // Each segment is a flat box at the mean height of its two ends, so the curve is
            // approximated in steps.
            VehicleGeometryHelper.renderBox(ps, vc, wx0, (wy0 + wy1) / 2 - 0.005f, -0.005f,
                segLen, 0.01f, 0.01f, darkGray, light);
        }

        // Tapered tail cone
        ps.pushPose();
        // The tail cone starts 0.05 past the tail tip.
        ps.translate(HALF_LENGTH + 0.05f, 0f, 0f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 8,
            0.22f, 0.06f, 0.60f, darkGray, light);
        ps.popPose();

        // Forward-looking IR turret
        float flirR = fuseCrownY(-20f);
        // At X = −20 the ring radius is about 0.97, two thirds of the way from 0.60 to 1.15;
        // negating it puts the turret under the belly, 0.15 below it.
        ps.pushPose();
        ps.translate(-20f, -flirR - 0.15f, 0f);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 8, 0.15f, 0.25f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -20.12f, -flirR - 0.38f, -0.06f,
            0.24f, 0.04f, 0.12f, iron, light);

        // Ventral antenna mast
        VehicleGeometryHelper.renderBox(ps, vc, 3f, -fuseCrownY(3f) - 0.18f, -0.01f,
            0.04f, 0.18f, 0.02f, darkGray, light);

        // Fuel hatch (nose) + refuel probe
        float refuelCrown = fuseCrownY(-15f);
        // At X = −15 the crown is about 1.31, 0.8 of the way from 1.15 to 1.35.
        VehicleGeometryHelper.renderBox(ps, vc, -15f, refuelCrown + 0.01f, -0.12f,
            0.30f, 0.04f, 0.24f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -15.3f, refuelCrown + 0.05f, -0.06f,
            0.60f, 0.03f, 0.12f, iron, light);

        // Body sensors along fuselage
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            // fx takes −10, −6, −2, 2 and 6, giving five strips per side at 0.98 of the mid
            // radius.
            for (float fx = -10f; fx < 10f; fx += 4f) {
                VehicleGeometryHelper.renderBox(ps, vc, fx, 0f, FUSE_RADIUS * 0.98f * s,
                    1.5f, 0.02f, 0.01f, white, light);
            }
        }

        // Hardpoint lug pads
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            // Z = ±2.8, twice the fuselage radius, just outboard of the wing root.
            float lightZ = FUSE_RADIUS * 2 * s;
            VehicleGeometryHelper.renderBox(ps, vc, WING_ROOT_X - 0.05f, wY - 0.05f, lightZ - 0.06f * s,
                0.15f, 0.10f, 0.12f, white, light);
        }

        // Wingtip static discharge wicks
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            float wickBaseX = WING_ROOT_X + sweep + WING_TIP_CHORD;
            float wickZ = HALF_SPAN * s;
            // Three wicks per tip, stacked at wing height −0.08, 0 and +0.08.
            for (int w = 0; w < 3; w++) {
                VehicleGeometryHelper.renderBox(ps, vc, wickBaseX + 0.05f, wY + (w - 1) * 0.08f, wickZ - 0.005f * s,
                    0.25f, 0.008f, 0.008f, iron, light);
            }
        }

        // Fin-tip static wick
        VehicleGeometryHelper.renderBox(ps, vc, 19.55f,
            fuseCrownY(AFT_BOGIE_X + 10) + VSTAB_HEIGHT, -0.004f,
            0.2f, 0.008f, 0.008f, iron, light);

        // Ventral fairing panel seams
        float fwdPanelR = fuseCrownY(-18f);
        // fuseCrownY(−18) ≈ 1.19, negated for the forward belly panel; the aft panel sits at X =
        // 8.
        VehicleGeometryHelper.renderBox(ps, vc, -18f, -fwdPanelR + 0.02f, -0.35f,
            1.5f, 0.02f, 0.7f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, AFT_BOGIE_X + 4f, -fuseCrownY(AFT_BOGIE_X + 4f) + 0.02f, -0.35f,
            2.0f, 0.02f, 0.7f, darkGray, light);

        // Sponson vortex caps
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            // The caps sit at 0.95 of the radius on each side, with their base at Y 0.42.
            VehicleGeometryHelper.renderBox(ps, vc, FORE_BOGIE_X, FUSE_RADIUS * 0.3f, FUSE_RADIUS * 0.95f * s,
                1.2f, 0.80f, 0.015f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 2.0f, FUSE_RADIUS * 0.3f, FUSE_RADIUS * 0.95f * s,
                1.0f, 0.60f, 0.015f, darkGray, light);
        }

        // Belly strakes
        float strakeCrownY = fuseCrownY(19f);
        // fuseCrownY(19) is exactly 1.00, so the strake hangs from Y −1.0 to −1.3.
        VehicleGeometryHelper.renderBox(ps, vc, 18f, -strakeCrownY - 0.3f, -0.02f,
            3.0f, 0.30f, 0.04f, gray, light);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  H-stabilizer — twin swept horizontal fins (port + starboard).
    // ─────────────────────────────────────────────────────────────────────
    private void renderHStab(PoseStack ps, VertexConsumer vc, int light,
                             TextureAtlasSprite lightGray, TextureAtlasSprite gray, float elevD) {
        // Both tailplane halves pivot about the same point on top of the fin, X 18.5 and Y ≈ 9.30,
        // and tilt by the same elevator angle about −Z, 15° at elevD = 1.
        float vstabTopY = fuseCrownY(AFT_BOGIE_X + 10) + VSTAB_HEIGHT;
        float hX = 16.5f;

        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            ps.pushPose();
            ps.translate(hX + 2f, vstabTopY, 0);
            ps.mulPose(Axis.ZN.rotationDegrees(elevD * 15f));

            float tZ = HSTAB_HALF_SPAN * side;
            // tip trailing edge sits just ahead of the root trailing edge
            float tipTE = HSTAB_ROOT_CHORD * 0.5f - 0.1f;
            // Each tip therefore spans X 0.1 to 1.9 in local space, against a root span of −2 to
            // 2.
            float tipLE = tipTE - HSTAB_TIP_CHORD;
            // Only upper and lower faces are drawn; the same vertex order serves both halves
            // because the buffer does not cull.
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                -HSTAB_ROOT_CHORD * 0.5f, HSTAB_THICK * 0.5f, 0,
                HSTAB_ROOT_CHORD * 0.5f, HSTAB_THICK * 0.5f, 0,
                tipTE, HSTAB_THICK * 0.5f, tZ,
                tipLE, HSTAB_THICK * 0.5f, tZ,
                lightGray, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                tipLE, -HSTAB_THICK * 0.5f, tZ,
                tipTE, -HSTAB_THICK * 0.5f, tZ,
                HSTAB_ROOT_CHORD * 0.5f, -HSTAB_THICK * 0.5f, 0,
                -HSTAB_ROOT_CHORD * 0.5f, -HSTAB_THICK * 0.5f, 0,
                gray, light, 0, -1, 0);

            ps.popPose();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Rudder — integral with the swept VSTAB trailing edge.
    // ─────────────────────────────────────────────────────────────────────
    private void renderRudder(PoseStack ps, VertexConsumer vc, int light,
                              TextureAtlasSprite lightGray, float rudD) {
        // The rudder box spans X 19.3 to 21.5 and the full 8.0 fin height above the tail crown at
        // 1.30, and it turns about its own centre, 20° at rudD = 1.
        float baseY = fuseCrownY(AFT_BOGIE_X + 10);
        float rX = 19.3f;
        float ruW = 2.2f;
        float ruH = VSTAB_HEIGHT;

        ps.pushPose();
        // Translating to the box centre, rotating, and then drawing the box offset by half its
        // size makes the rotation pivot on the centre.
        ps.translate(rX + ruW * 0.5f, baseY + ruH * 0.5f, 0);
        ps.mulPose(Axis.YP.rotationDegrees(rudD * 20f));
        VehicleGeometryHelper.renderBox(ps, vc, -ruW * 0.5f, -ruH * 0.5f, -VSTAB_THICK * 0.5f,
            ruW, ruH, VSTAB_THICK, lightGray, light);
        ps.popPose();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Ailerons — on the swept wing trailing edge.
    // ─────────────────────────────────────────────────────────────────────
    private void renderAilerons(PoseStack ps, VertexConsumer vc, int light,
                                TextureAtlasSprite lightGray, float ailD) {
        // Each aileron is a box centred at three quarters of the span, Z ≈ ±21.15, 1.2 ahead of
        // the local trailing edge; its X is −7 + 12.13 + 5.35 − 1.2 ≈ 9.28, and its interpolated
        // thickness is about 0.62.
        float wY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));

        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float frac = 0.75f;
            float midZ = HALF_SPAN * frac * side;
            float midX = WING_ROOT_X + sweep * frac + Mth.lerp(frac, WING_ROOT_CHORD, WING_TIP_CHORD) - 1.2f;
            float aStr = 1.2f;
            float thick = Mth.lerp(frac, WING_THICK_ROOT, WING_THICK_TIP);
            // Half the aileron's spanwise length; on the positive side the box covers Z ≈ 16.92 to
            // 25.38.
            float halfSpan = 4.22925f;

            ps.pushPose();
            ps.translate(midX, wY, midZ);
            // The angle is multiplied by side, so the two ailerons deflect in opposite directions,
            // up to 12° each at ailD = 1.
            ps.mulPose(Axis.ZN.rotationDegrees(ailD * 12f * side));
            VehicleGeometryHelper.renderBox(ps, vc, -aStr * 0.5f, -thick * 0.5f, -halfSpan,
                aStr, thick, halfSpan * 2, lightGray, light);
            ps.popPose();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Flaps — inboard trailing-edge extensions.
    // ─────────────────────────────────────────────────────────────────────
    private void renderFlaps(PoseStack ps, VertexConsumer vc, int light,
                             TextureAtlasSprite gray, float flapD) {
        // Below 0.01 nothing is drawn, so retracted flaps add no geometry.
        if (flapD < 0.01f) return;
        float wY = WING_MOUNT_Y;

        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            // Each flap runs from Z 1.68 to HALF_SPAN / 2 ≈ 14.10, a span of 12.42 centred near
            // 7.89.
            float inZ = 1.6800001f * side;
            float outZ = HALF_SPAN * 0.5f * side;
            float midZ = (inZ + outZ) / 2;
            float fSpan = Math.abs(outZ - inZ);
            float fStr = 2.4f;
            float fThick = 0.12f;

            ps.pushPose();
            // The pivot is 1.0 ahead of the root trailing edge, at X 3.2, on the wing's lower
            // surface at Y 0; both flaps turn the same way, 30° at flapD = 1.
            ps.translate(WING_ROOT_X + WING_ROOT_CHORD - 1.0f, wY - WING_THICK_ROOT * 0.5f, midZ);
            ps.mulPose(Axis.ZN.rotationDegrees(flapD * 30f));
            VehicleGeometryHelper.renderBox(ps, vc, -fStr * 0.5f, -fThick * 0.5f, -fSpan * 0.5f,
                fStr, fThick, fSpan, gray, light);
            ps.popPose();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Spoilers — raised panels on upper wing surface for lift dump / roll.
    // ─────────────────────────────────────────────────────────────────────
    private void renderSpoilers(PoseStack ps, VertexConsumer vc, int light,
                                TextureAtlasSprite gray, float spD) {
        // Below 0.01 nothing is drawn, so closed spoilers add no geometry.
        if (spD < 0.01f) return;
        float wY = WING_MOUNT_Y;

        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float midZ = 9.86825f * side;
            float spX = 1.6f;
            float spZ = 2.4f;
            // Wing thickness at span fraction 0.35, about 1.19; the hinge sits on that upper
            // surface, at Y ≈ 1.43.
            float spThick = Mth.lerp(0.7f * 0.5f, WING_THICK_ROOT, WING_THICK_TIP);
            float hinge = spD * 45f;

            ps.pushPose();
            ps.translate(-2.52f, wY + spThick * 0.5f, midZ);
            // The same sign on both sides, so both spoilers rise upward, up to 45 degrees at spD = 1.
            ps.mulPose(Axis.ZP.rotationDegrees(hinge));
            VehicleGeometryHelper.renderBox(ps, vc, -spX * 0.5f, 0, -spZ * 0.5f,
                spX, 0.06f, spZ, gray, light);
            ps.popPose();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Landing gear — forward bogie (x2), aft bogie (x2), outriggers (x2).
    // ─────────────────────────────────────────────────────────────────────
    private void renderGear(PoseStack ps, VertexConsumer vc, int light,
                            TextureAtlasSprite iron, TextureAtlasSprite black,
                            TextureAtlasSprite darkGray, float gearProg) {
        // Below 0.01 the gear is hidden entirely. Struts scale with progress, while wheels appear
        // only past half extension, when the struts are more than 0.9 long.
        if (gearProg < 0.01f) return;
        float sl = GEAR_STRUT_LEN * gearProg;
        float gY = -FUSE_RADIUS;

        // Bogies sit at X −9.5, −6.5, 2.5 and 5.5 on the centreline, hanging from the belly at Y =
        // −1.4.
        renderBogie(ps, vc, light, iron, black, darkGray,
            FORE_BOGIE_X - 1.5f, gY, 0, sl, gearProg);
        renderBogie(ps, vc, light, iron, black, darkGray,
            FORE_BOGIE_X + 1.5f, gY, 0, sl, gearProg);
        renderBogie(ps, vc, light, iron, black, darkGray,
            AFT_BOGIE_X - 1.5f, gY, 0, sl, gearProg);
        renderBogie(ps, vc, light, iron, black, darkGray,
            AFT_BOGIE_X + 1.5f, gY, 0, sl, gearProg);

        float wY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float oz = OUTRIGGER_Z * side;
            // Outrigger hangs at its spanwise station, 40% back along the local
            // chord, below the local wing thickness.
            float outFrac = 0.7802802f;
            // With outFrac ≈ 0.78, the sweep offset is about 12.62 and 40% of the local chord
            // (≈5.11) is about 2.05, so the leg hangs at X ≈ 7.66.
            float oX = WING_ROOT_X + sweep * outFrac + Mth.lerp(outFrac, WING_ROOT_CHORD, WING_TIP_CHORD) * 0.4f;

            float outThick = Mth.lerp(outFrac, WING_THICK_ROOT, WING_THICK_TIP);
            // The local thickness is ≈0.58, so the wing's lower surface there is at Y ≈ 0.55.
            float wingBottom = wY - outThick * 0.5f;

            // Outrigger legs are half the main strut length, 0.9 at full extension.
            VehicleGeometryHelper.renderBox(ps, vc, oX - 0.03f, wingBottom - sl * 0.5f,
                oz - 0.03f, 0.06f, sl * 0.5f, 0.06f, iron, light);

            // The outrigger wheel appears at the same half-extension threshold as the bogie
            // wheels.
            if (gearProg > 0.5f) {
                ps.pushPose();
                ps.translate(oX, wingBottom - sl * 0.5f - 0.15f, oz);
                VehicleGeometryHelper.renderCylinderZCapped(ps, vc, CYL_SEG - 4, 0.15f, 0.12f, black, light);
                ps.popPose();
            }
        }
    }

    /**
     * Draws one strut hanging sl down from (x, y) and two thinner members beside it, and past half
     * extension adds a four-wheel bogie; at full gear the wheel centres sit at y − 1.8 − 0.3,
     * which is Y = −3.5 under the belly.
     */
    private void renderBogie(PoseStack ps, VertexConsumer vc, int light,
                             TextureAtlasSprite iron, TextureAtlasSprite black,
                             TextureAtlasSprite darkGray,
                             float x, float y, float z, float sl, float gearProgress) {
        VehicleGeometryHelper.renderBox(ps, vc, x - 0.06f, y - sl, z - 0.06f, 0.12f, sl, 0.12f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, x + 0.15f, y - sl * 0.3f, z - 0.025f, 0.05f, sl * 0.7f, 0.05f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - 0.025f, y - sl * 0.4f, z + 0.15f, 0.05f, sl * 0.6f, 0.05f, iron, light);

        if (gearProgress > 0.5f) {
            float wY = y - sl - 0.3f;
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.40f, wY + (WHEEL_R - 0.06f), z - 0.25f,
                0.8f, 0.06f, 0.5f, darkGray, light);

            // r and c each take −1 and +1, which places wheels at ±0.35 in X and ±0.30 in Z around
            // the strut.
            for (int r = -1; r <= 1; r += 2) {
                for (int c = -1; c <= 1; c += 2) {
                    float wx = x + r * 0.35f;
                    float wz = z + c * 0.30f;

                    ps.pushPose();
                    ps.translate(wx, wY, wz);
                    VehicleGeometryHelper.renderCylinderZCapped(ps, vc, CYL_SEG - 2, WHEEL_R, 0.2f, black, light);
                    ps.popPose();

                    ps.pushPose();
                    // The hub disc is shifted 0.08 toward the bogie centreline, opposite to c.
                    ps.translate(wx, wY, wz - 0.08f * c);
                    VehicleGeometryHelper.renderDiscX(ps, vc, CYL_SEG - 4, WHEEL_R * 0.5f, 0.02f, iron, light, true);
                    ps.popPose();

                    VehicleGeometryHelper.renderBox(ps, vc, wx - 0.02f, wY - 0.02f, wz - 0.12f * c,
                        0.04f, 0.04f, 0.12f, iron, light);
                }
            }

            VehicleGeometryHelper.renderBox(ps, vc, x - 0.38f, wY + 0.36f, z - 0.28f,
                0.04f, 0.18f, 0.56f, darkGray, light);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Bomb bay doors — two halves hinged at the bay side edges.
    // ─────────────────────────────────────────────────────────────────────
    private void renderBayDoors(PoseStack ps, VertexConsumer vc, int light,
                                TextureAtlasSprite lightGray, TextureAtlasSprite darkGray, float bayProg) {
        // Each door hinges at Y = −1.4 along its bay edge at Z = ±0.9 and turns about X. At
        // bayProg = 0 the two 0.9-wide panels meet at Z = 0; at bayProg = 1 each has turned 90°
        // and hangs straight down from its hinge.
        float doorSpanZ = BAY_HALF_WIDTH;
        float doorY = -FUSE_RADIUS;
        float doorW = BAY_LENGTH;

        ps.pushPose();
        ps.translate(0, doorY, -doorSpanZ);
        ps.mulPose(Axis.XP.rotationDegrees(bayProg * 90f));
        VehicleGeometryHelper.renderBox(ps, vc,
            BAY_X_START, -0.05f, 0, doorW, 0.10f, doorSpanZ, lightGray, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0, doorY, doorSpanZ);
        // The opposite angle and a box extending toward −Z mirror the first door, so this door
        // also swings downward rather than up into the bay.
        ps.mulPose(Axis.XP.rotationDegrees(-bayProg * 90f));
        VehicleGeometryHelper.renderBox(ps, vc,
            BAY_X_START, -0.05f, -doorSpanZ, doorW, 0.10f, doorSpanZ, lightGray, light);
        ps.popPose();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Brood pods — up to 14 egg-shaped pods hung two abreast in the open
    //  bay, each with a tether, bone ring plates and a glowing stripe.
    //  Built into a PrecomputedMesh and drawn on every call.
    // ─────────────────────────────────────────────────────────────────────
    private void renderBroodPods(PoseStack ps, VertexConsumer vc, int light,
                                 float bayProg, int podCount) {
        // Pods stay hidden until the bay is 30% open, and for a count of zero or less.
        if (bayProg < 0.3f || podCount <= 0) return;

        // Counts above 14 are clamped to the 14 slots, seven rows of two.
        int vis = Math.min(podCount, 14);
        float spacing = 1.1f;
        var mesh = new CachedMeshRenderer.PrecomputedMesh();
        var mb = mesh.beginBuild();
        var bone = spr("block/quartz_block_side");
        var skin = spr("block/blackstone");
        var glow = spr("block/shroomlight");

        for (int i = 0; i < vis; i++) {
            // i / 2 is integer division, so pods pair into rows 1.1 apart; for example, i = 5
            // lands in row 2 at X = −4.25 + 0.4 + 2.2 = −1.65, with Z = +0.35 because 5 is odd.
            float bx = BAY_X_START + 0.4f + (i / 2) * spacing;
            float bz = (i % 2 == 0) ? -0.35f : 0.35f;

            // tether running up out of the pod crown
            mb.tubeSprite(bx, -0.05f + 0.1f, bz, bx, -0.1f, bz, 0.018f, 0.026f, 6, bone);

            // the pod: a tapered egg built from tube segments
            int segs = 4;
            // Four segments along a body 0.4 long, centred on bx.
            for (int s = 0; s < segs; s++) {
                float t1 = (float) s / segs;
                float t2 = (float) (s + 1) / segs;
                // egg profile: widest in the middle, narrowing at both ends
                float r1 = 0.045f + 0.030f * (float) Math.sin(Math.PI * t1);
                float r2 = 0.045f + 0.030f * (float) Math.sin(Math.PI * t2);
                float x1 = bx - 0.2f + 0.4f * t1;
                float x2 = bx - 0.2f + 0.4f * t2;
                // the egg body
                mb.tubeSprite(x1, -0.16f, bz, x2, -0.16f, bz, r1, r2, 10, skin);
                // the bone ring plate riding each segment
                mb.tubeSprite(x2 - 0.012f, -0.16f, bz, x2, -0.16f, bz,
                    r2 * 1.14f, r2 * 1.02f, 10, bone);
            }

            // glowing stripe along the pod
            mb.tubeSprite(bx - 0.18f, -0.125f, bz, bx + 0.18f, -0.125f, bz, 0.007f, 4, glow);
        }

        mesh.endBuild();
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Nose — bone snout rings, tip cap and the two dark eyes.
    // ─────────────────────────────────────────────────────────────────────
    private void renderNoseGlass(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite glass) {
        // Drawn as one mesh on the translucent batch.
        var mesh = new CachedMeshRenderer.PrecomputedMesh();
        // The mesh is built fresh on every call and is not cached; the snout and eyes use the
        // quartz and obsidian sprites fetched here.
        var mb = mesh.beginBuild();
        var bone = spr("block/quartz_block_side");
        var dark = spr("block/obsidian");

        // Three widening bone segments sweeping back from the tip.
        float tip = FUS_X[0];
        int domeSegs = 3;
        // Three segments, each 2.2 / 3 ≈ 0.73 long, run from the tip at X −24.525 back to −22.325,
        // with the radius growing from 0.18 to 0.73.
        for (int t = 0; t < domeSegs; t++) {
            float t1 = (float) t / domeSegs;
            float t2 = (float) (t + 1) / domeSegs;
            float x1 = tip + 2.2f * t1;
            float x2 = tip + 2.2f * t2;
            float r1 = 0.18f + 0.55f * t1;   // widens as it sweeps back
            float r2 = 0.18f + 0.55f * t2;
            // the snout segment
            mb.tubeSprite(x1, 0, 0, x2, 0, 0, r1, r2, 12, bone);
            // a thin bone fold along the seam
            mb.tubeSprite(x2 - 0.1f, 0, 0, x2, 0, 0, r2 * 1.1f, r2 * 1.01f, 12, bone);
        }

        // bone cap at the tip
        float capR = 0.19f;
        // A cap radius of 0.19, just over the 0.18 starting radius of the first segment, closes
        // the tip.
        mb.sphereSprite(tip, 0f, 0f, capR, 9, 6, 0.85f, 0.8f, 0.78f, 0.72f, 1.0f, bone);
        // the two large dark eyes
        for (int side = 0; side < 2; side++) {
            // s is +1 and then −1, which places the eyes at Z ±0.72, 1.2 behind the tip and 0.30
            // up, each with radius 0.34.
            float s = (side == 0) ? 1 : -1;
            mb.sphereSprite(tip + 1.2f, 0.30f, s * 0.72f, 0.34f, 8, 6,
                0.90f, 0.13f, 0.13f, 0.16f, 1.0f, dark);
        }

        mesh.endBuild();
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Cockpit glass — canopy translucent panels, hinged at the aft edge.
    // ─────────────────────────────────────────────────────────────────────
    private void renderCockpitGlass(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite glass, TextureAtlasSprite darkGray, float canopyProgress) {
        // Recomputes the same sill and top heights as buildCockpitFrame (≈0.65 and ≈1.13);
        // changing the crown lookup in only one of them moves the glass and the frame apart.
        float cockpitCrownY = fuseCrownY((COCKPIT_START + COCKPIT_END) / 2);
        float cy = cockpitCrownY * 0.55f;
        float glassTopY = cockpitCrownY - 0.05f;
        float glassZ = 0.4f;

        ps.pushPose();

        // The translate–rotate–translate sequence pivots about the aft top edge (X −16, Y ≈ 1.13),
        // and a negative angle about +Z raises the forward edge, up to 38° at progress 1. The
        // rotation is skipped at or below 0.01, so a closed canopy uses the unrotated pose.
        if (canopyProgress > 0.01f) {
            ps.translate(COCKPIT_END, glassTopY, 0);
            ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 38f));
            ps.translate(-COCKPIT_END, -glassTopY, 0);
        }

        // Every pane and frame part below is drawn under the same pose, so all of them swing
        // together with the canopy.
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            COCKPIT_START, cy, -glassZ,
            COCKPIT_END, cy, -glassZ,
            COCKPIT_END, glassTopY, -glassZ,
            COCKPIT_START, glassTopY, -glassZ,
            glass, light, 0, 0.5f, -0.5f);

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
            COCKPIT_START, glassTopY, -glassZ,
            COCKPIT_END, glassTopY, -glassZ,
            COCKPIT_END, glassTopY, glassZ,
            COCKPIT_START, glassTopY, glassZ,
            glass, light, 0, 1, 0);

        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(),
                COCKPIT_START, cy, glassZ * s,
                COCKPIT_END, cy, glassZ * s,
                COCKPIT_END, glassTopY, glassZ * s,
                COCKPIT_START, glassTopY, glassZ * s,
                glass, light, 0, 0, s);
        }

        float frBtmY = cy - 0.025f;
        float frDepth = 0.04f;
        float frameW = 0.035f;
        float frameLen = COCKPIT_END - COCKPIT_START;

        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START, frBtmY, -glassZ - frameW,
            frameLen, frDepth, frameW, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START, frBtmY, glassZ,
            frameLen, frDepth, frameW, darkGray, light);

        // Hinge bar along Z at the aft edge, 0.8 long to match the canopy width.
        float hingeX = COCKPIT_END - 0.04f;
        float hingeH = 0.08f;
        float hingeLen = glassZ * 2f;
        VehicleGeometryHelper.renderBox(ps, vc, hingeX, frBtmY, -glassZ,
            frDepth, hingeH, hingeLen, darkGray, light);

        ps.pushPose();
        // The pin lies on the pivot point used above, so its axis stays in place while the canopy
        // rotates.
        ps.translate(COCKPIT_END, glassTopY, -glassZ + 0.06f);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, CYL_SEG - 4, 0.035f, hingeLen - 0.12f, darkGray, light);
        ps.popPose();

        float lachX = COCKPIT_END - 0.08f;
        float lachY = glassTopY;
        VehicleGeometryHelper.renderBox(ps, vc, lachX, lachY - 0.07f, -glassZ + 0.08f,
            0.08f, 0.12f, 0.05f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, lachX, lachY - 0.07f, glassZ - 0.13f,
            0.08f, 0.12f, 0.05f, darkGray, light);

        // sill handles on both sides
        VehicleGeometryHelper.renderBox(ps, vc, -19.95f, cy + 0.02f, -glassZ - 0.05f,
            0.55f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -19.95f, cy + 0.02f, glassZ + 0.015f,
            0.55f, 0.035f, 0.035f, darkGray, light);

        // Pops the canopy pose, rotation included.
        ps.popPose();
    }

    /**
     * Resolves a path in the default minecraft namespace through SpriteCache; every path used here
     * is a block texture on the block atlas.
     */
    private static TextureAtlasSprite spr(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Returns the block atlas, the same atlas both render types are created with.
     */
    @Override
    public ResourceLocation getTextureLocation(PhantomBroodcarrierEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
