/*
 * Draws the airplane entity on the client as hand-built geometry: boxes, cylinders, tapered hulls
 * and single quads and triangles, all textured from block-atlas sprites and emitted through
 * VehicleGeometryHelper. render lifts the pose, turns it by the entity yaw and scales it by 1.8,
 * derives a propeller angle from the tick count and reads the canopy opening from the entity, then
 * passes both to renderAirplane. renderAirplane writes the opaque parts into one cutout buffer. It
 * hands the cockpit, propellers, gear, wheels and nacelle ends to private helpers that draw in
 * whatever frame it has pushed, and it finishes with two coloured wing-tip lamps in a translucent
 * buffer. Nearly every part sits inside its own push/pop pair, so a translation meant for one part
 * does not shift the next.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.AirVehicleEntity;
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

/**
 * Client-side renderer for the airplane.
 *
 * <p>Builds the airplane from block-atlas sprites: fuselage with tapered nose
 * and tail cone, cockpit with a hinged canopy, wings, tail surfaces,
 * twin engine nacelles with rotating propellers, landing gear and
 * wing tip navigation lights.
 */
public class AirVehicleRenderer extends EntityRenderer<AirVehicleEntity> {

    /**
     * Block-atlas texture paths. getSprite turns each one into a sprite at the start of every
     * renderAirplane call, so each must name a texture that is stitched into the block atlas.
     */
    private static final ResourceLocation WHITE_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation GRAY_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/gray_concrete");
    /**
     * Despite the field name, this points at the black concrete texture; it is used for tires,
     * seams, the cockpit floor and other dark trim.
     */
    private static final ResourceLocation DARK_GRAY =
            ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation GLASS =
            ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation IRON_BLOCK =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    /**
     * Used for the wing-tip cap on the negative-Z side and for the small box above the rudder.
     */
    private static final ResourceLocation RED_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation BLUE_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/blue_concrete");
    private static final ResourceLocation YELLOW_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    /**
     * Points at the lime concrete texture; used for the wing-tip cap on the positive-Z side,
     * opposite the red one.
     */
    private static final ResourceLocation GREEN_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/lime_concrete");
    private static final ResourceLocation ORANGE_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/orange_concrete");

    /**
     * Used twice. In render it is applied before the 1.8 scale, so it lifts the model 0.4 blocks.
     * renderAirplane also adds it into baseY after the scale, where it counts as 0.4 model units
     * (0.72 blocks).
     */
    public static final float Y_GROUND_OFFSET = 0.4F;

    /**
     * Facet count shared by the fuselage hull, both tapered sections, the tail cap loop and the
     * nacelle pieces, so adjacent round parts are built from the same number of sides.
     */
    private static final int HULL_SEGMENTS = 12;
    /**
     * The no-overlay constant, which turns off the hurt-flash and white-flash tint.
     */
    private static final int OVERLAY = OverlayTexture.NO_OVERLAY;
    /**
     * π/12 is 15 degrees, half of the 30-degree step of a 12-sided ring. In the tail-cap loop this
     * puts ring vertices at 75 and 105 degrees, so a flat facet, not a corner, faces straight up;
     * the same holds at the bottom and both sides.
     */
    private static final float HULL_ANGLE_OFFSET = (float) (Math.PI / 12.0);

