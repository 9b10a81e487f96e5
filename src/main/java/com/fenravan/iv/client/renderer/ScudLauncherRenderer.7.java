package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Entity renderer for the SCUD launcher; these helpers add small detail boxes, cylinders and glow
 * boxes on top of the main body, all in the entity's local pose space.
 */
public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    /**
     * Draws cab trim around a cab starting at sx = -7.8 with roof at topY = 2.3; lz and rz are the
     * two side centre lines, mirrored about z = 0. All placement is relative to these four values,
     * so moving the cab means changing only them.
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
            float z = side == 0 ? lz : rz;
            // Each marker light sits 0.9 outside its side centre line, away from z = 0: left at
            // -1.15 - 0.9 = -2.05, right at 1.15 + 0.9 = 2.05.
            float lightZ = side == 0 ? z - 0.9f : z + 0.9f;
            for (int i = 0; i < 3; i++) {
                // Three lights spaced 0.7 apart along x: at sx + 0.4, sx + 1.1 and sx + 1.8.
                float lx = sx + 0.4f + i * 0.7f;
                VehicleGeometryHelper.renderGlowBox(ps, vc, lx, topY + 0.06f, lightZ - 0.02f, 0.06f, 0.04f, 0.04f,
                        255, 165, 0, 160, light);
            }
        }
        // ── Horn ──
        ps.pushPose();
        // lz + 0.9 - 0.1 puts the horn just inside the inner edge of the left half, near the
        // centre line (z = -0.35).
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
            // The two trim strips bound each side at z - halfW - 0.02 and z + halfW, so the
            // 0.02-thick strips sit just outside the 1.8-wide span; 2.54 covers sx - 0.02 to sx +
            // 2.52.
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
            // The second fitting uses sx + 2.5 - 0.15, the same rear offset used by the step
            // below, so both line up at the back of the cab.
            VehicleGeometryHelper.renderBox(ps, vc, sx + 2.5f - 0.15f, flapH, z + halfW - 0.005f, 0.03f, 0.03f, 0.01f,
                    black, light);
        }
        // ── Step ──
        VehicleGeometryHelper.renderBox(ps, vc, sx + 2.5f - 0.15f, 0.4f, lz + 0.9f + 0.01f, 0.12f, 0.12f, 0.08f, white,
                light);
        ps.pushPose();
        // The step handle is centred over the 0.12-wide step box at sx + 2.35 + 0.06 = sx + 2.41
        // and rises from y = 0.52, the step top (0.4 + 0.12).
        ps.translate(sx + 2.5f - 0.09f, 0.52f, lz + 0.9f + 0.05f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, gray, light);
        ps.popPose();
        // ── Front grille ──
        for (int side = 0; side < 2; side++) {
            float z = side == 0 ? lz : rz;
            float grillePanelW = 0.9f;
            // Grille frame posts
            float gs = z - grillePanelW * 0.3f;
            float gw = grillePanelW * 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.08f, 0.38f, gs - 0.02f, 0.03f, 0.30f, 0.02f, ironTex, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.08f, 0.38f, gs + gw, 0.03f, 0.30f, 0.02f, ironTex, light);
            for (int g = 0; g < 4; g++) {
                // Four grille bars from y = 0.42 to 0.60 in 0.06 steps, all inside the 0.30-tall
                // posts that start at 0.38.
                float gy = 0.38f + 0.04f + g * 0.06f;
                VehicleGeometryHelper.renderBox(ps, vc, sx - 0.06f, gy, gs + 0.01f, 0.02f, 0.03f, gw - 0.02f, black,
                        light);
            }
        }
        // ── White side markings ──
        for (int side = 0; side < 2; side++) {
            float bz = side == 0 ? lz : rz;
            float ebz = 0.9f;
            // The right-side marking is pulled in by its own 0.01 depth so both markings sit flush
            // with the outer face at bz ± 0.9.
            float ez = side == 0 ? bz - ebz : bz + ebz - 0.01f;
            VehicleGeometryHelper.renderBox(ps, vc, sx + 1.4f, 0.3f + 0.6f, ez, 0.6f, 0.15f, 0.01f, white, light);
        }
        // Side indicator lights
        for (int side = 0; side < 2; side++) {
            float bz = side == 0 ? lz : rz;
            float ebz = 0.9f;
            // Mirrors the marking offset the other way: the left light starts 0.01 outside -0.9 so
            // its 0.01 depth ends on the face.
            float tz = side == 0 ? bz - ebz - 0.01f : bz + ebz;
            VehicleGeometryHelper.renderGlowBox(ps, vc, sx + 0.9f, 0.3f + 0.25f, tz, 0.08f, 0.04f, 0.01f, 255, 165, 0,
                    180, light);
        }
        // ── Vertical rails beside the cab ──
        for (int side = 0; side < 2; side++) {
            float bz = side == 0 ? lz : rz;
            float ebz = 0.9f;
            // The rails stand 0.06 or 0.02 off the face, so the 0.03-wide rail leaves a similar
            // small gap on either side.
            float wz = side == 0 ? bz - ebz - 0.06f : bz + ebz + 0.02f;
            // Rail
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.3f, 0.45000002f, wz, 0.03f, 0.8f, 0.03f, ironTex, light);
            // Upper and lower brackets
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.25f, 1.2f, wz - 0.01f, 0.1f, 0.04f, 0.05f, ironTex, light);
            // The lower bracket shares the rail's base y, and the upper one at 1.2 sits just under
            // the rail top (0.45 + 0.8 = 1.25).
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
            // 24 bolts evenly spaced every 15 degrees on a 1.22 radius circle around (6.0, 0).
            float ba = (float)(b * Math.PI * 2 / 24);
            float bx = 6.0f + (float)Math.cos(ba) * 1.22f;
            float bz = (float)Math.sin(ba) * 1.22f;
            VehicleGeometryHelper.renderBox(ps, vc, bx - 0.015f, 0.42000002f, bz - 0.015f, 0.03f, 0.04f, 0.03f,
                    ironTex, light);
        }
        // ── Hydraulic cylinders (only at low launcher angles) ──
        if (angle < 5.0f) {
            VehicleGeometryHelper.renderBox(ps, vc, -2.0f, 0.34f, -0.15f, 0.2f, 0.25f, 0.3f, ironTex, light);
            ps.pushPose();
            ps.translate(-1.9f, 0.45000002f, 0.0f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.03f, 0.12f, ironTex, light);
            ps.popPose();
        }
        // ── Range guide ──
        ps.pushPose();
        ps.translate(6.0f, 0.50f, -0.7f);
        // Quarter arc from 0 to PI/2 with a 0.50 radius; the tick marks below sit slightly outside
        // it at 0.55.
        VehicleGeometryHelper.renderArcX(ps, vc, 12, 0.50f, 0, (float)(Math.PI / 2), -0.02f, 0.02f, ironTex, light);
        ps.popPose();
        // Seven ticks every 15 degrees from 0 to 90 inclusive; cos is subtracted, so 0 degrees
        // lies at x = 5.45 and 90 degrees at the top, x = 6.0, y = 1.05.
        for (int deg = 0; deg <= 90; deg += 15) {
            float rad = (float)Math.toRadians(deg);
            float dx = 6.0f - (float)Math.cos(rad) * 0.55f;
            float dy = 0.50f + (float)Math.sin(rad) * 0.55f;
            VehicleGeometryHelper.renderBox(ps, vc, dx - 0.005f, dy - 0.005f, -0.72f, 0.01f, 0.01f, 0.02f, white,
                    light);
        }
        // ── Retracted launcher tube ──
        VehicleGeometryHelper.renderBox(ps, vc, 6.3f, 0.30f, -1.4f, 0.08f, 0.50f, 2.8f, ironTex, light);
        // The black inset sits 0.02 in front of the tube face and is 0.05 smaller on each end, so
        // it reads as a recess.
        VehicleGeometryHelper.renderBox(ps, vc, 6.28f, 0.32000002f, -1.35f, 0.02f, 0.46f, 2.7f, black, light);
        // ── Transport locks ──
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34f, -1.45f, 0.5f, 0.30f, 0.40f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.75f, 0.60f, -1.47f, 0.08f, 0.04f, 0.02f, ironTex, light);
        // ── Hazard stripes ──
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.45000002f, -1.512f, 0.30f, 0.30f, 0.01f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.45000002f, 1.502f, 0.30f, 0.30f, 0.01f, yellow, light);
        // Red inner squares are inset 0.04 inside the 0.30 yellow squares and placed slightly
        // further out in z so they draw on top.
        VehicleGeometryHelper.renderBox(ps, vc, 3.04f, 0.49f, -1.519f, 0.22f, 0.22f, 0.004f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.04f, 0.49f, 1.513f, 0.22f, 0.22f, 0.004f, red, light);
        // ── Launcher tube base ──
        VehicleGeometryHelper.renderBox(ps, vc, 5.9f, 0.45f, -0.65f, 0.08f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.9f, 0.45f, 0.63f, 0.08f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.85f, 0.35f, -0.6f, 0.06f, 0.06f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.85f, 0.35f, 0.55f, 0.06f, 0.06f, 0.06f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.88f, 0.34f, -0.57f, 0.02f, 0.02f, 1.14f, black, light);
    }

    // ─── Wheel Details ────────────────────────────────────────────────────────

    private void renderWheelDetails(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite ironTex, TextureAtlasSprite gray,
                                    TextureAtlasSprite black, TextureAtlasSprite copper) {
        float[] axleXs = {-6.5f, -4.5f, 4.0f, 6.0f};
        for (int a = 0; a < axleXs.length; a++) {
            float ax = axleXs[a];
            boolean isFront = a < 2;
            float width = isFront ? 2.25f : 1.5f;
            // Wheel inset from the half track: front 2.25 - 0.5 = 1.75, rear 1.5 - 0.5 = 1.0.
            float wheelZ = width - 0.4f - 0.10f;

            // ── Leaf springs ──
            // Two leaf springs per axle (left and right), connecting to the axle beam
            VehicleGeometryHelper.renderBox(ps, vc, ax + 0.15f, -0.55f, -wheelZ - 0.05f, 0.10f, 0.12f, 0.10f, ironTex,
                    light);
            VehicleGeometryHelper.renderBox(ps, vc, ax + 0.15f, -0.55f, wheelZ - 0.05f, 0.10f, 0.12f, 0.10f, ironTex,
                    light);
            // Spring shackle eyes
            ps.pushPose();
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
            // Placed 0.4 + 0.03 outside the wheel line on the left and 0.4 + 0.005 on the right.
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
        // Four outrigger feet, two at x = 7.0 and two at x = 0.0, each 1.60 off the centre line on
        // either side.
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
                // Three stacked rings going down 0.04 each and widening 0.005 each, so the lowest
                // is the widest (0.08).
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
            // Four ports at z = -0.10, -0.02, 0.06, 0.14 along the 0.30-deep pump.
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
            VehicleGeometryHelper.renderGlowBox(ps, vc, ox - 0.02f, -0.35f, oz - 0.02f, 0.04f, 0.03f, 0.04f, 0, 200, 0,
                    150, light);
        }
    }

}
