/*
 * Builds a tandem-rotor cargo helicopter model each frame out of block-atlas textures and simple
 * solid shapes, with no model file. render() samples the entity's animation state once, applies a
 * pose for position, heading, pitch, roll and scale, and then hands that pose and two vertex
 * buffers to a series of static part painters. Each painter draws in a shared model space whose
 * long axis is X, with the cockpit at negative X and the rear ramp at positive X. Each painter
 * pushes and pops its own pose changes, so the painters can run in any order. Ramp progress, rotor
 * angle and speed, flight phase, engine state, cargo count and tick count decide which parts move,
 * glow or appear.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.TradeHelicopterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Stateless apart from the shadow settings, so one instance can draw any number of helicopters in
 * a frame.
 */
public final class TradeHelicopterRenderer extends EntityRenderer<TradeHelicopterEntity> {

    /**
     * Applied after the rotations, so every model coordinate below is multiplied by 1.06: a
     * 5.18-long rotor blade ends up about 5.49 blocks long.
     */
    private static final float SCALE = 1.06F;
    /**
     * Translated before scaling and rotation, so this lift stays at 1.02 blocks whatever SCALE is,
     * and pitch and roll pivot about this raised point instead of the entity's feet.
     */
    private static final float GROUND_OFFSET = 1.02F;

    // Extruded cross-section profiles (y, z).
    private static final float[][] MID_FUSELAGE = {
        {-0.12F, -1.38F}, {0.18F, -1.56F}, {1.78F, -1.56F}, {2.28F, -1.28F},
        {2.46F, -0.72F}, {2.50F, 0.0F}, {2.46F, 0.72F}, {2.28F, 1.28F},
        {1.78F, 1.56F}, {0.18F, 1.56F}, {-0.12F, 1.38F}
    };
    /**
     * Like MID_FUSELAGE, each profile lists 11 (y, z) points in the same floor-to-roof-to-floor
     * order, mirrored about z = 0, so profiles passed as a pair to the morphed extrusion line up
     * point for point.
     */
    private static final float[][] COCKPIT_REAR = {
        {-0.10F, -1.34F}, {0.24F, -1.48F}, {1.92F, -1.40F}, {2.32F, -1.10F},
        {2.42F, -0.58F}, {2.44F, 0.0F}, {2.42F, 0.58F}, {2.32F, 1.10F},
        {1.92F, 1.40F}, {0.24F, 1.48F}, {-0.10F, 1.34F}
    };
    /**
     * Narrower and lower than COCKPIT_REAR (half-width 1.02 against 1.48, roof 2.10 against 2.44),
     * so blending from this profile to COCKPIT_REAR tapers the nose.
     */
    private static final float[][] COCKPIT_FRONT = {
        {0.20F, -0.76F}, {0.40F, -0.96F}, {0.95F, -1.02F}, {1.55F, -0.94F},
        {1.98F, -0.66F}, {2.10F, 0.0F}, {1.98F, 0.66F}, {1.55F, 0.94F},
        {0.95F, 1.02F}, {0.40F, 0.96F}, {0.20F, 0.76F}
    };
    private static final float[][] REAR_FUSELAGE = {
        {-0.08F, -1.34F}, {0.18F, -1.50F}, {1.82F, -1.50F}, {2.22F, -1.22F},
        {2.36F, -0.62F}, {2.38F, 0.0F}, {2.36F, 0.62F}, {2.22F, 1.22F},
        {1.82F, 1.50F}, {0.18F, 1.50F}, {-0.08F, 1.34F}
    };
    /**
     * Pairs with REAR_FUSELAGE to pinch the tail from a 1.50 to a 1.23 half-width around the ramp
     * opening.
     */
    private static final float[][] RAMP_FRAME = {
        {0.04F, -1.13F}, {0.18F, -1.23F}, {1.25F, -1.23F}, {1.78F, -1.23F},
        {2.03F, -0.96F}, {2.08F, 0.0F}, {2.03F, 0.96F}, {1.78F, 1.23F},
        {1.25F, 1.23F}, {0.18F, 1.23F}, {0.04F, 1.13F}
    };

