/*
 * Draws a large eight-engine bomber entirely from generated geometry, textured with block sprites
 * from the block atlas. Fixed airframe parts are emitted once by the static build methods: the
 * fuselage, wings, fin, pylons, nacelles, cockpit interior, bomb bay and small fittings. They are
 * captured into a mesh held in a static field and replayed every frame. Each render call then
 * reads the entity's animation state and draws the moving parts on top: tail surfaces, ailerons,
 * flaps, spoilers, gear, bay doors, bombs, fan blades and glazing. All parts share one model
 * space: x runs from the nose (negative) to the tail, y is up, and z spans the wings. fuseCrownY
 * ties parts mounted on the skin to the fuselage's interpolated radius.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.B52BomberEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renderer for the bomber entity. It declares no instance fields, so the only cached data is the
 * static airframe mesh that all instances share.
 */
public class B52BomberRenderer extends EntityRenderer<B52BomberEntity> {

    /**
     * Overall sizes in blocks. The fuselage spans x from -HALF_LENGTH (nose) to +HALF_LENGTH
     * (tail), and each wing reaches z = ±HALF_SPAN.
     */
    private static final float LENGTH = 49.05f;
    private static final float HALF_LENGTH = LENGTH / 2.0f; // 24.525
    private static final float WINGSPAN = 56.39f;
    private static final float HALF_SPAN = WINGSPAN / 2.0f; // 28.195
    /**
     * Largest fuselage radius. It is also the z where each wing root and its fairing meet the
     * wing.
     */
    private static final float FUSE_RADIUS = 1.4f;
    private static final float TOTAL_HEIGHT = 12.4f;

    /**
     * Lifts the whole model. With the gear fully down, the bogie wheel centres sit at y -3.5
     * (belly -1.4, strut 1.8, a further 0.30), so the wheels' lower edge at -3.8 lands on the
     * entity's origin height.
     */
    private static final float Y_GROUND_OFFSET = 3.8f;

    /**
     * Wing planform. The root chord starts at WING_ROOT_X, and the tip leading edge is pushed aft
     * by HALF_SPAN·sin(WING_SWEEP_DEG) ≈ 16.17. Chord and thickness taper linearly from root to
     * tip, and several methods repeat this lerp to place parts on the wing.
     */
    private static final float WING_ROOT_CHORD = 11.2f;
    private static final float WING_TIP_CHORD = 3.4f;
    private static final float WING_SWEEP_DEG = 35.0f;
    private static final float WING_THICK_ROOT = 1.68f;
    private static final float WING_THICK_TIP = 0.27f;
    private static final float WING_ROOT_X = -7.0f;
    /**
     * Height of the wing's mid-thickness plane. It has to stay below FUSE_RADIUS, or the square
     * root in buildWingRootFairings gets a negative argument.
     */
    private static final float WING_MOUNT_Y = 0.84000003f;

    /**
     * Spanwise centres of the inner and outer pylons on each side. Each pylon carries two nacelles
     * TWIN_SPACING apart.
     */
    private static final float INNER_PYLON_Z = FUSE_RADIUS + 9.0f; // 10.4
    private static final float OUTER_PYLON_Z = 18.29f;

    /**
     * Each nacelle hangs under its pylon, with its axis PYLON_DROP plus NACELLE_RADIUS below the
     * wing's lower surface.
     */
    private static final float NACELLE_RADIUS = 0.55f;
    private static final float NACELLE_LENGTH = 4.5f;
    private static final float TWIN_SPACING = 1.4f;
    private static final float PYLON_DROP = 1.8f;

    private static final float VSTAB_BASE_Y = 1.3f;
    /**
     * The fin root follows the fuselage crown from x 14 over VSTAB_ROOT_CHORD. Its top sits
     * VSTAB_HEIGHT above the crown at x 14, and the tailplane and rudder take their heights from
     * the same point.
     */
    private static final float VSTAB_HEIGHT = 8.0f;
    private static final float VSTAB_ROOT_CHORD = 7.5f;
    private static final float VSTAB_TIP_CHORD = 3.0f;
    private static final float VSTAB_THICK = 0.18f;

    /**
     * Each tailplane half is a flat surface of this half span, hung at the fin tip. It pivots as a
     * whole with the elevator input.
     */
    private static final float HSTAB_HALF_SPAN = 7.925f;
    private static final float HSTAB_ROOT_CHORD = 4.0f;
    private static final float HSTAB_TIP_CHORD = 1.8f;
    private static final float HSTAB_THICK = 0.12f;

    /**
     * The bay is centred on x 0, so it runs from -4.25 to 4.25 and ±0.9 across. The doors,
     * interior and bomb rows are all laid out against these bounds.
     */
    private static final float BAY_LENGTH = 8.5f;
    private static final float BAY_HALF_WIDTH = 0.9f;
    private static final float BAY_X_START = -BAY_LENGTH / 2.0f;
    private static final float BAY_X_END = BAY_LENGTH / 2.0f;

    /**
     * Bogie pair centres. renderGear places one bogie 1.5 ahead of each and one 1.5 behind, giving
     * bogies at x -9.5, -6.5, 2.5 and 5.5.
     */
    private static final float FORE_BOGIE_X = -8.0f;
    private static final float AFT_BOGIE_X = 4.0f;
    private static final float GEAR_STRUT_LEN = 1.8f;

    /**
     * Bogie wheel radius. OUTRIGGER_Z is the spanwise position of the outrigger struts under the
     * wings.
     */
    private static final float WHEEL_R = 0.30f;
    private static final float OUTRIGGER_Z = 22.0f;

    /**
     * The nose glazing ends at GLASS_NOSE_END. The canopy spans COCKPIT_START to COCKPIT_END and
     * hinges at its aft end.
     */
    private static final float GLASS_NOSE_START = -HALF_LENGTH;
    private static final float GLASS_NOSE_END = -21.0f;
    private static final float COCKPIT_START = -20.5f;
    private static final float COCKPIT_END = -16.0f;

    private static final int FUSE_SEGMENTS = 16;
    /**
     * Points per circular profile and segments around each nacelle. Every fuselage profile from
     * circleProfile shares this count, so neighbouring profiles have matching point counts.
     */
    private static final int CYL_SEG = 12;

    /**
     * Builds CYL_SEG points on a circle of radius r as {y, z} pairs, starting at angle 0 and
     * stepping 30° (2π/12). Point 0 is therefore (r, 0), the top of the section, which fuseCrownY
     * reads as the radius.
     */
    private static float[][] circleProfile(float r) {
        float[][] p = new float[CYL_SEG][2];
        for (int i = 0; i < CYL_SEG; i++) {
            float a = (float)(i * 2 * Math.PI / CYL_SEG);
            p[i] = new float[]{r * (float)Math.cos(a), r * (float)Math.sin(a)};
        }
        return p;
    }

    /**
     * Fuselage stations along x, in ascending order from nose to tail. Entry i pairs with
     * FUS_R[i], so both arrays must keep the same length (11), and fuseCrownY's search depends on
     * the ascending order.
     */
    private static final float[] FUS_X = {
        -HALF_LENGTH, -22.0f, -19.0f, -14.0f,
        -7.0f, 0.0f, 7.0f, 14.0f,
        19.0f, 22.0f, HALF_LENGTH
    };

    /**
     * Circular sections at each station. The body grows from a near-point 0.08 at the nose, holds
     * 1.40 from x -7 to 7, and narrows to 0.25 at the tail.
     */
    private static final float[][][] FUS_R = {
        circleProfile(0.08f), circleProfile(0.60f), circleProfile(1.15f),
        circleProfile(1.35f), circleProfile(1.40f), circleProfile(1.40f),
        circleProfile(1.40f), circleProfile(1.30f), circleProfile(1.00f),
        circleProfile(0.65f), circleProfile(0.25f)
    };

    /**
     * Static, so all renderer instances share it. Null means the static geometry is rebuilt on the
     * next render.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;

    public B52BomberRenderer(EntityRendererProvider.Context context) { super(context); }

    /**
     * Drops the cached mesh. The next render rebuilds it from the build methods, using the sprites
     * fetched at that time.
     */
    public static void clearCache() { cachedAirframe = null; }