    public AirVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Draws one airplane per call. The order translate, yaw, scale means the ground lift is in
     * world blocks, while every size inside renderAirplane is multiplied by 1.8.
     */
    @Override
    public void render(AirVehicleEntity vehicle, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returns before any push, so the pose stack is left exactly as the caller passed it.
        if (vehicle == null || vehicle.isRemoved()) {
            return;
        }

        // The base entity rendering, such as the name tag, runs on the caller's unrotated and
        // unscaled pose, before this method pushes its own transform.
        super.render(vehicle, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        poseStack.pushPose();

        poseStack.translate(0.0f, Y_GROUND_OFFSET, 0.0f);
        // The negated yaw turns the model's local X and Z axes with the entity. The nose parts are
        // built at negative local X, so that end faces the entity's heading.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));

        // Uniform scale, so every length in renderAirplane and its helpers is in model units of
        // 1.8 blocks; the 5.5-unit fuselage becomes 9.9 blocks long.
        float scale = 1.8f;
        poseStack.scale(scale, scale, scale);

        // Propeller angle in degrees, 30 per tick, and partialTick smooths the motion between
        // ticks. At tickCount 10 and partialTick 0.5 this gives 315 degrees. The value keeps
        // growing, and the rotation helpers take it as it is.
        float propRotation = (vehicle.tickCount + partialTick) * 30.0f;
        // renderCockpitCanopy multiplies this by 55 degrees, so 0 leaves the canopy shut and 1
        // swings it 55 degrees open.
        float canopyProgress = vehicle.getCanopyProgress();

        renderAirplane(poseStack, bufferSource, packedLight, propRotation, canopyProgress);

        poseStack.popPose();
    }

    /**
     * Builds the airplane in model units: X runs nose (negative) to tail (positive), Y is up and Z
     * spans the wings. Most parts are placed by a translate inside a push/pop pair and drawn from
     * a local origin. A few, such as the tail cap and the panel seams, are written directly in
     * this method's base frame using absolute coordinates.
     */
    private void renderAirplane(PoseStack poseStack, MultiBufferSource bufferSource,
                                 int packedLight, float propRotation, float canopyProgress) {
        // A cutout render type on the block atlas with culling off, so faces show from both sides
        // whatever their winding. Every opaque piece below is written into this one consumer.
        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Sprites are resolved once here and passed down, so the helpers never look up textures
        // themselves.
        var whiteSprite = getSprite(WHITE_CONCRETE);
        var graySprite = getSprite(GRAY_CONCRETE);
        var darkSprite = getSprite(DARK_GRAY);
        var glassSprite = getSprite(GLASS);
        var ironSprite = getSprite(IRON_BLOCK);
        var redSprite = getSprite(RED_CONCRETE);
        var blueSprite = getSprite(BLUE_CONCRETE);
        var yellowSprite = getSprite(YELLOW_CONCRETE);
        var greenSprite = getSprite(GREEN_CONCRETE);
        getSprite(ORANGE_CONCRETE);

        // A 5.5-unit fuselage gives halfLength 2.75: the main hull spans x from -2.75 to 2.75,
        // with the nose and tail sections added beyond each end.
        float fuselageLength = 5.5f;
        float fuselageRadius = 0.65f;
        float halfLength = fuselageLength / 2.0f;

        // fuselage - capped cylindrical hull
        float baseY = fuselageRadius + Y_GROUND_OFFSET;

        // baseY is 0.65 + 0.4 = 1.05 and marks the fuselage centreline. The hull bottom sits 0.4
        // model units above the local origin, and most vertical positions below are measured from
        // baseY.
        poseStack.pushPose();
        poseStack.translate(0.0f, baseY, 0.0f);
        // The main cylinder from x -2.75 to 2.75 with radius 0.65, built with the shared facet
        // count and angle offset.
        VehicleGeometryHelper.renderHullXCapped(poseStack, consumer, HULL_SEGMENTS,
                -halfLength, halfLength, fuselageRadius, HULL_ANGLE_OFFSET,
                whiteSprite, packedLight);
        poseStack.popPose();

        // accent stripe along fuselage
        poseStack.pushPose();
        poseStack.translate(0.0f, baseY, 0.0f);
        // Radius 0.66 lifts the stripe 0.01 off the hull so the two surfaces do not share depth.
        // Angles 0 to 0.25 radians start at z = radius, y = 0, so the stripe runs along the
        // positive-Z flank at centreline height, from x -2.45 to 2.45.
        renderFuselageStripe(poseStack, consumer, -halfLength + 0.3f, halfLength - 0.3f,
                fuselageRadius + 0.01f, 0.0f, 0.25f, blueSprite, packedLight);
        poseStack.popPose();

        // nose section - tapered: starts at fuselage diameter, cones to a rounded point
        poseStack.pushPose();
        poseStack.translate(0.0f, baseY, 0.0f);
        // Tapers forward from the hull's front end at x -2.75 and full radius; the comments beside
        // the arguments describe the end radius, length and drop.
        VehicleGeometryHelper.renderTaperedHullX(poseStack, consumer, HULL_SEGMENTS,
                -halfLength, fuselageRadius,              // full-size fuselage start
                0.15f, -1.4f,                             // converge to tiny rounded point
                HULL_ANGLE_OFFSET, -0.3f,                 // slight drop for aero look
                whiteSprite, packedLight);
        poseStack.popPose();

        // nose spinner (rounded cone tip)
        poseStack.pushPose();
        // The spinner base sits at x -2.75 - 1.35 = -4.1 on the centreline, and its 0.2 length
        // carries the tip to x -4.3.
        poseStack.translate(-halfLength - 1.35f, baseY, 0.0f);
        renderNoseSpinner(poseStack, consumer, 0.2f, ironSprite, packedLight);
        poseStack.popPose();

        // tail cone - tapered rear section that smoothly narrows
        poseStack.pushPose();
        poseStack.translate(0.0f, baseY, 0.0f);
        // Mirrors the nose taper at the rear, starting at x 2.75, ending at radius 0.30 after 0.9
        // units and rising 0.3.
        VehicleGeometryHelper.renderTaperedHullX(poseStack, consumer, HULL_SEGMENTS,
                halfLength, fuselageRadius,               // start at fuselage diameter
                0.30f, 0.9f,                              // taper to rounded point
                HULL_ANGLE_OFFSET, 0.3f,                  // slight rise for sleek look
                whiteSprite, packedLight);
        poseStack.popPose();

        // tail cone rear cap
        float tailEndX = halfLength + 0.9f;
        // tailEndX (2.75 + 0.9 = 3.65) and tailEndR hold their own copies of the tail taper's
        // length and end radius. The cap below is a fan of 12 triangles in the plane x = 3.65,
        // centred on (baseY, 0).
        float tailEndR = 0.30f;
        // Taken from the base frame of renderAirplane, because every earlier push has been popped
        // by now. That is why baseY is added into each y below instead of being applied by a
        // translate.
        var tailM = poseStack.last().pose();
        for (int i = 0; i < HULL_SEGMENTS; i++) {
            // Wraps the last index back to 0, so the final triangle closes the ring between vertex
            // 11 and vertex 0.
            int next = (i + 1) % HULL_SEGMENTS;
            // Uses the same angle formula and offset as the hull: i = 0 gives 15 degrees and i = 1
            // gives 45 degrees.
            float a1 = (float) (2.0 * Math.PI * i / HULL_SEGMENTS) + HULL_ANGLE_OFFSET;
            float a2 = (float) (2.0 * Math.PI * next / HULL_SEGMENTS) + HULL_ANGLE_OFFSET;
            float y1 = (float) Math.sin(a1) * tailEndR + baseY;
            float z1 = (float) Math.cos(a1) * tailEndR;
            float y2 = (float) Math.sin(a2) * tailEndR + baseY;
            float z2 = (float) Math.cos(a2) * tailEndR;
            // Each triangle runs from the disc centre to two neighbouring ring points, with its
            // normal along +X because the cap faces the tail.
            VehicleGeometryHelper.addTri(consumer, tailM,
                    tailEndX, baseY, 0.0f,
                    tailEndX, y1,    z1,
                    tailEndX, y2,    z2,
                    whiteSprite, packedLight,
                    1.0f, 0.0f, 0.0f);
        }

        // cockpit: cutout, interior and hinged canopy
        float cockpitX = -halfLength + 0.8f;
        // The cockpit starts at cockpitX = -2.75 + 0.8 = -1.95 and runs 1.6 units aft to x -0.35;
        // it is 0.7 wide.
        float cockpitLen = 1.6f;
        float cockpitWidth = 0.7f;

        poseStack.pushPose();
        // Moves to the cockpit's front-left corner: y = 1.05 + 0.65 - 0.05 = 1.65, just under the
        // hull top at 1.70, and z = -0.35. In this frame z = 0 is the left edge and width/2 = 0.35
        // is the centreline, which all three cockpit helpers rely on.
        poseStack.translate(cockpitX, baseY + fuselageRadius - 0.05f, -cockpitWidth / 2.0f);
        renderCockpitCutout(poseStack, consumer, cockpitLen, cockpitWidth,
                darkSprite, graySprite, packedLight);
        renderCockpitInterior(poseStack, consumer, cockpitLen, cockpitWidth,
                darkSprite, graySprite, ironSprite, blueSprite, yellowSprite, packedLight);
        // The canopy helper pushes and pops its own hinge rotation, so the opening angle does not
        // reach the cutout or interior drawn before it.
        renderCockpitCanopy(poseStack, consumer, cockpitLen, 0.45f, cockpitWidth,
                glassSprite, darkSprite, packedLight, canopyProgress);
        poseStack.popPose();

        // main wings - extruded from an airfoil-like cross-section
        float wingSpan = 6.0f;
        // Chord 1.4 and thickness 0.10. wingY = 1.05 - 0.65 × 0.3 = 0.855, which places the wing
        // below the fuselage centreline.
        float wingChord = 1.4f;
        float wingThickness = 0.10f;
        float wingY = baseY - fuselageRadius * 0.3f;

        // Cross-section profile as (height, chord position) pairs:
        // top surface from leading edge to trailing edge, then the
        // bottom surface back to the leading edge
        float leThick = wingThickness * 1.5f;  // leading edge reference thickness
        float teThick = wingThickness * 0.3f;   // trailing edge is thinnest
        // With thickness 0.10: leThick 0.15, teThick 0.03, maxCamber 0.13.
        float maxCamber = wingThickness * 1.3f;

        // With the values above, the upper points are 0.12 at chord 0, 0.13 at 0.35, 0.09 at 0.77
        // and 0.03 at 1.4. The lower points return -0.03, -0.045, -0.0675 and -0.045. The first
        // and last rows both sit at chord 0, so the loop closes at the leading edge.
        float[][] wingProfile = new float[][] {
                {leThick * 0.8f,   0.0f},                          // leading edge tip
                {maxCamber,        wingChord * 0.25f},              // quarter-chord — max thickness
                {leThick * 0.6f,   wingChord * 0.55f},             // past max camber
                {teThick,          wingChord},                      // trailing edge top
                {-teThick,         wingChord},                      // trailing edge bottom
                {-leThick * 0.3f,  wingChord * 0.55f},             // below camber
                {-leThick * 0.45f, wingChord * 0.25f},             // below max thick
                {-leThick * 0.3f,  0.0f},                          // leading edge bottom
        };

        poseStack.pushPose();
        poseStack.translate(0.0f, wingY, 0.0f);
        // A +90-degree turn about Y maps the helper's local +X onto model -Z and local +Z onto
        // model +X, so an extrusion from -3 to 3 along local X spans the wing across Z.
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0f));
        VehicleGeometryHelper.renderExtrudedProfileCapped(poseStack, consumer,
                wingProfile, -wingSpan / 2.0f, wingSpan / 2.0f, graySprite, packedLight);
        poseStack.popPose();

