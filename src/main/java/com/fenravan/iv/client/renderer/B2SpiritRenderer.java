/*
 * Draws the B2SpiritEntity as a flying-wing model made of block-atlas sprites. On the first render
 * call, ensureCacheBuilt builds the fixed airframe with an identity PoseStack, so it is in model
 * space, and stores it in a static mesh that every renderer instance shares until clearCache sets
 * it back to null. Each frame, render lifts and rotates the pose by the interpolated yaw and pitch
 * and replays that mesh. It then draws gear, bay doors, an optional bomb, elevons and split
 * rudders into the cutout buffer, and the canopy into a translucent buffer. The builders and the
 * per-frame parts all take heights from the same airfoilY, getSurfaceYAtZ and getInterpolatedTE
 * lookups, so moving parts land on the surfaces the cached mesh drew.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.B2SpiritEntity;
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
 * B-2 Spirit renderer.
 * <p>
 * All parts are drawn with block-atlas sprites ({@link InventoryMenu#BLOCK_ATLAS}).
 * The static airframe is built once into a cached mesh; only the moving parts
 * (landing gear, bay doors, bomb, elevons, split rudders, canopy) are drawn per frame.
 */
public class B2SpiritRenderer extends EntityRenderer<B2SpiritEntity> {

    // ─── REAL B-2 GAME-SCALED DIMENSIONS ───
    // Real: 21m long, 52.4m wingspan, 5.18m tall
    // Game scale: ~1:1 blocks.
    private static final float LENGTH       = 21.0F;
    /**
     * Used as LE_X[0] and TE_X[0], so the centerline chord runs from -10.5 to 10.5, which is 21
     * units.
     */
    private static final float HALF_LENGTH   = 10.5F;
    private static final float WINGSPAN      = 52.4F;  // REAL B-2 WINGSPAN
    /**
     * Equals the last SPAN_Z entry. The wingtip lights and split rudders use it to find the tip.
     */
    private static final float HALF_SPAN     = 26.2F;
    private static final float HEIGHT        = 5.18F;  // REAL B-2 HEIGHT
    /**
     * Applied as the first translation in render, before yaw and pitch, so the whole model pivots
     * about a point 1.8 units above the entity origin.
     */
    private static final float Y_GROUND_OFFSET = 1.8F;  // Raise above ground (landing gear)

    // ─── SPAN STATIONS (chordwise cross-sections from centerline to tip) ───
    // These define the continuous wing shape. More stations = smoother curve.
    private static final int SPAN_STATIONS = 12;
    /**
     * SPAN_Z, LE_X, TE_X and MAX_THICK are parallel tables with SPAN_STATIONS (12) entries each.
     * SPAN_Z must rise strictly, because the interpolators divide by the gap between neighbours.
     * Each of the 11 span segments per side gets CHORD_STEPS upper and lower strips plus two edge
     * closures, which gives 308 planform quads in all.
     */
    private static final int CHORD_STEPS = 6;  // subdivisions along chord for smooth belly

    // Spanwise Z positions from center (0) to tip (HALF_SPAN)
    private static final float[] SPAN_Z = {
             0f, 1.3f, 2.6f, 5.0f, 5.5f,
         8.0f, 10.0f, 13.0f, 16.0f,
        20.0f, 23.0f, 26.2f
    };
    // Leading edge X at each span station (sweep angle + taper)
    private static final float[] LE_X = {
        -HALF_LENGTH, -10.0f, -9.0f, -6.5f, -6.2f,
        -4.5f, -3.0f, -2.0f, -0.5f, 1.5f, 3.0f, 4.5f
    };
    // Trailing edge X at each span station (broken TE: flat center, tapered outer)
    private static final float[] TE_X = {
         HALF_LENGTH,  10.3f,  10.0f,  8.0f,  7.5f,
         10.0f,  9.0f,  7.0f, 8.5f, 8.0f, 7.0f, 6.5f
    };
    // Max thickness at each span station (airfoil height)
    private static final float[] MAX_THICK = {
        3.5f, 3.5f, 3.2f, 2.0f, 1.8f,
        1.2f, 0.8f, 0.5f, 0.3f, 0.2f, 0.15f, 0.12f
    };
    // Bottom flat ratio (0=fully belly-shaped, 1=fully flat bottom)
    private static final float BOTTOM_FLAT_RATIO = 0.4f;

    // ─── ENGINE MOUNTS ───
    // At z=±3 and z=±5.5 on the upper surface
    private static final float[] ENGINE_Z = {3.0f, 5.5f};
    /**
     * Intake ducts start here and run 2.0 units aft. The surface height at this X sets how high
     * each duct's rim sits.
     */
    private static final float ENGINE_INTAKE_X = -3.5f;   // forward face X
    private static final float ENGINE_EXHAUST_X_OFFSET = 0.5f; // offset from local TE

    // ─── BOMB BAY ───
    private static final float BAY_LENGTH = 5.0f;
    /**
     * The bay recess spans ±1.2 in Z. Each door covers 85% of this width, which is 1.02.
     */
    private static final float BAY_HALF_WIDTH = 1.2f;
    private static final float BAY_X_START = -2.5f;
    private static final float BAY_X_END = 2.5f;

    // ─── LANDING GEAR ───
    private static final float NOSE_GEAR_X = -6.0f;
    /**
     * The main gear sits at X 4.0 with Z ±3.0, and the nose gear at X -6.0. All struts hang from
     * the lower surface height found at those points.
     */
    private static final float MAIN_GEAR_X = 4.0f;
    private static final float MAIN_GEAR_Z = 3.0f;
    private static final float GEAR_STRUT_LEN = 1.5f;
    private static final float WHEEL_R = 0.25f;

    // ─── COCKPIT ───
    private static final float COCKPIT_X_START = -9.5f;
    /**
     * The cockpit spans X -9.5 to -5.5, 4.0 units in all. Both the cached frame and the per-frame
     * canopy grid split this length.
     */
    private static final float COCKPIT_X_END = -5.5f;
    private static final float COCKPIT_HALF_WIDTH = 0.9f;
    private static final float COCKPIT_BLISTER_HEIGHT = 0.6f;

    // ─── GEOMETRY SEGMENTS ───
    private static final int CYL_SEG = 10;

    // ─── CACHED AIRFRAME ───
    private static CachedMeshRenderer.PrecomputedMesh cachedAirframe;

    /**
     * Only passes the context up. All geometry state is static.
     */
    public B2SpiritRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Drops the shared mesh. The next render call rebuilds it from the tables and the current
     * sprite lookups.
     */
    public static void clearCache() { cachedAirframe = null; }