    /**
     * Captures all static geometry once, on first use. Each builder writes into a VertexCapture
     * through a fresh PoseStack, so the mesh is stored in model space and the frame's pose is
     * applied only when it is replayed.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;

        TextureAtlasSprite LGRAY = spr("block/light_gray_concrete");
        TextureAtlasSprite GRAY = spr("block/gray_concrete");
        TextureAtlasSprite DGRAY = spr("block/polished_deepslate");
        TextureAtlasSprite BLACK = spr("block/black_concrete");
        TextureAtlasSprite IRON = spr("block/iron_block");
        TextureAtlasSprite WHITE = spr("block/white_concrete");

        PoseStack ps = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // The builders are given light 0 here; render supplies the frame's light when it replays
        // the mesh through renderEntity.
        buildFuselage(ps, cap, 0, LGRAY, GRAY, DGRAY, WHITE);
        buildWings(ps, cap, 0, LGRAY, GRAY, DGRAY);
        buildWingRootFairings(ps, cap, 0, LGRAY, GRAY, DGRAY);
        buildVerticalStabilizer(ps, cap, 0, LGRAY, GRAY, DGRAY);
        buildEnginePylons(ps, cap, 0, GRAY, DGRAY, IRON);
        buildEngineNacelles(ps, cap, 0, GRAY, DGRAY, IRON, BLACK);
        buildCockpitFrame(ps, cap, 0, DGRAY, BLACK);
        buildBombBayInterior(ps, cap, 0, BLACK, DGRAY, IRON);
        buildDetails(ps, cap, 0, LGRAY, GRAY, DGRAY, WHITE, IRON);

        // Assigned only after every builder has run. If a builder throws, the field stays null and
        // the next render tries again.
        cachedAirframe = cap.buildMesh();
    }

    @Override
    public boolean shouldRender(B52BomberEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Tests only the culling bounding box against the frustum and ignores the camera position.
        // This skips the base class's distance check, so the aircraft is drawn whenever its box is
        // in view.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(B52BomberEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buf, int light) {
        // A null or removed entity draws nothing.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buf, light);
        // Has to run before the mesh is replayed below, since cachedAirframe is null on the first
        // frame and after clearCache.
        ensureCacheBuilt();
        // Cutout without back-face culling, so one-sided quads such as the wing skins and fin
        // sides show from either side.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // The sprites are looked up again each frame because the moving parts below are not
        // cached.
        TextureAtlasSprite LGRAY = spr("block/light_gray_concrete");
        TextureAtlasSprite GRAY = spr("block/gray_concrete");
        TextureAtlasSprite DGRAY = spr("block/polished_deepslate");
        TextureAtlasSprite BLACK = spr("block/black_concrete");
        TextureAtlasSprite IRON = spr("block/iron_block");
        TextureAtlasSprite WHITE = spr("block/white_concrete");
        TextureAtlasSprite GLASS = spr("block/tinted_glass");
        TextureAtlasSprite GREEN = spr("block/green_concrete");

        // Animation state, read once per frame. The progress values act as fractions from closed
        // or retracted at 0 to fully out at 1, the deflections scale the hinge angles below, and
        // fanRot is an angle in degrees.
        float gearProg = entity.getGearProgress();
        float bayProg = entity.getBombBayProgress();
        float aileronD = entity.getAileronDeflection();
        float elevatorD = entity.getElevatorDeflection();
        float rudderD = entity.getRudderDeflection();
        float flapD = entity.getFlapDeflection();
        float spoilerD = entity.getSpoilerDeflection();
        float fanRot = entity.getEngineFanRotation();
        int bombCount = entity.getBombCount();

        // Everything below is drawn inside one pushed pose, so the lift, yaw and pitch apply to
        // every part and are undone at the end.
        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // The model's nose points along -X, and adding 90° turns it to +Z at yaw 0; the
        // interpolated yaw is negated before the offset. Yaw is applied before pitch, so pitch
        // turns about the aircraft's own span axis.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0F));
        // A positive interpolated x rotation lowers the nose. At 10°, the nose tip at x -24.5
        // drops by about 24.5·sin 10° ≈ 4.3.
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));

        // Replays the static airframe with this frame's pose and light and no overlay.
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // The moving parts come after the cached mesh, each in its own pushed pose about its
        // hinge.
        renderHStab(ps, vc, light, LGRAY, GRAY, elevatorD);
        renderRudder(ps, vc, light, LGRAY, rudderD);
        renderAilerons(ps, vc, light, LGRAY, aileronD);
        renderFlaps(ps, vc, light, GRAY, flapD);
        renderSpoilers(ps, vc, light, GRAY, spoilerD);
        renderGear(ps, vc, light, IRON, BLACK, DGRAY, gearProg);
        renderBayDoors(ps, vc, light, LGRAY, DGRAY, bayProg);
        renderBombs(ps, vc, light, GREEN, IRON, bayProg, bombCount);
        renderFans(ps, vc, light, IRON, DGRAY, fanRot);

        // The glazing goes to a translucent buffer so the sprite's alpha blends. It is drawn after
        // all opaque parts.
        VertexConsumer vcG = buf.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        renderNoseGlass(ps, vcG, light, GLASS);
        renderCockpitGlass(ps, vcG, light, GLASS, DGRAY, entity.getCanopyProgress());

        ps.popPose();
    }

    /**
     * Lofts ten sections between consecutive FUS_X stations, then closes both ends with dark-gray
     * triangle fans.
     */
    private static void buildFuselage(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite white) {
        for (int i = 0; i < FUS_X.length - 1; i++) {
            // Sections 0 to 6 (x -24.525 to 14) use light gray; sections 7 to 9 (x 14 to the tail)
            // use gray.
            TextureAtlasSprite s = i < 3 ? lightGray
                    : i < 7 ? lightGray
                    : gray;
            VehicleGeometryHelper.renderMorphedExtrusion(ps, vc,
                FUS_R[i], FUS_R[i + 1], FUS_X[i], FUS_X[i + 1], s, light);
        }
        Matrix4f m = ps.last().pose();
        // The fan centre is the average of the nose profile's points, which for a full circle
        // comes out at or very near the axis.
        float cy = 0, cz = 0;
        float[][] np = FUS_R[0];
        for (float[] p : np) {
            cy += p[0];
            cz += p[1];
        }
        cy /= np.length;
        cz /= np.length;
        // Each triangle joins the centre to points i and i+1, wrapping from the last point back to
        // 0. The order (centre, next, current) with normal -X makes the cap face forward.
        for (int i = 0; i < np.length; i++) {
            int n = (i + 1) % np.length;
            VehicleGeometryHelper.addTri(vc, m,
                FUS_X[0], cy, cz, FUS_X[0], np[n][0], np[n][1], FUS_X[0], np[i][0], np[i][1],
                darkGray, light, -1, 0, 0);
        }
        cy = 0;
        cz = 0;
        float[][] tp = FUS_R[FUS_R.length - 1];
        for (float[] p : tp) {
            cy += p[0];
            cz += p[1];
        }
        cy /= tp.length;
        cz /= tp.length;
        // The tail cap lists its points in the opposite order (centre, current, next), with normal
        // +X, so it faces aft.
        for (int i = 0; i < tp.length; i++) {
            int n = (i + 1) % tp.length;
            VehicleGeometryHelper.addTri(vc, m,
                FUS_X[FUS_X.length - 1], cy, cz,
                FUS_X[FUS_X.length - 1], tp[i][0], tp[i][1],
                FUS_X[FUS_X.length - 1], tp[n][0], tp[n][1],
                darkGray, light, 1, 0, 0);
        }
    }

