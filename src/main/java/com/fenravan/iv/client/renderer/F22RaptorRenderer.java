/*
 * Draws an F22RaptorEntity as a jet built from quads, boxes and cylinders that sample block-atlas
 * sprites. Fixed airframe pieces are emitted once into a shared static mesh by ensureCacheBuilt.
 * render() replays that mesh each frame under the entity's interpolated yaw and pitch, then draws
 * the moving parts live from the entity's getters: control surfaces, nozzles, gear, bay doors,
 * stores, afterburner and turret, and finally the canopy through a translucent buffer. All
 * geometry shares one airframe frame: nose toward -X, tail toward +X, Y up and wings along ±Z. The
 * static and live parts line up only while their hardcoded coordinates agree.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.F22RaptorEntity;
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
 * F-22 Raptor model built from block-atlas sprites.
 *
 * <h3>Mesh cache strategy</h3>
 * <p>Static airframe geometry is baked once inside a
 * {@link CachedMeshRenderer.VertexCapture} mesh and replayed
 * per-frame via {@link CachedMeshRenderer.PrecomputedMesh#renderEntity}.
 * Only the articulation (control surfaces, nozzles, gear, canopy, bay doors,
 * weapons, afterburner glow, Phalanx turret) stays inside the live {@code render()} method.
 */
public class F22RaptorRenderer extends EntityRenderer<F22RaptorEntity> {

    // ======================================================================
    //  DIMENSIONS
    // ======================================================================
    private static final float TOTAL_LENGTH   = 12.0f;
    /**
     * Half of the 12-unit length, 6. The fuselage runs from x = -6 (nose tip) to x = +6 (tail
     * end), and the end caps and afterburner plumes are placed at these two ends.
     */
    private static final float HALF_LENGTH    = TOTAL_LENGTH / 2f;

    private static final float WINGSPAN       = 8.5f;
    /**
     * 4.25 is the wing tip Z in both renderWings and renderAilerons. The wingtip fittings and
     * navigation lights in renderFuselageDetails sit just inside it, near ±4.2.
     */
    private static final float HALF_SPAN      = WINGSPAN / 2f;

    private static final float FUSELAGE_HEIGHT     = 1.6f;
    /**
     * Used for the main gear door hinge: 1.2 × 0.875 = 1.05, the same Z as the wing root in
     * renderWings.
     */
    private static final float FUSELAGE_HALF_WIDTH = 1.2f;

    /** Height the airframe is raised above the entity origin. */
    private static final float Y_GROUND_OFFSET     = 1.2f;

    // Wing planform
    private static final float WING_ROOT_CHORD = 3.5f;
    /**
     * The root and tip chords feed both renderWings and renderAilerons, which rebuild the same
     * planform separately. Reading them from these constants keeps the fixed wing and the ailerons
     * aligned when the values change.
     */
    private static final float WING_TIP_CHORD  = 1.5f;
    /**
     * Half of this, 0.04, is how far the top and bottom wing faces sit above and below y = 0.
     */
    private static final float WING_THICKNESS  = 0.08f;
    /** Leading-edge sweep in degrees. */
    private static final float WING_SWEEP_ANGLE = 42.0f;

    // Canted vertical tails
    private static final float VSTAB_HEIGHT      = 1.2f;
    /**
     * renderRudders reads these VSTAB values, while renderVerticalStabilizers uses literal copies
     * of the same height and chords. Edit both together, or the rudder hinge edge will no longer
     * meet the fixed fin.
     */
    private static final float VSTAB_ROOT_CHORD  = 2.5f;
    private static final float VSTAB_TIP_CHORD   = 1.0f;
    /**
     * The +Z tail is rolled about X by +28 degrees and the -Z tail by -28.
     */
    private static final float VSTAB_CANT_ANGLE  = 28.0f;
    private static final float VSTAB_THICKNESS   = 0.06f;

    // Horizontal stab
    private static final float HSTAB_SPAN        = 2.0f;
    private static final float HSTAB_ROOT_CHORD  = 2.0f;
    private static final float HSTAB_TIP_CHORD   = 0.8f;
    private static final float HSTAB_THICKNESS   = 0.05f;

    // Nozzles
    private static final float NOZZLE_WIDTH   = 0.50f;
    /**
     * Nozzle box extents along X (width), Y (height) and Z (depth). With the nozzle origin at x =
     * 5.5, the 0.5 width ends the box at x = 6.0, the tail end.
     */
    private static final float NOZZLE_HEIGHT  = 0.30f;
    private static final float NOZZLE_DEPTH   = 0.50f;
    /**
     * Nozzle centres sit at z = ±0.5, and the afterburner plumes use the same spacing.
     */
    private static final float NOZZLE_SPACING = 0.50f;

    // Landing gear
    private static final float NOSE_GEAR_X    = -4.5f;
    /**
     * Nose gear pivot at x = -4.5, under the cockpit. The nose gear door hinge is 0.15 ahead of
     * it.
     */
    private static final float MAIN_GEAR_X    = 0.5f;
    private static final float MAIN_GEAR_Z    = 1.2f;
    /**
     * Full strut length. renderLandingGear multiplies it by gearProgress, so the struts shorten as
     * they fold.
     */
    private static final float GEAR_STRUT_LENGTH = 1.0f;
    /**
     * Nose wheel radius. The main wheels use 1.3 times this, 0.195.
     */
    private static final float WHEEL_RADIUS   = 0.15f;

    // Canopy
    private static final float CANOPY_START_X  = -4.0f;
    /**
     * CANOPY_START_X and CANOPY_END_X bound the glass from -4.0 to -1.5. renderCockpitFrame uses
     * the same X range for its sill (-6 + 2 and -1.5), so the frame lies under the glass. The
     * canopy hinges at END_X.
     */
    private static final float CANOPY_END_X    = -1.5f;
    private static final float CANOPY_HEIGHT   = 0.85f;
    /**
     * renderCockpitFrame takes this minus 0.05 (0.60) as its interior half-width, keeping the
     * interior inside the glass.
     */
    private static final float CANOPY_HALF_WIDTH = 0.65f;

    // Morph cylinder
    private static final int   CYL_SEGMENTS = 12;

    // ---- Cross-section shape profiles ----
    // Each point is {y, z}; the sections are wider than tall.
    private static final float[][] PROFILE_NOSE_TIP  = {
        { 0.02f,  0.00f}, { 0.01f,  0.015f}, { 0.00f,  0.02f}, {-0.01f,  0.015f},
        {-0.02f,  0.00f}, {-0.01f, -0.015f}, { 0.00f, -0.02f}, { 0.01f, -0.015f}
    };
    /**
     * Every profile lists eight {y, z} points in the same order: top centre, upper +Z, widest +Z,
     * lower +Z, bottom centre, then back round through the -Z side. Tops reach further than
     * bottoms (radome +0.20 against -0.15), so the upper half of the body bulges more.
     */
    private static final float[][] PROFILE_RADOME    = {
        { 0.20f,  0.00f}, { 0.12f,  0.15f}, { 0.00f,  0.20f}, {-0.10f,  0.15f},
        {-0.15f,  0.00f}, {-0.10f, -0.15f}, { 0.00f, -0.20f}, { 0.12f, -0.15f}
    };
    /**
     * Cockpit section, 1.6 wide and 1.0 tall, reached at x = -3.
     */
    private static final float[][] PROFILE_COCKPIT   = {
        { 0.60f,  0.00f}, { 0.40f,  0.55f}, { 0.00f,  0.80f}, {-0.25f,  0.55f},
        {-0.40f,  0.00f}, {-0.25f, -0.55f}, { 0.00f, -0.80f}, { 0.40f, -0.55f}
    };
    private static final float[][] PROFILE_INTAKE    = {
        { 0.65f,  0.00f}, { 0.40f,  0.70f}, { 0.00f,  1.00f}, {-0.30f,  0.70f},
        {-0.55f,  0.00f}, {-0.30f, -0.70f}, { 0.00f, -1.00f}, { 0.40f, -0.70f}
    };
    /**
     * Widest section: z = ±1.2 (FUSELAGE_HALF_WIDTH) and y from -0.70 to +0.70, reached at x = 0.
     */
    private static final float[][] PROFILE_MAX_WIDTH = {
        { 0.70f,  0.00f}, { 0.45f,  0.85f}, { 0.00f,  1.20f}, {-0.35f,  0.85f},
        {-0.70f,  0.00f}, {-0.35f, -0.85f}, { 0.00f, -1.20f}, { 0.45f, -0.85f}
    };
    private static final float[][] PROFILE_AFT       = {
        { 0.60f,  0.00f}, { 0.38f,  0.70f}, { 0.00f,  1.00f}, {-0.30f,  0.70f},
        {-0.60f,  0.00f}, {-0.30f, -0.70f}, { 0.00f, -1.00f}, { 0.38f, -0.70f}
    };
    /**
     * Engine section at x = 4, which tapers to the nozzle profile at the tail, x = 6.
     */
    private static final float[][] PROFILE_ENGINE    = {
        { 0.50f,  0.00f}, { 0.32f,  0.50f}, { 0.00f,  0.70f}, {-0.25f,  0.50f},
        {-0.50f,  0.00f}, {-0.25f, -0.50f}, { 0.00f, -0.70f}, { 0.32f, -0.50f}
    };
    /**
     * The tail cap fans from this profile's mean point. Its upper points (0.25) exceed its lower
     * ones (-0.20), so the mean y is 0.0125 rather than 0.
     */
    private static final float[][] PROFILE_NOZZLE    = {
        { 0.40f,  0.00f}, { 0.25f,  0.35f}, { 0.00f,  0.50f}, {-0.20f,  0.35f},
        {-0.40f,  0.00f}, {-0.20f, -0.35f}, { 0.00f, -0.50f}, { 0.25f, -0.35f}
    };

    // ---- Retained-mode mesh cache ----
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;

    public F22RaptorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Drops the shared static mesh so that the next render() call rebuilds it through
     * ensureCacheBuilt. The field is static, so this affects every instance of this renderer.
     */
    public static void clearCache() { cachedAirframe = null; }

