package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Renders the procedural SCUD launcher model from boxes, cylinders and glow boxes; every
 * coordinate is in the entity's model space, so these helpers assume the caller has already
 * positioned the pose stack at the vehicle.
 */
public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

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
        // The small iron boxes on each can are caps placed on its top face (0.34 + 0.35 ≈ 0.69),
        // sunk slightly below that height.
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
        // The exhaust pipes are cylinders placed by translation. Each pose is popped right after,
        // because renderBox calls use absolute coordinates and would shift if the translation were
        // left in place.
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
        // trx/trz anchor the tool rack. The crossbar and the two end posts share one base, and the
        // second post sits at trx + 1.46 so that its 0.04 width ends flush with the 1.5-long bar.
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
        // This origin is the centre of the 0.15 × 0.15 mount below it (-5.5 + 0.075, 1.35 +
        // 0.075), and its Y matches the mount's top, 0.34 + 0.08.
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
        // The cylinder is pushed 0.05 into the bracket so it sits in the middle of the 0.1-deep
        // bracket.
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
        // Each cylinder is drawn at the current pose origin, so position is set by translating and
        // the push/pop keeps the offset from leaking into later boxes.
        ps.translate(-5.0f, -0.65f, 0.36f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.08f, 0.6f, gray, light);
        ps.popPose();

        // ── Drive shaft (from transmission to differential) ──
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, -0.63f, 0.34f, 2.0f, 0.04f, 0.04f, darkGray, light);

        // ── Differential housing ──
        ps.pushPose();
        ps.translate(-2.4f, -0.65f, 0.36f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.10f, 0.8f, gray, light);
        // axle caps
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.04f, iron, light);
        // The pose is not popped between the two cap draws. The translate adds to the
        // differential's offset, so the second cap lands 0.8 further along -X, at -3.2, the far
        // end of the 0.8-long housing.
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
            // Eight fins spaced 0.06 apart from Y -0.36, the last at 0.06, which keeps them inside
            // the radiator's 0.50-tall face starting at -0.40.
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
        // The compressor's Y matches the copper line so they meet; the small copper box just below
        // it is the fitting.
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
        // The collar is offset 0.01 in Z from the cylinder so it shows in front of it rather than
        // in the same plane.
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
        // Both fuel-line segments start from the same corner; the second one runs 4.5 along +X
        // from it.
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.48f, -0.5f, 4.5f, 0.02f, 0.02f, copper, light);

        // ── Ignition coils mount ──
        VehicleGeometryHelper.renderBox(ps, vc, 4.9f, -0.65f, -0.1f, 0.2f, 0.1f, 0.2f, darkGray, light);

        // ── Battery ──
        VehicleGeometryHelper.renderBox(ps, vc, -1.5f, -0.34f, -0.45f, 0.2f, 0.08f, 0.12f, iron, light);
        // Four terminals 0.04 apart from X -1.45, the last at -1.33, inside the 0.2-wide battery
        // at -1.5.
        for (int i = 0; i < 4; i++) {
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
        // Shared cab-front anchor: cwx marks the front face, and the headlights, roof spotlight,
        // control box and entry light are placed relative to it, so moving cwx moves all of them
        // together.
        float cwx = -7.8f, cwz_l = -1.15f, cwz_r = 1.15f;
        float cwy = -0.58f;

        // ── Front headlights ──
        // inner headlight housing and lens
        VehicleGeometryHelper.renderGlowBox(ps, vc, cwx - 0.1f, cwy, -1.95f, 0.04f, 0.08f, 0.08f, 255, 255, 180, 140,
                light);
        // The housing sits 0.01 behind and below the lens and is a little larger, so it frames the
        // lens without overlapping it.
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
        // Z works out to -1.15 - 0.9 + 0.30 = -1.75. The mount, housing and lens are all drawn
        // from this one translated origin, so they stay aligned with each other.
        ps.translate(cwx + 0.5f, 2.3899999f, cwz_l - 0.9f + 0.30f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.04f, iron, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.12f, darkGray, light);
        // This is inside the spotlight's translated pose, so these coordinates are relative to the
        // housing, not absolute.
        VehicleGeometryHelper.renderGlowBox(ps, vc, 0.01f, -0.04f, -0.04f, 0.01f, 0.08f, 0.08f, 200, 200, 200, 80,
                light);
        ps.popPose();

        // ── Spotlight control box (absolute coords) ──
        VehicleGeometryHelper.renderBox(ps, vc, cwx + 2.5f + 0.05f, 0.50f, -0.15f, 0.12f, 0.10f, 0.30f, darkGray,
                light);
        // Eight ports spaced 0.035 apart, starting at Z -0.12, which reaches -0.12 + 7 * 0.035 =
        // 0.125, inside the box's 0.30 depth. Odd indices are raised 0.04 to stagger them into two
        // rows.
        for (int i = 0; i < 8; i++) {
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
            // Four fins 0.01 apart from Z 0.32 to 0.35, within the 0.06-wide housing at 0.30;
            // alternate fins step up 0.015.
            float pz = 0.32f + i * 0.01f;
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
}
