/*
 * Draws a towed missile emplacement entity entirely from boxes, cylinders and rings built by
 * VehicleGeometryHelper, with every part textured from the block atlas. Parts that never change
 * (platform, legs, hitch, swivel and tilted launcher, cable runs) are captured once into a static
 * mesh by ensureCacheBuilt and replayed on each frame. The radar, control panel and status lights
 * are drawn fresh each frame, because they read the entity's active flag, ammo count, cooldown and
 * interpolated radar angle. All geometry uses one model frame: the platform's top surface is y =
 * 0, it is centred on x and z, and its length runs along X. render lifts and turns that frame, and
 * clearCache forces the mesh to be rebuilt on the next frame.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.world.entity.StarDomeEntity;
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

/**
 * Detailed Renderer for Star Dome Emplacement.
 *
 * A mobile missile platform with a launcher tilted 40° around the Z axis on a
 * swivel base, a rotating radar plate on a mast, four support legs, a tow hitch,
 * a control panel, cable runs and a status beacon.
 *
 * The static structure is baked once into a cached mesh; the radar, control
 * panel and indicators are drawn every frame since they depend on entity state.
 */
public class StarDomeRenderer extends EntityRenderer<StarDomeEntity> {

    // Textures (uniform with in-game blocks)
    private static final ResourceLocation IRON_LOC = WeaponPalette.loc("block/netherite_block");
    /**
     * Each location is resolved to an atlas sprite only through getSprite. The baked structure
     * looks its sprites up only while cachedStructure is null, so a change here reaches the static
     * parts only after clearCache, while the per-frame parts pick it up at once.
     */
    private static final ResourceLocation GRAY_LOC = WeaponPalette.loc("block/blackstone");
    private static final ResourceLocation DARK_GRAY_LOC = WeaponPalette.loc("block/polished_blackstone");
    private static final ResourceLocation BLACK_LOC = WeaponPalette.loc("block/obsidian");
    private static final ResourceLocation GREEN_LOC = WeaponPalette.loc("block/nether_bricks");
    private static final ResourceLocation RED_LOC = WeaponPalette.loc("block/magma");
    private static final ResourceLocation YELLOW_LOC = WeaponPalette.loc("block/shroomlight");
    private static final ResourceLocation TINTED_GLASS_LOC = WeaponPalette.loc("block/tinted_glass");
    private static final ResourceLocation COPPER_LOC = WeaponPalette.loc("block/gold_block");

    // Geometry dimensions — industrial heavy weapon platform
    private static final float PLATFORM_LENGTH = 6.0f;   // Long flatbed
    /**
     * With these sizes halfLen is 3 and halfWid is 2, so the plate spans x -3..3, z -2..2 and y
     * -0.3..0. Most other parts are placed as offsets from these half-sizes.
     */
    private static final float PLATFORM_WIDTH = 4.0f;    // Wide base
    private static final float PLATFORM_HEIGHT = 0.3f;   // Thick steel plate

    /**
     * Only the launcher's top deck and bottom plate read these three constants. The launch box and
     * its front panels use literal sizes of about the same extent, so changing these alone does
     * not resize the box.
     */
    private static final float LAUNCHER_WIDTH = 2.0f;
    private static final float LAUNCHER_HEIGHT = 2.0f;
    private static final float LAUNCHER_DEPTH = 3.0f;
    /**
     * This is applied as a positive rotation about +Z at the swivel pivot, so the launcher's front
     * (+X) face tips upward by this many degrees.
     */
    private static final float LAUNCHER_TILT = 40.0f;
    /**
     * This is the inner radius of the port ring and the radius of the black opening. The ring's
     * outer radius is 0.8, so the ring is 0.18 wide, and the guide rails at radius 0.57 sit just
     * inside the opening.
     */
    private static final float PORT_RADIUS = 0.62f;
    private static final float RADAR_MAST_HEIGHT = 2.0f;
    private static final float RADAR_PLATE_SIZE = 1.5f;
    private static final float RADAR_PLATE_THICKNESS = 0.2f;

    private static final int SEGMENTS = 16;
    /**
     * The footpads are placed at the literal y = -1.15, so lifting the model by this amount brings
     * the footpads to the entity's origin height. The footpad y and this offset must change
     * together.
     */
    public static final float Y_GROUND_OFFSET = 1.15f;

    /**
     * This field is static, so one baked mesh is shared by every instance of this renderer and by
     * every entity it draws. It is null until the first render call and again after clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedStructure;

    /**
     * This only drops the reference; the next render call rebuilds the mesh through
     * ensureCacheBuilt, using the sprites current at that time.
     */
    public static void clearCache() {
        cachedStructure = null;
    }