    /**
     * Builds the static mesh on first use and returns at once afterwards, so the cost of emitting
     * the fixed geometry is paid once per clear, not once per frame.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;
        // Sprites are looked up here only while building, so the mesh is built from whatever they
        // resolve to at that moment. A change in the block atlas needs clearCache before it shows
        // in the static parts.
        var GRAY       = getSprite("block/gray_concrete");
        var LIGHT_GRAY = getSprite("block/light_gray_concrete");
        var DARK_GRAY  = getSprite("block/polished_deepslate");
        var BLACK      = getSprite("block/black_concrete");
        var IRON       = getSprite("block/iron_block");
        var YELLOW     = getSprite("block/yellow_concrete");

        // A fresh PoseStack starts at the identity pose. The captured geometry is therefore in the
        // airframe's own frame, without the ground offset, yaw and pitch that render() pushes
        // before replaying it.
        PoseStack buildPs = new PoseStack();
        // The capture object is passed wherever the helpers expect a VertexConsumer, so the same
        // static methods serve both baking and live drawing.
        var cap = new CachedMeshRenderer.VertexCapture();

        // Light is passed as 0 during baking; the frame's packed light reaches the static parts
        // only through the renderEntity call in render(). All these helpers share buildPs, so any
        // of them that pushes must pop before returning.
        renderFuselage(buildPs, cap, 0, GRAY, LIGHT_GRAY, DARK_GRAY, BLACK);
        renderWings(buildPs, cap, 0, GRAY, LIGHT_GRAY, DARK_GRAY);
        renderVerticalStabilizers(buildPs, cap, 0, GRAY, DARK_GRAY);
        renderIntakes(buildPs, cap, 0, GRAY, DARK_GRAY, BLACK);
        renderLERX(buildPs, cap, 0, GRAY, DARK_GRAY);
        renderCockpitFrame(buildPs, cap, 0, DARK_GRAY, BLACK, YELLOW, IRON);
        renderWeaponBayWalls(buildPs, cap, 0, BLACK, DARK_GRAY);
        renderFuselageDetails(buildPs, cap, 0, GRAY, LIGHT_GRAY, DARK_GRAY, BLACK, IRON);
        // The field is assigned last. If anything above throws, it stays null and the build is
        // tried again on the next frame.
        cachedAirframe = cap.buildMesh();
    }

    @Override
    public boolean shouldRender(F22RaptorEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Only the frustum test against the culling box decides visibility. That box has to
        // enclose the whole 12 by 8.5 model, wingtips and afterburner plumes included, or parts
        // will disappear at the screen edges.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(F22RaptorEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Returns before the pose stack is touched, so no push is left unmatched for a null or
        // removed entity.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        // The first frame after construction or after clearCache pays for the whole bake.
        ensureCacheBuilt();

        // All opaque parts go into one cutout buffer on the block atlas. The no-cull type draws
        // faces from both sides, so the hand-ordered quad windings do not decide what is visible
        // in this pass.
        VertexConsumer vc = buffer.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Sprites for the live parts are looked up on every frame; the baked mesh keeps the ones
        // looked up at build time.
        var GRAY       = getSprite("block/gray_concrete");
        getSprite("block/light_gray_concrete");
        var DARK_GRAY  = getSprite("block/polished_deepslate");
        var BLACK      = getSprite("block/black_concrete");
        var IRON       = getSprite("block/iron_block");
        var GLASS      = getSprite("block/tinted_glass");
        var GREEN      = getSprite("block/green_concrete");
        var WHITE      = getSprite("block/white_concrete");

        // State is sampled once per frame. The progress values are treated as fractions from 0
        // (stowed or closed) to 1 (deployed or open): for example, gear doors stop drawing at
        // 0.99, stores appear once a bay passes 0.3, and wheels start at 0.01.
        float gearProgress     = entity.getGearProgress();
        float canopyProgress    = entity.getCanopyProgress();
        float bellyBayProgress = entity.getBellyBayProgress();
        float leftBayProgress  = entity.getLeftBayProgress();
        float rightBayProgress = entity.getRightBayProgress();
        // Deflections are unitless multipliers that each renderer scales to degrees: ailerons ×10
        // or ×20, elevators ×25, rudders ×30. A value of 1.0 therefore gives full travel.
        float aileronDefl      = entity.getAileronDeflection();
        float elevatorDefl     = entity.getElevatorDeflection();
        float rudderDefl       = entity.getRudderDeflection();
        float wheelRot         = entity.getWheelRotation();
        boolean afterburner    = entity.isAfterburnerActive();
        // Store counts decide which weapons are shown. Sidewinders are split between the two side
        // bays by loadedAlternating.
        int bombCount          = entity.getBombCount();
        int amraamCount        = entity.getAmraamCount();
        int sidewinderCount    = entity.getSidewinderCount();

        // Everything below is drawn inside this one push, and the pop after the canopy restores
        // the caller's pose.
        ps.pushPose();
            // Raise the airframe above the entity origin.
            ps.translate(0, Y_GROUND_OFFSET, 0);

            // The model's nose lies on -X, so the interpolated entity yaw is negated and offset by
            // 90 degrees. A yaw of 0 gives a 90-degree turn about Y; a yaw of 90 gives none.
            ps.mulPose(Axis.YP.rotationDegrees(
                    -Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90));
            // Pitch is interpolated the same way and applied after yaw, about the airframe's
            // spanwise Z axis, so it tilts the nose up or down in the model frame.
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            ps.mulPose(Axis.ZP.rotationDegrees(pitch));

            // --- Cached static mesh ---
            cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

            // --- Dynamic control surfaces ---
            renderHorizontalStabilizers(ps, vc, light, GRAY, DARK_GRAY, elevatorDefl);
            renderRudders(ps, vc, light, GRAY, rudderDefl);
            renderAilerons(ps, vc, light, GRAY, aileronDefl);

            // --- Dynamic thrust vectoring ---
            renderThrustVectorNozzles(ps, vc, light, DARK_GRAY, BLACK, entity.getThrustVector());

            // --- Dynamic articulation ---
            renderLandingGear(ps, vc, light, IRON, BLACK, DARK_GRAY, gearProgress, wheelRot);
            // Weapon bay doors are animated, so they are not cached
            renderWeaponBayDoors(ps, vc, light, GRAY, DARK_GRAY, bellyBayProgress, leftBayProgress, rightBayProgress);
            // Visible weapons inside open bays and on wing pylons
            renderVisibleWeapons(ps, vc, light, GREEN, WHITE, IRON, BLACK, bellyBayProgress, leftBayProgress, rightBayProgress, bombCount, amraamCount, sidewinderCount);
            // Plumes are drawn only while the afterburner flag is set. They use the body pose, not
            // the nozzles' thrust-vector rotation.
            if (afterburner) renderAfterburnerGlow(ps, vc, light, WHITE);
            // The turret reads its firing state, angles and barrel spin straight from the entity,
            // and looks up its own sprites.
            renderPhalanxDome(ps, vc, light, entity);

            // Canopy (translucent)
            VertexConsumer vcGlass = buffer.getBuffer(
                    RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
            // Drawn last and into a separate translucent buffer, so the tinted glass can blend
            // over the cockpit interior already submitted.
            renderCanopy(ps, vcGlass, light, GLASS, DARK_GRAY, canopyProgress);

        ps.popPose();
    }

    // ================================================================
    //  STATIC AIRFRAME GEOMETRY  (baked into cachedAirframe)
    // ================================================================

    // ---- Morphed-profile fuselage ----
    private static void renderFuselage(PoseStack ps, VertexConsumer vc, int light,
                                       TextureAtlasSprite gray, TextureAtlasSprite lightGray,
                                       TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        // 7 sections: nose tip → radome → cockpit → intakes → max width → aft → engine → nozzle
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_NOSE_TIP, PROFILE_RADOME,   -HALF_LENGTH, -HALF_LENGTH + 1.5f, gray, light);
        // The seven lofts chain end to end from -6 to +6 with no gaps: 1.5-unit steps up to x = 0,
        // then 2-unit steps to the tail.
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_RADOME,   PROFILE_COCKPIT,  -HALF_LENGTH + 1.5f, -HALF_LENGTH + 3.0f, gray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_COCKPIT,  PROFILE_INTAKE,   -HALF_LENGTH + 3.0f, -HALF_LENGTH + 4.5f, gray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_INTAKE,   PROFILE_MAX_WIDTH,-HALF_LENGTH + 4.5f, -HALF_LENGTH + 6.0f, gray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_MAX_WIDTH, PROFILE_AFT,      -HALF_LENGTH + 6.0f, -HALF_LENGTH + 8.0f, gray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_AFT,      PROFILE_ENGINE,  -HALF_LENGTH + 8.0f, -HALF_LENGTH + 10.0f, gray, light);
        VehicleGeometryHelper.renderMorphedExtrusion(ps, vc, PROFILE_ENGINE,   PROFILE_NOZZLE,  -HALF_LENGTH + 10.0f, -HALF_LENGTH + 12.0f, gray, light);
        // Nose tip cap, facing -X
        var m = ps.last().pose();
        // The cap is a fan of triangles from the profile's mean point. For the nose tip, the y and
        // z values cancel in pairs, so the centre is (0, 0).
        float ncy = 0, ncz = 0;
        for (float[] p : PROFILE_NOSE_TIP) { ncy += p[0]; ncz += p[1]; }
        ncy /= PROFILE_NOSE_TIP.length; ncz /= PROFILE_NOSE_TIP.length;
        // The nose cap winds centre, next, current, while the tail cap winds centre, current,
        // next. These are opposite orders for opposite facings, matching normals of -X and +X. The
        // modulo wraps the last point back to the first so the fan closes.
        for (int i = 0; i < PROFILE_NOSE_TIP.length; i++) {
            int nextI = (i + 1) % PROFILE_NOSE_TIP.length;
            VehicleGeometryHelper.addTri(vc, m,
                    -HALF_LENGTH, ncy, ncz,
                    -HALF_LENGTH, PROFILE_NOSE_TIP[nextI][0], PROFILE_NOSE_TIP[nextI][1],
                    -HALF_LENGTH, PROFILE_NOSE_TIP[i][0], PROFILE_NOSE_TIP[i][1],
                    darkGray, light,
                    -1f, 0f, 0f);
        }
        // Cockpit canopy rail strip
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 2.2f, 0.58f, -0.2f, 2.0f, 0.025f, 0.4f, darkGray, light);
        // Fuselage spine / seam line (thin lighter strip)
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 5.0f, 0.69f, -0.05f, 5.0f, 0.03f, 0.1f, lightGray, light);
        // Nozzle end cap, facing +X
        float rcy = 0, rcz = 0;
        // Mean of the nozzle profile: the y values sum to 0.10, giving rcy = 0.0125, and the z
        // values sum to 0.
        for (float[] p : PROFILE_NOZZLE) { rcy += p[0]; rcz += p[1]; }
        rcy /= PROFILE_NOZZLE.length; rcz /= PROFILE_NOZZLE.length;
        for (int i = 0; i < PROFILE_NOZZLE.length; i++) {
            int nextI = (i + 1) % PROFILE_NOZZLE.length;
            VehicleGeometryHelper.addTri(vc, m,
                    HALF_LENGTH, rcy, rcz,
                    HALF_LENGTH, PROFILE_NOZZLE[i][0], PROFILE_NOZZLE[i][1],
                    HALF_LENGTH, PROFILE_NOZZLE[nextI][0], PROFILE_NOZZLE[nextI][1],
                    darkGray, light,
                    1f, 0f, 0f);
        }
        // Lower aft fairing plate
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH -1.5f, -0.42f, -0.4f, 1.5f, 0.06f, 0.8f, gray, light);
        // Upper aft fairing strip
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH -1.5f, 0.36f, -0.2f, 1.5f, 0.06f, 0.4f, lightGray, light);

        // ---- Wing root attachment fittings ----
        // Left root fitting
        VehicleGeometryHelper.renderBox(ps, vc, -1.5f, -0.04f, -1.05f, 3.5f, 0.12f, 0.18f, gray, light);
        // Right root fitting
        VehicleGeometryHelper.renderBox(ps, vc, -1.5f, -0.04f, 0.87f, 3.5f, 0.12f, 0.18f, gray, light);

        // ---- Panels under the intakes ----
        for (int side = 0; side < 2; side++) {
            // Side 0 is +Z and side 1 is -Z.
            float zSign = side == 0 ? 1f : -1f;
            float panelZ = 0.78f * zSign;
            float panelOut = 1.12f * zSign;
            // renderBox is given a lower corner and positive sizes, so the corner takes the
            // smaller Z of the two edges. For side 1, min(-0.78, -1.12) = -1.12, with width 0.34.
            // The X range -1.8..0.4 and these Z edges match the intake duct in renderIntakes.
            VehicleGeometryHelper.renderBox(ps, vc, -1.8f, -0.18f, Math.min(panelZ, panelOut),
                    2.2f, 0.04f, Math.abs(panelOut - panelZ), darkGray, light);
        }

        // ---- Fillets where the tail fins meet the body ----
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // The Z offsets are mirrored by hand instead of multiplied by zSign, because the box
            // corner must be its lowest Z. The +Z fillet spans 0.42..0.62 and the -Z one
            // -0.62..-0.42.
            float filletZ = zSign > 0 ? 0.42f : -0.62f;
            // Starting at x = 3.0, the fillets begin where the fixed fin roots start in
            // renderVerticalStabilizers.
            VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.38f, filletZ, 2.5f, 0.10f, 0.20f, gray, light);
        }

        // ---- Nozzle side fairings ----
        VehicleGeometryHelper.renderBox(ps, vc, 5.5f, -0.2f, -0.55f, 0.5f, 0.4f, 0.08f, gray, light);
        // This pairs with the box above to place fairings at z -0.55..-0.47 and 0.47..0.55,
        // flanking the nozzles that occupy x 5.5..6.0.
        VehicleGeometryHelper.renderBox(ps, vc, 5.5f, -0.2f, 0.47f, 0.5f, 0.4f, 0.08f, gray, light);

        // Belly panel
        VehicleGeometryHelper.renderBox(ps, vc, -1.5f, -0.58f, -0.5f, 3.5f, 0.04f, 1.0f, lightGray, light);
    }

    // ---- Swept wings (4 spanwise strips per side) ----
    private static void renderWings(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite gray, TextureAtlasSprite lightGray,
                                    TextureAtlasSprite darkGray) {
        // One matrix is taken for the whole wing. The method never pushes, so the matrix stays
        // valid for every quad it emits.
        var m = ps.last().pose();

        // Root Z, 1.05, is also the main gear door hinge Z (FUSELAGE_HALF_WIDTH × 0.875).
        float fuselageZ = 1.05f;       // Wing root at the fuselage edge
        float tipZ      = HALF_SPAN;   // Wingtip
        float spanLength = tipZ - fuselageZ;
        // Leading-edge setback at the tip: 3.2 span × tan(42°) ≈ 3.2 × 0.900 ≈ 2.88.
        float sweepOffset = spanLength * (float) Math.tan(Math.toRadians(WING_SWEEP_ANGLE));

        // The root chord runs from x -1.5 to 2.0 and the tip chord from about 1.38 to 2.88.
        // renderAilerons repeats these four lines, and the two copies must stay identical.
        float rootLeadX  = -WING_ROOT_CHORD + 2.0f;
        float rootTrailX = rootLeadX + WING_ROOT_CHORD;
        float tipLeadX   = rootLeadX + sweepOffset;
        float tipTrailX  = tipLeadX + WING_TIP_CHORD;

        float wingY = 0;
        float halfThick = WING_THICKNESS * 0.5f;

        // The fixed wing covers the front 75 % of the chord; the rest is the aileron
        int strips = 4;
        // Four equal spanwise strips, each 0.8 wide: strip 0 covers z 1.05..1.85 and strip 3
        // covers z 3.45..4.25. The edges are linearly interpolated, so the swept outline stays
        // straight.
        for (int s = 0; s < strips; s++) {
            float t0 = (float) s / strips, t1 = (float)(s + 1) / strips;
            // Each strip is emitted for +Z and again for -Z. The mirrored quads list their
            // vertices in a different order so their winding still agrees with their flipped
            // normals.
            float z0 = Mth.lerp(t0, fuselageZ, tipZ), z1 = Mth.lerp(t1, fuselageZ, tipZ);
            float leadX0 = Mth.lerp(t0, rootLeadX, tipLeadX), leadX1 = Mth.lerp(t1, rootLeadX, tipLeadX);
            float trailX0 = Mth.lerp(t0, rootTrailX, tipTrailX), trailX1 = Mth.lerp(t1, rootTrailX, tipTrailX);
            // The hinge line is at 75% of the chord: -1.5 + 0.75 × 3.5 = 1.125 at the root, and
            // about 1.38 + 0.75 × 1.5 ≈ 2.51 at the tip. The fixed skin stops here, and
            // renderAilerons draws from here to the trailing edge.
            float ctrlX0 = Mth.lerp(0.75f, leadX0, trailX0), ctrlX1 = Mth.lerp(0.75f, leadX1, trailX1);

            // Top
            VehicleGeometryHelper.addQuad(vc, m, leadX0, wingY + halfThick, z0,
                                          leadX1, wingY + halfThick, z1,
                                          ctrlX1, wingY + halfThick, z1,
                                          ctrlX0, wingY + halfThick, z0,
                                          gray, light, 0, 1, 0);
            // Bottom
            VehicleGeometryHelper.addQuad(vc, m, leadX0, wingY - halfThick, z0,
                                          ctrlX0, wingY - halfThick, z0,
                                          ctrlX1, wingY - halfThick, z1,
                                          leadX1, wingY - halfThick, z1,
                                          lightGray, light, 0, -1, 0);
            // Leading edge — normal -X/+Z, forward and outward
            VehicleGeometryHelper.addQuad(vc, m, leadX0, wingY - halfThick, z0,
                                          leadX1, wingY - halfThick, z1,
                                          leadX1, wingY + halfThick, z1,
                                          leadX0, wingY + halfThick, z0,
                                          darkGray, light, -0.7f, 0, 0.7f);
            // Top mirror
            VehicleGeometryHelper.addQuad(vc, m, leadX0, wingY + halfThick, -z0,
                                          ctrlX0, wingY + halfThick, -z0,
                                          ctrlX1, wingY + halfThick, -z1,
                                          leadX1, wingY + halfThick, -z1,
                                          gray, light, 0, 1, 0);
            // Bottom mirror
            VehicleGeometryHelper.addQuad(vc, m, leadX0, wingY - halfThick, -z0,
                                          leadX1, wingY - halfThick, -z1,
                                          ctrlX1, wingY - halfThick, -z1,
                                          ctrlX0, wingY - halfThick, -z0,
                                          lightGray, light, 0, -1, 0);
            // LE mirror
            VehicleGeometryHelper.addQuad(vc, m, leadX0, wingY - halfThick, -z0,
                                          leadX0, wingY + halfThick, -z0,
                                          leadX1, wingY + halfThick, -z1,
                                          leadX1, wingY - halfThick, -z1,
                                          darkGray, light, -0.7f, 0, -0.7f);
        }

        // ---- Wingtip caps ----
        float tipCtrlX = Mth.lerp(0.75f, tipLeadX, tipTrailX);
        // Forward tip cap
        VehicleGeometryHelper.addQuad(vc, m, tipLeadX, wingY - halfThick, tipZ,
                                      tipCtrlX, wingY - halfThick, tipZ,
                                      tipCtrlX, wingY + halfThick, tipZ,
                                      tipLeadX, wingY + halfThick, tipZ,
                                      darkGray, light, 0, 0, 1);
        // Mirror of the forward tip cap on -Z, with the vertices reordered for the -Z normal.
        VehicleGeometryHelper.addQuad(vc, m, tipLeadX, wingY + halfThick, -tipZ,
                                      tipCtrlX, wingY + halfThick, -tipZ,
                                      tipCtrlX, wingY - halfThick, -tipZ,
                                      tipLeadX, wingY - halfThick, -tipZ,
                                      darkGray, light, 0, 0, -1);
        // Aft tip cap
        VehicleGeometryHelper.addQuad(vc, m, tipCtrlX, wingY - halfThick, tipZ,
                                      tipTrailX, wingY - halfThick, tipZ,
                                      tipTrailX, wingY + halfThick, tipZ,
                                      tipCtrlX, wingY + halfThick, tipZ,
                                      darkGray, light, 0, 0, 1);
        // The aft part of the tip cap covers the aileron chord, from 75% to the trailing edge;
        // this is its -Z mirror.
        VehicleGeometryHelper.addQuad(vc, m, tipCtrlX, wingY + halfThick, -tipZ,
                                      tipTrailX, wingY + halfThick, -tipZ,
                                      tipTrailX, wingY - halfThick, -tipZ,
                                      tipCtrlX, wingY - halfThick, -tipZ,
                                      darkGray, light, 0, 0, -1);
        // Trailing edge from root to tip
        VehicleGeometryHelper.addQuad(vc, m, rootTrailX, wingY - halfThick, fuselageZ,
                                      rootTrailX, wingY + halfThick, fuselageZ,
                                      tipTrailX, wingY + halfThick, tipZ,
                                      tipTrailX, wingY - halfThick, tipZ,
                                      gray, light, 0.5f, 0, 0.87f);
        // Other side too
        VehicleGeometryHelper.addQuad(vc, m, rootTrailX, wingY + halfThick, -fuselageZ,
                                      rootTrailX, wingY - halfThick, -fuselageZ,
                                      tipTrailX, wingY - halfThick, -tipZ,
                                      tipTrailX, wingY + halfThick, -tipZ,
                                      gray, light, 0.5f, 0, -0.87f);
    }

    // ---- Canted vertical tails (fixed part; rudders are rendered live) ----
    private static void renderVerticalStabilizers(PoseStack ps, VertexConsumer vc, int light,
                                                   TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        float rootStartX = 3.0f;
        float rootEndX = 5.5f;
        // Literal copies of VSTAB_ROOT_CHORD (5.5 - 3.0 = 2.5), VSTAB_TIP_CHORD and VSTAB_HEIGHT.
        // renderRudders reads the constants, so both places must change together for the hinge
        // lines to keep matching.
        float rootChord = rootEndX - rootStartX;
        float tipChord = 1.0f;
        float vstabH = 1.2f;
        // Half-thickness: the fin's two faces sit at local z = ±0.03.
        float thick = 0.03f;

        // Fin roots sit at y = 0.45 and z = ±0.55; renderRudders uses the same base.
        float vstabBaseY = 0.45f;
        float vstabBaseZ = 0.55f;
        // Share of the chord ahead of the rudder hinge
        float fixedFraction = 0.7f;

        // Side +1 is the +Z fin. Each fin gets its own frame: it is moved to its root, then rolled
        // about X by ±28 degrees, so the local y axis runs up the canted fin.
        for (int bi = 0; bi < 2; bi++) {
            float side = bi == 0 ? 1 : -1;
            float totalCant = side * VSTAB_CANT_ANGLE;

            ps.pushPose();
                ps.translate(0, vstabBaseY, vstabBaseZ * side);
                ps.mulPose(Axis.XP.rotationDegrees(totalCant));

                var m = ps.last().pose();
                int strips = 3;
                // Three strips up the fin, each 0.4 high.
                for (int s = 0; s < strips; s++) {
                    float t0 = (float) s / strips, t1 = (float)(s + 1) / strips;
                    float y0 = t0 * vstabH, y1 = t1 * vstabH;
                    // Chord tapers towards the tip
                    float chord0 = Mth.lerp(t0, rootChord, tipChord);
                    // The chord tapers from 2.5 at the root to 1.0 at the tip, for example 2.0 at
                    // one third of the height.
                    float chord1 = Mth.lerp(t1, rootChord, tipChord);
                    // Leading edge sweeps back towards the tip
                    float startX0 = Mth.lerp(t0, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                    // The leading edge moves back by (2.5 - 1.0) × 0.3 = 0.45 over the full
                    // height, from x 3.0 to 3.45.
                    float startX1 = Mth.lerp(t1, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                    float fixedEndX0 = startX0 + chord0 * fixedFraction;
                    // The fixed part ends at 70% of the chord: 3.0 + 1.75 = 4.75 at the root and
                    // 3.45 + 0.7 = 4.15 at the tip. renderRudders starts its surface at the same
                    // points.
                    float fixedEndX1 = startX1 + chord1 * fixedFraction;

                    // The outer face is at +thick with normal +side, and the inner face is at
                    // -thick with its vertex order reversed; the leading edge follows. No face is
                    // drawn along the hinge line.
                    VehicleGeometryHelper.addQuad(vc, m, startX0, y0, thick, startX1, y1, thick,
                                                  fixedEndX1, y1, thick, fixedEndX0, y0, thick, gray, light, 0, 0, side);
                    VehicleGeometryHelper.addQuad(vc, m, startX0, y0, -thick, fixedEndX0, y0, -thick,
                                                  fixedEndX1, y1, -thick, startX1, y1, -thick, gray, light, 0, 0, -side);
                    VehicleGeometryHelper.addQuad(vc, m, startX0, y0, -thick, startX1, y1, -thick,
                                                  startX1, y1, thick, startX0, y0, thick, darkGray, light, -1, 0, 0);
                }

                // Top tip cap
                float tipStartX = rootStartX + (rootChord - tipChord) * 0.3f;
                float tipEndX = tipStartX + tipChord * fixedFraction;
                VehicleGeometryHelper.addQuad(vc, m, tipStartX, vstabH, -thick, tipEndX, vstabH, -thick,
                                              tipEndX, vstabH, thick, tipStartX, vstabH, thick, darkGray, light, 0, 1, 0);

            // Popping before the next fin makes the second fin's translate start again from the
            // body pose.
            ps.popPose();
        }
    }

    // ---- Engine intakes ----
    private static void renderIntakes(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        var m = ps.last().pose();
        // The duct spans x -1.8 to 0.4. renderLERX ends its strake at the same -1.8.
        float intakeStartX = -1.8f;
        float intakeEndX   = 0.4f;
        float intakeLen    = intakeEndX - intakeStartX;

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            // Inner wall at z 0.78 and outer wall at 1.12 on the +Z side, sign-flipped for -Z. The
            // same figures place the under-intake panels in renderFuselage.
            float innerZ = 0.78f * zSign;
            float outerZ = 1.12f * zSign;
            float bottomY = -0.15f;
            float topY    = 0.42f;
            float midY    = (bottomY + topY) * 0.5f;
            // The lip flares at the mouth: its top outer edge reaches 0.04 further out (1.16 on
            // +Z), and its bottom inner edge sits 0.02 further in (0.76). Further aft the skin
            // narrows and drops 0.03, giving the duct a slight taper.
            float peakOuter = outerZ + 0.04f * zSign;
            float peakInner = innerZ - 0.02f * zSign;

            // Outer skin: top, bottom and outboard side
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX, topY, innerZ, intakeStartX, topY, peakOuter,
                    intakeEndX, topY - 0.03f, outerZ, intakeEndX, topY - 0.03f, innerZ + 0.08f * zSign,
                    darkGray, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX, bottomY, peakInner, intakeStartX, bottomY, outerZ,
                    intakeEndX, bottomY + 0.03f, outerZ, intakeEndX, bottomY + 0.03f, innerZ + 0.06f * zSign,
                    darkGray, light, 0, -1, 0);
            // The outboard wall joins the flared top lip at the mouth to the lowered top edge at
            // the aft end.
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX, bottomY, outerZ, intakeStartX, topY, peakOuter,
                    intakeEndX, topY - 0.03f, outerZ, intakeEndX, bottomY + 0.03f, outerZ,
                    darkGray, light, 0, 0, zSign);

            // Dark intake mouth (upper and lower halves)
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX - 0.02f, topY, innerZ, intakeStartX - 0.02f, topY,
                    peakOuter, intakeStartX - 0.02f, midY, outerZ, intakeStartX - 0.02f, midY, innerZ + 0.05f * zSign,
                    black, light, -1, 0, 0);
            // The mouth is split at midY = (−0.15 + 0.42) / 2 = 0.135, so each half can follow its
            // own inner edge. Both halves sit at x -1.82, 0.02 ahead of the skin's front edge, so
            // the black face does not share a plane with the skin.
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX - 0.02f, midY, innerZ + 0.05f * zSign,
                    intakeStartX - 0.02f, midY, outerZ, intakeStartX - 0.02f, bottomY, outerZ,
                    intakeStartX - 0.02f, bottomY, peakInner, black, light, -1, 0, 0);

            // Duct interior: inner wall, ceiling, floor
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX, bottomY + 0.04f, innerZ + 0.04f * zSign,
                    intakeEndX, bottomY + 0.04f, innerZ + 0.06f * zSign, intakeEndX, topY - 0.04f, innerZ + 0.06f * zSign,
                    intakeStartX, topY - 0.04f, innerZ + 0.04f * zSign, black, light, 0, 0, -zSign);
            // Interior faces are inset 0.04 from the skin and face inward (normals -zSign, down
            // and up), so the duct reads as hollow when seen through the mouth.
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX, topY - 0.04f, innerZ + 0.04f * zSign,
                    intakeEndX, topY - 0.04f, innerZ + 0.06f * zSign, intakeEndX, topY - 0.04f, outerZ - 0.04f * zSign,
                    intakeStartX, topY - 0.04f, outerZ - 0.04f * zSign, black, light, 0, -1, 0);
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX, bottomY + 0.04f, outerZ - 0.04f * zSign,
                    intakeEndX, bottomY + 0.04f, outerZ - 0.04f * zSign, intakeEndX, bottomY + 0.04f, innerZ + 0.06f * zSign,
                    intakeStartX, bottomY + 0.04f, innerZ + 0.04f * zSign, black, light, 0, 1, 0);

            // Diverter plate ahead of the inner lip
            float diverterZ = Math.min(innerZ, innerZ - 0.04f * zSign);
            // diverterZ is the lower of innerZ and innerZ - 0.04·zSign, which is the box's lowest
            // Z: 0.74 on +Z and -0.78 on -Z. On both sides the 0.04-wide plate therefore fills the
            // band just inboard of the inner wall. Its height is 70% of the 0.57 intake height,
            // about 0.40.
            VehicleGeometryHelper.renderBox(ps, vc, intakeStartX - 0.15f, bottomY + 0.05f, diverterZ,
                    0.15f, (topY - bottomY) * 0.7f, 0.04f, gray, light);

            // Sloped cowl surface on top of the intake
            VehicleGeometryHelper.addQuad(vc, m, intakeStartX + 0.1f, topY - 0.06f, innerZ + 0.1f * zSign,
                    intakeEndX - 0.1f, topY - 0.06f, innerZ + 0.1f * zSign,
                    intakeEndX - 0.1f, topY - 0.18f, outerZ - 0.06f * zSign,
                    intakeStartX + 0.1f, topY - 0.18f, outerZ - 0.06f * zSign,
                    darkGray, light, 0, 0.8f, 0.6f * zSign);
        }
    }

    // ---- Forward chines and LERX (Leading-Edge Root Extension) ----
    private static void renderLERX(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        var m = ps.last().pose();

        // Forward chine along the nose
        float chineStartX = -HALF_LENGTH + 2.0f;
        // The chine runs from x -4.0 to -2.5. Its outer edge widens from z 0.3 to 0.6, and its
        // inner edge from 0.22 to 0.5.
        float chineMidX   = -HALF_LENGTH + 3.5f;
        float chineStartZ = 0.3f;
        float chineMidZ   = 0.6f;
        float chineY = 0.05f;
        float chineThick = 0.025f;
        for (int side = 0; side < 2; side++) {
            // z is only a sign, ±1, multiplied into each Z coordinate. Top and bottom faces list
            // the same corners in opposite orders to match their opposite normals.
            float z = side == 0 ? 1 : -1;
            // Top
            VehicleGeometryHelper.addQuad(vc, m, chineStartX, chineY + chineThick, chineStartZ * z, chineMidX, chineY + chineThick, chineMidZ * z, chineMidX, chineY + chineThick, (chineMidZ - 0.1f) * z, chineStartX, chineY + chineThick, (chineStartZ - 0.08f) * z, gray, light, 0, 1, 0);
            // Bottom
            VehicleGeometryHelper.addQuad(vc, m, chineStartX, chineY - chineThick, (chineStartZ - 0.08f) * z, chineMidX, chineY - chineThick, (chineMidZ - 0.1f) * z, chineMidX, chineY - chineThick, chineMidZ * z, chineStartX, chineY - chineThick, chineStartZ * z, gray, light, 0, -1, 0);
            // Outer edge
            VehicleGeometryHelper.addQuad(vc, m, chineStartX, chineY - chineThick, chineStartZ * z, chineMidX, chineY - chineThick, chineMidZ * z, chineMidX, chineY + chineThick, chineMidZ * z, chineStartX, chineY + chineThick, chineStartZ * z, darkGray, light, -0.3f, 0, 0.95f * z);
        }

        // LERX strakes between the chine and the intakes
        float lerxStartX = -HALF_LENGTH + 3.5f;
        // The strake continues from the chine's end (x -2.5) to the intake mouth (x -1.8). Its
        // outer edge sweeps from z 0.6 to 1.05, which lies between the intake's inner and outer
        // walls.
        float lerxEndX   = -1.8f;
        float fuselageEdgeZ = 0.6f;
        float intakeUpperZ  = 1.05f;
        float lerxY = 0.0f;
        float lerxThick = 0.035f;

        for (int side = 0; side < 2; side++) {
            float z = side == 0 ? 1 : -1;
            // Top
            VehicleGeometryHelper.addQuad(vc, m, lerxStartX, lerxY + lerxThick, fuselageEdgeZ * z, lerxEndX, lerxY + lerxThick, intakeUpperZ * z, lerxEndX, lerxY + lerxThick, (fuselageEdgeZ + 0.10f) * z, lerxStartX, lerxY + lerxThick, (fuselageEdgeZ - 0.05f) * z, gray, light, 0, 1, 0);
            // Bottom
            VehicleGeometryHelper.addQuad(vc, m, lerxStartX, lerxY - lerxThick, (fuselageEdgeZ - 0.05f) * z, lerxEndX, lerxY - lerxThick, (fuselageEdgeZ + 0.10f) * z, lerxEndX, lerxY - lerxThick, intakeUpperZ * z, lerxStartX, lerxY - lerxThick, fuselageEdgeZ * z, gray, light, 0, -1, 0);
            // Outer leading edge
            VehicleGeometryHelper.addQuad(vc, m, lerxStartX, lerxY - lerxThick, fuselageEdgeZ * z, lerxEndX, lerxY - lerxThick, intakeUpperZ * z, lerxEndX, lerxY + lerxThick, intakeUpperZ * z, lerxStartX, lerxY + lerxThick, fuselageEdgeZ * z, darkGray, light, -0.4f, 0, 0.92f * z);
        }
    }

    // ---- Cockpit frame and interior ----
    private static void renderCockpitFrame(PoseStack ps, VertexConsumer vc, int light,
                                            TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                            TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        // The sill is at y 0.52 and spans x -4.0 to -1.5, the same X range as the canopy glass.
        float sillY = 0.52f;
        float sillX0 = -HALF_LENGTH + 2.0f;
        float sillX1 = -1.5f;
        // 0.60 is the half-width from which the walls, rim and consoles are placed.
        float cockpitW = CANOPY_HALF_WIDTH - 0.05f;  // cockpit half-width, just inside the canopy

        // ---- Cockpit tub ----
        VehicleGeometryHelper.renderBox(ps, vc, sillX0 + 0.06f, sillY - 0.075f, -cockpitW + 0.06f,
                sillX1 - sillX0 - 0.12f, 0.035f, (cockpitW - 0.06f) * 2, black, light);

        // ---- Side wall panels (port + starboard) ----
        VehicleGeometryHelper.renderBox(ps, vc, sillX0 + 0.04f, sillY - 0.035f, -cockpitW - 0.02f,
                sillX1 - sillX0 - 0.08f, 0.035f, 0.055f, darkGray, light); // port wall
        // The starboard wall starts at cockpitW - 0.035, so its 0.055 width covers 0.565..0.62.
        // This mirrors the port wall at -0.62..-0.565.
        VehicleGeometryHelper.renderBox(ps, vc, sillX0 + 0.04f, sillY - 0.035f, cockpitW - 0.035f,
                sillX1 - sillX0 - 0.08f, 0.035f, 0.055f, darkGray, light); // starboard wall

        // ---- Aft and forward bulkhead walls ----
        VehicleGeometryHelper.renderBox(ps, vc, sillX0 - 0.01f, sillY - 0.035f, -cockpitW + 0.02f,
                0.055f, 0.035f, cockpitW * 2 - 0.04f, darkGray, light); // forward bulkhead (faces -X)
        VehicleGeometryHelper.renderBox(ps, vc, sillX1 - 0.04f, sillY - 0.035f, -cockpitW + 0.02f,
                0.055f, 0.035f, cockpitW * 2 - 0.04f, darkGray, light); // aft bulkhead

        // ---- Canopy frame rim — dark frame traced around edges ----
        VehicleGeometryHelper.renderBox(ps, vc, sillX0, sillY, -cockpitW - 0.03f, sillX1 - sillX0, 0.03f, 0.03f, darkGray, light); // port edge
        // The rim boxes cover -0.63..-0.60 on port and 0.60..0.63 on starboard, and the forward
        // and aft edges span between them.
        VehicleGeometryHelper.renderBox(ps, vc, sillX0, sillY, cockpitW, sillX1 - sillX0, 0.03f, 0.03f, darkGray, light); // starboard edge
        VehicleGeometryHelper.renderBox(ps, vc, sillX0 - 0.03f, sillY, -cockpitW, 0.03f, 0.03f, cockpitW * 2, darkGray, light); // forward edge
        VehicleGeometryHelper.renderBox(ps, vc, sillX1, sillY, -cockpitW, 0.03f, 0.03f, cockpitW * 2, darkGray, light); // aft edge

        // ---- Floor board (visible from the open canopy) ----
        float floorY = 0.15f;
        // The floor is at y 0.15, well below the sill. The instrument panel, seat, stick and
        // pedals are all placed relative to floorY.
        VehicleGeometryHelper.renderBox(ps, vc, sillX0 + 0.05f, floorY, -cockpitW + 0.05f,
                sillX1 - sillX0 - 0.10f, 0.02f, (cockpitW - 0.05f) * 2, black, light);

        // ---- Instrument panel ----
        float dashX = sillX0 + 0.08f;
        // dashX = -3.92, just aft of the forward bulkhead. The displays, HUD and combiner are
        // positioned by small offsets from it.
        VehicleGeometryHelper.renderBox(ps, vc, dashX - 0.05f, floorY + 0.26f, -cockpitW + 0.05f, 0.15f, 0.015f, (cockpitW - 0.05f) * 2, black, light); // dashboard top
        VehicleGeometryHelper.renderBox(ps, vc, dashX, floorY + 0.02f, -0.4f, 0.04f, 0.26f, 0.8f, darkGray, light); // dash frame dark (center)

        // Glowing main displays
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.06f, -0.28f, 0.02f, 0.16f, 0.20f, 30, 180, 50, 220, light);  // port display
        // The two main displays differ only in Z: they start at -0.28 and 0.08 and are 0.20 wide
        // each, which leaves the centre clear for the HUD.
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.06f, 0.08f, 0.02f, 0.16f, 0.20f, 30, 180, 50, 220, light);   // starboard display

        // Heads-Up Display (HUD) — centered above instrument panel
        VehicleGeometryHelper.renderBox(ps, vc, dashX - 0.005f, floorY + 0.22f, -0.12f, 0.025f, 0.04f, 0.24f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.008f, floorY + 0.225f, -0.08f, 0.02f, 0.025f, 0.16f, 60, 220, 80, 255, light); // HUD glow

        // Small lower displays
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.04f, -0.08f, 0.02f, 0.06f, 0.06f, 40, 160, 60, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.04f, 0.02f, 0.02f, 0.06f, 0.06f, 180, 160, 40, 160, light);

        // Warning lights (red/amber)
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.24f, -0.36f, 0.015f, 0.015f, 0.06f, 200, 40, 30, 120, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.24f, 0.30f, 0.015f, 0.015f, 0.06f, 200, 180, 30, 120, light);

        // HUD mount and combiner glass
        VehicleGeometryHelper.renderBox(ps, vc, dashX + 0.02f, floorY + 0.22f, -0.04f, 0.025f, 0.06f, 0.08f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, dashX + 0.04f, floorY + 0.26f, -0.01f, 0.015f, 0.10f, 0.02f, darkGray, light);
        // The combiner sits 0.05 aft of dashX, above the HUD mount, and has the lowest glow alpha
        // in the cockpit (60).
        VehicleGeometryHelper.renderGlowBox(ps, vc, dashX + 0.05f, floorY + 0.30f, -0.12f, 0.008f, 0.08f, 0.24f, 80, 255, 130, 60, light);

        // Control stick (right side)
        float stickX = -2.65f;
        // The stick is at x -2.65 on the +Z half of the cockpit, built as a base, then a shaft,
        // then a black grip.
        VehicleGeometryHelper.renderBox(ps, vc, stickX, floorY + 0.08f, 0.12f, 0.04f, 0.02f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, stickX + 0.01f, floorY + 0.08f, 0.13f, 0.025f, 0.12f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, stickX, floorY + 0.18f, 0.12f, 0.04f, 0.05f, 0.055f, black, light);
        // Stick button
        VehicleGeometryHelper.renderGlowBox(ps, vc, stickX - 0.005f, floorY + 0.21f, 0.13f, 0.015f, 0.012f, 0.025f, 200, 40, 40, 200, light);

        // Throttle (left quadrant)
        float throttleX = -3.2f;
        // The throttle sits at x -3.2 against the -Z wall, with its two levers 0.04 apart in Z.
        VehicleGeometryHelper.renderBox(ps, vc, throttleX, floorY + 0.02f, -cockpitW + 0.02f, 0.25f, 0.06f, 0.10f, darkGray, light); // throttle base
        VehicleGeometryHelper.renderBox(ps, vc, throttleX + 0.05f, floorY + 0.06f, -cockpitW + 0.03f, 0.06f, 0.08f, 0.035f, black, light); // throttle lever
        VehicleGeometryHelper.renderBox(ps, vc, throttleX + 0.05f, floorY + 0.06f, -cockpitW + 0.07f, 0.06f, 0.08f, 0.035f, black, light); // throttle lever

        // ---- Pilot seat ----
        float seatX = -2.8f;
        // The seat is centred at x -2.8 on the centreline, with its base raised 0.02 off the
        // floor. The back and headrest sit aft (+X) of the base.
        float seatY = floorY + 0.02f;
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.18f, seatY, -0.18f, 0.36f, 0.06f, 0.36f, yellow, light); // seat base
        VehicleGeometryHelper.renderBox(ps, vc, seatX + 0.12f, seatY + 0.05f, -0.16f, 0.05f, 0.40f, 0.32f, black, light); // seat back
        VehicleGeometryHelper.renderBox(ps, vc, seatX + 0.13f, seatY + 0.40f, -0.09f, 0.05f, 0.12f, 0.18f, darkGray, light); // headrest
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.16f, seatY - 0.04f, -0.15f, 0.32f, 0.04f, 0.30f, darkGray, light); // seat pan support
        // ---- Harness ----
        VehicleGeometryHelper.renderBox(ps, vc, seatX + 0.10f, seatY + 0.20f, -0.12f, 0.02f, 0.25f, 0.03f, yellow, light); // port shoulder strap
        VehicleGeometryHelper.renderBox(ps, vc, seatX + 0.10f, seatY + 0.20f, 0.09f, 0.02f, 0.25f, 0.03f, yellow, light);  // starboard shoulder strap
        // Harness buckle / release
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.10f, seatY + 0.05f, -0.20f, 0.06f, 0.02f, 0.03f, iron, light); // port buckle
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.10f, seatY + 0.05f, 0.17f, 0.06f, 0.02f, 0.03f, iron, light);  // starboard buckle
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.20f, seatY - 0.05f, -0.18f, 0.40f, 0.02f, 0.02f, iron, light); // port seat rail
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.20f, seatY - 0.05f, 0.16f, 0.40f, 0.02f, 0.02f, iron, light);  // starboard seat rail

        // Ejection handle and armrests
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.18f, seatY + 0.04f, -0.05f, 0.05f, 0.04f, 0.10f, yellow, light); // ejection handle
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.05f, seatY + 0.10f, -0.20f, 0.20f, 0.02f, 0.04f, darkGray, light);  // port armrest
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.05f, seatY + 0.10f, 0.16f, 0.20f, 0.02f, 0.04f, darkGray, light);   // starboard armrest

        // ---- Side consoles with lit panels ----
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.20f, floorY + 0.02f, -cockpitW + 0.02f, 0.55f, 0.05f, 0.10f, darkGray, light); // port console
        // Each side console carries two lit strips, 0.12 and 0.10 long, placed 0.2 apart along X.
        VehicleGeometryHelper.renderGlowBox(ps, vc, seatX - 0.10f, floorY + 0.07f, -cockpitW + 0.03f, 0.12f, 0.012f, 0.06f, 180, 50, 30, 160, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, seatX + 0.10f, floorY + 0.07f, -cockpitW + 0.03f, 0.10f, 0.012f, 0.06f, 50, 180, 50, 140, light);
        VehicleGeometryHelper.renderBox(ps, vc, seatX - 0.20f, floorY + 0.02f, cockpitW - 0.12f, 0.55f, 0.05f, 0.10f, darkGray, light); // starboard console
        VehicleGeometryHelper.renderGlowBox(ps, vc, seatX - 0.10f, floorY + 0.07f, cockpitW - 0.10f, 0.12f, 0.012f, 0.06f, 40, 100, 200, 160, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, seatX + 0.10f, floorY + 0.07f, cockpitW - 0.10f, 0.10f, 0.012f, 0.06f, 200, 200, 50, 140, light);

        // ---- Rudder pedals on the floor ----
        VehicleGeometryHelper.renderBox(ps, vc, -3.55f, floorY + 0.005f, -0.14f, 0.10f, 0.05f, 0.10f, iron, light);
        // Pedals at x -3.55 on either side of the centreline, joined by a bar at floor level just
        // ahead of them.
        VehicleGeometryHelper.renderBox(ps, vc, -3.55f, floorY + 0.005f, 0.04f, 0.10f, 0.05f, 0.10f, iron, light);
        // Pedal bar
        VehicleGeometryHelper.renderBox(ps, vc, -3.60f, floorY, -0.04f, 0.18f, 0.01f, 0.08f, iron, light);

        // Canopy bow crossbar at mid-sill
        float bowX = (sillX0 + sillX1) * 0.5f;
        // The crossbar sits at the sill midpoint, x -2.75, and reaches 0.02 beyond the rim's inner
        // edge on each side.
        VehicleGeometryHelper.renderBox(ps, vc, bowX-0.02f, sillY-0.02f, -cockpitW-0.02f,
                0.04f, 0.04f, (cockpitW + 0.02f) * 2, darkGray, light);
    }

    // ---- Weapon bay walls (static interior, bay doors animated) ----
    private static void renderWeaponBayWalls(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite black, TextureAtlasSprite darkGray) {
        // The bay box spans x -1.0..2.0, z -0.5..0.5 and y -0.6..-0.3. renderWeaponBayDoors hinges
        // its doors on this box's lower outer edges.
        float bayY = -0.6f;
        float bayDepth = 0.3f;

        // Weapon bay enclosure walls
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, bayY, -0.5f, 3.0f, bayDepth, 0.04f, darkGray, light);
        // Side walls are 0.04 thick inside the bay's Z range. End walls sit just outside its X
        // range (from -1.04 and from 2.0) so the corners close. The black roof is at y -0.3.
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, bayY, 0.46f, 3.0f, bayDepth, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.04f, bayY, -0.5f, 0.04f, bayDepth, 1.0f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.0f, bayY, -0.5f, 0.04f, bayDepth, 1.0f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, bayY + bayDepth, -0.5f, 3.0f, 0.03f, 1.0f, black, light);

        // ---- Side bay cavities for the short-range missiles ----
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            float railZ = 0.7f * zSign;
            // The side cavities span z 0.55..0.85 (and the mirror on -Z) at x -0.5..0.5 and y
            // -0.2..0.0. They sit above the side doors hinged at z ±0.7 and around the sidewinders
            // placed from 0.75 outward.
            VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.2f, railZ - 0.15f, 1.0f, 0.2f, 0.3f, black, light);
        }
    }

    // ---- Fuselage details (panel lines, access panels, vents, lights, booms) ----
    private static void renderFuselageDetails(PoseStack ps, VertexConsumer vc, int light,
                                                TextureAtlasSprite gray, TextureAtlasSprite lightGray,
                                                TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                                TextureAtlasSprite iron) {
        // Longitudinal panel lines
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.0f, -0.81f, 6.0f, 0.015f, 0.015f, darkGray, light);
        // Thin 0.015 boxes running along X read as panel lines on the grey skin.
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.0f, 0.81f, 6.0f, 0.015f, 0.015f, darkGray, light);

        // Side access panels
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.1f, -1.01f, 1.5f, 0.4f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.1f, 1.01f, 1.5f, 0.4f, 0.02f, darkGray, light);

        // Side rails
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, 0.25f, -0.86f, 1.5f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, 0.25f, 0.86f, 1.5f, 0.02f, 0.02f, iron, light);

        // ---- Vents on top of the intakes ----
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            // Vent Z is mirrored by hand so each 0.03-wide box spans 0.93..0.96 or -0.96..-0.93,
            // on top of the intake skin.
            float ventZ = zSign > 0 ? 0.93f : -0.96f;
            VehicleGeometryHelper.renderBox(ps, vc, -0.65f, 0.32f, ventZ, 0.55f, 0.018f, 0.03f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.05f, 0.3f, ventZ, 0.45f, 0.018f, 0.03f, black, light);
        }

        // ---- Navigation lights: red port, green starboard, white tail ----
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.0f, 0.0f, -4.2f, 0.06f, 0.03f, 0.03f, 255, 0, 0, 200, light);
        // The wing lights sit near the tips at z -4.2 and 4.17..4.20, inside HALF_SPAN of 4.25.
        // The tail light is at x 5.9.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.0f, 0.0f, 4.17f, 0.06f, 0.03f, 0.03f, 0, 255, 0, 200, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 5.9f, 0.3f, -0.03f, 0.06f, 0.03f, 0.06f, 255, 255, 255, 200, light);

        // Wingtip fittings
        VehicleGeometryHelper.renderBox(ps, vc, 1.38f, 0.06f, -4.27f, 0.12f, 0.04f, 0.04f, darkGray, light);
        // These fittings sit at x 1.38, the tip leading-edge X from renderWings.
        VehicleGeometryHelper.renderBox(ps, vc, 1.38f, 0.06f, 4.23f, 0.12f, 0.04f, 0.04f, darkGray, light);

        // Centreline plate between the engines
        VehicleGeometryHelper.renderBox(ps, vc, 4.0f, -0.4f, -0.03f, 2.0f, 0.8f, 0.06f, darkGray, light);

        // Rods beside the nozzles
        VehicleGeometryHelper.renderBox(ps, vc, 5.5f, -0.1f, -0.52f, 0.5f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.5f, -0.1f, 0.52f, 0.5f, 0.02f, 0.02f, iron, light);

        // ---- Tail booms ----
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            float boomZ = 0.5f * zSign;
            // Booms at z ±0.5 (boxes 0.42..0.58) run from x 5.0 to 6.8, past the fuselage end at
            // 6.0. Each ends in a darker cap at 6.6..6.9.
            VehicleGeometryHelper.renderBox(ps, vc, 5.0f, -0.15f, boomZ - 0.08f, 1.8f, 0.25f, 0.16f, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 6.6f, -0.1f, boomZ - 0.05f, 0.3f, 0.15f, 0.1f, darkGray, light);
        }

        // Tail fairings below and above the nozzles
        VehicleGeometryHelper.renderBox(ps, vc, 5.8f, -0.35f, -0.15f, 0.4f, 0.04f, 0.3f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.8f, 0.28f, -0.12f, 0.4f, 0.04f, 0.24f, darkGray, light);

        // ---- Belly plates aft of the turret ----
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            // Mirrored by hand like the fillets (0.26..0.44 and -0.44..-0.26), just aft of the
            // turret at x 2.5.
            float plateZ = zSign > 0 ? 0.26f : -0.44f;
            VehicleGeometryHelper.renderBox(ps, vc, 2.85f, -0.57f, plateZ, 0.34f, 0.018f, 0.18f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, 3.25f, -0.56f, plateZ, 0.24f, 0.018f, 0.18f, darkGray, light);
        }

        // Upper and lower side panel lines
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 0.45f, -0.86f, 2.0f, 0.012f, 0.012f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 0.45f, 0.86f, 2.0f, 0.012f, 0.012f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.5f, -0.28f, -0.9f, 1.8f, 0.012f, 0.012f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.5f, -0.28f, 0.9f, 1.8f, 0.012f, 0.012f, darkGray, light);

        // Amber light strips on the spine and belly
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.2f, 0.68f, -0.03f, 0.5f, 0.02f, 0.06f, 255, 200, 100, 150, light);
        // The belly strip is at y -0.63, below the belly panel at -0.58.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -1.5f, -0.63f, -0.03f, 0.5f, 0.02f, 0.06f, 255, 200, 100, 120, light);

        // Dorsal antenna
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, 0.7f, -0.01f, 0.2f, 0.08f, 0.02f, darkGray, light);

        // Nose sensor fairing and pitot tube
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, 0.1f, -0.015f, 0.15f, 0.04f, 0.03f, darkGray, light);
        // The pitot tube is at x -5.3, ahead of the sensor fairing and offset to z 0.14.
        VehicleGeometryHelper.renderBox(ps, vc, -5.3f, 0.05f, 0.14f, 0.08f, 0.015f, 0.015f, iron, light);

        // Wing panel lines
        VehicleGeometryHelper.renderBox(ps, vc, -0.8f, 0.04f, -2.0f, 1.8f, 0.01f, 0.01f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.8f, 0.04f, 2.0f, 1.8f, 0.01f, 0.01f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.0f, 0.04f, -3.2f, 1.2f, 0.01f, 0.01f, darkGray, light);
        // Wing panel lines at z ±2.0 and ±3.2, lying on the wing's top face (y 0.04) within the
        // fixed-wing area.
        VehicleGeometryHelper.renderBox(ps, vc, 0.0f, 0.04f, 3.2f, 1.2f, 0.01f, 0.01f, darkGray, light);
    }

    // ---- Canopy (translucent, glass) ----
    private static void renderCanopy(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite glass, TextureAtlasSprite darkGray,
                                      float canopyProgress) {
        // The whole canopy lives in this one push so its hinge rotation cannot leak into later
        // parts. The matching pop is at the end of the method.
        ps.pushPose();
        // Canopy pivots upward about its aft hinge
        float pivotY = 0.635f;
        // Translate, rotate, translate turns the canopy about the hinge at (x -1.5, y 0.635)
        // instead of the origin. At canopyProgress 1 the angle is -60 degrees, which lifts the
        // forward end; at 0 nothing turns.
        ps.translate(CANOPY_END_X, pivotY, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 60f));
        ps.translate(-CANOPY_END_X, -pivotY, 0);

        // The matrix is read after the hinge rotation, so the glass quads move with the canopy.
        var m = ps.last().pose();

        float startX = CANOPY_START_X;
        float endX   = CANOPY_END_X;
        float halfW  = CANOPY_HALF_WIDTH;
        // Glass base at y 0.55. Six strips run from x -4.0 to -1.5, each about 0.417 long.
        float baseY  = 0.55f;

        // Bubble shell
        int strips = 6;
        for (int s = 0; s < strips; s++) {
            float t0 = (float) s / strips, t1 = (float)(s + 1) / strips;
            float x0 = Mth.lerp(t0, startX, endX), x1 = Mth.lerp(t1, startX, endX);
            // Canopy height falls off towards both ends
            float h0 = baseY + (CANOPY_HEIGHT) * (float) Math.sin(Math.PI * Mth.clamp(t0 * 1.1f, 0, 1));
            // The height profile is 0.55 + 0.85·sin(π·min(1.1t, 1)). That gives 0.55 at t 0, about
            // 1.39 at t 0.5, and 0.55 again from t ≈ 0.91 on. The 1.1 factor moves the peak
            // forward, so the rear of the bubble drops sooner.
            float h1 = baseY + (CANOPY_HEIGHT) * (float) Math.sin(Math.PI * Mth.clamp(t1 * 1.1f, 0, 1));
            // Canopy width narrows towards both ends
            float w0 = halfW * (0.75f + 0.25f * (float) Math.sin(Math.PI * t0));
            // Half-width 0.65·(0.75 + 0.25·sin(πt)): 0.4875 at both ends and 0.65 in the middle.
            float w1 = halfW * (0.75f + 0.25f * (float) Math.sin(Math.PI * t1));

            // Top surface
            VehicleGeometryHelper.addColorQuad(vc, m, x0, h0, -w0, x1, h1, -w1, x1, h1, w1, x0, h0, w0,
                                                210, 175, 55, 100, glass, light, 0, 1, 0);
            // Sides
            VehicleGeometryHelper.addColorQuad(vc, m, x0, baseY, -w0, x1, baseY, -w1, x1, h1, -w1, x0, h0, -w0,
                                                210, 175, 55, 120, glass, light, 0, 0.3f, -0.95f);
            // Each side wall runs from baseY up to the strip's height. Left and right list their
            // vertices in opposite orders to match their ±Z normals.
            VehicleGeometryHelper.addColorQuad(vc, m, x0, h0, w0, x1, h1, w1, x1, baseY, w1, x0, baseY, w0,
                                                210, 175, 55, 120, glass, light, 0, 0.3f, 0.95f);
        }
        // Windshield (forward face)
        VehicleGeometryHelper.addColorQuad(vc, m, startX, baseY, -halfW*0.72f, startX, baseY, halfW*0.72f,
                                            startX+0.15f, baseY+CANOPY_HEIGHT*0.45f, halfW*0.58f,
                                            startX+0.15f, baseY+CANOPY_HEIGHT*0.45f, -halfW*0.58f,
                                            210, 175, 55, 120, glass, light, -0.92f, 0.38f, 0);

        // Upper windshield panel
        VehicleGeometryHelper.addColorQuad(vc, m, startX+0.15f, baseY+CANOPY_HEIGHT*0.45f, -halfW*0.58f,
                                            startX+0.15f, baseY+CANOPY_HEIGHT*0.45f, halfW*0.58f,
                                            startX+0.10f, baseY+CANOPY_HEIGHT*0.82f, halfW*0.35f,
                                            startX+0.10f, baseY+CANOPY_HEIGHT*0.82f, -halfW*0.35f,
                                            210, 175, 55, 160, glass, light, -0.7f, 0.71f, 0);

        // Forward frame posts and crossbeam
        VehicleGeometryHelper.renderBox(ps, vc, startX + 0.05f, baseY, -halfW-0.01f, 0.02f, CANOPY_HEIGHT*0.70f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, startX + 0.05f, baseY, halfW-0.01f, 0.02f, CANOPY_HEIGHT*0.70f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, startX + 0.05f, baseY + CANOPY_HEIGHT*0.65f, -halfW*0.40f, 0.02f, 0.02f, halfW*0.80f, darkGray, light); // crossbeam

        // Mid-canopy frame posts
        float midX = (startX + endX) * 0.5f;
        // Mid posts sit at x -2.75, the same X as the cockpit's bow crossbar, inset to 95% of
        // halfW.
        VehicleGeometryHelper.renderBox(ps, vc, midX, baseY, -halfW*0.95f, 0.015f, CANOPY_HEIGHT*0.85f, 0.015f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, midX, baseY, halfW*0.95f-0.015f, 0.015f, CANOPY_HEIGHT*0.85f, 0.015f, darkGray, light);

        // Aft glass bulkhead
        float rearH = baseY + CANOPY_HEIGHT*0.40f;
        float rearW = halfW * 0.65f;
        // The aft glass face is at x -1.5, on the hinge line. It is 0.4225 half-wide at the base
        // and narrows to half that at y 0.89.
        VehicleGeometryHelper.addColorQuad(vc, m, endX, baseY, -rearW, endX, baseY, rearW,
                                            endX, rearH, rearW*0.5f, endX, rearH, -rearW*0.5f,
                                            210, 175, 55, 140, glass, light, 1, 0, 0);

        // Canopy sill plate
        VehicleGeometryHelper.renderBox(ps, vc, startX, baseY-0.01f, -halfW, endX-startX, 0.015f, halfW*2, darkGray, light);

        // Hinge bar across the aft end
        ps.pushPose();
        // The bar starts at z -rearW and, being 2·rearW long, reaches +rearW. Its own push keeps
        // this translate from affecting the brackets that follow.
        ps.translate(endX, baseY + 0.025f, -rearW);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, 0.035f, rearW * 2f, darkGray, light);
        ps.popPose();
        // Hinge brackets at rear of canopy
        VehicleGeometryHelper.renderBox(ps, vc, endX - 0.08f, baseY + 0.005f, -rearW - 0.05f, 0.08f, 0.10f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, endX - 0.08f, baseY + 0.005f, rearW + 0.01f, 0.08f, 0.10f, 0.04f, darkGray, light);
        // Side latches on the canopy rails
        VehicleGeometryHelper.renderBox(ps, vc, startX + 0.35f, baseY + 0.03f, -halfW - 0.045f, 0.32f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, startX + 0.35f, baseY + 0.03f, halfW + 0.01f, 0.32f, 0.035f, 0.035f, darkGray, light);
        ps.popPose();
    }

    // ---- Horizontal stabilizers (all-moving, rendered live) ----
    private static void renderHorizontalStabilizers(PoseStack ps, VertexConsumer vc, int light,
                                                     TextureAtlasSprite gray, TextureAtlasSprite darkGray,
                                                     float elevatorDeflection) {
        // The pivot is at x 5.8, y -0.05, z ±0.5, and the coordinates below are relative to it.
        // The root chord therefore spans x 5.0..7.0, and the tip at z ±2.5 spans 6.06..6.86.
        float pivotX = HALF_LENGTH - 0.2f;
        float pivotY = -0.05f;
        float stabSpan = HSTAB_SPAN;
        float halfThick = HSTAB_THICKNESS * 0.5f;

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // Root offset from the centreline; the 2.0 span extends outward from here, multiplied
            // by zSign.
            float zStab = zSign * 0.5f;

            ps.pushPose();
                ps.translate(pivotX, pivotY, zStab);
                // Whole stab pivots about its root pivot point
                ps.mulPose(Axis.ZP.rotationDegrees(elevatorDeflection * 25f));
                // Both stabs turn by the same elevatorDeflection × 25 degrees about Z, so at 0.4
                // each turns 10 degrees. The matrix is read after the rotation, so every quad
                // follows it.
                var m = ps.last().pose();

                // Swept trapezoid, coordinates relative to the pivot
                float rootLeadX  = -0.8f;
                float rootTrailX = 1.2f;
                float tipLeadX   = 0.26f;
                float tipTrailX  = 1.06f;

                // Top surface
                VehicleGeometryHelper.addQuad(vc, m,
                        rootLeadX,  halfThick, 0,
                        tipLeadX,   halfThick, stabSpan * zSign,
                        tipTrailX,  halfThick, stabSpan * zSign,
                        rootTrailX, halfThick, 0,
                        gray, light, 0, 1, 0);
                // Bottom surface
                VehicleGeometryHelper.addQuad(vc, m,
                        rootLeadX,  -halfThick, 0,
                        rootTrailX, -halfThick, 0,
                        tipTrailX,  -halfThick, stabSpan * zSign,
                        tipLeadX,   -halfThick, stabSpan * zSign,
                        gray, light, 0, -1, 0);
                // Leading edge (spanwise)
                VehicleGeometryHelper.addQuad(vc, m,
                        rootLeadX, -halfThick, 0,
                        tipLeadX,  -halfThick, stabSpan * zSign,
                        tipLeadX,  halfThick,  stabSpan * zSign,
                        rootLeadX, halfThick,  0,
                        darkGray, light, -1, 0, 0);
                // Trailing edge
                VehicleGeometryHelper.addQuad(vc, m,
                        rootTrailX, halfThick,  0,
                        tipTrailX,  halfThick,  stabSpan * zSign,
                        tipTrailX,  -halfThick, stabSpan * zSign,
                        rootTrailX, -halfThick, 0,
                        darkGray, light, 1, 0, 0);
                // Tip cap (flat tip plate)
                VehicleGeometryHelper.addQuad(vc, m,
                        tipLeadX, -halfThick, stabSpan * zSign,
                        tipTrailX, -halfThick, stabSpan * zSign,
                        tipTrailX,  halfThick, stabSpan * zSign,
                        tipLeadX,  halfThick, stabSpan * zSign,
                        darkGray, light, 0, 0, zSign);

            // Popping per side keeps the second stab's translate relative to the body pose.
            ps.popPose();
        }
    }

    // ---- Deflecting rudders on the canted tails ----
    private static void renderRudders(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite gray, float rudderDeflection) {
        // Reads the VSTAB constants. renderVerticalStabilizers uses the same values written as
        // literals.
        float rootChord = VSTAB_ROOT_CHORD;
        float tipChord = VSTAB_TIP_CHORD;
        float vstabH = VSTAB_HEIGHT;
        float thick = 0.03f;
        float hingeRatio = 0.7f; // Hinge line at 70% chord
        float rudderChordRatio = 1f - hingeRatio;

        float vstabBaseY = 0.45f;
        float vstabBaseZ = 0.55f;

        for (int bi = 0; bi < 2; bi++) {
            float side = bi == 0 ? 1 : -1;
            float bladeCant = side * VSTAB_CANT_ANGLE;

            ps.pushPose();
                ps.translate(0, vstabBaseY, vstabBaseZ * side);
                // Same root placement and ±28-degree cant as the fixed fins, so before deflection
                // the rudder frame coincides with the fin frame.
                ps.mulPose(Axis.XP.rotationDegrees(bladeCant));

                // Rudder hinge on the vertical stabilizer
                float rootStartX = 3.0f;
                // The hinge is at 3.0 + 2.5 × 0.7 = 4.75, where the fixed fin's root ends.
                float rootHingeX = rootStartX + rootChord * hingeRatio;
                float rootEndX   = rootStartX + rootChord;

                ps.pushPose();
                    // Rotation about local Y through (4.75, 0.6), half the fin height. The angle
                    // is rudderDeflection × 30 × side, so at 0.5 the +Z rudder turns +15 degrees
                    // and the -Z rudder -15 degrees in their own frames.
                    ps.translate(rootHingeX, vstabH * 0.5f, 0);
                    ps.mulPose(Axis.YP.rotationDegrees(rudderDeflection * 30f * side));
                    ps.translate(-rootHingeX, -vstabH * 0.5f, 0);

                    var m = ps.last().pose();
                    int strips = 3;
                    // The strip edges are computed exactly as in renderVerticalStabilizers, so
                    // with no deflection the rudder's hinge edge meets the fin's fixed edge. The
                    // rudder spans 4.75..5.5 at the root and 4.15..4.45 at the tip.
                    for (int s = 0; s < strips; s++) {
                        float t0 = (float) s / strips, t1 = (float)(s + 1) / strips;
                        float y0 = t0 * vstabH, y1 = t1 * vstabH;
                        // Chord tapers towards the tip
                        float chord0 = Mth.lerp(t0, rootChord, tipChord);
                        float chord1 = Mth.lerp(t1, rootChord, tipChord);
                        // Leading edge sweeps back towards the tip
                        float startOffset0 = Mth.lerp(t0, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                        float startOffset1 = Mth.lerp(t1, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                        float hingeX0 = startOffset0 + chord0 * hingeRatio;
                        float hingeX1 = startOffset1 + chord1 * hingeRatio;
                        float trailX0 = startOffset0 + chord0;
                        float trailX1 = startOffset1 + chord1;

                        // Outer side
                        VehicleGeometryHelper.addQuad(vc, m, hingeX0, y0, thick, hingeX1, y1, thick,
                                trailX1, y1, thick, trailX0, y0, thick, gray, light, 0, 0, 1);
                        // Inner side
                        VehicleGeometryHelper.addQuad(vc, m, hingeX0, y0, -thick, trailX0, y0, -thick,
                                trailX1, y1, -thick, hingeX1, y1, -thick, gray, light, 0, 0, -1);
                        // Trailing edge
                        VehicleGeometryHelper.addQuad(vc, m, trailX0, y0, -thick, trailX0, y0, thick,
                                trailX1, y1, thick, trailX1, y1, -thick, gray, light, 1, 0, 0);
                    }
                // The inner pop drops the deflection and the outer pop drops the fin placement,
                // once per fin.
                ps.popPose();
            ps.popPose();
        }
    }

    // ---- Ailerons / flaperons (live, controlled by aileronDeflection) ----
    private static void renderAilerons(PoseStack ps, VertexConsumer vc, int light,
                                       TextureAtlasSprite gray, float aileronDeflection) {
        // These eight lines repeat the planform from renderWings. They must match it, or the
        // ailerons will not meet the fixed wing at the 75% hinge line.
        float fuselageZ = 1.05f;
        float tipZ      = HALF_SPAN;
        float spanLength = tipZ - fuselageZ;
        float sweepOffset = spanLength * (float) Math.tan(Math.toRadians(WING_SWEEP_ANGLE));
        float rootLeadX  = -WING_ROOT_CHORD + 2.0f;
        float rootTrailX = rootLeadX + WING_ROOT_CHORD;
        float tipLeadX   = rootLeadX + sweepOffset;
        float tipTrailX  = tipLeadX + WING_TIP_CHORD;

        float wingY = 0f;
        float halfThick = WING_THICKNESS * 0.5f;

        // Control surfaces cover the aft 25 % of each wing strip; outer strips deflect further
        int segments = 4;
        // The same four spanwise strips as the fixed wing; each becomes its own control surface.
        for (int s = 0; s < segments; s++) {
            float t0 = (float) s / segments, t1 = (float)(s + 1) / segments;
            float z0 = Mth.lerp(t0, fuselageZ, tipZ);
            float z1 = Mth.lerp(t1, fuselageZ, tipZ);
            float trailX0 = Mth.lerp(t0, rootTrailX, tipTrailX);
            float trailX1 = Mth.lerp(t1, rootTrailX, tipTrailX);
            float leadX0  = Mth.lerp(t0, rootLeadX, tipLeadX);
            float leadX1  = Mth.lerp(t1, rootLeadX, tipLeadX);
            float ctrlTrailX0 = Mth.lerp(0.75f, leadX0, trailX0);
            // These are the 75% chord points where the fixed wing skin stops.
            float ctrlTrailX1 = Mth.lerp(0.75f, leadX1, trailX1);

            // Strips 0 and 1 (inboard) deflect aileronDeflection × 10 degrees, and strips 2 and 3
            // (outboard) × 20. An input of 0.5 gives 5 and 10 degrees.
            float deflection = (s >= 2) ? (aileronDeflection * 20f) : (aileronDeflection * 10f);

            for (int side = 0; side < 2; side++) {
                float zSign = side == 0 ? 1 : -1;
                // The -Z side gets the opposite sign, so the two wings deflect opposite ways.
                float sideDefl = side == 0 ? deflection : -deflection;
                ps.pushPose();
                    // The pivot is the strip's mid-span point on the hinge line. The rotation axis
                    // is parallel to Z, and translate, rotate, translate turns the surface about
                    // that point instead of the airframe origin.
                    float hingeX = (ctrlTrailX0 + ctrlTrailX1) / 2;
                    float hingeZ = (z0 + z1) / 2 * zSign;
                    ps.translate(hingeX, wingY, hingeZ);
                    ps.mulPose(Axis.ZP.rotationDegrees(sideDefl));
                    ps.translate(-hingeX, -wingY, -hingeZ);

                    // Z coordinates are multiplied by zSign to place the surface on either side.
                    var m = ps.last().pose();
                    // Top
                    VehicleGeometryHelper.addQuad(vc, m, ctrlTrailX0, wingY + halfThick, z0 * zSign,
                                                  ctrlTrailX1, wingY + halfThick, z1 * zSign,
                                                  trailX1, wingY + halfThick, z1 * zSign,
                                                  trailX0, wingY + halfThick, z0 * zSign,
                                                  gray, light, 0, 1, 0);
                    // Bottom
                    VehicleGeometryHelper.addQuad(vc, m, ctrlTrailX0, wingY - halfThick, z0 * zSign,
                                                  trailX0, wingY - halfThick, z0 * zSign,
                                                  trailX1, wingY - halfThick, z1 * zSign,
                                                  ctrlTrailX1, wingY - halfThick, z1 * zSign,
                                                  gray, light, 0, -1, 0);
                    // Trailing edge
                    VehicleGeometryHelper.addQuad(vc, m, trailX0, wingY - halfThick, z0 * zSign,
                                                  trailX0, wingY + halfThick, z0 * zSign,
                                                  trailX1, wingY + halfThick, z1 * zSign,
                                                  trailX1, wingY - halfThick, z1 * zSign,
                                                  gray, light, 1, 0, 0);
                ps.popPose();
            }
        }
    }

    // ---- Thrust-vectoring nozzles ----
    // Each nozzle box pivots in pitch by thrustVector degrees.
    private static void renderThrustVectorNozzles(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, float thrustVector) {
        // The nozzle pivot is at x 5.5. With a box width of 0.5, the nozzle ends at x 6.0, where
        // the fuselage tail cap sits.
        float nozzleX = 5.5f;
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            float nozzleZ = zSign * NOZZLE_SPACING;

            ps.pushPose();
            ps.translate(nozzleX, 0, nozzleZ);
            // thrustVector is used directly as degrees about Z, with no scaling, unlike the
            // control surfaces. It pitches each nozzle about the centre of its forward face, and
            // both nozzles turn together.
            ps.mulPose(Axis.ZP.rotationDegrees(thrustVector));

            // Box 1: outer nozzle body (square, dark)
            VehicleGeometryHelper.renderBox(ps, vc, 0, -NOZZLE_HEIGHT/2, -NOZZLE_DEPTH/2,
                NOZZLE_WIDTH, NOZZLE_HEIGHT, NOZZLE_DEPTH, darkGray, light);
            // Box 2: inner throat (dark interior)
            VehicleGeometryHelper.renderBox(ps, vc, 0.03f, -NOZZLE_HEIGHT/2 + 0.04f, -NOZZLE_DEPTH/2 + 0.04f,
                NOZZLE_WIDTH + 0.02f, NOZZLE_HEIGHT - 0.08f, NOZZLE_DEPTH - 0.08f, black, light);

            // Exit rim
            VehicleGeometryHelper.renderBox(ps, vc, NOZZLE_WIDTH - 0.03f, -NOZZLE_HEIGHT/2 - 0.02f, -0.27f,
                0.03f, NOZZLE_HEIGHT + 0.04f, 0.54f, darkGray, light);

            // Lower and upper flaps
            VehicleGeometryHelper.renderBox(ps, vc, 0.02f, -NOZZLE_HEIGHT/2 - 0.025f, -NOZZLE_DEPTH/2, NOZZLE_WIDTH - 0.06f, 0.025f, NOZZLE_DEPTH, darkGray, light);
            // The flaps sit just outside the body's top and bottom, which are at ±0.15.
            VehicleGeometryHelper.renderBox(ps, vc, 0.02f, NOZZLE_HEIGHT/2, -NOZZLE_DEPTH/2, NOZZLE_WIDTH - 0.06f, 0.025f, NOZZLE_DEPTH, darkGray, light);
            // Side walls
            VehicleGeometryHelper.renderBox(ps, vc, 0.06f, -NOZZLE_HEIGHT/2 + 0.03f, -NOZZLE_DEPTH/2 - 0.025f, 0.35f, NOZZLE_HEIGHT - 0.06f, 0.025f, darkGray, light);
            // The side walls sit just outside the body's Z faces at ±0.25.
            VehicleGeometryHelper.renderBox(ps, vc, 0.06f, -NOZZLE_HEIGHT/2 + 0.03f, NOZZLE_DEPTH/2, 0.35f, NOZZLE_HEIGHT - 0.06f, 0.025f, darkGray, light);

            // Side trim strips
            VehicleGeometryHelper.renderBox(ps, vc, 0.12f, -0.01f, -0.29f, 0.225f, 0.02f, 0.025f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.12f, -0.01f, 0.265f, 0.225f, 0.02f, 0.025f, darkGray, light);

            // Popping per nozzle stops the thrust-vector rotation from compounding on the second
            // nozzle.
            ps.popPose();
        }
    }

    // ---- Retractable landing gear ----
    // Nose gear: single-wheel strut that swings rearward into the nose
    // Main gear: single-wheel struts that swing inward, with a drag brace
    // Gear doors swing open as the gear deploys.
    private static void renderLandingGear(PoseStack ps, VertexConsumer vc, int light,
                                          TextureAtlasSprite iron, TextureAtlasSprite black,
                                          TextureAtlasSprite darkGray,
                                          float gearProgress, float wheelRot) {
        // ---- Gear doors (drawn until fully deployed) ----
        if (gearProgress < 0.99f) {
            // The doors open over the same progress range as the gear: 0 degrees at 0 and 45 at
            // 0.5. From 0.99 upward they are not drawn.
            float doorAngle = gearProgress * 90f;
            // Nose gear door
            ps.pushPose();
            ps.translate(NOSE_GEAR_X - 0.15f, -0.55f, 0);
            // The nose door is hinged at x -4.65 on the belly (y -0.55) and turns about Z.
            ps.mulPose(Axis.ZP.rotationDegrees(-doorAngle));
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, -0.15f, 0.45f, 0.025f, 0.30f, darkGray, light);
            ps.popPose();

            // Main gear doors
            for (int side = 0; side < 2; side++) {
                float zSign = side == 0 ? 1 : -1;
                ps.pushPose();
                // Main door hinges are at x 0.3, y -0.55, z ±1.05. The rotation about X is signed
                // by zSign so the two doors move as mirror images.
                ps.translate(MAIN_GEAR_X - 0.2f, -0.55f, FUSELAGE_HALF_WIDTH * 0.875f * zSign);
                ps.mulPose(Axis.XP.rotationDegrees(doorAngle * zSign));
                // The door box extends outboard of its hinge on both sides, 1.05..1.40 on +Z and
                // -1.40..-1.05 on -Z, because renderBox takes the low corner.
                float doorZ = zSign > 0 ? 0 : -0.35f;
                VehicleGeometryHelper.renderBox(ps, vc, 0, 0, doorZ, 0.55f, 0.025f, 0.35f, darkGray, light);
                ps.popPose();
            }
        }

        // Between 0.01 and 0.99, both the doors and the gear are drawn. Below 0.01, only the doors
        // are.
        if (gearProgress < 0.01f) return;
        // The struts are scaled by progress as well as rotated, so at 0.5 each strut is 0.5 long
        // and swung 45 degrees.
        float scale = gearProgress;

        // ---- NOSE GEAR ----
        ps.pushPose();
        ps.translate(NOSE_GEAR_X, 0, 0);
        // The nose gear turns about Z by (1 - progress) × 90: 90 degrees when stowed and 0 when
        // fully down.
        ps.mulPose(Axis.ZP.rotationDegrees((1.0f - gearProgress) * 90f)); // retracting rearward
        float strutLen = GEAR_STRUT_LENGTH * scale;

        // Main strut
        ps.pushPose();
        // The strut is drawn from -strutLen up to the pivot. The oleo hangs 0.15 below that, and
        // the wheel sits at the oleo's bottom.
        ps.translate(0, -strutLen, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.04f, strutLen, iron, light);
        ps.popPose();
        // Lower oleo section
        ps.pushPose();
        ps.translate(0, -strutLen - 0.15f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.15f, darkGray, light);
        ps.popPose();
        // Nose gear wheel
        ps.pushPose();
        // Offset by half a radius in -Z and spun about Z by wheelRot degrees, the same value used
        // for the main wheels.
        ps.translate(0, -strutLen - 0.15f, -WHEEL_RADIUS/2);
        ps.mulPose(Axis.ZP.rotationDegrees(wheelRot));
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, WHEEL_RADIUS, WHEEL_RADIUS, black, light);
        ps.popPose();
        // Closes the nose gear frame before the main gear loop.
        ps.popPose();

        // ---- MAIN GEAR ----
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            ps.pushPose();
            ps.translate(MAIN_GEAR_X, 0, MAIN_GEAR_Z * zSign);
            ps.mulPose(Axis.XP.rotationDegrees((1.0f - gearProgress) * 90f * zSign)); // retracting inward

            // Main strut
            ps.pushPose();
            ps.translate(0, -strutLen, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.05f, strutLen, iron, light);
            ps.popPose();
            // Lower oleo section
            ps.pushPose();
            ps.translate(0, -strutLen - 0.20f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.03f, 0.20f, darkGray, light);
            ps.popPose();

            // Drag brace (bracing arm between strut and body)
            ps.pushPose();
            float braceLen = strutLen * 0.7f;
            // The brace starts 30% of the way down the strut and 0.15 inboard, tilts 20 degrees
            // about X with a per-side sign, and is 70% of the strut's length. Because it is inside
            // the gear frame, it scales and folds with the strut.
            ps.translate(0, -strutLen * 0.3f, -0.15f * zSign);
            ps.mulPose(Axis.XP.rotationDegrees(20f * zSign));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.02f, braceLen, iron, light);
            ps.popPose();

            // Main wheel
            ps.pushPose();
            float mainWheelR = WHEEL_RADIUS * 1.3f;
            // The main wheel has radius 0.195 and hangs 0.20 below the strut, like the oleo. It
            // spins by the same wheelRot as the nose wheel.
            ps.translate(0, -strutLen - 0.20f, -mainWheelR * 0.6f);
            ps.mulPose(Axis.ZP.rotationDegrees(wheelRot));
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, mainWheelR, mainWheelR * 1.2f, black, light);
            ps.popPose();

            ps.popPose();
        }
    }

    // Weapon bay doors (belly bay + side missile bays)
    private static void renderWeaponBayDoors(PoseStack ps, VertexConsumer vc, int light,
                                             TextureAtlasSprite gray, TextureAtlasSprite darkGray,
                                             float bellyBayProgress, float leftBayProgress, float rightBayProgress) {
        // bayW is the X length (3.0) and bayL the Z width (1.0) of the belly bay, matching the
        // walls baked in renderWeaponBayWalls.
        float bayY = -0.6f;
        float bayW = 3.0f;
        float bayL = 1.0f;
        float doorThick = 0.04f;

        // Belly bay doors (port + starboard)
        ps.pushPose();
        ps.translate(-1.0f, bayY, -0.5f);
        // The port door is hinged on the bay's -Z edge and rotates -progress × 90 about X, so at
        // progress 1 it stands at 90 degrees.
        ps.mulPose(Axis.XP.rotationDegrees(-bellyBayProgress * 90f));
        // Each door is half the bay width, 0.5, so the two meet at the centreline when closed.
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, bayW, doorThick, bayL/2, gray, light);
        // Inner skin detail
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f, doorThick, 0.02f, bayW-0.10f, 0.01f, bayL/2-0.04f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-1.0f, bayY, 0.5f);
        ps.mulPose(Axis.XP.rotationDegrees(bellyBayProgress * 90f));
        // The starboard door mirrors the port one: hinge at z +0.5, opposite rotation sign, and a
        // box extending back toward the centreline through its -0.5 offset.
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, -0.5f, bayW, doorThick, bayL/2, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f, doorThick, -0.48f, bayW-0.10f, 0.01f, bayL/2-0.04f, darkGray, light);
        ps.popPose();

        // Left missile bay door
        ps.pushPose();
        ps.translate(-0.5f, -0.2f, -0.7f);
        // Side doors open 70 degrees at full progress. They are hinged at z ±0.7, where the
        // sidewinders sit, and each reaches 0.15 outboard.
        ps.mulPose(Axis.XP.rotationDegrees(leftBayProgress * 70f));
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, -0.15f, 1.0f, doorThick, 0.15f, gray, light);
        ps.popPose();

        // Right missile bay door
        ps.pushPose();
        ps.translate(-0.5f, -0.2f, 0.7f);
        ps.mulPose(Axis.XP.rotationDegrees(-rightBayProgress * 70f));
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 1.0f, doorThick, 0.15f, gray, light);
        ps.popPose();
    }

    // ---- Visible weapons: bombs/missiles in open bays, stores on wing pylons ----
    private static void renderVisibleWeapons(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite green, TextureAtlasSprite white,
                                              TextureAtlasSprite iron, TextureAtlasSprite black,
                                              float bellyBayProgress, float leftBayProgress, float rightBayProgress,
                                              int bombCount, int amraamCount, int sidewinderCount) {
        // ---- Belly bay bombs (up to two) ----
        if (bellyBayProgress > 0.3f) {
            // Belly stores appear only once the belly doors pass 0.3 progress. They sink 0.1 ×
            // progress below bay height, so at full open they have dropped 0.1.
            float bayY = -0.55f;
            // At most two bombs, at z -0.2 and +0.2. With bombCount 1, only the -Z bomb is shown.
            for (int i = 0; i < Math.min(bombCount, 2); i++) {
                float bombZ = (i == 0) ? -0.2f : 0.2f;
                ps.pushPose();
                    ps.translate(0.0f, bayY - 0.1f * bellyBayProgress, bombZ);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.3f, -0.06f, -0.06f,
                            0.80f, 0.12f, 0.12f, green, light);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.45f, -0.04f, -0.04f,
                            0.15f, 0.08f, 0.08f, green, light);
                    // Tail fins
                    VehicleGeometryHelper.renderBox(ps, vc, 0.45f, -0.12f, -0.01f, 0.15f, 0.24f, 0.02f, iron, light);
                    VehicleGeometryHelper.renderBox(ps, vc, 0.45f, -0.01f, -0.12f, 0.15f, 0.02f, 0.24f, iron, light);
                    // Tail kit body
                    VehicleGeometryHelper.renderBox(ps, vc, 0.35f, -0.08f, -0.08f, 0.12f, 0.16f, 0.16f, iron, light);
                ps.popPose();
            }

            // ---- Internal AMRAAMs (up to four) ----
            for (int i = 0; i < Math.min(amraamCount, 4); i++) {
                // Up to four missiles at z -0.35, -0.12, 0.11 and 0.34, at x 0.7, aft of the
                // bombs.
                float missileZ = -0.35f + i * 0.23f;
                ps.pushPose();
                    ps.translate(MAIN_GEAR_X + 0.2f, bayY - 0.08f * bellyBayProgress, missileZ);
                    // Missile body
                    VehicleGeometryHelper.renderBox(ps, vc, -0.4f, -0.03f, -0.03f, 0.90f, 0.06f, 0.06f, white, light);
                    // Nose cone
                    VehicleGeometryHelper.renderBox(ps, vc, -0.55f, -0.02f, -0.02f, 0.15f, 0.04f, 0.04f, white, light);
                    // Tail fins
                    VehicleGeometryHelper.renderBox(ps, vc, 0.45f, -0.08f, -0.005f, 0.10f, 0.16f, 0.01f, iron, light);
                    VehicleGeometryHelper.renderBox(ps, vc, 0.45f, -0.005f, -0.08f, 0.10f, 0.01f, 0.16f, iron, light);
                    // Mid-body fins
                    VehicleGeometryHelper.renderBox(ps, vc, -0.10f, -0.06f, -0.005f, 0.05f, 0.12f, 0.01f, iron, light);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.10f, -0.005f, -0.06f, 0.05f, 0.01f, 0.12f, iron, light);
                ps.popPose();
            }
        }

        // ---- Side bay sidewinders (up to three per side) ----
        for (int side = -1; side <= 1; side += 2) {
            // Side -1 is the left (-Z) bay and +1 is the right. Each is skipped until its own door
            // passes 0.3.
            float bayProg = side < 0 ? leftBayProgress : rightBayProgress;
            if (bayProg <= 0.3f) continue;
            // Six sidewinders in total, three per side.
            int ammo = loadedAlternating(sidewinderCount, 6, 3, side);
            for (int i = 0; i < ammo; i++) {
                float mX = -0.06f + i * 0.26f;
                // Missiles step 0.26 aft in X and slightly outward in Z, and move 0.1 further out
                // as the door opens. At full progress the third one sits at 0.75 + 0.1 + 0.07 =
                // 0.92.
                float mZ = side * (0.75f + bayProg * 0.1f + i * 0.035f);
                ps.pushPose();
                    ps.translate(mX, -0.15f, mZ);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.3f, -0.025f, -0.025f, 0.70f, 0.05f, 0.05f, white, light);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.40f, -0.015f, -0.015f, 0.10f, 0.03f, 0.03f, white, light);
                    VehicleGeometryHelper.renderBox(ps, vc, 0.35f, -0.06f, -0.005f, 0.08f, 0.12f, 0.01f, iron, light);
                    VehicleGeometryHelper.renderBox(ps, vc, 0.35f, -0.005f, -0.06f, 0.08f, 0.01f, 0.12f, iron, light);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.25f, -0.04f, -0.005f, 0.06f, 0.08f, 0.01f, iron, light);
                    VehicleGeometryHelper.renderBox(ps, vc, -0.25f, -0.005f, -0.04f, 0.06f, 0.01f, 0.08f, iron, light);
                ps.popPose();
            }
        }

        // ---- External pylon stores on wings (2 per side: bomb inner, AMRAAM outer) ----
        float wingY = -0.04f; // slightly beneath wing surface
        // Inner pylons sit at z ±1.8, x 0.2, and outer ones at z ±2.8, x 0.6, following the wing
        // sweep.
        float[] pylonZpositions = {1.8f, 2.8f};
        float[] pylonXpositions = {0.2f, 0.6f};

        // Pylons are drawn regardless of the bay state; only the stores on them depend on the
        // counts.
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            for (int pi = 0; pi < 2; pi++) {
                float pz = pylonZpositions[pi] * zSign;
                float px = pylonXpositions[pi];
                ps.pushPose();
                ps.translate(px, wingY, pz);
                // Pylon strut and launch rail
                VehicleGeometryHelper.renderBox(ps, vc, -0.04f, -0.15f, -0.025f, 0.08f, 0.15f, 0.05f, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, -0.25f, -0.18f, -0.02f, 0.60f, 0.03f, 0.04f, iron, light);

                // The inner pylon (pi 0) carries a bomb, and the outer pylon (pi 1) an AMRAAM.
                if (pi == 0) {
                    // Inner pylon: bomb
                    if (bombCount > side) {
                        // bombCount > side means the +Z pylon (side 0) needs at least 1 and the -Z
                        // pylon at least 2. The same count also drives the belly bay, so bombCount
                        // 1 shows the -Z belly bomb and the +Z pylon bomb.
                        float pY = -0.20f;
                        VehicleGeometryHelper.renderBox(ps, vc, -0.25f, pY - 0.06f, -0.06f, 0.70f, 0.12f, 0.12f, green, light);
                        VehicleGeometryHelper.renderBox(ps, vc, -0.38f, pY - 0.04f, -0.04f, 0.13f, 0.08f, 0.08f, green, light);
                        VehicleGeometryHelper.renderBox(ps, vc, 0.40f, pY - 0.12f, -0.01f, 0.12f, 0.24f, 0.02f, iron, light);
                        VehicleGeometryHelper.renderBox(ps, vc, 0.40f, pY - 0.01f, -0.12f, 0.12f, 0.02f, 0.24f, iron, light);
                        VehicleGeometryHelper.renderBox(ps, vc, 0.30f, pY - 0.08f, -0.08f, 0.10f, 0.16f, 0.16f, iron, light);
                        // Nose fuze
                        VehicleGeometryHelper.renderBox(ps, vc, -0.42f, pY - 0.02f, -0.02f, 0.05f, 0.04f, 0.04f, iron, light);
                    }
                } else {
                    // Outer pylon: AMRAAM
                    if (amraamCount > side) {
                        // The same rule applies with amraamCount: 1 loads the +Z outer pylon, and
                        // 2 or more loads both.
                        float pY = -0.20f;
                        VehicleGeometryHelper.renderBox(ps, vc, -0.30f, pY - 0.03f, -0.03f, 0.75f, 0.06f, 0.06f, white, light);
                        VehicleGeometryHelper.renderBox(ps, vc, -0.42f, pY - 0.02f, -0.02f, 0.12f, 0.04f, 0.04f, white, light);
                        // Tail fins
                        VehicleGeometryHelper.renderBox(ps, vc, 0.40f, pY - 0.07f, -0.005f, 0.08f, 0.14f, 0.01f, iron, light);
                        VehicleGeometryHelper.renderBox(ps, vc, 0.40f, pY - 0.005f, -0.07f, 0.08f, 0.01f, 0.14f, iron, light);
                        // Mid-body fins
                        VehicleGeometryHelper.renderBox(ps, vc, -0.05f, pY - 0.05f, -0.005f, 0.04f, 0.10f, 0.01f, iron, light);
                        VehicleGeometryHelper.renderBox(ps, vc, -0.05f, pY - 0.005f, -0.05f, 0.04f, 0.01f, 0.10f, iron, light);
                        // Seeker head cap
                        VehicleGeometryHelper.renderBox(ps, vc, -0.46f, pY - 0.015f, -0.015f, 0.05f, 0.03f, 0.03f, black, light);
                    }
                }
                ps.popPose();
            }
        }
    }

    /**
     * Missiles still loaded on one side when shots alternate left, right, left...
     * A negative {@code sideIndex} means the left side.
     */
    private static int loadedAlternating(int remaining, int maxTotal, int capacityPerSide, int sideIndex) {
        // remaining is clamped to 0..maxTotal, so a negative count is treated as empty and an
        // excess count as full.
        int clampedRemaining = Mth.clamp(remaining, 0, maxTotal);
        int fired = maxTotal - clampedRemaining;
        // Left fires first, so when an odd number has been fired, the left side has fired one
        // more. Fired 1 gives left 1, right 0; fired 3 gives left 2, right 1.
        int firedLeft = (fired + 1) / 2;
        int firedRight = fired / 2;
        int firedForSide = sideIndex < 0 ? firedLeft : firedRight;
        // With 5 remaining of 6 and capacity 3: fired is 1, so the left keeps 2 and the right
        // keeps 3. The clamp keeps the result within 0..capacity.
        return Mth.clamp(capacityPerSide - firedForSide, 0, capacityPerSide);
    }