    /**
     * Each wing is a thin tapered slab at the mount height: top and bottom quads, a two-quad wedge
     * along the leading edge, a flat trailing-edge face and a tip cap.
     */
    private static void buildWings(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        // Aft shift of the tip leading edge: 28.195·sin 35° ≈ 16.17. The root spans x -7 to 4.2,
        // while the tip spans about 9.17 to 12.57.
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        // Side -1 builds the wing at negative z and side +1 the wing at positive z; the loop takes
        // only those two values.
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float s = (float) side;
            float rLE = WING_ROOT_X;
            float rTE = rLE + WING_ROOT_CHORD;
            float tLE = rLE + sweep;
            float tTE = tLE + WING_TIP_CHORD;
            float rZ = FUSE_RADIUS * s;
            float tZ = HALF_SPAN * s;
            // Half thickness is 0.84 at the root and 0.135 at the tip.
            float rHT = WING_THICK_ROOT / 2.0f;
            float tHT = WING_THICK_TIP / 2.0f;
            float wingY = WING_MOUNT_Y;

            // The top and bottom quads list their corners in opposite orders and carry normals +Y
            // and -Y.
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), rLE, wingY + rHT, rZ, rTE, wingY + rHT, rZ,
                tTE, wingY + tHT, tZ, tLE, wingY + tHT, tZ, lightGray, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), tLE, wingY - tHT, tZ, tTE, wingY - tHT, tZ,
                rTE, wingY - rHT, rZ, rLE, wingY - rHT, rZ, gray, light, 0, -1, 0);

            // At mid-thickness the leading edge juts 0.15 ahead at the root and 0.08 at the tip.
            // The two dark quads join that line to the top and bottom edges.
            float leFwdRoot = 0.15f;
            float leFwdTip = 0.08f;
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), rLE - leFwdRoot, wingY, rZ, rLE, wingY + rHT, rZ,
                tLE, wingY + tHT, tZ, tLE - leFwdTip, wingY, tZ, darkGray, light, -0.7f, 0.7f, 0);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), rLE, wingY - rHT, rZ, rLE - leFwdRoot, wingY, rZ,
                tLE - leFwdTip, wingY, tZ, tLE, wingY - tHT, tZ, darkGray, light, -0.7f, -0.7f, 0);

            // The trailing edge is one flat face. The tip cap's normal takes its sign from side so
            // it points outboard.
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), tTE, wingY - tHT, tZ, tTE, wingY + tHT, tZ,
                rTE, wingY + rHT, rZ, rTE, wingY - rHT, rZ, darkGray, light, 1, 0, 0);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), tLE, wingY - tHT, tZ, tLE, wingY + tHT, tZ,
                tTE, wingY + tHT, tZ, tTE, wingY - tHT, tZ, darkGray, light, 0, 0, (float) side);
        }
    }

    /**
     * Blends each wing root into the fuselage over the whole root chord, in eight strips 1.4 long.
     */
    private static void buildWingRootFairings(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        float wingY = WING_MOUNT_Y;
        float rHT = WING_THICK_ROOT / 2.0f;
        // Half-width of the fuselage circle at the wing's mid plane: sqrt(1.4² - 0.84²) = 1.12.
        // The fairing runs from the crown at z 0 down to this z, then out to the wing root at z
        // 1.4.
        float fuseZatWingY = (float) Math.sqrt(FUSE_RADIUS * FUSE_RADIUS - wingY * wingY);

        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float s = (float) side;
            float fuseEdgeZ = fuseZatWingY * s;
            float wingRootZ = FUSE_RADIUS * s;

            int strips = 8;
            for (int i = 0; i < strips; i++) {
                float frac0 = (float) i / strips;
                float frac1 = (float) (i + 1) / strips;
                float x0 = WING_ROOT_X + frac0 * WING_ROOT_CHORD;
                float x1 = WING_ROOT_X + frac1 * WING_ROOT_CHORD;
                // Crown height at each strip edge. Across the root chord (x -7 to 4.2) both
                // neighbouring stations have radius 1.40, so this upper edge is level.
                float topYAtX0 = fuseCrownY(x0);
                float topYAtX1 = fuseCrownY(x1);

                // Upper skin, from the crown on the centreline down to the wing top at the
                // fuselage side.
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(), x0, topYAtX0, 0, x1, topYAtX1, 0,
                    x1, wingY + rHT, fuseEdgeZ, x0, wingY + rHT, fuseEdgeZ, lightGray, light,
                    0, 1, s);

                // Flat strip at wing-top height, bridging z 1.12 to the wing root at 1.4.
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(), x0, wingY + rHT, fuseEdgeZ, x1, wingY + rHT, fuseEdgeZ,
                    x1, wingY + rHT, wingRootZ, x0, wingY + rHT, wingRootZ, lightGray, light,
                    0, 1, 0);

                // The underside slopes from the mid plane at the fuselage side down to the wing's
                // lower surface at the root.
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(), x0, wingY, fuseEdgeZ, x0, wingY - rHT, wingRootZ,
                    x1, wingY - rHT, wingRootZ, x1, wingY, fuseEdgeZ, gray, light,
                    0, -1, 0);

                // The front cap is added on the first strip only; the rear cap is added once after
                // the loop, at x 4.2.
                if (i == 0) {
                    VehicleGeometryHelper.addQuad(vc, ps.last().pose(), x0, topYAtX0, 0, x0, wingY + rHT, fuseEdgeZ,
                        x0, wingY + rHT, wingRootZ, x0, wingY - rHT, wingRootZ, darkGray, light,
                        -1, 0, 0);
                }
            }

            float xEnd = WING_ROOT_X + WING_ROOT_CHORD;
            float topYEnd = fuseCrownY(xEnd);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), xEnd, wingY - rHT, wingRootZ, xEnd, wingY + rHT, wingRootZ,
                xEnd, wingY + rHT, fuseEdgeZ, xEnd, topYEnd, 0, darkGray, light,
                1, 0, 0);
        }
    }

    /**
     * Returns the fuselage radius at x by linear interpolation between the two stations around it.
     * Because the profiles are circles on the axis, this is the crown height, and negated it is
     * the belly height. Outside the stations it clamps to the end radii, 0.08 and 0.25. Example: x
     * -18.25 lies between -19 (1.15) and -14 (1.35), so frac is 0.15 and the result is 1.18.
     */
    private static float fuseCrownY(float x) {
        if (x <= FUS_X[0]) return FUS_R[0][0][0];
        if (x >= FUS_X[FUS_X.length - 1]) return FUS_R[FUS_R.length - 1][0][0];
        for (int i = 0; i < FUS_X.length - 1; i++) {
            if (x >= FUS_X[i] && x <= FUS_X[i + 1]) {
                float frac = (x - FUS_X[i]) / (FUS_X[i + 1] - FUS_X[i]);
                float r0 = FUS_R[i][0][0];
                float r1 = FUS_R[i + 1][0][0];
                return Mth.lerp(frac, r0, r1);
            }
        }
        // Reached when x matches no interval, for example NaN, which fails every comparison. It
        // then uses the tail radius.
        return FUS_R[FUS_R.length - 1][0][0];
    }

    /**
     * Builds the fin as a thin swept slab. Its root follows the crown from x 14 (1.30) to 21.5
     * (about 0.71), and its tip chord of 3.0 starts at x 16.5 at height 9.30.
     */
    private static void buildVerticalStabilizer(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        float baseX = 14.0f;
        float baseLeY = fuseCrownY(baseX);
        float baseTeY = fuseCrownY(baseX + VSTAB_ROOT_CHORD);
        float topY = baseLeY + VSTAB_HEIGHT;

        float topX = baseX + 2.5f;
        float ht = VSTAB_THICK / 2.0f;

        // Side faces at z ±0.09. The second lists its corners in reverse so its -Z normal faces
        // out.
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), baseX, baseLeY, ht, baseX + VSTAB_ROOT_CHORD, baseTeY, ht,
            topX + VSTAB_TIP_CHORD, topY, ht, topX, topY, ht, lightGray, light,
            0, 0, 1);

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), topX, topY, -ht, topX + VSTAB_TIP_CHORD, topY, -ht,
            baseX + VSTAB_ROOT_CHORD, baseTeY, -ht, baseX, baseLeY, -ht, lightGray, light,
            0, 0, -1);

        // The leading edge is dark gray and the trailing edge gray, with a top cap; no root face
        // is drawn where the fin sits on the body.
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), baseX, baseLeY, -ht, baseX, baseLeY, ht,
            topX, topY, ht, topX, topY, -ht, darkGray, light, -1, 0, 0);

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), topX + VSTAB_TIP_CHORD, topY, -ht,
            topX + VSTAB_TIP_CHORD, topY, ht, baseX + VSTAB_ROOT_CHORD, baseTeY, ht,
            baseX + VSTAB_ROOT_CHORD, baseTeY, -ht, gray, light, 1, 0, 0);

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), topX, topY, -ht, topX, topY, ht,
            topX + VSTAB_TIP_CHORD, topY, ht, topX + VSTAB_TIP_CHORD, topY, -ht, darkGray, light,
            0, 1, 0);

        // Four fairing strips, each 1.875 long, flare from z ±0.126 on the crown to the fin skin
        // at ±0.09, 0.35 higher.
        int fairingStrips = 4;
        for (int i = 0; i < fairingStrips; i++) {
            float frac0 = (float) i / fairingStrips;
            float frac1 = (float) (i + 1) / fairingStrips;
            float fx0 = baseX + frac0 * VSTAB_ROOT_CHORD;
            float fx1 = baseX + frac1 * VSTAB_ROOT_CHORD;
            float crownY0 = fuseCrownY(fx0);
            float crownY1 = fuseCrownY(fx1);
            for (int s = -1; s <= 1; s += 2) {
                if (s == 0) continue;
                VehicleGeometryHelper.addQuad(vc, ps.last().pose(), fx0, crownY0, ht * 1.4f * s, fx1, crownY1, ht * 1.4f * s,
                    fx1, crownY1 + 0.35f, ht * s, fx0, crownY0 + 0.35f, ht * s, gray, light,
                    0, 0, (float) s);
            }
        }
    }

    /**
     * Builds one pylon per entry of pylonZs, each placed on the swept, tapered wing at its own
     * span fraction.
     */
    private static void buildEnginePylons(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        float wingY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        float[] pylonZs = {-OUTER_PYLON_Z, -INNER_PYLON_Z, INNER_PYLON_Z, OUTER_PYLON_Z};

        for (float pz : pylonZs) {
            // The inner pylon's fraction is 10.4/28.195 ≈ 0.369. wingX, 30% of the local chord
            // behind the leading edge, is then ≈ -7 + 5.97 + 0.30·8.32 ≈ 1.46, and thickness ≈
            // 1.16, so the pylon top is at 0.84 - 0.58 = 0.26 and its bottom at -1.54.
            float frac = Math.abs(pz) / HALF_SPAN;
            float wingX = WING_ROOT_X + sweep * frac + Mth.lerp(frac, WING_ROOT_CHORD, WING_TIP_CHORD) * 0.30f;
            float wingThick = Mth.lerp(frac, WING_THICK_ROOT, WING_THICK_TIP);

            float pylonLen = 3.5f;
            float pylonTopY = wingY - wingThick / 2.0f;
            float pylonBotY = pylonTopY - PYLON_DROP;

            // The main web runs forward 3.5 from wingX, is 0.12 thick and is centred on pz.
            float pylonFrontX = wingX - pylonLen;
            VehicleGeometryHelper.renderBox(ps, vc, pylonFrontX, pylonBotY, pz - 0.06f, pylonLen, PYLON_DROP, 0.12f, gray, light);
            // Dark strip along the pylon's front edge, 0.15 deep.
            VehicleGeometryHelper.renderBox(ps, vc, pylonFrontX - 0.15f, pylonBotY + 0.35999998f, pz - 0.04f, 0.15f, PYLON_DROP * 0.6f, 0.08f, darkGray, light);

            // Plates where the pylon meets the wing (1.2 long, 0.30 wide) and where it meets the
            // nacelle pair below.
            VehicleGeometryHelper.renderBox(ps, vc, wingX - 1.2f, pylonTopY - 0.08f, pz - 0.15f, 1.2f, 0.08f, 0.30f, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, pylonFrontX + 0.3f, pylonBotY - 0.08f, pz - 0.18f, pylonLen * 0.6f, 0.08f, 0.36f, gray, light);

            // Three thin ribs on each face, at 20%, 50% and 80% of the drop.
            for (int r = 0; r < 3; r++) {
                float ribY = pylonBotY + PYLON_DROP * (0.20f + r * 0.30f);
                VehicleGeometryHelper.renderBox(ps, vc, pylonFrontX + 0.2f, ribY, pz - 0.065f, pylonLen - 0.4f, 0.025f, 0.01f, darkGray, light);
                VehicleGeometryHelper.renderBox(ps, vc, pylonFrontX + 0.2f, ribY, pz + 0.055f, pylonLen - 0.4f, 0.025f, 0.01f, darkGray, light);
            }

            ps.pushPose();
            // Small iron stub 0.25 ahead of the pylon front, half way down.
            ps.translate(pylonFrontX - 0.25f, pylonBotY + PYLON_DROP * 0.5f, pz);
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 8, 0.06f, 0.12f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Twin engine nacelles under each pylon: intake lip, spinner, core, exhaust nozzle and the
     * bridging panels between each pair.
     */
    private static void buildEngineNacelles(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite black) {
        float wingY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        float[] pylonZs = {-OUTER_PYLON_Z, -INNER_PYLON_Z, INNER_PYLON_Z, OUTER_PYLON_Z};

        for (float pz : pylonZs) {
            // Same wing-placement arithmetic as buildEnginePylons and renderFans. All three copies
            // have to change together, or the fans and nacelles separate from the pylons.
            float frac = Math.abs(pz) / HALF_SPAN;
            float wingX = WING_ROOT_X + sweep * frac + Mth.lerp(frac, WING_ROOT_CHORD, WING_TIP_CHORD) * 0.30f;
            float wingThick = Mth.lerp(frac, WING_THICK_ROOT, WING_THICK_TIP);

            // The nacelle axis hangs one radius below the pylon bottom, so the pod's top meets the
            // pylon; for the inner pair this is y ≈ 0.26 - 1.8 - 0.55 = -2.09.
            float nacY = wingY - wingThick / 2.0f - PYLON_DROP - NACELLE_RADIUS;

            // The pod starts 0.70·4.5 = 3.15 ahead of wingX and runs 4.5 aft, ending 1.35 behind
            // it.
            float nacX = wingX - NACELLE_LENGTH * 0.70f;

            for (int tw = 0; tw < 2; tw++) {
                // The twin pods sit 0.7 either side of the pylon centre; tw 0 is the one at lower
                // z.
                float tz = pz + (tw == 0 ? -TWIN_SPACING / 2.0f : TWIN_SPACING / 2.0f);
                float nr = NACELLE_RADIUS;
                float nl = NACELLE_LENGTH;

                ps.pushPose();
                ps.translate(nacX, nacY, tz);
                // The offsets and lengths chain along the pod: intake cowl 0.25·nl from nacX, core
                // 0.50·nl from 0.25·nl, nozzle 0.25·nl from 0.75·nl, together covering nl = 4.5.
                VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, CYL_SEG, nr + 0.08f, nr, nl * 0.25f, gray, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(nacX - 0.02f, nacY, tz);
                // Intake lip ring, then a thin iron ring just inside it, then the spinner cone.
                VehicleGeometryHelper.renderRing3DX(ps, vc, CYL_SEG, nr + 0.04f, nr + 0.12f, 0.06f, darkGray, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(nacX + 0.04f, nacY, tz);
                VehicleGeometryHelper.renderRing3DX(ps, vc, CYL_SEG, nr - 0.02f, nr + 0.02f, 0.02f, iron, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(nacX + 0.08f, nacY, tz);
                VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 8, 0.02f, nr * 0.35f, 0.2f, iron, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(nacX + nl * 0.25f, nacY, tz);
                VehicleGeometryHelper.renderCylinderXCapped(ps, vc, CYL_SEG, nr, nl * 0.50f, gray, light);
                ps.popPose();

                // Four seam strips round the axis at 0°, 90°, 180° and 270°. Angle 0 puts one on
                // top (nacY + 0.98r), π/2 one on the +z side.
                for (int seam = 0; seam < 4; seam++) {
                    float angle = (float)(seam * Math.PI / 2.0);
                    float sy = nacY + nr * 0.98f * (float)Math.cos(angle);
                    float sz = tz + nr * 0.98f * (float)Math.sin(angle);
                    VehicleGeometryHelper.renderBox(ps, vc, nacX + nl * 0.15f, sy - 0.008f, sz - 0.008f, nl * 0.65f, 0.016f, 0.016f, darkGray, light);
                }

                // A belly strip under the core, then a scoop on each pod's outer side: -z for tw
                // 0, +z for tw 1. On the -z side the box's min z moves back by its width, so the
                // scoop grows outward from the skin.
                VehicleGeometryHelper.renderBox(ps, vc, nacX + nl * 0.30f, nacY - nr - 0.10f, tz - 0.12f, nl * 0.25f, 0.12f, 0.24f, darkGray, light);
                float scoopSide = (tw == 0 ? -1.0f : 1.0f);
                float scoopZ = tz + (nr + 0.01f) * scoopSide;
                float scoopW = 0.04f;
                VehicleGeometryHelper.renderBox(ps, vc, nacX + nl * 0.35f, nacY - 0.05f, scoopSide > 0 ? scoopZ : scoopZ - scoopW, 0.20f, 0.10f, scoopW, darkGray, light);

                // Two thin rings at 35% and 55% of the pod length.
                for (float ringX : new float[]{nl * 0.35f, nl * 0.55f}) {
                    ps.pushPose();
                    ps.translate(nacX + ringX, nacY, tz);
                    VehicleGeometryHelper.renderRing3DX(ps, vc, CYL_SEG, nr, nr + 0.02f, 0.015f, darkGray, light);
                    ps.popPose();
                }

                ps.pushPose();
                ps.translate(nacX + nl * 0.75f, nacY, tz);
                // Black nozzle narrowing to 0.82 of the radius over the last quarter, with a rim
                // ring at the very end.
                VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, CYL_SEG, nr, nr * 0.82f, nl * 0.25f, black, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(nacX + nl - 0.04f, nacY, tz);
                VehicleGeometryHelper.renderRing3DX(ps, vc, CYL_SEG, nr * 0.78f, nr * 0.86f, 0.05f, darkGray, light);
                ps.popPose();

                ps.pushPose();
                ps.translate(nacX + nl * 0.80f, nacY, tz);
                // Tail cone inside the nozzle, then small iron fittings above, below and on top of
                // the pod.
                VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 8, nr * 0.30f, 0.04f, nl * 0.20f, iron, light);
                ps.popPose();

                VehicleGeometryHelper.renderBox(ps, vc, nacX + nl * 0.85f, nacY + nr * 0.5f, tz - 0.04f, nl * 0.12f, 0.06f, 0.08f, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, nacX + nl * 0.85f, nacY - nr * 0.5f - 0.06f, tz - 0.04f, nl * 0.12f, 0.06f, 0.08f, iron, light);
                VehicleGeometryHelper.renderBox(ps, vc, nacX + nl * 0.20f, nacY + nr * 0.85f, tz - 0.03f, 0.08f, 0.06f, 0.06f, iron, light);
            }

            // The gap between the two pod skins runs from pz - 0.17 to pz + 0.17. That is 1.4
            // spacing minus two 0.55 radii, plus a 0.02 overlap each side, for a width of 0.34.
            float nacY2 = wingY - wingThick / 2.0f - PYLON_DROP - NACELLE_RADIUS;
            float nacX2 = wingX - NACELLE_LENGTH * 0.70f;
            float bridgeZ1 = pz - TWIN_SPACING / 2.0f + NACELLE_RADIUS - 0.02f;
            float bridgeZ2 = pz + TWIN_SPACING / 2.0f - NACELLE_RADIUS + 0.02f;
            float bridgeWidth = bridgeZ2 - bridgeZ1;
            // Skipped when the pods would touch or overlap, which makes the width zero or
            // negative.
            if (bridgeWidth > 0) {
                float bridgeThick = 0.06f;
                // Upper and lower panels level with the pods' top and bottom, over the middle 60%
                // of the length.
                VehicleGeometryHelper.renderBox(ps, vc, nacX2 + NACELLE_LENGTH * 0.15f, nacY2 + NACELLE_RADIUS - bridgeThick, bridgeZ1, NACELLE_LENGTH * 0.60f, bridgeThick, bridgeWidth, gray, light);
                VehicleGeometryHelper.renderBox(ps, vc, nacX2 + NACELLE_LENGTH * 0.15f, nacY2 - NACELLE_RADIUS, bridgeZ1, NACELLE_LENGTH * 0.60f, bridgeThick, bridgeWidth, gray, light);
            }
        }
    }

    /**
     * Cockpit floor, panels, seats and window frame pillars, plus the fittings of the glazed nose station.
     */
    private static void buildCockpitFrame(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        // The crown at the cockpit centre is fuseCrownY(-18.25) = 1.18. The sill level cy is 55%
        // of that (≈ 0.649), and the frame bar sits just under the crown at ≈ 1.13.
        // renderCockpitGlass repeats these formulas so the glass and frame line up.
        float cockpitCrownY = fuseCrownY(-18.25f);
        float cy = cockpitCrownY * 0.55f;
        float frameBarY = cockpitCrownY - 0.05f;

        // Black glare-shield panel, with dark side and end rails at sill level.
        VehicleGeometryHelper.renderBox(ps, vc, -20.4f, cy - 0.16f, -0.50f, 4.3f, 0.045f, 1.0f, black, light);

        VehicleGeometryHelper.renderBox(ps, vc, -20.45f, cy - 0.10f, -0.48f, 4.4f, 0.04f, 0.055f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -20.45f, cy - 0.10f, 0.425f, 4.4f, 0.04f, 0.055f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, -20.48f, cy - 0.10f, -0.43f, 0.055f, 0.04f, 0.86f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -16.07f, cy - 0.10f, -0.43f, 0.055f, 0.04f, 0.86f, darkGray, light);

        // Centre bar along the canopy roof line, from COCKPIT_START for the full 4.5.
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START, frameBarY, -0.02f, 4.5f, 0.05f, 0.04f, darkGray, light);

        // The deck is 0.34 below cy (≈ 0.309) and carries the floor, a forward bulkhead and a
        // console top.
        float deckY = cy - 0.34f;
        VehicleGeometryHelper.renderBox(ps, vc, -20.25f, deckY - 0.04f, -0.55f, 3.9f, 0.05f, 1.1f, black, light);

        VehicleGeometryHelper.renderBox(ps, vc, -20.2f, deckY + 0.20f, -0.50f, 0.14f, 0.52f, 1.0f, black, light);

        VehicleGeometryHelper.renderBox(ps, vc, -20.05f, deckY + 0.56f, -0.42f, 0.55f, 0.06f, 0.84f, darkGray, light);

        // Two seats, at z -0.36 and 0.08 and 0.28 wide. Each has a cushion, a back and two black
        // control boxes ahead of it.
        float[] seatZs = {-0.36f, 0.08f};
        for (float seatZ : seatZs) {
            VehicleGeometryHelper.renderBox(ps, vc, -19.25f, deckY, seatZ, 0.55f, 0.22f, 0.28f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -18.78f, deckY + 0.16f, seatZ, 0.10f, 0.55f, 0.28f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -19.45f, deckY + 0.22f, seatZ + 0.11f, 0.06f, 0.20f, 0.04f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, -19.52f, deckY + 0.40f, seatZ + 0.08f, 0.16f, 0.04f, 0.10f, black, light);
        }

        // Centre console between the seats.
        VehicleGeometryHelper.renderBox(ps, vc, -19.35f, deckY + 0.02f, -0.06f, 2.05f, 0.22f, 0.12f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -18.85f, deckY + 0.24f, -0.03f, 0.45f, 0.08f, 0.06f, darkGray, light);

        float dividerZ = 0.4f;
        // Pillars on both sides start at xOff 1.0 and step 1.25 while xOff ≤ 3.5. That gives three
        // pairs, at x -19.5, -18.25 and -17.0, each rising from cy - 0.10 to the frame bar.
        for (float xOff = 1.0f; xOff <= COCKPIT_END - COCKPIT_START - 1.0f; xOff += 1.25f) {
            float pillarH = frameBarY - (cy - 0.10f);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + xOff, cy - 0.10f, -dividerZ - 0.02f, 0.05f, pillarH, 0.04f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_START + xOff, cy - 0.10f, dividerZ - 0.02f, 0.05f, pillarH, 0.04f, darkGray, light);
        }

        // Fittings for the glazed nose station: a frame bar and two posts, a floor, two consoles
        // and a forward panel, sized to sit inside the shell drawn by renderNoseGlass.
        VehicleGeometryHelper.renderBox(ps, vc, -23.525f, -0.25f, -0.02f, 2.0f, 0.05f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -22.525f, -0.50f, -0.30f, 0.05f, 0.50f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -22.525f, -0.50f, 0.26f, 0.05f, 0.50f, 0.04f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, -22.675f, -0.57f, -0.30f, 0.95f, 0.05f, 0.60f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -21.975f, -0.52f, -0.25f, 0.22f, 0.24f, 0.20f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -21.975f, -0.52f, 0.05f, 0.22f, 0.24f, 0.20f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, -23.275f, -0.34f, -0.24f, 0.10f, 0.24f, 0.48f, black, light);
    }

    /**
     * Static bay interior: iron ribs on both walls, a black ceiling at y 0.30 and dark side walls
     * along the full bay length.
     */
    private static void buildBombBayInterior(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite black, TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        // The ribs start 0.5 inside the bay and step 1.2 while x < 4.25, giving seven per side
        // from x -3.75 to 3.45.
        for (float x = BAY_X_START + 0.5f; x < BAY_X_END; x += 1.2f) {
            VehicleGeometryHelper.renderBox(ps, vc, x, -0.30f, -0.82f, 0.04f, 0.7f, 0.04f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, x, -0.30f, 0.78f, 0.04f, 0.7f, 0.04f, iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, 0.30f, -BAY_HALF_WIDTH, BAY_LENGTH, 0.04f, BAY_HALF_WIDTH * 2, black, light);

        // The side walls run from y -1.10 to about 0.02, just outside ±BAY_HALF_WIDTH.
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, -1.0999999f, -BAY_HALF_WIDTH - 0.04f, BAY_LENGTH, 1.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, -1.0999999f, BAY_HALF_WIDTH, BAY_LENGTH, 1.12f, 0.04f, darkGray, light);

    }

    /**
     * Small fixed fittings on the skin. Most take their height from fuseCrownY at their x,
     * positive for the top and negated for the belly, so they follow the body's taper.
     */
    private static void buildDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite gray, TextureAtlasSprite darkGray,
            TextureAtlasSprite white, TextureAtlasSprite iron) {
        float wY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        // Midpoint of the tip chord: -7 + 16.17 + 1.7 ≈ 10.87.
        float tipX = WING_ROOT_X + sweep + WING_TIP_CHORD / 2.0f;

        // Top and belly markers at x 0. The belly one spans y -1.46 to -1.40, ending on the belly
        // at -FUSE_RADIUS.
        VehicleGeometryHelper.renderBox(ps, vc, 0, FUSE_RADIUS + 0.01f, -0.05f, 0.10f, 0.06f, 0.10f, iron, light);

        VehicleGeometryHelper.renderBox(ps, vc, 0, -1.4599999f, -0.05f, 0.10f, 0.06f, 0.10f, iron, light);

        float vstabLeBaseY = fuseCrownY(14.0f);
        // Marker on top of the fin at x 18, at the fin tip height of 1.30 + 8.0.
        VehicleGeometryHelper.renderBox(ps, vc, 18.0f, vstabLeBaseY + VSTAB_HEIGHT + 0.02f, -0.03f, 0.06f, 0.05f, 0.06f, iron, light);

        // Wingtip fittings, placed just inside z ±28.195.
        VehicleGeometryHelper.renderBox(ps, vc, tipX, wY, -28.175f, 0.15f, 0.06f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, tipX, wY, 28.115f, 0.15f, 0.06f, 0.06f, iron, light);

        // White marker at the tail end, from x 24.445 to 24.565.
        VehicleGeometryHelper.renderBox(ps, vc, 24.445f, 0, -0.03f, 0.12f, 0.06f, 0.06f, white, light);

        // Nose probe from x -26.025 to -24.425, reaching 1.5 ahead of the nose tip at -24.525,
        // with a cross piece.
        VehicleGeometryHelper.renderBox(ps, vc, -26.025f, 0.04f, 0, 1.6f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -25.324999f, 0.04f, -0.03f, 0.04f, 0.02f, 0.06f, iron, light);

        // Gray fillets just ahead of each wing root. On the -z side the min z moves back by the
        // box depth, so both sit outside z ±1.4.
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            float z = FUSE_RADIUS * s;
            float filletZ = s > 0 ? z : z - 0.16f;
            VehicleGeometryHelper.renderBox(ps, vc, WING_ROOT_X - 0.8f, wY - 0.05f, filletZ, 0.80f, 0.15f, 0.16f, gray, light);
        }

        // Rods trailing the tip chord by 0.10 at each wingtip.
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            float dumpX = WING_ROOT_X + sweep + WING_TIP_CHORD + 0.10f;
            float dumpZ = HALF_SPAN * s;
            VehicleGeometryHelper.renderBox(ps, vc, dumpX, wY - 0.05f, dumpZ - 0.015f * s, 0.60f, 0.03f, 0.03f, iron, light);
        }

        // Eight pairs of small vanes on the crown from x 10 to 13.5, 0.15 either side of the
        // centreline.
        for (int i = 0; i < 8; i++) {
            float vgX = 10.0f + i * 0.5f;
            float vgCrownY = fuseCrownY(vgX);
            for (int s = -1; s <= 1; s += 2) {
                if (s == 0) continue;
                VehicleGeometryHelper.renderBox(ps, vc, vgX, vgCrownY + 0.01f, 0.15f * s, 0.08f, 0.12f, 0.015f, darkGray, light);
            }
        }

        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, fuseCrownY(-5.0f) + 0.02f, -0.01f, 0.04f, 0.25f, 0.02f, darkGray, light);

        ps.pushPose();
        // Capped cylinder set on the crown at x -12.
        float satcomCrown = fuseCrownY(-12.0f);
        ps.translate(-12.0f, satcomCrown + 0.05f, 0.0f);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 8, 0.2f, 0.8f, lightGray, light);
        ps.popPose();

        // The wire runs in eight segments, each 3.5 long, from x -14 to 14, 0.12 above the crown.
        // It is raised by 4f(1-f)·0.08, which is 0 at the ends and 0.08 at f = 0.5. Each segment
        // is a flat box at the average of its end heights.
        int wireSegments = 8;
        float wireStartX = -14.0f;
        float wireEndX = 14.0f;
        for (int i = 0; i < wireSegments; i++) {
            float frac0 = (float)i / wireSegments;
            float frac1 = (float)(i + 1) / wireSegments;
            float wx0 = wireStartX + frac0 * (wireEndX - wireStartX);
            float wx1 = wireStartX + frac1 * (wireEndX - wireStartX);
            float wy0 = fuseCrownY(wx0) + 0.12f;
            float wy1 = fuseCrownY(wx1) + 0.12f;
            float sagFrac = 4.0f * frac0 * (1.0f - frac0);
            wy0 += sagFrac * 0.08f;
            float sagFrac1 = 4.0f * frac1 * (1.0f - frac1);
            wy1 += sagFrac1 * 0.08f;
            float segLen = wx1 - wx0;
            VehicleGeometryHelper.renderBox(ps, vc, wx0, (wy0 + wy1) / 2.0f - 0.005f, -0.005f,
                segLen, 0.01f, 0.01f, darkGray, light);
        }

        // Tapered cone starting 0.05 behind the tail end.
        ps.pushPose();
        ps.translate(HALF_LENGTH + 0.05f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 8, 0.22f, 0.06f, 0.60f, darkGray, light);
        ps.popPose();

        // Turret under the nose at x -20. The radius there is 0.60 + (2/3)·0.55 ≈ 0.967, so
        // negating it gives the belly height and the cylinder hangs 0.15 below it.
        float flirR = fuseCrownY(-20.0f);
        ps.pushPose();
        ps.translate(-20.0f, -flirR - 0.15f, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 8, 0.15f, 0.25f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -20.12f, -flirR - 0.38f, -0.06f, 0.24f, 0.04f, 0.12f, iron, light);

        // Blade hanging 0.18 below the belly at x 3.
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, -fuseCrownY(3.0f) - 0.18f, -0.01f, 0.04f, 0.18f, 0.02f, darkGray, light);

        // Plate and iron fitting on the crown at x -15.
        float refuelCrown = fuseCrownY(-15.0f);
        VehicleGeometryHelper.renderBox(ps, vc, -15.0f, refuelCrown + 0.01f, -0.12f, 0.30f, 0.04f, 0.24f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -15.30f, refuelCrown + 0.05f, -0.06f, 0.60f, 0.03f, 0.12f, iron, light);

        // White stripes on both sides at z ±1.372 (0.98 of the radius), starting at x -10, -6, -2,
        // 2 and 6.
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            for (float fx = -10; fx < 10; fx += 4.0f) {
                VehicleGeometryHelper.renderBox(ps, vc, fx, 0, FUSE_RADIUS * 0.98f * s, 1.5f, 0.02f, 0.01f, white, light);
            }
        }

        // White lights at z ±2.8, at the height of the wing's lower skin near the root leading
        // edge.
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            float lightZ = 2.8f * s;
            VehicleGeometryHelper.renderBox(ps, vc, -7.05f, wY - 0.05f, lightZ - 0.06f * s, 0.15f, 0.10f, 0.12f, white, light);
        }

        // Three wicks per tip, at heights wY - 0.08, wY and wY + 0.08, trailing the tip chord.
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            float wickBaseX = WING_ROOT_X + sweep + WING_TIP_CHORD;
            float wickZ = HALF_SPAN * s;
            for (int w = 0; w < 3; w++) {
                VehicleGeometryHelper.renderBox(ps, vc, wickBaseX + 0.05f, wY + (w - 1) * 0.08f,
                    wickZ - 0.005f * s, 0.25f, 0.008f, 0.008f, iron, light);
            }
        }

        // A wick off the back of the fin top.
        VehicleGeometryHelper.renderBox(ps, vc, 19.55f, fuseCrownY(14.0f) + VSTAB_HEIGHT, -0.004f, 0.20f, 0.008f, 0.008f, iron, light);

        // Belly panels at x -18 and 8, each offset 0.02 from the negated crown radius at its x.
        float fwdPanelR = fuseCrownY(-18.0f);
        VehicleGeometryHelper.renderBox(ps, vc, -18.0f, -fwdPanelR + 0.02f, -0.35f, 1.50f, 0.02f, 0.70f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, 8.0f, -fuseCrownY(8.0f) + 0.02f, -0.35f, 2.00f, 0.02f, 0.70f, darkGray, light);

        // Side panels at z ±1.33 (0.95 of the radius).
        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            VehicleGeometryHelper.renderBox(ps, vc, -8f, 0.42000002f, FUSE_RADIUS * 0.95f * s, 1.20f, 0.80f, 0.015f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, 2f, 0.42000002f, FUSE_RADIUS * 0.95f * s, 1.00f, 0.60f, 0.015f, darkGray, light);
        }

        // Strake under the tail from x 18 to 21. fuseCrownY(19) = 1.00, so it spans y -1.30 to
        // -1.00.
        float strakeCrownY = fuseCrownY(19.0f);
        VehicleGeometryHelper.renderBox(ps, vc, 18.0f, -strakeCrownY - 0.30f, -0.02f, 3.0f, 0.30f, 0.04f, gray, light);
    }

    /**
     * Each half pivots at x 18.5, the middle of the 4.0 root chord from 16.5, at the fin top
     * height of 9.30. It turns about -Z by elevatorDeflection·15°, and the angle has no side sign,
     * so both halves tilt together. In local terms the root spans -2 to 2 and the tip 0.1 to 1.9
     * at z ±7.925, so the 1.8 tip chord sits aft of the pivot.
     */
    private void renderHStab(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite gray, float elevatorDeflection) {
        float vstabTopY = fuseCrownY(14.0f) + VSTAB_HEIGHT;
        float hX = 16.5f;
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            ps.pushPose();
            ps.translate(hX + HSTAB_ROOT_CHORD / 2.0f, vstabTopY, 0);
            ps.mulPose(Axis.ZN.rotationDegrees(elevatorDeflection * 15.0F));
            float tZ = HSTAB_HALF_SPAN * side;
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), -HSTAB_ROOT_CHORD / 2, HSTAB_THICK / 2, 0,
                HSTAB_ROOT_CHORD / 2, HSTAB_THICK / 2, 0, 1.9f, HSTAB_THICK / 2, tZ,
                0.100000024f, HSTAB_THICK / 2, tZ, lightGray, light,
                0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), 0.100000024f, -HSTAB_THICK / 2, tZ,
                1.9f, -HSTAB_THICK / 2, tZ, HSTAB_ROOT_CHORD / 2, -HSTAB_THICK / 2, 0,
                -HSTAB_ROOT_CHORD / 2, -HSTAB_THICK / 2, 0, gray, light,
                0, -1, 0);
            ps.popPose();
        }
    }

    /**
     * The rudder is a box from x 19.3 to 21.5 and from the crown at x 14 (1.30) up to 9.30. It
     * swings about a vertical axis through its own centre at x 20.4 by rudderDeflection·20°.
     */
    private void renderRudder(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, float rudderDeflection) {
        float baseY = fuseCrownY(14.0f);
        float rX = 19.3f;
        ps.pushPose();
        ps.translate(rX + 1.1f, baseY + VSTAB_HEIGHT * 0.5f, 0);
        ps.mulPose(Axis.YP.rotationDegrees(rudderDeflection * 20.0F));
        VehicleGeometryHelper.renderBox(ps, vc, -1.1f, -VSTAB_HEIGHT * 0.5f, -VSTAB_THICK / 2, 2.2f, VSTAB_HEIGHT, VSTAB_THICK, lightGray, light);
        ps.popPose();
    }

    /**
     * Each aileron sits at 75% span: z ±21.15, x ≈ -7 + 12.13 + 5.35 - 1.2 ≈ 9.28, which is 1.2
     * ahead of the local trailing edge. It is 1.2 deep, 8.46 long and about 0.62 thick.
     */
    private void renderAilerons(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, float aileronDeflection) {
        float wY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float midZ = HALF_SPAN * 0.75f * side;
            float midX = WING_ROOT_X + sweep * 0.75f + Mth.lerp(0.75f, WING_ROOT_CHORD, WING_TIP_CHORD) - 1.2f;
            float thick = Mth.lerp(0.75f, WING_THICK_ROOT, WING_THICK_TIP);
            float halfSpan = HALF_SPAN * 0.15f;
            ps.pushPose();
            ps.translate(midX, wY, midZ);
            // The angle's sign flips with side, so one aileron rises as the other drops.
            ps.mulPose(Axis.ZP.rotationDegrees(aileronDeflection * 12.0F * side));
            VehicleGeometryHelper.renderBox(ps, vc, -0.6f, -thick / 2, -halfSpan, 1.2f, thick, halfSpan * 2, lightGray, light);
            ps.popPose();
        }
    }

    /**
     * Each flap spans z 1.68 to 14.10, with centre 7.89 and half length 6.21. It is hinged at x
     * 3.2 on the wing's lower skin (y 0) and turned about -Z by flapDeflection·30°.
     */
    private void renderFlaps(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, float flapDeflection) {
        // Below 0.01 the flaps are not drawn at all.
        if (flapDeflection < 0.01f) return;
        float wY = WING_MOUNT_Y;
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float inZ = FUSE_RADIUS * 1.20f * side;
            float outZ = HALF_SPAN * 0.50f * side;
            float midZ = (inZ + outZ) / 2.0f;
            float hLen = Math.abs(outZ - inZ) / 2.0f;
            ps.pushPose();
            ps.translate(3.1999998f, wY - WING_THICK_ROOT / 2, midZ);
            ps.mulPose(Axis.ZN.rotationDegrees(flapDeflection * 30.0F));
            VehicleGeometryHelper.renderBox(ps, vc, -1.2f, -0.06f, -hLen, 2.4f, 0.12f, hLen * 2, gray, light);
            ps.popPose();
        }
    }

    /**
     * Each spoiler is a 1.6 by 2.4 panel centred at z ±9.87 on the wing top, where 35% span gives
     * y ≈ 0.84 + 0.59 = 1.43. Below 0.01 none are drawn.
     */
    private void renderSpoilers(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, float spoilerDeflection) {
        if (spoilerDeflection < 0.01f) return;
        float wY = WING_MOUNT_Y;
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float sz = HALF_SPAN * 0.35f * side;
            float thick = Mth.lerp(0.35f, WING_THICK_ROOT, WING_THICK_TIP);
            ps.pushPose();
            ps.translate(-2.52f, wY + thick / 2, sz);
            // The rotation is the same for both sides so both panels lift toward the top surface,
            // up to 45°.
            ps.mulPose(Axis.ZP.rotationDegrees(spoilerDeflection * 45.0F));
            VehicleGeometryHelper.renderBox(ps, vc, -0.8f, 0.0f, -1.2f, 1.6f, 0.06f, 2.4f, gray, light);
            ps.popPose();
        }
    }

    /**
     * Four main gear bogies under the fuselage and an outrigger strut with wheel under each wing.
     */
    private void renderGear(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite black,
            TextureAtlasSprite darkGray, float gearProgress) {
        // Fully retracted gear draws nothing. Otherwise the strut length scales with progress; 0.5
        // gives 0.9.
        if (gearProgress < 0.01f) return;
        float sl = GEAR_STRUT_LEN * gearProgress;
        // The main struts hang from the belly at y -1.4.
        float gY = -FUSE_RADIUS;

        renderBogie(ps, vc, light, iron, black, darkGray, FORE_BOGIE_X - 1.5f, gY, 0, sl, gearProgress);

        renderBogie(ps, vc, light, iron, black, darkGray, FORE_BOGIE_X + 1.5f, gY, 0, sl, gearProgress);

        renderBogie(ps, vc, light, iron, black, darkGray, AFT_BOGIE_X - 1.5f, gY, 0, sl, gearProgress);

        renderBogie(ps, vc, light, iron, black, darkGray, AFT_BOGIE_X + 1.5f, gY, 0, sl, gearProgress);

        float wY = WING_MOUNT_Y;
        for (int side = -1; side <= 1; side += 2) {
            if (side == 0) continue;
            float oz = OUTRIGGER_Z * side;
            // Span fraction used to lerp chord and thickness at the outrigger.
            float outFrac = 0.7802802f;
            // The strut sits 40% of the local chord behind the leading edge, under the wing's
            // lower surface.
            float oX = WING_ROOT_X + HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG)) * outFrac + Mth.lerp(outFrac, WING_ROOT_CHORD, WING_TIP_CHORD) * 0.40f;
            float outThick = Mth.lerp(outFrac, WING_THICK_ROOT, WING_THICK_TIP);
            float wingBottom = wY - outThick / 2.0f;
            // The outrigger strut is half the main strut length.
            VehicleGeometryHelper.renderBox(ps, vc, oX - 0.03f, wingBottom - sl * 0.5f, oz - 0.03f,
                0.06f, sl * 0.5f, 0.06f, iron, light);
            // The outrigger wheel appears only past half extension, like the bogie wheels.
            if (gearProgress > 0.5f) {
                ps.pushPose();
                ps.translate(oX, wingBottom - sl * 0.5f - 0.15f, oz);
                VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, 0.15f, 0.12f, black, light);
                ps.popPose();
            }
        }
    }

    /**
     * Draws one bogie: a 0.12-square strut of length sl down from y, plus two braces. Past half
     * extension it adds a truck beam and four wheels at x ±0.35 and z ±0.3, each with a hub disc
     * and axle piece.
     */
    private void renderBogie(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite black, TextureAtlasSprite darkGray,
            float x, float y, float z, float sl, float gp) {
        VehicleGeometryHelper.renderBox(ps, vc, x - 0.06f, y - sl, z - 0.06f, 0.12f, sl, 0.12f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, x + 0.15f, y - sl * 0.3f, z - 0.025f, 0.05f, sl * 0.7f, 0.05f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - 0.025f, y - sl * 0.4f, z + 0.15f, 0.05f, sl * 0.6f, 0.05f, iron, light);

        if (gp > 0.5f) {
            // Wheel centres sit 0.30 below the strut foot; at full extension that is -1.4 - 1.8 -
            // 0.30 = -3.5.
            float wY = y - sl - 0.30f;
            VehicleGeometryHelper.renderBox(ps, vc, x - 0.40f, wY + 0.24000001f, z - 0.25f, 0.8f, 0.06f, 0.50f, darkGray, light);

            for (int r = -1; r <= 1; r += 2) {
                for (int c = -1; c <= 1; c += 2) {
                    float wx = x + r * 0.35f;
                    float wz = z + c * 0.3f;
                    ps.pushPose();
                    ps.translate(wx, wY, wz);
                    VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 10, WHEEL_R, 0.2f, black, light);
                    ps.popPose();

                    ps.pushPose();
                    // Each hub disc moves 0.08 from its wheel toward the truck centreline.
                    ps.translate(wx, wY, wz - 0.08f * c);
                    VehicleGeometryHelper.renderDiscX(ps, vc, 8, 0.15f, 0.02f, iron, light, true);
                    ps.popPose();

                    VehicleGeometryHelper.renderBox(ps, vc, wx - 0.02f, wY - 0.02f, wz - 0.12f * c, 0.04f, 0.04f, 0.12f, iron, light);
                }
            }

            VehicleGeometryHelper.renderBox(ps, vc, x - 0.38f, wY + 0.36f, z - 0.28f, 0.04f, 0.18f, 0.56f, darkGray, light);
        }
    }

    /**
     * Two doors hinged along the bay's belly edges, at y -1.4 and z ±0.9; closed, they meet at z
     * 0. They turn about X by bayProg·90° in opposite senses, so both inner edges swing down, and
     * at 1 the doors hang vertical. Example: the -z door's inner edge at local z 0.9 ends at local
     * y -0.9.
     */
    private void renderBayDoors(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite lightGray, TextureAtlasSprite darkGray, float bayProg) {
        float doorY = -FUSE_RADIUS;

        ps.pushPose();
        ps.translate(0, doorY, -BAY_HALF_WIDTH);
        ps.mulPose(Axis.XP.rotationDegrees(bayProg * 90.0F));
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, -0.05f, 0, BAY_LENGTH, 0.10f, BAY_HALF_WIDTH, lightGray, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(0, doorY, BAY_HALF_WIDTH);
        ps.mulPose(Axis.XP.rotationDegrees(-bayProg * 90.0F));
        VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, -0.05f, -BAY_HALF_WIDTH, BAY_LENGTH, 0.10f, BAY_HALF_WIDTH, lightGray, light);
        ps.popPose();
    }

    /**
     * Bombs show only once the doors are at least 0.3 open and some remain. At most 14 are drawn,
     * in rows of two, with row i / 2 and column i % 2. Example: i = 5 gives row 2, column 1, so x
     * = -3.85 + 2·1.1 = -1.65 and z = 0.35; the last row (6) sits at x 2.75, inside the bay.
     */
    private void renderBombs(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron,
            float bayProg, int bombCount) {
        if (bayProg < 0.3f || bombCount <= 0) return;
        int vis = Math.min(bombCount, 14);
        float spacing = 1.10f;
        for (int i = 0; i < vis; i++) {
            int row = i / 2;
            int col = i % 2;
            float bx = -3.85f + row * spacing;
            float bz = col == 0 ? -0.35f : 0.35f;
            ps.pushPose();
            ps.translate(bx, -0.15f, bz);
            // Green body with two crossed iron fins near local x 0.18.
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, 6, 0.055f, 0.45f, green, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.18f, -0.07f, -0.003f, 0.05f, 0.14f, 0.006f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, 0.18f, -0.003f, -0.07f, 0.05f, 0.006f, 0.14f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Repeats the nacelle placement. For each pod it spins a fan just behind the intake, with hub
     * cone and inner ring, and adds a fixed ring at the exhaust end.
     */
    private void renderFans(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, float fanRot) {
        float wingY = WING_MOUNT_Y;
        float sweep = HALF_SPAN * Mth.sin((float) Math.toRadians(WING_SWEEP_DEG));
        float[] pylonZs = {-OUTER_PYLON_Z, -INNER_PYLON_Z, INNER_PYLON_Z, OUTER_PYLON_Z};

        for (float pz : pylonZs) {
            float frac = Math.abs(pz) / HALF_SPAN;
            float wingX = WING_ROOT_X + sweep * frac + Mth.lerp(frac, WING_ROOT_CHORD, WING_TIP_CHORD) * 0.30f;
            float wingThick = Mth.lerp(frac, WING_THICK_ROOT, WING_THICK_TIP);
            float nacY = wingY - wingThick / 2.0f - PYLON_DROP - NACELLE_RADIUS;
            float nacX = wingX - NACELLE_LENGTH * 0.70f;
            for (int tw = 0; tw < 2; tw++) {
                float tz = pz + (tw == 0 ? -TWIN_SPACING / 2.0f : TWIN_SPACING / 2.0f);
                float nr = NACELLE_RADIUS;

                ps.pushPose();
                ps.translate(nacX + 0.15f, nacY, tz);
                // The spin is applied before the per-blade 45° steps, so the whole fan turns as
                // one.
                ps.mulPose(Axis.XP.rotationDegrees(fanRot));
                float bladeLen = nr * 0.78f;
                float bladeWidth = 0.025f;
                float bladeDepth = 0.05f;
                // Eight blades, 45° apart.
                for (int b = 0; b < 8; b++) {
                    ps.pushPose();
                    ps.mulPose(Axis.XP.rotationDegrees(b * 45.0f));
                    // Each blade runs radially from 0.18r to 0.96r (0.099 to 0.528), inside the
                    // 0.55 cowl radius.
                    VehicleGeometryHelper.renderBox(ps, vc, -bladeDepth / 2, nr * 0.18f, -bladeWidth / 2, bladeDepth, bladeLen, bladeWidth, iron, light);
                    ps.popPose();
                }
                VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, 8, 0.04f, nr * 0.18f, 0.15f, darkGray, light);

                VehicleGeometryHelper.renderRing3DX(ps, vc, CYL_SEG, nr * 0.55f, nr * 0.62f, 0.03f, darkGray, light);
                ps.popPose();

                ps.pushPose();
                // Exhaust ring just past the pod's aft end, at nacX + 4.5.
                ps.translate(nacX + NACELLE_LENGTH + 0.01f, nacY, tz);
                VehicleGeometryHelper.renderRing3DX(ps, vc, CYL_SEG, nr * 0.40f, nr * 0.78f, 0.015f, darkGray, light);
                ps.popPose();
            }
        }
    }

    /**
     * Glazed nose shell across three stations at x -24.275, -23.075 and -21.0. It widens from
     * ±0.08 to ±0.45 while the bottom drops from -0.02 to -0.45 and the top rises to 0.15. Each
     * span gets a bottom, a top and two side quads.
     */
    private void renderNoseGlass(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite glass) {
        float noseX = -24.275f;
        float midX = -23.074999f;
        float aftX = GLASS_NOSE_END;
        float noseZ = 0.08f;
        float midZ = 0.28f;
        float aftZ = 0.45f;
        float noseBottomY = -0.02f;
        float midBottomY = -0.3f;
        float aftBottomY = -0.45f;
        float noseTopY = 0.04f;
        float midTopY = 0.12f;
        float aftTopY = 0.15f;

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), noseX, noseBottomY, -noseZ, midX, midBottomY, -midZ,
            midX, midBottomY, midZ, noseX, noseBottomY, noseZ, glass, light, 0, -1, 0);
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), midX, midBottomY, -midZ, aftX, aftBottomY, -aftZ,
            aftX, aftBottomY, aftZ, midX, midBottomY, midZ, glass, light, 0, -1, 0);

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), noseX, noseTopY, -noseZ, noseX, noseTopY, noseZ,
            midX, midTopY, midZ, midX, midTopY, -midZ, glass, light, 0, 1, 0);
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), midX, midTopY, -midZ, midX, midTopY, midZ,
            aftX, aftTopY, aftZ, aftX, aftTopY, -aftZ, glass, light, 0, 1, 0);

        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), noseX, noseBottomY, noseZ * s, midX, midBottomY, midZ * s,
                midX, midTopY, midZ * s, noseX, noseTopY, noseZ * s, glass, light, 0, 0, (float)s);
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), midX, midBottomY, midZ * s, aftX, aftBottomY, aftZ * s,
                aftX, aftTopY, aftZ * s, midX, midTopY, midZ * s, glass, light, 0, 0, (float)s);
        }
    }

    /**
     * Canopy glass (sides, roof and a front quad) plus sills, an aft frame, a hinge tube and
     * latches. They are drawn in one pushed pose so that opening moves them all together.
     */
    private void renderCockpitGlass(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite glass,
            TextureAtlasSprite darkGray, float canopyProgress) {
        float cockpitCrownY = fuseCrownY(-18.25f);
        float cy = cockpitCrownY * 0.55f;
        float glassTopY = cockpitCrownY - 0.05f;
        float glassZ = 0.4f;
        float glassBottomY = cy;
        float glassStartX = COCKPIT_START;
        float glassEndX = COCKPIT_END;
        float hingeX = COCKPIT_END;
        ps.pushPose();
        // Pivots about the line at the canopy's aft end (x -16) at roof height: translate to the
        // hinge, rotate, translate back. At full progress the angle is -38°, which lifts the
        // forward edge; a point 4.5 ahead of the hinge rises by about 4.5·sin 38° ≈ 2.77.
        if (canopyProgress > 0.01f) {
            ps.translate(hingeX, glassTopY, 0);
            ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 38.0f));
            ps.translate(-hingeX, -glassTopY, 0);
        }

        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), glassStartX, glassBottomY, -glassZ, glassEndX, glassBottomY, -glassZ,
            glassEndX, glassTopY, -glassZ, glassStartX, glassTopY, -glassZ, glass, light, 0, 0.5f, -0.5f);

        // Roof quad at the frame-bar height.
        VehicleGeometryHelper.addQuad(vc, ps.last().pose(), glassStartX, glassTopY, -glassZ, glassEndX, glassTopY, -glassZ,
            glassEndX, glassTopY, glassZ, glassStartX, glassTopY, glassZ, glass, light, 0, 1, 0);

        for (int s = -1; s <= 1; s += 2) {
            if (s == 0) continue;
            VehicleGeometryHelper.addQuad(vc, ps.last().pose(), glassStartX, glassBottomY, glassZ * s, glassEndX, glassBottomY, glassZ * s,
                glassEndX, glassTopY, glassZ * s, glassStartX, glassTopY, glassZ * s, glass, light, 0, 0, (float)s);
        }

        // Sill rails along both sides, then a frame across the aft end.
        VehicleGeometryHelper.renderBox(ps, vc, glassStartX, glassBottomY - 0.025f, -glassZ - 0.035f, glassEndX - glassStartX, 0.04f, 0.035f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, glassStartX, glassBottomY - 0.025f, glassZ, glassEndX - glassStartX, 0.04f, 0.035f, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, glassEndX - 0.04f, glassBottomY - 0.025f, -glassZ, 0.04f, 0.08f, glassZ * 2.0f, darkGray, light);

        // Hinge tube along z at the aft top edge, inset 0.06 from each side.
        ps.pushPose();
        ps.translate(glassEndX, glassTopY, -glassZ + 0.06f);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, 0.035f, glassZ * 2.0f - 0.12f, darkGray, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps, vc, glassEndX - 0.08f, glassTopY - 0.07f, -glassZ + 0.08f, 0.08f, 0.12f, 0.05f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, glassEndX - 0.08f, glassTopY - 0.07f, glassZ - 0.13f, 0.08f, 0.12f, 0.05f, darkGray, light);

        // Short rails at sill level beside the forward seat area, also moving with the canopy.
        VehicleGeometryHelper.renderBox(ps, vc, -19.95f, cy + 0.02f, -glassZ - 0.05f, 0.55f, 0.035f, 0.035f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -19.95f, cy + 0.02f, glassZ + 0.015f, 0.55f, 0.035f, 0.035f, darkGray, light);
        ps.popPose();
    }

    /**
     * Looks up a sprite through SpriteCache by a path in the default namespace.
     */
    private static TextureAtlasSprite spr(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Every part samples block sprites, so the block atlas is this entity's texture.
     */
    @Override
    public ResourceLocation getTextureLocation(B52BomberEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
