/*
 * Draws a fire truck entity out of textured boxes, arcs and cylinders from VehicleGeometryHelper,
 * placed in a model frame centered on the entity with the front toward negative x. render turns
 * that frame by the negated yaw and hands off to renderDetailedFireTruck. On its first call,
 * renderDetailedFireTruck has buildStaticBody write the fixed body into a VertexCapture and keeps
 * the result as a static mesh shared by every instance until clearCache drops it. Each frame the
 * mesh is replayed under the current pose, then doors, wheels, siren beacons and the hose spray
 * are drawn live from the entity's state. Textures are block-atlas sprites looked up through
 * SpriteCache.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.FireTruckEntity;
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
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renders the fire truck. All static geometry is baked once into a
 * PrecomputedMesh via CachedMeshRenderer; doors, wheels, beacons and the
 * water spray are drawn every frame.
 */
public class FireTruckRenderer extends EntityRenderer<FireTruckEntity> {

    // Cached static mesh (built on first render)
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    /**
     * Bakes only while cachedBody is null, so the cost is paid on the first render and again after
     * clearCache. A fresh PoseStack starts at identity, so the captured vertices are in model
     * coordinates and the per-frame pose is applied only when renderDetailedFireTruck replays the
     * mesh. Light 0 is passed to buildStaticBody here, and the frame's light is handed separately
     * to renderEntity at draw time.
     */
    private void ensureCacheBuilt() {
        if (cachedBody != null) return;
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        buildStaticBody(buildPs, cap, 0);
        cachedBody = cap.buildMesh();
    }

    /**
     * Nulling the field makes the next ensureCacheBuilt call rerun buildStaticBody, which also
     * fetches its sprites again through getSprite. Because the field is static, this affects every
     * FireTruckRenderer at once.
     */
    public static void clearCache() { cachedBody = null; }

    /**
     * Each name is looked up as a sprite on the block atlas, the same atlas every buffer in this
     * renderer is opened on.
     */
    private static final ResourceLocation RED_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation DARK_RED =
            ResourceLocation.withDefaultNamespace("block/red_terracotta");
    private static final ResourceLocation WHITE_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation GRAY_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation DARK_GRAY =
            ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation LIGHT_GRAY =
            ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation GLASS =
            ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation IRON_BLOCK =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation GOLD_BLOCK =
            ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation YELLOW_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation ORANGE_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/orange_concrete");

    // Vehicle proportions
    private static final float TRUCK_LENGTH = 5.5f;
    /**
     * Dimensions are in blocks. renderDetailedFireTruck repeats half of TRUCK_LENGTH and
     * TRUCK_WIDTH as the literals 2.75 and 1.1, so the live doors line up with the baked cab only
     * while these stay at 5.5 and 2.2.
     */
    private static final float TRUCK_WIDTH = 2.2f;
    private static final float CAB_HEIGHT = 1.8f;
    private static final float BODY_HEIGHT = 1.2f;
    private static final float GROUND_CLEARANCE = 0.4f;
    /**
     * The axle height GROUND_CLEARANCE + WHEEL_RADIUS = 0.85 is used both by the wheel arches in
     * buildStaticBody and by the wheel rows in renderWheels, which keeps each tire centered in its
     * arch.
     */
    private static final float WHEEL_RADIUS = 0.45f;
    private static final float WHEEL_WIDTH = 0.25f;

    // Cross-section profile for rounded cab roof with a slight crown
    // Each point: {y, z relative to center}
    private static final float[][] CAB_PROFILE;
    static {
        float halfW = TRUCK_WIDTH / 2f;  // 1.1
        float cabFloor = GROUND_CLEARANCE + 0.15f + 0.1f;  // chassis offset + floor pan
        float cabTop = cabFloor + CAB_HEIGHT - 0.3f;  // floor to top, accounting for roof
        float roofPeak = cabTop + 0.12f;  // slight crown curve

        int roofSegs = 6;  // sample points on the roof arc
        // Build profile: one wall → roof arc → other wall
        int totalPts = 4 + roofSegs + 1 + 4;  // two walls + roof arc
        CAB_PROFILE = new float[totalPts][2];
        int idx = 0;

        // First wall: bottom → top
        CAB_PROFILE[idx++] = new float[]{cabFloor, halfW - 0.05f};  // bottom (inset from chassis)
        CAB_PROFILE[idx++] = new float[]{cabFloor, halfW};           // corner
        CAB_PROFILE[idx++] = new float[]{cabTop, halfW};             // top corner
        CAB_PROFILE[idx++] = new float[]{cabTop + 0.02f, halfW * 0.95f};  // slight taper to roof

        // Roof arc: side to side over the peak
        for (int i = 0; i <= roofSegs; i++) {
            float t = (float)i / roofSegs;  // 0 to 1
            float angle = (float)(Math.PI * t);  // 0 to PI
            float roofY = cabTop + 0.02f + (roofPeak - cabTop - 0.02f) * (float)Math.sin(angle);
            float roofZ = halfW * 0.9f * (1.0f - 2f * t);
            CAB_PROFILE[idx++] = new float[]{roofY, roofZ};
        }

        // Second wall: top → bottom
        CAB_PROFILE[idx++] = new float[]{cabTop + 0.02f, -halfW * 0.95f};  // slight taper from roof
        CAB_PROFILE[idx++] = new float[]{cabTop, -halfW};              // top corner
        CAB_PROFILE[idx++] = new float[]{cabFloor, -halfW};           // corner
        CAB_PROFILE[idx++] = new float[]{cabFloor, -halfW + 0.05f};  // bottom (inset)
    }

