/*
 * Draws the interceptor from hand-placed quads, boxes, cylinders and ring meshes in a model space
 * where -X is the nose, +Y is up and +Z is starboard. Geometry that never moves is recorded once
 * into a static mesh shared by every renderer instance: the fuselage, wings, fixed fin parts,
 * intakes, cockpit, bay walls and surface details. The three turret meshes are cached the same
 * way. Each render call lifts the pose and rotates it to the entity's interpolated yaw and pitch,
 * then replays the cached airframe. It then draws the moving parts from the entity's animation
 * values, weapon counts and flags, and finally the canopy through a translucent buffer. Both
 * caches are built lazily on first use and rebuilt after clearCache.
 */
package com.fenravan.iv.client.renderer;

import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.addColorQuad;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.addQuad;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.addTri;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderBox;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderCylinderY;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderCylinderZ;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderCylinderZCapped;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderGlowBox;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderMorphedExtrusion;

import com.fenravan.iv.client.renderer.model.WindMesh;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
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
 * Renders the Breeze Interceptor: a cached static airframe plus animated control surfaces,
 * landing gear, weapon bays, turret and a hinged canopy.
 */
public class BreezeInterceptorRenderer extends EntityRenderer<BreezeInterceptorEntity> {

    // Overall dimensions
    private static final float HALF_LENGTH = 6.0f;
    private static final float HALF_SPAN = 4.25f;
    /**
     * Applied as the first translation in render, before yaw and pitch, so it lifts the whole
     * model, gear included. Every part below is positioned relative to a point 1.2 above the
     * entity origin rather than the origin itself.
     */
    private static final float Y_GROUND_OFFSET = 1.2f;  // Higher ride height for gear visibility

    // Swept wing configuration
    private static final float WING_ROOT_CHORD = 3.5f;   // Wide root section
    /**
     * The chord shrinks linearly from WING_ROOT_CHORD because renderWings and renderAilerons
     * interpolate the leading and trailing edges separately: across the four strips the chord is
     * 3.5, 3.0, 2.5, 2.0 and 1.5.
     */
    private static final float WING_TIP_CHORD = 1.5f;    // Tapered tip
    /**
     * Halved into halfThick, so the top and bottom wing surfaces sit 0.04 above and below the wing
     * plane y = 0. The ailerons use the same value so their surfaces line up with the fixed part.
     */
    private static final float WING_THICKNESS = 0.08f;   // Thin profile
    /**
     * Sets how far the tip leading edge sits behind the root. With the 3.2 span used by the wing
     * code, 3.2 × tan 42° ≈ 2.88, which moves the leading edge from x -1.5 at the root to about
     * 1.38 at the tip.
     */
    private static final float WING_SWEEP_ANGLE = 42.0f;

    // Twin-tail configuration
    private static final float VSTAB_HEIGHT = 1.2f;
    /**
     * Read only by renderRudders; renderVerticalStabilizers derives the same 2.5 chord from its
     * own x range 3.0 to 5.5. Both must change together, or the rudders no longer meet the fixed
     * fin.
     */
    private static final float VSTAB_ROOT_CHORD = 2.5f;
    private static final float VSTAB_TIP_CHORD = 1.0f;
    /**
     * Applied as a rotation about X, +28° on the starboard fin and -28° on port. Rotating a point
     * at height 1.2 by 28° moves it about 0.56 outward and lowers it to about 1.06, so each fin
     * tip leans away from the centreline.
     */
    private static final float VSTAB_CANT_ANGLE = 28.0f; // Outward cant
    private static final float VSTAB_THICKNESS = 0.06f;

    // Horizontal stabilizers (all-moving)
    private static final float HSTAB_SPAN = 2.0f;
    /**
     * Split 40/60 about the stabilizer pivot: the root leading edge sits at -0.8 and the root
     * trailing edge at +1.2 in the pivot frame, so most of the surface trails the pivot.
     */
    private static final float HSTAB_ROOT_CHORD = 2.0f;
    private static final float HSTAB_TIP_CHORD = 0.8f;
    private static final float HSTAB_THICKNESS = 0.05f;

    // Twin engine nozzles
    private static final float NOZZLE_WIDTH = 0.5f;
    private static final float NOZZLE_HEIGHT = 0.3f;
    /**
     * Only 0.2 of this depth is used on either side of the nozzle centre, so the beveled housing
     * spans x 5.4 to 5.6.
     */
    private static final float NOZZLE_DEPTH = 0.5f;
    /**
     * Nozzle centres sit at z ±0.5, the same lateral offset that the afterburner and horizontal
     * stabilizer code write as a literal.
     */
    private static final float NOZZLE_SPACING = 0.5f;

    // Landing gear - retractable tricycle configuration
    private static final float NOSE_GEAR_X = -4.5f;     // Forward under chin
    private static final float MAIN_GEAR_X = 0.5f;
    /**
     * The gear door hinges sit 0.15 inboard of this, at z ±1.05. The main gear legs themselves are
     * placed with the literal 1.2, so both values must move together.
     */
    private static final float MAIN_GEAR_Z = 1.2f;
    /**
     * The length at full extension. renderLandingGear scales it by gearProgress, so at half
     * progress the struts are 0.5 long and also swung 45° from vertical.
     */
    private static final float GEAR_STRUT_LENGTH = 1.0f;
    /**
     * Used for the main wheels only, scaled by 1.3 to 0.195. The nose wheel is drawn with its own
     * literal radius of 0.15.
     */
    private static final float WHEEL_RADIUS = 0.15f;

    // Canopy - bubble canopy hinged at its rear edge
    private static final float CANOPY_START_X = -4.0f;  // Start near nose
    /**
     * Also serves as the canopy hinge X. renderCockpitFrame repeats -4.0 and -1.5 as literals for
     * the sill frame, so changing either canopy end leaves the frame where it was.
     */
    private static final float CANOPY_END_X = -1.5f;    // End at wing leading edge
    private static final float CANOPY_HEIGHT = 0.85f;   // Tall bubble canopy
    /**
     * renderCockpitFrame insets the frame 0.05 from this, giving a 0.60 half-width. The dome
     * narrows to 75% of it, 0.4875, at its front and rear ends.
     */
    private static final float CANOPY_HALF_WIDTH = 0.65f;

    // Fuselage morph profiles: 8-point rings at each longitudinal section
    // Nose tip: very narrow probe point
    private static final float[][] PROFILE_NOSE_TIP = {
            {0.02f, 0.0f}, {0.01f, 0.015f}, {0.0f, 0.02f}, {-0.01f, 0.015f},
            {-0.02f, 0.0f}, {-0.01f, -0.015f}, {0.0f, -0.02f}, {0.01f, -0.015f}
    };
    // Nose radome: teardrop forward section
    private static final float[][] PROFILE_RADOME = {
            {0.2f, 0.0f}, {0.12f, 0.15f}, {0.0f, 0.2f}, {-0.1f, 0.15f},
            {-0.15f, 0.0f}, {-0.1f, -0.15f}, {0.0f, -0.2f}, {0.12f, -0.15f}
    };
    // Cockpit section
    private static final float[][] PROFILE_COCKPIT = {
            {0.6f, 0.0f}, {0.4f, 0.55f}, {0.0f, 0.8f}, {-0.25f, 0.55f},
            {-0.4f, 0.0f}, {-0.25f, -0.55f}, {0.0f, -0.8f}, {0.4f, -0.55f}
    };
    // Forward fuselage / intake plane: wide, flattened
    private static final float[][] PROFILE_INTAKE = {
            {0.65f, 0.0f}, {0.4f, 0.7f}, {0.0f, 1.0f}, {-0.3f, 0.7f},
            {-0.55f, 0.0f}, {-0.3f, -0.7f}, {0.0f, -1.0f}, {0.4f, -0.7f}
    };
    // Maximum width station
    private static final float[][] PROFILE_MAX_WIDTH = {
            {0.7f, 0.0f}, {0.45f, 0.85f}, {0.0f, 1.2f}, {-0.35f, 0.85f},
            {-0.7f, 0.0f}, {-0.35f, -0.85f}, {0.0f, -1.2f}, {0.45f, -0.85f}
    };
    // Aft tapering section
    private static final float[][] PROFILE_AFT = {
            {0.6f, 0.0f}, {0.38f, 0.7f}, {0.0f, 1.0f}, {-0.3f, 0.7f},
            {-0.6f, 0.0f}, {-0.3f, -0.7f}, {0.0f, -1.0f}, {0.38f, -0.7f}
    };
    // Engine section: rounded cross-section
    private static final float[][] PROFILE_ENGINE = {
            {0.5f, 0.0f}, {0.32f, 0.5f}, {0.0f, 0.7f}, {-0.25f, 0.5f},
            {-0.5f, 0.0f}, {-0.25f, -0.5f}, {0.0f, -0.7f}, {0.32f, -0.5f}
    };
    // Nozzle exit
    private static final float[][] PROFILE_NOZZLE = {
            {0.4f, 0.0f}, {0.25f, 0.35f}, {0.0f, 0.5f}, {-0.2f, 0.35f},
            {-0.4f, 0.0f}, {-0.2f, -0.35f}, {0.0f, -0.5f}, {0.25f, -0.35f}
    };

    // --- Cached geometry ---
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;
    /**
     * Static, so one set of meshes serves every renderer instance; null means not built. The
     * airframe is built by ensureCacheBuilt. The three turret meshes are built together by
     * ensureTurretCacheBuilt, which tests only the cage.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedTurretMount;
    private static CachedMeshRenderer.PrecomputedMesh cachedTurretCage;
    private static CachedMeshRenderer.PrecomputedMesh cachedTurretCore;

    public BreezeInterceptorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Drops all four cached meshes. The next render then rebuilds both the airframe and the turret
     * parts, looking their sprites up again through getSprite.
     */
    public static void clearCache() {
        cachedAirframe = null;
        cachedTurretMount = null;
        cachedTurretCage = null;
        cachedTurretCore = null;
    }

