/*
 * Draws the submarine entity in two layers: a static body built once into a shared cached mesh,
 * and a propeller rebuilt every frame from the entity's tick count. On the first render call,
 * ensureCacheBuilt runs buildStaticBody against a capturing vertex consumer with an identity pose
 * stack, and stores the result in a static field that every renderer instance shares. Each render
 * call then rotates by yaw, scales up, draws the cached mesh and the propeller into the same
 * block-atlas buffer, and restores the pose. All geometry is made of textured quads from
 * VehicleGeometryHelper and block textures looked up through SpriteCache. The hull dimensions are
 * repeated as locals in buildStaticBody and renderDynamicParts, so the two must change together.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.SubmarineVehicleEntity;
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

import org.joml.Matrix4f;

public class SubmarineVehicleRenderer extends EntityRenderer<SubmarineVehicleEntity> {

    /**
     * Shared by every instance and built lazily; null means "not built yet". clearCache resets it,
     * and the next render rebuilds it.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    /**
     * Builds the static mesh only when none exists, so the geometry and sprite lookups happen once
     * per cache lifetime rather than every frame. The build uses a fresh pose stack, so the mesh
     * is stored in model space, and the caller's yaw and scale are applied later at draw time. A
     * fixed light value is baked in during capture, and the real packedLight is handed to
     * renderEntity when drawing.
     */
    private void ensureCacheBuilt() {
        if (cachedBody != null) return;
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        buildStaticBody(buildPs, cap, 0xF000F0);
        cachedBody = cap.buildMesh();
    }

    /**
     * Dropping the mesh forces ensureCacheBuilt to run buildStaticBody again on the next render,
     * which also repeats every getSprite lookup, so sprite UVs are refreshed only through this
     * call.
     */
    public static void clearCache() { cachedBody = null; }

    /**
     * Emits every non-moving part in a single pass. Each part is wrapped in its own push/pop so
     * its translate cannot leak into the next part. Coordinates are in model units before the 1.8
     * scale in render. X runs along the hull, and the propeller sits at the +X end. Y is up, with
     * the hull's underside at 0.2. Z is across the hull, with parts usually mirrored at -Z and +Z.
     */
    private void buildStaticBody(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_CONCRETE);
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);
        TextureAtlasSprite glassSprite = getSprite(GLASS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite greenSprite = getSprite(GREEN_CONCRETE);

        // Hull spans x from -2.75 to 2.75 with radius 0.85. Its axis sits at y = 0.85 + 0.2 = 1.05
        // and its top at 1.9, and most later offsets are derived from these three locals.
        float hullLength = 5.5f;
        float hullRadius = 0.85f;
        float halfLength = hullLength / 2.0f;

        poseStack.pushPose();
        poseStack.translate(0, hullRadius + 0.2f, 0);
        VehicleGeometryHelper.renderHullXCapped(poseStack, consumer, HULL_SEGMENTS, -halfLength, halfLength, hullRadius, HULL_ANGLE_OFFSET, yellowSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0, hullRadius + 0.2f, 0);
        // Sits at radius 0.87, 0.02 beyond the hull, over the angle range -0.4 to -0.25 radians.
        // It is inset 0.2 from each hull end, so it spans x from -2.55 to 2.55.
        renderHullStripe(poseStack, consumer, -halfLength + 0.2f, halfLength - 0.2f, hullRadius + 0.02f, -0.4f, 0.15f, darkGraySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0, hullRadius + 0.2f, 0);
        // The two tapered end sections are anchored at -halfLength and +halfLength, with mirrored
        // sign arguments, so each extends outward from its own end of the cylindrical hull.
        VehicleGeometryHelper.renderTaperedHullX(poseStack, consumer, HULL_SEGMENTS, -halfLength, hullRadius, 0.2f, -1.2f, HULL_ANGLE_OFFSET, -0.3f, yellowSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0, hullRadius + 0.2f, 0);
        VehicleGeometryHelper.renderTaperedHullX(poseStack, consumer, HULL_SEGMENTS, halfLength, hullRadius, 0.35f, 0.8f, HULL_ANGLE_OFFSET, 0.3f, yellowSprite, packedLight);
        poseStack.popPose();

        float towerX = -0.3f;
        float towerLength = 1.2f;
        float towerWidth = 0.5f;
        float towerHeight = 0.9f;
        // The tower base is 2 * 0.85 + 0.15 = 1.85, which is 0.05 below the hull top at 1.9, so
        // the tower's lower edge is sunk slightly into the hull.
        float towerBase = hullRadius * 2 + 0.15f;

        poseStack.pushPose();
        // Translated to its minimum corner: x = -0.3 - 0.6 = -0.9 and z = -0.25, so the tower
        // spans x from -0.9 to 0.3 and z from -0.25 to 0.25.
        poseStack.translate(towerX - towerLength / 2.0f, towerBase, -towerWidth / 2.0f);
        renderStreamlinedTower(poseStack, consumer, towerLength, towerHeight, towerWidth, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(towerX - towerLength / 2.0f, towerBase + 0.3f, -0.15f);
        // A thin 0.03 pane placed at the tower's -X face, x = -0.9, and 0.3 above its base.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.03f, 0.25f, 0.3f, glassSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // The translate sits 0.5 above towerBase + towerHeight (2.75) and the length argument is
        // -0.5. The same offset-and-negative-length pairing is used for the other vertical rods
        // further down, with 0.35, 0.15 and 0.4.
        poseStack.translate(towerX + 0.04f, towerBase + towerHeight + 0.5f, 0);
        VehicleGeometryHelper.renderCylinderY(poseStack, consumer, 8, 0.04f, -0.5f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(towerX - 0.06f, towerBase + towerHeight + 0.45f, -0.1f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.2f, 0.12f, 0.2f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(towerX + 0.325f, towerBase + towerHeight + 0.35f, 0);
        VehicleGeometryHelper.renderCylinderY(poseStack, consumer, 6, 0.025f, -0.35f, darkGraySprite, packedLight);
        poseStack.popPose();

        float planeY = hullRadius + 0.2f;
        float planeLength = 0.4f;
        float planeWidth = 0.6f;

        poseStack.pushPose();
        // The bow planes start 0.3 in from the -X hull end. On -Z the plane spans z from -1.35 to
        // -0.75, and on +Z from 0.75 to 1.35, so each root reaches 0.1 inside the 0.85 hull
        // radius.
        poseStack.translate(-halfLength + 0.3f, planeY, -hullRadius - planeWidth + 0.1f);
        renderDivePlane(poseStack, consumer, planeLength, planeWidth, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.3f, planeY, hullRadius - 0.1f);
        renderDivePlane(poseStack, consumer, planeLength, planeWidth, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.35f, planeY - 0.04f, -hullRadius + 0.05f);
        // Root blocks under each bow plane, 0.3 long and 0.12 deep, dropped 0.04 below the plane's
        // centre height.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, planeLength - 0.1f, 0.08f, 0.12f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength + 0.35f, planeY - 0.04f, hullRadius - 0.17f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, planeLength - 0.1f, 0.08f, 0.12f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // The stern planes are 1.2 times as long (0.48) and 0.8 times as wide (0.48) as the bow
        // planes, placed just past the +X hull end at x = 2.85.
        poseStack.translate(halfLength + 0.1f, planeY, -hullRadius - planeWidth + 0.15f);
        renderDivePlane(poseStack, consumer, planeLength * 1.2f, planeWidth * 0.8f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.1f, planeY, hullRadius - 0.1f);
        renderDivePlane(poseStack, consumer, planeLength * 1.2f, planeWidth * 0.8f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.15f, planeY - 0.04f, -hullRadius + 0.1f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, planeLength * 1.1f, 0.08f, 0.12f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.15f, planeY - 0.04f, hullRadius - 0.22f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, planeLength * 1.1f, 0.08f, 0.12f, graySprite, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(halfLength + 0.2f, planeY - 0.3f, -0.06f);
        // A vertical 0.8-tall, 0.12-thick slab behind the stern, centred on z = 0 by the -0.06
        // offset, starting 0.3 below the hull axis.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.5f, 0.8f, 0.12f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.6f, planeY, 0);
        // Two coaxial cylinders at the hull axis height, x = 3.35 and 3.5. renderDynamicParts
        // places the moving blades between them at x = 3.4.
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.08f, 0.25f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.75f, planeY, 0);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.12f, 0.2f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.8f, planeY + 0.2f, -hullRadius * 0.7f);
        // These two 0.08 cubes mirror each other: the -Z one spans z from -0.595 to -0.515, and
        // the +Z one from 0.515 to 0.595, because the +Z offset subtracts the cube's own width.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.08f, 0.08f, 0.08f, redSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.8f, planeY + 0.2f, hullRadius * 0.7f - 0.08f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.08f, 0.08f, 0.08f, greenSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.3f, planeY - 0.125f, -hullRadius * 0.4f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.075f, 0.3f, darkGraySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.3f, planeY - 0.125f, hullRadius * 0.4f - 0.075f);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.075f, 0.3f, darkGraySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.7f, 0.3f, -0.2f);
        // An orange block hanging below and beyond the -X end at y 0.3, 0.4 wide and centred on z
        // = 0 by the -0.2 offset.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.4f, 0.25f, 0.4f, orangeSprite, packedLight);
        poseStack.popPose();

        // Four deck plates on the hull top (y = 1.9), at x = -1.75, -0.65, 0.45 and 1.55, each
        // centred on z = 0 by the -0.12 offset.
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            poseStack.translate(-halfLength + 1.0f + i * 1.1f, hullRadius * 2 + 0.2f, -0.12f);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.2f, 0.06f, 0.24f, darkGraySprite, packedLight);
            poseStack.popPose();
        }

        // Three thin strips per side at the hull's mid-height, starting at x = -1.25, -0.05 and
        // 1.15. On -Z they span z from -0.87 to -0.84, and on +Z from 0.84 to 0.87, so both sit
        // just outside the 0.85 radius.
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            poseStack.translate(-halfLength + 1.5f + i * 1.2f, hullRadius + 0.2f, -hullRadius - 0.02f);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.8f, 0.03f, 0.03f, orangeSprite, packedLight);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.translate(-halfLength + 1.5f + i * 1.2f, hullRadius + 0.2f, hullRadius - 0.01f);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.8f, 0.03f, 0.03f, orangeSprite, packedLight);
            poseStack.popPose();
        }

        // Five portholes per side, 0.9 apart from x = -1.75, at the hull axis height.
        renderPortholes(poseStack, consumer, -halfLength + 1.0f, hullRadius + 0.2f, hullRadius, glassSprite, ironSprite, packedLight, 5);
        
        poseStack.pushPose();
        // Both hatches sit at y = 1.88, 0.02 below the hull top, at x = -1.25 and 1.75. The -0.15
        // z offset centres the 0.3-wide lid on z = 0.
        poseStack.translate(-halfLength + 1.5f, hullRadius * 2 + 0.18f, -0.15f);
        renderDeckHatch(poseStack, consumer, darkGraySprite, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength - 1.0f, hullRadius * 2 + 0.18f, -0.15f);
        renderDeckHatch(poseStack, consumer, darkGraySprite, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Placed behind the tower's +X end (x = 0.5), 0.1 below the nominal tower top, and beyond
        // its +Z side at z = 0.3.
        poseStack.translate(towerX + towerLength / 2.0f + 0.2f, towerBase + towerHeight - 0.1f, towerWidth / 2.0f + 0.05f);
        renderRescueBuoy(poseStack, consumer, orangeSprite, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.5f, hullRadius + 0.4f, -hullRadius + 0.1f);
        renderSubmarineAnchor(poseStack, consumer, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.5f, hullRadius + 0.2f, -hullRadius - 0.03f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.6f, 0.3f, 0.02f, darkGraySprite, packedLight);
        // The second panel is shifted by 2 * 0.85 + 0.03 = 1.73, so the pair lands at z -0.88 to
        // -0.86 and 0.85 to 0.87, just outside each side of the hull.
        poseStack.translate(0, 0, hullRadius * 2 + 0.03f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.6f, 0.3f, 0.02f, darkGraySprite, packedLight);
        poseStack.popPose();

        // Four low fittings per side near the hull's underside. Each -Z box starts at z = -0.51,
        // and the shift of 1.02 - 0.04 = 0.98 puts its +Z twin at 0.47 to 0.51.
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            poseStack.translate(-halfLength + 0.8f + i * 1.3f, 0.25f, -hullRadius * 0.6f);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.15f, 0.08f, 0.04f, darkGraySprite, packedLight);
            poseStack.translate(0, 0, hullRadius * 1.2f - 0.04f);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.15f, 0.08f, 0.04f, darkGraySprite, packedLight);
            poseStack.popPose();
        }

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.4f, 0.6f, -0.35f);
        VehicleGeometryHelper.renderCylinderZ(poseStack, consumer, 6, 0.04f, 0.7f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.5f, planeY + 0.3f, -0.04f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.08f, 0.08f, 0.08f, glassSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // The railing frame starts 0.1 inside the tower's -X edge. Post i sits at i * 0.35 + 0.015
        // along it, so post 0 at 0.015, with radius 0.015, starts flush with the rail, which runs
        // 1.0 long.
        poseStack.translate(towerX - towerLength / 2.0f + 0.1f, towerBase + towerHeight, -towerWidth / 2.0f - 0.02f);
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            poseStack.translate(i * 0.35f + 0.015f, 0.15f, 0.015f);
            VehicleGeometryHelper.renderCylinderY(poseStack, consumer, 6, 0.015f, -0.15f, ironSprite, packedLight);
            poseStack.popPose();
        }
        // Drawn after the post loop but inside the same push, so the rail uses the railing frame's
        // translate and its own y offset of 0.12 rather than a separate translate.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.12f, 0, towerLength - 0.2f, 0.025f, 0.03f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // The mirror railing on the +Z side, at z = 0.24. It differs from the -Z one only in its z
        // translate.
        poseStack.translate(towerX - towerLength / 2.0f + 0.1f, towerBase + towerHeight, towerWidth / 2.0f - 0.01f);
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            poseStack.translate(i * 0.35f + 0.015f, 0.15f, 0.015f);
            VehicleGeometryHelper.renderCylinderY(poseStack, consumer, 6, 0.015f, -0.15f, ironSprite, packedLight);
            poseStack.popPose();
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.12f, 0, towerLength - 0.2f, 0.025f, 0.03f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(towerX - 0.35f + 0.03f, towerBase + towerHeight + 0.4f, 0);
        VehicleGeometryHelper.renderCylinderY(poseStack, consumer, 6, 0.03f, -0.4f, darkGraySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(towerX - 0.35f - 0.02f, towerBase + towerHeight + 0.35f, -0.06f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.1f, 0.08f, 0.12f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.65f, hullRadius + 0.4f, -0.3f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.08f, 0.1f, 0.1f, glassSprite, packedLight);
        poseStack.translate(0, 0, 0.5f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.08f, 0.1f, 0.1f, glassSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Two horizontal bars at the stern, at y 0.55 and 1.5 (planeY - 0.5, then + 0.95). These
        // lie beyond the propeller blade reach of 1.05 ± 0.4 at x = 3.4.
        poseStack.translate(halfLength + 0.55f, planeY - 0.5f, -0.4f);
        VehicleGeometryHelper.renderCylinderZ(poseStack, consumer, 6, 0.03f, 0.8f, ironSprite, packedLight);
        poseStack.translate(0, 0.95f, 0);
        VehicleGeometryHelper.renderCylinderZ(poseStack, consumer, 6, 0.03f, 0.8f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // Fairings in front of and behind the tower. Each is 0.4 deep and centred on z = 0 by the
        // -0.2 offset, and each is 0.02 below towerBase so it meets the hull.
        poseStack.translate(towerX - towerLength / 2.0f - 0.2f, towerBase - 0.02f, -towerWidth / 2.0f + 0.05f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.25f, 0.15f, towerWidth - 0.1f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(towerX + towerLength / 2.0f, towerBase - 0.02f, -towerWidth / 2.0f + 0.05f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.3f, 0.12f, towerWidth - 0.1f, graySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(halfLength + 0.6f, hullRadius + 0.2f, 0);
        // The ring helper builds around X. A 90° roll about X keeps it facing along X at the propeller, in
        // line with the hub at halfLength + 0.6.
        poseStack.mulPose(Axis.XP.rotationDegrees(90));
        VehicleGeometryHelper.renderRing3DX(poseStack, consumer, 8, 0.33f, 0.4f, 0.12f, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.78f, planeY - 0.08f, -0.22f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.03f, 0.08f, 0.08f, darkGraySprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-halfLength - 0.78f, planeY - 0.08f, 0.14f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.03f, 0.08f, 0.08f, darkGraySprite, packedLight);
        poseStack.popPose();

        // No push/pop is needed here because the coordinates go straight into renderBox and the
        // pose is not changed. Slots are placed at x = -1.95 + i * 1.1 on both sides.
        for (int i = 0; i < 6; i++) {
            float slotX = -halfLength + 0.8f + i * 1.1f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, slotX, 0.08f, -hullRadius - 0.01f, 0.15f, 0.03f, 0.02f, darkGraySprite, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, consumer, slotX, 0.08f, hullRadius - 0.01f, 0.15f, 0.03f, 0.02f, darkGraySprite, packedLight);
        }
    }

    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    /**
     * The field named DARK_GRAY points at the black concrete texture, and GREEN_CONCRETE below
     * uses lime concrete.
     */
    private static final ResourceLocation DARK_GRAY = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation YELLOW_CONCRETE = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation ORANGE_CONCRETE = ResourceLocation.withDefaultNamespace("block/orange_concrete");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation RED_CONCRETE = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation GREEN_CONCRETE = ResourceLocation.withDefaultNamespace("block/lime_concrete");

    /**
     * Shared by the straight hull and both tapered ends, so all three use the same number of
     * facets.
     */
    private static final int HULL_SEGMENTS = 12;
    /**
     * π/12 is 15°, half of the 360 / 12 = 30° step between hull segments.
     */
    private static final float HULL_ANGLE_OFFSET = (float) (Math.PI / 12);

    public SubmarineVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(SubmarineVehicleEntity vehicle, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returns before drawing anything, including the parent's rendering, for a null or removed
        // entity.
        if (vehicle == null || vehicle.isRemoved()) return;
        super.render(vehicle, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        poseStack.pushPose();
        // The yaw is negated before rotating about Y, and the same rotation then applies to both
        // the cached mesh and the propeller.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        // The model is authored at about 1/1.8 of its drawn size: the 5.5-long hull appears 9.9
        // blocks long.
        float scale = 1.8f;
        poseStack.scale(scale, scale, scale);

        // Must run before the null check below. If building fails to produce a mesh, the body is
        // skipped but the propeller is still drawn.
        ensureCacheBuilt();
        // The cached sprites all come from the block atlas, so a single buffer of this render type
        // serves both layers.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        if (cachedBody != null) cachedBody.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        renderDynamicParts(vehicle, poseStack, consumer, packedLight);
        poseStack.popPose();
    }

    /**
     * Only the propeller moves. Its position repeats the hull numbers from buildStaticBody: propX
     * = 2.75 + 0.65 = 3.4 and propY = 1.05.
     */
    private void renderDynamicParts(SubmarineVehicleEntity vehicle, PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);
        float hullLength = 5.5f;
        float halfLength = hullLength / 2.0f;
        float hullRadius = 0.85f;
        float planeY = hullRadius + 0.2f;
        float propX = halfLength + 0.65f;
        float propY = planeY;
        // Advances 8° per tick, so one revolution takes 45 ticks. For example, tickCount 50 gives
        // 400 % 360 = 40°. partialTick is not used, so the angle changes in whole-tick steps.
        float propRotation = (vehicle.tickCount * 8.0f) % 360.0f;
        renderPropeller(poseStack, consumer, propX, propY, propRotation, darkGraySprite, packedLight);
    }

    /**
     * For each porthole p, a disk is placed at x = startX + p * 0.9 on both sides, 0.02 beyond the
     * given radius. It is rolled 90° about X, and the last disk argument is -1 on the -Z side and
     * 1 on the +Z side.
     */
    private void renderPortholes(PoseStack poseStack, VertexConsumer consumer, float startX, float y, float radius,
                                 TextureAtlasSprite glassSprite, TextureAtlasSprite frameSprite, int packedLight, int count) {
        int segments = 8;
        float r = 0.08f;
        for (int p = 0; p < count; p++) {
            float x = startX + p * 0.9f;
            poseStack.pushPose();
            poseStack.translate(x, y, -radius - 0.02f);
            poseStack.mulPose(Axis.XP.rotationDegrees(90));
            VehicleGeometryHelper.renderDisk(poseStack, consumer, segments, r, 0, glassSprite, packedLight, -1.0f);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.translate(x, y, radius + 0.02f);
            poseStack.mulPose(Axis.XP.rotationDegrees(90));
            VehicleGeometryHelper.renderDisk(poseStack, consumer, segments, r, 0, glassSprite, packedLight, 1.0f);
            poseStack.popPose();
        }
    }

    /**
     * Draws a three-part hatch relative to the caller's translate. The 0.34 rim is offset by -0.02
     * so it surrounds the 0.3 lid evenly. The lid spans y 0.05 to 0.09, and the handle sits on top
     * at y 0.09. The handle's 0.12 offset plus half its 0.06 width puts it at 0.15, the lid's
     * centre.
     */
    private void renderDeckHatch(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite hatchSprite, TextureAtlasSprite handleSprite, int packedLight) {
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.02f, 0, -0.02f, 0.34f, 0.06f, 0.34f, hatchSprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0.05f, 0, 0.3f, 0.04f, 0.3f, hatchSprite, packedLight);
        poseStack.pushPose();
        poseStack.translate(0.12f, 0.09f, 0.12f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.06f, 0.04f, 0.06f, handleSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * All three pieces are centred on the caller's origin in X and Z. The buoy box spans ±0.08 and
     * the cap spans ±0.06. The cap starts at 0.24, overlapping the buoy top at 0.25 by 0.01, and
     * the bracket rod uses the 0.15 / -0.15 pairing.
     */
    private void renderRescueBuoy(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite buoySprite, TextureAtlasSprite bracketSprite, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0, 0.15f, 0);
        VehicleGeometryHelper.renderCylinderY(poseStack, consumer, 6, 0.02f, -0.15f, bracketSprite, packedLight);
        poseStack.popPose();
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.08f, 0, -0.08f, 0.16f, 0.25f, 0.16f, buoySprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.06f, 0.24f, -0.06f, 0.12f, 0.03f, 0.12f, bracketSprite, packedLight);
    }

    /**
     * The shaft is 0.05 wide, the base -0.04 to 0.09 and the top -0.02 to 0.07, so all three are
     * centred on 0.025. The base hangs below the shaft (y -0.08 to 0), and the top overlaps the
     * shaft's upper end.
     */
    private void renderSubmarineAnchor(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, int packedLight) {
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.05f, 0.2f, 0.05f, sprite, packedLight);
        poseStack.pushPose();
        poseStack.translate(-0.04f, -0.08f, -0.04f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.13f, 0.08f, 0.13f, sprite, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-0.02f, 0.18f, -0.02f);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.09f, 0.05f, 0.09f, sprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Approximates the arc from startAngle to startAngle + angleSpan with six flat quads that run
     * the full startX to endX length. Each angle maps to y = sin(a) * radius and z = cos(a) *
     * radius. With the caller's values, a = -0.4 gives y ≈ -0.339 and z ≈ 0.801 for radius 0.87,
     * and each quad covers 0.15 / 6 = 0.025 radians.
     */
    private void renderHullStripe(PoseStack poseStack, VertexConsumer consumer, float startX, float endX, float radius, float startAngle, float angleSpan, TextureAtlasSprite sprite, int packedLight) {
        Matrix4f matrix = poseStack.last().pose();
        int stripeSegments = 6;
        for (int i = 0; i < stripeSegments; i++) {
            float angle1 = startAngle + (angleSpan / stripeSegments) * i;
            float angle2 = startAngle + (angleSpan / stripeSegments) * (i + 1);
            float y1 = (float) (Math.sin(angle1) * radius);
            float z1 = (float) (Math.cos(angle1) * radius);
            float y2 = (float) (Math.sin(angle2) * radius);
            float z2 = (float) (Math.cos(angle2) * radius);
            // The normal is the average of the two edge directions, rescaled to unit length, which
            // points through the middle of the facet. The length is zero only when the two angles
            // are opposite, and the guard avoids dividing by zero in that case.
            float ny = (float) ((Math.sin(angle1) + Math.sin(angle2)) / 2);
            float nz = (float) ((Math.cos(angle1) + Math.cos(angle2)) / 2);
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            if (len > 0) { ny /= len; nz /= len; }
            VehicleGeometryHelper.addQuad(consumer, matrix, startX, y1, z1, endX, y1, z1, endX, y2, z2, startX, y2, z2, sprite, packedLight, 0, ny, nz);
        }
    }

    /**
     * Builds a tapered box from five quads, with no bottom face. The base footprint is the full
     * length by width at y = 0. The top is inset by taperFront in X and taperTop in Z, and sits at
     * height - taperTop. With the caller's 1.2 × 0.9 × 0.5, the top spans x 0.15 to 1.05 and z 0.1
     * to 0.4 at y 0.8, not 0.9. The ends and sides are the sloped faces joining the base edges to
     * the top edges.
     */
    private void renderStreamlinedTower(PoseStack poseStack, VertexConsumer consumer, float length, float height, float width, TextureAtlasSprite sprite, int packedLight) {
        Matrix4f matrix = poseStack.last().pose();
        float taperFront = 0.15f;
        float taperTop = 0.1f;

        VehicleGeometryHelper.addQuad(consumer, matrix, 0, 0, 0, taperFront, height - taperTop, taperTop, taperFront, height - taperTop, width - taperTop, 0, 0, width, sprite, packedLight, -1, 0, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, length, 0, width, length - taperFront, height - taperTop, width - taperTop, length - taperFront, height - taperTop, taperTop, length, 0, 0, sprite, packedLight, 1, 0, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, taperFront, height - taperTop, taperTop, length - taperFront, height - taperTop, taperTop, length - taperFront, height - taperTop, width - taperTop, taperFront, height - taperTop, width - taperTop, sprite, packedLight, 0, 1, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, 0, 0, 0, length, 0, 0, length - taperFront, height - taperTop, taperTop, taperFront, height - taperTop, taperTop, sprite, packedLight, 0, 0, -1);
        VehicleGeometryHelper.addQuad(consumer, matrix, length, 0, width, 0, 0, width, taperFront, height - taperTop, width - taperTop, length - taperFront, height - taperTop, width - taperTop, sprite, packedLight, 0, 0, 1);
    }

    /**
     * Builds a closed wedge from six quads. It is thickness 0.06 (±0.03) at the root, x = 0, and
     * thins to ±0.02 at the tip, x = length, across the whole width in Z. The top and bottom
     * normals are straight up and down even though those faces slope slightly.
     */
    private void renderDivePlane(PoseStack poseStack, VertexConsumer consumer, float length, float width, TextureAtlasSprite sprite, int packedLight) {
        Matrix4f matrix = poseStack.last().pose();
        float thickness = 0.06f;
        float taperTip = 0.02f;
        VehicleGeometryHelper.addQuad(consumer, matrix, 0, thickness / 2, 0, length, taperTip, 0, length, taperTip, width, 0, thickness / 2, width, sprite, packedLight, 0, 1, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, 0, -thickness / 2, width, length, -taperTip, width, length, -taperTip, 0, 0, -thickness / 2, 0, sprite, packedLight, 0, -1, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, 0, -thickness / 2, 0, 0, thickness / 2, 0, 0, thickness / 2, width, 0, -thickness / 2, width, sprite, packedLight, -1, 0, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, length, -taperTip, width, length, taperTip, width, length, taperTip, 0, length, -taperTip, 0, sprite, packedLight, 1, 0, 0);
        VehicleGeometryHelper.addQuad(consumer, matrix, 0, thickness / 2, 0, 0, -thickness / 2, 0, length, -taperTip, 0, length, taperTip, 0, sprite, packedLight, 0, 0, -1);
        VehicleGeometryHelper.addQuad(consumer, matrix, 0, -thickness / 2, width, 0, thickness / 2, width, length, taperTip, width, length, -taperTip, width, sprite, packedLight, 0, 0, 1);
    }

    /**
     * Pushes a frame at (x, y), spins it about X by rotation, and then draws each of the five
     * blades in a further frame rotated by 72° * i. Every blade therefore shares the hub's spin
     * and stays evenly spaced.
     */
    private void renderPropeller(PoseStack poseStack, VertexConsumer consumer, float x, float y, float rotation, TextureAtlasSprite sprite, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(x, y, 0);
        poseStack.mulPose(Axis.XP.rotationDegrees(rotation));
        Matrix4f matrix = poseStack.last().pose();
        int overlay = OverlayTexture.NO_OVERLAY;
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        int bladeCount = 5;
        float bladeLength = 0.4f;
        float bladeWidth = 0.08f;
        float bladeThickness = 0.02f;

        for (int i = 0; i < bladeCount; i++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotationDegrees((360.0f / bladeCount) * i));
            matrix = poseStack.last().pose();
            // Each blade is two vertices quads written directly. The front face is at x = 0 with
            // normal +X and colour 200. The back face is at x = -0.02 with normal -X, colour 180,
            // and the vertex order reversed. The blade runs 0.4 outward along Y and 0.08 wide in
            // Z, and the whole sprite is mapped onto each face.
            consumer.addVertex(matrix, 0, 0, -bladeWidth / 2).setColor(200, 200, 200, 255).setUv(u0, v0).setOverlay(overlay).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, 0, bladeLength, -bladeWidth / 2).setColor(200, 200, 200, 255).setUv(u1, v0).setOverlay(overlay).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, 0, bladeLength, bladeWidth / 2).setColor(200, 200, 200, 255).setUv(u1, v1).setOverlay(overlay).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, 0, 0, bladeWidth / 2).setColor(200, 200, 200, 255).setUv(u0, v1).setOverlay(overlay).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, -bladeThickness, 0, bladeWidth / 2).setColor(180, 180, 180, 255).setUv(u0, v1).setOverlay(overlay).setLight(packedLight).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, -bladeThickness, bladeLength, bladeWidth / 2).setColor(180, 180, 180, 255).setUv(u1, v1).setOverlay(overlay).setLight(packedLight).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, -bladeThickness, bladeLength, -bladeWidth / 2).setColor(180, 180, 180, 255).setUv(u1, v0).setOverlay(overlay).setLight(packedLight).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, -bladeThickness, 0, -bladeWidth / 2).setColor(180, 180, 180, 255).setUv(u0, v0).setOverlay(overlay).setLight(packedLight).setNormal(-1, 0, 0);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * All texture lookups go through SpriteCache, so buildStaticBody and renderDynamicParts
     * resolve the same sprite for the same location.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) { return SpriteCache.get(texture); }

    /**
     * Returns the block atlas, the same texture used for the vertex buffer in render.
     */
    @Override
    public ResourceLocation getTextureLocation(SubmarineVehicleEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
