package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    // === COMMUNICATIONS EQUIPMENT ===

    private void renderCommunicationsEquipment(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black,
            TextureAtlasSprite copper, TextureAtlasSprite green, TextureAtlasSprite white) {
        // Main communications antenna on the cab roof
        ps.pushPose();
        // Every offset below is in the same units as the entity's model space; each translate adds
        // to the previous one, so the stacked parts sit end to end (mast base 0.06 tall, then the
        // rod starts 0.06 up).
        ps.translate(-6.8f, 2.3f, -1.85f);
        // Antenna mast base
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.06f, iron, light);
        // Drawn at the same origin as the mast base but thinner and shorter, so it sits inside the
        // base and adds a copper band without its own translate.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.035f, 0.03f, copper, light);
        // Extension rod
        ps.translate(0, 0.06f, 0);
        // The rod starts at the top of the base because of the 0.06 translate above; each later
        // translate must match the height of the cylinder just drawn or the parts gap or overlap.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.015f, 0.6f, iron, light);
        // Antenna insulator
        ps.translate(0, 0.6f, 0);
        // The insulator sits at 0.06 + 0.6 = 0.66 above the roof point, the top of the rod.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.04f, white, light);
        // Whip antenna
        ps.translate(0, 0.04f, 0);
        // The whip starts at 0.66 + 0.04 = 0.70 and ends at 1.50 above the roof point.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.01f, 0.8f, iron, light);
        // Antenna tip cap
        ps.translate(0, 0.8f, 0);
        // The tip cap sits at 1.50, the top of the whip; total antenna height is about 1.53.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.03f, iron, light);
        // The pop discards all the stacked translates, so the boxes that follow use absolute
        // coordinates again.
        ps.popPose();

        // Secondary antenna on the other side of the cab roof (shorter)
        ps.pushPose();
        // Mirrors the main antenna across the centreline (z of -1.85 becomes 1.85) but uses
        // shorter heights: 0.05 + 0.5 + 0.025.
        ps.translate(-6.8f, 2.3f, 1.85f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.035f, 0.05f, iron, light);
        ps.translate(0, 0.05f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.012f, 0.5f, darkGray, light);
        ps.translate(0, 0.5f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.02f, 0.025f, iron, light);
        ps.popPose();

        // Antenna junction box and feed cable
        VehicleGeometryHelper.renderBox(ps, vc, -7.4f, 2.31f, -1.65f, 0.12f, 0.05f, 0.08f, darkGray, light);
        // This box starts at -7.28, which is the junction box x of -7.4 plus its 0.12 width, so
        // the cable leaves from the box's far face and runs 0.48 along x.
        VehicleGeometryHelper.renderBox(ps, vc, -7.2799997f, 2.32f, -1.75f, 0.48f, 0.015f, 0.015f, black, light);

        // Radio set with connector sockets
        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.32000002f, -2.05f, 0.2f, 0.12f, 0.15f, darkGray, light);
        // The lid starts 0.01 inside each edge and rests at 0.32 + 0.12 = 0.44, the top face of
        // the radio box.
        VehicleGeometryHelper.renderBox(ps, vc, -3.9899998f, 0.44f, -2.04f, 0.18f, 0.01f, 0.13f, iron, light);
        // Three sockets 0.06 apart along x; their z of -2.06 puts them 0.01 in front of the radio
        // face at -2.05 so they are not hidden by it.
        for (int i = 0; i < 3; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, -3.96f + i * 0.06f, 0.36f, -2.06f, 0.03f, 0.03f, 0.02f, copper,
                    light);
        }

        // Intercom boxes on the hull sides and rear
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, 0.90000004f, -2.24f, 0.08f, 0.12f, 0.04f, darkGray, light);
        // Face plate and button are pushed 0.005 past the box face so they show instead of
        // fighting the box surface at the same depth.
        VehicleGeometryHelper.renderBox(ps, vc, -5.3900003f, 0.95f, -2.245f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.37f, 0.91f, -2.245f, 0.02f, 0.02f, 0.01f, black, light);
        // The right-hand box mirrors the left on z, so its face plate sits at 2.235, just past the
        // box's outer face at 2.24.
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, 0.90000004f, 2.2f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3900003f, 0.95f, 2.235f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.0f, 0.8f, 1.45f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.01f, 0.85f, 1.485f, 0.06f, 0.06f, 0.01f, iron, light);

        // Roof-mounted dome antenna
        ps.pushPose();
        // Both dome discs share one origin; the smaller one lies inside the wider one.
        ps.translate(-6.5f, 2.31f, -0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.06f, 0.03f, white, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.05f, 0.02f, white, light);
        ps.popPose();

        // Cable conduits along the hull sides
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.45f, -2.17f, 10.0f, 0.04f, 0.06f, iron, light);
        // The thin strip sits on top of the left conduit (y -0.45 + 0.04 = -0.41); only the left
        // side gets one.
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.41f, -2.16f, 10.0f, 0.01f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.45f, 2.11f, 10.0f, 0.04f, 0.06f, iron, light);
        // Conduit clamps
        for (int i = 0; i < 5; i++) {
            // Five clamps 2.0 apart give x = -5, -3, -1, 1, 3, covering the first part of the
            // 10-long conduit.
            float cx = -5.0f + i * 2.0f;
            for (float sz : new float[]{-2.19f, 2.09f}) {
                // Each clamp is 0.08 tall from -0.49, wrapping the 0.04-tall conduit with 0.02
                // showing above and below.
                VehicleGeometryHelper.renderBox(ps, vc, cx, -0.49f, sz, 0.02f, 0.08f, 0.02f, iron, light);
            }
        }

        // Signal equipment box with terminal strip
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.32000002f, -1.4f, 0.25f, 0.15f, 0.2f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.01f, 0.34f, -1.41f, 0.01f, 0.11f, 0.16f, darkGray, light);
        for (int i = 0; i < 6; i++) {
            // Six terminals stacked 0.02 apart in y, from 0.36 up to 0.46, all sitting on the
            // terminal strip.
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
            // Four slats 0.07 apart over the top plate, each 0.04 wide, leaving 0.03 gaps.
            VehicleGeometryHelper.renderBox(ps, vc, -5.15f + i * 0.07f, 0.64f, -2.05f, 0.04f, 0.01f, 0.2f, darkGray,
                    light);
        }

        // Filter housing (cylinder)
        ps.pushPose();
        // Centred in the filter box: x = -5.2 + 0.35/2 - 0.005, y = 0.32 + 0.3/2.
        ps.translate(-5.0299997f, 0.47000003f, -1.95f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1f, 0.2f, darkGray, light);
        ps.popPose();

        // Filter inlet
        VehicleGeometryHelper.renderBox(ps, vc, -5.21f, 0.4f, -2.13f, 0.02f, 0.08f, 0.15f, iron, light);
        // Filter outlet
        VehicleGeometryHelper.renderBox(ps, vc, -4.84f, 0.45000002f, -2.0f, 0.04f, 0.06f, 0.06f, iron, light);

        // Filter box on the right side
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, 0.32000002f, 1.8f, 0.35f, 0.3f, 0.3f, green, light);
        // The right-side plate is inset 0.02 from the box edge exactly like the left one.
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
        // The dark panel stands 0.005 proud of the white box face so it stays visible.
        VehicleGeometryHelper.renderBox(ps, vc, -6.49f, 1.31f, -2.265f, 0.04f, 0.04f, 0.01f, darkGray, light);

        // Decontamination equipment box with latches
        VehicleGeometryHelper.renderBox(ps, vc, 3.5f, 0.32000002f, 1.25f, 0.6f, 0.2f, 0.2f, green, light);
        // The lid rests at 0.32 + 0.2 = 0.52, the top of the box; the two latches sit on the lid.
        VehicleGeometryHelper.renderBox(ps, vc, 3.52f, 0.52f, 1.27f, 0.56f, 0.02f, 0.16f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.6f, 0.53000003f, 1.35f, 0.04f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.0f, 0.53000003f, 1.35f, 0.04f, 0.02f, 0.02f, iron, light);

        // Status indicator lights on both sides
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, 1.5f, -2.26f, 0.06f, 0.06f, 0.03f, iron, light);
        // The glow face is inset 0.005 on each side of the housing and pushed 0.005 outward; the
        // last four numbers before light are the glow colour and intensity passed to the helper.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -5.4449997f, 1.5050001f, -2.265f, 0.05f, 0.05f, 0.01f, 50, 200, 50,
                80, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, 1.5f, 2.23f, 0.06f, 0.06f, 0.03f, iron, light);
        // Mirrors the left indicator on z with the same colour.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -5.4449997f, 1.5050001f, 2.235f, 0.05f, 0.05f, 0.01f, 50, 200, 50,
                80, light);

        // Air intake caps on both sides of the cab
        ps.pushPose();
        // Each intake cap gets its own push and pop so the two translates never add together.
        ps.translate(-7.2f, 1.9000001f, -2.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.08f, white, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-7.2f, 1.9000001f, 2.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.08f, white, light);
        ps.popPose();

        // Air duct with mounting bracket
        ps.pushPose();
        // Duct runs along x from 3.0; the bracket below shares that start so it marks the duct's
        // front end.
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
        // Each plug uses its own push and pop, so each translate is absolute rather than adding to
        // the one before.
        ps.translate(-6.2f, -0.52f, 0.0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.02f, copper, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.5f, -0.52f, 0.0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.02f, 0.015f, copper, light);
        ps.popPose();

        // Grease fittings at each axle
        float[] axleXs = {-6.5f, -4.5f, 4.0f, 6.0f};
        // One fitting under each axle on the centreline, using the same axle positions as the
        // later loops.
        for (float ax : axleXs) {
            ps.pushPose();
            ps.translate(ax, -0.515f, 0.0f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.01f, copper, light);
            ps.popPose();
        }
        for (float ax : axleXs) {
            // The side loop gives only -1 and 1, so each fitting is mirrored across z.
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.2f;
                // Each box is shifted by half its 0.02 size so it is centred on the axle and side
                // point.
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.01f, -0.3f, sz - 0.01f, 0.02f, 0.02f, 0.02f, copper,
                        light);
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.01f, -0.45f, sz - 0.01f, 0.02f, 0.02f, 0.02f, copper,
                        light);
            }
        }

        // Access hatches on the deck
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, 0.34500003f, -0.3f, 0.8f, 0.015f, 0.6f, iron, light);
        // The hinge strip and handle sit at 0.361, on the hatch top (0.345 + 0.015).
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, 0.361f, -0.3f, 0.8f, 0.015f, 0.025f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, 0.361f, 0.0f, 0.2f, 0.02f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, 0.34500003f, -0.25f, 0.5f, 0.015f, 0.5f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.8f, 0.361f, 0.0f, 0.1f, 0.02f, 0.03f, iron, light);

        // Filler caps on both sides
        for (int side = -1; side <= 1; side += 2) {
            // In the filler cap loop, side * 1.45 puts one cap on each side.
            float sz = side * 1.45f;
            ps.pushPose();
            ps.translate(2.0f, 0.32000002f, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.06f, copper, light);
            // The box is relative to the translated origin and sits on the 0.06-tall neck.
            VehicleGeometryHelper.renderBox(ps, vc, -0.02f, 0.06f, -0.02f, 0.04f, 0.02f, 0.04f, iron, light);
            ps.popPose();
        }

        // Rear towing eye
        ps.pushPose();
        // The eye and its bracket are drawn relative to the hitch origin, so moving this translate
        // moves the whole assembly.
        ps.translate(7.98f, -0.35f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.06f, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.1f, -0.08f, -0.03f, 0.06f, 0.16f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.1f, 0.08f, -0.02f, 0.04f, 0.03f, 0.04f, darkGray, light);
        ps.popPose();

        // Yellow deck markings
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34500003f, -1.2f, 0.4f, 0.005f, 0.15f, yellow, light);
        // The right marking starts at 1.05 so that with its 0.15 depth it ends at 1.2, mirroring
        // the left one.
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
                // The extra -0.02 * side nudges each fitting inward by 0.02 on both sides, so they
                // stay symmetric.
                VehicleGeometryHelper.renderBox(ps, vc, ax + 0.1f, -0.25f, sz - 0.02f * side, 0.03f, 0.03f, 0.03f,
                        copper, light);
            }
        }

        // Red markers on both sides
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.65f, -1.505f, 0.03f, 0.04f, 0.005f, red, light);
        // The right marker is placed at 1.501 rather than mirroring the left one exactly.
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
        // Each lifting eye is three centred boxes narrowing upward (0.04, 0.03, 0.016); the black
        // core overlaps the top of the middle box.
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
        for (float jx : jackXs) {
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.48f;
                VehicleGeometryHelper.renderBox(ps, vc, jx, -0.48f, sz, 0.08f, 0.005f, 0.005f, yellow, light);
                // A short tick centred on the 0.08 bar, 0.005 higher, marks the jack point.
                VehicleGeometryHelper.renderBox(ps, vc, jx + 0.035f, -0.475f, sz, 0.01f, 0.005f, 0.005f, yellow, light);
            }
        }

        // Fire extinguisher with nozzle
        ps.pushPose();
        ps.translate(-6.0f, 0.32000002f, 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.1f, white, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.03f, 0.02f, iron, light);
        // The nozzle sticks out along x from the body's 0.04 radius.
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
        // Call order is draw order only; every helper restores the pose it pushes, so they do not
        // depend on one another's transforms.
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
        // Sprites come from the block atlas under the default namespace, which is why the atlas is
        // returned as the texture below.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(ScudLauncherEntity entity) {
        // All parts are drawn with block atlas sprites, so the whole entity binds that atlas
        // rather than a texture of its own.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
