package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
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
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    // ---- Constants ----

    private static final float VEHICLE_LENGTH = 16.0f;
    private static final float HALF_LENGTH = 8.0f;
    private static final float FRONT_HALF_WIDTH = 2.25f;
    private static final float REAR_HALF_WIDTH = 1.5f;
    private static final float CHASSIS_HEIGHT = 0.8f;
    private static final float GROUND_CLEARANCE = 0.5f;
    private static final float CHASSIS_BOTTOM = -0.5f;
    private static final float CHASSIS_TOP = 0.3f;
    
    // Cabin dimensions
    private static final float CAB_HEIGHT = 2.0f;
    private static final float CAB_WIDTH = 1.8f;
    private static final float CAB_DEPTH = 2.5f;
    private static final float ENGINE_GAP = 0.5f;
    
    // Wheel dimensions — 8 wheels
    private static final float WHEEL_RADIUS = 0.55f;
    private static final float WHEEL_WIDTH = 0.4f;
    private static final float FRAME_HEIGHT = 0.15f;
    
    // Cylinder segments for 3D wheels
    private static final int CYL_SEGMENTS = 16;
    
    // Vertical offset applied to the whole vehicle model
    public static final float Y_GROUND_OFFSET = 1.05f;

    // 8-wheel axle X positions
    private static final float AXLE_1_X = -6.5f;
    private static final float AXLE_2_X = -4.5f;
    private static final float AXLE_3_X = 4.0f;
    private static final float AXLE_4_X = 6.0f;
    
    // Transport pivot position
    private static final float PIVOT_X = 6.0f;
    private static final float PIVOT_Y = 0.5f;

    // ---- Mesh caching ----
    private static CachedMeshRenderer.PrecomputedMesh cachedChassis;
    
    /**
     * Sets the shared mesh to null so the next render() rebuilds it, picking up new sprite UV
     * coordinates after the block atlas changes.
     */
    public static void clearCache() {
        cachedChassis = null;
    }
    
    /**
     * Builds the chassis mesh from the first entity that renders and reuses it for every launcher
     * after that, so nothing drawn through this path may depend on per-entity state. The early
     * return keeps the rebuild to once per cache lifetime.
     */
    private void ensureCacheBuilt(ScudLauncherEntity entity, float pt) {
        if (cachedChassis != null) return;

        // Capture static chassis geometry once
        TextureAtlasSprite GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite IRON = getSprite("block/iron_block");
        TextureAtlasSprite GRAY = getSprite("block/gray_concrete");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        TextureAtlasSprite YELLOW = getSprite("block/yellow_concrete");
        TextureAtlasSprite RED = getSprite("block/red_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite OAK = getSprite("block/stripped_oak_log");
        TextureAtlasSprite ORANGE = getSprite("block/orange_concrete");

        // A fresh identity PoseStack records the geometry in model space. The vehicle transform is
        // applied later, when the mesh is drawn inside render().
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Light is passed as 0 while capturing. The real light value is supplied at draw time
        // through renderEntity, so baked vertices do not carry one frame's lighting.
        renderChassis(buildPs, cap, entity, pt, 0, GREEN, IRON, GRAY, DARK_GRAY, BLACK);
        renderDetails(buildPs, cap, entity, pt, 0, GREEN, IRON, GRAY, DARK_GRAY, BLACK, COPPER, YELLOW, RED, WHITE, ORANGE);
        renderChassisReinforcements(buildPs, cap, 0, IRON, DARK_GRAY, GRAY);
        renderCabExteriorDetails(buildPs, cap, 0, GREEN, IRON, DARK_GRAY, BLACK, WHITE, RED, COPPER);
        renderWheelDetails(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER);
        renderStabilizerDetails(buildPs, cap, 0, IRON, DARK_GRAY, COPPER, BLACK, YELLOW);
        renderHullStowage(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, GREEN, OAK, COPPER, GRAY);
        renderDrivetrainDetails(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER, GRAY);
        renderLightingDetails(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, RED, WHITE, YELLOW, COPPER);
        renderCommunicationsEquipment(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER, GREEN, WHITE);
        renderABCProtectionSystem(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, GREEN, YELLOW, WHITE);
        renderMaintenanceAccessories(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER, YELLOW, RED, WHITE);
        // Once this assignment runs, everything captured above is frozen. Moving any call between
        // this block and render() changes whether it animates.
        cachedChassis = cap.buildMesh();

        // Wheels and other animated parts are rendered live in render().
    }
    
    public ScudLauncherRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    
    @Override
    public boolean shouldRender(ScudLauncherEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Frustum check only
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void render(ScudLauncherEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Returning here skips super.render as well, so no name tag or other base-class drawing
        // happens for a removed entity.
        if (entity == null || entity.isRemoved()) return;
        
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        
        // Build chassis mesh cache on first frame
        ensureCacheBuilt(entity, partialTick);
        
        // Single BLOCK_ATLAS entity buffer used for all parts
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(
            InventoryMenu.BLOCK_ATLAS));
        
        TextureAtlasSprite GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite IRON = getSprite("block/iron_block");
        TextureAtlasSprite GRAY = getSprite("block/gray_concrete");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");
        TextureAtlasSprite GLASS = getSprite("block/tinted_glass");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        TextureAtlasSprite YELLOW = getSprite("block/yellow_concrete");
        TextureAtlasSprite RED = getSprite("block/red_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite OAK = getSprite("block/stripped_oak_log");
        TextureAtlasSprite DEEPSLATE = getSprite("block/deepslate_top");
        // The result is discarded, so this lookup only keeps the sprite request alongside the
        // others and has no effect on drawing.
        getSprite("block/orange_concrete");
        
        float wheelRot = entity.getWheelRotation();
        float launcherAngle = entity.getLauncherAngle(partialTick);
        float stabProgress = entity.getStabilizerProgress();
        boolean missileLoaded = entity.isMissileLoaded();
        int launchSeq = entity.getLaunchSequence();
        float leftDoorProgress = entity.getLeftDoorProgress();
        float rightDoorProgress = entity.getRightDoorProgress();

        // Apply vehicle transform
        ps.pushPose();
        // The ground offset is applied before the yaw rotation, so it stays vertical whatever the
        // heading.
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // Yaw is interpolated between the previous and current tick by partialTick, which keeps
        // rotation smooth between ticks. For example, yRotO 80, yRot 100 and partialTick 0.25 give
        // 85.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        // The model is built along X, so it is offset by 90 degrees and the yaw is negated to line
        // up with the entity's facing. A yaw of 0 gives a 90 degree turn about +Y.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90));

        // 1. Chassis — cached static mesh
        cachedChassis.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // 2. Cabs with door animation
        renderSplitCab(ps, vc, entity, partialTick, light, GREEN, IRON, GRAY, DARK_GRAY, BLACK, GLASS, OAK, DEEPSLATE, WHITE, COPPER, RED, leftDoorProgress, rightDoorProgress);
        
        // 3. Wheels
        renderWheels(ps, vc, entity, partialTick, light, BLACK, IRON, DARK_GRAY, COPPER, wheelRot);
        
        // 4. Launcher and platform
        renderLauncherPlatform(ps, vc, entity, partialTick, light, GREEN, IRON, GRAY, DARK_GRAY, BLACK, launcherAngle, missileLoaded);
        
        // 5. Hydraulic systems and stabilizers
        renderHydraulics(ps, vc, entity, partialTick, light, COPPER, IRON, DARK_GRAY, launcherAngle);
        renderStabilizers(ps, vc, entity, partialTick, light, IRON, DARK_GRAY, COPPER, stabProgress);
        
        // 6. Launch pad
        renderLaunchPad(ps, vc, entity, partialTick, light, IRON, DARK_GRAY, BLACK, RED, GREEN, YELLOW, launchSeq);
        
        // 7. Launcher attachment details
        renderLauncherDetails(ps, vc, light, IRON, DARK_GRAY, BLACK, COPPER, YELLOW, RED, WHITE, launcherAngle);

        // This pops the push above. Every helper must leave the stack balanced, or later entities
        // would inherit this transform.
        ps.popPose();
    }
    
    // =========================================================================
    // Chassis
    // =========================================================================
    
    private void renderChassis(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity, float pt, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite gray, 
            TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        // ---- Main frame rails (iron I-beams) — two long rails under chassis ----
        float railY = CHASSIS_BOTTOM;
        // The rails sit at z = ±0.6 with a depth of 0.15, so each one spans ±0.525 to ±0.675.
        float railInset = 0.6f;
        float railH = FRAME_HEIGHT;
        float railD = 0.15f;
        // Left rail
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY, -railInset - railD/2, 
                                        HALF_LENGTH * 2, railH, railD, iron, light);
        // Right rail
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY, railInset - railD/2,
                                        HALF_LENGTH * 2, railH, railD, iron, light);
        // Rail flanges (top and bottom)
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY - 0.032f, -railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        // The bottom flanges are offset 0.032 below the rail and the top ones 0.002 above it.
        // These small gaps keep the coplanar faces from z-fighting.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY - 0.032f, railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY + railH + 0.002f, -railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY + railH + 0.002f, railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        
        // ---- Cross members connecting the rails (8 cross beams) ----
        for (int i = 0; i < 8; i++) {
            // There are 8 beams, 2.0 apart: x = -7, -5, …, 7. All of them fall inside the rail
            // span of -8 to 8.
            float cx = -7.0f + i * 2.0f; // Even spread
            // Web of cross beam
            VehicleGeometryHelper.renderBox(ps, vc, cx, railY + 0.02f, -railInset + 0.075f,
                                            0.1f, 0.11000001f, railInset * 2 - railD, iron, light);
            // Rivet plates at rail-to-web junctions (both ends)
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.04f, railY + 0.001f, -railInset - 0.052f,
                                            0.18f, 0.148f, 0.05f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.04f, railY + 0.001f, railInset + 0.002f,
                                            0.18f, 0.148f, 0.05f, iron, light);
        }
        
        // ---- Outer body hull ----
        float panelBottom = -0.35f;
        float panelHeight = 0.65f;
        
        // Wide front section side panels
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, panelBottom, -FRONT_HALF_WIDTH,
                                        4.0f, panelHeight, 0.06f, green, light);
        // 2.19 + 0.06 = 2.25, so the right panel's outer face meets FRONT_HALF_WIDTH and mirrors
        // the left panel.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, panelBottom, 2.19f,
                                        4.0f, panelHeight, 0.06f, green, light);
        
        // Tapered transition from the wide front to the narrow rear section
        for (int seg = 0; seg < 4; seg++) {
            // Four 0.5-long segments cover x from -4 to -2, narrowing the half width from 2.25 to
            // 1.5. For example, segment 1 runs from 2.0625 to 1.875.
            float segStart = -4.0f + seg * 0.5f;
            float segEnd = segStart + 0.5f;
            float t1 = seg / 4.0f;
            float t2 = (seg + 1) / 4.0f;
            float z1 = Mth.lerp(t1, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            float z2 = Mth.lerp(t2, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            
            // Quads are written straight through the current pose, so this matrix has to be
            // fetched after any push or translate that should apply to them.
            Matrix4f m = ps.last().pose();
            // Left side
            VehicleGeometryHelper.addQuad(vc, m,
                segStart, panelBottom, -z1,
                segEnd, panelBottom, -z2,
                segEnd, CHASSIS_TOP, -z2,
                segStart, CHASSIS_TOP, -z1,
                green, light, 0, 0, -1);
            // Right side
            VehicleGeometryHelper.addQuad(vc, m,
                segStart, CHASSIS_TOP, z1,
                segEnd, CHASSIS_TOP, z2,
                segEnd, panelBottom, z2,
                segStart, panelBottom, z1,
                green, light, 0, 0, 1);
        }
        
        // Narrow rear section side panels
        VehicleGeometryHelper.renderBox(ps, vc, -2.0f, panelBottom, -REAR_HALF_WIDTH,
                                        10.0f, panelHeight, 0.06f, green, light);
        // 1.44 + 0.06 = 1.5, which matches REAR_HALF_WIDTH on the right side.
        VehicleGeometryHelper.renderBox(ps, vc, -2.0f, panelBottom, 1.44f,
                                        10.0f, panelHeight, 0.06f, green, light);
        // Rear wall
        VehicleGeometryHelper.renderBox(ps, vc, 7.94f, panelBottom, -1.44f,
                                        0.06f, panelHeight, 2.88f, green, light);
        // Top plate over the wide front section
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, 0.301f, -FRONT_HALF_WIDTH,
                                        4.5f, 0.04f, 4.5f, green, light);
        
        // Deck strips over the tapered section (outside the central deck)
        Matrix4f dm = ps.last().pose();
        float deckY = 0.301f;
        float deckH = 0.04f;
        // This loop starts at segment 1 and leaves out segment 0 at x from -4 to -3.5. That area
        // already lies under the 4.5-long front top plate, which ends at x = -3.5.
        for (int seg = 1; seg <= 3; seg++) {
            float segStart = -4.0f + seg * 0.5f;
            float segEnd = segStart + 0.5f;
            float tS = seg / 4.0f;
            float tE = (seg + 1) / 4.0f;
            float zS = Mth.lerp(tS, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            float zE = Mth.lerp(tE, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            // Each segment gets a top quad and a bottom quad per side. Each strip fills only the
            // wedge between the tapered edge and the central deck edge at ±1.5, so it does not
            // overlap the gray deck.
            VehicleGeometryHelper.addQuad(vc, dm,
                segStart, deckY + deckH, -zS,
                segEnd, deckY + deckH, -zE,
                segEnd, deckY + deckH, -REAR_HALF_WIDTH,
                segStart, deckY + deckH, -REAR_HALF_WIDTH,
                green, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, dm,
                segStart, deckY, -REAR_HALF_WIDTH,
                segEnd, deckY, -REAR_HALF_WIDTH,
                segEnd, deckY, -zE,
                segStart, deckY, -zS,
                green, light, 0, -1, 0);
            VehicleGeometryHelper.addQuad(vc, dm,
                segStart, deckY + deckH, REAR_HALF_WIDTH,
                segEnd, deckY + deckH, REAR_HALF_WIDTH,
                segEnd, deckY + deckH, zE,
                segStart, deckY + deckH, zS,
                green, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, dm,
                segStart, deckY, zS,
                segEnd, deckY, zE,
                segEnd, deckY, REAR_HALF_WIDTH,
                segStart, deckY, REAR_HALF_WIDTH,
                green, light, 0, -1, 0);
        }
        
        // Central deck plates
        VehicleGeometryHelper.renderBox(ps, vc, -3.5f, 0.301f, -REAR_HALF_WIDTH,
                                        7.0f, 0.04f, 3.0f, gray, light);
        // The two deck plates butt together at x = 3.5 and reach the rear at x = 8.
        VehicleGeometryHelper.renderBox(ps, vc, 3.5f, 0.301f, -REAR_HALF_WIDTH,
                                        4.5f, 0.04f, 3.0f, gray, light);
        
        // Skid plates under the rails
        VehicleGeometryHelper.renderBox(ps, vc, -5.9f, -0.522f, -railInset + 0.1f,
                                        0.79999995f, 0.02f, railInset * 2 - 0.2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.6f, -0.522f, -railInset + 0.1f,
                                        0.79999995f, 0.02f, railInset * 2 - 0.2f, darkGray, light);
        
        // ---- Wheel arches ----
        float archRadius = 0.70000005f;
        // Axles below x = -2 sit under the wide front section, and the others under the narrow
        // rear. The -2 threshold in the loops below depends on this split.
        float[] axleXs = {AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X};
        for (float ax : axleXs) {
            float leftZ = ax < -2.0f ? -FRONT_HALF_WIDTH : -REAR_HALF_WIDTH;
            
            ps.pushPose();
            // The arch is inset 0.06 from the outer wall so it sits just inside the side panel.
            ps.translate(ax, 0.050000012f, leftZ + 0.06f);
            VehicleGeometryHelper.renderArcX(ps, vc, 8, archRadius, 0, (float) Math.PI,
                                             -0.5f, 0.5f, darkGray, light);
            ps.popPose();
            
            float rightZ = ax < -2.0f ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            
            ps.pushPose();
            ps.translate(ax, 0.050000012f, rightZ - 0.06f);
            VehicleGeometryHelper.renderArcX(ps, vc, 8, archRadius, 0, (float) Math.PI,
                                             -0.5f, 0.5f, darkGray, light);
            ps.popPose();
        }
        
        // ---- Mudflaps (small panels behind each wheel) ----
        for (float ax : axleXs) {
            float flapX = ax + 0.6f;
            // These mudflap z values place each flap just outside the side wall for its section.
            // The front section uses about ±2.25 and the rear about ±1.5.
            float lz = ax < -2.0f ? -2.27f : -1.52f;
            float rz = ax < -2.0f ? 2.21f : 1.46f;
            // Left mudflap
            VehicleGeometryHelper.renderBox(ps, vc, flapX, -0.6f, lz,
                    0.04f, 0.3f, 0.06f, black, light);
            // Right mudflap
            VehicleGeometryHelper.renderBox(ps, vc, flapX, -0.6f, rz,
                    0.04f, 0.3f, 0.06f, black, light);
        }
        
        // ---- Side steps under the front section ----
        VehicleGeometryHelper.renderBox(ps, vc, -7.7f, -0.55f, -2.15f,
                                        3.8f, 0.04f, 0.35f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.7f, -0.55f, 1.8f,
                                        3.8f, 0.04f, 0.35f, iron, light);
        // Step hangers
        for (int i = 0; i < 3; i++) {
            // Three hangers at x = -7.2, -5.8 and -4.4 lie under the steps, which span x from -7.7
            // to -3.9.
            float sx = -7.2f + i * 1.4f;
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.55f, -2.15f,
                                            0.06f, 0.15f, 0.06f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.55f, 2.09f,
                                            0.06f, 0.15f, 0.06f, iron, light);
        }
        
        // ---- Front bumper ----
        VehicleGeometryHelper.renderBox(ps, vc, -8.15f, CHASSIS_BOTTOM, -FRONT_HALF_WIDTH,
                                        0.15f, 0.2f, 4.5f, iron, light);
        // Tow hooks
        VehicleGeometryHelper.renderBox(ps, vc, -8.18f, -0.45f, -0.8f,
                                        0.05f, 0.1f, 0.1f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.18f, -0.45f, 0.7f,
                                        0.05f, 0.1f, 0.1f, darkGray, light);
        // Bumper top strip
        VehicleGeometryHelper.renderBox(ps, vc, -8.05f, -0.3f, -2.15f,
                                        0.05f, 0.06f, 4.3f, iron, light);
        
        // ---- Rear bumper with hitch ----
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH, CHASSIS_BOTTOM, -REAR_HALF_WIDTH,
                                        0.12f, 0.2f, 3.0f, iron, light);
        // The hitch starts at 8.12, right behind the 0.12-deep bumper that begins at x = 8. The
        // pin sits at 8.28 within it.
        VehicleGeometryHelper.renderBox(ps, vc, 8.12f, -0.48f, -0.15f,
                                        0.2f, 0.12f, 0.3f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.28f, -0.46f, -0.05f,
                                        0.06f, 0.08f, 0.1f, darkGray, light);
        
        // ---- Fender plates (above wheels) ----
        VehicleGeometryHelper.renderBox(ps, vc, -7.2f, 0.30200002f,
                                        -FRONT_HALF_WIDTH, 3.4f, 0.04f, 0.5f,
                                        green, light);
        // 1.75 + 0.5 = 2.25, which keeps the right front fender flush with the outer wall. The
        // rear uses 1.1 + 0.4 = 1.5 for the same reason.
        VehicleGeometryHelper.renderBox(ps, vc, -7.2f, 0.30200002f,
                                        1.75f, 3.4f, 0.04f, 0.5f,
                                        green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.3f, 0.30200002f,
                                        -REAR_HALF_WIDTH, 3.4f, 0.04f, 0.4f,
                                        green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.3f, 0.30200002f,
                                        1.1f, 3.4f, 0.04f, 0.4f,
                                        green, light);

        // ---- Small plates on the rails ----
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, -0.48f, -railInset - 0.08f,
                                        0.4f, 0.08f, 0.01f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.6f, -0.48f, railInset + 0.07f,
                                        0.4f, 0.08f, 0.01f, darkGray, light);
    }
    
    // =========================================================================
    // Split Cab — Two separate cabins rendered with door animations
    // =========================================================================
    
    /**
     * Render left and right cabins with independent door animations,
     * plus the engine bay between them.
     */
    private void renderSplitCab(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity, float pt, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite glass,
            TextureAtlasSprite oak, TextureAtlasSprite deepslate, TextureAtlasSprite white, 
            TextureAtlasSprite copper, TextureAtlasSprite red,
            float leftDoorProgress, float rightDoorProgress) {
        
        // The cabs start 0.2 behind the chassis front at x = -8 and sit on the chassis top at y =
        // 0.3, reaching up to y = 2.3.
        float cabFrontX = -7.8f;                     // X start (front of chassis)
        float cabBottomY = CHASSIS_TOP;              // Y start (sitting on chassis)
        float cabTopY = cabBottomY + CAB_HEIGHT;     // Y end (roof)
        
        // Left and right cabs are positioned laterally
        float cabCenterZ = 1.15f;                    // Cab position in Z
        float leftCabCenterZ = -cabCenterZ;          // Left cab
        float rightCabCenterZ = cabCenterZ;          // Right cab
        
        // Render left cabin
        renderCabin(ps, vc, cabFrontX, cabBottomY, leftCabCenterZ, true,  // leftSide=true
                   light, green, iron, gray, darkGray, black, glass, oak, white, copper, red,
                   leftDoorProgress);
        
        // Render right cabin
        renderCabin(ps, vc, cabFrontX, cabBottomY, rightCabCenterZ, false, // leftSide=false
                   light, green, iron, gray, darkGray, black, glass, oak, white, copper, red,
                   rightDoorProgress);
        
        // Engine bay between the two cabins
        renderEngineBay(ps, vc, cabFrontX, cabBottomY, light, deepslate, darkGray, iron, black, copper);
    }
}
