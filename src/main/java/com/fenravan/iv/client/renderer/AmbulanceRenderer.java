/*
 * Draws an ambulance from textured boxes, extrusions, arcs and cylinders built from block-atlas
 * sprites, with no model file. The parts that never change (chassis, cab, patient compartment,
 * exterior fittings and wheel arches) are emitted once by buildStaticBody into a VertexCapture and
 * kept as one static PrecomputedMesh that every renderer instance shares; clearCache drops it so
 * the next frame rebuilds it. Each frame, render turns the pose to the entity's yaw and replays
 * that mesh. It then draws the parts that read entity state: the rear doors from areRearDoorsOpen,
 * six wheels spun by getWheelRotation, and, only while isSirenActive, a roof light bar whose lens
 * alpha pulses with getBeaconRotation. Model space puts the front at negative X and the rear at
 * positive X, with Z across the width and Y up from the ground.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;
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
 * AmbulanceRenderer - Generates an ambulance vehicle from vertex primitives.
 * The static body is captured once into a cached mesh; rear doors, wheels and
 * beacon lights are drawn every frame.
 */
public class AmbulanceRenderer extends EntityRenderer<AmbulanceVehicleEntity> {

    // Cached static body mesh, built on first render
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    /**
     * Builds the shared body mesh the first time a frame needs it, and again after clearCache. It
     * traces buildStaticBody into a VertexCapture against a fresh PoseStack, so the captured
     * vertices are in model space and the live pose is applied only later by renderEntity. The
     * null check keeps this to one build per cache lifetime.
     */
    private void ensureCacheBuilt() {
        if (cachedBody != null) return;
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Light is passed as 0 while capturing, and the frame's packedLight is handed to
        // renderEntity at draw time. Because the mesh is static and shared by every ambulance,
        // nothing built here may depend on a particular entity, which is why buildStaticBody takes
        // none.
        buildStaticBody(buildPs, cap, 0);
        cachedBody = cap.buildMesh();
    }

    /** Invalidates the cached mesh so it is rebuilt on the next render. */
    public static void clearCache() {
        // The field is static, so one call affects every renderer instance: each ambulance draws
        // from a mesh rebuilt by buildStaticBody on its next frame.
        cachedBody = null;
    }

    /**
     * All parts are textured with vanilla block sprites, so getTextureLocation and every cutout
     * render type name InventoryMenu.BLOCK_ATLAS. DARK_GRAY resolves to black concrete and is used
     * for the tires, chassis, seats, trim and light-bar housing.
     */
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation RED_CONCRETE = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation ORANGE_CONCRETE = ResourceLocation.withDefaultNamespace("block/orange_concrete");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation DARK_GRAY = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation LIGHT_GRAY = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation YELLOW_CONCRETE = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation LIME_CONCRETE = ResourceLocation.withDefaultNamespace("block/lime_concrete");
    private static final ResourceLocation BLUE_CONCRETE = ResourceLocation.withDefaultNamespace("block/blue_concrete");

    /**
     * Length runs along model X and width along Z. Their halves, 2.5 and 1.0, anchor most
     * positions below, but many offsets are absolute numbers. Changing these constants therefore
     * moves only some parts.
     */
    private static final float AMBULANCE_LENGTH = 5.0f;
    private static final float AMBULANCE_WIDTH = 2.0f;
    /**
     * CAB_HEIGHT feeds the cab profile top and the cab rear wall and window sizes through
     * CAB_HEIGHT - 0.25 = 1.45, the cab body height.
     */
    private static final float CAB_HEIGHT = 1.7f;
    private static final float BOX_HEIGHT = 1.9f;

    /**
     * GROUND_CLEARANCE is the height of the chassis rails, and the cab and compartment sit 0.12 to
     * 0.20 above it. WHEEL_RADIUS also serves as the wheel-centre height, so the wheel is centred
     * one radius above y = 0.
     */
    private static final float GROUND_CLEARANCE = 0.35f;
    private static final float WHEEL_RADIUS = 0.38f;
    private static final float WHEEL_WIDTH = 0.2f;

    /**
     * Applied to the pose in render rather than baked into the mesh, so changing it shifts the
     * cached body and the dynamic parts together.
     */
    public static final float Y_GROUND_OFFSET = 0.0F;

    // Pre-computed cab body profile (centered at Z=0, half-width = AW/2)
    private static final float[][] CAB_PROFILE;
    /**
     * Start profile for the cab extrusion, derived from CAB_PROFILE once in the static block
     * below.
     */
    private static final float[][] CAB_FRONT_PROFILE;

    static {
        // The static block works out the cab's heights in block units: halfW = 1.0, cabBase = 0.35
        // + 0.20 = 0.55, and cabTop = 0.55 + 1.45 = 2.0.
        float halfW = AMBULANCE_WIDTH / 2.0f;
        float cabBase = GROUND_CLEARANCE + 0.20f;
        float cabTop = cabBase + CAB_HEIGHT - 0.25f;

        // Wide boxy cab profile — diesel truck proportions
        CAB_PROFILE = new float[][]{
            // Right side (+Z): bottom to top
            {cabBase, halfW - 0.08f},
            {cabBase + 0.02f, halfW},
            {cabBase + 0.35f, halfW + 0.02f},
            {cabTop - 0.1f, halfW + 0.01f},
            {cabTop, halfW * 0.92f},
            // Left side (-Z) mirrored
            {cabTop, -halfW * 0.92f},
            {cabTop - 0.1f, -halfW - 0.01f},
            {cabBase + 0.35f, -halfW - 0.02f},
            {cabBase + 0.02f, -halfW},
            {cabBase, -halfW + 0.08f},
        };
        // Each profile point is {y, z}. The ten points climb the +Z side and come back down the -Z
        // side, so the cab bulges to z = ±1.02 at y = 0.90 and pulls in to ±0.92 at the 2.0 roof
        // line, where the roof arc takes over. The front profile comes from generateNarrowProfile
        // with the factors 0.94 and 0.85.
        CAB_FRONT_PROFILE = VehicleGeometryHelper.generateNarrowProfile(CAB_PROFILE, 0.94f, 0.85f);
    }

