package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {



    private void renderMissileOnRail(PoseStack ps, VertexConsumer vc, int light,
                                      TextureAtlasSprite green, TextureAtlasSprite darkGray,
                                      TextureAtlasSprite iron, TextureAtlasSprite black) {

        float missileRadius = 0.5F;  // Missile radius
        float railY = 0.12F;         // Top of rails (Y)
        float railCenterZ = 0.4F;    // Center between rails (Z)

        // Missile position (aligned between rails)
        float missileY = railY + missileRadius + 0.02F;

        // Every push in this method is paired with a pop, so the caller's pose is restored when
        // the method returns.
        ps.pushPose();
        float missileStartX = -9.5F;  // Position on game model
        ps.translate(missileStartX, missileY, railCenterZ);
        // The 180° yaw flips the local X axis, so every negative X offset below places a part
        // further along +X in the launcher frame, starting from -9.5.
        ps.mulPose(Axis.YP.rotationDegrees(180));

        // === MISSILE HEAD (conical nose) ===
        ps.pushPose();
        ps.translate(-0.5F, 0, 0);
        // Each section starts where the one before it ends: -0.5 minus 0.3 gives -0.8, then -0.8
        // minus 0.35 gives -1.15, and so on down to the body at -2.6.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.02F, 0.12F, 0.3F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-0.8F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.12F, 0.22F, 0.35F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-1.15F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.22F, 0.33F, 0.35F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-1.5F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.33F, 0.42F, 0.4F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-1.9F, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.42F, missileRadius, 0.6F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-2.5F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.1F, iron, light);
        ps.popPose();

        // === MISSILE BODY ===
        ps.pushPose();
        ps.translate(-2.6F, 0, 0);
        // The body runs 4.0 from -2.6 and ends at -6.6, where the transition to the engine begins.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, missileRadius, 4.0F, green, light);
        ps.popPose();

        // Body structural rings
        ps.pushPose();
        ps.translate(-3.92F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.06F, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-5.24F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.06F, iron, light);
        ps.popPose();

        // === TRANSITION TO ENGINE ===
        ps.pushPose();
        ps.translate(-6.6F, 0, 0);
        float engineStartDia = 0.45F;  // Diameter at start of engine
        // The transition runs 1.5 from -6.6, so it ends at -8.1, which is where engineX places the
        // engine.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, missileRadius, engineStartDia, 1.5F, green, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-6.6F, 0, 0);
        VehicleGeometryHelper.renderRing3DX(ps, vc, 16, missileRadius, missileRadius + 0.02F, 0.06F, iron, light);
        ps.popPose();

        // === ENGINE SECTION ===
        float engineX = -8.1F;
        float engineLength = 0.5F;

        ps.pushPose();
        ps.translate(-8.08F, 0, 0);
        VehicleGeometryHelper.renderDiscX(ps, vc, 16, 0.44F, 0.15F, darkGray, light, true);
        ps.popPose();

        ps.pushPose();
        ps.translate(engineX, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, engineStartDia, 0.32F, engineLength, darkGray, light);
        ps.popPose();

        // Engine cone/throat
        ps.pushPose();
        ps.translate(engineX, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, 16, 0.15F, 0.10F, 0.45F, black, light);
        ps.popPose();

        // Engine exhaust disc
        ps.pushPose();
        ps.translate(-8.58F, 0, 0);
        VehicleGeometryHelper.renderDiscX(ps, vc, 16, 0.32F, 0.10F, darkGray, light, false);
        ps.popPose();

        // === ENGINE FINS (4 large stabilizing fins) ===
        float finStartX = -6.4F;
        // The fins start just inside the 0.45 engine start radius, so they meet the tapering skin
        // without a visible gap.
        float finInnerRadius = 0.42999998F;
        // Outer radius is 0.43 + 0.70 = 1.13.
        float finOuterRadius = finInnerRadius + 0.70F;
        float finThickness = 0.02F;
        float finLength = 0.6F;
        float finSweep = 0.4F;  // Length of the fin at its outer edge

        for (int i = 0; i < 4; i++) {
            ps.pushPose();
            // Each fin is the same plate rolled a further 90° around the missile's X axis, giving
            // four evenly spaced fins.
            ps.mulPose(Axis.XP.rotationDegrees(i * 90));
            Matrix4f fm = ps.last().pose();

            // Main fin plate (top surface)
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finInnerRadius, finThickness,
                finStartX - finLength, finInnerRadius, finThickness,
                finStartX - finSweep, finOuterRadius, finThickness,
                finStartX, finOuterRadius, finThickness,
                darkGray, light, 0, 0, 1);

            // Bottom surface
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finOuterRadius, -finThickness,
                finStartX - finSweep, finOuterRadius, -finThickness,
                finStartX - finLength, finInnerRadius, -finThickness,
                finStartX, finInnerRadius, -finThickness,
                darkGray, light, 0, 0, -1);

            // Front edge
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finInnerRadius, -finThickness,
                finStartX, finInnerRadius, finThickness,
                finStartX, finOuterRadius, finThickness,
                finStartX, finOuterRadius, -finThickness,
                darkGray, light, 1, 0, 0);

            // Back edge
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX - finLength, finInnerRadius, finThickness,
                finStartX - finLength, finInnerRadius, -finThickness,
                finStartX - finSweep, finOuterRadius, -finThickness,
                finStartX - finSweep, finOuterRadius, finThickness,
                darkGray, light, -0.7F, 0.7F, 0);

            // Outer edge
            VehicleGeometryHelper.addQuad(vc, fm,
                finStartX, finOuterRadius, -finThickness,
                finStartX, finOuterRadius, finThickness,
                finStartX - finSweep, finOuterRadius, finThickness,
                finStartX - finSweep, finOuterRadius, -finThickness,
                darkGray, light, 0, 1, 0);

            ps.popPose();
        }

        ps.popPose();
    }

    private void renderHydraulics(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity,
                                   float pt, int light, TextureAtlasSprite copper,
                                   TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                   float launcherAngle) {
        float angleRad = (float) Math.toRadians(launcherAngle);

        // Hydraulic cylinders attach from chassis to launcher rail
        float baseX = 2.0F;           // On chassis
        float baseY = 0.3F;
        float railAttachDist = 3.0F;  // Distance up rail
        // The rail pivot sits at (6.0, 0.5), and the attach point lies 3.0 along the rail toward
        // -X. At 0° this gives topX = 3.0 and topY = 0.5. At 90° it gives topX = 6.0 and topY =
        // 3.5.
        float topX = 6.0F - (float)Math.cos(angleRad) * railAttachDist;
        float topY = 0.5F + (float)Math.sin(angleRad) * railAttachDist;

        // Front pair of hydraulic cylinders
        float dx = topX - baseX;
        float dy = topY - baseY;
        float cylLength = (float) Math.sqrt(dx * dx + dy * dy);
        // The +180 is needed because the cylinder geometry extends toward local -X from its base.
        // At 0°, dx = 1.0 and dy = 0.2, so atan2 gives about 11.3°, which becomes 191.3°.
        float cylAngle = (float) Math.toDegrees(Math.atan2(dy, dx)) + 180;

        // Left front cylinder
        float leftZ = -0.5F;
        renderHydraulicCylinder(ps, vc, baseX, baseY, leftZ, cylAngle, cylLength, light,
                copper, iron, darkGray);

        // Right front cylinder
        float rightZ = 0.5F;
        renderHydraulicCylinder(ps, vc, baseX, baseY, rightZ, cylAngle, cylLength, light,
                copper, iron, darkGray);

        // Rear pair of hydraulic cylinders
        float baseX2 = baseX - 0.5F;
        // The rear pair attaches 4.5 along the rail, so it ends up longer and at a different angle
        // than the front pair.
        float topX2 = 6.0F - (float)Math.cos(angleRad) * (railAttachDist + 1.5F);
        float topY2 = 0.5F + (float)Math.sin(angleRad) * (railAttachDist + 1.5F);
        float dx2 = topX2 - baseX2;
        float dy2 = topY2 - baseY;
        float cylLength2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float cylAngle2 = (float) Math.toDegrees(Math.atan2(dy2, dx2)) + 180;

        // The rear pair is spread 0.2 further out on each side so it clears the front pair.
        renderHydraulicCylinder(ps, vc, baseX2, baseY, leftZ - 0.2F, cylAngle2, cylLength2, light,
                copper, iron, darkGray);
        renderHydraulicCylinder(ps, vc, baseX2, baseY, rightZ + 0.2F, cylAngle2, cylLength2, light,
                copper, iron, darkGray);

        // Hydraulic line tubes (copper wire connectors)
        float tubeY = 0.28F;
        VehicleGeometryHelper.renderBox(ps, vc, 1.2F, tubeY, leftZ - 0.25F,
                1.0F, 0.03F, 0.03F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.2F, tubeY, rightZ + 0.15F,
                1.0F, 0.03F, 0.03F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.8F, tubeY, leftZ - 0.45F,
                1.0F, 0.03F, 0.03F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.8F, tubeY, rightZ + 0.35F,
                1.0F, 0.03F, 0.03F, copper, light);

        // Hydraulic pump unit (on chassis)
        VehicleGeometryHelper.renderBox(ps, vc, baseX - 1.0F, 0.3F, -0.2F,
                0.4F, 0.2F, 0.4F, darkGray, light);
        ps.pushPose();
        ps.translate(baseX - 0.8F, 0.5F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.1F, 0.12F, iron, light);
        ps.popPose();
    }

    private void renderHydraulicCylinder(PoseStack ps, VertexConsumer vc, float baseX, float baseY,
                                          float z, float angle, float length, int light,
                                          TextureAtlasSprite copper, TextureAtlasSprite iron,
                                          TextureAtlasSprite darkGray) {
        ps.pushPose();
        // Translating before rotating makes the cylinder pivot about its base mount on the
        // chassis.
        ps.translate(baseX, baseY, z);
        ps.mulPose(Axis.ZP.rotationDegrees(angle));

        // Base mount
        VehicleGeometryHelper.renderBox(ps, vc, -0.06F, -0.06F, -0.06F, 0.12F, 0.12F, 0.12F, iron, light);

        // Outer cylinder tube
        float outerDia = 0.08F;
        float innerDia = 0.055F;
        // The fixed tube takes 60% of the span and the rod takes the rest. For a length of 2.0
        // that is 1.2 and 0.8, so together they always reach the rail attach point.
        float fixedLength = length * 0.6F;
        float slidingLength = length - fixedLength;

        // Fixed part (larger, copper colored)
        ps.pushPose();
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, outerDia, fixedLength, copper, light);
        ps.popPose();

        // Inner sliding rod
        ps.pushPose();
        ps.translate(-fixedLength, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, innerDia, slidingLength, copper, light);
        ps.popPose();

        // Piston rod end cap
        VehicleGeometryHelper.renderBox(ps, vc, -length - 0.04F, -0.05F, -0.05F,
                0.08F, 0.1F, 0.1F, iron, light);

        // Seal ring
        ps.pushPose();
        // The seal sits just inside the end of the fixed tube, where the rod comes out.
        ps.translate(-fixedLength + 0.02F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.09F, 0.04F, darkGray, light);
        ps.popPose();

        ps.popPose();
    }

    private void renderStabilizers(PoseStack ps, VertexConsumer vc, ScudLauncherEntity entity,
                                    float pt, int light, TextureAtlasSprite iron,
                                    TextureAtlasSprite darkGray, TextureAtlasSprite copper,
                                    float stabProgress) {
        // 4 corner stabilizers
        float[][] positions = {
            {7.0F, -1.6F, -1.0F},  // Front left
            {7.0F, 1.6F, 1.0F},    // Front right
            {0.0F, -1.6F, -1.0F},  // Rear left
            {0.0F, 1.6F, 1.0F}     // Rear right
        };

        for (float[] pos : positions) {
            float sx = pos[0];
            float sz = pos[1];
            float zDir = pos[2];

            renderSingleStabilizer(ps, vc, sx, sz, zDir, stabProgress, light, iron, darkGray, copper);
        }
    }

    private void renderSingleStabilizer(PoseStack ps, VertexConsumer vc, float sx, float sz,
                                         float zDir, float progress, int light,
                                         TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                         TextureAtlasSprite copper) {
        ps.pushPose();
        ps.translate(sx, -0.5F, sz);

        // Mount bracket (attached to chassis)
        VehicleGeometryHelper.renderBox(ps, vc, -0.1F, 0, -0.1F, 0.2F, 0.08F, 0.2F, iron, light);

        // Hinge point and pivot arm
        float armAngle = 60 - progress * 60;  // Rotate down when deploying

        ps.pushPose();
        // Left and right legs tilt with opposite signs, so both fold up toward the chassis rather
        // than the same way.
        ps.mulPose(zDir < 0 ? Axis.XP.rotationDegrees(-armAngle) : Axis.XP.rotationDegrees(armAngle));

        // Fixed outer leg section
        float legLength = 0.8F;
        ps.pushPose();
        // Left legs are shifted back by their length, so the leg always runs outward from the
        // hinge on either side.
        ps.translate(0, 0, zDir > 0 ? 0 : -legLength);
        if (zDir < 0) {
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06F, legLength, iron, light);
        } else {
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06F, legLength, iron, light);
        }
        ps.popPose();

        // Sliding inner section
        float slideExtension = progress * 0.6F;
        // On the left side the rod is drawn toward +Z, so it must start one extension further out
        // to end at the leg tip. At progress 1 that start is -0.8 - 0.6 = -1.4.
        float slideStartZ = zDir > 0 ? legLength : -legLength - slideExtension;
        ps.pushPose();
        ps.translate(0, 0, slideStartZ);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04F, slideExtension, copper, light);
        ps.popPose();

        // Foot pad (large stabilizing foot)
        float footZ = zDir > 0 ? legLength + slideExtension : -legLength - slideExtension;
        float footSize = 0.5F;

        // Foot plate
        VehicleGeometryHelper.renderBox(ps, vc, -footSize/2, -0.02F, footZ - footSize/2,
                footSize, 0.04F, footSize, iron, light);

        // Foot pad detail
        VehicleGeometryHelper.renderBox(ps, vc, -0.2F, -0.02F, footZ - 0.1F,
                0.4F, 0.06F, 0.04F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.02F, -0.02F, footZ - 0.2F,
                0.04F, 0.06F, 0.4F, darkGray, light);

        // Hydraulic actuator
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, 0.04F, zDir > 0 ? 0.1F : -0.3F,
                0.02F, 0.02F, 0.2F, copper, light);

        ps.popPose();
        // The outer pop undoes the mount translation, which pairs with the push at the top of the
        // method.
        ps.popPose();
    }

}
