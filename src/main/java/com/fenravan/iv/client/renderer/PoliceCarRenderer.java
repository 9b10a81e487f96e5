/*
 * Builds a police car model each frame from boxes, extruded cross-sections, arcs and cylinders
 * textured with vanilla block-atlas sprites. Geometry that never changes is recorded once by
 * buildStaticBody into a static mesh shared by every car and replayed under the live pose. Doors,
 * wheels, light bar, lights and mirrors are drawn afresh each frame, several of them from per-car
 * state such as door, steering, wheel spin, siren and headlight values. render turns the pose by
 * the entity yaw once, and each part pushes and pops its own transform so none leaks into the
 * next. Coordinates are in blocks: X runs along the car with the nose at negative X, Y is up, and
 * Z is across with the left side at negative Z.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.PoliceCarEntity;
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
 * Detailed 3D Police Car Renderer — assembled from individual blocks/parts,
 * not a single box. Includes body, cabin, windows, wheels, lightbar,
 * headlights, taillights, mirrors, bumpers, and emergency equipment.
 * All geometry is built procedurally to create a recognizable police cruiser.
 * Uses vanilla atlas sprites and translucent glow boxes for lights.
 */
public class PoliceCarRenderer extends EntityRenderer<PoliceCarEntity> {

    // === Cached static body mesh (built once) ===
    private static com.fenravan.iv.client.renderer.CachedMeshRenderer.PrecomputedMesh cachedBody;

    /**
     * Lazily fills the shared static cachedBody, so only the first render after start-up or after
     * clearCache pays for buildStaticBody. The build uses a fresh PoseStack at identity, so the
     * captured vertices are in car-local coordinates. It is given a light value of 0; the real
     * pose and packedLight are supplied later, when renderEntity replays the mesh.
     */
    private void ensureCacheBuilt() {
        if (cachedBody != null) return;
        PoseStack buildPs = new PoseStack();
        com.fenravan.iv.client.renderer.CachedMeshRenderer.VertexCapture cap =
                new com.fenravan.iv.client.renderer.CachedMeshRenderer.VertexCapture();
        // buildStaticBody writes into the capture instead of a real buffer, and buildMesh turns
        // what was captured into the reusable mesh.
        buildStaticBody(buildPs, cap, 0);
        cachedBody = cap.buildMesh();
    }

    /**
     * Dropping the mesh makes the next ensureCacheBuilt call run buildStaticBody again, which also
     * looks the sprites up again through getSprite. Without this call, edits to the static
     * geometry or changes to the sprites never reach the cached body, because it is built only
     * once.
     */
    public static void clearCache() { cachedBody = null; }

    // === Vanilla Minecraft Atlas Sprite Locations ===
    // All textures from the vanilla block atlas — no custom texture dependencies
    private static final ResourceLocation BLACK_CONCRETE   = ResourceLocation.withDefaultNamespace("block/black_concrete");
    /**
     * Each location names a texture inside the block atlas. getSprite resolves it, and every
     * buffer in this class binds InventoryMenu.BLOCK_ATLAS, so these must stay block-atlas
     * textures for the sprite UVs to match the bound texture.
     */
    private static final ResourceLocation WHITE_CONCRETE   = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation BLUE_CONCRETE    = ResourceLocation.withDefaultNamespace("block/blue_concrete");
    private static final ResourceLocation GRAY_CONCRETE    = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation LIGHT_GRAY       = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation IRON_BLOCK       = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation GLASS            = ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation YELLOW_CONCRETE  = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation RED_CONCRETE     = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation ORANGE_CONCRETE  = ResourceLocation.withDefaultNamespace("block/orange_concrete");

    // === Vehicle Dimensions ===
    private static final float CAR_LENGTH  = 4.0f;
    /**
     * CAR_WIDTH drives halfWidth (0.9), but several offsets below are literals that assume 1.8.
     * Examples are the right-side pillar offset 1.68 (1.8 − 0.12), the 1.56 interior span between
     * the pillar rows, and the headlight and taillight pair offsets. A new width means updating
     * those literals as well.
     */
    private static final float CAR_WIDTH   = 1.8f;
    /**
     * BODY_HEIGHT feeds only the door panel height: 0.6 + (1.2 − 0.95) − 0.08 = 0.77.
     */
    private static final float BODY_HEIGHT = 0.6f;
    private static final float CABIN_HEIGHT = 0.8f;

    // Ground clearance: car body bottom sits 0.25 blocks above ground
    private static final float GROUND_CLEARANCE = 0.25f;
    public static final float Y_GROUND_OFFSET = 0.0f;

    // Wheel dimensions
    private static final float WHEEL_RADIUS = 0.32f;
    /**
     * WHEEL_RADIUS sets the wheel size and the height of the arch centres, while renderWheels
     * places the axles at the literal 0.32. The two must stay equal for the tyres to touch y = 0
     * and sit centred in their arches.
     */
    private static final float WHEEL_WIDTH  = 0.15f;