    public AmbulanceRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AmbulanceVehicleEntity ambulance, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning before pushPose keeps the pose stack balanced. For a removed entity nothing is
        // drawn, not even the base renderer's extras.
        if (ambulance == null || ambulance.isRemoved()) return;
        super.render(ambulance, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.pushPose();
        poseStack.translate(0, Y_GROUND_OFFSET, 0);
        // The model is rotated by -entityYaw about +Y. The push/pop pair around this block keeps
        // the translation and rotation from leaking into whatever renders next.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        renderDetailedAmbulance(ambulance, poseStack, bufferSource, packedLight, partialTick);
        poseStack.popPose();
    }

    /**
     * ensureCacheBuilt must run before cachedBody is read, because the field is null until the
     * first build and after clearCache. The static body comes first, then the doors, wheels and
     * beacons. Each dynamic group is wrapped in its own push/pop, so its transforms stay local.
     */
    private void renderDetailedAmbulance(AmbulanceVehicleEntity ambulance, PoseStack poseStack,
                                        MultiBufferSource bufferSource, int packedLight, float partialTick) {
        ensureCacheBuilt();

        // Cached static body
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // renderEntity receives the yaw-rotated pose and the frame's light with no overlay tint.
        cachedBody.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);

        // Dynamic elements rendered with immediate mode
        TextureAtlasSprite whiteSprite = getSprite(WHITE_CONCRETE);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        TextureAtlasSprite glassSprite = getSprite(GLASS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        float halfLength = AMBULANCE_LENGTH / 2; // 2.5
        float halfWidth = AMBULANCE_WIDTH / 2;   // 1.0

        // Rear doors — swing open by 110 degrees when opened
        boolean rearDoorsOpen = ambulance.areRearDoorsOpen();
        // Both doors use the same angle. The left door adds it to -90 and the right door subtracts
        // it from 90, so the two doors swing in mirror image about their hinges.
        float doorAngle = rearDoorsOpen ? 110.0f : 0.0f;

        // rearX = 2.45, 0.05 inside the rear end and just behind the compartment's rear wall,
        // which ends at 2.43. Both door hinges sit here at the compartment floor height y = 0.55.
        float rearX = halfLength - 0.05f;

        // Left rear door (opens outward on hinges)
        poseStack.pushPose();
        // The hinge is at z = -0.94. With the doors closed, the -90 degree turn maps the door's
        // local +X to model +Z, so its 0.85 width runs from z = -0.94 to -0.09, and trim drawn at
        // negative local Z lands on the rear-facing side. When open, the turn becomes 20 degrees
        // and the door swings out behind the vehicle and toward -Z.
        poseStack.translate(rearX, GROUND_CLEARANCE + 0.20f, -halfWidth + 0.06f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-90 + doorAngle));
        // The panel is 0.85 wide, 1.8 tall and 0.06 thick. The window, handle, orange band and red
        // cross (a 0.08 x 0.25 upright and a 0.25 x 0.08 crossbar) each stand 0.01 to 0.02 proud
        // of the panel face, so they are not buried inside it.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -0.04f, 0.85f, 1.8f, 0.06f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.1f, 0.7f, -0.05f, 0.65f, 0.55f, 0.03f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.7f, 0.5f, -0.06f, 0.08f, 0.04f, 0.03f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.25f, -0.05f, 0.85f, 0.1f, 0.02f, orangeSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.38f, 0.35f, -0.05f, 0.08f, 0.25f, 0.02f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.3f, 0.42f, -0.05f, 0.25f, 0.08f, 0.02f, redSprite, packedLight);
        poseStack.popPose();

