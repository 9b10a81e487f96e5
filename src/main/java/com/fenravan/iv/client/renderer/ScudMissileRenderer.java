/*
 * Draws a missile entity as a hull of block-atlas textured cylinders, tapered cylinders, discs,
 * boxes and flat quads laid along the X axis and centred on the entity origin. The static hull is
 * built once: ensureCacheBuilt runs the segment builders from nose to tail into a vertex capture,
 * and the resulting mesh is kept in a static field shared by every instance until clearCache
 * empties it. Each frame, render interpolates yaw and pitch, rotates the pose, blits that mesh
 * into a cutout buffer and then, only in flight phases 0 and 1, draws a translucent exhaust glow
 * that is never cached. Each segment builder finds its starting X by subtracting the lengths of
 * the segments ahead of it from the half-length offset.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ScudMissileEntity;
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
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renders the Scud missile as a 3D model built from block textures.
 *
 * Orientation:
 * - +X = direction of travel (forward, toward nose)
 * - -X = backward (engine nozzle, fins at tail)
 * - +Y = up, -Y = down
 * - +Z/-Z = left/right
 *
 * Total length: ~8.1 blocks
 */
public class ScudMissileRenderer extends EntityRenderer<ScudMissileEntity> {

    /**
     * Texture paths turned into atlas sprites by getSprite when the mesh is first built.
     * DARK_GRAY_CONCRETE names the polished deepslate texture, and that sprite is what the
     * builders receive as darkGray.
     */
    private static final ResourceLocation GREEN_CONCRETE = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation DARK_GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    // ═══ Dimensions ═══
    private static final float NOSE_LENGTH = 2.0f;
    /**
     * Radius at the front end of the first nose layer only; the other nose radii (0.12 up to 0.50)
     * are literals in renderNoseCone.
     */
    private static final float NOSE_TIP_RADIUS = 0.02f;
    private static final float BODY_RADIUS = 0.50f;
    private static final float TRANSITION_RING_RADIUS = 0.52f;
    /**
     * Besides sizing the ring, this length is subtracted when computing the start X of the body,
     * engine, nozzle and fins, so changing it shifts every segment behind the nose.
     */
    private static final float TRANSITION_RING_THICKNESS = 0.10f;
    private static final float MAIN_BODY_LENGTH = 4.0f;
    private static final float ENGINE_LENGTH = 1.5f;
    private static final float ENGINE_END_RADIUS = 0.45f;
    private static final float NOZZLE_LENGTH = 0.5f;
    private static final float NOZZLE_END_RADIUS = 0.35f;
    private static final float FIN_BASE = 0.6f;
    private static final float FIN_TIP = 0.4f;
    private static final float FIN_HEIGHT = 0.7f;
    private static final float FIN_THICKNESS = 0.04f;
    private static final float CENTERING_RING_RADIUS = 0.52f;
    /**
     * Number of sides for most round pieces; the small correction nozzles pass 8 instead.
     */
    private static final int SEGMENTS = 16;

    /**
     * 2.0 + 0.1 + 4.0 + 1.5 + 0.5 = 8.1, where 0.1 is the transition ring thickness written as a
     * literal. Half of this (4.05) becomes offsetX, which puts the nose tip at +4.05 and the
     * nozzle exit at -4.05 so the hull is centred on the entity origin. Fins and exhaust glow are
     * not included in the sum.
     */
    private static final float TOTAL_LENGTH = NOSE_LENGTH + 0.1f + MAIN_BODY_LENGTH + ENGINE_LENGTH + NOZZLE_LENGTH;

    // Cached static mesh for the body segments
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    /**
     * Because cachedBody is static, clearing it affects every renderer instance; the next call to
     * render rebuilds the mesh with freshly looked-up sprites.
     */
    public static void clearCache() {
        cachedBody = null;
    }

