package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/**
 * Renders the Scud Launcher vehicle.
 */
public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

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
        // The cabinet spans x 7.0 to 7.7, y 0.3 to 1.3 and z -1.4 to -0.9. Every other part of
        // this panel is placed relative to these values, so moving the cabinet moves all its
        // fittings with it.
        float panelW = 0.7f, panelH = 1.0f, panelD = 0.5f;
        VehicleGeometryHelper.renderBox(ps, vc, panelX, panelY, panelZ,
            panelW, panelH, panelD, iron, light);

        // Warning stripes at top of panel (alternating yellow/black)
        for (int s = 0; s < 4; s++) {
            // Each of the 4 stripes is 0.7 / 4 = 0.175 wide, so together they cover the full top.
            // Even indices are yellow, so the order runs yellow, black, yellow, black.
            float stripeW = panelW / 4;
            TextureAtlasSprite stripeTex = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, panelX + s * stripeW, panelY + panelH, panelZ,
                stripeW, 0.04f, panelD, stripeTex, light);
        }

        // Warning band on panel front
        for (int s = 0; s < 3; s++) {
            // Each of the 3 stripes is 0.7 / 3 ≈ 0.233 wide, giving yellow, black, yellow. The
            // band sits 0.02 in front of the cabinet face (z - 0.02) so it does not share a plane
            // with it.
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
        // The button starts on top of the 0.04-high warning stripes: 1.3 + 0.04 = 1.34.
        float btnY = panelY + panelH + 0.04f;
        float btnZ = panelZ + panelD / 2;
        float btnR = 0.18f;
        float btnH = 0.12f;
        // The press depth is the progress scaled by 0.08. For example, a progress of 1 lowers the
        // cap by 0.08, which is less than its 0.12 height.
        float btnPress = entity.getFireButtonProgress() * 0.08f;

        // Button base (metal housing)
        ps.pushPose();
        // The translate is wrapped in push/pop so it does not leak into the absolute coordinates
        // used by the later boxes.
        ps.translate(btnX, btnY, btnZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, btnR + 0.03f, 0.04f, iron, light);
        ps.popPose();

        // Red button cap, lowered while pressed
        ps.pushPose();
        // The extra 0.04 is the housing height, so an unpressed cap rests on top of the housing.
        ps.translate(btnX, btnY + 0.04f - btnPress, btnZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, btnR, btnH, red, light);
        // Flat top
        Matrix4f btnTop = ps.last().pose();
        // The cap is closed with a 16-triangle fan around its centre. j wraps from 15 back to 0 to
        // close the last wedge, and the normal points straight up.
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
        // The housing radius is 0.03 wider than the cap, so this ring stays visible around the
        // cap's base.
        float hR = btnR + 0.03f; Matrix4f hM = ps.last().pose();
        // This is the same fan as the cap top, but at the housing height of 0.04 and with the
        // wider radius.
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
        // The y value follows the cap top (btnY + 0.04 + btnH - btnPress), so the glow sinks with
        // the button. The extra 0.001 keeps it just above the cap face instead of in the same
        // plane. Only the alpha changes with launchSeq: 200 below 2, and 255 from 2 on.
        VehicleGeometryHelper.renderGlowBox(ps, vc,
            btnX - glowSize, btnY + 0.04f + btnH - btnPress + 0.001f, btnZ - glowSize,
            glowSize * 2, 0.005f, glowSize * 2,
            255, 0, 0, launchSeq >= 2 ? 255 : 200, light);

        // ── STATUS LEDs (READY, TARGET, LOADED) ───────────────────────────
        boolean ready = launchSeq == 2;
        // Unlike the button glow, READY is green only when launchSeq is exactly 2. Any other
        // value, including values above 2, shows red.
        boolean target = entity.isTargetSet();
        boolean armed = entity.isMissileLoaded();

        float ledY = panelY + 0.35f;
        float ledS = 0.06f;
        float ledSp = 0.12f;
        // ledZStart = -1.4 + 0.25 - 0.12 = -1.27, so the LEDs sit at z -1.27, -1.15 and -1.03. The
        // middle one starts at the cabinet's centre line.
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
            // There is one black plate per LED, placed 0.04 below it and using the same z spacing,
            // so the count must match the three LEDs above.
            VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.045f, ledY - 0.04f, ledZStart + i * ledSp,
                0.01f, 0.03f, ledS, black, light);
        }

        // ── ROCKER SWITCH ─────────────────────────────────────────────────
        float swX = panelX - 0.04f;
        float swY = panelY + 0.2f;
        // The switch sits 0.02 off the centre line, below the LED row.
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
        // Bolts are inset 0.06 on the low sides and 0.08 on the high sides, so all four stay
        // inside the 0.7 x 0.5 footprint.
        float[][] boltPos = {{panelX + 0.06f, panelY + 0.03f, panelZ + 0.06f},
                             {panelX + panelW - 0.08f, panelY + 0.03f, panelZ + 0.06f},
                             {panelX + 0.06f, panelY + 0.03f, panelZ + panelD - 0.08f},
                             {panelX + panelW - 0.08f, panelY + 0.03f, panelZ + panelD - 0.08f}};
        for (float[] bp : boltPos) {
            ps.pushPose();
            ps.translate(bp[0], bp[1], bp[2]);
            // Six segments are enough for bolts this small.
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, boltR, 0.025f, iron, light);
            ps.popPose();
        }

        // ── SECOND PANEL — smaller cabinet ────────────────────────────────
        float p2X = panelX, p2Y = panelY, p2Z = 0.9f;
        // The second cabinet shares x and y with the first, but it is moved along z to 0.9 through
        // 1.35.
        float p2W = 0.6f, p2H = 0.8f, p2D = 0.45f;
        VehicleGeometryHelper.renderBox(ps, vc, p2X, p2Y, p2Z, p2W, p2H, p2D, iron, light);

        // Warning stripe
        for (int s = 0; s < 3; s++) {
            // The stripe width is 0.6 / 3 = 0.2, again ordered yellow, black, yellow.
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
        // The iron housing is 0.16 square, centred on (abY, abZ). The 0.12 yellow glow below it is
        // centred on the same point and stands 0.015 further out.
        VehicleGeometryHelper.renderBox(ps, vc, abX, abY - abR, abZ - abR, 0.02f, abR * 2f, abR * 2f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, p2X - 0.05f, abY - 0.06f, abZ - 0.06f,
            0.025f, 0.12f, 0.12f, 255, 255, 0, 220, light);

        // Side vents (on second panel)
        for (int v = 0; v < 4; v++) {
            // There are four slots spaced 0.04 apart, covering y 0.42 to 0.565.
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
        // ty is the hull top reference that the skirts, rails and strips are measured from.
        float ty = -0.5f;
        float inset = 0.6f;

        // ── SIDE SKIRT ARMOR — angled steel panels hugging the hull top ──
        // Left side
        Matrix4f m = ps.last().pose();
        // Seven 2.0-long segments cover x -7 to 7. Each panel slopes from 0.1 to 0.3 inside the
        // side line as it rises, and the two sides use opposite z normals.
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
            // The left and right rails are offset slightly differently: -0.675 on the left and
            // 0.66 on the right.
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
        // Each x position gets a matching housing on both sides of the hull.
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
            // b % 2 and b / 2 lay the four bolts out on a 2 x 2 grid, at x -0.45 / -0.2 and z -0.1
            // / 0.1.
            float bx = -0.45f + (b % 2) * 0.25f;
            float bz = -0.1f + (b / 2) * 0.2f;
            ps.pushPose();
            ps.translate(bx, -0.65999997f, bz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.02f, iron, light);
            ps.popPose();
        }
        // Second axle housing
        VehicleGeometryHelper.renderBox(ps, vc, -5.5f, -0.7f, -0.2f, 0.6f, 0.2f, 0.4f, darkGray, light);
        // A single bolt sits centred under the second housing, which spans x -5.5 to -4.9.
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
        // This strip mirrors the one above, offset by its 0.015 width so both sit the same
        // distance inside the edge.
        VehicleGeometryHelper.renderBox(ps, vc, -7.5f, ty + 0.15f + 0.01f, inset - 0.065f,
            15.0f, 0.015f, 0.015f, darkGray, light);
        // Long strip along the left edge
        VehicleGeometryHelper.renderBox(ps, vc, -7.7f, ty + 0.15f + 0.025f, -inset - 0.04f,
            15.4f, 0.02f, 0.035f, darkGray, light);

        // ── BOLT ROW along the left skirt edge ──────────────────────────
        for (int b = 0; b < 10; b++) {
            // There are ten bolts 1.5 apart, from x -7.5 to 6.0.
            float bx = -7.5f + b * 1.5f;
            VehicleGeometryHelper.renderBox(ps, vc, bx, ty + 0.15f, -inset - 0.05f,
                0.04f, 0.05f, 0.06f, iron, light);
        }
    }
}
