/*
 * Draws the car entity each frame from flat-coloured vanilla block textures, with no model file:
 * render checks the entity, calls the base renderer, then turns the pose by the negated yaw and
 * scales it by 1.6. It then hands off to renderCarBody and renderWheels. Both draw through static
 * VehicleGeometryHelper calls into an entityCutoutNoCull buffer on the block atlas, with sprites
 * looked up through SpriteCache. Every part is placed inside its own pushPose/popPose pair, so one
 * part's offsets never carry into the next. The body frame has X along the length (front at -X), Y
 * up from the ground, and Z across the width, with the car centred on the entity origin.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.LandVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renderer for a car built from the modular geometry helper.
 */
public class LandVehicleRenderer extends EntityRenderer<LandVehicleEntity> {

    /**
     * Sprite keys into the vanilla block atlas, used only as solid colour swatches; go by the
     * path, not the field name (DARK_GRAY resolves to black concrete, and the local variable built
     * from it is called black).
     */
    private static final ResourceLocation BLUE_CONCRETE = ResourceLocation.withDefaultNamespace("block/blue_concrete");
    private static final ResourceLocation LIGHT_BLUE = ResourceLocation.withDefaultNamespace("block/light_blue_concrete");
    private static final ResourceLocation DARK_GRAY = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation YELLOW = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation RED = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation WHITE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation GRAY = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation LIGHT_GRAY = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation IRON = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation ORANGE = ResourceLocation.withDefaultNamespace("block/orange_concrete");

    // Car dimensions (in blocks)
    private static final float CAR_LENGTH = 4.8f;
    /**
     * Unscaled model units; render multiplies everything by 1.6, so 4.8 becomes 7.68 blocks and
     * 2.3 becomes 3.68 blocks. Both render methods halve these into L = 2.4 and W = 1.15, and
     * almost every offset below is written relative to those halves.
     */
    private static final float CAR_WIDTH = 2.3f;
    /**
     * Only feeds doorHeight, where 0.65 + 0.25 - 0.08 = 0.82 makes the door panels end exactly at
     * the window line.
     */
    private static final float BODY_HEIGHT = 0.65f;
    /**
     * Height of the pillars, the rear wall and the roof line: roofLineY = 1.1 + 1.15 = 2.25, so
     * changing it moves the arc roof, roof strips and panel lines together.
     */
    private static final float CABIN_HEIGHT = 1.15f;
    private static final float GROUND_CLEARANCE = 0.35f;
    /**
     * Used as the wheel centre height and the wheel arch centre height, so with Y_GROUND_OFFSET at
     * 0 the bottom of each tyre rests at y = 0; the arches use their own radius of 0.44.
     */
    private static final float WHEEL_RADIUS = 0.38f;
    /**
     * Only read by renderWheels, where it is passed straight to the wheel helper.
     */
    private static final float WHEEL_WIDTH = 0.22f;

    // Y offset
    public static final float Y_GROUND_OFFSET = 0.0f;