    // ---- Afterburner plumes (non-cached — shows live glow) ----
    private static void renderAfterburnerGlow(PoseStack ps, VertexConsumer vc, int light,
                                               TextureAtlasSprite white) {
        // Plumes start at x 6.0, the nozzle exit plane, at the nozzle Z of ±0.5.
        float nozzleX = HALF_LENGTH;
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1 : -1;
            float nozzleZ = zSign * NOZZLE_SPACING;
            // The outer plume is 1.5 long, 0.24 high and 0.4 wide, centred on the nozzle axis.
            VehicleGeometryHelper.renderGlowBox(ps, vc,
                    nozzleX, -0.12f, nozzleZ - 0.2f,
                    1.5f, 0.24f, 0.4f,
                    255, 160, 40, 180, light, white);
            // The inner core is shorter (1.0) and narrower, with a higher alpha.
            VehicleGeometryHelper.renderGlowBox(ps, vc,
                    nozzleX, -0.08f, nozzleZ - 0.12f,
                    1.0f, 0.16f, 0.24f,
                    255, 240, 120, 220, light, white);
            // A thin 0.1-long disc from x 5.95 that straddles the exit plane.
            VehicleGeometryHelper.renderGlowBox(ps, vc,
                    nozzleX - 0.05f, -0.15f, nozzleZ - 0.25f,
                    0.1f, 0.3f, 0.5f,
                    255, 200, 80, 150, light, white);
            // A wide, faint halo 2.0 long, starting 0.2 aft of the exit, with the lowest alpha
            // (50).
            VehicleGeometryHelper.renderGlowBox(ps, vc,
                    nozzleX + 0.2f, -0.2f, nozzleZ - 0.3f,
                    2.0f, 0.4f, 0.6f,
                    255, 120, 20, 50, light, white);
        }
    }

    // ================================================================
    //  PHALANX TURRET — LIVE RENDER (animated yaw, pitch and barrel spin)
    // ================================================================
    /**
     * Phalanx-style gatling turret under the belly, just aft of the weapon bay.
     * Features: base shroud, yaw ring, housing, pitching 6-barrel gatling,
     * and muzzle flash while firing.
     */
    private static void renderPhalanxDome(PoseStack ps, VertexConsumer vc, int light,
                                           F22RaptorEntity entity) {
        var WHITE     = getSprite("block/white_concrete");
        var DARK_GRAY = getSprite("block/gray_concrete");
        var IRON      = getSprite("block/iron_block");
        getSprite("block/black_concrete");

        // The turret origin is on the belly at x 2.5, y -0.65, between the bay's aft wall at x 2.0
        // and the belly plates at 2.85.
        float domeX = 2.5f;
        float domeY = -0.65f;
        float domeZ = 0.0f;

        ps.pushPose();
        ps.translate(domeX, domeY, domeZ);

        // ---- Fixed base shroud ring ----
        ps.pushPose();
        // The shroud is drawn before any rotation, so it stays fixed to the airframe.
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 12, 0.22f, 0.04f, DARK_GRAY, light);
        ps.popPose();

        // ---- Rotating turret assembly (yaw about Y) ----
        ps.pushPose();
        // Everything after this translate, up to the closing pops, turns with the turret yaw.
        ps.translate(0, -0.04f, 0);
        // When firing, the entity's turret yaw is converted into the airframe frame by subtracting
        // the body rotation that render() applied (-yaw + 90), taken at the midpoint 0.5 between
        // the previous and current yaw. For example, phalanxYaw 150 with body yaw 30 gives 150 -
        // 60 = 90. When not firing, the turret sits at 0.
        float turretYaw = entity.isPhalanxFiring() ? entity.getPhalanxYaw() - (-net.minecraft.util.Mth.lerp(0.5f, entity.yRotO, entity.getYRot()) + 90.0f) : 0.0f;
        ps.mulPose(Axis.YP.rotationDegrees(turretYaw));

        // Yaw ring
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 10, 0.18f, 0.06f, IRON, light);

        // ---- Turret housing ----
        ps.translate(0, -0.06f, 0);

        // Main housing (horizontal tapered tube)
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 10, 0.17f, 0.15f, 0.35f, WHITE, light);
        // Two iron bands around the housing, at x -0.08 and +0.12.
        ps.pushPose(); ps.translate(-0.08f, 0, 0); VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 10, 0.175f, 0.02f, IRON, light); ps.popPose();
        ps.pushPose(); ps.translate(0.12f, 0, 0); VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 10, 0.16f, 0.02f, IRON, light); ps.popPose();

        ps.pushPose();
        ps.translate(0, 0, 0);
        float currentDomeY = 0.0f;
        // Six radii give five tapered segments, narrowing from 0.16 to 0.02. Each is 0.04 long and
        // placed 0.04 higher in Y than the one before.
        float[] pitchRadii = {0.16f, 0.15f, 0.13f, 0.10f, 0.06f, 0.02f}; // Taper shape
        float segmentLength = 0.04f;
        // The loop pairs each radius with the next one, so adding a radius adds one segment.
        for (int i = 0; i < pitchRadii.length - 1; i++) {
            ps.pushPose();
            ps.translate(0, currentDomeY, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 10, pitchRadii[i], pitchRadii[i+1], segmentLength, WHITE, light);
            ps.popPose();
            currentDomeY += segmentLength;
        }
        ps.popPose();

        // ---- Gatling cluster & pitching ----
        float turretPitch = entity.isPhalanxFiring() ? entity.getPhalanxPitch() : 0.0f;

        ps.pushPose();
        // The gun pivot is 0.18 toward -X and 0.02 down. Pitch is applied here, so the breech,
        // barrels and muzzle ring all tilt together; the pitch is 0 unless the turret is firing.
        ps.translate(-0.18f, -0.02f, 0);

        // Breech housing
        ps.mulPose(Axis.ZP.rotationDegrees(-turretPitch));
        float breachLen = 0.25f;
        float breachR = 0.06f;
        VehicleGeometryHelper.renderBox(ps, vc, -0.04f, -breachR, -breachR, breachLen, breachR * 2, breachR * 2, DARK_GRAY, light);

        // 6-barrel rotary gatling (animated spin)
        float spinAngle = entity.getPhalanxBarrelRotation();
        
        ps.pushPose();
        ps.translate(-0.04f, 0, 0);
        // The barrels spin about the negative X axis by getPhalanxBarrelRotation degrees. Only the
        // barrel cluster is inside this push.
        ps.mulPose(Axis.XN.rotationDegrees(spinAngle));

        // Render 6 rotating barrels in a hexagonal ring
        int numBarrels = 6;
        float barrelRadius = 0.012f;
        float barrelLen = 0.45f;
        float ringRadius = 0.04f;
        
        for (int i = 0; i < numBarrels; i++) {
            // Barrels are spaced every 60 degrees on a 0.04 ring: barrel 1 is at z 0.02, y ≈
            // 0.035, and barrel 3 at z -0.04, y 0.
            float angle = (float)(i * 360.0 / numBarrels);
            float bz = ringRadius * Mth.cos((float) Math.toRadians(angle)); // Z on the ring
            float by = ringRadius * Mth.sin((float) Math.toRadians(angle)); // Y on the ring
            
            ps.pushPose();
            ps.translate(0, by, bz);
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 6, barrelRadius, barrelLen, IRON, light);
            ps.popPose();
        }
        
        // Central barrel
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 6, 0.008f, barrelLen, DARK_GRAY, light);
        // Ends the spin but keeps the pitch for the muzzle ring.
        ps.popPose();
        
        // Muzzle ring at the end of the barrels
        ps.pushPose();
        // The ring is placed 0.04 + 0.45 = 0.49 toward -X from the gun pivot, one breech offset
        // plus one barrel length.
        ps.translate(-0.04f - barrelLen, 0, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 8, 0.055f, 0.04f, DARK_GRAY, light);
        ps.popPose();

        // Ends the pitch pose. The flash below is placed in the yawed turret frame only, so it
        // does not follow turretPitch.
        ps.popPose(); // end pitching gun

        // ---- MUZZLE FLASH (yellow-white glow at the muzzle) ----
        if (entity.isPhalanxFiring()) {
            ps.pushPose();
            // The flash sits at x -0.18 - 0.45 - 0.08 = -0.71 and y -0.02, the gun pivot's height.
            ps.translate(-0.18f - barrelLen - 0.08f, -0.02f, 0);
            // The radius is chosen at random between 0.08 and 0.12 on each frame, so the flash
            // flickers. The box is centred by offsetting it by -flashR on every axis.
            float flashR = 0.08f + (float)(Math.random() * 0.04f);
            VehicleGeometryHelper.renderGlowBox(ps, vc,
                    -flashR, -flashR, -flashR, flashR * 2, flashR * 2, flashR * 2,
                    255, 255, 150, 200, light, WHITE);
            ps.popPose();
        }

        // These two pops close the yaw push and the dome translate, leaving the stack as it was on
        // entry.
        ps.popPose(); // end rotating assembly
        ps.popPose(); // end dome translation
    }

    /** Looks up a block-atlas sprite through the shared SpriteCache. */
    private static TextureAtlasSprite getSprite(String path) {
        // withDefaultNamespace uses the minecraft namespace, so paths such as block/gray_concrete
        // name vanilla block textures in the atlas.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(F22RaptorEntity entity) {
        // Every face samples sprites from the block atlas, so that atlas is the texture reported
        // here, matching the render types chosen in render().
        return InventoryMenu.BLOCK_ATLAS;
    }
}