    // === Cached realistic profiles for car body ===
    private static final float[][] CABIN_PROFILE = VehicleGeometryHelper.generateCarProfile(
            CAR_WIDTH, 1.4000001f, 0.35f, 6, 0.03f);
    private static final float[][] HOOD_FRONT_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
            CABIN_PROFILE, 0.92f, 0.72f);
    private static final float[][] HOOD_REAR_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
            CABIN_PROFILE, 1.0f, 0.95f);
    private static final float[][] TRUNK_FRONT_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
            CABIN_PROFILE, 1.0f, 0.95f);
    private static final float[][] TRUNK_REAR_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
            CABIN_PROFILE, 0.94f, 0.75f);

    public PoliceCarRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Cars that are null or already removed are skipped. super.render runs before the push, so
     * vanilla's own entity rendering sees the unrotated pose. The pose is then turned by
     * −entityYaw about Y so local X follows the car's heading. Every part below is drawn under
     * that one rotation, and the final popPose leaves the caller's stack exactly as it arrived.
     */
    @Override
    public void render(PoliceCarEntity car, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Null check
        if (car == null || car.isRemoved()) {
            return;
        }

        super.render(car, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        poseStack.pushPose();
        poseStack.translate(0, 0, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));

        // Render all car components
        renderDetailedPoliceCar(car, poseStack, bufferSource, packedLight);
        // Each part pushes and pops its own pose, so this order decides only the order of drawing,
        // not where anything lands.
        renderWheels(car, poseStack, bufferSource, packedLight);
        renderLightBar(car, poseStack, bufferSource, packedLight);
        renderHeadlights(car, poseStack, bufferSource, packedLight);
        renderTaillights(car, poseStack, bufferSource, packedLight);
        renderMirrors(poseStack, bufferSource, packedLight);

        poseStack.popPose();
    }

    /**
     * Every sprite lookup goes through SpriteCache, including the ones whose UVs get baked into
     * the cached mesh during buildStaticBody.
     */
    private net.minecraft.client.renderer.texture.TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    /**
     * Renders the cached static body and the four opening doors.
     */
    private void renderDetailedPoliceCar(PoliceCarEntity car, PoseStack poseStack,
                                          MultiBufferSource bufferSource, int packedLight) {
        // === Cached static body mesh ===
        ensureCacheBuilt();
        // This is the cutout, no-cull render type on the block atlas. Back faces are not culled,
        // so thin boxes and one-sided triangles show from both sides.
        com.mojang.blaze3d.vertex.VertexConsumer consumer =
                bufferSource.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                        net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
        // This replays the captured vertices under the current rotated pose with this frame's
        // light, instead of rerunning buildStaticBody every frame.
        cachedBody.renderEntity(poseStack, consumer, packedLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);

        // Only the door geometry below reads these sprites. The doors are drawn live because their
        // angle depends on car state, which the shared static mesh cannot hold.
        net.minecraft.client.renderer.texture.TextureAtlasSprite whiteSprite = getSprite(WHITE_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite blueSprite = getSprite(BLUE_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        net.minecraft.client.renderer.texture.TextureAtlasSprite glassSprite = getSprite(GLASS);
        float halfLength = CAR_LENGTH / 2.0f;  // 2.0
        float halfWidth = CAR_WIDTH / 2.0f;    // 0.9
        // These layout values copy the ones declared in buildStaticBody. The doors line up with
        // the pillars, sills and trim there only while both copies agree.
        float upperBodyTop = 0.95000005f;      // Y where upper body tapers (roof base level)
        float cabinStartX = -halfLength + 1.1f; // X where cabin starts (world X)
        float cabinEndX = halfLength - 0.9f;    // X where cabin ends
        float windowBottom = upperBodyTop + 0.25f; // world Y
        float windowHeight = 0.45000002f;
        float pillarWidth = 0.06f;

        // Door layout boundaries (X offsets from cabin start, panels sit on the side surface at ±halfWidth)
        float doorStartX = 0.12f;            // door hinge offset
        float frontDoorWidth = 0.58f;        // world width of front door panel
        float rearDoorWidth = 0.55f;         // world width of rear door panel
        float bPillarX = 0.72f;              // offset of B-pillar (between doors)
        float doorSillHeight = 0.08f;         // door panel bottom above body base
        boolean doorsOpen = car.areDoorsOpen();
        // The angle snaps between 0 and 65 degrees with no easing and no use of partialTick, so
        // the doors jump open or shut in one frame.
        float doorAngle = doorsOpen ? 65.0f : 0.0f;

        // Door panel sizes
        float doorPanelHeight = BODY_HEIGHT + (windowBottom - upperBodyTop) - doorSillHeight;
        float doorWindowHeight = windowHeight; // full glass on door
        float doorThickness = 0.06f;
        // doorYBase = 0.35 + 0.08 = 0.43. With doorPanelHeight 0.77, the painted panel ends at
        // 1.20, which is exactly windowBottom, and the window frame above it reaches 1.65.
        float doorYBase = 0.35f + doorSillHeight; // bottom of body + sill gap

        // ===== FRONT DOORS (pivot at front hinge, opens outward from car) =====

        // Front left door
        poseStack.pushPose();
        // This is the hinge point: x = −0.9 + 0.12 = −0.78, z = −0.9 + 0.04 = −0.86. The door is
        // drawn in hinge-local space from x = 0 to its width, so the Y rotation swings it about
        // this front edge.
        poseStack.translate(cabinStartX + doorStartX, doorYBase, -halfWidth + 0.04f);
        // On the -Z side a positive angle swings the rear edge out toward -Z. The right door uses
        // the opposite sign to mirror this.
        poseStack.mulPose(Axis.YP.rotationDegrees(doorAngle));
        // The outer white shell fills z −0.06 to 0, on the outside of the hinge line. The grey
        // inner trim fills 0 to 0.03, facing the cabin.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -doorThickness, frontDoorWidth, doorPanelHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, frontDoorWidth, doorPanelHeight, doorThickness * 0.5f, graySprite, packedLight);
        // Two 0.04-wide posts and a top rail frame the window above the panel, reaching
        // doorPanelHeight + 0.45.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight, -doorThickness, 0.04f, doorWindowHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, frontDoorWidth - 0.04f, doorPanelHeight, -doorThickness, 0.04f, doorWindowHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight + doorWindowHeight - 0.04f, -doorThickness, frontDoorWidth, 0.04f, doorThickness, whiteSprite, packedLight);
        // The glass sits 0.04 in from each post and starts 0.02 above the panel. For the front
        // door this makes it 0.58 − 0.08 = 0.50 wide and 0.45 − 0.06 = 0.39 tall.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.04f, doorPanelHeight + 0.02f, -doorThickness + 0.01f, frontDoorWidth - 0.08f, doorWindowHeight - 0.06f, 0.02f, glassSprite, packedLight);
        // The outer handle sits at 65% of the door width (about 0.38) and half the panel height
        // (about 0.39). It reaches 0.02 past the shell's outer face; the grey box after it is the
        // matching inner handle.
        VehicleGeometryHelper.renderBox(poseStack, consumer, frontDoorWidth * 0.65f, doorPanelHeight * 0.5f, -doorThickness - 0.02f, 0.12f, 0.04f, 0.025f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, frontDoorWidth * 0.65f, doorPanelHeight * 0.5f, doorThickness * 0.4f, 0.10f, 0.03f, 0.02f, graySprite, packedLight);
        // The blue stripe starts at 35% of the panel height, about 0.27 above the door base, is
        // 0.12 tall, and sits 0.01 outside the shell.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, doorPanelHeight * 0.35f, -doorThickness - 0.01f, frontDoorWidth - 0.04f, 0.12f, 0.015f, blueSprite, packedLight);
        poseStack.popPose();

        // Front right door (mirrored: negative rotation, offset to +Z surface)
        poseStack.pushPose();
        // The right door mirrors the left one. The hinge is at z = 0.86, the rotation is negated,
        // and every z offset flips: the shell fills 0 to 0.06 outward, and the trim fills −0.03 to
        // 0 inward.
        poseStack.translate(cabinStartX + doorStartX, doorYBase, halfWidth - 0.04f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-doorAngle));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, frontDoorWidth, doorPanelHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -doorThickness * 0.5f, frontDoorWidth, doorPanelHeight, doorThickness * 0.5f, graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight, 0, 0.04f, doorWindowHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, frontDoorWidth - 0.04f, doorPanelHeight, 0, 0.04f, doorWindowHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight + doorWindowHeight - 0.04f, 0, frontDoorWidth, 0.04f, doorThickness, whiteSprite, packedLight);
        // The glass lies at z 0.03 to 0.05, inside the 0.06 shell, mirroring the left door's −0.05
        // to −0.03.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.04f, doorPanelHeight + 0.02f, doorThickness - 0.03f, frontDoorWidth - 0.08f, doorWindowHeight - 0.06f, 0.02f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, frontDoorWidth * 0.65f, doorPanelHeight * 0.5f, doorThickness + 0.005f, 0.12f, 0.04f, 0.025f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, frontDoorWidth * 0.65f, doorPanelHeight * 0.5f, -doorThickness * 0.6f, 0.10f, 0.03f, 0.02f, graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, doorPanelHeight * 0.35f, doorThickness + 0.005f, frontDoorWidth - 0.04f, 0.12f, 0.015f, blueSprite, packedLight);
        poseStack.popPose();

        // ===== REAR DOORS (pivot at front edge, opens outward from car) =====

        // Rear left door (beyond B-pillar)
        poseStack.pushPose();
        // The rear hinge is at x = −0.9 + 0.72 + 0.06 = −0.12, right behind the B-pillar, which
        // covers −0.18 to −0.12. The 0.55-wide rear door therefore reaches 0.43.
        poseStack.translate(cabinStartX + bPillarX + pillarWidth, doorYBase, -halfWidth + 0.04f);
        poseStack.mulPose(Axis.YP.rotationDegrees(doorAngle));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -doorThickness, rearDoorWidth, doorPanelHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, rearDoorWidth, doorPanelHeight, doorThickness * 0.5f, graySprite, packedLight);
        // Rear-door frames and glass use 90% of the window height, so the frame is 0.405 tall and
        // the glass 0.345.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight, -doorThickness, 0.04f, doorWindowHeight * 0.9f, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, rearDoorWidth - 0.04f, doorPanelHeight, -doorThickness, 0.04f, doorWindowHeight * 0.9f, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight + doorWindowHeight * 0.9f - 0.04f, -doorThickness, rearDoorWidth, 0.04f, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.04f, doorPanelHeight + 0.02f, -doorThickness + 0.01f, rearDoorWidth - 0.08f, doorWindowHeight * 0.9f - 0.06f, 0.02f, glassSprite, packedLight);
        // Rear doors get the outer handle and stripe but no inner handle box.
        VehicleGeometryHelper.renderBox(poseStack, consumer, rearDoorWidth * 0.65f, doorPanelHeight * 0.5f, -doorThickness - 0.02f, 0.12f, 0.04f, 0.025f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, doorPanelHeight * 0.35f, -doorThickness - 0.01f, rearDoorWidth - 0.04f, 0.12f, 0.015f, blueSprite, packedLight);
        poseStack.popPose();

        // Rear right door
        poseStack.pushPose();
        // This is the mirrored rear-right door, with the same hinge x as the left one, z = 0.86
        // and a negated angle.
        poseStack.translate(cabinStartX + bPillarX + pillarWidth, doorYBase, halfWidth - 0.04f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-doorAngle));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, rearDoorWidth, doorPanelHeight, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -doorThickness * 0.5f, rearDoorWidth, doorPanelHeight, doorThickness * 0.5f, graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight, 0, 0.04f, doorWindowHeight * 0.9f, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, rearDoorWidth - 0.04f, doorPanelHeight, 0, 0.04f, doorWindowHeight * 0.9f, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, doorPanelHeight + doorWindowHeight * 0.9f - 0.04f, 0, rearDoorWidth, 0.04f, doorThickness, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.04f, doorPanelHeight + 0.02f, doorThickness - 0.03f, rearDoorWidth - 0.08f, doorWindowHeight * 0.9f - 0.06f, 0.02f, glassSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, rearDoorWidth * 0.65f, doorPanelHeight * 0.5f, doorThickness + 0.005f, 0.12f, 0.04f, 0.025f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, doorPanelHeight * 0.35f, doorThickness + 0.005f, rearDoorWidth - 0.04f, 0.12f, 0.015f, blueSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Builds the static car body mesh into the provided capture buffer.
     */
    private void buildStaticBody(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // The sprites are looked up once per build, and their UVs are baked into the capture.
        // packedLight here is the 0 passed by ensureCacheBuilt.
        net.minecraft.client.renderer.texture.TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite whiteSprite = getSprite(WHITE_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite blueSprite = getSprite(BLUE_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY);
        net.minecraft.client.renderer.texture.TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        net.minecraft.client.renderer.texture.TextureAtlasSprite glassSprite = getSprite(GLASS);
        float halfLength = CAR_LENGTH / 2.0f;  // 2.0
        float halfWidth = CAR_WIDTH / 2.0f;    // 0.9
        // === UNDERBODY CHASSIS (gray) ===
        poseStack.pushPose();
        // The frame starts at the front-left corner at ground-clearance height. The chassis box is
        // inset 0.1 on each side, making it 3.8 long and 1.6 wide, and it spans y 0.25 to 0.35, so
        // its top meets the bottom of the lower body.
        poseStack.translate(-halfLength, GROUND_CLEARANCE, -halfWidth);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.1f, 0, 0.1f,
                CAR_LENGTH - 0.2f, 0.10f, CAR_WIDTH - 0.2f, graySprite, packedLight);
        poseStack.popPose();

        // === LOWER BODY — tapered trapezoidal shape (black) ===
        float lowerBodyTop = 0.71000004f; // near belt line
        // Each entry is a {height, lateral} pair, which is why lowerBodyTop sits in the first slot
        // and halfWidth in the second. The points run up the +Z side, across the top and down the
        // −Z side. The base is pulled in 0.10 (z ±0.8 at y 0.35), reaches ±0.9 at 0.37 and ±0.92
        // at the top, 0.71.
        float[][] lowerProfile = new float[][]{
                {0.35f, halfWidth - 0.10f},                        // bottom-right
                {0.37f, halfWidth},                                // lower side-right
                {lowerBodyTop, halfWidth + 0.02f},                 // top-right
                {lowerBodyTop, -halfWidth - 0.02f},                // top-left
                {0.37f, -halfWidth},                               // lower side-left
                {0.35f, -halfWidth + 0.10f},                       // bottom-left
        };
        // The section is swept along X from −1.9 to 1.9, and the capped variant closes both ends.
        VehicleGeometryHelper.renderExtrudedProfileCapped(poseStack, consumer,
                lowerProfile, -halfLength + 0.1f, halfLength - 0.1f, blackSprite, packedLight);

        // === UPPER BODY — taper starts right after lower body ===
        float upperBodyTop = 0.95000005f;
        // The first and last points repeat the top edge of the lower profile, so the two
        // extrusions share an edge with no gap. The sides bulge to ±0.94 at y 0.83 and come back
        // to ±0.9 at the top, 0.95.
        float[][] upperProfile = new float[][]{
                {lowerBodyTop,         halfWidth + 0.02f},  // start from lower body top
                {lowerBodyTop + 0.12f, halfWidth + 0.04f},  // taper starts
                {upperBodyTop,         halfWidth},           // upper body top (full width)
                {upperBodyTop,         -halfWidth},          // top left
                {lowerBodyTop + 0.12f, -halfWidth - 0.04f}, // taper
                {lowerBodyTop,         -halfWidth - 0.02f}, // back to start
        };
        VehicleGeometryHelper.renderExtrudedProfileCapped(poseStack, consumer,
                upperProfile, -halfLength + 0.1f, halfLength - 0.1f, whiteSprite, packedLight);

        // === SIDE STRIPES (blue, both sides) ===
        float stripeBottom = 0.53f;
        // The stripes span y 0.53 to 0.68. They are 0.015 to 0.02 thick and lie just outside the
        // lower body, whose sides reach at most ±0.92. They are extruded from −1.85 to 1.85
        // without end caps. The left stripe's top sits slightly further out than its bottom,
        // following the outward lean of the body side.
        float stripeTop = stripeBottom + 0.15f;
        float[][] leftStripe = new float[][]{
                {stripeBottom, -halfWidth - 0.035f},
                {stripeTop, -halfWidth - 0.04f},
                {stripeTop, -halfWidth - 0.055f},
                {stripeBottom, -halfWidth - 0.05f},
        };
        VehicleGeometryHelper.renderExtrudedProfile(poseStack, consumer,
                leftStripe, -halfLength + 0.15f, halfLength - 0.15f, blueSprite, packedLight);
        // The right stripe flips the sign of every lateral value and lists the points in reverse
        // order. A mirror image reverses the loop's orientation, and reversing the order restores
        // it to match the left stripe.
        float[][] rightStripe = new float[][]{
                {stripeBottom, halfWidth + 0.05f},
                {stripeTop, halfWidth + 0.055f},
                {stripeTop, halfWidth + 0.04f},
                {stripeBottom, halfWidth + 0.035f},
        };
        VehicleGeometryHelper.renderExtrudedProfile(poseStack, consumer,
                rightStripe, -halfLength + 0.15f, halfLength - 0.15f, blueSprite, packedLight);

        // ===== HOOD — morphed extrusion from nose to windshield =====
        float hoodStartX = -halfLength + 0.1f;
        // The hood runs from x −1.9 to −0.9 and ends exactly where the cabin, the roof arc and the
        // windshield begin.
        float hoodEndX = -halfLength + 1.1f;

        // At the nose the section is lower and narrower: the base is at y 0.80 and ±0.78, and the
        // top is at 1.05 and ±0.45. At the windshield end it rises to a base of 0.95 and a top of
        // 1.10.
        float[][] hoodFrontProfile = new float[][]{
                {upperBodyTop - 0.15f, halfWidth - 0.12f},    // bottom plane — wide at base
                {upperBodyTop - 0.05f, halfWidth * 0.85f},    // mild taper
                {upperBodyTop + 0.10f, halfWidth * 0.50f},    // top plane
                {upperBodyTop + 0.10f, -halfWidth * 0.50f},   // top plane
                {upperBodyTop - 0.05f, -halfWidth * 0.85f},   // mild taper
                {upperBodyTop - 0.15f, -halfWidth + 0.12f},   // bottom plane
            };
        float[][] hoodRearProfile = new float[][]{
                {upperBodyTop, halfWidth - 0.10f},                              // bottom plane — mildly wider
                {upperBodyTop + 0.02f, halfWidth * 0.88f},                        // mild rounding
                {upperBodyTop + 0.15f, halfWidth * 0.50f},
                {upperBodyTop + 0.15f, -halfWidth * 0.50f},
                {upperBodyTop + 0.02f, -halfWidth * 0.88f},
                {upperBodyTop, -halfWidth + 0.10f},
            };
        // Both profiles are written with six points in matching order, so each front point has a
        // partner at the same index in the rear profile as the section changes along X.
        VehicleGeometryHelper.renderMorphedExtrusionCapped(poseStack, consumer,
                hoodFrontProfile, hoodRearProfile, hoodStartX, hoodEndX, whiteSprite, packedLight);

        // === CABIN ===
        float cabinStartX = -halfLength + 1.1f;
        // The cabin spans x −0.9 to 1.1, giving cabinLength = 2.0, and windowBottom = 0.95 + 0.25
        // = 1.20.
        float cabinEndX = halfLength - 0.9f;
        float cabinLength = cabinEndX - cabinStartX;
        float windowBottom = upperBodyTop + 0.25f; // world Y
        float windowHeight = 0.45000002f;

        // === ROOF ARC (curved white roof shell with end caps) ===
        float roofArcRadius = halfWidth * 0.82f;
        float roofStartAngle = 0.4712389f;
        float roofEndAngle = 2.6703537f;
        // roofArcRadius = 0.9 × 0.82 = 0.738. roofArcBottomY is the height of the arc's
        // start-angle point above the arc centre. Translating the centre to roofBaseY −
        // roofArcBottomY therefore puts that edge exactly at roofBaseY = 0.95 + 0.8 = 1.75, flush
        // with the tops of the pillars and roof rails.
        float roofArcBottomY = (float) Math.sin(roofStartAngle) * roofArcRadius;
        // The shell overhangs the cabin by 0.1 at the front and 0.05 at the rear, covering x −1.0
        // to 1.15.
        float arcFrontX = cabinStartX - 0.1f;
        float arcRearX = cabinEndX + 0.05f;
        float roofBaseY = upperBodyTop + 0.8f;
        poseStack.pushPose();
        poseStack.translate(0.0f, roofBaseY - roofArcBottomY, 0.0f);
        VehicleGeometryHelper.renderArcX(poseStack, consumer, 6, roofArcRadius, roofStartAngle, roofEndAngle,
                arcFrontX, arcRearX, whiteSprite, packedLight);
        // The matrix is taken while the arc's translation is still pushed, so the end-cap
        // triangles use the same frame as the arc.
        Matrix4f roofM = poseStack.last().pose();
        // Fan triangles closing the front and rear ends of the arc
        for (int i = 0; i < 6; i++) {
            // The six steps split the angle range evenly. Each step makes one fan triangle from
            // the point (roofArcBottomY, z = 0) to two neighbouring rim points, taken as y =
            // sin(a)·r and z = cos(a)·r.
            float a1 = roofStartAngle + (roofEndAngle - roofStartAngle) * i / 6.0f;
            float a2 = roofStartAngle + (roofEndAngle - roofStartAngle) * (i + 1) / 6.0f;
            float ry1 = (float) Math.sin(a1) * roofArcRadius;
            float rz1 = (float) Math.cos(a1) * roofArcRadius;
            float ry2 = (float) Math.sin(a2) * roofArcRadius;
            float rz2 = (float) Math.cos(a2) * roofArcRadius;
            // The front cap uses normal −X and the vertex order (centre, a1, a2). The rear cap
            // swaps a1 and a2 and uses +X, so each cap faces outward.
            VehicleGeometryHelper.addTri(consumer, roofM, arcFrontX, roofArcBottomY, 0.0f, arcFrontX, ry1, rz1,
                    arcFrontX, ry2, rz2, whiteSprite, packedLight, -1.0f, 0.0f, 0.0f);
            VehicleGeometryHelper.addTri(consumer, roofM, arcRearX, roofArcBottomY, 0.0f, arcRearX, ry2, rz2,
                    arcRearX, ry1, rz1, whiteSprite, packedLight, 1.0f, 0.0f, 0.0f);
        }
        // The arc's translation is popped before the flat strips, so they are placed with absolute
        // heights at y = roofBaseY.
        poseStack.popPose();
        // Flat roof strips between the arc edges and the roof rails
        float arcEdgeZ = (float) Math.cos(roofStartAngle) * roofArcRadius;
        // The flat strips at y 1.75 fill the space from the arc's edges at z =
        // ±cos(roofStartAngle)·r out to ±0.78, where the roof rails start. Both have an upward
        // normal.
        VehicleGeometryHelper.addQuad(consumer, poseStack.last().pose(), arcFrontX, roofBaseY, -halfWidth + 0.12f,
                arcRearX, roofBaseY, -halfWidth + 0.12f, arcRearX, roofBaseY, -arcEdgeZ, arcFrontX, roofBaseY,
                -arcEdgeZ, whiteSprite, packedLight, 0.0f, 1.0f, 0.0f);
        VehicleGeometryHelper.addQuad(consumer, poseStack.last().pose(), arcFrontX, roofBaseY, arcEdgeZ, arcRearX,
                roofBaseY, arcEdgeZ, arcRearX, roofBaseY, halfWidth - 0.12f, arcFrontX, roofBaseY, halfWidth - 0.12f,
                whiteSprite, packedLight, 0.0f, 1.0f, 0.0f);

        // These repeat the door layout in renderDetailedPoliceCar and must be kept in step with
        // it. cPillarX exists only here.
        float pillarWidth = 0.06f;
        float doorStartX = 0.12f;
        float frontDoorWidth = 0.58f;
        float rearDoorWidth = 0.55f;
        float bPillarX = 0.72f;
        float cPillarX = 1.35f;
        float doorSillHeight = 0.08f;

        // === PILLARS (A, B, C) on both sides + roof rails ===
        // Coordinates below are relative to the cabin's front-left corner at upperBodyTop.
        poseStack.pushPose();
        // From here until the pop, the origin is the cabin's front-left corner at the body top:
        // (−0.9, 0.95, −0.9). A z offset of 0.04 means world −0.86, and 1.68 means world 0.78.
        poseStack.translate(cabinStartX, upperBodyTop, -halfWidth);
        // Left (-Z) side pillars
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.06f, 0, 0.04f, pillarWidth, 0.8f, 0.08f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, bPillarX, 0, 0.04f, pillarWidth, 0.8f, 0.08f, whiteSprite, packedLight);
        // The C-pillar starts 0.25 − 0.08 = 0.17 up, at world 1.12, and is 0.45 × 0.95 ≈ 0.43
        // tall.
        VehicleGeometryHelper.renderBox(poseStack, consumer, cPillarX, windowBottom - upperBodyTop - 0.08f, 0.04f, pillarWidth, windowHeight * 0.95f, 0.08f, whiteSprite, packedLight);
        // Door-bottom sill panels: close the gap between body top and door bottom
        VehicleGeometryHelper.renderBox(poseStack, consumer, doorStartX, 0, 0.04f, frontDoorWidth, doorSillHeight, 0.08f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, bPillarX + pillarWidth, 0, 0.04f, rearDoorWidth, doorSillHeight, 0.08f, whiteSprite, packedLight);
        // Roof rail and panel behind the C-pillar
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.06f, windowBottom - upperBodyTop + windowHeight, 0.04f, cPillarX - 0.06f + pillarWidth, 0.1f, 0.08f, whiteSprite, packedLight);
        // The panel behind the C-pillar is 2.0 − 1.35 − 0.06 − 0.08 = 0.51 long, spanning x 1.41
        // to 1.92, where the rear wall begins.
        VehicleGeometryHelper.renderBox(poseStack, consumer, cPillarX + pillarWidth, 0, 0.04f, cabinLength - cPillarX - pillarWidth - 0.08f, 0.8f, 0.08f, whiteSprite, packedLight);

        // Right (+Z) side pillars
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.06f, 0, 1.68f, pillarWidth, 0.8f, 0.08f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, bPillarX, 0, 1.68f, pillarWidth, 0.8f, 0.08f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, cPillarX, windowBottom - upperBodyTop - 0.08f, 1.68f, pillarWidth, windowHeight * 0.95f, 0.08f, whiteSprite, packedLight);
        // Door bottom sill panels (right side)
        VehicleGeometryHelper.renderBox(poseStack, consumer, doorStartX, 0, 1.68f, frontDoorWidth, doorSillHeight, 0.08f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, bPillarX + pillarWidth, 0, 1.68f, rearDoorWidth, doorSillHeight, 0.08f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.06f, windowBottom - upperBodyTop + windowHeight, 1.68f, cPillarX - 0.06f + pillarWidth, 0.1f, 0.08f, whiteSprite, packedLight);
        // This panel also ends at x 1.92. The rear wall drawn next fills x 1.92 to 2.0 (world 1.02
        // to 1.1) and z 0.12 to 1.68, closing the space between the two pillar rows.
        VehicleGeometryHelper.renderBox(poseStack, consumer, cPillarX + pillarWidth, 0, 1.68f, cabinLength - cPillarX - pillarWidth - 0.08f, 0.8f, 0.08f, whiteSprite, packedLight);

        // Rear cabin wall panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinLength - 0.08f, 0, 0.12f, 0.08f, 0.8f, 1.56f, whiteSprite, packedLight);

        // === GLASS WINDOWS ===
        // Front windshield (tilted back)
        poseStack.pushPose();
        // The windshield base is at x −0.08 (world −0.98) and y 0.25 (world 1.20, windowBottom).
        // It spans the 1.56 between the pillar rows. A −18° turn about Z tips its top toward +X,
        // back over the cabin.
        poseStack.translate(-0.08f, windowBottom - upperBodyTop, 0.12f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18.0f));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.04f, windowHeight, 1.56f, glassSprite, packedLight);
        poseStack.popPose();

        // Rear window
        poseStack.pushPose();
        // The rear window sits at the cabin's rear end (x 2.0, world 1.1), 0.225 up. Its box
        // extends −0.04 in X so it stays inside that end. The +25° turn tips its top toward −X, so
        // both windows lean in over the cabin.
        poseStack.translate(cabinLength, (windowBottom - upperBodyTop) * 0.9f, 0.12f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(25.0f));
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.04f, 0, 0, 0.04f, windowHeight * 0.85f, 1.56f, glassSprite, packedLight);
        poseStack.popPose();

        // Rear quarter windows (behind the C-pillar)
        VehicleGeometryHelper.renderBox(poseStack, consumer, cPillarX + pillarWidth + 0.02f, (windowBottom - upperBodyTop) * 0.9f, 0.02f, cabinLength - cPillarX - pillarWidth - 0.12f, windowHeight * 0.85f, 0.04f, glassSprite, packedLight);
        // Both quarter windows span x 1.43 to 1.90, starting 0.02 behind the C-pillar. This one
        // lies at z 1.74 to 1.78, mirroring the one just above at 0.02 to 0.06.
        VehicleGeometryHelper.renderBox(poseStack, consumer, cPillarX + pillarWidth + 0.02f, (windowBottom - upperBodyTop) * 0.9f, 1.74f, cabinLength - cPillarX - pillarWidth - 0.12f, windowHeight * 0.85f, 0.04f, glassSprite, packedLight);

        // Cabin floor
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.05f, -0.02f, 0.15f, cabinLength - 0.10f, 0.04f, 1.50f, graySprite, packedLight);

        // === INTERIOR ===
        // Front seat cushions
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.3f, 0, 0.25f, 0.35f, 0.25f, 0.35f, blackSprite, packedLight);
        // The front cushions lie at z 0.25 to 0.60 and 1.20 to 1.55, symmetric about 0.9, which is
        // the car's centreline in this frame.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.3f, 0, 1.1999999f, 0.35f, 0.25f, 0.35f, blackSprite, packedLight);
        // Front seat backrests
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.60f, 0, 0.25f, 0.08f, 0.45f, 0.35f, blackSprite, packedLight);
        // The backrests stand behind the cushions at x 0.60 to 0.68. The rear bench and its
        // backrest that follow span 1.40 across, from z 0.20 to 1.60.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.60f, 0, 1.1999999f, 0.08f, 0.45f, 0.35f, blackSprite, packedLight);
        // Rear bench cushion
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.9f, 0, 0.20f, 0.45f, 0.22f, 1.40f, blackSprite, packedLight);
        // Rear bench backrest
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.3f, 0, 0.20f, 0.08f, 0.42f, 1.40f, blackSprite, packedLight);
        // Dashboard
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.05f, 0.15f, 0.15f, 0.25f, 0.18f, 1.50f, blackSprite, packedLight);
        // Steering wheel
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.08f, 0.35f, 0.32f, 0.04f, 0.18f, 0.22f, graySprite, packedLight);
        // Center console
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.1f, 0, halfWidth - 0.12f, 0.6f, 0.3f, 0.24f, blackSprite, packedLight);
        // Popping here ends the cabin-corner frame. The console drawn just above sits at z =
        // halfWidth − 0.12 = 0.78 to 1.02 in that frame, centred on the 0.9 centreline.
        poseStack.popPose();

        // === TRUNK LID ===
        float trunkStartX = halfLength - 0.9f;
        // The trunk runs from the cabin's rear end at x 1.1 to 1.9, where the body extrusions
        // stop.
        float trunkEndX = halfLength - 0.1f;
        // Trunk extrusion: wide at the cabin, tapers toward rear (narrow at back).
        float[][] trunkFrontProf = new float[][]{
                {upperBodyTop, halfWidth - 0.10f},
                {upperBodyTop + 0.02f, halfWidth * 0.88f},
                {upperBodyTop + 0.35f, halfWidth * 0.50f},
                {upperBodyTop + 0.35f, -halfWidth * 0.50f},
                {upperBodyTop + 0.02f, -halfWidth * 0.88f},
                {upperBodyTop, -halfWidth + 0.10f},
            };
        // The front profile matches the hood's rear section except that its top rises to y 1.30.
        // The rear profile drops to a base of 0.90 and a top of 1.10 and narrows to ±0.36 on top.
        float[][] trunkRearProf = new float[][]{
                {upperBodyTop - 0.05f, halfWidth - 0.12f},
                {upperBodyTop, halfWidth * 0.82f},
                {upperBodyTop + 0.15f, halfWidth * 0.40f},
                {upperBodyTop + 0.15f, -halfWidth * 0.40f},
                {upperBodyTop, -halfWidth * 0.82f},
                {upperBodyTop - 0.05f, -halfWidth + 0.12f},
            };
        VehicleGeometryHelper.renderMorphedExtrusionCapped(poseStack, consumer,
                trunkFrontProf, trunkRearProf, trunkStartX, trunkEndX, whiteSprite, packedLight);

        // === WHEEL ARCHES (semi-circular cutouts over each wheel) ===
        float archRadius = 0.38f;
        int archSegments = 8;

        // Front-left
        poseStack.pushPose();
        // Each arch is centred on its wheel's axle: x −1.35 at the front and 1.30 at the rear, at
        // height WHEEL_RADIUS. Its radius of 0.38 leaves 0.06 around the 0.32 tyre. The last
        // argument is the side sign, −1 for the left and +1 for the right.
        poseStack.translate(-halfLength + 0.65f, WHEEL_RADIUS, -halfWidth - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, blackSprite, packedLight, -1.0f);
        poseStack.popPose();
        // Front-right
        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.65f, WHEEL_RADIUS, halfWidth - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, blackSprite, packedLight, 1.0f);
        poseStack.popPose();
        // Rear-left
        poseStack.pushPose();
        poseStack.translate(halfLength - 0.7f, WHEEL_RADIUS, -halfWidth - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, blackSprite, packedLight, -1.0f);
        poseStack.popPose();
        // Rear-right
        poseStack.pushPose();
        poseStack.translate(halfLength - 0.7f, WHEEL_RADIUS, halfWidth - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, consumer, archSegments, archRadius, 0.08f, blackSprite, packedLight, 1.0f);
        poseStack.popPose();

        // ===== FRONT FASCIA (bumper and grille) =====
        float fx = -halfLength - 0.02f;     // front face, slightly forward of body

        // Front bumper
        poseStack.pushPose();
        // The bumper frame starts at (−2.02, 0.50, −0.9), 0.02 ahead of the body's nose.
        poseStack.translate(fx, 0.50f, -halfWidth);
        // The rounded bumper spans x −0.08 to 0.02, y 0.40 to 0.60 in world terms, and z 0.10 to
        // 1.70 (world −0.8 to 0.8). It has corner radius 0.03 with 4 segments.
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4,
                -0.08f, -0.10f, 0.10f, 0.10f, 0.20f, CAR_WIDTH - 0.20f, 0.03f, blackSprite, packedLight);
        // The grille plate spans x 0 to 0.06, y 0.50 to 0.85 in world terms, and z 0.2 to 1.6.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.20f,
                0.06f, 0.35f, 1.40f, blackSprite, packedLight);
        // Grille slats (light gray)
        for (int i = 0; i < 5; i++) {
            // The five slats start at 0.04, 0.105, 0.17, 0.235 and 0.30. Each is 0.03 tall, so the
            // top one ends at 0.33, inside the plate's 0.35. They start at x −0.02, standing 0.02
            // proud of the plate, and are 1.30 wide.
            float fy2 = 0.04f + i * 0.065f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, -0.02f, fy2, 0.25f,
                    0.10f, 0.03f, CAR_WIDTH - 0.50f, lightGraySprite, packedLight);
        }
        poseStack.popPose();

        // ===== REAR FASCIA =====
        // Rear bumper
        poseStack.pushPose();
        // The rear bumper spans x 1.92 to 2.02 and world y 0.40 to 0.58, reaching 0.02 past the
        // body's tail.
        poseStack.translate(halfLength - 0.08f, 0.40f, -halfWidth);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4,
                0, 0, 0.10f, 0.10f, 0.18f, CAR_WIDTH - 0.20f, 0.03f, blackSprite, packedLight);
        poseStack.popPose();

        // ===== DUAL EXHAUSTS (at the rear, pipes along X) =====
        float exOd = 0.035f;
        float exIr = 0.025f;
        float exL  = 0.18f;
        float exhaustY = 0.32999998f;
        float exhaustGap = 0.24f;                        // separation between the two tips
        // Left exhaust tip
        poseStack.pushPose();
        // The two tips start at x 2.04, y 0.33 and z ±0.12, which is half of exhaustGap on each
        // side of the centreline. Each runs 0.18 along X, with exOd and exIr as its two radii.
        poseStack.translate(halfLength + 0.04f, exhaustY, -exhaustGap / 2.0f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, exOd, exIr, exL, ironSprite, packedLight);
        poseStack.popPose();
        // Right exhaust tip
        poseStack.pushPose();
        poseStack.translate(halfLength + 0.04f, exhaustY, exhaustGap / 2.0f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, exOd, exIr, exL, ironSprite, packedLight);
        poseStack.popPose();

        // ===== DOOR HANDLES (thin metal bars on door outer surface) =====
        float handleY = 0.90000004f;
        // The handle positions are x −0.42 and 0.45. Each is drawn on both sides, at z ∓0.89.
        float[] handleXs = new float[]{cabinStartX + 0.48f, cabinStartX + 1.35f};
        for (float hx : handleXs) {
            // Left door handle (outside -halfWidth)
            poseStack.pushPose();
            poseStack.translate(hx, handleY, -halfWidth + 0.01f);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 6,
                    0.02f, 0.014f, 0.12f, ironSprite, packedLight);
            poseStack.popPose();

            // Right door handle (outside +halfWidth)
            poseStack.pushPose();
            poseStack.translate(hx, handleY, halfWidth - 0.01f);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 6,
                    0.02f, 0.014f, 0.12f, ironSprite, packedLight);
            poseStack.popPose();
        }

        // ===== FRONT PUSH BAR =====
        float ductX = -halfLength - 0.12f;
        float ductY = 0.37f;
        poseStack.pushPose();
        // The push-bar frame starts at (−2.12, 0.37, 0). The top bar spans y 0.52 to 0.56 and z
        // −0.65 to 0.65. The uprights at z −0.60 to −0.56 and 0.56 to 0.60 rise 0.19, to the top
        // bar's upper face. The mounts span x −2.08 to −2.00, reaching the nose at −halfLength.
        poseStack.translate(ductX, ductY, 0.0f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.15f, -halfWidth + 0.25f,
                0.04f, 0.04f, 1.30f, blackSprite, packedLight); // top bar
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, -halfWidth + 0.30f,
                0.04f, 0.19f, 0.04f, blackSprite, packedLight); // left upright
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, halfWidth - 0.34f,
                0.04f, 0.19f, 0.04f, blackSprite, packedLight); // right upright
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.04f, 0.05f, -halfWidth + 0.30f,
                0.08f, 0.04f, 0.04f, blackSprite, packedLight); // left mount
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.04f, 0.05f, halfWidth - 0.34f,
                0.08f, 0.04f, 0.04f, blackSprite, packedLight); // right mount
        poseStack.popPose();

        // ===== ROOF ANTENNA MAST =====
        poseStack.pushPose();
        // On the roof near the rear, standing on the peak of the roof arc.
        poseStack.translate(cabinEndX - 0.25f, roofBaseY - roofArcBottomY + roofArcRadius, -0.02f);
        // The mast stands at x 0.85, just off the centreline at z −0.02. Its base height is the
        // arc centre plus the radius, the roof's highest point, and renderLightBar rebuilds this
        // same value. It is 0.35 tall with radius 0.012.
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.012f, 0.35f, blackSprite, packedLight);
        poseStack.popPose();

        // ===== WINDSHIELD WIPERS (two black arms) =====
        float wipY = upperBodyTop + 0.22f;
        // The wiper pivots are at x −0.94, y 1.17 and z ±0.22. Each 0.30 arm runs along X, turned
        // −25° about Z, so it slopes downward as it extends toward the rear.
        float wipXL = cabinStartX - 0.04f;          // in front of windshield
        poseStack.pushPose();
        poseStack.translate(wipXL, wipY, -0.22f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-25.0f));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.30f, 0.01f, 0.01f, blackSprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(wipXL, wipY, 0.22f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-25.0f));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.30f, 0.01f, 0.01f, blackSprite, packedLight);
        poseStack.popPose();

        // ===== SPOTLIGHT (left A-pillar) =====
        float antX = cabinStartX + 0.05f;
        // The spotlight sits outside the left side at (−0.85, 1.35, −1.0). A six-sided cylinder
        // along Z forms the housing, and a light-grey lens box lies at −0.02 to 0 in Z.
        float antZ = -halfWidth - 0.1f;
        poseStack.pushPose();
        poseStack.translate(antX, upperBodyTop + 0.40f, antZ);
        VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 6,
                0.04f, 0.08f, blackSprite, packedLight);
        // Lens face (toward -Z)
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.03f, -0.03f, -0.02f, 0.06f, 0.06f, 0.02f, lightGraySprite, packedLight);
        poseStack.popPose();

        // ===== DOOR TRIM LINES =====
        {
            // The block keeps these locals to the trim. Nothing is pushed, so the boxes are placed
            // directly in car coordinates. sliY2 = 0.95 + 0.8 − 0.1 = 1.65, so each B-pillar trim
            // runs 1.28 up from 0.37 at x −0.19 on either side.
            float sliY1 = 0.37f;
            float sliY2 = upperBodyTop + 0.80f - 0.1f;
            float siH  = sliY2 - sliY1;
            VehicleGeometryHelper.renderBox(poseStack, consumer, cabinStartX + bPillarX - 0.01f,
                    sliY1, -halfWidth + 0.01f, 0.012f, siH, 0.015f, blackSprite, packedLight); // left trim at B-pillar
            VehicleGeometryHelper.renderBox(poseStack, consumer, cabinStartX + bPillarX - 0.01f,
                    sliY1, halfWidth - 0.025f, 0.012f, siH, 0.015f, blackSprite, packedLight); // right trim at B-pillar
            // Chrome trim along the top of the side windows
            VehicleGeometryHelper.renderBox(poseStack, consumer, cabinStartX + doorStartX, windowBottom + windowHeight - 0.02f,
                    -halfWidth + 0.06f, cabinEndX - cabinStartX - doorStartX, 0.015f, 0.015f, ironSprite, packedLight);
            // The chrome strips sit at y 1.63, just under the 1.65 window top. Each starts at x
            // −0.78 and runs 1.88 to the cabin end at 1.1, at z −0.84 on the left and 0.825 on the
            // right.
            VehicleGeometryHelper.renderBox(poseStack, consumer, cabinStartX + doorStartX, windowBottom + windowHeight - 0.02f,
                    halfWidth - 0.075f, cabinEndX - cabinStartX - doorStartX, 0.015f, 0.015f, ironSprite, packedLight);
        }

    }


    /**
     * Renders all four wheels with proper rotation and position.
     */
    private void renderWheels(PoliceCarEntity car, PoseStack poseStack,
                               MultiBufferSource bufferSource, int packedLight) {
        // Spin and steering are read as they are each frame, with no partialTick smoothing.
        float wheelRotation = car.getWheelRotation();
        float steeringAngle = car.getSteeringAngle();

        float halfLength = CAR_LENGTH / 2.0f;
        // The wheel centres sit at x −1.35 (front) and 1.30 (rear), matching the arches. Their z
        // is ±0.93, 0.03 outside the body sides, and their height is 0.32. A fourth entry of 1.0
        // marks a front wheel.
        float halfWidth = CAR_WIDTH / 2.0f;

        // Wheel positions relative to car center (x, y, z, isFront)
        float[][] wheelPositions = {
            {-halfLength + 0.65f, 0.32f, -halfWidth - 0.03f, 1.0f},
            {-halfLength + 0.65f, 0.32f, halfWidth + 0.03f, 1.0f},
            {halfLength - 0.70f, 0.32f, -halfWidth - 0.03f, 0.0f},
            {halfLength - 0.70f, 0.32f, halfWidth + 0.03f, 0.0f},
        };

        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        net.minecraft.client.renderer.texture.TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        for (float[] pos : wheelPositions) {
            poseStack.pushPose();
            // Each wheel gets its own pushed pose. The final argument to renderDetailedWheel is
            // true for the two −Z wheels and false for the +Z ones.
            poseStack.translate(pos[0], pos[1], pos[2]);

            // Front wheels steer
            if (pos[3] == 1.0f) {
                // Steering is applied before the spin, so the wheel spins about its already
                // steered axle. Swapping the two rotations would yaw the wheel inside its spinning
                // frame and make it tumble.
                poseStack.mulPose(Axis.YP.rotationDegrees(steeringAngle));
            }

            // Rotate wheel for spinning
            poseStack.mulPose(Axis.ZP.rotationDegrees(wheelRotation));

            // Render detailed solid wheel with chrome rim and tire tread
            VehicleGeometryHelper.renderDetailedWheel(poseStack, buffer,
                    16, WHEEL_RADIUS, WHEEL_WIDTH, blackSprite, ironSprite,
                    packedLight, pos[2] < 0);

            poseStack.popPose();
        }
    }

    /**
     * Renders the emergency light bar on the roof — rounded housing,
     * red/blue lens domes, white center dome, and glow boxes while the siren is active.
     */
    private void renderLightBar(PoliceCarEntity car, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int packedLight) {
        // The housing and domes go into the cutout buffer. The glow boxes further down use a
        // separate translucent buffer.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        float barLength = 0.9f;
        float barWidth = 0.22f;
        float barHeight = 0.10f;
        // The bar sits on the peak of the roof arc; these values repeat roofBaseY and the arc
        // constants in buildStaticBody.
        float roofArcRadius = (CAR_WIDTH / 2.0f) * 0.82f;
        // With radius 0.9 × 0.82 = 0.738, yPos works out to the arc centre plus the radius, the
        // peak of the roof. The housing's bottom rests there, at the same height as the antenna
        // base.
        float yPos = 0.95000005f + 0.8f - (float) Math.sin(0.4712389f) * roofArcRadius + roofArcRadius;

        // ===== Low-profile light bar housing (rounded box) =====
        poseStack.pushPose();
        // The housing is centred on the car, spanning x −0.45 to 0.45 and z −0.11 to 0.11. It is
        // 0.10 tall with corner radius 0.02.
        poseStack.translate(-barLength / 2.0f, yPos, -barWidth / 2.0f);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4,
                0, 0, 0, barLength, barHeight, barWidth, 0.02f, getSprite(BLACK_CONCRETE), packedLight);
        poseStack.popPose();

        // Lens domes (hexagonal)
        net.minecraft.client.renderer.texture.TextureAtlasSprite blueGlass = getSprite(BLUE_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite redGlass = getSprite(RED_CONCRETE);

        // Two blue (left corner) + two red (right corner)
        float domeR = 0.035f;
        float domeH = 0.06f;

        // Blue domes (leftmost pair)
        poseStack.pushPose();
        // The domes stand on top of the housing at yPos + 0.10. The blue ones are at x −0.33 and
        // −0.21, the red ones at 0.33 and 0.21, and the white one at 0. Each is a six-sided
        // cylinder of radius 0.035 and height 0.06.
        poseStack.translate(-barLength / 2.0f + 0.12f, yPos + barHeight, 0);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, domeR, domeH, blueGlass, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-barLength / 2.0f + 0.24f, yPos + barHeight, 0);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, domeR, domeH, blueGlass, packedLight);
        poseStack.popPose();

        // Red domes (rightmost pair)
        poseStack.pushPose();
        poseStack.translate(barLength / 2.0f - 0.12f, yPos + barHeight, 0);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, domeR, domeH, redGlass, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(barLength / 2.0f - 0.24f, yPos + barHeight, 0);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, domeR, domeH, redGlass, packedLight);
        poseStack.popPose();

        // Center dome (white)
        poseStack.pushPose();
        poseStack.translate(0, yPos + barHeight, 0);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, domeR, domeH, getSprite(WHITE_CONCRETE), packedLight);
        poseStack.popPose();


        // ===== GLOW BOXES (rendered separately for light-up effect) =====
        if (car.isSirenActive()) {
            // The translucent buffer is requested only while the siren is on, and only after all
            // of the bar's cutout geometry has been written.
            VertexConsumer translucentBuffer = bufferSource.getBuffer(RenderType.translucent());

            float beaconRotation = car.getBeaconRotation();
            float lightWidth = 0.120f;
            float lightHeight = 0.080f;
            float lightDepth = 0.080f;

            // Pulsing brightness for siren effect
            float bluePhase = (float) (0.5 + 0.5 * Math.sin(beaconRotation * 0.18f));
            // Both phases range from 0 to 1, so the blue and red alphas range from 160 to 250,
            // truncated by the int cast. Sine against cosine puts the two lights a quarter cycle
            // apart. For example, when beaconRotation × 0.18 = 0, blue is 0.5 (alpha 205) and red
            // is 1.0 (alpha 250).
            float redPhase = (float) (0.5 + 0.5 * Math.cos(beaconRotation * 0.18f));

            // Blue flash
            poseStack.pushPose();
            // The blue glow covers x −0.37 to −0.25 at the bar's left end, z −0.06 to 0.02, and y
            // from the housing top up 0.08.
            poseStack.translate(-barLength / 2.0f + 0.08f, yPos + barHeight, -barWidth / 2.0f + 0.05f);
            VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer, 0, 0, 0,
                    lightWidth, lightHeight, lightDepth,
                    30, 100, 255, (int)(160 + 90 * bluePhase), packedLight);
            poseStack.popPose();

            // Red flash
            poseStack.pushPose();
            // The red glow starts at x = 0.45 − 0.08 − 0.12 = 0.25, so it covers 0.25 to 0.37,
            // mirroring the blue one about x = 0.
            poseStack.translate(barLength / 2.0f - 0.08f - lightWidth, yPos + barHeight, -barWidth / 2.0f + 0.05f);
            VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer, 0, 0, 0,
                    lightWidth, lightHeight, lightDepth,
                    255, 30, 30, (int)(160 + 90 * redPhase), packedLight);
            poseStack.popPose();

            // White center flash
            poseStack.pushPose();
            // The white glow covers x −0.06 to 0.06 and keeps a fixed alpha of 200, so it does not
            // pulse.
            poseStack.translate(-lightWidth / 2.0f, yPos + barHeight, -barWidth / 2.0f + 0.05f);
            VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer, 0, 0, 0,
                    lightWidth, lightHeight, lightDepth,
                    255, 255, 255, 200, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * Renders headlights — chrome bezels, dark housings, lenses,
     * amber corner indicators, and translucent glow boxes when headlights are on.
     */
    private void renderHeadlights(PoliceCarEntity car, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        float halfLength = CAR_LENGTH / 2.0f;
        float halfWidth = CAR_WIDTH / 2.0f;

        // Headlights on the FRONT of the car (left/right side)
        net.minecraft.client.renderer.texture.TextureAtlasSprite lightSprite = car.areHeadlightsOn() ?
                getSprite(YELLOW_CONCRETE) : getSprite(LIGHT_GRAY);
        // The lens sprite was chosen just above: yellow while the headlights are on and light grey
        // when off. The lenses change colour even apart from the glow boxes.
        net.minecraft.client.renderer.texture.TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        net.minecraft.client.renderer.texture.TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);

        // ===== HEADLIGHT ASSEMBLIES (both sides) =====
        float hlX = -halfLength - 0.02f;            // protrude from nose
        float hlY = 0.53f;
        float hlZ = -halfWidth;                       // left side

        poseStack.pushPose();
        // The frame starts at (−2.02, 0.53, −0.9). Each part is drawn twice, with z offsets that
        // mirror about 0.9. For example, the bezels span 0.12 to 0.36 and 1.44 to 1.68, which is
        // world −0.78 to −0.54 and 0.54 to 0.78.
        poseStack.translate(hlX, hlY, hlZ);

        // Chrome bezel ring
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.01f, -0.02f, 0.12f,
                0.03f, 0.20f, 0.24f, ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.01f, -0.02f, 1.44f,
                0.03f, 0.20f, 0.24f, ironSprite, packedLight);

        // Dark housing
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, 0.01f, 0.14f,
                0.04f, 0.14f, 0.20f, blackSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, 0.01f, 1.46f,
                0.04f, 0.14f, 0.20f, blackSprite, packedLight);

        // Main lens
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.005f, 0.02f, 0.16f,
                0.03f, 0.10f, 0.16f, lightSprite, packedLight);
        // From front to back along X, the bezel starts at −0.01, the lens at −0.005 and the
        // housing at 0.02. The lens z ranges, 0.16 to 0.32 and 1.48 to 1.64, sit inside the
        // bezels.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.005f, 0.02f, 1.48f,
                0.03f, 0.10f, 0.16f, lightSprite, packedLight);

        // Amber corner indicators
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.005f, -0.01f, 0.12f,
                0.03f, 0.06f, 0.06f, orangeSprite, packedLight);
        // The amber indicators take the outer corners, at z 0.12 to 0.18 and 1.62 to 1.68, and
        // start 0.01 below the housing line.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.005f, -0.01f, 1.62f,
                0.03f, 0.06f, 0.06f, orangeSprite, packedLight);

        poseStack.popPose();

        // ===== GLOW BOXES when headlights on =====
        if (car.areHeadlightsOn()) {
            // The beam boxes span x −2.04 to −1.98 and y 0.55 to 0.69. On the left they cover z
            // −0.77 to −0.55; on the right, halfWidth − 0.35 = 0.55 to 0.77. Both use a fixed
            // alpha of 120.
            VertexConsumer translucentBuffer = bufferSource.getBuffer(RenderType.translucent());
            // Left main beam volume
            poseStack.pushPose();
            poseStack.translate(-halfLength - 0.04f, 0.55f, -halfWidth + 0.13f);
            VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer, 0, 0, 0,
                    0.06f, 0.14f, 0.22f, 255, 255, 180, 120, packedLight);
            poseStack.popPose();
            // Right main beam volume
            poseStack.pushPose();
            poseStack.translate(-halfLength - 0.04f, 0.55f, halfWidth - 0.35f);
            VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer, 0, 0, 0,
                    0.06f, 0.14f, 0.22f, 255, 255, 180, 120, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * Renders taillights — chrome bezels, dark housings, red brake lights,
     * amber turn signals and white reverse lights.
     */
    private void renderTaillights(PoliceCarEntity car, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        float halfLength = CAR_LENGTH / 2.0f;
        float halfWidth = CAR_WIDTH / 2.0f;

        net.minecraft.client.renderer.texture.TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        net.minecraft.client.renderer.texture.TextureAtlasSprite whiteSprite = getSprite(WHITE_CONCRETE);

        // ===== TAILLIGHT ASSEMBLIES (both sides) =====
        float txL = halfLength - 0.02f;
        float tyL = 0.55f;
        float tzL = -halfWidth;

        poseStack.pushPose();
        // The frame starts at (1.98, 0.55, −0.9), so the lights sit 0.02 inside the body's 2.0
        // tail.
        poseStack.translate(txL, tyL, tzL);

        // Chrome bezel ring
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.01f, -0.02f, 0.09f,
                0.03f, 0.24f, 0.20f, ironSprite, packedLight);
        // The bezel pairs span z 0.09 to 0.29 and 1.51 to 1.71, mirrored about 0.9. The housings
        // and brake lights that follow use the same mirroring.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.01f, -0.02f, 1.51f,
                0.03f, 0.24f, 0.20f, ironSprite, packedLight);

        // Dark housing base
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, 0.01f, 0.11f,
                0.04f, 0.18f, 0.16f, blackSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, 0.01f, 1.53f,
                0.04f, 0.18f, 0.16f, blackSprite, packedLight);

        // Brake light (upper)
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.06f, 0.12f,
                0.03f, 0.12f, 0.14f, redSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.06f, 1.54f,
                0.03f, 0.12f, 0.14f, redSprite, packedLight);

        // Turn signal (amber)
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.12f,
                0.03f, 0.06f, 0.07f, orangeSprite, packedLight);
        // Below the brake light, which spans y 0.06 to 0.18, the 0.06-tall lower row is split in
        // two. The turn signals take the outer 0.12 to 0.19 and 1.61 to 1.68, and the reverse
        // lights take the inner 0.19 to 0.26 and 1.54 to 1.61.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 1.61f,
                0.03f, 0.06f, 0.07f, orangeSprite, packedLight);

        // Reverse light (white)
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0.19f,
                0.03f, 0.06f, 0.07f, whiteSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 1.54f,
                0.03f, 0.06f, 0.07f, whiteSprite, packedLight);

        poseStack.popPose();

    }

    /**
     * Renders side mirrors.
     */
    private void renderMirrors(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // The literal −0.9 equals −halfLength + 1.1, the cabin start used elsewhere. The mirrors
        // sit at x −0.8 and y 1.43, 0.18 outside each body side, at z ±1.08.
        float cabinStartX = -0.9f;
        float halfWidth = CAR_WIDTH / 2.0f;
        net.minecraft.client.renderer.texture.TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);
        net.minecraft.client.renderer.texture.TextureAtlasSprite glassSprite = getSprite(GLASS);

        // === MIRROR ARM (dark metal post near the A-pillar) ===
        float mirrorX = cabinStartX + 0.10f;
        float mirrorY = 1.4300001f;

        // Left arm
        poseStack.pushPose();
        // The left glass spans z 0.02 to 0.10 from the arm point, world −1.06 to −0.98, on the car
        // side of it.
        poseStack.translate(mirrorX, mirrorY, -halfWidth - 0.18f);
        // Arm along X
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 6,
                0.015f, 0.15f, blackSprite, packedLight);
        // Mirror glass
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.08f, -0.1f, 0.02f,
                0.12f, 0.15f, 0.08f, glassSprite, packedLight);
        poseStack.popPose();

        // Right arm
        poseStack.pushPose();
        // The right glass spans z −0.10 to −0.02, world 0.98 to 1.06, mirroring the left mirror.
        poseStack.translate(mirrorX, mirrorY, halfWidth + 0.18f);
        // Arm along X
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 6,
                0.015f, 0.15f, blackSprite, packedLight);
        // Mirror glass
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.08f, -0.1f, -0.10f,
                0.12f, 0.15f, 0.08f, glassSprite, packedLight);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(PoliceCarEntity entity) {
        // This returns the same block atlas that every buffer in this class binds, since each
        // sprite used here comes from that atlas.
        return InventoryMenu.BLOCK_ATLAS; // Use block atlas — all sprites from here
    }

}