    // === PRE-COMPUTED PROFILES ===
    // Car roof/cabin cross-section
    private static final float[][] CABIN_PROFILE = VehicleGeometryHelper.generateCarProfile(
        2.3f, 1.8f, 0.45f, 6, 0.04f
    );
    // Hood/trunk slightly narrower
    private static final float[][] HOOD_FRONT_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
        CABIN_PROFILE, 0.92f, 0.7f
    );
    private static final float[][] HOOD_REAR_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
        CABIN_PROFILE, 1.0f, 0.95f
    );
    // Trunk profiles
    private static final float[][] TRUNK_FRONT_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
        CABIN_PROFILE, 1.0f, 0.95f
    );
    private static final float[][] TRUNK_REAR_PROFILE = VehicleGeometryHelper.generateNarrowProfile(
        CABIN_PROFILE, 0.94f, 0.73f
    );

    /**
     * No per-instance state is kept; all geometry comes from static constants and per-frame
     * locals, so one renderer can serve every car.
     */
    public LandVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Runs every frame for every visible car. partialTick is the 0..1 fraction between game ticks
     * and is used only for the wheel spin.
     */
    @Override
    public void render(LandVehicleEntity vehicle, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A removed or null entity draws nothing at all, not even what the base renderer would
        // add.
        if (vehicle == null || vehicle.isRemoved()) return;

        // Called before this method pushes its own pose, so anything the base renderer draws is
        // not rotated or scaled with the car.
        super.render(vehicle, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // Matched by the popPose at the end, which restores the caller's pose stack; every nested
        // push below has its own pop for the same reason.
        poseStack.pushPose();

        poseStack.translate(0.0f, Y_GROUND_OFFSET, 0.0f);
        // The negated yaw turns the whole model, wheels included, about the vertical axis through
        // the entity origin; the translation before it is zero, so the pivot stays at the origin.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));

        float vehicleScale = 1.6f;
        // A uniform scale, so proportions hold; it also scales the Y offsets, so the 0.38 wheel
        // centre ends up 0.608 blocks above the entity position.
        poseStack.scale(vehicleScale, vehicleScale, vehicleScale);

        // The angle in degrees depends only on the entity's age: 12 degrees per tick is 240
        // degrees per second at 20 ticks per second. For example, tickCount 30 with partialTick
        // 0.5 gives 366 degrees. The spin does not follow speed or direction.
        float wheelRotation = (vehicle.tickCount + partialTick) * 12f;

        // The body is drawn first, then the wheels, both inside the same rotated and scaled pose.
        renderCarBody(poseStack, bufferSource, packedLight);
        renderWheels(poseStack, bufferSource, wheelRotation, packedLight);

        poseStack.popPose();
    }

    /**
     * Render the car body using modular geometry helper methods.
     * Local coordinates: X = length (front to rear), Y = height (ground up), Z = width
     */
    private void renderCarBody(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The no-cull cutout type draws both sides of every face, so single-sided quads such as
        // the roof caps stay visible from inside and behind; the atlas must match the one the
        // sprites come from.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Sprites
        TextureAtlasSprite blue = getSprite(BLUE_CONCRETE);
        // Sprites are looked up again on every frame through getSprite.
        TextureAtlasSprite black = getSprite(DARK_GRAY);
        TextureAtlasSprite glass = getSprite(GLASS);
        TextureAtlasSprite yellow = getSprite(YELLOW);
        TextureAtlasSprite red = getSprite(RED);
        TextureAtlasSprite white = getSprite(WHITE);
        TextureAtlasSprite gray = getSprite(GRAY);
        getSprite(LIGHT_GRAY);
        TextureAtlasSprite iron = getSprite(IRON);
        TextureAtlasSprite orange = getSprite(ORANGE);

        // Base dimensions
        float L = CAR_LENGTH / 2f;  // Half length
        // With L = 2.4 and W = 1.15, the body spans x -2.4..2.4 and z -1.15..1.15 before scaling.
        float W = CAR_WIDTH / 2f;   // Half width
        // The base height for the hood, cabin and trunk sections and for the top of the blue upper
        // body shell. It is a literal, not derived from the dimension constants.
        float upperBodyTop = 1.0999999f;

        // --- CHASSIS ---
        poseStack.pushPose();
        // The chassis frame starts at the rear-left bottom corner; read as offsets then sizes, the
        // box 0.1 + 4.6 leaves 0.1 at each end of the 4.8 length, and 0.08 + 2.14 leaves 0.08 at
        // each side of the 2.3 width.
        poseStack.translate(-L, 0.35f, -W);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.1f, -0.12f, 0.08f, 4.6000004f, 0.12f, 2.1399999f, black, packedLight);
        poseStack.popPose();

        // --- LOWER AND UPPER BODY ---
        float lowerBodyTop = 0.84000003f;
        // Each row is {y, z}. The six points run up one side, across the top at lowerBodyTop and
        // down the other side, so the black lower band spans y 0.45..0.84 and flares from W to W +
        // 0.02.
        float[][] lowerProfile = {
            {0.45f, W - 0.12f},
            {0.47f, W},
            {lowerBodyTop, W + 0.02f},
            {lowerBodyTop, -W - 0.02f},
            {0.47f, -W},
            {0.45f, -W + 0.12f}
        };
        // Extruded along X from -2.3 to 2.3, the same range the upper shell uses below.
        VehicleGeometryHelper.renderExtrudedProfileCapped(poseStack, buffer, lowerProfile, -L + 0.1f, L - 0.1f, black, packedLight);

        // It starts on the same two points that close the lower profile, (0.84, ±(W + 0.02)), so
        // the blue and black shells meet without a gap; it bulges to W + 0.05 at y 0.97 and closes
        // at W on upperBodyTop.
        float[][] upperProfile = {
            {lowerBodyTop, W + 0.02f},
            {lowerBodyTop + 0.13f, W + 0.05f},
            {upperBodyTop, W},
            {upperBodyTop, -W},
            {lowerBodyTop + 0.13f, -W - 0.05f},
            {lowerBodyTop, -W - 0.02f}
        };
        // Blue shell over the same X range, so it sits directly on the black band.
        VehicleGeometryHelper.renderExtrudedProfileCapped(poseStack, buffer, upperProfile, -L + 0.1f, L - 0.1f, blue, packedLight);

        // --- 1. HOOD (Front Section) ---
        float hoodStart = -L + 0.1f;
        // The hood runs from x -2.3 to -1.1, and its end equals cabinStart, so the two sections
        // abut.
        float hoodEnd = -L + 1.3f;
        float hoodBaseY = upperBodyTop;

        // The front cross-section is lower than the rear one: the crown rises from 1.18 to 1.25
        // and the outer edge from 0.92 to 1.10. The hood therefore slopes up toward the
        // windshield.
        float[][] hoodStartKeys = {
            {hoodBaseY - 0.18f, W - 0.15f},
            {hoodBaseY - 0.06f, W * 0.85f},
            {hoodBaseY + 0.08f, W * 0.5f},
            {hoodBaseY + 0.08f, -W * 0.5f},
            {hoodBaseY - 0.06f, -W * 0.85f},
            {hoodBaseY - 0.18f, -W + 0.15f}
        };

        // Same six-row layout as the start keys, so row i in each array describes the same point
        // of the cross-section; keep the counts and order matched when editing either one.
        float[][] hoodEndProfile = {
            {hoodBaseY, W - 0.10f},
            {hoodBaseY + 0.02f, W * 0.88f},
            {hoodBaseY + 0.15f, W * 0.5f},
            {hoodBaseY + 0.15f, -W * 0.5f},
            {hoodBaseY + 0.02f, -W * 0.88f},
            {hoodBaseY, -W + 0.10f}
        };

        // Start keys and end profile are passed with hoodStart and hoodEnd, giving one blue hood
        // section between the two cross-sections.
        VehicleGeometryHelper.renderMorphedExtrusionCapped(
            poseStack, buffer,
            hoodStartKeys,
            hoodEndProfile,
            hoodStart, hoodEnd,
            blue, packedLight
        );

        // --- 2. CABIN (Main passenger area) ---
        float cabinStart = -L + 1.3f;
        // The cabin spans x -1.1..1.3 (cabinLength 2.4), and cabinEnd equals trunkStart, so hood,
        // cabin and trunk form one run.
        float cabinEnd = L - 1.1f;
        float cabinLength = cabinEnd - cabinStart;

        // Window glass spans y 1.35..2.15 in body space, below the 2.25 roof line; the door panels
        // below are sized to stop at 1.35.
        float glassY = upperBodyTop + 0.25f;  // Window bottom
        float glassH = 0.79999995f;

        // Roof arc parameters
        float roofRadius = W * 0.82f;
        // Arc angles in radians; they add up to pi, so the arc is symmetric about the vertical and
        // its two ends sit at the same height, z = ±cos(start) * radius.
        float roofArcStart = 0.4712389f;
        float roofArcEnd = 2.6703537f;
        // roofRadius is 1.15 * 0.82 ≈ 0.943, so the arc ends lie 0.943 * sin(0.471) ≈ 0.428 above
        // the arc centre; this is the height the translation below subtracts.
        float roofArcBottomY = (float) Math.sin(roofArcStart) * roofRadius;

        // The roof faces reach 0.1 forward past the cabin start, over the windshield top, and 0.05
        // beyond the cabin end.
        float faceStartX = cabinStart - 0.1f;
        float faceEndX = cabinEnd + 0.05f;

        // The translation puts the arc ends exactly on roofLineY 2.25 and the crown at about 2.25
        // - 0.428 + 0.943 ≈ 2.765; the arc centre stays at z = 0.
        float roofLineY = upperBodyTop + CABIN_HEIGHT;
        poseStack.pushPose();
        poseStack.translate(0.0f, roofLineY - roofArcBottomY, 0.0f);

        // ARC ROOF
        VehicleGeometryHelper.renderArcX(poseStack, buffer, 6, roofRadius, roofArcStart, roofArcEnd, faceStartX, faceEndX, blue, packedLight);

        // Front and rear end caps of the arc as triangle fans
        Matrix4f grid = poseStack.last().pose();
        int segs = 6;
        // Each pass covers one of the six angular steps of (2.670 - 0.471) / 6 ≈ 0.367 rad and
        // adds one triangle to each end cap.
        for (int i = 0; i < segs; i++) {
            float angleA = roofArcStart + (roofArcEnd - roofArcStart) * i / (float) segs;
            float angleB = roofArcStart + (roofArcEnd - roofArcStart) * (i + 1) / (float) segs;
            float yA = (float) Math.sin(angleA) * roofRadius;
            float zA = (float) Math.cos(angleA) * roofRadius;
            float yB = (float) Math.sin(angleB) * roofRadius;
            float zB = (float) Math.cos(angleB) * roofRadius;

            // The shared vertex (roofArcBottomY, 0) is the midpoint of the chord between the arc
            // ends, so the fan fills the area between chord and arc. The front fan takes A then B
            // with normal -X, and the rear takes B then A with normal +X, so each faces outward.
            VehicleGeometryHelper.addTri(buffer, grid, faceStartX, roofArcBottomY, 0, faceStartX, yA, zA, faceStartX, yB, zB, blue, packedLight, -1f, 0, 0);
            VehicleGeometryHelper.addTri(buffer, grid, faceEndX, roofArcBottomY, 0, faceEndX, yB, zB, faceEndX, yA, zA, blue, packedLight, 1f, 0, 0);
        }
        // After this pop, the roof strips below use absolute body coordinates again.
        poseStack.popPose();

        // Flat roof strips from the arc edge to the sides
        float capZStart = (float) Math.cos(roofArcStart) * roofRadius;
        VehicleGeometryHelper.addQuad(buffer, poseStack.last().pose(), faceStartX, roofLineY, -W + 0.12f, faceEndX, roofLineY, -W + 0.12f, faceEndX, roofLineY, -capZStart, faceStartX, roofLineY, -capZStart, blue, packedLight, 0, 1, 0);
        VehicleGeometryHelper.addQuad(buffer, poseStack.last().pose(), faceStartX, roofLineY, capZStart, faceEndX, roofLineY, capZStart, faceEndX, roofLineY, W - 0.12f, faceStartX, roofLineY, W - 0.12f, blue, packedLight, 0, 1, 0);

        // The door layout values below are in cabin-local X, measured from cabinStart. The front
        // door opening is 0.12..0.70, the B-pillar 0.72..0.78, the rear door 0.78..1.33 and the
        // C-pillar 1.35..1.41.
        float pillarW = 0.06f;

        // Door Layout Constants
        float doorStartX = 0.12f;
        float frontDoorW = 0.58f;
        float rearDoorW = 0.55f;
        float bPillarX = 0.72f;
        float cPillarX = 1.35f;
        float sillH = 0.08f;

        // Left Side
        poseStack.pushPose();
        // Cabin-local origin at the front-left bottom corner (cabinStart, 1.1, -W); cabin-local z
        // = 1.15 is the car's centreline, and this pose stays pushed through the interior
        // fittings.
        poseStack.translate(cabinStart, upperBodyTop, -W);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.06f, 0f, 0.04f, pillarW, CABIN_HEIGHT, 0.08f, blue, packedLight); // A-pillar
        // The B-pillar is the only black pillar; the A and C pillars use blue.
        VehicleGeometryHelper.renderBox(poseStack, buffer, bPillarX, 0f, 0.04f, pillarW, CABIN_HEIGHT, 0.08f, black, packedLight); // B-pillar

        // C-Pillar
        VehicleGeometryHelper.renderBox(poseStack, buffer, cPillarX, glassY - upperBodyTop - 0.08f, 0.04f, pillarW, glassH * 0.95f, 0.08f, blue, packedLight);

        // Sills sit under each door opening: the front from 0.12 for 0.58 and the rear from 0.78
        // for 0.55, both 0.08 tall at the cabin floor.
        VehicleGeometryHelper.renderBox(poseStack, buffer, doorStartX, 0f, 0.04f, frontDoorW, sillH, 0.08f, blue, packedLight); // Front sill
        VehicleGeometryHelper.renderBox(poseStack, buffer, bPillarX + pillarW, 0f, 0.04f, rearDoorW, sillH, 0.08f, blue, packedLight); // Rear sill

        // Window Header Rail
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.06f, glassY - upperBodyTop + glassH, 0.04f, cPillarX - 0.06f + pillarW, 0.1f, 0.08f, blue, packedLight);

        // The panel behind the C-pillar runs from 1.41 for 2.4 - 1.35 - 0.06 - 0.08 = 0.91, ending
        // at 2.32, where the rear wall begins at cabinLength - 0.08.
        VehicleGeometryHelper.renderBox(poseStack, buffer, cPillarX + pillarW, 0f, 0.04f, cabinLength - cPillarX - pillarW - 0.08f, CABIN_HEIGHT, 0.08f, blue, packedLight); // Behind C-pillar

        // Right Side
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.06f, 0f, 2.18f, pillarW, CABIN_HEIGHT, 0.08f, blue, packedLight); // A-pillar
        VehicleGeometryHelper.renderBox(poseStack, buffer, bPillarX, 0f, 2.18f, pillarW, CABIN_HEIGHT, 0.08f, black, packedLight); // B-pillar

        // C-Pillar
        VehicleGeometryHelper.renderBox(poseStack, buffer, cPillarX, glassY - upperBodyTop - 0.08f, 2.18f, pillarW, glassH * 0.95f, 0.08f, blue, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, buffer, doorStartX, 0f, 2.18f, frontDoorW, sillH, 0.08f, blue, packedLight); // Front sill
        VehicleGeometryHelper.renderBox(poseStack, buffer, bPillarX + pillarW, 0f, 2.18f, rearDoorW, sillH, 0.08f, blue, packedLight); // Rear sill
        // The header rail starts at 0.06 and runs 1.35 - 0.06 + 0.06 = 1.35 to end flush with the
        // far face of the C-pillar, at window top 1.05 above upperBodyTop.
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.06f, glassY - upperBodyTop + glassH, 2.18f, cPillarX - 0.06f + pillarW, 0.1f, 0.08f, blue, packedLight); // Window header rail
        VehicleGeometryHelper.renderBox(poseStack, buffer, cPillarX + pillarW, 0f, 2.18f, cabinLength - cPillarX - pillarW - 0.08f, CABIN_HEIGHT, 0.08f, blue, packedLight); // Behind C-pillar

        // Rear cabin wall
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinLength - 0.08f, 0f, 0.12f, 0.08f, CABIN_HEIGHT, 2.06f, blue, packedLight);

        // Windshield (tilted back)
        poseStack.pushPose();
        // The translation sets the pivot at the bottom edge of the glass before rotating. A -18
        // degree turn about Z moves the top of the 0.8 pane about 0.8 * sin 18° ≈ 0.25 toward +X,
        // tilting it back over the cabin. Its z range 0.12..2.18 fills the gap between the side
        // pillars.
        poseStack.translate(-0.08f, glassY - upperBodyTop, 0.12f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18f));
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, 0.04f, glassH, 2.06f, glass, packedLight);
        poseStack.popPose();

        // Rear window (tilted)
        float roofPanelW = 0.04f;
        poseStack.pushPose();
        // Pivot at the rear end of the cabin, 0.225 up. The +25 degree turn tilts the 0.68-tall
        // pane forward by about 0.29 at the top, and the -roofPanelW offset keeps the pane on the
        // cabin side of the pivot.
        poseStack.translate(cabinLength, (glassY - upperBodyTop) * 0.9f, 0.12f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(25f));
        VehicleGeometryHelper.renderBox(poseStack, buffer,
            -roofPanelW, 0, 0,
            roofPanelW, glassH * 0.85f, 2.06f,
            glass, packedLight);
        poseStack.popPose();

        // Side windows
        VehicleGeometryHelper.renderBox(poseStack, buffer, doorStartX + 0.04f, glassY - upperBodyTop + 0.02f, 0.02f, frontDoorW - 0.08f, glassH - 0.06f, 0.04f, glass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, bPillarX + pillarW + 0.04f, glassY - upperBodyTop + 0.02f, 0.02f, rearDoorW - 0.08f, glassH * 0.9f - 0.06f, 0.04f, glass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, doorStartX + 0.04f, glassY - upperBodyTop + 0.02f, 2.24f, frontDoorW - 0.08f, glassH - 0.06f, 0.04f, glass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, bPillarX + pillarW + 0.04f, glassY - upperBodyTop + 0.02f, 2.24f, rearDoorW - 0.08f, glassH * 0.9f - 0.06f, 0.04f, glass, packedLight);
        // Quarter windows run from 1.43 for 2.4 - 1.35 - 0.06 - 0.12 = 0.87, ending at 2.30, just
        // short of the rear wall at 2.32.
        VehicleGeometryHelper.renderBox(poseStack, buffer, cPillarX + pillarW + 0.02f, (glassY - upperBodyTop) * 0.9f, 0.02f, cabinLength - cPillarX - pillarW - 0.12f, glassH * 0.85f, 0.04f, glass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, cPillarX + pillarW + 0.02f, (glassY - upperBodyTop) * 0.9f, 2.24f, cabinLength - cPillarX - pillarW - 0.12f, glassH * 0.85f, 0.04f, glass, packedLight);

        // Cabin floor
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.05f, -0.02f, 0.15f, cabinLength - 0.1f, 0.04f, 2.0f, gray, packedLight);

        // Interior fittings
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.3f, 0f, 0.25f, 0.35f, 0.25f, 0.35f, black, packedLight);
        // Front seats are mirrored across the cabin: left z 0.25..0.60 and right 1.70..2.05, both
        // 0.25 from their side; the two boxes that follow are the matching seat backs at x 0.6.
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.3f, 0f, 1.6999999f, 0.35f, 0.25f, 0.35f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.6f, 0f, 0.25f, 0.08f, 0.45f, 0.35f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.6f, 0f, 1.6999999f, 0.08f, 0.45f, 0.35f, black, packedLight);
        // The rear bench and its back span z 0.2..2.1, centred in the 2.3 width.
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.9f, 0f, 0.2f, 0.45f, 0.22f, 1.9f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 1.3f, 0f, 0.2f, 0.08f, 0.42f, 1.9f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.05f, 0.15f, 0.15f, 0.25f, 0.18f, 2.0f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.08f, 0.35f, 0.32f, 0.04f, 0.18f, 0.22f, gray, packedLight);
        // Starts at z W - 0.12 = 1.03 with depth 0.24, so it is centred on the cabin-local
        // centreline at 1.15.
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.1f, 0f, W - 0.12f, 0.6f, 0.3f, 0.24f, black, packedLight);

        // Closes the cabin-local pose; from here on, coordinates are in body space again.
        poseStack.popPose();

        // --- 3. TRUNK (Rear Section) ---
        float trunkStart = L - 1.1f;
        // The trunk runs from x 1.3 to 2.3, starting where the cabin ends.
        float trunkEnd = L - 0.1f;

        // Same layout as the hood end profile, except the crown is 0.35 above upperBodyTop instead
        // of 0.15; the trunk end drops to edges at 1.02, a crown at 1.22 and a narrower 0.4·W top.
        float[][] trunkStartKeys = {
            {upperBodyTop, W - 0.10f},
            {upperBodyTop + 0.02f, W * 0.88f},
            {upperBodyTop + 0.35f, W * 0.5f},
            {upperBodyTop + 0.35f, -W * 0.5f},
            {upperBodyTop + 0.02f, -W * 0.88f},
            {upperBodyTop, -W + 0.10f}
        };

        float[][] trunkEndProfile = {
            {upperBodyTop - 0.08f, W - 0.14f},
            {upperBodyTop - 0.02f, W * 0.82f},
            {upperBodyTop + 0.12f, W * 0.40f},
            {upperBodyTop + 0.12f, -W * 0.40f},
            {upperBodyTop - 0.02f, -W * 0.82f},
            {upperBodyTop - 0.08f, -W + 0.14f}
        };

        // Same call as the hood, with the section running front to rear from trunkStart to
        // trunkEnd.
        VehicleGeometryHelper.renderMorphedExtrusionCapped(
            poseStack, buffer,
            trunkStartKeys,
            trunkEndProfile,
            trunkStart, trunkEnd,
            blue, packedLight
        );

        // === WHEEL WELL ARCHES ===
        float archRadius = 0.44f;
        // archRadius 0.44 against WHEEL_RADIUS 0.38 leaves about 0.06 of space around each tyre;
        // the arch centres use the same x values (-1.6 front, 1.4 rear) and height as
        // renderWheels.
        int archSegs = 8;

        poseStack.pushPose();
        // The left arches sit at z -W - 0.01 and the right ones at W - 0.07. If the 0.08 depth
        // extends toward +Z, the two occupy mirrored ranges -1.16..-1.08 and 1.08..1.16. The last
        // argument passes -1 for the left side and 1 for the right.
        poseStack.translate(-L + 0.8f, WHEEL_RADIUS + Y_GROUND_OFFSET, -W - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, buffer, archSegs, archRadius, 0.08f, black, packedLight, -1);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-L + 0.8f, WHEEL_RADIUS + Y_GROUND_OFFSET, W - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, buffer, archSegs, archRadius, 0.08f, black, packedLight, 1);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(L - 1.0f, WHEEL_RADIUS + Y_GROUND_OFFSET, -W - 0.01f);
        VehicleGeometryHelper.renderWheelArch(poseStack, buffer, archSegs, archRadius, 0.08f, black, packedLight, -1);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(L - 1.0f, WHEEL_RADIUS + Y_GROUND_OFFSET, W - 0.07f);
        VehicleGeometryHelper.renderWheelArch(poseStack, buffer, archSegs, archRadius, 0.08f, black, packedLight, 1);
        poseStack.popPose();

        // === DOORS ===
        float doorHeight = BODY_HEIGHT + (glassY - upperBodyTop) - sillH;
        float windowHeight = glassH;
        float doorThick = 0.06f;
        float doorBaseY = 0.45f + sillH;

        // --- FRONT LEFT ---
        float frontDoorWidth = frontDoorW;
        poseStack.pushPose();
        // Door-local origin at the front-left of the front door opening (x -0.98, z -1.11). Left
        // doors put the blue skin at z -0.06..0 and the gray inner trim just inside it.
        poseStack.translate(cabinStart + doorStartX, doorBaseY, -W + 0.04f);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, -doorThick, frontDoorWidth, doorHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, frontDoorWidth, doorHeight, doorThick * 0.5f, gray, packedLight);
        // Window frame
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight, -doorThick, 0.04f, windowHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, frontDoorWidth - 0.04f, doorHeight, -doorThick, 0.04f, windowHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight + windowHeight - 0.04f, -doorThick, frontDoorWidth, 0.04f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.04f, doorHeight + 0.02f, -doorThick + 0.01f, frontDoorWidth - 0.08f, windowHeight - 0.06f, 0.02f, glass, packedLight);
        // Door handle
        VehicleGeometryHelper.renderBox(poseStack, buffer, frontDoorWidth * 0.65f, doorHeight * 0.5f, -doorThick - 0.02f, 0.12f, 0.04f, 0.025f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, frontDoorWidth * 0.65f, doorHeight * 0.5f, doorThick * 0.4f, 0.10f, 0.03f, 0.02f, gray, packedLight);
        poseStack.popPose();

        // --- FRONT RIGHT ---
        poseStack.pushPose();
        // The right door mirrors the left by flipping signs in z: the skin at 0..0.06 outward from
        // W - 0.04, the trim at -0.03..0 and the glass near the outer face.
        poseStack.translate(cabinStart + doorStartX, doorBaseY, W - 0.04f);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, frontDoorWidth, doorHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, -doorThick * 0.5f, frontDoorWidth, doorHeight, doorThick * 0.5f, gray, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight, 0f, 0.04f, windowHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, frontDoorWidth - 0.04f, doorHeight, 0f, 0.04f, windowHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight + windowHeight - 0.04f, 0f, frontDoorWidth, 0.04f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.04f, doorHeight + 0.02f, doorThick - 0.03f, frontDoorWidth - 0.08f, windowHeight - 0.06f, 0.02f, glass, packedLight);
        // Door handle
        VehicleGeometryHelper.renderBox(poseStack, buffer, frontDoorWidth * 0.65f, doorHeight * 0.5f, doorThick + 0.005f, 0.12f, 0.04f, 0.025f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, frontDoorWidth * 0.65f, doorHeight * 0.5f, -doorThick * 0.6f, 0.10f, 0.03f, 0.02f, gray, packedLight);
        poseStack.popPose();

        // --- REAR LEFT ---
        poseStack.pushPose();
        // The rear doors start after the B-pillar at cabinStart + 0.78, and their window frames
        // use 0.9 of the glass height to match the rear side glass.
        poseStack.translate(cabinStart + bPillarX + pillarW, doorBaseY, -W + 0.04f);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, -doorThick, rearDoorW, doorHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, rearDoorW, doorHeight, doorThick * 0.5f, gray, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight, -doorThick, 0.04f, windowHeight * 0.9f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, rearDoorW - 0.04f, doorHeight, -doorThick, 0.04f, windowHeight * 0.9f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight + windowHeight * 0.9f - 0.04f, -doorThick, rearDoorW, 0.04f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.04f, doorHeight + 0.02f, -doorThick + 0.01f, rearDoorW - 0.08f, windowHeight * 0.9f - 0.06f, 0.02f, glass, packedLight);
        // Door handle
        VehicleGeometryHelper.renderBox(poseStack, buffer, rearDoorW * 0.65f, doorHeight * 0.5f, -doorThick - 0.02f, 0.12f, 0.04f, 0.025f, iron, packedLight);
        poseStack.popPose();

        // --- REAR RIGHT ---
        poseStack.pushPose();
        // Mirror of the rear left door, using the same sign flips as the front right.
        poseStack.translate(cabinStart + bPillarX + pillarW, doorBaseY, W - 0.04f);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, rearDoorW, doorHeight, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, -doorThick * 0.5f, rearDoorW, doorHeight, doorThick * 0.5f, gray, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight, 0f, 0.04f, windowHeight * 0.9f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, rearDoorW - 0.04f, doorHeight, 0f, 0.04f, windowHeight * 0.9f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, doorHeight + windowHeight * 0.9f - 0.04f, 0f, rearDoorW, 0.04f, doorThick, blue, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.04f, doorHeight + 0.02f, doorThick - 0.03f, rearDoorW - 0.08f, windowHeight * 0.9f - 0.06f, 0.02f, glass, packedLight);
        // Door handle
        VehicleGeometryHelper.renderBox(poseStack, buffer, rearDoorW * 0.65f, doorHeight * 0.5f, doorThick + 0.005f, 0.12f, 0.04f, 0.025f, iron, packedLight);
        poseStack.popPose();

        // === FRONT BUMPER & GRILLE ===
        poseStack.pushPose();
        // Bumper and grille are placed from the front-left corner just ahead of the nose (x -2.42,
        // y 0.6, z -W).
        poseStack.translate(-L - 0.02f, 0.6f, -W);
        // Bumper Top Lip
        VehicleGeometryHelper.renderRoundedBox(poseStack, buffer, 4, -0.08f, -0.1f, 0.1f, 0.1f, 0.2f, 2.1f, 0.03f, gray, packedLight);
        // Grille Face
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0.2f, 0.06f, 0.35f, 1.9f, black, packedLight);
        // Grille slats
        for (int i = 0; i < 4; i++) {
            // Four iron slats at y 0.04, 0.105, 0.17 and 0.235; the top one ends at 0.265, inside
            // the 0.35-tall black grille face.
            float fY = 0.04f + i * 0.065f;
            VehicleGeometryHelper.renderBox(poseStack, buffer, -0.02f, fY, 0.25f, 0.10f, 0.03f, 1.8f, iron, packedLight);
        }
        poseStack.popPose();

        // === HEADLIGHTS ===
        poseStack.pushPose();
        // Each lamp is three layers at different x depths: an iron bezel, a black housing and a
        // yellow lens, with an orange indicator at the outer corner. The left and right z ranges
        // mirror each other about the centreline (0.19..0.70 and 1.60..2.11).
        poseStack.translate(-L - 0.02f, 0.55f, -W);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.01f, -0.03f, 0.19f, 0.03f, 0.28f, 0.51f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.01f, -0.03f, 1.5999999f, 0.03f, 0.28f, 0.51f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.02f, 0.01f, 0.23f, 0.04f, 0.2f, 0.43f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.02f, 0.01f, 1.6399999f, 0.04f, 0.2f, 0.43f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.005f, 0.03f, 0.26f, 0.03f, 0.16f, 0.37f, yellow, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.005f, 0.03f, 1.67f, 0.03f, 0.16f, 0.37f, yellow, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.005f, -0.01f, 0.19f, 0.03f, 0.08f, 0.1f, orange, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.005f, -0.01f, 2.01f, 0.03f, 0.08f, 0.1f, orange, packedLight);
        poseStack.popPose();

        // === REAR BUMPER ===
        poseStack.pushPose();
        // The rear bumper's frame is set 0.08 inside the rear end, at x 2.32.
        poseStack.translate(L - 0.08f, 0.5f, -W);
        VehicleGeometryHelper.renderRoundedBox(poseStack, buffer, 4, 0f, 0f, 0.1f, 0.1f, 0.2f, 2.1f, 0.03f, gray, packedLight);
        poseStack.popPose();

        // === TAIL LIGHTS ===
        poseStack.pushPose();
        // The tail lights are mirrored about the centreline; on each side, the orange indicator
        // sits outboard and the white lamp inboard under the red lens.
        poseStack.translate(L - 0.03f, 0.47f, -W);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.01f, -0.03f, 0.15f, 0.03f, 0.34f, 0.46f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.01f, -0.03f, 1.6899999f, 0.03f, 0.34f, 0.46f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.02f, 0.01f, 0.19f, 0.04f, 0.26f, 0.38f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0.02f, 0.01f, 1.73f, 0.04f, 0.26f, 0.38f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0.08f, 0.2f, 0.03f, 0.18f, 0.36f, red, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0.08f, 1.74f, 0.03f, 0.18f, 0.36f, red, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0.42f, 0.03f, 0.1f, 0.13f, white, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 1.75f, 0.03f, 0.1f, 0.13f, white, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0.2f, 0.03f, 0.1f, 0.13f, orange, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 1.9699999f, 0.03f, 0.1f, 0.13f, orange, packedLight);
        poseStack.popPose();

        // Rear license plate
        VehicleGeometryHelper.renderBox(poseStack, buffer, L - 0.02f, 0.43f, -0.22f, 0.03f, 0.14f, 0.44f, white, packedLight);

        // === MIRRORS ===
        float mirrorY = upperBodyTop + 0.69f;
        float mirrorX = cabinStart + 0.1f;

        // Left Mirror
        poseStack.pushPose();
        float leftMirrorZ = -W - 0.18f;
        poseStack.translate(mirrorX, mirrorY, leftMirrorZ);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, buffer, 6, 0.015f, 0.15f, black, packedLight); // Arm
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.08f, -0.1f, 0.02f, 0.12f, 0.15f, 0.08f, glass, packedLight); // Reflective face
        poseStack.popPose();

        // Right Mirror
        poseStack.pushPose();
        float rightMirrorZ = W + 0.18f;
        poseStack.translate(mirrorX, mirrorY, rightMirrorZ);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, buffer, 6, 0.015f, 0.15f, black, packedLight); // Arm
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.08f, -0.1f, -0.1f, 0.12f, 0.15f, 0.08f, glass, packedLight); // Reflective face
        poseStack.popPose();

        // Door handles
        float handleY = 1.04f;
        float handleX1 = cabinStart + 0.5f;
        float handleX2 = cabinStart + 1.4f;

        // Each X value gets a left and a right handle, so the loop draws four tapered handles.
        for (float hx : new float[]{handleX1, handleX2}) {
            // Left Side
            poseStack.pushPose();
            poseStack.translate(hx, handleY, -W + 0.01f);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, buffer, 6, 0.022f, 0.016f, 0.14f, iron, packedLight);
            poseStack.popPose();

            // Right Side
            poseStack.pushPose();
            poseStack.translate(hx, handleY, W - 0.01f);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, buffer, 6, 0.022f, 0.016f, 0.14f, iron, packedLight);
            poseStack.popPose();
        }

        // Side chrome strips
        VehicleGeometryHelper.renderBox(poseStack, buffer, -L + 0.3f, 0.74249995f, -W + 0.03f, 4.0f, 0.025f, 0.025f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -L + 0.3f, 0.74249995f, W - 0.055f, 4.0f, 0.025f, 0.025f, iron, packedLight);

        // Door panel lines
        float panelLineY1 = 0.47f;
        float panelLineY2 = upperBodyTop + CABIN_HEIGHT - 0.1f;
        float panelLineH = panelLineY2 - panelLineY1;
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinStart + bPillarX - 0.01f, panelLineY1, -W + 0.01f, 0.015f, panelLineH, 0.02f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinStart + bPillarX - 0.01f, panelLineY1, W - 0.03f, 0.015f, panelLineH, 0.02f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinStart + doorStartX - 0.01f, panelLineY1, -W + 0.01f, 0.015f, panelLineH * 0.7f, 0.02f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinStart + doorStartX - 0.01f, panelLineY1, W - 0.03f, 0.015f, panelLineH * 0.7f, 0.02f, black, packedLight);

        // Wipers
        float wiperY = upperBodyTop + 0.22f;
        float wiperBaseX = cabinStart - 0.04f;
        poseStack.pushPose();
        poseStack.translate(wiperBaseX, wiperY, -0.25f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-25f));
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, 0.35f, 0.012f, 0.012f, black, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(wiperBaseX, wiperY, 0.25f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-25f));
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0f, 0.35f, 0.012f, 0.012f, black, packedLight);
        poseStack.popPose();

        // Window top trim
        float trimThick = 0.018f;
        float windowLeft = -W + 0.06f;
        float windowRight = W - 0.06f;
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinStart + doorStartX, glassY + glassH - 0.02f, windowLeft, cabinEnd - cabinStart - doorStartX, trimThick, trimThick, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, cabinStart + doorStartX, glassY + glassH - 0.02f, windowRight - trimThick, cabinEnd - cabinStart - doorStartX, trimThick, trimThick, iron, packedLight);

        // === ROOF ANTENNA ===
        poseStack.pushPose();
        // The antenna is placed 0.3 ahead of the cabin end, just above the roof line, at z -0.02.
        poseStack.translate(cabinEnd - 0.3f, roofLineY + 0.02f, -0.02f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, buffer, 6, 0.015f, 0.25f, black, packedLight);
        poseStack.popPose();

        // === FRONT LOWER LIGHTS ===
        poseStack.pushPose();
        // Black housings with yellow inserts, mirrored at z 0.30..0.44 and 1.86..2.00.
        poseStack.translate(-L - 0.08f, 0.51f, -W);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 0.3f, 0.04f, 0.1f, 0.14f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.01f, 0.02f, 0.32f, 0.03f, 0.06f, 0.1f, yellow, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, 0f, 0f, 1.8599999f, 0.04f, 0.1f, 0.14f, black, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, buffer, -0.01f, 0.02f, 1.88f, 0.03f, 0.06f, 0.1f, yellow, packedLight);
        poseStack.popPose();

        // === EXHAUST PIPES ===
        poseStack.pushPose();
        // Both pipes are on the +Z side, at z 0.70 and 0.55, just past the rear end at x 2.46.
        poseStack.translate(L + 0.06f, 0.37f, W - 0.45f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, buffer, 8, 0.04f, 0.03f, 0.22f, iron, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(L + 0.06f, 0.37f, W - 0.6f);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, buffer, 8, 0.04f, 0.03f, 0.22f, iron, packedLight);
        poseStack.popPose();
    }

    /**
     * Wheels are drawn inside the rotated and scaled pose that render already pushed; rotation is
     * the age-based angle in degrees.
     */
    private void renderWheels(PoseStack poseStack, MultiBufferSource bufferSource, float rotation, int packedLight) {
        float L = CAR_LENGTH / 2f;
        float W = CAR_WIDTH / 2f;

        // The same render type as the body, so the buffer source returns the matching buffer and
        // the wheels share the body's atlas and cutout settings.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite tire = getSprite(DARK_GRAY);
        TextureAtlasSprite rim = getSprite(IRON);

        // Wheel positions
        float[][] wheelPos = {
            {-L + 0.8f, WHEEL_RADIUS + Y_GROUND_OFFSET, -W - 0.02f},
            {-L + 0.8f, WHEEL_RADIUS + Y_GROUND_OFFSET, W + 0.02f},
            {L - 1.0f, WHEEL_RADIUS + Y_GROUND_OFFSET, -W - 0.02f},
            {L - 1.0f, WHEEL_RADIUS + Y_GROUND_OFFSET, W + 0.02f}
        };

        // Each wheel has its own push and pop, so each translation and spin stays local to that
        // wheel.
        for (float[] pos : wheelPos) {
            poseStack.pushPose();
            poseStack.translate(pos[0], pos[1], pos[2]);
            // The spin is applied after the translation, so each wheel turns about its own centre;
            // the axis is Z, across the car, which makes this a rolling motion.
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotation));

            // True for the two wheels at negative z; it is passed on so the helper can tell the
            // left wheels from the right ones.
            boolean negativeSide = pos[2] < 0;
            // Each wheel is passed 24 segments with the tyre and rim sprites; the radius and width
            // come straight from the class constants.
            VehicleGeometryHelper.renderDetailedWheel(
                poseStack, buffer, 24,
                WHEEL_RADIUS, WHEEL_WIDTH,
                tire, rim, packedLight,
                negativeSide
            );

            poseStack.popPose();
        }
    }

    /**
     * Every sprite lookup in this renderer goes through SpriteCache with the ResourceLocation as
     * the key.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    /**
     * Returns the block atlas, the same texture both render methods pass to entityCutoutNoCull, so
     * the sprites' atlas coordinates line up with this texture.
     */
    @Override
    public ResourceLocation getTextureLocation(LandVehicleEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