    public StarDomeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The static parts are drawn into a VertexCapture instead of a real buffer, using a fresh
     * PoseStack, so the captured vertices are in model space. render later replays them under the
     * frame's pose. The light argument is 0 here because render passes the real packed light to
     * renderEntity at draw time.
     */
    private void ensureCacheBuilt() {
        if (cachedStructure != null) return;
        var iron = getSprite(IRON_LOC);
        var gray = getSprite(GRAY_LOC);
        var darkGray = getSprite(DARK_GRAY_LOC);
        var black = getSprite(BLACK_LOC);
        var copper = getSprite(COPPER_LOC);

        float halfLen = PLATFORM_LENGTH / 2.0f;
        float halfWid = PLATFORM_WIDTH / 2.0f;

        var buildPs = new PoseStack();
        var cap = new CachedMeshRenderer.VertexCapture();
        // The half-sizes are computed here the same way as in render, so the baked and per-frame
        // parts line up on the same platform.
        renderPlatform(buildPs, cap, iron, gray, darkGray, copper, halfLen, halfWid, 0);
        renderSupportLegs(buildPs, cap, iron, darkGray, copper, halfLen, halfWid, 0);
        renderTowHitch(buildPs, cap, iron, darkGray, halfLen, halfWid, 0);
        renderSwivelAndLauncher(buildPs, cap, iron, gray, darkGray, black, copper, halfLen, halfWid, 0);
        renderCableRuns(buildPs, cap, black, copper, halfLen, halfWid, 0);
        cachedStructure = cap.buildMesh();
    }

    @Override
    public void render(StarDomeEntity entity, float entityYaw, float partialTick,
                      PoseStack ps, MultiBufferSource buffer, int light) {
        // A removed or null entity returns before anything is drawn, so super.render (for example
        // a name tag) is skipped as well.
        if (entity == null || entity.isRemoved()) return;

        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        // This must run before cachedStructure is used below; on the first frame, or after
        // clearCache, it performs the one-time build.
        ensureCacheBuilt();

        // Every part shares this single cutout, no-cull buffer on the block atlas, since all
        // sprites come from block textures. Without culling, faces stay visible from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        var iron = getSprite(IRON_LOC);
        var gray = getSprite(GRAY_LOC);
        var darkGray = getSprite(DARK_GRAY_LOC);
        var black = getSprite(BLACK_LOC);
        var green = getSprite(GREEN_LOC);
        var red = getSprite(RED_LOC);
        var yellow = getSprite(YELLOW_LOC);
        var glass = getSprite(TINTED_GLASS_LOC);
        var copper = getSprite(COPPER_LOC);

        boolean active = entity.isActive();
        int ammo = entity.getAmmoCount();
        int cooldown = entity.getCooldown();
        // The radar angle is interpolated between the previous and current tick values so the spin
        // is smooth between ticks. For example, prev 10, current 20 and partialTick 0.5 give 15
        // degrees.
        float radarRot = Mth.lerp(partialTick, entity.prevRadarRotation, entity.getRadarRotation());

        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // The translate comes first, so the yaw turns the whole model about the vertical axis
        // through the platform's centre. The yaw is interpolated from yRotO to the current value
        // and negated before being applied about +Y.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));

        float halfLen = PLATFORM_LENGTH / 2.0f;
        float halfWid = PLATFORM_WIDTH / 2.0f;

        // The static mesh is replayed under the same lifted and rotated pose as the live parts, so
        // all of them move together.
        cachedStructure.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // The live parts are drawn after the static mesh and inside the same pushed pose. Their
        // positions repeat the model-space offsets that the baked parts use.
        renderRadarUnit(ps, vc, iron, gray, darkGray, glass, copper, active, radarRot, halfLen, halfWid, light);
        renderControlPanel(ps, vc, iron, darkGray, black, green, red, yellow, active, ammo, cooldown,
            halfLen, halfWid, light);
        renderStatusIndicators(ps, vc, active, ammo, cooldown, halfLen, halfWid, light);

        // Popping here restores the caller's pose, undoing both the lift and the yaw.
        ps.popPose();
    }

    /**
     * Main platform — thick steel flatbed with edge beams, underside strips,
     * floor panel lines, corner mooring points, and leaf spring blocks.
     */
    private void renderPlatform(PoseStack ps, VertexConsumer vc,
                               TextureAtlasSprite iron, TextureAtlasSprite gray,
                               TextureAtlasSprite darkGray, TextureAtlasSprite copper,
                               float halfLen, float halfWid, int light) {
        // Main plate — full surface
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, -PLATFORM_HEIGHT, -halfWid,
            PLATFORM_LENGTH, PLATFORM_HEIGHT, PLATFORM_WIDTH, iron, light);

