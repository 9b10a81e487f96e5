package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    private void renderCabin(PoseStack poseStack, VertexConsumer vc,
                             float cabFrontX, float cabBottomY, float cabCenterZ,
                             boolean isDriver, int packedLight,
                             TextureAtlasSprite sprGreen, TextureAtlasSprite sprIron, TextureAtlasSprite sprGray,
                             TextureAtlasSprite sprDarkGray, TextureAtlasSprite sprBlack, TextureAtlasSprite sprGlass,
                             TextureAtlasSprite sprOakPlanks, TextureAtlasSprite sprWhite,
                             TextureAtlasSprite sprCopperGrate, TextureAtlasSprite sprRedWarning,
                             float doorProgress) {
        // The cab is 2.5 long (X), 2.0 high (Y) and 1.8 wide (Z, twice halfCabW). The literal 2.5
        // and 2.0 in the box calls below must stay in step with these offsets.
        float halfCabW = 0.9f;
        float cabLeft = cabCenterZ - halfCabW;
        float cabRight = cabCenterZ + halfCabW;
        float cabRearX = cabFrontX + 2.5f;
        float cabTopY = cabBottomY + 2.0f;

        float doorMinX = cabFrontX + 0.2f;
        float doorMaxX = cabFrontX + 1.2f;
        float doorMinY = cabBottomY + 0.1f;
        float doorMaxY = cabTopY - 0.1f;
        float doorWidth = doorMaxX - doorMinX;
        float doorHeight = doorMaxY - doorMinY;
        float wallThick = 0.06f;

        // On the right side the wall starts at cabRight minus wallThick, so both side walls lie
        // inside the 1.8 cab width instead of one sticking out.
        float doorWallZ = isDriver ? cabLeft : (cabRight - wallThick);
        float solidWallZ = isDriver ? (cabRight - wallThick) : cabLeft;

        // --- Solid side wall (no door cutout) ---
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabBottomY, solidWallZ, 2.5f, 2.0f, wallThick, sprGreen, packedLight);

        // --- Door-side wall strips (4 pieces around the door hole) ---
        float frontStripLen = doorMinX - cabFrontX;
        // Each strip around the door hole is skipped when it would be 0.001 or thinner. With the
        // current offsets they are 0.2 front, 1.3 rear, 0.1 top and 0.1 bottom, so all four are
        // drawn. The guard only matters if the door edges are moved onto the cab edges.
        if (frontStripLen > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabBottomY, doorWallZ, frontStripLen, 2.0f, wallThick, sprGreen, packedLight);
        float rearStripLen = cabRearX - doorMaxX;
        if (rearStripLen > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, doorMaxX, cabBottomY, doorWallZ, rearStripLen, 2.0f, wallThick, sprGreen, packedLight);
        float topStripH = cabTopY - doorMaxY;
        if (topStripH > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX, doorMaxY, doorWallZ, doorWidth, topStripH, wallThick, sprGreen, packedLight);
        float botStripH = doorMinY - cabBottomY;
        if (botStripH > 0.001f)
            VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX, cabBottomY, doorWallZ, doorWidth, botStripH, wallThick, sprGreen, packedLight);

        // Rear end wall
        VehicleGeometryHelper.renderBox(poseStack, vc, cabRearX - wallThick, cabBottomY, cabLeft, wallThick, 2.0f, halfCabW * 2.0f, sprGreen, packedLight);
        // Roof
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabTopY, cabLeft, 2.5f, wallThick, halfCabW * 2.0f, sprGreen, packedLight);
        // Floor
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX, cabBottomY, cabLeft, 2.5f, 0.04f, halfCabW * 2.0f, sprDarkGray, packedLight);

        // --- Windshield (slightly slanted) ---
        float windshieldBottom = cabBottomY + 0.9f;
        // This solid panel fills the front below the slanted glass, from the cab floor up to
        // windshieldBottom.
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.04f, cabBottomY, cabLeft + wallThick, 0.04f, windshieldBottom - cabBottomY, halfCabW * 2.0f - 0.12f, sprGreen, packedLight);

        // The glass and its frame are drawn in a frame whose origin is the windshield's bottom
        // front edge at the cab centre, tilted -15 degrees about Z. Z offsets inside are therefore
        // relative to cabCenterZ, for example -halfCabW + 0.1.
        poseStack.pushPose();
        poseStack.translate(cabFrontX - 0.04f, windshieldBottom, cabCenterZ);
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-15.0f));
        // Glass height is the cab height above the lower panel less 0.1: 2.0 - 0.9 - 0.1 = 1.0.
        float wsHeight = cabTopY - windshieldBottom - 0.1f;
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.02f, 0, -halfCabW + 0.1f, 0.03f, wsHeight, halfCabW * 2.0f - 0.2f, sprGlass, packedLight);
        // Frame
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.035f, wsHeight, -halfCabW + 0.06f, 0.05f, 0.04f, halfCabW * 2.0f - 0.12f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.035f, -0.04f, -halfCabW + 0.06f, 0.05f, 0.04f, halfCabW * 2.0f - 0.12f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, -0.035f, 0, -0.02f, 0.05f, wsHeight, 0.04f, sprIron, packedLight);
        poseStack.popPose();

        // --- Side windows (two per side) ---
        float windowY1 = cabBottomY + 0.8f;
        float windowH = 0.7f;
        // The outer side windows sit 0.01 outside the side wall on the door side so they do not
        // share a plane with the wall.
        float outerZ = isDriver ? (cabLeft - 0.01f) : (cabRight + 0.01f);

        // Door with its window, rotated about the hinge when open
        poseStack.pushPose();
        // Door hinge position
        float hingeX = cabFrontX + 0.18f;
        float hingeZ = isDriver ? cabLeft : cabRight;
        // The door is pivoted about its hinge line by moving the hinge to the origin, rotating,
        // then moving back. The hinge Y is 0 because a Y-axis rotation ignores height. The whole
        // step is skipped when doorProgress is 0.001 or less, so a closed door gets no transform.
        if (doorProgress > 0.001f) {
            poseStack.translate(hingeX, 0, hingeZ);
            float doorAngle = doorProgress * 80.0f; // 80 degrees when fully open
            // The angle sign is mirrored between the two sides, so the left and right doors turn
            // in opposite directions about Y. At doorProgress 0.5 the door turns 40 degrees.
            if (isDriver) {
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-doorAngle));
            } else {
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(doorAngle));
            }
            poseStack.translate(-hingeX, 0, -hingeZ);
        }

        VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX, doorMinY, doorWallZ, doorWidth, doorHeight, wallThick, sprGreen, packedLight);

        // Door panel trim
        float doorFaceZ = isDriver ? (cabLeft - 0.025f) : (cabRight + 0.025f - wallThick);
        VehicleGeometryHelper.renderBox(poseStack, vc, doorMinX + 0.05f, doorMinY + 0.05f, doorFaceZ, doorWidth - 0.1f, doorHeight - 0.1f, 0.01f, sprDarkGray, packedLight);

        // Door handle
        float handleZ = isDriver ? cabLeft - 0.03f : cabRight + 0.02f;
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.7f, cabBottomY + 0.9f, handleZ, 0.12f, 0.04f, 0.03f, sprIron, packedLight);

        // Door hinges
        for (int h = 0; h < 3; h++) {
            // There are three hinges, at 0.2, 0.9 and 1.6 above the cab bottom, all inside the 0.1
            // to 1.9 door height.
            float hy = cabBottomY + 0.2f + h * 0.7f;
            VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.18f, hy, doorFaceZ, 0.04f, 0.08f, 0.02f, sprIron, packedLight);
        }

        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.3f, windowY1, outerZ, 0.7f, windowH, 0.02f, sprGlass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.1f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 1.0f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, sprIron, packedLight);
        // Everything since the pushPose swings with the door: panel, trim, handle, hinges, the
        // front side window and its two frame posts. Geometry drawn after this pop stays fixed, so
        // anything that belongs on the door must go above this line.
        poseStack.popPose();

        // Rear passenger window
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 1.2f, windowY1, outerZ, 0.7f, windowH, 0.02f, sprGlass, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 1.9f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, sprIron, packedLight);

        // Window on the opposite side wall
        float innerZ = isDriver ? (cabRight - 0.01f) : (cabLeft + 0.01f);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.5f, windowY1, innerZ, 1.2f, windowH, 0.02f, sprGlass, packedLight);

        // Rear window
        VehicleGeometryHelper.renderBox(poseStack, vc, cabRearX - 0.07f, windowY1 + 0.1f, cabLeft + 0.25f, 0.02f, windowH - 0.2f, halfCabW * 2.0f - 0.5f, sprGlass, packedLight);

        // --- Roof panel ---
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.2f, cabTopY + 0.06f, cabLeft + 0.2f, 2.1f, 0.03f, halfCabW * 2.0f - 0.4f, sprGreen, packedLight);

        // Antenna
        if (isDriver) {
            // The driver-side antenna is a thicker 1.5 mast with a thinner 1.8 rod from the same
            // base. The other side gets one 1.2 mast further forward.
            poseStack.pushPose();
            poseStack.translate(cabFrontX + 1.5f, cabTopY + 0.06f, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(poseStack, vc, 6, 0.015f, 1.5f, sprIron, packedLight);
            VehicleGeometryHelper.renderCylinderY(poseStack, vc, 4, 0.008f, 1.8f, sprDarkGray, packedLight);
            poseStack.popPose();
        } else {
            poseStack.pushPose();
            poseStack.translate(cabFrontX + 0.8f, cabTopY + 0.06f, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(poseStack, vc, 6, 0.015f, 1.2f, sprIron, packedLight);
            poseStack.popPose();
        }

        // --- Windshield wipers ---
        float wiperY = windshieldBottom + wsHeight * 0.1f;
        float wiperZ1 = cabCenterZ - halfCabW * 0.4f;
        float wiperZ2 = cabCenterZ + halfCabW * 0.4f;
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.06f, wiperY, wiperZ1 - 0.005f, 0.02f, wsHeight * 0.6f, 0.01f, sprBlack, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.06f, wiperY, wiperZ2 - 0.005f, 0.02f, wsHeight * 0.6f, 0.01f, sprBlack, packedLight);

        // --- Mirrors ---
        float mirrorZ = isDriver ? cabLeft - 0.25f : cabRight + 0.05f;
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.15f, windowY1 + windowH * 0.5f, mirrorZ, 0.04f, 0.04f, 0.20f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX + 0.05f, windowY1 + windowH * 0.3f, mirrorZ - 0.02f, 0.02f, 0.15f, 0.12f, sprIron, packedLight);

        // --- Headlights (emissive white with housing) ---
        float hlY = cabBottomY + 0.3f;
        // The headlights sit at 0.54 either side of the centre. The glow box, housing and lower
        // block are each centred on that Z by subtracting half their width.
        float hl1Z = cabCenterZ - halfCabW * 0.6f;
        float hl2Z = cabCenterZ + halfCabW * 0.6f;
        VehicleGeometryHelper.renderGlowBox(poseStack, vc, cabFrontX - 0.08f, hlY, hl1Z - 0.08f, 0.04f, 0.16f, 0.16f, 255, 255, 220, 200, packedLight);
        VehicleGeometryHelper.renderGlowBox(poseStack, vc, cabFrontX - 0.08f, hlY, hl2Z - 0.08f, 0.04f, 0.16f, 0.16f, 255, 255, 220, 200, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.10f, hlY - 0.02f, hl1Z - 0.10f, 0.02f, 0.20f, 0.20f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.10f, hlY - 0.02f, hl2Z - 0.10f, 0.02f, 0.20f, 0.20f, sprIron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.07f, hlY - 0.12f, hl1Z - 0.04f, 0.03f, 0.06f, 0.08f, sprDarkGray, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, vc, cabFrontX - 0.07f, hlY - 0.12f, hl2Z - 0.04f, 0.03f, 0.06f, 0.08f, sprDarkGray, packedLight);

        // --- Cabin interior ---
        renderCabInterior(poseStack, vc, cabFrontX, cabBottomY, cabCenterZ, halfCabW, isDriver, packedLight,
            sprDarkGray, sprOakPlanks, sprIron, sprBlack, sprGreen, sprRedWarning, sprCopperGrate);
    }

    /**
     * Renders the cabin interior: floor, dashboard, gauges, steering wheel, controls, seats
     * and, on the driver side, the terminal at the rear wall.
     */
    private void renderCabInterior(PoseStack ps, VertexConsumer vc,
                                    float cabFrontX, float cabBottomY, float cabCenterZ, float halfCabW,
                                    boolean isDriver, int packedLight,
                                    TextureAtlasSprite sprDarkGray, TextureAtlasSprite sprOak,
                                    TextureAtlasSprite sprIron, TextureAtlasSprite sprBlack,
                                    TextureAtlasSprite sprGreen, TextureAtlasSprite sprRed,
                                    TextureAtlasSprite sprCopper) {
        // floorY is 0.042 above the cab bottom, so interior parts sit just above the 0.04-thick
        // floor box.
        float floorY = cabBottomY + 0.042f;
        float cabLeft = cabCenterZ - halfCabW;
        float cabRight = cabCenterZ + halfCabW;

        // Floor mat
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.06f, floorY, cabLeft + 0.06f, 2.38f, 0.02f, 1.68f, sprDarkGray, packedLight);

        // --- Dashboard (front panel) ---
        float dashY = cabBottomY + 0.7f;
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.08f, dashY, cabLeft + 0.1f, 0.3f, 0.2f, 1.5999999f, sprDarkGray, packedLight);
        // Dashboard upper trim
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.08f, dashY + 0.2f, cabLeft + 0.1f, 0.35f, 0.03f, 1.5999999f, sprDarkGray, packedLight);

        // Instrument gauges (circular dials in a row on the dashboard)
        for (int i = 0; i < 4; i++) {
            float instZ = cabLeft + 0.25f + i * 0.35f;
            // The gauges sit at 0.25, 0.60, 0.95 and 1.30 from cabLeft. The stop line is cabRight
            // - 0.15, which is 1.65 from cabLeft at halfCabW 0.9, so all four are drawn. The break
            // only drops gauges on a narrower cab.
            if (instZ + 0.1f > cabRight - 0.15f) break;

            ps.pushPose();
            ps.translate(cabFrontX + 0.07f, dashY + 0.1f, instZ + 0.05f);
            // Gauge backdrop
            VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.05f, 0.02f, sprBlack, packedLight);
            // Gauge face (glowing, tiny)
            VehicleGeometryHelper.renderGlowBox(ps, vc, -0.025f, -0.03f, -0.03f, 0.005f, 0.06f, 0.06f, 100, 200, 100, 120, packedLight);
            ps.popPose();
        }

        // --- Steering wheel (driver side) ---
        if (isDriver) {
            ps.pushPose();
            ps.translate(cabFrontX + 0.25f, dashY + 0.3f, cabCenterZ);
            // The column is tilted 25 degrees about Z. The ring, hub and spokes follow in that
            // tilted frame, moved 0.20 back along the column's X.
            ps.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(25.0f)); // Tilted toward driver
            VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.02f, 0.2f, sprIron, packedLight);
            // Wheel ring
            ps.translate(-0.20f, 0, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.15f, 0.02f, sprBlack, packedLight);
            // Hub
            VehicleGeometryHelper.renderBox(ps, vc, -0.04f, -0.01f, -0.04f, 0.08f, 0.02f, 0.08f, sprIron, packedLight);
            // Spokes
            for (int s = 0; s < 3; s++) {
                // The three spokes are 120 degrees apart at radius 0.12, inside the 0.15 ring.
                float angle = (float)(s * Math.PI * 2.0 / 3.0);
                float sx = (float)Math.cos(angle) * 0.12f;
                float sz = (float)Math.sin(angle) * 0.12f;
                VehicleGeometryHelper.renderBox(ps, vc, sx - 0.01f, -0.005f, sz - 0.01f, 0.02f, 0.01f, 0.02f, sprIron, packedLight);
            }
            ps.popPose();

            // Gear shift lever (center console)
            ps.pushPose();
            // The lever stands on the floor, offset toward cabRight by 0.27 at halfCabW 0.9. The
            // knob is then lifted by the 0.35 lever length to sit on its top.
            ps.translate(cabFrontX + 0.6f, floorY, cabCenterZ + halfCabW * 0.3f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.35f, sprIron, packedLight);
            ps.translate(0, 0.35f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.03f, sprBlack, packedLight);
            ps.popPose();
        } else {
            // Glove box
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.10f, dashY, cabCenterZ - 0.3f, 0.25f, 0.4f, 0.6f, sprDarkGray, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.08f, dashY + 0.15f, cabCenterZ - 0.15f, 0.01f, 0.04f, 0.04f, 0, 255, 0, 180, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.08f, dashY + 0.15f, cabCenterZ + 0.05f, 0.01f, 0.04f, 0.04f, 255, 160, 0, 180, packedLight);

            // Shelf
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.8f, floorY + 0.35f, cabCenterZ - 0.2f, 0.5f, 0.02f, 0.4f, sprOak, packedLight);

            // Passenger seat belt post
            ps.pushPose();
            ps.translate(cabFrontX + 1.05f, floorY, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.35f, sprIron, packedLight);
            ps.popPose();
        }

        // --- Seats (two) ---
        float seatY = floorY + 0.02f;
        // The seats sit at 0.405 either side of the centre. Each 0.36-wide cushion spans 0.225 to
        // 0.585 from the centre, inside the 0.9 half width.
        float seat1Z = cabCenterZ - halfCabW * 0.45f;
        float seat2Z = cabCenterZ + halfCabW * 0.45f;

        // The loop draws the same cushion, backrest and headrest at both seat positions, whichever
        // side the cab is on.
        for (float seatZ : new float[]{seat1Z, seat2Z}) {
            // Seat base (cushion)
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, seatY, seatZ - 0.18f, 0.4f, 0.2f, 0.36f, sprOak, packedLight);
            // Backrest
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.85f, seatY, seatZ - 0.16f, 0.06f, 0.55f, 0.32f, sprOak, packedLight);
            // Headrest
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.84f, seatY + 0.55f, seatZ - 0.10f, 0.06f, 0.15f, 0.20f, sprOak, packedLight);
        }

        if (isDriver) {
            // Pedals
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ - 0.15f, 0.08f, 0.08f, 0.06f, sprIron, packedLight);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ + 0.02f, 0.08f, 0.08f, 0.06f, sprIron, packedLight);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ + 0.12f, 0.08f, 0.06f, 0.06f, sprIron, packedLight);

            // --- Computer Terminal against rear wall ---
            float cabRearX = cabFrontX + 2.5f;
            float termX = cabRearX - 0.1f;
            float termBottomY = cabBottomY + 0.6f;
            float termScreenW = 1.3f;
            float termScreenH = 0.7f;

            // Terminal unit body
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.04f, termBottomY - 0.15f, cabCenterZ - termScreenW / 2f - 0.05f, 0.06f, termScreenH + 0.4f, termScreenW + 0.1f, sprDarkGray, packedLight);
            // Terminal bezel
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.06f, termBottomY - 0.02f, cabCenterZ - termScreenW / 2f - 0.02f, 0.02f, termScreenH + 0.04f, termScreenW + 0.04f, sprIron, packedLight);
            // Screen (emissive green glow)
            VehicleGeometryHelper.renderGlowBox(ps, vc, termX - 0.07f, termBottomY, cabCenterZ - termScreenW / 2f, 0.01f, termScreenH, termScreenW, 0, 200, 50, 200, packedLight);
            // Screen scanlines
            for (int sl = 0; sl < 3; sl++) {
                // The scanlines are spread evenly over the screen with 0.08 margins. Steps are
                // (0.7 - 0.16) / 2 = 0.27, giving 0.08, 0.35 and 0.62 above termBottomY.
                float slY = termBottomY + 0.08f + sl * (termScreenH - 0.16f) / 2f;
                VehicleGeometryHelper.renderBox(ps, vc, termX - 0.075f, slY, cabCenterZ - termScreenW / 2f + 0.02f, 0.005f, 0.01f, termScreenW - 0.04f, sprDarkGray, packedLight);
            }

            // Keyboard panel below screen
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.22f, termBottomY - 0.17f, cabCenterZ - termScreenW / 2f + 0.05f, 0.2f, 0.03f, termScreenW - 0.1f, sprDarkGray, packedLight);
            // Individual key rows
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    // Key depth (X) depends only on row and lateral position (Z) only on col, so
                    // each row is a line of keys across the screen width.
                    float kx = termX - 0.2f + row * 0.08f;
                    float kz = cabCenterZ - termScreenW / 2f + 0.1f + col * 0.15f;
                    // Keys start 0.1 from the screen's left edge every 0.15, reaching 0.85 at col
                    // 5, against a limit of 1.2. All six fit, and the break ends only the current
                    // row.
                    if (kz > cabCenterZ + termScreenW / 2f - 0.1f) break;
                    VehicleGeometryHelper.renderBox(ps, vc, kx, termBottomY - 0.14f, kz, 0.05f, 0.02f, 0.1f, sprIron, packedLight);
                }
            }

            // Status LEDs on terminal
            float ledX = termX - 0.06f;
            // The LEDs sit 0.02 past the screen's right edge, stacked 0.07 apart from 0.05 above
            // the screen bottom.
            float ledZ = cabCenterZ + termScreenW / 2f + 0.02f;
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.05f, ledZ, 0.01f, 0.03f, 0.03f, 255, 0, 0, 200, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.12f, ledZ, 0.01f, 0.03f, 0.03f, 255, 200, 0, 200, packedLight);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.19f, ledZ, 0.01f, 0.03f, 0.03f, 0, 255, 0, 200, packedLight);

        }
    }

}
