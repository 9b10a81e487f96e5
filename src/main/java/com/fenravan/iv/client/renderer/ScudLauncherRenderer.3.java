package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/**
 * Renders the vehicle as hand-placed boxes and cylinders; every position is in the entity's local
 * model units, and the launch rail assembly is the only part that rotates by the launcher angle.
 */
public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    // ==================== ENGINE BAY ====================
    private void renderEngineBay(PoseStack ps, VertexConsumer vc, float cabFrontX, float cabBottomY,
            int light, TextureAtlasSprite deepslate, TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black, TextureAtlasSprite copper) {
        float engineLeft = -0.25f, engineRight = 0.25f;
        // Engine spans from cab bottom upwards
        float engineTop = cabBottomY + 1.4f;
        // Main engine block, stepped in three tiers
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.1f, cabBottomY, engineLeft,
                2.3f, (engineTop - cabBottomY) * 0.6f, 0.5f, deepslate, light);
        // Each tier starts just above the tier below it, by 0.01 and then 0.02, so faces that
        // would otherwise coincide do not z-fight; the three height fractions 0.6, 0.25 and 0.15
        // add up to the full 1.4 engine height.
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.2f, cabBottomY + (engineTop - cabBottomY) * 0.6f + 0.01f, engineLeft + 0.03f,
                2.1f, (engineTop - cabBottomY) * 0.25f, 0.44f, deepslate, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, cabBottomY + (engineTop - cabBottomY) * 0.85f + 0.02f, engineLeft + 0.06f,
                1.9f, (engineTop - cabBottomY) * 0.15f, 0.38f, deepslate, light);
        // Engine top cover - hood
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, engineTop, engineLeft + 0.06f,
                1.9f, 0.03f, 0.38f, darkGray, light);
        // Exhaust pipes
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, engineTop - 0.2f, engineLeft - 0.03f, 0.6f, 0.15f, 0.05f, black, light);
        // This pipe is offset 0.02 inward on the right but 0.03 outward on the left, so the two
        // pipes are not mirrored.
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, engineTop - 0.2f, engineRight - 0.02f, 0.6f, 0.15f, 0.05f, black, light);

        // Engine bay - rivets along the side
        for (int i = 0; i < 3; i++) {
            float ex = cabFrontX + 0.6f + i * 0.4f;
            ps.pushPose();
            ps.translate(ex, cabBottomY + 0.3f, engineLeft - 0.02f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03f, 0.06f, copper, light);
            ps.popPose();
        }

        // Engine block - copper lines along the base
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.4f, cabBottomY + 0.15f, engineLeft + 0.1f,
                1.5f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.4f, cabBottomY + 0.15f, engineRight - 0.12f,
                1.5f, 0.02f, 0.02f, copper, light);

        // Hood with dark panels
        for (int i = 0; i < 5; i++) {
            // Five 0.2-wide panels at a 0.35 pitch cover hood X from +0.5 to +2.1 relative to the
            // cab front, inside the 1.9-long hood that starts at +0.3.
            float gx = cabFrontX + 0.5f + i * 0.35f;
            // Raised 0.035 above engineTop, just clear of the 0.03-thick hood cover, so the panels
            // stay visible on top of it.
            VehicleGeometryHelper.renderBox(ps, vc, gx, engineTop + 0.035f, engineLeft + 0.1f,
                    0.2f, 0.01f, 0.3f, black, light);
        }

        // Engine - bolts on engine block surface
        float[][] boltPositions = {
            {cabFrontX + 0.4f, engineLeft + 0.08f},
            {cabFrontX + 0.4f, engineRight - 0.1f},
            {cabFrontX + 2.5f - 0.5f, engineLeft + 0.08f},
            {cabFrontX + 2.5f - 0.5f, engineRight - 0.1f},
        };
        for (float[] bp : boltPositions) {
            ps.pushPose();
            ps.translate(bp[0], engineTop + 0.03f, bp[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, iron, light);
            ps.popPose();
        }
    }

    // ==================== WHEELS AND UNDERCARRIAGE ====================
    private void renderWheels(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity, float pt,
            int light, TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite copper, float wheelRot) {
        // The two axles at negative X use the wider half-width of 2.25; the two at positive X sit
        // under the launcher turntable at X = 6.0.
        float[] axleXs = {-6.5f, -4.5f, 4.0f, 6.0f}; // 4 axles; the first 2 are wider
        for (int axleIdx = 0; axleIdx < axleXs.length; axleIdx++) {
            float ax = axleXs[axleIdx];
            boolean isFront = axleIdx < 2;
            float halfWidth = isFront ? 2.25f : 1.5f;
            // Wheel inner face sits 0.5 inside the half-width; for the front axles this is 2.25 -
            // 0.5 = 1.75, for the rear 1.5 - 0.5 = 1.0.
            float wheelZ = halfWidth - 0.4f - 0.1f;

            // Left wheel with rotation
            ps.pushPose();
            // The left wheel is shifted a further 0.4, its width, so it occupies -wheelZ - 0.4 to
            // -wheelZ and mirrors the right wheel at wheelZ to wheelZ + 0.4.
            ps.translate(ax, -0.5f, -wheelZ - 0.4f);
            ps.mulPose(Axis.XP.rotationDegrees(wheelRot));
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 16, 0.55f, 0.4f, black, iron, light, true);
            ps.popPose();

            // Right wheel with rotation
            ps.pushPose();
            ps.translate(ax, -0.5f, wheelZ);
            ps.mulPose(Axis.XP.rotationDegrees(wheelRot));
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 16, 0.55f, 0.4f, black, iron, light, false);
            ps.popPose();

            // Axle ends sit 0.2 in from each wheel's inner face; at wheelZ 1.75 the axle runs
            // -1.95 to 1.95, a length of 3.9.
            float leftWheelCenter = -wheelZ - 0.2f;
            float rightWheelCenter = wheelZ + 0.2f;
            float axleLength = rightWheelCenter - leftWheelCenter;

            ps.pushPose();
            ps.translate(ax, -0.5f, leftWheelCenter);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, axleLength, iron, light);
            ps.popPose();

            // Suspension struts (angled from hull bottom to axle, left side)
            float strutsStartZ = -wheelZ - 0.2f;
            float strutEndZ = -0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, -0.5f, strutsStartZ - 0.03f, 0.06f, 0.56f, 0.06f, iron, light);
            // The struts are raw quads drawn with the current matrix, so they get no push/pop
            // translation and are written straight in model coordinates; the same matrix serves
            // both sides because nothing changes the pose between them.
            Matrix4f m = ps.last().pose();
            VehicleGeometryHelper.addQuad(vc, m, ax - 0.02f, -0.5f, strutsStartZ, ax + 0.02f, -0.5f, strutsStartZ,
                ax + 0.02f, -0.01999998f, strutEndZ, ax - 0.02f, -0.01999998f, strutEndZ, iron, light, 0f, 0f, 1f);
            // Right side strut
            float rStrutsStartZ = wheelZ + 0.2f;
            float rStrutEndZ = 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, -0.5f, rStrutsStartZ - 0.03f, 0.06f, 0.56f, 0.06f, iron, light);
            // The vertex order is reversed relative to the left strut and the normal is flipped to
            // -Z, so each slanted face points outward on its own side of the hull.
            VehicleGeometryHelper.addQuad(vc, m, ax - 0.02f, -0.01999998f, rStrutEndZ, ax + 0.02f, -0.01999998f, rStrutEndZ,
                ax + 0.02f, -0.5f, rStrutsStartZ, ax - 0.02f, -0.5f, rStrutsStartZ, iron, light, 0f, 0f, -1f);

            // Shock absorber - left side
            ps.pushPose();
            ps.translate(ax + 0.1f, -0.45f, strutsStartZ + 0.05f);
            ps.mulPose(Axis.ZP.rotationDegrees(15f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.4f, copper, light);
            ps.popPose();
            // Shock absorber - right side
            ps.pushPose();
            ps.translate(ax + 0.1f, -0.45f, rStrutsStartZ - 0.05f);
            ps.mulPose(Axis.ZP.rotationDegrees(15f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.4f, copper, light);
            ps.popPose();

            // Hub caps - left
            ps.pushPose(); ps.translate(ax, -0.5f, -wheelZ);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.08f, darkGray, light);
            ps.popPose();
            // Hub caps - right
            ps.pushPose(); ps.translate(ax, -0.5f, wheelZ + 0.4f - 0.08f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.08f, darkGray, light);
            ps.popPose();

            // Wheel lug nuts (hexagonal ring on each side)
            for (int side = 0; side < 2; side++) {
                // Lug nuts sit just outside each wheel's outer face: 0.02 past the left face and
                // 0.01 past the right.
                float nutZ = side == 0 ? (-wheelZ - 0.4f - 0.02f) : (wheelZ + 0.4f + 0.01f);
                for (int n = 0; n < 6; n++) {
                    float nAngle = (float)(n * Math.PI * 2 / 6);
                    // The ring radius is 0.3 of the 0.55 wheel radius, about 0.165, with six nuts
                    // spaced 60 degrees apart.
                    float nx = ax + (float)Math.cos(nAngle) * 0.55f * 0.3f;
                    float ny = -0.5f + (float)Math.sin(nAngle) * 0.55f * 0.3f;
                    VehicleGeometryHelper.renderBox(ps, vc, nx - 0.015f, ny - 0.015f, nutZ, 0.03f, 0.03f, 0.02f, iron, light);
                }
            }
        }
        // Axle connecting tube - low profile
        ps.pushPose();
        // Starts at X = 6.0 and extends 12.5 toward negative X, reaching about -6.5 so it spans
        // all four axles, assuming renderCylinderX grows toward -X.
        ps.translate(6.0f, -0.58f, -0.03f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04f, 12.5f, darkGray, light);
        ps.popPose();

        // Center hub on each axle
        for (float ax : axleXs) {
            ps.pushPose(); ps.translate(ax, -0.58f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.06f, 0.04f, iron, light);
            ps.popPose();
        }
    }

    // ==================== LAUNCHER PLATFORM (ANGLED) ====================
    private void renderLauncherPlatform(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity, float pt,
            int light, TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black, float launcherAngle, boolean missileLoaded) {

        // === BASE PLATFORM ===
        // Main turntable
        ps.pushPose(); ps.translate(6.0f, 0.3f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 1.2f, 0.12f, iron, light);
        ps.popPose();
        // Turntable bearing face
        ps.pushPose(); ps.translate(6.0f, 0.42000002f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 1.25f, 0.03f, darkGray, light);
        ps.popPose();
        // Center pivot post
        ps.pushPose(); ps.translate(6.0f, 0.25f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.15f, 0.2f, iron, light);
        ps.popPose();

        // === ANGLED LAUNCH RAIL ASSEMBLY ===
        ps.pushPose();
        ps.translate(6.0f, 0.5f, -0.4f);
        // Negative Z rotation tilts the rail about its pivot at (6.0, 0.5, -0.4); everything until
        // the matching popPose is drawn in this tilted frame, so the rail, clamps and missile all
        // lift together.
        ps.mulPose(Axis.ZP.rotationDegrees(-launcherAngle));

        // Main rail rectangular tube structure
        float railLength = 10.0f;
        float railHalfW = 0.12f;
        
        // Rail side 1 - structural tube
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, 0.08f, -railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.12f, -railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        // The top and bottom flanges 0.36 wide, together with this 0.06 web, form an I-beam
        // section centred on Z = 0, spanning rail-local X from -railLength to 0.
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.08f, -0.03f, railLength, 0.16f, 0.06f, iron, light);
        
        // Rail 2 (parallel)
        float rail2Offset = 0.8f;
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, 0.08f, rail2Offset - railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.12f, rail2Offset - railHalfW - 0.06f, railLength, 0.04f, (railHalfW+0.06f)*2, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -railLength, -0.08f, rail2Offset - 0.03f, railLength, 0.16f, 0.06f, iron, light);

        // Cross-braces between rails
        for (int i = 0; i < 7; i++) {
            // Seven braces at a 1.5 pitch run from X -0.5 to -9.5, staying inside the 10-long
            // rail.
            float cx = -0.5f - i * 1.5f;
            // The brace depth is the clear gap between the two flanges: 0.8 - 0.36 = 0.44.
            VehicleGeometryHelper.renderBox(ps, vc, cx, -0.06f, railHalfW + 0.06f, 0.08f, 0.06f, rail2Offset - (railHalfW+0.06f)*2, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx + 0.08f, -0.08f, 0.2f, 0.12f, 0.04f, 0.04f, darkGray, light);
        }

        // Rail guide rails (inner grooves for missile)
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f - railLength + 0.1f, 0.122f, -railHalfW + 0.02f,
            railLength - 0.1f, 0.02f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.05f - railLength + 0.1f, 0.122f, rail2Offset + railHalfW - 0.06f,
            railLength - 0.1f, 0.02f, 0.04f, darkGray, light);

        // === MISSILE CLAMPS (3 pairs, side guides) ===
        for (int i = 0; i < 3; i++) {
            float clampX = -1.5f - i * 3.0f;
            float clampW = 0.15f;
            float clampH = 1.1f;
            // The right clamp's outer edge sits at 1.3; the left clamp starts at -0.25, so the top
            // beam, 1.3 + 0.25 = 1.55 wide, spans both.
            float clampGap = rail2Offset + 0.5f;
            
            // Left clamp
            VehicleGeometryHelper.renderBox(ps, vc, clampX, -0.12f, -0.25f,
                clampW, clampH + 0.24f, 0.08f, iron, light);
            // Right clamp  
            VehicleGeometryHelper.renderBox(ps, vc, clampX, -0.12f, clampGap - 0.08f,
                clampW, clampH + 0.24f, 0.08f, iron, light);
            // Clamp feet
            VehicleGeometryHelper.renderBox(ps, vc, clampX - 0.04f, -0.12f, -0.3f,
                clampW + 0.08f, 0.06f, 0.18f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, clampX - 0.04f, -0.12f, clampGap - 0.13f,
                clampW + 0.08f, 0.06f, 0.18f, iron, light);
            // Clamp top beam
            VehicleGeometryHelper.renderBox(ps, vc, clampX, -0.12f + clampH + 0.24f, -0.25f,
                clampW, 0.06f, clampGap + 0.25f, iron, light);
            // Clamp pads
            VehicleGeometryHelper.renderBox(ps, vc, clampX + 0.02f, 0.20f, -0.165f,
                clampW - 0.04f, 0.55f, 0.04f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, clampX + 0.02f, 0.20f, clampGap - 0.065f,
                clampW - 0.04f, 0.55f, 0.04f, black, light);
            // Clamp bolt
            ps.pushPose(); ps.translate(clampX + clampW/2, 0.12f + clampH + 0.062f, clampGap/2 - 0.1f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.03f, iron, light);
            ps.popPose();
        }

        // === PIVOT BRACKET ===
        ps.pushPose(); ps.translate(0.1f, 0f, -0.4f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.25f, darkGray, light);
        ps.popPose();
        ps.pushPose(); ps.translate(0.1f, 0f, rail2Offset + 0.2f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.25f, darkGray, light);
        ps.popPose();

        // === REAR STABILIZER ===
        VehicleGeometryHelper.renderBox(ps, vc, 0.15f, -0.15f, -0.35f, 0.20f, 0.35f, rail2Offset + 0.5f, iron, light);
        // Stabilizer pads
        VehicleGeometryHelper.renderBox(ps, vc, 0.15f, -0.1f, -0.30f, 0.02f, 0.25f, rail2Offset + 0.4f, black, light);

        // === SIDE RAILINGS ALONG THE LAUNCH RAIL ===
        // First side posts
        for (int i = 0; i < 5; i++) {
            float postX = -0.5f - i * 2.0f;
            ps.pushPose(); ps.translate(postX, -0.12f, -0.5f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.5f, iron, light);
            ps.popPose();
        }
        // Cable connecting the posts
        VehicleGeometryHelper.renderBox(ps, vc, -9.0f, 0.35f, -0.52f, 8.5f, 0.02f, 0.02f, iron, light);
        
        // Second side posts
        for (int i = 0; i < 5; i++) {
            float postX = -0.5f - i * 2.0f;
            ps.pushPose(); ps.translate(postX, -0.12f, rail2Offset + 0.3f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.5f, iron, light);
            ps.popPose();
        }
        // Placed 0.02 inside the second row of posts at rail2Offset + 0.3, the same inset the
        // first cable uses at -0.52 against posts at -0.5.
        VehicleGeometryHelper.renderBox(ps, vc, -9.0f, 0.35f, rail2Offset + 0.28f, 8.5f, 0.02f, 0.02f, iron, light);

        // === MISSILE ON RAIL ===
        if (missileLoaded) {
            // Drawn inside the tilted frame so the missile follows the rail elevation; nothing is
            // drawn when no missile is loaded.
            renderMissileOnRail(ps, vc, light, green, darkGray, iron, black);
        }

        // Closes the push before the launcher rotation; dropping or duplicating any push/pop
        // inside the assembly would leave the tilt applied to whatever the caller draws next.
        ps.popPose(); // end angled assembly
    }
}