        // Two white root blocks on either side of the fuselage, each 0.7 long (x -0.4 to 0.3) and
        // 0.14 tall.
        poseStack.pushPose();
        // On this side z starts at -0.65 - 0.02 = -0.67 and the box is 0.15 deep, covering z -0.67
        // to -0.52.
        poseStack.translate(-wingChord / 2.0f + 0.3f, wingY - wingThickness * 0.3f,
                -fuselageRadius - 0.02f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, wingChord * 0.5f, wingThickness * 1.4f, 0.15f,
                whiteSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Starting at 0.65 - 0.13 = 0.52 with the same 0.15 depth gives z 0.52 to 0.67, the mirror
        // of the first block.
        poseStack.translate(-wingChord / 2.0f + 0.3f, wingY - wingThickness * 0.3f,
                fuselageRadius - 0.13f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, wingChord * 0.5f, wingThickness * 1.4f, 0.15f,
                whiteSprite, packedLight);
        poseStack.popPose();

        // Red tip cap: z from -3.1 to -2.95 and x from -0.7 to 0.7. Its 0.12 height is centred on
        // wingY by the negative y origin.
        poseStack.pushPose();
        poseStack.translate(-wingChord / 2.0f, wingY, -wingSpan / 2.0f - 0.1f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, -(wingThickness + 0.02f) / 2.0f, 0.0f,
                wingChord, wingThickness + 0.02f, 0.15f,
                redSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Green tip cap: starting at 3 - 0.05 = 2.95 with 0.15 depth ends at 3.1, mirroring the
        // red cap.
        poseStack.translate(-wingChord / 2.0f, wingY, wingSpan / 2.0f - 0.05f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, -(wingThickness + 0.02f) / 2.0f, 0.0f,
                wingChord, wingThickness + 0.02f, 0.15f,
                greenSprite, packedLight);
        poseStack.popPose();

        // aileron pieces render as thin boxes along the trailing edge
        poseStack.pushPose();
        // Left aileron: x 0.55 to 0.75 and z -2.8 to -1.9, 0.02 below wingY.
        poseStack.translate(wingChord / 2.0f - 0.15f, wingY - 0.02f, -wingSpan / 2.0f + 0.2f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.2f, 0.06f, 0.9f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Right aileron: z 3 - 1.1 = 1.9 to 2.8, the mirror of the left one.
        poseStack.translate(wingChord / 2.0f - 0.15f, wingY - 0.02f,
                wingSpan / 2.0f - 1.1f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.2f, 0.06f, 0.9f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Centre strip on the same trailing-edge line, z -0.6 to 0.6, slightly thicker and lower
        // than the ailerons.
        poseStack.translate(wingChord / 2.0f - 0.15f, wingY - 0.03f, -0.6f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.2f, 0.07f, 1.2f, graySprite, packedLight);
        poseStack.popPose();

        // vertical stabilizer (tail fin)
        float tailX = halfLength - 0.2f;
        // tailX = 2.75 - 0.2 = 2.55. The fin is translated by half its 0.12 thickness so it is
        // centred on z = 0.
        float stabilizerThickness = 0.12f;

        poseStack.pushPose();
        // The fin root is at y = 1.05 + 0.325 = 1.375, and the fin is 0.7 long and 1.1 tall.
        poseStack.translate(tailX, baseY + fuselageRadius * 0.5f,
                -stabilizerThickness / 2.0f);
        renderVerticalStabilizer(poseStack, consumer, 0.7f, 1.1f,
                stabilizerThickness, whiteSprite, blueSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Fillet under the fin: x 2.4 to 2.7, from y 1.18 up 0.2275, the same thickness as the
        // fin.
        poseStack.translate(tailX - 0.15f, baseY + fuselageRadius * 0.2f,
                -stabilizerThickness / 2.0f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.3f, fuselageRadius * 0.35f, stabilizerThickness,
                whiteSprite, packedLight);
        poseStack.popPose();

        float rudderThickness = 0.11f;
        poseStack.pushPose();
        // Rudder just behind the fin: x 3.1 to 3.3, y 1.44 to 2.34, 0.11 thick and centred on z.
        poseStack.translate(tailX + 0.55f, baseY + fuselageRadius * 0.6f,
                -rudderThickness / 2.0f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.2f, 0.9f, rudderThickness,
                whiteSprite, packedLight);
        poseStack.popPose();

        // Horizontal stabiliser: x 2.55 to 3.05 at y 1.245, spanning z -1.2 to 1.2.
        float hStabSpan = 2.4f;
        poseStack.pushPose();
        poseStack.translate(tailX, baseY + fuselageRadius * 0.3f, -hStabSpan / 2.0f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.5f, 0.07f, hStabSpan,
                graySprite, packedLight);
        poseStack.popPose();

        // Elevator behind the stabiliser: x 3.0 to 3.18, span 2.2 centred on z.
        float elevatorSpan = 2.2f;
        poseStack.pushPose();
        poseStack.translate(tailX + 0.45f, baseY + fuselageRadius * 0.28f,
                -elevatorSpan / 2.0f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.18f, 0.06f, elevatorSpan,
                graySprite, packedLight);
        poseStack.popPose();

        // Engines sit at z = ±1.8, and engineY = 0.855 - 0.15 = 0.705, just under the wing.
        float engineOffset = 1.8f;
        float engineZ1 = -engineOffset;
        float engineZ2 = engineOffset;
        float engineY = wingY - 0.15f;

        float nacelleRadius = 0.22f;
        float nacelleLength = 0.7f;

        // Left nacelle, in a frame at x -0.6. The taper radii are 0.242 and 0.198, and the endcap
        // reuses 0.198 at local x -0.7, the nacelle's length away from the origin.
        poseStack.pushPose();
        poseStack.translate(-0.6f, engineY, engineZ1);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer,
                HULL_SEGMENTS, nacelleRadius * 1.1f, nacelleRadius * 0.9f,
                nacelleLength, graySprite, packedLight);

        // nacelle endcap on the propeller side
        renderNacelleEndcap(poseStack, consumer, HULL_SEGMENTS,
                nacelleRadius * 0.9f, -nacelleLength, darkSprite, packedLight, false);

        // nacelle intake ring
        renderNacelleIntake(poseStack, consumer, HULL_SEGMENTS,
                nacelleRadius * 1.1f, nacelleRadius * 0.4f,
                0.0f, darkSprite, packedLight, true);
        // dark band just past the intake ring
        poseStack.pushPose();
        // The dark band is shifted 0.02 along +X, sits just past the intake ring at x 0, and has
        // radius 0.253 (1.15 × 0.22), slightly wider than the nacelle.
        poseStack.translate(0.02f, 0.0f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(poseStack, consumer, HULL_SEGMENTS,
                nacelleRadius * 1.15f, 0.08f, darkSprite, packedLight);
        poseStack.popPose();
        poseStack.popPose();

        // The same nacelle assembly as above, at z +1.8; the two blocks hold separate copies of
        // every value.
        poseStack.pushPose();
        poseStack.translate(-0.6f, engineY, engineZ2);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer,
                HULL_SEGMENTS, nacelleRadius * 1.1f, nacelleRadius * 0.9f,
                nacelleLength, graySprite, packedLight);

        // nacelle endcap on the propeller side
        renderNacelleEndcap(poseStack, consumer, HULL_SEGMENTS,
                nacelleRadius * 0.9f, -nacelleLength, darkSprite, packedLight, false);

        // nacelle intake ring
        renderNacelleIntake(poseStack, consumer, HULL_SEGMENTS,
                nacelleRadius * 1.1f, nacelleRadius * 0.4f,
                0.0f, darkSprite, packedLight, true);
        // dark band just past the intake ring
        poseStack.pushPose();
        poseStack.translate(0.02f, 0.0f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(poseStack, consumer, HULL_SEGMENTS,
                nacelleRadius * 1.15f, 0.08f, darkSprite, packedLight);
        poseStack.popPose();
        poseStack.popPose();

        // Meant as the gap from the nacelle top to the wing height. With the values above it is
        // 0.855 - 0.705 - 0.22 = -0.07, and that value is passed to the pylon boxes as their
        // height.
        float pylonHeight = wingY - engineY - nacelleRadius;

        poseStack.pushPose();
        // Left pylon, 0.35 long from x -0.45, starting at the nacelle top and centred on the
        // engine's z by the -0.03 shift.
        poseStack.translate(-0.45f, engineY + nacelleRadius, engineZ1 - 0.03f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.35f, pylonHeight, 0.06f,
                graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.45f, engineY + nacelleRadius, engineZ2 - 0.03f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.35f, pylonHeight, 0.06f,
                graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // The propeller plane is at x = -0.6 - 0.7 - 0.1 = -1.4, 0.1 ahead of the nacelle endcap.
        poseStack.translate(-0.6f - nacelleLength - 0.1f, engineY, engineZ1);
        renderPropeller(poseStack, consumer, propRotation, ironSprite, darkSprite,
                packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.6f - nacelleLength - 0.1f, engineY, engineZ2);
        // Passing the negated angle makes the right propeller turn opposite to the left one.
        renderPropeller(poseStack, consumer, -propRotation, ironSprite, darkSprite,
                packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Nose gear at x -1.75, 0.1 above the local origin.
        poseStack.translate(-halfLength + 1.0f, 0.1f, 0.0f);
        renderLandingGearStrut(poseStack, consumer, 0.55f, ironSprite, packedLight);
        // This translate stacks on the strut frame (the strut helper pops its own changes), so the
        // wheel centre ends up at y 0.02, and a 0.18 radius puts the tire bottom at y -0.16.
        poseStack.translate(0.0f, -0.08f, 0.0f);
        renderWheel(poseStack, consumer, 0.18f, 0.08f, darkSprite, ironSprite,
                packedLight);
        poseStack.popPose();

        // 0.65 + 0.1 = 0.75, placing the main gear just outside the fuselage radius on each side.
        float mainGearZOffset = fuselageRadius + 0.1f;

        poseStack.pushPose();
        // Left main gear at x 0.3 with a 0.5 strut; the wheel is larger than the nose wheel
        // (radius 0.22, width 0.1).
        poseStack.translate(0.3f, 0.08f, -mainGearZOffset);
        renderLandingGearStrut(poseStack, consumer, 0.5f, ironSprite, packedLight);
        poseStack.translate(0.0f, -0.08f, 0.0f);
        renderWheel(poseStack, consumer, 0.22f, 0.1f, darkSprite, ironSprite,
                packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.3f, 0.08f, mainGearZOffset);
        renderLandingGearStrut(poseStack, consumer, 0.5f, ironSprite, packedLight);
        poseStack.translate(0.0f, -0.08f, 0.0f);
        renderWheel(poseStack, consumer, 0.22f, 0.1f, darkSprite, ironSprite,
                packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Small red box at x 3.2 and y = 1.05 + 0.39 + 1.0 = 2.44, centred on z.
        poseStack.translate(tailX + 0.65f,
                baseY + fuselageRadius * 0.6f + 1.0f, -0.03f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.06f, 0.06f, 0.06f,
                redSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // White box on the fuselage top at x 0 and y 1.72, 0.08 square, centred on z.
        poseStack.translate(0.0f, baseY + fuselageRadius + 0.02f, -0.04f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.08f, 0.04f, 0.08f,
                whiteSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Two yellow boxes in front of the nose at x -3.55. The second translate adds 0.38, so
        // they span z -0.25 to -0.13 and 0.13 to 0.25, mirrored about the centreline.
        poseStack.translate(-halfLength - 0.8f, baseY - 0.1f, -0.25f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.06f, 0.1f, 0.12f,
                yellowSprite, packedLight);
        poseStack.translate(0.0f, 0.0f, 0.38f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.06f, 0.1f, 0.12f,
                yellowSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Thin dark upright at x 0.95 on the fuselage top, 0.25 tall.
        poseStack.translate(halfLength - 1.8f, baseY + fuselageRadius + 0.02f, -0.02f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.03f, 0.25f, 0.04f,
                darkSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Dark 0.12 square flush on the hull top (y 1.7) at x 0.25.
        poseStack.translate(halfLength - 2.5f, baseY + fuselageRadius, -0.06f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.12f, 0.04f, 0.12f,
                darkSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Two iron rods 0.3 long from x -4.05 at y 1.15. The second translate adds the full
        // radius, moving z from -0.325 to 0.325.
        poseStack.translate(-halfLength - 1.3f, baseY + 0.1f, -fuselageRadius * 0.5f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.3f, 0.025f, 0.025f,
                ironSprite, packedLight);
        poseStack.translate(0.0f, 0.0f, fuselageRadius);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.3f, 0.025f, 0.025f,
                ironSprite, packedLight);
        poseStack.popPose();

        // small exhaust ports on each engine
        poseStack.pushPose();
        // Three dark boxes per engine at y 0.855 and z -1.75. Each loop step moves the box origin
        // instead of the pose, so the offsets do not accumulate: x runs from -0.1 to 0.11.
        poseStack.translate(-0.1f, engineY + 0.15f, engineZ1 + 0.05f);
        for (int f = 0; f < 3; f++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer,
                    f * 0.08f, 0.0f, 0.0f, 0.05f, 0.06f, 0.04f,
                    darkSprite, packedLight);
        }
        poseStack.popPose();

        poseStack.pushPose();
        // The same three boxes for the right engine, at z 1.85.
        poseStack.translate(-0.1f, engineY + 0.15f, engineZ2 + 0.05f);
        for (int f = 0; f < 3; f++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer,
                    f * 0.08f, 0.0f, 0.0f, 0.05f, 0.06f, 0.04f,
                    darkSprite, packedLight);
        }
        poseStack.popPose();

        // wing fuel caps
        float fuelCapOffset = wingSpan / 2.0f - 1.2f;
        // fuelCapOffset = 3 - 1.2 = 1.8, the same span station as the engines. The caps sit at y =
        // 0.855 + 0.1 + 0.01 = 0.965.
        poseStack.pushPose();
        poseStack.translate(-0.1f, wingY + wingThickness + 0.01f, -fuelCapOffset);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.08f, 0.02f, 0.08f,
                darkSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.1f, wingY + wingThickness + 0.01f, fuelCapOffset);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.08f, 0.02f, 0.08f,
                darkSprite, packedLight);
        poseStack.popPose();

        // static dischargers at the wing tips
        float staticWickOffset = wingSpan / 2.0f + 0.05f;
        poseStack.pushPose();
        // staticWickOffset = 3.05. These thin rods start at x 0.72, just behind the tip caps' 0.7
        // trailing edge.
        poseStack.translate(wingChord / 2.0f + 0.02f, wingY, -staticWickOffset);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.12f, 0.01f, 0.01f,
                darkSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Subtracting the 0.01 depth makes this rod span z 3.04 to 3.05, mirroring the left rod at
        // -3.05 to -3.04.
        poseStack.translate(wingChord / 2.0f + 0.02f, wingY, staticWickOffset - 0.01f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.12f, 0.01f, 0.01f,
                darkSprite, packedLight);
        poseStack.popPose();

        // Half the stabiliser span, 1.2, so these rods sit at the stabiliser tips, at x 3.23.
        float tailWickOffset = hStabSpan / 2.0f;
        poseStack.pushPose();
        poseStack.translate(tailX + 0.68f, baseY + fuselageRadius * 0.28f, -tailWickOffset);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.1f, 0.01f, 0.01f,
                darkSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(tailX + 0.68f, baseY + fuselageRadius * 0.28f,
                tailWickOffset - 0.01f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.1f, 0.01f, 0.01f,
                darkSprite, packedLight);
        poseStack.popPose();

        // panel lines on wings (thin seams)
        float aileronHingeX = wingChord / 2.0f - 0.17f;
        // seam between wing root and aileron, left wing
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                aileronHingeX, wingY - 0.005f, -wingSpan / 2.0f + 0.18f,
                0.02f, 0.015f, 0.92f, darkSprite, packedLight);
        // seam between wing root and aileron, right wing
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                aileronHingeX, wingY - 0.005f, wingSpan / 2.0f - 1.1f,
                0.02f, 0.015f, 0.92f, darkSprite, packedLight);

        // stabilizer panel line
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                tailX + 0.44f, baseY + fuselageRadius * 0.28f, -1.1f,
                0.015f, 0.015f, 2.2f, darkSprite, packedLight);

        // rudder panel line
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                tailX + 0.54f, baseY + fuselageRadius * 0.6f, -0.06f,
                0.015f, 0.92f, 0.12f, darkSprite, packedLight);

        // center flap hinge line
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                wingChord / 2.0f - 0.17f, wingY - 0.005f, -0.6f,
                0.02f, 0.015f, 1.2f, darkSprite, packedLight);

        // wing tip navigation lights (glowing)
        VertexConsumer translucentBuffer = bufferSource.getBuffer(RenderType.translucent());

        // By this point every cutout piece is written, including the panel seams drawn above in
        // the base frame, and the cutout consumer is not written again. The lamps take RGBA
        // colours instead of relying on a sprite, each at alpha 180 of 255.
        poseStack.pushPose();
        // Red lamp: the origin at z -3.12 and 0.04 depth give z -3.12 to -3.08, overlapping the
        // red tip cap's outer end at -3.1.
        poseStack.translate(0.0f, wingY, -wingSpan / 2.0f - 0.12f);
        VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer,
                0.0f, -0.02f, 0.0f, 0.06f, 0.05f, 0.04f, 255, 30, 30, 180, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Green lamp: z 3.08 to 3.12, the mirror of the red one.
        poseStack.translate(0.0f, wingY, wingSpan / 2.0f + 0.08f);
        VehicleGeometryHelper.renderGlowBox(poseStack, translucentBuffer,
                0.0f, -0.02f, 0.0f, 0.06f, 0.05f, 0.04f, 30, 255, 30, 180, packedLight);
        poseStack.popPose();
    }

    /**
     * Draws a strip of the fuselage surface as 6 flat quads, each running the full startX to endX
     * length between two angles. y uses sin and z uses cos, so angle 0 lies at +Z; the span is
     * split evenly, and 0.25 radians gives about 0.042 per quad.
     */
    private void renderFuselageStripe(PoseStack poseStack, VertexConsumer consumer,
                                       float startX, float endX, float radius,
                                       float startAngle, float angleSpan, TextureAtlasSprite sprite,
                                       int packedLight) {
        var matrix = poseStack.last().pose();
        int segments = 6;

        for (int i = 0; i < segments; i++) {
            float a1 = startAngle + (angleSpan / segments) * i;
            float a2 = startAngle + (angleSpan / segments) * (i + 1);

            float y1 = (float) (Math.sin(a1) * radius);
            float z1 = (float) (Math.cos(a1) * radius);
            float y2 = (float) (Math.sin(a2) * radius);
            float z2 = (float) (Math.cos(a2) * radius);

            // The face normal is the bisector of the two edge directions. Its X part is 0 because
            // each quad runs parallel to the hull axis.
            float ny = (float) ((Math.sin(a1) + Math.sin(a2)) / 2.0);
            float nz = (float) ((Math.cos(a1) + Math.cos(a2)) / 2.0);
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            // The guard skips the division when the two directions cancel, as when two angles
            // differ by π and their sin and cos sums are both zero.
            if (len > 0) { ny /= len; nz /= len; }

            VehicleGeometryHelper.addQuad(consumer, matrix,
                    startX, y1, z1,
                    endX,   y1, z1,
                    endX,   y2, z2,
                    startX, y2, z2,
                    sprite, packedLight,
                    0.0f, ny, nz);
        }
    }

    /**
     * Builds a closed 8-sided cone from a ring of radius 0.08 in the plane x = 0 to an apex at x =
     * -length. Each face is sent as a quad whose last two vertices are both the apex, so it
     * renders as a triangle.
     */
    private void renderNoseSpinner(PoseStack poseStack, VertexConsumer consumer,
                                    float length, TextureAtlasSprite sprite, int packedLight) {
        var matrix = poseStack.last().pose();

        // Small octagonal cone
        int segments = 8;
        float radius = 0.08f;

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = VehicleGeometryHelper.sin(i, segments) * radius;
            float z1 = VehicleGeometryHelper.cos(i, segments) * radius;
            float y2 = VehicleGeometryHelper.sin(next, segments) * radius;
            float z2 = VehicleGeometryHelper.cos(next, segments) * radius;

            // The grey tint (200 of 255) is passed to addColorQuad with each face. The normal
            // leans toward -X, the apex side, combined with the mean of the two ring directions.
            VehicleGeometryHelper.addColorQuad(consumer, matrix,
                    0.0f, y1,   z1,
                    0.0f, y2,   z2,
                    -length, 0.0f, 0.0f,
                    -length, 0.0f, 0.0f,
                    200, 200, 200, 255, sprite, packedLight,
                    -0.5f, (VehicleGeometryHelper.sin(i, segments) + VehicleGeometryHelper.sin(next, segments)) / 2.0f,
                         (VehicleGeometryHelper.cos(i, segments) + VehicleGeometryHelper.cos(next, segments)) / 2.0f);
        }
    }

    /**
     * Draws fixed boxes inside the cockpit frame set up by renderAirplane, where x runs from the
     * front edge and z = centerZ is the centreline. Only the floor at 643 and the rear box at 723
     * use length. The other offsets are absolute, so changing cockpitLen moves those two but
     * leaves the rest in place.
     */
    private void renderCockpitInterior(PoseStack poseStack, VertexConsumer consumer,
                                       float length, float width,
                                       TextureAtlasSprite darkSprite,
                                       TextureAtlasSprite graySprite,
                                       TextureAtlasSprite ironSprite,
                                       TextureAtlasSprite blueSprite,
                                       TextureAtlasSprite yellowSprite,
                                       int packedLight) {
        float centerZ = width * 0.5f;

        // Floor: x 0.16 to length - 0.2 (1.4 for length 1.6), y -0.08 to -0.03, and z 0.09 to 0.61
        // across the centreline.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.16f, -0.08f, centerZ - 0.26f, length - 0.36f, 0.05f, 0.52f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.18f, 0.0f, centerZ - 0.24f, 0.28f, 0.17f, 0.48f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.20f, 0.10f, centerZ - 0.20f, 0.04f, 0.14f, 0.40f,
                graySprite, packedLight);

        // Three rows stacked 0.035 apart (y 0.13, 0.165, 0.2), each with a left and right box.
        // With centerZ 0.35 these span z 0.19 to 0.26 and 0.44 to 0.51, both 0.09 from the
        // centreline.
        for (int side = 0; side < 3; side++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer,
                    0.17f, 0.13f + side * 0.035f, centerZ - 0.16f, 0.035f, 0.018f, 0.07f,
                    ironSprite, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, consumer,
                    0.17f, 0.13f + side * 0.035f, centerZ + 0.09f, 0.035f, 0.018f, 0.07f,
                    ironSprite, packedLight);
        }