    /**
     * Builds the static airframe once by running the fixed-geometry methods against a
     * VertexCapture instead of a live buffer. Only cachedAirframe is tested, and it is assigned
     * last, after every part has been recorded. Anything drawn here is frozen under an identity
     * pose and cannot react to entity state, which is why every moving part is drawn in render
     * instead.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;

        // The sprites are fetched on each build rather than held in fields, so a rebuild after
        // clearCache resolves them again.
        TextureAtlasSprite gray = getSprite("block/calcite");
        TextureAtlasSprite lightGray = getSprite("block/quartz_block_bottom");
        TextureAtlasSprite darkGray = getSprite("block/polished_blackstone");
        TextureAtlasSprite black = getSprite("block/obsidian");
        TextureAtlasSprite iron = getSprite("block/netherite_block");
        TextureAtlasSprite yellow = getSprite("block/shroomlight");

        // Identity pose: the static airframe is baked in model space and transformed at render time
        PoseStack buildPs = new PoseStack();
        // Passed wherever a VertexConsumer is expected, so the same methods that could draw live
        // record their vertices into the capture instead.
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Light is passed as 0 while recording; the real packed light is supplied each frame when
        // render calls renderEntity on the finished mesh. The order of these calls is only the
        // order of recording.
        renderFuselage(buildPs, cap, 0, gray, lightGray, darkGray, black);
        renderWings(buildPs, cap, 0, gray, lightGray, darkGray);
        renderVerticalStabilizers(buildPs, cap, 0, gray, darkGray);
        renderIntakes(buildPs, cap, 0, gray, darkGray, black);
        renderLERX(buildPs, cap, 0, gray, darkGray);
        renderCockpitFrame(buildPs, cap, 0, darkGray, black, yellow, iron);
        renderWeaponBayWalls(buildPs, cap, 0, black, darkGray);
        renderFuselageDetails(buildPs, cap, 0, gray, lightGray, darkGray, black, iron);

        cachedAirframe = cap.buildMesh();
    }

    /**
     * Visibility depends only on the frustum test against the entity's culling box. The camera
     * coordinates are not consulted, so there is no distance cut-off here.
     */
    @Override
    public boolean shouldRender(BreezeInterceptorEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    /**
     * Per-frame entry point. The cache is ensured before it is drawn. All opaque parts go through
     * one cutout buffer under a single pushed pose, and the canopy goes last through a translucent
     * buffer. Everything drawn between pushPose and popPose inherits the lift, yaw and pitch set
     * up here.
     */
    @Override
    public void render(BreezeInterceptorEntity entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int light)
    {
        // Returns before anything is pushed or built, so a null or removed entity leaves the pose
        // stack and caches untouched.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt(); // Static cache management

        // A cutout type with no culling draws both sides of each face, so single quads such as the
        // thin wing, fin and door panels stay visible from either side.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Sprites for the dynamic components
        TextureAtlasSprite gray = getSprite("block/calcite");
        getSprite("block/quartz_block_bottom");
        TextureAtlasSprite darkGray = getSprite("block/polished_blackstone");
        TextureAtlasSprite black = getSprite("block/obsidian");
        TextureAtlasSprite iron = getSprite("block/netherite_block");
        TextureAtlasSprite glass = getSprite("block/tinted_glass");
        TextureAtlasSprite green = getSprite("block/calcite");
        TextureAtlasSprite white = getSprite("block/white_wool");

        // Gather all animation values
        float gearProgress = entity.getGearProgress();
        float canopyProgress = entity.getCanopyProgress();
        float bellyBayProgress = entity.getBellyBayProgress();
        float leftBayProgress = entity.getLeftBayProgress();
        float rightBayProgress = entity.getRightBayProgress();
        float aileronDefl = entity.getAileronDeflection();
        float elevatorDefl = entity.getElevatorDeflection();
        float rudderDefl = entity.getRudderDeflection();
        float wheelRot = entity.getWheelRotation();
        boolean afterburner = entity.isAfterburnerActive();

        // The counts are read once per frame. bombCount and galeDartCount each drive two displays:
        // the stores in the open belly bay and the ones on the wing pylons.
        int bombCount = entity.getBombCount();
        int galeDartCount = entity.getGaleDartCount();
        int gustDartCount = entity.getGustDartCount();

        // Setup Transforms
        ps.pushPose();
        // The lift comes first, in world-aligned space, so the later yaw and pitch rotate the
        // model about a point 1.2 above the entity origin.
        ps.translate(0f, Y_GROUND_OFFSET, 0f);
        // Yaw is interpolated between the previous and current tick by partialTick, then negated
        // and offset by 90° so the model's nose, which points toward -X, faces the entity's
        // heading. renderBreezeTurret subtracts exactly this expression, so the two must stay
        // identical.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90f));
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Pitch is applied after yaw, about the model's Z axis, which at that point is the wing's
        // spanwise axis. The nose therefore rises and falls in the entity's own frame.
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Render Cached Airframe
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Render Dynamic Components
        renderHorizontalStabilizers(ps, vc, light, gray, darkGray, elevatorDefl);
        // Each dynamic part pushes and pops its own transforms, so these calls do not affect each
        // other. All are drawn on top of the cached airframe.
        renderRudders(ps, vc, light, gray, rudderDefl);
        renderAilerons(ps, vc, light, gray, aileronDefl);
        // The thrust vector value is used directly as an angle in degrees.
        renderThrustVectorNozzles(ps, vc, light, darkGray, black, entity.getThrustVector());
        renderLandingGear(ps, vc, light, iron, black, darkGray, gearProgress, wheelRot);
        renderWeaponBayDoors(ps, vc, light, gray, darkGray, bellyBayProgress, leftBayProgress, rightBayProgress);
        // Which stores are visible is worked out each frame from bay progress and ammo counts;
        // nothing is stored per part.
        renderVisibleWeapons(ps, vc, light, green, white, iron, black, bellyBayProgress, leftBayProgress, rightBayProgress, bombCount, galeDartCount, gustDartCount);

        // Drawn only while the flag is set. The glow mesh is built from scratch on each frame it
        // is shown.
        if (afterburner) renderAfterburnerGlow(ps, vc, light, white);

        // Render Turret
        renderBreezeTurret(ps, vc, light, entity, partialTick);

        // Render Glass (using a different buffer type)
        VertexConsumer vcGlass = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // Glass goes last through a translucent buffer so the alpha values in renderCanopy blend.
        // The canopy's opaque frame bars also go through this buffer because they must swing with
        // the glass.
        renderCanopy(ps, vcGlass, light, glass, darkGray, canopyProgress);

        // Matches the push before the lift. Each render helper in this class pops what it pushes,
        // so this pop restores the caller's pose.
        ps.popPose();
    }

    // =========================================================================
    // FUSELAGE
    // =========================================================================

    private static void renderFuselage(PoseStack ps, VertexConsumer vc, int light,
                                       TextureAtlasSprite gray, TextureAtlasSprite lightGray,
                                       TextureAtlasSprite darkGray, TextureAtlasSprite black) {

        // Nose cone - morph from tip probe to radome
        renderMorphedExtrusion(ps, vc, PROFILE_NOSE_TIP, PROFILE_RADOME, -6.0f, -4.5f, gray, light);

        // Forward section - morph radome to cockpit
        renderMorphedExtrusion(ps, vc, PROFILE_RADOME, PROFILE_COCKPIT, -4.5f, -3.0f, gray, light);

        // Main fuselage - morph cockpit to intake plane
        renderMorphedExtrusion(ps, vc, PROFILE_COCKPIT, PROFILE_INTAKE, -3.0f, -1.5f, gray, light);

        // Aft fuselage - morph intake to max width, then taper to rear
        renderMorphedExtrusion(ps, vc, PROFILE_INTAKE, PROFILE_MAX_WIDTH, -1.5f, 0.0f, gray, light);
        // The seven morphed sections chain along X from the nose tip at -6 to the nozzle exit at
        // +6. Each section starts on the profile the previous one ended on, so adjacent rings
        // coincide. Each profile is eight (y, z) points, as the end caps below read them.
        // PROFILE_MAX_WIDTH, reached at x 0, spans y ±0.7 and z ±1.2, the widest cross-section.
        renderMorphedExtrusion(ps, vc, PROFILE_MAX_WIDTH, PROFILE_AFT, 0.0f, 2.0f, gray, light);
        // From x 2 the body narrows to the engine ring, z ±0.7, and then to the nozzle ring, z
        // ±0.5, at the tail.
        renderMorphedExtrusion(ps, vc, PROFILE_AFT, PROFILE_ENGINE, 2.0f, 4.0f, gray, light);

        // Rear fuselage - morph engine to nozzle exit
        renderMorphedExtrusion(ps, vc, PROFILE_ENGINE, PROFILE_NOZZLE, 4.0f, 6.0f, gray, light);

        // Cap the nose tip (normal points -X)
        Matrix4f m = ps.last().pose();
        float cy = 0f, cz = 0f;
        for (float[] p : PROFILE_NOSE_TIP) { cy += p[0]; cz += p[1]; }
        // The fan centre is the average of the profile points. For PROFILE_NOSE_TIP the y values
        // and the z values each sum to 0, so the centre lies on the axis at (0, 0).
        cy /= PROFILE_NOSE_TIP.length; cz /= PROFILE_NOSE_TIP.length;
        for (int i = 0; i < PROFILE_NOSE_TIP.length; i++) {
            int next = (i + 1) % PROFILE_NOSE_TIP.length;
            // Each triangle joins the centre to point next and then to point i. This order is the
            // reverse of the tail cap, so the two fans wind in opposite directions to match their
            // -X and +X normals. The modulo closes the ring by joining the last point back to the
            // first.
            addTri(vc, m, -6f, cy, cz, -6f, PROFILE_NOSE_TIP[next][0], PROFILE_NOSE_TIP[next][1],
                    -6f, PROFILE_NOSE_TIP[i][0], PROFILE_NOSE_TIP[i][1],
                    darkGray, light, -1f, 0f, 0f);
        }

        // Canopy ridge and dorsal spine on top.
        renderBox(ps, vc, -3.8f, 0.58f, -0.20f, 2.0f, 0.025f, 0.40f, darkGray, light);
        // The dorsal spine runs 5.0 from x -1.0 and ends at 4.0, where the engine section starts.
        renderBox(ps, vc, -1.0f, 0.69f, -0.05f, 5.0f, 0.03f, 0.10f, lightGray, light);

        // Cap the nozzle exit (normal points +X)
        float rcy = 0f, rcz = 0f;
        for (float[] p : PROFILE_NOZZLE) { rcy += p[0]; rcz += p[1]; }
        // For PROFILE_NOZZLE the y values sum to 0.1, so the fan centre sits at y 0.0125 rather
        // than on the axis; z averages to 0.
        rcy /= PROFILE_NOZZLE.length; rcz /= PROFILE_NOZZLE.length;
        for (int i = 0; i < PROFILE_NOZZLE.length; i++) {
            int next = (i + 1) % PROFILE_NOZZLE.length;
            // Point i comes before point next here, the reverse of the nose cap, so this fan faces
            // +X.
            addTri(vc, m, 6f, rcy, rcz, 6f, PROFILE_NOZZLE[i][0], PROFILE_NOZZLE[i][1],
                    6f, PROFILE_NOZZLE[next][0], PROFILE_NOZZLE[next][1],
                    darkGray, light, 1f, 0f, 0f);
        }

        // Lower and upper plates over the engine section.
        renderBox(ps, vc, 4.5f, -0.42f, -0.40f, 1.5f, 0.06f, 0.80f, gray, light);
        renderBox(ps, vc, 4.5f, 0.36f, -0.20f, 1.5f, 0.06f, 0.40f, lightGray, light);

        // Side strips along the intake cheeks.
        renderBox(ps, vc, -1.5f, -0.04f, -1.05f, 3.5f, 0.12f, 0.18f, gray, light);
        // The starboard strip starts at z 0.87 and the port one at -1.05. With the same 0.18 depth
        // they mirror each other and reach out to z ±1.05, the wing root line.
        renderBox(ps, vc, -1.5f, -0.04f, 0.87f, 3.5f, 0.12f, 0.18f, gray, light);

        // Flush seam strips under the intakes.
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float innerZ = 0.78f * zSign;
            float outerZ = 1.12f * zSign;
            // Mirroring by zSign makes innerZ and outerZ negative on the port side. The box is
            // therefore given the smaller of the two as its z and the positive gap, 0.34, as its
            // depth. On both sides the strip covers 0.78 to 1.12 from the centreline, matching the
            // intake walls in renderIntakes.
            renderBox(ps, vc, -1.80f, -0.18f, Math.min(innerZ, outerZ), 2.20f, 0.04f,
                    Math.abs(outerZ - innerZ), darkGray, light);
        }

        // Fairings at the base of the twin tails.
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // The two offsets are not equal in magnitude: starboard starts at 0.42 and port at
            // -0.62. With the 0.2 depth, both cover 0.42 to 0.62 either side of the centreline.
            float filletZ = zSign > 0 ? 0.42f : -0.62f;
            renderBox(ps, vc, 3.0f, 0.38f, filletZ, 2.5f, 0.10f, 0.2f, gray, light);
        }

        // Side plates beside the nozzles.
        renderBox(ps, vc, 5.5f, -0.20f, -0.55f, 0.5f, 0.40f, 0.08f, gray, light);
        // As with the side strips, port starts at -0.55 and starboard at 0.47, so the 0.08-deep
        // plates mirror each other at 0.47 to 0.55.
        renderBox(ps, vc, 5.5f, -0.20f, 0.47f, 0.5f, 0.40f, 0.08f, gray, light);