        // Edge reinforcement strips (under the plate, along both long edges)
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, -0.35f, -halfWid,
            PLATFORM_LENGTH, 0.05f, 0.15f, iron, light);
        // The second strip starts 0.15 in from the far edge so that, with its 0.15 depth, it ends
        // exactly at z = halfWid.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, -0.35f, halfWid - 0.15f,
            PLATFORM_LENGTH, 0.05f, 0.15f, iron, light);

        // Cross strips under the plate
        for (int i = 0; i < 5; i++) {
            // The five strips are spread evenly between x = -halfLen + 0.5 and halfLen - 0.5. With
            // length 6 they sit at -2.5, -1.25, 0, 1.25 and 2.5, and the last one ends at 2.62,
            // inside the plate.
            float x = -halfLen + 0.5f + i * (PLATFORM_LENGTH - 1.0f) / 4.0f;
            VehicleGeometryHelper.renderBox(ps, vc, x, -0.35f, -halfWid + 0.15f,
                0.12f, 0.05f, PLATFORM_WIDTH - 0.3f, iron, light);
        }

        // Heavy edge beams (perimeter)
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, 0, -halfWid,
            0.08f, 0.08f, PLATFORM_WIDTH, gray, light);
        // The beams start at y = 0, so they sit on top of the plate, forming a 0.08-tall rim
        // around all four edges.
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.08f, 0, -halfWid,
            0.08f, 0.08f, PLATFORM_WIDTH, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, 0, -halfWid,
            PLATFORM_LENGTH, 0.08f, 0.08f, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, 0, halfWid - 0.08f,
            PLATFORM_LENGTH, 0.08f, 0.08f, gray, light);

        // Decorative floor panel lines
        for (int i = 0; i < 3; i++) {
            // The panel lines start 2 apart, at x = -2.7, -0.7 and 1.3, and each is 1.0 long. The
            // fixed 2.0 step does not scale with PLATFORM_LENGTH.
            float x = -halfLen + 0.3f + i * 2.0f;
            VehicleGeometryHelper.renderBox(ps, vc, x, 0.001f, -halfWid + 0.3f,
                1.0f, 0.005f, PLATFORM_WIDTH - 0.6f, darkGray, light);
        }

        // Mooring/anchor points (4 corners)
        float[][] corners = {
            {-halfLen + 0.2f, -halfWid + 0.2f},
            {-halfLen + 0.2f, halfWid - 0.3f},
            {halfLen - 0.3f, -halfWid + 0.2f},
            {halfLen - 0.3f, halfWid - 0.3f}
        };
        // Each mooring post is drawn by translating to its corner and popping afterwards, so the
        // next corner starts again from the platform frame.
        for (float[] corner : corners) {
            ps.pushPose();
            ps.translate(corner[0], 0, corner[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.06f, iron, light);
            ps.popPose();
        }

        // Heavy-duty leaf spring suspension details (front and rear ends)
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.5f, -PLATFORM_HEIGHT - 0.2f, -halfWid * 0.4f,
            0.15f, 0.2f, halfWid * 0.8f, darkGray, light);
        // Placing this block at halfLen - 0.65 with a 0.15 width makes it end at halfLen - 0.5,
        // mirroring the front block that starts at -halfLen + 0.5. Both blocks span z -0.8..0.8
        // when halfWid is 2.
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.65f, -PLATFORM_HEIGHT - 0.2f, -halfWid * 0.4f,
            0.15f, 0.2f, halfWid * 0.8f, darkGray, light);
    }

    /**
     * Support legs — four stabilizer legs with telescoping
     * jacks, copper hydraulic lines, and wide footpads.
     */
    private void renderSupportLegs(PoseStack ps, VertexConsumer vc,
                                  TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                  TextureAtlasSprite copper,
                                  float halfLen, float halfWid, int light) {
        // Four legs, one near each corner
        float[][] legPositions = {
            {-halfLen + 0.3f, -halfWid + 0.1f},    // Front-left
            {-halfLen + 0.3f, halfWid - 0.3f},     // Front-right
            {halfLen - 0.5f, -halfWid + 0.1f},     // Rear-left
            {halfLen - 0.5f, halfWid - 0.3f}       // Rear-right
        };

        // Each leg is centred 0.1 in from its listed position. The main cylinder is placed at y =
        // -0.8 and the copper jack at y = -1.1, both derived from PLATFORM_HEIGHT, while the
        // footpads use the literal y = -1.15.
        for (float[] pos : legPositions) {
            // Leg main cylinder
            ps.pushPose();
            // -PLATFORM_HEIGHT - 0.5 is -0.8, and 0.5 is also the cylinder's height argument, so
            // the leg's placement follows PLATFORM_HEIGHT.
            ps.translate(pos[0] + 0.1f, -PLATFORM_HEIGHT - 0.5f, pos[1] + 0.1f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.08f, 0.5f, iron, light);
            ps.popPose();

            // Inner telescoping jack
            ps.pushPose();
            ps.translate(pos[0] + 0.1f, -PLATFORM_HEIGHT - 0.8f, pos[1] + 0.1f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.3f, copper, light);
            ps.popPose();

            // Wide footpad
            VehicleGeometryHelper.renderBox(ps, vc, pos[0] - 0.2f, -1.15f, pos[1] - 0.1f,
                0.6f, 0.04f, 0.4f, iron, light);
            // Footpad cross bracing
            VehicleGeometryHelper.renderBox(ps, vc, pos[0] - 0.15f, -1.15f, pos[1] + 0.05f,
                0.5f, 0.06f, 0.1f, darkGray, light);
            // The two darker bars cross the footpad at right angles, one along X and one along Z,
            // both based on the leg's position.
            VehicleGeometryHelper.renderBox(ps, vc, pos[0] + 0.05f, -1.15f, pos[1] - 0.05f,
                0.1f, 0.06f, 0.3f, darkGray, light);

            // Hydraulic lines
            VehicleGeometryHelper.renderBox(ps, vc, pos[0] + 0.05f, -0.25f, pos[1] + 0.08f,
                0.02f, 0.02f, 0.04f, copper, light);
        }
    }

    /**
     * Tow hitch — receiver with safety chain guides
     * and reinforced tongue.
     */
    private void renderTowHitch(PoseStack ps, VertexConsumer vc,
                               TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                               float halfLen, float halfWid, int light) {
        // Tongue (horizontal beam extending from front)
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.8f, -0.25f, -0.1f,
            0.8f, 0.1f, 0.2f, iron, light);

        // Hitch ring (receiver coupler)
        ps.pushPose();
        // The hitch ring sits at x = -halfLen - 0.9, which is -3.9 for the current length, just
        // past the tongue's end at -3.8.
        ps.translate(-halfLen - 0.9f, -0.2f, 0);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.12f, 0.08f, iron, light);
        ps.popPose();

        // Inner ring (reinforcement)
        ps.pushPose();
        // The small 0.01 z offset keeps the inner ring's faces from lying in the same plane as the
        // outer ring.
        ps.translate(-halfLen - 0.9f, -0.2f, 0.01f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.06f, darkGray, light);
        ps.popPose();

        // Safety chain guides (left and right)
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.4f, -0.25f, -0.4f,
            0.4f, 0.08f, 0.08f, iron, light);
        // The two chain guides sit at z -0.4 and 0.32, so with their 0.08 depth they are placed
        // symmetrically about the tongue's centre line.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.4f, -0.25f, 0.32f,
            0.4f, 0.08f, 0.08f, iron, light);

        // Chain hooks
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.1f, -0.35f, -0.3f,
            0.04f, 0.08f, 0.04f, darkGray, light);
        // The hooks mirror each other about z = 0: one spans -0.3..-0.26 and the other 0.26..0.30.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.1f, -0.35f, 0.26f,
            0.04f, 0.08f, 0.04f, darkGray, light);
    }

    /**
     * Swivel and launcher — swivel base with a tilted launch box
     * and a framed launch port on its front face.
     */
    private void renderSwivelAndLauncher(PoseStack ps, VertexConsumer vc,
                                        TextureAtlasSprite iron, TextureAtlasSprite gray,
                                        TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                        TextureAtlasSprite copper,
                                        float halfLen, float halfWid, int light) {
        // Swivel base — large rotary gear
        float swivelX = 0.5f;
        // The swivel sits at x = 0.5, slightly behind the platform's centre. renderCableRuns
        // repeats this value for its copper riser.
        float swivelY = 0.0f;
        ps.pushPose();
        ps.translate(swivelX, swivelY, 0);
        // The gear base and teeth below are placed at swivelX and swivelY, so moving the swivel
        // only needs these two locals changed.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.8f, 0.15f, iron, light);
        ps.popPose();

        // Gear teeth (visual ring)
        ps.pushPose();
        ps.translate(swivelX, swivelY + 0.15f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.85f, 0.04f, darkGray, light);
        ps.popPose();

        // Swivel bearing housing
        ps.pushPose();
        ps.translate(swivelX, swivelY - 0.05f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.1f, 0.25f, iron, light);
        ps.popPose();

        // Heavy swivel bracket connecting base to launcher
        VehicleGeometryHelper.renderBox(ps, vc, swivelX - 0.4f, swivelY + 0.19f, -0.5f,
            0.8f, 0.3f, 1.0f, iron, light);

        // Tilted launcher assembly
        ps.pushPose();
        // The pivot height 0.49 is the bracket's top (0.19 + 0.3). The copper riser in
        // renderCableRuns climbs to the same height.
        ps.translate(swivelX, swivelY + 0.49f, 0);
        // Everything from here until the matching popPose is drawn in the tilted frame, so offsets
        // below are along the launcher's own axes.
        ps.mulPose(Axis.ZP.rotationDegrees(LAUNCHER_TILT));

        // Main launch box (heavier gray steel)
        VehicleGeometryHelper.renderBox(ps, vc, -1.48f, -1.0f, -1.0f,
            2.96f, 2.0f, 2.0f, gray, light);

        // === FRONT PANEL with port ===
        float frontX = 1.5f;
        float frameThick = 0.06f;
        float ringOuter = 0.8f;

        // Side panels left and right of the port ring
        float panelSide = 1.0f - ringOuter;
        if (panelSide > 0.01f) {
            VehicleGeometryHelper.renderBox(ps, vc, frontX, -1.0f, -1.0f,
                frameThick, 2.0f, panelSide, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, frontX, -1.0f, ringOuter,
                frameThick, 2.0f, panelSide, gray, light);
        }

        // Panels above and below the port ring
        float panelVert = 1.0f - ringOuter;
        // These strips span y 0.8..1 and -1..-0.8 over z -0.8..0.8, completing the frame between
        // the side strips around the ring.
        if (panelVert > 0.01f) {
            VehicleGeometryHelper.renderBox(ps, vc, frontX, ringOuter, -ringOuter,
                frameThick, panelVert, ringOuter * 2.0f, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, frontX, -1.0f, -ringOuter,
                frameThick, panelVert, ringOuter * 2.0f, gray, light);
        }

        // Launcher port ring
        ps.pushPose();
        ps.translate(frontX + frameThick, 0, 0);
        // The -90 degree turn about Z makes the ring face along the launcher's +X axis.
        ps.mulPose(Axis.ZP.rotationDegrees(-90.0f));
        VehicleGeometryHelper.renderRing(ps, vc, 16,
            PORT_RADIUS, ringOuter, 0, iron, light, -1.0f);
        ps.popPose();

        // Inner port frame (reinforcement ring)
        ps.pushPose();
        ps.translate(frontX + frameThick, 0, 0);
        // This cylinder has radius 0.76 (0.04 inside ringOuter) and length 0.1, and it starts at
        // the same front position as the port ring.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, ringOuter - 0.04f, 0.1f, iron, light);
        ps.popPose();

        // Port opening (black void)
        ps.pushPose();
        // The black opening starts 0.02 behind frontX, at the box face, and uses PORT_RADIUS so
        // that it fills the inside of the ring.
        ps.translate(frontX - 0.02f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, PORT_RADIUS, 0.55f, black, light);
        ps.popPose();

        // Port guide rails (6 around the opening)
        for (int i = 0; i < 6; i++) {
            // The rails are spaced every 60 degrees on a radius of 0.57. For example, i = 1 gives
            // ry ≈ 0.285 and rz ≈ 0.494, and the 0.03 offsets centre each 0.06 bar on that point.
            double a = i * 2.0 * Math.PI / 6.0;
            float ry = (float) Math.cos(a) * 0.57f;
            float rz = (float) Math.sin(a) * 0.57f;
            VehicleGeometryHelper.renderBox(ps, vc, frontX - 0.5f, ry - 0.03f, rz - 0.03f,
                0.5f, 0.06f, 0.06f, darkGray, light);
        }

        // Rear end plate
        VehicleGeometryHelper.renderBox(ps, vc, -1.55f, -1.0f, -1.0f,
            0.05f, 2.0f, 2.0f, iron, light);

        // Heavy armor plating bands (vertical bands on both sides)
        for (int i = 0; i < 3; i++) {
            // The bands sit at x = -1, 0 and 1, and each side's band is placed just outside the
            // box's faces at z = ±1.
            float ribX = -1.0f + i * 1.0f;
            VehicleGeometryHelper.renderBox(ps, vc, ribX, -1.0f, -1.03f,
                0.08f, 2.0f, 0.03f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, ribX, -1.0f, 1.0f,
                0.08f, 2.0f, 0.03f, iron, light);
        }

        // Top deck with anti-slip plates
        VehicleGeometryHelper.renderBox(ps, vc, -LAUNCHER_DEPTH / 2.0f, LAUNCHER_HEIGHT / 2.0f + 0.005f,
            -LAUNCHER_WIDTH / 2.0f, LAUNCHER_DEPTH, 0.05f, LAUNCHER_WIDTH, iron, light);
        // Bottom plate
        VehicleGeometryHelper.renderBox(ps, vc, -LAUNCHER_DEPTH / 2.0f, -LAUNCHER_HEIGHT / 2.0f - 0.05f,
            -LAUNCHER_WIDTH / 2.0f, LAUNCHER_DEPTH, 0.05f, LAUNCHER_WIDTH, iron, light);

        // === Side access panels with handles ===
        VehicleGeometryHelper.renderBox(ps, vc, -0.3f, -0.2f, -1.02f,
            0.6f, 0.5f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.05f, 0, -1.04f,
            0.1f, 0.03f, 0.02f, iron, light);
        // Right side panel
        VehicleGeometryHelper.renderBox(ps, vc, -0.3f, -0.2f, 1.0f,
            0.6f, 0.5f, 0.02f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.05f, 0, 1.02f,
            0.1f, 0.03f, 0.02f, iron, light);

        // Hydraulic cylinder and housing under the launch box
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -1.08f, -0.3f,
            0.2f, 0.08f, 0.6f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.7f, -1.15f, -0.15f,
            0.15f, 0.15f, 0.3f, darkGray, light);

        // Marker studs along the top of the front face
        for (int i = 0; i < 3; i++) {
            // The studs sit at z = -0.7, 0 and 0.7, near the top of the front face at y = 0.9.
            float markerZ = -0.7f + i * 0.7f;
            VehicleGeometryHelper.renderBox(ps, vc, frontX + 0.001f, LAUNCHER_HEIGHT / 2.0f - 0.1f, markerZ,
                0.005f, 0.04f, 0.04f, iron, light);
        }

        // This pop matches the push before the tilt, so the launcher's tilt does not carry into
        // later calls.
        ps.popPose();
    }

    /**
     * Radar — tall mast with reinforced base,
     * rotating radar plate, and visible pneumatic cylinder.
     */
    private void renderRadarUnit(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite iron, TextureAtlasSprite gray,
                                TextureAtlasSprite darkGray, TextureAtlasSprite glass,
                                TextureAtlasSprite copper,
                                boolean active, float radarRot,
                                float halfLen, float halfWid, int light) {
        // This gives radarX -1.8 and radarZ 1.2. renderCableRuns recomputes both values with the
        // same formulas, so they must change together.
        float radarX = -halfLen + 1.2f;
        float radarZ = halfWid - 0.8f;

        // Mast
        ps.pushPose();
        ps.translate(radarX, 0, radarZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.08f, RADAR_MAST_HEIGHT, iron, light);
        ps.popPose();

        // Base collar
        VehicleGeometryHelper.renderBox(ps, vc, radarX - 0.2f, -0.01f, radarZ - 0.2f,
            0.4f, 0.08f, 0.4f, iron, light);
        // Collar bolts
        float boltOffset = 0.15f;
        // The four bolts sit at the corners of a 0.3 square centred on the mast, inside the 0.4
        // collar.
        float[][] boltPos = {
            {radarX - boltOffset, radarZ - boltOffset},
            {radarX - boltOffset, radarZ + boltOffset},
            {radarX + boltOffset, radarZ - boltOffset},
            {radarX + boltOffset, radarZ + boltOffset}
        };
        for (float[] bp : boltPos) {
            ps.pushPose();
            ps.translate(bp[0], 0.07f, bp[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.03f, darkGray, light);
            ps.popPose();
        }

        // Pneumatic cylinder (visible on side of mast)
        VehicleGeometryHelper.renderBox(ps, vc, radarX + 0.06f, 0.1f, radarZ - 0.015f,
            0.03f, RADAR_MAST_HEIGHT * 0.9f, 0.03f, copper, light);

        // Mast hydraulic piston ring
        ps.pushPose();
        ps.translate(radarX, RADAR_MAST_HEIGHT * 0.5f, radarZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.1f, 0.04f, iron, light);
        ps.popPose();

        // Mast top — rotatable assembly
        ps.pushPose();
        // The radar's rotating assembly starts at the mast top (y = 2), and everything until the
        // pop spins about Y by radarRot degrees.
        ps.translate(radarX, RADAR_MAST_HEIGHT, radarZ);
        ps.mulPose(Axis.YP.rotationDegrees(radarRot));

        // Swivel joint
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.12f, 0.1f, darkGray, light);
        // Swivel pivot bearing
        VehicleGeometryHelper.renderBox(ps, vc, -0.08f, 0.1f, -0.08f, 0.16f, 0.2f, 0.16f, iron, light);

        // Radar plate frame (heavy steel)
        float halfPlate = RADAR_PLATE_SIZE / 2.0f;
        // The glass half spans z -0.1..0 and the gray half spans 0..0.1, so together the two
        // halves make up RADAR_PLATE_THICKNESS.
        float halfThick = RADAR_PLATE_THICKNESS / 2.0f;
        // Front plate (glass)
        VehicleGeometryHelper.renderBox(ps, vc, -halfPlate, 0.3f, -halfThick,
            RADAR_PLATE_SIZE, RADAR_PLATE_SIZE, halfThick, glass, light);
        // Back plate (heavier)
        VehicleGeometryHelper.renderBox(ps, vc, -halfPlate, 0.3f, 0,
            RADAR_PLATE_SIZE, RADAR_PLATE_SIZE, halfThick, gray, light);

        // Heavy top and bottom frame bars
        VehicleGeometryHelper.renderBox(ps, vc, -halfPlate - 0.03f, 1.8f, -halfThick - 0.02f,
            RADAR_PLATE_SIZE + 0.06f, 0.04f, RADAR_PLATE_THICKNESS + 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfPlate - 0.03f, 0.3f - 0.04f, -halfThick - 0.02f,
            RADAR_PLATE_SIZE + 0.06f, 0.04f, RADAR_PLATE_THICKNESS + 0.04f, iron, light);
        // Side frame bars (vertical)
        VehicleGeometryHelper.renderBox(ps, vc, -halfPlate - 0.03f, 0.3f, -halfThick - 0.02f,
            0.04f, RADAR_PLATE_SIZE, RADAR_PLATE_THICKNESS + 0.04f, iron, light);
        // The right bar starts at halfPlate - 0.01, so it spans 0.74..0.78, mirroring the left bar
        // at -0.78..-0.74.
        VehicleGeometryHelper.renderBox(ps, vc, halfPlate - 0.01f, 0.3f, -halfThick - 0.02f,
            0.04f, RADAR_PLATE_SIZE, RADAR_PLATE_THICKNESS + 0.04f, iron, light);

        // Horizontal ribs on the back plate
        for (int i = 0; i < 8; i++) {
            // The ribs run from y 0.4 to 1.45 (i = 7) and sit on the gray back face, within the
            // plate's span of 0.3..1.8.
            float finY = 0.4f + i * 0.15f;
            VehicleGeometryHelper.renderBox(ps, vc, -halfPlate + 0.1f, finY, halfThick,
                RADAR_PLATE_SIZE - 0.2f, 0.02f, 0.06f, darkGray, light);
        }

        // Feed horn at the centre of the front plate
        ps.pushPose();
        // The feed horn is centred on the plate's middle height (0.3 + 0.75) and placed 0.1 in
        // front of the glass face.
        ps.translate(0, 0.3f + halfPlate, -halfThick - 0.1f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04f, 0.12f, iron, light);
        ps.popPose();

        // Cable junction box on back
        VehicleGeometryHelper.renderBox(ps, vc, -0.06f, 0.3f, halfThick + 0.01f,
            0.12f, 0.08f, 0.06f, copper, light);

        // Status light
        if (active) {
            // The light sits near the top-left corner of the glass face and spins with the plate:
            // green when active, red otherwise.
            VehicleGeometryHelper.renderGlowBox(ps, vc, -halfPlate + 0.05f, 0.3f + RADAR_PLATE_SIZE - 0.1f, -halfThick - 0.01f,
                0.06f, 0.06f, 0.01f, 0, 255, 0, 200, light);
        } else {
            VehicleGeometryHelper.renderGlowBox(ps, vc, -halfPlate + 0.05f, 0.3f + RADAR_PLATE_SIZE - 0.1f, -halfThick - 0.01f,
                0.06f, 0.06f, 0.01f, 255, 0, 0, 200, light);
        }

        ps.popPose();
    }

    /**
     * Control panel — heavily armored panel with diagnostic window,
     * toggle switches, status LEDs, and cable conduits.
     */
    private void renderControlPanel(PoseStack ps, VertexConsumer vc,
                                   TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                   TextureAtlasSprite black, TextureAtlasSprite green,
                                   TextureAtlasSprite red, TextureAtlasSprite yellow,
                                   boolean active, int ammo, int cooldown,
                                   float halfLen, float halfWid, int light) {
        // This gives a panel box spanning x 1.5..2.3, z -1.7..-1.1 and y 0..1. The cable runs aim
        // at panelX and panelZ + 0.3, so they depend on these values.
        float panelX = halfLen - 1.5f;
        float panelZ = -halfWid + 0.3f;
        float panelW = 0.8f, panelD = 0.6f, panelH = 1.0f;

        // Main panel body (heavy steel housing)
        VehicleGeometryHelper.renderBox(ps, vc, panelX, 0, panelZ,
            panelW, panelH, panelD, iron, light);

        // Control face
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.02f, 0.1f, panelZ + 0.05f,
            0.02f, panelH - 0.2f, panelD - 0.1f, darkGray, light);

        // Diagnostic window (glowing)
        if (active) {
            // The window sits on the panel's -X face, toward the launcher: bright green when
            // active, dimmer red when not.
            VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.025f, 0.5f, panelZ + 0.1f,
                0.01f, 0.35f, 0.4f, 0, 200, 0, 220, light);
        } else {
            VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.025f, 0.5f, panelZ + 0.1f,
                0.01f, 0.35f, 0.4f, 200, 0, 0, 150, light);
        }
        // Switch backing plate
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.02f, 0.15f, panelZ + 0.1f,
            0.01f, 0.25f, 0.4f, black, light);

        // Toggle switches (3 rows)
        for (int row = 0; row < 3; row++) {
            // This draws a 3 by 4 grid of 12 switches, with rows 0.07 apart from y 0.18 and
            // columns 0.08 apart from panelZ + 0.15.
            for (int col = 0; col < 4; col++) {
                float sx = panelX - 0.025f;
                float sy = 0.18f + row * 0.07f;
                float sz = panelZ + 0.15f + col * 0.08f;
                VehicleGeometryHelper.renderBox(ps, vc, sx, sy, sz,
                    0.005f, 0.04f, 0.04f, darkGray, light);
            }
        }

        // Master power LED
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.03f, 0.92f, panelZ + 0.12f,
            0.01f, 0.04f, 0.04f, active ? 0 : 255, active ? 255 : 0, 0, 255, light);
        // Ammo LED
        int ammoR = ammo > 5 ? 0 : (ammo > 0 ? 255 : 255);
        int ammoG = ammo > 5 ? 255 : (ammo > 0 ? 200 : 0);
        int ammoB = 0;
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.03f, 0.92f, panelZ + 0.22f,
            0.01f, 0.04f, 0.04f, ammoR, ammoG, ammoB, 255, light);
        // Cooldown LED
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.03f, 0.92f, panelZ + 0.32f,
            0.01f, 0.04f, 0.04f, cooldown > 0 ? 255 : 0, cooldown > 0 ? 200 : 255, 0, 255, light);

        // Tilted top cover
        ps.pushPose();
        // The cover is hinged at the top-centre of the panel and tipped 5 degrees about Z. The box
        // is shifted back by half its width so the tilt pivots about its middle.
        ps.translate(panelX + panelW / 2.0f, panelH, panelZ);
        ps.mulPose(Axis.ZP.rotationDegrees(5.0f));
        VehicleGeometryHelper.renderBox(ps, vc, -panelW / 2.0f - 0.02f, 0, 0,
            panelW + 0.04f, 0.04f, panelD, iron, light);
        ps.popPose();

        // Cable conduits on the back of the panel
        for (int i = 0; i < 4; i++) {
            // The four conduits sit at x 1.6, 1.75, 1.9 and 2.05 on the panel's back face (z =
            // panelZ + panelD).
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.1f + i * 0.15f, 0.15f, panelZ + panelD,
                0.08f, 0.5f, 0.015f, black, light);
        }

        // Access door
        VehicleGeometryHelper.renderBox(ps, vc, panelX + panelW, 0.3f, panelZ + 0.15f,
            0.08f, 0.15f, 0.3f, darkGray, light);
        // Door handle
        VehicleGeometryHelper.renderBox(ps, vc, panelX + panelW + 0.001f, 0.5f, panelZ + 0.25f,
            0.04f, 0.06f, 0.1f, black, light);
    }

    /**
     * Status indicators — beacon on the deck, launcher
     * status LED, and ammo quantity LED strip.
     */
    private void renderStatusIndicators(PoseStack ps, VertexConsumer vc,
                                       boolean active, int ammo, int cooldown,
                                       float halfLen, float halfWid, int light) {
        // Beacon at the platform centre
        float beaconX = 0;
        float beaconY = 0.08f;
        float beaconZ = 0;

        // Beacon state: green = ready, yellow = cooling down or empty, red = inactive
        if (active && cooldown <= 0 && ammo > 0) {
            VehicleGeometryHelper.renderGlowBox(ps, vc, beaconX - 0.06f, beaconY, beaconZ - 0.06f,
                0.12f, 0.12f, 0.12f, 0, 255, 0, 200, light);
        } else if (active && (cooldown > 0 || ammo == 0)) {
            VehicleGeometryHelper.renderGlowBox(ps, vc, beaconX - 0.06f, beaconY, beaconZ - 0.06f,
                0.12f, 0.12f, 0.12f, 255, 200, 0, 200, light);
        } else {
            VehicleGeometryHelper.renderGlowBox(ps, vc, beaconX - 0.06f, beaconY, beaconZ - 0.06f,
                0.12f, 0.12f, 0.12f, 255, 0, 0, 200, light);
        }

        // Status LED near the launcher
        float launcherLedX = 0.9f;
        float launcherLedY = 0.4f;
        if (active) {
            VehicleGeometryHelper.renderGlowBox(ps, vc, launcherLedX, launcherLedY, -0.03f,
                0.04f, 0.04f, 0.06f, 0, 200, 0, 220, light);
        } else {
            VehicleGeometryHelper.renderGlowBox(ps, vc, launcherLedX, launcherLedY, -0.03f,
                0.04f, 0.04f, 0.06f, 200, 0, 0, 220, light);
        }

        // Ammo indicator LED strip (visual bar that fills with remaining ammo)
        float ammoFraction = ammo / 20.0f; // 20 rounds fill the whole bar
        // The cast truncates toward zero. For example, ammo 12 gives 0.6 × 8 = 4.8, so 4 LEDs
        // light; ammo 2 gives 0.8, so none light. At 20 or more all 8 light, because the loop
        // stops at 8, and negative ammo lights none.
        int barLength = (int) (ammoFraction * 8);
        for (int i = 0; i < 8; i++) {
            float ledX = 0.1f + i * 0.08f;
            if (i < barLength) {
                VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, 0.42f, -0.55f,
                    0.05f, 0.03f, 0.03f, 0, 255, 0, 200, light);
            } else {
                VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, 0.42f, -0.55f,
                    0.05f, 0.03f, 0.03f, 40, 40, 40, 100, light);
            }
        }
    }

    /**
     * Cable runs — wiring between radar, control panel,
     * platform, and launcher with clips.
     */
    private void renderCableRuns(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite black, TextureAtlasSprite copper,
                                float halfLen, float halfWid, int light) {
        // cableY lifts the cables just above the plate top so they sit on the deck.
        float cableY = 0.02f;
        float cableSize = 0.025f;

        // These repeat the radar and panel positions from renderRadarUnit and renderControlPanel
        // so that the cable ends meet those parts.
        float radarX = -halfLen + 1.2f;
        float radarZ = halfWid - 0.8f;
        float panelX = halfLen - 1.5f;
        float panelZ = -halfWid + 0.3f;

        // Radar base → Control panel
        VehicleGeometryHelper.renderBox(ps, vc, radarX, cableY, radarZ - 0.4f,
            cableSize, cableSize, 0.4f, black, light);
        // This run starts at z = panelZ + 0.3 (-1.4) and has a length of radarZ - 0.4 - panelZ -
        // 0.3 = 2.2, so it ends at 0.8, where the first segment begins.
        VehicleGeometryHelper.renderBox(ps, vc, radarX, cableY, panelZ + 0.3f,
            cableSize, cableSize, radarZ - 0.4f - panelZ - 0.3f, black, light);
        // This run goes along X from the radar at -1.8 for panelX - radarX = 3.3, ending at the
        // panel's face at x 1.5.
        VehicleGeometryHelper.renderBox(ps, vc, radarX, cableY, panelZ + 0.3f,
            panelX - radarX, cableSize, cableSize, black, light);

        // Swivel → Control panel (copper)
        float swivelX = 0.5f;
        // The copper run starts at x 0.2 and has a length of 1.3, so it also ends at the panel
        // face (1.5).
        VehicleGeometryHelper.renderBox(ps, vc, swivelX - 0.3f, cableY, panelZ + 0.3f,
            panelX - swivelX + 0.3f, cableSize, cableSize, copper, light);
        // The riser's height is 0.49 - cableY, so its top reaches y 0.49, the launcher's pivot
        // height in renderSwivelAndLauncher.
        VehicleGeometryHelper.renderBox(ps, vc, swivelX - 0.3f, cableY, panelZ + 0.3f,
            cableSize, 0.49f - cableY, cableSize, copper, light);

        // Heavy cable stub at the rear edge
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.3f, cableY, -0.05f,
            0.3f, 0.04f, 0.04f, black, light);

        // Cable clips along the panel-side cable run
        for (int i = 0; i < 4; i++) {
            // The clips sit at x -1.3, -0.5, 0.3 and 1.1, all within the run from -1.8 to 1.5, and
            // each is 0.08 deep, straddling the cable at z -1.4.
            float clipX = radarX + 0.5f + i * 0.8f;
            VehicleGeometryHelper.renderBox(ps, vc, clipX, cableY - 0.01f, panelZ + 0.28f,
                0.04f, 0.04f, 0.08f, copper, light);
        }

        // Hydraulic line down the platform edge
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.5f, -0.28f, halfWid - 0.15f,
            0.04f, 0.3f, 0.04f, copper, light);
    }

    /**
     * Every sprite lookup, both for the baked mesh and on each frame, goes through SpriteCache.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    @Override
    public ResourceLocation getTextureLocation(StarDomeEntity entity) {
        // This returns the block atlas, the same atlas the render type in render is built from.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