        // Right rear door
        poseStack.pushPose();
        // The right door mirrors the left. Its hinge is at z = +0.94, and the closed +90 degree
        // turn maps local +X to -Z, so the door spans z = 0.94 to 0.09. Its panel sits at local z
        // -0.02 to 0.04 with trim at positive local Z, which again puts the trim on the
        // rear-facing side.
        poseStack.translate(rearX, GROUND_CLEARANCE + 0.20f, halfWidth - 0.06f);
        poseStack.mulPose(Axis.YP.rotationDegrees(90 - doorAngle));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -0.02f, 0.85f, 1.8f, 0.06f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.1f, 0.7f, 0.02f, 0.65f, 0.55f, 0.03f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.7f, 0.5f, 0.03f, 0.08f, 0.04f, 0.03f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.25f, 0.03f, 0.85f, 0.1f, 0.02f, orangeSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.38f, 0.35f, 0.03f, 0.08f, 0.25f, 0.02f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.3f, 0.42f, 0.03f, 0.25f, 0.08f, 0.02f, redSprite, packedLight);
        poseStack.popPose();

        // Wheels (dynamic — rotation)
        renderWheels(ambulance, poseStack, bufferSource, packedLight);

        // Beacon lights (dynamic — rotation animation)
        renderBeaconLights(ambulance, poseStack, bufferSource, packedLight);
    }

    // ------------------------------------------------------------------
    // Wheels with detailed tire/rim
    // ------------------------------------------------------------------

    private void renderWheels(AmbulanceVehicleEntity ambulance, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight) {
        // Used as degrees about Z, the axle direction across the width.
        float wheelRotation = ambulance.getWheelRotation();
        float halfLength = AMBULANCE_LENGTH / 2;
        float halfWidth = AMBULANCE_WIDTH / 2;

        // One front axle at x = -1.85 carries a wheel on each side at z = ±1.04. A dual rear axle
        // at x = 1.80 has outer wheels at ±1.04 and inner wheels at ±0.78. The wheel arches in
        // buildStaticBody are placed from matching axle offsets, so moving a wheel here needs a
        // matching edit there.
        float[][] wheelPositions = {
            {-halfLength + 0.65f, WHEEL_RADIUS, -halfWidth - 0.04f},
            {-halfLength + 0.65f, WHEEL_RADIUS, halfWidth + 0.04f},
            {halfLength - 0.7f, WHEEL_RADIUS, -halfWidth - 0.04f},
            {halfLength - 0.7f, WHEEL_RADIUS, -halfWidth + 0.22f},
            {halfLength - 0.7f, WHEEL_RADIUS, halfWidth - 0.22f},
            {halfLength - 0.7f, WHEEL_RADIUS, halfWidth + 0.04f},
        };

        // Requests the same cutout atlas render type as the body.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite tireSprite = getSprite(DARK_GRAY);
        TextureAtlasSprite rimSprite = getSprite(IRON_BLOCK);

        // Each wheel gets its own push/pop, so translation and spin never stack from one wheel to
        // the next.
        for (float[] pos : wheelPositions) {
            poseStack.pushPose();
            poseStack.translate(pos[0], pos[1], pos[2]);
            poseStack.mulPose(Axis.ZP.rotationDegrees(wheelRotation));
            // 16 segments per wheel. The last argument is pos[2] < 0, true for the three wheels on
            // the -Z side and false for the three on the +Z side.
            VehicleGeometryHelper.renderDetailedWheel(poseStack, buffer, 16, WHEEL_RADIUS, 
                WHEEL_WIDTH, tireSprite, rimSprite, packedLight, pos[2] < 0);
            poseStack.popPose();
        }
    }

    // ------------------------------------------------------------------
    // Beacon light bar — multi-lens (red, blue, blue, red, white strobe)
    // ------------------------------------------------------------------

    private void renderBeaconLights(AmbulanceVehicleEntity ambulance, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int packedLight) {
        // While the siren is off, nothing here is drawn, including the housing.
        if (!ambulance.isSirenActive()) return;

        // Light bar height on the roof
        float beaconY = 2.53f;
        // beaconY = 2.53 matches the compartment roof top, 0.47 + 1.98 + 0.08. beaconRotation
        // drives both the lens spin, in degrees, and the flash phases, in radians after scaling.
        float beaconRotation = ambulance.getBeaconRotation();
        float halfLength = AMBULANCE_LENGTH / 2;

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);

        // 1. Light bar housing
        float barStartX = -halfLength + 1.5f;
        // barStartX = -1.0, so the 1.2-long housing spans x = -1.0 to 0.2, and its 0.7 depth from
        // z = -0.35 centres it across the roof.
        poseStack.pushPose();
        poseStack.translate(barStartX, beaconY, -0.35f);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 0, 0, 0, 1.2f, 0.06f, 0.7f, 0.02f, darkGraySprite, packedLight);
        poseStack.popPose();

        // 2. Translucent lenses
        VertexConsumer translucentBuffer = bufferSource.getBuffer(RenderType.translucent());

        // Alternating flash phases
        float phase1 = (float) (0.5 + 0.5 * Math.sin(beaconRotation * 0.12f));
        // phase1 and phase2 are the sine and cosine of the same angle, a quarter cycle apart, each
        // ranging 0 to 1. With beaconRotation = 0, phase1 is 0.5 and phase2 is 1.0.
        float phase2 = (float) (0.5 + 0.5 * Math.cos(beaconRotation * 0.12f));

        // Lenses 1-2: red, blue
        poseStack.pushPose();
        // Lenses sit 0.06 above the bar at z = -0.15, spaced 0.30 apart from x = -0.85. Their
        // spins alternate direction, and lenses 2 and 3 add a 45 degree offset.
        poseStack.translate(barStartX + 0.15f, beaconY + 0.06f, -0.15f);
        poseStack.mulPose(Axis.YP.rotationDegrees(beaconRotation));
        // Alpha maps phase 0..1 onto 150..255. Phase 0.5 gives (int)(150 + 52.5) = 202, so these
        // lenses never fade below 150.
        int redAlpha = (int)(150 + 105 * phase1);
        renderGlowingBeacon(poseStack, translucentBuffer, 0.1f, 0.14f, 255, 30, 30, redAlpha, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(barStartX + 0.45f, beaconY + 0.06f, -0.15f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-beaconRotation + 45));
        int blueAlpha = (int)(150 + 105 * phase2);
        renderGlowingBeacon(poseStack, translucentBuffer, 0.1f, 0.14f, 30, 80, 255, blueAlpha, packedLight);
        poseStack.popPose();

        // Lenses 3-4: blue, red
        poseStack.pushPose();
        poseStack.translate(barStartX + 0.75f, beaconY + 0.06f, -0.15f);
        poseStack.mulPose(Axis.YP.rotationDegrees(beaconRotation + 45));
        // Lens 3 takes phase1 and lens 4 takes phase2, so the two red lenses flash a quarter cycle
        // apart, and so do the two blue ones.
        blueAlpha = (int)(150 + 105 * phase1);
        renderGlowingBeacon(poseStack, translucentBuffer, 0.1f, 0.14f, 30, 80, 255, blueAlpha, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(barStartX + 1.05f, beaconY + 0.06f, -0.15f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-beaconRotation));
        redAlpha = (int)(150 + 105 * phase2);
        renderGlowingBeacon(poseStack, translucentBuffer, 0.1f, 0.14f, 255, 30, 30, redAlpha, packedLight);
        poseStack.popPose();

        // Lens 5: white center strobe
        poseStack.pushPose();
        // The strobe sits at x = -0.4, the bar's midpoint, and is not spun. Its alpha runs 0 to
        // 180 at 0.4 radians per unit of beaconRotation, about 3.3 times the lens rate, so it
        // blinks faster and can turn fully transparent.
        poseStack.translate(barStartX + 0.6f, beaconY + 0.06f, -0.15f);
        int strobeAlpha = (int)(180 * (0.5 + 0.5 * Math.sin(beaconRotation * 0.4f)));
        renderGlowingBeacon(poseStack, translucentBuffer, 0.08f, 0.10f, 255, 255, 255, strobeAlpha, packedLight);
        poseStack.popPose();
    }

    /**
     * Renders a full-bright lens: an open cylinder with a flat top cap.
     */
    private void renderGlowingBeacon(PoseStack poseStack, VertexConsumer buffer, float radius, float height, int r, int g, int b, int a, int light) {
        Matrix4f matrix = poseStack.last().pose();
        int segments = 8;
        // 0xF000F0 packs the maximum block and sky light levels, so the lens vertices carry full
        // brightness whatever the world light around them.
        int fullBright = 0xF000F0; // Glowing brightness light

        // Each of the 8 segments emits two quads: a side face from y = 0 up to height, and a
        // top-cap wedge whose centre vertex is repeated, giving a triangle in a quad-based buffer.
        // Index (i + 1) % segments joins the last segment back to the first to close the ring. The
        // UVs are plain 0 to 1 rather than sprite coordinates.
        for (int i = 0; i < segments; i++) {
            float c1 = VehicleGeometryHelper.cos(i, segments);
            float s1 = VehicleGeometryHelper.sin(i, segments);
            float c2 = VehicleGeometryHelper.cos((i + 1) % segments, segments);
            float s2 = VehicleGeometryHelper.sin((i + 1) % segments, segments);

            float x1 = radius * c1;
            float z1 = radius * s1;
            float x2 = radius * c2;
            float z2 = radius * s2;

            // Cylinder sides
            buffer.addVertex(matrix, x1, 0, z1).setColor(r, g, b, a).setUv(0, 0).setLight(fullBright).setNormal(c1, 0, s1);
            buffer.addVertex(matrix, x2, 0, z2).setColor(r, g, b, a).setUv(1, 0).setLight(fullBright).setNormal(c2, 0, s2);
            buffer.addVertex(matrix, x2, height, z2).setColor(r, g, b, a).setUv(1, 1).setLight(fullBright).setNormal(c2, 0, s2);
            buffer.addVertex(matrix, x1, height, z1).setColor(r, g, b, a).setUv(0, 1).setLight(fullBright).setNormal(c1, 0, s1);

            // Flat top cap
            buffer.addVertex(matrix, 0, height, 0).setColor(r, g, b, a).setUv(0.5f, 0.5f).setLight(fullBright).setNormal(0, 1, 0);
            buffer.addVertex(matrix, x1, height, z1).setColor(r, g, b, a).setUv(0, 0).setLight(fullBright).setNormal(0, 1, 0);
            buffer.addVertex(matrix, x2, height, z2).setColor(r, g, b, a).setUv(1, 0).setLight(fullBright).setNormal(0, 1, 0);
            buffer.addVertex(matrix, 0, height, 0).setColor(r, g, b, a).setUv(0.5f, 0.5f).setLight(fullBright).setNormal(0, 1, 0);
        }
    }


    // ------------------------------------------------------------------
    // Sprite cache
    // ------------------------------------------------------------------

    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Each sprite lookup goes through SpriteCache; the renderer keeps no sprite fields of its
        // own.
        return SpriteCache.get(texture);
    }

    // ------------------------------------------------------------------
    // Static body — captured once into the cached mesh
    // ------------------------------------------------------------------

    private void buildStaticBody(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite whiteSprite = getSprite(WHITE_CONCRETE);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);
        TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY);
        TextureAtlasSprite glassSprite = getSprite(GLASS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_CONCRETE);
        TextureAtlasSprite limeSprite = getSprite(LIME_CONCRETE);

        float halfLength = AMBULANCE_LENGTH / 2; // 2.5
        float halfWidth = AMBULANCE_WIDTH / 2;   // 1.0

        // ================================================================
        // CHASSIS — low-profile frame rails and cross members
        // ================================================================

        poseStack.pushPose();
        // The frame origin is the front-left-bottom corner (-2.5, 0.35, -1.0). The two 4.6-long
        // rails run at local z 0.1 and 1.75.
        poseStack.translate(-halfLength, GROUND_CLEARANCE, -halfWidth);

        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.2f, 0.00f, 0.1f, AMBULANCE_LENGTH - 0.4f, 0.12f, 0.15f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.2f, 0.00f, AMBULANCE_WIDTH - 0.25f, AMBULANCE_LENGTH - 0.4f, 0.12f, 0.15f, darkGraySprite, packedLight);
        // Four cross members at x = 0.4 + i * 4.2 / 3, which gives 0.4, 1.8, 3.2 and 4.6. The last
        // ends at 4.72, just inside the rails' 4.8 end.
        for (int i = 0; i < 4; i++) {
            float xPos = 0.4f + i * (AMBULANCE_LENGTH - 0.8f) / 3;
            VehicleGeometryHelper.renderBox(poseStack, consumer, xPos, 0.04f, 0.25f, 0.12f, 0.08f, AMBULANCE_WIDTH - 0.5f, darkGraySprite, packedLight);
        }
        poseStack.popPose();

        // ================================================================
        // CAB
        // ================================================================

        float cabLength = 1.3f;
        float cabStartX = -halfLength + 0.08f; // -2.42f

        poseStack.pushPose();
        // Only X is shifted here, so Y and Z stay in model coordinates, which is what the {y, z}
        // cab profiles and the Z-centred roof arc expect.
        poseStack.translate(cabStartX, 0, 0);

        // 1. Cab underside plate
        poseStack.pushPose();
        poseStack.translate(0, GROUND_CLEARANCE + 0.12f, -halfWidth);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.08f, cabLength, 0.08f, AMBULANCE_WIDTH - 0.16f, darkGraySprite, packedLight);
        poseStack.popPose();

        // 2. Boxy truck cab profile frame
        VehicleGeometryHelper.renderMorphedExtrusionCapped(poseStack, consumer, CAB_FRONT_PROFILE, CAB_PROFILE, 0, cabLength, whiteSprite, packedLight);

        // 2.5 Rounded cab roof arc
        float cabFloor = GROUND_CLEARANCE + 0.20f;
        float cabBodyHeight = CAB_HEIGHT - 0.25f;
        float roofY = cabFloor + cabBodyHeight;           // 2.0f
        float cabRoofRadius = halfWidth * 0.92f;          // 0.92f
        float cabRoofStartAngle = (float) (Math.PI * 0.15f); // 27 degrees
        float cabRoofEndAngle = (float) (Math.PI * 0.85f);   // 153 degrees
        // cabRoofBottomY = sin(27°) * 0.92 ≈ 0.418 is the arc's height at both ends, since
        // sin(0.15π) equals sin(0.85π). Translating by 2.0 - 0.418 ≈ 1.582 puts those ends on the
        // 2.0 cab roof line at z ≈ ±0.82, with the crown at about 2.50.
        float cabRoofBottomY = (float) Math.sin(cabRoofStartAngle) * cabRoofRadius;

        poseStack.pushPose();
        poseStack.translate(0, roofY - cabRoofBottomY, 0);

        // Roof arc with triangle-fan end caps
        VehicleGeometryHelper.renderArcX(poseStack, consumer, 6, cabRoofRadius, cabRoofStartAngle, cabRoofEndAngle, 0, cabLength, whiteSprite, packedLight);
        Matrix4f cabRoofM = poseStack.last().pose();
        // The fans close the arc's open ends. Each of the six slices adds one triangle at x = 0
        // facing -X and one at x = cabLength facing +X, both fanned from the chord midpoint (y
        // 0.418, z 0). The back triangle lists its arc points in reverse, so its winding matches
        // its opposite normal.
        for (int i = 0; i < 6; i++) {
            float a1 = cabRoofStartAngle + (cabRoofEndAngle - cabRoofStartAngle) * i / 6.0f;
            float a2 = cabRoofStartAngle + (cabRoofEndAngle - cabRoofStartAngle) * (i + 1) / 6.0f;
            float ry1 = (float) Math.sin(a1) * cabRoofRadius;
            float rz1 = (float) Math.cos(a1) * cabRoofRadius;
            float ry2 = (float) Math.sin(a2) * cabRoofRadius;
            float rz2 = (float) Math.cos(a2) * cabRoofRadius;
            VehicleGeometryHelper.addTri(consumer, cabRoofM, 0.0f, cabRoofBottomY, 0.0f, 0.0f, ry1, rz1, 0.0f, ry2, rz2, whiteSprite, packedLight, -1f, 0f, 0f);
            VehicleGeometryHelper.addTri(consumer, cabRoofM, cabLength, cabRoofBottomY, 0.0f, cabLength, ry2, rz2, cabLength, ry1, rz1, whiteSprite, packedLight, 1f, 0f, 0f);
        }
        poseStack.popPose();

        // 3. Cab rear wall
        poseStack.pushPose();
        poseStack.translate(0, GROUND_CLEARANCE + 0.12f, -halfWidth);
        // The wall fills the last 0.08 of the cab length. Its 1.45 height matches the cab body,
        // and its 1.84 depth sits inside 0.08 margins on both sides.
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabLength - 0.08f, 0.08f, 0.08f, 0.08f, CAB_HEIGHT - 0.25f, AMBULANCE_WIDTH - 0.16f, whiteSprite, packedLight);
        poseStack.popPose();

        poseStack.popPose(); // End of cab body section

        // Detailed Boxy Truck Cab Windows & Props
        poseStack.pushPose();
        // Uses the same base as the underside plate, at y = 0.47 and z = -1.0, so local Z runs 0
        // to 2.0 across the cab.
        poseStack.translate(cabStartX, GROUND_CLEARANCE + 0.12f, -halfWidth);

        // Window dimensions
        float windowBottomY = GROUND_CLEARANCE + 0.08f;
        // windowBottomY is 0.43 local, which is 0.90 in model space, and windowHeight = 1.45 -
        // 0.45 = 1.0.
        float windowHeight = cabBodyHeight - 0.45f;
        
        // 4a. Windshield glass, tilted
        poseStack.pushPose();
        poseStack.translate(0.08f, windowBottomY, 0.12f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15.0f)); // Windshield tilt
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.04f, windowHeight, AMBULANCE_WIDTH - 0.24f, glassSprite, packedLight);
        poseStack.popPose();

        // 4b. Door glass panels
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.25f, windowBottomY, -0.02f, 0.45f, windowHeight, 0.04f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.75f, windowBottomY, -0.02f, 0.40f, windowHeight, 0.04f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.25f, windowBottomY, AMBULANCE_WIDTH - 0.02f, 0.45f, windowHeight, 0.04f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.75f, windowBottomY, AMBULANCE_WIDTH - 0.02f, 0.40f, windowHeight, 0.04f, glassSprite, packedLight);

        // 4c. Window pillars
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.20f, windowBottomY, -0.01f, 0.06f, windowHeight, 0.10f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.70f, windowBottomY, -0.01f, 0.06f, windowHeight, 0.10f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.20f, windowBottomY, AMBULANCE_WIDTH - 0.09f, 0.06f, windowHeight, 0.10f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.70f, windowBottomY, AMBULANCE_WIDTH - 0.09f, 0.06f, windowHeight, 0.10f, whiteSprite, packedLight);

        // 4d. Seats (cushion and backrest)
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.5f, 0.08f, 0.15f, 0.35f, 0.25f, 0.35f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.82f, 0.08f, 0.15f, 0.06f, 0.45f, 0.35f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.5f, 0.08f, AMBULANCE_WIDTH - 0.50f, 0.35f, 0.25f, 0.35f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.82f, 0.08f, AMBULANCE_WIDTH - 0.50f, 0.06f, 0.45f, 0.35f, darkGraySprite, packedLight);

        // 7. Dashboard panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.12f, GROUND_CLEARANCE - 0.02f, 0.10f, 0.25f, 0.12f, AMBULANCE_WIDTH - 0.20f, darkGraySprite, packedLight);

        // 8. Small gray dash panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.28f, 0.50f, 0.28f, 0.04f, 0.18f, 0.22f, graySprite, packedLight);

        poseStack.popPose();

        // 5. Cab side doors
        poseStack.pushPose();
        // These cab doors are fixed in the cached mesh, unlike the rear doors. The left frame
        // starts at z = -1.02 and draws its panel and trim at negative local Z; the right starts
        // at 1.02 with positive offsets, so the trim faces outward on both.
        poseStack.translate(cabStartX + 0.20f, GROUND_CLEARANCE + 0.20f, -halfWidth - 0.02f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -0.04f, 0.55f, 1.32f, 0.06f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.05f, 0.45f, -0.05f, 0.45f, 0.50f, 0.03f, glassSprite, packedLight); // slim window
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.4f, 0.3f, -0.06f, 0.08f, 0.03f, 0.02f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.0f, 0.2f, -0.05f, 0.55f, 0.08f, 0.02f, orangeSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(cabStartX + 0.20f, GROUND_CLEARANCE + 0.20f, halfWidth + 0.02f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -0.02f, 0.55f, 1.32f, 0.06f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.05f, 0.45f, 0.02f, 0.45f, 0.50f, 0.03f, glassSprite, packedLight); // slim window
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.4f, 0.3f, 0.04f, 0.08f, 0.03f, 0.02f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.0f, 0.2f, 0.03f, 0.55f, 0.08f, 0.02f, orangeSprite, packedLight);
        poseStack.popPose();

        // Patient compartment
        float boxStartX = cabStartX + cabLength; // -2.42f + 1.3f = -1.12f
        float boxLength = AMBULANCE_LENGTH - cabLength - 0.15f; // 5.0 - 1.3 - 0.15 = 3.55f
        // Walls, stripes, crosses, windows and interior fittings all measure their Y from this
        // floor offset.
        float boxFloor = 0.08f;

        poseStack.pushPose();
        // The compartment origin is (-1.12, 0.47, -1.0), so local Z runs 0 to 2.0 and the walls
        // sit at 0 and 1.94.
        poseStack.translate(boxStartX, GROUND_CLEARANCE + 0.12f, -halfWidth);

        // 1. Compartment floor
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.05f, boxLength, 0.08f, AMBULANCE_WIDTH - 0.10f, darkGraySprite, packedLight);

        // 2. Side walls and roof
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 6, 0, boxFloor, 0, boxLength, AMBULANCE_WIDTH - 0.10f, 0.06f, 0.02f, whiteSprite, packedLight);
        // Wall height is AMBULANCE_WIDTH - 0.10 = 1.9. This equals BOX_HEIGHT but is worked out
        // from the width, so changing the width also changes the wall height. The right wall's z
        // of AMBULANCE_WIDTH - 0.06 keeps its 0.06 thickness flush with z = 2.0.
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 6, 0, boxFloor, AMBULANCE_WIDTH - 0.06f, boxLength, AMBULANCE_WIDTH - 0.10f, 0.06f, 0.02f, whiteSprite, packedLight);
        
        // The roof slab starts at y = 0.08 + 1.9 = 1.98 and is 0.08 thick across the full 2.0
        // width. Its top, 2.06 local or 2.53 in model space, is the height the light bar uses.
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 0, boxFloor + (AMBULANCE_WIDTH - 0.10f), 0, boxLength, 0.08f, AMBULANCE_WIDTH, 0.03f, whiteSprite, packedLight);

        // 3. Rounded roof edges
        poseStack.pushPose();
        // The edge arcs have radius 0.08 from the roof base: the left covers angles π/2 to π at z
        // = 0, and the right covers 0 to π/2 at z = 2.0.
        poseStack.translate(0, boxFloor + (AMBULANCE_WIDTH - 0.10f), 0);
        // Left edge
        VehicleGeometryHelper.renderArcX(poseStack, consumer, 4, 0.08f, (float) (Math.PI / 2), (float) (Math.PI), 0, boxLength, whiteSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0, boxFloor + (AMBULANCE_WIDTH - 0.10f), AMBULANCE_WIDTH);
        // Right edge
        VehicleGeometryHelper.renderArcX(poseStack, consumer, 4, 0.08f, 0, (float) (Math.PI / 2), 0, boxLength, whiteSprite, packedLight);
        poseStack.popPose();

        // Emergency stripes (profile: Y=height, Z=inward/outward depth)
        float[][] leftStripeProfile = {{boxFloor + 0.30f, -0.035f}, {boxFloor + 0.42f, -0.040f}, {boxFloor + 0.42f, -0.055f}, {boxFloor + 0.30f, -0.050f}};
        // Each stripe is a {y, z} quad extruded along X over the full compartment length, sitting
        // 0.035 to 0.055 outside the wall face. The orange band spans local y 0.38 to 0.50 and the
        // red one 0.58 to 0.64.
        VehicleGeometryHelper.renderExtrudedProfile(poseStack, consumer, leftStripeProfile, 0, boxLength, orangeSprite, packedLight);

        float[][] leftRedStripeProfile = {{boxFloor + 0.50f, -0.035f}, {boxFloor + 0.56f, -0.040f}, {boxFloor + 0.56f, -0.055f}, {boxFloor + 0.50f, -0.050f}};
        VehicleGeometryHelper.renderExtrudedProfile(poseStack, consumer, leftRedStripeProfile, 0, boxLength, redSprite, packedLight);

        // The right-hand profiles list their outer points where the left-hand ones list inner
        // points, so the point order is mirrored across the body.
        float[][] rightStripeProfile = {{boxFloor + 0.30f, AMBULANCE_WIDTH + 0.05f}, {boxFloor + 0.42f, AMBULANCE_WIDTH + 0.055f}, {boxFloor + 0.42f, AMBULANCE_WIDTH + 0.040f}, {boxFloor + 0.30f, AMBULANCE_WIDTH + 0.035f}};
        VehicleGeometryHelper.renderExtrudedProfile(poseStack, consumer, rightStripeProfile, 0, boxLength, orangeSprite, packedLight);

        float[][] rightRedStripeProfile = {{boxFloor + 0.50f, AMBULANCE_WIDTH + 0.05f}, {boxFloor + 0.56f, AMBULANCE_WIDTH + 0.055f}, {boxFloor + 0.56f, AMBULANCE_WIDTH + 0.040f}, {boxFloor + 0.50f, AMBULANCE_WIDTH + 0.035f}};
        VehicleGeometryHelper.renderExtrudedProfile(poseStack, consumer, rightRedStripeProfile, 0, boxLength, redSprite, packedLight);

        // Medical cross markers on both sides
        float crossCenterX = boxLength * 0.40f;
        // crossCenterX = 3.55 * 0.40 = 1.42 and crossCenterY = 1.22 local. Each cross is a 0.12 x
        // 0.35 upright and a 0.35 x 0.12 crossbar, both centred there on 0.02-thick plates at z =
        // -0.03 and z = 2.01, outside both walls.
        float crossCenterY = boxFloor + 1.14f;
        float crossSize = 0.35f;
        
        // Left cross
        VehicleGeometryHelper.renderBox(poseStack, consumer, crossCenterX - 0.06f, crossCenterY - crossSize / 2, -0.03f, 0.12f, crossSize, 0.02f, limeSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, crossCenterX - crossSize / 2, crossCenterY - 0.06f, -0.03f, crossSize, 0.12f, 0.02f, limeSprite, packedLight);

        // Right cross
        VehicleGeometryHelper.renderBox(poseStack, consumer, crossCenterX - 0.06f, crossCenterY - crossSize / 2, AMBULANCE_WIDTH + 0.01f, 0.12f, crossSize, 0.02f, limeSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, crossCenterX - crossSize / 2, crossCenterY - 0.06f, AMBULANCE_WIDTH + 0.01f, crossSize, 0.12f, 0.02f, limeSprite, packedLight);

        // Compartment side windows
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.15f, boxFloor + 0.80f, -0.02f, 0.40f, 0.45f, 0.03f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.65f, boxFloor + 0.80f, -0.02f, 0.40f, 0.45f, 0.03f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.15f, boxFloor + 0.80f, -0.02f, 0.40f, 0.45f, 0.03f, glassSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.15f, boxFloor + 0.80f, AMBULANCE_WIDTH - 0.01f, 0.40f, 0.45f, 0.03f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.65f, boxFloor + 0.80f, AMBULANCE_WIDTH - 0.01f, 0.40f, 0.45f, 0.03f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.15f, boxFloor + 0.80f, AMBULANCE_WIDTH - 0.01f, 0.40f, 0.45f, 0.03f, glassSprite, packedLight);

        // Stretcher and side bench
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.30f, boxFloor + 0.15f, 0.40f, 1.8f, 0.06f, 0.60f, lightGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.20f, boxFloor, 0.08f, 1.5f, 0.25f, 0.30f, graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.20f, boxFloor + 0.25f, 0.08f, 1.5f, 0.40f, 0.06f, graySprite, packedLight);

        // Oxygen tanks rack
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.20f, boxFloor, 1.65f, 0.60f, 0.90f, 0.28f, lightGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.22f, boxFloor + 0.05f, 1.64f, 0.25f, 0.35f, 0.02f, graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.52f, boxFloor + 0.05f, 1.64f, 0.25f, 0.35f, 0.02f, graySprite, packedLight);

        // Medical cooling fridge box
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.90f, boxFloor + 0.50f, 1.70f, 0.35f, 0.30f, 0.20f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.92f, boxFloor + 0.55f, 1.69f, 0.30f, 0.20f, 0.02f, glassSprite, packedLight);
        
        // General medical rack support pole
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.40f, boxFloor, 1.75f, 0.15f, 0.50f, 0.15f, graySprite, packedLight);

        // Lime cylinder on the rack
        poseStack.pushPose();
        poseStack.translate(1.47f, boxFloor + 0.45f, AMBULANCE_WIDTH - 0.18f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.05f, 0.35f, limeSprite, packedLight);
        poseStack.popPose();

        // Rear wall panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, boxLength - 0.04f, boxFloor, 0.06f, 0.04f, AMBULANCE_WIDTH - 0.10f, AMBULANCE_WIDTH - 0.12f, whiteSprite, packedLight);

        // The rear wall panel drawn just above fills local x 3.51 to 3.55, which is model 2.39 to
        // 2.43, just ahead of the rear-door hinge line at 2.45.
        poseStack.popPose();

        // ================================================================
        // EXTERIOR EQUIPMENT
        // ================================================================

        // Side mirrors (arm + glass)
        poseStack.pushPose();
        // The mirrors stand 0.2 outside the cab sides at y = 1.8. Their glass spans z -1.17 to
        // -1.09 on the left and 1.09 to 1.17 on the right, the mirror image of each other.
        poseStack.translate(cabStartX + 0.15f, 1.8f, -halfWidth - 0.2f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 6, 0.015f, 0.15f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.08f, -0.12f, 0.03f, 0.12f, 0.18f, 0.08f, glassSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(cabStartX + 0.15f, 1.8f, halfWidth + 0.2f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 6, 0.015f, 0.15f, darkGraySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.08f, -0.12f, -0.11f, 0.12f, 0.18f, 0.08f, glassSprite, packedLight);
        poseStack.popPose();

        // Front bumper and grille with horizontal slats
        poseStack.pushPose();
        // The bumper and grille frame sits at x = -2.54, y = 0.5. The four slats step up by 0.09
        // from y 0.05 to 0.32 and stand 0.02 forward of the grille panel.
        poseStack.translate(-halfLength - 0.04f, 0.5f, -halfWidth);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, -0.08f, -0.08f, 0.08f, 0.1f, 0.2f, AMBULANCE_WIDTH - 0.16f, 0.03f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.15f, 0.06f, 0.4f, 1.7f, darkGraySprite, packedLight);
        for (int i = 0; i < 4; i++) {
            float slotY = 0.05f + i * 0.09f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, -0.02f, slotY, 0.2f, 0.1f, 0.035f, 1.6f, graySprite, packedLight);
        }
        poseStack.popPose();

        // Headlights
        poseStack.pushPose();
        // The headlight lenses span x -2.55 to -2.50, across z -0.90 to -0.72 and 0.72 to 0.90 in
        // model space.
        poseStack.translate(-halfLength - 0.02f, 0.7f, -halfWidth);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.03f, 0, 0.1f, 0.05f, 0.12f, 0.18f, yellowSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.03f, 0, 1.72f, 0.05f, 0.12f, 0.18f, yellowSprite, packedLight);
        poseStack.popPose();

        // Tail lights (red with orange indicator above)
        poseStack.pushPose();
        // Tail lights sit on the rear face at z -0.92 to -0.80 and 0.80 to 0.92, each with an
        // orange block 0.01 above the red one.
        poseStack.translate(halfLength - 0.02f, 0.7f, -halfWidth);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.08f, 0.05f, 0.1f, 0.12f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.11f, 0.08f, 0.05f, 0.06f, 0.12f, orangeSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 1.8f, 0.05f, 0.1f, 0.12f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.11f, 1.8f, 0.05f, 0.06f, 0.12f, orangeSprite, packedLight);
        poseStack.popPose();

        // Twin rear pipes
        poseStack.pushPose();
        // The pipes start 0.06 past the rear end at y = 0.43 and z = ±0.25, tapering from radius
        // 0.04 to 0.03 over 0.2.
        poseStack.translate(halfLength + 0.06f, 0.43f, -0.25f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 0.04f, 0.03f, 0.2f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.06f, 0.43f, 0.25f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 0.04f, 0.03f, 0.2f, ironSprite, packedLight);
        poseStack.popPose();

        // Vertical rear grab handles
        poseStack.pushPose();
        poseStack.translate(halfLength - 0.02f, 0.85f, -halfWidth + 0.15f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.012f, 0.25f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength - 0.02f, 0.85f, halfWidth - 0.15f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.012f, 0.25f, ironSprite, packedLight);
        poseStack.popPose();

        // Compartment side handles
        float patBoxStartX = cabStartX + cabLength - 0.02f;
        // patBoxStartX = -1.14, 0.02 ahead of boxStartX. The side handles sit 0.3 behind it at x =
        // -0.84, y = 1.15.
        poseStack.pushPose();
        poseStack.translate(patBoxStartX + 0.3f, 1.15f, -halfWidth - 0.03f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.2f, 0.02f, 0.03f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(patBoxStartX + 0.3f, 1.15f, halfWidth);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.2f, 0.02f, 0.03f, ironSprite, packedLight);
        poseStack.popPose();

        // Rear chevron stripes
        Matrix4f chevronM = poseStack.last().pose();
        // chevronM is taken with no extra push, so these quads are written directly in model space
        // on the rear face at x = 2.49. Each is a 0.06-tall band rising from y 0.85 near the
        // centre line (z = ±0.05) to y 1.14–1.20 at z = ∓0.85, so together they form a V. Both
        // face +X, and the right quad's vertex order is mirrored.
        float chevronX = halfLength - 0.01f;
        float chevronBaseY = 0.85f;
        VehicleGeometryHelper.addQuad(consumer, chevronM, chevronX, chevronBaseY, -0.05f, chevronX, chevronBaseY + 0.06f, -0.05f, chevronX, chevronBaseY + 0.35f, -halfWidth + 0.15f, chevronX, chevronBaseY + 0.29f, -halfWidth + 0.15f, orangeSprite, packedLight, 1f, 0f, 0f);
        VehicleGeometryHelper.addQuad(consumer, chevronM, chevronX, chevronBaseY + 0.06f, 0.05f, chevronX, chevronBaseY, 0.05f, chevronX, chevronBaseY + 0.29f, halfWidth - 0.15f, chevronX, chevronBaseY + 0.35f, halfWidth - 0.15f, orangeSprite, packedLight, 1f, 0f, 0f);

        // Roof antenna
        poseStack.pushPose();
        // The antenna rises 0.3 from y = 2.5 at x = -0.64, near the front of the compartment roof.
        poseStack.translate(patBoxStartX + 0.5f, 2.5f, -0.02f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.012f, 0.3f, darkGraySprite, packedLight);
        poseStack.popPose();

        // Rear step
        VehicleGeometryHelper.renderBox(poseStack, consumer, halfLength - 0.35f, 0.39f, -halfWidth + 0.15f, 0.3f, 0.04f, 1.7f, ironSprite, packedLight);

        // Front wiper arms
        poseStack.pushPose();
        // The wiper arms sit at x = -2.30, y = 1.1, z = ±0.22, tilted -18 degrees about Z, 3
        // degrees more than the -15 degree windshield.
        float wiperY = 1.1f;
        poseStack.translate(cabStartX + 0.12f, wiperY, -0.22f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18)); // Windshield rake
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.30f, 0.01f, 0.01f, darkGraySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(cabStartX + 0.12f, wiperY, 0.22f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18)); // Windshield rake
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.30f, 0.01f, 0.01f, darkGraySprite, packedLight);
        poseStack.popPose();

        // === WHEEL ARCHES ===
        float archRadius = WHEEL_RADIUS + 0.06f;
        // Arches use radius 0.44, 0.06 larger than the wheels, centred at wheel height 0.38 on the
        // same axle X values as renderWheels. Their Z offsets differ slightly from the wheel
        // centres. The last argument is -1 for the three arches on the -Z side and +1 for the
        // three on the +Z side.
        int archSegments = 8;

        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.65f, WHEEL_RADIUS, -halfWidth - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, darkGraySprite, packedLight, -1f);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.65f, WHEEL_RADIUS, halfWidth - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, darkGraySprite, packedLight, 1f);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength - 0.70f, WHEEL_RADIUS, -halfWidth - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, darkGraySprite, packedLight, -1f);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength - 0.70f, WHEEL_RADIUS, -halfWidth + 0.18f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, darkGraySprite, packedLight, -1f);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength - 0.70f, WHEEL_RADIUS, halfWidth - 0.26f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, darkGraySprite, packedLight, 1f);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength - 0.70f, WHEEL_RADIUS, halfWidth - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, darkGraySprite, packedLight, 1f);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(AmbulanceVehicleEntity entity) {
        // Every sprite comes from the block atlas, so the atlas is returned rather than a
        // per-entity texture.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
