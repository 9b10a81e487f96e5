/*
 * Draws an eight-wheeled missile launcher entity entirely from textured boxes, cylinders and quads
 * that take their sprites from the block atlas, all written into one cutout entity buffer.
 * Geometry that never changes is captured once by ensureCacheBuilt into a static precomputed mesh
 * shared by every instance. render() replays that mesh each frame, then draws the animated parts
 * live: cabs with doors, rolling wheels, the tilting launch rail and missile, hydraulics,
 * outrigger legs and the control panel. Every part is built in one model space, with X along the
 * hull and negative X at the cab end. render() applies the vehicle offset and yaw before any of
 * them is drawn.
 */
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
import net.minecraft.resources.ResourceLocation;

/**
 * No model file is involved: every shape comes from the numeric constants and literals in the
 * methods below. Moving a part means editing its coordinates in the method that draws it, and
 * often in the other methods that repeat the same numbers.
 */
public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    // ---- Constants ----

    private static final float VEHICLE_LENGTH = 16.0f;
    /**
     * Half of the 16-unit vehicle length. The hull, rails and deck run from -HALF_LENGTH to
     * +HALF_LENGTH along model X, so the front bumper sits just ahead of -8 and the rear wall ends
     * at 8.
     */
    private static final float HALF_LENGTH = 8.0f;
    /**
     * Half width of the wide front section that carries the cabs, 4.5 across. renderChassis
     * narrows it to REAR_HALF_WIDTH between X -4 and X -2. Axles ahead of X -2 are placed against
     * this width.
     */
    private static final float FRONT_HALF_WIDTH = 2.25f;
    /**
     * Half width of the narrow rear section under the launcher, 3.0 across. The side panels are
     * inset by their 0.06 thickness, which gives the 1.44 literals used for the right panel and
     * the rear wall.
     */
    private static final float REAR_HALF_WIDTH = 1.5f;
    /**
     * Total depth of the hull: CHASSIS_TOP minus CHASSIS_BOTTOM, 0.3 - (-0.5) = 0.8.
     */
    private static final float CHASSIS_HEIGHT = 0.8f;
    private static final float GROUND_CLEARANCE = 0.5f;
    /**
     * Y of the underside of the frame rails and front bumper. The wheel centers and the stabilizer
     * hinges are placed at this same height, -0.5.
     */
    private static final float CHASSIS_BOTTOM = -0.5f;
    /**
     * Y of the hull top. Both cabs and the engine bay stand on it, so a cab roof is at 0.3 +
     * CAB_HEIGHT = 2.3, the value hard-coded in the roof detail methods.
     */
    private static final float CHASSIS_TOP = 0.3f;
    
    // Cabin dimensions
    private static final float CAB_HEIGHT = 2.0f;
    /**
     * Cab width. renderCabin uses half of it (0.9) as halfCabW, so each cab spans its center Z
     * ±0.9.
     */
    private static final float CAB_WIDTH = 1.8f;
    /**
     * Cab length along X, repeated in renderCabin as the literal 2.5. The cabs therefore run from
     * X -7.8 to -5.3.
     */
    private static final float CAB_DEPTH = 2.5f;
    /**
     * Gap between the two cabs. With cab centers at ±1.15 and a half width of 0.9, the inner walls
     * sit at ±0.25, which are exactly renderEngineBay's engineLeft and engineRight.
     */
    private static final float ENGINE_GAP = 0.5f;
    
    // Wheel dimensions — 8 wheels
    private static final float WHEEL_RADIUS = 0.55f;
    /**
     * Tire width, the same 0.4 that renderWheels passes to renderDetailedWheel. renderWheels also
     * uses it to mirror the left wheel's origin (-wheelZ - 0.4) against the right wheel's
     * (wheelZ).
     */
    private static final float WHEEL_WIDTH = 0.4f;
    /**
     * Height of each frame rail. The top flanges are placed 0.002 above railY + FRAME_HEIGHT so
     * their faces do not coincide with the rail top.
     */
    private static final float FRAME_HEIGHT = 0.15f;
    
    // Cylinder segments for 3D wheels
    private static final int CYL_SEGMENTS = 16;
    
    // Vertical offset applied to the whole vehicle model
    public static final float Y_GROUND_OFFSET = 1.05f;

    // 8-wheel axle X positions
    private static final float AXLE_1_X = -6.5f;
    /**
     * Axles 1 and 2 sit under the wide cab section (X < -2), and axles 3 and 4 under the narrow
     * rear section. The arch, mudflap and wheel code choose the side width either with that X < -2
     * test or with an axle index below 2.
     */
    private static final float AXLE_2_X = -4.5f;
    private static final float AXLE_3_X = 4.0f;
    /**
     * The last axle shares X = 6 with the turntable and the rail pivot, so the launcher assembly
     * is centered over it.
     */
    private static final float AXLE_4_X = 6.0f;
    
    // Transport pivot position
    private static final float PIVOT_X = 6.0f;
    /**
     * The rail hinge point at (6, 0.5). renderLauncherPlatform translates there before tilting,
     * and renderHydraulics and the range guide in renderLauncherDetails compute their points from
     * the same literal (6, 0.5) origin.
     */
    private static final float PIVOT_Y = 0.5f;

    // ---- Mesh caching ----
    private static CachedMeshRenderer.PrecomputedMesh cachedChassis;
    
    /**
     * Drops the shared mesh so that the next render() call rebuilds it. The sprites fetched inside
     * ensureCacheBuilt are looked up only while a build runs, so a change to those textures
     * reaches the cached parts only after this is called. The field is static, so clearing it
     * affects every launcher drawn by any instance.
     */
    public static void clearCache() {
        cachedChassis = null;
    }
    
    /**
     * Builds the static mesh on the first call and returns at once on later calls. Every part is
     * drawn into a capture with a fresh identity PoseStack and light 0, so the stored vertices are
     * in model space and carry no light from any frame; render() supplies the real pose and light
     * when it replays them. The entity and partial tick are passed on to renderChassis and
     * renderDetails, but neither reads them, so the mesh is the same whichever launcher triggers
     * the build.
     */
    private void ensureCacheBuilt(ScudLauncherEntity entity, float pt) {
        // Null means the mesh is not built yet or was dropped by clearCache. A non-null mesh is
        // reused unchanged.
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

        // A new stack starts at identity, so no part of the current frame's transform leaks into
        // the stored geometry.
        PoseStack buildPs = new PoseStack();
        // The capture is passed where the render methods expect a VertexConsumer, so the same
        // drawing code that writes straight to the buffer in render() fills the cache here.
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // The call order only sets the order of vertices in the mesh. Each method positions its
        // parts from absolute model coordinates and pops every pose it pushes, so the stack is
        // back at identity between calls.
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
        // buildMesh turns the captured vertices into the shared mesh. Assigning the field is what
        // makes later calls return early at the null check.
        cachedChassis = cap.buildMesh();

        // Wheels and other animated parts are rendered live in render().
    }
    
    /**
     * Only forwards the context. The renderer keeps no per-instance state; the mesh cache is
     * static.
     */
    public ScudLauncherRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    
    /**
     * Does not call the base implementation, so the only test is whether the entity's culling box
     * intersects the view frustum.
     */
    @Override
    public boolean shouldRender(ScudLauncherEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Frustum check only
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }
    
    /**
     * Per-frame entry point. It builds the cache if needed, opens one cutout buffer on the block
     * atlas and reads all animation state from the entity up front. It then applies the vehicle
     * transform once and draws the cached chassis followed by the live parts, all inside one
     * push/pop pair so the caller's stack is restored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void render(ScudLauncherEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Null or removed entities draw nothing. The check runs before super.render and before the
        // cache could be built from such an entity.
        if (entity == null || entity.isRemoved()) return;
        
        // super.render runs before the vehicle transform is pushed, so whatever the base class
        // draws uses the caller's untransformed pose.
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        
        // Build chassis mesh cache on first frame
        ensureCacheBuilt(entity, partialTick);
        
        // Single BLOCK_ATLAS entity buffer used for all parts
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(
            InventoryMenu.BLOCK_ATLAS));
        
        // Sprites are fetched by path every frame. The list matches ensureCacheBuilt, with tinted
        // glass and deepslate added for the cabs and the engine bay.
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
        getSprite("block/orange_concrete");
        
        // All entity state is read once here and passed down, so the live methods work from one
        // snapshot for the frame. Only the launcher angle is read with partialTick; wheel
        // rotation, stabilizer progress and door progress are used as the entity reports them.
        float wheelRot = entity.getWheelRotation();
        float launcherAngle = entity.getLauncherAngle(partialTick);
        float stabProgress = entity.getStabilizerProgress();
        boolean missileLoaded = entity.isMissileLoaded();
        // renderLaunchPad compares this against 2. At 2 or more the fire button glow reaches full
        // alpha, and exactly 2 turns the READY LED green.
        int launchSeq = entity.getLaunchSequence();
        // renderCabin multiplies door progress by 80 degrees, so 0 is closed and 1 is fully open.
        float leftDoorProgress = entity.getLeftDoorProgress();
        float rightDoorProgress = entity.getRightDoorProgress();

        // Apply vehicle transform
        ps.pushPose();
        // Raises the model by 1.05 so that the wheel bottoms reach the entity origin. Wheel
        // centers sit at Y -0.5 with radius 0.55, giving -0.5 - 0.55 + 1.05 = 0.
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // Interpolates between last tick's yaw and this tick's yaw so the turn stays smooth
        // between ticks. With partialTick 0.5, yRotO 10 and yRot 20, yaw is 15 and the model turns
        // by -15 + 90 = 75 degrees.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        // Negating the yaw and adding 90 degrees turns the model, whose length runs along X, to
        // the entity's heading. Everything after this line is drawn in model space.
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
        // The hydraulic cylinders are recomputed from the launcher angle each frame, and the
        // outrigger legs swing and extend with stabProgress.
        renderStabilizers(ps, vc, entity, partialTick, light, IRON, DARK_GRAY, COPPER, stabProgress);
        
        // 6. Launch pad
        renderLaunchPad(ps, vc, entity, partialTick, light, IRON, DARK_GRAY, BLACK, RED, GREEN, YELLOW, launchSeq);
        
        // 7. Launcher attachment details
        renderLauncherDetails(ps, vc, light, IRON, DARK_GRAY, BLACK, COPPER, YELLOW, RED, WHITE, launcherAngle);

        // Matches the push before the vehicle transform. Every helper above balances its own
        // pushes, so this returns the stack to the caller's state.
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
        // The rails sit 0.6 either side of the centerline. Subtracting railD/2 centers each rail
        // on ±0.6, so the left rail spans Z -0.675 to -0.525 and the right rail spans 0.525 to
        // 0.675.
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
        // Flanges are 0.2 deep, wider than the 0.15 web, and centered on the same Z. The bottom
        // flanges sit 0.032 below railY and the top flanges 0.002 above the rail top; these small
        // gaps keep coplanar faces apart.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY - 0.032f, railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY + railH + 0.002f, -railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY + railH + 0.002f, railInset - 0.1f,
                                        HALF_LENGTH * 2, 0.03f, 0.2f, iron, light);
        
        // ---- Cross members connecting the rails (8 cross beams) ----
        for (int i = 0; i < 8; i++) {
            // Eight beams at X -7, -5, ..., 7. Each web starts at Z -0.525 and is 1.05 wide (1.2
            // minus one rail depth), so it runs exactly between the inner faces of the two rails.
            float cx = -7.0f + i * 2.0f; // Even spread
            // Web of cross beam
            VehicleGeometryHelper.renderBox(ps, vc, cx, railY + 0.02f, -railInset + 0.075f,
                                            0.1f, 0.11000001f, railInset * 2 - railD, iron, light);
            // Rivet plates at rail-to-web junctions (both ends)
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.04f, railY + 0.001f, -railInset - 0.052f,
                                            0.18f, 0.148f, 0.05f, iron, light);
            // The plates are 0.18 long on X, wider than the 0.1 web, and lie within each rail's
            // depth at Z ±0.602 to ±0.652, marking both ends of every cross beam.
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.04f, railY + 0.001f, railInset + 0.002f,
                                            0.18f, 0.148f, 0.05f, iron, light);
        }
        
        // ---- Outer body hull ----
        float panelBottom = -0.35f;
        // The side panels run from Y -0.35 up 0.65 to the hull top at 0.3 (CHASSIS_TOP).
        float panelHeight = 0.65f;
        
        // Wide front section side panels
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, panelBottom, -FRONT_HALF_WIDTH,
                                        4.0f, panelHeight, 0.06f, green, light);
        // The right panel starts at 2.19 so that its 0.06 thickness ends flush at
        // FRONT_HALF_WIDTH; the left panel starts at -2.25 and grows inward. Both cover X -8 to
        // -4, where the taper begins.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, panelBottom, 2.19f,
                                        4.0f, panelHeight, 0.06f, green, light);
        
        // Tapered transition from the wide front to the narrow rear section
        for (int seg = 0; seg < 4; seg++) {
            // Four segments 0.5 long cover X -4 to -2. They meet the wide panels at -4 and the
            // narrow panels at -2.
            float segStart = -4.0f + seg * 0.5f;
            float segEnd = segStart + 0.5f;
            float t1 = seg / 4.0f;
            float t2 = (seg + 1) / 4.0f;
            // The half width is interpolated linearly. Segment edges fall at t = 0, 0.25, 0.5,
            // 0.75 and 1, giving half widths of 2.25, 2.0625, 1.875, 1.6875 and 1.5. Neighbouring
            // segments share their edges, so no gaps appear.
            float z1 = Mth.lerp(t1, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            float z2 = Mth.lerp(t2, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            
            // These quads go straight into the buffer with the current matrix and have no
            // thickness. Vertex order and the ±Z normals are mirrored between the two sides, so
            // each side's normal points away from the centerline.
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
        // The narrow panels span X -2 to 8. The right one starts at 1.44 so that it ends flush at
        // 1.5.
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
        // Deck parts start at Y 0.301, 0.001 above the hull top, so their bottom faces do not
        // coincide with the tops of the side panels.
        float deckY = 0.301f;
        float deckH = 0.04f;
        // Segment 0 (X -4 to -3.5) is skipped because the front top plate, 4.5 long from X -8,
        // already covers it. Segments 1 to 3 fill the wedges between the tapered edge and
        // REAR_HALF_WIDTH, where the central gray plates begin.
        for (int seg = 1; seg <= 3; seg++) {
            float segStart = -4.0f + seg * 0.5f;
            float segEnd = segStart + 0.5f;
            // Uses the same interpolation as the side panels, so each wedge's outer edge follows
            // the taper exactly. At segment 3 the outer end reaches 1.5 and the wedge narrows to
            // nothing.
            float tS = seg / 4.0f;
            float tE = (seg + 1) / 4.0f;
            float zS = Mth.lerp(tS, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            float zE = Mth.lerp(tE, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            // Each wedge gets only a top face and a bottom face. The top face sits at deckY +
            // deckH with a +Y normal; the bottom face sits at deckY with a -Y normal and reversed
            // winding.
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
        // The two gray plates span X -3.5 to 3.5 and 3.5 to 8 across the full rear width, giving a
        // continuous deck behind the front top plate.
        VehicleGeometryHelper.renderBox(ps, vc, 3.5f, 0.301f, -REAR_HALF_WIDTH,
                                        4.5f, 0.04f, 3.0f, gray, light);
        
        // Skid plates under the rails
        VehicleGeometryHelper.renderBox(ps, vc, -5.9f, -0.522f, -railInset + 0.1f,
                                        0.79999995f, 0.02f, railInset * 2 - 0.2f, darkGray, light);
        // The skid plates are 0.8 long, start at X -5.9 and 4.6, and are 1.0 wide between the
        // rails, hanging just below the rail bottoms.
        VehicleGeometryHelper.renderBox(ps, vc, 4.6f, -0.522f, -railInset + 0.1f,
                                        0.79999995f, 0.02f, railInset * 2 - 0.2f, darkGray, light);
        
        // ---- Wheel arches ----
        float archRadius = 0.70000005f;
        // Reuses the axle constants so the arches follow the wheels. Other methods repeat these X
        // values as literals, so moving an axle means changing them there as well.
        float[] axleXs = {AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X};
        for (float ax : axleXs) {
            // Axles ahead of X -2 (the first two) use the wide front half width; the others use
            // the rear half width.
            float leftZ = ax < -2.0f ? -FRONT_HALF_WIDTH : -REAR_HALF_WIDTH;
            
            ps.pushPose();
            // The arches sit 0.06 inside the side panel, matching its thickness, and are centered
            // at Y 0.05 over each axle.
            ps.translate(ax, 0.050000012f, leftZ + 0.06f);
            // A half circle from 0 to π in 8 segments. Its radius of 0.7 is larger than the 0.55
            // wheel radius.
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
            // The flaps sit 0.6 behind each axle, toward +X, just outside the side panels: at Z
            // -2.27 and 2.21 on the wide section, and -1.52 and 1.46 on the narrow section.
            float flapX = ax + 0.6f;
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
            // Three hangers per step, at X -7.2, -5.8 and -4.4.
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
        // The tow hooks sit at Z -0.8 and 0.7 and are 0.1 wide each, so they cover -0.8 to -0.7
        // and 0.7 to 0.8, symmetric about the centerline.
        VehicleGeometryHelper.renderBox(ps, vc, -8.18f, -0.45f, 0.7f,
                                        0.05f, 0.1f, 0.1f, darkGray, light);
        // Bumper top strip
        VehicleGeometryHelper.renderBox(ps, vc, -8.05f, -0.3f, -2.15f,
                                        0.05f, 0.06f, 4.3f, iron, light);
        
        // ---- Rear bumper with hitch ----
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH, CHASSIS_BOTTOM, -REAR_HALF_WIDTH,
                                        0.12f, 0.2f, 3.0f, iron, light);
        // The hitch block starts at X 8.12, right behind the 0.12-deep rear bumper, and the
        // smaller pin piece at 8.28 sticks out from it.
        VehicleGeometryHelper.renderBox(ps, vc, 8.12f, -0.48f, -0.15f,
                                        0.2f, 0.12f, 0.3f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.28f, -0.46f, -0.05f,
                                        0.06f, 0.08f, 0.1f, darkGray, light);
        
        // ---- Fender plates (above wheels) ----
        VehicleGeometryHelper.renderBox(ps, vc, -7.2f, 0.30200002f,
                                        -FRONT_HALF_WIDTH, 3.4f, 0.04f, 0.5f,
                                        green, light);
        // The fender plates sit at Y 0.302, just above the 0.301 deck parts. The front pair is 0.5
        // wide and ends at the ±2.25 edges (left from -2.25, right from 1.75); the rear pair is
        // 0.4 wide over the narrow section. All four are 3.4 long.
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
        // One small plate per rail, on opposite sides and at opposite ends of the chassis.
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
        
        float cabFrontX = -7.8f;                     // X start (front of chassis)
        float cabBottomY = CHASSIS_TOP;              // Y start (sitting on chassis)
        float cabTopY = cabBottomY + CAB_HEIGHT;     // Y end (roof)
        
        // Left and right cabs are positioned laterally
        float cabCenterZ = 1.15f;                    // Cab position in Z
        // The cabs are mirrored about the centerline. With half width 0.9 they span Z -2.05 to
        // -0.25 and 0.25 to 2.05, inside the ±2.25 front section.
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

    /**
     * Draws one cab at a given front X, floor Y and center Z. isDriver chooses the side: true puts
     * the door on the cab's -Z wall and adds the steering wheel, pedals and terminal through
     * renderCabInterior, while false mirrors the door to +Z. Only the door group rotates, and it
     * is wrapped in its own push/pop so the rotation reaches nothing else.
     */
    private void renderCabin(PoseStack poseStack, VertexConsumer vc,
                             float cabFrontX, float cabBottomY, float cabCenterZ,
                             boolean isDriver, int packedLight,
                             TextureAtlasSprite sprGreen, TextureAtlasSprite sprIron, TextureAtlasSprite sprGray,
                             TextureAtlasSprite sprDarkGray, TextureAtlasSprite sprBlack, TextureAtlasSprite sprGlass,
                             TextureAtlasSprite sprOakPlanks, TextureAtlasSprite sprWhite,
                             TextureAtlasSprite sprCopperGrate, TextureAtlasSprite sprRedWarning,
                             float doorProgress) {
        // These cab dimensions are literals that equal CAB_WIDTH / 2, CAB_DEPTH and CAB_HEIGHT.
        float halfCabW = 0.9f;
        float cabLeft = cabCenterZ - halfCabW;
        float cabRight = cabCenterZ + halfCabW;
        float cabRearX = cabFrontX + 2.5f;
        float cabTopY = cabBottomY + 2.0f;

        // The door opening runs from 0.2 to 1.2 behind the cab front (1.0 wide) and from 0.1 above
        // the floor to 0.1 below the roof (1.8 high).
        float doorMinX = cabFrontX + 0.2f;
        float doorMaxX = cabFrontX + 1.2f;
        float doorMinY = cabBottomY + 0.1f;
        float doorMaxY = cabTopY - 0.1f;
        float doorWidth = doorMaxX - doorMinX;
        float doorHeight = doorMaxY - doorMinY;
        float wallThick = 0.06f;

        // The door always goes in the outer wall. For the driver cab at -1.15 that is cabLeft. For
        // the other cab it is cabRight minus wallThick, so the wall's outer face lands on
        // cabRight. The opposite wall gets no cutout.
        float doorWallZ = isDriver ? cabLeft : (cabRight - wallThick);
        float solidWallZ = isDriver ? (cabRight - wallThick) : cabLeft;

        // --- Solid side wall (no door cutout) ---
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabBottomY, solidWallZ, 2.5f, 2.0f, wallThick, sprGreen, packedLight);

        // --- Door-side wall strips (4 pieces around the door hole) ---
        float frontStripLen = doorMinX - cabFrontX;
        // Four strips frame the hole. With the current numbers the front strip is 0.2 long, the
        // rear strip 1.3 (-5.3 - (-6.6)), and the top and bottom strips 0.1 each. A strip whose
        // size drops to 0.001 or less is skipped, so the door can be moved flush against a cab
        // edge without emitting an empty box.
        if (frontStripLen > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabBottomY, doorWallZ, frontStripLen, 2.0f, wallThick, sprGreen, packedLight);
        float rearStripLen = cabRearX - doorMaxX;
        if (rearStripLen > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, doorMaxX, cabBottomY, doorWallZ, rearStripLen, 2.0f, wallThick, sprGreen, packedLight);
        float topStripH = cabTopY - doorMaxY;
        if (topStripH > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX, doorMaxY, doorWallZ, doorWidth, topStripH, wallThick, sprGreen, packedLight);
        float botStripH = doorMinY - cabBottomY;
        if (botStripH > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX, cabBottomY, doorWallZ, doorWidth, botStripH, wallThick, sprGreen, packedLight);

        // Rear end wall
        VehicleGeometryHelper.renderBox(poseStack, vc, cabRearX - wallThick, cabBottomY, cabLeft, wallThick, 2.0f, halfCabW * 2.0f, sprGreen, packedLight);
        // Roof
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabTopY, cabLeft, 2.5f, wallThick, halfCabW * 2.0f, sprGreen, packedLight);
        // Floor
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabBottomY, cabLeft, 2.5f, 0.04f, halfCabW * 2.0f, sprDarkGray, packedLight);

        // --- Windshield (slightly slanted) ---
        float windshieldBottom = cabBottomY + 0.9f;
        // Solid lower panel beneath the glass, from the floor up 0.9. It is inset by wallThick on
        // Z so that it sits between the side walls.
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.04f, cabBottomY, cabLeft + wallThick, 0.04f, windshieldBottom - cabBottomY, halfCabW * 2.0f - 0.12f, sprGreen, packedLight);

        // The windshield is tilted about its bottom edge. The pose moves to the cab front at
        // windshieldBottom and the cab center, rotates -15 degrees about Z, and draws the glass
        // and its frame relative to that point.
        poseStack.pushPose();
        poseStack.translate(cabFrontX - 0.04f, windshieldBottom, cabCenterZ);
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-15.0f));
        // The glass height leaves 0.1 under the roof: 2.3 - 1.2 - 0.1 = 1.0 for the current cab.
        float wsHeight = cabTopY - windshieldBottom - 0.1f;
        // The glass is 1.6 wide (1.8 - 0.2) and centered on the cab, from -0.8 to 0.8 in the
        // rotated frame.
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.02f, 0, -halfCabW + 0.1f, 0.03f, wsHeight, halfCabW * 2.0f - 0.2f, sprGlass, packedLight);
        // Frame
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.035f, wsHeight, -halfCabW + 0.06f, 0.05f, 0.04f, halfCabW * 2.0f - 0.12f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.035f, -0.04f, -halfCabW + 0.06f, 0.05f, 0.04f, halfCabW * 2.0f - 0.12f, sprIron, packedLight);
        // The vertical bar at local Z -0.02 to 0.02 splits the windshield into two panes at the
        // cab center.
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.035f, 0, -0.02f, 0.05f, wsHeight, 0.04f, sprIron, packedLight);
        poseStack.popPose();

        // --- Side windows (two per side) ---
        float windowY1 = cabBottomY + 0.8f;
        float windowH = 0.7f;
        // outerZ is 0.01 outside the door-side wall, so the glass faces do not coincide with the
        // wall face.
        float outerZ = isDriver ? (cabLeft - 0.01f) : (cabRight + 0.01f);

        // Door with its window, rotated about the hinge when open
        poseStack.pushPose();
        // Door hinge position
        float hingeX = cabFrontX + 0.18f;
        float hingeZ = isDriver ? cabLeft : cabRight;
        // Below 0.001 the pose is left untouched, so a closed door is drawn exactly in its hole.
        if (doorProgress > 0.001f) {
            // Translate to the hinge, rotate, then translate back, so the door turns about the
            // hinge. Without the outer translations it would swing about the model origin instead.
            poseStack.translate(hingeX, 0, hingeZ);
            // A linear mapping: progress 0.5 gives 40 degrees and 1.0 gives 80.
            float doorAngle = doorProgress * 80.0f; // 80 degrees when fully open
            // The two cabs use opposite signs, mirroring the swing about the centerline.
            if (isDriver) {
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-doorAngle));
            } else {
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(doorAngle));
            }
            poseStack.translate(-hingeX, 0, -hingeZ);
        }

        // When closed, the door box fills the hole exactly: it has the same X, Y and wall Z as the
        // strips around it. Everything drawn from here until the pop below moves with the door.
        VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX, doorMinY, doorWallZ, doorWidth, doorHeight, wallThick, sprGreen, packedLight);

        // Door panel trim
        float doorFaceZ = isDriver ? (cabLeft - 0.025f) : (cabRight + 0.025f - wallThick);
        VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX + 0.05f, doorMinY + 0.05f, doorFaceZ, doorWidth - 0.1f, doorHeight - 0.1f, 0.01f, sprDarkGray, packedLight);

        // Door handle
        float handleZ = isDriver ? cabLeft - 0.03f : cabRight + 0.02f;
        // The handle is 0.7 behind the cab front, inside the door's 0.2 to 1.2 span, so it swings
        // with the door.
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.7f, cabBottomY + 0.9f, handleZ, 0.12f, 0.04f, 0.03f, sprIron, packedLight);

        // Door hinges
        for (int h = 0; h < 3; h++) {
            // Three hinge plates at 0.2, 0.9 and 1.6 above the floor, all on the hinge line.
            float hy = cabBottomY + 0.2f + h * 0.7f;
            VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.18f, hy, doorFaceZ, 0.04f, 0.08f, 0.02f, sprIron, packedLight);
        }

        // The front side window and its two frame posts lie on the door (X 0.3 to 1.0 behind the
        // cab front) and are drawn before the pop, so they open with it.
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.3f, windowY1, outerZ, 0.7f, windowH, 0.02f, sprGlass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.1f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 1.0f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, sprIron, packedLight);
        // Ends the door group. Everything after this stays fixed to the cab body.
        poseStack.popPose();

        // Rear passenger window
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 1.2f, windowY1, outerZ, 0.7f, windowH, 0.02f, sprGlass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 1.9f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, sprIron, packedLight);

        // Window on the opposite side wall
        float innerZ = isDriver ? (cabRight - 0.01f) : (cabLeft + 0.01f);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.5f, windowY1, innerZ, 1.2f, windowH, 0.02f, sprGlass, packedLight);

        // Rear window
        VehicleGeometryHelper.renderBox(poseStack, vc, cabRearX - 0.07f, windowY1 + 0.1f, cabLeft + 0.25f, 0.02f, windowH - 0.2f, halfCabW * 2.0f - 0.5f, sprGlass, packedLight);

        // --- Roof panel ---
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.2f, cabTopY + 0.06f, cabLeft + 0.2f, 2.1f, 0.03f, halfCabW * 2.0f - 0.4f, sprGreen, packedLight);

        // Antenna
        if (isDriver) {
            // The driver cab gets a mast 1.5 tall with a thinner 1.8 whip drawn from the same
            // base. The other cab gets a single 1.2 rod placed further forward.
            poseStack.pushPose();
            poseStack.translate(cabFrontX + 1.5f, cabTopY + 0.06f, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(poseStack, vc, 6, 0.015f, 1.5f, sprIron, packedLight);
            VehicleGeometryHelper.renderCylinderY(poseStack, vc, 4, 0.008f, 1.8f, sprDarkGray, packedLight);
            poseStack.popPose();
        } else {
            poseStack.pushPose();
            poseStack.translate(cabFrontX + 0.8f, cabTopY + 0.06f, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(poseStack, vc, 6, 0.015f, 1.2f, sprIron, packedLight);
            poseStack.popPose();
        }

        // --- Windshield wipers ---
        float wiperY = windshieldBottom + wsHeight * 0.1f;
        // The wipers sit 40% of the half width either side of the cab center, start 10% of the way
        // up the glass and are 60% of its height long.
        float wiperZ1 = cabCenterZ - halfCabW * 0.4f;
        float wiperZ2 = cabCenterZ + halfCabW * 0.4f;
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.06f, wiperY, wiperZ1 - 0.005f, 0.02f, wsHeight * 0.6f, 0.01f, sprBlack, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.06f, wiperY, wiperZ2 - 0.005f, 0.02f, wsHeight * 0.6f, 0.01f, sprBlack, packedLight);

        // --- Mirrors ---
        float mirrorZ = isDriver ? cabLeft - 0.25f : cabRight + 0.05f;
        // The mirror arms stick out sideways from each cab's outer wall. The driver arm covers
        // 0.25 to 0.05 outside cabLeft, and the other arm covers 0.05 to 0.25 outside cabRight.
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.15f, windowY1 + windowH * 0.5f, mirrorZ, 0.04f, 0.04f, 0.20f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.05f, windowY1 + windowH * 0.3f, mirrorZ - 0.02f, 0.02f, 0.15f, 0.12f, sprIron, packedLight);

        // --- Headlights (emissive white with housing) ---
        float hlY = cabBottomY + 0.3f;
        // The headlights sit 60% of the half width either side of center (±0.54) and 0.3 above the
        // floor, in front of the cab face.
        float hl1Z = cabCenterZ - halfCabW * 0.6f;
        float hl2Z = cabCenterZ + halfCabW * 0.6f;
        // The four integers after the size are color and alpha on a 0–255 scale: here a warm white
        // (255, 255, 220) at alpha 200. The iron bezels drawn next sit 0.02 further forward and
        // are slightly larger.
        VehicleGeometryHelper.renderGlowBox(poseStack, vc, cabFrontX - 0.08f, hlY, hl1Z - 0.08f, 0.04f, 0.16f, 0.16f, 255, 255, 220, 200, packedLight);
        VehicleGeometryHelper.renderGlowBox(poseStack, vc, cabFrontX - 0.08f, hlY, hl2Z - 0.08f, 0.04f, 0.16f, 0.16f, 255, 255, 220, 200, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.10f, hlY - 0.02f, hl1Z - 0.10f, 0.02f, 0.20f, 0.20f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.10f, hlY - 0.02f, hl2Z - 0.10f, 0.02f, 0.20f, 0.20f, sprIron, packedLight);
        // Small dark blocks hang 0.12 below each lamp.
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.07f, hlY - 0.12f, hl1Z - 0.04f, 0.03f, 0.06f, 0.08f, sprDarkGray, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.07f, hlY - 0.12f, hl2Z - 0.04f, 0.03f, 0.06f, 0.08f, sprDarkGray, packedLight);

        // --- Cabin interior ---
        renderCabInterior(poseStack, vc, cabFrontX, cabBottomY, cabCenterZ, halfCabW, isDriver, packedLight,
            sprDarkGray, sprOakPlanks, sprIron, sprBlack, sprGreen, sprRedWarning, sprCopperGrate);
    }

    /**
     * Renders the cabin interior: floor, dashboard, gauges, steering wheel, controls, seats
     * and, on the driver side, the terminal at the rear wall.
     */
    private void renderCabInterior(PoseStack ps, VertexConsumer vc,
                                    float cabFrontX, float cabBottomY, float cabCenterZ, float halfCabW,
                                    boolean isDriver, int packedLight,
                                    TextureAtlasSprite sprDarkGray, TextureAtlasSprite sprOak,
                                    TextureAtlasSprite sprIron, TextureAtlasSprite sprBlack,
                                    TextureAtlasSprite sprGreen, TextureAtlasSprite sprRed,
                                    TextureAtlasSprite sprCopper) {
        // The interior floor level is 0.042 above the cab bottom, just over the 0.04-thick floor
        // box drawn by renderCabin.
        float floorY = cabBottomY + 0.042f;
        float cabLeft = cabCenterZ - halfCabW;
        float cabRight = cabCenterZ + halfCabW;

        // Floor mat
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.06f, floorY, cabLeft + 0.06f, 2.38f, 0.02f, 1.68f, sprDarkGray, packedLight);

        // --- Dashboard (front panel) ---
        float dashY = cabBottomY + 0.7f;
        // The dashboard spans 1.6 of the 1.8 cab width, starting 0.1 inside cabLeft and 0.7 above
        // the floor.
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.08f, dashY, cabLeft + 0.1f, 0.3f, 0.2f, 1.5999999f, sprDarkGray, packedLight);
        // Dashboard upper trim
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.08f, dashY + 0.2f, cabLeft + 0.1f, 0.35f, 0.03f, 1.5999999f, sprDarkGray, packedLight);

        // Instrument gauges (circular dials in a row on the dashboard)
        for (int i = 0; i < 4; i++) {
            // Gauges step 0.35 across, starting 0.25 inside cabLeft. The loop stops at the first
            // gauge whose 0.1 extent would pass 0.15 inside cabRight. In a 1.8-wide cab the fourth
            // gauge starts at offset 1.3 and ends at 1.4, below the 1.65 limit, so all four are
            // drawn.
            float instZ = cabLeft + 0.25f + i * 0.35f;
            if (instZ + 0.1f > cabRight - 0.15f) break;

            ps.pushPose();
            // Each gauge is centered 0.05 past instZ, 0.1 above the dashboard base, just in front
            // of its face.
            ps.translate(cabFrontX + 0.07f, dashY + 0.1f, instZ + 0.05f);
            // Gauge backdrop
            VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.05f, 0.02f, sprBlack, packedLight);
            // Gauge face (glowing, tiny)
            VehicleGeometryHelper.renderGlowBox(ps, vc, -0.025f, -0.03f, -0.03f, 0.005f, 0.06f, 0.06f, 100, 200, 100, 120, packedLight);
            ps.popPose();
        }

        // --- Steering wheel (driver side) ---
        if (isDriver) {
            ps.pushPose();
            // The column starts 0.3 above the dashboard base on the cab centerline and is tilted
            // 25 degrees about Z before the column and wheel are drawn.
            ps.translate(cabFrontX + 0.25f, dashY + 0.3f, cabCenterZ);
            ps.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(25.0f)); // Tilted toward driver
            VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.02f, 0.2f, sprIron, packedLight);
            // Wheel ring
            ps.translate(-0.20f, 0, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.15f, 0.02f, sprBlack, packedLight);
            // Hub
            VehicleGeometryHelper.renderBox(ps, vc, -0.04f, -0.01f, -0.04f, 0.08f, 0.02f, 0.08f, sprIron, packedLight);
            // Spokes
            for (int s = 0; s < 3; s++) {
                // Three spokes 120 degrees apart. At 0, 2.094 and 4.189 radians they land at
                // (0.12, 0), (-0.06, 0.104) and (-0.06, -0.104) in the ring's plane.
                float angle = (float)(s * Math.PI * 2.0 / 3.0);
                float sx = (float)Math.cos(angle) * 0.12f;
                float sz = (float)Math.sin(angle) * 0.12f;
                VehicleGeometryHelper.renderBox(ps, vc, sx - 0.01f, -0.005f, sz - 0.01f, 0.02f, 0.01f, 0.02f, sprIron, packedLight);
            }
            ps.popPose();

            // Gear shift lever (center console)
            ps.pushPose();
            // The lever stands 0.6 behind the cab front, offset toward +Z by 0.3 of the half
            // width. The knob goes on top after moving up the lever's 0.35 height.
            ps.translate(cabFrontX + 0.6f, floorY, cabCenterZ + halfCabW * 0.3f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.35f, sprIron, packedLight);
            ps.translate(0, 0.35f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.03f, sprBlack, packedLight);
            ps.popPose();
        } else {
            // Glove box
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.10f, dashY, cabCenterZ - 0.3f, 0.25f, 0.4f, 0.6f, sprDarkGray, packedLight);
            // Two indicator lights beside the glove box, green (0, 255, 0) and amber (255, 160,
            // 0), both at alpha 180.
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.08f, dashY + 0.15f, cabCenterZ - 0.15f, 0.01f, 0.04f, 0.04f, 0, 255, 0, 180, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.08f, dashY + 0.15f, cabCenterZ + 0.05f, 0.01f, 0.04f, 0.04f, 255, 160, 0, 180, packedLight);

            // Shelf
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.8f, floorY + 0.35f, cabCenterZ - 0.2f, 0.5f, 0.02f, 0.4f, sprOak, packedLight);

            // Passenger seat belt post
            ps.pushPose();
            // The post is on the cab centerline, 1.05 behind the cab front.
            ps.translate(cabFrontX + 1.05f, floorY, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.35f, sprIron, packedLight);
            ps.popPose();
        }

        // --- Seats (two) ---
        float seatY = floorY + 0.02f;
        // The seats sit 45% of the half width either side of center (±0.405). With 0.36-wide
        // cushions their outer edges reach 0.585, inside the 0.9 half width.
        float seat1Z = cabCenterZ - halfCabW * 0.45f;
        float seat2Z = cabCenterZ + halfCabW * 0.45f;

        // Each seat has a 0.4-long cushion starting 0.5 behind the front, a backrest at 0.85, and
        // a headrest on top of the 0.55-high backrest.
        for (float seatZ : new float[]{seat1Z, seat2Z}) {
            // Seat base (cushion)
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, seatY, seatZ - 0.18f, 0.4f, 0.2f, 0.36f, sprOak, packedLight);
            // Backrest
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.85f, seatY, seatZ - 0.16f, 0.06f, 0.55f, 0.32f, sprOak, packedLight);
            // Headrest
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.84f, seatY + 0.55f, seatZ - 0.10f, 0.06f, 0.15f, 0.20f, sprOak, packedLight);
        }

        if (isDriver) {
            // Pedals
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ - 0.15f, 0.08f, 0.08f, 0.06f, sprIron, packedLight);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ + 0.02f, 0.08f, 0.08f, 0.06f, sprIron, packedLight);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ + 0.12f, 0.08f, 0.06f, 0.06f, sprIron, packedLight);

            // --- Computer Terminal against rear wall ---
            float cabRearX = cabFrontX + 2.5f;
            // The terminal stands 0.1 in front of the cab's rear wall and 0.6 above the floor,
            // with a 1.3 by 0.7 screen centered on the cab.
            float termX = cabRearX - 0.1f;
            float termBottomY = cabBottomY + 0.6f;
            float termScreenW = 1.3f;
            float termScreenH = 0.7f;

            // Terminal unit body
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.04f, termBottomY - 0.15f, cabCenterZ - termScreenW / 2f - 0.05f, 0.06f, termScreenH + 0.4f, termScreenW + 0.1f, sprDarkGray, packedLight);
            // Terminal bezel
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.06f, termBottomY - 0.02f, cabCenterZ - termScreenW / 2f - 0.02f, 0.02f, termScreenH + 0.04f, termScreenW + 0.04f, sprIron, packedLight);
            // Screen (emissive green glow)
            VehicleGeometryHelper.renderGlowBox(ps, vc, termX - 0.07f, termBottomY, cabCenterZ - termScreenW / 2f, 0.01f, termScreenH, termScreenW, 0, 200, 50, 200, packedLight);
            // Screen scanlines
            for (int sl = 0; sl < 3; sl++) {
                // Three lines spread evenly with 0.08 margins. For a 0.7-high screen they fall at
                // 0.08, 0.35 and 0.62 above its bottom.
                float slY = termBottomY + 0.08f + sl * (termScreenH - 0.16f) / 2f;
                VehicleGeometryHelper.renderBox(ps, vc, termX - 0.075f, slY, cabCenterZ - termScreenW / 2f + 0.02f, 0.005f, 0.01f, termScreenW - 0.04f, sprDarkGray, packedLight);
            }

            // Keyboard panel below screen
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.22f, termBottomY - 0.17f, cabCenterZ - termScreenW / 2f + 0.05f, 0.2f, 0.03f, termScreenW - 0.1f, sprDarkGray, packedLight);
            // Individual key rows
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    // Keys form two rows 0.08 apart in X and six columns 0.15 apart. A row stops
                    // once a key would start more than 0.55 past the screen center on +Z (0.1
                    // inside its right edge). For a 1.3 screen the columns start at -0.55, -0.4,
                    // -0.25, -0.1, 0.05 and 0.2 from center, all within the limit, so all 12 keys
                    // are drawn.
                    float kx = termX - 0.2f + row * 0.08f;
                    float kz = cabCenterZ - termScreenW / 2f + 0.1f + col * 0.15f;
                    if (kz > cabCenterZ + termScreenW / 2f - 0.1f) break;
                    VehicleGeometryHelper.renderBox(ps, vc, kx, termBottomY - 0.14f, kz, 0.05f, 0.02f, 0.1f, sprIron, packedLight);
                }
            }

            // Status LEDs on terminal
            float ledX = termX - 0.06f;
            // The LEDs sit just past the screen's +Z edge, stacked 0.07 apart: red, amber and
            // green from bottom to top.
            float ledZ = cabCenterZ + termScreenW / 2f + 0.02f;
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.05f, ledZ, 0.01f, 0.03f, 0.03f, 255, 0, 0, 200, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.12f, ledZ, 0.01f, 0.03f, 0.03f, 255, 200, 0, 200, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.19f, ledZ, 0.01f, 0.03f, 0.03f, 0, 255, 0, 200, packedLight);

        }
    }

    // ==================== ENGINE BAY ====================
    private void renderEngineBay(PoseStack ps, VertexConsumer vc, float cabFrontX, float cabBottomY,
            int light, TextureAtlasSprite deepslate, TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black, TextureAtlasSprite copper) {
        // The bay is 0.5 wide, from -0.25 to 0.25, exactly the gap between the two cabs' inner
        // walls.
        float engineLeft = -0.25f, engineRight = 0.25f;
        // Engine spans from cab bottom upwards
        float engineTop = cabBottomY + 1.4f;
        // Main engine block, stepped in three tiers
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.1f, cabBottomY, engineLeft,
                2.3f, (engineTop - cabBottomY) * 0.6f, 0.5f, deepslate, light);
        // The tiers take 60%, 25% and 15% of the 1.4 engine height (0.84, 0.35 and 0.21). Each one
        // sits on the one below with a small gap and is narrower on both X and Z, so the block
        // steps inward as it rises.
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.2f, cabBottomY + (engineTop - cabBottomY) * 0.6f + 0.01f, engineLeft + 0.03f,
                2.1f, (engineTop - cabBottomY) * 0.25f, 0.44f, deepslate, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, cabBottomY + (engineTop - cabBottomY) * 0.85f + 0.02f, engineLeft + 0.06f,
                1.9f, (engineTop - cabBottomY) * 0.15f, 0.38f, deepslate, light);
        // Engine top cover - hood
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, engineTop, engineLeft + 0.06f,
                1.9f, 0.03f, 0.38f, darkGray, light);
        // Exhaust pipes
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, engineTop - 0.2f, engineLeft - 0.03f, 0.6f, 0.15f, 0.05f, black, light);
        // The exhaust boxes sit on both sides of the block, each reaching 0.03 beyond it: the left
        // spans -0.28 to -0.23 and the right 0.23 to 0.28.
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, engineTop - 0.2f, engineRight - 0.02f, 0.6f, 0.15f, 0.05f, black, light);

        // Engine bay - rivets along the side
        for (int i = 0; i < 3; i++) {
            // Three rivets 0.4 apart, starting 0.6 behind the cab front, on the -Z face of the
            // block.
            float ex = cabFrontX + 0.6f + i * 0.4f;
            ps.pushPose();
            ps.translate(ex, cabBottomY + 0.3f, engineLeft - 0.02f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03f, 0.06f, copper, light);
            ps.popPose();
        }

        // Engine block - copper lines along the base
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.4f, cabBottomY + 0.15f, engineLeft + 0.1f,
                1.5f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.4f, cabBottomY + 0.15f, engineRight - 0.12f,
                1.5f, 0.02f, 0.02f, copper, light);

        // Hood with dark panels
        for (int i = 0; i < 5; i++) {
            // Five dark panels 0.35 apart across the hood, just above its top.
            float gx = cabFrontX + 0.5f + i * 0.35f;
            VehicleGeometryHelper.renderBox(ps, vc, gx, engineTop + 0.035f, engineLeft + 0.1f,
                    0.2f, 0.01f, 0.3f, black, light);
        }

        // Engine - bolts on engine block surface
        float[][] boltPositions = {
            {cabFrontX + 0.4f, engineLeft + 0.08f},
            {cabFrontX + 0.4f, engineRight - 0.1f},
            {cabFrontX + 2.5f - 0.5f, engineLeft + 0.08f},
            {cabFrontX + 2.5f - 0.5f, engineRight - 0.1f},
        };
        // Bolts near the four hood corners, at 0.4 and 2.0 behind the cab front and close to each
        // side.
        for (float[] bp : boltPositions) {
            ps.pushPose();
            ps.translate(bp[0], engineTop + 0.03f, bp[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, iron, light);
            ps.popPose();
        }
    }

    // ==================== WHEELS AND UNDERCARRIAGE ====================
    private void renderWheels(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity, float pt,
            int light, TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite copper, float wheelRot) {
        // The same X values as the AXLE constants. The first two axles belong to the wide section.
        float[] axleXs = {-6.5f, -4.5f, 4.0f, 6.0f}; // 4 axles; the first 2 are wider
        for (int axleIdx = 0; axleIdx < axleXs.length; axleIdx++) {
            float ax = axleXs[axleIdx];
            boolean isFront = axleIdx < 2;
            float halfWidth = isFront ? 2.25f : 1.5f;
            // wheelZ is the inner face of the right wheel: half width minus the 0.4 tire width
            // minus 0.1 clearance, which is 1.75 for the front axles and 1.0 for the rear. The
            // left wheel starts at -wheelZ - 0.4, so both wheels cover the same distances from the
            // centerline.
            float wheelZ = halfWidth - 0.4f - 0.1f;

            // Left wheel with rotation
            ps.pushPose();
            // The wheel is moved to its place first and rotated afterwards, so it turns about its
            // own origin rather than about the vehicle's.
            ps.translate(ax, -0.5f, -wheelZ - 0.4f);
            ps.mulPose(Axis.XP.rotationDegrees(wheelRot));
            // Radius 0.55 and width 0.4 match WHEEL_RADIUS and WHEEL_WIDTH. The final flag is true
            // for the left wheel and false for the right.
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 16, 0.55f, 0.4f, black, iron, light, true);
            ps.popPose();

            // Right wheel with rotation
            ps.pushPose();
            ps.translate(ax, -0.5f, wheelZ);
            ps.mulPose(Axis.XP.rotationDegrees(wheelRot));
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 16, 0.55f, 0.4f, black, iron, light, false);
            ps.popPose();

            // The axle runs between the two wheel centers. For a front axle these are -1.95 and
            // 1.95, giving a 3.9-long cylinder that starts at the left center.
            float leftWheelCenter = -wheelZ - 0.2f;
            float rightWheelCenter = wheelZ + 0.2f;
            float axleLength = rightWheelCenter - leftWheelCenter;

            ps.pushPose();
            ps.translate(ax, -0.5f, leftWheelCenter);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, axleLength, iron, light);
            ps.popPose();

            // Suspension struts (angled from hull bottom to axle, left side)
            float strutsStartZ = -wheelZ - 0.2f;
            // Each strut is a vertical box at the wheel center plus a flat slanted quad that runs
            // inward to Z ±0.6 at Y -0.02, the rail centers.
            float strutEndZ = -0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, -0.5f, strutsStartZ - 0.03f, 0.06f, 0.56f, 0.06f, iron, light);
            // The matrix is read once. The boxes drawn in between do not push, so it stays valid
            // for the right-side quad too.
            Matrix4f m = ps.last().pose();
            VehicleGeometryHelper.addQuad(vc, m, ax - 0.02f, -0.5f, strutsStartZ, ax + 0.02f, -0.5f, strutsStartZ,
                ax + 0.02f, -0.01999998f, strutEndZ, ax - 0.02f, -0.01999998f, strutEndZ, iron, light, 0f, 0f, 1f);
            // Right side strut
            float rStrutsStartZ = wheelZ + 0.2f;
            float rStrutEndZ = 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, -0.5f, rStrutsStartZ - 0.03f, 0.06f, 0.56f, 0.06f, iron, light);
            VehicleGeometryHelper.addQuad(vc, m, ax - 0.02f, -0.01999998f, rStrutEndZ, ax + 0.02f, -0.01999998f, rStrutEndZ,
                ax + 0.02f, -0.5f, rStrutsStartZ, ax - 0.02f, -0.5f, rStrutsStartZ, iron, light, 0f, 0f, -1f);

            // Shock absorber - left side
            ps.pushPose();
            ps.translate(ax + 0.1f, -0.45f, strutsStartZ + 0.05f);
            // The shocks lean 15 degrees about Z and sit 0.1 behind the axle, 0.05 in from each
            // wheel center.
            ps.mulPose(Axis.ZP.rotationDegrees(15f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.4f, copper, light);
            ps.popPose();
            // Shock absorber - right side
            ps.pushPose();
            ps.translate(ax + 0.1f, -0.45f, rStrutsStartZ - 0.05f);
            ps.mulPose(Axis.ZP.rotationDegrees(15f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.4f, copper, light);
            ps.popPose();

            // Hub caps - left
            ps.pushPose(); ps.translate(ax, -0.5f, -wheelZ);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.08f, darkGray, light);
            ps.popPose();
            // Hub caps - right
            ps.pushPose(); ps.translate(ax, -0.5f, wheelZ + 0.4f - 0.08f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.08f, darkGray, light);
            ps.popPose();

            // Wheel lug nuts (hexagonal ring on each side)
            for (int side = 0; side < 2; side++) {
                // The nuts sit just outside each wheel's outer face: 0.02 past -wheelZ - 0.4 on
                // the left and 0.01 past wheelZ + 0.4 on the right.
                float nutZ = side == 0 ? (-wheelZ - 0.4f - 0.02f) : (wheelZ + 0.4f + 0.01f);
                for (int n = 0; n < 6; n++) {
                    float nAngle = (float)(n * Math.PI * 2 / 6);
                    // Six nuts every 60 degrees on a circle of 0.3 × 0.55 = 0.165 around the axle
                    // center (ax, -0.5).
                    float nx = ax + (float)Math.cos(nAngle) * 0.55f * 0.3f;
                    float ny = -0.5f + (float)Math.sin(nAngle) * 0.55f * 0.3f;
                    VehicleGeometryHelper.renderBox(ps, vc, nx - 0.015f, ny - 0.015f, nutZ, 0.03f, 0.03f, 0.02f, iron, light);
                }
            }
        }
        // Axle connecting tube - low profile
        ps.pushPose();
        // One tube joins all the axles. It starts at X 6.0 and its 12.5 length reaches the front
        // axle at -6.5, just under the wheel centers at Y -0.58.
        ps.translate(6.0f, -0.58f, -0.03f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04f, 12.5f, darkGray, light);
        ps.popPose();

        // Center hub on each axle
        for (float ax : axleXs) {
            // A small hub on the centerline under each axle.
            ps.pushPose(); ps.translate(ax, -0.58f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.06f, 0.04f, iron, light);
            ps.popPose();
        }
    }

    // ==================== LAUNCHER PLATFORM (ANGLED) ====================
    private void renderLauncherPlatform(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity, float pt,
            int light, TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black, float launcherAngle, boolean missileLoaded) {

        // === BASE PLATFORM ===
        // Main turntable
        ps.pushPose(); ps.translate(6.0f, 0.3f, 0f);
        // A turntable of radius 1.2 centered at X 6 on the hull top (Y 0.3), the same X as the
        // rail pivot and the rear axle.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 1.2f, 0.12f, iron, light);
        ps.popPose();
        // Turntable bearing face
        ps.pushPose(); ps.translate(6.0f, 0.42000002f, 0f);
        // The bearing face is 0.05 wider than the turntable and sits on its top at 0.3 + 0.12 =
        // 0.42.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 1.25f, 0.03f, darkGray, light);
        ps.popPose();
        // Center pivot post
        ps.pushPose(); ps.translate(6.0f, 0.25f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.15f, 0.2f, iron, light);
        ps.popPose();

        // === ANGLED LAUNCH RAIL ASSEMBLY ===
        ps.pushPose();
        // The pivot is at (6, 0.5) with Z -0.4. The two rails sit at local Z 0 and 0.8, so this
        // centers the pair on the vehicle centerline.
        ps.translate(6.0f, 0.5f, -0.4f);
        // Rotating by -launcherAngle about Z lifts the rail's far end (local -X, toward the cab)
        // as the angle grows; at angle 0 the rail lies flat along the deck.
        ps.mulPose(Axis.ZP.rotationDegrees(-launcherAngle));

        // Main rail rectangular tube structure
        float railLength = 10.0f;
        // railLength is 10, so every rail box runs from local X -10 to 0 and the pivot is at the
        // rail's rear end.
        float railHalfW = 0.12f;
        
        // Rail side 1 - structural tube
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, 0.08f, -railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.12f, -railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        // Each rail is a tube made of a top plate (Y 0.08 to 0.12) and a bottom plate (-0.12 to
        // -0.08), both 0.36 wide, joined by a 0.06 web at the rail's center Z.
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.08f, -0.03f, railLength, 0.16f, 0.06f, iron, light);
        
        // Rail 2 (parallel)
        float rail2Offset = 0.8f;
        // The second rail repeats the first, shifted 0.8 along local Z.
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, 0.08f, rail2Offset - railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.12f, rail2Offset - railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.08f, rail2Offset - 0.03f, railLength, 0.16f, 0.06f, iron, light);

        // Cross-braces between rails
        for (int i = 0; i < 7; i++) {
            // Seven braces every 1.5 from local X -0.5 to -9.5. Each spans the gap between the
            // rails' plate edges, from Z 0.18 to 0.62.
            float cx = -0.5f - i * 1.5f;
            VehicleGeometryHelper.renderBox(ps, vc, cx, -0.06f, railHalfW + 0.06f, 0.08f, 0.06f, rail2Offset - (railHalfW+0.06f)*2, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx + 0.08f, -0.08f, 0.2f, 0.12f, 0.04f, 0.04f, darkGray, light);
        }

        // Rail guide rails (inner grooves for missile)
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f - railLength + 0.1f, 0.122f, -railHalfW + 0.02f,
            railLength - 0.1f, 0.02f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f - railLength + 0.1f, 0.122f, rail2Offset + railHalfW - 0.06f,
            railLength - 0.1f, 0.02f, 0.04f, darkGray, light);

        // === MISSILE CLAMPS (3 pairs, side guides) ===
        for (int i = 0; i < 3; i++) {
            // Three clamp frames at local X -1.5, -4.5 and -7.5. Each frame has two uprights 1.34
            // high from the rail bottom, a top beam across them, feet, and black pads facing
            // inward.
            float clampX = -1.5f - i * 3.0f;
            float clampW = 0.15f;
            float clampH = 1.1f;
            // clampGap 1.3 sets the right upright, which spans Z 1.22 to 1.3, while the left
            // upright stays at -0.25 to -0.17. The top beam is clampGap + 0.25 long, so it reaches
            // from the left upright's outer face to the right one's.
            float clampGap = rail2Offset + 0.5f;
            
            // Left clamp
            VehicleGeometryHelper.renderBox(ps, vc, clampX, -0.12f, -0.25f,
                clampW, clampH + 0.24f, 0.08f, iron, light);
            // Right clamp  
            VehicleGeometryHelper.renderBox(ps, vc, clampX, -0.12f, clampGap - 0.08f,
                clampW, clampH + 0.24f, 0.08f, iron, light);
            // Clamp feet
            VehicleGeometryHelper.renderBox(ps, vc, clampX - 0.04f, -0.12f, -0.3f,
                clampW + 0.08f, 0.06f, 0.18f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, clampX - 0.04f, -0.12f, clampGap - 0.13f,
                clampW + 0.08f, 0.06f, 0.18f, iron, light);
            // Clamp top beam
            VehicleGeometryHelper.renderBox(ps, vc, clampX, -0.12f + clampH + 0.24f, -0.25f,
                clampW, 0.06f, clampGap + 0.25f, iron, light);
            // Clamp pads
            VehicleGeometryHelper.renderBox(ps, vc, clampX + 0.02f, 0.20f, -0.165f,
                clampW - 0.04f, 0.55f, 0.04f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, clampX + 0.02f, 0.20f, clampGap - 0.065f,
                clampW - 0.04f, 0.55f, 0.04f, black, light);
            // Clamp bolt
            ps.pushPose(); ps.translate(clampX + clampW/2, 0.12f + clampH + 0.062f, clampGap/2 - 0.1f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.03f, iron, light);
            ps.popPose();
        }

        // === PIVOT BRACKET ===
        ps.pushPose(); ps.translate(0.1f, 0f, -0.4f);
        // Pivot bosses outside both rails at local Z -0.4 and 1.0, close to the rotation point.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.25f, darkGray, light);
        ps.popPose();
        ps.pushPose(); ps.translate(0.1f, 0f, rail2Offset + 0.2f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.25f, darkGray, light);
        ps.popPose();

        // === REAR STABILIZER ===
        VehicleGeometryHelper.renderBox(ps, vc, 0.15f, -0.15f, -0.35f, 0.20f, 0.35f, rail2Offset + 0.5f, iron, light);
        // Stabilizer pads
        VehicleGeometryHelper.renderBox(ps, vc, 0.15f, -0.1f, -0.30f, 0.02f, 0.25f, rail2Offset + 0.4f, black, light);

        // === SIDE RAILINGS ALONG THE LAUNCH RAIL ===
        // First side posts
        for (int i = 0; i < 5; i++) {
            // Five posts every 2.0 from local X -0.5 to -8.5. The cable box runs from -9.0 to -0.5
            // at Y 0.35, just under the posts' 0.38 tops.
            float postX = -0.5f - i * 2.0f;
            ps.pushPose(); ps.translate(postX, -0.12f, -0.5f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.5f, iron, light);
            ps.popPose();
        }
        // Cable connecting the posts
        VehicleGeometryHelper.renderBox(ps, vc, -9.0f, 0.35f, -0.52f, 8.5f, 0.02f, 0.02f, iron, light);
        
        // Second side posts
        for (int i = 0; i < 5; i++) {
            float postX = -0.5f - i * 2.0f;
            ps.pushPose(); ps.translate(postX, -0.12f, rail2Offset + 0.3f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.5f, iron, light);
            ps.popPose();
        }
        VehicleGeometryHelper.renderBox(ps, vc, -9.0f, 0.35f, rail2Offset + 0.28f, 8.5f, 0.02f, 0.02f, iron, light);

        // === MISSILE ON RAIL ===
        if (missileLoaded) {
            // Drawn inside the tilted frame so that the missile rises with the rail. Nothing is
            // drawn when no missile is loaded.
            renderMissileOnRail(ps, vc, light, green, darkGray, iron, black);
        }

        // Closes the tilt. renderHydraulics and the parts drawn after it work in untilted model
        // space and compute the rail's position from the angle themselves.
        ps.popPose(); // end angled assembly
    }



    /**
     * Builds the missile from segments placed end to end along X. The offsets show each segment
     * running toward -X from its start point for its length: the nose starts at -0.5 and ends at
     * -0.8, where the next segment starts, and so on down to the exhaust at -8.58. The radii also
     * chain from one segment to the next: 0.02, 0.12, 0.22, 0.33, 0.42 and 0.5.
     */
    private void renderMissileOnRail(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite green, TextureAtlasSprite darkGray,
                                      TextureAtlasSprite iron, TextureAtlasSprite black) {

        float missileRadius = 0.5F;  // Missile radius
        // Matches the top of the rail plates, 0.08 + 0.04.
        float railY = 0.12F;         // Top of rails (Y)
        // The midpoint between the rails at local Z 0 and 0.8.
        float railCenterZ = 0.4F;    // Center between rails (Z)

        // Missile position (aligned between rails)
        float missileY = railY + missileRadius + 0.02F;

        // The missile axis sits at 0.12 + 0.5 + 0.02 = 0.64, so the 0.5-radius body clears the
        // rail tops by 0.02.
        ps.pushPose();
        float missileStartX = -9.5F;  // Position on game model
        // The start point is 0.5 in from the rail's far end at -10.
        ps.translate(missileStartX, missileY, railCenterZ);
        // Turning 180 degrees about Y reverses X, and reverses Z about the rail center. Segments
        // that run toward -X in the missile's own frame therefore run toward +X along the rail,
        // putting the nose near -9.0 and the exhaust near -0.9, inside the rail's -10 to 0 span.
        ps.mulPose(Axis.YP.rotationDegrees(180));

        // === MISSILE HEAD (conical nose) ===
        ps.pushPose();
        ps.translate(-0.5F, 0, 0);
        // Five tapered sections widen the nose from radius 0.02 to 0.5 over lengths 0.3, 0.35,
        // 0.35, 0.4 and 0.6, covering -0.5 to -2.5.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.02F, 0.12F, 0.3F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-0.8F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.12F, 0.22F, 0.35F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-1.15F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.22F, 0.33F, 0.35F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-1.5F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.33F, 0.42F, 0.4F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-1.9F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.42F, missileRadius, 0.6F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-2.5F, 0, 0);
        // An iron band 0.02 proud of the body and 0.1 long fills the joint from -2.5 to -2.6.
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.1F, iron, light);
        ps.popPose();

        // === MISSILE BODY ===
        ps.pushPose();
        ps.translate(-2.6F, 0, 0);
        // The main body has radius 0.5 and is 4.0 long, from -2.6 to -6.6.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, missileRadius, 4.0F, green, light);
        ps.popPose();

        // Body structural rings
        ps.pushPose();
        // The rings split the body into thirds: 4.0 / 3 ≈ 1.33, giving -3.92 and -5.24.
        ps.translate(-3.92F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.06F, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-5.24F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.06F, iron, light);
        ps.popPose();

        // === TRANSITION TO ENGINE ===
        ps.pushPose();
        ps.translate(-6.6F, 0, 0);
        // This value fills the same radius slot that missileRadius fills, so the tail narrows from
        // 0.5 to a radius of 0.45.
        float engineStartDia = 0.45F;  // Diameter at start of engine
        // The tail taper goes from 0.5 to 0.45 over 1.5, from -6.6 to -8.1, where engineX starts.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, missileRadius, engineStartDia, 1.5F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-6.6F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.06F, iron, light);
        ps.popPose();

        // === ENGINE SECTION ===
        float engineX = -8.1F;
        float engineLength = 0.5F;

        ps.pushPose();
        ps.translate(-8.08F, 0, 0);
        VehicleGeometryHelper.renderDiscX(ps, vc, 16, 0.44F, 0.15F, darkGray, light, true);
        ps.popPose();

        ps.pushPose();
        ps.translate(engineX, 0, 0);
        // The nozzle shell narrows from 0.45 to 0.32 over 0.5, from -8.1 to -8.6. The exhaust disc
        // at -8.58 sits near its end.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, engineStartDia, 0.32F, engineLength, darkGray, light);
        ps.popPose();

        // Engine cone/throat
        ps.pushPose();
        ps.translate(engineX, 0, 0);
        // A smaller black cone from the same start point forms the throat inside the shell,
        // narrowing from 0.15 to 0.10 over 0.45.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.15F, 0.10F, 0.45F, black, light);
        ps.popPose();

        // Engine exhaust disc
        ps.pushPose();
        ps.translate(-8.58F, 0, 0);
        VehicleGeometryHelper.renderDiscX(ps, vc, 16, 0.32F, 0.10F, darkGray, light, false);
        ps.popPose();

        // === ENGINE FINS (4 large stabilizing fins) ===
        float finStartX = -6.4F;
        // The fins root at radius 0.43, just inside the 0.5 body, and reach out to 1.13. Both
        // edges start at -6.4; the root is 0.6 long and the tip 0.4, so the trailing edge is
        // swept.
        float finInnerRadius = 0.42999998F;
        float finOuterRadius = finInnerRadius + 0.70F;
        float finThickness = 0.02F;
        float finLength = 0.6F;
        float finSweep = 0.4F;  // Length of the fin at its outer edge

        for (int i = 0; i < 4; i++) {
            ps.pushPose();
            // Rotating about X by 0, 90, 180 and 270 degrees places the same fin at four positions
            // around the missile axis.
            ps.mulPose(Axis.XP.rotationDegrees(i * 90));
            // Each fin is five single-sided quads added directly with this matrix: two faces plus
            // the front, back and outer edges. The root edge gets no quad because it lies inside
            // the body.
            Matrix4f fm = ps.last().pose();

            // Main fin plate (top surface)
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finInnerRadius, finThickness,
                finStartX - finLength, finInnerRadius, finThickness,
                finStartX - finSweep, finOuterRadius, finThickness,
                finStartX, finOuterRadius, finThickness,
                darkGray, light, 0, 0, 1);

            // Bottom surface
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finOuterRadius, -finThickness,
                finStartX - finSweep, finOuterRadius, -finThickness,
                finStartX - finLength, finInnerRadius, -finThickness,
                finStartX, finInnerRadius, -finThickness,
                darkGray, light, 0, 0, -1);

            // Front edge
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finInnerRadius, -finThickness,
                finStartX, finInnerRadius, finThickness,
                finStartX, finOuterRadius, finThickness,
                finStartX, finOuterRadius, -finThickness,
                darkGray, light, 1, 0, 0);

            // Back edge
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX - finLength, finInnerRadius, finThickness,
                finStartX - finLength, finInnerRadius, -finThickness,
                finStartX - finSweep, finOuterRadius, -finThickness,
                finStartX - finSweep, finOuterRadius, finThickness,
                darkGray, light, -0.7F, 0.7F, 0);

            // Outer edge
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finOuterRadius, -finThickness,
                finStartX, finOuterRadius, finThickness,
                finStartX - finSweep, finOuterRadius, finThickness,
                finStartX - finSweep, finOuterRadius, -finThickness,
                darkGray, light, 0, 1, 0);

            ps.popPose();
        }

        // Closes the missile frame, leaving the caller's tilted rail frame on top of the stack.
        ps.popPose();
    }

    /**
     * Places two pairs of cylinders between fixed deck points and points on the tilted rail. The
     * rail point comes from the same rotation the platform applies: a point d units along the rail
     * from the pivot (6, 0.5) lies at (6 - d·cos a, 0.5 + d·sin a).
     */
    private void renderHydraulics(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity,
                                   float pt, int light, TextureAtlasSprite copper,
                                   TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                   float launcherAngle) {
        float angleRad = (float) Math.toRadians(launcherAngle);

        // Hydraulic cylinders attach from chassis to launcher rail
        float baseX = 2.0F;           // On chassis
        float baseY = 0.3F;
        float railAttachDist = 3.0F;  // Distance up rail
        // For launcherAngle 45 and d = 3: topX = 6 - 2.121 = 3.879 and topY = 0.5 + 2.121 = 2.621.
        // At angle 0 the point is (3, 0.5).
        float topX = 6.0F - (float)Math.cos(angleRad) * railAttachDist;
        float topY = 0.5F + (float)Math.sin(angleRad) * railAttachDist;

        // Front pair of hydraulic cylinders
        float dx = topX - baseX;
        float dy = topY - baseY;
        // The length and direction run from the base to the rail point. At 45 degrees dx = 1.879
        // and dy = 2.321, so the cylinder is 2.986 long and atan2 gives 51.0 degrees.
        float cylLength = (float) Math.sqrt(dx * dx + dy * dy);
        // renderHydraulicCylinder draws toward -X from its mount, so adding 180 degrees turns that
        // -X direction onto the base-to-rail vector; 51.0 degrees becomes 231.0.
        float cylAngle = (float) Math.toDegrees(Math.atan2(dy, dx)) + 180;

        // Left front cylinder
        float leftZ = -0.5F;
        // The front pair shares one angle and one length and is offset to Z ±0.5, either side of
        // the rails.
        renderHydraulicCylinder(ps, vc, baseX, baseY, leftZ, cylAngle, cylLength, light,
                copper, iron, darkGray);

        // Right front cylinder
        float rightZ = 0.5F;
        renderHydraulicCylinder(ps, vc, baseX, baseY, rightZ, cylAngle, cylLength, light,
                copper, iron, darkGray);

        // Rear pair of hydraulic cylinders
        float baseX2 = baseX - 0.5F;
        // The rear pair's base is 0.5 further forward (X 1.5) and its rail point is 4.5 along the
        // rail; the two cylinders are spread a further 0.2 outward, to Z ±0.7.
        float topX2 = 6.0F - (float)Math.cos(angleRad) * (railAttachDist + 1.5F);
        float topY2 = 0.5F + (float)Math.sin(angleRad) * (railAttachDist + 1.5F);
        float dx2 = topX2 - baseX2;
        float dy2 = topY2 - baseY;
        float cylLength2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float cylAngle2 = (float) Math.toDegrees(Math.atan2(dy2, dx2)) + 180;

        renderHydraulicCylinder(ps, vc, baseX2, baseY, leftZ - 0.2F, cylAngle2, cylLength2, light,
                copper, iron, darkGray);
        renderHydraulicCylinder(ps, vc, baseX2, baseY, rightZ + 0.2F, cylAngle2, cylLength2, light,
                copper, iron, darkGray);

        // Hydraulic line tubes (copper wire connectors)
        float tubeY = 0.28F;
        // Four straight copper lines at Y 0.28 near the pump. They do not depend on the angle.
        VehicleGeometryHelper.renderBox(ps, vc, 1.2F, tubeY, leftZ - 0.25F,
                1.0F, 0.03F, 0.03F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.2F, tubeY, rightZ + 0.15F,
                1.0F, 0.03F, 0.03F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.8F, tubeY, leftZ - 0.45F,
                1.0F, 0.03F, 0.03F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.8F, tubeY, rightZ + 0.35F,
                1.0F, 0.03F, 0.03F, copper, light);

        // Hydraulic pump unit (on chassis)
        VehicleGeometryHelper.renderBox(ps, vc, baseX - 1.0F, 0.3F, -0.2F,
                0.4F, 0.2F, 0.4F, darkGray, light);
        // The pump cap sits on top of the pump box, which runs from Y 0.3 to 0.5.
        ps.pushPose();
        ps.translate(baseX - 0.8F, 0.5F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.1F, 0.12F, iron, light);
        ps.popPose();
    }

    /**
     * Draws one telescoping cylinder along local -X after rotating to the given angle. The first
     * 60% of the length is the fixed barrel and the rest is the rod, which starts where the barrel
     * ends. The end cap is centered on the tip at -length, and every part scales with length, so
     * the cylinder always reaches its rail point.
     */
    private void renderHydraulicCylinder(PoseStack ps, VertexConsumer vc, float baseX, float baseY,
                                          float z, float angle, float length, int light,
                                          TextureAtlasSprite copper, TextureAtlasSprite iron,
                                          TextureAtlasSprite darkGray) {
        ps.pushPose();
        ps.translate(baseX, baseY, z);
        // The rotation comes after the translate, so the cylinder pivots about its deck mount.
        ps.mulPose(Axis.ZP.rotationDegrees(angle));

        // Base mount
        VehicleGeometryHelper.renderBox(ps, vc, -0.06F, -0.06F, -0.06F, 0.12F, 0.12F, 0.12F, iron, light);

        // Outer cylinder tube
        float outerDia = 0.08F;
        float innerDia = 0.055F;
        // For a length of 2.986 the barrel is 1.792 and the rod 1.194, and the cap is centered at
        // -2.986.
        float fixedLength = length * 0.6F;
        float slidingLength = length - fixedLength;

        // Fixed part (larger, copper colored)
        ps.pushPose();
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, outerDia, fixedLength, copper, light);
        ps.popPose();

        // Inner sliding rod
        ps.pushPose();
        ps.translate(-fixedLength, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, innerDia, slidingLength, copper, light);
        ps.popPose();

        // Piston rod end cap
        VehicleGeometryHelper.renderBox(ps, vc, -length - 0.04F, -0.05F, -0.05F,
                0.08F, 0.1F, 0.1F, iron, light);

        // Seal ring
        ps.pushPose();
        // The seal ring straddles the barrel-to-rod joint, starting 0.02 back toward the mount.
        ps.translate(-fixedLength + 0.02F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.09F, 0.04F, darkGray, light);
        ps.popPose();

        ps.popPose();
    }

    /**
     * Draws four outrigger legs at X 7 and 0, Z ±1.6. The third value in each row is the side
     * sign: -1 extends the leg toward -Z and +1 toward +Z. renderStabilizerDetails uses the same X
     * and Z values for the static parts at these mounts.
     */
    private void renderStabilizers(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity,
                                    float pt, int light, TextureAtlasSprite iron,
                                    TextureAtlasSprite darkGray, TextureAtlasSprite copper,
                                    float stabProgress) {
        // 4 corner stabilizers
        float[][] positions = {
            {7.0F, -1.6F, -1.0F},  // Front left
            {7.0F, 1.6F, 1.0F},    // Front right
            {0.0F, -1.6F, -1.0F},  // Rear left
            {0.0F, 1.6F, 1.0F}     // Rear right
        };

        for (float[] pos : positions) {
            float sx = pos[0];
            float sz = pos[1];
            float zDir = pos[2];

            renderSingleStabilizer(ps, vc, sx, sz, zDir, stabProgress, light, iron, darkGray, copper);
        }
    }

    /**
     * Draws one leg in the mount's frame at (sx, -0.5, sz): a fixed 0.8 section, then a copper
     * slide whose length grows with progress, then the foot at the slide's end. All of it tilts
     * together about X by progress × 23 degrees.
     */
    private void renderSingleStabilizer(PoseStack ps, VertexConsumer vc, float sx, float sz,
                                         float zDir, float progress, int light,
                                         TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                         TextureAtlasSprite copper) {
        ps.pushPose();
        // The hinge is at Y -0.5, the same height as the wheel centers and rail bottoms.
        ps.translate(sx, -0.5F, sz);

        // Mount bracket (attached to chassis)
        VehicleGeometryHelper.renderBox(ps, vc, -0.1F, 0, -0.1F, 0.2F, 0.08F, 0.2F, iron, light);

        // Hinge point and pivot arm
        // Rotate down when deploying: at 23 degrees the fully extended 1.4 reach drops the 0.55
        // from the hinge (Y -0.5) to the ground under the wheels (Y -1.05).
        float armAngle = progress * 23;

        ps.pushPose();
        // Left and right legs tilt with opposite signs, so both swing down toward the ground rather
        // than the same way.
        ps.mulPose(zDir < 0 ? Axis.XP.rotationDegrees(-armAngle) : Axis.XP.rotationDegrees(armAngle));

        // Fixed outer leg section
        float legLength = 0.8F;
        ps.pushPose();
        // On the -Z side the fixed section starts at -0.8 and runs back to the hinge; on the +Z
        // side it starts at the hinge. Either way it covers the 0.8 next to the mount.
        ps.translate(0, 0, zDir > 0 ? 0 : -legLength);
        if (zDir < 0) {
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06F, legLength, iron, light);
        } else {
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06F, legLength, iron, light);
        }
        ps.popPose();

        // Sliding inner section
        float slideExtension = progress * 0.6F;
        // The slide is progress × 0.6 long: 0 when stowed, 0.3 at half and 0.6 when deployed. On
        // the -Z side its start moves outward as it grows, so it always ends at -0.8, against the
        // fixed section.
        float slideStartZ = zDir > 0 ? legLength : -legLength - slideExtension;
        ps.pushPose();
        ps.translate(0, 0, slideStartZ);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04F, slideExtension, copper, light);
        ps.popPose();

        // Foot pad (large stabilizing foot)
        float footZ = zDir > 0 ? legLength + slideExtension : -legLength - slideExtension;
        // The foot follows the slide's far end. At progress 1 it is 1.4 from the hinge; at
        // progress 0 it sits at the end of the fixed section, 0.8 out.
        float footSize = 0.5F;

        // Foot plate
        VehicleGeometryHelper.renderBox(ps, vc, -footSize/2, -0.02F, footZ - footSize/2,
                footSize, 0.04F, footSize, iron, light);

        // Foot pad detail
        VehicleGeometryHelper.renderBox(ps, vc, -0.2F, -0.02F, footZ - 0.1F,
                0.4F, 0.06F, 0.04F, darkGray, light);
        // The two dark bars cross at the foot center, each 0.4 long, one along X and one along Z.
        VehicleGeometryHelper.renderBox(ps, vc, -0.02F, -0.02F, footZ - 0.2F,
                0.04F, 0.06F, 0.4F, darkGray, light);

        // Hydraulic actuator
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, 0.04F, zDir > 0 ? 0.1F : -0.3F,
                0.02F, 0.02F, 0.2F, copper, light);

        // The first pop ends the tilt and the second ends the mount translate.
        ps.popPose();
        ps.popPose();
    }

    /**
     * Cached hull details. The method reads neither the entity nor the partial tick, so it can be
     * captured once in ensureCacheBuilt.
     */
    private void renderDetails(PoseStack ps, VertexConsumer vc, ScudLauncherEntity e, float pt, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper,
            TextureAtlasSprite yellow, TextureAtlasSprite red, TextureAtlasSprite white,
            TextureAtlasSprite orange) {
        // Support legs
        ps.pushPose(); ps.translate(-8.1F, -0.45F, -0.6F);
        // Short posts at the front, at X -8.1 and Z ±0.6, with a wider one at the rear center, X
        // 8.15.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04F, 0.1F, -0.02F, 0.08F, 0.04F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-8.1F, -0.45F, 0.6F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04F, 0.1F, -0.02F, 0.08F, 0.04F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(8.15F, -0.45F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05F, 0.1F, iron, light);
        ps.popPose();

        // Hazard stripes front (8)
        for (int i = 0; i < 8; i++) {
            // The front bumper face gets 8 stripes, each 4.3 / 8 = 0.5375 wide, from Z -2.15 to
            // 2.15: yellow on even indices and black on odd.
            float z = -2.15F + i * (4.3F / 8);
            TextureAtlasSprite stripe = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, -8.17F, -0.49F, z, 0.01F, 0.18F, 4.3F / 8, stripe, light);
        }
        // Hazard stripes rear (6)
        for (int i = 0; i < 6; i++) {
            // The rear gets 6 stripes, each 2.8 / 6 ≈ 0.467 wide, from -1.4 to 1.4, alternating
            // the same way.
            float z = -1.4F + i * 2.8F / 6;
            TextureAtlasSprite stripe = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, 8.125F, -0.49F, z, 0.01F, 0.18F, 2.8F / 6, stripe, light);
        }

        // White plates front and rear
        VehicleGeometryHelper.renderBox(ps, vc, -8.16F, -0.25F, -0.2F, 0.01F, 0.12F, 0.4F, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.12F, -0.25F, -0.15F, 0.01F, 0.12F, 0.3F, white, light);

        // Wheel assemblies left
        ps.pushPose(); ps.translate(-1.0F, 0.4F, -1.65F);
        // A spare wheel made of a hub, two rims 0.1 apart and a tire set back 0.05 between them.
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1F, 0.12F, darkGray, light); // Hub
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light); // Rim
        ps.translate(0, 0, 0.1F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light); // Rim
        ps.translate(0, 0, -0.05F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.16F, 0.06F, black, light); // Tire
        ps.popPose();

        // Wheel assemblies right
        ps.pushPose(); ps.translate(-1.0F, 0.4F, 1.53F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1F, 0.12F, darkGray, light);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light);
        ps.translate(0, 0, 0.1F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light);
        ps.translate(0, 0, -0.05F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.16F, 0.06F, black, light);
        ps.popPose();

        // Ladder
        float lx = -0.5F, lz = -1.52F;
        // A ladder on the narrow left side at X -0.5: two stiles 0.32 apart rising 1.1 from Y
        // -0.5, and three rungs at -0.4, -0.15 and 0.1.
        VehicleGeometryHelper.renderBox(ps, vc, lx - 0.02F, -0.5F, lz - 0.03F, 0.04F, 1.1F, 0.03F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, lx + 0.3F, -0.5F, lz - 0.03F, 0.04F, 1.1F, 0.03F, iron, light);
        for (int i = 0; i < 3; i++) {
            float ry = -0.4F + i * 0.25F;
            VehicleGeometryHelper.renderBox(ps, vc, lx + 0.02F, ry, lz - 0.015F, 0.28F, 0.03F, 0.03F, iron, light);
        }

        // Tie-down hooks
        for (int i = 0; i < 8; i++) {
            // Hooks every 2.0 from X -7. Those at -7, -5 and -3, ahead of -2, use the front half
            // width 2.25; from -1 on they use the rear half width 1.5. Each hook is pulled
            // slightly in from the edge.
            float hx = -7.0F + i * 2.0F, hz1 = hx < -2 ? -2.25F : -1.5F, hz2 = hx < -2 ? 2.25F : 1.5F;
            ps.pushPose(); ps.translate(hx, 0.34F, hz1 + 0.02F);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.01F, 0.04F, iron, light);
            ps.popPose();
            ps.pushPose(); ps.translate(hx, 0.34F, hz2 - 0.04F);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.01F, 0.04F, iron, light);
            ps.popPose();
        }

        // Marker lights front
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.85F - 0.03F, 0.4F, -2.23F, 0.04F, 0.06F, 0.06F, 255, 165, 0, 200, light);
        // Amber front markers at Z -2.23 and 2.17, each 0.06 wide, so both end 0.02 inside the
        // front half width.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.85F - 0.03F, 0.4F, 2.17F, 0.04F, 0.06F, 0.06F, 255, 165, 0, 200, light);
        // Marker lights rear
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.42000002F, -1.45F, 0.04F, 0.1F, 0.08F, 255, 0, 0, 220, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.42000002F, 1.37F, 0.04F, 0.1F, 0.08F, 255, 0, 0, 220, light);

        // Front brackets
        float by = 0.35000002F;
        // Four brackets on the front face at Z -1.2, -0.5, 0.44 and 1.14. Allowing for their 0.06
        // width they form mirrored pairs.
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, -1.2F, 0.04F, 0.04F, 0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, -0.5F, 0.04F, 0.04F, 0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, 0.44F, 0.04F, 0.04F, 0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, 1.14F, 0.04F, 0.04F, 0.06F, darkGray, light);

        ps.pushPose(); ps.translate(-8.06F, 1.1F, -1.95F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.08F, 0.1F, darkGray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06F, 0.02F, black, light);
        ps.popPose();

        // Fire extinguishers
        ps.pushPose(); ps.translate(-6.0F, 0.6F, -2.33F);
        // A red body 0.3 tall, with a thinner iron rod 0.36 tall from the same base that shows
        // 0.06 above it.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.3F, red, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.015F, 0.36F, iron, light); // Nozzle
        ps.popPose();
        ps.pushPose(); ps.translate(3.0F, 0.6F, 1.54F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.3F, red, light);
        ps.popPose();

        // Grab handrail
        VehicleGeometryHelper.renderBox(ps, vc, -3.0F, 0.32000002F, -1.54F, 1.2F, 0.03F, 0.03F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.0F, 0.26000002F, -1.54F, 0.02F, 0.12F, 0.04F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5F, 0.35000002F, -1.54F, 0.8F, 0.025F, 0.025F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5F, 0.32000002F, -1.55F, 0.02F, 0.1F, 0.05F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.8F, 0.30F, -1.51F, 0.06F, 0.06F, 0.04F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.0F, 0.30F, -1.51F, 0.06F, 0.06F, 0.04F, iron, light);

        // TEL hydraulic rams — boom area
        ps.pushPose(); ps.translate(-4.5F, 0.5F, 2.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.05F, 1.5F, darkGray, light); // Boom
        ps.popPose();
        ps.pushPose(); ps.translate(-4.5F, 0.65F, 2.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04F, 1.2F, darkGray, light); // Upper arm
        ps.popPose();
        ps.pushPose(); ps.translate(-4.5F, 0.5F, 2.3F);
        ps.mulPose(Axis.ZP.rotationDegrees(-10));
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.055F, 0.15F, iron, light); // Hydraulic ram
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -4.52F, 0.45000002F, 2.26F, 0.04F, 0.3F, 0.04F, black, light); // Cable

        // Side tanks
        ps.pushPose(); ps.translate(-0.5F, -0.4F, -1.8F);
        // A gray drum 1.5 long with iron bands at both ends; the second band is reached by moving
        // -1.5, the drum's length.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.3F, 1.5F, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        ps.translate(-1.5F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.5F, -0.4F, 1.5F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.3F, 1.5F, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        ps.translate(-1.5F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        ps.popPose();

        // Tank straps
        for (int i = 0; i < 2; i++) {
            // Two straps per tank, at X -0.3 and -1.1.
            float sx = -0.3F - i * 0.8F;
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.45F, -1.8F - 0.02F, 0.06F, 0.65F, 0.04F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.45F, 1.5F + 0.28F, 0.06F, 0.65F, 0.04F, iron, light);
        }
        // Strap pins
        ps.pushPose(); ps.translate(-0.2F, -0.099999994F, -1.8F - 0.02F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04F, 0.03F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.2F, -0.099999994F, 1.8F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04F, 0.03F, iron, light);
        ps.popPose();

        // Axle assembly
        ps.pushPose(); ps.translate(3.0F, -0.65F, -0.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.1F, 0.8F, gray, light);
        ps.popPose();
        ps.pushPose(); ps.translate(3.0F, -0.65F, 0.1F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.1F, 0.8F, gray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 3.0F, -0.68F, -0.35F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.3F, -0.68F, -0.35F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0F, -0.68F, 0.07F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.3F, -0.68F, 0.07F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.5F, 0.34F, -0.5F, 0.1F, 0.1F, 1.0F, iron, light);

        // Electronics panel
        VehicleGeometryHelper.renderBox(ps, vc, -5.0F, -0.6F, -0.4F, 0.5F, 0.25F, 0.8F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.95F, -0.35F, -0.1F, 0.04F, 0.04F, 0.04F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.95F, -0.35F, 0.2F, 0.04F, 0.04F, 0.04F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.0F, -0.48F, -0.61F, 0.2F, 0.12F, 0.15F, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, 2.5F, 0.31F, 1.3F, 0.15F, 0.1F, 0.12F, darkGray, light);

        // Convoy lighting
        ps.pushPose(); ps.translate(5.0F, 0.45000002F, -1.55F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.12F, 0.1F, darkGray, light); // Spotlight housing
        ps.popPose();
        // Amber lights on the rear face at Z -1.4 and 1.36, each 0.04 wide, so they mirror each
        // other.
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.28F, -1.4F, 0.02F, 0.04F, 0.04F, 255, 100, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.28F, 1.36F, 0.02F, 0.04F, 0.04F, 255, 100, 0, 180, light);

        // Recovery points
        VehicleGeometryHelper.renderBox(ps, vc, -7.5F, -0.6F, -2.4F, 0.4F, 0.04F, 0.2F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.5F, -0.6F, 2.2F, 0.4F, 0.04F, 0.2F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.6F, 0.70000005F, -2.29F, 0.04F, 0.5F, 0.04F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.6F, 0.70000005F, 2.0F + 0.25F, 0.04F, 0.5F, 0.04F, iron, light);

        // Poles with orange flags
        ps.pushPose(); ps.translate(-8.1F, -0.3F, -2.25F);
        // Thin poles at the front corners, each with a small orange flag 0.3 up.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008F, 0.4F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.01F, 0.3F, -0.01F, 0.12F, 0.08F, 0.01F, orange, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-8.1F, -0.3F, 2.25F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008F, 0.4F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.01F, 0.3F, -0.01F, 0.12F, 0.08F, 0.01F, orange, light);
        ps.popPose();
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  LAUNCH PAD / CONTROL PANEL — cabinets with the fire button, abort button,
    //  status LEDs, switch, and warning stripes.
    // ═════════════════════════════════════════════════════════════════════════
    private void renderLaunchPad(PoseStack ps, VertexConsumer vc,
                                  ScudLauncherEntity entity, float pt, int light,
                                  TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                  TextureAtlasSprite black, TextureAtlasSprite red,
                                  TextureAtlasSprite green, TextureAtlasSprite yellow,
                                  int launchSeq) {
        // ── MAIN PANEL / CABINET ──────────────────────────────────────────
        float panelX = 7.0f, panelY = 0.3f, panelZ = -1.4f;
        // The main cabinet stands on the hull top at the rear, spanning X 7 to 7.7, Z -1.4 to -0.9
        // and Y 0.3 to 1.3.
        float panelW = 0.7f, panelH = 1.0f, panelD = 0.5f;
        VehicleGeometryHelper.renderBox(ps, vc, panelX, panelY, panelZ,
            panelW, panelH, panelD, iron, light);

        // Warning stripes at top of panel (alternating yellow/black)
        for (int s = 0; s < 4; s++) {
            // Four equal stripes 0.175 wide cover the 0.7 cabinet width on its top.
            float stripeW = panelW / 4;
            TextureAtlasSprite stripeTex = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, panelX + s * stripeW, panelY + panelH, panelZ,
                stripeW, 0.04f, panelD, stripeTex, light);
        }

        // Warning band on panel front
        for (int s = 0; s < 3; s++) {
            // Three stripes about 0.233 wide form a band 0.6 up the cabinet's -Z face, 0.02 proud
            // of it.
            float stripeW = panelW / 3;
            TextureAtlasSprite stripeTex = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, panelX + s * stripeW, panelY + 0.6f, panelZ - 0.02f,
                stripeW, 0.08f, 0.02f, stripeTex, light);
        }

        // Side panel detail strip
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.03f, panelY + 0.1f, panelZ + 0.04f,
            0.03f, panelH - 0.15f, panelD - 0.08f, darkGray, light);

        // ── BIG RED FIRE BUTTON ───────────────────────────────────────────
        float btnX = panelX + panelW / 2;
        // The button stands on the striped top: the panel top at 1.3 plus the 0.04 stripe
        // thickness gives 1.34.
        float btnY = panelY + panelH + 0.04f;
        float btnZ = panelZ + panelD / 2;
        float btnR = 0.18f;
        float btnH = 0.12f;
        // The button press scales with the entity's fire button progress: 1.0 lowers the cap by
        // 0.08 of its 0.12 height.
        float btnPress = entity.getFireButtonProgress() * 0.08f;

        // Button base (metal housing)
        ps.pushPose();
        ps.translate(btnX, btnY, btnZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, btnR + 0.03f, 0.04f, iron, light);
        ps.popPose();

        // Red button cap, lowered while pressed
        ps.pushPose();
        // The cap starts on top of the 0.04 housing and is lowered by btnPress.
        ps.translate(btnX, btnY + 0.04f - btnPress, btnZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, btnR, btnH, red, light);
        // Flat top
        Matrix4f btnTop = ps.last().pose();
        // The cylinder's top is closed with a fan of 16 triangles from the center to each rim
        // segment. (i + 1) % 16 wraps the last triangle back to vertex 0.
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = VehicleGeometryHelper.cos(i, 16) * btnR, z1 = VehicleGeometryHelper.sin(i, 16) * btnR;
            float x2 = VehicleGeometryHelper.cos(j, 16) * btnR, z2 = VehicleGeometryHelper.sin(j, 16) * btnR;
            VehicleGeometryHelper.addTri(vc, btnTop, 0f, btnH, 0f, x1, btnH, z1, x2, btnH, z2,
                red, light, 0, 1, 0);
        }
        ps.popPose();

        // Top face of the button housing
        ps.pushPose();
        ps.translate(btnX, btnY, btnZ);
        float hR = btnR + 0.03f; Matrix4f hM = ps.last().pose();
        // The same fan closes the housing top, at its 0.04 height and the larger radius btnR +
        // 0.03.
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = VehicleGeometryHelper.cos(i, 16) * hR, z1 = VehicleGeometryHelper.sin(i, 16) * hR;
            float x2 = VehicleGeometryHelper.cos(j, 16) * hR, z2 = VehicleGeometryHelper.sin(j, 16) * hR;
            VehicleGeometryHelper.addTri(vc, hM, 0f, 0.04f, 0f, x1, 0.04f, z1, x2, 0.04f, z2,
                iron, light, 0, 1, 0);
        }
        ps.popPose();

        // Glow on top of the button, brighter once launchSeq reaches 2
        float glowSize = btnR * 0.7f;
        // A glow square 0.252 wide sits just above the cap's top and follows btnPress. Its alpha
        // rises from 200 to 255 once launchSeq reaches 2.
        VehicleGeometryHelper.renderGlowBox(ps, vc,
            btnX - glowSize, btnY + 0.04f + btnH - btnPress + 0.001f, btnZ - glowSize,
            glowSize * 2, 0.005f, glowSize * 2,
            255, 0, 0, launchSeq >= 2 ? 255 : 200, light);

        // ── STATUS LEDs (READY, TARGET, LOADED) ───────────────────────────
        boolean ready = launchSeq == 2;
        // The target and loaded states are read from the entity here, each frame, rather than
        // taken from the values gathered in render().
        boolean target = entity.isTargetSet();
        boolean armed = entity.isMissileLoaded();

        float ledY = panelY + 0.35f;
        float ledS = 0.06f;
        float ledSp = 0.12f;
        // The LEDs are on the cabinet's -X face, 0.12 apart and centered on its middle Z: at
        // -1.27, -1.15 and -1.03.
        float ledZStart = panelZ + panelD / 2 - ledSp;

        // READY LED: green when ready, red otherwise
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, ledY, ledZStart,
            0.015f, ledS, ledS, ready ? 0 : 255, ready ? 255 : 0, 0, 230, light);

        // TARGET LED: yellow when a target is set
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, ledY, ledZStart + ledSp,
            0.015f, ledS, ledS, target ? 255 : 40, target ? 200 : 40, 0, target ? 230 : 80, light);

        // LOADED LED: green when the missile is loaded
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, ledY, ledZStart + ledSp * 2,
            0.015f, ledS, ledS, armed ? 0 : 40, armed ? 255 : 40, 0, armed ? 230 : 80, light);

        // LED mounting plate
        for (int i = 0; i < 3; i++) {
            // Dark plates 0.04 below each LED, at the same spacing.
            VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.045f, ledY - 0.04f, ledZStart + i * ledSp,
                0.01f, 0.03f, ledS, black, light);
        }

        // ── ROCKER SWITCH ─────────────────────────────────────────────────
        float swX = panelX - 0.04f;
        float swY = panelY + 0.2f;
        float swZ = panelZ + panelD / 2 - 0.02f;
        // Switch base
        VehicleGeometryHelper.renderBox(ps, vc, swX, swY, swZ, 0.01f, 0.04f, 0.04f, black, light);
        // Switch toggle
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.035f, panelY + 0.18f, panelZ + panelD / 2 - 0.04f,
            0.01f, 0.08f, 0.08f, darkGray, light);

        // ── CONDUIT PIPE from the panel down to the chassis ───────────────
        VehicleGeometryHelper.renderBox(ps, vc, panelX + panelW / 2 - 0.02f, -0.35f, panelZ + 0.15f,
            0.04f, panelY - (-0.5f) - 0.15f, 0.04f, black, light);

        // ── BOLT DETAILS at four corners of panel ──────────────────────────
        float boltR = 0.018f;
        // Bolts near the four base corners, 0.06 in from one side and 0.08 in from the other on
        // each axis.
        float[][] boltPos = {{panelX + 0.06f, panelY + 0.03f, panelZ + 0.06f},
                             {panelX + panelW - 0.08f, panelY + 0.03f, panelZ + 0.06f},
                             {panelX + 0.06f, panelY + 0.03f, panelZ + panelD - 0.08f},
                             {panelX + panelW - 0.08f, panelY + 0.03f, panelZ + panelD - 0.08f}};
        for (float[] bp : boltPos) {
            ps.pushPose();
            ps.translate(bp[0], bp[1], bp[2]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, boltR, 0.025f, iron, light);
            ps.popPose();
        }

        // ── SECOND PANEL — smaller cabinet ────────────────────────────────
        float p2X = panelX, p2Y = panelY, p2Z = 0.9f;
        // The second cabinet shares the first one's X and Y and sits at Z 0.9 to 1.35, on the
        // other side of the rail.
        float p2W = 0.6f, p2H = 0.8f, p2D = 0.45f;
        VehicleGeometryHelper.renderBox(ps, vc, p2X, p2Y, p2Z, p2W, p2H, p2D, iron, light);

        // Warning stripe
        for (int s = 0; s < 3; s++) {
            float sw = p2W / 3;
            TextureAtlasSprite st = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, p2X + s * sw, p2Y + p2H, p2Z, sw, 0.04f, p2D, st, light);
        }

        // Side panel detail
        VehicleGeometryHelper.renderBox(ps, vc, p2X - 0.025f, p2Y + 0.08f, p2Z + 0.04f,
            0.025f, p2H - 0.12f, p2D - 0.08f, darkGray, light);

        // Emergency abort button on second panel (big yellow)
        float abR = 0.08f;
        float abX = p2X - 0.035f;
        float abY = p2Y + 0.45f;
        float abZ = p2Z + p2D / 2;
        // An iron plate 0.16 square with a 0.12 yellow glow in front of it, both centered on the
        // cabinet's middle Z and 0.45 up.
        VehicleGeometryHelper.renderBox(ps, vc, abX, abY - abR, abZ - abR, 0.02f, abR * 2f, abR * 2f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, p2X - 0.05f, abY - 0.06f, abZ - 0.06f,
            0.025f, 0.12f, 0.12f, 255, 255, 0, 220, light);

        // Side vents (on second panel)
        for (int v = 0; v < 4; v++) {
            // Four vent slats 0.04 apart, starting 0.12 up.
            VehicleGeometryHelper.renderBox(ps, vc, p2X - 0.028f, p2Y + 0.12f + v * 0.04f, p2Z + 0.06f,
                0.008f, 0.025f, p2D - 0.12f, black, light);
        }

        // Cable conduit
        VehicleGeometryHelper.renderBox(ps, vc, p2X + p2W / 2 - 0.02f, -0.35f, p2Z + 0.15f,
            0.04f, p2Y - (-0.5f) - 0.15f, 0.04f, black, light);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  CHASSIS REINFORCEMENTS
    // ═════════════════════════════════════════════════════════════════════════
    private void renderChassisReinforcements(PoseStack ps, VertexConsumer vc, int light,
                                              TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                              TextureAtlasSprite gray) {
        // ty is the rail bottom (-0.5). Most parts here are measured from it; ty + 0.15 is the
        // rail top.
        float ty = -0.5f;
        float inset = 0.6f;

        // ── SIDE SKIRT ARMOR — angled steel panels hugging the hull top ──
        // Left side
        Matrix4f m = ps.last().pose();
        // Seven panels 2.0 long from X -7 to 7. Each is one slanted quad running from Z ∓0.5 at
        // the bottom to ∓0.3 at the top, with no thickness.
        for (int f = 0; f < 7; f++) {
            float sx = -7.0f + f * 2.0f;
            float ex = sx + 2.0f;
            // Angled armor panel
            VehicleGeometryHelper.addQuad(vc, m,
                sx, ty + 0.04f, -inset + 0.1f,
                sx + 0.03f, ty + 0.04f, -inset + 0.1f,
                ex + 0.03f, ty + 0.15f - 0.04f, -inset + 0.3f,
                ex, ty + 0.15f - 0.04f, -inset + 0.3f, iron, light, 0, 0, -1);
            // Right side
            VehicleGeometryHelper.addQuad(vc, m,
                sx, ty + 0.04f, inset - 0.1f,
                sx + 0.03f, ty + 0.04f, inset - 0.1f,
                ex + 0.03f, ty + 0.15f - 0.04f, inset - 0.3f,
                ex, ty + 0.15f - 0.04f, inset - 0.3f, iron, light, 0, 0, 1);
        }

        // ── STEEL GUARD RAILS — horizontal bars along the top edge ───────
        for (int side = 0; side < 2; side++) {
            // The left bar starts at -0.675 and the right one at 0.66. At 0.015 thick, each bar
            // lies against the outer face of its rail.
            float sz = (side == 0) ? -inset - 0.075f : inset + 0.06f;
            float guardW = 15.8f;
            float guardY = ty + 0.15f;
            // Top guard bar
            VehicleGeometryHelper.renderBox(ps, vc, -7.9f, guardY - 0.01f, sz,
                guardW, 0.015f, 0.015f, gray, light);
            // Lower guard rail
            VehicleGeometryHelper.renderBox(ps, vc, -7.9f, ty + 0.005f, sz,
                guardW, 0.015f, 0.015f, gray, light);
        }

        // ── FENDERS / MUD FLAPS ──────────────────────────────────────────
        // Left fender
        VehicleGeometryHelper.renderBox(ps, vc, -7.5f, ty + 0.04f, -inset - 0.08f,
            0.15f, 0.06f, 0.01f, iron, light);
        // Right fender
        VehicleGeometryHelper.renderBox(ps, vc, 7.3f, ty + 0.04f, inset + 0.07f,
            0.15f, 0.06f, 0.01f, iron, light);

        // ── IDLER / SPROCKET HOUSINGS under the chassis ──────────────────
        float[] idlerX = {-6.5f, -4.5f, 4.0f, 6.0f};
        // Housings at the four axle X values, between the rails.
        for (float ix : idlerX) {
            // Left side
            VehicleGeometryHelper.renderBox(ps, vc, ix - 0.04f, ty - 0.08f, -inset + 0.02f,
                0.08f, 0.08f, 0.06f, darkGray, light);
            // Right side
            VehicleGeometryHelper.renderBox(ps, vc, ix - 0.04f, ty - 0.08f, inset - 0.08f,
                0.08f, 0.08f, 0.06f, darkGray, light);
        }

        // ── AXLE HOUSINGS under the chassis ──────────────────────────────
        // First axle housing
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.65f, -0.15f, 0.35f, 0.15f, 0.3f, darkGray, light);
        // Axle bolts
        for (int b = 0; b < 4; b++) {
            // Four bolts in a 2 × 2 grid: b % 2 picks X -0.45 or -0.2, and b / 2 picks Z -0.1 or
            // 0.1.
            float bx = -0.45f + (b % 2) * 0.25f;
            float bz = -0.1f + (b / 2) * 0.2f;
            ps.pushPose();
            ps.translate(bx, -0.65999997f, bz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.02f, iron, light);
            ps.popPose();
        }
        // Second axle housing
        VehicleGeometryHelper.renderBox(ps, vc, -5.5f, -0.7f, -0.2f, 0.6f, 0.2f, 0.4f, darkGray, light);
        ps.pushPose();
        ps.translate(-5.2f, -0.72f, 0.0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, iron, light);
        ps.popPose();

        // ── HYDRAULIC LINES — thin tubes under the chassis ──────────────
        // Line running across the chassis
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, -0.55f, -1.55f,
            0.02f, 0.02f, 3.1f, iron, light);
        // Line running lengthwise
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, -0.53f, -0.1f,
            2.6f, 0.02f, 0.02f, iron, light);
        // Hydraulic pump junction
        VehicleGeometryHelper.renderBox(ps, vc, -7.0f, -0.58f, -0.2f,
            0.15f, 0.1f, 0.15f, darkGray, light);

        // ── TOP DECK STRIPS ──────────────────────────────────────────────
        // Reinforcement strips along the rail tops
        VehicleGeometryHelper.renderBox(ps, vc, -7.5f, ty + 0.15f + 0.01f, -inset + 0.05f,
            15.0f, 0.015f, 0.015f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.5f, ty + 0.15f + 0.01f, inset - 0.065f,
            15.0f, 0.015f, 0.015f, darkGray, light);
        // Long strip along the left edge
        VehicleGeometryHelper.renderBox(ps, vc, -7.7f, ty + 0.15f + 0.025f, -inset - 0.04f,
            15.4f, 0.02f, 0.035f, darkGray, light);

        // ── BOLT ROW along the left skirt edge ──────────────────────────
        for (int b = 0; b < 10; b++) {
            // Ten bolts 1.5 apart from X -7.5 to 6.0 along the left rail top.
            float bx = -7.5f + b * 1.5f;
            VehicleGeometryHelper.renderBox(ps, vc, bx, ty + 0.15f, -inset - 0.05f,
                0.04f, 0.05f, 0.06f, iron, light);
        }
    }

    /**
     * Static cab dressing, cached with the chassis. It uses fixed cab numbers instead of
     * renderCabin's parameters: sx -7.8 is the cab front, topY 2.3 the roof and ±1.15 the cab
     * centers. Moving the cabs means updating these values too. Nothing here moves with the doors.
     */
    private void renderCabExteriorDetails(PoseStack ps, VertexConsumer vc, int light,
                                          TextureAtlasSprite greenPainted, TextureAtlasSprite ironTex,
                                          TextureAtlasSprite gray, TextureAtlasSprite black,
                                          TextureAtlasSprite white, TextureAtlasSprite red,
                                          TextureAtlasSprite copper) {
        float sx = -7.8f;
        float topY = 2.3f;
        float lz = -1.15f;
        float rz = 1.15f;
        // ── Roof fittings ──
        VehicleGeometryHelper.renderBox(ps, vc, sx + 0.8f, topY + 0.06f, lz - 0.2f, 0.5f, 0.03f, 0.4f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, sx + 1.0f, topY + 0.09f, lz - 0.05f, 0.1f, 0.025f, 0.1f, ironTex, light);
        VehicleGeometryHelper.renderBox(ps, vc, sx + 1.3f, topY + 0.06f, lz - 0.18f, 0.04f, 0.02f, 0.36f, ironTex, light);
        VehicleGeometryHelper.renderBox(ps, vc, sx + 0.8f, topY + 0.06f, rz - 0.2f, 0.5f, 0.03f, 0.4f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, sx + 1.0f, topY + 0.09f, rz - 0.05f, 0.1f, 0.025f, 0.1f, ironTex, light);
        // ── Marker lights ──
        for (int side = 0; side < 2; side++) {
            // For each cab the lights go on its outer wall: center minus 0.9 for the left cab,
            // plus 0.9 for the right.
            float z = side == 0 ? lz : rz;
            float lightZ = side == 0 ? z - 0.9f : z + 0.9f;
            for (int i = 0; i < 3; i++) {
                // Three lights per side, at 0.4, 1.1 and 1.8 behind the cab front, on the roof
                // line.
                float lx = sx + 0.4f + i * 0.7f;
                VehicleGeometryHelper.renderGlowBox(ps, vc, lx, topY + 0.06f, lightZ - 0.02f, 0.06f, 0.04f, 0.04f,
                        255, 165, 0, 160, light);
            }
        }
        // ── Horn ──
        ps.pushPose();
        // The horn sits near the left cab's inner wall (-1.15 + 0.9 = -0.25), 0.1 further toward
        // -Z.
        ps.translate(sx + 0.3f, topY + 0.09f, lz + 0.9f - 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.05f, black, light);
        ps.popPose();
        // ── Cab side panels (detail lines) ──
        for (int side = 0; side < 2; side++) {
            float z = side == 0 ? lz : rz;
            float halfW = 0.9f;
            // Horizontal trim lines along the top edges of the cab
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.02f, topY - 0.02f, z - halfW - 0.02f, 2.54f, 0.02f, 0.02f,
                    gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.02f, topY - 0.02f, z + halfW, 2.54f, 0.02f, 0.02f, gray,
                    light);
        }
        // ── Small black fittings low on the cab sides ──
        for (int side = 0; side < 2; side++) {
            float z = side == 0 ? lz : rz;
            float halfW = 0.9f;
            float flapH = 0.3f;
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.1f, flapH, z - halfW - 0.005f, 0.03f, 0.03f, 0.01f, black,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 2.5f - 0.15f, flapH, z + halfW - 0.005f, 0.03f, 0.03f, 0.01f,
                    black, light);
        }
        // ── Step ──
        VehicleGeometryHelper.renderBox(ps, vc, sx + 2.5f - 0.15f, 0.4f, lz + 0.9f + 0.01f, 0.12f, 0.12f, 0.08f, white,
                light);
        ps.pushPose();
        ps.translate(sx + 2.5f - 0.09f, 0.52f, lz + 0.9f + 0.05f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, gray, light);
        ps.popPose();
        // ── Front grille ──
        for (int side = 0; side < 2; side++) {
            // Each cab front gets a grille: posts 0.54 apart (0.6 of 0.9), starting 0.27 to the -Z
            // side of the cab center, with four black slats 0.06 apart between them.
            float z = side == 0 ? lz : rz;
            float grillePanelW = 0.9f;
            // Grille frame posts
            float gs = z - grillePanelW * 0.3f;
            float gw = grillePanelW * 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.08f, 0.38f, gs - 0.02f, 0.03f, 0.30f, 0.02f, ironTex, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.08f, 0.38f, gs + gw, 0.03f, 0.30f, 0.02f, ironTex, light);
            for (int g = 0; g < 4; g++) {
                float gy = 0.38f + 0.04f + g * 0.06f;
                VehicleGeometryHelper.renderBox(ps, vc, sx - 0.06f, gy, gs + 0.01f, 0.02f, 0.03f, gw - 0.02f, black,
                        light);
            }
        }
        // ── White side markings ──
        for (int side = 0; side < 2; side++) {
            float bz = side == 0 ? lz : rz;
            float ebz = 0.9f;
            // Both 0.01-thick markings lie on the outer wall plane, 1.4 behind the cab front and
            // 0.9 above the hull. The right marking starts 0.01 inward so that it ends on the wall
            // line.
            float ez = side == 0 ? bz - ebz : bz + ebz - 0.01f;
            VehicleGeometryHelper.renderBox(ps, vc, sx + 1.4f, 0.3f + 0.6f, ez, 0.6f, 0.15f, 0.01f, white, light);
        }
        // Side indicator lights
        for (int side = 0; side < 2; side++) {
            float bz = side == 0 ? lz : rz;
            float ebz = 0.9f;
            float tz = side == 0 ? bz - ebz - 0.01f : bz + ebz;
            VehicleGeometryHelper.renderGlowBox(ps, vc, sx + 0.9f, 0.3f + 0.25f, tz, 0.08f, 0.04f, 0.01f, 255, 165, 0,
                    180, light);
        }
        // ── Vertical rails beside the cab ──
        for (int side = 0; side < 2; side++) {
            float bz = side == 0 ? lz : rz;
            float ebz = 0.9f;
            // A grab rail stands just outside each cab's outer wall, rising 0.8 from Y 0.45, with
            // brackets at both ends.
            float wz = side == 0 ? bz - ebz - 0.06f : bz + ebz + 0.02f;
            // Rail
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.3f, 0.45000002f, wz, 0.03f, 0.8f, 0.03f, ironTex, light);
            // Upper and lower brackets
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.25f, 1.2f, wz - 0.01f, 0.1f, 0.04f, 0.05f, ironTex, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.25f, 0.45000002f, wz - 0.01f, 0.1f, 0.04f, 0.05f, ironTex,
                    light);
        }
    }

    // ─── Launcher Enhancements ────────────────────────────────────────────────

    private void renderLauncherDetails(PoseStack ps, VertexConsumer vc, int light,
                                       TextureAtlasSprite ironTex, TextureAtlasSprite gray,
                                       TextureAtlasSprite black, TextureAtlasSprite copper,
                                       TextureAtlasSprite yellow, TextureAtlasSprite red,
                                       TextureAtlasSprite white, float angle) {
        // ── Pivot bracket ──
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.32000002f, -0.3f, 0.2f, 0.12f, 0.15f, gray, light);
        ps.pushPose();
        ps.translate(5.3f, 0.38f, -0.3f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.03f, 0.15f, ironTex, light);
        ps.popPose();
        // ── Turntable bearing ──
        for (int b = 0; b < 24; b++) {
            // 24 small blocks every 15 degrees on a circle of radius 1.22 around the turntable
            // center (6, 0), just inside the bearing face's 1.25 radius.
            float ba = (float)(b * Math.PI * 2 / 24);
            float bx = 6.0f + (float)Math.cos(ba) * 1.22f;
            float bz = (float)Math.sin(ba) * 1.22f;
            VehicleGeometryHelper.renderBox(ps, vc, bx - 0.015f, 0.42000002f, bz - 0.015f, 0.03f, 0.04f, 0.03f,
                    ironTex, light);
        }
        // ── Hydraulic cylinders (only at low launcher angles) ──
        if (angle < 5.0f) {
            // This block and its pin appear only while the launcher angle is below 5 degrees.
            // Because of this dependence on the angle the method is drawn live in render();
            // caching it would freeze the block in one state.
            VehicleGeometryHelper.renderBox(ps, vc, -2.0f, 0.34f, -0.15f, 0.2f, 0.25f, 0.3f, ironTex, light);
            ps.pushPose();
            ps.translate(-1.9f, 0.45000002f, 0.0f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.03f, 0.12f, ironTex, light);
            ps.popPose();
        }
        // ── Range guide ──
        ps.pushPose();
        ps.translate(6.0f, 0.50f, -0.7f);
        // A quarter arc (0 to π/2) of radius 0.5 about the pivot (6, 0.5), matching the rail's
        // swing range.
        VehicleGeometryHelper.renderArcX(ps, vc, 12, 0.50f, 0, (float)(Math.PI / 2), -0.02f, 0.02f, ironTex, light);
        ps.popPose();
        for (int deg = 0; deg <= 90; deg += 15) {
            float rad = (float)Math.toRadians(deg);
            // Ticks every 15 degrees from 0 to 90, seven in all. They use the same (6 - cos, 0.5 +
            // sin) mapping as the hydraulic rail points, so each tick marks the rail's direction
            // at that angle; 45 degrees puts a tick at (5.611, 0.889).
            float dx = 6.0f - (float)Math.cos(rad) * 0.55f;
            float dy = 0.50f + (float)Math.sin(rad) * 0.55f;
            VehicleGeometryHelper.renderBox(ps, vc, dx - 0.005f, dy - 0.005f, -0.72f, 0.01f, 0.01f, 0.02f, white,
                    light);
        }
        // ── Retracted launcher tube ──
        VehicleGeometryHelper.renderBox(ps, vc, 6.3f, 0.30f, -1.4f, 0.08f, 0.50f, 2.8f, ironTex, light);
        VehicleGeometryHelper.renderBox(ps, vc, 6.28f, 0.32000002f, -1.35f, 0.02f, 0.46f, 2.7f, black, light);
        // ── Transport locks ──
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34f, -1.45f, 0.5f, 0.30f, 0.40f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.75f, 0.60f, -1.47f, 0.08f, 0.04f, 0.02f, ironTex, light);
        // ── Hazard stripes ──
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.45000002f, -1.512f, 0.30f, 0.30f, 0.01f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.45000002f, 1.502f, 0.30f, 0.30f, 0.01f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.04f, 0.49f, -1.519f, 0.22f, 0.22f, 0.004f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.04f, 0.49f, 1.513f, 0.22f, 0.22f, 0.004f, red, light);
        // ── Launcher tube base ──
        VehicleGeometryHelper.renderBox(ps, vc, 5.9f, 0.45f, -0.65f, 0.08f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.9f, 0.45f, 0.63f, 0.08f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.85f, 0.35f, -0.6f, 0.06f, 0.06f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.85f, 0.35f, 0.55f, 0.06f, 0.06f, 0.06f, gray, light);
        // A bar spanning Z -0.57 to 0.57 between the two gray blocks.
        VehicleGeometryHelper.renderBox(ps, vc, 5.88f, 0.34f, -0.57f, 0.02f, 0.02f, 1.14f, black, light);
    }

    // ─── Wheel Details ────────────────────────────────────────────────────────

    private void renderWheelDetails(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite ironTex, TextureAtlasSprite gray,
                                    TextureAtlasSprite black, TextureAtlasSprite copper) {
        // For each axle this repeats renderWheels' wheelZ (1.75 front, 1.0 rear) and places the
        // springs, shackles, brake hoses and taps relative to the wheels.
        float[] axleXs = {-6.5f, -4.5f, 4.0f, 6.0f};
        for (int a = 0; a < axleXs.length; a++) {
            float ax = axleXs[a];
            boolean isFront = a < 2;
            float width = isFront ? 2.25f : 1.5f;
            float wheelZ = width - 0.4f - 0.10f;

            // ── Leaf springs ──
            // Two leaf springs per axle (left and right), connecting to the axle beam
            VehicleGeometryHelper.renderBox(ps, vc, ax + 0.15f, -0.55f, -wheelZ - 0.05f, 0.10f, 0.12f, 0.10f, ironTex,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, ax + 0.15f, -0.55f, wheelZ - 0.05f, 0.10f, 0.12f, 0.10f, ironTex,
                    light);
            // Spring shackle eyes
            ps.pushPose();
            // A shackle eye with a thinner pin, twice as long, drawn from the same point.
            ps.translate(ax - 0.15f, -0.40f, -wheelZ + 0.10f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.10f, ironTex, light);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.015f, 0.20f, ironTex, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(ax - 0.15f, -0.40f, wheelZ - 0.20f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.10f, ironTex, light);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.015f, 0.20f, ironTex, light);
            ps.popPose();

            // ── Shock absorber ──
            if (a == 2 || a == 3) {
                // Only the two rear axles, indices 2 and 3, get this centered shock mount.
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.12f, -0.62f, -0.12f, 0.24f, 0.12f, 0.24f, gray, light);
                ps.pushPose();
                ps.translate(ax, -0.56f, 0.0f);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.10f, 0.03f, ironTex, light);
                ps.popPose();
            }

            // ── Brake lines ──
            // Brake hose from frame to wheel (left side)
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, -0.52f, -wheelZ + 0.02f, 0.02f, 0.02f, 0.04f, black,
                    light);
            // Brake hose (right side)
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, -0.52f, wheelZ - 0.06f, 0.02f, 0.02f, 0.04f, black,
                    light);

            // ── Air pressure taps ──
            ps.pushPose();
            // The taps sit at Z ±0.6, the rail centers, at the height where the wheel strut quads
            // end.
            ps.translate(ax, -0.01999998f, -0.6f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.01f, 0.02f, copper, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(ax, -0.01999998f, 0.6f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.01f, 0.02f, copper, light);
            ps.popPose();
        }

        // ── Chassis rails ──
        float rTop = -0.31f;
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, rTop, -0.55f, 12.5f, 0.015f, 0.015f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, rTop, 0.535f, 12.5f, 0.015f, 0.015f, copper, light);
        // Cross members
        for (float ax : axleXs) {
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.008f, rTop, -0.55f, 0.015f, 0.015f, 0.15f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.008f, rTop, 0.4f, 0.015f, 0.015f, 0.15f, copper, light);
        }

        // ── Fuel tank ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.5f, -0.45f, -0.55f, 0.20f, 0.15f, 0.15f, ironTex, light);
        ps.pushPose();
        ps.translate(-4.4f, -0.38f, -0.56f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.05f, 0.03f, ironTex, light);
        ps.popPose();

        // ── Outrigger shocks ──
        for (int a = 0; a < axleXs.length; a++) {
            float ax = axleXs[a];
            boolean isFront = a < 2;
            float width = isFront ? 2.25f : 1.5f;
            float wheelZ = width - 0.4f - 0.10f;
            ps.pushPose();
            // Small fittings just outside each wheel's outer face, placed the same way as the lug
            // nuts in renderWheels.
            ps.translate(ax, -0.33499998f, -wheelZ - 0.4f - 0.03f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.008f, 0.03f, ironTex, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(ax, -0.33499998f, wheelZ + 0.4f + 0.005f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.008f, 0.03f, ironTex, light);
            ps.popPose();
        }
    }

    // ─── Outrigger / Stabilizer Details ───────────────────────────────────────

    private void renderStabilizerDetails(PoseStack ps, VertexConsumer vc, int light,
                                         TextureAtlasSprite ironTex, TextureAtlasSprite gray,
                                         TextureAtlasSprite copper, TextureAtlasSprite black,
                                         TextureAtlasSprite yellow) {
        // The same four mounts as renderStabilizers (X 7 and 0, Z ±1.6). These parts do not move
        // with progress, so they are stored in the cached mesh.
        float[][] outPos = {
            {7.0f, -1.60f}, {7.0f, 1.60f},
            {0.0f, -1.60f}, {0.0f, 1.60f}
        };
        for (int o = 0; o < outPos.length; o++) {
            float ox = outPos[o][0];
            float oz = outPos[o][1];
            // ── Telescoping arm ──
            VehicleGeometryHelper.renderBox(ps, vc, ox - 0.15f, -0.48f, oz - 0.08f, 0.10f, 0.06f, 0.16f, ironTex,
                    light);
            ps.pushPose();
            ps.translate(ox - 0.10f, -0.45f, oz);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.015f, 0.06f, ironTex, light);
            ps.popPose();
            // ── Actuator motor ──
            VehicleGeometryHelper.renderBox(ps, vc, ox + 0.05f, -0.49f, oz - 0.05f, 0.08f, 0.08f, 0.10f, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, ox + 0.07f, -0.41f, oz - 0.02f, 0.04f, 0.03f, 0.04f, ironTex,
                    light);
            // ── Deployment plate ──
            VehicleGeometryHelper.renderBox(ps, vc, ox - 0.20f, -0.51f, oz - 0.12f, 0.40f, 0.01f, 0.24f, yellow,
                    light);
            // ── Ball joint ──
            VehicleGeometryHelper.renderBox(ps, vc, ox - 0.04f, -0.38f, oz - 0.04f, 0.08f, 0.04f, 0.08f, gray, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ox - 0.02f, -0.38f, oz - 0.02f, 0.04f, 0.04f, 0.04f, 200, 255,
                    200, 100, light);
            // ── Support rings ──
            for (int r = 0; r < 3; r++) {
                // Three copper rings stacked downward from Y -0.52, each 0.04 lower and 0.005
                // wider than the one above.
                float ry = -0.52f - r * 0.04f;
                float rw = 0.07f + r * 0.005f;
                ps.pushPose();
                ps.translate(ox, ry, oz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, rw, 0.03f, copper, light);
                ps.popPose();
            }
        }
        // ── Hydraulic pump module ──
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.31f, -0.15f, 0.25f, 0.12f, 0.30f, ironTex, light);
        // Hydraulic hose ports on pump
        for (int h = 0; h < 4; h++) {
            // Four ports 0.08 apart, from Z -0.10 to 0.14, on the pump's -X face.
            float hz = -0.10f + h * 0.08f;
            ps.pushPose();
            ps.translate(3.0f, 0.37f, hz);
            VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.02f, 0.04f, copper, light);
            ps.popPose();
        }
        // ── Warning lights on outriggers ──
        for (int o = 0; o < outPos.length; o++) {
            float ox = outPos[o][0];
            float oz = outPos[o][1];
            // A green light above each mount, at Y -0.35.
            VehicleGeometryHelper.renderGlowBox(ps, vc, ox - 0.02f, -0.35f, oz - 0.02f, 0.04f, 0.03f, 0.04f, 0, 200, 0,
                    150, light);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // HULL STOWAGE — small details around the main body
    // ══════════════════════════════════════════════════════════════════

    private void renderHullStowage(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite green,
            TextureAtlasSprite oak, TextureAtlasSprite copper,
            TextureAtlasSprite gray) {
        // ── Fuel cans along left side hull (front and back) ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.34f, -1.75f, 1.0f, 0.35f, 0.25f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.5f, 0.65f, -1.77f, 0.08f, 0.04f, 0.03f, iron, light);
        // metal handle bar
        VehicleGeometryHelper.renderBox(ps, vc, -3.95f, 0.68f, -1.74f, 0.9f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 0.34f, -1.75f, 0.8f, 0.3f, 0.25f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.2f, 0.60f, -1.77f, 0.08f, 0.04f, 0.03f, iron, light);

        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.34f, 1.50f, 1.0f, 0.35f, 0.25f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.5f, 0.65f, 1.74f, 0.08f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 0.34f, 1.50f, 0.8f, 0.30f, 0.25f, green, light);

        // ── Exhaust pipe (left rear side) ──
        ps.pushPose();
        ps.translate(-3.5f, 0.72f, -1.62f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.8f, darkGray, light);
        ps.popPose();
        // matching pipe on the other side
        ps.pushPose();
        ps.translate(-3.5f, 0.72f, 1.56f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.8f, darkGray, light);
        ps.popPose();
        // exhaust outlets
        VehicleGeometryHelper.renderBox(ps, vc, -3.3f, 0.69f, -1.70f, 0.04f, 0.08f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.9f, 0.69f, -1.70f, 0.04f, 0.08f, 0.04f, black, light);

        // ── Crowbar and tool rack on right side ──
        float trx = 4.5f;
        float trz = 1.51f;
        // A tool rack at X 4.5 on the right rear side: a base bar 1.5 long with end posts at 4.5
        // and 5.96, and the crowbar and its handle laid along it.
        VehicleGeometryHelper.renderBox(ps, vc, trx, 0.32000002f, trz, 1.5f, 0.04f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, trx, 0.32000002f, trz, 0.04f, 0.20f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, trx + 1.46f, 0.32000002f, trz, 0.04f, 0.20f, 0.08f, iron, light);
        // crowbar on hooks
        VehicleGeometryHelper.renderBox(ps, vc, trx + 0.1f, 0.36f, trz + 0.01f, 1.3f, 0.02f, 0.02f, iron, light);
        // handle
        VehicleGeometryHelper.renderBox(ps, vc, trx + 0.2f, 0.40f, trz + 0.04f, 0.9f, 0.02f, 0.02f, oak, light);
        // hook
        VehicleGeometryHelper.renderBox(ps, vc, trx + 0.55f, 0.38f, trz + 0.03f, 0.02f, 0.08f, 0.04f, iron, light);

        // ── Toolbox 1 (front right side under hull edge) ──
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.34f, -1.62f, 0.20f, 0.35f, 0.12f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.03f, 0.69f, -1.60f, 0.14f, 0.04f, 0.04f, iron, light);
        // latches
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.45000002f, -1.64f, 0.20f, 0.04f, 0.02f, black, light);

        // ── Toolbox 2 (front right side lower) ──
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.34f, 1.50f, 0.20f, 0.35f, 0.12f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.03f, 0.69f, 1.52f, 0.14f, 0.04f, 0.04f, iron, light);

        // ── Wooden crate near rear ──
        VehicleGeometryHelper.renderBox(ps, vc, 1.5f, 0.34f, -1.7f, 0.6f, 0.25f, 0.3f, oak, light);
        // crate binding
        VehicleGeometryHelper.renderBox(ps, vc, 1.48f, 0.59000003f, -1.72f, 0.64f, 0.03f, 0.34f, oak, light);
        // crate handles
        VehicleGeometryHelper.renderBox(ps, vc, 1.75f, 0.50f, -1.72f, 0.1f, 0.08f, 0.02f, iron, light);

        // ── Spare wheel mount (rear left) ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.5f, 0.34f, 1.35f, 0.15f, 0.08f, 0.15f, iron, light);
        ps.pushPose();
        ps.translate(-5.43f, 0.42000002f, 1.425f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.03f, 0.15f, iron, light);
        ps.popPose();

        // ── Jack under chassis ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.58f, -0.1f, 0.4f, 0.08f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.8f, -0.60f, -0.05f, 0.6f, 0.02f, 0.02f, iron, light);

        // ── Ammo storage lockers (rear) ──
        VehicleGeometryHelper.renderBox(ps, vc, 6.5f, 0.34f, -1.45f, 0.20f, 0.10f, 0.12f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, 6.5f, 0.34f, 1.33f, 0.20f, 0.10f, 0.12f, black, light);

        // ── Fire extinguisher ──
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, 0.32000002f, -0.3f, 0.1f, 0.15f, 0.6f, iron, light);
        ps.pushPose();
        ps.translate(-5.95f, 0.40f, 0.0f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.08f, 0.15f, black, light);
        ps.popPose();
    }

    // ══════════════════════════════════════════════════════════════════
    // DRIVETRAIN DETAILS
    // ══════════════════════════════════════════════════════════════════

    private void renderDrivetrainDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite copper,
            TextureAtlasSprite gray) {
        // ── Transmission housing under cab ──
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, -0.62f, 0.30f, 0.30f, 0.10f, 0.12f, darkGray, light);
        // gear rings
        ps.pushPose();
        // A gear tube 0.6 long running from X -5.0 toward -5.6.
        ps.translate(-5.0f, -0.65f, 0.36f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.08f, 0.6f, gray, light);
        ps.popPose();

        // ── Drive shaft (from transmission to differential) ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, -0.63f, 0.34f, 2.0f, 0.04f, 0.04f, darkGray, light);

        // ── Differential housing ──
        ps.pushPose();
        ps.translate(-2.4f, -0.65f, 0.36f);
        // A differential drum 0.8 long, from X -2.4 to -3.2, with a cap at each end. The second
        // cap is reached by moving -0.8, the drum's length.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.10f, 0.8f, gray, light);
        // axle caps
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.04f, iron, light);
        ps.translate(-0.8f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.04f, iron, light);
        ps.popPose();

        // ── Exhaust pipe detail (small joints) ──
        VehicleGeometryHelper.renderBox(ps, vc, -2.4499998f, -0.56f, 0.25f, 0.9f, 0.02f, 0.22f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.3000002f, -0.67f, 0.32f, 0.04f, 0.10f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.8000002f, -0.67f, 0.32f, 0.04f, 0.10f, 0.04f, iron, light);
        // mufflers
        VehicleGeometryHelper.renderBox(ps, vc, -2.3000002f, -0.57f, 0.33f, 0.04f, 0.04f, 0.02f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.8000002f, -0.57f, 0.33f, 0.04f, 0.04f, 0.02f, black, light);

        // ── Radiator and cooling fan ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, -0.40f, -0.2f, 0.08f, 0.50f, 0.40f, darkGray, light);
        // radiator fins
        for (int i = 0; i < 8; i++) {
            // Eight fins 0.06 apart starting at Y -0.36, covering the radiator face.
            float fy = -0.36f + i * 0.06f;
            VehicleGeometryHelper.renderBox(ps, vc, -5.42f, fy, -0.18f, 0.04f, 0.03f, 0.36f, iron, light);
        }
        // fan blades
        VehicleGeometryHelper.renderBox(ps, vc, -5.3599997f, 0.100000024f, -0.05f, 0.4f, 0.04f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3599997f, -0.40f, 0.05f, 0.4f, 0.04f, 0.04f, black, light);
        // fan shroud
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, -0.40f, 0.25f, 0.06f, 0.25f, 0.15f, darkGray, light);

        // ── Air tank / compressor ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, -0.30f, 0.35f, 0.30f, 0.02f, 0.02f, copper, light);
        ps.pushPose();
        ps.translate(-6.20f, -0.30f, -0.35f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.08f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -6.2200003f, -0.35f, -0.36f, 0.02f, 0.06f, 0.02f, copper, light);

        // ── Hydraulic cylinder (rear stabilizer support) ──
        ps.pushPose();
        ps.translate(-5.8f, -0.15f, -0.18f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.05f, 0.1f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-5.8f, -0.15f, -0.19f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.02f, darkGray, light);
        ps.popPose();

        // ── Steering shaft (center chassis) ──
        ps.pushPose();
        ps.translate(-6.5f, -0.45f, 0.15f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04f, 0.15f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.8f, -0.48f, -0.35f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.03f, 0.10f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.8f, -0.49f, -0.35f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.04f, 0.03f, darkGray, light);
        ps.popPose();

        // ── Fuel lines ──
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.48f, -0.5f, 0.02f, 0.02f, 0.15f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.48f, -0.5f, 4.5f, 0.02f, 0.02f, copper, light);

        // ── Ignition coils mount ──
        VehicleGeometryHelper.renderBox(ps, vc, 4.9f, -0.65f, -0.1f, 0.2f, 0.1f, 0.2f, darkGray, light);

        // ── Battery ──
        VehicleGeometryHelper.renderBox(ps, vc, -1.5f, -0.34f, -0.45f, 0.2f, 0.08f, 0.12f, iron, light);
        for (int i = 0; i < 4; i++) {
            // Four terminals 0.04 apart on the battery top, at Y -0.26 (the 0.08-high box starts
            // at -0.34).
            float vx = -1.45f + i * 0.04f;
            ps.pushPose();
            ps.translate(vx, -0.26f, -0.39f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.012f, 0.03f, copper, light);
            ps.popPose();
        }

        // ── Tank turn mechanism ──
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, -0.72f, 0.15f, 0.04f, 0.04f, 0.04f, black, light);
        // drive chain guides
        VehicleGeometryHelper.renderBox(ps, vc, -5.1800003f, -0.70f, 0.19f, 0.02f, 0.02f, 0.20f, black, light);
    }

    // ══════════════════════════════════════════════════════════════════
    // LIGHTING DETAILS
    // ══════════════════════════════════════════════════════════════════

    private void renderLightingDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            TextureAtlasSprite black, TextureAtlasSprite red,
            TextureAtlasSprite white, TextureAtlasSprite yellow,
            TextureAtlasSprite copper) {
        // These values repeat the cab front X and the two cab centers.
        float cwx = -7.8f, cwz_l = -1.15f, cwz_r = 1.15f;
        float cwy = -0.58f;

        // ── Front headlights ──
        // inner headlight housing and lens
        VehicleGeometryHelper.renderGlowBox(ps, vc, cwx - 0.1f, cwy, -1.95f, 0.04f, 0.08f, 0.08f, 255, 255, 180, 140,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, cwx - 0.11f, cwy - 0.01f, -1.97f, 0.02f, 0.10f, 0.12f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, cwx - 0.1f, cwy, 1.87f, 0.04f, 0.08f, 0.08f, 255, 255, 180, 140,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, cwx - 0.11f, cwy - 0.01f, 1.85f, 0.02f, 0.10f, 0.12f, iron, light);

        // ── Side marker lights (orange) ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.9f, 0.35000002f, -2.26f, 0.06f, 0.04f, 0.01f, 255, 165, 0, 180,
                light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.9f, 0.35000002f, 2.25f, 0.06f, 0.04f, 0.01f, 255, 165, 0, 180,
                light);

        // ── Rear tail lights ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.9f, 0.35000002f, -1.51f, 0.06f, 0.04f, 0.01f, 255, 0, 0, 180,
                light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.9f, 0.35000002f, 1.5f, 0.06f, 0.04f, 0.01f, 255, 0, 0, 180,
                light);

        // ── Backup lights (white) ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.30f, -1.35f, 0.03f, 0.06f, 0.06f, 255, 255, 255, 160,
                light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.30f, 1.29f, 0.03f, 0.06f, 0.06f, 255, 255, 255, 160,
                light);

        // ── Brake lights (red) ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.18f, -1.45f, 0.03f, 0.06f, 0.06f, 255, 0, 0, 240, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.18f, 1.39f, 0.03f, 0.06f, 0.06f, 255, 0, 0, 240, light);

        // ── Reflectors ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.12f, -0.13f, -0.12f, 0.01f, 0.03f, 0.03f, 255, 255, 255, 150,
                light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.12f, -0.13f, 0.09f, 0.01f, 0.03f, 0.03f, 255, 255, 255, 150,
                light);

        // ── Turn signals (amber) ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.099999994f, -1.2f, 0.02f, 0.04f, 0.04f, 255, 165, 0, 130,
                light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.099999994f, 1.16f, 0.02f, 0.04f, 0.04f, 255, 165, 0, 130,
                light);

        // ── License plate light (dim) ──
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.060000002f, -1.40f, 0.015f, 0.03f, 0.03f, 100, 0, 0, 80,
                light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.060000002f, 1.37f, 0.015f, 0.03f, 0.03f, 100, 0, 0, 80,
                light);

        // ── Roof spotlight (absolute coords) ──
        ps.pushPose();
        // The spotlight stands on the left cab roof near its outer wall, at Z -1.15 - 0.9 + 0.3 =
        // -1.75.
        ps.translate(cwx + 0.5f, 2.3899999f, cwz_l - 0.9f + 0.30f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.04f, iron, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.12f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 0.01f, -0.04f, -0.04f, 0.01f, 0.08f, 0.08f, 200, 200, 200, 80,
                light);
        ps.popPose();

        // ── Spotlight control box (absolute coords) ──
        VehicleGeometryHelper.renderBox(ps, vc, cwx + 2.5f + 0.05f, 0.50f, -0.15f, 0.12f, 0.10f, 0.30f, darkGray,
                light);
        for (int i = 0; i < 8; i++) {
            // Eight copper ports 0.035 apart, alternating between two heights through i % 2.
            float portZ = -0.12f + i * 0.035f;
            VehicleGeometryHelper.renderBox(ps, vc, cwx + 2.5f + 0.04f, 0.52f + ((i % 2) * 0.04f), portZ, 0.01f, 0.02f,
                    0.02f, copper, light);
        }

        // ── Entry light ──
        VehicleGeometryHelper.renderBox(ps, vc, cwx + 0.35f, 0.80f, cwz_l + 0.9f - 0.08f, 0.08f, 0.12f, 0.06f,
                darkGray, light);

        // ── Emergency beacon (red) ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.5f, -0.34f, -0.68f, 0.08f, 0.08f, 0.08f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.48f, -0.26f, -0.66f, 0.04f, 0.04f, 0.04f, yellow, light);

        // ── Light bar wiring ──
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, -0.48f, 0.0f, 0.5f, 0.02f, 0.025f, copper, light);

        // ── Fog lights (at rear, under bumper) ──
        VehicleGeometryHelper.renderBox(ps, vc, 8.08f, -0.35f, 0.30f, 0.06f, 0.06f, 0.06f, black, light);
        // fog light fins
        for (int i = 0; i < 4; i++) {
            float pz = 0.32f + i * 0.01f;
            // Four fins 0.01 apart; odd indices step up by 0.015.
            VehicleGeometryHelper.renderBox(ps, vc, 8.14f, -0.32999998f + ((i % 2) * 0.015f), pz, 0.01f, 0.01f, 0.005f,
                    copper, light);
        }

        // ── Dash console details ──
        VehicleGeometryHelper.renderBox(ps, vc, 7.7f, 0.60f, -1.45f, 0.08f, 0.06f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.68f, 0.61f, -1.44f, 0.01f, 0.04f, 0.04f, 255, 255, 220, 120,
                light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.7f, 0.60f, 1.39f, 0.08f, 0.06f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.68f, 0.61f, 1.40f, 0.01f, 0.04f, 0.04f, 255, 255, 220, 120,
                light);
    }

    // === COMMUNICATIONS EQUIPMENT ===

    private void renderCommunicationsEquipment(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite copper, TextureAtlasSprite green, TextureAtlasSprite white) {
        // Main communications antenna on the cab roof
        ps.pushPose();
        // The main mast is built by stacking. Each translate moves up by the height of the piece
        // just drawn (0.06, 0.6, 0.04 and 0.8), so the pieces meet end to end and the tip cap sits
        // at 2.3 + 1.5 = 3.8.
        ps.translate(-6.8f, 2.3f, -1.85f);
        // Antenna mast base
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.06f, iron, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.035f, 0.03f, copper, light);
        // Extension rod
        ps.translate(0, 0.06f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.015f, 0.6f, iron, light);
        // Antenna insulator
        ps.translate(0, 0.6f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.04f, white, light);
        // Whip antenna
        ps.translate(0, 0.04f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.01f, 0.8f, iron, light);
        // Antenna tip cap
        ps.translate(0, 0.8f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.03f, iron, light);
        ps.popPose();

        // Secondary antenna on the other side of the cab roof (shorter)
        ps.pushPose();
        // A shorter mast on the other side, stacked the same way: 0.05, then 0.5, with its cap at
        // 2.85.
        ps.translate(-6.8f, 2.3f, 1.85f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.035f, 0.05f, iron, light);
        ps.translate(0, 0.05f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.012f, 0.5f, darkGray, light);
        ps.translate(0, 0.5f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.02f, 0.025f, iron, light);
        ps.popPose();

        // Antenna junction box and feed cable
        VehicleGeometryHelper.renderBox(ps, vc, -7.4f, 2.31f, -1.65f, 0.12f, 0.05f, 0.08f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.2799997f, 2.32f, -1.75f, 0.48f, 0.015f, 0.015f, black, light);

        // Radio set with connector sockets
        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.32000002f, -2.05f, 0.2f, 0.12f, 0.15f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.9899998f, 0.44f, -2.04f, 0.18f, 0.01f, 0.13f, iron, light);
        // Three sockets 0.06 apart on the radio's -Z face.
        for (int i = 0; i < 3; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, -3.96f + i * 0.06f, 0.36f, -2.06f, 0.03f, 0.03f, 0.02f, copper,
                    light);
        }

        // Intercom boxes on the hull sides and rear
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, 0.90000004f, -2.24f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3900003f, 0.95f, -2.245f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.37f, 0.91f, -2.245f, 0.02f, 0.02f, 0.01f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, 0.90000004f, 2.2f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3900003f, 0.95f, 2.235f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.0f, 0.8f, 1.45f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.01f, 0.85f, 1.485f, 0.06f, 0.06f, 0.01f, iron, light);

        // Roof-mounted dome antenna
        ps.pushPose();
        ps.translate(-6.5f, 2.31f, -0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.06f, 0.03f, white, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.05f, 0.02f, white, light);
        ps.popPose();

        // Cable conduits along the hull sides
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.45f, -2.17f, 10.0f, 0.04f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.41f, -2.16f, 10.0f, 0.01f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.45f, 2.11f, 10.0f, 0.04f, 0.06f, iron, light);
        // Conduit clamps
        for (int i = 0; i < 5; i++) {
            // Clamps every 2.0 from X -5 to 3 along both conduits.
            float cx = -5.0f + i * 2.0f;
            for (float sz : new float[]{-2.19f, 2.09f}) {
                VehicleGeometryHelper.renderBox(ps, vc, cx, -0.49f, sz, 0.02f, 0.08f, 0.02f, iron, light);
            }
        }

        // Signal equipment box with terminal strip
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.32000002f, -1.4f, 0.25f, 0.15f, 0.2f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.01f, 0.34f, -1.41f, 0.01f, 0.11f, 0.16f, darkGray, light);
        // Six terminals stacked 0.02 apart in height.
        for (int i = 0; i < 6; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, 5.0150003f, 0.36f + i * 0.02f, -1.36f, 0.01f, 0.01f, 0.01f, copper,
                    light);
        }

        // Rear junction box
        VehicleGeometryHelper.renderBox(ps, vc, 7.5f, 0.32000002f, -1.45f, 0.1f, 0.08f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.51f, 0.34f, -1.46f, 0.01f, 0.04f, 0.02f, black, light);
    }

    // === ABC (ATOMIC, BIOLOGICAL, CHEMICAL) PROTECTION SYSTEM ===

    private void renderABCProtectionSystem(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite green, TextureAtlasSprite yellow, TextureAtlasSprite white) {
        // Filter box on the left side
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, 0.32000002f, -2.1f, 0.35f, 0.3f, 0.3f, green, light);
        // Top plate
        VehicleGeometryHelper.renderBox(ps, vc, -5.1800003f, 0.62f, -2.08f, 0.31f, 0.02f, 0.26f, iron, light);
        // Vent slats on top
        for (int i = 0; i < 4; i++) {
            // Four slats 0.07 apart across the filter box top.
            VehicleGeometryHelper.renderBox(ps, vc, -5.15f + i * 0.07f, 0.64f, -2.05f, 0.04f, 0.01f, 0.2f, darkGray,
                    light);
        }

        // Filter housing (cylinder)
        ps.pushPose();
        ps.translate(-5.0299997f, 0.47000003f, -1.95f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1f, 0.2f, darkGray, light);
        ps.popPose();

        // Filter inlet
        VehicleGeometryHelper.renderBox(ps, vc, -5.21f, 0.4f, -2.13f, 0.02f, 0.08f, 0.15f, iron, light);
        // Filter outlet
        VehicleGeometryHelper.renderBox(ps, vc, -4.84f, 0.45000002f, -2.0f, 0.04f, 0.06f, 0.06f, iron, light);

        // Filter box on the right side
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, 0.32000002f, 1.8f, 0.35f, 0.3f, 0.3f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.1800003f, 0.62f, 1.8199999f, 0.31f, 0.02f, 0.26f, iron, light);
        ps.pushPose();
        ps.translate(-5.0299997f, 0.47000003f, 1.95f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1f, 0.2f, darkGray, light);
        ps.popPose();

        // Front detection sensor
        VehicleGeometryHelper.renderBox(ps, vc, -7.9f, 0.4f, -0.3f, 0.08f, 0.1f, 0.12f, white, light);
        // Sensor head
        VehicleGeometryHelper.renderBox(ps, vc, -7.95f, 0.42000002f, -0.27f, 0.05f, 0.06f, 0.06f, darkGray, light);
        // Sensor lens
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.94f, 0.49f, -0.26f, 0.03f, 0.03f, 0.03f, 220, 220, 50, 100,
                light);

        // Agent detection box on the cab side
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, 1.3f, -2.26f, 0.06f, 0.06f, 0.03f, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.49f, 1.31f, -2.265f, 0.04f, 0.04f, 0.01f, darkGray, light);

        // Decontamination equipment box with latches
        VehicleGeometryHelper.renderBox(ps, vc, 3.5f, 0.32000002f, 1.25f, 0.6f, 0.2f, 0.2f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.52f, 0.52f, 1.27f, 0.56f, 0.02f, 0.16f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.6f, 0.53000003f, 1.35f, 0.04f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.0f, 0.53000003f, 1.35f, 0.04f, 0.02f, 0.02f, iron, light);

        // Status indicator lights on both sides
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, 1.5f, -2.26f, 0.06f, 0.06f, 0.03f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -5.4449997f, 1.5050001f, -2.265f, 0.05f, 0.05f, 0.01f, 50, 200, 50,
                80, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, 1.5f, 2.23f, 0.06f, 0.06f, 0.03f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -5.4449997f, 1.5050001f, 2.235f, 0.05f, 0.05f, 0.01f, 50, 200, 50,
                80, light);

        // Air intake caps on both sides of the cab
        ps.pushPose();
        ps.translate(-7.2f, 1.9000001f, -2.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.08f, white, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-7.2f, 1.9000001f, 2.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.08f, white, light);
        ps.popPose();

        // Air duct with mounting bracket
        ps.pushPose();
        ps.translate(3.0f, 0.45000002f, -1.42f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.03f, 0.5f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.42000002f, -1.45f, 0.02f, 0.06f, 0.06f, iron, light);
    }

    // === MAINTENANCE ACCESSORIES ===

    private void renderMaintenanceAccessories(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite copper, TextureAtlasSprite yellow, TextureAtlasSprite red,
            TextureAtlasSprite white) {
        // Drain plugs under the hull
        ps.pushPose();
        ps.translate(-6.2f, -0.52f, 0.0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.02f, copper, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.5f, -0.52f, 0.0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.02f, 0.015f, copper, light);
        ps.popPose();

        // Grease fittings at each axle
        float[] axleXs = {-6.5f, -4.5f, 4.0f, 6.0f};
        // Fittings on the centerline under each of the four axles.
        for (float ax : axleXs) {
            ps.pushPose();
            ps.translate(ax, -0.515f, 0.0f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.01f, copper, light);
            ps.popPose();
        }
        for (float ax : axleXs) {
            // side takes the values -1 and +1, which mirrors each fitting to Z ±1.2.
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.2f;
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.01f, -0.3f, sz - 0.01f, 0.02f, 0.02f, 0.02f, copper,
                        light);
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.01f, -0.45f, sz - 0.01f, 0.02f, 0.02f, 0.02f, copper,
                        light);
            }
        }

        // Access hatches on the deck
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, 0.34500003f, -0.3f, 0.8f, 0.015f, 0.6f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, 0.361f, -0.3f, 0.8f, 0.015f, 0.025f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, 0.361f, 0.0f, 0.2f, 0.02f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, 0.34500003f, -0.25f, 0.5f, 0.015f, 0.5f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.8f, 0.361f, 0.0f, 0.1f, 0.02f, 0.03f, iron, light);

        // Filler caps on both sides
        for (int side = -1; side <= 1; side += 2) {
            // The same ±1 loop puts caps at Z ±1.45, near the rear deck edges.
            float sz = side * 1.45f;
            ps.pushPose();
            ps.translate(2.0f, 0.32000002f, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.06f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.02f, 0.06f, -0.02f, 0.04f, 0.02f, 0.04f, iron, light);
            ps.popPose();
        }

        // Rear towing eye
        ps.pushPose();
        ps.translate(7.98f, -0.35f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.06f, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.1f, -0.08f, -0.03f, 0.06f, 0.16f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.1f, 0.08f, -0.02f, 0.04f, 0.03f, 0.04f, darkGray, light);
        ps.popPose();

        // Yellow deck markings
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34500003f, -1.2f, 0.4f, 0.005f, 0.15f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34500003f, 1.05f, 0.4f, 0.005f, 0.15f, yellow, light);
        // Data plate
        VehicleGeometryHelper.renderBox(ps, vc, 7.4f, -0.19999999f, -1.505f, 0.15f, 0.1f, 0.005f, white, light);

        // Hull-side fittings
        for (int i = 0; i < 3; i++) {
            float cx = 5.0f + i * 0.12f;
            VehicleGeometryHelper.renderBox(ps, vc, cx, -0.4f, -1.51f, 0.04f, 0.04f, 0.02f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx, -0.4f, 1.49f, 0.04f, 0.04f, 0.02f, copper, light);
        }

        // Suspension fittings beside each axle
        for (float ax : axleXs) {
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.5f;
                // The -0.02 × side term moves each fitting's start 0.02 toward the centerline on
                // both sides, giving -1.48 and 1.48.
                VehicleGeometryHelper.renderBox(ps, vc, ax + 0.1f, -0.25f, sz - 0.02f * side, 0.03f, 0.03f, 0.03f,
                        copper, light);
            }
        }

        // Red markers on both sides
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.65f, -1.505f, 0.03f, 0.04f, 0.005f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.65f, 1.501f, 0.03f, 0.04f, 0.005f, red, light);

        // Rear connector with cap
        VehicleGeometryHelper.renderBox(ps, vc, 7.0f, -0.48f, -1.45f, 0.06f, 0.04f, 0.04f, copper, light);
        ps.pushPose();
        ps.translate(7.0299997f, -0.46f, -1.47f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.02f, 0.02f, iron, light);
        ps.popPose();

        // Lifting eyes at the deck corners
        float[][] liftPoints = {{-7.5f, 0.31f, -2.15f}, {-7.5f, 0.31f, 2.15f}, {7.5f, 0.31f, -1.4f},
                {7.5f, 0.31f, 1.4f}};
        // Each lifting eye is three stacked blocks: a base, a narrower post and a black cap.
        for (float[] lp : liftPoints) {
            VehicleGeometryHelper.renderBox(ps, vc, lp[0] - 0.02f, lp[1], lp[2] - 0.02f, 0.04f, 0.03f, 0.04f, iron,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, lp[0] - 0.015f, lp[1] + 0.03f, lp[2] - 0.015f, 0.03f, 0.04f, 0.03f,
                    iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, lp[0] - 0.008f, lp[1] + 0.04f, lp[2] - 0.008f, 0.016f, 0.02f,
                    0.016f, black, light);
        }

        // Jacking point markings
        float[] jackXs = {-6.0f, 5.5f};
        // Markings at X -6.0 and 5.5 on both sides, each a bar plus a short tick.
        for (float jx : jackXs) {
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.48f;
                VehicleGeometryHelper.renderBox(ps, vc, jx, -0.48f, sz, 0.08f, 0.005f, 0.005f, yellow, light);
                VehicleGeometryHelper.renderBox(ps, vc, jx + 0.035f, -0.475f, sz, 0.01f, 0.005f, 0.005f, yellow, light);
            }
        }

        // Fire extinguisher with nozzle
        ps.pushPose();
        ps.translate(-6.0f, 0.32000002f, 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.1f, white, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.03f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.04f, 0.02f, 0, 0.15f, 0.015f, 0.015f, black, light);
        ps.popPose();

        // Small canister on the deck
        ps.pushPose();
        ps.translate(-4.2f, 0.32000002f, 0.15f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.03f, 0.06f, black, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.015f, iron, light);
        ps.popPose();
    }

    // === EXTRA DETAILS ===

    private void renderExtraDetails(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity,
            float pt, int light, TextureAtlasSprite green, TextureAtlasSprite iron,
            TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite copper, TextureAtlasSprite yellow, TextureAtlasSprite red,
            TextureAtlasSprite white, TextureAtlasSprite oak, TextureAtlasSprite orange,
            float launcherAngle) {
        // Runs the eleven detail methods in one sequence. renderLauncherDetails receives the angle
        // passed in here.
        renderChassisReinforcements(ps, vc, light, iron, darkGray, gray);
        renderCabExteriorDetails(ps, vc, light, green, iron, darkGray, black, white, red, copper);
        renderLauncherDetails(ps, vc, light, iron, darkGray, black, copper, yellow, red, white, launcherAngle);
        renderWheelDetails(ps, vc, light, iron, darkGray, black, copper);
        renderStabilizerDetails(ps, vc, light, iron, darkGray, copper, black, yellow);
        renderHullStowage(ps, vc, light, iron, darkGray, black, green, oak, copper, gray);
        renderDrivetrainDetails(ps, vc, light, iron, darkGray, black, copper, gray);
        renderLightingDetails(ps, vc, light, iron, darkGray, black, red, white, yellow, copper);
        renderCommunicationsEquipment(ps, vc, light, iron, darkGray, black, copper, green, white);
        renderABCProtectionSystem(ps, vc, light, iron, darkGray, black, green, yellow, white);
        renderMaintenanceAccessories(ps, vc, light, iron, darkGray, black, copper, yellow, red, white);
    }

    // === UTILITIES ===

    private TextureAtlasSprite getSprite(String path) {
        // Resolves a block texture path in the default minecraft namespace and looks up its atlas
        // sprite through SpriteCache. Every sprite in this renderer is requested by a path such as
        // block/iron_block.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(ScudLauncherEntity entity) {
        // Matches the atlas named in the render type in render(), so the sprite UVs point into the
        // texture that is actually bound.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