    // ================================================================
    // AIRFOIL CROSS-SECTION: NACA-like profile at a chordwise t (0..1)
    // Returns {y_top, y_bottom} at normalized chord position t.
    // The cross section is thick in the middle, thins toward edges.
    // ================================================================
    private static float[] airfoilY(float t, float maxThick) {
        // NACA 0012-like shape, scaled to maxThick
        float halfThick = maxThick * 0.5f;
        // Symmetric airfoil formula (simplified NACA 4-digit)
        float sqrtT = (float)Math.sqrt(t);
        // A polynomial half-thickness in sqrt(t) and powers of t. It is 0 at t=0, about halfThick
        // at t=0.3 (the sum there is 1.0003), and about 0.021·halfThick at t=1.
        float yHalf = halfThick * (
            2.969f * sqrtT
            - 1.260f * t
            - 3.516f * t * t
            + 2.843f * t * t * t
            - 1.015f * t * t * t * t
        );
        // Keeps the top at or above the chord line, so the top and bottom values cannot swap sign.
        yHalf = Math.max(yHalf, 0f);
        float yTop = yHalf;
        // The belly depth is scaled by 1 - 0.4·(1 - t), so it is 60% of the top height at the
        // leading edge and 100% at the trailing edge. At t=0.3 with maxThick 3.5: top 1.75, bottom
        // -1.75·0.72 = -1.26.
        float yBot = -yHalf * (1.0f - BOTTOM_FLAT_RATIO * (1.0f - t));
        return new float[] { yTop, yBot };
    }

    // ================================================================
    // SURFACE Y (upper or lower) at a span station index and chord X
    // Used to mount parts on the wing surfaces
    // ================================================================
    private static float getSurfaceY(int spanIdx, float xPos, boolean top) {
        // Turns a chord X into a normalized t for one station. For station 0 at x=-7.2, t =
        // (−7.2+10.5)/21 ≈ 0.157, which gives a top of about 1.58 and a bottom of about -1.05.
        float leX = LE_X[spanIdx];
        float teX = TE_X[spanIdx];
        float chord = teX - leX;
        // A zero or reversed chord would divide by zero, so the centre plane is returned instead.
        // No entry in the current tables hits this.
        if (chord <= 0) return 0f;
        // The clamp makes points fore of the LE or aft of the TE read the edge height instead of
        // extrapolating the polynomial.
        float t = Mth.clamp((xPos - leX) / chord, 0f, 1f);
        float[] y = airfoilY(t, MAX_THICK[spanIdx]);
        return top ? y[0] : y[1];
    }

    // Interpolate surface Y at arbitrary Z position (between span stations)
    private static float getSurfaceYAtZ(float z, float xPos, boolean top) {
        // Uses |z|, so both wings read the same table and mirror each other exactly.
        float absZ = Math.abs(z);
        for (int i = 0; i < SPAN_STATIONS - 1; i++) {
            // The first interval containing absZ wins. A value on a shared boundary gives the same
            // height from either interval, because the lerp lands exactly on the station.
            if (absZ >= SPAN_Z[i] && absZ <= SPAN_Z[i + 1]) {
                // Example: z=3.0 lies in [2.6, 5.0], so frac = 0.4/2.4 ≈ 0.167 and the result is
                // one-sixth of the way from station 2 to station 3.
                float frac = (absZ - SPAN_Z[i]) / (SPAN_Z[i + 1] - SPAN_Z[i]);
                float y0 = getSurfaceY(i, xPos, top);
                float y1 = getSurfaceY(i + 1, xPos, top);
                return Mth.lerp(frac, y0, y1);
            }
        }
        // Any |z| beyond 26.2 reads the tip station's profile rather than extrapolating.
        return getSurfaceY(SPAN_STATIONS - 1, xPos, top);
    }