    public FireTruckRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Null or removed entities are skipped before anything is drawn. super.render runs first and
     * outside the push, so the base renderer draws with the unrotated pose. The model is then
     * turned about the vertical axis by the negated yaw, and popPose restores the stack for
     * whatever renders next.
     */
    @Override
    public void render(FireTruckEntity truck, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (truck == null || truck.isRemoved()) return;

        super.render(truck, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        renderDetailedFireTruck(truck, poseStack, bufferSource, packedLight, partialTick);
        poseStack.popPose();
    }

    /**
     * Replays the baked body and then adds the parts that depend on entity state. Everything here
     * is drawn in the yaw-rotated frame that render pushed. Each sub-step pushes and pops its own
     * transforms, so the frame is unchanged when this returns.
     */
    private void renderDetailedFireTruck(FireTruckEntity truck, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, float partialTick) {
        // Static geometry from the cached mesh
        ensureCacheBuilt();
        // The no-cull cutout type draws faces from both sides, so thin panels and the hand-built
        // roof triangles show whichever way they face. The same consumer then serves the doors
        // below.
        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // The mesh is drawn with the current pose and this frame's light, with no overlay tint.
        cachedBody.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);

        // Dynamic elements (doors open or closed)
        float halfLength = 2.75f;
        float halfWidth = 1.1f;
        float cabStartX = -halfLength + 0.1f;
        boolean doorsOpen = truck.areDoorsOpen();
        // The door snaps between closed and 70 degrees. There is no per-frame easing, so the angle
        // changes in one step when areDoorsOpen flips.
        float doorAngle = doorsOpen ? 70f : 0f;

        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite glassSprite = getSprite(GLASS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        // === FRONT DRIVER DOOR ===
        poseStack.pushPose();
        // The translation puts the hinge at the cab's front edge (x -2.4), at cab floor height
        // 0.65, and 0.02 outside the left wall (z -1.12). Rotating by +70 about Y maps the panel's
        // far edge at local x 0.6 to about (0.21, -0.56), so the door swings outward toward
        // negative z.
        poseStack.translate(cabStartX + 0.25f, 0.65f, -halfWidth - 0.02f);
        poseStack.mulPose(Axis.YP.rotationDegrees(doorAngle));
        // Door panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, -0.05f, 0.6f, 1.3499999f, 0.07f,
                redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.05f, 0.5f, -0.06f, 0.5f, 0.55f, 0.03f,
                glassSprite, packedLight); // window
        // Door handle
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.45f, 0.35f, -0.07f, 0.1f, 0.04f, 0.03f,
                ironSprite, packedLight);
        poseStack.popPose();

