/*
 * Draws a towed four-tube launcher trailer for PatriotEntity out of boxes, cylinders and arcs from
 * VehicleGeometryHelper, all textured with block sprites on the block atlas. The parts that never
 * move are captured once by ensureCacheBuilt into a static CachedMeshRenderer mesh, which render
 * replays every frame under the entity's ground offset and body yaw. The turret pedestal,
 * hydraulic rams, launcher box, tube covers, loading animation and status lights depend on entity
 * state. render draws those live each frame inside nested pose-stack frames for body yaw, turret
 * yaw and launcher pitch. The static mesh is shared by every instance and stays until clearCache
 * empties it.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.PatriotEntity;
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

public class PatriotRenderer extends EntityRenderer<PatriotEntity> {

    // Block textures used as the colour palette
    private static final ResourceLocation OLIVE_LOC      = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation OLIVE_DARK_LOC = ResourceLocation.withDefaultNamespace("block/green_wool");
    private static final ResourceLocation GRAY_LOC       = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation DARK_GRAY_LOC  = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation BLACK_LOC      = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation IRON_LOC       = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation RED_LOC        = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation YELLOW_LOC     = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation GREEN_LOC      = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation COPPER_LOC     = ResourceLocation.withDefaultNamespace("block/copper_block");

    // Trailer dimensions
    private static final float TRAILER_LENGTH         = 5.6F;
    /**
     * All parts are placed around an origin at the trailer's centre, so with these values the deck
     * spans x from -2.8 to 2.8 and z from -1.3 to 1.3. The drawbar sits at the negative-x end and
     * the rear panel at the positive-x end.
     */
    private static final float TRAILER_WIDTH          = 2.6F;
    private static final float TRAILER_HEIGHT         = 0.35F;
    private static final float DRAWBAR_LENGTH         = 1.4F;
    private static final float WHEEL_RADIUS           = 0.45F;
    private static final float WHEEL_WIDTH            = 0.35F;
    private static final float OUTRIGGER_LENGTH       = 1.7F;

    // Pedestal dimensions
    private static final float PEDESTAL_LOWER_DIA     = 1.9F;
    private static final float PEDESTAL_LOWER_H       = 0.2F;
    private static final float PEDESTAL_UPPER_DIA     = 1.6F;
    private static final float PEDESTAL_UPPER_H       = 0.35F;
    /**
     * 0.2 + 0.35 = 0.55 is the height render lifts the turret frame by. It equals the top of the
     * lower drum, which renderPedestalLower places at TRAILER_HEIGHT 0.35 with height 0.2, so the
     * rotating parts start where the fixed drum ends.
     */
    private static final float PEDESTAL_H             = PEDESTAL_LOWER_H + PEDESTAL_UPPER_H;

    // Launcher body with 4 tubes
    private static final float LAUNCHER_LENGTH        = 3.6F;
    private static final float LAUNCHER_WIDTH         = 1.4F;
    private static final float LAUNCHER_HEIGHT        = 1.4F;
    private static final float TUBE_OPENING_RADIUS    = 0.23F;
    private static final float TUBE_CANISTER_SQUARE   = 0.55F;

    // Hydraulic rams that drive launcher pitch
    private static final float HYDRAULIC_CYLINDER_LENGTH = 1.1F;
    private static final float HYDRAULIC_CYLINDER_RADIUS = 0.09F;
    private static final float HYDRAULIC_PISTON_RADIUS   = 0.06F;

    /**
     * Lifts the whole model, cached mesh and live parts alike, by 0.3 at the start of render. The
     * lowest foot plates have their bottoms at y -0.30, so after this offset they sit at y 0.0
     * relative to the entity.
     */
    public static final float Y_GROUND_OFFSET = 0.3F;

    /**
     * Static trailer mesh shared by every PatriotRenderer instance. It is null until the first
     * render call builds it and null again after clearCache, in which case the next render
     * rebuilds it from the current sprites.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedStructure;

    /**
     * Changes to sprites or to the static part builders reach the screen only after this runs and
     * a later render rebuilds the mesh, because ensureCacheBuilt returns early while a mesh
     * exists.
     */
    public static void clearCache() { cachedStructure = null; }

    public PatriotRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Every sprite lookup in this renderer goes through SpriteCache.get, both while building the
     * static mesh and for the live parts each frame.
     */
    private TextureAtlasSprite getSprite(ResourceLocation loc) {
        return SpriteCache.get(loc);
    }

    // ---- Static mesh cache ----

    private void ensureCacheBuilt() {
        // Builds the mesh at most once while cachedStructure is set. render calls this before
        // touching cachedStructure, so render never reads that field while it is null.
        if (cachedStructure != null) return;

        var olive     = getSprite(OLIVE_LOC);
        var oliveDark = getSprite(OLIVE_DARK_LOC);
        var gray      = getSprite(GRAY_LOC);
        var darkGray  = getSprite(DARK_GRAY_LOC);
        var black     = getSprite(BLACK_LOC);
        var iron      = getSprite(IRON_LOC);
        var copper    = getSprite(COPPER_LOC);
        var yellow    = getSprite(YELLOW_LOC);
        var red       = getSprite(RED_LOC);

        // A fresh identity pose stack leaves every captured vertex in trailer-local coordinates.
        // The ground offset and body yaw are applied later by the pose stack that render passes to
        // renderEntity.
        var ps = new PoseStack();
        var cap = new CachedMeshRenderer.VertexCapture();

        // Each static builder gets light 0 because the capture happens once for all entities, and
        // renderEntity is given the real light each frame. The call order only decides the order
        // of captured geometry, since each builder pops every pose it pushes and leaves the stack
        // as it found it.
        renderTrailer(ps, cap, olive, oliveDark, darkGray, iron, black, yellow, 0);
        renderWheels(ps, cap, black, iron, darkGray, 0);
        renderSuspension(ps, cap, iron, darkGray, 0);
        renderWheelFenders(ps, cap, oliveDark, darkGray, 0);
        renderSideToolBoxes(ps, cap, oliveDark, darkGray, iron, 0);
        renderOutriggers(ps, cap, iron, gray, darkGray, 0);
        renderDrawbar(ps, cap, iron, darkGray, 0);
        renderLandingGear(ps, cap, iron, darkGray, 0);
        renderGeneratorShed(ps, cap, oliveDark, darkGray, iron, black, 0);
        renderElectronicsCabinet(ps, cap, gray, darkGray, iron, copper, yellow, 0);
        renderCableReel(ps, cap, black, iron, copper, 0);
        renderRearPanel(ps, cap, oliveDark, darkGray, iron, red, yellow, 0);
        renderPedestalLower(ps, cap, darkGray, iron, 0);

        // buildMesh turns everything captured above into the reusable mesh. Only after this
        // assignment does the early return at the top of the method take effect.
        cachedStructure = cap.buildMesh();
    }

    // ---- Main render ----

    @Override
    public void render(PatriotEntity entity, float entityYaw, float partialTick,
                     PoseStack ps, MultiBufferSource buffer, int light) {
        // Null or removed entities are skipped before anything is drawn, including the superclass
        // render.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        // Must come before the cached mesh is drawn below, since cachedStructure is null on the
        // first frame and after clearCache.
        ensureCacheBuilt();

        // One vertex consumer serves the cached mesh and every live part. The cutout no-cull
        // entity type is bound to the block atlas that all the sprites come from, and no-cull
        // draws faces from both sides.
        var vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // These sprites are fetched again each frame because the live parts below are drawn
        // directly rather than taken from the cached mesh.
        var olive     = getSprite(OLIVE_LOC);
        var oliveDark = getSprite(OLIVE_DARK_LOC);
        var gray      = getSprite(GRAY_LOC);
        var darkGray  = getSprite(DARK_GRAY_LOC);
        var black     = getSprite(BLACK_LOC);
        var iron      = getSprite(IRON_LOC);
        var red       = getSprite(RED_LOC);
        var yellow    = getSprite(YELLOW_LOC);
        var green     = getSprite(GREEN_LOC);

        // Interpolate state
        float turretYaw = Mth.lerp(partialTick, entity.prevTurretYaw, entity.getTurretYaw());
        // Like turretYaw above, pitch and loading progress are blended between their previous-tick
        // and current values by partialTick. For example, prevTurretYaw 10, current 20 and
        // partialTick 0.25 give 10 + 0.25 × 10 = 12.5 degrees.
        float gunPitch = Mth.lerp(partialTick, entity.prevGunPitch, entity.getGunPitch());
        float loadProg = Mth.lerp(partialTick, entity.prevLoadingProgress, entity.getLoadingProgress());

        // These raw values are not interpolated. ammo decides which tubes are covered and the ammo
        // LED colour, and loadingIdx picks the animated tube (a negative index counts as not
        // loading for the loading LED). active sets the indicator colours and hasCrew the crew
        // LED.
        int ammo = entity.getAmmoCount();
        int loadingIdx = entity.getLoadingTubeIndex();
        boolean active = entity.isActive();
        boolean hasCrew = entity.getHasCrew();

        // === Cached structure ===
        ps.pushPose();
        // Main frame: the ground offset is applied first, then the body yaw. Every later part,
        // cached or live, therefore turns with the entity about its own origin.
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // Body yaw is interpolated from yRotO to getYRot like the turret values and negated before
        // rotating about +Y. Turret yaw below is negated the same way, so both angles turn in the
        // same sense.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        // Replays the static trailer mesh under the main frame with this frame's light and no
        // overlay.
        cachedStructure.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // The LEDs change with state, so they are drawn live. They still use the main frame rather
        // than the turret frame, which keeps them fixed on the deck while the turret turns.
        renderStatusLEDs(ps, vc, red, yellow, green, iron, active, hasCrew, loadingIdx >= 0, ammo, light);

        // === Turret rotation ===
        ps.pushPose();
        // Turret frame: its origin sits 0.55 above the ground-offset origin, on top of the fixed
        // lower drum. turretYaw turns everything drawn until the matching pop.
        ps.translate(0, PEDESTAL_H, 0);
        ps.mulPose(Axis.YP.rotationDegrees(-turretYaw));

        renderPedestalUpper(ps, vc, darkGray, gray, iron, light);
        // The rams are drawn in the turret frame, not the pitched launcher frame, because one end
        // stays on the turret. gunPitch is passed in so renderHydraulicCylinders can work out
        // where the other end lands.
        renderHydraulicCylinders(ps, vc, iron, darkGray, gunPitch, light);

        // === Launcher pitch ===
        ps.pushPose();
        // The order of these three steps matters: move to the top of the upper housing (0.35),
        // pitch about X there, then move up half the launcher height (0.7). The pivot is therefore
        // the centre of the launcher's bottom face, and renderHydraulicCylinders repeats this same
        // transform by hand.
        ps.translate(0, PEDESTAL_UPPER_H, 0);
        ps.mulPose(Axis.XP.rotationDegrees(-gunPitch));
        ps.translate(0, LAUNCHER_HEIGHT / 2, 0);
        renderLauncherHousing(ps, vc, oliveDark, olive, darkGray, iron, black, red, green, ammo, loadingIdx, loadProg, active, light);
        // The three pushes in this method are matched by these three pops in reverse order, so the
        // caller's pose stack comes back unchanged. Any added frame needs its own pop here.
        ps.popPose();  // launcher

        ps.popPose();  // turret
        ps.popPose();  // main
    }

    // ==================== Detailed sub-renderers ====================

    private void renderTrailer(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite olive, TextureAtlasSprite oliveDark,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron,
            TextureAtlasSprite black, TextureAtlasSprite yellow, int light) {

        // Half extents 2.8 and 1.3 centre the deck on the origin. Each box call here passes its
        // minimum corner followed by its size along x, y and z.
        float halfLen = TRAILER_LENGTH / 2;
        float halfWid = TRAILER_WIDTH / 2;

        // Main frame body
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, 0, -halfWid, TRAILER_LENGTH, TRAILER_HEIGHT, TRAILER_WIDTH, olive, light);

        // Frame top detail — recessed deck plate
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.05F, TRAILER_HEIGHT, -halfWid + 0.05F,
            TRAILER_LENGTH - 0.1F, 0.04F, TRAILER_WIDTH - 0.1F, darkGray, light);

        // Frame beams along the length
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, TRAILER_HEIGHT + 0.04F, -halfWid, TRAILER_LENGTH, 0.1F, 0.06F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen, TRAILER_HEIGHT + 0.04F, halfWid - 0.06F, TRAILER_LENGTH, 0.1F, 0.06F, iron, light);

        // Frame cross members underneath
        for (int i = 0; i < 6; i++) {
            // Six cross members are spaced about 0.92 apart. Their centres run from -2.8 + 0.5 =
            // -2.3 to -2.3 + 5 × 0.92 = 2.3, symmetric about the middle, and each box starts 0.06
            // before its centre and is 0.12 wide.
            float x = -halfLen + 0.5F + i * 0.91999996F;
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.06F, -0.08F, -halfWid + 0.2F,
                0.12F, 0.12F, TRAILER_WIDTH - 0.4F, iron, light);
        }

        // Side skirt guards hanging below the frame
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.3F, -0.08F, -halfWid - 0.03F,
            5.0F, 0.25F, 0.05F, oliveDark, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 0.3F, -0.08F, halfWid - 0.02F,
            5.0F, 0.25F, 0.05F, oliveDark, light);

        // Skirt seam joints along the skirt
        int jointCount = 5;
        // 5.0 / 5 spaces the joints 1.0 apart. Starting at 1 and stopping before 5 leaves out the
        // skirt ends, so joints fall only at x -1.5, -0.5, 0.5 and 1.5 along skirts that run from
        // -2.5 to 2.5.
        float jointSpacing = 5.0F / jointCount;
        for (int i = 1; i < jointCount; i++) {
            float jx = -halfLen + 0.3F + i * jointSpacing;
            VehicleGeometryHelper.renderBox(ps, vc, jx - 0.01F, -0.08F, -halfWid - 0.035F, 0.02F, 0.25F, 0.015F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, jx - 0.01F, -0.08F, halfWid + 0.02F, 0.02F, 0.25F, 0.015F, darkGray, light);
        }

        // Short posts at the four deck corners
        float[][] corners = {
            {-halfLen + 0.15F, -halfWid + 0.15F},
            {halfLen - 0.15F,  -halfWid + 0.15F},
            {-halfLen + 0.15F,  halfWid - 0.15F},
            {halfLen - 0.15F,   halfWid - 0.15F}
        };
        // Each post is lifted to 0.39, the top of the 0.04 deck plate on the 0.35 frame. Each post
        // also pops its pose, so the translations do not add up from one corner to the next.
        for (var c : corners) {
            ps.pushPose();
            ps.translate(c[0], TRAILER_HEIGHT + 0.04F, c[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06F, 0.05F, iron, light);
            ps.popPose();
        }

        // Striped warning panel on the rear edge, alternating yellow and black
        int chevronCount = 7;
        // 2.3 / 7 gives about 0.329 per stripe, starting at z -1.15, so the seven stripes end at
        // 1.15, centred on the rear edge. Even indices are yellow, giving four yellow and three
        // black stripes with yellow at both ends.
        float chevronWidth = 2.3F / chevronCount;
        for (int i = 0; i < chevronCount; i++) {
            float cz = -halfWid + 0.15F + i * chevronWidth;
            var chevronSprite = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.02F, 0.04F, cz,
                0.04F, TRAILER_HEIGHT - 0.08F, chevronWidth, chevronSprite, light);
        }
    }

    private void renderWheels(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite black, TextureAtlasSprite iron,
            TextureAtlasSprite darkGray, int light) {

        float halfWid = TRAILER_WIDTH / 2;
        // Shared wheel-centre height. renderSuspension and renderWheelFenders repeat the same
        // -0.17 and the same axle x positions, so all three must change together to keep springs
        // and fenders on the wheels.
        float wheelY = -0.16999999F;

        // Two axles, at x = -1.5 and x = 1.2
        float[] wheelX = {-1.5F, 1.2F};
        // Wheel centres sit half a wheel width plus 0.02 outside the frame, at z ±1.495. Each
        // 0.35-wide wheel therefore spans 1.32 to 1.67 from the centre line and clears the frame
        // side by 0.02. The last argument of renderDetailedWheel differs between the left and
        // right calls.
        float leftZ = -halfWid - WHEEL_WIDTH / 2 - 0.02F;
        float rightZ = halfWid + WHEEL_WIDTH / 2 + 0.02F;
        float halfW = WHEEL_WIDTH / 2;

        // Left side wheels
        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, wheelY, leftZ);
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 14, WHEEL_RADIUS, halfW,
                black, iron, light, true);
            ps.popPose();
        }

        // Right side wheels
        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, wheelY, rightZ);
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 14, WHEEL_RADIUS, halfW,
                black, iron, light, false);
            ps.popPose();
        }

        // Axle tubes — visible between the wheel sets
        for (float x : wheelX) {
            ps.pushPose();
            ps.translate(x, wheelY, -halfWid - WHEEL_WIDTH - 0.04F);
            // The tube starts at z -1.3 - 0.35 - 0.04 = -1.69 and runs 3.38 along +z to +1.69, so
            // it passes through both wheels of the axle symmetrically.
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.08F, 3.3799999F, darkGray, light);
            ps.popPose();
            // Axle housing at the centre
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.16F, wheelY - 0.14F, -0.2F,
                0.32F, 0.28F, 0.4F, iron, light);
        }
    }

    private void renderSuspension(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {

        float halfWid = TRAILER_WIDTH / 2;
        float axleY = -0.16999999F;
        float[] wheelX = {-1.5F, 1.2F};
        float[] springZs = {-halfWid + 0.15F, halfWid - 0.15F};

        for (float x : wheelX) {
            for (float sz : springZs) {
                // Leaf spring, three stacked layers
                for (int leaf = 0; leaf < 3; leaf++) {
                    // The three leaves each rise by 0.045 and shorten by 0.15: y 0.01, 0.055 and
                    // 0.10 with lengths 0.9, 0.75 and 0.6. All are centred on the axle x because
                    // each starts at x - leafLen / 2.
                    float leafY = axleY + 0.18F + leaf * 0.045F;
                    float leafLen = 0.9F - leaf * 0.15F;
                    VehicleGeometryHelper.renderBox(ps, vc, x - leafLen / 2, leafY, sz - 0.045F,
                        leafLen, 0.035F, 0.09F, darkGray, light);
                }
                // Spring hanger bracket
                for (int bolt = -1; bolt <= 1; bolt += 2) {
                    // bolt takes only -1 and +1, giving two 0.03-wide hanger plates centred 0.08
                    // either side of the axle.
                    VehicleGeometryHelper.renderBox(ps, vc, x + bolt * 0.08F - 0.015F, axleY - 0.04F, sz - 0.055F,
                        0.03F, 0.28F, 0.11F, iron, light);
                }
                // Shock absorber rod and body
                ps.pushPose();
                ps.translate(x + 0.28F, axleY + 0.02F, sz);
                // Rod and body share the same x and the same 15° tilt about Z. The body's origin
                // is 0.10 higher, so it sits over the upper part of the rod.
                ps.mulPose(Axis.ZP.rotationDegrees(15));
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.25F, iron, light);
                ps.popPose();
                ps.pushPose();
                ps.translate(x + 0.28F, axleY + 0.12F, sz);
                ps.mulPose(Axis.ZP.rotationDegrees(15));
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06F, 0.18F, darkGray, light);
                ps.popPose();
            }
        }
    }

    private void renderWheelFenders(PoseStack ps, VertexConsumer vc, TextureAtlasSprite oliveDark,
            TextureAtlasSprite darkGray, int light) {

        float halfWid = TRAILER_WIDTH / 2;
        float axleY = -0.16999999F;
        float[] wheelX = {-1.5F, 1.2F};
        // The fender radius is 0.08 larger than the wheel (0.53) and its depth 0.06 wider (0.41).
        // The arc angles 0 to π span half a circle.
        float fenderRadius = WHEEL_RADIUS + 0.08F;
        float fenderDepth = WHEEL_WIDTH + 0.06F;

        for (float x : wheelX) {
            // Left side fender arch
            ps.pushPose();
            // The left arch starts at z -1.67, the wheel's outer face, and with depth 0.41 ends at
            // -1.26. It covers the wheel's span of -1.67 to -1.32 with 0.06 to spare inboard.
            ps.translate(x, axleY, -halfWid - WHEEL_WIDTH - 0.02F);
            // The -90° yaw turns the arc helper's X axis into the trailer's +Z axis, so the arch
            // spans the width of the wheel.
            ps.mulPose(Axis.YP.rotationDegrees(-90));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius, 0, (float) Math.PI,
                0, fenderDepth, oliveDark, light);
            ps.popPose();

            // Left fender trim rings on both edges of the arch
            ps.pushPose();
            ps.translate(x, axleY, -halfWid - WHEEL_WIDTH - 0.02F);
            ps.mulPose(Axis.YP.rotationDegrees(-90));
            // The trim arcs are 0.02 larger in radius than the arch and 0.01 thick. One lies just
            // before the arch start (-0.01 to 0) and one just past its end (depth to depth +
            // 0.01), framing both edges.
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02F, 0, (float) Math.PI,
                -0.01F, 0, darkGray, light);
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02F, 0, (float) Math.PI,
                fenderDepth, fenderDepth + 0.01F, darkGray, light);
            ps.popPose();

            // Right side fender arch
            ps.pushPose();
            // The right arch starts at z 1.32, the wheel's inner face, and covers 1.32 to 1.73
            // while the wheel spans 1.32 to 1.67. It runs the same way as the left arch because
            // both use the same -90° turn.
            ps.translate(x, axleY, halfWid + 0.02F);
            ps.mulPose(Axis.YP.rotationDegrees(-90));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius, 0, (float) Math.PI,
                0, fenderDepth, oliveDark, light);
            ps.popPose();

            // Right fender trim rings
            ps.pushPose();
            ps.translate(x, axleY, halfWid + 0.02F);
            ps.mulPose(Axis.YP.rotationDegrees(-90));
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02F, 0, (float) Math.PI,
                -0.01F, 0, darkGray, light);
            VehicleGeometryHelper.renderArcX(ps, vc, 10, fenderRadius + 0.02F, 0, (float) Math.PI,
                fenderDepth, fenderDepth + 0.01F, darkGray, light);
            ps.popPose();
        }

        // Mud flaps behind the rear wheels
        VehicleGeometryHelper.renderBox(ps, vc, 1.6700001F, axleY - 0.45F, -halfWid - WHEEL_WIDTH - 0.04F,
            0.04F, 0.5F, WHEEL_WIDTH + 0.06F, darkGray, light);
        // Both flaps sit at x 1.67, 0.02 past the rear tyre's farthest point at 1.2 + 0.45 = 1.65,
        // and hang from y -0.62 to -0.12.
        VehicleGeometryHelper.renderBox(ps, vc, 1.6700001F, axleY - 0.45F, halfWid - 0.02F,
            0.04F, 0.5F, WHEEL_WIDTH + 0.06F, darkGray, light);
    }

    private void renderSideToolBoxes(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, int light) {

        float halfWid = TRAILER_WIDTH / 2;
        float boxY = -0.02F;
        float boxH = 0.26F;
        float boxD = 0.05F;

        // Multiple side toolboxes along each side at different offsets
        float[] boxStartX = {-1.2F, -0.2F, 0.6F};
        float[] boxLengths = {0.6F, 0.6F, 0.5F};

        // boxStartX and boxLengths are read with the same index, so they must stay the same
        // length. With these values the boxes cover x -1.2 to -0.6, -0.2 to 0.4 and 0.6 to 1.1 on
        // each side.
        for (int i = 0; i < boxStartX.length; i++) {
            float sx = boxStartX[i];
            float len = boxLengths[i];

            // Left side box
            VehicleGeometryHelper.renderBox(ps, vc, sx, boxY, -halfWid - 0.08F,
                len, boxH, boxD, oliveDark, light);
            // Box door frame
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02F, boxY + 0.02F, -halfWid - 0.085F,
                len - 0.04F, boxH - 0.04F, 0.01F, darkGray, light);
            // Box latch handle
            ps.pushPose();
            // The handle sits three quarters of the way along the box and at half its height. The
            // left box spans z -1.38 to -1.33 and the right one 1.33 to 1.38, and each side's
            // door, latch and hinges are offset toward the outer face of its box.
            ps.translate(sx + len * 0.75F, boxY + boxH * 0.5F, -halfWid - 0.09F);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.04F, iron, light);
            ps.popPose();
            // Box hinges (top and bottom)
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02F, boxY + 0.04F, -halfWid - 0.095F,
                0.04F, 0.04F, 0.02F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02F, boxY + boxH - 0.08F, -halfWid - 0.095F,
                0.04F, 0.04F, 0.02F, iron, light);

            // Right side box
            VehicleGeometryHelper.renderBox(ps, vc, sx, boxY, halfWid + 0.03F,
                len, boxH, boxD, oliveDark, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02F, boxY + 0.02F, halfWid + 0.075F,
                len - 0.04F, boxH - 0.04F, 0.01F, darkGray, light);
            ps.pushPose();
            ps.translate(sx + len * 0.75F, boxY + boxH * 0.5F, halfWid + 0.09F);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.04F, iron, light);
            ps.popPose();
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02F, boxY + 0.04F, halfWid + 0.075F,
                0.04F, 0.04F, 0.02F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + 0.02F, boxY + boxH - 0.08F, halfWid + 0.075F,
                0.04F, 0.04F, 0.02F, iron, light);
        }
    }

    private void renderOutriggers(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite gray, TextureAtlasSprite darkGray, int light) {

        float halfLen = TRAILER_LENGTH / 2;
        float halfWid = TRAILER_WIDTH / 2;

        // 4 outriggers near the corners: {x, z at the frame edge, extension direction along z}
        float[][] corners = {
            {-halfLen + 0.7F, -halfWid - 0.02F, -1},
            {halfLen - 0.7F,  -halfWid - 0.02F, -1},
            {-halfLen + 0.7F,  halfWid + 0.02F, 1},
            {halfLen - 0.7F,   halfWid + 0.02F, 1}
        };

        // Each row holds x, the z just outside the frame side, and the direction the beam extends
        // along z. x ±2.1 places the four beams 0.7 in from the deck ends.
        for (var c : corners) {
            float cx = c[0];
            float cz = c[1];
            float dirZ = c[2];

            // Extended outrigger beam
            if (dirZ > 0) {
                // Box sizes here are positive, so a beam extending toward -z has to start
                // OUTRIGGER_LENGTH before the edge. Both branches give a 1.7-long beam reaching
                // outward, from 1.32 to 3.02 or from -3.02 to -1.32.
                VehicleGeometryHelper.renderBox(ps, vc, cx - 0.08F, -0.04F, cz,
                    0.16F, 0.18F, OUTRIGGER_LENGTH, iron, light);
            } else {
                VehicleGeometryHelper.renderBox(ps, vc, cx - 0.08F, -0.04F, cz - OUTRIGGER_LENGTH,
                    0.16F, 0.18F, OUTRIGGER_LENGTH, iron, light);
            }

            // The jack and foot sit 1.445 out from the frame edge, at z ±2.765, which is 0.255
            // short of the beam tip at ±3.02.
            float footZ = cz + (dirZ > 0 ? 1.445F : -1.445F);

            // Mounting plate under the beam end
            ps.pushPose();
            ps.translate(cx - 0.1F, -0.09F, footZ - 0.07F);
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.2F, 0.05F, 0.14F, iron, light);
            ps.popPose();

            // Jack cylinder body
            ps.pushPose();
            ps.translate(cx, -0.24F, footZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.09F, 0.15F, darkGray, light);
            ps.popPose();

            // Jack rod
            ps.pushPose();
            ps.translate(cx, -0.28F, footZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.06F, 0.18F, iron, light);
            ps.popPose();

            // Stabilizer foot plate
            ps.pushPose();
            // The 0.56 plate starts 0.28 back in x and z, so it is centred under the jack with its
            // bottom at y -0.30. The two ribs cross at its middle: offset 0.26 plus half their
            // 0.04 width gives 0.28.
            ps.translate(cx - 0.28F, -0.30F, footZ - 0.28F);
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.56F, 0.06F, 0.56F, gray, light);
            // Cross ribs on the foot plate
            VehicleGeometryHelper.renderBox(ps, vc, 0.26F, 0.06F, 0.03F, 0.04F, 0.02F, 0.50F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.03F, 0.06F, 0.26F, 0.50F, 0.02F, 0.04F, darkGray, light);
            ps.popPose();

            // Line running along the top of the outrigger beam
            float lineStartZ = cz + (dirZ > 0 ? 0.05F : -0.05F);
            float lineEndZ = footZ + (dirZ > 0 ? -0.05F : 0.05F);
            // min and abs keep the line box starting at the lower z with a positive size in both
            // directions. On the +z side it runs from 1.37 to 2.715 (span 1.345); on the -z side
            // it runs from -2.715 to -1.37.
            float lineMinZ = Math.min(lineStartZ, lineEndZ);
            float lineSpanZ = Math.abs(lineEndZ - lineStartZ);
            VehicleGeometryHelper.renderBox(ps, vc, cx + 0.05F, 0.15F, lineMinZ,
                0.04F, 0.04F, lineSpanZ, darkGray, light);
        }
    }

    private void renderDrawbar(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {

        float halfLen = TRAILER_LENGTH / 2;
        float barStart = -halfLen;

        // Main drawbar beam
        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH, 0.05F, -0.08F,
            DRAWBAR_LENGTH, 0.16F, 0.16F, iron, light);

        // Towing eye at the tip
        ps.pushPose();
        // The beam reaches 1.4 beyond the deck end, from x -4.2 to -2.8, and is 0.16 wide, centred
        // on z 0. The towing eye sits at its tip, x -4.2.
        ps.translate(barStart - DRAWBAR_LENGTH, 0.13F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.12F, 0.12F, iron, light);
        ps.popPose();

        // Side braces
        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH * 0.70F, 0.02F, -0.50F,
            DRAWBAR_LENGTH * 0.70F, 0.08F, 0.08F, darkGray, light);
        // The braces cover the 70 % of the drawbar nearest the deck, from x -2.8 - 0.98 = -3.78 to
        // the deck end, at z -0.50 to -0.42 and 0.42 to 0.50.
        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH * 0.70F, 0.02F, 0.42F,
            DRAWBAR_LENGTH * 0.70F, 0.08F, 0.08F, darkGray, light);

        // Small bracket near the tip
        VehicleGeometryHelper.renderBox(ps, vc, barStart - DRAWBAR_LENGTH + 0.1F, 0.0F, 0.15F,
            0.4F, 0.06F, 0.04F, darkGray, light);
    }

    private void renderGeneratorShed(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, TextureAtlasSprite black, int light) {

        // Generator shed at the drawbar end of the deck
        float shedX = -2.55F;
        // The shed stands on the 0.04 deck plate (0.35 + 0.04 = 0.39) and covers x -2.55 to -1.70
        // and z -0.90 to -0.25. Its door on the low-x face therefore faces the drawbar.
        float shedY = TRAILER_HEIGHT + 0.04F;
        float shedZ = -0.9F;
        float shedW = 0.85F;
        float shedH = 0.75F;
        float shedD = 0.65F;

        // Shed walls
        VehicleGeometryHelper.renderBox(ps, vc, shedX, shedY, shedZ,
            shedW, shedH, shedD, oliveDark, light);

        // Shed roof — dark gray steel
        VehicleGeometryHelper.renderBox(ps, vc, shedX - 0.02F, shedY + shedH, shedZ - 0.02F,
            shedW + 0.04F, 0.04F, shedD + 0.04F, darkGray, light);

        // Shed door — recessed
        VehicleGeometryHelper.renderBox(ps, vc, shedX - 0.005F, shedY + 0.08F, shedZ + 0.1F,
            0.01F, shedH - 0.2F, shedD - 0.2F, black, light);
        // Door latch
        ps.pushPose();
        ps.translate(shedX - 0.02F, shedY + shedH * 0.5F, shedZ + shedD * 0.6F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.1F, iron, light);
        ps.popPose();

        // Generator exhaust pipe — protruding from shed top
        ps.pushPose();
        ps.translate(shedX + shedW - 0.15F, shedY + shedH, shedZ + 0.2F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06F, 0.5F, darkGray, light);
        ps.popPose();
        // Exhaust pipe cap
        ps.pushPose();
        // The pipe rises 0.5 from the roof line at 1.14 to 1.64. The cap is placed 0.52 above the
        // roof, so it starts 0.02 above the pipe's top.
        ps.translate(shedX + shedW - 0.15F, shedY + shedH + 0.52F, shedZ + 0.2F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.08F, 0.04F, iron, light);
        ps.popPose();

        // Vent louvers on shed side
        for (int i = 0; i < 4; i++) {
            // Four 0.1-wide louvers start at x -2.45, -2.30, -2.15 and -2.00, on the +z wall at z
            // -0.25.
            VehicleGeometryHelper.renderBox(ps, vc, shedX + 0.1F + i * 0.15F, shedY + shedH - 0.25F,
                shedZ + shedD - 0.005F, 0.1F, 0.15F, 0.01F, darkGray, light);
        }

        // Round housing sticking out of the shed side
        ps.pushPose();
        ps.translate(shedX + shedW * 0.5F, shedY + 0.15F, shedZ + shedD + 0.15F);
        // Turning +90° about X swings the Y-cylinder builder's axis onto +z. The round housing
        // therefore lies sideways and points outward, starting 0.15 beyond the +z wall.
        ps.mulPose(Axis.XP.rotationDegrees(90));
        VehicleGeometryHelper.renderCylinderY(ps, vc, 10, 0.12F, 0.3F, iron, light);
        ps.popPose();
    }

    private void renderElectronicsCabinet(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite gray, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, TextureAtlasSprite copper, TextureAtlasSprite yellow, int light) {

        // Electronics cabinet with a beacon on top
        float cabX = -2.3999999F;
        // Like the shed, the cabinet stands on the deck plate at 0.39. It covers x -2.40 to -1.80
        // and z 0.30 to 0.80, on the +z side of the centre line, while the shed is on the -z side.
        float cabY = TRAILER_HEIGHT + 0.04F;
        float cabZ = 0.3F;
        float cabW = 0.6F;
        float cabH = 0.95F;
        float cabD = 0.5F;

        // Main cabinet body
        VehicleGeometryHelper.renderBox(ps, vc, cabX, cabY, cabZ,
            cabW, cabH, cabD, gray, light);

        // Cabinet door
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.02F, cabY + 0.10F, cabZ + 0.10F,
            cabW - 0.04F, cabH - 0.20F, 0.02F, darkGray, light);
        // Panel on the door
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.10F, cabY + cabH - 0.35F, cabZ + 0.12F,
            cabW - 0.2F, 0.2F, 0.01F, darkGray, light);
        // Row of three buttons
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.15F, cabY + 0.30F, cabZ + 0.12F,
            0.06F, 0.06F, 0.01F, iron, light);
        // The three buttons step 0.12 in x, at 0.15, 0.27 and 0.39 from the cabinet edge, leaving
        // 0.06 between neighbours.
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.27F, cabY + 0.30F, cabZ + 0.12F,
            0.06F, 0.06F, 0.01F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.39F, cabY + 0.30F, cabZ + 0.12F,
            0.06F, 0.06F, 0.01F, iron, light);

        // Power terminal posts
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.1F, cabY + 0.08F, cabZ + 0.12F,
            0.1F, 0.08F, 0.01F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabX + 0.25F, cabY + 0.08F, cabZ + 0.12F,
            0.1F, 0.08F, 0.01F, copper, light);

        // Top mounting plate
        VehicleGeometryHelper.renderBox(ps, vc, cabX - 0.02F, cabY + cabH, cabZ - 0.02F,
            cabW + 0.04F, 0.04F, cabD + 0.04F, darkGray, light);

        // Thin antenna on top
        ps.pushPose();
        ps.translate(cabX + 0.12F, cabY + cabH + 0.04F, cabZ + cabD - 0.12F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015F, 0.5F, iron, light);
        ps.popPose();

        // Beacon: base, amber lens and top cap
        float beaconX = cabX + cabW - 0.15F;
        // beaconY is 1.39, 0.01 above the 1.38 top of the mounting plate. Base, lens and cap are
        // stacked end to end: 0 to 0.04, 0.04 to 0.12 and 0.12 to 0.145, with radii shrinking from
        // 0.06 to 0.055 to 0.04.
        float beaconY = cabY + cabH + 0.05F;
        float beaconZ = cabZ + 0.15F;

        // Beacon base
        ps.pushPose();
        ps.translate(beaconX, beaconY, beaconZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06F, 0.04F, iron, light);
        ps.popPose();

        // Beacon lens — amber
        ps.pushPose();
        ps.translate(beaconX, beaconY + 0.04F, beaconZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.055F, 0.08F, yellow, light);
        ps.popPose();

        // Cap on top of beacon
        ps.pushPose();
        ps.translate(beaconX, beaconY + 0.12F, beaconZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.025F, darkGray, light);
        ps.popPose();
    }

    private void renderLandingGear(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {

        float halfLen = TRAILER_LENGTH / 2;
        // The landing gear sits 0.35 beyond the deck end at x -3.15, under the drawbar, and all
        // its parts are centred on z 0.
        float gearX = -halfLen - 0.35F;

        // Landing leg outer tube
        ps.pushPose();
        ps.translate(gearX, -0.22F, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06F, 0.20F, darkGray, light);
        ps.popPose();

        // Landing leg inner tube
        ps.pushPose();
        ps.translate(gearX, -0.29000002F, 0);
        // The inner tube runs from -0.29 to -0.17, overlapping the outer tube's -0.22 to -0.02.
        // Its lower end sits inside the foot plate, which spans -0.30 to -0.26.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.045F, 0.12F, iron, light);
        ps.popPose();

        // Foot plate
        VehicleGeometryHelper.renderBox(ps, vc, gearX - 0.15F, -0.30F, -0.15F,
            0.3F, 0.04F, 0.3F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, gearX - 0.17F, -0.26000002F, -0.17F,
            0.34F, 0.015F, 0.34F, iron, light);

        // Crank shaft and handle
        ps.pushPose();
        ps.translate(gearX + 0.05F, -0.12F, 0);
        // A 90° yaw turns the Z-cylinder builder's axis onto +x, so the crank shaft runs along the
        // trailer. The handle knob at z 0.16 stands upright.
        ps.mulPose(Axis.YP.rotationDegrees(90));
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.18F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(gearX + 0.05F, -0.10F, 0.16F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025F, 0.06F, darkGray, light);
        ps.popPose();

        // Mounting block at the top of the leg
        VehicleGeometryHelper.renderBox(ps, vc, gearX - 0.08F, -0.05F, -0.08F,
            0.16F, 0.08F, 0.16F, iron, light);
    }

    private void renderRearPanel(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite oliveDark, TextureAtlasSprite darkGray,
            TextureAtlasSprite iron, TextureAtlasSprite red, TextureAtlasSprite yellow, int light) {

        float halfLen = TRAILER_LENGTH / 2;
        float halfWid = TRAILER_WIDTH / 2;
        // Every part of the rear panel is positioned relative to panelX, 0.005 past the deck end.
        float panelX = halfLen + 0.005F;

        // Rear panel
        VehicleGeometryHelper.renderBox(ps, vc, panelX, -0.04F, -halfWid + 0.08F,
            0.04F, 0.32999998F, TRAILER_WIDTH - 0.16F, oliveDark, light);

        // Left and right light clusters: housing, red and yellow lenses, mounting strips
        float lightY = 0.05F;
        float lightH = 0.16F;
        // The two start points give mirror-image clusters at z -1.12 to -0.96 and 0.96 to 1.12,
        // because the right cluster starts its 0.16 width 0.34 in from the edge. In each cluster
        // the red lens (from y 0.14) sits above the yellow one (from 0.07).
        for (float lz : new float[]{-halfWid + 0.18F, halfWid - 0.34F}) {
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04F, lightY, lz,
                0.03F, lightH, 0.16F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.07F, lightY + 0.09F, lz + 0.01F,
                0.015F, 0.05F, 0.14F, red, light);
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.07F, lightY + 0.02F, lz + 0.01F,
                0.015F, 0.05F, 0.14F, yellow, light);
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04F, lightY - 0.01F, lz - 0.01F,
                0.02F, 0.02F, 0.18F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04F, lightY + lightH - 0.01F, lz - 0.01F,
                0.02F, 0.02F, 0.18F, iron, light);
        }

        // Centre plate and small yellow reflectors near the ends
        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04F, 0.02F, -0.18F, 0.02F, 0.10F, 0.36F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.055F, 0.03F, -0.17F, 0.01F, 0.08F, 0.34F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04F, -0.02F, -halfWid + 0.12F, 0.02F, 0.04F, 0.08F, yellow, light);
        // The reflectors at z -1.18 to -1.10 and 1.10 to 1.18 mirror each other. The centre plate
        // spans -0.18 to 0.18, with a darker inset 0.01 in from each end.
        VehicleGeometryHelper.renderBox(ps, vc, panelX + 0.04F, -0.02F, halfWid - 0.20F, 0.02F, 0.04F, 0.08F, yellow, light);

        // Rear bumper brackets below the panel
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.02F, -0.25F, -halfWid - 0.05F,
            0.04F, 0.22F, 0.12F, darkGray, light);
        // The brackets at z -1.35 to -1.23 and 1.23 to 1.35 are symmetric about the centre line.
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.02F, -0.25F, halfWid - 0.07F,
            0.04F, 0.22F, 0.12F, darkGray, light);
    }

    private void renderCableReel(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite black, TextureAtlasSprite iron, TextureAtlasSprite copper, int light) {

        // Cable reel on the deck
        float reelX = -1.3F;
        // The reel axis runs along z at height 0.65 and x -1.3.
        float reelY = TRAILER_HEIGHT + 0.3F;
        float reelZ = -1.4499999F;

        // Reel flange
        ps.pushPose();
        ps.translate(reelX, reelY, reelZ);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.3F, 0.05F, iron, light);
        ps.popPose();

        // Reel flange — opposite side
        ps.pushPose();
        // The flanges start at z -1.45 and -1.85 and are 0.05 thick. The cable core runs 0.4 from
        // -1.85 to -1.45, and the 0.55 axle runs from -1.95 to -1.40, reaching past the far
        // flange.
        ps.translate(reelX, reelY, reelZ - 0.4F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.3F, 0.05F, iron, light);
        ps.popPose();

        // Cable wound around hub
        ps.pushPose();
        ps.translate(reelX, reelY, reelZ - 0.4F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, 0.25F, 0.4F, black, light);
        ps.popPose();

        // Reel axle
        ps.pushPose();
        ps.translate(reelX, reelY, reelZ - 0.5F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03F, 0.55F, iron, light);
        ps.popPose();

        // Reel support stands
        VehicleGeometryHelper.renderBox(ps, vc, reelX - 0.05F, 0.35F, reelZ - 0.45F,
            0.1F, 0.3F, 0.05F, iron, light);
        // Both stands rise from the deck top at 0.35 to the reel axis height 0.65, at z -1.90 to
        // -1.85 and -1.50 to -1.45, each touching a flange.
        VehicleGeometryHelper.renderBox(ps, vc, reelX - 0.05F, 0.35F, reelZ - 0.05F,
            0.1F, 0.3F, 0.05F, iron, light);

        // Loose cable end (copper accent)
        VehicleGeometryHelper.renderBox(ps, vc, reelX + 0.05F, reelY - 0.03F, reelZ - 0.3F,
            0.05F, 0.05F, 0.4F, copper, light);
    }

    private void renderPedestalLower(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, int light) {

        // Fixed lower pedestal on the deck: base drum, ring of bolts, top ring
        float plY = TRAILER_HEIGHT;

        // Main pedestal drum
        ps.pushPose();
        ps.translate(0, plY, 0);
        // This drum is fixed to the trailer and goes into the cached mesh. It spans y 0.35 to 0.55
        // with radius 0.95, and renderPedestalUpper continues from that 0.55 height in the
        // rotating turret frame.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 24, PEDESTAL_LOWER_DIA / 2,
            PEDESTAL_LOWER_H, darkGray, light);
        ps.popPose();

        // 8 bolts around the top of the drum
        for (int i = 0; i < 8; i++) {
            // Eight 45° steps place the bolts on a 0.85 circle, inside the 0.95 drum radius. For i
            // = 1 the angle is π/4 and the bolt lands at x = z ≈ 0.601.
            double ang = (2 * Math.PI * i) / 8.0;
            float bx = (float)(Math.cos(ang) * 0.85F);
            float bz = (float)(Math.sin(ang) * 0.85F);
            ps.pushPose();
            ps.translate(bx, 0.53000003F, bz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.035F, 0.04F, iron, light);
            ps.popPose();
        }

        // Top ring of the pedestal
        ps.pushPose();
        ps.translate(0, 0.51F, 0);
        // The ring spans y 0.51 to 0.56 with radius 0.97, 0.02 beyond the drum. The bolts at 0.53
        // to 0.57 poke through its top.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 24, PEDESTAL_LOWER_DIA / 2 + 0.02F, 0.05F, iron, light);
        ps.popPose();
    }

    private void renderPedestalUpper(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite darkGray, TextureAtlasSprite gray, TextureAtlasSprite iron, int light) {

        // Rotating upper pedestal, drawn in turret-local coordinates

        // Main bearing housing
        VehicleGeometryHelper.renderCylinderY(ps, vc, 20, PEDESTAL_UPPER_DIA / 2,
            PEDESTAL_UPPER_H, gray, light);

        // Four posts around the housing at 45° offsets
        for (int i = 0; i < 4; i++) {
            // The π/4 offset puts the four posts at 45°, 135°, 225° and 315° on the 0.8 housing
            // radius. Each 0.08 post is centred there by the -0.04 shifts and spans y 0.04 to
            // 0.31.
            double ang = (2.0 * Math.PI * i) / 4.0 + Math.PI / 4.0;
            float cx = (float)(Math.cos(ang) * (PEDESTAL_UPPER_DIA / 2));
            float cz = (float)(Math.sin(ang) * (PEDESTAL_UPPER_DIA / 2));
            ps.pushPose();
            ps.translate(cx - 0.04F, PEDESTAL_UPPER_H - 0.31F, cz - 0.04F);
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.08F, 0.26999998F, 0.08F, darkGray, light);
            ps.popPose();
        }

        // Front and rear brackets on top of the housing
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, 0.32999998F, 0.40F, 0.16F, 0.25F, 0.15F, iron, light);
        // The two brackets mirror each other across z = 0 (0.40 to 0.55 and -0.55 to -0.40). They
        // start at 0.33, 0.02 below the housing top at 0.35.
        VehicleGeometryHelper.renderBox(ps, vc, -0.08F, 0.32999998F, -0.55F, 0.16F, 0.25F, 0.15F, iron, light);

        // Cross shaft with a collar at each end
        ps.pushPose();
        ps.translate(0.6F, 0.53F, 0.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.08F, 1.2F, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0.72F, 0.53F, 0.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.12F, 0.12F, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(-0.6F, 0.53F, 0.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 10, 0.12F, 0.12F, iron, light);
        ps.popPose();

        // Small angled struts with rings on each side
        for (int side = -1; side <= 1; side += 2) {
            // side takes -1 and +1, mirroring each strut group to x ±0.45. Each group has an
            // upright rod, a second rod tilted -25° about X that starts where the first ends (0.14
            // up), and two thin rings on the upright at 0.05 and 0.13.
            float sx = side * 0.45F;
            float sz = 0.12F;

            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.00F, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025F, 0.14F, darkGray, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.14F, sz);
            ps.mulPose(Axis.XP.rotationDegrees(-25F));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025F, 0.14F, darkGray, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.05F, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.035F, 0.015F, iron, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(sx, PEDESTAL_UPPER_H + 0.13F, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.035F, 0.015F, iron, light);
            ps.popPose();
        }
    }

    private void renderHydraulicCylinders(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            float pitchDeg, int light) {

        // One hydraulic ram on each side, running from the turret to the launcher's rear bottom
        // and following the launcher pitch.
        float pitchRad = (float) Math.toRadians(pitchDeg);
        // The attachment point repeats render's launcher transform by hand. The launcher-local
        // point (0, 0, -LAUNCHER_LENGTH / 2) is raised half the height, rotated by -pitch about X,
        // then lifted by PEDESTAL_UPPER_H, giving the launcher's rear-face centre in turret
        // coordinates. Changing the launcher frame in render without changing these formulas
        // detaches the rams.
        float cosP = (float)Math.cos(pitchRad);
        float sinP = (float)Math.sin(pitchRad);

        // Launcher body rear bottom in turret-local coords
        float launcherRearBottomY = PEDESTAL_UPPER_H
            + LAUNCHER_HEIGHT / 2 * cosP + (-LAUNCHER_LENGTH / 2) * sinP;
        // At pitch 0, cos 1 and sin 0 give y = 0.35 + 0.7 = 1.05 and z = -1.8, the launcher's rear
        // end at its centre height.
        float launcherRearBottomZ = -LAUNCHER_HEIGHT / 2 * sinP
            + (-LAUNCHER_LENGTH / 2) * cosP;

        float baseY = 0.29999998F;
        float baseZ = -0.6F;

        for (int side = -1; side <= 1; side += 2) {
            float sideX = side * 0.55F;
            // Vector from cylinder base to launcher attachment
            float dy = launcherRearBottomY - baseY;
            float dz = launcherRearBottomZ - baseZ;
            float len = (float)Math.sqrt(dy * dy + dz * dz);
            // At pitch 0, dy = 1.05 - 0.3 = 0.75 and dz = -1.8 + 0.6 = -1.2, so len ≈ 1.415 and
            // atan2 gives about 148.0°. Both sides use the same values; only x differs.
            float angle = (float)Math.toDegrees(Math.atan2(dy, dz));

            ps.pushPose();
            ps.translate(sideX, baseY, baseZ);
            // Rotating by 90 - angle about X turns the builder's +Y axis onto the
            // base-to-attachment direction. For 148° the rotation is -58°, which takes +Y to (0,
            // 0.53, -0.85), the same direction as (0.75, -1.2) / 1.415.
            ps.mulPose(Axis.XP.rotationDegrees(90 - angle));

            // Cylinder barrel body
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, HYDRAULIC_CYLINDER_RADIUS,
                len * 0.6F, darkGray, light);

            // Piston rod
            ps.pushPose();
            // The rod starts at 55 % of the length, inside the barrel, which ends at 60 %, and
            // runs half the length to 105 %. At len 1.415 the barrel spans 0 to 0.849 and the rod
            // 0.778 to 1.486, so the two always overlap by 5 % of the length.
            ps.translate(0, len * 0.55F, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 10, HYDRAULIC_PISTON_RADIUS,
                len * 0.5F, iron, light);
            ps.popPose();

            // Pivot bracket at the base
            ps.pushPose();
            ps.translate(0, -0.04F, 0);
            VehicleGeometryHelper.renderBox(ps, vc, -0.07F, 0, -0.06F, 0.14F, 0.08F, 0.12F, iron, light);
            ps.popPose();

            // Pivot bracket at the launcher end
            ps.pushPose();
            // This bracket sits exactly len along the ram axis, at the computed attachment point.
            ps.translate(0, len, 0);
            VehicleGeometryHelper.renderBox(ps, vc, -0.07F, -0.04F, -0.06F, 0.14F, 0.08F, 0.12F, iron, light);
            ps.popPose();

            ps.popPose();
        }
    }

    private void renderLauncherHousing(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite oliveDark, TextureAtlasSprite olive,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black,
            TextureAtlasSprite red, TextureAtlasSprite green,
            int ammo, int loadingIdx, float loadProg, boolean active, int light) {

        float hw = LAUNCHER_WIDTH / 2;
        float hh = LAUNCHER_HEIGHT / 2;
        // The half sizes are 0.7, 0.7 and 1.8, and the launcher frame from render has its origin
        // at the box centre. The shell below has bottom, top, side and rear panels but none at +z;
        // renderLauncherFrontFace closes that end with a plate at hl - 0.01.
        float hl = LAUNCHER_LENGTH / 2;

        // === Main launcher body — hollow shell around four tubes ===
        float edge = 0.08F;
        // Bottom panel
        VehicleGeometryHelper.renderBox(ps, vc, -hw, -hh, -hl, LAUNCHER_WIDTH, edge, LAUNCHER_LENGTH, oliveDark, light);
        // Top panel
        VehicleGeometryHelper.renderBox(ps, vc, -hw, hh - edge, -hl, LAUNCHER_WIDTH, edge, LAUNCHER_LENGTH, oliveDark, light);
        // Left side
        VehicleGeometryHelper.renderBox(ps, vc, -hw, -hh + edge, -hl, edge, LAUNCHER_HEIGHT - edge * 2, LAUNCHER_LENGTH, oliveDark, light);
        // Right side
        VehicleGeometryHelper.renderBox(ps, vc, hw - edge, -hh + edge, -hl, edge, LAUNCHER_HEIGHT - edge * 2, LAUNCHER_LENGTH, oliveDark, light);
        // Rear face
        VehicleGeometryHelper.renderBox(ps, vc, -hw + edge, -hh + edge, -hl,
            LAUNCHER_WIDTH - edge * 2, LAUNCHER_HEIGHT - edge * 2, edge, oliveDark, light);

        // Stiffening ribs along sides — both left & right side for symmetry
        for (int i = 0; i < 3; i++) {
            // The ribs sit at 25 %, 50 % and 75 % of the length, z -0.9, 0 and 0.9. The left rib
            // starts 0.02 outside the left wall and the right one 0.01 inside the right wall, so
            // both stand 0.02 proud of their wall.
            float rz = -hl + LAUNCHER_LENGTH * (0.25F + i * 0.25F);
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.02F, -hh + 0.1F, rz - 0.04F, 0.03F, LAUNCHER_HEIGHT - 0.2F, 0.08F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.01F, -hh + 0.1F, rz - 0.04F, 0.03F, LAUNCHER_HEIGHT - 0.2F, 0.08F, iron, light);
        }

        // Seam lines along sides
        for (float seamY : new float[]{-hh + 0.4F, -hh + 0.85F}) {
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.005F, seamY, -hl + 0.1F, 0.02F, 0.015F, LAUNCHER_LENGTH - 0.2F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.015F, seamY, -hl + 0.1F, 0.02F, 0.015F, LAUNCHER_LENGTH - 0.2F, darkGray, light);
        }

        // Grab handles on each side (3 per side), bar plus two brackets
        for (int i = 0; i < 3; i++) {
            // The handles sit at 20 %, 50 % and 80 % of the length, z -1.08, 0 and 1.08. Each 0.3
            // bar starts 0.15 before that point, and its two brackets sit at the bar's ends.
            float hz = -hl + LAUNCHER_LENGTH * (0.2F + i * 0.3F);
            ps.pushPose();
            ps.translate(-hw - 0.07F, -hh + 0.22F, hz - 0.15F);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.3F, iron, light);
            ps.popPose();
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.04F, -hh + 0.2F, hz - 0.16F, 0.05F, 0.06F, 0.02F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.04F, -hh + 0.2F, hz + 0.14F, 0.05F, 0.06F, 0.02F, iron, light);

            ps.pushPose();
            ps.translate(hw + 0.05F, -hh + 0.22F, hz - 0.15F);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.3F, iron, light);
            ps.popPose();
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.01F, -hh + 0.2F, hz - 0.16F, 0.05F, 0.06F, 0.02F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw - 0.01F, -hh + 0.2F, hz + 0.14F, 0.05F, 0.06F, 0.02F, iron, light);
        }

        // Service hatches on each side
        for (float hatchZ : new float[]{-hl + LAUNCHER_LENGTH * 0.375F, -hl + LAUNCHER_LENGTH * 0.625F}) {
            // The hatches are centred at z -0.45 and 0.45 (37.5 % and 62.5 % of the length) and
            // are 0.4 long, so each fits between two ribs.
            VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.025F, -hh + 0.55F, hatchZ - 0.2F, 0.015F, 0.28F, 0.4F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, hw + 0.01F, -hh + 0.55F, hatchZ - 0.2F, 0.015F, 0.28F, 0.4F, darkGray, light);
        }

        // === Lifting lugs on the top corners ===
        float[][] lugs = {
            {-hw + 0.15F, hl - 0.15F},   // Front left
            {hw - 0.15F, hl - 0.15F},    // Front right
            {-hw + 0.15F, -hl + 0.15F},  // Rear left
            {hw - 0.15F, -hl + 0.15F}    // Rear right
        };
        // Each lug pops its pose after the second translate, so the 0.08 lift for the ring stays
        // local to that lug.
        for (var l : lugs) {
            ps.pushPose();
            ps.translate(l[0], hh + 0.01F, l[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.08F, 0.08F, iron, light);
            ps.translate(0, 0.08F, 0);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06F, 0.02F, iron, light);
            ps.popPose();
        }

        // Two longitudinal rails on top
        VehicleGeometryHelper.renderBox(ps, vc, -hw + 0.3F, hh + 0.005F, -hl + 0.3F, 0.06F, 0.06F, 3.0F, darkGray, light);
        // The rails run 3.0 from z -1.5 to 1.5, at x -0.40 to -0.34 and 0.34 to 0.40.
        VehicleGeometryHelper.renderBox(ps, vc, hw - 0.36F, hh + 0.005F, -hl + 0.3F, 0.06F, 0.06F, 3.0F, darkGray, light);

        // Top longitudinal bolt rows along both edges
        int boltCountZ = 8;
        // Eight bolts span LAUNCHER_LENGTH minus 0.15 at each end. The step is 3.3 / 7 ≈ 0.471, so
        // bz runs from -1.65 to 1.65, and each row position has a bolt at x -0.6 and at x 0.6.
        float boltZStep = (LAUNCHER_LENGTH - 0.3F) / (boltCountZ - 1);
        for (int i = 0; i < boltCountZ; i++) {
            float bz = -hl + 0.15F + i * boltZStep;
            for (int sx = -1; sx <= 1; sx += 2) {
                float bx = sx * (hw - 0.1F);
                ps.pushPose();
                ps.translate(bx, hh + 0.01F, bz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025F, 0.025F, iron, light);
                ps.popPose();
            }
        }

        // Transverse bolt rows on top (5 bolts each) at the front and rear edges
        for (float bz : new float[]{-hl + 0.15F, hl - 0.15F}) {
            for (int i = 0; i < 5; i++) {
                // The five bolts step (1.4 - 0.5) / 4 = 0.225 from x -0.45 to 0.45, repeated at z
                // -1.65 and 1.65.
                float bx = -hw + 0.25F + i * (LAUNCHER_WIDTH - 0.5F) / 4;
                ps.pushPose();
                ps.translate(bx, hh + 0.01F, bz);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025F, 0.025F, iron, light);
                ps.popPose();
            }
        }

        // === Front face with the four tube openings ===
        renderLauncherFrontFace(ps, vc, darkGray, iron, black, olive, oliveDark, ammo, loadingIdx, loadProg, hw, hh, hl, light);

        // Rear caps behind each tube, with a small fitting below the centre
        for (int i = 0; i < 4; i++) {
            // i % 2 picks the column and i / 2 the row, so tubes 0 and 1 are the lower pair and 2
            // and 3 the upper pair. renderLauncherFrontFace uses the same mapping, so each cap
            // lines up with the opening of the same index. Each 0.44 cap spans z -1.9 to -1.8,
            // just behind the rear face.
            float sx = (i % 2 == 0) ? -0.3F : 0.3F;
            float sy = (i / 2 == 0) ? -0.3F : 0.3F;
            float halfCan = 0.22F;
            VehicleGeometryHelper.renderBox(ps, vc, sx - halfCan, sy - halfCan, -hl - 0.1F,
                halfCan * 2, halfCan * 2, 0.1F, darkGray, light);
            ps.pushPose();
            ps.translate(sx, sy - 0.15F, -hl - 0.12F);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03F, 0.05F, iron, light);
            ps.popPose();
        }

        // Status indicator (red / green) on top near the rear
        TextureAtlasSprite indicator = active ? green : red;
        // The indicator is green when active and red otherwise, on the top surface 0.15 in from
        // the rear end.
        VehicleGeometryHelper.renderBox(ps, vc, -0.05F, hh + 0.02F, -hl + 0.15F, 0.1F, 0.06F, 0.1F, indicator, light);
    }

    private void renderLauncherFrontFace(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black,
            TextureAtlasSprite olive, TextureAtlasSprite oliveDark,
            int ammo, int loadingIdx, float loadProg,
            float hw, float hh, float hl, int light) {

        // Deep recessed face plate — front face of launcher
        VehicleGeometryHelper.renderBox(ps, vc, -hw + 0.08F, -hh + 0.08F, hl - 0.01F,
            LAUNCHER_WIDTH - 0.16F, LAUNCHER_HEIGHT - 0.16F, 0.02F, darkGray, light);

        // Four tube openings
        for (int i = 0; i < 4; i++) {
            // Index 0 maps to (-0.3, -0.3), 1 to (0.3, -0.3), 2 to (-0.3, 0.3) and 3 to (0.3,
            // 0.3), matching the rear caps.
            float sx = (i % 2 == 0) ? -0.3F : 0.3F;
            float sy = (i / 2 == 0) ? -0.3F : 0.3F;
            // Tubes fill in index order: ammo 2 marks tubes 0 and 1 as loaded, ammo 0 or less
            // marks none, and 4 or more marks all four.
            boolean loaded = i < ammo;

            // Square steel frame around each tube opening
            float halfSq = TUBE_CANISTER_SQUARE / 2;
            // Four 0.03 bars form a square of side 0.55 around the tube centre (halfSq 0.275),
            // just in front of the face at hl.
            VehicleGeometryHelper.renderBox(ps, vc, sx - halfSq, sy + halfSq - 0.03F, hl + 0.001F,
                TUBE_CANISTER_SQUARE, 0.03F, 0.04F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - halfSq, sy - halfSq, hl + 0.001F,
                TUBE_CANISTER_SQUARE, 0.03F, 0.04F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - halfSq, sy - halfSq, hl + 0.001F,
                0.03F, TUBE_CANISTER_SQUARE, 0.04F, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + halfSq - 0.03F, sy - halfSq, hl + 0.001F,
                0.03F, TUBE_CANISTER_SQUARE, 0.04F, iron, light);

            // Dark recess inside the opening
            ps.pushPose();
            // The black capped cylinder starts 0.20 inside the front face. Its length equals its
            // radius, 0.23, so it ends 0.03 proud of the face.
            ps.translate(sx, sy, hl - 0.20F);
            VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 14, TUBE_OPENING_RADIUS, TUBE_OPENING_RADIUS, black, light);
            ps.popPose();
            if (loaded) {
                // Cover disc shown over a loaded tube
                ps.pushPose();
                // The cover starts at hl + 0.033, just past the recess end at hl + 0.03, so only
                // loaded tubes hide the black opening.
                ps.translate(sx, sy, hl + 0.033F);
                VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 14, TUBE_OPENING_RADIUS - 0.01F,
                    0.015F, olive, light);
                ps.popPose();
            }

            // Thin inner square frame
            float innerR = TUBE_OPENING_RADIUS + 0.015F;
            // innerR 0.245 makes this square 0.015 larger than the opening radius, at depth hl +
            // 0.042.
            VehicleGeometryHelper.renderBox(ps, vc, sx - innerR, sy + innerR - 0.005F, hl + 0.042F,
                innerR * 2, 0.006F, 0.015F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - innerR, sy - innerR - 0.001F, hl + 0.042F,
                innerR * 2, 0.006F, 0.015F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx - innerR - 0.001F, sy - innerR, hl + 0.042F,
                0.006F, innerR * 2, 0.015F, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx + innerR - 0.005F, sy - innerR, hl + 0.042F,
                0.006F, innerR * 2, 0.015F, darkGray, light);

            // Four bolts at the corners of the frame
            float boltOff = halfSq - 0.06F;
            // boltOff 0.215 puts each bolt 0.06 in from a corner of the 0.55 frame.
            for (var bp : new float[][]{{sx - boltOff, sy - boltOff}, {sx + boltOff, sy - boltOff},
                    {sx - boltOff, sy + boltOff}, {sx + boltOff, sy + boltOff}}) {
                ps.pushPose();
                ps.translate(bp[0], bp[1], hl + 0.025F);
                VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02F, 0.03F, iron, light);
                ps.popPose();
            }

            // Loading animation: missile sliding into the tube being loaded
            if (i == loadingIdx && loadProg > 0.0F && loadProg < 1.0F) {
                // Only the tube whose index equals loadingIdx animates, and only while progress is
                // strictly between 0 and 1. A loadingIdx outside 0 to 3, such as a negative one,
                // matches no tube.
                renderLoadingMissileProp(ps, vc, olive, iron, sx, sy, loadProg, light);
            }
        }
    }

    private void renderLoadingMissileProp(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite olive, TextureAtlasSprite iron,
            float sx, float sy, float progress, int light) {
        // Missile slides forward from behind the launcher until its back reaches the rear face
        float propLen = LAUNCHER_LENGTH * 0.9F;
        float propRadius = 0.2F;
        float hl = LAUNCHER_LENGTH / 2;
        // propLen 3.24 and hl 1.8 put the start at z -5.04 and the end at -1.8.
        float z0 = -hl - propLen;       // Start: fully behind the rear face
        float z1 = -hl;                  // End: back at the rear face
        // The slide is linear: progress 0.5 puts the back at z -3.42, so the body spans -3.42 to
        // -0.18. At progress 1 its front would reach -1.8 + 3.24 = 1.44, short of the front face
        // at 1.8.
        float propBackZ = Mth.lerp(progress, z0, z1);

        // Missile body (sliding)
        ps.pushPose();
        ps.translate(sx, sy, propBackZ);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, propRadius, propLen, olive, light);
        ps.popPose();

        // Nose tip of the sliding missile
        ps.pushPose();
        // The tip starts 0.01 before the body's front end, so the two meet without a gap.
        ps.translate(sx, sy, propBackZ + propLen - 0.01F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 10, propRadius * 0.7F, 0.08F, iron, light);
        ps.popPose();
    }

    private void renderStatusLEDs(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite red, TextureAtlasSprite yellow, TextureAtlasSprite green,
            TextureAtlasSprite iron, boolean active, boolean hasCrew, boolean loading, int ammo, int light) {

        // Status LEDs on the trailer deck
        float baseX = -1.5F;
        // These positions are in the main frame, at y 0.40 and x -1.5, z 1.18 on the deck, so the
        // LEDs do not turn with the turret.
        float baseY = PEDESTAL_UPPER_H + 0.05F;
        // The plate spans x -1.52 to -0.96 and encloses the three 0.12 LEDs placed 0.18 apart,
        // starting at -1.5, -1.32 and -1.14.
        float baseZ = 1.18F;

        // LED mounting plate
        VehicleGeometryHelper.renderBox(ps, vc, baseX - 0.02F, baseY - 0.02F, baseZ - 0.02F,
            0.56F, 0.14F, 0.16F, iron, light);

        // Crew status LED
        TextureAtlasSprite led1 = active && hasCrew ? green : red;
        // The crew LED is green only when the launcher is both active and crewed; if either is
        // false it is red.
        VehicleGeometryHelper.renderBox(ps, vc, baseX, baseY, baseZ,
            0.12F, 0.08F, 0.12F, led1, light);

        // Loading status LED
        TextureAtlasSprite led2 = loading ? yellow : red;
        // The loading LED is yellow while render reports a loading tube index of 0 or more, and
        // red otherwise.
        VehicleGeometryHelper.renderBox(ps, vc, baseX + 0.18F, baseY, baseZ,
            0.12F, 0.08F, 0.12F, led2, light);

        // Ammo status LED
        TextureAtlasSprite led3 = ammo >= 3 ? green : (ammo >= 1 ? yellow : red);
        // The ammo LED has three tiers: 3 or more is green, 1 or 2 is yellow, and 0 or any
        // negative count is red.
        VehicleGeometryHelper.renderBox(ps, vc, baseX + 0.36F, baseY, baseZ,
            0.12F, 0.08F, 0.12F, led3, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PatriotEntity entity) {
        // All sprites come from the block atlas, the same one render binds through its render
        // type, so this returns that atlas for every entity.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