    public ScudMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Builds the hull only when no mesh is cached. The segment builders write into a VertexCapture
     * through a fresh identity PoseStack rather than into a live buffer, so the captured vertices
     * are in model space and the entity's pose is applied later, when the mesh is blitted.
     */
    private void ensureCacheBuilt() {
        if (cachedBody != null) return;
        TextureAtlasSprite green = getSprite(GREEN_CONCRETE);
        TextureAtlasSprite darkGray = getSprite(DARK_GRAY_CONCRETE);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        TextureAtlasSprite black = getSprite(BLACK_CONCRETE);
        TextureAtlasSprite white = getSprite(WHITE_CONCRETE);
        // 8.1 / 2 = 4.05; every segment measures back from this point toward -X.
        float offsetX = TOTAL_LENGTH / 2.0f;

        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Light is passed as 0 during capture; the real light value is passed to renderEntity each
        // frame instead.
        renderNoseCone(buildPs, cap, green, white, iron, offsetX, 0);
        renderTransitionRing(buildPs, cap, iron, offsetX, 0);
        renderMainBody(buildPs, cap, green, darkGray, iron, offsetX, 0);
        renderEngineSection(buildPs, cap, green, darkGray, iron, offsetX, 0);
        renderExhaustNozzle(buildPs, cap, darkGray, black, offsetX, 0);
        renderTailFins(buildPs, cap, darkGray, offsetX, 0);
        // Assigned only after all six segments are captured, so a non-null cachedBody always holds
        // the complete hull.
        cachedBody = cap.buildMesh();
    }