        // Small blue box centred on z (0.045 either side), resting on top of the stacked rows.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.16f, 0.17f, centerZ - 0.045f, 0.035f, 0.055f, 0.09f,
                blueSprite, packedLight);

        // A gray base, the tall gray box rising from its rear and the dark piece on top share the
        // x range 0.76 to 1.11, stacked upward.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.76f, -0.02f, centerZ - 0.18f, 0.34f, 0.07f, 0.36f,
                graySprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                1.03f, 0.02f, centerZ - 0.17f, 0.07f, 0.34f, 0.34f,
                graySprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                1.06f, 0.33f, centerZ - 0.10f, 0.05f, 0.10f, 0.20f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                1.0f, 0.08f, centerZ - 0.13f, 0.025f, 0.24f, 0.035f,
                darkSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                1.0f, 0.08f, centerZ + 0.095f, 0.025f, 0.24f, 0.035f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.82f, 0.04f, centerZ - 0.18f, 0.24f, 0.025f, 0.04f,
                darkSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.82f, 0.04f, centerZ + 0.14f, 0.24f, 0.025f, 0.04f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.43f, 0.02f, centerZ - 0.015f, 0.04f, 0.24f, 0.03f,
                ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.41f, 0.23f, centerZ - 0.13f, 0.05f, 0.04f, 0.26f,
                ironSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.38f, 0.19f, centerZ - 0.15f, 0.04f, 0.09f, 0.04f,
                darkSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.38f, 0.19f, centerZ + 0.11f, 0.04f, 0.09f, 0.04f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.58f, -0.01f, centerZ + 0.22f, 0.16f, 0.18f, 0.05f,
                darkSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.63f, 0.15f, centerZ + 0.23f, 0.025f, 0.12f, 0.025f,
                yellowSprite, packedLight);

        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.28f, -0.07f, centerZ - 0.16f, 0.12f, 0.03f, 0.08f,
                ironSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.28f, -0.07f, centerZ + 0.08f, 0.12f, 0.03f, 0.08f,
                ironSprite, packedLight);

        // Dark box at x length - 0.36, which is 1.24 to 1.46 for length 1.6, so it follows the
        // rear of the cockpit.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length - 0.36f, -0.03f, centerZ - 0.20f, 0.22f, 0.08f, 0.40f,
                darkSprite, packedLight);
    }

    /**
     * Draws the recessed well and rim around the cockpit opening in the same frame as the
     * interior. A dark floor panel sits below gray rails on all four sides, and all z positions
     * are measured from centerZ.
     */
    private void renderCockpitCutout(PoseStack poseStack, VertexConsumer consumer,
                                     float length, float width,
                                     TextureAtlasSprite darkSprite,
                                     TextureAtlasSprite graySprite,
                                     int packedLight) {
        float centerZ = width * 0.5f;

        // Dark recess panel: x 0.06 to length - 0.06, y -0.055 to -0.02, and z 0.01 to 0.69.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.06f, -0.055f, centerZ - 0.34f,
                length - 0.12f, 0.035f, 0.68f,
                darkSprite, packedLight);

        // Side rails: this one spans z -0.04 to 0.005, and the next starts at centerZ + 0.345 =
        // 0.695 and ends at 0.74. They sit 0.345 from the centreline on either side, just outside
        // the 0 to 0.7 cockpit width.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.02f, -0.018f, centerZ - 0.39f,
                length + 0.02f, 0.045f, 0.045f,
                graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.02f, -0.018f, centerZ + 0.345f,
                length + 0.02f, 0.045f, 0.045f,
                graySprite, packedLight);

        // Front and rear rails across the opening, at x 0 and length - 0.02, each 0.7 wide centred
        // on z.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, -0.018f, centerZ - 0.35f,
                0.045f, 0.045f, 0.7f,
                graySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length - 0.02f, -0.018f, centerZ - 0.35f,
                0.045f, 0.045f, 0.7f,
                graySprite, packedLight);

        // Dark block at the rear of the opening, x length - 0.08 to length.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length - 0.08f, 0.0f, centerZ - 0.33f,
                0.08f, 0.08f, 0.66f,
                darkSprite, packedLight);
    }

    /**
     * Draws the canopy frame and glass, rotated as one piece about a hinge near the rear edge. All
     * geometry is defined for the closed pose, and the push at the start and pop at the end keep
     * the rotation away from the caller's frame.
     */
    private void renderCockpitCanopy(PoseStack poseStack, VertexConsumer consumer,
                                     float length, float height, float width,
                                     TextureAtlasSprite glassSprite,
                                     TextureAtlasSprite frameSprite,
                                     int packedLight, float canopyProgress) {
        poseStack.pushPose();
        // canopy swings open about its rear hinge, up to 55 degrees
        float hingeX = length - 0.04f;
        // The pivot sits at x = length - 0.04 (1.56 for length 1.6), on the cockpit centreline.
        float hingeZ = width * 0.5f;
        poseStack.translate(hingeX, 0.0f, hingeZ);
        // Translate, rotate, translate back turns the canopy about the hinge instead of the frame
        // origin. The negative angle lifts points ahead of the hinge: at progress 1 (55 degrees),
        // the front edge 1.56 ahead rises by 1.56 × sin 55 ≈ 1.28 and moves back to about x 0.67.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 55.0f));
        poseStack.translate(-hingeX, 0.0f, -hingeZ);

        // Base frame 0.02 larger than the opening on every side, so it covers the rim.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                -0.02f, -0.02f, -0.02f, length + 0.04f, 0.03f, width + 0.04f,
                frameSprite, packedLight);

        poseStack.pushPose();
        poseStack.translate(hingeX, 0.018f, 0.02f);
        // Hinge rod along Z: radius 0.024 with 8 sides, 0.66 long from z 0.02.
        VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8,
                0.024f, width - 0.04f, frameSprite, packedLight);
        poseStack.popPose();

        // Two hinge brackets near the rod ends, at z 0.03 and width - 0.08 = 0.62.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                hingeX - 0.07f, 0.015f, 0.03f, 0.05f, 0.08f, 0.05f,
                frameSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                hingeX - 0.07f, 0.015f, width - 0.08f, 0.05f, 0.08f, 0.05f,
                frameSprite, packedLight);

        // The matrix is read after the hinge rotation, so the glass quads below swing with the
        // frame. Reading it before the rotation would leave the glass shut while the frame opened.
        var matrix = poseStack.last().pose();

        // With width 0.7 and length 1.6, the glass base runs z 0.08 to 0.62, the top 0.18 to 0.52,
        // and the top deck from x 0.34 to 1.28 at height 0.45.
        float zLeft  = 0.08f;
        float zRight = width - 0.08f;
        float topLeft  = 0.18f;
        float topRight = width - 0.18f;
        float frontTopX = 0.34f;
        float rearTopX = length - 0.32f;
        float depthMid = width * 0.5f;

        // Sloped front pane from the base at x 0.02 up to the top deck. The glass tint is RGBA
        // 180, 220, 255, 200.
        VehicleGeometryHelper.addColorQuad(consumer, matrix,
                0.02f, 0.02f, zLeft,
                frontTopX, height, topLeft,
                frontTopX, height, topRight,
                0.02f, 0.02f, zRight,
                180, 220, 255, 200, glassSprite, packedLight,
                -0.7f, 0.7f, 0.0f);

        // Flat top pane between the front and rear top edges, with its normal straight up.
        VehicleGeometryHelper.addColorQuad(consumer, matrix,
                frontTopX, height, topLeft,
                rearTopX, height, topLeft,
                rearTopX, height, topRight,
                frontTopX, height, topRight,
                180, 220, 255, 200, glassSprite, packedLight,
                0.0f, 1.0f, 0.0f);

        // Sloped rear pane from the top deck down to the base at length - 0.02; its vertices run
        // in the reverse order of the front pane.
        VehicleGeometryHelper.addColorQuad(consumer, matrix,
                length - 0.02f, 0.02f, zRight,
                rearTopX, height, topRight,
                rearTopX, height, topLeft,
                length - 0.02f, 0.02f, zLeft,
                180, 220, 255, 200, glassSprite, packedLight,
                0.7f, 0.7f, 0.0f);

        // Side panes are trapezoids: the bottom edge spans the full base length and the top edge
        // only the top deck. The left pane's normal is -Z and the right pane's is +Z.
        VehicleGeometryHelper.addColorQuad(consumer, matrix,
                0.02f, 0.02f, zLeft,
                length - 0.02f, 0.02f, zLeft,
                rearTopX, height, topLeft,
                frontTopX, height, topLeft,
                180, 220, 255, 200, glassSprite, packedLight,
                0.0f, 0.0f, -1.0f);

        VehicleGeometryHelper.addColorQuad(consumer, matrix,
                length - 0.02f, 0.02f, zRight,
                0.02f, 0.02f, zRight,
                frontTopX, height, topRight,
                rearTopX, height, topRight,
                180, 220, 255, 200, glassSprite, packedLight,
                0.0f, 0.0f, 1.0f);

        // Sill rails along both sides of the base, 0.05 in from each end.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.05f, 0.0f, zLeft - 0.02f, length - 0.10f, 0.04f, 0.04f,
                frameSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.05f, 0.0f, zRight - 0.02f, length - 0.10f, 0.04f, 0.04f,
                frameSprite, packedLight);

        // Spine along the top of the glass, centred on the canopy width and running from frontTopX
        // to rearTopX.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                frontTopX, height - 0.02f, depthMid - 0.015f,
                rearTopX - frontTopX, 0.04f, 0.03f,
                frameSprite, packedLight);

        // Four posts at x = length/3 and 2·length/3 (about 0.53 and 1.07). The left posts span z
        // 0.065 to 0.105 and the right ones 0.595 to 0.635, both 0.245 from the centreline.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length / 3.0f, 0.0f, zLeft - 0.015f,
                0.04f, height + 0.02f, 0.04f,
                frameSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length * 2.0f / 3.0f, 0.0f, zLeft - 0.015f,
                0.04f, height + 0.02f, 0.04f,
                frameSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length / 3.0f, 0.0f, zRight - 0.025f,
                0.04f, height + 0.02f, 0.04f,
                frameSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                length * 2.0f / 3.0f, 0.0f, zRight - 0.025f,
                0.04f, height + 0.02f, 0.04f,
                frameSprite, packedLight);

        // Centre post at the front, x 0.12, rising 88 percent of the canopy height (about 0.40 of
        // 0.45).
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.12f, 0.02f, depthMid - 0.015f,
                0.04f, height * 0.88f, 0.03f,
                frameSprite, packedLight);
        // Closes the push made at the start of this method.
        poseStack.popPose();
    }

    /**
     * Draws a box body with a stripe band over part of its height, in the caller's frame.
     */
    private void renderVerticalStabilizer(PoseStack poseStack, VertexConsumer consumer,
                                           float length, float height, float thickness,
                                           TextureAtlasSprite bodySprite,
                                           TextureAtlasSprite stripeSprite,
                                           int packedLight) {
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f,
                length, height, thickness,
                bodySprite, packedLight);

        // The stripe covers 60 to 90 percent of the height (y 0.66 to 0.99 for 1.1). It extends
        // 0.01 past each side face in z, so it shows over the body instead of sharing its surface.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, height * 0.6f, -0.01f,
                length, height * 0.3f, thickness + 0.02f,
                stripeSprite, packedLight);
    }

    /**
     * Draws a non-spinning hub and three spinning blades. The blades lie in the Y–Z plane, so
     * rotation about X turns them in the disc facing along the fuselage.
     */
    private void renderPropeller(PoseStack poseStack, VertexConsumer consumer,
                                  float rotation, TextureAtlasSprite hubSprite,
                                  TextureAtlasSprite bladeSprite, int packedLight) {
        // The hub is drawn before the push, so the rotation does not apply to it. It spans x -0.08
        // to 0.04 and is centred on y and z.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                -0.08f, -0.05f, -0.05f,
                0.12f, 0.10f, 0.10f,
                hubSprite, packedLight);

        poseStack.pushPose();
        // Applies the spin angle from render (negated for the right engine), then each blade adds
        // its own fixed offset on top.
        poseStack.mulPose(Axis.XP.rotationDegrees(rotation));

        var matrix = poseStack.last().pose();

        int blades = 3;
        float bladeLen = 0.5f;
        float bladeW = 0.07f;

        for (int b = 0; b < blades; b++) {
            poseStack.pushPose();
            // Offsets each blade by 360/3 = 120 degrees: 0, 120 and 240. The blade's own push/pop
            // keeps the offsets from stacking.
            poseStack.mulPose(Axis.XP.rotationDegrees(360.0f / blades * b));
            matrix = poseStack.last().pose();

            // Front face at x -0.02. Each blade runs from radius 0.04 to 0.5 and narrows from 0.07
            // wide at the root to about 0.047 at the tip.
            VehicleGeometryHelper.addColorQuad(consumer, matrix,
                    -0.02f, 0.04f, -bladeW / 2.0f,
                    -0.02f, bladeLen, -bladeW / 3.0f,
                    -0.02f, bladeLen,  bladeW / 3.0f,
                    -0.02f, 0.04f,     bladeW / 2.0f,
                    80, 80, 80, 255, bladeSprite, packedLight,
                    -1.0f, 0.0f, 0.0f);

            // Back face at x 0.01, with vertices in reverse order, a +X normal and a slightly
            // darker grey, so the blade has two sides 0.03 apart.
            VehicleGeometryHelper.addColorQuad(consumer, matrix,
                    0.01f, 0.04f,     bladeW / 2.0f,
                    0.01f, bladeLen,   bladeW / 3.0f,
                    0.01f, bladeLen,  -bladeW / 3.0f,
                    0.01f, 0.04f,     -bladeW / 2.0f,
                    70, 70, 70, 255, bladeSprite, packedLight,
                    1.0f, 0.0f, 0.0f);

            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Draws a vertical strut from the origin up to height, with a side brace and a top block.
     */
    private void renderLandingGearStrut(PoseStack poseStack, VertexConsumer consumer,
                                         float height, TextureAtlasSprite sprite, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0f, height, 0.0f);
        // A +90-degree turn about Z maps local +X onto +Y, so the helper's X-axis cylinder stands
        // upright from the frame raised to height. Its radii are 0.04 and 0.03.
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0f));
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, 8,
                0.04f, 0.03f, height, sprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Side brace: x -0.05 to -0.02, from 30 to 70 percent of the height.
        poseStack.translate(-0.05f, height * 0.3f, -0.025f);
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                0.0f, 0.0f, 0.0f, 0.03f, height * 0.4f, 0.05f,
                sprite, packedLight);
        poseStack.popPose();

        // Top block: 0.12 square centred on the strut, from height - 0.04 to height + 0.02, drawn
        // in the caller's frame without a push.
        VehicleGeometryHelper.renderBox(poseStack, consumer,
                -0.06f, height - 0.04f, -0.06f, 0.12f, 0.06f, 0.12f,
                sprite, packedLight);
    }

    /**
     * Draws a wheel whose axle runs along X in the current frame. It has three rings of faces with
     * the same 16 steps: the tread, the two sidewalls, and the hub discs. It writes with the
     * matrix as it is and changes no pose.
     */
    private void renderWheel(PoseStack poseStack, VertexConsumer consumer,
                              float radius, float width,
                              TextureAtlasSprite tireSprite,
                              TextureAtlasSprite hubSprite,
                              int packedLight) {
        var matrix = poseStack.last().pose();

        int segs = 16;
        // The hub covers the inner 40 percent; for radius 0.22 that is 0.088.
        float hubR = radius * 0.40f;

        for (int i = 0; i < segs; i++) {
            int next = (i + 1) % segs;
            float y1 = VehicleGeometryHelper.cos(i, segs) * radius;
            float z1 = VehicleGeometryHelper.sin(i, segs) * radius;
            float y2 = VehicleGeometryHelper.cos(next, segs) * radius;
            float z2 = VehicleGeometryHelper.sin(next, segs) * radius;

            // The tread normal is the normalized bisector of the two ring directions, with no X
            // part since the tread runs parallel to the axle.
            float ny = (VehicleGeometryHelper.cos(i, segs) + VehicleGeometryHelper.cos(next, segs)) / 2.0f;
            float nz = (VehicleGeometryHelper.sin(i, segs) + VehicleGeometryHelper.sin(next, segs)) / 2.0f;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            if (len > 0) { ny /= len; nz /= len; }

            // Tread quad between the two side planes at x = ±width/2, tinted dark grey (40).
            VehicleGeometryHelper.addColorQuad(consumer, matrix,
                    -width / 2.0f, y1, z1,
                     width / 2.0f, y1, z1,
                     width / 2.0f, y2, z2,
                    -width / 2.0f, y2, z2,
                    40, 40, 40, 255, tireSprite, packedLight,
                    0.0f, ny, nz);
        }

        // Sidewalls are rings from radius down to hubR in each side plane.
        for (int i = 0; i < segs; i++) {
            int next = (i + 1) % segs;
            float outerY1 = VehicleGeometryHelper.cos(i, segs) * radius;
            float outerZ1 = VehicleGeometryHelper.sin(i, segs) * radius;
            float outerY2 = VehicleGeometryHelper.cos(next, segs) * radius;
            float outerZ2 = VehicleGeometryHelper.sin(next, segs) * radius;
            float innerY1 = VehicleGeometryHelper.cos(i, segs) * hubR;
            float innerZ1 = VehicleGeometryHelper.sin(i, segs) * hubR;
            float innerY2 = VehicleGeometryHelper.cos(next, segs) * hubR;
            float innerZ2 = VehicleGeometryHelper.sin(next, segs) * hubR;

            // Left face at -width/2 with a -X normal. The right face below takes the same four
            // points in reverse order with a +X normal, so each side winds toward its own normal.
            VehicleGeometryHelper.addColorQuad(consumer, matrix,
                    -width / 2.0f, outerY1, outerZ1,
                    -width / 2.0f, outerY2, outerZ2,
                    -width / 2.0f, innerY2, innerZ2,
                    -width / 2.0f, innerY1, innerZ1,
                    50, 50, 50, 255, tireSprite, packedLight,
                    -1.0f, 0.0f, 0.0f);

            VehicleGeometryHelper.addColorQuad(consumer, matrix,
                     width / 2.0f, outerY2, outerZ2,
                     width / 2.0f, outerY1, outerZ1,
                     width / 2.0f, innerY1, innerZ1,
                     width / 2.0f, innerY2, innerZ2,
                     50, 50, 50, 255, tireSprite, packedLight,
                     1.0f, 0.0f, 0.0f);
        }

        // Hub discs: a fan of triangles from the axle centre out to hubR on each side, tinted
        // light grey (180).
        for (int i = 0; i < segs; i++) {
            int next = (i + 1) % segs;
            float y1 = VehicleGeometryHelper.cos(i, segs) * hubR;
            float z1 = VehicleGeometryHelper.sin(i, segs) * hubR;
            float y2 = VehicleGeometryHelper.cos(next, segs) * hubR;
            float z2 = VehicleGeometryHelper.sin(next, segs) * hubR;

            VehicleGeometryHelper.addColorTri(consumer, matrix,
                    -width / 2.0f, 0.0f, 0.0f,
                    -width / 2.0f, y2,   z2,
                    -width / 2.0f, y1,   z1,
                    180, 180, 180, 255, hubSprite, packedLight,
                    -1.0f, 0.0f, 0.0f);

            VehicleGeometryHelper.addColorTri(consumer, matrix,
                     width / 2.0f, 0.0f, 0.0f,
                     width / 2.0f, y1,   z1,
                     width / 2.0f, y2,   z2,
                     180, 180, 180, 255, hubSprite, packedLight,
                     1.0f, 0.0f, 0.0f);
        }
    }

    /** Renders a flat disc closing one end of an engine nacelle so the
     *  nacelle doesn't look hollow. */
    private void renderNacelleEndcap(PoseStack poseStack, VertexConsumer consumer,
                                      int segments, float radius, float xPos,
                                      TextureAtlasSprite sprite, int packedLight,
                                      boolean facingPositiveX) {
        var matrix = poseStack.last().pose();
        // The normal sign follows the flag. renderAirplane passes false, giving a -X normal for
        // the propeller-side end.
        float nx = facingPositiveX ? 1.0f : -1.0f;

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = VehicleGeometryHelper.cos(i, segments) * radius;
            float z1 = VehicleGeometryHelper.sin(i, segments) * radius;
            float y2 = VehicleGeometryHelper.cos(next, segments) * radius;
            float z2 = VehicleGeometryHelper.sin(next, segments) * radius;

            // Both branches emit the same fan from the centre at x = xPos. The false branch swaps
            // the two ring points so the winding stays consistent with the flipped normal.
            if (facingPositiveX) {
                VehicleGeometryHelper.addTri(consumer, matrix,
                        xPos, 0.0f, 0.0f,
                        xPos, y1,   z1,
                        xPos, y2,   z2,
                        sprite, packedLight, nx, 0.0f, 0.0f);
            } else {
                VehicleGeometryHelper.addTri(consumer, matrix,
                        xPos, 0.0f, 0.0f,
                        xPos, y2,   z2,
                        xPos, y1,   z1,
                        sprite, packedLight, nx, 0.0f, 0.0f);
            }
        }
    }

    /** Renders a flat intake ring on a nacelle, spanning from the inner
     *  radius to the outer radius. */
    private void renderNacelleIntake(PoseStack poseStack, VertexConsumer consumer,
                                      int segments, float outerRadius, float innerRadius,
                                      float xPos, TextureAtlasSprite sprite,
                                      int packedLight, boolean facingPositiveX) {
        var matrix = poseStack.last().pose();
        // renderAirplane passes true, so the ring faces +X, the side away from the propeller.
        float nx = facingPositiveX ? 1.0f : -1.0f;

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float c1 = VehicleGeometryHelper.cos(i, segments);
            float s1 = VehicleGeometryHelper.sin(i, segments);
            float c2 = VehicleGeometryHelper.cos(next, segments);
            float s2 = VehicleGeometryHelper.sin(next, segments);

            // Outer and inner ring points share the same cos and sin per step. The quads span the
            // annulus between the two radii, for example 0.242 and 0.088 with the radii passed in
            // renderAirplane.
            float oy1 = outerRadius * c1;
            float oz1 = outerRadius * s1;
            float oy2 = outerRadius * c2;
            float oz2 = outerRadius * s2;
            float iy1 = innerRadius * c1;
            float iz1 = innerRadius * s1;
            float iy2 = innerRadius * c2;
            float iz2 = innerRadius * s2;

            // As in the endcap, the false branch reverses the vertex order to keep the winding
            // consistent with the -X normal.
            if (facingPositiveX) {
                VehicleGeometryHelper.addQuad(consumer, matrix,
                        xPos, oy1, oz1,
                        xPos, oy2, oz2,
                        xPos, iy2, iz2,
                        xPos, iy1, iz1,
                        sprite, packedLight, nx, 0.0f, 0.0f);
            } else {
                VehicleGeometryHelper.addQuad(consumer, matrix,
                        xPos, oy2, oz2,
                        xPos, oy1, oz1,
                        xPos, iy1, iz1,
                        xPos, iy2, iz2,
                        sprite, packedLight, nx, 0.0f, 0.0f);
            }
        }
    }

    /**
     * Called ten times at the start of each renderAirplane call, one per texture location.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    /**
     * Returns the block atlas, the same atlas whose sprites and render type renderAirplane uses,
     * so the UV coordinates from the sprites match the bound texture.
     */
    @Override
    public ResourceLocation getTextureLocation(AirVehicleEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