        // Underbelly plate.
        renderBox(ps, vc, -1.5f, -0.58f, -0.5f, 3.5f, 0.04f, 1.0f, lightGray, light);

    }

    // =========================================================================
    // WINGS - Swept trapezoidal wings
    // =========================================================================

    private static void renderWings(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite gray, TextureAtlasSprite lightGray,
                                    TextureAtlasSprite darkGray) {
        // All wing geometry is emitted as raw quads in this one matrix. The port half is produced
        // by negating z rather than by a mirroring transform, so each port quad lists its corners
        // in reverse order to keep its front side outward.
        Matrix4f m = ps.last().pose();

        float fuselageZ = 1.05f;
        float tipZ = 4.25f;
        // fuselageZ, tipZ, rootLeadX and wingY are duplicated as literals in renderAilerons. The
        // fixed wing and the ailerons only meet if these values stay equal in both methods.
        float spanLength = tipZ - fuselageZ;

        // Root and tip leading/trailing edge X positions
        float sweepOffset = spanLength * (float)Math.tan(Math.toRadians(WING_SWEEP_ANGLE));
        float rootLeadX = -1.5f;
        float rootTrailX = rootLeadX + WING_ROOT_CHORD;
        // Worked through: rootTrailX = -1.5 + 3.5 = 2.0, tipLeadX ≈ -1.5 + 2.88 = 1.38, and
        // tipTrailX ≈ 1.38 + 1.5 = 2.88.
        float tipLeadX = rootLeadX + sweepOffset;
        float tipTrailX = tipLeadX + WING_TIP_CHORD;

        float wingY = 0.0f;
        float halfThick = WING_THICKNESS / 2.0f;

        // Render the fixed part of the wing (ahead of the ailerons) as spanwise strips
        int strips = 4;
        // Four strips of 0.8 each along z, with edges at 1.05, 1.85, 2.65, 3.45 and 4.25. Each
        // strip's leading and trailing edges are linear interpolations between root and tip, so
        // the planform stays a straight trapezoid.
        for (int s = 0; s < strips; s++) {
            float t0 = (float) s / strips;
            float t1 = (float) (s + 1) / strips;

            float z0 = Mth.lerp(t0, fuselageZ, tipZ);
            float z1 = Mth.lerp(t1, fuselageZ, tipZ);

            float leadX0 = Mth.lerp(t0, rootLeadX, tipLeadX);
            float leadX1 = Mth.lerp(t1, rootLeadX, tipLeadX);
            float trailX0 = Mth.lerp(t0, rootTrailX, tipTrailX);
            float trailX1 = Mth.lerp(t1, rootTrailX, tipTrailX);
            float ctrlX0 = Mth.lerp(0.75f, leadX0, trailX0);
            // The fixed panel stops at 75% of the local chord, and renderAilerons starts its
            // panels on the same line, so the two meet. At the root this line is -1.5 + 0.75 × 3.5
            // = 1.125; at the tip it is about 2.51.
            float ctrlX1 = Mth.lerp(0.75f, leadX1, trailX1);

            // Top surface
            addQuad(vc, m, leadX0, wingY + halfThick, z0, leadX1, wingY + halfThick, z1,
                    ctrlX1, wingY + halfThick, z1, ctrlX0, wingY + halfThick, z0,
                    gray, light, 0, 1, 0);

            // Bottom surface
            addQuad(vc, m, leadX0, wingY - halfThick, z0, ctrlX0, wingY - halfThick, z0,
                    ctrlX1, wingY - halfThick, z1, leadX1, wingY - halfThick, z1,
                    lightGray, light, 0, -1, 0);

            // Leading edge
            addQuad(vc, m, leadX0, wingY - halfThick, z0, leadX1, wingY - halfThick, z1,
                    leadX1, wingY + halfThick, z1, leadX0, wingY + halfThick, z0,
                    darkGray, light, -0.7f, 0, 0.7f);

            // Mirror for left side (negative Z)
            addQuad(vc, m, leadX0, wingY + halfThick, -z0, ctrlX0, wingY + halfThick, -z0,
                    ctrlX1, wingY + halfThick, -z1, leadX1, wingY + halfThick, -z1,
                    gray, light, 0, 1, 0);
            // The port top and bottom quads list their corners in the opposite order to the
            // starboard ones. With z negated, this keeps the winding consistent with the stated
            // normals.
            addQuad(vc, m, leadX0, wingY - halfThick, -z0, leadX1, wingY - halfThick, -z1,
                    ctrlX1, wingY - halfThick, -z1, ctrlX0, wingY - halfThick, -z0,
                    lightGray, light, 0, -1, 0);
            // The port leading-edge normal flips only its z component, -0.7 instead of 0.7,
            // because on this side the edge sweeps back toward -z.
            addQuad(vc, m, leadX0, wingY - halfThick, -z0, leadX0, wingY + halfThick, -z0,
                    leadX1, wingY + halfThick, -z1, leadX1, wingY - halfThick, -z1,
                    darkGray, light, -0.7f, 0, -0.7f);
        }

        // Wing tip caps
        float tipCtrlX = Mth.lerp(0.75f, tipLeadX, tipTrailX);
        // Each tip cap is split at tipCtrlX into a fixed part and a trailing part, drawn as
        // separate quads. Together they cover the full 1.5 tip chord.
        addQuad(vc, m, tipLeadX, wingY - halfThick, tipZ, tipCtrlX, wingY - halfThick, tipZ,
                tipCtrlX, wingY + halfThick, tipZ, tipLeadX, wingY + halfThick, tipZ, darkGray, light, 0, 0, 1);
        addQuad(vc, m, tipLeadX, wingY + halfThick, -tipZ, tipCtrlX, wingY + halfThick, -tipZ,
                tipCtrlX, wingY - halfThick, -tipZ, tipLeadX, wingY - halfThick, -tipZ, darkGray, light, 0, 0, -1);
        // Trailing tip caps
        addQuad(vc, m, tipCtrlX, wingY - halfThick, tipZ, tipTrailX, wingY - halfThick, tipZ,
                tipTrailX, wingY + halfThick, tipZ, tipCtrlX, wingY + halfThick, tipZ, darkGray, light, 0, 0, 1);
        addQuad(vc, m, tipCtrlX, wingY + halfThick, -tipZ, tipTrailX, wingY + halfThick, -tipZ,
                tipTrailX, wingY - halfThick, -tipZ, tipCtrlX, wingY - halfThick, -tipZ, darkGray, light, 0, 0, -1);

        // Trailing edge from root to tip
        addQuad(vc, m, rootTrailX, wingY - halfThick, fuselageZ, rootTrailX, wingY + halfThick, fuselageZ,
                tipTrailX, wingY + halfThick, tipZ, tipTrailX, wingY - halfThick, tipZ,
                gray, light, 0.5f, 0, 0.87f);
        // The trailing-edge strip runs the full length from root to tip behind the moving
        // ailerons. Its normal (0.5, 0, ±0.87) is close to unit length, since 0.25 + 0.757 ≈ 1.0.
        addQuad(vc, m, rootTrailX, wingY + halfThick, -fuselageZ, rootTrailX, wingY - halfThick, -fuselageZ,
                tipTrailX, wingY - halfThick, -tipZ, tipTrailX, wingY + halfThick, -tipZ,
                gray, light, 0.5f, 0, -0.87f);
    }

    // =========================================================================
    // VERTICAL STABILIZERS - Outward-canted twin tails
    // =========================================================================

    private static void renderVerticalStabilizers(PoseStack ps, VertexConsumer vc, int light,
                                                   TextureAtlasSprite gray, TextureAtlasSprite darkGray) {

        float rootStartX = 3.0f;
        float rootEndX = 5.5f;
        // The chord here is derived from the x range as 2.5, which matches VSTAB_ROOT_CHORD as
        // used by renderRudders.
        float rootChord = rootEndX - rootStartX;
        float tipChord = VSTAB_TIP_CHORD;
        float height = VSTAB_HEIGHT;
        float halfThick = VSTAB_THICKNESS / 2.0f;

        float vstabBaseY = 0.45f;  // Start from the spine
        // The same base point, y 0.45 and z ±0.55, is repeated in renderRudders. The rudder stays
        // attached to the fin only while both methods agree.
        float vstabBaseZ = 0.55f;

        // Twin tails with outward cant
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float cantAngle = VSTAB_CANT_ANGLE * zSign;

            ps.pushPose();
            ps.translate(0, vstabBaseY, vstabBaseZ * zSign);
            // Translate, then rotate: the cant pivots each fin about its own root line rather than
            // the model centreline. The root therefore stays on the spine while the top leans
            // outward.
            ps.mulPose(Axis.XP.rotationDegrees(cantAngle));

            // The geometry below is written in the canted frame: local y runs up the fin and local
            // z is its thickness.
            Matrix4f m = ps.last().pose();

            // Render the fixed part of the vertical stab (ahead of the rudder) as interpolated panels
            int vertStrips = 3;
            // Three strips run up the fin. The leading edge moves aft by 30% of the chord loss,
            // (2.5 - 1.0) × 0.3 = 0.45, so the root starts at x 3.0 and the tip at 3.45.
            for (int s = 0; s < vertStrips; s++) {
                float t0 = (float) s / vertStrips;
                float t1 = (float) (s + 1) / vertStrips;

                float y0 = t0 * height;
                float y1 = t1 * height;

                // Taper chord toward top
                float chord0 = Mth.lerp(t0, rootChord, tipChord);
                float chord1 = Mth.lerp(t1, rootChord, tipChord);
                float startX0 = Mth.lerp(t0, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                float startX1 = Mth.lerp(t1, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                float fixedEndX0 = startX0 + chord0 * 0.7f;
                // Only the forward 70% of each local chord is fixed. At the root this part ends at
                // 3.0 + 1.75 = 4.75 and at the tip at 3.45 + 0.7 = 4.15, which is the hinge line
                // renderRudders starts from.
                float fixedEndX1 = startX1 + chord1 * 0.7f;

                // Outer face (facing outward from centerline)
                addQuad(vc, m, startX0, y0, halfThick, startX1, y1, halfThick,
                        fixedEndX1, y1, halfThick, fixedEndX0, y0, halfThick,
                        gray, light, 0, 0, zSign);

                // Inner face
                addQuad(vc, m, startX0, y0, -halfThick, fixedEndX0, y0, -halfThick,
                        fixedEndX1, y1, -halfThick, startX1, y1, -halfThick,
                        gray, light, 0, 0, -zSign);

                // Leading edge
                addQuad(vc, m, startX0, y0, -halfThick, startX1, y1, -halfThick,
                        startX1, y1, halfThick, startX0, y0, halfThick,
                        darkGray, light, -1, 0, 0);
            }

            // Top cap
            float tipStartX = rootStartX + (rootChord - tipChord) * 0.3f;
            float tipEndX = tipStartX + tipChord * 0.7f;
            // The cap spans tipStartX 3.45 to tipEndX 4.15, the top edge of the fixed part.
            addQuad(vc, m, tipStartX, height, -halfThick, tipEndX, height, -halfThick,
                    tipEndX, height, halfThick, tipStartX, height, halfThick,
                    darkGray, light, 0, 1, 0);

            // Popped per side, so the port fin's translate and cant do not stack on top of the
            // starboard ones.
            ps.popPose();
        }
    }

    // =========================================================================
    // INTAKES
    // =========================================================================

    private static void renderIntakes(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite gray, TextureAtlasSprite darkGray,
                                      TextureAtlasSprite black) {
        // Each side is built from quads in this one matrix, with z scaled by zSign; the only box
        // is the diverter plate. The sloped duct panel's normal, (0, 0.8, 0.6 × zSign), is unit
        // length because 0.64 + 0.36 = 1.
        Matrix4f m = ps.last().pose();

        // Intake dimensions
        float intakeStartX = -1.8f;
        float intakeEndX = 0.4f;
        float intakeLen = intakeEndX - intakeStartX;

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float innerZ = 0.78f * zSign;
            float outerZ = 1.12f * zSign;
            float bottomY = -0.15f;
            // The intake mouth spans y -0.15 to 0.42 and, laterally, 0.78 to 1.12 from the
            // centreline, running from x -1.8 back to 0.4.
            float topY = 0.42f;

            // midY, 0.135, splits the front face into an upper and a lower quad. This lets the lip
            // flare at the top and bottom take different z values.
            float midY = (bottomY + topY) * 0.5f;

            // The lip flares slightly outward at the top and inward at the bottom.
            float peakOuter = outerZ + 0.04f * zSign;
            // Worked for starboard: peakOuter = 1.12 + 0.04 = 1.16 and peakInner = 0.78 - 0.02 =
            // 0.76. Because the offsets are also scaled by zSign, port gets -1.16 and -0.76.
            float peakInner = innerZ - 0.02f * zSign;

            // Top edge
            addQuad(vc, m, intakeStartX, topY, innerZ, intakeStartX, topY, peakOuter,
                    intakeEndX, topY - 0.03f, outerZ, intakeEndX, topY - 0.03f, innerZ + 0.08f * zSign,
                    darkGray, light, 0, 1, 0);

            // Bottom edge
            addQuad(vc, m, intakeStartX, bottomY, peakInner, intakeStartX, bottomY, outerZ,
                    intakeEndX, bottomY + 0.03f, outerZ, intakeEndX, bottomY + 0.03f, innerZ + 0.06f * zSign,
                    darkGray, light, 0, -1, 0);

            // Outer cheek surface
            addQuad(vc, m, intakeStartX, bottomY, outerZ,
                    intakeStartX, topY, peakOuter,
                    intakeEndX, topY - 0.03f, outerZ,
                    intakeEndX, bottomY + 0.03f, outerZ,
                    darkGray, light, 0, 0, zSign);

            // Front face — very shallow.
            float frontInset = -0.02f;
            // frontInset is negative and -X is forward, so the black front face sits 0.02 ahead of
            // the lip quads instead of sharing their plane.
            addQuad(vc, m, intakeStartX + frontInset, topY, innerZ,
                    intakeStartX + frontInset, topY, peakOuter,
                    intakeStartX + frontInset, midY, outerZ,
                    intakeStartX + frontInset, midY, innerZ + 0.05f * zSign,
                    black, light, -1, 0, 0);

            // Lower half of the front face.
            addQuad(vc, m, intakeStartX + frontInset, midY, innerZ + 0.05f * zSign,
                    intakeStartX + frontInset, midY, outerZ,
                    intakeStartX + frontInset, bottomY, outerZ,
                    intakeStartX + frontInset, bottomY, peakInner,
                    black, light, -1, 0, 0);

            // Inner duct wall
            addQuad(vc, m, intakeStartX, bottomY + 0.04f, innerZ + 0.04f * zSign,
                    intakeEndX, bottomY + 0.04f, innerZ + 0.06f * zSign,
                    intakeEndX, topY - 0.04f, innerZ + 0.06f * zSign,
                    intakeStartX, topY - 0.04f, innerZ + 0.04f * zSign,
                    black, light, 0, 0, -zSign);

            // Top duct surface — capped at outerZ - 0.04f so top face meets the slab face.
            addQuad(vc, m, intakeStartX, topY - 0.04f, innerZ + 0.04f * zSign,
                    intakeEndX, topY - 0.04f, innerZ + 0.06f * zSign,
                    intakeEndX, topY - 0.04f, outerZ - 0.04f * zSign,
                    intakeStartX, topY - 0.04f, outerZ - 0.04f * zSign,
                    black, light, 0, -1, 0);

            // Bottom duct surface — same capping
            addQuad(vc, m, intakeStartX, bottomY + 0.04f, outerZ - 0.04f * zSign,
                    intakeEndX, bottomY + 0.04f, outerZ - 0.04f * zSign,
                    intakeEndX, bottomY + 0.04f, innerZ + 0.06f * zSign,
                    intakeStartX, bottomY + 0.04f, innerZ + 0.04f * zSign,
                    black, light, 0, 1, 0);

            // Diverter plate ahead of the inner lip.
            float diverterZ = Math.min(innerZ, innerZ - 0.04f * zSign);
            // For starboard the min picks 0.74 and for port -0.78, so with a 0.04 depth both
            // plates cover the 0.04 band just inboard of the inner lip. The plate starts 0.15
            // ahead of the intake and is 70% of the mouth height, about 0.40.
            renderBox(ps, vc, intakeStartX - 0.15f, bottomY + 0.05f, diverterZ,
                    0.15f, (topY - bottomY) * 0.7f, 0.04f, gray, light);

            // Sloped panel inside the duct opening.
            addQuad(vc, m, intakeStartX + 0.10f, topY - 0.06f, innerZ + 0.10f * zSign,
                    intakeEndX - 0.10f, topY - 0.06f, innerZ + 0.10f * zSign,
                    intakeEndX - 0.10f, topY - 0.18f, outerZ - 0.06f * zSign,
                    intakeStartX + 0.10f, topY - 0.18f, outerZ - 0.06f * zSign,
                    darkGray, light, 0, 0.8f, 0.6f * zSign);
        }
    }

    // =========================================================================
    // LEADING EDGE EXTENSIONS / chine strakes — modest forward chines only.
    // =========================================================================

    private static void renderLERX(PoseStack ps, VertexConsumer vc, int light,
                                   TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        // Each side gets two thin blades, a chine and a strake. Each blade is a top quad, a bottom
        // quad and an outer edge quad, with z mirrored by zSign.
        Matrix4f m = ps.last().pose();

        float chineStartX = -4.0f;
        float chineMidX = -2.5f;
        float chineStartZ = 0.30f;
        float chineMidZ = 0.60f;
        float chineY = 0.05f;
        // Each blade is 0.05 thick in total, chineThick on either side of y 0.05.
        float chineThick = 0.025f;

        for (int side = 0; side < 2; side++) {
            // The chine starts 0.30 out at x -4.0 and widens to 0.60 at -2.5. Its inner edge runs
            // 0.08 to 0.10 inboard of the outer one.
            float zSign = side == 0 ? 1f : -1f;

            // Chine blade: sweeps outward from the nose toward the strake.
            addQuad(vc, m, chineStartX, chineY + chineThick, chineStartZ * zSign,
                    chineMidX, chineY + chineThick, chineMidZ * zSign,
                    chineMidX, chineY + chineThick, (chineMidZ - 0.10f) * zSign,
                    chineStartX, chineY + chineThick, (chineStartZ - 0.08f) * zSign,
                    gray, light, 0, 1, 0);
            addQuad(vc, m, chineStartX, chineY - chineThick, (chineStartZ - 0.08f) * zSign,
                    chineMidX, chineY - chineThick, (chineMidZ - 0.10f) * zSign,
                    chineMidX, chineY - chineThick, chineMidZ * zSign,
                    chineStartX, chineY - chineThick, chineStartZ * zSign,
                    gray, light, 0, -1, 0);
            // The edge normal (-0.3, 0, 0.95 × zSign) is close to unit length. It tilts forward
            // because the edge angles outward going aft.
            addQuad(vc, m, chineStartX, chineY - chineThick, chineStartZ * zSign,
                    chineMidX, chineY - chineThick, chineMidZ * zSign,
                    chineMidX, chineY + chineThick, chineMidZ * zSign,
                    chineStartX, chineY + chineThick, chineStartZ * zSign,
                    darkGray, light, -0.3f, 0, 0.95f * zSign);
        }

        // Strake blade from the fuselage edge out to the intake, in the wing plane.
        float lerxStartX = -2.5f;
        float lerxEndX = -1.8f;
        float fuselageEdgeZ = 0.60f;
        // 0.60 continues from the chine's outer end at x -2.5, and 1.05 matches fuselageZ in
        // renderWings. The strake therefore bridges the chine to the wing root at the intake
        // front, x -1.8.
        float intakeUpperZ = 1.05f;
        float lerxY = 0.0f;
        float lerxThick = 0.035f;

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;

            addQuad(vc, m, lerxStartX, lerxY + lerxThick, fuselageEdgeZ * zSign,
                    lerxEndX, lerxY + lerxThick, intakeUpperZ * zSign,
                    lerxEndX, lerxY + lerxThick, (fuselageEdgeZ + 0.10f) * zSign,
                    lerxStartX, lerxY + lerxThick, (fuselageEdgeZ - 0.05f) * zSign,
                    gray, light, 0, 1, 0);
            addQuad(vc, m, lerxStartX, lerxY - lerxThick, (fuselageEdgeZ - 0.05f) * zSign,
                    lerxEndX, lerxY - lerxThick, (fuselageEdgeZ + 0.10f) * zSign,
                    lerxEndX, lerxY - lerxThick, intakeUpperZ * zSign,
                    lerxStartX, lerxY - lerxThick, fuselageEdgeZ * zSign,
                    gray, light, 0, -1, 0);
            // This edge normal, (-0.4, 0, 0.92 × zSign), points further toward -X than the chine's
            // because the strake widens 0.45 over only 0.7 of length.
            addQuad(vc, m, lerxStartX, lerxY - lerxThick, fuselageEdgeZ * zSign,
                    lerxEndX, lerxY - lerxThick, intakeUpperZ * zSign,
                    lerxEndX, lerxY + lerxThick, intakeUpperZ * zSign,
                    lerxStartX, lerxY + lerxThick, fuselageEdgeZ * zSign,
                    darkGray, light, -0.4f, 0, 0.92f * zSign);
        }
    }

    // =========================================================================
    // COCKPIT FRAME
    // =========================================================================

    private static void renderCockpitFrame(PoseStack ps, VertexConsumer vc, int light,
                                            TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                            TextureAtlasSprite yellow, TextureAtlasSprite iron) {
        // Coordinates are in model space (-x = forward, +y = up, +z = starboard).
        // The glass itself is rendered in renderCanopy; this method draws the opaque
        // frame and the cockpit interior.

        float sillY = 0.52f;                            // y of the sill top
        float sillX0 = -4.0f;                           // forward edge of frame
        float sillX1 = -1.5f;                           // rear edge of frame
        // With CANOPY_HALF_WIDTH at 0.65 this is 0.60. The sill runs the full canopy length, -4.0
        // to -1.5, so the frame sits under the closed glass.
        float cockpitW = CANOPY_HALF_WIDTH - 0.05f;     // half-width of the outer frame (z extent ±cockpitW)

        // ----- Sill frame: dark inner tray + top rim -----
        renderBox(ps, vc, sillX0 + 0.06f, sillY - 0.075f, -cockpitW + 0.06f,
                sillX1 - sillX0 - 0.12f, 0.035f, (cockpitW - 0.06f) * 2.0f, black, light);
        // Side rims.
        renderBox(ps, vc, sillX0 + 0.04f, sillY - 0.035f, -cockpitW - 0.02f,
                sillX1 - sillX0 - 0.08f, 0.035f, 0.055f, darkGray, light);
        // The two side rims start at -cockpitW - 0.02 and cockpitW - 0.035. Each is 0.055 deep, so
        // they mirror each other across the frame edge at ±0.60.
        renderBox(ps, vc, sillX0 + 0.04f, sillY - 0.035f, cockpitW - 0.035f,
                sillX1 - sillX0 - 0.08f, 0.035f, 0.055f, darkGray, light);
        // End walls (front + rear of frame).
        renderBox(ps, vc, sillX0 - 0.01f, sillY - 0.035f, -cockpitW + 0.02f,
                0.055f, 0.035f, cockpitW * 2.0f - 0.04f, darkGray, light);
        // The end walls sit at the front and rear sill edges and span between the side rims, 2 ×
        // 0.60 - 0.04 = 1.16 wide.
        renderBox(ps, vc, sillX1 - 0.04f, sillY - 0.035f, -cockpitW + 0.02f,
                0.055f, 0.035f, cockpitW * 2.0f - 0.04f, darkGray, light);

        // ----- Sill curbs around the frame's outer edge -----
        renderBox(ps, vc, sillX0, sillY, -cockpitW - 0.03f,
                sillX1 - sillX0, 0.03f, 0.03f, darkGray, light);
        // The curbs sit on top of the sill at y 0.52, outside the rims. The starboard curb starts
        // at cockpitW and the port one 0.03 beyond -cockpitW, so both are 0.03 wide outside the
        // frame.
        renderBox(ps, vc, sillX0, sillY, cockpitW,
                sillX1 - sillX0, 0.03f, 0.03f, darkGray, light);
        renderBox(ps, vc, sillX0 - 0.03f, sillY, -cockpitW,
                0.03f, 0.03f, cockpitW * 2.0f, darkGray, light);
        renderBox(ps, vc, sillX1, sillY, -cockpitW,
                0.03f, 0.03f, cockpitW * 2.0f, darkGray, light);

        // ----- Floor -----
        float floorY = 0.15f;
        // The floor is at y 0.15, inset 0.05 from the frame on every side. The instrument panel,
        // stick, seat and pedals are all placed relative to floorY, so moving it moves them too.
        renderBox(ps, vc, sillX0 + 0.05f, floorY, -cockpitW + 0.05f,
                sillX1 - sillX0 - 0.10f, 0.02f, (cockpitW - 0.05f) * 2.0f, black, light);

        // ----- Instrument panel on forward wall -----
        float dashX = sillX0 + 0.08f;
        // 1. Glare shield
        renderBox(ps, vc, dashX - 0.05f, floorY + 0.26f, -cockpitW + 0.05f,
                0.15f, 0.015f, (cockpitW - 0.05f) * 2.0f, black, light);
        // 2. Panel slab
        renderBox(ps, vc, dashX, floorY + 0.02f, -0.4f, 0.04f, 0.26f, 0.8f, darkGray, light);
        // 3. Two display screens
        renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.06f, -0.28f, 0.02f, 0.16f, 0.20f, 30, 180, 50, 220, light);
        // renderGlowBox takes red, green, blue and alpha as 0–255 values after the sizes. Both
        // screens share one green and sit 0.005 forward of the panel at dashX, so they are not
        // coplanar with it.
        renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.06f, 0.08f, 0.02f, 0.16f, 0.20f, 30, 180, 50, 220, light);
        // 4. Upper display strip
        renderBox(ps, vc, dashX - 0.005f, floorY + 0.22f, -0.12f, 0.025f, 0.04f, 0.24f, darkGray, light);
        // The strip's glow sits 0.003 further forward than its backing box and is brighter, alpha
        // 255 against the screens' 220.
        renderGlowBox(ps, vc, dashX - 0.008f, floorY + 0.225f, -0.08f, 0.02f, 0.025f, 0.16f, 60, 220, 80, 255, light);
        // 5. Center caution lights
        renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.04f, -0.08f, 0.02f, 0.06f, 0.06f, 40, 160, 60, 180, light);
        renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.04f, 0.02f, 0.02f, 0.06f, 0.06f, 180, 160, 40, 160, light);
        // 6. Warning lights on the top corners
        renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.24f, -0.36f, 0.015f, 0.015f, 0.06f, 200, 40, 30, 120, light);
        // The upper corner lights sit at z -0.36 and 0.30, each 0.06 deep, so they mirror each
        // other at floorY + 0.24, just under the glare shield.
        renderGlowBox(ps, vc, dashX - 0.005f, floorY + 0.24f, 0.30f, 0.015f, 0.015f, 0.06f, 200, 180, 30, 120, light);
        // 7. Head-up display: base, mount and glass
        renderBox(ps, vc, dashX + 0.02f, floorY + 0.22f, -0.04f, 0.025f, 0.06f, 0.08f, darkGray, light);
        renderBox(ps, vc, dashX + 0.04f, floorY + 0.26f, -0.01f, 0.015f, 0.10f, 0.02f, darkGray, light);
        // The head-up display glass is only 0.008 thick with alpha 60, the faintest glow in the
        // cockpit.
        renderGlowBox(ps, vc, dashX + 0.05f, floorY + 0.30f, -0.12f, 0.008f, 0.08f, 0.24f, 80, 255, 130, 60, light);

        // ----- Control stick -----
        float stickX = -2.65f;
        // Base
        renderBox(ps, vc, stickX, floorY + 0.08f, 0.12f,
                0.04f, 0.02f, 0.06f, darkGray, light);
        // Shaft
        renderBox(ps, vc, stickX + 0.01f, floorY + 0.08f, 0.13f,
                0.025f, 0.12f, 0.035f, darkGray, light);
        // Grip with trigger light
        renderBox(ps, vc, stickX, floorY + 0.18f, 0.12f,
                0.04f, 0.05f, 0.055f, black, light);
        // The trigger light sits 0.005 ahead of the grip at floorY + 0.21, so it shows on the
        // grip's forward face.
        renderGlowBox(ps, vc, stickX - 0.005f, floorY + 0.21f, 0.13f,
                0.015f, 0.012f, 0.025f, 200, 40, 40, 200, light);

        // ----- Throttle quadrant on the port console wall -----
        float throttleX = -3.20f;
        // Quadrant body — flush against the port wall.
        renderBox(ps, vc, throttleX, floorY + 0.02f, -cockpitW + 0.02f,
                0.25f, 0.06f, 0.10f, darkGray, light);
        // Two throttle levers.
        renderBox(ps, vc, throttleX + 0.05f, floorY + 0.06f, -cockpitW + 0.03f,
                0.06f, 0.08f, 0.035f, black, light);
        // The two levers sit side by side 0.04 apart in z on the port quadrant.
        renderBox(ps, vc, throttleX + 0.05f, floorY + 0.06f, -cockpitW + 0.07f,
                0.06f, 0.08f, 0.035f, black, light);

        // ----- Pilot seat (centered) -----
        float seatX = -2.80f;          // centered in cockpit
        // All seat parts are placed from seatX and seatY, so moving the seat needs only these two
        // values. The seat base is 0.36 square, centred on seatX and z 0.
        float seatY = floorY + 0.02f;

        // Ejection seat with back, headrest, base, pull handles, rails, armrests.
        renderBox(ps, vc, seatX - 0.18f, seatY, -0.18f, 0.36f, 0.06f, 0.36f, yellow, light);
        renderBox(ps, vc, seatX + 0.12f, seatY + 0.05f, -0.16f, 0.05f, 0.40f, 0.32f, black, light);
        renderBox(ps, vc, seatX + 0.13f, seatY + 0.40f, -0.09f, 0.05f, 0.12f, 0.18f, darkGray, light);
        renderBox(ps, vc, seatX - 0.16f, seatY - 0.04f, -0.15f, 0.32f, 0.04f, 0.30f, darkGray, light);
        // The pull handles, and the rails below them, come in mirrored pairs. Handles at -0.12 and
        // 0.09 with 0.03 depth cover 0.09 to 0.12 either side of z 0; the rails do the same at
        // 0.17 to 0.20.
        renderBox(ps, vc, seatX + 0.10f, seatY + 0.20f, -0.12f, 0.02f, 0.25f, 0.03f, yellow, light);
        renderBox(ps, vc, seatX + 0.10f, seatY + 0.20f, 0.09f, 0.02f, 0.25f, 0.03f, yellow, light);
        renderBox(ps, vc, seatX - 0.10f, seatY + 0.05f, -0.20f, 0.06f, 0.02f, 0.03f, iron, light);
        renderBox(ps, vc, seatX - 0.10f, seatY + 0.05f, 0.17f, 0.06f, 0.02f, 0.03f, iron, light);
        renderBox(ps, vc, seatX - 0.20f, seatY - 0.05f, -0.18f, 0.40f, 0.02f, 0.02f, iron, light);
        renderBox(ps, vc, seatX - 0.20f, seatY - 0.05f, 0.16f, 0.40f, 0.02f, 0.02f, iron, light);
        renderBox(ps, vc, seatX - 0.18f, seatY + 0.04f, -0.05f, 0.05f, 0.04f, 0.10f, yellow, light);
        renderBox(ps, vc, seatX - 0.05f, seatY + 0.10f, -0.20f, 0.20f, 0.02f, 0.04f, darkGray, light);
        renderBox(ps, vc, seatX - 0.05f, seatY + 0.10f, 0.16f, 0.20f, 0.02f, 0.04f, darkGray, light);

        // Side consoles with indicator lights.
        renderBox(ps, vc, seatX - 0.20f, floorY + 0.02f, -cockpitW + 0.02f,
                0.55f, 0.05f, 0.10f, darkGray, light);
        // Each side console carries two glow strips: red and green on the port side, blue and
        // yellow on the starboard side.
        renderGlowBox(ps, vc, seatX - 0.10f, floorY + 0.07f, -cockpitW + 0.03f,
                0.12f, 0.012f, 0.06f, 180, 50, 30, 160, light);
        renderGlowBox(ps, vc, seatX + 0.10f, floorY + 0.07f, -cockpitW + 0.03f,
                0.10f, 0.012f, 0.06f, 50, 180, 50, 140, light);
        // The starboard console starts at cockpitW - 0.12, so its 0.10 depth ends 0.02 inside the
        // frame. This mirrors the port console, which starts at -cockpitW + 0.02.
        renderBox(ps, vc, seatX - 0.20f, floorY + 0.02f, cockpitW - 0.12f,
                0.55f, 0.05f, 0.10f, darkGray, light);
        renderGlowBox(ps, vc, seatX - 0.10f, floorY + 0.07f, cockpitW - 0.10f,
                0.12f, 0.012f, 0.06f, 40, 100, 200, 160, light);
        renderGlowBox(ps, vc, seatX + 0.10f, floorY + 0.07f, cockpitW - 0.10f,
                0.10f, 0.012f, 0.06f, 200, 200, 50, 140, light);

        // Rudder pedals under the instrument panel.
        renderBox(ps, vc, -3.55f, floorY + 0.005f, -0.14f, 0.10f, 0.05f, 0.10f, iron, light);
        renderBox(ps, vc, -3.55f, floorY + 0.005f, 0.04f, 0.10f, 0.05f, 0.10f, iron, light);
        // The pedals at z -0.14 and 0.04, each 0.10 deep, straddle the centreline bar beneath
        // them.
        renderBox(ps, vc, -3.60f, floorY, -0.04f, 0.18f, 0.01f, 0.08f, iron, light);

        // ----- Cross bar at the middle of the sill frame -----
        float bowX = (sillX0 + sillX1) * 0.5f;
        // The cross bar sits at the sill midpoint, x -2.75, and reaches 0.02 past the frame on
        // each side.
        renderBox(ps, vc, bowX - 0.02f, sillY - 0.02f, -cockpitW - 0.02f,
                0.04f, 0.04f, (cockpitW + 0.02f) * 2.0f, darkGray, light);
    }

    // =========================================================================
    // WEAPON BAY WALLS
    // =========================================================================

    private static void renderWeaponBayWalls(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite black, TextureAtlasSprite darkGray) {
        // Weapon bay walls, visible when doors are open
        float bayY = -0.6f;
        // The cavity spans y -0.6 to -0.3, x -1.0 to 2.0 and z -0.5 to 0.5. This is the footprint
        // the belly doors in renderWeaponBayDoors close over, so changing one means changing the
        // other.
        float bayDepth = 0.30f;

        // Bay cavity walls
        renderBox(ps, vc, -1.0f, bayY, -0.50f, 3.0f, bayDepth, 0.04f, darkGray, light);
        renderBox(ps, vc, -1.0f, bayY, 0.46f, 3.0f, bayDepth, 0.04f, darkGray, light);
        renderBox(ps, vc, -1.04f, bayY, -0.50f, 0.04f, bayDepth, 1.0f, darkGray, light);
        // The end walls sit just outside the 3.0 length, at x -1.04 and 2.0, so the side walls fit
        // between them.
        renderBox(ps, vc, 2.0f, bayY, -0.50f, 0.04f, bayDepth, 1.0f, darkGray, light);

        // Bay ceiling
        renderBox(ps, vc, -1.0f, bayY + bayDepth, -0.50f, 3.0f, 0.03f, 1.0f, black, light);

        // Rocket racks
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float sideZ = 0.70f * zSign;
            // The racks, centred on z ±0.70, span x -0.5 to 0.5, behind the side bay doors hinged
            // at the same z. The Gust Darts drawn in renderVisibleWeapons sit just outboard of
            // them.
            renderBox(ps, vc, -0.50f, -0.20f, sideZ - 0.15f, 1.0f, 0.20f, 0.30f, black, light);
        }
    }

    // =========================================================================
    // FUSELAGE DETAILS
    // =========================================================================

    private static void renderFuselageDetails(PoseStack ps, VertexConsumer vc, int light,
                                               TextureAtlasSprite gray, TextureAtlasSprite lightGray,
                                               TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                               TextureAtlasSprite iron) {

        // Panel lines along the fuselage sides
        renderBox(ps, vc, -3.0f, 0.0f, -0.81f, 6.0f, 0.015f, 0.015f, darkGray, light);
        // Most details below come in port and starboard pairs. Each pair is either placed at z and
        // -z, or given offsets chosen so both boxes cover the same band on either side.
        renderBox(ps, vc, -3.0f, 0.0f, 0.81f, 6.0f, 0.015f, 0.015f, darkGray, light);

        // Side access panels
        renderBox(ps, vc, 1.0f, 0.10f, -1.01f, 1.5f, 0.40f, 0.02f, darkGray, light);
        renderBox(ps, vc, 1.0f, 0.10f, 1.01f, 1.5f, 0.40f, 0.02f, darkGray, light);

        // Side rails
        renderBox(ps, vc, -1.0f, 0.25f, -0.86f, 1.5f, 0.02f, 0.02f, iron, light);
        renderBox(ps, vc, -1.0f, 0.25f, 0.86f, 1.5f, 0.02f, 0.02f, iron, light);

        // Vent slots on each side
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // Starboard at 0.93 and port at -0.96: with 0.03 depth, both slots cover 0.93 to 0.96
            // from the centreline.
            float ventZ = zSign > 0 ? 0.93f : -0.96f;
            renderBox(ps, vc, -0.65f, 0.32f, ventZ, 0.55f, 0.018f, 0.03f, black, light);
            renderBox(ps, vc, -0.05f, 0.30f, ventZ, 0.45f, 0.018f, 0.03f, black, light);
        }

        // ===== Navigation / position lights =====
        // Red on the port wingtip, green on the starboard wingtip, white on the tail.
        renderGlowBox(ps, vc, -1.0f, 0.0f, -4.2f, 0.06f, 0.03f, 0.03f, 255, 0, 0, 200, light);   // PORT (left) red
        // The port light at z -4.2 and the starboard light at 4.17 both cover 4.17 to 4.20 from
        // the centreline, just inside the 4.25 wingtip. The colours follow the usual rule of red
        // to port and green to starboard.
        renderGlowBox(ps, vc, -1.0f, 0.0f, 4.17f, 0.06f, 0.03f, 0.03f, 0, 255, 0, 200, light);   // STBD (right) green
        // The tail light is centred on the centreline, from z -0.03 to 0.03.
        renderGlowBox(ps, vc, 5.9f, 0.30f, -0.03f, 0.06f, 0.03f, 0.06f, 255, 255, 255, 200, light); // TAIL white

        // Wingtip fittings
        renderBox(ps, vc, 1.38f, 0.06f, -4.27f, 0.12f, 0.04f, 0.04f, darkGray, light);
        // The fitting's x of 1.38 matches tipLeadX, the wingtip leading edge computed in
        // renderWings.
        renderBox(ps, vc, 1.38f, 0.06f, 4.23f, 0.12f, 0.04f, 0.04f, darkGray, light);

        // Centerline fairing between the engines, with side rails.
        renderBox(ps, vc, 4.0f, -0.40f, -0.03f, 2.0f, 0.80f, 0.06f, darkGray, light);
        renderBox(ps, vc, 5.5f, -0.10f, -0.52f, 0.5f, 0.02f, 0.02f, iron, light);
        renderBox(ps, vc, 5.5f, -0.10f, 0.52f, 0.5f, 0.02f, 0.02f, iron, light);

        // Tail booms beside the nozzles
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // Each boom is centred on a nozzle centre, z ±0.5, because its box starts half its
            // 0.16 depth before boomZ.
            float boomZ = 0.5f * zSign;
            renderBox(ps, vc, 5.0f, -0.15f, boomZ - 0.08f, 1.8f, 0.25f, 0.16f, gray, light);
            renderBox(ps, vc, 6.6f, -0.10f, boomZ - 0.05f, 0.3f, 0.15f, 0.10f, darkGray, light);
        }

        // Lower and upper tail plates
        renderBox(ps, vc, 5.8f, -0.35f, -0.15f, 0.4f, 0.04f, 0.30f, darkGray, light);
        renderBox(ps, vc, 5.8f, 0.28f, -0.12f, 0.4f, 0.04f, 0.24f, darkGray, light);

        // Underside panels ahead of the engines
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // As with the vents, 0.26 and -0.44 with depth 0.18 cover 0.26 to 0.44 on both sides.
            float plateZ = zSign > 0 ? 0.26f : -0.44f;
            renderBox(ps, vc, 2.85f, -0.57f, plateZ, 0.34f, 0.018f, 0.18f, black, light);
            renderBox(ps, vc, 3.25f, -0.56f, plateZ, 0.24f, 0.018f, 0.18f, darkGray, light);
        }

        // Upper and lower side panel lines
        renderBox(ps, vc, -0.5f, 0.45f, -0.86f, 2.0f, 0.012f, 0.012f, darkGray, light);
        renderBox(ps, vc, -0.5f, 0.45f, 0.86f, 2.0f, 0.012f, 0.012f, darkGray, light);
        renderBox(ps, vc, 0.5f, -0.28f, -0.90f, 1.8f, 0.012f, 0.012f, darkGray, light);
        renderBox(ps, vc, 0.5f, -0.28f, 0.90f, 1.8f, 0.012f, 0.012f, darkGray, light);

        // Dorsal and ventral light strips
        renderGlowBox(ps, vc, -1.2f, 0.68f, -0.03f, 0.5f, 0.02f, 0.06f, 255, 200, 100, 150, light);
        // Both strips use the same warm colour; the ventral one is dimmer, alpha 120 against 150.
        renderGlowBox(ps, vc, -1.5f, -0.63f, -0.03f, 0.5f, 0.02f, 0.06f, 255, 200, 100, 120, light);

        // Dorsal antenna
        renderBox(ps, vc, -1.0f, 0.70f, -0.01f, 0.2f, 0.08f, 0.02f, darkGray, light);

        // Nose sensors
        renderBox(ps, vc, -5.0f, 0.10f, -0.015f, 0.15f, 0.04f, 0.03f, darkGray, light);
        renderBox(ps, vc, -5.3f, 0.05f, 0.14f, 0.08f, 0.015f, 0.015f, iron, light);

        // Wing panel lines
        renderBox(ps, vc, -0.8f, 0.04f, -2.0f, 1.8f, 0.01f, 0.01f, darkGray, light);
        renderBox(ps, vc, -0.8f, 0.04f, 2.0f, 1.8f, 0.01f, 0.01f, darkGray, light);
        renderBox(ps, vc, 0.0f, 0.04f, -3.2f, 1.2f, 0.01f, 0.01f, darkGray, light);
        // The wing lines at z ±2.0 and ±3.2 lie at y 0.04, the height of the wing's top surface.
        renderBox(ps, vc, 0.0f, 0.04f, 3.2f, 1.2f, 0.01f, 0.01f, darkGray, light);

    }

    // =========================================================================
    // CANOPY - Bubble canopy hinged at its rear edge
    // =========================================================================

    private static void renderCanopy(PoseStack ps, VertexConsumer vc, int light,
                                     TextureAtlasSprite glass, TextureAtlasSprite darkGray,
                                     float canopyProgress) {
        // Everything drawn before the matching pop, glass and frame alike, swings with the canopy.
        ps.pushPose();

        // Apply rotation around the rear hinge point
        float pivotX = CANOPY_END_X;
        float pivotY = 0.635f;
        ps.translate(pivotX, pivotY, 0);
        // The translate to the hinge and back makes the rotation pivot about the rear edge at x
        // -1.5, y 0.635. Fully open, at progress 1, the angle is -60°. A point 2.5 ahead of the
        // hinge, at the front edge, is then lifted by 2.5 × sin 60° ≈ 2.17.
        ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 60f));
        ps.translate(-pivotX, -pivotY, 0);

        // Captured after the hinge rotation, so the addColorQuad calls inherit it. The boxes,
        // which take the stack, get the same transform.
        Matrix4f m = ps.last().pose();

        // Canopy dome geometry - tall bubble
        float startX = CANOPY_START_X;
        float endX = CANOPY_END_X;
        float halfW = CANOPY_HALF_WIDTH;

        float baseY = 0.55f;
        float domeHeight = CANOPY_HEIGHT;

        // Render dome panels using parametric curve
        int strips = 6;
        // Six strips from x -4.0 to -1.5, each about 0.417 long.
        for (int s = 0; s < strips; s++) {
            float t0 = (float) s / strips;
            float t1 = (float) (s + 1) / strips;

            float x0 = Mth.lerp(t0, startX, endX);
            float x1 = Mth.lerp(t1, startX, endX);

            // Sine-profile dome shape
            float h0 = baseY + domeHeight * (float) Math.sin(Math.PI * Mth.clamp(t0 * 1.1f, 0f, 1f));
            // Scaling t by 1.1 and clamping moves the dome peak forward to t ≈ 0.45 and flattens
            // the last strip. From t ≈ 0.91 the sine argument is π, so the height falls back to
            // baseY at the rear. At t = 1/6 the height is 0.55 + 0.85 × sin(0.183π) ≈ 1.01.
            float h1 = baseY + domeHeight * (float) Math.sin(Math.PI * Mth.clamp(t1 * 1.1f, 0f, 1f));

            // Width tapers slightly at ends
            float w0 = halfW * (0.75f + 0.25f * (float) Math.sin(Math.PI * t0));
            // The width is 75% of halfW at both ends and the full 0.65 in the middle, so the
            // panels bulge sideways as well as upward.
            float w1 = halfW * (0.75f + 0.25f * (float) Math.sin(Math.PI * t1));

            // Curved dome surface. Alpha is below full so the canopy reads as tinted glass.
            int a = 100;
            // The dome top spans -w to +w at the strip's height, and the side panels close the gap
            // from baseY up to it. Alpha 100 on top and 120 on the sides makes the sides read
            // slightly more opaque.
            addColorQuad(vc, m, x0, h0, -w0, x1, h1, -w1, x1, h1, w1, x0, h0, w0,
                    210, 175, 55, a, glass, light, 0, 1, 0);

            // Side panels
            addColorQuad(vc, m, x0, baseY, -w0, x1, baseY, -w1, x1, h1, -w1, x0, h0, -w0,
                    210, 175, 55, a + 20, glass, light, 0, 0.3f, -0.95f);
            addColorQuad(vc, m, x0, h0, w0, x1, h1, w1, x1, baseY, w1, x0, baseY, w0,
                    210, 175, 55, a + 20, glass, light, 0, 0.3f, 0.95f);
        }

        // Transparent arched windscreen at the front.
        addColorQuad(vc, m, startX, baseY, -halfW * 0.72f,
                startX, baseY, halfW * 0.72f,
                startX + 0.15f, baseY + domeHeight * 0.45f, halfW * 0.58f,
                startX + 0.15f, baseY + domeHeight * 0.45f, -halfW * 0.58f,
                210, 175, 55, 120, glass, light, -0.92f, 0.38f, 0f);

        // Upper windscreen panel, windscreen posts and header bar.
        addColorQuad(vc, m, startX + 0.15f, baseY + domeHeight * 0.45f, -halfW * 0.58f,
                startX + 0.15f, baseY + domeHeight * 0.45f, halfW * 0.58f,
                startX + 0.10f, baseY + domeHeight * 0.82f, halfW * 0.35f,
                startX + 0.10f, baseY + domeHeight * 0.82f, -halfW * 0.35f,
                210, 175, 55, 160, glass, light, -0.70f, 0.71f, 0f);
        // The windscreen posts at ±halfW rise to 70% of the dome height and bracket the two
        // windscreen quads.
        renderBox(ps, vc, startX + 0.05f, baseY, -halfW - 0.01f, 0.02f, domeHeight * 0.70f, 0.02f, darkGray, light);
        renderBox(ps, vc, startX + 0.05f, baseY, halfW - 0.01f, 0.02f, domeHeight * 0.70f, 0.02f, darkGray, light);

        renderBox(ps, vc, startX + 0.05f, baseY + domeHeight * 0.65f, -halfW * 0.40f,
                0.02f, 0.02f, halfW * 0.80f, darkGray, light);

        // Mid-canopy frame posts.
        float midX = (startX + endX) * 0.5f;
        renderBox(ps, vc, midX, baseY, -halfW * 0.95f,
                0.015f, domeHeight * 0.85f, 0.015f, darkGray, light);
        renderBox(ps, vc, midX, baseY, halfW * 0.95f - 0.015f,
                0.015f, domeHeight * 0.85f, 0.015f, darkGray, light);

        // Rear window.
        float rearH = baseY + (domeHeight * 0.40f);
        // rearW is 0.4225 and rearH is 0.89. The rear window's top edge is half as wide as its
        // base, so the window tapers.
        float rearW = halfW * 0.65f;
        addColorQuad(vc, m, endX, baseY, -rearW,
                endX, baseY, rearW,
                endX, rearH, rearW * 0.5f,
                endX, rearH, -rearW * 0.5f,
                210, 175, 55, 140, glass, light, 1f, 0, 0);  // Angled rear window visible from cockpit

        // Canopy base frame.
        renderBox(ps, vc, startX, baseY - 0.01f, -halfW, endX - startX, 0.015f, halfW * 2f, darkGray, light);

        // Rear hinge tube and its brackets.
        ps.pushPose();
        // The hinge tube is placed at the port end, -rearW, and given the full 2 × rearW length
        // along Z, so it spans both brackets.
        ps.translate(endX, baseY + 0.025f, -rearW);
        renderCylinderZCapped(ps, vc, 8, 0.035f, rearW * 2f, darkGray, light);
        ps.popPose();

        // The brackets at -rearW - 0.05 and rearW + 0.01 are each 0.04 deep and sit just outside
        // the two ends of the tube.
        renderBox(ps, vc, endX - 0.08f, baseY + 0.005f, -rearW - 0.05f, 0.08f, 0.10f, 0.04f, darkGray, light);
        renderBox(ps, vc, endX - 0.08f, baseY + 0.005f, rearW + 0.01f, 0.08f, 0.10f, 0.04f, darkGray, light);

        // Side frame rails.
        renderBox(ps, vc, startX + 0.35f, baseY + 0.03f, -halfW - 0.045f,
                0.32f, 0.035f, 0.035f, darkGray, light);
        renderBox(ps, vc, startX + 0.35f, baseY + 0.03f, halfW + 0.010f,
                0.32f, 0.035f, 0.035f, darkGray, light);

        // Restores the pose from before the hinge rotation, so later drawing is unaffected by the
        // canopy angle.
        ps.popPose();
    }

    // =========================================================================
    // ANIMATED COMPONENTS
    // =========================================================================

    private static void renderHorizontalStabilizers(PoseStack ps, VertexConsumer vc, int light,
                                                     TextureAtlasSprite gray, TextureAtlasSprite darkGray,
                                                     float elevatorDeflection) {
        float pivotX = 5.8f;
        // Both stabilizers pivot about an axis through x 5.8, y -0.05, with their roots at z ±0.5
        // beside the nozzles.
        float pivotY = -0.05f;
        float halfThick = HSTAB_THICKNESS / 2.0f;

        // All-moving stabilizers beside the nozzles
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float baseZ = 0.5f * zSign;

            ps.pushPose();
            ps.translate(pivotX, pivotY, baseZ);
            // Both sides get the same angle, 25° per unit of deflection, so the pair moves
            // together as an elevator. The ailerons, by contrast, use opposite signs per side.
            ps.mulPose(Axis.ZP.rotationDegrees(elevatorDeflection * 25f));
            Matrix4f m = ps.last().pose();

            float rootLead = -HSTAB_ROOT_CHORD * 0.4f;
            float rootTrail = HSTAB_ROOT_CHORD * 0.6f;
            float tipLead = 0.26f;
            // The tip runs from 0.26 to 1.06, a chord of 0.8. The leading edge moves aft by 1.06
            // over the 2.0 span.
            float tipTrail = 1.06f;

            // Negative on the port side, so each surface extends outward from its root. The vertex
            // order is not changed between sides.
            float span = HSTAB_SPAN * zSign;

            // Top surface
            addQuad(vc, m, rootLead, halfThick, 0, tipLead, halfThick, span, tipTrail, halfThick, span, rootTrail, halfThick, 0, gray, light, 0, 1, 0);

            // Bottom surface
            addQuad(vc, m, rootLead, -halfThick, 0, rootTrail, -halfThick, 0, tipTrail, -halfThick, span, tipLead, -halfThick, span, gray, light, 0, -1, 0);

            // Leading edge
            addQuad(vc, m, rootLead, -halfThick, 0, tipLead, -halfThick, span, tipLead, halfThick, span, rootLead, halfThick, 0, darkGray, light, -1, 0, 0);

            // Trailing edge
            addQuad(vc, m, rootTrail, halfThick, 0, tipTrail, halfThick, span, tipTrail, -halfThick, span, rootTrail, -halfThick, 0, darkGray, light, 1, 0, 0);

            // Outer tip cap
            addQuad(vc, m, tipLead, -halfThick, span, tipTrail, -halfThick, span, tipTrail, halfThick, span, tipLead, halfThick, span, darkGray, light, 0, 0, zSign);

            ps.popPose();
        }
    }

    /**
     * Draws the moving aft 30% of each canted fin. It repeats renderVerticalStabilizers' base
     * translate, cant and strip formulas, so the rudder's leading edge lands on the fixed fin's
     * hinge line, and then adds a rotation about the fin's local vertical axis. Each side uses two
     * pushes: the outer one holds the cant, the inner one the deflection, and both are popped
     * before the next side.
     */
    private static void renderRudders(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite gray, float rudderDeflection) {
        // Rudders form the aft part of each canted tail - rotate on local Y-axis
        float rootChord = VSTAB_ROOT_CHORD;
        float tipChord = VSTAB_TIP_CHORD;
        float height = VSTAB_HEIGHT;
        float halfThick = VSTAB_THICKNESS / 2.0f;
        float fixedFraction = 0.7f;
        // This 0.7/0.3 split must match the 0.7 used for fixedEndX in renderVerticalStabilizers,
        // or a gap or overlap appears at the hinge.
        float rudderFraction = 1.0f - fixedFraction;

        float vstabBaseY = 0.45f;  // Start from the spine
        float vstabBaseZ = 0.55f;

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float cantAngle = VSTAB_CANT_ANGLE * zSign;

            ps.pushPose();
            ps.translate(0, vstabBaseY, vstabBaseZ * zSign);
            ps.mulPose(Axis.XP.rotationDegrees(cantAngle));

            float rootStartX = 3.0f;
            // The root hinge is at 3.0 + 2.5 × 0.7 = 4.75.
            float rootHingeX = rootStartX + rootChord * fixedFraction;
            float rootEndX = rootStartX + rootChord;

            ps.pushPose();
            ps.translate(rootHingeX, height * 0.5f, 0);
            // Pivots at the root hinge x and half the fin height, rotating about the canted
            // frame's Y axis. The angle is 30° per unit of deflection, with the sign flipped for
            // the port fin.
            ps.mulPose(Axis.YP.rotationDegrees(rudderDeflection * 30f * zSign));
            ps.translate(-rootHingeX, -height * 0.5f, 0);

            Matrix4f m = ps.last().pose();

            // Render rudder panel with interpolation
            int rudderStrips = 3;
            for (int s = 0; s < rudderStrips; s++) {
                float t0 = (float) s / rudderStrips;
                float t1 = (float) (s + 1) / rudderStrips;

                float y0 = t0 * height;
                float y1 = t1 * height;

                float chord0 = Mth.lerp(t0, rootChord, tipChord);
                float chord1 = Mth.lerp(t1, rootChord, tipChord);
                float startOff0 = Mth.lerp(t0, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);
                float startOff1 = Mth.lerp(t1, rootStartX, rootStartX + (rootChord - tipChord) * 0.3f);

                float hingeX0 = startOff0 + chord0 * fixedFraction;
                float hingeX1 = startOff1 + chord1 * fixedFraction;
                float endX0 = startOff0 + chord0;
                // Worked at the tip: start 3.45 and chord 1.0, so the rudder spans 4.15 to 4.45.
                // At the root it spans 4.75 to 5.5.
                float endX1 = startOff1 + chord1;

                // Outer face
                addQuad(vc, m, hingeX0, y0, halfThick, hingeX1, y1, halfThick,
                        endX1, y1, halfThick, endX0, y0, halfThick, gray, light, 0, 0, 1);

                // Inner face
                addQuad(vc, m, hingeX0, y0, -halfThick, endX0, y0, -halfThick,
                        endX1, y1, -halfThick, hingeX1, y1, -halfThick, gray, light, 0, 0, -1);

                // Trailing edge
                addQuad(vc, m, endX0, y0, -halfThick, endX0, y0, halfThick,
                        endX1, y1, halfThick, endX1, y1, -halfThick, gray, light, 1, 0, 0);
            }

            ps.popPose();
            // The first pop removes the deflection; this one removes the cant.
            ps.popPose();
        }
    }

    /**
     * Draws the aft 25% of each wing as four spanwise panels per side, each rotated about its own
     * pivot. The wing outline is recomputed from the same constants and literals as renderWings,
     * so the panels start on the fixed wing's 75% chord line. Deflection has opposite signs on the
     * two sides, and the outer two panels move twice as far as the inner two.
     */
    private static void renderAilerons(PoseStack ps, VertexConsumer vc, int light,
                                       TextureAtlasSprite gray, float aileronDeflection) {
        // Ailerons along the wing trailing edge - divide into segments
        float fuselageZ = 1.05f;
        float tipZ = 4.25f;
        float spanLength = tipZ - fuselageZ;

        float sweepOffset = spanLength * (float)Math.tan(Math.toRadians(WING_SWEEP_ANGLE));
        float rootLeadX = -1.5f;
        float rootTrailX = rootLeadX + WING_ROOT_CHORD;
        float tipLeadX = rootLeadX + sweepOffset;
        float tipTrailX = tipLeadX + WING_TIP_CHORD;

        float wingY = 0.0f;
        float halfThick = WING_THICKNESS / 2.0f;

        // Render ailerons in 4 spanwise segments for differential deflection
        int segments = 4;
        for (int s = 0; s < segments; s++) {
            float t0 = (float)s / segments;
            float t1 = (float)(s + 1) / segments;

            float z0 = Mth.lerp(t0, fuselageZ, tipZ);
            float z1 = Mth.lerp(t1, fuselageZ, tipZ);

            // Only trailing portion (aft 25%) moves
            float trailX0 = Mth.lerp(t0, rootTrailX, tipTrailX);
            float trailX1 = Mth.lerp(t1, rootTrailX, tipTrailX);
            float leadX0 = Mth.lerp(t0, rootLeadX, tipLeadX);
            float leadX1 = Mth.lerp(t1, rootLeadX, tipLeadX);

            float ctrlStartX0 = Mth.lerp(0.75f, leadX0, trailX0);
            float ctrlStartX1 = Mth.lerp(0.75f, leadX1, trailX1);

            // Differential deflection - outer segments deflect more
            float panelDeflection = 0;
            if (s >= segments / 2) {
                // With four segments, s = 2 and 3 are the outer panels at 20° per unit, and s = 0
                // and 1 get 10°. A deflection of 0.5 gives 10° outboard and 5° inboard.
                panelDeflection = aileronDeflection * 20f; // Outer half deflects more
            } else {
                panelDeflection = aileronDeflection * 10f;
            }

            // Render for both sides
            for (int side = 0; side < 2; side++) {
                float zSign = side == 0 ? 1f : -1f;
                // Starboard turns by +panelDeflection and port by -panelDeflection, so one side's
                // panels go up while the other's go down.
                float sideDefl = side == 0 ? panelDeflection : -panelDeflection;

                ps.pushPose();

                // Pivot at hinge line
                float hingeX = (ctrlStartX0 + ctrlStartX1) / 2f;
                // The pivot is the midpoint of the segment's hinge line: x halfway between its two
                // ctrlStart values, and z halfway across the segment, mirrored by zSign.
                float hingeZ = (z0 + z1) / 2f * zSign;
                ps.translate(hingeX, wingY, hingeZ);
                ps.mulPose(Axis.ZP.rotationDegrees(sideDefl));
                // The rotation is about Z through that point and is applied per segment, so each
                // panel turns on its own without moving its neighbours.
                ps.translate(-hingeX, -wingY, -hingeZ);

                Matrix4f m = ps.last().pose();

                // Top surface
                addQuad(vc, m, ctrlStartX0, wingY + halfThick, z0 * zSign,
                        ctrlStartX1, wingY + halfThick, z1 * zSign,
                        trailX1, wingY + halfThick, z1 * zSign,
                        trailX0, wingY + halfThick, z0 * zSign,
                        gray, light, 0, 1, 0);

                // Bottom surface
                addQuad(vc, m, ctrlStartX0, wingY - halfThick, z0 * zSign,
                        trailX0, wingY - halfThick, z0 * zSign,
                        trailX1, wingY - halfThick, z1 * zSign,
                        ctrlStartX1, wingY - halfThick, z1 * zSign,
                        gray, light, 0, -1, 0);

                // Trailing edge
                addQuad(vc, m, trailX0, wingY - halfThick, z0 * zSign,
                        trailX0, wingY + halfThick, z0 * zSign,
                        trailX1, wingY + halfThick, z1 * zSign,
                        trailX1, wingY - halfThick, z1 * zSign,
                        gray, light, 1, 0, 0);

                ps.popPose();
            }
        }
    }

    /**
     * Builds a new mesh on each call holding both nozzle housings and their vortex rings. It then
     * replays the mesh under a rotation about Z at x 5.5, the nozzle centre, so the thrust vector
     * angle in degrees tilts both nozzles together.
     */
    private static void renderThrustVectorNozzles(PoseStack ps, VertexConsumer vc, int light,
                                                   TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                                   float thrustVector) {
        float nozzleX = 5.5f;

        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        // Geometry is added through the builder between beginBuild and endBuild, and the mesh is
        // rendered only after endBuild.
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        TextureAtlasSprite gust = getSprite("block/white_wool");
        TextureAtlasSprite edge = getSprite("block/quartz_block_bottom");

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            float nozzleZ = NOZZLE_SPACING * zSign;

            // The housing spans x 5.4 to 5.6 and y ±0.15, and is 0.5 wide in z around the nozzle
            // centre.
            mb.boxBeveledSprite(nozzleX - NOZZLE_DEPTH * 0.2f, -NOZZLE_HEIGHT * 0.5f, nozzleZ - NOZZLE_WIDTH * 0.5f,
                nozzleX + NOZZLE_DEPTH * 0.2f, NOZZLE_HEIGHT * 0.5f, nozzleZ + NOZZLE_WIDTH * 0.5f,
                0.02f, 0.62f, 0.66f, 0.70f, 1f, darkGray);

            for (int ring = 0; ring < 3; ring++) {
                // t is 0, 0.5 and 1 for the three rings. Each ring sits 0.20 further aft, starting
                // at x 5.62, while the radius shrinks 0.30, 0.265, 0.23 and the thickness 0.030,
                // 0.026, 0.022. The first ring uses the edge sprite and the others the gust
                // sprite; ring × 1.7 + side × 0.9 gives every ring on each side a distinct value.
                float t = ring / 2f;
                WindMesh.vortexRing(mb, WindMesh.Axis.X,
                    nozzleX + 0.12f + ring * 0.20f, 0f, nozzleZ,
                    0.30f - t * 0.07f, 0.030f - t * 0.008f, 16,
                    0.16f, ring * 1.7f + side * 0.9f, ring == 0 ? edge : gust);
            }
        }

        mesh.endBuild();

        // Apply thrust vector rotation around Z-axis at the nozzle exit
        ps.pushPose();
        ps.translate(nozzleX, 0, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(thrustVector));
        // Translate to the nozzle, rotate, translate back: this keeps the rotation centred on x
        // 5.5 instead of the model origin.
        ps.translate(-nozzleX, 0, 0);
        mesh.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /**
     * Draws the gear doors and the tricycle gear from one progress value, where 1 gives legs
     * straight down. The doors open in proportion to progress and are skipped from 0.99 upward.
     * The legs are skipped below 0.01; otherwise they swing through (1 - progress) × 90° and their
     * struts lengthen with progress.
     */
    private static void renderLandingGear(PoseStack ps, VertexConsumer vc, int light,
                                          TextureAtlasSprite iron, TextureAtlasSprite black,
                                          TextureAtlasSprite darkGray, float gearProgress,
                                          float wheelRotation) {

        // Gear doors - swing open as the gear extends, hidden once fully down
        if (gearProgress < 0.99f) {
            // 90° at full progress, so at 0.5 the doors stand at 45°.
            float doorAngle = gearProgress * 90f;

            ps.pushPose();
            // The nose door hinges 0.15 ahead of the nose gear pivot, at y -0.55, and turns about
            // Z.
            ps.translate(NOSE_GEAR_X - 0.15f, -0.55f, 0);
            ps.mulPose(Axis.ZP.rotationDegrees(-doorAngle));
            TextureAtlasSprite doorSprite = darkGray;
            renderBox(ps, vc, 0, 0, -0.15f, 0.45f, 0.025f, 0.30f, doorSprite, light);
            ps.popPose();

            // Main gear doors, hinged along their inner edge.
            float mainGearDoorX = 0.3f;
            float mainGearDoorY = -0.55f;
            for (int side = 0; side < 2; side++) {
                float zSign = side == 0 ? 1f : -1f;

                ps.pushPose();
                ps.translate(mainGearDoorX, mainGearDoorY, (MAIN_GEAR_Z - 0.15f) * zSign);
                ps.mulPose(Axis.XP.rotationDegrees(doorAngle * zSign));
                // The door box is offset so that both doors extend outboard of their hinges:
                // starboard from 1.05 to 1.40, port from -1.40 to -1.05. The rotation sign follows
                // zSign, so the doors open as mirror images.
                float doorZ = zSign > 0 ? 0.0f : -0.35f;
                renderBox(ps, vc, 0, 0, doorZ, 0.55f, 0.025f, 0.35f, doorSprite, light);
                ps.popPose();
            }
        }

        // Below 1% the legs are not drawn at all, so stowed gear shows only the nearly closed
        // doors.
        if (gearProgress < 0.01f) return;

        float strutScale = gearProgress;

        // Nose gear — strut, lower oleo and wheel, swinging down from the nose bay.
        ps.pushPose();
        ps.translate(NOSE_GEAR_X, 0, 0);
        // No swing at progress 1 and 90° at 0, so the nose leg folds about Z while it shortens.
        ps.mulPose(Axis.ZP.rotationDegrees((1f - gearProgress) * 90f));

        float strutLen = GEAR_STRUT_LENGTH * strutScale;

        ps.pushPose();
        ps.translate(0, -strutLen, 0);
        // The strut is offset down by its own length and drawn with that length. The oleo and
        // wheel are placed below it using the same strutLen, so they follow the strut as it
        // shortens.
        renderCylinderY(ps, vc, 6, 0.040f, strutLen, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0, -strutLen - 0.15f, 0);
        renderCylinderY(ps, vc, 6, 0.025f, 0.15f, darkGray, light);
        ps.popPose();

        ps.pushPose();
        // The wheel is shifted by half its 0.15 width, -0.075, so it is centred on the leg. It is
        // then spun about Z by wheelRotation degrees.
        ps.translate(0, -strutLen - 0.15f, -0.075f);
        ps.mulPose(Axis.ZP.rotationDegrees(wheelRotation));
        renderCylinderZ(ps, vc, 8, 0.15f, 0.15f, black, light);
        ps.popPose();
        ps.popPose();

        // Main landing gear — one leg per side with a diagonal brace.
        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            ps.pushPose();
            // The literals 0.5 and 1.2 equal MAIN_GEAR_X and MAIN_GEAR_Z.
            ps.translate(0.5f, 0, 1.2f * zSign);
            float retractBend = (1f - gearProgress) * 90f * zSign;
            // Folds about X with the sign following zSign, so the two legs fold as mirror images.
            ps.mulPose(Axis.XP.rotationDegrees(retractBend));

            ps.pushPose();
            ps.translate(0, -strutLen, 0);
            renderCylinderY(ps, vc, 6, 0.050f, strutLen, iron, light);
            ps.popPose();

            // Lower oleo below the strut.
            ps.pushPose();
            ps.translate(0, -strutLen - 0.20f, 0);
            renderCylinderY(ps, vc, 6, 0.030f, 0.20f, darkGray, light);
            ps.popPose();

            float braceLen = strutLen * 0.70f;
            ps.pushPose();
            ps.translate(0, -strutLen * 0.30f, -0.15f * zSign);
            ps.mulPose(Axis.XP.rotationDegrees(20f * zSign));
            // The brace starts 30% of the way down the strut and 0.15 inboard. It is 70% of the
            // strut length and leans 20° in mirrored directions on the two sides.
            renderCylinderY(ps, vc, 4, 0.020f, braceLen, iron, light);
            ps.popPose();

            ps.pushPose();
            float mainWheelRadius = WHEEL_RADIUS * 1.30f;
            // The main wheels use radius 0.195 and width 0.234. The -0.117 shift is half that
            // width, which centres each wheel on its leg.
            ps.translate(0, -strutLen - 0.20f, -mainWheelRadius * 0.60f);
            ps.mulPose(Axis.ZP.rotationDegrees(wheelRotation));
            renderCylinderZ(ps, vc, 8, mainWheelRadius, mainWheelRadius * 1.20f, black, light);
            ps.popPose();
            ps.popPose();
        }
    }

    /**
     * Draws four doors, each hinged by translating to its hinge line and rotating about X by its
     * progress: 90° at full progress for the two belly doors, 70° for the side doors. The belly
     * pair both read bellyBayProgress with opposite angle signs, so they open as mirror images.
     */
    private static void renderWeaponBayDoors(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite gray, TextureAtlasSprite darkGray,
                                              float bellyBayProgress, float leftBayProgress, float rightBayProgress) {
        float bayY = -0.6f;
        float doorThickness = 0.04f;

        // Belly door hinged at Z=-0.5, opens toward -Z
        ps.pushPose();
        ps.translate(-1.0f, bayY, -0.5f);
        ps.mulPose(Axis.XP.rotationDegrees(-bellyBayProgress * 90f));
        // Closed, this door covers z -0.5 to 0 from its hinge at -0.5. The thin darker box on top
        // of it is an inner panel inset 0.02 from the door's z edges.
        renderBox(ps, vc, 0, 0, 0, 3.0f, doorThickness, 0.5f, gray, light);
        renderBox(ps, vc, 0.05f, doorThickness, 0.02f, 2.9f, 0.010f, 0.46f, darkGray, light);
        ps.popPose();

        // Belly door hinged at Z=+0.5, opens toward +Z
        ps.pushPose();
        ps.translate(-1.0f, bayY, 0.5f);
        ps.mulPose(Axis.XP.rotationDegrees(bellyBayProgress * 90f));
        // Its box starts 0.5 back from the hinge at +0.5 and covers z 0 to 0.5, so the two belly
        // doors meet at the centreline when closed.
        renderBox(ps, vc, 0, 0, -0.5f, 3.0f, doorThickness, 0.5f, gray, light);
        renderBox(ps, vc, 0.05f, doorThickness, -0.48f, 2.9f, 0.010f, 0.46f, darkGray, light);
        ps.popPose();

        // Left side bay door (opens outward)
        ps.pushPose();
        ps.translate(-0.5f, -0.2f, -0.7f);
        // The side doors are 1.0 long from x -0.5, matching the rocket racks, and each is 0.15
        // wide outboard of its hinge at z ±0.7.
        ps.mulPose(Axis.XP.rotationDegrees(leftBayProgress * 70f));
        renderBox(ps, vc, 0, 0, -0.15f, 1.0f, doorThickness, 0.15f, gray, light);
        ps.popPose();

        // Right side bay door (opens outward)
        ps.pushPose();
        ps.translate(-0.5f, -0.2f, 0.7f);
        ps.mulPose(Axis.XP.rotationDegrees(-rightBayProgress * 70f));
        renderBox(ps, vc, 0, 0, 0, 1.0f, doorThickness, 0.15f, gray, light);
        ps.popPose();
    }

    /**
     * Decides from bay progress and counts which stores are drawn. Belly stores show once belly
     * progress passes 0.3, and Gust Darts show per side once that side's progress passes 0.3. The
     * wing pylons are always drawn, and their stores depend only on the counts.
     */
    private static void renderVisibleWeapons(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite green, TextureAtlasSprite white,
                                              TextureAtlasSprite iron, TextureAtlasSprite black,
                                              float bellyBayProgress, float leftBayProgress, float rightBayProgress,
                                              int bombCount, int galeDartCount, int gustDartCount) {
        // Belly weapons only appear when the bay is open enough to be visible.
        if (bellyBayProgress > 0.3f) {
            float bayY = -0.55f;

            // Belly bombs: up to two, side by side.
            for (int i = 0; i < Math.min(bombCount, 2); i++) {
                // At most two bombs are drawn, at z -0.2 and then 0.2. They lower by up to 0.10 as
                // the bay opens, for example 0.05 at half progress.
                float bombZ = i == 0 ? -0.2f : 0.2f;
                ps.pushPose();
                ps.translate(0, bayY - 0.10f * bellyBayProgress, bombZ);

                // Bomb body
                renderBox(ps, vc, -0.3f, -0.06f, -0.06f, 0.8f, 0.12f, 0.12f, green, light);
                renderBox(ps, vc, -0.45f, -0.04f, -0.04f, 0.15f, 0.08f, 0.08f, green, light);

                // Tail fins
                renderBox(ps, vc, 0.45f, -0.12f, -0.01f, 0.15f, 0.24f, 0.02f, iron, light);
                renderBox(ps, vc, 0.45f, -0.01f, -0.12f, 0.15f, 0.02f, 0.24f, iron, light);

                renderBox(ps, vc, 0.35f, -0.08f, -0.08f, 0.12f, 0.16f, 0.16f, iron, light);

                ps.popPose();
            }

            // Gale Darts: up to four in a row across the bay.
            for (int i = 0; i < Math.min(galeDartCount, 4); i++) {
                // At most four Gale Darts, 0.23 apart, at z -0.35, -0.12, 0.11 and 0.34.
                float missileZ = -0.35f + i * 0.23f;
                ps.pushPose();
                ps.translate(0.7f, bayY - 0.08f * bellyBayProgress, missileZ);

                // Missile body
                renderBox(ps, vc, -0.4f, -0.03f, -0.03f, 0.90f, 0.06f, 0.06f, white, light);
                renderBox(ps, vc, -0.55f, -0.02f, -0.02f, 0.15f, 0.04f, 0.04f, white, light);

                renderBox(ps, vc, 0.45f, -0.08f, -0.005f, 0.10f, 0.16f, 0.01f, iron, light);
                renderBox(ps, vc, 0.45f, -0.005f, -0.08f, 0.10f, 0.01f, 0.16f, iron, light);
                renderBox(ps, vc, -0.10f, -0.06f, -0.005f, 0.05f, 0.12f, 0.01f, iron, light);
                renderBox(ps, vc, -0.10f, -0.005f, -0.06f, 0.05f, 0.01f, 0.12f, iron, light);

                ps.popPose();
            }
        }

        // Gust Darts: 6 rockets in two side clusters. Once the matching bay
        // opens, up to three Gust Darts come into view for that side.
        for (int side = -1; side <= 1; side += 2) {
            // side -1 is port and reads leftBayProgress; +1 is starboard and reads
            // rightBayProgress. side also multiplies slotZ, so the two clusters mirror each other.
            float progress = side < 0 ? leftBayProgress : rightBayProgress;
            if (progress <= 0.3f) continue;
            // Six darts are split three per side; loadedAlternating decides how the remaining
            // count is shared between them.
            int loaded = loadedAlternating(gustDartCount, 6, 3, side);
            for (int slot = 0; slot < loaded; slot++) {
                float slotX = -0.06f + slot * 0.26f;
                // Each slot sits 0.26 further aft and 0.035 further out, and the whole cluster
                // moves out by up to 0.10 as the door opens. At full progress, slot 2 is at z
                // ±0.92.
                float slotZ = side * (0.75f + progress * 0.10f + slot * 0.035f);
                ps.pushPose();
                ps.translate(slotX, -0.15f, slotZ);

                // Rocket body - smaller than missiles.
                renderBox(ps, vc, -0.30f, -0.025f, -0.025f, 0.70f, 0.050f, 0.050f, white, light);
                renderBox(ps, vc, -0.40f, -0.015f, -0.015f, 0.10f, 0.030f, 0.030f, white, light);

                renderBox(ps, vc, 0.35f, -0.06f, -0.005f, 0.08f, 0.12f, 0.01f, iron, light);
                renderBox(ps, vc, 0.35f, -0.005f, -0.06f, 0.08f, 0.01f, 0.12f, iron, light);
                renderBox(ps, vc, -0.25f, -0.04f, -0.005f, 0.06f, 0.08f, 0.01f, iron, light);
                renderBox(ps, vc, -0.25f, -0.005f, -0.04f, 0.06f, 0.01f, 0.08f, iron, light);

                ps.popPose();
            }
        }

        // Wing-mounted weapon pylons — always present, with stores hanging
        // below the wing surface.
        float wingY = -0.04f;

        // Pylon positions: Bomb (inner) and Gale Dart (outer) for each side
        // pylonZ: spanwise distance from the centerline
        // pylonX: fore/aft position of the pylon
        float[] pylonZpositions = { 1.80f, 2.80f };
        // The inner pylons are at z ±1.80, x 0.20; the outer ones at z ±2.80, x 0.60.
        float[] pylonXpositions = { 0.20f, 0.60f };

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            for (int p = 0; p < 2; p++) {
                float pylonZ = pylonZpositions[p] * zSign;
                float pylonX = pylonXpositions[p];

                ps.pushPose();
                ps.translate(pylonX, wingY, pylonZ);

                // Pylon strut mounted below wing surface.
                renderBox(ps, vc, -0.04f, -0.15f, -0.025f, 0.08f, 0.15f, 0.05f, iron, light);

                // Mounting arm — horizontal bracket under wing.
                renderBox(ps, vc, -0.25f, -0.18f, -0.02f, 0.60f, 0.03f, 0.04f, iron, light);

                // p 0 is the inner pylon and carries a bomb; p 1 is the outer one and carries a
                // Gale Dart. side is 0 for starboard and 1 for port, so a count of one fills only
                // the starboard pylon and two or more fill both. The same counts also feed the
                // belly display.
                if (p == 0) {
                    // Bomb on the inner pylon.
                    if (bombCount > side) {
                        float hY = -0.20f;
                        renderBox(ps, vc, -0.25f, hY - 0.06f, -0.06f, 0.70f, 0.12f, 0.12f, green, light);
                        renderBox(ps, vc, -0.38f, hY - 0.04f, -0.04f, 0.13f, 0.08f, 0.08f, green, light);
                        renderBox(ps, vc, 0.40f, hY - 0.12f, -0.01f, 0.12f, 0.24f, 0.02f, iron, light);
                        renderBox(ps, vc, 0.40f, hY - 0.01f, -0.12f, 0.12f, 0.02f, 0.24f, iron, light);
                        renderBox(ps, vc, 0.30f, hY - 0.08f, -0.08f, 0.10f, 0.16f, 0.16f, iron, light);
                        renderBox(ps, vc, -0.42f, hY - 0.02f, -0.02f, 0.05f, 0.04f, 0.04f, iron, light);
                    }
                } else {
                    // Gale Dart on the outer pylon.
                    if (galeDartCount > side) {
                        // The Gale Dart hangs at the same height, 0.20 below the pylon origin, as
                        // the bomb on the inner pylon.
                        float hY = -0.20f;
                        // Missile body + fins.
                        renderBox(ps, vc, -0.30f, hY - 0.03f, -0.03f, 0.75f, 0.06f, 0.06f, white, light);
                        renderBox(ps, vc, -0.42f, hY - 0.02f, -0.02f, 0.12f, 0.04f, 0.04f, white, light);
                        renderBox(ps, vc, 0.40f, hY - 0.07f, -0.005f, 0.08f, 0.14f, 0.01f, iron, light);
                        renderBox(ps, vc, 0.40f, hY - 0.005f, -0.07f, 0.08f, 0.01f, 0.14f, iron, light);
                        renderBox(ps, vc, -0.05f, hY - 0.05f, -0.005f, 0.04f, 0.10f, 0.01f, iron, light);
                        renderBox(ps, vc, -0.05f, hY - 0.005f, -0.05f, 0.04f, 0.01f, 0.10f, iron, light);
                        // Seeker tip at the nose.
                        renderBox(ps, vc, -0.46f, hY - 0.015f, -0.015f, 0.05f, 0.03f, 0.03f, black, light);
                    }
                }

                ps.popPose();
            }
        }
    }

    /**
     * Returns how many of a side's capacityPerSide rockets remain, given that remaining of
     * maxTotal are left and shots alternate starting on the port side (side < 0). remaining is
     * first clamped to 0..maxTotal. Worked: remaining 3 of 6 means 3 fired, port has fired 2 and
     * starboard 1, so port shows 1 and starboard 2. remaining 6 gives 3 and 3, and any value of 0
     * or below gives 0 and 0.
     */
    private static int loadedAlternating(int remaining, int maxTotal, int capacityPerSide, int side) {
        int fired = maxTotal - Mth.clamp(remaining, 0, maxTotal);
        // Rounding up gives the odd shot to port: after one shot, port has fired 1 and starboard
        // 0.
        int firedLeft = (fired + 1) / 2;
        int firedRight = fired / 2;
        int sideFired = side < 0 ? firedLeft : firedRight;
        return Mth.clamp(capacityPerSide - sideFired, 0, capacityPerSide);
    }

    /**
     * Builds a new mesh with two spirals and a set of wisps behind each nozzle, and draws it at
     * full brightness. The light argument is not used; the mesh is drawn with 0xF000F0, the packed
     * maximum block and sky light.
     */
    private static void renderAfterburnerGlow(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite white) {
        float nozzleX = 6.0f;

        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        TextureAtlasSprite gust = getSprite("block/white_wool");
        TextureAtlasSprite edge = getSprite("block/quartz_block_bottom");

        for (int side = 0; side < 2; side++) {
            float zSign = side == 0 ? 1f : -1f;
            // The nozzles sit at z ±0.5, and the effect starts at x 6.0, the fuselage's nozzle
            // exit plane.
            float nozzleZ = 0.5f * zSign;

            WindMesh.spiral(mb, nozzleX, nozzleX + 2.6f, 0f, nozzleZ,
                0.26f, 0.026f, 2.1f, 22, side * 1.6f, 0.25f, edge);
            // The inner spiral extends 2.2 behind the nozzle against the outer's 2.6, with radius
            // 0.18 against 0.26.
            WindMesh.spiral(mb, nozzleX, nozzleX + 2.2f, 0f, nozzleZ,
                0.18f, 0.020f, -1.7f, 20, 3.0f + side * 1.6f, 0.20f, gust);
            WindMesh.wisps(mb, nozzleX + 0.30f, 0f, nozzleZ,
                0.34f, 1.5f, 7, 0.018f, 24301L + side, gust);
        }

        mesh.endBuild();
        mesh.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Draws the belly turret from the three cached meshes. The mount stays fixed to the airframe.
     * The cage takes the turret's yaw and pitch while firing, and the core also spins about its
     * own centre and is drawn full-bright.
     */
    private static void renderBreezeTurret(PoseStack ps, VertexConsumer vc, int light,
                                           BreezeInterceptorEntity entity, float partialTick) {
        // Must run before any cached turret mesh is used; it builds all three at once.
        ensureTurretCacheBuilt();

        // The turret only tracks its aim while firing; otherwise it rests facing forward.
        boolean firing = entity.isBreezeFiring();
        // Fractional ticks let the spin advance smoothly between ticks.
        float time = entity.tickCount + partialTick;

        ps.pushPose();
        // The turret sits 2.5 aft of and 0.65 below the body origin, behind the belly bay.
        ps.translate(2.5f, -0.65f, 0);
        // The mount is drawn before any turret rotation, so it keeps the airframe's orientation.
        cachedTurretMount.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Turret yaw is absolute; subtract the body yaw already applied in render().
        float yaw = firing ? entity.getPhalanxYaw() - (-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90f) : 0f;
        ps.translate(0f, -0.04f, 0f);
        // The yaw computed above treats getPhalanxYaw as absolute and subtracts the same yaw term
        // render applied, giving an angle relative to the body. Worked: a body term of 30° and a
        // turret yaw of 75° give 45° here. Body pitch is still inherited. When not firing, yaw and
        // pitch are 0, so the turret points along the nose.
        ps.mulPose(Axis.YP.rotationDegrees(yaw));

        // Pitch comes after yaw, so it tilts the cage about its own turned Z axis.
        float pitch = firing ? entity.getPhalanxPitch() : 0f;
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));
        cachedTurretCage.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Degrees per tick: 22 while firing and 5 at rest. After 20 ticks of firing, the core has
        // turned 440° about X and 264° about Y.
        float spin = time * (firing ? 22f : 5f);
        ps.pushPose();
        // The core gets its own push, so its spin does not carry over into the cage transform.
        // The spin pivots on the core's own center so it stays inside the cage.
        ps.translate(-0.13f, -0.03f, 0f);
        // The core geometry is built around (-0.13, -0.03, 0), so translating there, rotating and
        // translating back spins it in place.
        ps.mulPose(Axis.XP.rotationDegrees(spin));
        ps.mulPose(Axis.YP.rotationDegrees(spin * 0.6f));
        ps.translate(0.13f, 0.03f, 0f);
        // Drawn at full-bright light, unlike the mount and cage, which use the entity's light.
        cachedTurretCore.renderEntity(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // Pops the turret pose; the core's own push was already popped above.
        ps.popPose();
    }

    /**
     * Builds the mount, cage and core meshes in one pass, each between its own beginBuild and
     * endBuild, and looks its sprites up again each time the cache is empty. The cage is the null
     * check that renderBreezeTurret's call relies on.
     */
    private static void ensureTurretCacheBuilt() {
        if (cachedTurretCage != null) return;

        TextureAtlasSprite forged = getSprite("block/netherite_block");
        TextureAtlasSprite worn = getSprite("block/calcite");
        TextureAtlasSprite gust = getSprite("block/white_wool");
        TextureAtlasSprite edge = getSprite("block/quartz_block_bottom");

        CachedMeshRenderer.PrecomputedMesh mount = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mount.beginBuild();
        // A flat beveled plate, 0.44 square and 0.04 deep, just under y 0. It is the piece that
        // stays fixed to the airframe.
        mb.boxBeveledSprite(-0.22f, -0.04f, -0.22f, 0.22f, 0f, 0.22f, 0.03f, 0.60f, 0.63f, 0.66f, 1f, worn);
        WindMesh.vortexRing(mb, WindMesh.Axis.Y, 0f, -0.045f, 0f, 0.19f, 0.022f, 14, 0.06f, 0f, forged);
        mount.endBuild();
        cachedTurretMount = mount;

        CachedMeshRenderer.PrecomputedMesh cage = new CachedMeshRenderer.PrecomputedMesh();
        mb = cage.beginBuild();

        WindMesh.vortexRing(mb, WindMesh.Axis.Y, 0f, -0.02f, 0f, 0.185f, 0.026f, 14, 0.05f, 0.6f, forged);

        // Curved ribs bulging outward from the mount; the bottom-most ones are skipped.
        int ribs = 8;
        // Eight evenly spaced angles, 45° apart, around the X axis. Only the bottom one, 180°, has
        // a cosine below -0.75 (135° gives about -0.71), so seven ribs are built.
        for (int r = 0; r < ribs; r++) {
            double a = (Math.PI * 2.0) * r / ribs;
            if (Math.cos(a) < -0.75) continue;
            float uy = (float) Math.cos(a);
            // uy and uz give the rib's direction around the axis in the Y–Z plane.
            float uz = (float) Math.sin(a);

            float px = 0f, py = -0.03f, pz = 0f;
            int segs = 4;
            for (int s = 0; s < segs; s++) {
                float t = (float) (s + 1) / segs;
                float bulge = (float) Math.sin(t * Math.PI) * 0.20f;
                // Points are taken at t 0.25, 0.5, 0.75 and 1, so x runs from -0.095 to -0.32. The
                // sideways bulge rises to 0.20 at t 0.5 and returns to 0 at t 1, so every rib ends
                // on the axis near (-0.32, -0.03, 0).
                float qx = -0.02f - t * 0.30f;
                float qy = -0.03f + uy * bulge;
                float qz = uz * bulge;
                // No tube is drawn for s = 0, so the first point only seeds px, py and pz; three
                // tubes link the four points.
                if (s > 0) mb.tubeSprite(px, py, pz, qx, qy, qz, 0.020f, 0.016f, 5, forged);
                px = qx; py = qy; pz = qz;
            }
            // After the loop, px, py and pz hold the rib's last point, so the sphere caps the
            // rib's tip.
            mb.sphereSprite(px, py, pz, 0.026f, 6, 4, 0.80f, 0.70f, 0.72f, 0.75f, 1f, worn);
        }

        // Two rings about X at x -0.14 and -0.26 circle the rib cage; the rear one is smaller.
        WindMesh.vortexRing(mb, WindMesh.Axis.X, -0.14f, -0.03f, 0f, 0.185f, 0.018f, 14, 0.10f, 1.1f, worn);
        WindMesh.vortexRing(mb, WindMesh.Axis.X, -0.26f, -0.03f, 0f, 0.135f, 0.015f, 12, 0.12f, 2.2f, worn);
        cage.endBuild();
        cachedTurretCage = cage;

        CachedMeshRenderer.PrecomputedMesh core = new CachedMeshRenderer.PrecomputedMesh();
        mb = core.beginBuild();
        WindMesh.vortexRing(mb, WindMesh.Axis.X, -0.13f, -0.03f, 0f, 0.105f, 0.016f, 14, 0.20f, 0.0f, edge);
        WindMesh.vortexRing(mb, WindMesh.Axis.Y, -0.13f, -0.03f, 0f, 0.085f, 0.013f, 12, 0.22f, 1.4f, gust);
        WindMesh.vortexRing(mb, WindMesh.Axis.Z, -0.13f, -0.03f, 0f, 0.065f, 0.011f, 12, 0.24f, 2.8f, gust);
        // All three rings and this sphere are centred on (-0.13, -0.03, 0), the point that
        // renderBreezeTurret spins the core about.
        mb.sphereSprite(-0.13f, -0.03f, 0f, 0.038f, 10, 7, 0.00f, 0.92f, 0.97f, 1.00f, 1f, edge);
        core.endBuild();
        cachedTurretCore = core;
    }

    /**
     * Resolves a texture in the default minecraft namespace through SpriteCache. Every sprite this
     * renderer uses comes from the block atlas.
     */
    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Returns the block atlas, the same texture both buffers in render are created with.
     */
    @Override
    public ResourceLocation getTextureLocation(BreezeInterceptorEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