    /**
     * Returns at once after the first build. The static field is the only guard, so concurrent
     * first calls would each build their own mesh.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;
        // The sprites are resolved before capture, so their UVs are fixed into the cached vertices
        // until clearCache is called.
        TextureAtlasSprite DGRAY = spr("block/polished_deepslate");
        TextureAtlasSprite GRAY = spr("block/gray_concrete");
        TextureAtlasSprite BLACK = spr("block/black_concrete");
        TextureAtlasSprite IRON = spr("block/iron_block");

        // A new identity stack keeps every captured vertex in model coordinates. The per-frame
        // transforms are applied only when the mesh is replayed.
        PoseStack ps = new PoseStack();
        // Every builder below appends to this one capture. The build calls pass light 0, and the
        // frame's real light is supplied when the mesh is drawn.
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // ─── Integrated continuous wing (includes belly) ───
        buildUnifiedPlanform(ps, cap, DGRAY, GRAY);
        buildWingtipCaps(ps, cap, GRAY);

        // ─── Engine intakes & exhausts ───
        buildIntegratedIntakes(ps, cap, BLACK, DGRAY);
        buildIntegratedExhausts(ps, cap, DGRAY, BLACK);

        // ─── Bomb bay interior ───
        buildBombBayInterior(ps, cap, BLACK, IRON);

        // ─── Cockpit (slight upper-wing surface intrusion) ───
        buildCockpitFrame(ps, cap, DGRAY, BLACK);

        // ─── Details ───
        buildDetails(ps, cap, DGRAY, GRAY, IRON);

        // The field is assigned only after every builder returns. If one throws, the cache stays
        // null and the next frame tries again.
        cachedAirframe = cap.buildMesh();
    }

    // ================================================================
    // CONTINUOUS STREAMLINED WING — airfoil cross-sections at each span station
    // Creates smooth upper surface + belly.
    // ================================================================
    private void buildUnifiedPlanform(PoseStack ps, CachedMeshRenderer.VertexCapture cap,
                                      TextureAtlasSprite main, TextureAtlasSprite secondary) {
        // Vertices are written through this identity matrix, so the coordinates passed to addQuad
        // are final model coordinates.
        Matrix4f m = ps.last().pose();

        // side = -1 mirrors Z for the second wing. Mirroring reverses the quad winding, which the
        // no-cull cutout render type still shows.
        for (int side = -1; side <= 1; side += 2) {
            // Example, segment s=2 joins stations 2 and 3: z 2.6→5.0, LE -9.0→-6.5, TE 10.0→8.0,
            // thickness 3.2→2.0.
            for (int s = 0; s < SPAN_STATIONS - 1; s++) {
                float z0 = SPAN_Z[s] * side;
                float z1 = SPAN_Z[s + 1] * side;
                float leX0 = LE_X[s], leX1 = LE_X[s + 1];
                float teX0 = TE_X[s], teX1 = TE_X[s + 1];
                float chord0 = teX0 - leX0;
                float chord1 = teX1 - leX1;
                float thick0 = MAX_THICK[s];
                float thick1 = MAX_THICK[s + 1];

                // Color: darker center section, lighter outboard
                TextureAtlasSprite spr = (s < 3) ? main : secondary;

                // Upper surface: chordwise strips from LE to TE
                for (int c = 0; c < CHORD_STEPS; c++) {
                    // CHORD_STEPS = 6 gives t pairs of 0–1/6, 1/6–2/6 and so on. On the centerline
                    // each strip is 21/6 = 3.5 units long.
                    float t0 = (float)c / CHORD_STEPS;
                    float t1 = (float)(c + 1) / CHORD_STEPS;

                    // Each strip corner is placed at the same fraction of its own station's chord,
                    // so strips follow the sweep and taper of both edges.
                    float x00 = leX0 + chord0 * t0, x01 = leX0 + chord0 * t1;
                    float x10 = leX1 + chord1 * t0, x11 = leX1 + chord1 * t1;

                    // Four samples give the top and bottom height at each quad corner. Index 0 is
                    // the top and index 1 is the bottom.
                    float[] yt00 = airfoilY(t0, thick0);
                    float[] yt01 = airfoilY(t1, thick0);
                    float[] yt10 = airfoilY(t0, thick1);
                    float[] yt11 = airfoilY(t1, thick1);

                    // Upper surface (outward normal = up)
                    float ny = 1f;
                    // The upper quad steps from the inner to the outer station first. The belly
                    // quad below lists the same corners in reverse order so it faces downward.
                    VehicleGeometryHelper.addQuad(cap, m,
                        x00, yt00[0], z0,  x10, yt10[0], z1,  x11, yt11[0], z1,  x01, yt01[0], z0,
                        spr, 0, 0, ny, 0);

                    // Lower surface (belly — outward normal = down)
                    VehicleGeometryHelper.addQuad(cap, m,
                        x00, yt00[1], z0,  x01, yt01[1], z0,  x11, yt11[1], z1,  x10, yt10[1], z1,
                        spr, 0, 0, -ny, 0);
                }

                // Leading edge closure
                airfoilY(0, thick0);
                // The closure is sampled at t=0.02 rather than 0, because at t=0 the top and
                // bottom are both 0 and the face would collapse to a line.
                airfoilY(0, thick1);
                // At 2% chord with thickness 3.5, the half-height is about 0.69. This face is
                // placed at the LE X itself.
                float tSmall = 0.02f;
                float[] yLEs0 = airfoilY(tSmall, thick0), yLEs1 = airfoilY(tSmall, thick1);
                VehicleGeometryHelper.addQuad(cap, m,
                    leX0, yLEs0[0], z0,  leX0, yLEs0[1], z0,
                    leX1, yLEs1[1], z1,  leX1, yLEs1[0], z1,
                    spr, 0, -1, 0, 0);

                // Trailing edge closure (flat)
                airfoilY(1, thick0);
                airfoilY(1, thick1);
                // At 97% chord with thickness 3.5, the half-height is about 0.16, which gives the
                // trailing edge a visible flat face.
                float tEnd = 0.97f;
                float[] yTEs0 = airfoilY(tEnd, thick0), yTEs1 = airfoilY(tEnd, thick1);
                VehicleGeometryHelper.addQuad(cap, m,
                    teX0, yTEs0[0], z0,  teX1, yTEs1[0], z1,
                    teX1, yTEs1[1], z1,  teX0, yTEs0[1], z0,
                    spr, 0, 1, 0, 0);
            }
        }
    }

    // ================================================================
    // WINGTIP CAPS — end caps at the outermost span station
    // ================================================================
    private void buildWingtipCaps(PoseStack ps, CachedMeshRenderer.VertexCapture cap, TextureAtlasSprite spr) {
        // All tip-cap strips lie in one plane, at z = ±26.2.
        Matrix4f m = ps.last().pose();
        // Outermost station
        int tipIdx = SPAN_STATIONS - 1;
        // Tip chord: LE 4.5 to TE 6.5, which is 2.0 units split into six strips of about 0.33.
        float leX = LE_X[tipIdx], teX = TE_X[tipIdx];
        float chord = teX - leX;
        float thick = MAX_THICK[tipIdx];

        // The normal's Z component is side, so each cap faces outward along its own wing.
        for (int side = -1; side <= 1; side += 2) {
            float z = SPAN_Z[tipIdx] * side;
            // Cap is a vertical face at the tip, built from chordwise strips
            for (int c = 0; c < CHORD_STEPS; c++) {
                float t0 = (float)c / CHORD_STEPS;
                float t1 = (float)(c + 1) / CHORD_STEPS;
                float x0 = leX + chord * t0;
                float x1 = leX + chord * t1;
                float[] y0 = airfoilY(t0, thick);
                float[] y1 = airfoilY(t1, thick);
                // Tip face quad
                VehicleGeometryHelper.addQuad(cap, m,
                    x0, y0[0], z,  x0, y0[1], z,  x1, y1[1], z,  x1, y1[0], z,
                    spr, 0, 0, 0, side);
            }
        }
    }

    // ================================================================
    // INTEGRATED INTAKES — duct scoops forward of engine nacelles
    // Sunk into the upper surface, open at the top.
    // Uses getSurfaceYAtZ to sit exactly on the wing upper surface.
    // ================================================================
    private void buildIntegratedIntakes(PoseStack ps, CachedMeshRenderer.VertexCapture cap,
                                         TextureAtlasSprite black, TextureAtlasSprite dgray) {
        Matrix4f m = ps.last().pose();
        // The loops cover four intakes in all: |z| 3.0 and 5.5 on each wing.
        for (int side = -1; side <= 1; side += 2) {
            for (float engZ : ENGINE_Z) {
                float z = engZ * side;
                // The duct is 0.7 wide in Z, centred on the engine line.
                float zHalf = 0.35f; // inner duct half-width

                // Surface Y at this nacelle position
                float surfY = getSurfaceYAtZ(z, ENGINE_INTAKE_X, true);
                // The duct is cut 0.4 below the local upper surface. Its top edge sits exactly at
                // surfY.
                float depth = 0.4f;   // how deep the duct sinks
                float scoopLen = 2.0f;

                // The mouth faces forward (-X) and the aft wall closes the duct 2.0 units back, at
                // X -1.5.
                float x0 = ENGINE_INTAKE_X;          // forward face (mouth)
                float x1 = ENGINE_INTAKE_X + scoopLen; // aft end
                float yTop = surfY;
                float yBot = surfY - depth;
                float zL = z - zHalf;
                float zR = z + zHalf;

                // ── Duct interior (black) ──
                // Forward mouth face (dark void)
                VehicleGeometryHelper.addQuad(cap, m, x0,yTop,zL, x0,yTop,zR, x0,yBot,zR, x0,yBot,zL, black, 0, -1,0,0);
                // Inner side -Z wall (solid dark)
                VehicleGeometryHelper.addQuad(cap, m, x0,yTop,zL, x0,yBot,zL, x1,yBot,zL, x1,yTop,zL, black, 0, 0,0,-side);
                // Inner side +Z wall
                VehicleGeometryHelper.addQuad(cap, m, x0,yTop,zR, x1,yTop,zR, x1,yBot,zR, x0,yBot,zR, black, 0, 0,0,side);
                // Duct floor
                VehicleGeometryHelper.addQuad(cap, m, x0,yBot,zL, x0,yBot,zR, x1,yBot,zR, x1,yBot,zL, black, 0, 0,-1,0);
                // Duct aft wall (blocked — engine is behind)
                VehicleGeometryHelper.addQuad(cap, m, x1,yTop,zL, x1,yBot,zL, x1,yBot,zR, x1,yTop,zR, black, 0, 1,0,0);

                // ── Thin lip at front (cosmetic, sits on surface edge) ──
                float lipW = 0.06f; // lip protrudes just slightly above surface
                // The lip quad flares 0.06 forward, up and sideways from the mouth's top edge, so
                // its outer corners stand just proud of the skin.
                VehicleGeometryHelper.addQuad(cap, m,
                    x0-lipW, yTop+lipW, zL-lipW,
                    x0-lipW, yTop+lipW, zR+lipW,
                    x0, yTop, zR, x0, yTop, zL,
                    dgray, 0, 0, 1, 0);
            }
        }
    }

    // ================================================================
    // INTEGRATED EXHAUSTS - recessed nozzle just ahead of the local trailing edge.
    // ================================================================
    private void buildIntegratedExhausts(PoseStack ps, CachedMeshRenderer.VertexCapture cap,
                                          TextureAtlasSprite dgray, TextureAtlasSprite black) {
        ps.last().pose();
        for (int side = -1; side <= 1; side += 2) {
            for (float engZ : ENGINE_Z) {
                float z = engZ * side;
                // Example: |z|=3.0 gives TE ≈ 9.67. |z|=5.5 matches [5.0, 5.5] with frac 1, giving
                // TE_X[4] = 7.5 and nozzleX = 7.0.
                float teX = getInterpolatedTE(Math.abs(z));
                // The nozzle is centred 0.5 ahead of the local trailing edge, so it stays inside
                // the wing outline.
                float nozzleX = teX - 0.5f;
                float nozzleHalfW = 0.35f;
                float nozzleH = 0.18f;
                float nozzleDepth = 0.5f;

                float zL = z - nozzleHalfW;
                float zR = z + nozzleHalfW;
                // The nozzle is centred on the chord plane y = 0, not on the upper surface.
                float yMid = 0.0f;

                // The grey housing is 0.1 longer, 0.06 taller and 0.16 wider than the black core,
                // so it shows as a rim around the dark opening.
                VehicleGeometryHelper.renderBox(ps, cap,
                    nozzleX - nozzleDepth, yMid - nozzleH * 0.7f, zL - 0.08f,
                    nozzleDepth + 0.1f, nozzleH * 1.4f + 0.06f, nozzleHalfW * 2 + 0.16f,
                    dgray, 0);
                // The core starts 0.05 aft of the housing's front face, leaving a recessed dark
                // void.
                VehicleGeometryHelper.renderBox(ps, cap,
                    nozzleX - nozzleDepth + 0.05f, yMid - nozzleH * 0.5f, zL,
                    nozzleDepth, nozzleH, nozzleHalfW * 2.0f,
                    black, 0);
            }
        }
    }

    // Get interpolated trailing edge X at a given absolute Z
    private static float getInterpolatedTE(float absZ) {
        // Example: |z|=24.7 lies in [23, 26.2], so frac = 1.7/3.2 ≈ 0.53 and TE ≈ 7.0 - 0.27 =
        // 6.73.
        for (int i = 0; i < SPAN_STATIONS - 1; i++) {
            if (absZ >= SPAN_Z[i] && absZ <= SPAN_Z[i + 1]) {
                float frac = (absZ - SPAN_Z[i]) / (SPAN_Z[i + 1] - SPAN_Z[i]);
                return Mth.lerp(frac, TE_X[i], TE_X[i + 1]);
            }
        }
        // Past the tip the trailing edge stays at 6.5 instead of extrapolating.
        return TE_X[SPAN_STATIONS - 1];
    }

    // Get interpolated leading edge X at a given absolute Z
    private static float getInterpolatedLE(float absZ) {
        for (int i = 0; i < SPAN_STATIONS - 1; i++) {
            if (absZ >= SPAN_Z[i] && absZ <= SPAN_Z[i + 1]) {
                float frac = (absZ - SPAN_Z[i]) / (SPAN_Z[i + 1] - SPAN_Z[i]);
                return Mth.lerp(frac, LE_X[i], LE_X[i + 1]);
            }
        }
        // Uses the same table walk as getInterpolatedTE. Past the tip it returns 4.5.
        return LE_X[SPAN_STATIONS - 1];
    }

    // ================================================================
    // BOMB BAY INTERIOR — dark void beneath open bay doors
    // ================================================================
    private void buildBombBayInterior(PoseStack ps, CachedMeshRenderer.VertexCapture cap,
                                       TextureAtlasSprite black, TextureAtlasSprite iron) {
        // Sit just below the belly surface at the centerline.
        float bayBottom = getSurfaceYAtZ(0, 0, false) - 0.8f;

        // Dark bay recess
        VehicleGeometryHelper.renderBox(ps, cap,
            BAY_X_START, bayBottom, -BAY_HALF_WIDTH,
            BAY_LENGTH, 0.8f, BAY_HALF_WIDTH * 2,
            black, 0);
        // Bomb shackle hooks
        VehicleGeometryHelper.renderBox(ps, cap,
            BAY_X_START + 0.5f, bayBottom + 0.6f, -0.1f,
            BAY_LENGTH - 1.0f, 0.08f, 0.2f,
            iron, 0);
    }

    // ================================================================
    // COCKPIT FRAME — sits within the upper wing surface
    // ================================================================
    private void buildCockpitFrame(PoseStack ps, CachedMeshRenderer.VertexCapture cap,
                                    TextureAtlasSprite dgray, TextureAtlasSprite black) {
        // At the centerline and x=-7.2, t ≈ 0.157, so floorY ≈ -0.97 and sealY ≈ 1.60. The
        // interior details sit between these two heights.
        float floorY = getSurfaceYAtZ(0, -7.2f, false) + 0.08f;
        float sealY = getSurfaceYAtZ(0, -7.2f, true) + 0.025f;
        // The dark plate lies just under the upper skin and is inset 0.18 in X and 0.1 in Z from
        // the cockpit outline.
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.18f, sealY - 0.045f, -COCKPIT_HALF_WIDTH + 0.1f,
            COCKPIT_X_END - COCKPIT_X_START - 0.36f, 0.035f, (COCKPIT_HALF_WIDTH - 0.1f) * 2.0f,
            black, 0);
        // Two grey side rails run along Z ±0.9, and the next two boxes close the fore and aft
        // ends. Together they form the sill the canopy rests on.
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.08f, sealY - 0.015f, -COCKPIT_HALF_WIDTH - 0.02f,
            COCKPIT_X_END - COCKPIT_X_START - 0.16f, 0.035f, 0.055f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.08f, sealY - 0.015f, COCKPIT_HALF_WIDTH - 0.035f,
            COCKPIT_X_END - COCKPIT_X_START - 0.16f, 0.035f, 0.055f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.04f, sealY - 0.015f, -0.87f,
            0.055f, 0.035f, 1.74f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_END - 0.1f, sealY - 0.015f, -0.87f,
            0.055f, 0.035f, 1.74f,
            dgray, 0);

        // The panel stands 0.45 aft of the cockpit's forward edge. Its knob boxes below are offset
        // from panelX, so moving it moves them too.
        float panelX = COCKPIT_X_START + 0.45f;
        VehicleGeometryHelper.renderBox(ps, cap,
            panelX, floorY + 0.28f, -0.62f,
            0.14f, 0.64f, 1.24f,
            black, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            panelX + 0.08f, floorY + 0.78f, -COCKPIT_HALF_WIDTH * 0.5f,
            0.4f, 0.08f, 0.9f,
            dgray, 0);

        // Two seats, each 0.35 wide, at z -0.48 and 0.13, with 0.22 between them. The next two
        // boxes are seat backs at the aft 0.09 of each seat.
        float seatX = COCKPIT_X_START + 2.05f;
        VehicleGeometryHelper.renderBox(ps, cap,
            seatX, floorY, -0.48f,
            0.55f, 0.3f, 0.35f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            seatX, floorY, 0.13f,
            0.55f, 0.3f, 0.35f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            seatX + 0.47f, floorY + 0.18f, -0.48f,
            0.09f, 0.52f, 0.35f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            seatX + 0.47f, floorY + 0.18f, 0.13f,
            0.09f, 0.52f, 0.35f,
            dgray, 0);
        // The side consoles run along each cockpit wall, 0.85 shorter than the cockpit length.
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.55f, floorY + 0.18f, -COCKPIT_HALF_WIDTH + 0.05f,
            COCKPIT_X_END - COCKPIT_X_START - 0.85f, 0.34f, 0.12f,
            black, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.55f, floorY + 0.18f, COCKPIT_HALF_WIDTH - 0.17f,
            COCKPIT_X_END - COCKPIT_X_START - 0.85f, 0.34f, 0.12f,
            black, 0);

        // The centre console runs 2.05 along X between the seats.
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 1.25f, floorY + 0.02f, -0.08f,
            2.05f, 0.24f, 0.16f,
            black, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            panelX + 0.3f, floorY + 0.38f, -0.28f,
            0.08f, 0.18f, 0.18f,
            dgray, 0);
        VehicleGeometryHelper.renderBox(ps, cap,
            panelX + 0.3f, floorY + 0.38f, 0.1f,
            0.08f, 0.18f, 0.18f,
            dgray, 0);
        // The floor plate sits 0.05 below floorY, under the seats and consoles.
        VehicleGeometryHelper.renderBox(ps, cap,
            COCKPIT_X_START + 0.3f, floorY - 0.05f, -COCKPIT_HALF_WIDTH + 0.05f,
            COCKPIT_X_END - COCKPIT_X_START - 0.2f, 0.05f, (COCKPIT_HALF_WIDTH - 0.05f) * 2.0f,
            dgray, 0);
    }

    // ================================================================
    // DETAILS
    // ================================================================
    private void buildDetails(PoseStack ps, CachedMeshRenderer.VertexCapture cap,
                               TextureAtlasSprite dgray, TextureAtlasSprite gray, TextureAtlasSprite iron) {
        // APU exhaust on upper surface mid-aft
        float apuY = getSurfaceYAtZ(0, 7.0f, true);
        // Mounted at X 6.8, on the centerline top skin.
        VehicleGeometryHelper.renderBox(ps, cap, 6.8f, apuY - 0.05f, -0.12f,
            0.35f, 0.15f, 0.24f, iron, 0);

        // Sensor turret under belly
        float sensorY = getSurfaceYAtZ(0, COCKPIT_X_START, false);
        // The belly height is sampled at the cockpit's forward edge, and the box hangs 0.12 below
        // it.
        VehicleGeometryHelper.renderBox(ps, cap, -9.8f, sensorY - 0.12f, -0.25f,
            0.8f, 0.12f, 0.5f, gray, 0);

        // Refuel port on upper surface
        float refuelY = getSurfaceYAtZ(0, -2.0f, true);
        // The box sinks 0.02 into the skin at X -2.2, so it sits flush without a gap.
        VehicleGeometryHelper.renderBox(ps, cap, -2.2f, refuelY - 0.02f, -0.15f,
            0.4f, 0.06f, 0.3f, iron, 0);

        // Wingtip light markers (red on -Z, green on +Z)
        for (int side = -1; side <= 1; side += 2) {
            // HALF_SPAN equals the last station Z, so the lights sit on the tip caps.
            float tipZ = HALF_SPAN * side;
            // Mid-chord of the tip station: 4.5 + 2.0·0.5 = 5.5.
            float tipX = LE_X[SPAN_STATIONS - 1] + (TE_X[SPAN_STATIONS - 1] - LE_X[SPAN_STATIONS - 1]) * 0.5f;
            // At t=0.5 with thickness 0.12, the top surface is about 0.053, so each light rests on
            // the thin tip skin.
            float tipY = getSurfaceYAtZ(tipZ, tipX, true);
            // The -Z side gets a red glow box and the +Z side a green one. Both use alpha 200.
            if (side < 0) {
                VehicleGeometryHelper.renderGlowBox(ps, cap, tipX - 0.06f, tipY, tipZ - 0.06f,
                    0.12f, 0.08f, 0.12f, 255, 0, 0, 200, 15728880);
            } else {
                VehicleGeometryHelper.renderGlowBox(ps, cap, tipX - 0.06f, tipY, tipZ - 0.06f,
                    0.12f, 0.08f, 0.12f, 0, 255, 0, 200, 15728880);
            }
        }

        // Anti-collision light on top center
        float aclY = getSurfaceYAtZ(0, 0, true);
        // The top skin at the centerline's mid-chord is about 1.54 high, which is the highest
        // point on the airframe.
        VehicleGeometryHelper.renderGlowBox(ps, cap, -0.06f, aclY, -0.06f,
            0.12f, 0.08f, 0.12f, 255, 255, 255, 180, 15728880);
    }

    // ================================================================
    // RENDER — only dynamic parts per frame
    // ================================================================
    @Override
    public boolean shouldRender(B2SpiritEntity e, Frustum f, double cx, double cy, double cz) {
        // Visibility depends only on the frustum test against the entity's culling box. The camera
        // coordinates are not used.
        return f.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(B2SpiritEntity entity, float eyaw, float pt,
                       PoseStack ps, MultiBufferSource buf, int light) {
        // Skips removed entities before any buffer is fetched or the cache is built.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, eyaw, pt, ps, buf, light);

        // Must run before the cached mesh is drawn below, because cachedAirframe is null until the
        // first build.
        ensureCacheBuilt();
        // Opaque parts use the cutout atlas render type; glass uses a translucent one below.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // The sprites are looked up through SpriteCache every frame. Only the cached mesh keeps
        // the lookups from its build.
        TextureAtlasSprite DGRAY = spr("block/polished_deepslate");
        TextureAtlasSprite GRAY = spr("block/gray_concrete");
        TextureAtlasSprite BLACK = spr("block/black_concrete");
        TextureAtlasSprite IRON = spr("block/iron_block");

        TextureAtlasSprite GLASS   = spr("block/tinted_glass");
        TextureAtlasSprite ORANGE  = spr("block/orange_concrete");
        spr("block/green_concrete");

        // All animation state is read once at the start, so every part in this frame sees the same
        // values.
        float gearProg   = entity.getGearProgress();
        float bayProg    = entity.getBombBayProgress();
        float elevonD    = entity.getElevonDeflection();
        float rudderL    = entity.getSplitRudderLeft();
        float rudderR    = entity.getSplitRudderRight();

        // 0 means no bomb. Only types 1 and 2 have geometry in renderLoadedBomb.
        int bombType     = entity.getLoadedBombType();

        // pt blends the previous and current rotation, so motion between ticks looks smooth.
        float yaw   = Mth.lerp(pt, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(pt, entity.xRotO, entity.getXRot());

        // Every transform below stays inside this push and the matching pop at the end, so the
        // caller's stack comes back unchanged.
        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // Adds 90° to the negated yaw, so the model's -X nose lines up with the entity's facing.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90.0f));
        // Pitch is applied about model Z after yaw, so it tilts the nose up or down along the
        // turned axis. No roll is applied.
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // ─── Cached static airframe ───
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // ─── Dynamic landing gear ───
        if (gearProg > 0.01f) {
            // Below 1% extension nothing is drawn, so a retracted gear adds no geometry.
            renderGear(ps, vc, light, IRON, BLACK, DGRAY, gearProg);
        }

        // ─── Dynamic bomb bay doors ───
        renderBayDoors(ps, vc, light, DGRAY, bayProg);

        // ─── Loaded bomb ───
        if (bombType != 0 && bayProg > 0.3f) {
            // The bomb appears only after the doors are more than 30% open, which is 27° at the
            // door rate of 90° per unit.
            renderLoadedBomb(ps, vc, light, bombType, ORANGE, GRAY, IRON);
        }

        // ─── Dynamic elevons ───
        renderElevons(ps, vc, light, DGRAY, elevonD);

        // ─── Dynamic split rudders ───
        renderSplitRudders(ps, vc, light, DGRAY, rudderL, rudderR);

        // ─── Dynamic cockpit canopy ───
        VertexConsumer vcGlass = buf.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));
        // The canopy, including its grey frame parts, goes into the translucent buffer so all of
        // it moves together on the hinge.
        renderCockpitGlass(ps, vcGlass, light, GLASS, DGRAY, entity.getCanopyProgress());

        ps.popPose();
    }

    // ================================================================
    // LANDING GEAR — nose wheel + 2 main gears
    // ================================================================
    private void renderGear(PoseStack ps, VertexConsumer vc, int light,
                             TextureAtlasSprite iron, TextureAtlasSprite black,
                             TextureAtlasSprite dgray, float progress) {
        // The strut length scales with progress. At 0.5 a strut is 0.75 long.
        float strutLen = GEAR_STRUT_LEN * progress;

        // Nose gear: attach at belly surface
        float noseBottomY = getSurfaceYAtZ(0, NOSE_GEAR_X, false);
        ps.pushPose();
        // The pivot is on the lower skin at X -6.0. The strut box runs from -strutLen up to 0, so
        // it grows downward.
        ps.translate(NOSE_GEAR_X, noseBottomY, 0);
        VehicleGeometryHelper.renderBox(ps, vc, -0.08f, -strutLen, -0.08f,
            0.16f, strutLen, 0.16f, iron, light);
        // Door
        VehicleGeometryHelper.renderBox(ps, vc, -0.20f, -0.05f, -0.20f,
            0.40f, 0.05f, 0.40f, dgray, light);
        // Wheels appear only past half extension, at the strut's lower end.
        if (progress > 0.5f) {
            ps.pushPose();
            ps.translate(0, -strutLen, 0);
            ps.pushPose();
            // Turning the Z-axis cylinder about Z keeps the wheel axle along Z, across the
            // fuselage, so the wheel rolls along X.
            ps.mulPose(Axis.ZP.rotationDegrees(90.0f));
            // The wheel radius also grows with progress: 0.25·0.6 = 0.15 at 0.6, and the full 0.25
            // at 1.
            VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, WHEEL_R * progress, 0.15f, black, light);
            ps.popPose();
            ps.popPose();
        }
        ps.popPose();

        // Main gears: attach at belly surface
        for (int side = -1; side <= 1; side += 2) {
            // Each main strut reads the belly height at its own Z, about 3 units off the
            // centerline.
            float mainBottomY = getSurfaceYAtZ(MAIN_GEAR_Z * side, MAIN_GEAR_X, false);
            ps.pushPose();
            ps.translate(MAIN_GEAR_X, mainBottomY, MAIN_GEAR_Z * side);
            VehicleGeometryHelper.renderBox(ps, vc, -0.12f, -strutLen, -0.12f,
                0.24f, strutLen, 0.24f, iron, light);
            // Bay door
            VehicleGeometryHelper.renderBox(ps, vc, -0.25f, -0.05f, -0.30f,
                0.50f, 0.05f, 0.60f, dgray, light);
            if (progress > 0.5f) {
                ps.pushPose();
                ps.translate(0, -strutLen, 0);
                for (int w = 0; w < 2; w++) {
                    ps.pushPose();
                    // w=0 gives X -0.22 and w=1 gives X 0.23, so the two wheels sit in tandem
                    // about the strut.
                    ps.translate(w * 0.45f - 0.22f, 0, 0);
                    ps.pushPose();
                    ps.mulPose(Axis.ZP.rotationDegrees(90.0f));
                    VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, WHEEL_R * progress, 0.30f, black, light);
                    ps.popPose();
                    ps.popPose();
                }
                ps.popPose();
            }
            ps.popPose();
        }
    }

    // ================================================================
    // BAY DOORS
    // ================================================================
    private void renderBayDoors(PoseStack ps, VertexConsumer vc, int light,
                                 TextureAtlasSprite dgray, float progress) {
        // progress 0 leaves the doors flush and drawn, and progress 1 turns them 90°.
        float doorAngle = progress * 90.0f;
        // The centerline belly at mid-chord is about -1.24, so the doors hinge on the skin above
        // the cached bay recess.
        float bayBottomY = getSurfaceYAtZ(0, 0, false);
        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            // The hinges sit 0.18 either side of the centerline.
            ps.translate(0, bayBottomY, 0.18f * side);
            // The angle is signed by side, so both doors swing downward. Under +90° about X, a +Z
            // door tip at z=1 moves to y=-1. Under -90°, a -Z tip at z=-1 also moves to y=-1.
            ps.mulPose(Axis.XP.rotationDegrees(doorAngle * side));
            // The -Z door runs from z -1.02 to 0 and the +Z door from 0 to 1.02, both measured
            // from their own hinge.
            VehicleGeometryHelper.renderBox(ps, vc, BAY_X_START, -0.06f, side < 0 ? -BAY_HALF_WIDTH * 0.85f : 0,
                BAY_LENGTH, 0.06f, BAY_HALF_WIDTH * 0.85f * Math.abs(side), dgray, light);
            ps.popPose();
        }
    }

    // ================================================================
    // BOMB RENDERING
    // ================================================================
    private void renderLoadedBomb(PoseStack ps, VertexConsumer vc, int light,
                                   int bombType, TextureAtlasSprite orange,
                                   TextureAtlasSprite gray, TextureAtlasSprite iron) {
        float bayBottomY = getSurfaceYAtZ(0, 0, false);
        ps.pushPose();
        // The bomb's origin hangs 0.4 below the belly skin at the centerline.
        ps.translate(0, bayBottomY - 0.4f, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(90.0f));
        // The uniform 1.8 scale applies to every part below, so a type 1 body of 1.2 renders 2.16
        // long.
        ps.scale(1.8f, 1.8f, 1.8f);

        // Any other non-zero type passes through and draws nothing, while the push and pop stay
        // balanced.
        if (bombType == 1) {
            TextureAtlasSprite red   = spr("block/red_concrete");
            TextureAtlasSprite white = spr("block/white_concrete");
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, CYL_SEG, 0.12f, 1.2f, orange, light);
            // Nose cone
            ps.pushPose();
            // The nose cone is offset by half of the 1.2 body length.
            ps.translate(-0.6f, 0, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, CYL_SEG, 0.12f, 0.04f, 0.3f, orange, light);
            ps.popPose();
            // Colour bands
            ps.pushPose();
            ps.translate(-0.3f, 0, 0);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEG, 0.125f, 0.1f, red, light);
            // This translate adds to the previous one, so the white band sits at X 0.1, after the
            // red band at -0.3.
            ps.translate(0.4f, 0, 0);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL_SEG, 0.125f, 0.08f, white, light);
            ps.popPose();
            // Tail fins
            for (int i = 0; i < 4; i++) {
                ps.pushPose();
                // Four fins, each turned another 90° about the body axis.
                ps.mulPose(Axis.XP.rotationDegrees(i * 90));
                VehicleGeometryHelper.renderBox(ps, vc, 0.45f, 0.1f, -0.01f, 0.2f, 0.25f, 0.02f, iron, light);
                ps.popPose();
            }
        } else if (bombType == 2) {
            // Type 2 is a slightly thinner and shorter grey body, with a 0.25 cone and smaller
            // fins.
            VehicleGeometryHelper.renderCylinderXCapped(ps, vc, CYL_SEG, 0.11f, 1.1f, gray, light);
            ps.pushPose();
            ps.translate(-0.55f, 0, 0);
            VehicleGeometryHelper.renderTaperedCylinderXCapped(ps, vc, CYL_SEG, 0.11f, 0.05f, 0.25f, gray, light);
            ps.popPose();
            for (int i = 0; i < 4; i++) {
                ps.pushPose();
                ps.mulPose(Axis.XP.rotationDegrees(i * 90));
                VehicleGeometryHelper.renderBox(ps, vc, 0.45f, 0.1f, -0.01f, 0.15f, 0.2f, 0.02f, iron, light);
                ps.popPose();
            }
        }
        ps.popPose();
    }

    // ================================================================
    // ELEVONS
    // ================================================================
    private void renderElevons(PoseStack ps, VertexConsumer vc, int light,
                                TextureAtlasSprite dgray, float deflection) {
        // The deflection is scaled by 20°, so 0.5 gives 10°.
        float angle = deflection * 20.0f;
        // 4 elevon segments per wing at specific span positions
        // Format: {zCenter, spanWidth, chordLength}
        float[][] elevonDef = {
            {6.0f, 3.0f, 1.8f}, {12.0f, 3.0f, 1.5f},
            {17.0f, 4.0f, 1.2f}, {22.0f, 3.0f, 1.0f}
        };
        // Four segments per wing, eight in all.
        for (float[] ed : elevonDef) {
            for (int side = -1; side <= 1; side += 2) {
                float z = ed[0] * side;
                // Example: the segment at z 6.0 reads interval [5.5, 8.0] with frac 0.2, so it
                // hinges at TE = 7.5 + 0.2·2.5 = 8.0.
                float teX = getInterpolatedTE(ed[0]);
                ps.pushPose();
                ps.translate(teX, 0, z);
                // Rotation about Z moves X and Y and ignores the sign of Z. Flipping the angle by
                // side therefore makes the two wings deflect in opposite directions for the same
                // input.
                ps.mulPose(Axis.ZP.rotationDegrees(side > 0 ? angle : -angle));
                // Each box runs aft from the hinge by its chord length and is centred on its Z.
                VehicleGeometryHelper.renderBox(ps, vc, 0, -0.03f, -ed[1] * 0.5f,
                    ed[2], 0.06f, ed[1], dgray, light);
                ps.popPose();
            }
        }
    }

    // ================================================================
    // SPLIT RUDDERS
    // ================================================================
    private void renderSplitRudders(PoseStack ps, VertexConsumer vc, int light,
                                     TextureAtlasSprite dgray, float leftDrag, float rightDrag) {
        // Both rudders hinge at the trailing edge sampled at |z| 24.7, which is about 6.73.
        float tipTeX = getInterpolatedTE(24.7f);
        // Left rudder (Z+)
        float leftAngle = leftDrag * 45.0f;
        ps.pushPose();
        // On +Z the box starts at z 24.2 and grows to 26.0.
        ps.translate(tipTeX - 1.0f, 0, HALF_SPAN - 2.0f);
        // The upper and lower panels turn by opposite angles about the same X hinge, so they
        // spread apart. A drag of 1 spreads each by 45°.
        ps.mulPose(Axis.XP.rotationDegrees(leftAngle));
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(tipTeX - 1.0f, 0, HALF_SPAN - 2.0f);
        ps.mulPose(Axis.XP.rotationDegrees(-leftAngle));
        VehicleGeometryHelper.renderBox(ps, vc, 0, -0.05f, 0, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();

        // Right rudder (Z-)
        float rightAngle = rightDrag * 45.0f;
        ps.pushPose();
        // The box grows toward +Z from its corner, so starting at -26.0 makes it cover -26.0 to
        // -24.2, mirroring the +Z rudder's extent.
        ps.translate(tipTeX - 1.0f, 0, -(HALF_SPAN - 0.2f));
        ps.mulPose(Axis.XP.rotationDegrees(-rightAngle));
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(tipTeX - 1.0f, 0, -(HALF_SPAN - 0.2f));
        ps.mulPose(Axis.XP.rotationDegrees(rightAngle));
        VehicleGeometryHelper.renderBox(ps, vc, 0, -0.05f, 0, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();
    }

    // ================================================================
    // COCKPIT CANOPY — glass dome built from a grid of quads,
    // hinged at its aft edge
    // ================================================================
    private void renderCockpitGlass(PoseStack ps, VertexConsumer vc, int light,
                                     TextureAtlasSprite glass, TextureAtlasSprite dgray,
                                     float canopyProgress) {
        ps.pushPose();

        // The hinge sits 0.08 above the top skin at the cockpit's aft edge.
        float hingeY = getSurfaceYAtZ(0, COCKPIT_X_END, true) + 0.08f;
        // The threshold skips the hinge transform while the canopy is effectively closed.
        if (canopyProgress > 0.01f) {
            float hingeX = COCKPIT_X_END;
            ps.translate(hingeX, hingeY, 0.0f);
            // Translate, rotate, translate back pivots about the hinge line. At -42° (progress 1)
            // a point 4 units forward of the hinge rises about 2.7.
            ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 42.0f));
            ps.translate(-hingeX, -hingeY, 0.0f);
        }

        // Glass shell sampled from the canopy Y profile.
        Matrix4f m = ps.last().pose();
        // Four X strips of 1.0 each and six Z strips of 0.3 each (zi from -3 to 2) give 24 glass
        // quads.
        int xSteps = 4;
        int zSteps = 3;
        float xLen = COCKPIT_X_END - COCKPIT_X_START;
        float zLen = COCKPIT_HALF_WIDTH;
        for (int xi = 0; xi < xSteps; xi++) {
            for (int zi = -zSteps; zi < zSteps; zi++) {
                float x0 = COCKPIT_X_START + xLen * xi / xSteps;
                float x1 = COCKPIT_X_START + xLen * (xi + 1) / xSteps;
                float z0 = zLen * zi / zSteps;
                float z1 = zLen * (zi + 1) / zSteps;
                // The corner heights come from canopyY, so the dome follows the skin and bulges
                // upward in the middle.
                float y00 = canopyY(x0, z0);
                float y01 = canopyY(x0, z1);
                float y10 = canopyY(x1, z0);
                float y11 = canopyY(x1, z1);
                // Unlike the airframe quads, these pass the real frame light, since this geometry
                // is emitted per frame.
                VehicleGeometryHelper.addQuad(vc, m,
                    x0, y00, z0,
                    x0, y01, z1,
                    x1, y11, z1,
                    x1, y10, z0,
                    glass, light, 0, 1, 0);
            }
        }

        // Thin frame/rib hints over the transparent shell.
        float mullionW = 0.04f;
        // Five ribs, at X -9.5, -8.5, -7.5, -6.5 and -5.5, each laid at the dome's centerline
        // height.
        for (int xi = 0; xi <= xSteps; xi++) {
            float x = COCKPIT_X_START + xLen * xi / xSteps;
            float yC = canopyY(x, 0f);
            VehicleGeometryHelper.renderBox(ps, vc,
                x - mullionW * 0.5f, yC - 0.025f, -zLen,
                mullionW, 0.05f, zLen * 2f, dgray, light);
        }

        // Side frame walls between the wing surface and the glass edge.
        for (int side = -1; side <= 1; side += 2) {
            float z = COCKPIT_HALF_WIDTH * side;
            for (int xi = 0; xi < xSteps; xi++) {
                float x0 = COCKPIT_X_START + xLen * xi / xSteps;
                float x1 = COCKPIT_X_START + xLen * (xi + 1) / xSteps;
                float yBase0 = getSurfaceYAtZ(z, x0, true);
                float yBase1 = getSurfaceYAtZ(z, x1, true);
                float yGlass0 = canopyY(x0, z);
                float yGlass1 = canopyY(x1, z);
                VehicleGeometryHelper.addQuad(vc, m,
                    x0, yBase0, z, x0, yGlass0, z, x1, yGlass1, z, x1, yBase1, z,
                    dgray, light, 0, 0, side);
            }
        }

        // Hinge pin and small frame details.
        ps.pushPose();
        // The pin starts at z -0.78 on the hinge line, with length 1.56.
        ps.translate(COCKPIT_X_END, hingeY, -0.78f);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, 0.045f, 1.56f, dgray, light);
        ps.popPose();
        // Two small brackets near each end of the hinge pin.
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_X_END - 0.1f, hingeY - 0.05f, -0.74f, 0.10f, 0.12f, 0.06f, dgray, light);
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_X_END - 0.1f, hingeY - 0.05f, 0.68f, 0.10f, 0.12f, 0.06f, dgray, light);

        // Small frame rails along the canopy sides.
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_X_START + 0.55f, canopyY(COCKPIT_X_START + 0.55f, -COCKPIT_HALF_WIDTH) - 0.03f, -0.95f,
            0.55f, 0.035f, 0.035f, dgray, light);
        // Both rails sample the dome at |z| = 0.9, where zFactor is 0, so they follow the skin
        // height there.
        VehicleGeometryHelper.renderBox(ps, vc, COCKPIT_X_START + 0.55f, canopyY(COCKPIT_X_START + 0.55f, COCKPIT_HALF_WIDTH) - 0.03f, 0.915f,
            0.55f, 0.035f, 0.035f, dgray, light);

        // Closes the canopy push, so the hinge rotation does not leak into the caller's pose.
        ps.popPose();
    }

    /**
     * Dome height is skin height plus a blister scaled by two parabolas, one along X and one along
     * Z. It is 0 at the cockpit outline and 0.6 at its centre.
     */
    private float canopyY(float x, float z) {
        float baseY = getSurfaceYAtZ(z, x, true);
        float xMid = COCKPIT_X_START + (COCKPIT_X_END - COCKPIT_X_START) * 0.5f;
        float xRange = (COCKPIT_X_END - COCKPIT_X_START) * 0.5f;
        // xNorm runs from -1 at the forward edge to 1 at the aft edge. Points outside the outline
        // are clamped, so the blister there is 0.
        float xNorm = Mth.clamp((x - xMid) / xRange, -1f, 1f);
        float xFactor = 1f - xNorm * xNorm;
        float zNorm = Mth.clamp(z / COCKPIT_HALF_WIDTH, -1f, 1f);
        float zFactor = 1f - zNorm * zNorm;
        // The forward half is raised by up to 30%. Example: x=-8.5, z=0.3 gives xNorm -0.5,
        // factors 0.75 and 0.889, bias 1.15, for a height of 0.6·0.75·0.889·1.15 ≈ 0.46 above the
        // skin.
        float forwardBias = xNorm < 0f ? 1f + 0.30f * (-xNorm) : 1f;
        return baseY + COCKPIT_BLISTER_HEIGHT * xFactor * zFactor * forwardBias;
    }

    @Override
    public ResourceLocation getTextureLocation(B2SpiritEntity entity) {
        // The block atlas matches the sprites every part uses.
        return InventoryMenu.BLOCK_ATLAS;
    }

    /**
     * Paths are resolved in the default namespace and fetched through SpriteCache.
     */
    private static TextureAtlasSprite spr(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }
}