        // === PASSENGER DOOR ===
        poseStack.pushPose();
        // This mirrors the driver door. The hinge is 0.02 outside the right wall and the rotation
        // is -doorAngle, so the far edge moves toward positive z, again outward.
        poseStack.translate(cabStartX + 0.25f, 0.65f, halfWidth + 0.02f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-doorAngle));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, -0.02f, 0.6f, 1.3499999f, 0.07f,
                redSprite, packedLight);
        // On this side the outer face is positive z. The window and handle are shifted to z 0.03
        // and 0.04, so they end at 0.06 and 0.07, past the panel's 0.05 face.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.05f, 0.5f, 0.03f, 0.5f, 0.55f, 0.03f,
                glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.45f, 0.35f, 0.04f, 0.1f, 0.04f, 0.03f,
                ironSprite, packedLight);
        poseStack.popPose();

        // === WHEELS ===
        renderWheels(truck, poseStack, bufferSource, packedLight);

        // === BEACON LIGHTS ===
        renderBeaconLights(truck, poseStack, bufferSource, packedLight);

        // === WATER SPRAY ===
        if (truck.isHoseActive()) {
            renderWaterSpray(truck, poseStack, bufferSource, packedLight, partialTick);
        }
    }

    /**
     * Writes the fixed body once into the consumer it is given; ensureCacheBuilt passes a
     * VertexCapture under an identity pose. Steps not wrapped in push/pop therefore use model
     * coordinates directly, and each section that translates restores the stack before the next
     * one. Anything added here is frozen into the shared mesh until clearCache is called, so
     * nothing that depends on entity state can live here.
     */
    private void buildStaticBody(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);
        TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY);
        TextureAtlasSprite glassSprite = getSprite(GLASS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_CONCRETE);

        float halfLength = TRUCK_LENGTH / 2f;
        float halfWidth = TRUCK_WIDTH / 2f;

        // === CHASSIS FRAME (full length with cross members) ===
        poseStack.pushPose();
        // The origin moves to the front-left-bottom corner of the chassis, (-2.75, 0.4, -1.1), so
        // local z runs from 0 to 2.2 across the truck.
        poseStack.translate(-halfLength, GROUND_CLEARANCE, -halfWidth);

        // Twin frame rails
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.2f, 0f, 0.1f,
                TRUCK_LENGTH - 0.4f, 0.15f, 0.2f, darkGraySprite, packedLight);
        // The rails sit at local z 0.1–0.3 and 1.9–2.1. Each is 5.1 long and starts 0.2 from the
        // front end.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.2f, 0f, TRUCK_WIDTH - 0.3f,
                TRUCK_LENGTH - 0.4f, 0.15f, 0.2f, darkGraySprite, packedLight);
        // Cross members
        for (int i = 0; i < 5; i++) {
            // Five cross members are spread evenly: 0.5 + i * 4.5 / 4 gives x 0.5, 1.625, 2.75,
            // 3.875 and 5.0. They start at z 0.3 and are 1.6 wide, exactly filling the gap between
            // the rails.
            float xPos = 0.5f + i * (TRUCK_LENGTH - 1.0f) / 4f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, xPos, 0.05f, 0.3f,
                    0.15f, 0.1f, TRUCK_WIDTH - 0.6f, darkGraySprite, packedLight);
        }

        poseStack.popPose();

        // === CAB ===
        float cabLength = 1.6f;   // cab length along x
        // cabStartX is -2.65, 0.1 behind the very front. renderDetailedFireTruck computes the same
        // value to hinge the doors.
        float cabStartX = -halfLength + 0.1f;  // front of the truck

        poseStack.pushPose();
        // The cab origin sits on top of the 0.15-high rails, at y 0.55 on the left edge.
        poseStack.translate(cabStartX, GROUND_CLEARANCE + 0.15f, -halfWidth);

        // Floor pan
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0.1f,
                cabLength, 0.1f, TRUCK_WIDTH - 0.2f, darkGraySprite, packedLight);

        float cabStartY = 0.1f;
        // The walls run from y 0.1 to 1.6 in cab space, which is 0.65 to 2.15 in model space. The
        // roof and gutters are keyed to that 1.6 top.
        float shortCabHeight = 1.5f;

        // Side walls
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, cabStartY, 0f,
                cabLength, shortCabHeight, 0.1f, redSprite, packedLight);
        // The side walls are 0.1 thick, at z 0–0.1 and 2.1–2.2. The rear wall fits between them at
        // z 0.1–2.1.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, cabStartY, TRUCK_WIDTH - 0.1f,
                cabLength, shortCabHeight, 0.1f, redSprite, packedLight);
        // Front lower panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.05f, cabStartY, 0f,
                0.15f, shortCabHeight * 0.5f, TRUCK_WIDTH, redSprite, packedLight);
        // Rear wall
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabLength - 0.1f, cabStartY, 0.1f,
                0.1f, shortCabHeight, TRUCK_WIDTH - 0.2f, redSprite, packedLight);

        // === CAB ROOF (subdivided arc) ===
        // The roof bottom plane sits at the same Y as the side walls' top (cabStartY + shortCabHeight)
        float cabRoofRadius = TRUCK_WIDTH / 2f * 0.95f; // slightly narrower for crown
        // The arc runs from 18 to 162 degrees on a circle of radius 1.045, so only its upper part
        // is used and both ends can meet the wall tops.
        float cabRoofStartAngle = (float) Math.PI * 0.1f;
        float cabRoofEndAngle = (float) Math.PI * 0.9f;

        // Roof planes must begin at the same Y as the wall tops
        float cabRoofBottomY = (float) Math.sin(cabRoofStartAngle) * cabRoofRadius;

        // Cab roof dome
        poseStack.pushPose();
        // sin(18°) * 1.045 ≈ 0.323, so the circle's center goes to y ≈ 1.277. The arc therefore
        // ends at y 1.6, flush with the walls, at z ≈ ±0.994 from the cab's center line (z 1.1).
        // The peak reaches about 1.277 + 1.045 ≈ 2.32.
        poseStack.translate(0f, cabStartY + shortCabHeight - cabRoofBottomY, TRUCK_WIDTH / 2f);
        int cabRoofSegs = 8;
        VehicleGeometryHelper.renderArcX(poseStack, consumer, cabRoofSegs, cabRoofRadius,
                cabRoofStartAngle, cabRoofEndAngle, 0, cabLength, redSprite, packedLight);
        // Close the arc ends with triangles
        var cabRoofM = poseStack.last().pose();
        for (int s = 0; s < cabRoofSegs; s++) {
            // Each step closes one segment with a triangle. The triangle runs from the point (y
            // 0.323, z 0) on the chord between the arc's ends to two neighboring arc points. The
            // eight triangles fill the area between chord and arc at x 0 and at x cabLength. The
            // rear triangle lists its arc points in the opposite order, matching its +x normal
            // against the front's -x.
            float a1 = cabRoofStartAngle + (cabRoofEndAngle - cabRoofStartAngle) * s / cabRoofSegs;
            float a2 = cabRoofStartAngle + (cabRoofEndAngle - cabRoofStartAngle) * (s + 1) / cabRoofSegs;
            float ry1 = (float) Math.sin(a1) * cabRoofRadius, rz1 = (float) Math.cos(a1) * cabRoofRadius;
            float ry2 = (float) Math.sin(a2) * cabRoofRadius, rz2 = (float) Math.cos(a2) * cabRoofRadius;
            // Front end triangle
            VehicleGeometryHelper.addTri(consumer, cabRoofM, 0, cabRoofBottomY, 0, 0, ry1, rz1, 0, ry2, rz2,
                    redSprite, packedLight, -1, 0, 0);
            // Rear end triangle
            VehicleGeometryHelper.addTri(consumer, cabRoofM, cabLength, cabRoofBottomY, 0, cabLength, ry2, rz2,
                    cabLength, ry1, rz1, redSprite, packedLight, 1, 0, 0);
        }
        poseStack.popPose();

        // Rain gutter along cab roof edges
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, cabStartY + shortCabHeight, 0f,
                cabLength, 0.04f, 0.12f, redSprite, packedLight);
        // The gutters sit on the wall tops at y 1.6 and are 0.12 wide, so they cover the 0.1 walls
        // and reach 0.02 inward.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, cabStartY + shortCabHeight, TRUCK_WIDTH - 0.12f,
                cabLength, 0.04f, 0.12f, redSprite, packedLight);

        // === WINDOWS ===
        float windowBottom = cabStartY + 0.4f;
        // The windows span y 0.5 to 1.5 in cab space.
        float windowHeight = shortCabHeight - 0.5f;

        // Windshield, leaning back
        poseStack.pushPose();
        poseStack.translate(0.1f, windowBottom, 0.15f);
        // Rotating by -12 degrees about z moves the top of the pane (local y 1.0) to about (0.21,
        // 0.98), so the pane leans toward the rear, positive x.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-12f));
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0f, 0f, 0f,
                0.05f, windowHeight, TRUCK_WIDTH - 0.3f, glassSprite, packedLight);
        poseStack.popPose();

        // Side windows, two panels per side
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.3f, windowBottom, -0.02f,
                0.5f, windowHeight, 0.04f, glassSprite, packedLight);
        // The panels cover x 0.3–0.8 and 0.9–1.4, at z -0.02 to 0.02 and 2.18 to 2.22, straddling
        // the outer faces of the side walls.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.9f, windowBottom, -0.02f,
                0.5f, windowHeight, 0.04f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.3f, windowBottom, TRUCK_WIDTH - 0.02f,
                0.5f, windowHeight, 0.04f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.9f, windowBottom, TRUCK_WIDTH - 0.02f,
                0.5f, windowHeight, 0.04f, glassSprite, packedLight);

        // Window pillars
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.25f, windowBottom, -0.01f,
                0.06f, windowHeight, 0.12f, redSprite, packedLight);
        // The second pillar, at x 0.84–0.9, sits in the 0.1 gap between the two panels. The first,
        // at 0.25–0.31, overlaps the front panel's leading edge.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.84f, windowBottom, -0.01f,
                0.06f, windowHeight, 0.12f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.25f, windowBottom, TRUCK_WIDTH - 0.11f,
                0.06f, windowHeight, 0.12f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.84f, windowBottom, TRUCK_WIDTH - 0.11f,
                0.06f, windowHeight, 0.12f, redSprite, packedLight);

        // Seats
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.6f, cabStartY, 0.2f,
                0.4f, 0.3f, 0.4f, darkGraySprite, packedLight);
        // Each seat is 0.4 wide, at z 0.2–0.6 on the left and 1.6–2.0 on the right. The seat backs
        // at x 0.95 overlap the seats' rear edge and rise to 0.5.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.6f, cabStartY, TRUCK_WIDTH - 0.6f,
                0.4f, 0.3f, 0.4f, darkGraySprite, packedLight);
        // Seat backs
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.95f, cabStartY, 0.2f,
                0.08f, 0.5f, 0.4f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.95f, cabStartY, TRUCK_WIDTH - 0.6f,
                0.08f, 0.5f, 0.4f, darkGraySprite, packedLight);

        // Dashboard
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.15f, cabStartY + 0.3f, 0.12f,
                0.3f, 0.15f, TRUCK_WIDTH - 0.24f, darkGraySprite, packedLight);
        // Steering wheel
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.35f, cabStartY + 0.5f, 0.35f,
                0.05f, 0.2f, 0.25f, graySprite, packedLight);

        poseStack.popPose();


        // === EQUIPMENT BODY (behind cab) ===
        float bodyStartX = cabStartX + cabLength;  // just after cab rear wall
        // The body starts where the cab ends, at x -1.05, and is 5.5 - 1.6 - 0.3 = 3.6 long, so it
        // ends at x 2.55, 0.2 short of the chassis end.
        float bodyLength = TRUCK_LENGTH - cabLength - 0.3f;

        poseStack.pushPose();
        // Body space has the same y and z origin as cab space, so heights and side offsets read
        // the same in both.
        poseStack.translate(bodyStartX, GROUND_CLEARANCE + 0.15f, -halfWidth);

        // Floor pan
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0.1f,
                bodyLength, 0.1f, TRUCK_WIDTH - 0.2f, darkGraySprite, packedLight);

        // Body side panels — continuous left/right walls
        float compartmentHeight = 0.8f;

        // Left side compartment wall (full length)
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 0f, 0.1f, 0f,
                bodyLength, compartmentHeight, 0.3f, 0.04f, lightGraySprite, packedLight);
        // Right side (mirrored)
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 0f, 0.1f, TRUCK_WIDTH - 0.3f,
                bodyLength, compartmentHeight, 0.3f, 0.04f, lightGraySprite, packedLight);

        // Compartment access doors
        for (int i = 0; i < 3; i++) {
            // There are three doors per side. doorX = 0.1 + i * 1.1 gives 0.1, 1.2 and 2.3, and
            // doorWidth = 3.2 / 3 - 0.1 ≈ 0.967. That leaves gaps of about 0.13, and the last door
            // ends near 3.27, inside the 3.6 body. The compartment walls they cover are 0.3 deep,
            // at z 0–0.3 and 1.9–2.2.
            float doorX = 0.1f + i * (bodyLength - 0.3f) / 3f;
            float doorWidth = (bodyLength - 0.4f) / 3f - 0.1f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, doorX, 0.15f, -0.02f,
                    doorWidth, 0.65f, 0.04f, graySprite, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, consumer, doorX, 0.15f, TRUCK_WIDTH - 0.02f,
                    doorWidth, 0.65f, 0.04f, graySprite, packedLight);
        }

        // The main block rises from 0.1 to 1.2 and is 1.6 wide starting at z 0.3, exactly between
        // the two compartment walls. The top plate begins at its upper face, y 1.2.
        float shelfTopY = 1.2f;  // top plate

        // Main body block between the compartment walls
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 0.1f, 0.1f, 0.3f,
                bodyLength - 0.2f, 1.1f, 1.6f, 0.06f, redSprite, packedLight);

        // Top plate
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.05f, shelfTopY, 0.3f,
                bodyLength - 0.1f, 0.08f, 1.6f, graySprite, packedLight);

        // Ladder rails
        poseStack.pushPose();
        // Both rails share the same x anchor and 3.2 length and differ only in z (0.45 and 1.75),
        // which puts them 1.3 apart.
        poseStack.translate(0.2f + bodyLength - 0.4f, 1.325f, 0.45f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.025f, bodyLength - 0.4f,
                ironSprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.2f + bodyLength - 0.4f, 1.325f, 1.75f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.025f, bodyLength - 0.4f,
                ironSprite, packedLight);
        poseStack.popPose();

        // Ladder rungs
        for (int i = 0; i < 6; i++) {
            // There are six rungs: rungX = 0.3 + i * 0.6 gives 0.3 to 3.3. Each is placed 0.03
            // further along and 0.035 above the rail height. At z 0.38 with length 1.44, a rung
            // covers z 0.38–1.82, crossing both rail lines with 0.07 to spare at each end.
            float rungX = 0.3f + i * (bodyLength - 0.6f) / 5f;
            poseStack.pushPose();
            poseStack.translate(rungX + 0.03f, 1.36f, 0.38f);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 6, 0.02f, 1.44f,
                    yellowSprite, packedLight);
            poseStack.popPose();
        }

        // Box on top of the body
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, bodyLength - 0.8f, shelfTopY + 0.1f,
                halfWidth - 0.2f, 0.6f, 0.3f, 0.4f, 0.03f, darkGraySprite, packedLight);

        // Body space ends here. The parts below translate from model coordinates again.
        poseStack.popPose();


        // === WHEEL ARCHES ===
        float archRadius = 0.51f;
        // The arches share x and height with the axles in renderWheels: front at x -1.95, rear at
        // x 1.75, both at y 0.85. Moving an axle means changing both methods.
        int archSegs = 8;
        // Front axle arches
        poseStack.pushPose();
        // The outer arches sit at z -1.11 and halfWidth - 0.07 = 1.03. The last argument is -1 for
        // the left outer arch and 1 for the right.
        poseStack.translate(-halfLength + 0.8f, GROUND_CLEARANCE + WHEEL_RADIUS, -halfWidth - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegs, archRadius, 0.08f,
                darkGraySprite, packedLight, -1);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.8f, GROUND_CLEARANCE + WHEEL_RADIUS, halfWidth - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegs, archRadius, 0.08f,
                darkGraySprite, packedLight, 1);
        poseStack.popPose();
        // Rear axle arches (outer and inner)
        poseStack.pushPose();
        poseStack.translate(halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, -halfWidth - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegs, archRadius, 0.08f,
                darkGraySprite, packedLight, -1);  // outer left
        poseStack.popPose();
        poseStack.pushPose();
        // The inner rear arches use 0.9 times the radius and a thinner depth. They sit at z -0.91
        // and 0.85, beside the inner dual wheels at z ±0.85.
        poseStack.translate(halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, -halfWidth + 0.19f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegs, archRadius * 0.9f, 0.06f,
                darkGraySprite, packedLight, 1);  // inner left
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, halfWidth - 0.25f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegs, archRadius * 0.9f, 0.06f,
                darkGraySprite, packedLight, -1); // inner right
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, halfWidth - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegs, archRadius, 0.08f,
                darkGraySprite, packedLight, 1);  // outer right
        poseStack.popPose();

        // === SIDE MIRRORS ===
        float mirrorX = cabStartX + 0.2f;
        float mirrorY = 1.9000001f;

        // Left mirror: bracket arm + glass head
        poseStack.pushPose();
        // The left mirror is anchored 0.25 outside the wall and the right one 0.05 outside. Adding
        // the head's 0.05 z offset puts the heads at z -1.30 to -1.20 and 1.20 to 1.30, mirror
        // images about the center line.
        poseStack.translate(mirrorX, mirrorY, -halfWidth - 0.25f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 6,
                0.015f, 0.15f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                -0.1f, -0.15f, 0.05f,
                0.15f, 0.2f, 0.1f, glassSprite, packedLight);
        poseStack.popPose();

        // Right mirror
        poseStack.pushPose();
        poseStack.translate(mirrorX, mirrorY, halfWidth + 0.05f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 6,
                0.015f, 0.15f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                -0.1f, -0.15f, 0.05f,
                0.15f, 0.2f, 0.1f, glassSprite, packedLight);
        poseStack.popPose();


        // === FRONT GRILLE ===
        poseStack.pushPose();
        // Grille space starts 0.05 ahead of the chassis front, at x -2.8 and y 0.6.
        poseStack.translate(-halfLength - 0.05f, GROUND_CLEARANCE + 0.2f, -halfWidth);
        // Grille frame
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, -0.1f, -0.1f, 0.1f,
                0.12f, 0.25f, TRUCK_WIDTH - 0.2f, 0.03f, ironSprite, packedLight);
        // Grille backing
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0.2f,
                0.08f, 0.5f, TRUCK_WIDTH - 0.4f, darkGraySprite, packedLight);
        // Horizontal slats
        for (int i = 0; i < 5; i++) {
            // Five slats sit at y 0.05, 0.15, …, 0.45. Each is 0.04 thick and protrudes 0.02 ahead
            // of the backing.
            float slotY = 0.05f + i * 0.1f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, -0.02f, slotY, 0.25f,
                    0.12f, 0.04f, TRUCK_WIDTH - 0.5f, graySprite, packedLight);
        }
        poseStack.popPose();

        // === FRONT LAMPS ===
        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.02f, GROUND_CLEARANCE + 0.4f, -halfWidth);
        // In a frame starting at z -1.1, headlamps at z 0.15 and 1.85 land at model z -0.95 to
        // -0.75 and 0.75 to 0.95, symmetric about the center.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.03f, 0f, 0.15f,
                0.06f, 0.15f, 0.2f, yellowSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.03f, 0f, TRUCK_WIDTH - 0.35f,
                0.06f, 0.15f, 0.2f, yellowSprite, packedLight);
        poseStack.popPose();

        // === TAIL LIGHTS ===
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        poseStack.pushPose();
        // The tail lights use the same scheme at the rear face, x 2.70. Red runs from y 0 to 0.12
        // with an orange strip at 0.13 to 0.21, spanning model z -1.0 to -0.85 and 0.85 to 1.0.
        poseStack.translate(halfLength - 0.05f, GROUND_CLEARANCE + 0.4f, -halfWidth);
        // Left tail light
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0.1f,
                0.06f, 0.12f, 0.15f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0.13f, 0.1f,
                0.06f, 0.08f, 0.15f, orangeSprite, packedLight);
        // Right tail light
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, TRUCK_WIDTH - 0.25f,
                0.06f, 0.12f, 0.15f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0.13f, TRUCK_WIDTH - 0.25f,
                0.06f, 0.08f, 0.15f, orangeSprite, packedLight);
        poseStack.popPose();

        // === EXHAUST PIPES (rear) ===
        poseStack.pushPose();
        // The twin exhausts sit 0.06 past the rear at z ±0.2 and narrow from radius 0.045 to
        // 0.035.
        poseStack.translate(halfLength + 0.06f, GROUND_CLEARANCE + 0.1f, -0.2f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 0.045f, 0.035f, 0.22f,
                ironSprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(halfLength + 0.06f, GROUND_CLEARANCE + 0.1f, 0.2f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 0.045f, 0.035f, 0.22f,
                ironSprite, packedLight);
        poseStack.popPose();

        // === SIDE STEPS ===
        float stepY = GROUND_CLEARANCE + 0.05f;
        float stepX1 = bodyStartX + 0.3f;
        float stepX2 = bodyStartX + bodyLength * 0.5f;
        // Left side steps
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX1, stepY, -halfWidth - 0.12f,
                0.35f, 0.04f, 0.14f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX2, stepY, -halfWidth - 0.12f,
                0.35f, 0.04f, 0.14f, ironSprite, packedLight);
        // Right side steps
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX1, stepY, halfWidth - 0.02f,
                0.35f, 0.04f, 0.14f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX2, stepY, halfWidth - 0.02f,
                0.35f, 0.04f, 0.14f, ironSprite, packedLight);
        // Step mounting brackets
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX1 + 0.02f, stepY, -halfWidth - 0.1f,
                0.04f, 0.15f, 0.04f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX1 + 0.02f, stepY, halfWidth,
                0.04f, 0.15f, 0.04f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX2 + 0.02f, stepY, -halfWidth - 0.1f,
                0.04f, 0.15f, 0.04f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, stepX2 + 0.02f, stepY, halfWidth,
                0.04f, 0.15f, 0.04f, darkGraySprite, packedLight);

        // === YELLOW SIDE CYLINDERS near the rear ===
        poseStack.pushPose();
        // Each cylinder sits 0.6 before the body's end (x 1.95) at y 0.9, just outside its side
        // wall.
        poseStack.translate(bodyStartX + bodyLength - 0.6f, GROUND_CLEARANCE + 0.5f, -halfWidth - 0.08f);
        VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.12f, 0.15f, yellowSprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(bodyStartX + bodyLength - 0.6f, GROUND_CLEARANCE + 0.5f, halfWidth - 0.07f);
        VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.12f, 0.15f, yellowSprite, packedLight);
        poseStack.popPose();

        // === ROOF WORK LIGHTS ===
        float workLightY = 2.3f;
        // The work lights sit at y 2.3 near the back of the cab, x -1.35, with housings spanning z
        // -1.0 to -0.92 and 0.92 to 1.0. Each lens is inset 0.01 in y and z and starts 0.01
        // further forward in x, so it shows on the housing's front face.
        poseStack.pushPose();
        poseStack.translate(cabStartX + cabLength - 0.3f, workLightY, -halfWidth + 0.1f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0f,
                0.08f, 0.06f, 0.08f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.01f, 0.01f, 0.01f,
                0.06f, 0.04f, 0.06f, yellowSprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(cabStartX + cabLength - 0.3f, workLightY, halfWidth - 0.18f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0f,
                0.08f, 0.06f, 0.08f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.01f, 0.01f, 0.01f,
                0.06f, 0.04f, 0.06f, yellowSprite, packedLight);
        poseStack.popPose();

        // Roof horn
        poseStack.pushPose();
        // The horn is anchored near the front of the roof, at x -2.35 and y 2.28, and widens from
        // radius 0.035 to 0.06.
        poseStack.translate(cabStartX + 0.3f, 2.28f, -0.06f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 6, 0.035f, 0.06f, 0.15f,
                ironSprite, packedLight);
        poseStack.popPose();

        // Compartment door handles
        for (int i = 0; i < 3; i++) {
            // The handles use model x: bodyStartX + 0.15 + i * 1.1 + 0.15 gives -0.75, 0.35 and
            // 1.45. In body space that is 0.3, 1.4 and 2.5, one inside each compartment door.
            // Their y of 0.9 lies within the doors' model height of 0.7 to 1.35.
            float doorX = bodyStartX + 0.15f + i * (bodyLength - 0.3f) / 3f;
            poseStack.pushPose();
            poseStack.translate(doorX + 0.15f, 0.9f, -halfWidth - 0.03f);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 6, 0.015f, 0.01f, 0.08f,
                    ironSprite, packedLight);
            poseStack.popPose();
            poseStack.pushPose();
            poseStack.translate(doorX + 0.15f, 0.9f, halfWidth + 0.01f);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 6, 0.015f, 0.01f, 0.08f,
                    ironSprite, packedLight);
            poseStack.popPose();
        }

        // Front tow hooks
        poseStack.pushPose();
        // The tow hooks sit at x -2.9, 0.15 ahead of the front. Their 0.06 blocks span z -0.85 to
        // -0.79 and 0.79 to 0.85.
        poseStack.translate(-halfLength - 0.15f, GROUND_CLEARANCE + 0.15f, -halfWidth + 0.25f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0f,
                0.06f, 0.08f, 0.06f, ironSprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.15f, GROUND_CLEARANCE + 0.15f, halfWidth - 0.31f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0f,
                0.06f, 0.08f, 0.06f, ironSprite, packedLight);
        poseStack.popPose();

        // === WINDSHIELD WIPERS ===
        float wiperY = 1.2f;
        float wiperLength = 0.35f;
        // Both wipers share the -20 degree tilt about z and sit at z ±0.25, just behind the
        // windshield base, at x -2.53.
        float wiperTilt = -20f;

        // Left wiper
        poseStack.pushPose();
        poseStack.translate(cabStartX + 0.12f, wiperY, -0.25f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(wiperTilt));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0f,
                wiperLength, 0.012f, 0.012f, darkGraySprite, packedLight);
        poseStack.popPose();

        // Right wiper
        poseStack.pushPose();
        poseStack.translate(cabStartX + 0.12f, wiperY, 0.25f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(wiperTilt));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0f, 0f, 0f,
                wiperLength, 0.012f, 0.012f, darkGraySprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Draws six wheels from a table of axle positions, all spun by the entity's wheel angle.
     * getWheelRotation is applied in degrees about z after the translation, so each wheel turns
     * about its own center and all six share the same angle.
     */
    private void renderWheels(FireTruckEntity truck, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {

        // The rotation value is in degrees, applied about the z axis (the axle) below.
        float wheelRotation = truck.getWheelRotation();
        float halfLength = TRUCK_LENGTH / 2f;
        float halfWidth = TRUCK_WIDTH / 2f;

        // Wheel positions (front axle, then rear dual wheels)
        float[][] wheelPositions = {
            {-halfLength + 0.8f, GROUND_CLEARANCE + WHEEL_RADIUS, -halfWidth - 0.05f, 1.0f},  // Front driver
            {-halfLength + 0.8f, GROUND_CLEARANCE + WHEEL_RADIUS, halfWidth + 0.05f, 1.0f},    // Front passenger
            {halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, -halfWidth - 0.05f, 1.0f},  // Rear driver outer
            {halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, -halfWidth + 0.25f, 1.0f},    // Rear inner driver
            {halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, halfWidth - 0.25f, 1.0f},     // Rear inner passenger
            {halfLength - 1.0f, GROUND_CLEARANCE + WHEEL_RADIUS, halfWidth + 0.05f, 1.0f},  // Rear passenger outer
        };

        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite tireSprite = getSprite(DARK_GRAY);
        TextureAtlasSprite rimSprite = getSprite(IRON_BLOCK);

        // The first three values of each row give a wheel's x, y and z center. The front wheels
        // stand 0.05 outside the body at z ±1.15, and at the rear the wheels at ±1.15 and ±0.85
        // form dual pairs. The final flag is true for wheels at negative z, the left side.
        for (float[] pos : wheelPositions) {
            poseStack.pushPose();
            poseStack.translate(pos[0], pos[1], pos[2]);
            poseStack.mulPose(Axis.ZP.rotationDegrees(wheelRotation));
            VehicleGeometryHelper.renderDetailedWheel(poseStack, buffer, 16,
                WHEEL_RADIUS, WHEEL_WIDTH, tireSprite, rimSprite, packedLight, pos[2] < 0);
            poseStack.popPose();
        }
    }

    /**
     * Returns before drawing anything, the mount included, while the siren is off. The mount goes
     * on the cutout buffer and the three heads on a translucent one, so their alpha blends.
     */
    private void renderBeaconLights(FireTruckEntity truck, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {

        if (!truck.isSirenActive()) return;

        float beaconY = 2.4f;
        float beaconZ = -0.4f;
        float beaconRotation = truck.getBeaconRotation();

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Beacon bar mount
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        poseStack.pushPose();
        // The mount spans x -2.45 to -1.45 and z -0.4 to 0.4 at y 2.4, centered across the roof.
        poseStack.translate(-TRUCK_LENGTH / 2f + 0.3f, beaconY, beaconZ);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4,
                0f, 0f, 0f, 1.0f, 0.08f, 0.8f, 0.02f, graySprite, packedLight);
        poseStack.popPose();

        // Rotating light heads (glow)
        VertexConsumer glowBuffer = bufferSource.getBuffer(RenderType.translucent());

        // First red light
        float redPulse1 = (float)(0.5 + 0.5 * Math.sin(beaconRotation * 0.15f));
        // redPulse1 = 0.5 + 0.5 sin(rotation * 0.15) stays between 0 and 1, so redAlpha runs from
        // 150 to 250, and one full cycle takes about 41.9 units of beacon rotation. Each head's
        // box is centered on its anchor (-0.06 to 0.06), so the Y rotation spins it in place.
        poseStack.pushPose();
        poseStack.translate(-TRUCK_LENGTH / 2f + 0.4f, beaconY + 0.08f, beaconZ + 0.2f);
        poseStack.mulPose(Axis.YP.rotationDegrees(beaconRotation));
        int redAlpha = (int)(150 + 100 * redPulse1);
        VehicleGeometryHelper.renderGlowBox(poseStack, glowBuffer, -0.06f, 0f, -0.06f,
                0.12f, 0.15f, 0.12f, 255, 30, 30, redAlpha, packedLight);
        poseStack.popPose();

        // Second red light (opposite phase and spin)
        float redPulse2 = (float)(0.5 + 0.5 * Math.cos(beaconRotation * 0.15f));
        // The second head uses cos instead of sin, a quarter cycle apart: at rotation 0 the first
        // has alpha 200 and the second 250. It also spins the opposite way.
        poseStack.pushPose();
        poseStack.translate(-TRUCK_LENGTH / 2f + 1.1f, beaconY + 0.08f, beaconZ + 0.2f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-beaconRotation));
        redAlpha = (int)(150 + 100 * redPulse2);
        VehicleGeometryHelper.renderGlowBox(poseStack, glowBuffer, -0.06f, 0f, -0.06f,
                0.12f, 0.15f, 0.12f, 255, 30, 30, redAlpha, packedLight);
        poseStack.popPose();

        // Center white light (steady)
        poseStack.pushPose();
        // The steady white head sits midway between the red heads, at x -2.0, with a fixed alpha
        // of 200 and no rotation.
        poseStack.translate(-TRUCK_LENGTH / 2f + 0.75f, beaconY + 0.08f, beaconZ + 0.2f);
        VehicleGeometryHelper.renderGlowBox(poseStack, glowBuffer, -0.05f, 0f, -0.05f,
                0.1f, 0.12f, 0.1f, 255, 255, 255, 200, packedLight);
        poseStack.popPose();
    }

    /**
     * Builds a cone of translucent quads along the nozzle's negative z axis that widens and fades
     * with distance.
     */
    private void renderWaterSpray(FireTruckEntity truck, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, float partialTick) {

        poseStack.pushPose();

        // Position at the hose nozzle
        float turretX = 1.95f;
        float turretY = 2.1f;
        float turretZ = 0f;
        // The nozzle position (1.95, 2.1, 0) is in the yaw-rotated model frame, toward the rear of
        // the truck.
        poseStack.translate(turretX, turretY, turretZ);

        float hoseYaw = truck.getHoseYaw();
        float hosePitch = truck.getHosePitch();
        poseStack.mulPose(Axis.YP.rotationDegrees(hoseYaw));
        // With mulPose, the pitch about x acts on the spray first, and the yaw about y then swings
        // the tilted spray around. Yaw therefore turns it horizontally whatever the pitch.
        poseStack.mulPose(Axis.XP.rotationDegrees(hosePitch));

        VertexConsumer buffer = bufferSource.getBuffer(RenderType.translucent());

        // One matrix is taken after both rotations and used for every vertex.
        Matrix4f matrix = poseStack.last().pose();

        int segments = 12;
        float maxDist = 18f;

        // Expanding cone shape: narrow core widening with distance
        float coreWidth = 0.1f;
        float mistWidth = 0.8f;
        int distBands = 9;

        for (int d = 0; d < distBands; d++) {
            // Nine bands start at dist 1, 3, …, 17, and each reaches 2 further, so the cone covers
            // distances 1 to 19. progress = dist / 18 widens the ring: band 0 has radius 0.1 + 0.8
            // * 0.056 ≈ 0.144, and band 8 about 0.1 + 0.8 * 0.944 ≈ 0.855.
            float dist = (d * 2.0f) + 1.0f;
            float progress = dist / maxDist;
            float radius = coreWidth + mistWidth * progress;

            for (int i = 0; i < segments; i++) {
                // The modulo makes the last segment join point 11 back to point 0, closing the
                // ring.
                int next2 = (i + 1) % segments;

                float x1 = radius * VehicleGeometryHelper.cos(i, segments);
                float y1 = radius * VehicleGeometryHelper.sin(i, segments);
                float x2 = radius * VehicleGeometryHelper.cos(next2, segments);
                float y2 = radius * VehicleGeometryHelper.sin(next2, segments);

                // Alpha falls with distance, from about 193 for band 0 to 86 for band 8. The far
                // edge of each quad gets 70 percent of that value, and its ring is scaled to 0.85,
                // so each band narrows slightly toward its end.
                int alpha = (int)(200 * (1.0f - progress * 0.6f));

                // The vertices use a fixed light value instead of packedLight, so the spray's
                // brightness does not follow the light around the truck. The four vertices run
                // near edge i, near edge next, far edge next, far edge i, forming one quad.
                buffer.addVertex(matrix, x1, y1, -dist)
                        .setColor(80, 140, 255, alpha)
                        .setUv(0, 0).setLight(15728880).setNormal(0, 0, 1);
                buffer.addVertex(matrix, x2, y2, -dist)
                        .setColor(80, 140, 255, alpha)
                        .setUv(1, 0).setLight(15728880).setNormal(0, 0, 1);
                buffer.addVertex(matrix, x2 * 0.85f, y2 * 0.85f, -(dist + 2.0f))
                        .setColor(80, 140, 255, (int)(alpha * 0.7f))
                        .setUv(1, 1).setLight(15728880).setNormal(0, 0, 1);
                buffer.addVertex(matrix, x1 * 0.85f, y1 * 0.85f, -(dist + 2.0f))
                        .setColor(80, 140, 255, (int)(alpha * 0.7f))
                        .setUv(0, 1).setLight(15728880).setNormal(0, 0, 1);
            }
        }

        poseStack.popPose();
    }

    /**
     * Sprites are resolved through SpriteCache. In buildStaticBody they are fetched at bake time,
     * and here on each frame for the live parts.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    /**
     * The block atlas is returned, matching the atlas every buffer in this renderer is opened on.
     */
    @Override
    public ResourceLocation getTextureLocation(FireTruckEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