    public TradeHelicopterRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The large shadow radius matches the roughly 9-block-long, 1.06-scaled airframe and the
        // rotor span.
        this.shadowRadius = 5.65F;
        this.shadowStrength = 0.84F;
    }

    @Override
    public void render(TradeHelicopterEntity he, float entityYaw, float partialTick,
            PoseStack ps, MultiBufferSource buffers, int packedLight) {
        // The try/finally pops the pose even if a draw call throws, so renderers that run later do
        // not inherit this helicopter's transform.
        ps.pushPose();
        try {
            ps.translate(0.0D, GROUND_OFFSET, 0.0D);
            // Interpolates between last tick's and this tick's yaw for smooth turning, negated to
            // match the pose's rotation direction, with 90 degrees added so the model's X-long
            // axis lines up with the entity's facing.
            float yaw = -Mth.lerp(partialTick, he.yRotO, he.getYRot()) + 90.0F;
            ps.mulPose(Axis.YP.rotationDegrees(yaw));
            // Pitch about Z and then roll about X are applied after the yaw, so they tilt the nose
            // and wings in the helicopter's own frame and not the world's.
            ps.mulPose(Axis.ZP.rotationDegrees(he.getFlightPitch(partialTick)));
            ps.mulPose(Axis.XP.rotationDegrees(he.getFlightRoll(partialTick)));
            ps.scale(SCALE, SCALE, SCALE);

            // Opaque parts use a cutout, no-cull type so thin boxes stay visible from both sides.
            // Windows go to a separate translucent buffer. Both are bound to the block atlas
            // because every sprite comes from spr().
            VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            VertexConsumer glass =
                buffers.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));

            // All animation values are read once here and passed down, so every part in a frame
            // uses the same partial-tick sample.
            float ramp = he.getRampProgress(partialTick);
            float rotor = he.getRotorAngle(partialTick);
            float rotorSpeed = he.getRotorSpeed();
            int phase = he.getFlightPhase();
            boolean engines = he.areEnginesRunning();
            // The sling line and hook are shown only while both flags hold: hover service alone,
            // without cargo loading, draws nothing below the fuselage.
            boolean hoverService = he.isHoverService() && he.isLoadingCargo();

            renderAirframe(ps, solid, packedLight);
            renderCockpit(ps, solid, glass, packedLight, engines);
            renderCargoCompartment(ps, solid, packedLight, he.getCargoLoad(), he.hasMoneyCargo(), ramp);
            renderRearRamp(ps, solid, packedLight, ramp);
            renderLandingGear(ps, solid, packedLight, phase);
            renderRotorSystems(ps, solid, packedLight, rotor, rotorSpeed);
            renderExternalDetails(ps, solid, packedLight, rotorSpeed, hoverService, he.getCargoLoad());
            renderLights(ps, solid, packedLight, engines, he.isLandingLightOn(), he.tickCount, phase);
        } finally {
            ps.popPose();
        }
        // Runs after the pop so base-class extras such as the name tag use the unrotated, unscaled
        // entity pose.
        super.render(he, entityYaw, partialTick, ps, buffers, packedLight);
    }

    /**
     * Draws the static shell: fuselage extrusions, skids, side rails and ribs, stub wings, two
     * rotor pylons and two turbines. None of it depends on entity state.
     */
    private static void renderAirframe(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite olive = spr("block/green_concrete");
        TextureAtlasSprite oliveDark = spr("block/green_terracotta");
        TextureAtlasSprite black = spr("block/black_concrete");
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite gray = spr("block/gray_concrete");

        // Fuselage: mid section, tapered cockpit nose and rear ramp frame.
        VehicleGeometryHelper.renderExtrudedProfileCapped(
            ps, vc, MID_FUSELAGE, -3.35F, 3.55F, olive, light);
        // The three extrusions meet end to end along X: nose -4.65 to -3.35, middle -3.35 to 3.55,
        // tail 3.55 to 4.58. Moving one boundary means moving its neighbour too, or a gap opens.
        VehicleGeometryHelper.renderMorphedExtrusionCapped(
            ps, vc, COCKPIT_FRONT, COCKPIT_REAR, -4.65F, -3.35F, oliveDark, light);
        VehicleGeometryHelper.renderMorphedExtrusionCapped(
            ps, vc, REAR_FUSELAGE, RAMP_FRAME, 3.55F, 4.58F, oliveDark, light);

        // Dark skid plate and steel skids under the floor.
        VehicleGeometryHelper.renderBox(ps, vc, -3.6F, -0.24F, -0.84F, 7.95F, 0.25F, 1.68F, black, light);
        // The two skids sit at z -0.55 and 0.37 with depth 0.18, giving faces at -0.55 and 0.55,
        // symmetric about the centreline.
        VehicleGeometryHelper.renderBox(ps, vc, -3.15F, -0.38F, -0.55F, 6.85F, 0.16F, 0.18F, steel, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.15F, -0.38F, 0.37F, 6.85F, 0.16F, 0.18F, steel, light);

        // Cabin frame rails and ribs along both sides.
        for (float z : new float[] {-1.57F, 1.49F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -3.22F, 0.42F, z, 6.85F, 0.10F, 0.08F, steel, light);
            VehicleGeometryHelper.renderBox(ps, vc, -3.12F, 1.85F, z, 6.55F, 0.08F, 0.08F, gray, light);
        }
        // Steps -2.95, -1.90, -0.85, 0.20, 1.25 and 2.30; the next value, 3.35, passes the 3.20
        // limit, so six ribs are drawn per side.
        for (float x = -2.95F; x <= 3.20F; x += 1.05F) {
            VehicleGeometryHelper.renderBox(ps, vc, x, 0.18F, -1.59F, 0.075F, 1.95F, 0.08F, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, x, 0.18F, 1.51F, 0.075F, 1.95F, 0.08F, gray, light);
        }

        // Wide cabin-mounted stub wings.
        for (float z : new float[] {-1.82F, 1.46F}) {
            // Each wing is 4.50 long starting at x -1.85; the black strip below it at x -1.35 is
            // inset by 0.07 in z so it stays under the wing.
            VehicleGeometryHelper.renderRoundedBox(ps, vc, 6, -1.85F, -0.16F, z, 4.50F, 0.62F, 0.36F, 0.16F, oliveDark, light);
            VehicleGeometryHelper.renderBox(ps, vc, -1.35F, -0.19F, z + 0.07F, 1.55F, 0.10F, 0.22F, black, light);
        }

        // Fore and aft transmissions and the twin turbine engines.
        renderTransmissionPylon(ps, vc, light, -2.48F, olive, oliveDark, steel, black);
        renderTransmissionPylon(ps, vc, light, 2.72F, olive, oliveDark, steel, black);
        // Both turbines share centerX -0.70 and differ only in side (z ±1.54), placing them
        // between the two pylons at -2.48 and 2.72.
        renderTurbine(ps, vc, light, -0.70F, -1.54F, gray, black, steel);
        renderTurbine(ps, vc, light, -0.70F, 1.54F, gray, black, steel);
    }

    /**
     * Stacks a rounded housing, a cap and a steel plate, then a two-part mast at the pylon's x,
     * then two slanted struts. The x passed in must match the x given to renderRotor, or the hub
     * floats beside its mast.
     */
    private static void renderTransmissionPylon(PoseStack ps, VertexConsumer vc, int light, float x,
            TextureAtlasSprite body, TextureAtlasSprite dark, TextureAtlasSprite steel,
            TextureAtlasSprite black) {
        VehicleGeometryHelper.renderRoundedBox(ps, vc, 5, x - 0.72F, 2.18F, -0.86F, 1.44F, 1.30F, 1.72F, 0.18F, body, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - 0.56F, 3.42F, -0.62F, 1.12F, 0.38F, 1.24F, dark, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - 0.42F, 3.77F, -0.46F, 0.84F, 0.18F, 0.92F, steel, light);
        ps.pushPose();
        try {
            // 3.98 is where the housing stack ends (3.77 + 0.18 plate, rounded up). The rotor hub
            // at 4.34 sits on top of these cylinders.
            ps.translate(x, 3.98F, 0.0F);
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 18, 0.31F, 0.34F, steel, light);
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 14, 0.18F, 0.40F, black, light);
        } finally {
            ps.popPose();
        }
        // Each strut starts at the housing's lower front edge and is tilted -26 degrees about Z,
        // so its 1.20 length slants up across the housing side.
        for (float z : new float[] {-0.74F, 0.66F}) {
            ps.pushPose();
            try {
                ps.translate(x - 0.52F, 2.16F, z);
                ps.mulPose(Axis.ZP.rotationDegrees(-26.0F));
                VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, 0.0F, 1.20F, 0.10F, 0.10F, steel, light);
            } finally {
                ps.popPose();
            }
        }
    }

    /**
     * Builds one engine around centerX: a tapered casing, a black intake ring with spokes at the
     * front end, and a two-layer exhaust pipe at the rear end. The X offsets put the pieces 1.35
     * fore and 1.72 aft of the centre.
     */
    private static void renderTurbine(PoseStack ps, VertexConsumer vc, int light, float centerX, float z,
            TextureAtlasSprite casing, TextureAtlasSprite black, TextureAtlasSprite steel) {
        ps.pushPose();
        try {
            ps.translate(centerX + 1.35F, 2.40F, z);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 18, 0.43F, 0.34F, 2.70F, casing, light);
        } finally {
            ps.popPose();
        }
        ps.pushPose();
        try {
            ps.translate(centerX - 1.35F, 2.40F, z);
            VehicleGeometryHelper.renderRing3DX(ps, vc, 18, 0.17F, 0.35F, 0.12F, black, light);
            // Six spokes at 60-degree steps about the X axis; each 0.56-long bar spans z -0.28 to
            // 0.28 across the ring's 0.35 outer radius.
            for (int i = 0; i < 6; i++) {
                ps.pushPose();
                try {
                    ps.mulPose(Axis.XP.rotationDegrees(i * 60.0F));
                    VehicleGeometryHelper.renderBox(ps, vc, -0.02F, -0.025F, -0.28F, 0.05F, 0.05F, 0.56F, steel, light);
                } finally {
                    ps.popPose();
                }
            }
        } finally {
            ps.popPose();
        }
        ps.pushPose();
        try {
            // The black inner pipe is thinner (0.15 against 0.23) and nudged 0.07 further aft, so
            // it shows as a dark core past the steel sleeve's end.
            ps.translate(centerX + 1.72F, 2.40F, z);
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 16, 0.23F, 0.68F, steel, light);
            ps.translate(0.07F, 0.0F, 0.0F);
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 14, 0.15F, 0.76F, black, light);
        } finally {
            ps.popPose();
        }
    }

    /**
     * Draws the nose interior and glazing. The frame, seats, console and sticks go to the opaque
     * buffer and the panes to the glass buffer, and the engine state switches the instrument look.
     */
    private static void renderCockpit(PoseStack ps, VertexConsumer vc, VertexConsumer glass,
            int light, boolean engines) {
        TextureAtlasSprite window = spr("block/light_blue_stained_glass");
        TextureAtlasSprite seal = spr("block/black_concrete");
        TextureAtlasSprite seat = spr("block/brown_wool");
        TextureAtlasSprite panel = spr("block/polished_blackstone");
        TextureAtlasSprite steel = spr("block/iron_block");
        // With the engines off, the gauges fall back to a gray sprite and alpha 90 instead of lime
        // at full alpha, so the panel appears switched off.
        TextureAtlasSprite display = spr(engines ? "block/lime_concrete" : "block/gray_concrete");

        // Windshield frame and glass, plus side windows.
        VehicleGeometryHelper.renderBox(ps, vc, -4.70F, 0.90F, -0.74F, 0.065F, 0.96F, 1.48F, seal, light);
        // The glass starts at x -4.73, 0.03 ahead of the frame's -4.70, so the pane's outer face
        // sits in front of the seal and does not share a surface with it.
        VehicleGeometryHelper.renderBox(ps, glass, -4.73F, 0.96F, -0.68F, 0.060F, 0.82F, 1.36F, window, light);
        for (float z : new float[] {-1.40F, 1.32F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -4.26F, 1.02F, z, 1.06F, 0.88F, 0.075F, seal, light);
            // The -0.01 shift moves the negative-z pane's outer face to -1.41, just past the
            // frame's -1.40. The thicker positive-z pane already reaches 1.40 against the frame's
            // 1.395, so both panes stand slightly proud of their frames.
            VehicleGeometryHelper.renderBox(ps, glass, -4.20F, 1.09F, z + (z < 0.0F ? -0.01F : 0.0F), 0.92F, 0.72F, 0.080F, window, light);
        }
        // Lower chin windows.
        for (float z : new float[] {-0.78F, 0.48F}) {
            VehicleGeometryHelper.renderBox(ps, glass, -4.68F, 0.48F, z, 0.070F, 0.34F, 0.30F, window, light);
        }

        // Two seats with headrests and restraint anchors.
        for (float z : new float[] {-0.68F, 0.22F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -3.82F, 0.34F, z, 0.68F, 0.28F, 0.54F, seat, light);
            VehicleGeometryHelper.renderBox(ps, vc, -3.64F, 0.58F, z + 0.04F, 0.30F, 0.72F, 0.46F, seat, light);
            VehicleGeometryHelper.renderBox(ps, vc, -3.56F, 1.18F, z + 0.10F, 0.22F, 0.25F, 0.34F, seal, light);
            VehicleGeometryHelper.renderBox(ps, vc, -3.96F, 0.54F, z - 0.02F, 0.060F, 0.62F, 0.060F, steel, light);
        }

        // Console, gauges, overhead panel and control sticks.
        VehicleGeometryHelper.renderBox(ps, vc, -4.51F, 0.74F, -0.74F, 0.54F, 0.58F, 1.48F, panel, light);
        for (float z : new float[] {-0.56F, -0.12F, 0.32F}) {
            // Three gauge faces on the console front at x -4.56, slightly ahead of the console's
            // -4.51, so they are not hidden inside it.
            VehicleGeometryHelper.renderGlowBox(ps, vc, -4.56F, 1.00F, z, 0.055F, 0.20F, 0.30F, 80, 255, 100, engines ? 255 : 90, light, display);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -4.12F, 0.32F, -0.14F, 0.70F, 0.58F, 0.28F, panel, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.12F, 1.90F, -0.68F, 0.82F, 0.14F, 1.36F, panel, light);
        for (float z : new float[] {-0.46F, 0.44F}) {
            ps.pushPose();
            try {
                ps.translate(-4.00F, 0.57F, z);
                // Each stick is drawn in a local pose at its base and tilted -14 degrees, so the
                // shaft and the grip box at its top lean together. The floor plate after the pop
                // stays level.
                ps.mulPose(Axis.ZP.rotationDegrees(-14.0F));
                VehicleGeometryHelper.renderBox(ps, vc, -0.035F, 0.0F, -0.035F, 0.070F, 0.62F, 0.070F, steel, light);
                VehicleGeometryHelper.renderBox(ps, vc, -0.10F, 0.55F, -0.08F, 0.20F, 0.09F, 0.16F, seal, light);
            } finally {
                ps.popPose();
            }
            VehicleGeometryHelper.renderBox(ps, vc, -3.52F, 0.36F, z - 0.08F, 0.34F, 0.08F, 0.16F, steel, light);
        }
    }

    /**
     * Draws the cabin shell, moving side doors, stacked crates, an optional money bag and the
     * ceiling lamps. The door slide and the crate layers change with ramp progress and cargo
     * count.
     */
    private static void renderCargoCompartment(PoseStack ps, VertexConsumer vc, int light,
            int cargoLoad, boolean moneyCargo, float rampProgress) {
        TextureAtlasSprite floor = spr("block/smooth_stone");
        TextureAtlasSprite wall = spr("block/light_gray_concrete");
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite dark = spr("block/gray_concrete");
        TextureAtlasSprite lamp = spr("block/sea_lantern");
        TextureAtlasSprite pallet = spr("block/spruce_planks");

        // The floor, ceiling and front bulkhead are centred in z (for example -1.20 with depth
        // 2.40), so they run wall to wall inside the fuselage.
        VehicleGeometryHelper.renderBox(ps, vc, -3.15F, 0.02F, -1.20F, 7.25F, 0.13F, 2.40F, floor, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.10F, 2.04F, -1.17F, 6.90F, 0.12F, 2.34F, wall, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.12F, 0.18F, -1.18F, 0.15F, 1.82F, 2.36F, dark, light);

        // Side rib frames and floor rails.
        for (float x = -2.78F; x <= 3.38F; x += 0.88F) {
            VehicleGeometryHelper.renderBox(ps, vc, x, 0.16F, -1.34F, 0.075F, 1.84F, 0.09F, steel, light);
            VehicleGeometryHelper.renderBox(ps, vc, x, 0.16F, 1.25F, 0.075F, 1.84F, 0.09F, steel, light);
        }
        for (float z : new float[] {-0.72F, -0.24F, 0.24F, 0.66F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -2.95F, 0.15F, z, 6.70F, 0.045F, 0.060F, steel, light);
        }
        // Floor pallets.
        for (float x = -2.55F; x <= 3.15F; x += 1.14F) {
            VehicleGeometryHelper.renderBox(ps, vc, x, 0.20F, -0.94F, 0.92F, 0.080F, 1.88F, pallet, light);
        }

        // Side cargo doors slide open along with the ramp.
        float slide = Mth.clamp(rampProgress, 0.0F, 1.0F) * 1.46F;
        // The doors slide in opposite directions up to 1.46. At ramp progress 0.5 the slide is
        // 0.73: the negative-z door moves to x -1.59 toward the nose and the positive-z door to x
        // -0.13 toward the tail. Progress is clamped first, so overshoot never pushes them
        // further.
        VehicleGeometryHelper.renderBox(ps, vc, -0.86F - slide, 0.40F, -1.61F, 1.66F, 1.42F, 0.11F, dark, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.86F + slide, 0.40F, 1.50F, 1.66F, 1.42F, 0.11F, dark, light);
        for (float z : new float[] {-1.66F, 1.56F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -1.02F, 1.79F, z, 2.00F, 0.080F, 0.070F, steel, light);
        }

        // One cargo unit is shown as the money bag instead of a crate, and the count never goes
        // below zero. For example, load 30 with money gives 29 crates, and load 0 with money gives
        // 0, not -1.
        int visibleCargo = Math.max(0, cargoLoad - (moneyCargo ? 1 : 0));
        // Crates are layered: the floor layer gets the full count, and each upper layer gets the
        // count beyond 12 or 24. With 29 crates the three calls receive 29, 17 and 5.
        MarketplaceCarrierRenderHelper.renderCrates(ps, vc, light, visibleCargo, -2.58F, 0.30F, -0.90F, 4, 1.38F, 0.94F, 0.78F);
        if (visibleCargo > 12) {
            MarketplaceCarrierRenderHelper.renderCrates(ps, vc, light, visibleCargo - 12, -2.44F, 1.10F, -0.78F, 4, 1.34F, 0.84F, 0.58F);
        }
        if (visibleCargo > 24) {
            MarketplaceCarrierRenderHelper.renderCrates(ps, vc, light, visibleCargo - 24, -2.15F, 1.10F, -0.20F, 4, 1.25F, 0.52F, 0.48F);
        }
        // The bag sits at x 3.12 by the ramp, past the crate rows.
        if (moneyCargo) {
            MarketplaceCarrierRenderHelper.renderMoneyBag(ps, vc, light, 3.12F, 0.28F, 0.0F, 0.94F);
        }
        for (float x : new float[] {-2.40F, -0.40F, 1.60F, 3.10F}) {
            // Ceiling lamps glow at full alpha whatever the engine state, so the cabin stays lit.
            VehicleGeometryHelper.renderGlowBox(ps, vc, x, 1.94F, -0.26F, 0.48F, 0.055F, 0.52F, 255, 244, 205, 255, light, lamp);
        }
    }

    /**
     * Hinges the ramp at the tail floor edge, rotating it and its treads, rails and edge lights as
     * one piece, then angles two hydraulic struts by the same progress.
     */
    private static void renderRearRamp(PoseStack ps, VertexConsumer vc, int light, float rampProgress) {
        TextureAtlasSprite ramp = spr("block/gray_concrete");
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite dark = spr("block/black_concrete");
        TextureAtlasSprite amber = spr("block/orange_concrete");
        // Clamping keeps the angles below within their end stops even if the entity reports
        // progress outside 0 to 1.
        float progress = Mth.clamp(rampProgress, 0.0F, 1.0F);
        ps.pushPose();
        try {
            ps.translate(4.55F, 0.22F, 0.0F);
            // The ramp angle runs from -90 degrees at progress 0 to -14 at progress 1; at 0.5 it
            // is -52. All boxes after this line rotate with the ramp about the hinge.
            ps.mulPose(Axis.ZP.rotationDegrees(-90.0F + progress * 76.0F));
            VehicleGeometryHelper.renderBox(ps, vc, 0.0F, -0.09F, -1.16F, 2.30F, 0.18F, 2.32F, ramp, light);
            // Treads at 0.25, 0.59, 0.93, 1.27, 1.61 and 1.95; the next step, 2.29, fails the <
            // 2.16 test, so six are drawn.
            for (float x = 0.25F; x < 2.16F; x += 0.34F) {
                VehicleGeometryHelper.renderBox(ps, vc, x, 0.095F, -1.08F, 0.110F, 0.035F, 2.16F, dark, light);
            }
            VehicleGeometryHelper.renderBox(ps, vc, 0.10F, 0.12F, -1.10F, 2.08F, 0.075F, 0.10F, steel, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.10F, 0.12F, 1.00F, 2.08F, 0.075F, 0.10F, steel, light);
            // Amber markers sit at the ramp's far end (x 2.08 of its 2.30 length), so they swing
            // with its tip.
            VehicleGeometryHelper.renderGlowBox(ps, vc, 2.08F, 0.13F, -0.95F, 0.12F, 0.080F, 0.15F, 255, 155, 30, 240, light, amber);
            VehicleGeometryHelper.renderGlowBox(ps, vc, 2.08F, 0.13F, 0.80F, 0.12F, 0.080F, 0.15F, 255, 155, 30, 240, light, amber);
        } finally {
            ps.popPose();
        }
        // Strut angle runs from -42 to -16 degrees. It moves only 26 degrees against the ramp's 76
        // because the struts are drawn outside the ramp's pose, from their own pivot at x 4.46, y
        // 0.72.
        float hydraulicAngle = -42.0F + progress * 26.0F;
        for (float z : new float[] {-1.06F, 0.94F}) {
            ps.pushPose();
            try {
                ps.translate(4.46F, 0.72F, z);
                ps.mulPose(Axis.ZP.rotationDegrees(hydraulicAngle));
                VehicleGeometryHelper.renderBox(ps, vc, 0.0F, -0.035F, -0.035F, 1.25F, 0.070F, 0.070F, steel, light);
            } finally {
                ps.popPose();
            }
        }
    }

    /**
     * Draws four gear legs, each with a strut, a cross-bar and two wheels, and lowers the whole
     * leg when the flight phase counts as on the ground.
     */
    private static void renderLandingGear(PoseStack ps, VertexConsumer vc, int light, int phase) {
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite tire = spr("block/black_concrete");
        TextureAtlasSprite rim = spr("block/light_gray_concrete");
        // Phases 0, 1 and 7 count as weight on wheels. Any other phase value leaves the gear
        // extended.
        boolean weighted = phase == 0 || phase == 7 || phase == 1;
        float compression = weighted ? 0.10F : 0.0F;
        for (float x : new float[] {-2.85F, 2.90F}) {
            float lateral = x < 0.0F ? 1.28F : 1.42F;
            for (float zSign : new float[] {-1.0F, 1.0F}) {
                float z = lateral * zSign;
                // Compression raises the bottom by 0.10 and shortens the strut by the same amount,
                // so its top stays at 0.02 either way (-0.68 + 0.70 and -0.58 + 0.60).
                VehicleGeometryHelper.renderBox(ps, vc, x - 0.06F, -0.68F + compression, z - 0.06F, 0.12F, 0.70F - compression, 0.12F, steel, light);
                VehicleGeometryHelper.renderBox(ps, vc, x - 0.26F, -0.74F + compression, z - 0.05F, 0.52F, 0.10F, 0.10F, steel, light);
                for (float wheelOffset : new float[] {-0.20F, 0.20F}) {
                    ps.pushPose();
                    try {
                        // Each wheel pair sits 0.20 fore and aft of the strut and is pulled 0.15
                        // toward the centreline, so the tyres tuck under the fuselage instead of
                        // hanging outboard.
                        ps.translate(x + wheelOffset, -0.82F + compression, z - 0.15F * zSign);
                        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 18, 0.28F, 0.30F, tire, light);
                        // The rim is shifted 0.02 outward, away from the centreline on either
                        // side, so the hub shows on the wheel's outer face.
                        ps.translate(0.0F, 0.0F, zSign < 0.0F ? -0.02F : 0.02F);
                        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 12, 0.13F, 0.34F, rim, light);
                    } finally {
                        ps.popPose();
                    }
                }
            }
        }
    }

    private static void renderRotorSystems(PoseStack ps, VertexConsumer vc, int light,
            float angle, float rotorSpeed) {
        renderRotor(ps, vc, light, -2.48F, 4.34F, angle, rotorSpeed, true);
        // The aft rotor turns the opposite way and 2.5% faster, so the two disks counter-rotate
        // and their blades drift out of step instead of staying aligned.
        renderRotor(ps, vc, light, 2.72F, 4.34F, -angle * 1.025F, rotorSpeed, false);
    }

    /**
     * Spins a hub and four blades about a vertical axis at (x, y). Droop and flex depend on rotor
     * speed, and crossed blur bars are added at high speed. frontRotor only flips the sign of the
     * flex pattern.
     */
    private static void renderRotor(PoseStack ps, VertexConsumer vc, int light, float x, float y,
            float angle, float rotorSpeed, boolean frontRotor) {
        TextureAtlasSprite blade = spr("block/black_concrete");
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite yellow = spr("block/yellow_concrete");
        TextureAtlasSprite dark = spr("block/gray_concrete");
        ps.pushPose();
        try {
            ps.translate(x, y, 0.0F);
            ps.mulPose(Axis.YP.rotationDegrees(angle));
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 18, 0.34F, 0.23F, steel, light);
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 14, 0.16F, 0.34F, dark, light);
            // Blades sag 3.2 degrees at rest and straighten as speed rises; the clamp caps speed
            // at 1, so the droop is never negative. At speed 0.5 the sag is 1.6 degrees.
            float bladeDroop = (1.0F - Mth.clamp(rotorSpeed, 0.0F, 1.0F)) * 3.20F;
            for (int i = 0; i < 4; i++) {
                ps.pushPose();
                try {
                    ps.mulPose(Axis.YP.rotationDegrees(i * 90.0F));
                    // Blades alternate ±0.45 degrees of flex, with opposite signs on the two
                    // rotors, scaled by speed. At speed 0.5, an even front blade tilts -1.6 +
                    // 0.225 = -1.375 degrees.
                    float flex = (frontRotor ? 1.0F : -1.0F) * (i % 2 == 0 ? 0.45F : -0.45F);
                    ps.mulPose(Axis.ZP.rotationDegrees(-bladeDroop + flex * rotorSpeed));
                    VehicleGeometryHelper.renderBox(ps, vc, 0.30F, 0.07F, -0.14F, 5.18F, 0.060F, 0.28F, blade, light);
                    VehicleGeometryHelper.renderBox(ps, vc, 5.02F, 0.063F, -0.15F, 0.46F, 0.074F, 0.30F, yellow, light);
                } finally {
                    ps.popPose();
                }
            }
            // Above speed 0.62, two full-span bars (10.04 across the 5.02 radius) are drawn at 45
            // degrees between the blades to suggest the blur disk. The extra rotation needs no own
            // push because the outer pop undoes it.
            if (rotorSpeed > 0.62F) {
                ps.mulPose(Axis.YP.rotationDegrees(45.0F));
                VehicleGeometryHelper.renderBox(ps, vc, -5.02F, 0.11F, -0.028F, 10.04F, 0.022F, 0.056F, dark, light);
                VehicleGeometryHelper.renderBox(ps, vc, -0.028F, 0.11F, -5.02F, 0.056F, 0.022F, 10.04F, dark, light);
            }
        } finally {
            ps.popPose();
        }
    }

    /**
     * Draws small fixed fittings: the pitot tube, antennas, belly ring, sensor pod and step rails.
     * It also draws the sling gear in hover service, and mast bars whose length depends on rotor
     * speed.
     */
    private static void renderExternalDetails(PoseStack ps, VertexConsumer vc, int light,
            float rotorSpeed, boolean hoverService, int cargoLoad) {
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite black = spr("block/black_concrete");
        TextureAtlasSprite gray = spr("block/gray_concrete");
        TextureAtlasSprite olive = spr("block/green_terracotta");

        // Pitot tube, roof antennas and ventral ring.
        VehicleGeometryHelper.renderBox(ps, vc, -4.72F, 1.52F, -0.060F, 0.58F, 0.045F, 0.045F, steel, light);
        for (float z : new float[] {-0.36F, 0.32F}) {
            ps.pushPose();
            try {
                ps.translate(-1.35F, 2.48F, z);
                ps.mulPose(Axis.ZP.rotationDegrees(-8.0F));
                VehicleGeometryHelper.renderBox(ps, vc, -0.025F, 0.0F, -0.025F, 0.050F, 0.80F, 0.050F, black, light);
            } finally {
                ps.popPose();
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, 0.18F, -0.68F, -0.030F, 0.060F, 0.52F, 0.060F, steel, light);
        ps.pushPose();
        try {
            ps.translate(0.21F, -0.72F, 0.0F);
            ps.mulPose(Axis.YP.rotationDegrees(90.0F));
            VehicleGeometryHelper.renderRing3DX(ps, vc, 12, 0.055F, 0.10F, 0.040F, black, light);
        } finally {
            ps.popPose();
        }

        // Side-mounted sensor pod.
        VehicleGeometryHelper.renderRoundedBox(ps, vc, 4, 0.42F, 1.25F, -1.70F, 0.66F, 0.42F, 0.28F, 0.06F, gray, light);
        ps.pushPose();
        try {
            ps.translate(0.75F, 1.41F, -1.73F);
            VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 14, 0.15F, 0.32F, black, light);
        } finally {
            ps.popPose();
        }

        // Side step rails on short posts.
        for (float z : new float[] {-1.76F, 1.55F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -0.45F, -0.28F, z, 1.72F, 0.10F, 0.18F, steel, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.38F, -0.17F, z, 0.12F, 0.32F, 0.12F, olive, light);
            VehicleGeometryHelper.renderBox(ps, vc, 1.10F, -0.17F, z, 0.12F, 0.32F, 0.12F, olive, light);
        }

        // Sling line and hook, with a slung crate while carrying cargo.
        if (hoverService) {
            // The line spans y -3.14 to -0.66, hanging from just under the skid plate, and the
            // hook ring hangs at -3.20 just below it.
            VehicleGeometryHelper.renderBox(ps, vc, 0.18F, -3.14F, -0.025F, 0.050F, 2.48F, 0.050F, black, light);
            ps.pushPose();
            try {
                ps.translate(0.205F, -3.20F, 0.0F);
                ps.mulPose(Axis.YP.rotationDegrees(90.0F));
                VehicleGeometryHelper.renderRing3DX(ps, vc, 12, 0.060F, 0.12F, 0.050F, steel, light);
            } finally {
                ps.popPose();
            }
            // Only one slung crate is drawn, whatever the load, as long as any cargo is aboard.
            // The two steel bars at -3.08 act as its lifting frame.
            if (cargoLoad > 0) {
                MarketplaceCarrierRenderHelper.renderCrates(
                    ps, vc, light, 1, -0.22F, -3.82F, -0.42F, 1, 1.0F, 1.0F, 0.82F);
                VehicleGeometryHelper.renderBox(ps, vc, -0.28F, -3.08F, -0.47F, 0.92F, 0.055F, 0.055F, steel, light);
                VehicleGeometryHelper.renderBox(ps, vc, -0.28F, -3.08F, 0.42F, 0.92F, 0.055F, 0.055F, steel, light);
            }
        }

        for (float x : new float[] {-2.48F, 2.72F}) {
            // The bar grows by at most 0.02 at full rotor speed, a slight stretch that appears
            // only while the rotors turn.
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.45F, 3.82F, -0.060F, 0.90F + rotorSpeed * 0.020F, 0.080F, 0.12F, steel, light);
        }
    }

    /**
     * Sets glow alpha and sprite for the navigation, beacon, strobe, landing and cargo-handling
     * lights from engine state, the landing-light flag, tick count and flight phase.
     */
    private static void renderLights(PoseStack ps, VertexConsumer vc, int light,
            boolean engines, boolean landingLight, int tickCount, int phase) {
        TextureAtlasSprite red = spr("block/redstone_block");
        TextureAtlasSprite green = spr("block/emerald_block");
        TextureAtlasSprite white = spr("block/sea_lantern");
        TextureAtlasSprite amber = spr("block/orange_concrete");
        TextureAtlasSprite gray = spr("block/light_gray_concrete");
        // With the engines off, the red, green and white position lights stay visible but dimmed
        // to alpha 95.
        int navAlpha = engines ? 255 : 95;

        VehicleGeometryHelper.renderGlowBox(ps, vc, 0.25F, 1.48F, -1.66F, 0.18F, 0.18F, 0.12F, 255, 25, 25, navAlpha, light, red);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 0.25F, 1.48F, 1.54F, 0.18F, 0.18F, 0.12F, 35, 255, 80, navAlpha, light, green);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 4.48F, 1.44F, -0.10F, 0.10F, 0.18F, 0.20F, 255, 255, 245, navAlpha, light, white);

        // On for 5 ticks and off for 5 (ticks 0 to 4 on, 5 to 9 off), and only while the engines
        // run.
        boolean flash = engines && ((tickCount / 5) & 1) == 0;
        // A 14-tick cycle offset by 3, so the strobes run out of step with the beacon: ticks 0 to
        // 3 are on, 4 to 10 off, 11 to 17 on.
        boolean secondaryFlash = engines && (((tickCount + 3) / 7) % 2) == 0;
        TextureAtlasSprite topBeacon = flash ? red : gray;
        int topAlpha = flash ? 255 : 70;
        VehicleGeometryHelper.renderGlowBox(ps, vc, 0.02F, 2.50F, -0.10F, 0.20F, 0.14F, 0.20F, 255, 30, 30, topAlpha, light, topBeacon);

        for (float x : new float[] {-2.48F, 2.72F}) {
            TextureAtlasSprite strobe = secondaryFlash ? white : gray;
            VehicleGeometryHelper.renderGlowBox(ps, vc, x - 0.08F, 3.75F, -0.08F, 0.16F, 0.10F, 0.16F, 255, 255, 255, secondaryFlash ? 255 : 65, light, strobe);
        }
        // The landing light's state only switches sprite and alpha; these glow boxes are the only
        // visible effect.
        TextureAtlasSprite landingSprite = landingLight ? white : gray;
        int landingAlpha = landingLight ? 255 : 80;
        for (float z : new float[] {-0.66F, 0.46F}) {
            VehicleGeometryHelper.renderGlowBox(ps, vc, -3.92F, 0.24F, z, 0.20F, 0.14F, 0.20F, 255, 250, 220, landingAlpha, light, landingSprite);
        }

        boolean handling = phase == 5 || phase == 6 || phase == 7;
        // During phases 5, 6 and 7 the ramp ambers blink between 255 and 170 with the beacon
        // timing; otherwise they stay dim at 65. Because flash needs running engines, they hold
        // steady at 170 when the engines are off.
        int amberAlpha = handling && flash ? 255 : (handling ? 170 : 65);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 4.40F, 0.48F, -1.17F, 0.12F, 0.16F, 0.14F, 255, 155, 25, amberAlpha, light, amber);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 4.40F, 0.48F, 1.03F, 0.12F, 0.16F, 0.14F, 255, 155, 25, amberAlpha, light, amber);
    }

    /**
     * Names carry no namespace, so ResourceLocation.parse puts them in the default minecraft
     * namespace. The sprite is looked up in the block atlas on every call.
     */
    private static TextureAtlasSprite spr(String name) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(ResourceLocation.parse(name));
    }

    /**
     * Returns the block atlas to match the render types in render(), since every sprite used is a
     * region of that atlas.
     */
    @Override
    public ResourceLocation getTextureLocation(TradeHelicopterEntity he) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