    @Override
    public void render(ScudMissileEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Nothing is drawn for a missing or removed entity, and the cache is not built on this
        // path.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        // The first call to render pays the cost of building the mesh; later calls only blit it.
        ensureCacheBuilt();
        // The NoCull render type draws faces from both sides, so the single-sided quads such as
        // the belt panel strips and fin faces stay visible from behind.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();
        // rotLerp interpolates across the 360 degree wrap: with yRotO 350, yRot 10 and partialTick
        // 0.5 it gives 360 (the same as 0), not 180 as a plain lerp would.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        // The model's nose points along +X; rotating by yaw minus 90 turns that axis to the
        // entity's heading.
        ps.mulPose(Axis.YP.rotationDegrees(yaw - 90));
        // Applied after the yaw rotation, so the pitch turns about the model's own Z axis and tips
        // the +X nose up or down; pitch is negated for this reason.
        ps.mulPose(Axis.ZP.rotationDegrees(-pitch));

        // Blit cached body mesh
        cachedBody.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Dynamic exhaust glow during flight phases 0 and 1
        int flightPhase = entity.getFlightPhase();
        // Any other flight phase shows the cold hull with no flame.
        if (flightPhase == 0 || flightPhase == 1) {
            float offsetX = TOTAL_LENGTH / 2.0f;
            // The glow goes to a separate translucent buffer because its boxes carry alpha, and it
            // is drawn inside the same pushed pose so it follows the rotated model.
            renderExhaustGlow(ps, buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)), offsetX, light);
        }

        // Restores the caller's pose so the yaw and pitch rotations do not leak into later
        // rendering.
        ps.popPose();
    }

    // ════════════════════════════════════════════
    // SEGMENT A: Nose Cone — 5 tapered layers
    // Nose tip at +X, transitions to body with radius 0.50
    // Seams at 90 deg intervals
    // ════════════════════════════════════════════
    private void renderNoseCone(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite green, TextureAtlasSprite white,
                                TextureAtlasSprite iron, float offsetX, int light) {
        // In the cached build this is 4.05, the tip of the model.
        float noseStart = offsetX;

        // Layer 1: Tip — rxStart=0.02, rxEnd=0.12, len=0.30
        ps.pushPose();
        ps.translate(noseStart, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS, NOSE_TIP_RADIUS, 0.12f, 0.30f, green, light);
        ps.popPose();

        // Layer 2: rxStart=0.12, rxEnd=0.22, len=0.35
        ps.pushPose();
        // The translate offsets are the running sum of layer lengths (0, 0.30, 0.65, 1.00, 1.40)
        // and each layer's start radius equals the previous layer's end radius, so the layers meet
        // without gaps or steps.
        ps.translate(noseStart - 0.30f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS, 0.12f, 0.22f, 0.35f, green, light);
        ps.popPose();

        // Layer 3: rxStart=0.22, rxEnd=0.33, len=0.35
        ps.pushPose();
        ps.translate(noseStart - 0.65f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS, 0.22f, 0.33f, 0.35f, green, light);
        ps.popPose();

        // Layer 4: rxStart=0.33, rxEnd=0.42, len=0.40
        ps.pushPose();
        ps.translate(noseStart - 1.00f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS, 0.33f, 0.42f, 0.40f, green, light);
        ps.popPose();

        // Layer 5: rxStart=0.42, rxEnd=0.50, len=0.60
        ps.pushPose();
        ps.translate(noseStart - 1.40f, 0, 0);
        // This layer ends 1.40 + 0.60 = 2.00 behind the tip, exactly NOSE_LENGTH, where the
        // transition ring begins.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS, 0.42f, 0.50f, 0.60f, green, light);
        ps.popPose();

        // Radome edge band
        ps.pushPose();
        // A thin white band 0.80 behind the tip, with a slightly wider annulus just behind it at
        // 0.88.
        ps.translate(noseStart - 0.80f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, 0.34f, 0.06f, white, light);
        ps.popPose();

        // Radome annular ring behind the band
        ps.pushPose();
        ps.translate(noseStart - 0.88f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, 0.35f, 0.03f, white, light);
        ps.popPose();

        // Four lengthwise seams at 90 deg intervals
        Matrix4f m = ps.last().pose();
        // Angles 0, 90, 180 and 270 degrees; each seam normal is (0, cos, sin), pointing outward
        // at that angle.
        for (int i = 0; i < 4; i++) {
            float angle = (float) (Math.PI / 2.0 * i);
            // 0.335 is a fixed radius, so each seam stays at the same distance from the axis along
            // its whole length even though the nose widens.
            float seamY = (float) (Math.cos(angle) * 0.335f);
            float seamZ = (float) (Math.sin(angle) * 0.335f);
            float seamNY = (float) Math.cos(angle);
            float seamNZ = (float) Math.sin(angle);

            // Each seam is a strip 0.01 tall in Y, running from 0.50 to 1.80 behind the tip. It is
            // added straight through the current matrix, not through a pushed pose.
            VehicleGeometryHelper.addQuad(vc, m,
                    noseStart - 0.50f, seamY - 0.005f, seamZ,
                    noseStart - 1.80f, seamY - 0.005f, seamZ,
                    noseStart - 1.80f, seamY + 0.005f, seamZ,
                    noseStart - 0.50f, seamY + 0.005f, seamZ,
                    iron, light, 0, seamNY, seamNZ);
        }
    }

    // ════════════════════════════════════════════
    // SEGMENT A2: Transition ring (nose-to-body)
    // ════════════════════════════════════════════
    private void renderTransitionRing(PoseStack ps, VertexConsumer vc,
                                      TextureAtlasSprite iron, float offsetX, int light) {
        // Hull cylinder: len=0.10 at rx=0.52
        float ringX = offsetX - NOSE_LENGTH;
        ps.pushPose();
        // ringX = 4.05 - 2.0 = 2.05, right where the last nose layer ends.
        ps.translate(ringX, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, TRANSITION_RING_RADIUS, TRANSITION_RING_THICKNESS, iron, light);
        ps.popPose();

        // Front lip at rx=0.53
        ps.pushPose();
        ps.translate(ringX, 0, 0);
        // The lips are 0.01 wider than the ring and 0.02 long, giving raised edges at each end of
        // the band.
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, TRANSITION_RING_RADIUS + 0.01f, 0.02f, iron, light);
        ps.popPose();

        // Rear lip at rx=0.53
        ps.pushPose();
        ps.translate(ringX - TRANSITION_RING_THICKNESS + 0.02f, 0, 0);
        // Starting 0.10 - 0.02 = 0.08 behind ringX makes this 0.02-long lip finish flush with the
        // rear edge of the ring.
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, TRANSITION_RING_RADIUS + 0.01f, 0.02f, iron, light);
        ps.popPose();
    }

    // ════════════════════════════════════════════
    // SEGMENT B: Main Body — cylinder with structural rings,
    // belt panels, side box and top port plate
    // ════════════════════════════════════════════
    private void renderMainBody(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite green, TextureAtlasSprite darkGray,
                                TextureAtlasSprite iron, float offsetX, int light) {
        // bodyStart = 4.05 - 2.0 - 0.1 = 1.95, and the 4.0-long hull ends at -2.05.
        float bodyStart = offsetX - NOSE_LENGTH - TRANSITION_RING_THICKNESS;

        // Hull cylinder: len=4.0 at rx=BODY_RADIUS
        ps.pushPose();
        ps.translate(bodyStart, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, BODY_RADIUS, MAIN_BODY_LENGTH, green, light);
        ps.popPose();

        // Structural rings: len=0.06 at rx=BODY_RADIUS+0.02
        // Position 1 at 1/3 of body
        float ring1X = bodyStart - 1.32f;
        ps.pushPose();
        // Rings at 1.32 and 2.64 behind bodyStart sit close to a third and two thirds of the 4.0
        // body, and stand 0.02 proud of the hull.
        ps.translate(ring1X, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, BODY_RADIUS + 0.02f, 0.06f, iron, light);
        ps.popPose();

        // Position 2 at 2/3 of body
        float ring2X = bodyStart - 2.64f;
        ps.pushPose();
        ps.translate(ring2X, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, BODY_RADIUS + 0.02f, 0.06f, iron, light);
        ps.popPose();

        // Upper belt panel at y=0.505
        Matrix4f m = ps.last().pose();
        // 0.505 is 0.005 above the hull radius of 0.50, which keeps the flat panel from sharing a
        // surface with the cylinder.
        float panelY = 0.505f;
        float panel1StartX = bodyStart - 0.80f;
        float panel1EndX = bodyStart - 2.00f;
        float panelHalfWidth = 0.25f;
        // Each panel is drawn as an outline of four 0.015-wide strips: two running lengthwise at z
        // = ±0.25 and two crossing the ends, all facing up. The panel interior is not filled.
        VehicleGeometryHelper.addQuad(vc, m, panel1StartX, panelY, -panelHalfWidth,
                panel1EndX, panelY, -panelHalfWidth,
                panel1EndX, panelY, -panelHalfWidth + 0.015f,
                panel1StartX, panelY, -panelHalfWidth + 0.015f,
                darkGray, light, 0, 1, 0);
        VehicleGeometryHelper.addQuad(vc, m, panel1StartX, panelY, panelHalfWidth - 0.015f,
                panel1EndX, panelY, panelHalfWidth - 0.015f,
                panel1EndX, panelY, panelHalfWidth,
                panel1StartX, panelY, panelHalfWidth,
                darkGray, light, 0, 1, 0);
        VehicleGeometryHelper.addQuad(vc, m, panel1StartX, panelY, -panelHalfWidth,
                panel1StartX, panelY, panelHalfWidth,
                panel1StartX + 0.015f, panelY, panelHalfWidth,
                panel1StartX + 0.015f, panelY, -panelHalfWidth,
                darkGray, light, 0, 1, 0);
        VehicleGeometryHelper.addQuad(vc, m, panel1EndX - 0.015f, panelY, -panelHalfWidth,
                panel1EndX - 0.015f, panelY, panelHalfWidth,
                panel1EndX, panelY, panelHalfWidth,
                panel1EndX, panelY, -panelHalfWidth,
                darkGray, light, 0, 1, 0);

        // Lower belt panel at y=-0.505
        float panel2Y = -0.505f;
        float panel2StartX = bodyStart - 1.50f;
        float panel2EndX = bodyStart - 3.00f;
        // The same outline mirrored below the hull, 1.50 to 3.00 behind bodyStart, with normals
        // facing down.
        VehicleGeometryHelper.addQuad(vc, m, panel2StartX, panel2Y, -panelHalfWidth,
                panel2EndX, panel2Y, -panelHalfWidth,
                panel2EndX, panel2Y, -panelHalfWidth + 0.015f,
                panel2StartX, panel2Y, -panelHalfWidth + 0.015f,
                darkGray, light, 0, -1, 0);
        VehicleGeometryHelper.addQuad(vc, m, panel2StartX, panel2Y, panelHalfWidth - 0.015f,
                panel2EndX, panel2Y, panelHalfWidth - 0.015f,
                panel2EndX, panel2Y, panelHalfWidth,
                panel2StartX, panel2Y, panelHalfWidth,
                darkGray, light, 0, -1, 0);
        VehicleGeometryHelper.addQuad(vc, m, panel2StartX, panel2Y, -panelHalfWidth,
                panel2StartX, panel2Y, panelHalfWidth,
                panel2StartX + 0.015f, panel2Y, panelHalfWidth,
                panel2StartX + 0.015f, panel2Y, -panelHalfWidth,
                darkGray, light, 0, -1, 0);
        VehicleGeometryHelper.addQuad(vc, m, panel2EndX - 0.015f, panel2Y, -panelHalfWidth,
                panel2EndX - 0.015f, panel2Y, panelHalfWidth,
                panel2EndX, panel2Y, panelHalfWidth,
                panel2EndX, panel2Y, -panelHalfWidth,
                darkGray, light, 0, -1, 0);

        // Side equipment box on +Z
        VehicleGeometryHelper.renderBox(ps, vc, bodyStart - 1.00f, -0.08f, 0.51f,
                0.15f, 0.16f, 0.06f, iron, light);

        // Port plate on top
        VehicleGeometryHelper.renderBox(ps, vc, bodyStart - 2.80f, 0.505f, -0.10f,
                0.20f, 0.005f, 0.20f, darkGray, light);
    }

    // ════════════════════════════════════════════
    // SEGMENT C: Engine Section — tapered
    // Side correction nozzles, conduit along the top
    // ════════════════════════════════════════════
    private void renderEngineSection(PoseStack ps, VertexConsumer vc,
                                     TextureAtlasSprite green, TextureAtlasSprite darkGray,
                                     TextureAtlasSprite iron, float offsetX, int light) {
        // engineStart = 1.95 - 4.0 = -2.05, where the main body ends; the section runs 1.5 back to
        // -3.55.
        float engineStart = offsetX - NOSE_LENGTH - TRANSITION_RING_THICKNESS - MAIN_BODY_LENGTH;

        // Hull tapered cylinder: rxStart=0.50, rxEnd=0.45, len=1.50
        ps.pushPose();
        ps.translate(engineStart, 0, 0);
        // Starts at the body radius so the join with the main body has no step, then narrows to
        // 0.45.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                BODY_RADIUS, ENGINE_END_RADIUS, ENGINE_LENGTH, green, light);
        ps.popPose();

        // Structural ring at engine section start
        ps.pushPose();
        ps.translate(engineStart, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, BODY_RADIUS + 0.02f, 0.06f, iron, light);
        ps.popPose();

        // Structural ring at midpoint
        float midEngineX = engineStart - ENGINE_LENGTH * 0.5f;
        // Halfway between 0.50 and 0.45 gives 0.475, the hull radius at the middle of the tapered
        // section.
        float midRadius = Mth.lerp(0.5f, BODY_RADIUS, ENGINE_END_RADIUS);
        ps.pushPose();
        ps.translate(midEngineX, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, midRadius + 0.015f, 0.04f, iron, light);
        ps.popPose();

        // Correction nozzles on both sides, with mounting blocks
        float nozzleY = 0;
        // 0.475 + 0.02 = 0.495, just outside the hull at the nozzle position.
        float nozzleZ = midRadius + 0.02f;
        float corrNozzleX = engineStart - 1.05f;
        ps.pushPose();
        ps.translate(corrNozzleX, nozzleY, nozzleZ);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04f, 0.12f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        // The -Z nozzle is moved a further 0.12, its own length, so that both nozzles, if built
        // the same way, sit at the same distance from the hull on opposite sides.
        ps.translate(corrNozzleX, nozzleY, -nozzleZ - 0.12f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04f, 0.12f, darkGray, light);
        ps.popPose();
        // Small iron blocks 0.06 × 0.06 × 0.03 next to each correction nozzle.
        VehicleGeometryHelper.renderBox(ps, vc, corrNozzleX - 0.03f, nozzleY - 0.03f,
                nozzleZ - 0.01f, 0.06f, 0.06f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, corrNozzleX - 0.03f, nozzleY - 0.03f,
                -nozzleZ - 0.12f + 0.01f - 0.03f, 0.06f, 0.06f, 0.03f, iron, light);

        // Conduit along the engine section: w=0.03, h=0.03
        float conduitRadius = midRadius - 0.05f;
        // The conduit's Y is midRadius - 0.05 = 0.425. It is centred on z = 0 with a width of
        // 0.03.
        VehicleGeometryHelper.renderBox(ps, vc, engineStart - 0.1f, conduitRadius, -0.015f,
                1.3f, 0.03f, 0.03f, darkGray, light);
    }

    // ════════════════════════════════════════════
    // SEGMENT D: Exhaust Nozzle
    // ════════════════════════════════════════════
    private void renderExhaustNozzle(PoseStack ps, VertexConsumer vc,
                                     TextureAtlasSprite darkGray, TextureAtlasSprite black, float offsetX, int light) {
        // Despite its name, this value is where the engine section ends: 1.95 - 4.0 - 1.5 = -3.55,
        // the start of the nozzle.
        float engineStart = offsetX - NOSE_LENGTH - TRANSITION_RING_THICKNESS -
                MAIN_BODY_LENGTH - ENGINE_LENGTH;
        float nozzleStart = engineStart;

        // Disc at entry of nozzle
        ps.pushPose();
        ps.translate(nozzleStart + 0.02f, 0, 0);
        // An entry disc set 0.02 forward of the nozzle start, using the arguments 0.44 and 0.15.
        // The entry disc passes true and the exit disc passes false as the last argument.
        VehicleGeometryHelper.renderDiscX(ps, vc, SEGMENTS, ENGINE_END_RADIUS - 0.01f, 0.15f, darkGray, light, true);
        ps.popPose();

        // Main nozzle tapered cylinder: rxStart=0.45, rxEnd=0.32, len=0.50
        ps.pushPose();
        ps.translate(nozzleStart, 0, 0);
        // Narrows from 0.45 to 0.32 over 0.5, ending at -3.55 - 0.5 = -4.05, the rear end of the
        // model.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                ENGINE_END_RADIUS, 0.32f, NOZZLE_LENGTH, darkGray, light);
        ps.popPose();

        // Inner throat: rxStart=0.15, rxEnd=0.10, len=0.45
        ps.pushPose();
        ps.translate(nozzleStart, 0, 0);
        // A narrower black cone inside the main nozzle, 0.05 shorter than it.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                0.15f, 0.10f, 0.45f, black, light);
        ps.popPose();

        // Exit disc
        float nozzleEnd = nozzleStart - NOZZLE_LENGTH;
        ps.pushPose();
        ps.translate(nozzleEnd, 0, 0);
        // Its radius of 0.32 matches the nozzle cone's end radius.
        VehicleGeometryHelper.renderDiscX(ps, vc, SEGMENTS, 0.32f, 0.1f, darkGray, light, false);
        ps.popPose();

        // Lip ring at nozzle exit
        ps.pushPose();
        ps.translate(nozzleEnd + 0.02f, 0, 0);
        // A 0.03-long lip set 0.01 wider than the exit.
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS, 0.33f, 0.03f, darkGray, light);
        ps.popPose();
    }

    // ════════════════════════════════════════════
    // SEGMENT E: Tail Fins — 4 trapezoidal fins at 90 deg intervals
    // ════════════════════════════════════════════
    private void renderTailFins(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite darkGray, float offsetX, int light) {
        float engineStart = offsetX - NOSE_LENGTH - TRANSITION_RING_THICKNESS - MAIN_BODY_LENGTH - ENGINE_LENGTH;
        // engineStart here is again the engine's end at -3.55, so fins lead from -3.35 and overlap
        // the last part of the engine section.
        float finStart = engineStart + 0.20f;

        for (int i = 0; i < 4; i++) {
            float angle = i * 90.0f;
            ps.pushPose();
            // Rotating about the missile's long axis lets one fin shape, built in the +Y
            // direction, be reused at 0, 90, 180 and 270 degrees.
            ps.mulPose(Axis.XP.rotationDegrees(angle));
            renderSingleFin(ps, vc, darkGray, finStart, light);
            ps.popPose();
        }
    }

    /**
     * Single tail fin (trapezoidal).
     */
    private void renderSingleFin(PoseStack ps, VertexConsumer vc,
                                 TextureAtlasSprite darkGray, float finBaseX, int light) {
        // Read after the caller's rotation, so the quads below are laid out around this fin's
        // angle.
        Matrix4f m = ps.last().pose();
        // innerR = 0.45 - 0.02 = 0.43, just inside the engine's end radius so the fin root sits in
        // the hull; outerR = 0.43 + 0.7 = 1.13.
        float innerR = ENGINE_END_RADIUS - 0.02f;
        float outerR = innerR + FIN_HEIGHT;
        float halfThick = FIN_THICKNESS / 2;

        float leadX = finBaseX;
        // Root chord 0.6 and tip chord 0.4 share the leading edge, so the rear edge slants forward
        // from -3.95 at the root to -3.75 at the tip.
        float trailBase = leadX - FIN_BASE;
        float trailTip = leadX - FIN_TIP;

        // The +Z side face, a trapezoid with corners at the leading root, rear root, rear tip and
        // leading tip.
        VehicleGeometryHelper.addQuad(vc, m,
                leadX, innerR, halfThick,
                trailBase, innerR, halfThick,
                trailTip, outerR, halfThick,
                leadX, outerR, halfThick,
                darkGray, light, 0, 0, 1);

        // The -Z side face lists the same corners in reverse order, so it winds the other way to
        // match its opposite normal.
        VehicleGeometryHelper.addQuad(vc, m,
                leadX, outerR, -halfThick,
                trailTip, outerR, -halfThick,
                trailBase, innerR, -halfThick,
                leadX, innerR, -halfThick,
                darkGray, light, 0, 0, -1);

        // The leading edge is a flat strip facing +X, the direction of travel.
        VehicleGeometryHelper.addQuad(vc, m,
                leadX, innerR, -halfThick,
                leadX, innerR, halfThick,
                leadX, outerR, halfThick,
                leadX, outerR, -halfThick,
                darkGray, light, 1, 0, 0);

        // The slanted rear edge; its normal points back and outward to follow the slope from
        // trailBase to trailTip.
        VehicleGeometryHelper.addQuad(vc, m,
                trailBase, innerR, halfThick,
                trailBase, innerR, -halfThick,
                trailTip, outerR, -halfThick,
                trailTip, outerR, halfThick,
                darkGray, light, -0.7f, 0.7f, 0);

        // The flat outer edge at outerR, as long as the 0.4 tip chord.
        VehicleGeometryHelper.addQuad(vc, m,
                leadX, outerR, -halfThick,
                leadX, outerR, halfThick,
                trailTip, outerR, halfThick,
                trailTip, outerR, -halfThick,
                darkGray, light, 0, 1, 0);

        // The root face at innerR, facing the missile axis.
        VehicleGeometryHelper.addQuad(vc, m,
                trailBase, innerR, -halfThick,
                trailBase, innerR, halfThick,
                leadX, innerR, halfThick,
                leadX, innerR, -halfThick,
                darkGray, light, 0, -1, 0);

        // Fin leading-edge actuator
        float actLen = 0.060000002f;
        float actH = 0.04f;
        float actW = 0.049999997f;
        // A box of 0.06 × 0.04 × 0.05 that ends at leadX and runs from z = -0.025 to +0.025,
        // wrapping the 0.04-thick fin near its leading root.
        VehicleGeometryHelper.renderBox(ps, vc, leadX - actLen, innerR - 0.01f, -halfThick - 0.005f,
                actLen, actH, actW, darkGray, light);
    }

    // ════════════════════════════════════════════
    // EXHAUST GLOW — dynamic flame behind the nozzle
    // ════════════════════════════════════════════
    private void renderExhaustGlow(PoseStack ps, VertexConsumer vc, float offsetX, int light) {
        // tailX = 4.05 - 8.1 - 0.10 = -4.15, 0.10 behind the nozzle exit. From there, going back:
        // a 0.8-long orange flame, a brighter 0.5-long core, a 1.2-long faint trail (alpha 60) and
        // a thin 0.1-long glow filling the gap up to the exit. All are centred on the axis and
        // overlap, so their translucent colours add up.
        float tailX = offsetX - TOTAL_LENGTH - 0.10f;

        // Flame body
        VehicleGeometryHelper.renderGlowBox(ps, vc, tailX - 0.8f, -0.15f, -0.15f,
                0.8f, 0.3f, 0.3f, 255, 160, 40, 180, light);
        // Hot core
        VehicleGeometryHelper.renderGlowBox(ps, vc, tailX - 0.5f, -0.08f, -0.08f,
                0.5f, 0.16f, 0.16f, 255, 240, 120, 220, light);
        // Glow at nozzle exit
        VehicleGeometryHelper.renderGlowBox(ps, vc, tailX, -0.24499999f, -0.24499999f,
                0.1f, 0.48999998f, 0.48999998f, 255, 200, 80, 150, light);
        // Flame trail
        VehicleGeometryHelper.renderGlowBox(ps, vc, tailX - 1.2f, -0.25f, -0.25f,
                1.2f, 0.5f, 0.5f, 255, 120, 20, 60, light);
    }

    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Every sprite lookup goes through SpriteCache. It happens only while the mesh is being
        // built, not on each frame.
        return SpriteCache.get(texture);
    }

    @Override
    public ResourceLocation getTextureLocation(ScudMissileEntity entity) {
        // Returns the block atlas because every sprite and both render types used here come from
        // it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
